/*
 * Exposes ad-script calls to an Android WebView through methods marked with JavascriptInterface,
 * and forwards each call to a controller supplied through the base class. Calendar event creation
 * goes to the utility controller. Resizing, audio playback and expansion go to the display
 * controller. The bridge also owns one injection builder factory, set to pixel units, and hands
 * that same object to anyone who asks for it.
 */
package com.garvevo.mobilesdk.publisher.bridge.ormma;

import android.webkit.JavascriptInterface;

import com.garvevo.mobilesdk.publisher.bridge.JSBridgeImplementation;
import com.garvevo.mobilesdk.publisher.bridge.JSBridgeInjectionBuilderFactory;
import com.garvevo.mobilesdk.publisher.bridge.controllers.DisplayController;
import com.garvevo.mobilesdk.publisher.bridge.controllers.UtilityController;
import com.garvevo.mobilesdk.publisher.bridge.sizeunit.SizeUnitType;
import com.garvevo.mobilesdk.publisher.model.internal.AdType;

public class ORMMABridgeImplementation extends JSBridgeImplementation implements ORMMABridge {

	public ORMMABridgeImplementation(UtilityController utils, DisplayController display) {
		super(utils, display);
	}

	@Override
	@JavascriptInterface
	public void createEvent(String date, String title, String body) {
		getUtilityController().createEvent(date, title, body);
	}

	@Override
	@JavascriptInterface
	public void resize(int width, int height) {
		// Width and height are passed on exactly as the script sent them, with no unit conversion
		// here.
		getDisplayController().resize(width, height);
	}

	@Override
	@JavascriptInterface
	public void playAudio(String url, boolean autoPlay, boolean controls, boolean loop, boolean inline,
			String startStyle, String stopStyle) {
		getDisplayController().playAudio(url, autoPlay, controls, loop, inline, 
				startStyle, stopStyle);
	}
	
	/**
	 * Built once per bridge instance with SizeUnitType.PIXEL, so every call to the getter below
	 * returns this same factory.
	 */
	private JSBridgeInjectionBuilderFactory jsBridgeInjectionBuilderFactory = 
		new JSBridgeInjectionBuilderFactory(SizeUnitType.PIXEL);
	
	@Override
	public JSBridgeInjectionBuilderFactory getJSBridgeInjectionBuilderFactory() {
		return jsBridgeInjectionBuilderFactory;
	}

	@Override
	@JavascriptInterface
	public void expandORMMA(String URL, String properties) {
		// Unlike the other forwarding methods, this one adds a fixed AdType.ORMMA to the URL and
		// properties it passes on.
		getDisplayController().expand(URL, properties, AdType.ORMMA);
	}

}
