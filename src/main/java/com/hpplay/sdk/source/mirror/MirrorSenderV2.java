/*
 * Runs the v2 set-up as a fixed sequence of blocking requests over controlClient and stops at the
 * first step that fails, returning that step's code. Earlier replies feed later steps: the info
 * reply sets the receiver's size, and the setup reply supplies the stream port, the audio port and
 * the encrypt flag. That flag decides whether AesUtils gets this session's key strings before the
 * stream opens. Every request is built by buildRequest, so all of them carry the same user agent,
 * content type, device id and session id.
 */
package com.hpplay.sdk.source.mirror;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;
import com.dd.plist.NSObject;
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
public class MirrorSenderV2 extends MirrorSender {
    private static final String TAG = "MirrorSenderV2";

    private final int mirrorAudio;
    /**
     * Random UUID strings made per session; they go to the receiver in the setup body and, if it
     * asks for encryption, to AesUtils.initCipher.
     */
    private final String aesKey = UUID.randomUUID().toString();
    private final String aesIv = UUID.randomUUID().toString();
    private final ProtocolClient controlClient = new ProtocolClient();
    /**
     * False until the setup reply arrives, and stays false when that reply has no numeric
     * "encrypt" entry.
     */
    private boolean encrypt;

    public MirrorSenderV2(Context context, BrowserInfo browserInfo, int width, int height, String uri) {
        // No screen code and audio mode 0.
        this(context, browserInfo, width, height, null, 0, uri);
    }

    /**
     * @param mirrorAudio the receiver's audio mode ("atv": 0, 1 or 2), passed on in the set-up
     */
    public MirrorSenderV2(Context context, BrowserInfo browserInfo, int width, int height, String screenCode,
                          int mirrorAudio, String uri) {
        super(context, browserInfo, width, height, screenCode, uri);
        this.mirrorAudio = mirrorAudio;
    }

    /**
     * Blocking set-up, run off the main thread by MirrorController. Returns 0 when the receiver has
     * started the session, else the 2110xx sub code of the step that failed.
     */
    public int connect() {
        initDeviceId();
        String ip = browserInfo.getIp();
        // The "lelinkport" extra, or the record's own port when that extra is missing or not
        // positive.
        int port = parsePort(browserInfo.getExtras().get("lelinkport"), browserInfo.getPort());
        String result = connectSync(controlClient, ip, port, sessionId,
                TextUtils.isEmpty(screenCode) ? null : screenCode);
        if (!ProtocolClient.RESULT_SUCCESS.equals(result)) {
            return refusal(result, ILelinkPlayerListener.MIRROR_ERROR_GET_INFO);
        }

        // Content length 0, since the info request has no body.
        NSDictionary info = parsePlist(sendSync(controlClient,
                buildRequest(new RequestBuilder().mirrorInfo(), 0)));
        if (info == null) {
            return ILelinkPlayerListener.MIRROR_ERROR_GET_INFO;
        }
        screenWidth = intValue(info, "width", Math.max(width, height));
        screenHeight = intValue(info, "height", Math.min(width, height));

        // getWidth and getHeight already apply the orientation mode, so setMirrorMode must be
        // called before connect for the receiver to get the oriented size.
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
        // The content length is the body's UTF-8 byte count, which can exceed its character count.
        NSDictionary setup = parsePlist(sendSync(controlClient,
                buildRequest(new RequestBuilder().mirrorSetup(), body.length), body));
        if (setup == null) {
            return ILelinkPlayerListener.MIRROR_ERROR_SETUP;
        }
        // A missing dataPort reads as 0 and ends the set-up below with MIRROR_ERROR_GET_PORT; a
        // missing audioPort only leaves the session muted.
        int streamPort = intValue(setup, "dataPort", 0);
        audioPort = intValue(setup, "audioPort", 0);
        NSObject encryptValue = setup.objectForKey("encrypt");
        // Only an NSNumber that reads true turns encryption on; any other type or a missing key
        // leaves it off.
        encrypt = encryptValue instanceof NSNumber && ((NSNumber) encryptValue).boolValue();
        LeLog.i(TAG, "receiver " + screenWidth + "x" + screenHeight + " stream port " + streamPort
                + " audio port " + audioPort + " encrypt " + encrypt);
        if (streamPort <= 0) {
            return ILelinkPlayerListener.MIRROR_ERROR_GET_PORT;
        }
        // The cipher is initialised before the stream connection opens, and only when the receiver
        // asked for it.
        if (encrypt) {
            AesUtils.initCipher(aesIv, aesKey);
        }
        result = connectSync(streamClient, ip, streamPort, null, null);
        if (!ProtocolClient.RESULT_SUCCESS.equals(result)) {
            return ILelinkPlayerListener.MIRROR_ERROR_GET_PORT;
        }

        String record = sendSync(controlClient, buildRequest(new RequestBuilder().mirrorRecord(), 0));
        // Only an HTTP/1.1 200 status line counts; unlike parsePlist, an RTSP status is not
        // accepted and no body is read.
        if (record == null || !record.startsWith("HTTP/1.1 200")) {
            LeLog.w(TAG, "record reply " + record);
            return ILelinkPlayerListener.MIRROR_ERROR_RECORD;
        }
        // Both connections are closed here, because on success the control connection would
        // otherwise stay open for the session.
        if (released) {
            controlClient.close();
            streamClient.close();
            return ILelinkPlayerListener.MIRROR_ERROR_PREPARE;
        }
        ready = true;
        return 0;
    }

    private byte[] buildRequest(RequestBuilder builder, int contentLength) {
        // The device id loses its colons and gains a 0x prefix, so "02:00:00:00:00:00" becomes
        // "0x020000000000".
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
            // UTF-8 is a charset every Java platform must support, so this fallback is not reached
            // in practice.
            return text.getBytes();
        }
    }

    @Override
    protected void closeSetUpClient() {
        controlClient.close();
    }

    /**
     * Whether the stream is encrypted, as the receiver asked in its set-up reply.
     */
    @Override
    public boolean isEncrypted() {
        return encrypt;
    }
}
