package com.velleno.vstream.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.DhcpInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.velleno.stub.server.StubServer;
import com.velleno.vstream.AppTestRunner;
import com.velleno.vstream.Jobs;
import com.velleno.vstream.R;
import com.velleno.vstream.activity.AddDevice.LuBindingDeviceActivity;
import com.velleno.vstream.db.DBManager;
import com.velleno.vstream.entity.DeviceVO;
import com.velleno.vstream.entity.WiFiVO;
import com.velleno.vstream.global.FList;
import com.welteren.gcd10000.core.entity.APListVO;
import com.welteren.gcd10000.core.global.DevicesManage;
import com.welteren.gcd10000.core.global.SimCameras;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.ShadowWifiManager;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Jobs J18, J21-J25: adding a device from the Home "+" menu and the dormant add screens. */
@RunWith(AppTestRunner.class)
public class AddDeviceJobsTest {

    private static final String NEW_DID = "NGLSPP-000003-SIMCC";
    private static final String NVR_DID = "NGLSPN-000002-SIMBB";

    @Before
    public void setUp() throws Exception {
        Jobs.reset();
        FList.getInstance().clear();
    }

    /** Lets the 500 ms of real time that Utils.isFastDoubleClick wants between taps pass first. */
    static void click(View v) {
        pause();
        v.performClick();
    }

