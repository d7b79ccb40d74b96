/*
 * Connects to a cast receiver over the Lelink protocol and then watches whether the receiver stays
 * reachable. startConnect takes the LELINK browser entry and reads its port. If there is no usable
 * "airplay" port, it probes the "remote" port, fetches TXT info over HTTP, stores the ports in the
 * entry's extras and calls startConnect again. Once a connect request is accepted, a player is
 * created and one of two liveness checks begins: feedback messages on a main-looper Handler, or a
 * TCP polling thread, chosen by the "channel" extra. Each async callback first checks the
 * inherited closed flag, and release() tears down the thread, handler, player and client together.
 */
package com.hpplay.sdk.source.service;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.hpplay.common.asyncmanager.AsyncHttpParameter;
import com.hpplay.common.asyncmanager.AsyncHttpRequestListener;
import com.hpplay.common.asyncmanager.AsyncManager;
import com.hpplay.common.utils.DeviceUtil;
import com.hpplay.common.utils.LeLog;
import com.hpplay.sdk.source.api.IConnectListener;
import com.hpplay.sdk.source.browse.api.LelinkServiceInfo;
import com.hpplay.sdk.source.browse.info.BrowserInfo;
import com.hpplay.sdk.source.common.global.Constant;
import com.hpplay.sdk.source.common.store.Session;
import com.hpplay.sdk.source.common.utils.KeepAliveUtitls;
import com.hpplay.sdk.source.player.BasePlayer;
import com.hpplay.sdk.source.player.PlayerControl;
import com.hpplay.sdk.source.protocol.MessageBuilder;
import com.hpplay.sdk.source.protocol.ProtocolClient;
import com.hpplay.sdk.source.protocol.ResultListener;

import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Uses the context, serviceInfo, listener, closed flag and offline/retry counters inherited from
 * LelinkService, and shares them between the main thread and the check thread.
 */
public class LelinkLinkService extends LelinkService {
    private static final String TAG = "LelinkServiceConnect";
    /**
     * One client serves the port probe, the connect request and every feedback message, and it is
     * closed and nulled only in release().
     */
    private ProtocolClient protocolClient = new ProtocolClient();
    private ConnectFailedListener connectListener;
    private BrowserInfo browserInfo;
    private String ip;
    /**
     * Stays 0 until a port extra parses. A value below 1 sends startConnect down the
     * probe-and-fetch path.
     */
    private int port = 0;
    private BasePlayer player;
    private boolean connected;
    private Handler handler;
    /**
     * Picks the liveness check. A value containing "5.0" or "3." selects the polling thread, and
     * anything else, including null, selects feedback messages.
     */
    private String channel;
    private static final String TXT_INFO_PATH = "/www.castvendor.example/tv/app/DnsTxtInfo";

    // 异步回调获取tcp连接结果
    private ResultListener resultCallback = new ResultListener() {

        @Override
        public void onResult(String result) {
            if (closed) {
                return;
            }
            // If no listener is set, the reply is dropped: no player is made and no failure is
            // reported.
            if (listener != null) {
                // 成功
                if (TextUtils.equals(result, "success")
                        || (!TextUtils.isEmpty(result) && result.contains("200"))) {
                    // 已经连接到设备， 并且该设备可以接受推屏请求
                    connected = true;
                    // The player exists only after an accepted connect request. It gets the same
                    // session id that the request carried, so player commands match the
                    // connection.
                    player = new PlayerControl();
                    LeLog.d(TAG, "LelinkSessionid:" + getSessionId2());
                    player.setSessionId(getSessionId2());
                    player.init(context, browserInfo, serviceInfo);
                    onConnectSuccess(Constant.LINK_TYPE_LELINK);
                    LeLog.i(TAG, "connect result over  success");

                    // Starts liveness checking only after onConnectSuccess has been reported.
                    startStateCheck();

                } else {// 失败
                    handleConnectFailure();
                }
            }
        }
    };

