/*
 * Runs the banner and interstitial views end to end under Robolectric. Each test attaches a view
 * to a real Activity's content frame, points its configuration at a local AdServer and calls
 * load(). It then steps the main looper while polling for callback names recorded in events and
 * for the controller's current WebView. awaitPage keeps the HTML of the loaded page file and fires
 * the WebViewClient's page-load callbacks by hand. Every view created is kept in views, so
 * tearDown stops it before stopping the server.
 */
package com.garvevo.mobilesdk.publisher.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;

import com.garvevo.mobilesdk.publisher.ErrorCause;
import com.garvevo.mobilesdk.publisher.configuration.GarvevoAdConfiguration;
import com.garvevo.mobilesdk.publisher.view.internal.AdView;
import com.garvevo.mobilesdk.publisher.view.internal.RichMediaView;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import stubs.AdServer;

/**
 * The ad jobs from their start, as a host app runs them: a view made in code in an Activity, a configuration
 * pointing at the stand-in ad server on 127.0.0.1, load(), then the callbacks and what the view shows.
 */
@RunWith(RobolectricTestRunner.class)
public class AdJobsTest {

	/**
	 * A new server per test; each test calls serve() to choose what it answers.
	 */
	private AdServer server;
	private Activity activity;
	/**
	 * Callbacks append here; hasEvent holds its lock while iterating.
	 */
	private final List<String> events = Collections.synchronizedList(new ArrayList<String>());
	/** Stopped after each test, as an app stops its views when its Activity ends. */
	private final List<BaseGarvevoContainer> views = new ArrayList<BaseGarvevoContainer>();
	/** The HTML of the last page an ad view loaded. */
	private String pageHtml;

