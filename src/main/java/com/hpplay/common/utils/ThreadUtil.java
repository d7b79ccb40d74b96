/*
 * Runs background work on a shared pool of scheduled threads and hands each result to the main
 * thread.
 */
package com.hpplay.common.utils;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class ThreadUtil {
    private static final String TAG = "ThreadUtil";
    /**
     * Two threads serve all callers, so a third task that is due at the same moment waits for one
     * of them to come free.
     */
    private static final ScheduledExecutorService IO_POOL = Executors.newScheduledThreadPool(2);

    /**
     * Work for an IO thread whose result is handed to onSuccess on the main thread.
     */
    public abstract static class SimpleTask<T> {
        public abstract T doInBackground();

        public abstract void onSuccess(T result);
    }

    public static <T> void executeByIoWithDelay(final SimpleTask<T> task, long delay, TimeUnit unit) {
        // Starts the task after delay in unit. A delay of zero or less runs it as soon as a thread
        // is free.
        IO_POOL.schedule(new Runnable() {
            @Override
            public void run() {
                try {
                    final T result = task.doInBackground();
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            task.onSuccess(result);
                        }
                    });
                } catch (Exception e) {
                    // If doInBackground throws, the exception is only logged and onSuccess is
                    // never called, so the caller hears nothing about the failure.
                    LeLog.w(TAG, e);
                }
            }
        }, delay, unit);
    }
}
