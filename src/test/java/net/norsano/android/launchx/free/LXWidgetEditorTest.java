/*
 * Drives the widget editor activity under Robolectric and checks both what it shows and what it
 * stores. Each test first writes widgets, apps, contacts and shortcuts through the app's own db
 * classes, then opens the editor with the same intent the app sends, which may carry a widget id.
 * It then works the real controls: number buttons, check boxes, seek bars, list rows, dialogs,
 * touch events and the options menu. Results are read from the preview views, from the editor's
 * loaded model (taken by reflection), from the database and files, and from shadows of dialogs and
 * started activities. Helpers such as open, clickRow and press idle the main looper, so posted
 * work is done before anything is asserted.
 */
package net.norsano.android.launchx.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.valsatro.components.LXStackView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.norsano.android.launchx.free.db.ContactsDb;
import net.norsano.android.launchx.free.db.InstalledApplicationsDb;
import net.norsano.android.launchx.free.db.LXApplication;
import net.norsano.android.launchx.free.db.LXItem;
import net.norsano.android.launchx.free.db.LXShortcut;
import net.norsano.android.launchx.free.db.LXWidget;
import net.norsano.android.launchx.free.db.ShortcutsDb;
import net.norsano.android.launchx.free.db.WidgetsCacheDb;
import net.norsano.android.launchx.free.db.WidgetsDb;
import net.norsano.android.launchx.free.db.WidgetsItemsDb;
import net.norsano.android.launchx.free.host.ContactsProviderStandIn;
import net.norsano.android.launchx.free.utils.LXUtils;
import net.norsano.android.launchx.free.widget.LXWidgetProvider;
import net.norsano.android.launchx.free.widget.LXWidgetConfigure;
import net.norsano.android.launchx.free.widget.LXWidgetProviderMain;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

/** The widget editor (jobs E1-E9), opened with the intent LaunchX starts it with. */
@RunWith(RobolectricTestRunner.class)
public class LXWidgetEditorTest {

	/**
	 * Opaque colours painted into test bitmaps. Tests sample the centre pixel of a shown icon and
	 * compare it with these to tell which source the editor drew it from: app icon, contact photo
	 * or custom shortcut icon.
	 */
	private static final int BLUE = 0xFF2040C0, GREEN = 0xFF20A040, RED = 0xFFC02020, GREY = 0xFF808080;

	/**
	 * The application Robolectric builds for the test. Every db helper, package manager lookup,
	 * file path and widget manager below goes through it.
	 */
	private final Context context = RuntimeEnvironment.getApplication();

	/**
	 * Runs before each test, so no test depends on what an earlier one left in prefs or in static
	 * state.
	 */
	@Before
	public void setUp() {
		// LaunchX's first start has shown its own What's New; the editor's tasks run at once.
		LXWidgetConfigure.setFirstRunUpdate(context, false);
		// Running each AsyncTask's work through Runnable::run executes it on the calling thread
		// when it is submitted. Loading and saving are therefore finished by the time the open,
		// click or back press that started them returns.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// The app's static memory cache of drawn widgets outlives a test (ids restart at 1 in each).
		ReflectionHelpers.<java.util.Map<?, ?>>getStaticField(LXWidgetProviderMain.class, "cachedWidgets").clear();
	}

	// ---- input, written through the app's own db classes ----

	private long addWidget(String name, int icons, int rows, int bgOpacity, boolean scrollable, boolean stack) {
		// Opens a writable widgets table for this one insert and closes it again, so the editor
		// later opens its own connection on the same data.
		WidgetsDb db = new WidgetsDb(context);
		db.open();
		// Only the name, icons per row, rows, background opacity and the two type flags vary
		// between tests; every other argument is the same for all of them. Passing scrollable and
		// stack both false gives the normal grid type, which e3 sees as the first type selector
		// being selected.
		long id = db.addWidget(name, 41, icons, rows, 1, 0, true, true, bgOpacity, 100,
				LXWidgetEditor.DEFAULT_BACKGROUND_COLOR, false, 7, scrollable, stack, true, 0, 0, false, false, null);
		db.close();
		// The returned row id is what open puts under LX_EXTRA_WIDGET_ID and what setItems
		// attaches items to.
		return id;
	}

	private static Bitmap solid(int color) {
		// A 48x48 ARGB bitmap filled with a single colour, so every pixel, including the centre
		// one iconPixel reads, equals that colour exactly.
		Bitmap bitmap = Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(color);
		return bitmap;
	}

