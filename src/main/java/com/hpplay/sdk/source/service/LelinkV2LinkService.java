/*
 * Opens a ProtocolClient socket to the receiver's Lelink entry and sends a connect request. A
 * reply containing "200" builds a LelinkPlayerControl and starts a repeating check on the main
 * looper. startConnect must run first, because it sets browserInfo, which the reply handler passes
 * to the player. CheckHandler resends the same connect request, holding the service only weakly.
 * onCheckResult reschedules each check, counts misses in offlineCount and releases the service
 * when it gives up. release nulls the handler, player, client, serviceInfo and listener, and the
 * callbacks return early on closed or on these nulls, so late replies change nothing.
 */
package com.hpplay.sdk.source.service;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.hpplay.common.utils.DeviceUtil;
import com.hpplay.common.utils.LeLog;
import com.hpplay.sdk.source.browse.api.LelinkServiceInfo;
import com.hpplay.sdk.source.browse.info.BrowserInfo;
import com.hpplay.sdk.source.common.global.Constant;
import com.hpplay.sdk.source.common.store.Session;
import com.hpplay.sdk.source.player.BasePlayer;
import com.hpplay.sdk.source.player.LelinkPlayerControl;
import com.hpplay.sdk.source.protocol.ParamBuilder;
import com.hpplay.sdk.source.protocol.ProtocolClient;
import com.hpplay.sdk.source.protocol.RequestBuilder;
import com.hpplay.sdk.source.protocol.ResultListener;

import java.lang.ref.WeakReference;

/**
 * Connects a receiver that announces protocol version 2 ("vv" = "2") on its "lelinkport", and
 * plays through LelinkPlayerControl. Like LelinkLinkService, the link is then checked every 10 s;
 * the fourth failed check reports the disconnect.
 */
public class LelinkV2LinkService extends LelinkService {
    private static final String TAG = "LelinkV2LinkService";
    /**
     * The what code of every check message; onCheckResult removes messages with this code before
     * scheduling, so only one check is ever pending.
     */
    private static final int CHECK_MSG_WHAT = 10;
    private static final int CHECK_INTERVAL = 10 * 1000;
    /**
     * Nulled by release; the connect callback and CheckHandler test for null before using it.
     */
    private ProtocolClient protocolClient = new ProtocolClient();
    private ConnectFailedListener connectFailedListener;
    private BrowserInfo browserInfo;
    private BasePlayer player;
    /**
     * Set only when a connect reply holds "200"; cleared on a failed connect, on disconnect and
     * when the check gives up.
     */
    private boolean connected;
    /**
     * Created on the first accepted connect and reused after that, so a repeated success never
     * makes a second handler.
     */
    private CheckHandler checkHandler;

    /** The receiver's answer to the connect request: 200 accepts this source. */
    private ResultListener connectResult = new ResultListener() {
        @Override
        public void onResult(String result) {
            // A reply that arrives after the service closed is ignored, so no player is built for
            // it.
            if (closed) {
                return;
            }
            // Any reply text containing "200" counts, not just a status line; a null or empty
            // reply is a refusal.
            if (!TextUtils.isEmpty(result) && result.contains("200")) {
                connected = true;
                player = new LelinkPlayerControl();
                // The player gets the same session id that buildConnectRequest puts in the request
                // header.
                player.setSessionId(getSessionId2());
                // browserInfo here is the Lelink entry that startConnect picked.
                player.init(context, browserInfo, serviceInfo);
                onConnectSuccess(Constant.LINK_TYPE_NEW_LELINK);
                LeLog.i(TAG, "connect result over success");
                if (checkHandler == null) {
                    checkHandler = new CheckHandler(context, LelinkV2LinkService.this);
                }
                // The first check runs 10 s after connecting, and each check then schedules the
                // next.
                checkHandler.sendEmptyMessageDelayed(CHECK_MSG_WHAT, CHECK_INTERVAL);
            } else {
                LeLog.i(TAG, "connect refused: " + result);
                handleConnectFailure();
            }
        }
    };

    /**
     * Builds the header block with RequestBuilder and appends the plist body directly to it;
     * Content-Length is content.length(), the body's length in chars. The check resends this same
     * request.
     */
    private String buildConnectRequest() {
        // When the Bluetooth name can't be read, an empty name is sent and the exception is only
        // logged.
        String bluetooth = "";
        try {
            bluetooth = DeviceUtil.getBluetoothName();
        } catch (Exception e) {
            LeLog.w(TAG, e);
        }
        String content = new ParamBuilder().put("name", bluetooth)
                .put("appkey", Session.getInstance().appKey)
                .put("uid", Session.getInstance().getUID64())
                .put("hid", Session.getInstance().getHID())
                .put("platform", "1").build();
        // build(true) gives the header text, and the body is appended after it; the device id is
        // "0x" followed by the MAC without colons.
        return new RequestBuilder().connect().defaultHeaders().userAgent("HappyCast5,0/500.0")
                .contentType("application/plist+xml")
                .deviceId("0x" + DeviceUtil.getMacNoneColon(context)).sessionId(getSessionId2())
                .contentLength("" + content.length()).build(true) + content;
    }

