/*
 * Declares the calls a page's JavaScript can make into native code. Every method carries
 * @JavascriptInterface, because on Android 4.2 and later a WebView exposes only annotated methods
 * of an added interface object to scripts. The commands cover user actions such as alerts, calls,
 * mail, SMS, storing pictures and vibration, and display actions such as show, hide, close, open,
 * maps and video. The interface also returns the factory whose builders produce the state scripts
 * sent back into the page.
 */
package com.garvevo.mobilesdk.publisher.bridge;

import android.webkit.JavascriptInterface;

/**
 * The JSBridge interface contains method signatures for all supported
 * JavaScript commands.
 */
public interface JSBridge {
	
	@JavascriptInterface
	public abstract void showAlert(final String message);
	
	@JavascriptInterface
	public abstract void activate( final String event );
	
	@JavascriptInterface
	public abstract void deactivate( final String event );

	@JavascriptInterface
	public abstract void makeCall(String phoneNumber);

	@JavascriptInterface
	public abstract void sendMail(String recipient, String subject, String body);

	@JavascriptInterface
	public abstract void sendSMS(String recipient, String body);

	@JavascriptInterface
	public abstract void storePicture(String url);

	@JavascriptInterface
	public abstract void onImageSize(final int width, final int height);

	@JavascriptInterface
	public abstract void show();

	@JavascriptInterface
	public abstract void hide();

	@JavascriptInterface
	public abstract void close();

	@JavascriptInterface
	public abstract void useCustomClose(final boolean useCustomClose);

	@JavascriptInterface
	public abstract void open(final String url, final boolean back, final boolean forward, final boolean refresh);
	
	@JavascriptInterface
	public abstract void openMap(final String url, final boolean fullscreen );
	
	/**
	 * The video settings arrive as separate flags, an int array for position and two plain strings
	 * for the start and stop styles, so any parsing of those strings is left to the
	 * implementation.
	 */
	@JavascriptInterface
	public abstract void playVideo(final String url,
			final boolean audioMuted,
			final boolean autoPlay,
			final boolean controls,
			final boolean loop,
			final int[] position,
			final String startStyle,
			final String stopStyle);

	/**
	 * repeat is taken as a String rather than a number, so turning it into a count or pattern is
	 * up to the implementation.
	 */
	@JavascriptInterface
	public abstract void vibrate(String repeat);

	/**
	 * Returns the factory used to create the builders for state-change scripts that are pushed
	 * back into the page.
	 */
	@JavascriptInterface
	public abstract JSBridgeInjectionBuilderFactory getJSBridgeInjectionBuilderFactory();
}
