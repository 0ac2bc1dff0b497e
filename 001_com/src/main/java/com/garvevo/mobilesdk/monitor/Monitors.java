/*
 * Creates, starts and tears down the SDK's device monitors as one unit tied to a Context.
 * isDestroyed starts true so that the constructor's call to reload builds everything, and reload
 * then refuses to run again until destroy has set the flag back. Network, external storage and
 * orientation monitors are started inside reload, while the screen events, sensor and location
 * monitors are only constructed there. destroy stops all six in a fixed order inside one try
 * block.
 */
package com.garvevo.mobilesdk.monitor;

import android.content.Context;

import com.garvevo.mobilesdk.log.LogUtil;

public class Monitors {

	private static final LogUtil LOGGER = LogUtil.getInstance(Monitors.class);

	private ExternalStorageMonitor externalStorageMonitor;
	/**
	 * Starts true, not false, so the first reload from the constructor is not skipped.
	 */
	private boolean isDestroyed = true;
	private LocationMonitor locationMonitor;
	private NetworkMonitor networkMonitor;
	private OrientationChangeMonitor orientationChangeMonitor;
	private ScreenEventsMonitor screenEventsMonitor;
	private SensorMonitor sensorMonitor;

	/**
	 * Creates {@link Monitors}.
	 * 
	 * @param context
	 *            The {@link Context} to be used to create monitors.
	 */
	public Monitors(Context context) {
		reload(context);
	}

	public void destroy() {
		try {
			isDestroyed = true;
			LOGGER.d("All Monitors stopping.");

			// One catch covers every stop call, so an exception from, for example,
			// screenEventsMonitor skips the sensor and location stop calls after it.
			networkMonitor.stopListeningNetworkState();
			externalStorageMonitor.stopWatchingExternalStorage();
			orientationChangeMonitor.stopMonitor();
			screenEventsMonitor.stopMonitor();
			sensorMonitor.stopMonitors();
			locationMonitor.stopMonitor();

			LOGGER.d("All Monitors stopped.");
		} catch (Exception e) {
			LOGGER.e("Failed to destroy monitors.", e);
		}
	}

	public ExternalStorageMonitor getExternalStorageMonitor() {
		return externalStorageMonitor;
	}

	public LocationMonitor getLocationMonitor() {
		return locationMonitor;
	}

	public NetworkMonitor getNetworkMonitor() {
		return networkMonitor;
	}

	public OrientationChangeMonitor getOrientationChangeMonitor() {
		return orientationChangeMonitor;
	}

	public ScreenEventsMonitor getScreenEventsMonitor() {
		return screenEventsMonitor;
	}

	public SensorMonitor getSensorMonitor() {
		return sensorMonitor;
	}

	/**
	 * Reloads {@link Monitors} for a new {@link Context}.
	 * 
	 * @param context
	 *            The {@link Context} to be used to reload monitors.
	 */
	public void reload(Context context) {
		// Calling reload while the monitors are live is a no-op, so switching to a new Context
		// needs destroy first.
		if (!isDestroyed) {
			return;
		}

		try {
			// Cleared before construction, so if any constructor throws, the monitors built before
			// it hold new instances, the rest keep their previous values, and isDestroyed stays
			// false.
			isDestroyed = false;
			LOGGER.d("All monitors initializing.");

			networkMonitor = new NetworkMonitor(context);
			networkMonitor.startListeningNetworkState();
			externalStorageMonitor = new ExternalStorageMonitor(context);
			externalStorageMonitor.startWatchingExternalStorage();
			orientationChangeMonitor = new OrientationChangeMonitor(context);
			orientationChangeMonitor.startMonitor();
			screenEventsMonitor = new ScreenEventsMonitor(context);
			sensorMonitor = new SensorMonitor(context);
			locationMonitor = new LocationMonitor(context);

			LOGGER.d("All monitors initialized.");
		} catch (Exception e) {
			LOGGER.e("Failed to initialize monitors.", e);
		}
	}
}
