package com.velleno.vstream.fragment.device;

import static com.velleno.vstream.fragment.device.SettingsJobs.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.velleno.stub.server.StubServer;
import com.velleno.vstream.AppTestRunner;
import com.velleno.vstream.Jobs;
import com.velleno.vstream.R;
import com.velleno.vstream.activity.DeviceSetActivity;
import com.velleno.vstream.activity.DeviceSetFragActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowToast;

@RunWith(AppTestRunner.class)
public class DeviceNetworkTimeJobsTest {

    private static final String DID = StubServer.SIM_DID;
    private DeviceSetActivity hub;

    @Before
    public void setUp() throws Exception {
        Jobs.reset();
        hub = hub(device(DID, 1, "IPC"));
    }

    private static String text(DeviceSetFragActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** J38: NTP server, time zone and sync switch are shown, changed and saved; manual time is refused. */
    @Test
    public void ntpServerZoneAndSyncSaved() {
        DeviceSetFragActivity screen = row(hub, R.id.ll_set_time);
        assertEquals("pool.ntp.org", text(screen, R.id.tv_time_ntp_server));
        click(screen.findViewById(R.id.tv_time_mode));
        pick(1);
        assertEquals(screen.getString(R.string.set_time_manual_explain), ShadowToast.getTextOfLatestToast());
        pick(2);
        click(screen.findViewById(R.id.tv_time_ntp_server));
        pick("time.windows.com");
        click(screen.findViewById(R.id.tv_time_timezone));
        pick("GMT+08:00");
        click(screen.findViewById(R.id.iv_time_ntp_sync_enable));
        click(screen.findViewById(R.id.right_operate));
        Jobs.idle(500);
        assertEquals(screen.getString(R.string.save_success), ShadowToast.getTextOfLatestToast());
        String ntp = cam(DID, "GET /System/NTP");
        assertTrue(ntp, ntp.contains("<ServerName>time.windows.com<") && ntp.contains("<TimeZone>CST-08:00:00<")
                && ntp.contains("<Enable>false<"));
    }

    /** J38: daylight saving is switched on in the DST tab and saved. */
    @Test
    public void dstSwitchedOn() {
        DeviceSetFragActivity screen = row(hub, R.id.ll_set_time);
        click(screen.findViewById(R.id.tv_page_group));
        Jobs.idle(300);
        click(screen.findViewById(R.id.iv_dst_enable));
        click(screen.findViewById(R.id.right_operate));
        Jobs.idle(500);
        assertTrue(cam(DID, "GET /System/DST").contains("<Enable>true<"));
    }
}
