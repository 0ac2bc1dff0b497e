/*
 * Turns a Retry-After header value into an absolute future Date, or null when the value is
 * unusable or already past.
 */
package com.garvevo.mobilesdk.analytics.net;

import com.garvevo.mobilesdk.commons.log.SDKLogger;

import java.text.DateFormat;
import java.util.Date;

import org.apache.http.impl.cookie.DateParseException;
import org.apache.http.impl.cookie.DateUtils;

public class HttpDateFactory {

	private static final SDKLogger LOGGER = SDKLogger
			.getInstance(HttpDateFactory.class);

	public static Date createDate(String dateAsString, long currentTime) {
		LOGGER.v("Received string: " + dateAsString);
		Date createdDate = null;

		try {
			LOGGER.v("Trying to parse as date...");
			createdDate = parseDate(dateAsString);

			if (createdDate == null) {
				LOGGER.v("Trying to parse as timestamp...");
				// Falls back to a delay in seconds: "120" with currentTime T gives T + 120,000 ms;
				// a non-numeric or null string throws and ends in the catch, returning null.
				createdDate = new Date(currentTime + Long.parseLong(dateAsString)
						* 1000L);
			}

			// Compared with the clock at this moment, not with currentTime, so a past HTTP date or
			// a negative delay yields null.
			if (createdDate.before(new Date())) {
			    LOGGER.v("Obtained date " + DateFormat.getInstance().format(createdDate) + " is before current date.");
				return null;
			} else {
				LOGGER.v("Obtained date" + DateFormat.getInstance().format(createdDate));
				return createdDate;
			}
		} catch (Exception ex) {
			LOGGER.v("Error parsing " + dateAsString);
			return null;
		}
	}

	private static Date parseDate(String date) {
		try {
			return DateUtils.parseDate(date);
		} catch (DateParseException ex) {
			return null;
		}
	}
}
