/*
 * Parses the pack JSON from the intent and asks the pack for a drawable for every launcher
 * activity the package manager lists. The drawables it finds go into mIcons, which a grid of 56 dp
 * cells shows by position. A tap draws the chosen drawable into a square bitmap of LXItem's
 * largest icon size and returns it. An exception while parsing or loading, or while building the
 * result, goes to finishWithError instead. Both outcomes answer RESULT_OK, so the caller has to
 * check the error extra rather than the result code.
 */
package net.norsano.android.launchx.free;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

import net.norsano.android.launchx.free.db.LXIconsPack;
import net.norsano.android.launchx.free.db.LXItem;
import net.norsano.android.launchx.free.utils.LXUtils;

/**
 * Shows the icons that an icons pack (extra "icons_pack", the pack as JSON) has for the installed
 * applications. A tap returns RESULT_OK with the icon as Bitmap extra "icon". If the pack cannot
 * be read, it returns RESULT_OK with boolean extra "error" = true.
 */
public class LXCustomIconPicker extends Activity {

	private static final String EXTRA_ICONS_PACK = "icons_pack";
	private static final String EXTRA_ICON = "icon";
	private static final String EXTRA_ERROR = "error";

	/**
	 * Filled once in onCreate and never changed, so grid positions and list indexes stay the same
	 * for the adapter and the click listener.
	 */
	private List<Drawable> mIcons;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.custom_icon_picker_grid);

		try {
			LXIconsPack iconsPack = LXIconsPack.createFromJSON(getIntent().getStringExtra(EXTRA_ICONS_PACK));
			mIcons = loadIcons(iconsPack);
		} catch (Exception e) {
			Log.e("LaunchX", "LXCustomIconPicker.onCreate()", e);
			finishWithError();
			// mIcons stays null when the pack fails to parse, so the grid setup below must not
			// run.
			return;
		}

		final int cellSizePx = LXUtils.dpToPx(this, 56.0f);
		GridView gridView = (GridView) findViewById(R.id.icon_grid);
		gridView.setAdapter(new BaseAdapter() {
			public int getCount() {
				return mIcons.size();
			}

			public Object getItem(int position) {
				return mIcons.get(position);
			}

			public long getItemId(int position) {
				return position;
			}

			public View getView(int position, View convertView, ViewGroup parent) {
				// The grid may pass back a view it made earlier. Only a new view gets the cell
				// size and scale type, because a recycled one already has them.
				ImageView imageView = (ImageView) convertView;
				if (imageView == null) {
					imageView = new ImageView(LXCustomIconPicker.this);
					imageView.setLayoutParams(new AbsListView.LayoutParams(cellSizePx, cellSizePx));
					imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
				}
				imageView.setImageDrawable(mIcons.get(position));
				return imageView;
			}
		});
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				try {
					Intent result = new Intent();
					// The bitmap travels inside the result intent. At ARGB_8888 it takes size ×
					// size × 4 bytes, for example 96 × 96 × 4 = 36,864 bytes for a 96 px icon.
					result.putExtra(EXTRA_ICON, toBitmap(mIcons.get(position)));
					setResult(RESULT_OK, result);
					finish();
				} catch (Exception e) {
					Log.e("LaunchX", "LXCustomIconPicker.onItemClick()", e);
					finishWithError();
				}
			}
		});
	}

	/**
	 * The pack's drawable for each installed launcher activity that the pack has one for.
	 */
	private List<Drawable> loadIcons(LXIconsPack iconsPack) {
		PackageManager pm = getPackageManager();
		Intent launcherIntent = new Intent(Intent.ACTION_MAIN);
		launcherIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		// Flags 0 lists every activity that matches MAIN plus LAUNCHER, one entry per activity, so
		// an app with two launcher activities is asked about twice.
		List<ResolveInfo> resolveInfoList = pm.queryIntentActivities(launcherIntent, 0);

		List<Drawable> icons = new ArrayList<Drawable>();
		for (ResolveInfo resolveInfo : resolveInfoList) {
			Drawable d = iconsPack.getDrawableForPackageActivity(this, resolveInfo.activityInfo.packageName,
					resolveInfo.activityInfo.name);
			// Activities the pack has no drawable for are skipped, so the grid can be shorter than
			// the app list, or empty.
			if (d != null)
				icons.add(d);
		}
		return icons;
	}

	/**
	 * Draws the icon into a new square bitmap of the largest icon size.
	 */
	private Bitmap toBitmap(Drawable d) {
		int sizePx = LXItem.getMaxIconSizePx(this);
		Bitmap bitmap = Bitmap.createBitmap(sizePx, sizePx, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		// The bounds cover the whole square, so the drawable is drawn at the full icon size
		// whatever its own size.
		d.setBounds(0, 0, sizePx, sizePx);
		d.draw(canvas);
		return bitmap;
	}

	private void finishWithError() {
		Intent result = new Intent();
		result.putExtra(EXTRA_ERROR, true);
		setResult(RESULT_OK, result);
		finish();
	}
}
