/*
 * Starts screen mirroring to one Lelink receiver. connect stores the receiver's BrowserInfo and
 * setDataSource supplies the activity and quality levels; start then goes through
 * checkPermissionAndStart, which gates on API level and overlay permission before prepareMirror
 * copies the settings into MirrorManagerImpl and starts it. A second path, sendMirrorRequest,
 * opens a ProtocolClient connection and sends a header-only request. responseHandler stores the
 * receiver's "vv" version in the BrowserInfo extras and then runs the same permission check on the
 * main looper. Most of the other ILelinkPlayer methods do nothing or return false or null.
 */
package com.hpplay.sdk.source.mirror;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.TextUtils;

import com.dd.plist.NSDictionary;
import com.dd.plist.PropertyListFormatException;
import com.dd.plist.PropertyListParser;
import com.hpplay.common.utils.DeviceUtil;
import com.hpplay.common.utils.LeLog;
import com.hpplay.sdk.source.api.IConnectListener;
import com.hpplay.sdk.source.api.ILelinkPlayer;
import com.hpplay.sdk.source.api.ILelinkPlayerListener;
import com.hpplay.sdk.source.api.IRelevantInfoListener;
import com.hpplay.sdk.source.api.InteractiveAdListener;
import com.hpplay.sdk.source.api.LelinkPlayerInfo;
import com.hpplay.sdk.source.browse.api.AdInfo;
import com.hpplay.sdk.source.browse.api.LelinkServiceInfo;
import com.hpplay.sdk.source.browse.info.BrowserInfo;
import com.hpplay.sdk.source.common.cloud.SourceDataReport;
import com.hpplay.sdk.source.common.global.Constant;
import com.hpplay.sdk.source.common.utils.HapplayUtils;
import com.hpplay.sdk.source.protocol.ProtocolClient;
import com.hpplay.sdk.source.protocol.RequestBuilder;
import com.hpplay.sdk.source.protocol.ResultListener;

