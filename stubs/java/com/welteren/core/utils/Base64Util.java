// Stand-in for the maker's shared-library Base64Util.
package com.welteren.core.utils;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class Base64Util {

    /** Decodes Base64 text bytes; line breaks are tolerated. */
    public static byte[] decode(byte[] bytes) {
        return Base64.getMimeDecoder().decode(bytes);
    }

    /** Base64 text on one line. */
    public static String encode(byte[] arr) {
        return new String(Base64.getEncoder().encode(arr), StandardCharsets.US_ASCII);
    }
}
