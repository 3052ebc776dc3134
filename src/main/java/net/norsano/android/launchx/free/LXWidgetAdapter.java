package net.norsano.android.launchx.free;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.norsano.android.launchx.free.db.ContactsDb;
import net.norsano.android.launchx.free.db.InstalledApplicationsDb;
import net.norsano.android.launchx.free.db.LXApplication;
import net.norsano.android.launchx.free.db.LXContact;
import net.norsano.android.launchx.free.db.LXIconsPack;
import net.norsano.android.launchx.free.db.LXItem;
import net.norsano.android.launchx.free.db.LXShortcut;
import net.norsano.android.launchx.free.db.LXWidget;
import net.norsano.android.launchx.free.db.ShortcutsDb;
import net.norsano.android.launchx.free.widget.LXModes;
import net.norsano.android.launchx.free.widget.LXWidgetConfigure;
import net.norsano.android.launchx.free.widget.LXWidgetProviderMain;

/**
 * Holds all the data and info for display in the widgets list. It is a simple
 * {@link ArrayAdapter} with some added features, but not too much.
 */
public class LXWidgetAdapter extends ArrayAdapter<LXWidget> {

	/**
	 * Preview rows show at most this many icons; a widget with more items gets a ".." marker after
	 * them.
	 */
	public static final int MAX_NUMBER_PREVIEW_ICONS = 8;

	private LXWidgetComparator mComparator;
	private final LayoutInflater mLayoutInflater;
	private final int mLayoutResourceId;
	private Context mContext;
	private List<LXWidget> mWidgetsList;
	/**
	 * Cache keyed by widget ID, filled by getIconsList(). An entry stays until remove() drops it,
	 * so a widget's icons are read from the DBs only once.
	 */
	private Map<Long, List<Bitmap>> mItemsIconsMap;
	/**
	 * Filled together with mItemsIconsMap. getView() unboxes this value, so it must hold an entry
	 * for a widget before that widget's row is bound.
	 */
	private Map<Long, Boolean> mWidgetShowDotsMap;
	private Map<Long, Integer> mAliveWidgetIdsMap;
	
	private boolean mIsInWidgetConfigure;	// So LX knows if it in Configure Mode

	public LXWidgetAdapter(Context context, int layoutResourceId,
			List<LXWidget> widgetsList, boolean isInWidgetConfigure) {
		super(context, layoutResourceId, widgetsList);
		this.mContext = context;
		this.mLayoutResourceId = layoutResourceId;
		this.mLayoutInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.mWidgetsList = widgetsList;
		mIsInWidgetConfigure = isInWidgetConfigure;
		mItemsIconsMap = new HashMap<Long, List<Bitmap>>();
		mWidgetShowDotsMap = new HashMap<Long, Boolean>();
		// Read once here. It is stale after app widgets are added or cleared until
		// refreshAliveWidgetsCounts() is called.
		mAliveWidgetIdsMap = LXWidgetConfigure.getAliveWidgetsIds(context);
		
		mComparator = new LXWidgetComparator();
		// The superclass holds the same list, so sorting here also orders mWidgetsList, which
		// getItem() and getView() index into.
		this.sort(mComparator);
	}
	
	@Override
	public LXWidget getItem(int position) {
		// Reads the list directly. This matches the superclass only because both share one list.
		return mWidgetsList.get(position);

	}

	@Override
	public void add(LXWidget lxWidget) {
		super.add(lxWidget);
		// Re-sort after every insert so positions stay in name order.
		this.sort(mComparator);
	}
	
	/**
	 * Removing first also drops the cached icons and dots flag, so the new version is rebuilt on
	 * its next bind. add() then re-sorts, in case the name changed.
	 */
	public void replace(LXWidget newWidget) {
		this.remove(newWidget);
		this.add(newWidget);
	}

	@Override
	public void remove(LXWidget lxWidget) {
		mItemsIconsMap.remove(lxWidget.getId());
		mWidgetShowDotsMap.remove(lxWidget.getId());
		super.remove(lxWidget);
	}

	/**
	 * Removes the item at the specified position
	 * 
	 * 
	 * @param position
	 *            Position, should be between 0 and number of elements in
	 *            {@link #mWidgetsList}
	 */
	public void remove(int position) {
		// An out-of-range position is ignored without error.
		if (position >= 0 && position < mWidgetsList.size()) {
			remove(mWidgetsList.get(position));
		}
	}
	
