package com.velleno.vstream.wifi;

import android.app.Activity;
import android.content.Context;

/**
 * The shared WifiAdmin with scanning tied to an activity.
 */
public class WifiAdmin extends com.welteren.core.utils.WifiAdmin {

    public WifiAdmin(Context context) {
        super(context);
    }

    public void startScan(Activity activity) {
        startScan();
    }

    /** One of WifiManager.WIFI_STATE_* (3 = enabled). */
    public int checkState(Activity activity) {
        return checkState();
    }
}
