package net.norsano.android.launchx.free;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import java.util.List;

import net.norsano.android.launchx.free.db.LXWidget;
import net.norsano.android.launchx.free.widget.LXWidgetConfigure;
import net.norsano.android.launchx.free.widget.LXWidgetProviderMain;

/**
 * Handles the click of 'Yes' in the "Clear Widget Info" confirmation dialog.
 */
class ClearWidgetInfoYesListener implements DialogInterface.OnClickListener {

	private final LXWidget lxWidget;
	private final Context context;
	private final LXWidgetAdapter widgetAdapter;
	
	ClearWidgetInfoYesListener(LXWidget lxWidget, Context context, LXWidgetAdapter widgetAdapter) {
		this.lxWidget = lxWidget;
		this.context = context;
		this.widgetAdapter = widgetAdapter;
	}
	
	/**
	 * Remove the saved preferences of all the app widgets associated with the given
	 * {@link LXWidget}, update those widgets, refresh the widgets list and show
	 * a confirmation dialog.
	 */
	@Override
	public void onClick(DialogInterface dialog, int id) {
		// Clear the preferences for all the widget IDs associated with this Widget
		long widgetId = lxWidget.getId();
		// The returned IDs are the app widgets whose preferences were removed. Only those get
		// updated on the next line.
		List<Integer> appWidgetIdsRemoved = LXWidgetConfigure.removeAppWidgetPrefsOfWidgetId(context, widgetId);

		// Update the widget AppWidget ID's
		LXWidgetProviderMain.updateWidgets(context, appWidgetIdsRemoved);

		// Refresh the widgets list
		widgetAdapter.refreshAliveWidgetsCounts();

		// Finally, show the dialog saying that it worked
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		// The dialog reuses the context passed in, so that context must be able to show dialogs.
		builder.setMessage("Widget Info successfully cleared.")
			.setPositiveButton("Ok", null);

		builder.create().show();
	}
}
