package com.garvevo.mobilesdk.publisher.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Environment;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.widget.FrameLayout;
import android.widget.VideoView;

import com.garvevo.mobilesdk.publisher.bridge.controllers.PictureSaver;
import com.garvevo.mobilesdk.publisher.bridge.mraid.MRAID2Bridge;
import com.garvevo.mobilesdk.publisher.view.internal.RichMediaView;
import com.garvevo.mobilesdk.publisher.view.internal.ViewState;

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
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import stubs.AdServer;

/**
 * Rich-media calls and landing pages from a shown ad: a banner in an Activity shows a rich (MRAID) ad of the
 * stand-in ad server. The creative's part, which Robolectric cannot run, is played by calling the GarvevoBridge
 * object the SDK registered on the ad's WebView, as mraid.js does.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ScriptRecordingWebView.class)
public class RichMediaJobsTest {

	private AdServer server;
	private Activity activity;
	private GarvevoBannerView banner;
	private final List<String> events = Collections.synchronizedList(new ArrayList<String>());
	/** The app's answer to shouldInterceptLandingPageOpening, and the callback it was handed. */
	private boolean appOpensLandingPages;
	private OpenLandingPageListener.NonModalLandingPageHandlerCallback landingPageCallback;

	@Before
	public void setUp() throws Exception {
		ShownAds.startAppProcess();
		server = new AdServer();
		activity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	@After
	public void tearDown() {
		if (banner != null) {
			banner.stop();
		}
		server.stop();
	}

	private RichMediaView showBanner(String alias) throws Exception {
		banner = new GarvevoBannerView(activity);
		((FrameLayout) activity.findViewById(android.R.id.content)).addView(banner,
				new FrameLayout.LayoutParams(320, 50));
		banner.setAdConfiguration(ShownAds.configuration(server, alias));
		banner.setViewCallback(new GarvevoBannerViewCallback() {
			@Override
			public void onAdSuccess() {
				events.add("success");
			}

			@Override
			public BannerResizeBehavior onAdWillResize(BannerResizeProperties p) {
				events.add("will resize " + p.getResizeType() + " " + p.getWidth() + "x" + p.getHeight() + " top "
						+ p.getTopPosition() + " left " + p.getLeftPosition());
				return null;
			}

			@Override
			public void onAdDidResize(BannerResizeProperties p) {
				events.add("did resize " + p.getResizeType() + " " + p.getWidth() + "x" + p.getHeight());
			}

			@Override
			public void onAdSuspend() {
				events.add("suspend");
			}

			@Override
			public void onAdResume() {
				events.add("resume");
			}

			@Override
			public void onAdLeave() {
				events.add("leave");
			}

			@Override
			public boolean shouldInterceptLandingPageOpening(String url,
					NonModalLandingPageHandlerCallback callback) {
				events.add("landing page " + url);
				landingPageCallback = callback;
				return appOpensLandingPages;
			}
		});
		banner.load();
		RichMediaView page = ShownAds.awaitPage(banner, null);
		ShownAds.await("the ad shown", () -> events.contains("success") && page.getParent() != null);
		events.clear();
		return page;
	}

	/** The scripts the SDK injected into the page since the last call. */
	private List<String> injected(RichMediaView page, int[] seen) {
		ShadowLooper.idleMainLooper();
		List<String> scripts = Shadow.<ScriptRecordingWebView>extract(page).getScripts();
		List<String> result = new ArrayList<String>(scripts.subList(seen[0], scripts.size()));
		seen[0] = scripts.size();
		return result;
	}

	private static boolean anyContains(List<String> scripts, String part) {
		for (String script : scripts) {
			if (script.contains(part)) return true;
		}
		return false;
	}

	private static Intent nextStartedActivity() {
		ShadowLooper.idleMainLooper();
		return Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	@Test
	public void creativeResizesExpandsAndStartsDeviceApps() throws Exception {
		server.serve("creative", "mraid");
		RichMediaView page = showBanner("creative");
		MRAID2Bridge bridge = (MRAID2Bridge) Shadows.shadowOf(page).getJavascriptInterface("GarvevoBridge");
		int[] seen = { Shadow.<ScriptRecordingWebView>extract(page).getScripts().size() };

		// mraid.resize(): the app is asked, the ad moves over the content, the page learns its new state
		bridge.resize("{\"width\":300,\"height\":100,\"offsetX\":10,\"offsetY\":40,"
				+ "\"customClosePosition\":\"top-right\",\"allowOffscreen\":false}");
		ShadowLooper.idleMainLooper();
		assertEquals(ViewState.RESIZED, page.getViewState());
		assertEquals(Arrays.asList("will resize OVERLAY 300x100 top 40 left 10", "did resize OVERLAY 300x100"),
				events);
		assertTrue(anyContains(injected(page, seen), "state : 'resized', size : { width : 300, height : 100 }"));

		// a second resize lower down; the ad stays resized when the device turns
		bridge.resize("{\"width\":300,\"height\":100,\"offsetX\":0,\"offsetY\":200,"
				+ "\"customClosePosition\":\"top-right\",\"allowOffscreen\":false}");
		Shadows.shadowOf(activity.getWindowManager().getDefaultDisplay()).setRotation(Surface.ROTATION_90);
		activity.sendBroadcast(new Intent(Intent.ACTION_CONFIGURATION_CHANGED));
		ShadowLooper.idleMainLooper();
		assertEquals(ViewState.RESIZED, page.getViewState());

		// mraid.close() undoes it, back to where the ad was before the first resize
		events.clear();
		bridge.close();
		ShadowLooper.idleMainLooper();
		assertEquals(ViewState.DEFAULT, page.getViewState());
		assertEquals(Arrays.asList("will resize OVERLAY 320x50 top 0 left 0", "did resize OVERLAY 320x50"), events);
		assertTrue(anyContains(injected(page, seen), "state : 'default'"));

		// mraid.expand(): the ad fills the content and the banner suspends until it closes
		events.clear();
		bridge.expandMRAID2(null, "{\"width\":320,\"height\":480,\"useCustomClose\":false}");
		ShadowLooper.idleMainLooper();
		assertEquals(ViewState.EXPANDED, page.getViewState());
		assertTrue(anyContains(injected(page, seen), "state : 'expanded'"));
		bridge.close();
		ShadowLooper.idleMainLooper();
		assertEquals(ViewState.DEFAULT, page.getViewState());
		assertEquals(Arrays.asList("suspend", "resume"), events);

		// createCalendarEvent asks the user, then opens the calendar's editor
		onBridgeThread(() -> bridge.createCalendarEvent("{\"start\":\"2030-01-02T10:00+01:00\",\"summary\":\"Launch\"}",
				null));
		ShadowLooper.idleMainLooper();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Intent calendar = nextStartedActivity();
		assertEquals(Intent.ACTION_EDIT, calendar.getAction());
		assertEquals("vnd.android.cursor.item/event", calendar.getType());
		assertEquals("Launch", calendar.getStringExtra("title"));
		assertEquals(1893574800000L, calendar.getLongExtra("beginTime", 0));

		// storePicture asks the user, then downloads the picture into the Pictures folder
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		onBridgeThread(() -> bridge.storePicture(server.getBaseUrl() + "/video/image/8x8.png"));
		ShadowLooper.idleMainLooper();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// in the folder the SDK named when it was loaded, which may be an earlier test's external storage
		File picture = new File(ReflectionHelpers.<String>getStaticField(PictureSaver.class, "PICTURES_FOLDER"), "8x8.png");
		ShownAds.await("the stored picture", () -> picture.length() > 0);

		// sendSMS opens the messaging app; on a device without one, the request is dropped and the app keeps running
		bridge.sendSMS("5551234", "Hi");
		assertEquals("smsto:5551234", nextStartedActivity().getDataString());
		Shadows.shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		bridge.sendSMS("5551234", "Hi");
		assertNull(nextStartedActivity());
		Shadows.shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);

		// makeCall opens the dialer, open() the browser
		bridge.makeCall("5551234");
		Intent dialer = nextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dialer.getAction());
		assertEquals("tel:5551234", dialer.getDataString());
		events.clear();
		bridge.open(server.getBaseUrl() + "/landing/creative", false, false, false);
		assertEquals(server.getBaseUrl() + "/landing/creative", nextStartedActivity().getDataString());
		assertEquals(Arrays.asList("landing page " + server.getBaseUrl() + "/landing/creative", "leave"), events);

		// playVideo puts a player over the content; the banner suspends while it plays
		events.clear();
		bridge.playVideo(server.getBaseUrl() + "/video/media/clip.mp4", false, true, true, false,
				new int[] { -1, -1, -1, -1 }, "fullscreen", "exit");
		ShadowLooper.idleMainLooper();
		VideoView player = findVideoView(activity.findViewById(android.R.id.content));
		assertEquals(server.getBaseUrl() + "/video/media/clip.mp4", Shadows.shadowOf(player).getVideoURIString());
		Shadows.shadowOf(player).getOnPreparedListener().onPrepared(new MediaPlayer());
		Shadows.shadowOf(player).getOnCompletionListener().onCompletion(new MediaPlayer());
		ShadowLooper.idleMainLooper();
		assertNull(findVideoView(activity.findViewById(android.R.id.content)));
		assertEquals(Arrays.asList("suspend", "resume"), events);

		// the page's prompt() and beforeunload dialogs are answered, so its script does not block
		List<Boolean> answers = new ArrayList<Boolean>();
		JsResult.ResultReceiver receiver = result -> answers.add(result.getResult());
		WebChromeClient chrome = Shadows.shadowOf(page).getWebChromeClient();
		JsPromptResult prompt = new JsPromptResult(receiver);
		chrome.onJsPrompt(page, null, "Name?", "", prompt);
		chrome.onJsBeforeUnload(page, null, "Leave?", new JsResult(receiver));
		assertTrue(Shadows.shadowOf(prompt).wasCancelled());
		assertEquals(Collections.singletonList(true), answers);
		// an alert is confirmed, and the view shows no dialog of its own
		assertTrue(chrome.onJsAlert(page, null, "Hi", new JsResult(receiver)));
		assertEquals(Arrays.asList(true, true), answers);

		// a call the view refuses comes back to the page as an error event
		injected(page, seen);
		bridge.resize("{\"width\":300,\"height\":100}");
		assertEquals(Collections.singletonList("javascript: window.ormmaview.fireErrorEvent("
				+ "\"Resize properties are missing or incomplete.\", \"resize\");"), injected(page, seen));
	}

	/** Calls the bridge as the page's script does: on a thread of the WebView's own, not the main thread. */
	private static void onBridgeThread(Runnable call) throws InterruptedException {
		Thread thread = new Thread(call);
		thread.start();
		thread.join();
	}

	private static VideoView findVideoView(View view) {
		if (view instanceof VideoView) return (VideoView) view;
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				VideoView found = findVideoView(((ViewGroup) view).getChildAt(i));
				if (found != null) return found;
			}
		}
		return null;
	}

	@Test
	public void clickFollowsTheRedirectsToTheLandingPage() throws Exception {
		// the server asks the SDK to find the landing page itself rather than hand the click URL to the browser
		server.serve("landing", "simple").openLandingPageThroughBrowser = false;
		showBanner("landing");

		assertTrue(banner.dispatchClick());
		ShownAds.await("the browser", () -> events.contains("leave"));
		Intent browser = nextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals(server.getBaseUrl() + "/landing/landing", browser.getDataString());
		assertEquals(1, server.countRequests("GET /click/landing"));
		assertEquals(1, server.countRequests("GET /landing/landing"));
		assertEquals(Arrays.asList("landing page " + server.getBaseUrl() + "/landing/landing", "leave"), events);

		// an app that opens landing pages itself gets the URL instead, and pauses the banner while it shows it
		appOpensLandingPages = true;
		events.clear();
		assertTrue(banner.dispatchClick());
		ShownAds.await("the app's landing page", () -> landingPageCallback != null && !events.isEmpty());
		landingPageCallback.onLandingPageOpened();
		landingPageCallback.onLandingPageClosed();
		ShadowLooper.idleMainLooper();
		assertNull(nextStartedActivity());
		assertEquals(Arrays.asList("landing page " + server.getBaseUrl() + "/landing/landing", "suspend", "resume"),
				events);
	}
}
