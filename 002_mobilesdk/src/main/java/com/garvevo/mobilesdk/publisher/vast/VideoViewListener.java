package com.garvevo.mobilesdk.publisher.vast;

import com.garvevo.mobilesdk.publisher.view.OpenLandingPageListener;

import java.util.Map;

/**
 * Use to be notified on events when launching an ad and when the ad has been
 * clicked by the user
 */
public abstract class VideoViewListener extends OpenLandingPageListener {

   /**
    * Called when the video is ready to play and the current ad has been fetched
    */
   public void onAdsPrepared() {
   }

   /**
    * Called when a new ad starts playing
    * 
    * @param adType
    *           Type of the ad started
    * @param companions
    *           List of companion assigned to this ad
    */
   public void onLinearAdStarted(AdType adType, Map<AdType, CompanionView> companions) {
   }

   /**
    * Called when an ad stops playing
    * 
    * @param adType
    *           Type of the ad started
    */
   public void onLinearAdStopped(AdType adType) {

   }

   /**
    * Called when the amount of the ad duration watched changes
    * 
    * @param adType
    *           Type of the ad started
    * @param currentAdPositionMillis
    *           Current time in the ad in milliseconds
    * @param videoDurationMillis
    *           Duration of the video ad in milliseconds
    */
   public void onAdProgressChanged(AdType adType, int currentAdPositionMillis, int videoDurationMillis) {

   }

   /**
    * All hooks in this class default to doing nothing, so subclasses override only what they need.
    * This one always returns false and ignores the callback, leaving landing-page opening to the
    * default handling.
    */
   @Override
   public boolean shouldInterceptLandingPageOpening(String url, NonModalLandingPageHandlerCallback callback) {
      return false;
   }
}
