/*
 * Collects a URL, a GET or POST method, optional headers and an optional body, then opens and
 * prepares an HttpURLConnection in build, leaving connect and response reading to the caller. Each
 * builder yields one connection: a successful build marks it used and a second build throws.
 */
package com.garvevo.mobilesdk.analytics.net;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 * A {@link HttpURLConnectionBuilder} is a builder for an {@link HttpURLConnection} instance
 * which provides easy way to define HTTP headers, body and the request type.
 * The resulting {@link HttpURLConnection} may be used where more control of the request is needed.
 */
public class HttpURLConnectionBuilder {

	public static final String HTTP_GET = "GET";
	public static final String HTTP_POST = "POST";

	/**
	 * Set only at the end of a successful build, so a build that throws can be run again on the
	 * same builder.
	 */
	private boolean destroyed = false;
	private URL url;
	private String httpMethod;
	private byte[] body;
	private Map<String, String> headers;

	public HttpURLConnectionBuilder() {
		super();
	}

	public HttpURLConnectionBuilder setURL(URL url) {
		this.url = url;
		return this;
	}

	public HttpURLConnectionBuilder setURL(String url)
			throws MalformedURLException {
		return setURL(new URL(url));
	}

	public HttpURLConnectionBuilder setRequestMethod(String requestMethod) {
		// Any method other than exactly "GET" or "POST", including null or lowercase, throws
		// IllegalArgumentException at once.
		if (HTTP_GET.equals(requestMethod) || HTTP_POST.equals(requestMethod)) {
			this.httpMethod = requestMethod;
		} else {
			throw new IllegalArgumentException("The " + requestMethod
					+ " method is not supported by the "
					+ HttpURLConnectionBuilder.class.getSimpleName());
		}

		return this;
	}

	public HttpURLConnectionBuilder setRequestBody(byte[] body) {
		this.body = body;

		return this;
	}

	public HttpURLConnectionBuilder addHeaders(Map<String, String> headers) {
		if (this.headers == null) {
			this.headers = new HashMap<String, String>();
		}

		// Later calls override earlier values for the same header name.
		this.headers.putAll(headers);

		return this;
	}

	public HttpURLConnectionBuilder setHeader(String name, String value) {
		if (headers == null) {
			headers = new HashMap<String, String>();
		}

		headers.put(name, value);

		return this;
	}

	public HttpURLConnection build() throws IOException {
		if (destroyed) {
			throw new IllegalStateException("You can't reuse a "
					+ HttpURLConnectionBuilder.class.getSimpleName()
					+ " instance.");
		}

		if (url == null) {
			throw new IllegalStateException("No url has been provided!");
		}

		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		if (headers != null && !headers.isEmpty()) {
			for (Map.Entry<String, String> header : headers.entrySet()) {
				connection.setRequestProperty(header.getKey(), header.getValue());
			}
		}

		// Checked only after the connection is opened, yet a missing method still makes build fail
		// with IllegalStateException.
		if (httpMethod == null) {
			throw new IllegalStateException("No HTTP Request method has been provided!");
		}

		connection.setRequestMethod(httpMethod);

		connection.setDoInput(true);

		// A body is written only for POST with a non-null body; a body set on GET is ignored.
		// Opening the output stream connects the request, so build itself can fail with a network
		// IOException.
		if (supportsRequestWithBody()) {
			connection.setDoOutput(true);

			OutputStream os = null;
			try {
				os = connection.getOutputStream();
				os.write(body);
			} finally {
				try {
					if (os != null) {
						os.close();
					}
				} catch (Exception ignored) {
					// intentionally blank
				}
			}
		}

		destroyed = true;

		return connection;
	}

	private boolean supportsRequestWithBody() {
		return HTTP_POST.equals(httpMethod) && body != null;
	}
}
