/*
 * Callbacks for when a receiver connects or disconnects; serviceInfo identifies the receiver in
 * both.
 */
package com.hpplay.sdk.source.api;

import com.hpplay.sdk.source.browse.api.LelinkServiceInfo;

public interface IConnectListener {
    /**
     * @param protocol the link type that connected: 1 Lelink, 3 DLNA, 4 cloud, 5 Lelink v2
     */
    void onConnect(LelinkServiceInfo serviceInfo, int protocol);

    void onDisconnect(LelinkServiceInfo serviceInfo, int what, int extra);
}
