/*
 * Reads the user-agent string of a WebView. init stores the context, which must be an Activity
 * because it is cast to one, and schedules WebView creation on the UI thread, where the string is
 * read right away. getUserAgent blocks on a latch until that creation has run. If the string is
 * still null, it reads it again, retrying creation up to three times on failure. All state is
 * static, and init must come before getUserAgent because the latch exists only after
 * createWebView.
 */
package com.garvevo.mobilesdk.adprovider;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.webkit.WebView;

import com.garvevo.mobilesdk.log.LogUtil;

import java.util.concurrent.CountDownLatch;

/**
 * Creates a WebView instance to fetch its user agent string.
 */
public class UserAgentProvider {

    private static UserAgentProvider INSTANCE;

    private static WebView settingsWebView;

    private static String userAgent;

    private static LogUtil LOGGER = LogUtil.getInstance(UserAgentProvider.class);

    private static Context staticContext;

    private static int retries = 3;

    private static CountDownLatch createLatch;

    /**
     * A fresh latch on each creation lets getUserAgent wait for the newest WebView rather than an
     * earlier one.
     */
    private static void createWebView() {
        createLatch = new CountDownLatch(1);
        ((Activity) staticContext).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                settingsWebView = new WebView(staticContext);
                try {
                    userAgent = settingsWebView.getSettings().getUserAgentString();
                    LOGGER.d("useragent - 1: " + userAgent);
                } catch (Exception e) {
                    // will try again
                }
                // Counted down whether or not reading the string succeeded, so the waiting call
                // can try again.
                createLatch.countDown();
            }
        });
    }

    public static UserAgentProvider getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new UserAgentProvider();
        }
        return INSTANCE;
    }

    public static Context getStaticContext() {
        return staticContext;
    }

    public static void init(Context context) {
        UserAgentProvider.staticContext = context;
        createWebView();
    }

    public String getUserAgent() {
        // Resets the retry budget on every call, so earlier failures don't shorten later attempts.
        retries = 3;
        // Stops once a string is read or the retries run out. Retries drop only when the UI-thread
        // read throws.
        while (userAgent == null && UserAgentProvider.retries > 0) {
            try {
                createLatch.await();
            } catch (InterruptedException e) {
                LOGGER.e("Wait interrupted.", e);
            }
            // From Honeycomb on, the WebView is read on the UI thread; on older versions it is
            // read directly on the calling thread.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                ((Activity) staticContext).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            userAgent = settingsWebView.getSettings().getUserAgentString();
                            LOGGER.d("useragent - 2: " + userAgent);
                            settingsWebView.destroy();
                        } catch (Exception e) {
                            LOGGER.e("Webview initialization failed. Can't fetch user-agent. Retry.");
                            retries--;
                            // Recreating replaces createLatch, so the next loop pass waits for the
                            // new WebView.
                            UserAgentProvider.createWebView();
                        }
                    }
                });
            } else {
                userAgent = settingsWebView.getSettings().getUserAgentString();
                LOGGER.d("useragent - 3: " + userAgent);
                settingsWebView.destroy();
            }
        }
        return userAgent;
    }

}
