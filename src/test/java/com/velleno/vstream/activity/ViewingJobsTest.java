/*
 * Opens each viewer the way the device list does, through an AdapterUtil call run on a host
 * activity, and checks the result against the camera's recorded state. It covers single-camera
 * live view (photo, video, quality, audio, PTZ, talk, full screen, sleep), SD playback with its
 * timeline and an empty card, and four-channel NVR tiles. It also covers the control panel and the
 * group viewer with tile picking, saving, presets, grid resizing, frame-sized panels, per-tile
 * last pictures and drag reordering. Device state is read from SimLook, captures from DBManager
 * and the screenshot directory, and camera answers from broadcast intents. Frames arrive in real
 * time, so waits mix real sleeps with looper idling.
 */
package com.velleno.vstream.activity;

import static com.velleno.vstream.Jobs.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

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
import com.velleno.vstream.entity.YuvVO;
import com.velleno.vstream.fragment.device.DeviceControlFragment;
import com.velleno.vstream.fragment.device.DeviceOperateFragment;
import com.velleno.vstream.fragment.device.DevicePlaybackFragment;
import com.velleno.vstream.fragment.device.more.DeviceOperateLiveFragment;
import com.velleno.vstream.fragment.device.more.DeviceOperatePlaybackFragment;
import com.velleno.vstream.global.FList;
import com.velleno.vstream.global.GroupList;
import com.welteren.gcd10000.core.device.custom.Monitor;
import com.welteren.gcd10000.core.global.ConstantsCore;
import com.welteren.gcd10000.core.global.DevicesManage;
import com.welteren.gcd10000.core.global.SimLook;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

/** Live view, SD playback, NVR tiles and the group viewer, each opened the way the device list opens it. */
@RunWith(AppTestRunner.class)
public class ViewingJobsTest {

    @Before
    public void setUp() throws Exception {
        reset();
        // Record-audio permission is granted before every test, so the talk steps run with it
        // already held.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
    }

