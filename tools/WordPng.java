import java.awt.*;
import java.awt.geom.*;
import java.awt.image.BufferedImage;
import java.io.File;
import javax.imageio.ImageIO;

/**
 * Writes the placeholder art of the buttons that show only an image: one solid shape of one colour with a
 * short word on it, in black or white, whichever reads better on that colour. An image grows wider where
 * its word needs it. The widget buttons' _opNN forms are the whole image at NN % opacity, the word too.
 * Use, from the project's root: java tools/WordPng.java   (writes the PNGs into res/drawable)
 */
public class WordPng {
	static final int RECT = 0, ROUND = 1, OVAL = 2, FRAMED = 3; // FRAMED: ROUND with the selected forms' orange frame

	public static void main(String[] args) throws Exception {
		String[][] screens = {{"arrows", "5060A0", "Arrows"}, {"dots", "50A0A0", "Dots"}, {"none", "808080", "None"}};
		for (String[] s : screens) {
			write("widget_select_screen_" + s[0], 48, 24, ROUND, s[1], s[2], 10, 255);
			write("widget_select_screen_" + s[0] + "_selected", 48, 24, FRAMED, s[1], s[2], 10, 255);
		}
		String[][] buttons = {{"left", "2E7DD7", "Prev"}, {"right", "2EB84C", "Next"}, {"settings", "9A9A9A", "Edit"}};
		for (String[] b : buttons) {
			write("widget_" + b[0] + "_button", 24, 24, RECT, b[1], b[2], 8, 255);
			for (int op = 10; op <= 90; op += 10)
				write("widget_" + b[0] + "_button_op" + op, 24, 24, RECT, b[1], b[2], 8, Math.round(255 * op / 100f));
		}
		write("help_button_normal", 24, 24, OVAL, "4080FF", "Help", 9, 255);
		write("help_button_clicked", 24, 24, OVAL, "FF9900", "Help", 9, 255);
		for (String[] a : new String[][] {{"up", "Up"}, {"down", "Down"}}) {
			write(a[0] + "_arrow_normal", 48, 24, ROUND, "707070", a[1], 11, 255);
			write(a[0] + "_arrow_pressed", 48, 24, ROUND, "FF9900", a[1], 11, 255);
		}
		write("menu_add", 32, 32, RECT, "43A047", "New", 12, 255);
		write("menu_save", 32, 32, ROUND, "40C040", "Save", 11, 255);
		write("menu_add_apps_plus", 24, 24, OVAL, "1565C0", "+App", 10, 255);
		write("menu_add_contact_plus", 24, 24, OVAL, "2E7D32", "+Contact", 10, 255);
		write("menu_add_shortcut_plus", 24, 24, OVAL, "EF6C00", "+Shortcut", 10, 255);
	}

	static void write(String name, int width, int height, int shape, String rgb, String word, int fontPx, int alpha)
			throws Exception {
		Font font = new Font(Font.SANS_SERIF, Font.BOLD, fontPx);
		Graphics2D probe = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB).createGraphics();
		probe.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
		FontMetrics metrics = probe.getFontMetrics(font);
		int wordWidth = metrics.stringWidth(word);
		width = Math.max(width, shape == OVAL ? (wordWidth + 4) * 10 / 9 : wordWidth + 4);

		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = image.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		g.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
		Color fill = new Color(Integer.parseInt(rgb, 16));
		g.setColor(fill);
		Shape body = shape == OVAL ? new Ellipse2D.Float(0, 0, width, height)
				: shape == RECT ? new Rectangle(width, height) : new RoundRectangle2D.Float(0, 0, width, height, 6, 6);
		g.fill(body);
		if (shape == FRAMED) {
			g.setColor(new Color(0xFF9900));
			g.setStroke(new BasicStroke(2));
			g.draw(new RoundRectangle2D.Float(1, 1, width - 2, height - 2, 6, 6));
		}
		g.setColor(luminance(fill) > 0.18 ? Color.BLACK : Color.WHITE);
		g.setFont(font);
		g.drawString(word, (width - wordWidth) / 2f, (height - metrics.getAscent() - metrics.getDescent()) / 2f + metrics.getAscent());
		g.dispose();

		for (int y = 0; y < height; y++)
			for (int x = 0; x < width; x++) {
				int argb = image.getRGB(x, y);
				image.setRGB(x, y, Math.round((argb >>> 24) * alpha / 255f) << 24 | argb & 0xFFFFFF);
			}
		ImageIO.write(image, "png", new File("res/drawable/" + name + ".png"));
	}

	/** Relative luminance (WCAG): above about 0.18, black text has more contrast than white. */
	static double luminance(Color c) {
		double[] rgb = {c.getRed(), c.getGreen(), c.getBlue()};
		for (int i = 0; i < 3; i++) {
			double v = rgb[i] / 255;
			rgb[i] = v <= 0.03928 ? v / 12.92 : Math.pow((v + 0.055) / 1.055, 2.4);
		}
		return 0.2126 * rgb[0] + 0.7152 * rgb[1] + 0.0722 * rgb[2];
	}
}
