package net.norsano.android.launchx.free.db;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;

import java.io.ByteArrayOutputStream;

import net.norsano.android.launchx.free.LaunchXApplication;
import net.norsano.android.launchx.free.reflection.SdkReflect;
import net.norsano.android.launchx.free.utils.LXUtils;
import net.norsano.android.launchx.free.widget.LXWidgetProviderMain;

/**
 * Represents an application in the installed applications database.
 */
public class LXApplication extends LXItem {
	private Bitmap mIcon;
	private String mPackageName;
	private String mPackageActivityName;
	
	/**
	 * Constructs a new LXApplication referenced to be a launcher icon on a page.
	 * If the application does not exist in the installed applications database,
	 * the itemId will be -1, otherwise a valid ID greater than 0.
	 * @param itemId The database ID of the installed application, or -1
	 *               if the application does not exists in the database.
	 * @param displayName The display name of the launcher icon, not
	 *                    necessarily the same as the application name.
	 */
	private LXApplication(long itemId, String displayName, String packageName, String packageActivityName) {
		super(itemId, TYPE_APPLICATION, null, null, true);
		mDisplayName = displayName;
		mPackageName = packageName;
		mPackageActivityName = packageActivityName;
	}
	
	/**
	 * Constructs a new LXApplication referenced to be a launcher icon on a page.
	 * If the application does not exist in the installed applications database,
	 * the itemId will be -1, otherwise a valid ID greater than 0.
	 * @param itemId The database ID of the installed application, or -1
	 *               if the application does not exists in the database.
	 * @param displayName The display name of the launcher icon, not
	 *                    necessarily the same as the application name.
	 */
	public LXApplication(long itemId, String displayName, String packageName, String packageActivityName, byte[] iconBytes) {
		this(itemId, displayName, packageName, packageActivityName);
		if (iconBytes != null) {
			// Undecodable bytes leave mIcon null, and getIconOrLoad then tries the database again.
			mIcon = BitmapFactory.decodeByteArray(iconBytes, 0, iconBytes.length);
		} else {
			mIcon = null;
		}
	}
	
	/**
	 * Constructs a new LXApplication referenced to be a launcher icon on a page.
	 * If the application does not exist in the installed applications database,
	 * the itemId will be -1, otherwise a valid ID greater than 0.
	 * @param itemId The database ID of the installed application, or -1
	 *               if the application does not exists in the database.
	 * @param displayName The display name of the launcher icon, not
	 *                    necessarily the same as the application name.
	 */
	public LXApplication(long itemId, String displayName, String packageName, String packageActivityName, Bitmap icon) {
		this(itemId, displayName, packageName, packageActivityName);
		mIcon = icon;
	}

	/**
	 * Generates an LXApplication instance based on <b>info</b>,
	 * with an item ID of -1.
	 */
	public static LXApplication createFromResolveInfo(ResolveInfo info, PackageManager pm) {
		// Trimming keeps stray spaces out of the stored name and out of the name sort.
		String displayName = info.activityInfo.loadLabel(pm).toString().trim();
		String packageActivityName = info.activityInfo.name;
		String packageName = info.activityInfo.packageName;
		// Only a BitmapDrawable yields a bitmap here. Any other drawable falls back to the system
		// default activity icon, which is drawn into a bitmap (from SDK 26 on it is an adaptive icon).
		Drawable dr = info.activityInfo.loadIcon(pm).getCurrent();
		Bitmap icon = null;
		if (dr instanceof BitmapDrawable)
			icon = ((BitmapDrawable) dr).getBitmap();
		if (icon == null)
			icon = drawToBitmap(pm.getDefaultActivityIcon());

		return new LXApplication(-1, displayName, packageName, packageActivityName, icon);
	}

	/* (non-Javadoc)
	 * @see net.norsano.android.launchx.free.db.LXItem#getLaunchIntent(android.content.Context)
	 */
	@Override
	public Intent getLaunchIntent(Context context) {
		Intent intent = new Intent(Intent.ACTION_MAIN, null);
		intent.addCategory(Intent.CATEGORY_LAUNCHER);
		intent.setClassName(getPackageName(), getPackageActivityName());
		// NEW_TASK is required when an activity is started from a non-activity context.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		return intent;
	}
	
	/**
	 * @return The application's package name.
	 */
	public String getPackageName() {
		return mPackageName;
	}
	
	/**
	 * @return The application's package activity name.
	 */
	public String getPackageActivityName() {
		return mPackageActivityName;
	}
	
	/**
	 * @return A string, unique for this application, for use with
	 *         commparisons, for example.
	 */
	public String getIdentificationString() {
		// Example: package "pkg" with activity "pkg.Main" gives "pkg/pkg.Main".
		return mPackageName + "/" + mPackageActivityName;
	}
	
	/**
	 * @return The icon bitmap of the application.
	 */
	public Bitmap getIcon() {
		return mIcon;
	}
	
	/**
	 * Returns the icon bitmap of the application,
	 * by either returning mIcon, or loading the icon from the Database.
	 * @return The icon bitmap, or null if an error occurs.
	 */
	public Bitmap getIconOrLoad(Context context) {
		if (mIcon == null)
			mIcon = InstalledApplicationsDb.getAppIcon(context, this.mItemId);
		return mIcon;
	}