    /**
     * Falls back to DLNA or the cloud when the receiver has those entries, otherwise reports the
     * disconnect.
     */
    private void handleConnectFailure() {
        // The failure is reported first; only then is it decided who else hears of it.
        reportFailure();
        connected = false;
        // After release serviceInfo is null, so a late failure reports nothing further.
        if (serviceInfo == null) {
            return;
        }
        // With a DLNA or IM entry, only the failed listener gets 212011; serviceInfo's connect
        // flag is left unchanged and listener hears nothing in that case.
        if (serviceInfo.getBrowserInfos().get(BrowserInfo.TYPE_DLNA) != null || serviceInfo.getBrowserInfos().get(BrowserInfo.TYPE_IM) != null) {
            if (connectFailedListener != null) {
                connectFailedListener.onConnectFailed(212011);
            }
        } else {
            serviceInfo.setConnect(false);
            if (listener != null) {
                // This is the onDisconnect 212010 212011 that the refused-connection tests wait
                // for.
                listener.onDisconnect(serviceInfo, 212010, 212011);
            }
        }
    }

    @Override
    public LelinkServiceInfo getServiceInfo() {
        return serviceInfo;
    }

    @Override
    public void setFailedListener(ConnectFailedListener l) {
        connectFailedListener = l;
    }

    @Override
    public BasePlayer getPlayer() {
        return player;
    }

    @Override
    public boolean isConnected() {
        return connected;
    }

    @Override
    public void startConnect() {
        // The base class runs first; serviceInfo must already be set, since it is read here
        // without a null check.
        super.startConnect();
        browserInfo = serviceInfo.getBrowserInfos().get(BrowserInfo.TYPE_LELINK);
        // With no Lelink entry the connect fails at once, without opening a socket.
        if (browserInfo == null) {
            handleConnectFailure();
            return;
        }
        // A missing or non-numeric lelinkport leaves port at 0, and the exception is only logged.
        int port = 0;
        try {
            port = Integer.valueOf(browserInfo.getExtras().get("lelinkport"));
        } catch (Exception e) {
            LeLog.w(TAG, e);
        }
        protocolClient.connect(browserInfo.getIp(), port, new ProtocolClient.ConnectCallback() {
            @Override
            public void onResult(String result) {
                // Guards against the socket opening after release has nulled the client.
                if (closed || protocolClient == null) {
                    return;
                }
                // Only the exact text "success" means the socket opened; any other result is a
                // failure.
                if (TextUtils.equals(result, "success")) {
                    protocolClient.send(connectResult, buildConnectRequest().getBytes());
                } else {
                    handleConnectFailure();
                }
            }
        });
    }

    @Override
    public int getType() {
        return Constant.LINK_TYPE_NEW_LELINK;
    }

    @Override
    public void disconnect() {
        // Cleared here because release itself leaves connected unchanged.
        connected = false;
        release();
    }

    @Override
    public synchronized void release() {
        super.release();
        LeLog.d(TAG, "release service");
        if (checkHandler != null) {
            // Drops any pending check, so no check message fires after release.
            checkHandler.removeCallbacksAndMessages(null);
            checkHandler = null;
        }
        if (player != null) {
            player.release();
            player = null;
        }
        // With serviceInfo and listener nulled, later callbacks report nothing.
        serviceInfo = null;
        browserInfo = null;
        listener = null;
        if (protocolClient != null) {
            protocolClient.close();
            protocolClient = null;
        }
    }

    /** Repeats the connect request as the link check, on the main looper. */
    private static class CheckHandler extends Handler {
        /**
         * Held weakly, so a pending check message never keeps the service reachable.
         */
        private final WeakReference<LelinkV2LinkService> serviceRef;

        CheckHandler(Context context, LelinkV2LinkService service) {
            // Check messages are handled on the main looper, whichever thread posted them.
            super(context.getMainLooper());
            serviceRef = new WeakReference<>(service);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            final LelinkV2LinkService service = serviceRef.get();
            // Nothing is sent once the service is gone or its client has been released.
            if (service == null || service.protocolClient == null) {
                return;
            }
            // The check reuses the whole connect request, and its reply goes to onCheckResult.
            service.protocolClient.send(new ResultListener() {
                @Override
                public void onResult(String result) {
                    service.onCheckResult(result);
                }
            }, service.buildConnectRequest().getBytes());
        }
    }

    private void onCheckResult(String result) {
        // A reply after release is dropped, since release sets checkHandler to null.
        if (closed || checkHandler == null) {
            return;
        }
        LeLog.d(TAG, "check result :" + result);
        // Any reply containing "200" resets the miss count and schedules the next check.
        if (result.contains("200")) {
            offlineCount = 0;
            checkHandler.removeMessages(CHECK_MSG_WHAT);
            checkHandler.sendEmptyMessageDelayed(CHECK_MSG_WHAT, CHECK_INTERVAL);
        } else if (offlineCount > 2) {
            if (serviceInfo != null) {
                serviceInfo.setConnect(false);
            }
            if (listener != null) {
                listener.onDisconnect(serviceInfo, 212000, 212001);
            }
            connected = false;
            // release also nulls checkHandler, so no further check is scheduled.
            release();
        } else {
            offlineCount++;
            checkHandler.sendEmptyMessageDelayed(CHECK_MSG_WHAT, CHECK_INTERVAL);
        }
    }
}
