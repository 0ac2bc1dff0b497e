package com.garvevo.mobilesdk.publisher.configuration;

import android.graphics.drawable.Drawable;

import java.io.Serializable;

/**
 * A configuration object for the close button of full screen banners and video interstitials. This simply allows the back face of the 
 * close button to be configured.
 *
 */
public class CloseButtonConfiguration implements Serializable {
	
	private static final long serialVersionUID = 1L;
	
	/**
	 * These are the creative type codes 0 to 2. The type stays SDK_DEFAULT until one of the
	 * setters runs.
	 */
	public static final int BUTTON_CREATIVE_TYPE_SDK_DEFAULT = 0;
	public static final int BUTTON_CREATIVE_TYPE_RESOURCE = 1;
	public static final int BUTTON_CREATIVE_TYPE_DRAWABLE = 2;

	/**
	 * The last setter called decides the type. Setting one kind does not clear values stored by
	 * another, so readers should check getButtonCreativeType before using a resource id or the
	 * provider.
	 */
	private int buttonCreativeType = BUTTON_CREATIVE_TYPE_SDK_DEFAULT;
	private int backgroundResource;
	private int videoBackgroundResource;
	/**
	 * The provider is serialized with this object, so any fields it holds must be serializable
	 * too.
	 */
	private CloseButtonDrawableProvider closeButtonDrawableProvider;
	
	/**
	 * This methods allows to set the button background via Android resource. 
	 * 
	 * @param androidResourceId -- The Android resource id pointing to the desired button background
	 */
	public void setCloseButtonBackgroundResource(int androidResourceId) {
		buttonCreativeType = BUTTON_CREATIVE_TYPE_RESOURCE;
		this.backgroundResource = androidResourceId;
	}
	
	/**
	 * This methods allows the video controls background to be set via Android resource. 
	 * 
	 * @param androidResourceId -- The Android resource id pointing to the desired button background
	 */
	public void setVideoCloseButtonBackgroundResource(int androidResourceId) {
		// This also switches the type to RESOURCE, which overrides an earlier drawable provider
		// choice.
		buttonCreativeType = BUTTON_CREATIVE_TYPE_RESOURCE;
		this.videoBackgroundResource = androidResourceId;
	}
	
	/**
	 * Gets video controls back face Android resource
	 * 
	 * @return The Android resource id of the video controls button background
	 */
	public int getVideoBackgroundResource() {
		return this.videoBackgroundResource;
	}
	
	/**
	 * Gets close button back face Android resource
	 * 
	 * @return The Android resource id of the close button background
	 */
	public int getBackgroundResource() {
		return this.backgroundResource;
	}
	
	/**
	 * Gets close button back face creative type
	 * 
	 * @return The close button creative type
	 */
	public int getButtonCreativeType() {
		return this.buttonCreativeType;
	}
	
	
	/**
	 * This method allows the close button back face to be set to a {@link Drawable}.
	 * 
	 * @param drawableProvider the provider that construct the drawable needed for the close button back face, in a lazy mode
	 */
	public void setCloseButtonDrawableProvider(CloseButtonDrawableProvider drawableProvider) {
		// Passing a null provider still switches the type to DRAWABLE.
		buttonCreativeType = BUTTON_CREATIVE_TYPE_DRAWABLE;
		this.closeButtonDrawableProvider = drawableProvider;
	}
	
	/**
	 * Gets {@link CloseButtonDrawableProvider}
	 * 
	 * @return The close button drawable provider
	 */
	public CloseButtonDrawableProvider getCloseButtonDrawableProvider() {
		return this.closeButtonDrawableProvider;
	}
	
	/**
	 * A serializable CloseButtonProvider.
	 * 
	 * SDK calls the {@link CloseButtonDrawableProvider#provideDrawableFor(CloseButtonDrawableDensity)} to obtain a drawable instance for a certain
	 * {@link CloseButtonDrawableDensity} at the most appropriate time for creating the image. 
	 * 
	 * SDK will always invoke this method before drawing or loading the image.
	 * 
	 * If a drawable with matching density cannot be provided , {@link CloseButtonDrawableDensity#MDPI} should be returned.
	 * 
	 *
	 */
	public interface CloseButtonDrawableProvider extends Serializable{
		public Drawable provideDrawableFor(CloseButtonDrawableDensity density);
	}
	
	/**
	 * Counter image is used to display the elapsed time.
	 * Counter image provider extends normal drawable provider , which is used for displaying the deferred ok image 
	 * The {@link #providerCounterDrawableFor(CloseButtonDrawableDensity)} can be invoked for providing the counter image
	 *
	 */
	public interface VideoCloseButtonDrawableProvider extends CloseButtonDrawableProvider{
		public Drawable providerCounterDrawableFor(CloseButtonDrawableDensity density);
	}
}
