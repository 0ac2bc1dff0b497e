package com.garvevo.mobilesdk.configuration.internal;

import com.garvevo.mobilesdk.log.LogUtil;

/**
 * Ad Refresh Interval validator.
 * 
 */
public class RefreshIntervalValidator {
    
    /**
     * Offers logging services.
     */
    private static final LogUtil LOGGER = LogUtil.getInstance(RefreshIntervalValidator.class);

    /**
     * Minimum refresh interval.
     */
    public static final int MINIMUM_REFRESH_INTERVAL = 5;
    
    /**
     * Maximum refresh interval.
     */
    public static final int MAXIMUM_REFRESH_INTERVAL = 3600;       // 1 Hour in seconds.
    
    /**
     * Default refresh interval.
     */
    public static final int DEFAULT_REFRESH_INTERVAL = 30;          // seconds
    
    /**
     * No refresh. There will be only one call for ad.
     */
    public static final int DISABLE_REFRESH = 0;
    
    /**
     * Returns the refresh interval based on the initial value.
     * @param refreshInterval initially set value in the configuration.
     * @return valid refresh interval. This number will be in seconds.
     */
    public int getRefreshIntervalFor(Integer refreshInterval) {
        // The order of the checks matters. 1 to 4 becomes 5, above 3600 becomes 3600, and
        // negatives become 0. The small-value check excludes 0 and negatives so they reach the
        // later branches.
        if (refreshInterval == null) {
            LOGGER.w("Null value for the refresh interval. Using the default value:" + DEFAULT_REFRESH_INTERVAL);
            return DEFAULT_REFRESH_INTERVAL;
        } else if (refreshInterval < MINIMUM_REFRESH_INTERVAL && refreshInterval > DISABLE_REFRESH) {
            LOGGER.w("Too small value for the refresh interval. Using the minimum value: "
                    + MINIMUM_REFRESH_INTERVAL);
            return MINIMUM_REFRESH_INTERVAL;
        } else if (refreshInterval > MAXIMUM_REFRESH_INTERVAL) {
            LOGGER.w("Too big value for the refresh interval. Using the maximum value: "
                    + MAXIMUM_REFRESH_INTERVAL);
            return MAXIMUM_REFRESH_INTERVAL;
        } else if (refreshInterval < 0) {
            LOGGER.w("Negative value for the refresh interval. Disabling refresh. ");
            return DISABLE_REFRESH;
        } else {
            // Values 0 and 5 to 3600 pass through unchanged, and 0 means a single ad request.
            // Examples: 3 returns 5, 7200 returns 3600, -10 returns 0, and 30 stays 30.
            return refreshInterval;
        }
    }

}
