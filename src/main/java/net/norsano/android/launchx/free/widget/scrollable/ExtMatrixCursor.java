package net.norsano.android.launchx.free.widget.scrollable;

import android.database.MatrixCursor;

/**
 * The cursor WidgetDataProvider hands to launchers: rows of icon bytes (read with getBlob) and
 * display names, added with addRow(Object[]).
 */
public class ExtMatrixCursor extends MatrixCursor {

    public ExtMatrixCursor(String[] columnNames) {
        super(columnNames);
    }
}
