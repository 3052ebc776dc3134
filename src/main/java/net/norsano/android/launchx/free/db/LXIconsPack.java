/*
 * Represents one icon pack that another installed app provides, and finds such packs by querying
 * the PackageManager with the theme intent of each supported launcher format. A pack is stored as
 * a small JSON object with the keys p, t and n (package, type, name), and createFromJSON reads
 * that same format back. preprocess loads the pack app's Resources. For GO and Apex packs it also
 * parses appfilter.xml into a component-to-drawable map, lists of back and upon images, and a
 * scale factor. getDrawableForPackageActivity runs preprocess the first time it is called and then
 * looks up one icon. The GO/Apex getters read data that only preprocess fills in, so preprocess
 * must run before them.
 */
package net.norsano.android.launchx.free.db;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import net.norsano.android.launchx.free.LaunchXApplication;
import net.norsano.android.launchx.free.reflection.SdkReflect;
import net.norsano.android.launchx.free.utils.LXUtils;
import net.norsano.android.launchx.free.widget.LXWidgetProviderMain;

import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * This class represents an icons pack. 
 * It can be constructed directly, from a JSON string, or by reading registered themes from the system.
 */
public class LXIconsPack implements Comparable<LXIconsPack> {
	
	/**
	 * Package of the app that supplies the pack. Together with mType it identifies the pack in the
	 * static equals.
	 */
	private String mPackageName;
	private int mType;	
	/**
	 * Label shown to the user. compareTo sorts by this value, ignoring case.
	 */
	private String mDisplayName;
	
	/**
	 * Both fields are set by preprocess. resources stays null when the package is not installed,
	 * and every lookup then returns null.
	 */
	private PackageManager packageManager;
	private Resources resources;
	
	public static final LXIconsPack NONE_ICONS_PACK = new LXIconsPack("", LXIconsPack.TYPE_NONE, "None (default icons)");
	
	/**
	 * Set true at the start of preprocess, even when loading the resources fails, so
	 * getDrawableForPackageActivity does not retry a failed load.
	 */
	private boolean isPreProcessed;
	
	/* GO Launcher */
	private Map<String, String> golauncherAppFilterWithPkgNamesMap;
	/**
	 * Drawable names read from the iconback and iconupon tags. They exist only after preprocess
	 * has run for a GO or Apex pack whose resources loaded.
	 */
	private List<String> golauncherIconBackList;
	private List<String> golauncherIconUponList;
	/**
	 * Holds the sentinel -1 while parsing and is 0.7 afterwards if no valid factor was read. It
	 * keeps the default 0.0 for packs that were never parsed.
	 */
	private double golauncherScaleFactor;
	
	/**
	 * Created on first use, and only when there is more than one name to choose from.
	 */
	private Random rand = null;
	
	/**
	 * toJSONString stores these values under "t", so changing a value changes what saved packs
	 * mean when they are read back.
	 */
	public static final int TYPE_NONE = 0;
	public static final int TYPE_ADW_LAUNCHER = 1; // ADW Launcher
	public static final int TYPE_LAUNCHERPRO = 2; // LauncherPro
	public static final int TYPE_GO_LAUNCHER = 3; // GO Launcher	
	public static final int TYPE_ADW_LAUNCHER_ICON_PICK = 4; // only for the icon-picker
	public static final int TYPE_APEX_LAUNCHER = 5;
	
	public LXIconsPack(String packageName, int type, String displayName) {
		mPackageName = packageName;
		mType = type;
		mDisplayName = displayName;		
		isPreProcessed = false;
	}
		
	/**
	 * Reverses toJSONString. For example, {"p":"com.example.icons","t":3,"n":"Foo"} gives a GO
	 * Launcher pack named Foo. Null input, a missing key or a value of the wrong type all return
	 * null.
	 */
	public static LXIconsPack createFromJSON(String jsonObjectStr) {
		LXIconsPack iconsPack = null;
		
		if(jsonObjectStr != null) {
			try {
				JSONObject jsonObject = new JSONObject(jsonObjectStr);
				String packageName = jsonObject.getString("p");				
				int type = jsonObject.getInt("t");				
				String name = jsonObject.getString("n");	
				
				iconsPack = new LXIconsPack(packageName, type, name);			
			} catch(Exception e) {
				Log.e("LaunchX", "LXIconsPack.createFromJSON()", e);
			}
		}
		
		return iconsPack;
	}