    static void pause() {
        try {
            Thread.sleep(550);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    static <T extends Activity> T start(Class<T> screen, Intent intent) {
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    static void fill(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    static Intent intent(Class<?> screen) {
        return new Intent(RuntimeEnvironment.getApplication(), screen);
    }

    /** Lets time pass (main looper and real threads) until the condition holds, at most about 10 s of real time. */
    static boolean await(BooleanSupplier done) {
        for (int i = 0; i < 120; i++) {
            if (done.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(30);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            Jobs.idle(200);
        }
        return false;
    }

    static Intent awaitStarted(Activity a) {
        Intent[] next = new Intent[1];
        await(() -> (next[0] = shadowOf(a).getNextStartedActivity()) != null);
        return next[0];
    }

    /** The phone joins the Wi-Fi ssid; scanning shows the given networks. */
    public static void phoneWifi(String ssid, String... scanned) {
        Context app = RuntimeEnvironment.getApplication();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        ShadowWifiManager wifi = shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE));
        wifi.setConnectionInfo(info);
        List<ScanResult> results = new ArrayList<>();
        for (String name : scanned) {
            ScanResult r = new ScanResult();
            r.SSID = name;
            r.level = -50;
            results.add(r);
        }
        wifi.setScanResults(results);
        wifi.setDhcpInfo(new DhcpInfo());
    }

    // J18: phone on the camera's hotspot -> DeviceAPInfo -> APConnect -> AddWiFi: home SSID + pwd -> camera on the
    // home Wi-Fi, added locally, bound and added on the server.
    @Test
    public void apHotspotProvisioningPutsTheCameraOnTheHomeWifiAndBindsIt() {
        Jobs.login();
        SimCameras.add(NEW_DID, "IPC", 1, "admin", "admin");
        DevicesManage.getInstance().enterAPMode(NEW_DID); // a fresh camera offers its hotspot
        phoneWifi("ZWAP_" + NEW_DID, "Office-2G", "ZWAP_" + NEW_DID);

        DeviceAPInfoActivity info = start(DeviceAPInfoActivity.class, intent(DeviceAPInfoActivity.class));
        Jobs.idle(100);
        click(info.findViewById(R.id.btn_setup));
        DeviceAPConnectActivity connect = start(DeviceAPConnectActivity.class, shadowOf(info).getNextStartedActivity());
        DeviceAddWiFiActivity wifi = start(DeviceAddWiFiActivity.class, awaitStarted(connect));
        assertTrue(await(() -> wifi.getString(R.string.wifi_get_info_success).equals(ShadowToast.getTextOfLatestToast())));

        ListView aps = wifi.findViewById(R.id.lv_wifi_list);
        int pos = 0;
        while (!"Office-2G".equals(((APListVO) aps.getAdapter().getItem(pos)).getSsid())) {
            pos++;
        }
        pause();
        aps.performItemClick(aps.getAdapter().getView(pos, null, aps), pos, pos);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.et_wifi_pwd)).setText("officePass1");
        click(dialog.findViewById(R.id.btn_ok));
        phoneWifi("Office-2G"); // the hotspot is gone; the phone is back on the home network
        Intent bind = awaitStarted(wifi);
        assertEquals(NEW_DID, bind.getStringExtra("devid"));
        assertNotNull(FList.getInstance().getDeviceVOById(NEW_DID));
        assertEquals("officePass1", DBManager.findWifi(wifi, new WiFiVO("Office-2G")).getPwd());

        Robolectric.buildActivity(LuBindingDeviceActivity.class, bind).setup();
        assertTrue(await(() -> StubServer.devicesOf(StubServer.MAIL).stream().anyMatch(d -> d.did().equals(NEW_DID))));
        String[] cameraSsid = new String[1];
        wifi.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent i) {
                cameraSsid[0] = i.getStringExtra("ssid");
            }
        }, new IntentFilter("com.welteren.gcd10000.RET_GET_WIFI_INFO"), Context.RECEIVER_NOT_EXPORTED);
        DevicesManage.getInstance().getWifiInfo(NEW_DID, "");
        Jobs.idle(300);
        assertEquals("Office-2G", cameraSsid[0]);
    }

    // J21: menu "manually add" -> DeviceAddActivity; DID + name + pwd -> on the server and in the list.
    @Test
    public void manualAddPutsTheDeviceOnTheServerAndInTheList() {
        Jobs.login();
        DeviceAddActivity add = start(DeviceAddActivity.class, intent(DeviceAddActivity.class));
        fill(add, R.id.et_device_id, NEW_DID);
        fill(add, R.id.et_device_name, "Garage");
        fill(add, R.id.et_device_password, "secret12");
        click(add.findViewById(R.id.btn_submit));
        Jobs.idle(2000);

        StubServer.Device d = StubServer.devicesOf(StubServer.MAIL).stream()
                .filter(x -> x.did().equals(NEW_DID)).findFirst().orElse(null);
        assertNotNull(d);
        assertEquals("Garage", d.name());
        assertEquals("admin", d.user());
        assertEquals("secret12", d.pwd());
        assertNotNull(FList.getInstance().getDeviceVOById(NEW_DID));
        assertEquals(add.getString(R.string.add_device_success), ShadowToast.getTextOfLatestToast());
        assertEquals(Activity.RESULT_OK, shadowOf(add).getResultCode());
        assertTrue(add.isFinishing());
    }

    // J21 refusals: a malformed ID, an ID already in the list, and one the account already holds.
    @Test
    public void manualAddRefusesMalformedAndAlreadyAddedIds() {
        Jobs.login();
        DeviceAddActivity add = start(DeviceAddActivity.class, intent(DeviceAddActivity.class));
        fill(add, R.id.et_device_name, "Garage");
        fill(add, R.id.et_device_password, "secret12");
        fill(add, R.id.et_device_id, "NGLSPP-03-SIMCC");
        click(add.findViewById(R.id.btn_submit));
        assertEquals(add.getString(R.string.device_id_length), ShadowToast.getTextOfLatestToast());

        DeviceVO listed = new DeviceVO();
        listed.setDid(NEW_DID);
        FList.getInstance().put(listed);
        fill(add, R.id.et_device_id, NEW_DID.replace("-", ""));
        click(add.findViewById(R.id.btn_submit));
        assertEquals(add.getString(R.string.device_exists, ""), ShadowToast.getTextOfLatestToast());

        fill(add, R.id.et_device_id, StubServer.SIM_DID);
        click(add.findViewById(R.id.btn_submit));
        Jobs.idle(2000);
        assertEquals(add.getString(R.string.add_device_exists), ShadowToast.getTextOfLatestToast());
        assertEquals(1, StubServer.devicesOf(StubServer.MAIL).size());
    }

    // J22: menu "LAN scan" -> DeviceLANScanActivity lists the cameras found that are not in the list yet -> a pick
    // opens DeviceAddActivity(DID, lan=1).
    @Test
    public void lanScanListsNewCamerasAndOpensTheAddScreen() {
        DeviceVO listed = new DeviceVO();
        listed.setDid(StubServer.SIM_DID);
        FList.getInstance().put(listed);
        phoneWifi("Office-2G");
        DeviceLANScanActivity scan = start(DeviceLANScanActivity.class, intent(DeviceLANScanActivity.class));
        Jobs.idle(1000);

        ListView found = scan.findViewById(R.id.lv_lan_scan);
        assertEquals(1, found.getAdapter().getCount());
        assertEquals(NVR_DID, ((DeviceVO) found.getAdapter().getItem(0)).getDid());
        pause();
        found.performItemClick(found.getAdapter().getView(0, null, found), 0, 0);
        Intent next = shadowOf(scan).getNextStartedActivity();
        assertEquals(NVR_DID, next.getStringExtra("DID"));
        assertEquals(1, next.getIntExtra("lan", 0));
        DeviceAddActivity add = start(DeviceAddActivity.class, next);
        assertEquals(NVR_DID, ((EditText) add.findViewById(R.id.et_device_id)).getText().toString());
        assertEquals(add.getString(R.string.add_device), ((TextView) add.findViewById(R.id.tv_page_title)).getText());
    }

    // J23 (dormant): DeviceListDIDActivity; from Home (no list passed) it is empty; given found devices, a pick opens
    // DeviceAddActivity(DID, lan=1) and the added device leaves the list.
    @Test
    public void discoveredDevicesListOpensTheAddScreen() {
        DeviceListDIDActivity fromHome = start(DeviceListDIDActivity.class, intent(DeviceListDIDActivity.class));
        assertEquals(0, ((ListView) fromHome.findViewById(R.id.lv_device_list)).getAdapter().getCount());

        ArrayList<DeviceVO> devices = new ArrayList<>(List.of(new DeviceVO("-1", NEW_DID, null, null),
                new DeviceVO("-1", NVR_DID, null, null)));
        DeviceListDIDActivity list = start(DeviceListDIDActivity.class,
                intent(DeviceListDIDActivity.class).putExtra("deviceList", devices));
        ListView lv = list.findViewById(R.id.lv_device_list);
        pause();
        lv.performItemClick(lv.getAdapter().getView(1, null, lv), 1, 1);
        Intent next = shadowOf(list).getNextStartedActivity();
        assertEquals(DeviceAddActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(NVR_DID, next.getStringExtra("DID"));
        assertEquals(1, next.getIntExtra("lan", 0));
        shadowOf(list).receiveResult(next, Activity.RESULT_OK, new Intent().putExtra("DID", NVR_DID));
        assertEquals(1, lv.getAdapter().getCount());
        assertTrue(list.isFinishing());
    }

    // J24 (dormant): DeviceSoundAdd -> DeviceSoundWiFi (SSID + pwd played as sound) -> DeviceSoundLoad; the camera that
    // heard it answers the LAN search with the phone's id -> DeviceAddActivity(DID).
    @Test
    public void soundWavePairingFindsTheCameraThatHeardIt() {
        SimCameras.add(NEW_DID, "IPC", 1, "admin", "admin");
        phoneWifi("Office-2G");
        DeviceSoundAddActivity first = start(DeviceSoundAddActivity.class, intent(DeviceSoundAddActivity.class));
        click(first.findViewById(R.id.btn_next));
        DeviceSoundWiFiActivity wifi = start(DeviceSoundWiFiActivity.class, shadowOf(first).getNextStartedActivity());
        assertEquals("Office-2G", ((TextView) wifi.findViewById(R.id.tv_ssid)).getText().toString());
        ((EditText) wifi.findViewById(R.id.et_pwd)).setText("officePass1");
        click(wifi.findViewById(R.id.btn_next));
        assertEquals("officePass1", DBManager.findWifi(wifi, new WiFiVO("Office-2G")).getPwd());
        Intent load = shadowOf(wifi).getNextStartedActivity();

        SimCameras.hearSoundWave(NEW_DID, load.getIntExtra("randomId", 0), load.getStringExtra("SSID"));
        DeviceSoundLoadActivity search = start(DeviceSoundLoadActivity.class, load);
        click(search.findViewById(R.id.btn_next)); // skip the rest of the sound, search now
        Jobs.idle(1500);
        Intent add = shadowOf(search).getNextStartedActivity();
        assertEquals(DeviceAddActivity.class.getName(), add.getComponent().getClassName());
        assertEquals(NEW_DID, add.getStringExtra("DID"));
    }

    // J25 (dormant): DeviceSelectAdd "AP connect" -> DeviceListWifiActivity lists the camera hotspots around; and
    // DeviceAddLocalActivity keeps a device on the phone only (user "-1").
    @Test
    public void dormantAddScreensListHotspotsAndAddLocally() {
        phoneWifi("Office-2G", "Office-2G", "ZWAP_" + NEW_DID);
        DeviceSelectAddActivity select = start(DeviceSelectAddActivity.class, intent(DeviceSelectAddActivity.class));
        click(select.findViewById(R.id.ll_ap_connect));
        DeviceListWifiActivity hotspots = start(DeviceListWifiActivity.class, shadowOf(select).getNextStartedActivity());
        ListView lv = hotspots.findViewById(R.id.lv_device_list);
        assertTrue(await(() -> lv.getAdapter().getCount() == 1));
        assertEquals("ZWAP_" + NEW_DID, ((WiFiVO) lv.getAdapter().getItem(0)).getSsid());

        DeviceAddLocalActivity local = start(DeviceAddLocalActivity.class, intent(DeviceAddLocalActivity.class));
        fill(local, R.id.et_device_id, NEW_DID);
        fill(local, R.id.et_device_name, "Shed");
        fill(local, R.id.et_device_password, "admin");
        click(local.findViewById(R.id.btn_submit));
        assertEquals("Shed", DBManager.findDevices(local, new DeviceVO("-1", NEW_DID)).get(0).getName());
        assertNotNull(FList.getInstance().getDeviceVOById(NEW_DID));
    }
}
