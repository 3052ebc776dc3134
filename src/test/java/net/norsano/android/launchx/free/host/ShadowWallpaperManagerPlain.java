package net.norsano.android.launchx.free.host;

import android.app.WallpaperManager;

import org.robolectric.annotation.Implements;

/**
 * Host fix: Robolectric's own WallpaperManager shadow refers to an API 36 class and throws
 * NoClassDefFoundError on SDK 35. This empty shadow replaces it; the real class then reports no wallpaper.
 */
@Implements(WallpaperManager.class)
public class ShadowWallpaperManagerPlain {
}
