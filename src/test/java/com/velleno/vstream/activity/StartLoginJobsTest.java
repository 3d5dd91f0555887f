/*
 * Covers app start and sign-in. A new install passes from the start page to login, and a saved
 * session skips to the main screen and restores the cookie. The StubServer.MAIL account reaches
 * the four main tabs. The password eye and an empty permission result both leave login open, and a
 * wrong password stores nothing. Each test starts from reset(), and login state is read from
 * ErpConstants.cookieString and shared preferences.
 */
package com.velleno.vstream.activity;

import static com.velleno.vstream.Jobs.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.text.InputType;
import android.widget.EditText;

import com.velleno.stub.server.StubServer;
import com.velleno.vstream.AppTestRunner;
import com.velleno.vstream.R;
import com.velleno.vstream.fragment.HomeFragment;
import com.velleno.vstream.utils.Utils;
import com.welteren.erp.constants.ErpConstants;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** Start page, login. */
@RunWith(AppTestRunner.class)
public class StartLoginJobsTest {

    @Before
    public void setUp() throws Exception {
        reset();
    }

    /**
     * Builds and runs the start page, lets five seconds of its timed steps pass, then grants the
     * requested permissions. Only after that does the start page choose where to go.
     */
    private static StartPageActivity startApp() {
        StartPageActivity start = Robolectric.buildActivity(StartPageActivity.class).setup().get();
        idle(5000); // the welcome pictures, then the permission request
        allowPermissions(start);
        return start;
    }

    @Test
    public void newInstallGoesFromStartPageToLogin() {
        StartPageActivity start = startApp();
        // Without a saved session the start page hands over to login and closes itself.
        assertEquals(LoginActivity.class.getName(), next(start).getComponent().getClassName());
        assertTrue(start.isFinishing());
    }

    @Test
    public void savedSessionGoesStraightToMain() {
        login();
        // Keeps the cookie that login produced, then blanks the static field. The start page must
        // restore the same value from what login saved.
        String cookie = ErpConstants.cookieString;
        ErpConstants.cookieString = ""; // a new process
        StartPageActivity start = startApp();
        assertEquals(MainActivity.class.getName(), next(start).getComponent().getClassName());
        assertEquals(cookie, ErpConstants.cookieString);
    }

    @Test
    public void seededAccountReachesTheMainTabs() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login, R.id.et_login, StubServer.MAIL);
        type(login, R.id.et_password, StubServer.PASSWORD);
        tap(login, R.id.btn_login);
        until(login::isFinishing);
        assertFalse(ErpConstants.cookieString.isEmpty());
        // The user id preference holds the same string as the cookie field. The restart check
        // above depends on this value being saved.
        assertEquals(ErpConstants.cookieString, prefs().getString("USER_ID", ""));
        assertEquals(StubServer.MAIL, prefs().getString("account", ""));
        MainActivity main = open(login, MainActivity.class);
        // Each of the four bottom tabs must be on screen, and the first fragment is the home one.
        for (int tab : new int[] {R.id.ll_tab_home, R.id.ll_tab_message, R.id.ll_tab_album, R.id.ll_tab_my}) {
            assertTrue(main.findViewById(tab).isShown());
        }
        assertTrue(main.getSupportFragmentManager().getFragments().get(0) instanceof HomeFragment);
    }

    @Test
    public void passwordEyeAndUnansweredPermissionDialog() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        tap(login, R.id.iv_eye_pwd);
        // Only the class bits of the input type are compared; the variation bits are masked off.
        assertEquals(InputType.TYPE_CLASS_TEXT, ((EditText) login.findViewById(R.id.et_password)).getInputType() & InputType.TYPE_MASK_CLASS);
        login.onRequestPermissionsResult(Utils.STORAGE, new String[0], new int[0]); // a permission dialog closed unanswered
        // Empty permission and result arrays must not make the login screen close.
        assertFalse(login.isFinishing());
    }

    @Test
    public void wrongPasswordStaysOnLogin() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login, R.id.et_login, StubServer.MAIL);
        type(login, R.id.et_password, "wrong-one");
        tap(login, R.id.btn_login);
        until(() -> ShadowToast.getLatestToast() != null);
        assertEquals(login.getString(R.string.login_fail), toast());
        assertFalse(login.isFinishing());
        // A failed login starts no activity and leaves both the cookie field and the user id
        // preference empty.
        assertNull(shadowOf(login).getNextStartedActivity());
        assertEquals("", ErpConstants.cookieString);
        assertEquals("", prefs().getString("USER_ID", ""));
    }
}
