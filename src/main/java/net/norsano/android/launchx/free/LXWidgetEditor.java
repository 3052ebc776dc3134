package net.norsano.android.launchx.free;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.valsatro.components.IStackView;
import com.valsatro.lib.utils.CustomAlertDialogBuilder;
import com.valsatro.lib.utils.ValsaTroUtils;
import com.valsatro.lib.utils.FlurryUtils;

import java.lang.ref.SoftReference;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import net.norsano.android.launchx.free.components.ImageTextView;
import net.norsano.android.launchx.free.components.LXProgressDialog;
import net.norsano.android.launchx.free.components.SelectableTextView;
import net.norsano.android.launchx.free.db.LXIconsPack;
import net.norsano.android.launchx.free.db.LXItem;
import net.norsano.android.launchx.free.db.LXWidget;
import net.norsano.android.launchx.free.db.WidgetsCacheDb;
import net.norsano.android.launchx.free.db.WidgetsDb;
import net.norsano.android.launchx.free.db.WidgetsItemsDb;
import net.norsano.android.launchx.free.reflection.E;
import net.norsano.android.launchx.free.reflection.F;
import net.norsano.android.launchx.free.reflection.G;
import net.norsano.android.launchx.free.reflection.H;
import net.norsano.android.launchx.free.reflection.SdkReflect;
import net.norsano.android.launchx.free.utils.LXUtils;
import net.norsano.android.launchx.free.widget.LXModes;
import net.norsano.android.launchx.free.widget.LXWidgetConfigure;
import net.norsano.android.launchx.free.widget.LXWidgetProviderMain;
import net.norsano.android.launchx.free.widget.LXWidgetResources;

/**
 * Suppresses deprecation warnings for the whole activity, which uses older APIs such as
 * LayoutParams.FILL_PARENT and ImageView.setAlpha(int).
 */
@SuppressWarnings("deprecation")
public class LXWidgetEditor extends Activity {
	/**
	 * Intent and saved-state key for the widget's database id; the same key is used when returning
	 * the result and when starting the items editor.
	 */
	public static final String EXTRA_WIDGET_ID = "LX_EXTRA_WIDGET_ID";
	/**
	 * Intent and saved-state key for the lookup key into lxWidgetsMap, handed to the items editor
	 * together with the id so the in-memory widget can be found by key.
	 */
	public static final String EXTRA_WIDGET_KEY = "LX_EXTRA_WIDGET_KEY";
	
	/**
	 * HTML text rendered through Html.fromHtml; shared by the scrollable-widget help and by the
	 * widget-type help on versions before Honeycomb.
	 */
	private static final String HELP_TEXT_SCROLLABLE_WIDGET = "<b>NOTE:</b> To use scrollable widgets on your homescreen you need a Launcher that supports those, such as <b>ADW Launcher</b>, <b>LauncherPro</b>, <b>GO Launcher</b>, etc.<br />" +
			"Also, remember to enable scrollable widgets in the Launcher settings if available.<br /><br />" +
			"<b>IMPORTANT:</b> HTC Sense and other manufacturers homescreens unfortunately DO NOT support 3rd party scrollable widgets. Such homescreens often provide their own scrollable widgets, but without exposing to developers any public API.";
	
	/**
	 * Sentinel meaning "no widget id yet"; onCreate inserts a new widget row when the id is still
	 * this value after reading the intent and saved state.
	 */
	public static final long INVALID_WIDGET_ID = -1;
	/**
	 * Sentinel meaning "no entry in lxWidgetsMap"; it is 0 because Bundle.getLong returns 0 for a
	 * missing key, so a restored 0 already reads as invalid.
	 */
	public static final long INVALID_WIDGET_KEY = 0;
	
	public static final int INVALID_SCREEN_NUMBER = -1;
	
	/**
	 * Request code for the items editor; onActivityResult redraws the preview when that activity
	 * returns, whatever its result code.
	 */
	public static final int REQUEST_CODE_WIDGET_ITEMS_EDITOR = 40;
	
	/**
	 * Alpha (out of 255) used by the default color and forced onto every color picked in
	 * showBackgroundColorPicker.
	 */
	private static final int DEFAULT_BACKGROUND_COLOR_ALPHA = 120;
	/**
	 * Default semi-transparent background color passed to addWidget for new widgets.
	 */
	public static final int DEFAULT_BACKGROUND_COLOR = Color.argb(DEFAULT_BACKGROUND_COLOR_ALPHA, 64, 106, 128);
	
	/**
	 * Menu id of "Save & Close", which is added only on Honeycomb and later and is handled exactly
	 * like the back key.
	 */
	public static final int MENU_ACTION_SAVE = 180;
	
	/**
	 * Database id of the widget being edited; replaced by the id of a newly inserted row when
	 * neither the intent nor saved state supply one.
	 */
	private long mWidgetId = INVALID_WIDGET_ID;
	/**
	 * Key returned by putLXWidget for the loaded widget; saved with the instance state so a
	 * recreated activity can reuse the in-memory object if it has not been collected.
	 */
	private long mLoadedWidgetKey = INVALID_WIDGET_KEY;
	/**
	 * True only when onCreate inserted a fresh row; it suppresses the loading dialog, leaves the
	 * name field unfilled and skips auto-opening the appearance panel on tablets.
	 */
	private boolean mCreatingNewWidget;
	
	// views
	private LayoutInflater mLayoutInflater;
	private TextView mStatusTextView;
	
	private ViewGroup mAppearanceOptionsLayout;
	private ListView mAppearanceOptionsListView;
	
	private EditText mWidgetNameEditText;
	/**
	 * Maps each selectable icon count to its selector view so setNumberOfIcons can highlight the
	 * matching one; rebuilt by updateNumberOfIconsView.
	 */
	private Map<Integer, TextView> mWidgetNumberOfIconsTextViews;
	private Map<Integer, TextView> mWidgetNumberOfRowsTextViews;
	private ImageTextView mWidgetTypeNormalImageTextView;
	private ImageTextView mWidgetTypeScrollableImageTextView;
	private ImageTextView mWidgetTypeStackImageTextView;
	private ImageView mWidgetIconsSizeSmall_ImageView;
	private ImageView mWidgetIconsSizeMedium_ImageView;
	private ImageView mWidgetIconsSizeLarge_ImageView;
	private ImageView mWidgetIconsSizeXLarge_ImageView;
	private ImageView mWidgetSelectScreenArrowsBtns_ImageView;
	private ImageView mWidgetSelectScreenDirectBtns_ImageView;
	private ImageView mWidgetSelectScreenNone_ImageView;
	private CheckBox mShowItemsNamesCheckBox;
	private CheckBox mShowItemsNamesBackgroundCheckBox;
	private CheckBox mShowWidgetSettingsBtnCheckBox;
	private CheckBox mIsCarouselLoopingCheckBox;
	private CheckBox mFitItemsLandscapeCheckBox;
	private TextView mBackgroundOpacityTextView;
	private SeekBar mBackgroundOpacitySeekBar;
	private TextView mButtonsOpacityTextView;
	private SeekBar mButtonsOpacitySeekBar;
	private CheckBox mWallpaperPreviewCheckbox;
	
	/**
	 * Container whose single child is the inflated preview; updateInflateWidgetPreviewLayout
	 * empties and refills it.
	 */
	private LinearLayout mWidgetPreviewLayout;
	/**
	 * Grid of the scrollable preview; set to null on every re-inflation so updateWidgetPreview
	 * creates a fresh grid inside the new layout.
	 */
	private GridView mScrollableGridView;
	/**
	 * The up and down arrows serve both as navigation controls and as hover targets that trigger
	 * repeated scrolling or screen changes during a drag.
	 */
	private ImageView mScrollableUpImageView;
	private ImageView mScrollableDownImageView;
	private TextView mScrollableVerticalSpacingPortraitTextView;
	private TextView mScrollableVerticalSpacingLandscapeTextView;
	private SeekBar mScrollableVerticalSpacingPortraitSeekBar;
	private SeekBar mScrollableVerticalSpacingLandscapeSeekBar;
	private CheckBox mScrollableShowOverscrollCheckBox;
	/**
	 * Stack preview view, looked up each time updateWidgetPreview renders in stack mode.
	 */
	private IStackView mStackView;

	/**
	 * Floating copy of the dragged icon; it is moved by changing FrameLayout margins, so its
	 * parent must be a FrameLayout for the casts in the touch listeners to hold.
	 */
	private ImageView mDraggingIcon;
	
	/**
	 * Item layouts of the current normal-mode screen, in the order they were filled; index j
	 * corresponds to list position screen*icons*rows + j and is rebuilt on each render.
	 */
	private List<LinearLayout> widgetItemsLayouts;
	
	/**
	 * Process-wide store of loaded widgets; soft references let the garbage collector reclaim
	 * them, in which case getLXWidget returns null and loadWidget falls back to the other sources.
	 */
	private static Map<Long, SoftReference<LXWidget>> lxWidgetsMap;
	
	private LXWidget mLoadedWidget;
	private LXProgressDialog mProgressDialog;
	/**
	 * Screen shown in the normal preview; it can be pushed past the last screen by the next arrow
	 * and is clamped back at the start of the next render.
	 */
	private int mWidgetPreviewCurrentScreen;
	/**
	 * Render gate: updateWidgetPreview and updateBasedOnOrientation do nothing while this is
	 * false.
	 */
	private boolean mShouldUpdateViews;
	/**
	 * Drag state is static so it survives across the listener objects recreated on every render;
	 * -1 means no source or no target.
	 */
	private static int dragFromItemPosition;
	private static int dragToItemPosition;
	private static boolean isDraggingItem = false;
	/**
	 * True while a finger is down on the scrollable grid; reset on up, cancel and other non-move
	 * actions.
	 */
	private static boolean isTouchingGridView;
	
	/**
	 * First and last grid positions used for the row-by-row stepping on devices older than Froyo.
	 */
	private static int scrollingFirstPosition;
	private static int scrollingLastPosition;
	
	/**
	 * Pending task that re-enables scrollbar fading on the editor's scroll view; cancelled in
	 * onDestroy and before being replaced.
	 */
	private Timer mScrollFadingTimer;
	
	/**
	 * Reports whether a drag or a grid touch is in progress so that other code can avoid reacting
	 * to the same gesture as a scroll.
	 */
	public static boolean shouldIgnoreScrollViewTouchEvents() {
		return isDraggingItem || isTouchingGridView;
	}
	
	public static boolean isTouchingGridView() {
		return isTouchingGridView;
	}

	public static boolean isDraggingItem() {
		return isDraggingItem;
	}
	
	/**
	 * Static setters let other classes update the shared touch and drag flags.
	 */
	public static void setIsTouchingGridView(boolean val) {
		isTouchingGridView = val;
	}
	
	public static void setIsDraggingItem(boolean val) {
		isDraggingItem = val;
	}
	
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The content view must be set before setupLayoutItems looks up its views.
        super.onCreate(savedInstanceState);
        // Starts the analytics session; onStart and onStop also start and end it.
        FlurryUtils.startSession(this);
        setContentView(R.layout.launchx_widget_editor);
		
		// The reminder check and dialog come before everything else, and at most one of the
		// what's-new dialog and the dialog from showDADialogIfNeeded is shown per launch.
		if (LaunchX.isNewsletterReminderTimeElapsed(this, true)) {
			LaunchX.showNewsletterSubscriptionDialog(this, null, false);
		}
		
		boolean whatsNewDialogShown = false;
        // The first-run-after-update flag is cleared before the dialog is shown, so it appears
        // only once.
        if (LXWidgetConfigure.isFirstRunUpdate(this)) {
        	LXWidgetConfigure.setFirstRunUpdate(this, false);
    		LaunchX.showWhatsNewDialog(this, false, false, true);
    		whatsNewDialogShown = true;
        }
        if (!whatsNewDialogShown) {
        	ValsaTroUtils.showDADialogIfNeeded(this);
        }
		
		ValsaTroUtils.startGetAdTaskIfNeeded(this);
		
        // The drag and touch flags are static and outlive previous instances in the same process,
        // so they are reset here before any listener can read them.
        mShouldUpdateViews = false;
        isTouchingGridView = false;
        dragFromItemPosition = -1;
        dragToItemPosition = -1;
        mWidgetPreviewCurrentScreen = 0;
        isDraggingItem = false;
        
        // The inflater is needed by setupLayoutItems and every later preview inflation.
        mLayoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        // Views and listeners are bound before loading starts, because LoadWidgetTask's
        // onPostExecute writes into them.
        setupLayoutItems();
        
