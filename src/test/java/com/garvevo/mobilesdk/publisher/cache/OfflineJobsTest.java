package com.garvevo.mobilesdk.publisher.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Environment;
import android.webkit.WebResourceResponse;
import android.widget.FrameLayout;

import com.garvevo.mobilesdk.publisher.ErrorCause;
import com.garvevo.mobilesdk.publisher.bridge.JSBridge;
import com.garvevo.mobilesdk.publisher.configuration.GarvevoAdConfiguration;
import com.garvevo.mobilesdk.publisher.model.internal.Ad;
import com.garvevo.mobilesdk.publisher.model.internal.OfflineEvent;
import com.garvevo.mobilesdk.publisher.model.internal.OfflineEventType;
import com.garvevo.mobilesdk.publisher.persistence.PersistenceClient;
import com.garvevo.mobilesdk.publisher.view.GarvevoBannerView;
import com.garvevo.mobilesdk.publisher.view.GarvevoBannerViewCallback;
import com.garvevo.mobilesdk.publisher.view.ShownAds;
import com.garvevo.mobilesdk.publisher.view.internal.RichMediaView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import stubs.AdServer;

/**
 * Caching HTML ads for offline display and event tracking, from a shown ad: banners in an Activity show ads of the
 * stand-in ad server while the device goes offline and online again.
 */
@RunWith(RobolectricTestRunner.class)
public class OfflineJobsTest {

	private AdServer server;
	private Activity activity;
	private final List<String> events = Collections.synchronizedList(new ArrayList<String>());
	private final List<GarvevoBannerView> banners = new ArrayList<GarvevoBannerView>();

