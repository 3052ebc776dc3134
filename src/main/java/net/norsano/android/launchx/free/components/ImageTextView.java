/*
 * A vertical, horizontally centred LinearLayout that inflates an image and a text view into itself
 * and fills them from the constructor arguments. It toggles a selected state, which starts
 * cleared.
 */
package net.norsano.android.launchx.free.components;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.norsano.android.launchx.free.R;

public class ImageTextView extends LinearLayout {
	private Context mContext;
	private LayoutInflater mLayoutInflater;
	private int mDrawableResource;
	private String mText;
	private View mImageTextView;
	private ImageView mImageView;
	private TextView mTextView;

	public ImageTextView(Context context, int drawableResource, String text) {
		super(context);

		mContext = context;
		mLayoutInflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mDrawableResource = drawableResource;
		mText = text;

		init();
	}

	private void init() {
		// Weight 1.0 lets sibling views of this kind share a weighted parent's spare space
		// equally.
		LayoutParams layoutParams = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);
		setLayoutParams(layoutParams);

		setOrientation(VERTICAL);

		setGravity(Gravity.CENTER_HORIZONTAL);

		// With this as root, the inflated children are attached here and the call returns this
		// view itself, so mImageTextView is this layout.
		mImageTextView = mLayoutInflater
				.inflate(R.layout.image_text_view_layout, this);

		mImageView = (ImageView) mImageTextView
				.findViewById(R.id.image_text_view_image);
		mTextView = (TextView) mImageTextView
				.findViewById(R.id.image_text_view_text);

		// Set image and text
		mImageView.setImageResource(mDrawableResource);
		mTextView.setText(mText);

		// Start in the unselected state
		setUnselected();
	}

	/**
	 * Selecting this layout also passes the selected state down to its child views.
	 */
	public void setSelected() {
		mImageTextView.setSelected(true);
	}

	public void setUnselected() {
		mImageTextView.setSelected(false);
	}
}
