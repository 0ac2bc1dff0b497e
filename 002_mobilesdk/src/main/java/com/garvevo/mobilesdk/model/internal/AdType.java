package com.garvevo.mobilesdk.model.internal;

/**
 * Represents list of possible ad types.
 */
public enum AdType {

    /**
     * Represents simple type ad.
     */
    GARVEVO_SIMPLE("simple"),

    /**
     * Represents rich-media type ad.
     */
    GARVEVO_RICH("rich"),

    /**
     * Represents mediation ad.
     */
    MEDIATION("mediation"),

    /**
     * Represents ORMMA ad.
     */
    ORMMA("ormma"),

    /**
     * Represents MRAID ad.
     */
    MRAID("mraid");

    /**
     * The wire value that getTypeForResponseString matches against.
     */
    private String responseString;

    private AdType(String responseString) {
        this.responseString = responseString;
    }

    /**
     * Returns a corresponding AdType enum for a given responseString.
     * @param responseString
     * @return Correspodning enum for a given string, <b>null</b> if none found;
     */
    public static AdType getTypeForResponseString(String responseString) {
    	// Matching is exact and case-sensitive, so "Rich" or an unlisted type returns null rather
    	// than throwing, and so does a null input.
    	if (responseString != null) {
    		for (AdType status : AdType.values()) {
    			if (responseString.equals(status.responseString)) {
    				return status;
    			}
    		}
    	}
    	return null;
    }
}
