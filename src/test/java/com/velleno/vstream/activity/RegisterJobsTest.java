/*
 * Exercises account creation and recovery against StubServer. It covers registration by e-mail
 * after choosing a region, refusal of an address already in use, registration by phone with an SMS
 * code, and leaving the phone step while the code request is pending. It also covers the
 * forgotten-password mail, with its format and unknown-address failures. Each test starts from
 * reset() and a freshly set-up LoginActivity, which later screens are opened from or built
 * against. Outcomes are checked on the server side (stored password, reset count, SMS code), in
 * shared preferences, through the finishing state and through the latest toast.
 */
package com.velleno.vstream.activity;

import static com.velleno.vstream.Jobs.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import com.velleno.stub.server.StubServer;
import com.velleno.vstream.AppTestRunner;
import com.velleno.vstream.R;
import com.velleno.vstream.fragment.register.PhoneFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Region + e-mail registration, phone registration (dormant), forgotten password. */
@RunWith(AppTestRunner.class)
public class RegisterJobsTest {

    /**
     * Login screen rebuilt before every test. Tests either navigate from it or use it as the
     * context of the intents they build.
     */
    private LoginActivity login;

    @Before
    public void setUp() throws Exception {
        reset();
        login = Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    /** Fills the e-mail form, ticks terms and privacy and presses register. */
    private static void registerByMail(RegisterActivity register, String mail, String pwd) {
        type(register, R.id.email, mail);
        type(register, R.id.first_name, "Ada");
        type(register, R.id.surname, "Lovelace");
        type(register, R.id.pwd, pwd);
        type(register, R.id.confirm_pwd, pwd);
        tap(register, R.id.iv_use_enable);
        tap(register, R.id.iv_policy_enable);
        tap(register, R.id.register);
        // Registration answers asynchronously. Waiting for any toast lets callers assert the
        // success or refusal message right after this returns.
        until(() -> ShadowToast.getLatestToast() != null);
    }

    @Test
    public void chooseRegionThenRegisterByMail() {
        tap(login, R.id.tv_new);
        RegionActivity region = open(login, RegionActivity.class);
        tap(region, R.id.tv_region);
        pick(2); // asia
        assertEquals(region.getString(R.string.asia) + " AF", text(region, R.id.tv_region)); // its first region, which "next" would send
        pick((ListView) dialogView(R.id.lv_sublist), "JP");
        assertEquals(region.getString(R.string.asia) + " JP", text(region, R.id.tv_region));
        tap(region, R.id.btn_next);
        RegisterActivity register = open(region, RegisterActivity.class);
        // Only the sub-region code picked in the dialog travels to RegisterActivity in the region
        // extra, not the area name.
        assertEquals("JP", register.getIntent().getStringExtra("region"));
        registerByMail(register, "new@sim.example", "Secret12");
        assertEquals(register.getString(R.string.email_registe_success), toast());
        // The server now keeps the typed password for the new address, and the address is saved as
        // the login name for the next sign-in.
        assertEquals("Secret12", StubServer.passwordOf("new@sim.example"));
        assertEquals("new@sim.example", prefs().getString("accountLogin", ""));
        assertTrue(register.isFinishing());
    }

    @Test
    public void usedMailIsRefused() {
        Intent intent = new Intent(login, RegisterActivity.class).putExtra("region", "IT"); // as RegionActivity builds it
        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class, intent).setup().get();
        // StubServer.MAIL already has an account, so registering it again must fail and leave its
        // stored password unchanged.
        registerByMail(register, StubServer.MAIL, "Other123");
        assertEquals(register.getString(R.string.email_used), toast());
        assertEquals(StubServer.PASSWORD, StubServer.passwordOf(StubServer.MAIL));
        // On refusal the form stays open, so another address can be tried.
        assertFalse(register.isFinishing());
    }

