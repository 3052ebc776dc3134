/*
 * Registers a launchable app with Robolectric's package manager and takes it away again. install
 * builds the component name as the package plus ".Main" and returns it, and uninstall rebuilds
 * that same name, so the suffix must stay the same in both methods.
 */
package net.norsano.android.launchx.free.host;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

/**
 * Plays the device's installed apps: installs a package with one MAIN/LAUNCHER activity, its label
 * and a plain one-colour icon, or uninstalls it. Host side only.
 */
public final class InstalledApps {

	private InstalledApps() {
	}

	public static ComponentName install(Context context, String packageName, String label, int color) {
		PackageManager pm = context.getPackageManager();
		ComponentName main = new ComponentName(packageName, packageName + ".Main");
		// addActivityIfNotPresent hands back the activity that is already registered when install
		// runs twice for the same package, so a second call only changes the label, filter and
		// icon.
		ActivityInfo activity = shadowOf(pm).addActivityIfNotPresent(main);
		activity.nonLocalizedLabel = label;
		IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(pm).addIntentFilterForActivity(main, launcher);
		Bitmap icon = Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888);
		// eraseColor fills all 48x48 pixels with the colour as given, alpha included, so
		// 0xFFFF0000 gives an opaque red square and 0x00FF0000 a fully transparent one.
		icon.eraseColor(color);
		shadowOf(pm).setUnbadgedApplicationIcon(packageName, new BitmapDrawable(context.getResources(), icon));
		return main;
	}

	public static void uninstall(Context context, String packageName) {
		// The activity is removed before its package, by the same component name that install
		// built.
		shadowOf(context.getPackageManager()).removeActivity(new ComponentName(packageName, packageName + ".Main"));
		shadowOf(context.getPackageManager()).removePackage(packageName);
	}
}
