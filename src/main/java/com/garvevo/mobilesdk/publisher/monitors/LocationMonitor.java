/*
 * Tracks device location through Android's LocationManager and fans updates out to registered
 * listeners. The constructor checks location permissions and creates a LocListener for GPS and for
 * the network provider when each is permitted and present. startMonitor asks each of these to
 * request updates, and the request is posted to the main thread through a Handler. Each
 * LocListener forwards callbacks to the proxy, which relays them to every registered
 * LocationMonitorListener; fixes are also cached in a static field read by getLastKnownLocation.
 * stopMonitor removes the updates and marks the monitor destroyed, after which registerListener
 * does nothing.
 */
package com.garvevo.mobilesdk.publisher.monitors;

import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;
import android.os.Handler;

import com.garvevo.mobilesdk.publisher.BaseConfiguration;
import com.garvevo.mobilesdk.publisher.LocationFilter;
import com.garvevo.mobilesdk.publisher.location.LocationProviderType;
import com.garvevo.mobilesdk.publisher.log.SDKLogger;
import com.garvevo.mobilesdk.publisher.threading.SafeRunnable;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class LocationMonitor {
    private static final SDKLogger LOGGER = SDKLogger.getInstance(LocationMonitor.class);

    private LocationManager locationManager;
    final int INTERVAL = 1000;
    private LocListener gpsLocationProvider;
    private LocListener networkLocationProvider;
	/**
	 * True when at least one of the two location permissions is granted; it does not mean a
	 * provider listener exists.
	 */
	private boolean allowLocationServices = false;
	private Handler mainLooper;

    private boolean isRegistered = false;
    /**
     * Set by stopMonitor and never cleared, so a stopped instance ignores registerListener.
     */
    private boolean isDestroyed = false;

    /**
     * Copy-on-write set: a duplicate registration is kept once, and the proxy can iterate while
     * listeners are added or removed on other threads.
     */
    private Set<LocationMonitorListener> listeners = new CopyOnWriteArraySet<LocationMonitorListener>();

    public LocationMonitor(Context context) {
        if(isRegistered || isDestroyed) return;
        boolean fineLoc = hasFineLocationPermission(context);
        boolean coarseLocation = hasCoarseLocationPermission(context);

		if(!fineLoc && !coarseLocation) {
			allowLocationServices = false;
			LOGGER.d("Locations can not be provided to the ad container without the ACCESS_FINE_LOCATION permission.");
		} else {
			this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
			this.mainLooper = new Handler(context.getMainLooper());

            // GPS needs the fine permission and network the coarse one; a provider the device
            // lacks leaves its listener null, and startMonitor then skips it.
            if (fineLoc && locationManager.getProvider(LocationManager.GPS_PROVIDER) != null) {
                gpsLocationProvider = new LocListener(LocationManager.GPS_PROVIDER);
            }
            if (coarseLocation  && locationManager.getProvider(LocationManager.NETWORK_PROVIDER) != null) {
                networkLocationProvider =  new LocListener(LocationManager.NETWORK_PROVIDER);
            }

            allowLocationServices = true;
        }
    }

	
	private boolean hasFineLocationPermission(Context context) {
		String packageName = context.getPackageName();
		PackageManager packageManager = context.getPackageManager();
		return packageManager.checkPermission(
		android.Manifest.permission.ACCESS_FINE_LOCATION, packageName) == PackageManager.PERMISSION_GRANTED;
	}
	
	private boolean hasCoarseLocationPermission(Context context) {
		String packageName = context.getPackageName();
		PackageManager packageManager = context.getPackageManager();
		return packageManager.checkPermission(
		android.Manifest.permission.ACCESS_COARSE_LOCATION, packageName) == PackageManager.PERMISSION_GRANTED;
	}
	
	/**
	 * Registers a LocationMonitorListener
	 * @param listener the listener
	 */
	public void registerListener(LocationMonitorListener listener) {
		// Each registration calls startMonitor again, which re-posts the update requests for both
		// listeners.
		if(isDestroyed) return;
		//make sure the listeners are started to receive data	
		startMonitor();
		listeners.add(listener);
	}

    public boolean areLocationServicesAvailable() {
        return allowLocationServices;
    }
	
	/**
	 * Removes a LocationMonitorListener
	 * @param listener the listener
	 */
	public void removeListener(LocationMonitorListener listener) {
		listeners.remove(listener);
	}
	
	/**
	 * isRegistered becomes true only when at least one listener exists, so with neither provider
	 * available stopMonitor has nothing to remove.
	 */
	public synchronized void startMonitor() {
		try {
            if (gpsLocationProvider != null) {
                gpsLocationProvider.start();
                isRegistered = true;
            }
            if(networkLocationProvider != null){
                networkLocationProvider.start();
                isRegistered = true;
            }
            if(isRegistered){
                LOGGER.d("LocationMonitor started.");
            }

		} catch(Exception e){
			LOGGER.w("Exception in LocationMonitor.", e);
		}
	}

	public synchronized void stopMonitor() {
		try {
			// Set even when nothing was registered, so a monitor stopped before starting can never
			// be started through registerListener.
			isDestroyed = true;
            if(isRegistered) {
                isRegistered = false;
                if (gpsLocationProvider != null) {
                    gpsLocationProvider.stop();
                }
                if (networkLocationProvider != null) {
                      networkLocationProvider.stop();
                }
                LOGGER.d("LocationMonitor stopped.");
            }
		} catch(Exception e){
			LOGGER.w("Exception in LocationMonitor.", e);
		}
	}
	
	public interface LocationMonitorListener {
		public void onLocationReceived(Location location);
		public void onProviderStateChanged(LocationProviderType provider, boolean enabled);
		public void onLocationFailed();
	}
	
	/**
	 * One instance per provider; its provider name is used for requests unless the configured
	 * filter supplies Criteria.
	 */
	private class LocListener implements LocationListener {
		private String provider;
		/**
		 * Volatile because stop may run on another thread while the posted request runs on the
		 * main thread.
		 */
		private volatile boolean stopped = false;
		
		private LocListener(String provider) {
			this.provider = provider;
		}
		
		public void onLocationChanged(Location location) {
			proxy.onLocationReceived(location);
            // The cache is static, so every LocationMonitor instance shares the latest fix from
            // any provider.
            lastKnownLocation = location;
		}

		public void onProviderDisabled(String provider) {
			// Any provider name without "gps" is reported as NETWORK; "passive", for example,
			// would be.
			if(provider.contains("gps")) {
				proxy.onProviderStateChanged(LocationProviderType.GPS, false);
			} else {
				proxy.onProviderStateChanged(LocationProviderType.NETWORK, false);
			}
		}

		public void onProviderEnabled(String provider) {
			if(provider.contains("gps")) {
				proxy.onProviderStateChanged(LocationProviderType.GPS, true);
			} else {
				proxy.onProviderStateChanged(LocationProviderType.NETWORK, true);
			}
		}

		public void onStatusChanged(String provider, int status, Bundle extras) {
			// Only OUT_OF_SERVICE is reported; other status values are ignored.
			if(status == LocationProvider.OUT_OF_SERVICE) {
				proxy.onLocationFailed();
			}
		}

		public void start() {

			if(locationManager != null) {
				stopped = false;
				// Posting to the main-looper Handler runs the request on the main thread; with the
				// Criteria overload, the null looper means that calling thread's looper.
				mainLooper.post(new SafeRunnable() {
                    public void safeRun() {

                        LocationFilter lfilter = BaseConfiguration.getLocationFilter();

                        if (lfilter != null) {
                            LOGGER.d("Obtained location filter.");
                            long minTime = lfilter.getMinTime();
                            float minDistance = lfilter.getMinDistance();
                            Criteria criteria = lfilter.getCriteria();

                            if (criteria != null) {
                                LOGGER.d("Will apply location filter with properties: minTime, minDistance and criteria.");
                                // Android picks the provider from the Criteria here, so this
                                // listener's own provider is not used and both listeners may
                                // register with the same provider.
                                locationManager.requestLocationUpdates(minTime, minDistance, criteria, LocListener.this, null);
                            } else {
                                LOGGER.d("Will apply location filter with properties: minTime and minDistance.");
                                locationManager.requestLocationUpdates(provider, minTime, minDistance, LocListener.this);
                            }
                        } else {
                            LOGGER.d("No location filter found. Will apply default values.");
                            // Zero time and distance ask for every update the provider produces.
                            locationManager.requestLocationUpdates(provider, 0, 0, LocListener.this);
                        }
                        // Covers stop being called after start posted this runnable but before it
                        // ran: the request just made is removed at once instead of outliving stop.
                        if (stopped) {
                            locationManager.removeUpdates(LocListener.this);
                        }
                    }
                });
			}

		}
		
		public void stop() { 
			stopped = true;
			locationManager.removeUpdates(this);
		}
	}
	
	/**
	 * A single listener shared by every LocListener; it relays each callback to all registered
	 * listeners one after another.
	 */
	private LocationMonitorListener proxy = new LocationMonitorListener() {

		@Override
		public void onLocationFailed() {
			for(LocationMonitorListener listener : listeners) {
				listener.onLocationFailed(); 
			}
		}

		@Override
		public void onLocationReceived(Location location) {
			for(LocationMonitorListener listener : listeners) {
				listener.onLocationReceived(location); 
			}
		}

		@Override
		public void onProviderStateChanged(LocationProviderType provider,
                                           boolean enabled) {
			for(LocationMonitorListener listener : listeners) {
				listener.onProviderStateChanged(provider, enabled); 
			}
		}
		
	}; 

    private static Location lastKnownLocation = null;

    /**
     * Returns last known location.
     * @return Last known location object.
     */
    public Location getLastKnownLocation(){
        // Try to get the last know network location from
        // the LOCATION_SERVICE only if lastKnownLocation is null
        if(lastKnownLocation == null)
        {
            // Only the network provider's cached fix is consulted, and only while no fix has
            // arrived; once set, the cached value is returned without asking the LocationManager.
            if(locationManager != null && locationManager.getProvider(LocationManager.NETWORK_PROVIDER) != null) {
                lastKnownLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            }
        }
        return lastKnownLocation;
    }

    /**
     * Starts getting network location.
     */
    public void startNetworkLocation(){
        // Creates the network listener even when the constructor did not; start still does nothing
        // if the constructor obtained no LocationManager.
        if(networkLocationProvider== null){
            networkLocationProvider = new LocListener(LocationManager.NETWORK_PROVIDER);
        }
        networkLocationProvider.start();
        isRegistered = true;
    }
}