import java.io.IOException;
import java.text.ParseException;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public class LelinkMirrorPlayer implements ILelinkPlayer {
    private static final String tag = "LelinkMirrorPlayer";
    private Context context;
    private ILelinkPlayerListener playerListener;
    /**
     * Caches that overlay permission was granted. ScreenCastService.permissionKey is the same
     * string, and that service writes false to it when adding its overlay fails, so the next start
     * checks the permission again.
     */
    public static final String hasWindowPermissKey = "key_has_window_permiss";
    private boolean hasWindowPermission;
    /**
     * Request code handed to startActivityForResult for the overlay settings screen, so the
     * activity can recognise that result in onActivityResult.
     */
    private static final int overlayRequestCode = 1234;//判断requestCode
    private SharedPreferences preferences;
    /**
     * One client is reused for every request; it is closed before each connect and again as soon
     * as a response arrives.
     */
    private ProtocolClient requestClient = new ProtocolClient();
    private MirrorManagerImpl mirrorManager;
    private String sessionId;
    private BrowserInfo browserInfo;
    private LelinkPlayerInfo playerInfo;
    private Handler mainHandler;
    /**
     * Closes the connection first, then treats any non-empty response containing the text "200" as
     * success. Whatever parseVersionCode returns, including "", is stored as "vv". The permission
     * check is posted to the main looper so that the activity and fragment work always runs on the
     * main thread, whatever thread delivers the response.
     */
    ResultListener responseHandler = new ResultListener() {
        @Override
        public void onResult(String response) {
            requestClient.close();
            LeLog.i(tag, "--->" + response);
            if (!TextUtils.isEmpty(response) && response.contains("200")) {
                String vv = parseVersionCode(response.getBytes());
                LeLog.i(tag, "vv =================--->" + vv);
                // ScreenCastService.startCapture reads this value: "2" selects MirrorSenderV2, and
                // anything else selects MirrorSenderV1.
                browserInfo.getExtras().put("vv", vv);
            }
            if (mainHandler != null) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        checkPermissionAndStart();
                    }
                });
            }
        }
    };

    /**
     * mirrorManager is created here, so setPlayerListener and stop can use it without waiting for
     * connect or start.
     */
    public LelinkMirrorPlayer(Context context) {
        this.context = context;
        mainHandler = new Handler(context.getMainLooper());
        mirrorManager = new MirrorManagerImpl(context);
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        LeLog.i(tag, "LelinkMirrorPlayer");
    }

    /**
     * Reports the failure with extra as the status text, using a newly created mirror uri, and
     * then passes both codes to the listener if one is set.
     */
    private void notifyError(int what, int extra) {
        SourceDataReport.getInstance().onMirrorSend(sessionId, SourceDataReport.createMirrorUri(),
                Constant.LINK_TYPE_LELINK, SourceDataReport.STATUS_FAILURE, String.valueOf(extra), null);
        if (playerListener != null) {
            playerListener.onError(what, extra);
        }
    }

    /**
     * Drops any earlier connection before connecting to the receiver's ip and port. Only the exact
     * result "success" sends the request; any other result sends nothing and reports no error.
     */
    private void sendMirrorRequest() {
        requestClient.close();
        requestClient.connect(browserInfo.getIp(), browserInfo.getPort(), new ProtocolClient.ConnectCallback() {
            @Override
            public void onResult(String result) {
                if (TextUtils.equals(result, "success")) {
                    String request = buildMirrorRequest(new RequestBuilder().init(), 0);
                    LeLog.d(tag, "--->" + request);
                    requestClient.send(responseHandler, new byte[][]{request.getBytes()});
                }
            }
        });
    }

    /**
     * contentLength is written as the Content-Length, so a request built with 0 carries headers
     * only.
     */
    String buildMirrorRequest(RequestBuilder builder, int contentLength) {
        // The device id is "0x" followed by the MAC address without colons, and the session id is
        // the one that start last read.
        return builder.defaultHeaders().userAgent("HappyCast5,0/500.0")
                .deviceId("0x" + DeviceUtil.getMacNoneColon(context))
                .sessionId(sessionId)
                .contentType("application/octet-stream")
                .contentLength("" + contentLength)
                .build(true);
    }

    /**
     * Decodes the bytes with the platform charset, strips the headers, and parses the rest as a
     * property-list dictionary. It returns the "vv" entry as text, or "" when the key is absent or
     * one of the caught parse exceptions occurs.
     */
    public String parseVersionCode(byte[] b) {
        String vv = "";
        String result = new String(b);
        LeLog.i(tag, result);
        byte[] body = HapplayUtils.removeHeader(result.getBytes());
        try {
            NSDictionary dic = (NSDictionary) PropertyListParser.parse(body);
            if (dic != null && dic.containsKey("vv")) {
                vv = dic.get("vv").toString();
                return vv;//获取投射协议版本号
            }
        } catch (IOException e) {
            LeLog.w(tag, e);
        } catch (PropertyListFormatException e) {
            LeLog.w(tag, e);
        } catch (ParseException e) {
            LeLog.w(tag, e);
        } catch (ParserConfigurationException e) {
            LeLog.w(tag, e);
        } catch (SAXException e) {
            LeLog.w(tag, e);
        }
        return vv;
    }

    /**
     * The setters must run before startMirror, because MirrorManagerImpl copies its fields into
     * the permission fragment during startMirror. Later changes wait for the next start.
     * playerInfo must be non-null here, since it is dereferenced right away.
     */
    public void prepareMirror() {
        if (mirrorManager != null) {
            mirrorManager.setAudioEnable(playerInfo.isMirrorAudioEnable());
            mirrorManager.setResolutionLevel(playerInfo.getResolutionLevel());
            mirrorManager.setBitrateLevel(playerInfo.getBitRateLevel());
            mirrorManager.setSessionId(sessionId);
            mirrorManager.setUri(SourceDataReport.createMirrorUri());
            mirrorManager.startMirror(playerInfo.getActivity(), browserInfo);//开始投射
        } else {
            LeLog.w(tag, "prepareMirror error,LelinkMirrorManager is null");
            notifyError(ILelinkPlayerListener.MIRROR_ERROR_INIT, ILelinkPlayerListener.MIRROR_ERROR_UNSUPPORTED);
        }
    }

    /**
     * Below API 21 it only reports MIRROR_ERROR_UNSUPPORTED. On API 21–22 it starts directly,
     * because runtime overlay permission does not exist there. On API 23 and later it starts when
     * the cached flag is set or canDrawOverlays is true. Otherwise it opens the overlay settings
     * screen and does not start in this call.
     */
    void checkPermissionAndStart() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            notifyError(ILelinkPlayerListener.MIRROR_ERROR_INIT, ILelinkPlayerListener.MIRROR_ERROR_UNSUPPORTED);
            return;
        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            prepareMirror();
        } else {
            // The cached flag is checked before canDrawOverlays. While it stays true, a revoked
            // permission is only noticed after ScreenCastService fails to add its overlay and
            // clears the flag.
            hasWindowPermission = preferences.getBoolean(hasWindowPermissKey, false);
            if (!hasWindowPermission) {
                if (!Settings.canDrawOverlays(playerInfo.getActivity())) {
                    try {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                                Uri.parse("package:" + playerInfo.getActivity().getPackageName()));
                        playerInfo.getActivity().startActivityForResult(intent, overlayRequestCode);
                    } catch (Exception e) {
                        LeLog.w(tag, e);
                        // If the settings screen cannot be opened, mirroring starts anyway rather
                        // than stalling.
                        prepareMirror();
                    }
                } else {
                    // commit writes synchronously, so the flag is on disk before mirroring begins.
                    preferences.edit().putBoolean(hasWindowPermissKey, true).commit();
                    prepareMirror();
                }
            } else {
                prepareMirror();
            }
        }
    }

    @Override
    public void setDataSource(LelinkPlayerInfo lelinkPlayerInfo) {
        // start returns silently while this is null, so it must be set first.
        this.playerInfo = lelinkPlayerInfo;
    }

    @Override
    public void setPlayerListener(ILelinkPlayerListener playerListener) {
        this.playerListener = playerListener;
        // Also passed to the manager, so errors raised from the permission fragment reach the same
        // listener.
        mirrorManager.setPlayerListener(playerListener);
    }

    @Override
    public void start() {
        sessionId = SourceDataReport.getInstance().getSessionId();
        // A missing data source, activity or connected device ends start with no callback, so the
        // listener gets no error in that case.
        if (playerInfo == null || playerInfo.getActivity() == null || browserInfo == null) {
            return;
        }

        sessionId = SourceDataReport.getInstance().getSessionId();
        checkPermissionAndStart();
    }

    @Override
    public void stop() {
        if (mirrorManager != null) {
            mirrorManager.stopMirror();
        }
    }

    @Override
    public void pause() {

    }

    @Override
    public void resume() {

    }

    @Override
    public void release() {

    }

    @Override
    public void seekTo(int seekTo) {

    }

    @Override
    public void setRelevantInfoListener(IRelevantInfoListener relevantInfoListener) {

    }

    @Override
    public void sendRelevantInfo(int infoID, Object... relevant) {

    }

    /**
     * Returns null rather than an empty list, so callers must check for null.
     */
    @Override
    public List<LelinkServiceInfo> getConnectLelinkServiceInfos() {
        return null;
    }

    @Override
    public void setInteractiveAdListener(InteractiveAdListener interactiveAdListener) {

    }

    @Override
    public void onAdShow(AdInfo adInfo, int type) {

    }

    @Override
    public void onAdClosed(AdInfo adInfo, int reason, int position) {

    }

    @Override
    public void connect(LelinkServiceInfo lelinkServiceInfo) {
        if (lelinkServiceInfo != null) {
            // Takes the Lelink entry, or null when the device has none. A null argument keeps the
            // previous device.
            browserInfo = lelinkServiceInfo.getBrowserInfos().get(BrowserInfo.TYPE_LELINK);
        }
    }

    @Override
    public boolean disConnect(LelinkServiceInfo lelinkServiceInfo) {
        // browserInfo is left set, so a later start still targets the last connected device.
        return false;
    }

    @Override
    public boolean isSupportDanmuku() {
        return false;
    }


    @Override
    public void setConnectListener(IConnectListener connectListener) {

    }

    @Override
    public boolean canPlayLocalVideo(LelinkServiceInfo info) {
        return false;
    }

    @Override
    public boolean canPlayLocalAudio(LelinkServiceInfo info) {
        return false;
    }

    @Override
    public boolean canPlayLocalPhoto(LelinkServiceInfo info) {
        return false;
    }

    @Override
    public boolean canPlayOnlieVideo(LelinkServiceInfo info) {
        return false;
    }

    @Override
    public boolean canPlayOnlieAudio(LelinkServiceInfo info) {
        return false;
    }

    @Override
    public boolean canPlayOnliePhoto(LelinkServiceInfo info) {
        return false;
    }

    @Override
    public boolean canPlayScreen(LelinkServiceInfo info) {
        return false;
    }

    @Override
    public void setVolume(int volume) {

    }

    @Override
    public void addVolume() {

    }

    @Override
    public void subVolume() {

    }
}
