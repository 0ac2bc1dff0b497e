/*
 * Describes one non-linear overlay ad: the edge it is placed on, its margin percentage, start time
 * and duration, and when its dismiss button appears.
 */
package com.garvevo.mobilesdk.vast;

import java.io.Serializable;

public class NonLinearConfiguration implements Serializable {

	/**
	 * The three dismiss-button constants are special values stored in secondsUntilDismissible; -1,
	 * 0 and -10 are distinct from one another.
	 */
	public static final int DISABLE_DISMISS_BUTTON = -1;

	public static final int SHOW_DISMISS_BUTTON_FROM_BEGINNING = 0;

	public static final int SHOW_DISMISS_BUTTON_HALFWAY_THROUGH = -10;

	private static final long serialVersionUID = -516199869257069563L;

	private int duration;

	private int percentOfMargin;

	private Placement placement;

	/**
	 * Defaults to the halfway value, so a config that never calls setSecondsUntilDismissible gets
	 * that mode; none of the setters check ranges.
	 */
	private int secondsUntilDismissible = SHOW_DISMISS_BUTTON_HALFWAY_THROUGH;

	private int startTime;

	public int getDuration() {
		return duration;
	}

	public int getPercentOfMargin() {
		return percentOfMargin;
	}

	public Placement getPlacement() {

		return placement;
	}

	public int getSecondsUntilDismissible() {
		return secondsUntilDismissible;
	}

	public int getStartTime() {
		return startTime;
	}

	public void setDuration(int duration) {
		this.duration = duration;
	}

	public void setPercentOfMargin(int percentOfMargin) {
		this.percentOfMargin = percentOfMargin;
	}

	public void setPlacement(Placement placement) {
		this.placement = placement;
	}

	public void setSecondsUntilDismissible(int secondsUntilDismissible) {
		this.secondsUntilDismissible = secondsUntilDismissible;
	}

	public void setStartTime(int startTime) {
		this.startTime = startTime;
	}

	public enum Placement {
		TOP, BOTTOM, LEFT, RIGHT
	}

}
