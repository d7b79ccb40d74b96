/*
 * Maps the option and action key numbers to their constant names for log lines.
 */
package com.hpplay.sdk.source.browse.info;

/**
 * Readable names of the option and action keys, for logs.
 */
public class BrowseOptionNames {
    public static final int OPTION_INTERACTIVE_AD = 65539;
    public static final int OPTION_AUTH_LISTENER = 65540;
    public static final int OPTION_FILTER_501 = 65541;
    public static final int OPTION_SCREEN_CODE = 65542;
    public static final int OPTION_RELEASE = 65543;
    public static final int ACTION_DELETE_LOCAL = 4097;

    /**
     * An unlisted key, e.g. 42, comes back as its own number in text ("42"), so the result is
     * never null.
     */
    public static String getName(int key) {
        switch (key) {
            case OPTION_INTERACTIVE_AD:
                return "OPTION_INTERACTIVE_AD";
            case OPTION_AUTH_LISTENER:
                return "OPTION_AUTH_LISTENER";
            case OPTION_FILTER_501:
                return "OPTION_FILTER_501";
            case OPTION_SCREEN_CODE:
                return "OPTION_SCREEN_CODE";
            case OPTION_RELEASE:
                return "OPTION_RELEASE";
            case ACTION_DELETE_LOCAL:
                return "ACTION_DELETE_LOCAL";
            default:
                return String.valueOf(key);
        }
    }
}
