package com.garvevo.mobilesdk.publisher.adprovider.net.request.http;

import android.content.Context;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.garvevo.mobilesdk.commons.io.IOUtils;
import com.garvevo.mobilesdk.commons.log.SDKLogger;
import com.garvevo.mobilesdk.commons.utils.UserAgentProvider;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.http.HttpResponse;
import org.apache.http.client.RedirectHandler;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.client.methods.HttpOptions;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.methods.HttpTrace;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.AllowAllHostnameVerifier;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

/**
 * 
 * Class that performs the HTTP requests. Various Http methods are supported.
 */
public class HttpRequester {
	/** Application LOGGER **/
	private final static SDKLogger LOGGER = SDKLogger.getInstance(HttpRequester.class);

	/** Default timeout period in milliseconds (15 seconds) **/
	private static final int TIMEOUT_INTERVAL = 15000;

	/** How many times to try the request on transient issues **/
	private static final int RETRY_COUNT = 2;

	/**
	 * Inclusive bounds: 200 and 299 both count as success for downloads.
	 */
	private static final int MIN_OK_HTTP_CODE = 200;
	private static final int MAX_OK_HTTP_CODE = 299;
	
	private HTTPClientFactory httpClientFactory;
	
	private final boolean useSharedHttpClient;
	
	/** Client of this requester when sharing is disabled, created on first use **/
	private DefaultHttpClient ownHttpClient;
	
	/**
	 * Factory that creates a new HTTP client
	 *
	 */
	private static class HTTPClientFactory {
		/**
		 * Static, so every factory shares one client; it takes the redirect handler and user agent
		 * of whichever factory created it first.
		 */
		private static DefaultHttpClient httpClient;
		
		private RedirectHandler redirectHandler;

		public HTTPClientFactory() {
		}

		public HTTPClientFactory(RedirectHandler redirectHandler) {
			this.redirectHandler = redirectHandler;
		}
		
		/**
		 * Gets the shared HTTP client
		 * @return HTTP client
		 */
		public DefaultHttpClient getSharedHttpClient(){
			synchronized (HTTPClientFactory.class) {
				if(httpClient == null) {
					httpClient = getNewHttpClient();
				}
			}
			
			LOGGER.d("Will use the shared HTTP client");
			
			return httpClient;
		}
		
		/**
		 * Gets the new HTTP client
		 * @return HTTP client
		 */
		public DefaultHttpClient getNewHttpClient() {
			SchemeRegistry schemeRegistry = new SchemeRegistry();
			// Only these two schemes are registered; URLs with any other scheme fail at execute
			// time.
			schemeRegistry.register(new Scheme("http", PlainSocketFactory
					.getSocketFactory(), 80));
			schemeRegistry.register(new Scheme("https", SSLSocketFactory
					.getSocketFactory(), 443));
			
			HttpParams basicHttpParams = new BasicHttpParams();

			String userAgent = UserAgentProvider.getInstance().getUserAgent();
			LOGGER.d("user-agent: " + userAgent);

			// The user agent is read once here, so a shared client keeps the value it had when
			// created.
			populateParams(TIMEOUT_INTERVAL, userAgent, basicHttpParams);

			// The thread-safe manager lets the single shared client serve concurrent requests.
			ClientConnectionManager clientConnectionManager = new ThreadSafeClientConnManager(
					basicHttpParams, schemeRegistry);
			DefaultHttpClient newHttpClient = new DefaultHttpClient(
					clientConnectionManager, basicHttpParams);

			if(redirectHandler != null)
				newHttpClient.setRedirectHandler(redirectHandler);
			
			LOGGER.d("Will use a new HTTP client");
			
			return newHttpClient;
		}

		/**
		 * Populates the parameter listed
		 * @param timeOut The timeout period
		 * @param userAgent The user-agent
		 * @param params 
		 */
		private void populateParams(int timeOut, String userAgent, HttpParams params) {

			// One 15000 ms limit applies to reading, connecting and waiting for a pooled
			// connection.
			HttpConnectionParams.setSoTimeout(params, timeOut);
			HttpConnectionParams.setConnectionTimeout(params, timeOut);
			ConnManagerParams.setTimeout(params, timeOut);
			
			if (userAgent != null) {
				HttpProtocolParams.setUserAgent(params, userAgent);
			}
		}
	}

