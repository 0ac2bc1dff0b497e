package com.garvevo.mobilesdk.publisher.view;

/**
 * <b>GarvevoSDK/Publishers' documentation:</b>
 * <br>A variety of callbacks which provide a means to execute code at various stages of the load process. 
 * The most basic of these is an GarvevoBannerViewCallback callbacks, which is executed
 * if the attempt to load ad content was successful or not. For more in-depth information
 * as to what those callbacks provide, please read the corresponding documentation
 * sections.
 * To use these, you may override the callback-class with your custom implementation after
 * initializing the banner view.
 */
public abstract class GarvevoBannerViewCallback extends GarvevoViewCallback {
	
	/**
	 * The delegate that defines Banners' behavior when re-sizing.
	 */
	public BannerResizeBehavior onAdWillResize(BannerResizeProperties properties) {
		// The default supplies no behavior and returns null. Override this to return a
		// BannerResizeBehavior with a resize type and an animation duration. Either field may be
		// left null or zero by the constructors that omit it.
		return null;
	}
	
	/**
	 * Notification that the Publisher can e.g. reveal a Slot below the Banner if that is 
	 * a "Overlay"-type Resize.
	 * @param properties The {@link BannerResizeProperties}, basically an MRAID v2 object
	 * 					 that tells the Publisher about the resize properties, such as 
	 * 					 resize height, position, etc.
	 */
	public void onAdDidResize(BannerResizeProperties properties) {}
	
	/**
	 * Notification that the Publisher can stop running stuff before going to background
	 */
	public void onAdSuspend() {}
	
	/**
	 * Notification that the Publisher can resume running stuff on screen
	 */
	public void onAdResume() {}
}
