/*
 * Shows a banner or interstitial in an activity and drives the creative's bridge, taken from the
 * page's "GarvevoBridge" JavaScript interface, as the ad itself would. Refused requests are
 * checked through the last script the recording shadow kept. Requests that are carried out are
 * checked through the page's view state, the container's layout params and the events list that
 * the banner callback fills. The behavior field is what that callback returns, so each test sets
 * it before the resize it is meant to steer.
 */
package com.garvevo.mobilesdk.publisher.view.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.FrameLayout;

import com.garvevo.mobilesdk.publisher.bridge.JSBridge;
import com.garvevo.mobilesdk.publisher.bridge.mraid.MRAID2Bridge;
import com.garvevo.mobilesdk.publisher.bridge.ormma.ORMMABridge;
import com.garvevo.mobilesdk.publisher.view.BannerResizeBehavior;
import com.garvevo.mobilesdk.publisher.view.BannerResizeProperties;
import com.garvevo.mobilesdk.publisher.view.BannerResizeType;
import com.garvevo.mobilesdk.publisher.view.BaseGarvevoContainer;
import com.garvevo.mobilesdk.publisher.view.GarvevoBannerView;
import com.garvevo.mobilesdk.publisher.view.GarvevoBannerViewCallback;
import com.garvevo.mobilesdk.publisher.view.GarvevoInterstitialView;
import com.garvevo.mobilesdk.publisher.view.GarvevoInterstitialViewCallback;
import com.garvevo.mobilesdk.publisher.view.ScriptRecordingWebView;
import com.garvevo.mobilesdk.publisher.view.ShownAds;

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
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;

import stubs.AdServer;

