package com.velleno.vstream.utils;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtil {
	private static final String TAG = "FileUtil";

	/**
	 * Copies the file src to dst, replacing dst. A failure is logged and leaves no partial dst.
	 */
	public static void copyFile(File src, File dst) {
		File parent = dst.getParentFile();
		if (parent != null && !parent.exists()) {
			parent.mkdirs();
		}
		try (InputStream in = new FileInputStream(src); OutputStream out = new FileOutputStream(dst)) {
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
			}
		} catch (IOException e) {
			Log.e(TAG, "copy " + src + " -> " + dst + " failed", e);
			dst.delete();
		}
	}
}
