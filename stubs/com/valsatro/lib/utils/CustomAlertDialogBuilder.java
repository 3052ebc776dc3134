// Stand-in for CustomAlertDialogBuilder from the maker's shared utility library
// (com.valsatro.lib.utils), which is not available. A plain stand-in: an AlertDialog.Builder that
// also carries a dismiss listener and the canceled-on-touch-outside flag into the dialog it shows.
package com.valsatro.lib.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

public class CustomAlertDialogBuilder extends AlertDialog.Builder {

	private DialogInterface.OnDismissListener mOnDismissListener;
	/** Null until set: the dialog then keeps its theme's default. */
	private Boolean mCanceledOnTouchOutside;

	public CustomAlertDialogBuilder(Context context) {
		super(context);
	}

	public CustomAlertDialogBuilder setOnDismissListener_2(DialogInterface.OnDismissListener listener) {
		mOnDismissListener = listener;
		return this;
	}

	public CustomAlertDialogBuilder setCanceledOnTouchOutside(boolean cancel) {
		mCanceledOnTouchOutside = cancel;
		return this;
	}

	@Override
	public AlertDialog show() {
		AlertDialog dialog = create();
		dialog.setOnDismissListener(mOnDismissListener);
		if (mCanceledOnTouchOutside != null) {
			dialog.setCanceledOnTouchOutside(mCanceledOnTouchOutside);
		}
		dialog.show();
		return dialog;
	}
}
