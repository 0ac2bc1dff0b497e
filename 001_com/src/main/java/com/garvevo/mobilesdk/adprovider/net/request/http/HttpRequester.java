/*
 * Performs HTTP requests for the SDK through one DefaultHttpClient that the nested factory builds
 * on first use, so all calls on one requester share its connection pool and cookie store.
 * performHttpGet and performHttpRequest build the request, add any headers and execute it, making
 * a second attempt after an I/O failure before wrapping the error in HttpRequesterException.
 * performGet wraps performHttpGet: it first makes sure the WebView cookie sync manager exists,
 * then copies the client's cookies into the WebView CookieManager whether the request returned or
 * threw. downloadFile fetches a URL with performHttpGet and streams a 2xx body into a new file
 * under a given directory.
 */
package com.garvevo.mobilesdk.adprovider.net.request.http;

import android.content.Context;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.garvevo.mobilesdk.adprovider.UserAgentProvider;
import com.garvevo.mobilesdk.log.LogUtil;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.commons.io.IOUtils;
import org.apache.http.HttpResponse;
import org.apache.http.client.RedirectHandler;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.client.methods.HttpOptions;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpTrace;
import org.apache.http.client.methods.HttpUriRequest;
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

public class HttpRequester {

	private static final LogUtil LOGGER = LogUtil.getInstance(HttpRequester.class);

	/**
	 * Holds the one client for this requester; it is set in the constructor and never replaced, so
	 * cookies gathered by earlier requests stay in its store.
	 */
	private HTTPClientFactory httpClientFactory;


    /**
     * Counts all attempts, not only the extra ones: with 2, a first IOException leads to one more
     * attempt, and a second IOException throws.
     */
    private static final int RETRY_COUNT = 2;

    /**
     * Inclusive bounds of the status range that downloadFile treats as success; any other status,
     * such as 304 or 404, discards the body and throws.
     */
    private static final int MIN_OK_HTTP_CODE = 200;
    private static final int MAX_OK_HTTP_CODE = 299;

    /**
     * Milliseconds, used as the socket read timeout, the connect timeout and the wait for a pooled
     * connection.
     */
    private static final int TIMEOUT_INTERVAL = 15000;

    public HttpRequester() {
        httpClientFactory = new HTTPClientFactory();
    }

    /**
     * The handler is set on the client when the client is first built, in place of
     * DefaultHttpClient's own redirect handling.
     */
    public HttpRequester(RedirectHandler handler) {
        httpClientFactory = new HTTPClientFactory(handler);
    }

    /**
     * HTTP client factory.
     */
    private static class HTTPClientFactory {

        /**
         * Null until the first getHttpClient call; after that every call returns this same client.
         */
        private DefaultHttpClient httpClient;

        /**
         * Optional; when it is null, the client keeps its default redirect behaviour.
         */
        private RedirectHandler redirectHandler;

        public HTTPClientFactory() {
        }

        public HTTPClientFactory(RedirectHandler redirectHandler) {
            this.redirectHandler = redirectHandler;
        }

        /**
         * Writes one timeout into all three timeout settings; a null user agent leaves the
         * library's default User-Agent header in place.
         */
        private void populateParams(int timeout, String userAgent,  HttpParams httpParams) {
            HttpConnectionParams.setSoTimeout(httpParams, timeout);
            HttpConnectionParams.setConnectionTimeout(httpParams, timeout);
            ConnManagerParams.setTimeout(httpParams, timeout);
            if (userAgent != null) {
                HttpProtocolParams.setUserAgent(httpParams, userAgent);
            }
        }

        /**
         * Builds the client on first use, with plain http on port 80 and https on 443 through the
         * library's default SSL socket factory, behind a thread-safe pooled connection manager.
         * The user agent is read from UserAgentProvider only here, so a later change there does
         * not reach a client that is already built.
         */
        public DefaultHttpClient getHttpClient() {
            if (httpClient == null) {
                SchemeRegistry registry = new SchemeRegistry();
                registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
                registry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));

                HttpParams httpParams = new BasicHttpParams();
                populateParams(TIMEOUT_INTERVAL, UserAgentProvider.getInstance().getUserAgent(), httpParams);
                httpClient = new DefaultHttpClient(new ThreadSafeClientConnManager(httpParams, registry), httpParams);
                if (redirectHandler != null) {
                    httpClient.setRedirectHandler(redirectHandler);
                }
            }

