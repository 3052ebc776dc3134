package net.norsano.android.launchx.free.db;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.norsano.android.launchx.free.R;
import net.norsano.android.launchx.free.reflection.IntentUtils;
import net.norsano.android.launchx.free.utils.LXUtils;
import net.norsano.android.launchx.free.widget.LXWidgetProviderMain;

/**
 * The class represents a general item in a widget, which can be of various
 * types: applications, shortcuts or contacts.
 * 
 */
public class LXItem {
    /**
     * An item's identity is the pair of item id and item type. equals() compares only these two,
     * so the same id under two types gives two different items.
     */
    protected long mItemId;
    protected int mItemType;
    protected Bitmap mDisplayIcon;
    protected byte[] mDisplayIconByteArray;
    protected int mDisplayIconSize;
    protected LXIconsPack mIconsPack;
    protected boolean mIsFilled;
    protected boolean mIsCachedItem;
    protected String mDisplayName;
    protected String mRenamedDisplayName;
    private byte[] mCustomIconByteArray;
    /**
     * Starts as true so the first getDisplayIcon() call on a non-cached item always loads an icon,
     * even if the size and icon pack happen to match the field defaults.
     */
    private boolean mCustomIconChanged = true;
    protected Intent mIntent;
    /**
     * -1 means not computed yet. Once set, the value is shared by all items and is not recomputed
     * for a later context.
     */
    private static int sMaxIconSizePx = -1;

    public final static int TYPE_APPLICATION = 0;
    public final static int TYPE_CONTACT = 1;
    public final static int TYPE_SHORTCUT = 2;

    public static final int FILTER_TYPE_ALL = 0;
    public static final int FILTER_TYPE_APPLICATIONS = 1;
    public static final int FILTER_TYPE_CONTACTS = 2;
    public static final int FILTER_TYPE_SHORTCUTS = 3;

    /**
     * For cached items the icon is decoded once, here. A null byte array leaves the item with no
     * icon, and the item never counts as filled.
     */
    public LXItem(long itemId, int itemType, String displayName, String intentUri,
            byte[] displayIcon) {
        // This constructor is for "cached" items, built from stored display
        // data (name, launch intent and icon) rather than from a data source.

        mItemId = itemId;
        mItemType = itemType;
        mDisplayName = displayName;
        mIntent = IntentUtils.parseUri(intentUri);
        mDisplayIconByteArray = displayIcon;
        mDisplayIcon = null;
        if (mDisplayIconByteArray != null)
            mDisplayIcon = BitmapFactory.decodeByteArray(mDisplayIconByteArray, 0,
                    mDisplayIconByteArray.length);

        mIsFilled = false;
        mIsCachedItem = true;
        mRenamedDisplayName = null;
    }

    /**
     * Non-cached item. The icon starts empty with size -1, so the first getDisplayIcon() call
     * loads it. Items left with isFilled false are deleted by getFilledWidgetItems().
     */
    public LXItem(long itemId, int itemType, String renamedDisplayName,
            byte[] customIcon, boolean isFilled) {
        mItemId = itemId;
        mItemType = itemType;
        mIsFilled = isFilled;
        mIsCachedItem = false;
        mDisplayIcon = null;
        mDisplayIconSize = -1;
        mDisplayIconByteArray = null;
        mIconsPack = null;
        mRenamedDisplayName = renamedDisplayName;
        mCustomIconByteArray = customIcon;
    }

    /**
     * Leaves isFilled false, so the item is a placeholder until it is replaced by one loaded from
     * its data source.
     */
    public LXItem(long itemId, int itemType, String renamedDisplayName, byte[] customIcon) {
        this(itemId, itemType, renamedDisplayName, customIcon, false);
    }

    /**
     * Lazily converts the dp resource to pixels, using the density of the first context passed in.
     */
    public static int getMaxIconSizePx(Context context) {
        if (sMaxIconSizePx == -1) {
            sMaxIconSizePx = LXUtils.dpToPx(context,
                    context.getResources().getInteger(R.integer.widgetIconMaxSizeDp));
        }
        return sMaxIconSizePx;
    }

    public byte[] getCustomIconByteArray() {
        return mCustomIconByteArray;
    }

