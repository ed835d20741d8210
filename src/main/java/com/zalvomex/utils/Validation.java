/*
 * Checks whether a text parses as a Java int.
 */
package com.zalvomex.utils;

public class Validation {

    /**
     * True when Integer.valueOf accepts the text, so "" and null give false.
     */
    public static boolean isInteger(String text) {
        try {
            // Values outside the int range, such as "2147483648", and text with spaces give false.
            Integer.valueOf(text);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }
}
