/*
 * Exposes a few framework calls from API 7 through static methods, so callers never reference
 * those APIs directly. When E loads, getInstance checks the SDK level and, if it is high enough,
 * creates EImpl by reflection; every static method forwards to that one shared instance. Below API
 * 7, or if loading fails, INSTANCE stays null and each forwarding method throws
 * NullPointerException, so callers must check SdkReflect.isAtLeastEclair() first.
 */
package net.norsano.android.launchx.free.reflection;

import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.View;

/**
 * ApiReflection (E) -- Eclair (SDK=7)
 * 
 */
public final class E {
  
  public interface EInterface {
	void View_setScrollbarFadingEnabled(View view, boolean fadeScrollbars);
	void Intent_setSourceBounds(Intent intent, Rect r);
	Rect Intent_getSourceBounds(Intent intent);
	Drawable WallpaperManager_getDrawable(Context context);
  }

  private static final EInterface INSTANCE = getInstance();

  private static final EInterface getInstance() {
    EInterface retval = null;
    if (SdkReflect.isAtLeastEclair()) {
      try {
        // EImpl is named only as a string, so E itself holds no direct reference to the newer
        // framework methods that EImpl calls.
        Class<?> clazz = Class.forName(E.class.getPackage().getName() + ".EImpl");
        retval = (EInterface) clazz.newInstance();
      } catch (Exception e) {
        Log.e("LaunchX", "E.getInstance()", e);
      }
    }
    return retval;
  }

  private E() {}
  
   // ----------------
  // -- interface  --
  // ----------------
  
  public static void View_setScrollbarFadingEnabled(View view, boolean fadeScrollbars) {
    INSTANCE.View_setScrollbarFadingEnabled(view, fadeScrollbars);
  }
  
  public static void Intent_setSourceBounds(Intent intent, Rect r) {
    INSTANCE.Intent_setSourceBounds(intent, r);
  }
  
  public static Rect Intent_getSourceBounds(Intent intent) {
    return INSTANCE.Intent_getSourceBounds(intent);
  }
  
  public static Drawable WallpaperManager_getDrawable(Context context) {
  	return INSTANCE.WallpaperManager_getDrawable(context);
  }
}
