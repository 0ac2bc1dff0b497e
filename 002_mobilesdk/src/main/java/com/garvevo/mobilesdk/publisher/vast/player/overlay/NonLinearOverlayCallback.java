package com.garvevo.mobilesdk.publisher.vast.player.overlay;

import com.garvevo.mobilesdk.publisher.vast.model.creatives.TrackingEventType;

/**
 * 
 * Callback for receiving events from the NonLinearOverlay
 * 
 */
public interface NonLinearOverlayCallback {
	// launch external browser
	void onExternalBrowserLaunched(NonLinearOverlay source);
	// non linear creative failed to load
	void onFailed(NonLinearOverlay source);
	// called when the non-linear ad closes.
	void onClose(NonLinearOverlay source);
	// a tracking event was reached
	void onTrackingEvent(TrackingEventType eventType, NonLinearOverlay source);
}
