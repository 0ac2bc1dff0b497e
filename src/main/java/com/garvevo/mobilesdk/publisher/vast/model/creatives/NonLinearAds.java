package com.garvevo.mobilesdk.publisher.vast.model.creatives;

import com.garvevo.mobilesdk.publisher.vast.NonLinearConfiguration;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Creative Model class for the NonLinearAds.
 */

public class NonLinearAds extends Creative implements Serializable {

	/**
	 * Default serial version.
	 */

	private static final long serialVersionUID = 1L;

	/**
	 * Both lists start empty rather than null, but the setters may replace them with null.
	 */
	private List<TrackingEvent> trackingEvents = new ArrayList<TrackingEvent>();

	private List<NonLinear> nonLinears = new ArrayList<NonLinear>();
	private NonLinearConfiguration nonLinearConfig;

	/**
	 * Returns the NonLinear configuration.
	 */

	public NonLinearConfiguration getNonLinearConfig() {
		return nonLinearConfig;
	}

	/**
	 * Sets the NonLinear configuration.
	 * 
	 * @param nonLinearConfig
	 */

	public void setNonLinearConfig(NonLinearConfiguration nonLinearConfig) {
		this.nonLinearConfig = nonLinearConfig;
	}

	/**
	 * Returns the list of tracking events for this model.
	 */

	public List<TrackingEvent> getTrackingEvents() {
		return trackingEvents;
	}

	/**
	 * Sets the list of tracking events for this model.
	 * 
	 * @param trackingEvents
	 */

	public void setTrackingEvents(List<TrackingEvent> trackingEvents) {
		this.trackingEvents = trackingEvents;
	}

	/**
	 * @return the nonLinears
	 */

	public List<NonLinear> getNonLinears() {
		return nonLinears;
	}

	/**
	 * @param nonLinears
	 *            the nonLinears to set
	 */

	public void setNonLinears(List<NonLinear> nonLinears) {
		this.nonLinears = nonLinears;
	}

	/**
	 * Checks if the first NonLinear has a static resource.
	 * 
	 * @return true if it is, false otherwise
	 */

	public boolean isStaticResourceAvaialble() {
		// Only the first NonLinear is inspected; an empty or null list gives false.
		if (nonLinears != null && !nonLinears.isEmpty()) {
			NonLinear nonLinear = nonLinears.get(0);
			// getStaticResource throws IllegalStateException when no static resource exists; that
			// case and any other exception become false.
			try {
				return nonLinear.getStaticResource() != null;
			} catch (Exception ex) {
				return false;
			}
		}
		return false;
	}

	@Override
	public String toString() {
		return "NonLinearAds [trackingEvents=" + trackingEvents + ", nonLinears=" + nonLinears + ", nonLinearConfig=" + nonLinearConfig + ", id=" + id + ", sequence=" + sequence + ", adId=" + adId + "]";
	}

	/**
	 * Compares Creative state first, then tracking events, NonLinears and configuration, each
	 * allowing null on both sides.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
		if (!super.equals(o)) return false;

		NonLinearAds that = (NonLinearAds) o;

		if (trackingEvents != null ? !trackingEvents.equals(that.trackingEvents) : that.trackingEvents != null) return false;
		if (nonLinears != null ? !nonLinears.equals(that.nonLinears) : that.nonLinears != null) return false;
		return nonLinearConfig != null ? nonLinearConfig.equals(that.nonLinearConfig) : that.nonLinearConfig == null;

	}

	/**
	 * Uses the same fields as equals so equal objects hash alike.
	 */
	@Override
	public int hashCode() {
		int result = super.hashCode();
		result = 31 * result + (trackingEvents != null ? trackingEvents.hashCode() : 0);
		result = 31 * result + (nonLinears != null ? nonLinears.hashCode() : 0);
		result = 31 * result + (nonLinearConfig != null ? nonLinearConfig.hashCode() : 0);
		return result;
	}
}
