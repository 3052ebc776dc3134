package net.norsano.android.launchx.free.db;

import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class DatabaseUtils {
	private DatabaseUtils() {
		// We don't want anyone initializing this class... Static only...
	}

	/**
	 * Failures are logged and swallowed. Callers, including onCreate and each upgrade step, never
	 * see them, and later steps still run.
	 */
	public final static void tryExecSQL(SQLiteDatabase sqliteDb, String sqlStmt) {
		try {
			sqliteDb.execSQL(sqlStmt);
		} catch (SQLException sqlEx) {
			Log.e("LaunchX", "ApplicationsDb.tryExecSQL()",
					sqlEx);
		}
	}

	/**
	 * sqlStmts must hold at least newVersion + 1 elements. E.g. oldVersion 1 and newVersion 2 runs
	 * only sqlStmts[2], while oldVersion 0 runs elements 1 and 2.
	 */
	public final static void upgradeDb(SQLiteDatabase sqliteDb, int oldVersion,
			final int newVersion, String[] sqlStmts) {
		int startUpgradeVersion = oldVersion + 1; // e.g., if oldVersion = 0,
													// then startUpgradeVersion
													// = 1

		// Run through SQL statements, from (e.g.) 1 (inclusive) until
		// newVersion (inclusive)
		// Element N of sqlStmts should be the statement to be run when upgrading
		// from DB version N - 1 to N.
		for (int version = startUpgradeVersion; version <= newVersion; ++version) {
			String sqlStmt = sqlStmts[version];
			DatabaseUtils.tryExecSQL(sqliteDb, sqlStmt);
		}
	}
}
