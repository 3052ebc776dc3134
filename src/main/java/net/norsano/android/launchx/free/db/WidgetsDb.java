/*
 * Keeps launcher widget settings in one SQLite table, one row per widget, and converts rows to and
 * from LXWidget objects. A nested SQLiteOpenHelper creates the table for a new database and
 * applies the ALTER statements when an older one is upgraded. Callers construct the class, call
 * open() to get the writable database used by every instance method, then call close(); the static
 * updateWidget runs that whole sequence for a single write. Writes fill ContentValues keyed by the
 * TableKeys names. Reads query ALL_COLUMNS and look each value up by name, so the column order in
 * the SQL does not matter.
 */
package net.norsano.android.launchx.free.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

import net.norsano.android.launchx.free.LXWidgetEditor;
import net.norsano.android.launchx.free.widget.LXModes;

public class WidgetsDb
{
	/**
	 * Column names shared by the create SQL, the upgrade statements, the writes and the reads.
	 * ALL_COLUMNS is the projection for both queries, so a column left out of it would make
	 * getColumnIndex return -1 in createLXWidgetFromCursor.
	 */
	private static class TableKeys
	{
		public final static String ID = "_id";
		public final static String NAME = "name";
		public final static String WIDGET_SIZE = "widget_size";
		public final static String NUMBER_OF_ICONS = "number_of_icons";
		public final static String ICONS_SIZE = "icons_size";
		public final static String SCREENS_MODE = "screens_mode";
		public final static String SCREEN_SELECTION_METHOD = "screen_selection_method";
		public final static String SHOW_ITEMS_NAMES = "show_items_names";
		public final static String SHOW_ITEMS_NAMES_BACKGROUND = "show_items_names_background";
		public final static String SHOW_WIDGET_SETTINGS_BTN = "show_widget_settings_btn";
		public final static String SHOW_BACKGROUND = "show_background";
		public final static String BACKGROUND_OPACITY = "background_opacity";
		public final static String BUTTONS_OPACITY = "buttons_opacity";
		public final static String BACKGROUND_COLOR = "background_color";
		public final static String USE_BACKGROUND_COLOR = "use_background_color";
		public final static String NUMBER_OF_ROWS = "number_of_rows";
		public final static String BACKGROUND = "background";
		public final static String IS_SCROLLABLE = "is_scrollable";
		public final static String IS_STACK_WIDGET = "is_stack_widget";
		public final static String FIT_ITEMS_LANDSCAPE = "fit_items_landscape";
		public final static String SCROLLABLE_VERTICAL_SPACING_PORTRAIT = "scrollable_vspacing_portrait";
		public final static String SCROLLABLE_VERTICAL_SPACING_LANDSCAPE = "scrollable_vspacing_landscape";
		public final static String SCROLLABLE_SHOW_OVERSCROLL = "scrollable_show_overscroll";
		public final static String CAROUSEL_LOOPING = "carousel_looping";
		/**
		 * This is the only nullable column; it holds the icon pack as a JSON string, or NULL when
		 * the widget has no pack.
		 */
		public final static String ICONS_PACK = "icons_pack";

		public static final String[] ALL_COLUMNS = new String[] {
				ID,
				NAME,
				WIDGET_SIZE,
				NUMBER_OF_ICONS,
				ICONS_SIZE,
				SCREENS_MODE,
				SCREEN_SELECTION_METHOD,
				SHOW_ITEMS_NAMES,
				SHOW_ITEMS_NAMES_BACKGROUND,
				SHOW_WIDGET_SETTINGS_BTN,
				SHOW_BACKGROUND,
				BACKGROUND_OPACITY,
				BUTTONS_OPACITY,
				BACKGROUND_COLOR,
				USE_BACKGROUND_COLOR,
				NUMBER_OF_ROWS,
				BACKGROUND,
				IS_SCROLLABLE,
				IS_STACK_WIDGET,
				FIT_ITEMS_LANDSCAPE,
				SCROLLABLE_VERTICAL_SPACING_PORTRAIT,
				SCROLLABLE_VERTICAL_SPACING_LANDSCAPE,
				SCROLLABLE_SHOW_OVERSCROLL,
				CAROUSEL_LOOPING,
				ICONS_PACK,
		};
	}
	
	public static final String TABLE_NAME = "widgets";
	public static final String DATABASE_NAME = "WidgetsDb";
	
