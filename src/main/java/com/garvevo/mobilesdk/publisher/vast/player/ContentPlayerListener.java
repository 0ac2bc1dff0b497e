/*
 * Video player callbacks plus a signal when the mid-roll point arrives.
 */
package com.garvevo.mobilesdk.publisher.vast.player;

public interface ContentPlayerListener extends VideoPlayerListener {

    void onMidrollStartTimeReached();

}
