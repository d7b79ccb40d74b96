/*
 * Captures 16-bit stereo PCM from either internal playback (REMOTE_SUBMIX) or the microphone, cuts
 * it into 1920-byte frames, encodes each frame with the audioencode wrapper and sends the output
 * as RTP-style UDP datagrams to host and port. The constructor builds the AudioRecord and starts
 * the thread; run() then holds the class-wide LOCK from encoder init through teardown. Captured
 * bytes are written into ringBuffer at writePos and drained at readPos, with readBuffer used first
 * as the read target and then as the frame being encoded. stopThread() ends the loop, and run()
 * releases everything on its own thread.
 */
package com.hpplay.sdk.source.mirror;

import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaCodec;
import android.media.MediaRecorder;
import android.media.audiofx.NoiseSuppressor;
import android.net.Uri;
import android.os.Build;
import android.os.Process;

import com.hpplay.audioread.audioencode;
import com.hpplay.common.utils.LeLog;

import java.io.File;
import java.io.RandomAccessFile;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class AudioEncoderThread extends Thread {


    private static final String TAG = "AudioEncoder";
    /**
     * Static, so it is shared by every instance: only one thread at a time can be between
     * InitFdkEncoder and the final unlock, and a second instance's run() waits here.
     */
    private static final Lock LOCK = new ReentrantLock();
    private boolean useMic;
    private boolean useInternalAudio;
    /**
     * Stereo 16-bit means 4 bytes per sample frame, so a 1920-byte frame holds 480 sample frames,
     * the same step the RTP timestamp advances by.
     */
    private final int channelConfig = AudioFormat.CHANNEL_IN_STEREO;
    private final int audioFormat = AudioFormat.ENCODING_PCM_16BIT;
    private int sampleRate = 48000;
    /**
     * RAW数据读取缓冲字节数组
     */
    private int chunkSize = 8192 * 2;
    private int minBufferSize = 0;
    private AudioRecord audioRecord;
    private ByteBuffer[] inputBuffers;
    private ByteBuffer[] outputBuffers;
    private int port = 0;
    private MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
    private NoiseSuppressor noiseSuppressor = null;
    private String host;
    /**
     * Sized from the initial chunkSize of 16384 and not reallocated when initRecordSource lowers
     * chunkSize, so the 16384-byte internal-audio read fits.
     */
    private byte[] readBuffer = new byte[chunkSize];
    private byte[] frameBuffer = new byte[1920];
    private int[] lengthHolder = null;
    private boolean stopped = false;
    private Context context;
    private boolean sendEnabled;
    private DatagramSocket socket;
    private InetAddress address;
    /**
     * Incremented before each send; as a short it wraps from 32767 to -32768, but the two bytes
     * written still form the right 16-bit sequence number.
     */
    private short sequence = 0;
    private boolean ready = true;
    /**
     * Advanced by 480 before each send, so the first packet carries 960.
     */
    private int timestamp = 480;
    private audioencode encoder;
    private RandomAccessFile rawDumpFile = null;
    private RandomAccessFile processedDumpFile = null;
    /**
     * 983040 bytes, exactly 512 frames of 1920 bytes.
     */
    private byte ringBuffer[] = new byte[1024 * 960];
    /**
     * Absolute byte counts that only grow; positions in ringBuffer are taken modulo its length,
     * and writePos - readPos is the number of bytes waiting to be encoded.
     */
    private long writePos, readPos;
    private boolean dumpEnabled = false;
    long frameCount = 0;

    public static final String XIAOMI_KEYWORD = "xiaomi";

    /**
     * Builds the capture source and then starts the thread before returning, so callers must not
     * call start() again.
     */
    public AudioEncoderThread(Context context, int serverPort, String host, boolean sendEnabled) {
        this.setName(TAG);
        this.context = context;
        this.sendEnabled = sendEnabled;
        this.port = serverPort;
        this.host = host;
        LeLog.i(TAG, "AudioRecordThread ,sp=" + port);

        initRecordSource();
        start();
    }


    /**
     * Writes a 12-byte RTP header in front of the payload the caller already placed at offset 12,
     * then sends header plus dataLength bytes as one datagram. When the socket or address is
     * missing or sending is disabled, nothing is sent and sequence and timestamp do not advance; a
     * send failure is logged and that frame is dropped.
     */
    private void sendRtpPacket(final byte[] datagramPacketBuffer, DatagramSocket socket, InetAddress address, int dataLength) {
        if (socket == null || address == null || !sendEnabled) {
            return;
        }
        try {
            int payloadSize = dataLength;
            int offset = 12;
            // 0x80 is RTP version 2 with no padding, extension or CSRCs; byte 1 is payload type 96
            // with the marker bit clear.
            datagramPacketBuffer[0] = (byte) 0x80;
            datagramPacketBuffer[1] = 96;
            sequence++;
            // Sequence and timestamp are written big-endian, as the RTP header lays them out.
            datagramPacketBuffer[2] = (byte) (sequence >> 8);
            datagramPacketBuffer[3] = (byte) sequence;
            timestamp += 480;
            datagramPacketBuffer[4] = (byte) (timestamp >> 24);
            datagramPacketBuffer[5] = (byte) (timestamp >> 16);
            datagramPacketBuffer[6] = (byte) (timestamp >> 8);
            datagramPacketBuffer[7] = (byte) timestamp;
            // The SSRC field is left as zero bytes.
            datagramPacketBuffer[8] = 0;
            datagramPacketBuffer[9] = 0;
            datagramPacketBuffer[10] = 0;
            datagramPacketBuffer[11] = 0;

            DatagramPacket packet = new DatagramPacket(datagramPacketBuffer, payloadSize + offset, address, port);
            socket.send(packet);
            LeLog.d(TAG, "------>" + (payloadSize + offset) + "  " + datagramPacketBuffer.length + "  " + port);
        } catch (Exception e) {
            LeLog.w(TAG, e);
        }
    }

    /**
     * Called after the caller copied pcmLength new bytes into ringBuffer at the old writePos; it
     * advances writePos, then encodes and sends one 1920-byte frame at a time while more than 1920
     * bytes are buffered. Example: from empty, a 16384-byte read yields 8 frames (15360 bytes) and
     * leaves 1024 for the next call.
     */
    private void encodePcm(byte[] pcmBuffer, byte[] datagramPacketBuffer, int pcmLength) {
        writePos += pcmLength;
        int ret = 0;
        while (!stopped) {
            // Strictly greater, so exactly 1920 buffered bytes wait for the next read.
            if ((writePos - readPos) > 1920) {
                try {
                    // Overwrites the start of readBuffer, which is why run() copies the captured
                    // data into ringBuffer before calling here.
                    System.arraycopy(ringBuffer, (int) (readPos % ringBuffer.length), readBuffer, 0, 1920);
                } catch (Exception e) {
                    LeLog.w(TAG, e);
                }
                readPos += 1920;
                if (dumpEnabled) {
                    try {
                        processedDumpFile.write(readBuffer, 0, 1920);
                    } catch (Exception e) {
                        LeLog.w(TAG, e);
                    }
                }
            } else {
                return;
            }

            int length[] = {0};
            try {
                // A zero return is taken as success with length[0] holding the encoded byte count;
                // if the call throws, ret keeps the previous frame's value.
                ret = encoder.FdkEncodeAudio(pcmBuffer, length, readBuffer, 1920);
            } catch (Exception e) {
                LeLog.w(TAG, e);
            }
            if (ret == 0) {
                try {
                    // Places the encoded bytes right after the 12-byte header that sendRtpPacket
                    // fills in.
                    System.arraycopy(pcmBuffer, 0, datagramPacketBuffer, 12, length[0]);
                } catch (Exception e) {
                    LeLog.w(TAG, e);
                }
                frameCount++;
                // An empty result sends no packet but is still counted in frameCount.
                if (length[0] > 0) {
                    sendRtpPacket(datagramPacketBuffer, socket, address, length[0]);
                }
            } else {
                LeLog.e(TAG, "Audio Frame Encode Failed");
            }
        }
    }

    /**
     * Chooses the source by build fingerprint: a matching device uses internal capture, any other
     * uses the microphone. On a matching device the capture permission is checked and, if not
     * granted, a grant is requested through a content provider call, with any failure only logged.
     */
    private void initRecordSource() {
        // 小米校验权限
        if (Build.FINGERPRINT.toLowerCase().contains(XIAOMI_KEYWORD)) {
            useMic = false;
            useInternalAudio = true;
            int result = context.checkCallingOrSelfPermission("android.permission.CAPTURE_AUDIO_OUTPUT");
            LeLog.d(TAG, "checkPermission result : " + result);
            if (result != PackageManager.PERMISSION_GRANTED) {
                try {
                    Uri uri = Uri.parse("content://com.miui.security.permission");
                    context.getContentResolver().call(uri, "grant_permission", "lecast", null);
                } catch (Exception e) {
                    LeLog.w(TAG, "call error", e);
                }
            }
        } else {
            useMic = true;
        }
        if (useInternalAudio) {
            sampleRate = 44100;
            chunkSize = 1024 * 16;
            // The recorder is given ten times the platform minimum buffer size.
            minBufferSize = AudioRecord.getMinBufferSize(sampleRate, channelConfig, audioFormat);
            LeLog.e(TAG,"minBufferSize=" + minBufferSize);
            try {
                audioRecord = new AudioRecord(MediaRecorder.AudioSource.REMOTE_SUBMIX,
                        sampleRate, channelConfig, audioFormat, minBufferSize * 10);
            } catch (Exception e) {
                LeLog.w(TAG, e);
            }
            // A constructor failure leaves audioRecord null, which is treated the same as an
            // uninitialized recorder.
            int state = audioRecord != null ? audioRecord.getState() : AudioRecord.STATE_UNINITIALIZED;
            int sessionId = audioRecord != null ? audioRecord.getAudioSessionId() : 0;
            LeLog.i(TAG, "getAudioSessionId=" + sessionId + ",size=" + minBufferSize + " state: " + state);
            if (state == AudioRecord.STATE_UNINITIALIZED) {
                // 内录不可用时改用麦克风
                try {
                    // stop() and release() are each guarded, since they can throw on an
                    // uninitialized or null recorder.
                    audioRecord.stop();
                } catch (Exception e) {
                    LeLog.w(TAG, e);
                }
                try {
                    audioRecord.release();
                } catch (Exception e) {
                    LeLog.w(TAG, e);
                }
                // useInternalAudio stays true here, so initMicRecord keeps the minBufferSize
                // already computed for the same rate and format, and run() still takes the
                // internal-audio branch, reading 16384-byte chunks from the microphone.
                useMic = true;
                initMicRecord();

            } else if (state == AudioRecord.STATE_UNINITIALIZED) {
                LeLog.i(TAG, " set mAudioRecord null  ");
                audioRecord = null;
            }
        } else {
            initMicRecord();
        }
    }

    /**
     * Sets 44100 Hz and 1920-byte chunks, so each microphone read is at most one frame. A
     * constructor failure is only logged; run() returns at once on a null recorder and checks the
     * state of any other.
     */
    private void initMicRecord() {
        sampleRate = 44100;
        chunkSize = 1920;
        if (!useInternalAudio) {
            minBufferSize = AudioRecord.getMinBufferSize(sampleRate, channelConfig, audioFormat);
        }
        try {
            audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC,
                    sampleRate, channelConfig, audioFormat, minBufferSize * 10);
            LeLog.d(TAG, "init setAudioSourceMic-----");
            ready = true;
        } catch (Exception e) {
            LeLog.w(TAG, e);
        }
    }

    /**
     * Does nothing unless dumpEnabled; otherwise deletes and recreates two dump files and opens
     * them read-write, logging any step that fails. processedDumpFile then receives each 1920-byte
     * frame before it is encoded.
     */
    void openDumpFiles() {
        if (dumpEnabled) {
            String fileRaw = "/sdcard" + "/sv.pcm";

            File file = new File(fileRaw);
            if (file.exists()) {
                file.delete();
            }

            if (!file.exists()) {
                try {
                    file.createNewFile();
                } catch (Exception e) {
                    LeLog.w(TAG, e);
                }
            }

            try {
                rawDumpFile = new RandomAccessFile(file, "rw");
            } catch (Exception e) {
                LeLog.w(TAG, e);
            }

            String fileEncoded = "/sdcard" + "/sva.pcm";
            File fileProcessed = new File(fileEncoded);
            if (fileProcessed.exists()) {
                fileProcessed.delete();
            }

            if (!fileProcessed.exists()) {
                try {
                    fileProcessed.createNewFile();
                } catch (Exception e) {
                    LeLog.w(TAG, e);
                }
            }

            try {
                processedDumpFile = new RandomAccessFile(fileProcessed, "rw");
            } catch (Exception e) {
                LeLog.w(TAG, e);
            }
        }

    }

    /**
     * Sets the flag every loop checks and interrupts the thread so a pending 10 ms sleep ends
     * early; cleanup happens on the recording thread when run() exits, not here.
     */
    public void stopThread() {
        LeLog.i(TAG, "set audio thread stop status");
        stopped = true;
        interrupt();
    }

    @Override
    public void run() {
        int read = 0;
        int ret = 0;
        byte[] pcmBuffer;
        LeLog.i(TAG, "AudioRecorder run");
        // Returns before taking LOCK, so no unlock is needed on this path.
        if (audioRecord == null) {
            return;
        }
        try {
            Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
        } catch (Exception e) {
            LeLog.w(TAG, e);
        }
        encoder = audioencode.a();
        LOCK.lock();
        // From here on every return must call CloseFdkEncoder, release the recorder and unlock
        // LOCK, as the two failure branches below do.
        encoder.InitFdkEncoder(192000, 44100);
        if (useInternalAudio) {
            if (audioRecord.getState() == AudioRecord.STATE_UNINITIALIZED) {
                LeLog.e(TAG, "Audio Record Failed");
                encoder.CloseFdkEncoder();
                audioRecord.release();
                LOCK.unlock();
                return;
            }

            audioRecord.startRecording();
        } else if (useMic) {
            if (audioRecord.getState() == AudioRecord.STATE_UNINITIALIZED) {
                LeLog.e(TAG, "usemic Audio Record Failed");
                encoder.CloseFdkEncoder();
                audioRecord.release();
                LOCK.unlock();
                return;
            }
            try {
                audioRecord.startRecording();
                LeLog.i(TAG, "usemic startRecording");
            } catch (Exception e) {
                LeLog.w(TAG, e);
            }
        }

        // If the host cannot be resolved or the socket cannot be opened, capture and encoding
        // still run but sendRtpPacket sends nothing.
        try {
            address = InetAddress.getByName(host);
            socket = new DatagramSocket();
        } catch (Exception e) {
            LeLog.w(TAG, e);
        }
        openDumpFiles();
        while (!stopped) {
            if (useInternalAudio) {
                if (!ready) {
                    read = audioRecord.read(readBuffer, 0, chunkSize);
                } else {
                    // Fresh encoder-output and packet arrays are allocated for each read; the
                    // packet is chunkSize bytes long.
                    pcmBuffer = new byte[2048];
                    lengthHolder = new int[1];
                    byte[] packet = new byte[chunkSize];
                    // Copied into ringBuffer before encodePcm, which reuses readBuffer as its
                    // frame buffer.
                    read = audioRecord.read(readBuffer, 0, 1024 * 16);
                    if (read > 0) {
                        try {
                            System.arraycopy(readBuffer, 0, ringBuffer, (int) (writePos % ringBuffer.length), read);
                        } catch (Exception e) {
                            LeLog.w(TAG, e);
                        }
                        encodePcm(pcmBuffer, packet, read);
                    } else {
                        // No data: wait 10 ms and retry, skipping the trailing sleep below.
                        try {
                            Thread.sleep(10);
                        } catch (InterruptedException e) {
                            LeLog.w(TAG, e);
                        }
                        continue;
                    }
                }
            } else if (useMic) {
                // The same steps as encodePcm, inlined, with writePos advanced here instead.
                pcmBuffer = new byte[2048];
                lengthHolder = new int[1];
                byte[] packet = new byte[chunkSize];
                // Since draining needs more than 1920 bytes, the first 1920-byte read encodes
                // nothing and each later full read encodes one frame, keeping one frame buffered.
                read = audioRecord.read(readBuffer, 0, chunkSize);
                if (read > 0) {
                    try {
                        System.arraycopy(readBuffer, 0, ringBuffer, (int) (writePos % ringBuffer.length), read);
                    } catch (Exception e) {
                        LeLog.w(TAG, e);
                    }
                    writePos += read;
                    while (!stopped) {
                        if ((writePos - readPos) > 1920) {
                            try {
                                System.arraycopy(ringBuffer, (int) (readPos % ringBuffer.length), readBuffer, 0, 1920);
                            } catch (Exception e) {
                                LeLog.w(TAG, e);
                            }
                            readPos += 1920;
                            if (dumpEnabled) {
                                try {
                                    processedDumpFile.write(readBuffer, 0, 1920);
                                } catch (Exception e) {
                                    LeLog.w(TAG, e);
                                }
                            }
                        } else {
                            break;
                        }

                        int length[] = {0};
                        try {
                            ret = encoder.FdkEncodeAudio(pcmBuffer, length, readBuffer, 1920);
                        } catch (Exception e) {
                            LeLog.w(TAG, e);
                        }
                        if (ret == 0) {
                            try {
                                System.arraycopy(pcmBuffer, 0, packet, 12, length[0]);
                            } catch (Exception e) {
                                LeLog.w(TAG, e);
                            }
                            frameCount++;
                            if (length[0] > 0) {
                                sendRtpPacket(packet, socket, address, length[0]);
                            }
                        } else {
                            LeLog.e(TAG, "Audio Frame Encode Failed");
                        }
                    }
                } else {
                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                        LeLog.w(TAG, e);
                    }
                    continue;
                }
            }

            // After a read that is not exactly 2048 bytes the loop pauses 10 ms; in the ready
            // branch an interrupt during this sleep, as stopThread() sends, ends the loop at once.
            if (!ready) {
                if (read != 2048) {
                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                        LeLog.w(TAG, e);
                    }
                }
            } else {
                if (read != 2048) {
                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                        LeLog.w(TAG, e);
                        break;
                    }
                }
            }

        }
        // Teardown runs on this thread after the loop: recorder, socket and encoder are released,
        // buffers dropped, dump files closed, and LOCK released last so another instance can start
        // its encoder.
        try {
            audioRecord.stop();
        } catch (Exception e) {
            LeLog.w(TAG, e);
        }
        try {
            audioRecord.release();
        } catch (Exception e) {
            LeLog.w(TAG, e);
        }

        if (socket != null) {
            socket.close();
            socket = null;
        }

        if (encoder != null) {
            encoder.CloseFdkEncoder();
            encoder = null;
        }

        inputBuffers = null;
        outputBuffers = null;
        ringBuffer = null;
        frameBuffer = null;

        readBuffer = null;

        if (dumpEnabled) {
            try {
                rawDumpFile.close();
            } catch (Exception e) {
                LeLog.w(TAG, e);
            }

            try {
                processedDumpFile.close();
            } catch (Exception e) {
                LeLog.w(TAG, e);
            }
        }
        LOCK.unlock();
        LeLog.i(TAG, "audio thread exit...");
    }
}
