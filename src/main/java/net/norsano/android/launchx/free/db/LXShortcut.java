/*
 * Wraps a stored launcher shortcut as a widget item: it keeps the display name, the intent URI
 * string with its parsed Intent, and the unscaled original icon. The base LXItem calls loadIcon to
 * build and cache a resized icon when no custom icon is set, and getPendingIntent builds its
 * launch from getLaunchIntent; ShortcutsDb saves and rebuilds instances from the URI and the PNG
 * icon bytes.
 */
package net.norsano.android.launchx.free.db;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;

import net.norsano.android.launchx.free.reflection.IntentUtils;
import net.norsano.android.launchx.free.utils.LXUtils;
import net.norsano.android.launchx.free.widget.LXWidgetProviderMain;

public class LXShortcut extends LXItem {
    private String mShortcutIntentUri;
    private Intent mShortcutIntent;
    private Bitmap mOriginalIcon;

    /**
     * The base is given no renamed name or custom icon and isFilled true, so
     * LXItem.getFilledWidgetItems keeps the item; the real name goes straight into mDisplayName.
     */
    public LXShortcut(long id, String name, String shortcutIntentUri, Bitmap shortcutIcon) {
        // Super constructor
        super(id, TYPE_SHORTCUT, null, null, true);

        // Shortcut fields
        mDisplayName = name;
        mShortcutIntentUri = shortcutIntentUri;
        mOriginalIcon = shortcutIcon;
        // Parsed once, so every getLaunchIntent call returns this same Intent object, and the
        // flags LXItem.getPendingIntent adds stay on it.
        mShortcutIntent = IntentUtils.parseUri(mShortcutIntentUri);
    }

    public LXShortcut(long id, String name, String shortcutIntentUri, byte[] icon) {
        // Decodes the PNG blob that ShortcutsDb stores in its icon column.
        this(id, name, shortcutIntentUri, BitmapFactory.decodeByteArray(icon, 0, icon.length));
    }

    @Override
    public Bitmap loadIcon(Context context, int iconSize, LXIconsPack iconsPack) {
        // The icon pack is not used; resizing always starts from the unscaled original, so
        // switching sizes doesn't compound scaling loss.
        return LXUtils.resizeBitmap(mOriginalIcon,
                LXWidgetProviderMain.getIconSizePx(context, iconSize));
    }

    @Override
    public Intent getLaunchIntent(Context context) {
        return mShortcutIntent;
    }

    public Intent getShortcutIntent() {
        return mShortcutIntent;
    }

    public String getShortcutIntentUri() {
        return mShortcutIntentUri;
    }

    public byte[] getOriginalIconAsByteArray() {
        ByteArrayOutputStream byteArrayOut = new ByteArrayOutputStream();
        // Lossless PNG; null when compression fails.
        return ((mOriginalIcon.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOut)) ? byteArrayOut
                .toByteArray() : null);
    }

    public Bitmap getOriginalIcon() {
        return mOriginalIcon;
    }
}
