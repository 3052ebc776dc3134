/*
 * Builds and refreshes this app's home-screen widgets. It draws RemoteViews for each appWidgetId
 * from an LXWidget, which is loaded from the database once and then kept in static in-memory maps
 * shared by every call in the process. The public update entry points all end in updateWidget.
 * updateWidget resolves the appWidgetId to a widget id, reuses or loads the LXWidget, and draws
 * one of four layouts: a collection-backed grid or stack on Honeycomb and later, an older
 * broadcast-driven scrollable list, or a paged icon grid with screen controls. onReceive handles
 * item clicks and the scrollable protocol's ready, finish and error broadcasts. onDeleted forgets
 * the deleted appWidgetIds in memory and in preferences.
 */
package net.norsano.android.launchx.free.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.RemoteViews;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.Set;

import net.norsano.android.launchx.free.LXActionService;
import net.norsano.android.launchx.free.LXSettings;
import net.norsano.android.launchx.free.LXWidgetEditor;
import net.norsano.android.launchx.free.LaunchX;
import net.norsano.android.launchx.free.LaunchXApplication;
import net.norsano.android.launchx.free.R;
import net.norsano.android.launchx.free.db.LXIconsPack;
import net.norsano.android.launchx.free.db.LXItem;
import net.norsano.android.launchx.free.db.LXWidget;
import net.norsano.android.launchx.free.db.WidgetsCacheDb;
import net.norsano.android.launchx.free.db.WidgetsDb;
import net.norsano.android.launchx.free.reflection.E;
import net.norsano.android.launchx.free.reflection.H;
import net.norsano.android.launchx.free.reflection.IntentUtils;
import net.norsano.android.launchx.free.reflection.SdkReflect;
import net.norsano.android.launchx.free.utils.LXUtils;
import net.norsano.android.launchx.free.widget.scrollable.HWidgetServiceClassLoader;
import net.norsano.android.launchx.free.widget.scrollable.WidgetListViewManager;

public class LXWidgetProviderMain extends AppWidgetProvider {

	/**
	 * Broadcast action of the click template that updateWidget sets on the collection grid and
	 * stack views. onReceive matches it and starts the item intent found in EXTRA_ITEM.
	 */
	public static final String SCROLLABLE_HONEYCOMB_CLICK_ACTION = "SCROLLABLE_HONEYCOMB_CLICK_ACTION";
	/**
	 * Extra key holding an item's launch intent as a URI string; onReceive turns it back into an
	 * Intent with IntentUtils.parseUri.
	 */
	public static final String EXTRA_ITEM = "MY_EXTRA_ITEM";
	public static final String APPWIDGET_EXTRA_SPAN_X = "spanX";
	public static final String APPWIDGET_EXTRA_SPAN_Y = "spanY";
	/**
	 * onReceive matches this action with an empty branch, so the broadcast is consumed and never
	 * reaches super.onReceive.
	 */
	public static final String APPWIDGET_ACTION_SET_WIDGET_SIZE = "com.motorola.blur.home.ACTION_SET_WIDGET_SIZE";
	/**
	 * Extra key read by onItemClick for the Rect of the clicked item; when it is absent, a default
	 * rect from IntentUtils is used.
	 */
	public static final String LAUNCHERINTENT_EXTRA_SOURCE_BOUNDS = "mobi.intuitit.android.hpp.EXTRA_ITEM_SOURCE_BOUNDS";

	/**
	 * Some scrollable widgets are not ready to receive calls, we will call
	 * them here more than once till we receive notification.
	 */
	private static HashSet<Integer> scrollableWidgetsRetryMap = null;
	/**
	 * AppWidgetIds whose ready state is already known in this process. It is created lazily and
	 * mirrors the flag that LXWidgetConfigure persists, so most checks avoid a preferences read.
	 */
	private static HashSet<Integer> appWidgetsReceivedReadySet = null;

	/**
	 * Widgets cached in memory, keyed by widgetId.
	 */
	private static final HashMap<Long, LXWidget> cachedWidgets = new HashMap<Long, LXWidget>();

	/**
	 * Helper map for retrieving AppWidgetsIds for specific WidgetId
	 */
	private static final HashMap<Long, Set<Integer>> cachedAppWidgets = new HashMap<Long, Set<Integer>>();

	/**
	 * Called from updateWidget's cache-hit branch. There, memoryCacheAddWidget has already stored
	 * a set for widgetId, so the appWidgetId joins that set; adding an id that is already present
	 * changes nothing.
	 */
	private static final void memoryCacheAddAppWidgetId(long widgetId, int appWidgetId) {
		Set<Integer> widgetSet = cachedAppWidgets.get(widgetId); // NPE safe
		if (widgetSet == null) {
			widgetSet = new HashSet<Integer>();
		}
		if (widgetSet.add(appWidgetId)) {
		}

	}

	/**
	 * Stores the widget under its own id, replacing any earlier object for that id, and records
	 * appWidgetId as one of its hosts. The host set is created and stored the first time this
	 * widget id is seen; a duplicate appWidgetId leaves the set as it was.
	 */
	public static final void memoryCacheAddWidget(int appWidgetId, LXWidget widget) {
		long widgetId = widget.getId();
		cachedWidgets.put(widgetId, widget);

		Set<Integer> widgetSet = cachedAppWidgets.get(widgetId); // NPE safe
		if (widgetSet != null) {
			widgetSet.add(appWidgetId);
		} else {
			widgetSet = new HashSet<Integer>();
			widgetSet.add(appWidgetId);
			cachedAppWidgets.put(widgetId, widgetSet);
		}
	}

	/**
	 * Included CacheAppWidgetsId
	 * 
	 * @param widgetId
	 */
	private static final void memoryCacheRemoveWidget(long widgetId) {
		// Drops both the widget and its host set, so the next updateWidget for any appWidgetId
		// bound to this widget id reloads it from the database.
		cachedWidgets.remove(widgetId);
		cachedAppWidgets.remove(widgetId);

		System.gc();
	}

	/**
	 * @param appWidgetId
	 */
	private static final void memoryCacheRemoveAppWidget(int appWidgetId) {
		// Looks through each widget id's host set for appWidgetId and hands the first match to the
		// two-argument overload, then stops. If no set holds the id, nothing changes. updateWidget
		// uses this form when the widget id can no longer be looked up.
		Set<Long> widgetKeySet = cachedAppWidgets.keySet(); // NULL SAFE
		Iterator<Long> widgetKeyIter = widgetKeySet.iterator();
		while (widgetKeyIter.hasNext()) {
			long widgetId = widgetKeyIter.next().longValue();
			Set<Integer> widgetSet = cachedAppWidgets.get(widgetId); // NPE
																		// safe
			if ((widgetSet != null) && widgetSet.contains(appWidgetId)) {
				memoryCacheRemoveAppWidget(appWidgetId, widgetId);
				break;
			}
		}
	}

	/**
	 * @param appWidgetId
	 * @param widgetId
	 */
	private static final void memoryCacheRemoveAppWidget(int appWidgetId, long widgetId) {
		// Removes appWidgetId from the widget's host set. When the last host is gone, the LXWidget
		// is dropped from cachedWidgets, but the now-empty set stays in cachedAppWidgets. An
		// unknown widgetId, such as -1 from a failed lookup, or an appWidgetId that is not in the
		// set does nothing.
		Set<Integer> widgetSet = cachedAppWidgets.get(widgetId); // NULL SAFE!!
		if (widgetSet != null) {
			if (widgetSet.remove(appWidgetId)) {
				if (widgetSet.size() < 1) {
					cachedWidgets.remove(widgetId);

					System.gc();
				}
			}
		}
	}

	/**
	 * Reads memory only and never touches the database; it returns null until updateWidget has
	 * cached the widget, or after the widget has been evicted.
	 */
	public static final LXWidget getMemoryCacheWidget(long widgetId) {
		return cachedWidgets.get(widgetId);
	}

	/**
	 * Checks the in-memory set first and asks LXWidgetConfigure only on a miss. Only positive
	 * answers are remembered, so a widget that is not ready yet is queried again on every call.
	 */
	private static boolean isReadyAppWidget(Context context, int appWidgetId) {
		if (appWidgetsReceivedReadySet == null) {
			appWidgetsReceivedReadySet = new HashSet<Integer>();
		}
		if (!appWidgetsReceivedReadySet.contains(appWidgetId)) {
			boolean result = LXWidgetConfigure.isReadyAppWidget(context, appWidgetId);
			if (result) {
				appWidgetsReceivedReadySet.add(appWidgetId);
			}
			return result;
		} else {
			return true;
		}
	}

