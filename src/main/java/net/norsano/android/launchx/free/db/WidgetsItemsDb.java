package net.norsano.android.launchx.free.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * SQLite storage for the ordered items of each widget. A row links a widget to one item (its id
 * in the applications, contacts or shortcuts table, and its type), keeps the item's position in
 * the widget, and holds the optional rename and custom icon.
 */
public class WidgetsItemsDb
{
	private static class TableKeys
	{
		public final static String ID = "_id";
		public final static String WIDGET_ID = "widget_id";
		public final static String ITEM_ID = "item_id";
		public final static String ITEM_TYPE = "item_type";
		public final static String ITEM_POSITION = "item_position";
		public final static String RENAMED_DISPLAY_NAME = "renamed_display_name";
		public final static String CUSTOM_ICON = "custom_icon";

		public static final String[] ALL_COLUMNS = new String[] {
				ID,
				WIDGET_ID,
				ITEM_ID,
				ITEM_TYPE,
				ITEM_POSITION,
				RENAMED_DISPLAY_NAME,
				CUSTOM_ICON,
		};

		public static final String[] ALL_COLUMNS_NO_ICON = new String[] {
				ID,
				WIDGET_ID,
				ITEM_ID,
				ITEM_TYPE,
				ITEM_POSITION,
				RENAMED_DISPLAY_NAME,
		};
	}

	public static final String TABLE_NAME = "widgets_items";
	public static final String DATABASE_NAME = "WidgetsItemsDb";

	public static final int DATABASE_VERSION = 1;

	/**
	 * The rename and the custom icon are nullable, since most items have neither.
	 */
	public static final String TABLE_CREATE_SQL = 
			"CREATE TABLE " + TABLE_NAME + " (" + 
			TableKeys.ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
			TableKeys.WIDGET_ID + " INTEGER NOT NULL, " +
			TableKeys.ITEM_ID + " INTEGER NOT NULL, " +
			TableKeys.ITEM_TYPE + " INTEGER NOT NULL, " +
			TableKeys.ITEM_POSITION + " INTEGER NOT NULL, " +
			TableKeys.RENAMED_DISPLAY_NAME + " TEXT NULL, " +
			TableKeys.CUSTOM_ICON + " BLOB NULL " +
			");";

	public static final String[] UPGRADE_SQL_STATEMENTS = new String[] { // empty entries = nothing to do
			"",
			"",
	};

	private DatabaseHelper mDatabaseHelper;
	private SQLiteDatabase mDatabase;

	public WidgetsItemsDb(Context context)
	{
		mDatabaseHelper = new DatabaseHelper(context);
	}

	/**
	 * Must be called before any read or write.
	 */
	public WidgetsItemsDb open() throws SQLException
	{
		mDatabase = mDatabaseHelper.getWritableDatabase();
		return this;
	}

	public void close()
	{
		mDatabaseHelper.close();
	}

	/**
	 * Stores the items in list order: the index in the list is the saved position. The caller
	 * deletes the widget's previous rows first. All inserts share one transaction.
	 */
	public void addWidgetItems(long widgetId, List<LXItem> items)
	{
		// Batch insert
		mDatabase.beginTransaction();
		try
		{
			int itemsCount = items.size();

			for (int i = 0; i < itemsCount; i++)
			{
				LXItem item = items.get(i);

				ContentValues values = new ContentValues();
				values.put(TableKeys.WIDGET_ID, widgetId);
				values.put(TableKeys.ITEM_ID, item.getItemId());
				values.put(TableKeys.ITEM_TYPE, item.getItemType());
				values.put(TableKeys.ITEM_POSITION, i);
				// Only the user's rename is stored, so the source name is always read fresh
				values.put(TableKeys.RENAMED_DISPLAY_NAME, item.getRenamedDisplayName());
				values.put(TableKeys.CUSTOM_ICON, item.getCustomIconByteArray());

				mDatabase.insert(TABLE_NAME, null, values);
			}

			mDatabase.setTransactionSuccessful();
		}
		catch (Exception e)
		{
			Log.e("LaunchX", "WidgetsItemsDb.addWidgetItems", e);
		}
		finally
		{
			mDatabase.endTransaction();
		}
	}

