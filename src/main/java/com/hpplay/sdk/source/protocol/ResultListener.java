/*
 * Single-callback interface that ProtocolClient.send calls with a reply's full text or a "failed:
 * ..." string.
 */
package com.hpplay.sdk.source.protocol;

/**
 * Receives the text of a reply (or of an event on the reverse channel). On a failed send the text
 * starts with "failed", so it never holds a status code.
 */
public interface ResultListener {
    void onResult(String result);
}