	/**
	 * Raising this makes SQLiteOpenHelper call onUpgrade on an existing database the next time
	 * getWritableDatabase runs, so a new column needs both a version bump and an entry in
	 * UPGRADE_SQL_STATEMENTS.
	 */
	public static final int DATABASE_VERSION = 16;
	
	/**
	 * Runs only when no database exists yet, so it must already contain every column that the
	 * upgrade statements add. A new database and an upgraded one end up with the same columns in a
	 * different order, which is harmless because reads go by name.
	 */
	public static final String TABLE_CREATE_SQL = 
			"CREATE TABLE " + TABLE_NAME + " (" + 
			TableKeys.ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
			TableKeys.NAME + " TEXT NOT NULL, " +
			TableKeys.WIDGET_SIZE + " INTEGER NOT NULL, " +			
			TableKeys.NUMBER_OF_ICONS + " INTEGER NOT NULL, " +
			TableKeys.ICONS_SIZE + " INTEGER NOT NULL, " +
			TableKeys.SCREENS_MODE + " INTEGER NOT NULL, " +
			TableKeys.SHOW_ITEMS_NAMES + " INTEGER NOT NULL, " +			
			TableKeys.SHOW_ITEMS_NAMES_BACKGROUND + " INTEGER NOT NULL, " + 
			TableKeys.SCREEN_SELECTION_METHOD + " INTEGER NOT NULL, " +
			TableKeys.SHOW_WIDGET_SETTINGS_BTN + " INTEGER NOT NULL, " +			
			TableKeys.SHOW_BACKGROUND + " INTEGER NOT NULL, " +
			TableKeys.BACKGROUND_OPACITY + " INTEGER NOT NULL, " +
			TableKeys.BUTTONS_OPACITY + " INTEGER NOT NULL, " +	
			TableKeys.BACKGROUND_COLOR + " INTEGER NOT NULL, " +
			TableKeys.USE_BACKGROUND_COLOR + " INTEGER NOT NULL, " +
			TableKeys.NUMBER_OF_ROWS + " INTEGER NOT NULL, " +
			TableKeys.BACKGROUND + " INTEGER NOT NULL, " +
			TableKeys.IS_SCROLLABLE + " INTEGER NOT NULL, " +
			TableKeys.IS_STACK_WIDGET + " INTEGER NOT NULL, " +
			TableKeys.FIT_ITEMS_LANDSCAPE + " INTEGER NOT NULL, " +
			TableKeys.SCROLLABLE_VERTICAL_SPACING_PORTRAIT + " INTEGER NOT NULL, " +
			TableKeys.SCROLLABLE_VERTICAL_SPACING_LANDSCAPE + " INTEGER NOT NULL, " +
			TableKeys.SCROLLABLE_SHOW_OVERSCROLL + " INTEGER NOT NULL, " +
			TableKeys.CAROUSEL_LOOPING + " INTEGER NOT NULL, " +
			TableKeys.ICONS_PACK + " TEXT NULL " +
			");";	

