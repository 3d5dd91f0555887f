package com.velleno.vstream.activity;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.velleno.vstream.Jobs;
import com.velleno.vstream.global.FList;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

/** What the file and message job tests share: the main screen with the account's IPC, its tabs, clicks and dialogs. */
final class Tabs {

    static final String DID = "NGLSPP-000001-SIMAA";

    private Tabs() {
    }

    /** MainActivity after the home tab has loaded the account's cameras and found the IPC online. */
    static MainActivity main() {
        // A phone on Wi-Fi: the home tab reads the network's DHCP data for its LAN search.
        shadowOf((WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE)).setDhcpInfo(new DhcpInfo());
        FList.getInstance().clear();                                           // as in a fresh process
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        for (int i = 0; i < 100 && (FList.getInstance().getDeviceVOById(DID) == null
                || !Integer.valueOf(1).equals(FList.getInstance().getDeviceVOById(DID).getIsOnline())); i++) {
            Jobs.idle(100);
        }
        return main;
    }

    /** The view of a tab's fragment. */
    static View tab(MainActivity main, Class<?> type) {
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return f.getView();
            }
        }
        return null;
    }

    /** Clicks as a person does: after the app's 500 ms double-click guard. */
    static void click(View v) throws InterruptedException {
        Thread.sleep(510);
        v.performClick();
        Jobs.idle(300);
    }

    /** A view of the newest shown dialog that has it. */
    static View dialogView(int id) {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (shown.get(i).isShowing() && shown.get(i).findViewById(id) != null) {
                return shown.get(i).findViewById(id);
            }
        }
        return null;
    }
}
