package com.garvevo.mobilesdk.publisher.view;

import com.garvevo.mobilesdk.publisher.ErrorCause;

/**
 * Every method is an empty default, so subclasses override only the events they care about.
 */
public abstract class GarvevoViewCallback extends OpenLandingPageListener {
    /**
     * Called when an Ad has been loaded successfully.
     */
    public void onAdSuccess() {

    }

    public void onAdSuccessWithSignal(int... signals) {

    }

    /**
     * Called when loading an Ad fails.
     *
     * @param cause contains the reason for failure with more details.
     */
    public void onAdFailure(final ErrorCause cause) {

    }

    public void onAdFailureWithSignal(final ErrorCause cause, int... signals) {

    }

    public void onAdLeave() {
    }

    public void onCustomMediation() {

    }
}
