/*
 * An Android configuration screen that lets the user bind a newly placed home-screen AppWidget to
 * one of the app's stored widget layouts, plus static helpers over a single SharedPreferences
 * file. onCreate reads the AppWidget id from the launching intent and loads the stored widgets
 * once. It then shows them in a grid that the size checkbox can narrow to the AppWidget's own cell
 * size. A tap runs SaveConfigurationsTask, which shows a blocking progress dialog, saves the
 * mapping and redraws the AppWidget, then returns RESULT_OK. The static methods read and write
 * per-AppWidget keys (layout id, current screen, ready flag) and app-wide one-time flags in that
 * same preferences file.
 */
package net.norsano.android.launchx.free.widget;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.PixelFormat;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.norsano.android.launchx.free.LXWidgetAdapter;
import net.norsano.android.launchx.free.LaunchX;
import net.norsano.android.launchx.free.R;
import net.norsano.android.launchx.free.components.LXProgressDialog;
import net.norsano.android.launchx.free.db.LXWidget;

public class LXWidgetConfigure extends Activity {

	private static final String PREF_KEY_SHOW_ICONS_PACK_HELP = "show_icons_pack_help";
	private static final String PREF_KEY_SHOW_ANDROIDPIT_PROMOTION = "show_androidpit_promotion";
	private static final String PREF_KEY_SHOW_AMAZINGTEXT_DIALOG = "show_amazingtext_dialog";
	
	/**
	 * Update flags are booleans that default to true when absent; setFirstRunUpdate deletes every
	 * older update key and writes only the newest one, which is the only key isFirstRunUpdate
	 * reads.
	 */
	private static final String PREF_KEY_IS_FIRST_RUN = "launchx_is_first_run";
	private static final String PREF_KEY_UPDATE_CONTACTS_LOOKUP_KEY = "launchx_update_contacts_lookup_key";
	private static final String PREF_KEY_IS_FIRST_RUN_UPDATE_1_1_0 = "launchx_is_first_run_update_v1.1.0";
	private static final String PREF_KEY_IS_FIRST_RUN_UPDATE_1_2_0 = "launchx_is_first_run_update_v1.2.0";
	private static final String PREF_KEY_IS_FIRST_RUN_UPDATE_1_2_2 = "launchx_is_first_run_update_v1.2.2";
	private static final String PREF_KEY_IS_FIRST_RUN_UPDATE_1_3_0 = "launchx_is_first_run_update_v1.3.0";
	private static final String PREF_KEY_IS_FIRST_RUN_UPDATE_1_4_0 = "launchx_is_first_run_update_v1.4.0";
	private static final String PREF_KEY_IS_FIRST_RUN_UPDATE_1_4_1 = "launchx_is_first_run_update_v1.4.1";
	private static final String PREF_KEY_IS_FIRST_RUN_UPDATE_1_7_0 = "launchx_is_first_run_update_v1.7.0";
	private static final String PREF_KEY_IS_FIRST_RUN_UPDATE_1_7_2 = "launchx_is_first_run_update_v1.7.2";
	private static final String PREF_KEY_IS_FIRST_RUN_UPDATE_1_8_0 = "launchx_is_first_run_update_v1.8.0";
	private static final String PREF_KEY_IS_FIRST_RUN_UPDATE_1_9_2 = "launchx_is_first_run_update_v1.9.2";
	private static final String PREF_KEY_IS_FIRST_RUN_WIDGET_UPDATE_1_7_0 = "launchx_is_first_run_widget_update_v1.7.0";
	private static final String PREF_KEY_IS_FIRST_RUN_WIDGET_UPDATE_1_9_8 = "launchx_is_first_run_widget_update_v1.9.8";
	private static final String PREF_KEY_IS_FIRST_RUN_WIDGET_UPDATE_1_9_2 = "launchx_is_first_run_widget_update_v1.9.2";
	private static final String PREF_KEY_IS_FIRST_RUN_UPDATE_1_9_5 = "launchx_is_first_run_update_v1.9.5";
	private static final String PREF_KEY_IS_FIRST_RUN_UPDATE_1_9_6 = "launchx_is_first_run_update_v1.9.6";
	private static final String PREF_KEY_IS_FIRST_RUN_UPDATE_1_9_7 = "launchx_is_first_run_update_v1.9.7";
	private static final String PREF_KEY_IS_FIRST_RUN_UPDATE_1_9_8 = "launchx_is_first_run_update_v1.9.8";
	private static final String PREF_KEY_IS_FIRST_RUN_UPDATE_1_9_9 = "launchx_is_first_run_update_v1.9.9";
	
	private static final String PREF_KEY_SHOW_WIDGET_CREATED_MSG = "show_widget_created_msg";
	private static final String PREF_KEY_DONT_SHOW_CUSTOM_BACKGROUND_WARNING = "no_background_warning";
	private static final String PREF_KEY_SHOW_SCROLLABLE_WIDGETS_HELP = "show_scrollable_widgets_help";
	private static final String PREF_KEY_SHOW_WIDGET_XLARGE_ICON_SIZE_HELP = "show_widget_xlarge_icon_size_help";
	private static final String PREF_KEY_SHOW_WIDGET_SIZE_HELP = "show_widget_size_help";
	private static final String PREF_KEY_NEWSLETTER_SUBSCRIBED = "newsletter_subscribed";
	private static final String PREF_KEY_NEWSLETTER_NOT_NOW = "newsletter_not_now";
	private static final String PREF_KEY_IDT = "_idt_";

