package com.velleno.vstream.activity;

import static com.velleno.vstream.fragment.device.SettingsJobs.*;
import static org.junit.Assert.assertEquals;

import com.velleno.stub.server.StubServer;
import com.velleno.vstream.AppTestRunner;
import com.velleno.vstream.R;
import com.velleno.vstream.adapter.AdapterUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.android.controller.ActivityController;

@RunWith(AppTestRunner.class)
public class DeviceSetHubReturnTest {

    /** Back from a settings row, the hub hears the camera again: its own PTZ speed change is confirmed. */
    @Test
    public void hubHearsTheCameraAfterARow() throws Exception {
        reset();
        ActivityController<DeviceSetActivity> c = start(host(home -> AdapterUtil.operateSet(home, device(StubServer.SIM_DID, 1, "IPC"))), DeviceSetActivity.class);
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
