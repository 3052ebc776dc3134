package net.norsano.android.launchx.free.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * SQLITE DATABASE CLASS
 * Provides the interface to the installed applications database.
 * This database holds all the <b>installed</b> applications.
 */
public class InstalledApplicationsDb {
	public static final int DATABASE_VERSION = 1;
	public static final String DATABASE_NAME = "InstalledApplicationsDb";
	public static final String TABLE_NAME = "installed_applications";
	/** Upgrade SQL Statements, passed to DatabaseUtils.upgradeDb. */
	public static final String[] UPGRADE_SQL_STATEMENTS = {
		"",
		""
	};
	/**
	 * Every column is NOT NULL, so an insert or update with null icon bytes fails for the whole
	 * row. The "_id" name is the one Android cursor adapters expect.
	 */
	public static final String TABLE_CREATE_SQL = 
			"CREATE TABLE " + TABLE_NAME + " (" +
			TableKeys.ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
			TableKeys.DISPLAY_NAME + " TEXT NOT NULL, " +
			TableKeys.PACKAGE + " TEXT NOT NULL, " +
			TableKeys.PACKAGE_ACTIVITY + " TEXT NOT NULL, " + 
			TableKeys.ICON + " BLOB NOT NULL " + 
			");";
	
	/**
	 * These column names are used only inside this class. ALL_COLUMNS_NO_ICON leaves out the blob
	 * so lists can be read without loading or decoding icons.
	 */
	private static class TableKeys {
		public static final String ID = "_id";
		public static final String DISPLAY_NAME = "display_name";
		public static final String PACKAGE = "package";
		public static final String PACKAGE_ACTIVITY = "package_activity";
		public static final String ICON = "icon";
		
		public static final String[] ALL_COLUMNS = {
			ID,
			DISPLAY_NAME,
			PACKAGE,
			PACKAGE_ACTIVITY,
			ICON
		};
		
		public static final String[] ALL_COLUMNS_NO_ICON = {
			ID,
			DISPLAY_NAME,
			PACKAGE,
			PACKAGE_ACTIVITY
		};
	}
	
	/** Manages the SQLite Database's Version Control.
	 */
	private static class DatabaseHelper extends SQLiteOpenHelper {
		/**
		 * Raising DATABASE_VERSION makes SQLiteOpenHelper call onUpgrade with the old and new
		 * versions on the next open.
		 */
		DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}
		
