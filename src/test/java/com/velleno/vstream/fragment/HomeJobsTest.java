package com.velleno.vstream.fragment;

import static com.velleno.vstream.Jobs.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.velleno.stub.server.StubServer;
import com.velleno.vstream.AppTestRunner;
import com.velleno.vstream.Jobs;
import com.velleno.vstream.R;
import com.velleno.vstream.activity.DeviceAddActivity;
import com.velleno.vstream.activity.DeviceSetFragActivity;
import com.velleno.vstream.activity.LiveViewActivity;
import com.velleno.vstream.activity.MainActivity;
import com.velleno.vstream.db.DBManager;
import com.velleno.vstream.entity.DeviceVO;
import com.velleno.vstream.entity.GroupDeviceVO;
import com.velleno.vstream.entity.GroupVO;
import com.velleno.vstream.entity.hivideo_SleepControlModel;
import com.velleno.vstream.fragment.device.more.DeviceOperateLiveFragment;
import com.velleno.vstream.global.GroupList;
import com.welteren.gcd10000.core.global.DevicesManage;
import com.welteren.gcd10000.core.global.SimCameras;
import com.welteren.pushcore.WiPNSDK;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;
import java.util.List;
import java.util.stream.Collectors;

/** Jobs of the Home tab's device list (HomeFragment in MainActivity, rows by DeviceAdapter). */
@RunWith(AppTestRunner.class)
public class HomeJobsTest {

    ActivityController<MainActivity> home;
    MainActivity main;
    ListView list;

