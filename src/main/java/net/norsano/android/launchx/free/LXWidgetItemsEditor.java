/*
 * Lets the user edit which applications, contacts and shortcuts a widget holds, shown as three
 * tabs of lists sorted by name. onCreate reads a widget id and key from the launching intent,
 * fetches the widget from LXWidgetEditor by that key, and binds one LXItemAdapter per item type;
 * each adapter passes its adds and removes on to that widget. Adding goes through the options menu
 * or, on tablets, a dialog action bar, and both lead into onMenuItemSelected, which applies a
 * 35-item cap and starts a picker activity. onActivityResult routes each request code to the
 * matching add or update step and then refreshes the tab counts. Tapping a row opens a per-list
 * context menu for custom icon, rename, contact action and delete; the custom icon flow keeps the
 * chosen item in the static sSelectedItem between the chooser dialog and the returned result.
 */
package net.norsano.android.launchx.free;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.TabActivity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Contacts;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TabHost;
import android.widget.TextView;

import com.valsatro.lib.utils.FlurryUtils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.norsano.android.launchx.free.components.DialogActionBar;
import net.norsano.android.launchx.free.db.ContactsDb;
import net.norsano.android.launchx.free.db.InstalledApplicationsDb;
import net.norsano.android.launchx.free.db.LXApplication;
import net.norsano.android.launchx.free.db.LXContact;
import net.norsano.android.launchx.free.db.LXIconsPack;
import net.norsano.android.launchx.free.db.LXItem;
import net.norsano.android.launchx.free.db.LXShortcut;
import net.norsano.android.launchx.free.db.LXWidget;
import net.norsano.android.launchx.free.db.ShortcutsDb;
import net.norsano.android.launchx.free.reflection.IntentUtils;
import net.norsano.android.launchx.free.reflection.SdkReflect;
import net.norsano.android.launchx.free.utils.LXUtils;

/**
 * Hosts the three lists as tabs of one TabActivity. Each list is registered for a context menu
 * whose item ids are distinct per list, which is how onContextItemSelected knows which adapter a
 * row position belongs to.
 */
public class LXWidgetItemsEditor extends TabActivity {
	
	/**
	 * Options-menu ids for the three add actions; the tablet action bar passes these same ids to
	 * onMenuItemSelected, so both paths share one dispatch and one cap check.
	 */
	private static final int MENU_ADD_APPS = 30;
	private static final int MENU_ADD_CONTACT = 31;
	private static final int MENU_ADD_SHORTCUT = 32;

	/**
	 * Context-menu ids. Each list gets its own delete, rename and custom-icon id, so a selected
	 * menu item identifies both the action and the adapter that info.position indexes into.
	 */
	private static final int CONTEXT_MENU_APPLICATION_DELETE = 10;
	private static final int CONTEXT_MENU_CONTACT_DELETE = 11;
	private static final int CONTEXT_MENU_CONTACT_EDIT_ACTION = 12;
	private static final int CONTEXT_MENU_SHORTCUT_DELETE = 13;

	private static final int CONTEXT_MENU_APPLICATION_RENAME = 14;
	private static final int CONTEXT_MENU_CONTACT_RENAME = 15;
	private static final int CONTEXT_MENU_SHORTCUT_RENAME = 16;

	private static final int CONTEXT_MENU_APPLICATION_CUSTOM_ICON = 17;
	private static final int CONTEXT_MENU_SHORTCUT_CUSTOM_ICON = 18;
	private static final int CONTEXT_MENU_CONTACT_CUSTOM_ICON = 19;

	private static final String TAB_APPS_TAG = "APPLICATIONS_TAB";
	private static final String TAB_CONTACTS_TAG = "CONTACTS_TAB";
	private static final String TAB_SHORTCUTS_TAG = "SHORTCUTS_TAB";
	
	/**
	 * Child indices read by updateTabs to find each tab's title view; they must match the order in
	 * which onCreate adds the tabs: apps, contacts, shortcuts.
	 */
	private static final int TAB_APPS_INDEX = 0;
	private static final int TAB_CONTACTS_INDEX = 1;
	private static final int TAB_SHORTCUTS_INDEX = 2;
	
	/**
	 * Extra that carries the current total of all three lists to LXApplicationPicker, so the
	 * picker can apply the same item cap while the user selects.
	 */
	public static final String EXTRA_TOTAL_NUMBER_OF_ITEMS = "LAUNCHX_EXTRA_CURRENT_NUMBER_OF_ITEMS";
	/**
	 * Request codes dispatched in onActivityResult. The shortcut flow uses two of them in
	 * sequence: first the list of shortcut-creating activities, then the chosen activity itself.
	 */
	public static final int REQUEST_CODE_APPLICATION_PICKER = 100;
	public static final int REQUEST_CODE_CONTACT_PICKER = 101;
	public static final int REQUEST_CODE_SHORTCUTS_LIST_PICKER = 102;
	public static final int REQUEST_CODE_SHORTCUT_PICKER = 103;
	/**
	 * Every custom icon source (crop, plain pick, icon pack pickers) returns under this one code;
	 * onActivityResult tells them apart only by which extras are present.
	 */
	public static final int REQUEST_CODE_CUSTOM_ICON_PICKER = 104;
	
	// ADW icons pack support
	private static final String ADW_CUSTOM_ICON_PICKER_ACTION = "org.adw.launcher.icons.ACTION_PICK_ICON"; 
	
	/**
	 * Read from LX_EXTRA_WIDGET_ID; the default of -1 means the extra was absent, and onCreate
	 * then finishes.
	 */
	private long mWidgetId;
	/**
	 * Key used to fetch the widget object from LXWidgetEditor; 0 means the extra was absent and
	 * ends the activity.
	 */
	private long mWidgetKey;
	/**
	 * The widget being edited; all three adapters hold it and mirror every add and remove into it.
	 */
	private LXWidget mWidget;
	
	private ListView mApplicationsListView;
	private ListView mContactsListView;
	private ListView mShortcutsListView;
	private LXItemAdapter mApplicationsItemAdapter;
	private LXItemAdapter mContactsItemAdapter;
	private LXItemAdapter mShortcutsItemAdapter;
	private TabHost mTabHost;
	private TabHost.TabSpec mApplicationsTabSpec;
	private TabHost.TabSpec mContactsTabSpec;
	private TabHost.TabSpec mShortcutsTabSpec;
	/**
	 * Item whose icon is being changed. Being static, it is set in showCustomIconDialog and then
	 * read by the chooser dialog, its sub-dialog and onActivityResult; it keeps the last chosen
	 * item after the flow ends.
	 */
	private static LXItem sSelectedItem = null;
	
	/**
	 * Array adapter for one item type that keeps its rows sorted by display name, ignoring case,
	 * and mirrors every add and remove into the owning widget.
	 */
	static class LXItemAdapter extends ArrayAdapter<LXItem> {
	    private Context mContext;
	    private LXWidget mWidget;
	    private LXIconsPack mWidgetIconsPack;
	    private final int mLayoutResourceId;
	    private final LayoutInflater mLayoutInflater;
	    /**
	     * The list handed to the constructor. ArrayAdapter stores and mutates this same list in
	     * add, remove and sort, so the overrides below that read it see the current sorted order.
	     */
	    private List<LXItem> mItemsList;

	    public LXItemAdapter(Context context, LXWidget widget,
	    		int layoutResourceId, List<LXItem> itemsList) {
	        super(context, layoutResourceId, itemsList);
	        mContext = context;
	        mWidget = widget;
	        mWidgetIconsPack = widget.getIconsPack();
	        mLayoutResourceId = layoutResourceId;
	        mLayoutInflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	        mItemsList = itemsList;
			// Initial sort so rows appear alphabetically regardless of case; for example "mail",
			// "Browser", "camera" are shown as Browser, camera, mail.
			sort(new Comparator<LXItem>() {
				public int compare(LXItem o1, LXItem o2) {
					return o1.getDisplayName().compareToIgnoreCase(o2.getDisplayName());
				}
			});
	    }
	    
