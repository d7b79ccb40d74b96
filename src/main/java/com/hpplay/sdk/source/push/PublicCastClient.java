/*
 * Keeps one process-wide client whose "cast" MessageClient is opened on an IO thread by init or
 * connect and reused while it stays connected. HTTP calls go through AsyncManager as form posts
 * whose parameters always begin with the target uid and this device's UID64, plus the session id
 * when one is given. connect sets receiverUid, which onConnected, push and sendCommand read, so
 * those calls depend on connect having run. Incoming IM messages go through the main handler to
 * whichever listener is set when each one is delivered.
 */
package com.hpplay.sdk.source.push;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.hpplay.common.asyncmanager.AsyncHttpParameter;
import com.hpplay.common.asyncmanager.AsyncHttpRequestListener;
import com.hpplay.common.asyncmanager.AsyncManager;
import com.hpplay.common.utils.LeLog;
import com.hpplay.common.utils.ThreadUtil;
import com.hpplay.sdk.source.common.cloud.CloudAPI;
import com.hpplay.sdk.source.common.store.Session;
import com.hpplay.sdk.source.common.utils.HapplayUtils;
import com.hpplay.sdk.source.im.MessageClient;
import com.hpplay.sdk.source.im.MessageListener;

import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * The cloud cast channel to a receiver known only by its uid. Connect, push and commands are HTTP
 * form posts to the cloud; the receiver's status messages come back over this device's IM
 * connection (a MessageClient to the relay that CloudAPI.sImServer names) and reach the message
 * listener on the main thread.
 */
public class PublicCastClient {
    private static final String TAG = "PublicCastClient";
    private static final String CLIENT_TYPE = "cast";
    /**
     * IM option of the message that tells the receiver the connect was taken.
     */
    public static final long OPTION_CONNECTED = 1;
    private static PublicCastClient sInstance;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private MessageClient messageClient;
    private MessageListener messageListener;
    /**
     * Null until connect is called. push and sendCommand send whatever it holds at the moment of
     * the call.
     */
    private String receiverUid;

    private PublicCastClient() {
    }

    /**
     * Creates the client if needed and reopens its IM connection when it has dropped.
     */
    public static synchronized void init(Context context) {
        // The context is not used. The synchronized modifier guards only getInstance; the IM open
        // itself runs later on an IO thread under openMessageClient's lock.
        final PublicCastClient client = getInstance();
        ThreadUtil.executeByIoWithDelay(new ThreadUtil.SimpleTask<Boolean>() {
            @Override
            public Boolean doInBackground() {
                return client.openMessageClient();
            }

            @Override
            public void onSuccess(Boolean result) {
                LeLog.d(TAG, "init im connected: " + result);
            }
        }, 0, TimeUnit.MILLISECONDS);
    }

    public static synchronized PublicCastClient getInstance() {
        if (sInstance == null) {
            sInstance = new PublicCastClient();
        }
        return sInstance;
    }

    /**
     * Replaces the listener that gets the receiver's messages; null only logs them.
     */
    public void setMessageListener(MessageListener listener) {
        this.messageListener = listener;
    }

    /**
     * Opens the IM connection, then asks the cloud to connect this device to the receiver uid.
     * The listener gets the HTTP answer; without an IM connection it gets an empty result.
     */
    public void connect(final String url, final String name, final String extra, final String uid,
                        final String requestId, final AsyncHttpRequestListener listener) {
        // Stored before the async task runs, so a push made right after connect already targets
        // this uid.
        receiverUid = uid;
        ThreadUtil.executeByIoWithDelay(new ThreadUtil.SimpleTask<Boolean>() {
            @Override
            public Boolean doInBackground() {
                // Blocks the IO thread for the relay lookup and connect, or returns true at once
                // when the IM connection is still up.
                return openMessageClient();
            }

            @Override
            public void onSuccess(Boolean opened) {
                // form supplies uid and suid. The LinkedHashMap then adds name, rid and a
                // non-empty extra after them, in that order.
                Map<String, String> params = form(uid, null);
                params.put("name", name);
                params.put("rid", requestId);
                if (!TextUtils.isEmpty(extra)) {
                    params.put("extra", extra);
                }
                AsyncHttpParameter parameter = new AsyncHttpParameter(url, HapplayUtils.getFormParams(params));
                parameter.in.requestMethod = AsyncHttpParameter.In.METHOD_POST;
                if (opened) {
                    AsyncManager.getInstance().exeHttpTask(parameter, listener);
                } else {
                    LeLog.w(TAG, "no IM connection, connect not sent");
                    if (listener != null) {
                        listener.onRequestResult(parameter);
                    }
                }
            }
        }, 0, TimeUnit.MILLISECONDS);
    }

