package com.velleno.vstream.fragment.device;

import static com.velleno.vstream.fragment.device.SettingsJobs.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;
import android.widget.Spinner;

import com.velleno.stub.server.StubServer;
import com.velleno.vstream.AppTestRunner;
import com.velleno.vstream.Jobs;
import com.velleno.vstream.R;
import com.velleno.vstream.activity.DeviceSetFragActivity;
import com.velleno.vstream.activity.UserSetActivity;
import com.velleno.vstream.entity.UserVO;
import com.velleno.vstream.adapter.AdapterUtil;
import com.velleno.vstream.entity.DeviceVO;
import com.velleno.vstream.global.FList;
import com.welteren.gcd10000.core.global.DevicesManage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

@RunWith(AppTestRunner.class)
public class DeviceAccessJobsTest {

    private static final String DID = StubServer.SIM_DID;
    private DeviceVO vo;

    @Before
    public void setUp() throws Exception {
        Jobs.reset();
        Jobs.login();
        vo = device(DID, 1, "IPC");
    }

    private String auth(String pwd) {
        return ask("RET_AUTH", "result", () -> DevicesManage.getInstance().verification(DID, "admin", pwd));
    }

    /** J37: the admin password is changed on the camera, then in the cloud record and the device list. */
    @Test
    public void adminPasswordChangedOnCameraAndCloud() {
        DeviceSetFragActivity screen = row(hub(vo), R.id.ll_set_security);
        type(screen, R.id.et_old_pwd, "admin123");
        type(screen, R.id.et_new_pwd, "NewPass99");
        type(screen, R.id.et_enter_new_pwd, "NewPass99");
        click(screen.findViewById(R.id.btn_security_submit));
        Jobs.idle(2500);
        assertEquals("ok", auth("NewPass99"));
        assertEquals("NewPass99", StubServer.devicesOf(StubServer.MAIL).get(0).pwd());
        assertEquals("NewPass99", FList.getInstance().getDeviceVOById(DID).getPassword());
        assertEquals(screen.getString(R.string.modify_device_pwd_success), ShadowToast.getTextOfLatestToast());
    }

    /** J37: a confirmation that differs is refused by the screen, a wrong old password by the camera. */
    @Test
    public void mismatchedOrWrongOldPasswordRefused() {
        Activity home = Robolectric.buildActivity(Activity.class).setup().get();
        AdapterUtil.modifyAdminPassword(home, vo);
        DeviceSetFragActivity screen = start(shadowOf(home).getNextStartedActivity());
        type(screen, R.id.et_old_pwd, "admin123");
        type(screen, R.id.et_new_pwd, "NewPass99");
        type(screen, R.id.et_enter_new_pwd, "NewPass98");
        click(screen.findViewById(R.id.btn_security_submit));
        assertEquals(screen.getString(R.string.pwd_inconsistence), ShadowToast.getTextOfLatestToast());
        type(screen, R.id.et_old_pwd, "wrong");
        type(screen, R.id.et_enter_new_pwd, "NewPass99");
        click(screen.findViewById(R.id.btn_security_submit));
        Jobs.idle(1000);
        assertEquals(screen.getString(R.string.old_pwd_error), ShadowToast.getTextOfLatestToast());
        assertEquals("ok", auth("admin123"));
        assertEquals("admin123", StubServer.devicesOf(StubServer.MAIL).get(0).pwd());
    }

    /** J46: the camera's users are listed; a free slot becomes user "guest" (a name already used is refused) who can then log in. */
    @Test
    public void deviceUserAdded() {
        DeviceSetFragActivity screen = row(hub(vo), R.id.ll_set_user);
        ListView list = screen.findViewById(R.id.lv_user_list);
        assertEquals("admin", ((UserVO) list.getAdapter().getItem(0)).getUsername());
        list.performItemClick(null, 1, 1);
        Intent opened = shadowOf(screen).getNextStartedActivity();
        UserSetActivity edit = Robolectric.buildActivity(UserSetActivity.class, parceled(opened)).setup().get();
        ((Spinner) edit.findViewById(R.id.s_activate)).setSelection(1);
        type(edit, R.id.et_username, "admin");
        click(edit.findViewById(R.id.btn_save));
        assertEquals(edit.getString(R.string.user_create_exist), ShadowToast.getTextOfLatestToast());
        type(edit, R.id.et_username, "guest");
        type(edit, R.id.et_password, "guest123");
        click(edit.findViewById(R.id.btn_save));
        Jobs.idle(300);
        assertEquals(edit.getString(R.string.save_success), ShadowToast.getTextOfLatestToast());
        assertEquals("ok", ask("RET_AUTH", "result", () -> DevicesManage.getInstance().verification(DID, "guest", "guest123")));
        shadowOf(screen).receiveResult(opened, shadowOf(edit).getResultCode(), parceled(shadowOf(edit).getResultIntent()));
        assertEquals("guest", ((UserVO) list.getAdapter().getItem(1)).getUsername());
    }
}
