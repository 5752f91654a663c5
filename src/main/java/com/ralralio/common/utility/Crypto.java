/*
 * Decrypts AES-CBC payloads with keys supplied either by a native library or by the caller.
 * decrypt reads the first 16 bytes of its input as the IV and asks native code for a key tied to
 * that IV. decryptWithKey uses a fixed IV with a caller-supplied key. Both methods log any cipher
 * failure and return null.
 */
package com.ralralio.common.utility;

import android.util.Log;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class Crypto {

    static {
        // The native library must load and initialize before sk can be called; if loading fails,
        // class initialization fails and the class is unusable.
        System.loadLibrary("encryption");
        init();
    }

    private static native void init();

    private static native String sk(final byte[] iv);



    public static byte[] decrypt(final byte[] data) {
        // Input shorter than one 16-byte IV block returns null without reaching the cipher.
        if (data.length < 16) {
            return null;
        }
        final byte[] iv = new byte[16];
        System.arraycopy(data, 0, iv, 0, iv.length);
        final byte[] body = new byte[data.length - 16];
        System.arraycopy(data, 16, body, 0, body.length);
        // The native key string becomes raw key bytes in the platform default charset; their
        // length must be a valid AES key size, or init throws and null is returned.
        final byte[] skBytes = sk(iv).getBytes();
        try {
            final Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(skBytes, "AES"), new IvParameterSpec(iv));
            return cipher.doFinal(body);
        }
        catch (Exception ex) {
            Log.wtf("Ralralio", ex);
            return null;
        }
    }

    /**
     * data is ciphertext alone, with no IV prefix, and skBytes must be a valid AES key length.
     */
    public static byte[] decryptWithKey(final byte[] data, final byte[] skBytes) {
        final byte[] iv = { -110, 64, -65, 111, 23, 3, 113, 119, -25, 121, -4, 112, 79, 32, 114, -100 };
        try {
            final Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(skBytes, "AES"), new IvParameterSpec(iv));
            return cipher.doFinal(data);
        }
        catch (Exception ex) {
            Log.wtf("Ralralio", ex);
            return null;
        }
    }
}
