/*
 * Main screen of the widget app: it shows the stored widgets in a grid and sends the user to the
 * widget editor to add or edit one, reading the outcome back in onActivityResult. It also hosts
 * the options and context menus, backup and restore of the widget databases, and a set of static
 * dialog helpers. On launch, onCreate runs one-time steps chosen by first-run and first-run-update
 * flags in LXWidgetConfigure. Info dialogs are chained through dismiss listeners, so closing one
 * can open the next: disk-caching notice, newsletter, app ad. Three inner AsyncTasks share the
 * activity's mProgressDialog field, each replacing it in onPreExecute and dismissing it in
 * onPostExecute.
 */
package net.norsano.android.launchx.free;

import android.app.Activity;
import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Contacts;
import android.text.Html;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.RemoteViews;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.valsatro.lib.utils.AppAd;
import com.valsatro.lib.utils.CustomAlertDialogBuilder;
import com.valsatro.lib.utils.ValsaTroUtils;
import com.valsatro.lib.utils.FlurryUtils;
import com.valsatro.lib.utils.Market;
import com.valsatro.lib.utils.ResourceImageGetter;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.norsano.android.launchx.free.components.LXProgressDialog;
import net.norsano.android.launchx.free.db.ContactsDb;
import net.norsano.android.launchx.free.db.InstalledApplicationsDb;
import net.norsano.android.launchx.free.db.LXApplication;
import net.norsano.android.launchx.free.db.LXContact;
import net.norsano.android.launchx.free.db.LXItem;
import net.norsano.android.launchx.free.db.LXWidget;
import net.norsano.android.launchx.free.db.WidgetsCacheDb;
import net.norsano.android.launchx.free.reflection.H;
import net.norsano.android.launchx.free.reflection.SdkReflect;
import net.norsano.android.launchx.free.utils.EmailValidator;
import net.norsano.android.launchx.free.utils.LXBackupManager;
import net.norsano.android.launchx.free.utils.LXBackupManager.BackupResult;
import net.norsano.android.launchx.free.utils.LXUtils;
import net.norsano.android.launchx.free.utils.NewsletterUtils;
import net.norsano.android.launchx.free.widget.LXModes;
import net.norsano.android.launchx.free.widget.LXWidgetConfigure;
import net.norsano.android.launchx.free.widget.LXWidgetProviderMain;

/**
 * Only one grid adapter is live at a time. Each updateWidgetsList call replaces mWidgetAdapter,
 * and editor results, context actions and the restore progress step all act on whichever adapter
 * is current.
 */
public class LaunchX extends Activity
{
    /**
     * Log tag used when the newsletter dialog layout tweak fails.
     */
    public static final String TAG = "LaunchX";
    public static final String SPEED_TAG = "LaunchX_SPD";

    public static final boolean RELEASE_MODE_PRO                = false;
    public static final boolean RELEASE_MODE_FREE               = true;

    public static final boolean RELEASE_SAMSUNGAPPS             = false;
    public static final boolean RELEASE_AMAZON                  = false;
    public static final boolean RELEASE_ANDROIDPIT              = false;
    /**
     * Passed to Market.getDisplayText to name the store in the icons-pack dialog and in the
     * changelog text.
     */
    public static final String MARKET_CODE                      = "GO";

    public static final boolean CAN_EXPIRE                          = false;
    public static final boolean EXPIRE_MODE_PIRATE                  = false;
    /**
     * Eight days in milliseconds: 8 × 86,400,000 = 691,200,000.
     */
    public static final long EXPIRE_MODE_PIRATE_LENGTH              = 8 * (1000 * 60 * 60 * 24); // 8 days
    public static final long EXPIRE_DATE                            = 0;

    public static final int RELEASE_MODE_FREE_MAX_WIDGET_ITEMS      = 35;
    /**
     * Only shown as text in showFeatureProDialog; these are display strings, not parsed amounts.
     */
    public static final String LAUNCHX_PRICE_EUR                    = "1.49 EUR";
    public static final String LAUNCHX_PRICE_USD                    = "1.99 USD";

    public static final boolean RELEASE_REVIEW          = false;

    public static final boolean LOG_DEBUG               = false;

    public static final boolean SIMULATE_FIRST_RUN          = false;

    public static final boolean SIMULATE_FIRST_RUN_UPDATE   = false;

    /**
     * Context-menu ids (10–13), options-menu ids (30–34) and editor request codes (20–21) sit in
     * separate ranges. Each group is matched by value in its own callback, so new ids only need to
     * be unique within their group.
     */
    public static final int CONTEXT_MENU_DELETE_WIDGET      =   10;
    public static final int CONTEXT_MENU_EDIT_WIDGET        =   11;
    public static final int CONTEXT_MENU_UPDATE_WIDGET      =   12;
    public static final int CONTEXT_MENU_WIDGET_INFO        =   13;

    public static final int MENU_CREATE_WIDGET              =   30;
    public static final int MENU_ABOUT                      =   31;
    public static final int MENU_GET_PRO                    =   32;
    public static final int MENU_BACKUP_RESTORE             =   33;
    public static final int MENU_SETTINGS                   =   34;

    /**
     * startWidgetEditorActivity(long) picks ADD for a new widget and EDIT for an existing id, and
     * onActivityResult branches on the same two values.
     */
    public static final int REQUEST_CODE_WIDGET_EDITOR_ADD  =   20;
    public static final int REQUEST_CODE_WIDGET_EDITOR_EDIT =   21;

    public static final String FLURRY_API_KEY               = "YOUR_FLURRY_API_KEY";

    /**
     * Static, so a mark made from anywhere in the process is seen by whichever LaunchX instance
     * resumes next; onResume consumes it.
     */
    private static boolean shouldRefreshWidgetsList         = false;
    /**
     * Shared by every newsletter dialog. It is set true when a dialog opens and cleared by Ok,
     * Never and the close-only mode. If it is still true on dismiss (Not now, back), the dismissal
     * is recorded as a "not now" timestamp.
     */
    private static boolean sNewsletterDialogConsiderAsNotNowButton = false;

    /**
     * Grid of stored widgets; its empty view is the placeholder layout set in onCreate.
     */
    private GridView mWidgetsListView;
    /**
     * Rebuilt from the database by updateWidgetsList; editor results and context actions update it
     * in place instead of reloading.
     */
    private LXWidgetAdapter mWidgetAdapter;

    /**
     * Written by the onPreExecute of BackupTask, RestoreTask and UpdateWidgetTask and dismissed in
     * their onPostExecute, so a task started later replaces the reference held for an earlier one.
     */
    private LXProgressDialog mProgressDialog;
    /**
     * Kept from onCreateOptionsMenu so the menu can be cleared and rebuilt on orientation changes.
     */
    private Menu mOptionsMenu;

    /**
     * One day is 86,400,000 ms; the interval below is five of them, 432,000,000 ms.
     */
    public static final long DAU_PRO_SHOW_FIRST_AD_AFTER_MS = 1000 * 60 * 60 * 24;
    public static final long DAU_SHOW_AD_EVERY_MS           = DAU_PRO_SHOW_FIRST_AD_AFTER_MS * 5;

    /**
     * The first factor is cast to long so the product is computed in long arithmetic: 1000 × 60 ×
     * 60 × 24 × 7 = 604,800,000 ms.
     */
    public static final long NEWSLETTER_SUBSCRIPTION_REMINDER_MS        = ((long) 1000) * 60 * 60 * 24 * 7;
    /**
     * Sentinels stored in place of the "not now" timestamp. 0 means no choice was recorded yet,
     * and -1 means the user picked Never. Real timestamps are current-time millis, so they never
     * collide with either.
     */
    public static final long NEWSLETTER_SUBSCRIPTION_NOT_INITIALIZED    = 0;
    public static final long NEWSLETTER_SUBSCRIPTION_NEVER              = -1;

    /**
     * Needs no instance; the refresh runs only when some LaunchX instance next passes through
     * onResume.
     */
    public static void markShouldRefreshWidgetsList()
    {
        shouldRefreshWidgetsList = true;
    }

    /**
     * Starts the analytics session for each visible period; onStop ends it.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        // Start Flurry session
        FlurryUtils.startSession(this);
    }

    /**
     * Refreshes the grid only when some code marked it stale while this screen was not in front.
     */
    @Override
    protected void onResume()
    {
        super.onResume();

        if (shouldRefreshWidgetsList)
        {
            // Cleared before the rebuild, so a mark set during the rebuild survives for the next
            // resume instead of being lost.
            shouldRefreshWidgetsList = false;
            updateWidgetsList();
        }
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // End Flurry session
        FlurryUtils.endSession(this);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
    }

    /**
     * Order matters here. The grid and its context menu are set up first. Then exactly one of the
     * first-run or first-run-update paths may open its dialog chain. Then the contacts lookup keys
     * are refreshed, the newsletter reminder is checked, and the ad dialog is shown only when
     * neither startup dialog was opened.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Start Flurry session
        FlurryUtils.startSession(this);

        // Must come before any findViewById below, or those lookups return null.
        setContentView(R.layout.launchx_main);

        ((TextView) findViewById(R.id.title_bar_sub_text)).setText("Widgets");

        mWidgetsListView = (GridView) findViewById(R.id.widgets_list);
        // With zero stored widgets the grid hides itself and the empty layout is shown instead.
        mWidgetsListView.setEmptyView(findViewById(R.id.launchx_main_empty_layout));

        // The grid is populated before registerForContextMenu, so a long press on any row reaches
        // onCreateContextMenu.
        updateWidgetsList();
        registerForContextMenu(mWidgetsListView);

        // Record whether a startup dialog opened, so the ad dialog at the end never stacks on top
        // of About or What's new.
        boolean aboutDialogShown = false;
        boolean whatsNewDialogShown = false;

        // A fresh install has no old data to migrate, so every update flag is cleared here as
        // well. Otherwise a later launch could run the update path and its per-version steps.
        if (LXWidgetConfigure.isFirstRun(this))
        {
            // Manage disk caching
            LaunchX.manageDiskCaching(this);

            // Show 'About/Help' dialog
            LaunchX.showAboutDialog(this, true, true);

            // Clearing the first-run flag only after the About dialog is shown ensures it is
            // requested once per install.
            LXWidgetConfigure.setFirstRun(this, false);
            LXWidgetConfigure.setFirstRunUpdate(this, false);
            LXWidgetConfigure.setFirstRunWidgetUpdate_v1_7_0(this, false);
            LXWidgetConfigure.setFirstRunWidgetUpdate_v1_9_2(this, false);
            LXWidgetConfigure.setFirstRunWidgetUpdate_v1_9_8(this, false);
            LXWidgetConfigure.neverShowAmazingTextDialog(this);  // this dialog is shown on 'first run'

            aboutDialogShown = true;
        }
        else if (LXWidgetConfigure.isFirstRunUpdate(this))
        {
            // Cleared first so the update path, and its changelog, run only once per update.
            LXWidgetConfigure.setFirstRunUpdate(this, false);

            boolean diskCachingTriggered = false;

            // Only for installs coming from before this step existed. It may turn the disk cache
            // off, and the result is forwarded to What's new so its dismiss chain can explain why.
            if (LXWidgetConfigure.isFirstRunWidgetUpdate_v1_7_0(this))
            {
                LXWidgetConfigure.setFirstRunWidgetUpdate_v1_7_0(this, false);

                manageDiskCachingAfterAppUpdate(this);
                // Tells What's new that caching was auto-managed; it shows the disk caching notice
                // only if the cache actually ended up disabled.
                diskCachingTriggered = true;
            }

            // Tablet-only one-time step that empties the widgets cache database through
            // WidgetsCacheDb.deleteAllWidgets.
            if (LaunchXApplication.CONFIG_IS_TABLET && LXWidgetConfigure.isFirstRunWidgetUpdate_v1_9_2(this))
            {
                LXWidgetConfigure.setFirstRunWidgetUpdate_v1_9_2(this, false);
                WidgetsCacheDb.deleteAllWidgets(this, true);
            }

            // Never show the 'Widget Created' msg if 'first run update' has been performed
            LXWidgetConfigure.neverShowWidgetCreatedMsg(this);

            // Show 'Changelog'
            LaunchX.showWhatsNewDialog(this,
                    diskCachingTriggered,
                    false,
                    true);

            whatsNewDialogShown = true;
        }

        // Update the contacts lookup keys
        checkUpdateContactsLookupKey(this);

        // Handle newsletter subscription
        if (isNewsletterReminderTimeElapsed(this, true))
        {
            // With considerNotInitialized true, a user who never answered the reminder (stored 0)
            // is not prompted here. On a first run the About dialog's dismiss chain handles that
            // case instead.
            LaunchX.showNewsletterSubscriptionDialog(this, null, false);
        }

        // Show the ad dialog only if neither 'About' nor 'Changelog' has been shown.
        if (!aboutDialogShown && !whatsNewDialogShown)
        {
            // Reached only on ordinary launches, when neither About nor What's new was opened
            // above.
            ValsaTroUtils.showDADialogIfNeeded(this);
        }

        // Runs on every launch, whatever dialogs were shown.
        ValsaTroUtils.startGetAdTaskIfNeeded(this);
    }

    /**
     * Shows the app ad at most once: the flag is cleared right after the dialog is requested.
     */
    public static void showAmazingTextDialogIfNeverShown(Context context)
    {
        if (LXWidgetConfigure.isShowAmazingTextDialog(context))
        {
            showAmazingTextDialog(context);
            LXWidgetConfigure.neverShowAmazingTextDialog(context);
        }
    }

