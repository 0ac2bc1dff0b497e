/*
 * Implements every JSBridge call except the injection builder factory by forwarding it unchanged
 * to one of two controllers given at construction. Alerts, events, calls, mail, SMS, pictures and
 * image size go to the UtilityController. Visibility, close, browser, map and video go to the
 * DisplayController. Subclasses supply getJSBridgeInjectionBuilderFactory and reach the
 * controllers through the protected getters.
 */
package com.garvevo.mobilesdk.bridge;

import com.garvevo.mobilesdk.bridge.controllers.DisplayController;
import com.garvevo.mobilesdk.bridge.controllers.UtilityController;

public abstract class JSBridgeImplementation implements JSBridge {

    private UtilityController utilityController;

    private DisplayController displayController;

    /**
     * Neither controller is checked here; a null one only fails with NullPointerException when a
     * method routed to it is first called.
     */
    public JSBridgeImplementation(UtilityController utilityController, DisplayController displayController) {
        this.utilityController = utilityController;
        this.displayController = displayController;
    }

    /**
     * Gives subclasses the same display controller instance that the forwarding methods use.
     */
    protected DisplayController getDisplayController() {
        return displayController;
    }

    protected UtilityController getUtilityController() {
        return utilityController;
    }

    @Override
    public void showAlert(String message) {
        utilityController.showAlert(message);
    }

    @Override
    public void activate(String event) {
        utilityController.activate(event);
    }

    @Override
    public void deactivate(String event) {
        utilityController.deactivate(event);
    }

    @Override
    public void makeCall(String phoneNumber) {
        utilityController.makeCall(phoneNumber);
    }

    @Override
    public void sendMail(String recipient, String subject, String body) {
        utilityController.sendMail(recipient, subject, body);
    }

    @Override
    public void sendSMS(String recipient, String body) {
        utilityController.sendSMS(recipient, body);
    }

    @Override
    public void storePicture(String url) {
        utilityController.storePicture(url);
    }

    @Override
    public void onImageSize(int width, int height) {
        utilityController.onImageSize(width, height);
    }

    @Override
    public void show() {
        displayController.show();
    }

    @Override
    public void hide() {
        displayController.hide();
    }

    @Override
    public void close() {
        displayController.close();
    }

    @Override
    public void useCustomClose(boolean useCustomClose) {
        displayController.useCustomClose(useCustomClose);
    }

    @Override
    public void open(String url, boolean showBack, boolean showForward, boolean showRefresh) {
        displayController.open(url, showBack, showForward, showRefresh);
    }

    @Override
    public void openMap(String url, boolean asOverlay) {
        displayController.openMap(url, asOverlay);
    }

    /**
     * All eight arguments, including the pos array reference, are handed to the display controller
     * as received, with no validation at this level.
     */
    @Override
    public void playVideo(String url, boolean audioMuted, boolean autoPlay, boolean controls, boolean loop,
            int[] pos, String startStyle, String stopStyle) {
        displayController.playVideo(url, audioMuted, autoPlay, controls, loop, pos, startStyle, stopStyle);
    }

}
