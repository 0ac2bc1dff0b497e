package com.garvevo.mobilesdk.publisher;

import android.location.Criteria;

/**
 * Encapsulates the parameters to be used while listening for location updates.
 * 
 */
public class LocationFilter {

    /**
     * All three fields are final, so a filter cannot change after construction.
     */
    private final long minTime;
    private final float minDistance;
    private final Criteria criteria;

    /**
     * Constructs a location filter with the given criteria
     * 
     * @param minTime
     *            - the minimum time interval for notifications, in milliseconds. This field is only used as a hint to
     *            conserve power, and actual time between location updates may be greater or lesser than this value.
     * @param minDistance
     *            - the minimum distance interval for notifications, in meters
     * @param criteria
     *            - contains a set of requirements for the selection of a location provider
     */
    public LocationFilter(long minTime, float minDistance, Criteria criteria) {
	// Values are stored exactly as given. Time and distance get no range check and criteria gets
	// no null check, so the getters return them unchanged.
	this.minTime = minTime;
	this.minDistance = minDistance;
	this.criteria = criteria;
    }

    public long getMinTime() {
	return minTime;
    }

    public float getMinDistance() {
	return minDistance;
    }

    public Criteria getCriteria() {
	return criteria;
    }

}
