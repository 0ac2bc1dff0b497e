/*
 * Drives the ad state machine AdFSM, both alone and inside a BannerAdController, by feeding it
 * events and setting its states directly. It then checks the resulting state, whether canLoadAds
 * permits a load, and which error causes reached the view callback. The controller's configuration
 * has a domain and network ids but no alias, so each failed fetch appears in the failures list as
 * soon as the event returns. setUp reloads the device monitors before the controller receives
 * them, and tearDown destroys the controller after every test.
 */
package com.garvevo.mobilesdk.publisher.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.garvevo.mobilesdk.publisher.ErrorCause;
import com.garvevo.mobilesdk.publisher.configuration.GarvevoAdConfiguration;
import com.garvevo.mobilesdk.publisher.controller.AdFSM.AdEvent;
import com.garvevo.mobilesdk.publisher.controller.AdFSM.AdState;
import com.garvevo.mobilesdk.publisher.monitors.DeviceMonitors;
import com.garvevo.mobilesdk.publisher.view.GarvevoBannerViewCallback;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AdFSMTest {

	/**
	 * Names of the ErrorCause values reported to the callback, in order; one failed fetch adds
	 * exactly one entry, so tests compare whole lists.
	 */
	private final List<String> failures = new ArrayList<String>();
	private BannerAdController controller;

	/** A controller whose configuration lacks the alias: every fetch fails at once, on this thread. */
	@Before
	public void setUp() {
		Context context = RuntimeEnvironment.getApplication();
		DeviceMonitors monitors = new DeviceMonitors(context);
		// reload is called before the monitors are handed to the controller, so the controller
		// starts from their loaded state.
		monitors.reload(context);
		GarvevoAdConfiguration configuration = new GarvevoAdConfiguration("app");
		configuration.setDomain("127.0.0.1");
		configuration.setNetworkId(1);
		configuration.setSubnetworkId(2);
		controller = new BannerAdController(context, configuration, monitors);
		controller.setAdViewCallback(new GarvevoBannerViewCallback() {
			@Override
			public void onAdFailure(ErrorCause cause) {
				failures.add(cause.name());
			}
		});
	}

	@After
	public void tearDown() {
		controller.destroy();
	}

	@Test
	public void aRuleSwitchesTheStateBeforeItsActionRuns() {
		final AdFSM fsm = new AdFSM();
		final List<AdState> seen = new ArrayList<AdState>();
		// The action runs inside processEvent and fires another event itself, so this rule shows
		// both that the state is already LOADING when the action runs and that a nested event is
		// processed at once.
		fsm.addRule(AdState.INIT, AdEvent.LOAD, AdState.LOADING, new Runnable() {
			@Override
			public void run() {
				seen.add(fsm.getCurrentState());
				fsm.processEvent(AdEvent.NEW_AD_DOWNLOAD_OK);
			}
		});
		fsm.addRule(AdState.LOADING, AdEvent.NEW_AD_DOWNLOAD_OK, AdState.DOWNLOADED, null);
		// No rule exists for CLOSE from INIT, so the event is ignored and the state stays.
		fsm.processEvent(AdEvent.CLOSE);
		assertEquals(AdState.INIT, fsm.getCurrentState());

		fsm.processEvent(AdEvent.LOAD);
		// seen holds only LOADING, read before the nested NEW_AD_DOWNLOAD_OK moved the state on to
		// DOWNLOADED.
		assertEquals(Arrays.asList(AdState.LOADING), seen);
		assertEquals(AdState.DOWNLOADED, fsm.getCurrentState());

		// After killFSM, events are ignored even from a state that has a rule for them: LOAD from
		// INIT no longer moves to LOADING.
		fsm.killFSM();
		fsm.setCurrentState(AdState.INIT);
		fsm.processEvent(AdEvent.LOAD);
		assertEquals(AdState.INIT, fsm.getCurrentState());
	}

	@Test
	public void aFailedFetchWaitsInErrorUntilTheNetworkReturns() {
		// LOAD starts a fetch; without an alias it fails, and the machine lands in ERROR, from
		// which loading is still allowed.
		controller.adFSM.processEvent(AdEvent.LOAD);
		assertEquals(AdState.ERROR, controller.adFSM.getCurrentState());
		assertTrue(controller.canLoadAds());

		// SHOW and NETWORK_CONNECTED both leave the state at ERROR; the second failure entry shows
		// that one of them started another fetch, which failed the same way.
		controller.adFSM.processEvent(AdEvent.SHOW);
		assertEquals(AdState.ERROR, controller.adFSM.getCurrentState());
		controller.adFSM.processEvent(AdEvent.NETWORK_CONNECTED);
		assertEquals(AdState.ERROR, controller.adFSM.getCurrentState());
		assertEquals(Arrays.asList("INCOMPLETE_CONFIGURATION", "INCOMPLETE_CONFIGURATION"), failures);
	}

	@Test
	public void anInvisibleAdIsParkedAndResumed() {
		// setViewable(false) from NORMAL parks the machine in NOT_VIEWABLE, where a LOAD is held
		// off with no fetch and no failure.
		controller.adFSM.setCurrentState(AdState.NORMAL);
		controller.setViewable(false);
		assertEquals(AdState.NOT_VIEWABLE, controller.adFSM.getCurrentState());
		controller.adFSM.processEvent(AdEvent.LOAD);
		assertEquals(AdState.NOT_VIEWABLE, controller.adFSM.getCurrentState());

		// Becoming viewable again returns to NORMAL without fetching, as the empty failures list
		// shows.
		controller.setViewable(true);
		assertEquals(AdState.NORMAL, controller.adFSM.getCurrentState());
		assertEquals(0, failures.size());
	}

	@Test
	public void anAdLoadedWhileExpandedWaitsForTheClose() {
		// From EXPANDED, LOAD followed by NEW_AD_LOADED_OK ends in EXPANDED_TIMED_OUT with no
		// failure, so the LOAD there did not run the failing fetch.
		controller.adFSM.setCurrentState(AdState.EXPANDED);
		controller.adFSM.processEvent(AdEvent.LOAD);
		controller.adFSM.processEvent(AdEvent.NEW_AD_LOADED_OK);
		assertEquals(AdState.EXPANDED_TIMED_OUT, controller.adFSM.getCurrentState());
		assertEquals(0, failures.size());

		// the close shows the next ad; with none queued the controller fetches again
		controller.adFSM.processEvent(AdEvent.CLOSE);
		assertEquals(AdState.ERROR, controller.adFSM.getCurrentState());
		assertEquals(Arrays.asList("INCOMPLETE_CONFIGURATION"), failures);
	}

	@Test
	public void loadsAreRefusedWhileACycleRunsAndAfterDestroy() {
		// Each of these states belongs to a running load cycle, so canLoadAds refuses; the state
		// name is the assertion message and shows which state failed.
		for (AdState state : new AdState[] {AdState.LOADING, AdState.DOWNLOADED, AdState.LOADED}) {
			controller.adFSM.setCurrentState(state);
			assertFalse(state.name(), controller.canLoadAds());
		}
		controller.adFSM.setCurrentState(AdState.NORMAL);
		assertTrue(controller.canLoadAds());
		// destroy makes canLoadAds false even from NORMAL; tearDown then calls destroy a second
		// time, which must not throw.
		controller.destroy();
		assertFalse(controller.canLoadAds());
	}
}