	@Override
	public boolean isEmpty() {
		return mWidgetsList.isEmpty();
	}
	
	@Override
	public long getItemId(int position) {
		return mWidgetsList.get(position).getId();
	}
	
	/**
	 * Get the number of app widgets currently alive on the homescreen.
	 * This way we only have to query and get all the live widget
	 * IDs once - then we can tell how many Android app widgets a specific
	 * {@link LXWidget} has on the homescreen.
	 * 
	 * @param widgetId ID of the LX Widget to check
	 * @return number of live app widgets for this widget, 0 if none
	 */
	public int getAliveWidgetCount(long widgetId) {
		Integer widgetCount = mAliveWidgetIdsMap.get(widgetId);
		
		if (widgetCount == null)
			return 0;
		else
			return widgetCount;
	}
	
	/**
	 * Refresh the alive widgets info. To be called when, for example, a new
	 * widget is added to the homescreen.
	 */
	public void refreshAliveWidgetsCounts() {
		mAliveWidgetIdsMap = LXWidgetConfigure.getAliveWidgetsIds(mContext);
		notifyDataSetInvalidated();

	}

	/**
	 * Gets the appropriate view to use - it inflates and populates the widget row.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = null;

		if (convertView == null) {
			// A recycled convertView still holds the previous widget's icons, star and texts.
			// Everything below resets them.
			row = mLayoutInflater.inflate(mLayoutResourceId, parent, false);

		} else {
			row = convertView;
		}

		final LXWidget lxWidget = mWidgetsList.get(position);
		TextView widgetNameTextView = (TextView) row.findViewById(R.id.widgets_list_row_name);
		LinearLayout widgetItemsPreviewLayout = (LinearLayout) row.findViewById(R.id.widgets_list_row_preview_icons_layout);

		// Clears icons left over from a recycled row before new ones are added.
		widgetItemsPreviewLayout.removeAllViews();
		
		// Check if the widget is empty - if so, paint invisible icons so that the text will
		// be aligned properly
		boolean emptyList = (lxWidget.getItemsList(mContext).isEmpty());

		// Get the icons list
		List<Bitmap> iconsList = getIconsList(lxWidget);
		
		// An empty widget still gets one dummy icon from getIconsList(). Making it INVISIBLE
		// rather than GONE keeps its space, so names stay aligned with other rows.
		for (Bitmap b : iconsList) {
			ImageView iconImageView = getImageViewForBitmap(b);
			if (emptyList) {
				iconImageView.setVisibility(View.INVISIBLE);
			}
			widgetItemsPreviewLayout.addView(iconImageView);
		}

		// If needed, add "dots" text view
		long widgetId = lxWidget.getId();
		// Relies on getIconsList() above having stored this widget's flag. If that call is moved
		// below this line, unboxing a missing entry throws a NullPointerException.
		if (mWidgetShowDotsMap.get(widgetId)) {
			TextView tv = new TextView(mContext);
			tv.setText("..");
			tv.setSingleLine();
			tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14f);

			widgetItemsPreviewLayout.addView(tv);
		}
		
		// Add name
		widgetNameTextView.setText(lxWidget.getName());
		
		// Add right arrow image view
		if (mIsInWidgetConfigure == true) {
			ImageView widgetRightImageView = (ImageView) row.findViewById(R.id.widgets_list_row_right_image);
			widgetRightImageView.setImageResource(R.drawable.widget_menu_item);
		}
		
		// Add star image for alive widgets and set its text view's text.
		// If no alive widgets - set opacity to 150 and leave star OFF.
		ImageView starImageView = (ImageView) row.findViewById(R.id.widgets_list_row_star);
		// Reset to GONE on every bind, because a recycled row may have shown a count.
		final TextView starTextView = (TextView) row.findViewById(R.id.widgets_list_row_star_text);
		
		// Don't show the text by default, we do later if have more than 1 widget instance
		starTextView.setVisibility(View.GONE);
		
		final int widgetCount = getAliveWidgetCount(widgetId);
		if (widgetCount > 0) {
			// If more than 1 widget instance is live, show it on star's text (e.g., "x2")
			starImageView.setImageResource(R.drawable.star_on);
			// Alpha ranges over 0-255: 255 is fully opaque, and 150 below dims the off star to
			// about 59%.
			starImageView.setAlpha(255);
			
			if (widgetCount > 1) {
				starTextView.setText("x" + widgetCount);
				starTextView.setVisibility(View.VISIBLE);
			}
			
		} else {
			starImageView.setImageResource(R.drawable.star_off);
			starImageView.setAlpha(150);
		}
		
		// Add the on-touch-listener and click listener for the star image that
		// will show "add to homescreen" instructions
		
		// Touch listener for the star's background to be darker when touched
		final ImageView clickBgImageView = (ImageView) row.findViewById(R.id.widgets_list_row_star_clickbg);
		// Returning false leaves the event unconsumed, so the click listener below still fires.
		clickBgImageView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
				case MotionEvent.ACTION_MOVE:
					clickBgImageView.setImageResource(R.drawable.rounded_rectangle_widgets_list_pressed);
					break;
					
				case MotionEvent.ACTION_UP:
				// ACTION_CANCEL and any other action also restore the normal background, so the
				// pressed look cannot stick.
				default:
					clickBgImageView.setImageResource(R.drawable.rounded_rectangle_widgets_list);
					break;
				}
				
				return false;
			}
		});
		
		// Enable clicking for ImageView and add the "show instructions" when clicked
		clickBgImageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// widgetCount is the value captured when this row was bound.
				// refreshAliveWidgetsCounts() invalidates the list so rows rebind with fresh
				// counts.
				LaunchX.showWidgetOnHomescreenInfo(mContext, lxWidget, widgetCount, LXWidgetAdapter.this);
			}
			
		});

		return row;

	}

	/**
	 * Gets the list of bitmaps (icons) to send to the preview. If the list was
	 * already cached in {@link #mItemsIconsMap}, simply return that. If not, go
	 * and get the icons of the applications, contacts, shortcuts, etc. from their
	 * corresponding DBs and cache them.
	 * 
	 * @param lxWidget The widget to get the icons list for
	 * @return {@link List} of {@link Bitmap}s to show as icons under the name preview
	 * under the widget
	 */
	private List<Bitmap> getIconsList(LXWidget lxWidget) {
		if (mItemsIconsMap.containsKey(lxWidget.getId()) == false) {
			List<Bitmap> iconsList = new ArrayList<Bitmap>();
			List<LXItem> itemsList = lxWidget.getItemsList(mContext);

			boolean showDots = true;
			int maxNumberItems = MAX_NUMBER_PREVIEW_ICONS;
			// Takes the lower of 8 and the item count. For example, 10 items give 8 icons plus
			// dots; exactly 8 give 8 icons and no dots.
			if (maxNumberItems >= itemsList.size()) {
				// If there is less items than max number of preview icons, don't use
				// the maximum, and don't add the "dots" icon
				maxNumberItems = itemsList.size();
				showDots = false;
			}

			// Open the DBs
			InstalledApplicationsDb appsDb = new InstalledApplicationsDb(mContext);
			appsDb.open();
			
			ContactsDb contactsDb = new ContactsDb(mContext);
			contactsDb.open();
			
			ShortcutsDb shortcutsDb = new ShortcutsDb(mContext);
			shortcutsDb.open();
			
			// Go over the list and add the appropriate bitmaps to the icons list to return
			for (int i = 0; i < maxNumberItems; ++i) {
				LXItem lxItem = itemsList.get(i);
				
				// First check for custom icons
				if (lxItem.getCustomIconByteArray() != null) {
					iconsList.add(lxItem.getDisplayIcon(mContext, LXModes.ICONS_SIZE_SMALL, lxWidget.getIconsPack()));
					
				} else if (lxItem.getItemType() == LXItem.TYPE_APPLICATION) {
					// Application
					LXApplication lxApp = appsDb.getApplication(lxItem.getItemId(), true);
					iconsList.add(getBitmapForLXApplication(lxApp, lxWidget.getIconsPack()));
					
				} else if (lxItem.getItemType() == LXItem.TYPE_CONTACT) {
					// Contact
					LXContact lxContact = contactsDb.getContact(lxItem.getItemId());
					iconsList.add(getBitmapForLXItem(lxContact, lxWidget.getIconsPack()));

				} else if (lxItem.getItemType() == LXItem.TYPE_SHORTCUT) {
					// Shortcut
					LXShortcut lxShortcut = shortcutsDb.getShortcut(lxItem.getItemId());
					iconsList.add(getBitmapForLXItem(lxShortcut, lxWidget.getIconsPack()));
				}
				
			}

			// Close the DBs
			shortcutsDb.close();
			contactsDb.close();
			appsDb.close();
			
			// If for some reason there are no items, add a dummy icon so that the
			// names won't glitch
			if (iconsList.isEmpty()) {
				// Only when no icon was added at all, including a widget with no items. getView()
				// hides it but keeps its space.
				iconsList.add(LXWidgetProviderMain.getDummyIcon(mContext, LXModes.ICONS_SIZE_SMALL));
			}
			
			mWidgetShowDotsMap.put(lxWidget.getId(), showDots);
			mItemsIconsMap.put(lxWidget.getId(), iconsList);

			return iconsList;
		} else {
			return mItemsIconsMap.get(lxWidget.getId());
		}
		
	}
	