    /**
     * Runs only after a successful TCP probe of the "remote" port. The HTTP reply must be JSON
     * with a "leLinkTxt" object holding "lelinkport", "airplay" and "raop".
     */
    private void requestLocalInfo() {
        String url = "http://" + browserInfo.getIp() + ":" + port + TXT_INFO_PATH;
        AsyncHttpParameter requestParam = new AsyncHttpParameter(url, null);
        AsyncManager.getInstance().exeHttpTask(requestParam, new AsyncHttpRequestListener() {
            @Override
            public void onRequestResult(AsyncHttpParameter asyncHttpParameter) {
                if (closed) {
                    return;
                }
                // Only resultType 0 with a parsable body is read as a usable response; anything
                // else counts as a failed connect.
                if (asyncHttpParameter.out.resultType == 0) {
                    String result = (String) asyncHttpParameter.out.getResult();
                    if (!TextUtils.isEmpty(result)) {
                        LeLog.d(TAG, "get local info success  " + result);
                        try {
                            JSONObject jsonObject = new JSONObject(result);
                            JSONObject leLinkTxt = jsonObject.getJSONObject("leLinkTxt");
                            // getString throws JSONException when a key is missing, so any missing
                            // field ends in handleConnectFailure.
                            String lelinkport = leLinkTxt.getString("lelinkport");
                            String airplay = leLinkTxt.getString("airplay");
                            String raop = leLinkTxt.getString("raop");
                            // The values go into the same extras map that startConnect reads, so
                            // the retry below can see the new "airplay" port.
                            if (serviceInfo.getBrowserInfos() != null && serviceInfo.getBrowserInfos().get(BrowserInfo.TYPE_LELINK) != null) {
                                serviceInfo.getBrowserInfos().get(BrowserInfo.TYPE_LELINK).getExtras().put("airplay", airplay);
                                serviceInfo.getBrowserInfos().get(BrowserInfo.TYPE_LELINK).getExtras().put("lelinkport", lelinkport);
                                serviceInfo.getBrowserInfos().get(BrowserInfo.TYPE_LELINK).getExtras().put("raop", raop);
                            }
                            // Second pass through startConnect. If "airplay" still fails to parse,
                            // port keeps the probed "remote" value, which is at least 1, so the
                            // direct connect path uses that port.
                            startConnect();
                        } catch (JSONException e) {
                            LeLog.w(TAG, e);
                            handleConnectFailure();
                        }
                    } else {
                        handleConnectFailure();
                    }
                } else {
                    LeLog.d(TAG, "get local info failed");
                    handleConnectFailure();
                }
            }
        });
    }

    /**
     * Called once per accepted connect. The handler is made lazily, and the thread is started at
     * most once per service.
     */
    private void startStateCheck() {
        // 5.0 and 3.x channels are checked by a TCP polling thread, others by feedback messages
        if (TextUtils.isEmpty(channel)
                || !channel.contains("5.0") && !channel.contains("3.")) {
            if (checkHandler == null) {
                checkHandler = new CheckHandler(context, this);
            }
            // The first feedback check runs 1 s after connecting. Later ones are rescheduled every
            // 10 s from the reply callback.
            checkHandler.sendEmptyMessageDelayed(CHECK_MSG_WHAT, 1000);
        } else if (checkThread == null) {
            checkThread = new ServiceCheckThread();
            // Set before the thread starts, so a release() before run() begins still ends it.
            running = true;
            checkThread.start();
        }
    }

    private ServiceCheckThread checkThread;
    private CheckHandler checkHandler;


    /**
     * 处理连接失败
     */
    private void handleConnectFailure() {
        // A failure is always reported before deciding whom to notify.
        reportFailure();
        BrowserInfo dlnaInfo = serviceInfo.getBrowserInfos().get(BrowserInfo.TYPE_DLNA);
        BrowserInfo imInfo = serviceInfo.getBrowserInfos().get(BrowserInfo.TYPE_IM);
        // While a DLNA or IM entry exists, only the failed-listener gets code 212011 and
        // serviceInfo stays marked connected. With neither entry, the service is marked
        // disconnected and the state listener gets 212010/212011.
        if (imInfo != null || dlnaInfo != null) {
            if (connectListener != null) {
                connectListener.onConnectFailed(212011);
            }
        } else {
            serviceInfo.setConnect(false);
            if (listener != null) {
                listener.onDisconnect(serviceInfo, 212010, 212011);
            }
        }
        connected = false;
    }

    @Override
    public LelinkServiceInfo getServiceInfo() {
        return this.serviceInfo;
    }

    @Override
    public void setFailedListener(ConnectFailedListener connectListener) {
        this.connectListener = connectListener;
    }

    @Override
    public BasePlayer getPlayer() {
        return this.player;
    }

    @Override
    public boolean isConnected() {
        return this.connected;
    }