	/**
	 * Per-AppWidget key prefixes; the full key is the prefix followed by the decimal AppWidget id,
	 * so AppWidget 42 maps to "launchx_widget_id_42". removeAllAppWidgetPrefs finds these keys by
	 * prefix, so any new per-AppWidget key needs its prefix added there and in
	 * removeAppWidgetPrefs.
	 */
	private static final String PREF_APPWIDGET_READY_PREFIX = "launchx_appwidget_ready_";
	private static final String PREF_CURRENT_SCREEN_PREFIX = "launchx_current_screen_";
	private static final String PREF_WIDGET_ID_PREFIX = "launchx_widget_id_";
	
	/**
	 * Resolves to "net.norsano.android.launchx.free.PREFERENCES". Every helper in this class
	 * reads and writes this one file, so renaming it loses all saved mappings and flags.
	 */
	public static final String PREFERENCES_NAME = LaunchX.class.getPackage().getName() + ".PREFERENCES";
	
	/**
	 * Stays INVALID_APPWIDGET_ID until onCreate reads the launching intent; every result this
	 * activity sends carries it back to the host.
	 */
	private int mAppWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
	
	private GridView mWidgetsListView;
	/**
	 * Loaded once in onCreate; updateWidgetsList filters this list without reloading it, so edits
	 * made to the database while the screen is open are not shown.
	 */
	private List<LXWidget> mWidgetsList;
	private LXWidgetAdapter mWidgetAdapter;
	private LXProgressDialog mProgressDialog;
	/**
	 * Size code of the AppWidget being configured, resolved from its provider class, compared
	 * against each LXWidget's getWidgetSize when the checkbox filter is on.
	 */
	private int mWidgetSize;
	private CheckBox mWidgetSizeCheckbox;

