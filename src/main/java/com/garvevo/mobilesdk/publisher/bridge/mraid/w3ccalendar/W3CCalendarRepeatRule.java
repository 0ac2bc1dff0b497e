/*
 * Holds the repeat settings of a calendar event and turns them into iCalendar RRULE text through
 * toRFC5545. The setters only store values. toRFC5545 then reads the fields in one pass and
 * appends one part for each field that is set. daysInWeek entries are indexes into WEEK_DAYS,
 * Sunday first, and weeksInMonth only adds number prefixes to the BYDAY items. The FIELD_
 * constants give a string key for each field.
 */
package com.garvevo.mobilesdk.publisher.bridge.mraid.w3ccalendar;

import java.util.Arrays;
import java.util.Calendar;

public class W3CCalendarRepeatRule {
	public static final String FIELD_FREQUENCY = "frequency";
	public static final String FIELD_INTERVAL = "interval";
	public static final String FIELD_EXPIRES = "expires";
	public static final String FIELD_EXCEPTION_DATES = "exceptionDates";
	public static final String FIELD_DAYS_IN_WEEK = "daysInWeek";
	public static final String FIELD_DAYS_IN_MONTH = "daysInMonth";
	public static final String FIELD_DAYS_IN_YEAR = "daysInYear";
	public static final String FIELD_WEEKS_IN_MONTH = "weeksInMonth";
	public static final String FIELD_MONTHS_IN_YEAR = "monthsInYear";
	
	/**
	 * Index-to-day table for daysInWeek: 0 is SU and 6 is SA. A value outside 0 to 6 throws
	 * ArrayIndexOutOfBoundsException in toRFC5545.
	 */
	private static final WeekDay[] WEEK_DAYS = new WeekDay[]{WeekDay.SU, WeekDay.MO, WeekDay.TU, WeekDay.WE, WeekDay.TH, WeekDay.FR, WeekDay.SA};
	
	private Frequency frequency;
	/**
	 * Starts at 1, so a new rule writes no INTERVAL part until the interval is set above 1.
	 */
	private int interval = 1;
	private Calendar expires;
	private Calendar[] exceptionDates;
	private int[] daysInWeek;
	private int[] daysInMonth;
	private int[] daysInYear;
	private int[] weeksInMonth;
	private int[] monthsInYear;
	
	public Frequency getFrequency() {
		return frequency;
	}
	public void setFrequency(Frequency frequency) {
		this.frequency = frequency;
	}
	public int getInterval() {
		return interval;
	}
	public void setInterval(int interval) {
		this.interval = interval;
	}
	public Calendar getExpires() {
		return expires;
	}
	public void setExpires(Calendar expires) {
		this.expires = expires;
	}
	/**
	 * Array getters return the stored array itself, so writing into it changes this rule.
	 */
	public Calendar[] getExceptionDates() {
		return exceptionDates;
	}
	public void setExceptionDates(Calendar[] exceptionDates) {
		this.exceptionDates = exceptionDates;
	}
	public int[] getDaysInWeek() {
		return daysInWeek;
	}
	public void setDaysInWeek(int[] daysInWeek) {
		this.daysInWeek = daysInWeek;
	}
	public int[] getDaysInMonth() {
		return daysInMonth;
	}
	public void setDaysInMonth(int[] daysInMonth) {
		this.daysInMonth = daysInMonth;
	}
	public int[] getDaysInYear() {
		return daysInYear;
	}
	public void setDaysInYear(int[] daysInYear) {
		this.daysInYear = daysInYear;
	}
	public int[] getWeeksInMonth() {
		return weeksInMonth;
	}
	public void setWeeksInMonth(int[] weeksInMonth) {
		this.weeksInMonth = weeksInMonth;
	}
	public int[] getMonthsInYear() {
		return monthsInYear;
	}
	public void setMonthsInYear(int[] monthsInYear) {
		this.monthsInYear = monthsInYear;
	}
	@Override
	public String toString() {
		return "CalendarRepeatRule [frequency=" + frequency + ", interval="
				+ interval + ", expires=" + expires + ", exceptionDates="
				+ Arrays.toString(exceptionDates) + ", daysInWeek="
				+ Arrays.toString(daysInWeek) + ", daysInMonth="
				+ Arrays.toString(daysInMonth) + ", daysInYear="
				+ Arrays.toString(daysInYear) + ", weeksInMonth="
				+ Arrays.toString(weeksInMonth) + ", monthsInYear="
				+ Arrays.toString(monthsInYear) + "]";
	}
	
