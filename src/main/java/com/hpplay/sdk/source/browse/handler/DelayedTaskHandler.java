package com.hpplay.sdk.source.browse.handler;

import android.os.Handler;

/**
 * Runs delayed tasks on the looper of the thread that creates it.
 */
public class DelayedTaskHandler extends Handler {
}
