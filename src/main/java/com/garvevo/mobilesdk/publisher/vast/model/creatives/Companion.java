package com.garvevo.mobilesdk.publisher.vast.model.creatives;

import com.garvevo.mobilesdk.publisher.vast.AdType;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A data object representing a single companion vast ad.
 */
public class Companion extends NonLinearBase implements Serializable{

	/**
	 * Serial version UID (for serialization reasons).
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Companion ad link to the associated brand, product, service,
	 * or content. Provides access to the sponsor’s home page, or
	 * a product’s landing page where a conversion can occur.
	 */
	private String companionClickThrough;
	
	/**
	 * Alternative text for the companion ad
	 */
	private String altText;
	
	/**
	 * An element that specifies information related to the tracking of
     * various events for the ad asset. These event types are specifically related to non-linear ad assets.
     * Multiple impression pixels can be provided. 
	 */
	private ArrayList<TrackingEvent> trackingEvents;
	
	/**
	 * An element that specifies URLs for user-initiated “click” events.
     * These events capture user clicks from one object in the ad (such as an icon or hotspot)
     * to another place on the web. For each event type, multiple Tracking URLs can be provided.
	 */
	private ArrayList<String> companionClickTrackings;
	
	/**
	 * The AdSlotID element specifies an optional creative ID that is often
	 * used for workflow integration.
	 */
	private String adSlotId;
	
	/**
	 * Empty @Companion constructor.
	 */
	public Companion(){
		// Lists start empty rather than null, but the setters accept any value, including null,
		// and store it without copying.
		trackingEvents = new ArrayList<TrackingEvent>();
        companionClickTrackings= new ArrayList<String>();
	}
	
	/**
	 * Returns companion click through.
	 * 
	 * @return	companionClickThrough
	 */
	public String getCompanionClickThrough() {
		return companionClickThrough;
	}

	/**
	 * Sets companion click through.
	 * @param companionClickThrough
	 */
	public void setCompanionClickThrough(String companionClickThrough) {
		this.companionClickThrough = companionClickThrough;
	}
	
	/**
	 * Returns companion ad type.
	 * 
	 * @return COMPANION_TOP, COMPANION_BOTTOM, COMPANION_LEFT, COMPANION_RIGHT or COMPANION
	 */
	public AdType getAdType(){
		// Matches the id field exactly and case-sensitively. "companion_top" gives COMPANION_TOP,
		// while "Companion_Top", any other text or a null id gives COMPANION. This method never
		// returns null.
		AdType type = null;
		if("companion_top".equals(id)){
			type = AdType.COMPANION_TOP;
		}else{
			if("companion_bottom".equals(id)){
				type = AdType.COMPANION_BOTTOM;
			}
			else{
				if("companion_left".equals(id)){
					type = AdType.COMPANION_LEFT;
				}
				else{
					if("companion_right".equals(id)){
						type = AdType.COMPANION_RIGHT;
					}
					else{
						type = AdType.COMPANION;
					}
			}
		}
	}
		return type;
	}

	/**
	 * Returns companion alternative text.
	 * 
	 * @return	altText
	 */
	public String getAltText() {
		return altText;
	}

	/**
	 * Sets companion alternative text.
	 * @param altText
	 */
	public void setAltText(String altText) {
		this.altText = altText;
	}

	/**
	 * Returns the companion's tracking events
	 * 
	 * @return	trackingEvents
	 */
	public ArrayList<TrackingEvent> getTrackingEvents() {
		return trackingEvents;
	}

	/**
	 * Sets the companion's tracking events.
	 * @param trackingEvents
	 */
	public void setTrackingEvents(ArrayList<TrackingEvent> trackingEvents) {
		this.trackingEvents = trackingEvents;
	}

	/**
	 * Returns companion ad slot id.
	 * 
	 * @return adSlotId
	 */
	public String getAdSlotId() {
		return adSlotId;
	}

	/**
	 * Sets companion ad slot id.
	 * 
	 * @param adSlotId
	 */
	public void setAdSlotId(String adSlotId) {
		this.adSlotId = adSlotId;
	}

	/**
	 * Returns companion click trackings.
	 * 
	 * @return companionClickTrackings
	 */
	public ArrayList<String> getCompanionClickTrackings() {
		return companionClickTrackings;
	}

	/**
	 * Sets companion click trackings.
	 * 
	 * @param companionClickTrackings
	 */
	public void setCompanionClickTrackings(ArrayList<String> companionClickTrackings) {
		this.companionClickTrackings = companionClickTrackings;
	}

	/**
	 * Prints Companion data.
	 * @return Companion toString.
	 */
	@Override
    public String toString() {
        return "Companion [companionClickThrough=" + companionClickThrough + ", altText=" + altText + ", trackingEvents="
                        + trackingEvents + ", companionClickTrackings=" + companionClickTrackings + ", adSlotId=" + adSlotId + "]";
    }
	
	/** 
     * This method overrides the 'equals()' method, comparing all the object fields.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        // getClass is compared rather than instanceof, so a CachedCompanion never equals a plain
        // Companion holding the same data. CachedCompanion adds no equals of its own, so two of
        // them that differ only in url or ids compare equal.
        if (o == null || getClass() != o.getClass())
            return false;
        if (!super.equals(o))
            return false;

        Companion companion = (Companion) o;

        // Two fields match when both are null or both are equal. The lists compare element by
        // element, in order.
        if (companionClickThrough != null ? !companionClickThrough.equals(companion.companionClickThrough)
                        : companion.companionClickThrough != null)
            return false;
        if (altText != null ? !altText.equals(companion.altText) : companion.altText != null)
            return false;
        if (trackingEvents != null ? !trackingEvents.equals(companion.trackingEvents) : companion.trackingEvents != null)
            return false;
        if (companionClickTrackings != null ? !companionClickTrackings.equals(companion.companionClickTrackings)
                        : companion.companionClickTrackings != null)
            return false;
        return adSlotId != null ? adSlotId.equals(companion.adSlotId) : companion.adSlotId == null;

    }

	/** 
     * This method overrides the 'hashCode()' method, comparing all the object fields.
     */
    @Override
    public int hashCode() {
        // Covers the same fields as equals, starting from the superclass hash. A field added to
        // one must be added to the other.
        int result = super.hashCode();
        result = 31 * result + (companionClickThrough != null ? companionClickThrough.hashCode() : 0);
        result = 31 * result + (altText != null ? altText.hashCode() : 0);
        result = 31 * result + (trackingEvents != null ? trackingEvents.hashCode() : 0);
        result = 31 * result + (companionClickTrackings != null ? companionClickTrackings.hashCode() : 0);
        result = 31 * result + (adSlotId != null ? adSlotId.hashCode() : 0);
        return result;
    }
}