	/**
	 * Constructor with useSharedHttpClient = true and no redirect handler
	 */
	public HttpRequester() {
		this.httpClientFactory = new HTTPClientFactory();
		this.useSharedHttpClient = true;
	}
	
	/**
	 * Constructor
	 * @param useSharedHttpClient When true the shared HTTP client is used for GET requests.
	 * @param redirectHandler Custom redirect handler. Use null for the default one
	 */
	public HttpRequester(boolean useSharedHttpClient, RedirectHandler redirectHandler){
		this.httpClientFactory = new HTTPClientFactory(redirectHandler);
		this.useSharedHttpClient = useSharedHttpClient;
	}

	/**
	 * Issues the HTTP request as specified by the 'method'. On I/O errors tries at most RETRY_COUNT times.
	 * @param method HTTP method Options: GET, POST etc.
	 * @param url The URL which the HTTP method must be issued
	 * @param headers Headers that must be added at the HTTP method
	 * @return The server's HTTP response
	 * @throws HttpRequesterException
	 */
	public HttpResponse performHttpRequest (String url, String method, Map <String,String>headers) throws HttpRequesterException {
		IOException lastException = null;
		
		try {
			HttpRequestBase request = null;
			// A null method throws here and is wrapped as HttpRequesterException by the outer
			// catch.
			method = method.toUpperCase();
			
			if (method.equals("GET") || method.equals("CONNECT")) {
				request = new HttpGet(url);
			}
			else if (method.equals("DELETE")) {
				request = new HttpDelete(url);
			}
			else if(method.equals("HEAD")) {
				request = new HttpHead(url);
			}
			else if (method.equals("OPTIONS")) {
				request = new HttpOptions(url);
			}
			else if (method.equals("TRACE")) {
				request = new HttpTrace(url);
			}
			else if (method.equals("POST")) {
				request = new HttpPost(url);
			}
			else if (method.equals("PUT")) {
				request = new HttpPut(url);
			}
			else {
				LOGGER.w("Unsupported Http method: " + method + " for url: " + url);
				// Unsupported methods return null instead of throwing, so callers must check for
				// null.
				return null;
			}
			
			if(headers != null) {
				for (Map.Entry<String, String> entry : headers.entrySet())
					request.addHeader(entry.getKey(), entry.getValue());
			}

			// RETRY_COUNT counts attempts, not extra tries: with 2, a first IOException leads to
			// one more attempt, and a second ends the loop.
			int currentRetryCount = 0;
			boolean retry = true; // Retry loop on error
			do {
				try {
					retry = false;

					LOGGER.d("[HTTP " + method + " AT:] " + url);
					
					DefaultHttpClient httpClient = httpClientFactory.getSharedHttpClient();
					// This method always uses the shared client, whatever useSharedHttpClient
					// says.
					HttpResponse response = httpClient.execute(request);
					return response;
				} catch (IOException e) {
					// Only IOException is retried; runtime errors leave the loop and are wrapped
					// at once.
					retry = true;
					lastException = e;
					
					currentRetryCount++;
					LOGGER.d("Could not perform HTTP " + method + ". Performing retry " + currentRetryCount + " of " + RETRY_COUNT);
				}
			} while (retry && (currentRetryCount < RETRY_COUNT));

		}catch (Exception e) {
			throw new HttpRequesterException("Could not perform HTTP " + method + ". ", e);
		}

		// Reached only after every attempt failed; the last IOException becomes the cause.
		throw new HttpRequesterException("Could not perform HTTP " + method + ". ",	lastException);
	}
	
