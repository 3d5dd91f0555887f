// Stand-in for the maker's native MP4 converter: turns a local H.264 recording into an MP4 file (no native code).
package com.welteren.core;

import android.util.Log;

import java.io.File;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;

public class Mp4V2Converter {

    private static final long FRAME_US = 40_000; // the recording carries no timing: 25 frames a second
    private static final Set<Integer> open = new HashSet<>();
    private static int nextIndex = 1;

    /**
     * Converts srcPath to dstPath. Only the H.264 units found in the source (Annex-B start codes) are
     * used; anything around them is skipped. Returns {0, index} on success, {-1, -1} otherwise.
     */
    public static int[] createFile(int p1, String srcPath, String dstPath, int p4, int sampleRate, long p6) {
        try {
            byte[] b = Files.readAllBytes(new File(srcPath).toPath());
            Mp4Writer writer = new Mp4Writer(dstPath, 0, 0);
            int frames = 0;
            try {
                int auStart = -1;
                boolean auHasPicture = false, auKey = false;
                int i = Mp4Writer.nextStart(b, 0, b.length);
                while (i >= 0) {
                    int body = i + (b[i + 2] == 1 ? 3 : 4);
                    int type = body < b.length ? b[body] & 0x1f : 0;
                    boolean picture = type == 1 || type == 5;
                    // first_mb_in_slice == 0 (a leading 1 bit) starts a new picture
                    boolean firstSlice = picture && body + 1 < b.length && (b[body + 1] & 0x80) != 0;
                    boolean startsAu = auHasPicture && (firstSlice || type == 6 || type == 7 || type == 8 || type == 9);
                    if (startsAu) {
                        if (writer.writeFrame(slice(b, auStart, i), i - auStart, auKey, frames * FRAME_US)) {
                            frames++;
                        }
                        auStart = -1;
                        auHasPicture = auKey = false;
                    }
                    if (auStart < 0) {
                        auStart = i;
                    }
                    auHasPicture |= picture;
                    auKey |= type == 5;
                    i = Mp4Writer.nextStart(b, body, b.length);
                }
                if (auStart >= 0 && auHasPicture) {
                    if (writer.writeFrame(slice(b, auStart, b.length), b.length - auStart, auKey, frames * FRAME_US)) {
                        frames++;
                    }
                }
            } finally {
                writer.close();
            }
            if (frames == 0) {
                new File(dstPath).delete();
                return new int[]{-1, -1};
            }
            synchronized (open) {
                int index = nextIndex++;
                open.add(index);
                return new int[]{0, index};
            }
        } catch (Exception e) {
            Log.e("Mp4V2Converter", "convert " + srcPath + ": " + e);
            return new int[]{-1, -1};
        }
    }

    /** Releases a conversion index handed out by createFile. */
    public static void destroy(int index) {
        synchronized (open) {
            open.remove(index);
        }
    }

    private static byte[] slice(byte[] b, int from, int to) {
        return java.util.Arrays.copyOfRange(b, from, to);
    }
}
