package com.garvevo.mobilesdk.publisher.view;

/**
 * Class that allows to receive callback notifications according to certain important events occurring at ad fetch stage.
 * <p>
 * For example, an GarvevoViewCallback callback allows to know if the attempt to load
 * ad content was successful or not.
 * For more in-depth information as to what those callbacks provide, please read the 
 * corresponding documentation sections.
 * To use these, you may override the callback-class with your custom implementation 
 * after initializing the corresponding view.
 * 
 */
public abstract class GarvevoViewCallback extends OpenLandingPageListener {
	
	/**
	 * Notification that the ad failed to load. 
	 * In such event, you may try to reload another ad.
	 */
	public void onAdFailure() {}
	
	/**
	 * The signals arrive as an int array, which is empty when no values are passed. The default
	 * does nothing.
	 */
	public void onAdFailureWithSignal(int... signals) {}
	
	/**
	 * Notification that mediation adapter will handle ad request.
	 */
	public void onCustomMediation() {}
	
	/**
	 * Notification that the ad loaded successfully. The ad is ready to be presented.
	 */
	public void onAdSuccess() {}
	
	/**
	 * Notification that the ad causes the user to leave the app.
	 */
	public void onAdLeave() {}
	
	
	/**
	 * The signals arrive as an int array, which is empty when no values are passed. The default
	 * does nothing.
	 */
	public void onAdSuccessWithSignal(int... signals) {}
	
}