    public static void showAmazingTextDialog(Context context)
    {
        // The bundled drawable must decode to a BitmapDrawable for the cast to hold; the bitmap
        // becomes the ad's picture. The text fields are HTML shown by the ad dialog.
        AppAd amazingTextAppAd = new AppAd(
            0,
            "New App - AmazingText",
            "We recently released <b>AmazingText Widget</b>, a new app that we are sure you'll love.<br /><br />" +
            "With AmazingText you will make your homescreen more beautiful, special and personalized.",
            "AmazingText is available as Free and Plus versions. " +
            "The Plus version includes more awesome fonts, presets and effects.<br /><br />" +
            "<font color=\"#69a4fe\"><a href=\"" + Market.getMarketLinkForPackage("com.valsatro.amazingtext") + "\">Get AmazingText FREE</a></font><br />" +
            "<font color=\"#69a4fe\"><a href=\"" + Market.getMarketLinkForPackage("com.valsatro.amazingtextplus") + "\">Get AmazingText Plus</a></font><br /><br />" +
            "For more info visit our website or contact us at <font color=\"#69a4fe\"><a href=\"mailto:support@appforge.example\">support@appforge.example</a></font>",
            ((BitmapDrawable) context.getResources().getDrawable(R.drawable.amazingtext01)).getBitmap(),
            "Open Website",
            "http://www.appforge.example/apps/amazingtext",
            null,
            null,
            false
        );

        // Show app ad dialog
        ValsaTroUtils.showDADialog(context, amazingTextAppAd, false, false);
    }

    /**
     * True when the current instant lies between the two boundary instants. Calendar.set(year,
     * month, day) changes only the date fields, so both boundaries keep the current time of day
     * from getInstance.
     */
    public static boolean isAndroidPITPromotionPeriod()
    {
        Calendar calStart = Calendar.getInstance();
        calStart.set(2011, Calendar.DECEMBER, 12);

        Calendar calEnd = Calendar.getInstance();
        calEnd.set(2011, Calendar.DECEMBER, 18);

        Calendar calNow = Calendar.getInstance();

        return (
                calNow.compareTo(calStart) >= 0 &&
                calNow.compareTo(calEnd) <= 0);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        // Only from Honeycomb on can menu items sit in the action bar, so only then does the
        // orientation change their placement and call for a rebuild.
        if (SdkReflect.isAtLeastHoneycomb30())
        {
            updateOptionsMenu(newConfig.orientation);
        }
    }

    /**
     * Per-item disk cache estimates in Kb, one per icon size, read by getEstimateKbSizeForItem.
     */
    private static final double ESTIMATE_KB_SMALL_ICON = 3.38;
    private static final double ESTIMATE_KB_MEDIUM_ICON = 4.33;
    private static final double ESTIMATE_KB_LARGE_ICON = 5.40;
    private static final double ESTIMATE_KB_XLARGE_ICON = 6.17;

    /**
     * Any icon size other than medium, large or x-large, including small, falls back to the small
     * estimate.
     */
    private static double getEstimateKbSizeForItem(LXWidget lxWidget)
    {
        double estimateKb = ESTIMATE_KB_SMALL_ICON;
        switch (lxWidget.getIconsSize())
        {
        case LXModes.ICONS_SIZE_MEDIUM:
            estimateKb = ESTIMATE_KB_MEDIUM_ICON;
            break;
        case LXModes.ICONS_SIZE_LARGE:
            estimateKb = ESTIMATE_KB_LARGE_ICON;
            break;
        case LXModes.ICONS_SIZE_XLARGE:
            estimateKb = ESTIMATE_KB_XLARGE_ICON;
            break;
        }

        return estimateKb;
    }

    /**
     * Adds items × per-item estimate over the widgets that need disk caching, then converts Kb to
     * Mb. For example, a large-icon widget with 40 items (216 Kb) plus a small-icon widget with 30
     * items (101.4 Kb) gives 317.4 Kb, or about 0.31 Mb. Widgets not needing caching add nothing,
     * and an empty database gives 0.
     */
    private static double estimateCacheSizeMb(Context context)
    {
        List<LXWidget> widgetsList = LXWidget.getWidgetsFromDb(context);

        double totalEstimateKb = 0;
        for (int i = 0 ; i < widgetsList.size() ; i++)
        {
            LXWidget lxWidget = widgetsList.get(i);

            if (lxWidget.isCachingToDiskNeeded())
            {
                List<LXItem> itemsList = lxWidget.getItemsList(context);

                double widgetCacheSizeEstimateKb = itemsList.size() * getEstimateKbSizeForItem(lxWidget);
                totalEstimateKb += widgetCacheSizeEstimateKb;
            }
        }

        // Convert to Mb (e.g. 6.17Kb ==> 0.0060Mb)
        return (totalEstimateKb / 1024);
    }

    /**
     * Can only turn the cache off, never on. With a 0.3 Mb estimate nothing changes. An 8 Mb
     * estimate disables it regardless of free space. A 2 Mb estimate with 21 Mb free leaves 19 Mb
     * (< 20), so it is disabled; with 100 Mb free it stays on.
     */
    public static boolean manageDiskCachingAfterAppUpdate(Context context)
    {
        // Free internal memory in whole Mb, as an int, as reported by LXSettings.
        int availableInternalMemoryMb = LXSettings.getAvailableInternalMemorySize();
        double cacheSizeEstimateMb = estimateCacheSizeMb(context);

        double freeMemoryAfterCaching = availableInternalMemoryMb - cacheSizeEstimateMb;
        if (cacheSizeEstimateMb > 0.5 &&      // If the size estimate is very low (~500Kb) then leave the caching as it is.
            (cacheSizeEstimateMb > 6 ||       // If the estimated cache size is large enough, then
             freeMemoryAfterCaching < 20))    // check if there will be more than 20 Mb left.
        {
            // Disable disk cache if it could clutter the internal memory
            LXSettings.setDiskCacheEnabled(context, false);
        }

        // Returns the setting as it now stands, which is also false if caching had been turned off
        // earlier.
        return LXSettings.isDiskCacheEnabled(context);
    }

    /**
     * First-run variant: it disables the cache only when less than 15 Mb are free, without
     * estimating the cache size.
     */
    public static void manageDiskCaching(Context context)
    {
        final int minMbFree = 15;
        manageDiskCaching(context, minMbFree);
    }

    private static void manageDiskCaching(Context context, int minMbFree)
    {
        int availableInternalMemoryMb = LXSettings.getAvailableInternalMemorySize();
        // Strictly below the threshold: with exactly 15 Mb free the setting is left alone.
        if (availableInternalMemoryMb < minMbFree)
        {
            // Disable disk cache if it could clutter the internal memory
            LXSettings.setDiskCacheEnabled(context, false);
        }
    }

    /**
     * Always returns false, whatever the context.
     */
    public static boolean isExpired(Context context)
    {
        return false;
    }

