/*
 * Runs a multi-window camera viewer with a live page and a playback page: a grid of 4, 6, 8, 9 or
 * 16 windows, each bound to one device channel, plus PTZ, preset, talk, audio, snapshot and
 * recording controls. Device replies come in two ways: broadcasts handled by statusReceiver, which
 * update streamStates, the record dates and the playback flags, and IAVListener callbacks, which
 * fill yuvFrames and move the timelines through uiHandler. Almost every control acts on the
 * current selection, held in selectedIndex, selectedMonitor, selectedDevice, selectedDid and
 * selectedChannelNo. Playback runs in order: month query, then the day's record list, then
 * playbackStart on a worker thread, then seeks from the timeline. On destroy, a 100 ms timer saves
 * each open stream's last frame, closes the streams and finishes the activity.
 */
package com.welteren.cay.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import common.utils.StringUtils;

import com.welteren.cay.adapter.ChannelListAdapter;
import com.welteren.cay.db.FileRecordHelper;
import com.welteren.cay.entity.DeviceVO;
import com.welteren.cay.entity.FileVO;
import com.welteren.cay.entity.GroupDeviceVO;
import com.welteren.cay.entity.GroupVO;
import com.welteren.cay.entity.YuvVO;
import com.welteren.cay.global.FList;
import com.welteren.cay.global.GroupList;
import com.welteren.cay.ui.device.live.LiveFragment;
import com.welteren.cay.ui.device.live.PlaybackFragment;
import com.welteren.cay.utils.DateUtils;
import com.welteren.cay.utils.DialogUtils;
import com.welteren.cay.widget.HeaderView;
import com.welteren.cay.widget.SelectCalendarDialog;
import com.welteren.cay.widget.TimeView;
import com.welteren.cay.widget.device.MonitorTools;
import com.welteren.cay.widget.device.MoreMonitor;
import com.welteren.cay.widget.device.PTZTools;
import com.welteren.core.ui.widget.calendar.WelteRenCalendar;
import com.welteren.core.utils.PublicFunction;
import com.welteren.core.utils.Toast;
import com.welteren.gcd10000.core.DevRetCallback;
import com.welteren.gcd10000.core.P2PInterface.IAVListener;
import com.welteren.gcd10000.core.P2PInterface.OnMp4ConvertOver;
import com.welteren.gcd10000.core.device.custom.Monitor;
import com.welteren.gcd10000.core.entity.RecordListVO;
import com.welteren.gcd10000.core.global.ConstantsCore;
import com.welteren.gcd10000.core.global.DevicesManage;
import com.welteren.gcd10000.core.widget.device.GestureDetector;
import com.velleno.vstream.R;

import java.io.Serializable;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Timer;
import java.util.TimerTask;
import java.util.stream.Collectors;

/**
 * The activity is its own click, touch, calendar, timeline, page-change and AV listener, so one
 * instance receives both UI events and stream callbacks. Frame work is handed to new threads, and
 * view changes from callbacks are posted through uiHandler.
 */
public class LiveViewActivity extends com.welteren.cay.activity.BaseActivity implements View.OnClickListener, IAVListener, WelteRenCalendar.IWelteRenCalendarEvent, TimeView.ITimeViewInterface, ViewPager.OnPageChangeListener, View.OnTouchListener {
    private static final String TAG = LiveViewActivity.class.getName();

    /**
     * Portrait controls and their full-screen twins. In onClick the grid icons set windowCount to
     * 4, 6, 8, 9 or 16, and the close icons remove the selected device from its window.
     */
    private ImageView screenIcon, liveFourIcon, liveSixIcon, liveEightIcon, liveNineIcon, liveSixteenIcon,
            liveCloseIcon, ptzZoomIcon, ptzFocusIcon, ptzPresetIcon, ptzReduceIcon, ptzPlusIcon,
            fullLiveFourIcon, fullLiveSixIcon, fullLiveEightIcon, fullLiveNineIcon, fullLiveSixteenIcon,
            fullLiveCloseIcon, fullPtzZoomIcon, fullPtzFocusIcon, fullPtzPresetIcon;
    /**
     * Icons whose state is changed from several places: stopTalking, startTalking, toggleAudio and
     * the record methods update the full-screen icons and the matching ones in liveFragment
     * together.
     */
    public ImageView voiceIcon, ptzLeftIcon, ptzUpIcon, ptzRightIcon, ptzDownIcon, fullPhotoIcon, fullVideoIcon,
            fullTalkIcon, fullAudioIcon, fullQualityIcon, fullPtzIcon;
    private ImageView backIcon;
    public ImageView ptzCloseIcon;


    /**
     * Panels whose visibility is decided by switchPanel and updateControlsVisibility. Each
     * portrait panel has a full-screen counterpart that is switched alongside it.
     */
    private LinearLayout operateLayout, optTypeLayout, voiceLayout, qualityLayout, morePageLayout, ptzLayout;
    private LinearLayout ptzOperateLayout, liveTabLayout, playbackTabLayout, fullOperateLayout, fullQualityLayout, fullHandleLayout,
            fullMorePageLayout, fullPtzLayout;
    private LinearLayout ptzHandleLayout;
    private RelativeLayout liveRootLayout, ptzRootLayout, fullTimelineLayout, timelineOperationLayout;
    private ViewPager viewPager;
    private TextView ptzTitleText;
    private TextView ldQualityText, sdQualityText, hdQualityText, fullLdQualityText, fullSdQualityText, fullHdQualityText;
    private PreviewPagerAdapter pagerAdapter;
    private TextView playbackTabText, liveTabText;
    private AnimationDrawable recordAnimation, voiceAnimation;
    private RecyclerView monitorList;
    private AlertDialog channelDialog;
    private Timer closeTimer;
    private ProgressDialog loadingDialog;

    private LinearLayout ptzPresetLayout;
    private EditText presetInput;
    private Button presetSetButton, presetCallButton, presetButton1, presetButton2, presetButton3, presetButton4,
            presetButton5, presetButton6, presetButton7, presetButton8, presetButton9, presetButton0, presetDeleteButton;


    /**
     * windowCount is the grid size. The per-window arrays below are created with its default of 4
     * and re-created by resetMonitorGrid. year, month (1-12), day, hour, minute and second hold
     * the playback date and time that the timelines and seek requests use.
     */
    public int windowCount = 4, hour, minute, second, day, month, year;

    /**
     * selectedTimeText uses the "yyyyMMdd HH:mm:ss" form sent with playbackSeek and parsed back on
     * RET_PLAYBACK_SEEK. currentTimeText uses "yyyy-MM-dd HH:mm:ss" for display.
     */
    public String selectedTimeText, currentTimeText = "";
    public String selectedDid = "";


    /**
     * Index of the selected window in the grid. It is parsed from the monitor's content
     * description, so it always matches the position used in channelList and in the per-window
     * arrays.
     */
    public int selectedIndex = 0;
    /**
     * Day shift passed to the timelines' setStartTime: 0 normally, and -1 when a playback
     * timestamp falls on a day adjacent to the chosen one.
     */
    int dayOffset = 0;

    /**
     * Null until selectMonitor or a touch on a monitor sets it. selectMonitor only acts while it
     * is still null, so later changes come from touches and dialogs.
     */
    public MoreMonitor selectedMonitor;
    /**
     * Per-window state indexed by window position. resetMonitorGrid replaces all five arrays, so
     * recording, audio and frame state is lost whenever the grid size changes.
     */
    public int[] streamTypes = new int[windowCount];
    public boolean[] recordingFlags = new boolean[windowCount];
    public boolean[] audioOnFlags = new boolean[windowCount];
    public Bitmap[] lastFrames = new Bitmap[windowCount];
    public YuvVO[] yuvFrames = new YuvVO[windowCount];
    public SelectCalendarDialog calendarDialog;
    /**
     * playbackPaused decides whether a successful seek sends a resume and whether the pause reply
     * shows a toast. finishOnClose lets a RET_PLAYBACK_CLOSE broadcast finish the activity.
     */
    boolean playbackPaused = false, finishOnClose = false;
    /**
     * playbackStarted is set by a successful RET_PLAYBACK_START and by every YUV frame, and
     * cleared by RET_PLAYBACK_CLOSE. playbackAtEnd is set when a seek reaches the end of the last
     * record.
     */
    private boolean playbackStarted = false, playbackAtEnd = false;

    @SuppressLint("UseSparseArrays")
    public Map<String, StreamState> streamStates = new HashMap<>();


    /**
     * Every device from FList, converted once in initData. These are the candidates listed in the
     * channel dialog.
     */
    List<GroupDeviceVO> deviceItems = new ArrayList<>();
    /**
     * One entry per grid window. Windows with no device hold placeholders named "cam1", "cam2" and
     * so on.
     */
    public List<GroupDeviceVO> channelList = new ArrayList<>();
    private List<Fragment> fragmentList = new ArrayList<>();
    /**
     * Each monitor passed to setupMonitors is appended here. YuvFrameUpdater indexes it by a
     * stream's window position, and startCloseTimer scans it to unregister listeners.
     */
    public List<MoreMonitor> monitorViews = new ArrayList<>();

    /**
     * viewMode is 0 on the live page and 1 on playback. zoomState is 1 for the grid and 0 for a
     * single enlarged window. qualityLevel 0, 1 or 2 picks which of the ld, sd and hd texts is
     * highlighted.
     */
    public int viewMode = 0, zoomState = 1, qualityLevel = 0;
    public MonitorTools monitorTools;

    public boolean fullScreen = false;
    GroupDeviceVO selectedDevice;
    GroupVO group;
    private LiveViewActivity liveActivity;
    private AudioManager audioManager;
    private long lastRecordTime = 0;
    private float touchDownX = 0, touchDownY = 0;
    /**
     * Channel of the selected device, or -1 before any selection. The focus and zoom commands put
     * it into the request path as a 1-based number.
     */
    public int selectedChannelNo = -1;
    public boolean talking = false;

    public boolean fullScreenFlag = false;
    public boolean switchFlag = false;

    /**
     * Number of close-timer ticks that do cleanup before the activity finishes. With 1, the first
     * tick closes the streams and the second finishes.
     */
    private int closeCountdown = 1;
    /**
     * True while loadingDialog is showing. Every dismiss checks and clears it, so one shown dialog
     * is dismissed at most once, whichever reply arrives first.
     */
    private boolean loading = false;

    private GestureDetector gestureDetector;
    private PlaybackFragment recordFragment;
    private LiveFragment liveFragment;
    /**
     * PTZ sub-mode chosen in onClick: 0 focus, 1 zoom, 2 preset. In mode 2, focusNear and focusFar
     * return without sending anything.
     */
    private int ptzMode = 0;
    /**
     * Playback range in "yyyyMMdd HH:mm:ss" form, taken from the last record of the day or
     * defaulted to the whole day by playbackStarter.
     */
    private String playbackStartTime, playbackEndTime;
    /**
     * Set to 1 by the preset call button and to 0 by the set button. RET_PTZ_PRESET uses it to
     * choose which toast to show.
     */
    private int presetAction = 0;

