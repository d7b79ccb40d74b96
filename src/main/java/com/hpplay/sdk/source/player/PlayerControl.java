/*
 * Drives playback on a remote receiver over a text request protocol: media URLs are pushed with a
 * play request, pictures are compressed and uploaded, and screen mirroring is handed to a mirror
 * manager. For modes other than 2, start() connects the ProtocolClient command channel, then
 * sendUpgradeEvent turns the Connection into a reverse event channel whose replies land in
 * responseCallback; the upgrade reply triggers dispatchMode, which picks the media or picture path
 * from mode. A main-looper Handler runs the delayed work: one-second position polls, a
 * three-second no-response timeout, debounced start and pause notices, and seeks. The playing flag
 * is shared by the event channel, the polls and the pause and resume requests, and it decides
 * which listener callbacks fire. init must run before start, and release tears everything down.
 */
package com.hpplay.sdk.source.player;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.TextUtils;

import com.dd.plist.NSDictionary;
import com.dd.plist.PropertyListParser;
import com.hpplay.common.utils.DeviceUtil;
import com.hpplay.common.utils.LeLog;
import com.hpplay.common.utils.ScreenUtil;
import com.hpplay.sdk.source.api.ILelinkMirrorManager;
import com.hpplay.sdk.source.api.ILelinkPlayerListener;
import com.hpplay.sdk.source.bean.DanmukuBean;
import com.hpplay.sdk.source.browse.api.LelinkServiceInfo;
import com.hpplay.sdk.source.browse.info.BrowseOptionNames;
import com.hpplay.sdk.source.browse.info.BrowserInfo;
import com.hpplay.sdk.source.common.cloud.SourceDataReport;
import com.hpplay.sdk.source.common.global.Constant;
import com.hpplay.sdk.source.common.store.Session;
import com.hpplay.sdk.source.common.utils.HapplayUtils;
import com.hpplay.sdk.source.common.utils.PictureUtil;
import com.hpplay.sdk.source.mirror.MirrorManagerFactory;
import com.hpplay.sdk.source.protocol.Connection;
import com.hpplay.sdk.source.protocol.MessageBuilder;
import com.hpplay.sdk.source.protocol.ProtocolClient;
import com.hpplay.sdk.source.protocol.ResultListener;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.concurrent.Executors;

