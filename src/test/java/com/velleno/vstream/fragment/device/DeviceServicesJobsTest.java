/*
 * Walks the codec, e-mail, FTP, timed-capture and alarm-capture settings of the seeded account's
 * camera through their screens. Each change is checked both on the camera and on reopening the
 * screen. Every test starts with openHub, which resets the shared state, logs in, loads the device
 * list and opens the hub from the list row; openRow then taps a hub row and returns its screen.
 * After a save, the camera is read back under its configuration path, and reopening the row shows
 * that the screen loads the saved values. Invalid input and camera refusals are checked by their
 * toasts and by the camera still holding the old value.
 */
package com.velleno.vstream.fragment.device;

import static com.velleno.vstream.fragment.device.SettingsJobs.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import com.velleno.vstream.AppTestRunner;
import com.velleno.vstream.R;
import com.velleno.vstream.activity.DeviceSetFragActivity;
import com.welteren.gcd10000.core.global.DevicesManage;

import org.junit.Test;
import org.junit.runner.RunWith;

/** Codec parameters, e-mail alarms, FTP, timing and alarm capture. */
@RunWith(AppTestRunner.class)
public class DeviceServicesJobsTest {

    /**
     * Relies on findViewById's generic return type, so the result is a Spinner without a cast.
     */
    private static Spinner spinner(DeviceSetFragActivity screen, int id) {
        return screen.findViewById(id);
    }

    @Test
    public void mainStreamCodecChangeIsAppliedOnTheCamera() throws Exception {
        openHub();
        DeviceSetFragActivity codec = openRow(R.id.ll_set_codec_cfg);
        // Starting values from the camera: 1920*1080, frame-rate position 24 and rate-type
        // position 0.
        assertEquals("1920*1080", spinner(codec, R.id.sp_resolution).getSelectedItem());
        assertEquals(24, spinner(codec, R.id.sp_frame_rate).getSelectedItemPosition());
        assertEquals(0, spinner(codec, R.id.sp_rate_type).getSelectedItemPosition());

        // Positions 1, 14, 1 and 3 are expected on the camera as 1280x720, FrameRate 1500, CBR and
        // Bitrate 1024.
        spinner(codec, R.id.sp_resolution).setSelection(1);
        spinner(codec, R.id.sp_frame_rate).setSelection(14);
        spinner(codec, R.id.sp_rate_type).setSelection(1);
        spinner(codec, R.id.sp_code_rate).setSelection(3);
        tap(codec, R.id.btn_codec_cfg_apply);
        assertEquals(codec.getString(R.string.save_success), toast());
        assertTrue(camera("/Streams/1/1").contains("<ResolutionWidth>1280</ResolutionWidth><ResolutionHeigth>720</ResolutionHeigth>"
                + "<FrameRate>1500</FrameRate><BitrateType>CBR</BitrateType><Bitrate>1024</Bitrate>"));

        // Reopening reloads from the camera, so matching positions prove the round trip.
        DeviceSetFragActivity again = openRow(R.id.ll_set_codec_cfg);
        assertEquals("1280*720", spinner(again, R.id.sp_resolution).getSelectedItem());
        assertEquals(14, spinner(again, R.id.sp_frame_rate).getSelectedItemPosition());
        assertEquals(1, spinner(again, R.id.sp_rate_type).getSelectedItemPosition());
    }

    @Test
    public void smartAvcRateTypeIsShownAndKept() throws Exception {
        openHub();
        String stream = camera("/Streams/1/1");
        // Sets SmartAVC directly on the camera. The current answer is cut to start at its
        // StreamConfig element, VBR is replaced, and the result is sent back as the body of a PUT
        // to the same path.
        DevicesManage.getInstance().cmd902(IPC, "PUT /Streams/1/1\r\n\r\n"
                + stream.substring(stream.indexOf("<StreamConfig")).replace(">VBR<", ">SmartAVC<"), "");
        // Lets the PUT reach the camera before the screen loads from it.
        idle(300);
        DeviceSetFragActivity codec = openRow(R.id.ll_set_codec_cfg);
        // SmartAVC maps to position 2, and applying without change keeps it on the camera.
        assertEquals(2, spinner(codec, R.id.sp_rate_type).getSelectedItemPosition());
        tap(codec, R.id.btn_codec_cfg_apply);
        assertTrue(camera("/Streams/1/1").contains("<BitrateType>SmartAVC<"));
    }

    @Test
    public void emailAlarmSettingsAreSavedAndTested() throws Exception {
        openHub();
        DeviceSetFragActivity email = openRow(R.id.ll_set_email);
        assertEquals("smtp.mail.example", text(email, R.id.et_host));
        assertEquals("owner@mail.example", text(email, R.id.et_receiver1));
        assertEquals(2, spinner(email, R.id.s_interval).getSelectedItemPosition());
        assertEquals(View.GONE, email.findViewById(R.id.ll_content).getVisibility());

        tap(email, R.id.iv_enable);
        type(email, R.id.et_host, "smtp.example");
        type(email, R.id.et_receiver2, "guard@mail.example");
        // Interval position 3 is stored on the camera as RefreshIntervals 600.
        spinner(email, R.id.s_interval).setSelection(3);
        tap(email, R.id.right_operate);
        assertEquals(email.getString(R.string.email_modify_success), toast());
        assertTrue(camera("/Network/Email").contains("<Enable>true</Enable><SMTPServer>smtp.example</SMTPServer>"));
        assertTrue(camera("/Network/Email").contains("<RefreshIntervals>600</RefreshIntervals>"));

        DeviceSetFragActivity again = openRow(R.id.ll_set_email);
        assertEquals("smtp.example", text(again, R.id.et_host));
        assertEquals("guard@mail.example", text(again, R.id.et_receiver2));
        assertEquals(3, spinner(again, R.id.s_interval).getSelectedItemPosition());
        // The test mail is sent from the reopened screen, which holds the settings reloaded from
        // the camera.
        tap(again, R.id.btn_test_email);
        assertEquals(again.getString(R.string.email_test_mail_success), toast());
    }

