/*
 * Connects to a device through a cloud service. After a 1.5 s delay it sends a connect request to
 * the /Connect path with the device's "u" extra and a random request id. It then waits for a
 * status message from the shared PublicCastClient. An HTTP response that contains "200" arms a 5 s
 * timeout. The message listener cancels that timeout, reads the JSON "st" and "std" codes, and
 * either creates an IMPlayerControl and connects ProtocolManager or reports a failure code. The
 * delayed connect and the timeouts run on a handler bound to the main looper, which release()
 * clears and drops.
 */
package com.hpplay.sdk.source.service;

import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.hpplay.common.asyncmanager.AsyncHttpParameter;
import com.hpplay.common.asyncmanager.AsyncHttpRequestListener;
import com.hpplay.common.utils.DeviceUtil;
import com.hpplay.common.utils.LeLog;
import com.hpplay.sdk.source.im.MessageListener;
import com.hpplay.sdk.source.browse.api.LelinkServiceInfo;
import com.hpplay.sdk.source.browse.info.BrowserInfo;
import com.hpplay.sdk.source.common.cloud.CloudAPI;
import com.hpplay.sdk.source.common.global.Constant;
import com.hpplay.sdk.source.player.BasePlayer;
import com.hpplay.sdk.source.player.IMPlayerControl;
import com.hpplay.sdk.source.protocol.ProtocolManager;
import com.hpplay.sdk.source.push.PublicCastClient;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class IMLinkService extends LelinkService {
    /**
     * Several of these names share a value: 1, 2 and 3 each have two names. The message handler
     * compares "st" and "std" with them, so the numbers, not the names, decide each branch.
     */
    private static final int STATE_IDLE = 0;
    private static final int STATE_LOADING = 1;
    private static final int STATE_PLAYING = 1;
    private static final int STATE_BUFFERING = 2;
    private static final int STATE_PAUSED = 2;
    private static final int STATE_ERROR = 3;
    private static final int STATE_STOPPED = 3;
    /**
     * CHECK_DELAY_MS is the wait for a status message after the HTTP connect succeeds.
     * RETRY_DELAY_MS is the longer wait after an "st" of 1.
     */
    private static final int CHECK_DELAY_MS = 5000;
    private static final int CONNECT_DELAY_MS = 1500;
    private static final int MSG_CONNECT_TIMEOUT = 501;
    private static final int RETRY_DELAY_MS = 15000;
    private BasePlayer player;
    private static final String CONNECT_PATH = "/Connect";
    private BrowserInfo browserInfo;
    private static final String TAG = "IMLinkService";
    private TimeoutHandler timeoutHandler;
    /**
     * Only startPlayer sets this true. notifyFailure and disconnect set it false.
     */
    private boolean connected = false;
    private SharedPreferences preferences;
    private ConnectFailedListener connectFailedListener;

    public IMLinkService() {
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
        LeLog.d(TAG, "start connect IM");
        // The preferences and the handler are created before the entry check. Even a device
        // without a usable IM entry therefore has a handler that release() can clear.
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        timeoutHandler = new TimeoutHandler(context.getMainLooper());
        browserInfo = serviceInfo.getBrowserInfos().get(BrowserInfo.TYPE_IM);
        // The device needs an IM entry with a "u" extra. Without one, the method returns without
        // sending anything and without calling any listener.
        if (browserInfo == null || browserInfo.getExtras() == null
                || browserInfo.getExtras().get("u") == null) {
            return;
        }
        // The listener is registered before the delayed request is sent, so a status message that
        // arrives early still reaches msgListener.
        PublicCastClient.getInstance().setMessageListener(msgListener);
        timeoutHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // A new request id is generated for each attempt.
                String requestId = UUID.randomUUID().toString();
                PublicCastClient.getInstance().connect(CloudAPI.sGLSBRoot + CONNECT_PATH, DeviceUtil.getBluetoothName(), null, browserInfo.getExtras().get("u"), requestId, new AsyncHttpRequestListener() {
                    @Override
                    public void onRequestResult(AsyncHttpParameter asyncHttpParameter) {
                        LeLog.d(TAG, "start connect im IP " + asyncHttpParameter.out.getResult());
                        // timeoutHandler is null only after release(), so a response that arrives
                        // after release is ignored.
                        if (timeoutHandler != null) {
                            String response = (String) asyncHttpParameter.out.getResult();
                            // An empty or null response, or one without "200" anywhere in it,
                            // fails with 212011.
                            if (TextUtils.isEmpty(response) || !response.contains("200")) {
                                notifyFailure(212011);
                            } else {
                                // If no status message arrives within 5 s, TimeoutHandler reports
                                // 212014.
                                timeoutHandler.sendEmptyMessageDelayed(MSG_CONNECT_TIMEOUT, CHECK_DELAY_MS);
                            }
                        }
                    }
                });
            }
        }, CONNECT_DELAY_MS);
    }

    /**
     * This only marks the service disconnected, reports statistics and calls the failed listener.
     * It neither releases the service nor calls the connect listener.
     */
    private void notifyFailure(int failedType) {
        connected = false;
        LeLog.i(TAG, "sendSingleMsg failed type:" + failedType);
        reportFailure();
        if (connectFailedListener != null) {
            connectFailedListener.onConnectFailed(failedType);
        }
    }

    private void connectProtocol() {
        // This is skipped after release(), which nulls browserInfo and sets closed.
        if (browserInfo == null || closed) {
            return;
        }
        ProtocolManager.getInstance().init(context);
        // The protocol connection uses the same session id as the player, plus the device's "u"
        // extra.
        ProtocolManager.getInstance().connect(getSessionId2(),
                browserInfo.getExtras().get("u"));
        PublicCastClient.getInstance().onConnected();
    }

    private void startPlayer() {
        LeLog.i(TAG, "sendSingleMsg success");
        connected = true;
        player = new IMPlayerControl();
        player.setSessionId(getSessionId2());
        // The player is created on the thread that delivered the status message. onConnectSuccess
        // then registers the service and calls the listener with the public link type.
        player.init(context, browserInfo, serviceInfo);
        onConnectSuccess(Constant.LINK_TYPE_PUBLIC);
    }

    // IM连接超时
    private class TimeoutHandler extends Handler {
        TimeoutHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Only the timeout message is handled. Anything else goes to the base Handler.
            if (MSG_CONNECT_TIMEOUT == msg.what) {
                notifyFailure(212014);
            }
        }
    }

    private MessageListener msgListener = new MessageListener() {
        /* 获取投射状态要参照播放那边的取值来做 */
        @Override
        public void onMsg(long opt, String message) {
            super.onMsg(opt, message);
            LeLog.d(TAG, "msg call play state" + message);
            if (timeoutHandler != null) {
                // Any status message clears everything queued on this handler. That includes the
                // connect timeout and the delayed connect runnable, if it has not run yet.
                timeoutHandler.removeCallbacksAndMessages(null);
            }
            try {
                JSONObject object = new JSONObject(message);
                try {
                    // getString throws when "fe" is missing. The catch then stores both support
                    // flags as false.
                    String fe = object.getString("fe");
                    applySupportFlags(fe);
                } catch (Exception e) {
                    // 解析出错时或没有对应字段时更新以防万一
                    if (preferences != null) {
                        preferences.edit().putBoolean("key_support_audio", false).apply();
                        preferences.edit().putBoolean("key_support_pic", false).apply();
                    }
                    LeLog.w(TAG, e);
                }
                // 投射状态取值参照播放端对应关系
                int fullState = object.optInt("st");
                int state = object.optInt("std");
                if (fullState == STATE_PAUSED) {
                    if (timeoutHandler != null) {
                        timeoutHandler.removeMessages(MSG_CONNECT_TIMEOUT);
                    }
                    // startPlayer runs first so that the connect listener is told of success
                    // before the protocol connection starts.
                    startPlayer();
                    connectProtocol();
                } else if (fullState == STATE_LOADING) {
                    // An "st" of 1 keeps the service alive. It reports a disconnect with 212012
                    // and arms a 15 s timeout, which ends in 212014 if no later message cancels
                    // it.
                    if (listener != null) {
                        listener.onDisconnect(serviceInfo, 212010, 212012);
                    }
                    if (timeoutHandler != null) {
                        timeoutHandler.sendEmptyMessageDelayed(MSG_CONNECT_TIMEOUT,
                                RETRY_DELAY_MS);
                    }
                } else {
                    if (timeoutHandler != null) {
                        timeoutHandler.removeMessages(MSG_CONNECT_TIMEOUT);
                    }
                    if (state == STATE_LOADING) {
                        notifyFailure(212014);
                    } else if (state == STATE_STOPPED) {
                        notifyFailure(212015);
                    } else {
                        notifyFailure(212013);
                    }
                }
            } catch (JSONException e) {
                LeLog.w(TAG, e);
                // A message that is not valid JSON fails with 212011.
                notifyFailure(212011);
            }
        }
    };

    /**
     * The first character controls audio support and the second controls picture support. '1'
     * means true and any other character means false. Characters after the second are ignored. For
     * example, "10" stores audio true and picture false, while "1" sets only audio and leaves the
     * picture flag as it was.
     */
    private void applySupportFlags(String fe) {
        if (!TextUtils.isEmpty(fe)) {
            char[] flags = fe.toCharArray();
            for (int i = 0; i < flags.length; i++) {
                // preferences is null if startConnect never ran, and then nothing is stored.
                if (preferences != null) {
                    boolean flag = flags[i] == '1';
                    if (i == 0) {
                        preferences.edit().putBoolean("key_support_audio", flag).apply();
                    } else if (i == 1) {
                        preferences.edit().putBoolean("key_support_pic", flag).apply();
                        break;
                    }
                }
            }
        }
    }

    @Override
    public int getType() {
        return Constant.LINK_TYPE_PUBLIC;
    }

    @Override
    public void disconnect() {
        connected = false;
        release();
    }

    @Override
    public synchronized void release() {
        super.release();
        browserInfo = null;
        serviceInfo = null;
        // Clearing the handler also removes a delayed connect that has not run yet. Nulling the
        // handler makes a late HTTP response fall through the check in onRequestResult.
        if (timeoutHandler != null) {
            timeoutHandler.removeCallbacksAndMessages(null);
            timeoutHandler = null;
        }
        listener = null;
        if (player != null) {
            player.release();
            player = null;
        } else {
            // Until startPlayer's player takes the shared client's message listener over, it is
            // this service's msgListener: dropped, so the released service gets no more messages.
            PublicCastClient.getInstance().setMessageListener(null);
        }
    }
}
