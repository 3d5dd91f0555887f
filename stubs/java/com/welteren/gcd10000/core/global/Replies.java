// Stand-in for the camera P2P SDK: how answers reach the app - broadcasts "com.welteren.gcd10000.<NAME>" sent with
// the application context, and callbacks run on the main looper.
package com.welteren.gcd10000.core.global;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.io.Serializable;

public final class Replies {

    /** Delay of an answer after its request, as over the network. */
    static final long DELAY = 100;
    private static volatile Context context;

    private Replies() {
    }

    /** The context that answers are broadcast with (the application's). */
    public static void setContext(Context c) {
        context = c == null || c.getApplicationContext() == null ? c : c.getApplicationContext();
    }

    static void post(Runnable r, long delay) {
        new Handler(Looper.getMainLooper()).postDelayed(r, delay);
    }

    /** Broadcasts action with extras given as name, value pairs (String, Integer or Serializable values). */
    static void send(String action, Object... extras) {
        Intent intent = new Intent("com.welteren.gcd10000." + action);
        for (int i = 0; i + 1 < extras.length; i += 2) {
            String name = (String) extras[i];
            Object v = extras[i + 1];
            if (v instanceof Integer) {
                intent.putExtra(name, (int) (Integer) v);
            } else if (v == null || v instanceof String) {
                intent.putExtra(name, (String) v);
            } else {
                intent.putExtra(name, (Serializable) v);
            }
        }
        post(() -> {
            Context c = context;
            if (c != null) {
                intent.setPackage(c.getPackageName());
                c.sendBroadcast(intent);
            }
        }, DELAY);
    }
}
