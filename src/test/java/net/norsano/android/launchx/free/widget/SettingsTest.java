/*
 * Tests the LXSettings preference screen on top of the widget fixture from WidgetsTest, placing
 * widgets where a setting has to redraw them. A tap finds the preference's row in the list adapter
 * and clicks it. press clicks a button of the latest dialog and returns the message of whatever
 * dialog is latest afterwards, which is often a follow-up dialog. The tests then check stored
 * preferences, the providers' enabled states, the widgets cache database and the icon files on
 * disk.
 */
package net.norsano.android.launchx.free.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.preference.Preference;
import android.view.View;
import android.widget.ListView;

import java.io.File;

import net.norsano.android.launchx.free.LXSettings;
import net.norsano.android.launchx.free.db.WidgetsCacheDb;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** The settings screen (S1-S5), with widgets on the home screen where a setting redraws them. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	private final Application context = RuntimeEnvironment.getApplication();
	private LXSettings settings;

	@Before
	public void setUp() {
		WidgetsTest.fixture(context);
		// setup() takes the activity through create, start and resume, and the main looper is
		// idled so that work it posted runs before any tap.
		settings = Robolectric.buildActivity(LXSettings.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The user taps the setting's row. */
	private void tap(String key) {
		ListView list = settings.getListView();
		Preference pref = settings.findPreference(key);
		// Rows are matched by object identity against the Preference found by key, and every
		// position is checked. If the key is not on screen nothing is clicked, but the looper is
		// still idled.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (list.getAdapter().getItem(i) == pref) {
				// The row's own view and item id are passed, as a real tap on the list would pass
				// them.
				list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getAdapter().getItemId(i));
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static AlertDialog dialog() {
		// getLatestDialog follows the most recent dialog shown, so after a button opens a new
		// dialog this returns the new one, not the one that was pressed.
		return (AlertDialog) ShadowAlertDialog.getLatestDialog();
	}

	private static String press(int button) {
		dialog().getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The message is read after idling from the dialog that is now latest. String.valueOf
		// turns a null message into the text "null", so a callback that shows no dialog still
		// gives a string to compare.
		return String.valueOf(shadowOf(dialog()).getMessage());
	}

	private int state(Class<?> provider) {
		// COMPONENT_ENABLED_STATE_DEFAULT means the state was never set, so it shows which
		// providers the dialog left alone.
		return context.getPackageManager().getComponentEnabledSetting(new ComponentName(context, provider));
	}

	@Test
	public void s1_visibilityDisablesOnlyTheUncheckedSizesProvider() {
		tap(LXSettings.Keys.WIDGETS_VISIBILITY);
		ListView sizes = dialog().getListView();
		// One row per widget size, 13 in all, with "5x1 (for Tablets)" at position 10.
		assertEquals(13, sizes.getCount());
		assertEquals("5x1 (for Tablets)", sizes.getItemAtPosition(10));
		View row = sizes.getAdapter().getView(10, null, sizes); // shown: its check mark set from the component's state
		assertTrue(sizes.isItemChecked(10));
		// Clicking the checked row unchecks it, and only this provider's component is expected to
		// change.
		sizes.performItemClick(row, 10, 10);
		assertTrue(press(DialogInterface.BUTTON_POSITIVE).startsWith("Widgets visibility successfully applied!"));
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, state(LXWidgetProvider5x1.class));
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DEFAULT, state(LXWidgetProvider.class));

		tap(LXSettings.Keys.WIDGETS_VISIBILITY);
		sizes = dialog().getListView();
		// The row is built again so the reopened dialog sets its check mark from the now disabled
		// component.
		sizes.getAdapter().getView(10, null, sizes);
		assertFalse(sizes.isItemChecked(10));
	}

	@Test
	public void s1_applyingNoChangeSaysSoAndAsksAgain() {
		tap(LXSettings.Keys.WIDGETS_VISIBILITY);
		AlertDialog sizes = dialog();
		assertTrue(press(DialogInterface.BUTTON_POSITIVE).startsWith("No widget visibility changed."));
		// The Ok of the "no change" message brings back a fresh size dialog, a different instance
		// from the one first pressed, again with 13 rows.
		press(DialogInterface.BUTTON_POSITIVE); // Ok
		assertTrue(dialog() != sizes && dialog().getListView().getCount() == 13);
	}

	@Test
	public void s2_diskCacheOffWipesNormalWidgetsCacheAndOnRebuildsIt() throws Exception {
		// Type 0 saves a normal widget and type 1 a scrollable one, each with the fixture's first
		// six apps, so each cache is expected to hold 6 entries.
		long normal = WidgetsTest.widget(context, "Wide", 42, 4, 2, 0, 0, 100, WidgetsTest.first(6));
		long scrollable = WidgetsTest.widget(context, "Scroll", 43, 3, 2, 1, 0, 100, WidgetsTest.first(6));
		WidgetsTest.place(context, LXWidgetProvider4x2.class, normal);
		WidgetsTest.place(context, LXWidgetProvider4x3.class, scrollable);
		assertEquals(6, WidgetsCacheDb.fetchCachedItemsNoIcons(context, normal).size());

		tap(LXSettings.Keys.DISK_CACHE_ENABLED);
		// The negative button cancels the change and leaves disk caching on.
		press(DialogInterface.BUTTON_NEGATIVE);
		assertTrue(LXSettings.isDiskCacheEnabled(context));
		tap(LXSettings.Keys.DISK_CACHE_ENABLED);
		assertEquals("The widgets cache has been successfully deleted.", press(DialogInterface.BUTTON_POSITIVE));
		assertFalse(LXSettings.isDiskCacheEnabled(context));
		assertEquals(0, WidgetsCacheDb.fetchCachedItemsNoIcons(context, normal).size());
		assertEquals(6, WidgetsCacheDb.fetchCachedItemsNoIcons(context, scrollable).size()); // scrollable widgets keep theirs

		tap(LXSettings.Keys.DISK_CACHE_ENABLED);
		assertTrue(press(DialogInterface.BUTTON_POSITIVE).startsWith("The widgets cache has been successfully created."));
		assertEquals(6, WidgetsCacheDb.fetchCachedItemsNoIcons(context, normal).size());
	}

	@Test
	public void s3_iconCacheOffDropsTheIconFilesAndOnWritesThem() throws Exception {
		long id = WidgetsTest.widget(context, "Wide", 42, 4, 2, 0, 0, 100, WidgetsTest.first(6));
		WidgetsTest.place(context, LXWidgetProvider4x2.class, id);
		// Icons are written per saved widget under files/widget_<id>. icon_5.png belongs to the
		// sixth item (index 5 of first(6)).
		File icons = new File(context.getFilesDir(), "widget_" + id);
		assertTrue(new File(icons, "icon_5.png").exists());

		tap(LXSettings.Keys.DISK_ICONS_CACHE_ENABLED);
		press(DialogInterface.BUTTON_POSITIVE);
		assertFalse(LXSettings.isDiskIconsCacheEnabled(context));
		// Switching the icon cache off removes the whole widget_<id> directory, not only its
		// files.
		assertFalse(icons.exists());
		tap(LXSettings.Keys.DISK_ICONS_CACHE_ENABLED);
		press(DialogInterface.BUTTON_POSITIVE);
		assertTrue(new File(icons, "icon_5.png").exists());
	}

	@Test
	public void s4_s5_contactMeMailsTheReportWithTheStoredSettings() {
		// One tap on this row leaves boot update enabled, and the report checked below must show
		// it as true.
		tap(LXSettings.Keys.BOOT_UPDATE_ENABLED);
		assertTrue(LXSettings.isBootUpdateEnabled(context));
		tap(LXSettings.Keys.CONTACT_ME);
		Intent chooser = shadowOf(context).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("support@mail.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		assertEquals("[REPORT] Launch-X v1.0", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		// The report has to carry the three stored flags in this order, one per line, each ending
		// with a newline.
		assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("Disk Caching: true\nDisk Caching 2: true\nBoot Update: true\n"));
	}
}
