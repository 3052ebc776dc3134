/*
 * Implements E's interface by calling each API 7 framework method directly; E creates it only by
 * reflection, after the SDK check passes.
 */
package net.norsano.android.launchx.free.reflection;

import android.annotation.TargetApi;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;

/**
 * ApiReflection (EImpl) -- Eclair (SDK=7)
 * 
 */
@TargetApi(android.os.Build.VERSION_CODES.ECLAIR_MR1)
public class EImpl implements E.EInterface {
  
  public void View_setScrollbarFadingEnabled(View view, boolean fadeScrollbars) {
    view.setScrollbarFadingEnabled(fadeScrollbars);
  }

  public void Intent_setSourceBounds(Intent intent, Rect r) {
    intent.setSourceBounds(r);
  }

  public Rect Intent_getSourceBounds(Intent intent) {
    return intent.getSourceBounds();
  }

  public Drawable WallpaperManager_getDrawable(Context context) {
    // The manager is looked up for the given context on every call, and getDrawable returns the
    // current wallpaper as a Drawable.
    final WallpaperManager wm = WallpaperManager.getInstance(context);
    return wm.getDrawable();
  }
}
