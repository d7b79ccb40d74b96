/*
 * Base class whose onMsg does nothing, so subclasses override only what they need.
 */
package com.hpplay.sdk.source.im;

public abstract class MessageListener {
    public void onMsg(long opt, String msg) {
    }
}
