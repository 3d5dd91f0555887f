/*
 * Drives the record, alarm, audio and sound-alarm settings screens of one simulated camera through
 * their widgets, then checks what the camera holds. Each test starts from setUp, which resets the
 * shared job state and opens the device hub. It then taps a hub row to get its settings screen,
 * changes widgets, taps the screen's save control, idles so the save and the camera's answers run,
 * and reads the result back with camera or answer. Tests that change a SimCameras capability or
 * add a camera open a fresh hub after that change. Several tests first push a save through
 * refusedSave, which takes the camera offline and then broadcasts a refusal; they check the
 * failure toast and that the screen stays open before saving for real.
 */
package com.velleno.vstream.fragment.device;

import static com.velleno.vstream.fragment.device.SettingsJobs.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.velleno.stub.server.StubServer;
import com.velleno.vstream.AppTestRunner;
import com.velleno.vstream.Jobs;
import com.velleno.vstream.R;
import com.velleno.vstream.activity.DeviceSetActivity;
import com.velleno.vstream.activity.DeviceSetFragActivity;
import com.velleno.vstream.activity.LuPolygonAreaActivity;
import com.velleno.vstream.widget.WheelView;
import com.welteren.gcd10000.core.global.DevicesManage;
import com.welteren.gcd10000.core.global.SimCameras;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

@RunWith(AppTestRunner.class)
public class DeviceRecordAlarmJobsTest {

    /**
     * The simulated camera's DID from StubServer. Every read and refused save in this class goes
     * to it, except in record3DScheduleSaved, which adds its own camera.
     */
    private static final String DID = StubServer.SIM_DID;
    /**
     * Hub opened in setUp; tests that change capabilities or add a camera open their own hub
     * instead.
     */
    private DeviceSetActivity hub;

    @Before
    public void setUp() throws Exception {
        // Resets the shared Jobs state before the hub is opened, so nothing carries over from an
        // earlier test.
        Jobs.reset();
        hub = hub(device(DID, 1, "IPC"));
    }

