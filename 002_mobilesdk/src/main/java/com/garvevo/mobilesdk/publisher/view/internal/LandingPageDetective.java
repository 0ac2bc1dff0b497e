package com.garvevo.mobilesdk.publisher.view.internal;

import com.garvevo.mobilesdk.commons.log.SDKLogger;
import com.garvevo.mobilesdk.commons.threading.SafeAsyncTask;
import com.garvevo.mobilesdk.publisher.adprovider.net.URLValidator;
import com.garvevo.mobilesdk.publisher.adprovider.net.request.http.HttpRequester;
import com.garvevo.mobilesdk.publisher.adprovider.net.request.http.HttpRequesterException;
import com.garvevo.mobilesdk.publisher.offlinetracking.OfflineTrackingService;

import java.net.URI;
import java.net.URISyntaxException;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.ProtocolException;
import org.apache.http.client.RedirectHandler;
import org.apache.http.protocol.HttpContext;

/**
 * Landing page detective class is used to detect final URL of landing page by visiting it and following any URL redirections.
 * When URL is redirected internally (trough HTML/JS/JQuery) then {@link #detectLandingPageAsync(String, LandingPageDetectiveCallback)} method won't
 * be able to detect final URL.  
 */
public class LandingPageDetective {

    /**
     * Callback when URL detection is completed or when it fails.
     */
    public interface LandingPageDetectiveCallback {
        /**
         * Called when landingPageDetective completes it's final redirect to client (meaning it has reached the final landing page).
         * @param landingPageURL Final URL of landing page.
         */
        void onLandingPage(String landingPageURL);

        /**
         * Called if landingPageDetective can't detect final landing page.
         * @param errorUrl The last url that the landing page detective was visiting.
         */
        void onError(String errorUrl);
    }

    private static final String LOCATION_HEADER = "Location";

    private OfflineTrackingService offlineTrackingService;

    /** SDK logger. */
    private static final SDKLogger LOGGER = SDKLogger.getInstance(LandingPageDetective.class);

    private boolean configuratedLandingPagesFlag;

    private Boolean openLandingPageThroughBrowser;

    /**
     * Creates new instance of LandingPageDetective.
     * @param configuratedLandingPagesFlag used when openLandingPageThroughBrowser is not set; if true, the URL is passed on without detection.
     * @param openLandingPageThroughBrowser if true, the URL is passed on without detection.
     * @param offlineTrackingService service for offline tracking.
     */
    public LandingPageDetective(boolean configuratedLandingPagesFlag, Boolean openLandingPageThroughBrowser,
                                OfflineTrackingService offlineTrackingService) {
        this.configuratedLandingPagesFlag = configuratedLandingPagesFlag;
        this.openLandingPageThroughBrowser = openLandingPageThroughBrowser;
        this.offlineTrackingService = offlineTrackingService;
    }

    /**
     * Detects landing page. It won't follow redirects that are done inside WebView through html,js,jquery etc... It will
     * follow only URL redirects detected from HTTPResponse headers.
     * @param urlToFollow URL which redirections should we follow. We will visit this link.
     * @param callback Callback when landing page is detected.
     */
    public void detectLandingPageAsync(final String urlToFollow, final LandingPageDetectiveCallback callback) {
        // A non-null openLandingPageThroughBrowser always decides; only when it is null does the
        // configured flag apply. If the result is true, the callback runs on the caller's thread
        // with the unchanged URL and no request is made.
        if (((openLandingPageThroughBrowser == null) && configuratedLandingPagesFlag)
                || ((openLandingPageThroughBrowser != null) && (openLandingPageThroughBrowser)) ) {
            callback.onLandingPage(urlToFollow);
            return;
        }
        SafeAsyncTask<Object, Void> task = new SafeAsyncTask<Object, Void> () {

            // The latest URL reached. It is shared by the redirect handler and doInBackground, and
            // it is what both callbacks report.
            private String currentURL;

            @Override
            protected Void doInBackground(Object... params) {
                String url = (String) params[0];
                LandingPageDetectiveCallback callback = (LandingPageDetectiveCallback) params[1];
                HttpRequester requester = new HttpRequester(false, new RedirectHandler() {
                    @Override
                    public boolean isRedirectRequested(HttpResponse response, HttpContext context) {
                        int statusCode = response.getStatusLine().getStatusCode();
                        // Only a 3xx status with a Location header continues the chain. Any other
                        // response ends following, and currentURL becomes the landing page.
                        if ((statusCode >= 300) && (statusCode < 400)) {
                            Header[] location = response.getHeaders(LOCATION_HEADER);
                            LOGGER.d("isRedirectRequested: HTTP " + statusCode + ", has location: " + (location.length > 0));
                            if (location.length > 0) {
                                URLValidator urlValidator = new URLValidator();
                                // extract host and protocol from url
                                String protocol = urlValidator.extractProtocol(currentURL);
                                String host = urlValidator.extractHost(currentURL);
                                // check if location is absolute
                                String locationURL = location[0].getValue();
                                if (!urlValidator.isURLAbsolute(locationURL)) {
                                    // create absolute path  from host and protocol
                                    try {
                                        URI base = new URI(currentURL);
                                        if ((base.getRawPath() == null) || (base.getRawPath().length() == 0)) {
                                            base = base.resolve("/");
                                        }
                                        locationURL = base.resolve(new URI(locationURL)).toString();
                                    } catch (URISyntaxException e) {
                                        locationURL = protocol + "://" + host + locationURL;
                                    }
                                }
                                // Updated even when the redirect is not followed, so a special
                                // link is reported as the landing page.
                                currentURL = locationURL;
                                // Every redirect target is tracked, including special links; the
                                // initial URL is not.
                                if (offlineTrackingService != null) {
                                    offlineTrackingService.trackURL(locationURL);
                                }
                                LOGGER.d("isRedirectRequested: url " + locationURL);
                                // if url is special link stop further following of pages
                                if (urlValidator.isSpecialLink(locationURL)) {
                                    return false;
                                } else {
                                    // do redirect
                                    return true;
                                }
                            }
                            // no location header so no further redirection
                            return false;
                        }
                        // not redirection status so stop following
                        return false;
                    }

                    @Override
                    public URI getLocationURI(HttpResponse response, HttpContext context) throws ProtocolException {
                        // Relies on isRedirectRequested having just set currentURL, since the HTTP
                        // client asks for the location only after that returns true.
                        try {
                            return new URI(currentURL);
                        } catch (URISyntaxException e) {
                            throw new ProtocolException("Bad URI.", e);
                        }
                    }
                });
                try {
                    // Set before the request so that onError reports the original URL if the first
                    // request fails.
                    currentURL = url;
                    HttpResponse response = requester.performHttpGet(url, null);
                    int statusCode = response.getStatusLine().getStatusCode();
                    LOGGER.d("Landing page: " + currentURL + " - HTTP " + statusCode);
                    // The final status is only logged; any final response, including 4xx or 5xx,
                    // counts as the landing page.
                    callback.onLandingPage(currentURL);
                } catch (HttpRequesterException e) {
                    LOGGER.w("Landing page detective failed to detect landing page.", e);
                    // Only HttpRequesterException reaches onError; other exceptions leave the task
                    // without a callback.
                    callback.onError(currentURL);
                }
                return null;
            }
        };
        // Arguments are read back by position in doInBackground: URL first, then callback.
        task.execute(urlToFollow, callback);
    }
}
