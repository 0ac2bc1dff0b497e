/*
 * Reads the WebView user agent string on the UI thread and keeps it in static state; init must run
 * with an Activity first, and getUserAgent then blocks on a latch until that read finishes or ten
 * seconds pass.
 */
package com.garvevo.mobilesdk.commons.utils;

import android.app.Activity;
import android.content.Context;
import android.webkit.WebView;

import com.garvevo.mobilesdk.commons.log.SDKLogger;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class UserAgentProvider {

    private static SDKLogger LOGGER = SDKLogger.getInstance(UserAgentProvider.class);

    private static UserAgentProvider INSTANCE;
    private static String userAgent;
    private static CountDownLatch countDownLatch;

    private UserAgentProvider() {

    }

    public static UserAgentProvider getInstance() {
	if (INSTANCE == null) {
	    INSTANCE = new UserAgentProvider();
	}
	return INSTANCE;
    }

    public static void init(final Context context) {

	// The user agent is fetched on the UI thread. We use a CountDownLatch so
	// callers of getUserAgent can block while this operation finishes.

	if (context instanceof Activity) {

	    // A fresh latch for each init; if init never ran with an Activity, getUserAgent finds no
	    // latch and returns the stored value, possibly null, at once.
	    countDownLatch = new CountDownLatch(1);

	    ((Activity) context).runOnUiThread(new Runnable() {

		@Override
		public void run() {
		    int retries = 3;
		    // Up to three attempts; a value kept from an earlier init skips the loop.
		    while (userAgent == null && retries > 0) {
			retries--;
			WebView webView;
			try {
			    webView = new WebView(context);
			    UserAgentProvider.userAgent = webView.getSettings().getUserAgentString();
			    webView.destroy();
			} catch (Exception ex) {
			    LOGGER.e("Can't fetch user-agent. Retries remaining: " + retries);
			}
		    }
		    // Counted down even when every attempt failed, so waiters wake with a null user agent.
		    countDownLatch.countDown();
		}
	    });
	}
    }

    public String getUserAgent() {

	if (countDownLatch != null) {
	    try {
		countDownLatch.await(10, TimeUnit.SECONDS);
	    } catch (InterruptedException ex) {
		LOGGER.e("Wait interrupted.", ex);
	    }
	}
	return userAgent;
    }
}
