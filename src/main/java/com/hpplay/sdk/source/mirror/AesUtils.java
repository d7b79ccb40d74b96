/*
 * Sets up one shared AES cipher in CBC mode without padding for encryption, keyed from MD5 digests
 * of a key string and an IV string, and feeds data through it in pieces; it also formats bytes as
 * lowercase hex.
 */
package com.hpplay.sdk.source.mirror;

import com.hpplay.common.utils.LeLog;
import com.hpplay.sdk.source.common.utils.HapplayUtils;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AesUtils {
    private static final String TAG = "AesUtils";
    /**
     * Shared by every caller: initCipher replaces it, and updateCipher continues the CBC chain of
     * whichever instance was set last.
     */
    private static Cipher cipher = null;


    /**
     * Returns the number of bytes written to output, or -1 when update throws, which includes the
     * case where initCipher has not run and cipher is still null.
     */
    public static int updateCipher(byte[] input, int inputOffset, int inputLen,
                                   byte[] output, int outputOffset) {
        try {
            return cipher.update(input, inputOffset, inputLen, output, outputOffset);
        } catch (Exception e) {
            LeLog.w(TAG, e);
        }
        return -1;
    }

    private static final char[] HEX_DIGITS = {'0', '1', '2', '3',
            '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e',
            'f'};

    /**
     * Two characters per byte, high nibble first: byte -1 becomes 255 after adding 256, and 255/16
     * = 15 with 255%16 = 15 gives "ff"; byte 10 gives "0a".
     */
    public static String toHexString(byte[] b) {
        char[] buf = new char[b.length * 2];
        int index = 0;
        for (int i = 0, length = b.length; i < length; i++) {
            int v = b[i];
            if (v < 0) {
                v += 256;
            }
            buf[index++] = HEX_DIGITS[v / 16];
            buf[index++] = HEX_DIGITS[v % 16];
        }
        return new String(buf);
    }

    public static void initCipher(String aesivString, String aeskeyString) {

        try {
            byte[] key = HapplayUtils.stringToMD5(aeskeyString);
            byte[] iv = HapplayUtils.stringToMD5(aesivString);

            SecretKeySpec keySpec = new SecretKeySpec(key, "AES");
            cipher = Cipher.getInstance("AES/CBC/NoPadding");
            IvParameterSpec ivSpec = new IvParameterSpec(iv);
            cipher.init(Cipher.ENCRYPT_MODE, keySpec, ivSpec);
        } catch (Exception e) {
            LeLog.w(TAG, e);
        }
    }
}
