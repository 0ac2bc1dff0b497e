package com.garvevo.mobilesdk.publisher.vast.request;

import com.garvevo.mobilesdk.publisher.log.SDKLogger;
import com.garvevo.mobilesdk.publisher.threading.SafeRunnable;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;

/**
 * Finite state machine of the states of a VAST controller.
 * 
 */
public class VastControllerFSM {

	/**
	 * All of the possible states that the FSM can define
	 */
	public enum VastControllerState {
		IDLE, GETTING_PRE_ROLL, PLAYING_PRE_ROLL, PLAYING_CONTENT,
	}

	/**
	 * All events that should be processed through the FSM
	 */
	public enum VastControllerEvent {
		PLAY, PREPARE_TO_PLAY, PRE_ROLL_RECEIVED, PRE_ROLL_COMPLETE, CONTENT_COMPLETE, ERROR, STOP
	}

	/**
	 * Starts as IDLE. It changes only through a matched rule or a direct setCurrentState call.
	 */
	private VastControllerState currentState;

	private Map<VastControllerState, Map<VastControllerEvent, Runnable>> eventRunnables;

	private static SDKLogger LOGGER = SDKLogger.getInstance(VastControllerFSM.class);

	/**
	 * Once killFSM sets this to false, nothing sets it back to true.
	 */
	private boolean alive;

	public VastControllerFSM() {
		// initiates the FSM as IDLE
		currentState = VastControllerState.IDLE;

		eventRunnables = new HashMap<VastControllerFSM.VastControllerState, Map<VastControllerFSM.VastControllerEvent, Runnable>>();

		alive = true;
	}

	/**
	 * A direct set bypasses the rules. It runs no behavior and logs nothing.
	 */
	public void setCurrentState(VastControllerState currentState) {
		this.currentState = currentState;
	}

	/**
	 * Adds a behavior to the FSM taking the VastControllerState denoted by
	 * "oldState" to another VastControllerState denoted by "newState" on the
	 * VastControllerEvent "triggeringEvent", and performing the Runnable code
	 * defined in the "behavior".
	 * 
	 * @param oldState
	 *            The state that will be transitioned ({@link VastControllerState}
	 *            ).
	 * @param triggeringEvent
	 *            In what event causes this the state transition ({@link VastControllerEvent}
	 *            ).
	 * @param newState
	 *            {@link VastControllerState} to where FSM will be set to.
	 * @param behavior
	 *            A {@link Runnable} behavior to be executed after a succesful
	 *            transition
	 */
	public void addRule(final VastControllerState oldState,
			final VastControllerEvent triggeringEvent,
			final VastControllerState newState, final Runnable behavior) {

		// If the old state is new, create it
		Map<VastControllerEvent, Runnable> stateRules = eventRunnables
				.get(oldState);
		// The inner event map for a state is created on its first rule.
		if (stateRules == null) {
			stateRules = new HashMap<VastControllerEvent, Runnable>();
			eventRunnables.put(oldState, stateRules);
		}

		// A second rule for the same state and event replaces the earlier one.
		stateRules.put(triggeringEvent, new SafeRunnable() {

			@Override
			public void safeRun() {
				LOGGER.d(MessageFormat.format(
						"Event: {0}. Going from state {1} to {2}",
						triggeringEvent, oldState, newState));
				// The state changes before the behavior runs, so events fired from inside the
				// behavior are matched against newState.
				setCurrentState(newState);
				// A null behavior makes the rule a pure state change.
				if (behavior != null) {
					behavior.run();
				}

			}
		});
	}

	/**
	 * Process a {@link VastControllerEvent} on the FSM
	 * 
	 * @param fsmEvent
	 *            The event you wish to fire on the FSM
	 */
	public void processEvent(final VastControllerEvent fsmEvent) {
		if (alive) {
			final Map<VastControllerEvent, Runnable> stateRules = eventRunnables
					.get(currentState);
			Runnable runnable = null;
			// The assignment inside the condition fetches the rule and tests it in one step. An
			// unknown state or event falls through to the warning, and the state does not change.
			if (stateRules != null
					&& (runnable = stateRules.get(fsmEvent)) != null) {
				runnable.run();
			} else {
				// No rule defined for this event in the current state
				LOGGER.w(MessageFormat
						.format("No action defined for event {0} in state {1}. Ignoring event.",
								fsmEvent, currentState));
			}
		} else {
			// After killFSM, every event is only logged and never changes state or runs a
			// behavior.
			LOGGER.w("Vast Controller FSM was destroyed. Ignoring all future events.");

		}
	}

	/**
	 * Destroys the FSM. If any event is sent after this, the FSM will not
	 * process any events received.
	 */
	public void killFSM() {
		alive = false;
	}
}
