/*
 * Performs F's smooth scroll, moving the list by distance pixels over duration milliseconds.
 */
package net.norsano.android.launchx.free.reflection;

import android.annotation.TargetApi;
import android.widget.AbsListView;

/**
 * ApiReflection (FImpl) - Froyo (SDK=8)
 * 
 */
@TargetApi(android.os.Build.VERSION_CODES.FROYO)
public class FImpl implements F.FInterface {

	public void AbsListView_smoothScrollBy(AbsListView listView, int distance,
			int duration) {
		listView.smoothScrollBy(distance, duration);
	}
}
