/*
 * The single shared instance becomes the process-wide default handler only through init, which
 * must run before a crash so that the context is set. uncaughtException then logs the crash, saves
 * the trace to a file and passes it to the handler it replaced.
 */
package com.velleno.vstream.utils;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Catches uncaught exceptions: writes the stack trace to files/crash/crash-<time>.log, logs it,
 * then hands the exception on to the handler that was installed before.
 */
public class LuCrashHandler implements Thread.UncaughtExceptionHandler {
	private static final String TAG = "LuCrashHandler";
	private static final LuCrashHandler INSTANCE = new LuCrashHandler();

	private Context context;
	private Thread.UncaughtExceptionHandler previous;

	private LuCrashHandler() {
	}

	public static LuCrashHandler getInstance() {
		return INSTANCE;
	}

	public void init(Context context) {
		// Prefers the application context, which lives as long as the process, over the one passed
		// in.
		this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
		Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
		// A second init leaves previous alone; without this check the handler would record itself
		// as previous and call itself again on every crash.
		if (current != this) {
			previous = current;
			Thread.setDefaultUncaughtExceptionHandler(this);
		}
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		Log.e(TAG, "uncaught exception in " + thread.getName(), ex);
		try {
			File dir = new File(context.getFilesDir(), "crash");
			dir.mkdirs();
			// The timestamp has second resolution and uses Locale.US for ASCII digits; two crashes
			// in the same second share one file name, and FileWriter overwrites the earlier file.
			String time = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
			try (PrintWriter out = new PrintWriter(new FileWriter(new File(dir, "crash-" + time + ".log")))) {
				out.println("thread: " + thread.getName());
				ex.printStackTrace(out);
			}
		} catch (Exception e) {
			Log.e(TAG, "could not write the crash log", e);
		}
		if (previous != null) {
			previous.uncaughtException(thread, ex);
		}
	}
}
