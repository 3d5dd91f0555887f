/*
 * Tests the time, network and Wi-Fi screens of the simulated devices. Each case opens a row from
 * the hub built in setUp and edits values through pickers, dialogs and text fields. It saves with
 * the screen's save button, waits with idle, and reads the stored XML from the camera with
 * camera(path). Refusals are checked through the toast they show. The recorder case replaces the
 * hub with one for the NVR, and the Wi-Fi case also checks the camera's reported SSID and the
 * password kept in the local database.
 */
package com.velleno.vstream.fragment.device;

import static com.velleno.vstream.fragment.device.SettingsJobs.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.EditText;
import android.widget.ListView;

import com.velleno.vstream.db.DBManager;
import com.velleno.vstream.entity.WiFiVO;
import com.velleno.vstream.widget.WheelView;
import com.welteren.gcd10000.core.global.DevicesManage;
import org.robolectric.shadows.ShadowDialog;

import com.velleno.vstream.AppTestRunner;
import com.velleno.vstream.R;
import com.velleno.vstream.activity.DeviceSetActivity;
import com.velleno.vstream.activity.DeviceSetFragActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(AppTestRunner.class)
public class DeviceNetworkTimeJobsTest {

    /**
     * Hub of the IPC, built fresh in setUp after reset, so every test starts from the stub
     * camera's defaults.
     */
    private DeviceSetActivity hub;

    @Before
    public void setUp() throws Exception {
        reset();
        hub = hub(device(IPC, 1, "IPC"));
    }

    /** NTP server, time zone and sync switch are shown, changed and saved; manual time is refused. */
    @Test
    public void ntpServerZoneAndSyncSaved() {
        DeviceSetFragActivity screen = row(hub, R.id.ll_set_time);
        assertEquals("pool.ntp.org", text(screen, R.id.tv_time_ntp_server));
        tap(screen, R.id.tv_time_mode);
        // Item 1 of the mode list is refused with the manual-time explanation, so item 2 is picked
        // instead before the NTP fields are edited.
        pick(1);
        assertEquals(screen.getString(R.string.set_time_manual_explain), toast());
        pick(2);
        tap(screen, R.id.tv_time_ntp_server);
        pick("time.windows.com");
        tap(screen, R.id.tv_time_timezone);
        pick("GMT+08:00");
        // Sync starts on, so this tap turns it off, and it is saved as Enable false.
        tap(screen, R.id.iv_time_ntp_sync_enable);
        tap(screen, R.id.right_operate);
        idle(500);
        assertEquals(screen.getString(R.string.save_success), toast());
        String ntp = camera("/System/NTP");
        // The zone picked as GMT+08:00 is stored on the camera as CST-08:00:00, with the sign
        // reversed.
        assertTrue(ntp, ntp.contains("<ServerName>time.windows.com<") && ntp.contains("<TimeZone>CST-08:00:00<")
                && ntp.contains("<Enable>false<"));
    }

    /** The zone GMT00:00 is saved and shown again when the time screen is reopened. */
    @Test
    public void zeroTimeZoneShownAgain() {
        DeviceSetFragActivity screen = row(hub, R.id.ll_set_time);
        tap(screen, R.id.tv_time_mode);
        pick(2);
        tap(screen, R.id.tv_time_timezone);
        pick("GMT00:00");
        tap(screen, R.id.right_operate);
        idle(500);
        // The screen is reopened from the hub, so the zone shown comes back from the camera;
        // GMT00:00 must survive the round trip.
        assertEquals("GMT00:00", text(row(hub, R.id.ll_set_time), R.id.tv_time_timezone));
    }

    /** The camera's clock is set to a picked date and time in 12-hour format. */
    @Test
    public void deviceTimeSet() {
        DeviceSetFragActivity screen = row(hub, R.id.ll_set_time);
        tap(screen, R.id.tv_time_device_format);
        pick("12");
        tap(screen, R.id.tv_time_device_time);
        Dialog dialog = ShadowDialog.getLatestDialog();
        int[] wheels = {R.id.date_year, R.id.date_month, R.id.date_day, R.id.date_hour, R.id.date_minute};
        // Wheel indexes: year 30 is 2030, month 4 is May, day 5 is the 6th, then hour 7 and minute
        // 8, giving 2030-05-06 07:08.
        int[] items = {30, 4, 5, 7, 8};
        for (int i = 0; i < wheels.length; i++) {
            ((WheelView) dialog.findViewById(wheels[i])).setCurrentItem(items[i]);
        }
        tap(dialog.findViewById(R.id.btn_ok));
        assertTrue(text(screen, R.id.tv_time_device_time).startsWith("2030-05-06 07:08"));
        tap(screen, R.id.right_operate);
        idle(500);
        String time = camera("/System/Time");
        // The camera stores the format as 12hour and the time in compact form, 20300506T0708.
        assertTrue(time, time.contains("<TimeFormat>12hour<") && time.contains("<SystemTime>20300506T0708"));
    }

