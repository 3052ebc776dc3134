// Stand-in for the newsletter server that utils/NewsletterUtils.subscribe posts its subscribe form
// to. It is not that server: a small local HTTP server (127.0.0.1, a free port) that takes the same
// url-encoded form, keeps the addresses it accepted, and answers with a confirmation page holding
// the marker the app looks for, or with a plain error page. Point the app at it with the system
// property "launchx.newsletter.url" set to start().
package net.norsano.android.launchx.free.host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NewsletterServerStandIn {

	public static final String CONFIRMATION_MARKER = "WEB:CONFIRMATION_PAGE";

	private final List<String> mSubscribers = new ArrayList<String>();
	private HttpServer mServer;

	/** Starts listening on 127.0.0.1 at a free port; returns the subscribe URL to post to. */
	public String start() throws IOException {
		mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		mServer.createContext("/mlists/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				answer(exchange);
			}
		});
		mServer.start();
		return "http://127.0.0.1:" + mServer.getAddress().getPort() + "/mlists/?p=subscribe&id=4";
	}

	public void stop() {
		if (mServer != null) {
			mServer.stop(0);
			mServer = null;
		}
	}

	/** The addresses accepted so far, in order. */
	public synchronized List<String> getSubscribers() {
		return new ArrayList<String>(mSubscribers);
	}

	private void answer(HttpExchange exchange) throws IOException {
		Map<String, String> form = new HashMap<String, String>();
		if ("POST".equals(exchange.getRequestMethod())) {
			for (String pair : readAll(exchange.getRequestBody()).split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0) {
					form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
							URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
				}
			}
		}
		String page;
		if (accept(form)) {
			page = "<html><body><!-- " + CONFIRMATION_MARKER + " -->Thank you for subscribing.</body></html>";
		} else {
			page = "<html><body>The address is not valid or already subscribed.</body></html>";
		}
		byte[] body = page.getBytes("UTF-8");
		exchange.getResponseHeaders().set("Content-Type", "text/html; charset=UTF-8");
		exchange.sendResponseHeaders(HttpURLConnection.HTTP_OK, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	private synchronized boolean accept(Map<String, String> form) {
		String email = form.get("email");
		if (email == null || form.get("subscribe") == null || !"signup".equals(form.get("list[2]"))) {
			return false;
		}
		int at = email.indexOf('@');
		if (at <= 0 || email.indexOf('.', at) < at + 2 || email.endsWith(".") || mSubscribers.contains(email)) {
			return false;
		}
		mSubscribers.add(email);
		return true;
	}

	private static String readAll(InputStream in) throws IOException {
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		byte[] chunk = new byte[4096];
		for (int n; (n = in.read(chunk)) != -1;) {
			buffer.write(chunk, 0, n);
		}
		return buffer.toString("UTF-8");
	}
}
