/*
 * A wrap-content TextView with centred white 20dp text on a rounded-rectangle background. It is
 * padded either by pixel values from the caller or by defaults converted from dp.
 */
package net.norsano.android.launchx.free.components;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.norsano.android.launchx.free.R;
import net.norsano.android.launchx.free.utils.LXUtils;

public class SelectableTextView extends TextView {
	/**
	 * Defaults in dp, used only by the one-argument constructor after conversion to pixels.
	 */
	private static int DEFAULT_PADDING_LEFT_RIGHT_DP = 12;
	
	private static int DEFAULT_PADDING_TOP_BOTTOM_DP = 4;

	public SelectableTextView(Context context, int paddingTopBottomPx, int paddingLeftRightPx) {
		super(context);

		setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));

		setGravity(Gravity.CENTER);
		setTextColor(Color.WHITE);
		setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
		setBackgroundResource(R.drawable.rounded_rectangle_num_icons_normal);
		// The arguments arrive top/bottom first, but setPadding takes left, top, right, bottom, so
		// the horizontal value goes first and third.
		setPadding(paddingLeftRightPx, paddingTopBottomPx, paddingLeftRightPx, paddingTopBottomPx);
	}
	public SelectableTextView(Context context) {
		this(context, LXUtils.dpToPx(context, DEFAULT_PADDING_TOP_BOTTOM_DP),
				LXUtils.dpToPx(context, DEFAULT_PADDING_LEFT_RIGHT_DP));
	}
}
