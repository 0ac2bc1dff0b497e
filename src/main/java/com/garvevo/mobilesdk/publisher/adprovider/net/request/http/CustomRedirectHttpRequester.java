package com.garvevo.mobilesdk.publisher.adprovider.net.request.http;

import org.apache.http.client.RedirectHandler;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Custom redirect http requester used when a custom redirect behavior has to be
 * performed. Each instance has its own HTTP client, built with its own redirect handler.
 *
 */
public class CustomRedirectHttpRequester extends AbstractHttpRequester {

    /**
     * Per instance, so each requester keeps its own redirect handler. It is separate from
     * DefaultHttpRequester's client.
     */
    private DefaultHttpClient customRedirectHttpClient;
    private RedirectHandler redirectHandler;

    public CustomRedirectHttpRequester(
            RedirectHandler customRedirectHttpRequesterClassHandler) {
        this.redirectHandler = customRedirectHttpRequesterClassHandler;
        // Builds this instance's client with the handler given here.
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
