package com.garvevo.mobilesdk.analytics.session;

/**
 * Callback that is used to inform subscribers about the session creation and termination.
 * 
 */
public interface AnalyticsSessionCallback {

	/**
	 * Receives the id of the session that has just started.
	 */
	void onSessionStarted(String sessionId);

	void onSessionEnded(String sessionId);

}
