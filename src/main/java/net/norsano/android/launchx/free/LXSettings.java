/*
 * Runs the app's settings screen: it loads the preference items from an XML resource and attaches
 * listeners to four of them. The contact item sends a diagnostic email, and the visibility item
 * opens a multi-choice dialog that enables or disables widget provider components through
 * PackageManager. The two cache checkboxes ask for confirmation before they change and then start
 * a DiskCacheTask. That task rebuilds or deletes widget caches on a background thread, with a
 * progress dialog held in the activity field mProgressDialog from onPreExecute until
 * onPostExecute. Static helpers read the stored flags and internal storage sizes, both for other
 * callers and for the email body.
 */
package net.norsano.android.launchx.free;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.text.Html;
import android.util.DisplayMetrics;
import android.widget.TextView;

import java.io.File;

import net.norsano.android.launchx.free.components.LXProgressDialog;
import net.norsano.android.launchx.free.db.WidgetsCacheDb;
import net.norsano.android.launchx.free.reflection.SdkReflect;
import net.norsano.android.launchx.free.widget.LXModes;
import net.norsano.android.launchx.free.widget.LXWidgetProviderMain;

public class LXSettings extends PreferenceActivity {

	// Local
	private LXProgressDialog mProgressDialog;
	
	/**
	 * Keys for the default SharedPreferences; onCreate dereferences each findPreference result for
	 * these keys directly, so each key used there needs a matching entry in the settings resource.
	 */
	public static final class Keys {
		public static final String CLEAR_APPWIDGETS = "clear_appwidgets";
		public static final String CONTACT_ME = "contact_me";
		public static final String WIDGETS_VISIBILITY = "widgets_visibility";
		public static final String DISK_CACHE_ENABLED = "disk_cache_enabled";
		public static final String BOOT_UPDATE_ENABLED = "boot_update_enabled";
		public static final String DISK_ICONS_CACHE_ENABLED = "disk_icons_cache_enabled";

	}
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Before Honeycomb the activity uses its own layout with a title bar text view; on newer
        // versions that layout is skipped, while setTitle below runs in both cases.
        if (!SdkReflect.isAtLeastHoneycomb30()) {

            this.setContentView(R.layout.launchx_settings);
            
            TextView titleTv = (TextView) this.findViewById(R.id.title_bar_sub_text);
            titleTv.setText("Settings");
        }

        this.setTitle(getString(R.string.launchx_app_name) + " - Settings");

        // The preference tree must be loaded before any findPreference call below, which would
        // otherwise return null.
        this.addPreferencesFromResource(R.xml.settings);
        
