package net.norsano.android.launchx.free.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;

/**
 * Unit conversions and bitmap helpers.
 */
public class LXUtils {

	private LXUtils() {}

	/**
	 * Rounded to the nearest pixel, e.g. 10 dp at density 1.5 gives 15 px.
	 */
	public static int dpToPx(Context context, float dp) {
		float density = context.getResources().getDisplayMetrics().density;
		return (int) (dp * density + 0.5f);
	}

	public static float pxToDp(Context context, int px) {
		float density = context.getResources().getDisplayMetrics().density;
		return px / density;
	}

	/**
	 * Always returns a new, mutable sizePx x sizePx bitmap, so the caller may recycle the source.
	 * The source keeps its aspect ratio and is centred; the rest stays transparent.
	 */
	public static Bitmap resizeBitmap(Bitmap src, int sizePx) {
		Bitmap result = Bitmap.createBitmap(sizePx, sizePx, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(result);

		int srcWidth = src.getWidth();
		int srcHeight = src.getHeight();
		float scale = Math.min((float) sizePx / srcWidth, (float) sizePx / srcHeight);
		int dstWidth = Math.round(srcWidth * scale);
		int dstHeight = Math.round(srcHeight * scale);
		int left = (sizePx - dstWidth) / 2;
		int top = (sizePx - dstHeight) / 2;

		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
		canvas.drawBitmap(src, null, new Rect(left, top, left + dstWidth, top + dstHeight), paint);

		return result;
	}

	/**
	 * Returns a new bitmap of the same size with softly rounded corners, so the caller may recycle
	 * the source. The contact's action does not change the shape.
	 */
	public static Bitmap getRoundedCornerBitmap(Context context, Bitmap bitmap, int contactAction) {
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(result);

		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
		RectF rectF = new RectF(0, 0, width, height);
		float roundPx = Math.min(width, height) / 8f;

		// Draw the rounded mask, then the bitmap only where the mask is
		canvas.drawRoundRect(rectF, roundPx, roundPx, paint);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, 0, 0, paint);

		return result;
	}
}