    /**
     * Declared in this class, it hides any statically imported text method of the same name, so
     * every text call here reads a TextView's current text through this one.
     */
    private static String text(DeviceSetFragActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** The V2 record plan (camera with RecordPlanV2) is shown, changed to event recording on the sub stream 08:00-18:30, and saved. */
    @Test
    public void recordPlanV2Saved() {
        DeviceSetFragActivity screen = row(hub, R.id.ll_set_video);
        // Starting values shown before any change: the whole day as the time range and sequence
        // recording selected.
        assertEquals("00:00-23:59", text(screen, R.id.tv_record_time));
        assertTrue(screen.findViewById(R.id.iv_sequence_record).isSelected());
        // Switches the record type; the saved plan must then carry EventRecord.
        tap(screen.findViewById(R.id.iv_event_record));
        ((Spinner) screen.findViewById(R.id.s_record_stream)).setSelection(1);
        // Opens the time-range dialog, which is taken as the latest dialog right after.
        tap(screen.findViewById(R.id.ll_record_time));
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The wheels are start hour, start minute, end hour and end minute, so the values 8, 0, 18
        // and 30 give the range 08:00-18:30 that the save must write as TimeBlock_0.
        int[] wheels = {R.id.date_start_hour, R.id.date_start_minute, R.id.date_hour, R.id.date_minute};
        int[] values = {8, 0, 18, 30};
        for (int i = 0; i < 4; i++) {
            ((WheelView) dialog.findViewById(wheels[i])).setCurrentItem(values[i]);
        }
        // Confirming the dialog hands the wheel values to the screen before the screen's own save
        // below.
        tap(dialog.findViewById(R.id.btn_ok));
        tap(screen.findViewById(R.id.right_operate));
        // Lets the save and the camera's answer run before the camera is read back.
        Jobs.idle(300);
        String plan = camera(DID, "/Record/1/RecordScheduleV2");
        assertTrue(plan, plan.contains("<RecordType>EventRecord<") && plan.contains("<StreamType>sub<")
                && plan.contains("<TimeBlock_0>08:00-18:30<"));
    }

    /** A camera without RecordPlanV2 gets the weekly grid; Sunday is cleared, the sub stream chosen, and both saved. */
    @Test
    public void weeklyRecordScheduleSaved() {
        // The capability is switched off before a fresh hub is opened below, so the video row
        // opens the weekly grid rather than the V2 plan.
        SimCameras.setCapability(DID, "RecordPlanV2", false);
        DeviceSetFragActivity screen = row(hub(device(DID, 1, "IPC")), R.id.ll_set_video);
        tap(screen.findViewById(R.id.rl_record_close));
        // Clears Sunday. The read-back expects key 0 of the schedule to be all zeros and key 1 all
        // ones, so Sunday is key 0.
        tap(screen.findViewById(R.id.tv_week_sun));
        // Chooses the first sub stream, read back as streamtype firstsubstream.
        tap(screen.findViewById(R.id.iv_record_first));
        tap(screen.findViewById(R.id.right_operate));
        Jobs.idle(300);
        assertEquals(screen.getString(R.string.record_set_success), ShadowToast.getTextOfLatestToast());
        // The schedule comes back in a RET_GET_RECORD_SCHEDULE intent. Its schedule extra is read
        // as a map from a day key to a 48-character string.
        Intent got = answer("RET_GET_RECORD_SCHEDULE", () -> DevicesManage.getInstance().getRecordSchedule(DID, "0"));
        Map<?, ?> schedule = (Map<?, ?>) got.getSerializableExtra("schedule");
        assertEquals("firstsubstream", got.getStringExtra("streamtype"));
        assertEquals("0".repeat(48), schedule.get(0));
        assertEquals("1".repeat(48), schedule.get(1));
    }

    /** A 3D camera (channel type Q) gets the simple record screen, showing the camera's switch and stream; motion on the sub stream is saved. */
    @Test
    public void record3DScheduleSaved() {
        String q = "NGLSPQ-000003-SIMCC";
        // Registers the extra camera with the simulator before a hub is opened for it.
        SimCameras.add(q, "IPC", 1, "admin", "admin123");
        DeviceSetFragActivity screen = row(hub(device(q, 1, "IPC")), R.id.ll_set_video);
        // The simple record screen starts from the camera's answer: switch on, main stream and all
        // day selected.
        assertTrue(screen.findViewById(R.id.iv_enable).isSelected());
        assertTrue(screen.findViewById(R.id.iv_record_main).isSelected());
        assertTrue(screen.findViewById(R.id.iv_all_day).isSelected());
        // Choosing motion recording is read back as key 6 of the schedule holding 48 '3'
        // characters.
        tap(screen.findViewById(R.id.iv_motion));
        tap(screen.findViewById(R.id.iv_record_first));
        tap(screen.findViewById(R.id.right_operate));
        assertEquals(screen.getString(R.string.record_set_success), ShadowToast.getTextOfLatestToast());
        // This screen closes itself after a successful save.
        assertTrue(screen.isFinishing());
        Intent got = answer("RET_GET_RECORD_SCHEDULE", () -> DevicesManage.getInstance().getRecordSchedule(q, "0"));
        assertEquals("firstsubstream", got.getStringExtra("streamtype"));
        assertEquals("3".repeat(48), ((Map<?, ?>) got.getSerializableExtra("schedule")).get(6));
    }

    /** Motion alarm: sensitivity high, no push, Sunday unarmed and no detection cells, saved in Motion and RegionsV2. */
    @Test
    public void motionAlarmSaved() {
        DeviceSetFragActivity screen = row(hub, R.id.ll_set_motion);
        Spinner sensitivity = screen.findViewById(R.id.s_sensitivity);
        // Sensitivity starts at position 1; position 0 is read back as Senstive high.
        assertEquals(1, sensitivity.getSelectedItemPosition());
        sensitivity.setSelection(0);
        ((CheckBox) screen.findViewById(R.id.cb_trigger_push)).setChecked(false);
        ((Spinner) screen.findViewById(R.id.s_defense_time)).setSelection(1);
        // Unarms Sunday. With the defense-time spinner at position 1, the save carries AllDay
        // false, TimeBlock_0 as 48 zeros and TimeBlock_1 as 48 ones.
        tap(screen.findViewById(R.id.tv_week_sun));
        tap(screen.findViewById(R.id.btn_detection_area));
        Dialog area = ShadowDialog.getLatestDialog();
        // Clear empties every detection cell, read back as RegionX_0 of 16 zeros under RegionsV2.
        tap(area.findViewById(R.id.btn_clear));
        tap(area.findViewById(R.id.btn_ok));
        // refusedSave sends this save with the camera offline, then broadcasts a statusCode 4
        // refusal for the Motion path; the toast that follows must be the save-failed text.
        assertEquals(screen.getString(R.string.setting_save_failed),
                refusedSave(screen, DID, "/Pictures/1/Motion", () -> tap(screen.findViewById(R.id.btn_save))));
        // A refused save leaves the screen open, so the same button can save again.
        assertFalse(screen.isFinishing());
        tap(screen.findViewById(R.id.btn_save));
        Jobs.idle(300);
        String motion = camera(DID, "/Pictures/1/Motion");
        assertTrue(motion, motion.contains("<Senstive>high<") && motion.contains("<Push Version=\"1.0\"><Enable>false<")
                && motion.contains("<AllDay>false<") && motion.contains("<TimeBlock_0>" + "0".repeat(48) + "<")
                && motion.contains("<TimeBlock_1>" + "1".repeat(48) + "<"));
        // The detection regions sit under their own path, so they are read separately.
        assertTrue(camera(DID, "/Pictures/1/Motion/RegionsV2").contains("<RegionX_0>" + "0".repeat(16) + "<"));
    }

    /** A camera with polygon regions gets the human-detect screen; a triangle area (fewer than 3 corners refused) and low sensitivity are saved. */
    @Test
    public void polygonAreaSaved() {
        // With PolygonRegion on before a fresh hub is opened, the motion row opens the
        // human-detect screen.
        SimCameras.setCapability(DID, "PolygonRegion", true);
        DeviceSetFragActivity screen = row(hub(device(DID, 1, "IPC")), R.id.ll_set_motion);
        Spinner sensitivity = screen.findViewById(R.id.s_human_sensitivity);
        // Starts at position 1; position 2 is read back as SenstiveV1 15.
        assertEquals(1, sensitivity.getSelectedItemPosition());
        sensitivity.setSelection(2);
        tap(screen.findViewById(R.id.btn_detection_area));
        // The area editor is a separate activity, so it is built from the intent the settings
        // screen started.
        LuPolygonAreaActivity area = Robolectric.buildActivity(LuPolygonAreaActivity.class,
                shadowOf(screen).getNextStartedActivity()).setup().get();
        View cover = area.findViewById(R.id.cover_view); // drawn once, as on screen, which sizes its polygon
        cover.draw(new Canvas(Bitmap.createBitmap(cover.getWidth(), cover.getHeight(), Bitmap.Config.ARGB_8888)));
        // With every corner cleared, a save is refused with the not-enough toast and the editor
        // stays open.
        tap(area.findViewById(R.id.btn_clear));
        tap(area.findViewById(R.id.btn_save));
        assertEquals(area.getString(R.string.polygon_area_no_enough), ShadowToast.getTextOfLatestToast());
        // Three lines make a triangle, which the editor accepts and closes on; the save writes
        // PolygonLineNum 3.
        tap(area.findViewById(R.id.iv_line_3));
        tap(area.findViewById(R.id.btn_save));
        assertTrue(area.isFinishing());
        // The refusal is sent for PolygonSchedule, while the saved area is read from PolygonConfig
        // below.
        assertEquals(screen.getString(R.string.setting_save_failed),
                refusedSave(screen, DID, "/Alarm/1/PolygonSchedule", () -> tap(screen.findViewById(R.id.btn_save))));
        tap(screen.findViewById(R.id.btn_save));
        // The save writes more than one path, PolygonConfig and PeopleDetectV1, and both are read
        // after this wait.
        Jobs.idle(500);
        assertEquals(screen.getString(R.string.save_success), ShadowToast.getTextOfLatestToast());
        String polygon = camera(DID, "/Alarm/1/PolygonConfig");
        assertTrue(polygon, polygon.contains("<PolygonLineNum>3<") && polygon.contains("<PosX>5000<"));
        assertTrue(camera(DID, "/Pictures/1/PeopleDetectV1").contains("<SenstiveV1>15<"));
    }

    /** People detection: sensitivity low, no recording, the whole picture and a drawn rectangle as regions, saved. */
    @Test
    public void peopleDetectionSaved() {
        DeviceSetFragActivity screen = row(hub, R.id.ll_set_human_detection);
        Spinner sensitivity = screen.findViewById(R.id.s_sensitivity);
        assertEquals(1, sensitivity.getSelectedItemPosition());
        // Position 2 is read back as Senstive low.
        sensitivity.setSelection(2);
        ((CheckBox) screen.findViewById(R.id.cb_trigger_record)).setChecked(false);
        tap(screen.findViewById(R.id.btn_detection_area));
        Dialog area = ShadowDialog.getLatestDialog();
        // Select-all adds a region over the whole picture, read back with its far corner at 703,
        // 575.
        tap(area.findViewById(R.id.btn_all));
        // and a rectangle drawn from a quarter to three quarters of the picture's width and height
        View monitor = area.findViewById(R.id.monitor_view);
        // Touches are given in the view's own pixels, so the drawn rectangle is the same fraction
        // of the picture whatever size the view has.
        float w = monitor.getWidth(), h = monitor.getHeight();
        monitor.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, w / 4, h / 4, 0));
        monitor.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, w * 3 / 4, h * 3 / 4, 0));
        monitor.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, w * 3 / 4, h * 3 / 4, 0));
        tap(area.findViewById(R.id.btn_ok));
        assertEquals(screen.getString(R.string.setting_save_failed),
                refusedSave(screen, DID, "/Pictures/1/PeopleDetect", () -> tap(screen.findViewById(R.id.btn_save))));
        assertFalse(screen.isFinishing());
        tap(screen.findViewById(R.id.btn_save));
        Jobs.idle(300);
        assertEquals(screen.getString(R.string.save_success), ShadowToast.getTextOfLatestToast());
        String people = camera(DID, "/Pictures/1/PeopleDetect");
        // The expected rectangle is the quarter and three-quarter marks of 0..703 and 0..575 with
        // fractions dropped: 703/4 = 175.75 gives 175, 703*3/4 = 527.25 gives 527, 575/4 = 143.75
        // gives 143, and 575*3/4 = 431.25 gives 431.
        assertTrue(people, people.contains("<Senstive>low<") && people.contains("<Record Version=\"1.0\">\n<Enable>false<")
                && people.contains("<BottomRightX>703<") && people.contains("<BottomRightY>575<")
                && people.contains("<TopLeftX>175</TopLeftX><TopLeftY>143</TopLeftY><BottomRightX>527</BottomRightX><BottomRightY>431<"));
    }

    /** Audio input is shown from the camera; line-in at volume 55 is saved. */
    @Test
    public void audioSaved() {
        DeviceSetFragActivity screen = row(hub, R.id.ll_set_audio);
        // Input volume starts at 80; type position 1 is read back as line-in.
        assertEquals("80", text(screen, R.id.tv_input_volume));
        ((SeekBar) screen.findViewById(R.id.sb_input_volume)).setProgress(55);
        ((Spinner) screen.findViewById(R.id.s_type_value)).setSelection(1);
        tap(screen.findViewById(R.id.btn_ok));
        Jobs.idle(300);
        assertEquals(screen.getString(R.string.save_success), ShadowToast.getTextOfLatestToast());
        String audio = camera(DID, "/Streams/AudioStream");
        assertTrue(audio, audio.contains("<AudioInMethod>line-in<") && audio.contains("<AudioInVolume>55<"));
    }

    /** The sound alarm is switched on with the dog sound at volume 60. */
    @Test
    public void soundAlarmSaved() {
        DeviceSetFragActivity screen = row(hub, R.id.ll_set_alarm_sound);
        // The alarm switch starts off; one tap turns it on, read back as Enable true.
        assertFalse(screen.findViewById(R.id.iv_alarm_no).isSelected());
        tap(screen.findViewById(R.id.iv_alarm_no));
        ((Spinner) screen.findViewById(R.id.s_sound_type)).setSelection(1);
        ((SeekBar) screen.findViewById(R.id.sb_sound_size)).setProgress(60);
        // The refused save is made with the same btn_ok tap; afterwards the screen must still be
        // open to save again.
        assertEquals(screen.getString(R.string.setting_save_failed),
                refusedSave(screen, DID, "/System/AudioAlarmConfig", () -> tap(screen.findViewById(R.id.btn_ok))));
        assertFalse(screen.isFinishing());
        tap(screen.findViewById(R.id.btn_ok));
        Jobs.idle(300);
        String alarm = camera(DID, "/System/AudioAlarmConfig");
        assertTrue(alarm, alarm.contains("<Enable>true<") && alarm.contains("<Type>dog<") && alarm.contains("<Volume>60<"));
    }
}
