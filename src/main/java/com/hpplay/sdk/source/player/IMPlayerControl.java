/*
 * Controls playback on a receiver reached through the cloud push service: each public method sends
 * one numbered command through the shared PublicCastClient to pushUrl, and playback state comes
 * back asynchronously as JSON messages handled by stateCallback. start pushes the URL-encoded
 * media address with an optional encrypted extra payload, after checking the picture and audio
 * support flags loaded in init. Duration and period from progress messages are kept so a stop
 * without an explicit type can still be classified as completion.
 */
package com.hpplay.sdk.source.player;

import android.content.Context;
import android.text.TextUtils;

import com.hpplay.common.asyncmanager.AsyncHttpParameter;
import com.hpplay.common.asyncmanager.AsyncHttpRequestListener;
import com.hpplay.common.utils.LeLog;
import com.google.gson.Gson;
import com.hpplay.sdk.source.im.MessageListener;
import com.hpplay.sdk.source.api.ILelinkPlayerListener;
import com.hpplay.sdk.source.bean.PlayerInfoBean;
import com.hpplay.sdk.source.browse.api.LelinkServiceInfo;
import com.hpplay.sdk.source.browse.info.BrowserInfo;
import com.hpplay.sdk.source.common.cloud.CloudAPI;
import com.hpplay.sdk.source.common.cloud.SourceDataReport;
import com.hpplay.sdk.source.common.global.Constant;
import com.hpplay.sdk.source.common.store.Session;
import com.hpplay.sdk.source.util.CryptoUtil;
import com.hpplay.sdk.source.protocol.ProtocolManager;
import com.hpplay.sdk.source.push.PublicCastClient;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IMPlayerControl extends BasePlayer {
    private static final String TAG = "IMPlayerControl";
    /**
     * Combined with the root once at construction, so a later change to CloudAPI.sGLSBRoot does
     * not reach this instance.
     */
    private String pushPath = "/PushUrl";
    private String pushUrl = CloudAPI.sGLSBRoot + pushPath;
    private ILelinkPlayerListener playerListener;
    /**
     * Read from preferences in init with a default of false, so audio and picture pushes are
     * refused unless the flag was stored as true.
     */
    private boolean supportPic;
    private boolean supportAudio;
    /**
     * Last duration and period from a progress message; the stop case uses their difference.
     */
    private int duration = 0;
    private int period = 0;
    private PublicCastClient pushClient;
    public final static String KEY_SUPPORT_PIC = "key_support_pic";
    public final static String KEY_SUPPORT_AUDIO = "key_support_audio";

    /**
     * "st" selects the event, "std" is optional and stays -1 when missing, and "sid" is only
     * logged, so messages are not filtered by session.
     */
    MessageListener stateCallback = new MessageListener() {
        @Override
        public void onMsg(long sid, String msg) {
            super.onMsg(sid, msg);
            LeLog.d(TAG, "play state" + msg);
            try {
                JSONObject jsonObject = new JSONObject(msg);
                String callbackSid = jsonObject.getString("sid");
                int state = jsonObject.getInt("st");
                int stoptype = -1;
                try {
                    stoptype = jsonObject.getInt("std");
                } catch (Exception e) {
                    LeLog.w(TAG, e);
                }
                LeLog.d(TAG, "state  " + state + "  cabackSid " + callbackSid + "  sid " + sessionId);
                switch (state) {
                    case 1:
                        if (playerListener != null) playerListener.onStart();
                        break;
                    // Both values arrive as strings and are parsed to int; a missing or
                    // non-numeric value is logged and the listener is not notified for that
                    // message.
                    case 0:
                        try {
                            duration = Integer.valueOf(jsonObject.getString("duration"));
                            period = Integer.valueOf(jsonObject.getString("period"));
                            if (playerListener != null) {
                                playerListener.onPositionUpdate(duration, period);
                            }
                        } catch (Exception e) {
                            LeLog.w(TAG, e);
                        }
                        break;
                    case 3:
                        if (playerListener != null) {
                            // An explicit stop type decides first (0 completion, 1 stop);
                            // otherwise the last progress decides: duration 200 with period 197
                            // leaves 3, below 5, so onCompletion, while a duration of 0 always
                            // gives onStop.
                            if (stoptype == 0) playerListener.onCompletion();
                            else if (stoptype == 1) playerListener.onStop();
                            else if (duration - period < 5 && duration > 0) playerListener.onCompletion();
                            else playerListener.onStop();
                        }
                        break;
                    case 2:
                        if (playerListener != null) {
                            playerListener.onPause();
                        }
                        break;
                    case 4:
                        reportError(0, ILelinkPlayerListener.PUSH_ERROR_PLAY, ILelinkPlayerListener.PUSH_ERROR_IO);
                        break;
                }
            } catch (JSONException e) {
                LeLog.w(TAG, e);
            }
        }
    };

    /**
     * Shared by the volume and seek commands; it only logs the result.
     */
    AsyncHttpRequestListener resultCallback = new AsyncHttpRequestListener() {
        @Override
        public void onRequestResult(final AsyncHttpParameter asyncHttpParameter) {
            String result = (String) asyncHttpParameter.out.getResult();
            LeLog.d(TAG, "push result -->" + result);
        }

    };

    @Override
    public void init(Context context, BrowserInfo browserInfo, LelinkServiceInfo serviceInfo) {
        super.init(context, browserInfo, serviceInfo);
        // The client comes from getInstance, so every instance of this control talks through the
        // same object.
        PublicCastClient.init(appContext);
        pushClient = PublicCastClient.getInstance();
        pushClient.setMessageListener(stateCallback);
        supportPic = preferences.getBoolean(KEY_SUPPORT_PIC, false);
        supportAudio = preferences.getBoolean(KEY_SUPPORT_AUDIO, false);
    }

    @Override
    public void addVolume() {
        // Command codes: addVolume sends 6 and subVolume 7 with argument 0, setVolume sends 5 with
        // the level, seekTo sends 4 with seconds.
        pushClient.sendCommand(pushUrl, 6, 0, sessionId, resultCallback);
    }

    @Override
    public void pause() {

        pushClient.sendCommand(pushUrl, 2, 0, sessionId, new AsyncHttpRequestListener() {
            @Override
            public void onRequestResult(final AsyncHttpParameter asyncHttpParameter) {
                String result = (String) asyncHttpParameter.out.getResult();
                if (TextUtils.equals(result, "200")) {
                    reportError(2, ILelinkPlayerListener.PUSH_ERROR_PAUSE, ILelinkPlayerListener.PUSH_ERROR_NOT_RESPONSED);
                }
                LeLog.d(TAG, "push result -->" + result);
            }
        });

    }

    @Override
    public void release() {
        // Only detaches the message listener; the shared client stays, and start attaches the
        // listener again.
        LeLog.d("inconnect", "realse");
        if (pushClient != null) {
            pushClient.setMessageListener(null);
        }
    }

    @Override
    public void resume() {

        pushClient.sendCommand(pushUrl, 1, 0, sessionId, new AsyncHttpRequestListener() {
            @Override
            public void onRequestResult(final AsyncHttpParameter asyncHttpParameter) {

                String result = (String) asyncHttpParameter.out.getResult();
                if (!TextUtils.equals(result, "200")) {
                    if (playerListener != null) {
                        playerListener.onStart();
                    }
                } else {
                    reportError(2, ILelinkPlayerListener.PUSH_ERROR_RESUME, ILelinkPlayerListener.PUSH_ERROR_NOT_RESPONSED);
                }
                LeLog.d(TAG, "push result -->" + result);
            }
        });

    }

    @Override
    public void seekTo(int seconds) {

        // The position goes out in seconds, unlike the DLNA control, which converts to
        // milliseconds.
        pushClient.sendCommand(pushUrl, 4, seconds, sessionId, resultCallback);

    }

    @Override
    public void setPlayerListener(ILelinkPlayerListener listener) {
        this.playerListener = listener;
    }

    @Override
    public void setVolume(int volume) {
        pushClient.sendCommand(pushUrl, 5, volume, sessionId, resultCallback);

    }

    @Override
    public void start() {

        // Unsupported types fail fast: an audio push while supportAudio is false, or a picture
        // push while supportPic is false, reports an init error and sends nothing.
        if (playerInfo != null && (playerInfo.getType() == Constant.MIME_TYPE_AUDIO && !supportAudio ||
                playerInfo.getType() == Constant.MIME_TYPE_PICTURE && !supportPic)) {
            reportError(0, ILelinkPlayerListener.PUSH_ERROR_INIT, ILelinkPlayerListener.PUSH_ERROR_IM_UNSUPPORTED_MIMETYPE);
            return;
        }

        String url;
        try {
            // Encoded as UTF-8, which every Java runtime supports, so the catch is not expected to
            // run; if it did, start would return without notifying the listener.
            url = URLEncoder.encode(playerInfo.getUrl(), "utf-8");
        } catch (UnsupportedEncodingException e) {
            LeLog.w(TAG, e);
            return;
        }
        LeLog.d(TAG, "im player start URL-->" + url);
        // Re-registers stateCallback because release clears it, so a start after release still
        // receives state messages.
        pushClient.setMessageListener(stateCallback);
        // May be null when there is nothing to add.
        String extra = buildExtraPayload();
        pushClient.push(pushUrl, url, sessionId, playerInfo.getStartPosition(), playerInfo.getType(), extra,
                new AsyncHttpRequestListener() {
                    @Override
                    public void onRequestResult(final AsyncHttpParameter asyncHttpParameter) {
                        String result = (String) asyncHttpParameter.out.getResult();
                        LeLog.d(TAG, "start push result -->" + result);
                        if (!TextUtils.equals(result, "200")) {
                            setState(4);
                            if (playerListener != null)
                                reportPlaySuccess();
                        } else {
                            reportError(0, ILelinkPlayerListener.PUSH_ERROR_INIT, ILelinkPlayerListener.PUSH_ERROR_IM_OFFLINE);
                        }

                    }
                });

    }

    @Override
    public void subVolume() {
        pushClient.sendCommand(pushUrl, 7, 0, sessionId, resultCallback);

    }

    @Override
    public void stop() {
        pushClient.sendCommand(pushUrl, 3, 0, sessionId, new AsyncHttpRequestListener() {
            @Override
            public void onRequestResult(AsyncHttpParameter asyncHttpParameter) {
                String result = (String) asyncHttpParameter.out.getResult();
                if (!TextUtils.equals(result, "200")) {
                    if (playerListener != null) playerListener.onStop();
                } else {
                    reportError(2, ILelinkPlayerListener.PUSH_ERROR_STOP, ILelinkPlayerListener.PUSH_ERROR_NOT_RESPONSED);
                }
                LeLog.d(TAG, "push result -->" + result);
            }
        });

    }

    /**
     * As in the DLNA control, only state 0 sends a failure report, here with link type 1 and this
     * session id; the listener is notified in every case.
     */
    private void reportError(int state, int what, int extra) {
        if (state == 0) {
            SourceDataReport.getInstance().onPushSend(sessionId, 1, SourceDataReport.STATUS_FAILURE, String.valueOf(extra), null);
        }
        if (playerListener != null) {
            playerListener.onError(what, extra);
        }
    }

    /**
     * Collects up to two protocol payloads: type 1 carries the play info bean when a header is set
     * or loop mode is not -1, type 2 carries the media asset, and both get the session's push URI;
     * the array is encrypted with the app secret, or null is returned when neither applies, as
     * with an empty header, loop mode -1 and no asset.
     */
    private String buildExtraPayload() {
        JSONArray array = new JSONArray();
        if (!TextUtils.isEmpty(playerInfo.getHeader()) || -1 != playerInfo.getLoopMode()) {
            PlayerInfoBean infoBean = playerInfo.getPlayInfoBean();
            infoBean.setHeader(playerInfo.getHeader());
            infoBean.setManifestVer(1);
            infoBean.setSessionId(sessionId);
            infoBean.setLoopMode(playerInfo.getLoopMode());
            infoBean.setUri(Session.getInstance().getPushUri());
            array.put(ProtocolManager.getInstance().buildPayload(1, new Gson().toJson(infoBean),
                    sessionId, true));
        }
        if (playerInfo.getMediaAsset() != null) {
            playerInfo.getMediaAsset().setUri(Session.getInstance().getPushUri());
            array.put(ProtocolManager.getInstance().buildPayload(2, new Gson().toJson(playerInfo.getMediaAsset()),
                    sessionId, true));
        }
        if (array.length() > 0)
            return CryptoUtil.encrypt(array.toString(), Session.getInstance().appSecret);
        return null;
    }
}
