/*
 * Links each request to its answer by option number over an IM connection of type "protocol". A
 * send stores its listener under the option. The IM listener removes and calls that listener when
 * a message with the same option arrives, and a delayed main-thread task removes it otherwise.
 * Opening the client and sending both run on one single-thread executor, so a send issued right
 * after connect waits until the open has finished.
 */
package com.hpplay.sdk.source.protocol;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.hpplay.common.utils.LeLog;
import com.hpplay.sdk.source.api.ILelinkPlayerListener;
import com.hpplay.sdk.source.api.IRelevantInfoListener;
import com.hpplay.sdk.source.im.MessageClient;
import com.hpplay.sdk.source.im.MessageListener;
import com.hpplay.sdk.source.push.PublicCastClient;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Relevant info for the receiver connected over the cloud channel: connect(sessionId, uid) opens
 * an IM connection of its own, sendRelevantInfo sends a payload there tagged with its option, and
 * the receiver's answer with the same option goes back to that send's listener on the main
 * thread. Without a connected receiver, or with no answer in time, the listener gets option
 * RELEVANCE_ERROR and a null result.
 */
public class ProtocolManager {
    private static final String TAG = "ProtocolManager";
    private static final String CLIENT_TYPE = "protocol";
    private static final int RESULT_TIMEOUT_MS = 10000;
    private static ProtocolManager sInstance;
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Only one listener per option can wait at a time: a later put under the same key replaces the
     * earlier listener.
     */
    private final Map<Long, IRelevantInfoListener> pending = new ConcurrentHashMap<>();
    /**
     * Created on the main looper when the class loads; init replaces it with one on the context's
     * main looper. Every listener callback is posted through it.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    private MessageClient messageClient;
    private String receiverUid;
    private String sessionId;

    public static synchronized ProtocolManager getInstance() {
        if (sInstance == null) {
            sInstance = new ProtocolManager();
        }
        return sInstance;
    }

    public void init(Context context) {
        handler = new Handler(context.getMainLooper());
    }

    /**
     * Targets the receiver uid under the connect session id and opens the IM connection in the
     * background; sends queue behind it.
     */
    public void connect(final String sessionId, final String uid) {
        // Set on the caller's thread before the task is queued, so later sends use this uid and
        // session id even while the IM open is still pending.
        this.sessionId = sessionId;
        this.receiverUid = uid;
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // A client that is still connected is kept, so calling connect again only changes
                // the target uid and session id.
                if (messageClient != null && messageClient.isConnected()) {
                    return;
                }
                // Blocks this executor while the relay is looked up and joined. A null client
                // makes every later send fail at once with RELEVANCE_ERROR.
                messageClient = PublicCastClient.newMessageClient(CLIENT_TYPE);
                if (messageClient != null) {
                    messageClient.setListener(resultListener);
                }
                LeLog.i(TAG, "connect " + uid + " im: " + (messageClient != null));
            }
        });
    }

    /**
     * Sends bean (a String as it is, anything else as its Gson JSON) as relevant info of option.
     */
    public void sendRelevantInfo(final IRelevantInfoListener listener, final int option, Object bean) {
        if (listener != null) {
            // Set before anything is sent, so a later onResult with a real answer arrives on a
            // listener that already carries its option.
            listener.setOption(option);
        }
        // Serialized on the caller's thread. A null bean is sent as an empty data string.
        final String content = bean == null ? "" : bean instanceof String ? (String) bean : new Gson().toJson(bean);
        executor.execute(new Runnable() {
            @Override
            public void run() {
                MessageClient client = messageClient;
                if (client == null || !client.isConnected() || receiverUid == null) {
                    LeLog.w(TAG, "relevant info " + option + " not sent: no receiver connected");
                    deliver(listener, ILelinkPlayerListener.RELEVANCE_ERROR, null);
                    return;
                }
                // Widened to long because the IM listener reports options as long. The map needs
                // boxed Long keys for its lookups to match.
                final long key = option;
                if (listener != null) {
                    pending.put(key, listener);
                }
                String payload = buildPayload(option, content, sessionId, false).toString();
                // A send the client refuses removes its entry and is answered at once, so no
                // timeout is scheduled for it.
                if (!client.send(receiverUid, option, payload)) {
                    pending.remove(key);
                    deliver(listener, ILelinkPlayerListener.RELEVANCE_ERROR, null);
                    return;
                }
                if (listener != null) {
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // The two-argument remove succeeds only if this same listener is still
                            // waiting. An answer that already came, or a later send of the same
                            // option that took the slot, cancels the timeout call.
                            if (pending.remove(key, listener)) {
                                LeLog.w(TAG, "relevant info " + option + " not answered");
                                listener.setOption(ILelinkPlayerListener.RELEVANCE_ERROR);
                                listener.onResult(null);
                            }
                        }
                    }, RESULT_TIMEOUT_MS);
                }
            }
        });
    }

    /**
     * One payload for the receiver: {"opt", "sid", "data", "reply"}. inPush marks a payload that
     * rides inside a push (the receiver applies it to that push and does not answer); otherwise
     * the receiver answers it.
     */
    public JSONObject buildPayload(int option, String data, String sessionId, boolean inPush) {
        JSONObject payload = new JSONObject();
        try {
            payload.put("opt", option);
            payload.put("sid", sessionId);
            payload.put("data", data);
            payload.put("reply", !inPush);
        } catch (JSONException e) {
            LeLog.w(TAG, e);
        }
        return payload;
    }

    /**
     * Runs on the main thread. It sets the option before onResult, so an error result overrides
     * the option that sendRelevantInfo set.
     */
    private void deliver(final IRelevantInfoListener listener, final int option, final String result) {
        if (listener == null) {
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.setOption(option);
                listener.onResult(result);
            }
        });
    }

    private final MessageListener resultListener = new MessageListener() {
        @Override
        public void onMsg(long opt, final String msg) {
            // Runs on the MessageClient's thread. Removing the entry before posting means the
            // answer and the timeout cannot both reach the listener. A message with no waiting
            // listener is only logged.
            final IRelevantInfoListener listener = pending.remove(opt);
            LeLog.d(TAG, "relevant info result " + opt + ": " + msg);
            if (listener != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onResult(msg);
                    }
                });
            }
        }
    };
}
