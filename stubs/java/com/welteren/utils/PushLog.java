// Stand-in for the push library's logger: forwards to android.util.Log above a settable level.
package com.welteren.utils;

import android.util.Log;

public class PushLog {

    public static final int LEVEL_DEBUG = 1;
    public static final int LEVEL_ERROR = 2;

    // Messages below this level are dropped; a level above LEVEL_ERROR silences the log.
    private static volatile int level = LEVEL_DEBUG;

    public static void selLevel(int level) {
        PushLog.level = level;
    }

    public static void d(String tag, String msg) {
        if (level <= LEVEL_DEBUG) {
            Log.d(tag, String.valueOf(msg));
        }
    }

    public static void e(String tag, String msg) {
        if (level <= LEVEL_ERROR) {
            Log.e(tag, String.valueOf(msg));
        }
    }
}
