// Stand-in for AppAd from the maker's shared utility library (com.valsatro.lib.utils),
// which is not available. A plain stand-in: a holder for one ad shown by ValsaTroUtils.showDADialog.
package com.valsatro.lib.utils;

import android.graphics.Bitmap;

public class AppAd {

	private final int mId;
	private final String mTitle;
	private final String mHtmlMessage1;
	private final String mHtmlMessage2;
	private final Bitmap mImage;
	private final String mButtonText;
	private final String mButtonUrl;
	// The last three arguments are not visible from the only caller (null, null, false); kept as given.
	private final Object mExtra1;
	private final Object mExtra2;
	private final boolean mFlag;

	public AppAd(int id, String title, String htmlMessage1, String htmlMessage2, Bitmap image,
			String buttonText, String buttonUrl, Object extra1, Object extra2, boolean flag) {
		mId = id;
		mTitle = title;
		mHtmlMessage1 = htmlMessage1;
		mHtmlMessage2 = htmlMessage2;
		mImage = image;
		mButtonText = buttonText;
		mButtonUrl = buttonUrl;
		mExtra1 = extra1;
		mExtra2 = extra2;
		mFlag = flag;
	}

	public String getTitle() {
		return mTitle;
	}

	public String getHtmlMessage1() {
		return mHtmlMessage1;
	}

	public String getHtmlMessage2() {
		return mHtmlMessage2;
	}

	public Bitmap getImage() {
		return mImage;
	}

	public String getButtonText() {
		return mButtonText;
	}

	public String getButtonUrl() {
		return mButtonUrl;
	}
}
