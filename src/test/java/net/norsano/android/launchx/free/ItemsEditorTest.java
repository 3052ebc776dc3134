/*
 * Drives the items editor under Robolectric the way a user would. Each test seeds the host:
 * installed apps, saved widgets, contacts in the provider registered for
 * ContactsContract.AUTHORITY, and icons packs. It then opens the widget editor, follows the intent
 * that editor starts, and clicks menus, list rows and dialog rows. Results from started activities
 * are passed back by hand with receiveResult, because nothing returns them to the caller
 * automatically. AsyncTasks run inline and idle() drains the main looper after each step, so
 * dialogs and lists are settled before any assertion reads tabs, lists, the shared widget object
 * or the databases.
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
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import net.norsano.android.launchx.free.db.ContactsDb;
import net.norsano.android.launchx.free.db.InstalledApplicationsDb;
import net.norsano.android.launchx.free.db.LXApplication;
import net.norsano.android.launchx.free.db.LXContact;
import net.norsano.android.launchx.free.db.LXItem;
import net.norsano.android.launchx.free.db.LXShortcut;
import net.norsano.android.launchx.free.db.LXWidget;
import net.norsano.android.launchx.free.db.ShortcutsDb;
import net.norsano.android.launchx.free.db.WidgetsDb;
import net.norsano.android.launchx.free.db.WidgetsItemsDb;
import net.norsano.android.launchx.free.host.ContactsProviderStandIn;
import net.norsano.android.launchx.free.host.IconsPackHost;
import net.norsano.android.launchx.free.host.InstalledApps;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Part I: the items editor as the widget editor opens it ("Select widget items"), the app picker,
 * contacts, shortcuts, the item menu, custom icons and a contact's quick actions.
 */
@RunWith(RobolectricTestRunner.class)
public class ItemsEditorTest {

	/**
	 * Ids of the editor's option-menu entries for adding apps, a contact and a shortcut. menu()
	 * clicks them by id.
	 */
	private static final int ADD_APPS = 30, ADD_CONTACT = 31, ADD_SHORTCUT = 32;

	private final Context context = RuntimeEnvironment.getApplication();
	/**
	 * Provider registered in setUp. Tests add contacts and phone rows to it and pick them by
	 * content URI.
	 */
	private ContactsProviderStandIn contacts;
	/** The widget object the widget editor handed to the items editor. */
	private LXWidget widget;

	@Before
	public void setUp() {
		// Runs each AsyncTask's background work synchronously on the calling thread. Its
		// completion is still posted to the main looper, so idle() is needed afterwards.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// Registers the provider under the contacts authority, so the editor's contact queries and
		// the number choice read from it.
		contacts = Robolectric.setupContentProvider(ContactsProviderStandIn.class, ContactsContract.AUTHORITY);
	}

	// ---- the host: installed apps, widgets saved before, the screens ----

	/** The activity's shadow (for the items editor not its TabActivity shadow, which the host replaces). */
	private static ShadowActivity sh(Activity activity) {
		return shadowOf(activity);
	}

	private static void idle() {
		// Runs every task queued on the paused main looper, such as dialog shows and list
		// refreshes, so the UI is settled before the test inspects it.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Installs "com.example.<name>" with a launcher activity labelled name (host helper). */
	private void installApp(String name, int colour) {
		// For example, "Mail" becomes package "com.example.mail", the name that uninstall and
		// setUnbadgedApplicationIcon later use directly.
		InstalledApps.install(context, "com.example." + name.toLowerCase(), name, colour);
	}

	/** A widget saved before with these items (as the widget editor's save stores them). */
	private long savedWidget(List<LXItem> items) {
		WidgetsDb widgetsDb = new WidgetsDb(context);
		widgetsDb.open();
		// Only the returned row id matters to these tests; the items are stored under it next.
		long id = widgetsDb.addWidget("W", 41, 5, 1, 1, 1, true, true, 70, 100,
				0xFF000000, false, 7, false, false, true, 0, 0, false, true, null);
		widgetsDb.close();
		WidgetsItemsDb itemsDb = new WidgetsItemsDb(context);
		itemsDb.open();
		// Each item's list index becomes its saved position, so the widget reopens with the items
		// in the order given.
		itemsDb.addWidgetItems(id, items);
		itemsDb.close();
		return id;
	}

	private long savedShortcut(String name) {
		ShortcutsDb shortcutsDb = new ShortcutsDb(context);
		shortcutsDb.open();
		long id = shortcutsDb.addShortcut(new LXShortcut(-1, name, "#Intent;action=android.intent.action.VIEW;end",
				Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)));
		shortcutsDb.close();
		return id;
	}

