package com.hpplay.sdk.source.mirror;

import android.content.Context;
import android.text.TextUtils;

import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;
import com.dd.plist.NSObject;
import com.dd.plist.PropertyListParser;
import com.hpplay.common.utils.DeviceUtil;
import com.hpplay.common.utils.LeLog;
import com.hpplay.sdk.source.api.ILelinkPlayerListener;
import com.hpplay.sdk.source.browse.info.BrowserInfo;
import com.hpplay.sdk.source.common.utils.HapplayUtils;
import com.hpplay.sdk.source.protocol.MessageBuilder;
import com.hpplay.sdk.source.protocol.ProtocolClient;
import com.hpplay.sdk.source.protocol.ResultListener;

import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Mirror session with a Lelink v1 receiver. The set-up asks the receiver's "airplay" port for
 * "GET /stream.xml" (its display size and the stream port, 7100 when it names none), then opens
 * the stream connection, on which MirrorVideoEncoder first writes the "POST /stream" info header
 * and then the 128-byte packets. Audio goes as RTP to the receiver's "raop" port. A v1 session is
 * never encrypted.
 */
public class MirrorSenderV1 implements MirrorSession {
    private static final String TAG = "MirrorSenderV1";
    private static final int DEFAULT_STREAM_PORT = 7100;
    private static final double FRAME_RATE = 30;
    /**
     * The latency MirrorVideoEncoder announces in its info plist.
     */
    private static final int LATENCY_MS = 90;
    private static final long REPLY_TIMEOUT_MS = 15000;
    /**
     * Stands in when the device has no readable MAC; MirrorVideoEncoder parses the id as hex.
     */
    private static final String FALLBACK_DEVICE_ID = "02:00:00:00:00:00";

    private final Context context;
    private final BrowserInfo browserInfo;
    private final int width;
    private final int height;
    private final String screenCode;
    private final String uri;
    private final String sessionId = UUID.randomUUID().toString().toUpperCase();
    private final ProtocolClient infoClient = new ProtocolClient();
    private final ProtocolClient streamClient = new ProtocolClient();
    private String deviceId;
    private int screenWidth;
    private int screenHeight;
    private int audioPort;
    private int mode;
    private volatile int state = STATE_STOPPED;
    private volatile boolean ready;
    private volatile boolean released;

    public MirrorSenderV1(Context context, BrowserInfo browserInfo, int width, int height, String screenCode, String uri) {
        this.context = context;
        this.browserInfo = browserInfo;
        this.width = width;
        this.height = height;
        this.screenCode = screenCode;
        this.uri = uri;
    }

    /**
     * Blocking set-up, run off the main thread by MirrorController. Returns 0 when the stream
     * connection is open, else the 2110xx sub code of the step that failed.
     */
    public int connect() {
        deviceId = DeviceUtil.getMac(context);
        if (TextUtils.isEmpty(deviceId)) {
            deviceId = FALLBACK_DEVICE_ID;
        }
        String ip = browserInfo.getIp();
        int port = parsePort(browserInfo.getExtras().get("airplay"), browserInfo.getPort());
        String result = connectSync(infoClient, ip, port, sessionId, TextUtils.isEmpty(screenCode) ? null : screenCode);
        if (!ProtocolClient.RESULT_SUCCESS.equals(result)) {
            return refusal(result, ILelinkPlayerListener.MIRROR_ERROR_GET_INFO);
        }
        byte[] request = new MessageBuilder().requestStreamInfo()
                .defaultHeaders()
                .setUserAgent("AirPlay/150.33")
                .setDeviceId(deviceId)
                .setSessionId(sessionId)
                .setContentLength("0")
                .build(true);
        NSDictionary info = parsePlist(sendSync(infoClient, request));
        infoClient.close();
        if (info == null) {
            return ILelinkPlayerListener.MIRROR_ERROR_GET_INFO;
        }
        screenWidth = intValue(info, "width", Math.max(width, height));
        screenHeight = intValue(info, "height", Math.min(width, height));
        int streamPort = intValue(info, "dataPort", DEFAULT_STREAM_PORT);
        LeLog.i(TAG, "receiver " + screenWidth + "x" + screenHeight + " stream port " + streamPort);
        result = connectSync(streamClient, ip, streamPort, null, null);
        if (!ProtocolClient.RESULT_SUCCESS.equals(result)) {
            return ILelinkPlayerListener.MIRROR_ERROR_GET_PORT;
        }
        audioPort = parsePort(browserInfo.getExtras().get("raop"), 0);
        if (released) {
            streamClient.close();
            return ILelinkPlayerListener.MIRROR_ERROR_PREPARE;
        }
        ready = true;
        return 0;
    }

    static int refusal(String result, int otherwise) {
        if ("603".equals(result)) {
            return ILelinkPlayerListener.NEED_SCREENCODE;
        }
        if ("453".equals(result)) {
            return ILelinkPlayerListener.GRAP_UNSUPPORTED;
        }
        return otherwise;
    }

    static int parsePort(String value, int otherwise) {
        try {
            int port = Integer.parseInt(value);
            return port > 0 ? port : otherwise;
        } catch (Exception e) {
            return otherwise;
        }
    }

    static int intValue(NSDictionary dict, String key, int otherwise) {
        NSObject value = dict.objectForKey(key);
        if (value instanceof NSNumber) {
            return ((NSNumber) value).intValue();
        }
        return otherwise;
    }

    /**
     * The plist body of a 200 reply, or null for any other reply.
     */
    static NSDictionary parsePlist(String reply) {
        if (reply == null || !reply.startsWith("HTTP/1.1 200") && !reply.startsWith("RTSP/1.0 200")) {
            LeLog.w(TAG, "reply " + reply);
            return null;
        }
        try {
            NSObject body = PropertyListParser.parse(HapplayUtils.removeHeader(reply.getBytes("UTF-8")));
            return body instanceof NSDictionary ? (NSDictionary) body : null;
        } catch (Exception e) {
            LeLog.w(TAG, e);
            return null;
        }
    }

    /**
     * With a screen code, the receiver checks it (and the session id) before answering "success".
     */
    static String connectSync(ProtocolClient client, String ip, int port, String sessionId, String screenCode) {
        final String[] result = {null};
        final CountDownLatch latch = new CountDownLatch(1);
        client.connect(ip, port, sessionId, screenCode, new ProtocolClient.ConnectCallback() {
            @Override
            public void onResult(String r) {
                result[0] = r;
                latch.countDown();
            }
        });
        await(latch);
        return result[0];
    }

    static String sendSync(ProtocolClient client, byte[]... parts) {
        final String[] result = {null};
        final CountDownLatch latch = new CountDownLatch(1);
        client.send(new ResultListener() {
            @Override
            public void onResult(String r) {
                result[0] = r;
                latch.countDown();
            }
        }, parts);
        await(latch);
        return result[0];
    }

    private static void await(CountDownLatch latch) {
        try {
            latch.await(REPLY_TIMEOUT_MS, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            LeLog.w(TAG, e);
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
     * Whether the stream is encrypted; never for v1.
     */
    @Override
    public boolean isRecording() {
        return false;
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
     * The receiver's audio (RTP) port, 0 when it takes no audio.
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
     * This device's id (its MAC address), which the stream's info packet carries.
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
        infoClient.close();
        streamClient.close();
    }
}
