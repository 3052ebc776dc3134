package net.norsano.android.launchx.free;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import net.norsano.android.launchx.free.db.LXWidget;

/**
 * Asks for confirmation before clearing. "Yes" clears the widget's info; "No" returns to the
 * add-to-homescreen dialog.
 */
class ClearWidgetInfoClickListener implements DialogInterface.OnClickListener {
	
	private final Context context;
	private final LXWidget lxWidget;
	private final LXWidgetAdapter widgetAdapter;
	private final int aliveCount;

	ClearWidgetInfoClickListener(Context context, LXWidget lxWidget, LXWidgetAdapter widgetAdapter, int aliveCount) {
		this.context = context;
		this.lxWidget = lxWidget;
		this.widgetAdapter = widgetAdapter;
		this.aliveCount = aliveCount;
	}
	
	/**
	 * Shows a dialog "Clear Widget Info ... Continue?". In case
	 * "Yes" - clears all the saved preferences of the app widgets
	 * associated with this {@link LXWidget}, and updates them.
	 */
	@Override
	public void onClick(DialogInterface dialog, int which) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		// setCancelable(false) means Back cannot dismiss this dialog. The user must choose Yes or
		// No, and both paths are handled.
		builder.setTitle("Clear Widget Info")
			.setMessage("This widget's info will be now cleared from Launch-X. Continue?\n\nNote: the widget itself will NOT be deleted.")
			.setCancelable(false)
			.setPositiveButton("Yes", new ClearWidgetInfoYesListener(lxWidget, context, widgetAdapter))
			.setNegativeButton("No", new ClearWidgetInfoNoListener(context, lxWidget, aliveCount, widgetAdapter));

		builder.create().show();
	}
}