	/**
	 * Handed, together with the old and new version numbers, to DatabaseUtils.upgradeDb. Each
	 * ALTER adds one column with a default so existing rows still satisfy NOT NULL. For example, a
	 * widget saved before the opacity columns existed reads back with background opacity 80 and
	 * buttons opacity 100. ICONS_PACK is added without a default, so older rows read it as NULL.
	 */
	public static final String[] UPGRADE_SQL_STATEMENTS = new String[] { // empty entries = nothing to do
			"",
			"",
			"ALTER TABLE " + TABLE_NAME + " ADD " + TableKeys.BACKGROUND_OPACITY + " INTEGER NOT NULL DEFAULT 80",
			"ALTER TABLE " + TABLE_NAME + " ADD " + TableKeys.BUTTONS_OPACITY + " INTEGER NOT NULL DEFAULT 100",
			"ALTER TABLE " + TABLE_NAME + " ADD " + TableKeys.BACKGROUND_COLOR + " INTEGER NOT NULL DEFAULT " + LXWidgetEditor.DEFAULT_BACKGROUND_COLOR,
			"ALTER TABLE " + TABLE_NAME + " ADD " + TableKeys.USE_BACKGROUND_COLOR + " INTEGER NOT NULL DEFAULT 0",
			"ALTER TABLE " + TABLE_NAME + " ADD " + TableKeys.NUMBER_OF_ROWS + " INTEGER NOT NULL DEFAULT 1",
			"ALTER TABLE " + TABLE_NAME + " ADD " + TableKeys.BACKGROUND + " INTEGER NOT NULL DEFAULT -1",
			"ALTER TABLE " + TABLE_NAME + " ADD " + TableKeys.IS_SCROLLABLE + " INTEGER NOT NULL DEFAULT 0",
			"ALTER TABLE " + TABLE_NAME + " ADD " + TableKeys.FIT_ITEMS_LANDSCAPE + " INTEGER NOT NULL DEFAULT 1",
			"ALTER TABLE " + TABLE_NAME + " ADD " + TableKeys.SCROLLABLE_VERTICAL_SPACING_PORTRAIT + " INTEGER NOT NULL DEFAULT 0",
			"ALTER TABLE " + TABLE_NAME + " ADD " + TableKeys.SCROLLABLE_VERTICAL_SPACING_LANDSCAPE + " INTEGER NOT NULL DEFAULT 0",
			"ALTER TABLE " + TABLE_NAME + " ADD " + TableKeys.CAROUSEL_LOOPING + " INTEGER NOT NULL DEFAULT 0",
			"ALTER TABLE " + TABLE_NAME + " ADD " + TableKeys.IS_STACK_WIDGET + " INTEGER NOT NULL DEFAULT 0",
			"ALTER TABLE " + TABLE_NAME + " ADD " + TableKeys.ICONS_PACK + " TEXT NULL",
			"ALTER TABLE " + TABLE_NAME + " ADD " + TableKeys.SCROLLABLE_SHOW_OVERSCROLL + " INTEGER NOT NULL DEFAULT 0",
			"ALTER TABLE " + TABLE_NAME + " ADD " + TableKeys.SHOW_ITEMS_NAMES_BACKGROUND + " INTEGER NOT NULL DEFAULT 1",
			};
	
	private DatabaseHelper mDatabaseHelper;
	/**
	 * Stays null until open() is called, so every instance method except close() needs open() to
	 * have run first.
	 */
	private SQLiteDatabase mDatabase;
	
	public WidgetsDb(Context context)
	{
		mDatabaseHelper = new DatabaseHelper(context);
	}
	
	/**
	 * getWritableDatabase is the call that triggers onCreate or onUpgrade in DatabaseHelper, and
	 * it can throw if the database cannot be opened. Returning this allows new
	 * WidgetsDb(context).open().
	 */
	public WidgetsDb open() throws SQLException
	{
		mDatabase = mDatabaseHelper.getWritableDatabase();
		return this;
	}
	
	/**
	 * Closing the helper closes the database it opened. mDatabase still points at that closed
	 * database, so open() must be called again before any further query or write.
	 */
	public void close()
	{
		mDatabaseHelper.close();
	}
	
	/**
	 * Each call builds its own helper and connection, then writes through the private instance
	 * updateWidget.
	 */
	public static void updateWidget(Context context, LXWidget widget)
	{
		WidgetsDb db = new WidgetsDb(context);
		db.open();
		db.updateWidget(widget);
		db.close();
	}	
	
