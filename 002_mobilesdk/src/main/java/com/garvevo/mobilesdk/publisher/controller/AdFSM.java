package com.garvevo.mobilesdk.publisher.controller;

import com.garvevo.mobilesdk.commons.log.SDKLogger;
import com.garvevo.mobilesdk.commons.threading.SafeRunnable;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;

/**
 * Finite state machine implementation for the in-app ads.
 */
public class AdFSM {

    public enum AdState {
        INIT,
        LOADING,
        NORMAL,
        EXPANDED,
        EXPANDED_TIMED_OUT,
        EXPANDED_VIDEO,
        EXPANDED_VIDEO_TIMED_OUT,
        ERROR,
        DOWNLOADED,
        LOADED,
        NOT_VIEWABLE,
        NOT_VIEWABLE_DOWNLOADED,
    }

    public enum AdEvent {
        LOAD, // Tells ad controller to start loading ad
        NEW_AD_DOWNLOAD_OK,
        NEW_AD_DOWNLOAD_ERROR,
        NEW_AD_LOADED_OK,
        NEW_AD_LOADED_ERROR,
        NEW_AD_DISPLAY_OK,
        NEW_AD_DISPLAY_NEEDS_TO_WAIT,
        NEW_AD_DISPLAY_ERROR,
        NEW_AD_TYPE_ERROR,
        EXPAND,
        CLOSE,
        VIDEO_START,
        VIDEO_END,
        SCREEN_ON,
        SCREEN_OFF,
        HIDE,
        SHOW,
        KEEP,
        NETWORK_CONNECTED,
        VIEWABLE_ON,
        VIEWABLE_OFF,
        AUTO_HIDE, // Hide ad after refresh interval
        CUSTOM_EVENT,
    }

    //Current FSM state.
    private AdState currentState = AdState.INIT;
    // If you call addRule(A, B, C, runnable) then, when currentState == A and event B is processed,
    // the current state becomes C and the runnable is run.
    private Map<AdState, Map<AdEvent, Runnable>> eventRunnables;
    private static SDKLogger LOGGER = SDKLogger.getInstance(AdFSM.class);
    private boolean alive;

    public AdFSM() {
        alive = true;
        eventRunnables = new HashMap<>();
    }

    /**
     * Change the current state.
     *
     * @param adState
     */
    public void setCurrentState(AdState adState) {
        // This bypasses the rules entirely: no rule runnable runs and nothing is logged.
        currentState = adState;
    }

    /**
     * For a given AdState and AdEvent it will set the AdState to newState and then run the Runnable.
     *
     * @param oldState
     * @param event
     * @param newState
     * @param runnable
     */
    public void addRule(final AdState oldState, final AdEvent event, final AdState newState, final Runnable runnable) {
        Map<AdEvent, Runnable> stateRules = (Map<AdEvent, Runnable>) eventRunnables.get(oldState);
        if (stateRules == null) {
            stateRules = new HashMap<>();
            eventRunnables.put(oldState, stateRules);
        }
        final Runnable rule = new SafeRunnable() {
            @Override
            public void safeRun() {
                LOGGER.d(MessageFormat.format("Event: {0}. Going from state {1} to {2}", event, oldState, newState));
                // The new state is set before the user runnable runs, so any event the runnable
                // raises is matched against newState.
                setCurrentState(newState);
                if (runnable != null) {
                    runnable.run();
                }
            }
        };
        stateRules.put(event, rule);
    }

    /**
     * Runs the rule defined for the given event in the current state, if any.
     *
     * @param event
     */
    public void processEvent(AdEvent event) {
        if (alive) {
            Runnable runnable;
            Map<AdEvent, Runnable> stateRules = eventRunnables.get(currentState); // Gets the stateEvents for the current state
            if (stateRules != null) {
                runnable = stateRules.get(event); // Get the rule for the event
                if (runnable != null) {
                    runnable.run();
                    // Returning here skips the "no action" warning below.
                    return;
                }
            }
            LOGGER.w(MessageFormat.format("No action defined for event {0} in state {1}. Ignoring event.", event, currentState));
        } else {
            LOGGER.w("Ads FSM was destroyed. Ignoring all future events.");
        }
    }

    /**
     * Close the Ads FSM. All future events will be ignored.
     */
    public void killFSM() {
        // Rules and the current state are kept, but nothing in this class sets alive back to true.
        alive = false;
    }
}