/**
 * Holds the channels, handler and listener state for one receiver; start relies on serviceId,
 * airPlayFlag and the connection that init sets up.
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class PlayerControl extends BasePlayer {
    /**
     * Preference key recording that overlay permission was once seen granted; when true,
     * dispatchMode skips the Settings.canDrawOverlays check on later mirror starts.
     */
    public static final String KEY_HAS_WINDOW_PERMISS = "key_has_window_permiss";
    private static final String LOG_TAG = "LelinkPlayerControl";
    /**
     * Sent as the session id header by the volume and danmaku requests, in place of the per-start
     * sessionId.
     */
    private static final String APP_UUID = "1bd6ceeb-fffd-456c-a09c-996053a7a08c";
    /**
     * Request code handed to startActivityForResult when asking for overlay permission.
     */
    private static final int OVERLAY_PERMISSION_REQUEST = 1234;
    private static final int RETRY_INTERVAL = 1000;//ms
    /**
     * Handler message codes; most kinds are cleared with removeMessages before being posted again,
     * so only one of each is pending.
     */
    private static final int MSG_GET_DURATION = 0x78;//120
    private static final int MSG_SEEK = 0x82;//130
    private static final int MSG_PAUSE = 0x8c;//140
    private static final int MSG_START = 0x96;//150
    private static final int MSG_TIMEOUT = 0x97;//151
    private static final int MSG_RESERVED = 0x98;//152
    private static final int MSG_PING = 0x99;//153
    private static final int MSG_SWITCH_PROTOCOL = 0x9a;//154
    /**
     * Command channel for play, seek, volume and other requests; release closes it and sets it to
     * null, which is what the control methods' null checks test for.
     */
    private ProtocolClient requestManager = new ProtocolClient();
    /**
     * Reverse event channel; once upgraded in sendUpgradeEvent, its messages reach
     * responseCallback.
     */
    private Connection connection;
    private Handler handler;
    /**
     * Last duration and position from the receiver, set either by event messages or by
     * parsePositionInfo polling; a polling value that cannot be parsed falls back to 0.
     */
    private int duration = 0;
    private int position = 0;
    private String playUrl = null;
    /**
     * True while the receiver is believed to be playing; it gates pause and resume, stops the
     * position poll when false, and decides whether a state event posts a start or pause notice.
     */
    private boolean playing = false;
    private ILelinkPlayerListener playerListener;
    /**
     * Device id from DeviceUtil, sent in the play and photo headers; stays empty if reading it
     * throws.
     */
    private String imei = "";
    /**
     * Parsed from the browser extras in init and passed to both the Connection and
     * ProtocolClient.connect; stays 0 if the extra is missing or not numeric.
     */
    private int airPlayFlag;
    /**
     * Receiver IP, used as the connect target.
     */
    private String serviceId;
    private boolean mirroring;
    private ILelinkMirrorManager mirrorManager;
    private PhotoUploadTask photoTask;
    /**
     * Media type reloaded from playerInfo on each start; the Constant MIME types select the media
     * or picture path, and 2 selects the mirror path in dispatchMode.
     */
    private int mode;
    /**
     * Optional screen code from the player options. sendMediaRequest replaces it with its md5, and
     * uploadPhoto replaces it with a digest built from the auth fields; an empty code becomes null
     * in both.
     */
    private String screenCode = null;
    /**
     * Challenge values saved from the last 401 reply, together with the method and path of the
     * request that got it; uploadPhoto passes them to makeAuthorization.
     */
    private String authUser;
    private String authNonce;
    private String authMethod;
    private String authUri;
    private SharedPreferences preferences;
    /**
     * Cached copy of the KEY_HAS_WINDOW_PERMISS preference, reloaded on each mirror dispatch.
     */
    private boolean hasWindowPermiss;

    private String channel;

    /**
     * Listener for the reverse event channel. A reply containing the switching-protocols text
     * becomes MSG_SWITCH_PROTOCOL, so dispatchMode runs on the main thread; any other content is
     * treated as an event.
     */
    ResultListener responseCallback = new ResultListener() {
        private static final String RSP_PLAY_STATE_PLAYING = "playing";
        private static final String RSP_PLAY_STATE_STOPPED = "stopped";
        private static final String RSP_PLAY_STATE_LOADING = "loading";
        private static final String RSP_PLAY_STATE_PAUSED = "paused";
        private static final String RSP_PLAY_STATE_ERROR = "error";
        private static final String RSP_PLAY_STATE_END = "ended";
        private static final String KEY_SWITCHING_PROTOCOL = "Switching Protocols";
        private static final String KEY_STOP_TYPE = "stoptype";
        private static final String KEY_STATE = "state";
        private static final String KEY_PHOTO_HIDE = "photohide";
        private static final String KEY_MEDIA_COMPLETION = "media_completion";
        private static final String KEY_PHONEVIDEO_HIDE = "phonevideohide";
        private static final String KEY_DURATION = "Duration";
        private static final String KEY_POSITION = "Position";

        @Override
        public void onResult(String content) {
            if (!content.contains(KEY_SWITCHING_PROTOCOL)) {
                handleResponse(content);
            } else {
                if (handler != null) {
                    handler.sendEmptyMessage(MSG_SWITCH_PROTOCOL);
                }
            }
        }

        // Synchronized so concurrent events update playing, duration and position one at a time. A
        // photo-hide notice is matched as raw text before parsing and ends the session. Otherwise
        // the plist is read for position, then stoptype, then state.
        private synchronized void handleResponse(String content) {
            if (content.contains(KEY_PHOTO_HIDE)) {
                if (playerListener != null) {
                    playerListener.onStop();
                }
                LeLog.d(LOG_TAG, "on PHOTO_HIDE");
                playing = false;
                if (connection != null) {
                    connection.close();
                }
                return;
            }
            NSDictionary nsDictionary;
            try {
                // Content that is not valid plist throws, as does a non-dictionary root through
                // the cast; either way the message is logged and dropped.
                nsDictionary = (NSDictionary) PropertyListParser.parse(content.getBytes());
            } catch (Exception e) {
                LeLog.w(LOG_TAG, e);
                return;
            }
            // A missing key keeps "0", which fails the greater-than-zero test below, so no update
            // is sent.
            String durationText = "0";
            String positionText = "0";
            if (nsDictionary != null) {
                if (nsDictionary.containsKey(KEY_DURATION)) {
                    durationText = nsDictionary.objectForKey(KEY_DURATION).toString();
                }
                if (nsDictionary.containsKey(KEY_POSITION)) {
                    positionText = nsDictionary.objectForKey(KEY_POSITION).toString();
                }
                try {
                    // Both values must be whole numbers above zero. Duration "300" with Position
                    // "12" stores 300 and 12 and notifies the listener. Position "0", or a text
                    // such as "12.5" that makes valueOf throw (caught below), leaves the stored
                    // values unchanged. Cancelling the queued poll means only an in-flight poll
                    // reply or a later scheduleDurationQuery call restarts polling.
                    if (Integer.valueOf(durationText) > 0 && Integer.valueOf(positionText) > 0) {
                        if (handler != null && handler.hasMessages(MSG_GET_DURATION)) {
                            handler.removeMessages(MSG_GET_DURATION);
                        }
                        PlayerControl.this.duration = Integer.valueOf(durationText);
                        PlayerControl.this.position = Integer.valueOf(positionText);
                        if (playerListener != null) {
                            LeLog.d(LOG_TAG, "reverse to uiduration : " + durationText + "position : " + positionText);
                            playerListener.onPositionUpdate(PlayerControl.this.duration, PlayerControl.this.position);
                        }
                    }
                } catch (Exception e) {
                    LeLog.w(LOG_TAG, e);
                }
                if (nsDictionary.containsKey(KEY_STOP_TYPE)) {
                    String stoptype = nsDictionary.objectForKey(KEY_STOP_TYPE).toString();
                    // A completion stoptype only acts when a listener is set; without one it falls
                    // through to the state handling below.
                    if (TextUtils.equals(stoptype, KEY_MEDIA_COMPLETION)) {
                        if (playerListener != null) {
                            playerListener.onCompletion();
                            LeLog.d(LOG_TAG, "on completion");
                            playing = false;
                            connection.close();
                            return;
                        }
                    } else if (TextUtils.equals(stoptype, KEY_PHONEVIDEO_HIDE)) {
                        if (playerListener != null) {
                            playerListener.onStop();
                        }
                        LeLog.d(LOG_TAG, "on stop");
                        playing = false;
                        connection.close();
                        return;
                    }
                }
                if (nsDictionary.containsKey(KEY_STATE)) {
                    // Paused and playing post their notices only when the playing flag changes, so
                    // repeated events do not repeat onPause or onStart. Stopped and error both
                    // close the event channel, but only stopped tells the listener; ended is
                    // ignored.
                    switch (nsDictionary.objectForKey(KEY_STATE).toString()) {
                        case RSP_PLAY_STATE_STOPPED:
                            if (playerListener != null) {
                                playerListener.onStop();
                            }
                            LeLog.d(LOG_TAG, "state on stop---------");
                            playing = false;
                            connection.close();
                            break;
                        case RSP_PLAY_STATE_PAUSED:
                            LeLog.d(LOG_TAG, "PAUSED " + playing);
                            if (playing) {
                                schedulePause();
                            }
                            playing = false;
                            break;
                        case RSP_PLAY_STATE_LOADING:
                            playing = false;
                            LeLog.d(LOG_TAG, "LOADING");
                            break;
                        case RSP_PLAY_STATE_PLAYING:
                            if (!playing) {
                                schedulePlay();
                            }
                            playing = true;
                            LeLog.d(LOG_TAG, "PLAYING");
                            break;
                        case RSP_PLAY_STATE_ERROR:
                            LeLog.d(LOG_TAG, "ERROR");
                            connection.close();
                            playing = false;
                            break;
                        case RSP_PLAY_STATE_END:
                            break;
                    }
                }
            }
        }
    };

    /**
     * Type 0 logs a push failure and type 1 a mirror failure, each with the extra code as text.
     * Any other type, such as the 2 used by pause and resume, skips the report and only informs
     * the listener.
     */
    private void reportError(int type, int what, int extra) {
        switch (type) {
            case 0:
                SourceDataReport.getInstance().onPushSend(reportSessionId, Constant.LINK_TYPE_LELINK, SourceDataReport.STATUS_FAILURE, String.valueOf(extra), null);
                break;
            case 1:
                SourceDataReport.getInstance().onMirrorSend(reportSessionId, getUri(), Constant.LINK_TYPE_LELINK, SourceDataReport.STATUS_FAILURE, String.valueOf(extra), null);
                break;
        }
        if (playerListener != null) {
            playerListener.onError(what, extra);
        }
    }

    /**
     * The mirroring flag is set before the manager starts, so a later stop or media dispatch calls
     * stopMirroring. The manager gets the listener, audio, resolution, bitrate, session id, uri
     * and screen code before startMirror. A null manager is reported as unsupported.
     */
    private void startMirror(Activity activity) {
        if (mirrorManager != null) {
            mirroring = true;
            mirrorManager.setPlayerListener(playerListener);
            mirrorManager.setAudioEnable(playerInfo.isMirrorAudioEnable());
            mirrorManager.setResolutionLevel(playerInfo.getResolutionLevel());
            mirrorManager.setBitrateLevel(playerInfo.getBitRateLevel());
            mirrorManager.setSessionId(sessionId);
            mirrorManager.setUri(getUri());
            mirrorManager.setScreenCode(screenCode);
            mirrorManager.startMirror(activity, browserInfo);
        } else {
            LeLog.w(LOG_TAG, "prepareMirror error,LelinkMirrorManager is null");
            reportError(1, ILelinkPlayerListener.MIRROR_ERROR_INIT, ILelinkPlayerListener.MIRROR_ERROR_UNSUPPORTED);
        }
    }

    /**
     * Parses replies such as "duration: 120.5 position: 30.2". The text after the last ':' gives
     * position 30. The text is then cut before the last "position", and the number after the
     * remaining last ':' gives duration 120. Fractions are truncated, and a failed parse sets that
     * value to 0. Replies without both markers change nothing.
     */
    private void parsePositionInfo(String content) {
        // Returning here without rescheduling is how the one-second polling loop stops once
        // playback is no longer active.
        if (!playing) {
            return;
        }

        if (content.contains("duration:") && content.contains("position:")) {
            try {
                position = (int) Float.parseFloat(content.substring(content.lastIndexOf(":") + 1).trim());
            } catch (Exception e) {
                LeLog.w(LOG_TAG, e);
                position = 0;
            }

            try {
                content = content.substring(0, content.lastIndexOf("position"));
                duration = (int) Float.parseFloat(content.substring(content.lastIndexOf(":") + 1).trim());
            } catch (Exception e) {
                LeLog.w(LOG_TAG, e);
                duration = 0;
            }
            if (playerListener != null) {
                LeLog.d(LOG_TAG, "post to ui");
                playerListener.onPositionUpdate(duration, position);
            }
        }
        // Any reply received while playing, matched or not, queues the next poll one
        // RETRY_INTERVAL later.
        scheduleDurationQuery();
    }

    /**
     * Bound to the app's main looper, so every case below and the listener calls it makes run on
     * the UI thread.
     */
    private void initHandler() {
        handler = new Handler(appContext.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what) {
                    // Fires 3000 ms after scheduleTimeout unless a 200 play reply, a 401, or
                    // schedulePlay removed it first.
                    case MSG_TIMEOUT:
                        PlayerControl.this.reportError(0, ILelinkPlayerListener.PUSH_ERROR_PLAY, ILelinkPlayerListener.PUSH_ERROR_NOT_RESPONSED);
                        break;
                    case MSG_PING:
                        if (connection != null) {
                            connection.ping();
                        }
                        break;
                    case MSG_SWITCH_PROTOCOL:
                        dispatchMode();
                        break;
                    case MSG_START:
                        setState(1);
                        if (playerListener != null) {
                            playerListener.onStart();
                        }
                        break;
                    case MSG_SEEK:
                        // Seeks reach here 300 ms after the last seekTo call. The position from
                        // arg1 is inserted into the built request text with String.format, and the
                        // reply restarts position polling.
                        String seekFormat = new MessageBuilder()
                                .requestSeek()
                                .setContentLength("0")
                                .setUserAgent("MediaControl/1.0")
                                .setSessionId(sessionId)
                                .buildString(true);
                        requestManager.send(new ResultListener() {
                            @Override
                            public void onResult(String result) {
                                scheduleDurationQuery();
                                LeLog.d(LOG_TAG, "seek callback result-->" + result);
                                result.contains("200");
                            }
                        }, String.format(seekFormat, "" + msg.arg1).getBytes());
                        break;
                    case MSG_GET_DURATION:
                        LeLog.d(LOG_TAG, "------------->");
                        // Polls playback info; the reply goes to parsePositionInfo, which queues
                        // the next poll while playing.
                        byte[] durationRequest = new MessageBuilder().requestPlaybackInfo()
                                .setContentType("text/x-apple-plist+xml").setContentLength("0")
                                .setUserAgent("MediaControl/1.0").setSessionId(sessionId).build(true);
                        LeLog.d(LOG_TAG, "----------- handler start get duration  ----------");
                        requestManager.send(new ResultListener() {
                            @Override
                            public void onResult(String content) {
                                LeLog.d(LOG_TAG, playing + "  get dration result-->" + content);
                                parsePositionInfo(content);
                            }
                        }, durationRequest);
                        break;
                    case MSG_PAUSE:
                        if (playerListener != null) {
                            playerListener.onPause();
                        }
                        break;
                    default:
                        break;
                }
            }
        };
    }

    @Override
    public void init(Context context, BrowserInfo browserInfo, LelinkServiceInfo lelinkServiceInfo) {
        super.init(context, browserInfo, lelinkServiceInfo);
        try {
            imei = DeviceUtil.getIMEI(appContext);
        } catch (Exception e) {
            LeLog.w(LOG_TAG, e);
        }
        preferences = PreferenceManager.getDefaultSharedPreferences(appContext);
        try {
            channel = browserInfo.getExtras().get("channel");
            // Integer.valueOf throws on a missing or non-numeric extra, leaving airPlayFlag at 0
            // for the Connection below.
            airPlayFlag = Integer.valueOf(browserInfo.getExtras().get("airplay"));
        } catch (Exception e) {
            LeLog.w(LOG_TAG, e);
        }
        serviceId = browserInfo.getIp();
        LeLog.d(LOG_TAG, "===>" + airPlayFlag);
        connection = new Connection(browserInfo.getIp(), airPlayFlag);
        initHandler();
        // startMirror reports a null manager as unsupported rather than failing here.
        mirrorManager = MirrorManagerFactory.getMirrorManager(context);
    }

    /**
     * Reports options this path cannot carry: a header, a loop mode other than -1, or a media
     * asset. Only the first match is reported, and nothing here stops the push itself.
     */
    private void validateMedia() {
        if (!TextUtils.isEmpty(playerInfo.getHeader())) {//不支持
            reportError(0, ILelinkPlayerListener.PUSH_ERROR_PLAY, ILelinkPlayerListener.RELEVANCE_DATA_UNSUPPORTED);
        } else if (-1 != playerInfo.getLoopMode()) {//不支持
            reportError(0, ILelinkPlayerListener.PUSH_ERROR_PLAY, ILelinkPlayerListener.RELEVANCE_DATA_UNSUPPORTED);
        } else if (playerInfo.getMediaAsset() != null) {//不支持
            reportError(0, ILelinkPlayerListener.PUSH_ERROR_PLAY, ILelinkPlayerListener.RELEVANCE_DATA_UNSUPPORTED);
        }
    }

    /**
     * Runs the path chosen by mode, either after the event channel upgrade or directly from start
     * for mode 2. Polling is cancelled first. The media and picture paths stop any running mirror,
     * and the media path also arms the 3000 ms timeout that the play reply clears.
     */
    private void dispatchMode() {
        handler.removeMessages(MSG_GET_DURATION);
        switch (mode) {
            case Constant.MIME_TYPE_AUDIO:
            case Constant.MIME_TYPE_VIDEO:
                if (mirroring) {
                    stopMirroring();
                }
                sendMediaRequest();
                scheduleTimeout();
                break;
            case 2:
                if (playerInfo.getActivity() == null) {
                    reportError(1, ILelinkPlayerListener.MIRROR_ERROR_INIT, ILelinkPlayerListener.MIRROR_ERROR_ACTIVITY_NULL);
                    return;
                }
                // Mirroring needs API 21 or later; below API 23 no overlay check is made.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    reportError(1, ILelinkPlayerListener.MIRROR_ERROR_INIT, ILelinkPlayerListener.MIRROR_ERROR_UNSUPPORTED);
                } else {
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                        startMirror(playerInfo.getActivity());
                    } else {
                        // Once overlay permission has been seen, the saved flag skips the check on
                        // later starts. When permission is missing, only the permission screen is
                        // opened and mirroring does not start here, unless launching that screen
                        // throws.
                        hasWindowPermiss = preferences.getBoolean(KEY_HAS_WINDOW_PERMISS, false);
                        if (!hasWindowPermiss) {
                            if (!Settings.canDrawOverlays(playerInfo.getActivity())) {
                                try {
                                    Intent intent = new Intent("android.settings.action.MANAGE_OVERLAY_PERMISSION", Uri.parse("package:" + playerInfo.getActivity().getPackageName()));
                                    playerInfo.getActivity().startActivityForResult(intent, OVERLAY_PERMISSION_REQUEST);
                                } catch (Exception e) {
                                    LeLog.w(LOG_TAG, e);
                                    startMirror(playerInfo.getActivity());
                                }
                            } else {
                                preferences.edit().putBoolean(KEY_HAS_WINDOW_PERMISS, true).commit();
                                startMirror(playerInfo.getActivity());
                            }
                        } else {
                            startMirror(playerInfo.getActivity());
                        }
                    }
                }
                break;
            case Constant.MIME_TYPE_PICTURE:
                if (mirroring) {
                    stopMirroring();
                }
                startPhotoUpload();
                break;
        }
    }

    /**
     * Posts MSG_START 500 ms later and cancels the pending timeout. Removing an earlier MSG_START
     * first means that a resume reply and a playing event arriving close together give a single
     * onStart.
     */
    void schedulePlay() {
        if (handler != null) {
            handler.removeMessages(MSG_START);
            handler.removeMessages(MSG_TIMEOUT);
            handler.sendEmptyMessageDelayed(MSG_START, 500);
        }
    }

    /**
     * Restarts the 3000 ms no-response timer; a repeat call pushes the deadline back instead of
     * adding a second report.
     */
    void scheduleTimeout() {
        if (handler != null) {
            handler.removeMessages(MSG_TIMEOUT);
            handler.sendEmptyMessageDelayed(MSG_TIMEOUT, 3000);
        }
    }

    /**
     * Posts onPause 500 ms later, replacing any pending one, so a pause reply and a paused event
     * close together can yield a single notice.
     */
    void schedulePause() {
        if (handler != null) {
            handler.removeMessages(MSG_PAUSE);
            handler.sendEmptyMessageDelayed(MSG_PAUSE, 500);
        }
    }

    /**
     * Runs PhotoUploadTask on a new cached thread pool: the image is prepared off the main thread
     * and uploaded in onPostExecute.
     */
    void startPhotoUpload() {
        photoTask = new PhotoUploadTask();
        photoTask.executeOnExecutor(Executors.newCachedThreadPool(), playerInfo.getLocalPath(), playerInfo.getUrl());
    }

    /**
     * Sends the play request for audio or video; pictures and mode 2 are skipped. The body carries
     * the URL, the start position (negatives become 0) and the push uri. The header declares the
     * body length and, for a non-empty screen code, its md5 as authorization. A 200 starts
     * polling, clears the timeout and reports success. A 401 clears the timeout, stores the
     * challenge and asks the listener for a screen code. Any other reply leaves the timeout to
     * report no response.
     */
    void sendMediaRequest() {
        if (requestManager != null && mode != Constant.MIME_TYPE_PICTURE && mode != 2) {
            int startPosition = playerInfo.getStartPosition() > 0 ? playerInfo.getStartPosition() : 0;
            if (!TextUtils.isEmpty(screenCode)) {
                screenCode = HapplayUtils.md5Code(screenCode);
            } else {
                screenCode = null;
            }
            byte[] playBody = new MessageBuilder()
                    .setContentLocation(playerInfo.getUrl())
                    .setStartPosition("" + startPosition)
                    .setPushUri(Session.getInstance().getPushUri())
                    .build(true);
            byte[] playRequest = new MessageBuilder()
                    .requestPlay()
                    .setContentType("text/parameters")
                    .setContentLength("" + playBody.length)
                    .setUserAgent(Constant.MIME_TYPE_AUDIO == mode ? "HappyCast/Audio 1.0" : "MediaControl/1.0")
                    .setAuthorization(screenCode)
                    .setSessionId(sessionId)
                    .addClientHeader()
                    .setDeviceName(Build.MANUFACTURER + " " + Build.MODEL)
                    .setDeviceId(imei)
                    .setAppKey(Session.getInstance().appKey)
                    .setHid(Session.getInstance().getHID())
                    .setUid(Session.getInstance().getUID64())
                    .setPlatform("Android")
                    .build(true);
            LeLog.d(LOG_TAG, "protocol  : " + new String(playRequest));
            LeLog.d(LOG_TAG, "content  :  " + new String(playBody));
            requestManager.send(new ResultListener() {
                @Override
                public void onResult(String result) {
                    LeLog.d(LOG_TAG, "result-->" + result);
                    if (result.contains("200")) {
                        scheduleDurationQuery();
                        if (handler != null) {
                            handler.removeMessages(MSG_TIMEOUT);
                        }
                        reportPlaySuccess();
                    } else if (result.contains("401")) {
                        if (handler != null) {
                            handler.removeMessages(MSG_TIMEOUT);
                        }
                        if (playerListener != null) {
                            // The 401 challenge is read from the last response line. For example,
                            // Digest realm="AirPlay", nonce="ab12": the user is the text between
                            // the first '=' and the character before the first ',', which drops
                            // the closing quote, so "AirPlay"; the nonce is the text after the
                            // next '=', so "ab12". Quotes are stripped from both values. A line
                            // without '=' before ',' is only logged; the error is still reported.
                            String[] info = result.split("\r\n");
                            if (info != null && info.length > 0) {
                                String authenticate = info[info.length - 1];
                                if (!TextUtils.isEmpty(authenticate)) {
                                    try {
                                        int p1 = authenticate.indexOf("=");
                                        int p2 = authenticate.indexOf(",");
                                        String user = authenticate.substring(p1 + 1, p2 - 1).replace("\"", "");
                                        String nonce = authenticate.substring(p2 + 1);
                                        int p3 = nonce.indexOf("=");
                                        nonce = nonce.substring(p3 + 1).replace("\"", "");
                                        authUser = user;
                                        authNonce = nonce;
                                        authMethod = "POST";
                                        authUri = "/play";
                                        LeLog.d(LOG_TAG, "author  :  " + authenticate);
                                    } catch (Exception e) {
                                        LeLog.w(LOG_TAG, e);
                                    }
                                }
                            }
                            playerListener.onError(ILelinkPlayerListener.PUSH_ERROR_PLAY, ILelinkPlayerListener.NEED_SCREENCODE);
                        }
                    }
                }
            }, playRequest, playBody);
        }
    }

    /**
     * Queues the next position poll RETRY_INTERVAL (1000 ms) ahead, replacing any queued one so
     * only one poll is pending.
     */
    void scheduleDurationQuery() {
        if (handler != null) {
            LeLog.d(LOG_TAG, "get duration -->" + playing);
            handler.removeMessages(MSG_GET_DURATION);
            handler.sendEmptyMessageDelayed(MSG_GET_DURATION, RETRY_INTERVAL);
        }
    }

    @Override
    public void addVolume() {
        if (requestManager == null) {
            return;
        }
        byte[] requestBytes = new MessageBuilder()
                .requestVolumeUp()
                .setUserAgent("HappyCast3,1")
                .setContentLength("0")
                .setSessionId(APP_UUID)
                .build(true);
        requestManager.send(new ResultListener() {
            @Override
            public void onResult(String result) {
                LeLog.d(LOG_TAG, "result-->" + result);
                result.contains("200");
            }
        }, requestBytes);
    }

    @Override
    public void subVolume() {
        if (requestManager == null) {
            return;
        }
        byte[] requestBytes = new MessageBuilder()
                .requestVolumeDown()
                .setUserAgent("HappyCast3,1")
                .setContentLength("0")
                .setSessionId(APP_UUID)
                .build(true);
        requestManager.send(new ResultListener() {
            @Override
            public void onResult(String result) {
                LeLog.d(LOG_TAG, "result-->" + result);
                result.contains("200");
            }
        }, requestBytes);
    }

    @Override
    public void pause() {
        if (requestManager == null) {
            return;
        }
        if (playing) {
            handler.removeMessages(MSG_GET_DURATION);
            byte[] pauseBytes = new MessageBuilder()
                    .requestPause()
                    .setContentLength("0")
                    .setUserAgent("MediaControl/1.0")
                    .setSessionId(sessionId)
                    .build(true);
            requestManager.send(new ResultListener() {
                @Override
                public void onResult(String result) {
                    if (result.contains("200")) {
                        playing = false;
                        schedulePause();
                    } else {
                        reportError(2, ILelinkPlayerListener.PUSH_ERROR_PAUSE, ILelinkPlayerListener.PUSH_ERROR_NOT_RESPONSED);
                    }
                    LeLog.d(LOG_TAG, "result-->" + result);
                }
            }, pauseBytes);
        }
    }

    @Override
    public void resume() {
        if (requestManager == null) {
            return;
        }
        if (!playing) {
            byte[] resumeBytes = new MessageBuilder()
                    .requestResume()
                    .setContentLength("0")
                    .setUserAgent("MediaControl/1.0")
                    .setSessionId(sessionId)
                    .build(true);
            requestManager.send(new ResultListener() {
                @Override
                public void onResult(String result) {
                    if (result.contains("200")) {
                        playing = true;
                        schedulePlay();
                    } else {
                        reportError(2, ILelinkPlayerListener.PUSH_ERROR_RESUME, ILelinkPlayerListener.PUSH_ERROR_NOT_RESPONSED);
                    }
                    LeLog.d(LOG_TAG, "result-->" + result);
                    scheduleDurationQuery();
                }
            }, resumeBytes);
        }
    }

    @Override
    public synchronized void release() {
        super.release();
        stop();
        if (requestManager != null) {
            requestManager.close();
        }
        requestManager = null;
        playing = false;
        if (connection != null) {
            connection.close();
            connection = null;
        }
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
    }

    @Override
    public void sendDanmaku(DanmukuBean danmaku) {
        super.sendDanmaku(danmaku);
    }

    @Override
    public void sendDanmakuPacket(DanmukuBean danmaku) {
        if (danmaku == null)
            return;
        String danmakuStr = danmaku.toJson();
        byte[] danmakuBody = new MessageBuilder()
                .requestDanmaku()
                .setUserAgent("HappyCast3,1")
                .setSessionId(APP_UUID)
                .setContentLength("" + danmakuStr.getBytes().length)
                .setBody(danmakuStr)
                .build(true);
        String danmakuText = new MessageBuilder()
                .requestDanmaku()
                .setUserAgent("HappyCast3,1")
                .setSessionId(APP_UUID)
                .setContentLength("" + danmakuStr.getBytes().length)
                .setBody(danmakuStr)
                .buildString(true);
        LeLog.d(LOG_TAG, "DANMUKU --->" + danmakuText);
        requestManager.send(new ResultListener() {
            @Override
            public void onResult(String s) {
                LeLog.d(LOG_TAG, "DANMUKU --->" + s);
            }
        }, danmakuBody);
    }

    @Override
    public void seekTo(int position) {
        if (requestManager == null) {
            return;
        }
        handler.removeMessages(MSG_GET_DURATION);
        handler.removeMessages(MSG_SEEK);
        handler.sendMessageDelayed(Message.obtain(null, MSG_SEEK, position, 0), 300);
    }

    @Override
    public void setPlayerListener(ILelinkPlayerListener listener) {
        playerListener = listener;
    }

    @Override
    public void setVolume(int volume) {
        if (requestManager == null) {
            return;
        }

        String volumeBody = new MessageBuilder().requestSetVolume().setUserAgent("HappyCast3,1")
                .setSessionId(APP_UUID).setVolumeParam("1").setContentLength("0")
                .buildString(true);
        requestManager.send(new ResultListener() {
            @Override
            public void onResult(String result) {
                LeLog.d(LOG_TAG, "result-->" + result);
                result.contains("200");
            }
        }, String.format(volumeBody, "" + volume).getBytes());
    }

    @Override
    public void start() {
        sessionId = SourceDataReport.getInstance().getSessionId();
        LeLog.d("ssid", sessionId);
        mode = playerInfo.getType();
        Object sc = playerInfo.getOption(BrowseOptionNames.OPTION_SCREEN_CODE, null);
        if (sc != null) {
            screenCode = sc.toString();
        }
        if (connection != null) {
            connection.close();
        }
        requestManager.close();
        if (2 == mode) {
            dispatchMode();
        } else {
            requestManager.connect(serviceId, airPlayFlag, new ProtocolClient.ConnectCallback() {
                @Override
                public void onResult(String result) {
                    // If release has already cleared the handler, it has also nulled the
                    // connection, so the upgrade is skipped.
                    if (TextUtils.equals(result, "success")) {
                        if (handler != null) {
                            sendUpgradeEvent();
                        }
                    } else {
                        scheduleTimeout();
                    }
                }
            });
            validateMedia();
        }
    }

    /**
     * Closes the event connection and sends the reverse upgrade request over it, so every later
     * reply reaches responseCallback; the upgrade reply then triggers dispatchMode. A single ping
     * is posted 500 ms later.
     */
    private void sendUpgradeEvent() {
        connection.close();
        byte[] upgradeBytes = new MessageBuilder()
                .requestReverse()
                .setUpgrade("PTTH/1.0")
                .setConnection("Upgrade")
                .setPurpose("event")
                .setContentLength("0")
                .setUserAgent("MediaControl/1.0")
                .setSessionId(sessionId)
                .build(true);
        connection.send(responseCallback, upgradeBytes);
        if (handler != null) {
            handler.removeMessages(MSG_PING);
            handler.sendEmptyMessageDelayed(MSG_PING, 500);
        }
    }

    @Override
    public void stop() {
        if (mirroring) {
            stopMirroring();
        } else {
            playing = false;
            LeLog.d(LOG_TAG, "stop00---");
            if (requestManager != null) {
                try {
                    if (connection != null) {
                        connection.close();
                    }
                    if (handler != null) {
                        handler.removeMessages(MSG_GET_DURATION);
                    }
                    byte[] stopByte = new MessageBuilder()
                            .requestStop()
                            .setContentLength("0")
                            .setUserAgent("MediaControl/1.0")
                            .setSessionId(sessionId)
                            .build(true);
                    requestManager.send(new ResultListener() {
                        @Override
                        public void onResult(String content) {
                            LeLog.d(LOG_TAG, "stop result-->" + content);
                            if (playerListener != null) {
                                playerListener.onStop();
                            }
                        }
                    }, stopByte);
                } catch (Exception e) {
                    LeLog.w(LOG_TAG, e);
                }
            }
        }
    }

    /**
     * The flag is cleared before the manager check, so stop and dispatchMode stop treating the
     * session as mirroring even when the manager is null.
     */
    private void stopMirroring() {
        mirroring = false;
        if (mirrorManager != null) {
            mirrorManager.stopMirror();
        }
    }

    /**
     * Loads the picture in doInBackground and uploads it from onPostExecute on the main thread;
     * md5 is set during loading and read during upload.
     */
    private class PhotoUploadTask extends AsyncTask<String, Void, byte[]> {
        private String md5;

        /**
         * The URL is used only when there is no local path and a URL is given; otherwise the local
         * file is scaled to the screen size and hashed. A null bitmap reports a missing-file error
         * and returns null, which uploadPhoto then skips. The result is a quality-90 JPEG, and the
         * bitmap is recycled after encoding.
         */
        protected byte[] prepareImage(String... strings) {
            Bitmap reduceBitmap = null;
            if (TextUtils.isEmpty(playerInfo.getLocalPath())
                    && !TextUtils.isEmpty(playerInfo.getUrl())) {
                reduceBitmap = getNetPictureData(playerInfo.getUrl());
            } else {
                String localPath = playerInfo.getLocalPath();
                reduceBitmap = PictureUtil.compressBitmap(localPath, ScreenUtil.getScreenWidth(appContext),
                        ScreenUtil.getScreenHeight(appContext));
                md5 = HapplayUtils.getFileMD5(localPath);
            }
            if (reduceBitmap == null) {
                reportError(0, ILelinkPlayerListener.PUSH_ERROR_INIT, ILelinkPlayerListener.PUSH_ERRROR_FILE_NOT_EXISTED);
                return null;
            }
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            reduceBitmap.compress(Bitmap.CompressFormat.JPEG, 90, outputStream);
            byte[] bytes = outputStream.toByteArray();
            long t1 = System.currentTimeMillis();
            LeLog.d(LOG_TAG, System.currentTimeMillis() - t1 + " md5 :" + md5);
            if (reduceBitmap != null) {
                reduceBitmap.recycle();
            }
            return bytes;
        }

        @Override
        protected byte[] doInBackground(String... strings) {
            return prepareImage(strings);
        }

        /**
         * Returns null when the URL is malformed, the read fails, or the bytes are not a decodable
         * image, since decodeByteArray then gives null; md5 is computed from the same downloaded
         * bytes.
         */
        public Bitmap getNetPictureData(String path) {
            URL url = null;
            try {
                url = new URL(path);
                InputStream inputStream = url.openStream();
                // Read whole first: decoding would consume the stream before the MD5 sees it.
                ByteArrayOutputStream data = new ByteArrayOutputStream();
                byte[] chunk = new byte[8192];
                int n;
                while ((n = inputStream.read(chunk)) != -1) {
                    data.write(chunk, 0, n);
                }
                byte[] bytes = data.toByteArray();
                Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                md5 = HapplayUtils.getStreamMD5(new ByteArrayInputStream(bytes));
                inputStream.close();
                return bitmap;
            } catch (MalformedURLException e) {
                LeLog.w(LOG_TAG, e);
            } catch (IOException e) {
                LeLog.w(LOG_TAG, e);
            }
            return null;
        }

        /**
         * The timeout is armed first, so a null image or a reply other than 200 ends in a
         * no-response report after 3000 ms, unless schedulePlay clears it. A non-empty screen code
         * is turned into a digest from the stored 401 fields, with authUser passed in both of the
         * first two arguments.
         */
        protected void uploadPhoto(byte[] image) {
            scheduleTimeout();
            if (image != null && requestManager != null) {
                if (!TextUtils.isEmpty(screenCode)) {
                    screenCode = HapplayUtils.makeAuthorization(authUser, authUser, authNonce, screenCode, authMethod, authUri);
                } else {
                    screenCode = null;
                }
                byte[] photoRequest = new MessageBuilder()
                        .requestPhoto()
                        .setUserAgent("MediaControl/1.0")
                        .setContentLength("" + image.length)
                        .setAuthorization(screenCode)
                        .setMd5(md5)
                        .addClientHeader()
                        .setDeviceName(Build.MANUFACTURER + " " + Build.MODEL)
                        .setDeviceId(imei)
                        .setPushUri(Session.getInstance().getPushUri())
                        .setAppKey(Session.getInstance().appKey)
                        .setHid(Session.getInstance().getHID())
                        .setUid(Session.getInstance().getUID64())
                        .setSessionId(sessionId)
                        .build(true);
                requestManager.send(new ResultListener() {
                    @Override
                    public void onResult(String content) {
                        if (content.contains("200")) {
                            schedulePlay();
                        } else if (content.contains("401")) {
                            if (playerListener != null) {
                                // Same challenge parsing as the play request's 401 handling, but
                                // it records PUT and /photo, so the next upload's digest matches
                                // this request.
                                String[] info = content.split("\r\n");
                                if (info != null && info.length > 0) {
                                    String authenticate = info[info.length - 1];
                                    if (!TextUtils.isEmpty(authenticate)) {
                                        try {
                                            int p1 = authenticate.indexOf("=");
                                            int p2 = authenticate.indexOf(",");
                                            String user = authenticate.substring(p1 + 1, p2 - 1).replace("\"", "");
                                            String nonce = authenticate.substring(p2 + 1);
                                            int p3 = nonce.indexOf("=");
                                            nonce = nonce.substring(p3 + 1).replace("\"", "");
                                            authUser = user;
                                            authNonce = nonce;
                                            authMethod = "PUT";
                                            authUri = "/photo";
                                            LeLog.d(LOG_TAG, "author  :  " + authenticate);
                                        } catch (Exception e) {
                                            LeLog.w(LOG_TAG, e);
                                        }
                                    }
                                }
                                playerListener.onError(ILelinkPlayerListener.PUSH_ERROR_PLAY, ILelinkPlayerListener.NEED_SCREENCODE);
                            }
                        }
                    }
                }, photoRequest, image);
            }
            // Drops the reference to the finished task before the base AsyncTask hook, which does
            // nothing.
            photoTask = null;
            super.onPostExecute(image);
        }

        @Override
        protected void onPostExecute(byte[] result) {
            uploadPhoto(result);
        }
    }
}
