package com.velleno.vstream.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.velleno.stub.server.StubServer;
import com.velleno.vstream.AppTestRunner;
import com.velleno.vstream.Jobs;
import com.velleno.vstream.R;
import com.velleno.vstream.adapter.AdapterUtil;
import com.velleno.vstream.db.DBManager;
import com.velleno.vstream.entity.DeviceVO;
import com.velleno.vstream.entity.FileVO;
import com.velleno.vstream.entity.GroupDeviceVO;
import com.velleno.vstream.entity.GroupVO;
import com.velleno.vstream.fragment.device.DeviceOperateFragment;
import com.velleno.vstream.fragment.device.DevicePlaybackFragment;
import com.velleno.vstream.fragment.device.more.DeviceOperateLiveFragment;
import com.velleno.vstream.fragment.device.more.DeviceOperatePlaybackFragment;
import com.velleno.vstream.global.FList;
import com.velleno.vstream.global.GroupList;
import com.welteren.gcd10000.core.global.ConstantsCore;
import com.welteren.gcd10000.core.global.DevicesManage;
import com.welteren.gcd10000.core.global.SimLook;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

/** Jobs J26-J29: live view, SD playback, NVR tiles and the group viewer, each opened the way the device list opens it. */
@RunWith(AppTestRunner.class)
public class ViewingJobsTest {

    private static final String IPC = StubServer.SIM_DID, NVR = "NGLSPN-000002-SIMBB";

    @Before
    public void setUp() throws Exception {
        Jobs.reset();
        FList.getInstance().clear();
        GroupList.getInstance().clear();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
    }