    /**
     * Handles the device broadcasts registered in registerStatusReceiver. Each intent carries the
     * device id in "DID", and most carry a "result" that only counts when it equals "ok".
     */
    private BroadcastReceiver statusReceiver = new BroadcastReceiver() {

        @SuppressLint("NewApi")
        @Override
        public void onReceive(Context context, Intent intent) {
            // This dismissal runs for every registered broadcast, including those with no case
            // below. The identical checks inside the cases therefore find loading already false.
            if (loading) {
                loading = false;
                loadingDialog.dismiss();
            }
            String action = intent.getAction(), result, did = intent.getStringExtra("DID");
            switch (action) {
                case "com.welteren.gcd10000.RET_GET_RECORDINFO_BY_MONTH":
                    if (loading) {
                        loading = false;
                        loadingDialog.dismiss();
                    }
                    // Reply to queryRecordDates. A result other than "ok", or a missing
                    // queryResult, leaves the existing recordDates untouched.
                    result = intent.getStringExtra("result");
                    if (!"ok".equals(result))
                        return;
                    String queryResult = intent.getStringExtra("queryResult");
                    if (queryResult == null)
                        return;
                    // recordDates is rebuilt on each reply. playRecordDate accepts only days in
                    // this list, and the calendar dialog is refreshed from it.
                    recordDates.clear();
                    if ("everyday".equals(queryResult)) {
                        // "everyday" marks every day of the queried month. Setting day 1 and
                        // rolling back one day wraps within the same month to its last day without
                        // changing the month, so max is the month length, for example 30 for a
                        // 30-day month.
                        Calendar calendar = Calendar.getInstance();
                        calendar.set(Calendar.YEAR, queryYear);
                        calendar.set(Calendar.MONTH, queryMonth - 1);
                        calendar.set(Calendar.DAY_OF_MONTH, 1);
                        calendar.roll(Calendar.DAY_OF_MONTH, -1);
                        int max = calendar.get(Calendar.DAY_OF_MONTH);
                        for (int i = 0; i < max; i++) {
                            recordDates.add(String.format("%04d-%02d-%02d", queryYear, queryMonth, i + 1));
                        }
                    } else {
                        // Otherwise the string has one character per day, and "1" means that day
                        // has records. For example, "0110" adds days 2 and 3, formatted
                        // "%04d-%02d-%02d", so month 3 day 2 ends in "-03-02".
                        for (int i = 0; i < queryResult.length(); i++) {
                            String str = queryResult.substring(i, i + 1);
                            if ("1".equals(str)) {
                                recordDates.add(String.format("%04d-%02d-%02d", queryYear, queryMonth, i + 1));
                            }
                        }
                    }
                    if (calendarDialog != null) {
                        calendarDialog.updateCalendarData(recordDates);
                    }
                    Log.e(TAG, "RecordInfoByMonth:" + queryResult);
                    break;

                // A successful start sets seekDelay to 0, so updateMoreDataAVInfoDate begins
                // moving the timelines again.
                case "com.welteren.gcd10000.RET_PLAYBACK_START":
                    result = intent.getStringExtra("result");
                    if ("ok".equals(result)) {
                        playbackStarted = true;
                        seekDelay = 0;
                    }
                    break;
                case "com.welteren.gcd10000.RET_PLAYBACK_CLOSE":
                    // When finishOnClose is set, the close reply ends the activity directly: it
                    // dismisses any loading dialog and cancels the close timer before calling
                    // finish.
                    if (playbackStarted)
                        playbackStarted = false;
                    if (finishOnClose) {
                        if (loading) {
                            loading = false;
                            loadingDialog.dismiss();
                        }
                        if (closeTimer != null)
                            closeTimer.cancel();
                        finish();
                    }
                    break;
                case "com.welteren.gcd10000.RET_PLAYBACK_SEEK":
                    result = intent.getStringExtra("result");
                    if ("ok".equals(result)) {
                        // After a successful seek, the seek time is compared with the end of the
                        // last record, both parsed as "yyyyMMdd HH:mm:ss". For example, with the
                        // last record ending at 18:00:00, a seek to 18:30:00 on that day sets
                        // playbackAtEnd and shows the end toast.
                        if (!recordList.isEmpty() && !StringUtils.isEmpty(selectedTimeText)) {
                            Date maxTimeDate = DateUtils.parse(recordList.get(recordList.size() - 1).getEnd_time(),
                                    "yyyyMMdd HH:mm:ss");
                            Date selectedDate = DateUtils.parse(selectedTimeText, "yyyyMMdd HH:mm:ss");
                            String selectedDay = DateUtils.format(selectedDate, "yyyyMMdd"),
                                    nowDay = DateUtils.format(new Date(), "yyyyMMdd");
                            if (maxTimeDate.getTime() <= selectedDate.getTime()) {
                                playbackAtEnd = true;
                                Toast.makeShort(liveActivity, getString(R.string.playback_play_max));
                            } else {
                                // The end state is left only when an earlier seek reached the end
                                // and the seek is on today's date. The seek time then becomes the
                                // new playback start.
                                if (playbackAtEnd && selectedDay != null && selectedDay.equals(nowDay)) {
                                    playbackAtEnd = false;
                                    playbackStartTime = selectedTimeText;
                                }
                            }
                        }

                        // Playback is resumed only when it has started and is paused, by sending
                        // playbackPause with "false" and clearing the pause flag.
                        if (!playbackStarted)
                            return;
                        if (playbackPaused) {
                            playbackPaused = false;
                            DevicesManage.getInstance().playbackPause(selectedDid, "false");
                        }
                    }
                    break;
                case "com.welteren.gcd10000.RET_PLAYBACK_PAUSE":
                    if (playbackPaused) {
                        result = intent.getStringExtra("result");
                        if ("ok".equals(result))
                            Toast.makeShort(liveActivity, getString(R.string.pause));
                    }
                    break;
                // The device's online state is written into GroupList, and refreshGroupDevices
                // then copies the stored devices back into channelList.
                case "com.welteren.gcd10000.GET_DEVICES_STATE":
                    int state = intent.getIntExtra("status", 0);
                    GroupList.getInstance().setState(did, state);
                    refreshGroupDevices();
                    break;
                // The state is kept with its window position and only marked closed, so a later
                // frame or open reply can mark it open again.
                case "com.welteren.gcd10000.RET_CLOSESTREAM":
                    String channel = intent.getStringExtra("channel");
                    String key = did + "_" + channel;
                    if (streamStates.containsKey(key)) {
                        LiveViewActivity.StreamState streamState = streamStates.get(key);
                        streamState.setOpened(false);
                        streamStates.put(key, streamState);
                    }
                    break;
                case "com.welteren.gcd10000.RET_PTZ_PRESET":
                    result = intent.getStringExtra("result");
                    if ("ok".equals(result)) {
                        if (presetAction == 1)
                            Toast.makeShort(liveActivity, liveActivity.getString(R.string.live_ptz_preset_success));
                        else
                            Toast.makeShort(liveActivity, liveActivity.getString(R.string.live_ptz_preset_call));
                    }
                    break;
                case "com.welteren.gcd10000.RET_OPENSTREAM":
                    result = intent.getStringExtra("result");
                    // On a successful open, channelList is scanned for the first window whose did
                    // and channel match. Its StreamState is replaced with an open state at that
                    // position.
                    if ((result != null & "ok".equals(result))) {
                        channel = intent.getStringExtra("channel");
                        GroupDeviceVO openedDevice = null;
                        int position = 0;
                        for (int i = 0, size = channelList.size(); i < size; i++) {
                            GroupDeviceVO c = channelList.get(i);
                            if ((c.getDid() != null && c.getChannel() != null)
                                    && (c.getDid() + "_" + c.getChannel()).equals(did + "_" + channel)) {
                                openedDevice = c;
                                position = i;
                                streamStates.put(did + "_" + channel, new StreamState(true, position));
                                break;
                            }
                        }
                        // The monitorList child at the window position is a RelativeLayout: child
                        // 0 is the Monitor, and children 1 and 2 are the overlays that
                        // updateMonitorStatus changes.
                        if (openedDevice != null) {
                            RelativeLayout child = (RelativeLayout) monitorList.getChildAt(position);
                            Monitor monitor = (Monitor) child.getChildAt(0);
                            updateMonitorStatus(monitor, openedDevice.getIsOnline(), false);
                        }
                    }
                    break;
                default:
                    return;
            }
        }
    };
    /**
     * Receives touches forwarded from each monitor's listener in setupMonitors. This is where
     * taps, double taps, flings and scrolls on a video window are interpreted.
     */
    private GestureDetector.SimpleOnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {
        private boolean downStarted = false, downReady = false;

        @Override
        public boolean onDown(MotionEvent e) {
            // Both flags are set on every down and passed unchanged to PTZTools on each scroll.
            downStarted = true;
            downReady = true;
            return true;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            return true;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            // In full screen a single tap toggles the handle, back and operate controls together,
            // using the handle layout's visibility as the reference. If it is GONE, all three
            // become VISIBLE; otherwise all three are hidden.
            if (fullScreen) {
                int vi = fullHandleLayout.getVisibility();
                Log.e(TAG, "lastChannel2=true");
                if (vi == View.GONE)
                    vi = View.VISIBLE;
                else
                    vi = View.GONE;
                fullHandleLayout.setVisibility(vi);
                backIcon.setVisibility(vi);
                fullOperateLayout.setVisibility(vi);
            }
            return true;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            // Double taps are ignored in playback, where the view is already a single window.
            if (viewMode == 1)
                return true;
            selectedMonitor.getId();
            // zoomState flips between grid (1) and the single enlarged window at selectedIndex
            // (0). It starts at 1, so the first double tap enlarges the selected window.
            if (zoomState == 0) {
                zoomState = 1;
                viewMoreMonitors(selectedIndex);
            } else {
                zoomState = 0;
                viewSingleMonitor(selectedIndex);
            }
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // Swipes are refused while the selected window records.
            if (recordingFlags.length > selectedIndex && recordingFlags[selectedIndex]) {
                Toast.makeShort(liveActivity, getString(R.string.videoing_cut_channel));
                return true;
            }
            // In playback a fling does nothing more. In live mode it also returns true after
            // measuring the movement.
            if (viewMode == 1)
                return true;
            float moveX = e2.getX() - e1.getX(), moveY = e2.getY() - e1.getY();
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // Scrolling on a monitor is passed to PTZTools.ptzMonitorControl for the selected
            // monitor, together with the two down flags.
            PTZTools.ptzMonitorControl(selectedMonitor, downStarted, downReady, velocityX, velocityY);
            return true;
        }

        @Override
        public void onLongPress(MotionEvent e) {
            // A long press has no action in either zoom state.
            switch (zoomState) {
                case 0:
                    break;
                case 1:
                    break;
            }
        }

    };
    /**
     * While above 0, updateMoreDataAVInfoDate ignores incoming timestamps. User seeks and timeline
     * touches set it to 3, and a successful RET_PLAYBACK_START sets it to 0. Within this class it
     * is only compared with 0, never counted down.
     */
    int seekDelay = 3;
    /**
     * Days with recordings in the last queried month, as "yyyy-MM-dd" strings.
     */
    private ArrayList<String> recordDates = new ArrayList<>();
    /**
     * Record segments of the chosen day from getRecordInfoByDay. Its last element supplies the
     * default playback start and end.
     */
    private ArrayList<RecordListVO> recordList = new ArrayList<>();
    /**
     * Stored by queryRecordDates because the month reply handler builds its date strings from
     * these fields.
     */
    public int queryYear, queryMonth;

    /**
     * Filled by initScreenSize. navBarHeight actually holds the full real display height returned
     * by getRealScreenHeight.
     */
    public int statusBarHeight, screenHeight, navBarHeight, fullScreenHeight;
    public float mosaicRate; // 界面图片显示比例

    public LiveViewActivity() {
    }

    /**
     * Tags a monitor with the device id and channel it shows. clearMonitor reverses this by
     * setting the id to "" and the channel to -1.
     */
    private void bindMonitor(String did, int channel, MoreMonitor monitor) {
        monitor.setDID(did);
        Log.e("dev_", "" + channel);
        monitor.setMchannel(channel);
    }

    @SuppressLint("NewApi")
    private void initData() {
        // The "groupVO" extra must be present: refreshGroupDevices and toGroupDevice both read
        // group, and resetMonitorGrid below calls refreshGroupDevices.
        group = (GroupVO) getIntent().getSerializableExtra("groupVO");
        // initScreenSize reads liveActivity, so initData must run after onCreate has assigned it.
        initScreenSize();
        // The fragments are set up before resetMonitorGrid so that it can write the page text into
        // liveFragment.
        initFragments();
        registerStatusReceiver();

        gestureDetector = new GestureDetector(this, gestureListener);

        // monitorTools must exist before resetMonitorGrid, which calls clearAllMonitor and
        // createMore on it.
        monitorTools = new MonitorTools(this);

        List<DeviceVO> devices = FList.getInstance().list();
        // Every device in FList is converted under this activity's group id, giving the candidate
        // list for the channel dialog.
        deviceItems = devices.stream().map(v -> toGroupDevice(v)).collect(Collectors.toList());
        resetMonitorGrid(windowCount);
    }

    /**
     * Shared handler for a freshly loaded day: queryRecordsByDay passes true to jump to the last
     * record, and playRecordDate passes false to keep the user's chosen time.
     */
    private void onRecordListLoaded(boolean dayAdjust) {
        if (loading) {
            loading = false;
            loadingDialog.dismiss();
        }
        Log.e(TAG, "playback-byDay:" + System.currentTimeMillis());
        // With no records, both timelines are cleared and no playback is started.
        if (recordList.isEmpty()) {
            timeLineView.updateTimeLineData(recordList);
            fullTimeLineView.updateTimeLineData(recordList);
            return;
        }
        // The day's last record gives the playback start here and the end below.
        playbackStartTime = recordList.get(recordList.size() - 1).getStart_time();
        // With dayAdjust, the time fields come from the last record's start. For example, a start
        // at 08:05:09 sets hour 8, minute 5, second 9.
        if (dayAdjust) {
            Date minDate = DateUtils.parse(playbackStartTime, "yyyyMMdd HH:mm:ss");
            Calendar ca = Calendar.getInstance();
            ca.setTime(minDate);
            hour = ca.get(Calendar.HOUR_OF_DAY);
            minute = ca.get(Calendar.MINUTE);
            second = ca.get(Calendar.SECOND);
        } else {
            // Otherwise the record's day before the space is kept, and the time after it is
            // replaced by the user-chosen hour, minute and second, each passed through padZero.
            if (playbackStartTime.contains(" ")) {
                playbackStartTime = playbackStartTime.split(" ")[0] + " " + DialogUtils.padZero(String.valueOf(hour))
                        + ":" + DialogUtils.padZero(String.valueOf(minute)) + ":" + DialogUtils.padZero(String.valueOf(second));
            }
        }
        playbackEndTime = recordList.get(recordList.size() - 1).getEnd_time();
        // The timelines take seconds since midnight. For 08:05:09 that is 8*3600 + 5*60 + 9 =
        // 29109.
        timeLineView.setStartTime(0, (hour * 3600) + (minute * 60) + second);
        fullTimeLineView.setStartTime(0, (hour * 3600) + (minute * 60) + second);
        currentTimeText = String.format("%04d-%02d-%02d %02d:%02d:%02d", year, month, day, hour, minute, second);

        timeLineView.updateTimeLineData(recordList);
        fullTimeLineView.updateTimeLineData(recordList);
        // playbackStart runs on its own thread through playbackStarter, using the start and end
        // just computed.
        Thread thread = new Thread(playbackStarter);
        thread.start();
    }


    /**
     * Copies the device's identity, credentials, online state and channel count, and takes the
     * group id from this activity's group.
     */
    private GroupDeviceVO toGroupDevice(DeviceVO device) {
        return new GroupDeviceVO(device.getUserId(), group.getId(), device.getName(), device.getDid(),
                device.getChannel(), device.getUsername(), device.getPassword(), device.getIsOnline(),
                device.getChannelCount());
    }

    private void setPtzTouchListeners(View... views) {
        for (View view : views)
            view.setOnTouchListener(new PtzTouchListener());
    }

    private void setClickListeners(View... views) {
        for (View view : views)
            view.setOnClickListener(this);
    }

