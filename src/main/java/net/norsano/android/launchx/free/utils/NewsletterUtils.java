/*
 * Subscribes an email address to a mailing list by posting the list's web signup form as a browser
 * would. subscribe builds the client with a desktop browser user-agent string, posts the fixed
 * form fields along with the address, and reads the reply as text through NetUtils.getText.
 * Success is decided by the page content, not only the HTTP status.
 */
package net.norsano.android.launchx.free.utils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;

/**
 * Provides utility methods for the newsletter.
 * 
 */
public class NewsletterUtils {
	
	private final static String SUBSCRIBE_URL = "http://www.newsletter.example/mlists/?p=subscribe&id=4";
	
	private NewsletterUtils(){}
	
	/**
	 * Returns false when the server answers with a status other than 200 or with a page lacking
	 * the confirmation marker; network and encoding failures are thrown to the caller instead. The
	 * address is posted as given, with no format check here.
	 */
	public static final boolean subscribe(String email) throws Exception {
		
		boolean result = false;
		HttpResponse response = null;
		
		HttpParams params = new BasicHttpParams();
		params.setParameter(HttpProtocolParams.USER_AGENT, "Mozilla/5.0 (Windows; U; Windows NT 6.1; en-US; rv:1.9.1.6) Gecko/20091201 Firefox/3.5.6");
		HttpClient client = new DefaultHttpClient(params);
		// The system property "launchx.newsletter.url", when set, replaces the URL (a stand-in server on a host).
		HttpPost httppost = new HttpPost(System.getProperty("launchx.newsletter.url", SUBSCRIBE_URL));
		
		// Field names and values must match what the server's signup form expects;
		// VerificationCodeX is sent as an empty value.
		List<NameValuePair> postParams = new ArrayList<NameValuePair>();
		postParams.add(new BasicNameValuePair("email", email));
		postParams.add(new BasicNameValuePair("htmlemail", "1"));
		postParams.add(new BasicNameValuePair("attribute2", "true"));
		postParams.add(new BasicNameValuePair("attribute3", "false"));
		postParams.add(new BasicNameValuePair("attribute4", "false"));
		postParams.add(new BasicNameValuePair("list[2]", "signup"));
		postParams.add(new BasicNameValuePair("listname[2]", "Example Newsletter"));
		postParams.add(new BasicNameValuePair("VerificationCodeX", ""));
		postParams.add(new BasicNameValuePair("subscribe", "Subscribe to the Selected Newsletters"));
		
		// UTF-8 form encoding turns non-ASCII characters into their UTF-8 bytes, so "ü" in an
		// address is sent as %C3%BC.
		UrlEncodedFormEntity ent = new UrlEncodedFormEntity(postParams, HTTP.UTF_8);
		httppost.setEntity(ent);
		
		response = client.execute(httppost);
		
		// The status is checked before the body is read, so error pages are never searched for the
		// marker.
		if (response != null && response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
			
			// read response
			String htmlRespone = NetUtils.getText(response);
			if (htmlRespone.contains("WEB:CONFIRMATION_PAGE")){ // marker of the subscription confirmation page
				result = true;
			}
		}
		
		
		return result;
	}

}
