package com.garvevo.mobilesdk.vast.controller;

import com.garvevo.mobilesdk.log.GarvevoLogger;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Finite state machine implementation for keeping track of the state of the {@link GarvevoVideoController}.
 * 
 * <p>The states are represented by the {@link GarvevoVideoControllerState} enum and the events by the {@link GarvevoVideoControllerEvent}.</p>
 * 
 */
public class GarvevoVideoControllerFSM {
	private static final GarvevoLogger LOGGER = GarvevoLogger.getInstance(GarvevoVideoControllerFSM.class);
	
	/**
	 * All possible states of an {@link GarvevoVideoController}.
	 */
	public enum GarvevoVideoControllerState {
		IDLE,
		PLAYING_AD,
		PLAYING_CONTENT,
		PAUSED_AD,
		PAUSED_CONTENT,
		FETCHING_ADS,
		PREPARED,
		PRE_PLAYING, WAITING_FOR_ADS,
	}
	
	/**
	 * All possible events in the {@link GarvevoVideoController}.
	 */
	public enum GarvevoVideoControllerEvent {
		PLAY,
		PAUSE,
		STOP,
		ERROR,
		PLAYBACK_COMPLETE,
		PREPARE,
		PREROLL,
		MIDROLL,
		POSTROLL,
		ADS_DOWNLOADED,
		NO_ADS, BROWSER, FULLSCREEN_ON, FULLSCREEN_OFF,
	}
	
	/**
	 * A listener that responds on the changes of the {@link GarvevoVideoController}'s state.
	 * 
	 */
	public interface StateChangedListener {
		/**
		 * Executed when the {@link GarvevoVideoController}'s state has changed
		 * @param newState the new state of the {@link GarvevoVideoController}
		 */
		void onStateChanged(GarvevoVideoControllerState newState);
	}
	
	/**
	 * Every controller starts in IDLE.
	 */
	private GarvevoVideoControllerState currentState = GarvevoVideoControllerState.IDLE;
	private Map<GarvevoVideoControllerState, Map<GarvevoVideoControllerEvent, Runnable>> behaviors = new HashMap<GarvevoVideoControllerState, Map<GarvevoVideoControllerEvent,Runnable>>();
	/**
	 * In a set, registering the same listener twice still gives one notification per change, in no
	 * fixed order. Adding or removing listeners from inside onStateChanged changes the set while
	 * it is being iterated.
	 */
	private Set<StateChangedListener> listeners = new HashSet<GarvevoVideoControllerFSM.StateChangedListener>();

	
	/**
	 * Sets a new state to the {@link GarvevoVideoController}.
	 * @param newState the new state of the {@link GarvevoVideoController} 
	 */
	public void setCurrentState(GarvevoVideoControllerState newState) {
		// The state is assigned before notifying, so listeners that call getCurrentState see the
		// new state.
		currentState = newState;

		for (StateChangedListener listener : listeners) {
			listener.onStateChanged(newState);
		}

	}
	
	/**
	 * Gets the current state of the {@link GarvevoVideoController} represented by an instance of the {@link GarvevoVideoControllerState} enum.
	 * @return the current state of the {@link GarvevoVideoController} represented by an instance of the {@link GarvevoVideoControllerState} enum.
	 */
	public GarvevoVideoControllerState getCurrentState() {
		return currentState;
	}
	
	/**
	 * Register a new listener to be notified when the state has been changed.
	 * @param stateChangedListener the StateChangedListener to be notified
	 */
	public void registerStateChangedListener(StateChangedListener stateChangedListener) {
		listeners.add(stateChangedListener);
	} 
	
	/**
	 * Remove the listener
	 * @param stateChangedListener the StateChangedListener to be removed
	 */
	public void removeStateChangedListener(StateChangedListener stateChangedListener) {
		listeners.remove(stateChangedListener);
	}
	
	/**
	 * Defines a rule for cases when an event {@code trigger} in a state {@code fromState},
	 * causes the change of the {@link GarvevoVideoController}'s state to {@code toState}
	 * and runs a code snippet defined by the {@code behavior} parameter.
	 * 
	 * @param fromState the initial state 
	 * @param trigger the event possible on the initial state
	 * @param toState the state the {@link GarvevoVideoController} goes into when the event takes place
	 * @param behavior the code to be run
	 */
	public void addRule(final GarvevoVideoControllerState fromState, final GarvevoVideoControllerEvent trigger, final GarvevoVideoControllerState toState, final Runnable behavior) {
		//configuring the state machine rules
		Map<GarvevoVideoControllerEvent, Runnable> stateRules = behaviors.get(fromState);
		if (stateRules == null) {
			stateRules = new HashMap<GarvevoVideoControllerEvent, Runnable>();
			behaviors.put(fromState, stateRules);
		}
		// A second rule for the same state and event replaces the first.
		stateRules.put(trigger, new Runnable() {
			@Override
			public void run() {
				LOGGER.d(MessageFormat.format("Event: {0}. Going from state {1} to {2}", trigger, fromState, toState));
				// The state changes and listeners fire before the behavior runs. Any processEvent
				// call made inside the behavior is therefore matched against toState.
				setCurrentState(toState);
				// A null behavior makes the rule a pure state change.
				if (behavior != null) {
					behavior.run();
				}
				
			}
		});
	}
	
	/**
	 * Processes an event in the current state of the {@link GarvevoVideoController} and causes a change of its state.
	 * 
	 * <p>If no rule is defined for this event in the current state, the event is ignored.</p>
	 * 
	 * @param trigger the event to process
	 */
	public void processEvent(GarvevoVideoControllerEvent trigger) {
		// Events without a rule are logged and dropped, and the state stays unchanged.
		Map<GarvevoVideoControllerEvent, Runnable> rules = behaviors.get(currentState);
		if (rules != null) {
			Runnable behavior = rules.get(trigger);
			if (behavior != null) {
				behavior.run();
			} else {
				LOGGER.w(MessageFormat.format("No action defined for event {0} in state {1}. Ignoring event.", trigger, currentState));
			}
		} else {
			LOGGER.w(MessageFormat.format("No action defined for event {0} in state {1}. Ignoring event.", trigger, currentState));
		}
	}
	
}
