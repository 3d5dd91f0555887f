/*
 * Drives the camera's access settings end to end under Robolectric against the stub server. It
 * covers the admin password change from the settings hub and from the forced weak-password screen,
 * refusals of bad input, and adding camera users. Each test types into screens and taps through
 * the SettingsJobs helpers, then lets the looper run with idle. It then checks that the change
 * reached the camera through a fresh verification, the server's device record for StubServer.MAIL,
 * and the local FList entry. setUp runs reset before login, so every case starts from the stub
 * camera's admin123 password.
 */
package com.velleno.vstream.fragment.device;

import static com.velleno.vstream.fragment.device.SettingsJobs.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import android.widget.Spinner;

import com.velleno.stub.server.StubServer;
import com.velleno.vstream.AppTestRunner;
import com.velleno.vstream.R;
import com.velleno.vstream.activity.DeviceSetFragActivity;
import com.velleno.vstream.activity.DeviceSimplePwdActivity;
import com.velleno.vstream.activity.LiveViewActivity;
import com.velleno.vstream.activity.UserSetActivity;
import com.velleno.vstream.entity.UserVO;
import com.velleno.vstream.adapter.AdapterUtil;
import com.velleno.vstream.entity.DeviceVO;
import com.velleno.vstream.global.FList;
import com.velleno.vstream.utils.Utils;
import com.welteren.gcd10000.core.global.DevicesManage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(AppTestRunner.class)
public class DeviceAccessJobsTest {

    /**
     * The IPC device registered in setUp; its name feeds the weak-password intent, and it is the
     * device the hub and AdapterUtil open settings for.
     */
    private DeviceVO vo;

    @Before
    public void setUp() throws Exception {
        // reset comes first so a password changed by an earlier test does not carry over; the
        // device is added only after login.
        reset();
        login();
        vo = device(IPC, 1, "IPC");
    }

    /**
     * Asks the camera itself to verify a user and password on IPC and returns the "result" value
     * read from its RET_AUTH answer. "ok" means the pair was accepted, which proves a change
     * reached the device and not only the screen.
     */
    private static String auth(String user, String pwd) {
        return ask("RET_AUTH", "result", () -> DevicesManage.getInstance().verification(IPC, user, pwd));
    }

    /** The admin password is changed on the camera, then in the cloud record and the device list. */
    @Test
    public void adminPasswordChangedOnCameraAndCloud() {
        // Opens the security row of the device hub; the old password typed below must match the
        // admin123 the stub camera starts with.
        DeviceSetFragActivity screen = row(hub(vo), R.id.ll_set_security);
        type(screen, R.id.et_old_pwd, "admin123");
        type(screen, R.id.et_new_pwd, "NewPass99");
        type(screen, R.id.et_enter_new_pwd, "NewPass99");
        tap(screen, R.id.btn_security_submit);
        // Runs 2.5 s of looper time so the camera change, the server update and the success toast
        // all finish before the checks.
        idle(2500);
        assertEquals("ok", auth("admin", "NewPass99"));
        assertEquals("NewPass99", StubServer.devicesOf(StubServer.MAIL).get(0).pwd());
        assertEquals("NewPass99", FList.getInstance().getDeviceVOById(IPC).getPassword());
        assertEquals(screen.getString(R.string.modify_device_pwd_success), toast());
    }

    /** The forced weak-password screen (opened as AdapterUtil.isWeak opens it) changes it, then opens the live view. */
    @Test
    public void weakPasswordScreenChangesItThenOpensLiveView() {
        // Built with the same extras AdapterUtil.isWeak passes, so the screen starts as it does
        // from the device list, carrying the weak password admin123.
        Intent weak = new Intent(RuntimeEnvironment.getApplication(), DeviceSimplePwdActivity.class).putExtra("DID", IPC)
                .putExtra("name", vo.getName()).putExtra("username", "admin").putExtra("password", "admin123")
                .putExtra("devType", AdapterUtil.TYPE_IPC);
        DeviceSimplePwdActivity screen = Robolectric.buildActivity(DeviceSimplePwdActivity.class, weak).setup().get();
        type(screen, R.id.et_old_pwd, "admin123");
        type(screen, R.id.et_new_pwd, "NewPass99");
        type(screen, R.id.et_enter_new_pwd, "NewPass99");
        tap(screen, R.id.btn_security_submit);
        idle(2500);
        assertEquals("ok", auth("admin", "NewPass99"));
        assertEquals("NewPass99", StubServer.devicesOf(StubServer.MAIL).get(0).pwd());
        assertEquals(screen.getString(R.string.modify_device_pwd_success), toast());
        // next returns the activity the screen started after saving; it must be the live view for
        // the same DID, and the weak-password screen must be closing.
        Intent live = next(screen);
        assertEquals(LiveViewActivity.class.getName(), live.getComponent().getClassName());
        assertEquals(IPC, live.getStringExtra("DID"));
        assertTrue(screen.isFinishing());
    }