    @Test
    public void liveViewOfOneCamera() throws Exception {
        DeviceVO vo = device(IPC, 1, "IPC");
        // The capability JSON advertises SleepControl, for the sleep step at the end of this test.
        vo.setDeviceCap(new JSONObject("{\"FunctionList\":{\"SleepControl\":\"true\"}}"));
        // start keeps the ActivityController, which the configuration change later in this test
        // needs.
        ActivityController<DeviceInfoActivity> c = start(host(h -> AdapterUtil.operateIPC(h, vo)), DeviceInfoActivity.class);
        DeviceInfoActivity a = c.get();
        View bar = fragment(a, DeviceOperateFragment.class);
        TextView speed = a.findViewById(R.id.text_net_speed);
        // The speed label ending in KB/s shows that frames are arriving, so capture can begin.
        assertTrue(until(() -> speed.getText().toString().endsWith("KB/s")));
        tap(bar.findViewById(R.id.ll_photo));
        tap(bar.findViewById(R.id.ll_video));
        watch(2);
        tap(bar.findViewById(R.id.ll_video));
        // The video file appears only after recording stops, so this waits for an .mp4 entry
        // rather than checking at once.
        assertTrue(until(() -> files(a, IPC).stream().anyMatch(f -> f.getPath().endsWith(".mp4"))));
        for (FileVO f : files(a, IPC)) {
            assertTrue(f.getPath(), f.getPath().startsWith(ConstantsCore.SCREENSHOT_DIR) && new File(f.getPath()).length() > 0);
        }
        // One photo plus one video makes exactly two stored files, each non-empty and under the
        // screenshot directory.
        assertEquals(2, files(a, IPC).size());
        assertFalse(a.findViewById(R.id.ll_quality).isShown());
        tap(bar.findViewById(R.id.ll_quality));
        tap(a.findViewById(R.id.tv_quality_hd));
        // SimLook reports quality per device and channel; the HD button's value must have reached
        // channel 0.
        assertEquals("6", SimLook.quality(IPC, 0));
        tap(bar.findViewById(R.id.ll_audio));
        assertEquals(a.getString(R.string.open_audio_success), toast());
        tap(bar.findViewById(R.id.ll_ptz));
        touch(a.findViewById(R.id.iv_ptz_right), MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP);
        touch(bar.findViewById(R.id.ll_talk), MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP);
        idle(500);
        // The idle lets both the PTZ release and the talk release reach the camera before its PTZ
        // state is read.
        assertEquals("3,0", SimLook.ptz(IPC));
        assertTrue(answered("RET_START_TALK") && answered("RET_STOP_TALK"));
        tap(a.findViewById(R.id.iv_full_screen));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, a.getRequestedOrientation());
        RuntimeEnvironment.setQualifiers("+land");
        c.configurationChange(new Configuration(a.getResources().getConfiguration()));
        // The same instance must survive the change, and its full-screen controls must show in
        // landscape.
        assertTrue(c.get() == a && a.findViewById(R.id.ll_full_screen_operate).isShown());
        tap(bar.findViewById(R.id.ll_sleep));
        assertTrue(SimLook.sleeping(IPC));
    }

    @Test
    public void swipeToPlaybackShowsTheTimeline() throws Exception {
        DeviceVO vo = device(IPC, 1, "IPC");
        DeviceInfoActivity a = open(host(h -> AdapterUtil.operateIPC(h, vo)), DeviceInfoActivity.class);
        ((ViewPager) a.findViewById(R.id.vp_frag_container)).setCurrentItem(1); // where a swipe to the left ends
        idle(1000);
        assertTrue(a.findViewById(R.id.rl_timelist_operation).isShown());
    }

    @Test
    public void playbackOfSdRecordings() throws Exception {
        DeviceVO vo = device(IPC, 1, "IPC");
        // The picked day keeps the time of day of today's second-to-last recording: with the camera's clock at 18:00
        // that is 07:30, whatever the hour of the run.
        Calendar evening = Calendar.getInstance();
        evening.set(Calendar.HOUR_OF_DAY, 18);
        evening.set(Calendar.MINUTE, 0);
        DevicesManage.getInstance().setDeviceSysTime(IPC, evening);
        DeviceInfoActivity a = open(host(h -> AdapterUtil.operateIPCPlayback(h, vo)), DeviceInfoActivity.class);
        View bar = fragment(a, DevicePlaybackFragment.class);
        // pickYesterday returns the chosen day as the clock label prints it; the asserts below use
        // it as a prefix.
        String day = pickYesterday(bar.findViewById(R.id.ll_playback_date));
        TextView time = a.findViewById(R.id.tv_fullscreen_time);
        assertTrue(until(() -> time.getText().toString().startsWith(day + " 07:3")));
        View line = a.findViewById(R.id.timeLineView);
        // Dragging the timeline from x 500 to x 100 moves the shown time from 07:3x to 08:3x,
        // about one hour later.
        line.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 500, 10, 0));
        line.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 100, 10, 0));
        line.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 100, 10, 0));
        assertTrue(time.getText().toString().startsWith(day + " 08:3"));
        assertTrue(until(() -> time.getText().toString().startsWith(day + " 12:1"))); // the camera plays on from its next recording
        String playing = time.getText().toString();
        // A changing label proves playback runs. After the pause, the label must stay the same
        // across two seconds of real time and two idles.
        assertTrue(until(() -> !time.getText().toString().equals(playing)));
        tap(bar.findViewById(R.id.ll_play_stop));
        idle(1000);
        String paused = time.getText().toString();
        sleep(2000);
        idle(1000);
        assertEquals(paused, time.getText().toString());
    }

    @Test
    public void dayWithoutRecordingsIsSaid() throws Exception {
        DevicesManage.getInstance().formatSDcard(IPC); // the card holds nothing yet
        DeviceVO vo = device(IPC, 1, "IPC");
        DeviceInfoActivity a = open(host(h -> AdapterUtil.operateIPCPlayback(h, vo)), DeviceInfoActivity.class);
        TextView info = a.findViewById(R.id.tv_play_info);
        assertTrue(until(info::isShown));
        assertEquals(a.getString(R.string.no_playback_data), info.getText().toString());
    }

    @Test
    public void nvrChannelTiles() throws Exception {
        // Four channels, so the viewer must open four streams and build four monitors.
        DeviceVO vo = device(NVR, 4, "NVR");
        DeviceMoreActivity a = open(host(h -> AdapterUtil.operateNVR(h, vo)), DeviceMoreActivity.class);
        // Waits until all four channels report open streams and the first tile holds a last frame.
        assertTrue(until(() -> a.openStreamMap.size() == 4 && !a.openStreamMap.containsValue(false) && a.m_lastYuv[0] != null));
        assertEquals(4, a.monitors.size());
        View bar = a.getSupportFragmentManager().getFragments().get(0).getView();
        tap(bar.findViewById(R.id.iv_cut_photo));
        tap(bar.findViewById(R.id.iv_album_video));
        watch(2);
        tap(bar.findViewById(R.id.iv_album_video));
        assertTrue(until(() -> files(a, NVR).size() == 2));
        for (FileVO f : files(a, NVR)) {
            assertTrue(f.getPath(), f.getPath().startsWith(ConstantsCore.SCREENSHOT_DIR) && new File(f.getPath()).length() > 0);
        }
        tap(a.findViewById(R.id.btn_monitor_l_video_control));
        // The quality menu opens as a popup window, reached through the application shadow.
        tap(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.tx_video_model_hd));
        assertEquals("6", SimLook.quality(NVR, 0));
        View audio = a.findViewById(R.id.iv_monitor);
        tap(audio);
        assertEquals(a.getString(R.string.open_audio_success), toast());
        // The audio button stays selected while audio is on; a second tap closes audio with its
        // own toast.
        assertTrue(audio.isSelected());
        tap(audio);
        assertEquals(a.getString(R.string.close_audio_success), toast());
        tap(a.findViewById(R.id.iv_one_channel));
        // One-channel mode shows 1/4, keeps channel 0 open and records channel 3 as closed.
        assertEquals("1/4", text(a, R.id.tv_current_channel));
        assertEquals(Boolean.TRUE, a.openStreamMap.get(0));
        assertEquals(Boolean.FALSE, a.openStreamMap.get(3)); // the camera closed the other channels
    }

    @Test
    public void controlPanelMovesTheCamera() throws Exception {
        DeviceVO vo = device(NVR, 4, "NVR");
        DeviceMoreActivity a = open(host(h -> AdapterUtil.operateNVR(h, vo)), DeviceMoreActivity.class);
        // Dormant: DeviceMoreActivity keeps a DeviceControlFragment but never adds one; here it is shown for the first channel.
        Bundle args = new Bundle();
        args.putString("DID", NVR);
        args.putString("channel", "0");
        DeviceControlFragment panel = new DeviceControlFragment();
        panel.setArguments(args);
        // The DID and channel arguments tie the panel to channel 0 of the NVR.
        a.getSupportFragmentManager().beginTransaction().add(android.R.id.content, panel).commitNow();
        touch(panel.getView().findViewById(R.id.iv_ptz_right), MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP);
        assertEquals("5,0", SimLook.ptz(NVR));
        tap(panel.getView().findViewById(R.id.iv_zoom_plus));
        // Zoom leaves no state to read, so the camera's ok answer is the check.
        assertTrue(answered("RET_PTZ_NORMAL"));
    }

    @Test
    public void groupViewer() throws Exception {
        DeviceVO nvr = device(NVR, 4, "NVR");
        device(IPC, 1, "IPC");
        // The NVR is put into FList for the device dialog. The one IPC tile is placed at position
        // 0 in both GroupList and the database.
        FList.getInstance().put(nvr);
        GroupVO group = new GroupVO("0", "mosaic1", StubServer.MAIL);
        GroupDeviceVO tile = new GroupDeviceVO(StubServer.MAIL, "0", "Sim camera", IPC, "0", "admin", "admin123", 1, "1");
        tile.setPosition(0);
        GroupList.getInstance().put(tile);
        DBManager.addGroupDevice(RuntimeEnvironment.getApplication(), tile);
        LiveViewActivity a = open(host(h -> AdapterUtil.operateMore(h, group)), LiveViewActivity.class);
        // openStreamMap is keyed by the device id and the channel joined by an underscore.
        assertTrue(until(() -> a.openStreamMap.containsKey(IPC + "_0") && a.openStreamMap.get(IPC + "_0").getStatus()));
        View bar = fragment(a, DeviceOperateLiveFragment.class);
        // the second tile gets the NVR's third channel: the controls take it at once, and Save keeps each tile's own
        RecyclerView tiles = a.findViewById(R.id.rv_list);
        tap(tiles.getChildAt(1).findViewById(R.id.hv_header));
        ListView devices = dialogView(R.id.lv_device_list);
        // The NVR row is found by checking whether the first item holds its id, otherwise the
        // second is taken.
        View row = devices.getAdapter().getView(NVR.equals(((GroupDeviceVO) devices.getAdapter().getItem(0)).getDid()) ? 0 : 1, null, devices);
        tap(row.findViewById(R.id.ll_device_name));
        ListView channels = row.findViewById(R.id.lv_channel);
        // Index 2 is the NVR's third channel. It becomes the second tile's stream, key NVR_2, with
        // its frame in m_lastYuv[1].
        tap(channels.getAdapter().getView(2, null, channels).findViewById(R.id.tv_channel_name));
        assertTrue(until(() -> a.openStreamMap.containsKey(NVR + "_2") && a.openStreamMap.get(NVR + "_2").getStatus() && a.m_lastYuv[1] != null));
        tap(bar.findViewById(R.id.ll_photo));
        // The photo comes from the newly picked NVR tile, so one NVR file appears.
        assertTrue(until(() -> files(a, NVR).size() == 1));
        tap(a, R.id.right_operate);
        List<GroupDeviceVO> saved = DBManager.findGroupDevices(a, new GroupDeviceVO("0", StubServer.MAIL));
        saved.sort(Comparator.comparing(GroupDeviceVO::getPosition));
        // After right_operate saves, the stored tiles sorted by position read IPC channel 0, then
        // NVR channel 2.
        assertEquals(List.of(IPC + " 0", NVR + " 2"), saved.stream().map(t -> t.getDid() + " " + t.getChannel()).collect(Collectors.toList()));
        touch(((ViewGroup) tiles.getChildAt(0).findViewById(R.id.hv_header).getParent()).getChildAt(0), MotionEvent.ACTION_DOWN,
                MotionEvent.ACTION_UP); // back to the first tile
        tap(bar.findViewById(R.id.ll_ptz));
        touch(a.findViewById(R.id.iv_ptz_right), MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP);
        tap(a.findViewById(R.id.iv_ptz_preset));
        tap(a.findViewById(R.id.btn_ptz_preset_1));
        // Preset 1 is set after a right move; the IPC's PTZ state and the success toast confirm
        // it.
        tap(a.findViewById(R.id.btn_ptz_preset_set));
        assertEquals("3,0", SimLook.ptz(IPC));
        assertEquals(a.getString(R.string.live_ptz_preset_success), toast());
        touch(bar.findViewById(R.id.ll_talk), MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP);
        tap(bar.findViewById(R.id.ll_video));
        watch(2);
        tap(bar.findViewById(R.id.ll_video));
        // The recording is found on disk by the IPC prefix and the .mp4 suffix.
        assertTrue(until(() -> new File(ConstantsCore.SCREENSHOT_DIR).list((d, n) -> n.startsWith(IPC) && n.endsWith(".mp4")).length == 1));
        assertTrue(answered("RET_START_TALK") && answered("RET_STOP_TALK"));

        tap(a.findViewById(R.id.ll_playback));
        String day = pickYesterday(fragment(a, DeviceOperatePlaybackFragment.class).findViewById(R.id.ll_playback_date));
        // currentSetTime holds the requested playback time, checked by day plus hour and first
        // minute digit.
        assertTrue(until(() -> a.currentSetTime.startsWith(day + " 07:3")));
    }

    @Test
    public void gridShrinksBelowTheSelectedSlot() throws Exception {
        device(IPC, 1, "IPC");
        GroupDeviceVO tile = new GroupDeviceVO(StubServer.MAIL, "0", "Sim camera", IPC, "0", "admin", "admin123", 1, "1");
        tile.setPosition(0);
        GroupList.getInstance().put(tile);
        DBManager.addGroupDevice(RuntimeEnvironment.getApplication(), tile);
        LiveViewActivity a = open(host(h -> AdapterUtil.operateMore(h, new GroupVO("0", "mosaic1", StubServer.MAIL))), LiveViewActivity.class);
        // The 16-tile layout makes a tenth slot exist, so it can be selected while empty.
        tap(a, R.id.iv_live_sixteen);
        tap(((RecyclerView) a.findViewById(R.id.rv_list)).getChildAt(9).findViewById(R.id.hv_header)); // the tenth slot, empty
        ShadowDialog.getLatestDialog().dismiss(); // no device picked for it
        tap(a, R.id.iv_live_four);
        // After shrinking to four tiles while slot 9 is selected, the SD button must still reach
        // the IPC on channel 0.
        tap(a, R.id.tv_quality_sd);
        assertEquals("1", SimLook.quality(IPC, 0));
    }

    @Test
    public void emptyGroupOpensPlayback() throws Exception {
        LiveViewActivity a = open(host(h -> AdapterUtil.operateMore(h, new GroupVO("0", "mosaic1", StubServer.MAIL))), LiveViewActivity.class);
        tap(a, R.id.ll_playback);
        // With no tiles at all, playback mode still shows its timeline controls.
        assertTrue(a.findViewById(R.id.rl_timelist_operation).isShown());
    }

    @Test
    public void panelTileTakesTheFrameSize() throws Exception {
        device(IPC, 1, "PANEL");
        GroupDeviceVO tile = new GroupDeviceVO(StubServer.MAIL, "0", "Sim panel", IPC, "0", "admin", "admin123", 1, "1");
        tile.setPosition(0);
        GroupList.getInstance().put(tile);
        DBManager.addGroupDevice(RuntimeEnvironment.getApplication(), tile);
        List<Throwable> crashes = new ArrayList<>(); // on a phone, an exception no thread catches ends the app
        // Uncaught exceptions from any thread are collected instead of ending the run. The finally
        // block removes the handler again.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        try {
            LiveViewActivity a = open(host(h -> AdapterUtil.operateMore(h, new GroupVO("0", "mosaic1", StubServer.MAIL))), LiveViewActivity.class);
            View monitor = ((RecyclerView) a.findViewById(R.id.rv_list)).getChildAt(0).findViewById(R.id.m_monitor);
            assertTrue(until(() -> monitor.getLayoutParams().width == 320 && monitor.getLayoutParams().height == 180)); // the frame's size
            // Five seconds of frames must raise no uncaught exception on any thread.
            watch(5);
            assertEquals(List.of(), crashes);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(null);
        }
    }

    @Test
    public void eachTileKeepsItsOwnLastPicture() throws Exception {
        DeviceVO vo = device(NVR, 4, "NVR");
        for (int ch = 0; ch < 2; ch++) { // two channels of the NVR, streaming at once
            GroupDeviceVO tile = new GroupDeviceVO(StubServer.MAIL, "0", "channel " + ch, NVR, String.valueOf(ch), "admin", "admin123", 1, "4");
            tile.setPosition(ch);
            GroupList.getInstance().put(tile);
            DBManager.addGroupDevice(RuntimeEnvironment.getApplication(), tile);
        }
        ActivityController<LiveViewActivity> c = start(host(h -> AdapterUtil.operateMore(h, new GroupVO("0", "mosaic1", StubServer.MAIL))), LiveViewActivity.class);
        // Both tiles must report an open stream before the viewer is left.
        assertTrue(until(() -> c.get().openStreamMap.size() == 2 && c.get().openStreamMap.values().stream().allMatch(LiveViewActivity.StateLocationVO::getStatus)));
        watch(1);
        c.get().onBackPressed();
        c.pause().stop().destroy(); // leaving the viewer saves the last picture of each tile
        // Each channel's last picture is saved as did_channel.jpg in the screenshot directory.
        assertTrue(until(() -> new File(ConstantsCore.SCREENSHOT_DIR, NVR + "_0.jpg").exists() && new File(ConstantsCore.SCREENSHOT_DIR, NVR + "_1.jpg").exists()));
        // the closed viewer takes no more frames when the NVR streams again, to its own live view
        Monitor second = ((RecyclerView) c.get().findViewById(R.id.rv_list)).getChildAt(1).findViewById(R.id.m_monitor);
        open(host(h -> AdapterUtil.operateNVR(h, vo)), DeviceMoreActivity.class);
        // The monitor's codeRate and tile 0's last frame are kept. A second of the NVR streaming
        // to DeviceMoreActivity must change neither.
        int rate = second.codeRate;
        YuvVO last = c.get().m_lastYuv[0];
        watch(1);
        assertEquals(rate, second.codeRate);
        assertSame(last, c.get().m_lastYuv[0]);
    }

    @Test
    public void groupTilesFollowRefreshAndDrag() throws Exception {
        device(NVR, 4, "NVR");
        GroupVO group = new GroupVO("0", "mosaic1", StubServer.MAIL);
        for (int ch = 0; ch < 2; ch++) { // two channels of the NVR, both offline when the viewer opens
            GroupDeviceVO tile = new GroupDeviceVO(StubServer.MAIL, "0", "channel " + ch, NVR, String.valueOf(ch), "admin", "admin123", 2, "4");
            tile.setPosition(ch);
            GroupList.getInstance().put(tile);
            DBManager.addGroupDevice(RuntimeEnvironment.getApplication(), tile);
        }
        LiveViewActivity a = open(host(h -> AdapterUtil.operateMore(h, group)), LiveViewActivity.class);
        // Waits until the second channel's stream is open; both tiles still show the offline text
        // at this point.
        assertTrue(until(() -> a.openStreamMap.containsKey(NVR + "_1") && a.openStreamMap.get(NVR + "_1").getStatus()));
        RecyclerView tiles = a.findViewById(R.id.rv_list);
        String offline = a.getString(R.string.device_offline);
        assertEquals(List.of(offline, offline), List.of(shownText(tiles, 0), shownText(tiles, 1)));
        // the refresh asks the NVR once per tile and each answer sets every tile of the NVR online; tiles drawn anew
        // (the 4-tile layout button) show it
        tap(a, R.id.right_cut_operate);
        idle(1000);
        tap(a, R.id.iv_live_four);
        // After the redraw, neither tile shows text over its picture.
        assertEquals(List.of("", ""), List.of(shownText(tiles, 0), shownText(tiles, 1)));

        // a long press drags the first tile down onto the empty third one (not its neighbour); then each tile shows
        // the camera the list holds at its place
        View first = tiles.getChildAt(0);
        // below is 1.1 times the third tile's top. With a top of 400 px, the finger ends at y +
        // 440, just inside the third slot.
        float x = first.getWidth() / 2f, y = first.getHeight() / 2f, below = tiles.getChildAt(2).getTop() * 1.1f;
        long down = SystemClock.uptimeMillis();
        // The press is held through a second of idling, so it counts as a long press before any
        // move.
        tiles.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        idle(1000);
        // Moving halfway first lets the drag start before the jump to the target.
        tiles.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x, y + below / 2, 0));
        idle(100);
        // let no time pass while the tile is held past the grid's edge: the grid scrolls at every frame then, and
        // Robolectric's frames come at once, without end
        tiles.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x, y + below, 0));
        tiles.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y + below, 0));
        idle(1000);
        // Dragging index 0 onto index 2 moves channel 1 up to index 1 and puts channel 0 at index
        // 2. Indices 0 and 3 are left empty and shown as a dash.
        List<String> swapped = List.of("-", NVR + " 1", NVR + " 0", "-");
        assertEquals(swapped, a.groupDeviceList.stream().map(t -> t.getDid() == null ? "-" : t.getDid() + " " + t.getChannel())
                .collect(Collectors.toList()));
        List<String> streams = new ArrayList<>();
        for (int i = 0; i < swapped.size(); i++) {
            Monitor m = tiles.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.m_monitor);
            // Each monitor must stream what the list holds at its place; a null or empty DID
            // counts as a dash.
            streams.add(m.getDID() == null || m.getDID().isEmpty() ? "-" : m.getDID() + " " + m.getMchannel());
        }
        assertEquals(swapped, streams);
    }

    // ---- helpers ----

    private static List<FileVO> files(Activity a, String did) {
        // Captured files the database lists for this device id, read by the check steps above.
        return DBManager.findBatchFileInfo(a, new FileVO(did), 0, 0);
    }

    /** Whether the camera sent this answer (it answers only requests that reached it). */
    private static boolean answered(String action) {
        // The action name must match with the com.welteren.gcd10000. prefix and carry result ok.
        // Every broadcast of the test counts, so an earlier answer also passes.
        return shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .anyMatch(i -> ("com.welteren.gcd10000." + action).equals(i.getAction()) && "ok".equals(i.getStringExtra("result")));
    }

    /** Keeps the screen open while the camera streams for about the given seconds of real time (its frames come in real time). */
    private static void watch(int seconds) {
        // Ten rounds per second: two seconds give twenty rounds. Each round runs queued
        // main-thread work, then sleeps 80 ms so real frames can come in.
        for (int i = 0; i < seconds * 10; i++) {
            idle(50);
            sleep(80);
        }
    }

    /** The text a tile shows over its picture ("" when none). */
    private static String shownText(RecyclerView tiles, int position) {
        TextView text = tiles.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.tv_name);
        // A hidden label counts as no text, so an online tile yields an empty string even if its
        // label still holds old text.
        return text.getVisibility() == View.VISIBLE ? text.getText().toString() : "";
    }

    private static void touch(View v, int... actions) {
        for (int action : actions) {
            // Each event is at (1,1) with zero times. The 200 ms idle after each one lets handlers
            // run before the next, so down and up act as press and release.
            v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 1, 1, 0));
            idle(200);
        }
    }
}
