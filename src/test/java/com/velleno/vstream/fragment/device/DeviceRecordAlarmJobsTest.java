package com.velleno.vstream.fragment.device;

import static com.velleno.vstream.fragment.device.SettingsJobs.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.widget.Spinner;
import android.widget.TextView;

import com.velleno.stub.server.StubServer;
import com.velleno.vstream.AppTestRunner;
import com.velleno.vstream.Jobs;
import com.velleno.vstream.R;
import com.velleno.vstream.activity.DeviceSetActivity;
import com.velleno.vstream.activity.DeviceSetFragActivity;
import com.velleno.vstream.widget.WheelView;
import com.welteren.gcd10000.core.global.DevicesManage;
import com.welteren.gcd10000.core.global.SimCameras;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

@RunWith(AppTestRunner.class)
public class DeviceRecordAlarmJobsTest {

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

    /** J42: the V2 record plan (camera with RecordPlanV2) is shown, changed to event recording on the sub stream 08:00-18:30, and saved. */
    @Test
    public void recordPlanV2Saved() {
        DeviceSetFragActivity screen = row(hub, R.id.ll_set_video);
        assertEquals("00:00-23:59", text(screen, R.id.tv_record_time));
        assertTrue(screen.findViewById(R.id.iv_sequence_record).isSelected());
        click(screen.findViewById(R.id.iv_event_record));
        ((Spinner) screen.findViewById(R.id.s_record_stream)).setSelection(1);
        click(screen.findViewById(R.id.ll_record_time));
        Dialog dialog = ShadowDialog.getLatestDialog();
        int[] wheels = {R.id.date_start_hour, R.id.date_start_minute, R.id.date_hour, R.id.date_minute};
        int[] values = {8, 0, 18, 30};
        for (int i = 0; i < 4; i++) {
            ((WheelView) dialog.findViewById(wheels[i])).setCurrentItem(values[i]);
        }
        click(dialog.findViewById(R.id.btn_ok));
        click(screen.findViewById(R.id.right_operate));
        Jobs.idle(300);
        String plan = cam(DID, "GET /Record/1/RecordScheduleV2");
        assertTrue(plan, plan.contains("<RecordType>EventRecord<") && plan.contains("<StreamType>sub<")
                && plan.contains("<TimeBlock_0>08:00-18:30<"));
    }

    /** J42: a camera without RecordPlanV2 gets the weekly grid; Sunday is cleared, the sub stream chosen, and both saved. */
    @Test
    public void weeklyRecordScheduleSaved() {
        DeviceSetFragActivity.isSupportRecordPlanV2 = false; // what the hub keeps for such a camera (the simulated ones have V2)
        DeviceSetFragActivity screen = row(hub, R.id.ll_set_video);
        click(screen.findViewById(R.id.rl_record_close));
        click(screen.findViewById(R.id.tv_week_sun));
        click(screen.findViewById(R.id.iv_record_first));
        click(screen.findViewById(R.id.right_operate));
        Jobs.idle(300);
        assertEquals(screen.getString(R.string.record_set_success), ShadowToast.getTextOfLatestToast());
        Intent got = answer("RET_GET_RECORD_SCHEDULE", () -> DevicesManage.getInstance().getRecordSchedule(DID, "0"));
        Map<?, ?> schedule = (Map<?, ?>) got.getSerializableExtra("schedule");
        assertEquals("firstsubstream", got.getStringExtra("streamtype"));
        assertEquals("0".repeat(48), schedule.get(0));
        assertEquals("1".repeat(48), schedule.get(1));
    }

    /** J42: a 3D camera (channel type Q) gets the simple record screen, showing the camera's switch and stream. */
    @Test
    public void record3DShowsCameraSchedule() {
        String q = "NGLSPQ-000003-SIMCC";
        SimCameras.add(q, "IPC", 1, "admin", "admin123");
        DeviceSetFragActivity screen = row(hub(device(q, 1, "IPC")), R.id.ll_set_video);
        assertTrue(screen.findViewById(R.id.iv_enable).isSelected());
        assertTrue(screen.findViewById(R.id.iv_record_main).isSelected());
        assertTrue(screen.findViewById(R.id.iv_all_day).isSelected());
    }
}
