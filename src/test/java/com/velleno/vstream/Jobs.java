package com.velleno.vstream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.DhcpInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.Parcel;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.velleno.stub.server.StubServer;
import com.velleno.vstream.activity.MainActivity;
import com.velleno.vstream.entity.DeviceVO;
import com.velleno.vstream.entity.ItemVO;
import com.velleno.vstream.fragment.HomeFragment;
import com.velleno.vstream.global.FList;
import com.velleno.vstream.global.GroupList;
import com.velleno.vstream.utils.Utils;
import com.welteren.erp.constants.ErpConstants;
import com.welteren.erp.operate.HttpOperate;
import com.welteren.gcd10000.core.entity.APListVO;
import com.welteren.gcd10000.core.global.SimCameras;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.ShadowWifiManager;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

/**
 * What the job tests share: fresh stand-ins, a logged-in session, time that passes for the main looper and the app's
 * threads, and what a user does on the app's screens. (Helpers of a package may extend it to hand it on in one import.)
 */
public class Jobs {

    /** The seeded IPC and NVR, and a camera that no account holds yet. */
    public static final String IPC = StubServer.SIM_DID, NVR = "NGLSPN-000002-SIMBB", NEW_DID = "NGLSPP-000003-SIMCC";

    protected Jobs() {
    }

    /** Server and cameras back to their seeds, no session, no devices in memory (a fresh process), the phone's Wi-Fi as on a device. */
    public static void reset() throws Exception {
        StubServer.start();
        StubServer.reset();
        SimCameras.reset();
        ErpConstants.cookieString = "";
        FList.getInstance().clear();
        GroupList.getInstance().clear();
        HomeFragment.g_deviceCapMap.clear();
        // A phone's Wi-Fi service always has DHCP details (zeros when not on Wi-Fi); Robolectric's has none.
        wifi().setDhcpInfo(new DhcpInfo());
    }

    /** Logs the seeded account in through the app's own HTTP client and keeps the session as LoginActivity does. */
    public static void login() {
        HttpOperate.requestPost("https://cloud.vendor.example/tool/index.php",
                "{\"httpd_username\":\"" + StubServer.MAIL + "\",\"httpd_password\":\"" + StubServer.PASSWORD + "\"}");
        prefs().edit().putString("USER_ID", ErpConstants.cookieString).putString("Cookie", ErpConstants.cookieString)
                .putString("account", StubServer.MAIL).putString("accountLogin", StubServer.MAIL)
                .putString("password", StubServer.PASSWORD).putBoolean("isLocal", false).commit();
    }

    public static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    private static ShadowWifiManager wifi() {
        return shadowOf((WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE));
    }

