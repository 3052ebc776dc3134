package net.norsano.android.launchx.free.utils;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;

/**
 * Provides utility methods for HTTP responses.
 */
public class NetUtils {

	private NetUtils(){}

	/**
	 * Reads the whole response body as text, in the charset the response names, and consumes the
	 * entity.
	 */
	public static String getText(HttpResponse response) throws IOException {
		return EntityUtils.toString(response.getEntity());
	}
}
