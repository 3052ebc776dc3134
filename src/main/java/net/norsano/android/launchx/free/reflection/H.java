/*
 * Gives access to API 11 menu-item, RemoteViews and app-widget calls, plus three MenuItem
 * show-as-action constants, through static forwarding methods. When H loads, HImpl is created by
 * reflection only if the SDK is API 11 or later, and every method delegates to that shared
 * instance. On older platforms INSTANCE is null, so every method, including the constant getters,
 * throws NullPointerException. The constants are returned by methods rather than held as fields so
 * that H itself never names the newer MenuItem fields.
 */
package net.norsano.android.launchx.free.reflection;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.util.Log;
import android.view.MenuItem;
import android.widget.RemoteViews;

/**
 * ApiReflection (H) - HoneyComb (API=11)
 * 
 */
public final class H {
	
	public interface HInterface {
		void MenuItem_setShowAsAction(MenuItem menuItem, int actionEnum);
		void RemoteViews_removeAllViews(RemoteViews rv, int viewId);
		void RemoteViews_addView(RemoteViews rv, int viewId, RemoteViews nestedView);
		void RemoteViews_setRemoteAdapter(RemoteViews rv, int appWidgetId, int viewId, Intent intent);
		void RemoteViews_setPendingIntentTemplate(RemoteViews rv, int viewId, PendingIntent pendingIntentTemplate);
		void AppWidgetManager_notifyAppWidgetViewDataChanged(AppWidgetManager manager, int appWidgetId, int viewId);
		int MenuItem_SHOW_AS_ACTION_IF_ROOM();
		int MenuItem_SHOW_AS_ACTION_WITH_TEXT();
		int MenuItem_SHOW_AS_ACTION_ALWAYS();
	}
	
	/**
	 * Set once during class initialization and never reassigned, so a failed load here stays in
	 * effect for the life of the process.
	 */
	private static final HInterface INSTANCE = getInstance();
	
	private static final HInterface getInstance() {
		HInterface retval = null;
		// Despite the method's name, this checks for API 11.
		if (SdkReflect.isAtLeastHoneycomb30()) {
			try {
				Class<?> clazz = Class.forName(H.class.getPackage().getName() + ".HImpl");
        retval = (HInterface) clazz.newInstance();
			} catch (Exception e) {
				Log.e("LaunchX", "H.getInstance()", e);
			}
		}
		return retval;
	}

	private H() {}
	
	/**
	 * actionEnum takes the values from the three constant getters below; for example, IF_ROOM
	 * combined with WITH_TEXT by bitwise OR.
	 */
	public static void MenuItem_setShowAsAction(MenuItem menuItem, int actionEnum) {
		INSTANCE.MenuItem_setShowAsAction(menuItem, actionEnum);
	}
	
	
	public static void RemoteViews_removeAllViews(RemoteViews rv, int viewId) {
		INSTANCE.RemoteViews_removeAllViews(rv, viewId);
	}
	
	public static void RemoteViews_addView(RemoteViews rv, int viewId, RemoteViews nestedView) {
		INSTANCE.RemoteViews_addView(rv, viewId, nestedView);
	}
	
	/**
	 * Forwards the widget id together with the view id, because the HImpl call binds the adapter
	 * intent for one particular app widget.
	 */
	public static void RemoteViews_setRemoteAdapter(RemoteViews rv, int appWidgetId, int viewId, Intent intent) {
		INSTANCE.RemoteViews_setRemoteAdapter(rv, appWidgetId, viewId, intent);
	}

	public static void RemoteViews_setPendingIntentTemplate(RemoteViews rv, int viewId,
			PendingIntent pendingIntentTemplate) {
	  INSTANCE.RemoteViews_setPendingIntentTemplate(rv, viewId, pendingIntentTemplate);	
	}
	
	public static void AppWidgetManager_notifyAppWidgetViewDataChanged(AppWidgetManager manager,
	      int appWidgetId, int viewId) {
	  INSTANCE.AppWidgetManager_notifyAppWidgetViewDataChanged(manager, appWidgetId, viewId);
	}
	
	/**
	 * These getters are the only way to obtain the flags here without naming MenuItem's API 11
	 * fields.
	 */
	public static int MenuItem_SHOW_AS_ACTION_IF_ROOM() {
	  return INSTANCE.MenuItem_SHOW_AS_ACTION_IF_ROOM();
	}
	
	public static int MenuItem_SHOW_AS_ACTION_WITH_TEXT() {
	  return INSTANCE.MenuItem_SHOW_AS_ACTION_WITH_TEXT();
	}
	
	public static int MenuItem_SHOW_AS_ACTION_ALWAYS() {
	  return INSTANCE.MenuItem_SHOW_AS_ACTION_ALWAYS();
	}
}
