// Stand-in for the camera P2P SDK's internal logger (class name as in the SDK).
package com.welteren.gcd10000.core.b;

import android.util.Log;

public class c {

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }
}
