/*
 * Forwards each bridge command to one of the two controllers given at construction. Alerts,
 * activate and deactivate events, calls, mail, SMS, picture storage, image size and vibration go
 * to the UtilityController. Show, hide, close, custom close, open, openMap and playVideo go to the
 * DisplayController. No checks or thread switching are added, so arguments reach the controllers
 * exactly as the script sent them, on the WebView's JavaScript bridge thread. Subclasses still
 * have to supply getJSBridgeInjectionBuilderFactory, the only interface method that is not
 * implemented here.
 */
package com.garvevo.mobilesdk.publisher.bridge;

import android.webkit.JavascriptInterface;

import com.garvevo.mobilesdk.publisher.bridge.controllers.DisplayController;
import com.garvevo.mobilesdk.publisher.bridge.controllers.UtilityController;

/**
 * An abstract implementation class for all supported
 * JavaScript bridges.
 * 
 */
public abstract class JSBridgeImplementation implements JSBridge {
	
	/**
	 * Both controllers are stored as given. A null controller fails only when a forwarded command
	 * first uses it.
	 */
	private UtilityController utilityController;
	private DisplayController displayController;
	
	public JSBridgeImplementation( final UtilityController utilityController,
								   final DisplayController displayController )
	{
		this.utilityController = utilityController;
		this.displayController = displayController;
	}
	
	/**
	 * These accessors let subclasses reach the same controllers that the forwarding methods below
	 * call.
	 */
	protected DisplayController getDisplayController(){
		return this.displayController;
	}
	
	protected UtilityController getUtilityController(){
		return this.utilityController;
	}
	
	@Override
	@JavascriptInterface
	public void showAlert(String message) {
		this.utilityController.showAlert(message);
	}

	@Override
	@JavascriptInterface
	public void activate(final String event) {
		this.utilityController.activate(event);
	}

	@Override
	@JavascriptInterface
	public void deactivate(final String event) {
		this.utilityController.deactivate(event);
	}

	@Override
	@JavascriptInterface
	public void makeCall(String phoneNumber) {
		this.utilityController.makeCall(phoneNumber);
	}

	@Override
	@JavascriptInterface
	public void sendMail(String recipient, String subject, String body) {
		this.utilityController.sendMail(recipient, subject, body);
	}

	@Override
	@JavascriptInterface
	public void sendSMS(String recipient, String body) {
		this.utilityController.sendSMS(recipient, body);
	}

	@Override
	@JavascriptInterface
	public void storePicture( String url ) {
		this.utilityController.storePicture(url);
	}

	@Override
	@JavascriptInterface
	public void onImageSize( final int width, final int height ) {
		// The size report is routed to the utility side like the user actions, not to the display
		// controller.
		this.utilityController.onImageSize(width, height);
	}

	@Override
	@JavascriptInterface
	public void show() {
		this.displayController.show();
	}

	@Override
	@JavascriptInterface
	public void hide() {
		this.displayController.hide();
	}

	@Override
	@JavascriptInterface
	public void close() {
		this.displayController.close();
	}

	@Override
	@JavascriptInterface
	public void useCustomClose(boolean useCustomClose) {
		this.displayController.useCustomClose( useCustomClose );
	}

	@Override
	@JavascriptInterface
	public void open(String url, boolean back, boolean forward, boolean refresh) {
		// The three navigation flags are passed through unchanged, and the DisplayController
		// decides what they do.
		this.displayController.open(url, back, forward, refresh);
	}

	@Override
	@JavascriptInterface
	public void openMap(final String url, final boolean fullscreen) {
		this.displayController.openMap(url, fullscreen);
	}
	
	@Override
	@JavascriptInterface
	public void playVideo(final String url,
			final boolean audioMuted,
			final boolean autoPlay,
			final boolean controls,
			final boolean loop,
			final int[] position,
			final String startStyle,
			final String stopStyle)
	{
		// The position array is handed over by reference, so the controller sees the same array
		// object that the bridge received.
		this.displayController.playVideo( url, audioMuted, autoPlay, controls, loop, position, startStyle, stopStyle );
	}

	@Override
	@JavascriptInterface
	public void vibrate(final String repeat) {
		this.utilityController.vibrate(repeat);
	}
}
