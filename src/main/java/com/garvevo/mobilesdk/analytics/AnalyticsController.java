/*
 * Builds analytics events and hands them to an EventDelivery that posts to a URL derived from the
 * configuration. logEvent numbers each APP_START on the caller's thread. createEvent then fills
 * the event on a fresh thread from the device information provider and monitors, and calls back on
 * that thread. The callback revives monitors and delivery before delivering a start and shuts them
 * down after delivering a close; startsLogged, startsRevived and lifecycleLock decide whether a
 * close may still shut down. A network reconnection triggers a delivery retry.
 */
package com.garvevo.mobilesdk.analytics;

import android.content.Context;
import android.os.Build;

import com.garvevo.mobilesdk.publisher.deviceinfo.DeviceID;
import com.garvevo.mobilesdk.publisher.deviceinfo.DeviceInformationProvider;
import com.garvevo.mobilesdk.publisher.log.SDKLogLevel;
import com.garvevo.mobilesdk.publisher.log.SDKLogger;
import com.garvevo.mobilesdk.publisher.monitors.DeviceMonitors;
import com.garvevo.mobilesdk.publisher.monitors.NetworkMonitor;
import com.garvevo.mobilesdk.publisher.utils.SDKVersionProvider;
import com.garvevo.mobilesdk.publisher.utils.UserAgentProvider;

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicInteger;

class AnalyticsController {

    private static final SDKLogger LOGGER = SDKLogger
            .getInstance(AnalyticsController.class);

    private static final String SCHEME_DOMAIN_SEPARATOR = "://";
    private static final String DOMAIN_PORT_SEPARATOR = ":";
    private static final String DEFAULT_PATH = "/analytic/event";

    private EventDelivery eventDelivery;

    private DeviceMonitors deviceMonitors;

    private GarvevoMobileAnalyticsConfiguration configuration;

    private DeviceInformationProvider deviceInfoProvider;

    private Context context;

    /**
     * Count of APP_START events passed to logEvent so far. Each start takes the incremented value
     * as its ordinal, and every other event records the current count.
     */
    private final AtomicInteger startsLogged = new AtomicInteger();

    private final Object lifecycleLock = new Object();

    /**
     * Highest start ordinal whose revival has run; it is only read and written under
     * lifecycleLock.
     */
    private int startsRevived;

    public AnalyticsController(GarvevoMobileAnalyticsConfiguration conf,
                               Context context) {
        this.context = context;
        this.configuration = conf;
        this.eventDelivery = new EventDelivery(context,
                createUrlFromConfiguration(conf));
        this.deviceMonitors = new DeviceMonitors(context);
        // The info provider receives the same network monitor that the listener below is
        // registered on.
        this.deviceInfoProvider = new DeviceInformationProvider(context,
                this.deviceMonitors.getNetworkMonitor());
        // networkMonitorListener is already set here, because instance field initializers run
        // before the constructor body even though the field is declared further down.
        this.deviceMonitors.getNetworkMonitor().registerNetworkMonitorListener(
                this.networkMonitorListener);
        if (SDKLogger.getLogLevel().getLevel() <= SDKLogLevel.I.getLevel()) {
            LOGGER.i(AnalyticsController.class.getSimpleName()
                    + " has been initialized.");
        }
    }

    protected void setConfiguration(GarvevoMobileAnalyticsConfiguration conf) {
        this.configuration = conf;
        // The URL is otherwise computed only once, in the constructor, so a configuration change
        // reaches delivery only through this call.
        this.eventDelivery.setUrl(createUrlFromConfiguration(conf));
    }

