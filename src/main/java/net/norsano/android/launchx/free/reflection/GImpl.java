/*
 * Sets an AbsListView's over-scroll mode for G: OVER_SCROLL_NEVER turns off over-scroll effects,
 * and OVER_SCROLL_IF_CONTENT_SCROLLS allows them only when the content can scroll.
 */
package net.norsano.android.launchx.free.reflection;

import android.annotation.TargetApi;
import android.widget.AbsListView;

/**
 * ApiReflection (GImpl) - Gingerbread (SDK=9)
 * 
 */
@TargetApi(android.os.Build.VERSION_CODES.GINGERBREAD)
public class GImpl implements G.GInterface {
  
  public void AbsListView_setOverScrollMode_Never(AbsListView view) {
    view.setOverScrollMode(AbsListView.OVER_SCROLL_NEVER);
  }
  
  public void AbsListView_setOverScrollMode_IfContentScrolls(AbsListView view) {
    view.setOverScrollMode(AbsListView.OVER_SCROLL_IF_CONTENT_SCROLLS);
  }
}
