package net.norsano.android.launchx.free;

import android.app.Application;
import android.content.res.Resources;

import java.util.concurrent.TimeUnit;

import com.valsatro.lib.utils.ValsaTroUtils;
import com.valsatro.lib.utils.FlurryUtils;

/**
 * Application class: reads the device configuration flags and sets up the
 * {@link FlurryUtils} and {@link ValsaTroUtils} settings
 */
public class LaunchXApplication extends Application {

	/** True, if the device is tablet-sized and its screen is mdpi (160dpi) */
	public static boolean CONFIG_IS_TABLET_MDPI = false;
		
	/** Whether the screen size is tablet-sized */
	public static boolean CONFIG_IS_TABLET = false;
	
	@Override
    public void onCreate() {
        // These static flags are set here and keep their false defaults until this runs.
        super.onCreate();

        Resources res = getResources();

        // This is needed for tablets with mdpi (160dpi)
        CONFIG_IS_TABLET_MDPI = res.getBoolean(R.bool.is_tablet_mdpi);
        
        // Whether the screen size is tablet-sized
        CONFIG_IS_TABLET = res.getBoolean(R.bool.is_tablet);

        // Init FlurryUtils
        FlurryUtils.FLURRY_API_KEY = "YOUR_FLURRY_API_KEY";

        // Init ValsaTroUtils
        ValsaTroUtils.SHOW_AD_EVERY_MS = TimeUnit.MILLISECONDS.convert(5, TimeUnit.DAYS);
        // 5 days converts to 432,000,000 ms.
        ValsaTroUtils.IS_P = false;
        // Must come after CONFIG_IS_TABLET is read above, or it copies the default false.
        ValsaTroUtils.IS_TABLET = CONFIG_IS_TABLET;
        ValsaTroUtils.MARKET_CODE = "GO";

    }

	public static final String LAUNCHX_PRO_PACKAGE_NAME = "net.example.android.launchx.pro";
	/**
	 * Taken from this class's package, here "net.norsano.android.launchx.free".
	 */
	public static final String APP_PACKAGE_NAME = LaunchXApplication.class.getPackage().getName();
}
