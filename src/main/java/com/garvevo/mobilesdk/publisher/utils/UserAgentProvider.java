/*
 * Caches the WebView user-agent string in static state shared by all callers. init, given an
 * Activity, fetches the string on the UI thread and then releases a latch; getUserAgent waits on
 * that latch before returning the cached value. If init was not called, or was called without an
 * Activity, no latch exists and getUserAgent returns at once, possibly null.
 */
package com.garvevo.mobilesdk.publisher.utils;

import android.app.Activity;
import android.content.Context;
import android.webkit.WebView;

import com.garvevo.mobilesdk.publisher.log.SDKLogger;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class UserAgentProvider {
    private static SDKLogger LOGGER = SDKLogger.getInstance(UserAgentProvider.class);
    private static String userAgent;
    private static UserAgentProvider INSTANCE;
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
        if (context instanceof Activity) {
            countDownLatch = new CountDownLatch(1);
            ((Activity) context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Makes up to three attempts. The loop is skipped entirely if an earlier init
                    // already stored a value.
                    int retries = 3;
                    while (userAgent == null && retries > 0) {
                        retries--;
                        try {
                            WebView webView = new WebView(context);
                            userAgent = webView.getSettings().getUserAgentString();
                            // Destroy the WebView immediately as we don't need it anymore
                            webView.destroy();
                        } catch (Exception e) {
                            LOGGER.e("Can't fetch user-agent. Retries remaining: " + retries);
                        }
                    }
                    // Released whether or not a user agent was obtained, so waiters are not held
                    // until the timeout.
                    countDownLatch.countDown();
                }
            });
        }
    }

    public String getUserAgent() {
        if (countDownLatch != null){
            try {
                // Waits at most 10 seconds; after a timeout it returns whatever is stored, which
                // may still be null.
                countDownLatch.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                LOGGER.e("Wait interrupted.", e);
            }
        }
        return userAgent;
    }
}
