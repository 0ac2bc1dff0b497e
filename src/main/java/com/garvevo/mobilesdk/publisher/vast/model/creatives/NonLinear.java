package com.garvevo.mobilesdk.publisher.vast.model.creatives;

import com.garvevo.mobilesdk.publisher.vast.model.creatives.resources.Resource;
import com.garvevo.mobilesdk.publisher.vast.model.creatives.resources.StaticResource;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Model class for NonLinear tag.
 */

public class NonLinear extends NonLinearBase implements Serializable {

	/**
	 * Default serial version UID.
	 */

	private static final long serialVersionUID = 1L;
	private boolean scalable;
	private boolean maintainAspectRatio;
	/**
	 * Starts at -1 and stays so until setMinSuggestedDuration assigns a value.
	 */
	private volatile long minSuggestedDuration = -1;
	private String nonLinearClickThrough;

	/**
	 * The getter returns this list itself, so callers add to it in place; the setter stores
	 * whatever reference it is given, null included, and equals and hashCode accept null.
	 */
	private List<String> nonLinearClickTrackings = new ArrayList<String>();

	/**
	 * Returns the {@link StaticResource} from the list of available
	 * {@link Resource}
	 * 
	 * @return the first static resource
	 * @throws IllegalStateException
	 *             if there is no static resource
	 */

	public StaticResource getStaticResource() {
		// Resources are scanned in list order, so the first StaticResource wins even if later ones
		// exist; resources is inherited from NonLinearBase.
		for (Resource resource : resources) {
			if (resource instanceof StaticResource) {
				return (StaticResource) resource;
			}
		}
		// Callers that want a yes/no answer must catch this, as
		// NonLinearAds.isStaticResourceAvaialble does.
		throw new IllegalStateException("There is no static resource available.");
	}

	/**
	 * Returns the nonLinear click through URL.
	 */

	public String getNonLinearClickThrough() {
		return nonLinearClickThrough;
	}

	/**
	 * Sets the nonLinear click through URL.
	 * 
	 * @param nonLinearClickThrough
	 */

	public void setNonLinearClickThrough(String nonLinearClickThrough) {
		this.nonLinearClickThrough = nonLinearClickThrough;
	}

	/**
	 * Returns if the asset is scalable.
	 * 
	 * @return true if it is, false otherwise
	 */

	public boolean isScalable() {
		return scalable;
	}

	/**
	 * Sets if the asset is scalable.
	 * 
	 * @param scalable
	 */

	public void setScalable(boolean scalable) {
		this.scalable = scalable;
	}

	/**
	 * Returns whether the asset should be scaled maintaining it's aspect ratio.
	 * 
	 * @return true if yes, false otherwise
	 */

	public boolean isMaintainAspectRatio() {
		return maintainAspectRatio;
	}

	/**
	 * Sets whether the asset should be scaled maintaining it's aspect ratio.
	 * 
	 * @param maintainAspectRatio
	 */

	public void setMaintainAspectRatio(boolean maintainAspectRatio) {
		this.maintainAspectRatio = maintainAspectRatio;
	}

	/**
	 * Returns the suggested asset minimum duration of display.
	 */

	public long getMinSuggestedDuration() {
		return minSuggestedDuration;
	}

	/**
	 * Sets the suggested asset minimum duration of display.
	 * 
	 * @param minSuggestedDuration
	 */

	public void setMinSuggestedDuration(long minSuggestedDuration) {
		this.minSuggestedDuration = minSuggestedDuration;
	}

	/**
	 * Returns the click trackings list for this NonLinear.
	 */

	public List<String> getNonLinearClickTrackings() {
		return nonLinearClickTrackings;
	}

	/**
	 * Sets the click trackings list for this NonLinear.
	 * 
	 * @param nonLinearClickTrackings
	 */

	public void setNonLinearClickTrackings(List<String> nonLinearClickTrackings) {
		this.nonLinearClickTrackings = nonLinearClickTrackings;
	}

	@Override
	public String toString() {
		return "NonLinear [scalable=" + scalable + ", maintainAspectRatio=" + maintainAspectRatio + ", minSuggestedDuration=" + minSuggestedDuration + ", minSuggestedDuration=" + minSuggestedDuration + ", nonLinearClickThrough=" + nonLinearClickThrough
				+ ", id=" + id + ", width=" + width + ", height=" + height + ", expandedWidth=" + expandedWidth + ", expandedHeight=" + expandedHeight + ", apiFramework=" + apiFramework + ", resources=" + resources + ", adParameters="
				+ adParameters + "]";
	}

	/**
	 * Requires the exact same class and equal NonLinearBase state before the fields declared here
	 * are compared.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
		if (!super.equals(o)) return false;

		NonLinear nonLinear = (NonLinear) o;

		if (scalable != nonLinear.scalable) return false;
		if (maintainAspectRatio != nonLinear.maintainAspectRatio) return false;
		if (minSuggestedDuration != nonLinear.minSuggestedDuration) return false;
		if (nonLinearClickThrough != null ? !nonLinearClickThrough.equals(nonLinear.nonLinearClickThrough) : nonLinear.nonLinearClickThrough != null) return false;
		return nonLinearClickTrackings != null ? nonLinearClickTrackings.equals(nonLinear.nonLinearClickTrackings) : nonLinear.nonLinearClickTrackings == null;

	}

	/**
	 * Uses the same fields as equals, so equal objects always give equal hash codes.
	 */
	@Override
	public int hashCode() {
		int result = super.hashCode();
		result = 31 * result + (scalable ? 1 : 0);
		result = 31 * result + (maintainAspectRatio ? 1 : 0);
		// Folds the upper and lower 32 bits of the long into one int, so the starting value -1
		// hashes to 0.
		result = 31 * result + (int) (minSuggestedDuration ^ (minSuggestedDuration >>> 32));
		result = 31 * result + (nonLinearClickThrough != null ? nonLinearClickThrough.hashCode() : 0);
		result = 31 * result + (nonLinearClickTrackings != null ? nonLinearClickTrackings.hashCode() : 0);
		return result;
	}
}
