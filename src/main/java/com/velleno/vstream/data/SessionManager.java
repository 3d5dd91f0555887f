/*
 * Keeps app settings in one private SharedPreferences file through a single shared instance.
 * Callers pass a Context and a key, which can be one of the constants below, to typed put, get and
 * remove methods. Every method opens the same file by name and holds no other state. Writes use
 * commit, so they finish on disk before the call returns.
 */
package com.velleno.vstream.data;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

public class SessionManager {

    /**
     * Key names for values kept in the preferences file; callers pass them as the name argument.
     */
    public static final String IMG_LOGO = "img_logo";
    public static final String OBJECT_LOGO = "object_logo";

    public static final String MY_LOGO = "my_logo";
    public static final String IMG_WELCOME1 = "img_welcome1";
    public static final String IMG_WELCOME2 = "img_welcome2";
    public static final String IMG_WELCOME3 = "img_welcome3";

    /**
     * Name of the one preferences file that every method opens in private mode, so all keys share
     * one namespace.
     */
    public static final String ROOT = "welteren";

    private static SessionManager manager = null;

    private SessionManager() {

    }

    /**
     * Creates the instance on first use; the whole check runs under the class lock, so concurrent
     * first calls still get a single object.
     */
    public static SessionManager getInstance() {
        synchronized (SessionManager.class) {
            if (manager == null) {
                synchronized (SessionManager.class) {
                    if (manager == null) {
                        manager = new SessionManager();
                    }
                }
            }
            return manager;
        }
    }

    public void putValue(Context context, String name, Integer value) {
        SharedPreferences sp = context.getSharedPreferences(ROOT,
                Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putInt(name, value);
        // commit writes synchronously and returns whether it succeeded; that result is not used
        // here.
        editor.commit();
    }

    public void putValue(Context context, String name, Boolean value) {
        SharedPreferences sp = context.getSharedPreferences(ROOT, Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean(name, value);
        editor.commit();
    }

    public void putValue(Context context, String name, String value) {
        SharedPreferences sp = context.getSharedPreferences(ROOT,
                Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(name, value);
        editor.commit();
    }

    public int getIntValue(Context context, String name) {
        SharedPreferences sp = context.getSharedPreferences(ROOT, Activity.MODE_PRIVATE);
        // An absent key reads as 0, so a stored 0 and a missing key look the same to callers.
        return sp.getInt(name, 0);
    }

    public boolean getBooleanValue(Context context, String name, boolean defaultValue) {
        SharedPreferences sp = context.getSharedPreferences(ROOT, Activity.MODE_PRIVATE);
        return sp.getBoolean(name, defaultValue);
    }

    public String getStringValue(Context context, String name) {
        SharedPreferences sp = context.getSharedPreferences(ROOT,
                Activity.MODE_PRIVATE);
        // An absent key reads as the empty string.
        return sp.getString(name, "");
    }

    public void remove(Context context, String name) {
        SharedPreferences sp = context.getSharedPreferences(ROOT, Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.remove(name);
        editor.commit();
    }
}