	/**
	 * The widget editor for a saved widget (or a new one with id -1), then its "Select widget items"
	 * row: the items editor is built with the intent the widget editor starts.
	 */
	private LXWidgetItemsEditor openItemsEditor(long widgetId) {
		Intent intent = new Intent(context, LXWidgetEditor.class);
		// Passing no id extra makes the widget editor start a new widget.
		if (widgetId != -1) {
			intent.putExtra(LXWidgetEditor.EXTRA_WIDGET_ID, widgetId);
		}
		LXWidgetEditor widgetEditor = Robolectric.buildActivity(LXWidgetEditor.class, intent).setup().get();
		idle();
		ListView selectItems = widgetEditor.findViewById(R.id.launchx_widget_editor_select_items_listview);
		// Row 0 of this list is "Select widget items", which starts the items editor for a result.
		shadowOf(selectItems).performItemClick(0);
		ShadowActivity.IntentForResult started = shadowOf(widgetEditor).getNextStartedActivityForResult();
		assertEquals(LXWidgetEditor.REQUEST_CODE_WIDGET_ITEMS_EDITOR, started.requestCode);
		// The intent carries only a key, and getLXWidget turns it into the widget object. Later
		// assertions on widget rely on it being the object the items editor changes, so edits are
		// visible without a save.
		widget = LXWidgetEditor.getLXWidget(started.intent.getLongExtra(LXWidgetEditor.EXTRA_WIDGET_KEY, 0));
		LXWidgetItemsEditor editor = Robolectric.buildActivity(LXWidgetItemsEditor.class, started.intent).setup().get();
		idle();
		return editor;
	}

	private static ShadowActivity.IntentForResult menu(Activity activity, int id) {
		sh(activity).clickMenuItem(id);
		idle();
		// Returns null when the click started nothing, which the item-limit test checks for.
		return sh(activity).getNextStartedActivityForResult();
	}

	private static String tabTitle(LXWidgetItemsEditor editor, int tab) {
		View indicator = editor.getTabHost().getTabWidget().getChildTabViewAt(tab);
		// Reads the tab's title text, for example "Apps (2)".
		return ((TextView) indicator.findViewById(android.R.id.title)).getText().toString();
	}

