package com.welteren.gcd10000.core.global;

/** What the job tests read of a simulated camera's state (the stand-in keeps it package-private). */
public final class SimLook {

    private SimLook() {
    }

    /** "pan,tilt" of the PTZ head. */
    public static String ptz(String did) {
        SimCamera c = SimCameras.find(did);
        return c.pan + "," + c.tilt;
    }

    public static String quality(String did, int channel) {
        return SimCameras.find(did).quality[channel];
    }

    public static boolean sleeping(String did) {
        return SimCameras.find(did).sleeping();
    }
}
