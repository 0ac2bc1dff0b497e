/*
 * Maps a response string to one of three ad types by exact, case-sensitive comparison; null input
 * or an unknown string, such as "Rich", yields null instead of throwing.
 */
package com.garvevo.mobilesdk.model.internal;

public enum AdType {

	GARVEVO_SIMPLE("simple"), GARVEVO_RICH("rich"), MEDIATION("mediation");

	private String responseString;

	private AdType(String responseString) {
		this.responseString = responseString;
	}

	public static AdType getTypeForResponseString(String responseString) {
		if (responseString != null) {
			for (AdType element : AdType.values()) {
				if (responseString.equals(element.responseString)) {
					return element;
				}
			}
		}
		return null;
	}
}