	/**
	 * Get the appropriate {@link Bitmap} for a {@link LXApplication}. Return null if there is no app.
	 * 
	 * @param lxApp {@link LXApplication} object
	 * @return {@link Bitmap} icon for application, null if app == null
	 */
	private Bitmap getBitmapForLXApplication(LXApplication lxApp, LXIconsPack iconsPack) {
		Bitmap bitmap = null;
		
		if (lxApp != null) {
			// Without an icons pack, the application's own icon is used as is.
			if (iconsPack != null) {
				bitmap = lxApp.getDisplayIcon(mContext, LXModes.ICONS_SIZE_SMALL, iconsPack);
				
			} else {
				bitmap = lxApp.getIcon();
			}

		}

		return bitmap;
	}
	
	/**
	 * Returns a {@link Bitmap} of the icon of the item given.
	 * 
	 * @param item {@link LXItem} subclass to get the icon from
	 * @param iconsPack the icons pack
	 * @return {@link Bitmap} with the icon, or null if item is null
	 */
	private Bitmap getBitmapForLXItem(LXItem item, LXIconsPack iconsPack) {
		Bitmap bitmap = null;

		if (item != null) {
			bitmap = item.getDisplayIcon(mContext, LXModes.ICONS_SIZE_SMALL, iconsPack);
		}
		
		return bitmap;
	}
	
