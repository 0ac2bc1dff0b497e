/*
 * Mutable record of one offline event with an id, an OfflineEventType, a timestamp and a URL, set
 * through unchecked setters; toString prints all four fields, showing null for an unset type or
 * URL.
 */
package com.garvevo.mobilesdk.publisher.model.internal;

public class OfflineEvent {

	private long id;

	private OfflineEventType offlineEventType;

	private long timestamp;

	private String url;

	public long getId() {
		return id;
	}

	public OfflineEventType getOfflineEventType() {
		return offlineEventType;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public String getUrl() {
		return url;
	}

	public void setId(long id) {
		this.id = id;
	}

	public void setOfflineEventType(OfflineEventType offlineEventType) {
		this.offlineEventType = offlineEventType;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	@Override
	public String toString() {
		return "OfflineEvent [id=" + id + ", offlineEventType=" + offlineEventType + ", timestamp=" + timestamp
				+ ", url=" + url + "]";
	}

}
