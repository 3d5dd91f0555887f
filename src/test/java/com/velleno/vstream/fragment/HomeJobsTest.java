package com.velleno.vstream.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.velleno.stub.server.StubServer;
import com.velleno.vstream.AppTestRunner;
import com.velleno.vstream.Jobs;
import com.velleno.vstream.R;
import com.velleno.vstream.activity.MainActivity;
import com.velleno.vstream.db.DBManager;
import com.velleno.vstream.entity.DeviceVO;
import com.welteren.gcd10000.core.global.DevicesManage;
import com.welteren.gcd10000.core.global.SimCameras;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.Calendar;
import java.util.List;
import java.util.stream.Collectors;

/** Jobs of the Home tab's device list (HomeFragment in MainActivity, rows by DeviceAdapter). */
@RunWith(AppTestRunner.class)
public class HomeJobsTest {

    static final String IPC = StubServer.SIM_DID;
    static final String NVR = "NGLSPN-000002-SIMBB";

    MainActivity main;
    ListView list;

    @Before
    public void setUp() throws Exception {
        Jobs.reset();
        Jobs.login();
        onWifi();
    }

    /** The phone is on Wi-Fi (row actions and the LAN broadcast address read it). */
    static void onWifi() {
        Context app = RuntimeEnvironment.getApplication();
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setDhcpInfo(new DhcpInfo());
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** MainActivity as the app starts it after login; the Home tab loads the list. */
    void openHome() {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Jobs.idle(3000);
        list = main.findViewById(R.id.lv_device_info);
    }

    ListAdapter rows() {
        return ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
    }

    /** The bound row of the device (the list is newest first). */
    View row(String did) {
        for (int i = 0; i < rows().getCount(); i++) {
            if (did.equals(((DeviceVO) rows().getItem(i)).getDid())) {
                return rows().getView(i, null, list);
            }
        }
        throw new AssertionError(did + " not listed");
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** A user's tap (taps closer than 500 ms are dropped by the app). */
    static void tap(View v) {
        try {
            Thread.sleep(600);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        v.performClick();
    }

    static void confirm() {
        tap(ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok));
    }

    List<String> dbDids() {
        return DBManager.findDevices(main, new DeviceVO(StubServer.MAIL, null)).stream().map(DeviceVO::getDid).collect(Collectors.toList());
    }

    /** J11: the account's cameras come from the server with their state; the DB follows the cloud list; a far-off clock is reset. */
    @Test
    public void homeListLoadsCloudDevicesWithOnlineState() {
        StubServer.addDevice(StubServer.MAIL, NVR, "admin", "admin123", "Sim NVR");
        SimCameras.setOnline(NVR, false);
        DBManager.addDevice(RuntimeEnvironment.getApplication(), new DeviceVO(StubServer.MAIL, "NGLSPP-000009-GONEE"));
        Calendar off = Calendar.getInstance();
        off.add(Calendar.DATE, 3);
        DevicesManage.getInstance().setDeviceSysTime(IPC, off);
        openHome();

        assertEquals(2, rows().getCount());
        assertEquals(List.of("Sim camera", "Online  Channels: 1"), List.of(text(row(IPC), R.id.tv_device_name), text(row(IPC), R.id.tv_offon)));
        assertEquals(List.of("Sim NVR", "Offline"), List.of(text(row(NVR), R.id.tv_device_name), text(row(NVR), R.id.tv_offon)));
        assertEquals(List.of(NVR, IPC), dbDids().stream().sorted().collect(Collectors.toList()));
        DevicesManage.getInstance().getDeviceSysTime(IPC);
        Jobs.idle(300);
        List<Intent> times = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .filter(i -> i.getAction().endsWith("RET_GET_DEVICETIME")).collect(Collectors.toList());
        Calendar now = (Calendar) times.get(times.size() - 1).getSerializableExtra("time");
        assertTrue(Math.abs(now.getTimeInMillis() - System.currentTimeMillis()) < 60_000);

        // the refresh button reads the cloud list again
        StubServer.addDevice(StubServer.MAIL, IPC, "admin", "admin123", "Porch");
        tap(main.findViewById(R.id.left_operate_refresh));
        Jobs.idle(1500);
        assertEquals("Porch", text(row(IPC), R.id.tv_device_name));
    }
}
