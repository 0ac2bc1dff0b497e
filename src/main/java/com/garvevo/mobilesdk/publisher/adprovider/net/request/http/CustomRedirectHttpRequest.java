package com.garvevo.mobilesdk.publisher.adprovider.net.request.http;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * This is a custom redirect HTTP request. It allows to specify what
 * will happen with a redirect. 
 */
public class CustomRedirectHttpRequest extends HttpRequestWithCookieSync {
	
	/**
	 * Interface to define how to deal with a redirect. One of the methods to retrieve the
	 * url of a redirect has to be specified.
	 */
	public interface RedirectHandler {
		/**
		 * @param connection
		 * @return a url related to a redirection.
		 */
		public String getRedirectUrl(HttpURLConnection connection);
	}

	private RedirectHandler redirectHandler;

	/** Constructor
	 * @param url
	 * @param redirectHandler {@link RedirectHandler}
	 * @throws MalformedURLException
	 */
	public CustomRedirectHttpRequest(String url, RedirectHandler redirectHandler) throws MalformedURLException {
		super(new URL(url));
		this.redirectHandler = redirectHandler;
	}

	@Override
	protected HttpResponse executeRequest() throws IOException, HttpRequesterException {

		// Redirects are turned off so that the 3xx comes back here instead of being followed by
		// HttpURLConnection.
		HttpURLConnection connection = initializeConnection(false);

		connection.connect();

		//code between 300 and 399 means redirect.
		if (connection.getResponseCode() >= 300 && connection.getResponseCode() <= 399) {
			// The handler must return an absolute URL. The field is replaced before recursing, so
			// the log and any retry use the newest target. Each hop repeats the same method and
			// headers.
			String redirectUrl = redirectHandler.getRedirectUrl(connection);
			connection.disconnect();
			url = new URL(redirectUrl);
			return executeRequest();
		} else {
			return new HttpResponse(connection);
		}
	}
}
