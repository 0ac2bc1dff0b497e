/*
 * A table-driven state machine for the video player. addRule stores, for each source state and
 * event, a runnable that switches to the target state and then runs an optional behavior.
 * processEvent looks up that pair for the current state and runs it. The machine starts in INIT,
 * and setCurrentState jumps to any state without running a rule.
 */
package com.garvevo.mobilesdk.vast.player;

import com.garvevo.mobilesdk.log.LogUtil;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;

public class VideoPlayerFSM {
	private static final LogUtil LOGGER = LogUtil.getInstance(VideoPlayerFSM.class);

	private Map<VideoState, Map<VideoEvent, Runnable>> behaviors;
	private VideoState currentState;

	public VideoPlayerFSM() {
		this.currentState = VideoState.INIT;
		this.behaviors = new HashMap<VideoState, Map<VideoEvent, Runnable>>();
	}

	public void addRule(final VideoState fromState,
						final VideoEvent trigger,
						final VideoState toState,
						final Runnable behavior) {
		// A second rule for the same state and event replaces the first one.
		Map<VideoEvent, Runnable> transitions = behaviors.get(fromState);
		if (transitions == null) {
			transitions = new HashMap<VideoEvent, Runnable>();
			behaviors.put(fromState, transitions);
		}

		transitions.put(trigger, new Runnable() {
			@Override
			public void run() {
				LOGGER.d(MessageFormat.format("Event: {0}. Going from state {1} to {2}", trigger, fromState, toState));

				// Always change the state, even if we don't have a behavior.
				setCurrentState(toState);

				// Run the specified behavior
				if (behavior != null) {
					// The state is set before the behavior runs, so a behavior that calls
					// processEvent is matched against toState.
					behavior.run();
				}
			}
		});
	}

	public VideoState getCurrentState() {
		return currentState;
	}

	public void processEvent(VideoEvent event) {
		Map<VideoEvent, Runnable> transitions = behaviors.get(currentState);
		// An event with no rule for the current state leaves the state unchanged and only logs a
		// warning.
		if (transitions != null) {
			Runnable behavior = transitions.get(event);
			if (behavior != null) {
				behavior.run();
				return;
			}
		}

		// If we got here it means that the action doesn't exist.
		LOGGER.w(MessageFormat.format("No action defined for event {0} in state {1}. Ignoring event.", event, currentState));
	}

	public void setCurrentState(VideoState currentState) {
		this.currentState = currentState;
	}
}
