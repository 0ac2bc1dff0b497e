package com.garvevo.mobilesdk.publisher.vast;

import com.garvevo.mobilesdk.publisher.BaseConfiguration;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Class contains all the configuration needed for making any video request.
 * 
 */
public class BaseVideoConfiguration extends BaseConfiguration
{

	/**
	 * Kept fixed so serialized configurations stay readable across builds.
	 */
	private static final long serialVersionUID = 2832424207059314152L;
	
	private Set<AdType> adTypes;
	
	/**
	 * Dimensions, length and bitrate stay 0 until set.
	 */
	private int videoWidth;
	private int videoHeight;
	private int videoLength;
	private int videoBitrate;
	private String videoType;
	
	private Set<NonLinearConfiguration> nonLinearConfigs;
	
	/**
	 * The count-down label stays off unless it is enabled explicitly.
	 */
	private boolean countDownEnabled = false;

	/**
	 * Instantiates a new base video configuration.
	 * 
	 * @param appName appName
	 */
	public BaseVideoConfiguration(String appName)
	{
		super(appName);
		// Both sets are non-null and empty from construction on.
		adTypes = new HashSet<AdType>();
		nonLinearConfigs = new HashSet<NonLinearConfiguration>();
	}
	
	/**
	 * Clears all the non linear configurations.
	 */
	public void clearNonLinearConfigs()
	{
		nonLinearConfigs.clear();
	}
	
	/**
	 * Adds the non linear configuration.
	 * 
	 * @param nonLinearConfig nonLinearConfig
	 */
	public void addNonLinearConfig(NonLinearConfiguration nonLinearConfig)
	{
		// Set semantics: a configuration equal to one already held is not added twice.
		nonLinearConfigs.add(nonLinearConfig);
	}
	
	/**
	 * Gets the non linear configs.
	 * 
	 * @return the non linear configs
	 */
	public Set<NonLinearConfiguration> getNonLinearConfigs()
	{
		// Returns the live set, so changes made by callers alter this configuration.
		return nonLinearConfigs;
	}

	/**
	 * Gets the video width.
	 * 
	 * @return the video width
	 */
	public int getVideoWidth() {
		return videoWidth;
	}

	/**
	 * Sets the video width.
	 * 
	 * @param videoWidth videoWidth
	 */
	public void setVideoWidth(int videoWidth) {
		this.videoWidth = videoWidth;
	}

	/**
	 * Gets the video height.
	 * 
	 * @return the video height
	 */
	public int getVideoHeight() {
		return videoHeight;
	}

	/**
	 * Sets the video height.
	 * 
	 * @param videoHeight videoHeight
	 */
	public void setVideoHeight(int videoHeight) {
		this.videoHeight = videoHeight;
	}

	/**
	 * Gets the video length.
	 * 
	 * @return the video length
	 */
	public int getVideoLength() {
		return videoLength;
	}

	/**
	 * Sets the video length.
	 * 
	 * @param videoLength videoLength
	 */
	public void setVideoLength(int videoLength) {
		this.videoLength = videoLength;
	}

	/**
	 * Gets the video bitrate.
	 * 
	 * @return the video bitrate
	 */
	public int getVideoBitrate() {
		return videoBitrate;
	}

	/**
	 * Sets the video bitrate.
	 * 
	 * @param videoBitrate videoBitrate
	 */
	public void setVideoBitrate(int videoBitrate) {
		this.videoBitrate = videoBitrate;
	}
	
	/**
	 * Gets the ad types.
	 * 
	 * @return the ad types
	 */
	public Set<AdType> getLinearAdTypes() {
		// A read-only view backed by the set. Later changes show through, and mutating it throws
		// UnsupportedOperationException.
		return Collections.unmodifiableSet(adTypes);
	}
	
	/**
	 * Clear ad types.
	 */
	public void clearLienarAdTypes()
	{
		adTypes.clear();
	}
	
	/**
	 * Sets the ad types.
	 * 
	 * @param adTypes adTypes
	 */
	public void setLinearAdTypes(AdType... adTypes) 
	{
		// Replaces rather than appends. Duplicates collapse, and a call with no arguments leaves
		// no ad types.
		this.adTypes.clear();
		
		for (AdType adType : adTypes)
		{
			this.adTypes.add(adType);
		}
	}

	/**
	 * Gets the video type.
	 * 
	 * @return the video type
	 */
	public String getVideoType() {
		return videoType;
	}

	/**
	 * Sets the video type.
	 * 
	 * @param videoType videoType
	 */
	public void setVideoType(String videoType) {
		this.videoType = videoType;
	}
	
	/**
	 * Linear ad countdown enabled.
	 *
	 * @param countDownEnabled the count down enabled
	 */
	public void linearAdCountdownEnabled(boolean countDownEnabled)
	{
		this.countDownEnabled = countDownEnabled;
	}
	
	/**
	 * Checks if is linear ad count down enabled.
	 *
	 * @return true, if is linear ad count down enabled
	 */
	public boolean isLinearAdCountDownEnabled()
	{
		return countDownEnabled;
	}
}
