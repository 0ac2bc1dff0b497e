package com.garvevo.mobilesdk.publisher.adprovider.net.request.http;

import android.content.Context;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.garvevo.mobilesdk.publisher.ErrorCause;
import com.garvevo.mobilesdk.publisher.io.IOUtils;
import com.garvevo.mobilesdk.publisher.log.SDKLogger;
import com.garvevo.mobilesdk.publisher.utils.UserAgentProvider;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.client.methods.HttpOptions;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.methods.HttpTrace;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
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
 * Encapsulates HTTP requests. Subclasses provide the HTTP client used for the requests. Uses
 * a {@link ThreadSafeClientConnManager} to handle requester instances between multiple threads.
 *
 */
public abstract class AbstractHttpRequester {

    /**
     * Each subclass returns one client shared by all of its instances. performGet copies cookies
     * from this client's cookie store.
     */
    protected abstract DefaultHttpClient getHttpClient();

    /**
     * SDK logging tool.
     */
    private static final SDKLogger LOGGER = SDKLogger
            .getInstance(AbstractHttpRequester.class);

    /**
     * Connection general set up parameters. It is defined to wait max 15
     * seconds for connection and 15 seconds for a response from the connected
     * server.
     */
    private static final int TIMEOUT_INTERVAL = 15000;

    /**
     * Connection general set up parameter. It is the number of times the
     * connection is attempted when it can't be established at a first try. In
     * this case it is only one more realizations is config.
     */
    private static final int RETRY_COUNT = 2;

    /**
     * Lowest HTTP status code accepted as a successful download.
     */
    private static final int MIN_OK_HTTP_CODE = 200;

    /**
     * Highest HTTP status code accepted as a successful download.
     */
    private static final int MAX_OK_HTTP_CODE = 299;

    /**
     * The thread-safe connection manager lets one static client serve concurrent requests. Plain
     * HTTP defaults to port 80 and HTTPS to 443 when the URL names no port.
     */
    protected DefaultHttpClient initHttpClient() {
        SchemeRegistry schemeRegistry = new SchemeRegistry();
        schemeRegistry.register(new Scheme("http", PlainSocketFactory
                .getSocketFactory(), 80));
        schemeRegistry.register(new Scheme("https", SSLSocketFactory
                .getSocketFactory(), 443));

        HttpParams params = new BasicHttpParams();
        String userAgent = UserAgentProvider.getInstance().getUserAgent();
        LOGGER.d("user-agent: " + userAgent);
        // One 15000 ms value limits connecting, each socket read, and waiting for a pooled
        // connection.
        populateParams(TIMEOUT_INTERVAL, userAgent, params);

        DefaultHttpClient httpClient = new DefaultHttpClient(
                new ThreadSafeClientConnManager(params, schemeRegistry), params);
        return httpClient;
    }

    /**
     * Populate given http params with socket timeout, connection timeout,
     * connection manager timeout and user agent.
     * @param timeoutInterval the timeout to set for all actions
     * @param userAgent the user agent used for calls
     * @param params the parameter to populate
     */
    private void populateParams(final int timeoutInterval, final String userAgent, final HttpParams params) {
        HttpConnectionParams.setSoTimeout(params, timeoutInterval);
        HttpConnectionParams.setConnectionTimeout(params, timeoutInterval);
        ConnManagerParams.setTimeout(params, timeoutInterval);
        // A null user agent leaves the parameter unset.
        if (userAgent != null) {
            HttpProtocolParams.setUserAgent(params, userAgent);
        }
    }

