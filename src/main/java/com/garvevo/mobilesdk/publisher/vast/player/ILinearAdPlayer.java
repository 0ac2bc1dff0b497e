/*
 * Contract for a linear ad player. It adds skipping, an ad event listener, and setting an ad with
 * the screen size, and it reports the chosen media file's URI.
 */
package com.garvevo.mobilesdk.publisher.vast.player;

import com.garvevo.mobilesdk.publisher.vast.model.Ad;

public interface ILinearAdPlayer extends IMediaPlayer {

    interface AdLinearPlayerListener {
        void onAdSkipped();

        void onAdCompleted();
        
        void onLandingPage(String clickThroughUrl);

        void onError(Exception cause);

        void onVideoClicked(String clickThroughUrl);

        void onAdProgressChanged(int currentDuration, int totalDuration);
    }
    
    void skip();
    
    void setAdPlayerListener(AdLinearPlayerListener adPlayerListener);
    
    void setAd(Ad ad, int screenWidth, int screenHeight);
    
    String getSelectedMediaFileUri();

}
