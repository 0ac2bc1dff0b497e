/*
 * Sends one analytics event to the server as an HTTP POST and reports the outcome through
 * EventReportCallback. sendRequest builds the URL from the configuration plus the default path and
 * turns the event and the current user agent into a JSON body. It hands both to its
 * HttpRequestResolver together with an adapter callback. The adapter drops the URL, body and
 * response and passes back the original event and configuration, so callers need no state of their
 * own to handle the result.
 */
package com.garvevo.mobilesdk.analytics.report;

import com.garvevo.mobilesdk.analytics.configuration.GarvevoMobileAnalyticsConfiguration;
import com.garvevo.mobilesdk.analytics.events.AnalyticsEvent;
import com.garvevo.mobilesdk.analytics.net.GarvevoAnalyticsURLBuilder;
import com.garvevo.mobilesdk.analytics.net.HttpRequestResolver;
import com.garvevo.mobilesdk.analytics.net.HttpRequestResolverCallback;
import com.garvevo.mobilesdk.analytics.net.RequestBodyFactory;
import com.garvevo.mobilesdk.commons.utils.UserAgentProvider;

import java.util.Date;

import org.json.JSONObject;

/**
 * Makes the HTTP POST request to report event to server.
 */
public class EventReport {

    // FIELDS - PRIVATE
    private final HttpRequestResolver requestResolver = new HttpRequestResolver();

    // METHODS PUBLIC
    public void sendRequest(final AnalyticsEvent event, final GarvevoMobileAnalyticsConfiguration configuration,
            final EventReportCallback callback) {
        // Adapter from the resolver's callback to EventReportCallback; it captures event,
        // configuration and callback from the enclosing call.
        final HttpRequestResolverCallback resolverCallback = new HttpRequestResolverCallback() {

            @Override
            public void onSuccess(final String requestURL, final String requestBody, final String response) {
                callback.onSuccess(event, configuration);
            }

            @Override
            public void onFailure(final String requestURL, final String requestBody, final Throwable t, final Date retryAfter) {
                // The resolver's error and retryAfter are passed through unchanged.
                callback.onFailed(event, configuration, t, retryAfter);
            }
        };
        // A failure while building the URL or the body, or one thrown directly by doHttpPost,
        // reports onFailed with a null retryAfter.
        try {
            final GarvevoAnalyticsURLBuilder urlBuilder = new GarvevoAnalyticsURLBuilder(configuration);
            urlBuilder.appendDefaultPath();
            final String url = urlBuilder.buildURL();
            final RequestBodyFactory bodyFactory = new RequestBodyFactory();
            final String userAgent = UserAgentProvider.getInstance().getUserAgent();
            final JSONObject body = bodyFactory.createBodyContentForEvent(event, userAgent);
            requestResolver.doHttpPost(url, body.toString(), resolverCallback);
        } catch (final Throwable t) {
            callback.onFailed(event, configuration, t, null);
        }
    }

    /**
     * Implementations receive the same event and configuration objects that were passed to
     * sendRequest.
     */
    public interface EventReportCallback {

        void onSuccess(final AnalyticsEvent event, final GarvevoMobileAnalyticsConfiguration configuration);

        void onFailed(final AnalyticsEvent event, final GarvevoMobileAnalyticsConfiguration configuration,
                final Throwable t, Date retryAfter);
    }
}
