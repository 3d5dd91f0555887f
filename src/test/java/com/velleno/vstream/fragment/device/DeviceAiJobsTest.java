/*
 * Checks the three AI settings screens of the simulated camera. Each test turns on the needed
 * capabilities and opens the row from the hub. It checks the values read from the camera, edits
 * and saves them, and reads the camera's stored XML through camera(path). It then reopens the
 * screen to see the saved values loaded back. openAiHub must run first in each test, because the
 * rows only appear after the capabilities are set and the hub is reopened.
 */
package com.velleno.vstream.fragment.device;

import static com.velleno.vstream.fragment.device.SettingsJobs.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.velleno.stub.server.StubServer;
import com.velleno.vstream.AppTestRunner;
import com.velleno.vstream.R;
import com.velleno.vstream.activity.DeviceSetFragActivity;
import com.welteren.gcd10000.core.global.SimCameras;

import org.junit.Test;
import org.junit.runner.RunWith;

/** AI settings: face recognition, temperature monitoring, mask detection. */
@RunWith(AppTestRunner.class)
public class DeviceAiJobsTest {

    /** The hub of a camera that reports face recognition, temperature and mask detection: it shows their rows. */
    private static void openAiHub() throws Exception {
        // openHub must come first so the hub exists; reopenHub then rebuilds it so it reads the
        // capabilities just switched on.
        openHub();
        for (String function : new String[]{"FaceReco", "FaceTemperatureDetect", "MaskDetect"}) {
            SimCameras.setCapability(StubServer.SIM_DID, function, true);
        }
        reopenHub();
        for (int row : new int[]{R.id.ll_set_face_recognition, R.id.ll_set_temp_monitoring, R.id.ll_set_mask_detect}) {
            // Fails early if any of the three rows stayed hidden, because the openRow calls below
            // could not reach it.
            assertEquals(View.VISIBLE, hub.findViewById(row).getVisibility());
        }
    }

    @Test
    public void faceRecognitionWhiteListRuleIsSaved() throws Exception {
        openAiHub();
        DeviceSetFragActivity face = openRow(R.id.ll_set_face_recognition);
        // Defaults from the stub camera: threshold 80, an all-day arming plan and linkage off.
        assertEquals("80", text(face, R.id.et_identification));
        assertEquals(face.getString(R.string.all_day), text(face, R.id.tv_arming_plan));
        assertFalse(face.findViewById(R.id.iv_linkage_opening).isSelected());

        type(face, R.id.et_identification, "90");
        tap(face, R.id.iv_linkage_opening);
        tap(face, R.id.right_operate);
        assertEquals(face.getString(R.string.save_success), toast());
        // Reads the rule list back from the camera, so the checks below see what was stored rather
        // than the screen's state.
        String rules = camera("/FaceReco/1/RecoRuleList");
        // Rule ID 1 must carry the alarm-out block with Enable false and mask 01, along with the
        // threshold typed as 90.
        assertTrue(rules.contains("<ID>1</ID><Trigger><AlarmOut><Enable>false</Enable><AlarmOutMask>01</AlarmOutMask>"));
        assertTrue(rules.contains("<RecoThreshold>90</RecoThreshold>"));

        // Reopening loads the rule from the camera again, so 90 and the selected linkage prove the
        // round trip.
        DeviceSetFragActivity again = openRow(R.id.ll_set_face_recognition);
        assertEquals("90", text(again, R.id.et_identification));
        assertTrue(again.findViewById(R.id.iv_linkage_opening).isSelected());
    }

