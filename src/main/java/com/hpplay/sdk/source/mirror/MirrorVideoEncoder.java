/*
 * Pulls H.264 output from a MediaCodec encoder on its own thread and streams it over the mirror
 * session's output channel, each packet being a 128-byte little-endian header followed by an
 * optional payload. recordLoop polls the encoder with a roughly one-frame timeout. On a format
 * change it sends, for unrotated sessions, a binary-plist info request and then an avcC
 * configuration record built from csd-0/csd-1. Each later frame goes out as header, a 4-byte
 * big-endian length and the NAL body, with type-5 NALs passed through the cipher when encryption
 * is on. Timed header-only packets go out every second and every two seconds. mHeaderBuf is one
 * shared buffer rewritten by writeFrameHeader, writeTimestamp and the loop, so each packet must be
 * fully built before its write; requestStop and release steer the loop through volatile flags.
 */
package com.hpplay.sdk.source.mirror;

import android.annotation.TargetApi;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Handler;

import com.dd.plist.BinaryPropertyListWriter;
import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;
import com.hpplay.common.utils.LeLog;
import com.hpplay.common.utils.ScreenUtil;
import com.hpplay.sdk.source.common.store.Session;
import com.hpplay.sdk.source.protocol.MessageBuilder;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

@TargetApi(16)
public class MirrorVideoEncoder extends Thread {
    private static final String LOG_TAG = "VideoEncoder";
    /**
     * Timeout for each dequeueOutputBuffer call, about one frame at 30 fps; it bounds how long a
     * loop turn can wait before the stop flags and the two timers are checked again.
     */
    private static final long FRAME_INTERVAL_US = 33333L;

    /**
     * Every header write sets the limit to the full capacity, so all 128 bytes go out each time;
     * bytes not rewritten for a packet keep what an earlier packet left there.
     */
    private static final int HEADER_SIZE = 128;
    /**
     * Filled by dequeueOutputBuffer with the offset and size of the current output buffer; release
     * sets it to null.
     */
    private MediaCodec.BufferInfo mVideoBufferInfo = new MediaCodec.BufferInfo();

    private android.media.MediaCodec mMediaCodec;
    private String mDeviceid;

    private byte[] mEncryptBuffer;
    private ByteBuffer mEncryptBuf;
    private ByteBuffer mHeaderBuf;
    /**
     * Big-endian length prefix sent between the header and the NAL payload, in place of the
     * payload's 4-byte start code.
     */
    private ByteBuffer lenBuf;

    /**
     * Taken from the protocol handler; its channel receives every gathering write, and when it is
     * null all sends are skipped while encoding continues.
     */
    private FileOutputStream mOutChannel;
    private boolean mEncrypt;
    private MirrorSession mSession;

    private Handler mHandler;

    private int mWidth;
    private int mHeight;
    private int mAirplayWidth;
    private int mAirplayHeight;
    private boolean mIsRotation;
    /**
     * When true, recordLoop also copies parameter sets and frames into a timestamped .h264 file;
     * nothing here sets it.
     */
    private boolean mSaveSourceAV = false;
    /**
     * Cleared by release to end the loop; the loop also clears it itself when a stop is pending
     * and the screen width has changed.
     */
    private volatile boolean running = true;
    private volatile boolean stop = false;
    private WriteCompleteListener writeCompleteListener;

    /**
     * Dimensions, encryption flag, device id and output stream are copied from the session once
     * here, so the loop works with these values for its whole run.
     */
    public MirrorVideoEncoder(MirrorSession session, MediaCodec codec, Handler handler, boolean rotated) {
        setName(LOG_TAG);
        mEncrypt = session.isEncrypted();
        mWidth = session.getWidth();
        mHeight = session.getHeight();
        mAirplayWidth = session.getReceiverWidth();
        mAirplayHeight = session.getReceiverHeight();
        mOutChannel = session.getProtocolHandler().getOutputStream();
        mDeviceid = session.getDeviceId();
        mSession = session;
        this.mMediaCodec = codec;
        this.mHandler = handler;
        this.mIsRotation = rotated;
        lenBuf = ByteBuffer.allocateDirect(4).order(ByteOrder.BIG_ENDIAN);
        mHeaderBuf = ByteBuffer.allocateDirect(HEADER_SIZE).order(ByteOrder.LITTLE_ENDIAN);
        LeLog.d(LOG_TAG, "mDeviceid " + mDeviceid
                + " mEncrypt   " + mEncrypt
                + " mWidth  " + mWidth
                + " mHeight  " + mHeight
                + " mAirplayWidth " + mAirplayWidth
                + " mAirplayHeight " + mAirplayHeight);
    }

