/*
 * Holds one home screen widget's settings and items and derives the bitmaps, screen counts and
 * icon files that rendering needs. The constructor takes stored values, maps the legacy screens
 * mode onto rows, selection method and opacity, then clamps icons and rows. Items live in one flat
 * list ordered screen by screen and row by row; the slicing, screen-count and icon methods all
 * index into it, and it is filled lazily from WidgetsItemsDb, by LXItem.getFilledWidgetItems, or
 * from a caller's cached list. Several derived values are cached in fields (spacing images,
 * opacity-applied bitmaps, per-screen icon updates) and are cleared only by the setters or methods
 * that rebuild them. Static helpers open and close the widget, item, contact, shortcut and cache
 * tables around each read or delete, and manage the per-widget icon folder under the app's files
 * directory.
 */
package net.norsano.android.launchx.free.db;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

import net.norsano.android.launchx.free.LXSettings;
import net.norsano.android.launchx.free.R;
import net.norsano.android.launchx.free.widget.LXModes;
import net.norsano.android.launchx.free.widget.LXWidgetIconsDataProvider;
import net.norsano.android.launchx.free.widget.LXWidgetProviderMain;
import net.norsano.android.launchx.free.widget.LXWidgetResources;

/**
 * A class that encapsulates a LaunchX home screen widget.
 */
public class LXWidget {

    private long mId;
    private String mName;
    private int mWidgetSize;
    private int mNumberOfIcons;
    private int mIconsSize;
    private int mScreenSelectionMethod;
    private boolean mShowItemsNames;
    private boolean mShowItemsNamesBackground;
    private boolean mShowWidgetSettingsBtn;
    private int mBackground;
    /**
     * Background opacity as a percent; the constructor raises it to at least 60, and the 255-scale
     * and tens-index getters derive from it.
     */
    private int mBackgroundOpacity;
    private int mButtonsOpacity;
    private int mBackgroundColor;
    private boolean mUseBackgroundColor;
    private int mNumberOfRows;
    private boolean mIsScrollable;
    private boolean mIsStackWidget;
    private boolean mIsScrollableShowOverscroll;
    private boolean mIsCarouselLooping;
    private boolean mFitItemsLandscape;
    private int mScrollableVerticalSpacingPortrait;
    private int mScrollableVerticalSpacingLandscape;
    /**
     * JPEG bytes of the one-pixel-wide spacing image, built on first read and set to null by the
     * matching spacing setter.
     */
    private byte[] mScrollableVerticalSpacingPortraitImage;
    private byte[] mScrollableVerticalSpacingLandscapeImage;
    private Bitmap mScrollableVerticalSpacingPortraitImageBitmap;
    private Bitmap mScrollableVerticalSpacingLandscapeImageBitmap;
    /**
     * Flat item list ordered screen by screen, row by row; may be null until one of the loaders
     * runs, and several readers treat null as empty.
     */
    private List<LXItem> mItemsList;
    /**
     * True only when the list came from setCachedItemsList; saveIconsOnDisk reloads the list when
     * this is set.
     */
    private boolean mHasCachedItems;
    private Bitmap mCachedBackgroundBitmap;
    private Bitmap mCachedScreenDotBitmap;
    private Bitmap mCachedScreenDotSelectedBitmap;
    private Bitmap mCachedLargeScreenDotSelectedBitmap;
    /**
     * Set by the legacy screens-mode mapping so callers can tell the widget was migrated.
     */
    private boolean mWasWithScreensMode;
    private LXIconsPack mIconsPack;

    /**
     * Screens whose icons updateIconsForScreen has already filled; created on first use and never
     * cleared, so each screen is filled once per instance.
     */
    private Set<Integer> mUpdatedIconsScreens;

    /**
     * Create an "empty" {@link LXWidget} with only an ID.
     */
    public static LXWidget createEmptyLXWidget(long id) {
        // Every field other than the ID keeps its Java default (null, zero or false), including a
        // null items list.
        return new LXWidget(id);
    }

    private LXWidget(long id) {
        mId = id;
    }