	/**
	 * Marks the appWidgetId as ready in memory and persists the flag only the first time in this
	 * process, so repeated ready broadcasts do not write the preferences again.
	 */
	private static void makeReadyAppWidget(Context context, int appWidgetId) {
		if (appWidgetsReceivedReadySet == null) {
			appWidgetsReceivedReadySet = new HashSet<Integer>();
		}
		if (!appWidgetsReceivedReadySet.contains(appWidgetId)) {
			appWidgetsReceivedReadySet.add(appWidgetId);
			LXWidgetConfigure.saveReadyAppWidget(context, appWidgetId);
		}
	}

	/**
	 * Together with its two helpers, this tracks one pending retry per appWidgetId for the
	 * scrollable cursor-error handling in onReceive. The set is created on first use, and removal
	 * or lookup before that is a no-op or false.
	 */
	private static void putScrollableWidgetRetry(int appWidgetId) {
		if (scrollableWidgetsRetryMap == null) {
			scrollableWidgetsRetryMap = new HashSet<Integer>();
		}
		scrollableWidgetsRetryMap.add(appWidgetId);
	}

	private static void removeScrollableWidgetRetry(int appWidgetId) {
		if (scrollableWidgetsRetryMap != null) {
			scrollableWidgetsRetryMap.remove(appWidgetId);
		}
	}

	private static boolean isScrollableWidgetRetry(int appWidgetId) {
		if (scrollableWidgetsRetryMap != null) {
			return scrollableWidgetsRetryMap.contains(appWidgetId);
		} else {
			return false;
		}
	}

	/**
	 * Each id from the system is redrawn with the widget id looked up (-1), the saved screen (-1),
	 * a loading screen allowed, and isRetry false.
	 */
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {

		for (int appWidgetId : appWidgetIds) {
			updateWidget(context, appWidgetManager, appWidgetId, -1, -1, true, false);
		}

		super.onUpdate(context, appWidgetManager, appWidgetIds);
	}

	/**
	 * Dispatches on the action string. Every action named here is consumed and does not reach
	 * AppWidgetProvider's own dispatch. The deleted action is consumed only below Donut; on other
	 * versions it falls through to super.onReceive.
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		final String action = intent.getAction();

		// Scrollable widget item click (Honeycomb+)
		if (TextUtils.equals(action, SCROLLABLE_HONEYCOMB_CLICK_ACTION)) {
			// The item URI arrives through the fill-in intent that the collection service attaches
			// to each item, merged into the click template built in updateWidget. getExtras is
			// expected to be non-null here.
			String itemIntentUri = intent.getExtras().getString(EXTRA_ITEM);
			Intent itemIntent = IntentUtils.parseUri(itemIntentUri);

			// Prefers the bounds of the clicked view given by the host and falls back to a default
			// rect, so the started activity always receives some source bounds.
			Rect srcBounds = E.Intent_getSourceBounds(intent);
			if (srcBounds == null) {
				srcBounds = IntentUtils.getDefaultRectSourceBounds(context);
			}
			E.Intent_setSourceBounds(itemIntent, srcBounds);
			// Clears any read or write URI-grant flags that came with the parsed intent, so
			// starting it does not pass URI permissions from this app to the target.
			itemIntent.setFlags(itemIntent.getFlags() & ~(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION));
			// The activity is started from a receiver context, not an Activity, so Android
			// requires a new task.
			itemIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			try {
				// Any exception from resolving or starting is caught and logged, so one bad item
				// never ends the broadcast with a crash.
				if (isLaunchableItemIntent(context, itemIntent)) {
					context.startActivity(itemIntent);
				} else {
					Log.w("LaunchX", "LXWidgetProviderMain.onReceive(SCROLLABLE_HONEYCOMB_CLICK_ACTION): Activity is not exported");
				}
			} catch (Exception e) {
				Log.w("LaunchX", "LXWidgetProviderMain.onReceive(SCROLLABLE_HONEYCOMB_CLICK_ACTION): Failed to start Activity", e);
			}
		}
		// Scrollable widget actions
		else if (TextUtils.equals(action, "mobi.intuitit.android.hpp.ACTION_READY")) {
			// A missing extra gives INVALID_APPWIDGET_ID, which is still recorded and passed on as
			// it is.
			int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
			makeReadyAppWidget(context, appWidgetId);
			WidgetListViewManager.onAppWidgetReady(context, intent, false);
		} else if (TextUtils.equals(action, "mobi.intuitit.android.hpp.ACTION_FINISH")) {
			int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
			// Finishing clears the retry mark, so a later cursor error gets one fresh retry again.
			removeScrollableWidgetRetry(appWidgetId);
		} else if (TextUtils.equals(action, "mobi.intuitit.android.hpp.ACTION_ITEM_CLICK")) {
			onItemClick(context, intent);
		} else if (TextUtils.equals(action, "mobi.intuitit.android.hpp.ACTION_VIEW_CLICK")) {
		} else if (TextUtils.equals(action, "mobi.intuitit.android.hpp.ERROR_SCROLL_CURSOR")) {
			int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
			String errorMsg = intent.getStringExtra("mobi.intuitit.android.hpp.EXTRA_ERROR_MESSAGE");
			Log.w("LaunchX", errorMsg + " [appWidgetId = " + appWidgetId + "]");
			// Two-strike handling. The first error for an id marks it and asks
			// WidgetListViewManager to try again. A second error, with no FINISH in between,
			// clears the mark and replaces the widget with the error text and a refresh button.
			// Example: error, error shows the message; error, finish, error retries again.
			if (isScrollableWidgetRetry(appWidgetId)) {
				removeScrollableWidgetRetry(appWidgetId);
				RemoteViews loadingRemoteViews = new RemoteViews(context.getPackageName(), R.layout.widget_loading);
				loadingRemoteViews.setTextViewText(R.id.widget_base_loading_textview, "Scrollable error: " + errorMsg);
				loadingRemoteViews.setViewVisibility(R.id.widget_refresh_button, View.VISIBLE);
				// The refresh button sends LXActionService a go-to-screen action for screen 0 of
				// 1. With request code 100 and FLAG_CANCEL_CURRENT, an earlier PendingIntent with
				// the same key is replaced, not reused.
				Intent actionIntent = new Intent(context, LXActionService.class);
				actionIntent.setData(getDummyUri());
				actionIntent.putExtra("EXTRA_LX_ACTION", LXActionService.ACTION_GOTO_SCREEN);
				actionIntent.putExtra("EXTRA_LX_WIDGET_ID", appWidgetId);
				actionIntent.putExtra("EXTRA_LX_GOTO_SCREEN", 0);
				actionIntent.putExtra("EXTRA_LX_WIDGET_NUM_SCREENS", 1);
				loadingRemoteViews.setOnClickPendingIntent(R.id.widget_refresh_button,
						PendingIntent.getService(context, 100, actionIntent, PendingIntent.FLAG_CANCEL_CURRENT));
				AppWidgetManager.getInstance(context).updateAppWidget(appWidgetId, loadingRemoteViews);
			} else {
				putScrollableWidgetRetry(appWidgetId);
				WidgetListViewManager.onAppWidgetReady(context, intent, false);
			}
		}
		else if (TextUtils.equals(action, APPWIDGET_ACTION_SET_WIDGET_SIZE)) {

		}
		else if (TextUtils.equals(action, AppWidgetManager.ACTION_APPWIDGET_DELETED) && !SdkReflect.isAtLeastDonut()) {
			// Reached only below Donut, where this branch calls onDeleted directly; invalid or
			// missing ids are ignored.
			Bundle extras = intent.getExtras();
			int appWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
			if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
				onDeleted(context, new int[] { appWidgetId });
			}
		}
		else {
			super.onReceive(context, intent);
		}

	}

	/**
	 * An item intent may start any exported activity, but not an internal
	 * activity of this package.
	 */
	private static boolean isLaunchableItemIntent(Context context, Intent itemIntent) {
		// An intent that resolves to no activity returns true; startActivity then throws, and
		// onReceive catches and logs it. Otherwise it returns true for exported activities and for
		// any activity of another package, and false only for a non-exported activity inside this
		// package.
		ActivityInfo ai = itemIntent.resolveActivityInfo(context.getPackageManager(), 0);
		if (ai == null) {
			return true;
		}
		return ai.exported || !context.getPackageName().equals(ai.packageName);
	}

