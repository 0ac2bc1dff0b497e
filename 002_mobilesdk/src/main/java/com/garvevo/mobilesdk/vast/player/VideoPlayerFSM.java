/*
 * A table-driven state machine for video playback, keyed by current state and then by event.
 * addRule registers a wrapped action that logs, switches to the target state and then runs the
 * caller's optional behavior. processEvent looks up the current state's rules and runs the
 * matching action. Events with no rule are ignored, and the state stays as it was.
 */
package com.garvevo.mobilesdk.vast.player;

import com.garvevo.mobilesdk.log.GarvevoLogger;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;

public class VideoPlayerFSM {
	private static final GarvevoLogger LOGGER = GarvevoLogger.getInstance(VideoPlayerFSM.class);

	private VideoState currentState = VideoState.INIT;
	private Map<VideoState, Map<VideoEvent, Runnable>> behaviors = new HashMap<VideoState, Map<VideoEvent, Runnable>>();

	public void setCurrentState(VideoState currentState) {
		this.currentState = currentState;
	}

	public VideoState getCurrentState() {
		return currentState;
	}

	public void addRule(final VideoState fromState, final VideoEvent trigger, final VideoState toState,
			final Runnable behavior) {

		// Registering the same state and trigger again replaces the earlier rule. The inner map is
		// created the first time a state is seen.
		Map<VideoEvent, Runnable> stateRules = behaviors.get(fromState);
		if (stateRules == null) {
			stateRules = new HashMap<VideoEvent, Runnable>();
			behaviors.put(fromState, stateRules);
		}

		stateRules.put(trigger, new Runnable() {
			@Override
			public void run() {
				LOGGER.d(MessageFormat.format("Event: {0}. Going from state {1} to {2}", trigger, fromState, toState));
				// The state is set before the behavior runs, so a behavior that calls processEvent
				// is already handled from toState.
				setCurrentState(toState);
				if (behavior != null) {
					behavior.run();
				}
			}
		});
	}

	public void processEvent(VideoEvent trigger) {
		Runnable behavior;

		Map<VideoEvent, Runnable> rules = behaviors.get(currentState);
		// The lookup fails both when the state has no rules at all and when it has no rule for
		// this event.
		if ((rules != null) && ((behavior = rules.get(trigger)) != null)) {
			behavior.run();
		} else {
			LOGGER.w(MessageFormat.format("No action defined for event {0} in state {1}. Ignoring event.", trigger, currentState));
		}
	}
}
