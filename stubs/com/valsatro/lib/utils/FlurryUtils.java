// Stand-in for FlurryUtils from the maker's shared utility library (com.valsatro.lib.utils),
// which is not available. A plain stand-in: no analytics SDK, no network; events are only logged.
package com.valsatro.lib.utils;

import android.content.Context;
import android.util.Log;

public class FlurryUtils {

	private static final String TAG = "FlurryUtils";

	/** Set by the application at start; unused here. */
	public static String FLURRY_API_KEY = null;

	public static void startSession(Context context) {
		Log.d(TAG, "startSession " + context.getClass().getSimpleName());
	}

	public static void endSession(Context context) {
		Log.d(TAG, "endSession " + context.getClass().getSimpleName());
	}

	public static void logAction(String action) {
		Log.d(TAG, "logAction " + action);
	}

	public static void logLaunchMoreAppsAction() {
		logAction("launch_more_apps");
	}

	public static void logLaunchMarketAction() {
		logAction("launch_market");
	}

	public static void logLaunchBrowserAndroidPIT() {
		logAction("launch_browser_androidpit");
	}

	public static void logLaunchBrowserAndAppStore() {
		logAction("launch_browser_andappstore");
	}
}
