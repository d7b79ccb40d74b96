/*
 * Encrypts a string with AES under an MD5-derived key and returns it as single-line Base64, or
 * null on any failure.
 */
package com.hpplay.sdk.source.util;

import android.util.Base64;

import com.hpplay.common.utils.LeLog;

import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class CryptoUtil {
    private static final String TAG = "CryptoUtil";

    /**
     * AES (ECB, PKCS5 padding) under the MD5 of the key, as Base64 without line breaks. Null when
     * encryption fails.
     */
    public static String encrypt(String text, String key) {
        try {
            // MD5 always yields 16 bytes, so the cipher is AES-128 whatever the key's length; a
            // null key throws inside the try and gives null.
            byte[] aesKey = MessageDigest.getInstance("MD5").digest(key.getBytes("UTF-8"));
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(aesKey, "AES"));
            // PKCS5 pads the UTF-8 bytes to a multiple of 16, so a 5-byte text becomes one 16-byte
            // block, which is 24 Base64 characters.
            return Base64.encodeToString(cipher.doFinal(text.getBytes("UTF-8")), Base64.NO_WRAP);
        } catch (Exception e) {
            LeLog.w(TAG, e);
            return null;
        }
    }
}
