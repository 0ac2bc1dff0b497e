/*
 * Accepts only a whole string made of an optional minus sign followed by digits, with no length
 * limit.
 */
package com.garvevo.mobilesdk.publisher.utils;

/**
 * @ThreadSave
 */
public class NumberCheck {
    public static boolean isInteger(String str) {
        if (str == null) {
            return false;
        }
        return str.matches("-?\\d+");
    }
}
