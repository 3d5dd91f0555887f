package com.velleno.vstream.activity;

import static com.velleno.vstream.Jobs.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

/** Adding a device from the Home "+" menu and the dormant add screens. */
@RunWith(AppTestRunner.class)
public class AddDeviceJobsTest {

    @Before
    public void setUp() throws Exception {
        reset();
    }

    private static <T extends Activity> T start(Class<T> screen) {
        return Robolectric.buildActivity(screen, new Intent(RuntimeEnvironment.getApplication(), screen)).setup().get();
    }

    /** The next screen the app starts, once it has. */
    private static Intent awaitStarted(Activity a) {
        assertTrue(until(() -> shadowOf(a).peekNextStartedActivity() != null));
        return shadowOf(a).getNextStartedActivity();
    }

    // Phone on the camera's hotspot -> DeviceAPInfo -> APConnect -> AddWiFi: home SSID + pwd -> camera on the
    // home Wi-Fi, added locally, bound and added on the server.
    @Test
    public void apHotspotProvisioningPutsTheCameraOnTheHomeWifiAndBindsIt() {
        login();
        SimCameras.add(NEW_DID, "IPC", 1, "admin", "admin");
        DevicesManage.getInstance().enterAPMode(NEW_DID); // a fresh camera offers its hotspot
        phoneWifi("ZWAP_" + NEW_DID, "Office-2G", "ZWAP_" + NEW_DID);

        DeviceAPInfoActivity info = start(DeviceAPInfoActivity.class);
        tap(info, R.id.btn_setup);
        DeviceAPConnectActivity connect = open(info, DeviceAPConnectActivity.class);
        DeviceAddWiFiActivity wifi = Robolectric.buildActivity(DeviceAddWiFiActivity.class, awaitStarted(connect)).setup().get();
        assertTrue(until(() -> wifi.getString(R.string.wifi_get_info_success).equals(toast())));

        pick((ListView) wifi.findViewById(R.id.lv_wifi_list), "Office-2G");
        ((EditText) dialogView(R.id.et_wifi_pwd)).setText("officePass1");
        tapDialog(R.id.btn_ok);
        phoneWifi("Office-2G"); // the hotspot is gone; the phone is back on the home network
        Intent bind = awaitStarted(wifi);
        assertEquals(NEW_DID, bind.getStringExtra("devid"));
        assertNotNull(FList.getInstance().getDeviceVOById(NEW_DID));
        assertEquals("officePass1", DBManager.findWifi(wifi, new WiFiVO("Office-2G")).getPwd());

        Robolectric.buildActivity(LuBindingDeviceActivity.class, bind).setup();
        assertTrue(until(() -> StubServer.devicesOf(StubServer.MAIL).stream().anyMatch(d -> d.did().equals(NEW_DID))));
        assertEquals("Office-2G", ask("RET_GET_WIFI_INFO", "ssid", () -> DevicesManage.getInstance().getWifiInfo(NEW_DID, "")));
    }

    // From the home Wi-Fi: the phone's settings join the hotspot; only the home network goes on as pre-selected.
    @Test
    public void apInfoPreselectsOnlyTheHomeNetwork() {
        phoneWifi("Office-2G", "Office-2G", "Office-2G_5G");
        DeviceAPInfoActivity info = start(DeviceAPInfoActivity.class);
        tap(info, R.id.btn_setup);
        phoneWifi("ZWAP_" + NEW_DID);
        shadowOf(info).receiveResult(shadowOf(info).getNextStartedActivity(), Activity.RESULT_OK, null);
        tap(info, R.id.btn_setup);
        List<APListVO> aps = (List<APListVO>) next(info).getSerializableExtra("apList");
        assertEquals(List.of("Office-2G"), aps.stream().filter(APListVO::isSelected).map(APListVO::getSsid).collect(Collectors.toList()));
    }