	public static enum WeekDay {
		SU, MO, TU, WE, TH, FR, SA
	}
	
	public static enum Frequency {
		/**
		 * Names are written after FREQ= (SCONDLY as SECONDLY), so renaming a constant changes
		 * the produced rule.
		 */
		SCONDLY, MINUTELY, HOURLY, DAILY, WEEKLY, MONTHLY, YEARLY
	}
	
	/**
	 * Builds an RRULE value without the "RRULE:" prefix. Null fields are skipped, so a rule with
	 * no fields set and interval 1 gives an empty string. The order is fixed: FREQ, INTERVAL,
	 * UNTIL, BYMONTH, BYDAY, BYMONTHDAY, BYYEARDAY. For example, WEEKLY, interval 2 and
	 * days {1,5} give "FREQ=WEEKLY;INTERVAL=2;BYDAY=MO,FR". weeksInMonth numbers the days of
	 * BYDAY: MONTHLY, weeks {2} and days {2} give "FREQ=MONTHLY;BYDAY=2TU".
	 */
	public String toRFC5545(){
		StringBuilder rfc5545RRULE = new StringBuilder();
		// Set after each part is written, so the next part is preceded by ";" and the result never
		// starts with a separator.
		boolean needSemicolon = false;
		if(frequency != null) {
			rfc5545RRULE.append("FREQ=" + (frequency == Frequency.SCONDLY ? "SECONDLY" : frequency.name()));
			needSemicolon = true;
		}
		// Any value of 1 or less is left out, including 0 and negative numbers.
		if(interval > 1) {
			if(needSemicolon) {
				rfc5545RRULE.append(";");
			}
			rfc5545RRULE.append("INTERVAL=" + interval);
			needSemicolon = true;
		}
		if(expires != null) {
			if(needSemicolon) {
				rfc5545RRULE.append(";");
			}
			rfc5545RRULE.append("UNTIL=" + CalendarUtils.fromCalendarToRFC5545(expires));
			needSemicolon = true;
		}
		if(monthsInYear != null) {
			if(needSemicolon) {
				rfc5545RRULE.append(";");
			}
			rfc5545RRULE.append("BYMONTH=");
			// Commas go between values only. For example, months {1,6} give "BYMONTH=1,6".
			for(int i = 0; i < monthsInYear.length; i++) {
				rfc5545RRULE.append(monthsInYear[i] + "");
				if(i < monthsInYear.length - 1) {
					rfc5545RRULE.append(",");
				}
			}
			needSemicolon = true;
		}
		if(daysInWeek != null) {
			if(needSemicolon) {
				rfc5545RRULE.append(";");
			}
			rfc5545RRULE.append("BYDAY=");
			// With no weeks set, a single placeholder week runs the outer loop once, and its 0 is
			// never printed.
			int[] weeks = weeksInMonth != null ? weeksInMonth : new int[] {0};
			for(int w = 0; w < weeks.length; w++) {
				for(int i = 0; i < daysInWeek.length; i++) {
					// A comma goes before every item except the very first. For example, weeks
					// {1,3} and days {1,5} give "1MO,1FR,3MO,3FR".
					if(w > 0 || i > 0) {
						rfc5545RRULE.append(",");
					}
					// The week number is joined as plain int text, so a week of -1 with day 5
					// gives "-1FR".
					rfc5545RRULE.append((weeksInMonth != null ? weeks[w] + "" : "") + WEEK_DAYS[daysInWeek[i]].name());
				}
			}
			needSemicolon = true;
		}
		if(daysInMonth != null) {
			if(needSemicolon) {
				rfc5545RRULE.append(";");
			}
			rfc5545RRULE.append("BYMONTHDAY=");
			for(int i = 0; i < daysInMonth.length; i++) {
				rfc5545RRULE.append(daysInMonth[i] + "");
				if(i < daysInMonth.length - 1) {
					rfc5545RRULE.append(",");
				}
			}
			needSemicolon = true;
		}
		if(daysInYear != null) {
			if(needSemicolon) {
				rfc5545RRULE.append(";");
			}
			rfc5545RRULE.append("BYYEARDAY=");
			for(int i = 0; i < daysInYear.length; i++) {
				rfc5545RRULE.append(daysInYear[i] + "");
				if(i < daysInYear.length - 1) {
					rfc5545RRULE.append(",");
				}
			}
			needSemicolon = true;
		}
		// A rule with no parts set returns "", not null.
		return rfc5545RRULE.toString();
	}
}
