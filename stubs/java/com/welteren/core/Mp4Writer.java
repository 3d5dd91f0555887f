// Helper of the MP4 stand-ins (Mp4V2Converter, com.seuic.jni.AppCameraShooting, which are native in reality):
// puts H.264 Annex-B frames into an MP4 file through android.media.MediaMuxer.
package com.welteren.core;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;

public class Mp4Writer {

    private static final byte[] START = {0, 0, 0, 1};

    private final MediaMuxer muxer;
    private final int width, height;
    private int track = -1;
    private boolean closed;

    public Mp4Writer(String path, int width, int height) throws IOException {
        this.muxer = new MediaMuxer(path, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        this.width = width;
        this.height = height;
    }

    /**
     * Appends one frame; false when it was dropped. The track starts with the first key frame (its SPS/PPS
     * become the codec data), so frames before it are dropped.
     */
    public synchronized boolean writeFrame(byte[] data, int length, boolean key, long ptsUs) {
        if (closed || data == null || length <= 0) {
            return false;
        }
        length = Math.min(length, data.length);
        if (track < 0) {
            if (!key) {
                return false;
            }
            MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width, height);
            byte[] sps = findNal(data, length, 7), pps = findNal(data, length, 8);
            if (sps != null && pps != null) {
                format.setByteBuffer("csd-0", ByteBuffer.wrap(concat(START, sps)));
                format.setByteBuffer("csd-1", ByteBuffer.wrap(concat(START, pps)));
            }
            track = muxer.addTrack(format);
            muxer.start();
        }
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        info.set(0, length, ptsUs, key ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0);
        muxer.writeSampleData(track, ByteBuffer.wrap(data, 0, length), info);
        return true;
    }

    public synchronized void close() {
        if (closed) {
            return;
        }
        closed = true;
        try {
            if (track >= 0) {
                muxer.stop();
            }
        } finally {
            muxer.release();
        }
    }

    /** Body of the first NAL unit of the given type in an Annex-B buffer, or null. */
    static byte[] findNal(byte[] b, int len, int type) {
        int i = nextStart(b, 0, len);
        while (i >= 0) {
            int body = i + (b[i + 2] == 1 ? 3 : 4);
            int next = nextStart(b, body, len);
            if (body < len && (b[body] & 0x1f) == type) {
                return Arrays.copyOfRange(b, body, next < 0 ? len : next);
            }
            i = next;
        }
        return null;
    }

    /** Index of the next 00 00 01 or 00 00 00 01 start code at or after from, or -1. */
    static int nextStart(byte[] b, int from, int len) {
        for (int i = from; i + 2 < len; i++) {
            if (b[i] == 0 && b[i + 1] == 0) {
                if (b[i + 2] == 1) {
                    return i;
                }
                if (i + 3 < len && b[i + 2] == 0 && b[i + 3] == 1) {
                    return i;
                }
            }
        }
        return -1;
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] r = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }
}
