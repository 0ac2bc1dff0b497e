package com.garvevo.mobilesdk.publisher.model.internal;

/**
 * Enum to define type of ad.
 */
public enum AdType {

	GARVEVO_SIMPLE("simple"), GARVEVO_RICH("rich"), MEDIATION("mediation"), ORMMA(
			"ormma"), MRAID("mraid");

	private String responseString;

	private AdType(String responseString) {
		this.responseString = responseString;
	}

	/**
	 * Return ad type on the basis of response string received from ad server.
	 * 
	 * @param response
	 * @return
	 */
	public static AdType getTypeForResponseString(String response) {

		// The match is exact and case-sensitive against the lowercase strings. Null or a string
		// like "MRAID" returns null, so a caller can get no type.
		if (response != null) {
			for (AdType adType : AdType.values()) {
				if (response.equals(adType.responseString)) {
					return adType;
				}
			}
		}
		return null;
	}

}