/**
 * Which resize requests of a creative the ad view carries out, and how the app can steer them. The screen is
 * 320x470 at density 1; the content frame below the status bar is 320x414.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ScriptRecordingWebView.class)
public class ResizeRulesTest {

	private AdServer server;
	private Activity activity;
	private BaseGarvevoContainer container;
	private RichMediaView page;
	private final List<String> events = Collections.synchronizedList(new ArrayList<String>());
	/** What the app answers to onAdWillResize. */
	private BannerResizeBehavior behavior;

	@Before
	public void setUp() throws Exception {
		// Must run before any view is built, or statics left by the previous test's application
		// carry over.
		ShownAds.startAppProcess();
		server = new AdServer();
		activity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	@After
	public void tearDown() {
		// container stays null when a test fails before show, and then there is nothing to stop.
		if (container instanceof GarvevoBannerView) {
			((GarvevoBannerView) container).stop();
		} else if (container != null) {
			((GarvevoInterstitialView) container).stop();
		}
		server.stop();
	}

	/** Places the view in the content, points it at the stand-in, lets the app set its callback, and shows the ad. */
	private <T extends JSBridge> T show(BaseGarvevoContainer view, String alias, String type, int width, int height,
			Runnable setCallback) throws Exception {
		server.serve(alias, type);
		// Set before anything can fail, so tearDown can stop the view.
		container = view;
		((FrameLayout) activity.findViewById(android.R.id.content)).addView(view,
				new FrameLayout.LayoutParams(width, height));
		view.setAdConfiguration(ShownAds.configuration(server, alias));
		// Runs before load, so the app's answer is in place for the first resize request.
		setCallback.run();
		view.load();
		// Passing null as the previous view accepts the first ad view that was handed a page.
		page = ShownAds.awaitPage(view, null);
		// 0 is View.VISIBLE, so this waits until the page is both attached and shown.
		ShownAds.await("the ad shown", () -> page.getParent() != null && page.getVisibility() == 0);
		// Unchecked: the caller picks T to match the served type. In these tests that is
		// MRAID2Bridge for "mraid" and ORMMABridge for "rich".
		@SuppressWarnings("unchecked")
		T bridge = (T) Shadows.shadowOf(page).getJavascriptInterface("GarvevoBridge");
		return bridge;
	}

	private <T extends JSBridge> T showBanner(String type) throws Exception {
		final GarvevoBannerView banner = new GarvevoBannerView(activity);
		return show(banner, "banner", type, 320, 50, () -> banner.setViewCallback(new GarvevoBannerViewCallback() {
			@Override
			public BannerResizeBehavior onAdWillResize(BannerResizeProperties p) {
				events.add("will resize " + p.getWidth() + "x" + p.getHeight());
				// Stays null until a test sets behavior, which leaves the SDK's own choice in
				// force.
				return behavior;
			}

			@Override
			public void onAdDidResize(BannerResizeProperties p) {
				events.add("did resize " + p.getResizeType() + " " + p.getWidth() + "x" + p.getHeight());
			}
		}));
	}

	/** The last script injected into the page. */
	private String lastScript() {
		// Idled first, so scripts the SDK posted to the main thread are recorded before the last
		// one is read. Throws if no script was run.
		ShadowLooper.idleMainLooper();
		List<String> scripts = Shadow.<ScriptRecordingWebView>extract(page).getScripts();
		return scripts.get(scripts.size() - 1);
	}

	private static String error(String message, String action) {
		return "javascript: window.ormmaview.fireErrorEvent(\"" + message + "\", \"" + action + "\");";
	}

	@Test
	public void refusedResizesComeBackAsErrorEvents() throws Exception {
		MRAID2Bridge bridge = showBanner("mraid");

		// There is no offsetY, so the properties are incomplete.
		bridge.resize("{\"width\":300,\"height\":100,\"offsetX\":0}");
		assertEquals(error("Resize properties are missing or incomplete.", "resize"), lastScript());
		// 300x40 is refused although 300 is wide enough, because the height is below 50.
		bridge.resize("{\"width\":300,\"height\":40,\"offsetX\":0,\"offsetY\":0}");
		assertEquals(error("Creative can't have an area smaller than 50x50 pixels!", "resize"), lastScript());
		// larger than the content, where the ad may not go off the screen (its close area left, on the screen)
		bridge.resize("{\"width\":400,\"height\":100,\"offsetX\":0,\"offsetY\":0,\"allowOffscreen\":false,"
				+ "\"customClosePosition\":\"top-left\"}");
		// 400 is wider than the 320 content frame, and allowOffscreen false forbids going past it.
		assertEquals(error("Resize params exceed maxSize bounds.", "resize"), lastScript());
		// off the screen is allowed, but the close area (top right) must stay on it
		bridge.resize("{\"width\":300,\"height\":100,\"offsetX\":200,\"offsetY\":0,\"allowOffscreen\":true}");
		// Offscreen is allowed, but offsetX 200 plus width 300 puts the right edge at 500, past
		// the screen's 320, where the default top-right close area would sit.
		assertEquals(error("The close button can't be outside of the screen!", "resize"), lastScript());
		// None of the refusals changed the state or reached onAdWillResize.
		assertEquals(ViewState.DEFAULT, page.getViewState());
		assertEquals(Collections.emptyList(), events);

		bridge.expandMRAID2(null, "{}");
		// Lets the expand take effect on the main thread before the next resize.
		ShadowLooper.idleMainLooper();
		bridge.resize("{\"width\":300,\"height\":100,\"offsetX\":0,\"offsetY\":0}");
		assertEquals(error("Resize is not allowed while expanded.", "resize"), lastScript());
		assertEquals(ViewState.EXPANDED, page.getViewState());
		assertEquals(Collections.emptyList(), events);
	}

	@Test
	public void appMayTurnAnOverlayResizeIntoAnInlineOne() throws Exception {
		behavior = new BannerResizeBehavior(BannerResizeType.INLINE);
		MRAID2Bridge bridge = showBanner("mraid");

		bridge.resize("{\"width\":300,\"height\":100,\"offsetX\":0,\"offsetY\":0}");
		ShadowLooper.idleMainLooper();
		// With INLINE the ad stays in the banner, whose layout params take the requested 300x100.
		assertEquals(ViewState.RESIZED, page.getViewState());
		// the ad stays in the banner, which grows with it
		assertTrue(page.getParent() == container);
		assertEquals(300, container.getLayoutParams().width);
		assertEquals(100, container.getLayoutParams().height);
		assertEquals(Arrays.asList("will resize 300x100", "did resize INLINE 300x100"), events);

		events.clear();
		// Closing a resized ad returns it to DEFAULT and the banner to its own 320x50.
		bridge.close();
		ShadowLooper.idleMainLooper();
		assertEquals(ViewState.DEFAULT, page.getViewState());
		assertEquals(320, container.getLayoutParams().width);
		assertEquals(50, container.getLayoutParams().height);

		// an overlay on screen is closed when the app turns the next resize inline
		behavior = null;
		bridge.resize("{\"width\":300,\"height\":100,\"offsetX\":0,\"offsetY\":0}");
		ShadowLooper.idleMainLooper();
		// With no answer from the app the resize is an overlay, so the page leaves the banner.
		assertTrue(page.getParent() != container);
		behavior = new BannerResizeBehavior(BannerResizeType.INLINE);
		bridge.resize("{\"width\":300,\"height\":100,\"offsetX\":0,\"offsetY\":0}");
		ShadowLooper.idleMainLooper();
		// The inline answer brings the page back from the overlay into the banner, which has
		// grown.
		assertTrue(page.getParent() == container);
		assertEquals(300, container.getLayoutParams().width);
	}

	@Test
	public void ormmaResizeStaysWithinTheMaxSize() throws Exception {
		ORMMABridge bridge = showBanner("rich");

		// 415 is one more than the 414 content height.
		bridge.resize(320, 415);
		assertEquals(error("Resize params exceed maxSize bounds.", "resize"), lastScript());
		assertEquals(ViewState.DEFAULT, page.getViewState());

		bridge.resize(320, 414);
		ShadowLooper.idleMainLooper();
		assertEquals(ViewState.RESIZED, page.getViewState());
		// behavior is still null here, yet an ORMMA resize is reported as INLINE.
		assertEquals(Arrays.asList("will resize 320x414", "did resize INLINE 320x414"), events);
	}

	@Test
	public void interstitialNeitherResizesNorExpands() throws Exception {
		final GarvevoInterstitialView interstitial = new GarvevoInterstitialView(activity);
		MRAID2Bridge bridge = show(interstitial, "full", "mraid", FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT, () -> interstitial.setViewCallback(
						new GarvevoInterstitialViewCallback() {
						}));
		// Counted after showing, so the check below sees only what the two requests inject.
		int scripts = Shadow.<ScriptRecordingWebView>extract(page).getScripts().size();

		bridge.resize("{\"width\":300,\"height\":100,\"offsetX\":0,\"offsetY\":0}");
		bridge.expandMRAID2(null, "{}");
		ShadowLooper.idleMainLooper();
		assertEquals(ViewState.DEFAULT, page.getViewState());
		// No script was added, not even an error event: the interstitial ignores both requests
		// without a word.
		assertEquals(scripts, Shadow.<ScriptRecordingWebView>extract(page).getScripts().size());
	}
}
