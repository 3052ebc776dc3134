// Stand-in for Market from the maker's shared utility library (com.valsatro.lib.utils),
// which is not available. A plain stand-in: store links and store names for the codes the app uses.
package com.valsatro.lib.utils;

public class Market {

	public static String getMarketLinkForPackage(String pkg) {
		return "market://details?id=" + pkg;
	}

	public static String getDisplayText(String marketCode) {
		if ("GO".equals(marketCode)) {
			return "Google Play Store";
		}
		return "app store";
	}
}