    @Test
    public void j26LiveViewOfOneCamera() throws Exception {
        DeviceVO vo = device(IPC, "IPC", "1");
        vo.setDeviceCap(new JSONObject("{\"FunctionList\":{\"SleepControl\":\"true\"}}"));
        ActivityController<DeviceInfoActivity> c = open(DeviceInfoActivity.class, h -> AdapterUtil.operateIPC(h, vo));
        DeviceInfoActivity a = c.get();
        View bar = fragment(a, DeviceOperateFragment.class);
        TextView speed = a.findViewById(R.id.text_net_speed);
        waitFor(() -> speed.getText().toString().endsWith("KB/s"));
        click(bar.findViewById(R.id.ll_photo));
        click(bar.findViewById(R.id.ll_video));
        Jobs.idle(2000);
        click(bar.findViewById(R.id.ll_video));
        waitFor(() -> files(a, IPC).stream().anyMatch(f -> f.getPath().endsWith(".mp4")));
        for (FileVO f : files(a, IPC)) {
            assertTrue(f.getPath(), f.getPath().startsWith(ConstantsCore.SCREENSHOT_DIR) && new File(f.getPath()).length() > 0);
        }
        assertEquals(2, files(a, IPC).size());
        click(bar.findViewById(R.id.ll_quality));
        click(a.findViewById(R.id.tv_quality_hd));
        Jobs.idle(500);
        assertEquals("6", SimLook.quality(IPC, 0));
        click(bar.findViewById(R.id.ll_audio));
        Jobs.idle(500);
        assertEquals(a.getString(R.string.open_audio_success), ShadowToast.getTextOfLatestToast());
        click(bar.findViewById(R.id.ll_ptz));
        touch(a.findViewById(R.id.iv_ptz_right), MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP);
        touch(bar.findViewById(R.id.ll_talk), MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP);
        Jobs.idle(500);
        assertEquals("3,0", SimLook.ptz(IPC));
        assertTrue(answered("RET_START_TALK") && answered("RET_STOP_TALK"));
        click(a.findViewById(R.id.iv_full_screen));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, a.getRequestedOrientation());
        RuntimeEnvironment.setQualifiers("+land");
        c.configurationChange(new Configuration(a.getResources().getConfiguration()));
        assertTrue(c.get() == a && a.findViewById(R.id.ll_full_screen_operate).isShown());
        click(bar.findViewById(R.id.ll_sleep));
        Jobs.idle(500);
        assertTrue(SimLook.sleeping(IPC));
    }

    @Test
    public void j27PlaybackOfSdRecordings() throws Exception {
        DeviceVO vo = device(IPC, "IPC", "1");
        DeviceInfoActivity a = open(DeviceInfoActivity.class, h -> AdapterUtil.operateIPCPlayback(h, vo)).get();
        View bar = fragment(a, DevicePlaybackFragment.class);
        String day = pickYesterday(bar.findViewById(R.id.ll_playback_date));
        TextView time = a.findViewById(R.id.tv_fullscreen_time);
        waitFor(() -> time.getText().toString().startsWith(day + " 07:3"));
        View line = a.findViewById(R.id.timeLineView);
        line.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 500, 10, 0));
        line.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 100, 10, 0));
        line.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 100, 10, 0));
        assertTrue(time.getText().toString().startsWith(day + " 08:3"));
        waitFor(() -> time.getText().toString().startsWith(day + " 12:1")); // the camera plays on from its next recording
        String playing = time.getText().toString();
        waitFor(() -> !time.getText().toString().equals(playing));
        click(bar.findViewById(R.id.ll_play_stop));
        Jobs.idle(1000);
        String paused = time.getText().toString();
        Thread.sleep(2000);
        Jobs.idle(1000);
        assertEquals(paused, time.getText().toString());
    }

    @Test
    public void j27DayWithoutRecordingsIsSaid() throws Exception {
        DevicesManage.getInstance().formatSDcard(IPC); // the card holds nothing yet
        DeviceVO vo = device(IPC, "IPC", "1");
        DeviceInfoActivity a = open(DeviceInfoActivity.class, h -> AdapterUtil.operateIPCPlayback(h, vo)).get();
        TextView info = a.findViewById(R.id.tv_play_info);
        waitFor(info::isShown);
        assertEquals(a.getString(R.string.no_playback_data), info.getText().toString());
    }

    @Test
    public void j28NvrChannelTiles() throws Exception {
        DeviceVO vo = device(NVR, "NVR", "4");
        DeviceMoreActivity a = open(DeviceMoreActivity.class, h -> AdapterUtil.operateNVR(h, vo)).get();
        waitFor(() -> a.openStreamMap.size() == 4 && !a.openStreamMap.containsValue(false));
        assertEquals(4, a.monitors.size());
        View bar = a.getSupportFragmentManager().getFragments().get(0).getView();
        click(bar.findViewById(R.id.iv_cut_photo));
        click(bar.findViewById(R.id.iv_album_video));
        Jobs.idle(2000);
        click(bar.findViewById(R.id.iv_album_video));
        Jobs.idle(500);
        List<FileVO> files = files(a, NVR);
        assertEquals(2, files.size());
        for (FileVO f : files) {
            assertTrue(f.getPath(), f.getPath().startsWith(ConstantsCore.SCREENSHOT_DIR) && new File(f.getPath()).length() > 0);
        }
        click(a.findViewById(R.id.btn_monitor_l_video_control));
        click(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.tx_video_model_hd));
        Jobs.idle(500);
        assertEquals("6", SimLook.quality(NVR, 0));
        click(a.findViewById(R.id.iv_one_channel));
        Jobs.idle(500);
        assertEquals("1/4", ((TextView) a.findViewById(R.id.tv_current_channel)).getText().toString());
        assertEquals(Boolean.TRUE, a.openStreamMap.get(0));
        assertEquals(Boolean.FALSE, a.openStreamMap.get(3)); // the camera closed the other channels
    }

    @Test
    public void j29GroupViewer() throws Exception {
        device(IPC, "IPC", "1");
        GroupVO group = new GroupVO("0", "mosaic1", StubServer.MAIL);
        GroupDeviceVO tile = new GroupDeviceVO(StubServer.MAIL, "0", "Sim camera", IPC, "0", "admin", "admin123", 1, "1");
        tile.setPosition(0);
        GroupList.getInstance().put(tile);
        LiveViewActivity a = open(LiveViewActivity.class, h -> AdapterUtil.operateMore(h, group)).get();
        waitFor(() -> a.openStreamMap.containsKey(IPC + "_0") && a.openStreamMap.get(IPC + "_0").getStatus());
        View bar = fragment(a, DeviceOperateLiveFragment.class);
        click(bar.findViewById(R.id.ll_ptz));
        touch(a.findViewById(R.id.iv_ptz_right), MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP);
        click(a.findViewById(R.id.iv_ptz_preset));
        click(a.findViewById(R.id.btn_ptz_preset_1));
        click(a.findViewById(R.id.btn_ptz_preset_set));
        Jobs.idle(500);
        assertEquals("3,0", SimLook.ptz(IPC));
        assertEquals(a.getString(R.string.live_ptz_preset_success), ShadowToast.getTextOfLatestToast());
        touch(bar.findViewById(R.id.ll_talk), MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP);
        click(bar.findViewById(R.id.ll_video));
        Jobs.idle(2000);
        click(bar.findViewById(R.id.ll_video));
        waitFor(() -> new File(ConstantsCore.SCREENSHOT_DIR).list((d, n) -> n.startsWith(IPC) && n.endsWith(".mp4")).length == 1);
        assertTrue(answered("RET_START_TALK") && answered("RET_STOP_TALK"));
        click(a.findViewById(R.id.ll_playback));
        Jobs.idle(500);
        String day = pickYesterday(fragment(a, DeviceOperatePlaybackFragment.class).findViewById(R.id.ll_playback_date));
        waitFor(() -> a.currentSetTime.startsWith(day + " 07:3"));
    }

    // ---- helpers ----

    /** The camera as the device list holds it once it is online and logged in. */
    private static DeviceVO device(String did, String type, String channels) {
        DeviceVO vo = new DeviceVO(StubServer.MAIL, did, "Sim " + type, "admin", "admin123", 0);
        vo.setDevType(type);
        vo.setChannelCount(channels);
        vo.setIsOnline(1);
        vo.setValidPwd(2);
        FList.getInstance().put(vo);
        return vo;
    }

    /** Starts the screen with the Intent the opener builds from a host screen, and lets it connect. */
    private static <T extends Activity> ActivityController<T> open(Class<T> screen, Consumer<Activity> opener) {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        opener.accept(host);
        Intent intent = shadowOf(host).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        ActivityController<T> c = Robolectric.buildActivity(screen, intent).setup();
        Jobs.idle(2000);
        return c;
    }

    private static View fragment(FragmentActivity a, Class<? extends Fragment> type) {
        for (Fragment f : a.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return f.getView();
            }
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    /** Opens the calendar, taps yesterday (a day the camera has recorded) and confirms; returns "yyyy-MM-dd". */
    private static String pickYesterday(View dateButton) throws Exception {
        click(dateButton);
        Jobs.idle(500);
        Dialog d = ShadowDialog.getShownDialogs().stream().filter(x -> x.findViewById(R.id.ll_calendar) != null).findFirst().get();
        Calendar y = Calendar.getInstance();
        y.add(Calendar.DATE, -1);
        if (y.get(Calendar.MONTH) != Calendar.getInstance().get(Calendar.MONTH)) {
            click(d.findViewById(R.id.iv_mydate_prev));
            Jobs.idle(500);
        }
        Calendar first = (Calendar) y.clone();
        first.set(Calendar.DATE, 1);
        int cell = first.get(Calendar.DAY_OF_WEEK) - 1 + y.get(Calendar.DATE) - 1;
        View cal = d.findViewById(R.id.ll_calendar);
        float x = cal.getWidth() / 7f * (cell % 7 + 0.5f), yy = cal.getHeight() / 7f * (cell / 7 + 1.5f);
        cal.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, yy, 0));
        cal.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, yy, 0));
        click(d.findViewById(R.id.btn_ok));
        return String.format(Locale.US, "%tF", y);
    }

    private static List<FileVO> files(Activity a, String did) {
        return DBManager.findBatchFileInfo(a, new FileVO(did), 0, 0);
    }

    /** Whether the camera sent this answer (it answers only requests that reached it). */
    private static boolean answered(String action) {
        return shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .anyMatch(i -> ("com.welteren.gcd10000." + action).equals(i.getAction()) && "ok".equals(i.getStringExtra("result")));
    }

    private static void click(View v) throws Exception {
        Thread.sleep(510); // the screens drop a second tap within 500 ms
        assertTrue(v.performClick());
    }

    private static void touch(View v, int... actions) {
        for (int action : actions) {
            v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 1, 1, 0));
            Jobs.idle(200);
        }
    }

    /** Lets time pass until the condition holds (at most about 15 s of real time). */
    private static void waitFor(java.util.function.BooleanSupplier condition) {
        for (int i = 0; i < 150 && !condition.getAsBoolean(); i++) {
            Jobs.idle(100);
            try {
                Thread.sleep(90);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        assertTrue(condition.getAsBoolean());
    }
}
