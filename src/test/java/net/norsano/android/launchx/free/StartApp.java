package net.norsano.android.launchx.free;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import net.norsano.android.launchx.free.db.InstalledApplicationsDb;
import net.norsano.android.launchx.free.db.LXApplication;
import net.norsano.android.launchx.free.db.LXItem;
import net.norsano.android.launchx.free.db.LXWidget;
import net.norsano.android.launchx.free.db.WidgetsDb;
import net.norsano.android.launchx.free.db.WidgetsItemsDb;
import net.norsano.android.launchx.free.host.ContactsProviderStandIn;
import net.norsano.android.launchx.free.host.HomeScreen;
import net.norsano.android.launchx.free.host.InstalledApps;
import net.norsano.android.launchx.free.widget.LXWidgetProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowStatFs;

/**
 * The start: the app in its host (Robolectric) as Android starts it. The host has already created
 * the manifest's Application; this starts the manifest's MAIN/LAUNCHER activity to resumed, prints
 * the texts on screen (dialogs included) and writes a PNG of the activity's window to
 * target/launchx-start.png; then, as a home screen, places one widget and writes its PNG to
 * target/launchx-widget.png. Run: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		setUpHost(context);
		saveWidgetsAsUserDid(context);
		Activity activity = launch(context).get();
		printTexts(activity);
		System.out.println("Screenshot: " + screenshot(activity, new File("target/launchx-start.png")).getAbsolutePath());
		System.out.println("Widget: " + placeWidget(context).getAbsolutePath());
	}

	/**
	 * The home screen places one widget: a new AppWidget id bound to the app's 4x1 provider (its info
	 * read from the manifest and its appwidget-provider XML), the provider's configure activity run for
	 * that id with the user picking the first saved widget, the provider's update applied, and the
	 * widget as drawn written to target/launchx-widget.png.
	 */
	static File placeWidget(Context context) throws Exception {
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run); // the configure activity's save runs to its end
		int appWidgetId = HomeScreen.bind(context, LXWidgetProvider.class);
		Activity configure = HomeScreen.configure(context, appWidgetId).get();
		GridView saved = configure.findViewById(R.id.widgets_list);
		System.out.println("== Configure: picks '" + ((LXWidget) saved.getItemAtPosition(0)).getName() + "'");
		HomeScreen.tapRow(saved, 0);
		System.out.println("  result " + (shadowOf(configure).getResultCode() == Activity.RESULT_OK ? "OK" : "CANCELED"));
		HomeScreen.update(context, appWidgetId);
		return HomeScreen.snapshot(HomeScreen.view(context, appWidgetId), 320, 90, new File("target/launchx-widget.png"));
	}

	/** The device: free internal memory, a mounted SD card, the contacts provider, a few installed apps. */
	static ContactsProviderStandIn setUpHost(Context context) {
		ShadowStatFs.registerStats(Environment.getDataDirectory(), 100000, 50000, 50000);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		InstalledApps.install(context, "com.example.mail", "Mail", 0xFF1E88E5);
		InstalledApps.install(context, "com.example.camera", "Camera", 0xFFE53935);
		InstalledApps.install(context, "com.example.music", "Music", 0xFF43A047);
		InstalledApps.install(context, "com.example.maps", "Maps", 0xFFFDD835);
		return Robolectric.setupContentProvider(ContactsProviderStandIn.class, ContactsContract.AUTHORITY);
	}

	/**
	 * What the user made in earlier sessions, stored with the app's own db classes as its app picker
	 * and editor store it: the installed launcher apps, and two widgets of them.
	 */
	static List<Long> saveWidgetsAsUserDid(Context context) {
		PackageManager pm = context.getPackageManager();
		Intent launchers = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		List<LXItem> items = new ArrayList<LXItem>();
		InstalledApplicationsDb appsDb = new InstalledApplicationsDb(context);
		appsDb.open();
		for (ResolveInfo app : pm.queryIntentActivities(launchers, 0)) {
			LXApplication lxApp = LXApplication.createFromResolveInfo(app, pm);
			lxApp.resizePickerIcon();
			items.add(new LXItem(appsDb.addApplication(lxApp), LXItem.TYPE_APPLICATION, null, null));
		}
		appsDb.close();

		List<Long> widgetIds = new ArrayList<Long>();
		WidgetsDb widgetsDb = new WidgetsDb(context);
		widgetsDb.open();
		WidgetsItemsDb itemsDb = new WidgetsItemsDb(context);
		itemsDb.open();
		for (String name : new String[] { "Favourites", "Work" }) {
			long id = widgetsDb.addWidget(name, 41, 5, 1, 1, 1, true, true, 70, 100, 0xB3406A80, false, 7,
					false, false, true, 0, 0, false, true, null);
			itemsDb.addWidgetItems(id, name.equals("Work") ? items.subList(0, 2) : items);
			widgetIds.add(id);
		}
		itemsDb.close();
		widgetsDb.close();
		return widgetIds;
	}

	/** As the launcher does: resolve the package's MAIN/LAUNCHER activity and start it to resumed. */
	static ActivityController<? extends Activity> launch(Context context) throws Exception {
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(context.getPackageName());
		ResolveInfo launcher = context.getPackageManager().resolveActivity(intent, 0);
		intent.setClassName(launcher.activityInfo.packageName, launcher.activityInfo.name);
		Class<? extends Activity> cls = Class.forName(launcher.activityInfo.name).asSubclass(Activity.class);
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent).setup();
		shadowOf(Looper.getMainLooper()).idle();
		return controller;
	}

	static void printTexts(Activity activity) {
		System.out.println("== Window: " + activity.getTitle());
		printTexts(activity.getWindow().getDecorView(), "  ");
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (dialog.isShowing()) {
				System.out.println("== Dialog");
				printTexts(dialog.getWindow().getDecorView(), "  ");
			}
		}
	}

	private static void printTexts(View view, String indent) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println(indent + ((TextView) view).getText().toString().replace("\n", "\n" + indent));
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				printTexts(((ViewGroup) view).getChildAt(i), indent);
			}
		}
	}

	static File screenshot(Activity activity, File png) throws Exception {
		View decor = activity.getWindow().getDecorView();
		int w = activity.getResources().getDisplayMetrics().widthPixels;
		int h = activity.getResources().getDisplayMetrics().heightPixels;
		decor.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
		decor.layout(0, 0, w, h);
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		png.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return png;
	}
}
