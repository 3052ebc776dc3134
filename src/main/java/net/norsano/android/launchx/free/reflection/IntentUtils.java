/*
 * Converts intents to and from URI strings, with a fallback to the older calls when the newer ones
 * throw, and builds a rectangle that covers the whole display.
 */
package net.norsano.android.launchx.free.reflection;

import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.util.Log;

/**
 * Calls Intent.toUri() and Intent.parseUri(), logging an error if they fail
 * and falling back to the older equivalents Intent.toURI() and
 * Intent.getIntent().
 * 
 */

public class IntentUtils {


  private IntentUtils() {}

  public static String toUri(Intent intent) {
    String uri = null;
    try {
      // Flag 0 asks for the default URI format, with no extra scheme options.
      uri = intent.toUri(0);
    } catch (Exception e) {
      Log.e("LaunchX", "IntentUtils.toUri() failed", e);
      // This fallback is not inside a try, so an exception here reaches the caller.
      uri = intent.toURI();
    }
    return uri;
  }
  
  public static Intent parseUri(String uri) {
    Intent intent = null;
    try {
      // A malformed string makes parseUri throw URISyntaxException, which is caught below.
      intent = Intent.parseUri(uri, 0);
    } catch (Exception e) {
      Log.e("LaunchX", "IntentUtils.parseUri() failed", e);
      try {
        // If this also throws, both failures are logged and intent stays null.
        intent = Intent.getIntent(uri);
      } catch (Exception e2) {
        Log.e("LaunchX", "Intent.getIntent() failed", e2);
      }
    }
    // Returns null when both parsers fail, so callers must handle a null result.
    return intent;
  }
  
  /**
   * Builds a Rect for the full display in pixels: on a 480 by 800 screen the result is left 0, top
   * 0, right 480, bottom 800. Orientation matters because the metrics reflect the current
   * rotation.
   */
  public static Rect getDefaultRectSourceBounds(Context context) {
    Rect r = new Rect();
    DisplayMetrics dm = context.getResources().getDisplayMetrics();
    r.right = dm.widthPixels;
    r.bottom = dm.heightPixels;
    r.top = 0;
    r.left = 0;
    return r;
  }
}
