package com.velleno.vstream.activity.AddDevice;

import android.util.Base64;

/**
 * Base64 in the shape of java.util.Base64 (which needs API 26): getEncoder().encode(bytes) gives
 * the standard alphabet with padding and no line breaks.
 */
public class LuBase64 {
    private static final Encoder ENCODER = new Encoder();

    public static Encoder getEncoder() {
        return ENCODER;
    }

    public static class Encoder {
        public byte[] encode(byte[] src) {
            return Base64.encode(src, Base64.NO_WRAP);
        }
    }
}
