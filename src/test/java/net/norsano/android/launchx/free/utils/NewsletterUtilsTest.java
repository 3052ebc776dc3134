/*
 * Checks NewsletterUtils.subscribe against a server object that each test starts, whose address
 * reaches the code only through the launchx.newsletter.url system property. The first subscription
 * must succeed and be stored, and the same address a second time must be refused and not stored
 * again.
 */
package net.norsano.android.launchx.free.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import net.norsano.android.launchx.free.host.NewsletterServerStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NewsletterUtilsTest {

	private final NewsletterServerStandIn server = new NewsletterServerStandIn();

	@Before
	public void startServer() throws Exception {
		// start() returns the address that subscribe will read, so the property must be set before
		// the test body calls it.
		System.setProperty("launchx.newsletter.url", server.start());
	}

	@After
	public void stopServer() {
		server.stop();
		// Clearing the property keeps the stopped server's address from leaking into later tests
		// in the same JVM.
		System.clearProperty("launchx.newsletter.url");
	}

	@Test
	public void subscribeIsConfirmedOnceThenRefused() throws Exception {
		assertTrue(NewsletterUtils.subscribe("reader@mail.example"));
		assertEquals(Arrays.asList("reader@mail.example"), server.getSubscribers());
		// The same address again: false, and the count below stays at 1.
		assertFalse(NewsletterUtils.subscribe("reader@mail.example"));
		assertEquals(1, server.getSubscribers().size());
	}
}
