/*
 * Callbacks through which a video player reports errors, completion, playback changes and overlay
 * clicks or failures for an ad.
 */
package com.garvevo.mobilesdk.publisher.vast.player;

import com.garvevo.mobilesdk.publisher.vast.model.Ad;

public interface VideoPlayerListener {

    public void onError(Exception exception);

    void onVideoFinished(boolean shouldClose);

    void onPlaybackChanged(boolean isPlaying);

    void onOverlayClicked(Ad ad);

    void onOverlayFailed(Ad ad);

}
