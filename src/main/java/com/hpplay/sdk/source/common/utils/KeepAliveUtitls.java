/*
 * Probes a receiver by opening and then closing a plain TCP connection, without sending anything.
 */
package com.hpplay.sdk.source.common.utils;

import com.hpplay.common.utils.LeLog;

import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Tells whether a receiver still answers on its port.
 */
public class KeepAliveUtitls {
    private static final String TAG = "KeepAliveUtitls";
    private static final int TIMEOUT_MS = 3000;

    /**
     * True when a TCP connection to ip:port opens within 3 s.
     */
    public boolean tcpCheckTvState(String name, String ip, int port) {
        Socket socket = new Socket();
        try {
            // Any failure ends in false, whether the connection is refused, times out after 3000
            // ms, or the address can't be resolved.
            socket.connect(new InetSocketAddress(ip, port), TIMEOUT_MS);
            return true;
        } catch (Exception e) {
            LeLog.i(TAG, name + " not reachable at " + ip + ":" + port);
            return false;
        } finally {
            try {
                // The socket is closed in every case, including after a successful connect, so a
                // probe leaves no connection open.
                socket.close();
            } catch (Exception e) {
                LeLog.w(TAG, e);
            }
        }
    }
}
