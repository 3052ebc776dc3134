package net.norsano.android.launchx.free.db;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import net.norsano.android.launchx.free.reflection.IntentUtils;

/**
 * Database access for caching widget items to disk.
 */
public class WidgetsCacheDb
{
    public static final String DATABASE_NAME = "WidgetsCacheDb";
    /**
     * Raising this version makes the helper call onUpgrade on existing databases, which is passed
     * the UPGRADE_SQL_STATEMENTS array.
     */
    public static final int DATABASE_VERSION = 1;
    public static final String TABLE_NAME = "widgets_cache";
    public static final String[] UPGRADE_SQL_STATEMENTS = {
        // SQL statements to run on upgrades
        "",
        "",
    };

    private DatabaseHelper mDatabaseHelper;
    private SQLiteDatabase mDatabase;
    private final Context mContext;
    
    private static class TableKeys
    {
        public static final String WIDGET_ID = "widget_id";
        public static final String ITEM_ID = "item_id";
        public static final String ITEM_TYPE = "item_type";
        public static final String ITEM_SCREEN_NUMBER = "item_screen_number";
        public static final String ITEM_POSITION = "item_position";
        public static final String DISPLAY_NAME = "display_name";
        public static final String ICON = "icon";
        public static final String INTENT_URI = "intent_uri";
        
        
        public static final String[] ALL_COLUMNS = {
            WIDGET_ID, ITEM_ID, ITEM_TYPE, ITEM_POSITION, ITEM_SCREEN_NUMBER, DISPLAY_NAME, INTENT_URI, ICON
        };
        
        public static final String[] ALL_COLUMNS_NO_ICON = {
            WIDGET_ID, ITEM_ID, ITEM_TYPE, ITEM_POSITION, ITEM_SCREEN_NUMBER, DISPLAY_NAME, INTENT_URI
        };
        
        public static final String[] COLUMN_ICON = { ICON };
        public static final String[] COLUMN_LAUNCH_INTENT = { INTENT_URI };
        
    }
    
    /**
     * Main table script
     */
    public static final String TABLE_CREATE_SQL =
        "CREATE TABLE " + TABLE_NAME + " (" +
        TableKeys.WIDGET_ID + " INTEGER NOT NULL, " +
        TableKeys.ITEM_ID+ " INTEGER NOT NULL, " +
        TableKeys.ITEM_TYPE + " INTEGER NOT NULL, " +
        TableKeys.ITEM_POSITION + " INTEGER NOT NULL, " +
        TableKeys.ITEM_SCREEN_NUMBER + " INTEGER NOT NULL, " +
        TableKeys.DISPLAY_NAME + " TEXT NOT NULL, " +
        TableKeys.INTENT_URI + " TEXT NOT NULL, " +
        TableKeys.ICON + " BLOB NOT NULL, " +
        "PRIMARY KEY (" + TableKeys.WIDGET_ID + ", " + TableKeys.ITEM_POSITION + ")" +
        ");";

    
    /**
     * Constructor
     * @param ctx
     */
    public WidgetsCacheDb(Context ctx)
    {
        this.mContext = ctx;
        mDatabaseHelper = new DatabaseHelper(ctx);
    }
    
    
    /**
     * Open database for writing
     * @return
     * @throws SQLException
     */
    public WidgetsCacheDb open() throws SQLException 
    {
        // Instance query and delete methods use mDatabase, which stays null until this is called.
        // The method returns this so construction and opening can be chained.
        mDatabase = mDatabaseHelper.getWritableDatabase();
        return this;
    }
    
    
    /**
     * Close database
     */
    public void close() 
    {
        // Closing the helper also closes the database obtained from it, so this instance must be
        // opened again before further use.
        mDatabaseHelper.close();
    }

    
    /**
     * Cache a widget if needed
     * @return true if caching performed, false otherwise
     */
    public static boolean cacheWidgetIfNeeded(Context context, LXWidget widget)
    {
        // Cache if needed
        if (widget.isCachingToDiskNeededAndEnabled(context))
        {
            // Caching replaces any rows previously stored for this widget.
            cacheWidget(context, widget);
            return true;
        }
        // No caching, make sure all previous instances are removed
        else
        {
            // Stale rows are removed so later fetches do not return items from an earlier state of
            // the widget.
            deleteCachedWidgetByWidgetId(context, widget.getId());
            return false;
        }
    }
    
    
    /**
     * Deleting first is required because rows are keyed by widget id and item position, so a fresh
     * insert at an existing position would conflict with the old row. The delete runs outside the
     * insert transaction, so if adding fails, the widget is left with no cached rows rather than
     * the old ones.
     */
    public static void cacheWidget(Context context, LXWidget widget)
    {
        WidgetsCacheDb db = new WidgetsCacheDb(context);
        db.open();
        
        // Get rid of all previous entries
        db.deleteItemsByWidgetId(widget.getId());
        
        // Add current widget items
        db.addWidgetItems(context, widget);
        
        db.close();
    }
    