            return httpClient;
        }
    }

    private static class AllowAllSSLSocketFactory extends SSLSocketFactory {

        SSLContext sslContext = SSLContext.getInstance("TLS");

        public AllowAllSSLSocketFactory(KeyStore truststore) throws NoSuchAlgorithmException, KeyManagementException, KeyStoreException, UnrecoverableKeyException {
            super(truststore);

            TrustManager tm = new X509TrustManager() {
                public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                }

                public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                }

                public X509Certificate[] getAcceptedIssuers() {
                    return null;
                }
            };

            sslContext.init(null, new TrustManager[]{tm}, null);
        }

        @Override
        public Socket createSocket() throws IOException {
            return sslContext.getSocketFactory().createSocket();
        }

        @Override
        public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException, UnknownHostException {
            return sslContext.getSocketFactory().createSocket(socket, host, port, autoClose);
        }

    }

    private static SSLSocketFactory getAllowAllSocketFactory(){
        try {
            KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
            trustStore.load(null, null);

            SSLSocketFactory sf = new AllowAllSSLSocketFactory(trustStore);
            sf.setHostnameVerifier(new AllowAllHostnameVerifier());
            return sf;

        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Initialise the SDK's Cookie Sync Manager (for managing cookie storage)
     *
     */
    private void initCookieSyncManager(Context context) {

        // CookieSyncManager.getInstance throws IllegalStateException until createInstance has been
        // called, so on first use the catch branch is what creates the instance. This must run
        // before persistCookies, which calls CookieSyncManager.getInstance().sync().
        try {
            if(CookieSyncManager.getInstance() == null) {
                CookieSyncManager.createInstance(context);
            }
        } catch(IllegalStateException e) {
            LOGGER.w("Cookie manager was not initialized. Initializing now.");
            CookieSyncManager.createInstance(context);
        }
    }

    /**
     * Copy the HTTP client's cookies into the WebView cookie manager and sync it.
     */
    private void persistCookies() {

    	// Reads the shared client's store, so the list holds every cookie this requester has
    	// gathered so far, not only those from the last response, and each one is written again on
    	// every call.
    	List<Cookie> cookieStore = httpClientFactory.getHttpClient().getCookieStore().getCookies();
    	
    	if(cookieStore != null) {
        	
	        for(Cookie c : cookieStore) {
	
	            // Rebuilds a cookie string with only the name, value and domain; path, expiry and
	            // secure flags are not passed to the WebView store. For cookie sid=42 on
	            // .example.com, the string is sid=42; domain=.example.com.
	            String cookieString = c.getName() + "=" + c.getValue() + "; domain=" + c.getDomain();
	
	            // The cookie is stored for the domain without its leading '.'.
	            CookieManager.getInstance().setCookie(removeLeadingDot(c.getDomain()), cookieString);
	
	            // A null expiry date marks a session cookie, which is logged as session.
	            LOGGER.d("Saving cookie for domain:" + removeLeadingDot(c.getDomain()) + ": " + cookieString + "; expires: "
	                    + (c.getExpiryDate() != null ? c.getExpiryDate().toGMTString() : "session"));
	
	            // The cookie is read back only to log an error; a failed save does not stop the
	            // loop or the sync.
	            if(CookieManager.getInstance().getCookie(removeLeadingDot(c.getDomain())) == null) {
	                LOGGER.e("Cookie not saved for domain: " + c.getDomain());
	            }
	        }
	        
	    	// The sync runs once, after all cookies are set, and only when the list is not null.
	    	CookieSyncManager.getInstance().sync();
    	}
    }

    /**
     * Get rid of the leading '.' if there is one.
     *
     * @param domainName
     * @return Updated String
     */
    private String removeLeadingDot(String domainName) {
        // Only one leading dot is removed: .example.com becomes example.com, while null or a name
        // without a leading dot is returned as given.
        String d = domainName;

        if(d != null && d.startsWith(".")) {
            d = d.substring(1);
        }

        return d;
    }
    

    public String downloadFile(String url, String path)
    	throws HttpRequesterException {
    	
    	try {
    		// Calls performHttpGet with no headers, so no cookie syncing happens on this path.
    		HttpResponse webResp = this.performHttpGet(url, null);
    		
    		int httpStatus = webResp.getStatusLine().getStatusCode();
    		
    		if(httpStatus >= MIN_OK_HTTP_CODE && httpStatus <= MAX_OK_HTTP_CODE) {
    			
    			
    			String fileName = url.substring(url.lastIndexOf("/") + 1);
    			
				// On a name clash, a numeric suffix is added after the whole name: if img.png and
				// img.png_1 both exist, the loop stops at count 2 and the file becomes img.png_2.
				if(new File(path + "/" + fileName).exists()) {
					int count = 1;
					while(new File(path + "/" + fileName + "_" + count).exists()) {
						count++;
					}
					fileName += "_" + count;
				}
				
				File f = new File(path + "/" + fileName);
				
    			// Declared outside the try so that the finally block can close both streams even
    			// when opening the file or reading the entity fails; closeQuietly ignores null and
    			// close errors.
    			BufferedOutputStream bos = null;
    			InputStream is = null;
    			try {
    				bos = new BufferedOutputStream(new FileOutputStream(f));
    				is = webResp.getEntity().getContent();
    				IOUtils.copyLarge(is, bos);
    			}
    			finally {
    				IOUtils.closeQuietly(bos);
    				IOUtils.closeQuietly(is);
    			}
    			
    			return f.getAbsolutePath();
    		}
    		else {
    			// The body is consumed so the pooled connection is released before the exception
    			// is thrown.
    			if(webResp.getEntity() != null) {
    				webResp.getEntity().consumeContent();
    			}
    			throw new HttpRequesterException("Could not download: " + url);
    		}
    	}
    	catch(HttpRequesterException re) {
    		// Rethrown as is, so the status failure above is not wrapped a second time by the
    		// generic catch below.
    		throw re;
    	}
    	catch(Exception e) {
    		throw new HttpRequesterException(e);
    	}
    }

    /**
     * HTTP get.
     *
     * @param url The url to fetch.
     * @param headers The headers to set
     * @return Returns HttpResponse object.
     * @throws HttpRequesterException If the request was unsuccessful.
     */
    public HttpResponse performGet(Context context, String url, Map<String, String> headers) throws HttpRequesterException {
    	
        // Runs before the request, so that persistCookies in the finally block has a sync manager
        // to use.
        initCookieSyncManager(context);

    	try {
    		return performHttpGet(url, headers);
    	}
    	finally {
    		// Runs whether the GET returned or threw, so cookies from earlier requests are still
    		// copied after a failure.
    		persistCookies();
    	}
    }

    public HttpResponse performHttpGet(String url, Map<String, String> headers) throws HttpRequesterException {

        try {

            HttpGet get = new HttpGet(url);

            // A null map sends only the client's default headers; addHeader appends, so a name
            // already set keeps both values.
            if (headers != null) {

                Iterator<Map.Entry<String, String>> iterator = headers.entrySet().iterator();

                while (iterator.hasNext()) {
                    Map.Entry<String, String> entry = iterator.next();

                    get.addHeader(entry.getKey(), entry.getValue());
                }
            }

            // The same HttpGet object is executed again on the next attempt. Only IOException
            // leads to another attempt; any other exception leaves the loop for the outer catch
            // and is wrapped there at once.
            for (int i = 0; ; i++) {

                try {

                    LOGGER.d("[HTTP GET AT:] " + url);

                    return httpClientFactory.getHttpClient().execute(get);
                } catch (IOException e) {
                    // I/O errors are retried until the last attempt has failed.
                    int retryCount = i + 1;
                    LOGGER.d("Could not get the ad. Performing retry " + retryCount + " of " + RETRY_COUNT);

                    if (retryCount >= RETRY_COUNT) {
                        throw new HttpRequesterException("Could not get the ad from the server. ", e);
                    }

                }
            }
        } catch (HttpRequesterException e) {
            // Lets the exception thrown after the final attempt pass through unwrapped.
            throw e;
        } catch (Exception e) {
            throw new HttpRequesterException("Could not get the ad from the server. ", e);
        }
    }

	public HttpResponse performHttpRequest(String url, String method, Map<String, String> headers)
		throws HttpRequesterException {
		
		try {
			HttpUriRequest request = null;
			
			// A null method throws here and ends in the generic catch below; upper-casing makes
			// the match ignore case, so "post" is sent as POST.
			method = method.toUpperCase();
			
			// CONNECT is sent as a GET to the same URL.
			if(method.equals("GET") || method.equals("CONNECT")) {
				request = new HttpGet(url);
			}
			else if(method.equals("DELETE")) {
				request = new HttpDelete(url);
			}
			else if(method.equals("HEAD")) {
				request = new HttpHead(url);
			}
			else if(method.equals("OPTIONS")) {
				request = new HttpOptions(url);
			}
			else if(method.equals("TRACE")) {
				request = new HttpTrace(url);
			}
			else if(method.equals("POST")) {
				// POST and PUT are built without a body, so only the URL and the headers are sent.
				request = new HttpPost(url);
			}
			else if(method.equals("PUT")) {
				request = new HttpPut(url);
			}
			else {
				// An unknown method is only logged, and the caller gets null instead of an
				// exception, so the result has to be checked.
				LOGGER.w("Unsupported Http method: " + method + " for url: " + url);
				return null;
			}
			
            if (headers != null) {

                Iterator<Map.Entry<String, String>> iterator = headers.entrySet().iterator();
                
                while (iterator.hasNext()) {
                    Map.Entry<String, String> entry = iterator.next();

                    request.addHeader(entry.getKey(), entry.getValue());
                }
            }

            // Follows the same two-attempt rule as performHttpGet and executes the same request
            // object again.
            for (int i = 0; ; i++) {

                try {

                    LOGGER.d("[HTTP " + method + " AT:] " + url);

                    return httpClientFactory.getHttpClient().execute(request);
                } 
                catch (IOException e) {
                    // I/O errors are retried until the last attempt has failed.
                    int retryCount = i + 1;
                    LOGGER.d("Could not perform HTTP " + method + ". Performing retry " + retryCount + " of " + RETRY_COUNT);

                    if (retryCount >= RETRY_COUNT) {
                        throw new HttpRequesterException("Could not perform HTTP " + method + ". ", e);
                    }

                }
            }			
		}
        catch (HttpRequesterException e) {
            throw e;
        }
        catch (Exception e) {
            throw new HttpRequesterException("Could not perform HTTP " + method + ". ", e);
        }
	}

}
