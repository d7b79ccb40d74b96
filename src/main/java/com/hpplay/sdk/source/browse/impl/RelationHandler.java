/*
 * Turns the stored login time into the two numbers of the relation report and sends it on whatever
 * looper the handler was built with, then tells the callback. start posts the report message.
 * handleMessage reads SourceDataReportImpl's login time, converts it and hands it to
 * SourceDataReport, and onReport runs on that same looper thread. release drops anything pending
 * and stops the looper, so the handler can't be started again afterwards.
 */
package com.hpplay.sdk.source.browse.impl;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.hpplay.common.utils.LeLog;
import com.hpplay.sdk.source.common.cloud.SourceDataReport;
import com.hpplay.sdk.source.common.cloud.SourceDataReportImpl;

/**
 * Sends the relation report of this sender's login on its own looper: the login time and how long
 * the login has lasted, both in seconds (the device lists are left to BrowserManager's minute
 * report). One start sends one report and then calls the callback; release ends the looper.
 */
public class RelationHandler extends Handler {
    private static final String TAG = "RelationHandler";
    private static final int MSG_REPORT = 1;
    private RelationReportCallback callback;

    public interface RelationReportCallback {
        void onReport();
    }

    public RelationHandler(Context context, Looper looper) {
        super(looper);
    }

    public void setCallback(RelationReportCallback callback) {
        this.callback = callback;
    }

    public void start() {
        // Removing a pending report first means several start calls before the looper runs still
        // give one report.
        removeMessages(MSG_REPORT);
        sendEmptyMessage(MSG_REPORT);
    }

    public void release() {
        // A null token removes every message and callback of this handler, so nothing queued runs
        // after release.
        removeCallbacksAndMessages(null);
        getLooper().quitSafely();
    }

    @Override
    public void handleMessage(Message msg) {
        if (msg.what != MSG_REPORT) {
            return;
        }
        long login = SourceDataReportImpl.getInstance().getLoginTime();
        long now = System.currentTimeMillis();
        // With no login both values become NO_NONE; otherwise ms become seconds, e.g. login at
        // 5000 and now 65500 give loginTime 5.0 and durationTime 60.5.
        double loginTime = login == 0 ? SourceDataReport.NO_NONE : login / 1000d;
        double durationTime = login == 0 ? SourceDataReport.NO_NONE : (now - login) / 1000d;
        LeLog.i(TAG, "report relation loginTime:" + loginTime + " duration:" + durationTime);
        SourceDataReport.getInstance().relation("", "", loginTime, durationTime);
        if (callback != null) {
            callback.onReport();
        }
    }
}