    /** Daylight saving is switched on in the DST tab and saved; its start in the last week stays so through two OKs. */
    @Test
    public void dstSwitchedOn() {
        DeviceSetFragActivity screen = row(hub, R.id.ll_set_time);
        // Switches the screen to its DST tab.
        tap(screen, R.id.tv_page_group);
        tap(screen, R.id.iv_dst_enable);
        tap(screen, R.id.tv_dst_start);
        tapDialog(R.id.btn_ok);
        // Opening the start dialog a second time and confirming must not move the start value.
        tap(screen, R.id.tv_dst_start);
        tapDialog(R.id.btn_ok);
        tap(screen, R.id.right_operate);
        idle(500);
        String dst = camera("/System/DST");
        // The saved start must still read 3-0-0-2-0-0 after both OKs.
        assertTrue(dst, dst.contains("<Enable>true<") && dst.contains("<WeekModeStart>3-0-0-2-0-0<"));
    }

    /** The recorder's wired address is shown, set to a manual one and saved; an address outside the gateway's net is refused. */
    @Test
    public void wiredAddressSetManually() {
        hub = hub(device(NVR, 4, "NVR"));
        DeviceSetFragActivity screen = row(hub, R.id.ll_set_network);
        // Starts from an address in the 192.168.1 net reported by the recorder; item 1 switches
        // the type to manual.
        assertTrue(text(screen, R.id.et_ip_address).startsWith("192.168.1."));
        tap(screen, R.id.tv_ip_type);
        pick(1);
        type(screen, R.id.et_ip_address, "10.0.0.77");
        tap(screen, R.id.btn_network_submit);
        assertEquals(screen.getString(R.string.network_ip_error), toast());
        type(screen, R.id.et_ip_address, "192.168.10.77");
        tap(screen, R.id.btn_network_submit);
        assertEquals(screen.getString(R.string.network_ip_error), toast());
        type(screen, R.id.et_ip_address, "192.168.1.77");
        tap(screen, R.id.btn_network_submit);
        assertEquals(screen.getString(R.string.save_success), toast());
        String ip = camera(NVR, "/Network/Interfaces/1/IPAddress");
        // Interface 1 stores the new address with Enable false.
        assertTrue(ip, ip.contains("<ipAddress>192.168.1.77<") && ip.contains("<Enable>false<"));
    }

    /** The camera's Wi-Fi and the networks it sees are shown; it joins another one with its password (too short refused). */
    @Test
    public void cameraJoinsOtherWifi() {
        DeviceSetFragActivity screen = row(hub, R.id.ll_set_wifi);
        // Gives the connected-network and scan answers a second to arrive before the list is read.
        idle(1000);
        assertEquals("HomeNet", text(screen, R.id.tv_connected));
        ListView list = screen.findViewById(R.id.lv_wifi_list);
        pick(list, "Office-2G");
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.et_wifi_pwd)).setText("short");
        tap(dialog.findViewById(R.id.btn_ok));
        assertEquals(screen.getString(R.string.wifi_pwd_length), toast());
        ((EditText) dialog.findViewById(R.id.et_wifi_pwd)).setText("office-pass");
        tap(dialog.findViewById(R.id.btn_ok));
        assertEquals(screen.getString(R.string.wifi_set_info_success), toast());
        // The camera's own Wi-Fi answer must name the new network, and the password must be kept
        // in the local database for that SSID.
        assertEquals("Office-2G", ask("RET_GET_WIFI_INFO", "ssid", () -> DevicesManage.getInstance().getWifiInfo(IPC, "")));
        assertEquals("office-pass", DBManager.findWifi(screen, new WiFiVO("Office-2G")).getPwd());
    }
}
