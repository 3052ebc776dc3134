/*
 * Builds and sends broadcast intents that start or close a scrollable grid for a stored launcher
 * widget. The Intent-based entry point reads the app widget id from the extras and hands off to
 * the id-based one. That method loads the widget record and can send a close broadcast first. For
 * scrollable widgets it then picks the grid and element layouts, the data URI, the projection and
 * the view-to-column mapping, and sends the start broadcast. Layout, projection and mapping all
 * branch on the same vertical-spacing flag, so they always describe the same set of columns and
 * views.
 */
package net.norsano.android.launchx.free.widget.scrollable;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import net.norsano.android.launchx.free.R;
import net.norsano.android.launchx.free.db.LXWidget;
import net.norsano.android.launchx.free.widget.LXWidgetConfigure;

public class WidgetListViewManager {

	public static void onAppWidgetReady(final Context context, final Intent intent, final boolean forceScrollWidgetClose) {
		if (intent != null) {
			final int appWidgetId = intent.getExtras().getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
			// AppWidgetManager.INVALID_APPWIDGET_ID is 0, so this test catches both a missing
			// extra and any non-positive id.
			if (appWidgetId <= 0) {
				Log.w("LaunchX", "[SCROLLABLE]: Cannot get app widget id from ready intent");
				return;
			}

			onAppWidgetReady(context, appWidgetId, forceScrollWidgetClose);
		}
	}

	public static void onAppWidgetReady(final Context context, final int appWidgetId, final boolean forceScrollWidgetClose) {
		// Maps the system app widget id to the app's own widget id and loads that record. If no
		// record is found, nothing is broadcast, not even the close.
		final long launchXId = LXWidgetConfigure.getWidgetId(context, appWidgetId);
		final LXWidget lxWidget = LXWidget.getWidgetFromDb(context, launchXId);
		if (lxWidget == null)
			return;

		// The close is sent before the scrollable check. A forced close therefore still reaches
		// widgets that are no longer scrollable, which then get no new start broadcast.
		if (forceScrollWidgetClose)
			broadcastScrollWidgetClose(context, appWidgetId);

		if (!lxWidget.isScrollable())
			return;

		int scrollableWidgetLayout = getGridViewLayout(lxWidget);
		int scrollableElementLayout = getGridElementLayout(lxWidget);

		Intent widgetUpdate = new Intent("mobi.intuitit.android.hpp.ACTION_SCROLL_WIDGET_START");
		widgetUpdate.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
		widgetUpdate.putExtra("mobi.intuitit.android.hpp.EXTRA_VIEW_ID", R.id.scrollable_widget_listview_layout);
		// Requery is turned off, so the receiver is given no permission to re-run the query on its
		// own.
		widgetUpdate.putExtra("mobi.intuitit.android.hpp.EXTRA_DATA_PROVIDER_ALLOW_REQUERY", false);
		widgetUpdate.putExtra("mobi.intuitit.android.hpp.EXTRA_LISTVIEW_LAYOUT_ID", scrollableWidgetLayout);
		widgetUpdate.putExtra("mobi.intuitit.android.hpp.EXTRA_ITEM_LAYOUT_ID", scrollableElementLayout);
		// The data URI is the provider's messages URI with the app widget id appended as one path
		// segment; for id 42 it ends in "/42". The close broadcast builds the same URI, so a close
		// matches its start.
		String dataUri = WidgetDataProvider.CONTENT_URI_MESSAGES.buildUpon().appendEncodedPath(Integer.toString(appWidgetId)).toString();
		putProvider(widgetUpdate, dataUri, lxWidget);
		putMapping(widgetUpdate, lxWidget);
		widgetUpdate.putExtra("mobi.intuitit.android.hpp.EXTRA_ITEM_CHILDREN_CLICKABLE", false);

		context.sendBroadcast(widgetUpdate);
	}

