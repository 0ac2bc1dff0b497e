package com.garvevo.mobilesdk.publisher.view;

/**
 * Callbacks specific to an {@link GarvevoInterstitialView}.
 */
public abstract class GarvevoInterstitialViewCallback extends GarvevoViewCallback {

	/**
	 * Notification that an ad has been closed by the user.
	 */
	public void onAdDismiss() {}
	
}
