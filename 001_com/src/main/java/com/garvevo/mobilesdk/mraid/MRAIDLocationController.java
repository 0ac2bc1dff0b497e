/*
 * Forwards location monitor events to the MRAID creative as injected JavaScript: a received fix
 * becomes a change event carrying latitude, longitude and accuracy, and a failed fix becomes an
 * error event tagged "getLocation". GPS and network provider on/off reports are tracked in two
 * flags, and an error event is also sent when a change leaves both providers off. Events arrive
 * only between startLocationListener and stopLocationListener (or stopAllListeners), which
 * register and remove the same listener instance with the shared monitor.
 */
package com.garvevo.mobilesdk.mraid;

import android.content.Context;
import android.location.Location;

import com.garvevo.mobilesdk.log.LogUtil;
import com.garvevo.mobilesdk.monitor.LocationMonitor;
import com.garvevo.mobilesdk.monitor.Monitors;
import com.garvevo.mobilesdk.mraid.js.MRAIDJavaScriptLibrary;
import com.garvevo.mobilesdk.view.internal.MRAIDViewCallback;

/**
 * This class specifies the geographic location of the device.
 */
public class MRAIDLocationController extends MRAIDController {

    private static final LogUtil log = LogUtil.getInstance(MRAIDLocationController.class);

    public enum LocationProvider {
        GPS,
        NETWORK
    }

    private LocationMonitor locationMonitor;
    /**
     * Both flags start false, so a first report of a provider being disabled is not a change and
     * fires nothing; only a real flip counts.
     */
    private boolean gpsEnabled = false;
    private boolean networkEnabled = false;
    private boolean allowLocationServices = false;

    /**
     * One listener instance is kept in a field so that the object passed to removeListener is the
     * same one that was registered.
     */
    private LocationMonitor.LocationMonitorListener listener = new LocationMonitor.LocationMonitorListener() {

        @Override
        public void onLocationReceived(Location location) {
            success(location);
        }

        @Override
        public void onLocationFailed() {
            fail();
        }

        @Override
        public void onProviderStateChanged(LocationProvider provider, boolean enabled) {
            providerUpdate(provider, enabled);
        }
    };

    private MRAIDViewCallback mraidViewCallback;

    public MRAIDLocationController(MRAIDViewCallback mraidViewCallback, Context context, Monitors monitors) {
        super(context);
        this.mraidViewCallback = mraidViewCallback;
        this.locationMonitor = monitors.getLocationMonitor();
    }

    //location success
    public void success(Location location) {
        // For example, a fix at lat 1.5, lon 2.0 with accuracy 10.0 yields the payload "{
        // location: { lat: 1.5, lon: 2.0, acc: 10.0}}".
        String js = MRAIDJavaScriptLibrary.getFireChangeEventJS("{ location: " + formatLocation(location) + "}");
        log.d(js);
        mraidViewCallback.injectJavaScript(js);
    }

    //location failed
    public void fail() {
        log.w("Location can't be determined");
        mraidViewCallback.injectJavaScript(MRAIDJavaScriptLibrary.getFireErrorEventJS("Location cannot be identified", "getLocation"));
    }

    public void providerUpdate(LocationProvider provider, boolean enabled) {

        boolean isUpdate = false;
        switch(provider) {
            case GPS:
                isUpdate = gpsEnabled!=enabled; // has changed?
                gpsEnabled = enabled;
                break;
            case NETWORK:
                isUpdate = networkEnabled!=enabled; // has changed?
                networkEnabled = enabled;
                break;
        }

        // if changed and nothing is enabled anymore, then fail the location
        if (isUpdate && !networkEnabled && !gpsEnabled) {
            fail();
        }
    }

    public void startLocationListener() {
        locationMonitor.registerListener(listener);
    }


    @Override
    public void stopAllListeners() {
        stopLocationListener();
    }

    public void stopLocationListener() {
        locationMonitor.removeListener(listener);
    }

    private static String formatLocation(Location location) {
        return "{ lat: " + location.getLatitude() + ", lon: " + location.getLongitude() + ", acc: " + location.getAccuracy() + "}";
    }
}