    /**
     * Builds a one-entry dictionary used as an item of the fpsInfo and timestampInfo arrays.
     */
    private NSDictionary buildNameDict(String name) {
        NSDictionary dict = new NSDictionary();
        dict.put("name", name);
        return dict;
    }

    /**
     * Writes offsets 8-15 as 32.32 fixed point: the low word is the fractional second scaled by
     * 2^32/10^6, the high word whole seconds. Example: timeUs 2,500,000 gives seconds 2 and micros
     * 500,000; 500,000 * 4294.967296 = 2,147,483,648, so the low int is 0x80000000 and the next
     * int is 2. The int cast drops the shifted seconds, so the first putInt holds only the
     * fraction.
     */
    private void writeTimestamp(long timeUs) {
        // Callers must have written exactly the first 8 header bytes; the assert only checks this
        // when assertions are enabled.
        assert (this.mHeaderBuf.position() == 8);
        long seconds = timeUs / 1000L / 1000L;
        double micros = timeUs % 1000000L;
        // fraction of the second scaled to 2^32 in the low word
        this.mHeaderBuf.putInt((int) ((long) (micros * 4294.967296) | seconds << 32));
        this.mHeaderBuf.putInt((int) seconds);
    }

    /**
     * After requestStop no error is posted, so an intended stop does not reach the controller's
     * error handling; the end of recordLoop and run both route through here.
     */
    private void sendErrorMessage() {
        if (stop) return;
        mHandler.sendEmptyMessage(MirrorController.MSG_ENCODER_ERROR);
    }

    /**
     * The device id has its colons removed and is parsed as hexadecimal, e.g. "AA:BB" becomes
     * 0xAABB = 43707; a non-hex id throws NumberFormatException, which recordLoop does not catch,
     * so it reaches run. The other entries are fixed values, and the two arrays keep their 8 and 7
     * names in this order.
     */
    private NSDictionary buildInfoDict() {
        NSDictionary info = new NSDictionary();
        info.put("deviceId", Long.valueOf(Long.parseLong(mDeviceid.replace(":", ""), 16)));
        info.put("latencyMs", Long.valueOf(90L));
        info.put("sessionID", Long.valueOf(12345678L));
        info.put("version", "150.33");
        NSObject[] fpsInfo = new NSObject[8];
        fpsInfo[0] = buildNameDict("SubS");
        fpsInfo[1] = buildNameDict("B4En");
        fpsInfo[2] = buildNameDict("EnDp");
        fpsInfo[3] = buildNameDict("IdEn");
        fpsInfo[4] = buildNameDict("IdDp");
        fpsInfo[5] = buildNameDict("EQDp");
        fpsInfo[6] = buildNameDict("QueF");
        fpsInfo[7] = buildNameDict("Sent");
        info.put("fpsInfo", new NSArray(fpsInfo));

        NSObject[] timestampInfo = new NSObject[7];
        timestampInfo[0] = buildNameDict("SubSu");
        timestampInfo[1] = buildNameDict("BePxT");
        timestampInfo[2] = buildNameDict("AfPxT");
        timestampInfo[3] = buildNameDict("BefEn");
        timestampInfo[4] = buildNameDict("EmEnc");
        timestampInfo[5] = buildNameDict("QueFr");
        timestampInfo[6] = buildNameDict("SndFr");
        info.put("timestampInfo", new NSArray(timestampInfo));
        return info;
    }