	private static void broadcastScrollWidgetClose(final Context context, final int appWidgetId) {
		Intent intent = new Intent("mobi.intuitit.android.hpp.ACTION_SCROLL_WIDGET_CLOSE");
		intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
		intent.putExtra("mobi.intuitit.android.hpp.EXTRA_DATA_URI", WidgetDataProvider.CONTENT_URI_MESSAGES.buildUpon().appendEncodedPath(Integer.toString(appWidgetId)).toString());
		context.sendBroadcast(intent);
	}

	/**
	 * Chooses between six item layouts from three flags. For example, spacing on, names shown and
	 * name background off gives scrollable_grid_element_with_names_no_bg. When names are hidden,
	 * the background flag has no effect.
	 */
	public static int getGridElementLayout(final LXWidget lxWidget) {
		final boolean isShowItemsNames = lxWidget.isShowItemsNames();
		final boolean isShowItemsNamesBackground = lxWidget.isShowItemsNamesBackground();

		if (lxWidget.hasScrollableVerticalSpacing()) {
			return (isShowItemsNames ?
					isShowItemsNamesBackground ? R.layout.scrollable_grid_element_with_names : R.layout.scrollable_grid_element_with_names_no_bg
					: R.layout.scrollable_grid_element_no_names);
		} else {
			return (isShowItemsNames ?
					isShowItemsNamesBackground ? R.layout.scrollable_grid_element_with_names_no_vspacing : R.layout.scrollable_grid_element_with_names_no_vspacing_no_bg
					: R.layout.scrollable_grid_element_no_names_no_vspacing);
		}
	}

	/**
	 * Starts from scrollable_gridview_4 and replaces it only for icon counts 1 to 7. Any other
	 * count, including 0 and negatives, keeps that default. Without overscroll, a count of 4 has
	 * no case of its own and also lands on this default.
	 */
	public static int getGridViewLayout(final LXWidget lxWidget) {
		int scrollableWidgetListViewLayout = R.layout.scrollable_gridview_4;
		final int numIcons = lxWidget.getNumberOfIcons();
		if(lxWidget.isScrollableShowOverscroll() ) {
			switch (numIcons) {
				case 1:
					scrollableWidgetListViewLayout = R.layout.scrollable_gridview_1_overscroll;
					break;

				case 2:
					scrollableWidgetListViewLayout = R.layout.scrollable_gridview_2_overscroll;
					break;

				case 3:
					scrollableWidgetListViewLayout = R.layout.scrollable_gridview_3_overscroll;
					break;

				case 4:
					scrollableWidgetListViewLayout = R.layout.scrollable_gridview_4_overscroll;
					break;

				case 5:
					scrollableWidgetListViewLayout = R.layout.scrollable_gridview_5_overscroll;
					break;

				case 6:
					scrollableWidgetListViewLayout = R.layout.scrollable_gridview_6_overscroll;
					break;

				case 7:
					scrollableWidgetListViewLayout = R.layout.scrollable_gridview_7_overscroll;
					break;
			}
		} else {
			switch (numIcons) {
				case 1:
					scrollableWidgetListViewLayout = R.layout.scrollable_gridview_1;
					break;

				case 2:
					scrollableWidgetListViewLayout = R.layout.scrollable_gridview_2;
					break;

				case 3:
					scrollableWidgetListViewLayout = R.layout.scrollable_gridview_3;
					break;

				case 5:
					scrollableWidgetListViewLayout = R.layout.scrollable_gridview_5;
					break;

				case 6:
					scrollableWidgetListViewLayout = R.layout.scrollable_gridview_6;
					break;

				case 7:
					scrollableWidgetListViewLayout = R.layout.scrollable_gridview_7;
					break;
			}
		}

		return scrollableWidgetListViewLayout;
	}

