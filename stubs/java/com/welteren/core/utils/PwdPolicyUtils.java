// Stand-in for the maker's shared-library PwdPolicyUtils: MD5 digests.
package com.welteren.core.utils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class PwdPolicyUtils {

    /** Lower-case hex MD5 of the UTF-8 text ("" for null). */
    public static String md5(String text) {
        try {
            byte[] d = MessageDigest.getInstance("MD5")
                    .digest((text == null ? "" : text).getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder(32);
            for (byte b : d) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
