/*
 * Fills in a dialog title bar that is already part of an activity's content view. The constructor
 * caches the bar, its title and its action-item container, and the other methods set the title,
 * append clickable action items and show or hide the bar.
 */
package net.norsano.android.launchx.free.components;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import net.norsano.android.launchx.free.R;

/**
 * This class consumes dialog_titlebar_layout.xml and populates its contents,
 * such as adding action items, etc.
 * 
 */
public class DialogActionBar {
	private ViewGroup mActionItemsLayout;
	private Activity mActivity;
	private LayoutInflater mInflater;
	private TextView mTitleTextView;
	private ViewGroup mTitleBarLayout;

	/**
	 * Caches the views, so build this only after the activity's content view holds the title bar.
	 */
	public DialogActionBar(Activity activity) {
		mActivity = activity;
		mInflater = mActivity.getLayoutInflater();

		mTitleBarLayout = (ViewGroup) mActivity
				.findViewById(R.id.dialog_titlebar_layout);

		mActionItemsLayout = (ViewGroup) mActivity
				.findViewById(R.id.dialog_titlebar_holo_buttons_layout);

		mTitleTextView = (TextView) mActivity
				.findViewById(R.id.dialog_titlebar_title);

	}

	public void setTitle(String title) {
		mTitleTextView.setText(title);
	}

	public void addActionItem(int iconResource, String text,
			View.OnClickListener onClickListener) {
		View actionMenuLayout = mInflater.inflate(
				R.layout.action_menu_item_layout, null);

		// Add icon
		ImageButton actionMenuImageBtn = (ImageButton) actionMenuLayout
				.findViewById(R.id.action_menu_item_icon);
		actionMenuImageBtn.setImageResource(iconResource);

		// Setting text is optional
		if (text != null) {
			// Add text
			Button actionMenuTextButton = (Button) actionMenuLayout
					.findViewById(R.id.action_menu_item_text);
			// The text button is made visible only for non-null text, so an icon-only item keeps
			// whatever visibility its layout gives it.
			actionMenuTextButton.setText(text);
			// Show text
			actionMenuTextButton.setVisibility(View.VISIBLE);
		}

		// The listener goes on the whole inflated item, not on the icon or the text button.
		actionMenuLayout.setOnClickListener(onClickListener);

		// Items are appended, so they appear in the order of calls.
		mActionItemsLayout.addView(actionMenuLayout);
	}
	
	public void addActionItem(int iconResource,
			View.OnClickListener onClickListener) {
		addActionItem(iconResource, null, onClickListener);
	}

	public void show() {
		mTitleBarLayout.setVisibility(View.VISIBLE);
	}

	public void hide() {
		// GONE rather than INVISIBLE, so the bar also gives up its space.
		mTitleBarLayout.setVisibility(View.GONE);
	}

}