	/* (non-Javadoc)
	 * @see net.norsano.android.launchx.free.db.LXItem#loadIcon(android.content.Context, int, net.norsano.android.launchx.free.db.LXIconsPack)
	 */
	@Override
	public Bitmap loadIcon(Context context, int iconSize, LXIconsPack iconsPack) {
		PackageManager pm = context.getPackageManager();

		Bitmap icon = null;
		boolean goLauncherIP = false;
		// Any failure while resolving the icon is swallowed, and the stored icon is used instead.
		try {
			Drawable d = null;
			if (iconsPack != null) {
				d = iconsPack.getDrawableForPackageActivity(context, this.mPackageName, this.mPackageActivityName);
				// The backdrop composition applies only to GO Launcher and Apex packs, and only when
				// the pack has no drawable for this activity.
				if (d == null && (iconsPack.getType() == LXIconsPack.TYPE_GO_LAUNCHER || iconsPack.getType() == LXIconsPack.TYPE_APEX_LAUNCHER)) {
					goLauncherIP = true;
				}
			}
			if (d == null) {
				Intent intent = new Intent(Intent.ACTION_MAIN, null);
				intent.addCategory(Intent.CATEGORY_LAUNCHER);
				intent.setClassName(this.mPackageName, this.mPackageActivityName);
				ResolveInfo riToLoad = pm.resolveActivity(intent, 0);

				if (LaunchXApplication.CONFIG_IS_TABLET_MDPI) {
					// Request an HDPI icon
					Resources resNew = pm.getResourcesForApplication(getPackageName());
					d = SdkReflect.getDrawableForDensity(resNew, riToLoad.getIconResource(), DisplayMetrics.DENSITY_HIGH);
				} else {
					// Default behaviour
					d = riToLoad.activityInfo.loadIcon(pm);
				}
			}
			icon = ((BitmapDrawable) d.getCurrent()).getBitmap();
		} catch (Exception e) {}

		if (icon == null) {
			// Resort to icons from the
			// database of installed applications
			if (getIcon() != null) {
				icon = getIcon();
			} else {
				icon = InstalledApplicationsDb.getAppIcon(context, this.mItemId);
			}
			if (icon == null)
				icon = drawToBitmap(context.getPackageManager().getDefaultActivityIcon());
		}
		
		int iconSizePx = LXWidgetProviderMain.getIconSizePx(context, iconSize);

		if (goLauncherIP) {
			Bitmap goIconBack = iconsPack.getGoLauncherRandomIconBack(context, iconSizePx);
			Bitmap goIconUpon = iconsPack.getGoLauncherRandomIconUpon(context, iconSizePx);

			if (goIconBack != null || goIconUpon != null) {
				// Create the final bitmap based on the GO Launcher icon pack's scale factor
				double scaleFactor = iconsPack.getGoLauncherScaleFactor();
				// Limits the scale to (0, 1], and a non-positive value becomes 0.10. Example: 72
				// px with scale 0.8 gives a 57 px icon at offset (72 - 57) / 2 = 7.
				if (scaleFactor > 1.0) scaleFactor = 1.0;
				else if (scaleFactor <= 0) scaleFactor = 0.10;

				if (goIconBack == null) {
					// Create a transparent foundation if undefined
					goIconBack = Bitmap.createBitmap(iconSizePx, iconSizePx, Bitmap.Config.ARGB_8888);
				}
				// The pack's backdrop bitmap is drawn on and returned itself.
				Canvas g = new Canvas(goIconBack);
				Bitmap iconResized = LXUtils.resizeBitmap(icon, (int) (iconSizePx * scaleFactor));
				int centerXY = (goIconBack.getWidth() - iconResized.getWidth()) / 2;
				g.drawBitmap(iconResized, centerXY, centerXY, null);
				if (goIconUpon != null)
					g.drawBitmap(goIconUpon, 0, 0, null);
				return goIconBack;
			}
		}
		// Default: resize as necessary and return icon
		return LXUtils.resizeBitmap(icon, iconSizePx);
	}

	/**
	 * Draws a drawable of any kind into a new bitmap of its intrinsic size.
	 */
	public static Bitmap drawToBitmap(Drawable d) {
		Bitmap bitmap = Bitmap.createBitmap(d.getIntrinsicWidth(), d.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
		d.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
		d.draw(new Canvas(bitmap));
		return bitmap;
	}

	/**
	 * @return The icon bitmap of the application as a byte[].
	 */
	public byte[] getIconAsByteArray() {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();

		// PNG is lossless, so the quality value 100 has no effect on the output.
		if (mIcon.compress(Bitmap.CompressFormat.PNG, 100, bos) == true) {
			return bos.toByteArray();
		} else {
			return null;
		}
	}
	
	/**
	 * Resizes the icon (mIcon) for display in the picker list (size 38).
	 */
	public void resizePickerIcon() {
		// This replaces mIcon, so a later getIconAsByteArray stores the resized icon.
		mIcon = LXUtils.resizeBitmap(mIcon, 38);
	}
}
