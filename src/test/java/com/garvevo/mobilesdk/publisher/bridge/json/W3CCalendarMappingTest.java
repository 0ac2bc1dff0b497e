package com.garvevo.mobilesdk.publisher.bridge.json;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.garvevo.mobilesdk.publisher.bridge.mraid.w3ccalendar.CalendarUtils;
import com.garvevo.mobilesdk.publisher.bridge.mraid.w3ccalendar.W3CCalendarEvent;
import com.garvevo.mobilesdk.publisher.bridge.mraid.w3ccalendar.W3CCalendarEventStatus;
import com.garvevo.mobilesdk.publisher.bridge.mraid.w3ccalendar.W3CTransparency;

import java.text.ParseException;
import java.util.Calendar;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The calendar event an MRAID ad asks for (createCalendarEvent): its W3C objects, as JSON, read
 * into a W3CCalendarEvent and its repeat rule written as RFC 5545 text for the calendar app.
 */
@RunWith(RobolectricTestRunner.class)
public class W3CCalendarMappingTest {

	private static long utc(int year, int month, int day, int hour, int minute) {
		Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		c.clear();
		c.set(year, month - 1, day, hour, minute);
		return c.getTimeInMillis();
	}

	@Test
	public void eventFromTheAdsObject() throws Exception {
		W3CCalendarEvent event = ObjectMapper.mapW3CCalendarObject("{ description: 'Doors%20open+at+ten', "
				+ "summary: 'Winter+sale', start: '2013-12-21T10:00-05:00', end: '2013-12-21T17:30:15.25Z', "
				+ "reminder: '900000', status: 'confirmed', transparency: 'opaque' }");

		assertEquals("Doors open at ten", event.getDescription());
		assertEquals("Winter sale", event.getSummary());
		assertEquals(utc(2013, 12, 21, 15, 0), event.getStart().getTimeInMillis());
		assertEquals(utc(2013, 12, 21, 17, 30) + 15250, event.getEnd().getTimeInMillis());
		// a reminder in milliseconds counts back from the start
		assertEquals(utc(2013, 12, 21, 14, 45), event.getReminder().getTimeInMillis());
		assertEquals(W3CCalendarEventStatus.CONFIRMED, event.getStatus());
		assertEquals(W3CTransparency.OPAQUE, event.getTransparency());
	}

	/** A date alone is a local day; the start is mandatory, other fields that can't be read are left out. */
	@Test
	public void datesThatCanAndCannotBeRead() throws Exception {
		Calendar day = CalendarUtils.toCalendar("2014-03");
		assertEquals(2014, day.get(Calendar.YEAR));
		assertEquals(Calendar.MARCH, day.get(Calendar.MONTH));
		assertEquals(1, day.get(Calendar.DAY_OF_MONTH));
		assertEquals(0, day.get(Calendar.HOUR_OF_DAY));
		assertEquals(TimeZone.getDefault().getID(), day.getTimeZone().getID());

		W3CCalendarEvent event = ObjectMapper.mapW3CCalendarObject(
				"{ start: '2014-03-01T08:00+01:00', end: '2014-02-30T09:00+01:00', reminder: 'soon', status: 'maybe' }");
		assertEquals(utc(2014, 3, 1, 7, 0), event.getStart().getTimeInMillis());
		assertNull(event.getEnd());
		assertNull(event.getReminder());
		assertNull(event.getStatus());

		for (String start : new String[] { "2014-03-01T25:00Z", "1394000000000", "01.03.2014" }) {
			try {
				ObjectMapper.mapW3CCalendarObject("{ start: '" + start + "' }");
				fail("start " + start + " was read");
			} catch (ParseException expected) {
			}
		}
	}

	@Test
	public void repeatRulesAsRfc5545() throws Exception {
		assertEquals("FREQ=WEEKLY;INTERVAL=2;UNTIL=20140131T050000Z;BYDAY=MO,FR", ObjectMapper.mapW3CCalendarRepeatRule(
				"{ frequency: 'weekly', interval: 2, expires: '2014-01-31T00:00-05:00', daysInWeek: [1, 5] }").toRFC5545());
		// in W3C terms 0 is the last day of the month, in RFC 5545 terms -1
		assertEquals("FREQ=MONTHLY;BYMONTHDAY=-1,15", ObjectMapper.mapW3CCalendarRepeatRule(
				"{ frequency: 'monthly', daysInMonth: [0, 15] }").toRFC5545());
		// the second Tuesday of every month
		assertEquals("FREQ=MONTHLY;BYDAY=2TU", ObjectMapper.mapW3CCalendarRepeatRule(
				"{ frequency: 'monthly', daysInWeek: [2], weeksInMonth: [2] }").toRFC5545());
		assertEquals("FREQ=YEARLY;BYMONTH=3,9;BYYEARDAY=-1", ObjectMapper.mapW3CCalendarRepeatRule(
				"{ frequency: 'YEARLY', monthsInYear: [3, 9], daysInYear: [0], interval: 1 }").toRFC5545());
		// an unknown frequency is left out, unreadable JSON gives no rule
		assertEquals("BYDAY=SU", ObjectMapper.mapW3CCalendarRepeatRule(
				"{ frequency: 'fortnightly', daysInWeek: [0] }").toRFC5545());
		assertNull(ObjectMapper.mapW3CCalendarRepeatRule("not json"));
	}
}
