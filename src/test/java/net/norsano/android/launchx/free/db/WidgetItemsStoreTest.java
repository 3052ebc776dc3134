/*
 * Tests of how a widget's items are stored, run under Robolectric. addWidget creates a widget row
 * and returns its id, saveItems stores a list of items for it, and the tests read the items back
 * through LXWidget. One test checks that order, type, rename and custom icon survive two saves in
 * a row. The other gives each of two widgets its own contact and shortcut, then checks that
 * deleting one widget removes only its own rows and items. Each db object is opened before use and
 * closed right after.
 */
package net.norsano.android.launchx.free.db;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.graphics.Bitmap;

import org.robolectric.RuntimeEnvironment;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A widget's items as the editor saves them, and the clean-up when a widget is deleted. */
@RunWith(RobolectricTestRunner.class)
public class WidgetItemsStoreTest {

	private final Context context = RuntimeEnvironment.getApplication();

	private long addWidget(String name) {
		WidgetsDb widgetsDb = new WidgetsDb(context);
		widgetsDb.open();
		// Only the name differs between calls; the returned row id is what the tests use.
		long id = widgetsDb.addWidget(name, 41, 5, 1, 1, 1, true, true, 70, 100,
				0xFF000000, false, 7, false, false, true, 0, 0, false, true, null);
		widgetsDb.close();
		return id;
	}

	/** The editor's save path: deleteItems, then addWidgetItems of the widget's list. */
	private void saveItems(long widgetId, List<LXItem> items) {
		WidgetsItemsDb widgetsItemsDb = new WidgetsItemsDb(context);
		widgetsItemsDb.open();
		// Deleting first is why a second save replaces the list; if the items were appended
		// instead, saving three items twice would leave six.
		widgetsItemsDb.deleteItems(widgetId);
		widgetsItemsDb.addWidgetItems(widgetId, items);
		widgetsItemsDb.close();
	}

	@Test
	public void savedItemsComeBackInOrderWithRenamesAndCustomIcons() {
		long widgetId = addWidget("W");
		LXWidget widget = LXWidget.getWidgetFromDb(context, widgetId);
		// The assertion of three loaded items below expects this new widget's list to start empty.
		List<LXItem> items = widget.getItemsList(context);
		byte[] icon = {1, 2, 3};
		items.add(new LXItem(7, LXItem.TYPE_SHORTCUT, null, null));
		// Only this item has a rename and an icon, so the contact after it shows that those fields
		// come back null rather than being carried over.
		items.add(new LXItem(3, LXItem.TYPE_APPLICATION, "Renamed", icon));
		items.add(new LXItem(5, LXItem.TYPE_CONTACT, null, null));
		saveItems(widgetId, items);
		saveItems(widgetId, items); // saving again replaces, never duplicates

		List<LXItem> loaded = LXWidget.getWidgetFromDb(context, widgetId).getItemsList(context);
		assertEquals(3, loaded.size());
		assertEquals(7, loaded.get(0).getItemId());
		assertEquals(LXItem.TYPE_SHORTCUT, loaded.get(0).getItemType());
		assertEquals(3, loaded.get(1).getItemId());
		assertEquals("Renamed", loaded.get(1).getRenamedDisplayName());
		assertArrayEquals(icon, loaded.get(1).getCustomIconByteArray());
		assertNull(loaded.get(2).getRenamedDisplayName());
		assertNull(loaded.get(2).getCustomIconByteArray());
		assertEquals(LXItem.TYPE_CONTACT, loaded.get(2).getItemType());
	}

	@Test
	public void deletingAWidgetRemovesOnlyItsOwnContactsAndShortcuts() {
		ContactsDb contactsDb = new ContactsDb(context);
		ShortcutsDb shortcutsDb = new ShortcutsDb(context);
		Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
		long[] widgets = new long[2];
		// rows[i][0] holds widget i's contact row id and rows[i][1] its shortcut row id.
		long[][] rows = new long[2][2];
		for (int i = 0; i < 2; i++) {
			widgets[i] = addWidget("W" + i);
			contactsDb.open();
			// The values are offset by i so the two widgets' contacts differ.
			rows[i][0] = contactsDb.addContact(10 + i, 20 + i, "C" + i, "555" + i, 0, "key" + i);
			contactsDb.close();
			shortcutsDb.open();
			rows[i][1] = shortcutsDb.addShortcut(new LXShortcut(0, "S" + i, "#Intent;end", bitmap));
			shortcutsDb.close();
			List<LXItem> items = LXWidget.getWidgetFromDb(context, widgets[i]).getItemsList(context);
			// a contact and a shortcut with the same row id would be mixed up by a wrong type filter
			items.add(new LXItem(rows[i][0], LXItem.TYPE_CONTACT, null, null));
			items.add(new LXItem(rows[i][1], LXItem.TYPE_SHORTCUT, null, null));
			saveItems(widgets[i], items);
		}

		LXWidget.deleteWidgetFromDb(context, widgets[0]);

		assertNull(LXWidget.getWidgetFromDb(context, widgets[0]));
		contactsDb.open();
		assertNull(contactsDb.getContact(rows[0][0]));
		assertNotNull(contactsDb.getContact(rows[1][0]));
		contactsDb.close();
		shortcutsDb.open();
		assertNull(shortcutsDb.getShortcut(rows[0][1]));
		assertNotNull(shortcutsDb.getShortcut(rows[1][1]));
		shortcutsDb.close();
		WidgetsItemsDb widgetsItemsDb = new WidgetsItemsDb(context);
		widgetsItemsDb.open();
		// Widget 0 has no items left, and widget 1 keeps exactly its contact and shortcut.
		assertEquals(0, widgetsItemsDb.getWidgetItems(widgets[0], false).size());
		assertEquals(2, widgetsItemsDb.getWidgetItems(widgets[1], false).size());
		widgetsItemsDb.close();
	}
}
