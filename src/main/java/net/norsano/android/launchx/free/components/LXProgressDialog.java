/*
 * A ProgressDialog that both constructors set up the same way: a spinner, plus a blurred backdrop
 * on devices older than Honeycomb.
 */
package net.norsano.android.launchx.free.components;

import android.app.ProgressDialog;
import android.content.Context;
import android.view.WindowManager;

import net.norsano.android.launchx.free.reflection.SdkReflect;

public class LXProgressDialog extends ProgressDialog {

	public LXProgressDialog(Context context) {
		super(context);
		init();
	}

	public LXProgressDialog(Context context, int theme) {
		super(context, theme);
		init();
	}

	/**
	 * Runs after super, so getWindow() already returns the dialog's window.
	 */
	private void init() {
		setProgressStyle(ProgressDialog.STYLE_SPINNER);

		// Blur what is behind the dialog on pre-Honeycomb devices
		if (SdkReflect.isAtLeastHoneycomb30() == false) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
		}
	}
}
