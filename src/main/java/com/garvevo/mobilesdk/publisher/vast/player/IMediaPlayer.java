/*
 * Basic playback controls and state queries shared by the players.
 */
package com.garvevo.mobilesdk.publisher.vast.player;

public interface IMediaPlayer {

    void play();

    void pause();

    void stop();

    boolean canPause();
    
    boolean isPlaying();
}
