/*
 * Shows live video from the channels of one device as a four- or nine-tile grid or as a single
 * tile. It also offers recording, snapshots, audio, a quality choice and a day-based playback
 * timeline. onCreate reads the device id and login from the intent, builds the views and tiles,
 * registers a broadcast receiver and asks DevicesManage for device info and capabilities. The
 * RET_DEVICEINFO reply resizes the per-channel arrays through createMonitors and opens the streams
 * of the visible page. Frame callbacks post work to uiHandler, and a two-second timer feeds
 * bit-rate and connect-timeout messages to messageHandler. Leaving starts scheduleCloseStreams,
 * and the page finishes when a close reply finds no open channel, when playback closes, or on the
 * close timer's second tick.
 */
package com.welteren.cay.activity;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.PaintDrawable;
import android.media.AudioManager;
import android.net.TrafficStats;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import common.core.util.lang.text.StringUtils;

import com.welteren.cay.db.FileRecordHelper;
import com.welteren.cay.ui.device.ChannelOperateListener;
import com.welteren.cay.ui.device.operate.DeviceOperateFragment;
import com.welteren.cay.entity.ChannelVO;
import com.welteren.cay.entity.DeviceVO;
import com.welteren.cay.entity.FileVO;
import com.welteren.cay.entity.YuvVO;
import com.welteren.cay.util.DateUtils;
import com.welteren.cay.util.DialogUtils;
import com.welteren.cay.global.FList;
import com.welteren.cay.widget.SelectCalendarDialog;
import com.welteren.cay.widget.TimeView;
import com.welteren.cay.widget.device.MonitorView;
import com.welteren.core.ui.widget.calendar.WelteRenCalendar;
import com.welteren.core.utils.FieldUtils;
import com.welteren.core.utils.PublicFunction;
import com.welteren.core.utils.Toast;
import com.welteren.gcd10000.core.DevRetCallback;
import com.welteren.gcd10000.core.P2PInterface.IAVListener;
import com.welteren.gcd10000.core.P2PInterface.OnMp4ConvertOver;
import com.welteren.gcd10000.core.device.custom.ECEntity;
import com.welteren.gcd10000.core.device.custom.Monitor;
import com.welteren.gcd10000.core.entity.ImageQualityVO;
import com.welteren.gcd10000.core.entity.RecordListVO;
import com.welteren.gcd10000.core.global.ConstantsCore;
import com.welteren.gcd10000.core.global.DevicesManage;
import com.welteren.gcd10000.core.widget.device.GestureDetector;
import com.seuic.jni.AppCameraShooting;
import com.velleno.vstream.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

/**
 * The activity is its own click listener, AV frame listener, calendar event sink and timeline
 * callback, so buttons, DevicesManage frames, the day picker and both TimeViews all call back into
 * the methods below and share its fields.
 */
public class DeviceMoreActivity extends BaseActivity implements View.OnClickListener, IAVListener, WelteRenCalendar.IWelteRenCalendarEvent, TimeView.ITimeViewInterface {

    /**
     * Static, so every instance of this activity shares it; writeMp4Frame overwrites it with the
     * record directory plus a new file name each time it opens an MP4.
     */
    private static String recordFilePath = "";

    private Context context = null;

    /**
     * Device id from the intent extra DID. Broadcast handlers compare it with the DID in each
     * reply and drop replies for another device, unless this id is empty.
     */
    public String deviceId = "";

    private String username;

    private String password;

    private String title = "";

    /**
     * Set by registerStatusReceiver. onDestroy and the exit branch of RET_CLOSESTREAM both check
     * and clear it before unregistering, so the receiver is unregistered at most once.
     */
    public Boolean isReceiverRegistered = false;

    /**
     * Holds only the most recently shown dialog. Every dismissal in this class is guarded by
     * isLoading, so each shown dialog is dismissed at most once.
     */
    private ProgressDialog progressDialog;

    private ImageView fullScreenIcon;

    public TextView channelIndicator;

    private ViewPager viewPager;

    /**
     * Page list for viewPager; initPlayerAndViews adds operateFragment as its single entry.
     */
    ArrayList<Fragment> fragments = new ArrayList<>();

    protected TextView netSpeedText;

    /**
     * Time of the last recording start. onClick starts a new recording only when at least 10 000
     * ms have passed since then; a tap any sooner is ignored without a message.
     */
    private long lastRecordTime = 0;

    protected TextView fullNetSpeedText;

    /**
     * True between enterFullScreen and exitFullScreen. createMonitors, the tap handler and
     * showSingleChannelMode read it to choose the full-screen variant of their layout.
     */
    boolean isFullScreen = false;

    /**
     * Null until initPlayerAndViews creates it, so code that can run earlier, such as
     * refreshChannelLayout and the layout toggles, checks it before use.
     */
    private DeviceOperateFragment operateFragment;

    // 设备信息
    private DeviceVO deviceVO;

    // 监控画面父容器
    public LinearLayout monitorContainer;

    // 标题父容器
    private LinearLayout headerLayout;

    // 底部操作父容器
    private LinearLayout footerLayout;

    // 全屏显示的操作父容器
    private LinearLayout fullScreenOperateLayout;

    // 画质VO
    private ImageQualityVO imageQuality;

    // 声音操作
    private ImageView audioIcon;

    private ImageView audioIconFull;

    // 半屏截图
    private ImageView cutIcon;

    // 全屏截图
    private ImageView fullCutIcon;

    // 全屏视频
    private ImageView fullVideoIcon;

    /**
     * Visible only in full screen; a tap requests portrait orientation, and onConfigurationChanged
     * then calls exitFullScreen.
     */
    private ImageView restoreScreenIcon;

    /**
     * Half-screen buttons for one, four and nine tiles; showSingleChannelMode and
     * showFourChannelMode keep exactly one of them, and its full-screen twin, selected.
     */
    private ImageView oneChannelIcon;
    private ImageView fourChannelIcon;
    private ImageView nineChannelIcon;

    /**
     * Shows the playback position as yyyy-MM-dd HH:mm:ss; tapping it opens the day picker in
     * onClick.
     */
    TextView playbackTimeText;

    /**
     * Full-screen twin of playbackTimeText, only shown in full screen when displayMode is 1.
     */
    TextView fullScreenTimeText;

    /**
     * Half-screen timeline. This activity is its ITimeViewInterface, so a press, a drag and a
     * release come back through onDownTimeView, onScrollTimeView and onPositionTimeView.
     */
    TimeView timeLineView;

    TimeView fullTimeLineView;

    private RelativeLayout timelineLayout;

    private LinearLayout currentTimeLayout;

    private RelativeLayout fullTimelineLayout;

    /**
     * Full-screen bar for changing the tile count; only single-tile mode in full screen makes it
     * visible, and every other layout change hides it.
     */
    private LinearLayout cutOneFourLayout;

    private ImageView oneChannelScreenIcon;
    private ImageView fourChannelScreenIcon;
    private ImageView nineChannelScreenIcon;

    // 幀動畫
    private AnimationDrawable recordAnimation;

    /**
     * True while a progress dialog from this page is up; each handler that ends a request checks
     * it, clears it, then dismisses progressDialog.
     */
    private boolean isLoading = false;

    /**
     * Set by the back key, the title-bar back button and onUserLeaveHint. RET_CLOSESTREAM and
     * RET_PLAYBACK_CLOSE finish the activity only while it is true.
     */
    private boolean isExiting = false;

    /**
     * Set when a touch moves currentChannel to another tile. onSingleTapUp consumes it, so the
     * first tap on a new tile only selects it and does not toggle the full-screen controls.
     */
    private boolean lastChannelFlag = false;

    /**
     * 通道视频流已打开标识Map
     */
    @SuppressLint("UseSparseArrays")
    public Map<Integer, Boolean> channelOpenStates = new HashMap<>();

    // 监控画面集合
    public List<Monitor> monitors = new ArrayList<>();

    // 设备通道集合
    public List<ChannelVO> channels = new ArrayList<>();

    // 当前通道索引
    public int currentChannel = 0;

    // 通道页数
    public int pageIndex = 1;

    // 设备通道总数
    public int channelCount = 4;

    // 屏幕显示的通道数
    public int displayCount = 4;

    // 每页显示的通道数
    private int splitCount = 4;

    // 视频流画质
    public int[] qualities = new int[splitCount];

    // 通道画面位图集合
    public Bitmap[] bitmaps = new Bitmap[splitCount];

    // YUV视频帧数据集合
    public YuvVO[] yuvFrames = new YuvVO[splitCount];

    /**
     * Scratch list that closeStreamsInPage fills with the other tiles of the page and clears again
     * before returning.
     */
    private List<Integer> closeChannelList = new ArrayList<>();

    /**
     * Scratch list that openStreamsInPage fills and clears in the same way.
     */
    private List<Integer> openChannelList = new ArrayList<>();

    // 显示模式，为1时显示时间轴
    private int displayMode = 0;

    // 声音已打开标识
    private boolean[] audioOpened = new boolean[displayCount];

    // 接收声音的通道标识
    private boolean[] audioChannelOpened = new boolean[displayCount];

    // 音频播放器
    ECEntity.Player player = new ECEntity.Player();

    // 录制视频标识数组
    public boolean[] isVideoRecording = new boolean[displayCount];

    /**
     * True once writeMp4Frame has opened an MP4 file for the channel. isVideoRecording is the
     * user's request, and this flag lags it until the first key frame arrives.
     */
    public boolean[] isMp4Recording = new boolean[displayCount];

    // 设备支持音频
    public Boolean hasAudio;

    // 音频管理器
    private AudioManager audioManager;

    // 网速定时器
    private Timer speedTimer = null;

    // 自动关闭定时器
    private Timer closeStreamTimer;

    /**
     * Start of the 10-second connect window. The 101 message checks it, and resetting it to 0
     * makes the connect-failed marking run only once per window.
     */
    private long lastSpeedTime = 0;

    /**
     * Container width from updateVideoSize; it becomes -1, which LayoutParams reads as
     * MATCH_PARENT, on very wide portrait screens.
     */
    int xWidth;

    int xHeight;

    // 网速刷新任务
    TimerTask task = new TimerTask() {
        // Runs on the Timer's own thread, first after 1000 ms and then every 2000 ms, so it
        // reaches the views only through messageHandler.
        @Override
        public void run() {
            // hideCountdown drops by one per tick, so the value 3 set by a timeline touch keeps
            // frame-driven timeline updates off for about 6 seconds.
            if (hideCountdown > 0) {
                hideCountdown--;
            }
            updateSpeedDisplay();
            sendSpeedMessage();
        }
    };

