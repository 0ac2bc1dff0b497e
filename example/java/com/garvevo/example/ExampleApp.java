/*
 * Runs the example activity under Robolectric against local ad, analytics and feedback servers,
 * then prints what happened. The activity gets the server ports through intent extras. The run
 * waits on callbacks by polling activity.events through await and heard while idling the main
 * looper. It then prints the view tree, closes the interstitial, fills and sends the feedback
 * form, waits for analytics deliveries and tears the activity down. Last, it prints every request
 * each server received.
 */
package com.garvevo.example;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;

import com.pelleren.utils.PellerenNetworkUtils;

import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import stubs.AdServer;
import stubs.AnalyticsServer;
import stubs.PellerenServer;

/**
 * The start: runs the example app under Robolectric against the stand-in servers and prints what a person
 * would see. Run it with: mvn -B -q -ntp test -Dtest=ExampleApp
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PageLoadingWebView.class)
public class ExampleApp {

	@Test
	public void run() throws Exception {
		AdServer adServer = new AdServer();
		// Only these three aliases are registered. The mediated and unknown banners ask for
		// aliases not served here.
		adServer.serve("example-banner", "simple");
		adServer.serve("example-interstitial", "rich");
		adServer.serve("example-video", "video");
		AnalyticsServer analyticsServer = new AnalyticsServer();
		PellerenServer pellerenServer = new PellerenServer();
		// Set before the activity is built, because onCreate already obtains the feedback SDK
		// instance.
		PellerenNetworkUtils.setServerBaseUrl(pellerenServer.getBaseUrl());

		System.out.println("== The example app starts (ad server " + adServer.getBaseUrl() + ")");
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ExampleActivity.class)
				.putExtra(ExampleActivity.EXTRA_AD_PORT, adServer.getPort())
				.putExtra(ExampleActivity.EXTRA_ANALYTICS_PORT, analyticsServer.getPort());
		// setup() drives the activity through create, start and resume, so onStart's analytics
		// events are logged before the first await.
		ActivityController<ExampleActivity> controller = Robolectric.buildActivity(ExampleActivity.class, intent).setup();
		ExampleActivity activity = controller.get();
		// Each prefix ends in "on", so any callback for that ad counts, whether success or
		// failure.
		await(activity, "banner: on", "interstitial: on", "mediated banner: on", "unknown banner: on",
				"video model: on");

		System.out.println("== What the views show");
		show(activity.findViewById(android.R.id.content), "");

		System.out.println("== The person closes the interstitial");
		activity.closeInterstitial();
		await(activity, "interstitial: onAdDismiss");

		System.out.println("== The person sends feedback");
		// Waits until the feedback server has seen a register request before the button is
		// clicked.
		pellerenServer.await("register", 1, 10000);
		activity.findViewById(R.id.example_feedback).performClick();
		// The click above opened a dialog synchronously, so the latest dialog is the feedback
		// form.
		Dialog dialog = ShadowDialog.getLatestDialog();
		View form = dialog.getWindow().getDecorView();
		((EditText) form.findViewWithTag("pelleren_feedback")).setText("The banner looks fine.");
		((EditText) form.findViewWithTag("pelleren_email")).setText("ann@example.com");
		form.findViewWithTag("pelleren_send").performClick();
		await(activity, "feedback: on");
		System.out.println("  toast     " + ShadowToast.getTextOfLatestToast());

		// Comes before teardown, so the deliveries are printed in the report below.
		analyticsServer.awaitDelivered(4, 20000);
		// stop() runs onStop, which reports the activity stopped to analytics. destroy() runs
		// onDestroy, which stops the banners and the interstitial.
		controller.pause().stop().destroy();

		System.out.println("== The ad server received");
		for (String request : adServer.getRequests()) System.out.println("  " + request);
		System.out.println("== The analytics server received");
		for (AnalyticsServer.Received received : analyticsServer.getReceived()) {
			// optString returns an empty string for absent keys. Only events with an amount, such
			// as the purchase from onStart, get category, amount and currency printed.
			JSONObject event = new JSONObject(received.body);
			System.out.println("  POST /analytic/event metric=" + event.optString("metric") + " appId=" + event.optString("appId")
					+ (event.has("amount") ? " " + event.optString("category") + " " + event.optDouble("amount") + " "
							+ event.optString("currency") : "") + " -> " + received.status);
		}
		System.out.println("== The Pelleren server received");
		for (PellerenServer.Received received : pellerenServer.getReceived()) {
			System.out.println("  POST " + received.endpoint + "/ -> " + received.status + " " + received.answer);
		}

		// Reached only when nothing above threw, so an earlier exception leaves the servers
		// running.
		adServer.stop();
		analyticsServer.stop();
		pellerenServer.stop();
	}

	/** Runs the main looper until each expected callback (by prefix) came, 30 s at most. */
	private static void await(ExampleActivity activity, String... prefixes) throws InterruptedException {
		// Up to 1200 rounds. Each round advances the looper clock by 25 ms and sleeps 25 ms of
		// real time, so the sleeps add up to 1200 × 25 ms = 30 s. The sleep gives background
		// threads time to deliver their results.
		for (int i = 0; i < 1200 && !heard(activity, prefixes); i++) {
			ShadowLooper.idleMainLooper(25, TimeUnit.MILLISECONDS);
			Thread.sleep(25);
		}
		// A timeout is only printed. The run goes on, and the missing callbacks show up in the
		// output.
		if (!heard(activity, prefixes)) System.out.println("  (not heard: some of " + String.join(", ", prefixes) + ")");
	}

	/**
	 * True only when every prefix matches at least one event. An empty prefix list gives true.
	 */
	private static boolean heard(ExampleActivity activity, String... prefixes) {
		for (String prefix : prefixes) {
			boolean found = false;
			// Holds the list's lock while iterating, as the synchronizedList wrapper requires.
			synchronized (activity.events) {
				for (String event : activity.events) found |= event.startsWith(prefix);
			}
			if (!found) return false;
		}
		return true;
	}

	/** Prints the view tree, with the body of the page that each ad's WebView loaded. */
	private static void show(View view, String indent) {
		String line = indent + view.getClass().getSimpleName();
		if (view.getId() != View.NO_ID) line += " #" + view.getResources().getResourceEntryName(view.getId());
		if (view instanceof WebView) {
			// PAGES holds HTML only for file: URLs, so other WebViews print "shows: null".
			String page = PageLoadingWebView.PAGES.get(view);
			if (page != null && page.contains("<body>")) {
				page = page.substring(page.indexOf("<body>") + 6, page.indexOf("</body>")).trim();
			}
			line += " shows: " + page;
		}
		System.out.println("  " + line);
		// A WebView is a ViewGroup, but its children are not walked, so the printed tree stops at
		// each ad's page.
		if (view instanceof ViewGroup && !(view instanceof WebView)) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) show(group.getChildAt(i), indent + "  ");
		}
	}
}