    /** A confirmation that differs is refused by the screen, a wrong old password by the camera. */
    @Test
    public void mismatchedOrWrongOldPasswordRefused() {
        // Opens the security screen the way the device list does, through
        // AdapterUtil.modifyAdminPassword from a host activity, not through the hub.
        DeviceSetFragActivity screen = open(host(home -> AdapterUtil.modifyAdminPassword(home, vo)), DeviceSetFragActivity.class);
        type(screen, R.id.et_old_pwd, "admin123");
        type(screen, R.id.et_new_pwd, "NewPass99");
        type(screen, R.id.et_enter_new_pwd, "NewPass98");
        tap(screen, R.id.btn_security_submit);
        // The confirmation NewPass98 differs from NewPass99, so the screen refuses on its own and
        // no idle is needed.
        assertEquals(screen.getString(R.string.pwd_inconsistence), toast());
        // The confirmation is retyped to match, so the only thing left wrong is the old password,
        // which only the camera can judge.
        type(screen, R.id.et_old_pwd, "wrong");
        type(screen, R.id.et_enter_new_pwd, "NewPass99");
        tap(screen, R.id.btn_security_submit);
        // Gives the camera's refusal time to come back before the toast is read.
        idle(1000);
        assertEquals(screen.getString(R.string.old_pwd_error), toast());
        // After both refusals, the camera and the server record still hold the original admin123.
        assertEquals("ok", auth("admin", "admin123"));
        assertEquals("admin123", StubServer.devicesOf(StubServer.MAIL).get(0).pwd());
    }

    /** The camera's users are listed; a free slot becomes user "guest" (a name already used is refused) who can then log in. */
    @Test
    public void deviceUserAdded() {
        // The user screen lists the camera's accounts with admin first; row 1 is the free slot
        // picked below.
        DeviceSetFragActivity screen = row(hub(vo), R.id.ll_set_user);
        ListView list = screen.findViewById(R.id.lv_user_list);
        assertEquals("admin", ((UserVO) list.getAdapter().getItem(0)).getUsername());
        pick(list, 1);
        // Peeks the started intent without consuming it, so open can still build UserSetActivity
        // from it and the same intent can carry the result back later.
        Intent opened = shadowOf(screen).peekNextStartedActivity();
        UserSetActivity edit = open(screen, UserSetActivity.class);
        ((Spinner) edit.findViewById(R.id.s_activate)).setSelection(1);
        type(edit, R.id.et_username, "admin");
        // Saving the existing name admin is refused before the free slot is used.
        tap(edit, R.id.btn_save);
        assertEquals(edit.getString(R.string.user_create_exist), toast());
        type(edit, R.id.et_username, "guest");
        type(edit, R.id.et_password, "guest123");
        tap(edit, R.id.btn_save);
        assertEquals(edit.getString(R.string.save_success), toast());
        assertEquals("ok", auth("guest", "guest123"));
        // Robolectric does not deliver activity results by itself, so the edit screen's result
        // code and intent are fed back to the list screen by hand; the list must then show guest
        // in row 1.
        shadowOf(screen).receiveResult(opened, shadowOf(edit).getResultCode(), parceled(shadowOf(edit).getResultIntent()));
        assertEquals("guest", ((UserVO) list.getAdapter().getItem(1)).getUsername());
    }

    /**
     * A save the camera refuses (no name) waits for its own reply, not another answer of the camera, and leaves the
     * slot free: saved disabled it is still refused by the screen, saved enabled with a name it becomes user "guest".
     */
    @Test
    public void deviceUserRefusedSaveLeavesSlotFree() {
        DeviceSetFragActivity screen = row(hub(vo), R.id.ll_set_user);
        pick((ListView) screen.findViewById(R.id.lv_user_list), 1);
        UserSetActivity edit = open(screen, UserSetActivity.class);
        Spinner state = edit.findViewById(R.id.s_activate);
        state.setSelection(1);
        type(edit, R.id.et_username, "");
        type(edit, R.id.et_password, "guest123");
        DevicesManage.getInstance().getDeviceInfo(IPC); // the camera's device info comes in while the save is under way
        // The short idle lets the device-info request go out before the save is clicked.
        idle(50);
        // Clears the click-time stamp in Utils so this direct performClick is not taken as coming
        // too soon after the earlier taps.
        ReflectionHelpers.setStaticField(Utils.class, "lastClickTime", 0L);
        assertTrue(edit.findViewById(R.id.btn_save).performClick());
        idle(50);
        // 50 ms after the click the waiting dialog must still show, even though the device-info
        // answer has had time to arrive, so that answer did not end the save.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        idle(500);
        // By 500 ms, the camera's refusal of the empty name has closed the dialog and produced the
        // save-failed toast.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(edit.getString(R.string.setting_save_failed), toast());
        // A disabled slot is refused by the screen with user_create_info, so nothing was created
        // by the refused save.
        state.setSelection(0);
        tap(edit, R.id.btn_save);
        assertEquals(edit.getString(R.string.user_create_info), toast());
        state.setSelection(1);
        type(edit, R.id.et_username, "guest");
        // Enabled, with the name guest and the password typed earlier, the same screen now saves,
        // and guest123 is accepted by the camera.
        tap(edit, R.id.btn_save);
        assertEquals(edit.getString(R.string.save_success), toast());
        assertEquals("ok", auth("guest", "guest123"));
    }
}
