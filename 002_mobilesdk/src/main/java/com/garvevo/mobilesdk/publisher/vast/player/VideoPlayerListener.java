package com.garvevo.mobilesdk.publisher.vast.player;

import com.garvevo.mobilesdk.publisher.vast.model.Ad;
import com.garvevo.mobilesdk.publisher.vast.model.creatives.TrackingEventType;

/**
 * Video player observer.
 *
 */
public interface VideoPlayerListener {
    /**
     * Publishes active video progress state.
     */
    public void onProgressChanged(VideoProgress state);

    /**
     * Publishes underlying player error condition.
     */
    public void onError(Exception e);

    /**
     * Informs on the number of millis current playback is at, while is being played.
     */
    public void onElapsedTimeChanged(int millis, int duration);

    /**
     * Notifies playback state change.
     * @param isPlaying
     */
    public void onPlaybackChanged(boolean isPlaying, boolean isFullscreen);

    /**
     * Notifies Fullscreen state change.
     * @param isFullscreen
     */
    public void onFullscreenStateChanged(boolean isFullscreen);

    /**
     * Notifies an impression has been rendered.
     */
    public void onImpression();

    /**
     * Notifies an overlay has been clicked.
     */
    public void onOverlayClicked(Ad source);

    /**
     * Notifies an overlay has generated a tracking event.
     */
    public void onOverlayTrackingEvent(TrackingEventType trackingEvent, Ad source);

    /**
     * Notifies an overlay has failed to load.
     */
    public void onOverlayFailed(Ad source);
}
