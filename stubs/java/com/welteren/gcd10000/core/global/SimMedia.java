// Stand-in for the camera P2P SDK: the media side of the simulated cameras - generated video frames for live view,
// SD card playback and local file playback, local recording, file downloads, snapshots and thumbnails.
package com.welteren.gcd10000.core.global;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.Log;

import com.welteren.gcd10000.core.P2PInterface.IAVListener;
import com.welteren.gcd10000.core.P2PInterface.IFileDownloadListener;
import com.welteren.gcd10000.core.P2PInterface.OnMp4ConvertOver;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.Deflater;

final class SimMedia {

    static final int W = 320, H = 180, TICK = 200, LIVE = 0, PLAYBACK = 1, LOCAL = 2;
    private static final String TAG = "SimMedia";
    /** H.264 parameter sets (baseline, 320x180) that start each key frame. */
    private static final byte[] SPS_PPS = {0, 0, 0, 1, 0x67, 0x42, (byte) 0xC0, 0x1E, (byte) 0xDA, 0x05, 0x06, 0x7E, 0x74,
            0, 0, 0, 1, 0x68, (byte) 0xCE, 0x3C, (byte) 0x80};

    private static final class Reg {
        final String did, key;
        final int ch;
        final IAVListener listener;

        Reg(String did, int ch, IAVListener listener) {
            this.did = did;
            this.key = SimCameras.key(did);
            this.ch = ch;
            this.listener = listener;
        }
    }

    private static final class Stream {
        final String key, did;
        final SimCamera cam;
        final int kind, ch;
        volatile long pos, end, first;
        volatile boolean paused, busy, forceKey = true;
        List<long[]> segments;
        int frames;

        Stream(String did, SimCamera cam, int kind, int ch) {
            this.did = did;
            this.key = SimCameras.key(did);
            this.cam = cam;
            this.kind = kind;
            this.ch = ch;
        }
    }

    private static final class Frame {
        Bitmap bitmap;
        byte[] yuv, data;
        boolean key;
        int seconds;
    }

    private static final class Recorder {
        final String did, path;
        final int ch;
        final OnMp4ConvertOver listener;
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        long first = -1, last;

        Recorder(String did, int ch, String path, OnMp4ConvertOver listener) {
            this.did = did;
            this.ch = ch;
            this.path = path;
            this.listener = listener;
        }

        synchronized void add(Frame f, long t) throws IOException {
            if (first < 0 && !f.key) {
                return; // a recording starts with a key frame
            }
            first = first < 0 ? t : first;
            last = t;
            new DataOutputStream(out).writeInt(f.data.length);
            out.write(f.data);
        }
    }

    private static final class Task {
        final String id, key, local;
        final byte[] data;
        volatile boolean cancelled, done;

        Task(String id, String key, byte[] data, String local) {
            this.id = id;
            this.key = key;
            this.data = data;
            this.local = local;
        }
    }

    private static final List<Reg> liveRegs = new CopyOnWriteArrayList<>(), localRegs = new CopyOnWriteArrayList<>();
    static final Map<String, IFileDownloadListener> downloadListeners = new ConcurrentHashMap<>();
    private static final Map<String, Stream> streams = new ConcurrentHashMap<>();
    private static final Map<String, Recorder> recorders = new ConcurrentHashMap<>();
    private static final Map<String, Task> tasks = new ConcurrentHashMap<>();
    private static final Map<String, byte[]> snapshots = new ConcurrentHashMap<>();
    private static final AtomicInteger taskIds = new AtomicInteger();
    private static ScheduledExecutorService exec;

    private SimMedia() {
    }

    static synchronized ScheduledExecutorService exec() {
        if (exec == null) {
            exec = Executors.newSingleThreadScheduledExecutor(r -> {
                Thread t = new Thread(r, "sim-camera-media");
                t.setDaemon(true);
                return t;
            });
            exec.scheduleAtFixedRate(SimMedia::tick, TICK, TICK, TimeUnit.MILLISECONDS);
        }
        return exec;
    }

