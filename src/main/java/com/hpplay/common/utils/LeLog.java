/*
 * Checks each log line against one static threshold and forwards the lines that pass to
 * android.util.Log, adding "hpplay-" to the front of the tag. Every short overload calls its
 * three-argument form, so each level is checked in one place. The threshold is shared by the whole
 * process and is changed by plain static writes.
 */
package com.hpplay.common.utils;

import android.util.Log;

/**
 * SDK log facade over android.util.Log. Info and above are written by default; enableAllTrace
 * adds debug and verbose lines, and enableTrace(false) silences everything.
 */
public class LeLog {
    private static final String PREFIX = "hpplay-";
    private static int sLevel = Log.INFO;

    public static void enableTrace(boolean enable) {
        // ASSERT + 1 is above every level, so loggable returns false for all of them. Passing true
        // restores the INFO default.
        sLevel = enable ? Log.INFO : Log.ASSERT + 1;
    }

    public static void enableAllTrace() {
        sLevel = Log.VERBOSE;
    }

    private static boolean loggable(int level) {
        // Levels rise from VERBOSE to ASSERT, and a line passes when its level is at or above the
        // threshold. At INFO, DEBUG is below and is dropped, while WARN is above and is written.
        return level >= sLevel;
    }

    public static void v(String tag, String msg) {
        v(tag, msg, null);
    }

    public static void v(String tag, String msg, Throwable t) {
        if (loggable(Log.VERBOSE)) {
            // String.valueOf writes a null message as "null", so Log never receives a null.
            Log.v(PREFIX + tag, String.valueOf(msg), t);
        }
    }

    public static void d(String tag, String msg) {
        d(tag, msg, null);
    }

    public static void d(String tag, String msg, Throwable t) {
        if (loggable(Log.DEBUG)) {
            Log.d(PREFIX + tag, String.valueOf(msg), t);
        }
    }

    public static void i(String tag, String msg) {
        i(tag, msg, null);
    }

    public static void i(String tag, String msg, Throwable t) {
        if (loggable(Log.INFO)) {
            Log.i(PREFIX + tag, String.valueOf(msg), t);
        }
    }

    public static void w(String tag, String msg) {
        w(tag, msg, null);
    }

    public static void w(String tag, Throwable t) {
        // Logs an empty message followed by the stack trace.
        w(tag, "", t);
    }

    public static void w(String tag, String msg, Throwable t) {
        if (loggable(Log.WARN)) {
            Log.w(PREFIX + tag, String.valueOf(msg), t);
        }
    }

    public static void e(String tag, String msg) {
        e(tag, msg, null);
    }

    public static void e(String tag, String msg, Throwable t) {
        if (loggable(Log.ERROR)) {
            Log.e(PREFIX + tag, String.valueOf(msg), t);
        }
    }
}
