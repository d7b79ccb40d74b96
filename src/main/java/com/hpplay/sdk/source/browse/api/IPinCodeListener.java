/*
 * Receives the result of looking up a receiver by pin code, with a result code and the entry.
 */
package com.hpplay.sdk.source.browse.api;

public interface IPinCodeListener {
    /**
     * @param resultCode 1 with the receiver the pin code belongs to, 0 when the lookup fails
     */
    void onParceResult(int resultCode, LelinkServiceInfo info);
}