	@Before
	public void setUp() throws Exception {
		ShownAds.startAppProcess();
		// the cache is kept on the external storage
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		server = new AdServer();
		activity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	@After
	public void tearDown() {
		for (GarvevoBannerView banner : banners) {
			banner.stop();
		}
		server.stop();
	}

	private GarvevoBannerView load(String alias, String... cacheableMediaExtensions) {
		GarvevoBannerView banner = new GarvevoBannerView(activity);
		banners.add(banner);
		((FrameLayout) activity.findViewById(android.R.id.content)).addView(banner,
				new FrameLayout.LayoutParams(320, 50));
		GarvevoAdConfiguration configuration = ShownAds.configuration(server, alias);
		configuration.setCacheableMediaExtensions(cacheableMediaExtensions);
		banner.setAdConfiguration(configuration);
		banner.setViewCallback(new GarvevoBannerViewCallback() {
			@Override
			public void onAdSuccess() {
				events.add("success");
			}

			@Override
			public void onAdFailure(ErrorCause cause) {
				events.add("failure " + cause);
			}
		});
		banner.load();
		return banner;
	}

	@Test
	public void cachedAdIsShownOfflineUntilItExpires() throws Exception {
		AdServer.AdSpec spec = server.serve("cached", "rich");
		spec.cacheable = true;
		spec.offlineEnabled = true;
		spec.cacheSize = 2;
		final long expiration = System.currentTimeMillis() / 1000 + 1;
		spec.expirationTimestamp = expiration;

		// online: the ad is shown and two more are stored ahead, each with its page and the files of its manifest;
		// the manifest's video too, as the configuration allows it (given with its period, in capitals)
		GarvevoBannerView online = load("cached", " .MP4 ");
		ShownAds.awaitPage(online, null);
		ShownAds.await("two cached ads", () -> {
			List<Ad> ads = PersistenceClient.getAdDAO().getAds();
			// the row comes first, its page (html_uri) once the files are stored
			return ads.size() == 2 && ads.get(0).getHtmlURI() != null && ads.get(1).getHtmlURI() != null;
		});
		List<Ad> cached = PersistenceClient.getAdDAO().getAds();
		for (Ad ad : cached) {
			assertTrue(ad.isAllowOfflineDisplay());
			assertTrue(new File(ad.getResourcesPath(), "ad.html").isFile());
			assertTrue(new File(ad.getResourcesPath(), "logo.gif").isFile());
			assertTrue(new File(ad.getResourcesPath(), "clip.mp4").isFile());
		}
		assertEquals(3, server.countRequests("GET /ads/cached/logo.gif"));
		assertEquals(3, server.countRequests("GET /ads/cached/clip.mp4"));
		// and nothing else: the manifest's comment, blank line, headers and NETWORK: entries are not fetched
		assertEquals(9, server.countRequests("GET /ads/cached/"));

		// offline: another banner shows the oldest stored ad from its files
		ShownAds.setNetwork(false);
		int requests = server.getRequests().size();
		events.clear();
		GarvevoBannerView offline = load("cached");
		RichMediaView page = ShownAds.awaitPage(offline, null);
		ShownAds.await("the cached ad shown", () -> events.contains("success"));
		assertEquals(cached.get(0).getHtmlURI(), Shadows.shadowOf(page).getLastLoadedUrl());
		WebResourceResponse image = Shadows.shadowOf(page).getWebViewClient().shouldInterceptRequest(page,
				server.getBaseUrl() + "/ads/cached/logo.gif");
		assertEquals("image/gif", image.getMimeType());
		assertNotNull(image.getData());
		assertEquals(requests, server.getRequests().size());

		// once expired, the next start of the app cleans the cache: nothing is left to show offline
		ShownAds.await("the ads to expire", () -> System.currentTimeMillis() > expiration * 1000);
		events.clear();
		ShownAds.startAppProcess();
		load("cached");
		ShownAds.await("no ad", () -> !events.isEmpty());
		assertEquals(Collections.singletonList("failure " + ErrorCause.NETWORK_CONNECTION), events);
		assertTrue(PersistenceClient.getAdDAO().getAds().isEmpty());
		assertFalse(new File(cached.get(1).getResourcesPath()).exists());
	}

	@Test
	public void trackingStoredOfflineIsSentWhenTheNetworkIsBack() throws Exception {
		server.serve("tracked", "mraid");
		GarvevoBannerView banner = load("tracked");
		RichMediaView page = ShownAds.awaitPage(banner, null);
		ShownAds.await("the ad shown", () -> events.contains("success"));
		JSBridge bridge = (JSBridge) Shadows.shadowOf(page).getJavascriptInterface("GarvevoBridge");
		String pixel = server.getBaseUrl() + "/track/adcount/tracked";
		String click = server.getBaseUrl() + "/click/tracked?adclick=1";

		// online the page's web view loads its pixel and the browser the click: the SDK keeps nothing
		Shadows.shadowOf(page).getWebViewClient().onLoadResource(page, pixel);
		bridge.open(click, false, false, false);
		assertTrue(PersistenceClient.getOfflineEventDAO().getOfflineEvents().isEmpty());

		// offline they are stored, and the user is told there is no network
		ShownAds.setNetwork(false);
		Shadows.shadowOf(page).getWebViewClient().onLoadResource(page, pixel);
		bridge.open(click, false, false, false);
		List<String> stored = new ArrayList<String>();
		for (OfflineEvent event : PersistenceClient.getOfflineEventDAO().getOfflineEvents()) {
			stored.add(event.getOfflineEventType() + " " + event.getUrl());
		}
		assertEquals(Arrays.asList(OfflineEventType.VIEW + " " + pixel, OfflineEventType.CLICK + " " + click), stored);
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		assertEquals(0, server.countRequests("/track/") + server.countRequests("/click/"));

		// the network comes back: the reporter sends them and empties the store
		ShownAds.setNetwork(true);
		ShownAds.await("the stored events sent",
				() -> PersistenceClient.getOfflineEventDAO().getOfflineEvents().isEmpty());
		assertEquals(1, server.countRequests("GET /track/adcount/tracked"));
		assertEquals(1, server.countRequests("GET /click/tracked?adclick=1"));
	}
}
