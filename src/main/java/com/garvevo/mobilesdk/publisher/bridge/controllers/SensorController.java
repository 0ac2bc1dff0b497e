/*
 * Passes motion sensor events to the ad's script. The controller registers itself as the listener
 * with a PhysicalEventsTracker built on the shared sensor monitor. Separate start and stop calls
 * turn tilt, shake and heading tracking on and off, and stopAllListeners stops them through the
 * tracker. A shake fires a shake event. Each tilt is stored and injected as x, y and z. Each
 * heading is converted from radians to whole degrees, with negative angles wrapped, before
 * injection.
 */
package com.garvevo.mobilesdk.publisher.bridge.controllers;

import android.content.Context;

import com.garvevo.mobilesdk.publisher.bridge.JSBridgeInjectionBuilder;
import com.garvevo.mobilesdk.publisher.bridge.js.JavaScriptLibrary;
import com.garvevo.mobilesdk.publisher.bridge.listeners.PhysicalEventsTracker;
import com.garvevo.mobilesdk.publisher.log.SDKLogger;
import com.garvevo.mobilesdk.publisher.monitors.DeviceMonitors;
import com.garvevo.mobilesdk.publisher.view.internal.RichMediaViewCallback;

public class SensorController extends Controller implements PhysicalEventsTracker.OnShakeChangedListener,
        PhysicalEventsTracker.OnHeadingChangedListener, PhysicalEventsTracker.OnTiltChangedListener {
    private PhysicalEventsTracker eventsTracker;

    private static final SDKLogger LOGGER = SDKLogger.getInstance(SensorController.class);

    /** последнее значение наклона по х. */
    private float mLastX = 0.0f;

    /** последнее значение наклона по у. */
    private float mLastY = 0.0f;

    /** последнее значение наклона по z. */
    private float mLastZ = 0.0f;

    final int INTERVAL = 1000;
    
    private RichMediaViewCallback richMediaViewCallback;
    
    public SensorController(RichMediaViewCallback richMediaViewCallback, Context ctx, DeviceMonitors monitors) {

        super(ctx);
        // The tracker is bound to the sensor monitor from the shared DeviceMonitors; every
        // listener start and stop in this class goes through it.
        eventsTracker = new PhysicalEventsTracker(ctx, monitors.getSensorMonitor());
        this.richMediaViewCallback = richMediaViewCallback;
    }

    public void startTiltListener() {
        // This controller is passed as the listener, so tilt readings arrive in onTilt below.
        eventsTracker.startTrackingTilt(this);
    }

    public void startShakeListener() {
        // Shake events arrive in onShake below.
        eventsTracker.startTrackingShake(this);
    }

    public void stopTiltListener() {
        eventsTracker.stopTrackingTilt();
    }

    public void stopShakeListener() {
        eventsTracker.stopTrackingShake();
    }

    public void startHeadingListener() {
        // Heading readings arrive in onHeadingChange below, given in radians.
        eventsTracker.startTrackingHeading(this);
    }

    public void stopHeadingListener() {
        eventsTracker.stopTrackingHeading();
    }

    void stop() {
    }

    // Callbacks from PhysicalEventsTracker
    @Override
    public void onShake() {
        // The event script carries no data; each shake causes one injection.
        String js = JavaScriptLibrary.getFireShakeEventJS();
        LOGGER.d("onShake: " + js);
        richMediaViewCallback.injectJavaScript(js);
    }

    @Override
    public void onTilt(float x, float y, float z) {
        // The latest tilt is kept so getTilt can report it between events.
        this.mLastX = x;
        this.mLastY = y;
        this.mLastZ = z;
		JSBridgeInjectionBuilder builder = jsBridgeInjectionBuilderFactory.createJsBridgeInjectionBuilder();
		// The raw x, y and z values are injected unchanged, without scaling or rounding.
		String js = builder.appendTilt(x, y, z).buildInjectionString();
		richMediaViewCallback.injectJavaScript(js);    	        
    }

    /**
     * Returns the current tilt.
     * 
     * @return json object of the form x,y,z
     */
    private String getTilt() {
        // this will return json object x,y,z;
        String s = "{ x : \"" + mLastX + "\", y : \"" + mLastY + "\", z : \"" + mLastZ + "\"}";
        LOGGER.d("getTilt: " + s);
        return s;
    }

    @Override
    public void onHeadingChange(float heading) {
        // 180 / Math.PI is computed in double, and the cast truncates toward zero: 1.0 rad gives
        // 57.29…, which becomes 57.
        final int value = (int) (heading * (180 / Math.PI));
        // Negative angles are wrapped by adding 360: -π/2 gives -90 and becomes 270, while π/4
        // stays 45.
        int h = (value >= 0) ? value : 360 + value;
		JSBridgeInjectionBuilder builder = jsBridgeInjectionBuilderFactory.createJsBridgeInjectionBuilder();
		String js = builder.appendHeading(h).buildInjectionString();
		richMediaViewCallback.injectJavaScript(js);    	        
    }

    /**
     * Returns the current heading of the compass
     */
    public float getHeading() {
        // Reads the tracker once for the log line and again for the return value.
        LOGGER.d("getHeading: " + eventsTracker.getHeading());
        return eventsTracker.getHeading();
    }
    
    @Override
    public void stopAllListeners() {
        // Delegates to the tracker, so tilt, shake and heading tracking stop through a single
        // call.
        eventsTracker.stopAllListeners();
    }

}
