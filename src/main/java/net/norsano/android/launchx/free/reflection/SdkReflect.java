/*
 * Provides SDK level checks with cached answers, plus reflective access to ContactsContract
 * constants and to Resources.getDrawableForDensity. The E, F, G and H wrappers call the isAtLeast
 * helpers during class load to decide whether to create their implementations. Each contact getter
 * reads a static field by name through getStaticFieldValue, which logs failures and returns null.
 * The density method is looked up once, in the static initializer.
 */
package net.norsano.android.launchx.free.reflection;

import android.content.ContentUris;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import java.lang.reflect.Method;
import java.util.Arrays;

/**
 * SdkReflection
 * 
 */
public class SdkReflect {
	
  /**
   * API level numbers compared against the running SDK in isAtLeast; only some have helper methods
   * below.
   */
  public static final int SDK_VERSION_API_3 = 3;
	public static final int SDK_VERSION_API_4 = 4;
	public static final int SDK_VERSION_API_5 = 5;
	public static final int SDK_VERSION_API_7 = 7;
	public static final int SDK_VERSION_API_8 = 8;
	public static final int SDK_VERSION_API_9 = 9;
	public static final int SDK_VERSION_API_11 = 11;
	public static final int SDK_VERSION_API_12 = 12;
	public static final int SDK_VERSION_API_13 = 13;
	public static final int SDK_VERSION_API_14 = 14;
	
  /**
   * One cached answer per API level, indexed directly by level, so valid arguments to isAtLeast
   * run from 0 to 29; a level of 30 or higher throws ArrayIndexOutOfBoundsException.
   */
  private static Boolean[] sSdkCache = new Boolean[30];
  /**
   * Stays null when the running platform has no Resources.getDrawableForDensity(int, int), because
   * the lookup exception is swallowed.
   */
  private static Method getDrawableForDensityMethod = null;
  
  static {
    // A new Boolean array already holds nulls, so this fill changes nothing; null means "not yet
    // computed".
    Arrays.fill(sSdkCache, null);
    try {
      getDrawableForDensityMethod = Resources.class.getMethod("getDrawableForDensity", Integer.TYPE, Integer.TYPE);
    } catch (Exception e) {
    };
  }

	/**
	 * Computes the answer on the first call for each level, stores it, and returns the cached
	 * value afterwards. Example: on a device reporting "8", isAtLeast(7) stores true and
	 * isAtLeast(9) stores false.
	 */
	public static boolean isAtLeast(int sdkCode) {
		Boolean isSdkNew = sSdkCache[sdkCode];
		if (isSdkNew == null) {
			// Build.VERSION.SDK is a string, so it is parsed on each cache miss.
			int sdkVersion = Integer.parseInt(Build.VERSION.SDK);
			if (sdkVersion < sdkCode) {
				isSdkNew = Boolean.valueOf(false);
			} else {
				isSdkNew = Boolean.valueOf(true);
			}
			// The cache is not synchronized; concurrent first calls compute the same value, so a
			// duplicate write stores an identical result.
			sSdkCache[sdkCode] = isSdkNew;
		}
		return isSdkNew.booleanValue();
	}
	
	public static boolean isAtLeastICS() {
    return isAtLeast(SDK_VERSION_API_14);
  }
	
	public static boolean isAtLeastHoneycomb30() {
	  return isAtLeast(SDK_VERSION_API_11);
	}
	
	public static boolean isAtLeastHoneycomb31() {
	  return isAtLeast(SDK_VERSION_API_12);
	}
	
	public static boolean isAtLeastGingerbread_9() {
	  return isAtLeast(SDK_VERSION_API_9);
	}
	
	public static boolean isAtLeastFroyo() {
	  return isAtLeast(SDK_VERSION_API_8);
	}
	
	public static boolean isAtLeastDonut() {
	  return isAtLeast(SDK_VERSION_API_4);
	}
	
	public static boolean isAtLeastEclair() {
	  return isAtLeast(SDK_VERSION_API_7);
	}
	 
  /**
   * Reads a public static field by class and field name. A missing class or field, or any access
   * error, is logged and gives null, so every getter below returns null on platforms without
   * ContactsContract.
   */
  public static Object getStaticFieldValue(String fullClassName, String fieldName) {
    Object fieldValue = null;
    try {
      Class<?> clazz = Class.forName(fullClassName);
      fieldValue = clazz.getField(fieldName).get(null);
    } catch (Exception e) {
      Log.e("LaunchX", "SdkReflect.getStaticFieldValue()", e);
    }
    return fieldValue;
  }
  
