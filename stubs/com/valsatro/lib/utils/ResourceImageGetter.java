// Stand-in for ResourceImageGetter from the maker's shared utility library
// (com.valsatro.lib.utils), which is not available. A plain stand-in: resolves <img src="name">
// to the app's drawable of that name.
package com.valsatro.lib.utils;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Html;

public class ResourceImageGetter implements Html.ImageGetter {

	private final Context mContext;

	public ResourceImageGetter(Context context) {
		mContext = context;
	}

	@Override
	public Drawable getDrawable(String source) {
		int resId = mContext.getResources().getIdentifier(source, "drawable", mContext.getPackageName());
		if (resId == 0) {
			return null;
		}
		Drawable drawable = mContext.getResources().getDrawable(resId);
		drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
		return drawable;
	}
}
