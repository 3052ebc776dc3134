package net.norsano.android.launchx.free.widget;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;

import net.norsano.android.launchx.free.LaunchXApplication;

/**
 * Read-only provider of the widgets' icon files, so that RemoteViews.setImageViewUri can load them
 * in the launcher's process. A URI has the form
 * CONTENT_URI_MESSAGES/<random int>/widget_<id>/<file>: the random segment only makes each URI
 * unique, and the rest is the file's path under the app's files folder.
 */
public class LXWidgetIconsDataProvider extends ContentProvider {

	private static final String AUTHORITY = LaunchXApplication.APP_PACKAGE_NAME + ".iconsprovider";

	public static final Uri CONTENT_URI_MESSAGES = Uri.parse("content://" + AUTHORITY);

	@Override
	public boolean onCreate() {
		return true;
	}

	/**
	 * Opens files/widget_<id>/<file> read-only. A missing file, or a path leading outside the
	 * widget_* folders, throws FileNotFoundException.
	 */
	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		// Drop the first (random) segment
		List<String> segments = uri.getPathSegments();
		StringBuilder relativePath = new StringBuilder();
		for (int i = 1; i < segments.size(); i++) {
			if (i > 1)
				relativePath.append("/");
			relativePath.append(segments.get(i));
		}

		File filesDir = getContext().getFilesDir();
		File file = new File(filesDir, relativePath.toString());
		// The provider is exported: serve nothing outside the widgets' folders (e.g. through "..")
		boolean isInWidgetsFolder;
		try {
			isInWidgetsFolder = file.getCanonicalPath().startsWith(filesDir.getCanonicalPath() + File.separator + "widget_");
		} catch (IOException e) {
			isInWidgetsFolder = false;
		}
		if (!isInWidgetsFolder)
			throw new FileNotFoundException(uri.toString());
		return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
	}

	/**
	 * This provider only serves files: query, insert, update and delete do nothing.
	 */
	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		return null;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}
}