    // 网速显示及连接超时提示
    public Handler messageHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // messageHandler is built with the activity on the main thread, so these cases run
            // there even though the Timer sends the messages.
            switch (msg.what) {
                case 100:
                    try {
                        // The bit-rate label reads "Cam" plus channel+1, a dash and the speed
                        // text; channel 0 with "12 KB/s" shows "Cam1-12 KB/s". Any exception, such
                        // as a missing view for that channel, is ignored.
                        int channel = msg.arg1;
                        String speed = msg.obj.toString();
                        ((TextView) monitorView.findView(17000, channel)).setText("Cam" + (channel + 1) + "-" + speed);
                    } catch (Exception e) {
                    }
                    break;
                case 101:
                    // Fires on the first timer tick at least 10 000 ms after lastSpeedTime was
                    // set. Clearing lastSpeedTime stops any later check until initPlayerAndViews
                    // sets it again.
                    if (lastSpeedTime > 0 && (Long) msg.obj - lastSpeedTime >= 10000) {
                        lastSpeedTime = 0;
                        Set<Map.Entry<Integer, Boolean>> set = channelOpenStates.entrySet();
                        // Only the visible page is checked: with currentChannel 5 and splitCount
                        // 4, page is 1, so keys 4 to 7 qualify.
                        int page = currentChannel / splitCount;
                        for (Map.Entry<Integer, Boolean> entry : set) {
                            Integer key = entry.getKey();
                            // A channel still marked false gets the connect-failed text and loses
                            // its 16000 view. Channels that never entered channelOpenStates are
                            // skipped.
                            if (key >= splitCount * page && key < (page + 1) * splitCount && !entry.getValue()) {
                                TextView tipView = (TextView) monitorView.findView(15000, key);
                                tipView.setText(getString(R.string.connect_failed));
                                tipView.setVisibility(View.VISIBLE);
                                monitorView.findView(16000, key).setVisibility(View.GONE);
                            }
                        }
                    }
                    break;
            }
            return false;
        }
    });

    // 全屏、半屏切换及网速显示
    Handler uiHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    // Message 0 resizes the video container for the current orientation through
                    // applyLayout and updateVideoSize.
                    applyLayout(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE);
                    break;
                case 100:
                    // Both speed texts get the same value, so either layout shows it after a
                    // switch.
                    fullNetSpeedText.setText(msg.obj.toString());
                    netSpeedText.setText(msg.obj.toString());
                    break;
            }
            return true;
        }
    });

    private GestureDetector gestureDetector = null;

    private GestureDetector.SimpleOnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            Monitor m = (Monitor) monitorView.findView(14000, currentChannel);
            // While the current channel records, a fling changes neither page nor channel, and the
            // user sees a toast.
            if (isVideoRecording.length > currentChannel && isVideoRecording[currentChannel]) {
                Toast.makeShort(context, getString(R.string.videoing_cut_channel));
                return true;
            }

            // In timeline mode (displayMode 1) flings do nothing.
            if (displayMode == 1) {
                return true;
            }
            float diffX = e2.getX() - e1.getX();

            // A horizontal move of more than 20 pixels counts; moving right goes back and moving
            // left goes forward. pageIndex is 0 only in single-tile mode, where a fling steps one
            // channel; in the grid it steps a whole page.
            if (diffX > 20) {
                // 上一页
                if (pageIndex == 0) {
                    switchChannel(0);
                } else {
                    switchPage(0);
                }
            } else if (diffX < -20) {
                // 下一页
                if (pageIndex == 0) {
                    switchChannel(1);
                } else {
                    switchPage(1);
                }
            }

            return true;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            // The touch listener has already made the touched tile current, so this highlights it
            // and refreshes the operate fragment.
            onChannelSelected(currentChannel);
            return true;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            // Outside timeline mode a double tap switches between the grid and the single tile,
            // choosing by pageIndex, which is 0 only in single-tile mode.
            if (1 == displayMode) {
                return true;
            }
            onChannelSelected(currentChannel);
            if (pageIndex == 0) {
                showFourChannelMode(false);
            } else {
                showSingleChannelMode(false);
            }
            return true;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            // Only in full screen: a tap shows or hides the control bar and the restore button
            // together. A tap that just changed the channel is consumed instead.
            if (isFullScreen) {
                int lcVisibility = fullScreenOperateLayout.getVisibility();
                if (!lastChannelFlag) {
                    Log.e("DeviceMoreActivity", "lastChannel2=true");
                    if (lcVisibility == View.GONE) {
                        fullScreenOperateLayout.setVisibility(View.VISIBLE);
                        restoreScreenIcon.setVisibility(View.VISIBLE);
                    } else {
                        fullScreenOperateLayout.setVisibility(View.GONE);
                        restoreScreenIcon.setVisibility(View.GONE);
                    }
                } else {
                    lastChannelFlag = false;
                }

            }
            return true;
        }
    };

    // 倒计时自动关闭页面使用
    private int closeCountdown = 1;
    // Record日期集合
    private ArrayList<String> recordDays = new ArrayList<>();
    private ArrayList<RecordListVO> recordList = new ArrayList<>();

    boolean isPlaying = false;

    boolean isPaused = false;

    // 日历控件
    public SelectCalendarDialog calendarDialog;
    // 监控画面容器
    public MonitorView monitorView;
    int hideCountdown = 3;
    int dayChanged = 0;
    ArrayList<RecordListVO> recordParts = new ArrayList<>();
    private boolean playbackEnded = false;
    public int playbackHour;
    public int playbackMinute;
    public int playbackSecond;
    private String playbackStartTime;
    private String playbackEndTime;
    private String playbackSeekTime;
    // 已选择的年月日
    public int selectedYear;
    public int selectedMonth;
    public int selectedDay;
    // 查询录像的年月
    public int calendarYear;
    public int calendarMonth;

    /**
     * 开启回放
     */
    public final Runnable playbackStartTask = new Runnable() {
        @Override
        public void run() {
            // Empty start or end times default to the whole selected day, 00:00:00 to 23:59:59, in
            // the yyyyMMdd HH:mm:ss form used for seeks.
            if (StringUtils.isEmpty(playbackStartTime)) {
                playbackStartTime = String.format("%04d%02d%02d 00:00:00", selectedYear, selectedMonth, selectedDay);
            }
            if (StringUtils.isEmpty(playbackEndTime)) {
                playbackEndTime = String.format("%04d%02d%02d 23:59:59", selectedYear, selectedMonth, selectedDay);
            }

            // Runs on its own thread from loadPlaybackByDay. The reply arrives as
            // RET_PLAYBACK_START, which sets isPlaying.
            DevicesManage.getInstance().playbackStart(deviceId, DialogUtils.getChannelKey(currentChannel), "all", playbackStartTime, playbackEndTime, currentChannel, null);
        }
    };

    @SuppressLint({"NewApi", "DefaultLocale"})
    final Runnable timeUpdateTask = new Runnable() {
        @Override
        public void run() {
            // The timeline takes seconds since midnight: 01:02:03 gives 3600 + 120 + 3 = 3723.
            // dayChanged comes from the last frame timestamp.
            timeLineView.setStartTime(dayChanged, playbackHour * 3600 + playbackMinute * 60 + playbackSecond);
            fullTimeLineView.setStartTime(dayChanged, playbackHour * 3600 + playbackMinute * 60 + playbackSecond);
            String timeString = String.format("%04d-%02d-%02d %02d:%02d:%02d", selectedYear, selectedMonth, selectedDay, playbackHour, playbackMinute, playbackSecond);
            playbackTimeText.setText(timeString);
            fullScreenTimeText.setText(timeString);
        }

    };

    /**
     * 视频质量弹出选框
     */
    PopupWindow qualityPopup;
    TextView hdText;
    TextView sdText;
    TextView ldText;
    private Button videoControlButton;

    private ChannelPagerAdapter pagerAdapter;

    private ChannelOperateListener channelOperateListener;

    @SuppressLint({"NewApi", "HandlerLeak", "DefaultLocale"})
    protected void initPlaybackTime() {
        getTotalTrafficKb();
        long millis = System.currentTimeMillis();
        Date date = new Date();
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        // Calendar months are 0-based, so 1 is added to get 1 to 12 for display and for
        // queryRecordByMonth.
        selectedYear = calendar.get(Calendar.YEAR);
        selectedMonth = calendar.get(Calendar.MONTH) + 1;
        selectedDay = calendar.get(Calendar.DATE);

        playbackHour = 0;
        playbackMinute = 0;
        playbackSecond = 0;
        timeLineView.setStartTime(0, 0 * 3600 + 0 * 60 + 0);
        fullTimeLineView.setStartTime(0, playbackHour * 3600 + playbackMinute * 60 + playbackSecond);

        String timeString = String.format("%04d-%02d-%02d %02d:%02d:%02d", selectedYear, selectedMonth, selectedDay, playbackHour, playbackMinute, playbackSecond);
        playbackTimeText.setText(timeString);
        fullScreenTimeText.setText(timeString);

        new Handler() {

            @Override
            public void handleMessage(Message msg) {

            }
        };
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            enterFullScreen();
            uiHandler.sendEmptyMessage(0);
        }

        // 请求月录像信息
        queryRecordByMonth(selectedYear, selectedMonth);
    }

    /**
     * Hides the header, footer and pager, lets the container fill its parent and shows the
     * full-screen bar. The timeline parts appear only in mode 1, and then MonitorView re-lays out
     * its tiles.
     */
    private void enterFullScreen() {
        hideTitle();
        isFullScreen = true;
        monitorContainer.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
        headerLayout.setVisibility(View.GONE);
        footerLayout.setVisibility(View.GONE);
        viewPager.setVisibility(View.GONE);
        fullScreenOperateLayout.setVisibility(View.VISIBLE);
        restoreScreenIcon.setVisibility(View.VISIBLE);
        currentTimeLayout.setVisibility(View.GONE);
        timelineLayout.setVisibility(View.GONE);
        currentTimeLayout.setVisibility(View.GONE);
        // In full screen only the full-screen timeline and time text can show; the half-screen
        // ones stay hidden.
        fullTimelineLayout.setVisibility(displayMode == 1 ? View.VISIBLE : View.GONE);
        fullScreenTimeText.setVisibility(displayMode == 1 ? View.VISIBLE : View.GONE);

        monitorView.fullScreenView(displayCount, isFullScreen, splitCount);
    }

    /**
     * Reverses enterFullScreen. The header stays hidden in both modes, and the half-screen
     * timeline returns only in mode 1.
     */
    private void exitFullScreen() {
        showTitle();
        isFullScreen = false;
        headerLayout.setVisibility(View.GONE);
        footerLayout.setVisibility(View.VISIBLE);
        viewPager.setVisibility(View.VISIBLE);
        fullScreenOperateLayout.setVisibility(View.GONE);
        cutOneFourLayout.setVisibility(View.GONE);
        restoreScreenIcon.setVisibility(View.GONE);
        fullTimelineLayout.setVisibility(View.GONE);
        fullScreenTimeText.setVisibility(View.GONE);
        timelineLayout.setVisibility(displayMode == 1 ? View.VISIBLE : View.GONE);
        currentTimeLayout.setVisibility(displayMode == 1 ? View.VISIBLE : View.GONE);

        // 设置监控画面容器高度为device_img_h
        monitorContainer.getLayoutParams().height = (int) getResources().getDimension(R.dimen.device_img_h);

        monitorView.fullScreenView(displayCount, isFullScreen, splitCount);
    }

    @Override
    public void onChangeCurrentMonth(int year, int month) {
        isLoading = true;
        progressDialog = DialogUtils.showProgressDialog(context, getString(R.string.data_loading));
        queryRecordByMonth(year, month);
    }

    @SuppressLint({"NewApi", "ClickableViewAccessibility"})
    protected void initPlayerAndViews() {
        Bundle bundle = new Bundle();
        bundle.putString("DID", deviceId);
        bundle.putString("name", title);
        bundle.putString("username", username);
        bundle.putString("password", password);
        // The fragment gets the same login and the current channel as a string through its
        // arguments.
        bundle.putString("channel", String.valueOf(currentChannel));
        operateFragment = new DeviceOperateFragment();
        operateFragment.setArguments(bundle);
        fragments.add(operateFragment);
        pagerAdapter = new ChannelPagerAdapter(getSupportFragmentManager(), fragments);
        viewPager.setAdapter(pagerAdapter);
        // Starts the bit-rate timer and the 10-second connect window at the same moment.
        speedTimer = new Timer("timer_speed");
        speedTimer.schedule(task, 1000, 2000);
        lastSpeedTime = System.currentTimeMillis();
        // The receiver is registered before the info and capability requests go out, so their
        // replies reach statusReceiver.
        initDevice();
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            enterFullScreen();
            uiHandler.sendEmptyMessage(0);
        }
        initPlaybackTime();
        // Applies the default displayMode 0: timelines hidden, fragment controls shown.
        toggleTimelineVisibility(displayMode);
    }

    public class ChannelPagerAdapter extends FragmentPagerAdapter {

        private List<Fragment> pages = new ArrayList<>();

        public ChannelPagerAdapter(FragmentManager fm, List<Fragment> pages) {
            super(fm);
            // Keeps a reference to the caller's list, so fragments added later show up after
            // notifyDataSetChanged.
            this.pages = pages;
        }

        @Override
        public int getCount() {
            return pages.size();
        }

        @Override
        public Fragment getItem(int position) {
            return pages.get(position);
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes ViewPager treat every page as changed and rebuild it on
            // notifyDataSetChanged.
            return POSITION_NONE;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Order matters: views and tiles first, then the pager, timer and device requests, which
        // use those views. audioManager is set last, and only toggleAudio needs it.
        super.onCreate(savedInstanceState);
        context = this;
        setContentView(R.layout.activity_device_more);
        deviceId = getIntent().getStringExtra("DID");
        title = getIntent().getStringExtra("name");
        username = getIntent().getStringExtra("username");
        password = getIntent().getStringExtra("password");
        // May be null when FList has no entry; every mask check and getDevType use starts from
        // this object.
        deviceVO = FList.getInstance().getDeviceVOById(deviceId);

        initTitleView();
        initTitleAndViews();
        initPlayerAndViews();
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

    }

    @Override
    protected void onDestroy() {
        // Cancels the speed timer, unregisters the receiver if still registered, closes an open
        // MP4 for the current channel and detaches the activity and every tile from DevicesManage.
        super.onDestroy();
        if (speedTimer != null) {
            speedTimer.cancel();
        }
        if (isReceiverRegistered) {
            isReceiverRegistered = false;
            context.unregisterReceiver(statusReceiver);
        }

        if (isMp4Recording.length > currentChannel && isMp4Recording[currentChannel]) {
            stopMp4Record(currentChannel);
        }

        // Key 10000 is the activity's own listener, registered in createMonitors; each tile is
        // detached by its index up to displayCount.
        DevicesManage.getInstance().unregAVListener(deviceId, 10000, this);
        for (int i = 0; i < displayCount; i++) {
            Monitor monitor = (Monitor) monitorView.findView(14000, i);
            DevicesManage.getInstance().unregAVListener(deviceId, i, monitor);
            monitor.clearDraw();
        }
    }

    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
        isExiting = true;
        scheduleCloseStreams();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first back press is handled, not auto-repeats. The event is consumed, so the
        // activity finishes later, when the streams are closed or the close timer runs out.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            isExiting = true;
            isLoading = true;
            progressDialog = DialogUtils.showProgressDialog(context, getString(R.string.closing));
            scheduleCloseStreams();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * 广播接收者
     */
    public BroadcastReceiver statusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Any broadcast ends a pending loading dialog, whatever its action.
            if (isLoading) {
                isLoading = false;
                progressDialog.dismiss();
            }

            String action = intent.getAction();
            if (action.equals("com.welteren.gcd10000.TOO_MANY_CLIENT")) {
                String reportDeviceID = intent.getStringExtra("DID");
                // The same device filter is repeated per action: a reply is dropped only when this
                // page has an id and the reply carries a different one.
                if (!StringUtils.isEmpty(deviceId) && !deviceId.equals(reportDeviceID)) {
                    return;
                }
                Toast.makeShort(DeviceMoreActivity.this.context, DeviceMoreActivity.this.getString(R.string.too_many_client));
            } else if (action.equals("com.welteren.gcd10000.RET_AUTH")) {
                String reportDeviceID = intent.getStringExtra("DID");
                if (!StringUtils.isEmpty(deviceId) && !deviceId.equals(reportDeviceID)) {
                    return;
                }
                // A non-ok auth result only shows a toast; an ok result needs no further action
                // here.
                String result = intent.getStringExtra("result");
                if (!"ok".equals(result)) {
                    Toast.makeShort(DeviceMoreActivity.this.context, DeviceMoreActivity.this.getString(R.string.pwd_error));
                    return;
                }
            } else if (action.equals("com.welteren.gcd10000.RET_DEVICEINFO")) {
                String reportDeviceID = intent.getStringExtra("DID");
                if (!StringUtils.isEmpty(deviceId) && !deviceId.equals(reportDeviceID)) {
                    return;
                }
                // 获取设备通道信息
                int reportedCount = parseIndex(intent.getStringExtra("channel"));
                if (reportedCount < 0) {
                    return;
                }
                channelCount = reportedCount;
                // Rounds the channel count up to whole pages: with 6 channels and splitCount 4,
                // 6/4 = 1 plus 1 for the remainder gives 2 pages of 4, so displayCount 8 and
                // pageIndex 2.
                displayCount = (channelCount / splitCount + (channelCount % splitCount > 0 ? 1 : 0)) * splitCount;
                pageIndex = displayCount / splitCount;

                // The list is rebuilt for displayCount entries, so the padding tiles past
                // channelCount also get names such as Cam7 and Cam8.
                channels.clear();
                for (int i = 0; i < displayCount; i++) {
                    ChannelVO cvo = new ChannelVO(DeviceMoreActivity.this.deviceId, i, "Cam" + (i + 1));
                    channels.add(cvo);
                }
                // 创建监控窗口
                createMonitors();
                // createMonitors resizes all per-channel arrays before refreshChannelLayout opens
                // the visible page, which indexes them.
                refreshChannelLayout();
            } else if (action.equals("com.welteren.gcd10000.RET_DEVICECAP")) {
                // Only a "yes" sets hasAudio; any other value leaves it as it was, null at start.
                String enable = intent.getStringExtra("audio");
                if ("yes".equals(enable)) {
                    hasAudio = true;
                }
            } else if (action.equals("com.welteren.gcd10000.RET_OPENSTREAM")) {
                String reportDeviceID = intent.getStringExtra("DID");
                if (!StringUtils.isEmpty(deviceId) && !deviceId.equals(reportDeviceID)) {
                    return;
                }
                // A failed open marks the channel closed, replaces its bitmap with a placeholder
                // resource and saves that as the channel's snapshot file.
                boolean result = "ok".equals(intent.getStringExtra("result"));
                int channel = parseIndex(intent.getStringExtra("channel"));
                // Channel numbers outside the bitmaps array, which createMonitors sized to
                // displayCount, are dropped, and so are unparseable ones.
                if (channel < 0 || channel >= bitmaps.length) {
                    return;
                }
                Monitor monitor = (Monitor) monitorView.findView(14000, channel);
                if (result) {
                    channelOpenStates.put(channel, true);
                } else {
                    channelOpenStates.put(channel, false);
                    bitmaps[channel] = BitmapFactory.decodeResource(getResources(), R.drawable.info_backgound);
                    saveSnapshot(String.valueOf(channel), bitmaps[channel]);
                }
            } else if (action.equals("com.welteren.gcd10000.RET_CLOSESTREAM")) {
                String result = intent.getStringExtra("result");
                // On an ok close the current channel's 16000 view is shown again and the reported
                // channel is marked closed.
                if ("ok".equals(result)) {
                    String channel = intent.getStringExtra("channel");
                    View originView = monitorView.findView(16000, currentChannel);
                    originView.setVisibility(View.VISIBLE);
                    int closedChannel = parseIndex(channel);
                    if (closedChannel >= 0) {
                        channelOpenStates.put(closedChannel, false);
                    }
                }

                // Runs for every close reply, ok or not. Once exiting and no channel is marked
                // true, it stops the close timer, unregisters and finishes.
                if (isExiting && !channelOpenStates.containsValue(true)) {
                    if (closeStreamTimer != null) {
                        closeStreamTimer.cancel();
                    }
                    // 注销广播
                    if (isReceiverRegistered) {
                        isReceiverRegistered = false;
                        DeviceMoreActivity.this.context.unregisterReceiver(statusReceiver);
                    }
                    finish();
                }
            } else if ("com.welteren.gcd10000.RET_AUDIOSTART".equals(action)) {
                handleAudioStart(intent);
            } else if ("com.welteren.gcd10000.RET_AUDIOSTOP".equals(action)) {
                handleAudioStop(intent);
            } else if ("com.welteren.gcd10000.RET_GET_RECORDINFO_BY_MONTH".equals(action)) {
                // A failed reply returns before recordDays is cleared, so the previous month's
                // days stay in place.
                String result = intent.getStringExtra("result");
                if (isLoading) {
                    isLoading = false;
                    progressDialog.dismiss();
                }
                if (!"ok".equals(result)) {
                    return;
                }
                String queryResult = intent.getStringExtra("queryResult");
                recordDays.clear();
                if ("everyday".equals(queryResult)) {
                    // "everyday" means every day of calendarMonth has records; calendarMonth - 1
                    // converts to Calendar's 0-based month.
                    Calendar cal = Calendar.getInstance();
                    cal.set(Calendar.YEAR, calendarYear);
                    cal.set(Calendar.MONTH, calendarMonth - 1);
                    cal.set(Calendar.DAY_OF_MONTH, 1);// 设置为1号，回滚一天得到本月最后一天
                    // roll changes only the day field and wraps without touching the month, so day
                    // 1 rolled by -1 gives the month's last day, 28 for February of a non-leap
                    // year.
                    cal.roll(Calendar.DAY_OF_MONTH, -1);
                    int maxDate = cal.get(Calendar.DATE);
                    for (int i = 0; i < maxDate; i++) {
                        recordDays.add(String.format("%04d-%02d-%02d", calendarYear, calendarMonth, (i + 1)));
                    }
                } else {
                    // 每天一位，"1"表示当天有录像
                    for (int i = 0; i < queryResult.length(); i++) {
                        if ("1".equals(queryResult.substring(i, i + 1))) {
                            recordDays.add(String.format("%04d-%02d-%02d", calendarYear, calendarMonth, (i + 1)));
                        }
                    }

                }

                // The query can be sent before the dialog exists, as in onClick, so a missing
                // dialog simply skips the update.
                if (calendarDialog != null) {
                    calendarDialog.updateCalendarData(recordDays);
                }
                Log.e("DeviceMoreActivity", "RecordInfoByMonth:" + queryResult);
            } else if ("com.welteren.gcd10000.RET_GET_RECORDINFO_BY_DAY".equals(action)) {
                // 什么都不用处理
            } else if ("com.welteren.gcd10000.RET_PLAYBACK_START".equals(action)) {
                String result = intent.getStringExtra("result");
                if ("ok".equals(result)) {
                    isPlaying = true;
                }
            } else if ("com.welteren.gcd10000.RET_PLAYBACK_PAUSE".equals(action)) {
                String result = intent.getStringExtra("result");
                // Pause replies show a toast only while the page considers itself paused.
                if (!isPaused) {
                    return;
                }
                if ("ok".equals(result)) {
                    Toast.makeShort(DeviceMoreActivity.this.context, getString(R.string.pause));
                }
            } else if ("com.welteren.gcd10000.RET_PLAYBACK_SPEED".equals(action)) {
            } else if ("com.welteren.gcd10000.RET_PLAYBACK_MANAGE_CHANNEL".equals(action)) {
                // 什么都不用处理
            } else if ("com.welteren.gcd10000.RET_PLAYBACK_SEEK".equals(action)) {
                String result = intent.getStringExtra("result");
                if ("ok".equals(result)) {
                    // Compares the seek time with the end of the last record segment. At or past
                    // that end, playback is marked ended and the 16000 view hidden; otherwise a
                    // seek after an end closes playback and reopens the stream with
                    // playbackStartTime moved to the seek time.
                    if (!recordList.isEmpty() && !StringUtils.isEmpty(playbackSeekTime)) {
                        Date recordEndTime = DateUtils.parse(recordList.get(recordList.size() - 1).getEnd_time(), "yyyyMMdd HH:mm:ss");
                        Date selectedTime = DateUtils.parse(playbackSeekTime, "yyyyMMdd HH:mm:ss");
                        if (recordEndTime.getTime() <= selectedTime.getTime()) {
                            playbackEnded = true;
                            Toast.makeShort(DeviceMoreActivity.this.context, getString(R.string.playback_play_max));
                            View originView = monitorView.findView(16000, currentChannel);
                            originView.setVisibility(View.GONE);
                        } else {
                            if (playbackEnded) {
                                playbackEnded = false;
                                playbackStartTime = playbackSeekTime;
                                DevicesManage.getInstance().playbackClose(deviceId, currentChannel);
                                new Thread(new StreamOpenTask(deviceId, String.valueOf(currentChannel), String.valueOf(qualities[currentChannel]))).start();
                            }
                        }
                    }
                    // If playing and paused, an ok seek resumes by sending pause "false"; when not
                    // playing, the 16000 view is hidden.
                    if (isPlaying) {
                        if (isPaused) {
                            isPaused = false;
                            DevicesManage.getInstance().playbackPause(deviceId, "false");
                        }
                    } else {
                        View originView = monitorView.findView(16000, currentChannel);
                        originView.setVisibility(View.GONE);
                    }
                }
            } else if ("com.welteren.gcd10000.RET_PLAYBACK_CLOSE".equals(action)) {
                // isPlaying is always cleared; the activity finishes only when this close was part
                // of exiting.
                if (isPlaying) {
                    isPlaying = false;
                }
                if (!isExiting) {
                    return;
                }
                if (isLoading) {
                    isLoading = false;
                    progressDialog.dismiss();
                }
                if (closeStreamTimer != null) {
                    closeStreamTimer.cancel();
                }
                finish();
            }
        }
    };

    public void queryRecordByMonth(int year, int month) {
        // Stores year and month, since the reply's day flags carry neither. dayChanged is reset,
        // so the next timeline refresh treats the frame as same-day.
        dayChanged = 0; // 重置

        calendarYear = year;
        calendarMonth = month;
        // 查询录像信息
        DevicesManage.getInstance().getRecordinfoByMonth(deviceId, DialogUtils.getChannelKey(currentChannel), "all", String.valueOf(year), String.valueOf(month));
    }

    /**
     * 注册广播
     */
    public void registerStatusReceiver() {
        // The flag is set before registering. The permission argument restricts which senders can
        // deliver, and a null scheduler makes onReceive run on the main thread, so the handlers
        // touch views directly.
        isReceiverRegistered = true;
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.welteren.gcd10000.TOO_MANY_CLIENT");
        filter.addAction("com.welteren.gcd10000.RET_AUTH");
        filter.addAction("com.welteren.gcd10000.RET_DEVICEINFO");
        filter.addAction("com.welteren.gcd10000.RET_DEVICECAP");
        filter.addAction("com.welteren.gcd10000.RET_OPENSTREAM");
        filter.addAction("com.welteren.gcd10000.RET_CLOSESTREAM");
        filter.addAction("com.welteren.gcd10000.RET_AUDIOSTART");
        filter.addAction("com.welteren.gcd10000.RET_AUDIOSTOP");
        filter.addAction("com.welteren.gcd10000.RET_GET_RECORDINFO_BY_MONTH");
        filter.addAction("com.welteren.gcd10000.RET_GET_RECORDINFO_BY_DAY");
        filter.addAction("com.welteren.gcd10000.RET_PLAYBACK_PAUSE");
        filter.addAction("com.welteren.gcd10000.RET_PLAYBACK_CLOSE");
        filter.addAction("com.welteren.gcd10000.RET_PLAYBACK_MANAGE_CHANNEL");
        filter.addAction("com.welteren.gcd10000.RET_PLAYBACK_SEEK");
        filter.addAction("com.welteren.gcd10000.RET_PLAYBACK_SPEED");
        filter.addAction("com.welteren.gcd10000.RET_PLAYBACK_START");
        registerReceiver(statusReceiver, filter,
                getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
    }

    void initDevice() {
        // Registration comes first so the replies to the two requests below are not lost.
        registerStatusReceiver();
        DevicesManage.getInstance().getDeviceInfo(deviceId);
        DevicesManage.getInstance().getDeviceCap(deviceId);
    }

    /**
     * 定时关闭所有已打开的流，倒计时结束后关闭页面
     */
    private void scheduleCloseStreams() {
        // Ticks at once and then every 1000 ms. With closeCountdown 1, the first tick saves
        // snapshots and sends one close request; the second sees 0 and finishes the activity.
        closeStreamTimer = new Timer("more_close_stream_operate");
        closeStreamTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Post-decrement: 1 is compared before it drops to 0, so finishing waits for the
                // second tick.
                if (closeCountdown-- <= 0) {
                    if (isLoading) {
                        isLoading = false;
                        progressDialog.dismiss();
                    }
                    closeStreamTimer.cancel();
                    finish();
                    return;
                }
                Set<Map.Entry<Integer, Boolean>> set = channelOpenStates.entrySet();
                List<Integer> openList = new ArrayList<>();
                for (Map.Entry<Integer, Boolean> entry : set) {
                    Integer key = entry.getKey();
                    if (entry.getValue()) {
                        View originView = monitorView.findView(16000, key);
                        // 保存最后一帧画面
                        if (originView != null && originView.getVisibility() == View.GONE && yuvFrames[key] != null) {
                            bitmaps[key] = Monitor.convertBitmap(yuvFrames[key].getYuvDatas(), yuvFrames[key].getWidth(), yuvFrames[key].getHeight());
                            saveSnapshot(String.valueOf(key), bitmaps[key]);
                        }
                        openList.add(key);
                    }
                }
                // All open channels go out in one mask request; with channelCount 4 and channels 0
                // and 2 open the mask is "mask1010".
                DevicesManage.getInstance().closeVideoStream(deviceId, buildChannelMask(openList));
            }
        }, 0, 1000);
    }

    public void stopVideoRecord() {
        // Stops the animation and the DevicesManage recording, resets both record icons and clears
        // the current channel's flag. The MP4 file is closed by the next raw frame, which then
        // takes the stopMp4Record branch.
        if (recordAnimation != null && recordAnimation.isRunning()) {
            recordAnimation.stop();
        }
        DevicesManage.getInstance().stopRecord(deviceId);
        fullVideoIcon.setImageResource(R.drawable.full_video);
        if (operateFragment != null) {
            ImageView videoIcon = (ImageView) operateFragment.getView().findViewById(R.id.iv_album_video);
            AnimationDrawable animation = (AnimationDrawable) videoIcon.getDrawable();
            if (animation != null && animation.isRunning()) {
                animation.stop();
            }
            videoIcon.setImageResource(R.drawable.video_more_gray);
        }
        isVideoRecording[currentChannel] = false;
        Toast.makeShort(this, getString(R.string.cancel_video));
    }

    public void updateLayout(Boolean isLandscape) {
        // Both portrait and landscape go through updateVideoSize.
        updateVideoSize(isLandscape);
    }

    /**
     * 根据屏幕方向设置监控画面容器大小
     */
    private void updateVideoSize(Boolean isLandscape) {
        new DisplayMetrics();
        // Height excludes the status bar in both orientations; landscape uses the full width and
        // that height.
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        xWidth = displayMetrics.widthPixels;
        xHeight = displayMetrics.heightPixels - getStatusBarHeight();
        Log.e("my", "xWidth:" + xWidth + " xHeight:" + xHeight);
        if (!isLandscape) {
            // In portrait, integer math compares width/height with 1365/1024, about 1.33. A 1080
            // by 1776 area gives 622, so the height becomes device_img_h; only a wider ratio keeps
            // the full height with MATCH_PARENT width.
            if (xWidth * 1024 / xHeight > 1365) {
                xWidth = -1;
            } else {
                xHeight = (int) getResources().getDimension(R.dimen.device_img_h);
            }
        }
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) monitorContainer.getLayoutParams();
        layoutParams.width = xWidth;
        layoutParams.height = xHeight;
        monitorContainer.setLayoutParams(layoutParams);
    }

    /**
     * 更新清晰度弹出框参数
     */
    public void updateQualityPopup() {

        // Quality 6 selects the HD label and highlight, 1 the SD one, and any other value, 5 in
        // practice, the LD one. Then the open popup is closed.
        int model;
        int hdTextColor = R.color.text_color_white;
        int sdTextColor = R.color.text_color_white;
        int ldTextColor = R.color.text_color_white;

        if (6 == qualities[currentChannel]) {
            model = R.string.video_mode_hd;
            hdTextColor = R.color.radar_blue;
        } else if (1 == qualities[currentChannel]) {
            model = R.string.video_mode_sd;
            sdTextColor = R.color.radar_blue;
        } else {
            model = R.string.video_mode_ld;
            ldTextColor = R.color.radar_blue;
        }
        hdText.setTextColor(context.getResources().getColor(hdTextColor));
        sdText.setTextColor(context.getResources().getColor(sdTextColor));
        ldText.setTextColor(context.getResources().getColor(ldTextColor));

        videoControlButton.setText(model);
        if (qualityPopup != null && qualityPopup.isShowing()) {
            qualityPopup.dismiss();
            Log.i("dxspopwindow", "popwindow消失");
        }

    }

    /**
     * 禁音或开起声音
     */
    public void toggleAudio() {
        // Opening starts both the audio stream and the decoder and turns the speaker on; closing
        // stops both and turns it off. The icons are updated only when RET_AUDIOSTART or
        // RET_AUDIOSTOP arrives.
        boolean ok;

        // The length check covers a currentChannel beyond an array that createMonitors has just
        // reallocated.
        if (audioOpened.length > currentChannel && audioOpened[currentChannel]) {
            ok = false;
            audioOpened[currentChannel] = false;
            DevicesManage.getInstance().closeAudioStream(deviceId, String.valueOf(currentChannel));
            DevicesManage.getInstance().closeAudioDecode(deviceId);
        } else {
            ok = true;
            audioOpened[currentChannel] = true;
            player.setChannel(String.valueOf(currentChannel));
            DevicesManage.getInstance().openAudioStream(deviceId, String.valueOf(currentChannel));
            DevicesManage.getInstance().openAudioDecode(deviceId);
        }
        audioManager.setSpeakerphoneOn(ok);
    }

    /**
     * 关闭已打开的显示通道流，并重新开启当前页的流
     */
    public void closeStaleStreams() {
        // Closes every open channel below displayCount, then refreshChannelLayout reopens the page
        // that holds currentChannel. It uses a local list, not the closeChannelList field.
        List<Integer> closeChannelList = new ArrayList<>();
        Set<Map.Entry<Integer, Boolean>> set = channelOpenStates.entrySet();
        // 支持掩码的，一次关闭所有已打开的流
        if (deviceVO != null && deviceVO.getIsOpenMask() != null && deviceVO.getIsOpenMask()) {
            for (Map.Entry<Integer, Boolean> entry : set) {
                Integer key = entry.getKey();
                Boolean value = entry.getValue();
                if (key < displayCount && value) {
                    closeChannelList.add(key);
                }
            }
            DevicesManage.getInstance().closeVideoStream(deviceId, buildChannelMask(closeChannelList));
            refreshChannelLayout();
            return;
        }

        // 不支持掩码的，那么要逐个关闭通道流。
        for (Map.Entry<Integer, Boolean> entry : set) {
            Integer key = entry.getKey();
            Boolean value = entry.getValue();
            if (key < displayCount && value) {
                DevicesManage.getInstance().closeVideoStream(deviceId, key.toString());
            }
        }
        refreshChannelLayout();
    }

    /**
     * 显示通道加载组件
     */
    public void showChannelLoading() {
        // Shows the current channel's 16000 view; setVideoQuality calls this before each quality
        // change.
        View originView = monitorView.findView(16000, currentChannel);
        originView.setVisibility(View.VISIBLE);
    }

    @SuppressLint("NewApi")
    public void onChannelSelected(int channel) {
        // Highlights the tile, refreshes the operate fragment if it is visible and tells the
        // channel listener the new channel as a string.
        monitorView.isSelectedChannel(channel, splitCount);
        if (operateFragment != null && operateFragment.isVisible()) {
            operateFragment.refresh();
        }
        if (channelOperateListener != null) {
            channelOperateListener.onChannelChanged(String.valueOf(channel));
        }
    }

    /**
     * 截图
     */
    public void captureScreenshot() {
        // The JPEG is built from the latest YUV frame, not the drawn bitmap, and named
        // deviceId_millis_channel.jpg. If no frame has arrived, the null frame throws, the catch
        // logs it and no success toast appears.
        try {
            String fullPath = ConstantsCore.SCREENSHOT_DIR;
            PublicFunction.createPath(fullPath);
            String fileName = deviceId + "_" + System.currentTimeMillis() + "_" + currentChannel + ".jpg";
            // 直接使用yuv绘图
            bitmaps[currentChannel] = Monitor.convertBitmap(yuvFrames[currentChannel].getYuvDatas(), yuvFrames[currentChannel].getWidth(), yuvFrames[currentChannel].getHeight());
            saveBitmap(bitmaps[currentChannel], fullPath, fileName);
            // The capture is also added to the file records with the device type; this needs
            // deviceVO to be set.
            FileRecordHelper.addFileRecord(DeviceMoreActivity.this, new FileVO(deviceId, fullPath + fileName, deviceVO.getDevType()));
            Toast.makeShort(this, R.string.capture_success);
        } catch (Exception e) {
            Log.e("DeviceOperateMoreFragment", e.toString(), e);
        }
    }

    /**
     * Index 0 goes to the previous page and 1 to the next. The target is computed as a page number
     * and then multiplied by splitCount to get that page's first channel.
     */
    public void switchPage(int index) {
        int targetChannel;
        switch (index) {
            case 0:
                // With currentChannel 5 and splitCount 4: previous gives page 0, so channel 0;
                // next gives page 2, which is not below pageIndex 2, so nothing happens.
                targetChannel = currentChannel / splitCount - 1;
                if (targetChannel < 0) { // 不能向上翻页
                    return;
                }
                break;
            case 1:
                targetChannel = currentChannel / splitCount + 1;
                if (targetChannel >= pageIndex) { // 不能向下翻页
                    return;
                }
                break;
            default:
                return;
        }

        targetChannel *= splitCount;

        currentChannel = targetChannel;
        onChannelSelected(currentChannel);

        // The grid is redrawn for the new page before closeStaleStreams closes all open streams
        // and opens the new page.
        monitorView.viewMore(currentChannel, displayCount, true, splitCount);

        closeStaleStreams();
    }

    /**
     * Single-tile stepping: index 0 goes back one channel and 1 forward one. At either end the
     * channel is clamped and nothing else happens.
     */
    public void switchChannel(int index) {
        String qua;
        switch (index) {
            case 0:
                if (--currentChannel < 0) {
                    currentChannel = 0;
                    return;
                }
                // Within a page only the new channel's stream is opened, with quality "0".
                // Stepping back from 4 to 3 with splitCount 4 gives (3+1)%4 == 0, a page boundary,
                // so every stream is closed and the new page is reopened.
                if ((currentChannel + 1) % splitCount != 0) {
                    qua = String.valueOf(0);
                    DevicesManage.getInstance().openVideoStream(deviceId, String.valueOf(currentChannel), qua, null);
                } else {
                    closeStaleStreams();
                }
                break;
            case 1:
                if (++currentChannel >= displayCount) {
                    currentChannel = displayCount - 1;
                    return;
                }
                // Forward stepping checks the boundary at the new channel instead: going from 3 to
                // 4 gives 4%4 == 0.
                if (currentChannel % splitCount != 0) {
                    qua = String.valueOf(0);
                    DevicesManage.getInstance().openVideoStream(deviceId, String.valueOf(currentChannel), qua, null);
                } else {
                    closeStaleStreams();
                }
                break;
            default:
                return;
        }

        onChannelSelected(currentChannel);

        // showSingleChannelMode then closes the other streams of the page, leaving only the
        // current one.
        showSingleChannelMode(true);
    }

    protected void initTitleAndViews() {
        showLeftOpreate();
        tv_page_title.setText(title);
        hideRightOperate();
        left_operate.setOnClickListener(this);
        tv_title_line.setVisibility(View.GONE);

        headerLayout = (LinearLayout) findViewById(R.id.ll_monitor_header);
        footerLayout = (LinearLayout) findViewById(R.id.ll_monitor_footer);
        fullScreenOperateLayout = (LinearLayout) findViewById(R.id.ll_full_screen_operate);
        // 全屏切换屏幕
        restoreScreenIcon = (ImageView) findViewById(R.id.iv_restore_screen);

        // 半屏截图
        cutIcon = (ImageView) findViewById(R.id.iv_operate_cut);
        // The half-screen capture button stays hidden; capturing is only offered in full screen.
        cutIcon.setVisibility(View.GONE);

        // 全屏截图
        fullCutIcon = (ImageView) findViewById(R.id.iv_full_cut_img);
        // 全屏视频
        fullVideoIcon = (ImageView) findViewById(R.id.iv_full_video);
        // 半屏声音操作
        audioIcon = (ImageView) findViewById(R.id.iv_monitor);
        // 全屏声音操作
        audioIconFull = (ImageView) findViewById(R.id.iv_monitor_full);
        fullCutIcon.setOnClickListener(this);
        fullVideoIcon.setOnClickListener(this);

        audioIcon.setOnClickListener(this);
        audioIconFull.setOnClickListener(this);

        // 半屏1路、4路、9路
        oneChannelIcon = (ImageView) findViewById(R.id.iv_one_channel);
        fourChannelIcon = (ImageView) findViewById(R.id.iv_four_channel);
        nineChannelIcon = (ImageView) findViewById(R.id.iv_nine_channel);
        oneChannelIcon.setOnClickListener(this);
        fourChannelIcon.setOnClickListener(this);
        nineChannelIcon.setOnClickListener(this);
        // 当前通道信息指示
        channelIndicator = (TextView) findViewById(R.id.tv_current_channel);
        // 添加Fragment容器视图
        viewPager = (ViewPager) findViewById(R.id.vp_frag_container);
        // 网速
        fullNetSpeedText = (TextView) findViewById(R.id.text_full_net_speed);
        netSpeedText = (TextView) findViewById(R.id.text_net_speed);
        fullNetSpeedText.setVisibility(View.GONE);
        // 全屏
        fullScreenIcon = (ImageView) findViewById(R.id.iv_full_screen);
        fullScreenIcon.setOnClickListener(this);
        restoreScreenIcon.setOnClickListener(this);
        // 全屏下1、4、9路
        cutOneFourLayout = (LinearLayout) findViewById(R.id.ll_cut_one_four_screen);
        oneChannelScreenIcon = (ImageView) findViewById(R.id.iv_one_channel_screen);
        fourChannelScreenIcon = (ImageView) findViewById(R.id.iv_four_channel_screen);
        nineChannelScreenIcon = (ImageView) findViewById(R.id.iv_nine_channel_screen);
        oneChannelScreenIcon.setOnClickListener(this);
        fourChannelScreenIcon.setOnClickListener(this);
        nineChannelScreenIcon.setOnClickListener(this);

        // 视频质量选择按鈕
        videoControlButton = (Button) findViewById(R.id.btn_monitor_l_video_control);
        // The popup must exist before the button's click can show it.
        initQualityPopup();
        videoControlButton.setOnClickListener(this);

        // 手势
        gestureDetector = new GestureDetector(this, gestureListener);

        monitorContainer = (LinearLayout) findViewById(R.id.ll_monitor_content);

        // The initial tiles use the default count of 4; RET_DEVICEINFO rebuilds them with the real
        // count.
        for (int i = 0; i < displayCount; i++) {
            ChannelVO cvo = new ChannelVO(deviceId, i, "Cam" + (i + 1));
            channels.add(cvo);
        }

        // createMonitors needs monitorContainer and fourChannelIcon, which are found above.
        createMonitors();

        // The timeline views found here are used by initPlaybackTime, which runs later from
        // initPlayerAndViews.
        bindViews();
    }

    private void bindViews() {
        // 当前时间区域
        currentTimeLayout = (LinearLayout) findViewById(R.id.ll_curtime_operation);
        // 时间轴区域
        timelineLayout = (RelativeLayout) findViewById(R.id.rl_timelist_operation);
        fullTimelineLayout = (RelativeLayout) findViewById(R.id.rl_timelist_operation_full);
        fullScreenTimeText = (TextView) findViewById(R.id.tv_fullscreen_time);
        playbackTimeText = (TextView) findViewById(R.id.tv_playback_time);
        timeLineView = (TimeView) findViewById(R.id.timeLineView);
        fullTimeLineView = (TimeView) findViewById(R.id.timeLineView_full);
        timeLineView.setTimeViewInterface(this);
        // Only the full-screen timeline gets a white colour.
        fullTimeLineView.setTimeViewInterface(this, this.getResources().getColor(R.color.white));
        playbackTimeText.setOnClickListener(this);
    }

    @SuppressLint("ClickableViewAccessibility")
    private void bindTouchListeners(Monitor... monitors) {
        for (Monitor m : monitors) {
            // Zoom is turned off so the gestures here get every touch.
            m.support_zoom = false;
            m.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // While the current channel records, touches are swallowed and the channel
                    // cannot change.
                    if (isVideoRecording.length > currentChannel && isVideoRecording[currentChannel]) {
                        Toast.makeShort(context, getString(R.string.videoing_cut_channel));
                        return true;
                    }
                    Monitor monitor = (Monitor) v;
                    int channel = monitor.getMchannel();
                    if (channel != currentChannel) {
                        Log.e("DeviceMoreActivity", "lastChannel1=true");
                        lastChannelFlag = true;
                        currentChannel = channel;
                    }
                    if (audioOpened[currentChannel]) {
                        audioIcon.setSelected(true);
                        audioIconFull.setSelected(true);
                    } else {
                        audioIcon.setSelected(false);
                        audioIconFull.setSelected(false);
                    }

                    // The detector's result is returned, so the tile keeps receiving the rest of
                    // the gesture.
                    return gestureDetector.onTouchEvent(event);
                }
            });
        }
    }

    /**
     * Reads the platform status_bar_height dimension; when that resource is missing, the height is
     * 0.
     */
    private int getStatusBarHeight() {
        int result = 0;
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    private void applyLayout(Boolean isLandscape) {
        updateLayout(isLandscape);
    }

    /**
     * 刷新通道组件
     */
    private void refreshChannelLayout() {
        // Page of currentChannel and page count: currentChannel 5, splitCount 4 and displayCount 8
        // give the indicator "2/2".
        int currentViewCount = currentChannel / splitCount;
        pageIndex = displayCount / splitCount;

        channelIndicator.setText((currentViewCount + 1) + "/" + pageIndex);
        if (operateFragment != null) {
            operateFragment.updateChannelIndicator((currentViewCount + 1) + "/" + pageIndex);
        }

        // 支持掩码
        if (deviceVO != null && deviceVO.getIsOpenMask() != null && deviceVO.getIsOpenMask()) {
            // Mask devices: the real channels of the page are marked false and opened in one
            // request with quality "0". Padding slots at or past channelCount are skipped.
            List<Integer> openChannelList = new ArrayList<>();

            int fromIndex = currentViewCount * splitCount;
            int toIndex = splitCount * (currentViewCount + 1);
            for (int i = fromIndex; i < toIndex; i++) {
                if (i < channelCount) {
                    openChannelList.add(i);
                    channelOpenStates.put(i, false);
                }
            }

            // Opens run on new threads so DevicesManage calls do not run in the caller's thread.
            new Thread(new StreamOpenTask(deviceId, buildChannelMask(openChannelList), String.valueOf(0))).start();
            return;
        }

        // 开启流
        for (int i = currentViewCount * splitCount; i < splitCount * (currentViewCount + 1); i++) {
            // Other devices: each real channel of the page is marked false and opened with its own
            // qualities entry, 1 after createMonitors.
            if (i < channelCount) {
                channelOpenStates.put(i, false);
                new Thread(new StreamOpenTask(deviceId, String.valueOf(i), String.valueOf(qualities[i]))).start();
            }
        }
    }

    /**
     * Builds "mask" followed by one digit per real channel: channelCount 6 and channels 4 and 5
     * give "mask000011". Channels at or past channelCount never appear.
     */
    private String buildChannelMask(List<Integer> openChannelList) {
        StringBuffer sb = new StringBuffer();
        sb.append("mask");
        for (int j = 0; j < channelCount; j++) {
            sb.append(openChannelList.contains(j) ? "1" : "0");
        }
        return sb.toString();
    }

    /**
     * 保存图片
     */
    public void saveBitmap(Bitmap bitmap, String fullPath, String fileName) {
        // A null bitmap is skipped; otherwise PublicFunction saves it under the given folder and
        // name.
        if (bitmap == null) {
            return;
        }
        PublicFunction.saveImageToGallery(this, bitmap, fullPath, fileName);
    }

    /**
     * 保存图片
     */
    public void saveSnapshot(String name, Bitmap bitmap) {
        // The file is named deviceId plus "_" and the name, so channel 2 gives deviceId_2.jpg; an
        // empty name gives deviceId.jpg.
        if (!StringUtils.isEmpty(name)) {
            name = "_" + name;
        }

        // The folder is created even when the bitmap is null and nothing is written.
        PublicFunction.createPath(ConstantsCore.SCREENSHOT_DIR);
        if (bitmap == null) {
            return;
        }
        PublicFunction.saveImageToGallery(this, bitmap, ConstantsCore.SCREENSHOT_DIR, deviceId + name + ".jpg");
    }

    /**
     * Without imageQuality the bare number, such as "6", is sent. With it, the value goes into the
     * video part, the object becomes JSON, "result" is removed and "channel" added.
     */
    public void setVideoQuality(int quality, int channel) {
        String videoJson = String.valueOf(quality);
        if (imageQuality != null) {
            ImageQualityVO.VideoVO videoVO = imageQuality.getVideo();
            videoVO.setQuality(videoJson);
            imageQuality.setVideo(videoVO);
            videoJson = FieldUtils.convertObject(imageQuality);
            try {
                JSONObject videoInfo = new JSONObject(videoJson);
                videoInfo.remove("result");
                videoInfo.accumulate("channel", String.valueOf(channel));
                videoJson = videoInfo.toString();
            } catch (Exception e) {
                Log.e("DeviceOperat", e.toString(), e);
            }
        }
        // Shows the current channel's 16000 view until frames arrive again.
        showChannelLoading();
        DevicesManage.getInstance().setDeviceImageQuality(deviceId, channel, videoJson);
    }

    // 更新通道位图帧
    class BitmapFrameTask implements Runnable {
        private int channel;
        private Bitmap bitmap;

        public BitmapFrameTask(int channel, Bitmap bitmap) {
            this.channel = channel;
            this.bitmap = bitmap;
        }

        @SuppressLint("NewApi")
        @Override
        public void run() {
            // Runs on the main thread through uiHandler: it stores the bitmap and hides the
            // channel's 15000 and 16000 views.
            bitmaps[channel] = bitmap;
            View view = monitorView.findView(15000, channel);
            View originView = monitorView.findView(16000, channel);
            view.setVisibility(View.GONE);
            originView.setVisibility(View.GONE);
        }
    }

    /**
     * 创建监控画面
     */
    @SuppressLint({"ClickableViewAccessibility", "InflateParams"})
    public void createMonitors() {
        // Recomputes displayCount for the current splitCount: 4 channels with splitCount 9 give 0
        // + 1 pages, so 9 tiles.
        displayCount = (channelCount / splitCount + (channelCount % splitCount > 0 ? 1 : 0)) * splitCount;
        // Old tiles are removed and detached before new ones are built, so DevicesManage does not
        // keep feeding discarded views.
        releaseMonitors();

        // Every per-channel array is reallocated at displayCount size, so qualities, recording and
        // audio flags, bitmaps and YUV frames from before are dropped.
        qualities = new int[displayCount];
        isVideoRecording = new boolean[displayCount];
        isMp4Recording = new boolean[displayCount];
        audioOpened = new boolean[displayCount];
        audioChannelOpened = new boolean[displayCount];
        bitmaps = new Bitmap[displayCount];
        yuvFrames = new YuvVO[displayCount];
        // A fresh MonitorView replaces the old one, and any findView lookup afterwards refers to
        // the new tiles.
        monitorView = new MonitorView(this);
        monitors = monitorView.createFourMonitor(monitorContainer, channels, currentChannel, displayCount, splitCount);
        bindTouchListeners(monitors.toArray(new Monitor[0]));

        // 注册监听器
        DevicesManage.getInstance().regAVListener(deviceId, 10000, this);
        // Each tile starts at quality 1, the SD label, and is registered for frames under its
        // index.
        for (int i = 0; i < monitors.size(); i++) {
            this.qualities[i] = 1;
            DevicesManage.getInstance().regAVListener(deviceId, i, monitors.get(i));
        }
        // The grid starts selected on the four-tile icon, whatever splitCount is;
        // showFourChannelMode corrects it afterwards.
        fourChannelIcon.setSelected(true);

        // New tiles need the full-screen layout applied again when it is active.
        if (isFullScreen) {
            enterFullScreen();
        }
    }

    /**
     * 初始化视频质量弹出选框
     */
    @SuppressLint("InflateParams")
    void initQualityPopup() {
        // The popup layout is inflated once; its three labels share this activity's click handler.
        View popView = LayoutInflater.from(context).inflate(R.layout.popwindow_monitor_videocontrol, null, false);
        qualityPopup = new PopupWindow(popView);
        // A colour of 0 gives a fully transparent background.
        qualityPopup.setBackgroundDrawable(new PaintDrawable(0));
        qualityPopup.setAnimationStyle(R.style.popdown_up);
        hdText = (TextView) popView.findViewById(R.id.tx_video_model_hd);
        sdText = (TextView) popView.findViewById(R.id.tx_video_model_sd);
        ldText = (TextView) popView.findViewById(R.id.tx_video_model_ld);
        popView.findViewById(R.id.v_model_ld_line).setVisibility(View.VISIBLE);
        ldText.setVisibility(View.VISIBLE);
        hdText.setOnClickListener(this);
        sdText.setOnClickListener(this);
        ldText.setOnClickListener(this);
    }

    /**
     * 显示视频质量弹出选框
     */
    void showQualityPopup(View v, int x, int y) {
        // Sizes the popup from the button: a 100 by 40 button gives a 150 by 120 popup whose top
        // sits 120 pixels above y, so it opens above the button.
        int width = v.getMeasuredWidth();
        int heigth = v.getMeasuredHeight();
        qualityPopup.setWidth(width * 3 / 2);
        qualityPopup.setHeight(heigth * 3);
        qualityPopup.showAtLocation(v, Gravity.NO_GRAVITY, x, y - qualityPopup.getHeight());
        // 使其聚焦
        qualityPopup.setFocusable(true);
        // Focus and outside touch are set after showing, and update applies them to the visible
        // popup.
        qualityPopup.setOutsideTouchable(true);
        // 刷新状态
        qualityPopup.update();
    }

    /**
     * 显示时间轴
     *
     * @param displayMode
     *            1表示显示时间轴，其他表示不显示
     */
    private void toggleTimelineVisibility(int displayMode) {
        // Mode 1 shows the half-screen timeline and hides the fragment's operate bar. The
        // full-screen timeline parts stay hidden here, since enterFullScreen shows them.
        if (displayMode == 1) {
            timelineLayout.setVisibility(View.VISIBLE);
            currentTimeLayout.setVisibility(View.VISIBLE);
            fullTimelineLayout.setVisibility(View.GONE);
            fullScreenTimeText.setVisibility(View.GONE);

            if (operateFragment != null) {
                if (operateFragment.operateLayout != null) {
                    operateFragment.operateLayout.setVisibility(View.GONE);
                }
            }
        } else {
            timelineLayout.setVisibility(View.GONE);
            fullTimelineLayout.setVisibility(View.GONE);
            fullScreenTimeText.setVisibility(View.GONE);
            currentTimeLayout.setVisibility(View.GONE);
            if (operateFragment != null) {
                if (operateFragment.operateLayout != null) {
                    operateFragment.operateLayout.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Returns the device's total received kilobytes, or 0 when per-app counting reports
     * UNSUPPORTED; the caller ignores the result.
     */
    private long getTotalTrafficKb() {
        int uid = getApplicationInfo().uid;
        if (TrafficStats.getUidRxBytes(uid) == TrafficStats.UNSUPPORTED) {
            return 0;
        } else {
            return TrafficStats.getTotalRxBytes() / 1024;
        }
    }

    private void sendSpeedMessage() {
        // The send time goes in obj, so the 101 case can measure the 10 000 ms connect window
        // against it.
        Message msg = messageHandler.obtainMessage();
        msg.what = 101;
        msg.obj = System.currentTimeMillis();
        messageHandler.sendMessage(msg);
    }

    private void updateSpeedDisplay() {
        // Each tile's codeRate is sent as text and then reset, so a label shows what was counted
        // during the last 2000 ms period.
        for (int i = 0; i < monitors.size(); i++) {
            Monitor monitor = monitors.get(i);
            Boolean openState = channelOpenStates.get(i);
            Message msg = new Message();
            msg.what = 100;
            msg.obj = String.valueOf(monitor.codeRate) + " KB/s";
            msg.arg1 = i;
            messageHandler.sendMessage(msg);
            monitor.codeRate = 0;
        }
    }

    @Override
    public void updateAVInfo(String did, int channel, int codeInfo, int errCode, String strInfo) {
        // AV status reports are only logged.
        Log.e("DeviceMoreActivity", "DID:" + did + ",codeInfo:" + codeInfo + ",errCode:" + errCode + ",strInfo:" + strInfo);
    }

    @Override
    public void updateMoreVFrame(String did, int channel, Bitmap bmp) {
        // A frame for a channel still marked false flips it to true, which the connect check and
        // the onClick guards read.
        if (!StringUtils.isEmpty(channelOpenStates.get(channel)) && !channelOpenStates.get(channel)) {
            channelOpenStates.put(channel, true);
        }
        // The bitmap is handed to the main thread and applied there by BitmapFrameTask.
        uiHandler.post(new BitmapFrameTask(channel, bmp));
    }

    class YuvFrameTask implements Runnable {
        private int channel;
        private YuvVO yuvFrame;

        public YuvFrameTask(int channel, YuvVO yuvFrame) {
            this.channel = channel;
            this.yuvFrame = yuvFrame;
        }

        @SuppressLint("NewApi")
        @Override
        public void run() {
            // The length check guards against arrays that createMonitors reallocated after the
            // frame was posted.
            if (yuvFrames.length > channel)
                yuvFrames[channel] = yuvFrame;
            // The latest YUV frame feeds captureScreenshot and the exit snapshot, and any arriving
            // frame marks playback as running.
            isPlaying = true;
            View view = monitorView.findView(15000, channel);

            View originView = monitorView.findView(16000, channel);
            // The overlays are hidden only when the tile's 16000 view exists.
            if (originView != null) {
                view.setVisibility(View.GONE);
                originView.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void updateMoreDataAVInfoDate(String did, int channel, int timestamp, byte m) {
        // Frame timestamps move the timeline only in mode 1.
        if (displayMode == 0) {
            return;
        }

        Calendar cal = Calendar.getInstance();
        // Raw offsets below two hours get one hour added: UTC+1, 3 600 000 ms, becomes 7 200 000,
        // while UTC+8 stays. The offset is subtracted from the timestamp before the local date is
        // read.
        int offset = cal.getTimeZone().getRawOffset();
        if (offset / 1000 / 60 / 60 < 2) {
            offset += 60 * 60 * 1000;
        }
        cal.setTimeInMillis(timestamp * 1000L - offset);
        int newYear = cal.get(Calendar.YEAR);
        int newMonth = cal.get(Calendar.MONTH) + 1;
        int newDay = cal.get(Calendar.DATE);
        int newHour = cal.get(Calendar.HOUR_OF_DAY);
        int newMinute = cal.get(Calendar.MINUTE);
        int newSecond = cal.get(Calendar.SECOND);

        // 摄像机跨天刷新为当天第一帧的视频时间
        dayChanged = Math.abs(newDay - selectedDay) == 1 ? -1 : 0;

        // 判断此时收到的帧是否与当前时间轴是同一天
        if (selectedYear != 0 && selectedMonth != 0 && selectedDay != 0 && (Math.abs(newYear - selectedYear) != 0 || Math.abs(newMonth - selectedMonth) != 0
                || Math.abs(newDay - selectedDay) > 0)) {
            // dayChanged is set just above: -1 when the frame's day is one away from the selected
            // day, such as 10 and 11, otherwise 0, so 31 and 1 give 0. Frames from another date
            // then return here.
            return;
        }

        // 拖动时间轴后的倒计时内不刷新时间轴
        if (hideCountdown > 0) {
            // Skipped while hideCountdown runs, so a drag or seek is not overwritten by older
            // frame times.
            return;
        }

        // Only the fields change here; the views are updated on the main thread by timeUpdateTask.
        playbackHour = newHour;
        playbackMinute = newMinute;
        playbackSecond = newSecond;
        uiHandler.post(timeUpdateTask);
    }

    @Override
    public void updateMoreDataAVInfo(String did, int channel, byte[] frameData, int frameSize, int type, int width, int height, int frameParam, int timeStamp) {

        // Raw frames go into the MP4 while recording is requested; otherwise any open MP4 for the
        // channel is closed.
        if (isVideoRecording.length > channel && isVideoRecording[channel]) {
            writeMp4Frame(channel, frameData, frameSize, type, width, height);
        } else {
            stopMp4Record(channel);
        }
    }

    private void stopMp4Record(int channel) {
        // mp4close takes no channel argument, and only the channel's flag is cleared.
        if (isMp4Recording.length > channel && isMp4Recording[channel]) {
            AppCameraShooting.mp4close();
            isMp4Recording[channel] = false;
        }
    }

    @SuppressLint("SimpleDateFormat")
    private void writeMp4Frame(int channel, byte[] frameData, int frameSize, int type, int width, int height) {
        // Type 1 counts as a key frame. Frames before the first key frame are dropped: types 0, 0,
        // 1, 0 open the file at the third frame and write the third and fourth.
        int key = type == 1 ? 1 : 0;// 是否关键帧
        if (isMp4Recording[channel] || type == 1) {
            if (!isMp4Recording[channel]) {
                Date date = new Date();
                SimpleDateFormat formatter = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss_SSS");
                String datesString = formatter.format(date);
                PublicFunction.createPath(ConstantsCore.SCREENSHOT_DIR);
                // The name uses the 0-based channel, so channel 0 gives mov_<time>_Cam0.mp4, with
                // time as yyyy_MM_dd_HH_mm_ss_SSS.
                String recordName = "mov_" + datesString + "_" + "Cam" + channel + ".mp4";
                recordFilePath = DialogUtils.getRecordDir(context, deviceId) + recordName;
                int flag = 1;
                int frame_rate = 90000;
                AppCameraShooting.mp4init(recordFilePath, flag, width, height, frame_rate, 1);

                // The file is recorded when it is opened, before any frame is written.
                FileRecordHelper.addFileRecord(context, new FileVO(deviceId, recordFilePath, deviceVO.getDevType()));
            }
            isMp4Recording[channel] = true;
            Log.e("DeviceMoreActivity", "nAVDataSize=" + frameSize);
            AppCameraShooting.mp4packVideo(frameData, frameSize, key);
        }
    }

    @Override
    public void updateMoreYUVFrame(String did, int channel, byte[] yuv, int width, int height, int timeStamp, String frameInfo2) {
        // Same open-state flip as updateMoreVFrame, then the YUV frame is stored on the main
        // thread.
        if (!StringUtils.isEmpty(channelOpenStates.get(channel)) && !channelOpenStates.get(channel)) {
            channelOpenStates.put(channel, true);
        }
        uiHandler.post(new YuvFrameTask(channel, new YuvVO(yuv, width, height)));
    }

    /**
     * 处理点击事件
     */
    @SuppressLint("SourceLockedOrientationActivity")
    @Override
    public void onClick(View view) {
        // One fast-click check covers every button here.
        if (DialogUtils.isFastClick()) {
            return;
        }

        int vid = view.getId();
        if (vid == R.id.tv_playback_time) {
            // 弹出日期时间选择框
            queryRecordByMonth(selectedYear, selectedMonth);
            // The month query is sent first; its reply fills the dialog if it arrives after the
            // dialog is created.
            calendarDialog = new SelectCalendarDialog(this);
            calendarDialog.setSoftCalendarEvent(this);
            calendarDialog.setData(selectedYear, selectedMonth, selectedDay);
            calendarDialog.showDialog();
            return;
        }

        if (vid == R.id.iv_full_screen) {
            // Only the orientation is requested; the layout switch happens in
            // onConfigurationChanged.
            DeviceMoreActivity.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            return;
        } else if (vid == R.id.iv_restore_screen){
            DeviceMoreActivity.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            return;
        }

        // opened is null for a channel never put in channelOpenStates; the guards below treat that
        // like closed.
        int channel = currentChannel;
        Boolean opened = channelOpenStates.get(channel);
        int[] pos = new int[2];

        if (vid == R.id.tx_video_model_hd) {
            // Quality cannot change while the channel records.
            if (isVideoRecording.length > currentChannel && isVideoRecording.length > channel && isVideoRecording[channel]) {
                Toast.makeShort(context, getString(R.string.videoing_no_quality));
                return;
            }
            // Any other channel from 0 to the end of the current page that is at 6 drops to 5, and
            // the selected channel is set to 6, so only it keeps HD there.
            int showIndex = channel / splitCount;
            int from = showIndex * 0;
            int to = splitCount * (showIndex + 1);

            for (int i = from; i < to; i++) {
                // 只保留当前通道为高清，其他改为较低的值
                if (i != channel && qualities[i] == 6) {
                    qualities[i] = 5;
                    setVideoQuality(qualities[i], i);
                }
            }
            qualities[channel] = 6;
            setVideoQuality(qualities[channel], channel);
            updateQualityPopup();
        } else if (vid == R.id.tx_video_model_sd) {
            if (isVideoRecording.length > currentChannel && isVideoRecording.length > channel && isVideoRecording[channel]) {
                Toast.makeShort(context, getString(R.string.videoing_no_quality));
                return;
            }
            // SD is stored as 1 and LD as 5; each change is sent at once and the popup refreshed.
            qualities[channel] = 1;
            setVideoQuality(qualities[channel], channel);
            updateQualityPopup();
        } else if (vid == R.id.tx_video_model_ld) {
            if (isVideoRecording.length > currentChannel && isVideoRecording.length > channel && isVideoRecording[channel]) {
                Toast.makeShort(context, getString(R.string.videoing_no_quality));
                return;
            }
            qualities[channel] = 5;
            setVideoQuality(qualities[channel], channel);
            updateQualityPopup();
        } else if (vid == R.id.btn_monitor_l_video_control) {
            // The popup opens only for an open channel; a second tap closes it. Its x is moved 25
            // pixels left of the button.
            if (!StringUtils.isEmpty(opened) && opened) {
                view.getLocationOnScreen(pos);
                if (qualityPopup != null && !qualityPopup.isShowing()) {
                    pos[0] = pos[0] - 25;
                    showQualityPopup(view, pos[0], pos[1]);
                } else {
                    qualityPopup.dismiss();
                }
            } else {
                Toast.makeShort(context, R.string.no_video);
            }
        } else if (vid == R.id.iv_one_channel || vid == R.id.iv_one_channel_screen) { //单路
            showSingleChannelMode(false);
        } else if (vid == R.id.iv_four_channel || vid == R.id.iv_four_channel_screen) { // 4路
            // Changing the tile count is blocked while recording, with the same message as a
            // quality change.
            if (isVideoRecording.length > currentChannel && isVideoRecording.length > channel && isVideoRecording[channel]) {
                Toast.makeShort(context, getString(R.string.videoing_no_quality));
                return;
            }

            // A new tile count rebuilds all tiles and reopens the page; pressing the current count
            // only redraws the grid.
            if (4 != splitCount) {
                splitCount = 4;
                createMonitors();
                closeStaleStreams();
            }
            showFourChannelMode(true);
        } else if (vid == R.id.iv_nine_channel || vid == R.id.iv_nine_channel_screen) { // 9路
            if (isVideoRecording.length > currentChannel && isVideoRecording.length > channel && isVideoRecording[channel]) {
                Toast.makeShort(context, getString(R.string.videoing_no_quality));
                return;
            }

            if (9 != splitCount) {
                splitCount = 9;
                createMonitors();
                closeStaleStreams();
            }
            showFourChannelMode(true);
        } else if (vid == R.id.iv_monitor || vid == R.id.iv_monitor_full) { // 音频
            // Audio, capture and recording all need the current channel to be marked open;
            // otherwise a no-video toast appears.
            if (!StringUtils.isEmpty(opened) && opened) {
                toggleAudio();
                return;
            }
            Toast.makeShort(context, R.string.no_video);

        } else if (vid == R.id.iv_full_cut_img) {
            if (!StringUtils.isEmpty(opened) && opened) {
                captureScreenshot();
                return;
            }
            Toast.makeShort(context, R.string.no_video);
        } else if (vid == R.id.iv_full_video) {
            if (!StringUtils.isEmpty(opened) && opened) {
                // Starts a recording when none is running and 10 s have passed since the last
                // start; otherwise it stops the running one.
                if (isVideoRecording.length > currentChannel && !isVideoRecording[channel]) {
                    long nowTime = System.currentTimeMillis();
                    if (nowTime - lastRecordTime >= 10 * 1000) {
                        lastRecordTime = System.currentTimeMillis();
                        startVideoRecord();
                    }
                } else {
                    stopVideoRecord();
                }
                return;
            }
            Toast.makeShort(context, R.string.no_video);
        } else if (vid == R.id.left_operate) {
            // Same path as the back key: closing dialog, then scheduleCloseStreams.
            isExiting = true;
            isLoading = true;
            progressDialog = DialogUtils.showProgressDialog(context, getString(R.string.closing));
            scheduleCloseStreams();
        }
    }

    @Override
    public void onDownTimeView() {
        // A press on the timeline pauses frame-driven updates for three timer ticks.
        hideCountdown = 3;
    }

    @Override
    public void onPositionTimeView(int hour, int minute, int second) {
        // On release the position becomes a seek in yyyyMMdd HH:mm:ss form; RET_PLAYBACK_SEEK
        // later compares it with the last record end.
        dayChanged = 0;
        hideCountdown = 3;
        playbackHour = hour;
        playbackMinute = minute;
        playbackSecond = second;
        timeLineView.setStartTime(0, hour * 3600 + minute * 60 + second);
        fullTimeLineView.setStartTime(0, playbackHour * 3600 + playbackMinute * 60 + playbackSecond);
        String timeString = String.format("%04d-%02d-%02d %02d:%02d:%02d", selectedYear, selectedMonth, selectedDay, playbackHour, playbackMinute, playbackSecond);
        playbackTimeText.setText(timeString);
        fullScreenTimeText.setText(timeString);
        playbackSeekTime = String.format("%04d%02d%02d %02d:%02d:%02d", selectedYear, selectedMonth, selectedDay, playbackHour, playbackMinute, playbackSecond);
        DevicesManage.getInstance().playbackSeek(deviceId, playbackSeekTime);
    }

    @Override
    public void onScrollTimeView(int hour, int minute, int second) {
        // While dragging only the texts follow; no seek is sent until the release reaches
        // onPositionTimeView.
        dayChanged = 0;
        hideCountdown = 3;
        playbackHour = hour;
        playbackMinute = minute;
        playbackSecond = second;
        String timeString = String.format("%04d-%02d-%02d %02d:%02d:%02d", selectedYear, selectedMonth, selectedDay, playbackHour, playbackMinute, playbackSecond);
        playbackTimeText.setText(timeString);
        fullScreenTimeText.setText(timeString);
    }

    @Override
    public void onSelectDay(int year, int month, int day) {
        // A day pick starts at midnight.
        selectPlaybackTime(year, month, day, 0, 0, 0);
    }

    @Override
    public void onSelectTime(int year, int month, int day, int hour, int minute, int second) {
        selectPlaybackTime(year, month, day, hour, minute, second);
    }

    /**
     * 显示单路
     */
    private void showSingleChannelMode(boolean isSwitchPage) {
        // pageIndex 0 marks single-tile mode for onFling and onDoubleTap. The indicator shows
        // channel and total, so channel 5 of 8 reads "6/8".
        pageIndex = 0;
        monitorView.viewSingle(currentChannel, displayCount, isSwitchPage, splitCount);
        channelIndicator.setText((currentChannel + 1) + "/" + displayCount);
        if (operateFragment != null) {
            operateFragment.updateChannelIndicator((currentChannel + 1) + "/" + displayCount);
        }
        // Closes every other stream of the page and leaves the current one running.
        closeStreamsInPage();
        channelIndicator.setText((currentChannel + 1) + "/" + displayCount);
        if (operateFragment != null) {
            operateFragment.updateChannelIndicator((currentChannel + 1) + "/" + displayCount);
        }
        // The full-screen tile-count bar is shown only here, in single-tile mode.
        if (isFullScreen) {
            cutOneFourLayout.setVisibility(View.VISIBLE);
        } else {
            cutOneFourLayout.setVisibility(View.GONE);
        }
        fourChannelIcon.setSelected(false);
        fourChannelScreenIcon.setSelected(false);
        nineChannelIcon.setSelected(false);
        nineChannelScreenIcon.setSelected(false);
        oneChannelIcon.setSelected(true);
        oneChannelScreenIcon.setSelected(true);

    }

    /**
     * 显示多路（4路或9路）
     */
    private void showFourChannelMode(boolean isSwitchPage) {
        // Selects the nine or four icons by splitCount and restores pageIndex to the page count.
        oneChannelIcon.setSelected(false);
        oneChannelScreenIcon.setSelected(false);
        cutOneFourLayout.setVisibility(View.GONE);
        if (9 == splitCount) {
            fourChannelIcon.setSelected(false);
            fourChannelScreenIcon.setSelected(false);
            nineChannelIcon.setSelected(true);
            nineChannelScreenIcon.setSelected(true);
        } else {
            fourChannelIcon.setSelected(true);
            fourChannelScreenIcon.setSelected(true);
            nineChannelIcon.setSelected(false);
            nineChannelScreenIcon.setSelected(false);
        }
        pageIndex = displayCount / splitCount;
        monitorView.viewMore(currentChannel, displayCount, isSwitchPage, splitCount);
        // Reopens the page's other channels that are marked closed, and the indicator then shows
        // the page, such as "2/2".
        openStreamsInPage();
        int n = currentChannel / splitCount + 1;
        channelIndicator.setText((n) + "/" + pageIndex);
        if (operateFragment != null) {
            operateFragment.updateChannelIndicator((n) + "/" + pageIndex);
        }
    }

    public void startVideoRecord() {
        // The flag makes updateMoreDataAVInfo open an MP4 at the next key frame. The animation
        // runs until stopVideoRecord.
        isVideoRecording[currentChannel] = true;
        fullVideoIcon.setImageResource(R.anim.fg_full_video_recode);
        recordAnimation = (AnimationDrawable) fullVideoIcon.getDrawable();
        recordAnimation.start();
        String recordName = ConstantsCore.SCREENSHOT_DIR + "/" + deviceId + "_" + System.currentTimeMillis() + ".prv";
        // DevicesManage records separately to a .prv file named from the device and time; its
        // completion callbacks do nothing here.
        DevicesManage.getInstance().startRecord(deviceId, currentChannel, recordName, true, new OnMp4ConvertOver() {

            @Override
            public void onSuccess(String path) {
            }

            @Override
            public void onProgress(int index) {
            }

            @Override
            public void onFail() {
            }
        });
        // The fragment's record icon is animated as well; this needs its view to exist.
        if (operateFragment != null) {
            ImageView videoIcon = (ImageView) operateFragment.getView().findViewById(R.id.iv_album_video);
            videoIcon.setImageResource(R.anim.fg_video_more_recode);
            AnimationDrawable animation = (AnimationDrawable) videoIcon.getDrawable();
            animation.start();
        }
        Toast.makeShort(this, getString(R.string.recording));
    }


    private void closeStreamsInPage() {
        // Every tile of the current page except the current one gets its 16000 view shown. Those
        // marked open are closed, by mask or one by one.
        int pv = currentChannel / splitCount;
        int from = splitCount * pv;
        int to = splitCount * (pv + 1);

        for (int i = from; i < to; i++) {
            if (i != currentChannel) {
                closeChannelList.add(i);
            }
        }

        // channelOpenStates is not changed here; RET_CLOSESTREAM marks channels closed when the
        // device confirms.
        if (!closeChannelList.isEmpty()) {
            List<Integer> channelsToClose = new ArrayList<>();
            for (Integer ch : closeChannelList) {
                View originView = monitorView.findView(16000, ch);
                originView.setVisibility(View.VISIBLE);
                Boolean open = channelOpenStates.get(ch);
                if (!StringUtils.isEmpty(open) && open) {
                    channelsToClose.add(ch);
                }
            }
            if (!channelsToClose.isEmpty()) {
                // No device info or no mask support means one close request per channel.
                if (StringUtils.isEmpty(deviceVO) || StringUtils.isEmpty(deviceVO.getIsOpenMask()) || !deviceVO.getIsOpenMask()) {
                    for (Integer ch : channelsToClose) {
                        DevicesManage.getInstance().closeVideoStream(deviceId, String.valueOf(ch));
                    }
                } else {
                    DevicesManage.getInstance().closeVideoStream(deviceId, buildChannelMask(channelsToClose));
                }
            }

            // The field list is cleared so the next call starts empty.
            closeChannelList.clear();
        }
    }

    private void openStreamsInPage() {
        // Mirrors closeStreamsInPage: the other tiles of the page marked false are opened with
        // quality "0", by mask or one thread per channel.
        int pv = currentChannel / splitCount;
        int from = splitCount * pv;
        int to = splitCount * (pv + 1);

        for (int i = from; i < to; i++) {
            if (i != currentChannel) {
                openChannelList.add(i);
            }
        }

        if (!openChannelList.isEmpty()) {
            List<Integer> channelsToOpen = new ArrayList<>();
            for (Integer ch : openChannelList) {
                // Channels with no entry in channelOpenStates are not opened here.
                Boolean open = channelOpenStates.get(ch);
                if (!StringUtils.isEmpty(open) && !open) {
                    channelsToOpen.add(ch);
                }

            }
            String qua = String.valueOf(0);
            if (StringUtils.isEmpty(deviceVO) || StringUtils.isEmpty(deviceVO.getIsOpenMask()) || !deviceVO.getIsOpenMask()) {
                for (Integer ch : channelsToOpen) {
                    // 连接流
                    new Thread(new StreamOpenTask(deviceId, String.valueOf(ch), qua)).start();
                }
            } else {
                new Thread(new StreamOpenTask(deviceId, buildChannelMask(channelsToOpen), qua)).start();
            }

            // Cleared after use, like closeChannelList.
            openChannelList.clear();
        }
    }

    /**
     * channel is either one number or a mask string from buildChannelMask; both go to
     * openVideoStream unchanged.
     */
    public final class StreamOpenTask implements Runnable {
        private String deviceId;
        private String channel;
        private String quality;

        public StreamOpenTask(String deviceId, String channel, String quality) {
            this.deviceId = deviceId;
            this.channel = channel;
            this.quality = quality;
        }

        @Override
        public void run() {
            // Replies come back as RET_OPENSTREAM broadcasts.
            DevicesManage.getInstance().openVideoStream(deviceId, channel, quality, null);
        }
    }

    /**
     * 释放监控画面数组
     */
    private void releaseMonitors() {
        // Clears the container and detaches each old tile under its own channel number before
        // createMonitors builds new ones.
        monitorContainer.removeAllViews();
        for (int i = 0, l = monitors.size(); i < l; i++) {
            DevicesManage.getInstance().unregAVListener(deviceId, monitors.get(i).getMchannel(), monitors.get(i));
            monitors.get(i).clearDraw();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The orientation is read from the resources, which already hold the new configuration.
        // Message 0 then resizes the container for it.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            enterFullScreen();
        } else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            exitFullScreen();
        }
        uiHandler.sendEmptyMessage(0);
    }

    /**
     * "3" gives 3 and null or "x" give -1; a negative text such as "-2" passes through, so callers
     * test for < 0.
     */
    private static int parseIndex(String value) {
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /**
     * A reply without a channel counts as the current one, and replies for other channels are
     * ignored. audioOpened is not changed here.
     */
    private void handleAudioStop(Intent intent) {
        String result = intent.getStringExtra("result");
        if ("ok".equals(result)) {
            int channel = currentChannel;
            String channelString = intent.getStringExtra("channel");
            if (!StringUtils.isEmpty(channelString)) {
                channel = parseIndex(channelString);
            }
            if (currentChannel != channel) {
                return;
            }
            Toast.makeShort(this, getString(R.string.close_audio_success));
            audioIcon.setSelected(false);
            audioIconFull.setSelected(false);

        } else {
            Toast.makeShort(this, getString(R.string.close_audio_fail));
        }
    }

    /**
     * The channel is range-checked first. audioChannelOpened is set for any channel, but the icons
     * and toast apply only to the current one.
     */
    private void handleAudioStart(Intent intent) {
        String result = intent.getStringExtra("result");
        if ("ok".equals(result)) {
            int channel = currentChannel;
            String channelString = intent.getStringExtra("channel");
            if (!StringUtils.isEmpty(channelString)) {
                channel = parseIndex(channelString);
            }
            if (channel < 0 || channel >= audioChannelOpened.length) {
                return;
            }
            audioChannelOpened[channel] = true;
            if (currentChannel != channel) {
                return;
            }
            Toast.makeShort(this, getString(R.string.open_audio_success));
            audioIcon.setSelected(true);
            audioIconFull.setSelected(true);
        } else {
            Toast.makeShort(this, getString(R.string.open_audio_fail));
        }
    }

    private void selectPlaybackTime(int year, int month, int day, int hour, int minute, int second) {
        // The key uses the same yyyy-MM-dd form as recordDays, so month 3 and day 5 give a key
        // ending in -03-05; only days from the last month reply are accepted.
        String date = String.format("%04d-%02d-%02d", year, month, day);
        if (recordDays.contains(date)) {
            // The hour, minute and second arguments are not used; the time is reset to 00:00:00.
            dayChanged = 0;
            selectedYear = year;
            selectedMonth = month;
            selectedDay = day;

            // 默认为当天0:0:0
            playbackHour = 0;
            playbackMinute = 0;
            playbackSecond = 0;
            if (calendarDialog != null) {
                calendarDialog.dismiss();
            }

            // Closes current playback, then asks for the day's segments; success stores them and
            // starts playback through loadPlaybackByDay.
            isLoading = true;
            progressDialog = DialogUtils.showProgressDialog(context, getString(R.string.data_loading));

            // 关闭播放
            DevicesManage.getInstance().playbackClose(deviceId, currentChannel);
            // 加载录像并开启播放
            DevicesManage.getInstance().getRecordInfoByDay(deviceId, DialogUtils.getChannelKey(currentChannel), "all", String.valueOf(selectedYear), String.valueOf(selectedMonth), String.valueOf(selectedDay), new DevRetCallback.GetRecordInfoByDayListener() {

                @Override
                public void onSuccess(List<RecordListVO> data) {
                    recordList.clear();
                    recordList.addAll(data);
                    // Called with false, so the timeline stays at midnight instead of jumping to
                    // the first segment.
                    loadPlaybackByDay(false);
                }

                @Override
                public void onFail() {
                    // On failure only the dialog is closed; recordList keeps the previous day's
                    // segments.
                    if (isLoading) {
                        isLoading = false;
                        progressDialog.dismiss();
                    }
                }
            });
        } else {
            Toast.makeShort(context, getString(R.string.no_playback_data));
        }
    }

    /**
     * Sets playback to run from the first segment's start to the last segment's end, updates
     * timelines and texts, then starts playbackStartTask on a new thread.
     */
    private void loadPlaybackByDay(boolean needCompare) {

        if (isLoading) {
            isLoading = false;
            progressDialog.dismiss();
        }

        Log.e("DeviceMoreActivity", "playback-byDay:" + System.currentTimeMillis());
        // 没有录像时隐藏加载视图
        if (recordList.isEmpty()) {
            // With no segments the 16000 view is hidden and no playback starts.
            View originView = monitorView.findView(16000, currentChannel);
            originView.setVisibility(View.GONE);
            return;
        }

        playbackStartTime = recordList.get(0).getStart_time();
        // 定位到第一段录像的开始时间
        if (needCompare) {
            // With needCompare the position jumps to the first segment's start time, read in the
            // local time zone.
            Date recordStartTime = DateUtils.parse(playbackStartTime, "yyyyMMdd HH:mm:ss");

            Calendar recordCal = Calendar.getInstance();
            recordCal.setTime(recordStartTime);
            playbackHour = recordCal.get(Calendar.HOUR_OF_DAY);
            playbackMinute = recordCal.get(Calendar.MINUTE);
            playbackSecond = recordCal.get(Calendar.SECOND);
        }

        // playbackEndTime comes from the last segment, which RET_PLAYBACK_SEEK also uses as the
        // end limit.
        playbackEndTime = recordList.get(recordList.size() - 1).getEnd_time();
        timeLineView.setStartTime(0, playbackHour * 3600 + playbackMinute * 60 + playbackSecond);
        fullTimeLineView.setStartTime(0, playbackHour * 3600 + playbackMinute * 60 + playbackSecond);
        // 同步时间更新
        String timeString = String.format("%04d-%02d-%02d %02d:%02d:%02d", selectedYear, selectedMonth, selectedDay, playbackHour, playbackMinute, playbackSecond);
        playbackTimeText.setText(timeString);
        fullScreenTimeText.setText(timeString);
        timeLineView.updateTimeLineData(recordList);
        // Both timelines get the segments before playback starts.
        fullTimeLineView.updateTimeLineData(recordList);
        // 开启播放
        new Thread(playbackStartTask).start();
    }
}
