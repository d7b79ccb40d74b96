/*
 * Holds the cloud endpoints as constants, each built from the root plus a fixed path, so changing
 * the root moves every endpoint at once.
 */
package com.hpplay.sdk.source.common.cloud;

/**
 * Every cloud URL the SDK reads, built from one root. The root defaults to a placeholder host; the
 * Java system property {@link #ROOT_PROPERTY} replaces it (for example with the cloud stand-in on
 * this machine). The property is read once, when this class is loaded.
 */
public class CloudAPI {
    public static final String ROOT_PROPERTY = "hpplay.cloud.root";
    private static final String DEFAULT_ROOT = "http://cloud.castvendor.example";

    /**
     * sRoot must stay above the URLs built from it, because Java rejects a forward reference to it
     * in their initializers.
     */
    public static final String sRoot = root();
    /** App-key check (licence server), used by AuthSDK. */
    public static final String sAuth = sRoot + "/sdk/auth";
    /** Data-report sink; SourceDataReportImpl sends every report here with its kind in "et". */
    public static final String sDataReport = sRoot + "/report";
    /** Device list per uid, used by RemoteDeviceRepository. */
    public static final String sAddDevice = sRoot + "/device/add";
    public static final String sDeleteDevice = sRoot + "/device/delete";
    public static final String sGetDevice = sRoot + "/device/get";
    /** Pin-code lookup, used by PinCodeResolver. */
    public static final String sPinCode = sRoot + "/pincode/query";
    /** Interactive-ad request, used by InteractHandler. */
    public static final String sInteractAd = sRoot + "/ad/interact";
    /** Cloud-cast root: IMLinkService appends /Connect, IMPlayerControl /PushUrl. */
    public static final String sGLSBRoot = sRoot + "/glsb";
    /** IM relay server. */
    public static final String sImServer = sRoot + "/im";

    private static String root() {
        String root = System.getProperty(ROOT_PROPERTY);
        // Plain Java here, so the URLs are readable without the Android classes.
        if (root == null || root.trim().isEmpty()) {
            return DEFAULT_ROOT;
        }
        // "http://127.0.0.1:8080/" and "http://127.0.0.1:8080" give the same URLs.
        return root.endsWith("/") ? root.substring(0, root.length() - 1) : root;
    }
}
