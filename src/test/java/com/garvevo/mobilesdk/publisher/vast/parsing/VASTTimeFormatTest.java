/*
 * Pins down how VAST time values are read. Clock times become milliseconds, while percentages and
 * bare numbers stay relative to a duration. Malformed input throws, tryParse falls back, and
 * negative or null values yield null when converted.
 */
package com.garvevo.mobilesdk.publisher.vast.parsing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

public class VASTTimeFormatTest {

	@Test
	public void clockTimesBecomeMilliseconds() throws Exception {
		VASTTimeFormat time = VASTTimeFormat.parse("01:02:03.456");
		assertFalse(time.isPercentage());
		// 1 h 2 min 3.456 s gives 3600000 + 120000 + 3456 = 3723456 ms.
		assertEquals(Integer.valueOf(3723456), time.getTimeInMillis());
		assertEquals("01:02:03.456", time.getFormattedTime());
		// a short fraction is read as tenths
		assertEquals(Integer.valueOf(5500), VASTTimeFormat.parse("00:00:05.5").getTimeInMillis());
		assertEquals(Integer.valueOf(30000), VASTTimeFormat.parse("00:00:30").getTimeInMillis());
	}

	@Test
	public void percentagesStayRelativeToTheDuration() throws Exception {
		VASTTimeFormat quarter = VASTTimeFormat.parse("25.7%");
		assertTrue(quarter.isPercentage());
		assertNull(quarter.getTimeInMillis());
		// 25.7 is cut down to 25, not rounded, so the value relative to the duration below is 25%
		// of 10000 = 2500, not 2570.
		assertEquals(Integer.valueOf(25), quarter.getIntegerPercentage());
		// whole percent of the duration: 25% of 10 s
		assertEquals(Integer.valueOf(2500), VASTTimeFormat.getTimeInMillis(quarter, 10000));
		// a bare number is a percentage too
		assertTrue(VASTTimeFormat.parse("30").isPercentage());
		// An int is taken as milliseconds, not as a percentage, so the 10000 ms duration leaves
		// 7000 unchanged.
		assertEquals(Integer.valueOf(7000), VASTTimeFormat.getTimeInMillis(VASTTimeFormat.parse(7000), 10000));
	}

	@Test
	public void invalidTimesAreRejected() throws Exception {
		for (String invalid : new String[] {"abc", "00:xx:05", "", null}) {
			try {
				VASTTimeFormat.parse(invalid);
				fail(invalid + " must not parse");
			} catch (UnsupportedFormattingException expected) {
				// neither a clock time nor a percentage
			}
		}
		VASTTimeFormat fallback = VASTTimeFormat.parse(1000);
		// tryParse returns the very fallback object it was given when the text is not a time.
		assertSame(fallback, VASTTimeFormat.tryParse("soon", fallback));
		VASTTimeFormat negative = VASTTimeFormat.parse("-5%");
		// A negative percentage still parses but counts as invalid, so converting it gives null,
		// just as a null format does.
		assertTrue(VASTTimeFormat.isNullOrInvalid(negative));
		assertNull(VASTTimeFormat.getTimeInMillis(negative, 10000));
		assertNull(VASTTimeFormat.getTimeInMillis(null, 10000));
	}
}
