/*
 * Drives the main activity through Robolectric, one test per user-facing job. Each test prepares
 * settings, databases and home-screen bindings through StartApp and the host helpers, launches the
 * activity, then acts through menu items, list rows, context menus and dialog buttons. It then
 * checks the dialogs shown, the list adapter, the databases, files on emulated external storage
 * and the drawn home-screen widget views. AsyncTask work runs inline at execute() but its results
 * are posted to the main looper, so each action that starts such work is followed by idle() before
 * asserting. The dialog helpers read the latest AlertDialog, so each step relies on the dialog it
 * expects having been shown last.
 */
package net.norsano.android.launchx.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.os.Looper;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import net.norsano.android.launchx.free.db.ContactsDb;
import net.norsano.android.launchx.free.db.InstalledApplicationsDb;
import net.norsano.android.launchx.free.db.LXApplication;
import net.norsano.android.launchx.free.db.LXContact;
import net.norsano.android.launchx.free.db.LXItem;
import net.norsano.android.launchx.free.db.LXWidget;
import net.norsano.android.launchx.free.db.WidgetsDb;
import net.norsano.android.launchx.free.db.WidgetsItemsDb;
import net.norsano.android.launchx.free.host.ContactsProviderStandIn;
import net.norsano.android.launchx.free.host.HomeScreen;
import net.norsano.android.launchx.free.host.InstalledApps;
import net.norsano.android.launchx.free.host.NewsletterServerStandIn;
import net.norsano.android.launchx.free.utils.AppStoreUtils;
import net.norsano.android.launchx.free.utils.LXAndService;
import net.norsano.android.launchx.free.utils.LXBackupManager;
import net.norsano.android.launchx.free.widget.LXWidgetConfigure;
import net.norsano.android.launchx.free.widget.LXWidgetProvider;
import net.norsano.android.launchx.free.widget.LXWidgetProviderMain;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowStatFs;

/** The main screen's jobs (M1-M15) from the start: StartApp's host and launch, then the user's input. */
@RunWith(RobolectricTestRunner.class)
public class LaunchXTest {

	/**
	 * One day in milliseconds, 24 * 60 * 60 * 1000 = 86,400,000, used to place "not now" times
	 * eight days back.
	 */
	private static final long DAY = 24L * 60 * 60 * 1000;
	private final Context context = RuntimeEnvironment.getApplication();
	/**
	 * Returned by StartApp.setUpHost; m10 and m14 add contacts and phones through it so the app
	 * finds them on the device.
	 */
	private ContactsProviderStandIn contacts;
	/**
	 * Kept so m15 can take the activity through pause, stop and destroy after launch.
	 */
	private ActivityController<? extends Activity> controller;
	private Activity activity;

	@Before
	public void setUp() {
		// Runs before each launch, since StartApp.launch and the host helpers use the host it sets
		// up.
		contacts = StartApp.setUpHost(context);
		// Background work of the app's AsyncTasks runs at execute(); results arrive when the main looper idles.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// As in a new process, the app's static widget caches start empty (the host keeps classes loaded between tests)
		LXWidgetProviderMain.updateAllWidgets(context, true, false, false);
	}

