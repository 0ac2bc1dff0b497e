/*
 * Converts a response string into a status by exact, case-sensitive match on each constant's text;
 * null or unmatched input, such as "Success", returns null.
 */
package com.garvevo.mobilesdk.model.internal;

public enum AdStatus {

	SUCCESS("success"), DEFAULT("default");

	private String responseString;

	private AdStatus(String responseString) {
		this.responseString = responseString;
	}

	public static AdStatus getStatusForResponseString(String responseString) {
		if (responseString != null) {
			for (AdStatus element : AdStatus.values()) {
				if (responseString.equals(element.responseString)) {
					return element;
				}
			}
		}
		return null;
	}
}