	@Before
	public void setUp() throws Exception {
		server = new AdServer();
		// setup() takes the Activity through create, start and resume, so its content frame exists
		// for the views to attach to.
		activity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	@After
	public void tearDown() {
		// Views are stopped first, then the server.
		for (BaseGarvevoContainer view : views) {
			view.stop();
		}
		server.stop();
	}

	private GarvevoAdConfiguration configuration(String alias) {
		GarvevoAdConfiguration configuration = new GarvevoAdConfiguration("AdJobsTest");
		configuration.setSchema("http");
		configuration.setDomain("127.0.0.1");
		configuration.setPort(server.getPort());
		configuration.setNetworkId(1234);
		configuration.setSubnetworkId(5678);
		configuration.setAlias(alias);
		return configuration;
	}

	/** Runs the main looper until an event starting with the prefix came, for 10 s at most. */
	private void awaitEvent(String prefix) throws InterruptedException {
		// Each of the 400 rounds advances the looper clock by 25 ms and also sleeps 25 ms of real
		// time for background threads, so the wait is about 10 s.
		for (int i = 0; i < 400 && !hasEvent(prefix); i++) {
			ShadowLooper.idleMainLooper(25, TimeUnit.MILLISECONDS);
			Thread.sleep(25);
		}
		assertTrue("no " + prefix + " in " + events, hasEvent(prefix));
	}

	private boolean hasEvent(String prefix) {
		synchronized (events) {
			for (String event : events) {
				// A prefix match lets "failure" match "failure " plus the cause.
				if (event.startsWith(prefix)) return true;
			}
		}
		return false;
	}

	/**
	 * Waits (10 s at most) until the controller's ad view loaded its page, then plays the device's part that
	 * Robolectric's WebView leaves out: the page-load callbacks of its WebViewClient.
	 */
	private WebView awaitPage(BaseGarvevoContainer container) throws Exception {
		return awaitPage(container, null);
	}

	/**
	 * With previous set, the method waits for a WebView other than that one, which is how a
	 * refreshed ad is detected.
	 */
	private WebView awaitPage(BaseGarvevoContainer container, WebView previous) throws Exception {
		for (int i = 0; i < 400; i++) {
			ShadowLooper.idleMainLooper(25, TimeUnit.MILLISECONDS);
			// The controller is null until loading has started.
			AdView current = container.getAdController() == null ? null : container.getAdController().getCurrentAd();
			if (current instanceof WebView && current != previous
					&& Shadows.shadowOf((WebView) current).getLastLoadedUrl() != null) {
				WebView page = (WebView) current;
				String url = Shadows.shadowOf(page).getLastLoadedUrl();
				// the SDK removes the page file once it is loaded
				pageHtml = new String(Files.readAllBytes(Paths.get(URI.create(url))), StandardCharsets.UTF_8);
				// onPageStarted and then onPageFinished are fired in the order a device would call
				// them.
				Shadows.shadowOf(page).getWebViewClient().onPageStarted(page, url, null);
				Shadows.shadowOf(page).getWebViewClient().onPageFinished(page, url);
				return page;
			}
			Thread.sleep(25);
		}
		// On timeout the error lists the server's requests and the events, to show how far the
		// load got.
		throw new AssertionError("no page loaded; requests: " + server.getRequests() + ", events: " + events);
	}

	/**
	 * Depth-first search that returns the first RichMediaView in the tree, or null when no ad page
	 * is shown.
	 */
	private static RichMediaView findRichMediaView(View view) {
		if (view instanceof RichMediaView) return (RichMediaView) view;
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				RichMediaView found = findRichMediaView(group.getChildAt(i));
				if (found != null) return found;
			}
		}
		return null;
	}

	private GarvevoBannerView banner(GarvevoAdConfiguration configuration) {
		GarvevoBannerView banner = new GarvevoBannerView(activity);
		// Registered so tearDown stops it.
		views.add(banner);
		((FrameLayout) activity.findViewById(android.R.id.content)).addView(banner,
				new FrameLayout.LayoutParams(320, 50));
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

			@Override
			public void onCustomMediation() {
				events.add("custom");
			}
		});
		return banner;
	}

	@Test
	public void bannerLoadsShowsAndRefreshesTheAd() throws Exception {
		// 5 s: the shortest refresh interval the SDK accepts
		server.serve("banner", "rich").refreshInterval = 5;
		GarvevoBannerView banner = banner(configuration("banner"));
		banner.load();
		WebView page = awaitPage(banner);
		awaitEvent("success");

		assertSame(page, findRichMediaView(banner));
		assertTrue(pageHtml, pageHtml.contains("Ad for banner alias banner"));
		// The trailing ";" keeps a longer alias beginning with "banner" from being counted.
		assertEquals(server.getRequests().toString(), 1, server.countRequests("alias=banner;"));
		assertEquals(Collections.singletonList("success"), events);

		// the refresh timer asks for the next ad, which replaces the first
		WebView next = awaitPage(banner, page);
		// awaitPage returns as soon as the controller holds the new page, which may come before
		// that page replaces the old one in the view tree, so the loop waits for it to appear.
		for (int i = 0; i < 400 && findRichMediaView(banner) != next; i++) {
			ShadowLooper.idleMainLooper(25, TimeUnit.MILLISECONDS);
			Thread.sleep(25);
		}
		assertSame(next, findRichMediaView(banner));
		assertEquals(2, server.countRequests("alias=banner;"));
		assertEquals(Arrays.asList("success", "success"), events);
	}

	@Test
	public void interstitialShowsOverTheContentAndDismisses() throws Exception {
		server.serve("full", "simple");
		GarvevoInterstitialView interstitial = new GarvevoInterstitialView(activity);
		views.add(interstitial);
		FrameLayout content = activity.findViewById(android.R.id.content);
		// The interstitial fills the content frame.
		content.addView(interstitial, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		GarvevoAdConfiguration configuration = configuration("full");
		// the app's own close button, with no layout params of its own
		Button close = new Button(activity);
		configuration.getCloseButtonConfiguration().setCloseButton(close);
		interstitial.setAdConfiguration(configuration);
		interstitial.setViewCallback(new GarvevoInterstitialViewCallback() {
			@Override
			public void onAdSuccess() {
				events.add("success");
			}

			@Override
			public void onAdFailure(ErrorCause cause) {
				events.add("failure " + cause);
			}

			@Override
			public void onAdDismiss() {
				events.add("dismiss");
			}
		});
		interstitial.load();
		WebView page = awaitPage(interstitial);
		awaitEvent("success");

		assertSame(page, findRichMediaView(interstitial));
		assertTrue(pageHtml, pageHtml.contains("/ads/full/logo.gif"));
		assertEquals(View.VISIBLE, page.getVisibility());
		// the ad fills the content, with the app's close button over it
		assertTrue(interstitial.getChildCount() > 1);
		assertTrue(close.isAttachedToWindow());

		interstitial.dismiss();
		awaitEvent("dismiss");
		// One more looper step runs before the test checks that the view has been emptied.
		ShadowLooper.idleMainLooper(25, TimeUnit.MILLISECONDS);
		assertEquals(0, interstitial.getChildCount());
		assertEquals(Arrays.asList("success", "dismiss"), events);
	}

	@Test
	public void customMediationAnswerCallsTheApp() throws Exception {
		GarvevoAdConfiguration configuration = configuration("any");
		configuration.addKeyValueParameter("mediation", "custom");
		GarvevoBannerView banner = banner(configuration);
		banner.load();
		awaitEvent("custom");

		// The key-value reaches the request as ";kvmediation=custom", with "kv" put before the
		// key.
		assertEquals(server.getRequests().toString(), 1, server.countRequests(";kvmediation=custom"));
		assertEquals(Collections.singletonList("custom"), events);
		// A custom mediation answer shows no ad page.
		assertNull(findRichMediaView(banner));
	}

	@Test
	public void unknownAliasFails() throws Exception {
		GarvevoBannerView banner = banner(configuration("nobody"));
		banner.load();
		// A page is still loaded for an unknown alias, yet the callback reports failure with
		// DEFAULT_AD_RECEIVED and no RichMediaView remains in the banner.
		awaitPage(banner);
		awaitEvent("failure");

		assertEquals(Collections.singletonList("failure " + ErrorCause.DEFAULT_AD_RECEIVED), events);
		assertNull(findRichMediaView(banner));
	}
}
