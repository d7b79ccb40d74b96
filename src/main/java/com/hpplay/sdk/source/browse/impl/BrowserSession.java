/*
 * Runs a BrowseAdapter's lifecycle on a looper chosen by its creator, as a Handler switching on
 * four message codes. MSG_START starts the adapter, MSG_ADD_SERVICE passes a BrowserInfo to the
 * adapter's dispatch, and MSG_RELEASE and MSG_QUIT tear the adapter down and quit the looper.
 * release and stopAdapter do their adapter work on the calling thread first, then post MSG_RELEASE
 * or MSG_QUIT so the looper shuts down on the handler's own thread. The nested
 * BrowserSessionListener holds the session weakly, appends each added service to the session's
 * serviceList, and relays added and alive events to an outer listener that stopAdapter and release
 * clear.
 */
package com.hpplay.sdk.source.browse.impl;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.hpplay.common.utils.LeLog;
import com.hpplay.sdk.source.browse.adapter.BrowseAdapter;
import com.hpplay.sdk.source.browse.listener.BrowseServiceListener;
import com.hpplay.sdk.source.browse.info.BrowserInfo;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * 浏览会话，在自身的Looper上驱动搜索适配器，并把发现的设备转交给监听者
 */
public class BrowserSession extends Handler {

    public static final int ERROR_CODE_UNKNOWN = -2500;


    public static final String LELINK_SESSION = "LelinkBrowserSession";

    public static final String DLNA_SESSION = "DLNABrowserSession";

    public static final String IM_SESSION = "IMBrowserSession";

    public static final int TYPE_LELINK = 1;
    /**
     * Values of Message.what that handleMessage switches on; any other value falls through the
     * switch and is ignored.
     */
    public static final int MSG_START = 1;
    public static final int MSG_ADD_SERVICE = 2;
    public static final int MSG_RELEASE = 3;
    public static final int MSG_QUIT = 4;

    private static final String TAG = "BrowserSession";
    private Context context;
    private BrowseAdapter browseAdapter;
    /**
     * Grows by one entry for each serviceAdded call on the nested listener, duplicates included.
     */
    private List<BrowserInfo> serviceList;
    private BrowserSessionListener serviceListener;

    /**
     * Package-private; the looper fixes which thread handleMessage runs on, and so which thread
     * makes every adapter call that comes from a message.
     */
    BrowserSession(Context context, Looper looper, BrowseAdapter adapter) {
        super(looper);
        this.context = context;
        browseAdapter = adapter;
        serviceList = new ArrayList<>();
        serviceListener = new BrowserSessionListener(this);
    }

    private void startAdapter() {
        if (browseAdapter != null) {
            browseAdapter.start();
        }
    }

    /**
     * Reached through MSG_RELEASE on the looper thread. Nulling the adapter turns later
     * dispatchServiceInfo calls into no-ops. Pending messages are dropped before the looper quits;
     * quitSafely is only called on API 18 and above, and plain quit is used below that.
     */
    private synchronized void releaseAsync() {
        LeLog.i(TAG, "releaseAsync");
        if (browseAdapter != null) {
            browseAdapter.releaseAsync();
            browseAdapter = null;
        }
        removeCallbacksAndMessages(null);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            getLooper().quitSafely();
        } else {
            getLooper().quit();
        }
    }

    /**
     * Stops the adapter and detaches the outer listener at once on the caller's thread, then
     * queues MSG_QUIT so quitLooper runs on the looper thread.
     */
    protected void stopAdapter() {
        if (browseAdapter != null) browseAdapter.stop();
        setListener(null);
        sendEmptyMessage(MSG_QUIT);
    }

    public void dispatchServiceInfo(BrowserInfo info) {
        // The logged flag is true when the adapter is already gone, i.e. when the dispatch below
        // will be skipped.
        LeLog.d(TAG, "alive adapter:" + (browseAdapter == null) + " info type:" + info.getType());
        if (browseAdapter != null) {
            browseAdapter.dispatch(info);
        }
    }


    protected void setListener(BrowseServiceListener browseServiceListener) {
        if (serviceListener != null) {
            serviceListener.setListener(browseServiceListener);
        }
    }


    /**
     * Same teardown as releaseAsync but calls the adapter's quit instead of its releaseAsync; the
     * shared lock keeps this, release and releaseAsync from swapping the adapter field under each
     * other.
     */
    protected synchronized void quitLooper() {
        if (browseAdapter != null) {
            browseAdapter.quit();
            browseAdapter = null;
        }
        removeCallbacksAndMessages(null);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            getLooper().quitSafely();
        } else {
            getLooper().quit();
        }
    }

    /**
     * Queues MSG_RELEASE before releasing the adapter; since this method holds the lock,
     * releaseAsync on the looper thread cannot enter until the adapter's release call and the
     * listener reset are done.
     */
    protected synchronized void release() {
        LeLog.i(TAG, "release");
        sendEmptyMessage(MSG_RELEASE);
        if (browseAdapter != null) {
            browseAdapter.release();
        }
        setListener(null);
    }

    @Override
    public void handleMessage(Message msg) {
        super.handleMessage(msg);
        switch (msg.what) {
            case MSG_START:
                startAdapter();
                break;
            case MSG_ADD_SERVICE:
                // msg.obj must be a BrowserInfo; any other type throws ClassCastException here.
                dispatchServiceInfo((BrowserInfo) msg.obj);
                break;
            case MSG_RELEASE:
                releaseAsync();
                break;
            case MSG_QUIT:
                quitLooper();
                break;
        }
    }


    private static class BrowserSessionListener implements BrowseServiceListener {

        /**
         * Weak so the listener does not keep the session reachable; once the session is collected,
         * serviceAdded drops events without touching any list or the outer listener.
         */
        private WeakReference<BrowserSession> sessionRef;
        private BrowseServiceListener listener;

        BrowserSessionListener(BrowserSession session) {
            sessionRef = new WeakReference<>(session);
        }

        private void setListener(BrowseServiceListener browseServiceListener) {
            listener = browseServiceListener;
        }

        @Override
        public void serviceAdded(BrowserInfo service) {
            if (sessionRef == null) {
                return;
            }
            BrowserSession session = sessionRef.get();
            if (session == null) {
                return;
            }
            List<BrowserInfo> serviceList = session.serviceList;
            if (serviceList != null) {
                serviceList.add(service);
            }
            if (listener != null) {
                listener.serviceAdded(service);
            }
        }

        @Override
        public void serviceRemoved(BrowserInfo info) {

        }

        @Override
        public void serviceAlive(BrowserInfo browseInfo) {
            // Alive events bypass the session entirely and never touch serviceList.
            if (listener != null) {
                listener.serviceAlive(browseInfo);
            }
        }
    }
}