    @Test
    public void emailWithAMalformedRecipientIsRefused() throws Exception {
        openHub();
        DeviceSetFragActivity email = openRow(R.id.ll_set_email);
        // A recipient without '@' is refused with an error naming receiver 1, and the camera still
        // holds the old address afterwards.
        type(email, R.id.et_receiver1, "owner.mail.example");
        tap(email, R.id.right_operate);
        assertEquals(email.getString(R.string.email_format_error, email.getString(R.string.email_receiver1)), toast());
        assertTrue(camera("/Network/Email").contains("<EmailAddress>owner@mail.example<"));
    }

    @Test
    public void ftpServerIsSavedAndAnEmptyPortRefused() throws Exception {
        openHub();
        DeviceSetFragActivity ftp = openRow(R.id.ll_set_ftp);
        assertEquals("21", text(ftp, R.id.et_port));
        assertEquals("ftpuser", text(ftp, R.id.et_username));
        assertTrue(ftp.findViewById(R.id.iv_passive_mode).isSelected());

        // An empty port is refused by name before any save is made.
        type(ftp, R.id.et_port, "");
        tap(ftp, R.id.btn_ftp_submit);
        assertEquals(ftp.getString(R.string.email_field_required, ftp.getString(R.string.email_port)), toast());

        tap(ftp, R.id.iv_enable);
        type(ftp, R.id.et_server, "ftp.example");
        type(ftp, R.id.et_port, "2121");
        // The password holds XML markup characters; reopening must show them unchanged.
        type(ftp, R.id.et_password, "pa<ss&1");
        // Passive mode starts selected, so this tap turns it off, saved as FTPMode Active.
        tap(ftp, R.id.iv_passive_mode);
        // refusedSave posts the save with the camera offline, then a statusCode 4 refusal for
        // /Network/FTP. The screen must stay open so the same button can save again.
        assertEquals(ftp.getString(R.string.setting_save_failed), refusedSave(ftp, IPC, "/Network/FTP", () -> tap(ftp, R.id.btn_ftp_submit)));
        assertFalse(ftp.isFinishing());
        tap(ftp, R.id.btn_ftp_submit);
        assertEquals(ftp.getString(R.string.save_success), toast());
        assertTrue(camera("/Network/FTP").contains("<IPAddress>ftp.example</IPAddress><Port>2121</Port>"
                + "<TransferContentTypeMask>1</TransferContentTypeMask><FTPMode>Active</FTPMode>"));

        DeviceSetFragActivity again = openRow(R.id.ll_set_ftp);
        assertEquals("ftp.example", text(again, R.id.et_server));
        assertEquals("pa<ss&1", text(again, R.id.et_password));
        assertTrue(again.findViewById(R.id.iv_enable).isSelected());
        assertFalse(again.findViewById(R.id.iv_passive_mode).isSelected());
        // The FTP test is read back from /Network/WifiParamTest, which then holds a
        // ConnectionConfig.
        tap(again, R.id.btn_ftp_test);
        assertTrue(camera("/Network/WifiParamTest").contains("<ConnectionConfig>"));
    }

    @Test
    public void timedAndAlarmCaptureAreSavedOnTheCamera() throws Exception {
        openHub();
        DeviceSetFragActivity timed = openRow(R.id.ll_set_time_capture);
        assertFalse(timed.findViewById(R.id.iv_sd_enable).isSelected());
        assertEquals("60", text(timed, R.id.tv_sd_interval));
        tap(timed, R.id.iv_sd_enable);
        // Tapping the interval opens an input dialog whose field has the id et_device_name.
        tap(timed, R.id.tv_sd_interval);
        ((EditText) dialogView(R.id.et_device_name)).setText("120");
        tapDialog(R.id.btn_ok);
        tap(timed, R.id.right_operate);
        assertEquals(timed.getString(R.string.save_success), toast());
        // The enable flag and the 120 interval land in the TimedCaptureSD block.
        assertTrue(camera("/Snapshot/TimedCaptureCfg").contains("<TimedCaptureSD Version=\"1.0\"><Enable>true</Enable><TimeInterval>120<"));
        DeviceSetFragActivity timedAgain = openRow(R.id.ll_set_time_capture);
        assertTrue(timedAgain.findViewById(R.id.iv_sd_enable).isSelected());
        assertEquals("120", text(timedAgain, R.id.tv_sd_interval));

        DeviceSetFragActivity alarm = openRow(R.id.ll_set_alarm_capture);
        assertEquals("1", text(alarm, R.id.tv_alarm_snapshot_no));
        // For alarm capture the pick itself saves, with no separate save button; the refused
        // attempt runs the same tap and pick.
        assertEquals(alarm.getString(R.string.setting_save_failed), refusedSave(alarm, IPC, "/Snapshot/Config", () -> {
            tap(alarm, R.id.tv_alarm_snapshot_no);
            pick(2);
        }));
        tap(alarm, R.id.tv_alarm_snapshot_no);
        pick(2);
        // Picker position 2 is stored as SnapshotCount 3 and shown as 3 on reopening.
        assertEquals(alarm.getString(R.string.save_success), toast());
        assertTrue(camera("/Snapshot/Config").contains("<SnapshotCount>3</SnapshotCount>"));
        assertEquals("3", text(openRow(R.id.ll_set_alarm_capture), R.id.tv_alarm_snapshot_no));
    }
}
