package com.velleno.vstream.wifi;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

/**
 * The shared WifiAdmin with scanning tied to an activity: scan results need the location
 * permission, so no scan is started while the activity lacks it (the screen asks for it itself).
 */
public class WifiAdmin extends com.welteren.core.utils.WifiAdmin {

    public WifiAdmin(Context context) {
        super(context);
    }

    public void startScan(Activity activity) {
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            startScan();
        }
    }

    /** One of WifiManager.WIFI_STATE_* (3 = enabled). */
    public int checkState(Activity activity) {
        return checkState();
    }
}
