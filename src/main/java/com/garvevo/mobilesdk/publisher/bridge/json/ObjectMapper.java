/*
 * Parses JSON text into the SDK's model objects: resize and expand properties, view dimensions,
 * calendar repeat rules and calendar events. Every method is static, and the class keeps no state
 * beyond the logger and the key constants. Each method builds a JSONObject from the string,
 * creates an empty result and copies keys into it one at a time. Optional keys are each wrapped in
 * their own try, so a missing or mistyped key leaves only that field at its default. How errors
 * reach the caller differs by method: some throw, mapExpandProperties returns an empty object, and
 * mapW3CCalendarRepeatRule returns null.
 */
package com.garvevo.mobilesdk.publisher.bridge.json;

import com.garvevo.mobilesdk.publisher.bridge.controllers.Controller;
import com.garvevo.mobilesdk.publisher.bridge.mraid.w3ccalendar.CalendarUtils;
import com.garvevo.mobilesdk.publisher.bridge.mraid.w3ccalendar.W3CCalendarEvent;
import com.garvevo.mobilesdk.publisher.bridge.mraid.w3ccalendar.W3CCalendarEventStatus;
import com.garvevo.mobilesdk.publisher.bridge.mraid.w3ccalendar.W3CCalendarRepeatRule;
import com.garvevo.mobilesdk.publisher.bridge.mraid.w3ccalendar.W3CTransparency;
import com.garvevo.mobilesdk.publisher.log.SDKLogger;
import com.garvevo.mobilesdk.publisher.model.internal.ExpandProperties;
import com.garvevo.mobilesdk.publisher.model.internal.ResizeProperties;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Maps JSON values to SDK.
 * 
 */
public class ObjectMapper {

    /**
     * Charset that URLDecoder uses for the event description, location and summary.
     */
    private static final String UTF_8_ENCODING = "UTF-8";
    /**
     * Used only by the resize and expand mappers; the calendar and dimension mappers log nothing.
     */
    private static final SDKLogger log = SDKLogger.getInstance(ObjectMapper.class); // NOPMD

    private static final String LOCK_ORIENTATION = "lockOrientation";
    private static final String BACKGROUND_OPACITY = "backgroundOpacity";
    private static final String BACKGROUND_COLOR = "backgroundColor";
    private static final String USE_BACKGROUND = "useBackground";
    private static final String USE_CUSTOM_CLOSE = "useCustomClose";
    private static final String IS_MODAL = "isModal";
    /**
     * The width and height keys are shared by the resize, expand and dimension mappers.
     */
    private static final String WIDTH = "width";
    private static final String HEIGHT = "height";

    /**
     * Maps resize properties action to SDK object.
     * 
     * @param resizeProperties
     *            to map.
     * @return SDK object.
     * @throws JSONException
     *             if JSON string was invalid.
     */
    public static ResizeProperties mapResizeProperties(String resizeProperties) throws JSONException {
        // Malformed text throws JSONException to the caller, unlike mapExpandProperties, which
        // falls back to an empty object.
        JSONObject properties = new JSONObject(resizeProperties);
        ResizeProperties result = new ResizeProperties();

        try {
            // A missing key or wrong type skips only this setter and logs at debug level; later
            // keys are still read.
            result.setAllowOffscrean(properties.getBoolean("allowOffscreen"));
        } catch (JSONException e) {
            log.d("Resize properties does not contain an allowOffscreen value.");
        }

        try {
            // Only JSONException is caught here, so anything else thrown by parseSrting leaves the
            // method.
            result.setCustomClosePosition(ResizeProperties.ClosePosition.parseSrting(properties
                    .getString("customClosePosition")));
        } catch (JSONException e) {
            log.d("Resize properties does not contain a customClosePosition value.");
        }

        try {
            result.setHeight(properties.getInt(HEIGHT));
        } catch (JSONException e) {
            log.d("Resize properties does not contain a height value.");
        }

        try {
            result.setOffsetX(properties.getInt("offsetX"));
        } catch (JSONException e) {
            log.d("Resize properties does not contain an offsetX value.");
        }

        try {
            result.setOffsetY(properties.getInt("offsetY"));
        } catch (JSONException e) {
            log.d("Resize properties does not contain an offsetY value.");
        }

        try {
            result.setWidth(properties.getInt(WIDTH));
        } catch (JSONException e) {
            log.d("Resize properties does not contain a width value.");
        }

        // Keys that were absent keep whatever defaults ResizeProperties starts with.
        return result;
    }

