// Stand-in for the maker's shared-library BadgeCountUtils: launcher icon badge count.
package com.welteren.core.utils;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

public class BadgeCountUtils {

    // The start page reads this key back from the default preferences.
    private static final String KEY = "badgeCount";

    /** Keeps the count and announces it to launchers that listen for the badge broadcast. */
    public static void setBadgeCount(Context context, int count) {
        if (context == null) {
            return;
        }
        int n = Math.max(0, count);
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt(KEY, n).apply();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        ComponentName cn = launch == null ? null : launch.getComponent();
        Intent badge = new Intent("android.intent.action.BADGE_COUNT_UPDATE")
                .putExtra("badge_count", n)
                .putExtra("badge_count_package_name", context.getPackageName())
                .putExtra("badge_count_class_name", cn == null ? "" : cn.getClassName());
        context.sendBroadcast(badge);
    }

    public static void removeBadge(Context context) {
        setBadgeCount(context, 0);
    }
}
