// Stand-in for the camera P2P SDK: one Wi-Fi setup request for a camera on the LAN (700 read, 701 set; JSON data).
package com.welteren.gcd10000.core.wifi;

public class WifiData {

    final int type;
    final byte[] data;
    final int length;

    public WifiData(int type, byte[] data, int length) {
        this.type = type;
        this.data = data;
        this.length = length;
    }
}