  public static Uri getContactsContract_Contacts_getLookupUri(long contactId, String lookupUri) {
    // An empty lookup key skips the lookup-URI path and goes straight to the id-based URI below; a
    // null key throws NullPointerException here.
    if (!lookupUri.equals("")) {
      try {
        Class<?> clazz = Class.forName("android.provider.ContactsContract$Contacts");
        Method getLookupUriMethod = clazz.getMethod("getLookupUri", long.class, String.class);
        // Static method, so invoke gets null as the receiver; contactId is boxed to match the long
        // parameter.
        return (Uri) getLookupUriMethod.invoke(null, contactId, lookupUri);
      } catch (Exception e) {}
    }    
    // Appends the id to the contacts content URI, for example id 42 gives that URI followed by
    // /42. If the contacts URI itself resolves to null, withAppendedId receives null.
    return ContentUris.withAppendedId(getContactsContractContactsContentUri(), contactId);
  }
  
  public static String getContactsContract_PhoneLookupKey() {
    return (String) getStaticFieldValue(
        "android.provider.ContactsContract$CommonDataKinds$Phone", "LOOKUP_KEY");
  }
  
  public static String getContactsContract_ContactsLookupKey() {
    return (String) getStaticFieldValue(
        "android.provider.ContactsContract$Contacts", "LOOKUP_KEY");
  }
  
  public static Uri getContactsContract_ContactsContentLookupUri() {
    return (Uri) getStaticFieldValue(
        "android.provider.ContactsContract$Contacts", "CONTENT_LOOKUP_URI");
  }
  
  public static String getContactsContract_ContactsContentType() {
    return (String) getStaticFieldValue(
        "android.provider.ContactsContract$Contacts", "CONTENT_TYPE");
  }
  
  public static String getContactsContract_ContactsDisplayName() {
    return (String) getStaticFieldValue(
        "android.provider.ContactsContract$Contacts", "DISPLAY_NAME");
  }
  
  public static String getContactsContract_ContactsId() {
    return (String) getStaticFieldValue(
        "android.provider.ContactsContract$Contacts", "_ID");
  }
  
  public static Uri getContactsContract_PhoneContentFilterUri() {
    return (Uri) getStaticFieldValue(
        "android.provider.ContactsContract$CommonDataKinds$Phone", "CONTENT_FILTER_URI");
  }
  
  public static Uri getContactsContract_PhoneContentUri() {
    return (Uri) getStaticFieldValue(
        "android.provider.ContactsContract$CommonDataKinds$Phone", "CONTENT_URI");
  }
  
  public static Uri getContactsContractContactsContentUri() {
    return (Uri) getStaticFieldValue(
        "android.provider.ContactsContract$Contacts", "CONTENT_URI");
  }
  
  public static String getContactsContract_PhoneContactId() {
    return (String) getStaticFieldValue(
        "android.provider.ContactsContract$CommonDataKinds$Phone", "CONTACT_ID");
  }
  
  public static String getContactsContractPhoneId() {
    return (String) getStaticFieldValue(
        "android.provider.ContactsContract$CommonDataKinds$Phone", "_ID");
  }
  
  public static String getContactsContractPhoneContentType() {
    return (String) getStaticFieldValue(
        "android.provider.ContactsContract$CommonDataKinds$Phone", "CONTENT_TYPE");
  }
  
  public static String getContactsContractPhoneDisplayName() {
    return (String) getStaticFieldValue(
        "android.provider.ContactsContract$CommonDataKinds$Phone", "DISPLAY_NAME");
  }
  
  public static String getContactsContractPhoneNumber() {
    return (String) getStaticFieldValue(
        "android.provider.ContactsContract$CommonDataKinds$Phone", "NUMBER");
  }
  
  public static Uri getContactsContractPhoneLookupContentFilterUri() {
    return (Uri) getStaticFieldValue(
        "android.provider.ContactsContract$PhoneLookup", "CONTENT_FILTER_URI");  
  }
  
  public static String getContactsContractPhoneLookupDisplayName() {
    return (String) getStaticFieldValue(
        "android.provider.ContactsContract$PhoneLookup", "DISPLAY_NAME");  
  }
  
  public static Drawable getDrawableForDensity(Resources resources, int resId, int density) {
    Drawable drawable = null;
    try {
      // If the lookup in the static block failed, the method is null and invoke throws
      // NullPointerException, which is caught below, so the result is null. resId and density are
      // boxed to match the two int parameters.
      drawable = (Drawable) getDrawableForDensityMethod.invoke(resources, resId, density);
    } catch (Exception e) {
      Log.e("LaunchX", "SdkReflect.getDrawableForDensity()", e);
    }
    return drawable;
  }
}
