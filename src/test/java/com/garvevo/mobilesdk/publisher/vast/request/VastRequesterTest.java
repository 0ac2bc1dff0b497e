package com.garvevo.mobilesdk.publisher.vast.request;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.garvevo.mobilesdk.publisher.ErrorCause;

import com.garvevo.mobilesdk.publisher.vast.model.Impression;
import com.garvevo.mobilesdk.publisher.vast.model.InLine;
import com.garvevo.mobilesdk.publisher.vast.model.VastResponse;
import com.garvevo.mobilesdk.publisher.vast.model.creatives.MediaFile;
import com.garvevo.mobilesdk.publisher.vast.reporting.InvalidAdListener;
import com.garvevo.mobilesdk.publisher.vast.reporting.VastErrorType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.AdServer;

/** Following Wrappers to the InLine they lead to, and the limit on how many are followed. */
@RunWith(RobolectricTestRunner.class)
public class VastRequesterTest {

	private AdServer server;
	/** The invalid ads reported, as "error code @ the ad's impression path". */
	private final List<String> invalid = new ArrayList<String>();

	@Before
	public void setUp() throws Exception {
		server = new AdServer();
		server.serve("video", "video");
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/** A request whose answer is a chain of Wrappers (key-value "kvwrapper": how many) before the InLine. */
	private String url(String keyValues) {
		return server.getBaseUrl() + "/adsdk/3.0/1234.5678/0/0/-1/GARVEVO;alias=video;vidAS=pre_roll;tagType=video;"
				+ keyValues;
	}

	private VastResponse request(int wrappers, int maxRedirects) throws Exception {
		return request("kvwrapper=" + wrappers, maxRedirects);
	}

	private VastResponse request(String keyValues, int maxRedirects) throws Exception {
		VastRequester requester = new VastRequester();
		requester.setMaxRedirects(maxRedirects);
		requester.addInvalidAdListener(new InvalidAdListener() {
			@Override
			public void onInvalidAd(VastResponse vastResponse, VastErrorType errorType) {
				invalid.add(errorType.getErrorCode() + " @ response");
			}

			@Override
			public void onInvalidAd(InLine inline, VastErrorType errorType) {
				String impression = inline.getImpressions().get(0).getUrl();
				invalid.add(errorType.getErrorCode() + " @ " + impression.substring(impression.lastIndexOf('/') + 1));
			}

			@Override
			public void onInvalidAd(InLine inline, VastErrorType errorType, Integer errorTimeMs, MediaFile mediaFile) {
				onInvalidAd(inline, errorType);
			}
		});
		return requester.getVastResponse(url(keyValues));
	}

	@Test
	public void wrappersUpToTheLimitLeadToTheInLineWhichTakesTheirImpressionsAndErrors() throws Exception {
		// the default limit: three Wrappers are followed
		VastResponse response = request(3, 3);

		assertEquals(1, response.getAds().size());
		assertFalse(response.getAds().get(0).isWrapper());
		InLine inLine = response.getAds().get(0).getInLine();
		List<String> impressions = new ArrayList<String>();
		for (Impression impression : inLine.getImpressions()) {
			impressions.add(impression.getUrl().replace(server.getBaseUrl(), ""));
		}
		// the InLine's own first, then the Wrappers' from the outermost
		assertEquals(Arrays.asList("/video/impression/video/pre_roll", "/video/impression/video/pre_roll/wrapper-3",
				"/video/impression/video/pre_roll/wrapper-2", "/video/impression/video/pre_roll/wrapper-1"), impressions);
		assertEquals(4, inLine.getErrors().size());
		assertEquals(4, server.countRequests("/adsdk/"));
		assertTrue(invalid.toString(), invalid.isEmpty());
	}

	@Test
	public void aWrapperBeyondTheLimitIsReportedAndItsChainGivesNoAd() throws Exception {
		assertNoAd("kvwrapper=4", 3);
		// the fourth Wrapper is not followed: it exceeds the limit (302), and each Wrapper above it found no
		// ad (303)
		assertEquals(4, server.countRequests("/adsdk/"));
		assertEquals(Arrays.asList("302 @ wrapper-1", "303 @ wrapper-2", "303 @ wrapper-3", "303 @ wrapper-4"), invalid);

		// a Wrapper that allows no further Wrappers: the one its tag leads to is not followed, within the limit too
		invalid.clear();
		assertNoAd("kvwrapper=2;kvfollow=false", 3);
		assertEquals(4 + 2, server.countRequests("/adsdk/"));
		assertEquals(Arrays.asList("302 @ wrapper-1", "303 @ wrapper-2"), invalid);

		// a configuration that allows one more reaches the InLine
		invalid.clear();
		assertEquals(1, request(4, 4).getAds().size());
		assertTrue(invalid.toString(), invalid.isEmpty());
	}

	/** A chain that ends in no ad is a failed request, as a document without ads is. */
	private void assertNoAd(String keyValues, int maxRedirects) throws Exception {
		try {
			request(keyValues, maxRedirects);
			fail("an ad");
		} catch (VastRequestException e) {
			assertEquals(ErrorCause.AD_NOT_RECEIVED, e.getErrorCause());
		}
	}
}
