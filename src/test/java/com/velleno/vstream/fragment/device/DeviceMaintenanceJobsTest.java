/*
 * Exercises the maintenance screens of the simulated camera: SD card info and formatting, the
 * auto-maintenance schedule with remote reboot and factory reset, firmware upgrade, and sleep
 * control. Each test opens the hub, opens a row, and acts through buttons and confirmation dialogs
 * with tapDialog. It checks the camera's state through camera(path), answer or a reopened screen.
 * Long asynchronous steps are waited for with until, and the upgrade test also sleeps through the
 * restart delay.
 */
package com.velleno.vstream.fragment.device;

import static com.velleno.vstream.fragment.device.SettingsJobs.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ProgressBar;

import com.velleno.stub.server.StubServer;
import com.velleno.vstream.AppTestRunner;
import com.velleno.vstream.R;
import com.velleno.vstream.activity.DeviceSetFragActivity;
import com.velleno.vstream.entity.DeviceVO;
import com.velleno.vstream.global.FList;
import com.welteren.gcd10000.core.global.DevicesManage;

import org.junit.Test;
import org.junit.runner.RunWith;

/** SD card, reboot / reset / auto-maintenance, firmware upgrade, sleep control. */
@RunWith(AppTestRunner.class)
public class DeviceMaintenanceJobsTest {

    @Test
    public void sdCardShowsItsSpaceAndFormattingEmptiesIt() throws Exception {
        openHub();
        DeviceSetFragActivity sd = openRow(R.id.ll_set_sdcard);
        // Before formatting, the card's free space differs from its 29.72 GB total.
        assertEquals("29.72 GB", text(sd, R.id.tv_sdcard_total));
        assertNotEquals("29.72 GB", text(sd, R.id.tv_sdcard_available));
        assertEquals(sd.getString(R.string.sdcard_status_rw), text(sd, R.id.tv_sdcard_status));

        tap(sd, R.id.btn_sdcard_submit);
        // Formatting runs only after the confirmation dialog's OK; afterwards the screen closes,
        // and the reopened screen shows all 29.72 GB free.
        tapDialog(R.id.btn_ok);
        assertEquals(sd.getString(R.string.sdcard_format_success), toast());
        assertTrue(sd.isFinishing());
        assertEquals("29.72 GB", text(openRow(R.id.ll_set_sdcard), R.id.tv_sdcard_available));
    }

    @Test
    public void weeklyAutoRebootIsSavedOnTheCamera() throws Exception {
        openHub();
        DeviceSetFragActivity reboot = openRow(R.id.ll_set_reboot_reset);
        // Defaults: auto maintenance off, weekly mode, Sunday only, at 03:00:00.
        assertFalse(reboot.findViewById(R.id.iv_enable).isSelected());
        assertEquals(reboot.getString(R.string.device_auto_everyweek), text(reboot, R.id.tv_device_auto_mode));
        assertEquals(reboot.getString(R.string.week_sun), text(reboot, R.id.tv_device_week_plan));
        assertEquals("03:00:00", text(reboot, R.id.tv_device_auto_time));

        tap(reboot, R.id.iv_enable);
        tap(reboot, R.id.ll_device_week_plan);
        // Adds item 1, Monday, to the preselected Sunday. The mask below puts Sunday first and
        // Monday second, so the two days give 1100000.
        pick(1);
        tapDialog(R.id.btn_dialog_ok);
        // The first save is refused by the camera and leaves the screen open; the same edits are
        // saved by the next tap.
        assertEquals(reboot.getString(R.string.setting_save_failed),
                refusedSave(reboot, IPC, "/System/DeviceAutoMaintenance", () -> tap(reboot, R.id.right_operate)));
        tap(reboot, R.id.right_operate);
        assertEquals(reboot.getString(R.string.save_success), toast());
        assertTrue(camera("/System/DeviceAutoMaintenance").contains("<Enable>true</Enable><Mode>everyweek</Mode><WeekDayMask>1100000<"));

        DeviceSetFragActivity again = openRow(R.id.ll_set_reboot_reset);
        assertTrue(again.findViewById(R.id.iv_enable).isSelected());
        assertEquals(again.getString(R.string.week_sun) + "," + again.getString(R.string.week_mon), text(again, R.id.tv_device_week_plan));

        tap(again, R.id.btn_remote_reboot);
        tapDialog(R.id.btn_ok);
        assertEquals(again.getString(R.string.remote_reboot_success), toast());
        // After the reboot the camera's status answer must be 2; the 0 default applies only when
        // the answer has no status.
        assertEquals(2, answer("GET_DEVICES_STATE", () -> DevicesManage.getInstance().checkStatus(IPC)).getIntExtra("status", 0));
    }