    protected void createEvent(
            final AnalyticsEvent.AnalyticsEventType type,
            final HashMap<String, String> dictionary,
            final AnalyticsEventCreatedCallback callback) {
        // Every event gets its own thread, so callbacks for events logged in quick succession can
        // run in any order; logEvent therefore fixes start ordinals before calling here.
        new Thread("CreateAnalyticsEventThread") {
            @Override
            public void run() {
                final AnalyticsEvent event = new AnalyticsEvent();
                event.setType(type);
                event.setTimeStamp(System.currentTimeMillis());
                event.setSpecificParameters(dictionary);
                event.setAppId(deviceInfoProvider.getApplicationId());
                event.setAppIdSource(deviceInfoProvider
                        .getApplicationIdSource());
                event.setAppVersion(deviceInfoProvider.getApplicationVersion());
                event.setCarrier(deviceInfoProvider.getCarrier());
                final DeviceID deviceID = deviceInfoProvider.getDeviceId();
                event.setDeviceId(deviceID);
                event.setDeviceManufacturer(deviceInfoProvider
                        .getDeviceManufacturer());
                event.setDeviceModel(deviceInfoProvider.getDeviceModel());
                event.setDeviceOsName(deviceInfoProvider.getDeviceOSName());
                event.setDeviceOsVersion(Build.VERSION.RELEASE);
                // The flag is read when the worker runs, so a configuration swapped in after the
                // call but before this line already applies.
                if (configuration.isLocationEnabled()) {
                    event.setLocation(deviceMonitors.getLocationMonitor()
                            .getLastKnownLocation());
                }
                event.setNetworkType(deviceInfoProvider.getNetworkType());
                event.setScreenDensity(deviceInfoProvider.getScreenDensity());
                event.setScreenHeight(deviceInfoProvider.getScreenHeight());
                event.setScreenWidth(deviceInfoProvider.getScreenWidth());
                event.setSdkVersion(SDKVersionProvider
                        .getSDKVersion());
                event.setUserAgent(UserAgentProvider.getInstance()
                        .getUserAgent());

                if (SDKLogger.getLogLevel().getLevel() <= SDKLogLevel.D
                        .getLevel()) {
                    LOGGER.d("Event created: " + event.getType());
                }

                // The callback runs on this worker thread, not on the caller's.
                callback.onEventCreated(event);
            }
        }.start();
    }

    protected void logEvent(final AnalyticsEvent.AnalyticsEventType type,
                            final HashMap<String, String> dictionary) {
        // Example: after two starts, a third APP_START takes ordinal 3, and an APP_CLOSE logged
        // next records 3 as the latest start it follows.
        final int startsAtLog = AnalyticsEvent.AnalyticsEventType.APP_START.equals(type)
                ? startsLogged.incrementAndGet() : startsLogged.get();
        this.createEvent(type, dictionary, new AnalyticsEventCreatedCallback() {
            public void onEventCreated(AnalyticsEvent event) {
                if (SDKLogger.getLogLevel().getLevel() <= SDKLogLevel.D
                        .getLevel()) {
                    LOGGER.d("Trying to deliver event: " + event.getType());
                }

                // Monitors and delivery are revived before the start event is delivered, because
                // the previous close event shut them down. Reloaded monitors are new instances, so
                // the network listener is registered again.
                if (AnalyticsEvent.AnalyticsEventType.APP_START.equals(type)) {
                    synchronized (lifecycleLock) {
                        deviceMonitors.reload(context);
                        deviceMonitors.getNetworkMonitor().registerNetworkMonitorListener(
                                networkMonitorListener);
                        eventDelivery.reinit();
                        // Starts can revive out of order, so max keeps the highest ordinal; if
                        // start 2 runs here after start 3, the value stays at 3.
                        startsRevived = Math.max(startsRevived, startsAtLog);
                    }
                }
                eventDelivery.deliver(event);

                // The shutdown is skipped when a start event logged after this close event has
                // already revived monitors and delivery; a later start not yet revived does so after it.
                if (AnalyticsEvent.AnalyticsEventType.APP_CLOSE.equals(type)) {
                    synchronized (lifecycleLock) {
                        // Example: start 1, then a close with ordinal 1, then start 2. If start 2
                        // revived first, startsRevived is 2 and the close leaves everything
                        // running. If the close gets here first, it sees 1 and shuts down, and
                        // start 2 revives afterwards.
                        if (startsRevived <= startsAtLog) {
                            deviceMonitors.destroy();
                            eventDelivery.stop();
                        }
                    }
                }
            }
        });
    }

    /**
     * The result is the scheme, "://", the domain, then "/analytic/event"; a port of 8080 inserts
     * ":8080" after the domain, while a port of zero or below is left out.
     */
    protected String createUrlFromConfiguration(
            GarvevoMobileAnalyticsConfiguration conf) {
        StringBuilder urlAddress = new StringBuilder();
        urlAddress.append(conf.getScheme());
        urlAddress.append(SCHEME_DOMAIN_SEPARATOR);
        urlAddress.append(conf.getDomain());
        if (conf.getPort() > 0) {
            urlAddress.append(DOMAIN_PORT_SEPARATOR);
            urlAddress.append(conf.getPort());
        }
        urlAddress.append(DEFAULT_PATH);
        return urlAddress.toString();
    }

    private NetworkMonitor.NetworkMonitorListener networkMonitorListener = new NetworkMonitor.NetworkMonitorListener() {
        // Disconnection is ignored; only a change to connected asks delivery to retry.
        public void onNetworkStateChanged(boolean deviceConnected) {
            if (deviceConnected) {
                eventDelivery.retry();
            }
        }
    };

    /**
     * Implemented inside logEvent to go on with revival, delivery and shutdown once createEvent
     * has filled the event.
     */
    private interface AnalyticsEventCreatedCallback {
        void onEventCreated(AnalyticsEvent event);
    }
}
