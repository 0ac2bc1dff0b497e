/*
 * Sends form-encoded HTTP requests to a configurable server and turns its JSON replies into
 * JSONObject results for the SDK's register, config, feedback and crash-report calls. Each public
 * request method puts its arguments in a parameter map, appends its endpoint name to
 * SERVER_BASE_URL and passes both to executeHttpPost. executeHttpPost builds a fresh client, sends
 * the request, reads the whole body as one string and then shuts the client down. parseResponse
 * checks the reply's success flag and turns a failure into a PellerenError. The public request
 * methods are static synchronized, so at most one of them runs at a time, and each reads the
 * shared static SERVER_BASE_URL.
 */
package com.pelleren.utils;

import android.os.Build;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.Socket;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;

import javax.net.ssl.SSLContext;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnManagerPNames;
import org.apache.http.conn.params.ConnPerRoute;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.SingleClientConnManager;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EncodingUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * Utility class to perform HTTP requests
 * 
 */
public class PellerenNetworkUtils {

	static final String TAG = "PellerenAndroidSDK";

	/**
	 * Sent as the User-Agent header through createParamsForPosting.
	 */
	static final String SDK_VERSION = "PellerenAndroidSDK 1.0";

	/**
	 * Endpoint names are appended directly to this value, so any base set here must end with a
	 * slash, or the segment is glued onto the last path element.
	 */
	static String SERVER_BASE_URL = "https://api.sdkservice.example/api2/";

	/** Points every request at another server, such as a stand-in on this machine ("http://127.0.0.1:port/api2/"). */
	public static void setServerBaseUrl(String serverBaseUrl) {
		SERVER_BASE_URL = serverBaseUrl;
	}
	
	/**
	 * Endpoint path segments; each caller builds SERVER_BASE_URL + segment + '/'.
	 */
	static final String FEEDBACK = "supportdesk";

	static final String INIT = "register";

	static final String CONFIG = "config";

	static final String CRASHREPORT = "exception";

	/**
	 * One message for every transport or decoding failure, so callers never see the cause; only
	 * the exception type name goes to PellerenUtils.writelog.
	 */
	static final String INTERNAL_ERROR = "Internal error occurred";

	public synchronized static org.json.JSONObject config(String parameters)
			throws PellerenError {

		JSONObject jObject = null;
		Map<String, String> params = new HashMap<String, String>();

		// With null or empty parameters no request is sent and null is returned.
		if (params != null && !TextUtils.isEmpty(parameters)) {
			params.put("parameters", parameters);
			String server_url = SERVER_BASE_URL + CONFIG + '/';

			String result = executeHttpPost(server_url, params);
			JSONObject jsonResponse = null;
			jsonResponse = parseResponse(result);

			if (jsonResponse != null) {
				try {
					// The reply's "config" field holds encoded text: PellerenBase.decode turns it
					// into bytes, those bytes are read back as a string, and that string is parsed
					// as the JSON object returned to the caller. A missing field or undecodable
					// content ends in INTERNAL_ERROR.
					String config = jsonResponse.getString("config");
					byte[] bContent = null;
					bContent = PellerenBase.decode(config);
					config = EncodingUtils.getString(bContent, "UTf-8");
					jObject = new JSONObject(config);

				} catch (JSONException e) {
					PellerenUtils.writelog("JSONException");
					throw new PellerenError(INTERNAL_ERROR);
				} catch (IOException e) {
					PellerenUtils.writelog("IOException");
					throw new PellerenError(INTERNAL_ERROR);
				}
			}
		}

		return jObject;

	}

	/**
	 * Builds the settings used by both request paths: the SDK User-Agent, HTTP/1.1, UTF-8 content,
	 * and no Expect: 100-continue, so a POST body is sent without waiting for a 100 reply. It also
	 * sets connection limits of 30 in total and 30 per route.
	 */
	private static HttpParams createParamsForPosting() {
		HttpParams params = new BasicHttpParams();
		HttpProtocolParams.setUserAgent(params, SDK_VERSION);
		HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
		HttpProtocolParams.setContentCharset(params, "UTF-8");
		HttpProtocolParams.setUseExpectContinue(params, false);
		params.setParameter(ConnManagerPNames.MAX_TOTAL_CONNECTIONS, 30);
		ConnPerRoute connPerRoute = new ConnPerRouteBean(30);
		params.setParameter(ConnManagerPNames.MAX_CONNECTIONS_PER_ROUTE,
				connPerRoute);
		return params;
	}

