package net.norsano.android.launchx.free.host;

import android.app.TabActivity;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityGroup;

/**
 * Host fix: Robolectric's TabActivity shadow makes getTabHost() return a new TabHost that is not the
 * one in the content view. This shadow implements nothing, so the real TabActivity runs and returns
 * the layout's @android:id/tabhost, set up in onContentChanged.
 */
@Implements(TabActivity.class)
public class ShadowTabActivityReal extends ShadowActivityGroup {
}