    /**
     * Fetch cached items that match the given widget and rebuild them as LXItems (without icon bitmap)
     * @param ctx
     * @param widgetId
     * @return
     */
    public static List<LXItem> fetchCachedItemsNoIcons(Context ctx, long widgetId)
    {
        return fetchCachedItems(ctx, widgetId, false);
    }
    
    
    /**
     * Fetch cached items that match the given widget and rebuild them as LXItems (with icon bitmap)
     * @param ctx
     * @param widgetId
     * @return
     */
    public static List<LXItem> fetchCachedItemsWithIcons(Context ctx, long widgetId)
    {
        return fetchCachedItems(ctx, widgetId, true);
    }
    
    
    private static List<LXItem> fetchCachedItems(Context ctx, long widgetId, boolean includeIcon)
    {
        WidgetsCacheDb db = new WidgetsCacheDb(ctx);
        db.open();
        List<LXItem> items = db.getCachedItems(widgetId, includeIcon);
        db.close();
        
        return items;
    }

    
    /**
     * Fetch cached icons that match the given widget + screen, ordered by item position
     * @param ctx
     * @param widgetId
     * @param screenNumber
     * @return
     */
    public static List<byte[]> fetchIconsForScreen(Context ctx, long widgetId, int screenNumber)
    {
        WidgetsCacheDb db = new WidgetsCacheDb(ctx);
        db.open();
        List<byte[]> icons = db.getIconsForScreen(widgetId, screenNumber);
        db.close();
        
        return icons;
    }    
    
    
    /**
     * Fetch launch intent for a specific widget and item position
     * @param ctx
     * @param widgetId
     * @param itemPosition
     * @return
     */
    public static Intent fetchLaunchIntent(Context ctx, long widgetId, int itemPosition)
    {
        WidgetsCacheDb db = new WidgetsCacheDb(ctx);
        db.open();
        String intentUri = db.getLaunchIntentUri(widgetId, itemPosition);
        db.close();
        
        // The URI is null when no row matches the widget and position.
        return IntentUtils.parseUri(intentUri);
    }
    
    
    /**
     * Deletes all cached widgets from the database (by widget id)
     * @param context
     * @param deleteScrollableWidgets If true, removes all cached widgets. If false, cached scrollable widgets are kept.
     */
    public static void deleteAllWidgets(Context context, boolean deleteScrollableWidgets)
    {
        WidgetsCacheDb db = new WidgetsCacheDb(context);
        db.open();
        
        // Get all cached widgets
        List<Long> widgetIds = db.getCachedWidgetIds();
        
        // Delete relevant widgets
        for (long id : widgetIds)
        {
            // Not filtering, just go ahead and remove
            if (deleteScrollableWidgets)
            {
                deleteCachedWidgetByWidgetId(context, id);
            }
            // Filtering, remove only if not scrollable
            else
            {
                // Get widget from DB
                LXWidget w = LXWidget.getWidgetFromDb(context, id);
                
                // No widget?
                if (w == null)
                {
                    // Delete cached entries anyway
                    deleteCachedWidgetByWidgetId(context, id);
                }
                // All is good, looks like we can remove this one
                else if (!w.isScrollable())
                {
                    deleteCachedWidgetByWidgetId(context, id);
                }
                // Do nothing
            }
        }
        
        db.close();
    }
    
    
    /**
     * Deletes all cached items that match the given widget
     * @param ctx
     * @param widgetId
     */
    public static void deleteCachedWidgetByWidgetId(Context ctx, long widgetId)
    {
        WidgetsCacheDb db = new WidgetsCacheDb(ctx);
        db.open();
        db.deleteItemsByWidgetId(widgetId);
        db.close();        
    }
    
