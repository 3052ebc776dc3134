/*
 * Stores shortcuts in their own SQLite database, one row per shortcut holding its display name,
 * intent URI and PNG icon. Callers create an instance, call open() before any query or write, then
 * close(); LXItem.getFilledWidgetItems follows this to batch-load the shortcuts a widget refers
 * to. A row's _id becomes the LXShortcut item id, which other tables use to refer to the shortcut.
 */
package net.norsano.android.launchx.free.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

public class ShortcutsDb {
    public static final int DATABASE_VERSION = 1;
    public static final String[] UPGRADE_SQL_STATEMENTS = new String[] {"", "", };
    public static final String TABLE_NAME = "shortcuts";
    public static final String DATABASE_NAME = "ShortcutsDb";
    /**
     * With AUTOINCREMENT, SQLite does not hand out the id of a deleted row again, so a stored item
     * id never comes to match a later, different shortcut.
     */
    public static final String TABLE_CREATE_SQL = "CREATE TABLE " + TABLE_NAME + " ("
            + TableKeys.ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " + TableKeys.DISPLAY_NAME
            + " TEXT NOT NULL, " + TableKeys.INTENT_URI + " TEXT NOT NULL, " + TableKeys.ICON
            + " BLOB NOT NULL " + ");";

    private SQLiteDatabase mDatabase;
    private DatabaseHelper mDatabaseHelper;

    public ShortcutsDb(Context context) {
        mDatabaseHelper = new DatabaseHelper(context);
    }

    /**
     * Sets mDatabase, which every other method uses; the helper creates or upgrades the file here
     * if needed.
     */
    public ShortcutsDb open() throws SQLException {
        mDatabase = mDatabaseHelper.getWritableDatabase();
        return this;
    }

    /**
     * Closing the helper also closes mDatabase; open() must be called again before further use.
     */
    public void close() {
        mDatabaseHelper.close();
    }

    /**
     * Returns the new row id, or -1 if the insert fails. getDisplayName() gives the renamed name
     * when one is set and not blank, so that name is what gets stored, along with the unresized
     * original icon.
     */
    public long addShortcut(LXShortcut lxShortcut) {
        ContentValues contentValues = new ContentValues();
        contentValues.put(TableKeys.DISPLAY_NAME, lxShortcut.getDisplayName());
        contentValues.put(TableKeys.INTENT_URI, lxShortcut.getShortcutIntentUri());
        contentValues.put(TableKeys.ICON, lxShortcut.getOriginalIconAsByteArray());
        return mDatabase.insert(TABLE_NAME, null, contentValues);
    }

    public void updateShortcut(LXShortcut lxShortcut) {
        ContentValues contentValues = new ContentValues();
        contentValues.put(TableKeys.DISPLAY_NAME, lxShortcut.getDisplayName());
        contentValues.put(TableKeys.INTENT_URI, lxShortcut.getShortcutIntentUri());
        contentValues.put(TableKeys.ICON, lxShortcut.getOriginalIconAsByteArray());
        // The numeric id is concatenated straight into the WHERE clause; if no row has that id,
        // nothing changes.
        String selection = TableKeys.ID + "=" + lxShortcut.getItemId();
        mDatabase.update(TABLE_NAME, contentValues, selection, null);
    }

    public void deleteShortcut(long id) {
        String selection = TableKeys.ID + "=" + id;
        mDatabase.delete(TABLE_NAME, selection, null);
    }

    public LXShortcut getShortcut(long id) {
        LXShortcut lxShortcut = null;
        String selection = TableKeys.ID + "=" + id;
        // The limit of "1" stops the query after the first match; when nothing matches the method
        // returns null.
        Cursor cursor = mDatabase.query(false, TABLE_NAME, TableKeys.ALL_COLUMNS, selection, null,
                null, null, null, "1");
        if (cursor.moveToFirst()) {
            String shortcutName = cursor.getString(cursor.getColumnIndex(TableKeys.DISPLAY_NAME));
            String intentUri = cursor.getString(cursor.getColumnIndex(TableKeys.INTENT_URI));
            byte[] iconByteArray = cursor.getBlob(cursor.getColumnIndex(TableKeys.ICON));
            lxShortcut = new LXShortcut(id, shortcutName, intentUri, iconByteArray);
        }
        cursor.close();
        return lxShortcut;
    }

    public final List<LXShortcut> getShortcuts(List<Long> shortcutsIds) {
        // Construct the selection
        StringBuilder selection = new StringBuilder();
        // Joins one equality per id with OR; for ids [3, 7] the clause is "_id=3 OR _id=7". LXItem
        // calls this only with a non-empty list.
        for (int i = 0; i < shortcutsIds.size(); i++) {
            long shortcutId = shortcutsIds.get(i);
            selection.append(TableKeys.ID + "=" + shortcutId);
            if (i < shortcutsIds.size() - 1)
                selection.append(" OR ");
        }
        // Query the DB
        List<LXShortcut> shortcutsList = new ArrayList<LXShortcut>();
        Cursor cursor = mDatabase.query(false, TABLE_NAME, TableKeys.ALL_COLUMNS,
                selection.toString(), null, null, null, null, null);
        // Column indices are looked up once, before the loop, instead of per row.
        int columnIndexId = cursor.getColumnIndex(TableKeys.ID);
        int columnIndexDisplayName = cursor.getColumnIndex(TableKeys.DISPLAY_NAME);
        int columnIndexIntentUri = cursor.getColumnIndex(TableKeys.INTENT_URI);
        int columnIndexIcon = cursor.getColumnIndex(TableKeys.ICON);
        // Rows come back in the order the query returns them, not in input order, and unknown ids
        // are simply absent; LXItem copes by mapping each result back to its position by id.
        while (cursor.moveToNext()) {
            long shortcutId = cursor.getLong(columnIndexId);
            String shortcutName = cursor.getString(columnIndexDisplayName);
            String intentUri = cursor.getString(columnIndexIntentUri);
            byte[] iconByteArray = cursor.getBlob(columnIndexIcon);
            shortcutsList.add(new LXShortcut(shortcutId, shortcutName, intentUri, iconByteArray));
        }
        cursor.close();
        return shortcutsList;
    }

    /**
     * Called from getWritableDatabase in open(): onCreate runs when the database file does not
     * exist yet, onUpgrade when DATABASE_VERSION is higher than the stored version.
     */
    private static class DatabaseHelper extends SQLiteOpenHelper {
        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // The full SQL create table clause
            DatabaseUtils.tryExecSQL(db, TABLE_CREATE_SQL);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            DatabaseUtils.upgradeDb(db, oldVersion, newVersion, UPGRADE_SQL_STATEMENTS);
        }
    }

    /**
     * Reads find columns with getColumnIndex, so the order of ALL_COLUMNS does not affect them.
     */
    private static class TableKeys {
        // Table keys
        public static final String ID = "_id";
        public static final String DISPLAY_NAME = "display_name";
        public static final String INTENT_URI = "intent_uri";
        public static final String ICON = "icon"; // byte array of the icon
        // This key array is used when returning all the results
        public static final String[] ALL_COLUMNS = {
                ID, DISPLAY_NAME, INTENT_URI, ICON,};
    }
}