	/**
	 * Inserts a new row and returns the id from SQLiteDatabase.insert, which is -1 if the insert
	 * fails. Screens mode and show-background are not parameters; they are always stored as fixed
	 * values further down.
	 */
	public long addWidget(String name, int widgetSize, int numberOfIcons, int numberOfRows, int iconsSize, 
					int screenSelectionMethod, boolean showItemsNames, boolean showWidgetSettingsBtn,
					int backgroundOpacityPercent, int buttonsOpacityPercent, int backgroundColor, boolean useBackgroundColor, int background,
					boolean isScrollable, boolean isStackWidget, boolean fitItemsLandscape, int scrollableVerticalSpacingPortrait, int scrollableVerticalSpacingLandscape, 
					boolean scrollableShowOverscroll, boolean carouselLooping,
					LXIconsPack iconsPack)
	{		
		ContentValues values = new ContentValues();
		values.put(TableKeys.NAME, name);
		values.put(TableKeys.WIDGET_SIZE, widgetSize);
		values.put(TableKeys.NUMBER_OF_ICONS, numberOfIcons);
		values.put(TableKeys.ICONS_SIZE, iconsSize);
		values.put(TableKeys.SCREEN_SELECTION_METHOD, screenSelectionMethod);
		values.put(TableKeys.SHOW_ITEMS_NAMES, showItemsNames);
		values.put(TableKeys.SHOW_ITEMS_NAMES_BACKGROUND, showItemsNames);
		values.put(TableKeys.SHOW_WIDGET_SETTINGS_BTN, showWidgetSettingsBtn);
		values.put(TableKeys.BACKGROUND_OPACITY, backgroundOpacityPercent);
		values.put(TableKeys.BUTTONS_OPACITY, buttonsOpacityPercent);
		values.put(TableKeys.BACKGROUND_COLOR, backgroundColor);
		values.put(TableKeys.USE_BACKGROUND_COLOR, useBackgroundColor);
		values.put(TableKeys.NUMBER_OF_ROWS, numberOfRows);
		values.put(TableKeys.BACKGROUND, background);
		values.put(TableKeys.IS_SCROLLABLE, isScrollable);
		values.put(TableKeys.IS_STACK_WIDGET,  isStackWidget);
		values.put(TableKeys.FIT_ITEMS_LANDSCAPE, fitItemsLandscape);
		values.put(TableKeys.SCROLLABLE_VERTICAL_SPACING_PORTRAIT, scrollableVerticalSpacingPortrait);
		values.put(TableKeys.SCROLLABLE_VERTICAL_SPACING_LANDSCAPE, scrollableVerticalSpacingLandscape);
		values.put(TableKeys.SCROLLABLE_SHOW_OVERSCROLL, scrollableShowOverscroll);
		values.put(TableKeys.CAROUSEL_LOOPING, carouselLooping);
		
		// The pack is serialized to JSON so that it fits in the TEXT column; a null pack is stored
		// as SQL NULL.
		String jsonStr = ((iconsPack == null) ? null : iconsPack.toJSONString());
		values.put(TableKeys.ICONS_PACK, jsonStr);
		
		// Every row written by addWidget or updateWidget gets the normal screens mode and a
		// background shown, whatever value was read earlier.
		values.put(TableKeys.SCREENS_MODE, LXModes.SCREENS_MODE_NORMAL);
		values.put(TableKeys.SHOW_BACKGROUND, true);
	
		return mDatabase.insert(TABLE_NAME, null, values);
	}
	
	/**
	 * Overwrites every column except _id in the row whose _id equals widget.getId(). If no row
	 * matches, nothing changes and no error is raised.
	 */
	private void updateWidget(LXWidget widget)
	{
		ContentValues values = new ContentValues();
		values.put(TableKeys.NAME, widget.getName());
		values.put(TableKeys.WIDGET_SIZE, widget.getWidgetSize());
		values.put(TableKeys.NUMBER_OF_ICONS, widget.getNumberOfIcons());
		values.put(TableKeys.NUMBER_OF_ROWS, widget.getNumberOfRows());
		values.put(TableKeys.ICONS_SIZE, widget.getIconsSize());
		values.put(TableKeys.SCREEN_SELECTION_METHOD, widget.getScreenSelectionMethod());
		values.put(TableKeys.SHOW_ITEMS_NAMES, widget.isShowItemsNames());		
		values.put(TableKeys.SHOW_ITEMS_NAMES_BACKGROUND, widget.isShowItemsNamesBackground());
		values.put(TableKeys.SHOW_WIDGET_SETTINGS_BTN, widget.isShowWidgetSettingsBtn());
		values.put(TableKeys.BACKGROUND_OPACITY, widget.getBackgroundOpacityPercent());
		values.put(TableKeys.BUTTONS_OPACITY, widget.getButtonsOpacityPercent());
		values.put(TableKeys.BACKGROUND_COLOR, widget.getBackgroundColor());
		values.put(TableKeys.USE_BACKGROUND_COLOR, widget.useBackgroundColor());
		values.put(TableKeys.BACKGROUND, widget.getBackground());
		values.put(TableKeys.IS_SCROLLABLE, widget.isScrollable());
		values.put(TableKeys.IS_STACK_WIDGET, widget.isStackWidget());
		values.put(TableKeys.FIT_ITEMS_LANDSCAPE, widget.fitItemsLandscape());
		values.put(TableKeys.SCROLLABLE_VERTICAL_SPACING_PORTRAIT, widget.getScrollableVerticalSpacingPortrait());
		values.put(TableKeys.SCROLLABLE_VERTICAL_SPACING_LANDSCAPE, widget.getScrollableVerticalSpacingLandscape());
		values.put(TableKeys.SCROLLABLE_SHOW_OVERSCROLL, widget.isScrollableShowOverscroll());
		values.put(TableKeys.CAROUSEL_LOOPING, widget.isCarouselLooping());
		
		// The same JSON-or-NULL rule as addWidget applies, so clearing a widget's pack sets the
		// column back to NULL.
		String jsonStr = ((widget.getIconsPack() == null) ? null : widget.getIconsPack().toJSONString());
		values.put(TableKeys.ICONS_PACK, jsonStr);

		values.put(TableKeys.SCREENS_MODE, LXModes.SCREENS_MODE_NORMAL);
		values.put(TableKeys.SHOW_BACKGROUND, true);

		// The where clause is built from the numeric id, for example "_id=7". The count of updated
		// rows returned by update is ignored.
		mDatabase.update(TABLE_NAME, values, TableKeys.ID + "=" + widget.getId(), null);
	}
	
