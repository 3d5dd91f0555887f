package com.velleno.vstream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;

import com.velleno.vstream.data.SessionManager;
import com.welteren.erp.constants.ErpConstants;
import com.welteren.gcd10000.core.global.ConstantsCore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.io.File;

/** What MyApplication sets up when the app starts. */
@RunWith(AppTestRunner.class)
public class AppBootstrapJobTest {

    @Test
    public void startSetsUpSdkIdentityAndPush() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof MyApplication);
        Jobs.idle(500);
        // The app's identity comes from the manifest's meta-data; MID is the MD5 of android id twice + serial.
        assertEquals("SIMKEY", ErpConstants.WELTEREN_APPKEY);
        assertEquals("vstream", ErpConstants.WELTEREN_USERNAME);
        assertEquals("vstream", ErpConstants.WELTEREN_PASSWORD);
        assertEquals("2.0.8", ErpConstants.WELTEREN_VERSION_NO);
        String androidId = Settings.Secure.getString(app.getContentResolver(), Settings.Secure.ANDROID_ID);
        String identity = androidId + androidId + Build.SERIAL;
        byte[] md5 = MessageDigest.getInstance("MD5").digest(identity.getBytes(StandardCharsets.UTF_8));
        assertEquals(String.format("%032x", new BigInteger(1, md5)), ErpConstants.WELTEREN_MID);
        // The camera SDK's folder for pictures and recordings exists; the organisation is the app's own.
        assertTrue(new File(ConstantsCore.SCREENSHOT_DIR).isDirectory());
        assertEquals("Cayvis", SessionManager.getInstance().getStringValue(app, "object_logo"));
        // The push service is set up: a token is kept for subscriptions.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getString("sub_token", "").isEmpty());
    }
}