	private static List<String> rows(Activity activity, int listId) {
		ListAdapter adapter = ((ListView) activity.findViewById(listId)).getAdapter();
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < adapter.getCount(); i++) {
			Object item = adapter.getItem(i);
			// The editor's lists hold LXItem rows and the app picker's list holds
			// LXApplicationWrapper rows, so the cast depends on the row's type.
			names.add(item instanceof LXItem ? ((LXItem) item).getDisplayName()
					: ((LXApplicationPicker.LXApplicationWrapper) item).lxApp.getDisplayName());
		}
		return names;
	}

	/** Taps the row that shows this text. */
	private static void tapRow(Activity activity, int listId, String text) {
		ListView list = activity.findViewById(listId);
		// Settles the list first, so its row views exist before they are searched for the text.
		idle();
		// A negative index means no row shows the text, and the assertion message names the text
		// that was missing.
		int position = shadowOf(list).findIndexOfItemContainingText(text);
		assertTrue(text, position >= 0);
		shadowOf(list).performItemClick(position);
		idle();
	}

	private static AlertDialog latestDialog() {
		idle();
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** Picks the row of a list dialog (a menu, an action or number choice) that reads this text. */
	private static void choose(String text) {
		AlertDialog dialog = latestDialog();
		ListAdapter adapter = dialog.getListView().getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			Object item = adapter.getItem(i);
			// Rows arrive as MenuItem in item menus, as maps with a "title" key in some list
			// dialogs, and otherwise as objects whose toString is the label.
			String title = item instanceof MenuItem ? ((MenuItem) item).getTitle().toString()
					: item instanceof java.util.Map ? (String) ((java.util.Map<?, ?>) item).get("title") : item.toString();
			if (title.equals(text)) {
				shadowOf(dialog).clickOnItem(i);
				idle();
				return;
			}
		}
		// Fails loudly, so a renamed or missing entry cannot pass silently.
		throw new AssertionError("no row " + text + " in " + shadowOf(dialog).getTitle());
	}

	/** Taps an item's row in the editor (its tab first) and picks an entry of the item menu. */
	private static void itemMenu(LXWidgetItemsEditor editor, int tab, int listId, String row, String entry) {
		// Switching to the tab first shows that tab's list, so its rows can be found and tapped.
		editor.getTabHost().getTabWidget().getChildTabViewAt(tab).performClick();
		tapRow(editor, listId, row);
		// The item menu is titled with the item's display name, which confirms that the intended
		// row was tapped.
		assertEquals(row, shadowOf(latestDialog()).getTitle().toString());
		choose(entry);
	}

	private static void back(Activity activity) {
		// Back must be consumed and must finish the activity, because the picker reports its
		// choice on Back rather than through an OK button.
		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertTrue(activity.isFinishing());
	}

	private static void returnResult(Activity caller, ShadowActivity.IntentForResult request, Activity callee) {
		// Delivers the callee's result code and intent to the caller, matched to the caller's
		// original request as onActivityResult would receive them.
		sh(caller).receiveResult(request.intent, sh(callee).getResultCode(), sh(callee).getResultIntent());
		idle();
	}

	private LXApplicationPicker openPicker(LXWidgetItemsEditor editor, ShadowActivity.IntentForResult request) {
		// Checks that the request really targets the picker before building that activity from it.
		assertEquals(LXApplicationPicker.class.getName(), request.intent.getComponent().getClassName());
		LXApplicationPicker picker = Robolectric.buildActivity(LXApplicationPicker.class, request.intent).setup().get();
		idle();
		return picker;
	}

	/** Add Apps, tick these apps in the picker, Back. */
	private void addApps(LXWidgetItemsEditor editor, String... names) {
		ShadowActivity.IntentForResult request = menu(editor, ADD_APPS);
		LXApplicationPicker picker = openPicker(editor, request);
		for (String name : names) {
			tapRow(picker, R.id.application_picker_list, name);
		}
		back(picker);
		returnResult(editor, request, picker);
	}

	private List<LXContact> storedContacts() {
		ContactsDb contactsDb = new ContactsDb(context);
		contactsDb.open();
		List<LXContact> stored = contactsDb.getContacts();
		contactsDb.close();
		return stored;
	}

	private static Uri contactUri(long id) {
		return ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, id);
	}

	/**
	 * Encodes a solid-colour square as PNG bytes, the form in which a gallery picture is read
	 * through the content resolver.
	 */
	private static byte[] png(int size, int colour) {
		Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(colour);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		return out.toByteArray();
	}

	private static int customIconColour(LXItem item) {
		byte[] bytes = item.getCustomIconByteArray();
		assertNotNull(bytes);
		Bitmap icon = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
		// Samples the centre pixel, so a scaled or padded icon still reports its fill colour.
		return icon.getPixel(icon.getWidth() / 2, icon.getHeight() / 2);
	}

	// ---- I1 ----

	@Test
	public void i1_itemsEditorShowsTabsWithCountsAndSortedLists() {
		InstalledApplicationsDb appsDb = new InstalledApplicationsDb(context);
		appsDb.open();
		long notes = appsDb.addApplication(new LXApplication(-1, "notes", "com.example.notes", "com.example.notes.Main",
				Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)));
		long mail = appsDb.addApplication(new LXApplication(-1, "Mail", "com.example.mail", "com.example.mail.Main",
				Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)));
		appsDb.close();
		ContactsDb contactsDb = new ContactsDb(context);
		contactsDb.open();
		long ann = contactsDb.addContact(1, 2, "Ann Lee", "555 0101", LXContact.ACTION_DIRECT_CALL, "ann-key");
		contactsDb.close();
		List<LXItem> items = new ArrayList<LXItem>();
		items.add(new LXItem(notes, LXItem.TYPE_APPLICATION, null, null));
		items.add(new LXItem(ann, LXItem.TYPE_CONTACT, null, null));
		items.add(new LXItem(mail, LXItem.TYPE_APPLICATION, null, null));

		// The items are saved as notes, Ann, Mail, but each tab is sorted by name.
		LXWidgetItemsEditor editor = openItemsEditor(savedWidget(items));

		assertEquals("Apps (2)", tabTitle(editor, 0));
		assertEquals("Contacts (1)", tabTitle(editor, 1));
		assertEquals("Shortcuts (0)", tabTitle(editor, 2));
		// Mail comes before notes although notes was saved first. "M" sorts before "n" both with
		// and without case, so this holds under either order.
		assertEquals("[Mail, notes]", rows(editor, R.id.launchx_widget_items_editor_apps_list).toString());
		assertEquals("[Ann Lee]", rows(editor, R.id.launchx_widget_items_editor_contacts_list).toString());
		assertEquals(View.VISIBLE, editor.findViewById(R.id.launchx_widget_items_editor_apps_tab_layout).getVisibility());
		// Only the current tab's layout is visible, and the first tab is current when the editor
		// opens.
		assertEquals(View.GONE, editor.findViewById(R.id.launchx_widget_items_editor_shortcuts_tab_layout).getVisibility());
		editor.getTabHost().getTabWidget().getChildTabViewAt(2).performClick();
		assertEquals(View.VISIBLE, editor.findViewById(R.id.launchx_widget_items_editor_shortcuts_tab_layout).getVisibility());
		View empty = editor.findViewById(R.id.launchx_widget_items_editor_shortcuts_list_empty);
		// With no shortcuts, the empty-list view is shown in place of the list.
		assertEquals(View.VISIBLE, empty.getVisibility());
		assertEquals("Your shortcuts list is currently empty.", ((TextView) empty.findViewById(
				R.id.launchx_widget_items_editor_tab_empty_line_1)).getText().toString());
	}

	// ---- I2 ----

	@Test
	public void i2_addAppsImportsInstalledAppsAndBackReturnsTheTickedOnes() {
		installApp("Mail", Color.RED);
		installApp("Notes", Color.GREEN);
		installApp("Clock", Color.BLUE);
		// an icon that is not a bitmap: the import gives the app the default icon
		shadowOf(context.getPackageManager()).setUnbadgedApplicationIcon("com.example.clock", new ColorDrawable(Color.BLUE));
		LXWidgetItemsEditor editor = openItemsEditor(-1);

		ShadowActivity.IntentForResult request = menu(editor, ADD_APPS);
		LXApplicationPicker picker = openPicker(editor, request);

		// The fourth row is the application these tests run in, which the package manager lists as
		// installed too.
		assertEquals("[Clock, Launch-X, Mail, Notes]", rows(picker, R.id.application_picker_list).toString());
		assertFalse(latestDialog().isShowing()); // the import's progress dialog is done
		InstalledApplicationsDb appsDb = new InstalledApplicationsDb(context);
		appsDb.open();
		for (LXApplication app : appsDb.getApplications()) {
			assertEquals(38, app.getIconOrLoad(context).getWidth()); // the picker's icon size, Clock's too
		}
		appsDb.close();
		tapRow(picker, R.id.application_picker_list, "Mail");
		tapRow(picker, R.id.application_picker_list, "Clock");
		tapRow(picker, R.id.application_picker_list, "Notes");
		tapRow(picker, R.id.application_picker_list, "Notes"); // ticked and unticked again
		back(picker);
		returnResult(editor, request, picker);

		assertEquals("Apps (2)", tabTitle(editor, 0));
		// Mail and Clock stay ticked, while Notes was toggled twice and ends unticked, so two apps
		// reach the widget.
		assertEquals("[Clock, Mail]", rows(editor, R.id.launchx_widget_items_editor_apps_list).toString());
		assertEquals(2, widget.getWidgetItemsByType(LXItem.TYPE_APPLICATION).size());
	}

	@Test
	public void i2_forceReloadAddsNewAppsAndDropsUninstalledOnes() {
		installApp("Mail", Color.RED);
		installApp("Notes", Color.GREEN);
		LXWidgetItemsEditor editor = openItemsEditor(-1);
		ShadowActivity.IntentForResult request = menu(editor, ADD_APPS);
		back(openPicker(editor, request)); // the first import

		InstalledApps.uninstall(context, "com.example.notes");
		installApp("Clock", Color.BLUE);
		LXApplicationPicker picker = openPicker(editor, menu(editor, ADD_APPS));
		// Opening the picker again reuses the first import, so the uninstalled Notes still shows
		// and the new Clock does not.
		assertEquals("[Launch-X, Mail, Notes]", rows(picker, R.id.application_picker_list).toString());
		shadowOf(picker).clickMenuItem(LXApplicationPicker.MENU_FORCE_RELOAD);
		// Confirms the reload dialog, which starts the re-import.
		latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();

		// After the reload the list adds Clock and drops Notes, and the table below matches.
		assertEquals("[Clock, Launch-X, Mail]", rows(picker, R.id.application_picker_list).toString());
		InstalledApplicationsDb appsDb = new InstalledApplicationsDb(context);
		appsDb.open();
		List<String> stored = new ArrayList<String>();
		for (LXApplication app : appsDb.getApplications()) {
			stored.add(app.getDisplayName());
		}
		appsDb.close();
		// Three rows remain: Clock, Mail and the test application.
		assertEquals(3, stored.size());
		assertFalse(stored.contains("Notes"));
	}

	// ---- the free-version item limit (J7's warning) ----

	@Test
	public void freeVersionStopsAt35ItemsWithTheProWarning() {
		installApp("Mail", Color.RED);
		installApp("Notes", Color.GREEN);
		List<LXItem> items = new ArrayList<LXItem>();
		// 34 saved shortcuts leave room for exactly one more item under the limit of 35.
		for (int i = 0; i < 34; i++) {
			items.add(new LXItem(savedShortcut("S" + i), LXItem.TYPE_SHORTCUT, null, null));
		}
		LXWidgetItemsEditor editor = openItemsEditor(savedWidget(items));
		assertEquals("Shortcuts (34)", tabTitle(editor, 2));

		ShadowActivity.IntentForResult request = menu(editor, ADD_APPS);
		LXApplicationPicker picker = openPicker(editor, request);
		tapRow(picker, R.id.application_picker_list, "Mail"); // the 35th item
		tapRow(picker, R.id.application_picker_list, "Notes"); // one too many
		AlertDialog warning = latestDialog();
		assertEquals("FREE Version Limitation", shadowOf(warning).getTitle().toString());
		warning.dismiss();
		back(picker);
		returnResult(editor, request, picker);
		// Only Mail came back, so the refused tick was never added.
		assertEquals("[Mail]", rows(editor, R.id.launchx_widget_items_editor_apps_list).toString());

		for (int add : new int[] { ADD_APPS, ADD_CONTACT, ADD_SHORTCUT }) {
			assertNull(menu(editor, add)); // nothing is started at 35 items
			assertEquals("FREE Version Limitation", shadowOf(latestDialog()).getTitle().toString());
		}
		// The positive button starts the store page for the paid package.
		latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick(); // "Get Launch-X Pro"
		idle();
		Intent store = sh(editor).getNextStartedActivity();
		assertEquals("market://details?id=com.example.launchx.pro", store.getDataString());
	}

	@Test
	public void appsAlreadyOnTheWidgetComeTickedAndAreNotAddedTwice() {
		installApp("Mail", Color.RED);
		installApp("Notes", Color.GREEN);
		LXWidgetItemsEditor editor = openItemsEditor(-1);
		addApps(editor, "Mail");

		ShadowActivity.IntentForResult request = menu(editor, ADD_APPS);
		// The editor passes the picker the ids already on the widget, so it can pre-tick them,
		// along with the widget's current item count.
		ArrayList<?> passed = (ArrayList<?>) request.intent.getSerializableExtra(LXApplicationPicker.EXTRA_SELECTED_APPLICATIONS_IDS);
		assertEquals(1, passed.size());
		assertEquals(1, request.intent.getIntExtra(LXWidgetItemsEditor.EXTRA_TOTAL_NUMBER_OF_ITEMS, -1));
		LXApplicationPicker picker = openPicker(editor, request);
		assertTrue(rowChecked(picker, "Mail"));
		assertFalse(rowChecked(picker, "Notes"));
		tapRow(picker, R.id.application_picker_list, "Notes");
		back(picker);
		returnResult(editor, request, picker);
		assertEquals("[Mail, Notes]", rows(editor, R.id.launchx_widget_items_editor_apps_list).toString());

		addApps(editor, "Mail"); // unticked: leaves the widget
		assertEquals("[Notes]", rows(editor, R.id.launchx_widget_items_editor_apps_list).toString());
		// The widget holds a single item: unticking Mail removed it, and Notes was not added a
		// second time.
		assertEquals(1, widget.getItemsList().size());
	}

	private static boolean rowChecked(LXApplicationPicker picker, String name) {
		ListView list = picker.findViewById(R.id.application_picker_list);
		// Uses the adapter index as a child index, which holds only while every row is on screen,
		// as it is with these short lists.
		View row = list.getChildAt(shadowOf(list).findIndexOfItemContainingText(name));
		return ((android.widget.CheckBox) row.findViewById(R.id.application_picker_row_checkbox)).isChecked();
	}

	// ---- I3 ----

	@Test
	public void i3_addContactWithOneAndWithSeveralNumbers() {
		long ann = contacts.addContact("Ann Lee", "ann-key");
		contacts.addPhone(ann, "555 0101", Phone.TYPE_MOBILE);
		long bob = contacts.addContact("Bob Ray", "bob-key");
		contacts.addPhone(bob, "555 0201", Phone.TYPE_HOME);
		// Bob has two numbers, so picking him adds a number choice before the action choice. Ann
		// has one and goes straight to the action.
		long bobWork = contacts.addPhone(bob, "555 0202", Phone.TYPE_WORK);
		LXWidgetItemsEditor editor = openItemsEditor(-1);

		ShadowActivity.IntentForResult pick = menu(editor, ADD_CONTACT);
		assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
		assertEquals(ContactsContract.Contacts.CONTENT_TYPE, pick.intent.getType());
		// Delivers what a contacts picker returns, the chosen contact's URI.
		sh(editor).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(contactUri(ann)));
		assertEquals("When clicking on the contact..", shadowOf(latestDialog()).getTitle().toString());
		choose("Direct Call");

		pick = menu(editor, ADD_CONTACT);
		sh(editor).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(contactUri(bob)));
		assertEquals("Select Bob Ray phone number", shadowOf(latestDialog()).getTitle().toString());
		choose("555 0202");
		choose("Compose Message");

		// Adding a contact switches the editor to the contacts tab.
		assertEquals("CONTACTS_TAB", editor.getTabHost().getCurrentTabTag());
		assertEquals("Contacts (2)", tabTitle(editor, 1));
		assertEquals("[Ann Lee, Bob Ray]", rows(editor, R.id.launchx_widget_items_editor_contacts_list).toString());
		List<LXContact> stored = storedContacts();
		assertEquals(2, stored.size());
		// The stored order is not asserted, so the row with number 555 0202 is looked up either
		// way.
		LXContact second = stored.get(1).getPhoneNumber().equals("555 0202") ? stored.get(1) : stored.get(0);
		// The stored phone id is the id of the chosen phone row, not the contact's id.
		assertEquals(bobWork, second.getPhoneId());
		assertEquals(LXContact.ACTION_COMPOSE_MESSAGE, second.getAction());
		assertEquals("bob-key", second.getLookupKey());
		assertEquals(2, widget.getWidgetItemsByType(LXItem.TYPE_CONTACT).size());
	}

	@Test
	public void numberChoiceAndActionCodes() {
		long none = contacts.addContact("No Phone", "none-key");
		long ann = contacts.addContact("Ann Lee", "ann-key");
		contacts.addPhone(ann, "555 0101", Phone.TYPE_MOBILE);
		LXWidgetItemsEditor editor = openItemsEditor(-1);

		ShadowActivity.IntentForResult pick = menu(editor, ADD_CONTACT);
		sh(editor).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(contactUri(none)));
		// A contact with no number only gets this message and adds nothing. The loop below reuses
		// the same pick request.
		assertEquals("This contact doesn't have any phone number.", shadowOf(latestDialog()).getMessage().toString());

		// the same contact picked again is another item, with its own action
		String[] actions = { "Open Contact", "Direct Call", "Call (open dialer)", "Compose Message", "Show this actions dialog" };
		for (String action : actions) {
			sh(editor).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(contactUri(ann)));
			choose(action);
		}
		List<Integer> codes = new ArrayList<Integer>();
		for (LXContact contact : storedContacts()) {
			codes.add(contact.getAction());
		}
		// Read in stored order, the codes are: Open Contact 2, Direct Call 4, Call (open dialer)
		// 3, Compose Message 1, Show this actions dialog 0.
		assertEquals("[2, 4, 3, 1, 0]", codes.toString());
		// Five items, because each pick of Ann is a separate item and the contact with no phone
		// added none.
		assertEquals("Contacts (5)", tabTitle(editor, 1));
	}

	// ---- I4 ----

	@Test
	public void i4_addShortcutFromTheChosenCreatorsResult() {
		LXWidgetItemsEditor editor = openItemsEditor(-1);
		ShadowActivity.IntentForResult pick = menu(editor, ADD_SHORTCUT);
		assertEquals(Intent.ACTION_PICK_ACTIVITY, pick.intent.getAction());
		// The pick is a generic activity chooser asked for shortcut creators.
		assertEquals(Intent.ACTION_CREATE_SHORTCUT, ((Intent) pick.intent.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
		Intent creator = new Intent(Intent.ACTION_CREATE_SHORTCUT).setClassName("com.example.mail", "com.example.mail.Shortcuts");

		Intent[] results = new Intent[2];
		results[0] = new Intent().putExtra(Intent.EXTRA_SHORTCUT_NAME, "Inbox")
				.putExtra(Intent.EXTRA_SHORTCUT_INTENT, new Intent(Intent.ACTION_VIEW, Uri.parse("mailto:ann@mail.example")))
				.putExtra(Intent.EXTRA_SHORTCUT_ICON, Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888));
		// no icon at all: the default activity icon (not a bitmap on SDK 35) is drawn instead
		results[1] = new Intent().putExtra(Intent.EXTRA_SHORTCUT_NAME, "Drafts")
				.putExtra(Intent.EXTRA_SHORTCUT_INTENT, new Intent(Intent.ACTION_VIEW, Uri.parse("https://mail.example/drafts")));
		for (Intent result : results) {
			// The first result names the chosen creator, and the editor then starts that creator
			// itself under its own request code.
			sh(editor).receiveResult(pick.intent, Activity.RESULT_OK, creator);
			ShadowActivity.IntentForResult create = sh(editor).getNextStartedActivityForResult();
			assertEquals(LXWidgetItemsEditor.REQUEST_CODE_SHORTCUT_PICKER, create.requestCode);
			assertEquals(creator.getComponent(), create.intent.getComponent());
			// The creator's result follows, with a name, a target intent and, for Inbox only, an
			// icon bitmap.
			sh(editor).receiveResult(create.intent, Activity.RESULT_OK, result);
			idle();
		}

		assertEquals("SHORTCUTS_TAB", editor.getTabHost().getCurrentTabTag());
		assertEquals("Shortcuts (2)", tabTitle(editor, 2));
		// Drafts sorts before Inbox.
		assertEquals("[Drafts, Inbox]", rows(editor, R.id.launchx_widget_items_editor_shortcuts_list).toString());
		int max = LXItem.getMaxIconSizePx(context);
		for (LXItem item : widget.getWidgetItemsByType(LXItem.TYPE_SHORTCUT)) {
			ShortcutsDb shortcutsDb = new ShortcutsDb(context);
			shortcutsDb.open();
			LXShortcut stored = shortcutsDb.getShortcut(item.getItemId());
			shortcutsDb.close();
			// The 100 px bitmap and the drawn default icon are both stored at the largest icon
			// size.
			assertEquals(max, stored.getOriginalIcon().getWidth());
			assertEquals(Intent.ACTION_VIEW, stored.getShortcutIntent().getAction());
		}
	}

	// ---- I5 ----

	@Test
	public void i5_renameResetDeleteAndEditAction() {
		installApp("Mail", Color.RED);
		long ann = contacts.addContact("Ann Lee", "ann-key");
		contacts.addPhone(ann, "555 0101", Phone.TYPE_MOBILE);
		LXWidgetItemsEditor editor = openItemsEditor(-1);
		addApps(editor, "Mail");
		ShadowActivity.IntentForResult pick = menu(editor, ADD_CONTACT);
		sh(editor).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(contactUri(ann)));
		choose("Open Contact");
		sh(editor).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(contactUri(ann)));
		choose("Direct Call");

		itemMenu(editor, 0, R.id.launchx_widget_items_editor_apps_list, "Mail", "Rename");
		AlertDialog rename = latestDialog();
		((EditText) shadowOf(rename).getView()).setText("Post");
		rename.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		LXItem mail = widget.getWidgetItemsByType(LXItem.TYPE_APPLICATION).get(0);
		assertEquals("Post", mail.getRenamedDisplayName());
		assertEquals("[Post]", rows(editor, R.id.launchx_widget_items_editor_apps_list).toString());
		itemMenu(editor, 0, R.id.launchx_widget_items_editor_apps_list, "Post", "Rename");
		latestDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick(); // Reset
		idle();
		// Reset clears the rename to null, so the display name falls back to the app's own label.
		assertNull(mail.getRenamedDisplayName());
		assertEquals("Mail", mail.getDisplayName());

		List<LXContact> stored = storedContacts();
		itemMenu(editor, 1, R.id.launchx_widget_items_editor_contacts_list, "Ann Lee", "Edit Action");
		choose("Compose Message");
		// Both Ann items show "Ann Lee", so tapRow hit the first matching row, which is adapter
		// row 0, the same item read here.
		LXContact first = (LXContact) ((ListView) editor.findViewById(R.id.launchx_widget_items_editor_contacts_list)).getAdapter().getItem(0);
		ContactsDb contactsDb = new ContactsDb(context);
		contactsDb.open();
		// The new action is written to the contacts table, not only to the item in memory.
		assertEquals(LXContact.ACTION_COMPOSE_MESSAGE, contactsDb.getContact(first.getItemId()).getAction());
		contactsDb.close();

		itemMenu(editor, 1, R.id.launchx_widget_items_editor_contacts_list, "Ann Lee", "Delete");
		assertEquals("Contacts (1)", tabTitle(editor, 1));
		// Deleting a contact item also removes its stored contact row.
		assertEquals(stored.size() - 1, storedContacts().size());
		itemMenu(editor, 0, R.id.launchx_widget_items_editor_apps_list, "Mail", "Delete");
		assertEquals("Apps (0)", tabTitle(editor, 0));
		// Only the second Ann item is left on the widget.
		assertEquals(1, widget.getItemsList().size());
	}

	@Test
	public void i5_customIconFromTheGalleryAndRestoringTheOriginal() {
		installApp("Mail", Color.RED);
		LXWidgetItemsEditor editor = openItemsEditor(-1);
		addApps(editor, "Mail");
		LXItem mail = widget.getWidgetItemsByType(LXItem.TYPE_APPLICATION).get(0);
		int max = LXItem.getMaxIconSizePx(context);

		itemMenu(editor, 0, R.id.launchx_widget_items_editor_apps_list, "Mail", "Custom Icon");
		choose("Select + Crop Picture");
		ShadowActivity.IntentForResult crop = sh(editor).getNextStartedActivityForResult();
		// The crop request wraps a GET_CONTENT intent, and its outputX asks for the largest icon
		// size.
		Intent getContent = crop.intent.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_GET_CONTENT, getContent.getAction());
		assertEquals(max, getContent.getIntExtra("outputX", 0));
		Bitmap cropped = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
		cropped.eraseColor(Color.YELLOW);
		// The crop result arrives as a bitmap in the "data" extra and becomes the item's custom
		// icon bytes.
		sh(editor).receiveResult(crop.intent, Activity.RESULT_OK, new Intent().putExtra("data", cropped));
		assertEquals(Color.YELLOW, customIconColour(mail));

		itemMenu(editor, 0, R.id.launchx_widget_items_editor_apps_list, "Mail", "Custom Icon");
		choose("Select Picture");
		ShadowActivity.IntentForResult pick = sh(editor).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, ((Intent) pick.intent.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
		Uri picture = Uri.parse("content://media/external/images/media/7");
		// Makes the picture URI readable, so the editor can decode the 300 px PNG from it.
		shadowOf(context.getContentResolver()).registerInputStreamSupplier(picture,
				() -> new ByteArrayInputStream(png(300, Color.CYAN)));
		sh(editor).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picture));
		assertEquals(Color.CYAN, customIconColour(mail));
		byte[] bytes = mail.getCustomIconByteArray();
		// A 300 px picture is stored no larger than the largest icon size.
		assertTrue(BitmapFactory.decodeByteArray(bytes, 0, bytes.length).getWidth() <= max);

		itemMenu(editor, 0, R.id.launchx_widget_items_editor_apps_list, "Mail", "Custom Icon");
		choose("Restore original icon");
		// Restoring clears the custom icon bytes, so the app's own icon is used again.
		assertNull(mail.getCustomIconByteArray());
	}

	// ---- I6 ----

	/** Mail, Notes and Clock installed, an icons pack answering themeAction, and Clock's "Custom Icon" - "Theme Icons Packs". */
	private LXWidgetItemsEditor clockCustomIconFromPacks(String label, String themeAction) throws Exception {
		installApp("Mail", Color.RED);
		installApp("Notes", Color.GREEN);
		installApp("Clock", Color.BLUE);
		// Installs a pack that answers the given theme intent action.
		IconsPackHost.install(context, label, themeAction);
		LXWidgetItemsEditor editor = openItemsEditor(-1);
		addApps(editor, "Clock");

		itemMenu(editor, 0, R.id.launchx_widget_items_editor_apps_list, "Clock", "Custom Icon");
		choose("Theme Icons Packs");
		return editor;
	}

	@Test
	public void i6_customIconPickerReturnsTheChosenIconOfAPack() throws Exception {
		LXWidgetItemsEditor editor = clockCustomIconFromPacks("Plain Icons", "org.adw.launcher.THEMES");
		// The pack list is shown with this title, one row per pack label.
		assertEquals("Custom Icon - Themes Icons", shadowOf(latestDialog()).getTitle().toString());
		choose("Plain Icons");
		ShadowActivity.IntentForResult request = sh(editor).getNextStartedActivityForResult();
		assertEquals(LXWidgetItemsEditor.REQUEST_CODE_CUSTOM_ICON_PICKER, request.requestCode);
		LXCustomIconPicker picker = Robolectric.buildActivity(LXCustomIconPicker.class, request.intent).setup().get();
		idle();
		GridView grid = picker.findViewById(R.id.icon_grid);
		assertEquals(2, grid.getCount()); // the pack themes Mail and Notes only
		shadowOf(grid).performItemClick(0);
		assertTrue(picker.isFinishing());
		returnResult(editor, request, picker);

		LXItem clock = widget.getWidgetItemsByType(LXItem.TYPE_APPLICATION).get(0);
		assertEquals(0xFFD81B60, customIconColour(clock)); // the pack's Mail icon
	}

	@Test
	public void i6_customIconFromAGoPackWhoseAppfilterBreaksOff() throws Exception {
		LXWidgetItemsEditor editor = clockCustomIconFromPacks("Go Icons", "com.gau.go.launcherex.theme");
		choose("Go Icons");
		LXCustomIconPicker picker = Robolectric.buildActivity(LXCustomIconPicker.class,
				sh(editor).getNextStartedActivityForResult().intent).setup().get();
		idle();
		// Mail and Notes by their drawables' names, Clock by the appfilter item read before the file breaks off
		assertEquals(3, ((GridView) picker.findViewById(R.id.icon_grid)).getCount());
	}

	@Test
	public void iconsPackWithoutPacksOrUnreadable() {
		installApp("Mail", Color.RED);
		LXWidgetItemsEditor editor = openItemsEditor(-1);
		addApps(editor, "Mail");
		itemMenu(editor, 0, R.id.launchx_widget_items_editor_apps_list, "Mail", "Custom Icon");
		choose("Theme Icons Packs");
		// With no pack installed, the packs dialog reports that none were found.
		assertEquals("No Icons Packs found", shadowOf(latestDialog()).getTitle().toString());

		// a pack the picker cannot read: it answers OK with "error", and the editor offers "Contact us"
		Intent unreadable = new Intent(context, LXCustomIconPicker.class).putExtra("icons_pack", "{}");
		LXCustomIconPicker picker = Robolectric.buildActivity(LXCustomIconPicker.class, unreadable).setup().get();
		// Reading "{}" as a pack throws, so onCreate has already set the error result and finished
		// before this check.
		assertEquals(Activity.RESULT_OK, sh(picker).getResultCode());
		assertTrue(sh(picker).getResultIntent().getBooleanExtra("error", false));
		itemMenu(editor, 0, R.id.launchx_widget_items_editor_apps_list, "Mail", "Custom Icon");
		// Starts a request only so that the picker's error result can be delivered against it.
		choose("Select Picture");
		ShadowActivity.IntentForResult request = sh(editor).getNextStartedActivityForResult();
		returnResult(editor, request, picker);
		AlertDialog error = latestDialog();
		assertEquals("Error", shadowOf(error).getTitle().toString());
		error.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		idle();
		// The error's neutral button starts a chooser, and the item's custom icon stays unset.
		assertEquals(Intent.ACTION_CHOOSER, sh(editor).getNextStartedActivity().getAction());
		assertNull(widget.getWidgetItemsByType(LXItem.TYPE_APPLICATION).get(0).getCustomIconByteArray());
	}

	// ---- I7 ----

	@Test
	public void i7_quickActionsOfAContactItemStartTheChosenIntent() {
		long ann = contacts.addContact("Ann Lee", "ann-key");
		contacts.addPhone(ann, "555 0101", Phone.TYPE_MOBILE);
		LXWidgetItemsEditor editor = openItemsEditor(-1);
		ShadowActivity.IntentForResult pick = menu(editor, ADD_CONTACT);
		sh(editor).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(contactUri(ann)));
		// Picking "Show this actions dialog" makes the widget icon open the quick-actions dialog
		// instead of acting directly.
		choose("Show this actions dialog");
		LXItem item = widget.getWidgetItemsByType(LXItem.TYPE_CONTACT).get(0);

		String[] rows = { "Open Contact", "Call Contact", "Compose Message" };
		String[] started = { Intent.ACTION_VIEW, Intent.ACTION_CALL, Intent.ACTION_SENDTO };
		for (int i = 0; i < rows.length; i++) {
			Intent tap = item.getLaunchIntent(context); // what the widget's icon starts
			LXActionActivity quick = Robolectric.buildActivity(LXActionActivity.class, tap).setup().get();
			// The dialog title joins the contact's name and number.
			assertEquals("Ann Lee <555 0101>", shadowOf(latestDialog()).getTitle().toString());
			choose(rows[i]);
			Intent action = sh(quick).getNextStartedActivity();
			assertEquals(started[i], action.getAction());
			// Open Contact targets the lookup key, while the call and message actions target the
			// number.
			assertTrue(action.getDataString(), action.getDataString().contains(i == 0 ? "ann-key" : "555 0101"));
			assertTrue(quick.isFinishing());
		}
		// a contact deleted since the widget was drawn: no dialog, and nothing stays on top
		Intent gone = item.getLaunchIntent(context).putExtra(LXActionActivity.EXTRA_LX_CONTACT_ID, item.getItemId() + 1);
		assertTrue(Robolectric.buildActivity(LXActionActivity.class, gone).setup().get().isFinishing());
	}
}