    /**
     * Maps expand properties to SDK object.
     * 
     * @param expandProperties
     *            to map.
     * @return SDK object or empty object if JSON string was invalid.
     */
    public static ExpandProperties mapExpandProperties(String expandProperties) {
        JSONObject properties = null;
        try {
            // Invalid JSON is logged at error level and a fresh ExpandProperties is returned, so
            // this method never returns null.
            properties = new JSONObject(expandProperties);
        } catch (JSONException e) {
            log.e("Failed to read expandProperties from the expanded state.");
            return new ExpandProperties();
        }
        ExpandProperties result = new ExpandProperties();
        try {
            // Unlike the resize mapper, missing keys here are skipped without any log.
            result.setHeight(properties.getInt(HEIGHT));
        } catch (JSONException e) {
            // NOTHING
        }

        try {
            result.setWidth(properties.getInt(WIDTH));
        } catch (JSONException e) {
            // NOTHING
        }

        try {
            result.setModal(properties.getBoolean(IS_MODAL));
        } catch (JSONException e) {
            // NOTHING
        }

        try {
            result.setUseCustomClose(properties.getBoolean(USE_CUSTOM_CLOSE));
        } catch (JSONException e) {
            // NOTHING
        }

        try {
            result.setUseBackground(properties.getBoolean(USE_BACKGROUND));
        } catch (JSONException e) {
            // NOTHING
        }

        try {
            String background = properties.getString(BACKGROUND_COLOR);

            if (background != null) {
                if (background.startsWith("#")) {
                    // Strips a leading "#" so CSS-style colours parse, e.g. "#FF0000" becomes
                    // "FF0000".
                    background = background.substring(1);
                }
            }

            // Read as base 16, so "FF0000" yields 16711680 (0xFF0000).
            int res = Integer.parseInt(background, 16);
            result.setBackgroundColor(res);
        } catch (JSONException e) {
            // NOTHING
        }

        try {
            // Opacity is read as a double, so fractional values such as 0.5 are kept.
            result.setBackgroundOpacity(properties.getDouble(BACKGROUND_OPACITY));
        } catch (JSONException e) {
            // NOTHING
        }

        try {
            result.setLockOrientation(properties.getBoolean(LOCK_ORIENTATION));
        } catch (JSONException e) {
            // NOTHING
        }

        return result;
    }

    /**
     * Maps dimensions to SDK object.
     * 
     * @param dimensions
     *            to map.
     * @return SDK object.
     * @throws JSONException
     *             if JSON string was invalid.
     */
    public static Controller.Dimensions mapDimensions(String dimensions) throws JSONException {
        // Every key below is mandatory: if any one is missing or not numeric, JSONException is
        // thrown and no partial Dimensions is returned.
        JSONObject properties = new JSONObject(dimensions);

        Controller.Dimensions result = new Controller.Dimensions();

        result.height = properties.getInt(HEIGHT);
        result.width = properties.getInt(WIDTH);
        result.x = properties.getInt("x");
        result.y = properties.getInt("y");

        return result;
    }