    private void writeFrameHeader() {
        // This fits the video into the receiver rectangle, keeping the aspect ratio and centring
        // it. Example: 1920x1080 receiver, 1080x1920 video: screenProportion = 1.78 >
        // videoProportion = 0.5625, so placedWidth = 607, placedHeight = 1080, left = 656, top = 0.
        // These are float divisions, so a zero height gives Infinity or NaN, not an exception.
        float screenProportion = (float) mAirplayWidth / mAirplayHeight;
        float videoProportion = (float) mWidth / mHeight;
        int placedWidth = 0;
        int placedHeight = 1;
        LeLog.i(LOG_TAG, "screenProportion=" + screenProportion + ",videoProportion=" + videoProportion);
        if (screenProportion > videoProportion) {
            placedWidth = (int) (videoProportion * mAirplayHeight);
            placedHeight = mAirplayHeight;
        } else {
            placedWidth = mAirplayWidth;
            placedHeight = (int) (mAirplayWidth / videoProportion);
        }
        int left = (mAirplayWidth - placedWidth) / 2;
        int top = (mAirplayHeight - placedHeight) / 2;

        // Layout written here: offsets 0-7 hold an int 0, a short 0 and a short 4; 8-39 are
        // zeroed; 40-63 hold six floats; 64-71 are zeroed. Nothing here writes to the channel.
        mHeaderBuf.position(0);
        mHeaderBuf.putInt(0);
        mHeaderBuf.putShort((short) 0);
        mHeaderBuf.putShort((short) 4);
        mHeaderBuf.putLong(0);
        mHeaderBuf.putLong(0);

        mHeaderBuf.putInt(0);
        mHeaderBuf.putInt(0);
        mHeaderBuf.putInt(0);
        mHeaderBuf.putInt(0);

        // Offsets 40-47 carry the source size and 48-63 the placement rectangle in receiver
        // coordinates, as floats.
        mHeaderBuf.putFloat(mWidth);
        mHeaderBuf.putFloat(mHeight);
        mHeaderBuf.putFloat(left);
        mHeaderBuf.putFloat(top);
        mHeaderBuf.putFloat(placedWidth);
        mHeaderBuf.putFloat(placedHeight);

        mHeaderBuf.putInt(0);
        mHeaderBuf.putInt(0);
        LeLog.i(LOG_TAG, "addHeaderBits:" + left + "," + top + "," + placedWidth + "," + placedHeight);
    }

    /**
     * Only sets the flag; the loop still streams until the screen width differs from the width
     * read at start, an error breaks it, or release clears running.
     */
    public void requestStop() {
        stop = true;
    }

