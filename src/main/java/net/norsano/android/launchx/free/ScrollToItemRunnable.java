package net.norsano.android.launchx.free;

import android.widget.ScrollView;

/**
 * Used for the {@link ScrollView} actually scrolling to the item and
 * displaying its content.
 */
class ScrollToItemRunnable implements Runnable {

	private final ScrollView scrollView;
	private final int yDiff;

	/**
	 * yDiff is a relative offset in pixels. Positive values scroll down, negative values scroll
	 * up.
	 */
	ScrollToItemRunnable(ScrollView scrollView, int yDiff) {
		this.scrollView = scrollView;
		this.yDiff = yDiff;
	}
	
	@Override
	public void run() {

        // actually scroll by the specified y difference
		scrollView.smoothScrollBy(0, yDiff);
	}
}
