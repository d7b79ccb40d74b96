/*
 * Connects to a DLNA renderer at the host and port taken from the "dlna_location" extra of the
 * device's DLNA entry, using a ProtocolClient as the first probe. When that probe succeeds, an
 * AsyncTask builds a DlnaPlayerControl off the main thread, reports success and starts a
 * KeepAliveThread. The KeepAliveThread polls the same address over TCP, with an interval that
 * changes between online and offline results. When the probe fails, the failed listener gets
 * 212011, the connect listener may get a disconnect, and the service is released. release() can
 * run from the connect callback, from the task or from the check thread, and it shares the closed,
 * connected and checkRunning flags with them.
 */
package com.hpplay.sdk.source.service;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.hpplay.common.utils.LeLog;
import com.hpplay.sdk.source.api.IConnectListener;
import com.hpplay.sdk.source.browse.api.LelinkServiceInfo;
import com.hpplay.sdk.source.browse.info.BrowserInfo;
import com.hpplay.sdk.source.common.global.Constant;
import com.hpplay.sdk.source.common.utils.HapplayUtils;
import com.hpplay.sdk.source.common.utils.KeepAliveUtitls;
import com.hpplay.sdk.source.player.BasePlayer;
import com.hpplay.sdk.source.player.DlnaPlayerControl;
import com.hpplay.sdk.source.protocol.ProtocolClient;

import java.util.concurrent.Executors;

public class DlnaLinkService extends LelinkService {
    private static final String TAG = "DlnaLinkService";
    /**
     * Only PlayerStartTask sets this, after a "success" result. It stays null before then and
     * after release().
     */
    private BasePlayer player;
    private BrowserInfo browserInfo;
    private ConnectFailedListener connectFailedListener;
    private ProtocolClient protocolClient;
    /**
     * The host and port are kept after connecting because the keep-alive probes go to the same
     * address.
     */
    private String host;
    private int port;
    /**
     * This is set true before the player exists. For a short time isConnected() can be true while
     * getPlayer() still returns null.
     */
    private boolean connected;

    private KeepAliveThread checkThread;
    /**
     * This flag is volatile because release() may write it from any thread while the check thread
     * reads it on every loop pass.
     */
    private volatile boolean checkRunning;

    /**
     * 启动状态检查线程
     */
    private void startCheckThread() {
        // Only the first call creates a thread. checkThread is never reset, so later calls, even
        // after release(), start nothing.
        if (checkThread == null) {
            checkThread = new KeepAliveThread();
            // Set before the thread starts, so a release() before run() begins still ends it.
            checkRunning = true;
            checkThread.start();
        }
    }

    public DlnaLinkService() {
        protocolClient = new ProtocolClient();
    }

    @Override
    public LelinkServiceInfo getServiceInfo() {
        return serviceInfo;
    }

    @Override
    public void setFailedListener(ConnectFailedListener l) {
        this.connectFailedListener = l;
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
        super.startConnect();
        // serviceInfo must be set before this call. If there is no DLNA entry or the location is
        // empty, the method returns without connecting and without calling any listener.
        browserInfo = serviceInfo.getBrowserInfos().get(BrowserInfo.TYPE_DLNA);
        if (browserInfo != null) {
            String dlnaLocation = browserInfo.getExtras().get("dlna_location");
            if (TextUtils.isEmpty(dlnaLocation)) {
                return;
            }
            // The location string is split into host and port by HapplayUtils. The keep-alive
            // thread reuses both values.
            host = HapplayUtils.getHost(dlnaLocation);
            port = HapplayUtils.getPort(dlnaLocation);
            protocolClient.connect(host, port,
                    new ProtocolClient.ConnectCallback() {
                        @Override
                        public void onResult(String result) {
                            LeLog.d(TAG, "result--->" + result);
                            LeLog.d(TAG, "connect result over --> ");
                            // closed is set by release(). A result that arrives after disconnect()
                            // is therefore dropped.
                            if (closed) {
                                return;
                            }
                            //连接回调不为空
                            if (listener != null) {
                                // Only the exact string "success" counts as success; any other
                                // value, including null, is a failure. When no connect listener is
                                // set, the result is ignored completely, failures included.
                                if (TextUtils.equals(result, "success")) {
                                    connected = true;
                                    // 成功
                                    new PlayerStartTask().executeOnExecutor(Executors.newCachedThreadPool());
                                    // The probe client is closed as soon as the player task is
                                    // queued. Later liveness checks go through KeepAliveUtitls,
                                    // not this client.
                                    protocolClient.close();
                                } else {
                                    // The failure is reported to statistics with state 0 before
                                    // the failed listener chooses another link type.
                                    reportFailure();
                                    // 失败
                                    if (connectFailedListener != null) {
                                        connectFailedListener.onConnectFailed(212011);
                                    }

                                    // When the device also has an IM entry, no disconnect is
                                    // reported here, because the failed listener can still fall
                                    // back to IM.
                                    if (serviceInfo.getBrowserInfos().get(BrowserInfo.TYPE_IM) == null) {
                                        serviceInfo.setConnect(false);
                                        listener.onDisconnect(serviceInfo, 212010, 212011);
                                    }
                                    connected = false;
                                    // release() runs last because it nulls serviceInfo and
                                    // listener, which the calls above still need.
                                    release();
                                }
                            }
                        }
                    });
        }
    }