	/**
	 * If put fails, the error is logged and the partly filled object is still serialized.
	 */
	public String toJSONString() {
		JSONObject jsonObject = new JSONObject();
		
		try {
			jsonObject.put("p", mPackageName);
			jsonObject.put("t", mType);
			jsonObject.put("n", mDisplayName);
		} catch(JSONException je) {
			Log.e("LaunchX", "LXIconsPack.toJSONString()", je);
		}
		
		return jsonObject.toString(); 
	}

	/**
	 * Returns an empty string for TYPE_NONE and for any unknown type.
	 */
	public String getDisplayTypeName() {
		String str = "";
		switch (mType) {
		case TYPE_ADW_LAUNCHER:
			str = "[ADW Theme]";
			break;
		case TYPE_APEX_LAUNCHER:
			str = "[Apex Launcher Theme]";
			break;
		case TYPE_LAUNCHERPRO:
			str = "[LauncherPro Theme]";
			break;
		case TYPE_GO_LAUNCHER:
			str = "[GO Launcher Theme]";
			break;
		case TYPE_ADW_LAUNCHER_ICON_PICK:
			str = "[ADW Icon Pick]";
			break;
		}
		return str;
	}

	public String getPackageName() {
		return mPackageName;
	}

	public int getType() {
		return mType;
	}

	public String getDisplayName() {
		return mDisplayName;
	} 
	
	public void setPackageName(String packageName) {
		mPackageName = packageName;
	}

	public void setType(int type) {
		mType = type;
	}

	public void setDisplayName(String displayName) {		
		mDisplayName = displayName;		
	}
	
	/**
	 * Used only for ordering the lists built below. Identity is checked by the static equals,
	 * which looks at type and package instead.
	 */
	@Override
	public int compareTo(LXIconsPack another) {		
		return this.mDisplayName.compareToIgnoreCase(another.getDisplayName());
	}
	
	@Override
	public String toString() {		
		return mDisplayName;
	}
	
	/**
	 * Returns an index in 0..size-1. For example, size 3 gives 0, 1 or 2. For size 1 it returns 0
	 * without creating a Random. Callers check that the list is not empty, because nextInt(0)
	 * would throw.
	 */
	private int getRandomInt(int size) {
		int random = 0;
		if(size != 1) {
			if(null == rand) {
				rand = new Random();
			}
			random = rand.nextInt(size);
		}
		return random;
	}
	
	/**
	 * Picks one name from the list at random and resolves it in the pack's resources, using the
	 * high-density variant on MDPI tablets. It then scales the bitmap to the pixel size for
	 * iconsSize and makes it mutable. Any exception along the way, including an unknown name that
	 * leaves drawable null, ends in a logged warning and a null result.
	 */
	@SuppressWarnings("deprecation")
	private Bitmap getGoLauncherRandomDrawable(Context context, int iconsSize, List<String> nameList) {
		Bitmap bitmap = null;
		if (null != resources && !nameList.isEmpty()) {
			try {
				String drawableName = nameList.get(getRandomInt(nameList.size()));
				// Passes the fully qualified "package:drawable/name" form, so the type and package
				// arguments can be null. An unknown name yields 0.
				int id = resources.getIdentifier(mPackageName + ":drawable/" + drawableName, null, null);
				Drawable drawable = null;
				
				if(id != 0) {
					if(LaunchXApplication.CONFIG_IS_TABLET_MDPI)
						drawable  = SdkReflect.getDrawableForDensity(resources, id, DisplayMetrics.DENSITY_HIGH);
					else
						drawable  = resources.getDrawable(id);
				}
				
				// It is expected to be a BitmapDrawable
				Bitmap bitmapOriginal = ((BitmapDrawable)drawable.getCurrent()).getBitmap();
				
				// Scaled to the pixel size of the given widget icons size.
				bitmap = LXUtils.resizeBitmap(bitmapOriginal, LXWidgetProviderMain.getIconSizePx(context, iconsSize));
				
				// Read-only bitmaps are copied so they can be transformed later
				if(!bitmap.isMutable())
					bitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);				
				
			} catch (Exception e) {
				Log.w("LaunchX", "getGoLauncherRandomDrawable", e);
				bitmap = null;
			}
		}

