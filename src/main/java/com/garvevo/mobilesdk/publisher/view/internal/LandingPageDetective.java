/*
 * Works out where an ad click URL finally lands. detectLandingPageAsync() either hands the URL
 * straight back or sends a GET on a background task. During that request a redirect handler
 * follows Location headers, resolves and encodes each target, tracks it offline and stores it in
 * currentURL. Once the request finishes, the last URL reached goes to the callback. On the
 * background path the callback runs on the task's thread.
 */
package com.garvevo.mobilesdk.publisher.view.internal;

import com.garvevo.mobilesdk.publisher.adprovider.net.URLValidator;
import com.garvevo.mobilesdk.publisher.adprovider.net.request.http.CustomRedirectHttpRequest;
import com.garvevo.mobilesdk.publisher.adprovider.net.request.http.HttpResponse;
import com.garvevo.mobilesdk.publisher.log.SDKLogger;
import com.garvevo.mobilesdk.publisher.offlinetracking.OfflineTrackingService;
import com.garvevo.mobilesdk.publisher.threading.SafeAsyncTask;

import java.net.HttpURLConnection;
import java.util.List;

/**
 * This class is responsible for detecting the landing page url, based on
 * properties received from server and the url given to it.
 */
public class LandingPageDetective {

    /**
     * Header name used to look up the redirect target in the response header map.
     */
    private static final String LOCATION_HEADER = "Location";
    private static final SDKLogger LOGGER = SDKLogger.getInstance(LandingPageDetective.class);

    public interface LandingPageDetectiveCallback {

        public void onLandingPage(String landingPageURL);

        public void onError(String requestedURL);

    }

    private boolean configuratedLandingPagesFlag;
    /**
     * Null means no explicit choice, and the configured landing pages flag decides; true or false
     * overrides that flag.
     */
    private Boolean openLandingPageThroughBrowser;

    private OfflineTrackingService offlineTrackingService;

    public LandingPageDetective(boolean configuredLandingPagesFlag, Boolean openLandingPageThroughBrowser,
            OfflineTrackingService offlineTrackingService) {
        this.configuratedLandingPagesFlag = configuredLandingPagesFlag;
        this.openLandingPageThroughBrowser = openLandingPageThroughBrowser;
        this.offlineTrackingService = offlineTrackingService;
    }

    /**
     * Detects the landing page and returns the result asynchronously.
     *
     * @param URL      The URL to detect the landing page for.
     * @param callback Callback for async result.
     */
    public void detectLandingPageAsync(String URL, LandingPageDetectiveCallback callback) {
        // The URL is returned as-is when the browser flag is true, or when it is null and the
        // configured flag is true. For example, false with the configured flag true still follows
        // redirects.
        if (((openLandingPageThroughBrowser == null && configuratedLandingPagesFlag) || (openLandingPageThroughBrowser != null && openLandingPageThroughBrowser))) {
            callback.onLandingPage(URL);
        } else {
            SafeAsyncTask<Object, Void> task = new SafeAsyncTask<Object, Void>() {
                // Shared by the redirect handler and doInBackground; it always holds the latest
                // URL reached, or the one that failed.
                private String currentURL;

                @Override
                protected Void doInBackground(Object... params) {
                    // The params order matches task.execute(URL, callback): the URL first, then
                    // the callback.
                    String URL = getUrlWithSpecialCharactersEncoded((String) params[0]);
                    LandingPageDetectiveCallback callback = (LandingPageDetectiveCallback) params[1];
                    try {
                        currentURL = URL;
                        CustomRedirectHttpRequest requester = new CustomRedirectHttpRequest(URL, new CustomRedirectHttpRequest.RedirectHandler() {
                            @Override
                            public String getRedirectUrl(HttpURLConnection connection) {
                                List<String> locationHeaders = connection.getHeaderFields().get(LOCATION_HEADER);
                                // A missing or empty Location list counts as no redirect, and the
                                // handler returns null.
                                boolean hasLocation = locationHeaders != null && locationHeaders.size() > 0;
                                LOGGER.d("isRedirectRequested: has location: " + hasLocation);
                                if (hasLocation) {
                                    URLValidator urlValidator = new URLValidator();
                                    // The protocol and host are taken from the URL before this hop
                                    // and are only used by the fallback below.
                                    String protocol = urlValidator.extractProtocol(currentURL);
                                    String host = urlValidator.extractHost(currentURL);
                                    String locationURL = locationHeaders.get(0);
                                    if (urlValidator.isURLAbsolute(locationURL)) {
                                        currentURL = locationURL;
                                    } else {
                                        try {
                                            // Resolved against the URL that answered, keeping its port and path.
                                            currentURL = new java.net.URL(connection.getURL(), locationURL).toString();
                                        } catch (java.net.MalformedURLException e) {
                                            currentURL = protocol + "://" + host + locationURL;
                                        }
                                    }
                                    currentURL = getUrlWithSpecialCharactersEncoded(currentURL);
                                    // Every redirect target is tracked when a tracking service is
                                    // set; the starting URL itself is not tracked.
                                    if (offlineTrackingService != null) {
                                        offlineTrackingService.trackURL(currentURL);
                                    }
                                    LOGGER.d("isRedirectRequested: url " + currentURL);
                                    // The resolved URL is returned when it is a special link or an
                                    // absolute URL, otherwise null.
                                    return (urlValidator.isSpecialLink(currentURL)) ? currentURL : (urlValidator.isURLAbsolute(currentURL)) ? currentURL : null;
                                }
                                return null;
                            }
                        });
                        // Encoding again changes nothing, because the replaced characters are
                        // already gone; this resets currentURL to the starting URL before the
                        // request.
                        currentURL = getUrlWithSpecialCharactersEncoded(URL);
                        HttpResponse response = requester.performHttpGet(null);
                        int responseCode = response.getResponseCode();
                        LOGGER.d("Landing page: " + currentURL + " - HTTP " + responseCode);
                        // Reports the last redirect target reached, whatever the final response
                        // code is.
                        callback.onLandingPage(currentURL);

                    } catch (Exception e) {
                        LOGGER.w("Landing page detective failed to detect landing page.", e);
                        // On any failure, the callback gets the URL reached so far rather than the
                        // one first requested.
                        callback.onError(currentURL);
                    }
                    return null;
                }
            };
            task.execute(URL, callback);
        }

    }

    /**
     * Percent-encodes only four characters: braces, pipe and space. For example, "a b{c}" becomes
     * "a%20b%7Bc%7D". Percent signs are left alone, so running it twice gives the same result.
     */
    private String getUrlWithSpecialCharactersEncoded(String url) {
        String encodedURL = url.replace("{", "%7B");
        encodedURL = encodedURL.replace("}", "%7D");
        encodedURL = encodedURL.replace("|", "%7C");
        encodedURL = encodedURL.replace(" ", "%20");
        return encodedURL;
    }

}
