package com.garvevo.mobilesdk.publisher.adprovider;

import android.content.Context;

import com.garvevo.mobilesdk.publisher.bridge.controllers.Controller;
import com.garvevo.mobilesdk.publisher.configuration.BaseAdConfiguration;
import com.garvevo.mobilesdk.publisher.model.internal.Ad;
import com.garvevo.mobilesdk.publisher.model.internal.PreviousAdDisplayStatus;
import com.garvevo.mobilesdk.publisher.view.internal.AdView;

/**
 * Interface for classes which serve ads.
 * 
 * 
 */
public interface AdProvider {

    /**
     * In BaseAdProvider these dimensions are handed to the view factory for every ad processed
     * after this call.
     */
    public void setAdSize(Controller.Dimensions adSize);

    /**
     * Replies with next valid ad, if available, or an error if next ad not available yet.
     * 
     * @param adConfiguration
     * @param context
     * @param onAdCallback
     *            callback invoked when next ad callback is delivered.
     * @param previousAdDisplayStatus
     *            previous ad display status.
     */
    public void getNextAd(BaseAdConfiguration adConfiguration, Context context, OnAdCallback onAdCallback,
	    PreviousAdDisplayStatus previousAdDisplayStatus);

    /**
     * Lifecycle hooks. An implementation may leave any of these empty when it holds nothing to
     * release or suspend.
     */
    public void destroy();

    public void pause();

    public void resume();

    /**
     * Callback associated to last ad request.
     * 
     * 
     */
    public interface OnAdCallback {

	/**
	 * Called when an ad is available.
	 * 
	 * @param adView
	 */
	public void onAd(AdView adView);

	/**
	 * Called when an error occurs after the next ad request.
	 * 
	 * @param cause
	 */
	public void onError(AdProviderException cause);

	/**
	 * Called when the next ad request returns a keep status.
	 * 
	 * @param ad
	 */
	public void onKeep(Ad ad);

	/**
	 * Called when a custom event occurred
	 * 
	 * @param event
	 */
	public void onCustomUserEvent(String event);
    }
}
