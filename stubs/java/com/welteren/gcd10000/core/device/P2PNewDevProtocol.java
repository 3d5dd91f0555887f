// Stand-in for the camera P2P SDK's stream demultiplexer (method names as in the SDK). The simulated camera does
// not use the native protocol library, so stream data handed in here is only counted.
package com.welteren.gcd10000.core.device;

import com.welteren.gcd10000.core.global.DevicesManage;

public class P2PNewDevProtocol {

    private static final P2PNewDevProtocol instance = new P2PNewDevProtocol();
    private long bytes;

    public static P2PNewDevProtocol getInstance() {
        return instance;
    }

    /** Video (streamType 1) or audio (2) data. */
    public synchronized void a(byte[] data, int dataLength, int streamType, int mediaType, int packID, int timeStamp,
                               int frameIndex, int handle, int is4) {
        bytes += dataLength;
    }

    /** XML info (stream type 8). */
    public synchronized void a(byte[] data, int dataLength, int handle) {
        bytes += dataLength;
    }

    /** Talk audio from the camera. */
    public synchronized void b(byte[] data, int dataLength, int handle) {
        bytes += dataLength;
    }

    /** Asks the camera for a key frame on the channel (0-based). */
    public void remoteForceIFrame(String did, int channel) {
        DevicesManage.getInstance().cmd902(did, "PUT /System/" + (channel + 1) + "/RemoteForceIFrame", "");
    }
}
