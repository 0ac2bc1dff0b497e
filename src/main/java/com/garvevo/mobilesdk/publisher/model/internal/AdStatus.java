package com.garvevo.mobilesdk.publisher.model.internal;

/**
 * Enum to define success/default status of ad.
 */
public enum AdStatus {

	SUCCESS("success"), DEFAULT("default");

	private String responseString;

	private AdStatus(String responseString) {
		this.responseString = responseString;
	}

	/**
	 * Return ad status on the basis of response string received from ad server.
	 * 
	 * @param response
	 * @return
	 */
	public static AdStatus getStatusForResponseString(String response) {

		// The match is exact and case-sensitive. Null or any other string, for example "Success",
		// returns null rather than throwing.
		if (response != null) {
			for (AdStatus adStatus : AdStatus.values()) {
				if (response.equals(adStatus.responseString)) {
					return adStatus;
				}
			}
		}
		return null;
	}

}