    @Test
    public void factoryResetClearsTheStoredPassword() throws Exception {
        openHub();
        DeviceSetFragActivity reset = openRow(R.id.ll_set_reboot_reset);
        tap(reset, R.id.btn_factory_default);
        tapDialog(R.id.btn_ok);
        assertEquals(reset.getString(R.string.resume_factory_success), toast());
        // Reset must clear the password both in the server record and in the local list entry.
        assertEquals("", StubServer.devicesOf(StubServer.MAIL).get(0).pwd());
        assertEquals("", FList.getInstance().getDeviceVOById(IPC).getPassword());
        // until repeats the verification until the camera accepts admin with an empty password.
        assertTrue(until(() -> "ok".equals(answer("RET_AUTH",
                () -> DevicesManage.getInstance().verification(IPC, "admin", "")).getStringExtra("result"))));
    }

    @Test
    public void firmwareUpgradeInstallsTheNewerVersion() throws Exception {
        openHub();
        DeviceSetFragActivity upgrade = openRow(R.id.ll_device_upgrade);
        // The stub camera runs V3.1.2 and is offered V3.1.3.
        assertEquals("V3.1.2", text(upgrade, R.id.tv_current_version));
        assertEquals("V3.1.3", text(upgrade, R.id.tv_latest_version));

        tap(upgrade, R.id.btn_upgrade);
        tapDialog(R.id.btn_ok);
        // Right after confirming, the screen switches to the progress panel.
        assertEquals(upgrade.getString(R.string.upgrading), text(upgrade, R.id.tv_progress_upgrade));
        assertEquals(View.VISIBLE, upgrade.findViewById(R.id.ll_upgrade).getVisibility());

        assertTrue(until(() -> upgrade.getString(R.string.device_upgrade_complete).equals(text(upgrade, R.id.tv_upgrade_success))));
        // Completion must show a full bar and 100% together.
        assertEquals(100, ((ProgressBar) upgrade.findViewById(R.id.pb_upgrade)).getProgress());
        assertEquals("100%", text(upgrade, R.id.tv_upgrade_rate));
        sleep(15000); // the screen first asks whether the restarted camera is back 20 s after completing
        assertTrue(until(() -> upgrade.getString(R.string.upgrade_successful).equals(text(upgrade, R.id.tv_upgrade_success))));
        DeviceSetFragActivity again = openRow(R.id.ll_device_upgrade);
        assertEquals("V3.1.3", text(again, R.id.tv_current_version));
        tap(again, R.id.btn_upgrade);
        // With V3.1.3 installed there is nothing newer, so tapping upgrade only shows the
        // already-latest toast.
        assertEquals(again.getString(R.string.current_latest_version), toast());
    }

    @Test
    public void sleepNowAndSleepTimerReachTheCamera() throws Exception {
        openHub();
        assertEquals(View.VISIBLE, hub.findViewById(R.id.ll_set_sleep).getVisibility());
        DeviceSetFragActivity sleep = openRow(R.id.ll_set_sleep);
        assertFalse(sleep.findViewById(R.id.iv_sleep_now).isSelected());
        assertFalse(sleep.findViewById(R.id.iv_sleep_timer).isSelected());

        tap(sleep, R.id.iv_sleep_now);
        // The switch becomes selected only after the camera answers, so the check polls.
        assertTrue(until(() -> sleep.findViewById(R.id.iv_sleep_now).isSelected()));
        assertTrue(camera("/System/DeviceSleepInfo").contains("<SleepStatus>0<"));

        // Keeps the timer switch's current background so the check after the tap shows the drawn
        // state changed, not just the selected flag.
        Drawable off = sleep.findViewById(R.id.iv_sleep_timer).getBackground().getCurrent();
        tap(sleep, R.id.iv_sleep_timer);
        assertTrue(until(() -> sleep.findViewById(R.id.ll_custom_time).getVisibility() == View.VISIBLE));
        assertTrue(sleep.findViewById(R.id.iv_sleep_timer).isSelected());
        assertNotSame(off, sleep.findViewById(R.id.iv_sleep_timer).getBackground().getCurrent());
        assertTrue(camera("/System/DeviceSleepInfo").contains("<Enable>true<"));

        DeviceVO nvr = device(NVR, 4, "NVR"); // its capability set, as the list asks once it logs in, says SleepControl=false
        // Asks for the NVR's capability set again and lets the answer arrive, so the NVR's hub is
        // built with sleep control off and hides the row.
        DevicesManage.getInstance().cmd902(NVR, "GET /System/DeviceCap", "");
        idle(500);
        assertEquals(View.GONE, hub(nvr).findViewById(R.id.ll_set_sleep).getVisibility());
    }
}
