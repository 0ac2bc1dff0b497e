/*
 * Holds the video ad request settings for one placement: linear ad types, non-linear overlay
 * configs, extra key-value parameters with several values per key, and video size, length and
 * bitrate, which stay 0 until set.
 */
package com.garvevo.mobilesdk.vast;

import com.garvevo.mobilesdk.BaseGarvevoConfiguration;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class GarvevoVideoConfiguration extends BaseGarvevoConfiguration implements Serializable{

	private static final long serialVersionUID = -3843940626360333907L;

	private Set<AdType> adTypes = new HashSet<AdType>();
	/**
	 * NonLinearConfiguration does not override equals or hashCode, so the set drops only repeated
	 * additions of the same instance.
	 */
	private Set<NonLinearConfiguration> nonLinearConfigs = new HashSet<NonLinearConfiguration>();
	private Map<String, List<String>> extraKeyValueParams;		
	private int videoWidth;
	private int videoHeight;
	private int videoLength;
	private int videoBitrate;	
	
	public GarvevoVideoConfiguration(String placementId) {
		super(placementId);
		extraKeyValueParams = new HashMap<String, List<String>>();
	}
	
	public void addKeyValueParameter (String key, String... values){
		// Appends to any list already held for the key, so add("k","a") then add("k","b","c")
		// leaves k -> [a, b, c]; duplicates are kept, and a call with no values still creates an
		// empty list.
		List<String> extraValues = extraKeyValueParams.get(key);
		if (extraValues == null){
			extraValues = new ArrayList<String>();
			extraKeyValueParams.put(key, extraValues);
		}
		for (String value : values){
			extraValues.add(value);
		}
	}
	
	public void addNonLinearConfig(NonLinearConfiguration nonLinearConfig) {
		nonLinearConfigs.add(nonLinearConfig);
	}
	
	public void clearKeyValueParameters(){
		// Replaces the map rather than clearing it, so a map obtained earlier from
		// getExtraKeyValueParams keeps its old entries.
		extraKeyValueParams = new HashMap<String, List<String>>();
	}
	
	public void clearLienarAdTypes() {
		adTypes.clear();
	}

	public void clearNonLinearConfigs(){
		nonLinearConfigs.clear();
	}

	public Map<String, List<String>> getExtraKeyValueParams() {
		return extraKeyValueParams;
	}

	public Set<AdType> getLinearAdTypes() {
		// This is a read-only view, so the ad types change only through setLinearAdTypes and
		// clearLienarAdTypes.
		return Collections.unmodifiableSet(adTypes);
	}

	public Set<NonLinearConfiguration> getNonLinearConfigs(){
		return nonLinearConfigs;
	}

	public int getVideoBitrate() {
		return videoBitrate;
	}

	public int getVideoHeight() {
		return videoHeight;
	}


	public int getVideoLength() {
		return videoLength;
	}

	public int getVideoWidth() {
		return videoWidth;
	}

	public void setLinearAdTypes(AdType... adTypes) {
		// Replaces the whole set; calling with no arguments leaves it empty, and repeated values
		// collapse to one.
		this.adTypes.clear();
		for (AdType adType : adTypes) {
			this.adTypes.add(adType);
		}
	}
	
	public void setVideoBitrate(int videoBitrate) {
		this.videoBitrate = videoBitrate;
	}

	public void setVideoHeight(int videoHeight) {
		this.videoHeight = videoHeight;
	}

	public void setVideoLength(int videoLength) {
		this.videoLength = videoLength;
	}

	public void setVideoWidth(int videoWidth) {
		this.videoWidth = videoWidth;
	}

}