    /**
     * Adds all widget items to cache
     * 
     * @param context
     * @param widget
     */
    private void addWidgetItems(Context context, LXWidget widget)
    {
        // All inserts share one transaction, so an exception or OutOfMemoryError before
        // setTransactionSuccessful rolls back every row of this widget. A partly cached widget is
        // never committed.
        try
        {
            // Get widget items
            List<LXItem> items = widget.getItemsList();
            int itemsCount = items.size();
            
            long id = widget.getId(); 
            
            // Batch insert
            mDatabase.beginTransaction();
            
            // Add current widget items
            for (int i = 0; i < itemsCount; i++)
            {
                // Item
                LXItem item = items.get(i);
                int itemScreenNumber = widget.getScreenForItemIndex(i);
                
                // Add
                ContentValues values = new ContentValues();
                values.put(TableKeys.WIDGET_ID, id);
                values.put(TableKeys.ITEM_ID, item.getItemId());
                values.put(TableKeys.ITEM_TYPE, item.getItemType());
                // The position stored is the item's index in the widget's list, which together
                // with the widget id forms the primary key. For example, the third item of widget
                // 7 is stored as (7, 2).
                values.put(TableKeys.ITEM_POSITION, i);
                values.put(TableKeys.ITEM_SCREEN_NUMBER, itemScreenNumber);
                values.put(TableKeys.DISPLAY_NAME, item.getDisplayName());
                values.put(TableKeys.INTENT_URI, IntentUtils.toUri(item.getLaunchIntent(this.mContext)));
                // Every column is NOT NULL, so a null name, intent URI or icon makes
                // insertOrThrow throw, and the whole widget is rolled back.
                values.put(TableKeys.ICON, item.getDisplayIconAsByteArray(context, widget.getIconsSize(), widget.getIconsPack()));
                
                mDatabase.insertOrThrow(TABLE_NAME, null, values);
            }   
            
            mDatabase.setTransactionSuccessful();
        }
        catch (Exception e)
        {
            Log.e("LaunchX", "WidgetsCacheDb.addWidgetItems", e);
        }
        catch (OutOfMemoryError e)
        {
            Log.e("LaunchX", "WidgetsCacheDb.addWidgetItems", e);
        }
        finally
        {
            mDatabase.endTransaction();
        }
        
        // Try to reclaim some memory
        System.gc();
    }
    