    /**
     * Marks the icon as changed, so the next getDisplayIcon() call reloads it even if the size and
     * pack are unchanged. Passing null also marks it, and then the type-specific icon is loaded
     * instead.
     */
    public void setCustomIconByteArray(byte[] customIconByteArray) {
        mCustomIconByteArray = customIconByteArray;
        mCustomIconChanged = true;
    }

    public void setRenamedDisplayName(String displayName) {
        mRenamedDisplayName = displayName;
    }

    public String getRenamedDisplayName() {
        return mRenamedDisplayName;
    }

    /**
     * The array must not be null. The size, pack and changed flag are left alone, so for a
     * non-cached item a later getDisplayIcon() call may replace this bitmap.
     */
    public void setDisplayIcon(byte[] iconByteArray) {
        mDisplayIconByteArray = iconByteArray;
        mDisplayIcon = BitmapFactory.decodeByteArray(mDisplayIconByteArray, 0,
                mDisplayIconByteArray.length);
    }

    public boolean hasAnySizeDisplayIconLoaded() {
        return (mDisplayIcon != null);
    }

    public Bitmap getCurrentDisplayIcon() {
        return mDisplayIcon;
    }

    /**
     * Cached items always use their stored name. A rename that is null, empty or only whitespace
     * falls back to the original name.
     */
    public String getDisplayName() {
        // Return the renamed display name, if exists
        String displayName;
        if (mIsCachedItem)
            displayName = mDisplayName;
        else if (mRenamedDisplayName != null && !mRenamedDisplayName.trim().equals(""))
            displayName = mRenamedDisplayName;
        else
            displayName = mDisplayName;
        return displayName;
    }

    /**
     * The bitmap is rebuilt only when it is missing, the size or icon pack differs, or the custom
     * icon changed. Otherwise the last bitmap is returned. A custom icon takes priority over the
     * type-specific icon.
     */
    public Bitmap getDisplayIcon(Context context, int iconSize, LXIconsPack iconsPack) {
        Bitmap resultBitmap;

        if (mIsCachedItem) {
            // 'Cached' items keep the icon they were created with,
            // regardless of the requested size or icon pack.
            resultBitmap = mDisplayIcon;
        } else {
            if (mDisplayIcon == null || mDisplayIconSize != iconSize
                    || !LXIconsPack.equals(iconsPack, mIconsPack) || mCustomIconChanged) {
                // The icon hasn't been loaded yet with this size or with the given icon pack or
                // with a changed custom icon
                if (mCustomIconByteArray != null) {
                    // The custom icon is decoded at its stored size, then scaled to the pixel size
                    // that getIconSizePx gives for iconSize.
                    mDisplayIcon = BitmapFactory.decodeByteArray(mCustomIconByteArray, 0,
                            mCustomIconByteArray.length);
                    // Resize the icon to actual icon size
                    mDisplayIcon = LXUtils.resizeBitmap(mDisplayIcon,
                            LXWidgetProviderMain.getIconSizePx(context, iconSize));
                } else {
                    // Load the type-specific default icon
                    mDisplayIcon = loadIcon(context, iconSize, iconsPack);
                }
                // Set the new settings
                mDisplayIconSize = iconSize;
                // These are recorded only after loading, so a repeat call with the same arguments
                // reuses the bitmap.
                mIconsPack = iconsPack;
                mCustomIconChanged = false;
            }
            resultBitmap = mDisplayIcon;
        }

        return resultBitmap;
    }

