/*
 * Base class for each discovery channel. Subclasses start and stop a search and pass the receivers
 * they find to a BrowseServiceListener. The base supplies the local address that searches bind to,
 * and report, which moves listener calls onto a worker executor and drops them once stopped is
 * set. Shutdown has two steps: release on the caller's thread and releaseAsync on the session's
 * looper. The default quit simply runs stop and then release.
 */
package com.hpplay.sdk.source.browse.adapter;

import android.content.Context;
import android.text.TextUtils;

import com.hpplay.common.utils.DeviceUtil;
import com.hpplay.common.utils.LeLog;
import com.hpplay.sdk.source.browse.info.BrowserInfo;
import com.hpplay.sdk.source.browse.listener.BrowseServiceListener;

import java.util.Collection;
import java.util.concurrent.ExecutorService;

/**
 * One kind of discovery, driven by a BrowserSession on the session's looper.
 */
public abstract class BrowseAdapter {
    private static final String TAG = "BrowseAdapter";
    private static final String LOOPBACK_ADDRESS = "127.0.0.1";
    protected Context context;
    protected BrowseServiceListener listener;
    /**
     * Set by stop and release; a stopped adapter reports nothing more.
     */
    protected volatile boolean stopped;

    public BrowseAdapter(Context context, BrowseServiceListener listener, boolean noCloud) {
        this.context = context;
        this.listener = listener;
    }

    public abstract void start();

    /**
     * The device's address, where discovery searches; loopback when the device has none.
     */
    protected String localAddress() {
        String ip = DeviceUtil.getIPAddress(context);
        // A null or empty address means there is no usable interface; falling back to loopback
        // lets the search start anyway.
        return TextUtils.isEmpty(ip) ? LOOPBACK_ADDRESS : ip;
    }

    public abstract void stop();

    /**
     * Frees what the adapter holds; called on the caller's thread.
     */
    public abstract void release();

    /**
     * An info found elsewhere (the merged list, the cloud) for this adapter's kind.
     */
    public abstract void dispatch(BrowserInfo info);

    /**
     * The part of releasing that runs on the session's looper.
     */
    public void releaseAsync() {
        stop();
    }

    public void quit() {
        stop();
        release();
    }

    /**
     * Runs task on worker, off the session's looper, unless the adapter has stopped (when it is
     * handed in or by the time it runs) or has no listener.
     */
    protected void report(ExecutorService worker, final Runnable task) {
        // Checked first so that a stopped adapter or a shut-down pool queues nothing. execute can
        // still be rejected if the pool shuts down right after this check, and the catch logs
        // that.
        if (stopped || worker.isShutdown()) {
            return;
        }
        try {
            worker.execute(new Runnable() {
                @Override
                public void run() {
                    // Checked again on the worker, because stop may have run while the task was
                    // waiting in the queue.
                    if (!stopped && listener != null) {
                        task.run();
                    }
                }
            });
        } catch (Exception e) {
            LeLog.w(TAG, e);
        }
    }

    /**
     * Reports again, on worker, the infos already found (for a second start).
     */
    protected void reportAdded(ExecutorService worker, Collection<BrowserInfo> infos) {
        for (final BrowserInfo info : infos) {
            report(worker, new Runnable() {
                @Override
                public void run() {
                    // Each info gets its own task and each task rechecks stopped, so a stop
                    // partway through ends the replay.
                    listener.serviceAdded(info);
                }
            });
        }
    }
}
