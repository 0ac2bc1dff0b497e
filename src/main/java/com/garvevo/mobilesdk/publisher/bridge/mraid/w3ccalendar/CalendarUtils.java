package com.garvevo.mobilesdk.publisher.bridge.mraid.w3ccalendar;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Converts the dates of the W3C calendar objects that ads pass over the bridge. They come in the
 * W3C date and time format: YYYY, YYYY-MM, YYYY-MM-DD, YYYY-MM-DDThh:mmTZD, YYYY-MM-DDThh:mm:ssTZD
 * or YYYY-MM-DDThh:mm:ss.sTZD, where TZD is "Z" or +hh:mm / -hh:mm. A date without a time, or a
 * time without TZD, is read in the device's time zone.
 */
public class CalendarUtils {

    private static final Pattern W3C_DATE = Pattern.compile(
            "(\\d{4})(?:-(\\d{2})(?:-(\\d{2})(?:T(\\d{2}):(\\d{2})(?::(\\d{2})(?:\\.(\\d+))?)?(Z|[+-]\\d{2}:\\d{2})?)?)?)?");

    private static final String RFC5545_UTC_DATE_TIME = "yyyyMMdd'T'HHmmss'Z'";

    /**
     * Reads a W3C date, for example "2013-12-21T10:00-05:00".
     *
     * @throws ParseException if the text is not a W3C date or names a day or time that does not
     *             exist (such as "2013-02-30").
     */
    public static Calendar toCalendar(String w3cDate) throws ParseException {
        if (w3cDate == null) {
            throw new ParseException("No date given.", 0);
        }
        Matcher m = W3C_DATE.matcher(w3cDate.trim());
        if (!m.matches()) {
            throw new ParseException("Not a W3C date: " + w3cDate, 0);
        }
        TimeZone zone = TimeZone.getDefault();
        String tzd = m.group(8);
        if (tzd != null) {
            zone = TimeZone.getTimeZone("Z".equals(tzd) ? "UTC" : "GMT" + tzd);
        }
        Calendar calendar = Calendar.getInstance(zone);
        calendar.clear();
        calendar.setLenient(false);
        calendar.set(Calendar.YEAR, Integer.parseInt(m.group(1)));
        calendar.set(Calendar.MONTH, m.group(2) == null ? Calendar.JANUARY : Integer.parseInt(m.group(2)) - 1);
        calendar.set(Calendar.DAY_OF_MONTH, m.group(3) == null ? 1 : Integer.parseInt(m.group(3)));
        if (m.group(4) != null) {
            calendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(m.group(4)));
            calendar.set(Calendar.MINUTE, Integer.parseInt(m.group(5)));
            if (m.group(6) != null) {
                calendar.set(Calendar.SECOND, Integer.parseInt(m.group(6)));
            }
            if (m.group(7) != null) {
                // fraction of a second: only the milliseconds are kept
                String fraction = (m.group(7) + "00").substring(0, 3);
                calendar.set(Calendar.MILLISECOND, Integer.parseInt(fraction));
            }
        }
        try {
            calendar.getTimeInMillis();
        } catch (IllegalArgumentException e) {
            throw new ParseException("Not a valid date: " + w3cDate, 0);
        }
        calendar.setLenient(true);
        return calendar;
    }

    /**
     * Writes the moment as an RFC 5545 date-time in UTC, for example "20131221T150000Z", as the
     * UNTIL part of a recurrence rule needs it.
     */
    public static String fromCalendarToRFC5545(Calendar calendar) {
        SimpleDateFormat format = new SimpleDateFormat(RFC5545_UTC_DATE_TIME, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(calendar.getTime());
    }
}
