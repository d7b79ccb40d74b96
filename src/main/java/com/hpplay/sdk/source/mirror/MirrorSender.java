/*
 * Holds the state every mirror session shares, plus the blocking request helpers that its
 * subclasses' set-ups use. A subclass's connect first calls initDeviceId and then talks to the
 * receiver through connectSync and sendSync. Each of those waits up to 15 seconds on a latch for
 * the ProtocolClient callback. Replies become values through parsePlist, intValue and parsePort,
 * which fall back to defaults when a field is absent. The set-up fills screenWidth, screenHeight,
 * audioPort and ready, and the MirrorSession getters expose them; state and the orientation mode
 * are set through the public setters. release sets released so a set-up still running can notice
 * it, then closes the set-up connection before the stream connection.
 */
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
import com.hpplay.sdk.source.protocol.ProtocolClient;
import com.hpplay.sdk.source.protocol.ResultListener;

import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * What a mirror session with a Lelink receiver holds whatever its version: the capture size and
 * its orientation, the receiver's display size and audio port, the state, the stream connection
 * MirrorVideoEncoder writes to, and the blocking helpers the set-ups talk to the receiver with.
 * MirrorSenderV1 and MirrorSenderV2 each do their own set-up (connect) over their own set-up
 * connection.
 */
public abstract class MirrorSender implements MirrorSession {
    private static final String TAG = "MirrorSender";
    /**
     * Reported by getFrameRate and, cast to int, sent as the v2 set-up's fps.
     */
    static final double FRAME_RATE = 30;
    /**
     * The latency MirrorVideoEncoder announces in its info plist.
     */
    private static final int LATENCY_MS = 90;
    /**
     * How long connectSync and sendSync wait before returning whatever the callback stored, which
     * is null if it has not fired.
     */
    private static final long REPLY_TIMEOUT_MS = 15000;
    /**
     * Stands in when the device has no readable MAC; MirrorVideoEncoder parses the id as hex.
     */
    private static final String FALLBACK_DEVICE_ID = "02:00:00:00:00:00";

    protected final Context context;
    protected final BrowserInfo browserInfo;
    protected final int width;
    protected final int height;
    protected final String screenCode;
    private final String uri;
    /**
     * Made once per session as an upper-case random UUID; it is sent with each set-up connect and
     * request.
     */
    protected final String sessionId = UUID.randomUUID().toString().toUpperCase();
    /**
     * Opened last by each subclass's connect and closed by release.
     */
    protected final ProtocolClient streamClient = new ProtocolClient();
    protected String deviceId;
    protected int screenWidth;
    protected int screenHeight;
    protected int audioPort;
    private int mode;
    /**
     * Volatile so that isStarted, isPaused and isRunning see the latest setState or release write
     * from any thread.
     */
    private volatile int state = STATE_STOPPED;
    /**
     * Set only at the end of a successful connect and cleared by release.
     */
    protected volatile boolean ready;
    /**
     * connect checks this after its last blocking step, so a session released mid set-up closes
     * its connections and returns MIRROR_ERROR_PREPARE instead of becoming ready.
     */
    protected volatile boolean released;

    /**
     * width and height are the capture size as given; getWidth and getHeight reorient it by the
     * mode.
     */
    protected MirrorSender(Context context, BrowserInfo browserInfo, int width, int height, String screenCode, String uri) {
        this.context = context;
        this.browserInfo = browserInfo;
        this.width = width;
        this.height = height;
        this.screenCode = screenCode;
        this.uri = uri;
    }

    /**
     * The first step of each set-up: this device's id, its MAC address or the fallback.
     */
    protected void initDeviceId() {
        deviceId = DeviceUtil.getMac(context);
        // TextUtils.isEmpty covers both a null and an empty result from getMac.
        if (TextUtils.isEmpty(deviceId)) {
            deviceId = FALLBACK_DEVICE_ID;
        }
    }

    /**
     * Closes the connection the set-up talks over; release calls it before closing the stream.
     */
    protected abstract void closeSetUpClient();

    /**
     * Maps a set-up connect result to an error code: "603" gives NEED_SCREENCODE, "453" gives
     * GRAP_UNSUPPORTED, and anything else, including null after a timeout, gives otherwise.
     */
    static int refusal(String result, int otherwise) {
        if ("603".equals(result)) {
            return ILelinkPlayerListener.NEED_SCREENCODE;
        }
        if ("453".equals(result)) {
            return ILelinkPlayerListener.GRAP_UNSUPPORTED;
        }
        return otherwise;
    }

    /**
     * "7000" gives 7000, while "0", "-1", "abc" or null (parseInt throws) give otherwise.
     */
    static int parsePort(String value, int otherwise) {
        try {
            int port = Integer.parseInt(value);
            return port > 0 ? port : otherwise;
        } catch (Exception e) {
            return otherwise;
        }
    }

    /**
     * Only an NSNumber counts; a missing key or a value of another plist type, such as the string
     * "1920", gives otherwise.
     */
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
        // Both an HTTP/1.1 and an RTSP/1.0 status line are accepted; a null reply from a timed-out
        // wait is logged and gives null like any other non-200 reply.
        if (reply == null || !reply.startsWith("HTTP/1.1 200") && !reply.startsWith("RTSP/1.0 200")) {
            LeLog.w(TAG, "reply " + reply);
            return null;
        }
        try {
            // The whole reply is turned into UTF-8 bytes and passed to removeHeader, and what it
            // returns is parsed; a parse error or a top level that is not a dictionary gives null.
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
        // The one-element array lets the anonymous callback hand its result back to the waiting
        // thread.
        final String[] result = {null};
        final CountDownLatch latch = new CountDownLatch(1);
        client.connect(ip, port, sessionId, screenCode, new ProtocolClient.ConnectCallback() {
            @Override
            public void onResult(String r) {
                result[0] = r;
                latch.countDown();
            }
        });
        // Returns after the callback or after REPLY_TIMEOUT_MS, whichever comes first; on timeout
        // result[0] is still null, which callers treat as failure.
        await(latch);
        return result[0];
    }

    /**
     * Sends the parts through the client and, like connectSync, blocks for the reply string,
     * returning null when none arrives in time.
     */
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
            // The boolean that await returns is not used, since callers detect a timeout by the
            // null result; an interrupt is logged and the method returns at once.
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
        // Muted exactly when the set-up found no positive audio port, so it is the negation of
        // isAudioEnabled.
        return audioPort <= 0;
    }

    @Override
    public boolean isRunning() {
        // Started is not enough: the stream connection must also still be connected.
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
        // Example: a 720x1280 session in mode 2 has getWidth 1280, which differs from 720, so it
        // counts as rotated.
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
        // For a session made 1080x1920, mode 2 gives 1920x1080, mode 1 gives 1080x1920, and any
        // other mode, including the initial 0, keeps the construction size.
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
     * The receiver's audio (RTP) port (for v2 from the set-up reply), 0 when it takes no audio.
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
    public int getReceiverWidth() {
        return screenWidth;
    }

    /**
     * The receiver's display height, the pair of getReceiverWidth.
     */
    @Override
    public int getReceiverHeight() {
        return screenHeight;
    }

    /**
     * This device's id (its MAC address), which a v1 stream's info packet carries.
     */
    @Override
    public String getDeviceId() {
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
        // released is set before either connection is closed, so a set-up still in progress sees
        // it at its final check.
        released = true;
        ready = false;
        state = STATE_STOPPED;
        closeSetUpClient();
        streamClient.close();
    }
}
