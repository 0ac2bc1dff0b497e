package com.garvevo.mobilesdk.publisher.vast.request;

/**
 * This class enumerates the possible spots where an ad can be placed within the content/video metadata.
 *
 */
public enum AdSpotType {
	/**
	 * The ad must played before the content/video
	 */
	pre_roll,
	/**
	 * The ad must be played during the content/video
	 */
	mid_roll,
	/**
	 * The ad must be played after the content/video
	 */
	post_roll,
	/**
	 * The ad must be played in over of the content/video
	 */
	overlay,
	/**
	 * The ad must be played as a ticker tape on top/bottom of the content/video
	 */
	ticker,
	/**
	 * The ad must be played before the whole channel
	 */
    channel_intro,
    /**
	 * The ad must be played after the whole channel
	 */
    channel_outro,
    /**
	 * The ad must be played without really knowing the context on which it is played
	 */
	generic_linear,
    /**
     * Non-linear counterpart of generic_linear; in VAST terms, a non-linear ad runs alongside the
     * content rather than interrupting it.
     */
    generic_non_linear

}
