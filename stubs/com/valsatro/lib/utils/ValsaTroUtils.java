// Stand-in for ValsaTroUtils from the maker's shared utility library (com.valsatro.lib.utils),
// which is not available. A plain stand-in: there is no ad server, so no ad is ever fetched or due;
// an ad the app builds itself (AppAd) is shown as a dialog.
package com.valsatro.lib.utils;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

public class ValsaTroUtils {

	/** Interval between server ads; set by the application, unused here (no ad server). */
	public static long SHOW_AD_EVERY_MS = 0;
	/** Paid-version flag; set by the application, unused here. */
	public static boolean IS_P = false;
	/** Tablet flag; set by the application, unused here. */
	public static boolean IS_TABLET = false;
	/** Store code, e.g. "GO"; see {@link Market#getDisplayText(String)}. */
	public static String MARKET_CODE = "GO";

	/** No ad server: no ad is ever due, nothing is shown. */
	public static void showDADialogIfNeeded(Context context) {
	}

	/** No ad server: nothing to fetch. */
	public static void startGetAdTaskIfNeeded(Context context) {
	}

	/**
	 * Shows the given ad. The two flags concern the ad schedule of server ads (the only caller
	 * shows its own local ad with false, false and keeps its own shown-once record); there is no
	 * schedule here, so they have no effect.
	 */
	public static void showDADialog(final Context context, final AppAd appAd, boolean fromAdServer,
			boolean recordAsShown) {
		View view = LayoutInflater.from(context).inflate(R.layout.da_ad_dialog_scroll, null);

		TextView message1 = (TextView) view.findViewById(R.id.da_dialogMessage1);
		message1.setText(Html.fromHtml(appAd.getHtmlMessage1()));
		message1.setMovementMethod(LinkMovementMethod.getInstance());

		ImageView image = (ImageView) view.findViewById(R.id.da_dialogImage);
		image.setImageBitmap(appAd.getImage());

		TextView message2 = (TextView) view.findViewById(R.id.da_dialogMessage2);
		message2.setText(Html.fromHtml(appAd.getHtmlMessage2()));
		message2.setMovementMethod(LinkMovementMethod.getInstance());

		CustomAlertDialogBuilder builder = new CustomAlertDialogBuilder(context);
		builder.setIcon(R.drawable.da_icon);
		builder.setTitle(appAd.getTitle());
		builder.setView(view);
		builder.setPositiveButton(appAd.getButtonText(), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				startViewActivity(context, appAd.getButtonUrl());
			}
		});
		builder.setNegativeButton("Close", null);
		builder.show();
	}

	/** Tells the user the link could not be opened, then hands the url to whatever views it. */
	public static void showErrorToastAndStartDefaultActivity(Context context, String url) {
		Toast.makeText(context, "Could not open the link: " + url, Toast.LENGTH_LONG).show();
		startViewActivity(context, url);
	}

	private static void startViewActivity(Context context, String url) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		if (!(context instanceof Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		context.startActivity(intent);
	}
}
