package com.garvevo.mobilesdk.publisher.bridge;

import static org.junit.Assert.assertEquals;

import com.garvevo.mobilesdk.publisher.bridge.js.JavaScriptLibrary;
import com.garvevo.mobilesdk.publisher.bridge.sizeunit.SizeUnitFactory;
import com.garvevo.mobilesdk.publisher.bridge.sizeunit.SizeUnitType;
import com.garvevo.mobilesdk.publisher.view.internal.ViewState;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The change and error events that the controllers inject into the ad's page.
 */
@RunWith(RobolectricTestRunner.class)
public class JSBridgeInjectionBuilderTest {

	private SizeUnitFactory sizes;

	@Before
	public void initSizeUnitsAtDensity1_5() throws Exception {
		resetSizeUnitFactory();
		SizeUnitFactory.init(1.5f);
		sizes = SizeUnitFactory.getInstance();
	}

	@After
	public void resetSizeUnitFactory() throws Exception {
		// the factory keeps the density of its first init for the whole process
		Field instance = SizeUnitFactory.class.getDeclaredField("INSTANCE");
		instance.setAccessible(true);
		instance.set(null, null);
	}

	/** An MRAID ad gets sizes in dips, an ORMMA ad in pixels; pixels to dips are truncated. */
	@Test
	public void sizesFollowTheBridgeUnit() {
		String mraid = new JSBridgeInjectionBuilderFactory(SizeUnitType.DIP).createJsBridgeInjectionBuilder()
				.appendSize(sizes.getNewSizeUnit(480, SizeUnitType.PIXEL), sizes.getNewSizeUnit(101, SizeUnitType.PIXEL))
				.buildInjectionString();
		assertEquals("window.ormmaview.fireChangeEvent({ size : { width : 320, height : 67 } });", mraid);

		String ormma = new JSBridgeInjectionBuilderFactory(SizeUnitType.PIXEL).createJsBridgeInjectionBuilder()
				.appendMaxSize(sizes.getNewSizeUnit(320, SizeUnitType.DIP), sizes.getNewSizeUnit(50, SizeUnitType.DIP))
				.buildInjectionString();
		assertEquals("window.ormmaview.fireChangeEvent({ maxSize : { width : 480, height : 75 } });", ormma);
	}

	/** Properties are joined in call order, and one builder starts afresh after each event. */
	@Test
	public void oneBuilderMakesSeparateEvents() {
		JSBridgeInjectionBuilder builder = new JSBridgeInjectionBuilderFactory(SizeUnitType.DIP).createJsBridgeInjectionBuilder();
		String first = builder.appendState(ViewState.EXPANDED)
				.appendCurrentPosition(sizes.getNewSizeUnit(0, SizeUnitType.PIXEL), sizes.getNewSizeUnit(30, SizeUnitType.PIXEL),
						sizes.getNewSizeUnit(480, SizeUnitType.PIXEL), sizes.getNewSizeUnit(720, SizeUnitType.PIXEL))
				.appendNetwork("wifi")
				.appendViewable(true)
				.buildInjectionString();
		String second = builder.appendKeyboardState(false).buildInjectionString();

		assertEquals("window.ormmaview.fireChangeEvent({ state : 'expanded', "
				+ "currentPosition : { x : 0, y : 20, width : 320, height : 480 }, network : 'wifi', viewable : true });", first);
		assertEquals("window.ormmaview.fireChangeEvent({ keyboardState : false });", second);
	}

	/** The ad's error listeners get the message first, then the method that failed. */
	@Test
	public void errorEventCarriesMessageThenMethod() {
		assertEquals("window.ormmaview.fireErrorEvent(\"Network cannot be identified\", \"getNetwork\");",
				JavaScriptLibrary.getFireErrorEventJS("Network cannot be identified", "getNetwork"));
	}
}
