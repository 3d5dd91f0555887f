// Stand-in for the maker's shared-library DESUtil: DES (ECB, PKCS5 padding) with a text key; cipher text in Base64.
package com.welteren.core.utils;

import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

public class DESUtil {

    private final byte[] key;

    public DESUtil(String key) {
        this.key = (key == null ? "" : key).getBytes(StandardCharsets.UTF_8);
    }

    /** Plain text of the Base64 cipher text in the given charset; null when it cannot be decrypted. */
    public String decrypt(String cipherText, String charset) {
        if (cipherText == null) {
            return null;
        }
        try {
            byte[] k = java.util.Arrays.copyOf(key, Math.max(8, key.length)); // DES needs at least 8 key bytes
            Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, SecretKeyFactory.getInstance("DES").generateSecret(new DESKeySpec(k)));
            byte[] plain = cipher.doFinal(Base64.getMimeDecoder().decode(cipherText));
            return new String(plain, charset);
        } catch (Exception e) {
            Log.e("DESUtil", "decrypt: " + e);
            return null;
        }
    }
}
