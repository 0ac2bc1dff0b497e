/*
 * Owns one instance of each device monitor and controls their shared lifecycle: reload builds them
 * from the application context, the getters hand them out, and destroy stops them all. A flag
 * gates reload so monitors are only rebuilt after destroy. Fresh instances are created each time
 * because each monitor refuses to restart once stopped.
 */
package com.garvevo.mobilesdk.publisher.monitors;

import android.content.Context;

import com.garvevo.mobilesdk.publisher.log.SDKLogger;

public class DeviceMonitors {
	private static final SDKLogger LOGGER = SDKLogger.getInstance(DeviceMonitors.class);
	private  NetworkMonitor networkMonitor;
	private  ExternalStorageMonitor externalStorageMonitor;
    private OrientationChangeMonitor orientationChangeMonitor;
    private  ScreenEventsMonitor screenEventsMonitor;
    private  SensorMonitor sensorMonitor;
    private LocationMonitor locationMonitor;

	/**
	 * Starts true so the constructor's reload builds the monitors; destroy sets it back to true so
	 * the next reload can run.
	 */
	private boolean isDestroyed = true;

	public DeviceMonitors(Context context) {
		reload(context);
	}

    /**
     * Does nothing while monitors are live, so repeated calls without destroy keep the same
     * instances. The flag is cleared before construction, so if a constructor throws, the later
     * monitors stay null and further reloads are skipped until destroy.
     */
    public void reload(Context context) {
        if(isDestroyed) {
            try {
                Context applicationContext = context.getApplicationContext();
                isDestroyed = false;
                LOGGER.d("All monitors initializing.");

                // Only the network, storage and orientation monitors are started here; the
                // location monitor, for one, starts on its first registerListener call.
                networkMonitor = new NetworkMonitor(applicationContext);
                networkMonitor.startListeningNetworkState();

                externalStorageMonitor = new ExternalStorageMonitor(applicationContext);
                externalStorageMonitor.startWatchingExternalStorage();

                orientationChangeMonitor = new OrientationChangeMonitor(applicationContext);
                orientationChangeMonitor.startMonitor();

                screenEventsMonitor = new ScreenEventsMonitor(applicationContext);
                sensorMonitor = new SensorMonitor(applicationContext);
                locationMonitor = new LocationMonitor(applicationContext);
                LOGGER.d("All monitors initialized.");
            }catch (Exception e) {
                LOGGER.e("Failed to initialize monitors.", e);
            }
        }
    }


    public LocationMonitor getLocationMonitor() {
        return locationMonitor;
    }


    public  NetworkMonitor getNetworkMonitor() {
        return networkMonitor;
    }

    public  ExternalStorageMonitor getExternalStorageMonitor() {
        return externalStorageMonitor;
    }

    public  OrientationChangeMonitor getOrientationChangeMonitor() {
        return orientationChangeMonitor;
    }

    public  ScreenEventsMonitor getScreenEventsMonitor() {
        return screenEventsMonitor;
    }

    public  SensorMonitor getSensorMonitor() {
        return sensorMonitor;
    }

	/**
	 * The stops run in order inside one try, so an exception from one skips those after it and is
	 * only logged.
	 */
	public void destroy() {
        try {
            isDestroyed = true;
            LOGGER.d("All monitors stopping.");
            networkMonitor.stopListeningNetworkState();
            externalStorageMonitor.stopWatchingExternalStorage();
            orientationChangeMonitor.stopMonitor();
            screenEventsMonitor.stopMonitor();
            sensorMonitor.stopMonitors();
            locationMonitor.stopMonitor();
            LOGGER.d("All monitors stopped.");
        }catch (Exception e){
            LOGGER.e("Failed to destroy monitors.", e);
        }
	}
}
