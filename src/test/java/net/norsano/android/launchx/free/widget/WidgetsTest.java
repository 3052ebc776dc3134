/*
 * Drives the app's widget providers through HomeScreen the way a launcher would. fixture fills the
 * package manager, the app's own databases, a contacts provider and two shortcuts, and records
 * every added item in the static ITEMS list. widget saves a widget row and its items by index into
 * ITEMS, so fixture has to run first. place binds an AppWidget id to a provider and picks the
 * saved widget in the configure activity. The tests then read the view built from the provider's
 * last RemoteViews, click views to capture the started activity or service, and run
 * LXActionService by hand. SettingsTest reuses fixture, widget, place and first.
 */
package net.norsano.android.launchx.free.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RemoteViewsService;
import android.widget.StackView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import net.norsano.android.launchx.free.LXActionActivity;
import net.norsano.android.launchx.free.LXActionService;
import net.norsano.android.launchx.free.LXSettings;
import net.norsano.android.launchx.free.LXWidgetAdapter;
import net.norsano.android.launchx.free.LXWidgetEditor;
import net.norsano.android.launchx.free.LaunchX;
import net.norsano.android.launchx.free.R;
import net.norsano.android.launchx.free.db.ContactsDb;
import net.norsano.android.launchx.free.db.InstalledApplicationsDb;
import net.norsano.android.launchx.free.db.LXIconsPack;
import net.norsano.android.launchx.free.db.LXApplication;
import net.norsano.android.launchx.free.db.LXItem;
import net.norsano.android.launchx.free.db.LXShortcut;
import net.norsano.android.launchx.free.db.LXWidget;
import net.norsano.android.launchx.free.db.ShortcutsDb;
import net.norsano.android.launchx.free.db.WidgetsDb;
import net.norsano.android.launchx.free.db.WidgetsItemsDb;
import net.norsano.android.launchx.free.host.ContactsProviderStandIn;
import net.norsano.android.launchx.free.host.HomeScreen;
import net.norsano.android.launchx.free.widget.scrollable.HWidgetService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** The home-screen widgets (W1-W10), placed and used the way a home screen does. */
@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {

	/**
	 * Each label gives a package com.example.<label in lower case> with one activity
	 * <package>.Main, so "Mail" becomes com.example.mail.Main.
	 */
	static final String[] APPS = { "Mail", "Maps", "Notes", "Music", "Clock", "Photos", "Chat", "Files" };
	/** The items a user has added, in this order: apps, then "Ann" (direct call), "Web", "Bob" (actions dialog), "Dial". */
	static final List<LXItem> ITEMS = new ArrayList<LXItem>();

	/**
	 * Each test gets the shared Robolectric application, and the fixture writes into its databases
	 * and files.
	 */
	private final Application context = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() {
		fixture(context);
	}

	/** Installed apps (imported as the app picker does), two contacts and two shortcuts (as the items editor adds them). */
	static void fixture(Context context) {
		// AsyncTasks run inline on the calling thread, so database and cache work started by a tap
		// or an update is done before the next assertion.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		LXWidgetProviderMain.updateAllWidgets(context, true, false, false); // no widget cached in memory from an earlier test
		// ITEMS is static and shared with SettingsTest, so it is emptied on each call to keep the
		// indexes at 0 to 11: apps 0-7, then the first contact (8), its shortcut (9), the second
		// contact (10) and its shortcut (11).
		ITEMS.clear();
		PackageManager pm = context.getPackageManager();
		InstalledApplicationsDb apps = new InstalledApplicationsDb(context).open();
		for (String name : APPS) {
			ActivityInfo ai = new ActivityInfo();
			ai.packageName = "com.example." + name.toLowerCase();
			ai.name = ai.packageName + ".Main";
			ai.nonLocalizedLabel = name;
			// Exported, with a package and application info of its own, so the activity can be
			// resolved and started from outside the app, as a widget tap does.
			ai.exported = true;
			ai.applicationInfo = new ApplicationInfo();
			ai.applicationInfo.packageName = ai.packageName;
			PackageInfo pi = new PackageInfo();
			pi.packageName = ai.packageName;
			pi.applicationInfo = ai.applicationInfo;
			pi.activities = new ActivityInfo[] { ai };
			shadowOf(pm).installPackage(pi);
			ResolveInfo ri = new ResolveInfo();
			ri.activityInfo = ai;
			// The ResolveInfo is registered for an explicit MAIN/LAUNCHER intent aimed at this one
			// activity, and the same ResolveInfo is handed to createFromResolveInfo below.
			shadowOf(pm).addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
					.setClassName(ai.packageName, ai.name), ri);
			// The id returned by addApplication becomes the item's id, which is what the widget
			// items refer to.
			ITEMS.add(new LXItem(apps.addApplication(LXApplication.createFromResolveInfo(ri, pm)), LXItem.TYPE_APPLICATION, null, null));
		}
		apps.close();
		// The provider is registered under ContactsContract.AUTHORITY, so the app's contact
		// queries reach it.
		ContactsProviderStandIn people = Robolectric.setupContentProvider(ContactsProviderStandIn.class, ContactsContract.AUTHORITY);
		ContactsDb contacts = new ContactsDb(context).open();
		ShortcutsDb shortcuts = new ShortcutsDb(context).open();
		Bitmap icon = Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888);
		// Each row holds a name, a phone number, a value parsed with Integer.parseInt and stored
		// with the contact, and the URI that the contact's shortcut opens.
		String[][] rows = { { "Ann", "5550101", "4", "http://example.com/" }, { "Bob", "5550202", "0", "tel:5550303" } };
		for (String[] row : rows) {
			long contactId = people.addContact(row[0], "key-" + row[0]);
			long phoneId = people.addPhone(contactId, row[1], ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE);
			// The contact and phone ids come from the provider above, and the lookup key is "key-"
			// plus the name, the same key given to addContact on the provider.
			ITEMS.add(new LXItem(contacts.addContact(contactId, phoneId, row[0], row[1], Integer.parseInt(row[2]), "key-" + row[0]),
					LXItem.TYPE_CONTACT, null, null));
			String uri = new Intent(Intent.ACTION_VIEW, Uri.parse(row[3])).toUri(Intent.URI_INTENT_SCHEME);
			// The contact is added before its shortcut, so the first row fills indexes 8 and 9 and
			// the second fills 10 and 11.
			ITEMS.add(new LXItem(shortcuts.addShortcut(new LXShortcut(0, row[0].equals("Ann") ? "Web" : "Dial", uri, icon)),
					LXItem.TYPE_SHORTCUT, null, null));
		}
		contacts.close();
		shortcuts.close();
	}

	/** A widget as the editor saves it: its row (names, settings button, 70 % background, given buttons opacity), then its items. */
	static long widget(Context context, String name, int size, int icons, int rows, int type, int screenSelection,
			int buttonsOpacity, int... itemIndexes) {
		WidgetsDb widgetsDb = new WidgetsDb(context).open();
		// The type is passed as two flags, type == 1 and type == 2, so 0 sets neither. The tests
		// use 0 for a normal widget, 1 for a scrollable one and 2 for a stack, and screenSelection
		// 0, 1 and 2 for arrows, direct dots and no controls.
		long id = widgetsDb.addWidget(name, size, icons, rows, 1, screenSelection, true, true, 70, buttonsOpacity,
				0xFF000000, false, LXWidgetResources.WIDGET_BG_DARK_BLUE, type == 1, type == 2, true, 0, 0, false, false, null);
		widgetsDb.close();
		List<LXItem> list = new ArrayList<LXItem>();
		// Indexes point into ITEMS, and their order here is the order the widget shows the items
		// in.
		for (int i : itemIndexes) {
			list.add(ITEMS.get(i));
		}
		WidgetsItemsDb itemsDb = new WidgetsItemsDb(context).open();
		itemsDb.addWidgetItems(id, list);
		itemsDb.close();
		return id;
	}

	/**
	 * Gives the indexes 0 to n-1, so first(4) is {0, 1, 2, 3}, the first four apps. first(12)
	 * covers all 12 fixture items.
	 */
	static int[] first(int n) {
		int[] indexes = new int[n];
		for (int i = 0; i < n; i++) {
			indexes[i] = i;
		}
		return indexes;
	}

	private long widget(String name, int size, int icons, int rows, int type, int screenSelection, int... itemIndexes) {
		// Buttons opacity is fixed at 40, which the w2 test checks as alpha 0x66.
		return widget(context, name, size, icons, rows, type, screenSelection, 40, itemIndexes);
	}

	/** The user drops a provider's widget on the home screen and picks the saved widget in LXWidgetConfigure. */
	static int place(Context context, Class<?> provider, long widgetId) throws Exception {
		int appWidgetId = HomeScreen.bind(context, provider);
		// configure returns after setup and idling, so the grid is already filled with the saved
		// widgets.
		GridView grid = HomeScreen.configure(context, appWidgetId).get().findViewById(R.id.widgets_list);
		for (int i = 0; i < grid.getCount(); i++) {
			// The saved widget is found by id rather than by position. If it is not listed nothing
			// is tapped, and the AppWidget id stays bound but not configured.
			if (((LXWidget) grid.getItemAtPosition(i)).getId() == widgetId) {
				HomeScreen.tapRow(grid, i);
			}
		}
		return appWidgetId;
	}

	private View view(int appWidgetId) {
		return HomeScreen.view(context, appWidgetId);
	}

	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	private static int visibility(View root, int id) {
		return root.findViewById(id).getVisibility();
	}

	/** The opacity of an image view's drawable: a shape's colour, or a placeholder image's corner pixel. */
	private static int alpha(View root, int imageViewId) {
		Drawable d = ((ImageView) root.findViewById(imageViewId)).getDrawable();
		// The unsigned shift keeps only the top byte as 0-255. 70 % becomes 0.7 × 255 = 178.5,
		// stored as 0xB3, and a signed shift would turn 0xFF into -1.
		return (d instanceof BitmapDrawable ? ((BitmapDrawable) d).getBitmap().getPixel(0, 0)
				: ((GradientDrawable) d).getColor().getDefaultColor()) >>> 24;
	}

	/** What the view's click starts: an activity, or else a service (the widget's PendingIntents). */
	private Intent click(View root, int id) {
		root.findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// getNextStartedActivity consumes the queue, so each call returns the next start. An
		// activity wins over a service when both were started.
		Intent started = shadowOf(context).getNextStartedActivity();
		return started != null ? started : shadowOf(context).getNextStartedService();
	}

	/** The host runs the service a widget button started (page change, refresh). */
	private void run(Intent serviceIntent) {
		// Only create and onStartCommand (flags 0, start id 1) run; nothing is bound or destroyed,
		// and the assertions read what the command left behind.
		Robolectric.buildService(LXActionService.class, serviceIntent).create().startCommand(0, 1);
	}

	@Test
	public void providersDeclareTheirSizesSpansAndTheConfigureActivity() throws Exception {
		// Pixel sizes in the provider XML scale with the display density.
		float density = context.getResources().getDisplayMetrics().density;
		for (int size : LXModes.WIDGET_SIZES) {
			AppWidgetProviderInfo info = HomeScreen.providerInfo(context, LXModes.WIDGET_SIZE_TO_PROVIDER_CLASS_MAP.get(size));
			assertEquals(LXWidgetConfigure.class.getName(), info.configure.getClassName());
			assertEquals(size, LXWidgetConfigure.getWidgetSizeFromProviderClass(info.provider.getClassName()));
			// The expected minimum is 70 dp per cell less 30, so a span of 4 gives 250 dp, which
			// is 250 px at density 1.
			assertEquals(Math.round((70 * LXModes.getSpanX(size) - 30) * density), info.minWidth);
			assertEquals(Math.round((70 * LXModes.getSpanY(size) - 30) * density), info.minHeight);
		}
	}

	@Test
	public void w1_configureListsSavedWidgetsFiltersBySizeAndBindsThePick() throws Exception {
		// Two saved widgets have size 42 (4x2) and one has 22, so the list shows 3 before the size
		// filter and 2 after it.
		long wide = widget("Wide", 42, 4, 2, 0, 0, first(4));
		widget("Small", 22, 2, 2, 0, 0, first(2));
		long other = widget("Other", 42, 4, 2, 0, 0, 5, 6);
		int appWidgetId = HomeScreen.bind(context, LXWidgetProvider4x2.class);
		Activity configure = HomeScreen.configure(context, appWidgetId).get();
		GridView grid = configure.findViewById(R.id.widgets_list);
		CheckBox sizeOnly = configure.findViewById(R.id.widget_configure_checkbox);
		assertEquals(3, grid.getCount());
		assertEquals("Show only 4x2 widgets", sizeOnly.getText().toString());

		sizeOnly.performClick();
		assertEquals(2, grid.getCount());
		// The order of the two 4x2 widgets is not assumed, so the one to tap is found by its id.
		int pick = ((LXWidget) grid.getItemAtPosition(0)).getId() == other ? 0 : 1;
		assertEquals(wide, ((LXWidget) grid.getItemAtPosition(1 - pick)).getId());
		HomeScreen.tapRow(grid, pick);

		assertEquals(Activity.RESULT_OK, shadowOf(configure).getResultCode());
		assertEquals(appWidgetId, shadowOf(configure).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
		assertTrue(configure.isFinishing());
		assertEquals(other, LXWidgetConfigure.getWidgetId(context, appWidgetId));
		// "Other" holds items 5 and 6, so its first cell shows Photos.
		assertEquals("Photos", text(view(appWidgetId), R.id.w_row_1_name_1));
	}

	@Test
	public void w1_startRowOpensLaunchXAndBackCancels() throws Exception {
		widget("Wide", 41, 4, 1, 0, 0, first(4));
		int appWidgetId = HomeScreen.bind(context, LXWidgetProvider.class);
		Activity configure = HomeScreen.configure(context, appWidgetId).get();
		ListView start = configure.findViewById(R.id.widget_configure_start_launchx_listview);
		assertEquals("Start Launch-X", text(start.getAdapter().getView(0, null, start), R.id.widget_configure_start_launchx_row_title));
		// Tapping the start row launches LaunchX and finishes the configure activity with
		// RESULT_CANCELED, binding nothing.
		start.performItemClick(start.getAdapter().getView(0, null, start), 0, 0);
		assertEquals(LaunchX.class.getName(), shadowOf(configure).getNextStartedActivity().getComponent().getClassName());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(configure).getResultCode());
		assertTrue(configure.isFinishing());

		configure = HomeScreen.configure(context, appWidgetId).get();
		// Back cancels as well, and no saved widget is recorded for the AppWidget id, so
		// getWidgetId returns -1.
		configure.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(Activity.RESULT_CANCELED, shadowOf(configure).getResultCode());
		assertTrue(configure.isFinishing());
		assertEquals(-1L, LXWidgetConfigure.getWidgetId(context, appWidgetId));
	}

	@Test
	public void w1_w10_bindingAndRemovingRefreshLaunchXsHomeScreenCounts() throws Exception {
		long id = widget("Wide", 42, 4, 2, 0, 0, first(4));
		LXWidgetConfigure.setFirstRunUpdate(context, false);
		ActivityController<LaunchX> launchX = Robolectric.buildActivity(LaunchX.class).setup();
		GridView list = launchX.get().findViewById(R.id.widgets_list);
		assertEquals(0, ((LXWidgetAdapter) list.getAdapter()).getAliveWidgetCount(id));

		int appWidgetId = place(context, LXWidgetProvider4x2.class, id);
		// LaunchX is paused and resumed before the count is read, as when the user comes back from
		// the home screen.
		launchX.pause().resume();
		assertEquals(1, ((LXWidgetAdapter) list.getAdapter()).getAliveWidgetCount(id));

		// The user removes it from the home screen: the system tells the provider.
		new LXWidgetProvider4x2().onReceive(context, new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED)
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId));
		assertEquals(-1L, LXWidgetConfigure.getWidgetId(context, appWidgetId));
		launchX.pause().resume();
		assertEquals(0, ((LXWidgetAdapter) list.getAdapter()).getAliveWidgetCount(id));
	}

	@Test
	public void w2_normalWidgetDrawsNamesIconsBackgroundAndControls() throws Exception {
		// Size 42 with 4 icons in 2 rows gives 8 items a screen, so ten items need two screens.
		int appWidgetId = place(context, LXWidgetProvider4x2.class, widget("Wide", 42, 4, 2, 0, 0, first(10)));
		View v = view(appWidgetId);
		assertEquals("Mail", text(v, R.id.w_row_1_name_1));
		// Row 2 starts at item 4 (Clock) and ends at item 7 (Files), the last of the first screen.
		assertEquals("Clock", text(v, R.id.w_row_2_name_1));
		assertEquals("Files", text(v, R.id.w_row_2_name_4));
		assertNotNull(((ImageView) v.findViewById(R.id.w_row_2_icon_1)).getDrawable());
		// Only four cells a row and two rows are used, so cell 5 and row 3 are GONE.
		assertEquals(View.GONE, visibility(v, R.id.w_row_1_cell_5));
		assertEquals(View.GONE, visibility(v, R.id.widget_row_3_layout));
		assertEquals(0xB3, alpha(v, R.id.widget_background)); // 70 %
		assertEquals(0x66, alpha(v, R.id.widget_right_screen_btn)); // buttons at 40 %
		assertEquals(View.VISIBLE, visibility(v, R.id.widget_settings_btn));
		assertEquals(View.VISIBLE, visibility(v, R.id.widget_screen_dot_2)); // 10 items, 8 a screen
		assertEquals(View.GONE, visibility(v, R.id.widget_screen_dot_3));
		assertEquals(View.GONE, visibility(v, R.id.widget_direct_screen_dots_layout));
	}

	@Test
	public void w2_aWidgetWhoseGoIconsPackWasUninstalledShowsTheAppsIcons() throws Exception {
		long id = widget("Themed", 41, 4, 1, 0, 0, first(2));
		LXWidget saved = LXWidget.getWidgetFromDb(context, id); // as the editor saves a picked pack
		// The pack names a package that was never installed, and the widget is expected to fall
		// back to the apps' own icons.
		saved.setIconsPack(new LXIconsPack("com.example.gone", LXIconsPack.TYPE_GO_LAUNCHER, "Gone"));
		WidgetsDb.updateWidget(context, saved);
		View v = view(place(context, LXWidgetProvider.class, id));
		assertEquals("Maps", text(v, R.id.w_row_1_name_2));
		assertNotNull(((ImageView) v.findViewById(R.id.w_row_1_icon_2)).getDrawable());
	}

	@Test
	public void w2_screenControlsFollowTheSelectionMethodInEachSize() throws Exception {
		// 3x2 with direct dots holds 6 items a screen, so 9 items make two screens: dot 2 is
		// shown, dot 3 is not, and the arrows and arrow dots are hidden.
		int direct = place(context, LXWidgetProvider3x2.class, widget("Direct", 32, 3, 2, 0, 1, first(9)));
		// 5x1 with no screen controls shows 5 items, ending with item 4 (Clock), and keeps only
		// the settings button.
		int none = place(context, LXWidgetProvider5x1.class, widget("None", 51, 5, 1, 0, 2, first(9)));
		View v = view(direct);
		assertEquals(View.VISIBLE, visibility(v, R.id.widget_direct_screen_dots_layout));
		assertEquals(View.VISIBLE, visibility(v, R.id.widget_direct_screen_dot_2));
		assertEquals(View.GONE, visibility(v, R.id.widget_direct_screen_dot_3));
		assertEquals(View.GONE, visibility(v, R.id.widget_left_screen_btn));
		assertEquals(View.GONE, visibility(v, R.id.widget_screen_dots_layout));
		v = view(none);
		assertEquals("Clock", text(v, R.id.w_row_1_name_5));
		assertEquals(View.GONE, visibility(v, R.id.widget_right_screen_btn));
		assertEquals(View.GONE, visibility(v, R.id.widget_direct_screen_dots_layout));
		assertEquals(View.VISIBLE, visibility(v, R.id.widget_settings_btn));
	}

	@Test
	public void w3_arrowsAndDirectButtonsPageThroughTheActionService() throws Exception {
		int appWidgetId = place(context, LXWidgetProvider4x2.class, widget("Wide", 42, 4, 2, 0, 0, first(10)));
		Intent next = click(view(appWidgetId), R.id.widget_right_screen_btn);
		assertEquals(LXActionService.class.getName(), next.getComponent().getClassName());
		// The PendingIntent only starts the service, so the host runs it. The screen index starts
		// at 0, and one page to the right gives 1.
		run(next);
		assertEquals(1, LXWidgetConfigure.getCurrentScreen(context, appWidgetId));
		assertEquals("Ann", text(view(appWidgetId), R.id.w_row_1_name_1)); // items 9 and 10
		// Screen 1 has only two items. Cell 3 is INVISIBLE rather than GONE, so the empty cell
		// still keeps its place in the row.
		assertEquals(View.INVISIBLE, visibility(view(appWidgetId), R.id.w_row_1_cell_3));
		run(click(view(appWidgetId), R.id.widget_left_screen_btn));
		assertEquals("Mail", text(view(appWidgetId), R.id.w_row_1_name_1));

		int direct = place(context, LXWidgetProvider3x2.class, widget("Direct", 32, 3, 2, 0, 1, first(9)));
		// Direct dot 2 jumps to screen 1, which starts at item 6 (Chat) with 6 items a screen.
		run(click(view(direct), R.id.widget_direct_screen_dot_2));
		assertEquals("Chat", text(view(direct), R.id.w_row_1_name_1));
	}

	@Test
	public void w3_actionServiceGoesOnlyToScreensTheWidgetHas() throws Exception {
		int appWidgetId = place(context, LXWidgetProvider4x2.class, widget("Wide", 42, 4, 2, 0, 0, first(10)));
		// With 2 screens only 0 and 1 are valid, so a goto of 2 or -1 must leave the widget on
		// screen 0 and unchanged.
		for (int screen : new int[] { 2, -1 }) {
			run(new Intent(context, LXActionService.class).putExtra(LXActionService.EXTRA_LX_ACTION, 400)
					.putExtra(LXActionService.EXTRA_LX_APPWIDGET_ID, appWidgetId)
					.putExtra(LXActionService.EXTRA_LX_GOTO_SCREEN, screen).putExtra(LXActionService.EXTRA_LX_WIDGET_NUM_SCREENS, 2));
			assertEquals(0, LXWidgetConfigure.getCurrentScreen(context, appWidgetId));
			assertEquals("Mail", text(view(appWidgetId), R.id.w_row_1_name_1));
		}
		run(new Intent(context, LXActionService.class).putExtra(LXActionService.EXTRA_LX_APPWIDGET_ID, appWidgetId)
				.putExtra(LXActionService.EXTRA_LX_GOTO_SCREEN, 1).putExtra(LXActionService.EXTRA_LX_WIDGET_NUM_SCREENS, 2));
		assertEquals(0, LXWidgetConfigure.getCurrentScreen(context, appWidgetId)); // no action: nothing done
	}

	@Test
	public void w4_tappingIconsStartsTheAppTheContactActionAndTheShortcut() throws Exception {
		// Items 0, 8, 9 and 10: the Mail app, the first contact, the Web shortcut and the second
		// contact.
		View v = view(place(context, LXWidgetProvider.class, widget("Mixed", 41, 4, 1, 0, 0, 0, 8, 9, 10)));
		Intent app = click(v, R.id.w_row_1_item_1);
		assertEquals("com.example.mail.Main", app.getComponent().getClassName());
		Intent call = click(v, R.id.w_row_1_item_2);
		assertEquals(Intent.ACTION_CALL, call.getAction());
		// The first contact's number, called directly.
		assertEquals("tel:5550101", call.getDataString());
		Intent shortcut = click(v, R.id.w_row_1_item_3);
		assertEquals("http://example.com/", shortcut.getDataString());
		Intent actions = click(v, R.id.w_row_1_item_4);
		assertEquals(LXActionActivity.class.getName(), actions.getComponent().getClassName());
		// The second contact opens LXActionActivity, which gets its item id in the extra.
		assertEquals(ITEMS.get(10).getItemId(), actions.getLongExtra("EXTRA_LX_CONTACT_ID", -1));
	}

	@Test
	public void w5_settingsButtonOpensTheEditorOnThatWidget() throws Exception {
		long id = widget("Wide", 42, 4, 2, 0, 0, first(3));
		Intent editor = click(view(place(context, LXWidgetProvider4x2.class, id)), R.id.widget_settings_btn);
		assertEquals(LXWidgetEditor.class.getName(), editor.getComponent().getClassName());
		assertEquals(id, editor.getLongExtra(LXWidgetEditor.EXTRA_WIDGET_ID, -1));
	}

	@Test
	public void w6_scrollableWidgetFillsItsGridFromTheServiceAndItemsStart() throws Exception {
		// Type 1 is a scrollable widget with items 0, 8, 9, 1 and 2, so the grid holds 5 items and
		// position 1 is the first contact.
		long id = widget("Scroll", 43, 3, 2, 1, 0, 0, 8, 9, 1, 2);
		int appWidgetId = place(context, LXWidgetProvider4x3.class, id);
		GridView grid = view(appWidgetId).findViewById(R.id.scrollable_gridview);
		// Laying out at 300 x 240 dp makes the grid create its child views, which getChildAt and
		// the column count read.
		HomeScreen.layout(view(appWidgetId), 300, 240);
		assertEquals(3, grid.getNumColumns());
		assertEquals(5, grid.getCount());
		assertEquals("Ann", text(grid.getChildAt(1), R.id.scrollable_grid_element_name));

		// The tap goes through the service's binder and the collection's click template, and it
		// must end in a call to the first contact's number.
		HomeScreen.tapCollectionItem(context, grid, HWidgetService.class, appWidgetId, 1, R.id.scrollable_grid_element_layout);
		Intent call = shadowOf(context).getNextStartedActivity();
		assertEquals("tel:5550101", call.getDataString());

		RemoteViewsService.RemoteViewsFactory factory = Robolectric.buildService(HWidgetService.class).create().get()
				.onGetViewFactory(new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId));
		assertEquals(5, factory.getCount());
		// Position 5 is one past the last of 5 items, and the factory answers with empty_layout.
		assertEquals(R.layout.empty_layout, factory.getViewAt(5).getLayoutId());
		// asked for a home-screen widget that holds no saved widget: an empty collection
		assertEquals(0, Robolectric.buildService(HWidgetService.class).create().get()
				.onGetViewFactory(new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId + 1)).getCount());
	}

	@Test
	public void w6_scrollableWidgetWithoutNamesHidesTheNameView() throws Exception {
		WidgetsDb widgetsDb = new WidgetsDb(context).open();
		// The row is saved directly instead of through widget(), with different flags, and the
		// assertions expect the names and the settings button to be hidden.
		long id = widgetsDb.addWidget("Icons", 22, 2, 2, 1, 0, false, false, 70, 40, 0, false, 0, true, false, true, 0, 0, true, false, null);
		widgetsDb.close();
		WidgetsItemsDb itemsDb = new WidgetsItemsDb(context).open();
		itemsDb.addWidgetItems(id, ITEMS.subList(0, 3));
		itemsDb.close();
		View v = view(place(context, LXWidgetProvider2x2.class, id));
		GridView grid = v.findViewById(R.id.scrollable_gridview);
		// 150 x 150 dp lays the 2x2 grid out in 2 columns, so row 0 exists for the visibility
		// check.
		HomeScreen.layout(v, 150, 150);
		assertEquals(2, grid.getNumColumns());
		assertEquals(View.GONE, visibility(grid.getChildAt(0), R.id.scrollable_grid_element_name));
		assertEquals(View.GONE, visibility(v, R.id.widget_settings_btn));
	}

	@Test
	public void w7_stackWidgetShowsACardPerScreenAndItsItemsStart() throws Exception {
		// A stack (type 2) with 3 icons in 2 rows holds 6 items a card, so 12 items give 2 cards,
		// and card 1 starts at item 6 (Chat).
		int appWidgetId = place(context, LXWidgetProvider3x3.class, widget("Stack", 33, 3, 2, 2, 0, first(12)));
		StackView stack = view(appWidgetId).findViewById(R.id.stack_view);
		assertEquals(2, stack.getAdapter().getCount()); // 12 items, 6 a card
		View card = stack.getAdapter().getView(1, null, stack);
		assertEquals("Chat", text(card, R.id.h_widget_item_name));
		HomeScreen.tapCollectionItem(context, stack, HWidgetService.class, appWidgetId, 1, R.id.h_widget_item);
		Intent app = shadowOf(context).getNextStartedActivity();
		assertEquals("com.example.chat.Main", app.getComponent().getClassName());
		// The tap starts exactly one activity.
		assertNull(shadowOf(context).getNextStartedActivity());
		// Three items fit on one card of a 4x1 stack.
		StackView row = view(place(context, LXWidgetProvider.class, widget("Row", 41, 4, 1, 2, 0, first(3)))).findViewById(R.id.stack_view);
		assertEquals(1, row.getAdapter().getCount());

		// the launcher asks for fresh data after the widget was deleted (as LaunchX's Delete does)
		RemoteViewsService.RemoteViewsFactory factory = Robolectric.buildService(HWidgetService.class).create().get()
				.onGetViewFactory(new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId));
		long id = LXWidgetConfigure.getWidgetId(context, appWidgetId);
		LXWidget.deleteWidgetFromDb(context, id);
		LXWidgetProviderMain.updateAllWidgetsBoundToId(context, id, true);
		// The factory was created before the delete. After onDataSetChanged it reflects the
		// deleted widget and reports no items.
		factory.onDataSetChanged();
		assertEquals(0, factory.getCount());
	}

	@Test
	public void w8_iconsComeThroughTheIconsProviderWhenTheIconCacheIsOn() throws Exception {
		long id = widget("Wide", 42, 4, 2, 0, 0, first(3));
		int appWidgetId = place(context, LXWidgetProvider4x2.class, id);
		// icon_0.png holds the first item's icon for this saved widget.
		File icon = new File(context.getFilesDir(), "widget_" + id + "/icon_0.png");
		assertTrue(icon.exists());
		// The launcher reads the file: a changed file shows on the next draw.
		try (FileOutputStream out = new FileOutputStream(icon)) {
			// The cached icon is replaced by a 5x5 image. If the next update shows a width of 5,
			// the view was built from the file.
			Bitmap.createBitmap(5, 5, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		HomeScreen.update(context, appWidgetId);
		ImageView iconView = view(appWidgetId).findViewById(R.id.w_row_1_icon_1);
		assertEquals(5, ((BitmapDrawable) iconView.getDrawable()).getBitmap().getWidth());
		// The icons provider's URI answers a plain query with null.
		assertNull(context.getContentResolver().query(LXWidgetIconsDataProvider.CONTENT_URI_MESSAGES, null, null, null, null));
	}

	@Test
	public void w8_withTheIconCacheOffIconsAreSentAsBitmaps() throws Exception {
		// Icon caching is switched off in the default preferences before the widget is saved and
		// placed.
		android.preference.PreferenceManager.getDefaultSharedPreferences(context).edit()
				.putBoolean(LXSettings.Keys.DISK_ICONS_CACHE_ENABLED, false).commit();
		long id = widget("Wide", 42, 4, 2, 0, 0, first(3));
		View v = view(place(context, LXWidgetProvider4x2.class, id));
		assertFalse(new File(context.getFilesDir(), "widget_" + id).exists());
		// Without the cache the icon arrives as a bitmap, and its width must match
		// getIconSizePx(context, 1).
		int size = LXWidgetProviderMain.getIconSizePx(context, 1);
		assertEquals(size, ((BitmapDrawable) ((ImageView) v.findViewById(R.id.w_row_1_icon_1)).getDrawable()).getBitmap().getWidth());
	}

	@Test
	public void w9_olderScrollableLaunchersReadTheCursorAndClickThroughTheCache() throws Exception {
		// Scrollable widget with items 1, 8 and 9: Maps, the first contact and the Web shortcut.
		long id = widget("Scroll", 43, 3, 2, 1, 0, 1, 8, 9);
		int appWidgetId = place(context, LXWidgetProvider4x3.class, id);
		LXWidgetProvider4x3 provider = new LXWidgetProvider4x3();
		// The provider answers this READY broadcast by sending a SCROLL_WIDGET_START broadcast,
		// taken here as the last one sent.
		provider.onReceive(context, new Intent("mobi.intuitit.android.hpp.ACTION_READY").putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId));
		List<Intent> sent = shadowOf(context).getBroadcastIntents();
		Intent start = sent.get(sent.size() - 1);
		assertEquals("mobi.intuitit.android.hpp.ACTION_SCROLL_WIDGET_START", start.getAction());
		// The launcher queries the URI and projection carried in the broadcast. Without spacing,
		// column 1 holds the name and column 0 the icon as PNG bytes.
		Cursor cursor = context.getContentResolver().query(Uri.parse(start.getStringExtra("mobi.intuitit.android.hpp.EXTRA_DATA_URI")),
				start.getStringArrayExtra("mobi.intuitit.android.hpp.EXTRA_PROJECTION"), null, null, null);
		assertEquals(3, cursor.getCount());
		cursor.moveToPosition(1);
		assertEquals("Ann", cursor.getString(1));
		byte[] png = cursor.getBlob(0);
		assertNotNull(BitmapFactory.decodeByteArray(png, 0, png.length));
		cursor.close();
		// with vertical spacing every value sits under its column's name
		LXWidget spaced = LXWidget.getWidgetFromDb(context, widget("Spaced", 43, 3, 2, 1, 0, 1, 8, 9));
		spaced.setScrollableVerticalSpacingPortrait(6);
		WidgetsDb.updateWidget(context, spaced);
		int spacedAppWidgetId = place(context, LXWidgetProvider4x3.class, spaced.getId());
		provider.onReceive(context, new Intent("mobi.intuitit.android.hpp.ACTION_READY").putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, spacedAppWidgetId));
		sent = shadowOf(context).getBroadcastIntents();
		start = sent.get(sent.size() - 1);
		cursor = context.getContentResolver().query(Uri.parse(start.getStringExtra("mobi.intuitit.android.hpp.EXTRA_DATA_URI")),
				start.getStringArrayExtra("mobi.intuitit.android.hpp.EXTRA_PROJECTION"), null, null, null);
		cursor.moveToPosition(1);
		assertEquals("Ann", cursor.getString(cursor.getColumnIndex("itemName")));
		cursor.close();

		provider.onReceive(context, new Intent("mobi.intuitit.android.hpp.ACTION_ITEM_CLICK")
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId).putExtra("mobi.intuitit.android.hpp.EXTRA_ITEM_POS", 2));
		assertEquals("http://example.com/", shadowOf(context).getNextStartedActivity().getDataString());

		// A cursor error is retried once, then shown with a refresh button that redraws the widget.
		Intent error = new Intent("mobi.intuitit.android.hpp.ERROR_SCROLL_CURSOR").putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
				.putExtra("mobi.intuitit.android.hpp.EXTRA_ERROR_MESSAGE", "no data");
		provider.onReceive(context, error);
		// After the first error the widget still shows its grid, because the error is retried
		// once.
		assertEquals(R.id.scrollable_gridview, view(appWidgetId).findViewById(R.id.scrollable_gridview).getId());
		provider.onReceive(context, error);
		View v = view(appWidgetId);
		// The second error shows its message, together with a refresh button.
		assertEquals("Scrollable error: no data", text(v, R.id.widget_base_loading_textview));
		// Refresh starts LXActionService, and after it runs the grid is shown again.
		run(click(v, R.id.widget_refresh_button));
		assertNotNull(view(appWidgetId).findViewById(R.id.scrollable_gridview));
	}

	@Test
	public void w10_clearedAndDeletedWidgetsSaySo() throws Exception {
		long cleared = widget("One", 42, 4, 2, 0, 0, first(3));
		long deleted = widget("Two", 22, 2, 2, 0, 0, first(3));
		int first = place(context, LXWidgetProvider4x2.class, cleared);
		int second = place(context, LXWidgetProvider2x2.class, deleted);
		// As LaunchX's Clear Widget Info and Delete do
		LXWidgetProviderMain.updateWidgets(context, LXWidgetConfigure.removeAppWidgetPrefsOfWidgetId(context, cleared));
		LXWidget.deleteWidgetFromDb(context, deleted);
		LXWidgetProviderMain.updateAllWidgetsBoundToId(context, deleted, true);
		// A cleared widget and a deleted widget show different texts, and only the deleted one
		// hides the refresh button.
		assertEquals("Cleared Launch-X Widget", text(view(first), R.id.widget_base_loading_textview));
		assertEquals("This Widget has been deleted", text(view(second), R.id.widget_base_loading_textview));
		assertEquals(View.GONE, visibility(view(second), R.id.widget_refresh_button));
	}
}