	/**
	 * Selection, its arguments and sort order are always null, so the receiver queries the whole
	 * per-widget URI in the provider's default order. Only the projection varies, following the
	 * same spacing flag that decides the size of putMapping's arrays.
	 */
	public static void putProvider(final Intent intent, final String dataUri, final LXWidget lxWidget) {

		if (intent != null) {
			final String[] projection;
			final String selection;
			final String[] selectionArgs;
			final String sortOrder;

			selection = null;
			selectionArgs = null;
			sortOrder = null;
			intent.putExtra("mobi.intuitit.android.hpp.EXTRA_DATA_URI", dataUri);

			projection = lxWidget.hasScrollableVerticalSpacing() ?
					WidgetDataProvider.PROJECTION_GRID_ELEMENT :
					WidgetDataProvider.PROJECTION_GRID_ELEMENT_NO_VSPACING;
			intent.putExtra("mobi.intuitit.android.hpp.EXTRA_PROJECTION", projection);
			intent.putExtra("mobi.intuitit.android.hpp.EXTRA_SELECTION", selection);
			intent.putExtra("mobi.intuitit.android.hpp.EXTRA_SELECTION_ARGUMENTS", selectionArgs);
			intent.putExtra("mobi.intuitit.android.hpp.EXTRA_SORT_ORDER", sortOrder);
		}
	}

	/**
	 * Builds four parallel arrays in which index i of each describes one view: cursor column, view
	 * type, view id and clickability. With vertical spacing there are 4 entries: icon, name, and
	 * the portrait and landscape spacing images. Without it there are 2.
	 */
	public static void putMapping(final Intent intent, final LXWidget lxWidget) {
		if (intent != null) {
			final boolean widgetHasVerticalSpacing = lxWidget.hasScrollableVerticalSpacing();
			final int NB_ITEMS_TO_FILL = widgetHasVerticalSpacing ? 4 : 2;
			final int[] cursorIndices = new int[NB_ITEMS_TO_FILL];
			final int[] viewTypes = new int[NB_ITEMS_TO_FILL];
			final int[] layoutIds = new int[NB_ITEMS_TO_FILL];
			final boolean[] clickable = new boolean[NB_ITEMS_TO_FILL];

			// View types: 101 for image views, 100 for text views
			int iItem = 0;
			// Cursor columns are given as enum ordinals, so these indices are only right if the
			// enum's order matches the column order of the chosen projection.
			cursorIndices[iItem] =
					WidgetDataProvider.DataProviderGridColumns.itemIcon.ordinal();
			viewTypes[iItem] = 101;
			layoutIds[iItem] = R.id.scrollable_grid_element_icon;
			clickable[iItem] = false;
			++iItem;
			cursorIndices[iItem] =
					WidgetDataProvider.DataProviderGridColumns.itemName.ordinal();
			viewTypes[iItem] = 100;
			layoutIds[iItem] = R.id.scrollable_grid_element_name;
			clickable[iItem] = false;
			// The array length is 2 when this flag is false, so the index must stop at 1. Adding
			// an entry outside this branch means raising NB_ITEMS_TO_FILL as well.
			if (widgetHasVerticalSpacing) {
				++iItem;
				cursorIndices[iItem] =
						WidgetDataProvider.DataProviderGridColumns.itemVerticalSpacingPortrait.ordinal();
				viewTypes[iItem] = 101;
				layoutIds[iItem] = R.id.scrollableWidgetVerticalSpacingPortraitImageView;
				clickable[iItem] = false;
				++iItem;
				cursorIndices[iItem] =
						WidgetDataProvider.DataProviderGridColumns.itemVerticalSpacingLandscape.ordinal();
				viewTypes[iItem] = 101;
				layoutIds[iItem] = R.id.scrollableWidgetVerticalSpacingLandscapeImageView;
				clickable[iItem] = false;
			}

			// The receiver pairs these arrays by position, so all four must have the same length
			// and order.
			intent.putExtra("mobi.intuitit.android.hpp.EXTRA_VIEW_IDS", layoutIds);
			intent.putExtra("mobi.intuitit.android.hpp.EXTRA_VIEW_TYPES", viewTypes);
			intent.putExtra("mobi.intuitit.android.hpp.EXTRA_VIEW_CLICKABLE", clickable);
			intent.putExtra("mobi.intuitit.android.hpp.EXTRA_CURSOR_INDICES", cursorIndices);
		}
	}
}
