package com.garvevo.mobilesdk.controller;

import com.garvevo.mobilesdk.log.LogUtil;
import com.garvevo.mobilesdk.view.internal.SafeRunnable;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;

/**
 * A generic finite state machine.
 */
public class AdFSM {
    // Logger
    private static LogUtil LOGGER = LogUtil.getInstance(AdFSM.class);
    /**
     * Once false this never becomes true again, so a killed FSM stays dead for the rest of its
     * life.
     */
    private boolean alive;
    private AdState currentState;
    /**
     * Rules by source state, then by event. A second rule for the same state and event replaces
     * the first.
     */
    private Map<AdState, Map<AdEvent, Runnable>> eventRunnables;

    public AdFSM() {
        eventRunnables = new HashMap<AdState, Map<AdEvent, Runnable>>();
        currentState = AdState.INIT;
        alive = true;
    }

    /**
     * Adds a new rule in the FSM.
     * <p/>
     * A rule consists in the current state, the event that triggers it & the code that is executed.
     * The code is a runnable.
     *
     * @param aState     Current state
     * @param event      Triggering event
     * @param newState   The new state after the action is executed
     * @param actionCode The action to be executed.
     */
    public void addRule(final AdState aState, final AdEvent event,
                        final AdState newState, final Runnable actionCode) {
        // The inner map is created on the first rule added for a state.
        Map<AdEvent, Runnable> events = eventRunnables.get(aState);

        if (null == events) {
            events = new HashMap<AdEvent, Runnable>();
            eventRunnables.put(aState, events);
        }

        // Each action is wrapped in a SafeRunnable that logs the transition, switches state and
        // then runs the action.
        events.put(event, new SafeRunnable() {
            @Override
            public void safeRun() {
                LOGGER.d(MessageFormat.format("Event: {0}. Going from state {1} to {2}",
                        event, aState, newState));

                // The state is set before the action runs. An action that calls processEvent is
                // therefore matched against the new state, and an action that fails still leaves
                // the new state in place.
                setCurrentState(newState);

                // A null action is allowed and gives a pure state change.
                if (actionCode != null) {
                    actionCode.run();
                }
            }
        });
    }

    /**
     * Cannot be undone: after this, processEvent only logs and drops events.
     */
    public void killFSM() {
        alive = false;
    }

    /**
     * Process the supplied event using the action associated to the current state
     *
     * @param event The event to be processed.
     */
    public void processEvent(AdEvent event) {
        // A dead FSM ignores every event, including ones that have rules.
        if (alive) {
            Map<AdEvent, Runnable> events = eventRunnables.get(currentState);

            if (null != events) {
                Runnable eventRunnable = events.get(event);

                if (eventRunnable != null) {
                    eventRunnable.run();
                    return;
                }
            }

            // An event with no rule for the current state leaves the state unchanged and is only
            // logged.
            LOGGER.w(MessageFormat.format("No action defined for event {0} in state {1}. Ignoring event.", event, currentState));
        } else {
            LOGGER.w("Ads FSM was destroyed. Ignoring all future events.");
        }
    }

    /**
     * @param currentState State to set.
     */
    public void setCurrentState(AdState currentState) {
        // Sets the state directly, without any rule or action. This also works after killFSM.
        this.currentState = currentState;
    }

    /**
     * FSM states. Contains all the possible states of an advertisement.
     */
    public static enum AdState {
        /**
         * Default state
         */
        INIT,
        /**
         * The ad is loading
         */
        LOADING,
        /**
         * The ad is normal
         */
        NORMAL,
        /**
         * The ad is expanded
         */
        EXPANDED,
        /**
         * The ad is expanded and has timed out.
         */
        EXPANDED_TIMED_OUT,
        /**
         * The ad is playing an expanded video.
         */
        EXPANDED_VIDEO,
        /**
         * The ad is playing an expanded video and it timed out.
         */
        EXPANDED_VIDEO_TIMED_OUT,
        /**
         * An error occurred.
         */
        ERROR,
        /**
         * The ad has been downloaded.
         */
        DOWNLOADED,
        /**
         * The ad has been loaded.
         */
        LOADED,
        /**
         * The ad is not viewable.
         */
        NOT_VIEWABLE,
        /**
         * The ad is not viewable and has been downloaded.
         */
        NOT_VIEWABLE_DOWNLOADED
    }

    /**
     * FSM triggering events
     */
    public static enum AdEvent {
        /**
         * Triggered when an ad wants to be loaded
         */
        LOAD,
        /**
         * A new ad has been downloaded successfully
         */
        NEW_AD_DOWNLOAD_OK,
        /**
         * Downloading a new ad caused an error
         */
        NEW_AD_DOWNLOAD_ERROR,
        /**
         * A new ad has been loaded into a view.
         */
        NEW_AD_LOADED_OK,
        /**
         * Loading a new ad into a view caused an error
         */
        NEW_AD_LOADED_ERROR,
        /**
         * A new ad has been displayed to the user.
         */
        NEW_AD_DISPLAY_OK,
        /**
         * A new ad was loaded and it is waiting to be shown to the user.
         */
        NEW_AD_DISPLAY_NEEDS_TO_WAIT,
        /**
         * Displaying a new ad caused an error.
         */
        NEW_AD_DISPLAY_ERROR,
        /**
         * An ad was expanded
         */
        EXPAND,
        /**
         * An ad was closed.
         */
        CLOSE,
        /**
         * Triggered when the video ad starts playing content.
         */
        VIDEO_START,
        /**
         * Triggered when the video ad reaches the end of content.
         */
        VIDEO_END,
        /**
         * Triggered when the screen is turned on.
         */
        SCREEN_ON,
        /**
         * Triggered when the screen is turned off.
         */
        SCREEN_OFF,
        /**
         * Triggered when the ad is hidden.
         */
        HIDE,
        /**
         * Triggered when the ad is shown.
         */
        SHOW,
        /**
         * Keeps the same state.
         */
        KEEP,
        /**
         * Triggered when the network is reachable.
         */
        NETWORK_CONNECTED,
        /**
         * Triggered when the container becomes viewable.
         */
        VIEWABLE_ON,
        /**
         * Triggered when the container is no longer viewable.
         */
        VIEWABLE_OFF
    }
}
