package com.velleno.vstream.fragment.device;

import static com.velleno.vstream.fragment.device.SettingsJobs.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.SeekBar;
import android.widget.TextView;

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
import org.robolectric.shadows.ShadowToast;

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

    /** J47: the privacy mask is switched on over the whole picture and saved in the camera's coordinates. */
    @Test
    public void privacyMaskSaved() {
        DeviceSetFragActivity screen = row(hub, R.id.ll_set_privacy);
        assertFalse(screen.findViewById(R.id.iv_enable).isSelected());
        click(screen.findViewById(R.id.iv_enable));
        click(screen.findViewById(R.id.btn_all));
        click(screen.findViewById(R.id.right_operate));
        Jobs.idle(300);
        String mosaic = cam(DID, "GET /Pictures/1/Mosaic");
        assertTrue(mosaic, mosaic.contains("<Enable>true<") && mosaic.contains("<TopLeftX>0<") && mosaic.contains("<BottomRightY>575<"));
    }

    /** J47: the OSD shows the camera's name; a new name (markup escaped) and the time display off are saved. */
    @Test
    public void osdNameAndTimeSaved() {
        DeviceSetFragActivity screen = row(hub, R.id.ll_set_osd);
        assertEquals(DID, ((TextView) screen.findViewById(R.id.et_device_name)).getText().toString());
        type(screen, R.id.et_device_name, "Front <door>");
        click(screen.findViewById(R.id.iv_view_time));
        click(screen.findViewById(R.id.right_operate));
        Jobs.idle(300);
        String osd = cam(DID, "GET /Pictures/1/OSD");
        assertTrue(osd, osd.contains("<Name>Front &lt;door&gt;<") && osd.contains("<DisplayTime><Enable>false<"));
    }

    /** J47: the picture colours are shown from the camera; a brighter picture is saved. */
    @Test
    public void imageBrightnessSaved() {
        DeviceSetFragActivity screen = row(hub, R.id.ll_set_image);
        assertEquals("50", ((TextView) screen.findViewById(R.id.tv_brightness)).getText().toString());
        ((SeekBar) screen.findViewById(R.id.sb_brightness)).setProgress(70);
        click(screen.findViewById(R.id.right_operate));
        Jobs.idle(300);
        assertEquals(screen.getString(R.string.save_success), ShadowToast.getTextOfLatestToast());
        String color = cam(DID, "GET /Images/1/Color");
        assertTrue(color, color.contains("<Brightness>70<") && color.contains("<Mode>manual<"));
    }
}