	    @Override
	    public LXItem getItem(int position) {
	    	// Reads from the shared backing list, so a position from a click or a context menu
	    	// maps to the row as it is displayed after sorting.
	    	return mItemsList.get(position);
	    }
	    
	    @Override
	    public void add(LXItem object) {
	    	// The item goes into the list first and is then registered with the widget; the
	    	// re-sort below restores alphabetical order, so a new item can end up at any position.
	    	super.add(object);
	    	mWidget.addItem(object);
	    	// re-sort elements after adding a new item
			sort(new Comparator<LXItem>() {
				public int compare(LXItem o1, LXItem o2) {
					return o1.getDisplayName().compareToIgnoreCase(o2.getDisplayName());
				}
			});
	    }
	    
	    /**
	     * Position-based removal used by deleteItem: the position is resolved against the current
	     * sorted list and passed through remove(LXItem) so the widget is updated as well.
	     */
	    public void remove(int position) {
	    	remove(mItemsList.get(position));
	    }
	    
	    @Override
	    public void remove(LXItem object) {
	    	// ArrayAdapter removal matches the item with equals on the list; the same object is
	    	// then passed to the widget for removal.
	    	super.remove(object);
	    	mWidget.removeItem(object);
	    }
	    
	    @Override
	    public boolean isEmpty() {
	    	// Used by onCreate to pick the first tab that has items.
	    	return mItemsList.isEmpty();
	    }
	    
	    @Override
	    public long getItemId(int position) {
	        // Returns the item's own id rather than the row position, so ids stay tied to the
	        // items while sorting moves them.
	        return mItemsList.get(position).getItemId();
	    }
	    
	    @Override
	    public View getView(int position, View convertView, ViewGroup parent) {
	    	View view;
	        // Reuses a recycled row when the list hands one back and only inflates a new one
	        // otherwise.
	        if (convertView == null) {
	            view = mLayoutInflater.inflate(mLayoutResourceId, parent, false);
	        } else {
	            view = convertView;
	        }
	        LXItem lxItem = mItemsList.get(position);

	        TextView appNameTextView = (TextView)view.findViewById(R.id.launchx_widget_items_editor_row_name);
	        ImageView appIconImageView = (ImageView)view.findViewById(R.id.launchx_widget_items_editor_row_icon);
	        
	        appNameTextView.setText(lxItem.getDisplayName());
	        // The icon is drawn at the widget's icon size and with the widget's icon pack, so rows
	        // look as they will on the widget.
	        appIconImageView.setImageBitmap(lxItem.getDisplayIcon(
	        		mContext, mWidget.getIconsSize(), mWidgetIconsPack));
	        
	        return view;
	    }
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// Tablet configuration: the content view gets wrap-content width and a fixed height
		// converted from a dp resource, plus a custom action bar and a close button in place of
		// the options menu.
		if (LaunchXApplication.CONFIG_IS_TABLET) {
			// configure the view to be a dialog
			View itemsEditorView = getLayoutInflater().inflate(R.layout.launchx_widget_items_editor, null);
			setContentView(itemsEditorView,
					new ViewGroup.LayoutParams(
							ViewGroup.LayoutParams.WRAP_CONTENT,
							LXUtils.dpToPx(this, getResources().getInteger(R.integer.widgetItemsEditorDialogHeightDp))
					));
			
			// setup the custom title view
			setupDialogActionBar();
			setupDialogButtonsBar();
		} else {
			setContentView(R.layout.launchx_widget_items_editor);
		}
		
		// Sets both the window title and the sub-title text view; the latter must exist in
		// whichever layout was set above.
		setTitle(getString(R.string.launchx_app_name) + " - Widget Items Editor");
		((TextView)findViewById(R.id.title_bar_sub_text)).setText("Widget Items Editor");
		
		// get the widget ID
		Intent data = getIntent();
		// Each of the three checks below finishes and returns before any list or tab setup, so a
		// missing intent, id, key or widget leaves no half-built screen.
		if (data == null) {
			finish();
			return;
		}
		mWidgetId = data.getLongExtra("LX_EXTRA_WIDGET_ID", -1);
		if (mWidgetId == -1) {
			finish();
			return;
		}
		
		// get the widget key
		mWidgetKey = data.getLongExtra("LX_EXTRA_WIDGET_KEY", 0);
		if (mWidgetKey == 0) {
			finish();
			return;
		}

		// get the widget (from LXWidgetEditor)
		mWidget = LXWidgetEditor.getLXWidget(mWidgetKey);
		if (mWidget == null) {
			Log.e("LaunchX", "LXWidgetItemsEditor.onCreate(): mWidget is null");
			finish();
			return;
		}
		
		// ------ setup the Applications view ------
		
		mApplicationsListView = (ListView)findViewById(R.id.launchx_widget_items_editor_apps_list);
		
		// set the applications 'empty view'
		mApplicationsListView.setEmptyView(findViewById(R.id.launchx_widget_items_editor_apps_list_empty));
		
		// ------ setup the Contacts view ------
		
		mContactsListView = (ListView)findViewById(R.id.launchx_widget_items_editor_contacts_list);
		
		// set the contacts 'empty view'
		mContactsListView.setEmptyView(findViewById(R.id.launchx_widget_items_editor_contacts_list_empty));
		
		// ------ setup the Shortcuts view ------
		
		mShortcutsListView = (ListView)findViewById(R.id.launchx_widget_items_editor_shortcuts_list);
		
		// set the shortcuts 'empty view'
		mShortcutsListView.setEmptyView(findViewById(R.id.launchx_widget_items_editor_shortcuts_list_empty));
		
		// setup the ListView widgets 'Empty View' text
		setupEmptyViewTexts();
		
		// load possible widget items
		List<LXItem> applicationsList = mWidget.getWidgetItemsByType(LXItem.TYPE_APPLICATION);
		// Contacts and shortcuts are loaded the same way as applications: each adapter starts from
		// the widget's items of a single type.
		List<LXItem> contactsList = mWidget.getWidgetItemsByType(LXItem.TYPE_CONTACT);
		List<LXItem> shortcutsList = mWidget.getWidgetItemsByType(LXItem.TYPE_SHORTCUT);
		