    /**
     * rotated skips the info request on format changes; encoderProfile 2 selects lazily allocated
     * 3 MiB encryption buffers that are reused, while 1 allocates a buffer per encrypted frame.
     */
    @TargetApi(16)
    public void recordLoop(MediaCodec mediaCodec, int encoderProfile, boolean rotated) {
        long lastKeepAlive = System.currentTimeMillis();
        long lastStatistic = System.currentTimeMillis();

        // Indexes returned by dequeueOutputBuffer point into this array, which is refreshed on
        // INFO_OUTPUT_BUFFERS_CHANGED.
        ByteBuffer[] videoOutputBuffers = mediaCodec.getOutputBuffers();
        // Reused for gathering writes: frameParts holds header, length and payload; headerAndBody
        // holds header and body.
        ByteBuffer[] frameParts = new ByteBuffer[3];
        ByteBuffer[] headerAndBody = new ByteBuffer[2];

        //*********save av*********//
        OutputStream saveStream = null;
        if (mSaveSourceAV) {
            File saveDir = new File(Session.getInstance().contextPath.getPath("sdcard_av"));
            if (!saveDir.exists()) {
                saveDir.mkdirs();
            }

            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MMdd-HHmmss", Locale.US);
            String fileName = sdf.format(new Date());

            File saveFile = new File(saveDir, fileName + ".h264");
            // The name only has one-second resolution, so deleting first makes a name collision
            // start from an empty file.
            saveFile.delete();

            try {
                saveFile.createNewFile();
                saveStream = new FileOutputStream(saveFile);
            } catch (Exception e) {
                LeLog.w(LOG_TAG, e);
            }
        }
        //*********save av*********//

        int initWidth = ScreenUtil.getScreenWidth(mSession.getContext());//获取初始宽信息
        while (running) {
            if (stop) {
                if (ScreenUtil.getScreenWidth(mSession.getContext())!=initWidth) {//横竖切换
                    running = false;
                    break;
                }
            }
            // A non-negative result indexes videoOutputBuffers; negative results are the INFO_
            // codes handled below.
            int index = mediaCodec.dequeueOutputBuffer(mVideoBufferInfo, FRAME_INTERVAL_US);//取出当前buff
            if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {//格式变化
                MediaFormat newFormat = mediaCodec.getOutputFormat();//取出当前输出格式
                LeLog.d(LOG_TAG, "change---index == --------------------------------> " + index);
                // The info request's content length is the plist length; it is written only for
                // MirrorSenderV1 sessions, followed by a 100 ms pause. An IOException here ends
                // the loop, and the error is then posted only by the call after the loop.
                if (!rotated) {//横竖屏是否切换
                    try {
                        byte[] infoPlist = BinaryPropertyListWriter.writeToArray(buildInfoDict());
                        String infoRequest = new MessageBuilder()
                                .newRequest()
                                .setContentType("application/octet-stream")
                                .setDeviceId(mDeviceid)
                                .setUserAgent("AirPlay/150.33")
                                .setContentLength(infoPlist.length + "").buildString(true);
                        headerAndBody[0] = ByteBuffer.allocate(infoRequest.length());
                        headerAndBody[0].put(infoRequest.getBytes());
                        headerAndBody[0].position(0);
                        headerAndBody[1] = ByteBuffer.allocate(infoPlist.length);
                        headerAndBody[1].put(infoPlist);
                        headerAndBody[1].position(0);
                        LeLog.i(LOG_TAG, "sarrayOfByte1=" + new String(infoPlist, 0, infoPlist.length));
                        if (mOutChannel != null && mSession instanceof MirrorSenderV1) {
                            long ret = mOutChannel.getChannel().write(headerAndBody);
                            LeLog.d(LOG_TAG, "h----->" + ret + "    " + headerAndBody.length);
                        }
                        try {
                            sleep(100L);
                        } catch (InterruptedException e3) {
                            LeLog.w(LOG_TAG, e3);
                        }
                    } catch (IOException e2) {
                        LeLog.w(LOG_TAG, e2);
                        LeLog.d(LOG_TAG, " break  ---> 1");
                        break;
                    }
                }

                // This fills offsets 24-71; the configuration header below rewrites only bytes
                // 0-23, so the placement data travels inside it.
                writeFrameHeader();
                try {
                    ByteArrayOutputStream bos = new ByteArrayOutputStream();
                    DataOutputStream dos = new DataOutputStream(bos);

                    // csd-0 and csd-1 carry SPS and PPS, each behind a 4-byte start code, which is
                    // why the copies below start at index 4 and why sps[5..7] (profile,
                    // compatibility flags, level in the SPS) are the fields read.
                    ByteBuffer spsBuffer = newFormat.getByteBuffer("csd-0");
                    byte[] sps = new byte[spsBuffer.remaining()];
                    // Reading through duplicate() leaves spsBuffer's position untouched, so the
                    // save copy below still reads from the start.
                    spsBuffer.duplicate().get(sps, 0, sps.length);

                    ByteBuffer ppsBuffer = newFormat.getByteBuffer("csd-1");
                    byte[] pps = new byte[ppsBuffer.capacity()];
                    ppsBuffer.duplicate().get(pps, 0, pps.length);

                    //*********save av*********//
                    if (saveStream != null) {
                        LeLog.i(LOG_TAG, "start set sps  " + spsBuffer.capacity());
                        byte[] spsCopy = new byte[spsBuffer.capacity()];
                        spsBuffer.get(spsCopy, 0, spsCopy.length);

                        LeLog.i(LOG_TAG, "start set pps  " + ppsBuffer.capacity());
                        byte[] ppsCopy = new byte[ppsBuffer.capacity()];
                        ppsBuffer.get(ppsCopy);

                        try {
                            saveStream.write(spsCopy);
                            saveStream.write(ppsCopy);
                        } catch (IOException e) {
                            LeLog.w(LOG_TAG, e);
                        }
                    }
                    //*********save av*********//

                    dos.write(1);
                    dos.write(sps[5]);
                    dos.write(sps[6]);
                    dos.write(sps[7]);
                    //255
                    dos.write(0xff);
                    //225
                    dos.write(0xe1);
                    dos.writeShort(sps.length - 4);
                    dos.write(sps, 4, sps.length - 4);
                    //1
                    dos.write(1);
                    dos.writeShort(pps.length - 4);
                    dos.write(pps, 4, pps.length - 4);
                    dos.flush();

                    byte[] avcC = bos.toByteArray();
                    // Configuration header: avcC length at 0-3, shorts 1 and 0x106 at 4-7,
                    // timestamp at 8-15, source width and height as floats at 16-23.
                    mHeaderBuf.position(0);
                    mHeaderBuf.putInt(avcC.length);//offset0-3 avcC data size
                    mHeaderBuf.putShort((short) 0x01);//offset4-5 avcc
                    mHeaderBuf.putShort((short) 0x106);//offset6-7
                    writeTimestamp(System.nanoTime() / 1000L);
                    mHeaderBuf.putFloat(mWidth);
                    mHeaderBuf.putFloat(mHeight);
                    // Position 0 and full limit make the write send all 128 bytes, whatever part
                    // was set for this packet.
                    mHeaderBuf.position(0);
                    mHeaderBuf.limit(mHeaderBuf.capacity());
                    headerAndBody[0] = mHeaderBuf;
                    headerAndBody[1] = ByteBuffer.allocate(avcC.length);
                    headerAndBody[1].put(avcC);
                    headerAndBody[1].position(0);
                    if (mOutChannel != null) {
                        long ret = mOutChannel.getChannel().write(headerAndBody);
                        LeLog.d(LOG_TAG, "i----->" + ret);
                    }
                } catch (IOException e3) {
                    sendErrorMessage();
                    LeLog.w(LOG_TAG, e3);
                    break;
                }
            } else if (index == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                LeLog.d(LOG_TAG, "wait---index == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED--------> ");
                // Without this refresh, later indexes would address the old, stale buffer array.
                videoOutputBuffers = mediaCodec.getOutputBuffers();
            } else {
                if (index != MediaCodec.INFO_TRY_AGAIN_LATER) {
                    if (index >= 0) {
                        ByteBuffer byteBuffer = videoOutputBuffers[index];
                        // Byte 4 is the NAL header that follows the 4-byte start code; the mask
                        // keeps its low four bits, where 7 marks an SPS and 5 an IDR slice.
                        byte nalType = byteBuffer.get(4);//获取NAL的类型

                        int type = (nalType & 0xf);
                        LeLog.d(LOG_TAG, "FLAG--------------------------------------->" + mWidth + "  isRatoion " + rotated);
                        // SPS buffers are dropped because the parameter sets already went out in
                        // the avcC packet.
                        if (type == 7) {//跳过sps pps
                            LeLog.i(LOG_TAG, "sps pps len = " + mVideoBufferInfo.size);
                            byteBuffer.clear();
                            mediaCodec.releaseOutputBuffer(index, false);
                            continue;
                        }

                        //*********save av*********//
                        if (saveStream != null) {
                            // Copies mVideoBufferInfo.size bytes from the current position, then
                            // rewinds so the start-code check below reads from position 0.
                            byte[] frame = new byte[mVideoBufferInfo.size];
                            byteBuffer.get(frame);
                            try {
                                LeLog.i(LOG_TAG, "start writ" + mVideoBufferInfo.size);
                                saveStream.write(frame, 0, frame.length);
                                saveStream.flush();
                                byteBuffer.rewind();
                            } catch (IOException e) {
                                LeLog.w(LOG_TAG, e);
                            }
                        }
                        //*********save av*********//

                        mHeaderBuf.position(0);
                        mHeaderBuf.putInt(mVideoBufferInfo.size);//offset 0-3 mdat data length
                        mHeaderBuf.putShort((short) 0);//offset 4-5
                        mHeaderBuf.putShort((short) 0x106);//offset 6-7
                        writeTimestamp(System.nanoTime() / 1000L);//offset 8-15 ts
                        mHeaderBuf.putFloat(mWidth);
                        mHeaderBuf.putFloat(mHeight);
                        mHeaderBuf.position(0);
                        mHeaderBuf.limit(mHeaderBuf.capacity());
                        // The start code is read as one big-endian int that must equal 1 (00 00 00
                        // 01); any other value releases the buffer and ends streaming, and the
                        // final error message is then posted unless stop was requested.
                        ByteOrder savedOrder = byteBuffer.order();
                        byteBuffer.order(ByteOrder.BIG_ENDIAN);
                        if (byteBuffer.getInt() != 1) {
                            byteBuffer.clear();
                            mediaCodec.releaseOutputBuffer(index, false);
                            LeLog.i(LOG_TAG, "writ end= ----2");
                            break;
                        }

                        // getInt left the position at 4, so with this limit the payload excludes
                        // the start code. Example: size 1004 gives a length prefix of 1000 and
                        // 1000 payload bytes.
                        byteBuffer.limit(mVideoBufferInfo.offset + mVideoBufferInfo.size);
                        byteBuffer.order(savedOrder);
                        // clear() after putInt resets the position to 0 with the limit still at 4,
                        // since the capacity is exactly 4, so all four length bytes are readable
                        // by the write.
                        lenBuf.clear();
                        lenBuf.putInt(mVideoBufferInfo.size - 4);
                        lenBuf.clear();
                        frameParts[0] = mHeaderBuf;
                        frameParts[1] = lenBuf;
                        LeLog.i(LOG_TAG, "writ end= ----3");
                        if (!mEncrypt) {
                            frameParts[2] = byteBuffer;
                        } else {
                            // 加密 I帧
                            if (type == 5) {
                                if (encoderProfile == 2) {
                                    if (mEncryptBuf == null) {
                                        mEncryptBuf = ByteBuffer.allocate(1024 * 1024 * 3);
                                        mEncryptBuffer = new byte[1024 * 1024 * 3];
                                    }
                                }

                                int dataSize = mVideoBufferInfo.size;
                                byteBuffer.position(4);
                                byteBuffer.get(mEncryptBuffer, 0, dataSize - 4);

                                // The cipher covers whole 16-byte blocks starting after the NAL
                                // header byte. Example: size 1005 gives (1000 / 32) * 16 = 31 * 16
                                // = 496 bytes from index 1, processed in place in mEncryptBuffer.
                                int encryptLength = (mVideoBufferInfo.size - 5) / 32 * 16;
                                AesUtils.updateCipher(mEncryptBuffer, 1, encryptLength, mEncryptBuffer, 1);

                                if (encoderProfile == 1) {
                                    mEncryptBuf = ByteBuffer.allocate(dataSize);
                                }

                                // clear, put and flip leave exactly dataSize - 4 bytes readable,
                                // matching the length prefix.
                                mEncryptBuf.clear();
                                mEncryptBuf.put(mEncryptBuffer, 0, dataSize - 4);
                                mEncryptBuf.flip();

                                frameParts[2] = mEncryptBuf;
                            } else {
                                frameParts[2] = byteBuffer;
                            }
                        }
                        // Header, length and payload go out in one gathering write; on failure the
                        // buffer is first handed back to the codec, then the loop ends.
                        try {
                            if (mOutChannel != null) {
                                long sendBufferLength = mOutChannel.getChannel().write(frameParts);
                                LeLog.v(LOG_TAG, "send length -->" + sendBufferLength);
                            }
                        } catch (IOException e) {
                            LeLog.w(LOG_TAG, e);
                            byteBuffer.clear();
                            mediaCodec.releaseOutputBuffer(index, false);
                            sendErrorMessage();
                            LeLog.d(LOG_TAG, " break  ---> 4");
                            break;
                        }
                        // clear() undoes the position and limit changes made above before the
                        // buffer goes back to the encoder.
                        byteBuffer.clear();
                        mediaCodec.releaseOutputBuffer(index, false);
                    }
                }
            }

            // Once a second a header-only packet goes out with int 0 and short 5 in bytes 0-5; the
            // other 122 bytes are whatever the previous packet left, and it is sent only while the
            // channel is open.
            if (System.currentTimeMillis() > lastStatistic + 1000) {
                LeLog.d(LOG_TAG, "wait-----------> 7");
                mHeaderBuf.position(0);
                mHeaderBuf.putInt(0);
                mHeaderBuf.putShort((short) 5);
                mHeaderBuf.position(0);
                mHeaderBuf.limit(mHeaderBuf.capacity());
                try {
                    if (mOutChannel != null && mOutChannel.getChannel().isOpen()) {
                        mOutChannel.getChannel().write(mHeaderBuf);
                    }
                } catch (IOException e2) {
                    LeLog.w(LOG_TAG, e2);
                    sendErrorMessage();
                    LeLog.d(LOG_TAG, " break  ---> 5");
                    break;
                }
                lastStatistic = System.currentTimeMillis();
            }
            // Every two seconds another header-only packet carries shorts 2 and 0x1e and a fresh
            // timestamp at 8-15.
            if (System.currentTimeMillis() > lastKeepAlive + 2 * 1000) {
                mHeaderBuf.position(0);
                mHeaderBuf.putInt(0);
                mHeaderBuf.putShort((short) 2);
                mHeaderBuf.putShort((short) 0x1e);
                writeTimestamp(System.nanoTime() / 1000L);
                mHeaderBuf.position(0);
                mHeaderBuf.limit(mHeaderBuf.capacity());
                try {
                    if (mOutChannel != null) {
                        mOutChannel.getChannel().write(mHeaderBuf);
                    }
                } catch (IOException e1) {
                    sendErrorMessage();
                    LeLog.w(LOG_TAG, e1);
                    break;
                }
                lastKeepAlive = System.currentTimeMillis();
            }
        }
        // The listener is called on every loop exit once stop has been requested, including exits
        // caused by write errors.
        if (writeCompleteListener != null && stop) writeCompleteListener.onWriteComplate();
        //*********save av*********//
        if (saveStream != null) {
            try {
                saveStream.close();
            } catch (IOException e) {
                LeLog.w(LOG_TAG, e);
            }
        }
        //*********save av*********//
        sendErrorMessage();
        LeLog.d(LOG_TAG, " record over ---> ");
    }

