/*
 * Gates access to the device location on the configuration's location flag, starting or stopping
 * the monitor whenever a configuration is applied.
 */
package com.garvevo.mobilesdk.analytics.location;

import android.location.Location;

import com.garvevo.mobilesdk.analytics.configuration.GarvevoMobileAnalyticsConfiguration;
import com.garvevo.mobilesdk.commons.monitors.LocationMonitor;

public class LocationProvider {

	private LocationMonitor locationMonitor;
	private GarvevoMobileAnalyticsConfiguration config;

	public LocationProvider(GarvevoMobileAnalyticsConfiguration config,
			LocationMonitor locationMonitor) {
		super();

		this.locationMonitor = locationMonitor;

		setConfiguration(config);
	}

	/**
	 * Also called from the constructor, so the monitor is started or stopped as soon as the
	 * provider exists; config must not be null.
	 */
	public void setConfiguration(GarvevoMobileAnalyticsConfiguration config) {
		this.config = config;

		if (config.isLocationEnabled()) {
			locationMonitor.startNetworkLocation();
		} else {
			locationMonitor.stopMonitor();
		}
	}

	public Location getLocation() {
		if (config.isLocationEnabled()) {
			return locationMonitor.getLastKnownLocation();
		} else {
			return null;
		}
	}
}
