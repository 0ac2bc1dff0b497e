package com.garvevo.mobilesdk.publisher.bridge.controllers;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.garvevo.mobilesdk.publisher.bridge.JSBridgeInjectionBuilderFactory;
import com.garvevo.mobilesdk.publisher.bridge.sizeunit.SizeUnitType;
import com.garvevo.mobilesdk.publisher.location.LocationProviderType;
import com.garvevo.mobilesdk.publisher.monitors.DeviceMonitors;
import com.garvevo.mobilesdk.publisher.view.internal.RichMediaViewCallback;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * What the sensor and location controllers tell the ad's script.
 */
@RunWith(RobolectricTestRunner.class)
public class SensorAndLocationEventsTest {

	private final List<String> injected = new ArrayList<String>();
	private RichMediaViewCallback view;
	private Context context;
	private DeviceMonitors monitors;

	@Before
	public void setUp() {
		context = RuntimeEnvironment.getApplication();
		monitors = new DeviceMonitors(context);
		// the rich media view, reduced to the scripts it is asked to run
		view = (RichMediaViewCallback) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { RichMediaViewCallback.class }, (proxy, method, args) -> {
					if (method.getName().equals("injectJavaScript")) {
						injected.add((String) args[0]);
					}
					return null;
				});
	}

	/** The compass azimuth comes in radians from -pi to pi and goes out in whole degrees from 0 to 359. */
	@Test
	public void headingIsSentInDegreesFromNorth() {
		SensorController sensors = new SensorController(view, context, monitors);
		sensors.setJSBridgeInjectionBuilderFactory(new JSBridgeInjectionBuilderFactory(SizeUnitType.DIP));

		sensors.onHeadingChange(1.0f);
		sensors.onHeadingChange((float) (-Math.PI / 2));

		assertEquals(Arrays.asList("window.ormmaview.fireChangeEvent({ heading : 57 });",
				"window.ormmaview.fireChangeEvent({ heading : 270 });"), injected);
	}

	/** The ad hears of a location error once, when the last enabled provider goes off. */
	@Test
	public void locationErrorWhenNoProviderIsLeft() {
		LocationController location = new LocationController(view, context, monitors);

		location.providerUpdate(LocationProviderType.NETWORK, false);
		location.providerUpdate(LocationProviderType.GPS, true);
		location.providerUpdate(LocationProviderType.NETWORK, true);
		location.providerUpdate(LocationProviderType.GPS, false);
		assertEquals(0, injected.size());

		location.providerUpdate(LocationProviderType.NETWORK, false);
		location.providerUpdate(LocationProviderType.NETWORK, false);
		assertEquals(Arrays.asList("window.ormmaview.fireErrorEvent(\"Location cannot be identified\", \"getLocation\");"),
				injected);
	}
}
