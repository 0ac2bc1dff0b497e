/*
 * Runs HTTP GET and POST requests on a fixed pool of three worker threads owned by each instance
 * and reports the outcome through HttpRequestResolverCallback. doHttpGet and doHttpPost both route
 * to doHttpRequest, which builds a JSON connection with HttpURLConnectionBuilder, treats only
 * status 200 as success and reads its body, and on any other status looks for a Retry-After header
 * parsed by HttpDateFactory. Callbacks run on the worker thread, not the caller's, and the public
 * methods return before the request runs.
 */
package com.garvevo.mobilesdk.analytics.net;

import com.garvevo.mobilesdk.commons.io.IOUtils;
import com.garvevo.mobilesdk.commons.log.SDKLogger;
import com.garvevo.mobilesdk.commons.threading.SafeRunnable;

import java.net.HttpURLConnection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Resolves http get/post requests
 */
public class HttpRequestResolver {

	private static final SDKLogger LOGGER = SDKLogger
			.getInstance(HttpRequestResolver.class);
	private static final int HTTP_OK = 200;
	/**
	 * Shared by all instances; it only numbers requests in log lines as RQ1, RQ2 and so on.
	 */
	private static int requestCounter = 1;
	private static final int THREAD_POOL_SIZE = 3;
	/**
	 * Requests beyond three in flight wait in the executor queue until a thread frees up.
	 */
	private ExecutorService throttlingEngine = Executors
			.newFixedThreadPool(THREAD_POOL_SIZE);

	/**
	 * Executes an Async HTTP GET using the default connection params. <br/>
	 * Use {@link HttpRequestResolverCallback} to receive information about the
	 * request.
	 * 
	 * @param urlAddress
	 * @param callback
	 */
	public void doHttpGet(String urlAddress,
			HttpRequestResolverCallback callback) {
		this.doHttpRequest(HttpURLConnectionBuilder.HTTP_GET, urlAddress, null,
				callback);
	}

	/**
	 * Executes an Async HTTP POST using the default connection params. <br/>
	 * Use {@link HttpRequestResolverCallback} to receive information about the
	 * request.
	 * 
	 * @param urlAddress
	 * @param body
	 * @param callback
	 */
	public void doHttpPost(String urlAddress, String body,
			HttpRequestResolverCallback callback) {
		this.doHttpRequest(HttpURLConnectionBuilder.HTTP_POST, urlAddress,
				body, callback);
	}

	private void doHttpRequest(final String httpMethod,
			final String urlAddress, final String body,
			final HttpRequestResolverCallback callback) {

		final int requestId = requestCounter++;
		final String requestLog = "HTTP " + httpMethod + " @ " + urlAddress
				+ (body != null ? " content: " + body : "");
		SafeRunnable httpRequestRunnable = new SafeRunnable() {

			@Override
			public void safeRun() {

				HttpURLConnection conn = null;
				try {

					LOGGER.d("RQ" + requestId + " - Executing http request: "
							+ requestLog);

					HttpURLConnectionBuilder builder = new HttpURLConnectionBuilder();

					Map<String, String> h = new HashMap<String, String>();

					h.put("Content-Type", "application/json");
					h.put("Accept", "application/json");

					// Body bytes use the platform default charset; a null body on POST means
					// nothing is written.
					conn = builder.setURL(urlAddress).setRequestMethod(httpMethod)
							.setRequestBody(body != null ? body.getBytes() : null).addHeaders(h).build();

					conn.connect();

					int responseCode = conn.getResponseCode();
					String responseMessage = conn.getResponseMessage();
					String responseBody = "";
					// Only exactly 200 counts as success; 201 or 204 go to the failure branch with
					// an HttpRequestResolverException.
					if (responseCode == HTTP_OK) {

						responseBody = IOUtils.toString(conn.getInputStream());

						LOGGER.d("RQ" + requestId + " - Received response: HTTP"
								+ responseCode
								+ (responseMessage != null ? ": "
										+ responseMessage : ""));
						LOGGER.v("RQ" + requestId + " - Received response: "
								+ "HTTP"
								+ responseCode
								+ (responseMessage != null ? ": "
										+ responseMessage : "")
								+ (responseBody != null ? " content: "
										+ responseBody : ""));
								
						callback.onSuccess(urlAddress, body, responseBody);

					} else {
					    
					    Map<String, List<String>> headers = conn.getHeaderFields();
					    
					    Date retryAfter = null;
					    
					    for (String currentKey : headers.keySet()) {
					        // The key match is exact and case-sensitive, and only the first
					        // Retry-After value is used; a past or unparseable value leaves
					        // retryAfter null.
					        if ("Retry-After".equals(currentKey)) {
					            List<String> retryAfterValues = headers.get(currentKey);
					            
					            if (retryAfterValues.size() > 0) {
					                retryAfter = HttpDateFactory.createDate(retryAfterValues.get(0), System.currentTimeMillis());
					            }
					        }
					    }
						callback.onFailure(urlAddress, body, new HttpRequestResolverException(
								"Server response code = " + responseCode), retryAfter);

					}
				} catch (Throwable e) {
					// Any error, including one thrown by the builder, the connection or
					// callback.onSuccess itself, ends here with no retry date.
					callback.onFailure(urlAddress, body, e, null);
				} finally {
					// Disconnecting in finally releases the connection on the success, failure and
					// exception paths alike.
					if (null != conn) {
						conn.disconnect();
					}
				}
			}
		};

		throttlingEngine.execute(httpRequestRunnable);
	}
}
