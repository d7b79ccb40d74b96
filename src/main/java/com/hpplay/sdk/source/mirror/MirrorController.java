package com.hpplay.sdk.source.mirror;

import android.annotation.TargetApi;
import android.content.Context;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.projection.MediaProjection;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Surface;

import com.hpplay.common.utils.LeLog;
import com.hpplay.common.utils.ScreenUtil;
import com.hpplay.sdk.source.api.ILelinkPlayerListener;
import com.hpplay.sdk.source.common.cloud.SourceDataReport;
import com.hpplay.sdk.source.common.global.Constant;

/**
 * Runs one capture session: the set-up with the receiver on a worker thread, then an H.264
 * MediaCodec encoder fed through its input surface by a virtual display of the projection,
 * MirrorVideoEncoder streaming the output, and AudioEncoderThread when audio is on and the receiver
 * takes it. Set-up failures reach the listener as 211010 with the step's sub code, encoder set-up
 * failures as 211010/211013 and a broken stream as 211020/211023. All state changes run on the
 * main thread.
 */
@TargetApi(21)
public class MirrorController implements MirrorVideoEncoder.WriteCompleteListener {
    private static final String TAG = "MirrorController";
    private static final String MIME_TYPE = "video/avc";
    private static final int DEFAULT_BITRATE = 4194304;
    private static final int I_FRAME_INTERVAL = 1;
    private static final int ORIENTATION_PORTRAIT = 1;
    private static final int ORIENTATION_LANDSCAPE = 2;
    /**
     * Posted by MirrorVideoEncoder when its loop ends without a requested stop.
     */
    static final int MSG_ENCODER_ERROR = 100;
    private static final int MSG_SETUP_DONE = 1;
    private static final int MSG_ROTATED = 2;
    /**
     * How long stopping waits for the encoder thread before releasing the codec under it.
     */
    private static final long ENCODER_JOIN_MS = 500;

    private final MirrorSession session;
    private final MediaProjection mediaProjection;
    private final ILelinkPlayerListener playerListener;
    private final int bitrate;
    private final boolean audioEnabled;
    private final String sessionId;
    private final Context context;
    private final Handler handler;
    private MediaCodec mediaCodec;
    private Surface inputSurface;
    private VirtualDisplay virtualDisplay;
    private MirrorVideoEncoder videoEncoder;
    private AudioEncoderThread audioThread;
    private int orientation;
    private volatile boolean stopped;

    private final MediaProjection.Callback projectionCallback = new MediaProjection.Callback() {
        @Override
        public void onStop() {
            LeLog.i(TAG, "projection stopped");
            stopMirror();
        }
    };

