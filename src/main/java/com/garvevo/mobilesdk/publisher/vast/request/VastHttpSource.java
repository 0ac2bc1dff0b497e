/*
 * Fetches a VAST document for a tag URL with an HTTP GET that follows redirects, logs how long the
 * request took, and returns the response body as a stream.
 */
package com.garvevo.mobilesdk.publisher.vast.request;

import com.garvevo.mobilesdk.publisher.adprovider.net.request.http.FollowRedirectHttpRequest;
import com.garvevo.mobilesdk.publisher.adprovider.net.request.http.HttpRequesterException;
import com.garvevo.mobilesdk.publisher.adprovider.net.request.http.HttpResponse;
import com.garvevo.mobilesdk.publisher.log.SDKLogger;

import java.io.IOException;
import java.io.InputStream;

/**
 * Implementation of {@link VastSource} using HTTP connections to obtain the
 * document.
 * 
 */
public class VastHttpSource extends VastSource {

	private static final SDKLogger LOGGER = SDKLogger.getInstance(VastHttpSource.class);

	@Override
	public InputStream obtainVASTDocument(final String vastTag) throws HttpRequesterException,
			IOException {

		// Send an HTTP GET request and gather the response
		final long start = System.currentTimeMillis();

		final FollowRedirectHttpRequest httpRequester = new FollowRedirectHttpRequest(vastTag);

		final HttpResponse httpResponse = httpRequester.performHttpGet(null);

		// Holds the elapsed time rather than an end timestamp: a start of 1000 ms and a current
		// time of 1250 ms give 250.
		final long end = System.currentTimeMillis() - start;
		LOGGER.d("Received response in: " + end + "ms.");

		// The stream is returned without being read or closed, so the caller reads and closes it.
		return httpResponse.getResponseInputStream();
	}
}
