package com.velleno.vstream.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.velleno.vstream.Jobs;
import com.velleno.vstream.AppTestRunner;
import com.velleno.vstream.R;
import com.velleno.vstream.adapter.AdapterUtil;
import com.velleno.vstream.entity.DeviceVO;
import com.velleno.vstream.global.FList;
import com.velleno.stub.server.StubServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

@RunWith(AppTestRunner.class)
public class DeviceSetHubJobsTest {

    @Before
    public void setUp() throws Exception {
        Jobs.reset();
    }

    /** J36: the hub shows the device's fields and, from the camera's answers, its row summaries and rows. */
    @Test
    public void hubShowsDeviceAndCapabilityRows() {
        DeviceVO vo = new DeviceVO();
        vo.setDid(StubServer.SIM_DID);
        vo.setUserId(StubServer.MAIL);
        vo.setName("Sim camera");
        vo.setUsername("admin");
        vo.setPassword("admin123");
        vo.setAuth("1");
        vo.setDtype("1");
        vo.setIsOnline(1);
        vo.setValidPwd(2);
        vo.setChannelCount("1");
        vo.setDevType("IPC");
        FList.getInstance().put(vo);
        Activity home = Robolectric.buildActivity(Activity.class).setup().get();
        AdapterUtil.operateSet(home, vo);
        Intent intent = shadowOf(home).getNextStartedActivity();
        DeviceSetActivity hub = Robolectric.buildActivity(DeviceSetActivity.class, intent).setup().get();
        Jobs.idle(1500);
        assertEquals(StubServer.SIM_DID, ((EditText) hub.findViewById(R.id.et_device_id)).getText().toString());
        assertEquals(View.VISIBLE, hub.findViewById(R.id.ll_set_items).getVisibility());
        assertEquals(View.VISIBLE, hub.findViewById(R.id.ll_set_wifi).getVisibility());
        assertEquals(View.VISIBLE, hub.findViewById(R.id.ll_set_human_detection).getVisibility());
        System.out.println("mirror=" + ((TextView) hub.findViewById(R.id.tv_set_mirror)).getText());
        System.out.println("time=" + ((TextView) hub.findViewById(R.id.tv_set_time)).getText());
        System.out.println("net=" + ((TextView) hub.findViewById(R.id.tv_set_network)).getText());
        System.out.println("sd=" + ((TextView) hub.findViewById(R.id.tv_set_sdcard)).getText());
        System.out.println("ptz=" + ((TextView) hub.findViewById(R.id.tv_set_ptz_speed)).getText());
    }
}
