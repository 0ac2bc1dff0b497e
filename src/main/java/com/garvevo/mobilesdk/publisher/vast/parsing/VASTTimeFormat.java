package com.garvevo.mobilesdk.publisher.vast.parsing;

import com.garvevo.mobilesdk.publisher.ErrorCause;

import java.io.Serializable;
import java.util.Locale;
import java.util.StringTokenizer;

/**
 * Helper class for parsing the VAST time (HH:MM:SS[.mmm] or percentage)
 * from strings.
 */

public class VASTTimeFormat implements Serializable {

	private static final String MILLIS_SEPARATOR_TOKENIZER = "\\.";

	private static final String MILLIS_SEPARATOR = ".";

	private static final String HOURS_MINUTES_SECONDS_SEPARATOR = ":";

	private static final long SECOND_TO_MILLISECONDS = 1000;

	private static final long MINUTE_TO_MILLISECONDS = SECOND_TO_MILLISECONDS * 60;

	private static final long HOUR_TO_MILLISECONDS = MINUTE_TO_MILLISECONDS * 60;

	private static final String PERCENTAGE_SYMBOL = "%";

	/**
	 * Exactly one of timeInMillis and percentage is non-null, as set by the constructors;
	 * isPercentage says which one.
	 */
	private final Integer timeInMillis;

	private final Float percentage;

	private final boolean isPercentage;

	private VASTTimeFormat(int timeInMillis) {
		this.timeInMillis = timeInMillis;
		this.percentage = null;
		this.isPercentage = false;
	}

	private VASTTimeFormat(Float percentage) {
		this.timeInMillis = null;
		this.percentage = percentage;
		this.isPercentage = true;
	}

	/**
	 * Parses a VAST time formatted time.
	 * 
	 * @param formattedTime
	 * @throws UnsupportedFormattingException
	 *             if the value is neither a time nor a percentage
	 */

	public static VASTTimeFormat parse(String formattedTime) throws UnsupportedFormattingException {
		// A clock time is tried first; a bare number such as "30" fails that and is then read as a
		// 30 percent value. Null input fails both and throws.
		Integer time = parseTimeFromString(formattedTime);
		if (time != null) return new VASTTimeFormat(time);
		Float percentage = parsePercentageFromString(formattedTime);
		if (percentage != null) return new VASTTimeFormat(percentage);
		throw new UnsupportedFormattingException(ErrorCause.UNDEFINED, formattedTime + " has invalid formatting as a skipoffset.");
	}

	/**
	 * Tries to parse the formatted time. If exception is thrown, returns the
	 * fallback value.
	 * 
	 * @param formattedTime
	 * @param fallback
	 */

	public static VASTTimeFormat tryParse(String formattedTime, VASTTimeFormat fallback) {
		// Only a formatting failure selects the fallback, which may itself be null.
		VASTTimeFormat result = null;
		try {
			result = parse(formattedTime);
		} catch (UnsupportedFormattingException ex) {
			result = fallback;
		}
		return result;
	}

	/**
	 * Creates a time from milliseconds as int.
	 * 
	 * @param timeInMillis
	 */

	public static VASTTimeFormat parse(int timeInMillis) {
		return new VASTTimeFormat(timeInMillis);
	}

	/**
	 * Checks if VASTTime is null or invalid.
	 * 
	 * @param VASTTime
	 */

	public static boolean isNullOrInvalid(VASTTimeFormat VASTTime) {
		return VASTTime == null || VASTTime.isInvalid();
	}

	/**
	 * Returns null for a null or negative time. Percentages are truncated to whole numbers first:
	 * 25.7% of 10000 ms gives 2500 ms.
	 */
	public static Integer getTimeInMillis(VASTTimeFormat time, int durationInMills) {
		Integer result = null;
		if (!isNullOrInvalid(time)) {
			if (time.isPercentage()) {
				result = (int) (durationInMills * (time.getIntegerPercentage() / 100f));
			} else {
				result = time.getTimeInMillis();
			}
		}
		return result;
	}

	/**
	 * Returns if the value is percentage.
	 * 
	 * @return the value
	 */

	public boolean isPercentage() {
		return isPercentage;
	}

	/**
	 * Returns if the format is not valid.
	 * 
	 * @return the value
	 */

	public boolean isInvalid() {
		// Unboxes the field for the active kind, which is never null for a constructed instance.
		return (isPercentage() && getPercentage() < 0) || (!isPercentage() && getTimeInMillis() < 0);
	}

	/**
	 * Returns the percentage.
	 * 
	 * @return the value
	 */

	public Float getPercentage() {
		return percentage;
	}

	/**
	 * Returns the percentage as integer.
	 * 
	 * @return the value
	 */

	public Integer getIntegerPercentage() {
		return percentage != null ? percentage.intValue() : null;
	}