    /**
     * The TCP connect and the HTTP fetch are asynchronous, so this returns before any result, and
     * outcomes arrive through the callbacks.
     */
    @Override
    public void startConnect() {
        super.startConnect();
        browserInfo = serviceInfo.getBrowserInfos().get(BrowserInfo.TYPE_LELINK);
        if (browserInfo != null) {
            channel = browserInfo.getExtras().get("channel");
            ip = browserInfo.getIp();
            try {
                // A missing extra makes Integer.valueOf throw, which is caught here, and port
                // keeps its previous value (0 on the first call).
                port = Integer.valueOf(browserInfo.getExtras().get("airplay"));
            } catch (Exception e) {
                LeLog.w(TAG, e);
            }
            // Both tests reduce to port < 1, so zero, negative and unparsed ports all take the
            // probe path.
            if (port == 0 || port < 1) {
                try {
                    port = Integer.valueOf(browserInfo.getExtras().get("remote"));
                } catch (Exception e) {
                    LeLog.w(TAG, e);
                }
                // This connect only probes reachability on the "remote" port. No Lelink message is
                // sent on it.
                protocolClient.connect(ip, port, new ProtocolClient.ConnectCallback() {
                    @Override
                    public void onResult(String result) {
                        if (closed) {
                            return;
                        }
                        if (result.equals("success")) {
                            requestLocalInfo();
                        } else {
                            handleConnectFailure();
                        }
                        // Closes the probe connection whatever the result. The HTTP fetch started
                        // just before runs on its own and later reconnects through startConnect.
                        protocolClient.close();
                    }
                });
                return;
            }

            // The direct path requires a port of at least 1, taken from "airplay" or left from the
            // probe.
            protocolClient.connect(ip, port, new ProtocolClient.ConnectCallback() {

                @Override
                public void onResult(String result) {
                    if (closed) {
                        return;
                    }
                    if (TextUtils.equals(result, "success")) {
                        // If reading the IMEI or Bluetooth name throws, any value not yet read
                        // stays an empty string and the request is still sent.
                        String imei = "";
                        String bluetooth = "";
                        try {
                            imei = DeviceUtil.getIMEI(context);
                            bluetooth = DeviceUtil.getBluetoothName();
                        } catch (Exception e) {
                            LeLog.w(TAG, e);
                        }
                        // The connect request carries the session id that the player later uses,
                        // plus device, app key and user identifiers from Session.
                        byte[] msg = new MessageBuilder().connectRequest().defaultHeaders()
                                .setDeviceId(Session.getInstance().getHID()).state("0")
                                .setDeviceName(bluetooth).setAppKey(Session.getInstance().appKey)
                                .setPlatform("1").sdkVersion("3.15.3-2018-12-25-16-36").imei(imei)
                                .setUid(Session.getInstance().getUID64()).model("HappyCast3,1")
                                .setSessionId(getSessionId2()).build(true);
                        LeLog.d(TAG, "--->" + msg);
                        // The receiver's reply is handled by resultCallback, which decides between
                        // success and handleConnectFailure.
                        protocolClient.send(resultCallback, msg);
                    } else {
                        handleConnectFailure();
                    }
                }
            });
        }
    }

    @Override
    public int getType() {
        return Constant.LINK_TYPE_LELINK;
    }

    @Override
    public void disconnect() {
        connected = false;
        release();
    }

    private volatile boolean running;

    /**
     * Synchronized because it can run on the main thread, from a feedback reply, or on the check
     * thread itself.
     */
    @Override
    public synchronized void release() {
        super.release();
        LeLog.d(TAG, "release service");
        // Cleared before interrupting, so a thread woken from sleep sees running false and leaves
        // its loop.
        running = false;
        if (checkThread != null) {
            checkThread.interrupt();
        }
        if (checkHandler != null) {
            checkHandler.removeCallbacksAndMessages(null);
            checkHandler = null;
        }
        if (player != null) {
            player.release();
            player = null;
        }
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
        // The shared references are nulled, which is why the check thread and the feedback handler
        // read them into locals or test them for null.
        this.serviceInfo = null;
        this.browserInfo = null;
        listener = null;
        if (protocolClient != null) {
            protocolClient.close();
            protocolClient = null;
        }
    }

    /**
     * Polls the receiver over TCP while running is true, adjusting its sleep between online and
     * offline results.
     */
    private class ServiceCheckThread extends Thread {

        private KeepAliveUtitls keepAlive;

        public ServiceCheckThread() {
            this.setName("serviceCheckLelink");
            this.keepAlive = new KeepAliveUtitls();
        }

