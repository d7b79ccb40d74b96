/*
 * Pads numeric strings with leading zeros.
 */
package com.hpplay.common.utils;

public class FormatUtil {

    /**
     * Left-pads num with the pattern's zeros to the pattern's length: ("000", "57") gives "057".
     * A number as long as the pattern or longer is returned unchanged.
     */
    public static String numPreAddZero(String pattern, String num) {
        if (num == null) {
            return null;
        }
        if (num.length() >= pattern.length()) {
            return num;
        }
        // The prefix is cut from the start of pattern: ("0000", "7") takes "000" and returns
        // "0007".
        return pattern.substring(0, pattern.length() - num.length()) + num;
    }
}
