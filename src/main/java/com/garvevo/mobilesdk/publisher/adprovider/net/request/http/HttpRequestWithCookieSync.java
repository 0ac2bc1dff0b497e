package com.garvevo.mobilesdk.publisher.adprovider.net.request.http;

import android.content.Context;

import com.garvevo.mobilesdk.publisher.ErrorCause;
import com.garvevo.mobilesdk.publisher.io.IOUtils;
import com.garvevo.mobilesdk.publisher.log.SDKLogger;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * This represents an HTTP Request which will persist cookies.
 *
 */
public abstract class HttpRequestWithCookieSync extends HttpRequest {

	private static final SDKLogger LOGGER = SDKLogger.getInstance(HttpRequestWithCookieSync.class);
	private static final int RETRY_COUNT = 2;
	private static final int MIN_OK_HTTP_CODE = 200;
	private static final int MAX_OK_HTTP_CODE = 299;

	/**
	 * Constructor.
	 * @param url {@link URL}
	 */
	public HttpRequestWithCookieSync(URL url) {
		super(url);
	}

	/** Performs HTTP request.
	 * @param method method (GET, POST).
	 * @param headers headers
	 * @return {@link HttpResponse}
	 * @throws HttpRequesterException
	 */
	public HttpResponse performHttpRequest(String method, Map<String,String>headers) throws HttpRequesterException {
		try {

			setRequestHeaders(headers);
			// This stores the upper-cased name, so a lower-case "get" still maps to
			// setRequestMethod("GET").
			setMethod(method.toUpperCase(Locale.ENGLISH));
			// Both timeouts are reset to 15 s on every call, which overrides any value set earlier
			// through the setters.
			setReadTimeout(DEFAULT_TIMEOUT);
			setConnectTimeout(DEFAULT_TIMEOUT);
			int retryCount = 0;

			while (true) {
				try {
					LOGGER.d("[HTTP " + method + " AT:] " + url);
					return executeRequest();
				} catch (IOException e) {
					// With RETRY_COUNT 2: the first IOException sets the count to 1 and retries,
					// and the second sets it to 2 and stops. That makes two attempts in total.
					// Only IOException is retried.
					retryCount++;
					LOGGER.d("Could not perform HTTP " + method + " due to exception " + e + ". Performing retry " + retryCount+ " of " + RETRY_COUNT);
					if (retryCount >= RETRY_COUNT) {
						// Do not retry.
						break;
					}
				}
			}
		} catch (Exception e) {
			// An HttpRequesterException from executeRequest is not retried. It is wrapped here as
			// NETWORK_CONNECTION.
			throw new HttpRequesterException(ErrorCause.NETWORK_CONNECTION, "Could not perform HTTP " + method + ". ", e);
		}

		// This is reached only after every attempt failed with an IOException.
		throw new HttpRequesterException(ErrorCause.NETWORK_CONNECTION, "Could not perform HTTP " + method);
	}

	/** Connects to the HTTP request
	 * using GET.
	 * @return {@link HttpResponse}
	 * @throws HttpRequesterException
	 */
	public HttpResponse performHttpGet(Map<String, String> headers) throws HttpRequesterException {
		return performHttpRequest("GET", headers);
	}

	/** Performs a HTTP Get and persists the cookies.
	 * @param context {@link Context}
	 * @return {@link HttpResponse}
	 * @throws HttpRequesterException
	 */
	public HttpResponse performGetWithCookieSync(Context context, Map<String, String> headers) throws HttpRequesterException{
		CookieRepository cookieRepository = new CookieRepository(context);
		// The cookie manager must exist before persistCookies calls CookieSyncManager.getInstance.
		cookieRepository.initCookieSyncManager();
		HttpResponse wrapper = null;
		try {
			wrapper = performHttpGet(headers);
		} finally {
			// If the request threw, wrapper is still null. Nothing is stored and the exception
			// propagates.
			if(wrapper != null){
				List<String> cookies = wrapper.getResponseHeaders().get("Set-Cookie");
				cookieRepository.persistCookies(cookies);
			}
		}
		return wrapper;
	}

	/**
	 *
	 * @param fileFolder folder where the file is going to be saved.
	 * @return absolute path of the file.
	 * @throws HttpRequesterException
	 */
	public String downloadFile(String fileFolder) throws HttpRequesterException {

		try {

			// No request headers are sent for downloads. Any non-2xx response is treated as a
			// failure.
			HttpResponse wrapper = performHttpGet(null);

			if (!wrapper.isSuccessful()) {
				throw new HttpRequesterException(ErrorCause.NETWORK_CONNECTION, "Could not download: " + url);
			}

			return saveFile(fileFolder, wrapper.getResponseInputStream());
		} catch (HttpRequesterException e) {
			// Rethrown as it is so the original ErrorCause is not replaced by NETWORK_CONNECTION.
			throw e;
		} catch (Exception e) {
			throw new HttpRequesterException(ErrorCause.NETWORK_CONNECTION, e);
		}

	}

	/**
	 * @param fileFolder folder where the file will be saved
	 * @param connectionInputStream {@link InputStream} of the request
	 * @return the absolute path of the file
	 * @throws IOException
	 */
	private String saveFile(String fileFolder, InputStream connectionInputStream) throws IOException {
		// The file name is everything after the last "/" of the URL, including any query string.
		// For example, ".../img.png" gives "img.png".
		String file = url.toString().substring(url.toString().lastIndexOf("/") + 1);
		int i = 1;

		// avoid to override, rename the file
		if (new File(fileFolder + "/" + file).exists()) {
			// An existing name gets a suffix after its extension. If "img.png" and "img.png_1"
			// exist, the file is saved as "img.png_2".
			while (new File(fileFolder + "/" + file + "_" + i).exists()) {
				i++;
			}
			file += "_" + i;
		}
		File newFile = new File(fileFolder + "/" + file);

		BufferedOutputStream bufferOutputStream = new BufferedOutputStream(new FileOutputStream(newFile));
		boolean saved = false;
		try {
			IOUtils.copyLarge(connectionInputStream, bufferOutputStream);
			saved = true;
		} finally {
			IOUtils.closeQuietly(bufferOutputStream);
			IOUtils.closeQuietly(connectionInputStream);
			if (!saved) {
				newFile.delete();
			}
		}
		return newFile.getAbsolutePath();
	}

}