    public LXWidget(long id, String widgetName, int widgetSize, int numberOfIcons, int numberOfRows,
                    int iconsSize, int screensMode, int screenSelectionMethod, boolean showItemsNames,
                    boolean showItemsNamesBackground, boolean showWidgetSettingsBtn, boolean showBackground,
                    int backgroundOpacity, int buttonsOpacity, int backgroundColor, boolean useBackgroundColor,
                    int background, boolean isScrollable, boolean isStackWidget, boolean fitItemsLandscape,
                    int scrollableVerticalSpacingPortrait, int scrollableVerticalSpacingLandscape,
                    boolean isScrollableShowOverscroll, boolean carouselLooping, LXIconsPack iconsPack) {
        mId = id;
        mName = widgetName;
        mWidgetSize = widgetSize;
        mNumberOfIcons = numberOfIcons;
        mIconsSize = iconsSize;
        mScreenSelectionMethod = screenSelectionMethod;
        mShowItemsNames = showItemsNames;
        mShowItemsNamesBackground = showItemsNamesBackground;
        mShowWidgetSettingsBtn = showWidgetSettingsBtn;
        mBackground = background;
        mBackgroundOpacity = backgroundOpacity;
        mButtonsOpacity = buttonsOpacity;
        mBackgroundColor = backgroundColor;
        mUseBackgroundColor = useBackgroundColor;
        mNumberOfRows = numberOfRows;
        mIsScrollable = isScrollable;
        mIsStackWidget = isStackWidget;
        mScrollableVerticalSpacingPortrait = scrollableVerticalSpacingPortrait;
        mScrollableVerticalSpacingLandscape = scrollableVerticalSpacingLandscape;
        mScrollableVerticalSpacingPortraitImage = null;
        mScrollableVerticalSpacingLandscapeImage = null;
        mScrollableVerticalSpacingPortraitImageBitmap = null;
        mScrollableVerticalSpacingLandscapeImageBitmap = null;
        mIsScrollableShowOverscroll = isScrollableShowOverscroll;
        mFitItemsLandscape = fitItemsLandscape;
        mItemsList = null;
        mHasCachedItems = false;
        mWasWithScreensMode = false;
        mIsCarouselLooping = carouselLooping;
        mIconsPack = iconsPack;

        // Runs before the clamps below, so the legacy mapping's row values (1 or 2) already sit
        // within the limit of 3 applied afterwards.
        this.fixWidgetForBackwardCompatibility(screensMode, showBackground);

        // Clamps apply only to constructor input; setNumberOfIcons, setNumberOfRows and
        // setBackgroundOpacityPercent store any value unchecked.
        if (mNumberOfIcons > 5) {
            mNumberOfIcons = 5;
        }
        if (mBackgroundOpacity < 60) {
            mBackgroundOpacity = 60;
        }
        if (mNumberOfRows > 3) {
            mNumberOfRows = 3;
        }
    }

    private void fixWidgetForBackwardCompatibility(int screensMode, boolean showBackground) {
        // Only the two single-screen legacy modes change fields; any other mode value leaves the
        // constructor's values as given and mWasWithScreensMode false.
        switch (screensMode) {
            case LXModes.SCREENS_MODE_SINGLE_SCREEN:
                mWasWithScreensMode = true;
                mScreenSelectionMethod = LXModes.SCREEN_SELECTION_METHOD_NONE;
                mShowWidgetSettingsBtn = false;
                // With no background requested, opacity is zeroed instead of switching the
                // background type.
                if (!showBackground) {
                    mBackgroundOpacity = 0;
                }
                mNumberOfRows = 1;
                break;
            case LXModes.SCREENS_MODE_SINGLE_SCREEN_TWO_ROWS:
                mWasWithScreensMode = true;
                mScreenSelectionMethod = LXModes.SCREEN_SELECTION_METHOD_NONE;
                mShowWidgetSettingsBtn = false;
                if (!showBackground) {
                    mBackgroundOpacity = 0;
                }
                // The two-row legacy mode also hides item names, on top of what the one-row mode
                // changes.
                mShowItemsNames = false;
                mNumberOfRows = 2;
                break;
            default:
                break;
        }
    }

    /**
     * Returns an integer identifying the type of the widget:
     * 0 for a normal widget, 1 for a scrollable widget, 2 for a stack widget.
     */
    public int getWidgetType() {
        // Scrollable wins if both flags are set, so a widget marked scrollable and stack reports
        // the scrollable type.
        return isScrollable() ? LXModes.WIDGET_TYPE_SCROLLABLE :
                (isStackWidget() ? LXModes.WIDGET_TYPE_STACK : LXModes.WIDGET_TYPE_NORMAL);
    }

    /**
     * Set the widget type.
     *
     * @param widgetType 0 for a normal widget, 1 for a scrollable widget, 2 for a stack widget
     */
    public void setWidgetType(int widgetType) {
        // Both flags are always written, so any unknown type value falls back to a normal widget
        // with neither flag set.
        switch (widgetType) {
            case LXModes.WIDGET_TYPE_SCROLLABLE:
                setIsScrollable(true);
                setIsStackWidget(false);
                break;
            case LXModes.WIDGET_TYPE_STACK:
                setIsScrollable(false);
                setIsStackWidget(true);
                break;
            default:
                setIsScrollable(false);
                setIsStackWidget(false);
                break;
        }
    }

    /**
     * Returns {@code true} if the widget was created using the deprecated screens mode.
     */
    public boolean wasWithScreensMode() {
        return mWasWithScreensMode;
    }

    public boolean isCachingToDiskNeeded() {
        // Disk caching is needed whenever any screen selection method is set, regardless of widget
        // type.
        return (getScreenSelectionMethod() != LXModes.SCREEN_SELECTION_METHOD_NONE);
    }

    public boolean isCachingToDiskNeededAndEnabled(Context context) {
        // scrollable widgets are always cached to disk (WidgetsCacheDb)
        return isScrollable() || (isCachingToDiskNeeded() && LXSettings.isDiskCacheEnabled(context));
    }

    public boolean isScrollableShowOverscroll() {
        return mIsScrollableShowOverscroll;
    }

    public void setScrollableShowOverscroll(boolean isShowOverscroll) {
        mIsScrollableShowOverscroll = isShowOverscroll;
    }

    /**
     * @return The icons-pack associated with this widget.
     */
    public LXIconsPack getIconsPack() {
        return mIconsPack;
    }

    /**
     * Set the icons-pack used by this widget.
     *
     * @param iconsPack the associated icons-pack
     */
    public void setIconsPack(LXIconsPack iconsPack) {
        this.mIconsPack = iconsPack;
    }

