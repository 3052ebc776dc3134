/*
 * Wraps the API 9 over-scroll mode setting for AbsListView behind two static methods, one per
 * mode. When G loads, GImpl is created by reflection only on API 9 or later. Otherwise INSTANCE
 * stays null, so callers must check SdkReflect.isAtLeastGingerbread_9() before calling either
 * method.
 */
package net.norsano.android.launchx.free.reflection;

import android.util.Log;
import android.widget.AbsListView;

/**
 * ApiReflection (G) - Gingerbread (SDK=9)
 * 
 */
public final class G {

  public interface GInterface {
    void AbsListView_setOverScrollMode_Never(AbsListView view);
    void AbsListView_setOverScrollMode_IfContentScrolls(AbsListView view);
  }

  private static final GInterface INSTANCE = getInstance();

  private static final GInterface getInstance() {
    GInterface retval = null;
    // Any reflection failure is logged and leaves INSTANCE null rather than failing class loading.
    if (SdkReflect.isAtLeastGingerbread_9()) {
      try {
        Class<?> clazz = Class.forName(G.class.getPackage().getName() + ".GImpl");
        retval = (GInterface) clazz.newInstance();
      } catch (Exception e) {
        Log.e("LaunchX", "G.getInstance()", e);
      }
    }
    return retval;
  }
  
  private G() {}

  public static void AbsListView_setOverScrollMode_Never(AbsListView view) {
    INSTANCE.AbsListView_setOverScrollMode_Never(view);
  }

  public static void AbsListView_setOverScrollMode_IfContentScrolls(AbsListView view) {
    INSTANCE.AbsListView_setOverScrollMode_IfContentScrolls(view);
  }  
}
