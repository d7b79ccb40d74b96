/*
 * A plain Handler bound to the Looper it is given, with no message handling of its own.
 */
package com.hpplay.sdk.source.browse.handler;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs delayed tasks on the looper it is given.
 */
public class DelayedTaskHandler extends Handler {
    public DelayedTaskHandler(Looper looper) {
        super(looper);
    }
}
