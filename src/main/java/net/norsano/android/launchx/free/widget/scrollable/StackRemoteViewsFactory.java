package net.norsano.android.launchx.free.widget.scrollable;

import android.annotation.SuppressLint;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import java.util.List;
import java.util.Random;

import net.norsano.android.launchx.free.LXSettings;
import net.norsano.android.launchx.free.R;
import net.norsano.android.launchx.free.db.LXIconsPack;
import net.norsano.android.launchx.free.db.LXItem;
import net.norsano.android.launchx.free.db.LXWidget;
import net.norsano.android.launchx.free.db.WidgetsCacheDb;
import net.norsano.android.launchx.free.reflection.IntentUtils;
import net.norsano.android.launchx.free.widget.LXWidgetConfigure;
import net.norsano.android.launchx.free.widget.LXWidgetIconsDataProvider;
import net.norsano.android.launchx.free.widget.LXWidgetProviderMain;
import net.norsano.android.launchx.free.widget.LXWidgetResources;

/**
 * The adapter component; builds the RemoteViews of a stack widget's screens
 * or a scrollable widget's items for the {@link HWidgetService}.
 * 
 */
@SuppressLint("NewApi")
class StackRemoteViewsFactory implements RemoteViewsService.RemoteViewsFactory {
    
    private Context mContext;
    private int mAppWidgetId;
    private long mWidgetId;
    private LXWidget mWidget;
    private boolean mIsDiskIconsCacheEnabled;
    private LXIconsPack mWidgetIconsPack;
    private int mItemViewId;
    private RemoteViews[] remoteViewsArray;
    private Random mRandom;

    /**
     * Reads the app widget id from the intent, falling back to INVALID_APPWIDGET_ID, maps it to
     * the widget id and builds every view at once. If no widget is found, nothing is built and
     * remoteViewsArray stays null.
     */
    public StackRemoteViewsFactory(Context ctx, Intent intent) {
        mContext = ctx;
        mAppWidgetId = intent.getIntExtra(
                AppWidgetManager.EXTRA_APPWIDGET_ID,
                AppWidgetManager.INVALID_APPWIDGET_ID);
        mWidgetId = LXWidgetConfigure.getWidgetId(mContext, mAppWidgetId);
        mWidget = getLoadedWidget(mWidgetId);
        mIsDiskIconsCacheEnabled = LXSettings
                .isDiskIconsCacheEnabled(mContext);

        if (mWidget == null) {
            Log.w("LaunchX",
                    "HWidgetService.StackRemoteViewsFactory(): mWidget is null..returning.");
        } else {
            mItemViewId = WidgetListViewManager
                    .getGridElementLayout(mWidget);
            mRandom = new Random();
            cacheRemoteViews();
        }
    }

    /**
     * The icons pack is set before the loop because getRemoteViewsAt() uses it for every icon. The
     * array length follows getCount(): screens for a stack widget, items otherwise.
     */
    private void cacheRemoteViews() {
        // Build all remote views up front, so that getViewAt() only has to
        // return the already built ones.
        mWidgetIconsPack = mWidget.getIconsPack();
        remoteViewsArray = new RemoteViews[this.getCount()];
        for (int i = 0; i < remoteViewsArray.length; i++) {
            remoteViewsArray[i] = getRemoteViewsAt(i);
        }
    }

    @Override
    public void onCreate() {

    }

    @Override
    public void onDestroy() {

    }

    @Override
    public int getCount() {
        // A stack widget has one entry per screen, any other widget one per item. Without a
        // widget there is nothing to show.
        if (mWidget == null) {
            return 0;
        }
        return (mWidget.isStackWidget() ? mWidget.getNumberOfScreens()
                                        : mWidget.getItemsList().size());
    }

