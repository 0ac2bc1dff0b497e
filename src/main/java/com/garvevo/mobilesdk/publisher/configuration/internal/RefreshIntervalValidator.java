/*
 * Clamps a refresh interval from the configuration into an accepted range, and logs a warning
 * whenever it replaces the value it was given.
 */
package com.garvevo.mobilesdk.publisher.configuration.internal;

import com.garvevo.mobilesdk.publisher.log.SDKLogger;

public class RefreshIntervalValidator {

	private static final SDKLogger LOGGER = SDKLogger
			.getInstance(RefreshIntervalValidator.class);

	/**
	 * Default refresh interval.
	 */
	public static final int DEFAULT_REFRESH_INTERVAL = 30;

	/**
	 * Minimum accepted refresh interval.
	 */
	public static final int MINIMUM_REFRESH_INTERVAL = 5;

	/**
	 * Maximum accepted refresh interval.
	 */
	public static final int MAXIMUM_REFRESH_INTERVAL = 3600;

	/**
	 * Value which indicates that refresh will be disabled.
	 */
	public static final int DISABLE_REFRESH = 0;

	/**
	 * The checks run in order: null gives 30, 1 to 4 rise to 5, anything above 3600 falls to 3600,
	 * and negatives give 0, which disables refresh. 0 and 5 to 3600 pass through unchanged. For
	 * example, 3 returns 5, -7 returns 0 and 0 returns 0.
	 */
	public int getRefreshIntervalFor(Integer receivedValue) {
		if (receivedValue == null) {
			LOGGER.w("Null value for the refresh interval. Using the default value:"
					+ DEFAULT_REFRESH_INTERVAL);
			return DEFAULT_REFRESH_INTERVAL;
		} else if (receivedValue < MINIMUM_REFRESH_INTERVAL && receivedValue > 0) {
			LOGGER.w("Too small value for the refresh interval. Using the minimum value: "
					+ MINIMUM_REFRESH_INTERVAL);
			return MINIMUM_REFRESH_INTERVAL;
		} else if (receivedValue > MAXIMUM_REFRESH_INTERVAL) {
			LOGGER.w("Too big value for the refresh interval. Using the maximum value: "
					+ MAXIMUM_REFRESH_INTERVAL);
			return MAXIMUM_REFRESH_INTERVAL;
		} else if (receivedValue < 0) {
			LOGGER.w("Negative value for the refresh interval. Disabling refresh. ");
			return DISABLE_REFRESH;
		} else {
			return receivedValue;
		}
	}
}
