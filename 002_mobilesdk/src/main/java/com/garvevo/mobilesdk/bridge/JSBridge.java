/*
 * Declares the native operations a bridge exposes: alerts, event activation, calls, mail, SMS,
 * picture storage, visibility and closing, in-app browsing, maps and video, plus the factory for
 * building state-injection scripts.
 */
package com.garvevo.mobilesdk.bridge;

public interface JSBridge {

    void showAlert(String message);

    void activate(String event);

    void deactivate(String event);

    void makeCall(String phoneNumber);

    void sendMail(String recipient, String subject, String body);

    void sendSMS(String recipient, String body);

    void storePicture(String url);

    void onImageSize(int width, int height);

    void show();

    void hide();

    void close();

    void useCustomClose(boolean useCustomClose);

    void open(String url, boolean showBack, boolean showForward, boolean showRefresh);

    void openMap(String url, boolean asOverlay);

    void playVideo(String url, boolean audioMuted, boolean autoPlay, boolean controls, boolean loop,
            int[] pos, String startStyle, String stopStyle);

    /**
     * Left abstract by JSBridgeImplementation, so each concrete bridge supplies its own factory.
     */
    JSBridgeInjectionBuilderFactory getJSBridgeInjectionBuilderFactory();
}
