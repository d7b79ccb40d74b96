/*
 * Classifies the device's current connection from ConnectivityManager's active network.
 */
package com.hpplay.common.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkUtil {

    public enum NetworkType {
        NETWORK_WIFI, NETWORK_ETHERNET, NETWORK_MOBILE, NETWORK_NO
    }

    /**
     * The type of the active connected network, or NETWORK_NO when none is connected.
     */
    public static NetworkType getNetworkType(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager and an absent active network both end up as NETWORK_NO.
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        // A network that exists but is still connecting also counts as no network.
        if (info == null || !info.isConnected()) {
            return NetworkType.NETWORK_NO;
        }
        switch (info.getType()) {
            case ConnectivityManager.TYPE_WIFI:
                return NetworkType.NETWORK_WIFI;
            case ConnectivityManager.TYPE_ETHERNET:
                return NetworkType.NETWORK_ETHERNET;
            // Every other connected type lands here, so VPN or Bluetooth links are reported as
            // mobile too.
            default:
                return NetworkType.NETWORK_MOBILE;
        }
    }
}