    /**
     * Tells the receiver that its connected status was taken, which completes the connect.
     */
    public void onConnected() {
        MessageClient client = messageClient;
        // Both fields come from connect: receiverUid at once, messageClient only after its IM open
        // succeeds.
        if (client == null || receiverUid == null) {
            LeLog.w(TAG, "onConnected without a connect");
            return;
        }
        try {
            JSONObject ack = new JSONObject();
            // The acknowledgement is st 2 plus this device's UID64. sendAsync only logs whether it
            // went out.
            ack.put("st", 2);
            ack.put("name", Session.getInstance().getUID64());
            sendAsync(client, receiverUid, OPTION_CONNECTED, ack.toString());
        } catch (Exception e) {
            LeLog.w(TAG, e);
        }
    }

    /**
     * Pushes a media URL (already form-encoded) to the receiver. extra is the encrypted payload
     * array or null.
     */
    public void push(String pushUrl, String url, String sessionId, int startPosition, int type,
                     String extra, AsyncHttpRequestListener listener) {
        Map<String, String> params = form(receiverUid, sessionId);
        params.put("pos", String.valueOf(startPosition));
        params.put("type", String.valueOf(type));
        if (!TextUtils.isEmpty(extra)) {
            params.put("extra", extra);
        }
        // url is concatenated after getFormParams, so the already encoded value is not encoded a
        // second time; it always comes last in the body.
        post(pushUrl, HapplayUtils.getFormParams(params) + "&url=" + url, listener);
    }

    /**
     * Sends a playback command: 1 resume, 2 pause, 3 stop, 4 seek to value s, 5 volume to value,
     * 6 volume up, 7 volume down.
     */
    public void sendCommand(String pushUrl, int command, int value, String sessionId,
                            AsyncHttpRequestListener listener) {
        Map<String, String> params = form(receiverUid, sessionId);
        params.put("cmd", String.valueOf(command));
        // value is sent with every command, including those with no value, as the number the
        // caller passed.
        params.put("value", String.valueOf(value));
        post(pushUrl, HapplayUtils.getFormParams(params), listener);
    }

    /**
     * Opens a MessageClient of the given type for this device at the relay that CloudAPI.sImServer
     * names. Blocks; null when the relay can't be reached or refuses the secret key.
     */
    public static MessageClient newMessageClient(String clientType) {
        String host;
        int port;
        try {
            // A blocking request to the lookup URL with no parameters. Its result must be a JSON
            // string with host and port. Any failure, whether network, a result that is not a
            // string, or a missing field, ends in null.
            AsyncHttpParameter parameter = new AsyncHttpParameter(CloudAPI.sImServer, null);
            AsyncManager.getInstance().request(parameter);
            JSONObject server = new JSONObject((String) parameter.out.getResult());
            host = server.getString("host");
            port = server.getInt("port");
        } catch (Exception e) {
            LeLog.w(TAG, "IM server lookup failed", e);
            return null;
        }
        // Logs in as this device's UID64 with the client type and appSecret. connect() blocks, and
        // a false return discards the client.
        MessageClient client = new MessageClient(host, port, Session.getInstance().getUID64(),
                clientType, Session.getInstance().appSecret);
        return client.connect() ? client : null;
    }

    /**
     * Synchronized so init and connect running on IO threads at the same time open at most one
     * client. A dropped client is replaced with a new one, never reconnected.
     */
    private synchronized boolean openMessageClient() {
        if (messageClient != null && messageClient.isConnected()) {
            return true;
        }
        messageClient = newMessageClient(CLIENT_TYPE);
        if (messageClient == null) {
            return false;
        }
        messageClient.setListener(new MessageListener() {
            @Override
            public void onMsg(final long opt, final String msg) {
                // Messages arrive on the MessageClient's thread and move to the main thread. The
                // listener is read inside run, so one set after a message arrived still receives
                // it.
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        MessageListener listener = messageListener;
                        if (listener != null) {
                            listener.onMsg(opt, msg);
                        }
                    }
                });
            }
        });
        return true;
    }

    /**
     * Moves the possibly blocking IM send off the caller's thread. The result is only logged.
     */
    private void sendAsync(final MessageClient client, final String to, final long option, final String message) {
        ThreadUtil.executeByIoWithDelay(new ThreadUtil.SimpleTask<Boolean>() {
            @Override
            public Boolean doInBackground() {
                return client.send(to, option, message);
            }

            @Override
            public void onSuccess(Boolean sent) {
                LeLog.d(TAG, "im option " + option + " sent: " + sent);
            }
        }, 0, TimeUnit.MILLISECONDS);
    }

    /**
     * LinkedHashMap keeps insertion order: uid, suid, then sid when it is non-null, then whatever
     * the caller adds.
     */
    private Map<String, String> form(String uid, String sessionId) {
        Map<String, String> params = new LinkedHashMap<>();
        params.put("uid", uid);
        params.put("suid", Session.getInstance().getUID64());
        if (sessionId != null) {
            params.put("sid", sessionId);
        }
        return params;
    }

    private void post(String url, String params, AsyncHttpRequestListener listener) {
        AsyncHttpParameter parameter = new AsyncHttpParameter(url, params);
        parameter.in.requestMethod = AsyncHttpParameter.In.METHOD_POST;
        AsyncManager.getInstance().exeHttpTask(parameter, listener);
    }
}
