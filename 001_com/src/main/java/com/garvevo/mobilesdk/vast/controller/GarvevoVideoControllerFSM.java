package com.garvevo.mobilesdk.vast.controller;

import com.garvevo.mobilesdk.log.LogUtil;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Class that represents a Finite State Machine that gets events and transitions between different states.
 * 
 * 
 */
public class GarvevoVideoControllerFSM {
    
    private static final LogUtil LOGGER = LogUtil.getInstance(GarvevoVideoControllerFSM.class);
    
    /**
     * All possible states for the FSM.
     */
    public static enum GarvevoVideoControllerState {
        IDLE,
        PLAYING_AD,
        PLAYING_CONTENT,
        PAUSED_AD,
        PAUSED_CONTENT,
        FETCHING_ADS,
        PREPARED,
        PRE_PLAYING,
        WAITING_FOR_ADS
    }
    
    /**
     * Possible events that the FSM could get.
     */
    public static enum GarvevoVideoControllerEvent {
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
        NO_ADS,
        BROWSER,
        FULLSCREEN_ON,
        FULLSCREEN_OFF
    }
    
    /**
     * Listener that will be fired every time there is a change to the {@link GarvevoVideoControllerState}.
     */
    public interface StateChangedListener {
        /**
         * Receives only the new state; the previous one is not passed.
         */
        public void onStateChanged(GarvevoVideoControllerState state);
    }
    
    // The current state is modified through setCurrentState, so the listeners are notified on every change.
    private GarvevoVideoControllerState currentState = GarvevoVideoControllerState.IDLE;
    
    /**
     * Rule table mapping source state to event to wrapped action. A state with no entry ignores
     * every event.
     */
    private Map<GarvevoVideoControllerState, Map<GarvevoVideoControllerEvent, Runnable>> behaviors;
    /**
     * A set, so a listener registered twice is notified once. Notification order is not defined.
     */
    private Set<StateChangedListener> listeners;
    
    public GarvevoVideoControllerFSM() {
        behaviors = new HashMap<GarvevoVideoControllerState, Map<GarvevoVideoControllerEvent, Runnable>>();
        listeners = new HashSet<StateChangedListener>();
    }
    
    /**
     * Adds an entry in the FSM.
     * 
     * @param fromState
     *            - the {@link GarvevoVideoControllerState} which the rule will apply to.
     * @param trigger
     *            - the {@link GarvevoVideoControllerEvent} which the rule will fire off.
     * @param toState
     *            - the resulting {@link GarvevoVideoControllerState} of the FSM once the rule is processed.
     * @param behavior
     *            - the action that should occur once this rule is triggered.
     */
    public void addRule(final GarvevoVideoControllerState fromState, final GarvevoVideoControllerEvent trigger,
            final GarvevoVideoControllerState toState, final Runnable behavior) {
        // Get the behaviors that are specific to the source state, then add the new rule to the Map.
        Map<GarvevoVideoControllerEvent, Runnable> eventMap = behaviors.get(fromState);
        // Creates the per-state event map lazily, on the first rule added for that state.
        if (eventMap == null) {
            eventMap = new HashMap<GarvevoVideoControllerFSM.GarvevoVideoControllerEvent, Runnable>();
            behaviors.put(fromState, eventMap);
        }
        
        // put replaces any earlier rule for the same state and event, so the last addRule call
        // wins.
        eventMap.put(trigger, new Runnable() {
            
            @Override
            public void run() {
                LOGGER.d(MessageFormat.format("Event: {0}. Going from state {1} to {2}", trigger, fromState, toState));
                // Modify the state and run the rule behavior.
                setCurrentState(toState);
                // The state is changed and listeners are notified before the behavior runs. A
                // behavior that calls processEvent is therefore matched against toState. A null
                // behavior gives a pure state change.
                if (behavior != null) {
                    behavior.run();
                }
            }
        });
    }
    
    /**
     * The current {@link GarvevoVideoControllerState} of the FSM.
     * 
     * @return - the current {@link GarvevoVideoControllerState}
     */
    public GarvevoVideoControllerState getCurrentState() {
        return currentState;
    }
    
    /**
     * Main method of the FSM. Given the current {@link GarvevoVideoControllerState} and the
     * {@link GarvevoVideoControllerEvent}, it will run the correct behavior and change the FSM state as defined when the
     * entry in the FSM was added. If no applicable rule was found, nothing is done.
     * 
     * @param event
     *            - the received {@link GarvevoVideoControllerEvent} to process.
     */
    public void processEvent(GarvevoVideoControllerEvent event) {
        // Looks up the state at call time. An event with no rule leaves the state unchanged and
        // notifies no listeners.
        Map<GarvevoVideoControllerEvent, Runnable> eventMap = behaviors.get(currentState);
        
        Runnable trigger = null;
        if (eventMap != null) {
            trigger = eventMap.get(event);
        }
        
        if (trigger != null) {
            trigger.run();
        } else {
            LOGGER.w(MessageFormat.format("No action defined for event {0} in state {1}. Ignoring event.", event, currentState));
        }
    }
    
    /**
     * Adds a {@link StateChangedListener} that will be executed every time the {@link GarvevoVideoControllerState}
     * changes.
     * 
     * @param listener
     *            - the StateChangedListener
     */
    public void registerStateChangedListener(StateChangedListener listener) {
        listeners.add(listener);
    }
    
    /**
     * Removes a {@link StateChangedListener}. See {@link #registerStateChangedListener(StateChangedListener)}.
     * 
     * @param listener
     *            - the StateChangedListener to remove
     */
    public void removeStateChangedListener(StateChangedListener listener) {
        listeners.remove(listener);
    }
    
    /**
     * Method used to update the current state and notify the listeners of the new {@link GarvevoVideoControllerState}.
     * 
     * @param newState
     *            - the new {@link GarvevoVideoControllerState}
     */
    public void setCurrentState(GarvevoVideoControllerState newState) {
        // Listeners fire even when newState equals the current state. They run synchronously on
        // the calling thread.
        currentState = newState;
        // Listeners must not register or remove listeners inside onStateChanged. That changes the
        // set during iteration, and the HashSet iterator throws ConcurrentModificationException.
        for (StateChangedListener l : listeners) {
            l.onStateChanged(newState);
        }
    }
}