    @Test
    public void temperatureMonitoringLimitsAndAlarmsAreSaved() throws Exception {
        openAiHub();
        DeviceSetFragActivity temp = openRow(R.id.ll_set_temp_monitoring);
        assertEquals(temp.getString(R.string.set_temp_unit_c), text(temp, R.id.tv_temp_unit));
        // Starting state: Celsius, an upper normal limit of 37.3, push and human-head on, voice
        // alarm off.
        assertEquals("37.3", text(temp, R.id.et_temp_normal_up));
        assertTrue(temp.findViewById(R.id.iv_push_notifcation).isSelected());
        assertTrue(temp.findViewById(R.id.iv_human_head).isSelected());
        assertFalse(temp.findViewById(R.id.iv_voice_alarm).isSelected());

        // Tapping the enable switch turns monitoring on; it is stored below as Enable true.
        tap(temp, R.id.iv_temp_enable);
        type(temp, R.id.et_temp_normal_up, "37.5");
        tap(temp, R.id.iv_voice_alarm);
        tap(temp, R.id.iv_temp_compensation); // a minus compensation left empty
        tap(temp, R.id.btn_temp_compens_value);
        type(temp, R.id.et_temp_compens_value, "");
        // The first save goes through refusedSave for the temperature config path and must end
        // with the save-failed toast. The screen stays open with the edits kept, so the second tap
        // saves them unchanged.
        assertEquals(temp.getString(R.string.setting_save_failed), refusedSave(temp, IPC,
                "/FaceTemperatureDetect/1/FaceTemperatureDetectConfig", () -> tap(temp, R.id.right_operate)));
        assertFalse(temp.isFinishing());
        tap(temp, R.id.right_operate);
        assertEquals(temp.getString(R.string.save_success), toast());
        // The lower limit stays at 35.0 and the unit is stored as Centigrade, while the upper
        // limit becomes 37.5; the voice alert lands in the separate abnormal-alarm config.
        assertTrue(camera("/FaceTemperatureDetect/1/FaceTemperatureDetectConfig").contains("<Enable>true</Enable>"
                + "<TemperatureType>Centigrade</TemperatureType><NormalTemperatureDownLimit>35.0</NormalTemperatureDownLimit>"
                + "<NormalTemperatureUpLimit>37.5<"));
        assertTrue(camera("/FaceTemperatureDetect/1/FaceTemperatureAbnormalAlarmConfig").contains("<VoiceAlert>Enable<"));

        DeviceSetFragActivity again = openRow(R.id.ll_set_temp_monitoring);
        assertEquals("37.5", text(again, R.id.et_temp_normal_up));
        assertTrue(again.findViewById(R.id.iv_temp_enable).isSelected());
        assertTrue(again.findViewById(R.id.iv_voice_alarm).isSelected());
    }

    @Test
    public void maskDetectionAlarmAndLinkageAreSaved() throws Exception {
        openAiHub();
        DeviceSetFragActivity mask = openRow(R.id.ll_set_mask_detect);
        assertEquals(mask.getString(R.string.set_mask_disable), text(mask, R.id.tv_mask_detect));

        // Opens the mode chooser and picks item 2, which is stored as NoMaskAlarm and shown again
        // after reopening as the no-mask-alarm mode.
        tap(mask, R.id.tv_mask_detect);
        pick(2);
        tap(mask, R.id.iv_voice_alarm);
        // A refused write to the mask alarm config leaves the screen open, so the same edits can
        // be saved by the next tap.
        assertEquals(mask.getString(R.string.setting_save_failed),
                refusedSave(mask, IPC, "/FaceMaskDetect/AlarmConfig", () -> tap(mask, R.id.right_operate)));
        assertFalse(mask.isFinishing());
        tap(mask, R.id.right_operate);
        assertEquals(mask.getString(R.string.save_success), toast());
        assertTrue(camera("/FaceMaskDetect/AlarmConfig").contains("<AlarmConfig>NoMaskAlarm<"));
        // The voice alarm is stored in the separate linkage config, not in the alarm config.
        assertTrue(camera("/FaceMaskDetect/AlarmLinkage").contains("<VoiceAlert>true<"));

        DeviceSetFragActivity again = openRow(R.id.ll_set_mask_detect);
        assertEquals(again.getString(R.string.set_mask_no_alarm), text(again, R.id.tv_mask_detect));
        assertTrue(again.findViewById(R.id.iv_voice_alarm).isSelected());
    }
}
