package com.garvevo.mobilesdk.publisher.vast.controller;

/**
 * Each call acts on whichever video player is current when it is made.
 */
public interface MediaControllerListener {
    
    /**
     * Performs play action on current video player.
     * */
    void play();
    
    /**
     * Performs pause action on current video player.
     * */
    void pause();
    
    /**
     * Performs stop action on current video player.
     * */
    void stop();
}
