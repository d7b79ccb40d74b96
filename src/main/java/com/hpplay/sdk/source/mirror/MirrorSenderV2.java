package com.hpplay.sdk.source.mirror;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;
import com.dd.plist.NSObject;
import com.hpplay.common.utils.DeviceUtil;
import com.hpplay.common.utils.LeLog;
import com.hpplay.sdk.source.api.ILelinkPlayerListener;
import com.hpplay.sdk.source.browse.info.BrowserInfo;
import com.hpplay.sdk.source.protocol.ParamBuilder;
import com.hpplay.sdk.source.protocol.ProtocolClient;
import com.hpplay.sdk.source.protocol.RequestBuilder;

import java.io.UnsupportedEncodingException;
import java.util.UUID;

/**
 * Mirror session with a Lelink v2 receiver, set up over a control connection to its "lelinkport"
 * (with the screen code when the receiver asks for one): "GET /mirror/info" gives the receiver's
 * display size (211012 on failure), "POST /mirror/setup" sends the capture size, the audio mode
 * and this session's AES key strings and gets the stream and audio ports and whether to encrypt
 * (211022; no stream port 211011), the stream connection is opened (211011) and
 * "POST /mirror/record" starts the picture (211023). The stream carries only the 128-byte packets;
 * IDR frames are partly encrypted when the receiver asked for it. The control connection stays
 * open for the session.
 */
public class MirrorSenderV2 implements MirrorSession {
    private static final String TAG = "MirrorSenderV2";
    private static final double FRAME_RATE = 30;
    private static final int LATENCY_MS = 90;
    private static final String FALLBACK_DEVICE_ID = "02:00:00:00:00:00";

    private final Context context;
    private final BrowserInfo browserInfo;
    private final int width;
    private final int height;
    private final String screenCode;
    private final int mirrorAudio;
    private final String uri;
    private final String sessionId = UUID.randomUUID().toString().toUpperCase();
    private final String aesKey = UUID.randomUUID().toString();
    private final String aesIv = UUID.randomUUID().toString();
    private final ProtocolClient controlClient = new ProtocolClient();
    private final ProtocolClient streamClient = new ProtocolClient();
    private String deviceId;
    private int screenWidth;
    private int screenHeight;
    private int audioPort;
    private boolean encrypt;
    private int mode;
    private volatile int state = STATE_STOPPED;
    private volatile boolean ready;
    private volatile boolean released;

    public MirrorSenderV2(Context context, BrowserInfo browserInfo, int width, int height, String uri) {
        this(context, browserInfo, width, height, null, 0, uri);
    }

    /**
     * @param mirrorAudio the receiver's audio mode ("atv": 0, 1 or 2), passed on in the set-up
     */
    public MirrorSenderV2(Context context, BrowserInfo browserInfo, int width, int height, String screenCode,
                          int mirrorAudio, String uri) {
        this.context = context;
        this.browserInfo = browserInfo;
        this.width = width;
        this.height = height;
        this.screenCode = screenCode;
        this.mirrorAudio = mirrorAudio;
        this.uri = uri;
    }

    /**
     * Blocking set-up, run off the main thread by MirrorController. Returns 0 when the receiver has
     * started the session, else the 2110xx sub code of the step that failed.
     */
    public int connect() {
        deviceId = DeviceUtil.getMac(context);
        if (TextUtils.isEmpty(deviceId)) {
            deviceId = FALLBACK_DEVICE_ID;
        }
        String ip = browserInfo.getIp();
        int port = MirrorSenderV1.parsePort(browserInfo.getExtras().get("lelinkport"), browserInfo.getPort());
        String result = MirrorSenderV1.connectSync(controlClient, ip, port, sessionId,
                TextUtils.isEmpty(screenCode) ? null : screenCode);
        if (!ProtocolClient.RESULT_SUCCESS.equals(result)) {
            return MirrorSenderV1.refusal(result, ILelinkPlayerListener.MIRROR_ERROR_GET_INFO);
        }

        NSDictionary info = MirrorSenderV1.parsePlist(MirrorSenderV1.sendSync(controlClient,
                buildRequest(new RequestBuilder().mirrorInfo(), 0)));
        if (info == null) {
            return ILelinkPlayerListener.MIRROR_ERROR_GET_INFO;
        }
        screenWidth = MirrorSenderV1.intValue(info, "width", Math.max(width, height));
        screenHeight = MirrorSenderV1.intValue(info, "height", Math.min(width, height));

        byte[] body = toBytes(new ParamBuilder()
                .putInt("width", getWidth())
                .putInt("height", getHeight())
                .putInt("fps", (int) FRAME_RATE)
                .putInt("audioMode", mirrorAudio)
                .put("deviceId", deviceId)
                .put("deviceName", Build.MODEL)
                .put("aeskey", aesKey)
                .put("aesiv", aesIv)
                .build());
        NSDictionary setup = MirrorSenderV1.parsePlist(MirrorSenderV1.sendSync(controlClient,
                buildRequest(new RequestBuilder().mirrorSetup(), body.length), body));
        if (setup == null) {
            return ILelinkPlayerListener.MIRROR_ERROR_SETUP;
        }
        int streamPort = MirrorSenderV1.intValue(setup, "dataPort", 0);
        audioPort = MirrorSenderV1.intValue(setup, "audioPort", 0);
        NSObject encryptValue = setup.objectForKey("encrypt");
        encrypt = encryptValue instanceof NSNumber && ((NSNumber) encryptValue).boolValue();
        LeLog.i(TAG, "receiver " + screenWidth + "x" + screenHeight + " stream port " + streamPort
                + " audio port " + audioPort + " encrypt " + encrypt);
        if (streamPort <= 0) {
            return ILelinkPlayerListener.MIRROR_ERROR_GET_PORT;
        }
        if (encrypt) {
            AesUtils.initCipher(aesIv, aesKey);
        }
        result = MirrorSenderV1.connectSync(streamClient, ip, streamPort, null, null);
        if (!ProtocolClient.RESULT_SUCCESS.equals(result)) {
            return ILelinkPlayerListener.MIRROR_ERROR_GET_PORT;
        }

        String record = MirrorSenderV1.sendSync(controlClient, buildRequest(new RequestBuilder().mirrorRecord(), 0));
        if (record == null || !record.startsWith("HTTP/1.1 200")) {
            LeLog.w(TAG, "record reply " + record);
            return ILelinkPlayerListener.MIRROR_ERROR_RECORD;
        }
        if (released) {
            controlClient.close();
            streamClient.close();
            return ILelinkPlayerListener.MIRROR_ERROR_PREPARE;
        }
        ready = true;
        return 0;
    }

