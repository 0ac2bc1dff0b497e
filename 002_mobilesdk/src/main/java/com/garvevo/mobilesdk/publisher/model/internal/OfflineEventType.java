/*
 * Lists offline event kinds, each carrying the event-name string that getEventName returns, such
 * as "adclick" for CLICK.
 */
package com.garvevo.mobilesdk.publisher.model.internal;

/**
 * Enum to define different offline events.
 */
public enum OfflineEventType {

	CLICK("adclick"), VIEW("adcount"), LINK("adlink"), PERF("adperf");

	private String eventName;

	private OfflineEventType(String eventName) {
		this.eventName = eventName;
	}

	public String getEventName() {
		return eventName;
	}

}