        @Override
        public void run() {
            super.run();

            while (running) {
                // serviceInfo and listener are read into locals, as release() on another
                // thread nulls them.
                LelinkServiceInfo info = serviceInfo;
                if (info != null) {
                    // Uses the ip and port from the last startConnect together with the service
                    // name.
                    if (keepAlive.tcpCheckTvState(info.getName(), ip, port)) {
                        // The online interval grows by 1 s per check and wraps. For example, with
                        // retryInterval 26 this sleep is 26 s, then retryInterval is reset to 10
                        // and incremented to 11, so the next online sleep is 11 s.
                        checkInterval = retryInterval * 1000;
                        if (retryInterval > 25) {
                            retryInterval = 10;
                        }
                        retryInterval++;
                        offlineCount = 0;
                        connected = true;
                        LeLog.i(TAG, "state is online");
                    } else {
                        // While offline, the check repeats every 5 s. Once offlineCount exceeds
                        // 15 (an online check resets it), the service reports the disconnect and
                        // releases itself, which also ends this loop.
                        retryInterval = 5;
                        checkInterval = retryInterval * 1000;
                        offlineCount++;
                        if (offlineCount > 15) {
                            // Reading the listener into a local keeps a concurrent release() from
                            // nulling it between the null test and the call.
                            IConnectListener stateListener = listener;
                            if (stateListener != null) {
                                LeLog.i(TAG, "Lelink state is offline");
                                info.setConnect(false);
                                stateListener.onDisconnect(info, 212000, 212001);
                            }
                            connected = false;
                            // Releasing from this thread interrupts itself, so the next sleep
                            // throws at once, and the loop then exits because running is false.
                            release();
                        }
                    }
                    try {
                        Thread.sleep(checkInterval);
                    } catch (InterruptedException e) {
                        LeLog.w(TAG, e);
                    }
                }
            }
            // Runs once the loop ends, whether through release() or an offline timeout.
            keepAlive = null;
        }

    }


    /**
     * Lets removeMessages cancel only pending liveness checks.
     */
    private final static int CHECK_MSG_WHAT = 10;

    /**
     * Runs feedback checks on the main looper. Scheduling and reply handling read the service's
     * fields directly, and the weak reference is used only for its client.
     */
    class CheckHandler extends Handler {
        private WeakReference<LelinkLinkService> serviceRef;

        public CheckHandler(Context context, LelinkLinkService linkService) {
            super(context.getMainLooper());
            serviceRef = new WeakReference<>(linkService);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            LelinkLinkService service = serviceRef.get();
            // Skips the check once release() has nulled the client.
            if (service == null || service.protocolClient == null) {
                return;
            }
            // Device id is "0x" followed by the colon-free MAC, and the session id is the one used
            // by the connect request.
            byte[] feedMsg = new MessageBuilder().feedbackRequest().defaultHeaders().model("HappyCast3,1")
                    .setDeviceId("0x" + DeviceUtil.getMacNoneColon(context)).setSessionId(getSessionId2())
                    .state("0").build(true);
            service.protocolClient.send(new ResultListener() {

                @Override
                public void onResult(String result) {
                    if (closed) {
                        return;
                    }
                    LeLog.d(TAG, "feedback call back :" + result);
                    // Any reply containing "200" counts as alive. An empty reply string would take
                    // the failure branch.
                    if (result.contains("200")) {
                        // Pending checks are removed before rescheduling, so a 200 reply never
                        // leaves two checks queued. A 200 reply starts the failure count again.
                        offlineCount = 0;
                        if (checkHandler != null) {
                            checkHandler.removeMessages(CHECK_MSG_WHAT);
                            checkHandler.sendEmptyMessageDelayed(CHECK_MSG_WHAT, 10 * 1000);
                        }
                    } else {
                        // offlineCount is compared before it is incremented. Counting from zero,
                        // the fourth failed reply in a row triggers the disconnect.
                        if (offlineCount > 2 && serviceInfo != null) {
                            serviceInfo.setConnect(false);
                            listener.onDisconnect(serviceInfo, 212000, 212001);
                            if (checkHandler != null) {
                                checkHandler.removeMessages(CHECK_MSG_WHAT);
                            }
                            connected = false;
                            // release() drops the client and handler, so a reply still in flight
                            // after this returns early on the closed flag or finds no handler to
                            // reschedule.
                            release();
                        } else {
                            if (checkHandler != null) {
                                checkHandler.sendEmptyMessageDelayed(CHECK_MSG_WHAT, 10 * 1000);
                            }
                        }
                        offlineCount++;
                    }
                }
            }, feedMsg);
        }
    }
}