    public boolean isCarouselLooping() {
        return mIsCarouselLooping;
    }

    public void setCarouselLooping(boolean isCarouselLooping) {
        mIsCarouselLooping = isCarouselLooping;
    }

    public boolean fitItemsLandscape() {
        return mFitItemsLandscape;
    }

    public void setFitItemsLandscape(boolean fit) {
        mFitItemsLandscape = fit;
    }

    public int getScrollableVerticalSpacingPortrait() {
        return mScrollableVerticalSpacingPortrait;
    }

    public int getScrollableVerticalSpacingLandscape() {
        return mScrollableVerticalSpacingLandscape;
    }

    public boolean hasScrollableVerticalSpacing() {
        // True if either orientation has non-zero spacing; negative values also count.
        return ((mScrollableVerticalSpacingPortrait != 0) || (mScrollableVerticalSpacingLandscape != 0));
    }

    private Bitmap generateScrollableVerticalSpacingImageBitmap(int spacingPx) {
        // A one-pixel-wide image whose height is the spacing; zero or negative spacing still
        // yields height 1, since a bitmap cannot have zero height. RGB_565 keeps the buffer small
        // as only the height matters.
        return Bitmap.createBitmap(1, (spacingPx > 0 ? spacingPx : 1), Bitmap.Config.RGB_565);
    }

    private byte[] generateScrollableVerticalSpacingImage(int spacingPx) {
        byte[] image;
        Bitmap spacingBitmap = this.generateScrollableVerticalSpacingImageBitmap(spacingPx);
        ByteArrayOutputStream byteArrayOut = new ByteArrayOutputStream();
        // compress using zero quality
        if (spacingBitmap.compress(Bitmap.CompressFormat.JPEG, 0, byteArrayOut)) {
            image = byteArrayOut.toByteArray();
        } else {
            image = null;
        }
        return image;
    }

    public byte[] getScrollableVerticalSpacingPortraitImage() {
        // Lazy cache: generated from the current spacing on first call and reused until
        // setScrollableVerticalSpacingPortrait clears it.
        if (mScrollableVerticalSpacingPortraitImage == null) {
            mScrollableVerticalSpacingPortraitImage = this.generateScrollableVerticalSpacingImage(mScrollableVerticalSpacingPortrait);
        }
        return mScrollableVerticalSpacingPortraitImage;
    }

    public byte[] getScrollableVerticalSpacingLandscapeImage() {
        if (mScrollableVerticalSpacingLandscapeImage == null) {
            mScrollableVerticalSpacingLandscapeImage = this.generateScrollableVerticalSpacingImage(mScrollableVerticalSpacingLandscape);
        }
        return mScrollableVerticalSpacingLandscapeImage;
    }

    public Bitmap getScrollableVerticalSpacingPortraitImageBitmap() {
        // Kept separately from the byte cache, so the Bitmap and JPEG forms are each generated
        // independently on first use.
        if (mScrollableVerticalSpacingPortraitImageBitmap == null) {
            mScrollableVerticalSpacingPortraitImageBitmap = this.generateScrollableVerticalSpacingImageBitmap(mScrollableVerticalSpacingPortrait);
        }
        return mScrollableVerticalSpacingPortraitImageBitmap;
    }

    public Bitmap getScrollableVerticalSpacingLandscapeImageBitmap() {
        if (mScrollableVerticalSpacingLandscapeImageBitmap == null) {
            mScrollableVerticalSpacingLandscapeImageBitmap = this.generateScrollableVerticalSpacingImageBitmap(mScrollableVerticalSpacingLandscape);
        }
        return mScrollableVerticalSpacingLandscapeImageBitmap;
    }

    public void setScrollableVerticalSpacingPortrait(int spacing) {
        // Both cached forms are dropped so the next getter call rebuilds them at the new height;
        // without this the old spacing would keep being served.
        mScrollableVerticalSpacingPortrait = spacing;
        // invalidate image
        mScrollableVerticalSpacingPortraitImage = null;
        mScrollableVerticalSpacingPortraitImageBitmap = null;
    }

    public void setScrollableVerticalSpacingLandscape(int spacing) {
        // Mirrors the portrait setter for the landscape caches.
        mScrollableVerticalSpacingLandscape = spacing;
        // invalidate image
        mScrollableVerticalSpacingLandscapeImage = null;
        mScrollableVerticalSpacingLandscapeImageBitmap = null;
    }

    public boolean hasCachedItems() {
        return mHasCachedItems;
    }

    public void setHasCachedItems(boolean hasCachedItems) {
        mHasCachedItems = hasCachedItems;
    }

    public boolean isScrollable() {
        return mIsScrollable;
    }

    public void setIsScrollable(boolean isScrollable) {
        mIsScrollable = isScrollable;
    }

    public boolean isStackWidget() {
        return mIsStackWidget;
    }

    public void setIsStackWidget(boolean isStackWidget) {
        mIsStackWidget = isStackWidget;
    }

    public int getBackground() {
        return mBackground;
    }

    public void setBackground(int background) {
        mBackground = background;
    }

    public boolean useBackgroundColor() {
        return mUseBackgroundColor;
    }

    public void setCachedBackground(Bitmap backgroundBitmap) {
        mCachedBackgroundBitmap = backgroundBitmap;
    }