	/**
	 * Gets an {@link ImageView} for a {@link Bitmap}. Convenience method used
	 * by {@link #getView(int, View, ViewGroup)}.<br />
	 * 
	 * This also sets each image's padding to 0,0,6,0, so as to 'space' them out.
	 * Therefore this method should ALWAYS be used, so as to not forget this
	 * little thing that makes a big difference...
	 * 
	 * @param bitmap {@link Bitmap} to paint the {@link ImageView} with. It can be
	 *            null and then it will simply remain with no image and be empty
	 * @return The initialized {@link ImageView} for display
	 */
	private ImageView getImageViewForBitmap(Bitmap bitmap) {
		ImageView imageView = new ImageView(mContext);
		// getDimension() returns pixels as a float. The cast truncates it.
		int size = (int) (mContext.getResources().getDimension(R.dimen.widgets_list_row_preview_icon_size));
		imageView.setLayoutParams(new ViewGroup.LayoutParams(size, size));
		if (bitmap != null) {
			imageView.setImageBitmap(bitmap);	
		}
		
		// Set padding to '6' on the right. This way the icons will not be too close
		imageView.setPadding(0, 0, 6, 0);

		return imageView;
	}
	
	/**
	 * Comparator to sort the widgets by name
	 */
	private static class LXWidgetComparator implements Comparator<LXWidget> {
		
		/** Sort by name (NOT case sensitive), and then by ID **/
		@Override
		public int compare(LXWidget widget1, LXWidget widget2) {
			int nameComparison = widget1.getName().compareToIgnoreCase(widget2.getName());
			
			if (nameComparison == 0) {
				// Though rare - use name and ID where name is equal!
				nameComparison = (int) widget1.getId() - (int) widget2.getId();
			}
			
			return nameComparison;
		}
	}
}
