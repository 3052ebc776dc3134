package net.norsano.android.launchx.free.host;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.res.AssetManager;
import android.content.res.Resources;

import java.io.File;

import org.robolectric.shadows.ShadowPackageManager;

/**
 * Host side of an installed icons pack: compiles the stand-in pack in stubs/iconspack with aapt (as the
 * build does the app's own resources), and installs it as another package whose activity answers
 * the given theme action ("org.adw.launcher.THEMES", "com.gau.go.launcherex.theme") and whose
 * Resources read that compiled pack.
 */
public class IconsPackHost {

	public static final String PACKAGE = "com.example.iconspack";

	public static void install(Context context, String label, String themeAction) throws Exception {
		File apk = File.createTempFile("iconspack", ".apk");
		Process aapt = new ProcessBuilder("aapt", "package", "-f", "-M", "stubs/iconspack/AndroidManifest.xml",
				"-S", "stubs/iconspack/res", "-A", "stubs/iconspack/assets", "-I", "/usr/share/android-framework-res/framework-res.apk",
				"-F", apk.getPath()).inheritIO().start();
		if (aapt.waitFor() != 0) {
			throw new IllegalStateException("aapt could not compile stubs/iconspack");
		}
		ApplicationInfo app = new ApplicationInfo();
		app.packageName = PACKAGE;
		ActivityInfo activity = new ActivityInfo();
		activity.packageName = PACKAGE;
		activity.name = PACKAGE + ".Themes";
		activity.nonLocalizedLabel = label;
		activity.applicationInfo = app;
		PackageInfo pack = new PackageInfo();
		pack.packageName = PACKAGE;
		pack.applicationInfo = app;
		ShadowPackageManager pm = shadowOf(context.getPackageManager());
		pm.installPackage(pack);
		pm.addOrUpdateActivity(activity);
		IntentFilter themes = new IntentFilter(themeAction);
		themes.addCategory("android.intent.category.DEFAULT");
		pm.addIntentFilterForActivity(new ComponentName(PACKAGE, activity.name), themes);

		AssetManager assets = new AssetManager();
		assets.addAssetPath(apk.getPath());
		Resources own = context.getResources();
		ShadowPackageManager.resources.put(PACKAGE, new Resources(assets, own.getDisplayMetrics(), own.getConfiguration()));
	}
}
