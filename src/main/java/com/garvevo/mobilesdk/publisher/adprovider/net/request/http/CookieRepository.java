/*
 * Stores Set-Cookie header values in the Android WebView cookie store. Each header string is
 * parsed with HttpCookie.parse and rebuilt as "name=value; domain=...", with an expires date when
 * max-age is positive. The result is saved under the cookie's domain with any leading dot removed,
 * then read back as a check, and one sync follows the whole list. initCookieSyncManager creates
 * the sync manager and runs before persistCookies in HttpRequestWithCookieSync, because the sync
 * call needs the manager to exist.
 */
package com.garvevo.mobilesdk.publisher.adprovider.net.request.http;

import android.content.Context;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.garvevo.mobilesdk.publisher.log.SDKLogger;

import java.net.HttpCookie;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/** Repository responsible of storing cookies.
 */
public class CookieRepository  {

	private static final SDKLogger LOGGER = SDKLogger.getInstance(CookieRepository.class);
	private Context context;

	/** Constructor
	 * @param context
	 */
	public CookieRepository(Context context){
		this.context = context;
	}

	/**
	 * @param cookieHeader list of strings with the cookies.
	 */
	public void persistCookies(List<String> cookieHeader){
		// A null list does nothing, including no sync.
		if(cookieHeader != null){
			for(String cookie : cookieHeader){
				List<HttpCookie> httpCookieList = java.net.HttpCookie.parse(cookie);

				for(HttpCookie httpCookie : httpCookieList){

					String cookieString = httpCookie.getName() + "=" + httpCookie.getValue() + "; domain=" + httpCookie.getDomain();

					if (httpCookie.getMaxAge() > 0) {
						// Max-age is in seconds. For example, max-age 3600 gives the current time
						// plus 3,600,000 ms, formatted as a GMT date such as "Mon, 01 Jan 2024
						// 13:00:00 GMT".
						long expiryTimestamp = System.currentTimeMillis() + httpCookie.getMaxAge() * 1000L;
						DateFormat expiryFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
						expiryFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
						String expiryDate = expiryFormat.format(expiryTimestamp);
						cookieString += "; expires=" + expiryDate;
					}

					if(httpCookie.getDomain() != null){
						CookieManager.getInstance().setCookie(removeLeadingDot(httpCookie.getDomain()), cookieString);
						if (httpCookie.getMaxAge() > 0) {
						    LOGGER.d("Saving cookie for domain:" + removeLeadingDot(httpCookie.getDomain()) + ": " + cookieString + "; expires in " + httpCookie.getMaxAge() + " ms");
						} else{
							LOGGER.d("Saving cookie for domain:" + removeLeadingDot(httpCookie.getDomain()) + ": " + cookieString + "; expires: not provided.");
						}

						// Reading the cookie back for the same domain is the only confirmation
						// that setCookie accepted it; a null result is logged but not treated as a
						// failure.
						if(CookieManager.getInstance().getCookie(removeLeadingDot(httpCookie.getDomain())) == null){
							LOGGER.e("Cookie not saved for domain: " + httpCookie.getDomain());
						}
					} else{
						LOGGER.e("Cookie not saved because domain is null");
					}
				}
			}
			// One sync after all cookies, rather than one per cookie, pushes the batch to storage.
			CookieSyncManager.getInstance().sync();
		}
	}

	/** Initializes cookie manager
	 */
	public void initCookieSyncManager(){
		// CookieSyncManager.getInstance throws IllegalStateException if createInstance was never
		// called, so the catch block is the usual route to creation on first use.
		try {
			CookieSyncManager cookieSyncManager = CookieSyncManager.getInstance();
			if (cookieSyncManager == null) {
				CookieSyncManager.createInstance(this.context);
			}
		} catch (IllegalStateException e) {
			//if the cookie manager was not initialized. Then initialize it.
			LOGGER.w("Cookie manager was not initialized. Initializing now.");
			CookieSyncManager.createInstance(this.context);
		}
	}

	/**
	 * For example, ".example.com" becomes "example.com"; a domain without a dot, or null, is
	 * returned unchanged.
	 */
	private String removeLeadingDot(final String domain) {
	    String fixedDomain = domain;
	    if (fixedDomain != null && fixedDomain.startsWith(".")) {
	    	fixedDomain = fixedDomain.substring(1);
	    }
	    return fixedDomain;
	}
}
