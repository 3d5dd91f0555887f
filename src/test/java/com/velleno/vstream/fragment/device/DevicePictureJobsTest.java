package com.velleno.vstream.fragment.device;

import static com.velleno.vstream.fragment.device.SettingsJobs.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;

import com.velleno.vstream.AppTestRunner;
import com.velleno.vstream.R;
import com.velleno.vstream.activity.DeviceSetActivity;
import com.velleno.vstream.activity.DeviceSetFragActivity;
import com.welteren.gcd10000.core.global.DevicesManage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(AppTestRunner.class)
public class DevicePictureJobsTest {

    private DeviceSetActivity hub;

    @Before
    public void setUp() throws Exception {
        reset();
        hub = hub(device(IPC, 1, "IPC"));
    }

    private static String mirror() {
        return ask("RET_GET_MIRROR_MODE", "mode", () -> DevicesManage.getInstance().getMirrorMode(IPC, "0"));
    }

    /** Left-right mirroring is switched on, and a second tap on it switches mirroring off. */
    @Test
    public void mirrorSetAndCleared() {
        DeviceSetFragActivity screen = row(hub, R.id.ll_set_mirror);
        tap(screen, R.id.iv_left_right);
        assertEquals("left-right", mirror());
        assertTrue(screen.findViewById(R.id.iv_left_right).isSelected());
        tap(screen, R.id.iv_left_right);
        assertEquals("disable", mirror());
    }

    /** The privacy mask is switched on over the whole picture and saved in the camera's coordinates (a plain tap adds no zone). */
    @Test
    public void privacyMaskSaved() {
        DeviceSetFragActivity screen = row(hub, R.id.ll_set_privacy);
        assertFalse(screen.findViewById(R.id.iv_enable).isSelected());
        tap(screen, R.id.iv_enable);
        tap(screen, R.id.btn_all);
        View monitor = screen.findViewById(R.id.monitor_view); // a plain tap opens a zone with no end
        monitor.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 20, 20, 0));
        monitor.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 20, 20, 0));
        tap(screen, R.id.right_operate);
        String mosaic = camera("/Pictures/1/Mosaic");
        assertTrue(mosaic, mosaic.contains("<Enable>true<") && mosaic.contains("<TopLeftX>0<") && mosaic.contains("<BottomRightY>575<"));
    }

    /** The OSD shows the camera's name; a new name (markup escaped) and the time display off are saved; a cleared name is shown again. */
    @Test
    public void osdNameAndTimeSaved() {
        DeviceSetFragActivity screen = row(hub, R.id.ll_set_osd);
        assertEquals(IPC, text(screen, R.id.et_device_name));
        type(screen, R.id.et_device_name, "Front <door>");
        tap(screen, R.id.iv_view_time);
        tap(screen, R.id.right_operate);
        String osd = camera("/Pictures/1/OSD");
        assertTrue(osd, osd.contains("<Name>Front &lt;door&gt;<") && osd.contains("<DisplayTime><Enable>false<"));

        type(screen, R.id.et_device_name, "");
        tap(screen, R.id.right_operate);
        assertEquals("", text(row(hub, R.id.ll_set_osd), R.id.et_device_name));
    }

    /** The picture colours are shown from the camera; a brighter picture is saved. */
    @Test
    public void imageBrightnessSaved() {
        DeviceSetFragActivity screen = row(hub, R.id.ll_set_image);
        assertEquals("50", text(screen, R.id.tv_brightness));
        ((SeekBar) screen.findViewById(R.id.sb_brightness)).setProgress(70);
        tap(screen, R.id.right_operate);
        assertEquals(screen.getString(R.string.save_success), toast());
        String color = camera("/Images/1/Color");
        assertTrue(color, color.contains("<Brightness>70<") && color.contains("<Mode>manual<"));
    }
}
