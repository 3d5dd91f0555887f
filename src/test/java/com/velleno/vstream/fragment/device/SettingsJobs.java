package com.velleno.vstream.fragment.device;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Parcel;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.velleno.stub.server.StubServer;
import com.velleno.vstream.Jobs;
import com.velleno.vstream.R;
import com.velleno.vstream.activity.DeviceSetActivity;
import com.velleno.vstream.activity.DeviceSetFragActivity;
import com.velleno.vstream.adapter.AdapterUtil;
import com.velleno.vstream.entity.DeviceVO;
import com.velleno.vstream.entity.ItemVO;
import com.velleno.vstream.global.FList;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** What the device-settings job tests share: the device as the list holds it, the hub, its rows, dialogs, and the camera's answers. */
public final class SettingsJobs {

    private SettingsJobs() {
    }

    /** The seeded camera as the device list holds it once it is online and its password is accepted. */
    public static DeviceVO device(String did, int channels, String devType) {
        DeviceVO vo = new DeviceVO();
        vo.setDid(did);
        vo.setUserId(StubServer.MAIL);
        vo.setName("Sim camera");
        vo.setUsername("admin");
        vo.setPassword("admin123");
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

    /** Opens the hub as the device list's settings button does (AdapterUtil.operateSet) and lets the camera answer. */
    public static DeviceSetActivity hub(DeviceVO vo) {
        Activity home = Robolectric.buildActivity(Activity.class).setup().get();
        AdapterUtil.operateSet(home, vo);
        DeviceSetActivity hub = Robolectric.buildActivity(DeviceSetActivity.class, parceled(shadowOf(home).getNextStartedActivity())).setup().get();
        Jobs.idle(1500);
        return hub;
    }

    /** Taps a hub row and starts the settings screen it asks for, then lets the camera answer. */
    public static DeviceSetFragActivity row(DeviceSetActivity hub, int rowId) {
        click(hub.findViewById(rowId));
        return start(shadowOf(hub).getNextStartedActivity());
    }

    public static DeviceSetFragActivity start(Intent intent) {
        DeviceSetFragActivity screen = Robolectric.buildActivity(DeviceSetFragActivity.class, parceled(intent)).setup().get();
        Jobs.idle(1500);
        return screen;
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

    /** A tap, after the app's double-tap guard (500 ms) has passed. */
    public static void click(View v) {
        try {
            Thread.sleep(520);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        v.performClick();
        Jobs.idle(100);
    }

    public static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    /** Picks an item of the list dialog shown last. */
    public static void pick(int position) {
        ListView list = ShadowDialog.getLatestDialog().findViewById(R.id.lv_list);
        list.performItemClick(list.getChildCount() > position ? list.getChildAt(position) : null, position, position);
        Jobs.idle(100);
    }

    /** Picks the item of the list dialog shown last whose name is name. */
    public static void pick(String name) {
        ListView list = ShadowDialog.getLatestDialog().findViewById(R.id.lv_list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (name.equals(((ItemVO) list.getAdapter().getItem(i)).getName())) {
                pick(i);
                return;
            }
        }
        throw new AssertionError("no item " + name);
    }

    /** The first answer with this action the camera sends to what request asks (null when none). */
    public static Intent answer(String action, Runnable request) {
        Intent[] got = new Intent[1];
        BroadcastReceiver r = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (got[0] == null) {
                    got[0] = intent;
                }
            }
        };
        Context app = RuntimeEnvironment.getApplication();
        app.registerReceiver(r, new IntentFilter("com.welteren.gcd10000." + action), Context.RECEIVER_NOT_EXPORTED);
        request.run();
        Jobs.idle(400);
        app.unregisterReceiver(r);
        return got[0];
    }

    public static String ask(String action, String extra, Runnable request) {
        Intent answer = answer(action, request);
        return answer == null ? null : answer.getStringExtra(extra);
    }

    /** The camera's answer to a request of its HTTP-like interface, e.g. "GET /System/NTP". */
    public static String cam(String did, String request) {
        return ask("GET_SET_CONFIG_BY_HTTP", "http",
                () -> com.welteren.gcd10000.core.global.DevicesManage.getInstance().cmd902(did, request, ""));
    }
}
