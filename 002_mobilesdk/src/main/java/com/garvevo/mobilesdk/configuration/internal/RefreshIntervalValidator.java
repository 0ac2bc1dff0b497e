package com.garvevo.mobilesdk.configuration.internal;

import com.garvevo.mobilesdk.log.GarvevoLogger;

/**
 * Validates the refresh interval value set for the ad view.
 * Invalid values will be adjusted.
 */
public class RefreshIntervalValidator {
	
	private static final GarvevoLogger LOGGER = GarvevoLogger.getInstance(RefreshIntervalValidator.class);	
	public static final int DISABLE_REFRESH = 0;

	public static final int DEFAULT_REFRESH_INTERVAL = 30;

	public static final int MINIMUM_REFRESH_INTERVAL = 5;

	public static final int MAXIMUM_REFRESH_INTERVAL = 3600;

	/**
	 * Returns an appropriate refresh interval value, depending on the value received as a parameter. <br>
	 * Null is an invalid value, so by default, the refresh interval will be set to the default refresh interval. <br>
	 * Zero represents a valid interval value, it actually disables refreshing, so if such a value is received, then there will be no validation process. <br>
	 * Any other value will be checked in order to see if it fits in an acceptable interval. 
	 * If the value is lesser than the minimal acceptable value, then the interval will be replaced with the minimal one.
	 * If the value is greater than the maximal acceptable value, then the interval will be replaced with the maximal one.
	 * Negative values disable refreshing.
	 * Valid values will remain unchanged 
	 * @param receivedValue value received as a parameter that has to be validated.
	 * @return valid refresh interval value.
	 * <br> 
	 */
	public int getRefreshIntervalFor(Integer receivedValue) {
		// Null maps to the default of 30.
		if(receivedValue == null){
			LOGGER.w("Null value for the refresh interval. Using the default value:" + DEFAULT_REFRESH_INTERVAL);
			return DEFAULT_REFRESH_INTERVAL;
		}
		// Only values 1 to 4 are raised, e.g. 3 becomes 5. Zero and negatives fall through to the
		// later checks.
		if(receivedValue.intValue()<MINIMUM_REFRESH_INTERVAL && receivedValue.intValue() > 0){
			LOGGER.w("Too small value for the refresh interval. Using the minimum value: "+MINIMUM_REFRESH_INTERVAL);
			return MINIMUM_REFRESH_INTERVAL;
		}
		// Values above 3600 are capped, e.g. 4000 becomes 3600.
		if(receivedValue > MAXIMUM_REFRESH_INTERVAL){
			LOGGER.w("Too big value for the refresh interval. Using the maximum value: "+MAXIMUM_REFRESH_INTERVAL);
			return MAXIMUM_REFRESH_INTERVAL;
		}if(receivedValue<DISABLE_REFRESH){
			LOGGER.w("Negative value for the refresh interval. Disabling refresh. ");
			return DISABLE_REFRESH;
		}else{
			return receivedValue;
		}
	}

}
