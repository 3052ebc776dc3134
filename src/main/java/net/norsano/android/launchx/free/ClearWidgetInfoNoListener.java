package net.norsano.android.launchx.free;

import android.content.Context;
import android.content.DialogInterface;

import net.norsano.android.launchx.free.db.LXWidget;

/**
 * Handles the click of 'No' in the "Clear Widget Info?" Alert Dialog.
 * In case "No", all we have to do is show the "In order to add widget to Home
 * Screen..." dialog again  
 */
class ClearWidgetInfoNoListener implements DialogInterface.OnClickListener {

	private final Context context;
	private final LXWidget lxWidget;
	/**
	 * This count is unchanged on this path, since nothing is cleared when "No" is chosen.
	 */
	private final int aliveCount;
	private final LXWidgetAdapter widgetAdapter;

	ClearWidgetInfoNoListener(Context context, LXWidget lxWidget, int aliveCount,
			LXWidgetAdapter widgetAdapter) {
		this.context = context;
		this.lxWidget = lxWidget;
		this.aliveCount = aliveCount;
		this.widgetAdapter = widgetAdapter;
	}
	
	/**
	 * Clicked 'No' - just open the "In order to add widget to Home Screen..."
	 * dialog again.
	 */
	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Reopens the same info dialog that led here, with the same arguments.
		LaunchX.showWidgetOnHomescreenInfo(context, lxWidget, aliveCount, widgetAdapter);
	}

}
