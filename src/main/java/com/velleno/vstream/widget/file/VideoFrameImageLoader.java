package com.velleno.vstream.widget.file;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.LruCache;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Thumbnails of local videos (their first frame) for a list or grid. Frames are read in the
 * background and kept in a memory cache under formatVideoUrl(path). When a frame arrives, the
 * image view of the list that carries the video's path as its tag is given the frame.
 */
public class VideoFrameImageLoader {
    private static final String TAG = "VideoFrameImageLoader";
    /** Longest side of a cached frame in pixels. */
    private static final int MAX_SIDE = 480;

    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();

    private final AbsListView listView;
    private final String[] paths;
    private final LruCache<String, Bitmap> cache;
    private final Set<String> loading = new HashSet<String>();
    private final Handler handler = new Handler(Looper.getMainLooper());

    public VideoFrameImageLoader(Context context, AbsListView listView, String[] paths) {
        this.listView = listView;
        this.paths = paths == null ? new String[0] : paths;
        // An eighth of the memory the app may use, counted in kilobytes.
        int cacheSize = (int) (Runtime.getRuntime().maxMemory() / 1024 / 8);
        cache = new LruCache<String, Bitmap>(cacheSize) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                return bitmap.getByteCount() / 1024;
            }
        };
    }

    /**
     * Starts reading the frame of every video that is neither cached nor being read.
     */
    public void initList() {
        for (final String path : paths) {
            if (path == null) {
                continue;
            }
            final String key = formatVideoUrl(path);
            synchronized (loading) {
                if (cache.get(key) != null || loading.contains(key)) {
                    continue;
                }
                loading.add(key);
            }
            EXECUTOR.execute(new Runnable() {
                @Override
                public void run() {
                    final Bitmap bitmap = readFrame(path);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            synchronized (loading) {
                                loading.remove(key);
                            }
                            if (bitmap == null) {
                                return;
                            }
                            cache.put(key, bitmap);
                            View view = listView.findViewWithTag(path);
                            if (view instanceof ImageView) {
                                ((ImageView) view).setImageBitmap(bitmap);
                            }
                        }
                    });
                }
            });
        }
    }

    public Bitmap showCacheBitmap(String key) {
        return key == null ? null : cache.get(key);
    }

    /**
     * Cache key of a video path: the hex MD5 of the path, so any path gives a plain, fixed-length
     * key.
     */
    public static String formatVideoUrl(String path) {
        if (path == null) {
            return "";
        }
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(path.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            return String.valueOf(path.hashCode());
        }
    }

    private static Bitmap readFrame(String path) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            Bitmap frame = retriever.getFrameAtTime();
            if (frame == null) {
                return null;
            }
            int side = Math.max(frame.getWidth(), frame.getHeight());
            if (side <= MAX_SIDE) {
                return frame;
            }
            float scale = MAX_SIDE / (float) side;
            return Bitmap.createScaledBitmap(frame, Math.round(frame.getWidth() * scale),
                    Math.round(frame.getHeight() * scale), true);
        } catch (RuntimeException e) {
            // Files that are not playable videos (e.g. .prv recordings) have no frame.
            Log.w(TAG, "no frame for " + path + ": " + e.getMessage());
            return null;
        } finally {
            try {
                retriever.release();
            } catch (Exception e) {
                Log.w(TAG, e.toString());
            }
        }
    }
}
