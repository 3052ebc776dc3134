/*
 * Wraps AbsListView.smoothScrollBy from API 8: when F loads, FImpl is created reflectively only if
 * SdkReflect reports API 8 or later, and the static method forwards to it. On older platforms, or
 * if loading fails and is logged, INSTANCE stays null and the call throws NullPointerException.
 */
package net.norsano.android.launchx.free.reflection;

import android.util.Log;
import android.widget.AbsListView;

/**
 * ApiReflection (F) - Froyo (SDK=8)
 * 
 */
public final class F {

  public interface FInterface {
    void AbsListView_smoothScrollBy(AbsListView listView, int distance, int duration);    
  }

  private static final FInterface INSTANCE = getInstance();

  private static final FInterface getInstance() {
    FInterface retval = null;
    if (SdkReflect.isAtLeastFroyo()) {
      try {
        Class<?> clazz = Class.forName(F.class.getPackage().getName() + ".FImpl");
        retval = (FInterface) clazz.newInstance();
      } catch (Exception e) {
        Log.e("LaunchX", "F.getInstance()", e);
      }
    }
    return retval;
  }

  private F() {}

  public static void AbsListView_smoothScrollBy(AbsListView listView, int distance, int duration) {
    INSTANCE.AbsListView_smoothScrollBy(listView, distance, duration);
  }
}