    // ---- listeners ----

    static void register(boolean local, String did, int ch, IAVListener l) {
        unregister(local, did, ch, l);
        (local ? localRegs : liveRegs).add(new Reg(did, ch, l));
    }

    static void unregister(boolean local, String did, int ch, IAVListener l) {
        String key = SimCameras.key(did);
        (local ? localRegs : liveRegs).removeIf(r -> r.key.equals(key) && r.ch == ch && r.listener == l);
    }

    // ---- streams ----

    private static String id(int kind, String did, int ch) {
        return kind + "|" + SimCameras.key(did) + "|" + ch;
    }

    static void openLive(String did, SimCamera cam, int ch) {
        streams.put(id(LIVE, cam.did, ch), new Stream(did, cam, LIVE, ch));
        exec();
    }

    static void closeLive(SimCamera cam, int ch) {
        streams.remove(id(LIVE, cam.did, ch));
    }

    /** Plays the card's recordings of channel ch from time from until to; false when there are none. */
    static boolean startPlayback(String did, SimCamera cam, int ch, long from, long to) {
        closePlayback(cam);
        Stream s = new Stream(did, cam, PLAYBACK, ch);
        s.segments = cam.recordings(ch, cam.sdSince, cam.now());
        s.pos = from;
        s.end = to;
        streams.put(id(PLAYBACK, cam.did, ch), s);
        exec();
        for (long[] r : s.segments) {
            if (r[1] > from && r[0] < to) {
                return true;
            }
        }
        return false;
    }

    static void closePlayback(SimCamera cam) {
        streams.values().removeIf(s -> s.kind == PLAYBACK && s.cam == cam);
    }

    /** Moves (time >= 0) or pauses the playbacks of a camera, or of a local file when cam is null. */
    static void control(String key, int kind, long time, Boolean pause) {
        for (Stream s : streams.values()) {
            if (s.kind == kind && s.key.equals(key)) {
                if (time >= 0) {
                    s.pos = kind == LOCAL ? s.first + time : time;
                }
                if (pause != null) {
                    s.paused = pause;
                }
            }
        }
    }

    /** Plays a local recording file to the listeners registered with regAVListenerPlayBack; false if unreadable. */
    static boolean startLocal(String did, String path) {
        long[] head = readHeader(path);
        if (head == null) {
            return false;
        }
        streams.remove(id(LOCAL, did, 0));
        Stream s = new Stream(did, SimCameras.find(did), LOCAL, (int) head[0]);
        s.first = s.pos = head[1];
        s.end = head[1] + head[2] * 1000;
        streams.put(id(LOCAL, did, 0), s);
        exec();
        return true;
    }

    static void stopLocal(String did) {
        streams.remove(id(LOCAL, did, 0));
    }

    static void forceKeyFrame(String did, int ch) {
        Stream s = streams.get(id(LIVE, did, ch));
        if (s != null) {
            s.forceKey = true;
        }
    }

    /** Ends streams, recordings and downloads of one camera (did), or of all and their listeners too (null). */
    static void stopAll(String did) {
        String key = did == null ? null : SimCameras.key(did);
        if (key == null) {
            liveRegs.clear();
            localRegs.clear();
            downloadListeners.clear();
        }
        streams.values().removeIf(s -> s.kind != LOCAL && (key == null || s.key.equals(key)));
        recorders.keySet().removeIf(k -> key == null || k.equals(key));
        tasks.values().removeIf(t -> {
            boolean hit = key == null || t.key.equals(key);
            t.cancelled |= hit;
            return hit;
        });
    }