    /**
     * Maps caldendar repeat rule to SDK object.
     * 
     * @param w3cCalendarRepeatRule
     *            to map.
     * @return SDK object.
     */
    public static W3CCalendarRepeatRule mapW3CCalendarRepeatRule(final String w3cCalendarRepeatRule) // NOPMD
            throws JSONException, ParseException { // NOPMD
        JSONObject properties = null;

        try {
            // Unparseable text yields null rather than an exception, so callers must check for
            // null.
            properties = new JSONObject(w3cCalendarRepeatRule);
        } catch (Exception e) {
            return null; // NOPMD
        }

        W3CCalendarRepeatRule result = new W3CCalendarRepeatRule();

        JSONArray arr = null;
        try {
            // Each array is read in its own try. A missing key throws and is caught, and an empty
            // array leaves the setter uncalled. A single non-integer element abandons that whole
            // array.
            if ((arr = properties.getJSONArray("daysInMonth")) != null && arr.length() > 0) {
                int[] daysInMonth = new int[arr.length()];
                for (int i = 0; i < arr.length(); i++) {
                    // Non-positive values are shifted down by one while positive ones pass
                    // through: 0 becomes -1, -1 becomes -2, and 5 stays 5.
                    daysInMonth[i] = (arr.getInt(i) <= 0 ? arr.getInt(i) - 1 : arr.getInt(i));
                }
                result.setDaysInMonth(daysInMonth);
            }
        } catch (Exception e1) { // NOPMD
            // NOTHING
        }

        try {
            arr = null;
            if ((arr = properties.getJSONArray("daysInWeek")) != null && arr.length() > 0) {
                int[] daInWeek = new int[arr.length()];
                for (int i = 0; i < arr.length(); i++) {
                    // Week days are copied unchanged, with no shift.
                    daInWeek[i] = arr.getInt(i);
                }
                result.setDaysInWeek(daInWeek);
            }
        } catch (Exception e1) { // NOPMD
            // NOTHING
        }

        try {
            arr = null;
            if ((arr = properties.getJSONArray("daysInYear")) != null && arr.length() > 0) {
                int[] dInyear = new int[arr.length()];
                for (int i = 0; i < arr.length(); i++) {
                    // Same shift as daysInMonth: 0 becomes -1, -3 becomes -4, and 200 stays 200.
                    dInyear[i] = (arr.getInt(i) <= 0 ? arr.getInt(i) - 1 : arr.getInt(i));
                }
                result.setDaysInYear(dInyear);
            }
        } catch (Exception e1) { // NOPMD
            // NOTHING
        }

        try {
            arr = null;
            if ((arr = properties.getJSONArray("monthsInYear")) != null && arr.length() > 0) {
                int[] monthsInYear = new int[arr.length()];
                for (int i = 0; i < arr.length(); i++) {
                    // Months are copied unchanged.
                    monthsInYear[i] = arr.getInt(i);
                }
                result.setMonthsInYear(monthsInYear);
            }
        } catch (Exception e1) { // NOPMD
            // NOTHING
        }

        try {
            arr = null;
            if ((arr = properties.getJSONArray("weeksInMonth")) != null && arr.length() > 0) {
                int[] weeksInMonth = new int[arr.length()];
                for (int i = 0; i < arr.length(); i++) {
                    // Weeks are copied unchanged.
                    weeksInMonth[i] = arr.getInt(i);
                }
                result.setWeeksInMonth(weeksInMonth);
            }
        } catch (Exception e1) { // NOPMD
            // NOTHING
        }

        try {
            String frequency = null;
            if ((frequency = properties.getString("frequency")) != null) {
                try {
                    // The value is upper-cased so that a lower-case name can match the upper-case
                    // constant name. Locale.ENGLISH keeps that mapping the same on every device
                    // locale. An unknown name makes valueOf throw, which is caught, and frequency
                    // stays unset.
                    result.setFrequency(W3CCalendarRepeatRule.Frequency.valueOf(frequency.toUpperCase(Locale.ENGLISH)));
                } catch (Exception e) {
                    // NOTHING
                }
            }
        } catch (Exception e) {
            // NOTHING
        }

        try {
            // getInt either returns the value or throws, so this sentinel only skips an interval
            // that is exactly -10000.
            int iValue = -10000;
            if ((iValue = properties.getInt("interval")) != -10000) { // NOPMD
                result.setInterval(iValue);
            }
        } catch (Exception e) {
            // NOTHING
        }

        try {
            String dateTime = null;
            if ((dateTime = properties.getString("expires")) != null) {
                // If CalendarUtils.toCalendar fails, the exception is caught and expires stays
                // unset.
                result.setExpires(CalendarUtils.toCalendar(dateTime));
            }
        } catch (Exception e) {
            // NOTHING
        }

        try {
            arr = null;
            if ((arr = properties.getJSONArray("exceptionDates")) != null && arr.length() > 0) {
                Calendar[] exeptionDates = new Calendar[arr.length()];
                for (int i = 0; i < arr.length(); i++) {
                    // One unparseable date discards the whole exceptionDates array, not just that
                    // entry.
                    exeptionDates[i] = CalendarUtils.toCalendar(arr.getString(i));
                }
                result.setExceptionDates(exeptionDates);
            }
        } catch (Exception e1) { // NOPMD
            // NOTHING
        }

        // Contains only the fields that parsed; everything else keeps the W3CCalendarRepeatRule
        // defaults.
        return result;
    }