	/**
	 * Back is consumed here rather than passed to the superclass so the activity can finish with
	 * RESULT_CANCELED plus the AppWidget id, telling the host that no layout was chosen; any other
	 * key falls through to the default handling.
	 */
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = false;
        switch (keyCode) {
        case KeyEvent.KEYCODE_BACK:
            Intent intent = new Intent();
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
            setResult(RESULT_CANCELED, intent);
            finish();
            handled = true;
            break;
        }
        if (handled) {
            return true;
        }
        // Be sure to call the super class.
        return super.onKeyDown(keyCode, event);
    }
	
	/**
	 * Order matters: the cancelled result is set before any UI work, so every exit path that does
	 * not reach SaveConfigurationsTask reports a cancel, and the early finish must come before
	 * setContentView because the layout lookups below would otherwise run for an invalid id.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Find the widget id from the intent.
		Intent intent = getIntent();
		if (intent != null) {
			Bundle extras = intent.getExtras();
		    if (extras != null) {
		        // A missing extra yields INVALID_APPWIDGET_ID, which triggers the bail-out below;
		        // a null intent or null extras also leave the field at that value.
		        mAppWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
		        Intent resultValue = new Intent();
		        resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
		        // Set as a default right away; only SaveConfigurationsTask.onPostExecute replaces
		        // it with RESULT_OK.
		        setResult(RESULT_CANCELED, resultValue);
		    }
		}

		// If they gave us an intent without the widget id, just bail.
		if (mAppWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
		    finish();
		    return;
		}

		setContentView(R.layout.widget_configure);
		
		//
		// Set title
		//
		this.setTitle(getString(R.string.launchx_app_name) + " - Select Widget");
		TextView subtitle = (TextView)findViewById(R.id.title_bar_sub_text);
		subtitle.setText("Select Widget");		
		
		mWidgetsListView = (GridView) findViewById(R.id.widgets_list);
		// The empty layout replaces the grid whenever the adapter has no items, including when the
		// size filter removes every widget.
		mWidgetsListView.setEmptyView(findViewById(R.id.widget_configure_empty_layout));
		
		// Set the "start LaunchX" button
		setupStartLaunchXButton();
		
		// Read from the database once and kept in mWidgetsList for all later filtering.
		mWidgetsList = LXWidget.getWidgetsFromDb(this);
		
		// Option to show only widgets of the same size
		mWidgetSize = getWidgetSizeFromAppWidget(this, mAppWidgetId);
		// The size code is mapped to display text only to label the checkbox, for example "Show
		// only 2x2 widgets" if the map holds that text for the code.
		String widgetSizeDescription = getWidgetSizeDescription(mWidgetSize);
		mWidgetSizeCheckbox = (CheckBox)findViewById(R.id.widget_configure_checkbox);
		mWidgetSizeCheckbox.setText("Show only " + widgetSizeDescription + " widgets");
		// Each toggle rebuilds the adapter from mWidgetsList, so no filtered state is kept between
		// toggles.
		mWidgetSizeCheckbox.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				updateWidgetsList();
			}
		});
		
		// First fill of the grid; the checkbox starts with the state set by the layout, so the
		// initial list is filtered only if that state is checked.
		updateWidgetsList();
	}

	/**
	 * Builds a fresh adapter each call: unchecked passes the full list itself, checked copies only
	 * entries whose size code equals mWidgetSize. Example: three widgets sized 4x1, 2x2, 4x1 with
	 * mWidgetSize of 4x1 gives a two-item grid.
	 */
	private void updateWidgetsList() {
		List<LXWidget> filteredList = mWidgetsList;
		
		if (mWidgetSizeCheckbox.isChecked()) {
			filteredList = new ArrayList<LXWidget>();
			
			for (int i = 0; i < mWidgetsList.size(); i++) {
				LXWidget lxWidget = mWidgetsList.get(i);
				if (lxWidget.getWidgetSize() == mWidgetSize) {
					filteredList.add(lxWidget);
				}
			}
		}
		
		// The final true argument is passed through to LXWidgetAdapter unchanged; the row layout
		// is shared with the app's other widget lists.
		mWidgetAdapter = new LXWidgetAdapter(this, R.layout.widgets_list_row, filteredList, true);
		mWidgetsListView.setAdapter(mWidgetAdapter);

		// Re-registered on each rebuild; the click handler reads the mWidgetAdapter field at click
		// time, so positions always resolve against the adapter currently shown.
		mWidgetsListView.setOnItemClickListener(new OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Get the widget's details
				LXWidget lxWidget = mWidgetAdapter.getItem(position);
				// Saving runs in an AsyncTask so the dialog can show while the preferences are
				// written and the AppWidget is redrawn.
				new SaveConfigurationsTask(lxWidget).execute();
			}
		});
	}
	
	/**
	 * Runs after onCreate has set the content view; the null check keeps this safe if no window is
	 * attached, and the 32-bit format is applied to whatever window the activity has.
	 */
	@Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        
        Window window = getWindow();
        if (window != null) {
            window.setFormat(PixelFormat.RGBA_8888);
        }
    }
	
	/**
	 * Set the "Start LaunchX" button
	 */
	private void setupStartLaunchXButton() {
		ListView startLaunchXListView = (ListView) findViewById(R.id.widget_configure_start_launchx_listview);
		// A one-row list built with SimpleAdapter: the single map's "title" value is bound to the
		// row's title TextView.
		List<Map<String, String>> data = new ArrayList<Map<String, String>>();
		Map<String, String> map = new HashMap<String, String>();
		map.put("title", "Start " + getResources().getString(R.string.launchx_app_name));
		data.add(map);
		
		SimpleAdapter simpleAdapter = new SimpleAdapter(this, data, R.layout. widget_configure_start_launchx_row,
				new String[] { "title" }, new int[] { R.id.widget_configure_start_launchx_row_title });
		startLaunchXListView.setAdapter(simpleAdapter);
		startLaunchXListView.setOnItemClickListener(new OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Opening the main activity does not configure the AppWidget, so the handler below
				// also ends this screen with a cancelled result.
				Intent intent = new Intent(LXWidgetConfigure.this, LaunchX.class);
				startActivity(intent);
				
				// Bail out (same as pressing back)
				Intent resultValue = new Intent();
                resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
                setResult(RESULT_CANCELED, resultValue);
                finish();
			}
		});
	}

	/**
	 * Gets the LXWidget's size from an AppWidget Id
	 */
	private static int getWidgetSizeFromAppWidget(Context context, int appWidgetId) {
		// Looks up the provider registered for this AppWidget id and converts its class name to a
		// size code through getWidgetSizeFromProviderClass.
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
		AppWidgetProviderInfo appWidgetProviderInfo = appWidgetManager.getAppWidgetInfo(appWidgetId);
		ComponentName componentName = appWidgetProviderInfo.provider;
		String className = componentName.getClassName();
		return LXWidgetConfigure.getWidgetSizeFromProviderClass(className);
	}
	
	/**
	 * Gets the LXWidget's size description from a size enum id
	 */
	private static String getWidgetSizeDescription(int widgetSizeValue) {
		// Plain map lookup from size code to label text; the label is used only in the checkbox
		// caption.
		return LXModes.WIDGET_SIZE_ID_TO_TEXT_MAP.get(widgetSizeValue);
	}
	
	/**
	 * Gets the LXWidget's size from a provider full class name
	 * Returns -1 if cannot find size by the className
	 */
	public static int getWidgetSizeFromProviderClass(String providerFullClassName) {
		// Exact, case-sensitive match against each provider's fully qualified class name; the
		// first match wins. Example: the name of LXWidgetProvider2x2 gives WIDGET_SIZE_2x2, and
		// any class not listed, including a subclass, leaves WIDGET_SIZE_INVALID.
		int widgetSize = LXModes.WIDGET_SIZE_INVALID;
		
		if (providerFullClassName.equals(LXWidgetProvider.class.getName())) {
			widgetSize = LXModes.WIDGET_SIZE_4x1;
		}
		else if (providerFullClassName.equals(LXWidgetProvider2x1.class.getName())) {
			widgetSize = LXModes.WIDGET_SIZE_2x1;
		}
		else if (providerFullClassName.equals(LXWidgetProvider2x2.class.getName())) {
			widgetSize = LXModes.WIDGET_SIZE_2x2;
		}
		else if (providerFullClassName.equals(LXWidgetProvider2x3.class.getName())) {
			widgetSize = LXModes.WIDGET_SIZE_2x3;
		}
		else if (providerFullClassName.equals(LXWidgetProvider3x1.class.getName())) {
			widgetSize = LXModes.WIDGET_SIZE_3x1;
		}
		else if (providerFullClassName.equals(LXWidgetProvider4x2.class.getName())) {
			widgetSize = LXModes.WIDGET_SIZE_4x2;
		}
		else if (providerFullClassName.equals(LXWidgetProvider4x3.class.getName())) {
			widgetSize = LXModes.WIDGET_SIZE_4x3;
		}
		else if (providerFullClassName.equals(LXWidgetProvider4x4.class.getName())) {
			widgetSize = LXModes.WIDGET_SIZE_4x4;
		}
		else if (providerFullClassName.equals(LXWidgetProvider3x2.class.getName())) {
			widgetSize = LXModes.WIDGET_SIZE_3x2;
		}
		else if (providerFullClassName.equals(LXWidgetProvider3x3.class.getName())) {
			widgetSize = LXModes.WIDGET_SIZE_3x3;
		}
		else if (providerFullClassName.equals(LXWidgetProvider5x1.class.getName())) {
			widgetSize = LXModes.WIDGET_SIZE_5x1;
		}
		else if (providerFullClassName.equals(LXWidgetProvider5x2.class.getName())) {
			widgetSize = LXModes.WIDGET_SIZE_5x2;
		}
		else if (providerFullClassName.equals(LXWidgetProvider5x3.class.getName())) {
			widgetSize = LXModes.WIDGET_SIZE_5x3;
		}
		
		return widgetSize;
	}
	
	/**
	 * Saves the LXWidget configurations and updates the
	 * AppWidget visually
	 */
	private void saveConfiguration(LXWidget selectedWidget) {
		// Steps in order: map the AppWidget to the chosen layout id, reset its screen to 0, flag
		// the main activity's widget list for refresh, then redraw screen 0 of the AppWidget with
		// the stored id.
		final AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(LXWidgetConfigure.this);
		long widgetId = selectedWidget.getId();
		// Saved before drawing: the stack/scrollable factories read the widget id from the prefs
		LXWidgetConfigure.saveWidgetId(LXWidgetConfigure.this, mAppWidgetId, widgetId);
		// Resetting to 0 means a reconfigured AppWidget always starts on its first screen,
		// matching the 0 passed to updateWidget below.
		LXWidgetConfigure.saveCurrentScreen(LXWidgetConfigure.this, mAppWidgetId, 0);
		LaunchX.markShouldRefreshWidgetsList();
		LXWidgetProviderMain.updateWidget(LXWidgetConfigure.this, appWidgetManager, mAppWidgetId, widgetId, 0, false, false);
	}
	
	/**
	 * Removes the preferences of an AppWidget
	 * @param context application's context
	 * @param appWidgetId widget id
	 */
	public static void removeAppWidgetPrefs(Context context, int appWidgetId) {
		//
		// Remove the saved preferences for the widget
		//
		SharedPreferences prefs = context.getSharedPreferences(LXWidgetConfigure.PREFERENCES_NAME, Activity.MODE_PRIVATE);
		// Removes all three per-AppWidget keys in one editor and one commit; keys that do not
		// exist are ignored by SharedPreferences, so calling this twice is harmless.
		Editor prefEditor = prefs.edit();
		prefEditor.remove(getCurrentScreenKey(appWidgetId));
		prefEditor.remove(getWidgetIdKey(appWidgetId));
		prefEditor.remove(PREF_APPWIDGET_READY_PREFIX + appWidgetId);
		prefEditor.commit();
	}

	/**
	 * Gets all the active AppWidget Ids that are attached to a given
	 * LXWidget id
	 * @param context application context
	 * @param widgetId LXWidget id
	 */
	public static List<Integer> getAppWidgetIdsByWidgetId(Context context, long widgetId) {
		// Only ids the system still reports as alive are checked, so stale mappings for deleted
		// AppWidgets are never returned. A missing mapping reads as -1, so passing -1 returns
		// every alive AppWidget that has none.
		List<Integer> systemAliveAppWidgetsIds = LXWidgetProviderMain.getSystemAliveAppWidgetsIds(context);
		SharedPreferences prefs = context.getSharedPreferences(LXWidgetConfigure.PREFERENCES_NAME, Activity.MODE_PRIVATE);
		List<Integer> appWidgetIds = new ArrayList<Integer>();
		
		for (int i = 0; i < systemAliveAppWidgetsIds.size(); i++) {
			int appWidgetId = systemAliveAppWidgetsIds.get(i);
			long prefWidgetId = prefs.getLong(PREF_WIDGET_ID_PREFIX + appWidgetId, -1L);
			if (prefWidgetId == widgetId) {
				appWidgetIds.add(appWidgetId);
			}
		}
		
		return appWidgetIds;
	}
	
	/**
	 * Removes all the AppWidget prefs that have the given Widget Id
	 */
	public static List<Integer> removeAppWidgetPrefsOfWidgetId(Context context, long widgetId) {
		// Same matching as getAppWidgetIdsByWidgetId, but each match is also cleared; each removal
		// commits on its own, so a failure part way leaves earlier removals in place.
		List<Integer> systemAliveAppWidgetsIds = LXWidgetProviderMain.getSystemAliveAppWidgetsIds(context);
		SharedPreferences prefs = context.getSharedPreferences(LXWidgetConfigure.PREFERENCES_NAME, Activity.MODE_PRIVATE);
		List<Integer> removedAppWidgetIds = new ArrayList<Integer>();
		
		for (int i = 0; i < systemAliveAppWidgetsIds.size(); i++) {
			int appWidgetId = systemAliveAppWidgetsIds.get(i);
			long prefWidgetId = prefs.getLong(PREF_WIDGET_ID_PREFIX + appWidgetId, -1L);
			if (prefWidgetId == widgetId) {
				// Clears the mapping, current screen and ready flag for this AppWidget before
				// recording its id in the returned list.
				removeAppWidgetPrefs(context, appWidgetId);
				removedAppWidgetIds.add(appWidgetId);
			}
		}
		
		return removedAppWidgetIds;
	}
	
	/**
	 * Removes all the AppWidget preferences
	 * @param context application context
	 */
	public static void removeAllAppWidgetPrefs(Context context) {
		// Unlike the per-id removers, this scans every stored key rather than only alive
		// AppWidgets, so mappings left by deleted AppWidgets are cleared too.
		SharedPreferences prefs = context.getSharedPreferences(LXWidgetConfigure.PREFERENCES_NAME, Activity.MODE_PRIVATE);
		Map<String, ?> allPrefs = prefs.getAll();
		Set<String> allKeys = allPrefs.keySet();
		List<String> keysToRemove = new ArrayList<String>();
		
		// Keys are gathered first and removed afterwards in a single editor, keeping the iteration
		// over the key set separate from the edits.
		for (String key : allKeys) {
			if (key.startsWith(PREF_WIDGET_ID_PREFIX)
					|| key.startsWith(PREF_CURRENT_SCREEN_PREFIX)
					|| key.startsWith(PREF_APPWIDGET_READY_PREFIX)) {
				keysToRemove.add(key);
			}
		}
		
		// One commit for all removals; app-wide flags that do not start with the three prefixes
		// are kept.
		Editor prefEditor = prefs.edit();
		for (String key : keysToRemove) {
			prefEditor.remove(key);
		}
		prefEditor.commit();
	}
	
	/**
	 * Gets all the active AppWidget Ids
	 * @param context application context
	 * @return a mapping between LXWidget ids and the number of AppWidgets showing them
	 */
	public static Map<Long, Integer> getAliveWidgetsIds(Context context) {
		// Counts how many alive AppWidgets show each layout id. Example: alive ids 5, 7, 9 with 5
		// and 7 mapped to 12 and 9 unmapped gives {12=2}.
		Map<Long, Integer> widgetIdsMap = new HashMap<Long, Integer>();
		List<Integer> systemAliveAppWidgetsIds = LXWidgetProviderMain.getSystemAliveAppWidgetsIds(context);
		SharedPreferences prefs = context.getSharedPreferences(LXWidgetConfigure.PREFERENCES_NAME, Activity.MODE_PRIVATE);
		
		for (int i = 0; i < systemAliveAppWidgetsIds.size(); i++) {
			int appWidgetId = systemAliveAppWidgetsIds.get(i);
			long prefWidgetId = prefs.getLong(PREF_WIDGET_ID_PREFIX + appWidgetId, -1L);
			// -1 is the read default for an unmapped AppWidget, so such AppWidgets are not
			// counted.
			if (prefWidgetId != -1L) {
				Integer count = widgetIdsMap.get(prefWidgetId);
				if (count == null) {
					count = 0;
				}
				// Integer is unboxed, incremented and boxed again before being stored back in the
				// map.
				count++;
				widgetIdsMap.put(prefWidgetId, count);
			}
		}
		
		return widgetIdsMap;
	}

	/**
	 * Writes whichever value is passed; the getter treats an unset key as true.
	 */
	public static void setIsShowIconsPackHelp(Context context, boolean value) {
		SharedPreferences prefs = context.getSharedPreferences(LXWidgetConfigure.PREFERENCES_NAME, Activity.MODE_PRIVATE);
		Editor prefEditor = prefs.edit();
		prefEditor.putBoolean(PREF_KEY_SHOW_ICONS_PACK_HELP, value);
		prefEditor.commit();
	}

	/**
	 * Defaults to true, so the help shows until setIsShowIconsPackHelp stores false.
	 */
	public static boolean isShowIconsPackHelp(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(LXWidgetConfigure.PREFERENCES_NAME, Activity.MODE_PRIVATE);
		return prefs.getBoolean(PREF_KEY_SHOW_ICONS_PACK_HELP, true);
	}
	
	/**
	 * Defaults to true until neverShowAndroidPITPromotion writes false; no method here sets it
	 * back to true.
	 */
	public static boolean isShowAndroidPITPromotion(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(LXWidgetConfigure.PREFERENCES_NAME, Activity.MODE_PRIVATE);
		return prefs.getBoolean(PREF_KEY_SHOW_ANDROIDPIT_PROMOTION, true);
	}
	
	public static void neverShowAndroidPITPromotion(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(LXWidgetConfigure.PREFERENCES_NAME, Activity.MODE_PRIVATE);
		Editor prefEditor = prefs.edit();
		prefEditor.putBoolean(PREF_KEY_SHOW_ANDROIDPIT_PROMOTION, false);
		prefEditor.commit();
	}

	/**
	 * Same pattern as the promotion flag: true when unset, and only the never-show method writes
	 * it.
	 */
	public static boolean isShowAmazingTextDialog(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(LXWidgetConfigure.PREFERENCES_NAME, Activity.MODE_PRIVATE);
		return prefs.getBoolean(PREF_KEY_SHOW_AMAZINGTEXT_DIALOG, true);
	}
	
	public static void neverShowAmazingTextDialog(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(LXWidgetConfigure.PREFERENCES_NAME, Activity.MODE_PRIVATE);
		Editor prefEditor = prefs.edit();
		prefEditor.putBoolean(PREF_KEY_SHOW_AMAZINGTEXT_DIALOG, false);
		prefEditor.commit();
	}

	/**
	 * False until setNewsletterSubscribed is called; no method here clears it.
	 */
	public static boolean isNewsletterSubscribed(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_NAME, Activity.MODE_PRIVATE);
		return prefs.getBoolean(PREF_KEY_NEWSLETTER_SUBSCRIBED, false);
	}
	
	public static void setNewsletterSubscribed(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_NAME, Activity.MODE_PRIVATE);
		Editor prefEditor = prefs.edit();
		prefEditor.putBoolean(PREF_KEY_NEWSLETTER_SUBSCRIBED, true);
		prefEditor.commit();
	}
	
	/**
	 * Returns 0L when nothing was stored; callers get the stored long back unchanged.
	 */
	public static long getNewsletterNotNow(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_NAME, Activity.MODE_PRIVATE);
		return prefs.getLong(PREF_KEY_NEWSLETTER_NOT_NOW, 0L);
	}
	
	public static void setNewsletterNotNow(Context context, long dateTime) {
		SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_NAME, Activity.MODE_PRIVATE);
		Editor prefEditor = prefs.edit();
		prefEditor.putLong(PREF_KEY_NEWSLETTER_NOT_NOW, dateTime);
		prefEditor.commit();
	}
	
	/**
	 * Returns 0L when the key was never written.
	 */
	public static long getIdt(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_NAME, Activity.MODE_PRIVATE);
		return prefs.getLong(PREF_KEY_IDT, 0L);
	}
	
	public static void setIdt(Context context, long idt) {
		SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_NAME, Activity.MODE_PRIVATE);
		Editor prefEditor = prefs.edit();
		prefEditor.putLong(PREF_KEY_IDT, idt);
		prefEditor.commit();
	}
	
	/**
	 * Key builders used by removeAppWidgetPrefs; the same concatenation is repeated inline
	 * elsewhere, so the formats must stay identical.
	 */
	private static String getCurrentScreenKey(int appWidgetId) {
		return PREF_CURRENT_SCREEN_PREFIX + appWidgetId;
	}

	private static String getWidgetIdKey(int appWidgetId) {
		return PREF_WIDGET_ID_PREFIX + appWidgetId;
	}
	
	/**
	 * The AppWidget id forms the key; saveConfiguration passes mAppWidgetId here.
	 */
	public static int getCurrentScreen(Context context, int appWidgetId) {
		return getPreference(context, PREF_CURRENT_SCREEN_PREFIX, appWidgetId, 0);
	}

	/**
	 * The long default -1L selects the long overload, reading with getLong to match the putLong
	 * done by saveWidgetId; -1 means no layout is mapped.
	 */
	public static long getWidgetId(Context context, int appWidgetId) {
		return getPreference(context, PREF_WIDGET_ID_PREFIX, appWidgetId, -1L);
	}

	/**
	 * The int screen argument selects the putInt overload of savePreference.
	 */
	public static void saveCurrentScreen(Context context, int appWidgetId, int screen) {
		savePreference(context, PREF_CURRENT_SCREEN_PREFIX, appWidgetId, screen);
	}

	/**
	 * The long argument selects the putLong overload; saveConfiguration calls this before
	 * redrawing.
	 */
	public static void saveWidgetId(Context context, int appWidgetId, long widgetId) {
		savePreference(context, PREF_WIDGET_ID_PREFIX, appWidgetId, widgetId);
	}
	
	/**
	 * The flag is never set back to false here; it is cleared only by the removal methods above.
	 */
	public static void saveReadyAppWidget(Context context, int appWidgetId) {
		SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_NAME, Activity.MODE_PRIVATE);
		Editor prefEditor = prefs.edit();
		prefEditor.putBoolean(PREF_APPWIDGET_READY_PREFIX + appWidgetId, true);
		prefEditor.commit();
	}
	
	/**
	 * False for any AppWidget whose flag was never saved or has been removed.
	 */
	public static boolean isReadyAppWidget(Context context, int appWidgetId) {
		SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_NAME, Activity.MODE_PRIVATE);
		return prefs.getBoolean(PREF_APPWIDGET_READY_PREFIX + appWidgetId, false);
	}
	
	public static boolean isShowWidgetCreatedMsg(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_NAME, Activity.MODE_PRIVATE);
		return prefs.getBoolean(PREF_KEY_SHOW_WIDGET_CREATED_MSG, true);
	}

	public static void neverShowWidgetCreatedMsg(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_NAME, Activity.MODE_PRIVATE);
		Editor prefEditor = prefs.edit();
		prefEditor.putBoolean(PREF_KEY_SHOW_WIDGET_CREATED_MSG, false);
		prefEditor.commit();
	}
	
	/**
	 * The stored key holds the negated value, so an unset key reads false and the warning shows.
	 * Example: setShowBackgroundWarning(false) stores true, and this then returns false.
	 */
	public static boolean isShowBackgroundWarning(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_NAME, Activity.MODE_PRIVATE);
		return !prefs.getBoolean(PREF_KEY_DONT_SHOW_CUSTOM_BACKGROUND_WARNING, false);
	}

	public static boolean isShowScrollableWidgetsHelp(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_NAME, Activity.MODE_PRIVATE);
		return prefs.getBoolean(PREF_KEY_SHOW_SCROLLABLE_WIDGETS_HELP, true);
	}

	public static void neverShowScrollableWidgetsHelp(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_NAME, Activity.MODE_PRIVATE);
		Editor prefEditor = prefs.edit();
		prefEditor.putBoolean(PREF_KEY_SHOW_SCROLLABLE_WIDGETS_HELP, false);
		prefEditor.commit();
	}

	public static boolean isShowWidgetXLargeIconSizeHelp(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_NAME, Activity.MODE_PRIVATE);
		return prefs.getBoolean(PREF_KEY_SHOW_WIDGET_XLARGE_ICON_SIZE_HELP, true);
	}
	
	public static void neverShowWidgetXLargeIconSizeHelp(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_NAME, Activity.MODE_PRIVATE);
		Editor prefEditor = prefs.edit();
		prefEditor.putBoolean(PREF_KEY_SHOW_WIDGET_XLARGE_ICON_SIZE_HELP, false);
		prefEditor.commit();
	}

	public static boolean isShowWidgetSizeHelp(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_NAME, Activity.MODE_PRIVATE);
		return prefs.getBoolean(PREF_KEY_SHOW_WIDGET_SIZE_HELP, true);
	}
	
	public static void neverShowWidgetSizeHelp(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_NAME, Activity.MODE_PRIVATE);
		Editor prefEditor = prefs.edit();
		prefEditor.putBoolean(PREF_KEY_SHOW_WIDGET_SIZE_HELP, false);
		prefEditor.commit();
	}
	
	/**
	 * Stores the inverse of show to match the inverted key read by isShowBackgroundWarning.
	 */
	public static void setShowBackgroundWarning(Context context, boolean show) {
		SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_NAME, Activity.MODE_PRIVATE);
		Editor prefEditor = prefs.edit();
		prefEditor.putBoolean(PREF_KEY_DONT_SHOW_CUSTOM_BACKGROUND_WARNING, !show);
		prefEditor.commit();
	}
	
	/**
	 * True until setFirstRun stores a value; the caller decides when to clear it.
	 */
	public static boolean isFirstRun(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_NAME, Activity.MODE_PRIVATE);
		return prefs.getBoolean(PREF_KEY_IS_FIRST_RUN, true);
	}

	public static void setFirstRun(Context context, boolean firstRun) {
		SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_NAME, Activity.MODE_PRIVATE);
		Editor prefEditor = prefs.edit();
		prefEditor.putBoolean(PREF_KEY_IS_FIRST_RUN, firstRun);
		prefEditor.commit();
	}

	/**
	 * Reads only the newest update key, so a device that cleared an older key still counts as a
	 * first run after this update.
	 */
	public static boolean isFirstRunUpdate(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_NAME, Activity.MODE_PRIVATE);
		return prefs.getBoolean(PREF_KEY_IS_FIRST_RUN_UPDATE_1_9_9, true);
	}

	/**
	 * All older update keys are removed in the same commit that writes the newest one, so only one
	 * update flag remains stored.
	 */
	public static void setFirstRunUpdate(Context context, boolean firstRun) {
		SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_NAME, Activity.MODE_PRIVATE);
		Editor prefEditor = prefs.edit();
		
		prefEditor.remove(PREF_KEY_IS_FIRST_RUN_UPDATE_1_1_0);
		prefEditor.remove(PREF_KEY_IS_FIRST_RUN_UPDATE_1_2_0);
		prefEditor.remove(PREF_KEY_IS_FIRST_RUN_UPDATE_1_2_2);
		prefEditor.remove(PREF_KEY_IS_FIRST_RUN_UPDATE_1_3_0);
		prefEditor.remove(PREF_KEY_IS_FIRST_RUN_UPDATE_1_4_0);
		prefEditor.remove(PREF_KEY_IS_FIRST_RUN_UPDATE_1_4_1);
		prefEditor.remove(PREF_KEY_IS_FIRST_RUN_UPDATE_1_7_0);
		prefEditor.remove(PREF_KEY_IS_FIRST_RUN_UPDATE_1_7_2);
		prefEditor.remove(PREF_KEY_IS_FIRST_RUN_UPDATE_1_8_0);
		prefEditor.remove(PREF_KEY_IS_FIRST_RUN_UPDATE_1_9_2);
		prefEditor.remove(PREF_KEY_IS_FIRST_RUN_UPDATE_1_9_5);
		prefEditor.remove(PREF_KEY_IS_FIRST_RUN_UPDATE_1_9_6);
		prefEditor.remove(PREF_KEY_IS_FIRST_RUN_UPDATE_1_9_7);
		prefEditor.remove(PREF_KEY_IS_FIRST_RUN_UPDATE_1_9_8);
		prefEditor.putBoolean(PREF_KEY_IS_FIRST_RUN_UPDATE_1_9_9, firstRun);
		
		prefEditor.commit();
	}
	
	/**
	 * Widget update flags are kept separately from the general update flags and are not touched by
	 * setFirstRunUpdate.
	 */
	public static boolean isFirstRunWidgetUpdate_v1_7_0(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_NAME, Activity.MODE_PRIVATE);
		return prefs.getBoolean(PREF_KEY_IS_FIRST_RUN_WIDGET_UPDATE_1_7_0, true);
	}

	public static void setFirstRunWidgetUpdate_v1_7_0(Context context, boolean firstRun) {
		SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_NAME, Activity.MODE_PRIVATE);
		Editor prefEditor = prefs.edit();
		prefEditor.putBoolean(PREF_KEY_IS_FIRST_RUN_WIDGET_UPDATE_1_7_0, firstRun);
		prefEditor.commit();
	}

	public static boolean isFirstRunWidgetUpdate_v1_9_8(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_NAME, Activity.MODE_PRIVATE);
		return prefs.getBoolean(PREF_KEY_IS_FIRST_RUN_WIDGET_UPDATE_1_9_8, true);
	}

	public static void setFirstRunWidgetUpdate_v1_9_8(Context context, boolean firstRun) {
		SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_NAME, Activity.MODE_PRIVATE);
		Editor prefEditor = prefs.edit();
		prefEditor.putBoolean(PREF_KEY_IS_FIRST_RUN_WIDGET_UPDATE_1_9_8, firstRun);
		prefEditor.commit();
	}

	public static boolean isFirstRunWidgetUpdate_v1_9_2(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_NAME, Activity.MODE_PRIVATE);
		return prefs.getBoolean(PREF_KEY_IS_FIRST_RUN_WIDGET_UPDATE_1_9_2, true);
	}

	public static void setFirstRunWidgetUpdate_v1_9_2(Context context, boolean firstRun) {
		SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_NAME, Activity.MODE_PRIVATE);
		Editor prefEditor = prefs.edit();
		prefEditor.putBoolean(PREF_KEY_IS_FIRST_RUN_WIDGET_UPDATE_1_9_2, firstRun);
		prefEditor.commit();
	}
	
	/**
	 * Stores a request flag; shouldUpdateContactsLookupKey returns false until this writes true.
	 */
	public static void setUpdateContactsLookupKey(Context context, boolean requestUpdate) {
		SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_NAME, Activity.MODE_PRIVATE);
		Editor prefEditor = prefs.edit();
		prefEditor.putBoolean(PREF_KEY_UPDATE_CONTACTS_LOOKUP_KEY, requestUpdate);
		prefEditor.commit();
	}
	
	public static boolean shouldUpdateContactsLookupKey(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_NAME, Activity.MODE_PRIVATE);
		return prefs.getBoolean(PREF_KEY_UPDATE_CONTACTS_LOOKUP_KEY, false);
	}

	/**
	 * Shared by the per-AppWidget getters: builds prefix plus id and reads it as a long, returning
	 * the default when absent.
	 */
	private static long getPreference(Context context, String prefPrefix, int appWidgetId, long defaultValue) {
		SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_NAME, Activity.MODE_PRIVATE);
		String key = prefPrefix + appWidgetId;
		return prefs.getLong(key, defaultValue);
	}
	
	/**
	 * Same key building as the long version but reads with getInt; Java picks the overload from
	 * the type of the default argument.
	 */
	private static int getPreference(Context context, String prefPrefix, int appWidgetId, int defaultValue) {
		SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_NAME, Activity.MODE_PRIVATE);
		String key = prefPrefix + appWidgetId;
		return prefs.getInt(key, defaultValue);
	}

	/**
	 * Each call opens its own editor and commits synchronously, so two consecutive saves, as in
	 * saveConfiguration, are two separate disk writes.
	 */
	private static void savePreference(Context context, String prefPrefix, int appWidgetId, long value) {
		SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_NAME, Activity.MODE_PRIVATE);
		Editor prefEditor = prefs.edit();
		String key = prefPrefix + appWidgetId;
		prefEditor.putLong(key, value);
		prefEditor.commit();
	}
	
	/**
	 * Writes an int under prefix plus id; used for the current screen.
	 */
	private static void savePreference(Context context, String prefPrefix, int appWidgetId, int value) {
		SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_NAME, Activity.MODE_PRIVATE);
		Editor prefEditor = prefs.edit();
		String key = prefPrefix + appWidgetId;
		prefEditor.putInt(key, value);
		prefEditor.commit();
	}

	/**
	 * Inner class, so it reads and writes the activity's mAppWidgetId and mProgressDialog; the
	 * chosen widget is passed in once at construction.
	 */
	private class SaveConfigurationsTask extends AsyncTask<Void, Void, Void> {
		
		private LXWidget mWidget;
		
		public SaveConfigurationsTask(LXWidget lxWidget) {
			mWidget = lxWidget;
		}
		
		/**
		 * Runs saveConfiguration off the main thread, after onPreExecute has shown the dialog.
		 */
		@Override
		protected Void doInBackground(Void... args) {
			saveConfiguration(mWidget);
			return null;
		}

		/**
		 * Runs on the main thread after the save; the dialog is dismissed before finishing, and
		 * the result is switched to RESULT_OK only here.
		 */
		@Override
		protected void onPostExecute(Void result) {
			try {
				mProgressDialog.dismiss();
			}
			catch (Exception e) {
				// Failures to dismiss the dialog are ignored
			}

			// The host needs the same AppWidget id in the result to accept the configuration.
			Intent resultValue = new Intent();
	        resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
	        setResult(RESULT_OK, resultValue);
	        finish();
		}
		
		/**
		 * Runs on the main thread before doInBackground; setCancelable(false) keeps Back from
		 * dismissing the dialog while saving runs.
		 */
		@Override
		protected void onPreExecute() {
			mProgressDialog = new LXProgressDialog(LXWidgetConfigure.this);
            mProgressDialog.setMessage("Loading widget content..");
    		mProgressDialog.setCancelable(false);
            mProgressDialog.show();
		}
		
	}
}