    private static void tick() {
        for (Map.Entry<String, Stream> e : streams.entrySet()) {
            Stream s = e.getValue();
            try {
                if (s.paused || s.busy) {
                    continue;
                }
                long t = s.pos;
                if (s.kind == LIVE) {
                    t = s.cam.now();
                } else if (s.kind == PLAYBACK) {
                    long[] seg = null;
                    for (long[] r : s.segments) {
                        if (r[1] > t) {
                            seg = r;
                            break;
                        }
                    }
                    if (seg == null || seg[0] >= s.end) {
                        streams.remove(e.getKey(), s); // the last recording has been played
                        continue;
                    }
                    t = Math.max(t, seg[0]);
                } else if (t >= s.end) {
                    streams.remove(e.getKey(), s);
                    Replies.send("LOCAL_PLAYBACK_FINISH", "DID", s.did, "result", "ok");
                    continue;
                }
                s.pos = t + TICK;
                Frame f = frame(s.did, s.kind == LIVE ? s.cam : null, s.ch, t, s.forceKey || s.frames % 10 == 0);
                s.forceKey = false;
                s.frames++;
                Recorder rec = s.kind == LIVE ? recorders.get(s.key) : null;
                if (rec != null && rec.ch == s.ch) {
                    rec.add(f, t);
                }
                s.busy = true;
                int index = s.frames;
                Replies.post(() -> {
                    try {
                        deliver(s, f, index);
                    } finally {
                        s.busy = false;
                    }
                }, 0);
            } catch (Throwable ex) {
                Log.e(TAG, "stream " + e.getKey(), ex);
            }
        }
    }

    private static void deliver(Stream s, Frame f, int index) {
        if (!streams.containsValue(s)) {
            return; // closed meanwhile
        }
        for (Reg r : s.kind == LOCAL ? localRegs : liveRegs) {
            if (r.key.equals(s.key) && (s.kind == LOCAL || r.ch == s.ch || r.ch == 10000)) {
                r.listener.updateMoreDataAVInfo(r.did, s.ch, f.data, f.data.length, f.key ? 1 : 0, W, H, 1, 0);
                r.listener.updateMoreYUVFrame(r.did, s.ch, f.yuv, W, H, index, "{\"time\":" + f.seconds + "}");
                r.listener.updateMoreVFrame(r.did, s.ch, f.bitmap);
                r.listener.updateMoreDataAVInfoDate(r.did, s.ch, f.seconds, (byte) 0);
            }
        }
    }

    // ---- pictures ----

