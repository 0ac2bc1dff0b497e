package com.garvevo.mobilesdk.publisher.vast.request;

import java.util.Locale;
import java.util.Random;

/**
 * <p>A random digit generator utility class.</p>
 *
 */
public class RandomGenerator {

  private static final int MINIMUM_LIMIT = 1;
  private static final int MAXIMUM_LIMIT = 10;

  /**
   * Generates a random set of digits as a String.
   * @param numberOfDigits Number of digits to generate, expected to be between 1 and 10.  For numbers
   *                       outside this range, the limit to fit the numberOfDigits will be used.
   * @return String containing a random set of digits of the length provided
   */
  public static String generateDigits(final int numberOfDigits) {
    // Out-of-range requests are clamped by recursing with the limit, e.g. 0 gives 1 digit and 12
    // gives 10.
    if (numberOfDigits < MINIMUM_LIMIT) {
      return generateDigits(MINIMUM_LIMIT);
    }

    if (numberOfDigits > MAXIMUM_LIMIT) {
      return generateDigits(MAXIMUM_LIMIT);
    }

    final String formatString;
    if (numberOfDigits == MINIMUM_LIMIT) {
      // A single digit needs no zero padding.
      formatString = "%d";
    } else {
      // Zero padding keeps the length fixed, e.g. 42 with 8 digits becomes "00000042".
      formatString = "%0" + numberOfDigits + "d";
    }
    final long generatedLong = Math.abs(new Random().nextLong());
    // The remainder is below 10^numberOfDigits, e.g. 10^8 for 8 digits, so it fits the padded
    // width.
    final long certainLengthLong = generatedLong % (long) Math.pow(10, numberOfDigits);

    return String.format(Locale.ENGLISH, formatString, certainLengthLong);
  }

}