	/**
	 * Because _id is the primary key, this removes at most one row; an unknown id deletes nothing.
	 */
	public void deleteWidget(long widgetId)
	{
		mDatabase.delete(TABLE_NAME, TableKeys.ID + "=" + widgetId, null);
	}
	
	/**
	 * A null where clause removes every row. Because the key is AUTOINCREMENT, SQLite does not
	 * reuse the removed ids for widgets added later.
	 */
	public void deleteAllWidgets()
	{
		mDatabase.delete(TABLE_NAME, null, null);
	}
	
	/**
	 * Reads the cursor's current row, so the caller must already have positioned it. Each column
	 * index is looked up by name. An integer flag becomes true only when it equals 1, which
	 * matches how ContentValues stores booleans (true as 1, false as 0).
	 */
	private LXWidget createLXWidgetFromCursor(Cursor cursor)
	{
		long id = cursor.getLong(cursor.getColumnIndex(TableKeys.ID));
		String name = cursor.getString(cursor.getColumnIndex(TableKeys.NAME));
		int widgetSize = cursor.getInt(cursor.getColumnIndex(TableKeys.WIDGET_SIZE));
		int numberOfIcons = cursor.getInt(cursor.getColumnIndex(TableKeys.NUMBER_OF_ICONS));
		int iconsSize = cursor.getInt(cursor.getColumnIndex(TableKeys.ICONS_SIZE));
		int screensMode = cursor.getInt(cursor.getColumnIndex(TableKeys.SCREENS_MODE));
		int screenSelectionMethod = cursor.getInt(cursor.getColumnIndex(TableKeys.SCREEN_SELECTION_METHOD));
		// A stored 1 gives true. A stored 0, or any other integer, gives false.
		boolean showItemsNames = (cursor.getInt(cursor.getColumnIndex(TableKeys.SHOW_ITEMS_NAMES)) == 1 ? true : false);
		boolean showItemsNamesBackground = (cursor.getInt(cursor.getColumnIndex(TableKeys.SHOW_ITEMS_NAMES_BACKGROUND)) == 1 ? true : false);
		boolean showWidgetSettingsBtn = (cursor.getInt(cursor.getColumnIndex(TableKeys.SHOW_WIDGET_SETTINGS_BTN)) == 1 ? true : false);
		boolean showBackground = (cursor.getInt(cursor.getColumnIndex(TableKeys.SHOW_BACKGROUND)) == 1 ? true : false);
		int backgroundOpacityPercent = cursor.getInt(cursor.getColumnIndex(TableKeys.BACKGROUND_OPACITY));
		int buttonsOpacityPercent = cursor.getInt(cursor.getColumnIndex(TableKeys.BUTTONS_OPACITY));
		int backgroundColor = cursor.getInt(cursor.getColumnIndex(TableKeys.BACKGROUND_COLOR));
		boolean useBackgroundColor = (cursor.getInt(cursor.getColumnIndex(TableKeys.USE_BACKGROUND_COLOR)) == 1 ? true : false);
		int numberOfRows = cursor.getInt(cursor.getColumnIndex(TableKeys.NUMBER_OF_ROWS));
		int background = cursor.getInt(cursor.getColumnIndex(TableKeys.BACKGROUND));
		boolean isScrollable = (cursor.getInt(cursor.getColumnIndex(TableKeys.IS_SCROLLABLE)) == 1 ? true : false);
		boolean isStackWidget = (cursor.getInt(cursor.getColumnIndex(TableKeys.IS_STACK_WIDGET)) == 1 ? true : false);
		boolean fitItemsLandscape = (cursor.getInt(cursor.getColumnIndex(TableKeys.FIT_ITEMS_LANDSCAPE)) == 1 ? true : false);
		int scrollableVerticalSpacingPortrait = cursor.getInt(cursor.getColumnIndex(TableKeys.SCROLLABLE_VERTICAL_SPACING_PORTRAIT));
		int scrollableVerticalSpacingLandscape = cursor.getInt(cursor.getColumnIndex(TableKeys.SCROLLABLE_VERTICAL_SPACING_LANDSCAPE));
		boolean scrollableShowOverscroll = (cursor.getInt(cursor.getColumnIndex(TableKeys.SCROLLABLE_SHOW_OVERSCROLL)) == 1 ? true : false);
		boolean isCarouselLooping = (cursor.getInt(cursor.getColumnIndex(TableKeys.CAROUSEL_LOOPING)) == 1 ? true : false);				
		// This string is NULL for widgets saved without a pack and for rows that existed before
		// the column was added; it is passed to createFromJSON unchanged.
		String jsonStr = cursor.getString(cursor.getColumnIndex(TableKeys.ICONS_PACK));		
		LXIconsPack iconsPack = LXIconsPack.createFromJSON(jsonStr);		

		return new LXWidget(id, name, widgetSize, numberOfIcons, numberOfRows, iconsSize, screensMode, 
					screenSelectionMethod, showItemsNames, showItemsNamesBackground, showWidgetSettingsBtn, showBackground,
					backgroundOpacityPercent, buttonsOpacityPercent, backgroundColor, useBackgroundColor, background,
					isScrollable, isStackWidget, fitItemsLandscape, scrollableVerticalSpacingPortrait, scrollableVerticalSpacingLandscape, 
					scrollableShowOverscroll,
					isCarouselLooping,
					iconsPack);		
	}
	
