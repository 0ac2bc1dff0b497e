package com.garvevo.mobilesdk.analytics.net;

import java.util.Date;

/**
 * 
 * A response of an http request can be obtained by listening to {@link HttpRequestResolverCallback#onSuccess(String, String, String)}
 * or by receiving the exception from {@link HttpRequestResolverCallback#onFailure(String, String, Throwable, Date)}.
 */
public interface HttpRequestResolverCallback {

	/**
	 * Will be called when the http request is successfully resolved.
	 * 
	 * @param urlAddress the address of the server
	 * @param postBody body content, only for HTTP POST request is used.
	 * @param response the http response
	 */
	void onSuccess(String urlAddress, String postBody, String response);

	/**
	 * When an exception occurs, the {@link HttpRequestResolverCallback#onFailure(String, String, Throwable, Date)} is called.
	 * @param urlAddress the address of the server
	 * @param postBody body content, only for HTTP POST request is used.
	 * @param throwable Exception that has occurred
	 * @param retryAfter A date representing the moment when the next request can be made
	 */
	void onFailure(String urlAddress, String postBody, Throwable throwable, Date retryAfter);
}
