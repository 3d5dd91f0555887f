package com.velleno.vstream;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.velleno.stub.server.StubServer;
import com.welteren.erp.constants.ErpConstants;
import com.welteren.erp.operate.HttpOperate;
import com.welteren.gcd10000.core.global.SimCameras;

import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/** What the job tests share: fresh stand-ins, a logged-in session, and time that passes for the main looper and the app's threads. */
public final class Jobs {

    private Jobs() {
    }

    /** Server and cameras back to their seeds, no session. */
    public static void reset() throws Exception {
        StubServer.start();
        StubServer.reset();
        SimCameras.reset();
        ErpConstants.cookieString = "";
    }

    /** Logs the seeded account in through the app's own HTTP client and keeps the session as LoginActivity does. */
    public static void login() {
        HttpOperate.requestPost("https://cloud.vendor.example/tool/index.php",
                "{\"httpd_username\":\"" + StubServer.MAIL + "\",\"httpd_password\":\"" + StubServer.PASSWORD + "\"}");
        Context context = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("USER_ID", ErpConstants.cookieString).putString("Cookie", ErpConstants.cookieString)
                .putString("account", StubServer.MAIL).putString("accountLogin", StubServer.MAIL)
                .putString("password", StubServer.PASSWORD).putBoolean("isLocal", false).commit();
    }

    /** Lets millis pass on the main looper in small steps, giving background threads (HTTP, camera media) real time too. */
    public static void idle(long millis) {
        for (long t = 0; t < millis; t += 50) {
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }
}