	/**
	 * Returns null when no row has this id. The query is limited to one row, and the cursor is
	 * closed before returning on both paths.
	 */
	public LXWidget getWidget(long id)
	{
		LXWidget widget = null;
		Cursor c = mDatabase.query(true, TABLE_NAME, TableKeys.ALL_COLUMNS, 
				TableKeys.ID + " = " + id, null, null, null, null, "1");
		// moveToFirst returns false on an empty result, which leaves widget as null.
		if (c.moveToFirst()) 
			widget = createLXWidgetFromCursor(c);
		c.close();
		
		return widget;
	}
	
	/**
	 * Returns an empty list when the table has no rows. Names are sorted without regard to case,
	 * and rows whose names tie are ordered by id. For example, "beta" with id 3 and "Beta" with id
	 * 5 come out in that order.
	 */
	public final ArrayList<LXWidget> getWidgets()
	{		
		Cursor c = mDatabase.query(true, TABLE_NAME, TableKeys.ALL_COLUMNS, 
			null, null, null, null, 
			TableKeys.NAME + " COLLATE NOCASE, " + TableKeys.ID + " ASC", null);

		ArrayList<LXWidget> widgets = new ArrayList<LXWidget>();
		// A fresh cursor is positioned before the first row, so the first moveToNext lands on row
		// one and the loop ends after the last row.
		while (c.moveToNext())
		{
			LXWidget widget = createLXWidgetFromCursor(c);
			widgets.add(widget);
		}
		c.close();		

		return widgets;
	}
	
	/**
	 * SQLiteOpenHelper calls onCreate when the database has no stored version and onUpgrade when
	 * its stored version is lower than DATABASE_VERSION. Both calls happen inside
	 * getWritableDatabase.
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
			// Which entries of the array are executed is decided by DatabaseUtils.upgradeDb from
			// the two version numbers.
			DatabaseUtils.upgradeDb(db, oldVersion, newVersion, UPGRADE_SQL_STATEMENTS);
		}
	}

}