        Preference pref = this.findPreference(Keys.CONTACT_ME);
        pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener(){

			@Override
			public boolean onPreferenceClick(Preference preference) {
				LXSettings.sendContactEmail(LXSettings.this);
				return true;
			}
        });
        
        pref = this.findPreference(Keys.WIDGETS_VISIBILITY);
        pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener(){

			@Override
			public boolean onPreferenceClick(Preference pref) {
				LXSettings.this.showWidgetsVisibilityPref();
				
				return true;
			}
        });
        
        // Declared final so the confirmation listener's Yes button can call setChecked on it
        // later.
        final CheckBoxPreference diskCachePref = (CheckBoxPreference) this.findPreference(Keys.DISK_CACHE_ENABLED);

        diskCachePref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				
				// For a CheckBoxPreference the proposed value arrives as a Boolean holding the
				// state the user just tapped to, not the current one.
				final Boolean isChecked = (Boolean) newValue;
				
				String msg;
				if (isChecked) {
					msg = "Your Launch-X widgets will be cached to disk now. Continue?";
				}
				else {
					msg = "Your Launch-X widgets will be removed from the disk cache now. Continue?";
				}
				
				msg += "\n\nNote: Caching to disk can use some internal-memory space, depending on the number of items you have in your widgets." +
						"\nIf you have lots of free space I encourage to enable this, as it speeds up the loading of your widgets in case Launch-X is killed by the Android operating system." +
						"\n\nScrollable widgets always use the disk cache.";

				AlertDialog.Builder builder = new AlertDialog.Builder(LXSettings.this);
				builder.setTitle("Disk caching");
				builder.setMessage(msg);
				builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// This is the only place the new state is stored, because the change
						// listener returns false; choosing No leaves both the checkbox and the
						// stored value unchanged.
						diskCachePref.setChecked(isChecked);
						
						// The second argument false selects the widget data cache path in
						// DiskCacheTask.
						new DiskCacheTask(isChecked, false).execute();
					}
				});
				builder.setNegativeButton("No", null);
				AlertDialog alert = builder.create();
				alert.show();
				
				// Returning false rejects the automatic change, so the value is applied only after
				// the user confirms in the dialog.
				return false;
			}
		});
        
        final CheckBoxPreference diskIconsCachePref = (CheckBoxPreference) this.findPreference(Keys.DISK_ICONS_CACHE_ENABLED);
        
        diskIconsCachePref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				
				final Boolean isChecked = (Boolean) newValue;
				
				String msg;
				if (isChecked) {
					msg = "Your widgets icons will be cached on disk now. Continue?";
				}
				else {
					msg = "Your widgets icons will be removed from the disk cache now. Continue?";
				}
				
				msg += "\n\nNote: The 'Widget Update Fix' creates a cache of the icons on disk, so that the Launcher you use can access those icons directly." +
						" Caching to disk can use some internal-memory space, depending on the number of items you have in your widgets." +
						"\n\nEnable in case you encounter widget update issues (such as arrows buttons not responding or stuck widgets).";

				AlertDialog.Builder builder = new AlertDialog.Builder(LXSettings.this);
				builder.setTitle("Widget Update Fix");
				builder.setMessage(msg);
				builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// As with the data cache, the checkbox and its stored value change only on
						// Yes.
						diskIconsCachePref.setChecked(isChecked);
						
						// The second argument true selects the icons cache path in DiskCacheTask.
						new DiskCacheTask(isChecked, true).execute();
					}
				});
				builder.setNegativeButton("No", null);
				AlertDialog alert = builder.create();
				alert.show(); 
				
				return false;
			}
		});
        
        DisplayMetrics displayMetrics = this.getResources().getDisplayMetrics();
        // DENSITY_LOW is 120 dpi, so a 120 dpi screen, or any lower one, gets the Widget Update
        // Fix item greyed out, while a 160 dpi screen keeps it usable.
        if (displayMetrics.densityDpi <= DisplayMetrics.DENSITY_LOW) {
        	// Disable on low density devices
        	diskIconsCachePref.setEnabled(false);
        }
    }
    
    /**
     * The warning suppression covers the raw Class values read from
     * WIDGET_SIZE_TO_PROVIDER_CLASS_MAP.
     */
    @SuppressWarnings("unchecked")
    private void showWidgetsVisibilityPref() {

    	// All four arrays are parallel to LXModes.WIDGET_SIZES: widgetsEnabled seeds the dialog's
    	// checks, widgetsEnabledOld keeps the state read when the dialog opened, and
    	// widgetsEnabledNew records each toggle.
    	final int numWidgetsSizes = LXModes.WIDGET_SIZES.length;
		
		final String[] widgetsSizesDescriptions = new String[numWidgetsSizes];
		final boolean[] widgetsEnabled = new boolean[numWidgetsSizes];
		final boolean[] widgetsEnabledOld = new boolean[numWidgetsSizes];
		final boolean[] widgetsEnabledNew = new boolean[numWidgetsSizes];
		
		final PackageManager applicationPackageManager = this.getApplicationContext().getPackageManager();
		
		for (int i = 0; i < numWidgetsSizes; i++) {
			
			final int widgetSizeId = LXModes.WIDGET_SIZES[i];
			
			widgetsSizesDescriptions[i] = LXModes.WIDGET_SIZE_ID_TO_TEXT_MAP.get(widgetSizeId);
			
			Class clazz = LXModes.WIDGET_SIZE_TO_PROVIDER_CLASS_MAP.get(widgetSizeId);
			
			ComponentName cn = new ComponentName(this, clazz);
			int componentState = applicationPackageManager.getComponentEnabledSetting(cn);
			
			// Any state other than explicitly DISABLED counts as enabled, so a component still at
			// COMPONENT_ENABLED_STATE_DEFAULT shows as checked.
			boolean isEnabled = (componentState != PackageManager.COMPONENT_ENABLED_STATE_DISABLED);
			
			widgetsEnabled[i] = isEnabled;
			widgetsEnabledOld[i] = isEnabled;
			widgetsEnabledNew[i] = isEnabled;
		}
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Widgets Visibility");
		
		builder.setMultiChoiceItems(widgetsSizesDescriptions, widgetsEnabled, new DialogInterface.OnMultiChoiceClickListener() {
			
					@Override
					public void onClick(DialogInterface dialog, int which,
							boolean isChecked) {
						
						// which is the index of the tapped row, the same index used in
						// WIDGET_SIZES.
						widgetsEnabledNew[which] = isChecked;
					}
			
		});
		
		builder.setPositiveButton("Apply", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
			
				boolean changesApplied = false;
				for (int i = 0; i < numWidgetsSizes; i++) {
					
					// Only sizes whose check differs from the state at open time are written; for
					// example, sizes [on, on, off] changed to [on, off, off] cause a single write,
					// DISABLED for index 1.
					if (widgetsEnabledOld[i] != widgetsEnabledNew[i]) {
						
						final int widgetSizeId = LXModes.WIDGET_SIZES[i];
						
						Class clazz = LXModes.WIDGET_SIZE_TO_PROVIDER_CLASS_MAP.get(widgetSizeId);
						
						ComponentName cn = new ComponentName(LXSettings.this, clazz);
						
						int state;
						if (widgetsEnabledNew[i] == true) {
							state = PackageManager.COMPONENT_ENABLED_STATE_ENABLED;
						}
						else {
							state = PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
						}
						
						// DONT_KILL_APP keeps the app's process alive while the component's
						// enabled setting is changed.
						applicationPackageManager.setComponentEnabledSetting(cn, state, PackageManager.DONT_KILL_APP);
						
						changesApplied = true;
					}
				}
				
				String msg;
				if (changesApplied) {
					msg = "Widgets visibility successfully applied!<br /><br />" +
							"<b>IMPORTANT:</b> You need to reboot your phone for the modifications to take effect.<br /><br />" +
							"<b>NOTE:</b> Disabled widgets will stop working if they are already on your homescreen.<br />";
				}
				else {
					msg = "No widget visibility changed.<br /><br />To show/hide widgets check/uncheck the sizes you desire." +
							"<br /><br />For more info click on 'Help'.";
				}
				
				AlertDialog.Builder builder;
				builder = new AlertDialog.Builder(LXSettings.this);
				builder.setIcon(android.R.drawable.ic_dialog_info);
				builder.setTitle("Widgets Visibility");
				builder.setMessage(Html.fromHtml(msg));
				builder.setPositiveButton("Ok", null);
				AlertDialog alert = builder.create();
				
				// When nothing changed, closing the info dialog reopens the picker, which reads
				// the component states again from PackageManager.
				if (!changesApplied) {
					// Show again pref
					alert.setOnDismissListener(new DialogInterface.OnDismissListener() {
						
						@Override
						public void onDismiss(DialogInterface dialog) {
							LXSettings.this.showWidgetsVisibilityPref();
						}
					});
				}
				
				alert.show();
			}			
		});
		
		// A null listener means Cancel just closes the dialog without writing anything.
		builder.setNeutralButton("Cancel", null);
		
		// Help sits on the negative button. Dismissing the help text calls
		// showWidgetsVisibilityPref again, which builds a fresh picker from PackageManager, so
		// toggles made before pressing Help are not kept.
		builder.setNegativeButton("Help", new DialogInterface.OnClickListener() {

			@Override 
			public void onClick(DialogInterface dialog, int which) {
				
				String msg = "Here you can decide which widget sizes to show in the homescreens widgets list." +
							"<br />This allows you to clean up this list by hiding the widget sizes you don't want to use." +
							"<br /><br /><b>NOTE 1:</b> Disabled widgets will stop working if they are already on your homescreen." +
							"<br /><br /><b>NOTE 2:</b> You need to reboot your phone for the modifications to take effect.";
							
				AlertDialog.Builder builder = new AlertDialog.Builder(LXSettings.this);
				builder.setTitle("Widgets Visibility - Help");
				builder.setMessage(Html.fromHtml(msg));
				builder.setPositiveButton("Close", null);
				AlertDialog alert = builder.create();

				// Show again pref
				alert.setOnDismissListener(new DialogInterface.OnDismissListener() {
					
					@Override
					public void onDismiss(DialogInterface dialog) {
						LXSettings.this.showWidgetsVisibilityPref();
					}
				});
				alert.show();
			}
			
		});
		
		AlertDialog dialog = builder.create();
		dialog.show();
    }
    
    /**
     * When the key has never been written, the default comes from the boolean resource
     * default_is_disk_icons_cache_enabled, not a hard-coded value.
     */
    public static boolean isDiskIconsCacheEnabled(Context context) {
        
    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        
        return prefs.getBoolean(Keys.DISK_ICONS_CACHE_ENABLED, context.getResources().getBoolean(R.bool.default_is_disk_icons_cache_enabled));
    }
    
    /**
     * The default is true here when the key has never been written, while the boot update flag
     * below defaults to false.
     */
    public static boolean isDiskCacheEnabled(Context context) {
        
    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        
        return prefs.getBoolean(Keys.DISK_CACHE_ENABLED, true);
    }
    
    /**
     * commit writes the value synchronously before returning, so a read made right after sees the
     * new flag.
     */
    public static void setDiskCacheEnabled(Context context, boolean enabled) {
        
    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    	
    	SharedPreferences.Editor prefsEditor = prefs.edit();
        
        prefsEditor.putBoolean(Keys.DISK_CACHE_ENABLED, enabled);
        
        prefsEditor.commit();
    }
    
    public static boolean isBootUpdateEnabled(Context context) {
        
    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        
        return prefs.getBoolean(Keys.BOOT_UPDATE_ENABLED, false);
    }
    
    /**
     * If the package lookup fails, the version stays empty and the subject ends in a bare "v". The
     * chooser lets the user pick any app that handles ACTION_SEND.
     */
    public static void sendContactEmail(Context context) {
    	
    	String appName = context.getResources().getString(R.string.launchx_app_name);
    	
    	String launchxVersion = "";
		try {
			launchxVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
		}
    	
        String to = "support@mail.example";
        String subject = "[REPORT] " + appName + " v" + launchxVersion;
        String text = getEmailText(context);
        
        Intent emailIntent = new Intent(Intent.ACTION_SEND);

        emailIntent.setType("text/xml");
        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] {to});
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        emailIntent.putExtra(Intent.EXTRA_TEXT, text);
        
        context.startActivity(Intent.createChooser(emailIntent, "Send mail..."));
    }
    
    /**
     * Builds a block of app, device and settings details appended after two blank lines.
     * getPackageInfo is the first call inside the try, so if it throws, nothing has been appended
     * yet and an empty string is returned.
     */
    static private String getEmailText(Context context) {
    	
    	String text = "";
		try {
		    PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
		    String versionName = pi.versionName;
		    int versionCode = pi.versionCode;
		    String packageName = pi.packageName;
		    
		    String phoneModel = Build.MODEL;
		    String androidVersion = Build.VERSION.RELEASE; 
		    String sdk = Build.VERSION.SDK;
		    String device = Build.DEVICE;
		    String display = Build.DISPLAY;
		    String id = Build.ID;
		    String brandManuf = Build.BRAND + "/" + Build.MANUFACTURER;
		    String product = Build.PRODUCT;
		    
		    
		    text += "\n\n------------------\n";
		    text += "Version: " + versionName; text += "\n";
		    text += "Version num: " + versionCode; text += "\n";
		    text += "Package: " + packageName; text += "\n";
		    text += "Phone Model: " + phoneModel; text += "\n";
		    text += "Android Version: " + androidVersion; text += "\n";
		    text += "SDK Version: " + sdk; text += "\n";
		    text += "Device: " + device; text += "\n";
		    text += "Product: " + product; text += "\n";
		    text += "Brand: " + brandManuf; text += "\n";
		    text += "Disp: " + display; text += "\n";
		    text += "Id: " + id; text += "\n";
		    // Both sizes are whole megabytes from the data partition, available first, then total,
		    // for example "812/1024 Mb".
		    text += "Available Internal memory: " + LXSettings.getAvailableInternalMemorySize() + "/" + LXSettings.getTotalInternalMemorySize() + " Mb"; text += "\n";
		    text += "\n";
		    text += "Disk Caching: " + LXSettings.isDiskCacheEnabled(context); text += "\n";
		    text += "Disk Caching 2: " + LXSettings.isDiskIconsCacheEnabled(context); text += "\n";
		    text += "Boot Update: " + LXSettings.isBootUpdateEnabled(context); text += "\n";
		    text += "Mar: GO"; text += "\n";
	    
		} catch (PackageManager.NameNotFoundException e) {
		    e.printStackTrace();
		}
		
		return text;
    }
    
    /**
     * Divides as double and then truncates toward zero, so 1,572,864 bytes gives 1.5 and then 1;
     * anything under 1,048,576 bytes reports 0.
     */
    static private int bytesToMb(long bytes) {
    	return (int) ((double) bytes / 1024 / 1024);
    }

    /**
     * Reads the data partition through StatFs and multiplies available blocks by block size, so
     * 1000 blocks of 4096 bytes give 4,096,000 bytes, which becomes 3 Mb.
     */
    static public int getAvailableInternalMemorySize() {
    	
        File path = Environment.getDataDirectory(); 
        StatFs stat = new StatFs(path.getPath()); 
        // Both factors are long, so the product is computed in long and cannot overflow int on
        // large partitions.
        long blockSize = stat.getBlockSize(); 
        long availableBlocks = stat.getAvailableBlocks(); 
        
        return bytesToMb(availableBlocks * blockSize); 
    } 

    static public int getTotalInternalMemorySize() { 
    	
        File path = Environment.getDataDirectory(); 
        StatFs stat = new StatFs(path.getPath()); 
        long blockSize = stat.getBlockSize(); 
        // This uses the total block count instead of the available count; otherwise the
        // calculation matches the available-size method.
        long totalBlocks = stat.getBlockCount(); 
        
        return bytesToMb(totalBlocks * blockSize); 
    } 
    
    /**
     * An inner AsyncTask that uses the activity both as Context and for its mProgressDialog field.
     * The two flags choose between building and removing a cache, and between the icons cache and
     * the widget data cache.
     */
    private class DiskCacheTask extends AsyncTask<Void, Void, Void> {
    	
    	private boolean mCreateCache;
    	private boolean mIsDiskIconsCache;
    	
    	public DiskCacheTask(boolean createCache, boolean isDiskIconsCache) {
    		mCreateCache = createCache;
    		mIsDiskIconsCache = isDiskIconsCache;
    	}
    	
		@Override
		protected Void doInBackground(Void... params) {
			
			// When building, exactly one force flag is true: forceCacheToDb for the data cache,
			// forceCacheIconsToDisk for the icons cache. Both are passed to updateAllWidgets
			// together with true.
			if (mCreateCache) {
				boolean forceCacheToDb = false;
				boolean forceCacheIconsToDisk = false;
				
				if (mIsDiskIconsCache) {
					forceCacheToDb = false;
					forceCacheIconsToDisk = true;
				}
				else {
					forceCacheToDb = true;
					forceCacheIconsToDisk = false;
				}
				
				LXWidgetProviderMain.updateAllWidgets(LXSettings.this, true, forceCacheToDb, forceCacheIconsToDisk);
			}
			else {
				
				// Turning off the icons cache calls updateAllWidgets with forceCacheToDb false and
				// forceCacheIconsToDisk true.
				if (mIsDiskIconsCache) {
					LXWidgetProviderMain.updateAllWidgets(LXSettings.this, true, false, true);
				}
				else {
					// Turning off the widget data cache deletes the cached widgets through
					// WidgetsCacheDb instead of running an update.
					WidgetsCacheDb.deleteAllWidgets(LXSettings.this, false);
				}
			}
			
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			
			try {
				// Any exception from dismiss is swallowed, so the result dialog below is still
				// built and shown.
				mProgressDialog.dismiss();
			}
			catch (Exception e) {
			}
						
			String msg;
			// The message depends only on mCreateCache, so both cache types share the same created
			// or deleted text.
			if (mCreateCache) {
				msg = "The widgets cache has been successfully created.\n\nNOTE: In case your widgets are still not responding please reboot your device for the modifications to take effect.";
			}
			else {
				msg = "The widgets cache has been successfully deleted.";
			}
			
			AlertDialog.Builder builder = new AlertDialog.Builder(LXSettings.this);
			builder.setTitle("Disk caching");
			builder.setMessage(msg);
			builder.setNegativeButton("Ok", null);
			AlertDialog alert = builder.create();
			alert.show();
		}
		
		/**
		 * onPreExecute runs on the UI thread before doInBackground and creates the dialog that
		 * onPostExecute later dismisses through the shared field.
		 */
		@Override
		protected void onPreExecute() {
			
			String msg;
			if (mCreateCache) {
				msg = "Caching widgets..";
			}
			else {
				msg = "Deleting cache..";
			}
			
			mProgressDialog = new LXProgressDialog(LXSettings.this);
			mProgressDialog.setMessage(msg);
			// Making the dialog non-cancelable stops Back from hiding it while the background work
			// is still running.
			mProgressDialog.setCancelable(false);
			mProgressDialog.show();
		}
    }
}
