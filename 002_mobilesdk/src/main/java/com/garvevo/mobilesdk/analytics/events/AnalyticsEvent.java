/*
 * Carries one analytics event from creation to sending: the event type and creation time are fixed
 * at construction, while the id, custom parameters, DeviceState, DeviceProperties snapshot and
 * configuration are attached afterwards through setters. RequestBodyFactory reads the type,
 * timestamp, parameters and both device objects, so deviceState and deviceData must be set before
 * a body is built.
 */
package com.garvevo.mobilesdk.analytics.events;

import com.garvevo.mobilesdk.analytics.configuration.GarvevoMobileAnalyticsConfiguration;
import com.garvevo.mobilesdk.analytics.deviceinfo.DeviceProperties;
import com.garvevo.mobilesdk.analytics.deviceinfo.DeviceState;

import java.util.Map;

/**
 * Encapsulates the information about one analytics event. An analytics event is
 * used to settle the device performance and location together with description
 * about the performed action.
 */
public class AnalyticsEvent {

	/**
	 * Seven days in milliseconds: 1000 × 60 × 60 × 24 × 7 = 604,800,000, which still fits in int
	 * arithmetic before widening to long.
	 */
	public final static long DEFAULT_EXPIRATION_INTERVAL = 1000 * 60 * 60 * 24 * 7;
	
	private long id;
	private long timeStamp;
	private final AnalyticsEventType type;
	/**
	 * Stays null unless setParameters is called; RequestBodyFactory then adds no custom fields.
	 */
	private Map<String, String> parameters;
	private DeviceState deviceState;
	private DeviceProperties deviceData;
	private GarvevoMobileAnalyticsConfiguration configuration;

	public AnalyticsEvent(AnalyticsEventType type) {
		this.type = type;
		// The timestamp defaults to construction time in epoch milliseconds; setTimeStamp can
		// replace it.
		this.timeStamp = System.currentTimeMillis();
	}

	public GarvevoMobileAnalyticsConfiguration getConfiguration() {
		return configuration;
	}

	public void setConfiguration(GarvevoMobileAnalyticsConfiguration configuration) {
		this.configuration = configuration;

	}

	@Override
	public String toString() {
		return "AnalyticsEvent [timeStamp=" + timeStamp + ", type=" + type
				+ ", parameters=" + parameters + ", deviceState=" + deviceState
				+ ", deviceData=" + deviceData + "]";
	}

	public void setTimeStamp(long timeStamp) {
		this.timeStamp = timeStamp;
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public long getTimeStamp() {
		return timeStamp;
	}

	public AnalyticsEventType getType() {
		return type;
	}

	public Map<String, String> getParameters() {
		return parameters;
	}

	public void setParameters(Map<String, String> parameters) {
		this.parameters = parameters;
	}

	public DeviceState getDeviceState() {
		return deviceState;
	}

	public void setDeviceState(DeviceState deviceState) {
		this.deviceState = deviceState;
	}

	public DeviceProperties getDeviceData() {
		return deviceData;
	}

	public void setDeviceData(DeviceProperties deviceData) {
		this.deviceData = deviceData;
	}

}
