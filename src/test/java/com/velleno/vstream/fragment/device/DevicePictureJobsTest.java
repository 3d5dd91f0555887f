package com.velleno.vstream.fragment.device;

import static com.velleno.vstream.fragment.device.SettingsJobs.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.velleno.stub.server.StubServer;
import com.velleno.vstream.AppTestRunner;
import com.velleno.vstream.Jobs;
import com.velleno.vstream.R;
import com.velleno.vstream.activity.DeviceSetActivity;
import com.velleno.vstream.activity.DeviceSetFragActivity;
import com.welteren.gcd10000.core.global.DevicesManage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(AppTestRunner.class)
public class DevicePictureJobsTest {

    private static final String DID = StubServer.SIM_DID;
    private DeviceSetActivity hub;

    @Before
    public void setUp() throws Exception {
        Jobs.reset();
        hub = hub(device(DID, 1, "IPC"));
    }

    private static String mirror() {
        return ask("RET_GET_MIRROR_MODE", "mode", () -> DevicesManage.getInstance().getMirrorMode(DID, "0"));
    }

    /** J41: left-right mirroring is switched on, and a second tap on it switches mirroring off. */
    @Test
    public void mirrorSetAndCleared() {
        DeviceSetFragActivity screen = row(hub, R.id.ll_set_mirror);
        click(screen.findViewById(R.id.iv_left_right));
        Jobs.idle(300);
        assertEquals("left-right", mirror());
        assertTrue(screen.findViewById(R.id.iv_left_right).isSelected());
        click(screen.findViewById(R.id.iv_left_right));
        Jobs.idle(300);
        assertEquals("disable", mirror());
    }
}
