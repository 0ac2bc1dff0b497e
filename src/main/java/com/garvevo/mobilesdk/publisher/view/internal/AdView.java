package com.garvevo.mobilesdk.publisher.view.internal;

import android.view.ViewGroup;

import com.garvevo.mobilesdk.publisher.model.AdAnimation;
import com.garvevo.mobilesdk.publisher.model.internal.Ad;
import com.garvevo.mobilesdk.publisher.model.internal.AdStatus;
import com.garvevo.mobilesdk.publisher.model.internal.AdType;

/**
 * this view interface is used to get a reference of a loaded ad
 */
public interface AdView {

	/**
	 * Sets the AdViewCallback of the ad view.
	 * 
	 * @param adViewCallback The callback.
	 */
	public void setAdViewCallback(AdViewCallback adViewCallback);
	
	/**
	 * @return The AdViewCallback of the ad view.
	 */
	public AdViewCallback getAdViewCallback();
	
	/**
	 * Loads an Ad into the view.
     * @param maxVideoWidth The maximal video width.
	 */
	void loadContent(int maxVideoWidth);

	/**
	 * @return The Ad animation.
	 */
	public AdAnimation getAdAnimation();

	/**
	 * @return The refresh Interval for the current ad.
	 */
	public Integer getRefreshInterval();

	/**
	 * @return {@link AdStatus} of the Ad.
	 */
	public AdStatus getAdStatus();

	/**
	 * @return The {@link AdType}.
	 */
	public AdType getAdType();

	/**
	 * @return The ad of the ad view.
	 */
	public Ad getAd();

	/**
	 * Sets whether the ad view is viewable.
	 * 
	 * @param viewable
	 *            Flag to indicate if the ad view is viewable.
	 */
	public void setViewable(boolean viewable);

	/**
	 * @return True if the ad view is viewable, false otherwise.
	 */
	public boolean isViewable();

	/**
	 * Inform the ad view that it was added to the parent layout so that it can
	 * start to layout itself.
	 * 
	 * @param parent
	 *            The parent layout.
	 */
	public void onAddedToParent(ViewGroup parent);

	/**
	 * @param enabled The ad view does not dispatch clicks if this option is set to false.
	 */
	public void setClickingEnabled(boolean enabled);

	/**
	 * @param enabled The ad view does not expand upon user interaction if this option is set to false.
	 */
	public void setExpandingEnabled(boolean enabled);

	/**
	 * Refresh ad to be displayed.
	 * 
	 * @param ad
	 *            to be displayed.
	 */
	public void refresh(Ad ad);

	/**
	 * Informs the ad view where in the view hierarchy / screen it is.
	 * @param top The top position of the ad view in side its parent view.
	 * @param left The left position of the ad view in side its parent view.
	 * @param width The width of the ad view in side its parent view.
	 * @param height The height of the ad view in side its parent view.
	 */
	void onContainerPositionChanged(int top, int left, int width, int height);

    /**
     * Dismiss the {@link AdView} and free contained assets.
     */
    public void dismiss();

	/**
	 * Dispatches a click to the ad view.
	 */
	public boolean dispatchClick();

	/**
	 * Enables or disables hardware acceleration of the component managed by the ad view.
	 *
	 * @param enables {@code true} if hardware acceleration is enabled, else {@code false}
	 */
	public void setHardwareAccelerationEnabled(boolean enables);
}
