/*
 * A table-driven state machine for an ad's lifecycle. addRule registers, for a state and an event,
 * the state to move to and an optional action. processEvent looks up the rule for the current
 * state and runs it. Running a rule logs the move, switches to the new state and only then runs
 * the action, so the action sees the new state. Events with no rule for the current state are
 * logged and ignored, and after killFSM every event is ignored. The state and rule maps have no
 * synchronization.
 */
package com.garvevo.mobilesdk.publisher.controller;

import com.garvevo.mobilesdk.publisher.log.SDKLogger;
import com.garvevo.mobilesdk.publisher.threading.SafeRunnable;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;

public class AdFSM {

	public enum AdState {
		INIT, LOADING, NORMAL, EXPANDED, EXPANDED_TIMED_OUT, EXPANDED_VIDEO, EXPANDED_VIDEO_TIMED_OUT, ERROR, DOWNLOADED, LOADED, NOT_VIEWABLE, NOT_VIEWABLE_DOWNLOADED
	}

	public enum AdEvent {
		LOAD, NEW_AD_DOWNLOAD_OK, NEW_AD_DOWNLOAD_ERROR, NEW_AD_LOADED_OK, NEW_AD_LOADED_ERROR, NEW_AD_DISPLAY_OK, NEW_AD_DISPLAY_NEEDS_TO_WAIT, NEW_AD_DISPLAY_ERROR, NEW_AD_TYPE_ERROR, EXPAND, CLOSE, VIDEO_START, VIDEO_END, SCREEN_ON, SCREEN_OFF, HIDE, SHOW,KEEP, NETWORK_CONNECTED, VIEWABLE_ON, VIEWABLE_OFF, AUTO_HIDE, CUSTOM_EVENT
	}

	private AdState currentState = AdState.INIT;
	/**
	 * Nested map from state to event to the wrapped transition. Calling addRule again for the same
	 * state and event replaces the earlier rule.
	 */
	private Map<AdState, Map<AdEvent, Runnable>> eventRunnables = new HashMap<AdState, Map<AdEvent, Runnable>>();
	private static SDKLogger LOGGER = SDKLogger.getInstance(AdFSM.class);
	private boolean alive = true;

	/**
	 * Changes the state directly without running any rule. The transition wrappers call this, and
	 * it can also force a starting state.
	 */
	public void setCurrentState(AdState adState) {
		this.currentState = adState;
	}

	public void addRule(final AdState adState, final AdEvent adEvent, final AdState newState, final Runnable runnable) {
		Map<AdEvent, Runnable> stateRules = eventRunnables.get(adState);
		if (stateRules == null) {
			stateRules = new HashMap<AdFSM.AdEvent, Runnable>();
			eventRunnables.put(adState, stateRules);
		}

		// The state is set before the caller's runnable runs, so a runnable that calls
		// processEvent is dispatched from newState.
		stateRules.put(adEvent, new SafeRunnable() {
			@Override
			public void safeRun() {
				LOGGER.d(MessageFormat.format("FSM-Event: {0}. Going from state {1} to {2}", adEvent, adState, newState));
				setCurrentState(newState);
				if (runnable != null) {
					runnable.run();
				}
			}
		});
	}

	public void processEvent(AdEvent adEvent) {
		if (alive) {
			Runnable runnable = null;
			Map<AdEvent, Runnable> stateRules = eventRunnables.get(currentState);
			// The assignment inside the condition fetches the rule, and the null check skips
			// events that have no rule for the current state.
			if (stateRules != null && (runnable = stateRules.get(adEvent)) != null) {
				runnable.run();
			} else {
				LOGGER.w(MessageFormat.format("No action defined for event {0} in state {1}. Ignoring event.", adEvent, currentState));
			}
		} else {
			LOGGER.w("Ads FSM was destroyed. Ignoring all future events.");
		}
	}
	
	/**
	 * One-way switch: nothing sets alive back to true, so a killed machine ignores every later
	 * event even though its rules and state remain.
	 */
	public void killFSM() {
		this.alive = false;
	}

	public AdState getCurrentState() {
		return this.currentState;
	}

}
