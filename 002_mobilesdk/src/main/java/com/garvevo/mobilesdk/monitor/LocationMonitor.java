/*
 * Tracks device location through the GPS and network providers and sends each provider event to
 * any number of registered listeners. The constructor decides, from the fine-location permission
 * and from which providers the system reports, which per-provider LocListener objects exist.
 * registerListener then starts them and adds the caller to a shared set. Each LocListener forwards
 * fixes, provider on/off changes and out-of-service status to one proxy, which loops over that
 * set. stopMonitor removes the updates and marks the monitor destroyed, after which
 * registerListener no longer starts anything.
 */
package com.garvevo.mobilesdk.monitor;

import android.Manifest.permission;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import com.garvevo.mobilesdk.bridge.controllers.LocationController;
import com.garvevo.mobilesdk.log.GarvevoLogger;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Monitors location services provided by GPS and Network.
 * 
 */
public class LocationMonitor {
    private static final GarvevoLogger LOGGER = GarvevoLogger.getInstance(LocationMonitor.class);
    private LocationManager locationManager;
    private boolean hasPermission = false;
    final int INTERVAL = 1000;
    private LocListener gpsLocationProvider;
    private LocListener networkLocationProvider;
    private boolean allowLocationServices = false;

    /**
     * Cteates a new LocationMonitor and auto detects if locaion services are available.
     * 
     * @param context
     *            The current Android application context, from which we need to get the system location manager.
     */
    public LocationMonitor(Context context) {
        // Without ACCESS_FINE_LOCATION no LocationManager is fetched and neither provider listener
        // is created, so startMonitor later has nothing to start.
        hasPermission = hasPermission(context);
        if (!isRegistered && !isDestroyed) {
            if (hasPermission) {
                locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
                // A provider gets a listener only if the system knows it; for example, a device
                // with no GPS provider leaves gpsLocationProvider null and only network updates
                // arrive.
                if (locationManager.getProvider(LocationManager.GPS_PROVIDER) != null) {
                    gpsLocationProvider = new LocListener(LocationManager.GPS_PROVIDER);
                }
                if (locationManager.getProvider(LocationManager.NETWORK_PROVIDER) != null) {
                    networkLocationProvider = new LocListener(LocationManager.NETWORK_PROVIDER);
                }
                // Set whenever the permission is held, even if neither provider exists.
                allowLocationServices = true;
            } else {
                allowLocationServices = false;
                LOGGER.w("Locations can not be provided to the ad container without the ACCESS_FINE_LOCATION permission.");
            }
        }
    }

    private boolean hasPermission(Context context) {
        String applicationPackage = context.getPackageName();
        PackageManager packageManager = context.getPackageManager();
        // Only the fine-location permission counts, so an app holding just coarse location is
        // treated as having none.
        boolean hasPermission = (packageManager.checkPermission(permission.ACCESS_FINE_LOCATION, applicationPackage) == PackageManager.PERMISSION_GRANTED);
        return hasPermission;
    }

    /**
     * Register a listener for listening to location state changed.
     * 
     * @param monitorListener
     *            the listener
     */
    public void registerListener(LocationMonitorListener monitorListener) {
        if (!isDestroyed) {
            // The monitor is started before the listener is added, and each call asks the
            // providers for updates again.
            startMonitor();
            listeners.add(monitorListener);
        }
    }

    /**
     * Checks if location services are available
     * 
     * @return true if enabled, otherwise false
     */
    public boolean areLocationServicesAvailable() {
        return allowLocationServices;
    }

    /**
     * Remove the listener from listening the location state changed
     * 
     * @param monitorListener
     *            the listener
     */
    public void removeListener(LocationMonitorListener monitorListener) {
        // Removing a listener never stops the providers, even when the set becomes empty.
        listeners.remove(monitorListener);
    }

    /**
     * A copy-on-write set: adding the same listener twice keeps one entry, and the proxy loops
     * iterate over a snapshot, so listeners may register or remove themselves from inside a
     * callback.
     */
    private Set<LocationMonitorListener> listeners = new CopyOnWriteArraySet<LocationMonitorListener>();

