package com.garvevo.mobilesdk.publisher.model;

/**
 *
 * The placement can be either INTERSTITIAL or INLINE. It will always be INLINE
 * for ad units that are created inside the app and INTERSTITIAL for Ad
 * interstitial acticity
 */
public enum PlacementType {

	/**
	 * Display ad unit in fullscreen
	 */
	INTERSTITIAL("interstitial"),

	/**
	 * Display ad unit inside an existing view
	 */
	INLINE("inline");

	/**
	 * This is the string getJsValue returns, for example "inline" for INLINE, and it differs from
	 * name().
	 */
	private String jsValue;

	private PlacementType(String jsValue) {
		this.jsValue = jsValue;
	}

	public String getJsValue() {
		return jsValue;
	}
}
