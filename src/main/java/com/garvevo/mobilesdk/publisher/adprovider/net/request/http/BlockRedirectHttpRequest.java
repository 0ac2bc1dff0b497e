package com.garvevo.mobilesdk.publisher.adprovider.net.request.http;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * This represents a request that will block redirects. The flow of the application is not interrupted
 * if a redirect is obtained.
 *
 */
public class BlockRedirectHttpRequest extends HttpRequestWithCookieSync {

	public BlockRedirectHttpRequest(String url) throws MalformedURLException {
		super(new URL(url));
	}

	@Override
	protected HttpResponse executeRequest() throws IOException, HttpRequesterException {

		// Redirects are not followed. A 3xx response is returned as it is, so the caller can read
		// its Location header.
		HttpURLConnection connection = initializeConnection(false);

		connection.connect();

		return new HttpResponse(connection);
	}

}
