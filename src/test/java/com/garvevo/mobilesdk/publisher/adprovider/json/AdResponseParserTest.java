/*
 * Feeds JSON answer strings to AdResponseParser.parseAd and checks the Ad it returns. setUp
 * connects PersistenceClient to the Robolectric application. The parser's handling of
 * submitLocation shows up only in the flag repository, read through
 * PersistenceClient.getFlagRepository after parsing. Other tests cover defaults for unreadable
 * optional values, answers rejected with JSONException and the limits on the refresh interval.
 */
package com.garvevo.mobilesdk.publisher.adprovider.json;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.garvevo.mobilesdk.publisher.model.AdAnimation;
import com.garvevo.mobilesdk.publisher.model.internal.Ad;
import com.garvevo.mobilesdk.publisher.model.internal.AdStatus;
import com.garvevo.mobilesdk.publisher.model.internal.AdType;
import com.garvevo.mobilesdk.publisher.model.internal.MediationAction;
import com.garvevo.mobilesdk.publisher.model.internal.MediationPartnerId;
import com.garvevo.mobilesdk.publisher.persistence.PersistenceClient;

import org.json.JSONException;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AdResponseParserTest {

	/**
	 * JUnit makes a new test instance per test, so each test gets its own parser.
	 */
	private final AdResponseParser parser = new AdResponseParser();

	@Before
	public void setUp() {
		// Must run before any parse, since the remote-location flag checked after parsing is read
		// from PersistenceClient's flag repository.
		PersistenceClient.connect(RuntimeEnvironment.getApplication());
	}

	@Test
	public void readsEveryFieldOfAnAnswer() throws Exception {
		// An answer that sets every field, with 0/1 numbers for the flags and two signal
		// assignments inside the snippet.
		Ad ad = parser.parseAd("{\"deliveryStatus\":\"success\",\"type\":\"mediation\",\"refreshInterval\":45,"
				+ "\"submitLocation\":0,\"expirationTimestamp\":2000000000,\"animationType\":\"TOP_TO_BOTTOM\","
				+ "\"cacheable\":1,\"offlineEnabled\":1,\"cacheSize\":3,"
				+ "\"adSnippet\":\"x();__signal_code__=12;y();__signal_code__=7;\",\"adManifestUrl\":\"http://127.0.0.1/m\","
				+ "\"mediationPartnerId\":\"CUSTOM\",\"deliveryID\":\"d9\",\"mediationAction\":\"CALL_AGAIN\","
				+ "\"openLandingPageThroughBrowser\":0,\"appDebug\":{\"line\":\"a\\\\b\"}}");

		assertEquals(AdStatus.SUCCESS, ad.getAdStatus());
		assertEquals(AdType.MEDIATION, ad.getAdType());
		assertEquals(Integer.valueOf(45), ad.getRefreshInterval());
		// submitLocation 0 turns the remote-location flag off.
		assertFalse(PersistenceClient.getFlagRepository().getRemoteLocationFlag());
		// expirationTimestamp is in seconds and comes out in milliseconds: 2000000000 × 1000 =
		// 2000000000000.
		assertEquals(2000000000000L, ad.getExpirationDate());
		assertEquals(AdAnimation.TOP_TO_BOTTOM, ad.getAnimation());
		assertTrue(ad.isCacheable());
		assertTrue(ad.isAllowOfflineDisplay());
		assertEquals(3, ad.getCacheSize());
		// The signal values are taken from the snippet's assignments in the order they appear: 12,
		// then 7.
		assertArrayEquals(new int[] {12, 7}, ad.getAdMetadata().getSignals());
		assertEquals("http://127.0.0.1/m", ad.getManifestUrl());
		assertEquals(MediationPartnerId.CUSTOM, ad.getMediationPartnerId());
		assertEquals("d9", ad.getDeliveryID());
		assertEquals(MediationAction.CALL_AGAIN, ad.getMediationAction());
		// A 0 gives Boolean.FALSE, not null.
		assertEquals(Boolean.FALSE, ad.isOpenLandingPageThroughBrowserEnabled());
		// The appDebug object is returned as pretty-printed JSON with a two-space indent.
		assertEquals("{\n  \"line\": \"ab\"\n}", ad.getAppDebugValue());
	}

	/** Unknown or out-of-range optional values are left at the defaults; a missing expiry is one week. */
	@Test
	public void invalidOptionalValuesKeepTheDefaults() throws Exception {
		// Each value lies outside what the parser accepts: unknown status, type, animation and
		// action names, 2 and 7 for 0/1 flags, and 5 for submitLocation.
		Ad ad = parser.parseAd("{\"deliveryStatus\":\"maybe\",\"type\":\"video\",\"animationType\":\"SPIN\","
				+ "\"cacheable\":2,\"offlineEnabled\":7,\"mediationAction\":\"LATER\",\"submitLocation\":5}");

		assertNull(ad.getAdType());
		assertNull(ad.getAnimation());
		assertFalse(ad.isCacheable());
		assertFalse(ad.isAllowOfflineDisplay());
		assertNull(ad.getMediationAction());
		// With no adSnippet in the answer there are no signals, so no metadata.
		assertNull(ad.getAdMetadata());
		// After submitLocation 5 the remote-location flag reads true.
		assertTrue(PersistenceClient.getFlagRepository().getRemoteLocationFlag());
		// With no expirationTimestamp, the expiry is set from the Ad's own timestamp plus the
		// default interval.
		assertEquals(Ad.DEFAULT_EXPIRATION_INTERVAL, ad.getExpirationDate() - ad.getTimeStamp());
	}

	@Test
	public void malformedAnswersAreRejected() {
		// Non-JSON text, an empty answer, a string where a number is expected, and a boolean where
		// a 0/1 number is expected.
		for (String answer : new String[] {"<html>502 Bad Gateway</html>", "", "{\"refreshInterval\":\"soon\"}",
				"{\"cacheable\":true}"}) {
			try {
				parser.parseAd(answer);
				// fail throws AssertionError, which the JSONException catch does not take, so an
				// answer that parses fails the test.
				fail("parsed " + answer);
			} catch (JSONException expected) {
				// the request reports the failure
			}
		}
	}

	/** The server's refresh interval is held to 5..3600 s; a negative one turns refresh off (0). */
	@Test
	public void refreshIntervalFollowsTheRules() throws Exception {
		// Pairs of {sent, expected}: 1 and 4 are raised to 5, 3601 is lowered to 3600, 0 stays 0,
		// and -1 becomes 0.
		int[][] cases = {{0, 0}, {1, 5}, {4, 5}, {5, 5}, {3600, 3600}, {3601, 3600}, {-1, 0}};
		for (int[] c : cases) {
			assertEquals("refreshInterval " + c[0], Integer.valueOf(c[1]),
					parser.parseAd("{\"refreshInterval\":" + c[0] + "}").getRefreshInterval());
		}
		// No refreshInterval key gives null, which is kept apart from an explicit 0.
		assertNull(parser.parseAd("{}").getRefreshInterval());
	}
}
