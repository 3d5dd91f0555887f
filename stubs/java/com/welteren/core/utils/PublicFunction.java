// Stand-in for the maker's shared-library PublicFunction: directories, dp conversion and picture files.
package com.welteren.core.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

public class PublicFunction {

    private static final String TAG = "PublicFunction";

    public static void createPath(String path) {
        if (path != null && !path.isEmpty()) {
            File dir = new File(path);
            if (!dir.exists() && !dir.mkdirs()) {
                Log.e(TAG, "cannot create " + path);
            }
        }
    }

    public static int dip2px(Context context, float dpValue) {
        float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }

    /** Decodes a picture file; null when it is missing or not a picture. */
    public static Bitmap getLoacalBitmap(String absolutePath) {
        if (absolutePath == null || !new File(absolutePath).isFile()) {
            return null;
        }
        return BitmapFactory.decodeFile(absolutePath);
    }

    /**
     * Writes the bitmap to path/name (PNG for a .png name, JPEG otherwise; the directory is created) and
     * asks the media scanner to add it to the gallery. True when the file was written.
     */
    public static boolean saveImageToGallery(Context context, Bitmap bitmap, String path, String name) {
        if (bitmap == null || bitmap.isRecycled() || path == null || name == null) {
            return false;
        }
        File dir = new File(path);
        if (!dir.isDirectory() && !dir.mkdirs()) {
            return false;
        }
        File file = new File(dir, name);
        Bitmap.CompressFormat format = name.toLowerCase().endsWith(".png")
                ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG;
        try (OutputStream out = new FileOutputStream(file)) {
            if (!bitmap.compress(format, 100, out)) {
                return false;
            }
        } catch (Exception e) {
            Log.e(TAG, "save " + file + ": " + e);
            return false;
        }
        if (context != null) {
            try {
                MediaScannerConnection.scanFile(context, new String[]{file.getAbsolutePath()}, null, null);
            } catch (Exception e) {
                Log.w(TAG, "media scan " + file + ": " + e);
            }
        }
        return true;
    }
}
