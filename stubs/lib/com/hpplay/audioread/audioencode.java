/*
 * Stand-in for the native AAC encoder (an FDK-AAC JNI library) that AudioEncoderThread loads under
 * this name. No registry serves that native library or a pure-Java AAC encoder, so this plain
 * stand-in keeps the same members and does a real but simple encoding instead: 16-bit
 * little-endian PCM becomes G.711 mu-law (RTP's PCMU), one byte per sample. The caller sizes its
 * packets for compressed frames (a 1920-byte PCM chunk must fit, with the 12-byte RTP header, in
 * 1920 bytes), which the 2:1 mu-law output does. Only the members AudioEncoderThread calls are here.
 */
package com.hpplay.audioread;

public class audioencode {
    private static final int BIAS = 0x84;
    private static final int CLIP = 32635;
    private boolean opened;

    /**
     * The native library hands out its encoder through this factory; each call gives a fresh
     * encoder that must be initialised before use.
     */
    public static audioencode a() {
        return new audioencode();
    }

    /**
     * Returns 0 on success and -1 for a non-positive bitrate or sample rate. Mu-law keeps the
     * input rate and has no bitrate of its own, so both are only checked.
     */
    public int InitFdkEncoder(int bitrate, int sampleRate) {
        if (bitrate <= 0 || sampleRate <= 0) {
            return -1;
        }
        opened = true;
        return 0;
    }

    /**
     * Encodes inLength bytes of input into output and stores the output byte count in
     * outLength[0]. Returns 0 on success, -1 when the encoder is not open or the buffers do not
     * fit. An odd trailing byte (half a sample) is dropped.
     */
    public int FdkEncodeAudio(byte[] output, int[] outLength, byte[] input, int inLength) {
        if (!opened || output == null || input == null || outLength == null || outLength.length < 1
                || inLength < 0 || inLength > input.length) {
            return -1;
        }
        int samples = inLength / 2;
        if (samples > output.length) {
            return -1;
        }
        for (int i = 0; i < samples; i++) {
            output[i] = linearToUlaw((short) ((input[2 * i] & 0xff) | (input[2 * i + 1] << 8)));
        }
        outLength[0] = samples;
        return 0;
    }

    /**
     * G.711 mu-law: sign, 3-bit segment and 4-bit step, inverted.
     */
    static byte linearToUlaw(int sample) {
        int sign = sample < 0 ? 0x80 : 0;
        if (sample < 0) {
            sample = -sample;
        }
        if (sample > CLIP) {
            sample = CLIP;
        }
        sample += BIAS;
        int exponent = 7;
        for (int mask = 0x4000; (sample & mask) == 0 && exponent > 0; mask >>= 1) {
            exponent--;
        }
        int mantissa = (sample >> (exponent + 3)) & 0x0f;
        return (byte) ~(sign | (exponent << 4) | mantissa);
    }

    public void CloseFdkEncoder() {
        opened = false;
    }
}