    /**
     * Looks in the memory cache first, then the DB. A widget loaded from the DB takes its items
     * from the items cache, or from its saved list when that cache is empty. It is then added to
     * the memory cache under mAppWidgetId. Returns null only when neither source has the widget.
     */
    @SuppressLint("NewApi")
    private LXWidget getLoadedWidget(long widgetId) {
        // try to get the widget from cache
        LXWidget widget = LXWidgetProviderMain
                .getMemoryCacheWidget(widgetId);

        if (widget == null) {
            // widget isn't in cache - fetch it from DB
            widget = LXWidget.getWidgetFromDb(mContext, widgetId);
            if (widget == null) {
                // widget is not saved in memory, nor in DB..
                return null;
            }

            // Fetch widget's items from cache
            List<LXItem> widgetItemsListTemp = WidgetsCacheDb
            .fetchCachedItemsWithIcons(mContext, widget
                    .getId());

            if (widgetItemsListTemp.isEmpty()) {
                // the widget's cached items does not exist - update it
                // with fresh items from saved items list
                widget.updateFilledItemsList(mContext);
            } else {
                // set the widget object with its updated cached items
                // list
                widget.setCachedItemsList(widgetItemsListTemp);
            }

            // make sure widget is in cache for future reference
            LXWidgetProviderMain.memoryCacheAddWidget(
                    mAppWidgetId, widget);
        }

        if (widget.hasCachedItems()) {
            // we have cached items
            List<LXItem> widgetItemsListTemp = widget.getItemsList();
            // Only the first item is checked. A missing icon there means the cached list was
            // loaded without icons, so the whole list is fetched again with icons.
            if (!widgetItemsListTemp.isEmpty()
                    && (widgetItemsListTemp.get(0)
                            .getCurrentDisplayIcon() == null)) {
                // but the cached items don't have the icons property filled
                // so refresh the cached items variable.
                widgetItemsListTemp = WidgetsCacheDb
                        .fetchCachedItemsWithIcons(mContext,
                                widget.getId());
                widget.setCachedItemsList(widgetItemsListTemp);
            }
        }
        return widget;
    }
    