    /**
     * The array is built once, as a PNG of the current icon. Later calls return that same array
     * whatever iconSize and iconsPack are. If compression fails the field stays null and the next
     * call tries again.
     */
    public byte[] getDisplayIconAsByteArray(Context context, int iconSize, LXIconsPack iconsPack) {
        if (mIsCachedItem) {
            // 'Cached' items keep the icon byte array they were created with
            return mDisplayIconByteArray;
        } else {
            // Load the icon for the given icon size
            if (mDisplayIconByteArray == null) {
                Bitmap icon = getDisplayIcon(context, iconSize, iconsPack);
                ByteArrayOutputStream byteArrayOut = new ByteArrayOutputStream();
                if (icon.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOut))
                    mDisplayIconByteArray = byteArrayOut.toByteArray();
            }
            return mDisplayIconByteArray;
        }
    }

    /**
     * Only the bitmap is cleared. A byte array built earlier is kept and still returned by
     * getDisplayIconAsByteArray().
     */
    public void forceReloadIcon() {
        mDisplayIcon = null;
    }

    /**
     * Returns null here. Subclasses return their icon scaled for iconSize.
     */
    public Bitmap loadIcon(Context context, int iconSize, LXIconsPack iconsPack) {
        // Virtual method. Should be implemented by child classes.
        return null;
    }

    /**
     * Applications get 0. Every other type gets FLAG_ACTIVITY_NEW_TASK, which getPendingIntent()
     * adds to the launch intent.
     */
    public int getPendingIntentFlag() {
        return (mItemType == TYPE_APPLICATION) ? 0 : Intent.FLAG_ACTIVITY_NEW_TASK;
    }

    public PendingIntent getPendingIntent(Context context, int pendingIntendId) {
        // pendingIntendId is the request code. Distinct codes keep otherwise equal intents from
        // resolving to the same PendingIntent.
        Intent launchIntent = getLaunchIntent(context);
        launchIntent.addFlags(getPendingIntentFlag());
        return PendingIntent.getActivity(context, pendingIntendId, launchIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);
    }

    public Intent getLaunchIntent(Context context) {
        // Virtual method. Can be implemented by child classes.
        // Should return the intent which launches this item.
        // There is no obligation to implement this function by sub classes,
        // as it might be null depending on how the object was constructed
        return (mIsCachedItem) ? mIntent : null;
    }

    @Override
    public boolean equals(Object o) {
        boolean result = false;
        if (o instanceof LXItem) {
            LXItem item = (LXItem) o;
            result = ((mItemId == item.getItemId()) && (mItemType == item.getItemType()));
        }
        return result;
    }

    public void setItemId(long id) {
        mItemId = id;
    }

    public boolean isFilled() {
        return mIsFilled;
    }

    public long getItemId() {
        return mItemId;
    }

    public int getItemType() {
        return mItemType;
    }

    /**
     * Replaces each stored widget row with the full item from its source table, in the same
     * position. The row's rename and custom icon are copied onto it. Rows whose source no longer
     * has the id are deleted. The widget DB stays open until the end because those deletes happen
     * last.
     */
    public static ArrayList<LXItem> getFilledWidgetItems(Context context, long widgetId,
            int iconsSize) {
        // Retrieve the list of items without their real data
        WidgetsItemsDb widgetItemsDb = new WidgetsItemsDb(context);
        widgetItemsDb.open();
        ArrayList<LXItem> itemsList = widgetItemsDb.getWidgetItems(widgetId, true);
        int numItems = itemsList.size(), itemPosition;

        // Prepare the data from the items list
        List<Long> lxApplicationsIds = new ArrayList<Long>();
        List<Long> lxShortcutsIds = new ArrayList<Long>();
        List<Long> lxContactsIds = new ArrayList<Long>();
        // Positions are kept per type because ids are only unique within a type. If one id appears
        // twice for a type, the later position wins and the earlier row is never replaced.
        Map<Long, Integer> lxApplicationIdToPositionMap = new HashMap<Long, Integer>();
        Map<Long, Integer> lxShortcutIdToPositionMap = new HashMap<Long, Integer>();
        Map<Long, Integer> lxContactIdToPositionMap = new HashMap<Long, Integer>();
        for (int i = 0; i < numItems; i++) {
            LXItem lxEmptyItem = itemsList.get(i);
            int itemType = lxEmptyItem.getItemType();
            long itemId = lxEmptyItem.getItemId();
            switch (itemType) {
            case LXItem.TYPE_APPLICATION:
                lxApplicationsIds.add(itemId);
                lxApplicationIdToPositionMap.put(itemId, i);
                break;
            case LXItem.TYPE_CONTACT:
                lxContactsIds.add(itemId);
                lxContactIdToPositionMap.put(itemId, i);
                break;
            case LXItem.TYPE_SHORTCUT:
                lxShortcutsIds.add(itemId);
                lxShortcutIdToPositionMap.put(itemId, i);
                break;
            // Unknown types are never looked up, so they stay as loaded and go through the
            // unfilled check below.
            default:
                break;
            }
        }

        // Retrieve the filled data, per item type
        // Applications
        if (!lxApplicationsIds.isEmpty()) {
            // Load the applications from the DB
            InstalledApplicationsDb installedApplicationsDb = new InstalledApplicationsDb(
                    context);
            // Skipped when no ids are present, so no source DB is opened needlessly.
            installedApplicationsDb.open();
            List<LXApplication> lxApplicationsList = installedApplicationsDb.getApplications(
                    lxApplicationsIds, false, false);
            installedApplicationsDb.close();
            // Iterate loaded applications and add their custom names and icons
            // from the widgets items table
            int numApps = lxApplicationsList.size();
            for (int i = 0; i < numApps; i++) {
                LXItem lxApp = lxApplicationsList.get(i);
                // Every returned id must be one that was requested. Otherwise the map yields null
                // and unboxing it throws.
                itemPosition = lxApplicationIdToPositionMap.get(lxApp.getItemId());
                LXItem lxEmptyItem = itemsList.get(itemPosition);
                lxApp.setRenamedDisplayName((lxEmptyItem.getRenamedDisplayName()));
                // This also marks the icon as changed, so the next getDisplayIcon() call picks up
                // the custom icon.
                lxApp.setCustomIconByteArray(lxEmptyItem.getCustomIconByteArray());
                // Add this fully loaded item to it's original position in the
                // widget completed items list
                itemsList.set(itemPosition, lxApp);
            }
        }

        // Shortcuts
        if (!lxShortcutsIds.isEmpty()) {
            // Load the shortcuts from the DB
            ShortcutsDb shortcutsDb = new ShortcutsDb(context);
            // The empty check above matters here: an empty id list would give an empty selection
            // in getShortcuts(), which matches every row.
            shortcutsDb.open();
            List<LXShortcut> lxShortcutsList = shortcutsDb.getShortcuts(lxShortcutsIds);
            shortcutsDb.close();
            int numShortcuts = lxShortcutsList.size();
            // Iterate loaded shortcuts and add their custom names and icons
            // from the widgets items table
            for (int i = 0; i < numShortcuts; i++) {
                LXItem lxItem = lxShortcutsList.get(i);
                itemPosition = lxShortcutIdToPositionMap.get(lxItem.getItemId());
                LXItem lxEmptyItem = itemsList.get(itemPosition);
                lxItem.setRenamedDisplayName((lxEmptyItem.getRenamedDisplayName()));
                lxItem.setCustomIconByteArray(lxEmptyItem.getCustomIconByteArray());
                // Add this fully loaded item to it's original position in the
                // widget completed items list
                itemsList.set(itemPosition, lxItem);
            }
        }

        // Contacts
        if (!lxContactsIds.isEmpty()) {
            // Load the contacts from the DB
            ContactsDb contactsDb = new ContactsDb(context);
            contactsDb.open();
            List<LXContact> lxContactsList = contactsDb.getContacts(lxContactsIds);
            contactsDb.close();
            int numContacts = lxContactsList.size();
            // Iterate loaded contacts and add their custom names and icons
            // from the widgets items table
            for (int i = 0; i < numContacts; i++) {
                LXItem lxItem = lxContactsList.get(i);
                itemPosition = lxContactIdToPositionMap.get(lxItem.getItemId());
                LXItem lxEmptyItem = itemsList.get(itemPosition);
                lxItem.setRenamedDisplayName((lxEmptyItem.getRenamedDisplayName()));
                lxItem.setCustomIconByteArray(lxEmptyItem.getCustomIconByteArray());
                // Add this fully loaded item to it's original position in the
                // widget completed items list
                itemsList.set(itemPosition, lxItem);
            }
        }

        // Remove any items, which are stuck in the database table, yet can't be
        // found in the data source (for example, if the user removed an
        // application)
        for (int i = 0; i < itemsList.size(); i++) {
            LXItem lxItem = itemsList.get(i);
            if (!lxItem.isFilled()) {
                // The stale row is also deleted from the widget table, so it is not loaded again
                // next time.
                widgetItemsDb.deleteItem(widgetId, lxItem.getItemId(), lxItem.getItemType());
                itemsList.remove(i);
                // remove() shifts the next item into index i, so i is stepped back to check that
                // index again.
                i--;
            }
        }

        widgetItemsDb.close();
        return itemsList;
    }
}
