/*
 * Holds the serializable display settings of a non-linear VAST ad: placement, duration, start
 * time, seconds until dismissible and margin percentage, each starting at a class default. Setters
 * store values without checks. The close button configuration is transient, so it is not
 * serialized, and its getter recreates it when it is missing.
 */
package com.garvevo.mobilesdk.publisher.vast;

import com.garvevo.mobilesdk.publisher.configuration.CloseButtonConfiguration;

import java.io.Serializable;

public class NonLinearConfiguration implements Serializable{

    private static final long serialVersionUID = -516199869257069563L;

    public enum Placement {TOP, BOTTOM, LEFT, RIGHT}

    private static final Placement DEFAULT_PLACEMENT = Placement.BOTTOM;
    private static final int DEFAULT_DURATION = 86400;
    private static final int DEFAULT_START_TIME = 5;
    private static final int DEFAULT_PERCENT_OF_MARGIN = 0;

    /**
     * The three markers are -10, 0 and -1; 00 is an octal literal equal to 0, the same value as
     * the default of secondsUntilDismissible.
     */
    public static final int SHOW_DISMISS_BUTTON_HALFWAY_THROUGH = -10;
    public static final int SHOW_DISMISS_BUTTON_FROM_BEGINNING = 00;
    public static final int DISABLE_DISMISS_BUTTON = -1;

    private Placement placement = DEFAULT_PLACEMENT;
    private int duration = DEFAULT_DURATION;
    private int startTime = DEFAULT_START_TIME;
    private int secondsUntilDismissible = 0;
    private int percentOfMargin = DEFAULT_PERCENT_OF_MARGIN;

    /**
     * Transient, so serialization skips it; after deserialization the field is null until the
     * getter runs.
     */
    private transient CloseButtonConfiguration closeButtonConfiguration = new CloseButtonConfiguration();

    public int getPercentOfMargin() {
        return percentOfMargin;
    }

    public void setPercentOfMargin(int percentOfMargin) {
        this.percentOfMargin = percentOfMargin;
    }

    public Placement getPlacement() {
        return placement;
    }

    public void setPlacement(Placement placement) {
        this.placement = placement;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public int getStartTime() {
        return startTime;
    }

    public void setStartTime(int startTime) {
        this.startTime = startTime;
    }

    public int getSecondsUntilDismissible() {
        return secondsUntilDismissible;
    }

    public void setSecondsUntilDismissible(int secondsUntilDismissible) {
        this.secondsUntilDismissible = secondsUntilDismissible;
    }

    public CloseButtonConfiguration getCloseButtonConfiguration() {
        // Java deserialization does not run the field initializer of a Serializable class, so the
        // getter rebuilds a default configuration on first use after a restore.
        if (closeButtonConfiguration == null) {
            closeButtonConfiguration = new CloseButtonConfiguration();
        }

        return closeButtonConfiguration;
    }

}
