package com.velleno.vstream.activity;

import static com.velleno.vstream.Jobs.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.velleno.stub.server.StubServer;
import com.velleno.vstream.AppTestRunner;
import com.velleno.vstream.R;
import com.velleno.vstream.global.FList;
import com.welteren.erp.constants.ErpConstants;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Account info + delete account, modify password, logout. */
@RunWith(AppTestRunner.class)
public class AccountJobsTest {

    @Before
    public void setUp() throws Exception {
        reset();
        login();
    }

    /** The main screen after login, on the My tab, with the home list loaded. */
    private static MainActivity myTab() {
        // main() returns only once the home list shows the IPC online with its password accepted,
        // so the tab tap cannot race the first device load.
        MainActivity main = main();
        tap(main, R.id.ll_tab_my);
        return main;
    }

    /** AccountInfoActivity with the Intent that the My tab's account row builds. */
    private static AccountInfoActivity accountInfo() {
        // Building the screen directly skips MainActivity and its device load, so tests that start
        // here do not wait for the home list.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AccountInfoActivity.class);
        return Robolectric.buildActivity(AccountInfoActivity.class, intent).setup().get();
    }

    /** The password form, opened from the account screen, filled in and saved. */
    private static ModifyPasswordActivity modifyPassword(String old, String pwd) {
        AccountInfoActivity info = accountInfo();
        tap(info, R.id.modify_login_pwd);
        // open() fails unless the screen started by the tap is ModifyPasswordActivity, and
        // rebuilds it from a parceled copy of the Intent.
        ModifyPasswordActivity modify = open(info, ModifyPasswordActivity.class);
        type(modify, R.id.old_pwd, old);
        type(modify, R.id.new_pwd, pwd);
        type(modify, R.id.re_new_pwd, pwd);
        // tap() idles only 500 ms, so callers wait for a finish with until(); a refusal is already
        // shown by then.
        tap(modify, R.id.btn_save);
        return modify;
    }

    @Test
    public void accountInfoThenDeleteAccount() {
        MainActivity main = myTab();
        tap(main, R.id.ll_account_set);
        AccountInfoActivity info = open(main, AccountInfoActivity.class);
        assertEquals(StubServer.MAIL, text(info, R.id.three_number_text));
        assertEquals(StubServer.MAIL, text(info, R.id.email_text));
        tap(info, R.id.btn_delete_account);
        tapDialog(R.id.btn_ok);
        // The deletion's server round trip ends with the screen finishing; until() gives it up to
        // about 25 s, and the checks below rely on it having happened.
        until(info::isFinishing);
        assertNull(StubServer.passwordOf(StubServer.MAIL));
        assertEquals("", prefs().getString("USER_ID", ""));
        assertEquals("", prefs().getString("account", ""));
        assertEquals("", ErpConstants.cookieString);
        assertTrue(FList.getInstance().map().isEmpty());
        assertEquals(info.getString(R.string.mine_delete_account_ok), toast());
        open(info, LoginActivity.class);
    }

    @Test
    public void newPasswordForcesLoginWithIt() {
        // Both new-password fields get the same value, so only the server's answer decides the
        // outcome.
        ModifyPasswordActivity modify = modifyPassword(StubServer.PASSWORD, "N3wPassw0rd");
        until(modify::isFinishing);
        assertEquals("N3wPassw0rd", StubServer.passwordOf(StubServer.MAIL));
        assertEquals("", prefs().getString("USER_ID", ""));
        LoginActivity login = open(modify, LoginActivity.class);
        type(login, R.id.et_password, "N3wPassw0rd"); // the account is filled in already
        tap(login, R.id.btn_login);
        until(login::isFinishing);
        open(login, MainActivity.class);
    }

    @Test
    public void wrongOldPasswordIsRefused() {
        ModifyPasswordActivity modify = modifyPassword("not-it", "N3wPassw0rd");
        // The refusal is checked right after tap()'s idle, with no until(): the toast, the
        // unchanged server password and the open screen must all hold by then.
        assertEquals(modify.getString(R.string.old_pwd_error), toast());
        assertEquals(StubServer.PASSWORD, StubServer.passwordOf(StubServer.MAIL));
        assertFalse(modify.isFinishing());
    }

    @Test
    public void logoutFromMyTab() {
        MainActivity main = myTab();
        tap(main, R.id.ll_logout);
        // Each button is looked up in the newest dialog that has it, so both checks read the
        // logout confirmation.
        assertEquals(main.getString(R.string.ok), text(dialogView(R.id.btn_ok), R.id.btn_ok));
        assertEquals(main.getString(R.string.cancel), text(dialogView(R.id.btn_cancel), R.id.btn_cancel));
        tapDialog(R.id.btn_ok);
        // The finish is asserted straight after confirming, but clearing the device list is
        // awaited with until().
        assertTrue(main.isFinishing());
        assertEquals("", prefs().getString("USER_ID", ""));
        assertEquals("", prefs().getString("password", ""));
        assertTrue(until(() -> FList.getInstance().map().isEmpty()));
        open(main, LoginActivity.class);
    }

    @Test
    public void logoutFromAccountInfo() {
        AccountInfoActivity info = accountInfo();
        tap(info, R.id.btn_logout);
        tapDialog(R.id.btn_ok);
        assertTrue(info.isFinishing());
        assertEquals("", prefs().getString("USER_ID", ""));
        assertEquals("", prefs().getString("Cookie", ""));
        assertEquals("", prefs().getString("account", ""));
        assertEquals("", ErpConstants.cookieString);
        open(info, LoginActivity.class);
    }
}
