package com.velleno.vstream.activity;

import static com.velleno.vstream.fragment.device.SettingsJobs.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.velleno.stub.server.StubServer;
import com.velleno.vstream.AppTestRunner;
import com.velleno.vstream.Jobs;
import com.velleno.vstream.R;
import com.velleno.vstream.adapter.AdapterUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(AppTestRunner.class)
public class DeviceSetHubReturnTest {

    /** Back from a settings row, the hub hears the camera again: its own PTZ speed change is confirmed. */
    @Test
    public void hubHearsTheCameraAfterARow() throws Exception {
        Jobs.reset();
        Activity home = Robolectric.buildActivity(Activity.class).setup().get();
        AdapterUtil.operateSet(home, device(StubServer.SIM_DID, 1, "IPC"));
        ActivityController<DeviceSetActivity> c = Robolectric.buildActivity(DeviceSetActivity.class,
                parceled(shadowOf(home).getNextStartedActivity())).setup();
        Jobs.idle(1500);
        DeviceSetActivity hub = c.get();
        click(hub.findViewById(R.id.ll_set_mirror));
        c.pause().stop();
        start(shadowOf(hub).getNextStartedActivity()).finish();
        c.restart().resume();
        ShadowToast.reset();
        click(hub.findViewById(R.id.tv_set_ptz_speed));
        pick(7);
        Jobs.idle(400);
        assertEquals(hub.getString(R.string.save_success), ShadowToast.getTextOfLatestToast());
    }
}