	/**
	 * Scrollable Widgets item click
	 * 
	 * @param context
	 * @param intent
	 */
	private void onItemClick(Context context, Intent intent) {
		// The position defaults to -1 when absent. The appWidgetId is mapped to its widget id, and
		// WidgetsCacheDb gives the launch intent stored at that position; a null result means
		// nothing is launched.
		final int position = intent.getIntExtra("mobi.intuitit.android.hpp.EXTRA_ITEM_POS", -1);
		Bundle extras = intent.getExtras();
		final int appWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
		long widgetId = LXWidgetConfigure.getWidgetId(context, appWidgetId);
		Intent launchIntent = WidgetsCacheDb.fetchLaunchIntent(context, widgetId, position);

		if (launchIntent != null) {
			// Source bounds are set only from Eclair on, using the Rect the host attached or a
			// default one.
			if (SdkReflect.isAtLeastEclair()) {
				final Rect r;
				if (intent.hasExtra(LAUNCHERINTENT_EXTRA_SOURCE_BOUNDS)) {
					r = (Rect) intent.getParcelableExtra(LAUNCHERINTENT_EXTRA_SOURCE_BOUNDS);
				} else {
					r = IntentUtils.getDefaultRectSourceBounds(context);
				}
				E.Intent_setSourceBounds(launchIntent, r);
			}
			// NEW_TASK is required because the start comes from a receiver context, and a failing
			// start is logged instead of thrown.
			launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			try {
				context.startActivity(launchIntent);
			} catch (Exception e) {
				Log.w("LaunchX", "LXWidgetProviderMain.onItemClick(): Failed to start Activity", e);
			}
		}
	}

	/**
	 * One blank bitmap per icon-size setting. It is created the first time that size is drawn and
	 * reused by every widget after that; entries are never removed.
	 */
	private static HashMap<Integer, Bitmap> dummyIconsMap = null;
	/**
	 * Maps an icon-size setting to its pixel size, filled lazily by getIconSizePx.
	 */
	private static SparseIntArray sIconSizePxMap = null;

	/**
	 * The size setting is turned into dp by LXModes and then into pixels, so each distinct setting
	 * allocates one square bitmap once. RGB_565 has no alpha channel, but updateWidget only places
	 * this bitmap in cells it makes INVISIBLE.
	 */
	public static final Bitmap getDummyIcon(Context context, int widgetIconsSize) {
		if (dummyIconsMap == null) {
			dummyIconsMap = new HashMap<Integer, Bitmap>();
		}

		Bitmap dummyIcon = dummyIconsMap.get(widgetIconsSize); // NULL SAFE
		if (dummyIcon == null) {
			int iconSizeDp = LXModes.getIconSizeDip(context, widgetIconsSize);
			int iconSizePx = LXUtils.dpToPx(context, iconSizeDp);
			dummyIcon = Bitmap.createBitmap(iconSizePx, iconSizePx, Bitmap.Config.RGB_565);
			dummyIconsMap.put(widgetIconsSize, dummyIcon);
		}

		return dummyIcon;
	}

	/**
	 * @param context
	 * @param appWidgetIds
	 */
	public static final void updateWidgets(Context context, List<Integer> appWidgetIds) {
		// Redraws each listed appWidgetId with the same defaults as onUpdate, looking up widget id
		// and screen, in list order.
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);

