package com.garvevo.mobilesdk.publisher.vast;

/**
 * Indicates the types of supported ads
 */
public enum AdType {
    /**
     * Linear video ad at the beginning of content.
     */
    PRE_ROLL,

    /**
     * Linear video ad in the middle of video content.
     */
    MID_ROLL,

    /**
     * Linear video ad at the end of content.
     */
    POST_ROLL,

    /**
     * Companion banner shown at the top of {@link GarvevoVideoView}.
     */
    COMPANION_TOP,

    /**
     * Companion banner shown at the bottom of {@link GarvevoVideoView}.
     */
    COMPANION_BOTTOM,

    /**
     * Companion banner shown at the left of {@link GarvevoVideoView}.
     */
    COMPANION_LEFT,

    /**
     * Companion banner shown at the right of {@link GarvevoVideoView}.
     */
    COMPANION_RIGHT,

    /**
     * Companion banner without a specific position.
     */
    COMPANION
}
