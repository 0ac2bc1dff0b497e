package com.garvevo.mobilesdk.publisher.vast;

import java.io.Serializable;

/**
 * Configuration for Non linear Overlay Ad
 */
public class NonLinearConfiguration implements Serializable {

   /**
    * Changing this breaks deserialization of instances serialized with the current value.
    */
   private static final long serialVersionUID = -516199869257069563L;

   /**
    * Values for secondsUntilDismissible. The negative ones are markers, not counts of seconds.
    */
   public static final int SHOW_DISMISS_BUTTON_HALFWAY_THROUGH = -10;
   public static final int SHOW_DISMISS_BUTTON_FROM_BEGINNING = 0;
   public static final int DISABLE_DISMISS_BUTTON = -1;

   public static enum Placement {
      TOP, BOTTOM, LEFT, RIGHT
   }

   /**
    * Null until set. Duration, start time and margin percent default to 0.
    */
   private Placement placement;
   private int duration;
   private int startTime;
   /**
    * By default the dismiss button appears halfway through.
    */
   private int secondsUntilDismissible = SHOW_DISMISS_BUTTON_HALFWAY_THROUGH;
   private int percentOfMargin;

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

   /**
    * Number of seconds until the dismissal view is shown. Editable through
    * {@link #SHOW_DISMISS_BUTTON_FROM_BEGINNING},
    * {@link #SHOW_DISMISS_BUTTON_HALFWAY_THROUGH} or if you wish to disable the
    * dismissal button use {@link #DISABLE_DISMISS_BUTTON}.
    */
   public int getSecondsUntilDismissible() {
      return secondsUntilDismissible;
   }

   /**
    * Number of seconds until the dismissal close button is shown. By default
    * the dismissal button is shown at {@link #SHOW_DISMISS_BUTTON_HALFWAY_THROUGH}, if you
    * wish to change this use {@link #SHOW_DISMISS_BUTTON_FROM_BEGINNING} to
    * show it from the start or if you wish to disable the dismissal button use
    * {@link #DISABLE_DISMISS_BUTTON}.
    */
   public void setSecondsUntilDismissible(int secondsUntilDismissible) {
      this.secondsUntilDismissible = secondsUntilDismissible;
   }

}