    /**
     * Builds one row of a screen. A cell is made for each i below the widget's icon count, capped
     * at W_ROW_1_CELL_IDS.length.
     */
    @SuppressLint("NewApi")
    private RemoteViews createRowRemoteViews(int currentScreen, int row, Integer nextPendingIntentId, Bitmap dummyIcon) {

        RemoteViews rowRemoteViews = new RemoteViews(
                mContext.getPackageName(),
                R.layout.inc_h_widget_row);
        // Clears whatever children the row layout declares, so the row holds only the cells added
        // below.
        rowRemoteViews.removeAllViews(R.id.h_widget_row);

        int widgetNumberOfIcons = mWidget.getNumberOfIcons();
        int widgetNumberOfRows = mWidget.getNumberOfRows();
        int widgetIconsSize = mWidget.getIconsSize();
        List<LXItem> widgetItemsList = mWidget.getWidgetItemsForScreenAndRow(
                currentScreen, row, widgetNumberOfIcons,
                widgetNumberOfRows);
        int widgetItemsLength = widgetItemsList.size();

        int maxNumberOfCells = LXWidgetResources.W_ROW_1_CELL_IDS.length;
        for (int i = 0; i < maxNumberOfCells; i++) {
            if (i < widgetNumberOfIcons) {

                // inflate the widget item
                RemoteViews itemRemoteViews = new RemoteViews(
                        mContext.getPackageName(),
                        R.layout.inc_h_widget_item);
                // Cells past the end of this row's items get the dummy icon and are made
                // INVISIBLE, not GONE. They still take up space, so the row keeps its columns.
                if (i < widgetItemsLength) {
                    LXItem lxItem = widgetItemsList.get(i);

                    if (mIsDiskIconsCacheEnabled) {
                        // the icon is read from the disk cache through the
                        // icons data provider; the random path segment makes
                        // every URI unique
                        int startIdx = (currentScreen
                                * widgetNumberOfRows * widgetNumberOfIcons)
                                + (row * widgetNumberOfIcons);
                        // This is the item's index in the flat list across all screens, and it
                        // names the cached icon file. With 4 icons per row and 3 rows, screen 1,
                        // row 2, cell 3 gives 1*3*4 + 2*4 + 3 = 23.
                        int itemPosition = startIdx + i;
                        String filename = "widget_" + mWidgetId + "/icon_"
                                + itemPosition + ".png";

                        Uri bitmapUri = LXWidgetIconsDataProvider.CONTENT_URI_MESSAGES
                        .buildUpon()
                        .appendEncodedPath(mRandom.nextInt() + "/" + filename)
                        .build();
                        itemRemoteViews.setImageViewUri(R.id.h_widget_item_icon, bitmapUri);

                    } else {

                        Bitmap icon = lxItem.getDisplayIcon(mContext,
                                widgetIconsSize, mWidgetIconsPack);
                        itemRemoteViews.setImageViewBitmap(
                                R.id.h_widget_item_icon, icon);
                    }

                    // set item name
                    if (mWidget.isShowItemsNames()) {
                        itemRemoteViews.setTextViewText(R.id.h_widget_item_name,
                                lxItem.getDisplayName());

                        if (mWidget.isShowItemsNamesBackground()) {
                            // add background
                            itemRemoteViews.setInt(R.id.h_widget_item_name,
                                    "setBackgroundResource",
                                    R.drawable.rounded_rectangle);
                        } else {
                            // remove background
                            itemRemoteViews.setInt(R.id.h_widget_item_name,
                                    "setBackgroundResource", 0);
                        }
                    }


                    // add launching capabilities to item: a fill-in of the stack view's
                    // click template, carrying the item's launch intent (as the scrollable items do)
                    Intent fillInIntent = new Intent();
                    fillInIntent.putExtra(LXWidgetProviderMain.EXTRA_ITEM, IntentUtils.toUri(lxItem.getLaunchIntent(mContext)));
                    itemRemoteViews.setOnClickFillInIntent(R.id.h_widget_item, fillInIntent);

                    itemRemoteViews.setViewVisibility(
                            R.id.h_widget_item_layout, View.VISIBLE);

                } else {
                    // set dummy properties to cell
                    itemRemoteViews.setImageViewBitmap(R.id.h_widget_item_icon, dummyIcon);

                    // hide the cell
                    itemRemoteViews.setViewVisibility(
                            R.id.h_widget_item_layout, View.INVISIBLE);

                    // placeholder text
                    itemRemoteViews.setTextViewText(R.id.h_widget_item_name,
                            "Empty");
                }

                // we make sure the item name visibility has been properly
                // set
                if (mWidget.isShowItemsNames() == true) {
                    // This runs for filled and placeholder cells alike, so every cell in the row
                    // follows the same name setting.
                    itemRemoteViews.setViewVisibility(R.id.h_widget_item_name,
                            View.VISIBLE);
                } else {
                    itemRemoteViews.setViewVisibility(R.id.h_widget_item_name,
                            View.GONE);
                }


                // add the current cell to the row
                rowRemoteViews.addView(R.id.h_widget_row, itemRemoteViews);
            }
        }
        return rowRemoteViews;
    }
    
    /**
     * Builds one stack screen with a row for each configured row, then applies the widget
     * background. The dummy icon is made once and shared by every placeholder cell on the screen.
     */
    public RemoteViews createWidgetScreenRemoteViews(int currentScreen,
            Integer nextPendingIntentId) {
        // The LinearLayout that wraps the entire widget. This will hold all
        // the separate rows.
        RemoteViews remoteViews = new RemoteViews(mContext
                .getPackageName(), R.layout.h_widget_base);

        remoteViews.removeAllViews(R.id.h_widget_rows);

        int widgetIconsSize = mWidget.getIconsSize();
        Bitmap dummyIcon = LXWidgetProviderMain.getDummyIcon(
                mContext, widgetIconsSize);

        // cache the number of rows
        int widgetNumberOfRows = mWidget.getNumberOfRows();
        for (int row = 0; row < widgetNumberOfRows; row++) {
            RemoteViews rowRemoteViews = createRowRemoteViews(currentScreen, row, nextPendingIntentId, dummyIcon);
            remoteViews.addView(R.id.h_widget_rows, rowRemoteViews);
        }

        LXWidgetProviderMain.setWidgetBackground(mWidget, remoteViews);

        return remoteViews;
    }