		return bitmap;
	}
	
	/**
	 * Requires preprocess to have filled golauncherIconBackList first.
	 */
	public Bitmap getGoLauncherRandomIconBack(Context context, int iconsSize) {		
		return getGoLauncherRandomDrawable(context, iconsSize, golauncherIconBackList);
	}

	/**
	 * Requires preprocess to have filled golauncherIconUponList first.
	 */
	public Bitmap getGoLauncherRandomIconUpon(Context context, int iconsSize) {
		return getGoLauncherRandomDrawable(context, iconsSize, golauncherIconUponList);
	}
	
	public double getGoLauncherScaleFactor() {		
		return this.golauncherScaleFactor;
	}
	
	/**
	 * Loads the pack's Resources. For GO and Apex packs it also rebuilds all appfilter data from
	 * scratch, so calling it again discards earlier results.
	 */
	public void preprocess(Context context) {
		isPreProcessed = true;
		packageManager = context.getPackageManager();
		
		try {
			resources = packageManager.getResourcesForApplication(mPackageName);			
		} catch (PackageManager.NameNotFoundException e) {
			resources = null;
		}		
		
		// ADW and LauncherPro packs need no parsing; their icons are found by deriving a drawable
		// name from the activity name.
		if (resources != null && (mType == TYPE_GO_LAUNCHER || mType == TYPE_APEX_LAUNCHER)) {

			golauncherAppFilterWithPkgNamesMap = new HashMap<String, String>();
			golauncherIconBackList = new ArrayList<String>();
			golauncherIconUponList = new ArrayList<String>();
			golauncherScaleFactor = -1;
			
			XmlPullParser xpp = null;
			InputStream is = null;
			
			try {
				
				// Tries assets/appfilter.xml first. If opening or setting up the parser throws, it
				// falls back to the compiled res/xml/appfilter resource.
				try {
					is = resources.getAssets().open("appfilter.xml");
					XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
					xpp = factory.newPullParser();
					xpp.setInput(is, "UTF-8");
				} catch(Exception assetsException) {
					Log.d("LaunchX", "LXIconsPack.preprocess() - assets/appfilter.xml not found or not accessible, trying res/xml..");
							
					// Trying res/xml/appfilter.xml
					int id = resources.getIdentifier(mPackageName + ":xml/appfilter", null, null);
					
					if(id != 0)
						xpp = resources.getXml(id);
				
					if(null == xpp)
						Log.d("LaunchX", "LXIconsPack.preprocess() - res/xml/appfilter.xml not found..");
				}
				
				int eventType = xpp.getEventType();				
				
				// Only START_TAG events are handled. Text, end tags and unknown tag names are
				// skipped until the document ends.
				while(eventType != XmlPullParser.END_DOCUMENT) {
					switch(eventType) {						
					case XmlPullParser.START_TAG:
						String tagName = xpp.getName();
						
						if(tagName.equals("item")) 
						{
							/* AppFilter (application filter) */
							String appPackageName = null;
							String appPackageActivityName = null;							
							String drawableName = null;
							
							for (int i = 0; i < xpp.getAttributeCount(); i++) {
								String attrName = xpp.getAttributeName(i);								

								if (attrName.equals("component")) {
									String compStr = xpp.getAttributeValue(i);
									
									// The component attribute must contain "{package/activity}"
									// after at least one other character, because a '{' at index 0
									// is rejected. For example, "X{com.a/com.a.Main}" gives the
									// package "com.a" and the activity "com.a.Main". If any
									// delimiter is missing, the item is dropped.
									int startIndex = compStr.indexOf("{");
									if(startIndex > 0) {
										startIndex++;
										
										int indexOfSlash = compStr.indexOf("/", startIndex);
										if(indexOfSlash > 0) {
											appPackageName = compStr.substring(startIndex, indexOfSlash);
											
											startIndex = indexOfSlash + 1;
											int endIndex = compStr.indexOf("}", startIndex);
											if(endIndex > 0) {
												appPackageActivityName = compStr.substring(startIndex, endIndex);
											}
										}
									}
								} else if (attrName.equals("drawable")) {
									drawableName = xpp.getAttributeValue(i);
									
									// An empty drawable attribute counts as missing, so the item
									// is not stored.
									if(drawableName.equals(""))
										drawableName = null;									
								}
							}
							
							// Items are kept only when the package, the activity and the drawable
							// were all found. A later item with the same component replaces an
							// earlier one.
							if (appPackageName != null && appPackageActivityName != null && drawableName != null) {
								
								// Using a lowercase version of the componentName (some icon packs have activity names with different cases than the
								// component name, e.g.: com.android.phone/com.android.phone.CallFeaturesSetting and not com.android.phone/com.android.phone.callfeaturessetting).
								// Lowercase for consistency
								
								appPackageActivityName = appPackageActivityName.toLowerCase();
								appPackageName = appPackageName.toLowerCase();								
								
								golauncherAppFilterWithPkgNamesMap.put(appPackageName + "/" + appPackageActivityName, drawableName);
							}
						}
						else if(tagName.equals("iconback")) {
							/* IconBack */						
							for (int i = 0; i < xpp.getAttributeCount(); i++) {							
								// Every attribute value on iconback is taken as a drawable name,
								// whatever the attribute is called.
								String drawableName = xpp.getAttributeValue(i);							
								golauncherIconBackList.add(drawableName);							
							}
						}
						else if(tagName.equals("iconupon")) {
							/* IconUpon */							
							for (int i = 0; i < xpp.getAttributeCount(); i++) {
								String drawableName = xpp.getAttributeValue(i);
								
								golauncherIconUponList.add(drawableName);
							}
						} else if(tagName.equals("scale")) {
							/* Scale (upon) */							
							for (int i = 0; i < xpp.getAttributeCount(); i++) {
								String attrName = xpp.getAttributeName(i);
								
								// Only the first factor attribute is used. If it does not parse as
								// a number, the value before it is kept.
								if(attrName.equals("factor")) {
									String factorStr = xpp.getAttributeValue(i);
									
									try {
										golauncherScaleFactor = Double.parseDouble(factorStr);
									} catch(NumberFormatException nfe) {
										Log.w("LaunchX", "scale factor", nfe);
									}
									
									break;
								}
							}
						}
						break;
					}				
					
					// A parse error ends the parsing; what was read before it is kept.
					try {
						// Advancing after the switch means tags without attributes still move the
						// parser forward.
						eventType = xpp.next();
					} catch(XmlPullParserException xppe) {
						break;
					}
				}
								
			} catch(Exception e) {				
				Log.e("LaunchX", "LXIconsPack.preprocess()", e);		
			} finally {
				// Releases the assets stream or the XML resource parser opened above.
				try {
					if (is != null)
						is.close();
				} catch(IOException ioe) {}
				if (xpp instanceof XmlResourceParser)
					((XmlResourceParser) xpp).close();
			}
			
			// If no valid scale factor was read, or parsing failed before one was found, the
			// default 0.7 is used.
			if(golauncherScaleFactor == -1)
				golauncherScaleFactor = 0.7;			
		}	
	}	
	
	/**
	 * Returns the pack's icon for an activity, or null when the resources are unavailable or no
	 * matching drawable exists. The first call triggers preprocess, so later calls reuse the
	 * loaded resources and the parsed map.
	 */
	public Drawable getDrawableForPackageActivity(Context context, String packageName, String packageActivityName) {
		Drawable d = null;
		
		if(!isPreProcessed) { 						
			preprocess(context);
		}
					
		if(null != resources) {

			// Use lowercase version
			packageActivityName = packageActivityName.toLowerCase();			
			
			int id;
			
			// These formats name drawables after the activity. The activity name is lowercased and
			// every '.' and '$' becomes '_'. For example, "com.a.Main$Inner" becomes
			// "com_a_main_inner".
			if(mType == TYPE_ADW_LAUNCHER || mType == TYPE_ADW_LAUNCHER_ICON_PICK || mType == TYPE_LAUNCHERPRO) {
				String s = packageActivityName.replace(".", "_").replace("$", "_");
				id = resources.getIdentifier(mPackageName + ":drawable/" + s, null, null);				
			} else {
				// GO and Apex packs first look up the lowercased "package/activity" key in the
				// parsed appfilter map. They fall back to the derived name only when no entry
				// exists. packageName is used only in this branch.
				String drawableName = golauncherAppFilterWithPkgNamesMap.get(packageName.toLowerCase() + "/" + packageActivityName);			
				
				if(null != drawableName)
				{				
					id = resources.getIdentifier(mPackageName + ":drawable/" + drawableName, null, null);
				} else {
					String s = packageActivityName.replace(".", "_").replace("$", "_");
					id = resources.getIdentifier(mPackageName + ":drawable/" + s, null, null);
				}
			}
			
			// An id of 0 means the name was not found, and null is returned.
			if(id != 0) {
				if(LaunchXApplication.CONFIG_IS_TABLET_MDPI)
					d  = SdkReflect.getDrawableForDensity(resources, id, DisplayMetrics.DENSITY_HIGH);
				else
					d  = resources.getDrawable(id);
			}
		}
		
		return d;
	}	
	
	/**
	 * Two nulls count as equal, and exactly one null does not. The display name is ignored, so a
	 * renamed pack with the same package and type is still equal.
	 */
	public static boolean equals(LXIconsPack iconsPack1, LXIconsPack iconsPack2) {
		
		boolean equals = false;				
		
		if(iconsPack1 == iconsPack2) {
			equals = true; // same reference, or both null
		} else if(iconsPack1 == null || iconsPack2 == null) {
			// one null
			equals = false;
		} else {
			// both are not null
			if(iconsPack1.getType() == iconsPack2.getType() &&
					iconsPack1.getPackageName().equals(iconsPack2.getPackageName()))
			{
				equals = true;
			}
		}
		
		return equals;
	}
	
	//
	// Static
	//
	private static Intent getQueryIntentFor(int iconsPackType) {
		Intent intent = null;
		
		switch(iconsPackType) {
		case TYPE_ADW_LAUNCHER:		
			intent = new Intent("org.adw.launcher.THEMES");
			break;		
		case TYPE_ADW_LAUNCHER_ICON_PICK:
			intent = new Intent("org.adw.launcher.icons.ACTION_PICK_ICON");
			break;
		case TYPE_LAUNCHERPRO: // Search LauncherPro themes
			intent = new Intent(Intent.ACTION_MAIN);
			intent.addCategory("com.fede.launcher.THEME_ICONPACK");
			break;		
		case TYPE_GO_LAUNCHER: // Search GO Launcher themes
			intent = new Intent("com.gau.go.launcherex.theme");
			break;
		case TYPE_APEX_LAUNCHER:
			intent = new Intent(Intent.ACTION_MAIN);
			intent.addCategory("com.anddoes.launcher.THEME");
			break;
		default:
			Log.w("LaunchX", "LXIconsPack.getQueryIntentFor() - unexisting icons pack type!");	
			intent = new Intent("org.adw.launcher.THEMES");		
			break;
		}
		
		return intent;
	}
	
	/**
	 * Lists packs of all four theme types. The icon-pick type is not included here.
	 */
	public static List<LXIconsPack> getAvailableIconsPacks(Context context) {
		return getAvailableIconsPacks(context, TYPE_NONE);
	}
	
	/**
	 *
	 * @param context
	 * @param filterType the icons pack type to look for, or TYPE_NONE for all types
	 * @return a list of the available icons packs in the system, if installed themes are found for invoking icon-pack.
	 * The list may be empty (e.g. no themes found).
	 */
	public static List<LXIconsPack> getAvailableIconsPacks(Context context, int filterType) {
		// A filter that matches none of the four conditions, such as TYPE_ADW_LAUNCHER_ICON_PICK,
		// leaves every list empty and returns an empty list.
		final PackageManager pm = context.getPackageManager();		
		
		Intent adwThemesIntent = getQueryIntentFor(LXIconsPack.TYPE_ADW_LAUNCHER);
		Intent launcherProThemesIntent = getQueryIntentFor(LXIconsPack.TYPE_LAUNCHERPRO);
		Intent goLauncherThemesIntent = getQueryIntentFor(LXIconsPack.TYPE_GO_LAUNCHER);
		Intent apexThemesIntent = getQueryIntentFor(TYPE_APEX_LAUNCHER);
		
		List<ResolveInfo> adwResolveInfoList = new ArrayList<ResolveInfo>();
		List<ResolveInfo> launcherproResolveInfoList = new ArrayList<ResolveInfo>();
		List<ResolveInfo> golauncherResolveInfoList = new ArrayList<ResolveInfo>();
		List<ResolveInfo> apexResolveInfoList = new ArrayList<ResolveInfo>();
		
		if(filterType == TYPE_NONE || filterType == TYPE_ADW_LAUNCHER)
			adwResolveInfoList = pm.queryIntentActivities(adwThemesIntent, PackageManager.MATCH_DEFAULT_ONLY);
		if(filterType == TYPE_NONE || filterType == TYPE_LAUNCHERPRO)
			launcherproResolveInfoList = pm.queryIntentActivities(launcherProThemesIntent, 0);		
		if(filterType == TYPE_NONE || filterType == TYPE_GO_LAUNCHER)
			golauncherResolveInfoList = pm.queryIntentActivities(goLauncherThemesIntent, PackageManager.MATCH_DEFAULT_ONLY);
		if(filterType == TYPE_NONE || filterType == TYPE_APEX_LAUNCHER)
			apexResolveInfoList = pm.queryIntentActivities(apexThemesIntent, 0);
		
		List<LXIconsPack> adwIconsPacks = getAvailableIconsPacks(pm, adwResolveInfoList, LXIconsPack.TYPE_ADW_LAUNCHER);
		List<LXIconsPack> launcherproIconsPacks = getAvailableIconsPacks(pm, launcherproResolveInfoList, LXIconsPack.TYPE_LAUNCHERPRO);
		List<LXIconsPack> golauncherIconsPacks = getAvailableIconsPacks(pm, golauncherResolveInfoList, LXIconsPack.TYPE_GO_LAUNCHER);
		List<LXIconsPack> apexIconsPacks = getAvailableIconsPacks(pm, apexResolveInfoList, LXIconsPack.TYPE_APEX_LAUNCHER);
		
		// The lists are merged into the ADW list and sorted by display name. One package can
		// appear more than once, with different types, if it answers several intents.
		adwIconsPacks.addAll(launcherproIconsPacks);
		adwIconsPacks.addAll(golauncherIconsPacks);
		adwIconsPacks.addAll(apexIconsPacks);
		
		Collections.sort(adwIconsPacks);
		
		return adwIconsPacks;
	}

	private static List<LXIconsPack> getAvailableIconsPacks(PackageManager pm, List<ResolveInfo> resolveInfoList, int iconsPackType) {
		return getAvailableIconsPacks(pm, resolveInfoList, iconsPackType, null);
	}

	/**
	 * Builds one pack per resolved activity from its trimmed label and package. Two activities in
	 * the same package give two entries. When a set is passed in, every package name is also added
	 * to it.
	 */
	private static List<LXIconsPack> getAvailableIconsPacks(PackageManager pm, List<ResolveInfo> resolveInfoList, int iconsPackType, Set<String> packageNamesSet) {
		List<LXIconsPack> iconsPacks = new ArrayList<LXIconsPack>();
		
		for(ResolveInfo resolveInfo : resolveInfoList) {
			String themeName = resolveInfo.activityInfo.loadLabel(pm).toString().trim();
			String themePackageName = resolveInfo.activityInfo.packageName;
			if(packageNamesSet != null)
				packageNamesSet.add(themePackageName);
			
			iconsPacks.add(new LXIconsPack(themePackageName, iconsPackType, themeName));
		}
		
		return iconsPacks;
	}
	
	/**
	 * Like getAvailableIconsPacks, but it also queries the ADW icon-pick intent. Packages
	 * answering that intent appear only as the icon-pick type, not again as ADW themes.
	 */
	public static List<LXIconsPack> getAvailableIconsPacksForIconPicker(Context context) {
		final PackageManager pm = context.getPackageManager();
		
		Intent adwThemesIntent = LXIconsPack.getQueryIntentFor(LXIconsPack.TYPE_ADW_LAUNCHER);
		Intent adwIconPickIntent = LXIconsPack.getQueryIntentFor(LXIconsPack.TYPE_ADW_LAUNCHER_ICON_PICK);
		Intent launcherProThemesIntent = getQueryIntentFor(LXIconsPack.TYPE_LAUNCHERPRO);
		Intent goLauncherThemesIntent = getQueryIntentFor(LXIconsPack.TYPE_GO_LAUNCHER);
		Intent apexThemesIntent = getQueryIntentFor(TYPE_APEX_LAUNCHER);
		
		// Get matching ResolveInfo objects		
		List<ResolveInfo> adwResolveInfoList = pm.queryIntentActivities(adwThemesIntent, PackageManager.MATCH_DEFAULT_ONLY);
		List<ResolveInfo> adwIconPickResolveInfoList = pm.queryIntentActivities(adwIconPickIntent, PackageManager.MATCH_DEFAULT_ONLY);
		List<ResolveInfo> launcherproResolveInfoList = pm.queryIntentActivities(launcherProThemesIntent, 0);
		List<ResolveInfo> golauncherResolveInfoList = pm.queryIntentActivities(goLauncherThemesIntent, PackageManager.MATCH_DEFAULT_ONLY);
		List<ResolveInfo> apexResolveInfoList = pm.queryIntentActivities(apexThemesIntent, 0);		
		
		Set<String> adwPackageNames = new HashSet<String>();
		List<LXIconsPack> adwIconsPacks = getAvailableIconsPacks(pm, adwResolveInfoList, LXIconsPack.TYPE_ADW_LAUNCHER);
		// Only this call collects package names, and the loop below uses them to drop duplicate
		// ADW theme entries.
		List<LXIconsPack> adwIconPickIconsPacks = getAvailableIconsPacks(pm, adwIconPickResolveInfoList, LXIconsPack.TYPE_ADW_LAUNCHER_ICON_PICK, adwPackageNames);
		List<LXIconsPack> launcherproIconsPacks = getAvailableIconsPacks(pm, launcherproResolveInfoList, LXIconsPack.TYPE_LAUNCHERPRO);
		List<LXIconsPack> golauncherIconsPacks = getAvailableIconsPacks(pm, golauncherResolveInfoList, LXIconsPack.TYPE_GO_LAUNCHER);
		List<LXIconsPack> apexIconsPacks = getAvailableIconsPacks(pm, apexResolveInfoList, LXIconsPack.TYPE_APEX_LAUNCHER);
		
		// Clear double ADW icons packs
		for(int i = 0; i < adwIconsPacks.size(); i++) {
			LXIconsPack iconsPack = adwIconsPacks.get(i);
			if(adwPackageNames.contains(iconsPack.getPackageName())) {
				adwIconsPacks.remove(i);
				// Steps back after a removal so the element that moved into index i is checked
				// too.
				i--;
			}
		}
		
		adwIconsPacks.addAll(adwIconPickIconsPacks);
		adwIconsPacks.addAll(launcherproIconsPacks);		
		adwIconsPacks.addAll(golauncherIconsPacks);
		adwIconsPacks.addAll(apexIconsPacks);
		
		Collections.sort(adwIconsPacks);
		
		return adwIconsPacks;
	}	
}