    /**
     * A press sends a "start" PTZ command in the given direction and a release sends "stop", both
     * with "3" and "200". Other touch actions send nothing. The view's selected state shows the
     * press.
     */
    private void handlePtzTouch(View view, String action, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                view.setSelected(true);
                DevicesManage.getInstance().ptzControl(selectedDid, String.valueOf(selectedChannelNo), action,
                        "3", "200", "start");
                break;

            case MotionEvent.ACTION_UP:
                view.setSelected(false);
                DevicesManage.getInstance().ptzControl(selectedDid, String.valueOf(selectedChannelNo), action,
                        "3", "200", "stop");
                break;
        }
    }

    /**
     * Builds a request-style text for cmd902 with a 1-based channel in the path, so
     * selectedChannelNo 0 gives "/PTZ/1". In focus mode the full text is "PUT /PTZ/1/FocusNear
     * HTTP/1.1 \r\n\r\nParam1=1&Param2=10" when flag is "1". In zoom mode it sends ZoomOut with
     * Param2=3.
     */
    private void focusNear(String flag) {
        String cmd = "PUT /PTZ/" + String.valueOf(selectedChannelNo + 1);
        switch (ptzMode) {
            case 0:
                cmd += "/FocusNear HTTP/1.1 \r\n";
                cmd = cmd + "\r\n";
                cmd = cmd + "Param1=" + flag + "&Param2=10";
                break;
            case 1:
                cmd += "/ZoomOut HTTP/1.1 \r\n";
                cmd = cmd + "\r\n";
                cmd = cmd + "Param1=" + flag + "&Param2=3";
                break;
            default:
                return;
        }
        DevicesManage.getInstance().cmd902(selectedDid, cmd, "");
    }

    /**
     * Mirror of focusNear: FocusFar in focus mode and ZoomIn in zoom mode, with the same path,
     * blank line and Param1 flag. Preset mode sends nothing.
     */
    private void focusFar(String flag) {
        String cmd = "PUT /PTZ/" + String.valueOf(selectedChannelNo + 1);
        switch (ptzMode) {
            case 0:
                cmd += "/FocusFar HTTP/1.1 \r\n";
                cmd = cmd + "\r\n";
                cmd = cmd + "Param1=" + flag + "&Param2=10";
                break;
            case 1:
                cmd += "/ZoomIn HTTP/1.1 \r\n";
                cmd = cmd + "\r\n";
                cmd = cmd + "Param1=" + flag + "&Param2=3";
                break;
            default:
                return;
        }
        DevicesManage.getInstance().cmd902(selectedDid, cmd, "");
    }

    /**
     * Rebuilds the grid for a new size: placeholder entries first, then stored devices laid over
     * them by position, then fresh per-window arrays and new monitors.
     */
    @SuppressLint("NewApi")
    private void resetMonitorGrid(int windowCount) {
        // Placeholders are named "cam1" to "camN". refreshGroupDevices then replaces those whose
        // position has a stored device and skips positions at or beyond N. For example, going from
        // 9 to 4 windows hides a device stored at position 6.
        channelList.clear();
        for (int i = 0; i < windowCount; i++) {
            GroupDeviceVO device = new GroupDeviceVO();
            device.setName("cam" + (i + 1));
            device.setSelected(false);
            channelList.add(device);
        }
        refreshGroupDevices();
        // The old monitors are cleared before the arrays are replaced, so recording flags, audio
        // flags and cached frames all restart empty.
        monitorTools.clearAllMonitor();
        streamTypes = new int[windowCount];
        recordingFlags = new boolean[windowCount];
        audioOnFlags = new boolean[windowCount];
        lastFrames = new Bitmap[windowCount];
        yuvFrames = new YuvVO[windowCount];
        // A selected window that the smaller grid no longer has falls back to the first window.
        if (selectedIndex >= windowCount) {
            selectedIndex = 0;
        }
        // Monitors are built from channelList. A click on a window (throttled by isFastClick)
        // opens the channel dialog for that window.
        monitorTools.createMore(monitorList, channelList, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (DialogUtils.isFastClick())
                    return;
                showChannelDialog(view);
            }
        });
        // Shows "selected/total" as 1-based, for example "1/4" for the first window of a
        // four-window grid.
        if (liveFragment != null) {
            liveFragment.setPageText((selectedIndex + 1) + "/" + this.windowCount);
        }
    }

    /**
     * Both fragments share one Bundle. Page 0 is live and page 1 is playback, and page changes
     * arrive in onPageSelected.
     */
    private void initFragments() {
        Bundle bundle = new Bundle();
        liveFragment = new LiveFragment();
        liveFragment.setArguments(bundle);
        recordFragment = new PlaybackFragment();
        recordFragment.setArguments(bundle);
        fragmentList.add(liveFragment);
        fragmentList.add(recordFragment);
        pagerAdapter = new PreviewPagerAdapter(getSupportFragmentManager(), fragmentList);
        viewPager.setAdapter(pagerAdapter);
        viewPager.addOnPageChangeListener(this);
        liveTabLayout.setSelected(true);
        playbackTabLayout.setSelected(false);
    }

    /**
     * Copies this group's stored devices into channelList at their saved positions and marks one
     * of them as selected.
     */
    @SuppressLint("NewApi")
    public void refreshGroupDevices() {
        // Devices stored under this group's user id and group id.
        List<GroupDeviceVO> devices = GroupList.getInstance().getListData(group.getUserId(), group.getId());
        int position = 0;
        if (!devices.isEmpty()) {
            // The position of the element that stream().min picks with this comparator becomes the
            // selected position. The comparator returns 1 when the first position is not below the
            // second and 0 otherwise.
            Optional<GroupDeviceVO> firstDevice = devices.stream().min(new Comparator<GroupDeviceVO>() {
                @Override
                public int compare(GroupDeviceVO groupDeviceVO1, GroupDeviceVO groupDeviceVO2) {
                    return ((groupDeviceVO1.getPosition() >= groupDeviceVO2.getPosition()))
                            ? 1 : 0;
                }
            });
            position = (firstDevice.get()).getPosition();
        }
        for (GroupDeviceVO device : devices) {
            // Devices from another group, or positioned outside the current grid, are left out.
            // Each remaining device has its selected flag cleared, then set again only at the
            // chosen position.
            if (!device.getGid().equals(group.getId()))
                continue;
            int index = device.getPosition();
            if (index >= channelList.size())
                continue;
            device.setSelected(false);
            if (index == position)
                device.setSelected(true);
            channelList.set(index, device);
        }
    }

    /**
     * Hold-to-talk handler for fullTalkIcon: press starts talking, and release, cancel or a large
     * drag stops it.
     */
    @Override
    @SuppressLint("ClickableViewAccessibility")
    public boolean onTouch(View view, MotionEvent motionEvent) {
        switch (motionEvent.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Key of the selected window's stream, in the same did_channel form as
                // streamStates.
                String monitorKey = selectedDevice == null ? null
                        : selectedDevice.getDid() + "_" + selectedDevice.getChannel();
                // Talking starts only when the selected stream has a state whose opened flag is
                // true or null. Otherwise a no-video toast is shown and the touch is still
                // consumed.
                if (selectedDevice != null
                        && !streamStates.isEmpty()
                        && streamStates.get(monitorKey) != null
                        && (streamStates.get(monitorKey).isOpened() == null
                        || streamStates.get(monitorKey).isOpened())) {
                    touchDownX = motionEvent.getX();
                    touchDownY = motionEvent.getY();
                    startTalking();
                    return true;
                }
                Toast.makeShort(liveActivity, R.string.no_video);
                return true;
            case MotionEvent.ACTION_UP:
            // Lifting or cancelling always stops talking, even if it never started.
            case MotionEvent.ACTION_CANCEL:
                stopTalking();
                return false;
            case MotionEvent.ACTION_MOVE:
                // A drag of more than 100 px on either axis from the press point ends talking. For
                // example, a 120 px horizontal slide stops it.
                float moveX = Math.abs(motionEvent.getX() - touchDownX);
                float moveY = Math.abs(motionEvent.getY() - touchDownY);
                if (talking && (moveX > 100 || moveY > 100)) {
                    stopTalking();
                    return false;
                }
                return false;
        }
        return false;
    }

    /**
     * Moves the playback timeline from stream timestamps. Only the selected monitor's did and
     * channel count, and only on the playback page.
     */
    @Override
    public void updateMoreDataAVInfoDate(String did, int channel, int timestamp, byte timeZoneFlag) {
        if (selectedMonitor.getDID() == null || !did.equals(selectedMonitor.getDID()))
            return;
        if (selectedMonitor.getMchannel() != channel)
            return;
        if (viewMode == 0)
            return;
        Calendar ca = Calendar.getInstance();
        // The timestamp is in seconds and is treated as local wall-clock time. Subtracting the
        // zone's raw offset makes the default-zone Calendar read back those same wall-clock
        // fields. getOffset includes daylight saving at that instant. Example: in a UTC+8 zone,
        // 28,800,000 ms are taken off.
        ca.setTimeInMillis((long) timestamp * 1000L - ca.getTimeZone().getOffset((long) timestamp * 1000L));
        // Calendar months are 0-based, hence the +1 to match the 1-12 month field.
        int timeYear = ca.get(Calendar.YEAR), timeMonth = ca.get(Calendar.MONTH) + 1, timeDay = ca.get(Calendar.DATE);
        int timeHour = ca.get(Calendar.HOUR_OF_DAY), timeMinute = ca.get(Calendar.MINUTE), timeSecond = ca.get(Calendar.SECOND);

        // A timestamp exactly one day from the chosen day sets -1, for example chosen day 15 and
        // timestamp day 14. It is set before the date check below, so it stays at -1 even when
        // that check returns.
        dayOffset = Math.abs(timeDay - day) == 1 ? -1 : 0;

        // Once a date has been chosen (year, month and day all non-zero), timestamps from any
        // other date are dropped.
        if (year != 0 && month != 0 && day != 0) {
            if (Math.abs(timeYear - year) != 0 || Math.abs(timeMonth - month) != 0 || Math.abs(timeDay - day) > 0)
                return;
        }
        if (seekDelay > 0)
            return;
        // Accepted times are stored in the fields and applied on the UI thread by timeSyncTask.
        hour = timeHour;
        minute = timeMinute;
        second = timeSecond;
        uiHandler.post(timeSyncTask);
    }

    /**
     * The first frame of a stream whose state is not yet opened marks it opened. Storing the frame
     * is then handed to a new YuvFrameUpdater thread.
     */
    @Override
    public void updateMoreYUVFrame(String did, int channel, byte[] frameData, int width, int height, int audioFlag, String timeText) {
        String key = did + "_" + channel;
        if (!StringUtils.isEmpty(streamStates.get(key)) && !streamStates.get(key).isOpened())
            streamStates.get(key).setOpened(true);
        new Thread(new YuvFrameUpdater(did, channel, new YuvVO(frameData, width, height))).start();
    }

    @Override
    public void updateAVInfo(String did, int channel, int timestamp, int playBackFlag, String timeText) {
    }

    /**
     * Registers the monitor view itself as the listener for its did and channel, so the stream
     * draws into that window.
     */
    private void regAVListener(String did, int channel, Monitor monitor) {
        DevicesManage.getInstance().regAVListener(did, channel, monitor);
    }

    /**
     * Registers the activity for the device on channel value 10000, the same value that
     * unbindDevice and startCloseTimer unregister. The device's channel must be a decimal string,
     * since it is parsed with Integer.parseInt. The live stream is opened only on the live page;
     * playback is started by playbackStarter.
     */
    public void bindDevice(MoreMonitor monitor, GroupDeviceVO device) {
        DevicesManage.getInstance().regAVListener(device.getDid(), 10000, this);
        bindMonitor(device.getDid(), Integer.parseInt(device.getChannel()), monitor);
        regAVListener(device.getDid(), Integer.parseInt(device.getChannel()), monitor);
        updateMonitorStatus(monitor, device.getIsOnline(), false);
        if (viewMode == 0)
            openVideoStreamAsync(device.getDid(), device.getChannel());
    }

    /**
     * Returns unless both the monitor and the device have non-empty ids. It then removes the
     * activity and monitor listeners, clears the drawing and the monitor's tags, shows the idle
     * overlays and closes the stream.
     */
    public void unbindDevice(Monitor monitor, GroupDeviceVO device) {
        if (monitor == null || monitor.getDID() == null || monitor.getDID().length() <= 0
                || device == null || device.getDid() == null || device.getDid().length() <= 0)
            return;
        DevicesManage.getInstance().unregAVListener(device.getDid(), 10000, this);
        monitor.clearDraw(true);
        clearMonitor(monitor);
        unregisterMonitorListener(device.getDid(), Integer.parseInt(device.getChannel()), monitor);
        updateMonitorStatus(monitor, device.getIsOnline(), true);
        closeVideoStream2(device.getDid(), String.valueOf(device.getChannel()));
    }

    /**
     * Both view switches delegate to monitorTools. viewMoreMonitors does not use its index
     * argument.
     */
    public void viewMoreMonitors(int selectedIndex) {
        monitorTools.viewMore();
    }

    public void viewSingleMonitor(int selectedIndex) {
        monitorTools.viewSingle(selectedIndex);
    }

    /**
     * Loads the records for the year, month and day fields on the selected channel. On success it
     * replaces recordList and jumps to the last record. On failure it only dismisses a pending
     * loading dialog.
     */
    public void queryRecordsByDay() {
        DevicesManage.getInstance().getRecordInfoByDay(selectedDid, DialogUtils.formatChannel(selectedChannelNo), "all",
                String.valueOf(year), String.valueOf(month), String.valueOf(day),
                new DevRetCallback.GetRecordInfoByDayListener() {
                    @Override
                    public void onSuccess(List<RecordListVO> data) {
                        recordList.clear();
                        recordList.addAll(data);
                        onRecordListLoaded(true);
                    }

                    @Override
                    public void onFail() {
                        if (loading) {
                            loading = false;
                            loadingDialog.dismiss();
                        }
                    }
                });
    }

    protected void sendTalkCommand(String action) {
        DevicesManage.getInstance().speak(selectedDid, action);
    }

    protected void startTalkStream() {
        DevicesManage.getInstance().startTalk(selectedDid);
    }

    protected void stopTalkStream() {
        DevicesManage.getInstance().stopTalk(selectedDid);
    }

    /**
     * Stopping sends "stop" before closing the talk stream. startTalking opens the stream first
     * and sends "start" last. Both update the full-screen icon and liveFragment's talk views
     * together.
     */
    public void stopTalking() {
        talking = false;
        sendTalkCommand("stop");
        stopTalkStream();
        stopVoiceAnimation();
        fullTalkIcon.setSelected(false);
        if (liveFragment != null) {
            liveFragment.talkIcon.setSelected(false);
            liveFragment.talkView.setSelected(false);
        }
    }

    public void startTalking() {
        talking = true;
        startTalkStream();
        startVoiceAnimation();
        fullTalkIcon.setSelected(true);
        if (liveFragment != null) {
            liveFragment.talkIcon.setSelected(true);
            liveFragment.talkView.setSelected(true);
        }
        sendTalkCommand("start");
    }


    /**
     * Saves a snapshot of the selected window only when it has a YUV frame. The file is named
     * "<did>_<millis>_<channel>.jpg" in SCREENSHOT_DIR and recorded through FileRecordHelper. Any
     * exception is logged, and no success toast is shown.
     */
    public void captureSnapshot() {
        try {
            String imagePath = ConstantsCore.SCREENSHOT_DIR;
            PublicFunction.createPath(imagePath);
            String imageName = selectedDid + "_" + System.currentTimeMillis() + "_" + selectedChannelNo + ".jpg";
            if (yuvFrames != null && yuvFrames[selectedIndex] != null) {
                lastFrames[selectedIndex] = Monitor.convertBitmap(yuvFrames[selectedIndex].getYuvDatas(),
                        yuvFrames[selectedIndex].getWidth(), yuvFrames[selectedIndex].getHeight());
                saveBitmap(lastFrames[selectedIndex], imagePath, imageName);
                FileVO vo = new FileVO(selectedDid, imagePath + imageName, 0);
                FileRecordHelper.insertFile(this, vo);
                Toast.makeShort(this, R.string.capture_success);
            }
        } catch (Exception e) {
            Log.e(TAG, e.toString(), e);
        }
    }

    public void noOperation() {
    }

    /**
     * Saves every device in GroupList through FileRecordHelper one by one, then shows a single
     * success toast.
     */
    public void saveAllDevices() {
        List<GroupDeviceVO> devices = GroupList.getInstance().list();
        for (GroupDeviceVO device : devices) {
            FileRecordHelper.saveGroupDevice(liveActivity, device);
        }
        Toast.makeShort(liveActivity, getString(R.string.save_success));
    }

    /**
     * Needs a selected device with a matching FList entry, because the device's name and object
     * are put into the intent. Request code 3 identifies the result.
     */
    public void openDeviceSettings() {
        Intent intent = new Intent(liveActivity, DeviceSetActivity.class);
        DeviceVO deviceVO = FList.getInstance().getDeviceVOById(selectedDevice.getDid());
        intent.putExtra("DID", selectedDevice.getDid());
        intent.putExtra("name", deviceVO.getName());
        intent.putExtra("deviceVO", deviceVO);
        startActivityForResult(intent, 3);
    }

    /**
     * Like updateMoreYUVFrame, a frame for a stream not yet marked opened marks it opened. The
     * bitmap is then stored through BitmapFrameUpdater posted on a new Handler.
     */
    @Override
    public void updateMoreVFrame(String did, int channel, Bitmap streamMonitor) {
        if (!StringUtils.isEmpty(streamStates.get(did + "_" + channel)) && !streamStates.get(did + "_" + channel).isOpened())
            streamStates.get(did + "_" + channel).setOpened(true);
        (new Handler()).post(new BitmapFrameUpdater(did, channel, streamMonitor));
    }

    @Override
    public void updateMoreDataAVInfo(String did, int channel, byte[] dataBuf, int dataCount, int dataType, int width,
                                     int height, int cmd, int reserved) {
    }

    private void unregisterMonitorListener(String did, int channel, Monitor monitor) {
        DevicesManage.getInstance().unregAVListener(did, channel, monitor);
    }

    /**
     * The overlays are found by position in the monitor's parent RelativeLayout: child 1 is the
     * HeaderView and child 2 the status TextView. If either is missing, nothing changes.
     */
    public void updateMonitorStatus(Monitor monitor, int vi, boolean video) {
        HeaderView h = (HeaderView) ((RelativeLayout) monitor.getParent()).getChildAt(1);
        TextView t = (TextView) ((RelativeLayout) monitor.getParent()).getChildAt(2);
        if (h == null || t == null)
            return;
        h.setVisibility(View.GONE);
        // Without video, vi is the online flag: 1 hides the text, and any other value shows the
        // offline message. With video true, both overlays are shown and the text is left as it
        // was.
        if (!video) {
            if (vi == 1) {
                t.setVisibility(View.GONE);
            } else {
                t.setVisibility(View.VISIBLE);
                t.setText(getString(R.string.device_offline));
            }
        } else {
            h.setVisibility(View.VISIBLE);
            t.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Applies the same non-empty id checks as unbindDevice. The window gets its placeholder before
     * unbinding; the device is then deleted from storage and from GroupList, and the grid view is
     * restored.
     */
    public void deleteDevice(Monitor monitor, GroupDeviceVO device) {
        if (monitor == null || monitor.getDID() == null || monitor.getDID().length() <= 0
                || device == null || device.getDid() == null || device.getDid().length() <= 0)
            return;
        channelList.set(device.getPosition(), new GroupDeviceVO("cam" + (device.getPosition() + 1), false));
        unbindDevice(monitor, device);
        FileRecordHelper.deleteGroupDevice(liveActivity, new GroupDeviceVO(device.getGid(), device.getUserId(),
                device.getDid(), device.getChannel()));
        GroupList.getInstance().delete(device);
        if (monitorTools != null)
            monitorTools.viewMore();
    }

    /**
     * Names the file did + "_" + suffix + ".jpg". For example, suffix "2" gives "<did>_2.jpg" and
     * an empty suffix gives "<did>.jpg". The folder is created even when the bitmap is null,
     * though nothing is saved then.
     */
    public void saveCaptureImage(String suffix, Bitmap bitmap) {
        if (!StringUtils.isEmpty(suffix)) {
            suffix = "_" + suffix;
        }
        PublicFunction.createPath(ConstantsCore.SCREENSHOT_DIR);
        if (bitmap != null) {
            PublicFunction.saveImageToGallery(this, bitmap, ConstantsCore.SCREENSHOT_DIR,
                    selectedDid + suffix + ".jpg");
        }
    }

    public void saveBitmap(Bitmap bitmap, String imagePath, String imageName) {
        if (bitmap != null) {
            PublicFunction.saveImageToGallery(this, bitmap, imagePath, imageName);
        }
    }

    /**
     * Selects a monitor only the first time, when none is selected yet. It also stores stream type
     * 5 for that window, which onPageSelected later uses to reopen the live stream.
     */
    public void selectMonitor(MoreMonitor monitor, GroupDeviceVO device) {
        if (selectedMonitor != null)
            return;
        selectedMonitor = monitor;
        selectedDevice = device;
        selectedDid = device.getDid();
        selectedChannelNo = Integer.parseInt(device.getChannel());
        selectedIndex = Integer.parseInt(monitor.getContentDescription().toString());
        streamTypes[selectedIndex] = 5;
    }

    private void clearMonitor(Monitor monitor) {
        monitor.setDID("");
        monitor.setMchannel(-1);
    }

    /**
     * Adds each monitor to monitorViews and gives it a touch listener that moves the selection to
     * the touched window before passing the event to the gesture detector.
     */
    @SuppressLint({"ClickableViewAccessibility", "NewApi"})
    public void setupMonitors(final MoreMonitor... monitorList) {
        for (final MoreMonitor monitor : monitorList) {
            monitorViews.add(monitor);
            monitor.support_zoom = false;
            monitor.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // While the selected window records, touches on any monitor are consumed with
                    // a toast, so neither the selection nor gestures change.
                    if (recordingFlags.length > selectedIndex && recordingFlags[selectedIndex]) {
                        Toast.makeShort(liveActivity, getString(R.string.videoing_cut_channel));
                        return true;
                    }
                    // The window index comes from the content description. Touching a different
                    // window moves every selection field to it, and an empty channel is treated as
                    // 0.
                    int channelId = Integer.parseInt(monitor.getContentDescription().toString());
                    if (channelId != selectedIndex) {
                        selectedMonitor = monitor;
                        Log.i(TAG, "lastChannel1=true");
                        selectedIndex = channelId;
                        selectedDevice = channelList.get(selectedIndex);
                        selectedDid = selectedDevice.getDid();
                        selectedChannelNo = (selectedDevice.getChannel() == null || "".equals(selectedDevice.getChannel()))
                                ? 0 : Integer.parseInt(selectedDevice.getChannel());
                        monitorTools.isSelectedChannel(selectedIndex);
                    }
                    // The audio icons follow the touched window's own audio flag, since audio
                    // state is kept per window.
                    boolean allSelected = audioOnFlags[selectedIndex];
                    if (allSelected) {
                        fullAudioIcon.setSelected(true);
                        if (liveFragment != null)
                            liveFragment.audioIcon.setSelected(true);
                    } else {
                        fullAudioIcon.setSelected(false);
                        if (liveFragment != null)
                            liveFragment.audioIcon.setSelected(false);
                    }
                    // Single taps, double taps, flings and scrolls are then decided by
                    // gestureListener.
                    return LiveViewActivity.this.gestureDetector.onTouchEvent(event);
                }
            });
        }
    }

    /**
     * Builds and shows the device picker for window channelNo. requestWindowFeature is called
     * before show and setContentView, as Android requires for window features.
     */
    @SuppressLint({"InflateParams", "NewApi"})
    public AlertDialog createChannelDialog(Context context, int channelNo, LiveViewActivity deviceFragment) {
        AlertDialog channelDialog = (new android.app.AlertDialog.Builder(context)).create();
        try {
            channelDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            channelDialog.show();
            View dialogView = LayoutInflater.from(context)
                    .inflate(R.layout.layout_select_channel_dialog, null, false);
            TextView titleText = dialogView.findViewById(R.id.tv_title);
            titleText.setText(context.getString(R.string.live_select_channel));
            ListView lsv = dialogView.findViewById(R.id.lv_device_list);

            // 记录候选设备将要放入的窗口位置
            deviceItems.stream().map(item -> {
                // Each candidate's position is overwritten with the target window in place. The
                // collected list is discarded, and the adapter reads the same mutated items.
                item.setPosition(channelNo);
                return item;
            }).collect(Collectors.toList());

            // The adapter receives the activity, which saveSelectedDevices later uses to place the
            // chosen devices.
            ChannelListAdapter langListView = new ChannelListAdapter(deviceFragment, deviceItems);
            lsv.setAdapter(langListView);
            channelDialog.setContentView(dialogView);
        } catch (Exception e) {
            Log.e(TAG, e.toString(), e);
        }
        return channelDialog;
    }

    /**
     * The resource must be an animation list, since the drawable is cast to AnimationDrawable
     * before it starts.
     */
    @SuppressLint("NewApi")
    public void startVoiceAnimation() {
        voiceLayout.setVisibility(View.VISIBLE);
        voiceIcon.setImageResource(R.anim.voice_state);
        voiceAnimation = (AnimationDrawable) voiceIcon.getDrawable();
        voiceAnimation.start();
    }

    /**
     * The reference is cleared after stopping, so a repeated stop only hides the layout.
     */
    public void stopVoiceAnimation() {
        voiceLayout.setVisibility(View.GONE);
        if (voiceAnimation != null) {
            voiceAnimation.stop();
            voiceAnimation = null;
        }

    }

    /**
     * Hides every panel, portrait and full-screen, before showing the one picked by flag: 0 more
     * page, 1 quality, 2 PTZ, 3 timeline.
     */
    public void switchPanel(int flag, boolean... params) {
        morePageLayout.setVisibility(View.GONE);
        qualityLayout.setVisibility(View.GONE);
        ptzLayout.setVisibility(View.GONE);
        ptzOperateLayout.setVisibility(View.GONE);
        ptzRootLayout.setVisibility(View.GONE);
        ptzRootLayout.setVisibility(View.GONE);
        timelineOperationLayout.setVisibility(View.GONE);
        ptzPresetLayout.setVisibility(View.GONE);

        fullMorePageLayout.setVisibility(View.GONE);
        fullQualityLayout.setVisibility(View.GONE);
        fullPtzLayout.setVisibility(View.GONE);
        fullTimelineLayout.setVisibility(View.GONE);
        switch (flag) {
            case 0:
                morePageLayout.setVisibility(View.VISIBLE);
                fullMorePageLayout.setVisibility(View.VISIBLE);
                ptzOperateLayout.setVisibility(View.GONE);
                // For flags 0 and 1 the PTZ area animates away only when params[0] is true.
                // Without it the method returns before the view pager is made visible again.
                if (params != null && params.length > 0 && params[0]) {
                    Animation anim = AnimationUtils.loadAnimation(liveActivity, R.anim.scroll_down);
                    ptzOperateLayout.setAnimation(anim);
                    ptzOperateLayout.startAnimation(anim);
                } else {
                    return;
                }
                break;
            case 1:
                qualityLayout.setVisibility(View.VISIBLE);
                fullQualityLayout.setVisibility(View.VISIBLE);
                ptzOperateLayout.setVisibility(View.GONE);
                if (params != null && params.length > 0 && params[0]) {
                    Animation anim = AnimationUtils.loadAnimation(liveActivity, R.anim.scroll_down);
                    ptzOperateLayout.setAnimation(anim);
                    ptzOperateLayout.startAnimation(anim);
                } else {
                    return;
                }
                break;
            // The PTZ panel switches to the single enlarged window. When params[0] is true it also
            // hides the view pager, and this case returns before the final line so the pager stays
            // hidden.
            case 2:
                monitorTools.viewSingle(selectedIndex);
                if (params != null && params.length > 0) {
                    if (params[0]) {
                        Animation anim = AnimationUtils.loadAnimation(liveActivity, R.anim.scroll_up);
                        ptzOperateLayout.setAnimation(anim);
                        ptzOperateLayout.startAnimation(anim);
                        viewPager.setVisibility(View.GONE);
                    }
                }
                ptzOperateLayout.setVisibility(View.VISIBLE);
                ptzRootLayout.setVisibility(View.VISIBLE);
                ptzLayout.setVisibility(View.VISIBLE);
                fullPtzLayout.setVisibility(View.VISIBLE);
                return;
            case 3:
                // The timeline shows in its full-screen form when fullScreen is set, and in the
                // portrait form otherwise.
                if (fullScreen) {
                    fullOperateLayout.setVisibility(View.GONE);
                    fullTimelineLayout.setVisibility(View.VISIBLE);
                } else {
                    timelineOperationLayout.setVisibility(View.VISIBLE);
                    fullTimelineLayout.setVisibility(View.GONE);
                }
                break;
            default:
                return;
        }
        // Reached only by flag 3, and by flags 0 and 1 when they animate.
        viewPager.setVisibility(View.VISIBLE);
    }

    /**
     * Order matters: fullScreen is set before updateMosaicRate, which reads it to pick the
     * full-screen rate and height.
     */
    private void enterFullScreen() {
        hideTitle();
        fullScreen = true;
        ViewGroup.LayoutParams layoutParams = liveRootLayout.getLayoutParams();
        layoutParams.height = LinearLayout.LayoutParams.MATCH_PARENT;
        liveRootLayout.setLayoutParams(layoutParams);

        updateControlsVisibility(fullScreen);

        updateMosaicRate();

        if (monitorList != null) {
            // The grid's height is set to the display width in pixels. Only RelativeLayout and
            // LinearLayout parameters are replaced; the new parameter objects carry no rules or
            // margins from the old ones.
            DisplayMetrics dm = getResources().getDisplayMetrics();
            int widthPixels = dm.widthPixels;

            ViewGroup.LayoutParams lp = monitorList.getLayoutParams();
            if (lp instanceof RelativeLayout.LayoutParams) {
                RelativeLayout.LayoutParams rlLp = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.MATCH_PARENT,
                        widthPixels
                );
                monitorList.setLayoutParams(rlLp);
            } else if (lp instanceof LinearLayout.LayoutParams) {
                LinearLayout.LayoutParams llLp = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        widthPixels
                );
                monitorList.setLayoutParams(llLp);
            }
        }

        // monitorTools adapts the windows after the grid size has changed.
        if (monitorTools != null)
            monitorTools.handleFullScreen();
    }

    // 通过反射获取屏幕真实高度
    private int getRealScreenHeight() {
        // Uses reflection to reach getRealMetrics, giving the full display height including system
        // bars. It returns 0 if any reflection step throws.
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics dm = new DisplayMetrics();
        int navigationBarHeight = 0;
        try {
            Class<?> c = Class.forName("android.view.Display");
            Method method = c.getMethod("getRealMetrics", DisplayMetrics.class);
            method.invoke(display, dm);
            navigationBarHeight = dm.heightPixels;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return navigationBarHeight;
    }

    /**
     * screenHeight is the height reported by getMetrics. statusBarHeight is the difference from
     * the real height, and navBarHeight holds the real height itself.
     */
    private void initScreenSize() {
        DisplayMetrics dm = new DisplayMetrics();
        liveActivity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        fullScreenHeight = screenHeight = dm.heightPixels;
        statusBarHeight = getStatusBarHeight(liveActivity);

        navBarHeight = getRealScreenHeight();
        updateMosaicRate();
    }

    /**
     * Starts from screenHeight on every call, so repeated calls do not add the extra height twice.
     * In full screen, a bar height of 120 picks mosaic_rate190 and adds mosaic_screen_h, while 80
     * picks mosaic_rate200. Outside full screen the rate is mosaic_rate150.
     */
    private void updateMosaicRate() {
        int rateRes = R.dimen.mosaic_rate150;
        fullScreenHeight = screenHeight;
        if (fullScreen && statusBarHeight >= 100) {
            rateRes = R.dimen.mosaic_rate190;
            fullScreenHeight += (int) getResources().getDimension(R.dimen.mosaic_screen_h);
        } else if (fullScreen && statusBarHeight < 100) {
            rateRes = R.dimen.mosaic_rate200;
        }

        TypedValue typedValue = new TypedValue();
        // getFloat requires these dimen resources to hold float values.
        liveActivity.getResources().getValue(rateRes, typedValue, true);
        mosaicRate = typedValue.getFloat();
    }

    /**
     * Mirror of enterFullScreen: the title is shown, and the root and grid return to device_img_h.
     * The flag is cleared before updateMosaicRate so the portrait rate is used.
     */
    private void exitFullScreen() {
        showTitle();
        fullScreen = false;
        ViewGroup.LayoutParams layoutParams = liveRootLayout.getLayoutParams();
        layoutParams.height = (int) getResources().getDimension(R.dimen.device_img_h);
        liveRootLayout.setLayoutParams(layoutParams);

        updateControlsVisibility(fullScreen);

        updateMosaicRate();

        if (monitorList != null) {
            ViewGroup.LayoutParams lp = monitorList.getLayoutParams();
            if (lp instanceof RelativeLayout.LayoutParams) {
                RelativeLayout.LayoutParams rlLp = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.MATCH_PARENT,
                        (int) getResources().getDimension(R.dimen.device_img_h)
                );
                monitorList.setLayoutParams(rlLp);
            } else if (lp instanceof LinearLayout.LayoutParams) {
                LinearLayout.LayoutParams llLp = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        (int) getResources().getDimension(R.dimen.device_img_h)
                );
                monitorList.setLayoutParams(llLp);
            }
        }

        if (monitorTools != null)
            monitorTools.handleFullScreen();
    }

    /**
     * Full-screen views are shown only in full screen, and portrait views only outside it. Within
     * each pass the viewMode block runs last, so its settings decide the four full-screen layouts:
     * playback shows only the timeline, and live shows operate, handle and more page.
     */
    private void updateControlsVisibility(boolean fullScreen) {
        View[] views = {screenIcon, operateLayout, morePageLayout,
                qualityLayout, ptzLayout, viewPager, optTypeLayout, liveTabLayout, playbackTabLayout};
        View[] fullViews = {backIcon, fullOperateLayout, fullHandleLayout, fullMorePageLayout, fullTimelineLayout};

        for (View view : fullViews) {
            if (fullScreen) {
                view.setVisibility(View.VISIBLE);
                if (fullQualityIcon.isSelected()) {
                    fullMorePageLayout.setVisibility(View.GONE);
                    fullQualityLayout.setVisibility(View.VISIBLE);
                }
                if (fullPtzIcon.isSelected()) {
                    fullMorePageLayout.setVisibility(View.GONE);
                    fullPtzLayout.setVisibility(View.VISIBLE);
                }

                if (viewMode == 1) {
                    fullMorePageLayout.setVisibility(View.GONE);
                    fullOperateLayout.setVisibility(View.GONE);
                    fullHandleLayout.setVisibility(View.GONE);
                    fullTimelineLayout.setVisibility(View.VISIBLE);
                } else {
                    fullMorePageLayout.setVisibility(View.VISIBLE);
                    fullOperateLayout.setVisibility(View.VISIBLE);
                    fullHandleLayout.setVisibility(View.VISIBLE);
                    fullTimelineLayout.setVisibility(View.GONE);
                }
            } else
                view.setVisibility(View.GONE);
        }

        for (View view : views) {
            if (fullScreen)
                view.setVisibility(View.GONE);
            else {
                // In portrait, the panel state follows the mode and liveFragment's quality and PTZ
                // icons. Each view in the list is then set visible after these settings have run.
                if (liveFragment != null) {
                    if (viewMode == 1) {
                        morePageLayout.setVisibility(View.GONE);
                        qualityLayout.setVisibility(View.GONE);
                        ptzLayout.setVisibility(View.GONE);
                        timelineOperationLayout.setVisibility(View.VISIBLE);
                    } else {
                        morePageLayout.setVisibility(View.VISIBLE);
                        timelineOperationLayout.setVisibility(View.GONE);
                        if (liveFragment.qualityIcon.isSelected()) {
                            morePageLayout.setVisibility(View.GONE);
                            qualityLayout.setVisibility(View.VISIBLE);
                        }
                        if (liveFragment.ptzIcon.isSelected()) {
                            morePageLayout.setVisibility(View.GONE);
                            ptzLayout.setVisibility(View.VISIBLE);
                        }
                    }
                }
                view.setVisibility(View.VISIBLE);
            }
        }
    }


    /**
     * Resets all six quality texts to white, then highlights the pair for qualityLevel. A value
     * outside 0 to 2 leaves all six white.
     */
    public void updateQualityTextColors() {
        int defaultColor = getResources().getColor(R.color.white);
        int highlightColor = getResources().getColor(R.color.title_color);
        fullLdQualityText.setTextColor(defaultColor);
        fullSdQualityText.setTextColor(defaultColor);
        fullHdQualityText.setTextColor(defaultColor);

        ldQualityText.setTextColor(defaultColor);
        sdQualityText.setTextColor(defaultColor);
        hdQualityText.setTextColor(defaultColor);
        switch (qualityLevel) {
            case 0:
                fullLdQualityText.setTextColor(highlightColor);
                ldQualityText.setTextColor(highlightColor);
                break;
            case 1:
                fullSdQualityText.setTextColor(highlightColor);
                sdQualityText.setTextColor(highlightColor);
                break;
            case 2:
                fullHdQualityText.setTextColor(highlightColor);
                hdQualityText.setTextColor(highlightColor);
                break;
        }
    }

    /**
     * Turns audio on only when the window's flag exists and is off; every other case, including an
     * index beyond the array, takes the closing branch. The stream and decoder are opened or
     * closed together, and the speakerphone is switched off with audio on and back on with audio
     * off.
     */
    public void toggleAudio() {
        if (audioOnFlags.length > selectedIndex && !audioOnFlags[selectedIndex]) {
            audioOnFlags[selectedIndex] = true;
            fullAudioIcon.setImageDrawable(getResources().getDrawable(R.drawable.bg_image_audio));
            if (liveFragment != null)
                liveFragment.audioIcon.setImageDrawable(getResources().getDrawable(R.drawable.bg_image_audio));
            DevicesManage.getInstance().openAudioStream(selectedDid, String.valueOf(selectedChannelNo));
            DevicesManage.getInstance().openAudioDecode(selectedDid);
            audioManager.setSpeakerphoneOn(false);
        } else {
            if (audioOnFlags.length > selectedIndex)
                audioOnFlags[selectedIndex] = false;
            fullAudioIcon.setImageDrawable(getResources().getDrawable(R.drawable.bg_image_audio_close));
            if (liveFragment != null)
                liveFragment.audioIcon.setImageDrawable(getResources().getDrawable(R.drawable.bg_image_audio_close));
            DevicesManage.getInstance().closeAudioStream(selectedDid, String.valueOf(selectedChannelNo));
            DevicesManage.getInstance().closeAudioDecode(selectedDid);
            audioManager.setSpeakerphoneOn(true);
        }
    }

    /**
     * The recording flag is set first, so touches, flings and quality changes on this window are
     * refused while recording. The file is "<did>_<millis>.prv" in SCREENSHOT_DIR, and both
     * fragments must already have views, since getView() is read.
     */
    public void startRecord2() {
        recordingFlags[selectedIndex] = true;
        fullVideoIcon.setImageResource(R.anim.fg_video_more_recode);
        recordAnimation = (AnimationDrawable) fullVideoIcon.getDrawable();
        recordAnimation.start();
        String imgPath = ConstantsCore.SCREENSHOT_DIR + "/" + selectedDid + "_" + System.currentTimeMillis() + ".prv";
        DevicesManage.getInstance().startRecord(selectedDid, selectedChannelNo, imgPath, true,
                new OnMp4ConvertOver() {
                    @Override
                    public void onProgress(int progress) {
                    }

                    @Override
                    public void onFail() {
                    }

                    @Override
                    public void onSuccess(String filename) {
                    }
                });
        if (liveFragment != null) {
            ImageView recordView = liveFragment.getView().findViewById(R.id.iv_video);
            recordView.setImageResource(R.anim.fg_video_more_recode);
            AnimationDrawable animationDrawable = (AnimationDrawable) recordView.getDrawable();
            animationDrawable.start();
        }
        if (recordFragment != null) {
            ImageView recordView = recordFragment.getView().findViewById(R.id.iv_record);
            recordView.setImageResource(R.anim.fg_video_more_recode);
            AnimationDrawable animationDrawable = (AnimationDrawable) recordView.getDrawable();
            animationDrawable.start();
        }
        Toast.makeShort(this, getString(R.string.recording));
    }

    /**
     * Stops the three recording animations and restores the video icons. The flag is cleared last,
     * after stopRecord has been sent.
     */
    public void stopRecord2() {
        if (recordAnimation != null && recordAnimation.isRunning())
            recordAnimation.stop();
        DevicesManage.getInstance().stopRecord(selectedDid);
        fullVideoIcon.setImageResource(R.drawable.video);
        if (liveFragment != null) {
            ImageView recordView = liveFragment.getView().findViewById(R.id.iv_video);
            AnimationDrawable animationDrawable = ((AnimationDrawable) recordView.getDrawable());
            if (animationDrawable != null && animationDrawable.isRunning())
                animationDrawable.stop();
            recordView.setImageResource(R.drawable.video);
        }
        if (recordFragment != null) {
            ImageView recordView = recordFragment.getView().findViewById(R.id.iv_record);
            AnimationDrawable animationDrawable = ((AnimationDrawable) recordView.getDrawable());
            if (animationDrawable != null && animationDrawable.isRunning())
                animationDrawable.stop();
            recordView.setImageResource(R.drawable.video);
        }
        recordingFlags[selectedIndex] = false;
        Toast.makeShort(this, getString(R.string.cancel_video));
    }

    /**
     * Opens the live stream on a new thread with stream type "5".
     */
    public void openVideoStreamAsync(String did, String channel) {
        Thread thread = new Thread(new VideoStreamOpener(did, channel, String.valueOf(5)));
        thread.start();
    }

    private void closeVideoStream2(String did, String channel) {
        DevicesManage.getInstance().closeVideoStream(did, channel);
    }

    /**
     * Places every device flagged isAdd in the channel dialog into the selected window, then
     * clears all flags and refreshes the grid.
     */
    @SuppressLint("NewApi")
    public void saveSelectedDevices() {
        List<GroupDeviceVO> devices = GroupList.getInstance().list();
        // For each added device, its monitor id and position come from selectedMonitor. It is
        // saved to storage, becomes the selection, is bound (opening its stream on the live page)
        // and gets the monitor touch listener.
        devices.stream().filter(v -> v.getIsAdd() != null && v.getIsAdd())
                .collect(Collectors.toList())
                .forEach(groupDeviceVO -> {
                    groupDeviceVO.setIsAdd(false);
                    groupDeviceVO.setMonitorId(selectedMonitor.getId());
                    groupDeviceVO
                            .setPosition(selectedIndex = Integer.parseInt(selectedMonitor.getContentDescription().toString()));
                    FileRecordHelper.insertGroupDevice(liveActivity, groupDeviceVO);

                    selectedDevice = groupDeviceVO;
                    selectedChannelNo = Integer.parseInt(groupDeviceVO.getChannel());
                    bindDevice(selectedMonitor, groupDeviceVO);
                    setupMonitors(selectedMonitor);

                    monitorTools.isSelectedChannel(selectedIndex);
                }
        );
        // All flags are cleared in memory and written back with updateAll before channelList is
        // rebuilt and the dialog is closed.
        List<GroupDeviceVO> newDevices = devices.stream().map(device -> {
            device.setIsAdd(false);
            return device;
        }).collect(Collectors.toList());
        GroupList.getInstance().updateAll(newDevices);
        refreshGroupDevices();
        if (channelDialog != null) {
            channelDialog.dismiss();
            channelDialog = null;
        }
    }

    // 退出时保存各路画面的最后一帧并关闭视频流，计数结束后关闭页面
    private void startCloseTimer() {
        // Ticks every 100 ms, starting at once, on the timer's own thread.
        closeTimer = new Timer("more_close_stream_operate");
        closeTimer.schedule(new TimerTask() {
            @SuppressLint("NewApi")
            @Override
            public void run() {
                // With closeCountdown at 1: the tick at 0 ms finds 1 <= 0 false, drops it to 0 and
                // runs the cleanup below, and the tick at 100 ms finds 0 <= 0 true and finishes.
                if (closeCountdown-- <= 0) {
                    if (loading) {
                        loading = false;
                        loadingDialog.dismiss();
                    }
                    closeTimer.cancel();
                    finish();
                    return;
                }
                List<String> list = new ArrayList<>();
                for (Map.Entry<String, StreamState> deviceStream : streamStates.entrySet()) {
                    String deviceId = deviceStream.getKey();
                    LiveViewActivity.StreamState state = deviceStream.getValue();
                    // Each key is split back into did and channel so listeners can be removed and
                    // the stream closed.
                    String did = deviceId.split("_")[0];
                    String channel = deviceId.split("_")[1];
                    // Only streams marked opened save their last frame: the window's YUV data is
                    // converted and saved with the window position as suffix, for example
                    // "<did>_0.jpg" for window 0.
                    if (state.isOpened() != null && state.isOpened()) {
                        GroupDeviceVO channelDevice = null;
                        for (GroupDeviceVO deviceVO : channelList) {
                            String monitorKey = deviceVO.getDid() + "_" + deviceVO.getChannel();
                            if (deviceId.equals(monitorKey))
                                channelDevice = deviceVO;
                        }
                        if (channelDevice != null && channelDevice.getPosition() != null
                                && yuvFrames != null && yuvFrames[channelDevice.getPosition()] != null) {
                            lastFrames[channelDevice.getPosition()] = Monitor.convertBitmap(yuvFrames[channelDevice.getPosition()].getYuvDatas(),
                                    yuvFrames[channelDevice.getPosition()].getWidth(), yuvFrames[channelDevice.getPosition()].getHeight());
                            saveCaptureImage(String.valueOf(channelDevice.getPosition()), lastFrames[channelDevice.getPosition()]);
                            list.add(deviceId);
                        }
                    }
                    // Every window bound to this entry's did and channel is unregistered and
                    // cleared, and so is the activity's channel-10000 listener of the did.
                    DevicesManage.getInstance().unregAVListener(did, 10000, LiveViewActivity.this);
                    // Each monitor bound to the same did and channel is unregistered and cleared.
                    for (MoreMonitor monitor : monitorViews) {
                        if (monitor != null && did.equals(monitor.getDID())
                                && monitor.getMchannel() == Integer.parseInt(channel)) {
                            DevicesManage.getInstance().unregAVListener(did, Integer.parseInt(channel), monitor);
                            clearMonitor(monitor);
                        }
                    }
                    // The stream is closed whether or not it was marked opened.
                    DevicesManage.getInstance().closeVideoStream(did, channel);
                }
            }
        }, 0L, 100L);
    }

    /**
     * The clicked view's parent RelativeLayout holds the MoreMonitor as child 0. Its content
     * description gives the target window, which becomes selectedIndex before the dialog opens.
     */
    @SuppressLint("NewApi")
    private void showChannelDialog(View view) {
        selectedMonitor = (MoreMonitor) ((RelativeLayout) view.getParent()).getChildAt(0);
        selectedIndex = Integer.parseInt(selectedMonitor.getContentDescription().toString());
        channelDialog = createChannelDialog(this, selectedIndex, liveActivity);
    }


    /**
     * Starts playback of a chosen day and time, but only if the month query listed that day.
     * Otherwise it shows a no-data toast.
     */
    private void playRecordDate(int selYear, int selMonth,
                                int selDay, int selHour, int selMinute, int selSecond) {
        // The key must match the "%04d-%02d-%02d" form used when recordDates was filled.
        String recordDate = String.format("%04d-%02d-%02d", selYear, selMonth, selDay);
        if (recordDates.contains(recordDate)) {
            // seekDelay 3 and dayOffset 0 keep timestamps from the old playback from moving the
            // timeline before the new one starts.
            seekDelay = 3;
            dayOffset = 0;
            year = selYear;
            month = selMonth;
            day = selDay;
            hour = selHour;
            minute = selMinute;
            second = selSecond;
            if (calendarDialog != null)
                calendarDialog.dismiss();
            // The loading dialog is dismissed by the record callback or by any incoming broadcast,
            // whichever comes first.
            loading = true;
            loadingDialog = DialogUtils.showLoading(liveActivity,
                    getString(R.string.data_loading));
            // The current playback is closed before the new day's records are requested. The reply
            // goes to onRecordListLoaded with dayAdjust false to keep the chosen time.
            DevicesManage.getInstance().playbackClose(selectedDid, selectedChannelNo);
            DevicesManage.getInstance().getRecordInfoByDay(selectedDid, DialogUtils.formatChannel(selectedChannelNo), "all",
                    String.valueOf(year), String.valueOf(month), String.valueOf(day),
                    new DevRetCallback.GetRecordInfoByDayListener() {
                        @Override
                        public void onSuccess(List<RecordListVO> data) {
                            recordList.clear();
                            recordList.addAll(data);
                            onRecordListLoaded(false);
                        }

                        @Override
                        public void onFail() {
                            if (loading) {
                                loading = false;
                                loadingDialog.dismiss();
                            }
                        }
                    });
        } else {
            Toast.makeShort(liveActivity, getString(R.string.no_playback_data));
        }
    }

    /**
     * Posted to uiHandler by updateMoreDataAVInfoDate, so the timelines change on the UI thread.
     */
    @SuppressLint({"DefaultLocale", "NewApi"})
    final Runnable timeSyncTask = new Runnable() {
        @Override
        public void run() {
            // Both timelines get seconds since midnight, for example 10:00:30 becomes 36030.
            timeLineView.setStartTime(dayOffset, hour * 3600 + minute * 60 + second);
            fullTimeLineView.setStartTime(dayOffset, hour * 3600 + minute * 60 + second);
            String formatTimeString = String.format("%04d-%02d-%02d %02d:%02d:%02d", year,
                    month, day, hour, minute, second);
            // While paused, the shown time text keeps its last value.
            if (!playbackPaused)
                currentTimeText = formatTimeString;
        }
    };

    /**
     * Runs on a worker thread. A missing start or end defaults to the whole chosen day; for month
     * 3 and day 7 they end in "0307 00:00:00" and "0307 23:59:59".
     */
    public final Runnable playbackStarter = new Runnable() {
        @Override
        public void run() {
            if (StringUtils.isEmpty(playbackStartTime))
                playbackStartTime = String.format(
                        "%04d%02d%02d 00:00:00", year,
                        month,
                        day
                );
            if (StringUtils.isEmpty(playbackEndTime))
                playbackEndTime = String.format(
                        "%04d%02d%02d 23:59:59", year,
                        month,
                        day
                );
            // The channel is passed both formatted by formatChannel and as the raw number, with no
            // callback.
            DevicesManage.getInstance().playbackStart(
                    selectedDid,
                    DialogUtils.formatChannel(selectedChannelNo),
                    "all",
                    playbackStartTime,
                    playbackEndTime,
                    selectedChannelNo,
                    null
            );
        }
    };



    /**
     * Must run before initData, which uses viewPager, the tab layouts and monitorList.
     */
    private void findViews() {
        liveRootLayout = findViewById(R.id.rl_live);
        operateLayout = findViewById(R.id.ll_operate);
        viewPager = findViewById(R.id.vp_frag_container);
        optTypeLayout = findViewById(R.id.ll_opt_type);
        voiceLayout = findViewById(R.id.ll_voice);
        qualityLayout = findViewById(R.id.ll_quality);
        morePageLayout = findViewById(R.id.ll_more_page);
        ptzLayout = findViewById(R.id.ll_ptz);
        ptzOperateLayout = findViewById(R.id.ll_ptz_operate);
        liveTabLayout = findViewById(R.id.ll_live);
        playbackTabLayout = findViewById(R.id.ll_playback);
        liveTabText = findViewById(R.id.tv_live);
        playbackTabText = findViewById(R.id.tv_playback);

        screenIcon = findViewById(R.id.iv_screen);
        liveFourIcon = findViewById(R.id.iv_live_four);
        liveSixIcon = findViewById(R.id.iv_live_six);
        liveEightIcon = findViewById(R.id.iv_live_eight);
        liveNineIcon = findViewById(R.id.iv_live_nine);
        liveSixteenIcon = findViewById(R.id.iv_live_sixteen);
        liveCloseIcon = findViewById(R.id.iv_live_close);
        voiceIcon = findViewById(R.id.iv_voice);
        ldQualityText = findViewById(R.id.tv_quality_ld);
        sdQualityText = findViewById(R.id.tv_quality_sd);
        hdQualityText = findViewById(R.id.tv_quality_hd);
        ptzZoomIcon = findViewById(R.id.iv_ptz_zoom);
        ptzFocusIcon = findViewById(R.id.iv_ptz_focus);
        ptzPresetIcon = findViewById(R.id.iv_ptz_preset);
        ptzRootLayout = findViewById(R.id.rl_ptz);
        ptzHandleLayout = findViewById(R.id.ll_ptz_handle);
        ptzReduceIcon = findViewById(R.id.iv_reduce);
        ptzPlusIcon = findViewById(R.id.iv_plus);
        ptzTitleText = findViewById(R.id.tv_name);
        ptzCloseIcon = findViewById(R.id.iv_ptz_close);
        ptzLeftIcon = findViewById(R.id.iv_ptz_left);
        ptzUpIcon = findViewById(R.id.iv_ptz_up);
        ptzRightIcon = findViewById(R.id.iv_ptz_right);
        ptzDownIcon = findViewById(R.id.iv_ptz_down);


        LinearLayout l = findViewById(R.id.ll_monitor);
        monitorList = findViewById(R.id.rv_list);
        // One onClick handles all portrait controls and, through findOperateViews, their
        // full-screen twins.
        setClickListeners(screenIcon, liveFourIcon, liveSixIcon, liveEightIcon,
                liveNineIcon, liveSixteenIcon, liveCloseIcon, ldQualityText, sdQualityText, hdQualityText, ptzZoomIcon,
                ptzFocusIcon, ptzPresetIcon, liveTabLayout, playbackTabLayout, ptzCloseIcon, ptzReduceIcon, ptzPlusIcon);
        // The direction arrows use PtzTouchListener, so holding an arrow moves the camera until
        // release.
        setPtzTouchListeners(ptzLeftIcon, ptzUpIcon, ptzRightIcon, ptzDownIcon);

        ptzPresetLayout = findViewById(R.id.ll_ptz_preset_operate);
        presetInput = findViewById(R.id.et_preset_position);
        // The preset field is disabled, so digits can only come from the preset buttons. The
        // hint's range matches the 256 limit checked in onClick.
        presetInput.setEnabled(false);
        String hint = presetInput.getHint().toString();
        presetInput.setHint(hint + "(1-256)");
        presetSetButton = findViewById(R.id.btn_ptz_preset_set);
        presetCallButton = findViewById(R.id.btn_ptz_preset_call);
        presetButton1 = findViewById(R.id.btn_ptz_preset_1);
        presetButton2 = findViewById(R.id.btn_ptz_preset_2);
        presetButton3 = findViewById(R.id.btn_ptz_preset_3);
        presetButton4 = findViewById(R.id.btn_ptz_preset_4);
        presetButton5 = findViewById(R.id.btn_ptz_preset_5);
        presetButton6 = findViewById(R.id.btn_ptz_preset_6);
        presetButton7 = findViewById(R.id.btn_ptz_preset_7);
        presetButton8 = findViewById(R.id.btn_ptz_preset_8);
        presetButton9 = findViewById(R.id.btn_ptz_preset_9);
        presetButton0 = findViewById(R.id.btn_ptz_preset_0);
        presetDeleteButton = findViewById(R.id.btn_ptz_preset_delete);
        setClickListeners(presetSetButton, presetCallButton, presetButton1, presetButton2, presetButton3,
                presetButton4, presetButton5,
                presetButton6, presetButton7, presetButton8, presetButton9, presetButton0, presetDeleteButton);


    }

    /**
     * Full-screen twins of the portrait controls, handled by the same onClick cases.
     */
    private void findOperateViews() {
        fullOperateLayout = findViewById(R.id.ll_full_operate);
        fullHandleLayout = findViewById(R.id.ll_full_handle);
        fullQualityLayout = findViewById(R.id.ll_full_quality);
        fullMorePageLayout = findViewById(R.id.ll_full_more_page);
        fullPtzLayout = findViewById(R.id.ll_full_ptz);
        backIcon = findViewById(R.id.iv_back);
        fullLiveFourIcon = findViewById(R.id.iv_full_live_four);
        fullLiveSixIcon = findViewById(R.id.iv_full_live_six);
        fullLiveEightIcon = findViewById(R.id.iv_full_live_eight);
        fullLiveNineIcon = findViewById(R.id.iv_full_live_nine);
        fullLiveSixteenIcon = findViewById(R.id.iv_full_live_sixteen);
        fullLiveCloseIcon = findViewById(R.id.iv_full_live_close);
        fullLdQualityText = findViewById(R.id.tv_full_quality_ld);
        fullSdQualityText = findViewById(R.id.tv_full_quality_sd);
        fullHdQualityText = findViewById(R.id.tv_full_quality_hd);
        fullPtzZoomIcon = findViewById(R.id.iv_full_ptz_zoom);
        fullPtzFocusIcon = findViewById(R.id.iv_full_ptz_focus);
        fullPtzPresetIcon = findViewById(R.id.iv_full_ptz_preset);
        fullPhotoIcon = findViewById(R.id.iv_full_photo);
        fullVideoIcon = findViewById(R.id.iv_full_video);
        fullTalkIcon = findViewById(R.id.iv_full_talk);
        fullAudioIcon = findViewById(R.id.iv_full_audio);
        fullQualityIcon = findViewById(R.id.iv_full_quality);
        fullPtzIcon = findViewById(R.id.iv_full_ptz);
        setClickListeners(backIcon, fullLiveFourIcon, fullLiveSixIcon, fullLiveEightIcon,
                fullLiveNineIcon, fullLiveSixteenIcon, fullLiveCloseIcon, fullLdQualityText, fullSdQualityText,
                fullHdQualityText, fullPtzZoomIcon,
                fullPtzFocusIcon, fullPtzPresetIcon, fullPhotoIcon, fullVideoIcon,
                fullTalkIcon, fullAudioIcon, fullQualityIcon, fullPtzIcon);
        // fullTalkIcon also goes to onTouch, which makes talking hold-to-talk.
        fullTalkIcon.setOnTouchListener(this);

    }

    TimeView timeLineView;
    TimeView fullTimeLineView;

    /**
     * Both timelines report touches, scrolls and drops back to this activity; the full-screen one
     * is drawn in white.
     */
    private void findTimelineViews() {
        timelineOperationLayout = findViewById(R.id.rl_timelist_operation);
        fullTimelineLayout = findViewById(R.id.rl_timelist_operation_full);
        timeLineView = (TimeView) findViewById(R.id.timeLineView);
        fullTimeLineView = findViewById(R.id.timeLineView_full);
        timeLineView.setTimeViewInterface(this);
        fullTimeLineView.setTimeViewInterface(this, getResources().getColor(R.color.white));
    }

    /**
     * Real display height minus the default display's height, for example 2400 - 2280 = 120. It
     * returns 0 if reflection fails.
     */
    public int getStatusBarHeight(Context context) {
        int statusBarHeight = 0;
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        DisplayMetrics dm = new DisplayMetrics();
        try {
            Class<?> c = Class.forName("android.view.Display");
            Method method = c.getMethod("getRealMetrics", DisplayMetrics.class);
            method.invoke(display, dm);
            statusBarHeight = dm.heightPixels - wm.getDefaultDisplay().getHeight();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return statusBarHeight;
    }

    /**
     * The reply arrives as RET_GET_RECORDINFO_BY_MONTH in statusReceiver, which builds its date
     * strings from queryYear and queryMonth.
     */
    public void queryRecordDates(int selYear, int selMonth) {
        dayOffset = 0;
        this.queryYear = selYear;
        this.queryMonth = selMonth;
        DevicesManage.getInstance().getRecordinfoByMonth(selectedDid, DialogUtils.formatChannel(selectedChannelNo), "all",
                String.valueOf(selYear), String.valueOf(selMonth));
    }

    /**
     * A touch on the timeline sets seekDelay so incoming timestamps don't move it under the
     * finger.
     */
    @Override
    public void onDownTimeView() {
        seekDelay = 3;
    }

    /**
     * Scrolling only updates the time fields. The seek is sent when the finger settles, in
     * onPositionTimeView.
     */
    @Override
    public void onScrollTimeView(int mHour, int mMinute, int mSecond) {
        dayOffset = 0;
        seekDelay = 3;
        hour = mHour;
        minute = mMinute;
        second = mSecond;
        String.format("%04d-%02d-%02d %02d:%02d:%02d", year, month, day,
                hour, minute, second);
    }

    /**
     * Moves both timelines to the dropped time and seeks there. selectedTimeText uses the
     * "yyyyMMdd HH:mm:ss" form that RET_PLAYBACK_SEEK parses back.
     */
    @Override
    public void onPositionTimeView(int mHour, int mMinute, int mSecond) {
        dayOffset = 0;
        seekDelay = 3;
        hour = mHour;
        minute = mMinute;
        second = mSecond;
        timeLineView.setStartTime(0, (hour * 3600) + (minute * 60) + second);
        fullTimeLineView.setStartTime(0, (hour * 3600) + (minute * 60) + second);
        currentTimeText = String.format("%04d-%02d-%02d %02d:%02d:%02d", year, month, day,
                hour, minute, second);
        selectedTimeText = String.format("%04d%02d%02d %02d:%02d:%02d", year, month, day,
                hour, minute, second);
        DevicesManage.getInstance().playbackSeek(selectedDid, selectedTimeText);
    }

    /**
     * Shows a loading dialog, which the next broadcast dismisses, and asks the device which days
     * of the new month have records.
     */
    @Override
    public void onChangeCurrentMonth(int selYear, int selMonth) {
        loading = true;
        loadingDialog = DialogUtils.showLoading(liveActivity,
                getString(R.string.data_loading));
        queryRecordDates(selYear, selMonth);
    }

    @Override
    public void onSelectDay(int paramInt1, int paramInt2, int paramInt3) {
    }

    /**
     * A date and time picked in the calendar dialog go through playRecordDate, which checks them
     * against recordDates.
     */
    @Override
    public void onSelectTime(int selYear, int selMonth, int selDay, int selHour,
                             int selMinute, int selSecond) {
        playRecordDate(selYear, selMonth, selDay, selHour, selMinute, selSecond);
    }

    /**
     * Stores the latest bitmap in the selected window's slot; the constructor ignores the did and
     * channel it is given.
     */
    class BitmapFrameUpdater implements Runnable {
        private Bitmap bitmap;

        public BitmapFrameUpdater(String str, int str_index, Bitmap bit) {
            bitmap = bit;
        }

        /**
         * Runs on the Handler it was posted to, so lastFrames is written there.
         */
        @Override
        @SuppressLint("NewApi")
        public void run() {
            lastFrames[selectedIndex] = bitmap;
        }
    }

    class YuvFrameUpdater implements Runnable {
        private String deviceId;
        private int channel;
        private YuvVO yuvFrame;

        public YuvFrameUpdater(String devId, int z, YuvVO yuvVo) {
            deviceId = devId;
            channel = z;
            yuvFrame = yuvVo;
        }

        /**
         * Stores the frame and, for panel devices, resizes the window to the frame.
         */
        @Override
        @SuppressLint("NewApi")
        public void run() {
            // captureSnapshot and startCloseTimer read yuvFrames. This fills the slot of the window
            // showing this stream.
            StreamState streamState = streamStates.get(deviceId + "_" + channel);
            if (streamState != null && yuvFrames.length > streamState.getIndex())
                yuvFrames[streamState.getIndex()] = yuvFrame;
            // Every YUV frame sets playbackStarted, including frames from live streams.
            playbackStarted = true;
            // Only devices whose devType is "PANEL" are resized: the monitor is laid out at the
            // frame size, centered, for example 720 by 1280 px. The change is posted to uiHandler
            // so the view is changed on its own thread.
            DeviceVO deviceVO = FList.getInstance().getDeviceVOById(deviceId);
            if (streamState == null || monitorViews.get(streamState.getIndex()) == null
                    || deviceVO == null || deviceVO.getDevType() == null || !"PANEL".equals(deviceVO.getDevType()))
                return;
            RelativeLayout.LayoutParams llp = new RelativeLayout.LayoutParams(yuvFrame.getWidth(),
                    yuvFrame.getHeight());
            llp.addRule(RelativeLayout.CENTER_IN_PARENT);
            uiHandler.post(() -> monitorViews.get(streamState.getIndex()).setLayoutParams(llp));
        }
    }

    /**
     * Created during field setup on the thread that builds the activity. Code 1000000 hides the
     * portrait timeline and 1000001 shows it, both hide the full-screen timeline, and other codes
     * are not handled.
     */
    Handler uiHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            switch (message.what) {
                case 1000000:
                    timelineOperationLayout.setVisibility(View.GONE);
                    break;
                case 1000001:
                    timelineOperationLayout.setVisibility(View.VISIBLE);
                    break;
                default:
                    return false;
            }
            fullTimelineLayout.setVisibility(View.GONE);
            return false;
        }
    });

    /**
     * Mode 1 (playback) sends 1000001 and every other mode sends 1000000.
     */
    private void sendVisibilityMessage(int mode) {
        Message msg = new Message();
        msg.what = mode == 1 ? 1000001 : 1000000;
        uiHandler.sendEmptyMessage(msg.what);
    }

    @Override
    public void onPageScrolled(int i, float v, int i1) {
    }

    /**
     * Switching pages swaps the streams: the live page closes playback and reopens the live
     * stream, and the playback page closes the live stream and loads today's records.
     */
    @Override
    public void onPageSelected(int i) {
        if (i == 0) {
            viewMode = 0;
            liveTabText.setSelected(true);
            playbackTabText.setSelected(false);
            viewMoreMonitors(selectedIndex);
            switchPanel(0);
            DevicesManage.getInstance().playbackClose(selectedDid, selectedChannelNo);
            // The live stream reopens with the stream type stored for the selected window.
            Thread thread = new Thread(new VideoStreamOpener(selectedDid, String.valueOf(selectedChannelNo),
                    String.valueOf(streamTypes[selectedIndex])));
            thread.start();
        } else {
            viewMode = 1;
            liveTabText.setSelected(false);
            playbackTabText.setSelected(true);
            viewSingleMonitor(selectedIndex);
            switchPanel(3);
            DevicesManage.getInstance().closeVideoStream(selectedDid, String.valueOf(selectedChannelNo));
            recordDates.clear();
            recordList.clear();
            // The playback date resets to today at midnight, and queryRecordsByDay then jumps to
            // the last record of the day.
            Date date = new Date();
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(date);
            year = calendar.get(Calendar.YEAR);
            month = calendar.get(Calendar.MONTH) + 1;
            day = calendar.get(Calendar.DAY_OF_MONTH);
            hour = 0;
            minute = 0;
            second = 0;
            queryRecordsByDay();
        }
        // Sent after either branch, so the portrait timeline shows only on the playback page.
        sendVisibilityMessage(viewMode);
    }

    @Override
    public void onPageScrollStateChanged(int i) {
    }

    /**
     * Maps the four arrow ids to directions for handlePtzTouch. Touches on any other view are
     * consumed without sending anything.
     */
    class PtzTouchListener implements View.OnTouchListener {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            int id = v.getId();
            String flag = "up";
            if (id == R.id.iv_ptz_up) {
                flag = "up";
            } else if (id == R.id.iv_ptz_down) {
                flag = "down";
            } else if (id == R.id.iv_ptz_left) {
                flag = "left";
            } else if (id == R.id.iv_ptz_right) {
                flag = "right";
            } else {
                return true;
            }
            handlePtzTouch(v, flag, event);
            return true;
        }
    }

    /**
     * State of one stream in streamStates. opened can be set to null; onTouch treats null as open,
     * while startCloseTimer saves frames only when it is true.
     */
    public class StreamState implements Serializable {
        private Boolean opened;
        private Integer position;

        public StreamState(boolean open, int pos) {
            this.opened = open;
            this.position = pos;
        }

        public Integer getIndex() {
            return position;
        }

        public Boolean isOpened() {
            return opened;
        }

        public void setOpened(Boolean v) {
            this.opened = v;
        }
    }

    /**
     * Static, so it holds no reference to the activity. It opens the stream on the thread that
     * runs it, with no callback.
     */
    public static class VideoStreamOpener implements Runnable {
        private String deviceId;
        private String channel;
        private String streamType;

        public VideoStreamOpener(String str, String str_index, String s) {
            this.deviceId = str;
            this.channel = str_index;
            this.streamType = s;
        }

        @Override
        public void run() {
            DevicesManage.getInstance().openVideoStream(deviceId, channel, streamType, null);
        }
    }

    /**
     * Keeps the list it is given, not a copy, so it serves the same list as fragmentList.
     */
    public class PreviewPagerAdapter extends FragmentPagerAdapter {
        private List<Fragment> fragments = new ArrayList<>();

        public PreviewPagerAdapter(FragmentManager fragmentManager, List<Fragment> list_frag) {
            super(fragmentManager);
            this.fragments = list_frag;
        }

        @Override
        public Fragment getItem(int position) {
            return this.fragments.get(position);
        }

        @Override
        public int getCount() {
            return this.fragments.size();
        }

        /**
         * Returning POSITION_NONE makes the ViewPager treat every page as changed whenever
         * notifyDataSetChanged is called.
         */
        @Override
        public int getItemPosition(Object object) {
            return POSITION_NONE;
        }
    }


    /**
     * One handler for all portrait, full-screen, preset and title-bar controls. Clicks that
     * DialogUtils.isFastClick flags are dropped first.
     */
    @Override
    @SuppressLint("SourceLockedOrientationActivity")
    public void onClick(View view) {
        if (DialogUtils.isFastClick()) {
            return;
        }
        String s;
        String s2;
        int id = view.getId();
        DevicesManage instance;
        String str;
        switch (id) {
            // Closing PTZ clears the fragment's PTZ icon and returns to the more page with the
            // scroll-down animation.
            case R.id.iv_ptz_close:
                if (liveFragment != null) {
                    liveFragment.ptzIcon.setSelected(false);
                }
                switchPanel(0, true);
                return;
            // The sub-mode is set before toggling, so ptzMode keeps the last choice even when the
            // button is turned off. Turning it off shows the PTZ root again, and turning it on
            // shows the handle, or the preset pad for presets.
            case R.id.iv_ptz_zoom:
                ptzMode = 1;
                ptzTitleText.setText(getString(R.string.zoom));
                if (ptzZoomIcon.isSelected()) {
                    ptzZoomIcon.setSelected(false);
                    ptzRootLayout.setVisibility(View.VISIBLE);
                    ptzHandleLayout.setVisibility(View.GONE);
                    ptzPresetLayout.setVisibility(View.GONE);
                    return;
                }
                ptzZoomIcon.setSelected(true);
                ptzRootLayout.setVisibility(View.GONE);
                ptzHandleLayout.setVisibility(View.VISIBLE);
                ptzPresetLayout.setVisibility(View.GONE);
                return;
            case R.id.iv_ptz_focus:
                ptzMode = 0;
                ptzTitleText.setText(getString(R.string.focus));
                if (ptzFocusIcon.isSelected()) {
                    ptzFocusIcon.setSelected(false);
                    ptzRootLayout.setVisibility(View.VISIBLE);
                    ptzHandleLayout.setVisibility(View.GONE);
                    ptzPresetLayout.setVisibility(View.GONE);
                    return;
                }
                ptzFocusIcon.setSelected(true);
                ptzRootLayout.setVisibility(View.GONE);
                ptzHandleLayout.setVisibility(View.VISIBLE);
                ptzPresetLayout.setVisibility(View.GONE);
                return;
            case R.id.iv_ptz_preset:
                ptzMode = 2;
                if (ptzPresetIcon.isSelected()) {
                    ptzPresetIcon.setSelected(false);
                    ptzRootLayout.setVisibility(View.VISIBLE);
                    ptzHandleLayout.setVisibility(View.GONE);
                    ptzPresetLayout.setVisibility(View.GONE);
                    return;
                }
                ptzPresetIcon.setSelected(true);
                ptzRootLayout.setVisibility(View.GONE);
                ptzHandleLayout.setVisibility(View.GONE);
                ptzPresetLayout.setVisibility(View.VISIBLE);
                return;
            // Portrait and full-screen grid buttons share cases, and each rebuilds the grid at the
            // new size.
            case R.id.iv_live_eight:
            case R.id.iv_full_live_eight:
                windowCount = 8;
                resetMonitorGrid(windowCount);
                return;
            case R.id.iv_live_four:
            case R.id.iv_full_live_four:
                windowCount = 4;
                resetMonitorGrid(windowCount);
                return;
            case R.id.iv_live_nine:
            case R.id.iv_full_live_nine:
                windowCount = 9;
                resetMonitorGrid(windowCount);
                return;
            case R.id.iv_live_six:
            case R.id.iv_full_live_six:
                windowCount = 6;
                resetMonitorGrid(windowCount);
                return;
            case R.id.iv_live_sixteen:
            case R.id.iv_full_live_sixteen:
                windowCount = 16;
                resetMonitorGrid(windowCount);
                return;
            case R.id.iv_full_live_close:
            case R.id.iv_live_close:
                deleteDevice(selectedMonitor, selectedDevice);
                return;
            // Requesting portrait leads to onConfigurationChanged, which leaves full screen.
            case R.id.iv_back:
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                return;
            case R.id.iv_full_photo:
                captureSnapshot();
                return;
            // Recording needs an open stream for the selected did and channel. Starts are
            // throttled, while stops always go through.
            case R.id.iv_full_video:
                StringBuilder stringBuilder2 = new StringBuilder();
                stringBuilder2.append(selectedDid);
                stringBuilder2.append("_");
                stringBuilder2.append(selectedChannelNo);
                String key = stringBuilder2.toString();
                Boolean opened = Boolean.valueOf(false);
                if (streamStates.containsKey(key)) {
                    opened = streamStates.get(key).isOpened();
                }
                if (StringUtils.isEmpty(opened) || !opened.booleanValue()) {
                    Toast.makeShort(liveActivity, R.string.no_video);
                    return;
                }
                // If the window isn't recording, a start is attempted; otherwise stopRecord2 runs.
                if (recordingFlags.length > selectedIndex && !recordingFlags[selectedIndex]) {
                    // 10秒内不重复开始录像
                    if (System.currentTimeMillis() - lastRecordTime >= 10000) {
                        lastRecordTime = System.currentTimeMillis();
                        startRecord2();
                    }
                    return;
                }
                stopRecord2();
                return;
            // On the live page audio is toggled here. On playback, the playback fragment handles
            // it.
            case R.id.iv_full_audio:
                if (viewMode == 0) {
                    toggleAudio();
                    return;
                } else if (recordFragment != null) {
                    recordFragment.toggleAudio();
                    return;
                } else {
                    return;
                }
            // Toggles the quality panel and deselects PTZ, keeping liveFragment's icons in step.
            // If quality was already selected, it returns to the more page.
            case R.id.iv_full_quality:
                boolean flag = fullQualityIcon.isSelected();
                fullQualityIcon.setSelected(!flag);
                fullPtzIcon.setSelected(false);
                if (liveFragment != null) {
                    liveFragment.qualityIcon.setSelected(!flag);
                    liveFragment.ptzIcon.setSelected(false);
                }
                if (flag) {
                    switchPanel(0);
                    return;
                } else {
                    switchPanel(1);
                    return;
                }
            // Same toggle for the PTZ panel, with animation in both directions.
            case R.id.iv_full_ptz:
                flag = fullPtzIcon.isSelected();
                fullPtzIcon.setSelected(!flag);
                fullQualityIcon.setSelected(false);
                if (liveFragment != null) {
                    liveFragment.ptzIcon.setSelected(!flag);
                    liveFragment.qualityIcon.setSelected(false);
                }
                if (flag) {
                    switchPanel(0, true);
                    return;
                } else {
                    switchPanel(2, true);
                    return;
                }
            // Plus sends focusNear with "1" when switched on and "0" when switched off. If minus
            // was active, focusFar("0") is sent first and minus is deselected, so the two never
            // run together.
            case R.id.iv_plus:
                flag = ptzPlusIcon.isSelected();
                ptzPlusIcon.setSelected(!flag);
                StringBuilder stringBuilder3 = new StringBuilder();
                stringBuilder3.append(flag ? "0" : "1");
                stringBuilder3.append("");
                String flag2 = stringBuilder3.toString();
                if (ptzReduceIcon.isSelected()) {
                    focusFar("0");
                    ptzReduceIcon.setSelected(false);
                }
                focusNear(flag2);
                return;
            // Mirror of the plus button, using focusFar and cancelling an active focusNear.
            case R.id.iv_reduce:
                flag = ptzReduceIcon.isSelected();
                ptzReduceIcon.setSelected(!flag);
                stringBuilder3 = new StringBuilder();
                stringBuilder3.append(flag ? "0" : "1");
                stringBuilder3.append("");
                flag2 = stringBuilder3.toString();
                if (ptzPlusIcon.isSelected()) {
                    focusNear("0");
                    ptzPlusIcon.setSelected(false);
                }
                focusFar(flag2);
                return;
            // Arrow clicks fill the PTZ arguments and break to the shared ptzNormal call at the
            // end. The left button sends "right" and the right button sends "left".
            case R.id.iv_ptz_left:
                s2 = String.valueOf(selectedChannelNo);
                instance = DevicesManage.getInstance();
                s = selectedDid;
                str = "right";
                break;
            case R.id.iv_screen:
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                return;
            case R.id.btn_ptz_preset_0:
            case R.id.btn_ptz_preset_1:
            case R.id.btn_ptz_preset_2:
            case R.id.btn_ptz_preset_3:
            case R.id.btn_ptz_preset_4:
            case R.id.btn_ptz_preset_5:
            case R.id.btn_ptz_preset_6:
            case R.id.btn_ptz_preset_7:
            case R.id.btn_ptz_preset_8:
            case R.id.btn_ptz_preset_9:
                // Each digit is appended to the field unless the number would exceed 256. For
                // example, "25" then 7 gives 257 and is refused, while "25" then 6 gives 256 and
                // is kept.
                flag2 = String.valueOf(Integer.parseInt(((Button) view).getText().toString()));
                StringBuilder newNumStr = new StringBuilder();
                newNumStr.append(presetInput.getText().toString());
                newNumStr.append(flag2);
                String newNum = newNumStr.toString();
                if (newNum != null && newNum.length() > 0 && Integer.parseInt(newNum) > 256) {
                    Toast.makeShort(liveActivity, liveActivity.getString(R.string.live_ptz_preset_upper));
                    return;
                } else {
                    presetInput.setText(newNum);
                    return;
                }
            // Sends "goto" with the typed number and sets presetAction to 1. An empty field only
            // shows a prompt.
            case R.id.btn_ptz_preset_call:
                presetAction = 1;
                str = presetInput.getText().toString();
                if (str == null || str.length() <= 0) {
                    Toast.makeShort(liveActivity, liveActivity.getString(R.string.live_ptz_preset_input));
                    return;
                } else {
                    DevicesManage.getInstance().ptzPreset(selectedDid, String.valueOf(selectedChannelNo), "goto", str);
                    return;
                }
            // Removes the last digit; an empty field stays empty.
            case R.id.btn_ptz_preset_delete:
                str = presetInput.getText().toString();
                if (str != null && str.length() > 0) {
                    str = str.substring(0, str.length() - 1);
                } else {
                    str = "";
                }
                presetInput.setText(str);
                return;
            // Sends "set" with the typed number and sets presetAction to 0.
            case R.id.btn_ptz_preset_set:
                presetAction = 0;
                str = presetInput.getText().toString();
                if (str == null || str.length() <= 0) {
                    Toast.makeShort(liveActivity, liveActivity.getString(R.string.live_ptz_preset_input));
                    return;
                } else {
                    DevicesManage.getInstance().ptzPreset(selectedDid, String.valueOf(selectedChannelNo), "set", str);
                    return;
                }
            case R.id.iv_ptz_right:
                s2 = String.valueOf(selectedChannelNo);
                instance = DevicesManage.getInstance();
                s = selectedDid;
                str = "left";
                break;
            case R.id.iv_ptz_up:
                s2 = String.valueOf(selectedChannelNo);
                instance = DevicesManage.getInstance();
                s = selectedDid;
                str = "up";
                break;
            case R.id.iv_ptz_down:
                s2 = String.valueOf(selectedChannelNo);
                instance = DevicesManage.getInstance();
                s = selectedDid;
                str = "down";
                break;
            // The tabs only set viewMode and the page; onPageSelected does the stream switching.
            case R.id.ll_live:
                viewMode = 0;
                viewPager.setCurrentItem(0);
                return;
            case R.id.ll_playback:
                viewMode = 1;
                viewPager.setCurrentItem(1);
                return;
            // The loading dialog is shown at most once and closes on the next broadcast, such as
            // the GET_DEVICES_STATE replies this refresh produces.
            case R.id.right_cut_operate:
                if (!loading) {
                    loading = true;
                    loadingDialog = DialogUtils.showLoading(liveActivity, getString(R.string.loading));
                }
                GroupList.getInstance().updateOnlineState();
                return;
            case R.id.right_operate:
                saveAllDevices();
                return;
            // Quality changes are refused while the window records. Otherwise qualityLevel is set
            // and liveFragment receives 5, 1 or 6 for the ld, sd and hd texts.
            case R.id.tv_full_quality_ld:
            case R.id.tv_quality_ld:
                if (recordingFlags.length > selectedIndex && recordingFlags[selectedIndex]) {
                    Toast.makeShort(liveActivity, getString(R.string.videoing_no_quality));
                    return;
                } else {
                    qualityLevel = 0;
                    if (liveFragment != null)
                        liveFragment.setQuality(5);
                    return;
                }
            case R.id.tv_full_quality_sd:
            case R.id.tv_quality_sd:
                if (recordingFlags.length > selectedIndex && recordingFlags[selectedIndex]) {
                    Toast.makeShort(liveActivity, getString(R.string.videoing_no_quality));
                    return;
                } else {
                    qualityLevel = 1;
                    if (liveFragment != null)
                        liveFragment.setQuality(1);
                    return;
                }
            case R.id.tv_full_quality_hd:
            case R.id.tv_quality_hd:
                if (recordingFlags.length > selectedIndex && recordingFlags[selectedIndex]) {
                    Toast.makeShort(liveActivity, getString(R.string.videoing_no_quality));
                    return;
                } else {
                    qualityLevel = 2;
                    if (liveFragment != null)
                        liveFragment.setQuality(6);
                    return;
                }
            default:
                return;
        }
        // Shared tail for the four arrow cases, sent with "5", "500" and no callback.
        instance.ptzNormal(s, s2, str, "5", "500", null);
    }

    /**
     * Full screen follows orientation: landscape, requested by iv_screen, enters it, and portrait,
     * requested by iv_back, leaves it.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            enterFullScreen();
        } else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            exitFullScreen();
        }
    }


    /**
     * Order matters: the title bar is set up, the views are found, initData reads those views, and
     * audioManager, which toggleAudio needs, is assigned last.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_live);
        liveActivity = this;
        initTitleView();
        showLeftOpreate();
        showRightCutOperate();
        hideRightOperate();

        tv_page_title.setText(getString(R.string.live));
        right_operate.setBackground(getResources().getDrawable(R.drawable.device_save));
        right_operate.setOnClickListener(this);
        right_cut_operate.setBackground(getResources().getDrawable(R.drawable.bg_live_reflush));
        right_cut_operate.setOnClickListener(this);

        findViews();
        findOperateViews();
        findTimelineViews();
        initData();
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
    }

    /**
     * The close timer starts after super.onDestroy and keeps running on its own thread until its
     * second tick calls finish. The receiver is unregistered right after, so no later broadcast
     * reaches it.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        startCloseTimer();
        if (statusReceiver != null) {
            unregisterReceiver(statusReceiver);
        }
    }


    private void registerStatusReceiver() {
        // 注册相关的广播
        IntentFilter intentFilter = new IntentFilter();
        // Several registered actions have no case in statusReceiver. They still dismiss a pending
        // loading dialog.
        intentFilter.addAction("com.welteren.gcd10000.TOO_MANY_CLIENT");
        intentFilter.addAction("com.welteren.gcd10000.RET_AUTH");
        intentFilter.addAction("com.welteren.gcd10000.GET_DEVICES_STATE");
        intentFilter.addAction("com.welteren.gcd10000.RET_DEVICEINFO");
        intentFilter.addAction("com.welteren.gcd10000.RET_DEVICECAP");
        intentFilter.addAction("com.welteren.gcd10000.RET_OPENSTREAM");
        intentFilter.addAction("com.welteren.gcd10000.RET_CLOSESTREAM");
        intentFilter.addAction("com.welteren.gcd10000.RET_GET_DEVICEQUALITY");
        intentFilter.addAction("com.welteren.gcd10000.RET_SET_DEVICEQUALITY");
        intentFilter.addAction("com.welteren.gcd10000.RET_AUDIOSTART");
        intentFilter.addAction("com.welteren.gcd10000.RET_AUDIOSTOP");
        intentFilter.addAction("com.welteren.gcd10000.RET_PTZ_PRESET");
        intentFilter.addAction("com.welteren.gcd10000.RET_GET_RECORDINFO_BY_MONTH");
        intentFilter.addAction("com.welteren.gcd10000.RET_GET_RECORDINFO_BY_DAY");
        intentFilter.addAction("com.welteren.gcd10000.RET_PLAYBACK_PAUSE");
        intentFilter.addAction("com.welteren.gcd10000.RET_PLAYBACK_CLOSE");
        intentFilter.addAction("com.welteren.gcd10000.RET_PLAYBACK_MANAGE_CHANNEL");
        intentFilter.addAction("com.welteren.gcd10000.RET_PLAYBACK_SEEK");
        intentFilter.addAction("com.welteren.gcd10000.RET_PLAYBACK_SPEED");
        intentFilter.addAction("com.welteren.gcd10000.RET_PLAYBACK_START");
        intentFilter.addAction("com.welteren.gcd10000.GET_SET_CONFIG_BY_HTTP");
        // On Android 13 and later the receiver is registered as not exported. Earlier versions
        // require senders to hold the package-named permission instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(statusReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(statusReceiver, intentFilter,
                    getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
        }
    }


}
