/*
 * Listens for connectivity broadcasts and tracks two views of the active network: an online flag
 * in networkAvailable and a label from the four NETWORK_ constants. Registering a listener starts
 * the receiver. On each broadcast, onReceive refreshes both values and notifies listeners only
 * when updateInternetAvailability reports a change. stopListeningNetworkState unregisters and
 * marks the instance destroyed, so it cannot be started again.
 */
package com.garvevo.mobilesdk.publisher.monitors;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.garvevo.mobilesdk.publisher.log.SDKLogger;

import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.atomic.AtomicBoolean;

public class NetworkMonitor extends BroadcastReceiver{
	public static final String NETWORK_UNKNOWN = "unknown";
	public static final String NETWORK_OFFLINE = "offline";
	public static final String NETWORK_CELL = "cell";
	public static final String NETWORK_WIFI = "wifi";

	private Context context;
	/**
	 * Starts false; holds the availability last stored by updateInternetAvailability and is the
	 * value listeners receive.
	 */
	private AtomicBoolean networkAvailable = new AtomicBoolean();
	/**
	 * The first updateInternetAvailability call, made in startListeningNetworkState, reports a
	 * change regardless; its result is discarded there, so listeners hear only real changes after
	 * that.
	 */
	private boolean firstCall = true;

	private CopyOnWriteArraySet<NetworkMonitorListener> networkMonitorListeners = new CopyOnWriteArraySet<NetworkMonitorListener>();
	public static interface NetworkMonitorListener{
		void onNetworkStateChanged(boolean networkAvailable);
	}

	public void registerNetworkMonitorListener(NetworkMonitorListener networkMonitorListener){
		if(isDestroyed) return;
		//make sure it is registered and receiving events.
		startListeningNetworkState();
		networkMonitorListeners.add(networkMonitorListener);
	}

	public void removeNetworkMonitorListener(NetworkMonitorListener networkMonitorListener){
		networkMonitorListeners.remove(networkMonitorListener);
	}

	private static SDKLogger LOGGER = SDKLogger.getInstance(NetworkMonitor.class);
	private boolean isRegistered = false;
	private boolean isDestroyed = false;
	private ConnectivityManager mConnectivityManager;
	/**
	 * Cached label, refreshed only by onReceive or when still null, so between broadcasts
	 * getNetworkType returns the last computed value.
	 */
	private String networkType;

	NetworkMonitor(Context context){
		this.context = context;
		mConnectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
	}

	/**
	 * Returns network type
	 * @return current network type
	 */
	public String getNetworkType(){
		if(networkType == null){
			updateNetworkType();
		}
		if(networkType == null){
			networkType =  NETWORK_UNKNOWN;
		}
		return networkType;
	}

	private void updateNetworkType(){
		LOGGER.d("Updating the network type...");
		NetworkInfo ni = mConnectivityManager.getActiveNetworkInfo();
		networkType = NETWORK_UNKNOWN;

		if (ni == null){
			networkType = NETWORK_OFFLINE;
		}else{
			// States other than UNKNOWN and DISCONNECTED, such as CONNECTED or CONNECTING, fall to
			// the type check; a type that is neither mobile nor Wi-Fi, for example Ethernet,
			// leaves the label "unknown".
			switch(ni.getState()){
				case UNKNOWN:
					networkType = NETWORK_UNKNOWN;
				break;
				case DISCONNECTED:
					networkType = NETWORK_OFFLINE;
				break;
				default:
					int type = ni.getType();
					if (type == ConnectivityManager.TYPE_MOBILE){
						networkType = NETWORK_CELL;
					}else if (type == ConnectivityManager.TYPE_WIFI){
						networkType = NETWORK_WIFI;
					}
			}
		}
		LOGGER.d("Network type: " + networkType);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		try{
			// Only a change from the last stored availability notifies listeners.
			// isDeviceConnected does not store the state, so a change it saw is still reported here.
			boolean notifyForListeners = updateInternetAvailability();
			LOGGER.d("Connectivity changed. Network available: " + networkAvailable.get());
			updateNetworkType();
			// Listeners are called synchronously on the receiver's thread; an exception from one
			// stops the rest and is logged.
			if(!networkMonitorListeners.isEmpty() && notifyForListeners){
				LOGGER.d("Notifying listeners.");
				for (final NetworkMonitorListener networkMonitorListener : networkMonitorListeners){
					networkMonitorListener.onNetworkStateChanged(networkAvailable.get());
				}
			}else{
				LOGGER.d("Skipping listeners notification, connectivity has the same state.");
			}
		}catch(Exception e){
			LOGGER.w("Exception in NetworkMonitor.", e);
		}
	}

	public synchronized void startListeningNetworkState(){
		try{
			// A second start while registered is ignored, and a start after stop is refused.
			if (!isRegistered && !isDestroyed){
				IntentFilter filter = new IntentFilter();
				filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
				context.registerReceiver(this, filter);
				// Seeds networkAvailable with the current state before any broadcast arrives,
				// using up the firstCall result.
				updateInternetAvailability();
				isRegistered = true;
				LOGGER.d("NetworkMonitor started: " + hashCode());
			}
		}catch(IllegalArgumentException e){
			LOGGER.w("Exception in NetworkMonitor.", e);
		}catch(Exception e){
			LOGGER.w("Exception in NetworkMonitor.", e);
		}
	}

	public synchronized void stopListeningNetworkState(){
		try{
			isDestroyed = true;
			if (isRegistered){
				context.unregisterReceiver(this);
				isRegistered = false;
				LOGGER.d("NetworkMonitor stopped.");
			}
		}catch(IllegalArgumentException e){
			LOGGER.w("Exception in NetworkMonitor.", e);
		}catch(Exception e){
			LOGGER.w("Exception in NetworkMonitor.", e);
		}
	}

	/**
	 * checks if the device is connected to network
	 * @return true if connected
	 */
	public boolean isDeviceConnected(){
		try{
			// Reads the live state on each call and leaves networkAvailable unchanged.
			NetworkInfo info = ((ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
			return info != null && info.isConnected();
		}catch(Exception e){
			LOGGER.w("Exception in NetworkMonitor.", e);
			return false;
		}
	}
	
	/**
	 * checks to see network availability and set networkAvailable flag accordingly
	 * @return true, if the state has been changed or on the first call, false otherwise
	 */
	private boolean updateInternetAvailability(){
		try{
			boolean currentNetworkState = networkAvailable.get();
			NetworkInfo info = ((ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
			if (info != null && info.isConnected())	{
				networkAvailable.set(true);
			}else{
				networkAvailable.set(false);
			}
			// Example: stored false, now connected, so it returns true; a later broadcast that is
			// still connected compares true with true and returns false, so listeners are skipped.
			boolean returnValue = firstCall || currentNetworkState != networkAvailable.get();
			if(firstCall)
				firstCall = false;

			return returnValue;
		}catch(Exception e){
			LOGGER.w("Exception in NetworkMonitor.", e);
			// A failure reports no change, so listeners are not notified.
			return false;
		}
	}
}
