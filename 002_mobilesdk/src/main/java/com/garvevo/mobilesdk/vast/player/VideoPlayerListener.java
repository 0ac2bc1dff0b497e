/*
 * Callbacks that a video player sends to its host: playback progress, elapsed time, errors,
 * fullscreen and playback changes, impressions, and overlay clicks, tracking and failures.
 */
package com.garvevo.mobilesdk.vast.player;

import com.garvevo.mobilesdk.vast.model.Ad;
import com.garvevo.mobilesdk.vast.model.creatives.TrackingEventType;

public interface VideoPlayerListener {
	void onProgressChanged(VideoProgress videoProgress);

	void onError(Exception error);

	void onFullscreenStateChanged(boolean fullscreen);

	void onImpression();

	void onPlaybackChanged(boolean active, boolean resumed);

	void onOverlayClicked(Ad ad);

	void onOverlayTrackingEvent(TrackingEventType type, Ad ad);

	void onOverlayFailed(Ad ad);

	void onElapsedTimeChanged(int ms);
}
