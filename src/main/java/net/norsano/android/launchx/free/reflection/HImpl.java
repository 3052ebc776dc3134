/*
 * Implements H's interface by calling the API 11 framework methods and reading the MenuItem
 * constants directly. H creates it by reflection only after its SDK check passes.
 */
package net.norsano.android.launchx.free.reflection;

import android.annotation.TargetApi;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.view.MenuItem;
import android.widget.RemoteViews;

/**
 * ApiReflection (H) - HoneyComb (API=11)
 * 
 */
@TargetApi(android.os.Build.VERSION_CODES.HONEYCOMB)
public class HImpl implements H.HInterface {
  
	public void MenuItem_setShowAsAction(MenuItem menuItem, int actionEnum) {
	  menuItem.setShowAsAction(actionEnum);
	}
	
  public void RemoteViews_removeAllViews(RemoteViews rv, int viewId) {
    rv.removeAllViews(viewId);
  }

  public void RemoteViews_addView(RemoteViews rv, int viewId, RemoteViews nestedView) {
    rv.addView(viewId, nestedView);
  }

  /**
   * The intent passed here describes the remote adapter service that supplies the collection
   * view's items for this widget.
   */
  public void RemoteViews_setRemoteAdapter(RemoteViews rv, int appWidgetId, int viewId, Intent intent) {
    rv.setRemoteAdapter(appWidgetId, viewId, intent);
  }
  
  public void RemoteViews_setPendingIntentTemplate(RemoteViews rv, int viewId, PendingIntent pendingIntentTemplate) {
    // The template is combined with each item's fill-in intent when a collection item is clicked.
    rv.setPendingIntentTemplate(viewId, pendingIntentTemplate);
  }
  
  public void AppWidgetManager_notifyAppWidgetViewDataChanged(AppWidgetManager manager,
      int appWidgetId, int viewId) {
    // Tells the widget host that the collection data behind viewId in this widget has changed.
    manager.notifyAppWidgetViewDataChanged(appWidgetId, viewId);
  }
  
  /**
   * Returned at run time, so callers read the flag values through H instead of compiling them in.
   */
  public int MenuItem_SHOW_AS_ACTION_IF_ROOM() {
    return MenuItem.SHOW_AS_ACTION_IF_ROOM;
  }

  public int MenuItem_SHOW_AS_ACTION_WITH_TEXT() {
    return MenuItem.SHOW_AS_ACTION_WITH_TEXT;
  }

  public int MenuItem_SHOW_AS_ACTION_ALWAYS() {
    return MenuItem.SHOW_AS_ACTION_ALWAYS;
  }
}
