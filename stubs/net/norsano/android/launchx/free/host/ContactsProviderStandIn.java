// Stand-in for the Android system contacts provider (authority "com.android.contacts"), which does
// not exist on this host. It is not the real provider: it holds only the contacts, phones, lookup
// keys and photos that its caller puts in, and answers only the queries this app makes. Register it
// with Robolectric.setupContentProvider(ContactsProviderStandIn.class, ContactsContract.AUTHORITY).
package net.norsano.android.launchx.free.host;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.Contacts;
import android.telephony.PhoneNumberUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ContactsProviderStandIn extends ContentProvider {

	private static final int CONTACTS = 1;
	private static final int CONTACT_ID = 2;
	private static final int CONTACT_LOOKUP = 3;
	private static final int CONTACT_PHOTO = 4;
	private static final int PHONES = 5;
	private static final int PHONES_FILTER = 6;

	private static final String[] CONTACT_COLUMNS = { Contacts._ID, Contacts.DISPLAY_NAME,
			Contacts.LOOKUP_KEY, Contacts.HAS_PHONE_NUMBER };
	private static final String[] PHONE_COLUMNS = { Phone._ID, Phone.CONTACT_ID, Phone.DISPLAY_NAME,
			Phone.LOOKUP_KEY, Phone.NUMBER, Phone.TYPE, Phone.MIMETYPE };
	private static final String[] PHOTO_COLUMNS = { Photo.PHOTO };

	/** One "column = value" clause: the forms the app passes ("_id = 5", "contact_id = 5", "_id=?"). */
	private static final Pattern SELECTION = Pattern.compile("^\\s*(\\w+)\\s*=\\s*(\\?|-?\\d+|'[^']*')\\s*$");

	private final UriMatcher mMatcher = new UriMatcher(UriMatcher.NO_MATCH);
	private final List<Object[]> mContacts = new ArrayList<Object[]>(); // rows in CONTACT_COLUMNS order
	private final List<Object[]> mPhones = new ArrayList<Object[]>(); // rows in PHONE_COLUMNS order
	private final List<byte[]> mPhotos = new ArrayList<byte[]>(); // same index as mContacts
	private long mNextId = 1;

	@Override
	public boolean onCreate() {
		String a = ContactsContract.AUTHORITY;
		mMatcher.addURI(a, "contacts", CONTACTS);
		mMatcher.addURI(a, "contacts/#", CONTACT_ID);
		mMatcher.addURI(a, "contacts/lookup/*", CONTACT_LOOKUP);
		mMatcher.addURI(a, "contacts/lookup/*/#", CONTACT_LOOKUP);
		mMatcher.addURI(a, "contacts/#/" + Contacts.Photo.CONTENT_DIRECTORY, CONTACT_PHOTO);
		mMatcher.addURI(a, "data/phones", PHONES);
		mMatcher.addURI(a, "data/phones/filter/*", PHONES_FILTER);
		return true;
	}

	/** Adds a contact and returns its new id (ids count up from 1, shared with phones). */
	public synchronized long addContact(String displayName, String lookupKey) {
		long id = mNextId++;
		mContacts.add(new Object[] { id, displayName, lookupKey, 0 });
		mPhotos.add(null);
		return id;
	}

	/** Adds a phone (type: Phone.TYPE_*) to a contact added before and returns the phone's data id. */
	public synchronized long addPhone(long contactId, String number, int type) {
		Object[] contact = mContacts.get(indexOf(contactId));
		contact[3] = 1;
		long id = mNextId++;
		mPhones.add(new Object[] { id, contactId, contact[1], contact[2], number, type, Phone.CONTENT_ITEM_TYPE });
		return id;
	}

	/** Gives a contact its photo (encoded image bytes, e.g. a PNG), or none with null. */
	public synchronized void setPhoto(long contactId, byte[] png) {
		mPhotos.set(indexOf(contactId), png);
	}

	private int indexOf(long contactId) {
		for (int i = 0; i < mContacts.size(); i++) {
			if (((Long) mContacts.get(i)[0]) == contactId) {
				return i;
			}
		}
		throw new IllegalArgumentException("No contact " + contactId);
	}

	@Override
	public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
			String sortOrder) {
		String[] columns;
		List<Object[]> rows = new ArrayList<Object[]>();
		switch (mMatcher.match(uri)) {
		case CONTACTS:
			columns = CONTACT_COLUMNS;
			rows.addAll(mContacts);
			break;
		case CONTACT_ID:
			columns = CONTACT_COLUMNS;
			rows.addAll(where(mContacts, 0, uri.getLastPathSegment()));
			break;
		case CONTACT_LOOKUP:
			// Found by its lookup key alone, as a contact whose id has changed is still found.
			columns = CONTACT_COLUMNS;
			rows.addAll(where(mContacts, 2, uri.getPathSegments().get(2)));
			break;
		case CONTACT_PHOTO:
			columns = PHOTO_COLUMNS;
			for (int i = 0; i < mContacts.size(); i++) {
				if (String.valueOf(mContacts.get(i)[0]).equals(uri.getPathSegments().get(1)) && mPhotos.get(i) != null) {
					rows.add(new Object[] { mPhotos.get(i) });
				}
			}
			break;
		case PHONES:
			columns = PHONE_COLUMNS;
			rows.addAll(mPhones);
			break;
		case PHONES_FILTER:
			columns = PHONE_COLUMNS;
			for (Object[] phone : mPhones) {
				if (PhoneNumberUtils.compare((String) phone[4], uri.getLastPathSegment())) {
					rows.add(phone);
				}
			}
			break;
		default:
			throw new IllegalArgumentException("Stand-in does not serve " + uri);
		}
		if (selection != null) {
			Matcher m = SELECTION.matcher(selection);
			if (!m.matches()) {
				throw new IllegalArgumentException("Stand-in does not serve selection " + selection);
			}
			String value = m.group(2).equals("?") ? selectionArgs[0] : m.group(2).replace("'", "");
			rows = where(rows, column(columns, m.group(1)), value);
		}
		String[] outColumns = projection != null ? projection : columns;
		MatrixCursor cursor = new MatrixCursor(outColumns);
		for (Object[] row : rows) {
			Object[] out = new Object[outColumns.length];
			for (int i = 0; i < outColumns.length; i++) {
				out[i] = row[column(columns, outColumns[i])];
			}
			cursor.addRow(out);
		}
		return cursor;
	}

	private static List<Object[]> where(List<Object[]> rows, int column, String value) {
		List<Object[]> found = new ArrayList<Object[]>();
		for (Object[] row : rows) {
			if (String.valueOf(row[column]).equals(value)) {
				found.add(row);
			}
		}
		return found;
	}

	private static int column(String[] columns, String name) {
		int i = Arrays.asList(columns).indexOf(name);
		if (i < 0) {
			throw new IllegalArgumentException("Stand-in has no column " + name);
		}
		return i;
	}

	@Override
	public String getType(Uri uri) {
		switch (mMatcher.match(uri)) {
		case CONTACTS:
			return Contacts.CONTENT_TYPE;
		case CONTACT_ID:
		case CONTACT_LOOKUP:
			return Contacts.CONTENT_ITEM_TYPE;
		case PHONES:
		case PHONES_FILTER:
			return Phone.CONTENT_TYPE;
		default:
			return null;
		}
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		throw new UnsupportedOperationException("Stand-in is filled through addContact/addPhone");
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException("Stand-in is filled through addContact/addPhone");
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException("Stand-in is filled through addContact/addPhone");
	}
}