	/**
	 * Returns the time in millis.
	 * 
	 * @return the value
	 */

	public Integer getTimeInMillis() {
		return timeInMillis;
	}

	/**
	 * Returns a formatted time. If the value is percentage, returns the
	 * representation as String of the value, If not, returns converted to the
	 * VAST string as time.
	 * 
	 * @return the value
	 */

	public String getFormattedTime() {
		// A percentage of 12.5 gives "12.5%"; a time of 3723456 ms gives "01:02:03.456".
		if (isPercentage) return createFormattedTimeFromPercentage(percentage);
		else return createDurationFromMilliseconds(timeInMillis);

	}

	private String createDurationFromMilliseconds(long timeInMillis) {
		// Each step takes the whole units and keeps the remainder: 3723456 ms is 1 hour, 2
		// minutes, 3 seconds and 456 ms.
		long hours = timeInMillis / HOUR_TO_MILLISECONDS;
		timeInMillis %= HOUR_TO_MILLISECONDS;

		long minutes = timeInMillis / MINUTE_TO_MILLISECONDS;
		timeInMillis %= MINUTE_TO_MILLISECONDS;

		long seconds = timeInMillis / SECOND_TO_MILLISECONDS;
		timeInMillis %= SECOND_TO_MILLISECONDS;

		long milliseconds = timeInMillis;

		StringBuilder durationBuilder = new StringBuilder();
		durationBuilder.append(String.format(Locale.ENGLISH, "%02d", hours));
		durationBuilder.append(HOURS_MINUTES_SECONDS_SEPARATOR);
		durationBuilder.append(String.format(Locale.ENGLISH, "%02d", minutes));
		durationBuilder.append(HOURS_MINUTES_SECONDS_SEPARATOR);
		durationBuilder.append(String.format(Locale.ENGLISH, "%02d", seconds));
		durationBuilder.append(MILLIS_SEPARATOR);
		durationBuilder.append(String.format(Locale.ENGLISH, "%03d", milliseconds));
		return durationBuilder.toString();
	}

	private String createFormattedTimeFromPercentage(float percentage) {
		return String.valueOf(percentage) + PERCENTAGE_SYMBOL;
	}

	private static Float parsePercentageFromString(String percentageAsString) {
		try {
			// Every "%" is removed, so "50" and "50%" both give 50.0.
			return Float.parseFloat(percentageAsString.replace(PERCENTAGE_SYMBOL, ""));
		} catch (Exception ex) {
			return null;
		}
	}

	private static Integer parseTimeFromString(String timeAsString) {
		try {
			// Fewer than three colon-separated tokens make nextToken throw, which yields null so
			// parse falls back to percentage.
			StringTokenizer tokenizer = new StringTokenizer(timeAsString, HOURS_MINUTES_SECONDS_SEPARATOR);
			String hours = tokenizer.nextToken();
			String minutes = tokenizer.nextToken();
			String seconds = tokenizer.nextToken();
			String millis = null;
			// Only a seconds token longer than three characters is split at the dot: "05.5" gives
			// seconds "05" and millis "5".
			if (seconds.length() > 3) {
				String[] tokens = seconds.split(MILLIS_SEPARATOR_TOKENIZER);
				seconds = tokens[0];
				millis = tokens[1];
			}
			int time = 0;
			if (hours != null) {
				time += (Integer.parseInt(hours) * HOUR_TO_MILLISECONDS);
			}
			if (minutes != null) {
				time += (Integer.parseInt(minutes) * MINUTE_TO_MILLISECONDS);
			}
			if (seconds != null) {
				time += (Integer.parseInt(seconds) * SECOND_TO_MILLISECONDS);
			}
			if (millis != null) {
				// Pad fractional part so ".5" means 500 ms
				while (millis.length() < 3) {
					millis += "0";
				}
				// "05.5" thus becomes 5000 + 500 = 5500 ms.
				time += Integer.parseInt(millis.substring(0, 3));
			}
			return time;
		} catch (Exception ex) {
			return null;
		}
	}

	/**
	 * Compares the kind flag and both boxed fields, so a time and a percentage are never equal.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		VASTTimeFormat that = (VASTTimeFormat) o;

		if (isPercentage != that.isPercentage) return false;
		if (timeInMillis != null ? !timeInMillis.equals(that.timeInMillis) : that.timeInMillis != null) return false;
		return percentage != null ? percentage.equals(that.percentage) : that.percentage == null;

	}

	@Override
	public int hashCode() {
		int result = timeInMillis != null ? timeInMillis.hashCode() : 0;
		result = 31 * result + (percentage != null ? percentage.hashCode() : 0);
		result = 31 * result + (isPercentage ? 1 : 0);
		return result;
	}

	@Override
	public String toString() {
		return getFormattedTime();
	}

}
