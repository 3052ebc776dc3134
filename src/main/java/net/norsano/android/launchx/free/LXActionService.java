/*
 * Runs as a started service that handles the widget's go-to-screen requests. It reads the action,
 * widget id, screen count and target screen from the intent's extras. It checks the target against
 * the range [0, numScreens), saves it as the widget's current screen, then asks
 * LXWidgetProviderMain to redraw that widget at that screen. onBind returns null, so the service
 * can only be started, not bound.
 */
package net.norsano.android.launchx.free;

import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.IBinder;

import net.norsano.android.launchx.free.widget.LXWidgetConfigure;
import net.norsano.android.launchx.free.widget.LXWidgetProviderMain;

public class LXActionService extends Service
{

    public static final int WIDGET_ID_INVALID = -1;

    public static final int WIDGET_SCREEN_INVALID = -1;

    public static final String EXTRA_LX_APPWIDGET_ID = "EXTRA_LX_WIDGET_ID";

    public static final String EXTRA_LX_WIDGET_NUM_SCREENS = "EXTRA_LX_WIDGET_NUM_SCREENS";

    public static final String EXTRA_LX_ACTION = "EXTRA_LX_ACTION";

    public static final int ACTION_INVALID = -1;

    public static final int ACTION_GOTO_SCREEN = 400;

    public static final String EXTRA_LX_GOTO_SCREEN = "EXTRA_LX_GOTO_SCREEN";

    @Override
    public IBinder onBind (Intent intent)
    {
        return null;
    }

    @Override
    public void onStart (Intent intent, int startId)
    {
        // A null intent is ignored entirely, and super.onStart is not reached either.
        if (intent != null)
        {
            int action = intent.getIntExtra( EXTRA_LX_ACTION, ACTION_INVALID );
            if (action == ACTION_INVALID)
            {
                return;
            }
            int appWidgetId = intent.getIntExtra( EXTRA_LX_APPWIDGET_ID,
                    WIDGET_ID_INVALID );
            // Defaulting to 0 screens makes the range check below reject any target when the count
            // extra is missing.
            int numScreens = intent.getIntExtra( EXTRA_LX_WIDGET_NUM_SCREENS,
                    0 );
            int gotoScreen = intent.getIntExtra( EXTRA_LX_GOTO_SCREEN,
                    WIDGET_SCREEN_INVALID );

            switch (action)
            {
            case ACTION_GOTO_SCREEN:
                // With numScreens = 3, only targets 0, 1 and 2 pass. A target of 3, or the -1 that
                // a missing extra gives, breaks out without saving or redrawing.
                if (gotoScreen < 0 || gotoScreen >= numScreens)
                {
                    break;
                }
                // The same gotoScreen value is both persisted here and passed to the redraw, so
                // the stored and the displayed screen match.
                LXWidgetConfigure.saveCurrentScreen( this, appWidgetId,
                        gotoScreen );
                LXWidgetProviderMain.updateWidget( this, AppWidgetManager
                        .getInstance( this ), appWidgetId, -1L,
                        gotoScreen, false, false );
                break;
            }

            super.onStart( intent, startId );
        }
    }
}