		int numAppWidgets = appWidgetIds.size();
		for (int i = 0; i < numAppWidgets; i++) {
			int appWidgetId = appWidgetIds.get(i);
			updateWidget(context, appWidgetManager, appWidgetId, -1, -1, true, false);
		}
	}

	/**
	 * AppWidgetManager lists providers from every installed app. This keeps only those whose
	 * package is this app's, because several provider classes here may host widgets and each one
	 * has its own appWidgetIds.
	 */
	private static List<AppWidgetProviderInfo> getInstalledAppWidgetProviders(Context context) {
		// Widget providers filtered by pkgName
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
		List<AppWidgetProviderInfo> widgetProviders = appWidgetManager.getInstalledProviders();

		// Locate Launch-X provider
		final String LAUNCHX_APP_PACKAGE_NAME = LaunchXApplication.APP_PACKAGE_NAME;
		List<AppWidgetProviderInfo> installedProviders = new ArrayList<AppWidgetProviderInfo>();
		Iterator<AppWidgetProviderInfo> iter = widgetProviders.iterator();
		while (iter.hasNext()) {
			AppWidgetProviderInfo widgetProviderInfo = iter.next();
			final String pkgName = widgetProviderInfo.provider.getPackageName();
			if (LAUNCHX_APP_PACKAGE_NAME.equals(pkgName)) {
				installedProviders.add(widgetProviderInfo);
			}
		}

		return installedProviders;
	}

	/**
	 * @param context
	 * @param forceFullUpdate
	 * @param forceCacheToDb
	 * @param forceCacheIconsToDisk
	 */
	public static final void updateAllWidgets(Context context, boolean forceFullUpdate, boolean forceCacheToDb, boolean forceCacheIconsToDisk) {
		// forceFullUpdate empties both memory maps, so every widget is reloaded from the database.
		// forceCacheToDb deletes the cached item rows, so updateWidget rebuilds them through its
		// empty-cache path. forceCacheIconsToDisk removes saved icon files before the redraw loop.
		if (forceFullUpdate) {
			cachedWidgets.clear();
			cachedAppWidgets.clear();
		}

		if (forceCacheToDb) {
			WidgetsCacheDb.deleteAllWidgets(context, false);
		}

		if (forceCacheIconsToDisk) {
			LXWidget.deleteAllWidgetsIconsOnDisk(context);
		}

		// Get a list of all the appWidgetIds that are bound to your
		// AppWidgetProvider
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
		List<AppWidgetProviderInfo> widgetProviders = getInstalledAppWidgetProviders(context);

		// Update all Launch-X widgets displayed on this provider/launcher
		Iterator<AppWidgetProviderInfo> iter = widgetProviders.iterator();
		while (iter.hasNext()) {
			AppWidgetProviderInfo widgetProviderInfo = iter.next();
			// Ids are collected per provider component, and each one is redrawn with the default
			// lookup arguments.
			int[] appWidgetIds = appWidgetManager.getAppWidgetIds(widgetProviderInfo.provider);
			for (int appWidgetId : appWidgetIds) {
				updateWidget(context, appWidgetManager, appWidgetId, -1, -1, true, false);
			}
		}

	}

	/**
	 * Forced update for widgets with only SPECIFIC widgetId.
	 * 
	 * @param context
	 * @param forceFullUpdate
	 *            - drop the memory-cached widget first.
	 */
	public static final void updateAllWidgetsBoundToId(Context context, long widgetId, boolean forceFullUpdate) {

		// With forceFullUpdate, the widget is dropped from memory first, so the redraws below
		// reload it from the database.
		if (forceFullUpdate) {
			memoryCacheRemoveWidget(widgetId);
		}

		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
		List<AppWidgetProviderInfo> widgetProviders = getInstalledAppWidgetProviders(context);

		// Update all Launch-X widgets displayed on this provider/launcher
		Iterator<AppWidgetProviderInfo> iter = widgetProviders.iterator();
		while (iter.hasNext()) {
			AppWidgetProviderInfo widgetProviderInfo = iter.next();
			int[] appWidgetIds = appWidgetManager.getAppWidgetIds(widgetProviderInfo.provider);
			for (int appWidgetId : appWidgetIds) {
				long appWidgetWidgetId = LXWidgetConfigure.getWidgetId(context, appWidgetId);
				// A result of -1 means the appWidgetId has no widget mapping and is skipped. The
				// matching widget id is passed on explicitly, so updateWidget does not look it up
				// again.
				if (appWidgetWidgetId != -1) {
					if (appWidgetWidgetId == widgetId) {
						updateWidget(context, appWidgetManager, appWidgetId, widgetId, -1, true, false);
					}
				}
			}
		}
	}

	/**
	 * @param context
	 * @return
	 */
	public static final List<Integer> getSystemAliveAppWidgetsIds(Context context) {
		// Returns every appWidgetId currently bound to any of this app's providers, grouped by
		// provider in the order the manager listed them.
		ArrayList<Integer> appWidgetIds = new ArrayList<Integer>();

		// Get references to system's appwidgetmanager
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
		List<AppWidgetProviderInfo> widgetProviders = getInstalledAppWidgetProviders(context);

		// Iterate through all alive appwidgetsId's
		Iterator<AppWidgetProviderInfo> iter = widgetProviders.iterator();
		while (iter.hasNext()) {
			AppWidgetProviderInfo widgetProviderInfo = iter.next();
			int[] ids = appWidgetManager.getAppWidgetIds(widgetProviderInfo.provider);
			for (int appWidgetId : ids) {
				appWidgetIds.add(appWidgetId);
			}
		}

		return appWidgetIds;
	}

	public static void updateWidgetsWithAppsIds(Context context, ArrayList<Long> modifiedAppsIds) {
	}

	public static void updateWidgetsAfterPackageRemoved(Context context, String packageName) {
	}

	/**
	 * @param context
	 * @param appWidgetManager
	 * @param appWidgetId
	 * @param widgetId
	 *            - for forcing update for specific widget
	 * @param currentScreen
	 * @param showLoadingScreenIfNeeded
	 * @param isRetry
	 */
	public static final void updateWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId, long widgetId, int currentScreen,
			boolean showLoadingScreenIfNeeded, boolean isRetry) {
		// The whole update runs inside a catch for OutOfMemoryError, so a failed bitmap allocation
		// leads to a cache flush and one retry instead of a crash.
		try {
			// -1 asks for the widget id to be looked up from the appWidgetId. Callers that already
			// know it, such as updateAllWidgetsBoundToId, pass it in directly.
			if (widgetId == -1L) {
				widgetId = LXWidgetConfigure.getWidgetId(context, appWidgetId);
				// No mapping: the widget shows a fixed cleared message with no refresh button, and
				// the appWidgetId is removed from every cached host set.
				if (widgetId == -1L) {
					RemoteViews deleteRemoteViews = new RemoteViews(context.getPackageName(), R.layout.widget_loading);
					deleteRemoteViews.setTextViewText(R.id.widget_base_loading_textview, "Cleared Launch-X Widget");
					deleteRemoteViews.setViewVisibility(R.id.widget_refresh_button, View.GONE);
					appWidgetManager.updateAppWidget(appWidgetId, deleteRemoteViews);
					memoryCacheRemoveAppWidget(appWidgetId);
					return;
				}

			}

			// Request codes for this update's PendingIntents start at appWidgetId × 500, and each
			// new PendingIntent takes the next code. Example: appWidgetId 7 starts at 3500, then
			// 3501, and so on. Codes stay apart from another appWidget's as long as one update
			// uses fewer than 500.
			int nextPendingIntendId = appWidgetId * 500;
			boolean requireBackgroundLoad = false;

			// Cache miss: load from the database, prepare the item list, then store the widget in
			// memory. Cache hit: only record this appWidgetId as another host of the widget.
			LXWidget cachedWidget = cachedWidgets.get(widgetId);
			// HashMap will return null if the key isn't found

			if (cachedWidget == null) {
				cachedWidget = LXWidget.getWidgetFromDb(context, widgetId);
				// The widget row no longer exists, so the widget shows a deleted message and any
				// in-memory copy is dropped.
				if (cachedWidget == null) {
					RemoteViews deleteRemoteViews = new RemoteViews(context.getPackageName(), R.layout.widget_loading);
					deleteRemoteViews.setTextViewText(R.id.widget_base_loading_textview, "This Widget has been deleted");
					deleteRemoteViews.setViewVisibility(R.id.widget_refresh_button, View.GONE);
					appWidgetManager.updateAppWidget(appWidgetId, deleteRemoteViews);
					memoryCacheRemoveWidget(widgetId);
					return;
				}

				// When the widget reports wasWithScreensMode, its cached item rows are removed and
				// the widget row is written back to WidgetsDb.
				if (cachedWidget.wasWithScreensMode()) {
					WidgetsCacheDb.deleteCachedWidgetByWidgetId(context, widgetId);
					WidgetsDb.updateWidget(context, cachedWidget);
				}

				/** Re-cache all widgets once if Tablet */
				if (LaunchXApplication.CONFIG_IS_TABLET) {
					// On tablets, a stored first-run flag makes this clear all cached widgets
					// exactly once, then resets the flag so later updates skip it.
					if (LXWidgetConfigure.isFirstRunWidgetUpdate_v1_9_2(context)) {
						LXWidgetConfigure.setFirstRunWidgetUpdate_v1_9_2(context, false);
						WidgetsCacheDb.deleteAllWidgets(context, true);
					}
				}

				// An empty cache means the items must be built now: a loading screen may be shown,
				// the item list is filled, and the widget is written to the cache. If that write
				// succeeds, no background load follows. A non-empty cache is used as it is, and
				// icons for the other screens are loaded in the background later.
				List<LXItem> widgetItemsList = WidgetsCacheDb.fetchCachedItemsNoIcons(context, widgetId);
				if (widgetItemsList.isEmpty()) {
					if (showLoadingScreenIfNeeded) {
						RemoteViews loadingRemoteViews = new RemoteViews(context.getPackageName(), R.layout.widget_loading);
						loadingRemoteViews.setTextViewText(R.id.widget_base_loading_textview, "Loading Widget '" + cachedWidget.getName() + "'..");
						loadingRemoteViews.setViewVisibility(R.id.widget_refresh_button, View.VISIBLE);
						Intent actionIntent = new Intent(context, LXActionService.class);
						actionIntent.setData(getDummyUri());
						actionIntent.putExtra("EXTRA_LX_ACTION", LXActionService.ACTION_GOTO_SCREEN);
						actionIntent.putExtra("EXTRA_LX_WIDGET_ID", appWidgetId);
						actionIntent.putExtra("EXTRA_LX_GOTO_SCREEN", 0);
						actionIntent.putExtra("EXTRA_LX_WIDGET_NUM_SCREENS", 1);
						// The refresh button on the loading screen asks LXActionService for screen
						// 0 of 1. It takes the first request code from this widget's range.
						loadingRemoteViews.setOnClickPendingIntent(R.id.widget_refresh_button,
								PendingIntent.getService(context, nextPendingIntendId++, actionIntent, PendingIntent.FLAG_CANCEL_CURRENT));

						appWidgetManager.updateAppWidget(appWidgetId, loadingRemoteViews);
					}

					cachedWidget.updateFilledItemsList(context);
					requireBackgroundLoad = true;

					// A stored one-time flag triggers LaunchX's disk-caching step once and is then
					// cleared.
					if (LXWidgetConfigure.isFirstRunWidgetUpdate_v1_7_0(context)) {
						LXWidgetConfigure.setFirstRunWidgetUpdate_v1_7_0(context, false);
						LaunchX.manageDiskCachingAfterAppUpdate(context);
					}

					boolean success = WidgetsCacheDb.cacheWidgetIfNeeded(context, cachedWidget);
					if (success) {
						requireBackgroundLoad = false;
					}
				} else {
					cachedWidget.setCachedItemsList(widgetItemsList);
					requireBackgroundLoad = true;
				}

				// Opacities are applied before caching, so the copy stored in memory is ready to
				// draw. Later updates of this widget, from any appWidgetId, skip the database.
				cachedWidget.applyOpacities(context, true);
				memoryCacheAddWidget(appWidgetId, cachedWidget);
			} else {
				memoryCacheAddAppWidgetId(widgetId, appWidgetId);
			}

			// Converts the widget's buttons opacity index to a 0-based index into the drawable
			// arrays. Example: index 1 picks element 0 of DRAWABLE_IDS_SETTINGS_BTN.
			int buttonsOpacityIdx = cachedWidget.getButtonsOpacityIndex() - 1;

			if (cachedWidget.isScrollable()) {

				// On Honeycomb and later, the scrollable widget becomes a collection view fed by a
				// service. Older versions take the broadcast-based path below.
				if (SdkReflect.isAtLeastHoneycomb30()) {
					Class<?> providerClass;
					try {
						// Click broadcasts should return to the provider class that actually hosts
						// this appWidgetId. If that class cannot be loaded, LXWidgetProvider is
						// used instead.
						providerClass = Class.forName(appWidgetManager.getAppWidgetInfo(appWidgetId).provider.getClassName());
					} catch (ClassNotFoundException e) {
						e.printStackTrace();
						providerClass = LXWidgetProvider.class;
					}

					Intent svcIntent = new Intent(context, HWidgetServiceClassLoader.getCls());
					svcIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
					// Putting the intent's own URI, which includes the appWidgetId extra, into its
					// data makes the intent unique per appWidgetId. Intents that differ only in
					// extras count as equal, so without this the host would bind one adapter for
					// all widgets.
					svcIntent.setData(Uri.parse(svcIntent.toUri(Intent.URI_INTENT_SCHEME)));
					RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.h_scrollable_widget);
					// The list container is emptied and then given the grid layout chosen for this
					// widget, so a redraw never stacks a second grid on top of the old one.
					H.RemoteViews_removeAllViews(remoteViews, R.id.scrollable_widget_listview_layout);
					RemoteViews mainRemoteViews = new RemoteViews(context.getPackageName(), WidgetListViewManager.getGridViewLayout(cachedWidget));
					H.RemoteViews_addView(remoteViews, R.id.scrollable_widget_listview_layout, mainRemoteViews);
					H.RemoteViews_setRemoteAdapter(remoteViews, appWidgetId, R.id.scrollable_gridview, svcIntent);

					// Set onClick intents for the scrollable grid
					Intent clickIntent = new Intent(context, providerClass);
					clickIntent.setAction(SCROLLABLE_HONEYCOMB_CLICK_ACTION);
					clickIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
					// The same data trick keeps this click template separate per appWidgetId, even
					// though every one uses request code 0 with FLAG_UPDATE_CURRENT.
					clickIntent.setData(Uri.parse(clickIntent.toUri(Intent.URI_INTENT_SCHEME)));
					PendingIntent clickPI = PendingIntent.getBroadcast(context, 0, clickIntent, PendingIntent.FLAG_UPDATE_CURRENT);
					H.RemoteViews_setPendingIntentTemplate(remoteViews, R.id.scrollable_gridview, clickPI);

					// The settings button takes the next request code and stores the updated
					// counter back.
					if (cachedWidget.isShowWidgetSettingsBtn()) {
						remoteViews.setViewVisibility(R.id.widget_settings_btn, View.VISIBLE);
						remoteViews.setImageViewResource(R.id.widget_settings_btn, LXWidgetResources.DRAWABLE_IDS_SETTINGS_BTN[buttonsOpacityIdx]);
						nextPendingIntendId = setWidgetSettingsBtnIntent(context, remoteViews, cachedWidget, nextPendingIntendId);
					} else {
						remoteViews.setViewVisibility(R.id.widget_settings_btn, View.GONE);
					}

					setWidgetBackground(cachedWidget, remoteViews);
					// The layout is pushed first, and after a 700 ms pause the grid's adapter is
					// told that its data changed. The pause blocks the calling thread, so updating
					// N such widgets in one loop takes at least N × 0.7 seconds.
					appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
					try {
						Thread.sleep(700);
					} catch (InterruptedException e) {
					}

					H.AppWidgetManager_notifyAppWidgetViewDataChanged(appWidgetManager, appWidgetId, R.id.scrollable_gridview);
				} else {
					// Pre-Honeycomb scrollable widget: the frame is drawn here, and
					// WidgetListViewManager fills the list through the broadcast protocol handled
					// in onReceive.
					RemoteViews scrollableRv = new RemoteViews(context.getPackageName(), R.layout.scrollable_widget);

					if (cachedWidget.isShowWidgetSettingsBtn()) {
						scrollableRv.setViewVisibility(R.id.widget_settings_btn, View.VISIBLE);
						scrollableRv.setImageViewResource(R.id.widget_settings_btn, LXWidgetResources.DRAWABLE_IDS_SETTINGS_BTN[buttonsOpacityIdx]);
						nextPendingIntendId = setWidgetSettingsBtnIntent(context, scrollableRv, cachedWidget, nextPendingIntendId);
					} else {
						scrollableRv.setViewVisibility(R.id.widget_settings_btn, View.GONE);
					}

					setWidgetBackground(cachedWidget, scrollableRv);
					// The loading text stays visible until this appWidgetId has reported ready,
					// either in this process or in the persisted flag.
					if (isReadyAppWidget(context, appWidgetId)) {
						scrollableRv.setViewVisibility(R.id.scrollable_widget_loading_text_layout, View.GONE);
					} else {
						scrollableRv.setViewVisibility(R.id.scrollable_widget_loading_text_layout, View.VISIBLE);
					}
					appWidgetManager.updateAppWidget(appWidgetId, scrollableRv);

					WidgetListViewManager.onAppWidgetReady(context, appWidgetId, true);
				}
			} else {
				/** Re-Cache Icons once */
				if (LXWidgetConfigure.isFirstRunWidgetUpdate_v1_9_8(context)) {
					// A stored one-time flag deletes all icon files on disk once, so
					// saveIconsOnDiskIfNeeded below writes them again.
					LXWidgetConfigure.setFirstRunWidgetUpdate_v1_9_8(context, false);
					LXWidget.deleteAllWidgetsIconsOnDisk(context);
				}

				cachedWidget.saveIconsOnDiskIfNeeded(context);

				// A stack widget needs the Honeycomb collection API. On older versions it is drawn
				// as the paged grid in the else branch.
				if (cachedWidget.isStackWidget() && SdkReflect.isAtLeastHoneycomb30()) { // Stack
																							// AppWidget
					Intent svcIntent = new Intent(context, HWidgetServiceClassLoader.getCls());
					svcIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
					svcIntent.setData(Uri.parse(svcIntent.toUri(Intent.URI_INTENT_SCHEME)));
					RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.h_stack_widget);
					H.RemoteViews_setRemoteAdapter(remoteViews, appWidgetId, R.id.stack_view, svcIntent);
					// Item clicks: the items' fill-ins complete this template, sent to this provider
					Intent clickIntent = new Intent(SCROLLABLE_HONEYCOMB_CLICK_ACTION).setComponent(appWidgetManager.getAppWidgetInfo(appWidgetId).provider);
					H.RemoteViews_setPendingIntentTemplate(remoteViews, R.id.stack_view, PendingIntent.getBroadcast(context, 0, clickIntent, PendingIntent.FLAG_UPDATE_CURRENT));

					if (cachedWidget.isShowWidgetSettingsBtn()) {
						remoteViews.setViewVisibility(R.id.widget_settings_btn, View.VISIBLE);
						remoteViews.setImageViewResource(R.id.widget_settings_btn, LXWidgetResources.DRAWABLE_IDS_SETTINGS_BTN[buttonsOpacityIdx]);
						nextPendingIntendId = setWidgetSettingsBtnIntent(context, remoteViews, cachedWidget, nextPendingIntendId);
					} else {
						remoteViews.setViewVisibility(R.id.widget_settings_btn, View.GONE);
					}

					// As in the grid path, the layout goes out first and the adapter refresh
					// follows after a 700 ms pause.
					appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
					try {
						Thread.sleep(700);
					} catch (InterruptedException e) {
					}

					H.AppWidgetManager_notifyAppWidgetViewDataChanged(appWidgetManager, appWidgetId, R.id.stack_view);
				} else {
					// Non-Scrollable

					final int widgetNumberOfScreens = cachedWidget.getNumberOfScreens();
					// -1 means use the screen saved for this appWidgetId, so a plain redraw keeps
					// the page the user was on.
					if (currentScreen == -1) {
						currentScreen = LXWidgetConfigure.getCurrentScreen(context, appWidgetId);
					}

					// If the widget now has fewer screens, a saved screen past the end is clamped
					// to the last one and saved. Example: saved 4 with 3 screens becomes 2.
					if (currentScreen >= widgetNumberOfScreens) {
						currentScreen = widgetNumberOfScreens - 1;
						LXWidgetConfigure.saveCurrentScreen(context, appWidgetId, currentScreen);
					}

					// (1/2) Update only CURRENT Screen icons
					if (cachedWidget.hasCachedItems()) {
						// Only the visible screen's icons are prepared here; the other screens
						// wait for the background thread started at the end.
						cachedWidget.updateIconsForScreen(context, currentScreen);
					}

					final int widgetIconsSize = cachedWidget.getIconsSize();
					final int widgetNumberOfIcons = cachedWidget.getNumberOfIcons();
					final LXIconsPack widgetIconsPack = cachedWidget.getIconsPack();
					final int widgetNumberOfRows = cachedWidget.getNumberOfRows();
					final boolean widgetCarouselLooping = cachedWidget.isCarouselLooping();

					// Create Remote Views
					final RemoteViews remoteViews = new RemoteViews(context.getPackageName(), getLayoutId(cachedWidget));

					// Pre-loaded dummy icon
					Bitmap dummyIcon = getDummyIcon(context, widgetIconsSize);

					// Set icons & rows visibility
					final int MAX_UI_ROWS = LXWidgetResources.LAYOUT_ROWS_IDS.length + 1;
					// Supplies a random path segment for each icon URI, so the URI differs from
					// that of the previous update even when the file path is the same.
					Random random = new Random();
					final boolean isDiskIconsCacheEnabled = LXSettings.isDiskIconsCacheEnabled(context);
					// Row 0 has no layout id of its own, so row r uses LAYOUT_ROWS_IDS[r - 1] and
					// MAX_UI_ROWS is one more than that array's length. Example: with 3 ids there
					// are 4 UI rows, and a 2-row widget hides rows 2 and 3 through ids [1] and
					// [2].
					for (int row = 0; row < MAX_UI_ROWS; row++) {
						if (row >= widgetNumberOfRows) {
							remoteViews.setViewVisibility(LXWidgetResources.LAYOUT_ROWS_IDS[row - 1], View.GONE);
						} else {
							// Set all rows except first row to Visible (first
							// row is always shown)
							if (row > 0) {
								remoteViews.setViewVisibility(LXWidgetResources.LAYOUT_ROWS_IDS[row - 1], View.VISIBLE);
							}

							// Iterate across all cells
							List<LXItem> widgetItemsList = cachedWidget.getWidgetItemsForScreenAndRow(currentScreen, row, widgetNumberOfIcons,
									widgetNumberOfRows);
							// The items for one row of the current screen come back as a list; it
							// can be shorter than the row when the widget has fewer items.
							final int widgetItemsLength = widgetItemsList.size();
							// The cell count comes from row 1's array, and the getResourceId_*
							// helpers index the other rows' arrays with the same i.
							final int MAX_UI_ICONS = LXWidgetResources.W_ROW_1_CELL_IDS.length;
							for (int i = 0; i < MAX_UI_ICONS; i++) {
								final int layoutCellId = getResourceId_Cell(i, row); // Image
																						// cell
																						// id
								final int layoutIconId = getResourceId_Icon(i, row); // Icon
																						// image
																						// id
								final int layoutNameId = getResourceId_Name(i, row); // Item
																						// name
																						// text
																						// id
								final int layoutItemId = getResourceId_Item(i, row); // Clickable
																						// item
																						// id

								// Update only currentScreen - set icons
								if (i < widgetNumberOfIcons) {
									// Each cell falls into one of three cases. A cell with an item
									// gets an icon, name and click. A slot within the icon count
									// but past the last item becomes INVISIBLE with the blank
									// icon, so it keeps its space. A slot past the icon count is
									// GONE.
									if (i < widgetItemsLength) {
										LXItem lxItem = widgetItemsList.get(i);

										// Disk caching method for icons
										if (isDiskIconsCacheEnabled) {
											// Flat index of the item across all screens. Example:
											// screen 1, 2 rows, 4 icons, row 1, cell 2 gives 8 + 4
											// + 2 = 14, so the path is widget_<id>/icon_14.png.
											int itemPosition = (currentScreen * widgetNumberOfRows * widgetNumberOfIcons) + (row * widgetNumberOfIcons)
													+ i;
											String filename = "widget_" + widgetId + "/icon_" + itemPosition + ".png";
											// The icon is served by LXWidgetIconsDataProvider. The
											// random segment goes before the file path, so the
											// path part stays the same while the full URI changes
											// on every update.
											Uri bitmapUri = LXWidgetIconsDataProvider.CONTENT_URI_MESSAGES.buildUpon()
													.appendEncodedPath("" + random.nextInt() + "/" + filename).build();
											remoteViews.setImageViewUri(layoutIconId, bitmapUri);
										} else {
											Bitmap icon = lxItem.getDisplayIcon(context, widgetIconsSize, widgetIconsPack);
											remoteViews.setImageViewBitmap(layoutIconId, icon);
										}

										// Show items names if required - 1/2
										if (cachedWidget.isShowItemsNames()) {
											remoteViews.setTextViewText(layoutNameId, lxItem.getDisplayName());

											if (cachedWidget.isShowItemsNamesBackground()) {
												// The rounded background is applied or cleared on
												// each update, because RemoteViews settings from an
												// earlier update may still be on the view.
												remoteViews.setInt(layoutNameId, "setBackgroundResource", R.drawable.rounded_rectangle);
											} else {
												remoteViews.setInt(layoutNameId, "setBackgroundResource", 0);
											}
										}

										// LXItem builds its own PendingIntent from the next
										// request code in this widget's range.
										PendingIntent pi = lxItem.getPendingIntent(context, nextPendingIntendId++);
										remoteViews.setOnClickPendingIntent(layoutItemId, pi);
										remoteViews.setViewVisibility(layoutCellId, View.VISIBLE);
									}
									// Set dummy icon - location is still
									// available, but there is no item for it
									else {
										remoteViews.setViewVisibility(layoutCellId, View.INVISIBLE);

										remoteViews.setImageViewBitmap(layoutIconId, dummyIcon);
									}

									// Show items names if required - 2/2
									if (cachedWidget.isShowItemsNames()) {
										remoteViews.setViewVisibility(layoutNameId, View.VISIBLE);
									} else {
										remoteViews.setViewVisibility(layoutNameId, View.GONE);
									}

									// The name size is fixed at 13 unless the widget fits items to
									// landscape, in which case the layout's own size is kept.
									if (!cachedWidget.fitItemsLandscape()) {
										remoteViews.setFloat(layoutNameId, "setTextSize", 13.0F);
									}
								}
								// Set cell as hidden, because we dont show icons
								// beyond the calculated icons per row here
								else {
									remoteViews.setViewVisibility(layoutCellId, View.GONE);
								}

							}

						}

					}

					// Show Next/Prev Buttons or Direct Screen Buttons
					int directWidgetControlsVisibility;
					int screenDotsVisibility;
					int nextPrevVisibility;
					int widgetSettingsBtnVisibility;
					int screenSelection = cachedWidget.getScreenSelectionMethod();

					// The visibility of every control is decided first and applied together after
					// these branches. In the none mode, a settings button that is switched off is
					// GONE; in the other modes it is INVISIBLE, so the controls bar keeps its
					// layout.
					if (screenSelection != LXModes.SCREEN_SELECTION_METHOD_NONE) {
						// Display Widget Settings BTN
						if (cachedWidget.isShowWidgetSettingsBtn()) {
							widgetSettingsBtnVisibility = View.VISIBLE;
						} else {
							widgetSettingsBtnVisibility = View.INVISIBLE;
						}

						// Screen selection by direct screen buttons
						if (screenSelection == LXModes.SCREEN_SELECTION_METHOD_DIRECT_BTNS) {
							nextPrevVisibility = View.GONE;
							screenDotsVisibility = View.GONE;
							directWidgetControlsVisibility = View.VISIBLE;
							// One button per available slot. The first widgetNumberOfScreens
							// buttons are shown and clickable, and the rest are GONE. Example:
							// with 5 slots and 3 screens, buttons 0 to 2 jump to screens 0 to 2.
							for (int btnIndex = 0; btnIndex < LXWidgetResources.LAYOUT_DIRECT_SCREEN_DOTS_IDS.length; btnIndex++) {
								if (btnIndex < widgetNumberOfScreens) {
									remoteViews.setViewVisibility(LXWidgetResources.LAYOUT_DIRECT_SCREEN_DOTS_IDS[btnIndex], View.VISIBLE);

									if (currentScreen == btnIndex) {
										// The selected screen gets the widget's cached large
										// selected-dot bitmap, and the others use the drawable for
										// the current buttons opacity.
										remoteViews.setImageViewBitmap(LXWidgetResources.LAYOUT_DIRECT_SCREEN_DOTS_IDS[btnIndex],
												cachedWidget.getCachedLargeScreenDotSelected());
									} else {
										remoteViews.setImageViewResource(LXWidgetResources.LAYOUT_DIRECT_SCREEN_DOTS_IDS[btnIndex],
												LXWidgetResources.DRAWABLE_IDS_SCREEN_DOT_LARGE_BTN[buttonsOpacityIdx]);
									}
									PendingIntent pi = getActionServicePendingIntent(context, appWidgetId, cachedWidget, LXActionService.ACTION_GOTO_SCREEN, nextPendingIntendId++,
											btnIndex);
									remoteViews.setOnClickPendingIntent(LXWidgetResources.LAYOUT_DIRECT_SCREEN_DOTS_IDS[btnIndex], pi);
								} else {
									remoteViews.setViewVisibility(LXWidgetResources.LAYOUT_DIRECT_SCREEN_DOTS_IDS[btnIndex], View.GONE);
								}
							}
							remoteViews.setViewVisibility(R.id.widget_direct_screen_dot_separator, View.GONE);
							// The separator appears only when the screens fill every dot slot and
							// the settings button is also shown.
							if ((widgetNumberOfScreens >= LXWidgetResources.LAYOUT_DIRECT_SCREEN_DOTS_IDS.length)
									&& cachedWidget.isShowWidgetSettingsBtn()) {
								remoteViews.setViewVisibility(R.id.widget_direct_screen_dot_separator, View.VISIBLE);
							}
						}
						// Screen selection using Arrows & dots
						else {
							directWidgetControlsVisibility = View.GONE;
							nextPrevVisibility = View.VISIBLE;
							screenDotsVisibility = View.VISIBLE;

							// Screen dots
							for (int dotIndex = 0; dotIndex < LXWidgetResources.LAYOUT_SCREEN_DOTS_IDS.length; dotIndex++) {
								if (dotIndex < widgetNumberOfScreens) {
									remoteViews.setViewVisibility(LXWidgetResources.LAYOUT_SCREEN_DOTS_IDS[dotIndex], View.VISIBLE);
									remoteViews.setImageViewBitmap(LXWidgetResources.LAYOUT_SCREEN_DOTS_IDS[dotIndex],
											(currentScreen == dotIndex) ? cachedWidget.getCachedScreenDotSelected() : cachedWidget.getCachedScreenDot());
								} else {
									remoteViews.setViewVisibility(LXWidgetResources.LAYOUT_SCREEN_DOTS_IDS[dotIndex], View.GONE);
								}
							}

							// Target screens for the arrows. With looping, they wrap around the
							// ends; without it, they stop there. Example: 3 screens, current 2
							// gives next 0 and prev 1 when looping, and next 2 (a no-op) when not.
							int nextScreen = currentScreen + 1;
							int prevScreen = currentScreen - 1;
							if (widgetCarouselLooping) {
								if (nextScreen >= widgetNumberOfScreens) {
									nextScreen = 0;
								}
								if (prevScreen < 0) {
									prevScreen = widgetNumberOfScreens - 1;
								}
							} else {
								if (nextScreen >= widgetNumberOfScreens) {
									nextScreen = widgetNumberOfScreens - 1;
								}
								if (prevScreen < 0) {
									prevScreen = 0; // stop at the first screen
								}
							}

							// Next Btn
							PendingIntent nextScreenPi = getActionServicePendingIntent(context, appWidgetId, cachedWidget, LXActionService.ACTION_GOTO_SCREEN,
									nextPendingIntendId++, nextScreen);
							remoteViews.setOnClickPendingIntent(R.id.widget_right_screen_btn, nextScreenPi);

							// Prev Btn
							PendingIntent prevScreenPi = getActionServicePendingIntent(context, appWidgetId, cachedWidget, LXActionService.ACTION_GOTO_SCREEN,
									nextPendingIntendId++, prevScreen);
							remoteViews.setOnClickPendingIntent(R.id.widget_left_screen_btn, prevScreenPi);
						}
					} else {
						// No screen selection controls
						nextPrevVisibility = View.GONE;
						directWidgetControlsVisibility = View.GONE;
						screenDotsVisibility = View.GONE;
						widgetSettingsBtnVisibility = View.GONE;
						// Even without screen controls, the settings button is shown when the
						// widget asks for it.
						if (cachedWidget.isShowWidgetSettingsBtn()) {
							widgetSettingsBtnVisibility = View.VISIBLE;
						}
					}

					remoteViews.setViewVisibility(R.id.widget_right_screen_btn, nextPrevVisibility);
					remoteViews.setViewVisibility(R.id.widget_left_screen_btn, nextPrevVisibility);
					remoteViews.setViewVisibility(R.id.widget_direct_screen_dots_layout, directWidgetControlsVisibility);

					remoteViews.setViewVisibility(R.id.widget_settings_btn, widgetSettingsBtnVisibility);

					remoteViews.setViewVisibility(R.id.widget_screen_dots_layout, screenDotsVisibility);

					// The arrow and settings drawables are set in every mode, so the current
					// opacity is always applied, whether or not the views are visible.
					remoteViews.setImageViewResource(R.id.widget_left_screen_btn, LXWidgetResources.DRAWABLE_IDS_LEFT_BTN[buttonsOpacityIdx]);
					remoteViews.setImageViewResource(R.id.widget_right_screen_btn, LXWidgetResources.DRAWABLE_IDS_RIGHT_BTN[buttonsOpacityIdx]);
					remoteViews.setImageViewResource(R.id.widget_settings_btn, LXWidgetResources.DRAWABLE_IDS_SETTINGS_BTN[buttonsOpacityIdx]);

					setWidgetBackground(cachedWidget, remoteViews);

					// Only a visible settings button gets a click intent; an INVISIBLE one is left
					// without a handler.
					if (widgetSettingsBtnVisibility == View.VISIBLE) {
						nextPendingIntendId = setWidgetSettingsBtnIntent(context, remoteViews, cachedWidget, nextPendingIntendId);
					}

					// Update the widget via the AppWidgetManager
					appWidgetManager.updateAppWidget(appWidgetId, remoteViews);

					// A widget with cached items loads the icons of all its screens in the
					// background. One without cached items loads icons for its whole item list
					// instead. Both happen only when requireBackgroundLoad was set on a cache
					// miss.
					if (cachedWidget.hasCachedItems()) {
						if (requireBackgroundLoad) { // (2/2) Update other screens
														// (icons) on another
														// thread
							startBackgroundThreadForCachedItems(context, appWidgetId, cachedWidget);
						}
					} else {
						if (requireBackgroundLoad) {
							startBackgroundThread(context, cachedWidget);
						}
					}
				}
			}
		} catch (OutOfMemoryError oome) {
			// Out of memory: both caches are emptied so the widget's bitmaps can be freed, then
			// the update runs once more with isRetry true and the widget id already resolved. An
			// OutOfMemoryError during that retry is only logged.
			Log.e("LaunchX", "updateWidget() - OutOfMemoryError - clearing cache and updating new widget.", oome);
			cachedWidgets.clear();
			cachedAppWidgets.clear();
			System.gc();
			System.gc();
			System.gc();
			System.gc();
			if (!isRetry) {
				updateWidget(context, appWidgetManager, appWidgetId, widgetId, currentScreen, true, true);
			}
		}

	}

	/**
	 * Goes through every screen, the current one included, and calls updateIconsForScreen at
	 * minimum priority. The thread changes the shared LXWidget only; it does not redraw the
	 * widget, so the loaded icons show on a later update.
	 */
	private static final void startBackgroundThreadForCachedItems(final Context context, int appWidgetId, final LXWidget cachedWidget) {
		Thread t = new Thread() {

			public void run() {
				try { // Load icons of all screens
					int numberOfScreens = cachedWidget.getNumberOfScreens();
					for (int i = 0; i < numberOfScreens; i++) {
						cachedWidget.updateIconsForScreen(context, i);
					}
				} catch (Exception e) {
					Log.w("LaunchX", "Error during background thread for cached items..", e);
				}
			}

		};
		t.setPriority(Thread.MIN_PRIORITY);
		t.start();
	}

	/**
	 * At minimum priority, asks every item for its display icon at the widget's size and icon
	 * pack, so later updates find the icons ready. Errors are logged and end the thread quietly.
	 */
	private static final void startBackgroundThread(final Context context, final LXWidget cachedWidget) {

		Thread t = new Thread() {

			public void run() {
				try {
					List<LXItem> itemsList = cachedWidget.getItemsList();
					int iconSize = cachedWidget.getIconsSize();
					LXIconsPack iconsPack = cachedWidget.getIconsPack();

					for (int i = 0; i < itemsList.size(); i++) {
						LXItem lxItem = itemsList.get(i);
						lxItem.getDisplayIcon(context, iconSize, iconsPack);
					}
				} catch (Exception e) {
					Log.w("LaunchX", "Error during background thread..", e);
				}
			}

		};
		t.setPriority(Thread.MIN_PRIORITY);
		t.start();

	}

	/**
	 * @param context
	 * @param remoteViews
	 * @param cachedWidget
	 * @param nextPendingIntendId
	 * @return the next free pending intent id
	 */
	private static int setWidgetSettingsBtnIntent(Context context, RemoteViews remoteViews, LXWidget cachedWidget, int nextPendingIntendId) {
		// Opens LXWidgetEditor for this widget id, clearing editor activities above it. The dummy
		// URI keeps the intent distinct, and the request code taken here is returned incremented.
		Intent clickIntent = new Intent(context, LXWidgetEditor.class);
		clickIntent.setData(getDummyUri());
		clickIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		clickIntent.putExtra("LX_EXTRA_WIDGET_ID", cachedWidget.getId());
		PendingIntent pi = PendingIntent.getActivity(context, nextPendingIntendId++, clickIntent, 0);
		remoteViews.setOnClickPendingIntent(R.id.widget_settings_btn, pi);
		return nextPendingIntendId;
	}

	/**
	 * @param cachedWidget
	 * @param remoteViews
	 */
	public static void setWidgetBackground(LXWidget cachedWidget, RemoteViews remoteViews) {
		// Opacity index 0 hides the background. The old background style uses the widget's cached
		// bitmap; every other style uses a drawable chosen by background and opacity.
		int widgetBackgroundVisibility = View.VISIBLE;
		if (cachedWidget.getBackgroundOpacityIndex() == 0) {
			widgetBackgroundVisibility = View.GONE;
		} else {
			if (cachedWidget.getBackground() == LXWidgetResources.WIDGET_BG_OLD_BACKGROUND) {
				remoteViews.setImageViewBitmap(R.id.widget_background, cachedWidget.getCachedBackground());
			} else {
				remoteViews.setImageViewResource(
						R.id.widget_background,
						LXWidgetResources.getWidgetBackgroundDrawable(cachedWidget.getBackground(), cachedWidget.getBackgroundOpacityIndex()));
			}
		}
		remoteViews.setViewVisibility(R.id.widget_background, widgetBackgroundVisibility);
	}

	/**
	 * @param widget
	 * @return
	 */
	public static final int getLayoutId(LXWidget widget) {
		// Every widget uses widget_base; the argument is not consulted.
		return R.layout.widget_base;
	}

	/**
	 * @param i
	 * @param rowNum
	 * @return
	 */
	public static final int getResourceId_Cell(int i, int rowNum) {
		// Maps a row (0 to 3) and cell index to that cell's view id; any other row gives 0.
		// Example: row 2, cell 1 returns W_ROW_3_CELL_IDS[1]. The cell index must be within that
		// row's array.
		int resourceId;
		switch (rowNum) {
			case 0:
				resourceId = LXWidgetResources.W_ROW_1_CELL_IDS[i];
				break;
			case 1:
				resourceId = LXWidgetResources.W_ROW_2_CELL_IDS[i];
				break;
			case 2:
				resourceId = LXWidgetResources.W_ROW_3_CELL_IDS[i];
				break;
			case 3:
				resourceId = LXWidgetResources.W_ROW_4_CELL_IDS[i];
				break;
			default:
				resourceId = 0;
				break;
		}

		return resourceId;
	}

	/**
	 * @param i
	 * @param rowNum
	 * @return
	 */
	public static final int getResourceId_Icon(int i, int rowNum) {
		// Same row mapping as getResourceId_Cell, returning the icon ImageView id, or 0 for rows
		// outside 0 to 3.
		int resourceId;
		switch (rowNum) {
			case 0:
				resourceId = LXWidgetResources.W_ROW_1_ICON_IDS[i];
				break;
			case 1:
				resourceId = LXWidgetResources.W_ROW_2_ICON_IDS[i];
				break;
			case 2:
				resourceId = LXWidgetResources.W_ROW_3_ICON_IDS[i];
				break;
			case 3:
				resourceId = LXWidgetResources.W_ROW_4_ICON_IDS[i];
				break;
			default:
				resourceId = 0;
				break;
		}

		return resourceId;
	}

	/**
	 * @param i
	 * @param rowNum
	 * @return
	 */
	public static final int getResourceId_Item(int i, int rowNum) {
		// Same row mapping, returning the clickable item view that receives the item's
		// PendingIntent.
		int resourceId;
		switch (rowNum) {
			case 0:
				resourceId = LXWidgetResources.W_ROW_1_ITEM_IDS[i];
				break;
			case 1:
				resourceId = LXWidgetResources.W_ROW_2_ITEM_IDS[i];
				break;
			case 2:
				resourceId = LXWidgetResources.W_ROW_3_ITEM_IDS[i];
				break;
			case 3:
				resourceId = LXWidgetResources.W_ROW_4_ITEM_IDS[i];
				break;
			default:
				resourceId = 0;
				break;
		}

		return resourceId;
	}

	/**
	 * @param i
	 * @param rowNum
	 * @return
	 */
	public static final int getResourceId_Name(int i, int rowNum) {
		// Same row mapping, returning the TextView that shows the item's name.
		int resourceId;
		switch (rowNum) {
			case 0:
				resourceId = LXWidgetResources.W_ROW_1_NAME_IDS[i];
				break;
			case 1:
				resourceId = LXWidgetResources.W_ROW_2_NAME_IDS[i];
				break;
			case 2:
				resourceId = LXWidgetResources.W_ROW_3_NAME_IDS[i];
				break;
			case 3:
				resourceId = LXWidgetResources.W_ROW_4_NAME_IDS[i];
				break;
			default:
				resourceId = 0;
				break;
		}

		return resourceId;
	}

	/**
	 * @param context
	 * @param widgetIconsSize
	 * @return
	 */
	public static final int getIconSizePx(Context context, int widgetIconsSize) {
		// -1 marks a missing entry. Each size setting is turned into pixels once through LXModes
		// and LXUtils, and then served from the array.
		if (sIconSizePxMap == null) {
			sIconSizePxMap = new SparseIntArray();
		}
		int valuePx = sIconSizePxMap.get(widgetIconsSize, -1);
		if (valuePx == -1) {
			int iconSizeDp = LXModes.getIconSizeDip(context, widgetIconsSize);
			valuePx = LXUtils.dpToPx(context, iconSizeDp);
			sIconSizePxMap.put(widgetIconsSize, valuePx);
		}

		return valuePx;
	}

	/**
	 * Text width in pixels for item names. A 3x1 widget always gets 30 dp; other widgets shrink
	 * the width as icons per row rise. Example: ≤4 icons give 66 dp, 5 give 52, 6 give 42, and 7
	 * or more give 34.
	 */
	public static final int getTextWidth(Context context, int widgetSize, int widgetIconsSize, int widgetNumberOfIcons) {
		final int textWidthPx;

		if(widgetSize == LXModes.WIDGET_SIZE_3x1)
		{
			textWidthPx = LXUtils.dpToPx(context, 30.0F);
		}
		else
		{			
			if(widgetNumberOfIcons <= 4)
				textWidthPx = LXUtils.dpToPx(context, 66.0F);
			else if(widgetNumberOfIcons == 5)
				textWidthPx = LXUtils.dpToPx(context, 52.0F);
			else if(widgetNumberOfIcons == 6)
				textWidthPx = LXUtils.dpToPx(context, 42.0F);
			else
				textWidthPx = LXUtils.dpToPx(context, 34.0F);
		}

		return textWidthPx;
	}

	/**
	 * For each deleted id, the widget id is looked up before that appWidgetId's preferences are
	 * removed. Then its cached host entry is dropped, evicting the widget when no host remains,
	 * and the widgets list is flagged for refresh.
	 */
	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {

		for (int appWidgetId : appWidgetIds) {
			long widgetId = LXWidgetConfigure.getWidgetId(context, appWidgetId);
			memoryCacheRemoveAppWidget(appWidgetId, widgetId);
			LXWidgetConfigure.removeAppWidgetPrefs(context, appWidgetId);
		}
		LaunchX.markShouldRefreshWidgetsList();

		super.onDeleted(context, appWidgetIds);
	}

	@Override
	public void onDisabled(Context context) {
		super.onDisabled(context);
	}

	@Override
	public void onEnabled(Context context) {
		super.onEnabled(context);
	}

	/**
	 * @param context
	 * @param appWidgetId
	 * @param lxWidget
	 * @param action
	 * @param pendingIntentId
	 * @param gotoScreen
	 * @return
	 */
	private static PendingIntent getActionServicePendingIntent(Context context, int appWidgetId, LXWidget lxWidget, int action, int pendingIntentId,
			int gotoScreen) {
		// Builds the LXActionService intent for an action on this appWidgetId, with the target
		// screen and the widget's screen count. The caller's request code and the unique dummy URI
		// keep each button's PendingIntent separate.
		final int widgetNumberOfScreens = lxWidget.getNumberOfScreens();

		Intent actionIntent = new Intent(context, LXActionService.class);
		actionIntent.setData(getDummyUri());
		actionIntent.putExtra("EXTRA_LX_ACTION", action);
		actionIntent.putExtra("EXTRA_LX_WIDGET_ID", appWidgetId);
		actionIntent.putExtra("EXTRA_LX_GOTO_SCREEN", gotoScreen);
		actionIntent.putExtra("EXTRA_LX_WIDGET_NUM_SCREENS", widgetNumberOfScreens);
		return PendingIntent.getService(context, pendingIntentId, actionIntent, 0);
	}

	/**
	 * Create a unique uri (based on current time).
	 * 
	 * @return
	 */
	public static Uri getDummyUri() {
		// Makes a content URI from the current time in milliseconds, used only to make intents
		// differ from one another. Two calls in the same millisecond return equal URIs.
		return Uri.parse("content://" + System.currentTimeMillis());
	}

}