    @Test
    public void registerByPhoneWithSmsCode() {
        // Dormant: RegisterActivity creates a PhoneFragment but never adds it; here it is shown as the pager would.
        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class,
                new Intent(login, RegisterActivity.class).putExtra("region", "IT")).setup().get();
        // commitNow attaches the fragment synchronously, so its views can be found by the very
        // next tap.
        register.getSupportFragmentManager().beginTransaction().add(android.R.id.content, new PhoneFragment()).commitNow();
        tap(register, R.id.country);
        SearchListActivity countries = open(register, SearchListActivity.class);
        type(countries, R.id.et_search_country, "+39");
        // After filtering by the typed prefix, index 0 is the matching entry, and its prefix lands
        // in the count field.
        pick((ListView) countries.findViewById(R.id.lv_search_country), 0);
        assertEquals("+39", text(register, R.id.count));
        type(register, R.id.account_name, "3201234567");
        tap(register, R.id.next);
        // The SMS request is answered off the main thread, and the verify screen starts only once
        // the answer comes back.
        until(() -> shadowOf(register).peekNextStartedActivity() != null);
        PhoneVerifyActivity verify = open(register, PhoneVerifyActivity.class);
        // The verify screen shows the prefix and the number joined by one space.
        assertEquals("+39 3201234567", text(verify, R.id.tv_phone));
        type(verify, R.id.et_pwd, "Secret12");
        type(verify, R.id.et_confirm_pwd, "Secret12");
        // The code is read back from the server for this number, so the test depends on no fixed
        // value.
        type(verify, R.id.et_verify_code, StubServer.smsCodeOf("3201234567"));
        tap(verify, R.id.btn_register);
        until(verify::isFinishing);
        assertEquals("Secret12", StubServer.passwordOf("3201234567"));
        assertEquals("3201234567", prefs().getString("accountLogin", ""));
        // When the verify screen finishes, the login screen opens with the new number already in
        // the login field.
        assertEquals("3201234567", text(open(verify, LoginActivity.class), R.id.et_login));
    }

    @Test
    public void leavingThePhoneStepWhileTheCodeIsAsked() {
        ActivityController<RegisterActivity> screen = Robolectric.buildActivity(RegisterActivity.class,
                new Intent(login, RegisterActivity.class).putExtra("region", "IT")).setup();
        RegisterActivity register = screen.get();
        register.getSupportFragmentManager().beginTransaction().add(android.R.id.content, new PhoneFragment()).commitNow();
        type(register, R.id.account_name, "3201234567");
        tap(register, R.id.next);
        screen.pause().stop().destroy(); // back, before the answer came
        // Two seconds of real time let the server answer. Idling then runs whatever that answer
        // queued on the main looper against the destroyed activity.
        sleep(2000);
        idle(500); // the answer arrives without a crash
        // The request did reach the server, yet no activity was started from the screen that was
        // left.
        assertNotNull(StubServer.smsCodeOf("3201234567"));
        assertNull(shadowOf(register).peekNextStartedActivity());
    }

    @Test
    public void forgottenPasswordSendsResetMail() {
        tap(login, R.id.tv_forget_pwd);
        ForgetPasswordActivity forget = open(login, ForgetPasswordActivity.class);
        type(forget, R.id.et_email_find, "user.sim.example");
        tap(forget, R.id.btn_email_next);
        // The address without an at sign is refused at once: the toast is asserted without
        // waiting, unlike the later steps.
        assertEquals(forget.getString(R.string.email_fmt_error), toast());
        type(forget, R.id.et_email_find, StubServer.MAIL);
        tap(forget, R.id.btn_email_next);
        until(forget::isFinishing);
        // Exactly one reset is recorded for the account, so the malformed first attempt sent
        // nothing.
        assertEquals(1, StubServer.passwordResetsOf(StubServer.MAIL));
        assertEquals(forget.getString(R.string.email_sended), toast());
    }

    @Test
    public void unknownMailIsRefused() {
        tap(login, R.id.tv_forget_pwd);
        ForgetPasswordActivity forget = open(login, ForgetPasswordActivity.class);
        type(forget, R.id.et_email_find, "nobody@sim.example");
        tap(forget, R.id.btn_email_next);
        until(() -> ShadowToast.getLatestToast() != null);
        // An unknown address gets the failure toast, the screen stays open, and the server holds
        // no account for it.
        assertEquals(forget.getString(R.string.email_sended_failed), toast());
        assertFalse(forget.isFinishing());
        assertNull(StubServer.passwordOf("nobody@sim.example"));
    }
}
