/*
 * Stores chosen contacts with a phone number and an action code in an SQLite table and maps rows
 * to and from LXContact objects. A nested SQLiteOpenHelper creates the table at version 2 and
 * upgrades older files one version at a time from the upgrade statement array. When the old file
 * predates the lookup_key column and the device is Eclair or later, it also flags that stored
 * contacts need their lookup key filled in. Callers must call open() before any read or write,
 * since every query goes through the handle it sets, and close() when done. Rows are keyed by the
 * autoincrement _id column, which update, delete and the id-based reads match.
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

import net.norsano.android.launchx.free.reflection.SdkReflect;
import net.norsano.android.launchx.free.widget.LXWidgetConfigure;

public class ContactsDb {
	public static final String DATABASE_NAME = "ContactsDb";
	public static final String TABLE_NAME = "contacts";
	/**
	 * Raising this makes the helper call onUpgrade, which needs a matching entry in
	 * UPGRADE_SQL_STATEMENTS at that index.
	 */
	public static final int DATABASE_VERSION = 2;
	private SQLiteDatabase mDatabase;
	private DatabaseHelper mDatabaseHelper;
	/**
	 * Schema for fresh installs; it already includes lookup_key, so a new database never runs the
	 * upgrade statements.
	 */
	public static final String TABLE_CREATE_SQL = "CREATE TABLE " + TABLE_NAME
			+ " (" + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
			+ "contact_id INTEGER NOT NULL, "
			+ "phone_id INTEGER NOT NULL, " + "name TEXT NOT NULL, "
			+ "phone_number TEXT NOT NULL, " + "action INTEGER NOT NULL, "
			+ "lookup_key TEXT NOT NULL );"; 

	// SQL Statements to run (NOTE: Upgrade to DB version N should be
	// element N of UPGRADE_SQL_STATEMENTS)
	public static final String[] UPGRADE_SQL_STATEMENTS = {
		"", // Upgrade to DB version 0
		"", // Upgrade to DB version 1
		"ALTER TABLE " + TABLE_NAME + " ADD lookup_key TEXT NOT NULL DEFAULT ''" // Upgrade to DB version 2
	};

	private static class TableKeys {
		public static final String ID = "_id";
		public static final String CONTACT_ID = "contact_id";
		public static final String PHONE_ID = "phone_id";
		public static final String NAME = "name";
		public static final String PHONE_NUMBER = "phone_number";
		public static final String ACTION = "action";
		public static final String LOOKUP_KEY = "lookup_key";

		/**
		 * Columns requested by every query here; reads look columns up by name, so their order is
		 * not relied on.
		 */
		public static final String[] ALL_COLUMNS = { ID, CONTACT_ID, PHONE_ID, NAME, PHONE_NUMBER,
				ACTION, LOOKUP_KEY };
	}

	private static class DatabaseHelper extends SQLiteOpenHelper {
		private Context mContext;

		DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
			mContext = context;
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			DatabaseUtils.tryExecSQL(db, TABLE_CREATE_SQL);
		}

		/**
		 * Example: a file at version 1 opened with version 2 runs only element 2, the ALTER that
		 * adds lookup_key with a default so existing rows satisfy NOT NULL.
		 */
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Will upgrade DB from oldVersion to newVersion (one version at a
			// time)
			DatabaseUtils.upgradeDb(db, oldVersion, newVersion,
					UPGRADE_SQL_STATEMENTS);

			// Files from version 1 or earlier got lookup_key only through the added column's
			// default, so their rows are marked for filling in.
			if (oldVersion <= 1
					&& SdkReflect.isAtLeastEclair()) {
				// Flag that the stored contacts should be updated with their
				// lookup_key
				LXWidgetConfigure.setUpdateContactsLookupKey(mContext, true);
			}
		}
	}

	public ContactsDb(Context context) {
		mDatabaseHelper = new DatabaseHelper(context);
	}

	/**
	 * Returns this so construction and opening can be chained; throws SQLException if the database
	 * cannot be opened for writing.
	 */
	public ContactsDb open() throws SQLException {
		mDatabase = mDatabaseHelper.getWritableDatabase();
		return this;
	}

	public void close() {
		mDatabaseHelper.close();
	}

	public long addContact(long contactId, long phoneId,
			String displayName, String phoneNumber, int action, String lookupKey) {
		ContentValues contentValues = new ContentValues();
		contentValues.put(TableKeys.CONTACT_ID, contactId);
		contentValues.put(TableKeys.PHONE_ID, phoneId);
		contentValues.put(TableKeys.NAME, displayName);
		contentValues.put(TableKeys.PHONE_NUMBER, phoneNumber);
		contentValues.put(TableKeys.ACTION, action);
		contentValues.put(TableKeys.LOOKUP_KEY, lookupKey);

		// Returns the new row's _id, or -1 if the insert failed.
		return mDatabase.insert(TABLE_NAME, null, contentValues);
	}

	public void updateContact(final LXContact lxContact) {
		ContentValues contentValues = new ContentValues();
		contentValues.put(TableKeys.CONTACT_ID, lxContact.getContactId());
		contentValues.put(TableKeys.PHONE_ID, lxContact.getPhoneId());
		contentValues.put(TableKeys.NAME, lxContact.getDisplayName());
		contentValues.put(TableKeys.PHONE_NUMBER,
				lxContact.getPhoneNumber());
		contentValues.put(TableKeys.ACTION, lxContact.getAction());
		contentValues.put(TableKeys.LOOKUP_KEY, lxContact.getLookupKey());
		
		// Overwrites every column of the row whose _id equals the contact's item id; no row
		// changes if none matches.
		mDatabase.update(TABLE_NAME, contentValues, TableKeys.ID + "="
				+ lxContact.getItemId(), null);
	}

	public void deleteContact(long id) {
		mDatabase.delete(TABLE_NAME, TableKeys.ID + "=" + id, null);
	}
	
	/**
	 * Columns are looked up by name for each row; the list overload below instead resolves them
	 * once before its loop.
	 */
	private LXContact createLXContactFromCursor(Cursor cursor) {
		// Retrieve fields (using the column)
		long id = cursor
				.getLong(cursor.getColumnIndex(ContactsDb.TableKeys.ID));
		long contactId = cursor.getLong(cursor
				.getColumnIndex(ContactsDb.TableKeys.CONTACT_ID));
		long phoneId = cursor.getLong(cursor
				.getColumnIndex(ContactsDb.TableKeys.PHONE_ID));
		String name = cursor.getString(cursor
				.getColumnIndex(ContactsDb.TableKeys.NAME));
		String phoneNumber = cursor.getString(cursor
				.getColumnIndex(ContactsDb.TableKeys.PHONE_NUMBER));
		int action = cursor.getInt(cursor
				.getColumnIndex(ContactsDb.TableKeys.ACTION));
		String lookupKey = cursor.getString(cursor
				.getColumnIndex(ContactsDb.TableKeys.LOOKUP_KEY));

		return new LXContact(id, contactId, phoneId, name,
				phoneNumber, action, lookupKey);
	}

	public LXContact getContact(long id) {
		LXContact lxContact = null;

		// Limits the result to one row; returns null when no row has that _id.
		Cursor cursor = mDatabase.query(false, TABLE_NAME,
				TableKeys.ALL_COLUMNS, TableKeys.ID + " = " + id, null, null,
				null, null, "1");

		if (cursor.moveToFirst()) {
			lxContact = createLXContactFromCursor(cursor);
		}

		cursor.close();

		return lxContact;
	}
	
	/**
	 * Distinct query over all columns; since _id is unique, every row is returned, in no order the
	 * query specifies.
	 */
	public ArrayList<LXContact> getContacts() {	
		// Select all
		Cursor cursor = mDatabase.query(true, TABLE_NAME,
				TableKeys.ALL_COLUMNS, null, null, null, null, null, null);

		ArrayList<LXContact> contactsList = new ArrayList<LXContact>();

		while (cursor.moveToNext()) {
			LXContact lxContact = createLXContactFromCursor(cursor);
			contactsList.add(lxContact);
		}

		cursor.close();

		return contactsList;
	}

	/**
	 * The ids are matched against the _id row key, not contact_id, by joining one equality per id
	 * with OR: for example, [3, 7] gives "_id=3 OR _id=7". Duplicate ids still yield each row
	 * once.
	 */
	public final List<LXContact> getContacts(List<Long> contactsIds) {
		StringBuilder selection = new StringBuilder();

		for (int i = 0; i < contactsIds.size(); ++i) {
			long contactId = contactsIds.get(i);
			selection.append(TableKeys.ID + "=" + contactId);

			if (i < (contactsIds.size() - 1)) {
				selection.append(" OR ");
			}
		}
		
		List<LXContact> contactsList = new ArrayList<LXContact>();
		
		Cursor cursor =
				mDatabase.query(false, TABLE_NAME, ContactsDb.TableKeys.ALL_COLUMNS,
						selection.toString(), null, null, null, null, null);

		// Get field column indexes, prior to loop...
		int columnIndexId = cursor.getColumnIndex(TableKeys.ID);
		int columnIndexInternalContactId = cursor
				.getColumnIndex(TableKeys.CONTACT_ID);
		int columnIndexPhoneId = cursor.getColumnIndex(TableKeys.PHONE_ID);
		int columnIndexName = cursor.getColumnIndex(TableKeys.NAME);
		int columnIndexPhoneNumber = cursor
				.getColumnIndex(TableKeys.PHONE_NUMBER);
		int columnIndexAction = cursor.getColumnIndex(TableKeys.ACTION);
		int columnIndexLookupKey = cursor.getColumnIndex(TableKeys.LOOKUP_KEY);
		
		while (cursor.moveToNext()) {
			// Retrieve fields
			long id = cursor.getLong(columnIndexId);
			long contactId = cursor.getLong(columnIndexInternalContactId);
			long phoneId = cursor.getLong(columnIndexPhoneId);
			String name = cursor.getString(columnIndexName);
			String phoneNumber = cursor.getString(columnIndexPhoneNumber);
			int action = cursor.getInt(columnIndexAction);
			String lookupKey = cursor.getString(columnIndexLookupKey);

			LXContact lxContact = new LXContact(id, contactId, phoneId, name,
					phoneNumber, action, lookupKey);

			contactsList.add(lxContact);
		}

		cursor.close();

		return contactsList;
	}
}
