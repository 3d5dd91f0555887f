// Stand-in for the camera P2P SDK's Wi-Fi setup over the LAN: the request (WifiData 700 read, 701 set) is answered
// by the simulated camera as what=162 with JSON {"result","mac","ssid","random"}, or what=161 after the search time
// when no camera answers.
package com.welteren.gcd10000.core.wifi;

import android.os.Handler;

import com.welteren.gcd10000.core.global.SimCameras;

import java.nio.charset.StandardCharsets;

public class WifiManager {

    private static final WifiManager instance = new WifiManager();
    private Handler handler;
    private int searchTime = 5000;
    private WifiData data;

    public static WifiManager getInstance() {
        return instance;
    }

    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    public void setSearchTime(int millis) {
        this.searchTime = millis;
    }

    public void setWifiData(WifiData wifiData) {
        this.data = wifiData;
    }

    public synchronized void shaking() {
        Handler h = handler;
        WifiData d = data;
        if (h == null || d == null) {
            return;
        }
        stopShaking();
        String answer = SimCameras.wifiSetup(d.type, new String(d.data, 0, Math.min(d.length, d.data.length), StandardCharsets.UTF_8));
        if (answer != null) {
            h.sendMessageDelayed(h.obtainMessage(162, answer), 300);
        } else {
            h.sendMessageDelayed(h.obtainMessage(161), searchTime);
        }
    }

    public synchronized void stopShaking() {
        if (handler != null) {
            handler.removeMessages(161);
            handler.removeMessages(162);
        }
    }
}