    public static void showExpiredDialog(Activity activity)
    {
        // Stays empty if the package lookup fails, so the title then reads as the app name
        // followed by " v".
        String launchxVersion = "";
        try
        {
            launchxVersion = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            // Do nothing
        }

        String appName = activity.getResources().getString(R.string.launchx_app_name);

        final AlertDialog.Builder dialog = new AlertDialog.Builder(activity);

        dialog.setIcon(R.drawable.icon);
        dialog.setTitle(appName + " v" + launchxVersion);

        // Closing the dialog without a click also closes the activity
        final boolean[] clickedArr = { false };

        // Pressing this button also dismisses the dialog, which triggers the dismiss listener
        // below.
        dialog.setNeutralButton("Contact us", new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
        LXSettings.sendContactEmail(activity);
        }
        });

        String msg = "This version of Launch-X has expired.";

        dialog.setNegativeButton("Close Launch-X", null);

        dialog.setMessage(msg);

        AlertDialog alert = dialog.create();
        // Every way of closing the dialog, including both buttons and back, ends here; while
        // clickedArr[0] is false the activity is finished.
        alert.setOnDismissListener(new DialogInterface.OnDismissListener() {
             @Override
             public void onDismiss(DialogInterface dialog) {
                  if (!clickedArr[0])
                  {
                      activity.finish();
                  }
             }
        });
        alert.show();
    }

    /**
     * Runs after onCreate has set up the content.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState)
    {
        super.onPostCreate(savedInstanceState);

        Window window = getWindow();
        if (window != null)
        {
            // Requests a 32-bit window surface, so gradients and translucent drawables are not
            // reduced to a lower colour depth on devices whose default window format is smaller.
            window.setFormat(PixelFormat.RGBA_8888);
        }
    }

    /**
     * One-shot pass, gated by a LXWidgetConfigure flag, that copies each stored contact's current
     * lookup key from the contacts provider into ContactsDb. Column names and the content URI come
     * from SdkReflect.
     */
    public static void checkUpdateContactsLookupKey(Context context)
    {
        if (LXWidgetConfigure.shouldUpdateContactsLookupKey(context))
        {
            // The flag is cleared before the loop, so even an interrupted pass is not repeated on
            // later launches.
            LXWidgetConfigure.setUpdateContactsLookupKey(context, false);

            // Update the 'lookup_keys' of the stored contacts
            ContactsDb contactsDb = new ContactsDb(context);
            contactsDb.open();

            ArrayList<LXContact> contactsList = contactsDb.getContacts();
            ContentResolver contentResolver = context.getContentResolver();

            for (LXContact lxContact : contactsList)
            {
                // Matches the provider row whose id column equals the stored contact id; the
                // numeric id is concatenated straight into the selection.
                String where = SdkReflect.getContactsContract_ContactsId() + " = " + lxContact.getContactId();
                Cursor cursor = contentResolver.query(SdkReflect.getContactsContractContactsContentUri(), null, where, null, null);
                // A null cursor or an empty result leaves that contact's stored lookup key as it
                // was.
                if (cursor != null)
                {
                    if (cursor.moveToFirst())
                    {
                        String contactLookupKey = cursor.getString(cursor.getColumnIndex(SdkReflect.getContactsContract_ContactsLookupKey()));
                        lxContact.setLookupKey(contactLookupKey);
                        contactsDb.updateContact(lxContact);
                    }
                    cursor.close();
                }
            }
            
            // The database is opened and closed within this method; nothing else holds it open.
            contactsDb.close();
        }
    }

    /**
     * Reloads every widget from the database into a fresh adapter. The click listener is set again
     * on each call, since it starts the editor for the tapped row.
     */
    private void updateWidgetsList()
    {
        List<LXWidget> widgetsList = LXWidget.getWidgetsFromDb(this);

        mWidgetAdapter = new LXWidgetAdapter(this, R.layout.widgets_list_row, widgetsList, false);
        mWidgetsListView.setAdapter(mWidgetAdapter);

        mWidgetsListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id)
            {
                // The id argument is the adapter's getItemId for the row, passed on as the
                // widget's database id. The adapter must therefore report database ids as row ids.
                startWidgetEditorActivity(id);
            }
        });
    }

    /**
     * Does nothing until onCreateOptionsMenu has stored the menu; otherwise it empties the menu
     * and adds the items again for the given orientation.
     */
    private void updateOptionsMenu(int deviceOrientation)
    {
        if (mOptionsMenu != null)
        {
            mOptionsMenu.clear();
            initOptionsMenu(deviceOrientation);
        }
    }

    /**
     * Items are added with order 0, so they keep their insertion order. Below Honeycomb they stay
     * in the plain menu; from Honeycomb on some are promoted to the action bar through the H
     * reflection helpers.
     */
    private void initOptionsMenu(int deviceOrientation)
    {
        MenuItem createWidgetItem = mOptionsMenu.add(Menu.NONE, MENU_CREATE_WIDGET, 0, "Create Widget")
                .setIcon(R.drawable.menu_add);
        mOptionsMenu.add(Menu.NONE, MENU_BACKUP_RESTORE, 0, "Backup")
                .setIcon(R.drawable.menu_backup);
        MenuItem proItem = mOptionsMenu.add(Menu.NONE, MENU_GET_PRO, 0, "Launch-X Pro")
                .setIcon(R.drawable.menu_get_pro);
        MenuItem settingsItem = mOptionsMenu.add(Menu.NONE, MENU_SETTINGS, 0, "Settings")
                .setIcon(R.drawable.menu_settings);
        mOptionsMenu.add(Menu.NONE, MENU_ABOUT, 0, "About / Help")
                .setIcon(R.drawable.menu_about);

        // Create Widget is always requested as an action; Settings only when not in portrait; Pro
        // whenever the item exists.
        if (SdkReflect.isAtLeastHoneycomb30())
        {
            H.MenuItem_setShowAsAction(createWidgetItem, H.MenuItem_SHOW_AS_ACTION_IF_ROOM() | H.MenuItem_SHOW_AS_ACTION_WITH_TEXT());

            // Create Widget + Get Pro + Settings combination is too much on portrait mode
            if (deviceOrientation != Configuration.ORIENTATION_PORTRAIT || proItem == null)
            {
                H.MenuItem_setShowAsAction(settingsItem, H.MenuItem_SHOW_AS_ACTION_IF_ROOM() | H.MenuItem_SHOW_AS_ACTION_WITH_TEXT());
            }

            if (proItem != null)
            {
                H.MenuItem_setShowAsAction(proItem, H.MenuItem_SHOW_AS_ACTION_IF_ROOM() | H.MenuItem_SHOW_AS_ACTION_WITH_TEXT());
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Always create the options menu so we don't miss the orientation changes
        mOptionsMenu = menu;

        // Uses the orientation at creation time; later changes reach the menu through
        // onConfigurationChanged.
        Configuration configuration = getResources().getConfiguration();
        initOptionsMenu(configuration.orientation);

        return true;
    }

    /**
     * Returns true for every id, including ones none of the cases match.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch(item.getItemId())
        {
        case MENU_CREATE_WIDGET:
            {
                startWidgetEditorActivity();
                break;
            }
        case MENU_ABOUT:
            {
                showAboutDialog(this, false, false);
                break;
            }
        case MENU_GET_PRO:
            {
                launchMarketForProVersion(this);
                break;
            }
        case MENU_BACKUP_RESTORE:
            {
                showBackupRestoreDialog();
                break;
            }
        case MENU_SETTINGS:
            {
                // Settings is a separate activity; nothing is read back from it here.
                Intent settingsActivity = new Intent(this, LXSettings.class);
                startActivity(settingsActivity);
                break;
            }
        }
        return true;
    }

    private void showBackupRestoreDialog()
    {
        // Create list of options to choose from
        List<Map<String, String>> adapterData = new ArrayList<Map<String, String>>();
        // Each map is one row of the list; its keys must match the from-keys given to
        // SimpleAdapter below.
        Map<String, String> backupItemMap = new HashMap<String, String>();
        Map<String, String> restoreItemMap = new HashMap<String, String>();

        backupItemMap.put("title", "Backup");
        // SimpleAdapter binds each string to the view with the matching id. For an image view it
        // treats a numeric string as a drawable resource.
        backupItemMap.put("icon", "2130837506");
        restoreItemMap.put("title", "Restore");
        restoreItemMap.put("icon", "2130837567");

        adapterData.add(backupItemMap);
        adapterData.add(restoreItemMap);

        // The "title" and "icon" keys map by position onto the title and icon view ids of the row
        // layout.
        SimpleAdapter simpleAdapter =
            new SimpleAdapter(
                    this,
                    adapterData,
                    R.layout.widget_contact_action_row,
                    new String[] { "title", "icon" },
                    new int[] { R.id.widget_contact_action_row_title, R.id.widget_contact_action_row_icon });

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Backup / Restore")
        .setAdapter(simpleAdapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // which is the row index, matching the order the maps were added: 0 for backup, 1
                // for restore.
                switch (which)
                {
                case 0: // Backup
                    {
                        AlertDialog.Builder builder = new AlertDialog.Builder(LaunchX.this);
                        builder.setTitle("Launch-X Backup")
                        .setMessage("You are about to create a backup of all your Launch-X Widgets to the SD Card.\n\nIMPORTANT: Any existing Launch-X backup will be overwritten.\n\nAre you sure you want to continue?")
                        .setCancelable(true)
                        .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // The backup runs only after this second confirmation; the task
                                // overwrites any existing backup.
                                new BackupTask().execute();
                            }
                        })
                        .setNegativeButton("No", null);

                        AlertDialog alert = builder.create();
                        alert.show();

                        break;
                    }
                case 1: // Restore
                    {
                        AlertDialog.Builder builder = new AlertDialog.Builder(LaunchX.this);
                        builder.setTitle("Launch-X Restore")
                        .setMessage("You are about to restore a Launch-X backup from the SD Card. All your existing widgets (if any) will be removed.\n\nIMPORTANT: Before restoring the backup, please make sure the apps and contacts used are currently installed/synched. Items that are not found *might* be removed from the widgets.\n\nAre you sure you want to continue?")
                        .setCancelable(true)
                        .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // The restore runs only after confirmation; it replaces the
                                // current widgets with the backup's.
                                new RestoreTask().execute();
                            }
                        })
                        .setNegativeButton("No", null);

                        AlertDialog alert = builder.create();
                        alert.show();

                        break;
                    }
                }
            }
        });

        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * If no activity can handle the store link, ValsaTroUtils takes over. The action is logged
     * in both cases.
     */
    public static void launchMarketForMoreApps(Context context)
    {
        String url = "market://search?q=pub:ValsaTro";
        try
        {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            context.startActivity(intent);
        }
        catch (Exception e)
        {
            ValsaTroUtils.showErrorToastAndStartDefaultActivity(context, url);
        }

        FlurryUtils.logLaunchMoreAppsAction();
    }

    /**
     * Opens the store page of the Pro package. A failure to start any activity is swallowed with
     * no message to the user.
     */
    public static void launchMarketForProVersion(Context context)
    {
        try
        {
            String url = "market://details?id=";

            url += "com.example.launchx.pro";

            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            context.startActivity(intent);

            // Logged only when startActivity returned, so failed attempts are not counted.
            FlurryUtils.logLaunchMarketAction();
        }
        catch (Exception e)
        {
            // Do nothing
        }
    }

    /**
     * Browser fallback for the Pro listing; failures are silently ignored and not logged.
     */
    public static void launchBrowserAndroidPIT(Context context)
    {
        try
        {
            Uri uri = Uri.parse("http://www.androidpit.com/en/android/market/apps/app/com.example.launchx.pro/Launch-X-Pro");
            context.startActivity(new Intent(Intent.ACTION_VIEW, uri));

            FlurryUtils.logLaunchBrowserAndroidPIT();
        }
        catch (Exception e)
        {
            // Do nothing
        }
    }

    /**
     * Same pattern with another store's web page: ignored on failure, logged on success.
     */
    public static void launchBrowserAndAppStore(Context context)
    {
        try
        {
            Uri uri = Uri.parse("http://andappstore.com/AndroidApplications/apps/Launch-X_Pro");
            context.startActivity(new Intent(Intent.ACTION_VIEW, uri));

            FlurryUtils.logLaunchBrowserAndAppStore();
        }
        catch (Exception e)
        {
            // Do nothing
        }
    }

    public static void launchMarketForIconsPacks(Context context)
    {
        try
        {
            String searchQuery = "icons pack";
            // The query text is appended to the market URI without encoding.
            String url = "market://search?q=" + searchQuery;
            
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            context.startActivity(intent);
        }
        catch (Exception e)
        {
            // Do nothing
        }
    }

    /**
     * The positive button reuses the icons-pack search, and the store name in both the message and
     * the button comes from MARKET_CODE.
     */
    public static void showNoIconsPackFoundDialog(final Context context)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("No Icons Packs found");
        builder.setMessage("No icons packs found on your device." +
                "\n\nLaunch-X is compatible with ADW Launcher, LauncherPro and Go Launcher icons packs." +
                "\n\nPlease search on the " + Market.getDisplayText(MARKET_CODE) + " for 'icons pack', " +
                "'adw icons', 'launcherpro icons', or 'golauncher icons'.")
        .setPositiveButton("Open " + Market.getDisplayText(MARKET_CODE), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                launchMarketForIconsPacks(context);
            }
        })
        .setNegativeButton("Close", null);

        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Upsell dialog with a single action that opens the Pro store page; back simply closes it.
     */
    public static void showFeatureProDialog(final Context context)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("Launch-X Pro Feature");
        builder.setMessage("This feature is only available in the Pro version, which fully unlocks Launch-X." +
            "\nYou can get it now for only " + LAUNCHX_PRICE_EUR + " (or " + LAUNCHX_PRICE_USD + ")!")
        .setPositiveButton("Get Launch-X Pro", new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int id)
            {
                launchMarketForProVersion(context);
            }
        });

        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * diskCachingWasAutoManaged lets the dismiss chain explain a disabled cache.
     * showNewsletterDialog allows a newsletter reminder afterwards. showAmazingTextDialogOnDismiss
     * allows the one-time app ad. The opening from the About dialog passes false for all three.
     */
    public static void showWhatsNewDialog(final Context context,
            boolean diskCachingWasAutoManaged,
            boolean showNewsletterDialog,
            final boolean showAmazingTextDialogOnDismiss)
    {
        String launchxVersion = "";
        try
        {
            // An unknown package leaves the version empty, giving the title "What's new - v".
            launchxVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            // Do nothing
        }

        String appName = context.getResources().getString(R.string.launchx_app_name);

        // CustomAlertDialogBuilder, not the platform builder, is used; it supplies the
        // setOnDismissListener_2 call further down.
        final CustomAlertDialogBuilder dialog = new CustomAlertDialogBuilder(context);

        dialog.setIcon(R.drawable.icon);
        dialog.setTitle("What's new - v" + launchxVersion);

        dialog.setPositiveButton("Contact us", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which)
            {
                LXSettings.sendContactEmail(context);
            }
        });

        dialog.setNegativeButton("Close", null);

        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.dialog_scroll, null);

        TextView dialogText = (TextView) view.findViewById(R.id.dialogMessage);

        // Manually add left/right padding
        int paddingPx = LXUtils.dpToPx(context, 6);
        // Converts 6 dp to pixels for the current density, e.g. 9 px at density 1.5, and applies
        // it on all four sides.
        dialogText.setPadding(paddingPx, paddingPx, paddingPx, paddingPx);

        Html.ImageGetter imgGetter = new ResourceImageGetter(context);

        String whatsNewText = "";

        // Changelog as HTML, newest version first. The img tags' src values are passed to the
        // image getter when the text is parsed.
        whatsNewText = "<h2>" + appName + " v1.9.9</h2>" + 
                "<b>* Android 5.0</b><br /><br />" +
                "Added compatibility with Android 5.0 - Lollipop.<br /><br />" + 
                "<b>* Items Names Background</b><br /><br />" +
                "Added the option to show/hide the items names background.<br /><br />" +
                "<b>* Icons Packs</b><br /><br />" +
                "Added compatilibty with more icons packs.<br /><br />" +
                "<h2>" + appName + " v1.9.8</h2>" + 
                "<b>* Quick bug fixes</b><br /><br />" +
                "Fixed the 'big icons' issue that appeared on some devices (sorry for that!).<br /><br />" +
                "<h2>" + appName + " v1.9.7</h2>" + 
                "<b>* Widget Update Fix</b><br /><br />" +
                "For ICS (Android 4.0) and JB (Android 4.1) devices, such as the Samsung Galaxy S3, the widget update problem has been fixed." +
                "<br /><br />There is a new option in the Launch-X Settings: <b>Widget Update Fix</b> which can be enabled to use the alternative method for updating widgets." +
                "<br /><br /><i>By default it is enabled for ICS and JB devices, but you can also enable it on previous Android versions</i>." + 
                "<br /><br /><b>* Bug fixes</b><br /><br />" +
                "Improved performance on newer devices (e.g. Samsung Galaxy S3) and fixed various bugs." + 
                "<br /><br /><h2>" + appName + " v1.9.6</h2>" + 
                "<b>* Over-Scroll Mode</b><br /><br />" +
                "For Scrollable Widgets there is a new option that you can enable/disable. Over-Scroll Mode allows showing the glow effect when you over-scroll the list. " +
                    "The precise effect depends on your device/manufacturer." +
                "<br /><i>By default it is disabled</i>." +
                "<br /><br /><b>* New Backgrounds</b><br /><br />" +
                "New widget backgrounds have been added (non-rounded + white frame) and the background picker has been improved to show immediately a preview." +
                "<br /><br /><b>* GO Launcher Themes</b><br /><br />" +
                "Improved support for Go Launcher Themes / Icons Packs. " +
                "If a theme includes also the 'special' <i>iconback</i> and <i>iconupon</i> those will be also used in your Launch-X Widgets." +
                "<br />Those icons are the ones used when an icon for a specific app is not present in the theme itself." +
                "<br /><br /><b>* Other</b><br /><br />" +
                "- 3x3 Widget size added<br />" +
                "- Some bug fixes<br />" +
                "<br /><h2>" + appName + " v1.9.5</h2>" + 
                "<b>* Icons Packs</b><br /><br />" +
                "Launch-X now supports <b>icons packs</b> to make your widgets even more beautiful and customized." +
                "<br /><br />You can download from the " + Market.getDisplayText(MARKET_CODE) +
                    " tons of icons packs, and more specifically:" +
                "<br />- ADW Launcher (EX) icons packs" +
                "<br />- LauncherPro icons packs" +
                "<br />- GO Launcher (EX) icons packs" +
                "<br /><br /><i>To apply an icons pack open your widget in the Widget Editor, select 'Appearance options' and scroll to the bottom where you will find 'Icons Pack'.</i>" +
                "<br /><img src=\"whatsnew_icons_pack\" /><br /><br />" +
                "<b>* Custom icons</b><br /><br />" +
                "You can now set a <b>custom icon</b> for each item in your Launch-X widgets." +
                "<br />It is possible to use icons that are inside icons packs, or a gallery picture (+ optional crop)." +
                "<br /><br /><i>To apply a custom icon open your widget in the Widget Editor, click on 'Select widget items', click an item and select 'Custom Icon'</i>" +
                "<br /><img src=\"whatsnew_custom_icon\" /><br /><br />" +
                "If you need more help, or you have some questions, feel free to contact us by pressing 'Contact us'." +
                "<br /><br />" +
                "<br /><h2>" + appName + " v1.9.2</h2>" +
                "<b>* Honeycomb support</b><br /><br />Launch-X is now fully compatible with Honeycomb tablets " +
                "(from 7\" up to 10.1\"). The overall layouts have been thus specifically optimized for large screens." +
                "<br /><br />" +
                "<b>* Ice Cream Sandwich support</b><br /><br />Launch-X is now also compatible with the latest " +
                "Android version - 4.0 (Ice Cream Sandwich)." +
                "<br /><br />" +
                "<b>* NEW Stack Widget</b><br /><br />Since Android 3.0 a new widget has been introduced: " +
                "<b>Stack widget</b>. With the stack widget you can swipe up and down through the Launch-X screens." +
                "<br /><br />" +
                "<b>* Bug fixes</b><br /><br />" +
                "A couple of bugs with the backup/restore of contacts have been fixed." +
                "<br /><br />" +
                "<br /><h2>" + appName + " v1.8.0</h2>" +
                "<b>* Rename items</b><br /><br />" +
                "You can now rename any type of item (apps/contacts/shortcuts) that has been added to a widget." +
                "<br /><br />" +
                "To do so, in the Widget Editor click on 'Select widget items' and then click on the item you wish to rename." +
                "<br /><br />" +
                "<b>* Larger icon size</b><br /><br />" +
                "A new icon size ('X-Large') has been added to the available icon sizes." +
                "<br /><br />" +
                "<b>* Carousel looping</b><br /><br />" +
                "If you are using the 'arrows buttons' to move through screens you can now enable 'Carousel looping', " +
                "which allows a continuos scrolling when reaching the last (or first) screen." +
                "<br /><br />" +
                "<b>* More flexibility</b><br /><br />" +
                "When selecting the number of icons per row to have in a widget, you can now choose to put less than 4 icons (from 1 to 7), " +
                "and this comes very handy especially if you are using small widgets." +
                "<br /><br />" +
                "<b>* More widget sizes</b><br /><br />" +
                "New widget sizes have been added: 2x1, 2x2, 2x3, 4x3, 4x4, 5x3.<br />" +
                "<b>Remember:</b> you can hide the entries that you don't use in the Launch-X Settings." +
                "<br /><br />" +
                "<b>* New background color</b><br /><br />" +
                "A new background color has been added: Dark red to black gradient." +
                "<br /><br />" +
                "<b>* Bug fixes and performance improvement</b><br /><br />" +
                "A couple of bugs that have been reported are now fixed, and on some Launchers the performance of loading scrollable widgets has been improved." +
                "<br /><br />" +
                "<br /><h2>" + appName + " v1.7.2</h2>" +
                "<b>* Widgets Visibility</b><br /><br />In the Launch-X Settings you can now hide unwanted widget sizes from the Android homescreen widgets list." +
                "<br /><br />" +
                "This allows you to clean a bit the widgets list by removing those sizes that you don't want to use." +
                "<br /><br />" +
                "<b>NOTE:</b> You need to reboot your phone for such modifications to take effect." +
                "<br /><br />Note: if you encounter any kind of problem please send us an email. Since we cannot answer to comments on the Market, " +
                "issues reported there become very difficult for us to fix. Thank you.<br /><br />" +
                "AppForge";

        // Html.fromHtml calls imgGetter for each img tag; no tag handler is needed, so null is
        // passed.
        dialogText.setText(Html.fromHtml(whatsNewText, imgGetter, null));

        dialog.setView(view);
        // Dismiss chain. First a disk caching notice, if caching was auto-managed and is now off.
        // Otherwise the newsletter reminder, if requested and due. Then the app ad if requested.
        // The notice carries the newsletter request on to its own dismissal.
        dialog.setOnDismissListener_2(new DialogInterface.OnDismissListener() {
             @Override
             public void onDismiss(DialogInterface dialog) {
                boolean diskCachingMsgShown = false;
                // Checks the setting as it is now, after manageDiskCachingAfterAppUpdate, not the
                // value before the update.
                if (diskCachingWasAutoManaged && !LXSettings.isDiskCacheEnabled(context))
                {
                    LaunchX.showDiskCachingMsg(context, true, showNewsletterDialog);
                    diskCachingMsgShown = true;
                }

                // Skipped when the disk notice was shown, because that notice opens the newsletter
                // reminder itself on dismissal. This avoids two reminders.
                if (showNewsletterDialog && !diskCachingMsgShown &&
                    LaunchX.isNewsletterReminderTimeElapsed(context, false))
                {
                    LaunchX.showNewsletterSubscriptionDialog(context, null, false);
                }

                // Show 'AmazingText' dialog
                if (showAmazingTextDialogOnDismiss)
                {
                    // Goes through the once-only check, so the ad is not repeated on later
                    // updates.
                    LaunchX.showAmazingTextDialogIfNeverShown(context);
                }
             }
        });

        // Outside taps no longer close the dialog; back and the buttons still do, and each of them
        // runs the dismiss chain.
        dialog.setCanceledOnTouchOutside(false);

        dialog.show();
    }

    /**
     * Shown for an invalid address or a failed subscription. Closing it reopens the subscription
     * dialog with the typed address and the same button mode, so the user can correct it or back
     * out.
     */
    private static void showNewsletterErrorDialog(
            final Context context,
            final String emailAddress,
            final boolean dialogShownOnlyCloseBtn)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("Newsletter Subscription")
        .setMessage("An error occured while subscribing." +
            "\n\nPlease make sure that your connection is working, and that you've inserted a valid e-mail address." +
            "\n\nThank you,\nAlex - AppForge")
        .setPositiveButton("Ok", null);

        builder.setIcon(R.drawable.da_icon);

        AlertDialog alert = builder.create();
        alert.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // The reopened dialog sets sNewsletterDialogConsiderAsNotNowButton again, so a
                // "not now" dismissal is still recorded.
                showNewsletterSubscriptionDialog(context, emailAddress, dialogShownOnlyCloseBtn);
            }
       });
        alert.show();
    }
    
    /**
     * Plain confirmation with no follow-up action.
     */
    private static void showNewsletterSuccessDialog(Context context)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("Newsletter Subscription")
        .setMessage("Thank you for subscribing!" +
            "\n\nA confirmation email has been sent to your email address." +
            "\n\nAlex - AppForge")
        .setPositiveButton("Ok", null);

        builder.setIcon(R.drawable.da_icon);

        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Sends the subscription off the UI thread, with a progress dialog in between. It keeps its
     * own context and progress dialog rather than touching activity fields, so any Context can
     * start it.
     */
    private static class NewsletterSubscriptionTask extends AsyncTask<Void, Void, Boolean>
    {
        private Context mContext;
        private String mEmailAddress;
        private boolean mDialogShownOnlyCloseBtn;
        private LXProgressDialog mProgressDialog;

        /**
         * The address and button mode are kept so a failure can reopen the subscription dialog as
         * it was.
         */
        public NewsletterSubscriptionTask(
                Context context,
                String emailAddress,
                boolean dialogShownOnlyCloseBtn)
        {
            mContext = context;
            mEmailAddress = emailAddress;
            mDialogShownOnlyCloseBtn = dialogShownOnlyCloseBtn;
        }

        /**
         * Runs on a worker thread. Any exception from NewsletterUtils.subscribe is printed and
         * turned into false, so onPostExecute always gets a result.
         */
        @Override
        protected Boolean doInBackground(Void... params)
        {
            boolean success;
            try
            {
                success = NewsletterUtils.subscribe(mEmailAddress);
            }
            catch (Exception e)
            {
                success = false;
                e.printStackTrace();
            }

            return success;
        }

        /**
         * Runs on the UI thread after doInBackground. The progress dialog created in onPreExecute
         * is dismissed first; an exception there, such as the window no longer being attached, is
         * ignored so the result dialog still appears.
         */
        @Override
        protected void onPostExecute(Boolean success)
        {
            try
            {
                mProgressDialog.dismiss();
            }
            catch (Exception e)
            {
                // Do nothing
            }

            // Success marks the user as subscribed, after which isNewsletterReminderTimeElapsed
            // returns false for good.
            if (success)
            {
                // Show newsletter subscription success dialog
                LaunchX.showNewsletterSuccessDialog(mContext);

                // Flag already as subscribed to avoid the application to continuously show the newsletter subscription reminder dialog
                LXWidgetConfigure.setNewsletterSubscribed(mContext);
            }
            else
            {
                showNewsletterErrorDialog(mContext, mEmailAddress, mDialogShownOnlyCloseBtn);
            }
        }

        /**
         * Runs on the UI thread before doInBackground, so mProgressDialog exists by the time
         * onPostExecute dismisses it. It is not cancelable, so the user waits for the result.
         */
        @Override
        protected void onPreExecute()
        {
            mProgressDialog = new LXProgressDialog(mContext);
            mProgressDialog.setMessage("Connecting..");
            mProgressDialog.setCancelable(false);
            mProgressDialog.show();
        }
    }

    /**
     * existingEmailAddress pre-fills the field (null leaves it empty). showOnlyCloseBtn swaps Not
     * now and Never for a single Close and records no "not now" time; the About dialog's
     * newsletter item uses that mode.
     */
    public static void showNewsletterSubscriptionDialog(
            final Context context,
            final String existingEmailAddress,
            final boolean showOnlyCloseBtn)
    {
        // Assume a "not now" dismissal until a button that counts as a real answer clears this
        // flag.
        sNewsletterDialogConsiderAsNotNowButton = true;

        AlertDialog.Builder alert = new AlertDialog.Builder(context);

        alert.setTitle("AppForge - Newsletter");
        alert.setIcon(R.drawable.da_icon);
        alert.setMessage(Html.fromHtml("<b>Subscribe to our new Newsletter</b>" +
            "<br /><br />We've just created an official Newsletter that you can join in order to always stay " +
            "up to date with our Development!" +
            "<br /><br /><b>* Get the latest news about our apps</b>" +
            "<br /><b>* Get access to beta-releases</b>" +
            "<br /><b>* Get discounts on our upcoming apps</b>"));

        // The field is built in code and set as the dialog's view; the click handler reads it
        // through the final reference.
        final EditText input = new EditText(context);
        input.setHint("Enter your email address");
        if (existingEmailAddress != null)
        {
            input.setText(existingEmailAddress);
        }

        alert.setView(input);

        alert.setPositiveButton("Ok", new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int whichButton)
            {
                // Ok counts as an answer whatever happens next, so no "not now" time is stored for
                // this dismissal.
                sNewsletterDialogConsiderAsNotNowButton = false;

                String emailAddress = input.getText().toString().trim();
                if (!EmailValidator.isValid(emailAddress))
                {
                    // Invalid addresses never reach the network; the error dialog reopens this one
                    // with the text the user typed.
                    LaunchX.showNewsletterErrorDialog(context, emailAddress, showOnlyCloseBtn);
                }
                else
                {
                    new NewsletterSubscriptionTask(context, emailAddress, showOnlyCloseBtn).execute();
                }
            }
        });

        // Close-only mode never writes a "not now" time, so opening the dialog from the About
        // screen doesn't push back the reminder.
        if (showOnlyCloseBtn)
        {
            sNewsletterDialogConsiderAsNotNowButton = false;

            alert.setNegativeButton("Close", null);
        }
        else
        {
            // Never is offered only when an earlier "not now" exists and is more than seven days
            // old, so it is absent the first time the reminder is shown.
            if (isNewsletterReminderTimeElapsed(context, true))
            {
                alert.setNeutralButton("Never", new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        sNewsletterDialogConsiderAsNotNowButton = false;

                        // Stores the -1 sentinel, which isNewsletterReminderTimeElapsed treats as
                        // never due again.
                        LXWidgetConfigure.setNewsletterNotNow(context, NEWSLETTER_SUBSCRIPTION_NEVER);
                    }
                });
            }
    
            // No listener: pressing Not now leaves the flag true, so the dismiss listener records
            // the time.
            alert.setNegativeButton("Not now", null);
        }

        AlertDialog newsletterDialog = alert.create();
        newsletterDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            public void onDismiss(DialogInterface dialog) {
                // Not now, back, and any other dismissal that no answering button cleared record
                // the current time, starting another seven-day wait.
                if (sNewsletterDialogConsiderAsNotNowButton)
                {
                    long timeNowMs = Calendar.getInstance().getTimeInMillis();
                    LXWidgetConfigure.setNewsletterNotNow(context, timeNowMs);
                }
            }
        });
        // The dialog is shown before the tweak below, since the input's parent views exist only
        // after the dialog has built its layout.
        newsletterDialog.show();

        try
        {
            // Keep the custom panel holding the input from stretching inside the dialog
            View customView = (View) input.getParent();
            // Walks up from the EditText to the dialog's custom panel, assuming that panel sits
            // two levels up inside a LinearLayout.
            View customPanelView = (View) customView.getParent();

            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) customPanelView.getLayoutParams();
            // Weight 0 stops the panel from taking the leftover height, so it wraps the single
            // input line.
            layoutParams.weight = 0;
        }
        catch (Exception e)
        {
            // A different layout, such as a failed cast or a null parent, is only logged; the
            // dialog stays usable unadjusted.
            Log.w(TAG, "showNewsletterSubscriptionDialog()", e);
        }
    }

    /**
     * Due when not subscribed and the stored "not now" time is more than seven days old.
     * considerNotInitialized true additionally treats the never-set value 0 as not due; with
     * false, 0 is far in the past and counts as due.
     */
    public static boolean isNewsletterReminderTimeElapsed(Context context, boolean considerNotInitialized)
    {
        boolean elapsed = false;

        if (!LXWidgetConfigure.isNewsletterSubscribed(context))
        {
            long notNowMs = LXWidgetConfigure.getNewsletterNotNow(context);
            long now = Calendar.getInstance().getTimeInMillis();

            // Trace: subscribed gives false; -1 gives false; 0 with considerNotInitialized true
            // gives false; otherwise the age of the timestamp decides.
            if ((!considerNotInitialized || notNowMs != NEWSLETTER_SUBSCRIPTION_NOT_INITIALIZED) &&
                notNowMs != NEWSLETTER_SUBSCRIPTION_NEVER)
            {
                // Strictly greater: a "not now" stored 8 days ago (691,200,000 ms) is due, one
                // stored 6 days ago is not, and exactly 7 days is not yet.
                elapsed = (now - notNowMs) > NEWSLETTER_SUBSCRIPTION_REMINDER_MS;
            }
        }

        return elapsed;
    }

    /**
     * Reports how many live homescreen instances a widget has. "Clear Widget Info" resets every
     * found instance to the blank widget layout, after a confirmation whose "No" reopens this
     * dialog with the same aliveCount.
     */
    public static void showWidgetOnHomescreenInfo(
            final Context context,
            final LXWidget lxWidget,
            int aliveCount,
            final LXWidgetAdapter widgetAdapter)
    {
        final AlertDialog.Builder dialog = new AlertDialog.Builder(context);

        dialog.setIcon(R.drawable.icon);
        dialog.setTitle("Widget '" + lxWidget.getName() + "'");

        // The listener gets the same aliveCount so its "No" path can reopen this dialog unchanged.
        dialog.setPositiveButton("Clear Widget Info", new ClearWidgetInfoClickListener(context, lxWidget, widgetAdapter, aliveCount));

        dialog.setNegativeButton("Close", null);

        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.dialog_scroll, null);

        TextView dialogText = (TextView) view.findViewById(R.id.dialogMessage);

        // Manually add left/right padding
        int paddingPx = LXUtils.dpToPx(context, 6);
        dialogText.setPadding(paddingPx, paddingPx, paddingPx, paddingPx);

        // Star colour named in the explanation, matching the platform-dependent icon: blue from
        // Honeycomb on, green before.
        String starIconOnColor = "green";
        if (SdkReflect.isAtLeastHoneycomb30())
        {
            starIconOnColor = "blue";
        }

        String htmlText = "";
        String explanationText = "<b>*</b> When the 'star icon' is off (gray) it means that the widget was not added to your homescreen yet." +
            "<br /><br /><b>*</b> When the 'star icon' is on (" + starIconOnColor + ") it means that the widget is currently on your homescreen. " +
            "If you add the same widget more than once you will also see 'x2', 'x3', etc., representing the number of alive widget instances." +
            "<br /><br />";

        String noteText = "<b>Note:</b> It might happen that a widget is marked as being on the homescreen, while actually it is not.<br /><br />" +
            "This can happen when using certain Homescreen Launchers that unfortunately have some " +
            "<b>bugs</b> related to widgets removals." +
            "<br /><br />For example, on <b>HTC Sense</b>, if you are adding a large widget to " +
            "your homescreen, and there isn't enough space on the screen, the widget will erroneously " +
            "keep existing internally." +
            "<br /><br />This can cause general slowdowns for the Launch-X Widgets updates." +
            "<br /><br />I recommend clearing the widget info if this happens to reset the " +
            "'alive widget state': simply click on 'Clear Widget Info'." +
            "<br /><br /><b>IMPORTANT:</b> this will NOT delete your widget." +
            "<br />";

        // With 0 instances the text explains the star icon and adds the note. For 1 it reads
        // "currently on your homescreen." and for 3 it adds " (3 times)"; both of those show only
        // the note.
        if (aliveCount == 0)
        {
            htmlText += "<h4>This widget is currently NOT on your homescreen.</h4>" + explanationText + noteText;
        }
        else
        {
            String countText = "";
            if (aliveCount > 1)
            {
                countText = " (" + aliveCount + " times)";
            }
            htmlText += "<h4>This widget is currently on your homescreen" + countText + ".</h4>" + noteText;
        }

        dialogText.setText(Html.fromHtml(htmlText));

        dialog.setView(view);

        AlertDialog alertDialog = dialog.create();
        alertDialog.show();
    }

    /**
     * isFirstRun makes the dismiss chain show the disk caching notice (if caching is off) and the
     * app ad. showNewsletterDialog allows the reminder afterwards. The menu opening passes false
     * for both.
     */
    public static void showAboutDialog(Context context, boolean isFirstRun, boolean showNewsletterDialog)
    {
        String launchxVersion = "";
        try
        {
            // If the package cannot be found the version stays empty and the title ends in " v".
            launchxVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            // Do nothing
        }

        String appName = context.getResources().getString(R.string.launchx_app_name);

        final CustomAlertDialogBuilder dialog = new CustomAlertDialogBuilder(context);

        dialog.setIcon(R.drawable.icon);
        dialog.setTitle(appName + " v" + launchxVersion);

        dialog.setPositiveButton("Contact us", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which)
            {
                LXSettings.sendContactEmail(context);
            }
        });

        // Opens the tablet or phone tutorial page depending on
        // LaunchXApplication.CONFIG_IS_TABLET.
        dialog.setNeutralButton("Tutorial", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which)
            {
                // Show Launch-X tutorial
                Uri uri;
                if (LaunchXApplication.CONFIG_IS_TABLET)
                {
                uri = Uri.parse("http://www.appforge.example/apps/launchx/tutorial/tablet");
                }
                else
                {
                uri = Uri.parse("http://www.appforge.example/apps/launchx/tutorial/smartphone");
                }
                context.startActivity(new Intent(Intent.ACTION_VIEW, uri));
            }
        });

        dialog.setNegativeButton("Close", null);

        // Each section is a collapsible item. Its HTML text goes into a content view that
        // setupDialogAboutItem places inside the matching placeholder of the about layout.
        String welcomeText = "<b>Thank you for trying the free version of Launch-X.</b>";
        welcomeText += "<br /><br />(<b>Note</b>: If you encounter any kind of problem please send us an email by clicking on 'Contact us'. Thank you.)" +
            "<br /><br />Click on <b>'Quick Tutorial'</b> to get started, or check out the " +
            "tutorial on my website." +
            "<br />";

        LayoutInflater inflater = LayoutInflater.from(context);

        View view = inflater.inflate(R.layout.dialog_about_help, null);

        // Welcome
        View welcomeContentView = inflater.inflate(R.layout.dialog_about_item_content_onlytext, null);
        TextView welcomeTextView = (TextView) welcomeContentView.findViewById(R.id.dialog_about_item_onlytext);
        welcomeTextView.setText(Html.fromHtml(welcomeText));
        // Passing true performs a click after setup, so Welcome starts expanded while the other
        // sections start collapsed.
        setupDialogAboutItem(
                context,
                view,
                R.id.dialog_about_item_description,
                "Welcome",
                welcomeContentView,
                // The welcome item is open by default.
                true);

        // Quick tutorial
        String quickTutorialText_1 =
                        "Launch-X is a powerful widget that features various customizable configurations to allow " +
                        "very quick access to your favorite apps, contacts, settings, bookmarks, etc." +
                "<br /><br />Launch-X is composed of two parts:" +
                        "<br /><b>* Application</b>" +
                        "<br /><b>* Widget</b>" +
                "<br /><br />In the Launch-X application you can create/edit/delete widgets by using the Widget Editor." +
                "<br />";
        // From Honeycomb on, Create Widget appears in the action bar, so the instructions name the
        // button instead of the menu key.
        if (SdkReflect.isAtLeastHoneycomb30())
        {
            quickTutorialText_1 += "To create your first widget " +
                        "click on <b>Create Widget</b>.";
        }
        else
        {
            quickTutorialText_1 += "To create your first widget " +
                        "press 'menu' and select <b>Create Widget</b>.";
        }

        String quickTutorialText_2 =
                "The Widget Editor will open and you can start customizing your widget." +
                "<br />Press <b>Select widget items</b> " +
                "to add apps, contacts or shortcuts. Once you selected your items the widget " +
                "preview will update to reflect your selection.";

        String quickTutorialText_3 = 
                "Press <b>Appearance options</b> to modify and customize the widget configurations: " +
                "<br /><br /><b>&nbsp;- Widget type</b>" + 
                "<br /><b>&nbsp;- Icon size</b>" +
                "<br /><b>&nbsp;- Number of icons</b>" + 
                "<br /><b>&nbsp;- Number of rows</b>" +
                "<br /><b>&nbsp;- Screen selection method</b>" +
                "<br /><b>&nbsp;- Show items names</b>" +
                "<br /><b>&nbsp;- Show settings button</b>" +
                "<br /><b>&nbsp;- Background</b>" +
                "<br /><b>&nbsp;- Background opacity</b>" +
                "<br /><b>&nbsp;- Buttons opacity</b>" +
                "<br /><b>&nbsp;- Widget size</b>" +
                "<br />";

        String quickTutorialText_4 = 
                "At the bottom of the Widget Editor you can find the widget preview. " +
                "In the preview you can see immediately how the widget will look like on " +
                "your homescreen. Also your wallpaper will be shown under the widget to " +
                "make the preview more realistic." +
                "<br /><br />In the widget preview you can also sort your items by using simple drag-and-drop. " +
                "To move an item across screens simply drag it to the borders of the widget. " +
                "When using scrollable or stack widgets you need to long-press an item to start " +
                "dragging.<br />";

        String quickTutorialText_5 = 
                "Once you are done editing your widget press the 'Back' button to save." +
                "<br />Now, to add the widget to your homescreen, simply go to your " +
                "homescreen and long-press it. A menu will appear where you can find 'Widgets'. " +
                "Click on it, and the widgets list will appear: select '" + 
                appName +
                "' and your desired widget size." +
                "<br /><br />The widget will appear on your homescreen and you can start using it." +
                " Enjoy!" +
                "<br />";

        String quickTutorialText_6 = 
                "If you need more help please check out the " + 
                "tutorial" +
                " on my website, or contact us." +
                "<br />";

        // The quick tutorial uses its own layout with six text views, one per paragraph string
        // above.
        View quickTutorialContentView = inflater.inflate(R.layout.dialog_about_item_content_quicktutorial, null);

        TextView quickTutorialTextView_1 = (TextView) quickTutorialContentView.findViewById(R.id.dialog_about_item_qtutorial_text_1);
        quickTutorialTextView_1.setText(Html.fromHtml(quickTutorialText_1));

        TextView quickTutorialTextView_2 = (TextView) quickTutorialContentView.findViewById(R.id.dialog_about_item_qtutorial_text_2);
        quickTutorialTextView_2.setText(Html.fromHtml(quickTutorialText_2));

        TextView quickTutorialTextView_3 = (TextView) quickTutorialContentView.findViewById(R.id.dialog_about_item_qtutorial_text_3);
        quickTutorialTextView_3.setText(Html.fromHtml(quickTutorialText_3));

        TextView quickTutorialTextView_4 = (TextView) quickTutorialContentView.findViewById(R.id.dialog_about_item_qtutorial_text_4);
        quickTutorialTextView_4.setText(Html.fromHtml(quickTutorialText_4));

        TextView quickTutorialTextView_5 = (TextView) quickTutorialContentView.findViewById(R.id.dialog_about_item_qtutorial_text_5);
        quickTutorialTextView_5.setText(Html.fromHtml(quickTutorialText_5));

        TextView quickTutorialTextView_6 = (TextView) quickTutorialContentView.findViewById(R.id.dialog_about_item_qtutorial_text_6);
        quickTutorialTextView_6.setText(Html.fromHtml(quickTutorialText_6));

        setupDialogAboutItem(
                context,
                view,
                R.id.dialog_about_item_quick_tutorial,
                "Quick Tutorial",
                quickTutorialContentView);

        // Newsletter / Subscription
        View newsletterView = view.findViewById(R.id.dialog_about_item_newsletter);

        TextView newsletterTitleTextView = (TextView) newsletterView.findViewById(R.id.dialog_about_title);
        newsletterTitleTextView.setText("Newsletter - Subscribe");

        View newsletterItemLayout = newsletterView.findViewById(R.id.dialog_about_layout);
        // Not a collapsible section: a click opens the newsletter dialog in close-only mode, which
        // records no "not now" time.
        newsletterItemLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showNewsletterSubscriptionDialog(context, null, true);
            }
        });

        // More apps
        View moreAppsView = view.findViewById(R.id.dialog_about_item_more_apps);

        TextView moreAppsTitleTextView = (TextView) moreAppsView.findViewById(R.id.dialog_about_title);
        moreAppsTitleTextView.setText("More Apps");

        View moreAppsItemLayout = moreAppsView.findViewById(R.id.dialog_about_layout);
        moreAppsItemLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Launch only; the helper handles a missing store app and logs the action.
                launchMarketForMoreApps(context);
            }
        });

        // Report Bugs
        String reportBugsText =
                "If you encounter any issue/problem/bug while using " +
                appName +
                " please send us an email by clicking on the 'Contact us' button, " +
                "and we'll try to do our best to fix it." +
                "<br /><br />It is important that you provide as much information as possible, such as:"+
                "<br /><br />* Phone model" +
                "<br />* Android OS version" +
                "<br />* Launch-X version (you can read it on the top)" +
                "<br />* Description of how to reproduce the problem" +
                "<br />* Screenshots (if applicable)" +
                "<br />* System Logs (if applicable) - you can use 'Log Collector' to get the log files" +
                "<br />* Other info that you find useful" +
                "<br />";

        View reportBugsContentView = inflater.inflate(R.layout.dialog_about_item_content_onlytext, null);
        TextView reportBugsTextView = (TextView) reportBugsContentView.findViewById(R.id.dialog_about_item_onlytext);
        reportBugsTextView.setText(Html.fromHtml(reportBugsText));

        setupDialogAboutItem(
                context,
                view,
                R.id.dialog_about_item_report_bugs,
                "Bug Reports",
                reportBugsContentView);

        // Features Requests
        String featureRequestsText =
                "If you would like to see a particular function/feature added to " +
                "Launch-X please let us know." +
                "<br /><br />We are always open to add new features or improve existing ones, to " +
                "make Launch-X better and better." +
                "<br /><br />" +
                "Click on 'Contact us' to open your e-mail client.";

        View featureRequestsContentView = inflater.inflate(R.layout.dialog_about_item_content_onlytext, null);
        TextView featureRequestsTextView = (TextView) featureRequestsContentView.findViewById(R.id.dialog_about_item_onlytext);
        featureRequestsTextView.setText(Html.fromHtml(featureRequestsText));

        setupDialogAboutItem(
                context,
                view,
                R.id.dialog_about_item_features_requests,
                "Feature Requests",
                featureRequestsContentView);

        // From Free to Pro
        String freeToProText =
                "If you decide to upgrade to the Pro version of Launch-X, ";
        freeToProText +=
                "and you would like to copy your widgets into the Pro version, simply follow these steps:" +
                "<br /><br />* Open Launch-X FREE, press 'menu', select 'Backup', and create a backup" +
                "<br /><br />";

        freeToProText +=
                "* Download/install Launch-X Pro, open it, ";
        freeToProText +=
                "press 'menu', select 'Backup', select 'Restore'" +
                "<br /><br />* Your widgets will appear now in the Launch-X Pro widgets list" +
                "<br /><br />* Manually remove the Launch-X FREE widgets from the homescreen (and, optionally, uninstall Launch-X FREE)" +
                "<br /><br />* Add the Pro widgets by selecting 'Launch-X Pro (NxM)' from the android widgets list" +
                "<br /><br />";

        freeToProText +=
                "If you need any help please contact us.<br />";

        View freeToProContentView = inflater.inflate(R.layout.dialog_about_item_content_onlytext, null);
        TextView freeToProTextView = (TextView) freeToProContentView.findViewById(R.id.dialog_about_item_onlytext);
        freeToProTextView.setText(Html.fromHtml(freeToProText));

        setupDialogAboutItem(
                context,
                view,
                R.id.dialog_about_item_free_to_pro,
                "Free to Pro",
                freeToProContentView);

        // What's new
        View whatsNewView = view.findViewById(R.id.dialog_about_item_whats_new);

        TextView titleTextView = (TextView) whatsNewView.findViewById(R.id.dialog_about_title);
        titleTextView.setText("What's New - Changelog");

        View itemLayout = whatsNewView.findViewById(R.id.dialog_about_layout);
        itemLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Opened from here the changelog has no follow-ups: no disk notice, newsletter
                // reminder or app ad on its dismissal.
                showWhatsNewDialog(context, false, false, false);
            }
        });

        // Set view on dialog
        dialog.setView(view);

        // Dismiss chain for the About dialog, run however the dialog was closed.
        dialog.setOnDismissListener_2(new DialogInterface.OnDismissListener() {
             @Override
             public void onDismiss(DialogInterface dialog) {
                boolean diskCachingMsgShown = false;

                // On first run, onCreate called manageDiskCaching just before this dialog, so a
                // disabled cache here means memory was short.
                if (isFirstRun) {
                    // Tell the user that disk caching has been disabled due to
                    // lack of internal memory.
                    if (!LXSettings.isDiskCacheEnabled(context)) {
                        LaunchX.showDiskCachingMsg(context, false, showNewsletterDialog);
                        diskCachingMsgShown = true;
                    }

                    // New app Ad
                    LaunchX.showAmazingTextDialog(context);
                }

                // The reminder is skipped if the disk notice appeared, since that notice opens it
                // on its own dismissal. On first run the stored time is still 0, which counts as
                // due here.
                if (showNewsletterDialog && !diskCachingMsgShown &&
                    isNewsletterReminderTimeElapsed(context, false))
                {
                    LaunchX.showNewsletterSubscriptionDialog(context, null, false);
                }
             }
        });

        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    /**
     * showExtraInfo adds an estimate of the cache size; only the post-update path sets it.
     * Dismissal can open the newsletter reminder when one was requested and is due.
     */
    private static void showDiskCachingMsg(
            final Context context,
            boolean showExtraInfo,
            final boolean showNewsletterDialogOnDismiss)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("Disk Caching");

        String msg = "The widgets disk caching improves a lot the performance of " +
                "widgets loading.\n\n";
        if (showExtraInfo)
        {
            // Values under 1 Mb are shown in Kb: 0.31 Mb becomes 317.44 Kb, printed as "317.44
            // Kb".
            double cacheEstimate = estimateCacheSizeMb(context);
            String unit = "Mb";
            if (cacheEstimate < 1)
            {
                cacheEstimate *= 1024;
                unit = "Kb";
            }

            // "#.##" keeps at most two decimals and drops trailing zeros, e.g. 6.0 prints as "6"
            // and 2.3456 as "2.35".
            DecimalFormat df = new DecimalFormat("#.##");
            String cacheEstimateStr = df.format(cacheEstimate);
            msg += "By caching your existing widgets ~" + cacheEstimateStr + " " + unit + " would be used.\n\n";
        }

        // Read again at display time, so the message shows the free memory as it is now, not as it
        // was when the decision was made.
        int availableMemoryMb = LXSettings.getAvailableInternalMemorySize();
        msg += "Since your phone is on low internal memory (" + availableMemoryMb + " Mb free), " +
                "this feature has been automatically disabled.\n\n" +
                "To manually enable it open the Launch-X Settings (press 'menu' and select 'Settings').";

        builder.setMessage(msg)
        .setPositiveButton("Close", null);

        AlertDialog alert = builder.create();
        alert.setOnDismissListener(new DialogInterface.OnDismissListener()
        {
             @Override
             public void onDismiss(DialogInterface dialog)
             {
                if (showNewsletterDialogOnDismiss &&
                    isNewsletterReminderTimeElapsed(context, false))
                {
                    LaunchX.showNewsletterSubscriptionDialog(context, null, false);
                }
             }
        });
        alert.show();
    }

    /**
     * Sets up a section that starts collapsed.
     */
    private static void setupDialogAboutItem(
            final Context context,
            View parentView,
            int itemResId,
            String title,
            View itemContentView)
    {
        setupDialogAboutItem(context, parentView, itemResId, title, itemContentView, false);
    }

    /**
     * Fills a collapsible section: sets its title, inserts the content view and wires a click on
     * the header to toggle it. With performClick true the section is expanded right away.
     */
    @SuppressWarnings("deprecation")
    private static void setupDialogAboutItem(
            final Context context,
            View parentView,
            int itemResId,
            String title,
            View itemContentView,
            boolean performClick)
    {
        final View itemView = parentView.findViewById(itemResId);
        final View.OnClickListener onItemClickListener = new View.OnClickListener() {
            public void onClick(View v) {

                View dialogAboutItemContent = itemView.findViewById(R.id.dialog_about_content);
                // The open or closed state is read from the content's layout height (FILL_PARENT
                // means open), not from its visibility. The layout must therefore not start it at
                // FILL_PARENT, or the first click collapses it.
                boolean contentIsVisible = ViewGroup.LayoutParams.FILL_PARENT == dialogAboutItemContent.getLayoutParams().height;

                if (contentIsVisible)
                {
                    // Collapsing hides the content and resets its height, which is what the next
                    // click reads as closed.
                    dialogAboutItemContent.setVisibility(View.GONE);
                    dialogAboutItemContent.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;

                    // Set background color based on the current theme
                    Resources resources = context.getResources();
                    // Phones use the platform dark colour when collapsed and the light one when
                    // expanded. Tablets take windowBackground or windowFrame from the current
                    // theme instead.
                    int backgroundColor = resources.getColor(android.R.color.background_dark);
                    if (LaunchXApplication.CONFIG_IS_TABLET)
                    {
                        TypedArray array = context.getTheme().obtainStyledAttributes(new int [] { android.R.attr.windowBackground });
                        backgroundColor = array.getColor(0, android.R.color.background_light);
                        array.recycle();
                    }
                    itemView.setBackgroundColor(backgroundColor);
                    dialogAboutItemContent.setBackgroundColor(backgroundColor);
                }
                else
                {
                    dialogAboutItemContent.getLayoutParams().height = ViewGroup.LayoutParams.FILL_PARENT;
                    dialogAboutItemContent.setVisibility(View.VISIBLE);

                    // Set background color based on the current theme
                    Resources resources = context.getResources();
                    int backgroundColor = resources.getColor(android.R.color.background_light);
                    if (LaunchXApplication.CONFIG_IS_TABLET)
                    {
                        TypedArray array = context.getTheme().obtainStyledAttributes(new int [] { android.R.attr.windowFrame });
                        backgroundColor = array.getColor(0, android.R.color.background_dark);
                        array.recycle();
                    }
                    itemView.setBackgroundColor(backgroundColor);
                    dialogAboutItemContent.setBackgroundColor(backgroundColor);
                }
            }
        };

        TextView titleTextView = (TextView) itemView.findViewById(R.id.dialog_about_title);
        titleTextView.setText(title);

        // The content view is added once here; toggling only changes its visibility and height,
        // never re-adds it.
        ViewGroup contentViewGroup = (ViewGroup) itemView.findViewById(R.id.dialog_about_content);
        contentViewGroup.addView(itemContentView);

        View itemLayout = itemView.findViewById(R.id.dialog_about_layout);

        // Clicking the item toggles its content; optionally open it right away
        itemLayout.setOnClickListener(onItemClickListener);
        if (performClick)
        {
            // Runs the same listener a tap would, so the preset state matches a user-opened one.
            itemLayout.performClick();
        }
    }

    /**
     * The invalid id makes the editor open for a new widget with the ADD request code.
     */
    protected void startWidgetEditorActivity()
    {
        startWidgetEditorActivity(LXWidgetEditor.INVALID_WIDGET_ID);
    }

    /**
     * Both request codes read the widget id from the same extra. ADD updates the grid with the new
     * widget and may show a one-time tip; EDIT refreshes the edited row or drops it if the widget
     * no longer exists.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch(requestCode)
        {
        case REQUEST_CODE_WIDGET_EDITOR_ADD:
            {
                if (resultCode == Activity.RESULT_OK)
                {
                    // The editor reports the saved widget's id under the same extra key that
                    // startWidgetEditorActivity(long) writes.
                    long widgetId = data.getLongExtra("LX_EXTRA_WIDGET_ID", LXWidgetEditor.INVALID_WIDGET_ID);
                    if (widgetId != LXWidgetEditor.INVALID_WIDGET_ID)
                    {
                        LXWidget lxWidget = LXWidget.getWidgetFromDb(this, widgetId);
                        if (lxWidget != null)
                        {
                            // The widget is reloaded from the database and handed to the adapter,
                            // so the grid shows what was stored, not what the editor held.
                            mWidgetAdapter.replace(lxWidget);
                        }
                    }

                    // Shown only while the flag is set and the grid is not empty. It is turned off
                    // right after, and the first-run-update path also turns it off for existing
                    // users.
                    if (LXWidgetConfigure.isShowWidgetCreatedMsg(this) &&
                        mWidgetAdapter.getCount() > 0)
                    {
                        AlertDialog.Builder builder = new AlertDialog.Builder(this);
                        builder.setTitle("Launch-X Widget Created");
                        builder.setIcon(R.drawable.icon);

                        String msg = "<b>You have just created your first Launch-X Widget!</b>" +
                            "<br /><br />Now you can add it to your homescreen." +
                            "<br /><br /><b>NOTE:</b> In case Launch-X doesn't appear in the list " +
                            "of android widgets please try to <b>reboot</b> your device.";

                        builder.setMessage(Html.fromHtml(msg))
                        .setPositiveButton("Close", null);

                        builder.show();

                        // This dialog should be shown only once
                        LXWidgetConfigure.neverShowWidgetCreatedMsg(this);
                    }
                }
                break;
            }
        case REQUEST_CODE_WIDGET_EDITOR_EDIT:
            {
                if (resultCode == Activity.RESULT_OK)
                {
                    long widgetId = data.getLongExtra("LX_EXTRA_WIDGET_ID", LXWidgetEditor.INVALID_WIDGET_ID);

                    if (widgetId != LXWidgetEditor.INVALID_WIDGET_ID)
                    {
                        LXWidget lxWidget = LXWidget.getWidgetFromDb(this, widgetId);
                        // A missing row means the editor deleted the widget. A placeholder built
                        // from just the id is passed to remove so the adapter can drop the
                        // matching row.
                        if (lxWidget == null)
                        {
                            mWidgetAdapter.remove(LXWidget.createEmptyLXWidget(widgetId));
                        }
                        else
                        {
                            mWidgetAdapter.replace(lxWidget);
                        }
                    }
                }
                break;
            }
        }

        // Runs after the local handling for every request code, including ones not handled here.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * A valid id is sent as the LX_EXTRA_WIDGET_ID extra with the EDIT code; otherwise no extra is
     * set and the ADD code is used.
     */
    protected void startWidgetEditorActivity(long widgetId)
    {
        Intent intent = new Intent(this, LXWidgetEditor.class);
        int requestCode = REQUEST_CODE_WIDGET_EDITOR_ADD;

        if (widgetId != LXWidgetEditor.INVALID_WIDGET_ID)
        {
            intent.putExtra("LX_EXTRA_WIDGET_ID", widgetId);
            requestCode = REQUEST_CODE_WIDGET_EDITOR_EDIT;
        }

        startActivityForResult(intent, requestCode);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        boolean consumed = true;

        // Filled by the grid for the long-pressed row: info.id is the adapter's row id, used as
        // the widget id, and info.position is its index.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

        switch (item.getItemId())
        {
        case CONTEXT_MENU_DELETE_WIDGET:
            // Deletion waits for confirmation and cannot be cancelled by touching outside or
            // pressing back.
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage("Are you sure you want to delete this widget?")
            .setCancelable(false)
            .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // The database row goes first, then the grid row by position. Then every
                    // homescreen instance bound to this id is updated, so placed copies reflect
                    // the deletion.
                    LXWidget.deleteWidgetFromDb(LaunchX.this, info.id);
                    mWidgetAdapter.remove(info.position);

                    LXWidgetProviderMain.updateAllWidgetsBoundToId(LaunchX.this, info.id, true);
                }
            })
            .setNegativeButton("No", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            });
            AlertDialog alert = builder.create();
            alert.show();
            break;
        case CONTEXT_MENU_EDIT_WIDGET:
            startWidgetEditorActivity(info.id);
            break;
        case CONTEXT_MENU_UPDATE_WIDGET:
            // Homescreen instances are updated in the background behind a progress dialog.
            final long widgetId = info.id;
            new UpdateWidgetTask(widgetId).execute();
            break;
        case CONTEXT_MENU_WIDGET_INFO:
            // The alive count comes from the adapter, and the adapter itself is passed so clearing
            // widget info can update the grid.
            showWidgetOnHomescreenInfo(
                    this,
                    mWidgetAdapter.getItem(info.position),
                    mWidgetAdapter.getAliveWidgetCount(info.id),
                    mWidgetAdapter);
            break;
        default:
            // Ids not handled here go to the platform's default handling, whose result is
            // returned.
            consumed = super.onContextItemSelected(item);
        }

        return consumed;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
        // Items are listed in this order; their ids are the ones matched in onContextItemSelected.
        super.onCreateContextMenu(menu, v, menuInfo);
        menu.add(0, CONTEXT_MENU_UPDATE_WIDGET, 0, "Update on Homescreen");
        menu.add(0, CONTEXT_MENU_WIDGET_INFO, 0, "Widget Info");
        menu.add(0, CONTEXT_MENU_EDIT_WIDGET, 0, "Edit");
        menu.add(0, CONTEXT_MENU_DELETE_WIDGET, 0, "Delete");
    }

    /**
     * Copies the databases to the SD card in the background and maps LXBackupManager's result code
     * to a message. It uses the activity's shared mProgressDialog.
     */
    private class BackupTask extends AsyncTask<Void, Void, Integer>
    {
        @Override
        protected Integer doInBackground(Void... params)
        {
            // Runs on a worker thread; the returned code is one of the BackupResult constants.
            return LXBackupManager.createBackup(LaunchX.this);
        }

        protected void onPostExecute(Integer result)
        {
            try
            {
                // Dismissal errors, such as a window that is gone, are ignored so the result
                // dialog is still shown.
                mProgressDialog.dismiss();
            }
            catch (Exception e)
            {
                // Do nothing
            }

            // The title stays at the failure text unless the result is SUCCESS.
            String title = "Backup failed!";
            String message;

            switch (result)
            {
            case BackupResult.SUCCESS:
                title = "Backup complete!";
                message = "Backup successfully created.";
                break;
            case BackupResult.EXTERNAL_STORAGE_UNAVAILABLE:
                message = "The SD Card is unavailable. Please make sure it is not currently mounted to a computer.";
                break;
            case BackupResult.NO_DATABASES:
                message = "No files found to backup. Please contact us.";
                break;
            case BackupResult.ERROR_CREATING_BACKUP_DIR:
                message = "An error occured while creating the backup directories. Please contact us.";
                break;
            case BackupResult.ERROR_COPYING:
            // ERROR_COPYING and any unknown code share the copying-error message.
            default:
                message = "An error occured while copying files. Please contact us.";
                break;
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(LaunchX.this);
            builder.setTitle(title)
            .setMessage(message)
            .setCancelable(false)
            .setPositiveButton("Ok", null);

            AlertDialog alert = builder.create();
            alert.show();
        }

        @Override
        protected void onPreExecute()
        {
            // Created on the UI thread before doInBackground starts, replacing any earlier
            // progress dialog reference.
            mProgressDialog = new LXProgressDialog(LaunchX.this);
            mProgressDialog.setTitle("Creating backup..");
            mProgressDialog.setMessage("Copying files to SD Card..");
            mProgressDialog.setCancelable(false);
            mProgressDialog.show();
        }
    }

    /**
     * Restores the backup files and then, only on success, runs three follow-up steps in order:
     * re-matching installed apps, re-matching contacts, and updating all widgets. It publishes
     * each step so the progress text changes.
     */
    private class RestoreTask extends AsyncTask<Void, Integer, Integer>
    {
        /**
         * Progress values passed through publishProgress and read back in onProgressUpdate.
         */
        private static final int STATE_CHECKING_APPLICATIONS = 0;
        private static final int STATE_CHECKING_CONTACTS = 1;
        private static final int STATE_UPDATING_WIDGETS = 2;

        @Override
        protected Integer doInBackground(Void... params)
        {
            // Restores the files first; the checks below work on the restored databases.
            int restoreResult = LXBackupManager.restoreBackup(LaunchX.this);

            // Any other result skips the follow-up steps and is reported as is.
            if (restoreResult == BackupResult.SUCCESS)
            {
                publishProgress(STATE_CHECKING_APPLICATIONS);
                restoreApplications();

                publishProgress(STATE_CHECKING_CONTACTS);
                restoreContacts();

                publishProgress(STATE_UPDATING_WIDGETS);
                // Rebuilds every widget from the restored data; the true flags are passed straight
                // to LXWidgetProviderMain.
                LXWidgetProviderMain.updateAllWidgets(LaunchX.this, true, true, true);
            }

            return restoreResult;
        }

        /**
         * Maps each restored contact to the id it has on this device. First it resolves the stored
         * lookup key; failing that, it searches by phone number. Contacts with no match keep their
         * backup values.
         */
        private void restoreContacts()
        {
            ContactsDb contactsDb = new ContactsDb(LaunchX.this);
            contactsDb.open();
    
            ArrayList<LXContact> contactsList = contactsDb.getContacts();

            Uri matchPhoneUri;
            String matchPhoneContactId;

            // From Eclair on, the phone filter URI and the contact-id column come from SdkReflect.
            // Older platforms use the legacy Contacts.Phones filter and its "person" column.
            if (SdkReflect.isAtLeastEclair())
            {
                matchPhoneUri = SdkReflect.getContactsContract_PhoneContentFilterUri();
                matchPhoneContactId = SdkReflect.getContactsContract_PhoneContactId();
            }
            else
            {
                matchPhoneUri = Contacts.Phones.CONTENT_FILTER_URL;
                matchPhoneContactId = "person";
            }
    
            for (LXContact lxContact : contactsList)
            {
                // The phone number is URI-encoded and appended to the filter URI, so characters
                // such as '+' or spaces reach the provider intact.
                Uri uri = Uri.withAppendedPath(matchPhoneUri, Uri.encode(lxContact.getPhoneNumber()));
    
                // Does the contact exist?
                boolean contactUpdated = false;
    
                // A lookup key can locate a contact even after its numeric id changed, so it is
                // tried first when present. An empty key means none was stored.
                if (SdkReflect.isAtLeastEclair() &&
                    !lxContact.getLookupKey().equals(""))
                {
                    Uri lookupUri = SdkReflect.getContactsContract_Contacts_getLookupUri(lxContact.getContactId(), lxContact.getLookupKey());
                    String projectionContactsContactId = SdkReflect.getContactsContract_ContactsId();
                    String[] projection = { projectionContactsContactId };
                    Cursor contactsCursor = getContentResolver().query(lookupUri, projection, null, null, null);
    
                    if (contactsCursor.moveToFirst())
                    {
                        // Only the id is refreshed on this path; the stored lookup key is kept as
                        // it was.
                        long contactId = contactsCursor.getLong(contactsCursor.getColumnIndex(projectionContactsContactId));
                        lxContact.setContactId(contactId);
                        contactsDb.updateContact(lxContact);
    
                        contactUpdated = true;
                    }

                    contactsCursor.close();
                }
    
                // Phone-number fallback: the first matching row supplies the id and, on Eclair or
                // later, a fresh lookup key. Below Eclair the key is set to an empty string.
                if (!contactUpdated)
                {
                    Cursor contactsCursor = getContentResolver().query(uri, null, null, null, null);
    
                    if (contactsCursor.moveToFirst())
                    {
                        long contactId = contactsCursor.getLong(contactsCursor.getColumnIndex(matchPhoneContactId));
                        String contactLookupKey;
                        if (SdkReflect.isAtLeastEclair())
                        {
                            contactLookupKey = contactsCursor.getString(contactsCursor.getColumnIndex(SdkReflect.getContactsContract_PhoneLookupKey()));
                        }
                        else
                        {
                            contactLookupKey = "";
                        }

                        lxContact.setContactId(contactId);
                        lxContact.setLookupKey(contactLookupKey);
                        contactsDb.updateContact(lxContact);
                    }

                    contactsCursor.close();
                }
            }
     
            contactsDb.close();
        }

        /**
         * Reconciles the restored applications table with the launcher activities installed now.
         * Apps found in the backup keep their item id and get fresh data. Installed apps not in
         * the backup are added. Backup apps no longer installed are deleted.
         */
        private void restoreApplications()
        {
            InstalledApplicationsDb applicationsDb = new InstalledApplicationsDb(LaunchX.this);
            applicationsDb.open();

            ArrayList<LXApplication> applicationsList = applicationsDb.getApplications();
            ArrayList<LXApplication> deletedApplications = new ArrayList<LXApplication>();
    
            PackageManager packageManager = LaunchX.this.getPackageManager();
            Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
    
            mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            // Launcher activities are found through an ACTION_MAIN and CATEGORY_LAUNCHER query;
            // the identification string of each result is the matching key.
            List<ResolveInfo> resolveInfos = packageManager.queryIntentActivities(mainIntent, 0);
    
            HashMap<String, Long> backupPackageNamesIdsMap = new HashMap<String, Long>();
            HashMap<String, Long> systemPackageNamesIdsMap = new HashMap<String, Long>();
    
            for (LXApplication lxApp : applicationsList)
            {
                // If two backup rows share an identification string, the later one's id wins.
                backupPackageNamesIdsMap.put(lxApp.getIdentificationString(), lxApp.getItemId());
            }
    
            for (ResolveInfo resolveInfo : resolveInfos)
            {
                LXApplication lxApp =
                    LXApplication.createFromResolveInfo(resolveInfo, packageManager);
                // Each installed app's picker icon is resized before it is written to the
                // database.
                lxApp.resizePickerIcon();

                // For example, with a backup holding A (id 5) and B (id 7) and a device with A and
                // C, A is updated under id 5 and C is inserted with a new id. B is deleted in the
                // loop below.
                Long appId = backupPackageNamesIdsMap.get(lxApp.getIdentificationString());
                if (appId == null)
                {
                    appId = applicationsDb.addApplication(lxApp);
                }
                else
                {
                    lxApp.setItemId(appId);
                    applicationsDb.updateApplication(lxApp);
                }
    
                systemPackageNamesIdsMap.put(lxApp.getIdentificationString(), appId);
            }
    
            // Deletion uses the set built from installed apps, so only backup entries with no
            // installed counterpart are removed.
            for (LXApplication lxApp : applicationsList)
            {
                if (!systemPackageNamesIdsMap.containsKey(lxApp.getIdentificationString()))
                {
                    applicationsDb.deleteApplication(lxApp.getItemId());
                    deletedApplications.add(lxApp);
                }
            }
    
            applicationsDb.close();
        }

        /**
         * Runs on the UI thread for each publishProgress call and updates the shared progress
         * dialog's message.
         */
        protected void onProgressUpdate(Integer... values)
        {
            int restoreState = values[0];
            switch (restoreState)
            {
            case STATE_CHECKING_APPLICATIONS:
                mProgressDialog.setMessage("Integrity check: restoring applications..\n\n" +
                        "(Note: this might take a while, depending on the number of applications installed)");
                break;
            case STATE_CHECKING_CONTACTS:
                mProgressDialog.setMessage("Integrity check: restoring contacts..");
                break;
            case STATE_UPDATING_WIDGETS:
                mProgressDialog.setMessage("Updating widgets..");
                // The grid is reloaded from the restored database while the widget update
                // continues in the background.
                updateWidgetsList();
                break;
            }
        }

        /**
         * Same handling as the backup result, except that NO_DATABASES and NO_BACKUP_FOUND both
         * report that no backup was found.
         */
        protected void onPostExecute(Integer result)
        {
            try
            {
                mProgressDialog.dismiss();
            }
            catch (Exception e)
            {
                // Do nothing
            }

            String title = "Restore failed!";
            String message;

            switch (result)
            {
            case BackupResult.SUCCESS:
                title = "Restore complete!";
                message = "Backup successfully restored.";
                break;
            case BackupResult.EXTERNAL_STORAGE_UNAVAILABLE:
                message = "The SD Card is unavailable. Please make sure it is not currently mounted to a computer.";
                break;
            case BackupResult.NO_DATABASES:
                message = "No backup found on the SD Card.";
                break;
            case BackupResult.ERROR_COPYING:
                message = "An error occured while copying files. Please contact me.";
                break;
            case BackupResult.NO_BACKUP_FOUND:
                message = "No backup found on the SD Card.";
                // Any other code falls back to the copying-error message.
                break;
            default:
                message = "An error occured while copying files. Please contact me.";
                break;
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(LaunchX.this);
            builder.setTitle(title)
            .setMessage(message)
            .setCancelable(false)
            .setPositiveButton("Ok", null);

            AlertDialog alert = builder.create();
            alert.show();
        }

        @Override
        protected void onPreExecute()
        {
            mProgressDialog = new LXProgressDialog(LaunchX.this);
            mProgressDialog.setTitle("Restoring backup..");
            mProgressDialog.setMessage("Restoring files from SD Card..");
            mProgressDialog.setCancelable(false);
            mProgressDialog.show();
        }
    }

    /**
     * Updates every homescreen instance bound to one widget id, off the UI thread, while the
     * shared progress dialog is up.
     */
    private class UpdateWidgetTask extends AsyncTask<Void, Void, Void>
    {
        private long mWidgetId;

        public UpdateWidgetTask(long widgetId)
        {
            mWidgetId = widgetId;
        }

        @Override
        protected Void doInBackground(Void... params)
        {
            // Passes false here, while deletion passes true to the same call.
            LXWidgetProviderMain.updateAllWidgetsBoundToId(LaunchX.this, mWidgetId, false);
            return null;
        }

        @Override
        protected void onPostExecute(Void result)
        {
            try
            {
                // Errors from dismissing are ignored; there is no result dialog to show
                // afterwards.
                mProgressDialog.dismiss();
            }
            catch (Exception e)
            {
                // Do nothing
            }
        }

        @Override
        protected void onPreExecute()
        {
            // Set before doInBackground runs, so onPostExecute dismisses the dialog this task
            // created, unless another task replaced the shared field in between.
            mProgressDialog = new LXProgressDialog(LaunchX.this);
            mProgressDialog.setMessage("Updating widgets..");
            mProgressDialog.setCancelable(false);
            mProgressDialog.show();
        }
    }
}
