package com.garvevo.mobilesdk.commons.utils;

import java.math.BigDecimal;

/**
 * Turns numbers into the plain text that is sent to the servers: a dot as decimal separator
 * whatever the device locale, no exponent and no trailing zeros, e.g. 9.99 gives "9.99", 10.0
 * gives "10" and 1.0E7 gives "10000000".
 */
public class NumberConverter {

    private NumberConverter() {
    }

    /**
     * @param number the number to convert
     * @return the plain text of the number; NaN and the infinities keep their Java names
     */
    public static String convert(double number) {
        if (Double.isNaN(number) || Double.isInfinite(number)) {
            return String.valueOf(number);
        }
        return BigDecimal.valueOf(number).stripTrailingZeros().toPlainString();
    }
}
