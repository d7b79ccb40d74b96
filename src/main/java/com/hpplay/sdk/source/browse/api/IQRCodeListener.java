/*
 * Receives the result of reading a receiver's QR text, with a result code and the entry.
 */
package com.hpplay.sdk.source.browse.api;

public interface IQRCodeListener {
    /**
     * @param resultCode 1 with the receiver the QR text names, 0 when the text can't be parsed
     */
    void onParceResult(int resultCode, LelinkServiceInfo info);
}
