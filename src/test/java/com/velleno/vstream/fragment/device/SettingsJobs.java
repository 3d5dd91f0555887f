package com.velleno.vstream.fragment.device;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import com.velleno.vstream.Jobs;
import com.velleno.vstream.R;
import com.velleno.vstream.activity.DeviceSetActivity;
import com.velleno.vstream.activity.DeviceSetFragActivity;
import com.velleno.vstream.activity.MainActivity;
import com.velleno.vstream.adapter.AdapterUtil;
import com.velleno.vstream.entity.DeviceVO;
import com.welteren.gcd10000.core.global.DevicesManage;
import com.welteren.gcd10000.core.global.SimCameras;

/**
 * How the device-settings job tests reach a camera's settings (the hub, DeviceSetActivity, and the screens of its rows),
 * and what the camera then holds; with all of Jobs, so that one static import serves.
 */
public class SettingsJobs extends Jobs {

    static MainActivity main;
    static DeviceSetActivity hub;

    protected SettingsJobs() {
    }

    /** Opens the hub of the device as the device list's settings button does (AdapterUtil.operateSet). */
    public static DeviceSetActivity hub(DeviceVO vo) {
        return open(host(home -> AdapterUtil.operateSet(home, vo)), DeviceSetActivity.class);
    }

    /** Taps a hub row and brings up the settings screen it starts. */
    public static DeviceSetFragActivity row(DeviceSetActivity hub, int rowId) {
        tap(hub, rowId);
        return open(hub, DeviceSetFragActivity.class);
    }

    /** Fresh stand-ins, the seeded account logged in with its list loaded, and its camera's settings opened from the list. */
    static DeviceSetActivity openHub() throws Exception {
        reset();
        login();
        main = main();
        idle(1500);
        return reopenHub();
    }

    /** The settings again, from the list row's settings button. */
    static DeviceSetActivity reopenHub() {
        ListView list = main.findViewById(R.id.lv_device_info);
        tap(list.getAdapter().getView(list.getHeaderViewsCount(), null, list).findViewById(R.id.ll_setting));
        return hub = open(main, DeviceSetActivity.class);
    }

    /** The screen a row of the hub opened last opens. */
    static DeviceSetFragActivity openRow(int rowId) {
        return row(hub, rowId);
    }

    /**
     * What the camera holds under a path of its HTTP-like interface, e.g. "/Network/FTP" (its answers carry no request
     * id, so an answer to a request of the app's own that comes in the same moment is joined to it).
     */
    public static String camera(String did, String path) {
        StringBuilder all = new StringBuilder();
        answers("GET_SET_CONFIG_BY_HTTP", () -> DevicesManage.getInstance().cmd902(did, "GET " + path, ""))
                .forEach(answer -> all.append(answer.getStringExtra("http")));
        return all.toString();
    }

    public static String camera(String path) {
        return camera(IPC, path);
    }

    /**
     * A save that the camera refuses: the save is made while the camera is out of reach, then its answer
     * comes in as its SDK hands it on, a ResponseStatus for the path with statusCode 4. The toast that follows.
     */
    public static String refusedSave(Activity screen, String did, String path, Runnable save) {
        SimCameras.setOnline(did, false);
        save.run();
        SimCameras.setOnline(did, true);
        screen.sendBroadcast(new Intent("com.welteren.gcd10000.GET_SET_CONFIG_BY_HTTP").setPackage(screen.getPackageName())
                .putExtra("DID", did).putExtra("deviceId", did).putExtra("result", "ok").putExtra("http", "<?xml version=\"1.0\" "
                        + "encoding=\"utf-8\"?><ResponseStatus Version=\"1.0\"><requestURL>" + path + "</requestURL>"
                        + "<statusCode>4</statusCode><statusString>Invalid Operation</statusString></ResponseStatus>"));
        idle(300);
        return toast();
    }
}