    /** The picture of a channel at camera time t: colour drifting with the time, a moving bar, name and time. */
    static Bitmap picture(String did, SimCamera ptz, int ch, long t) {
        double a = (t % 360000) / 360000.0 * 2 * Math.PI;
        int r = (int) (110 + 90 * Math.sin(a)), g = (int) (110 + 90 * Math.sin(a + 2.1)), b = (int) (110 + 90 * Math.sin(a + 4.2));
        int bar = (int) ((t / 40) % W);
        int[] px = new int[W * H];
        for (int y = 0; y < H; y++) {
            int d = y * 60 / H;
            int c = Color.rgb(Math.max(0, r - d), Math.max(0, g - d), Math.max(0, b - d));
            for (int x = 0; x < W; x++) {
                px[y * W + x] = x >= bar && x < bar + 8 ? Color.WHITE : c;
            }
        }
        Bitmap bmp = Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888);
        bmp.setPixels(px, 0, W, 0, 0, W, H);
        Canvas canvas = new Canvas(bmp);
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setColor(Color.WHITE);
        p.setTextSize(14);
        String ptzText = ptz != null && (ptz.pan != 0 || ptz.tilt != 0) ? "  PTZ " + ptz.pan + "," + ptz.tilt : "";
        canvas.drawText(did + "  CH" + (ch + 1) + ptzText, 8, 20, p);
        canvas.drawText(SimCamera.fmt("yyyy-MM-dd HH:mm:ss", t), 8, H - 10, p);
        return bmp;
    }

    private static Frame frame(String did, SimCamera ptz, int ch, long t, boolean key) {
        Frame f = new Frame();
        f.bitmap = picture(did, ptz, ch, t);
        int[] px = new int[W * H];
        f.bitmap.getPixels(px, 0, W, 0, 0, W, H);
        f.yuv = new byte[W * H * 3 / 2];
        for (int y = 0; y < H; y++) {
            for (int x = 0; x < W; x++) {
                int c = px[y * W + x], r = c >> 16 & 0xff, g = c >> 8 & 0xff, b = c & 0xff;
                f.yuv[y * W + x] = (byte) (((66 * r + 129 * g + 25 * b + 128) >> 8) + 16);
                if ((x | y) % 2 == 0) {
                    int i = (y / 2) * (W / 2) + x / 2;
                    f.yuv[W * H + i] = (byte) (((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128);
                    f.yuv[W * H * 5 / 4 + i] = (byte) (((112 * r - 94 * g - 18 * b + 128) >> 8) + 128);
                }
            }
        }
        // The "encoded" frame: the picture compressed, framed as an H.264 access unit.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (key) {
            out.write(SPS_PPS, 0, SPS_PPS.length);
        }
        out.write(new byte[]{0, 0, 0, 1, (byte) (key ? 0x65 : 0x41)}, 0, 5);
        // The bytes after the NAL header are Deflate output of the YUV picture, not H.264 slice
        // data, so a standard H.264 decoder cannot turn them into a picture; inflating them gives
        // the YUV bytes back.
        Deflater deflater = new Deflater(Deflater.BEST_SPEED);
        deflater.setInput(f.yuv);
        deflater.finish();
        byte[] buf = new byte[8192];
        while (!deflater.finished()) {
            out.write(buf, 0, deflater.deflate(buf));
        }
        deflater.end();
        f.data = out.toByteArray();
        f.key = key;
        f.seconds = (int) ((t + TimeZone.getDefault().getOffset(t)) / 1000);
        return f;
    }

    static byte[] jpeg(Bitmap bmp) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.JPEG, 80, out);
        return out.toByteArray();
    }

    /** The card's alarm snapshot of a channel at time t. */
    static byte[] snapshot(SimCamera cam, int ch, long t) {
        return snapshots.computeIfAbsent(cam.did + "|" + ch + "|" + t, k -> jpeg(picture(cam.did, null, ch, t)));
    }

    /** Writes the current picture of each channel to SCREENSHOT_DIR/<did>_<channel>.jpg and answers RET_SNAPSHOT. */
    static void thumbnails(String did, SimCamera cam) {
        exec().execute(() -> {
            String result = "0";
            for (int ch = 0; ch < cam.channels; ch++) {
                File f = new File(ConstantsCore.SCREENSHOT_DIR + did + "_" + ch + ".jpg");
                f.getParentFile().mkdirs();
                try (FileOutputStream out = new FileOutputStream(f)) {
                    out.write(jpeg(picture(cam.did, cam, ch, cam.now())));
                } catch (IOException e) {
                    result = "-1";
                }
            }
            Replies.send("RET_SNAPSHOT", "DID", did, "result", result);
        });
    }

    // ---- files ----

    /** Start of a recording file: LOCAL_FILE_HEAD, then "did channel startMillis seconds\n". */
    static byte[] header(String did, int ch, long start, long seconds) {
        byte[] line = (did + " " + ch + " " + start + " " + seconds + "\n").getBytes(StandardCharsets.US_ASCII);
        byte[] head = ConstantsCore.LOCAL_FILE_HEAD;
        byte[] all = Arrays.copyOf(head, head.length + line.length);
        System.arraycopy(line, 0, all, head.length, line.length);
        return all;
    }

    /** {channel, startMillis, seconds} of a recording file, or null. */
    static long[] readHeader(String path) {
        byte[] buf = new byte[256];
        int n;
        try (InputStream in = new FileInputStream(path)) {
            n = in.read(buf);
        } catch (IOException | NullPointerException e) {
            return null;
        }
        byte[] head = ConstantsCore.LOCAL_FILE_HEAD;
        if (n < head.length || !Arrays.equals(Arrays.copyOf(buf, head.length), head)) {
            return null;
        }
        String[] p = new String(buf, head.length, n - head.length, StandardCharsets.US_ASCII).split("\n")[0].split(" ");
        try {
            return new long[]{Long.parseLong(p[1]), Long.parseLong(p[2]), Long.parseLong(p[3])};
        } catch (RuntimeException e) {
            return null;
        }
    }

    static void startRecord(String did, int ch, String path, OnMp4ConvertOver listener) {
        recorders.put(SimCameras.key(did), new Recorder(did, ch, path, listener));
        forceKeyFrame(did, ch);
    }

    /** Ends the recording: the frames go to the .prv file, which is then "converted" to the .mp4 named after it. */
    static void stopRecord(String did) {
        Recorder r = recorders.remove(SimCameras.key(did));
        if (r == null) {
            return;
        }
        exec().execute(() -> {
            String mp4 = r.path.endsWith(".prv") ? r.path.substring(0, r.path.length() - 4) + ".mp4" : r.path + ".mp4";
            boolean ok = false;
            synchronized (r) {
                if (r.first >= 0) {
                    File prv = new File(r.path);
                    prv.getParentFile().mkdirs();
                    try (FileOutputStream out = new FileOutputStream(prv)) {
                        out.write(header(r.did, r.ch, r.first, (r.last - r.first) / 1000 + 1));
                        r.out.writeTo(out);
                        ok = true;
                    } catch (IOException e) {
                        Log.e(TAG, "record " + r.path, e);
                    }
                    // The renamed .mp4 still holds the LOCAL_FILE_HEAD header and the
                    // length-prefixed frames written just above, not an MP4 container, so MP4
                    // readers cannot open it; readHeader and startLocal read this layout instead.
                    ok = ok && prv.renameTo(new File(mp4));
                }
            }
            OnMp4ConvertOver l = r.listener;
            if (l != null) {
                boolean done = ok;
                Replies.post(() -> {
                    if (done) {
                        l.onProgress(100);
                        l.onSuccess(mp4);
                    } else {
                        l.onFail();
                    }
                }, 0);
            }
        });
    }

    /** A download task for a card file; its id, or null when the camera has no such file. */
    static String startDownload(String did, SimCamera cam, String remotePath, String localPath) {
        byte[] data = cam.fileContent(remotePath);
        if (data == null) {
            return null;
        }
        Task t = new Task("task" + taskIds.incrementAndGet(), SimCameras.key(did), data, localPath);
        tasks.put(t.id, t);
        return t.id;
    }

    /** Writes the file in parts, telling the download listener of the camera about each part. */
    static boolean download(String taskId) {
        Task t = taskId == null ? null : tasks.get(taskId);
        if (t == null) {
            return false;
        }
        exec().execute(() -> part(t, 0));
        return true;
    }

    private static void part(Task t, int offset) {
        if (t.cancelled) {
            return;
        }
        // A short tail comes with the last part, not as a part of its own.
        int n = t.data.length - offset - 32 * 1024 < 1024 ? t.data.length - offset : 32 * 1024;
        File f = new File(t.local);
        f.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(f, offset > 0)) {
            out.write(t.data, offset, n);
        } catch (IOException e) {
            Log.e(TAG, "download " + t.local, e);
            t.cancelled = true;
            return;
        }
        t.done = offset + n >= t.data.length;
        IFileDownloadListener l = downloadListeners.get(t.key);
        if (l != null) {
            l.updateFileDownProgress(t.id, n);
        }
        if (!t.done) {
            exec().schedule(() -> part(t, offset + n), 40, TimeUnit.MILLISECONDS);
        }
    }

    /** Ends a task; true when the whole file had been written. */
    static boolean stopDownload(String taskId) {
        Task t = taskId == null ? null : tasks.remove(taskId);
        if (t == null) {
            return false;
        }
        t.cancelled = true;
        return t.done;
    }
}