	/**
	 * Builds a query string from the map, joining pairs with '&' in the map's iteration order. For
	 * example, {"a":"x y"} gives "a=x+y". A null map gives "". If UTF-8 is reported as
	 * unsupported, the platform-default encoder is used instead.
	 */
	private static String encodeUrl(Map<String, String> parameters) {
		if (parameters == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder();
		boolean first = true;
		for (String key : parameters.keySet()) {
			if (first)
				first = false;
			else
				sb.append("&");
			try {
				sb.append(URLEncoder.encode(key, "UTF-8")
						+ "="
						+ URLEncoder.encode(parameters.get(key), "UTF-8"));
			} catch (UnsupportedEncodingException e) {
				PellerenUtils.writelog("UnsupportedEncodingException");
				sb.append(URLEncoder.encode(key) + "="
						+ URLEncoder.encode(parameters.get(key)));
			}
		}
		return sb.toString();
	}

	/**
	 * Sends a GET to urlString with the parameters as a query string and returns the body, or ""
	 * if the client returned no response. Every checked failure is logged by type and rethrown as
	 * INTERNAL_ERROR.
	 */
	private static String executeHttpGet(String urlString,
			Map<String, String> parameters) throws PellerenError {
		HttpClient httpclient = null;
		String responseString = "";
		try {
			HttpParams params = createParamsForPosting();
			// Below API level 8 the client comes from getNewHttpClient; otherwise https uses
			// PellerenSocketFactory on port 443.
			if (Build.VERSION.SDK_INT < 8) {
				httpclient = getNewHttpClient();
			} else {
				SchemeRegistry registry = new SchemeRegistry();
				registry.register(new Scheme("http", PlainSocketFactory
						.getSocketFactory(), 80));
				registry.register(new Scheme("https", new PellerenSocketFactory(), 443));
				
				httpclient = new DefaultHttpClient(
						new SingleClientConnManager(params, registry), params);
			}

			HttpGet request = new HttpGet();
			// '?' is always appended, so a null or empty map leaves a URL ending in '?'.
			urlString = urlString + "?" + encodeUrl(parameters);
			URI uri = new URI(urlString);

			request.setURI(uri);
			HttpResponse response = httpclient.execute(request);
			if (response != null) {
				responseString = getResponseFromRawData(response);
			}
		} catch (UnsupportedEncodingException uee) {
			PellerenUtils.writelog("UnsupportedEncodingException");
			throw new PellerenError(INTERNAL_ERROR);
		} catch (ClientProtocolException cpe) {
			PellerenUtils.writelog("ClientProtocolException");
			throw new PellerenError(INTERNAL_ERROR);
		} catch (IOException ioe) {
			PellerenUtils.writelog("IOException");
			throw new PellerenError(INTERNAL_ERROR);
		} catch (URISyntaxException e) {
			PellerenUtils.writelog("URISyntaxException");
			throw new PellerenError(INTERNAL_ERROR);
		} finally {
			// Runs after success or failure and closes the connection opened for this call, so no
			// client or connection is reused between calls.
			if (httpclient != null) {
				httpclient.getConnectionManager().shutdown();
			}
		}
		return responseString;
	}

	/**
	 * Same client setup and error handling as executeHttpGet, but the parameters are sent as a
	 * UTF-8 form body. URISyntaxException is not caught here because HttpPost takes the URL string
	 * directly.
	 */
	private static String executeHttpPost(String urlString,
			Map<String, String> parameters) throws PellerenError {
		HttpClient httpclient = null;
		String responseString = "";
		try {
			HttpParams params = createParamsForPosting();
			if (Build.VERSION.SDK_INT < 8) {
				httpclient = getNewHttpClient();
			} else {
				SchemeRegistry registry = new SchemeRegistry();
				registry.register(new Scheme("http", PlainSocketFactory
						.getSocketFactory(), 80));
				registry.register(new Scheme("https",
						new PellerenSocketFactory(), 443));
				httpclient = new DefaultHttpClient(
						new SingleClientConnManager(params, registry), params);
			}

			HttpPost httppost = new HttpPost(urlString);
			httppost.setParams(params);
			// For example, a map {parameters=p, message=m} becomes the body
			// parameters=p&message=m, in map iteration order.
			httppost.setEntity(mapToFormEntity(parameters));
			HttpResponse response = httpclient.execute(httppost);
			if (response != null) {
				responseString = getResponseFromRawData(response);
			}
		} catch (UnsupportedEncodingException uee) {
			PellerenUtils.writelog("UnsupportedEncodingException");
			throw new PellerenError(INTERNAL_ERROR);
		} catch (ClientProtocolException cpe) {
			PellerenUtils.writelog("ClientProtocolException");
			throw new PellerenError(INTERNAL_ERROR);
		} catch (IOException ioe) {
			PellerenUtils.writelog("IOException");
			throw new PellerenError(INTERNAL_ERROR);
		} finally {
			if (httpclient != null) {
				httpclient.getConnectionManager().shutdown();
			}
		}
		return responseString;
	}

	/**
	 * SSLSocketFactory whose sockets come from a TLS SSLContext rather than from the truststore
	 * passed to super; both createSocket overrides delegate to that context's socket factory.
	 */
	static class MySSLSocketFactory extends SSLSocketFactory {
		SSLContext sslContext = SSLContext.getInstance("TLS");

		public MySSLSocketFactory(KeyStore truststore)
				throws NoSuchAlgorithmException, KeyManagementException,
				KeyStoreException, UnrecoverableKeyException {
			super(truststore);

			// Default trust managers verify the server certificate chain
			sslContext.init(null, null, null);
		}

		@Override
		public Socket createSocket() throws IOException {
			return sslContext.getSocketFactory().createSocket();
		}

		@Override
		public Socket createSocket(Socket socket, String host, int port,
				boolean autoClose) throws IOException, UnknownHostException {
			return sslContext.getSocketFactory().createSocket(socket, host,
					port, autoClose);
		}

	}

	/**
	 * Client used below API level 8: http on port 80 and https on 443 through MySSLSocketFactory,
	 * with a thread-safe connection manager.
	 */
	static HttpClient getNewHttpClient() {
		try {
			KeyStore trustStore = KeyStore.getInstance(KeyStore
					.getDefaultType());
			// Loading from a null stream creates an empty store, which the MySSLSocketFactory
			// constructor needs as its argument.
			trustStore.load(null, null);

			SSLSocketFactory sf = new MySSLSocketFactory(trustStore);
			sf.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);

			HttpParams params = new BasicHttpParams();
			HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
			HttpProtocolParams.setContentCharset(params, HTTP.UTF_8);

			SchemeRegistry registry = new SchemeRegistry();
			registry.register(new Scheme("http", PlainSocketFactory
					.getSocketFactory(), 80));
			registry.register(new Scheme("https", sf, 443));

			ClientConnectionManager ccm = new ThreadSafeClientConnManager(
					params, registry);

			return new DefaultHttpClient(ccm, params);
		} catch (Exception e) {
			// Any failure while building the TLS setup falls back to a client built with the
			// library's default settings.
			return new DefaultHttpClient();
		}
	}

