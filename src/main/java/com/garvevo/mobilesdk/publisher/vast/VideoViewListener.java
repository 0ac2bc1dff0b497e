package com.garvevo.mobilesdk.publisher.vast;

import com.garvevo.mobilesdk.publisher.vast.model.creatives.CompanionAds;
import com.garvevo.mobilesdk.publisher.view.OpenLandingPageListener;

import java.util.List;
import java.util.Map;

/**
 * Every callback is an empty default, so subclasses override only the events they need.
 */
public abstract class VideoViewListener extends OpenLandingPageListener {

	/**
	 * Called when the ads are prepared
	 */
	public void onAdsPrepared() {

	}

	/**
	 * Called when linear ad was skipped
	 * 
	 * @param adType
	 *            The type of the ad
	 */
	public void onLinearSkipped(AdType adType) {

	}

	/**
	 * Called when linear ad has started
	 * 
	 * @param adType
	 *            The type of the ad
	 * @param companions
	 *            The collection of companions that are available for this ad
	 */
	public void onLinearAdStarted(AdType adType, List<CompanionView> companions, CompanionAds.Required required) {

	}

	/**
	 * Called when linear ad has stopped
	 * 
	 * @param adType
	 *            The type of the ad
	 */
	public void onLinearAdStopped(AdType adType) {

	}

	/**
	 * Called when no linear ad is available
	 * 
	 * @param adType
	 *            The type of the ad
	 */
	public void onLinearAdError(AdType adType) {

	}

	/**
	 * Progress callbacks do nothing unless a subclass overrides them.
	 */
	public void onAdProgressChanged(AdType adType, int currentVideoPosition, int videoDuration) {

	}

	public void onAdPodStarted(AdType adType, int podLength) {

	}

	public void onAdPodStopped(AdType adType) {

	}

	public void onAdPodProgress(AdType adType, int index, int total) {

	}

	public static final String SKIP_OFFSET_KEY = "SKIP_OFFSET";

	public static final String COMPANIONS_KEY = "COMPANIONS";
	
	public static final String COMPANIONS_REQUIRED_KEY = "COMPANIONS_REQUIRED";

	/**
	 * Called when linear ad has started
	 * 
	 * @param adType
	 *            The type of the ad
	 * @param additionalData
	 *            Hash map containing additionalData that can be useful to a publisher
	 */
	public void onLinearAdStarted(AdType adType, Map<String, Object> additionalData) {

	}

	/**
	 * By default landing pages are never intercepted, and the callback is left unused.
	 */
	@Override
	public boolean shouldInterceptLandingPageOpening(String landingPageUrl, final NonModalLandingPageHandlerCallback callback) {
		return false;
	}
}
