package com.garvevo.mobilesdk.publisher.bridge.controllers;

/**
 * Receives the size of the ad's image, as the ad's script reports it after
 * {@link UtilityController#getImageSize(OnImageSizeCallback)}.
 */
public interface OnImageSizeCallback {
    void onImageSize(int width, int height);
}
