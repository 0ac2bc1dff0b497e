package com.garvevo.mobilesdk.publisher.adprovider.net.request.http;

import android.util.Log;

import com.garvevo.mobilesdk.publisher.io.IOUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.List;
import java.util.Map;

/** Wrapper representing an HTTP response. 
 *
 */
public class HttpResponse {

	private static final String DEFAULT_ENCODING = "UTF-8";
	private final Map<String, List<String>> responseHeaders;
	private final int responseCode;
	private final String responseMessage;
	private final InputStream responseInputStream;
	private final String contentType;
	private final long contentLength;

	/** Constructor of this class
	 * @param connection {@link HttpURLConnection}
	 * @throws IOException
	 */
	public HttpResponse(HttpURLConnection connection) throws IOException {
		// Reading the response code connects if needed and blocks until the status line arrives.
		responseCode = connection.getResponseCode();
		responseMessage = connection.getResponseMessage();
		
		// Obtain stream
		if (responseCode >= HttpURLConnection.HTTP_BAD_REQUEST && responseCode <= 599) {
			// getInputStream throws for 4xx and 5xx, so the error stream is used for those codes.
			// It can be null when the server sent no body.
			responseInputStream = connection.getErrorStream();
		} else {
			responseInputStream = connection.getInputStream();
		}

		responseHeaders = connection.getHeaderFields();
		contentType = connection.getContentType();
		// This is -1 when the server sent no Content-Length, for example with chunked responses.
		contentLength = connection.getContentLength();
		
		Log.d("SERVER HEADERS", "Headers: " + connection.getHeaderFields());
	}

	/**
	 * @return code representing the response. E.g. HTTP_OK.
	 */
	public int getResponseCode() {
		return responseCode;
	}

	/**
	 * @return human redeable message.
	 */
	public String getResponseMessage() {
		return responseMessage;
	}

	/**
	 * @return Map with HTTP response headers.
	 */
	public Map<String, List<String>> getResponseHeaders(){
		return responseHeaders;
	}

	/**
	 * @return {@link InputStream} of the response.
	 */
	public InputStream getResponseInputStream() {
		return responseInputStream;
	}

	/**
	 * @return the content type as specified in the response.
	 */
	public String getContentType(){
		return contentType;
	}

	/**
	 * @return length of the content as specified in the response.
	 */
	public long getContentLength(){
		return contentLength;
	}

	/**
	 * @return true if response was successful, which is assumed if the code is between min and max OK codes.
	 */
	public boolean isSuccessful(){
		return responseCode >= HttpURLConnection.HTTP_OK && responseCode <= 299;
	}

	/**
	 * @return server response as String.
	 * @throws IOException
	 */
	public String getResponseInputStreamAsString() throws IOException{
		String charset = DEFAULT_ENCODING;
		//if charset is present the get it.
		if(contentType != null && contentType.contains("charset=")){
			// Everything after "charset=" is taken. For example, "text/html; charset=ISO-8859-1"
			// gives "ISO-8859-1", and any parameter after it would be included too.
			charset = contentType.substring(contentType.indexOf("charset=") + 8);
		}
		// An unknown charset name throws here, and the exception is passed on to the caller.
		String result = IOUtils.toString(responseInputStream, charset);
		//return in UTF-8
		if(!charset.equals(DEFAULT_ENCODING)){
			result = new String(result.getBytes(DEFAULT_ENCODING), DEFAULT_ENCODING);
		}
		return result;
	}
}
