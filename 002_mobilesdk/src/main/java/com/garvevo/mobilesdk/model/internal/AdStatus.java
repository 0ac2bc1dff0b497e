package com.garvevo.mobilesdk.model.internal;

/**
 * Contains possible statuses of Advertisement response.
 */
public enum AdStatus {

    /**
     * Ad request resulted with a successful ad delivery.
     */
    SUCCESS("success"),

    /**
     * Ad request resulted with a unsuccessful ad delivery and default assets are returned.
     */
    DEFAULT("default");

    /**
     * The wire value that getStatusForResponseString matches against.
     */
    private String responseString;

    private AdStatus(String responseString) {
        this.responseString = responseString;
    }

    /**
     * Returns a corresponding AdStatus enum for a given responseString.
     * @param responseString
     * @return Correspodning enum for a given string, <b>null</b> if none found;
     */
    public static AdStatus getStatusForResponseString(String responseString) {
    	// Matching is exact and case-sensitive. A null or unknown string returns null rather than
    	// throwing, so callers must handle a null status.
    	if (responseString != null) {
    		for (AdStatus status : AdStatus.values()) {
    			if (responseString.equals(status.responseString)) {
    				return status;
    			}
    		}
    	}
    	return null;
    }
}
