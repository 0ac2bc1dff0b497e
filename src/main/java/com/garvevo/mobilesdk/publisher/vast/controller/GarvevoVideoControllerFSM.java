package com.garvevo.mobilesdk.publisher.vast.controller;

import com.garvevo.mobilesdk.publisher.log.SDKLogger;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * A finite-state-machine representation for state-driven mechanism in which video playback should
 * progress.
 * <p>
 * The main goal of this class is to:
 * <ul>
 * <li>provide syntax for configuring different combinations of transitions, and associated
 * actions</li>
 * <li>make sure the combinations of transitions and actions are in-line with the specified states /
 * events of the application</li>
 * </ul>
 * <p>
 * This mechanism is used by the {@link GarvevoVideoController} class as a way to ensure the desired
 * flow of video / ad playback.
 * <p>
 * 
 * <u>Events</u>:<br/>
 * {@link GarvevoVideoControllerFSM.GarvevoVideoControllerEvent} <br/>
 * 
 * <u>States</u>:<br/>
 * {@link GarvevoVideoControllerFSM.GarvevoVideoControllerState} <br/>
 * 
 * <u>Restrictions: </u>:
 * <ul>
 * <li>An EVENT can trigger only one possible transition (from one state to another) per
 * specified initial state</li>
 * <li>A transition runs at most one action, after the new state has been set (@see {@link #addRule(GarvevoVideoControllerState, GarvevoVideoControllerEvent, GarvevoVideoControllerState, Runnable)})</li>
 * </ul>
 */
public class GarvevoVideoControllerFSM {

    private static final SDKLogger LOGGER = SDKLogger.getInstance(GarvevoVideoControllerFSM.class);

    public static enum GarvevoVideoControllerState {
        IDLE, PLAYING_AD, PLAYING_CONTENT, PAUSED_AD, PAUSED_CONTENT,
        // used for fetch of ads request
        FETCHING_ADS,
        // used before actual first play
        PREPARED,
        // used before first play(preroll), but after fullscreen trigger
        PRE_PLAYING,
        // used when playing ads is not possible, as content is prepared, but not yet playing
        WAITING_FOR_ADS
    };

    public static enum GarvevoVideoControllerEvent {
        PLAY, PAUSE, STOP, ERROR, PLAYBACK_COMPLETE, PREPARE, PREROLL, MIDROLL, POSTROLL, ADS_DOWNLOADED, NO_ADS, FULLSCREEN_ON, FULLSCREEN_OFF
    };

    public static interface StateChangedListener {
        void onStateChanged(GarvevoVideoControllerState newState);
    }

    /**
     * Starts in IDLE. Any event in a state with no rules is only logged and dropped.
     */
    private GarvevoVideoControllerState currentState = GarvevoVideoControllerState.IDLE;
    /**
     * Holds one action per state and event pair. Calling addRule again for the same pair replaces
     * the earlier rule, because HashMap.put overwrites.
     */
    private Map<GarvevoVideoControllerState, Map<GarvevoVideoControllerEvent, Runnable>> behaviors = new HashMap<GarvevoVideoControllerState, Map<GarvevoVideoControllerEvent, Runnable>>();
    /**
     * Because this is a HashSet, a listener registered twice is notified once, and the order of
     * notification is not defined.
     */
    private Set<StateChangedListener> listeners = new HashSet<StateChangedListener>();

    /**
     * Sets the state directly, skipping the rules and their actions. Listeners are notified even
     * when the state does not change. A listener must not register or remove listeners inside
     * onStateChanged, since the set is being iterated.
     */
    public void setCurrentState(GarvevoVideoControllerState currentState) {
        this.currentState = currentState;
        for (StateChangedListener listener : listeners) {
            listener.onStateChanged(currentState);
        }
    }

    public GarvevoVideoControllerState getCurrentState() {
        return currentState;
    }

    public void registerStateChangedListener(StateChangedListener stateChangedListener) {
        this.listeners.add(stateChangedListener);
    }

    public void removeStateChangedListener(StateChangedListener stateChangedListener) {
        listeners.remove(stateChangedListener);
    }

    /**
     * The state is set, and listeners are notified, before the action runs. An action therefore
     * sees toState, and any processEvent call it makes is matched against the new state. A null
     * behavior gives a transition with no action.
     */
    public void addRule(final GarvevoVideoControllerState fromState,
            final GarvevoVideoControllerEvent trigger, final GarvevoVideoControllerState toState,
            final Runnable behavior) {

        Map<GarvevoVideoControllerEvent, Runnable> stateRules = behaviors.get(fromState);
        if (null == stateRules) {
            stateRules = new HashMap<GarvevoVideoControllerFSM.GarvevoVideoControllerEvent, Runnable>();
            behaviors.put(fromState, stateRules);
        }
        stateRules.put(trigger, new Runnable() {
            @Override
            public void run() {
                LOGGER.d(MessageFormat.format("Event: {0}. Going from state {1} to {2}", trigger,
                        fromState, toState));
                GarvevoVideoControllerFSM.this.setCurrentState(toState);
                if (null != behavior) {
                    behavior.run();
                }
            }
        });
    }

    /**
     * Runs synchronously on the caller's thread and never throws for an unmatched event. A nested
     * call from inside an action runs at once, before the outer action resumes.
     */
    public void processEvent(GarvevoVideoControllerEvent trigger) {
        Map<GarvevoVideoControllerEvent, Runnable> rules = behaviors.get(currentState);
        Runnable behavior;
        if (null != rules && null != (behavior = rules.get(trigger))) {
            behavior.run();
            return;
        } else {
            LOGGER.w(MessageFormat
                    .format("No action defined for event {0} in state {1}. Ignoring event.",
                            trigger, currentState));
        }
    }
}
