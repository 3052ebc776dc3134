package com.valsatro.lib.utils;

public final class R {

	public static final class drawable {
		public static final int da_icon=0x7f02000f;
	}
	
	public static final class id {
		public static final int da_dialogMessage1=0x7f0c0007;
		public static final int da_dialogMessage2=0x7f0c0009;
		public static final int da_dialogImage=0x7f0c0008;
	}
	
	public static final class layout {
		public static final int da_ad_dialog_scroll=0x7f030004;
	}
	

}