    private RemoteViews getRemoteViewsAt(int position) {

        RemoteViews rv;
        // A stack widget gets a whole screen per position, a scrollable
        // widget a single grid element.
        if (mWidget.isStackWidget()) {
            // Here position is the screen index. The second argument is mAppWidgetId * 500 +
            // position; for example, widget 7, screen 2 gives 3502.
            rv = createWidgetScreenRemoteViews(position, (mAppWidgetId * 500)+position);

        } else {

            rv = new RemoteViews(mContext.getPackageName(), mItemViewId);

            // For a scrollable widget, position indexes the items list directly, matching
            // getCount().
            LXItem item = mWidget.getItemsList().get(position);
            String itemName = item.getDisplayName();
            Bitmap icon = item.getDisplayIcon(mContext,
                    mWidget.getIconsSize(), mWidgetIconsPack);

            rv.setImageViewBitmap(R.id.scrollable_grid_element_icon, icon);
            rv.setTextViewText(R.id.scrollable_grid_element_name, itemName);

            if (mWidget.hasScrollableVerticalSpacing()) {
                // set images
                rv.setImageViewBitmap(R.id.scrollableWidgetVerticalSpacingPortraitImageView, mWidget.getScrollableVerticalSpacingPortraitImageBitmap());
                rv.setImageViewBitmap(R.id.scrollableWidgetVerticalSpacingLandscapeImageView, mWidget.getScrollableVerticalSpacingLandscapeImageBitmap());
            }


            // Set the fill-in intent carrying the item's launch intent
            Intent launchIntent = item.getLaunchIntent(mContext);
            // Only a fill-in intent is set per item. On click, the collection's pending intent
            // template is filled in with it. The item's launch intent travels as a URI string in
            // the MY_EXTRA_ITEM extra.
            String intentUri = IntentUtils.toUri(launchIntent);
            Bundle extras = new Bundle();
            extras.putString("MY_EXTRA_ITEM", intentUri);
            Intent fillInIntent = new Intent();
            fillInIntent.putExtras(extras);
            rv.setOnClickFillInIntent(R.id.scrollable_grid_element_layout, fillInIntent);
        }
        return rv;
    }

    @Override
    public RemoteViews getViewAt(int position) {

        // Positions beyond the built array get an empty layout instead of an
        // ArrayIndexOutOfBoundsException.
        if (position >= remoteViewsArray.length) {
        	return new RemoteViews(mContext.getPackageName(), R.layout.empty_layout);
        }

        return remoteViewsArray[position];
    }

    @Override
    public RemoteViews getLoadingView() {
        // No custom loading view
        return null;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public long getItemId(int position) {
        return position;

    }

    @Override
    public boolean hasStableIds() {
        // Item ids are plain positions, so they are not kept across data changes.
        return false;
    }

    @Override
    public void onDataSetChanged() {
        // Triggered by AppWidgetManager.notifyAppWidgetViewDataChanged();
        // reload the widget and rebuild the cached views.
        mWidget = getLoadedWidget(mWidgetId);
        // Same order as the constructor: the disk cache setting is read again before
        // cacheRemoteViews(), which uses it for every cell. A widget deleted since has no views.
        if (mWidget == null) {
            return;
        }
        mItemViewId = WidgetListViewManager
        .getGridElementLayout(mWidget);
        mIsDiskIconsCacheEnabled = LXSettings
        .isDiskIconsCacheEnabled(mContext);
        cacheRemoteViews();
    }
}
