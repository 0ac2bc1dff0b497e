package com.garvevo.mobilesdk.publisher.vast;

/**
 * Use to be notified on events when clicking on the companion
 */
public interface CompanionViewListener {

   /**
    * Called when a landing page is about to be opened for the companion
    * @param url target url
    * @return True if you don't want the landing page to be opened in the external browser, False for default behavior. 
    */
   boolean shouldInterceptLandingPageOpening(String url);

}
