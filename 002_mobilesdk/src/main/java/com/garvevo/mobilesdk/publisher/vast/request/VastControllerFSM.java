package com.garvevo.mobilesdk.publisher.vast.request;

import com.garvevo.mobilesdk.commons.log.SDKLogger;
import com.garvevo.mobilesdk.commons.threading.SafeRunnable;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;

/**
 * This class represents the internal state machine of the VastController.
 *
 */
public class VastControllerFSM {

	/**
	 * Represents the states a VastController can be in.
	 */
	public static enum VastControllerState {
		/** Doing nothing. Idle */
		IDLE,
		/** Getting the Pre Roll ad */
		GETTING_PRE_ROLL,
		/** Playing the Pre Roll ad */
		PLAYING_PRE_ROLL,
		/** Playing the main content */
		PLAYING_CONTENT
	}
	
	/**
	 * Represents the events that can trigger a state change.
	 */
	public static enum VastControllerEvent {
		/** The content was requested to be played */
		PLAY,
		/** The VastController should set the content to be ready to play (Ads fetched, content at 0 secs) */
		PREPARE_TO_PLAY,
		/** The pre roll ad was received and is ready to be played */
		PRE_ROLL_RECEIVED,
		/** The pre roll ad just finished playing */
		PRE_ROLL_COMPLETE,
		/** The main content just finished playing */
		CONTENT_COMPLETE,
		/** There was an error getting the pre roll ad */
		ERROR,
		/**
		 * Like every event, STOP only has an effect through the rules registered for the current
		 * state.
		 */
		STOP
	}
	
	private VastControllerState currentState;
	/**
	 * Rules are keyed first by state and then by event. Each pair holds one runnable, so a later
	 * addRule for the same pair replaces the earlier one.
	 */
	private Map<VastControllerState, Map<VastControllerEvent, Runnable>> eventRunnables;
	private static SDKLogger LOGGER = SDKLogger.getInstance(VastControllerFSM.class);
	/**
	 * Only killFSM writes this, and once it is false it never becomes true again.
	 */
	private boolean alive = true;
	
	/**
	 * Constructs a new VastControllerFSM. On its start, the state will be IDLE and no rules will be defined.
	 */
	public VastControllerFSM() {
		this.currentState = VastControllerState.IDLE;
		this.eventRunnables = new HashMap<VastControllerFSM.VastControllerState, Map<VastControllerEvent,Runnable>>();
	}
	
	/**
	 * Sets the current state of the FSM
	 * @param state The state to set it to
	 */
	public void setCurrentState(VastControllerState state) {
		// Bypasses the rules: no behavior runs and nothing is logged.
		currentState = state;
	}

	
	/**
	 * Adds a rule to the FSM. A rule determines  what action must be performed when a certain event occurs in a certain state.
	 * After the associated behavior is executed, the FSM will change its state to newState
	 * @param oldState the state in which the event might occur
	 * @param triggeringEvent the event that triggers the given behavior
	 * @param newState the new state the FSM will be after the behavior is executed
	 * @param behavior the behaviour the FSM must execute when the triggering event occurrs in the regarded state. The Runnable is where the business logic is.
	 */
	public void addRule(final VastControllerState oldState, final VastControllerEvent triggeringEvent, final VastControllerState newState, final Runnable behavior) {
		Map<VastControllerEvent, Runnable> stateRules = eventRunnables.get(oldState);
		if (stateRules == null) {
			stateRules = new HashMap<VastControllerEvent, Runnable>();
			eventRunnables.put(oldState, stateRules);
		}
		// The state changes before behavior runs. A behavior that calls processEvent therefore
		// sees newState, and any state the behavior sets itself overrides newState.
		stateRules.put(triggeringEvent, new SafeRunnable(){

			@Override
			public void safeRun() {
				LOGGER.d(MessageFormat.format("Event: {0}. Going from state {1} to {2}", triggeringEvent, oldState, newState));
				setCurrentState(newState);
				// A null behavior makes the rule a pure state transition.
				if (behavior != null)
					behavior.run();
			}
			
		});
	}
	
	/**
	 * Processes the given event in the current state of the FSM
	 * @param event the event the FSM must process
	 */
	public void processEvent(VastControllerEvent event) {
		
		if (!alive) {
			LOGGER.w("Vast Controller FSM was destroyed. Ignoring all future events.");
			return;
		}
		
		Map<VastControllerEvent, Runnable> stateRules = this.eventRunnables.get(currentState);
		
		Runnable runnable;
		// An event with no rule for the current state is logged and dropped, and the state stays
		// unchanged.
		if (stateRules != null && (runnable = stateRules.get(event)) != null) {
			runnable.run();
		}
		else {
			LOGGER.w(MessageFormat.format("No action defined for event {0} in state {1}. Ignoring event.", event, currentState));
		}
	}
	
	/**
	 * Causes the FSM to never process any events again
	 */
	public void killFSM(){
		alive = false;
	}
}
