/*
 * Static logging helpers that send every message to LeLog under one fixed tag, folding the
 * caller's tag into the message text as "tag:msg". The Detail variants produce exactly the same
 * calls as their plain counterparts. Each level has a plain form and a form that also passes a
 * Throwable through to LeLog.
 */
package com.hpplay.sdk.source.im;

import com.hpplay.common.utils.LeLog;

public class IMLog {
    /**
     * Shared LeLog tag, so all IM log lines can be filtered together while the caller's tag
     * appears inside the message.
     */
    private static final String TAG = "IMSDK";

    public static void logVerbose(String tag, String msg) {
        LeLog.v(TAG, formatMessage(tag, msg));
    }

    public static void logVerbose(String tag, String msg, Throwable t) {
        LeLog.v(TAG, formatMessage(tag, msg), t);
    }

    /**
     * Logs a null message, so the text is just the tag and a colon, for example "MessageClient:",
     * followed by the Throwable.
     */
    public static void logWarning(String tag, Throwable t) {
        LeLog.w(TAG, formatMessage(tag, null), t);
    }

    /**
     * Same output as logVerbose; the Detail name changes nothing in this class.
     */
    public static void logVerboseDetail(String tag, String msg) {
        LeLog.v(TAG, formatMessage(tag, msg));
    }

    public static void logVerboseDetail(String tag, String msg, Throwable t) {
        LeLog.v(TAG, formatMessage(tag, msg), t);
    }

    public static void logWarningDetail(String tag, Throwable t) {
        LeLog.w(TAG, formatMessage(tag, null), t);
    }

    public static void logDebug(String tag, String msg) {
        LeLog.d(TAG, formatMessage(tag, msg));
    }

    public static void logDebug(String tag, String msg, Throwable t) {
        LeLog.d(TAG, formatMessage(tag, msg), t);
    }

    public static void logDebugDetail(String tag, String msg) {
        LeLog.d(TAG, formatMessage(tag, msg));
    }

    public static void logDebugDetail(String tag, String msg, Throwable t) {
        LeLog.d(TAG, formatMessage(tag, msg), t);
    }

    public static void logInfo(String tag, String msg) {
        LeLog.i(TAG, formatMessage(tag, msg));
    }

    public static void logInfo(String tag, String msg, Throwable t) {
        LeLog.i(TAG, formatMessage(tag, msg), t);
    }

    public static void logInfoDetail(String tag, String msg) {
        LeLog.i(TAG, formatMessage(tag, msg));
    }

    public static void logInfoDetail(String tag, String msg, Throwable t) {
        LeLog.i(TAG, formatMessage(tag, msg), t);
    }

    public static void logWarn(String tag, String msg) {
        LeLog.w(TAG, formatMessage(tag, msg));
    }

    public static void logWarn(String tag, String msg, Throwable t) {
        LeLog.w(TAG, formatMessage(tag, msg), t);
    }

    public static void logWarnDetail(String tag, String msg) {
        LeLog.w(TAG, formatMessage(tag, msg));
    }

    public static void logWarnDetail(String tag, String msg, Throwable t) {
        LeLog.w(TAG, formatMessage(tag, msg), t);
    }

    public static void logError(String tag, String msg) {
        LeLog.e(TAG, formatMessage(tag, msg));
    }

    public static void logError(String tag, String msg, Throwable t) {
        LeLog.e(TAG, formatMessage(tag, msg), t);
    }

    public static void logErrorDetail(String tag, String msg) {
        LeLog.e(TAG, formatMessage(tag, msg));
    }

    public static void logErrorDetail(String tag, String msg, Throwable t) {
        LeLog.e(TAG, formatMessage(tag, msg), t);
    }

    /**
     * Replaces a null tag or message with an empty string so that "null" never appears in the
     * text. For example, tag null and msg "x" gives ":x", and tag "A" with msg null gives "A:".
     */
    private static String formatMessage(String tag, String msg) {
        if (tag == null) tag = "";
        if (msg == null) msg = "";
        return tag + ":" + msg;
    }
}
