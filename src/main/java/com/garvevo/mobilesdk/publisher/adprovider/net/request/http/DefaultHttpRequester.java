/*
 * Supplies AbstractHttpRequester one lazily built client in a static field, so all instances share
 * its connections and cookie store.
 */
package com.garvevo.mobilesdk.publisher.adprovider.net.request.http;

import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Default HTTP requester. Uses a single shared HTTP client.
 */
public class DefaultHttpRequester extends AbstractHttpRequester {

    private static DefaultHttpClient defaultHttpClient;

    public DefaultHttpRequester() {
        // The first construction builds the shared client; later instances reuse it.
        defaultHttpClient = getHttpClient();
    }

    @Override
    protected DefaultHttpClient getHttpClient() {
        if (defaultHttpClient == null) {
            defaultHttpClient = initHttpClient();
        }
        return defaultHttpClient;
    }

}
