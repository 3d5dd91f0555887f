package com.velleno.vstream.wifi;

import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.util.Log;

import java.util.List;

/**
 * Joins a Wi-Fi network by name on a background thread: turns Wi-Fi on if needed, replaces any
 * saved configuration of that SSID with a new one and connects to it.
 */
public class WifiAutoConnectManager {
    private static final String TAG = "WifiAutoConnectManager";
    /** How long to wait for Wi-Fi to come on before giving up. */
    private static final long ENABLE_TIMEOUT_MS = 10000;

    /** The security of the network to join; the app joins only open device hotspots. */
    public enum WifiCipherType {
        WIFICIPHER_NOPASS
    }

    private final WifiManager wifiManager;

    public WifiAutoConnectManager(WifiManager wifiManager) {
        this.wifiManager = wifiManager;
    }

    /** password is not needed for the open networks of WifiCipherType. */
    public void connect(final String ssid, final String password, final WifiCipherType type) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                connectNow(ssid, type);
            }
        }, TAG).start();
    }

    private void connectNow(String ssid, WifiCipherType type) {
        if (!wifiManager.isWifiEnabled()) {
            wifiManager.setWifiEnabled(true);
            long end = System.currentTimeMillis() + ENABLE_TIMEOUT_MS;
            while (wifiManager.getWifiState() != WifiManager.WIFI_STATE_ENABLED && System.currentTimeMillis() < end) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }
        String quoted = "\"" + ssid + "\"";
        List<WifiConfiguration> saved = wifiManager.getConfiguredNetworks();
        if (saved != null) {
            for (WifiConfiguration c : saved) {
                if (quoted.equals(c.SSID)) {
                    wifiManager.removeNetwork(c.networkId);
                }
            }
        }
        int netId = wifiManager.addNetwork(createConfig(quoted, type));
        if (netId == -1) {
            Log.e(TAG, "could not add network " + ssid);
            return;
        }
        wifiManager.enableNetwork(netId, true);
        wifiManager.reconnect();
    }

    private static WifiConfiguration createConfig(String quotedSsid, WifiCipherType type) {
        WifiConfiguration config = new WifiConfiguration();
        config.SSID = quotedSsid;
        if (type == WifiCipherType.WIFICIPHER_NOPASS) {
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        }
        return config;
    }
}
