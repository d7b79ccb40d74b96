package com.hpplay.sdk.source.browse.adapter;

import android.content.Context;

import com.hpplay.sdk.source.browse.info.BrowserInfo;
import com.hpplay.sdk.source.browse.listener.BrowseServiceListener;

/**
 * One kind of discovery, driven by a BrowserSession on the session's looper.
 */
public abstract class BrowseAdapter {
    protected Context context;
    protected BrowseServiceListener listener;
    /**
     * True when results are not to be shared with the cloud sync.
     */
    protected boolean noCloud;

    public BrowseAdapter(Context context, BrowseServiceListener listener, boolean noCloud) {
        this.context = context;
        this.listener = listener;
        this.noCloud = noCloud;
    }

    public abstract void start();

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
}