    public void deleteItemsByWidgetId(long widgetId)
    {
        String whereClause = TableKeys.WIDGET_ID + " = " + widgetId;
        
        mDatabase.delete(TABLE_NAME, whereClause, null);
    }
    
    
    /**
     * Get all cached widget ids
     * @return
     */
    private final List<Long> getCachedWidgetIds()
    {
        String[] columns = {TableKeys.WIDGET_ID};
        String whereClause = null;
        // The distinct query returns each widget id once, however many items that widget has
        // cached.
        Cursor cursor = mDatabase.query(true, TABLE_NAME, columns, whereClause, null, null, null, null, null);
        List<Long> result = new ArrayList<Long>();
        
        // Get columns indexes
        int widgetIdColumindex = cursor.getColumnIndex(TableKeys.WIDGET_ID);
        
        // Get results
        while (cursor.moveToNext())
        {
            long itemWidgetId = cursor.getLong(widgetIdColumindex);
            result.add(itemWidgetId);
        }
        
        // Close cursor
        cursor.close();
        
        return result;
    }
    
    
    /**
     * Helper method to get cached items for widget
     * @param widgetId
     * @return
     */
    private final List<LXItem> getCachedItems(long widgetId, boolean includeIcon)
    {
        // Leaving out the icon column avoids reading every BLOB when only names and intents are
        // needed. In that case the items are built with a null icon.
        String[] columns = includeIcon ? TableKeys.ALL_COLUMNS : TableKeys.ALL_COLUMNS_NO_ICON;
        String whereClause = TableKeys.WIDGET_ID + " = " + widgetId;
        // Items come back grouped by screen and, within each screen, in the order they had when
        // cached.
        String orderBy = TableKeys.ITEM_SCREEN_NUMBER + " ASC, " + TableKeys.ITEM_POSITION + " ASC";
        Cursor cursor = mDatabase.query(false, TABLE_NAME, columns, whereClause, null, null, null, orderBy, null);
        List<LXItem> result = new ArrayList<LXItem>();
        
        // Get columns indexes
        int idColumindex = cursor.getColumnIndex(TableKeys.ITEM_ID);
        int typeColumindex = cursor.getColumnIndex(TableKeys.ITEM_TYPE);
        int nameColumindex = cursor.getColumnIndex(TableKeys.DISPLAY_NAME);
        int launchIntentColumnIndex = cursor.getColumnIndex(TableKeys.INTENT_URI);
        int iconColumindex = -1;
        
        if (includeIcon)
        {
            iconColumindex = cursor.getColumnIndex(TableKeys.ICON);
        }
        
        // Get results
        while (cursor.moveToNext())
        {
            long itemId = cursor.getLong(idColumindex);
            int itemType = cursor.getInt(typeColumindex);
            String itemName = cursor.getString(nameColumindex);
            String itemLaunchIntentUri = cursor.getString(launchIntentColumnIndex);
            byte[] itemIcon = null;
            
            if (includeIcon)
            {
                itemIcon = cursor.getBlob(iconColumindex);
            }
            
            LXItem item = new LXItem(itemId, itemType, itemName, itemLaunchIntentUri, itemIcon);
            
            result.add(item);
        }
        
        // Close cursor
        cursor.close();
        
        return result;
    }
    
    
    /**
     * Get icons for given widget and screen
     * @param widgetId
     * @param screenNumber
     * @return
     */
    private final List<byte[]> getIconsForScreen(long widgetId, int screenNumber)
    {
        String[] columns = TableKeys.COLUMN_ICON;
        String whereClause = TableKeys.WIDGET_ID + " = " + widgetId + " AND " + TableKeys.ITEM_SCREEN_NUMBER + " = " + screenNumber;
        // Icons are returned in item position order for the one screen. The list is empty if the
        // widget has nothing cached for that screen.
        String orderBy = TableKeys.ITEM_POSITION + " ASC";
        Cursor cursor = mDatabase.query(false, TABLE_NAME, columns, whereClause, null, null, null, orderBy, null);

        // Create list
        List<byte[]> result = new ArrayList<byte[]>();
        
        // Get columns indexes
        int iconColumindex = cursor.getColumnIndex(TableKeys.ICON);
        
        // Get results
        while (cursor.moveToNext())
        {
            byte[] itemIcon = cursor.getBlob(iconColumindex);
            
            // Add icon to array
            result.add(itemIcon);
        }
        
        // Close cursor
        cursor.close();        
        
        return result;
    }
    
    
    /**
     * Get launch intent URI for given widget
     * @param widgetId
     * @param itemPosition
     * @return
     */
    public final String getLaunchIntentUri(long widgetId, int itemPosition)
    {
        String[] columns = TableKeys.COLUMN_LAUNCH_INTENT;
        String whereClause = TableKeys.WIDGET_ID + " = " + widgetId + " AND " + TableKeys.ITEM_POSITION + " = " + itemPosition;
        // The primary key already allows only one matching row, so the limit and distinct flag do
        // not change the result. The method returns null when no row matches.
        String pagingLimit = "1";
        Cursor cursor = mDatabase.query(true, TABLE_NAME, columns, whereClause, null, null, null, null, pagingLimit);
        String result = null;
        
        // Get results
        if (cursor.moveToFirst())
        {
            result = cursor.getString(cursor.getColumnIndex(TableKeys.INTENT_URI));
        }
        
        // Close cursor
        cursor.close();        
        
        return result;
    }
    
    

    /**
     * Helper class to aid with databse creation 
     */
    private static class DatabaseHelper extends SQLiteOpenHelper
    {
        DatabaseHelper(Context context) 
        {
            super(context, WidgetsCacheDb.DATABASE_NAME, null, WidgetsCacheDb.DATABASE_VERSION);
        }                
        
                
        @Override
        public void onCreate(SQLiteDatabase db) 
        {
            DatabaseUtils.tryExecSQL(db, WidgetsCacheDb.TABLE_CREATE_SQL);
        }
        
        
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) 
        {
            // Upgrade
            DatabaseUtils.upgradeDb(db, oldVersion, newVersion, UPGRADE_SQL_STATEMENTS);
        }
    }    
}