    // Menu "manually add" -> DeviceAddActivity; DID + name + pwd -> on the server and in the list.
    @Test
    public void manualAddPutsTheDeviceOnTheServerAndInTheList() {
        login();
        DeviceAddActivity add = start(DeviceAddActivity.class);
        tap(add, R.id.iv_qr_code); // the user backs out of the scanner and types the ID
        shadowOf(add).receiveResult(shadowOf(add).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
        assertFalse(add.isFinishing());
        type(add, R.id.et_device_id, NEW_DID);
        type(add, R.id.et_device_name, "Garage");
        type(add, R.id.et_device_password, "secret12");
        tap(add, R.id.btn_submit);
        idle(2000);

        StubServer.Device d = StubServer.devicesOf(StubServer.MAIL).stream()
                .filter(x -> x.did().equals(NEW_DID)).findFirst().orElse(null);
        assertNotNull(d);
        assertEquals("Garage", d.name());
        assertEquals("admin", d.user());
        assertEquals("secret12", d.pwd());
        assertNotNull(FList.getInstance().getDeviceVOById(NEW_DID));
        assertEquals(add.getString(R.string.add_device_success), toast());
        assertEquals(Activity.RESULT_OK, shadowOf(add).getResultCode());
        assertTrue(add.isFinishing());
    }

    // A 10-character ID with the name left empty is added under its ID.
    @Test
    public void manualAddWithoutNameUsesTheId() {
        login();
        DeviceAddActivity add = start(DeviceAddActivity.class);
        type(add, R.id.et_device_id, "WK12345678");
        type(add, R.id.et_device_password, "secret12");
        tap(add, R.id.btn_submit);
        idle(2000);
        assertTrue(StubServer.devicesOf(StubServer.MAIL).stream().anyMatch(d -> d.name().equals("WK12345678")));
    }

    // Refusals: a malformed ID, an ID already in the list, and one the account already holds.
    @Test
    public void manualAddRefusesMalformedAndAlreadyAddedIds() {
        login();
        DeviceAddActivity add = start(DeviceAddActivity.class);
        type(add, R.id.et_device_name, "Garage");
        type(add, R.id.et_device_password, "secret12");
        type(add, R.id.et_device_id, "NGLSPP-03-SIMCC");
        tap(add, R.id.btn_submit);
        assertEquals(add.getString(R.string.device_id_length), toast());

        FList.getInstance().put(new DeviceVO(NEW_DID));
        type(add, R.id.et_device_id, NEW_DID.replace("-", ""));
        tap(add, R.id.btn_submit);
        assertEquals(add.getString(R.string.device_exists, ""), toast());

        type(add, R.id.et_device_id, IPC);
        tap(add, R.id.btn_submit);
        idle(2000);
        assertEquals(add.getString(R.string.add_device_exists), toast());
        assertEquals(1, StubServer.devicesOf(StubServer.MAIL).size());
    }

    // Menu "LAN scan" -> DeviceLANScanActivity lists the cameras found that are not in the list yet -> a pick
    // opens DeviceAddActivity(DID, lan=1). A camera in the list under its dashed id that answers undashed is not new.
    @Test
    public void lanScanListsNewCamerasAndOpensTheAddScreen() {
        FList.getInstance().put(new DeviceVO(IPC));
        FList.getInstance().put(new DeviceVO(NEW_DID));
        SimCameras.add(NEW_DID.replace("-", ""), "IPC", 1, "admin", "admin");
        phoneWifi("Office-2G");
        DeviceLANScanActivity scan = start(DeviceLANScanActivity.class);
        idle(1000);

        ListView found = scan.findViewById(R.id.lv_lan_scan);
        assertEquals(1, found.getAdapter().getCount());
        assertEquals(NVR, ((DeviceVO) found.getAdapter().getItem(0)).getDid());
        pick(found, 0);
        DeviceAddActivity add = open(scan, DeviceAddActivity.class);
        assertEquals(NVR, add.getIntent().getStringExtra("DID"));
        assertEquals(1, add.getIntent().getIntExtra("lan", 0));
        assertEquals(NVR, text(add, R.id.et_device_id));
        assertEquals(add.getString(R.string.add_device), text(add, R.id.tv_page_title));
    }

    // Dormant: DeviceListDIDActivity; from Home (no list passed) it is empty; given found devices, a pick opens
    // DeviceAddActivity(DID, lan=1) and the added device leaves the list.
    @Test
    public void discoveredDevicesListOpensTheAddScreen() {
        DeviceListDIDActivity fromHome = start(DeviceListDIDActivity.class);
        assertEquals(0, ((ListView) fromHome.findViewById(R.id.lv_device_list)).getAdapter().getCount());

        ArrayList<DeviceVO> devices = new ArrayList<>(List.of(new DeviceVO("-1", NEW_DID, null, null),
                new DeviceVO("-1", NVR, null, null)));
        DeviceListDIDActivity list = Robolectric.buildActivity(DeviceListDIDActivity.class,
                new Intent(fromHome, DeviceListDIDActivity.class).putExtra("deviceList", devices)).setup().get();
        ListView lv = list.findViewById(R.id.lv_device_list);
        pick(lv, 1);
        Intent next = next(list);
        assertEquals(DeviceAddActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(NVR, next.getStringExtra("DID"));
        assertEquals(1, next.getIntExtra("lan", 0));
        shadowOf(list).receiveResult(next, Activity.RESULT_OK, new Intent().putExtra("DID", NVR));
        assertEquals(1, lv.getAdapter().getCount());
        assertTrue(list.isFinishing());
    }

    // Dormant: DeviceSoundAdd -> DeviceSoundWiFi (SSID + pwd played as sound) -> DeviceSoundLoad; the camera that
    // heard it answers the LAN search with the phone's id -> DeviceAddActivity(DID).
    @Test
    public void soundWavePairingFindsTheCameraThatHeardIt() {
        SimCameras.add(NEW_DID, "IPC", 1, "admin", "admin");
        phoneWifi("Office-2G");
        DeviceSoundAddActivity first = start(DeviceSoundAddActivity.class);
        tap(first, R.id.btn_next);
        DeviceSoundWiFiActivity wifi = open(first, DeviceSoundWiFiActivity.class);
        assertEquals("Office-2G", text(wifi, R.id.tv_ssid));
        type(wifi, R.id.et_pwd, "officePass1");
        tap(wifi, R.id.btn_next);
        assertEquals("officePass1", DBManager.findWifi(wifi, new WiFiVO("Office-2G")).getPwd());
        Intent load = next(wifi);

        SimCameras.hearSoundWave(NEW_DID, load.getIntExtra("randomId", 0), load.getStringExtra("SSID"));
        DeviceSoundLoadActivity search = Robolectric.buildActivity(DeviceSoundLoadActivity.class, load).setup().get();
        tap(search, R.id.btn_next); // skip the rest of the sound, search now
        idle(1500);
        Intent add = next(search);
        assertEquals(DeviceAddActivity.class.getName(), add.getComponent().getClassName());
        assertEquals(NEW_DID, add.getStringExtra("DID"));

        // the one-screen form (DeviceSoundWaveActivity): "Send" plays the sound and shows it going out
        DeviceSoundWaveActivity wave = start(DeviceSoundWaveActivity.class);
        type(wave, R.id.et_pwd, "officePass1");
        tap(wave, R.id.btn_submit);
        assertEquals(wave.getString(R.string.sound_sending), text(wave, R.id.tv_result));
        assertTrue(((AnimationDrawable) ((ImageView) wave.findViewById(R.id.iv_result)).getDrawable()).isRunning());
    }

    // Dormant: DeviceSelectAdd "AP connect" -> DeviceListWifiActivity lists the camera hotspots around; the hotspot
    // list hands the picked camera on to DeviceWifiActivity; and
    // DeviceAddLocalActivity keeps a device on the phone only (user "-1").
    @Test
    public void dormantAddScreensListHotspotsAndAddLocally() {
        phoneWifi("Office-2G", "Office-2G", "ZWAP_" + NEW_DID);
        DeviceSelectAddActivity select = start(DeviceSelectAddActivity.class);
        tap(select, R.id.ll_ap_connect);
        DeviceListWifiActivity hotspots = open(select, DeviceListWifiActivity.class);
        ListView lv = hotspots.findViewById(R.id.lv_device_list);
        assertTrue(until(() -> lv.getAdapter().getCount() == 1));
        assertEquals("ZWAP_" + NEW_DID, ((WiFiVO) lv.getAdapter().getItem(0)).getSsid());
        shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE))
                .setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                        ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        DeviceWifiHotspotActivity aps = start(DeviceWifiHotspotActivity.class);
        ListView apList = aps.findViewById(R.id.lv_wifi_hotspot);
        assertTrue(until(() -> apList.getAdapter().getCount() == 1));
        pick(apList, 0);
        tapDialog(R.id.btn_ok);
        assertEquals(NEW_DID, awaitStarted(aps).getStringExtra("DID"));

        DeviceAddLocalActivity local = start(DeviceAddLocalActivity.class);
        type(local, R.id.et_device_id, NEW_DID);
        type(local, R.id.et_device_name, "Shed");
        type(local, R.id.et_device_password, "admin");
        tap(local, R.id.btn_submit);
        assertEquals("Shed", DBManager.findDevices(local, new DeviceVO("-1", NEW_DID)).get(0).getName());
        assertNotNull(FList.getInstance().getDeviceVOById(NEW_DID));
    }

    // The connection-status screen as DeviceAddWiFiActivity opens it retries the cloud add every 10 s; a failed
    // request (here refused: no session) leaves it counting down instead of crashing the app.
    @Test
    public void wifiStatusScreenOutlivesAFailedCloudAdd() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DeviceWifiStatusActivity.class).putExtra("DID", NEW_DID)
                .putExtra("deviceVO", new DeviceVO("-1", NEW_DID, "000003", "admin", "admin", 1));
        ActivityController<DeviceWifiStatusActivity> screen = Robolectric.buildActivity(DeviceWifiStatusActivity.class, intent).setup();
        assertTrue(until(() -> "105 s".equals(text(screen.get(), R.id.tv_time))));
        screen.pause().stop().destroy(); // its timer would go on adding the device in later tests
    }
}
