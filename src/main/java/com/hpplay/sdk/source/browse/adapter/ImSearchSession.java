/*
 * Keeps the cloud devices handed to it and reports them to the listener as alive. dispatch stores
 * each device by uid and reports it at once; start replays everything stored. This channel uses no
 * worker, so listener calls run on whatever thread calls start or dispatch.
 */
package com.hpplay.sdk.source.browse.adapter;

import android.content.Context;
import android.text.TextUtils;

import com.hpplay.common.utils.LeLog;
import com.hpplay.sdk.source.browse.info.BrowserInfo;
import com.hpplay.sdk.source.browse.listener.BrowseServiceListener;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The cloud channel's "discovery": it searches nothing itself. Cloud devices (type 4) reach it
 * through dispatch, from the cloud sync, and are reported to the listener; a restarted browse
 * reports the ones it holds again.
 */
public class ImSearchSession extends BrowseAdapter {
    private static final String TAG = "ImSearchSession";

    /**
     * Cloud devices keyed by uid.
     */
    private final Map<String, BrowserInfo> devices = new ConcurrentHashMap<>();

    public ImSearchSession(Context context, BrowseServiceListener listener, boolean noCloud) {
        super(context, listener, noCloud);
    }

    @Override
    public void start() {
        LeLog.i(TAG, "start devices:" + devices.size());
        for (BrowserInfo info : devices.values()) {
            report(info);
        }
    }

    @Override
    public void stop() {
        LeLog.i(TAG, "stop");
        // stop keeps the stored devices; only release clears them.
        stopped = true;
    }

    @Override
    public void release() {
        LeLog.i(TAG, "release");
        stopped = true;
        devices.clear();
    }

    /**
     * Reported as alive, not added: an added info is handed back to its session by the manager,
     * which would bring it here again.
     */
    @Override
    public void dispatch(BrowserInfo info) {
        // The uid is required, because it becomes the map key and the fallback "u" extra.
        if (info == null || info.getType() != BrowserInfo.TYPE_IM || TextUtils.isEmpty(info.getUid())) {
            LeLog.w(TAG, "dispatch ignored " + info);
            return;
        }
        // IMLinkService connects with the "u" extra.
        if (TextUtils.isEmpty(info.getExtras().get("u"))) {
            info.getExtras().put("u", info.getUid());
        }
        // A later dispatch with the same uid replaces the stored info, so start replays the newest
        // copy.
        devices.put(info.getUid(), info);
        report(info);
    }

    private void report(BrowserInfo info) {
        // Devices are still stored while the session is stopped; they are just not reported.
        if (stopped || listener == null) {
            return;
        }
        listener.serviceAlive(info);
    }
}
