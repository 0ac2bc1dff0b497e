package com.garvevo.mobilesdk.publisher;

/**
 * This enum lists the possible reasons for reporting an error.
 * 
 * @see BaseException
 * 
 */
public enum ErrorCause {
    /**
     * This means that the original cause is not known.
     */
    UNDEFINED,
    /**
     * This means that the ad was not visible during the refresh time.
     */
    BANNER_NOT_VISIBLE,
    /**
     * This means that the banner configuration is incomplete.
     */
    INCOMPLETE_CONFIGURATION,
    /**
     * This means ad wasn't received from server or cache.
     */
    AD_NOT_RECEIVED,
    /**
     * This means a default ad received because an ad is not available at the moment.
     */
    DEFAULT_AD_RECEIVED,
    /**
     * This means that there is no network connectivity. For mobile devices it may
     * also mean that the user is roaming and the app is not instructed to take advantage
     * of the roaming capabilities.
     */
    NETWORK_CONNECTION,
    /**
     * This means that there isn't enough storage space on your device.
     */
    INSUFFICIENT_STORAGE_SPACE;

}
