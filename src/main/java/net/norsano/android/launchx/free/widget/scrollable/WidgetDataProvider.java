package net.norsano.android.launchx.free.widget.scrollable;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;

import java.util.List;

import net.norsano.android.launchx.free.LaunchXApplication;
import net.norsano.android.launchx.free.db.LXIconsPack;
import net.norsano.android.launchx.free.db.LXItem;
import net.norsano.android.launchx.free.db.LXWidget;
import net.norsano.android.launchx.free.db.WidgetsCacheDb;
import net.norsano.android.launchx.free.widget.LXWidgetConfigure;
import net.norsano.android.launchx.free.widget.LXWidgetProviderMain;

/**
 * Content provider serving the icons and names of a widget's items
 * as a cursor.
 *
 */
public class WidgetDataProvider extends ContentProvider {

    // authority is the symbolic name for your provider
    public static final String AUTHORITY = LaunchXApplication.APP_PACKAGE_NAME + ".provider";

    // content URI built from the authority
    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY);

    // a content URI pattern matches content URIs using wildcard characters:
    // *: Matches a string of any valid characters of any length.
    // #: Matches a string of numeric characters of any length.
    private static final int URI_DATA = 0;
    public static final Uri CONTENT_URI_MESSAGES = CONTENT_URI
    .buildUpon().appendEncodedPath("data").build();
    
    private static Context sContext;

    public static enum DataProviderGridColumns {
        itemIcon, itemName, itemVerticalSpacingPortrait, itemVerticalSpacingLandscape
    }

    private static final UriMatcher URI_MATCHER;

    // prepare the UriMatcher
    static {
        URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
        // "*" matches a single path segment, which query() parses as the app widget id.
        URI_MATCHER.addURI(AUTHORITY, "data/*", URI_DATA);
    }


    @Override
    public boolean onCreate() {
        // Kept static so the static helpers can use it; they rely on onCreate() having run first.
        sContext = getContext();
        return false;
    }

    public static final String[] PROJECTION_GRID_ELEMENT = {
        // build this projection list from the relevant enum members, in the order loadNewData()
        // writes the values
        DataProviderGridColumns.itemIcon.toString(),
        DataProviderGridColumns.itemName.toString(),
        DataProviderGridColumns.itemVerticalSpacingPortrait.toString(),
        DataProviderGridColumns.itemVerticalSpacingLandscape.toString()
    };
    
    /**
     * loadNewData() writes the icon bytes at index 0 and the display name at index 1, so this
     * order must stay.
     */
    public static final String[] PROJECTION_GRID_ELEMENT_NO_VSPACING = {
        // build this projection list from the relevant enum members
        DataProviderGridColumns.itemIcon.toString(), // index=0
        DataProviderGridColumns.itemName.toString()
    };
    
    /** 
     * The standard query method. Parses the widget id from the URI and
     * returns the widget's items as a cursor.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
        System.currentTimeMillis();

        int matchedUriId = URI_MATCHER.match(uri);
        switch (matchedUriId) {
        case URI_DATA:
            // Segment 0 is "data" and segment 1 the app widget id. A non-numeric id throws
            // NumberFormatException.
            int appWidgetId = Integer.parseInt(uri.getPathSegments().get(1));
            long widgetId = LXWidgetConfigure.getWidgetId(sContext, appWidgetId);
            return loadNewData(this, appWidgetId, widgetId, projection);
        default:
            throw new IllegalStateException("Unrecognized URI:" + uri);
        }
    }

    
    /**
     * Notifies observers of data/<appWidgetId>, the same URI shape that query() accepts. It uses
     * sContext, so onCreate() must have run first.
     */
    public static void notifyDatabaseModification(int appWidgetId) {
        Uri widgetUri = CONTENT_URI_MESSAGES.buildUpon()
        .appendEncodedPath(Integer.toString(appWidgetId)).build();
        sContext.getContentResolver().notifyChange(widgetUri, null);
    }

    
    
    /**
     * Loads the widget (from memory cache or DB) and builds a cursor with
     * a row for each of its items.
     * 
     * @param mcp The ContentProvider which will pass itself to the loader.
     * @return the cursor, or null if the widget could not be found
     */
    public static Cursor loadNewData(ContentProvider mcp, int appWidgetId, long widgetId, String[] projection) {

        // try to get the widget from cache
        LXWidget widget = LXWidgetProviderMain
                .getMemoryCacheWidget(widgetId);

        if (widget == null) {
            // widget isn't in cache - fetch it from DB
            widget = LXWidget.getWidgetFromDb(sContext, widgetId);
            if (widget == null) {
                // widget is not saved in memory, nor in DB..
                return null;
            }

            // Fetch widget's items from cache
            List<LXItem> widgetItemsListTemp = WidgetsCacheDb
            .fetchCachedItemsWithIcons(sContext, widget
                    .getId());

            // Here the freshly filled list is also saved back into the items cache, so the next
            // load from the DB finds cached items.
            if (widgetItemsListTemp.isEmpty()) {
                // the widget's cached items does not exist - update it
                // with fresh items from saved items list
                widget.updateFilledItemsList(sContext);
                // update cache (by saving the items back)
                WidgetsCacheDb.cacheWidget(sContext, widget);
            } else {
                // set the widget object with its updated cached items
                // list
                widget.setCachedItemsList(widgetItemsListTemp);
            }

            // make sure widget is in cache for future reference
            LXWidgetProviderMain.memoryCacheAddWidget(
                    appWidgetId, widget);
        }

        if (widget.hasCachedItems()) {
            // we have cached items
            List<LXItem> widgetItemsListTemp = widget.getItemsList();
            // Only the first item is checked. A missing icon there makes the whole list be fetched
            // again with icons.
            if (!widgetItemsListTemp.isEmpty()
                    && (widgetItemsListTemp.get(0)
                            .getCurrentDisplayIcon() == null)) {
                // but the cached items don't have the icons property filled
                // so refresh the cached items variable.
                widgetItemsListTemp = WidgetsCacheDb
                        .fetchCachedItemsWithIcons(sContext,
                                widget.getId());
                widget.setCachedItemsList(widgetItemsListTemp);
            }
        }
        int widgetIconSize = widget.getIconsSize();
        LXIconsPack widgetIconsPack = widget.getIconsPack();
        List<LXItem> widgetItemsList = widget.getItemsList();
        int numItems = widgetItemsList.size();

        boolean widgetHasVerticalSpacing = widget.hasScrollableVerticalSpacing();
        // These stay null unless the widget has vertical spacing.
        byte[] spacingPortrait = null;
        byte[] spacingLandscape = null;
        if (widgetHasVerticalSpacing) {
        	spacingPortrait = widget.getScrollableVerticalSpacingPortraitImage();
        	spacingLandscape = widget.getScrollableVerticalSpacingLandscapeImage();
        }

        ExtMatrixCursor ret = new ExtMatrixCursor(projection);
        for (int i=0; i<numItems; i++) {
            try {

                LXItem lxItem = widgetItemsList.get(i);
                // Indices 0 and 1 are always written, 2 and 3 only with vertical spacing. The
                // projection must have at least that many columns; a shorter one throws inside the
                // try.
                Object[] values = new Object[projection.length];

                values[0] = lxItem.getDisplayIconAsByteArray(sContext, widgetIconSize, widgetIconsPack);
                values[1] = lxItem.getDisplayName();
                if (widgetHasVerticalSpacing) {
                	values[2] = spacingPortrait;
                	values[3] = spacingLandscape;
                }

                ret.addRow(values);
            } catch (Exception e) {
                // caught an exception when trying to update the matrix cursor
                // return what we have so far.
                e.printStackTrace();
                // The first failing item ends the loop. The cursor keeps the rows added so far,
                // and with zero items it is empty rather than null.
                break;
            }
        }
        return ret;
    }

    /**
     * This provider only serves queries: update, delete and insert change nothing.
     */
    @Override
    public int update(Uri uri, ContentValues values, String selection,
            String[] selectionArgs) {
        // We don't update any data. return 0
        return 0;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // We don't delete any data. return 0
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        // No MIME type
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // We don't insert any data
        return null;
    }

}
