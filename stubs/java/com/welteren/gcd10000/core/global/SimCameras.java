// Stand-in for the camera P2P SDK: the registry of simulated cameras that the SDK stand-in talks to. Tests can add
// cameras, switch them off and on, or start again from the three default ones.
package com.welteren.gcd10000.core.global;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class SimCameras {

    private static final Map<String, SimCamera> cameras = new ConcurrentHashMap<>();

    static {
        reset();
    }

    private SimCameras() {
    }

    /**
     * Back to the defaults: IPC NGLSPP-000001-SIMAA, 4-channel NVR NGLSPN-000002-SIMBB and the second demo IPC
     * NGLSPP-000002-SIMAB (not on the phone's LAN), all admin/admin123.
     */
    public static synchronized void reset() {
        SimMedia.stopAll(null);
        cameras.clear();
        add("NGLSPP-000001-SIMAA", "IPC", 1, "admin", "admin123");
        add("NGLSPN-000002-SIMBB", "NVR", 4, "admin", "admin123");
        add("NGLSPP-000002-SIMAB", "IPC", 1, "admin", "admin123");
        find("NGLSPP-000002-SIMAB").onLan = false;
    }

    /** Adds (or replaces) a camera; type as reported by getDeviceInfo (IPC, NVR, ...). */
    public static void add(String did, String type, int channels, String user, String password) {
        cameras.put(key(did), new SimCamera(did, type, channels, user, password));
    }

    public static void setOnline(String did, boolean online) {
        SimCamera c = find(did);
        if (c != null) {
            c.online = online;
            if (!online) {
                SimMedia.stopAll(c.did);
            }
        }
    }

    /**
     * Gives the camera a function or takes it away in its /System/DeviceCap (in every channel): a flag such as FTP or
     * FaceReco, or one with a Support child such as RecordPlanV2, PolygonRegion or MaskDetect.
     */
    public static void setCapability(String did, String function, boolean on) {
        SimCamera c = find(did);
        if (c != null) {
            synchronized (c) {
                c.deviceCap = c.deviceCap.replaceAll("(<" + function + ">(<Support>)?)(true|false)<", "$1" + on + "<");
            }
        }
    }

    /** Device ids match with or without dashes. */
    static String key(String did) {
        return did == null ? "" : did.replace("-", "").trim().toUpperCase(Locale.US);
    }

    static SimCamera find(String did) {
        return cameras.get(key(did));
    }

    /**
     * LAN search answers: {"ip","DID","mac"} of each camera that is on and on the LAN, plus "sid" once it heard a
     * sound-wave pairing.
     */
    public static List<String> lanSearch() {
        List<String> found = new ArrayList<>();
        for (SimCamera c : cameras.values()) {
            if (c.isOnline() && c.onLan) {
                try {
                    found.add(new JSONObject().put("ip", c.apMode ? "192.168.10.1" : c.ip).put("DID", c.did)
                            .put("mac", c.isNvr() ? c.mac : c.wifiMac).put("sid", c.soundId).toString());
                } catch (JSONException ignored) {
                }
            }
        }
        return found;
    }

    /** The camera heard the phone's sound-wave pairing (phone id, SSID): it joins that Wi-Fi and answers with the id. */
    public static void hearSoundWave(String did, int phoneId, String ssid) {
        SimCamera c = find(did);
        if (c != null) {
            c.ssid = ssid;
            c.apMode = false;
            c.soundId = String.valueOf(phoneId);
        }
    }

    /**
     * Wi-Fi setup over the LAN (700 read, 701 set: {"mac","random","ssid","password"}) answered by the camera with
     * that MAC, else by the camera in AP mode: {"result","mac","ssid","random"}; null when none answers.
     */
    public static String wifiSetup(int type, String request) {
        try {
            JSONObject req = new JSONObject(request);
            SimCamera cam = null;
            for (SimCamera c : cameras.values()) {
                if (c.isOnline() && !c.isNvr() && (c.wifiMac.equalsIgnoreCase(req.optString("mac")) || cam == null && c.apMode)) {
                    cam = c;
                }
            }
            if (cam == null) {
                return null;
            }
            String result = type == 701 ? cam.setWifi(req.optString("ssid"), req.optString("random"), req.optString("password")) : "ok";
            return new JSONObject().put("result", result).put("mac", cam.wifiMac).put("ssid", cam.ssid)
                    .put("random", cam.wifiRandom).toString();
        } catch (JSONException e) {
            return null;
        }
    }
}
