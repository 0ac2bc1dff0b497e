package com.garvevo.mobilesdk.monitor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.garvevo.mobilesdk.log.GarvevoLogger;

import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Monitors the network state.
 * 
 */
public class NetworkMonitor extends BroadcastReceiver {
    private Context context;
    private AtomicBoolean networkAvailable = new AtomicBoolean();
    /**
     * When true, the next refresh reports a change even if the availability is the same.
     */
    private boolean firstCall = true;
    private CopyOnWriteArraySet<NetworkMonitorListener> networkMonitorListeners = new CopyOnWriteArraySet<NetworkMonitor.NetworkMonitorListener>();

    private static GarvevoLogger LOGGER = GarvevoLogger.getInstance(NetworkMonitor.class);

    /**
     * Register a network monitor listener.
     * 
     * @param networkMonitorListener
     */
    public void registerNetworkMonitorListener(NetworkMonitorListener networkMonitorListener) {
        // Registering a listener starts the receiver on demand. After stopListeningNetworkState,
        // registrations are ignored.
        if (!isDestroyed) {
            startListeningNetworkState();
            networkMonitorListeners.add(networkMonitorListener);
        }
    }

    /**
     * Removes network monitor listener.
     * 
     * @param networkMonitorListener
     */
    public void removeNetworkMonitorListener(NetworkMonitorListener networkMonitorListener) {
        networkMonitorListeners.remove(networkMonitorListener);
    }

    /**
     * Creates new instance of NetworkMonitor class.
     * 
     * @param context
     *            of the caller.
     */
    NetworkMonitor(Context context) {
        this.context = context;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            boolean connectivityChanged = updateInternetAvailability();
            LOGGER.d("Connectivity changed. Network available: " + networkAvailable.get());
            // The stored state is refreshed even when no one is notified. Listeners hear only real
            // changes, never repeats of the same state.
            if (networkMonitorListeners.isEmpty() || !connectivityChanged) {
                LOGGER.d("Skipping listeners notification, connectivity has the same state.");
            } else {
                LOGGER.d("Notifying listeners.");
                for (Iterator<NetworkMonitorListener> iterator = networkMonitorListeners.iterator(); iterator.hasNext();) {
                    NetworkMonitorListener networkMonitorListener = iterator.next();
                    networkMonitorListener.onNetworkStateChanged(networkAvailable.get());
                }
            }
        } catch (Exception e) {
            LOGGER.w("Exception in NetworkMonitor.", e);
        }
    }

    private boolean isRegistered = false;
    private boolean isDestroyed = false;

    /**
     * Starts listening network and notifies all the monitor listeners for the changes.
     */
    public synchronized void startListeningNetworkState() {
        try {
            if (!isRegistered && !isDestroyed) {
                IntentFilter filter = new IntentFilter();
                filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
                context.registerReceiver(this, filter);
                // This primes the stored state and uses up firstCall before any listener can be
                // notified, so listeners hear only later changes.
                updateInternetAvailability();
                isRegistered = true;
                LOGGER.d("NetworkMonitor started.");
            }
        } catch (IllegalArgumentException e) {
            LOGGER.w("Exception in NetworkMonitor.", e);
        } catch (Exception e) {
            LOGGER.w("Exception in NetworkMonitor.", e);
        }
    }

    /**
     * Stops listening network state, notifications are stopped.
     */
    public synchronized void stopListeningNetworkState() {
        try {
            // This is set first, so a failed unregister still blocks any restart of this instance.
            isDestroyed = true;
            if (isRegistered) {
                context.unregisterReceiver(this);
                isRegistered = false;
                LOGGER.d("NetworkMonitor stopped.");
            }
        } catch (IllegalArgumentException e) {
            LOGGER.w("Exception in NetworkMonitor.", e);
        } catch (Exception e) {
            LOGGER.w("Exception in NetworkMonitor.", e);
        }
    }

    /**
     * Get current network state.
     * 
     * @return boolean tells if device is connected.
     */
    public boolean isDeviceConnected() {
        try {
            // This reads the current state without touching the stored state, so the broadcast
            // that follows still reports the change to listeners.
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = connectivityManager.getActiveNetworkInfo();
            return info != null && info.isConnected();
        } catch (Exception e) {
            LOGGER.w("Exception in NetworkMonitor.", e);
        }
        return false;
    }

    /**
     * Refreshes the network state.
     *
     * @return true on the first call or when the state has changed since the last call.
     */
    private boolean updateInternetAvailability() {
        try {
            boolean oldState = networkAvailable.get();
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = connectivityManager.getActiveNetworkInfo();
            // No active network (null) or a network that is not yet connected both count as
            // unavailable.
            if (info != null && info.isConnected())
                networkAvailable.set(true);
            else
                networkAvailable.set(false);

            // Example: old false and new true returns true. Old true and new true returns false,
            // except on the first call.
            boolean stateChanged = firstCall || (oldState != networkAvailable.get());

            if (firstCall) {
                firstCall = false;
            }
            return stateChanged;
        } catch (Exception e) {
            LOGGER.w("Exception in NetworkMonitor.", e);
        }
        // When an exception occurs, the result is false and firstCall is left unchanged.
        return false;
    }

    /**
     * Constructses the NetworkMonitorListener interface. Classes which would like to receive network state changed events should implement this interface.
     * 
     * 
     */
    public interface NetworkMonitorListener {
        /**
         * Defines the callback method.
         * 
         * @param newState
         *            indicates new device state.
         */
        public void onNetworkStateChanged(boolean newState);
    }
}
