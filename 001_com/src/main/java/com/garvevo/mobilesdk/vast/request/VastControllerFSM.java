package com.garvevo.mobilesdk.vast.request;

import com.garvevo.mobilesdk.log.LogUtil;
import com.garvevo.mobilesdk.view.internal.SafeRunnable;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;

/**
 * A finite state machine for the VAST controller.
 * 
 */
public class VastControllerFSM {
    
    private static LogUtil LOGGER = LogUtil.getInstance(VastControllerFSM.class);

    /**
     * Rules are looked up by current state, then by event. A missing inner map or entry means the
     * event is ignored in that state.
     */
    private Map<VastControllerState, Map<VastControllerEvent, Runnable>> eventRunnables = 
                                                                    new HashMap<VastControllerState, Map<VastControllerEvent, Runnable>>();

    private VastControllerState currentState;
    
    private boolean alive;
    
    public VastControllerFSM() {
        this.currentState = VastControllerState.IDLE;
        this.alive = true;
        
    }
    
    /**
     * Add a rule specifying that if event {@code triggeringEvent} is received while the FSM is in state {@code oldState},
     * perform {@code behavior} and transition to state {@code newState}.
     *
     * @param triggeringEvent the event that triggers this behaviour transition to state
     * @param oldState the current state
     * @param newState the new state
     * @param behavior an optional {@link Runnable} to perform while transitioning to the new {@link VastControllerState}.
     */
    public void addRule(final VastControllerState oldState, final VastControllerEvent triggeringEvent, 
                                                    final VastControllerState newState, final Runnable behavior) {
        Map<VastControllerEvent, Runnable> eventsMap = eventRunnables.get(oldState);
        if (eventsMap == null) {
            eventsMap = new HashMap<VastControllerEvent, Runnable>();
            eventRunnables.put(oldState, eventsMap);
        }
        
        // A later rule for the same state and event replaces the earlier one, because
        // eventsMap.put overwrites.
        Runnable transitionRunnable = new SafeRunnable() {
            @Override
            public void safeRun() {
                
                LOGGER.d(MessageFormat.format("Event: {0}. Going from state {1} to {2}", 
                                                             triggeringEvent, oldState, newState));
                
                // The state changes before behavior runs, so if behavior calls processEvent, the
                // rules of the new state apply.
                setCurrentState(newState);
                
                if (behavior != null)
                    behavior.run();
            }
        };
         
        eventsMap.put(triggeringEvent, transitionRunnable);    
    }
    
    /**
     * This is one-way: nothing in this class sets alive back to true, so every later event is only
     * logged.
     */
    public void killFSM() {
        this.alive = false;
    }
    
    /**
     * Runs the rule for the current state and this event. With no rule, it logs a warning and the
     * state stays as it was.
     */
    public void processEvent(VastControllerEvent event) {
        
        if (alive) {
            
            Map<VastControllerEvent, Runnable> eventsMap = eventRunnables.get(currentState);
            if (eventsMap != null) {

                Runnable action = eventsMap.get(event);
                if (action != null) {
                    action.run();
                    return;
                }
            }
            LOGGER.w(MessageFormat.format("No action defined for event {0} "
                                              + "in state {1}. Ignoring event.", event, currentState));
        }
        else {
            LOGGER.w("Vast Controller FSM was destroyed. Ignoring all future events.");
        }
    }

    public void setCurrentState(VastControllerState currentState) {
        this.currentState = currentState;
    }

    public static enum VastControllerState {
        
        IDLE,
        GETTING_PRE_ROLL,
        PLAYING_PRE_ROLL,
        PLAYING_CONTENT
    }
    
    public static enum VastControllerEvent {
        PLAY,
        PREPARE_TO_PLAY,
        PRE_ROLL_RECEIVED,
        PRE_ROLL_COMPLETE,
        CONTENT_COMPLETE,
        ERROR,
        STOP
    }
}
