package net.norsano.android.launchx.free.utils;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.List;

/**
 * Handles backup of LaunchX internal databases.
 * 
 * The backup is stored in the devices SD card (LX checks if SD card available,
 * if not fails).
 * 
 * Databases are being copied from one location to another as is, without modifing/
 * verifiying anything. Backup is stored in its own folder, only databases will be stored
 * inside.
 * 
 */
public class LXBackupManager {
	
	public static final String BACKUP_DIR = "LaunchX_Backup/";
	public static final String DATABASES_BACKUP_DIR = BACKUP_DIR + "databases/";
	public static final String DATABASES_DIR = "databases/"; // under the app's data folder, which the Context gives
	public static final List<String> DATABASES_TO_IGNORE = new ArrayList<String>(); // databases that are not backed up
	static { DATABASES_TO_IGNORE.add("WidgetsCacheDb"); }

	/**
	 * Results of backup and restore operations.
	 */
	public final static class BackupResult {
		public static final int SUCCESS = 0;
		public static final int EXTERNAL_STORAGE_UNAVAILABLE = 1;
		public static final int NO_DATABASES = 2;
		public static final int ERROR_CREATING_BACKUP_DIR = 3;
		public static final int ERROR_COPYING = 4;
		public static final int NO_BACKUP_FOUND = 5;
	}
	
	/**
     * Checks to see if external storage is available for writing
     * 
     * @return true if available and writable.
     */
    public static boolean isExternalStorageAvailable() {
        boolean mExternalStorageAvailable = false;
        String state = Environment.getExternalStorageState();
        
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            // We can read and write the media
            mExternalStorageAvailable = true;
        } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            // We can only read the media
            mExternalStorageAvailable = false;
        } else {
            // Something else is wrong. It may be one of many other states, 
        	// but all we need to know is we can neither read nor write
            mExternalStorageAvailable = false;
        }
        
        return mExternalStorageAvailable;
    }
    
    /**
     * Create a backup for LaunchX databases.
     * 
     * @return A BackupResult.
     */
    public static int createBackup(Context context){
    	
    	// check SD card available
		if (!isExternalStorageAvailable()){
			return BackupResult.EXTERNAL_STORAGE_UNAVAILABLE;
		}
		
		File appDbDir = new File(context.getApplicationInfo().dataDir + "/" + DATABASES_DIR);
		File[] appDbs = appDbDir.listFiles();
		
		if (appDbs == null){
			return BackupResult.NO_DATABASES;
		}
		
		String backupDestDir = Environment.getExternalStorageDirectory() + "/" + DATABASES_BACKUP_DIR;
		File backupDir = new File(backupDestDir);
		if (!backupDir.exists() && !backupDir.mkdirs()){
			return BackupResult.ERROR_CREATING_BACKUP_DIR;
		}
		
		// copy db's
		for (File db : appDbs){
			String dbName = db.getName();
			if (DATABASES_TO_IGNORE.contains(dbName)){
				// skip this file
				continue;
			}
			
			File newBackupFile = new File(backupDestDir + dbName);
			try {
				copyFile(db, newBackupFile);
			} catch (Exception e) {
				Log.e("LaunchX", "LXBackupManager.createBackup(): Failed copying '" + db.getName() + "'..", e);
				return BackupResult.ERROR_COPYING;
			}
			
		}
		
		return BackupResult.SUCCESS;
    }

    /**
     * Copy a file.
     * 
     * @param src
     * @param dst
     * @throws IOException
     */
	public static void copyFile(File src, File dst) throws IOException {
		dst.delete();
		dst.createNewFile();

		FileChannel inChannel = new FileInputStream(src).getChannel();
		FileChannel outChannel = null;
		try {
			outChannel = new FileOutputStream(dst).getChannel();
			inChannel.transferTo(0, inChannel.size(), outChannel);
		} finally {
			if (inChannel != null)
				inChannel.close();
			if (outChannel != null)
				outChannel.close();
		}
	}

	/**
	 * Restores LaunchX databases from backup.
	 * 
	 * @return A BackupResult.
	 */
	public static int restoreBackup(Context context) {

		if (!isExternalStorageAvailable()) {
			return BackupResult.EXTERNAL_STORAGE_UNAVAILABLE;
		}

		String backupSourceDir = Environment.getExternalStorageDirectory() + "/" + DATABASES_BACKUP_DIR;
		File backupDir = new File(backupSourceDir);
		if (!backupDir.exists()){
			return BackupResult.NO_BACKUP_FOUND;
		}

		File[] backupDatabases = backupDir.listFiles();

		if (backupDatabases != null) {
			for (File backupFile : backupDatabases) {
				File newFile = new File(context.getApplicationInfo().dataDir + "/" + DATABASES_DIR + backupFile.getName());
				try {
					copyFile(backupFile, newFile);
				} catch (Exception e) {
					Log.e("LaunchX", "LXBackupManager.restoreBackup(): Failed copying '" + backupFile.getName() + "'..", e);
					deleteInternalDatabases(context);
					return BackupResult.ERROR_COPYING;
				}
			}
		} else {
			return BackupResult.NO_DATABASES;
		}

		return BackupResult.SUCCESS;
	}
	
	/**
	 * Deletes existing databases of LaunchX.
	 */
	private static void deleteInternalDatabases(Context context){
		File appDbDir = new File(context.getApplicationInfo().dataDir + "/" + DATABASES_DIR);
		File[] appDbs = appDbDir.listFiles();
		if (appDbs != null) {
			for (File dbFile : appDbs) {
				dbFile.delete();
			}
		}
	}
	
	public static String getResultAsString(int result){
		
		switch(result){
		case BackupResult.SUCCESS:
			return "OK";
		case BackupResult.EXTERNAL_STORAGE_UNAVAILABLE:
			return "SD not available";
		case BackupResult.NO_DATABASES:
			return "No databases";
		case BackupResult.ERROR_CREATING_BACKUP_DIR:
			return "Error creating backup dir/s";
		case BackupResult.ERROR_COPYING:
			return "Error while copying files";
		case BackupResult.NO_BACKUP_FOUND:
			return "No backup files found";
		default:
			return "Undefined";
		}
	}
	
}
