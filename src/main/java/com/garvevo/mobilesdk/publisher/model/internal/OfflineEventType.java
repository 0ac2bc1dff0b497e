/*
 * Maps each offline event kind to the event name that getEventName returns; for example, VIEW maps
 * to "adcount".
 */
package com.garvevo.mobilesdk.publisher.model.internal;

public enum OfflineEventType
{
    CLICK("adclick"),
    VIEW("adcount"),
    LINK("adlink"),
    PERF("adperf"),
    OTHER("other");

    private String eventName;

    private OfflineEventType(String eventName)
    {
        this.eventName = eventName;
    }

    public String getEventName()
    {
        return eventName;
    }
}
