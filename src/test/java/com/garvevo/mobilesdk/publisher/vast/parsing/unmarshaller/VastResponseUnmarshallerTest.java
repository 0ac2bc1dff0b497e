/*
 * Checks how VastResponseUnmarshaller turns VAST XML into the model. It uses a full VAST 3
 * resource with one inline and one wrapper ad, and small inline strings for version support and
 * malformed XML. document is public so that other tests, such as the cache round trip, can parse
 * the same resource with their own host; parse wraps a literal string. The assertions follow the
 * model's branches in turn: ad, inline metadata, linear creative, tracking, clicks, media files,
 * companions, and wrapper.
 */
package com.garvevo.mobilesdk.publisher.vast.parsing.unmarshaller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.garvevo.mobilesdk.publisher.vast.AdType;
import com.garvevo.mobilesdk.publisher.vast.model.Ad;
import com.garvevo.mobilesdk.publisher.vast.model.InLine;
import com.garvevo.mobilesdk.publisher.vast.model.Pricing;
import com.garvevo.mobilesdk.publisher.vast.model.VastResponse;
import com.garvevo.mobilesdk.publisher.vast.model.Wrapper;
import com.garvevo.mobilesdk.publisher.vast.model.creatives.Companion;
import com.garvevo.mobilesdk.publisher.vast.model.creatives.CompanionAds;
import com.garvevo.mobilesdk.publisher.vast.model.creatives.Linear;
import com.garvevo.mobilesdk.publisher.vast.model.creatives.MediaFile;
import com.garvevo.mobilesdk.publisher.vast.model.creatives.TrackingEvent;
import com.garvevo.mobilesdk.publisher.vast.model.creatives.TrackingEventType;
import com.garvevo.mobilesdk.publisher.vast.model.creatives.resources.HTMLResource;
import com.garvevo.mobilesdk.publisher.vast.model.creatives.resources.StaticResource;
import com.garvevo.mobilesdk.publisher.vast.parsing.XMLSAXParserException;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Scanner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VastResponseUnmarshallerTest {

	/** The VAST 3 document of the video tests, its URLs on the given host. */
	public static InputStream document(String host) {
		// Each "HOST" in the resource is replaced by the given host, so its URLs can point at a
		// live local server or, as here, at a bare placeholder.
		InputStream in = VastResponseUnmarshallerTest.class.getResourceAsStream("/com/garvevo/mobilesdk/publisher/vast/inline_and_wrapper.xml");
		// The \A delimiter makes Scanner return the whole stream as one token, which is then
		// re-encoded as UTF-8 bytes.
		String xml = new Scanner(in, "UTF-8").useDelimiter("\\A").next().replace("HOST", host);
		return new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8));
	}

	private static VastResponse parse(String xml) throws XMLSAXParserException {
		return new VastResponseUnmarshaller().unmarshall(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
	}

	@Test
	public void inLineAdBecomesLinearWithMediaTrackingClicksAndCompanions() throws Exception {
		VastResponse response = new VastResponseUnmarshaller().unmarshall(document("h"));

		assertEquals("3.0", response.getVersion());
		assertTrue(response.isVersionSupported());
		// The root error URL keeps its [ERRORCODE] macro unreplaced at parse time.
		assertEquals("[http://h/error/root?code=[ERRORCODE]]", response.getErrors().toString());
		// Index 0 is the inline pre-roll and index 1 is the wrapper checked at the end.
		assertEquals(2, response.getAds().size());

		Ad ad = response.getAds().get(0);
		assertEquals("preroll-1", ad.getId());
		assertEquals(Integer.valueOf(1), ad.getSequence());
		assertFalse(ad.isWrapper());
		InLine inLine = ad.getInLine();
		assertEquals("Local ad server", inLine.getAdSystem().getAdSystem());
		assertEquals("2.1", inLine.getAdSystem().getVersion());
		assertEquals("Test spot", inLine.getAdTitle());
		assertEquals("Acme", inLine.getAdvertiser());
		assertEquals(Pricing.PricingModel.CPM, inLine.getPricing().getModel());
		assertEquals("EUR", inLine.getPricing().getCurrency());
		// A zero delta works because 2.5 is exact in float, so the parsed price must match it
		// exactly.
		assertEquals(2.5f, inLine.getPricing().getValue(), 0f);
		assertEquals(1, inLine.getErrors().size());
		assertEquals(2, inLine.getImpressions().size());
		assertEquals("imp-1", inLine.getImpressions().get(0).getId());
		assertEquals("http://h/impression/2", inLine.getImpressions().get(1).getUrl());

		// Duration and skip offset are read as clock times into milliseconds.
		Linear linear = ad.getLinear();
		assertEquals("linear-1", linear.getId());
		assertEquals("ad-1", linear.getAdId());
		assertEquals(1, linear.getSequence());
		assertEquals(30500, linear.getDuration());
		assertFalse(linear.getSkipOffset().isPercentage());
		assertEquals(Integer.valueOf(5000), linear.getSkipOffset().getTimeInMillis());
		// The parameters' text is kept as given, and its xmlEncoded flag reads as true.
		assertEquals("{\"k\":1}", linear.getAdParamaters().getAdParameters());
		assertTrue(linear.getAdParamaters().isXmlEncoded());

		// Unknown and wrongly cased event names, progress without offset and empty URLs are dropped;
		// progress offsets keep their kind.
		List<TrackingEvent> events = linear.getTrackingEvents();
		assertEquals(4, events.size());
		assertEquals(TrackingEventType.start, events.get(0).getEventType());
		assertEquals("http://h/track/start", events.get(0).getUri());
		assertEquals(TrackingEventType.firstQuartile, events.get(1).getEventType());
		// Indexes 2 and 3 are both progress events: one has a clock offset of 10000 ms and the
		// other 25 percent, and isOffsetPercentage tells them apart.
		assertEquals(TrackingEventType.progress, events.get(2).getEventType());
		assertEquals(10000L, events.get(2).getOffset());
		assertFalse(events.get(2).isOffsetPercentage());
		assertEquals(TrackingEventType.progress, events.get(3).getEventType());
		assertEquals(25L, events.get(3).getOffset());
		assertTrue(events.get(3).isOffsetPercentage());

		assertEquals("landing", linear.getVideoClicks().getClickThroughs().get(0).getId());
		assertEquals("http://h/landing", linear.getVideoClicks().getClickThroughs().get(0).getUri());
		assertEquals("http://h/click", linear.getVideoClicks().getClickTrackings().get(0).getUri());
		// With no custom clicks in the ad, the list comes back empty rather than null.
		assertTrue(linear.getVideoClicks().getCustomClicks().isEmpty());

		MediaFile mp4 = linear.getMediaFiles().get(0);
		assertEquals("mp4", mp4.getId());
		assertEquals(MediaFile.Delivery.PROGRESSIVE, mp4.getDelivery());
		assertEquals("video/mp4", mp4.getMimeType());
		assertEquals(500, mp4.getBitrate());
		assertEquals(640, mp4.getWidth());
		assertEquals(360, mp4.getHeight());
		assertTrue(mp4.isScalable());
		assertFalse(mp4.isMaintainAspectRatio());
		assertEquals("http://h/media/spot.mp4", mp4.getUri());
		// Right after parsing, getOriginalUrl and getUri return the same URL.
		assertEquals(mp4.getUri(), mp4.getOriginalUrl());
		MediaFile threeGp = linear.getMediaFiles().get(1);
		assertEquals(MediaFile.Delivery.STREAMING, threeGp.getDelivery());
		assertEquals(0, threeGp.getWidth());

		CompanionAds companionAds = ad.getCompanionAds();
		assertEquals("companions-1", companionAds.getId());
		assertEquals(CompanionAds.Required.ANY, companionAds.getRequired());
		// hasResourceAvailable holds because the companion carries resources; the first two are an
		// image and an HTML snippet.
		assertTrue(companionAds.hasResourceAvailable());
		Companion companion = companionAds.getCompanions().get(0);
		assertEquals(AdType.COMPANION_TOP, companion.getAdType());
		assertEquals(300, companion.getWidth());
		assertEquals(50, companion.getHeight());
		assertEquals("http://h/companion-landing", companion.getCompanionClickThrough());
		assertEquals(TrackingEventType.creativeView, companion.getTrackingEvents().get(0).getEventType());
		StaticResource image = (StaticResource) companion.getResources().get(0);
		HTMLResource html = (HTMLResource) companion.getResources().get(1);
		assertEquals("image/png", image.getCreativeType());
		assertEquals("<b>offer</b>", html.getCdata());
		// Views show the resource of lowest weight: the image before the HTML.
		assertTrue(image.getWeight() < html.getWeight());

		Ad wrapped = response.getAds().get(1);
		assertTrue(wrapped.isWrapper());
		Wrapper wrapper = wrapped.getWrapper();
		assertEquals("http://h/vast/next", wrapper.getVastAdTagURI());
		assertFalse(wrapper.followAdditonalWrappers());
		assertTrue(wrapper.allowMultipleAds());
		// The wrapper keeps its own error and impression lists, one entry each, apart from those
		// of the inline ad.
		assertEquals(1, wrapper.getErrors().size());
		assertEquals(1, wrapper.getImpressions().size());
		// The wrapper has no linear creative of its own, so getAllInLines counts only the first
		// ad.
		assertNull(wrapped.getLinear());
		assertEquals(1, response.getAllInLines().size());
	}

	@Test
	public void onlyVast2And3AreSupportedAndBrokenXmlFails() throws Exception {
		// A root element carrying only a version attribute parses, and 2.0 counts as supported.
		assertTrue(parse("<VAST version=\"2.0\"/>").isVersionSupported());
		VastResponse vast4 = parse("<VAST version=\"4.0\"><Ad id=\"x\"><InLine><AdTitle>t</AdTitle></InLine></Ad></VAST>");
		// VAST 4.0 still parses and keeps its ad, but it is flagged unsupported.
		assertFalse(vast4.isVersionSupported());
		assertEquals(1, vast4.getAds().size());
		// A missing version attribute also counts as unsupported.
		assertFalse(parse("<VAST></VAST>").isVersionSupported());

		try {
			// InLine is never closed before </Ad>, which the SAX parser rejects.
			parse("<VAST version=\"3.0\"><Ad id=\"x\"><InLine></Ad></VAST>");
			fail("mismatched tags must not parse");
		} catch (XMLSAXParserException expected) {
			// the parse error is handed on as XMLSAXParserException
		}
	}
}
