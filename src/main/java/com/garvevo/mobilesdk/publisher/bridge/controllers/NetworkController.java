/*
 * Gives the ad's script the device's network type and sends it again on each connectivity change.
 * The ACCESS_NETWORK_STATE permission is checked once, in the constructor. Without it, getNetwork
 * fires an error event for getNetwork and returns null, and starting or stopping the listener does
 * nothing. With it, the listener registered with the shared NetworkMonitor calls
 * onConnectionChanged. That method reads the type through getNetwork and injects it through the
 * bridge.
 */
package com.garvevo.mobilesdk.publisher.bridge.controllers;

import android.content.Context;
import android.content.pm.PackageManager;

import com.garvevo.mobilesdk.publisher.bridge.JSBridgeInjectionBuilder;
import com.garvevo.mobilesdk.publisher.bridge.js.JavaScriptLibrary;
import com.garvevo.mobilesdk.publisher.log.SDKLogger;
import com.garvevo.mobilesdk.publisher.monitors.DeviceMonitors;
import com.garvevo.mobilesdk.publisher.monitors.NetworkMonitor;
import com.garvevo.mobilesdk.publisher.view.internal.RichMediaViewCallback;

public class NetworkController extends Controller {
    
    private DeviceMonitors monitors;
    
    private static final SDKLogger log = SDKLogger.getInstance(NetworkController.class);
    
    private RichMediaViewCallback richMediaViewCallback;
    
    private boolean hasPermission;
    
    public NetworkController(RichMediaViewCallback richMediaViewCallback, Context context, DeviceMonitors deviceMonitors) {
		super(context);
    	this.monitors = deviceMonitors;
		// Checked once per instance, so a permission granted after construction is not seen by
		// this controller.
		this.hasPermission = hasPermission(context);
    	this.richMediaViewCallback = richMediaViewCallback;
    }
    
    /*
     * обработка ошибки. Стучимся в коллбэк и говорим, что ошибочка вышла
     */
    public void fail() {
		log.w("Network can't be determined");
        richMediaViewCallback.injectJavaScript(JavaScriptLibrary.getFireErrorEventJS("Network cannot be identified", "getNetwork"));
    }
    
    private boolean hasPermission(Context context) {
		String packageName = context.getPackageName();
		PackageManager pm = context.getPackageManager();
		// Asks the package manager about this app's own package and treats anything but
		// PERMISSION_GRANTED as no permission.
		return pm.checkPermission(android.Manifest.permission.ACCESS_NETWORK_STATE, packageName) == PackageManager.PERMISSION_GRANTED;
    }

    public String getNetwork() {
    	// Without the permission, the script gets an error event and the caller gets null.
    	if (!hasPermission) {
    		fail();
    		return null;
    	}
    	
    	// The type string comes straight from the network monitor and is logged before it is
    	// returned.
    	String result = monitors.getNetworkMonitor().getNetworkType();
    	log.d("getNetwork: " + result);
    	return result;
    }

    public void startNetworkListener() {
    	if (!hasPermission) {
    		return;
    	}
    	// Registers the same listener object that stopNetworkListener removes.
    	monitors.getNetworkMonitor().registerNetworkMonitorListener(listener);
        log.d("MRAIDNetworkController started");
    }
    
	/**
    * Listener for Network Monitor
    */
   private NetworkMonitor.NetworkMonitorListener listener = new NetworkMonitor.NetworkMonitorListener() {
      @Override
      public void onNetworkStateChanged(boolean deviceConnected) {
          // The connected flag is not passed on; the current type is read again from the monitor
          // instead.
          onConnectionChanged();
      }
   };
   
    public void stopNetworkListener() {
    	// Mirrors startNetworkListener: without the permission nothing was registered, so there is
    	// nothing to remove.
    	if (!hasPermission) {
    		return;
    	}
    	monitors.getNetworkMonitor().removeNetworkMonitorListener(listener);
    }

    /**
     * Injects the current network type into the rich media view.
     */
    public void onConnectionChanged() {
    	
    	JSBridgeInjectionBuilder builder = jsBridgeInjectionBuilderFactory.createJsBridgeInjectionBuilder();
		// Without the permission, getNetwork has already fired the error event and passes null to
		// the builder.
		String js = builder.appendNetwork(getNetwork()).buildInjectionString();
		richMediaViewCallback.injectJavaScript(js);     	
    }
    
    
   @Override
    public void stopAllListeners() {
        stopNetworkListener();
    }

}
