/*
 * Holds the data of one calendar event: text fields, start, end and reminder times, a status, a
 * transparency and an optional repeat rule. Each field is set and read through plain accessors
 * with no checks, so any field may stay null. The FIELD_ constants give a string key for every
 * field except recurrence.
 */
package com.garvevo.mobilesdk.publisher.bridge.mraid.w3ccalendar;

import java.util.Calendar;

public class W3CCalendarEvent {
	/**
	 * String keys for the fields below, one per field; recurrence has no key here.
	 */
	public static final String FIELD_ID = "id";
	public static final String FIELD_DESCRIPTION = "description";
	public static final String FIELD_LOCATION = "location";
	public static final String FIELD_SUMMARY = "summary";
	public static final String FIELD_START = "start";
	public static final String FIELD_END = "end";
	public static final String FIELD_STATUS = "status";
	public static final String FIELD_TRANSPARENCY = "transparency";
	public static final String FIELD_REMINDER = "reminder";
	
	private String id;
	private String description;
	private String location;
	private String summary;
	/**
	 * Start, end and reminder are stored as the Calendar objects the caller passed, not copies, so
	 * later changes to those objects show up here.
	 */
	private Calendar start;
	private Calendar end;
	private W3CCalendarEventStatus status;
	private W3CTransparency transparency;
	/**
	 * Null when the event does not repeat; W3CCalendarRepeatRule.toRFC5545 turns it into RRULE
	 * text.
	 */
	private W3CCalendarRepeatRule recurrence;
	private Calendar reminder;
	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public String getDescription() {
		return description;
	}
	public void setDescription(String description) {
		this.description = description;
	}
	public String getLocation() {
		return location;
	}
	public void setLocation(String location) {
		this.location = location;
	}
	public String getSummary() {
		return summary;
	}
	public void setSummary(String summary) {
		this.summary = summary;
	}
	public Calendar getStart() {
		return start;
	}
	public void setStart(Calendar start) {
		this.start = start;
	}
	public Calendar getEnd() {
		return end;
	}
	public void setEnd(Calendar end) {
		this.end = end;
	}
	public W3CCalendarEventStatus getStatus() {
		return status;
	}
	public void setStatus(W3CCalendarEventStatus status) {
		this.status = status;
	}
	public W3CTransparency getTransparency() {
		return transparency;
	}
	public void setTransparency(W3CTransparency transparency) {
		this.transparency = transparency;
	}
	public W3CCalendarRepeatRule getRecurrence() {
		return recurrence;
	}
	public void setRecurrence(W3CCalendarRepeatRule recurrence) {
		this.recurrence = recurrence;
	}
	public Calendar getReminder() {
		return reminder;
	}
	public void setReminder(Calendar reminder) {
		this.reminder = reminder;
	}
	@Override
	public String toString() {
		// Start, end and reminder print through Calendar.toString, and recurrence prints through
		// the rule's own toString, which begins with "CalendarRepeatRule [".
		return "W3CCalendarEvent [id=" + id + ", description=" + description
				+ ", location=" + location + ", summary=" + summary
				+ ", start=" + start + ", end=" + end + ", status=" + status
				+ ", transparency=" + transparency + ", recurrence="
				+ recurrence + ", reminder=" + reminder + "]";
	}
	
}