    /**
     * Maps caldendar event to SDK object.
     * 
     * @param w3cCalendarObject
     *            to map.
     * @return SDK object.
     */
    public static W3CCalendarEvent mapW3CCalendarObject(final String w3cCalendarObject) throws JSONException,
            ParseException, UnsupportedEncodingException {
        // Unlike the repeat-rule mapper, malformed text throws JSONException to the caller.
        JSONObject properties = new JSONObject(w3cCalendarObject);
        W3CCalendarEvent result = new W3CCalendarEvent();

        try {
            String dValue = null;
            if ((dValue = properties.getString("description")) != null) {
                // URL-decoded as UTF-8, e.g. "Team%20lunch" becomes "Team lunch"; URLDecoder also
                // turns "+" into a space.
                result.setDescription(URLDecoder.decode(dValue, UTF_8_ENCODING));
            }
        } catch (Exception e) {
            // NOTHING
        }

        try {
            String sValue = null;
            if ((sValue = properties.getString("end")) != null) {
                // A failed parse is swallowed, and end stays unset.
                result.setEnd(CalendarUtils.toCalendar(sValue));
            }
        } catch (Exception e) {
            // NOTHING
        }

        try {
            String sValue = null;
            if ((sValue = properties.getString("id")) != null) {
                // The id is stored exactly as sent, without URL decoding.
                result.setId(sValue);
            }
        } catch (Exception e) {
            // NOTHING
        }

        try {
            String sValue = null;
            if ((sValue = properties.getString("location")) != null) {
                // Decoded the same way as the description.
                result.setLocation(URLDecoder.decode(sValue, UTF_8_ENCODING));
            }
        } catch (Exception e) {
            // NOTHING
        }

        // start is mandatory, errors are passed to the caller
        String startValue = null;
        // Start has to be set before the reminder is read, because the millisecond fallback below
        // subtracts from it.
        if ((startValue = properties.getString("start")) != null) {
            result.setStart(CalendarUtils.toCalendar(startValue));
        }

        try {
            String sValue = null;
            if ((sValue = properties.getString("reminder")) != null) {
                try {
                    // The reminder is tried first as a date. If that throws, it is read as
                    // milliseconds before start, e.g. start 10:00:00 and "900000" give 09:45:00. A
                    // value that is neither a date nor a number throws NumberFormatException,
                    // which the outer try catches, so no reminder is set.
                    result.setReminder(CalendarUtils.toCalendar(sValue));
                } catch (Exception e) {
                    // sometimes the reminder is set in milliseconds
                    long reminderBeforeStart = Long.parseLong(sValue);

                    // in such case - we have to calculate the actual time of the
                    // reminder, so we need to know when the event actually
                    // happens
                    if (result.getStart() != null) {
                        Calendar c = Calendar.getInstance();
                        // A negative millisecond value moves the reminder after the start time.
                        c.setTimeInMillis(result.getStart().getTimeInMillis() - reminderBeforeStart);
                        result.setReminder(c);
                    }
                }
            }
        } catch (Exception e) {
            // NOTHING
        }

        try {
            String sValue = null;
            if ((sValue = properties.getString("status")) != null) {
                // Upper-cased with Locale.ENGLISH before valueOf; an unknown status is caught and
                // left unset.
                result.setStatus(W3CCalendarEventStatus.valueOf(sValue.toUpperCase(Locale.ENGLISH)));
            }
        } catch (Exception e) {
            // NOTHING
        }

        try {
            String sValue = null;
            if ((sValue = properties.getString("summary")) != null) {
                // Decoded the same way as the description and location.
                result.setSummary(URLDecoder.decode(sValue, UTF_8_ENCODING));
            }
        } catch (Exception e) {
            // NOTHING
        }

        try {
            String sValue = null;
            if ((sValue = properties.getString("transparency")) != null) {
                // Matched the same way as status; an unrecognised value leaves transparency unset.
                result.setTransparency(W3CTransparency.valueOf(sValue.toUpperCase(Locale.ENGLISH)));
            }
        } catch (Exception e) {
            // NOTHING
        }

        // Start is the only field guaranteed to be present, since a missing start would already
        // have thrown.
        return result;
    }
}
