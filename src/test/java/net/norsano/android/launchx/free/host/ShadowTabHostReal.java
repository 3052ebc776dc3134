package net.norsano.android.launchx.free.host;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Host fix: Robolectric's TabHost shadow keeps tabs in a list of its own: it adds no indicators to
 * the TabWidget and never shows or hides the setContent(R.id...) views. With this shadow and
 * {@link ShadowTabSpecReal}, which implement nothing, the real TabHost runs.
 */
@Implements(TabHost.class)
public class ShadowTabHostReal extends ShadowViewGroup {
}
