package com.garvevo.mobilesdk.publisher.vast.player.overlay;

/**
 * General callback class implemented by the NonLinearOverlay instances. The implementers of this interface should assure
 * that proper actions are taken based on the callback method that got called
 */
public interface NonLinearOverlayCallback {

    /**
     * Method that is called when the current NonLinearOverlay requests some kind of user initiated destruction. This
     * does not imply that some error occurred.
     * @param nonLinearView NonLinearOverlay posting this event.
     */
    void onClose(NonLinearView nonLinearView);

    /**
     * Method that is called when a NonLinearOverlay has launched an external browser.
     * @param nonLinearView NonLinearOverlay posting this event.
     */
    void onExternalBrowserLaunched(NonLinearView nonLinearView);

    /**
     * Method that is called when a NonLinearOverlay cannot complete loading specified content (or any html page) or
     * when the user clicks an call-to-action on the surface of the NonLinearOverlay.
     * @param nonLinearView NonLinearOverlay posting this event.
     */
    void onFailed(NonLinearView nonLinearView);
}
