package com.velleno.vstream.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;

import com.velleno.vstream.Jobs;
import com.velleno.vstream.utils.Utils;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.function.BooleanSupplier;

/** What a user does on the app's screens, for the account and shell job tests. */
final class User {

    private User() {
    }

    /** Fresh stand-ins. */
    static void freshStart() throws Exception {
        Jobs.reset();
        // A phone's Wi-Fi service always has DHCP details (zeros when not on Wi-Fi); Robolectric's has none.
        shadowOf((WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE))
                .setDhcpInfo(new DhcpInfo());
    }

    static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /** A tap on a shown view, a while after the last one (the app drops taps within 500 ms of real time). */
    static void tap(View view) {
        Jobs.idle(600);
        ReflectionHelpers.setStaticField(Utils.class, "lastClickTime", 0L);
        assertTrue("not shown: " + view, view.isShown());
        view.performClick();
        Jobs.idle(100);
    }

    static void tap(Activity activity, int id) {
        tap(activity.findViewById(id));
    }

    /** A tap on a button of the dialog shown last. */
    static void tapDialog(int id) {
        tap(ShadowDialog.getLatestDialog().findViewById(id));
    }

    static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** Lets time pass until the condition holds (requests sleep and wait in real time), at most ~6 s real. */
    static void until(BooleanSupplier condition) {
        for (int i = 0; i < 600 && !condition.getAsBoolean(); i++) {
            Jobs.idle(100);
        }
    }

    /** Allows every runtime permission the activity asked for, as a user taps "allow". */
    static void allowPermissions(Activity activity) {
        PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertNotNull("no permission asked", asked);
        shadowOf(activity.getApplication()).grantPermissions(asked.requestedPermissions);
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[asked.requestedPermissions.length]); // 0 = PERMISSION_GRANTED
    }

    /** The next screen the app started (a permission request is no screen). */
    static Intent nextScreen(Activity from) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        while (intent != null && intent.getComponent() == null) {
            intent = shadowOf(from).getNextStartedActivity();
        }
        assertNotNull("no screen started", intent);
        return intent;
    }

    /** Brings up the screen the app started, with the app's Intent, after checking it is the expected one. */
    static <T extends Activity> T open(Activity from, Class<T> type) {
        Intent intent = nextScreen(from);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        Jobs.idle(500);
        return activity;
    }
}