	/**
	 * All items of a widget, in saved order.
	 */
	public ArrayList<LXItem> getWidgetItems(long widgetId, boolean loadCustomIcons)
	{
		return getWidgetItems(widgetId, LXItem.FILTER_TYPE_ALL, loadCustomIcons);
	}

	/**
	 * Items of a widget, in saved order. filterType is one of LXItem.FILTER_TYPE_*, which is mapped
	 * to the item type (FILTER_TYPE_APPLICATIONS -> TYPE_APPLICATION, and so on). The items are
	 * placeholders (not filled): id, type, rename and, if asked, custom icon.
	 */
	public ArrayList<LXItem> getWidgetItems(long widgetId, int filterType, boolean loadCustomIcons)
	{
		String[] columns = loadCustomIcons ? TableKeys.ALL_COLUMNS : TableKeys.ALL_COLUMNS_NO_ICON;
		String selection = TableKeys.WIDGET_ID + " = ?";
		String[] selectionArgs;

		switch (filterType)
		{
			case LXItem.FILTER_TYPE_APPLICATIONS:
			case LXItem.FILTER_TYPE_CONTACTS:
			case LXItem.FILTER_TYPE_SHORTCUTS:
				selection += " AND " + TableKeys.ITEM_TYPE + " = ?";
				selectionArgs = new String[] { String.valueOf(widgetId), String.valueOf(filterType - 1) };
				break;
			default:
				selectionArgs = new String[] { String.valueOf(widgetId) };
				break;
		}

		String orderBy = TableKeys.ITEM_POSITION + " ASC, " + TableKeys.ID + " ASC";
		Cursor cursor = mDatabase.query(TABLE_NAME, columns, selection, selectionArgs, null, null, orderBy);
		ArrayList<LXItem> result = new ArrayList<LXItem>();

		int itemIdColumnIndex = cursor.getColumnIndex(TableKeys.ITEM_ID);
		int itemTypeColumnIndex = cursor.getColumnIndex(TableKeys.ITEM_TYPE);
		int renamedDisplayNameColumnIndex = cursor.getColumnIndex(TableKeys.RENAMED_DISPLAY_NAME);
		int customIconColumnIndex = -1;

		if (loadCustomIcons)
		{
			customIconColumnIndex = cursor.getColumnIndex(TableKeys.CUSTOM_ICON);
		}

		while (cursor.moveToNext())
		{
			long itemId = cursor.getLong(itemIdColumnIndex);
			int itemType = cursor.getInt(itemTypeColumnIndex);
			String renamedDisplayName = cursor.getString(renamedDisplayNameColumnIndex);
			byte[] customIcon = null;

			if (loadCustomIcons)
			{
				customIcon = cursor.getBlob(customIconColumnIndex);
			}

			result.add(new LXItem(itemId, itemType, renamedDisplayName, customIcon));
		}

		cursor.close();

		return result;
	}

	/**
	 * Ids are unique only per type, so the type is part of the match.
	 */
	public void deleteItem(long widgetId, long itemId, int itemType)
	{
		String whereClause = TableKeys.WIDGET_ID + " = ? AND " + TableKeys.ITEM_ID + " = ? AND " + TableKeys.ITEM_TYPE + " = ?";
		String[] whereArgs = new String[] { String.valueOf(widgetId), String.valueOf(itemId), String.valueOf(itemType) };

		mDatabase.delete(TABLE_NAME, whereClause, whereArgs);
	}

	public void deleteItems(long widgetId)
	{
		String whereClause = TableKeys.WIDGET_ID + " = ?";
		String[] whereArgs = new String[] { String.valueOf(widgetId) };

		mDatabase.delete(TABLE_NAME, whereClause, whereArgs);
	}

	/**
	 * Helper class to aid with database creation
	 */
	private static class DatabaseHelper extends SQLiteOpenHelper
	{
		DatabaseHelper(Context context)
		{
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db)
		{
			DatabaseUtils.tryExecSQL(db, TABLE_CREATE_SQL);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
		{
			DatabaseUtils.upgradeDb(db, oldVersion, newVersion, UPGRADE_SQL_STATEMENTS);
		}
	}
}