    public void setWriteCompleteListener(WriteCompleteListener writeCompleteListener) {
        this.writeCompleteListener = writeCompleteListener;
    }

    public interface WriteCompleteListener {
        void onWriteComplate();
    }

    /**
     * Clearing running ends the loop at its next check, within one dequeue timeout; interrupt
     * wakes the 100 ms sleep after the info request. Exceptions here are only logged.
     */
    public void release() {
        running = false;
        try {
            mEncryptBuffer = null;
            mVideoBufferInfo = null;
            if (mEncryptBuf != null) {
                mEncryptBuf.clear();
                mEncryptBuf = null;
            }
            if (mHeaderBuf != null) {
                mHeaderBuf.clear();
                mHeaderBuf = null;
            }
            if (lenBuf != null) {
                lenBuf.clear();
                lenBuf = null;
            }
            interrupt();
        } catch (Exception e) {
            LeLog.w(LOG_TAG, e);
        }
    }

    /**
     * Runs the loop with profile 2, so encrypted frames reuse the 3 MiB buffers; any exception
     * escaping the loop is logged and, unless stopped, reported to the handler.
     */
    @Override
    public void run() {
        try {
            recordLoop(mMediaCodec, 2, mIsRotation);
        } catch (Exception e) {
            sendErrorMessage();
            LeLog.w(LOG_TAG, e);
        }
    }
}
