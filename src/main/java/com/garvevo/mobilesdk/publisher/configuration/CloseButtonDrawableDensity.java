package com.garvevo.mobilesdk.publisher.configuration;

/**
 * This enum refers to the constants in {@link android.util.DisplayMetrics}
 *
 */
public enum CloseButtonDrawableDensity {
	/**
	 * The constants run from highest to lowest density. Reordering them changes their ordinal
	 * values.
	 */
	XHDPI,HDPI,MDPI,LDPI;
}
