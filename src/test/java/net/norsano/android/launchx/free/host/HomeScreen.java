package net.norsano.android.launchx.free.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.content.res.XmlResourceParser;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Xml;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ListView;

import com.android.internal.widget.IRemoteViewsFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAppWidgetManager;

/**
 * Plays the home screen (the AppWidget host and the system's widget service) for the app's widget
 * providers: reads a provider's info from the manifest and its appwidget-provider XML, binds a new
 * AppWidget id to it, runs the provider's configure activity for that id, and draws what the
 * provider last sent. Host side only: every widget job stays in the app.
 */
public final class HomeScreen {

	private static final int[] ATTRS = sorted(android.R.attr.minWidth, android.R.attr.minHeight,
			android.R.attr.initialLayout, android.R.attr.configure);
	private static int sNextAppWidgetId = 1;

	private HomeScreen() {
	}

	private static int[] sorted(int... attrs) {
		Arrays.sort(attrs);
		return attrs;
	}

	private static int at(int attr) {
		return Arrays.binarySearch(ATTRS, attr);
	}

	public static ShadowAppWidgetManager widgets(Context context) {
		return shadowOf(AppWidgetManager.getInstance(context));
	}

	/** The provider's info, as the system reads it from the receiver's android.appwidget.provider meta-data. */
	public static AppWidgetProviderInfo providerInfo(Context context, Class<?> provider) throws Exception {
		ComponentName cn = new ComponentName(context, provider);
		ActivityInfo receiver = context.getPackageManager().getReceiverInfo(cn, PackageManager.GET_META_DATA);
		XmlResourceParser parser = context.getResources().getXml(receiver.metaData.getInt(AppWidgetManager.META_DATA_APPWIDGET_PROVIDER));
		while (parser.getEventType() != XmlResourceParser.START_TAG) {
			parser.next();
		}
		AttributeSet attrs = Xml.asAttributeSet(parser);
		TypedArray a = context.getResources().obtainAttributes(attrs, ATTRS);
		AppWidgetProviderInfo info = new AppWidgetProviderInfo();
		info.provider = cn;
		info.minWidth = a.getDimensionPixelSize(at(android.R.attr.minWidth), 0);
		info.minHeight = a.getDimensionPixelSize(at(android.R.attr.minHeight), 0);
		info.initialLayout = a.getResourceId(at(android.R.attr.initialLayout), 0);
		String configure = a.getString(at(android.R.attr.configure));
		info.configure = configure == null ? null : new ComponentName(context.getPackageName(), configure);
		a.recycle();
		return info;
	}

	/** The user drops the provider's widget on the home screen: a new AppWidget id bound to it. */
	public static int bind(Context context, Class<?> provider) throws Exception {
		AppWidgetProviderInfo info = providerInfo(context, provider);
		ShadowAppWidgetManager manager = widgets(context);
		if (!AppWidgetManager.getInstance(context).getInstalledProviders().stream().anyMatch(i -> i.provider.equals(info.provider))) {
			manager.addInstalledProvider(info);
		}
		int appWidgetId = sNextAppWidgetId++;
		manager.bindAppWidgetId(appWidgetId, info.provider);
		return appWidgetId;
	}

	/** The host starts the provider's configure activity for the new id, as a home screen does. */
	@SuppressWarnings("unchecked")
	public static ActivityController<Activity> configure(Context context, int appWidgetId) throws Exception {
		AppWidgetProviderInfo info = AppWidgetManager.getInstance(context).getAppWidgetInfo(appWidgetId);
		Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).setComponent(info.configure);
		intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
		Class<Activity> cls = (Class<Activity>) Class.forName(info.configure.getClassName());
		ActivityController<Activity> controller = Robolectric.buildActivity(cls, intent).setup();
		shadowOf(Looper.getMainLooper()).idle();
		return controller;
	}

	/**
	 * The system asks the id's provider to update it: the APPWIDGET_UPDATE broadcast, delivered to that
	 * provider alone (Robolectric's sendBroadcast would hand it to every receiver whose filter matches).
	 */
	public static void update(Context context, int appWidgetId) throws Exception {
		ComponentName provider = AppWidgetManager.getInstance(context).getAppWidgetInfo(appWidgetId).provider;
		Intent update = new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setComponent(provider)
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] { appWidgetId });
		((BroadcastReceiver) Class.forName(provider.getClassName()).newInstance()).onReceive(context, update);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The user taps the row at position in a list or grid of the activity. */
	public static void tapRow(GridView grid, int position) {
		grid.performItemClick(grid.getAdapter().getView(position, null, grid), position, position);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** What the home screen shows for the id: the view built from the provider's last RemoteViews. */
	public static View view(Context context, int appWidgetId) {
		return widgets(context).getViewFor(appWidgetId);
	}

	/**
	 * The user taps an item of a widget's collection view (grid or stack). Robolectric's own
	 * collection adapter applies the items without the collection-item flag, so their fill-ins are
	 * dropped; here the item is served as the system serves it (through the RemoteViewsService's
	 * binder, flagged as a collection item) and shown under the collection's click template. The tap
	 * sends the template with the item's fill-in (a broadcast to the widget's provider).
	 */
	public static void tapCollectionItem(Context context, AdapterView<?> collection, Class<? extends Service> service,
			int appWidgetId, int position, int viewId) throws Exception {
		Intent intent = new Intent(context, service).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
		intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));
		IRemoteViewsFactory factory = IRemoteViewsFactory.Stub.asInterface(Robolectric.buildService(service, intent).create().get().onBind(intent));
		factory.onDataSetChanged();
		ListView shown = new ListView(context);
		shown.setTag(collection.getTag());
		final View item = factory.getViewAt(position).apply(context, shown);
		shown.setAdapter(new ArrayAdapter<View>(context, 0, Collections.singletonList(item)) {
			@Override
			public View getView(int p, View convertView, ViewGroup parent) {
				return item;
			}
		});
		layout(shown, 320, 480);
		View target = item.findViewById(viewId);
		if (target.hasOnClickListeners()) {
			target.performClick();
		} else {
			collection.getOnItemClickListener().onItemClick(shown, item, position, position);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Lays the widget view out in a home-screen cell area of the given size in dp. */
	public static View layout(View view, int widthDp, int heightDp) {
		float density = view.getResources().getDisplayMetrics().density;
		int w = (int) (widthDp * density), h = (int) (heightDp * density);
		view.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
		view.layout(0, 0, w, h);
		return view;
	}

	/** Lays the widget view out at the given size in dp and writes it as a PNG. */
	public static File snapshot(View view, int widthDp, int heightDp, File png) throws IOException {
		layout(view, widthDp, heightDp);
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		canvas.drawColor(Color.rgb(90, 120, 150)); // the wallpaper behind the widget
		view.draw(canvas);
		png.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return png;
	}
}
