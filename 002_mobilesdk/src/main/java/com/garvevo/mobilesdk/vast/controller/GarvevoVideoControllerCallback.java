package com.garvevo.mobilesdk.vast.controller;

import com.garvevo.mobilesdk.vast.model.Ad;
import com.garvevo.mobilesdk.vast.player.AdPlayer;
import com.garvevo.mobilesdk.vast.player.VideoPlayerListener;

import java.util.List;
import java.util.Map;

/**
 * A communication interface between the {@link GarvevoVideoController} and the {@link GarvevoVideoView} hosting it.
 * 
 * <p>An implementor of this interface gets calls from the {@link GarvevoVideoController} when certain events occur,
 * e.g. the playback of the content video starts or stops</p>
 * 
 */
public interface GarvevoVideoControllerCallback {

	/**
	 * Registers a listener for the progress updates of the ads video
	 *
	 * @param listener
	 *            the listener for the ad video progress updates
	 */
	void registerAdVideoListener(AdPlayer.AdPlayerListener listener);

	/**
	 * Sets into play a vast ad.
	 */
	void switchToAd(Ad ad);

	/**
	 * Sets into play a content video.
	 */
	void switchToContent(boolean adPlayedCompletely);

	/**
	 * Registers a listener for the progress updates of the content video
	 * 
	 * @param listener
	 *            the listener for the content video progress updates
	 */
	void registerContentVideoListener(VideoPlayerListener listener);

	void playContent();

	void pauseContent();

	/**
	 * Stops the content and sets its source to the content source of the hosting {@link GarvevoVideoView}
	 */
	void stopContent();

	/**
	 * Hides the visible ad on the screen
	 */
	void stopAd();

	void playAd();
	
	/**
	 * Both values are passed together, so the time arrives even when midrolls are disabled.
	 */
	void setMidrollConfigs(boolean midrollEnabled, int midrollTime);

	void launchBrowser(String url);

	void onPrepared();

	void onCompletion();

	void onError();

	void showProgress();

	void hideProgress();

	void triggerFullscreen(boolean fullscreen);
	
	void showSkipControl(boolean visible);

	/**
	 * Each key maps to a list, so one key can carry several ads.
	 */
	void setNonLinearAds(Map<Long, List<Ad>> nonLinearAds);

	/**
	 * React upon the fullscreen state change of an ad.
	 * @param isFullscreen - true if the ad is currently in fullscreen mode
	 */
	void onAdFullscreenStateChanged(boolean isFullscreen);
}
