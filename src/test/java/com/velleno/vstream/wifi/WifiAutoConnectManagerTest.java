/*
 * Checks that WifiAutoConnectManager joins an open network while Wi-Fi is off and a saved entry
 * with a key already exists under the same SSID. Afterwards Wi-Fi must be on and the SSID must
 * have a single open entry. The test polls the WifiManager for that state instead of checking
 * once.
 */
package com.velleno.vstream.wifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import com.velleno.vstream.AppTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.List;

@RunWith(AppTestRunner.class)
@Config(application = Application.class)
public class WifiAutoConnectManagerTest {

    /**
     * Checks every 20 ms for up to 5 s. It returns once the list has bssCount entries and the last
     * one is the open entry for quotedSsid. On timeout it returns the list as found, so the
     * assertions report the actual state.
     */
    private static List<WifiConfiguration> waitForNetwork(WifiManager wifi, String quotedSsid, int bssCount) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < end) {
            List<WifiConfiguration> saved = wifi.getConfiguredNetworks();
            if (saved.size() == bssCount && quotedSsid.equals(saved.get(saved.size() - 1).SSID)
                    && saved.get(saved.size() - 1).allowedKeyManagement.get(WifiConfiguration.KeyMgmt.NONE)) {
                return saved;
            }
            Thread.sleep(20);
        }
        return wifi.getConfiguredNetworks();
    }

    @Test
    public void joinsTheOpenHotspotTurningWifiOnAndReplacingAnOldEntry() throws Exception {
        WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(false);
        WifiConfiguration old = new WifiConfiguration();
        // WifiConfiguration holds SSIDs in double quotes, so the same quoted form is compared
        // later.
        old.SSID = "\"IPC-HOTSPOT\"";
        old.preSharedKey = "\"secret\"";
        wifi.addNetwork(old);

        // An empty password with the no-password cipher type asks for an open network.
        new WifiAutoConnectManager(wifi).connect("IPC-HOTSPOT", "", WifiAutoConnectManager.WifiCipherType.WIFICIPHER_NOPASS);

        List<WifiConfiguration> saved = waitForNetwork(wifi, "\"IPC-HOTSPOT\"", 1);
        assertTrue(wifi.isWifiEnabled());
        // A single entry means the old keyed entry was replaced, not kept beside the new one.
        assertEquals(1, saved.size());
        assertEquals("\"IPC-HOTSPOT\"", saved.get(0).SSID);
        assertTrue(saved.get(0).allowedKeyManagement.get(WifiConfiguration.KeyMgmt.NONE));
    }
}
