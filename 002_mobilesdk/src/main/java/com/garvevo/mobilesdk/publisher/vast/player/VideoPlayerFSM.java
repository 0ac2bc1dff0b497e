package com.garvevo.mobilesdk.publisher.vast.player;

import com.garvevo.mobilesdk.commons.log.SDKLogger;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;

/**
 * A basic state machine implementation for video controls. Registers the action and the
 * resulting new state that relies on current state.
 * 
 */
public class VideoPlayerFSM {
    private static final SDKLogger LOGGER = SDKLogger.getInstance(VideoPlayerFSM.class);

    /**
     * Each machine starts in INIT until setCurrentState or a rule changes it.
     */
    private VideoState currentState = VideoState.INIT;
    private Map<VideoState, Map<VideoEvent, Runnable>> behaviors = new HashMap<VideoState, Map<VideoEvent, Runnable>>();

    /**
     * Sets current controller state.
     * @param currentState
     */
    public void setCurrentState(VideoState currentState) {
        this.currentState = currentState;
    }

    /**
     * Returns current state.
     * @return
     */
    public VideoState getCurrentState() {
        return currentState;
    }

    /**
     * Adds a behavior/rule into this FSM.
     * @param fromState
     * @param trigger
     * @param toState
     * @param behavior
     */
    public void addRule(final VideoState fromState, final VideoEvent trigger, final VideoState toState, final Runnable behavior) {
        Map<VideoEvent, Runnable> stateRules = behaviors.get(fromState);
        if (stateRules == null) {
            stateRules = new HashMap<VideoEvent, Runnable>();
            behaviors.put(fromState, stateRules);
        }
        // Adding the same state and event again replaces the earlier rule. A null behavior only
        // changes the state.
        stateRules.put(trigger, new Runnable() {
            public void run() {
                LOGGER.d(MessageFormat.format("Event: {0}. Going from state {1} to {2}", trigger, fromState, toState));
                // The state changes before the behavior runs, so the behavior sees toState and any
                // event it raises is matched against toState.
                setCurrentState(toState);
                if (behavior != null) {
                    behavior.run();
                }
            }
        });
    }

    /**
     * Processes an event.
     * @param trigger
     */
    public void processEvent(VideoEvent trigger) {
        Map<VideoEvent, Runnable> rules = behaviors.get(currentState);
        Runnable behavior;
        // An event with no rule for the current state is logged and leaves the state unchanged.
        if (rules != null && (behavior = rules.get(trigger)) != null) {
            behavior.run();
        } else {
            LOGGER.w(MessageFormat.format("No action defined for event {0} in state {1}. Ignoring event.", trigger, currentState));
        }
    }
}
