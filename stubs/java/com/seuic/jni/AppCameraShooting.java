// Stand-in for a native (JNI) MP4 recorder: writes the H.264 frames it is given into the MP4 file it is told
// (through com.welteren.core.Mp4Writer, no native code). One recording at a time, as the static API implies.
package com.seuic.jni;

import android.util.Log;

import com.welteren.core.Mp4Writer;

public class AppCameraShooting {

    private static Mp4Writer writer;
    private static long startNanos;

    /**
     * Opens outFilepath for a width x height video (any open recording is closed first). The frames get
     * their arrival time as timestamp. Returns 0, or -1 when the file cannot be created.
     */
    public static synchronized int mp4init(String outFilepath, int p2, int width, int height, int timescale, int p6) {
        mp4close();
        try {
            writer = new Mp4Writer(outFilepath, width, height);
            startNanos = -1;
            return 0;
        } catch (Exception e) {
            Log.e("AppCameraShooting", "open " + outFilepath + ": " + e);
            return -1;
        }
    }

    /** Appends one Annex-B frame (isKeyFrame 1 or 0); ignored when no file is open. */
    public static synchronized void mp4packVideo(byte[] data, int length, int isKeyFrame) {
        if (writer == null) {
            return;
        }
        long now = System.nanoTime();
        if (startNanos < 0) {
            if (isKeyFrame != 1) {
                return; // the file starts with a key frame
            }
            startNanos = now;
        }
        try {
            writer.writeFrame(data, length, isKeyFrame == 1, (now - startNanos) / 1000);
        } catch (Exception e) {
            Log.e("AppCameraShooting", "write: " + e);
        }
    }

    public static synchronized void mp4close() {
        if (writer != null) {
            try {
                writer.close();
            } catch (Exception e) {
                Log.e("AppCameraShooting", "close: " + e);
            }
            writer = null;
        }
    }
}
