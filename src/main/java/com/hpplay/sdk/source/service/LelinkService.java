/*
 * Base class of the link services. It holds the target device, the context, the connect listener
 * and the session data that each protocol subclass shares. startConnect clears closed and records
 * the start time and the report session. Subclasses call onConnectSuccess once they are connected.
 * That call reports the connection, uploads the device when it has a uid, registers the service in
 * LelinkServicePool and calls the listener. release() marks the service closed and removes it from
 * the pool.
 */
package com.hpplay.sdk.source.service;

import android.content.Context;
import android.text.TextUtils;

import com.hpplay.common.utils.LeLog;
import com.hpplay.sdk.source.api.IConnectListener;
import com.hpplay.sdk.source.browse.api.LelinkServiceInfo;
import com.hpplay.sdk.source.browse.impl.BrowseCore;
import com.hpplay.sdk.source.common.cloud.SourceDataReport;
import com.hpplay.sdk.source.common.global.Constant;
import com.hpplay.sdk.source.player.BasePlayer;

import java.util.UUID;

public abstract class LelinkService {
    private static final String TAG = "ILelinkService";
    /**
     * checkInterval, offlineCount and retryInterval are package-private state for a subclass's
     * keep-alive loop. retryInterval is in seconds and starts at 10.
     */
    int checkInterval;
    int offlineCount = 0;
    int retryInterval = 10;
    public LelinkServiceInfo serviceInfo;
    public Context context;
    IConnectListener listener;
    /**
     * release() sets closed and startConnect clears it. Subclasses test it to drop callbacks that
     * arrive late.
     */
    public boolean closed;
    /**
     * uuid stays null until the first success. LelinkServicePool removes entries by matching it.
     */
    public String uuid;
    private String sessionId;
    private long startTime;

    public abstract LelinkServiceInfo getServiceInfo();

    public abstract void setFailedListener(ConnectFailedListener l);

    /* 监听连接失败的接口 */
    public interface ConnectFailedListener {
        void onConnectFailed(int error);
    }

    public abstract BasePlayer getPlayer();

    public abstract boolean isConnected();

    public void startConnect() {
        closed = false;
        startTime = System.currentTimeMillis();
        sessionId = SourceDataReport.getInstance().getSessionId();
    }

    public abstract int getType();

    public abstract void disconnect();

    public void setContext(Context context) {
        this.context = context;
    }

    public void setConnectListener(IConnectListener listener) {
        this.listener = listener;
    }

    void setServiceInfo(LelinkServiceInfo serviceInfo) {
        this.serviceInfo = serviceInfo;
    }

    protected void onConnectSuccess(int type) {
        // This is a no-op after release(), which sets closed and, in the subclasses shown, also
        // nulls serviceInfo.
        if (serviceInfo == null || closed) {
            return;
        }
        // A new uuid is made on each success, before the pool registration that will later look
        // for it.
        this.uuid = UUID.randomUUID().toString();
        reportConnect(1, null);
        LelinkServiceInfo serviceInfo = getServiceInfo();
        if (serviceInfo != null
                && !TextUtils.isEmpty(serviceInfo.getUid())) {
            // 上报到服务器
            BrowseCore.getInstance().upload(getServiceInfo());
        } else {
            LeLog.i(TAG, "connectSuccess not upload to clod,becase uid is null");
        }
        // 将服务登记到服务池
        LelinkServicePool.getInstance().addService(this);
        if (getServiceInfo() != null && listener != null) {
            // An exception thrown by the listener is logged, so it cannot undo the registration
            // already done.
            try {
                getServiceInfo().setConnect(true);
                listener.onConnect(getServiceInfo(), type);
            } catch (Exception e) {
                LeLog.w(TAG, e);
            }
        }
    }

    public void release() {
        closed = true;
        // The pool matches on uuid, so release() removes the entry that onConnectSuccess added.
        LelinkServicePool.getInstance().removeService(this);
    }

    public String getSessionId2() {
        return sessionId;
    }

    public String getUuid() {
        return uuid;
    }

    private void reportConnect(int connectState, String failedReason) {
        // The connect time is measured in milliseconds from the last startConnect call.
        long connectConsume = System.currentTimeMillis() - startTime;
        int connectType;
        int type = getType();
        // The link type is mapped to a report code. For example, Lelink is 1, DLNA is 5, and any
        // other type, such as IM or the v2 Lelink service, is 4.
        if (type == Constant.LINK_TYPE_LELINK) {
            connectType = 1;
        } else if (type == Constant.LINK_TYPE_DLNA) {
            connectType = 5;
        } else {
            connectType = 4;
        }
        SourceDataReport.getInstance().onConnect(connectType, connectConsume, connectState, failedReason);
    }

    public void reportFailure() {
        reportConnect(0, null);
    }

}