    private byte[] buildRequest(RequestBuilder builder, int contentLength) {
        return builder.defaultHeaders()
                .userAgent("HappyCast5,0/500.0")
                .contentType("application/plist+xml")
                .deviceId("0x" + deviceId.replace(":", ""))
                .sessionId(sessionId)
                .contentLength("" + contentLength)
                .buildBytes(true);
    }

    private static byte[] toBytes(String text) {
        try {
            return text.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            return text.getBytes();
        }
    }

    /**
     * Mode 2 is landscape and 1 portrait (MirrorController.setOrientation); it orients the
     * capture size returned by getWidth and getHeight.
     */
    @Override
    public void setMirrorMode(int mode) {
        this.mode = mode;
    }

    @Override
    public boolean isStarted() {
        return state == STATE_STARTED;
    }

    @Override
    public int getState() {
        return state;
    }

    @Override
    public void setState(int state) {
        this.state = state;
    }

    @Override
    public boolean isPaused() {
        return state == STATE_PAUSED;
    }

    @Override
    public boolean isMuted() {
        return audioPort <= 0;
    }

    @Override
    public boolean isRunning() {
        return state == STATE_STARTED && streamClient.isConnected();
    }

    @Override
    public boolean isReady() {
        return ready;
    }

    @Override
    public boolean isFullScreen() {
        return true;
    }

    /**
     * True while the capture size is turned from the size the session was made with.
     */
    @Override
    public boolean isRotated() {
        return getWidth() != width;
    }

    @Override
    public boolean isAudioEnabled() {
        return audioPort > 0;
    }

    @Override
    public boolean isVideoEnabled() {
        return true;
    }

    /**
     * Whether the stream is encrypted, as the receiver asked in its set-up reply.
     */
    @Override
    public boolean isRecording() {
        return encrypt;
    }

    @Override
    public String getDeviceName() {
        return browserInfo.getName();
    }

    @Override
    public double getFrameRate() {
        return FRAME_RATE;
    }

    @Override
    public int getWidth() {
        if (mode == 2) {
            return Math.max(width, height);
        }
        return mode == 1 ? Math.min(width, height) : width;
    }

    @Override
    public int getHeight() {
        if (mode == 2) {
            return Math.min(width, height);
        }
        return mode == 1 ? Math.max(width, height) : height;
    }

    /**
     * The bitrate belongs to MirrorController's encoder; the session does not hold one.
     */
    @Override
    public int getBitrate() {
        return 0;
    }

    /**
     * The receiver's audio (RTP) port from the set-up reply, 0 when it takes no audio.
     */
    @Override
    public int getPort() {
        return audioPort;
    }

    @Override
    public String getSessionId() {
        return sessionId;
    }

    /**
     * The receiver's display width; MirrorVideoEncoder fits the picture into it.
     */
    @Override
    public int getVolume() {
        return screenWidth;
    }

    /**
     * The receiver's display height, the pair of getVolume.
     */
    @Override
    public int getBrightness() {
        return screenHeight;
    }

    /**
     * This device's id (its MAC address).
     */
    @Override
    public String getSourceUrl() {
        return deviceId;
    }

    @Override
    public ProtocolClient getProtocolHandler() {
        return streamClient;
    }

    @Override
    public int getLatency() {
        return LATENCY_MS;
    }

    @Override
    public String getAddress() {
        return browserInfo.getIp();
    }

    @Override
    public Context getContext() {
        return context;
    }

    @Override
    public void release() {
        LeLog.i(TAG, "release " + uri);
        released = true;
        ready = false;
        state = STATE_STOPPED;
        controlClient.close();
        streamClient.close();
    }
}
