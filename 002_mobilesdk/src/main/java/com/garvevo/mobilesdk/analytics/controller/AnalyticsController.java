/*
 * Builds each analytics event from the caller's parameters plus the current device state, device
 * properties and configuration, then routes it by type. Crash events go straight to persistence
 * and all others are handed to EventDelivery to be sent. The constructor must run first, since it
 * connects persistence, initialises device properties and creates the monitors and provider that
 * createEvent and logEvent read. App-start events rebuild the monitors and the delivery object,
 * and app-close events tear the monitors down and stop the retry timer once delivery is queued.
 */
package com.garvevo.mobilesdk.analytics.controller;

import android.content.Context;

import com.garvevo.mobilesdk.analytics.configuration.GarvevoMobileAnalyticsConfiguration;
import com.garvevo.mobilesdk.analytics.delivery.EventDelivery;
import com.garvevo.mobilesdk.analytics.deviceinfo.DeviceProperties;
import com.garvevo.mobilesdk.analytics.deviceinfo.DeviceStateProvider;
import com.garvevo.mobilesdk.analytics.events.AnalyticsEvent;
import com.garvevo.mobilesdk.analytics.events.AnalyticsEventType;
import com.garvevo.mobilesdk.analytics.persistence.AnalyticsPersistenceClient;
import com.garvevo.mobilesdk.commons.log.SDKLogger;
import com.garvevo.mobilesdk.commons.monitors.DeviceMonitors;

import java.util.Map;

public class AnalyticsController {
	private static final SDKLogger LOGGER = SDKLogger.getInstance(AnalyticsController.class);

	private GarvevoMobileAnalyticsConfiguration configuration;
	private DeviceStateProvider deviceStateProvider;
	private Context context;
	private EventDelivery eventDelivery;
	private final DeviceMonitors deviceMonitors;

	/**
	 * Constructor.
	 * 
	 * @param configuration
	 *            Related configuration
	 * @param context
	 *            Related context
	 */
	public AnalyticsController(GarvevoMobileAnalyticsConfiguration configuration, Context context) {
		this.context = context;
		// deviceStateProvider is still null at this point, so setConfiguration skips it here; the
		// provider receives the configuration through its own constructor a few lines below.
		setConfiguration(configuration);

		deviceMonitors = new DeviceMonitors(context);

		AnalyticsPersistenceClient.connect(context);

		DeviceProperties.init(context, deviceMonitors.getNetworkMonitor());

		this.deviceStateProvider = new DeviceStateProvider(context, configuration, deviceMonitors);

		eventDelivery = new EventDelivery(deviceMonitors.getNetworkMonitor());
		
		LOGGER.i(AnalyticsController.class.getSimpleName() + " has been initialized.");
	}

	private AnalyticsEvent createEvent(AnalyticsEventType eventType, Map<String, String> dictionary) {
		AnalyticsEvent event = new AnalyticsEvent(eventType);
		event.setParameters(dictionary);
		event.setDeviceState(deviceStateProvider.getCurrentState());
		event.setDeviceData(DeviceProperties.getProperties());
		event.setConfiguration(configuration);
		LOGGER.v("Event created: " + event);
		LOGGER.d("Event created: " + event.getType());
		return event;

	}

	/**
	 * Logs an event.
	 * 
	 * @param eventType
	 *            Type of the event
	 * @param dictionary
	 *            Parameters dictionary
	 */
	public void logEvent(AnalyticsEventType eventType, Map<String, String> dictionary) {
		AnalyticsEvent event = createEvent(eventType, dictionary);
		LOGGER.v("Trying to deliver event: " + event);
		LOGGER.d("Trying to deliver event: " + event.getType());

		// Crash events are never sent directly; they wait in persistence until a later
		// persisted-events run, such as the one started on the next app start, resends them.
		if (AnalyticsEventType.APP_CRASH.equals(eventType)) {
			eventDelivery.persistEvent(event);
		} else {
			if (AnalyticsEventType.APP_START.equals(eventType)) {
				// The monitors are reloaded and a fresh EventDelivery is built from the reloaded
				// network monitor, so its connectivity flag and listener reflect the current
				// state; the new instance also re-creates the static retry timer.
				deviceMonitors.reload(context);
				eventDelivery = new EventDelivery(deviceMonitors.getNetworkMonitor());
			}
			eventDelivery.deliver(event, this.configuration);
			// This cleanup runs right after deliver returns, while the close event itself is still
			// being sent on its own thread.
			if (AnalyticsEventType.APP_CLOSE.equals(eventType)) {
				deviceMonitors.destroy();
				eventDelivery.stopTimer();
			}
			
			
		}

	}

	/**
	 * Setter for the configuration. Wires the same updated configuration to
	 * deviceStateProvider.
	 * 
	 * @param configuration
	 *            - the configuration to set
	 */
	public void setConfiguration(GarvevoMobileAnalyticsConfiguration configuration) {
		// createEvent copies this field into every event and logEvent passes it to deliver, so a
		// change applies only to events created afterwards.
		this.configuration = configuration;

		if (deviceStateProvider != null) {
			deviceStateProvider.setConfiguration(configuration);
		}
	}

}
