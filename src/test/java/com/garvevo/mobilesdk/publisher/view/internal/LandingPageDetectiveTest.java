/*
 * Checks whether LandingPageDetective hands a click URL on unchanged or first follows it to its
 * landing page. Each detective gets a configured flag, a nullable flag from the server and null.
 * Its callback appends "landing <url>" or "error <url>" to results, and the tests compare that
 * list as a whole.
 */
package com.garvevo.mobilesdk.publisher.view.internal;

import static org.junit.Assert.assertEquals;

import com.garvevo.mobilesdk.publisher.view.ShownAds;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.AdServer;

/**
 * Whether a click goes to the browser as it is or is first followed to its landing page.
 */
@RunWith(RobolectricTestRunner.class)
public class LandingPageDetectiveTest {

	private AdServer server;
	/**
	 * Synchronized because ShownAds.await polls this list while the callback adds to it.
	 */
	private final List<String> results = Collections.synchronizedList(new ArrayList<String>());

	private final LandingPageDetective.LandingPageDetectiveCallback callback =
			new LandingPageDetective.LandingPageDetectiveCallback() {
				@Override
				public void onLandingPage(String landingPageURL) {
					results.add("landing " + landingPageURL);
				}

				@Override
				public void onError(String requestedURL) {
					results.add("error " + requestedURL);
				}
			};

	@Before
	public void setUp() throws Exception {
		server = new AdServer();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	private void detect(boolean configured, Boolean fromServer, String url) throws Exception {
		// Cleared first; otherwise the previous call's entry would end the wait at once and hide a
		// missing answer.
		results.clear();
		new LandingPageDetective(configured, fromServer, null).detectLandingPageAsync(url, callback);
		ShownAds.await("the landing page", () -> !results.isEmpty());
	}

	@Test
	public void theServersChoiceOverridesTheConfiguration() throws Exception {
		String click = server.getBaseUrl() + "/click/ad";
		String landing = "landing " + server.getBaseUrl() + "/landing/ad";

		// through the browser: the click URL as it is, at once, with no request
		new LandingPageDetective(true, null, null).detectLandingPageAsync(click, callback);
		new LandingPageDetective(false, true, null).detectLandingPageAsync(click, callback);
		// Asserted with no wait, so when the URL goes out unchanged the callback has already run.
		// A null server flag leaves the choice to the configured flag, and a true server flag
		// overrides a false configured one.
		assertEquals(Arrays.asList("landing " + click, "landing " + click), results);
		assertEquals(0, server.getRequests().size());

		// The server's false wins over configured true. With null, the configured false decides.
		// Both follow the click to /landing/ad.
		detect(true, false, click);
		assertEquals(Collections.singletonList(landing), results);
		detect(false, null, click);
		assertEquals(Collections.singletonList(landing), results);
	}

	@Test
	public void followedClickIsSentEncodedAndAFailureGivesTheUrl() throws Exception {
		detect(false, false, server.getBaseUrl() + "/click/ad?to=a|b c");
		assertEquals(Collections.singletonList("landing " + server.getBaseUrl() + "/landing/ad"), results);
		// The bar and the space reach the server as %7C and %20, and the second request is the
		// landing page being followed.
		assertEquals(Arrays.asList("GET /click/ad?to=a%7Cb%20c", "GET /landing/ad"), server.getRequests());

		AdServer stopped = new AdServer();
		String unreachable = stopped.getBaseUrl() + "/click/ad";
		// Stopped after its URL is taken, so nothing answers there; the error names the URL that
		// was requested.
		stopped.stop();
		detect(false, false, unreachable);
		assertEquals(Collections.singletonList("error " + unreachable), results);
	}
}