	/**
	 * Reads the entity line by line in the platform default charset and joins the lines. readLine
	 * drops line breaks, so a body such as "{\n}" comes back as "{}". The reader is closed only
	 * when reading completes without an exception.
	 */
	private static String getResponseFromRawData(HttpResponse response)
			throws IOException {
		BufferedReader responseBuffer = new BufferedReader(
				new InputStreamReader(response.getEntity().getContent()));
		StringBuffer rawData = new StringBuffer("");
		String line = responseBuffer.readLine();
		while (line != null) {
			rawData.append(line);
			line = responseBuffer.readLine();
		}
		responseBuffer.close();
		return rawData.toString();
	}

	/**
	 * Registers with the server. Both arguments must be non-empty, or null is returned and no
	 * request is made. A server reply without success=true is thrown as PellerenError.
	 */
	public synchronized static org.json.JSONObject initConfig(
			String parameters, String message) throws PellerenError {
		JSONObject json_resp = null;
		Map<String, String> params = new HashMap<String, String>();

		if (params != null && !TextUtils.isEmpty(message)
				&& !TextUtils.isEmpty(parameters)) {

			params.put("parameters", parameters);

			params.put("message", message);

			String server_url = SERVER_BASE_URL + INIT + '/';
			if (params != null && params.size() > 0) {
				String result = executeHttpPost(server_url, params);

				json_resp = parseResponse(result);
			}
		}
		return json_resp;
	}