    private boolean isRegistered = false;
    private boolean isDestroyed = false;


    /**
     * Starts monitoring location using two location providers.
     */
    public synchronized void startMonitor() {
        // Any exception from a provider request, such as a SecurityException, is logged and
        // swallowed, and isRegistered stays as set by whichever providers started before it.
        try {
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
            LOGGER.w("Exception in LocationMonitor.", e);
        }
    }

    /**
     * Stops monitoring location.
     */
    public synchronized void stopMonitor() {
        try {
            // Marked destroyed even when nothing was registered, so registerListener never
            // restarts this instance again; the listener set is kept.
            isDestroyed = true;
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
            LOGGER.w("Exception in LocationMonitor.", e);
        }
    }

    /**
     * Single fan-out point: every LocListener calls into this, and each event reaches the
     * listeners in set order on the thread that runs the provider callback.
     */
    private LocationMonitorListener proxy = new LocationMonitorListener() {

        @Override
        public void onLocationReceived(Location lastReceivedLocation) {
            for (LocationMonitorListener localLocListener : listeners) {
                localLocListener.onLocationReceived(lastReceivedLocation);
            }
        }

        @Override
        public void onLocationFailed() {
            for (LocationMonitorListener localLocListener : listeners) {
                localLocListener.onLocationFailed();
            }
        }

        @Override
        public void onProviderStateChanged(LocationController.LocationProvider provider, boolean isEnabled) {
            for (LocationMonitorListener localLocListener : listeners) {
                localLocListener.onProviderStateChanged(provider, isEnabled);
            }
        }
    };

    /**
     * Defines LocationMonitorListener interface. Classes which are interested in receive location updates should implement this interface.
     * 
     * 
     */
    public interface LocationMonitorListener {
        /**
         * Defines callback.
         * 
         * @param lastReceivedLocation
         *            is the last location fix has been reported by the location service.
         */
        void onLocationReceived(Location lastReceivedLocation);

        /**
         * Defines callback. Called when a location provider went out of service.
         */
        void onLocationFailed();

        void onProviderStateChanged(LocationController.LocationProvider provider, boolean isEnabled);
    }

    /**
     * Listens to a single location provider and forwards its events to the registered listeners.
     * 
     * 
     */
    private class LocListener implements LocationListener {
        private String provider;

        private LocListener(String provider) {
            this.provider = provider;
        }

        @Override
        public void onLocationChanged(Location location) {
            proxy.onLocationReceived(location);
        }

        @Override
        public void onProviderDisabled(String provider) {
            // The name passed in here shadows the field; any provider name containing "gps" maps
            // to GPS and every other one, such as "network", maps to NETWORK.
            if (provider.contains(LocationManager.GPS_PROVIDER)) {
                proxy.onProviderStateChanged(LocationController.LocationProvider.GPS, false);
            } else {
                proxy.onProviderStateChanged(LocationController.LocationProvider.NETWORK, false);
            }
        }

        @Override
        public void onProviderEnabled(String provider) {
            if (provider.contains(LocationManager.GPS_PROVIDER)) {
                proxy.onProviderStateChanged(LocationController.LocationProvider.GPS, true);
            } else {
                proxy.onProviderStateChanged(LocationController.LocationProvider.NETWORK, true);
            }
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
            // Only OUT_OF_SERVICE is reported; TEMPORARILY_UNAVAILABLE and AVAILABLE pass
            // silently.
            if (status == android.location.LocationProvider.OUT_OF_SERVICE) {
                proxy.onLocationFailed();
            }
        }

        public void start() {
            // A minimum time of zero and a minimum distance of zero ask for every fix the provider
            // produces.
            locationManager.requestLocationUpdates(provider, 0, 0, this);
        }

        public void stop() {
            // Removes every request made with this listener, so repeated start calls are undone by
            // one stop.
            locationManager.removeUpdates(this);
        }
    }

}
