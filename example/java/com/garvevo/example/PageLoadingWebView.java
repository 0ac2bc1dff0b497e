package com.garvevo.example;

import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;
import java.util.WeakHashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

/**
 * The device's part that Robolectric's WebView leaves out: a page that the SDK loads is "loaded", so its
 * WebViewClient hears the page-load callbacks. It keeps the HTML of each page, so the run can print what
 * each view shows. Script calls (javascript: URLs) are only recorded, as Robolectric runs no JavaScript.
 */
@Implements(WebView.class)
public class PageLoadingWebView extends ShadowWebView {

	public static final Map<WebView, String> PAGES = new WeakHashMap<WebView, String>();

	@RealObject
	private WebView webView;

	@Implementation
	@Override
	protected void loadUrl(final String url) {
		if (url != null && url.startsWith("file:")) {
			try {
				PAGES.put(webView, new String(Files.readAllBytes(Paths.get(URI.create(url))), StandardCharsets.UTF_8));
			} catch (Exception e) {
				PAGES.put(webView, "(unreadable page " + url + ")");
			}
		}
		super.loadUrl(url);
		if (url != null && !url.startsWith("javascript:")) {
			// as on a device, the page finishes loading after this call returned
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					getWebViewClient().onPageStarted(webView, url, null);
					getWebViewClient().onPageFinished(webView, url);
				}
			});
		}
	}
}
