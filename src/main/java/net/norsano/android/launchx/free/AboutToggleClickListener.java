package net.norsano.android.launchx.free;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.ScrollView;

import net.norsano.android.launchx.free.utils.LXUtils;

/**
 * Creates an OnClick listener for toggling the about items when their headers
 * are being clicked
 */
class AboutToggleClickListener implements View.OnClickListener {

	private final View itemView;
	/**
	 * Must be the ScrollView that contains itemView, because onClick() casts it.
	 */
	private final View parentView;
	private final Context context;
	
	AboutToggleClickListener(View itemView, View parentView, Context context) {
		this.itemView = itemView;
		this.parentView = parentView;
		this.context = context;
	}
	
	@Override
	public void onClick(View v) {
		View contentView = itemView.findViewById(R.id.dialog_about_content);

		boolean isExpanded = (contentView.getVisibility() == View.VISIBLE);

		// The arrow icon is looked up in the clicked view v, not in itemView.
		ImageView iconImageView = (ImageView) v.findViewById(R.id.dialog_about_icon);
		if (isExpanded) {
			// Toggle CLOSED(!)
			contentView.setVisibility(View.GONE);
			iconImageView.setImageResource(R.drawable.right_arrow);
		} else {
			// Toggle OPEN(!)
			contentView.setVisibility(View.VISIBLE);
			iconImageView.setImageResource(R.drawable.right_down_arrow);

			// scroll the view so that the item is completely visible
			int[] itemLocation = new int[2];
			itemView.getLocationInWindow(itemLocation);
			int[] parentLocation = new int[2];
			parentView.getLocationInWindow(parentLocation);

			// This is the item's distance from the top of the visible scroll area. For example, an
			// item at y=400 in a parent at y=100 gives 300, before the padding is subtracted.
			int yDiff = (itemLocation[1] - parentLocation[1]);

			// add in a bit for padding, so that the title is completely in view
			yDiff = yDiff - LXUtils.dpToPx(context, 10.0F);

			ScrollView scrollView = (ScrollView) parentView;
			// Posting delays the scroll until after this click handler returns, so the content
			// just made visible gets a chance to be laid out first.
			scrollView.post(new ScrollToItemRunnable(scrollView, yDiff));
		}
	}

}
