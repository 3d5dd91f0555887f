package com.velleno.vstream.global;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The logged-in account as the rest of the app keys its data: the "account" preference
 * (the login name), or "-1", the id of local rows, when nobody is logged in.
 */
public class NpcCommon {

    public static String getUserID(Context context) {
        String account = PreferenceManager.getDefaultSharedPreferences(context).getString("account", "-1");
        if (account == null || account.length() == 0) {
            return "-1";
        }
        return account;
    }
}