    /** The phone joins the Wi-Fi ssid (location allowed, as reading it needs); scanning shows the given networks. */
    public static void phoneWifi(String ssid, String... scanned) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        wifi().setConnectionInfo(info);
        List<ScanResult> results = new ArrayList<>();
        for (String name : scanned) {
            ScanResult r = new ScanResult();
            r.SSID = name;
            r.level = -50;
            results.add(r);
        }
        wifi().setScanResults(results);
    }

    /** The camera as the device list holds it once it is online and its password is accepted (the only one listed). */
    public static DeviceVO device(String did, int channels, String devType) {
        DeviceVO vo = new DeviceVO(StubServer.MAIL, did, "Sim camera", "admin", "admin123", (Integer) null);
        vo.setAuth("1");
        vo.setDtype("1");
        vo.setIsOnline(1);
        vo.setValidPwd(2);
        vo.setChannelCount(String.valueOf(channels));
        vo.setDevType(devType);
        FList.getInstance().clear();
        FList.getInstance().put(vo);
        return vo;
    }

    /** Lets millis pass on the main looper in small steps, giving background threads (HTTP, camera media) real time too. */
    public static void idle(long millis) {
        for (long t = 0; t < millis; t += 50) {
            sleep(5);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Lets time pass (on the main looper and, about half as fast, on the wall clock) until the condition holds, at most ~25 s real. */
    public static boolean until(BooleanSupplier condition) {
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            idle(100);
            sleep(50);
        }
        return condition.getAsBoolean();
    }

    /** MainActivity after login, as a fresh process shows it: the home tab has listed the IPC, online with its password accepted. */
    public static MainActivity main() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        until(() -> {
            DeviceVO vo = FList.getInstance().getDeviceVOById(IPC);
            return vo != null && Integer.valueOf(1).equals(vo.getIsOnline()) && Integer.valueOf(2).equals(vo.getValidPwd());
        });
        return main;
    }

    /**
     * A user's tap, which the view must take: the app drops a tap within 500 ms (wall clock) of the last one
     * (Utils.isFastDoubleClick), so that guard is cleared first; then time for the answer.
     */
    public static void tap(View view) {
        ReflectionHelpers.setStaticField(Utils.class, "lastClickTime", 0L);
        assertTrue("no tap taken by " + view, view.performClick());
        idle(500);
    }

    public static void tap(Activity activity, int id) {
        tap(activity.findViewById(id));
    }

    /** A view of the newest shown dialog that has it. */
    public static <T extends View> T dialogView(int id) {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (shown.get(i).isShowing() && shown.get(i).findViewById(id) != null) {
                return shown.get(i).findViewById(id);
            }
        }
        throw new AssertionError("no dialog shows " + RuntimeEnvironment.getApplication().getResources().getResourceEntryName(id));
    }

    /** Taps a button of the newest dialog that has it. */
    public static void tapDialog(int id) {
        tap(dialogView(id));
    }

    /** Picks an entry of a list as a user taps it. */
    public static void pick(AdapterView<?> list, int position) {
        ReflectionHelpers.setStaticField(Utils.class, "lastClickTime", 0L);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        idle(500);
    }

    /** Picks the entry of a list whose name (an item's name, a Wi-Fi network's SSID) is name. */
    public static void pick(AdapterView<?> list, String name) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (name.equals(item instanceof APListVO ? ((APListVO) item).getSsid() : ((ItemVO) item).getName())) {
                pick(list, i);
                return;
            }
        }
        throw new AssertionError("no entry " + name);
    }

    /** Picks an entry of the list dialog shown last. */
    public static void pick(int position) {
        pick((AdapterView<?>) dialogView(R.id.lv_list), position);
    }

    public static void pick(String name) {
        pick((AdapterView<?>) dialogView(R.id.lv_list), name);
    }

    public static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    public static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    public static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    public static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** The view of the screen's fragment of this type. */
    public static View fragment(FragmentActivity activity, Class<? extends Fragment> type) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return f.getView();
            }
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    /** Allows every runtime permission the activity asked for, as a user taps "allow". */
    public static void allowPermissions(Activity activity) {
        PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertNotNull("no permission asked", asked);
        shadowOf(activity.getApplication()).grantPermissions(asked.requestedPermissions);
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[asked.requestedPermissions.length]); // 0 = PERMISSION_GRANTED
    }

    /** The next screen the app started (a permission request or a chooser is no screen). */
    public static Intent next(Activity from) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        while (intent != null && intent.getComponent() == null) {
            intent = shadowOf(from).getNextStartedActivity();
        }
        assertNotNull("no screen started", intent);
        return intent;
    }

    /** Brings up the next screen the app started, checked to be of this type, with the Intent as a device hands it on; lets it load. */
    public static <T extends Activity> ActivityController<T> start(Activity from, Class<T> type) {
        Intent intent = next(from);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        ActivityController<T> screen = Robolectric.buildActivity(type, parceled(intent)).setup();
        idle(1500);
        return screen;
    }

    public static <T extends Activity> T open(Activity from, Class<T> type) {
        return start(from, type).get();
    }

    /** A plain screen from which opener (e.g. an AdapterUtil method, as the device list calls it) starts the next screen. */
    public static Activity host(Consumer<Activity> opener) {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        opener.accept(host);
        return host;
    }

    /** The intent as another activity gets it on a device: written to a parcel and read back (Robolectric hands over the same extras objects). */
    public static Intent parceled(Intent intent) {
        Parcel parcel = Parcel.obtain();
        try {
            intent.writeToParcel(parcel, 0);
            parcel.setDataPosition(0);
            return Intent.CREATOR.createFromParcel(parcel);
        } finally {
            parcel.recycle();
        }
    }

    /** The answers with this action ("com.welteren.gcd10000." + action) that come while the request is made and answered. */
    public static List<Intent> answers(String action, Runnable request) {
        List<Intent> got = new ArrayList<>();
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                got.add(intent);
            }
        };
        Context app = RuntimeEnvironment.getApplication();
        app.registerReceiver(receiver, new IntentFilter("com.welteren.gcd10000." + action), Context.RECEIVER_NOT_EXPORTED);
        request.run();
        idle(400);
        app.unregisterReceiver(receiver);
        return got;
    }

    /** The first answer with this action to what request asks (null when none). */
    public static Intent answer(String action, Runnable request) {
        List<Intent> got = answers(action, request);
        return got.isEmpty() ? null : got.get(0);
    }

    public static String ask(String action, String extra, Runnable request) {
        Intent answer = answer(action, request);
        return answer == null ? null : answer.getStringExtra(extra);
    }

    /** Opens the calendar with the date button, taps yesterday (the simulated cards have recordings of it) and confirms; "yyyy-MM-dd". */
    public static String pickYesterday(View dateButton) {
        tap(dateButton);
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DATE, -1);
        if (day.get(Calendar.MONTH) != Calendar.getInstance().get(Calendar.MONTH)) {
            tapDialog(R.id.iv_mydate_prev);
        }
        Calendar first = (Calendar) day.clone();
        first.set(Calendar.DATE, 1);
        int cell = first.get(Calendar.DAY_OF_WEEK) - 1 + day.get(Calendar.DATE) - 1;
        View grid = dialogView(R.id.ll_calendar);
        float x = grid.getWidth() / 7f * (cell % 7 + 0.5f), y = grid.getHeight() / 7f * (cell / 7 + 1.5f);
        grid.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        grid.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
        tapDialog(R.id.btn_ok);
        return String.format(Locale.US, "%tF", day);
    }
}
