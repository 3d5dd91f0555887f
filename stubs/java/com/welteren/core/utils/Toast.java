// Stand-in for the maker's shared-library Toast helper: shows an android.widget.Toast from any thread.
package com.welteren.core.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class Toast {

    public static void makeShort(Context context, String text) {
        show(context, text, android.widget.Toast.LENGTH_SHORT);
    }

    public static void makeShort(Context context, int resId) {
        if (context != null) {
            show(context, context.getString(resId), android.widget.Toast.LENGTH_SHORT);
        }
    }

    public static void makeLong(Context context, String text) {
        show(context, text, android.widget.Toast.LENGTH_LONG);
    }

    // Callers also toast from timer and worker threads, so the toast is always shown on the main thread.
    private static void show(Context context, CharSequence text, int duration) {
        if (context == null || text == null) {
            return;
        }
        Runnable r = () -> android.widget.Toast.makeText(context, text, duration).show();
        if (Looper.myLooper() == Looper.getMainLooper()) {
            r.run();
        } else {
            new Handler(Looper.getMainLooper()).post(r);
        }
    }
}
