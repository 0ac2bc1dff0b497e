/*
 * Serializes an AnalyticsEvent into the flat JSON object posted to the analytics server, mapping
 * fields of the event's DeviceProperties and DeviceState, the SDK version and the supplied user
 * agent onto fixed keys, then adding any custom parameters. The event must carry both deviceData
 * and deviceState, since both are dereferenced without null checks.
 */
package com.garvevo.mobilesdk.analytics.net;

import com.garvevo.mobilesdk.analytics.events.AnalyticsEvent;
import com.garvevo.mobilesdk.commons.API;
import com.garvevo.mobilesdk.commons.utils.SDKVersionProvider;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class RequestBodyFactory {

	private static final String APPLICATION_ID_SOURCE = "appguidsource";
	private static final String APPLICATION_ID = "appId";
	private static final String EVENT_TYPE = "metric";
	private static final String APPLICATION_VERSION = "appVersion";
	private static final String DEVICE_ID = "deviceId";
	private static final String SDK_VERSION = "sdkVersion";
	private static final String OS_NAME = "osName";
	private static final String OS_VERSION = "osVersion";
	private static final String DEVICE_MANUFACTURER = "deviceManufacturer";
	private static final String DEVICE_MODEL = "deviceModel";
	private static final String NETWORK = "network";
	private static final String CARRIER = "carrier";
	private static final String SCREEN_WIDTH = "screenWidth";
	private static final String SCREEN_HEIGHT = "screenHeight";
	private static final String SCREEN_DENSITY = "screenDensity";
	private static final String LATITUDE = "latitude";
	private static final String LONGITUDE = "longitude";
	private static final String TIMESTAMP = "timestamp";
	private static final String USER_AGENT = "userAgent";

	public JSONObject createBodyContentForEvent(AnalyticsEvent event,
			String userAgent) throws JSONException {
		JSONObject bodyContent = new JSONObject();
		// The event type goes under the "metric" key as its name.
		bodyContent.put(EVENT_TYPE, event.getType().getName());
		bodyContent.put(APPLICATION_ID, event.getDeviceData().getAppId());
		bodyContent.put(APPLICATION_ID_SOURCE, "os");
		// With org.json, putting a null value removes the key, so a null app version (package not
		// found) or a null userAgent is simply absent from the body.
		bodyContent.put(APPLICATION_VERSION, event.getDeviceData()
				.getAppVersion());
		bodyContent.put(DEVICE_ID, event.getDeviceData().getDeviceId());
		bodyContent.put(SDK_VERSION,
				SDKVersionProvider.getSDKVersion(API.ANALYTICS));
		bodyContent.put(OS_NAME, "Android");
		bodyContent.put(OS_VERSION, event.getDeviceData().getDeviceOS());
		bodyContent.put(DEVICE_MANUFACTURER, event.getDeviceData()
				.getDeviceManufacturer());
		bodyContent.put(DEVICE_MODEL, event.getDeviceData().getDeviceModel());
		bodyContent.put(NETWORK, event.getDeviceState().getNetwork());
		bodyContent.put(CARRIER, event.getDeviceState().getCarrier());
		bodyContent.put(SCREEN_WIDTH, event.getDeviceData().getScreenWidth());
		bodyContent.put(SCREEN_HEIGHT, event.getDeviceData().getScreenHeight());
		bodyContent
				.put(SCREEN_DENSITY, event.getDeviceData().getScreenDensity());
		// Coordinates are added only with a real fix, so the 999 placeholders from
		// DeviceStateProvider never reach the server.
		if (event.getDeviceState().hasLocation()) {
			bodyContent.put(LATITUDE, event.getDeviceState().getLatitude());
			bodyContent.put(LONGITUDE, event.getDeviceState().getLongitude());
		}
		// Epoch milliseconds from the event, by default its creation time.
		bodyContent.put(TIMESTAMP, event.getTimeStamp());
		bodyContent.put(USER_AGENT, userAgent);

		Map<String, String> parameters = event.getParameters();
		// Custom parameters go in at the top level after the fixed fields, so a key such as
		// "timestamp" overwrites the fixed value. Values that parse as a finite double are sent
		// as JSON numbers: "42" becomes 42.0, while "abc" or "NaN" stays a string.
		if (parameters != null) {
			for (String key : parameters.keySet()) {
				String value = parameters.get(key);
				try {
					double number = Double.parseDouble(value);
					if (Double.isNaN(number) || Double.isInfinite(number)) {
						// Non-finite values stay strings because org.json rejects NaN and infinite
						// numbers.
						bodyContent.put(key, value);
					} else {
						// parseDouble also accepts forms like "1e3", " 42 " or "7f", which become
						// 1000.0, 42.0 and 7.0.
						bodyContent.put(key, number);
					}
				} catch (NumberFormatException ex) {
					bodyContent.put(key, value);
				}
			}
		}
		return bodyContent;
	}

}