	/**
	 * Issues an HTTP GET request to the supplied url.
	 * @param url
	 * @param headers Map of headers that must be added at the request
	 * @return Server's response to the given GET
	 * @throws HttpRequesterException
	 */
	public HttpResponse performHttpGet (String url, Map <String,String>headers) throws HttpRequesterException {
		IOException lastException = null;

		try {
			HttpGet httpRequest = new HttpGet(url);
			
			if(headers != null) {
				for (Map.Entry<String, String> entry : headers.entrySet())
					httpRequest.addHeader(entry.getKey(), entry.getValue());
			}
			
			int currentRetryCount = 0;
			boolean retry = true; // Retry loop on error
			do {
				try {
					retry = false;

					LOGGER.d("[HTTP GET AT:] " + url);
					
					// With sharing off, this requester's own client and connection pool are
					// reused across attempts and requests.
					DefaultHttpClient httpClient = getHttpClient();
					HttpResponse response = httpClient.execute(httpRequest);
					return response;
				} catch (IOException e) {
					retry = true;
					lastException = e;
					
					currentRetryCount++;
					LOGGER.d("Could not perform HTTP Get. Performing retry " + currentRetryCount + " of " + RETRY_COUNT);
				}
			} while (retry && (currentRetryCount < RETRY_COUNT));

		} catch (Exception e) {
			throw new HttpRequesterException("Could not perform HTTP Get.", e);
		}

		throw new HttpRequesterException("Could not perform HTTP Get.",	lastException);
	}

	/**
	 * Performs the GET request and persist the cookies given by the server
	 * @param context
	 * @param url
	 * @param headers
	 * @return Server's response to the given GET
	 * @throws HttpRequesterException
	 */
	public HttpResponse performGet(Context context, String url, Map <String,String>headers) throws HttpRequesterException {
		// Must run first: persistCookies calls CookieSyncManager.getInstance, which needs an
		// existing instance.
		initCookieSyncManager(context);

		// Cookies are copied in the finally block, so they are persisted even when the request
		// throws.
		try {
			HttpResponse response = performHttpGet(url, headers);

			return response;
		} finally {
			/* Persist cookies */
			persistCookies();
		}
	}

	/**
	 * Downloads the file as specified by the given 'url' parameter.
	 * The downloaded file will be stored in the folder given by 'targetfolder'.
	 *
	 * @param url The url from where to download the file from
	 * @param targetfolder The directory on the device where the file should
	 *                     be downloaded
	 * @return the download file's path
	 *
	 */
	public String downloadFile(String url, String targetfolder) throws
			HttpRequesterException {
		String downloadedFilePath = "";

		try {
			HttpResponse response = performHttpGet(url, null);

			int resultCode = response.getStatusLine().getStatusCode();
			// Any status outside 200..299 fails the download before a file is created.
			if (resultCode < MIN_OK_HTTP_CODE || resultCode > MAX_OK_HTTP_CODE) {
				if (response.getEntity() != null)
					response.getEntity().consumeContent();
				throw new HttpRequesterException("Could not download: " + url);
			}

			String downloadedFileName = url.substring(url.lastIndexOf("/") + 1);

			// generate the correct name if a file with that name already exists
			if (new File(targetfolder + "/" + downloadedFileName).exists()) {
				// Picks the first free suffix after the full name, e.g. "b.png_1", then "b.png_2".
				int index = 1;
				while (new File(targetfolder + "/" +
						downloadedFileName + "_" + index).exists())
					index++;

				downloadedFileName = downloadedFileName + "_" + index;
			}

			/* Create the downloaded file */
			File downloadedFile = new File(targetfolder + "/" + downloadedFileName);
			BufferedOutputStream fileOutputStream =
					new BufferedOutputStream(new FileOutputStream(downloadedFile));

			/* Downloads */
			boolean copied = false;
			try {
				IOUtils.copyLarge(response.getEntity().getContent(), fileOutputStream);
				fileOutputStream.flush();
				copied = true;
			} finally {
				IOUtils.closeQuietly(fileOutputStream);
				if (!copied)
					downloadedFile.delete();
			}
			downloadedFilePath = downloadedFile.getAbsolutePath();
		} catch (HttpRequesterException e) {
			// Rethrown as is, so the status error is not wrapped a second time.
			throw e;
		} catch (Exception e) {
			throw new HttpRequesterException(e);
		}

		return downloadedFilePath;
	}

	private synchronized DefaultHttpClient getHttpClient() {
		if (useSharedHttpClient)
			return httpClientFactory.getSharedHttpClient();
		if (ownHttpClient == null)
			ownHttpClient = httpClientFactory.getNewHttpClient();
		return ownHttpClient;
	}