    public void setCachedScreenDot(Bitmap screenDotBitmap) {
        mCachedScreenDotBitmap = screenDotBitmap;
    }

    public void setCachedScreenSelectedDot(Bitmap screenDotSelectedBitmap) {
        mCachedScreenDotSelectedBitmap = screenDotSelectedBitmap;
    }

    public Bitmap getCachedBackground() {
        return mCachedBackgroundBitmap;
    }

    public Bitmap getCachedScreenDot() {
        return mCachedScreenDotBitmap;
    }

    public Bitmap getCachedScreenDotSelected() {
        return mCachedScreenDotSelectedBitmap;
    }

    public Bitmap getCachedLargeScreenDotSelected() {
        return mCachedLargeScreenDotSelectedBitmap;
    }

    public final void applyOpacities(Context context, boolean canModifyBackground) {
        // Cleared first so that when the old-background branch switches to a built-in background,
        // or the widget has another background, no stale opacity bitmap remains.
        mCachedBackgroundBitmap = null;
        if (mBackground == LXWidgetResources.WIDGET_BG_OLD_BACKGROUND) {
            // Only widgets on the old background are rewritten; when allowed, no custom color or
            // an opacity under 10% (index 0) switches to the transparent background instead of
            // drawing a bitmap.
            if (canModifyBackground && (!this.useBackgroundColor() || this.getBackgroundOpacityIndex() == 0)) {
                // set background to transparent
                this.setBackground(1);
            } else if (canModifyBackground && this.useBackgroundColor()
                    && Color.red(this.getBackgroundColor()) == 0
                    && Color.green(this.getBackgroundColor()) == 0
                    && Color.blue(this.getBackgroundColor()) == 0) {
                // set background to black
                this.setBackground(LXWidgetResources.WIDGET_BG_BLACK);
            } else {
                // create new background bitmap with requested opacity and color filter
                Drawable backgroundDrawable = context.getResources().getDrawable(R.drawable.widget_frame_4x1_new).getCurrent().mutate();
                // Alpha uses the 0-255 scale derived from the percent, for example 50% gives 127.
                backgroundDrawable.setAlpha(this.getBackgroundOpacity255());
                if (mUseBackgroundColor) {
                    // SRC_ATOP paints the chosen color only where the frame already has pixels,
                    // keeping the frame's shape and transparency.
                    PorterDuffColorFilter filter = new PorterDuffColorFilter(this.getBackgroundColor(), PorterDuff.Mode.SRC_ATOP);
                    backgroundDrawable.setColorFilter(filter);
                }
                backgroundDrawable.setBounds(new Rect(0, 0, backgroundDrawable.getIntrinsicWidth(),
                        backgroundDrawable.getIntrinsicHeight()));
                // The bitmap is sized to the drawable's intrinsic size, matching the bounds set
                // just above, so the whole frame is rendered once and cached.
                Bitmap backgroundBitmap = Bitmap.createBitmap(backgroundDrawable.getIntrinsicWidth(),
                        backgroundDrawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
                Canvas backgroundCanvas = new Canvas(backgroundBitmap);
                backgroundDrawable.draw(backgroundCanvas);
                mCachedBackgroundBitmap = backgroundBitmap;
            }
        }
        // regular (small) screen dot
        Drawable screenDotDrawable = context.getResources().getDrawable(R.drawable.widget_screen_dot).getCurrent().mutate();
        // The screen dots use the buttons opacity, not the background opacity, and are rebuilt on
        // every call whatever the background is.
        screenDotDrawable.setAlpha(this.getButtonsOpacity255());
        screenDotDrawable.setBounds(new Rect(0, 0, screenDotDrawable.getIntrinsicWidth(),
                screenDotDrawable.getIntrinsicHeight()));
        Bitmap screenDotBitmap = Bitmap.createBitmap(screenDotDrawable.getIntrinsicWidth(),
                screenDotDrawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        Canvas screenDotCanvas = new Canvas(screenDotBitmap);
        screenDotDrawable.draw(screenDotCanvas);
        mCachedScreenDotBitmap = screenDotBitmap;
        // selected screen dot
        Drawable screenDotSelectedDrawable = context.getResources().getDrawable(R.drawable.widget_screen_dot_selected).getCurrent().mutate();
        screenDotSelectedDrawable.setAlpha(this.getButtonsOpacity255());
        screenDotSelectedDrawable.setBounds(new Rect(0, 0, screenDotSelectedDrawable.getIntrinsicWidth(),
                screenDotSelectedDrawable.getIntrinsicHeight()));
        Bitmap screenDotSelectedBitmap = Bitmap.createBitmap(screenDotSelectedDrawable.getIntrinsicWidth(),
                screenDotSelectedDrawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        Canvas screenDotSelectedCanvas = new Canvas(screenDotSelectedBitmap);
        screenDotSelectedDrawable.draw(screenDotSelectedCanvas);
        mCachedScreenDotSelectedBitmap = screenDotSelectedBitmap;
        // large selected screen dot
        Drawable largeScreenDotSelectedDrawable = context.getResources().getDrawable(R.drawable.widget_screen_dot_large_selected).getCurrent().mutate();
        largeScreenDotSelectedDrawable.setAlpha(this.getButtonsOpacity255());
        largeScreenDotSelectedDrawable.setBounds(new Rect(0, 0, largeScreenDotSelectedDrawable.getIntrinsicWidth(),
                largeScreenDotSelectedDrawable.getIntrinsicHeight()));
        Bitmap largeScreenDotSelectedBitmap = Bitmap.createBitmap(largeScreenDotSelectedDrawable.getIntrinsicWidth(),
                largeScreenDotSelectedDrawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        Canvas largeScreenDotSelectedCanvas = new Canvas(largeScreenDotSelectedBitmap);
        largeScreenDotSelectedDrawable.draw(largeScreenDotSelectedCanvas);
        mCachedLargeScreenDotSelectedBitmap = largeScreenDotSelectedBitmap;
    }

    public int getButtonsOpacityIndex() {
        // Integer division to tens, for example 65% gives index 6.
        return mButtonsOpacity / 10;
    }

    public int getBackgroundOpacityIndex() {
        return mBackgroundOpacity / 10;
    }

    public int getBackgroundOpacity255() {
        // Percent to 0-255 with the fraction truncated by the cast, for example 50 becomes 127.
        return (int) (mBackgroundOpacity * 2.55);
    }

    public int getBackgroundOpacityPercent() {
        return mBackgroundOpacity;
    }

    public int getButtonsOpacityPercent() {
        return mButtonsOpacity;
    }

    public int getButtonsOpacity255() {
        return (int) (mButtonsOpacity * 2.55);
    }

    public void setButtonsOpacityPercent(int buttonsOpacity) {
        mButtonsOpacity = buttonsOpacity;
    }

    public void setBackgroundOpacityPercent(int backgroundOpacity) {
        mBackgroundOpacity = backgroundOpacity;
    }

    public void setBackgroundColor(int backgroundColor) {
        mBackgroundColor = backgroundColor;
    }

    public void setUseBackgroundColor(boolean useBackgroundColor) {
        mUseBackgroundColor = useBackgroundColor;
    }

    public int getBackgroundColor() {
        return mBackgroundColor;
    }

    public long getId() {
        return mId;
    }

    public int getWidgetSize() {
        return mWidgetSize;
    }

    public int getNumberOfIcons() {
        return mNumberOfIcons;
    }

    public int getIconsSize() {
        return mIconsSize;
    }

    public boolean isShowItemsNames() {
        return mShowItemsNames;
    }

    public boolean isShowItemsNamesBackground() {
        return mShowItemsNamesBackground;
    }

    public String getName() {
        return mName;
    }

    public int getScreenSelectionMethod() {
        return mScreenSelectionMethod;
    }

    public boolean isShowWidgetSettingsBtn() {
        return mShowWidgetSettingsBtn;
    }

    public List<LXItem> getItemsList() {
        return mItemsList;
    }

    public List<LXItem> getItemsList(Context context) {
        // Loads from WidgetsItemsDb only when no list is held, so a cached or filled list already
        // present is returned as is.
        if (mItemsList == null) {
            WidgetsItemsDb widgetItemsDb = new WidgetsItemsDb(context);
            widgetItemsDb.open();
            mItemsList = widgetItemsDb.getWidgetItems(mId, true);
            // A list loaded here came from the database, not from setCachedItemsList, so the
            // cached flag is reset.
            mHasCachedItems = false;
            widgetItemsDb.close();
        }
        return mItemsList;
    }

    /**
     * Fills each item's display icon for one screen from WidgetsCacheDb. Each screen is fetched at
     * most once per LXWidget instance, because mUpdatedIconsScreens is never cleared here. A size
     * mismatch between items and icons is logged, and items past the last icon keep theirs.
     */
    public void updateIconsForScreen(Context context, int screen) {
        // The set is created lazily, since most instances never call this method.
        if (mUpdatedIconsScreens == null) {
            mUpdatedIconsScreens = new HashSet<>();
        }
        if (!mUpdatedIconsScreens.contains(screen)) {
            // Slices use the current item list and the current icons and rows counts, so the list
            // must be loaded before the first call for a screen or that screen gets no icons.
            List<LXItem> itemsForScreen = this.getWidgetItemsForScreen(screen);
            int numItems = itemsForScreen.size();
            List<byte[]> itemsIcons = WidgetsCacheDb.fetchIconsForScreen(context, mId, screen);
            if (numItems != itemsIcons.size()) {
                Log.w("LaunchX", "LXWidget.updateIconsForScreen(): items and icons arrays length differ..");
            }
            // The loop stops at the shorter of the two lists, so extra icons are ignored and extra
            // items keep their current display icon.
            for (int i = 0; i < numItems && i < itemsIcons.size(); i++) {
                LXItem lxItem = itemsForScreen.get(i);
                byte[] itemIcon = itemsIcons.get(i);
                lxItem.setDisplayIcon(itemIcon);
            }
            // Recorded even when no icons were found, so a later call for the same screen does
            // nothing.
            mUpdatedIconsScreens.add(screen);
        }
    }

    public void updateFilledItemsList(Context context) {
        // Replaces the whole list with items whose display icons are filled at the widget's icon
        // size.
        mItemsList = LXItem.getFilledWidgetItems(context, mId, mIconsSize);
        mHasCachedItems = false;
    }

    public void setCachedItemsList(List<LXItem> itemsList) {
        mItemsList = itemsList;
        // Marks the list as caller-supplied; saveIconsOnDisk replaces it before writing files.
        mHasCachedItems = true;
    }

    /**
     * Get all widgets from the local DB.
     */
    public static List<LXWidget> getWidgetsFromDb(Context context) {
        List<LXWidget> widgets;
        WidgetsDb widgetsDb = new WidgetsDb(context);
        // Each call opens and closes its own WidgetsDb connection around the single read.
        widgetsDb.open();
        widgets = widgetsDb.getWidgets();
        widgetsDb.close();
        return widgets;
    }

    @Override
    public boolean equals(Object o) {
        // Equality depends only on the ID, so two instances with different settings but the same
        // ID are equal.
        if (o instanceof LXWidget) {
            LXWidget lxWidget = (LXWidget) o;
            if (lxWidget.getId() == this.mId) {
                return true;
            }
        }
        return false;
    }

    public static LXWidget getWidgetFromDb(Context context, long widgetId) {
        LXWidget lxWidget;
        WidgetsDb widgetsDb = new WidgetsDb(context);
        widgetsDb.open();
        // Returns whatever WidgetsDb.getWidget yields for the ID.
        lxWidget = widgetsDb.getWidget(widgetId);
        widgetsDb.close();
        return lxWidget;
    }

    public static void deleteWidgetFromDb(Context context, long widgetId) {
        WidgetsDb widgetsDb = new WidgetsDb(context);
        widgetsDb.open();
        // The widget row is removed first, but its items are still read below before being
        // deleted.
        widgetsDb.deleteWidget(widgetId);
        widgetsDb.close();
        WidgetsItemsDb widgetsItemsDb = new WidgetsItemsDb(context);
        widgetsItemsDb.open();
        // Also delete orphaned contacts and shortcuts
        ArrayList<LXItem> lxContactsList = widgetsItemsDb.getWidgetItems(widgetId, LXItem.FILTER_TYPE_CONTACTS, false);
        if (!lxContactsList.isEmpty()) {
            ContactsDb contactsDb = new ContactsDb(context);
            contactsDb.open();
            for (LXItem lxContactItem : lxContactsList) {
                contactsDb.deleteContact(lxContactItem.getItemId());
            }
            contactsDb.close();
        }
        ArrayList<LXItem> lxShortcutsList = widgetsItemsDb.getWidgetItems(widgetId, LXItem.FILTER_TYPE_SHORTCUTS, false);
        if (!lxShortcutsList.isEmpty()) {
            ShortcutsDb shortcutsDb = new ShortcutsDb(context);
            shortcutsDb.open();
            for (LXItem lxShortcutItem : lxShortcutsList) {
                shortcutsDb.deleteShortcut(lxShortcutItem.getItemId());
            }
            shortcutsDb.close();
        }
        // Items go only after the contact and shortcut lookups above, then the cached widget data
        // and the icon folder are removed as well.
        widgetsItemsDb.deleteItems(widgetId);
        widgetsItemsDb.close();
        WidgetsCacheDb.deleteCachedWidgetByWidgetId(context, widgetId);
        LXWidget.deleteIconsOnDisk(context, widgetId);
    }

    /**
     * Get a list of the {@link LXItem} items on a certain row for a certain screen.
     */
    public final List<LXItem> getWidgetItemsForScreenAndRow(int screen, int row, int numberOfIconsPerRow,
            int numberOfRows) {
        List<LXItem> list;
        // A null items list yields a new empty list rather than null, so callers can iterate
        // without checks.
        if (mItemsList == null) {
            list = new ArrayList<>();
        } else {
            // Offset of the row in the flat list. For example screen 1, row 1, 4 icons per row and
            // 2 rows gives 1*4*2 + 1*4 = 12, so the slice covers indexes 12 to 15.
            int startIdx = ((screen * numberOfIconsPerRow) * numberOfRows) + (row * numberOfIconsPerRow);
            if (startIdx >= mItemsList.size()) {
                list = new ArrayList<>();
            } else {
                int endIdx = startIdx + numberOfIconsPerRow;
                // The last row may be partial; with 14 items the slice above is clipped to indexes
                // 12 and 13.
                if (endIdx > mItemsList.size()) {
                    endIdx = mItemsList.size();
                }
                // subList returns a view backed by mItemsList, so writes through it change the
                // widget's list, and adding to or removing from the widget's list afterwards
                // invalidates the view.
                list = mItemsList.subList(startIdx, endIdx);
            }
        }
        return list;
    }

    /**
     * Get a list of the {@link LXItem} items on a certain screen.
     */
    public final List<LXItem> getWidgetItemsForScreen(int screen) {
        List<LXItem> list;
        if (mItemsList == null) {
            list = new ArrayList<>();
        } else {
            // Uses the widget's own icons and rows. For example 4 icons, 2 rows and screen 2 start
            // at 16 and end before 24, clipped to the list size.
            int startIdx = getNumberOfIcons() * screen * getNumberOfRows();
            if (startIdx >= mItemsList.size()) {
                list = new ArrayList<>();
            } else {
                int endIdx = startIdx + (getNumberOfIcons() * getNumberOfRows());
                if (endIdx > mItemsList.size()) {
                    endIdx = mItemsList.size();
                }
                // Also a live view of mItemsList; updateIconsForScreen sets display icons through
                // it.
                list = mItemsList.subList(startIdx, endIdx);
            }
        }
        return list;
    }

    /**
     * @return A list of the {@link LXItem} items in the widget's items list, with the specified
     * item-type.
     */
    public final List<LXItem> getWidgetItemsByType(int itemType) {
        List<LXItem> filteredItems = new ArrayList<>();
        // Assumes the items list has been loaded, since a null list is iterated directly here.
        for (LXItem lxItem : mItemsList) {
            if (lxItem.getItemType() == itemType) {
                filteredItems.add(lxItem);
            }
        }
        return filteredItems;
    }

    public void removeItem(LXItem lxItem) {
        // Uses List.remove(Object), which removes only the first element that LXItem's equals
        // matches.
        mItemsList.remove(lxItem);
    }

    public void addItem(LXItem lxItem) {
        mItemsList.add(lxItem);
    }

    public int getNumberOfRows() {
        return mNumberOfRows;
    }

    public int getNumberOfScreens() {
        // Defaults to 1, which is the answer for a null list and for normal widgets without a
        // screen selection method.
        int nScreens = 1;
        if (mItemsList != null) {
            if (mIsScrollable) {
                // always show all items, never limit on number of screens
                nScreens = this.getTheoreticalNumberOfScreens();
            } else if (this.isStackWidget()
                    || getScreenSelectionMethod() != LXModes.SCREEN_SELECTION_METHOD_NONE) {
                // Items divided by slots per screen, rounded up. For example 10 items with 4 icons
                // and 2 rows gives ceil(10 / 8.0) = 2.
                nScreens = (int) Math.ceil(mItemsList.size() / (double) (mNumberOfIcons * this.getNumberOfRows()));
                // An empty list gives 0 here, raised to 1 so at least one screen is shown.
                if (nScreens <= 0) {
                    nScreens = 1;
                }
                // The count is then capped at 2 for stack widgets and widgets with a screen
                // selection method.
                if (nScreens > 2) {
                    nScreens = 2;
                } else if (!this.isStackWidget() && nScreens > 7) {
                    nScreens = 7;
                }
            }
        }
        return nScreens;
    }

    public int getTheoreticalNumberOfScreens() {
        int nScreens = 1;
        if (mItemsList != null) {
            // for scrollable widgets, use 1 row by convention
            int numberOfRows = (mIsScrollable ? 1 : this.getNumberOfRows());
            nScreens = (int) Math.ceil(mItemsList.size() / (double) (mNumberOfIcons * numberOfRows));
            if (nScreens <= 0) {
                nScreens = 1;
            }
        }
        return nScreens;
    }

    public int getScreenForItemIndex(int itemIndex) {
        // Divides by rows, then icons, then floors; index 9 with 2 rows and 4 icons gives
        // floor(1.125) = 1, so it is on the second screen.
        return (int) Math.floor((((double) itemIndex / this.getNumberOfRows()) / this.getNumberOfIcons()));
    }

    public void setIconsSize(int iconsSize) {
        this.mIconsSize = iconsSize;
    }

    public void setScreenSelectionMethod(int screenSelectionMethod) {
        this.mScreenSelectionMethod = screenSelectionMethod;
    }

    public void setNumberOfIcons(int numberOfIcons) {
        mNumberOfIcons = numberOfIcons;
    }

    public void setNumberOfRows(int numberOfRows) {
        mNumberOfRows = numberOfRows;
    }

    public void setWidgetSize(int widgetSize) {
        mWidgetSize = widgetSize;
    }

    public void setName(String name) {
        mName = name;
    }

    public void setShowItemsNames(boolean showItemsNames) {
        mShowItemsNames = showItemsNames;
    }

    public void setShowItemsNamesBackground(boolean showItemsNamesBackground) {
        mShowItemsNamesBackground = showItemsNamesBackground;
    }

    public void setShowWidgetSettingsBtn(boolean showWidgetSettingsBtn) {
        mShowWidgetSettingsBtn = showWidgetSettingsBtn;
    }

    /**
     * Delete all the icons of a given widget, which are saved in the app's files directory.
     */
    public static void deleteIconsOnDisk(Context context, long widgetId) {
        File filesDir = context.getFilesDir();
        // The folder name widget_<id> under the files directory is shared with saveIconsOnDisk and
        // hasImageViewUriDensityBug.
        File widgetDir = new File(filesDir.getAbsolutePath()
                + "/widget_" + widgetId);
        if (widgetDir.exists()) {
            File[] widgetFiles = widgetDir.listFiles();
            // Only plain files are removed; the folder is deleted afterwards, and File.delete
            // leaves a folder in place if anything is still in it.
            for (File f : widgetFiles) {
                if (f.isFile()) {
                    f.delete();
                }
            }
            widgetDir.delete();
        }
    }

    /**
     * Save all the icons of this widget to disk, if they have not been saved yet.
     */
    public void saveIconsOnDiskIfNeeded(Context context) {
        if (LXSettings.isDiskIconsCacheEnabled(context)) {
            File filesDir = context.getFilesDir();
            File widgetDir = new File(filesDir.getAbsolutePath()
                    + "/widget_" + mId);
            // The folder's existence marks the icons as saved; nothing here checks which files it
            // contains.
            if (!widgetDir.exists()) {
                this.saveIconsOnDisk(context);
            }
        }
    }

    /**
     * Saves all the icons of this widget to disk.
     */
    public void saveIconsOnDisk(Context context) {
        // Save this widget's icons to disk
        if (this.hasCachedItems()) {
            // we don't use the cached items list in this context
            this.updateFilledItemsList(context);
        }
        List<LXItem> itemsList = this.getItemsList();
        int listSize = itemsList.size();
        File filesDir = context.getFilesDir();
        File widgetDir = new File(filesDir.getAbsolutePath()
                + "/widget_" + mId);
        // mkdirs creates the folder when needed; any icons already in it are deleted below, so
        // files for removed items do not remain.
        widgetDir.mkdirs();
        // delete any existing icons
        File[] widgetFiles = widgetDir.listFiles();
        for (File f : widgetFiles) {
            if (f.isFile()) {
                f.delete();
            }
        }
        // save current icons
        boolean hasImageViewUriDensityBug = this.hasImageViewUriDensityBug(context);
        float densityScale = context.getResources().getDisplayMetrics().density;
        int density = context.getResources().getDisplayMetrics().densityDpi;
        // Upsizing applies only when the probe saw scaling and the density is above the default of
        // 160 dpi.
        boolean upsizeIcon = hasImageViewUriDensityBug && (density > DisplayMetrics.DENSITY_DEFAULT);
        for (int i = 0; i < listSize; i++) {
            LXItem lxItem = itemsList.get(i);
            // Each item's display icon is taken at the widget's icon size and with its icons pack.
            Bitmap icon = lxItem.getDisplayIcon(context, mIconsSize, mIconsPack);
            try {
                if (upsizeIcon) {
                    // scale the image up by the density factor of the device, so that
                    // the system's scaling down of URI images is compensated
                    icon = Bitmap.createScaledBitmap(icon, (int) (icon.getWidth() * densityScale),
                            (int) (icon.getHeight() * densityScale), true);
                }
                // Files are named by list position, so icon_3.png is the item at index 3 and the
                // file order matches the item order.
                String filename = "icon_" + i + ".png";
                FileOutputStream fos = new FileOutputStream(widgetDir.getAbsolutePath() + "/" + filename);
                BufferedOutputStream bos = new BufferedOutputStream(fos);
                icon.compress(Bitmap.CompressFormat.PNG, 100, bos);
                bos.flush();
                bos.close();
                fos.flush();
                fos.close();
            } catch (Exception e) {
                Log.e("LaunchX", "LXWidget.saveIconsOnDisk()", e);
            }
        }
    }

    private boolean hasImageViewUriDensityBug(Context context) {
        /*
		here we test if the image set on the ImageView is automatically scaled by Android due to
		device's density, when using a widget bitmap that we pass via its URI
		 */
        boolean hasImageViewUriDensityBug;
        File dummyIconFile = null;
        try {
            // The dummy icon's pixel width is the reference against which the ImageView's measured
            // width is compared.
            Bitmap originalBitmap = LXWidgetProviderMain.getDummyIcon(context, mIconsSize);
            File filesDir = context.getFilesDir();
            File widgetDir = new File(filesDir.getAbsolutePath()
                    + "/widget_" + mId);
            widgetDir.mkdirs();
            String filename = "dummy_icon.png";
            FileOutputStream fos = new FileOutputStream(widgetDir.getAbsolutePath() + "/" + filename);
            BufferedOutputStream bos = new BufferedOutputStream(fos);
            originalBitmap.compress(Bitmap.CompressFormat.PNG, 100, bos);
            bos.flush();
            bos.close();
            fos.flush();
            fos.close();
            // The File is created only after the stream is closed, so if writing fails the finally
            // block finds nothing to delete.
            dummyIconFile = new File(widgetDir.getAbsolutePath() + "/" + filename);
            Random random = new Random();
            String widgetIconUriRelativePath = "widget_" + mId + "/dummy_icon.png";
            Uri bitmapUri = LXWidgetIconsDataProvider.CONTENT_URI_MESSAGES.buildUpon()
                    .appendEncodedPath(random.nextInt() + "/" + widgetIconUriRelativePath).build();
            ImageView iv = new ImageView(context);
            iv.setImageURI(bitmapUri);
            // Measuring with UNSPECIFIED lets the ImageView take the loaded image's own size, so
            // any density scaling shows up in the width.
            iv.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
            // Any width difference counts as scaling, whether the image grew or shrank.
            hasImageViewUriDensityBug = (iv.getMeasuredWidth() != originalBitmap.getWidth());
        } catch (Exception e) {
            Log.e("LaunchX", "hasImageViewUriDensityBug", e);
            // On any error the method reports no scaling, so icons are then saved without
            // upsizing.
            hasImageViewUriDensityBug = false;
        } finally {
            if (dummyIconFile != null) {
                // The dummy file is always removed once created, whether or not the probe
                // succeeded; the folder it was placed in stays.
                dummyIconFile.delete();
            }
        }
        return hasImageViewUriDensityBug;
    }

    /**
     * Delete all disk-resident widget icons. Use with caution!
     */
    public static void deleteAllWidgetsIconsOnDisk(Context context) {
        // Only widgets still in the database are covered; folders of widgets no longer stored are
        // left on disk.
        List<LXWidget> widgets = LXWidget.getWidgetsFromDb(context);
        for (LXWidget widget : widgets) {
            LXWidget.deleteIconsOnDisk(context, widget.getId());
        }
    }
}
