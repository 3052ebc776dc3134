package net.norsano.android.launchx.free.host;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;

/**
 * Host fix, with {@link ShadowTabHostReal}: the real TabSpec keeps its indicator and content
 * strategies, which the real TabHost.addTab and setCurrentTab use.
 */
@Implements(TabHost.TabSpec.class)
public class ShadowTabSpecReal {
}
