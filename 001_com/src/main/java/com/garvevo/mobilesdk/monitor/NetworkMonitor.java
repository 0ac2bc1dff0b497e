/*
 * Tracks whether the device has a connected active network by listening for connectivity
 * broadcasts, and tells registered listeners only when that connected flag flips. The receiver
 * registers itself when the first listener is added or when start is called. Every check of the
 * system's active network goes through one private method, which updates the shared flag and
 * reports whether the reading is new. Once stopped, the instance cannot be started again and takes
 * no new listeners.
 */
package com.garvevo.mobilesdk.monitor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.garvevo.mobilesdk.log.LogUtil;

import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.atomic.AtomicBoolean;

public class NetworkMonitor extends BroadcastReceiver {
    private static LogUtil LOGGER = LogUtil.getInstance(NetworkMonitor.class);
    /**
     * Last connectivity reading; it is refreshed before every read and passed to listeners.
     */
    private AtomicBoolean networkAvailable = new AtomicBoolean();
    /**
     * True until the first refresh, so the very first reading counts as new even if it matches the
     * default false.
     */
    private boolean firstCall = true;
    private CopyOnWriteArraySet<NetworkMonitorListener> networkMonitorListeners = new CopyOnWriteArraySet<>();
    private Context context;
    private boolean isRegistered = false;
    private boolean isDestroyed = false;

    NetworkMonitor(Context context) {
        this.context = context;
    }

    /**
     * Queries the active network, stores whether it is connected, and returns true on the first
     * call or when the flag differs from the previous reading. For example, a reading of false
     * then true returns true, while true then true returns false. Failures are logged and return
     * false, leaving the flag unchanged.
     */
    private boolean updateInternetAvailability() {
        try {
            boolean prevState = networkAvailable.get();
            ConnectivityManager connSvc = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo ni = connSvc.getActiveNetworkInfo();
            if (ni != null && ni.isConnected())
                networkAvailable.set(true);
            else
                networkAvailable.set(false);

            boolean isFirstCallForThisCurrentState = false;
            if (firstCall || prevState != networkAvailable.get()) {
                isFirstCallForThisCurrentState = true;
            }
            if (firstCall == true) {
                firstCall = false;
            }
            return isFirstCallForThisCurrentState;
        } catch (Exception ex) {
            LOGGER.e("Exception in NetworkMonitor.", ex);
        }
        return false;
    }

    /**
     * Refreshing here also moves the stored state forward, so a change seen by this call is not
     * reported again by the next broadcast.
     */
    public boolean isDeviceConnected() {
        try {
            updateInternetAvailability();
            return networkAvailable.get();
        } catch (Exception ex) {
            LOGGER.e("Exception in NetworkMonitor.", ex);
        }
        return false;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            boolean isFirstStateForConnectivityChange = updateInternetAvailability();
            LOGGER.d("Connectivity changed. Network available: " + networkAvailable.get());
            // Listeners hear only transitions; repeated broadcasts carrying the same state fall
            // through to the skip branch.
            if (!networkMonitorListeners.isEmpty() && isFirstStateForConnectivityChange) {
                LOGGER.d("Notifying listeners.");
                for (NetworkMonitorListener listener : networkMonitorListeners) {
                    listener.onNetworkStateChanged(networkAvailable.get());
                }
            } else {
                LOGGER.d("Skipping listeners notification, connectivity has the same state.");
            }
        } catch (Exception ex) {
            LOGGER.e("Exception in NetworkMonitor.", ex);
        }
    }

    public void registerNetworkMonitorListener(NetworkMonitorListener networkMonitorListener) {
        if (!isDestroyed) {
            startListeningNetworkState();
            networkMonitorListeners.add(networkMonitorListener);
        }
    }

    public void removeNetworkMonitorListener(NetworkMonitorListener networkMonitorListener) {
        networkMonitorListeners.remove(networkMonitorListener);
    }

    public void startListeningNetworkState() {
        try {
            if (!isRegistered && !isDestroyed) {
                IntentFilter filter = new IntentFilter();
                filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
                context.registerReceiver(this, filter);
                // Records the state at registration, so later broadcasts are compared against it
                // rather than against the default.
                updateInternetAvailability();
                isRegistered = true;
                LOGGER.d("NetworkMonitor started.");
            }
        } catch (Exception ex) {
            LOGGER.e("Exception in NetworkMonitor.", ex);
        }
    }

    public void stopListeningNetworkState() {
        try {
            // Set before unregistering, so a stopped monitor refuses restarts and new listeners
            // even if unregistering throws.
            isDestroyed = true;
            if (isRegistered) {
                context.unregisterReceiver(this);
                isRegistered = false;
                LOGGER.d("NetworkMonitor stopped.");
            }
        } catch (Exception ex) {
            LOGGER.e("Failed to stop listening to network state.", ex);
        }
    }

    public interface NetworkMonitorListener {
        void onNetworkStateChanged(boolean connected);
    }
}
