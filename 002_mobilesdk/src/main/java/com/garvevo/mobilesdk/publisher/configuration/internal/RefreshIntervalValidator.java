package com.garvevo.mobilesdk.publisher.configuration.internal;

import com.garvevo.mobilesdk.commons.log.SDKLogger;

/**
 *
 * Validator class containing the logic for correcting to valid internal values the refresh interval set by the user.
 *
 */
public class RefreshIntervalValidator {
    private static final SDKLogger LOGGER = SDKLogger.getInstance(RefreshIntervalValidator.class);
    public static final int DEFAULT_REFRESH_INTERVAL = 30;
    public static final int DISABLE_REFRESH = 0;
    public static final int MINIMUM_REFRESH_INTERVAL = 5;
    public static final int MAXIMUM_REFRESH_INTERVAL = 60 * 60;

    /**
     * Input is in seconds (the default is scaled by 1000 elsewhere). Examples: null gives 30, 3
     * gives 5, 4000 gives 3600, -1 gives 0. Zero passes through unchanged and equals
     * DISABLE_REFRESH, so 0 turns refresh off.
     */
    public int getRefreshIntervalFor(Integer receivedValue) {
        if (receivedValue == null) {
            //Value not set by the user.
            LOGGER.w("Null value for the refresh interval. Using the default value:" + DEFAULT_REFRESH_INTERVAL);
            return DEFAULT_REFRESH_INTERVAL;
        }

        // The "> 0" bound keeps 0 and negative values out of the minimum clamp; they are handled
        // further down.
        if (receivedValue < MINIMUM_REFRESH_INTERVAL && receivedValue > 0) {
            //Set the minimum value.
            LOGGER.w("Too small value for the refresh interval. Using the minimum value: " + MINIMUM_REFRESH_INTERVAL);
            return MINIMUM_REFRESH_INTERVAL;
        }

        if (receivedValue > MAXIMUM_REFRESH_INTERVAL) {
            //Set the maximum value.
            LOGGER.w("Too big value for the refresh interval. Using the maximum value: " + MAXIMUM_REFRESH_INTERVAL);
            return MAXIMUM_REFRESH_INTERVAL;
        }

        if (receivedValue < 0) {
            //Negative value, disable the refresh.
            LOGGER.w("Negative value for the refresh interval. Disabling refresh. ");
            return DISABLE_REFRESH;
        }

        return receivedValue;
    }

}
