package com.garvevo.mobilesdk.publisher.adprovider.net.request.http;

import org.apache.http.client.RedirectHandler;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Custom redirect http requester used when a custom redirect behavior has to be
 * performed. Uses a single shared HTTP client.
 *
 */
public class CustomRedirectHttpRequester extends AbstractHttpRequester {

    /**
     * Static, so all instances of this class share one client. It is separate from
     * DefaultHttpRequester's client.
     */
    private static DefaultHttpClient customRedirectHttpClient;
    private RedirectHandler redirectHandler;

    public CustomRedirectHttpRequester(
            RedirectHandler customRedirectHttpRequesterClassHandler) {
        this.redirectHandler = customRedirectHttpRequesterClassHandler;
        // Builds the shared client on first construction. Later instances reuse it.
        customRedirectHttpClient = getHttpClient();
    }

    @Override
    protected DefaultHttpClient getHttpClient() {
        if (customRedirectHttpClient == null) {
            customRedirectHttpClient = initHttpClient();
            // The handler is applied only at the moment the client is built.
            customRedirectHttpClient.setRedirectHandler(redirectHandler);
        }
        return customRedirectHttpClient;
    }

}
