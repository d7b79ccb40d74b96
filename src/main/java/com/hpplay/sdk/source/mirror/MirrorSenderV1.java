/*
 * Sets up a v1 mirror session in one blocking pass over two connections. infoClient is used only
 * to fetch the receiver's display size and stream port and is closed straight after. The inherited
 * stream connection stays open for the encoder. Each failing step returns its own listener error
 * code, so a caller can tell a refused screen code from an unreachable stream port.
 */
package com.hpplay.sdk.source.mirror;

import android.content.Context;
import android.text.TextUtils;

import com.dd.plist.NSDictionary;
import com.hpplay.common.utils.LeLog;
import com.hpplay.sdk.source.api.ILelinkPlayerListener;
import com.hpplay.sdk.source.browse.info.BrowserInfo;
import com.hpplay.sdk.source.protocol.MessageBuilder;
import com.hpplay.sdk.source.protocol.ProtocolClient;

/**
 * Mirror session with a Lelink v1 receiver. The set-up asks the receiver's "airplay" port for
 * "GET /stream.xml" (its display size and the stream port, 7100 when it names none), then opens
 * the stream connection, on which MirrorVideoEncoder first writes the "POST /stream" info header
 * and then the 128-byte packets. Audio goes as RTP to the receiver's "raop" port. A v1 session is
 * never encrypted.
 */
public class MirrorSenderV1 extends MirrorSender {
    private static final String TAG = "MirrorSenderV1";
    /**
     * Used when the receiver's info plist has no numeric "dataPort".
     */
    private static final int DEFAULT_STREAM_PORT = 7100;

    private final ProtocolClient infoClient = new ProtocolClient();

    public MirrorSenderV1(Context context, BrowserInfo browserInfo, int width, int height, String screenCode, String uri) {
        super(context, browserInfo, width, height, screenCode, uri);
    }

    /**
     * Blocking set-up, run off the main thread by MirrorController. Returns 0 when the stream
     * connection is open, else the 2110xx sub code of the step that failed.
     */
    public int connect() {
        initDeviceId();
        String ip = browserInfo.getIp();
        // Taken from the browse record's "airplay" extra; when that is missing or not a positive
        // number, the record's own port is used.
        int port = parsePort(browserInfo.getExtras().get("airplay"), browserInfo.getPort());
        // An empty screen code is sent as null.
        String result = connectSync(infoClient, ip, port, sessionId, TextUtils.isEmpty(screenCode) ? null : screenCode);
        // A refused connect passes through refusal, so a screen-code or unsupported reply keeps
        // its own code; any other failure becomes MIRROR_ERROR_GET_INFO.
        if (!ProtocolClient.RESULT_SUCCESS.equals(result)) {
            return refusal(result, ILelinkPlayerListener.MIRROR_ERROR_GET_INFO);
        }
        // A bodiless request carrying this session's id and device id; the reply body is the plist
        // read below for width, height and dataPort.
        byte[] request = new MessageBuilder().requestStreamInfo()
                .defaultHeaders()
                .setUserAgent("AirPlay/150.33")
                .setDeviceId(deviceId)
                .setSessionId(sessionId)
                .setContentLength("0")
                .build(true);
        NSDictionary info = parsePlist(sendSync(infoClient, request));
        // Closed whether or not the reply parsed, because the info connection is not used again.
        infoClient.close();
        if (info == null) {
            return ILelinkPlayerListener.MIRROR_ERROR_GET_INFO;
        }
        // Missing sizes default to the capture size laid landscape: for a 1080x1920 capture, 1920
        // wide by 1080 high.
        screenWidth = intValue(info, "width", Math.max(width, height));
        screenHeight = intValue(info, "height", Math.min(width, height));
        int streamPort = intValue(info, "dataPort", DEFAULT_STREAM_PORT);
        LeLog.i(TAG, "receiver " + screenWidth + "x" + screenHeight + " stream port " + streamPort);
        // The stream connection is opened with neither session id nor screen code.
        result = connectSync(streamClient, ip, streamPort, null, null);
        if (!ProtocolClient.RESULT_SUCCESS.equals(result)) {
            return ILelinkPlayerListener.MIRROR_ERROR_GET_PORT;
        }
        // Audio is on only when the browse record names a positive "raop" port; otherwise
        // audioPort is 0 and the session reports muted.
        audioPort = parsePort(browserInfo.getExtras().get("raop"), 0);
        // A release during set-up closes the freshly opened stream, and the session never becomes
        // ready.
        if (released) {
            streamClient.close();
            return ILelinkPlayerListener.MIRROR_ERROR_PREPARE;
        }
        ready = true;
        return 0;
    }

    @Override
    protected void closeSetUpClient() {
        infoClient.close();
    }

    /**
     * Whether the stream is encrypted; never for v1.
     */
    @Override
    public boolean isEncrypted() {
        return false;
    }
}
