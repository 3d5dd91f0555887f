// Stand-in for the maker's shared-library WifiAdmin: a thin helper over android.net.wifi.WifiManager.
package com.welteren.core.utils;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.util.ArrayList;
import java.util.List;

public class WifiAdmin {

    /** Encryption types used by getEncryptionMethod and createWifiInfo. */
    private static final int TYPE_OPEN = 1, TYPE_WEP = 2, TYPE_WPA = 3;

    private final WifiManager wifiManager;
    // The list that connectConfiguration(index) indexes into: the one last handed out by getConfiguration.
    private List<WifiConfiguration> configurations = new ArrayList<>();

    public WifiAdmin(Context context) {
        wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    public WifiManager getWifiManager() {
        return wifiManager;
    }

    /** One of WifiManager.WIFI_STATE_* (3 = enabled). */
    public int checkState() {
        return wifiManager.getWifiState();
    }

    public void startScan() {
        wifiManager.startScan();
        configurations = configured();
    }

    /** The latest scan results; empty, never null. */
    public List<ScanResult> getWifiList() {
        List<ScanResult> list = wifiManager.getScanResults();
        return list == null ? new ArrayList<>() : list;
    }

    public WifiInfo getWifiInfo() {
        return wifiManager.getConnectionInfo();
    }

    public List<WifiConfiguration> getConfiguration() {
        configurations = configured();
        return configurations;
    }

    public void connectConfiguration(int index) {
        if (index >= 0 && index < configurations.size()) {
            wifiManager.enableNetwork(configurations.get(index).networkId, true);
        }
    }

    public void disconnectWifi(int netId) {
        wifiManager.disableNetwork(netId);
        wifiManager.disconnect();
    }

    /** Adds the configuration and connects to it; returns the new network id (-1 on failure). */
    public int addNetwork(WifiConfiguration config) {
        int id = wifiManager.addNetwork(config);
        if (id != -1) {
            wifiManager.enableNetwork(id, true);
        }
        return id;
    }

    /** The saved configuration for the SSID, or null. */
    public WifiConfiguration isExsits(String ssid) {
        String quoted = "\"" + ssid + "\"";
        for (WifiConfiguration c : configured()) {
            if (quoted.equals(c.SSID) || (ssid != null && ssid.equals(c.SSID))) {
                return c;
            }
        }
        return null;
    }

    /** 1 = open, 2 = WEP, 3 = WPA/WPA2 (from the scan result's capabilities). */
    public int getEncryptionMethod(ScanResult scanResult) {
        String caps = scanResult == null || scanResult.capabilities == null ? "" : scanResult.capabilities;
        if (caps.contains("WPA") || caps.contains("RSN") || caps.contains("SAE")) {
            return TYPE_WPA;
        }
        if (caps.contains("WEP")) {
            return TYPE_WEP;
        }
        return TYPE_OPEN;
    }

    /** A configuration for the SSID with the given type (1 open, 2 WEP, 3 WPA); replaces a saved one. */
    public WifiConfiguration createWifiInfo(String ssid, String password, int type) {
        WifiConfiguration config = new WifiConfiguration();
        config.SSID = "\"" + ssid + "\"";
        WifiConfiguration old = isExsits(ssid);
        if (old != null) {
            wifiManager.removeNetwork(old.networkId);
        }
        if (type == TYPE_WEP) {
            config.wepKeys[0] = "\"" + password + "\"";
            config.wepTxKeyIndex = 0;
            config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
            config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED);
            config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
            config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        } else if (type == TYPE_WPA) {
            config.preSharedKey = "\"" + password + "\"";
            config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
            config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
            config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
            config.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
            config.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
            config.status = WifiConfiguration.Status.ENABLED;
        } else {
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        }
        return config;
    }

    private List<WifiConfiguration> configured() {
        List<WifiConfiguration> list = wifiManager.getConfiguredNetworks();
        return list == null ? new ArrayList<>() : list;
    }
}
