/*
 * Forwards device location fixes and provider state to the ad's script. The listener field,
 * registered with the LocationMonitor taken from DeviceMonitors, routes each fix to success, which
 * injects it through the bridge. Each failure goes to fail, which logs a warning and fires an
 * error event for getLocation. providerUpdate tracks whether GPS and network are on, and a change
 * that leaves both off also calls fail. stopAllListeners removes the listener.
 */
package com.garvevo.mobilesdk.publisher.bridge.controllers;

import android.content.Context;
import android.location.Location;

import com.garvevo.mobilesdk.publisher.bridge.JSBridgeInjectionBuilder;
import com.garvevo.mobilesdk.publisher.bridge.js.JavaScriptLibrary;
import com.garvevo.mobilesdk.publisher.location.LocationProviderType;
import com.garvevo.mobilesdk.publisher.log.SDKLogger;
import com.garvevo.mobilesdk.publisher.monitors.DeviceMonitors;
import com.garvevo.mobilesdk.publisher.monitors.LocationMonitor;
import com.garvevo.mobilesdk.publisher.view.internal.RichMediaViewCallback;

public class LocationController extends Controller {
    private static final SDKLogger log = SDKLogger.getInstance(LocationController.class);
    private LocationMonitor locationMonitor;
    private boolean allowLocationServices = false;
    
    private RichMediaViewCallback richMediaViewCallback;

    /**
     * Конструктор
     * 
     * @param richMediaViewCallback - коллбэк для инъекции JavaScript
     * @param context - контекст
     * @param deviceMonitors - мониторы устройства
     */
    public LocationController(RichMediaViewCallback richMediaViewCallback, Context context, DeviceMonitors deviceMonitors) {
    	super(context);
        this.richMediaViewCallback = richMediaViewCallback;
        // The monitor comes from the shared DeviceMonitors; this controller only adds and removes
        // its own listener on it.
        this.locationMonitor = deviceMonitors.getLocationMonitor();
    }
    
    /**
     * форматирует подпись локейшена
     * @param loc - местоположение
     * @return строка вида { lat, lon, acc }
     */
    private static String formatLocation(Location loc) {
        // Example result: "{ lat: 52.5, lon: 13.4, acc: 20.0}", with the accuracy taken from the
        // fix as is.
        return "{ lat: " + loc.getLatitude() + ", " + "lon: " + loc.getLongitude() + ", " + "acc: " + loc.getAccuracy() + "}";
    }

    /**
     * Подписываемся на обновления местоположения
     */
    public void startLocationListener() {
        // Registers the same listener object that stopLocationListener removes, so removal matches
        // this registration.
        locationMonitor.registerListener(listener);
    }
    
    /**
     * Убираем слушалку
     */
    public void stopLocationListener() {
        // Removes only this controller's listener from the shared monitor.
        locationMonitor.removeListener(listener);
    }
    
	/**
    * Listener for Location Monitor
    */
   private LocationMonitor.LocationMonitorListener listener = new LocationMonitor.LocationMonitorListener() {
      @Override
      public void onProviderStateChanged(LocationProviderType provider, boolean enabled) {
          // Provider changes go through providerUpdate, which decides whether an error is due.
          providerUpdate(provider, enabled);
      }
      @Override
      public void onLocationReceived(Location location) {
          success(location);
      }
      @Override
      public void onLocationFailed() {
          fail();
      }
   };    

    /**
     * Если локейшин успешно получен
     * @param loc - локейшн
     */
    public void success(Location loc) {        
		JSBridgeInjectionBuilder builder = jsBridgeInjectionBuilderFactory.createJsBridgeInjectionBuilder();
		String js = builder.appendLocation(loc).buildInjectionString();
		richMediaViewCallback.injectJavaScript(js);
    }

    /**
     * Если фэйл
     */
    public void fail() {
		log.w("Location can't be determined");
		richMediaViewCallback.injectJavaScript(JavaScriptLibrary.getFireErrorEventJS("Location cannot be identified", "getLocation"));
    }

    /**
     * Both flags start false, so a first report of a provider as disabled counts as no change and
     * fires nothing.
     */
    private boolean gpsEnabled = false;
    private boolean networkEnabled = false;
    /**
     * проверяет включение провайдера геоданных
     * @param locationProvider - провайдер
     * @param enabled - включение
     */
    public void providerUpdate(LocationProviderType locationProvider, boolean enabled) {
        boolean providerStateChanged = false;
        switch (locationProvider) {
        case GPS:
        	// A change is recorded only when the reported state differs from the stored one; the
        	// stored value is then updated.
        	providerStateChanged = gpsEnabled != enabled;
        	gpsEnabled = enabled;
                   break;
        case NETWORK:
        	providerStateChanged = networkEnabled != enabled;
        	networkEnabled = enabled;
               break;
        // Any other provider type leaves both flags alone and never triggers an error.
        default:
               break;
        }
		// Example: with GPS on and network off, GPS turning off is a change that leaves both off,
		// so fail runs once; a repeated GPS-off report is no change and fires no second error.
		if (providerStateChanged) {
			if (!networkEnabled && !gpsEnabled) {
				fail();
			}
		}
    }
    
    
    @Override
    public void stopAllListeners() {
        stopLocationListener();
    }
}