		@Override
		public void onCreate(SQLiteDatabase db) {
			DatabaseUtils.tryExecSQL(db, TABLE_CREATE_SQL);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			DatabaseUtils.upgradeDb(db, oldVersion, newVersion, UPGRADE_SQL_STATEMENTS);
		}
	}
	
	private DatabaseHelper mDatabaseHelper;
	private SQLiteDatabase mDatabase;
	
	public InstalledApplicationsDb(Context context)	{
		mDatabaseHelper = new DatabaseHelper(context);
	}
	
	/** Gets a writable Database, and sets the DB handler. */
	public InstalledApplicationsDb open() throws SQLException {
		// Must be called before any query or write method, since they all use mDatabase.
		mDatabase = mDatabaseHelper.getWritableDatabase();
		return this;
	}
	
	/** Closes the Database. */
	public void close() {
		// This also closes the handle still held in mDatabase, so call open() again before reusing
		// this instance.
		mDatabaseHelper.close();
	}
	
	/** Returns TRUE if any data has been previously written to the Database,
	 * FALSE if not. */
	public boolean hasBeenLoaded() {
		boolean hasApplications = false;
		// Only existence matters, so the limit "1" reads at most one row.
		Cursor cursor =
				mDatabase.query(true, TABLE_NAME, new String[] { TableKeys.ID },
				null, null, null, null, null, "1");
		if (cursor.moveToFirst()) hasApplications = true;
		cursor.close();
		return hasApplications;
	}

	/** Returns the icon of the app represented by id, or null if the app
	 * does not exist. */
	public static Bitmap getAppIcon(Context context, long id) {
		// Opens and closes its own connection on each call, so callers need no open instance.
		InstalledApplicationsDb appsDb = new InstalledApplicationsDb(context);
		appsDb.open();
		Bitmap icon = appsDb.fetchAppIcon(id);
		appsDb.close();
		return icon;
	}
	/** Returns the icon of the app represented by id, or null if the app
	 * does not exist. */
	private Bitmap fetchAppIcon(long id) {
		Bitmap icon = null;
		Cursor cursor =
				mDatabase.query(true, TABLE_NAME, new String[] { TableKeys.ICON }, TableKeys.ID + "=" + id,
				null, null, null, null, "1");
		if (cursor.moveToFirst()) {
			byte[] iconBytes = cursor.getBlob(cursor.getColumnIndex(TableKeys.ICON));
			// decodeByteArray returns null for bytes it cannot decode, so null can also mean an
			// unreadable stored icon.
			icon = BitmapFactory.decodeByteArray(iconBytes, 0, iconBytes.length);
		}
		cursor.close();
		return icon;
	}
	
	/** Adds <b>app</b> to the Database.
	 * @return the ID of the newly inserted row, or -1 if an error occurred.
	 */
	public long addApplication(LXApplication app) {
		ContentValues initialValues = new ContentValues();
		initialValues.put(TableKeys.DISPLAY_NAME, app.getDisplayName());
		initialValues.put(TableKeys.PACKAGE, app.getPackageName());
		initialValues.put(TableKeys.PACKAGE_ACTIVITY, app.getPackageActivityName());
		// getIconAsByteArray returns null if compression fails; the NOT NULL icon column then
		// makes insert return -1.
		initialValues.put(TableKeys.ICON, app.getIconAsByteArray());
		return mDatabase.insert(TABLE_NAME, null, initialValues);
	}
	
	/** Updates <b>app</b> in the Database.
	 */
	public void updateApplication(LXApplication app) {
		ContentValues contentValues = new ContentValues();
		contentValues.put(TableKeys.DISPLAY_NAME, app.getDisplayName());
		contentValues.put(TableKeys.PACKAGE, app.getPackageName());
		contentValues.put(TableKeys.PACKAGE_ACTIVITY, app.getPackageActivityName());
		contentValues.put(TableKeys.ICON, app.getIconAsByteArray());
		// Rows are matched by ID only, so app must already carry its database item ID or no row
		// changes.
		mDatabase.update(TABLE_NAME, contentValues, TableKeys.ID + "=" + app.getItemId(), null);
	}
	
	/** Updates <b>app</b> in the Database.
	 * @return FALSE if the package was not found in the database,
	 *         TRUE otherwise.
	 */
	public boolean updateApplicationFromPackage(LXApplication app) {
		boolean updateSucceeded = false;
		// When a package has several rows, only the first one found is updated, and app takes that
		// row's ID.
		Cursor cursor =
				mDatabase.query(true, TABLE_NAME, new String[] { TableKeys.ID },
				TableKeys.PACKAGE + " = ?", new String[] { String.valueOf(app.getPackageName()) },
				null, null, null, "1");
		if (cursor.moveToFirst()) {
			long id = cursor.getLong(cursor.getColumnIndex(TableKeys.ID));
			app.setItemId(id);
			updateApplication(app);
			updateSucceeded = true;
		}
		cursor.close();
		return updateSucceeded;
	}
	
	/** Updates all applications from <b>appPackage</b> in the Database,
	 * adds all new applications, and deletes all applications not in
	 * <b>packageApps</b>.
	 * @param appPackage The package to update.
	 * @param packageApps A HashMap of all new applications, so that their ID
	 *           field can change, and the applications be saved.
	 * @return An array list of the IDs of all updated or now deleted applications.
	 */
	public ArrayList<Long> updateApplicationsFromPackage(String appPackage, HashMap<String, LXApplication> packageApps) {
		Cursor cursor =
				mDatabase.query(true, TABLE_NAME, new String[] { TableKeys.ID, TableKeys.PACKAGE_ACTIVITY },
				TableKeys.PACKAGE + " = ?", new String[] { String.valueOf(appPackage) },
				null, null, null, null);
		// Get all applications which originate from appPackage from db
		HashMap<String, Long> dbApps = new HashMap<String, Long>();
		// Rows are keyed by activity name; if two rows share a name, only the last ID read is
		// kept.
		while (cursor.moveToNext()) {
			long id = cursor.getLong(cursor.getColumnIndex(TableKeys.ID));
			String packageActivityName = cursor.getString(cursor.getColumnIndex(TableKeys.PACKAGE_ACTIVITY));
			dbApps.put(packageActivityName, id);
		}
		cursor.close();
		
		ArrayList<Long> modifiedItemsIds = new ArrayList<Long>();
		
		// Search for new apps
		Iterator<String> packageAppsIter = packageApps.keySet().iterator();
		while (packageAppsIter.hasNext()) {
			String packageActivityName = packageAppsIter.next();
			LXApplication app = packageApps.get(packageActivityName);
			// New apps are inserted but their IDs are not added to the returned list, and app
			// keeps the item ID it had.
			if (!dbApps.containsKey(packageActivityName)) {
				// this is a new app; add it to database
				addApplication(app);
			} else {
				// this is an existing app
				long id = dbApps.get(packageActivityName);
				app.setItemId(id);
				updateApplication(app);
				modifiedItemsIds.add(id);
			}
		}
		
		// Search for deleted apps
		Iterator<String> dbAppsIter = dbApps.keySet().iterator();
		while (dbAppsIter.hasNext()) {
			String packageActivityName = dbAppsIter.next();
			// Example: the database holds activities A and B, packageApps holds B and C. B is
			// updated, C is inserted, A is deleted, and the result is [id of B, id of A].
			if (!packageApps.containsKey(packageActivityName)) {
				// this app has been deleted from the package...
				long id = dbApps.get(packageActivityName);
				deleteApplication(id);
				modifiedItemsIds.add(id);
			}
		}
		
		return modifiedItemsIds;
	}
	
	/** Deletes application with ID <i>rowId</i> from the Database.
	 */
	public void deleteApplication(long rowId) {
		mDatabase.delete(TABLE_NAME, TableKeys.ID + "=" + rowId, null);
	}
	
	/** Deletes all applications originating from <i>appPackage</i>
	 * from the Database.
	 */
	public void deleteApplications(String appPackage) {
		// Removes the rows for every activity of the package at once.
		mDatabase.delete(TABLE_NAME, TableKeys.PACKAGE + " = ?", new String[] { String.valueOf(appPackage) });
	}
	
	/** Deletes all applications, leaving an empty table. */
	public void deleteAllApplications() {
		mDatabase.delete(TABLE_NAME, null, null);
	}
	
	/** Returns all the applications in the Database,
	 * with all of their properties.
	 */
	public ArrayList<LXApplication> getApplications() {
		Cursor cursor =
				mDatabase.query(true, TABLE_NAME, TableKeys.ALL_COLUMNS,
				null, null, null, null, TableKeys.DISPLAY_NAME + " COLLATE NOCASE", null);
		ArrayList<LXApplication> tempList = new ArrayList<LXApplication>();
		
		while (cursor.moveToNext()) {
			long id = cursor.getLong(cursor.getColumnIndex(TableKeys.ID));
			String displayName = cursor.getString(cursor.getColumnIndex(TableKeys.DISPLAY_NAME));
			String packageName = cursor.getString(cursor.getColumnIndex(TableKeys.PACKAGE));
			String packageActivityName = cursor.getString(cursor.getColumnIndex(TableKeys.PACKAGE_ACTIVITY));
			byte[] iconBytes = cursor.getBlob(cursor.getColumnIndex(TableKeys.ICON)); 
			tempList.add(new LXApplication(id, displayName, packageName, packageActivityName, iconBytes));
		}
		
		cursor.close();
		
		return tempList;
	}
	
	/**
	 * Returns a list of applications in the Databse, with IDs contained
	 * in <b>applicationsIdsList</b>.
	 * @param applicationsIdsList List of IDs of applications to load.
	 * @param loadIcons If set to false, the returned LXApplication
	 *                  instances will be constructed with null icons.
	 * @param withSortByName Whether the returned list should be sorted
	 *                       by display name.
	 * @return A list of applications.
	 */
	public final ArrayList<LXApplication> getApplications(List<Long> applicationsIdsList, boolean loadIcons, boolean withSortByName) {
		ArrayList<LXApplication> tempList = new ArrayList<LXApplication>();
		
		String[] columns;
		if (loadIcons)
			columns = TableKeys.ALL_COLUMNS;
		else
			columns = TableKeys.ALL_COLUMNS_NO_ICON;
		
		// Example: IDs [3, 7, 9] give "_id=3 OR _id=7 OR _id=9". IDs with no row are simply
		// absent, and results follow table or name order, not list order.
		StringBuilder selection = new StringBuilder();
		for (int i = 0; i < applicationsIdsList.size(); i++) {
			long id = applicationsIdsList.get(i);
			selection.append(TableKeys.ID + "=" + id);
			if (i < applicationsIdsList.size()-1) selection.append(" OR ");
		}
		
		// An empty list would give an empty selection, which matches every row, so the query is
		// skipped and an empty list is returned.
		if (!applicationsIdsList.isEmpty()) {		
			String sortBy = null;
			if (withSortByName)
				sortBy = TableKeys.DISPLAY_NAME + " COLLATE NOCASE";
					
			Cursor cursor =
					mDatabase.query(false, TABLE_NAME, columns, selection.toString(),
					null, null, null, sortBy, null);
			int idIx = cursor.getColumnIndex(TableKeys.ID);
			int displayNameIx = cursor.getColumnIndex(TableKeys.DISPLAY_NAME);
			int packageIx = cursor.getColumnIndex(TableKeys.PACKAGE);
			int packageActivityIx = cursor.getColumnIndex(TableKeys.PACKAGE_ACTIVITY);
			// This index is read only when loadIcons is true, so the 0 is never used.
			int iconIx = 0;
			if (loadIcons)
				iconIx = cursor.getColumnIndex(TableKeys.ICON);
			
			while (cursor.moveToNext()) {
				long id = cursor.getLong(idIx);
				String displayName = cursor.getString(displayNameIx);
				String packageName = cursor.getString(packageIx);
				String packageActivityName = cursor.getString(packageActivityIx);
				byte[] iconBytes = null;
				if (loadIcons) iconBytes = cursor.getBlob(iconIx); 
				tempList.add(new LXApplication(id, displayName, packageName, packageActivityName, iconBytes));
			}
			
			cursor.close();
		}
		return tempList;
	}
	
	/** Returns the application in the Database with ID <b>id</b>,
	 * or null if it does not exist.
	 * @param loadIcon If set to false, the returned LXApplication
	 *                 instance will be constructed with a null icon.
	 * @return The application, or null.
	 */
	public LXApplication getApplication(long id, boolean loadIcon) {		
		String[] columns;
		if (loadIcon)
			columns = TableKeys.ALL_COLUMNS;
		else
			columns = TableKeys.ALL_COLUMNS_NO_ICON;
		
		String selection = TableKeys.ID + "=" + id;
		LXApplication application = null;
		
		Cursor cursor =
				mDatabase.query(true, TABLE_NAME, columns, selection,
				null, null, null, null, "1");
		
		// If no row has this ID, null is returned. Otherwise the instance reuses the requested id.
		if (cursor.moveToFirst()) {
			String displayName = cursor.getString(cursor.getColumnIndex(TableKeys.DISPLAY_NAME));
			String packageName = cursor.getString(cursor.getColumnIndex(TableKeys.PACKAGE));
			String packageActivityName = cursor.getString(cursor.getColumnIndex(TableKeys.PACKAGE_ACTIVITY));
			byte[] iconBytes = null;
			if (loadIcon) iconBytes = cursor.getBlob(cursor.getColumnIndex(TableKeys.ICON));
			application = new LXApplication(id, displayName, packageName, packageActivityName, iconBytes);
		}
		
		cursor.close();
		
		return application;
	}
}
