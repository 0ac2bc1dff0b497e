/*
 * GET requests that let HttpURLConnection follow redirects itself, returning one response for the
 * final location.
 */
package com.garvevo.mobilesdk.publisher.adprovider.net.request.http;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * This represents a request that will follow redirects. 
 * 
 */
public class FollowRedirectHttpRequest extends HttpRequestWithCookieSync {

	/**
	 * Constructor
	 * @param url
	 * @throws MalformedURLException
	 */
	public FollowRedirectHttpRequest(String url) throws MalformedURLException {
		super(new URL(url));
	}

	@Override
	protected HttpResponse executeRequest() throws IOException, HttpRequesterException {

		// With true, 3xx responses are followed inside the connection, so the caller only sees the
		// final response.
		HttpURLConnection connection = initializeConnection(true);

		connection.connect();

		return new HttpResponse(connection);
	}
}