	private static void idle() {
		// Runs every message queued on the main looper, which delivers AsyncTask results, click
		// handlers and dialog follow-ups.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The app as it is after its first run (that run cleared the first-run and update flags). */
	private void launchAgain() throws Exception {
		// Clearing both flags keeps launch from showing the about or what's-new dialog; m2 and m3
		// skip this helper to see those dialogs.
		LXWidgetConfigure.setFirstRun(context, false);
		LXWidgetConfigure.setFirstRunUpdate(context, false);
		controller = StartApp.launch(context);
		activity = controller.get();
	}

	private GridView list() {
		return (GridView) activity.findViewById(R.id.widgets_list);
	}

	/**
	 * A GridView creates child views only during layout, so the grid is measured and laid out at
	 * 320 by 2000 pixels, tall enough for the rows these tests use. Because the layout starts at
	 * the top, the first visible position is 0, and child index equals adapter position.
	 */
	private View row(int position) {
		list().measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
		list().layout(0, 0, 320, 2000);
		return list().getChildAt(position);
	}

	/**
	 * Depth-first, each visible TextView's text is appended followed by a newline. Visibility is
	 * checked only on the TextView itself, so text inside a gone parent layout is still collected.
	 */
	private static String texts(View view) {
		StringBuilder sb = new StringBuilder();
		if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
			sb.append(((TextView) view).getText()).append('\n');
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				sb.append(texts(((ViewGroup) view).getChildAt(i)));
			}
		}
		return sb.toString();
	}

	private static String texts(Dialog dialog) {
		// The decor view holds the title, message, custom view and buttons, so every visible text
		// of the dialog is searched.
		return texts(dialog.getWindow().getDecorView());
	}

	private static AlertDialog latest() {
		// Robolectric records the most recently shown AlertDialog, which may already be dismissed,
		// as m4 and m7 rely on.
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static void press(AlertDialog dialog, int button) {
		// The click only queues some of the work, so the looper is drained before the caller
		// inspects the next dialog.
		dialog.getButton(button).performClick();
		idle();
	}

	/** Long-press on a row, then the item of the context menu with that title. */
	private void contextItem(int position, String title) {
		// Robolectric shows the context menu as an AlertDialog whose list adapter holds the
		// MenuItems. Each item whose title matches is clicked, and if no title matches, nothing is
		// clicked and the test fails on a later assertion.
		list().showContextMenuForChild(row(position));
		ListView items = latest().getListView();
		for (int i = 0; i < items.getAdapter().getCount(); i++) {
			if (title.equals(((MenuItem) items.getAdapter().getItem(i)).getTitle().toString())) {
				items.performItemClick(null, i, i);
			}
		}
		idle();
	}

	private LXWidgetAdapter adapter() {
		// The cast holds only while the activity sets an LXWidgetAdapter on the grid.
		return (LXWidgetAdapter) list().getAdapter();
	}

	@Test
	public void m1_listShowsSavedWidgetsWithPreviewIconsAndHomeScreenStars() throws Exception {
		List<Long> ids = StartApp.saveWidgetsAsUserDid(context);
		// "Favourites" is twice on the home screen
		for (int i = 0; i < 2; i++) {
			// Binding two home-screen ids to the first widget gives its row the "x2" count and the
			// full-alpha star checked below.
			LXWidgetConfigure.saveWidgetId(context, HomeScreen.bind(context, LXWidgetProvider.class), ids.get(0));
		}
		List<LXItem> tenItems = LXWidget.getWidgetFromDb(context, ids.get(0)).getItemsList(context);
		// The item list is appended to itself, so the new widget has more items than its row can
		// preview; the row shows eight icons and then a ".." text.
		tenItems.addAll(new ArrayList<LXItem>(tenItems));
		WidgetsItemsDb itemsDb = new WidgetsItemsDb(context);
		itemsDb.open();
		itemsDb.addWidgetItems(saveInEditor("Zoo"), tenItems);
		itemsDb.close();
		launchAgain();

		assertFalse(LaunchXApplication.CONFIG_IS_TABLET);
		assertEquals("Widgets", ((TextView) activity.findViewById(R.id.title_bar_sub_text)).getText().toString());
		assertEquals(View.GONE, activity.findViewById(R.id.launchx_main_empty_layout).getVisibility());
		// The rows are the widgets saved by saveWidgetsAsUserDid plus the one saved as "Zoo".
		assertEquals(3, list().getCount());
		View favourites = row(0);
		assertEquals("Favourites", ((TextView) favourites.findViewById(R.id.widgets_list_row_name)).getText().toString());
		assertEquals(5, ((ViewGroup) favourites.findViewById(R.id.widgets_list_row_preview_icons_layout)).getChildCount());
		TextView count = (TextView) favourites.findViewById(R.id.widgets_list_row_star_text);
		assertEquals(View.VISIBLE, count.getVisibility());
		assertEquals("x2", count.getText().toString());
		assertEquals(255, ((ImageView) favourites.findViewById(R.id.widgets_list_row_star)).getImageAlpha());
		assertEquals(View.GONE, row(1).findViewById(R.id.widgets_list_row_star_text).getVisibility());
		// A widget with no home-screen instance has its count hidden and its star drawn at alpha
		// 150 instead of 255.
		assertEquals(150, ((ImageView) row(1).findViewById(R.id.widgets_list_row_star)).getImageAlpha());
		ViewGroup zooIcons = (ViewGroup) row(2).findViewById(R.id.widgets_list_row_preview_icons_layout);
		assertEquals(9, zooIcons.getChildCount()); // 8 icons and ".."
		assertEquals("..", ((TextView) zooIcons.getChildAt(8)).getText().toString());
	}

	@Test
	public void m2_firstRunShowsAboutThenDiskCachingNoticeAndHouseAd() throws Exception {
		ShadowStatFs.registerStats(Environment.getDataDirectory(), 100, 2, 2); // under 15 MB free
		// Without launchAgain the first-run flag is still set, so launch takes the first-run path.
		activity = StartApp.launch(context).get();

		assertEquals(View.VISIBLE, activity.findViewById(R.id.launchx_main_empty_layout).getVisibility());
		AlertDialog about = latest();
		assertTrue(texts(about).contains("Thank you for trying the free version of Launch-X."));
		assertFalse(LXWidgetConfigure.isFirstRun(context));
		// With the low free space registered above, launch leaves disk caching off, and the notice
		// about it follows the about dialog.
		assertFalse(LXSettings.isDiskCacheEnabled(context));

		press(about, DialogInterface.BUTTON_NEGATIVE);
		String shown = "";
		// More than one dialog can be open after the about dialog closes, so the texts of all
		// showing dialogs are joined instead of reading only the latest.
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			if (d.isShowing()) {
				shown += texts(d);
			}
		}
		assertTrue(shown, shown.contains("Disk Caching"));
		assertTrue(shown, shown.contains("New App - AmazingText"));
	}

	@Test
	public void m3_afterAnUpdateWhatsNewShowsItsImagesThenTheHouseAdOnce() throws Exception {
		LXWidgetConfigure.setFirstRun(context, false); // installed before; this version's update flag is still set
		activity = StartApp.launch(context).get();

		AlertDialog whatsNew = latest();
		assertTrue(texts(whatsNew).contains("What's new - v1.0"));
		// The changelog text carries ImageSpans whose sources name drawables; the first must load
		// with an intrinsic width of 32.
		Spanned changelog = (Spanned) ((TextView) whatsNew.findViewById(R.id.dialogMessage)).getText();
		ImageSpan[] images = changelog.getSpans(0, changelog.length(), ImageSpan.class);
		assertEquals(2, images.length);
		assertEquals("whatsnew_icons_pack", images[0].getSource());
		assertEquals(32, images[0].getDrawable().getIntrinsicWidth());
		assertFalse(LXWidgetConfigure.isFirstRunUpdate(context));
		// The update path also turns off the first-widget message, so updaters do not get it.
		assertFalse(LXWidgetConfigure.isShowWidgetCreatedMsg(context));

		press(whatsNew, DialogInterface.BUTTON_NEGATIVE);
		assertTrue(texts(latest()).contains("New App - AmazingText"));
		// The house ad's flag is cleared when it is shown, so it appears only once.
		assertFalse(LXWidgetConfigure.isShowAmazingTextDialog(context));
	}

	/**
	 * Writes the widget row directly, as the editor would before returning; the row id it returns
	 * goes into the result intent.
	 */
	private long saveInEditor(String name) {
		WidgetsDb widgetsDb = new WidgetsDb(context);
		widgetsDb.open();
		long id = widgetsDb.addWidget(name, 41, 5, 1, 1, 1, true, true, 70, 100, 0xB3406A80, false, 7,
				false, false, true, 0, 0, false, true, null);
		widgetsDb.close();
		return id;
	}

	private static Intent editorResult(long widgetId) {
		// The extra the activity reads from the editor's result to find which widget to load.
		return new Intent().putExtra("LX_EXTRA_WIDGET_ID", widgetId);
	}

	@Test
	public void m4_createWidgetOpensTheEditorAndTheNewWidgetJoinsTheListWithACreatedMessageOnce() throws Exception {
		launchAgain();

		shadowOf(activity).clickMenuItem(LaunchX.MENU_CREATE_WIDGET);
		Intent editor = shadowOf(activity).getNextStartedActivity();
		assertEquals(LXWidgetEditor.class.getName(), editor.getComponent().getClassName());
		// No id extra is passed when a new widget is being created.
		assertFalse(editor.hasExtra("LX_EXTRA_WIDGET_ID"));
		shadowOf(activity).receiveResult(editor, Activity.RESULT_OK, editorResult(saveInEditor("Games")));
		idle();
		// The list is reloaded by background work, so the count is checked only after idle().
		assertEquals(1, list().getCount());
		AlertDialog created = latest();
		assertTrue(texts(created).contains("You have just created your first Launch-X Widget!"));
		press(created, DialogInterface.BUTTON_POSITIVE);

		shadowOf(activity).clickMenuItem(LaunchX.MENU_CREATE_WIDGET);
		editor = shadowOf(activity).getNextStartedActivity();
		shadowOf(activity).receiveResult(editor, Activity.RESULT_OK, editorResult(saveInEditor("Apps")));
		idle();
		assertEquals("Apps", adapter().getItem(0).getName());
		// No new message follows the second creation: the latest dialog is still the dismissed
		// first-widget message.
		assertFalse(latest().isShowing());
	}

	@Test
	public void m5_rowTapAndContextEditOpenTheEditorAndTheSavedWidgetReplacesTheRow() throws Exception {
		List<Long> ids = StartApp.saveWidgetsAsUserDid(context);
		launchAgain();

		list().performItemClick(row(1), 1, list().getItemIdAtPosition(1));
		Intent editor = shadowOf(activity).getNextStartedActivity();
		assertEquals(LXWidgetEditor.class.getName(), editor.getComponent().getClassName());
		// The tap passes the row's widget id to the editor.
		assertEquals((long) ids.get(1), editor.getLongExtra("LX_EXTRA_WIDGET_ID", -1));
		LXWidget work = LXWidget.getWidgetFromDb(context, ids.get(1));
		work.setName("Apps at work");
		WidgetsDb.updateWidget(context, work);
		shadowOf(activity).receiveResult(editor, Activity.RESULT_OK, editorResult(ids.get(1)));
		idle();
		// The activity reloads the returned id from the database, so a change written there before
		// the result shows up in the list.
		assertEquals("Apps at work", adapter().getItem(0).getName());

		// After the rename the edited widget moved to position 0, so row 1 now holds the first
		// saved widget, as the next assertion confirms.
		contextItem(1, "Edit");
		editor = shadowOf(activity).getNextStartedActivity();
		assertEquals((long) ids.get(0), editor.getLongExtra("LX_EXTRA_WIDGET_ID", -1));
		LXWidget.deleteWidgetFromDb(context, ids.get(0)); // the user left it empty and let the editor delete it
		shadowOf(activity).receiveResult(editor, Activity.RESULT_OK, editorResult(ids.get(0)));
		idle();
		// The returned id no longer exists in the database, so its row is dropped rather than
		// refreshed.
		assertEquals(1, list().getCount());
	}

	@Test
	public void m6_contextDeleteRemovesTheWidgetAndItsHomeScreenInstanceShowsDeleted() throws Exception {
		List<Long> ids = StartApp.saveWidgetsAsUserDid(context);
		// One home-screen instance is linked to the widget that will be deleted, so its drawn view
		// can be checked afterwards.
		int onHomeScreen = HomeScreen.bind(context, LXWidgetProvider.class);
		LXWidgetConfigure.saveWidgetId(context, onHomeScreen, ids.get(1));
		launchAgain();

		contextItem(1, "Delete");
		AlertDialog confirm = latest();
		assertTrue(texts(confirm).contains("Are you sure you want to delete this widget?"));
		press(confirm, DialogInterface.BUTTON_POSITIVE);

		assertEquals(1, list().getCount());
		assertEquals("Favourites", adapter().getItem(0).getName());
		assertNull(LXWidget.getWidgetFromDb(context, ids.get(1)));
		WidgetsItemsDb itemsDb = new WidgetsItemsDb(context);
		itemsDb.open();
		// Deleting the widget also removes its item rows, not only the widget row.
		assertTrue(itemsDb.getWidgetItems(ids.get(1), false).isEmpty());
		itemsDb.close();
		assertTrue(texts(HomeScreen.view(context, onHomeScreen)).contains("This Widget has been deleted"));
	}

	@Test
	public void m7_contextUpdateRedrawsTheHomeScreenInstances() throws Exception {
		List<Long> ids = StartApp.saveWidgetsAsUserDid(context);
		int onHomeScreen = HomeScreen.bind(context, LXWidgetProvider.class);
		LXWidgetConfigure.saveWidgetId(context, onHomeScreen, ids.get(1));
		launchAgain();

		contextItem(1, "Update on Homescreen");

		assertFalse(latest().isShowing()); // the progress dialog
		String drawn = texts(HomeScreen.view(context, onHomeScreen));
		// The redrawn home-screen view shows the widget's item names.
		assertTrue(drawn, drawn.contains("Camera") && drawn.contains("Mail"));
	}

	@Test
	public void m8_widgetInfoCountsHomeScreenInstancesAndClearWidgetInfoResetsThem() throws Exception {
		List<Long> ids = StartApp.saveWidgetsAsUserDid(context);
		int first = HomeScreen.bind(context, LXWidgetProvider.class);
		int second = HomeScreen.bind(context, LXWidgetProvider.class);
		LXWidgetConfigure.saveWidgetId(context, first, ids.get(0));
		LXWidgetConfigure.saveWidgetId(context, second, ids.get(0));
		launchAgain();

		// The star area opens the info dialog with the count of home-screen instances.
		row(0).findViewById(R.id.widgets_list_row_star_clickbg).performClick();
		idle();
		assertTrue(texts(latest()).contains("This widget is currently on your homescreen (2 times)."));
		press(latest(), DialogInterface.BUTTON_POSITIVE); // Clear Widget Info
		assertTrue(texts(latest()).contains("This widget's info will be now cleared from Launch-X. Continue?"));
		press(latest(), DialogInterface.BUTTON_NEGATIVE); // No: back to the info
		assertTrue(texts(latest()).contains("(2 times)"));
		press(latest(), DialogInterface.BUTTON_POSITIVE);
		press(latest(), DialogInterface.BUTTON_POSITIVE); // Yes

		assertTrue(texts(latest()).contains("Widget Info successfully cleared."));
		assertTrue(texts(HomeScreen.view(context, first)).contains("Cleared Launch-X Widget"));
		assertTrue(texts(HomeScreen.view(context, second)).contains("Cleared Launch-X Widget"));
		// Clearing unlinks both home-screen ids, so the adapter's count drops to 0 and the row
		// hides its count text.
		assertEquals(0, adapter().getAliveWidgetCount(ids.get(0)));
		assertEquals(View.GONE, row(0).findViewById(R.id.widgets_list_row_star_text).getVisibility());
	}

	private void backupRestoreRow(int row) {
		shadowOf(activity).clickMenuItem(LaunchX.MENU_BACKUP_RESTORE);
		ListView rows = latest().getListView();
		// The row view is built separately to check that its icon drawable resolves before the row
		// is clicked.
		View icon = rows.getAdapter().getView(row, null, rows).findViewById(R.id.widget_contact_action_row_icon);
		assertNotNull(((ImageView) icon).getDrawable());
		rows.performItemClick(null, row, row);
		idle();
		press(latest(), DialogInterface.BUTTON_POSITIVE); // Yes
	}

	@Test
	public void m9_backupCopiesTheDatabasesButTheCacheToTheSdCard() throws Exception {
		List<Long> ids = StartApp.saveWidgetsAsUserDid(context);
		LXWidgetConfigure.saveWidgetId(context, HomeScreen.bind(context, LXWidgetProvider.class), ids.get(0));
		launchAgain();
		// The update creates the widgets cache database, so the test can show that backup leaves
		// it out.
		contextItem(0, "Update on Homescreen"); // the drawn widget caches itself

		backupRestoreRow(0);

		assertTrue(texts(latest()).contains("Backup successfully created."));
		File backup = new File(Environment.getExternalStorageDirectory(), "LaunchX_Backup/databases");
		assertTrue(new File(backup, "WidgetsDb").length() > 0);
		assertTrue(new File(backup, "WidgetsItemsDb").length() > 0);
		assertTrue(new File(backup, "InstalledApplicationsDb").length() > 0);
		assertTrue(context.getDatabasePath("WidgetsCacheDb").exists());
		// The cache database exists in the app's folder but is not copied into the backup.
		assertFalse(new File(backup, "WidgetsCacheDb").exists());
	}

	@Test
	public void m10_restoreBringsTheWidgetsBackAndRelinksAppsAndContacts() throws Exception {
		List<Long> ids = StartApp.saveWidgetsAsUserDid(context);
		ContactsDb contactsDb = new ContactsDb(context);
		contactsDb.open();
		contactsDb.addContact(91, 92, "Anna", "+49 30 1234", 0, "anna-key");
		// The second contact is saved with an empty lookup key, which restore is expected to fill
		// from the device's contacts.
		contactsDb.addContact(93, 94, "Bob", "555-0100", 0, "");
		contactsDb.close();
		// The backup taken here holds both contacts with their old ids, the applications as
		// installed now and both widgets.
		assertEquals(0, LXBackupManager.createBackup(context));
		// Since the backup: a new phone (contacts have new ids), Maps uninstalled, "Work" deleted
		long anna = contacts.addContact("Anna", "anna-key");
		contacts.addPhone(anna, "+49 30 1234", Phone.TYPE_MOBILE);
		long bob = contacts.addContact("Bob", "bob-key");
		contacts.addPhone(bob, "555-0100", Phone.TYPE_HOME);
		InstalledApps.uninstall(context, "com.example.maps");
		LXWidget.deleteWidgetFromDb(context, ids.get(1));
		launchAgain();
		assertEquals(1, list().getCount());

		backupRestoreRow(1);

		assertTrue(texts(latest()).contains("Backup successfully restored."));
		assertEquals(2, list().getCount());
		InstalledApplicationsDb appsDb = new InstalledApplicationsDb(context);
		appsDb.open();
		String apps = "";
		for (LXApplication app : appsDb.getApplications()) {
			apps += app.getDisplayName() + ",";
		}
		appsDb.close();
		// Restore matches applications against installed packages, so the uninstalled one is
		// missing and the others remain.
		assertTrue(apps, apps.contains("Camera,") && !apps.contains("Maps"));
		contactsDb.open();
		List<LXContact> restored = contactsDb.getContacts();
		contactsDb.close();
		// The restored contacts carry the ids the device assigned after the backup, not the ids
		// stored in it.
		assertEquals(anna, restored.get(0).getContactId());
		assertEquals(bob, restored.get(1).getContactId());
		assertEquals("bob-key", restored.get(1).getLookupKey());
	}

	@Test
	public void m11_aboutHelpItemsOpenAndCloseAndItsLinksStartTheirActivities() throws Exception {
		launchAgain();
		shadowOf(activity).clickMenuItem(LaunchX.MENU_ABOUT);
		AlertDialog about = latest();

		// Each about item toggles its content section when its header layout is clicked.
		View quickTutorial = about.findViewById(R.id.dialog_about_item_quick_tutorial);
		View content = quickTutorial.findViewById(R.id.dialog_about_content);
		assertEquals(View.GONE, content.getVisibility());
		quickTutorial.findViewById(R.id.dialog_about_layout).performClick();
		assertEquals(View.VISIBLE, content.getVisibility());
		assertTrue(texts(content).contains("Launch-X is composed of two parts"));
		quickTutorial.findViewById(R.id.dialog_about_layout).performClick();
		assertEquals(View.GONE, content.getVisibility());

		about.findViewById(R.id.dialog_about_item_more_apps).findViewById(R.id.dialog_about_layout).performClick();
		assertEquals("market://search?q=pub:ValsaTro", shadowOf(activity).getNextStartedActivity().getDataString());
		press(about, DialogInterface.BUTTON_NEUTRAL); // Tutorial
		assertEquals("http://www.appforge.example/apps/launchx/tutorial/smartphone",
				shadowOf(activity).getNextStartedActivity().getDataString());

		shadowOf(activity).clickMenuItem(LaunchX.MENU_ABOUT);
		press(latest(), DialogInterface.BUTTON_POSITIVE); // Contact us
		// The contact button starts a chooser, so the mail intent is read from its EXTRA_INTENT
		// extra.
		Intent mail = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("support@mail.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
	}

	private static EditText input(AlertDialog dialog) {
		// The address field is the first child of the dialog's custom view container.
		return (EditText) ((ViewGroup) dialog.findViewById(android.R.id.custom)).getChildAt(0);
	}

	@Test
	public void m12_newsletterFormSubscribesAGoodAddressAtTheServerAndRejectsABadOne() throws Exception {
		NewsletterServerStandIn server = new NewsletterServerStandIn();
		// The activity sends subscriptions to the URL in this system property; the finally block
		// stops the server and clears the property so later tests do not reach it.
		System.setProperty("launchx.newsletter.url", server.start());
		try {
			// Eight days ago is past the seven-day reminder, so launch opens the newsletter form.
			LXWidgetConfigure.setNewsletterNotNow(context, System.currentTimeMillis() - 8 * DAY);
			launchAgain();

			AlertDialog form = latest();
			assertTrue(texts(form).contains("Subscribe to our new Newsletter"));
			// A domain with no dot fails the validator, so an error dialog is shown and then the
			// form reopens with the typed text kept.
			input(form).setText("anna@example");
			press(form, DialogInterface.BUTTON_POSITIVE);
			AlertDialog error = latest();
			assertTrue(texts(error).contains("An error occured while subscribing."));
			press(error, DialogInterface.BUTTON_POSITIVE);
			form = latest();
			assertEquals("anna@example", input(form).getText().toString());

			input(form).setText("anna@example.com");
			press(form, DialogInterface.BUTTON_POSITIVE);

			assertTrue(texts(latest()).contains("Thank you for subscribing!"));
			assertTrue(LXWidgetConfigure.isNewsletterSubscribed(context));
			assertEquals("[anna@example.com]", server.getSubscribers().toString());
		} finally {
			server.stop();
			System.clearProperty("launchx.newsletter.url");
		}
	}

	@Test
	public void m12_notNowRemindsInSevenDaysAndNeverStopsTheReminder() throws Exception {
		long eightDaysAgo = System.currentTimeMillis() - 8 * DAY;
		LXWidgetConfigure.setNewsletterNotNow(context, eightDaysAgo);
		launchAgain();
		press(latest(), DialogInterface.BUTTON_NEGATIVE); // Not now
		// "Not now" stores the current time, which is more than a day after the eight-days-ago
		// value, so the reminder is no longer due.
		assertTrue(LXWidgetConfigure.getNewsletterNotNow(context) > eightDaysAgo + DAY);
		assertFalse(LaunchX.isNewsletterReminderTimeElapsed(context, true));

		LXWidgetConfigure.setNewsletterNotNow(context, eightDaysAgo);
		launchAgain();
		press(latest(), DialogInterface.BUTTON_NEUTRAL); // Never
		// "Never" stores the sentinel value that the rules test shows stops the reminder even in
		// the chained case.
		assertEquals(LaunchX.NEWSLETTER_SUBSCRIPTION_NEVER, LXWidgetConfigure.getNewsletterNotNow(context));
	}

	@Test
	public void m13_proMenuAndUpsellDialogsOpenTheProStorePageAndNoPackDialogSearchesPacks() throws Exception {
		String proPage = "market://details?id=com.example.launchx.pro";
		launchAgain();

		shadowOf(activity).clickMenuItem(LaunchX.MENU_GET_PRO);
		assertEquals(proPage, shadowOf(activity).getNextStartedActivity().getDataString());
		// Both dialogs are shown from static methods given any activity.
		LaunchX.showFeatureProDialog(activity);
		assertTrue(texts(latest()).contains("This feature is only available in the Pro version"));
		press(latest(), DialogInterface.BUTTON_POSITIVE);
		assertEquals(proPage, shadowOf(activity).getNextStartedActivity().getDataString());
		LaunchX.showNoIconsPackFoundDialog(activity);
		press(latest(), DialogInterface.BUTTON_POSITIVE);
		assertEquals("market://search?q=icons pack", shadowOf(activity).getNextStartedActivity().getDataString());
	}

	@Test
	public void m14_contactsGetTheirLookupKeyAfterTheContactsDbUpgrade() throws Exception {
		// The contact exists on the device before the upgrade, so its lookup key can be found from
		// the stored contact id.
		long anna = contacts.addContact("Anna", "anna-key");
		// A version 1 contacts database, from before lookup keys
		File file = context.getDatabasePath(ContactsDb.DATABASE_NAME);
		file.getParentFile().mkdirs();
		SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(file, null);
		// The version 1 schema has no lookup key column, and setting version 1 makes opening it
		// run ContactsDb's upgrade.
		old.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER NOT NULL, "
				+ "phone_id INTEGER NOT NULL, name TEXT NOT NULL, phone_number TEXT NOT NULL, action INTEGER NOT NULL)");
		old.execSQL("INSERT INTO contacts (contact_id, phone_id, name, phone_number, action) VALUES (?, 5, 'Anna', '555', 0)",
				new Object[] { anna });
		old.setVersion(1);
		old.close();
		// The updated app opens it (its widgets redraw after the update) and upgrades it
		ContactsDb contactsDb = new ContactsDb(context);
		contactsDb.open();
		// Opening runs the upgrade, which only sets the flag; the next launch fills in the keys
		// and clears the flag.
		contactsDb.close();
		assertTrue(LXWidgetConfigure.shouldUpdateContactsLookupKey(context));

		launchAgain();

		contactsDb.open();
		assertEquals("anna-key", contactsDb.getContacts().get(0).getLookupKey());
		contactsDb.close();
		assertFalse(LXWidgetConfigure.shouldUpdateContactsLookupKey(context));
	}

	@Test
	public void m15_analyticsSessionsAndEventsAndTheAdCheckRunWithoutAServer() throws Exception {
		launchAgain();
		// The flags are already cleared and no ad is due, so launch shows no dialog at all.
		assertTrue(ShadowDialog.getShownDialogs().isEmpty()); // no ad is due
		shadowOf(activity).clickMenuItem(LaunchX.MENU_GET_PRO);
		// Destroying the activity ends the analytics session, which must be the last entry logged
		// under that tag.
		controller.pause().stop().destroy();

		String log = "";
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FlurryUtils")) {
			log += item.msg + ";";
		}
		assertTrue(log, log.contains("startSession LaunchX;") && log.contains("logAction launch_market;")
				&& log.endsWith("endSession LaunchX;"));
	}

	@Test
	public void l1_licenceServiceRunsAndRefusesWithoutAStoreClientAndStoresNothing() {
		// handleIntent runs the service's intent handling synchronously on the test thread.
		LXAndService service = Robolectric.buildIntentService(LXAndService.class, new Intent(context, LXAndService.class))
				.create().handleIntent().get();

		// With no store client available, the purchase check returns the null-user code, clears
		// the validation flag and stores no check time (0).
		assertEquals(AppStoreUtils.CHECK_RESULT_NULL_USER, AppStoreUtils.checkPurchase(service));
		assertFalse(LXAndService.performingValidation);
		assertEquals(0, AppStoreUtils.getCheckedOn(context));
	}
}
