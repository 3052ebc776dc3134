package net.norsano.android.launchx.free.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.telephony.TelephonyManager;

import java.io.InputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.norsano.android.launchx.free.LaunchX;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

/**
 * Various Utilities to ease the integration with AndroidAppStore.
 */
public class AppStoreUtils {
	private static final String PREFERENCES_NAME = LaunchX.class.getPackage().getName() + ".ANDAPPSTORE_PREFERENCES";
	
	// General constants
	public static final int CHECK_RESULT_VALID = 0;
	public static final int CHECK_RESULT_NOT_VALID = 1;
	public static final int CHECK_RESULT_ERROR = 2;
	public static final int CHECK_RESULT_NULL_USER = 3;
	
	private static final String APP_ID = "YOUR_APP_ID";
	private static final String PREF_KEY_ANDAPPSTORE_CHECKED_ON = "launchx_andappstore_checked_on";
	public static final long LICENSE_PERIOD_CHECK = 1000L * 60L * 60L * 24L * 5L; // 5 Days
	
	private static final String ANDAPPSTORE_POST_URL = "http://andappstore.com/AndroidApplications/purchaseCheck";
	private static final String API_KEY = "YOUR_API_KEY";

	/**
	 * Get the time of the last successful license check.
	 */
	public static long getCheckedOn(Context ctx){
    	return ctx.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).getLong(PREF_KEY_ANDAPPSTORE_CHECKED_ON, 0L);
    }
    
    public static void setCheckedOn(Context ctx, long checkedOn){
    	SharedPreferences.Editor prefEditor = ctx.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).edit();
    	prefEditor.putLong(PREF_KEY_ANDAPPSTORE_CHECKED_ON, checkedOn);
    	prefEditor.commit();
    }
    
    /**
     * Get the user name registered in the AndAppStore client on the device.
     * 
     * @param ctx
     * @return the user name, or null if not available
     */
    public static String getUsername(Context ctx){
    	
    	String username = null;
    	ContentResolver cr = ctx.getContentResolver();
    	Cursor curs = cr.query(Uri.parse("content://com.andappstore.client/user"), null, null, null, null);
    	try {
    		if (curs.moveToNext()){
    			username = curs.getString(0);
    		}
    	} catch (Exception x){
    		return username;
    	} finally {
    		if (curs != null){
    			curs.close();
    		}
    	}
    	
    	return username;
    }
    
    /**
     * Get the user's phone IMEI number.
     * 
     * @param ctx
     * @return
     */
    public static String getDeviceId(Context ctx){
    	String deviceId;
    	
    	TelephonyManager tm = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
		deviceId = tm.getDeviceId();
		
		return deviceId;
    }
    
    public static String getCheckResultAsString(int result){
    	
    	switch (result) {
		case CHECK_RESULT_VALID:
			return "VALID";
		case CHECK_RESULT_NOT_VALID:
			return "NOT VALID";
		case CHECK_RESULT_ERROR:
			return "ERROR";
		case CHECK_RESULT_NULL_USER:
			return "NO USER";
		default:
			return "UNDEFINED";
		}
    	
    }
	
	/**
	 * Checks for a valid purchase using the user name and device id of this device.
	 * 
	 * @param ctx
	 * @return one of the CHECK_RESULT constants
	 */
	public static int checkPurchase(Context ctx){
		String username = getUsername(ctx);
		String deviceId = getDeviceId(ctx);
		return checkPurchase(APP_ID, username, deviceId);
	}
	
	/**
	 * Checks for a valid purchase.<p>
	 * Returns CHECK_RESULT_VALID if user has a valid purchase, CHECK_RESULT_NOT_VALID if user has no purchase, and
	 * CHECK_RESULT_ERROR if a timeout or general exception occured. Returns CHECK_RESULT_NULL_USER if
	 * a null user name is passed to the method.
	 * 
	 * @param appId
	 * @param username
	 * @param deviceId
	 * @return
	 */
	public static int checkPurchase(String appId, String username, String deviceId){
		
		if (username == null){
			return CHECK_RESULT_NULL_USER;
		}
		
		try {
			HttpPost postRequest = new HttpPost(ANDAPPSTORE_POST_URL);
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("u", username));
			params.add(new BasicNameValuePair("d", deviceId));
			params.add(new BasicNameValuePair("a", appId));
			UrlEncodedFormEntity encodedEntity = new UrlEncodedFormEntity(params, "ISO-8859-1");
			postRequest.setEntity(encodedEntity);
			DefaultHttpClient client = new DefaultHttpClient();
			HttpResponse response = client.execute(postRequest);
			if (response != null){
				byte[] result = getBytes(response);
				// a valid purchase is answered with the SHA1 hash of deviceId + API key
				String deviceApiConcat = deviceId + API_KEY;
				MessageDigest md = MessageDigest.getInstance("SHA1");
				byte[] digest = md.digest(deviceApiConcat.getBytes("UTF-8"));
				return Arrays.equals(result, digest) ? CHECK_RESULT_VALID : CHECK_RESULT_NOT_VALID;
			}
		} catch (Exception x){
			// timeout or general error
		}
		
		return CHECK_RESULT_ERROR;
	}
	
	public static byte[] getBytes(HttpResponse resp){
		byte[] result;
		
		try{
			result = new byte[20]; // SHA1
			InputStream is = resp.getEntity().getContent();
			is.read(result);
		}catch (Exception x){
			result = null;
		}
		
		return result;
	}
	
}
