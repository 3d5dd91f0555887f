package com.velleno.vstream.activity;

import static com.velleno.vstream.fragment.device.SettingsJobs.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import com.velleno.vstream.AppTestRunner;
import com.velleno.vstream.R;
import com.velleno.vstream.adapter.AdapterUtil;
import com.velleno.vstream.entity.DeviceVO;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

@RunWith(AppTestRunner.class)
public class DeviceSetHubJobsTest {

    @Before
    public void setUp() throws Exception {
        reset();
    }

    /** The hub shows the device's fields, the camera's row summaries, and the rows its capabilities allow. */
    @Test
    public void hubShowsDeviceAndCapabilityRows() {
        DeviceSetActivity hub = hub(device(IPC, 1, "IPC"));
        assertEquals(IPC, text(hub, R.id.et_device_id));
        assertEquals("admin", text(hub, R.id.et_device_username));
        assertEquals(hub.getString(R.string.mirror_mode) + ": " + hub.getString(R.string.mirror_disable), text(hub, R.id.tv_set_mirror));
        assertEquals(hub.getString(R.string.network_type_wireless), text(hub, R.id.tv_set_network));
        assertEquals("5", text(hub, R.id.tv_set_ptz_speed));
        assertTrue(text(hub, R.id.tv_set_sdcard).startsWith(hub.getString(R.string.sdcard_available)));
        assertEquals(View.VISIBLE, hub.findViewById(R.id.ll_set_items).getVisibility());
        assertEquals(View.VISIBLE, hub.findViewById(R.id.ll_set_wifi).getVisibility());
        assertEquals(View.VISIBLE, hub.findViewById(R.id.ll_set_human_detection).getVisibility());
        assertEquals(View.GONE, hub.findViewById(R.id.ll_set_network).getVisibility());
    }

    /** A device whose cloud permission is "3" gets no settings at all. */
    @Test
    public void hubHidesSettingsWithoutPermission() {
        DeviceVO vo = device(IPC, 1, "IPC");
        vo.setAuth("3");
        assertEquals(View.GONE, hub(vo).findViewById(R.id.ll_set_items).getVisibility());
    }

    /** Tapped before the camera has told its speed, the PTZ speed row still offers the speeds. */
    @Test
    public void ptzSpeedTappedBeforeTheCameraAnswered() {
        Activity host = host(home -> AdapterUtil.operateSet(home, device(IPC, 1, "IPC")));
        DeviceSetActivity hub = Robolectric.buildActivity(DeviceSetActivity.class, parceled(next(host))).setup().get();
        tap(hub, R.id.tv_set_ptz_speed);
        pick(7);
        assertEquals("8", text(hub, R.id.tv_set_ptz_speed)); // the 8th speed
    }

    /** Back from a settings row, the hub hears the camera again: its own PTZ speed change is confirmed. */
    @Test
    public void hubHearsTheCameraAfterARow() {
        ActivityController<DeviceSetActivity> c = start(host(home -> AdapterUtil.operateSet(home, device(IPC, 1, "IPC"))), DeviceSetActivity.class);
        DeviceSetActivity hub = c.get();
        tap(hub, R.id.ll_set_mirror);
        c.pause().stop();
        start(hub, DeviceSetFragActivity.class).pause().stop().destroy();
        c.restart().resume();
        tap(hub, R.id.tv_set_ptz_speed);
        pick(7);
        idle(400);
        assertEquals(hub.getString(R.string.save_success), toast());
    }
}
