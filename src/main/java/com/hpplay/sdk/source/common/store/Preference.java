/*
 * Wraps one private SharedPreferences file in a process-wide singleton. initPreference creates it
 * once, and getInstance creates it on first use, so any context passed in later is ignored.
 */
package com.hpplay.sdk.source.common.store;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The SDK's own stored values, in one SharedPreferences file.
 */
public class Preference {
    private static final String NAME = "hpplay_source_sdk";
    private static final String KEY_DEVICE_MAC = "device_mac";
    private static Preference sInstance;
    private final SharedPreferences preferences;

    private Preference(Context context) {
        preferences = context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    public static synchronized void initPreference(Context context) {
        if (sInstance == null) {
            sInstance = new Preference(context.getApplicationContext());
        }
    }

    public static synchronized Preference getInstance(Context context) {
        initPreference(context);
        return sInstance;
    }

    public String getDeviceMac() {
        return preferences.getString(KEY_DEVICE_MAC, "");
    }

    public void setDeviceMac(String mac) {
        // apply changes the in-memory value at once and writes the file in the background, so a
        // getDeviceMac right after already sees it.
        preferences.edit().putString(KEY_DEVICE_MAC, mac).apply();
    }
}
