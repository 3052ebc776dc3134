/*
 * Builds its whole view in onCreate: a check box, a 40 dp preview strip, and a label plus a 0 to
 * 255 SeekBar for each channel, seeded from the initial colour. The three bars are the only colour
 * state. Every progress change repaints the preview from getColor, and OK hands the same value and
 * the check box state to the listener before dismissing. The listener runs only from OK, so
 * closing the dialog any other way reports nothing, and the initial colour's alpha is never read
 * back.
 */
package net.norsano.android.launchx.free;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import net.norsano.android.launchx.free.utils.LXUtils;

/**
 * Colour picker dialog built in code: a "use colour" check box, a preview and one bar for each
 * of red, green and blue. OK reports the colour (fully opaque) and the check box state.
 */
public class LXColorPicker extends Dialog {

	public interface OnColorChangedListener {
		void colorChanged(int color, boolean useColor);
	}

	private final OnColorChangedListener mListener;
	private final int mInitialColor;
	private final boolean mInitialUseColor;

	private CheckBox mUseColorCheckBox;
	private View mPreview;
	/**
	 * Indexed 0 red, 1 green, 2 blue, and null until onCreate runs, so getColor and updatePreview
	 * only work once the dialog is created.
	 */
	private SeekBar[] mSeekBars;

	public LXColorPicker(Context context, OnColorChangedListener listener, int color, boolean useColor) {
		super(context);
		mListener = listener;
		mInitialColor = color;
		mInitialUseColor = useColor;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle("Background color");

		Context context = getContext();
		int paddingPx = LXUtils.dpToPx(context, 10.0f);

		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setPadding(paddingPx, paddingPx, paddingPx, paddingPx);

		mUseColorCheckBox = new CheckBox(context);
		mUseColorCheckBox.setText("Use custom color");
		mUseColorCheckBox.setChecked(mInitialUseColor);
		layout.addView(mUseColorCheckBox);

		mPreview = new View(context);
		layout.addView(mPreview, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LXUtils.dpToPx(context, 40.0f)));

		String[] labels = { "Red", "Green", "Blue" };
		// For example, an initial colour of 0x80FF8000 gives the bars 255, 128 and 0, and its
		// alpha of 0x80 plays no further part.
		int[] values = { Color.red(mInitialColor), Color.green(mInitialColor), Color.blue(mInitialColor) };
		mSeekBars = new SeekBar[3];
		SeekBar.OnSeekBarChangeListener onSeekBarChange = new SeekBar.OnSeekBarChangeListener() {
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				updatePreview();
			}

			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		};
		for (int i = 0; i < 3; i++) {
			TextView label = new TextView(context);
			label.setText(labels[i]);
			layout.addView(label);

			mSeekBars[i] = new SeekBar(context);
			// A maximum of 255 matches a channel's range, so progress goes straight into Color.rgb
			// with no scaling.
			mSeekBars[i].setMax(255);
			// The listener is attached only after this call, so the starting values never trigger
			// updatePreview.
			mSeekBars[i].setProgress(values[i]);
			mSeekBars[i].setOnSeekBarChangeListener(onSeekBarChange);
			layout.addView(mSeekBars[i]);
		}

		Button okButton = new Button(context);
		okButton.setText("OK");
		okButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mListener.colorChanged(getColor(), mUseColorCheckBox.isChecked());
				dismiss();
			}
		});
		layout.addView(okButton);

		setContentView(layout);
		// Needed because the seeding above raised no change events, which would leave the preview
		// unpainted until the user moved a bar.
		updatePreview();
	}

	private int getColor() {
		// Color.rgb always sets alpha to 255, so the reported colour is fully opaque.
		return Color.rgb(mSeekBars[0].getProgress(), mSeekBars[1].getProgress(), mSeekBars[2].getProgress());
	}

	private void updatePreview() {
		mPreview.setBackgroundColor(getColor());
	}
}
