package com.garvevo.mobilesdk.publisher.vast.model.creatives;

/**
 * The event names of VAST 3 Tracking elements. The constants are spelled as in the XML, since the
 * parser turns the event attribute into a constant with valueOf. stop is the SDK's own event for a
 * linear ad that the user ended.
 */
public enum TrackingEventType {
    creativeView,
    start,
    firstQuartile,
    midpoint,
    thirdQuartile,
    complete,
    mute,
    unmute,
    pause,
    rewind,
    resume,
    fullscreen,
    exitFullscreen,
    expand,
    collapse,
    acceptInvitation,
    acceptInvitationLinear,
    closeLinear,
    close,
    skip,
    progress,
    stop
}
