/*
 * Holds the SDK state that every other part reads through the shared instance. This covers the
 * credentials the app sets, the tid and token that AuthSDK writes, and device ids worked out
 * lazily from the context given to initSession. The hardware id and the 64-bit id are computed on
 * first request and then cached. Until initSession has run, neither can be read from the device.
 */
package com.hpplay.sdk.source.common.store;

import android.content.Context;
import android.text.TextUtils;

import com.hpplay.common.utils.ContextPath;
import com.hpplay.common.utils.DeviceUtil;
import com.hpplay.common.utils.LeLog;

import java.util.UUID;

/**
 * Process-wide state of the SDK: the app's credentials, what auth handed back, and the ids of
 * this sender device.
 */
public class Session {
    private static final String TAG = "Session";
    private static Session sInstance;
    public String appKey;
    public String appSecret;
    public String appVersion;
    /**
     * The app's own user id, from LelinkSetting.
     */
    public String tUid;
    /**
     * tid and token are what a successful auth hands back.
     */
    public String tid;
    public String token;
    public boolean isDelayToGetIMEI;
    public boolean isFilter501Version;
    public ContextPath contextPath;
    private Context context;
    private String hid;
    private String uid64;
    /**
     * Random, and set once when the singleton is created, so it is the same for the whole process.
     */
    private final String pushUri = UUID.randomUUID().toString();

    /**
     * Can run more than once; a later call replaces context and contextPath but keeps every id
     * already cached.
     */
    public static synchronized void initSession(Context context) {
        Session session = getInstance();
        session.context = context.getApplicationContext();
        session.contextPath = new ContextPath(session.context);
    }

    public static synchronized Session getInstance() {
        if (sInstance == null) {
            sInstance = new Session();
        }
        return sInstance;
    }

    /**
     * The hardware id of this device: its MAC address without colons.
     */
    public String getHID() {
        // Retried on every call while still empty, so a hid that couldn't be read earlier is
        // picked up once it can.
        if (TextUtils.isEmpty(hid) && context != null) {
            hid = DeviceUtil.getUniqueMacNoneColon(context);
        }
        return hid;
    }

    /**
     * A 64-bit id of this device, derived from its hardware id and IMEI.
     */
    public String getUID64() {
        if (uid64 == null) {
            updateUID();
        }
        return uid64;
    }

    /**
     * Derives the device id again, for when the IMEI has become readable.
     */
    public void updateUID() {
        String imei = "";
        try {
            // Any failure reading the IMEI leaves it empty instead of stopping the id from being
            // made.
            imei = context == null ? "" : DeviceUtil.getIMEI(context);
        } catch (Exception e) {
            LeLog.w(TAG, e);
        }
        String seed = getHID() + "|" + imei;
        // nameUUIDFromBytes gives the same UUID for the same seed, so the id is stable across
        // runs; masking with Long.MAX_VALUE clears the sign bit, so the text never starts with a
        // minus.
        uid64 = String.valueOf(UUID.nameUUIDFromBytes(seed.getBytes()).getMostSignificantBits() & Long.MAX_VALUE);
    }

    /**
     * The id of this sender's pushes, the same for the whole process.
     */
    public String getPushUri() {
        return pushUri;
    }
}