    public MirrorController(MirrorSession session, MediaProjection mediaProjection, ILelinkPlayerListener playerListener,
                            int bitrate, boolean audioEnabled, String sessionId) {
        this.session = session;
        this.mediaProjection = mediaProjection;
        this.playerListener = playerListener;
        this.bitrate = bitrate > 0 ? bitrate : DEFAULT_BITRATE;
        this.audioEnabled = audioEnabled;
        this.sessionId = sessionId;
        this.context = session.getContext();
        this.handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (stopped) {
                    return;
                }
                switch (msg.what) {
                    case MSG_SETUP_DONE:
                        onSetUp(msg.arg1);
                        break;
                    case MSG_ROTATED:
                        releaseVideo();
                        startVideo(true);
                        break;
                    case MSG_ENCODER_ERROR:
                        LeLog.w(TAG, "stream ended");
                        fail(ILelinkPlayerListener.MIRROR_ERROR_CODEC, ILelinkPlayerListener.MIRROR_ERROR_RECORD);
                        break;
                }
            }
        };
    }

    /**
     * The orientation starts from the current screen shape; the set-up runs on its own thread and
     * its result comes back to the main thread.
     */
    public void start() {
        if (mediaProjection == null) {
            fail(ILelinkPlayerListener.MIRROR_ERROR_INIT, ILelinkPlayerListener.MIRROR_ERROR_REJECT_PERMISSION);
            return;
        }
        orientation = ScreenUtil.getScreenWidth(context) > ScreenUtil.getScreenHeight(context)
                ? ORIENTATION_LANDSCAPE : ORIENTATION_PORTRAIT;
        session.setMirrorMode(orientation);
        new Thread("MirrorSetUp") {
            @Override
            public void run() {
                int code = setUp();
                handler.obtainMessage(MSG_SETUP_DONE, code, 0).sendToTarget();
            }
        }.start();
    }

    /**
     * Returns 0 when the receiver accepted the session, else the sub code of the failed step.
     */
    private int setUp() {
        try {
            if (session instanceof MirrorSenderV2) {
                return ((MirrorSenderV2) session).connect();
            }
            if (session instanceof MirrorSenderV1) {
                return ((MirrorSenderV1) session).connect();
            }
        } catch (Exception e) {
            LeLog.w(TAG, e);
            return ILelinkPlayerListener.MIRROR_ERROR_PREPARE;
        }
        return ILelinkPlayerListener.MIRROR_ERROR_UNSUPPORTED;
    }

    private void onSetUp(int code) {
        if (code != 0) {
            fail(ILelinkPlayerListener.MIRROR_ERROR_PREPARE, code);
            return;
        }
        if (!startVideo(false)) {
            return;
        }
        if (audioEnabled && session.isAudioEnabled() && session.getPort() > 0) {
            // The thread starts itself.
            audioThread = new AudioEncoderThread(context, session.getPort(), session.getAddress(), true);
        }
        session.setState(MirrorSession.STATE_STARTED);
        LeLog.i(TAG, "mirror started " + session.getWidth() + "x" + session.getHeight() + " audio " + (audioThread != null));
        if (playerListener != null) {
            playerListener.onStart();
        }
    }

    /**
     * Builds the encoder for the session's current size. The projection gives one virtual display
     * per capture, so after a rotation the display is resized and pointed at the new surface.
     */
    private boolean startVideo(boolean rotated) {
        int width = session.getWidth();
        int height = session.getHeight();
        try {
            MediaFormat format = MediaFormat.createVideoFormat(MIME_TYPE, width, height);
            format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
            format.setInteger(MediaFormat.KEY_BIT_RATE, bitrate);
            format.setInteger(MediaFormat.KEY_FRAME_RATE, (int) session.getFrameRate());
            format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, I_FRAME_INTERVAL);
            mediaCodec = MediaCodec.createEncoderByType(MIME_TYPE);
            mediaCodec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            inputSurface = mediaCodec.createInputSurface();
            mediaCodec.start();
            int dpi = context.getResources().getDisplayMetrics().densityDpi;
            if (virtualDisplay == null) {
                mediaProjection.registerCallback(projectionCallback, handler);
                virtualDisplay = mediaProjection.createVirtualDisplay(TAG, width, height, dpi,
                        DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, inputSurface, null, null);
            } else {
                virtualDisplay.resize(width, height, dpi);
                virtualDisplay.setSurface(inputSurface);
            }
        } catch (Exception e) {
            LeLog.w(TAG, e);
            fail(ILelinkPlayerListener.MIRROR_ERROR_PREPARE, ILelinkPlayerListener.MIRROR_ERROR_PREPARE_ENCODE);
            return false;
        }
        LeLog.d(TAG, "encoder " + width + "x" + height + " bitrate " + bitrate + " rotated " + rotated);
        videoEncoder = new MirrorVideoEncoder(session, mediaCodec, handler, rotated);
        videoEncoder.setWriteCompleteListener(this);
        videoEncoder.start();
        return true;
    }

    /**
     * 1 is portrait and 2 landscape. A change tells the session and asks the encoder to stop; the
     * encoder leaves its loop once the screen has turned, and the encoder is then rebuilt for the
     * new size (onWriteComplate).
     */
    public void setOrientation(int orientation) {
        if (stopped || orientation == this.orientation) {
            return;
        }
        LeLog.i(TAG, "orientation " + this.orientation + " -> " + orientation);
        this.orientation = orientation;
        session.setMirrorMode(orientation);
        if (videoEncoder != null) {
            videoEncoder.requestStop();
        }
    }

    /**
     * Called on the encoder thread when its loop ended after requestStop.
     */
    @Override
    public void onWriteComplate() {
        if (!stopped) {
            handler.sendEmptyMessage(MSG_ROTATED);
        }
    }

    /**
     * Ends the session and tells the listener; later calls do nothing.
     */
    public void stopMirror() {
        if (stopped) {
            return;
        }
        release();
        if (playerListener != null) {
            playerListener.onStop();
        }
    }

    private void fail(int what, int extra) {
        LeLog.w(TAG, "mirror error " + what + "/" + extra);
        if (stopped) {
            return;
        }
        release();
        SourceDataReport.getInstance().onMirrorSend(sessionId, null, Constant.LINK_TYPE_LELINK, SourceDataReport.STATUS_FAILURE, String.valueOf(extra), null);
        if (playerListener != null) {
            playerListener.onError(what, extra);
        }
    }

    private void release() {
        stopped = true;
        handler.removeCallbacksAndMessages(null);
        if (audioThread != null) {
            audioThread.stopThread();
            audioThread = null;
        }
        MirrorVideoEncoder encoder = videoEncoder;
        if (encoder != null) {
            encoder.requestStop();
        }
        // Closing the session's sockets also frees an encoder blocked in a write.
        session.setState(MirrorSession.STATE_STOPPED);
        session.release();
        releaseVideo();
        if (virtualDisplay != null) {
            virtualDisplay.release();
            virtualDisplay = null;
        }
        if (mediaProjection != null) {
            mediaProjection.unregisterCallback(projectionCallback);
        }
    }

    private void releaseVideo() {
        if (videoEncoder != null) {
            videoEncoder.release();
            try {
                videoEncoder.join(ENCODER_JOIN_MS);
            } catch (InterruptedException e) {
                LeLog.w(TAG, e);
            }
            videoEncoder = null;
        }
        if (mediaCodec != null) {
            try {
                mediaCodec.stop();
            } catch (Exception e) {
                LeLog.w(TAG, e);
            }
            mediaCodec.release();
            mediaCodec = null;
        }
        if (inputSurface != null) {
            inputSurface.release();
            inputSurface = null;
        }
    }
}
