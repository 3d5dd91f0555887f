/*
 * Tests that push messages arriving by two routes end in the same visible result: one stored push
 * row, a badge count of one, one posted notification and one row in MessageActivity's list. The
 * first route resolves the push service from the manifest using PushManager's action string and
 * starts it with an intent whose extras hold the push. It then polls until a notification appears,
 * because that service handles the push on a worker thread. The second route takes the
 * CustomService start the application queued, starts that service, then sends the push broadcast
 * and idles. A last test starts WelterenService and checks the constants it fills.
 */
package com.velleno.vstream.service;

import static com.velleno.vstream.Jobs.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.widget.ListView;
import android.widget.TextView;

import com.velleno.vstream.AppTestRunner;
import com.velleno.vstream.R;
import com.velleno.vstream.activity.MessageActivity;
import com.velleno.vstream.db.DBManager;
import com.velleno.vstream.entity.PushVO;
import com.welteren.erp.constants.ErpConstants;
import com.welteren.erp.service.WelterenService;
import com.welteren.pushcore.PushManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/** Push via FCM, push via DPS (CustomService), ERP meta-data service. */
@RunWith(AppTestRunner.class)
public class PushJobsTest {

    private Application app;

    @Before
    public void setUp() throws Exception {
        reset();
        app = RuntimeEnvironment.getApplication();
    }

    /**
     * NO_WRAP keeps the encoded text on one line; with the DEFAULT flag Base64 inserts line breaks
     * into longer output, which would break the JSON string literals the result is embedded in.
     */
    private static String b64(String s) {
        return Base64.encodeToString(s.getBytes(), Base64.NO_WRAP);
    }

    /** The stored push, the badge, the notification and the row of the message list (MessageActivity, all messages). */
    private void assertStoredBadgedListed(String name, String time) {
        // Exactly one row must come back, so a push stored twice fails here as a size of 2.
        List<PushVO> rows = DBManager.findBatchPush(app, new PushVO(), null, 0, 10);
        assertEquals(1, rows.size());
        PushVO p = rows.get(0);
        // All five fields are joined into one string so a single failure shows every mismatch at
        // once; the code is expected to be the motion list text for these payloads, and the count
        // to be 1.
        assertEquals(IPC + "|" + name + "|" + time + "|1|" + app.getString(R.string.list_push_msg_motion),
                p.getDid() + "|" + p.getName() + "|" + p.getTime() + "|" + p.getCount() + "|" + p.getCode());
        // Read with a default of 0, so a badge that was never written fails as 0 instead of
        // throwing.
        assertEquals(1, PreferenceManager.getDefaultSharedPreferences(app).getInt("badgeCount", 0));
        // Counts every notification the shadow manager holds, not only the push's, so any extra
        // notification also fails this check.
        assertEquals(1, shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).size());

