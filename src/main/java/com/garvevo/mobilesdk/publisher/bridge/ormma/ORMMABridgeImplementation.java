/*
 * Serves ORMMA JavaScript calls from an ad's WebView by forwarding each one, with its arguments
 * unchanged, to the utility or display controller held by JSBridgeImplementation. Event creation
 * goes to the utility controller, while resize, audio playback and expand go to the display
 * controller, with expand tagged as ORMMA. Apart from those inherited controllers, its only state
 * is a pixel-unit injection builder factory.
 */
package com.garvevo.mobilesdk.publisher.bridge.ormma;

import android.webkit.JavascriptInterface;

import com.garvevo.mobilesdk.publisher.bridge.JSBridgeImplementation;
import com.garvevo.mobilesdk.publisher.bridge.JSBridgeInjectionBuilderFactory;
import com.garvevo.mobilesdk.publisher.bridge.controllers.DisplayController;
import com.garvevo.mobilesdk.publisher.bridge.controllers.UtilityController;
import com.garvevo.mobilesdk.publisher.bridge.sizeunit.SizeUnitType;
import com.garvevo.mobilesdk.publisher.model.internal.AdType;

/**
 * Class for providing the ORMMA JS bridge implementation.
 * 
 */
public class ORMMABridgeImplementation extends JSBridgeImplementation implements ORMMABridge {

    /**
     * Public constructor.
     * 
     * @param utilityController
     *            {@link UtilityController} for performing utility related operations.
     * @param displayController
     *            {@link DisplayController} for performing other advertisement presentation supporting operations.
     */
    public ORMMABridgeImplementation(final UtilityController utilityController,
        final DisplayController displayController) {
        super(utilityController, displayController);
    }

    @Override
    @JavascriptInterface
    public void createEvent(String date, String title, String body) {
        // The date, title and body strings are passed on without parsing or checks, so any
        // validation is left to the utility controller.
        this.getUtilityController().createEvent(date, title, body);
    }

    @Override
    @JavascriptInterface
    public void resize(int width, int height) {
        this.getDisplayController().resize(width, height);
    }

    @Override
    @JavascriptInterface
    public void playAudio(String url, boolean autoPlay, boolean controls, boolean loop, boolean inline,
            String startStyle, String stopStyle) {
        // All seven playback options are forwarded unvalidated and in the same order they arrive
        // from the script.
        this.getDisplayController().playAudio(url, autoPlay, controls, loop, inline, startStyle, stopStyle);
    }

    /**
     * The jsBridgeInjectionBuilderFactory for creating JS injection strings builders.
     */
    private JSBridgeInjectionBuilderFactory jsBridgeInjectionBuilderFactory = new JSBridgeInjectionBuilderFactory(
        SizeUnitType.PIXEL);

    @Override
    public JSBridgeInjectionBuilderFactory getJSBridgeInjectionBuilderFactory() {
        return jsBridgeInjectionBuilderFactory;
    }

    @Override
    @JavascriptInterface
    public void expandORMMA(String URL, String properties) {
        // Follows the same controller path as the MRAID bridge's expand, but tagged AdType.ORMMA.
        this.getDisplayController().expand(URL, properties, AdType.ORMMA);
    }
}
