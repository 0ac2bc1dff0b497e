/*
 * Pairs two ad settings, refresh interval and animation type, with HTTP header names returned by
 * getHTTPHeaderName.
 */
package com.garvevo.mobilesdk.model.internal;

enum AdHeaders {
	REFRESH_INTERVAL("X-Refresh-Interval"), ANIMATION_TYPE("X-Animation-Type");

	private String httpHeaderName;

	private AdHeaders(final String httpHeaderName) {
		this.httpHeaderName = httpHeaderName;
	}

	public String getHTTPHeaderName() {
		return httpHeaderName;
	}
}