	private void persistCookies() {
		// Reads the cookie store of the client that performHttpGet uses.
		List<Cookie> cookiesList = getHttpClient()
		                                      .getCookieStore().getCookies();

		if (cookiesList != null) {
			/* If cookie exists then persist */
			for (Cookie cookie : cookiesList) {
				String cookieString = cookie.getName() + "=" + cookie.getValue()
						+ "; domain=" + cookie.getDomain();

				if (cookie.getExpiryDate() != null) {
					// Keeps the expiry so the WebView cookie does not become a session cookie.
					cookieString+= "; expires=" + cookie.getExpiryDate().toGMTString();
				}

				// The cookie is stored under the domain without its leading dot, the form used for
				// the lookup below.
				CookieManager.getInstance().setCookie(
				removeLeadingDot(cookie.getDomain()), cookieString);

				if (cookie.getExpiryDate() != null) {
					LOGGER.d("Saving cookie for domain:" + removeLeadingDot(cookie.getDomain()) +
					": " + cookie.getName() + "; expires: " + cookie.getExpiryDate().toGMTString());
				}
				else {
					LOGGER.d("Saving cookie for domain:" + removeLeadingDot(cookie.getDomain())
					+ ": " + cookie.getName() + "; expires: not provided.");
				}

				if (CookieManager.getInstance().getCookie(
						removeLeadingDot(cookie.getDomain())) == null)  {
					LOGGER.e("Cookie not saved for domain: " + cookie.getDomain());
				}
			}

			// Flushes the cookies just set so they are written to storage.
			CookieSyncManager.getInstance().sync();
		}
	}

	/**
	 * Creates the cookie manager if doesn't exist
	 * @param context
	 */
	private void initCookieSyncManager(Context context)  {
		// getInstance throws IllegalStateException when no instance exists yet; both paths then
		// create one.
		try {
			CookieSyncManager cookieSyncManager =
					CookieSyncManager.getInstance();
			if (cookieSyncManager == null)
				CookieSyncManager.createInstance(context);
		} catch (IllegalStateException e) {
			LOGGER.w("Cookie manager was not initialized. Initializing now.");
			CookieSyncManager.createInstance(context);
		}
	}

	private String removeLeadingDot(String domain) {
		String fixedDomain = domain;

		if (fixedDomain != null) {
			// Only one leading dot is removed, e.g. ".example.com" becomes "example.com"; null is
			// returned unchanged.
			if (fixedDomain.startsWith("."))
				fixedDomain = fixedDomain.substring(1);
		}

		return fixedDomain;
	}
	
	/**
	 * Wildcard socket factory used to ignore ssl certificate validations.
	 */
	private static SSLSocketFactory getAllowAllSocketFactory() {
		KeyStore trustStore;
		try {
			trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
			trustStore.load(null, null);
	
			AllowAllSSLSocketFactory allowAllSSLSocketFactory = new AllowAllSSLSocketFactory(
					trustStore);
			allowAllSSLSocketFactory
					.setHostnameVerifier(new AllowAllHostnameVerifier());
	
			return allowAllSSLSocketFactory;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * The SSL Socket factory that doesn't perform any checks
	 *
	 */
	private static class AllowAllSSLSocketFactory extends SSLSocketFactory {
	
		SSLContext sslContext = SSLContext.getInstance("TLS");
	
		public AllowAllSSLSocketFactory(KeyStore truststore)
				throws NoSuchAlgorithmException, KeyManagementException,
				KeyStoreException, UnrecoverableKeyException {
			super(truststore);
	
			TrustManager tm = new X509TrustManager() {
				@Override
				public void checkClientTrusted(X509Certificate[] chain,
						String authType) throws CertificateException {
				}
	
				@Override
				public void checkServerTrusted(X509Certificate[] chain,
						String authType) throws CertificateException {
				}
	
				@Override
				public X509Certificate[] getAcceptedIssuers() {
					return null;
				}
			};
			sslContext.init(null, new TrustManager[] { tm }, null);
		}
	
		@Override
		public Socket createSocket(Socket socket, String host, int port,
				boolean autoClose) throws IOException, UnknownHostException {
			return sslContext.getSocketFactory().createSocket(socket, host,
					port, autoClose);
		}
	
		@Override
		public Socket createSocket() throws IOException {
			return sslContext.getSocketFactory().createSocket();
		}
	}
}
