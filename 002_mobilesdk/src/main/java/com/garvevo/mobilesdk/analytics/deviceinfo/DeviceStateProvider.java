/*
 * Builds a DeviceState on demand by pairing the current network type and carrier with the last
 * location from LocationProvider. Constructing it also starts or stops location monitoring
 * according to the configuration, and setConfiguration switches that later.
 */
package com.garvevo.mobilesdk.analytics.deviceinfo;

import android.content.Context;
import android.location.Location;

import com.garvevo.mobilesdk.analytics.configuration.GarvevoMobileAnalyticsConfiguration;
import com.garvevo.mobilesdk.analytics.location.LocationProvider;
import com.garvevo.mobilesdk.commons.deviceinfo.DeviceInformationProvider;
import com.garvevo.mobilesdk.commons.monitors.DeviceMonitors;

public class DeviceStateProvider {

	private final LocationProvider locationProvider;
	private final DeviceInformationProvider deviceInformationProvider;

	public DeviceStateProvider(Context context,
			GarvevoMobileAnalyticsConfiguration analyticsConfiguration,
			DeviceMonitors monitors) {

		locationProvider = new LocationProvider(analyticsConfiguration,
				monitors.getLocationMonitor());

		deviceInformationProvider = new DeviceInformationProvider(context,
				monitors.getNetworkMonitor());
	}

	public DeviceState getCurrentState() {

		// Null when location is disabled in the configuration or the monitor has no fix yet; both
		// cases take the else branch.
		Location lastKnownLocation = locationProvider.getLocation();

		if (lastKnownLocation != null) {
			return new DeviceState(deviceInformationProvider.getNetworkType(),
					deviceInformationProvider.getCarrier(), true,
					lastKnownLocation.getLongitude(),
					lastKnownLocation.getLatitude());
		} else {
			// Network and carrier are still reported when no location is available.
			return new DeviceState(deviceInformationProvider.getNetworkType(),
					deviceInformationProvider.getCarrier(), false, 999, 999);
		}
	}

	public void setConfiguration(GarvevoMobileAnalyticsConfiguration config) {
		locationProvider.setConfiguration(config);
	}
}