		// Applications list setup
		mApplicationsItemAdapter = new LXItemAdapter(this, mWidget, R.layout.launchx_widget_items_editor_row, applicationsList);
		// All three lists use the same row layout; only the items and the empty view differ.
		mApplicationsListView.setAdapter(mApplicationsItemAdapter);
		// A plain tap on a row opens the same context menu as a long press, so each row action is
		// reachable with one tap.
		mApplicationsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				openContextMenu(view);
			}
			
		});
		
		// Contacts list setup
		mContactsItemAdapter = new LXItemAdapter(this, mWidget, R.layout.launchx_widget_items_editor_row, contactsList);
		mContactsListView.setAdapter(mContactsItemAdapter);
		mContactsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				openContextMenu(view);
			}
			
		});
		
		// Shortcuts list setup
		mShortcutsItemAdapter = new LXItemAdapter(this, mWidget, R.layout.launchx_widget_items_editor_row, shortcutsList);
		mShortcutsListView.setAdapter(mShortcutsItemAdapter);
		mShortcutsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				openContextMenu(view);
			}
			
		});
		
		// register the lists for the items context menu
		registerForContextMenu(mApplicationsListView);
		// Registration is what lets both long presses and openContextMenu from the tap listeners
		// reach onCreateContextMenu with the row position in the menu info.
		registerForContextMenu(mContactsListView);
		registerForContextMenu(mShortcutsListView);
		
		// setup the tab host
		mTabHost = getTabHost();
		// Each tab shows a layout already present in the content view, found by id. The indicator
		// label is empty here; updateTabs writes the name and count into it later.
		mApplicationsTabSpec = mTabHost.newTabSpec(TAB_APPS_TAG)
			.setContent(R.id.launchx_widget_items_editor_apps_tab_layout);
		mContactsTabSpec = mTabHost.newTabSpec(TAB_CONTACTS_TAG)
			.setContent(R.id.launchx_widget_items_editor_contacts_tab_layout);
		mShortcutsTabSpec = mTabHost.newTabSpec(TAB_SHORTCUTS_TAG)
			.setContent(R.id.launchx_widget_items_editor_shortcuts_tab_layout);
		
		mApplicationsTabSpec.setIndicator("",
				getResources().getDrawable(R.drawable.items_editor_tab_applications));
		mContactsTabSpec.setIndicator("",
				getResources().getDrawable(R.drawable.items_editor_tab_contacts));
		mShortcutsTabSpec.setIndicator("",
				getResources().getDrawable(R.drawable.items_editor_tab_shortcuts));
		
		// This add order defines the child indices that TAB_APPS_INDEX, TAB_CONTACTS_INDEX and
		// TAB_SHORTCUTS_INDEX refer to.
		mTabHost.addTab(mApplicationsTabSpec);
		mTabHost.addTab(mContactsTabSpec);
		mTabHost.addTab(mShortcutsTabSpec);
		
		// Starts on the apps tab, then moves to the first list that has items; with all three
		// empty it stays on apps. For example, no apps and two contacts opens the contacts tab.
		mTabHost.setCurrentTabByTag(TAB_APPS_TAG);
		if (!mApplicationsItemAdapter.isEmpty()) {
			mTabHost.setCurrentTabByTag(TAB_APPS_TAG);
		} else if (!mContactsItemAdapter.isEmpty()) {
			mTabHost.setCurrentTabByTag(TAB_CONTACTS_TAG);
		} else if (!mShortcutsItemAdapter.isEmpty()) {
			mTabHost.setCurrentTabByTag(TAB_SHORTCUTS_TAG);
		}
		
		// Needs the three tabs added above, since it looks up their title views by index.
		updateTabs();
	}

	/**
	 * Fills each list's empty view. It must run after setEmptyView, because it reads the views
	 * back from the lists. Tablets point to the matching action-bar icon; phones describe the
	 * options-menu steps.
	 */
	private void setupEmptyViewTexts() {
		if (LaunchXApplication.CONFIG_IS_TABLET) {
			setupEmptyViewText_tablet(mApplicationsListView.getEmptyView(),
					"Your applications list is currently empty.",
					"To add an application click on ", R.drawable.menu_add_apps_plus);
			setupEmptyViewText_tablet(mContactsListView.getEmptyView(),
					"Your contacts list is currently empty.",
					"To add a contact click on ", R.drawable.menu_add_contact_plus);
			setupEmptyViewText_tablet(mShortcutsListView.getEmptyView(),
					"Your shortcuts list is currently empty.",
					"To add a shortcut click on ", R.drawable.menu_add_shortcut_plus);
		} else {
			setupEmptyViewText(mApplicationsListView.getEmptyView(),
					"Your applications list is currently empty.",
					"To add an application:", "- Press 'menu'", "- Select 'Add Apps'");
			setupEmptyViewText(mContactsListView.getEmptyView(),
					"Your contacts list is currently empty.",
					"To add a contact:", "- Press 'menu'", "- Select 'Add Contact'");
			setupEmptyViewText(mShortcutsListView.getEmptyView(),
					"Your shortcuts list is currently empty.",
					"To add a shortcut:", "- Press 'menu'", "- Select 'Add Shortcut'");
		}
	}
	
	/**
	 * Tablet variant: two lines of text followed by the icon of the action-bar button that adds
	 * this kind of item.
	 */
	private void setupEmptyViewText_tablet(View emptyView,
			String text1, String text2, int iconResource)
	{
		TextView text1TextView = (TextView)emptyView.findViewById(R.id.launchx_widget_items_editor_tab_empty_line_1);
		TextView text2TextView = (TextView)emptyView.findViewById(R.id.launchx_widget_items_editor_tab_empty_line_2);
		ImageView imgView = (ImageView)emptyView.findViewById(R.id.launchx_widget_items_editor_tab_empty_action_icon);
		
		text1TextView.setText(text1);
		text2TextView.setText(text2);
		imgView.setImageResource(iconResource);
	}
	
	/**
	 * Phone variant: four lines of text and no icon, matching the four text views of the phone
	 * layout.
	 */
	private void setupEmptyViewText(View emptyView,
			String text1, String text2, String text3, String text4)
	{
		TextView text1TextView = (TextView)emptyView.findViewById(R.id.launchx_widget_items_editor_tab_empty_line_1);
		TextView text2TextView = (TextView)emptyView.findViewById(R.id.launchx_widget_items_editor_tab_empty_line_2);
		TextView text3TextView = (TextView)emptyView.findViewById(R.id.launchx_widget_items_editor_tab_empty_line_3);
		TextView text4TextView = (TextView)emptyView.findViewById(R.id.launchx_widget_items_editor_tab_empty_line_4);
		
		text1TextView.setText(text1);
		text2TextView.setText(text2);
		text3TextView.setText(text3);
		text4TextView.setText(text4);
	}

	/**
	 * The close button belongs to the tablet layout, and this is called only from the tablet
	 * branch of onCreate.
	 */
	private void setupDialogButtonsBar() {
		findViewById(R.id.dialog_buttons_bar_close_btn).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						finish();
					}
				});
	}
	
	/**
	 * Each action-bar button calls onMenuItemSelected with the same id as the matching
	 * options-menu entry, so the item cap applies to both.
	 */
	private void setupDialogActionBar() {
		DialogActionBar dialogActionBar = new DialogActionBar(this);
		dialogActionBar.setTitle("Widget items");
		dialogActionBar.addActionItem(R.drawable.menu_add_apps_plus, new View.OnClickListener() {
			public void onClick(View v) {
				onMenuItemSelected(MENU_ADD_APPS);
			}
		});
		dialogActionBar.addActionItem(R.drawable.menu_add_contact_plus, new View.OnClickListener() {
			public void onClick(View v) {
				onMenuItemSelected(MENU_ADD_CONTACT);
			}
		});
		dialogActionBar.addActionItem(R.drawable.menu_add_shortcut_plus, new View.OnClickListener() {
			public void onClick(View v) {
				onMenuItemSelected(MENU_ADD_SHORTCUT);
			}
		});
		dialogActionBar.show();
	}
	
	/**
	 * Sets each tab title to a name plus its list size, for example "Apps (3)" for three
	 * applications. Every path that changes a list's size calls this afterwards so the counts stay
	 * current.
	 */
	private void updateTabs() {
		TextView appsTabTitleTextView = (TextView)mTabHost.getTabWidget().
			getChildAt(TAB_APPS_INDEX).findViewById(android.R.id.title);
		TextView contactsTabTitleTextView = (TextView)mTabHost.getTabWidget().
			getChildAt(TAB_CONTACTS_INDEX).findViewById(android.R.id.title);
		TextView shortcutsTabTitleTextView = (TextView)mTabHost.getTabWidget().
			getChildAt(TAB_SHORTCUTS_INDEX).findViewById(android.R.id.title);
		
		String appsTabTitle = "Apps (" + mApplicationsItemAdapter.getCount() + ")";
		String contactsTabTitle = "Contacts (" + mContactsItemAdapter.getCount() + ")";
		String shortcutsTabTitle = "Shortcuts (" + mShortcutsItemAdapter.getCount() + ")";
		
		appsTabTitleTextView.setText(appsTabTitle);
		contactsTabTitleTextView.setText(contactsTabTitle);
		shortcutsTabTitleTextView.setText(shortcutsTabTitle);
	}
	
	/**
	 * Entries use the same ids as the tablet action bar and are handled by onOptionsItemSelected.
	 */
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, MENU_ADD_APPS, 0, "Add Apps")
			.setIcon(R.drawable.menu_add_apps);
		menu.add(0, MENU_ADD_CONTACT, 0, "Add Contact")
			.setIcon(R.drawable.menu_add_contact);
		menu.add(0, MENU_ADD_SHORTCUT, 0, "Add Shortcut")
			.setIcon(R.drawable.menu_add_shortcut);
		return true;
	}
	
	/**
	 * Returns true for every item; onMenuItemSelected does nothing for an id it does not know once
	 * the cap check has passed.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		onMenuItemSelected(item.getItemId());
		return true;
	}
	
	/**
	 * Shared entry for the options menu and the tablet action bar. When the three lists together
	 * hold 35 or more items, the limit dialog is shown instead of any picker; at 34 the picker
	 * still opens, and the application picker receives the total so it can apply its own limit.
	 */
	private void onMenuItemSelected(int itemId) {
		// the FREE version allows at most 35 items on a widget
		if (getTotalNumberOfItems() >= 35) {
			showWarningMaxWidgetItems(this);
			return;
		}
		switch (itemId) {
		case MENU_ADD_APPS:
			showApplicationPicker();
			break;
		case MENU_ADD_CONTACT:
			showContactPicker();
			break;
		case MENU_ADD_SHORTCUT:
			showShortcutPicker();
			break;
		}
	}
	
	/**
	 * Two-step shortcut picking: ACTION_PICK_ACTIVITY lists the activities that handle
	 * ACTION_CREATE_SHORTCUT. The chosen activity's intent comes back, and onActivityResult starts
	 * it for REQUEST_CODE_SHORTCUT_PICKER to obtain the shortcut itself.
	 */
	private void showShortcutPicker() {
        Intent mainIntent = new Intent(Intent.ACTION_CREATE_SHORTCUT, null);
        
        Intent pickIntent = new Intent(Intent.ACTION_PICK_ACTIVITY);
        pickIntent.putExtra(Intent.EXTRA_INTENT, mainIntent);
        startActivityForResult(pickIntent, REQUEST_CODE_SHORTCUTS_LIST_PICKER);
	}
	
	/**
	 * The picker type depends on the platform level, and onActivityResult parses the result to
	 * match. From Froyo on, a whole contact is picked and its phones are queried afterwards. On
	 * Eclair a single phone row is picked. Below that the legacy phones URI is used.
	 */
	private void showContactPicker() {
		Intent intent;
		if (SdkReflect.isAtLeastFroyo()) {
			intent = new Intent(Intent.ACTION_PICK);
			intent.setType(SdkReflect.getContactsContract_ContactsContentType());
		} else if (SdkReflect.isAtLeastEclair()) {
			intent = new Intent(Intent.ACTION_PICK);
			intent.setType(SdkReflect.getContactsContractPhoneContentType());
		} else {
			intent = new Intent(Intent.ACTION_PICK, Contacts.Phones.CONTENT_URI);
		}
        startActivityForResult(intent, REQUEST_CODE_CONTACT_PICKER);
	}
	
	/**
	 * Each case resolves the adapter from the menu item id and the row from info.position, which
	 * indexes the adapter's sorted list.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
		switch (item.getItemId()) {
		case CONTEXT_MENU_APPLICATION_DELETE: {
				LXItem selectedItem = mApplicationsItemAdapter.getItem(info.position);
				deleteItem(info.position, selectedItem);
			}
			return true;
		case CONTEXT_MENU_CONTACT_DELETE: {
				LXItem selectedItem = mContactsItemAdapter.getItem(info.position);
				deleteItem(info.position, selectedItem);
			}
			return true;
		// Only contacts have this entry. It reopens the actions dialog in editing mode, so the
		// choice updates the existing database row instead of adding a new contact.
		case CONTEXT_MENU_CONTACT_EDIT_ACTION: {
				LXItem selectedItem = mContactsItemAdapter.getItem(info.position);
				LXContact lxContact = (LXContact)selectedItem;
				showContactActionsDialog(lxContact, true);
			}
			return true;
		case CONTEXT_MENU_SHORTCUT_DELETE: {
				LXItem selectedItem = mShortcutsItemAdapter.getItem(info.position);
				deleteItem(info.position, selectedItem);
			}
			return true;
		case CONTEXT_MENU_APPLICATION_RENAME:
		case CONTEXT_MENU_CONTACT_RENAME:
		case CONTEXT_MENU_SHORTCUT_RENAME:
			// The three rename ids share one handler that picks the adapter from the id; the
			// custom icon ids below work the same way.
			showRenameDialog(item.getItemId(), info.position);
			return true;
		case CONTEXT_MENU_APPLICATION_CUSTOM_ICON:
		case CONTEXT_MENU_CONTACT_CUSTOM_ICON:
		case CONTEXT_MENU_SHORTCUT_CUSTOM_ICON:
			showCustomIconDialog(item.getItemId(), info.position);
			return true;
		default:
			return super.onContextItemSelected(item);
		}
	}
	
	/**
	 * Four-entry chooser for the icon of sSelectedItem. getView and onClick must keep the same
	 * index order: 0 restore, 1 theme icon packs, 2 pick and crop, 3 plain pick.
	 */
	private class CustomIconPickerDialog implements DialogInterface.OnClickListener {
		
		private Context mContext;
		
		/**
		 * Only builds the dialog; showCustomIconDialog shows it. Touches outside the dialog do not
		 * cancel it.
		 */
		public Dialog createDialog() {
			mContext = LXWidgetItemsEditor.this;
			
			String[] entries = new String[] { "Restore original icon", "Theme Icons Packs",
					"Select + Crop Picture", "Select Picture" };
			
			// Create a custom ListAdapter
			ListAdapter adapter = new ArrayAdapter<String>(mContext,
					R.layout.iconspack_picker_dialog_item, R.id.text, entries) {
				public View getView(int position, View convertView, ViewGroup parent) {
					View v = super.getView(position, convertView, parent);
					ImageView imageView = (ImageView)v.findViewById(R.id.image);
					
					switch (position) {
					case 0:
						// Row 0 previews the item: loadIcon is used when a custom icon byte array
						// is set, and getDisplayIcon when there is none.
						if (sSelectedItem.getCustomIconByteArray() != null) {
							imageView.setImageBitmap(sSelectedItem.loadIcon(mContext,
									mWidget.getIconsSize(), mWidget.getIconsPack()));
						} else {
							imageView.setImageBitmap(sSelectedItem.getDisplayIcon(mContext,
									mWidget.getIconsSize(), mWidget.getIconsPack()));
						}
						break;
					case 1:
						imageView.setImageResource(R.drawable.icons_pack_icon);
						break;
					case 2:
						imageView.setImageResource(R.drawable.gallery_crop_icon);
						break;
					case 3:
						imageView.setImageResource(R.drawable.gallery_icon);
						break;
					}
					return v;
				}
			};
			
			AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
			builder.setTitle("Custom icon");
			builder.setAdapter(adapter, this);
			builder.setInverseBackgroundForced(false);
			final AlertDialog dialog = builder.create();
			dialog.setCanceledOnTouchOutside(false);
			return dialog;
		}

		/**
		 * which is the index of the tapped row in the entries array, so it follows the order built
		 * in createDialog.
		 */
		public void onClick(DialogInterface dialog, int which) {
			switch (which) {
			case 0:
				// Clearing the byte array and forcing a reload makes the item drop its custom
				// icon; refreshing its adapter shows the change at once.
				sSelectedItem.setCustomIconByteArray(null);
				sSelectedItem.forceReloadIcon();
				notifyDataSetChangedForAdapterOf(sSelectedItem);
				break;
			case 1:
				showThemesIconsPacksPickerDialog();
				break;
			case 2: {
				// Crop request: the output size and the aspect values both equal the max icon
				// size, giving a square result. return-data asks for the bitmap in the "data"
				// extra, which onActivityResult reads when there is no "icon" extra.
				int iconSizePx = LXItem.getMaxIconSizePx(mContext);
				final Intent intent = new Intent(Intent.ACTION_GET_CONTENT, null);
				intent.setType("image/*");					
				intent.putExtra("crop", "true");
				intent.putExtra("outputX", iconSizePx);
				intent.putExtra("outputY", iconSizePx);
				intent.putExtra("aspectX", iconSizePx);
				intent.putExtra("aspectY", iconSizePx);
				intent.putExtra("noFaceDetection", true);
				intent.putExtra("return-data", true);
				startActivityForResult(Intent.createChooser(intent, "Custom icon"),
						REQUEST_CODE_CUSTOM_ICON_PICKER);
				}
				break;
			case 3: {
				// A plain pick returns a content URI; onActivityResult decodes it from that URI
				// with subsampling.
				Intent pickerIntent = new Intent(Intent.ACTION_PICK);
				pickerIntent.setType("image/*");
				startActivityForResult(Intent.createChooser(pickerIntent, "Custom icon"),
						REQUEST_CODE_CUSTOM_ICON_PICKER);
				}
				break;
		    }
		}
		
		public void onShow(DialogInterface dialog) {
			// NOP
		}
		
		/**
		 * Lists the icon packs usable for picking. With none found, an informational dialog is
		 * shown; otherwise each pack appears with its app icon and type name, and a tap starts
		 * that pack's picker.
		 */
		private void showThemesIconsPacksPickerDialog() {
			List<LXIconsPack> iconsPacks = LXIconsPack.getAvailableIconsPacksForIconPicker(mContext);
			if (iconsPacks.isEmpty()) {
				LaunchX.showNoIconsPackFoundDialog(LXWidgetItemsEditor.this);
			} else {
				final LXIconsPack[] iconsPacksArray = iconsPacks.toArray(new LXIconsPack[0]);
				// Computed once outside getView and applied as the bottom padding of each row's
				// main text.
				final int bottomPadding = LXUtils.dpToPx(LXWidgetItemsEditor.this, 8);
				// Create a custom ListAdapter
				ListAdapter adapter = new ArrayAdapter<LXIconsPack>(mContext,
						R.layout.iconspack_picker_dialog_item, R.id.text, iconsPacksArray) {
					public View getView(int position, View convertView, ViewGroup parent) {
						View v = super.getView(position, convertView, parent);
						ImageView imageView = (ImageView)v.findViewById(R.id.image);
						LXIconsPack iconsPack = iconsPacksArray[position];
						String themePackageName = iconsPack.getPackageName();
						Drawable d = null;
						PackageManager pm = getPackageManager();
						try {
							// A pack whose package cannot be resolved leaves the drawable null, so
							// its row shows no image rather than failing.
							d = pm.getApplicationIcon(themePackageName);
						} catch (PackageManager.NameNotFoundException e) {
							// nop
						}
						imageView.setImageDrawable(d);
						TextView subTextView = (TextView)v.findViewById(R.id.text2);
						subTextView.setText(iconsPack.getDisplayTypeName());
						TextView textView = (TextView)v.findViewById(R.id.text);
						textView.setPadding(textView.getPaddingLeft(), textView.getPaddingTop(),
								textView.getPaddingRight(), bottomPadding);
						return v;
					}
				};
				AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
				builder.setTitle("Custom Icon" + " - " + "Themes Icons");
				builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
				    public void onClick(DialogInterface dialog, int which) {
				    	LXIconsPack iconsPack = iconsPacksArray[which];
				    	// Packs of the external pick-icon type receive that action restricted to
				    	// their own package; any other pack opens LXCustomIconPicker with the pack
				    	// serialized as JSON. Both return under REQUEST_CODE_CUSTOM_ICON_PICKER.
				    	if (iconsPack.getType() == LXIconsPack.TYPE_ADW_LAUNCHER_ICON_PICK) {
				    		// Start ADW custom icon picker
							Intent adwCustomIconPickerIntent = new Intent(ADW_CUSTOM_ICON_PICKER_ACTION);
							adwCustomIconPickerIntent.setPackage(iconsPack.getPackageName());
							startActivityForResult(adwCustomIconPickerIntent, REQUEST_CODE_CUSTOM_ICON_PICKER);
				    	} else {
							// Start Launch-X custom icon picker
							Intent iconPickerIntent = new Intent(mContext, LXCustomIconPicker.class);
							iconPickerIntent.putExtra("icons_pack",
									iconsPack.toJSONString());
							startActivityForResult(iconPickerIntent, REQUEST_CODE_CUSTOM_ICON_PICKER);
				    	}
				    }
				});
				AlertDialog alert = builder.create();
				alert.setOnDismissListener(new DialogInterface.OnDismissListener() {
					public void onDismiss(DialogInterface dialog) {
						
					}
				});
				alert.show();
			}
		}
	}
	
	/**
	 * Maps the menu id to an adapter, stores the row's item in sSelectedItem for the later
	 * callbacks, then builds and shows the chooser. An unknown id returns without touching
	 * sSelectedItem.
	 */
	private void showCustomIconDialog(int contextMenuItemId, int itemPosition) {
		LXItemAdapter itemAdapter;
		switch (contextMenuItemId) {
		case CONTEXT_MENU_APPLICATION_CUSTOM_ICON:
			itemAdapter = mApplicationsItemAdapter;
			break;
		case CONTEXT_MENU_SHORTCUT_CUSTOM_ICON:
			itemAdapter = mShortcutsItemAdapter;
			break;
		case CONTEXT_MENU_CONTACT_CUSTOM_ICON:
			itemAdapter = mContactsItemAdapter;
			break;
		default:
			return;
		}
		LXItem selectedItem = itemAdapter.getItem(itemPosition);
		sSelectedItem = selectedItem;
		
		// Create the dialog.
		CustomIconPickerDialog customIconPickerDialog = new CustomIconPickerDialog();
		Dialog dialog = customIconPickerDialog.createDialog();
		dialog.show();
	}
	
	/**
	 * Dialog prefilled with the current display name, selected in full on focus. Ok stores the
	 * typed text as the renamed name, Reset clears it with null, and both refresh only the adapter
	 * the item came from.
	 */
	private void showRenameDialog(int contextMenuItemId, int itemPosition) {
		LXItemAdapter itemAdapter;
		switch (contextMenuItemId) {
		case CONTEXT_MENU_APPLICATION_RENAME:
			itemAdapter = mApplicationsItemAdapter;
			break;
		case CONTEXT_MENU_CONTACT_RENAME:
			itemAdapter = mContactsItemAdapter;
			break;
		case CONTEXT_MENU_SHORTCUT_RENAME:
			itemAdapter = mShortcutsItemAdapter;
			break;
		default:
			return;
		}
		final LXItem selectedItem = itemAdapter.getItem(itemPosition);
		
		AlertDialog.Builder alert = new AlertDialog.Builder(this);

		alert.setTitle("Rename item");
		alert.setMessage("Please enter here the new item name.\n\nSelect 'Reset' to get the original name back.");

		// Set an EditText view to get user input 
		final EditText input = new EditText(this);
		input.setText(selectedItem.getDisplayName());
		input.setSelectAllOnFocus(true);
		alert.setView(input);

		final LXItemAdapter selectedItemAdapter = itemAdapter;
		alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				String newDisplayName = input.getText().toString();
				selectedItem.setRenamedDisplayName(newDisplayName);
				selectedItemAdapter.notifyDataSetChanged();
			}
		});
		
		alert.setNeutralButton("Reset", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				selectedItem.setRenamedDisplayName(null);
				selectedItemAdapter.notifyDataSetChanged();
			}
		});

		alert.setNegativeButton("Cancel", null);

		alert.show();
	}
	
	/**
	 * Picks the adapter by item type. Contacts and shortcuts are also deleted from their own
	 * tables by item id, while applications only leave the list and the widget. The tab counts are
	 * updated last.
	 */
	private void deleteItem(int position, LXItem selectedItem) {
		LXItemAdapter itemAdapter;  

		if (selectedItem.getItemType() == LXItem.TYPE_CONTACT) {
			itemAdapter = mContactsItemAdapter;
			ContactsDb contactsDb = new ContactsDb(this);
			contactsDb.open();
			contactsDb.deleteContact(selectedItem.getItemId());
			contactsDb.close();
		} else if (selectedItem.getItemType() == LXItem.TYPE_SHORTCUT) {
			itemAdapter = mShortcutsItemAdapter;
			ShortcutsDb shortcutsDb = new ShortcutsDb(this);
			shortcutsDb.open();
			shortcutsDb.deleteShortcut(selectedItem.getItemId());
			shortcutsDb.close();
		} else {
			itemAdapter = mApplicationsItemAdapter;
		}
		// position refers to the sorted list of the adapter chosen above, which is the same list
		// the context menu position came from.
		itemAdapter.remove(position);
		
		updateTabs();
	}
	
	/**
	 * Static so any caller with a Context can show the limit message. The single button opens the
	 * store page through LaunchX; the dialog has no negative button and is closed with back.
	 */
	public static void showWarningMaxWidgetItems(final Context context) {
		String msg = "You reached the maximum number of items allowed in the FREE version of Launch-X.<br /><br />"
			+ "<b>You can get Launch-X Pro now for only 1.49 EUR (or 1.99 USD)!</b>";
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle("FREE Version Limitation");
		builder.setMessage(Html.fromHtml(msg))
			.setPositiveButton("Get Launch-X Pro", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					LaunchX.launchMarketForProVersion(context);
				}
			});

		AlertDialog alert = builder.create();
		alert.show();
	}
	
	/**
	 * Adds the entries for whichever list raised the menu; contacts get the extra Edit Action
	 * entry. The header shows the row's display name, found from the position in the menu info.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		AdapterView.AdapterContextMenuInfo adapterMenuInfo = (AdapterView.AdapterContextMenuInfo)menuInfo;
		LXItemAdapter itemAdapter = null;

		// setup context menu according to the selected list view
		if (v == mApplicationsListView) {
			menu.add(0, CONTEXT_MENU_APPLICATION_CUSTOM_ICON, 0, "Custom Icon");
			menu.add(0, CONTEXT_MENU_APPLICATION_RENAME, 0, "Rename");
			menu.add(0, CONTEXT_MENU_APPLICATION_DELETE, 0, "Delete");
			itemAdapter = mApplicationsItemAdapter;
		} else if (v == mContactsListView) {
			menu.add(0, CONTEXT_MENU_CONTACT_CUSTOM_ICON, 0, "Custom Icon");
			menu.add(0, CONTEXT_MENU_CONTACT_RENAME, 0, "Rename");
			menu.add(0, CONTEXT_MENU_CONTACT_EDIT_ACTION, 0, "Edit Action");
			menu.add(0, CONTEXT_MENU_CONTACT_DELETE, 0, "Delete");
			itemAdapter = mContactsItemAdapter;
		} else if (v == mShortcutsListView) {
			menu.add(0, CONTEXT_MENU_SHORTCUT_CUSTOM_ICON, 0, "Custom Icon");
			menu.add(0, CONTEXT_MENU_SHORTCUT_RENAME, 0, "Rename");
			menu.add(0, CONTEXT_MENU_SHORTCUT_DELETE, 0, "Delete");
			itemAdapter = mShortcutsItemAdapter;
		}

		if (itemAdapter != null) {
			LXItem selectedItem = itemAdapter.getItem(adapterMenuInfo.position);
			menu.setHeaderTitle(selectedItem.getDisplayName());
		}
	}
	
	/**
	 * Collects the ids of applications already in the list so the picker can show them as
	 * selected, and passes the running total for the cap.
	 */
	private void showApplicationPicker() {
		ArrayList<Long> selectedAppsIds = new ArrayList<Long>();
		for (int i = 0; i < mApplicationsItemAdapter.getCount(); i++) {
			LXItem lxItem = mApplicationsItemAdapter.getItem(i);
			if (lxItem.getItemType() == LXItem.TYPE_APPLICATION) {
				selectedAppsIds.add(lxItem.getItemId());
			}
		}
		
		// Set up the intent to start the apps list picker
		Intent intent = new Intent(this, LXApplicationPicker.class);
		intent.putExtra("LAUNCHX_EXTRA_SELECTED_APPLICATIONS_IDS", selectedAppsIds);
		
		// Pass as extra the total number of items in the list (applications, contacts and shortcuts)
		intent.putExtra(EXTRA_TOTAL_NUMBER_OF_ITEMS, getTotalNumberOfItems());
		
		startActivityForResult(intent, REQUEST_CODE_APPLICATION_PICKER);
	}

	/**
	 * Sum of all three lists; used both for the cap in onMenuItemSelected and as the extra passed
	 * to the application picker.
	 */
	private int getTotalNumberOfItems() {
		return mApplicationsItemAdapter.getCount() + mShortcutsItemAdapter.getCount()
				+ mContactsItemAdapter.getCount();
	}
	
	/**
	 * Dispatches by request code. Each branch acts only on RESULT_OK with non-null data; a
	 * cancelled picker changes nothing.
	 */
	@SuppressWarnings("unchecked")
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case REQUEST_CODE_APPLICATION_PICKER:
			// The picker returns the complete selection, not just additions; updateApplications
			// diffs it against the current list before the counts are refreshed and the apps tab
			// is shown.
			if (resultCode == RESULT_OK && data != null) {
				ArrayList<Long> selectedApplicationsIds =
					(ArrayList<Long>)data.getSerializableExtra(
							"LAUNCHX_EXTRA_SELECTED_APPLICATIONS_IDS");
				updateApplications(selectedApplicationsIds);
				updateTabs();
				mTabHost.setCurrentTabByTag(TAB_APPS_TAG);
			}
			break;
		case REQUEST_CODE_CONTACT_PICKER:
			if (resultCode == RESULT_OK && data != null) {
				// From Froyo on, the data URI points to a whole contact and its phones are looked
				// up next; before that it points to one phone row that is parsed directly. Both
				// paths end in the actions dialog in adding mode.
				if (SdkReflect.isAtLeastFroyo()) {
					manageAddContactFroyo(data);
				} else {
					LXContact lxContact = getLXContactFromIntent(data);
					if (lxContact != null) {
						showContactActionsDialog(lxContact, false);
					}
				}
			}
			break;
		case REQUEST_CODE_SHORTCUTS_LIST_PICKER:
			if (resultCode == RESULT_OK && data != null) {
        		// data here is the intent of the chosen shortcut-creating activity, which is
        		// started as is to obtain the shortcut.
        		startActivityForResult(data, REQUEST_CODE_SHORTCUT_PICKER);
			}
			break;
		case REQUEST_CODE_SHORTCUT_PICKER:
			if (resultCode == RESULT_OK && data != null) {
				addShortcut(data);
				mTabHost.setCurrentTabByTag(TAB_SHORTCUTS_TAG);
			}
			break;
		case REQUEST_CODE_CUSTOM_ICON_PICKER:
			// Without an item in sSelectedItem there is nothing to apply the icon to, so the
			// result is ignored.
			if (resultCode == RESULT_OK && data != null && sSelectedItem != null) {
				// Icon picker activities can report failure through the "error" extra; an error
				// dialog is shown and no icon is changed.
				if (data.getBooleanExtra("error", false)) {
					// show an error dialog if there was an error with the icons picker
					final AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setTitle("Error");
					builder.setIcon(R.drawable.icon);
					builder.setMessage("An error has occured while accessing the icons resources.\n\n"
							+ "Please contact us, or the developer of the icons pack to resolve the issue.\n\nThank you.");
					builder.setPositiveButton("Ok", null);
					builder.setNeutralButton("Contact us", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							LXSettings.sendContactEmail(LXWidgetItemsEditor.this);
						}
					});
					
					final AlertDialog alert = builder.create();
					alert.show();
					return;
				}
				
				// retrieve the custom icon Bitmap
				int maxIconSizePx = LXItem.getMaxIconSizePx(this);
				// Sources are tried in order: the "icon" bitmap extra, then the "data" extra
				// returned by the crop request, then the content URI decoded from a stream.
				Bitmap bitmap = data.getParcelableExtra("icon");
				if (bitmap == null) {
					bitmap = data.getParcelableExtra("data");
					if (bitmap == null) {
						Uri uri = data.getData();
						if (uri != null) {
							try {
								InputStream is = this.getContentResolver().openInputStream(uri);
								// The first pass reads only the image bounds. The stream is then
								// reopened, because decoding the bounds has already consumed it.
								BitmapFactory.Options boundsOpts = new BitmapFactory.Options();
								boundsOpts.inJustDecodeBounds = true;
								BitmapFactory.decodeStream(is, null, boundsOpts);
								is.close();
								int width = maxIconSizePx;
					            float w = boundsOpts.outWidth;
					            // The subsample factor is the width divided by the max size,
					            // truncated: a 1000-pixel-wide image with a max of 96 gives 10,
					            // decoding about 100 pixels wide. Widths below the max give 0,
					            // which BitmapFactory treats as 1.
					            int scale = (int) (w / (float) width);
					            BitmapFactory.Options opts = new BitmapFactory.Options();
					            opts.inSampleSize = scale;

					            is = getContentResolver().openInputStream(uri);
					            bitmap = BitmapFactory.decodeStream(is, null, opts);
					            is.close();
								
							} catch (Exception e) {
								// On any failure the bitmap stays null, and the item's icon is
								// left unchanged.
								e.printStackTrace();
							}
						}
					}
				}
				if (bitmap != null) {
					// A bitmap larger than the max on either side is scaled down with
					// LXUtils.resizeBitmap before storing, and the original is recycled.
					if (bitmap.getWidth() > maxIconSizePx || bitmap.getHeight() > maxIconSizePx) {
						Bitmap oldBitmap = bitmap;
						bitmap = LXUtils.resizeBitmap(bitmap, maxIconSizePx);
						oldBitmap.recycle();
					}
					ByteArrayOutputStream byteArrayOut = new ByteArrayOutputStream();
					// Stored on the item as PNG bytes. If compression fails, the previous icon
					// remains, although the list is still refreshed.
					if (bitmap.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOut)) {
			            sSelectedItem.setCustomIconByteArray(byteArrayOut.toByteArray());
					}
					notifyDataSetChangedForAdapterOf(sSelectedItem);
					FlurryUtils.logAction("custom_icon_selected");
				}
			}
			break;
		default:
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
	
	/**
	 * Refreshes only the list that holds items of this type; a null item or any other type does
	 * nothing.
	 */
	private void notifyDataSetChangedForAdapterOf(LXItem item) {
		if (item != null) {
			switch (item.getItemType()) {
				case LXItem.TYPE_APPLICATION:
					mApplicationsItemAdapter.notifyDataSetChanged();
					break;
				case LXItem.TYPE_CONTACT:
					mContactsItemAdapter.notifyDataSetChanged();
					break;
				case LXItem.TYPE_SHORTCUT:
					mShortcutsItemAdapter.notifyDataSetChanged();
					break;
			}
		}
	}

	/**
	 * Name and target intent come from the standard create-shortcut extras. The icon comes from
	 * the bitmap extra, else from an icon resource in the other package's resources, else from the
	 * default activity icon.
	 */
	private void addShortcut(Intent data) {
		String shortcutName = data.getStringExtra(Intent.EXTRA_SHORTCUT_NAME);
		Intent shortcutIntent = (Intent) data.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
		
		Bitmap shortcutIcon = (Bitmap)data.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON);
		if (shortcutIcon == null) {
			Intent.ShortcutIconResource iconResource = (Intent.ShortcutIconResource)data
				.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE);
			if (iconResource != null) {
				try {
					PackageManager packageManager = getPackageManager();
					Resources resources = packageManager.getResourcesForApplication(iconResource.packageName);
					int iconResId = resources.getIdentifier(iconResource.resourceName, null, null);
					
					Drawable drawableIcon;
					// With the tablet-mdpi configuration, the high-density version of the resource
					// is loaded instead of the default one.
					if (LaunchXApplication.CONFIG_IS_TABLET_MDPI) {
						drawableIcon = SdkReflect.getDrawableForDensity(resources, iconResId, DisplayMetrics.DENSITY_HIGH);
					} else {
						drawableIcon = resources.getDrawable(iconResId);
					}
					// A missing package or resource, or a drawable that is not a BitmapDrawable,
					// throws here and is caught, leaving the icon null for the default-icon
					// fallback below.
					shortcutIcon = ((BitmapDrawable)drawableIcon.getCurrent()).getBitmap();
				} catch (Exception e) {
					Log.e("LaunchX", "LXWidgetItemsEditor.addShortcut(): no shortcut icon found", e);
				}
			}
		}
		
		if (shortcutIcon == null) {
			// The default icon is not a BitmapDrawable from SDK 26 on, so it is drawn into a bitmap.
			shortcutIcon = LXApplication.drawToBitmap(getPackageManager().getDefaultActivityIcon());
			Log.w("LaunchX", "LXWidgetItemsEditor.addShortcut(): shortcutIcon is null, using default icon");
		}
		
		// The target intent is stored as a URI string.
		String shortcutIntentUri = IntentUtils.toUri(shortcutIntent);
		if (shortcutIcon != null) {
			// The icon is resized to the max icon size and the shortcut is inserted with a -1
			// placeholder id. The database id is set before adapter.add, so both the list and the
			// widget hold the stored id.
			shortcutIcon = LXUtils.resizeBitmap(shortcutIcon, LXItem.getMaxIconSizePx(this));
			LXShortcut lxShortcut = new LXShortcut(-1, shortcutName, shortcutIntentUri, shortcutIcon);
			ShortcutsDb shortcutsDb = new ShortcutsDb(this);
			shortcutsDb.open();
			long itemId = shortcutsDb.addShortcut(lxShortcut);
			lxShortcut.setItemId(itemId); // set the item id after it has been inserted
			shortcutsDb.close();
			mShortcutsItemAdapter.add(lxShortcut);
			updateTabs();
		}
	}
	
	/**
	 * Reads name, contact id and lookup key from the first row of the picked contact, then queries
	 * phone rows by that contact id. With no phone an info dialog ends the flow; with one the
	 * actions dialog opens directly; with several the user picks a number first. The LXContact is
	 * built with a -1 item id and ACTION_SHOW_ACTIONS_DIALOG until the user chooses an action.
	 */
	private void manageAddContactFroyo(Intent data) {
        Uri contactData = data.getData();
        Cursor c =  managedQuery(contactData, null, null, null, null);
        if (c.moveToFirst()) {
            String contactName = c.getString(c.getColumnIndex(SdkReflect.getContactsContract_ContactsDisplayName()));
            long contactId = c.getLong(c.getColumnIndex(SdkReflect.getContactsContract_ContactsId()));
            String contactLookupKey = c.getString(c.getColumnIndex(SdkReflect.getContactsContract_ContactsLookupKey()));
            ContentResolver cr = getContentResolver();

            //get phone number(s)
            Cursor phonesCursor  = cr.query(SdkReflect.getContactsContract_PhoneContentUri(), null,
    				SdkReflect.getContactsContract_PhoneContactId() + " = " + contactId, null, null);
    		// Parallel lists: index i of each belongs to the same phone row, so the chooser below
    		// can pick the number and id together.
    		ArrayList<String> phones = new ArrayList<String>();
    		ArrayList<Long> phonesIds = new ArrayList<Long>();
    		while (phonesCursor.moveToNext()) {
        		String contactPhoneNumber = phonesCursor.getString(phonesCursor
        				.getColumnIndex(SdkReflect.getContactsContractPhoneNumber()));
        		long phoneId = phonesCursor.getLong(phonesCursor
        				.getColumnIndex(SdkReflect.getContactsContractPhoneId()));
        		phones.add(contactPhoneNumber);
        		phonesIds.add(phoneId);
    		}
    		phonesCursor.close();
        	
    		if (phones.isEmpty()) {
	    		// show a dialog for the user indicating that there's no phone number
	    		AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle("Contact");
				builder.setMessage("This contact doesn't have any phone number.");
				builder.setPositiveButton("Ok", null);
				builder.create().show();
	    		return;
    		}
    		
    		if (phones.size() == 1) {
    			String phoneNumber = phones.get(0);
    			long phoneId = phonesIds.get(0);
    			LXContact lxContact = new LXContact(-1, contactId, phoneId, contactName, phoneNumber, LXContact.ACTION_SHOW_ACTIONS_DIALOG, contactLookupKey);
    			showContactActionsDialog(lxContact, false);

    		} else {
	    		// show dialog to pick between the contact phones
	    		String[] phonesNumbersArr = phones.toArray(new String[0]);
		        AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle("Select " + contactName + " phone number");
				builder.setItems(phonesNumbersArr, new DialogInterface.OnClickListener() {
				    public void onClick(DialogInterface dialog, int item) {
				    	String phoneNumber = phones.get(item);
				    	long phoneId = phonesIds.get(item);
				    	LXContact lxContact = new LXContact(-1, contactId, phoneId, contactName, phoneNumber, LXContact.ACTION_SHOW_ACTIONS_DIALOG, contactLookupKey);
						showContactActionsDialog(lxContact, false);
				    }
				});
				builder.create().show();
    		}
        }
	}
	
	/**
	 * Offers five click actions in display order; contactActions maps each row index to its
	 * action, so its order must follow adapterData. In editing mode the contact is changed in
	 * place, its icon reloaded and its database row updated; otherwise addContact inserts it and
	 * the contacts tab is shown.
	 */
	private void showContactActionsDialog(final LXContact lxContact, final boolean isEditingAction) {
		List<Map<String,String>> adapterData = new ArrayList<Map<String,String>>();
		Map<String,String> itemMap_1 = new HashMap<String,String>();
		Map<String,String> itemMap_2 = new HashMap<String,String>();
		Map<String,String> itemMap_2b = new HashMap<String,String>();
		Map<String,String> itemMap_3 = new HashMap<String,String>();
		Map<String,String> itemMap_4 = new HashMap<String,String>();
		itemMap_1.put("title", "Open Contact");
		itemMap_1.put("icon", "2130837515");
		itemMap_2.put("title", "Direct Call");
		itemMap_2.put("icon", "2130837512");
		itemMap_2b.put("title", "Call (open dialer)");
		itemMap_2b.put("icon", "2130837511");
		itemMap_3.put("title", "Compose Message");
		itemMap_3.put("icon", "2130837517");
		itemMap_4.put("title", "Show this actions dialog");
		itemMap_4.put("icon", "2130837513");
		
		adapterData.add(itemMap_1);
		adapterData.add(itemMap_2);
		adapterData.add(itemMap_2b);
		adapterData.add(itemMap_3);
		adapterData.add(itemMap_4);
		
		// contact action for each of the entries above
		final int[] contactActions = { LXContact.ACTION_OPEN_CONTACT, LXContact.ACTION_DIRECT_CALL,
				LXContact.ACTION_CALL_OPEN_DIALER, LXContact.ACTION_COMPOSE_MESSAGE, LXContact.ACTION_SHOW_ACTIONS_DIALOG };
		
		SimpleAdapter simpleAdapter = new SimpleAdapter(this, adapterData,
				R.layout.widget_contact_action_row,
				new String[] { "title", "icon" },
				new int[] { R.id.widget_contact_action_row_title, R.id.widget_contact_action_row_icon });
        
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("When clicking on the contact..");
        builder.setAdapter(simpleAdapter, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            	int selectedAction = contactActions[which];
            	// save the selected action
            	lxContact.setAction(selectedAction);
            	if (isEditingAction) {
            		lxContact.forceReloadIcon();
            		mContactsItemAdapter.notifyDataSetChanged();
            		// update the action in ContactsDb
            		ContactsDb contactsDb = new ContactsDb(LXWidgetItemsEditor.this);
            		contactsDb.open();
            		contactsDb.updateContact(lxContact);
            		contactsDb.close();
            	} else {
	            	addContact(lxContact);
	        		mTabHost.setCurrentTabByTag(TAB_CONTACTS_TAG);
            	}
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
	}
	
	/**
	 * Returns a new LXContact object from parsing the data Intent
	 */
	private LXContact getLXContactFromIntent(Intent data) {
        // Parses a single phone row. From Eclair on, the column names come from SdkReflect;
        // earlier the legacy column names are used and the lookup key is empty. An empty cursor
        // returns null, and the caller then does nothing.
        Uri contactData = data.getData();
        Cursor c =  managedQuery(contactData, null, null, null, null);
        LXContact contact;
        if (c.moveToFirst()) {
        	String contactName;
        	String contactPhoneNumber;
        	long contactId;
        	long phoneId;
        	String contactLookupKey;
        	if (SdkReflect.isAtLeastEclair()) {
		        contactName = c.getString(c.getColumnIndex(SdkReflect.getContactsContractPhoneDisplayName()));
		        contactPhoneNumber = c.getString(c.getColumnIndex(SdkReflect.getContactsContractPhoneNumber()));
		        contactId = c.getLong(c.getColumnIndex(SdkReflect.getContactsContract_PhoneContactId()));
		        phoneId = c.getLong(c.getColumnIndex(SdkReflect.getContactsContractPhoneId()));
		        contactLookupKey = c.getString(c.getColumnIndex(SdkReflect.getContactsContract_PhoneLookupKey()));
        	} else {
		        contactName = c.getString(c.getColumnIndex("name"));
		        contactPhoneNumber = c.getString(c.getColumnIndex("number"));
		        contactId = c.getLong(c.getColumnIndex("person"));
		        phoneId = c.getLong(c.getColumnIndex("_id"));
		        contactLookupKey = "";
        	}
        	contact = new LXContact(-1, contactId, phoneId, contactName, contactPhoneNumber,
        			LXContact.ACTION_SHOW_ACTIONS_DIALOG, contactLookupKey);
		} else {
			contact = null;
		}
        return contact;
	}
	
	/**
	 * Inserts the contact, then refreshes the tab counts.
	 */
	private void addContact(LXContact lxContact) {
		addContactToWidget(lxContact);
		updateTabs();
	}
	
	/**
	 * Adds a contact to list of items in a widget.
	 */
	private void addContactToWidget(LXContact lxContact) {
		// Inserts into ContactsDb first and sets the returned id on the item; adapter.add then
		// registers it with the widget and re-sorts the list.
		ContactsDb contactsDb = new ContactsDb(this);
    	contactsDb.open();
    	long id = contactsDb.addContact(lxContact.getContactId(), lxContact.getPhoneId(),
				lxContact.getDisplayName(), lxContact.getPhoneNumber(), lxContact.getAction(),
				lxContact.getLookupKey());
    	contactsDb.close();
    	lxContact.setItemId(id);
		mContactsItemAdapter.add(lxContact);
	}

	/**
	 * Diffs the picker result against the list: ids in the list but not selected are removed, and
	 * ids in both are struck from the selection, so only new ones remain to add. For example,
	 * selected 5, 7, 9 with the list holding 5 and 8 removes 8 and adds 7 and 9. The passed list
	 * is modified in place.
	 */
	private void updateApplications(ArrayList<Long> selectedApplicationsIds) {
		ArrayList<Long> removedApplicationsIds = new ArrayList<Long>();
		for (int i = 0; i < mApplicationsItemAdapter.getCount(); i++) {
			LXItem lxItem = mApplicationsItemAdapter.getItem(i);
			if (lxItem.getItemType() == LXItem.TYPE_APPLICATION) {
				if (!selectedApplicationsIds.contains(lxItem.getItemId())) {
					removedApplicationsIds.add(lxItem.getItemId());
				} else {
					// Boxing to Long makes this a removal by value rather than by index.
					selectedApplicationsIds.remove(Long.valueOf(lxItem.getItemId()));
				}
			}
		}
		removeApplications(removedApplicationsIds);
		addApplications(selectedApplicationsIds);
	}

	/**
	 * Removes the applications from the widget according to a list of app IDs.
	 */
	private void removeApplications(ArrayList<Long> applicationsIds) {
		for (long appId : applicationsIds) {
			// A placeholder item holding only the id and type; the list removes by equals, so the
			// removal depends on LXItem equality matching on these fields.
			mApplicationsItemAdapter.remove(new LXItem(appId, LXItem.TYPE_APPLICATION, null, null));
		}
	}

	/**
	 * Adds applications to the widget according to a list of application ids (from DB).
	 */
	private void addApplications(ArrayList<Long> applicationsIds) {
		// Loads the LXApplication records for the new ids from InstalledApplicationsDb and adds
		// each one; every add re-sorts the list and registers the application with the widget.
		InstalledApplicationsDb applicationsDb = new InstalledApplicationsDb(this);
    	applicationsDb.open();
		ArrayList<LXApplication> selectedApplications = applicationsDb.getApplications(applicationsIds, true, true);
    	applicationsDb.close();
		
		for (LXApplication lxApp : selectedApplications) {
			mApplicationsItemAdapter.add(lxApp);
		}
	}
}
