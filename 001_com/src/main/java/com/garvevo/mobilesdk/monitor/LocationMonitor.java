/*
 * Tracks device location by wrapping LocationManager updates from the GPS and network providers
 * and passing each event on to registered listeners. The constructor checks ACCESS_FINE_LOCATION
 * and creates a LocListener only for providers the manager reports; without the permission none
 * are created and areLocationServicesAvailable returns false. registerListener starts the
 * providers and adds the listener, and every LocListener callback goes through the proxy, which
 * loops over the listener set. stopMonitor marks the monitor destroyed, after which
 * registerListener does nothing.
 */
package com.garvevo.mobilesdk.monitor;

import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import com.garvevo.mobilesdk.log.LogUtil;
import com.garvevo.mobilesdk.mraid.MRAIDLocationController;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class LocationMonitor {
	private static final LogUtil LOGGER = LogUtil.getInstance(LocationMonitor.class);

	final int INTERVAL = 1000;

	/**
	 * True only when the constructor found the permission granted; never changed afterwards.
	 */
	private boolean allowLocationServices = false;
	private Context context;
	private LocListener gpsLocationProvider;
	private boolean hasPermission = false;
	private boolean isDestroyed = false;
	private boolean isRegistered = false;
	/**
	 * Copy-on-write, so the proxy iterates over a snapshot and listeners can be added or removed
	 * during a dispatch without a ConcurrentModificationException; adding the same listener twice
	 * keeps one entry.
	 */
	private Set<LocationMonitorListener> listeners = new CopyOnWriteArraySet<LocationMonitorListener>();
	private LocationManager locationManager;
	private LocListener networkLocationProvider;
	/**
	 * The single internal listener that both LocListeners call; it forwards each callback to every
	 * registered listener in turn.
	 */
	private LocationMonitorListener proxy = new LocationMonitorListener() {

		@Override
		public void onLocationFailed() {
			for (LocationMonitorListener listener : listeners) {
				listener.onLocationFailed();
			}
		}

		@Override
		public void onLocationReceived(final Location location) {
			for (LocationMonitorListener listener : listeners) {
				listener.onLocationReceived(location);
			}
		}

		@Override
		public void onProviderStateChanged(final MRAIDLocationController.LocationProvider provider, final boolean isAvailable) {
			for (LocationMonitorListener listener : listeners) {
				listener.onProviderStateChanged(provider, isAvailable);
			}
		}
	};

	/**
	 * @param context
	 * 				The {@link Context} used to access location services.
	 */
	public LocationMonitor(Context context) {
		this.context = context;
		hasPermission = hasPermission(context);
		if (!isRegistered && !isDestroyed) {
			if (!hasPermission) {
				allowLocationServices = false;
				LOGGER.w("Locations can not be provided to the ad container without the ACCESS_FINE_LOCATION permission.");
			} else {
				locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
				// getProvider returns null when the device lacks that provider, leaving its
				// LocListener null so startMonitor and stopMonitor skip it.
				if (locationManager.getProvider(LocationManager.GPS_PROVIDER) != null) {
					gpsLocationProvider = new LocListener(LocationManager.GPS_PROVIDER);
				}
				if (locationManager.getProvider(LocationManager.NETWORK_PROVIDER) != null) {
					networkLocationProvider = new LocListener(LocationManager.NETWORK_PROVIDER);
				}
				// Set to true once the permission holds, even if neither provider exists.
				allowLocationServices = true;
			}
		}
	}

	private boolean hasPermission(final Context context) {
		String packageName = context.getPackageName();
		// Only PERMISSION_GRANTED for this app's own package counts; any other answer means no
		// permission.
		if (context.getPackageManager().checkPermission(android.Manifest.permission.ACCESS_FINE_LOCATION, packageName) == PackageManager.PERMISSION_GRANTED) {
			return true;
		}

		return false;
	}

	/**
	 * Checks is SDK support Location services?
	 *
	 * @return True, if the ACCESS_FINE_LOCATION permission is granted.
	 * False, if the ACCESS_FINE_LOCATION permission is not granted.
	 */
	public boolean areLocationServicesAvailable() {
		return allowLocationServices;
	}

	/**
	 * Register {@link LocationMonitorListener} to
	 * always get latest information (Changes in settings,
	 * current location)
	 *
	 * @param listener
	 * 				 {@link LocationMonitorListener} instance
	 */
	public void registerListener(final LocationMonitorListener listener) {
		// startMonitor runs on every registration, not only the first, so each call requests
		// updates again from each present provider.
		if (!isDestroyed) {
			startMonitor();
			listeners.add(listener);
		}
	}

	/**
	 * Remove {@link LocationMonitorListener}.
	 *
	 * @param listener
	 * 				 {@link LocationMonitorListener} instance
	 */
	public void removeListener(final LocationMonitorListener listener) {
		// Removing the last listener does not stop the providers; only stopMonitor does.
		listeners.remove(listener);
	}

	/**
	 * Starts location monitor.
	 */
	public void startMonitor() {
		try {
			// isRegistered becomes true if at least one provider exists; with neither, nothing is
			// requested and nothing is logged.
			if (gpsLocationProvider != null) {
				gpsLocationProvider.start();
				isRegistered = true;
			}
			if (networkLocationProvider != null) {
				networkLocationProvider.start();
				isRegistered = true;
			}

			if (isRegistered) {
				LOGGER.d("LocationMonitor started.");
			}
		} catch (Exception e) {
			LOGGER.e("Exception in LocationMonitor.", e);
		}
	}

	/**
	 * Stops location monitor.
	 */
	public void stopMonitor() {
		try {
			// Set first and never cleared, so after this call registerListener is ignored while
			// removeListener still works.
			isDestroyed = true;
			// If no provider was started, isRegistered is false and removeUpdates is not called.
			if (isRegistered) {
				isRegistered = false;
				if (gpsLocationProvider != null) {
					gpsLocationProvider.stop();
				}
				if (networkLocationProvider != null) {
					networkLocationProvider.stop();
				}
				LOGGER.d("LocationMonitor stopped.");
			}
		} catch (Exception e) {
			LOGGER.e("Exception in LocationMonitor.", e);
		}
	}

	/**
	 * Bound to one provider name; turns LocationListener callbacks into LocationMonitorListener
	 * calls on the proxy.
	 */
	private class LocListener implements LocationListener {

		private String provider;

		private LocListener(final String provider) {
			this.provider = provider;
		}

		@Override
		public void onLocationChanged(final Location location) {
			proxy.onLocationReceived(location);
		}

		@Override
		public void onProviderDisabled(final String provider) {
			// A provider name containing "gps" is reported as GPS; every other name is reported as
			// NETWORK.
			if (provider.contains(LocationManager.GPS_PROVIDER)) {
				proxy.onProviderStateChanged(MRAIDLocationController.LocationProvider.GPS, false);
			} else {
				proxy.onProviderStateChanged(MRAIDLocationController.LocationProvider.NETWORK, false);
			}
		}

		@Override
		public void onProviderEnabled(final String provider) {
			if (provider.contains(LocationManager.GPS_PROVIDER)) {
				proxy.onProviderStateChanged(MRAIDLocationController.LocationProvider.GPS, true);
			} else {
				proxy.onProviderStateChanged(MRAIDLocationController.LocationProvider.NETWORK, true);
			}
		}

		@Override
		public void onStatusChanged(final String provider, final int status, final Bundle extras) {
			// Only OUT_OF_SERVICE triggers onLocationFailed; every other status is ignored.
			if (status == android.location.LocationProvider.OUT_OF_SERVICE) {
				proxy.onLocationFailed();
			}
		}

		public void start() {
			// Zero minimum time and zero minimum distance, so updates arrive as often as the
			// provider produces them.
			locationManager.requestLocationUpdates(provider, 0, 0, this);
		}

		public void stop() {
			// Removes this listener from the manager for every provider it was requested on.
			locationManager.removeUpdates(this);
		}
	}

	/**
	 * Interface for callbacks on listener.
	 */
	public interface LocationMonitorListener {

		public void onLocationFailed();

		public void onLocationReceived(Location location);

		public void onProviderStateChanged(final MRAIDLocationController.LocationProvider provider, final boolean isAvailable);
	}
}