    @Before
    public void setUp() throws Exception {
        reset();
        login();
        // the phone is on Wi-Fi (row actions read it)
        shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                        ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** MainActivity as the app starts it after login; the Home tab loads the list. */
    void openHome() {
        home = Robolectric.buildActivity(MainActivity.class).setup();
        main = home.get();
        idle(3000);
        list = main.findViewById(R.id.lv_device_info);
    }

    ListAdapter rows() {
        return ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
    }

    /** The bound row of the device (the list is newest first). */
    View row(String did) {
        for (int i = 0; i < rows().getCount(); i++) {
            if (did.equals(((DeviceVO) rows().getItem(i)).getDid())) {
                return rows().getView(i, null, list);
            }
        }
        throw new AssertionError(did + " not listed");
    }

    DeviceVO saved(String did) {
        return DBManager.findDevices(main, new DeviceVO(StubServer.MAIL, did)).get(0);
    }

    List<String> dbDids() {
        return DBManager.findDevices(main, new DeviceVO(StubServer.MAIL, null)).stream().map(DeviceVO::getDid).collect(Collectors.toList());
    }

    /** The account's cameras come from the server with their state; the DB follows the cloud list; a far-off clock is reset. */
    @Test
    public void homeListLoadsCloudDevicesWithOnlineState() {
        StubServer.addDevice(StubServer.MAIL, NVR, "admin", "admin123", "Sim NVR");
        SimCameras.setOnline(NVR, false);
        DBManager.addDevice(RuntimeEnvironment.getApplication(), new DeviceVO(StubServer.MAIL, "NGLSPP-000009-GONEE"));
        Calendar off = Calendar.getInstance();
        off.add(Calendar.DATE, 3);
        DevicesManage.getInstance().setDeviceSysTime(IPC, off);
        openHome();

        assertEquals(2, rows().getCount());
        assertEquals(List.of("Sim camera", "Online  Channels: 1"), List.of(text(row(IPC), R.id.tv_device_name), text(row(IPC), R.id.tv_offon)));
        assertEquals(List.of("Sim NVR", "Offline"), List.of(text(row(NVR), R.id.tv_device_name), text(row(NVR), R.id.tv_offon)));
        assertEquals(List.of(NVR, IPC), dbDids().stream().sorted().collect(Collectors.toList()));
        Calendar now = (Calendar) answer("RET_GET_DEVICETIME", () -> DevicesManage.getInstance().getDeviceSysTime(IPC))
                .getSerializableExtra("time");
        assertTrue(Math.abs(now.getTimeInMillis() - System.currentTimeMillis()) < 60_000);

        // the refresh button reads the cloud list again
        StubServer.addDevice(StubServer.MAIL, IPC, "admin", "admin123", "Porch");
        tap(main.findViewById(R.id.left_operate_refresh));
        idle(1500);
        assertEquals("Porch", text(row(IPC), R.id.tv_device_name));
    }

    /** A camera whose stored password is wrong says so; a tap opens the edit screen, whose name and password go to the server, then to the list and DB. */
    @Test
    public void editDeviceSavesNameAndPassword() {
        StubServer.addDevice(StubServer.MAIL, IPC, "admin", "wrong", "Sim camera");
        openHome();
        assertEquals("Wrong password", text(row(IPC), R.id.tv_offon));
        tap(row(IPC).findViewById(R.id.iv_device_img));
        home.pause();
        DeviceAddActivity add = open(main, DeviceAddActivity.class);
        assertTrue(add.getIntent().getBooleanExtra("isModify", false));
        type(add, R.id.et_device_name, "Garden");
        type(add, R.id.et_device_password, "admin123");
        int shown = ShadowToast.shownToastCount();
        tap(add.findViewById(R.id.btn_submit));
        idle(1500);
        assertTrue(add.isFinishing());
        assertEquals(List.of(shown + 1, main.getString(R.string.modify_device_success)), List.of(ShadowToast.shownToastCount(), toast()));
        StubServer.Device d = StubServer.devicesOf(StubServer.MAIL).get(0);
        assertEquals(List.of("Garden", "admin123"), List.of(d.name(), d.pwd()));

        home.resume();
        idle(2000);
        assertEquals(List.of("Garden", "Online  Channels: 1"), List.of(text(row(IPC), R.id.tv_device_name), text(row(IPC), R.id.tv_offon)));
        assertEquals(List.of("Garden", "admin123"), List.of(saved(IPC).getName(), saved(IPC).getPassword()));
    }

    /** An empty access password is refused. */
    @Test
    public void editDeviceRefusesEmptyPassword() {
        openHome();
        Intent edit = new Intent(main, DeviceAddActivity.class).putExtra("DID", IPC).putExtra("isModify", true);
        DeviceAddActivity add = Robolectric.buildActivity(DeviceAddActivity.class, edit).setup().get();
        type(add, R.id.et_device_password, "");
        tap(add.findViewById(R.id.btn_submit));
        assertEquals(main.getString(R.string.access_pwd_cannot_empty), toast());
        assertEquals("admin123", StubServer.devicesOf(StubServer.MAIL).get(0).pwd());
        type(add, R.id.et_device_password, "admin123"); // back to the saved one: nothing to send, so the loading must go
        tap(add.findViewById(R.id.btn_submit));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    /** A finger slides the row left to show the camera's status and its delete, which, confirmed, removes the camera on the server, in the DB and from the list. */
    @Test
    public void deleteDeviceRemovesIt() {
        openHome();
        View shown = list.getChildAt(list.getHeaderViewsCount()), status = shown.findViewById(R.id.ll_offon);
        Rect seen = new Rect();
        assertFalse(status.getGlobalVisibleRect(seen));
        float y = shown.getTop() + 40;
        for (int i = 0; i <= 9; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i < 9 ? MotionEvent.ACTION_MOVE : MotionEvent.ACTION_UP;
            list.dispatchTouchEvent(MotionEvent.obtain(0, i * 20, action, 310 - Math.min(i, 8) * 65, y, 0));
        }
        idle(500);
        assertTrue(status.getGlobalVisibleRect(seen) && seen.width() == status.getWidth());
        tap(shown.findViewById(R.id.tv_delete));
        tapDialog(R.id.btn_ok);
        idle(1500);
        assertTrue(StubServer.devicesOf(StubServer.MAIL).isEmpty());
        assertTrue(dbDids().isEmpty());
        assertEquals(0, rows().getCount());
    }

    /** The eye toggles a row's thumbnail and "Top" pins a row first; both are kept across a reload. */
    @Test
    public void rowToolsHideThumbnailAndPinToTop() {
        StubServer.addDevice(StubServer.MAIL, NVR, "admin", "admin123", "Sim NVR");
        openHome();
        assertEquals(NVR, ((DeviceVO) rows().getItem(0)).getDid());
        tap(row(IPC).findViewById(R.id.iv_device_eye));
        assertTrue(saved(IPC).getHideImage());
        tap(row(IPC).findViewById(R.id.tv_top));
        assertEquals(IPC, ((DeviceVO) rows().getItem(0)).getDid());

        home.pause().resume();
        idle(2000);
        assertEquals(IPC, ((DeviceVO) rows().getItem(0)).getDid());
        assertTrue(row(IPC).findViewById(R.id.iv_device_eye).isSelected());
    }

    /** A camera of the abnormal ID range without an access password is sent to set its admin password first. */
    @Test
    public void abnormalDeviceWithoutPasswordIsAskedForOne() {
        String iot = "IOTBDD-065000-ABCDE";
        SimCameras.add(iot, "IPC", 1, "admin", "");
        StubServer.addDevice(StubServer.MAIL, iot, "admin", "", "Gate");
        openHome();
        tap(row(iot).findViewById(R.id.iv_device_img));
        assertEquals(main.getString(R.string.access_pwd_cannot_empty_need_modify),
                ((TextView) dialogView(R.id.tv_content)).getText().toString());
        tapDialog(R.id.btn_ok);
        Intent next = next(main);
        assertEquals(DeviceSetFragActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(R.id.ll_set_security, next.getIntExtra("type", 0));
        assertEquals(iot, next.getStringExtra("DID"));
    }

    /** The ids the push service holds for this phone's token. */
    static String pushSubscriptions() {
        String[] list = {null};
        WiPNSDK.getInstance().checkSubscribe(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                list[0] = msg.getData().getString("sub_list");
            }
        }, "", "", "", "");
        idle(100);
        return list[0];
    }

    /** The push button subscribes a camera whose P2PV2 reports push support; a second tap unsubscribes it. */
    @Test
    public void pushSubscribeAndUnsubscribe() {
        openHome();
        View r = row(IPC);
        tap(r.findViewById(R.id.ll_subscribe));
        idle(500);
        assertEquals(main.getString(R.string.list_push_enable_operate), toast());
        assertEquals(List.of(main.getString(R.string.list_push_stop), true), List.of(text(r, R.id.tv_subscribe), r.findViewById(R.id.ll_subscribe).isSelected()));
        assertTrue(saved(IPC).getSubcribe());
        assertTrue(pushSubscriptions().contains(IPC));

        tap(r.findViewById(R.id.ll_subscribe));
        idle(500);
        assertEquals(main.getString(R.string.list_push_stop_operate), toast());
        assertEquals(List.of(main.getString(R.string.list_push_enable), false), List.of(text(r, R.id.tv_subscribe), r.findViewById(R.id.ll_subscribe).isSelected()));
        assertFalse(saved(IPC).getSubcribe());
        assertFalse(pushSubscriptions().contains(IPC));
    }

    /** A camera put to sleep (through the app's own sleep-control CGI) shows so; a row action offers to wake it, and "wake now" wakes it. */
    @Test
    public void wakeSleepingCamera() {
        DevicesManage.getInstance().cmd902(IPC, "PUT /System/DeviceSleepControl\r\n\r\n"
                + new hivideo_SleepControlModel(null).sleepControlParam(true), "");
        openHome();
        assertEquals(main.getString(R.string.status_sleeping), text(row(IPC), R.id.tv_offon));
        tap(row(IPC).findViewById(R.id.iv_device_img));
        assertEquals(main.getString(R.string.device_is_sleep_msg),
                ((TextView) dialogView(R.id.tv_content)).getText().toString());
        tapDialog(R.id.btn_ok);
        idle(500);
        sleep(1200); // the app reads the sleep info again 1 s after the camera accepted the wake-up
        idle(500);
        // the row shows the camera's own sleep info, read again after the wake-up
        assertEquals("Online  Channels: 1", text(row(IPC), R.id.tv_offon));
    }

    List<String> groupNames() {
        return DBManager.findGroups(main, new GroupVO(null, StubServer.MAIL)).stream().map(GroupVO::getName).collect(Collectors.toList());
    }

    /** The group view holds mosaic1..4; a group opens the multi-view, where a channel picked for a tile joins it; hide and delete are saved. */
    @Test
    public void groupsPickChannelsHideAndDelete() {
        StubServer.addDevice(StubServer.MAIL, NVR, "admin", "admin123", "Sim NVR");
        openHome();
        tap(main.findViewById(R.id.ll_page_group));
        assertEquals(List.of("mosaic1", "mosaic2", "mosaic3", "mosaic4"), groupNames());
        GroupVO first = (GroupVO) rows().getItem(0);
        tap(rows().getView(0, null, list).findViewById(R.id.ll_more_camera));
        home.pause();
        LiveViewActivity multi = open(main, LiveViewActivity.class);
        assertEquals(first.getName(), ((GroupVO) multi.getIntent().getSerializableExtra("groupVO")).getName());
        // talk with no tile bound yet is refused
        View talk = fragment(multi, DeviceOperateLiveFragment.class).findViewById(R.id.ll_talk);
        talk.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        assertEquals(multi.getString(R.string.no_video), toast());

        // in the multi-view the first tile gets the NVR's third channel
        tap(((RecyclerView) multi.findViewById(R.id.rv_list)).getChildAt(0).findViewById(R.id.hv_header));
        ListView devices = dialogView(R.id.lv_device_list);
        int n = NVR.equals(((GroupDeviceVO) devices.getAdapter().getItem(0)).getDid()) ? 0 : 1;
        View nvr = devices.getAdapter().getView(n, null, devices);
        tap(nvr.findViewById(R.id.ll_device_name));
        ListView channels = nvr.findViewById(R.id.lv_channel);
        tap(channels.getAdapter().getView(2, null, channels).findViewById(R.id.tv_channel_name));
        GroupDeviceVO member = DBManager.findGroupDevices(main, new GroupDeviceVO(first.getId(), StubServer.MAIL)).get(0);
        assertEquals(List.of(NVR, "2", 0), List.of(member.getDid(), member.getChannel(), member.getPosition()));

        home.resume();
        idle(2000);
        View group = rows().getView(0, null, list);
        assertEquals(View.GONE, group.findViewById(R.id.tv_no_create).getVisibility());
        tap(group.findViewById(R.id.iv_device_eye));
        assertTrue(DBManager.findGroups(main, new GroupVO(first.getId(), StubServer.MAIL)).get(0).isHideImage());
        assertTrue(rows().getView(0, null, list).findViewById(R.id.iv_device_eye).isSelected()); // a row bound anew shows it hidden
        tap(rows().getView(0, null, list).findViewById(R.id.tv_delete));
        tapDialog(R.id.btn_ok);
        assertEquals(List.of("mosaic2", "mosaic3", "mosaic4"), groupNames());
        assertEquals(3, rows().getCount());
        assertTrue(DBManager.findGroupDevices(main, new GroupDeviceVO(first.getId(), StubServer.MAIL)).isEmpty());
        assertTrue(GroupList.getInstance().getListData(StubServer.MAIL, first.getId()).isEmpty());
    }
}