    /**
     * onPostExecute runs on the main thread after the player exists, so success is reported and
     * keep-alive starts only once the player is ready. A release() in between releases the new
     * player instead.
     */
    class PlayerStartTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            // This runs on the AsyncTask background thread. The player takes the report session id
            // that startConnect recorded.
            player = new DlnaPlayerControl();
            player.setSessionId(getSessionId2());
            player.init(context, browserInfo, serviceInfo);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (closed) {
                release();
                return;
            }
            // onConnectSuccess assigns a uuid, registers this service in LelinkServicePool and
            // calls onConnect with the DLNA link type.
            onConnectSuccess(Constant.LINK_TYPE_DLNA);
            startCheckThread();
        }
    }


    @Override
    public int getType() {
        return Constant.LINK_TYPE_DLNA;
    }

    @Override
    public void disconnect() {
        connected = false;
        release();
    }

    @Override
    public void release() {
        // The base release sets closed and removes this service from the pool, matching on its
        // uuid.
        super.release();
        // Dropping the listener stops the keep-alive thread and any late callbacks from reporting
        // through it.
        this.listener = null;
        checkRunning = false;
        if (checkThread != null) {
            // The interrupt wakes the check thread from its sleep, so it sees checkRunning as
            // false without waiting out a full interval.
            checkThread.interrupt();
        }
        connected = false;
        browserInfo = null;
        serviceInfo = null;
        if (player != null) {
            player.release();
            player = null;
        }
        if (protocolClient != null) {
            // protocolClient is nulled after closing, so a second release() skips this step.
            protocolClient.close();
            protocolClient = null;
        }
    }

    /**
     * 循环检测DLNA服务是否还存活
     */
    private class KeepAliveThread extends Thread {
        private KeepAliveUtitls keepAlive;

        public KeepAliveThread() {
            super();
            this.setName("serviceCheckDLNA");
            keepAlive = new KeepAliveUtitls();
        }

        @Override
        public void run() {
            super.run();
            while (checkRunning) {
                // serviceInfo and listener are read into locals, as release() on another
                // thread nulls them.
                LelinkServiceInfo info = serviceInfo;
                if (info != null) {
                    // The probe uses the host and port captured in startConnect, not values taken
                    // from info.
                    if (keepAlive.tcpCheckTvState(info.getName(), host, port)) {

                        // Online intervals grow by one second per check, starting from
                        // retryInterval, which is 10. For example, the waits go 10, 11, ..., 26 s.
                        // When retryInterval is 26, it is reset to 10 and then incremented, so the
                        // next wait is 11 s.
                        checkInterval = retryInterval * 1000;
                        if (retryInterval > 25) {
                            retryInterval = 10;
                        }
                        retryInterval++;
                        offlineCount = 0;
                        // Each online result sets connected back to true.
                        connected = true;
                        LeLog.i(TAG, "state is online");
                    } else {
                        // Offline checks repeat every 5 s, and the next online interval starts
                        // from 5 s. An online result resets offlineCount, so the 16th failed
                        // check in a row reports disconnect 212000/212001 and releases.
                        retryInterval = 5;
                        checkInterval = retryInterval * 1000;
                        offlineCount++;
                        if (offlineCount > 15) {
                            IConnectListener stateListener = listener;
                            if (stateListener != null) {
                                LeLog.i(TAG, "DLNA state is offline");
                                info.setConnect(false);
                                stateListener.onDisconnect(info, 212000, 212001);
                            }
                            connected = false;
                            // When release() runs on this thread, it interrupts this same thread.
                            // The sleep below then throws at once, and the loop ends because
                            // checkRunning is now false.
                            release();
                        }
                    }
                    // The sleep happens only while info is non-null.
                    try {
                        Thread.sleep(checkInterval);
                    } catch (InterruptedException e) {
                        LeLog.w(TAG, e);
                    }
                }
            }
            keepAlive = null;
        }
    }
}