    /**
     * Sends a request with the given method, in any letter case, and returns the first response
     * received. Any status code counts as a response. Only an IOException triggers another
     * attempt, up to RETRY_COUNT attempts in total. A null method, an unsupported method or any
     * other failure ends in HttpRequesterException with NETWORK_CONNECTION.
     */
    public HttpResponse performHttpRequest(String url,
                                           String method, Map<String, String> headers)
            throws HttpRequesterException {
        try {
            HttpRequestBase httpRequest = null;
            // ENGLISH makes the upper-casing ignore the device locale, so "get" always matches
            // "GET".
            method = method.toUpperCase(Locale.ENGLISH);
            if (method.equals("GET") || method.equals("CONNECT")) {
                httpRequest = new HttpGet(url);
            } else if (method.equals("DELETE")) {
                httpRequest = new HttpDelete(url);
            } else if (method.equals("HEAD")) {
                httpRequest = new HttpHead(url);
            } else if (method.equals("OPTIONS")) {
                httpRequest = new HttpOptions(url);
            } else if (method.equals("TRACE")) {
                httpRequest = new HttpTrace(url);
            } else if (method.equals("POST")) {
                httpRequest = new HttpPost(url);
            } else if (method.equals("PUT")) {
                httpRequest = new HttpPut(url);
            } else {
                LOGGER.w("Unsupported Http method: " + method + " for url: " + url);
                throw new HttpRequesterException(
                    ErrorCause.NETWORK_CONNECTION, "Unsupported HTTP method: " + method
                );
            }

            // A null map sends the request without extra headers.
            if (headers != null) {
                for (Map.Entry<String, String> header : headers.entrySet()) {
                    httpRequest.addHeader(header.getKey(), header.getValue());
                }
            }

            HttpResponse response = null;
            boolean notSuccessful;
            int retries = 0;
            // With RETRY_COUNT 2, a first IOException leaves retries at 1 and the loop runs again.
            // A second leaves it at 2, and the loop ends with notSuccessful still true.
            do {
                notSuccessful = false;
                ++retries;
                try {
                    LOGGER.d("[HTTP " + method + " AT:] " + url);
                    response = getHttpClient().execute(httpRequest);
                } catch (IOException e) {
                    notSuccessful = true;
                    LOGGER.d("Could not perform HTTP " + method
                            + ". Performing retry " + retries + " of "
                            + RETRY_COUNT);
                }
            } while (notSuccessful && retries < RETRY_COUNT);

            if (!notSuccessful) {
                return response;
            }
        } catch (Exception e) {
            throw new HttpRequesterException(
                ErrorCause.NETWORK_CONNECTION, "Could not perform HTTP " + method + ". ", e
            );
        }
        // Reached only when every attempt ended in an IOException.
        throw new HttpRequesterException(
            ErrorCause.NETWORK_CONNECTION, "Could not perform HTTP " + method
        );
    }

    /**
     * Executes a HTTP GET request. The specified headers are added to the
     * request header.
     *
     * @param url
     *            the request URL
     * @param headers
     *            request HTTP headers
     * @return a HTTP response
     * @throws HttpRequesterException
     *             when a HTTP exception occured
     */
    public HttpResponse performHttpGet(final String url,
                                       final Map<String, String> headers) throws HttpRequesterException {
        // Same attempt loop as performHttpRequest, fixed to GET.
        try {
            HttpGet httpGet = new HttpGet(url);
            if (headers != null) {
                for (Map.Entry<String, String> header : headers.entrySet()) {
                    httpGet.addHeader(header.getKey(), header.getValue());
                }
            }

            HttpResponse response = null;
            boolean notSuccessful;
            int retries = 0;
            do {
                notSuccessful = false;
                ++retries;
                try {
                    LOGGER.d("[HTTP GET AT:] " + url);
                    response = getHttpClient().execute(httpGet);
                } catch (IOException e) {
                    notSuccessful = true;
                    LOGGER.d("Could not perform HTTP Get. Performing retry " + retries
                            + " of " + RETRY_COUNT);
                }
            } while (notSuccessful && retries < RETRY_COUNT);

            if (!notSuccessful) {
                return response;
            }
        } catch (Exception e) {
            throw new HttpRequesterException(
                ErrorCause.NETWORK_CONNECTION, "Could not perform HTTP Get.", e
            );
        }
        throw new HttpRequesterException(
            ErrorCause.NETWORK_CONNECTION, "Could not perform HTTP Get."
        );
    }

    /**
     * Performs a http-GET request and enables cookie handling. Cookies are
     * stored on the device and are used for future requests.
     *
     * @param context
     *            SDK {@link Context}
     * @param url
     *            the request URL
     * @param headers
     *            request header to perform the request with
     * @return the {@link HttpResponse} from performed request
     * @throws HttpRequesterException
     *             thrown internally in case of an error
     */
    public HttpResponse performGet(final Context context, final String url,
                                   final Map<String, String> headers) throws HttpRequesterException {
        HttpResponse httpResponse;
        // Must come first, because persistCookies calls CookieSyncManager.getInstance(), which
        // needs an existing instance.
        initCookieSyncManager(context);
        try {
            httpResponse = performHttpGet(url, headers);
        } finally {
            // Runs even when the request throws, copying whatever the shared client's cookie store
            // holds at that point.
            persistCookies();
        }
        return httpResponse;
    }

