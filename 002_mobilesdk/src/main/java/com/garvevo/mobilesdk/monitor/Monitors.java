/*
 * Owns one instance of each system monitor and ties their lifetimes together. reload builds a
 * fresh set when the group is marked destroyed. It starts the network, storage and orientation
 * monitors at once and leaves the screen, sensor and location monitors merely constructed; destroy
 * stops all six. Fresh instances are needed because the network, storage and location monitors
 * refuse to restart once stopped.
 */
package com.garvevo.mobilesdk.monitor;

import android.content.Context;

import com.garvevo.mobilesdk.log.GarvevoLogger;

/**
 * A set of system monitors.
 */
public class Monitors {

    /**
     * The logger
     */
    private static final GarvevoLogger LOGGER = GarvevoLogger.getInstance(Monitors.class);

    /** The network monitor */
    private NetworkMonitor networkMonitor;

    /** The external storage monitor */
    private ExternalStorageMonitor externalStorageMonitor;

    /** The orientation change monitor */
    private OrientationChangeMonitor orientationChangeMonitor;

    /** The screen events monitor */
    private ScreenEventsMonitor screenEventsMonitor;

    /** The sensor monitor */
    private SensorMonitor sensorMonitor;

    /** The location monitor */
    private LocationMonitor locationMonitor;


    /** The destroyed flag */
    private boolean isDestroyed = true;


    /**
     * Constructior
     *
     * @param context The context.
     */
    public Monitors(Context context) {
        reload(context);
    }

    /**
     * Reloads the monitors.
     *
     * @param context
     */
    public void reload(Context context) {
        // The flag starts true, so the constructor's call builds the set; calling reload again
        // before destroy does nothing.
        if (isDestroyed) {
            try {
                // Cleared before any monitor is built, so if a constructor or start call throws,
                // the set stays partly built and later reload calls skip it until destroy runs.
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

    /**
     * @return the locationMonitor
     */
    public LocationMonitor getLocationMonitor() {
        // After destroy and reload these getters return new objects, and references obtained
        // earlier point at stopped monitors.
        return locationMonitor;
    }

    /**
     * @return the networkMonitor
     */
    public NetworkMonitor getNetworkMonitor() {
        return networkMonitor;
    }

    /**
     * @return the externalStorageMonitor
     */
    public ExternalStorageMonitor getExternalStorageMonitor() {
        return externalStorageMonitor;
    }

    /**
     * @return the orientationChangeMonitor
     */
    public OrientationChangeMonitor getOrientationChangeMonitor() {
        return orientationChangeMonitor;
    }

    /**
     * @return the screenEventsMonitor
     */
    public ScreenEventsMonitor getScreenEventsMonitor() {
        return screenEventsMonitor;
    }

    /**
     * @return the sensorMonitor
     */
    public SensorMonitor getSensorMonitor() {
        return sensorMonitor;
    }

    /**
     * Destroys all the monitors
     */
    public void destroy() {
        try {
            // Set first so the next reload rebuilds even if a stop call below throws.
            isDestroyed = true;

            LOGGER.d("All monitors stopping.");

            // The stops run in this order inside one try block, so an exception from one,
            // including a null monitor after a failed reload, leaves the ones after it running.
            networkMonitor.stopListeningNetworkState();
            externalStorageMonitor.stopWatchingExternalStorage();
            orientationChangeMonitor.stopMonitor();
            screenEventsMonitor.stopMonitor();
            sensorMonitor.stopMonitors();
            locationMonitor.stopMonitor();

            LOGGER.d("All monitors stopped.");
        } catch (Exception e) {
            LOGGER.e("Failed to destroy monitors.", e);
        }
    }

}