        // The intent supplies the id on a fresh launch; saved state, if present, overrides it
        // below.
        Intent data = getIntent();
        if (data != null) {
            mWidgetId = data.getLongExtra(EXTRA_WIDGET_ID, INVALID_WIDGET_ID);
        }
        mCreatingNewWidget = false;
        mLoadedWidgetKey = INVALID_WIDGET_KEY;
        // Bundle.getLong returns 0 for missing keys, so a stored 0 id is mapped back to
        // INVALID_WIDGET_ID; otherwise it would look like a real id and no new row would be
        // created.
        if (savedInstanceState != null) {
        	mWidgetId = savedInstanceState.getLong(EXTRA_WIDGET_ID);
        	mLoadedWidgetKey = savedInstanceState.getLong(EXTRA_WIDGET_KEY);
        	if (mWidgetId == 0) {
        		mWidgetId = INVALID_WIDGET_ID;
        	}
        	if (mLoadedWidgetKey == 0) {
        		mLoadedWidgetKey = INVALID_WIDGET_KEY;
        	}
        }
        // No id means a new widget: a row with default settings is inserted synchronously and its
        // id is used from then on, so a later save or delete targets that row.
        if (mWidgetId == INVALID_WIDGET_ID) {
        	mCreatingNewWidget = true;
        	WidgetsDb widgetsDb = new WidgetsDb(this);
        	widgetsDb.open();
        	
        	// Tablets default to a 4x2 widget with large icons; other devices default to 4x1 with
        	// medium icons.
        	int defaultWidgetSize = LXModes.WIDGET_SIZE_4x1;
        	int defaultIconsSize = LXModes.ICONS_SIZE_MEDIUM;
        	if (LaunchXApplication.CONFIG_IS_TABLET) {
        		defaultWidgetSize = LXModes.WIDGET_SIZE_4x2;
        		defaultIconsSize = LXModes.ICONS_SIZE_LARGE;
        	}
			// The meaning of each positional argument is defined by WidgetsDb.addWidget; this call
			// gives the default background color and the squared black frame background.
			mWidgetId = widgetsDb.addWidget("Launch-X Widget", defaultWidgetSize, 5, 1,
					defaultIconsSize, LXModes.SCREEN_SELECTION_METHOD_DIRECT_BTNS, true, true, 70, 100, 
					DEFAULT_BACKGROUND_COLOR, false, LXWidgetResources.WIDGET_BG_SQUARED_BLACK_FRAME_WHITE, false, false, true, 0, 0, false, true, null);
			widgetsDb.close();
        }
        // Loads the widget off the main thread; onPostExecute then fills the controls and draws
        // the preview.
        new LoadWidgetTask().execute();
    }
    
	/**
	 * Returns null when the map was never created, the key is unknown, or the soft reference has
	 * been cleared.
	 */
	public static LXWidget getLXWidget(long key) {
    	LXWidget returnWidget = null;
		if (lxWidgetsMap != null) {
    		SoftReference<LXWidget> lxWidgetReference = lxWidgetsMap.get(key);
    		if (lxWidgetReference != null) {
    			returnWidget = lxWidgetReference.get();
    		}
    	}
    	return returnWidget;
    }
    
    /**
     * Registers a widget under a fresh key and returns it; entries are never removed here, only
     * their referents can be collected.
     */
    private static long putLXWidget(LXWidget lxWidget) {
    	if (lxWidgetsMap == null) {
    		lxWidgetsMap = new HashMap<Long, SoftReference<LXWidget>>();
    	}
    	// The key is the current time in milliseconds plus a random int, which may be negative;
    	// for example 1,000,000 plus -250 gives 999,750.
    	long key = System.currentTimeMillis() + new Random().nextInt();
    	lxWidgetsMap.put(key, new SoftReference<LXWidget>(lxWidget));
    	return key;
    }
    
    /**
     * Reuses this instance for a new widget id; when the new intent carries no id, no reload
     * happens and the current state is kept.
     */
    @Override
    protected void onNewIntent(Intent intent) {
    	if (intent != null) {
    		mWidgetId = intent.getLongExtra(EXTRA_WIDGET_ID, INVALID_WIDGET_ID);
    	}
    	// mLoadedWidgetKey is not reset, but loadWidget discards a map entry whose id differs from
    	// mWidgetId, so the new id is loaded.
    	mCreatingNewWidget = false;
    	// The preview is reset to the first screen and any drag is cancelled before the new
    	// widget's views are filled.
    	if (mWidgetId != INVALID_WIDGET_ID) {
    		new LoadWidgetTask().execute();
    		mWidgetPreviewCurrentScreen = 0;
    		isDraggingItem = false;
    		super.onNewIntent(intent);
    	}
    }
    
    
	/**
	 * Requests a 32-bit window format so translucent backgrounds and the wallpaper behind the
	 * preview render with full color depth.
	 */
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		final Window window = getWindow();
        if (window != null) {
        	window.setFormat(PixelFormat.RGBA_8888);
        }
	}

	/**
	 * Called for orientation changes this activity handles itself; the layout is refreshed first
	 * and the preview redrawn afterwards, as updateBasedOnOrientation requires.
	 */
	@Override
    public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		
		updateBasedOnOrientation(newConfig.orientation);
		updateWidgetPreview();
	}
	
	/** Notice: call updateWidgetPreview only after calling this method */
	private void updateBasedOnOrientation(int orientation) {
		// Does nothing before the widget has loaded and its controls have been filled.
		if (mLoadedWidget != null && mShouldUpdateViews) {
			// Remembered because the tablet path below replaces the content view, which brings the
			// appearance panel back in its layout default state.
			boolean wasAppearanceOptionsVisible = (mAppearanceOptionsLayout.getVisibility() == View.VISIBLE);
			
			// On tablets the whole content view is reinflated so orientation-specific layouts
			// apply; setupLayoutItems then rebinds every field and listener, and
			// updateWidgetDataViews(false) refills the controls without recursing into this
			// method.
			if (LaunchXApplication.CONFIG_IS_TABLET) {
				setContentView(R.layout.launchx_widget_editor);
				setupLayoutItems();
				updateWidgetDataViews(false);
			}
			
			// The preview layout is rebuilt for the new orientation on every device type.
			updateInflateWidgetPreviewLayout(orientation);
			
			// Reopens the panel without animation so the orientation change does not replay the
			// slide-in.
			if (wasAppearanceOptionsVisible) {
				setAppearanceOptionsVisible(false);
			}
		}
	}
	
	/** Re-create the widget preview layout based on the current orientation **/
	private void updateInflateWidgetPreviewLayout() {
		// Uses the orientation of the current resources configuration.
		updateInflateWidgetPreviewLayout(getResources().getConfiguration().orientation);
	}
	
	/** Re-create the widget preview layout based on the given orientation
	 * @param orientation Configuration.ORIENTATION_PORTRAIT or Configuration.ORIENTATION_LANDSCAPE */
	private void updateInflateWidgetPreviewLayout(int orientation) {
		// Clears the old preview before inflating the one matching the widget type.
		mWidgetPreviewLayout.removeAllViews();
		View widgetView;
		// Scrollable is tested before stack, so a widget reporting both would get the scrollable
		// layout.
		if (mLoadedWidget.isScrollable()) {
			widgetView = mLayoutInflater.inflate(R.layout.scrollable_widget, null);
		} else
		if (mLoadedWidget.isStackWidget()) {
			widgetView = mLayoutInflater.inflate(R.layout.h_stack_widget_in_widget_editor, null);
		} else {
			widgetView = mLayoutInflater.inflate(R.layout.widget_base, null);
		}
		// Forces updateWidgetPreview to build a new grid in the freshly inflated layout instead of
		// keeping a reference into the discarded one.
		mScrollableGridView = null;
		
		// Size is the span multiplied by per-orientation factors from resources; portrait height
		// instead comes from computeWidgetPreviewHeightDp, which adapts to the screen height.
		int widgetPreviewWidthDp;
		int widgetPreviewHeightDp;
		int spanX = LXModes.getSpanX(mLoadedWidget.getWidgetSize());
		int spanY = LXModes.getSpanY(mLoadedWidget.getWidgetSize());
		if (orientation == Configuration.ORIENTATION_PORTRAIT) {
			widgetPreviewWidthDp = spanX * getResources().getInteger(R.integer.widgetPreviewPortraitWidthFactor);
			widgetPreviewHeightDp = computeWidgetPreviewHeightDp(spanY);
		} else {
			widgetPreviewWidthDp = spanX * getResources().getInteger(R.integer.widgetPreviewLandscapeWidthFactor);
			widgetPreviewHeightDp = spanY * getResources().getInteger(R.integer.widgetPreviewLandscapeHeightFactor);
		}
		int widgetPreviewWidthPx = LXUtils.dpToPx(this, widgetPreviewWidthDp);
		int widgetPreviewHeightPx = LXUtils.dpToPx(this, widgetPreviewHeightDp);
		
		// A preview wider than the screen fills the parent in portrait and is cut to 90% of the
		// screen width in landscape; for an 800px wide screen that gives 720px.
		int screenWidthPx = getResources().getDisplayMetrics().widthPixels;
		if (widgetPreviewWidthPx > screenWidthPx) {
			if (orientation == Configuration.ORIENTATION_PORTRAIT) {
				widgetPreviewWidthPx = ViewGroup.LayoutParams.FILL_PARENT;
			} else {
				widgetPreviewWidthPx = (int) (screenWidthPx * 0.9); // 90% of displayMetrics.widthPixels
			}
		}
		// The height is always the computed value; only the width may be replaced by the clamp
		// above.
		widgetView.setLayoutParams(new LayoutParams(widgetPreviewWidthPx, widgetPreviewHeightPx));
		mWidgetPreviewLayout.addView(widgetView);
		
		// if Eclair or higher - get wallpaper and display it underneath
		if (SdkReflect.isAtLeastEclair()) {
			Drawable wallpaperDrawable = E.WallpaperManager_getDrawable(this);
			ImageView previewWrapperBg = (ImageView) findViewById(R.id.launchx_widget_editor_preview_wrapper_bg);
			// The background image is 2dp taller than the preview so a thin band of wallpaper
			// shows around it.
			previewWrapperBg.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.FILL_PARENT, widgetPreviewHeightPx + LXUtils.dpToPx(this, 2.0f)));
			previewWrapperBg.setImageDrawable(wallpaperDrawable);
			// INVISIBLE rather than GONE keeps the frame's space when the checkbox is off.
			if (mWallpaperPreviewCheckbox.isChecked()) {
				previewWrapperBg.setVisibility(View.VISIBLE);
			} else {
				previewWrapperBg.setVisibility(View.INVISIBLE);
			}
		}
	}
	
	/**
	 * Returns the portrait preview height in dp for spanY rows, capped at 65% of the screen
	 * height.
	 */
	private int computeWidgetPreviewHeightDp(int spanY) {
		int screenHeightPx = getResources().getDisplayMetrics().heightPixels;
		float screenHeightDp = LXUtils.pxToDp(this, screenHeightPx);
		int wpHeightDp;
		
		// The threshold compares raw pixels, not dp; screens above 900px use a per-row factor from
		// resources.
		if (screenHeightPx > 900) { // large screen
			wpHeightDp = spanY * getResources().getInteger(R.integer.widgetPreviewPortraitHeightFactorLargeScreen);
		} else {
			// Smaller screens get 100dp for the first row plus a quarter of the screen height
			// minus 80dp per further row; for 800px at density 1.5 (533dp) a row adds 113dp, so 2
			// rows give 213dp.
			float heightPerCell = ((screenHeightDp - 80) / 4);
			wpHeightDp = (int) (100 + ((spanY - 1) * heightPerCell));
		}
		// if height ratio larger than 65%, set height to this ratio
		if ((((double) wpHeightDp) / screenHeightDp) > .65) {
			wpHeightDp = (int) (screenHeightDp * 0.65);
		}
		
		return wpHeightDp;
	}
	
	/**
	 * Handles both the back key and the save menu item; when no widget or item list is loaded it
	 * just finishes without saving.
	 */
	private void backKeyPressed() {
		if (mLoadedWidget != null && mLoadedWidget.getItemsList() != null) {
			// An empty widget prompts first: Yes saves it, No deletes the row for mWidgetId and
			// still returns RESULT_OK with the id, and Cancel keeps editing.
			if (mLoadedWidget.getItemsList().isEmpty()) {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage("No item has been added to this widget.\n\n" +
									"Do you want to save anyway?")
		               .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
		                   @Override
						public void onClick(DialogInterface dialog, int id) {
		                	   new SaveWidgetTask().execute();
		                   }
		               })
		               .setNeutralButton("No", new DialogInterface.OnClickListener() {
		                   @Override
						public void onClick(DialogInterface dialog, int which) {
		                	   // The row is deleted whether it was created by this editor or
		                	   // existed before.
		                	   LXWidget.deleteWidgetFromDb(LXWidgetEditor.this, mWidgetId);
		                	   Intent resultIntent = new Intent();
		                	   resultIntent.putExtra(EXTRA_WIDGET_ID, mWidgetId);
		                	   setResult(RESULT_OK, resultIntent);
		                	   finish();
		                   }
		               })
		               .setNegativeButton("Cancel", null);
				AlertDialog alert = builder.create();
				alert.show();
			} else {
				// A non-empty widget is saved; SaveWidgetTask sets the result and finishes when
				// done.
				new SaveWidgetTask().execute();
			}
		} else {
			// Finishing here sets no result.
			finish();
		}
	}
	
	/**
	 * Back is consumed so leaving the editor always goes through the save prompt; all other keys
	 * keep their default handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    boolean retValue;
	    switch (keyCode) {
	        case KeyEvent.KEYCODE_BACK:
	        	backKeyPressed();
	        	retValue = true;
	        	break;
	        default:
	        	retValue = super.onKeyDown(keyCode, event);
	        	break;
	    }
	    return retValue;
	}
	
	/**
	 * Shows an HTML-formatted dialog with only a Close button and no listeners.
	 */
	private void showHelpDialog(String title, String helpText) {
		showHelpDialog(title, helpText, null, null);
	}
	
	/**
	 * Either listener may be null; the click listener runs on Close, the cancel listener when the
	 * dialog is dismissed with back.
	 */
	private void showHelpDialog(String title, String helpText, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(title);
		builder.setMessage(Html.fromHtml(helpText))
			   .setPositiveButton("Close", onClickListener);
		builder.setOnCancelListener(onCancelListener);
		AlertDialog alert = builder.create();
		alert.show();
	}
	
	/**
	 * When cancellable, a "Don't show again" button records the choice through
	 * LXWidgetConfigure.neverShowScrollableWidgetsHelp.
	 */
	private void showScrollableWidgetsHelp(boolean cancellable) {
		String msg = "";
		// On Honeycomb and later the text first states that scrollable widgets are supported
		// natively.
		if (SdkReflect.isAtLeastHoneycomb30()) {
			msg = "<b>Since Android 3.0 (Honeycomb) scrollable widgets are supported natively.</b><br /><br />";
		}
		msg = msg + HELP_TEXT_SCROLLABLE_WIDGET + 
												  "<br /><br />" +
												  "When you enable 'scrollable widget' the widget preview becomes scrollable: to sort items simply long-click an item " +
												  "to make it draggable.<br /><br />" +
												  "You can also customize the vertical spacing between rows specifically for portrait mode and " +
												  "for landscape mode, to make the widget look the way you desire.";
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Scrollable Widgets");
		builder.setMessage(Html.fromHtml(msg));
		builder.setPositiveButton("Close", null);
		// Only the automatic showing from the type selector is cancellable.
		if (cancellable) {
			builder.setNegativeButton("Don't show again", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					LXWidgetConfigure.neverShowScrollableWidgetsHelp(LXWidgetEditor.this);
				}
			});
		}
		AlertDialog alert = builder.create();
		alert.show();
	}
	
	/**
	 * Public with a single View parameter, the signature that android:onClick handlers declared in
	 * a layout need, like the other clickHandler methods below.
	 */
	public void clickHandlerHelpScrollableOverscroll(View v) {
		String msg = "This will enable the default Over-Scroll mode available on your device. Usually it's a glow effect that appears when the list is over-scrolled at the top/bottom."
				+ "<br /><br />"
				+ "<b>IMPORTANT: </b> Sometimes the over-scroll slows a bit down the Launcher, so if you encounter slow downs it's recommended to disable it.";
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Over-Scroll Mode");
		builder.setMessage(Html.fromHtml(msg));
		builder.setPositiveButton("Close", null);
		AlertDialog alert = builder.create();
		alert.show();
	}
	
	/** ClickHandlers **/
	public void clickHandlerHelpWidgetType(View v) {
		String msg = "";
		if (SdkReflect.isAtLeastHoneycomb30()) {
			msg = "Select your preferred widget type among: <b>Normal</b> (multiple screens, or none), <b>Scrollable</b> or <b>Stack</b>.";
		} else {
			msg = "Select your preferred widget type among: <b>Normal</b> (multiple screens, or none) or <b>Scrollable</b>.";
			msg += "<br /><br />" +
				   HELP_TEXT_SCROLLABLE_WIDGET;
			msg += "<br /><br />" +
				   "<b>NOTE: </b> Stack widgets are available on Android 3.0 or higher.";
		}
		// The drag tip mentions the stack type only where that type exists.
		msg += "<br /><br />" +
			   "<b>Tip:</b> To sort items when using a <b>Scrollable</b> " + 
			   (SdkReflect.isAtLeastHoneycomb30()? "or a <b>Stack</b> " : "") +
			   "widget long-press an item to start the drag operation.";
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Widget Type");
		builder.setMessage(Html.fromHtml(msg));
		builder.setPositiveButton("Close", null);
		AlertDialog alert = builder.create();
		alert.show();
	}
	
	/**
	 * Shows why the chosen icon size may shrink when the items do not fit.
	 */
	public void clickHandlerHelpIconSize(View v) {
		String msg = "Select your preferred icon size."
						+ "<br /><br />"
						+ "<b>NOTE: </b> The actual icons size might shrink if the items do not fit the widget using the currently selected configurations."
						+ "<br /><br />"
						+ "For example: if you select 'Large' icon size, and 7 icons in a row inside a 3x1 widget, the icons will become smaller to fit all the items."; 
		showHelpDialog("Icon size", msg);
	}
	
	public void clickHandlerHelpCarouselLooping(View v) {
		String msg = "Enable 'Carousel Looping' to be able to loop continuously between screens when pressing the left or right buttons."
				     + "<br /><br />"
				     + "<b>NOTE:</b> this setting is only available when using the 'arrows' buttons as the screen selection method.";
		showHelpDialog("Carousel Looping", msg);
	}
	
	public void clickHandlerHelpFitItemsLandscape(View v) {
		String msg = "Enable this setting to reduce the text size when using the Launch-X widgets in landscape mode."
					 + "<br /><br />"
					 + "<b>NOTE:</b> When widgets are shown in landscape mode (on Homescreens launchers that allow this) their height become much smaller. " +
					 			"Therefore, depending on your configurations, it can be useful to reduce the text size to allow having larger icons in landscape."
					 + "<br /><br />"
					 + "This does not apply to scrollable widgets.";
		showHelpDialog("Landscape mode", msg);
	}
	
	/**
	 * Redraws the preview when the items editor returns, whatever its result code, so item changes
	 * appear at once.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		switch (requestCode) {
			case REQUEST_CODE_WIDGET_ITEMS_EDITOR:{
				updateWidgetPreview();
				break;
			}
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}
	
	/**
	 * Timer delays in milliseconds and message codes that the drag timers post to uiHandler.
	 */
	private static final class WidgetPreview {
		/**
		 * A stack step waits 1000ms, a grid scroll 500ms and a screen change 650ms.
		 */
		static final int MOVE_STACK_SCROLL_DELAY = 1000;
		static final int MOVE_SCROLL_DELAY = 500;
		static final int MOVE_SCREEN_DELAY = 650;
		
		/**
		 * Values of Message.what handled by the switch in uiHandler.
		 */
		static final int HANDLER_MSG_PREV_SCREEN = 0;
		static final int HANDLER_MSG_NEXT_SCREEN = 1;
		static final int HANDLER_MSG_GRIDVIEW_SCROLL_DOWN = 2;
		static final int HANDLER_MSG_GRIDVIEW_SCROLL_UP = 3;
	}
	
	/**
	 * Each of the four timer pairs below follows one pattern: scheduling does nothing while a
	 * timer object exists, so repeated move events over an arrow do not restart its countdown, and
	 * cancelling clears both fields and removes the arrow highlight.
	 */
	private Timer mScrollDownTimer;
	private TimerTask mScrollDownTimerTask;
	/**
	 * Schedules one delayed scroll-down step and highlights the down arrow.
	 */
	private void scheduleScrollDownTimer() {
		// A non-null timer means a step is already pending.
		if (mScrollDownTimer == null) {
			mScrollDownTimer = new Timer();
			mScrollDownTimerTask = new TimerTask() {
				@Override
				public void run() {
					uiHandler.sendEmptyMessage(WidgetPreview.HANDLER_MSG_GRIDVIEW_SCROLL_DOWN);
				}
			};
			int delay;
			// Stack widgets wait longer per step than the scrollable grid.
			if (mLoadedWidget.isStackWidget()) {
				delay = WidgetPreview.MOVE_STACK_SCROLL_DELAY;
			} else {
				delay = WidgetPreview.MOVE_SCROLL_DELAY;
			}
			// The TimerTask runs on the timer's own thread, so it only posts a message; the
			// scrolling itself happens on the main thread in uiHandler.
			mScrollDownTimer.schedule(mScrollDownTimerTask, delay);
			mScrollableDownImageView.setSelected(true);
		}
	}
	/**
	 * Stops any pending scroll-down step; calling it with no timer pending does nothing.
	 */
	private void cancelScrollDownTimer() {
		if (mScrollDownTimer != null) {
			mScrollDownTimerTask.cancel();
			mScrollDownTimer.cancel();
			mScrollDownTimer = null;
			mScrollDownTimerTask = null;
			mScrollableDownImageView.setSelected(false);
		}
	}
	
	/**
	 * Same pattern as the scroll-down timer, but posts the scroll-up message and highlights the up
	 * arrow.
	 */
	private Timer mScrollUpTimer;
	private TimerTask mScrollUpTimerTask;
	private void scheduleScrollUpTimer() {
		if (mScrollUpTimer == null) {
			mScrollUpTimer = new Timer();
			mScrollUpTimerTask = new TimerTask() {
				@Override
				public void run() {
					uiHandler.sendEmptyMessage(WidgetPreview.HANDLER_MSG_GRIDVIEW_SCROLL_UP);
				}
			};
			int delay;
			if (mLoadedWidget.isStackWidget()) {
				delay = WidgetPreview.MOVE_STACK_SCROLL_DELAY;
			} else {
				delay = WidgetPreview.MOVE_SCROLL_DELAY;
			}
			mScrollUpTimer.schedule(mScrollUpTimerTask, delay);
			mScrollableUpImageView.setSelected(true);
		}
	}
	private void cancelScrollUpTimer() {
		if (mScrollUpTimer != null) {
			mScrollUpTimerTask.cancel();
			mScrollUpTimer.cancel();
			mScrollUpTimer = null;
			mScrollUpTimerTask = null;
			mScrollableUpImageView.setSelected(false);
		}
	}
	
	/**
	 * Screen-change timer for the normal preview; it also highlights the up arrow, which serves as
	 * the previous-screen target.
	 */
	private Timer mPreviousScreenTimer;
	private TimerTask mPreviousScreenTimerTask;
	private void schedulePreviousScreenTimer() {
		if (mPreviousScreenTimer == null) {
			mPreviousScreenTimer = new Timer();
			mPreviousScreenTimerTask = new TimerTask() {
				@Override
				public void run() {
					uiHandler.sendEmptyMessage(WidgetPreview.HANDLER_MSG_PREV_SCREEN);
				}
			};
			mPreviousScreenTimer.schedule(mPreviousScreenTimerTask, WidgetPreview.MOVE_SCREEN_DELAY);
			mScrollableUpImageView.setSelected(true);
		}
	}
	private void cancelPreviousScreenTimer() {
		if (mPreviousScreenTimer != null) {
			mPreviousScreenTimerTask.cancel();
			mPreviousScreenTimer.cancel();
			mPreviousScreenTimer = null;
			mPreviousScreenTimerTask = null;
			mScrollableUpImageView.setSelected(false);
		}
	}
	
	/**
	 * Next-screen counterpart, highlighting the down arrow.
	 */
	private Timer mNextScreenTimer;
	private TimerTask mNextScreenTimerTask;
	private void scheduleNextScreenTimer() {
		if (mNextScreenTimer == null) {
			mNextScreenTimer = new Timer();
			mNextScreenTimerTask = new TimerTask() {
				@Override
				public void run() {
					uiHandler.sendEmptyMessage(WidgetPreview.HANDLER_MSG_NEXT_SCREEN);
				}
			};
			mNextScreenTimer.schedule(mNextScreenTimerTask, WidgetPreview.MOVE_SCREEN_DELAY);
			mScrollableDownImageView.setSelected(true);
		}
	}
	private void cancelNextScreenTimer() {
		if (mNextScreenTimer != null) {
			mNextScreenTimerTask.cancel();
			mNextScreenTimer.cancel();
			mNextScreenTimer = null;
			mNextScreenTimerTask = null;
			mScrollableDownImageView.setSelected(false);
		}
	}
	
	/**
	 * Scroll distance in pixels, computed on first use; -1 means not computed yet.
	 */
	private int mSmoothScrollByPx = -1;
	
	/**
	 * Created in setupLayoutItems on the main thread, so timer messages are handled on that
	 * thread.
	 */
	private Handler uiHandler;
	
	/**
	 * 100dp converted to pixels for the current density.
	 */
	private void initSmoothScrollByPx() {
		mSmoothScrollByPx = LXUtils.dpToPx(this, 100.0f);
	}
	
	/**
	 * Stack previews move to the next page; grids scroll 100dp over 500ms on Froyo and later, and
	 * older devices jump one row by selection.
	 */
	private void gridViewScrollDown() {
		if (mLoadedWidget.isStackWidget()) {
			mStackView.showNext();
		} else {
			// The smooth-scroll path is chosen by SdkReflect.isAtLeastFroyo().
			if (SdkReflect.isAtLeastFroyo()) {
				if (mSmoothScrollByPx == -1) {
					initSmoothScrollByPx();
				}
				F.AbsListView_smoothScrollBy(mScrollableGridView, mSmoothScrollByPx, 500);
			} else {
				// One row is one widget width of icons; for example first position 4 with 4 icons
				// per row gives 8, and with 10 items a first position of 8 gives 12, clamped to 9.
				int newPos = scrollingFirstPosition + mLoadedWidget.getNumberOfIcons();
				if (newPos >= mScrollableGridView.getAdapter().getCount()) {
					newPos = mScrollableGridView.getAdapter().getCount() - 1;
				}
				mScrollableGridView.setSelection(newPos);
				mScrollableGridView.setSelected(false);
				
				scrollingFirstPosition = newPos;
				scrollingLastPosition = mScrollableGridView.getLastVisiblePosition();
			}
		}
	}
	
	/**
	 * Mirror of gridViewScrollDown using the previous stack page or a negative scroll distance.
	 */
	private void gridViewScrollUp() {
		if (mLoadedWidget.isStackWidget()) {
			mStackView.showPrevious();
		} else {
			if (SdkReflect.isAtLeastFroyo()) {
				if (mSmoothScrollByPx == -1) {
					initSmoothScrollByPx();
				}
				F.AbsListView_smoothScrollBy(mScrollableGridView, mSmoothScrollByPx * -1, 500);
			} else {
				// Steps back one row from the last tracked position and clamps at 0; for example
				// last 9 with 4 icons per row gives 5.
				int newPos = scrollingLastPosition - mLoadedWidget.getNumberOfIcons();
				if (newPos < 0) {
					newPos = 0;
				}
				mScrollableGridView.setSelection(newPos);
				mScrollableGridView.setSelected(false);
				
				scrollingLastPosition = newPos;
				scrollingFirstPosition = mScrollableGridView.getFirstVisiblePosition();
			}
		}
	}
	
	/**
	 * Redraws the preview from mLoadedWidget and the current control states, re-registering every
	 * touch and click listener on each call; any exception is logged and leaves the preview partly
	 * updated rather than crashing the screen.
	 */
	@SuppressLint("ClickableViewAccessibility")
	private void updateWidgetPreview() {
		try {
			// Skipped until the widget has loaded and its controls have been filled.
			if (mLoadedWidget != null && mShouldUpdateViews) {
				int widgetIconsSize = mLoadedWidget.getIconsSize();
				int widgetNumberOfIcons = mLoadedWidget.getNumberOfIcons();
				LXIconsPack widgetIconsPack = mLoadedWidget.getIconsPack();
				// These flags come from the checkboxes rather than the widget, so the preview
				// matches what the controls show.
				boolean widgetShowItemsNames = mShowItemsNamesCheckBox.isChecked();
				boolean widgetShowItemsNamesBackground = mShowItemsNamesBackgroundCheckBox.isChecked();
				boolean widgetCarouselLooping = mIsCarouselLoopingCheckBox.isChecked();
				boolean widgetShowSettingsBtn = mShowWidgetSettingsBtnCheckBox.isChecked();
				int widgetScreenSelectionMethod = mLoadedWidget.getScreenSelectionMethod();
				// The seek bar's listener moves a progress of 0 up to 1, so this index into the
				// button drawable arrays starts at 0; progress 7 gives index 6.
				int buttonsOpacityIdx = mButtonsOpacitySeekBar.getProgress() - 1;
				
				// Runs before the cached dot and background bitmaps are read further down.
				mLoadedWidget.applyOpacities(this, false);
				
				boolean widgetIsScrollable = mLoadedWidget.isScrollable();
				int widgetNumberOfRows = mLoadedWidget.getNumberOfRows();
				boolean isStackWidget = mLoadedWidget.isStackWidget();
				
				// Scrollable mode: both arrows are shown as drag targets and the settings button
				// follows its checkbox.
				if (widgetIsScrollable) {
					mScrollableUpImageView.setVisibility(View.VISIBLE);
					mScrollableDownImageView.setVisibility(View.VISIBLE);
					
					// The settings button is looked up inside the preview layout, so it must exist
					// in scrollable_widget.
					ImageView settingsBtnImageView = (ImageView)mWidgetPreviewLayout.findViewById(R.id.widget_settings_btn);
					if (widgetShowSettingsBtn) {
						settingsBtnImageView.setVisibility(View.VISIBLE);
						settingsBtnImageView.setImageResource(LXWidgetResources.DRAWABLE_IDS_SETTINGS_BTN[buttonsOpacityIdx]);
					} else {
						settingsBtnImageView.setVisibility(View.GONE);
					}
					
					updateWidgetPreviewWidgetBackground();

					// The grid is built once per inflated layout; inflating with a root attaches
					// the view and returns the root, whose first child is the grid.
					if (mScrollableGridView == null) {
						LinearLayout scrollableWidgetLayout = (LinearLayout)findViewById(R.id.scrollable_widget_listview_layout);
						scrollableWidgetLayout.removeAllViews();
						LinearLayout gridViewLayout =
							(LinearLayout)mLayoutInflater.inflate(R.layout.scrollable_gridview_4, scrollableWidgetLayout);
						mScrollableGridView = (GridView)gridViewLayout.getChildAt(0);
						mScrollableGridView.setSelection(0);
						mScrollableGridView.setAdapter(new WidgetGridViewAdapter());
					}
					
					
					// Over-scroll mode is set only on Gingerbread and later.
					if (SdkReflect.isAtLeastGingerbread_9()) {
						if (mLoadedWidget.isScrollableShowOverscroll()) {
							G.AbsListView_setOverScrollMode_IfContentScrolls(mScrollableGridView);	
						} else {
							G.AbsListView_setOverScrollMode_Never(mScrollableGridView);
						} 
					}
					
					// One grid column per widget icon, so a grid row mirrors a widget row.
					int numColumns = mLoadedWidget.getNumberOfIcons();
					mScrollableGridView.setNumColumns(numColumns);
					mScrollableGridView.setSelected(false);
					
					BaseAdapter baseAdapter = (BaseAdapter) mScrollableGridView.getAdapter();
					// Invalidating makes the grid rebuild every cell, so changed icon size, names
					// and spacing all show.
					baseAdapter.notifyDataSetInvalidated();
					
					// Grid touch handling: while no drag is active, down and move return false so
					// the grid scrolls normally; while dragging, the gesture is consumed and
					// drives the floating icon, drop target and auto-scroll.
					mScrollableGridView.setOnTouchListener(new OnTouchListener() {
						@Override
						public boolean onTouch(View v, MotionEvent event) {
							// Down and move always return from inside their case; up falls through
							// to default, and all other actions reach the reset after the switch.
							switch (event.getAction()) {
								case MotionEvent.ACTION_DOWN:
								case MotionEvent.ACTION_MOVE:{
									// Set even when no drag is active, so
									// shouldIgnoreScrollViewTouchEvents reports the touch.
									isTouchingGridView = true;
									int touchX = (int) event.getRawX();
									int touchY = (int) event.getRawY();
									// A drag starts only after the long-click listener below sets
									// isDraggingItem and dragFromItemPosition.
									if (isDraggingItem) {
										LXItem lxItem = mLoadedWidget.getItemsList().get(dragFromItemPosition);
										// update item drawable position
										int iconWidth = mDraggingIcon.getWidth();
										FrameLayout.LayoutParams p = (FrameLayout.LayoutParams) mDraggingIcon.getLayoutParams();
										int pxToTheLeft = LXUtils.dpToPx(LXWidgetEditor.this, 10.0f);
										// The icon is centered horizontally 10dp left of the
										// finger and placed one icon width above it; with rawX
										// 300, width 60 and 10dp equal to 15px, the left margin is
										// 300 - 30 - 15 = 255.
										p.setMargins((int) event.getRawX() - (iconWidth/2) - pxToTheLeft, (int) event.getRawY() - (iconWidth), 0, 0);
										mDraggingIcon.setLayoutParams(p);
										mDraggingIcon.setImageBitmap(lxItem.getDisplayIcon(LXWidgetEditor.this, widgetIconsSize, widgetIconsPack));
										mDraggingIcon.setAlpha(180);
										mDraggingIcon.setVisibility(View.VISIBLE);
										
										// pointToPosition expects grid-local coordinates, so the
										// grid's screen origin is subtracted from the raw touch
										// point.
										int[] gridViewLocation = new int[2];
										mScrollableGridView.getLocationOnScreen(gridViewLocation);
										int localX = touchX - gridViewLocation[0];
										int localY = touchY - gridViewLocation[1];
										// Returns -1 over gaps or outside the grid, which leaves
										// no drop target.
										int foundPosition = mScrollableGridView.pointToPosition(localX, localY);
										// Only when the target changes is the old target unpressed
										// and the new one pressed; cells scrolled off screen are
										// not visited.
										if (dragToItemPosition != foundPosition) {
											int viewPositionInAdapter;
											View cview;
											for (int i = 0; i < mScrollableGridView.getChildCount(); i++) {
												cview = mScrollableGridView.getChildAt(i);
												viewPositionInAdapter = mScrollableGridView.getPositionForView(cview);
												if (viewPositionInAdapter == dragToItemPosition) {
													cview.setPressed(false);
												} else
												if (viewPositionInAdapter == foundPosition) {
													cview.setPressed(true);
												}
											}
										}
										// Remembered for the next move event and for the drop on
										// up.
										dragToItemPosition = foundPosition;
										
										//////////// 
										int[] upArrowLocation = new int[2];
										mScrollableUpImageView.getLocationOnScreen(upArrowLocation);
										
										// Hovering over an arrow starts a repeating scroll in that
										// direction; leaving it stops the scroll.
										if (touchX >= upArrowLocation[0] &&
												touchX <= (upArrowLocation[0] + mScrollableUpImageView.getWidth()) &&
												touchY >= upArrowLocation[1] &&
												touchY <= (upArrowLocation[1] + mScrollableUpImageView.getHeight())) {
											
											scheduleScrollUpTimer();
										} else {
											cancelScrollUpTimer();
										}
										
										int[] downArrowLocation = new int[2];
										mScrollableDownImageView.getLocationOnScreen(downArrowLocation);
										
										if (touchX >= downArrowLocation[0] &&
												touchX <= (downArrowLocation[0] + mScrollableDownImageView.getWidth()) &&
												touchY >= downArrowLocation[1] &&
												touchY <= (downArrowLocation[1] + mScrollableDownImageView.getHeight())) {
											
											scheduleScrollDownTimer();
										} else {
											cancelScrollDownTimer();
										}
										//////////////
										
										setScrollableGridViewScrollbarFadeEnabled(false);
										
										// Consuming the event stops the grid from scrolling under
										// the drag.
										return true;
									}
									// Without an active drag the grid handles the event itself.
									return false;
								}
								// On release every cell highlight is cleared, and a valid move
								// with distinct positions reorders the items list.
								case MotionEvent.ACTION_UP:{
									View cview;
									for (int i = 0; i < mScrollableGridView.getChildCount(); i++) {
										cview = mScrollableGridView.getChildAt(i);
										cview.setPressed(false);
										cview.setSelected(false);
									}
									// Removing first and then inserting at the target index places
									// the item exactly there: for [A,B,C,D] moved from 0 to 2,
									// removal gives [B,C,D] and insertion gives [B,C,A,D].
									if (dragToItemPosition != -1 && dragFromItemPosition != -1 &&
										dragToItemPosition != dragFromItemPosition) {
										List<LXItem> itemsList = mLoadedWidget.getItemsList();
										// The change goes into the widget's own list, so saving
										// persists the new order.
										LXItem movingItem = itemsList.remove(dragFromItemPosition);
										itemsList.add(dragToItemPosition, movingItem);
										BaseAdapter gridAdapter = (BaseAdapter) mScrollableGridView.getAdapter();
										gridAdapter.notifyDataSetInvalidated();
									}
								}
								// Up falls through to here and then to the common reset below.
								default:{
									break;
								}
							}
							// Resets all drag state, hides the floating icon and stops both
							// auto-scroll timers.
							isTouchingGridView = false;
							isDraggingItem = false;
							dragFromItemPosition = -1;
							dragToItemPosition = -1;
							mDraggingIcon.setVisibility(View.GONE);
							
							setScrollableGridViewScrollbarFadeEnabled(true);
							
							cancelScrollDownTimer();
							cancelScrollUpTimer();
							
							mScrollableGridView.setSelected(false);
							
							// Returning false lets the grid finish its own handling of the up or
							// cancel event.
							return false;
						}
					});
					// A long press starts a grid drag and is consumed so no click follows.
					mScrollableGridView.setOnItemLongClickListener(new OnItemLongClickListener() {
						@Override
						public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
							isDraggingItem = true;
							dragFromItemPosition = position;
							// Records the visible window for the row stepping used before Froyo,
							// with the last position one widget row past the first visible one.
							scrollingFirstPosition = mScrollableGridView.getFirstVisiblePosition();
							scrollingLastPosition = mScrollableGridView.getFirstVisiblePosition() + mLoadedWidget.getNumberOfIcons();
							return true;
						}
					});
					
					updateStatusText();
				} else {
					mScrollableUpImageView.setVisibility(View.GONE);
					mScrollableDownImageView.setVisibility(View.GONE);
					
					// Normal mode lays out rows and cells from the layout's fixed resource ids.
					if (!isStackWidget) { // normal or no screens
						int widgetNumberOfScreens = mLoadedWidget.getNumberOfScreens();
						
						// Clamps the current screen after the screen count shrinks or the next
						// arrow overshoots; current 3 with 2 screens becomes 1.
						if (mWidgetPreviewCurrentScreen >= widgetNumberOfScreens) {
							mWidgetPreviewCurrentScreen = widgetNumberOfScreens - 1;
						}
						// Placeholder bitmap for empty cells.
						Bitmap dummyIcon = LXWidgetProviderMain.getDummyIcon(this, widgetIconsSize);
						
						// LAYOUT_ROWS_IDS lists rows from the second onwards, so row r uses index
						// r - 1 and the first row is always present; 3 ids allow 4 rows.
						int maxNumberOfRows = LXWidgetResources.LAYOUT_ROWS_IDS.length + 1;
						widgetItemsLayouts = new ArrayList<LinearLayout>();
						for (int currRow = 0; currRow < maxNumberOfRows; currRow++) {
							// if the current row is beyond the widget number of rows - hide it!
							if (currRow >= widgetNumberOfRows) {
								mWidgetPreviewLayout.findViewById(LXWidgetResources.LAYOUT_ROWS_IDS[currRow - 1]).setVisibility(View.GONE);
								continue;
							}
							
							// Rows in use are shown again in case a previous render hid them.
							if (currRow > 0) {
								mWidgetPreviewLayout.findViewById(LXWidgetResources.LAYOUT_ROWS_IDS[currRow - 1]).setVisibility(View.VISIBLE);
							}
	
							// A null list aborts the whole render, leaving later rows and the
							// navigation controls as they were.
							List<LXItem> widgetItemsList = mLoadedWidget.getWidgetItemsForScreenAndRow(mWidgetPreviewCurrentScreen, currRow, widgetNumberOfIcons, widgetNumberOfRows);
							if (widgetItemsList == null) {
								return;
							}
							int widgetItemsLength = widgetItemsList.size();
							
							/** Cells, Icons & Names & Layout items */
							final int maxNumberOfCells = LXWidgetResources.W_ROW_1_CELL_IDS.length;
							for (int currCell = 0; currCell < maxNumberOfCells; currCell++) {
								final int layoutCellId = LXWidgetProviderMain.getResourceId_Cell(currCell, currRow);
								final int layoutIconId = LXWidgetProviderMain.getResourceId_Icon(currCell, currRow);
								final int layoutNameId = LXWidgetProviderMain.getResourceId_Name(currCell, currRow);
								final int layoutItemId = LXWidgetProviderMain.getResourceId_Item(currCell, currRow);
								
								// Cells within the icon count keep their space: filled ones show
								// the item, and empty ones stay invisible with the placeholder
								// icon.
								if (currCell < widgetNumberOfIcons) {
									// Filled cells come before empty ones in each row, since the
									// item count for the row bounds the loop.
									if (currCell < widgetItemsLength) {
										final LXItem lxItem = widgetItemsList.get(currCell);
										final ImageView iconImageView = (ImageView) mWidgetPreviewLayout.findViewById(layoutIconId);
										iconImageView.setImageBitmap(lxItem.getDisplayIcon(this, widgetIconsSize, widgetIconsPack));
										if (widgetShowItemsNames) {
											TextView appNameTextView = (TextView) mWidgetPreviewLayout.findViewById(layoutNameId);
											appNameTextView.setText(lxItem.getDisplayName());
										}
										mWidgetPreviewLayout.findViewById(layoutCellId).setVisibility(View.VISIBLE);
										
										final LinearLayout itemLayout = (LinearLayout) mWidgetPreviewLayout.findViewById(layoutItemId);
										
										// The drag background is a StateListDrawable whose state
										// is set by hand to mark the drop target; the cast below
										// relies on that drawable type.
										itemLayout.setBackgroundResource(R.drawable.btn_drag);
										int padding = (int)getResources().getDimension(R.dimen.widgetItemPadding);
										itemLayout.setPadding(padding, padding, padding, padding);
										itemLayout.setClickable(false);
										// An empty state set shows the drawable's normal,
										// unhighlighted look.
										Drawable d = itemLayout.getBackground();
										StateListDrawable sld = (StateListDrawable) d;
										sld.setState(new int[]{});
										
										// Layouts are added across all rows in order, so the list
										// index is the position within the current screen.
										widgetItemsLayouts.add(itemLayout);
										// Absolute index in the items list: on screen 1 with 4
										// icons and 2 rows the base is 8, so the third layout
										// added maps to 8 + 2 = 10.
										int thisItemPos = (mWidgetPreviewCurrentScreen * widgetNumberOfIcons * widgetNumberOfRows) + widgetItemsLayouts.size() - 1;
										
										// Listeners are attached only when no drag is running;
										// renders triggered during a drag leave new layouts
										// without one, and the gesture stays with the view where
										// it began.
										if (!isDraggingItem) {
											// In normal mode a drag starts on touch down, without
											// a long press, because this listener consumes every
											// event.
											itemLayout.setOnTouchListener(new OnTouchListener() {
												@Override
												public boolean onTouch(View v, MotionEvent event) {
													// Cancel stops both screen timers, clears all
													// highlights, hides the icon and redraws so the
													// preview returns to a consistent state.
													if (event.getAction() == MotionEvent.ACTION_CANCEL) {
														cancelPreviousScreenTimer();
														cancelNextScreenTimer();
														isDraggingItem = false;
														mDraggingIcon.setVisibility(View.INVISIBLE);
														for (int j = 0; j < widgetItemsLayouts.size(); j++) {
															LinearLayout layout = widgetItemsLayouts.get(j);
															Drawable d = layout.getBackground();
															StateListDrawable sld = (StateListDrawable) d;
															sld.setState(new int[]{});
														}
														updateWidgetPreview();
														return true;
													}
													
													// Every event moves the floating icon with the same
													// offsets as in the grid listener.
													int iconWidth = mDraggingIcon.getWidth();
													FrameLayout.LayoutParams p = (FrameLayout.LayoutParams) mDraggingIcon.getLayoutParams();
													int pxToTheLeft = LXUtils.dpToPx(LXWidgetEditor.this, 10.0f);
													p.setMargins((int) event.getRawX() - (iconWidth/2) - pxToTheLeft, (int) event.getRawY() - (iconWidth), 0, 0);
													mDraggingIcon.setLayoutParams(p);
													mDraggingIcon.setImageBitmap(lxItem.getDisplayIcon(LXWidgetEditor.this, widgetIconsSize, widgetIconsPack));
													mDraggingIcon.setAlpha(180);
													// Marks the drag as active so screen changes fired
													// by the timers do not attach listeners to the newly
													// drawn items.
													isDraggingItem = true;
													
													mDraggingIcon.setVisibility(View.VISIBLE);
													int touchX = (int) event.getRawX();
													int touchY = (int) event.getRawY();
													
													// During down and move, the code decides whether to
													// page the preview and which item to highlight.
													if ((event.getAction() == MotionEvent.ACTION_MOVE) || (event.getAction() == MotionEvent.ACTION_DOWN)) {
														boolean scheduleNextScreen = false;
														boolean schedulePreviousScreen = false;
														
														int[] upArrowLocation = new int[2];
														mScrollableUpImageView.getLocationOnScreen(upArrowLocation);
														
														if (touchX >= upArrowLocation[0] &&
																touchX <= (upArrowLocation[0] + mScrollableUpImageView.getWidth()) &&
																touchY >= upArrowLocation[1] &&
																touchY <= (upArrowLocation[1] + mScrollableUpImageView.getHeight())) {
															
															schedulePreviousScreen = true;
														}
														
														int[] downArrowLocation = new int[2];
														mScrollableDownImageView.getLocationOnScreen(downArrowLocation);
														
														if (touchX >= downArrowLocation[0] &&
																touchX <= (downArrowLocation[0] + mScrollableDownImageView.getWidth()) &&
																touchY >= downArrowLocation[1] &&
																touchY <= (downArrowLocation[1] + mScrollableDownImageView.getHeight())) {
															
															scheduleNextScreen = true;
														}
														
														// Besides the arrows, the edges of the filled area
														// page the preview: past the middle of the last
														// filled item schedules the next screen, and before
														// the middle of the first schedules the previous
														// one.
														if (!widgetIsScrollable) {
															LinearLayout lastLayout = widgetItemsLayouts.get(widgetItemsLayouts.size() - 1);
															int[] itemLocation = new int[2];
															lastLayout.getLocationOnScreen(itemLocation);
															
															int layoutWidthCheck = lastLayout.getWidth();
															// With one icon per row the thresholds are 80% and
															// 20% of the item's width rather than half; for a
															// last item at x = 400 and 100px wide with 4 icons,
															// a touch past 450 schedules the next screen.
															if (widgetNumberOfIcons == 1) {
																layoutWidthCheck = (int) ((double) layoutWidthCheck * 0.8); // 0.8 = 80%
															} else {
																layoutWidthCheck = layoutWidthCheck / 2;
															}
															// The last entry is the last filled item, which is
															// not always the rightmost cell of the screen.
															if (touchX > itemLocation[0] + layoutWidthCheck) {
																scheduleNextScreen = true;
															}
															
															// The same array is reused for the first item's
															// location.
															LinearLayout firstLayout = widgetItemsLayouts.get(0);
															firstLayout.getLocationOnScreen(itemLocation);
															
															layoutWidthCheck = firstLayout.getWidth();
															if (widgetNumberOfIcons == 1) {
																layoutWidthCheck = (int) ((double) layoutWidthCheck * 0.2); // 0.2 = 20%
															} else {
																layoutWidthCheck = layoutWidthCheck / 2;
															}
															// Both flags can be true at once, for example when a
															// single filled item lies beneath the finger.
															if (touchX < itemLocation[0] + layoutWidthCheck) {
																schedulePreviousScreen = true;
															}
														}
														
														// Each timer is started or stopped independently; a
														// started one keeps paging every 650ms through
														// uiHandler until the finger moves away.
														if (scheduleNextScreen) {
															scheduleNextScreenTimer();
														} else {
															cancelNextScreenTimer();
														}
														if (schedulePreviousScreen) {
															schedulePreviousScreenTimer();
														} else {
															cancelPreviousScreenTimer();
														}
														
														// Every highlight is cleared, then only the item
														// under the finger is marked pressed.
														LinearLayout foundLayout = null;
														for (int j = 0; j < widgetItemsLayouts.size(); j++) {
															LinearLayout layout = widgetItemsLayouts.get(j);
															
															int[] itemLayoutLocation = new int[2];
															Drawable d = layout.getBackground();
															StateListDrawable sld = (StateListDrawable) d;
															sld.setState(new int[]{});
															
															layout.getLocationOnScreen(itemLayoutLocation);
															
															int itemX = itemLayoutLocation[0];
															int itemY = itemLayoutLocation[1];
															int itemWidth = layout.getWidth();
															int itemHeight = layout.getHeight();
															if (touchX >= itemX &&
																touchX <= (itemX + itemWidth) &&
																touchY >= itemY &&
																touchY <= (itemY + itemHeight)) {
																
																foundLayout = layout;
															}
														}
														
														// No item under the finger leaves nothing
														// highlighted.
														if (foundLayout != null) {
															Drawable d = foundLayout.getBackground();
															StateListDrawable sld = (StateListDrawable) d;
															sld.setState(new int[]{android.R.attr.state_pressed});
														}
													}
													
													// On release, the item under the finger becomes the
													// drop position and the dragged item moves there.
													if (event.getAction() == MotionEvent.ACTION_UP) {
														cancelPreviousScreenTimer();
														cancelNextScreenTimer();
														int moveItemToPos = -1;
														for (int j = 0; j < widgetItemsLayouts.size(); j++) {
															LinearLayout layout = widgetItemsLayouts.get(j);
															
															int[] itemLocation = new int[2];
															layout.getLocationOnScreen(itemLocation);
															
															int itemX = itemLocation[0];
															int itemY = itemLocation[1];
															int itemWidth = layout.getWidth();
															int itemHeight = layout.getHeight();
															if (touchX >= itemX &&
																touchX <= (itemX + itemWidth) &&
																touchY >= itemY &&
																touchY <= (itemY + itemHeight)) {
																
																// The current screen and widgetItemsLayouts are read
																// at drop time, so after the timers have paged the
																// preview the drop lands on the new screen while
																// thisItemPos still names the origin.
																moveItemToPos = (mWidgetPreviewCurrentScreen * widgetNumberOfIcons * widgetNumberOfRows) + j;
																break;
															}
														}
														List<LXItem> itemsList = mLoadedWidget.getItemsList();
														// Dropping outside any item, or on the item itself,
														// leaves the order unchanged.
														if (moveItemToPos != -1 && thisItemPos != moveItemToPos) {
															LXItem movingItem = itemsList.remove(thisItemPos);
															itemsList.add(moveItemToPos, movingItem);
														}
														for (int j = 0; j < widgetItemsLayouts.size(); j++) {
															LinearLayout layout = widgetItemsLayouts.get(j);
															Drawable d = layout.getBackground();
															StateListDrawable sld = (StateListDrawable) d;
															sld.setState(new int[]{});
														}
														mDraggingIcon.setVisibility(View.INVISIBLE);
														isDraggingItem = false;
														// Redrawing rebuilds every layout and listener so
														// positions match the new order.
														updateWidgetPreview();
														return true;
													}
													// All events are consumed so the parent does not
													// start its own gesture.
													return true;
												}
											});
										}
									} else {
										// INVISIBLE keeps the empty cell's space so filled cells
										// keep their positions.
										mWidgetPreviewLayout.findViewById(layoutCellId).setVisibility(View.INVISIBLE);
										final ImageView iconImageView = (ImageView) mWidgetPreviewLayout.findViewById(layoutIconId);
										iconImageView.setImageBitmap(dummyIcon);
									}
									// Name visibility and background apply to empty cells as well.
									if (widgetShowItemsNames) {
										mWidgetPreviewLayout.findViewById(layoutNameId).setVisibility(View.VISIBLE);
										if (widgetShowItemsNamesBackground) {
											mWidgetPreviewLayout.findViewById(layoutNameId).setBackgroundResource(R.drawable.rounded_rectangle);
										} else {
											mWidgetPreviewLayout.findViewById(layoutNameId).setBackgroundResource(0);
										}
									} else {
										mWidgetPreviewLayout.findViewById(layoutNameId).setVisibility(View.GONE);
									}
									// Names get a fixed 13sp size unless landscape fitting is on;
									// with fitting on, the size set by the layout is kept.
									if (!mLoadedWidget.fitItemsLandscape() || widgetIsScrollable) {
										((TextView)mWidgetPreviewLayout.findViewById(layoutNameId)).setTextSize(13.0f);
									}
								} else {
									// Cells past the icon count are removed from the row layout.
									mWidgetPreviewLayout.findViewById(layoutCellId).setVisibility(View.GONE);
								}
							}
						}
						
						// All navigation controls start visible and each mode below hides what it
						// does not use.
						int rightLeftBtnsVisibility = View.VISIBLE;
						int directBtnsVisibility = View.VISIBLE;
						int screenDotsVisibility = View.VISIBLE;
						int settingsBtnVisibility = View.VISIBLE;
						if (widgetIsScrollable) {
							rightLeftBtnsVisibility = View.GONE;
							directBtnsVisibility = View.GONE;
							screenDotsVisibility = View.GONE;
							if (widgetShowSettingsBtn) {
								settingsBtnVisibility = View.VISIBLE;
							} else {
								settingsBtnVisibility = View.GONE;
							}
						} else
						if (widgetScreenSelectionMethod == LXModes.SCREEN_SELECTION_METHOD_NONE) {
							// Without a selection method only the settings button may remain, and
							// it is removed entirely rather than kept invisible.
							rightLeftBtnsVisibility = View.GONE;
							directBtnsVisibility = View.GONE;
							screenDotsVisibility = View.GONE;
							settingsBtnVisibility = View.GONE;
							if (widgetShowSettingsBtn) {
								settingsBtnVisibility = View.VISIBLE;
							}
						} else {
							// With a selection method, a hidden settings button becomes INVISIBLE
							// rather than GONE, so the navigation controls keep their positions.
							if (widgetShowSettingsBtn) {
								settingsBtnVisibility = View.VISIBLE;
							} else {
								settingsBtnVisibility = View.INVISIBLE;
							}
							
							// Direct buttons show one dot per screen, with the current one drawn
							// from the widget's cached selected bitmap; tapping a dot jumps to
							// that screen.
							if (widgetScreenSelectionMethod == LXModes.SCREEN_SELECTION_METHOD_DIRECT_BTNS) {
								rightLeftBtnsVisibility = View.GONE;
								screenDotsVisibility = View.GONE;
								directBtnsVisibility = View.VISIBLE;
								
								// Dots past the screen count are removed.
								for (int i = 0; i < LXWidgetResources.LAYOUT_DIRECT_SCREEN_DOTS_IDS.length; i++) {
									ImageView directScreenDotImageView = (ImageView) mWidgetPreviewLayout.findViewById(LXWidgetResources.LAYOUT_DIRECT_SCREEN_DOTS_IDS[i]);
									if (i < widgetNumberOfScreens) {
										directScreenDotImageView.setVisibility(View.VISIBLE);
										directScreenDotImageView.setImageResource(LXWidgetResources.DRAWABLE_IDS_SCREEN_DOT_LARGE_BTN[buttonsOpacityIdx]);
										if (mWidgetPreviewCurrentScreen == i) {
											directScreenDotImageView.setImageBitmap(mLoadedWidget.getCachedLargeScreenDotSelected());
										}
										// Copied into a final local so each listener jumps to its
										// own dot's screen.
										final int gotoScreen = i;
										directScreenDotImageView.setOnClickListener(new OnClickListener() {
											@Override
											public void onClick(View v) {
												mWidgetPreviewCurrentScreen = gotoScreen;
												updateWidgetPreview();
											}
										});
									} else {
										directScreenDotImageView.setVisibility(View.GONE);
									}
								}
								// The separator appears only when every dot is in use and the
								// settings button is shown.
								mWidgetPreviewLayout.findViewById(R.id.widget_direct_screen_dot_separator).setVisibility(View.GONE);
								if (widgetNumberOfScreens >= LXWidgetResources.LAYOUT_DIRECT_SCREEN_DOTS_IDS.length &&
									widgetShowSettingsBtn) {
									mWidgetPreviewLayout.findViewById(R.id.widget_direct_screen_dot_separator).setVisibility(View.VISIBLE);
								}
							} else {
								// Arrow selection shows left and right buttons with passive
								// position dots drawn from cached bitmaps.
								rightLeftBtnsVisibility = View.VISIBLE;
								directBtnsVisibility = View.GONE;
								screenDotsVisibility = View.VISIBLE;
								
								// The dots are only indicators; they get no click listeners.
								for (int i = 0; i < LXWidgetResources.LAYOUT_SCREEN_DOTS_IDS.length; i++) {
									ImageView screenDotImageView = (ImageView) mWidgetPreviewLayout.findViewById(LXWidgetResources.LAYOUT_SCREEN_DOTS_IDS[i]);
									if (i < widgetNumberOfScreens) {
										screenDotImageView.setVisibility(View.VISIBLE);
										screenDotImageView.setImageBitmap(mLoadedWidget.getCachedScreenDot());
										if (mWidgetPreviewCurrentScreen == i) {
											screenDotImageView.setImageBitmap(mLoadedWidget.getCachedScreenDotSelected());
										}
									} else {
										screenDotImageView.setVisibility(View.GONE);
									}
								}
							}
						}
						// Visibilities are applied once all modes have been decided.
						mWidgetPreviewLayout.findViewById(R.id.widget_right_screen_btn).setVisibility(rightLeftBtnsVisibility);
						mWidgetPreviewLayout.findViewById(R.id.widget_left_screen_btn).setVisibility(rightLeftBtnsVisibility);
						mWidgetPreviewLayout.findViewById(R.id.widget_direct_screen_dots_layout).setVisibility(directBtnsVisibility);
						mWidgetPreviewLayout.findViewById(R.id.widget_settings_btn).setVisibility(settingsBtnVisibility);
						mWidgetPreviewLayout.findViewById(R.id.widget_screen_dots_layout).setVisibility(screenDotsVisibility);
						
						ImageView widgetLeftButtonImageView = (ImageView)mWidgetPreviewLayout.findViewById(R.id.widget_left_screen_btn);
						ImageView widgetRightButtonImageView = (ImageView)mWidgetPreviewLayout.findViewById(R.id.widget_right_screen_btn);
						ImageView widgetSettingsButtonImageView = (ImageView)mWidgetPreviewLayout.findViewById(R.id.widget_settings_btn);
						
						// Button images follow the buttons opacity index.
						widgetLeftButtonImageView.setImageResource(LXWidgetResources.DRAWABLE_IDS_LEFT_BTN[buttonsOpacityIdx]);
						widgetRightButtonImageView.setImageResource(LXWidgetResources.DRAWABLE_IDS_RIGHT_BTN[buttonsOpacityIdx]);
						widgetSettingsButtonImageView.setImageResource(LXWidgetResources.DRAWABLE_IDS_SETTINGS_BTN[buttonsOpacityIdx]);
						
						// The background is updated after the controls, the same as in the other
						// modes.
						updateWidgetPreviewWidgetBackground();
		
						// The right button increments the screen; without looping it can go one
						// past the last screen, and the render it triggers clamps back, so 2
						// screens at index 1 stays at 1.
						mWidgetPreviewLayout.findViewById(R.id.widget_right_screen_btn).setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								// With looping, going past the last screen wraps to 0.
								mWidgetPreviewCurrentScreen++;
								if (widgetCarouselLooping && mWidgetPreviewCurrentScreen >= widgetNumberOfScreens) {
									mWidgetPreviewCurrentScreen = 0;
								}
								updateWidgetPreview();
							}
						});
						
						// The left button stops at 0, or wraps to the last screen when looping is
						// on.
						mWidgetPreviewLayout.findViewById(R.id.widget_left_screen_btn).setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								// Index 0 with looping off leaves the screen unchanged.
								if (mWidgetPreviewCurrentScreen > 0) {
									mWidgetPreviewCurrentScreen--;
								} else
								if (widgetCarouselLooping) {
									mWidgetPreviewCurrentScreen = widgetNumberOfScreens - 1;
								}
								updateWidgetPreview();
							}
						});
						
						updateStatusText();
					} else { // Stack widget
						// Stack mode shows both arrows again, as page controls and drag targets.
						mScrollableUpImageView.setVisibility(View.VISIBLE);
						mScrollableDownImageView.setVisibility(View.VISIBLE);
						
						// The stack view is looked up in the whole activity, so only one view with
						// this id may be present.
						mStackView = (IStackView) findViewById(R.id.stack_view);
						// The adapter is created once per stack view; notifyDataSetChanged makes
						// it rebuild its pages for the current settings.
						if (mStackView.getAdapter() == null) {
							mStackView.setAdapter(new WidgetStackViewAdapter());
						}
						// Final so the touch listener can refresh the pages after a drop.
						final BaseAdapter baseAdapter = (BaseAdapter) mStackView.getAdapter();
						baseAdapter.notifyDataSetChanged();
						// Stack touch handling only acts while a drag started by an item's long
						// click is active; it always returns false so the stack keeps its own
						// gestures.
						mStackView.setOnTouchListener(new OnTouchListener() {
							@Override
							public boolean onTouch(View v, MotionEvent event) {
								int touchX = (int) event.getRawX();
								int touchY = (int) event.getRawY();
								
								switch (event.getAction()) {
								case MotionEvent.ACTION_DOWN:
								case MotionEvent.ACTION_MOVE: {
									// No drag means the event is only observed; the stack view
									// handles it normally.
									if (isDraggingItem) {
										LXItem lxItem = mLoadedWidget.getItemsList().get(dragFromItemPosition);
										// update item drawable position
										int iconWidth = mDraggingIcon.getWidth();
										FrameLayout.LayoutParams p = (FrameLayout.LayoutParams) mDraggingIcon.getLayoutParams();
										int pxToTheLeft = LXUtils.dpToPx(LXWidgetEditor.this, 10.0f);
										p.setMargins((int) event.getRawX() - (iconWidth/2) - pxToTheLeft, (int) event.getRawY() - (iconWidth), 0, 0);
										mDraggingIcon.setLayoutParams(p);
										mDraggingIcon.setImageBitmap(lxItem.getDisplayIcon(LXWidgetEditor.this, widgetIconsSize, widgetIconsPack));
										mDraggingIcon.setAlpha(180);
										mDraggingIcon.setVisibility(View.VISIBLE);
										
										// The adapter returns pages tagged with their screen
										// index, and the first child of the current view is read
										// for that tag.
										ViewGroup currentStackView = (ViewGroup) mStackView.getCurrentView();
										ViewGroup currentStackViewScreen = (ViewGroup) currentStackView.getChildAt(0);
										int currentVisibleScreen = (Integer) currentStackViewScreen.getTag();
										
										// Items carry tags "p" plus their absolute position; with
										// 4 icons and 2 rows, screen 1 spans p8 to p15, and
										// collection stops at the first tag missing on the page.
										List<View> screenItemsList = new ArrayList<View>();
										// Positions are computed with the same formula the adapter
										// uses when tagging items.
										int minItemPos = widgetNumberOfIcons * currentVisibleScreen * widgetNumberOfRows;
										int maxItemPos = minItemPos + (widgetNumberOfIcons * widgetNumberOfRows);
										for (int i = minItemPos; i < maxItemPos; i++) {
											String itemTag = "p" + i;
											View itemView = currentStackViewScreen.findViewWithTag(itemTag);
											if (itemView == null) break;
											screenItemsList.add(itemView);
										}
										
										// The item under the finger is pressed and becomes the
										// drop target; all others are unpressed.
										boolean dragToItemPositionSet = false;
										for (View itemView : screenItemsList) {
											String itemTag = (String) itemView.getTag();
											
											int[] itemLocation = new int[2];
											itemView.getLocationOnScreen(itemLocation);
											int itemX = itemLocation[0];
											int itemY = itemLocation[1];
											int itemWidth = itemView.getWidth();
											int itemHeight = itemView.getHeight();
											if (touchX >= itemX &&
													touchX <= (itemX + itemWidth) &&
													touchY >= itemY &&
													touchY <= (itemY + itemHeight)) {
												
												itemView.setPressed(true);
												// Strips the leading "p" to recover the position;
												// "p12" gives 12.
												int itemPos = Integer.parseInt(itemTag.substring(1));
												dragToItemPosition = itemPos;
												dragToItemPositionSet = true;
											} else {
												itemView.setPressed(false);
											}
										}
										// Not over an item means no drop target, so releasing
										// there moves nothing.
										if (!dragToItemPositionSet) {
											dragToItemPosition = -1;
										}
										//////////// 
										int[] upArrowLocation = new int[2];
										mScrollableUpImageView.getLocationOnScreen(upArrowLocation);
										
										if (touchX >= upArrowLocation[0] &&
												touchX <= (upArrowLocation[0] + mScrollableUpImageView.getWidth()) &&
												touchY >= upArrowLocation[1] &&
												touchY <= (upArrowLocation[1] + mScrollableUpImageView.getHeight())) {
											
											scheduleScrollUpTimer();
										} else {
											cancelScrollUpTimer();
										}
										
										int[] downArrowLocation = new int[2];
										mScrollableDownImageView.getLocationOnScreen(downArrowLocation);
										
										if (touchX >= downArrowLocation[0] &&
												touchX <= (downArrowLocation[0] + mScrollableDownImageView.getWidth()) &&
												touchY >= downArrowLocation[1] &&
												touchY <= (downArrowLocation[1] + mScrollableDownImageView.getHeight())) {
											
											scheduleScrollDownTimer();
										} else {
											cancelScrollDownTimer();
										}
										//////////////
									}
									break;
								}
								// On release a valid target reorders the list with
								// remove-then-insert, and the pages are refreshed even when the
								// positions are equal.
								case MotionEvent.ACTION_UP: {
									// The fall-through into default then clears the drag flag, the
									// target, the floating icon and both timers.
									if (dragToItemPosition != -1 && dragFromItemPosition != -1) {
										if (dragToItemPosition != dragFromItemPosition) {
											List<LXItem> itemsList = mLoadedWidget.getItemsList();
											LXItem movingItem = itemsList.remove(dragFromItemPosition);
											itemsList.add(dragToItemPosition, movingItem);
										}
										baseAdapter.notifyDataSetChanged();
									}
								}
								// Every action other than down and move ends any drag, including
								// cancel.
								default:{
									isDraggingItem = false;
									mDraggingIcon.setVisibility(View.GONE);
									dragToItemPosition = -1;
									cancelScrollDownTimer();
									cancelScrollUpTimer();
									break;
								}
								}
								// Returns false for every event so the stack view still handles
								// its own touches.
								return false;
							}
						});
						
						// Same settings button handling as in scrollable mode.
						ImageView settingsBtnImageView = (ImageView)mWidgetPreviewLayout.findViewById(R.id.widget_settings_btn);
						if (widgetShowSettingsBtn) {
							settingsBtnImageView.setVisibility(View.VISIBLE);
							settingsBtnImageView.setImageResource(LXWidgetResources.DRAWABLE_IDS_SETTINGS_BTN[buttonsOpacityIdx]);
						} else {
							settingsBtnImageView.setVisibility(View.GONE);
						}
						updateStatusText();
					}
				}
			}
		} catch (Exception e) {
			// Any failure while rendering is logged as a warning and the preview stays as it was
			// at that point.
			Log.w("LaunchX", "LXWidgetEditor.updateWidgetPreview()", e);
		}
	}
	
	/**
	 * Turns off scrollbar fading during a grid drag and back on afterwards, only on Eclair and
	 * later.
	 */
	private void setScrollableGridViewScrollbarFadeEnabled(boolean enabled) {
		if (SdkReflect.isAtLeastEclair()) {
			E.View_setScrollbarFadingEnabled(mScrollableGridView, enabled);
		}
	}
	
	/**
	 * Applies the background to the main preview layout.
	 */
	private void updateWidgetPreviewWidgetBackground() {
		updateWidgetPreviewWidgetBackground(mWidgetPreviewLayout);
	}
	
	/**
	 * Takes a layout so the stack adapter can apply the same background to each page it builds.
	 */
	private void updateWidgetPreviewWidgetBackground(View layout) {
		int backgroundVisibility;
		// Opacity index 0 hides the background image entirely.
		if (mLoadedWidget.getBackgroundOpacityIndex() == 0) {
			backgroundVisibility = View.GONE;
		} else {
			backgroundVisibility = View.VISIBLE;
			// The custom-color background uses the widget's cached bitmap; every other background
			// uses the drawable for that background and opacity index.
			if (mLoadedWidget.getBackground() == LXWidgetResources.WIDGET_BG_OLD_BACKGROUND) {
				((ImageView)layout.findViewById(R.id.widget_background)).setImageBitmap(mLoadedWidget.getCachedBackground());
			} else {
				((ImageView)layout.findViewById(R.id.widget_background)).setImageResource(LXWidgetResources.getWidgetBackgroundDrawable(mLoadedWidget.getBackground(), mLoadedWidget.getBackgroundOpacityIndex()));
			}
		}
		layout.findViewById(R.id.widget_background).setVisibility(backgroundVisibility);
	}
	
	/**
	 * Shows a warning when items do not fit, a hint when there are none, and hides both status
	 * views otherwise.
	 */
	private void updateStatusText() {
		int widgetNumberOfRows = mLoadedWidget.getNumberOfRows();
		int widgetNumberOfScreens = mLoadedWidget.getNumberOfScreens();
		int widgetTheoreticalNumberOfScreens = mLoadedWidget.getTheoreticalNumberOfScreens();
		int widgetNumberOfItems = mLoadedWidget.getItemsList().size();
		// Capacity is screens times icons per row times rows; 2 screens of 5 icons in 1 row hold
		// 10 items.
		int maxNumberOfItems = (widgetNumberOfScreens) * (mLoadedWidget.getNumberOfIcons() * widgetNumberOfRows);
		
		TextView bottomTextView = (TextView) findViewById(R.id.launchx_widget_editor_bottom_textview);
		// Three lines fit the usual message; a fourth is added when the screen-limit sentence is
		// appended.
		bottomTextView.setLines(3);
		
		// More screens needed than available means some items are not shown; with the capacity
		// above and 12 items, the first 10 are shown.
		if (widgetTheoreticalNumberOfScreens > widgetNumberOfScreens) {
			mStatusTextView.setVisibility(View.VISIBLE);
			String statusText = 
					"With the selected widget configurations only the first " + maxNumberOfItems + " icons will be shown. " +
					"You have selected " + widgetNumberOfItems + " items.";
			// The screen-limit sentence is added only when a screen selection method is in use.
			if (mLoadedWidget.getScreenSelectionMethod() != LXModes.SCREEN_SELECTION_METHOD_NONE) {
				bottomTextView.setLines(4);
				statusText = statusText + " Launch-X FREE is also limited to a maximum of 2 screens.";
			}
			mStatusTextView.setText(statusText);
			mStatusTextView.setTextColor(Color.YELLOW);
			bottomTextView.setVisibility(View.VISIBLE);
		} else
		if (widgetNumberOfItems == 0) {
			// Checked only when the capacity warning does not apply.
			mStatusTextView.setVisibility(View.VISIBLE);
			mStatusTextView.setText(
					"Currently there are no items in your widget. To add shortcuts press 'Select widget items'.");
			mStatusTextView.setTextColor(Color.YELLOW);
			bottomTextView.setVisibility(View.VISIBLE);
		} else {
			// Both status views are removed once neither condition holds.
			mStatusTextView.setVisibility(View.GONE);
			bottomTextView.setVisibility(View.GONE);
		}
	}
	
	/** MENUS **/
	/* Creates the menu items */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Menu ids come from LaunchX; the save item is added only where the action bar can show
		// it.
		menu.add(Menu.NONE, LaunchX.MENU_GET_PRO, 0, "Launch-X Pro").setIcon(R.drawable.menu_get_pro);
		menu.add(Menu.NONE, LaunchX.MENU_ABOUT, 0, "About / Help").setIcon(R.drawable.menu_about);
		// The save item is pinned to the action bar with its text on Honeycomb and later.
		if (SdkReflect.isAtLeastHoneycomb30()) {
			MenuItem saveMenuItem = menu.add(Menu.NONE, MENU_ACTION_SAVE, 0, "Save & Close").setIcon(R.drawable.menu_save);
			H.MenuItem_setShowAsAction(saveMenuItem,
				H.MenuItem_SHOW_AS_ACTION_ALWAYS() |
				H.MenuItem_SHOW_AS_ACTION_WITH_TEXT());
		}
		return true;
	}
	
	/* Handles item selections */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Save runs the same path as the back key, including the empty-widget prompt.
		switch (item.getItemId()) {
			case LaunchX.MENU_ABOUT: {
				LaunchX.showAboutDialog(this, false, false);
				break;
			}
			case LaunchX.MENU_GET_PRO: {
				LaunchX.launchMarketForProVersion(this);
				break;
			}
			case MENU_ACTION_SAVE: {
				backKeyPressed();
				break;
			}
		}
		// Every selection is reported as handled, including unknown ids.
		return true;
	}
	
	@Override
	protected void onDestroy() {
		// Stops the pending scrollbar-fading task so it does not run after the activity is gone.
		if (mScrollFadingTimer != null) {
			mScrollFadingTimer.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Both values let onCreate reuse the same row and in-memory widget after recreation.
		outState.putLong(EXTRA_WIDGET_ID, mWidgetId);
		outState.putLong(EXTRA_WIDGET_KEY, mLoadedWidgetKey);
		super.onSaveInstanceState(outState);
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		// Ends the analytics session started in onStart or onCreate.
		FlurryUtils.endSession(this);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// Restarts the analytics session when the activity becomes visible again.
		FlurryUtils.startSession(this);
	}

	/**
	 * Looks up every control and attaches its listener; it also runs again after the tablet layout
	 * is replaced, so the view fields always refer to the current layout.
	 */
	private void setupLayoutItems() {
    	// Keeps the keyboard hidden when the editor opens, even though the name field can take
    	// focus.
    	getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    	
    	setTitle(getString(R.string.launchx_app_name) + " - Widget Editor");
        ((TextView)findViewById(R.id.title_bar_sub_text)).setText("Widget Editor");
        
    	mStatusTextView = (TextView) findViewById(R.id.launchx_widget_editor_status_textview);
    	
    	mAppearanceOptionsLayout = (ViewGroup) findViewById(R.id.launchx_widget_editor_appearance_options_layout);
    	mAppearanceOptionsListView = (ListView) findViewById(R.id.launchx_widget_editor_appearance_expander_listview);

    	// A one-row list serves as an expander for the appearance panel, with its arrow icon
    	// chosen in getView from the panel's visibility.
    	List<Map<String, String>> data = new ArrayList<Map<String, String>>();
    	Map<String, String> map = new HashMap<String, String>();
    	map.put("title", "Appearance options");
		map.put("subtitle", "Show/hide the appearance options");
		map.put("icon", "" + R.drawable.ic_expander_ic_maps_indicator_current_position_anim);
		data.add(map);
    	SimpleAdapter simpleAdapter = new SimpleAdapter(this, data,
    			R.layout.launchx_widget_editor_control_list_row,
    			new String[] {"title", "subtitle", "icon"},
    			new int[] {R.id.launchx_widget_editor_control_list_row_title,
    					R.id.launchx_widget_editor_control_list_row_subtitle,
    					R.id.launchx_widget_editor_control_list_row_icon}) {
    		// Because the icon is chosen here, showing or hiding the panel calls
    		// notifyDataSetChanged to swap the arrow.
    		@Override
    		public View getView(int position, View convertView, ViewGroup parent) {
    			View v = super.getView(position, convertView, parent);
    			ImageView iv = (ImageView)v.findViewById(R.id.launchx_widget_editor_control_list_row_icon);
    			if (mAppearanceOptionsLayout.getVisibility() == View.VISIBLE) {
    				iv.setImageResource(R.drawable.right_down_arrow);
    			} else {
    				iv.setImageResource(R.drawable.right_arrow);
    			}
    			return v;
    		}
    	};
    	
    	mAppearanceOptionsListView.setAdapter(simpleAdapter);
    	// Any tap on the row toggles the panel.
    	mAppearanceOptionsListView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				toggleAppearanceOptionsVisibility();
			}
		});
    	
    	mWidgetNameEditText = (EditText) findViewById(R.id.launchx_widget_editor_widget_name);

    	// hide keyboard when scrolling through scroll view
    	ScrollView widgetEditorScrollView = (ScrollView) findViewById(R.id.launchx_widget_editor_scroll_view);
        // Scrolling the editor while the name field has focus hides the keyboard.
        final InputMethodManager imm = (InputMethodManager) getSystemService(
		        Context.INPUT_METHOD_SERVICE);
        widgetEditorScrollView.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if ((event.getAction() == MotionEvent.ACTION_MOVE) &&
					(mWidgetNameEditText.hasFocus())) {
					
					// Turning focusability off clears the field's focus, and turning it back on
					// lets a later tap focus it again.
					mWidgetNameEditText.setFocusable(false);
					mWidgetNameEditText.setFocusableInTouchMode(false);
					mWidgetNameEditText.setFocusable(true);
					mWidgetNameEditText.setFocusableInTouchMode(true);
					imm.hideSoftInputFromWindow(mWidgetNameEditText.getApplicationWindowToken(),0);
				}
				// Returns false so the scroll view still scrolls.
				return false;
			}
		});
    	
    	// The items row opens the items editor with both the id and the map key; onActivityResult
    	// redraws the preview when it returns.
    	ListView widgetSelectItemsListView = (ListView) findViewById(R.id.launchx_widget_editor_select_items_listview);

    	data = new ArrayList<Map<String, String>>();
    	map = new HashMap<String, String>();
		map.put("title", "Select widget items");
		map.put("subtitle", "Add/remove apps/contacts/shortcuts");
		map.put("icon", "" + R.drawable.ic_expander_ic_maps_indicator_current_position_anim);
		data.add(map);
    	simpleAdapter = new SimpleAdapter(this, data,
    			R.layout.launchx_widget_editor_control_list_row,
    			new String[] {"title", "subtitle", "icon"},
    			new int[] {R.id.launchx_widget_editor_control_list_row_title,
    					R.id.launchx_widget_editor_control_list_row_subtitle,
    					R.id.launchx_widget_editor_control_list_row_icon});
    	widgetSelectItemsListView.setAdapter(simpleAdapter);
    	// The key lets the items editor find the same in-memory widget instance.
    	widgetSelectItemsListView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				Intent intent = new Intent(LXWidgetEditor.this, LXWidgetItemsEditor.class);
				intent.putExtra(LXWidgetEditor.EXTRA_WIDGET_ID, mWidgetId);
				intent.putExtra(LXWidgetEditor.EXTRA_WIDGET_KEY, mLoadedWidgetKey);
				startActivityForResult(intent, REQUEST_CODE_WIDGET_ITEMS_EDITOR);
			}
		});
    	
    	LinearLayout widgetTypeSelectorsLayout = (LinearLayout) findViewById(R.id.launchx_widget_editor_widget_type_selectors_layout);
    	
    	// The three type selectors are built in code; setWidgetType marks exactly one as selected.
    	mWidgetTypeNormalImageTextView = new ImageTextView(this, R.drawable.widget_type_normal_btn, "Normal");
    	mWidgetTypeScrollableImageTextView = new ImageTextView(this, R.drawable.widget_type_scrollable_btn, "Scrollable");
    	mWidgetTypeStackImageTextView = new ImageTextView(this, R.drawable.widget_type_stack_btn, "Stack");

    	mWidgetTypeNormalImageTextView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				setWidgetType(LXModes.WIDGET_TYPE_NORMAL);
			}
		});
    	mWidgetTypeScrollableImageTextView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				setWidgetType(LXModes.WIDGET_TYPE_SCROLLABLE);
				// Before Honeycomb, choosing scrollable also shows the help dialog with a "Don't
				// show again" button until the user declines it.
				if (!SdkReflect.isAtLeastHoneycomb30() &&
					LXWidgetConfigure.isShowScrollableWidgetsHelp(LXWidgetEditor.this)) {
					showScrollableWidgetsHelp(true);
				}
			}
		});
    	mWidgetTypeStackImageTextView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				setWidgetType(LXModes.WIDGET_TYPE_STACK);
			}
		});
    	
		// Normal and scrollable are always offered.
		widgetTypeSelectorsLayout.addView(mWidgetTypeNormalImageTextView);
		widgetTypeSelectorsLayout.addView(mWidgetTypeScrollableImageTextView);
		// The stack selector is added only on Honeycomb and later.
		if (SdkReflect.isAtLeastHoneycomb30()) {
			widgetTypeSelectorsLayout.addView(mWidgetTypeStackImageTextView);
		}

    	mWidgetIconsSizeSmall_ImageView = (ImageView) findViewById(R.id.launchx_widget_editor_widget_icons_size_small);
    	mWidgetIconsSizeMedium_ImageView = (ImageView) findViewById(R.id.launchx_widget_editor_widget_icons_size_medium);
    	mWidgetIconsSizeLarge_ImageView = (ImageView) findViewById(R.id.launchx_widget_editor_widget_icons_size_large);
    	mWidgetIconsSizeXLarge_ImageView = (ImageView) findViewById(R.id.launchx_widget_editor_widget_icons_size_xlarge);
		// Each size selector stores the size, moves the highlight and redraws.
		mWidgetIconsSizeSmall_ImageView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mLoadedWidget.setIconsSize(LXModes.ICONS_SIZE_SMALL);
				updateSelectedIconsSize();
				updateWidgetPreview();
			}
		});
		mWidgetIconsSizeMedium_ImageView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mLoadedWidget.setIconsSize(LXModes.ICONS_SIZE_MEDIUM);
				updateSelectedIconsSize();
				updateWidgetPreview();
			}
		});
		mWidgetIconsSizeLarge_ImageView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mLoadedWidget.setIconsSize(LXModes.ICONS_SIZE_LARGE);
				updateSelectedIconsSize();
				updateWidgetPreview();
			}
		});
		mWidgetIconsSizeXLarge_ImageView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The extra-large size first shows a memory note, unless the user has turned it
				// off.
				showHelpXLargeIconSizeIfNeeded();
				mLoadedWidget.setIconsSize(LXModes.ICONS_SIZE_XLARGE);
				updateSelectedIconsSize();
				updateWidgetPreview();
			}
		});
		
		mWidgetSelectScreenArrowsBtns_ImageView = (ImageView) findViewById(R.id.launchx_widget_editor_widget_select_screen_arrows); 
		mWidgetSelectScreenDirectBtns_ImageView = (ImageView) findViewById(R.id.launchx_widget_editor_widget_select_screen_dots); 
		mWidgetSelectScreenNone_ImageView = (ImageView) findViewById(R.id.launchx_widget_editor_widget_select_screen_none); 
		// Each selection method is stored, highlighted and previewed; carousel looping is enabled
		// only for arrows.
		mWidgetSelectScreenArrowsBtns_ImageView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mLoadedWidget.setScreenSelectionMethod(LXModes.SCREEN_SELECTION_METHOD_ARROWS);
				updateSelectedScreenSelectionMethod();
				updateWidgetPreview();
			}
		});
		mWidgetSelectScreenDirectBtns_ImageView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mLoadedWidget.setScreenSelectionMethod(LXModes.SCREEN_SELECTION_METHOD_DIRECT_BTNS);
				updateSelectedScreenSelectionMethod();
				updateWidgetPreview();
			}
		});
		mWidgetSelectScreenNone_ImageView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mLoadedWidget.setScreenSelectionMethod(LXModes.SCREEN_SELECTION_METHOD_NONE);
				updateSelectedScreenSelectionMethod();
				updateWidgetPreview();
			}
		});

		mShowItemsNamesCheckBox = (CheckBox) findViewById(R.id.launchx_widget_editor_show_items_names);
		// These checkbox listeners skip work while no widget is loaded; updateWidgetDataViews
		// calls setChecked before the render gate opens, so they update the model there without
		// rebuilding the preview.
		mShowItemsNamesCheckBox.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (mLoadedWidget != null) {
					mLoadedWidget.setShowItemsNames(isChecked);
					// The name background option only makes sense when names are shown.
					mShowItemsNamesBackgroundCheckBox.setEnabled(isChecked);
					updateWidgetPreview();
				}
			}
		});
		mShowItemsNamesBackgroundCheckBox = (CheckBox) findViewById(R.id.launchx_widget_editor_show_items_names_background);
		// Stores the names background flag and redraws.
		mShowItemsNamesBackgroundCheckBox.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (mLoadedWidget != null) {
					mLoadedWidget.setShowItemsNamesBackground(isChecked);
					updateWidgetPreview();
				}
			}
		});
		
		mIsCarouselLoopingCheckBox = (CheckBox) findViewById(R.id.launchx_widget_editor_carousel_looping);
		mIsCarouselLoopingCheckBox.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (mLoadedWidget != null) {
					mLoadedWidget.setCarouselLooping(isChecked);
					updateWidgetPreview();
				}
			}
		});
		
		mFitItemsLandscapeCheckBox = (CheckBox) findViewById(R.id.launchx_widget_editor_fit_items_landscape_checkbox);
		// Landscape fitting changes the preview layout itself, so it is reinflated before
		// redrawing.
		mFitItemsLandscapeCheckBox.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (mLoadedWidget != null) {
					mLoadedWidget.setFitItemsLandscape(isChecked);
					// The layout is reinflated before redrawing, as the orientation path does.
					updateInflateWidgetPreviewLayout();
					updateWidgetPreview();
				}
			}
		});

		mShowWidgetSettingsBtnCheckBox = (CheckBox) findViewById(R.id.launchx_widget_editor_show_widget_settings_button);
		mShowWidgetSettingsBtnCheckBox.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (mLoadedWidget != null) {
					mLoadedWidget.setShowWidgetSettingsBtn(isChecked);
					updateWidgetPreview();
				}
			}
		});
		mBackgroundOpacityTextView = (TextView) findViewById(R.id.launchx_widget_editor_background_opacity_textview);
		mBackgroundOpacitySeekBar = (SeekBar) findViewById(R.id.launchx_widget_editor_background_opacity_seekbar);
		// Live changes update the percentage label; the preview is redrawn only when the thumb is
		// released.
		mBackgroundOpacitySeekBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) { }
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Progress maps to percent in steps of 10, so 7 gives 70%.
				updateSelectedBackgroundOpacity(progress);
			}
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// Values below 6 are refused on release: the feature dialog is shown and the bar
				// is set to 6, which reports 60% through onProgressChanged.
				if (seekBar.getProgress() < 6) {
					LaunchX.showFeatureProDialog(LXWidgetEditor.this);
					seekBar.setProgress(6);
				}
				updateWidgetPreview();
			}
		});

		mButtonsOpacityTextView = (TextView) findViewById(R.id.launchx_widget_editor_buttons_opacity_textview);
		mButtonsOpacitySeekBar = (SeekBar) findViewById(R.id.launchx_widget_editor_buttons_opacity_seekbar);
		// Buttons opacity has a floor of 1, because its progress minus 1 indexes the button
		// drawables.
		mButtonsOpacitySeekBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Setting progress to 1 calls onProgressChanged again, which then records 10%.
				if (progress == 0) {
					seekBar.setProgress(1);
				} else {
					updateSelectedButtonsOpacity(progress);
				}
			}
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) { }
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				updateWidgetPreview();
			}
		});
		
		// The wallpaper preview needs Eclair or later; older versions force the box off and
		// explain why.
		mWallpaperPreviewCheckbox = (CheckBox) findViewById(R.id.launchx_widget_editor_wallpaper_preview_checkbox);
		if (SdkReflect.isAtLeastEclair()) {
			mWallpaperPreviewCheckbox.setOnCheckedChangeListener(new OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					updateInflateWidgetPreviewLayout();
					updateWidgetPreview();
				}
			});
		} else {
			// The listener sets the box back to unchecked immediately after the click checked it.
			mWallpaperPreviewCheckbox.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					mWallpaperPreviewCheckbox.setChecked(false);
					AlertDialog.Builder builder = new AlertDialog.Builder(LXWidgetEditor.this);
					builder.setTitle("Android version");
					builder.setMessage("Wallpaper preview is not supported on Android versions < 2.0")
				           .setPositiveButton("Ok", null);
					AlertDialog alert = builder.create();
					alert.show();
				}
			});
			mWallpaperPreviewCheckbox.setChecked(false);
		}
		
		mWidgetPreviewLayout = (LinearLayout) findViewById(R.id.launchx_widget_editor_preview_layout);
		mDraggingIcon = (ImageView) findViewById(R.id.launchx_widget_editor_preview_drag_icon);
		
		mScrollableUpImageView = (ImageView) findViewById(R.id.launchx_widget_editor_widget_preview_scrollable_up);
		mScrollableDownImageView = (ImageView) findViewById(R.id.launchx_widget_editor_widget_preview_scrollable_down);
		// The arrow listeners page the preview; uiHandler invokes them with performClick during
		// drags.
		mScrollableUpImageView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mWidgetPreviewCurrentScreen > 0) {
					mWidgetPreviewCurrentScreen--;
				}
				updateWidgetPreview();
			}
		});
		mScrollableDownImageView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mWidgetPreviewCurrentScreen++;
				updateWidgetPreview();
			}
		});
		// setOnClickListener makes a view clickable, so clickability is turned off afterwards:
		// plain taps do nothing while performClick still runs the listener.
		mScrollableUpImageView.setClickable(false);
		mScrollableDownImageView.setClickable(false);
		
		mScrollableVerticalSpacingPortraitTextView = (TextView) findViewById(R.id.launchx_widget_editor_scrollable_vspacing_portrait_textview);
		mScrollableVerticalSpacingLandscapeTextView = (TextView) findViewById(R.id.launchx_widget_editor_scrollable_vspacing_landscape_textview);
		mScrollableVerticalSpacingPortraitSeekBar = (SeekBar) findViewById(R.id.launchx_widget_editor_scrollable_vspacing_portrait_seekbar);
		// Spacing seek bars store the pixel value live and redraw on release.
		mScrollableVerticalSpacingPortraitSeekBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) { }
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				updateScrollableVerticalSpacingPortrait(progress);
			}
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				updateWidgetPreview();
			}
		});
		mScrollableVerticalSpacingLandscapeSeekBar = (SeekBar) findViewById(R.id.launchx_widget_editor_scrollable_vspacing_landscape_seekbar);
		mScrollableVerticalSpacingLandscapeSeekBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) { }
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				updateScrollableVerticalSpacingLandscape(progress);
			}
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				updateWidgetPreview();
			}
		});
		
		// Over-scroll needs Gingerbread or later; older versions force the box off and explain
		// why.
		mScrollableShowOverscrollCheckBox = (CheckBox) findViewById(R.id.launchx_widget_editor_scrollable_overscroll_checkbox);
		if (SdkReflect.isAtLeastGingerbread_9()) {
			mScrollableShowOverscrollCheckBox.setOnCheckedChangeListener(new OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if (mLoadedWidget != null) {
						mLoadedWidget.setScrollableShowOverscroll(isChecked);
						updateWidgetPreview();
					}
				}
			});
		} else {
			mScrollableShowOverscrollCheckBox.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					mScrollableShowOverscrollCheckBox.setChecked(false);
					AlertDialog.Builder builder = new AlertDialog.Builder(LXWidgetEditor.this);
					builder.setTitle("Android version");
					builder.setMessage("Over-Scroll mode is not supported on Android versions < 2.3")
				           .setPositiveButton("Close", null);
					AlertDialog alert = builder.create();
					alert.show();
				}
			});
			mScrollableShowOverscrollCheckBox.setChecked(false);
		}
		
		// Handles the timer messages on the main thread: each performs one step, then cancels and
		// reschedules its timer, since scheduling is ignored while a timer object still exists.
		uiHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				// Previous and next screen steps reuse the arrow click handlers, which redraw the
				// preview.
				case WidgetPreview.HANDLER_MSG_PREV_SCREEN:
					mScrollableUpImageView.performClick();
					cancelPreviousScreenTimer();
					schedulePreviousScreenTimer();
					break;
				case WidgetPreview.HANDLER_MSG_NEXT_SCREEN:
					mScrollableDownImageView.performClick();
					cancelNextScreenTimer();
					scheduleNextScreenTimer();
					break;
				// Grid and stack steps reschedule themselves the same way until a touch listener
				// cancels them.
				case WidgetPreview.HANDLER_MSG_GRIDVIEW_SCROLL_DOWN:
					gridViewScrollDown();
					cancelScrollDownTimer();
					scheduleScrollDownTimer();
					break;
				case WidgetPreview.HANDLER_MSG_GRIDVIEW_SCROLL_UP:
					gridViewScrollUp();
					cancelScrollUpTimer();
					scheduleScrollUpTimer();
					break;
				default:
					break;
				}
			}
		};
	}
	
	/**
	 * Updates the selectors for the given type, which ignore calls before the widget has loaded;
	 * the model, option panels and preview change only when the type actually differs.
	 */
	private void setWidgetType(int widgetType) {
		if (mLoadedWidget != null) {
			mWidgetTypeNormalImageTextView.setUnselected();
			mWidgetTypeScrollableImageTextView.setUnselected();
			mWidgetTypeStackImageTextView.setUnselected();
			// Any value other than scrollable or stack selects the normal button.
			switch (widgetType) {
			case LXModes.WIDGET_TYPE_SCROLLABLE:{
				mWidgetTypeScrollableImageTextView.setSelected();
				break;
			}
			case LXModes.WIDGET_TYPE_STACK:{
				mWidgetTypeStackImageTextView.setSelected();
				break;
			}
			default:{
				mWidgetTypeNormalImageTextView.setSelected();
				break;
			}
			}
			// The same type causes no rebuild; updateWidgetDataViews depends on this and inflates
			// the preview separately through updateBasedOnOrientation.
			if (widgetType != mLoadedWidget.getWidgetType()) {
				mLoadedWidget.setWidgetType(widgetType);
				updateWidgetTypeDependencies();
				updateInflateWidgetPreviewLayout();
				updateWidgetPreview();
			}
		}
	}
	
	/**
	 * Shows the appearance panel and refreshes the expander row so its arrow points down.
	 */
	private void setAppearanceOptionsVisible(boolean animate) {
		mAppearanceOptionsLayout.setVisibility(View.VISIBLE);
		SimpleAdapter simpleAdapter = (SimpleAdapter) mAppearanceOptionsListView.getAdapter();
		simpleAdapter.notifyDataSetChanged();
		
		// Callers pass false when restoring the panel after an orientation change.
		if (animate) {
			Animation animation = AnimationUtils.loadAnimation(this, R.anim.slide_in_left);
			mAppearanceOptionsLayout.startAnimation(animation);
		}
	}
	
	/**
	 * The slide-out animation plays first; the panel is hidden only when it ends.
	 */
	private void setAppearanceOptionsHidden() {
		Animation animation = AnimationUtils.loadAnimation(this, R.anim.slide_out_left);
		animation.setAnimationListener(new AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) { }
			@Override
			public void onAnimationRepeat(Animation animation) { }
			@Override
			public void onAnimationEnd(Animation animation) {
				// Hiding at the end of the animation keeps the panel visible while it slides out,
				// and the adapter refresh then switches the arrow back.
				mAppearanceOptionsLayout.setVisibility(View.GONE);
				SimpleAdapter simpleAdapter = (SimpleAdapter) mAppearanceOptionsListView.getAdapter();
				simpleAdapter.notifyDataSetChanged();
			}
		});
		mAppearanceOptionsLayout.startAnimation(animation);
	}
	
	/**
	 * Toggles on the panel's current visibility, not on a stored flag.
	 */
	private void toggleAppearanceOptionsVisibility() {
		if (mAppearanceOptionsLayout.getVisibility() == View.VISIBLE) {
			setAppearanceOptionsHidden();
		} else {
			setAppearanceOptionsVisible(true);
		}
	}
	
    /**
     * Stores the portrait row spacing in pixels and shows it as a label; the grid adapter reads it
     * when it builds each cell.
     */
    private void updateScrollableVerticalSpacingPortrait(int px) {
		if (mLoadedWidget != null) {
			mLoadedWidget.setScrollableVerticalSpacingPortrait(px);
			mScrollableVerticalSpacingPortraitTextView.setText(px + " px");
		}
	}
    
    private void updateScrollableVerticalSpacingLandscape(int px) {
		if (mLoadedWidget != null) {
			mLoadedWidget.setScrollableVerticalSpacingLandscape(px);
			mScrollableVerticalSpacingLandscapeTextView.setText(px + " px");
		}
	}
    
	/**
	 * Stores the buttons opacity as progress times 10 and shows the value the widget reports back.
	 */
	private void updateSelectedButtonsOpacity(int progress) {
		if (mLoadedWidget != null) {
			// A progress of 5 is stored as 50 percent.
			mLoadedWidget.setButtonsOpacityPercent(progress * 10);
			mButtonsOpacityTextView.setText(mLoadedWidget.getButtonsOpacityPercent() + "%");
		}
	}
    
    /**
     * Same mapping for the background opacity; the label shows the stored percentage.
     */
    private void updateSelectedBackgroundOpacity(int progress) {
		if (mLoadedWidget != null) {
			mLoadedWidget.setBackgroundOpacityPercent(progress * 10);
			mBackgroundOpacityTextView.setText(mLoadedWidget.getBackgroundOpacityPercent() + "%");
		}
	}
    
    /**
     * Rebuilds the one-row size list with the given size, stores the size on the widget and
     * reinflates the preview; the widget must already be loaded.
     */
    private void updateSelectedWidgetSize(final int widgetSize) {
		ListView widgetSizeListView = (ListView) findViewById(R.id.launchx_widget_editor_widget_size_listview);

    	List<Map<String, String>> data = new ArrayList<Map<String, String>>();
    	Map<String, String> map = new HashMap<String, String>();
		map.put("title", "Widget size");
		// Subtitle text comes from LXModes.WIDGET_SIZE_ID_TO_TEXT_MAP for the size id.
		map.put("subtitle", LXModes.WIDGET_SIZE_ID_TO_TEXT_MAP.get(widgetSize));
		data.add(map);
    	SimpleAdapter simpleAdapter = new SimpleAdapter(this, data,
    			R.layout.launchx_widget_editor_screens_mode_row,
    			new String[] {"title", "subtitle"},
    			new int[] {R.id.launchx_widget_editor_screens_mode_row_title,
    					R.id.launchx_widget_editor_screens_mode_row_subtitle});
    	widgetSizeListView.setAdapter(simpleAdapter);
    	widgetSizeListView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				showWidgetSizeSelector(true);
			}
		});
    	// The preview layout is rebuilt because the size sets its dimensions.
    	mLoadedWidget.setWidgetSize(widgetSize);
    	updateInflateWidgetPreviewLayout();
    }
    
	/**
	 * Stores the pack, where null means no pack, rebuilds the one-row pack list and redraws.
	 */
	private void updateSelectedIconsPack(LXIconsPack iconsPack) {
		if (mLoadedWidget != null) {
			mLoadedWidget.setIconsPack(iconsPack);
			
			// The list needs a display name even for no pack, so null is shown as NONE_ICONS_PACK.
			final LXIconsPack pack = (iconsPack == null)? LXIconsPack.NONE_ICONS_PACK : iconsPack;
			
			ListView iconsPackSelectorListView = (ListView) findViewById(R.id.launchx_widget_editor_iconspack_selector_listview);
			
    		List<Map<String, String>> data = new ArrayList<Map<String, String>>();
    		Map<String, String> map = new HashMap<String, String>();
    		map.put("title", "Icons Pack");
			map.put("subtitle", pack.getDisplayName());
			map.put("icon", "" + R.drawable.general_settings);
			data.add(map);
			SimpleAdapter simpleAdapter = new SimpleAdapter(this, data,
					R.layout.launchx_widget_editor_background_row,
					new String[] {"title", "subtitle", "icon"},
					new int[] {R.id.launchx_widget_editor_background_row_title,
							R.id.launchx_widget_editor_background_row_subtitle,
							R.id.image});
			iconsPackSelectorListView.setAdapter(simpleAdapter);
			iconsPackSelectorListView.setOnItemClickListener(new OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
					showIconsPackPicker();
				}
			});
			
			updateWidgetPreview();
		}
	}
	
	/**
	 * Shows a dialog listing the installed icon packs, with a "none" entry first; selecting an
	 * entry applies it at once.
	 */
	private void showIconsPackPicker() {
    	List<LXIconsPack> iconsPacks = LXIconsPack.getAvailableIconsPacks(this);
    	
    	// With no packs installed, a separate dialog is shown instead of the list.
    	if (iconsPacks.isEmpty()) {
			LaunchX.showNoIconsPackFoundDialog(this);
		} else {
			// "None" is put at index 0, so dialog positions match the array.
			iconsPacks.add(0, LXIconsPack.NONE_ICONS_PACK);
			final LXIconsPack[] iconsPacksArray = iconsPacks.toArray(new LXIconsPack[0]);
	    	
			final int bottomPadding = LXUtils.dpToPx(this, 8.0f);
			
			ListAdapter adapter = new ArrayAdapter<LXIconsPack>(this,
	                R.layout.iconspack_picker_dialog_item, R.id.text, iconsPacksArray) {
	                @Override
					public View getView(final int position, final View convertView, final ViewGroup parent) {
	                	View v = super.getView(position, convertView, parent);
	                	
	        			ImageView imageView = (ImageView) v.findViewById(R.id.image);
	        			
	        			// The array is captured by the adapter so each row reads its pack by
	        			// position.
	        			LXIconsPack iconsPack = iconsPacksArray[position];

	        			String themePackageName  = iconsPack.getPackageName();
	        			Drawable d = null;
	        			
            		    // The row icon is the pack application's icon; an unknown package leaves
            		    // the image empty.
            		    final PackageManager pm = getPackageManager();
            			try {
            				d = pm.getApplicationIcon(themePackageName);
            			} catch (PackageManager.NameNotFoundException e) { }
	        			imageView.setImageDrawable(d);

	        			TextView subTextView = (TextView) v.findViewById(R.id.text2);
	        			subTextView.setText(iconsPack.getDisplayTypeName());
	        			
	        			TextView textView = (TextView) v.findViewById(R.id.text);
	        			// The first row has no bottom padding on its title; every other row gets
	        			// 8dp.
	        			if (position == 0) {
	        				textView.setPadding(textView.getPaddingLeft(), textView.getPaddingTop(),
	        						textView.getPaddingRight(), 0);
	        			} else {
	        				textView.setPadding(textView.getPaddingLeft(), textView.getPaddingTop(),
	        						textView.getPaddingRight(), bottomPadding);
	        			}
	        			
	        			return v;
	                }
	        };
			
		    // The custom builder hosts the list adapter and three buttons.
		    CustomAlertDialogBuilder customBuilder = new CustomAlertDialogBuilder(LXWidgetEditor.this);
			customBuilder.setTitle("Select Icons Pack");
			customBuilder.setAdapter(adapter, new DialogInterface.OnClickListener() {
		         public void onClick(DialogInterface dialog, int which) {
		        	 // The "none" entry is turned back into null before being applied.
		        	 LXIconsPack iconsPack = iconsPacksArray[which];
		        	 if (iconsPack.getType() == LXIconsPack.TYPE_NONE) {
		        		 iconsPack = null;
		        	 }
		        	 updateSelectedIconsPack(iconsPack);
		        	 if (iconsPack != null) {
		        		 FlurryUtils.logAction("icons_pack_selected");
		        	 }
		         }
		    });
			customBuilder.setPositiveButton("Close", null);
			customBuilder.setNeutralButton("Get icons packs", new DialogInterface.OnClickListener() {
		         public void onClick(DialogInterface dialog, int which) {
		        	 LaunchX.launchMarketForIconsPacks(LXWidgetEditor.this);
		        	 dialog.dismiss();
		         }
		    });
			customBuilder.setNegativeButton("Help", new DialogInterface.OnClickListener() {
		         public void onClick(DialogInterface dialog, int which) {
		        	 showIconsPackHelp(false);
		         }
		    });
			customBuilder.setOnDismissListener_2(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) { }
			});
			customBuilder.show();
			
			// The first time, the help dialog opens on top of the picker until the user turns it
			// off.
			if (LXWidgetConfigure.isShowIconsPackHelp(this)) {
				showIconsPackHelp(true);
			}
		}
	}
	
	/**
	 * Explains icon packs; the cancellable form adds "Don't show again", stored through
	 * LXWidgetConfigure.setIsShowIconsPackHelp.
	 */
	private void showIconsPackHelp(boolean cancellable) {
		String msg = "Launch-X is compatible with icons packs for ADW Launcher, LauncherPro and Go Launcher."
			+ "<br /><br />"
			+ "<b>Note</b>: by applying an icons pack to a widget all the applications that have a matching icon in the icon pack will be changed, while the rest will remain untouched."
				+ "<br /><br />"
				+ "To set a custom icon for a single item go to 'Select widget items', click an item and choose 'Custom icon'.";
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Icons Packs Help");
		builder.setMessage(Html.fromHtml(msg));
		builder.setPositiveButton("Close", null);
		if (cancellable) {
			builder.setNegativeButton("Don't show again", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					LXWidgetConfigure.setIsShowIconsPackHelp(LXWidgetEditor.this, false);
				}
			});
		}
		AlertDialog alert = builder.create();
		alert.show();
	}
	
	/**
	 * Stores the background, rebuilds its one-row list, shows the color row only for the
	 * custom-color background and redraws.
	 */
	private void updateSelectedBackground(final int background) {
		if (mLoadedWidget != null) {
			mLoadedWidget.setBackground(background);
			
			ListView backgroundListView = (ListView) findViewById(R.id.launchx_widget_editor_background_listview);

    		List<Map<String, String>> data = new ArrayList<Map<String, String>>();
    		Map<String, String> map = new HashMap<String, String>();
			map.put("subtitle", LXWidgetResources.WIDGET_BG_DESCRIPTIONS_MAP.get(background));
			data.add(map);
			SimpleAdapter simpleAdapter = new SimpleAdapter(this, data,
					R.layout.launchx_widget_editor_background_row,
					new String[] {"subtitle"},
					new int[] {R.id.launchx_widget_editor_background_row_subtitle});
			backgroundListView.setAdapter(simpleAdapter);
			backgroundListView.setOnItemClickListener(new OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
					showBackgroundPicker();
				}
			});
			
			ListView backgroundColorListView = (ListView) findViewById(R.id.launchx_widget_editor_background_color_listview);
			View dividerView = findViewById(R.id.launchx_widget_editor_background_color_listview_divider);
			// Only the custom-color background uses a color, so only it shows the color row, which
			// is refreshed with the widget's current color.
			if (background == LXWidgetResources.WIDGET_BG_OLD_BACKGROUND) {
				backgroundColorListView.setVisibility(View.VISIBLE);
				dividerView.setVisibility(View.VISIBLE);
				updateSelectedBackgroundColor(mLoadedWidget.getBackgroundColor(), mLoadedWidget.useBackgroundColor());
			} else {
				backgroundColorListView.setVisibility(View.GONE);
				dividerView.setVisibility(View.GONE);
			}
			
			updateWidgetPreview();
		}
    }
    
    /**
     * Lists every background from LXWidgetResources.WIDGET_BACKGROUNDS in array order, so a dialog
     * position indexes that array directly.
     */
    private void showBackgroundPicker() {
    	List<Map<String, String>> data = new ArrayList<Map<String, String>>();
    	for (int background : LXWidgetResources.WIDGET_BACKGROUNDS) {
    		Map<String, String> itemMap = new HashMap<String, String>();
    		itemMap.put("title", LXWidgetResources.WIDGET_BG_DESCRIPTIONS_MAP.get(background));
    		itemMap.put("subtitle", LXWidgetResources.WIDGET_BG_SUBTITLES_MAP.get(background));
    		if (background != LXWidgetResources.WIDGET_BG_OLD_BACKGROUND) {
        		// Previews use opacity index 10; the custom-color entry has no preview image.
        		itemMap.put("image", "" + LXWidgetResources.getWidgetBackgroundDrawable(background, 10));
    		}
    		data.add(itemMap);
    	}
    	SimpleAdapter simpleAdapter = new SimpleAdapter(this, data,
    			R.layout.launchx_widget_editor_screens_mode_menu_row,
    			new String[] {"title", "subtitle", "image"},
    			new int[] {R.id.launchx_widget_editor_screens_mode_menu_row_title,
    					R.id.launchx_widget_editor_screens_mode_menu_row_subtitle,
    					R.id.launchx_widget_editor_screens_mode_menu_row_image});
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
    	builder.setTitle("Widget background");
    	builder.setAdapter(simpleAdapter, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Choosing the custom-color background always shows the warning, since the
				// non-cancellable form ignores the stored preference.
				int selectedBackground = LXWidgetResources.WIDGET_BACKGROUNDS[which];
				if (selectedBackground == LXWidgetResources.WIDGET_BG_OLD_BACKGROUND) {
					showCustomBackgroundWarning(false);
				}
				updateSelectedBackground(selectedBackground);
			}
		});
    	builder.setNegativeButton("Close", null);
    	AlertDialog alert = builder.create();
    	// Touching outside does not close the dialog.
    	alert.setCanceledOnTouchOutside(false);
    	alert.show();
    }
    
    /**
     * Stores the color, rebuilds the color row, tints its preview shape and records whether the
     * color is used, then redraws.
     */
    private void updateSelectedBackgroundColor(int backgroundColor, boolean useColor) {
		if (mLoadedWidget != null) {
			mLoadedWidget.setBackgroundColor(backgroundColor);
			
			ListView backgroundColorListView = (ListView) findViewById(R.id.launchx_widget_editor_background_color_listview);

    		List<Map<String, String>> data = new ArrayList<Map<String, String>>();
    		Map<String, String> map = new HashMap<String, String>();
			map.put("title", "Background color");
			data.add(map);
			SimpleAdapter simpleAdapter = new SimpleAdapter(this, data,
					R.layout.launchx_widget_editor_background_color_row,
					new String[] {"title"},
					new int[] {R.id.launchx_widget_editor_background_color_row_title});
			backgroundColorListView.setAdapter(simpleAdapter);
			backgroundColorListView.setOnItemClickListener(new OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
					showBackgroundColorPicker();
				}
			});
			
			// The preview image is assumed to hold a GradientDrawable, which is tinted with the
			// stored color.
			ImageView backgroundColorPreview = (ImageView)
				backgroundColorListView.getAdapter().getView(0, null, null).findViewById(R.id.launchx_widget_editor_background_color_row_colorpreview);
			GradientDrawable shpDrawable = (GradientDrawable) backgroundColorPreview.getDrawable();
			shpDrawable.setColor(mLoadedWidget.getBackgroundColor());
			
			// The flag is stored after the color so both are set before the redraw.
			mLoadedWidget.setUseBackgroundColor(useColor);
			
			updateWidgetPreview();
		}
	}
    
    /**
     * Opens the color picker and shows the warning about custom backgrounds right away.
     */
    private void showBackgroundColorPicker() {
    	LXColorPicker.OnColorChangedListener onColorChanged = new LXColorPicker.OnColorChangedListener() {
			@Override
			public void colorChanged(int color, boolean useColor) {
				// The picked RGB is kept but the alpha is always set to 120, so pure red becomes
				// (120, 255, 0, 0).
				int newColor = Color.argb(DEFAULT_BACKGROUND_COLOR_ALPHA, Color.red(color), Color.green(color),
						Color.blue(color));
				updateSelectedBackgroundColor(newColor, useColor);
			}
		};
		new LXColorPicker(this, onColorChanged, mLoadedWidget.getBackgroundColor(), mLoadedWidget.useBackgroundColor()).show();
		
		// The warning here is cancellable, so it appears only until the user declines it.
		showCustomBackgroundWarning(true);
    }
    
    private void showCustomBackgroundWarning(boolean cancellable) {
    	showCustomBackgroundWarning(cancellable, false);
    }
    
    /**
     * The firstStart form explains that the loaded widget already uses a custom color.
     */
    private void showCustomBackgroundWarning(boolean cancellable, boolean firstStart) {
    	// Non-cancellable calls always show; cancellable ones show only while the stored
    	// preference allows.
    	if (!cancellable || LXWidgetConfigure.isShowBackgroundWarning(this)) {
	    	String msg = "";
	    	// The opening sentence depends on whether this is a warning on load or on selection.
	    	if (firstStart) {
	    		msg += "This widget currently uses a custom colored background.<br />" +
	    				"It is recommended to switch to a 'themed' background, which you can find at the bottom of the 'Appearance options'.";
	    	} else {
	    		msg += "<b>IMPORTANT: </b>It is NOT recommended to use custom color backgrounds.";
	    	}
	    	msg += "<br /><br />" +
	    			"When using a custom background a lot of memory is needed (especially for large widgets). This can cause:<br /><br />" +
	    			"* Homescreen crashes<br />" +
	    			"* Slow widgets<br />" +
	    			"* Stucked widgets<br />" +
	    			"* Looks bad on large widgets (e.g. 4x2)<br />" +
	    			"<br />" +
	    			"If you are looking for a specific color please contact us and we'll try to add it as a 'themed' color.";
	    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    	builder.setTitle("Custom background");
			builder.setMessage(Html.fromHtml(msg));
			builder.setPositiveButton("Close", null);
			if (cancellable) {
				builder.setNegativeButton("Don't show again", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						LXWidgetConfigure.setShowBackgroundWarning(LXWidgetEditor.this, false);
					}
				});
			}            	        	        	
			builder.setIcon(R.drawable.ic_dialog_alert);
			AlertDialog alert = builder.create();
			alert.show();
    	}
    }
    
    /**
     * Shows the options that apply to the widget type: spacing and over-scroll for scrollable,
     * rows for stack, and rows, screen selection, landscape fitting and looping for normal.
     */
    private void updateWidgetTypeDependencies() {
		if (mLoadedWidget.isScrollable()) {
			findViewById(R.id.launchx_widget_editor_scrollable_vspacing_portrait_layout).setVisibility(View.VISIBLE);
			findViewById(R.id.launchx_widget_editor_scrollable_vspacing_landscape_layout).setVisibility(View.VISIBLE);
			findViewById(R.id.launchx_widget_editor_scrollable_overscroll_layout).setVisibility(View.VISIBLE);
			findViewById(R.id.launchx_widget_editor_screen_selection_method_layout).setVisibility(View.GONE);
			findViewById(R.id.launchx_widget_editor_number_of_rows_layout).setVisibility(View.GONE);
			findViewById(R.id.launchx_widget_editor_fit_items_landscape_layout).setVisibility(View.GONE);
			findViewById(R.id.launchx_widget_editor_carousel_looping_layout).setVisibility(View.GONE);
		} else
		if (mLoadedWidget.isStackWidget()) {
			findViewById(R.id.launchx_widget_editor_scrollable_vspacing_portrait_layout).setVisibility(View.GONE);
			findViewById(R.id.launchx_widget_editor_scrollable_vspacing_landscape_layout).setVisibility(View.GONE);
			findViewById(R.id.launchx_widget_editor_scrollable_overscroll_layout).setVisibility(View.GONE);
			findViewById(R.id.launchx_widget_editor_screen_selection_method_layout).setVisibility(View.GONE);
			findViewById(R.id.launchx_widget_editor_number_of_rows_layout).setVisibility(View.VISIBLE);
			findViewById(R.id.launchx_widget_editor_fit_items_landscape_layout).setVisibility(View.GONE);
			findViewById(R.id.launchx_widget_editor_carousel_looping_layout).setVisibility(View.GONE);
		} else {
			findViewById(R.id.launchx_widget_editor_scrollable_vspacing_portrait_layout).setVisibility(View.GONE);
			findViewById(R.id.launchx_widget_editor_scrollable_vspacing_landscape_layout).setVisibility(View.GONE);
			findViewById(R.id.launchx_widget_editor_scrollable_overscroll_layout).setVisibility(View.GONE);
			findViewById(R.id.launchx_widget_editor_screen_selection_method_layout).setVisibility(View.VISIBLE);
			findViewById(R.id.launchx_widget_editor_number_of_rows_layout).setVisibility(View.VISIBLE);
			findViewById(R.id.launchx_widget_editor_fit_items_landscape_layout).setVisibility(View.VISIBLE);
			findViewById(R.id.launchx_widget_editor_carousel_looping_layout).setVisibility(View.VISIBLE);
		}
		// if tablet hide landscape options
		if (LaunchXApplication.CONFIG_IS_TABLET) {
			findViewById(R.id.launchx_widget_editor_fit_items_landscape_layout).setVisibility(View.GONE);
		}
    }
    
    /**
     * Shown before the extra-large size is applied, until the user turns it off.
     */
    private void showHelpXLargeIconSizeIfNeeded() {
    	if (LXWidgetConfigure.isShowWidgetXLargeIconSizeHelp(this)) {
            String msg =
            	"<b>NOTE:</b> Large icons use more memory."
            		+ "<br /><br />"
            		+ "On some Launchers, if you create a widget with lots of icons it can happen that the widget will stop refreshing correctly, or that it will become unresponsive."
            		+ "<br /><br />"
            		+ "If you encounter such issues make sure to enable the option <b>'Widget Update Fix'</b> in the Launch-X preferences." +
            			"<br />Otherwise please consider <b>reducing the icons size</b> and/or <b>reducing the number of icons</b> visible on a single screen.";
            
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("X-Large Icons");
            builder.setMessage(Html.fromHtml(msg))
                   .setPositiveButton("Close", null);
            builder.setNegativeButton("Don't show again", new DialogInterface.OnClickListener() {
            	public void onClick(DialogInterface dialog, int which) {
            		LXWidgetConfigure.neverShowWidgetXLargeIconSizeHelp(LXWidgetEditor.this);
                }
            });
            
            AlertDialog alert = builder.create();
            alert.show();
    	}
    }
    
    /**
     * Widget size help; closing it in any way opens the size selector through the dismiss
     * listener.
     */
    private void showHelpWidgetSize(boolean cancellable) {
        String msg =
        	"<b>NOTE:</b> " +
        		"The selected widget size only applies to the Widget Preview. The real size of the widget is " +
        			"determined when actually adding it to the homescreen.<br />" +
        		"Also, if a widget is already on your homescreen it won't be automatically resized when the " +
        			"setting is changed here (unfortunately it's technically not possible).<br /><br />" +
        		"Please note that the widget size is independent of the widget number of icons and/or rows " +
        			"(e.g. you can have a 4x2 widget with 3 rows and 6 icons in each row).<br /><br />" +
        		"When creating small widgets (e.g. 3x1) various buttons might overlap. " +
        			"If this happens try removing some items from the widget, or switch to a larger widget size.<br /><br />" +
        		"If the Launcher you are using supports <b>resizable widgets</b> you will be able to change " +
        			"the size of the Launch-X widgets also after adding them to the homescreen. " +
        			"Otherwise you will have to remove them and re-add them by selecting the new desired size.";
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Widget size");
        builder.setMessage(Html.fromHtml(msg))
               .setPositiveButton("Close", null);
        if (cancellable) {
        	builder.setNegativeButton("Don't show again", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    LXWidgetConfigure.neverShowWidgetSizeHelp(LXWidgetEditor.this);
                }
            });
        }
        AlertDialog alert = builder.create();
		// Because of this listener, the help button in the selector ends up returning to the
		// selector.
		alert.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				showWidgetSizeSelector(false);
			}
		});
        alert.show();
    }
    
    /**
     * Opens the size list directly, or first shows the help once while the help preference is
     * still on.
     */
    private void showWidgetSizeSelector(boolean canShowWidgetSizeHelp) {
    	// Passing false skips the help, which avoids a loop when returning from the help dialog.
    	if (!canShowWidgetSizeHelp ||
    		!LXWidgetConfigure.isShowWidgetSizeHelp(this)) {
			List<Map<String, String>> data = new ArrayList<Map<String, String>>();
			for (int widgetSize : LXModes.WIDGET_SIZES) {
				Map<String, String> itemMap = new HashMap<String, String>();
				itemMap.put("title", LXModes.WIDGET_SIZE_ID_TO_TEXT_MAP.get(widgetSize));
				data.add(itemMap);
			}
			SimpleAdapter simpleAdapter = new SimpleAdapter(this, data,
					R.layout.launchx_widget_editor_widget_size_row,
					new String[] {"title", "subtitle"},
					new int[] {R.id.launchx_widget_editor_widget_size_row_title});

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("Widget Size");
			// Positions index LXModes.WIDGET_SIZES in the order the rows were built.
			builder.setAdapter(simpleAdapter, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					int widgetSize = LXModes.WIDGET_SIZES[which];
					updateSelectedWidgetSize(widgetSize);
					updateWidgetPreview();
				}
			});
			// The help opened from here has no "Don't show again" button.
			builder.setPositiveButton("Help", new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int id) {
	                showHelpWidgetSize(false);
	            }
	        });
			builder.setNegativeButton("Close", null);
			AlertDialog alert = builder.create();
			alert.show();
		} else {
			showHelpWidgetSize(true);
		}
    }
    
	/**
	 * Resets all three selection images, then marks the widget's method.
	 */
	private void updateSelectedScreenSelectionMethod() {
		mWidgetSelectScreenArrowsBtns_ImageView.setImageResource(R.drawable.widget_select_screen_arrows);
		mWidgetSelectScreenDirectBtns_ImageView.setImageResource(R.drawable.widget_select_screen_dots);
		mWidgetSelectScreenNone_ImageView.setImageResource(R.drawable.widget_select_screen_none);
		switch (mLoadedWidget.getScreenSelectionMethod()) {
			case LXModes.SCREEN_SELECTION_METHOD_ARROWS:{
				mWidgetSelectScreenArrowsBtns_ImageView.setImageResource(R.drawable.widget_select_screen_arrows_selected);
				break;
			}
			case LXModes.SCREEN_SELECTION_METHOD_DIRECT_BTNS:{
				mWidgetSelectScreenDirectBtns_ImageView.setImageResource(R.drawable.widget_select_screen_dots_selected);
				break;
			}
			case LXModes.SCREEN_SELECTION_METHOD_NONE:{
				mWidgetSelectScreenNone_ImageView.setImageResource(R.drawable.widget_select_screen_none_selected);
				break;
			}
		}
		// Looping is available only with arrow navigation.
		if (mLoadedWidget.getScreenSelectionMethod() == LXModes.SCREEN_SELECTION_METHOD_ARROWS) {
			mIsCarouselLoopingCheckBox.setEnabled(true);
		} else {
			mIsCarouselLoopingCheckBox.setEnabled(false);
		}
    }
	
	/**
	 * Resets all four size images, then marks the widget's size.
	 */
	private void updateSelectedIconsSize() {
		mWidgetIconsSizeSmall_ImageView.setImageResource(R.drawable.widget_icon_size);
		mWidgetIconsSizeMedium_ImageView.setImageResource(R.drawable.widget_icon_size);
		mWidgetIconsSizeLarge_ImageView.setImageResource(R.drawable.widget_icon_size);
		mWidgetIconsSizeXLarge_ImageView.setImageResource(R.drawable.widget_icon_size);
		switch (mLoadedWidget.getIconsSize()) {
			case LXModes.ICONS_SIZE_SMALL:{
				mWidgetIconsSizeSmall_ImageView.setImageResource(R.drawable.widget_icon_size_selected);
				break;
			}
			case LXModes.ICONS_SIZE_MEDIUM:{
				mWidgetIconsSizeMedium_ImageView.setImageResource(R.drawable.widget_icon_size_selected);
				break;
			}
			case LXModes.ICONS_SIZE_LARGE:{
				mWidgetIconsSizeLarge_ImageView.setImageResource(R.drawable.widget_icon_size_selected);
				break;
			}
			case LXModes.ICONS_SIZE_XLARGE:{
				mWidgetIconsSizeXLarge_ImageView.setImageResource(R.drawable.widget_icon_size_selected);
				break;
			}
		}
	}
	
	/**
	 * Rebuilds the icon count selectors from LXModes.NUMBERS_OF_ICONS and highlights the widget's
	 * count, which must be one of those values for setNumberOfIcons to find its selector.
	 */
	private void updateNumberOfIconsView() {
		ViewGroup numberOfIconsLayout = (LinearLayout) findViewById(R.id.launchx_widget_editor_number_of_icons_group_layout);
		numberOfIconsLayout.removeAllViews();
    	mWidgetNumberOfIconsTextViews = new HashMap<Integer, TextView>();
		// Each selector is wrapped in an equally weighted layout so the values spread evenly.
		for (final Integer currNumIcons : LXModes.NUMBERS_OF_ICONS) {
			SelectableTextView tv = new SelectableTextView(this);
			tv.setText(currNumIcons + "");
			tv.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (mLoadedWidget != null) {
						boolean setNumIcons = true;
						// free version: limit to 5 icons
						if (currNumIcons > 5) {
							// Counts above 5 are refused with the feature dialog and the current
							// count stays.
							LaunchX.showFeatureProDialog(LXWidgetEditor.this);
							setNumIcons = false;
						}
						if (setNumIcons) {
							setNumberOfIcons(currNumIcons);
							updateWidgetPreview();
						}
					}
				}
			});
			// Keyed by count so setNumberOfIcons can find the view to highlight.
			mWidgetNumberOfIconsTextViews.put(currNumIcons, tv);
			
			LinearLayout ll = new LinearLayout(this);
			ll.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1));
			ll.setGravity(Gravity.CENTER);
			ll.addView(tv);
			numberOfIconsLayout.addView(ll);
		}
		// Stores the widget's own count again and highlights it.
		setNumberOfIcons(mLoadedWidget.getNumberOfIcons());
	}
	
	/**
	 * Stores the count and highlights only its selector.
	 */
	private void setNumberOfIcons(int numberOfIcons) {
		mLoadedWidget.setNumberOfIcons(numberOfIcons);
		Collection<TextView> textViews = mWidgetNumberOfIconsTextViews.values();
		for (TextView textView : textViews) {
			textView.setSelected(false);
		}
		// Looks up the selector by value, so the count must be a key of the map.
		mWidgetNumberOfIconsTextViews.get(numberOfIcons).setSelected(true);
	}
	
	/**
	 * Builds selectors for 1 to LXModes.MAX_NUMBERS_OF_ROWS; values above 3 are refused with the
	 * feature dialog.
	 */
	private void updateNumberOfRowsView() {
		ViewGroup numberOfRowsLayout = (LinearLayout) findViewById(R.id.launchx_widget_editor_number_of_rows_group_layout);
		numberOfRowsLayout.removeAllViews();
    	mWidgetNumberOfRowsTextViews = new HashMap<Integer, TextView>();
		// Row values start at 1, unlike the array-driven icon counts.
		for (int i = 1; i <= LXModes.MAX_NUMBERS_OF_ROWS; i++) {
			final int currNumRows = i;
			SelectableTextView tv = new SelectableTextView(this);
			tv.setText(currNumRows + "");
			tv.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (mLoadedWidget != null) {
						boolean setNumberOfRows = true;
						// free version: limit to 3 rows
						if (currNumRows > 3) {
							LaunchX.showFeatureProDialog(LXWidgetEditor.this);
							setNumberOfRows = false;
						}
						if (setNumberOfRows) {
							setNumberOfRows(currNumRows);
							updateWidgetPreview();
						}
					}
				}
			});
			mWidgetNumberOfRowsTextViews.put(currNumRows, tv);
			
			LinearLayout ll = new LinearLayout(this);
			ll.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1));
			ll.setGravity(Gravity.CENTER);
			ll.addView(tv);
			numberOfRowsLayout.addView(ll);
		}
		// Highlights the widget's current row count, which must lie within the built range.
		setNumberOfRows(mLoadedWidget.getNumberOfRows());
	}
	
	private void setNumberOfRows(int numberOfRows) {
		mLoadedWidget.setNumberOfRows(numberOfRows);
		Collection<TextView> textViews = mWidgetNumberOfRowsTextViews.values();
		for (TextView textView : textViews) {
			textView.setSelected(false);
		}
		mWidgetNumberOfRowsTextViews.get(numberOfRows).setSelected(true);
	}
	
    /**
     * Copies every widget setting into the controls, then opens the render gate and, when asked,
     * inflates and draws the preview.
     */
    private void updateWidgetDataViews(boolean updateInflateWidgetPreview) {
    	// Closed first so the listener callbacks fired by setChecked and setProgress below do not
    	// redraw.
    	mShouldUpdateViews = false;
    	
    	// A failed load leaves the widget null, and the editor then closes.
    	if (mLoadedWidget == null) {
    		finish();
    	} else {
    		// A new widget keeps the name field's layout default.
    		if (!mCreatingNewWidget) {
    			mWidgetNameEditText.setText(mLoadedWidget.getName());
    		}
    		// Widgets with the custom-color background are moved to a themed one: no color or zero
    		// opacity becomes the black gradient, and a pure black color (alpha ignored) becomes
    		// plain black.
    		if (mLoadedWidget.getBackground() == LXWidgetResources.WIDGET_BG_OLD_BACKGROUND) {
        		if (!mLoadedWidget.useBackgroundColor() ||
        			mLoadedWidget.getBackgroundOpacityIndex() == 0) {
        			mLoadedWidget.setBackground(LXWidgetResources.WIDGET_BG_BLACK_GRAD);
        		} else
        		if (mLoadedWidget.useBackgroundColor()) {
        			// Any other color keeps the custom background and shows the first-start
        			// warning.
        			if (Color.red(mLoadedWidget.getBackgroundColor()) == 0 &&
        				Color.green(mLoadedWidget.getBackgroundColor()) == 0 &&
        				Color.blue(mLoadedWidget.getBackgroundColor()) == 0) {
        				mLoadedWidget.setBackground(LXWidgetResources.WIDGET_BG_BLACK);
        			} else {
        				showCustomBackgroundWarning(true, true);
        			}
        		}
        	}
    		
    		// Size comes first because it inflates the preview layout used by later steps.
    		updateSelectedWidgetSize(mLoadedWidget.getWidgetSize());
    		updateSelectedIconsSize();
    		updateSelectedIconsPack(mLoadedWidget.getIconsPack());
    		updateNumberOfIconsView();
    		updateNumberOfRowsView();
    		updateSelectedScreenSelectionMethod();
    		// The color is applied before the background so the background step can show a filled
    		// color row.
    		updateSelectedBackgroundColor(mLoadedWidget.getBackgroundColor(), mLoadedWidget.useBackgroundColor());
    		updateSelectedBackground(mLoadedWidget.getBackground());
    		mShowItemsNamesCheckBox.setChecked(mLoadedWidget.isShowItemsNames());
    		mShowItemsNamesBackgroundCheckBox.setChecked(mLoadedWidget.isShowItemsNamesBackground());
    		mShowWidgetSettingsBtnCheckBox.setChecked(mLoadedWidget.isShowWidgetSettingsBtn());
    		mIsCarouselLoopingCheckBox.setChecked(mLoadedWidget.isCarouselLooping());
    		mFitItemsLandscapeCheckBox.setChecked(mLoadedWidget.fitItemsLandscape());
    		updateWidgetTypeDependencies();
    		// With the type already stored, this only marks the selector; the preview is inflated
    		// below.
    		setWidgetType(mLoadedWidget.getWidgetType());
    		
    		// setProgress fires no callback when the value is unchanged, so the labels are updated
    		// explicitly afterwards.
    		int backgroundOpacityIndex = mLoadedWidget.getBackgroundOpacityIndex();
    		mBackgroundOpacitySeekBar.setProgress(backgroundOpacityIndex);
    		mButtonsOpacitySeekBar.setProgress(mLoadedWidget.getButtonsOpacityIndex());
    		
    		// Refreshes both labels and re-stores the percentages derived from the indexes.
    		updateSelectedBackgroundOpacity(backgroundOpacityIndex);
    		updateSelectedButtonsOpacity(mLoadedWidget.getButtonsOpacityIndex());
    		
    		mScrollableVerticalSpacingPortraitSeekBar.setProgress(mLoadedWidget.getScrollableVerticalSpacingPortrait());
    		mScrollableVerticalSpacingLandscapeSeekBar.setProgress(mLoadedWidget.getScrollableVerticalSpacingLandscape());
    		
    		mScrollableShowOverscrollCheckBox.setChecked(mLoadedWidget.isScrollableShowOverscroll());
    		
    		// Listeners may redraw from here on.
    		mShouldUpdateViews = true;
    		
    		// The orientation update must come before the preview draw, as
    		// updateBasedOnOrientation requires.
    		if (updateInflateWidgetPreview) {
    			int orientation = getResources().getConfiguration().orientation;
    			updateBasedOnOrientation(orientation);
    			updateWidgetPreview();
    			// Existing widgets open the appearance panel on tablets in landscape.
    			if (!mCreatingNewWidget &&
    				LaunchXApplication.CONFIG_IS_TABLET &&
    				orientation == Configuration.ORIENTATION_LANDSCAPE) {
    				setAppearanceOptionsVisible(true);
    			}
    		}
    		
    		if (SdkReflect.isAtLeastEclair()) {
    			// re-enable scrollbars fading after a delay
    			// set via reflection since it's not available before Eclair
    			if (mScrollFadingTimer != null) {
    				mScrollFadingTimer.cancel();
    			}
    			// The previous task is cancelled so only one re-enable is pending; it runs 2000ms
    			// later and ignores any failure.
    			mScrollFadingTimer = new Timer();
    			mScrollFadingTimer.schedule(new TimerTask() {
					public void run() {
						ScrollView widgetEditorScrollView = (ScrollView) findViewById(R.id.launchx_widget_editor_scroll_view);
						try {
		        			Method setScrollbarFadingMethod = ScrollView.class.getMethod("setScrollbarFadingEnabled", new Class[] {boolean.class});
		        			setScrollbarFadingMethod.invoke(widgetEditorScrollView, new Object[] {true});
		        		}
		        		catch (Exception e) {}
					}
				}, 2000);
    		}
    	}
    }
    
    /**
     * Finds the widget from, in order, the soft-reference map by key, the provider's memory cache,
     * or the database, then registers it under a new key; it runs on the loader's background
     * thread.
     */
    private void loadWidget() {
    	// A map entry is used only if it still exists and has the same id, which protects against
    	// a stale key after onNewIntent.
    	if (mLoadedWidgetKey != INVALID_WIDGET_KEY) {
    		mLoadedWidget = LXWidgetEditor.getLXWidget(mLoadedWidgetKey);
    		// On mismatch both the key and the widget are cleared so the next sources are tried.
    		if (mLoadedWidget != null &&
    			mLoadedWidget.getId() != mWidgetId) {
    			mLoadedWidgetKey = INVALID_WIDGET_KEY;
    			mLoadedWidget = null;
    		}
    	}
    	
    	// The provider's memory cache is keyed by widget id.
    	if (mLoadedWidget == null) {
    		mLoadedWidget = LXWidgetProviderMain.getMemoryCacheWidget(mWidgetId);
    	}
    	
    	// A cached widget refreshes its item list only when it has cached items.
    	if (mLoadedWidget != null) {
    		if (mLoadedWidget.hasCachedItems()) {
    			mLoadedWidget.updateFilledItemsList(this);
    		}
    	} else {
    		// A database load always refreshes its item list; when the row is missing the method
    		// returns with the widget null and the key unchanged.
    		mLoadedWidget = LXWidget.getWidgetFromDb(this, mWidgetId);
    		if (mLoadedWidget == null) {
    			return;
    		}
        	mLoadedWidget.updateFilledItemsList(this);
    	}
        // Each successful load gets a fresh key, which onSaveInstanceState then stores.
        mLoadedWidgetKey = putLXWidget(mLoadedWidget);
    }
    
    /**
     * Writes the widget row, replaces its items, updates the widget cache and then handles the
     * icon cache on disk; it runs on SaveWidgetTask's background thread.
     */
    private void saveWidget() {
    	String widgetNameTemp = mWidgetNameEditText.getText().toString();
    	// A blank or whitespace-only name falls back to a default name.
    	if (widgetNameTemp.trim().equals("")) {
    		widgetNameTemp = "Launch-X Widget";
    	}
    	final String widgetName = widgetNameTemp;
    	mLoadedWidget.setName(widgetName);
    	// The widget row is written before the items.
    	WidgetsDb.updateWidget(this, mLoadedWidget);

    	// items
    	WidgetsItemsDb widgetsItemsDb = new WidgetsItemsDb(this);
    	widgetsItemsDb.open();
    	// Items are replaced wholesale, deleted and then re-added in list order, so the stored
    	// order is the order after any drags.
    	widgetsItemsDb.deleteItems(mWidgetId);
    	widgetsItemsDb.addWidgetItems(mWidgetId, mLoadedWidget.getItemsList());
    	widgetsItemsDb.close();
    	
    	// Called after the row and items are written.
    	WidgetsCacheDb.cacheWidgetIfNeeded(this, mLoadedWidget);
    	
    	// With the disk icon cache enabled, scrollable widgets have their stored icons deleted and
    	// other widgets have them written.
    	if (LXSettings.isDiskIconsCacheEnabled(this)) {
    		if (mLoadedWidget.isScrollable()) {
    			LXWidget.deleteIconsOnDisk(this, mLoadedWidget.getId());
    		} else {
    			mLoadedWidget.saveIconsOnDisk(this);
    		}
    	}
    }
    
    private class LoadWidgetTask extends AsyncTask<Void, Void, Void> {
		/**
		 * Loads the widget on a background thread; onPostExecute fills the controls on the main
		 * thread.
		 */
		@Override
		protected Void doInBackground(Void... arg0) {
			loadWidget();
			return null;
		}
		
		/**
		 * Any earlier dialog is dismissed first; the field may still be null, and the exception
		 * from that is ignored.
		 */
		@Override 
		protected void onPreExecute() {
			// Dismiss errors, including the null case, are ignored.
			try {
				mProgressDialog.dismiss();
			} catch (Exception e) { }
			// New widgets load without a dialog because their row was just inserted.
			if (!mCreatingNewWidget) {
	    		mProgressDialog = new LXProgressDialog(LXWidgetEditor.this);
				mProgressDialog.setMessage("Loading Widget..");
				mProgressDialog.setCancelable(false);
				mProgressDialog.show();
	    	}
		}
		
		/**
		 * Fills all controls, draws the preview or finishes when loading failed, then closes the
		 * dialog.
		 */
		@Override
		protected void onPostExecute(Void result) {
			updateWidgetDataViews(true);
			try {
				mProgressDialog.dismiss();
			} catch (Exception e) { }
		}

	}
    
    /**
     * Saves in the background, reports a state change to update the dialog text, refreshes every
     * widget bound to this id, then returns the id as RESULT_OK and finishes.
     */
    private class SaveWidgetTask extends AsyncTask<Void, Integer, Void> {
    	private final int STATE_UPDATING_WIDGETS = 1;

		/**
		 * Saving must finish before the widgets bound to the id are refreshed.
		 */
		@Override
		protected Void doInBackground(Void... arg0) {
	    	saveWidget();
	    	// Posts the state to onProgressUpdate, which runs on the main thread and updates the
	    	// dialog message.
	    	publishProgress(STATE_UPDATING_WIDGETS);
	    	LXWidgetProviderMain.updateAllWidgetsBoundToId(LXWidgetEditor.this, mWidgetId, true);
			return null;
		}
		
		/**
		 * Only the updating state is known; other values change nothing.
		 */
		@Override
		protected void onProgressUpdate(Integer... values) {
			int state = values[0];
			switch (state) {
			case STATE_UPDATING_WIDGETS: {
				try {
					mProgressDialog.setMessage("Updating Widgets..");
				} catch (Exception e) { }
				break;
			}
			}
		}
        
		/**
		 * The dialog cannot be cancelled, so the user waits for the save to finish.
		 */
		@Override 
		protected void onPreExecute() {
			try {
				mProgressDialog.dismiss();
			} catch (Exception e) { }
    		mProgressDialog = new LXProgressDialog(LXWidgetEditor.this);
			mProgressDialog.setMessage("Saving Widget..");
			mProgressDialog.setCancelable(false);
			mProgressDialog.show();
		}
		
		/**
		 * The result carries the id so the caller knows which widget was saved.
		 */
		@Override
		protected void onPostExecute(Void result) {
			try {
				mProgressDialog.dismiss();
			} catch (Exception e) { }
			Intent resultIntent = new Intent();
			resultIntent.putExtra(EXTRA_WIDGET_ID, mWidgetId);
			// The result is set before finishing.
			setResult(RESULT_OK, resultIntent);
			
			// The widget reference is dropped before finishing; the soft-reference map entry keeps
			// only a collectable reference.
			mLoadedWidget = null;
			System.gc();
			
			finish();
		}
    }

    /**
     * One grid cell per item, built from the widget's current icon size, pack, name flags and
     * vertical spacing.
     */
    private class WidgetGridViewAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			// The count follows the items list, so the grid must be invalidated after the list
			// changes.
			return mLoadedWidget.getItemsList().size();
		}
		@Override
		public Object getItem(int position) {
			// Items are not exposed through getItem and every id is 0.
			return null;
		}
		@Override
		public long getItemId(int position) {
			return 0;
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view;
			// Recycled cells are reused; every field is reset below, so a cell never keeps another
			// item's content.
			if (convertView == null) {
				// inflate a new view
		        view = mLayoutInflater.inflate(R.layout.scrollable_grid_element_with_names, null);
			} else {
				// reuse the recycled view
				view = convertView;
			}
			
			// Both spacer views are 1px wide and as tall as the stored portrait and landscape
			// spacing values.
			ImageView portraitSpacingImageView = (ImageView) view.findViewById(R.id.scrollableWidgetVerticalSpacingPortraitImageView);
			ImageView landscapeSpacingImageView = (ImageView) view.findViewById(R.id.scrollableWidgetVerticalSpacingLandscapeImageView);
			portraitSpacingImageView.setLayoutParams(new LinearLayout.LayoutParams(1, mLoadedWidget.getScrollableVerticalSpacingPortrait()));
			landscapeSpacingImageView.setLayoutParams(new LinearLayout.LayoutParams(1, mLoadedWidget.getScrollableVerticalSpacingLandscape()));

			TextView itemName = (TextView) view.findViewById(R.id.scrollable_grid_element_name);
            ImageView itemIcon = (ImageView) view.findViewById(R.id.scrollable_grid_element_icon);
            // Items are read by the grid position, which is the index in the widget's list.
            itemName.setText(mLoadedWidget.getItemsList().get(position).getDisplayName());
            itemIcon.setImageBitmap(mLoadedWidget.getItemsList().get(position).getDisplayIcon(LXWidgetEditor.this, mLoadedWidget.getIconsSize(), mLoadedWidget.getIconsPack()));
            
            // Name visibility and background are read from the widget, not from the checkboxes.
            if (mLoadedWidget.isShowItemsNames()) {
				itemName.setVisibility(View.VISIBLE);
				if (mLoadedWidget.isShowItemsNamesBackground()) {
					itemName.setBackgroundResource(R.drawable.rounded_rectangle);
				} else {
					itemName.setBackgroundResource(0);
				}
			} else {
				itemName.setVisibility(View.GONE);
			}
            
			return view;
		}
    }
    
    /**
     * One stack page per widget screen; each page holds rows of item views built from scratch.
     */
    private class WidgetStackViewAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			// The page count is the widget's screen count.
			return mLoadedWidget.getNumberOfScreens();
		}
		@Override
		public Object getItem(int position) {
			return null;
		}
		@Override
		public long getItemId(int position) {
			return position;
		}
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			View view;
			if (convertView == null) {
				// inflate a new view
				view = mLayoutInflater.inflate(R.layout.h_widget_base, null);
			} else {
				// reuse the recycled view
				view = convertView;
			}

			// Tagging the page with its screen index lets the stack touch listener know which
			// positions the page shows.
			view.setTag(position);
			ViewGroup rowsViewGroup = (ViewGroup) view.findViewById(R.id.h_widget_rows);
			// Rows are rebuilt on every call, so recycled pages never keep old items.
			rowsViewGroup.removeAllViews();
			
			int widgetNumberOfRows = mLoadedWidget.getNumberOfRows();
			int widgetNumberOfIcons = mLoadedWidget.getNumberOfIcons();
			int widgetIconsSize = mLoadedWidget.getIconsSize();
			LXIconsPack widgetIconsPack = mLoadedWidget.getIconsPack();
			boolean widgetShowItemsNames = mLoadedWidget.isShowItemsNames();
			boolean widgetShowItemsNamesBackground = mLoadedWidget.isShowItemsNamesBackground();
			
			Bitmap dummyIcon = LXWidgetProviderMain.getDummyIcon(LXWidgetEditor.this, widgetIconsSize);
			
			for (int row = 0; row < widgetNumberOfRows; row++) {
				ViewGroup rowViewGroup = (ViewGroup) mLayoutInflater.inflate(R.layout.inc_h_widget_row, null);
				rowViewGroup.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1));
				
				// Each row holds the items for this screen and row, up to one per icon slot.
				List<LXItem> widgetItemsList = mLoadedWidget.getWidgetItemsForScreenAndRow(position, row, widgetNumberOfIcons, widgetNumberOfRows);
				int widgetItemsLength = widgetItemsList.size();
				
				/** Cells, Icons & Names & Layout items */
				for (int col = 0; col < widgetNumberOfIcons; col++) {
					ViewGroup itemView = (ViewGroup) mLayoutInflater.inflate(R.layout.inc_h_widget_item, null);
					itemView.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1));
					View itemLayout   = itemView.findViewById(R.id.h_widget_item_layout);
					View itemBg       = itemView.findViewById(R.id.h_widget_item);
					ImageView itemIcon   = (ImageView) itemView.findViewById(R.id.h_widget_item_icon);
					TextView itemName = (TextView   ) itemView.findViewById(R.id.h_widget_item_name);
					
					// Filled slots show the item and carry a drag tag; empty slots become
					// invisible with the placeholder icon and the name "Empty".
					if (col < widgetItemsLength) {
						LXItem lxItem = widgetItemsList.get(col);
						itemIcon.setImageBitmap(lxItem.getDisplayIcon(LXWidgetEditor.this, widgetIconsSize, widgetIconsPack));
						if (widgetShowItemsNames) {
							itemName.setText(lxItem.getDisplayName());
							if (widgetShowItemsNamesBackground) {
								itemName.setBackgroundResource(R.drawable.rounded_rectangle);
							} else {
								itemName.setBackgroundResource(0);
							}
						}
						itemLayout.setVisibility(View.VISIBLE);
						// Absolute list position: screen 1, row 1, column 2 with 4 icons and 2
						// rows gives 8 + 4 + 2 = 14, tagged "p14".
						final int itemPos = (position * widgetNumberOfIcons * widgetNumberOfRows) + (row * widgetNumberOfIcons) + col;
						itemBg.setTag("p" + itemPos);
						// A long press starts a stack drag by setting the static drag flag and
						// source position; the stack touch listener takes it from there.
						itemBg.setOnLongClickListener(new OnLongClickListener() {
							@Override
							public boolean onLongClick(View view) {
								isDraggingItem = true;
								dragFromItemPosition = itemPos;
								return true;
							}
						});
					} else {
						// Invisible empty slots keep the row's spacing.
						itemIcon.setImageBitmap(dummyIcon);
						itemLayout.setVisibility(View.INVISIBLE);
						itemName.setText("Empty");
					}
					
					if (widgetShowItemsNames) {
						itemName.setVisibility(View.VISIBLE);
					} else {
						itemName.setVisibility(View.GONE);
					}
					
					rowViewGroup.addView(itemView);
				}
				
				rowsViewGroup.addView(rowViewGroup);
			}
			
			// Each page gets the same background as the main preview.
			updateWidgetPreviewWidgetBackground(view);
			
			return view;
		}
    }
}
