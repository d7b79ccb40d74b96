/*
 * Polls a condition for tests, advancing Robolectric's main looper by 20 ms and sleeping 20 ms of
 * real time between tries. This lets both posted callbacks and work on other threads make
 * progress.
 */
package com.hpplay.sdk.source;

import android.os.Looper;

import static org.robolectric.Shadows.shadowOf;

/**
 * Test helper: runs the main looper (where the SDK posts its callbacks) until a condition holds.
 */
public final class Await {
    public interface Condition {
        boolean holds() throws Exception;
    }

    private Await() {
    }

    public static void until(Condition condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        try {
            // The condition is tested before any wait, so a condition that already holds returns
            // at once, even with a timeout of 0.
            while (!condition.holds()) {
                if (System.currentTimeMillis() > end) {
                    throw new AssertionError("condition not met in " + timeoutMs + " ms");
                }
                shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
                Thread.sleep(20);
            }
        } catch (AssertionError e) {
            throw e;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