    /**
     * Executes an HTTPGet request with the provided url, and attempts to download
     * the file and write it into the tmpfolder. In case the filename already
     * exists in the folder, it is attempted to save the file as filename_1.
     *
     * @param url
     *            the request URL
     * @param targetfolder
     *            the folder where the file should be saved
     * @return the path where the file was saved
     * @throws HttpRequesterException
     *             thrown internally in case of an error
     */
    public String downloadFile(final String url, final String targetfolder)
            throws HttpRequesterException {
        String filePath = "";
        try {
            // Sends no headers and copies no cookies. A status outside 200..299 rejects the
            // download before any file is created.
            HttpResponse httpResponse = performHttpGet(url, null);

            int resultCode = httpResponse.getStatusLine().getStatusCode();

            if (resultCode < MIN_OK_HTTP_CODE || resultCode > MAX_OK_HTTP_CODE) {
                if (httpResponse.getEntity() != null) {
                    httpResponse.getEntity().consumeContent();
                }
                throw new HttpRequesterException(
                    ErrorCause.NETWORK_CONNECTION, "Could not download: " + url
                );
            }

            // The name is the text after the last '/', with any query string kept. For example,
            // ".../img/ad.png" gives "ad.png".
            String filename = url.substring(url.lastIndexOf("/") + 1);
            if (new File(targetfolder + "/" + filename).exists()) {
                // The suffix goes after the extension. If ad.png and ad.png_1 both exist, the file
                // is written as ad.png_2.
                int suffix = 1;
                while (new File(targetfolder + "/" + filename + "_" + suffix)
                        .exists()) {
                    suffix++;
                }
                filename = filename + "_" + suffix;
            }

            File outFile = new File(targetfolder + "/" + filename);
            BufferedOutputStream outputFileStream = new BufferedOutputStream(
                    new FileOutputStream(outFile));
            InputStream contentStream = null;
            boolean saved = false;
            try {
                contentStream = httpResponse.getEntity().getContent();
                IOUtils.copyLarge(contentStream,
                        outputFileStream);
                saved = true;
            } finally {
                IOUtils.closeQuietly(outputFileStream);
                if (!saved) {
                    outFile.delete();
                }
                if (contentStream != null) {
                    try {
                        contentStream.close();
                    } catch (IOException closeException) {
                        LOGGER.d("Could not close download stream for: " + url);
                    }
                }
            }
            filePath = outFile.getAbsolutePath();
        } catch (HttpRequesterException e) {
            // Rethrown as-is so the status error keeps its own message instead of being wrapped
            // below.
            throw e;
        } catch (Exception e) {
            throw new HttpRequesterException(ErrorCause.NETWORK_CONNECTION, e);
        }

        return filePath;
    }

    /**
     * Copies all cookies from the HTTP client's cookie store into the
     * {@link CookieManager} and syncs them.
     *
     * @see org.apache.http.impl.client.AbstractHttpClient#getCookieStore()
     * @see android.webkit.CookieSyncManager
     * @see CookieManager
     */
    private void persistCookies() {

        // Each cookie is stored in CookieManager under its domain with the leading dot removed.
        // The cookie string itself keeps the original domain attribute.
        List<Cookie> cookiesList = getHttpClient().getCookieStore()
                .getCookies();
        if (cookiesList != null) {
            for (Cookie cookie : cookiesList) {
                String cookieString = cookie.getName() + "="
                        + cookie.getValue() + "; domain="
                        + cookie.getDomain();
                // A cookie without an expiry date is written with no expires attribute.
                if (cookie.getExpiryDate() != null) {
                    cookieString += "; expires="
                            + cookie.getExpiryDate().toGMTString();
                }
                CookieManager.getInstance().setCookie(
                        removeLeadingDot(cookie.getDomain()), cookieString);
                if (cookie.getExpiryDate() != null) {
                    LOGGER.d("Saving cookie for domain:"
                            + removeLeadingDot(cookie.getDomain()) + ": "
                            + cookie.getName() + "; expires: "
                            + cookie.getExpiryDate().toGMTString());
                } else {
                    LOGGER.d("Saving cookie for domain:"
                            + removeLeadingDot(cookie.getDomain()) + ": "
                            + cookie.getName()
                            + "; expires: not provided.");
                }
                // Reads the cookie back to check that it was stored. A miss is only logged and the
                // loop continues.
                if (CookieManager.getInstance().getCookie(
                        removeLeadingDot(cookie.getDomain())) == null) {
                    LOGGER.e("Cookie not saved for domain: " + cookie.getDomain());
                }
            }
            // ensures that cookies are flushed
            CookieSyncManager.getInstance().sync();
        }
    }

    /**
     * Initializes the {@link CookieSyncManager}.
     *
     * @param context
     *            SDK {@link Context}
     */
    private void initCookieSyncManager(final Context context) {
        try {
            CookieSyncManager csm = CookieSyncManager.getInstance();
            // Covers both a null return and an IllegalStateException from getInstance.
            if (csm == null) {
                CookieSyncManager.createInstance(context);
            }
        } catch (IllegalStateException e) {
            LOGGER.w("Cookie manager was not initialized. Initializing now.");
            CookieSyncManager.createInstance(context);
        }
    }

    /**
     * Removes a leading dot ('.') from a domain string, if present. Otherwise
     * returns the same instance.
     *
     * @param domain
     *            domain string
     * @return domain string without leading dot or the same instance if there
     *         was no leading dot or if it was <code>null</code>
     */
    private String removeLeadingDot(final String domain) {
        // ".example.com" becomes "example.com". Only one leading dot is stripped.
        String fixedDomain = domain;
        if (fixedDomain != null && fixedDomain.startsWith(".")) {
            fixedDomain = fixedDomain.substring(1);
        }
        return fixedDomain;
    }

}