        // setup() runs the activity through create, start and resume, so the list is filled before
        // it is read.
        MessageActivity screen = Robolectric.buildActivity(MessageActivity.class, new Intent(app, MessageActivity.class)).setup().get();
        ListView lv = screen.findViewById(R.id.lv_push_message);
        assertEquals(1, lv.getAdapter().getCount());
        // A null convertView makes the adapter build a fresh row; the type label is expected to be
        // the alarm text, a different resource from the stored code.
        android.view.View row = lv.getAdapter().getView(0, null, lv);
        assertEquals(time, ((TextView) row.findViewById(R.id.tv_time)).getText().toString());
        assertEquals(app.getString(R.string.motion_detection_alarm), ((TextView) row.findViewById(R.id.tv_type)).getText().toString());
    }

    @Test
    public void fcmMessageIsStoredBadgedAndListed() throws Exception {
        // The service MyApplication names for FCM, found through the manifest as the push service finds it.
        PushManager pm = PushManager.getInstance();
        // The package limit makes resolveService match only services declared in this app's
        // manifest; the same intent later carries the push extras into the service.
        Intent push = new Intent(pm.serviceIntentString).setPackage(app.getPackageName());
        ResolveInfo info = app.getPackageManager().resolveService(push, 0);
        // The class loaded by name on the start line below must be the one PushManager names.
        assertEquals(pm.serviceClassName, info.serviceInfo.name);

        // a push with a picture: the payload is JSON, so it holds commas
        String msg = b64("{\"PushType\":\"05\",\"MSGID\":\"" + IPC + "_7\",\"Time\":\"2024-05-01 10:00:00\"}");
        // The message JSON is Base64-encoded as Sub_payload so its own quotes do not clash with
        // the outer JSON; the title is "Motion " followed by the encoded device name, which is
        // expected back decoded as "Gate".
        push.putExtra("payload", "{\"Sub_payload\":\"" + msg + "\",\"SPS\":{\"DLInfo\":\"Ppush.example\",\"FileName\":\"a.jpg\",\"FileSize\":9}}")
                .putExtra("body", "{\"title\":\"Motion " + b64("Gate") + "\"}");
        // Flags 0 and start id 1, as for a first start of the service.
        Robolectric.buildService(Class.forName(info.serviceInfo.name).asSubclass(android.app.Service.class), push)
                .create().startCommand(0, 1);
        // The push is handled on the service's worker thread: wait until it has shown its notification.
        until(() -> shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).size() > 0);

        // The expected time is the payload's Time field, unchanged.
        assertStoredBadgedListed("Gate", "2024-05-01 10:00:00");
    }

    /** Starts CustomService as MyApplication does and sends it a DPS push broadcast. */
    private void dpsBroadcast(String all, String payload) {
        // MyApplication starts CustomService; it is a service of the manifest.
        Intent started = shadowOf(app).getNextStartedService();
        // getNextStartedService removes the intent it returns, so this reads the earliest start
        // the application made, which must be CustomService.
        assertEquals(CustomService.class.getName(), started.getComponent().getClassName());
        // An explicit component matches exactly one service only if that service is declared in
        // the manifest.
        assertEquals(1, app.getPackageManager().queryIntentServices(new Intent().setComponent(started.getComponent()), 0).size());
        Robolectric.buildService(CustomService.class, started).create().startCommand(0, 1);

        // Unlike the first route, the whole message JSON is Base64-encoded as the payload extra,
        // and the title JSON goes in "all".
        app.sendBroadcast(new Intent("com.dps.ppcs_api.PUSH_SUCCESS")
                .putExtra("all", all).putExtra("content", "").putExtra("payload", b64(payload)));
        idle(200);
    }

    @Test
    public void dpsBroadcastIsStoredBadgedAndListed() {
        dpsBroadcast("{\"title\":\"Motion " + b64("Yard") + "\"}",
                "{\"PushType\":\"05\",\"MSGID\":\"" + IPC + "_9\",\"Time\":\"2024-05-02 11:00:00\"}");
        // "Yard" was sent Base64-encoded in the title and must come back decoded.
        assertStoredBadgedListed("Yard", "2024-05-02 11:00:00");
    }

    // A title that isn't Base64 still leaves the push with its device, time and content.
    @Test
    public void dpsBroadcastWithAPlainTitleIsStoredBadgedAndListed() {
        dpsBroadcast("{\"title\":\"Alarm\"}",
                "{\"PushType\":\"05\",\"MSGID\":\"" + IPC + "_10\",\"Time\":\"2024-05-03 12:00:00\"}");
        assertStoredBadgedListed("Alarm", "2024-05-03 12:00:00");
    }

    @Test
    public void erpServiceFillsConstantsFromMetaData() throws Exception {
        ComponentName erp = new ComponentName(app, WelterenService.class);
        // getServiceInfo throws if the service is not declared, so this also proves the
        // declaration.
        assertEquals(erp.getClassName(), app.getPackageManager().getServiceInfo(erp, 0).name);
        // The shadow's software version is the value expected to end up in WELTEREN_MID.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceSoftwareVersion("SV42");
        // The chained assignment sets all three constants before the start, so the values checked
        // below must have been written during the service's create and start.
        ErpConstants.WELTEREN_APPKEY = ErpConstants.WELTEREN_USERNAME = ErpConstants.WELTEREN_PASSWORD = "";

        Robolectric.buildService(WelterenService.class, new Intent().setComponent(erp)).create().startCommand(0, 1);

        // The first three values are expected from the service's setup, and the fourth is the
        // software version set above.
        assertEquals("SIMKEY|vstream|vstream|SV42", ErpConstants.WELTEREN_APPKEY + "|" + ErpConstants.WELTEREN_USERNAME
                + "|" + ErpConstants.WELTEREN_PASSWORD + "|" + ErpConstants.WELTEREN_MID);
    }
}