	private static byte[] png(int color) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// PNG at quality 100 is lossless, so once the editor decodes these bytes the centre pixel
		// is still the given opaque colour. e2 relies on this for RED and GREEN.
		solid(color).compress(Bitmap.CompressFormat.PNG, 100, out);
		return out.toByteArray();
	}

	private LXItem app(String name, String rename) {
		InstalledApplicationsDb db = new InstalledApplicationsDb(context);
		db.open();
		// The app row gets a BLUE icon, and its package and activity names come from the name: for
		// example "Browser" gives com.example.Browser and com.example.Browser.Main.
		long id = db.addApplication(new LXApplication(-1, name, "com.example." + name, "com.example." + name + ".Main", solid(BLUE)));
		db.close();
		// The item points at the app row by id. A non-null rename becomes the name shown in the
		// preview, so e2 expects "Web" rather than "Browser".
		return new LXItem(id, LXItem.TYPE_APPLICATION, rename, null);
	}

	private LXItem contact(String name) {
		// Registers ContactsProviderStandIn under the contacts authority, so contact and photo
		// queries made by the editor resolve against it. Each call registers it again before
		// adding the contact.
		ContactsProviderStandIn contacts = Robolectric.setupContentProvider(ContactsProviderStandIn.class, ContactsContract.AUTHORITY);
		long contactId = contacts.addContact(name, name + "-key");
		contacts.setPhoto(contactId, png(GREEN));
		ContactsDb db = new ContactsDb(context);
		db.open();
		// The phone row id from addPhone and the lookup key name + "-key" link the local contacts
		// row to the provider's contact. The item has no rename, so its shown name comes from the
		// contact ("Ann" in e2).
		long id = db.addContact(contactId, contacts.addPhone(contactId, "555", 2), name, "555", 0, name + "-key");
		db.close();
		return new LXItem(id, LXItem.TYPE_CONTACT, null, null);
	}

	private LXItem shortcut(String name, byte[] customIcon) {
		ShortcutsDb db = new ShortcutsDb(context);
		db.open();
		// Every shortcut row stores a GREY icon and a VIEW intent. Only the name varies.
		long id = db.addShortcut(new LXShortcut(0, name, "#Intent;action=android.intent.action.VIEW;end", solid(GREY)));
		db.close();
		// A non-null customIcon replaces the stored icon when the item is drawn: e2 passes a RED
		// PNG and expects a red centre pixel, not grey.
		return new LXItem(id, LXItem.TYPE_SHORTCUT, null, customIcon);
	}

	private void setItems(long widgetId, LXItem... items) {
		WidgetsItemsDb db = new WidgetsItemsDb(context);
		db.open();
		// Items are stored in the order given. The editor lays them out in that order, filling
		// each row left to right and then the next row, as e2 and the paging test show.
		db.addWidgetItems(widgetId, Arrays.asList(items));
		db.close();
	}

	/** Shortcut items named "S0".."S(n-1)". */
	private LXItem[] shortcuts(int n) {
		LXItem[] items = new LXItem[n];
		// Names follow the index, for example S0, S1, S2, so the reorder tests can read the new
		// order straight from the names.
		for (int i = 0; i < n; i++) {
			items[i] = shortcut("S" + i, null);
		}
		return items;
	}

	// ---- the editor ----

	private LXWidgetEditor open(long widgetId) {
		Intent intent = new Intent(context, LXWidgetEditor.class);
		// With -1 no extra is put, and the editor then creates and stores a new default widget
		// itself (e1, e7 empty case).
		if (widgetId != -1) {
			intent.putExtra("LX_EXTRA_WIDGET_ID", widgetId);
		}
		// setup() takes the activity through create, start and resume and makes it visible, so its
		// views have been laid out and findViewById and getLocationOnScreen work.
		LXWidgetEditor editor = Robolectric.buildActivity(LXWidgetEditor.class, intent).setup().get();
		// Runs whatever the editor posted to the main looper while starting, such as finishing the
		// load and dismissing its progress dialog.
		idle();
		return editor;
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	@SuppressWarnings("unchecked")
	private static <T extends View> T v(Activity activity, int id) {
		// Unchecked cast: a wrong expected type fails with ClassCastException where the result is
		// assigned, not here.
		return (T) activity.findViewById(id);
	}

	private static LXWidget model(LXWidgetEditor editor) {
		// Reads the editor's private mLoadedWidget. Controls change this same object before
		// anything is saved, so tests can hold it and watch it change.
		return ReflectionHelpers.getField(editor, "mLoadedWidget");
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** The names shown in the first cells of a preview row (row and cells count from 0). */
	private static List<String> names(Activity activity, int row, int cells) {
		List<String> names = new ArrayList<String>();
		for (int c = 0; c < cells; c++) {
			// Names are looked up by the same column-and-row resource ids the home-screen layout
			// uses, with column c first and row second.
			names.add(text(activity, LXWidgetProviderMain.getResourceId_Name(c, row)));
		}
		return names;
	}

	private static View cell(Activity activity, int row, int c) {
		return activity.findViewById(LXWidgetProviderMain.getResourceId_Cell(c, row));
	}

	private static int iconPixel(ImageView icon) {
		// Assumes the icon drawable is a BitmapDrawable. The centre pixel, for example (24, 24)
		// for a 48-pixel bitmap, keeps the solid source colour after any scaling.
		Bitmap bitmap = ((BitmapDrawable) icon.getDrawable()).getBitmap();
		return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
	}

	/** The number button ("1".."7") in the icons-per-row or rows group. */
	private static TextView number(Activity activity, int groupId, String n) {
		// Each child of the group is itself a ViewGroup whose first child is the number's
		// TextView. That is also the view tests click and check for isSelected.
		ViewGroup group = v(activity, groupId);
		for (int i = 0; i < group.getChildCount(); i++) {
			TextView tv = (TextView) ((ViewGroup) group.getChildAt(i)).getChildAt(0);
			if (tv.getText().toString().equals(n)) {
				return tv;
			}
		}
		// No button with that text fails the test with the number as the message.
		throw new AssertionError(n);
	}

	/** A seek bar dragged to a value and let go. */
	private static void release(SeekBar bar, int progress) {
		// Sets the value the way a drag would leave it.
		bar.setProgress(progress);
		// Calling onStopTrackingTouch is the finger being lifted. The free-version limits in
		// freeLimits are applied at this point, and the bar is moved back afterwards.
		shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
	}

	/** A text in the one row of a list row of the editor (widget size, icons pack, ...). */
	private static String rowText(Activity activity, int listId, int textId) {
		ListView list = v(activity, listId);
		// Builds row 0 afresh from the adapter instead of reading an on-screen child, so the text
		// reflects the adapter's current data even if the list has not been laid out again.
		return ((TextView) list.getAdapter().getView(0, null, list).findViewById(textId)).getText().toString();
	}

	private static void clickRow(Activity activity, int listId) {
		ListView list = v(activity, listId);
		// performItemClick with that fresh view fires the list's item click listener for position
		// 0. idle then lets any dialog or activity start the click posts take effect.
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		idle();
	}

	private static AlertDialog alert() {
		// The most recently shown AlertDialog. Earlier ones are not dismissed, so tests that need
		// one underneath (the pack picker in e5) search getShownDialogs instead.
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static String title(AlertDialog dialog) {
		// Reads the title the shadow recorded, which works even for dialogs whose title view is
		// not looked up.
		return shadowOf(dialog).getTitle().toString();
	}

	private static void press(AlertDialog dialog, int which) {
		// getButton only has buttons once the dialog has been shown, so this is used only on
		// dialogs the editor opened.
		dialog.getButton(which).performClick();
		idle();
	}

	private static void back(Activity activity) {
		// Only the key-down is sent. The e7 tests show the editor saves, asks or finishes on it
		// without a key-up.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		idle();
	}

	private static void touch(View view, int action, int[] at) {
		// Down time, event time and meta state are all 0. The coordinates come from centre, i.e.
		// screen positions, and the event goes straight to the given view without passing through
		// its parents.
		MotionEvent event = MotionEvent.obtain(0, 0, action, at[0], at[1], 0);
		view.dispatchTouchEvent(event);
		// Returns the event to MotionEvent's pool once the view has handled it.
		event.recycle();
	}

	private static int[] centre(View view) {
		int[] at = new int[2];
		view.getLocationOnScreen(at);
		// Midpoint in screen coordinates: for example a view at (100, 40) that is 80x60 gives
		// (140, 70). Integer division drops any odd half pixel.
		return new int[] { at[0] + view.getWidth() / 2, at[1] + view.getHeight() / 2 };
	}

	private static int drawableResId(ImageView view) {
		// The shadow records which resource the drawable was inflated from. This lets tests check
		// which background or button image the editor chose, for example the op90 frame for 90 %.
		return shadowOf(view.getDrawable()).getCreatedFromResId();
	}

	// ---- E1-E9 ----

	@Test
	public void e1_newWidgetIsStoredAtOnceAndShowsItsDefaults() {
		// No widget id is passed, so the editor builds a default widget.
		LXWidgetEditor editor = open(-1);

		// The new widget is already in the database before any save or back press.
		List<LXWidget> stored = LXWidget.getWidgetsFromDb(context);
		assertEquals(1, stored.size());
		LXWidget widget = stored.get(0);
		assertEquals("Launch-X Widget", widget.getName());
		assertEquals(41, widget.getWidgetSize());
		assertEquals(5, widget.getNumberOfIcons());
		assertEquals(1, widget.getNumberOfRows());
		assertEquals(0, widget.getWidgetType());
		assertEquals(7, widget.getBackground());

		// The name field starts empty even though the stored row carries the default name.
		assertEquals("", text(editor, R.id.launchx_widget_editor_widget_name));
		assertTrue(number(editor, R.id.launchx_widget_editor_number_of_icons_group_layout, "5").isSelected());
		assertTrue(number(editor, R.id.launchx_widget_editor_number_of_rows_group_layout, "1").isSelected());
		assertEquals("70%", text(editor, R.id.launchx_widget_editor_background_opacity_textview));
		assertEquals("100%", text(editor, R.id.launchx_widget_editor_buttons_opacity_textview));
		assertEquals("4x1", rowText(editor, R.id.launchx_widget_editor_widget_size_listview, R.id.launchx_widget_editor_screens_mode_row_subtitle));
		// the preview: one row of five empty cells, and the "no items" status
		assertEquals(View.INVISIBLE, cell(editor, 0, 4).getVisibility());
		assertEquals(View.GONE, cell(editor, 0, 5).getVisibility());
		// One row only, so the second row layout is removed from the preview.
		assertEquals(View.GONE, editor.findViewById(R.id.widget_row_2_layout).getVisibility());
		assertTrue(text(editor, R.id.launchx_widget_editor_status_textview).contains("no items"));
	}

	/**
	 * Loading an existing widget should bring back its settings and draw each item type from its
	 * own icon source.
	 */
	@Test
	public void e2_existingWidgetLoadsWithItsItemsOfEachType() {
		// Three icons per row, two rows, 80 % background.
		long id = addWidget("Mine", 3, 2, 80, false, false);
		// One item of each type in this order: an app renamed "Web", a contact, and a shortcut
		// with a RED custom icon.
		setItems(id, app("Browser", "Web"), contact("Ann"), shortcut("Notes", png(RED)));

		LXWidgetEditor editor = open(id);

		// The latest dialog is the loading progress dialog. After open idles the looper it has
		// been dismissed.
		assertFalse(ShadowDialog.getLatestDialog().isShowing()); // "Loading Widget.." is gone
		assertEquals("Mine", text(editor, R.id.launchx_widget_editor_widget_name));
		assertTrue(number(editor, R.id.launchx_widget_editor_number_of_icons_group_layout, "3").isSelected());
		assertTrue(number(editor, R.id.launchx_widget_editor_number_of_rows_group_layout, "2").isSelected());
		assertEquals("80%", text(editor, R.id.launchx_widget_editor_background_opacity_textview));
		// Three items fill the three cells of row 0 in stored order.
		assertEquals(Arrays.asList("Web", "Ann", "Notes"), names(editor, 0, 3));
		// the app's stored icon, the contact's photo, the shortcut's custom icon
		assertEquals(BLUE, iconPixel(v(editor, LXWidgetProviderMain.getResourceId_Icon(0, 0))));
		assertEquals(GREEN, iconPixel(v(editor, LXWidgetProviderMain.getResourceId_Icon(1, 0))));
		assertEquals(RED, iconPixel(v(editor, LXWidgetProviderMain.getResourceId_Icon(2, 0))));
		// The second row is shown because the widget has two rows, but its empty cells stay
		// invisible.
		assertEquals(View.INVISIBLE, cell(editor, 1, 0).getVisibility()); // second row: still empty
	}

	/**
	 * Every control in the appearance section should change both the model and the preview at
	 * once.
	 */
	@Test
	public void e3_appearanceControlsChangeTheWidgetAndItsPreview() {
		long id = addWidget("W", 5, 1, 70, false, false);
		setItems(id, shortcuts(3));
		LXWidgetEditor editor = open(id);
		// The live model object, so later assertions on it see each change as soon as its control
		// is clicked.
		LXWidget widget = model(editor);

		// With two icons per row, column index 2 is GONE.
		number(editor, R.id.launchx_widget_editor_number_of_icons_group_layout, "2").performClick();
		assertEquals(2, widget.getNumberOfIcons());
		assertEquals(View.GONE, cell(editor, 0, 2).getVisibility());
		// With two per row and two rows, the third item S2 wraps to row 1, column 0.
		number(editor, R.id.launchx_widget_editor_number_of_rows_group_layout, "2").performClick();
		assertEquals(View.VISIBLE, editor.findViewById(R.id.widget_row_2_layout).getVisibility());
		assertEquals(Arrays.asList("S2"), names(editor, 1, 1));

		// Small icons are redrawn 32 dp wide, converted to pixels for this screen density.
		v(editor, R.id.launchx_widget_editor_widget_icons_size_small).performClick();
		assertEquals(LXUtils.dpToPx(context, 32), ((BitmapDrawable) ((ImageView) v(editor, LXWidgetProviderMain.getResourceId_Icon(0, 0))).getDrawable()).getBitmap().getWidth());
		// The X-Large choice shows a dialog, but the model already holds the new size (3) while
		// the dialog is still open.
		v(editor, R.id.launchx_widget_editor_widget_icons_size_xlarge).performClick();
		assertEquals("X-Large Icons", title(alert()));
		assertEquals(3, widget.getIconsSize());

		((CheckBox) v(editor, R.id.launchx_widget_editor_show_items_names_background)).performClick();
		// The check box starts checked, so this click turns it off and the name label loses its
		// background.
		assertNull(editor.findViewById(LXWidgetProviderMain.getResourceId_Name(0, 0)).getBackground());
		((CheckBox) v(editor, R.id.launchx_widget_editor_show_items_names)).performClick();
		assertEquals(View.GONE, editor.findViewById(LXWidgetProviderMain.getResourceId_Name(0, 0)).getVisibility());
		((CheckBox) v(editor, R.id.launchx_widget_editor_show_widget_settings_button)).performClick();
		assertEquals(View.INVISIBLE, editor.findViewById(R.id.widget_settings_btn).getVisibility());
		((CheckBox) v(editor, R.id.launchx_widget_editor_carousel_looping)).performClick();
		((CheckBox) v(editor, R.id.launchx_widget_editor_fit_items_landscape_checkbox)).performClick();
		// One click each flips both flags from what the widget was loaded with.
		assertTrue(widget.isCarouselLooping());
		assertFalse(widget.fitItemsLandscape());

		// screen selection: direct dots, then none (carousel looping only goes with arrows)
		v(editor, R.id.launchx_widget_editor_widget_select_screen_dots).performClick();
		// Dots mode shows the direct screen dots and hides the arrow buttons.
		assertEquals(View.VISIBLE, editor.findViewById(R.id.widget_direct_screen_dots_layout).getVisibility());
		assertEquals(View.GONE, editor.findViewById(R.id.widget_left_screen_btn).getVisibility());
		v(editor, R.id.launchx_widget_editor_widget_select_screen_none).performClick();
		assertEquals(View.GONE, editor.findViewById(R.id.widget_direct_screen_dots_layout).getVisibility());
		// With no screen selection method, the carousel looping box is disabled.
		assertFalse(v(editor, R.id.launchx_widget_editor_carousel_looping).isEnabled());
		v(editor, R.id.launchx_widget_editor_widget_select_screen_arrows).performClick();
		assertEquals(View.VISIBLE, editor.findViewById(R.id.widget_left_screen_btn).getVisibility());

		// The opacity bars count in tens of percent, so progress 9 is 90 %.
		release(v(editor, R.id.launchx_widget_editor_background_opacity_seekbar), 9);
		assertEquals("90%", text(editor, R.id.launchx_widget_editor_background_opacity_textview));
		// The preview background switches to the resource made for that opacity.
		assertEquals(R.drawable.widget_bg_squared_black_frame_white_op90, drawableResId(v(editor, R.id.widget_background)));
		// Progress 5 is 50 %, and the left arrow takes its 50 % image.
		release(v(editor, R.id.launchx_widget_editor_buttons_opacity_seekbar), 5);
		assertEquals("50%", text(editor, R.id.launchx_widget_editor_buttons_opacity_textview));
		assertEquals(R.drawable.widget_left_button_op50, drawableResId(v(editor, R.id.widget_left_screen_btn)));

		// widget size (preview only): the size help comes first, then the sizes
		clickRow(editor, R.id.launchx_widget_editor_widget_size_listview);
		assertEquals("Widget size", title(alert()));
		alert().dismiss();
		idle();
		// Item 0 is 2x1. The size changes only the preview; the test checks the row subtitle and
		// the preview width.
		shadowOf(alert()).clickOnItem(0); // 2x1
		idle();
		assertEquals("2x1", rowText(editor, R.id.launchx_widget_editor_widget_size_listview, R.id.launchx_widget_editor_screens_mode_row_subtitle));
		// The preview width is two cells of 80 dp: 160 dp, converted to pixels.
		assertEquals(LXUtils.dpToPx(context, 2 * 80), ((ViewGroup) v(editor, R.id.launchx_widget_editor_preview_layout)).getChildAt(0).getLayoutParams().width);

		((CheckBox) v(editor, R.id.launchx_widget_editor_wallpaper_preview_checkbox)).performClick();
		// The wallpaper backdrop appears behind the preview once the box is checked.
		assertEquals(View.VISIBLE, editor.findViewById(R.id.launchx_widget_editor_preview_wrapper_bg).getVisibility());
	}

	/**
	 * Switching the widget type should replace the preview and show only the options that belong
	 * to that type.
	 */
	@Test
	public void e3_widgetTypesSwapThePreviewAndTheirOptions() {
		long id = addWidget("W", 4, 1, 70, false, false);
		setItems(id, shortcuts(6));
		LXWidgetEditor editor = open(id);
		ViewGroup types = v(editor, R.id.launchx_widget_editor_widget_type_selectors_layout);
		// Three type selectors: normal, scrollable and stack, in that order.
		assertEquals(3, types.getChildCount());
		assertTrue(types.getChildAt(0).isSelected());

		types.getChildAt(1).performClick(); // scrollable
		assertTrue(model(editor).isScrollable());
		assertTrue(types.getChildAt(1).isSelected());
		// The grid is the first child of the scrollable layout. idle then lets its adapter fill
		// in.
		GridView grid = (GridView) ((ViewGroup) v(editor, R.id.scrollable_widget_listview_layout)).getChildAt(0);
		idle();
		// All six items are in the grid, with one column per icon in a row.
		assertEquals(6, grid.getAdapter().getCount());
		assertEquals(4, grid.getNumColumns());
		assertEquals(View.VISIBLE, editor.findViewById(R.id.launchx_widget_editor_scrollable_vspacing_portrait_layout).getVisibility());
		// A scrollable widget shows its vertical spacing option and hides the screen selection
		// method.
		assertEquals(View.GONE, editor.findViewById(R.id.launchx_widget_editor_screen_selection_method_layout).getVisibility());
		// Spacing is stored in pixels as given, unlike the opacity bars, which count in tens.
		release(v(editor, R.id.launchx_widget_editor_scrollable_vspacing_portrait_seekbar), 12);
		assertEquals("12 px", text(editor, R.id.launchx_widget_editor_scrollable_vspacing_portrait_textview));
		assertEquals(12, model(editor).getScrollableVerticalSpacingPortrait());
		((CheckBox) v(editor, R.id.launchx_widget_editor_scrollable_overscroll_checkbox)).performClick();
		// Turning over-scroll on gives the grid OVER_SCROLL_IF_CONTENT_SCROLLS.
		assertEquals(View.OVER_SCROLL_IF_CONTENT_SCROLLS, grid.getOverScrollMode());

		// As a stack there are four items per page (four per row, one row), so six items make two
		// pages.
		types.getChildAt(2).performClick(); // stack: a page per screen
		assertTrue(model(editor).isStackWidget());
		LXStackView stack = v(editor, R.id.stack_view);
		assertEquals(2, stack.getAdapter().getCount());
		// A stack widget shows the rows option again and hides the scrollable-only over-scroll
		// option.
		assertEquals(View.VISIBLE, editor.findViewById(R.id.launchx_widget_editor_number_of_rows_layout).getVisibility());
		assertEquals(View.GONE, editor.findViewById(R.id.launchx_widget_editor_scrollable_overscroll_layout).getVisibility());

		types.getChildAt(0).performClick();
		assertEquals(0, model(editor).getWidgetType());
		// Back to normal, the grid cell views are in the preview again.
		assertNotNull(editor.findViewById(R.id.w_row_1_cell_1));
	}

	/**
	 * A preset background should show without the colour row, and the custom background should
	 * bring the warning and the colour row.
	 */
	@Test
	public void e4_backgroundPickerAndCustomColour() {
		long id = addWidget("W", 5, 1, 70, false, false);
		setItems(id, shortcuts(1));
		LXWidgetEditor editor = open(id);

		clickRow(editor, R.id.launchx_widget_editor_background_listview);
		assertEquals("Widget background", title(alert()));
		// The picker lists ten backgrounds.
		assertEquals(10, shadowOf(alert()).getAdapter().getCount());
		// Position 6 is stored as background 2, and the preview takes that background's image at
		// the widget's 70 % opacity.
		shadowOf(alert()).clickOnItem(6); // dark blue
		idle();
		assertEquals(2, model(editor).getBackground());
		assertEquals(R.drawable.widget_bg_dark_blue_op70, drawableResId(v(editor, R.id.widget_background)));
		// The colour row is only for the custom background, so it stays hidden here.
		assertEquals(View.GONE, editor.findViewById(R.id.launchx_widget_editor_background_color_listview).getVisibility());

		clickRow(editor, R.id.launchx_widget_editor_background_listview);
		// Position 9, the custom background, always shows its warning dialog.
		shadowOf(alert()).clickOnItem(9); // the custom ("old") background always warns
		idle();
		assertEquals("Custom background", title(alert()));
		assertEquals(View.VISIBLE, editor.findViewById(R.id.launchx_widget_editor_background_color_listview).getVisibility());

		clickRow(editor, R.id.launchx_widget_editor_background_color_listview);
		// The colour picker is found by its type among all shown dialogs rather than as the latest
		// alert.
		LXColorPicker picker = null;
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (dialog instanceof LXColorPicker) {
				picker = (LXColorPicker) dialog;
			}
		}
		assertNotNull(picker);
		List<View> controls = new ArrayList<View>();
		// collect returns the controls in layout order: the check box at index 0, the three colour
		// bars at 1 to 3, and the OK button at 4.
		collect(picker.getWindow().getDecorView(), controls);
		((CheckBox) controls.get(0)).setChecked(true);
		((SeekBar) controls.get(1)).setProgress(200);
		((SeekBar) controls.get(2)).setProgress(10);
		((SeekBar) controls.get(3)).setProgress(30);
		controls.get(4).performClick(); // OK
		idle();

		LXWidget widget = model(editor);
		// The three bars give red 200, green 10 and blue 30. The stored colour always has alpha
		// 120, whatever the picker shows.
		assertEquals(Color.argb(120, 200, 10, 30), widget.getBackgroundColor()); // the alpha is always 120
		assertTrue(widget.useBackgroundColor());
		assertFalse(picker.isShowing());
		Bitmap background = ((BitmapDrawable) ((ImageView) v(editor, R.id.widget_background)).getDrawable()).getBitmap();
		// The preview shows the exact bitmap the model caches, not a copy.
		assertSame(widget.getCachedBackground(), background);
		int centre = background.getPixel(background.getWidth() / 2, background.getHeight() / 2);
		// A red-tinted frame has a centre pixel whose red exceeds its green by more than 50.
		assertTrue(Color.red(centre) > Color.green(centre) + 50); // the frame tinted with the colour
		ListView colourRow = v(editor, R.id.launchx_widget_editor_background_color_listview);
		ImageView preview = colourRow.getAdapter().getView(0, null, colourRow).findViewById(R.id.launchx_widget_editor_background_color_row_colorpreview);
		// The colour row's swatch shows the same stored colour.
		assertEquals(widget.getBackgroundColor(), ((GradientDrawable) preview.getDrawable()).getColor().getDefaultColor());
	}

	/** The check box, the three colour bars and the OK button of the colour picker, in order. */
	private static void collect(View view, List<View> out) {
		// Depth-first in child index order. A matching view is added and not searched further, and
		// other views with no children add nothing.
		if (view instanceof CheckBox || view instanceof SeekBar || view instanceof Button) {
			out.add(view);
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), out);
			}
		}
	}

	/**
	 * The icons pack row should offer a store search when no pack is installed, and a picker once
	 * one is.
	 */
	@Test
	public void e5_iconsPackPickerOrTheNoPackDialog() {
		long id = addWidget("W", 5, 1, 70, false, false);
		setItems(id, shortcuts(1));
		LXWidgetEditor editor = open(id);
		// No pack has been chosen yet, so the row subtitle names the default icons.
		assertEquals("None (default icons)", rowText(editor, R.id.launchx_widget_editor_iconspack_selector_listview, R.id.launchx_widget_editor_background_row_subtitle));

		clickRow(editor, R.id.launchx_widget_editor_iconspack_selector_listview);
		// No activity answers the themes action yet, so clicking the row gives the "none found"
		// dialog.
		assertEquals("No Icons Packs found", title(alert()));
		press(alert(), DialogInterface.BUTTON_POSITIVE);
		// Its positive button starts a store search intent for icon packs.
		assertEquals("market://search?q=icons pack", shadowOf(editor).getNextStartedActivity().getData().toString());

		ResolveInfo pack = new ResolveInfo();
		pack.activityInfo = new ActivityInfo();
		pack.activityInfo.packageName = "com.example.pack";
		pack.activityInfo.name = "com.example.pack.Theme";
		pack.activityInfo.nonLocalizedLabel = "Neon Pack";
		// Registers one activity for the themes action, so the package manager now lists "Neon
		// Pack".
		shadowOf(context.getPackageManager()).addResolveInfoForIntent(new Intent("org.adw.launcher.THEMES"), pack);

		clickRow(editor, R.id.launchx_widget_editor_iconspack_selector_listview);
		// The first time, a help dialog is shown over the picker, so the picker is found by its
		// title.
		assertEquals("Icons Packs Help", title(alert())); // shown over the picker the first time
		AlertDialog picker = null;
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (dialog instanceof AlertDialog && "Select Icons Pack".equals(title((AlertDialog) dialog))) {
				picker = (AlertDialog) dialog;
			}
		}
		// The list has two entries: "None" and the registered pack.
		assertEquals(2, shadowOf(picker).getAdapter().getCount()); // "None" and the pack
		shadowOf(picker).clickOnItem(1);
		idle();
		// Choosing item 1 stores the pack's package name in the model and shows its label in the
		// row.
		assertEquals("com.example.pack", model(editor).getIconsPack().getPackageName());
		assertEquals("Neon Pack", rowText(editor, R.id.launchx_widget_editor_iconspack_selector_listview, R.id.launchx_widget_editor_background_row_subtitle));
	}

	/**
	 * Dragging in the normal preview should reorder the items, and each help button should open
	 * its own dialog.
	 */
	@Test
	public void e6_dragAndDropReordersTheNormalPreview_andHelpButtonsOpenTheirDialogs() {
		long id = addWidget("W", 4, 1, 70, false, false);
		setItems(id, shortcuts(4));
		LXWidgetEditor editor = open(id);

		// Item views are looked up by column, then row.
		View first = v(editor, LXWidgetProviderMain.getResourceId_Item(0, 0));
		int[] target = centre(v(editor, LXWidgetProviderMain.getResourceId_Item(2, 0)));
		// Touching down on an item starts a drag and shows the floating drag icon.
		touch(first, MotionEvent.ACTION_DOWN, centre(first));
		assertEquals(View.VISIBLE, editor.findViewById(R.id.launchx_widget_editor_preview_drag_icon).getVisibility());
		touch(first, MotionEvent.ACTION_MOVE, target);
		touch(first, MotionEvent.ACTION_UP, target);
		// S0 is taken out and put back at index 2, so S1 and S2 move one place left.
		assertEquals(Arrays.asList("S1", "S2", "S0", "S3"), names(editor, 0, 4));
		// The static drag flag is cleared once the finger is lifted.
		assertFalse(LXWidgetEditor.isDraggingItem());

		// The appearance options are folded until their expander row is clicked.
		clickRow(editor, R.id.launchx_widget_editor_appearance_expander_listview);
		assertEquals(View.VISIBLE, editor.findViewById(R.id.launchx_widget_editor_appearance_options_layout).getVisibility());
		editor.findViewById(R.id.wedit_help_button_carousel_looping).performClick();
		assertEquals("Carousel Looping", title(alert()));
		editor.findViewById(R.id.wedit_help_button_fit_items_landscape).performClick();
		assertEquals("Landscape mode", title(alert()));
		editor.findViewById(R.id.wedit_help_button_scrollable_overscroll).performClick();
		assertEquals("Over-Scroll Mode", title(alert()));
		helpButtonBeside(editor, "Widget type").performClick();
		assertEquals("Widget Type", title(alert()));
		helpButtonBeside(editor, "Icon size").performClick();
		assertEquals("Icon size", title(alert()));
	}

	/** The help button in the same row as a label (those two have no id). */
	private static View helpButtonBeside(Activity activity, String label) {
		// Finds every view under the window whose text contains the label.
		ArrayList<View> labels = new ArrayList<View>();
		activity.getWindow().getDecorView().findViewsWithText(labels, label, View.FIND_VIEWS_WITH_TEXT);
		// Takes the first match. No match makes get(0) throw, which fails the test.
		ViewGroup row = (ViewGroup) labels.get(0).getParent();
		// The help button is the last child of the label's parent row.
		return row.getChildAt(row.getChildCount() - 1);
	}

	/**
	 * Dragging should also reorder the items in the scrollable grid and in the stack pages.
	 */
	@Test
	public void e6_dragAndDropReordersScrollableAndStackPreviews() {
		// Three per row, scrollable, six items.
		long id = addWidget("W", 3, 1, 70, true, false);
		setItems(id, shortcuts(6));
		LXWidgetEditor editor = open(id);
		GridView grid = (GridView) ((ViewGroup) v(editor, R.id.scrollable_widget_listview_layout)).getChildAt(0);
		idle();

		// long-press the first item, then drop it on the fifth
		grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(0), 0, 0);
		assertTrue(LXWidgetEditor.isDraggingItem());
		// Grid child 4 is the fifth item, S4.
		int[] target = centre(grid.getChildAt(4));
		touch(grid, MotionEvent.ACTION_MOVE, target);
		touch(grid, MotionEvent.ACTION_UP, target);
		// S0 moves from index 0 to index 4: S1, S2, S3, S4, S0, S5.
		assertEquals(Arrays.asList("S1", "S2", "S3", "S4", "S0", "S5"), itemNames(model(editor)));

		// the same widget as a stack: long-press p0 on the first page, drop it on p2
		ViewGroup types = v(editor, R.id.launchx_widget_editor_widget_type_selectors_layout);
		// As a stack there are three items per page here (three per row, one row).
		types.getChildAt(2).performClick();
		idle();
		LXStackView stack = v(editor, R.id.stack_view);
		// Item views on the current page are tagged p0, p1 and so on by their position on that
		// page.
		ViewGroup page = (ViewGroup) ((ViewGroup) stack.getCurrentView()).getChildAt(0);
		page.findViewWithTag("p0").performLongClick();
		target = centre(page.findViewWithTag("p2"));
		touch(stack, MotionEvent.ACTION_MOVE, target);
		touch(stack, MotionEvent.ACTION_UP, target);
		// From S1, S2, S3, S4, S0, S5, p0 (S1) is dropped on p2, giving S2, S3, S1, S4, S0, S5.
		assertEquals(Arrays.asList("S2", "S3", "S1", "S4", "S0", "S5"), itemNames(model(editor)));
		assertFalse(LXWidgetEditor.isDraggingItem());

		// dragged onto the down arrow, the stack flips pages until the finger is lifted there
		ImageView down = v(editor, R.id.launchx_widget_editor_widget_preview_scrollable_down);
		page = (ViewGroup) ((ViewGroup) stack.getCurrentView()).getChildAt(0);
		page.findViewWithTag("p0").performLongClick();
		// While the finger hovers over the down arrow, the arrow is shown selected.
		touch(stack, MotionEvent.ACTION_MOVE, centre(down));
		assertTrue(down.isSelected());
		touch(stack, MotionEvent.ACTION_UP, centre(down));
		// Lifting the finger there clears the selection.
		assertFalse(down.isSelected());
	}

	private static List<String> itemNames(LXWidget widget) {
		List<String> names = new ArrayList<String>();
		// The in-memory items list, so the order is read before anything is saved.
		for (LXItem item : widget.getItemsList()) {
			names.add(item.getDisplayName());
		}
		return names;
	}

	/**
	 * Closing with items should save the widget and its items, update the cache and icons, and
	 * redraw the home-screen copy.
	 */
	@Test
	public void e7_saveAndCloseStoresWidgetAndItemsAndReturnsToTheList() {
		// Three per row, with items in the order app, shortcut, contact.
		long id = addWidget("Old", 3, 1, 70, false, false);
		setItems(id, app("Browser", "Web"), shortcut("Notes", png(RED)), contact("Ann"));
		// an instance of it on the home screen (AppWidget 1)
		AppWidgetProviderInfo provider = new AppWidgetProviderInfo();
		provider.provider = new ComponentName(context, LXWidgetProvider.class);
		// Installs the widget provider and binds home-screen widget id 1 to it.
		ShadowAppWidgetManager homeScreen = shadowOf(AppWidgetManager.getInstance(context));
		homeScreen.addInstalledProvider(provider);
		homeScreen.bindAppWidgetId(1, provider.provider);
		// Maps home-screen id 1 to this widget, so saving redraws that instance.
		LXWidgetConfigure.saveWidgetId(context, 1, id);
		LXWidgetEditor editor = open(id);
		((EditText) v(editor, R.id.launchx_widget_editor_widget_name)).setText("New name");
		// drag the first item onto the third
		View first = v(editor, LXWidgetProviderMain.getResourceId_Item(0, 0));
		// Dropping the first item (the app) on the third cell gives shortcut, contact, app.
		int[] target = centre(v(editor, LXWidgetProviderMain.getResourceId_Item(2, 0)));
		touch(first, MotionEvent.ACTION_DOWN, centre(first));
		// No move event is sent: the drop point comes from the up event alone.
		touch(first, MotionEvent.ACTION_UP, target);

		// With items present, back saves and closes without asking.
		back(editor);

		assertTrue(editor.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
		// The result carries the edited widget's id.
		assertEquals(id, shadowOf(editor).getResultIntent().getLongExtra("LX_EXTRA_WIDGET_ID", -1));
		LXWidget stored = LXWidget.getWidgetFromDb(context, id);
		assertEquals("New name", stored.getName());
		List<LXItem> items = stored.getItemsList(context);
		assertEquals(LXItem.TYPE_SHORTCUT, items.get(0).getItemType());
		// The shortcut keeps its custom icon bytes after the save.
		assertNotNull(items.get(0).getCustomIconByteArray());
		assertEquals(LXItem.TYPE_CONTACT, items.get(1).getItemType());
		assertEquals(LXItem.TYPE_APPLICATION, items.get(2).getItemType());
		// The app keeps its rename.
		assertEquals("Web", items.get(2).getRenamedDisplayName());
		// the cache and the icons for the home-screen widget, in the saved order
		assertEquals("Notes", WidgetsCacheDb.fetchCachedItemsNoIcons(context, id).get(0).getDisplayName());
		// Each saved icon is a file under the widget's own folder, named by position, starting
		// with icon_0.png.
		File icon = new File(context.getFilesDir(), "widget_" + id + "/icon_0.png");
		assertTrue(icon.exists());
		// its instance on the home screen is drawn again
		View home = homeScreen.getViewFor(1);
		// The home-screen view for id 1 is drawn again with the new first item.
		assertEquals("Notes", ((TextView) home.findViewById(LXWidgetProviderMain.getResourceId_Name(0, 0))).getText().toString());
	}

	/**
	 * Closing a widget with no items should ask Yes, No or Cancel and act on the answer.
	 */
	@Test
	public void e7_emptyWidgetAsksYesNoCancel() {
		LXWidgetEditor editor = open(-1);
		// The id of the widget the editor created on open.
		long id = LXWidget.getWidgetsFromDb(context).get(0).getId();

		back(editor);
		// No items, so back asks before closing.
		assertTrue(shadowOf(alert()).getMessage().toString().contains("No item has been added"));
		// Cancel keeps the editor open and stores nothing.
		press(alert(), DialogInterface.BUTTON_NEGATIVE); // Cancel: stay
		assertFalse(editor.isFinishing());

		back(editor);
		// No deletes the widget the editor created and closes.
		press(alert(), DialogInterface.BUTTON_NEUTRAL); // No: the new widget goes again
		assertTrue(editor.isFinishing());
		assertNull(LXWidget.getWidgetFromDb(context, id));
		// The result still names the deleted widget's id.
		assertEquals(id, shadowOf(editor).getResultIntent().getLongExtra("LX_EXTRA_WIDGET_ID", -1));

		LXWidgetEditor second = open(-1);
		back(second);
		// Yes keeps the empty widget and closes.
		press(alert(), DialogInterface.BUTTON_POSITIVE); // Yes: saved empty
		assertTrue(second.isFinishing());
		// Exactly one row is left: the first widget was deleted and the second kept.
		assertEquals(1, LXWidget.getWidgetsFromDb(context).size());
	}

	/**
	 * The items editor should be started on the same widget object, and its changes should show
	 * once it returns.
	 */
	@Test
	public void e8_selectWidgetItemsOpensTheItemsEditorOnTheSameWidget() {
		long id = addWidget("W", 5, 1, 70, false, false);
		LXWidgetEditor editor = open(id);

		// The select-items row starts the items editor.
		clickRow(editor, R.id.launchx_widget_editor_select_items_listview);
		Intent started = shadowOf(editor).getNextStartedActivity();
		assertEquals(LXWidgetItemsEditor.class.getName(), started.getComponent().getClassName());
		assertEquals(id, started.getLongExtra("LX_EXTRA_WIDGET_ID", -1));
		// The key extra looks up a static registry that returns the very object the editor holds,
		// not a copy.
		LXWidget shared = LXWidgetEditor.getLXWidget(started.getLongExtra("LX_EXTRA_WIDGET_KEY", 0));
		assertSame(model(editor), shared);

		// what the items editor adds shows in the preview once it returns
		shared.addItem(new LXShortcut(1, "Added", "#Intent;end", solid(GREY)));
		// Adding to the shared model and then delivering RESULT_OK makes the preview redraw from
		// it.
		shadowOf(editor).receiveResult(started, Activity.RESULT_OK, null);
		idle();
		assertEquals(View.VISIBLE, cell(editor, 0, 0).getVisibility());
		assertEquals("Added", names(editor, 0, 1).get(0));
	}

	/**
	 * Each options menu entry should act on its own: the store page, the about dialog, and save.
	 */
	@Test
	public void e9_optionsMenu() {
		long id = addWidget("W", 5, 1, 70, false, false);
		setItems(id, shortcuts(1));
		LXWidgetEditor editor = open(id);

		// Menu item 32 starts the store page of the paid version.
		shadowOf(editor).clickMenuItem(32);
		assertEquals("market://details?id=com.example.launchx.pro", shadowOf(editor).getNextStartedActivity().getData().toString());
		// Menu item 31 shows a dialog whose title carries the version.
		shadowOf(editor).clickMenuItem(31);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		assertTrue(shadowOf(alert()).getTitle().toString().startsWith("Launch-X v"));
		// Save from the menu closes with RESULT_OK, like back with items.
		shadowOf(editor).clickMenuItem(LXWidgetEditor.MENU_ACTION_SAVE);
		idle();
		assertTrue(editor.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
	}

	// ---- the rules the jobs rest on ----

	@Test
	public void freeLimits_editsAboveThemBringTheProDialog() {
		// Five icons and three rows, the highest the free version allows according to the next
		// checks.
		long id = addWidget("W", 5, 3, 70, false, false);
		LXWidgetEditor editor = open(id);
		LXWidget widget = model(editor);

		// Choosing six icons brings the paid-version dialog and leaves both the model and the
		// selected button at five.
		number(editor, R.id.launchx_widget_editor_number_of_icons_group_layout, "6").performClick();
		assertEquals("Launch-X Pro Feature", title(alert()));
		assertEquals(5, widget.getNumberOfIcons());
		assertTrue(number(editor, R.id.launchx_widget_editor_number_of_icons_group_layout, "5").isSelected());
		// Clears recorded dialogs so the next alert() cannot return the earlier dialog.
		ShadowAlertDialog.reset();
		// Four rows is likewise refused, and three stay.
		number(editor, R.id.launchx_widget_editor_number_of_rows_group_layout, "4").performClick();
		assertEquals("Launch-X Pro Feature", title(alert()));
		assertEquals(3, widget.getNumberOfRows());

		// background opacity below 60 % snaps back to 60 % when let go
		ShadowAlertDialog.reset();
		SeekBar opacity = v(editor, R.id.launchx_widget_editor_background_opacity_seekbar);
		// Progress 3 (30 %) is below the free minimum, so on release the bar is set back to 6 (60
		// %).
		release(opacity, 3);
		assertEquals("Launch-X Pro Feature", title(alert()));
		assertEquals(6, opacity.getProgress());
		assertEquals(60, widget.getBackgroundOpacityPercent());
		assertEquals("60%", text(editor, R.id.launchx_widget_editor_background_opacity_textview));
		// The dialog's positive button starts the store page.
		press(alert(), DialogInterface.BUTTON_POSITIVE);
		assertEquals("market://details?id=com.example.launchx.pro", shadowOf(editor).getNextStartedActivity().getData().toString());
		// buttons opacity 0 bounces to 10 %
		release(v(editor, R.id.launchx_widget_editor_buttons_opacity_seekbar), 0);
		assertEquals("10%", text(editor, R.id.launchx_widget_editor_buttons_opacity_textview));
	}

	@Test
	public void freeLimits_storedValuesAboveThemAreClampedOnLoad() {
		// Stored with seven icons, four rows and 30 % opacity, all above the free limits.
		long id = addWidget("W", 7, 4, 30, false, false);
		LXWidgetEditor editor = open(id);
		assertTrue(number(editor, R.id.launchx_widget_editor_number_of_icons_group_layout, "5").isSelected());
		// The editor shows the values clamped to five icons, three rows and 60 %.
		assertTrue(number(editor, R.id.launchx_widget_editor_number_of_rows_group_layout, "3").isSelected());
		assertEquals("60%", text(editor, R.id.launchx_widget_editor_background_opacity_textview));
	}

	@Test
	public void paging_itemsFillScreensRowByRowUpToTwoScreens() {
		// Three by two is six items per screen. Thirteen items would need ceil(13 / 6) = 3
		// screens.
		long id = addWidget("W", 3, 2, 70, false, false);
		setItems(id, shortcuts(13));
		LXWidgetEditor editor = open(id);
		LXWidget widget = model(editor);
		assertEquals(3, widget.getTheoreticalNumberOfScreens());
		// Only two screens are used, so only twelve items show.
		assertEquals(2, widget.getNumberOfScreens());
		// Item 11 is on screen 11 / 6 = 1, the second screen.
		assertEquals(1, widget.getScreenForItemIndex(11));

		assertEquals(Arrays.asList("S0", "S1", "S2"), names(editor, 0, 3));
		assertEquals(Arrays.asList("S3", "S4", "S5"), names(editor, 1, 3));
		// Visible dots are the dot children that are not GONE, here two, one for each screen.
		assertEquals(2, ((ViewGroup) editor.findViewById(R.id.widget_screen_dots_layout)).getChildCount() - countGone(v(editor, R.id.widget_screen_dots_layout)));
		// The status text gives the limit: 2 screens × 6 = 12 icons.
		assertTrue(text(editor, R.id.launchx_widget_editor_status_textview).contains("only the first 12 icons"));
		assertTrue(text(editor, R.id.launchx_widget_editor_status_textview).contains("maximum of 2 screens"));

		View right = editor.findViewById(R.id.widget_right_screen_btn);
		// The right arrow moves to the second screen, S6 to S11.
		right.performClick();
		assertEquals(Arrays.asList("S6", "S7", "S8"), names(editor, 0, 3));
		assertEquals(Arrays.asList("S9", "S10", "S11"), names(editor, 1, 3));
		// On the last screen without looping, the right arrow does nothing.
		right.performClick(); // no third screen, no looping: stays on the second
		assertEquals("S6", names(editor, 0, 1).get(0));
		((CheckBox) v(editor, R.id.launchx_widget_editor_carousel_looping)).performClick();
		// With looping on, right from the last screen wraps to the first.
		editor.findViewById(R.id.widget_right_screen_btn).performClick(); // looping: back to the first
		assertEquals("S0", names(editor, 0, 1).get(0));
	}

	private static int countGone(ViewGroup group) {
		// Counts the GONE children, so subtracting from the child count leaves those still taking
		// space.
		int gone = 0;
		for (int i = 0; i < group.getChildCount(); i++) {
			gone += group.getChildAt(i).getVisibility() == View.GONE ? 1 : 0;
		}
		return gone;
	}
}
