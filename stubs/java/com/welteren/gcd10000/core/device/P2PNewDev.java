// Stand-in for the camera P2P SDK's device object (method name as in the SDK). c(path, false) finishes a
// downloaded recording: the simulated camera hands out files that are complete, so it only checks the file.
package com.welteren.gcd10000.core.device;

import android.util.Log;

import java.io.File;

public class P2PNewDev {

    private static final P2PNewDev instance = new P2PNewDev();

    public static P2PNewDev getInstance() {
        return instance;
    }

    public void c(String path, boolean b) {
        File f = new File(path);
        Log.i("P2PNewDev", path + (f.isFile() ? " ready, " + f.length() + " bytes" : " missing"));
    }
}
