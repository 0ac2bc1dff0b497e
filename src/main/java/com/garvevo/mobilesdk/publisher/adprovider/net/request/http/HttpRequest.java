/*
 * Base class that configures an HttpURLConnection for a subclass's executeRequest. Setters store
 * the method, headers and timeouts, and initializeConnection applies them to a newly opened
 * connection. It also sets the redirect policy and the User-Agent. The method must be set before
 * initializeConnection, because updateConnectionMethod uppercases it. Only http and https URLs can
 * be opened.
 */
package com.garvevo.mobilesdk.publisher.adprovider.net.request.http;

import com.garvevo.mobilesdk.publisher.ErrorCause;
import com.garvevo.mobilesdk.publisher.utils.UserAgentProvider;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

/**
 * This represents a simple HTTP Request.
 *
 */
public abstract class HttpRequest {

	/**
	 * 15000 ms, or 15 seconds, used for both the read timeout and the connect timeout unless a
	 * setter changes them.
	 */
	protected static final int DEFAULT_TIMEOUT = 15000;

	/**
	 * Methods passed to the connection unchanged; GET, CONNECT and POST are handled separately in
	 * updateConnectionMethod.
	 */
	private static final List<String> ACCEPTED_METHODS = new ArrayList<String>();

	static {
		ACCEPTED_METHODS.add("GET");
		ACCEPTED_METHODS.add("DELETE");
		ACCEPTED_METHODS.add("HEAD");
		ACCEPTED_METHODS.add("OPTIONS");
		ACCEPTED_METHODS.add("TRACE");
		ACCEPTED_METHODS.add("PUT");
	}

	protected int readTimeout = DEFAULT_TIMEOUT;
	protected int connectTimeout = DEFAULT_TIMEOUT;

	/**
	 * Protected so subclasses can replace it between attempts, as the custom-redirect request does
	 * before re-executing.
	 */
	protected URL url;
	protected String method;
	protected Map<String, String> requestHeaders;

	/**
	 * Constructor.
	 * @param url
	 */
	public HttpRequest(URL url) {
		this.url = url;
	}

	/**
	 * @param method
	 */
	public void setMethod(String method) {
		this.method = method;
	}

	/**
	 * @param requestHeaders
	 */
	public void setRequestHeaders(Map<String, String> requestHeaders) {
		this.requestHeaders = requestHeaders;
	}

	/**
	 * @param timeout in milliseconds
	 */
	public void setReadTimeout(int timeout) {
		this.readTimeout = timeout;
	}

	/**
	 * @param connectTimeout in milliseconds.
	 */
	public void setConnectTimeout(int connectTimeout) {
		this.connectTimeout = connectTimeout;
	}

	/**
	 * Executes the request once.
	 * @return {@link HttpResponse}
	 * @throws HttpRequesterException
	 * @throws IOException
	 */
	protected abstract HttpResponse executeRequest() throws IOException, HttpRequesterException;

	/**
	 * @param followRedirect
	 * @return {@link HttpURLConnection}
	 * @throws IOException
	 * @throws HttpRequesterException
	 */
	protected HttpURLConnection initializeConnection(boolean followRedirect) throws IOException, HttpRequesterException {

		HttpURLConnection connection = openConnection();
		// With false, a 3xx response is returned as is, so the subclass decides what to do with
		// it.
		connection.setInstanceFollowRedirects(followRedirect);

		updateConnectionMethod(connection);
		// Custom headers go in before User-Agent, so a User-Agent in requestHeaders is replaced by
		// the provider's value.
		addHeadersToConnection(connection);
		String userAgent = UserAgentProvider.getInstance().getUserAgent();
		connection.setRequestProperty("User-Agent", userAgent);
		connection.setReadTimeout(readTimeout);
		connection.setConnectTimeout(connectTimeout);

		return connection;
	}

	private void addHeadersToConnection(HttpURLConnection connection) {
		if (requestHeaders != null) {
			// A null map adds no headers.
			for (String headerKey : requestHeaders.keySet()) {
				connection.addRequestProperty(headerKey, requestHeaders.get(headerKey));
			}
		}
	}

	private HttpURLConnection openConnection() throws IOException, HttpRequesterException {

		// The scheme is compared ignoring case, so "HTTPS" works. Any other scheme, such as "ftp",
		// throws before a connection opens.
		String protocol = url.getProtocol();
		HttpURLConnection connection = null;

		if (protocol.equalsIgnoreCase("https")) {
			// The platform default SSL socket factory is set explicitly on every https connection.
			SSLSocketFactory sslSocketFactory = (SSLSocketFactory) SSLSocketFactory.getDefault();
			connection = (HttpsURLConnection) url.openConnection();
			((HttpsURLConnection) connection).setSSLSocketFactory(sslSocketFactory);
		} else if (protocol.equalsIgnoreCase("http")) {
			connection = (HttpURLConnection) url.openConnection();
		} else {
			throw new HttpRequesterException(ErrorCause.UNDEFINED, "Protocol not supported");
		}

		return connection;
	}

	/**
	 * @param connection
	 * @throws ProtocolException
	 */
	protected void updateConnectionMethod(HttpURLConnection connection) throws ProtocolException {

		// Locale.ENGLISH makes the result the same on every device. For example, "get" becomes
		// "GET" even under a Turkish locale.
		method = method.toUpperCase(Locale.ENGLISH);

		// CONNECT is sent as GET.
		if (method.equals("GET") || method.equals("CONNECT")) {
			connection.setRequestMethod("GET");
		} else if (method.equals("POST")) {
			// setDoOutput is needed for the connection to accept a request body for POST.
			connection.setDoOutput(true);
			connection.setRequestMethod("POST");
		} else if (ACCEPTED_METHODS.contains(method)) {
			connection.setRequestMethod(method);
		}
	}
}
