package com.garvevo.mobilesdk.publisher.view;

/**
 * Creates callbacks which allow you to e.g. intercept a click on the landing page opening.
 *
 */
public abstract class OpenLandingPageListener {

    /**
     * The delegate that allows Publishers to intercept an Ad's landing page
     * request
     *
     * @param url      the landing page URL
     * @param callback callback to notify the SDK about the landing page handling
     * @return true if the landing page opening request is intercepted,
     * false if the default SDK mechanism should continue
     */
    public boolean shouldInterceptLandingPageOpening(String url, NonModalLandingPageHandlerCallback callback) {
        // Returning false lets the SDK continue with its own handling. In that case the callback
        // is not used.
        return false;
    }

    /**
     * Used when shouldInterceptLandingPageOpening() returns true. The publisher reports through it
     * when its own landing page opens and when it closes.
     */
    public interface NonModalLandingPageHandlerCallback {
        /**
         * if the Publisher side opens a dialog or otherwise handles the landing page opening, early-notify the SDK
         */
        public void onLandingPageOpened();

        /**
         * Callback for when the publisher's landing page handling is e.g. closed by the user
         */
        public void onLandingPageClosed();
    }

}