	/**
	 * The map must be non-null, because parameters.size() is read first. Pairs follow the map's
	 * iteration order and are encoded as UTF-8 form data.
	 */
	private static UrlEncodedFormEntity mapToFormEntity(
			Map<String, String> parameters) throws UnsupportedEncodingException {
		ArrayList<NameValuePair> nvpList = new ArrayList<NameValuePair>(
				parameters.size());
		for (Entry<String, String> entry : parameters.entrySet()) {
			NameValuePair nvp = new BasicNameValuePair(entry.getKey(),
					entry.getValue());
			nvpList.add(nvp);
		}
		return new UrlEncodedFormEntity(nvpList, HTTP.UTF_8);
	}

	/**
	 * Parses the body and returns it only when "success" is true; a missing flag counts as false.
	 * For example, {"success":false,"error_message":"x"} throws PellerenError("x"), and
	 * {"success":false} throws "unknown error". An empty or non-JSON body throws "Internal error
	 * occured".
	 */
	private static JSONObject parseResponse(String response)
			throws PellerenError {
		JSONObject jsonResp;
		try {
			jsonResp = new JSONObject(response);
			if (!jsonResp.optBoolean("success", false)) {
				if (jsonResp.has("error_message")) {
					throw new PellerenError(jsonResp.getString("error_message"));
				} else {
					throw new PellerenError("unknown error");
				}
			}
		} catch (JSONException e) {
			throw new PellerenError("Internal error occured");
		}
		return jsonResp;
	}

	/**
	 * Same contract as initConfig, but posts to the FEEDBACK endpoint. Both arguments must be
	 * non-empty or null is returned without a request, and a reply without success=true is thrown
	 * as PellerenError.
	 */
	public synchronized static org.json.JSONObject submitFeedback(
			String parameters, String message) throws PellerenError {
		JSONObject json_resp = null;
		Map<String, String> params = new HashMap<String, String>();

		if (params != null && !TextUtils.isEmpty(message)
				&& !TextUtils.isEmpty(parameters)) {

			params.put("parameters", parameters);

			params.put("message", message);


			String server_url = SERVER_BASE_URL + FEEDBACK + '/';
			if (params != null && params.size() > 0) {
				String result = executeHttpPost(server_url, params);
				json_resp = parseResponse(result);
			}
		}
		return json_resp;
	}

	/**
	 * Same contract as submitFeedback, but posts to the CRASHREPORT endpoint.
	 */
	public synchronized static org.json.JSONObject submitLogs(String parameters,
			String message) throws PellerenError {
		JSONObject json_resp = null;
		Map<String, String> params = new HashMap<String, String>();

		if (params != null && !TextUtils.isEmpty(message)
				&& !TextUtils.isEmpty(parameters)) {

			params.put("parameters", parameters);

			params.put("message", message);


			String server_url = SERVER_BASE_URL + CRASHREPORT + '/';
			if (params != null && params.size() > 0) {
				String result = executeHttpPost(server_url, params);

				json_resp = parseResponse(result);
			}
		}
		return json_resp;
	}
}
