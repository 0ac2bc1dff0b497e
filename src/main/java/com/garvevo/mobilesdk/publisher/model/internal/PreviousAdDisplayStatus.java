package com.garvevo.mobilesdk.publisher.model.internal;

/**
 * State of previous ad.
 */
public enum PreviousAdDisplayStatus {

     // Ad is successfully displayed
	 DISPLAY_SUCCESS, 
	 
	 // Failed to display ad
	 DISPLAY_ERROR, 
	 
	 // Failed to download ad
	 DOWNLOAD_ERROR, 
	 
	 // Nil status means there was no ad request is made yet
	 DISPLAY_FIRST_AD 

}
