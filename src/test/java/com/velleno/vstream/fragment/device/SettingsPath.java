package com.velleno.vstream.fragment.device;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.velleno.stub.server.StubServer;
import com.velleno.vstream.Jobs;
import com.velleno.vstream.R;
import com.velleno.vstream.activity.DeviceSetActivity;
import com.velleno.vstream.activity.DeviceSetFragActivity;
import com.velleno.vstream.activity.MainActivity;
import com.velleno.vstream.entity.DeviceVO;
import com.velleno.vstream.global.FList;
import com.welteren.gcd10000.core.global.DevicesManage;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** How a user reaches a camera's settings: logged in, the device list, the row's settings button, then a settings row. */
final class SettingsPath {

    static MainActivity main;
    static DeviceSetActivity hub;

    private SettingsPath() {
    }

    /** Fresh stand-ins, the seeded account logged in with its list loaded (phone on Wi-Fi), and its camera's settings open. */
    static DeviceSetActivity openHub() throws Exception {
        Jobs.reset();
        Jobs.login();
        WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        shadowOf(wifi).setDhcpInfo(new DhcpInfo());
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // the list is loaded and the camera online with its password accepted
        until(() -> {
            DeviceVO vo = FList.getInstance().getDeviceVOById(StubServer.SIM_DID);
            return vo != null && vo.getValidPwd() != null && vo.getValidPwd() == 2;
        });
        Jobs.idle(1500);
        return reopenHub();
    }

    /** The settings again, from the list row's settings button. */
    static DeviceSetActivity reopenHub() {
        ListView list = main.findViewById(R.id.lv_device_info);
        View row = list.getAdapter().getView(list.getHeaderViewsCount(), null, list);
        hub = start(main, row.findViewById(R.id.ll_setting), DeviceSetActivity.class);
        return hub;
    }

    /** The screen a settings row opens. */
    static DeviceSetFragActivity openRow(int rowId) {
        return start(hub, hub.findViewById(rowId), DeviceSetFragActivity.class);
    }

    /** Taps the view and starts the activity that the tap asked for. */
    static <T extends Activity> T start(Activity from, View view, Class<T> type) {
        tap(view);
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        T started = Robolectric.buildActivity(type, intent).setup().get();
        Jobs.idle(1500);
        return started;
    }

    /** A tap at a human pace (the app drops a tap that comes within 500 ms of the last, by the wall clock), then time to answer. */
    static void tap(View view) {
        pause();
        view.performClick();
        Jobs.idle(1000);
    }

    static void tap(Activity activity, int id) {
        tap(activity.findViewById(id));
    }

    /** Taps a button of the dialog shown last. */
    static void tapDialog(int id) {
        tap(ShadowDialog.getLatestDialog().findViewById(id));
    }

    /** Picks an entry of the list dialog shown last. */
    static void pick(int position) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        ListView list = dialog.findViewById(R.id.lv_list);
        pause();
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        Jobs.idle(1000);
    }

    private static void pause() {
        try {
            Thread.sleep(510);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Lets time pass (also on the wall clock, for the app's own threads) until the condition holds, at most about 20 s. */
    static boolean until(BooleanSupplier condition) {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Jobs.idle(200);
            try {
                Thread.sleep(150);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        return condition.getAsBoolean();
    }

    /** The answers with this action that come while the request is made and answered (the first is the camera's to it). */
    static List<Intent> answers(String action, Runnable request) {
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
        Jobs.idle(400);
        app.unregisterReceiver(receiver);
        return got;
    }

    static Intent answer(String action, Runnable request) {
        List<Intent> got = answers(action, request);
        return got.isEmpty() ? null : got.get(0);
    }

    /**
     * What the camera holds under a path of its HTTP-like interface, e.g. "/Network/FTP" (its answers carry no request
     * id, so an answer to a request of the app's own that comes in the same moment is joined to it).
     */
    static String camera(String path) {
        StringBuilder all = new StringBuilder();
        answers("GET_SET_CONFIG_BY_HTTP", () -> DevicesManage.getInstance().cmd902(StubServer.SIM_DID, "GET " + path, ""))
                .forEach(answer -> all.append(answer.getStringExtra("http")));
        return all.toString();
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static void type(Activity activity, int id, String value) {
        ((TextView) activity.findViewById(id)).setText(value);
    }

    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }
}
