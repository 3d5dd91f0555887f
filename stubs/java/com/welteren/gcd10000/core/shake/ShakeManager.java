// Stand-in for the camera P2P SDK's LAN search: the simulated cameras that are on answer; each answer reaches the
// handler as what=18 with JSON {"ip","DID","mac"[,"sid"]}, the end of the search as what=17.
package com.welteren.gcd10000.core.shake;

import android.os.Handler;

import com.welteren.gcd10000.core.global.SimCameras;

import java.util.List;

public class ShakeManager {

    private static final ShakeManager instance = new ShakeManager();
    private Handler handler;
    private long searchTime = 3000;
    private String address = "255.255.255.255";

    public static ShakeManager getInstance() {
        return instance;
    }

    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    public void setSearchTime(long millis) {
        this.searchTime = millis;
    }

    /** Broadcast address of the search. */
    public void setAddress(String broadcastAddress) {
        this.address = broadcastAddress;
    }

    public synchronized void shaking() {
        Handler h = handler;
        if (h == null) {
            return;
        }
        stopShaking();
        List<String> found = SimCameras.lanSearch();
        for (int i = 0; i < found.size(); i++) {
            h.sendMessageDelayed(h.obtainMessage(18, found.get(i)), Math.min(searchTime, 200L * (i + 1)));
        }
        h.sendMessageDelayed(h.obtainMessage(17), searchTime);
    }

    public synchronized void stopShaking() {
        if (handler != null) {
            handler.removeMessages(18);
            handler.removeMessages(17);
        }
    }
}
