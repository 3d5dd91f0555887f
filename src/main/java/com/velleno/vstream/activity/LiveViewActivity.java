package com.velleno.vstream.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.media.AudioManager;
import android.net.TrafficStats;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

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
import com.lingdian.common.tools.util.Tools;
import com.velleno.vstream.R;
import com.velleno.vstream.adapter.DeviceChannelAdapter;
import com.velleno.vstream.db.DBManager;
import com.velleno.vstream.entity.DeviceVO;
import com.velleno.vstream.entity.FileVO;
import com.velleno.vstream.entity.GroupDeviceVO;
import com.velleno.vstream.entity.GroupVO;
import com.velleno.vstream.entity.YuvVO;
import com.velleno.vstream.fragment.device.more.DeviceOperateLiveFragment;
import com.velleno.vstream.fragment.device.more.DeviceOperatePlaybackFragment;
import com.velleno.vstream.global.FList;
import com.velleno.vstream.global.GroupList;
import com.velleno.vstream.utils.DateConvertUtils;
import com.velleno.vstream.utils.Utils;
import com.velleno.vstream.widget.HeaderView;
import com.velleno.vstream.widget.SelectCalendarDialog;
import com.velleno.vstream.widget.SelectChannelPopupWindow;
import com.velleno.vstream.widget.TimeView;
import com.velleno.vstream.widget.device.MonitorTools;
import com.velleno.vstream.widget.device.MoreMonitor;
import com.velleno.vstream.widget.device.PTZTools;

import java.io.Serializable;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Timer;
import java.util.TimerTask;
import java.util.stream.Collectors;

/**
 * The activity is its own listener for view clicks, the talk button's touches, AV frame callbacks,
 * calendar month changes, timeline gestures and pager page changes, so all of these land in
 * methods of this one class and share its fields.
 */
public class LiveViewActivity extends BaseActivity implements View.OnClickListener, IAVListener, WelteRenCalendar.IWelteRenCalendarEvent, TimeView.ITimeViewInterface, ViewPager.OnPageChangeListener, View.OnTouchListener {

    private LinearLayout ll_operate, ll_opt_type, ll_ptz, ll_ptz_operate, ll_more_page, ll_live, ll_playback, ll_voice, ll_quality, ll_monitor, ll_ptz_handle, ll_play_operation;
    LinearLayout ll_pass;
    private RelativeLayout rl_live, rl_ptz, rl_timelist_operation, rl_timelist_operation_full;
    private ViewPager vp_frag_container;
    private TextView tv_live, tv_name, tv_playback, tv_quality_ld, tv_quality_sd, tv_quality_hd;
    public MoreMonitor mMonitor;
    public MonitorTools monitorTools;
    private ImageView iv_screen, iv_live_four, iv_live_six, iv_live_eight, iv_live_nine, iv_live_sixteen, iv_live_close,
            iv_ptz_zoom, iv_ptz_focus, iv_ptz_preset,
            iv_reduce, iv_plus;
    public ImageView iv_voice, iv_ptz_close, iv_ptz_left, iv_ptz_up, iv_ptz_right, iv_ptz_down;
    public ImageView iv_full_audio, iv_full_quality, iv_full_ptz, iv_full_video, iv_full_photo, iv_full_talk;
    private LinearLayout ll_full_handle, ll_full_operate, ll_full_more_page, ll_full_quality, ll_full_ptz;
    private ImageView iv_back, iv_full_live_four, iv_full_live_six, iv_full_live_eight, iv_full_live_nine, iv_full_live_sixteen, iv_full_live_close,     //全屏操作按钮
            iv_full_ptz_zoom, iv_full_ptz_focus, iv_full_ptz_preset;
    private TextView tv_full_quality_ld, tv_full_quality_sd, tv_full_quality_hd;
    private DeviceOperateLiveFragment operateLiveFragment;
    private DeviceOperatePlaybackFragment operatePlaybackFragment;
    private MyPagerAdapter myPagerAdapter;
    private RecyclerView rv_list;
    ImageView iv_ing_play, iv_audio;

    private LiveViewActivity activity;
    private LinearLayout ll_ptz_preset_operate;
    private EditText et_preset_position;
    private Button btn_ptz_preset_set, btn_ptz_preset_call, btn_ptz_preset_delete;
    private Button btn_ptz_preset_0, btn_ptz_preset_1, btn_ptz_preset_2, btn_ptz_preset_3, btn_ptz_preset_4,
            btn_ptz_preset_5, btn_ptz_preset_6, btn_ptz_preset_7, btn_ptz_preset_8, btn_ptz_preset_9;

    private GestureDetector gestureDetector;

    private LinearLayout ll_buttom_operation;
    TimeView timeLineView, timeLineView_full;    //时间轴
    int btWidth, btHeight;

    /**
     * Number of slots in the grid. It starts at 4 to match the initial length of the per-slot
     * arrays below, and onClick resets it before each call to initMonitorNewView.
     */
    public int currentChannelTotal = 4;              //当前选中通道总数
    public int currentDeviceIndex = 0;              //选中的设备下标
    /**
     * These per-slot arrays are indexed by currentDeviceIndex. initMonitorNewView replaces them
     * with fresh arrays of the new grid size, so every quality, recording and audio flag is lost
     * when the grid changes.
     */
    public int[] quality = new int[4];                  //视频清晰度
    public boolean[] isOpenVideo = new boolean[4];      //是否开启录制
    public boolean[] isOpenAudio = new boolean[4];      //是否开启音频

    /**
     * Quality codes sent to the device through setImageQuality. The separate cutQuality field
     * stores the UI index instead, 0 for LD, 1 for SD and 2 for HD, which updateCutQuality uses to
     * highlight one label.
     */
    public final static int QUALITY_LD = 5;
    public final static int QUALITY_SD = 1;
    public final static int QUALITY_HD = 6;
    public Bitmap[] m_lastBmp = new Bitmap[4];
    public YuvVO[] m_lastYuv = new YuvVO[4];
    private boolean isOpenStream = false;

    /**
     * Keyed by device id and channel joined with "_", for example "ABC_0". The value holds whether
     * that stream is open and the slot index it was found at. RET_CLOSESTREAM only flips the flag,
     * so an entry remains after its stream closes.
     */
    public Map<String, StateLocationVO> openStreamMap = new HashMap<>();
    /**
     * Snapshot of every known device channel, built once in setUpView from FList and tagged with
     * the group's id. The channel-picker dialog lists it.
     */
    List<GroupDeviceVO> deviceInfoList = new ArrayList<>();
    /**
     * One entry per grid slot, where the list index is the slot index. Unbound slots hold "camN"
     * placeholders without a device id or channel.
     */
    public List<GroupDeviceVO> groupDeviceList = new ArrayList<>();

    private List<Fragment> fragments = new ArrayList<>();
    /**
     * Every monitor passed to touchOperateListener is appended here. UpadteYUVNvrUI indexes this
     * list by a stream's slot position.
     */
    public List<MoreMonitor> monitors = new ArrayList<>();
    public String DID = "";
    /**
     * Stays -1 until a slot bound to a device is selected. The PTZ, recording and playback calls
     * send this value as the channel.
     */
    public int currentChannel = -1;
    private boolean isRecording = false; //是否正在录像
    public boolean isAudioAuth = false;
    public boolean isAudioOperate = false;
    public boolean isTalk = false;
    public int viewType = 0; //0代表实时监控，1代表回放
    public int channelType = 1; //窗口类型：0代表单个窗口，1代表多窗口
    /**
     * UI index of the chosen quality, 0, 1 or 2. It is separate from the device codes in
     * quality[].
     */
    public int cutQuality = 0;
    public int screentSize;
    //全屏标志位
    public boolean isFullScreen = false;

    GroupDeviceVO mGroupDev;
    GroupVO groupVO;

    /**
     * Time of the last recording start, which enforces the 10-second gap between starts in
     * onClick.
     */
    private long timeLastOperate = 0;
    // 记录当前触摸点的位置坐标
    private float moveX = 0;
    private float moveY = 0;
    private int addSelected = -1;
    /**
     * Number of stream-closing passes that closeStreamThread makes before it finishes the
     * activity. At 1, there is one pass and the activity finishes on the next timer tick.
     */
    private int longest = 1;
    /**
     * While true, a loading dialog is showing. Every broadcast and every failed record query
     * clears this flag and dismisses the dialog.
     */
    private boolean progressShow = false; // 标记加载状态
    private ProgressDialog pd; // 等待滚动条

    //-----------------ptz---------------------------
    private int ptzOperateItem = 0;  //操作下标
    /**
     * The RET_PTZ_PRESET handler reads this to choose its toast: 1 after a preset call, 0 after a
     * preset set.
     */
    private int presetSet = 0;

    /**
     * Modes for operateItem, which decide the panel shown under the video: page buttons, quality
     * choices, PTZ controls or the playback timeline.
     */
    public static final int OPERATE_ITEM_PTZ = 2;
    public static final int OPERATE_ITEM_QUALITY = 1;
    public static final int OPERATE_ITEM_PAGE = 0;

    /**
     * Message codes handled by mHandler that show or hide the timeline views.
     */
    private static final int SHOW_LIVE_HANDLER = 1000000;
    private static final int SHOW_PLAYBACK_HANDLER = 1000001;
    public static final int OPERATE_ITEM_PLAYBACK = 3;
    public int defaultHeight;
    public int screenHeight;
    private static final String TAG = LiveViewActivity.class.getCanonicalName();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_live);
        activity = this;

        // Title bar setup: the right button saves the slot layout through updateData, and the
        // second right button refreshes the devices' online state.
        initTitleView();
        showLeftOpreate();
        showRightCutOperate();
        hideRightOperate();
        this.tv_page_title.setText(getString(R.string.live));
        this.right_operate.setBackground(getResources().getDrawable(R.drawable.device_save));
        this.right_operate.setOnClickListener(this);
        this.right_cut_operate.setBackground(getResources().getDrawable(R.drawable.bg_live_reflush));
        this.right_cut_operate.setOnClickListener(this);

        // All three view-initialisers run before setUpView. setUpView builds the pager and the
        // grid, and operateItem later touches views from all three.
        initView();
        initFullView();
        initPlaybackView();     //初始化回放布局
        setUpView();
        // audioManager is only read in audioOperate, so it only has to be set before the first
        // audio toggle.
        audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
    }


    /**
     * 初始化View
     */
    private void initView() {
        rl_live = findViewById(R.id.rl_live);
        ll_operate = findViewById(R.id.ll_operate);
        vp_frag_container = findViewById(R.id.vp_frag_container);
        ll_opt_type = findViewById(R.id.ll_opt_type);

        ll_voice = findViewById(R.id.ll_voice);
        ll_quality = findViewById(R.id.ll_quality);
        ll_more_page = findViewById(R.id.ll_more_page);
        ll_ptz = findViewById(R.id.ll_ptz);
        ll_ptz_operate = findViewById(R.id.ll_ptz_operate);

        ll_live = findViewById(R.id.ll_live);
        ll_playback = findViewById(R.id.ll_playback);
        tv_live = findViewById(R.id.tv_live);
        tv_playback = findViewById(R.id.tv_playback);

        iv_screen = findViewById(R.id.iv_screen);
        iv_live_four = findViewById(R.id.iv_live_four);
        iv_live_six = findViewById(R.id.iv_live_six);
        iv_live_eight = findViewById(R.id.iv_live_eight);
        iv_live_nine = findViewById(R.id.iv_live_nine);
        iv_live_sixteen = findViewById(R.id.iv_live_sixteen);
        iv_live_close = findViewById(R.id.iv_live_close);

        iv_voice = findViewById(R.id.iv_voice);
        tv_quality_ld = findViewById(R.id.tv_quality_ld);
        tv_quality_sd = findViewById(R.id.tv_quality_sd);
        tv_quality_hd = findViewById(R.id.tv_quality_hd);
        iv_ptz_zoom = findViewById(R.id.iv_ptz_zoom);
        iv_ptz_focus = findViewById(R.id.iv_ptz_focus);
        iv_ptz_preset = findViewById(R.id.iv_ptz_preset);

        rl_ptz = findViewById(R.id.rl_ptz);
        ll_ptz_handle = findViewById(R.id.ll_ptz_handle);
        iv_reduce = findViewById(R.id.iv_reduce);
        iv_plus = findViewById(R.id.iv_plus);
        tv_name = findViewById(R.id.tv_name);
        iv_ptz_close = findViewById(R.id.iv_ptz_close);
        iv_ptz_left = findViewById(R.id.iv_ptz_left);
        iv_ptz_up = findViewById(R.id.iv_ptz_up);
        iv_ptz_right = findViewById(R.id.iv_ptz_right);
        iv_ptz_down = findViewById(R.id.iv_ptz_down);

        ll_monitor = findViewById(R.id.ll_monitor);
        rv_list = findViewById(R.id.rv_list);

        btnView(iv_screen, iv_live_four, iv_live_six, iv_live_eight, iv_live_nine, iv_live_sixteen, iv_live_close,    //直播
                tv_quality_ld, tv_quality_sd, tv_quality_hd,
                iv_ptz_zoom, iv_ptz_focus, iv_ptz_preset,
                ll_live, ll_playback,                                                       //模式
                iv_ptz_close, iv_reduce, iv_plus
        );
        // The arrow buttons get touch listeners instead of click listeners, so pressing starts the
        // pan and releasing stops it.
        btnTouchView(iv_ptz_left, iv_ptz_up, iv_ptz_right, iv_ptz_down);//云台

        ll_ptz_preset_operate = findViewById(R.id.ll_ptz_preset_operate);
        et_preset_position = findViewById(R.id.et_preset_position);
        // The preset field cannot be typed into. Only the digit and delete buttons below change
        // it, and onClick rejects any value above 256.
        et_preset_position.setEnabled(false);
        String hint = et_preset_position.getHint().toString();
        et_preset_position.setHint(hint + "(1-256)");

        btn_ptz_preset_set = findViewById(R.id.btn_ptz_preset_set);
        btn_ptz_preset_call = findViewById(R.id.btn_ptz_preset_call);
        btn_ptz_preset_1 = findViewById(R.id.btn_ptz_preset_1);
        btn_ptz_preset_2 = findViewById(R.id.btn_ptz_preset_2);
        btn_ptz_preset_3 = findViewById(R.id.btn_ptz_preset_3);
        btn_ptz_preset_4 = findViewById(R.id.btn_ptz_preset_4);
        btn_ptz_preset_5 = findViewById(R.id.btn_ptz_preset_5);
        btn_ptz_preset_6 = findViewById(R.id.btn_ptz_preset_6);
        btn_ptz_preset_7 = findViewById(R.id.btn_ptz_preset_7);
        btn_ptz_preset_8 = findViewById(R.id.btn_ptz_preset_8);
        btn_ptz_preset_9 = findViewById(R.id.btn_ptz_preset_9);
        btn_ptz_preset_0 = findViewById(R.id.btn_ptz_preset_0);
        btn_ptz_preset_delete = findViewById(R.id.btn_ptz_preset_delete);
        btnView(btn_ptz_preset_set, btn_ptz_preset_call, btn_ptz_preset_1, btn_ptz_preset_2, btn_ptz_preset_3, btn_ptz_preset_4, btn_ptz_preset_5, btn_ptz_preset_6, btn_ptz_preset_7, btn_ptz_preset_8, btn_ptz_preset_9, btn_ptz_preset_0, btn_ptz_preset_delete);
    }

    private void btnTouchView(View... arg) {
        for (View v : arg) {
            v.setOnTouchListener(new MyPTZOnTouch());
        }
    }

    /**
     * Consumes every event by returning true. If ACTION_DOWN were not consumed, the view would not
     * receive the matching ACTION_UP, and ptzControl would never send the "stop" command.
     */
    class MyPTZOnTouch implements View.OnTouchListener {

        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            switch (view.getId()) {
                case R.id.iv_ptz_up:
                    ptzControl(view, "up", motionEvent);
                    break;
                case R.id.iv_ptz_down:
                    ptzControl(view, "down", motionEvent);
                    break;
                case R.id.iv_ptz_left:
                    ptzControl(view, "left", motionEvent);
                    break;
                case R.id.iv_ptz_right:
                    ptzControl(view, "right", motionEvent);
                    break;
            }
            return true;
        }
    }

    /**
     * 全屏View初始化
     */
    private void initFullView() {
        ll_full_operate = findViewById(R.id.ll_full_operate);
        ll_full_handle = findViewById(R.id.ll_full_handle);
        ll_full_quality = findViewById(R.id.ll_full_quality);
        ll_full_more_page = findViewById(R.id.ll_full_more_page);
        ll_full_ptz = findViewById(R.id.ll_full_ptz);

        iv_back = findViewById(R.id.iv_back);
        iv_full_live_four = findViewById(R.id.iv_full_live_four);
        iv_full_live_six = findViewById(R.id.iv_full_live_six);
        iv_full_live_eight = findViewById(R.id.iv_full_live_eight);
        iv_full_live_nine = findViewById(R.id.iv_full_live_nine);
        iv_full_live_sixteen = findViewById(R.id.iv_full_live_sixteen);
        iv_full_live_close = findViewById(R.id.iv_full_live_close);

        tv_full_quality_ld = findViewById(R.id.tv_full_quality_ld);
        tv_full_quality_sd = findViewById(R.id.tv_full_quality_sd);
        tv_full_quality_hd = findViewById(R.id.tv_full_quality_hd);


        iv_full_ptz_zoom = findViewById(R.id.iv_full_ptz_zoom);
        iv_full_ptz_focus = findViewById(R.id.iv_full_ptz_focus);
        iv_full_ptz_preset = findViewById(R.id.iv_full_ptz_preset);

        iv_full_photo = findViewById(R.id.iv_full_photo);
        iv_full_video = findViewById(R.id.iv_full_video);
        iv_full_talk = findViewById(R.id.iv_full_talk);
        iv_full_audio = findViewById(R.id.iv_full_audio);
        iv_full_quality = findViewById(R.id.iv_full_quality);
        iv_full_ptz = findViewById(R.id.iv_full_ptz);

        btnView(iv_back,
                iv_full_live_four, iv_full_live_six, iv_full_live_eight, iv_full_live_nine, iv_full_live_sixteen, iv_full_live_close,    //直播
                tv_full_quality_ld, tv_full_quality_sd, tv_full_quality_hd,
                iv_full_ptz_zoom, iv_full_ptz_focus, iv_full_ptz_preset,
                iv_full_photo, iv_full_video, iv_full_talk, iv_full_audio, iv_full_quality, iv_full_ptz);         //操作
        // The talk button also gets the activity's onTouch, which turns press and release into the
        // start and end of talk.
        iv_full_talk.setOnTouchListener(this);
    }

    //button处理事件
    private void btnView(View... arg) {
        for (View v : arg) {
            v.setOnClickListener(this);
        }
    }

    /**
     * Switches controls between the portrait and full-screen sets. With status true, the
     * full-screen controls are shown and the portrait ones are hidden, and the reverse with status
     * false. Within the shown set, playback mode (viewType 1) shows the timeline bar instead of
     * the operation bars. In live mode, a selected quality or PTZ icon brings back its sub-panel
     * in place of the page buttons.
     */
    private void hideShowScreen(boolean status) {
        /**
         * 页面操作的控件集合
         */
        View views[] = {
                iv_screen,
                ll_operate, ll_more_page, ll_quality, ll_ptz, vp_frag_container,
                ll_opt_type, ll_live, ll_playback
        };
        View fullView[] = {
                iv_back, ll_full_operate, ll_full_handle,
                ll_full_more_page, rl_timelist_operation_full,
        };

        // The visibility rules inside this loop do not depend on v, so repeating them for every
        // element leaves the same final state as running them once.
        for (int i = 0; i < fullView.length; i++) {
            View v = fullView[i];
            if (status) {
                v.setVisibility(View.VISIBLE);
                if (iv_full_quality.isSelected()) {
                    ll_full_more_page.setVisibility(View.GONE);
                    ll_full_quality.setVisibility(View.VISIBLE);
                }
                if (iv_full_ptz.isSelected()) {
                    ll_full_more_page.setVisibility(View.GONE);
                    ll_full_ptz.setVisibility(View.VISIBLE);
                }
                if (viewType == 1) {
                    ll_full_more_page.setVisibility(View.GONE);
                    ll_full_operate.setVisibility(View.GONE);
                    ll_full_handle.setVisibility(View.GONE);
                    rl_timelist_operation_full.setVisibility(View.VISIBLE);
                } else {
                    ll_full_more_page.setVisibility(View.VISIBLE);
                    ll_full_operate.setVisibility(View.VISIBLE);
                    ll_full_handle.setVisibility(View.VISIBLE);
                    rl_timelist_operation_full.setVisibility(View.GONE);
                }
            } else {
                v.setVisibility(View.GONE);
            }
        }
        //切换横竖屏操作控件的显示和隐藏
        for (int i = 0; i < views.length; i++) {
            View v = views[i];
            if (status) { // 全屏隐藏部分控件
                v.setVisibility(View.GONE);
            } else {
                // 竖屏恢复控件
                if (operateLiveFragment != null) {
                    if (viewType == 1) {
                        ll_more_page.setVisibility(View.GONE);
                        ll_quality.setVisibility(View.GONE);
                        ll_ptz.setVisibility(View.GONE);
                        rl_timelist_operation.setVisibility(View.VISIBLE);
                    } else {
                        ll_more_page.setVisibility(View.VISIBLE);
                        rl_timelist_operation.setVisibility(View.GONE);
                        if (operateLiveFragment.iv_quality.isSelected()) {
                            ll_more_page.setVisibility(View.GONE);
                            ll_quality.setVisibility(View.VISIBLE);
                        }
                        if (operateLiveFragment.iv_ptz.isSelected()) {
                            ll_more_page.setVisibility(View.GONE);
                            ll_ptz.setVisibility(View.VISIBLE);
                        }
                    }

                }
                v.setVisibility(View.VISIBLE);
            }
        }
    }

    public int screenWidth;
    public float screentRate;
    public float screenDensity;

    /**
     * 初始化View
     */
    private void setUpView() {
        // The launching intent must carry a GroupVO under "groupVO". Its id and user id scope the
        // device list and GroupList queries, and a missing extra makes the stream mapping below
        // throw.
        groupVO = (GroupVO) getIntent().getSerializableExtra("groupVO");
        getWidthHeight(); //获取屏幕宽度高度
        initFragment();
        regFileter();

        // Gesture detection for the monitors: touchOperateListener forwards each slot's touches
        // here.
        gestureDetector = new GestureDetector(this, onGestureListener);
        monitorTools = new MonitorTools(this);

        //获取设备列表
        deviceInfoList = FList.getInstance().list().stream()
                .map(deviceVO -> new GroupDeviceVO(
                        deviceVO.getUserId(),
                        groupVO.getId(),
                        deviceVO.getName(),
                        deviceVO.getDid(),
                        deviceVO.getChannel(),
                        deviceVO.getUsername(),
                        deviceVO.getPassword(),
                        deviceVO.getIsOnline(),
                        deviceVO.getChannelCount()
                )).collect(Collectors.toList());
        // Builds the initial 4-slot grid. This needs monitorTools, created just above.
        initMonitorNewView(currentChannelTotal);
    }

    public int virtualHeight;

    /**
     * 获取屏幕宽度高度
     */
    private void getWidthHeight() {
        DisplayMetrics metrics = new DisplayMetrics();
        // Order matters: virtualHeight must be known before resetWidthHeight uses it to choose the
        // height and rate for full screen.
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        screenWidth = metrics.widthPixels;
        defaultHeight = metrics.heightPixels;
        screenHeight = defaultHeight;
        screenDensity = metrics.density;
        virtualHeight = getVirtualBarHeigh(activity);
        screentSize = getDpi();
        resetWidthHeight();
    }

    /**
     * Picks the display rate from resources and resets screenHeight. Full screen with a virtual
     * bar of 140 px (at least 100) uses mosaic_rate190 and adds mosaic_screen_h to the height.
     * Full screen with 80 px uses mosaic_rate200 and keeps the default height. Portrait always
     * uses mosaic_rate150.
     */
    private void resetWidthHeight() {
        screenHeight = defaultHeight;
        int rateId;
        if (isFullScreen && virtualHeight >= 100) {
            rateId = R.dimen.mosaic_rate190;
            screenHeight += (int) getResources().getDimension(R.dimen.mosaic_screen_h);
        } else if (isFullScreen && virtualHeight < 100) {
            rateId = R.dimen.mosaic_rate200;
        } else {
            rateId = R.dimen.mosaic_rate150;
        }

        TypedValue typedValue = new TypedValue();
        activity.getResources().getValue(rateId, typedValue, true);
        screentRate = typedValue.getFloat();
    }

    /**
     * Reads a float rate from the given resource id. In full screen, screenHeight becomes
     * defaultHeight plus the passed height. The two virtualHeight branches do the same work in
     * both modes.
     */
    private void handlerHeightRate(int id, int screenHeight) {
        TypedValue typedValue = new TypedValue();
        if (isFullScreen) {
            if (virtualHeight > 100) {
                this.screenHeight = defaultHeight + screenHeight;
                activity.getResources().getValue(id, typedValue, true);
            } else {
                this.screenHeight = defaultHeight + screenHeight;
                activity.getResources().getValue(id, typedValue, true);
            }
        } else {
            if (virtualHeight > 100) {
                activity.getResources().getValue(id, typedValue, true);
            } else {
                activity.getResources().getValue(id, typedValue, true);
            }
        }
        screentRate = typedValue.getFloat();
    }

    /**
     * 获取屏幕真实高度
     *
     * @return
     */
    private int getDpi() {
        // Gets the real display height through reflection on getRealMetrics. It returns 0 if the
        // lookup or the call throws.
        int dpi = 0;
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics displayMetrics = new DisplayMetrics();
        @SuppressWarnings("rawtypes")
        Class c;
        try {
            c = Class.forName("android.view.Display");
            @SuppressWarnings("unchecked")
            Method method = c.getMethod("getRealMetrics", DisplayMetrics.class);
            method.invoke(display, displayMetrics);
            dpi = displayMetrics.heightPixels;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return dpi;

    }

    /**
     * Starts from the system's config_showNavigationBar flag, then lets the "qemu.hw.mainkeys"
     * property override it: "1" means no bar, "0" means a bar. Any other value, or a failed
     * reflective lookup, keeps the resource's answer.
     */
    public boolean checkDeviceHasNavigationBar(Context activity) {
        boolean hasNavigationBar = false;
        Resources rs = activity.getResources();
        int id = rs.getIdentifier("config_showNavigationBar", "bool", "android");
        if (id > 0) {
            hasNavigationBar = rs.getBoolean(id);
        }
        try {
            Class systemPropertiesClass = Class.forName("android.os.SystemProperties");
            Method m = systemPropertiesClass.getMethod("get", String.class);
            String navBarOverride = (String) m.invoke(systemPropertiesClass, "qemu.hw.mainkeys");
            if ("1".equals(navBarOverride)) {
                hasNavigationBar = false;
            } else if ("0".equals(navBarOverride)) {
                hasNavigationBar = true;
            }
        } catch (Exception e) {

        }
        return hasNavigationBar;
    }

    /**
     * Virtual bar height is the real display height minus the usable height. For example, 2400
     * real and 2260 usable pixels give 140. It returns 0 if reflection fails.
     */
    public int getVirtualBarHeigh(Context context) {
        int vh = 0;
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        DisplayMetrics dm = new DisplayMetrics();
        try {
            @SuppressWarnings("rawtypes")
            Class c = Class.forName("android.view.Display");
            @SuppressWarnings("unchecked")
            Method method = c.getMethod("getRealMetrics", DisplayMetrics.class);
            method.invoke(display, dm);
            vh = dm.heightPixels - windowManager.getDefaultDisplay().getHeight();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return vh;
    }

    /**
     * Only logs the navigation bar's pixel height, or 0 when hasNavBar is false or the dimension
     * is missing.
     */
    public void getBackButtonHight() {
        int navigationBarHeight = 0;
        if (hasNavBar(this)) {
            Resources rs = getResources();
            int id = rs.getIdentifier("navigation_bar_height", "dimen", "android");
            if (id > 0) {
                navigationBarHeight = rs.getDimensionPixelSize(id);
            }
        }
        Log.i("hhhhhhh", navigationBarHeight + "****底部按键高度");
    }

    /**
     * Same override rule as checkDeviceHasNavigationBar. When the system bool resource is absent,
     * it falls back to assuming a bar whenever there is no permanent menu key.
     */
    public static boolean hasNavBar(Context context) {
        Resources res = context.getResources();
        int resourceId = res.getIdentifier("config_showNavigationBar",
                "bool", "android");
        if (resourceId != 0) {
            boolean hasNav = res.getBoolean(resourceId);
            // check override flag
            String sNavBarOverride = getNavBarOverride();
            if ("1".equals(sNavBarOverride)) {
                hasNav = false;
            } else if ("0".equals(sNavBarOverride)) {
                hasNav = true;
            }
            return hasNav;
        } else {
            // fallback
            return !ViewConfiguration.get(context).hasPermanentMenuKey();
        }
    }

    /**
     * Reads "qemu.hw.mainkeys" through the hidden SystemProperties.get. It returns null below
     * KitKat or when reflection throws, and callers then keep the resource value.
     */
    private static String getNavBarOverride() {
        String sNavBarOverride = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            try {
                Class c = Class.forName("android.os.SystemProperties");
                Method m = c.getDeclaredMethod("get", String.class);
                m.setAccessible(true);
                sNavBarOverride = (String) m.invoke(null, "qemu.hw.mainkeys");
            } catch (Throwable e) {
            }
        }
        return sNavBarOverride;
    }

    /**
     * 初始化Fragment
     */
    private void initFragment() {
        // Both fragments share one empty Bundle. Page 0 is live and page 1 is playback, which
        // matches viewType because onPageSelected copies the page index into it.
        Bundle arguments = new Bundle();

        operateLiveFragment = new DeviceOperateLiveFragment();
        operateLiveFragment.setArguments(arguments);
        operatePlaybackFragment = new DeviceOperatePlaybackFragment();
        operatePlaybackFragment.setArguments(arguments);
        fragments.add(operateLiveFragment);
        fragments.add(operatePlaybackFragment);

        myPagerAdapter = new MyPagerAdapter(getSupportFragmentManager(), fragments);
        vp_frag_container.setAdapter(myPagerAdapter);
        vp_frag_container.addOnPageChangeListener(this);

        ll_live.setSelected(true);
        ll_playback.setSelected(false);
    }

    /**
     * 切换为全屏显示
     */
    private void fullScreen() {
        hideTitle();
        // isFullScreen must be set before hideShowScreen and resetWidthHeight, since both read it.
        isFullScreen = true;
        ViewGroup.LayoutParams lp = rl_live.getLayoutParams();
        lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
        rl_live.setLayoutParams(lp);
        this.hideShowScreen(isFullScreen);
        resetWidthHeight();
        // The grid's height is set to the current width in pixels. A new LayoutParams of the
        // parent's type replaces the old one, and any other parent type leaves the list unchanged.
        if (rv_list != null) {
            int width = getResources().getDisplayMetrics().widthPixels;
            ViewGroup.LayoutParams params = rv_list.getLayoutParams();

            if (params instanceof RelativeLayout.LayoutParams) {
                // 创建新的布局参数对象
                RelativeLayout.LayoutParams newParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, width);
                rv_list.setLayoutParams(newParams);
            } else if (params instanceof LinearLayout.LayoutParams) {
                // 创建新的布局参数对象
                LinearLayout.LayoutParams newParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, width);
                rv_list.setLayoutParams(newParams);
            }
        }
        if (monitorTools != null) {
            monitorTools.handleFullScreen();
        }
    }

    /**
     * Mirror of fullScreen: clears the flag first, then returns both the video area and the grid
     * to the device_img_h dimension.
     */
    private void restoreScreen() {
        showTitle();
        isFullScreen = false;
        ViewGroup.LayoutParams lp = rl_live.getLayoutParams();
        lp.height = (int) getResources().getDimension(R.dimen.device_img_h);
        rl_live.setLayoutParams(lp);
        this.hideShowScreen(isFullScreen);
        resetWidthHeight();
        if (rv_list != null) {
            ViewGroup.LayoutParams params = rv_list.getLayoutParams();
            if (params instanceof RelativeLayout.LayoutParams) {
                // 创建新的布局参数对象
                RelativeLayout.LayoutParams newParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) getResources().getDimension(R.dimen.device_img_h));
                rv_list.setLayoutParams(newParams);
            } else if (params instanceof LinearLayout.LayoutParams) {
                // 创建新的布局参数对象
                LinearLayout.LayoutParams newParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) getResources().getDimension(R.dimen.device_img_h));
                rv_list.setLayoutParams(newParams);
            }
        }
        if (monitorTools != null) {
            monitorTools.handleFullScreen();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The orientation alone drives the layout: iv_screen and iv_back only request an
        // orientation, and the resulting configuration change calls fullScreen or restoreScreen
        // here.
        if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            fullScreen();
        } else if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            restoreScreen();
        }
    }

    /**
     * 设置监控窗口的设备和通道
     *
     * @param DID
     * @param channel
     * @param monitor
     */
    private void setMonitor(String DID, int channel, MoreMonitor monitor) {
        // Binds a monitor to a device channel. Frame routing and closeStreamThread match monitors
        // by these two values.
        monitor.setDID(DID);
        Log.e("dev_", channel + "");
        monitor.setMchannel(channel);
    }

    private void regMonitor(String DID, int channel, Monitor monitor) {
        DevicesManage.getInstance().regAVListener(DID, channel, monitor);
    }

    private void unRegMonitor(String DID, int channel, Monitor monitor) {
        DevicesManage.getInstance().unregAVListener(DID, channel, monitor);
    }

    private void closeStream(String DID, String channel) {
        DevicesManage.getInstance().closeVideoStream(DID, channel);
    }

    /**
     * Resets the monitor to an empty DID and channel -1, so closeStreamThread's DID and channel
     * match skips it.
     */
    private void clearMonitor(Monitor monitor) {
        monitor.setDID("");
        monitor.setMchannel(-1);
    }

    /***
     * 注册广播监听
     */
    private void regFileter() {
        // Only some of these actions have a case in receiverCallback. The others still reach
        // onReceive and dismiss a pending loading dialog.
        IntentFilter filter = new IntentFilter();

        filter.addAction("com.welteren.gcd10000.TOO_MANY_CLIENT");
        filter.addAction("com.welteren.gcd10000.RET_AUTH");
        filter.addAction("com.welteren.gcd10000.GET_DEVICES_STATE");
        filter.addAction("com.welteren.gcd10000.RET_DEVICEINFO");
        filter.addAction("com.welteren.gcd10000.RET_DEVICECAP");
        filter.addAction("com.welteren.gcd10000.RET_OPENSTREAM");
        filter.addAction("com.welteren.gcd10000.RET_CLOSESTREAM");
        filter.addAction("com.welteren.gcd10000.RET_GET_DEVICEQUALITY");
        filter.addAction("com.welteren.gcd10000.RET_SET_DEVICEQUALITY");
        filter.addAction("com.welteren.gcd10000.RET_AUDIOSTART");
        filter.addAction("com.welteren.gcd10000.RET_AUDIOSTOP");
        filter.addAction("com.welteren.gcd10000.RET_PTZ_PRESET");

        filter.addAction("com.welteren.gcd10000.RET_GET_RECORDINFO_BY_MONTH"); //获取设备某个月录像
        filter.addAction("com.welteren.gcd10000.RET_GET_RECORDINFO_BY_DAY");//按天获取回放信息
        filter.addAction("com.welteren.gcd10000.RET_PLAYBACK_PAUSE");//回放暂停
        filter.addAction("com.welteren.gcd10000.RET_PLAYBACK_CLOSE");//回放关闭
        filter.addAction("com.welteren.gcd10000.RET_PLAYBACK_MANAGE_CHANNEL");
        filter.addAction("com.welteren.gcd10000.RET_PLAYBACK_SEEK");
        filter.addAction("com.welteren.gcd10000.RET_PLAYBACK_SPEED");
        filter.addAction("com.welteren.gcd10000.RET_PLAYBACK_START");
        filter.addAction("com.welteren.gcd10000.GET_SET_CONFIG_BY_HTTP");

        // Broadcasts from other apps are kept out: from Android 13 by the not-exported flag, and
        // before it, where that flag is ignored, by a signature permission that only this app holds.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiverCallback, filter, RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiverCallback, filter,
                    getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
        }

    }

    /***
     * 摄像头监听回调
     */
    private BroadcastReceiver receiverCallback = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Any broadcast at all ends the loading state, not only the reply to the request that
            // showed it.
            if (progressShow) {
                progressShow = false;
                pd.dismiss();
            }
            String actionT = intent.getAction();
            String result = intent.getStringExtra("result");
            String DID = intent.getStringExtra("DID");
            switch (actionT) {
                case "com.welteren.gcd10000.GET_DEVICES_STATE":
                    // A missing status extra counts as 0. GroupList is updated first, and the
                    // slots are then refilled from it.
                    int status = intent.getIntExtra("status", 0);
                    GroupList.getInstance().setState(DID, status);
                    setGroupDeviceData();
                    break;
                case "com.welteren.gcd10000.RET_OPENSTREAM":
                    // Finds the first slot whose "DID_channel" matches the reply, records it as
                    // open at that index, and hides its offline label. Slots without a device id
                    // or channel are skipped, and a reply that matches no slot changes nothing.
                    if (result != null & "ok".equals(result)) {
                        String channel = intent.getStringExtra("channel");
                        GroupDeviceVO currentData = null;
                        int position = 0;
                        for (int i = 0; i < groupDeviceList.size(); i++) {
                            GroupDeviceVO deviceVO = groupDeviceList.get(i);
                            if (deviceVO.getDid() == null || deviceVO.getChannel() == null) {
                                continue;
                            }
                            Log.i(TAG,"first: "+deviceVO.getDid() + "_" + deviceVO.getChannel());
                            Log.i(TAG,"second: "+DID + "_" + channel);
                            if ((deviceVO.getDid() + "_" + deviceVO.getChannel()).equals(DID + "_" + channel)) {
                                openStreamMap.put(DID + "_" + channel, new StateLocationVO(true, i));
                                currentData = deviceVO;
                                position = i;
                                break;
                            }
                        }
                        if (currentData != null) {
                            // Assumes the rv_list child at the slot's index is that slot's
                            // container, with the Monitor as its first child.
                            RelativeLayout childAt = (RelativeLayout) rv_list.getChildAt(position);
                            Monitor monitor = (Monitor) childAt.getChildAt(0);
                            deviceOperateHandler(monitor, currentData.getIsOnline(), false);
                        }
                    }
                    break;
                case "com.welteren.gcd10000.RET_CLOSESTREAM":
                    String channel2 = intent.getStringExtra("channel");
                    String key = DID + "_" + channel2;
                    // The entry is kept with status false, so its slot position stays known. A key
                    // that was never opened is ignored.
                    if (openStreamMap.containsKey(key)) {
                        StateLocationVO stateLocationVO = openStreamMap.get(key);
                        stateLocationVO.setStatus(false);
                        openStreamMap.put(key, stateLocationVO);
                    }
                    break;
                case "com.welteren.gcd10000.RET_PTZ_PRESET": //预置位
                    String ptzResult = intent.getStringExtra("result");
                    if ("ok".equals(ptzResult)) {
                        if(presetSet == 1) {
                            Toast
                                    .makeShort(activity, activity.getString(R.string.live_ptz_preset_call));
                        }else {
                            Toast
                                    .makeShort(activity, activity.getString(R.string.live_ptz_preset_success));
                        }

                    }
                    break;
                case "com.welteren.gcd10000.RET_GET_RECORDINFO_BY_MONTH":
                    if (progressShow) {
                        progressShow = false;
                        pd.dismiss();
                    }
                    // A failed month query leaves recordDays and the calendar unchanged.
                    if (!"ok".equals(result)) {
                        return;
                    }
                    String queryResult = intent.getStringExtra("queryResult");
                    recordDays.clear();
                    // "everyday" means every day of the month has recordings. Any other reply is a
                    // per-day string of '0' and '1' characters.
                    if ("everyday".equals(queryResult)) {
                        Calendar instance = Calendar.getInstance();
                        instance.set(Calendar.YEAR, opt_year);
                        instance.set(Calendar.MONTH, opt_month - 1);
                        instance.set(Calendar.DAY_OF_MONTH, 1);
                        // 当前这个月一共有多少天
                        instance.roll(Calendar.DAY_OF_MONTH, -1);

                        // Rolling from day 1 by -1 wraps to the month's last day without changing
                        // the month. A 30-day month gives dayCount 30.
                        int dayCount = instance.get(Calendar.DAY_OF_MONTH);

                        for (int i = 0; i < dayCount; i++) {
                            recordDays.add(String.format("%04d-%02d-%02d", opt_year, opt_month, i + 1));
                        }
                    } else {
                        // Character i stands for day i+1. A '1' at index 0 and at index 14 adds
                        // days 1 and 15 as zero-padded "yyyy-MM-dd" strings, the same form
                        // selectDay looks up.
                        for (int i = 0; i < queryResult.length(); i++) {
                            String sub = queryResult.substring(i, i + 1);
                            if ("1".equals(sub)) {
                                recordDays.add(String.format("%04d-%02d-%02d", opt_year, opt_month, i + 1));
                            }
                        }
                    }
                    //更新时间列表
                    if (dialogSelectCalendar != null) {
                        dialogSelectCalendar.updateCalendarData(recordDays);
                    }
                    Log.e(TAG, "RecordInfoByMonth:" + queryResult);
                    break;
                case "com.welteren.gcd10000.RET_PLAYBACK_CLOSE":
                    // A closed playback stream clears isOpenStream. The activity only finishes
                    // when isExsit is set, after stopping the close timer.
                    if (isOpenStream) {
                        isOpenStream = false;
                    }

                    if (isExsit) {
                        if (progressShow) {
                            progressShow = false;
                            pd.dismiss();
                        }
                        if (timerClose != null) {
                            timerClose.cancel();
                        }
                        finish();
                    }
                    break;
                case "com.welteren.gcd10000.RET_PLAYBACK_PAUSE":
                    // The pause toast only shows while isPause is set, so a reply to an un-pause
                    // stays silent.
                    if (isPause) {
                        if ("ok".equals(result)) {
                            Toast.makeShort(activity, getString(R.string.pause));
                        }
                    }
                    break;
                case "com.welteren.gcd10000.RET_PLAYBACK_SEEK":
                    if ("ok".equals(result)) {
                        //若大于最大时间不播放视频
                        if (recordList.isEmpty() == false && Tools.isEmpty(m_seekTime) == false) {
                            String maxTime = recordList.get(recordList.size() - 1).getEnd_time();
                            Date maxD = DateConvertUtils.convertStrByDate(maxTime, "yyyyMMdd HH:mm:ss");
                            Date seekD = DateConvertUtils.convertStrByDate(m_seekTime, "yyyyMMdd HH:mm:ss");
                            String seekDay = DateConvertUtils.convertDate(seekD, "yyyyMMdd");
                            String nowDay = DateConvertUtils.convertDate(new Date(), "yyyyMMdd");
                            // A seek at or past the last recording's end sets m_isMaxSeekTime. A
                            // later seek on today's date clears the flag and resumes from the seek
                            // time. For example, with the last end at 10:00:00, a seek to 10:00:05
                            // sets the flag and a seek to 09:00:00 today clears it.
                            if (maxD.getTime() <= seekD.getTime()) {
                                m_isMaxSeekTime = true;
                                Toast.makeShort(activity, getString(R.string.playback_play_max));
                            } else if (m_isMaxSeekTime == true && seekDay != null && seekDay.equals(nowDay)) {
                                m_isMaxSeekTime = false;
                                startTime = m_seekTime;//续播
                            }
                        }
                        // Pause handling needs a running playback stream, so the return skips it
                        // until RET_PLAYBACK_START has set isOpenStream.
                        if (!isOpenStream) {
                            return;
                        }
                        // A seek while paused also resumes playback by sending pause "false".
                        if (isPause) {
                            isPause = false;
                            DevicesManage.getInstance().playbackPause(LiveViewActivity.this.DID, "false");
                        }
                    }
                    break;
                case "com.welteren.gcd10000.RET_PLAYBACK_START":
                    if ("ok".equals(result)) {
                        // Resetting seekTimeout lets updateMoreDataAVInfoDate move the timeline
                        // again; it returns early while a seek has seekTimeout above 0.
                        isOpenStream = true;
                        seekTimeout = 0;    //启动了则按计划进行
                    }
                    break;
            }
        }
    };

    private GestureDetector.SimpleOnGestureListener onGestureListener = new GestureDetector.SimpleOnGestureListener() {
        private boolean isDistanX = false;
        private boolean isDistanY = false;

        @Override
        public boolean onDown(MotionEvent motionEvent) {
            // Returning true from onDown lets the detector keep tracking the gesture, so scroll,
            // fling and taps are delivered afterwards.
            isDistanX = true;
            isDistanY = true;
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // Slots cannot be switched while the current slot is recording.
            if (isOpenVideo.length > currentDeviceIndex && isOpenVideo[currentDeviceIndex]) {
                Toast.makeShort(activity, getString(R.string.videoing_cut_channel));
                return true;
            }
            if (viewType == 1) { //回放没有切换功能
                return true;
            }
            float f1 = e2.getX();
            float f2 = e1.getX();

            float ff1 = e2.getY();
            float ff2 = e1.getY();
            return true;
        }


        // Toggles channelType and switches between showing all slots and showing only the selected
        // slot.
        @Override
        public boolean onDoubleTap(MotionEvent e) {
            // 双击
            if (viewType == 1) { //回放没有双击
                return true;
            }
            mMonitor.getId();
            if (channelType == 0) { //单屏切换为多屏
                channelType = 1;
                viewMoreChannel(currentDeviceIndex);
            } else {
                channelType = 0;
                viewSingleChannel(currentDeviceIndex);
            }
            return true;
        }

        // In full screen, a tap toggles the handle bar, back button and operation bar together,
        // based on the handle bar's current visibility.
        @Override
        public boolean onSingleTapUp(MotionEvent e) {

            //全屏时候控制显示和隐藏全屏按钮
            if (isFullScreen) {
                int isGone = ll_full_handle.getVisibility();
                Log.e(TAG,"lastChannel2=true");
                if (isGone == View.GONE) {
                    ll_full_handle.setVisibility(View.VISIBLE);
                    iv_back.setVisibility(View.VISIBLE);
                    ll_full_operate.setVisibility(View.VISIBLE);
                } else {
                    ll_full_handle.setVisibility(View.GONE);
                    iv_back.setVisibility(View.GONE);
                    ll_full_operate.setVisibility(View.GONE);
                }
            }
            return true;
        }

        // Drags pan the camera of the selected monitor. PTZTools receives the scroll distances and
        // the axis flags that onDown sets.
        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // 操作云台
            PTZTools.ptzMonitorControl(mMonitor, isDistanX, isDistanY, distanceX, distanceY);
            return true;
        }

        @Override
        public void onLongPress(MotionEvent e) {
            if (channelType == 1) {
                return;
            }
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            return true;
        }
    };

    @Override
    protected void onDestroy() {
        // closeStreamThread starts a timer that keeps running after this point. That timer closes
        // the streams and then calls finish.
        super.onDestroy();
        closeStreamThread();
        if (receiverCallback != null) {
            unregisterReceiver(receiverCallback);
        }
    }

    @Override
    public void onClick(View v) {
        // Utils.isFastDoubleClick throttles rapid taps, so a second tap in quick succession is
        // dropped before any case runs.
        if (Utils.isFastDoubleClick()) {
            return;
        }
        switch (v.getId()) {
            case R.id.iv_back: //退出全屏
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                break;
            case R.id.right_operate:
                updateData();
                break;
            case R.id.right_cut_operate:
                // The loading dialog stays up until the next broadcast arrives, for example the
                // GET_DEVICES_STATE replies to updateOnlineState.
                if (!progressShow) {
                    progressShow = true;
                    pd = Utils.loading(this.activity, this.activity.getString(R.string.loading));
                }
                GroupList.getInstance().updateOnlineState();
                break;
            // Each grid-size button sets the slot count and rebuilds the grid, which also clears
            // all per-slot flags.
            case R.id.iv_live_four:
            case R.id.iv_full_live_four:
                currentChannelTotal = 4;
                initMonitorNewView(currentChannelTotal);
                break;
            case R.id.iv_live_six:
            case R.id.iv_full_live_six:
                currentChannelTotal = 6;
                initMonitorNewView(currentChannelTotal);
                break;
            case R.id.iv_live_eight:
            case R.id.iv_full_live_eight:
                currentChannelTotal = 8;
                initMonitorNewView(currentChannelTotal);
                break;
            case R.id.iv_live_nine:
            case R.id.iv_full_live_nine:
                currentChannelTotal = 9;
                initMonitorNewView(currentChannelTotal);
                break;
            case R.id.iv_live_sixteen:
            case R.id.iv_full_live_sixteen:
                currentChannelTotal = 16;
                initMonitorNewView(currentChannelTotal);
                break;
            case R.id.iv_full_live_close:
            case R.id.iv_live_close:
                // Unbinds whichever slot is currently selected, in both portrait and full-screen
                // layouts.
                closeMonitor(mMonitor, mGroupDev);
                break;

            // These only move the pager; onPageSelected switches between the live stream and
            // playback.
            case R.id.ll_live:
                viewType = 0;
                vp_frag_container.setCurrentItem(0);
                break;
            case R.id.ll_playback:
                viewType = 1;
                vp_frag_container.setCurrentItem(1);
                break;
            case R.id.iv_screen:
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                break;
            case R.id.iv_full_photo:
                cutPhoto();
                break;
            case R.id.iv_full_video:
                // Recording needs an open stream for the selected device channel. A missing map
                // entry or a null or false status shows the no-video toast.
                String key = DID + "_" + currentChannel;
                Boolean isOpen = false;
                if (openStreamMap.containsKey(key)) {
                    isOpen = openStreamMap.get(key).getStatus();
                }
                if (Tools.isEmpty(isOpen) || !isOpen) {
                    Toast.makeShort(activity, R.string.no_video);
                    return;
                }
                if (isOpenVideo.length > currentDeviceIndex && !isOpenVideo[currentDeviceIndex]) { //开启视频录制
                    // Starts are limited to one per 10 seconds. Starting at t, stopping at t+3 s
                    // and tapping again at t+6 s does nothing, while a tap at t+10 s starts again.
                    // Stopping has no such limit.
                    if (System.currentTimeMillis() - timeLastOperate >= 10 * 1000) {
                        timeLastOperate = System.currentTimeMillis();
                        startVideoImage();
                    }
                } else { //关闭视频录制
                    stopVideoImage();
                }
                break;
            case R.id.iv_full_audio:
                // In live mode, audio toggles here for the selected slot. In playback mode, the
                // playback fragment handles it.
                if (viewType == 0) {
                    audioOperate();
                } else {
                    if (operatePlaybackFragment != null) {
                        operatePlaybackFragment.audioOperate();
                    }
                }
                break;
            // Quality and PTZ selection are mutually exclusive and kept in step between the
            // full-screen icons and the fragment's icons. Selecting shows the quality panel, and
            // deselecting goes back to the page buttons.
            case R.id.iv_full_quality: //分辨率
                boolean issl = iv_full_quality.isSelected();
                iv_full_quality.setSelected(!issl);
                iv_full_ptz.setSelected(false);
                if (operateLiveFragment != null) {
                    operateLiveFragment.iv_quality.setSelected(!issl);
                    operateLiveFragment.iv_ptz.setSelected(false);
                }
                if (!issl) {
                    //分辨率设置
                    this.operateItem(OPERATE_ITEM_QUALITY);
                } else {
                    this.operateItem(OPERATE_ITEM_PAGE);
                }
                break;
            // Same toggle as quality, but with the animation flag, so the PTZ panel slides in or
            // out and the fragment pager hides or returns.
            case R.id.iv_full_ptz: //云台
                boolean isss = iv_full_ptz.isSelected();
                iv_full_ptz.setSelected(!isss);
                iv_full_quality.setSelected(false);
                if (operateLiveFragment != null) {
                    operateLiveFragment.iv_ptz.setSelected(!isss);
                    operateLiveFragment.iv_quality.setSelected(false);
                }
                if (!isss) {
                    this.operateItem(OPERATE_ITEM_PTZ, true);
                } else {
                    this.operateItem(OPERATE_ITEM_PAGE, true);
                }
                break;

            case R.id.tv_full_quality_sd:
            case R.id.tv_quality_sd:
                // Quality cannot change while the selected slot is recording.
                if (isOpenVideo[currentDeviceIndex]) {
                    Toast.makeShort(activity, getString(R.string.videoing_no_quality));
                    return;
                }
                // For example, tapping HD sets cutQuality 2 and sends device code 6 (QUALITY_HD).
                cutQuality = 1;
                if (this.operateLiveFragment != null) {
                    this.operateLiveFragment.setImageQuality(QUALITY_SD);
                }
                break;
            case R.id.tv_full_quality_ld:
            case R.id.tv_quality_ld:
                if (isOpenVideo[currentDeviceIndex]) {
                    Toast.makeShort(activity, getString(R.string.videoing_no_quality));
                    return;
                }
                cutQuality = 0;
                if (this.operateLiveFragment != null) {
                    this.operateLiveFragment.setImageQuality(QUALITY_LD);
                }
                break;
            case R.id.tv_full_quality_hd:
            case R.id.tv_quality_hd:
                if (isOpenVideo[currentDeviceIndex]) {
                    Toast.makeShort(activity, getString(R.string.videoing_no_quality));
                    return;
                }
                cutQuality = 2;
                if (this.operateLiveFragment != null) {
                    this.operateLiveFragment.setImageQuality(QUALITY_HD);
                }
                break;
            // ptzOperateItem chooses what iv_reduce and iv_plus send: 0 for focus and 1 for zoom.
            // For 2 (presets), ptzReduce and ptzPlus send nothing. Tapping the same icon again
            // returns to the direction pad.
            case R.id.iv_ptz_zoom:
                ptzOperateItem = 1;
                tv_name.setText(getString(R.string.zoom));
                boolean z = iv_ptz_zoom.isSelected();
                iv_ptz_zoom.setSelected(!z);
                if (!z) {
                    rl_ptz.setVisibility(View.GONE);
                    ll_ptz_handle.setVisibility(View.VISIBLE);
                    ll_ptz_preset_operate.setVisibility(View.GONE);
                } else {
                    rl_ptz.setVisibility(View.VISIBLE);
                    ll_ptz_handle.setVisibility(View.GONE);
                    ll_ptz_preset_operate.setVisibility(View.GONE);
                }
                break;
            case R.id.iv_ptz_focus:
                ptzOperateItem = 0;
                tv_name.setText(getString(R.string.focus));
                boolean zz = iv_ptz_focus.isSelected();
                iv_ptz_focus.setSelected(!zz);
                if (!zz) {
                    rl_ptz.setVisibility(View.GONE);
                    ll_ptz_handle.setVisibility(View.VISIBLE);
                    ll_ptz_preset_operate.setVisibility(View.GONE);
                } else {
                    rl_ptz.setVisibility(View.VISIBLE);
                    ll_ptz_handle.setVisibility(View.GONE);
                    ll_ptz_preset_operate.setVisibility(View.GONE);
                }
                break;
            case R.id.iv_ptz_preset:
                ptzOperateItem = 2;
                boolean zzz = iv_ptz_preset.isSelected();
                iv_ptz_preset.setSelected(!zzz);
                if (!zzz) {
                    rl_ptz.setVisibility(View.GONE);
                    ll_ptz_handle.setVisibility(View.GONE);
                    ll_ptz_preset_operate.setVisibility(View.VISIBLE);
                } else {
                    rl_ptz.setVisibility(View.VISIBLE);
                    ll_ptz_handle.setVisibility(View.GONE);
                    ll_ptz_preset_operate.setVisibility(View.GONE);
                }
                break;
            case R.id.iv_reduce: //减速、拉方法
                // The icon's selection state is the on/off state: the first tap sends "1" and the
                // next sends "0". A running opposite action is stopped with "0" first, so reduce
                // and plus are never both on.
                boolean isIVRSelected = iv_reduce.isSelected();
                iv_reduce.setSelected(!isIVRSelected);
                String operatorSwitch = isIVRSelected ? "0" : "1";
                if (iv_plus.isSelected()) {
                    ptzPlus("0");
                    iv_plus.setSelected(false);
                }
                ptzReduce(operatorSwitch);
                break;
            case R.id.iv_plus: //加速、推方法
                boolean isIVPSelected = iv_plus.isSelected();
                iv_plus.setSelected(!isIVPSelected);
                String operatorSwitch2 = isIVPSelected ? "0" : "1";
                if (iv_reduce.isSelected()) {
                    ptzReduce("0");
                    iv_reduce.setSelected(false);
                }
                ptzPlus(operatorSwitch2);
                break;
            // presetSet 0 makes the RET_PTZ_PRESET reply show the "set" toast. An empty field
            // sends nothing and asks for a number.
            case R.id.btn_ptz_preset_set:
                //设置预设值
                presetSet = 0;
                String number = et_preset_position.getText().toString();
                if (number != null && number.length() > 0) {
                    DevicesManage.getInstance().ptzPreset(DID, String.valueOf(currentChannel), "set", number);
                } else {
                    //输入预置位
                    Toast.makeShort(activity, activity.getString(R.string.live_ptz_preset_input));
                    return;
                }
                break;
            case R.id.btn_ptz_preset_call:
                // presetSet 1 makes the reply show the "called" toast. "goto" moves the camera to
                // the typed preset.
                presetSet = 1;
                String numberCall = et_preset_position.getText().toString();
                if (numberCall != null && numberCall.length() > 0) {
                    DevicesManage.getInstance().ptzPreset(DID, String.valueOf(currentChannel), "goto", numberCall);
                } else {
                    //输入预置位
                    Toast.makeShort(activity, activity.getString(R.string.live_ptz_preset_input));
                    return;
                }
                break;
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
                // Appends the pressed digit to the field. "25" plus 6 gives "256", which is
                // accepted, while "25" plus 7 gives "257" and is rejected. Leading zeros are kept
                // as typed, so "0" then "5" shows "05".
                int text = Integer.parseInt(((Button) v).getText().toString());
                String beforeStr = et_preset_position.getText().toString();
                String content = beforeStr + text;
                if (content != null && content.length() > 0 && Integer.parseInt(content) > 256) {
                    //预置位范围
                    Toast.makeShort(activity, activity.getString(R.string.live_ptz_preset_upper));
                    return;
                }
                et_preset_position.setText(content);
                break;
            case R.id.btn_ptz_preset_delete:
                // Removes the last character; an empty field stays empty.
                String contentDelete = et_preset_position.getText().toString();
                if (contentDelete != null && contentDelete.length() > 0) {
                    contentDelete = contentDelete.substring(0, contentDelete.length() - 1);
                } else {
                    contentDelete = "";
                }
                et_preset_position.setText(contentDelete);
                break;
            case R.id.iv_ptz_close:
                // Closing the PTZ panel deselects the fragment's PTZ icon and animates back to the
                // page buttons.
                if (operateLiveFragment != null) {
                    operateLiveFragment.iv_ptz.setSelected(false);
                }
                this.operateItem(OPERATE_ITEM_PAGE, true);
                break;
            case R.id.iv_ptz_up:
                DevicesManage.getInstance().ptzNormal(DID, String.valueOf(currentChannel), "up", "5", "500", null);
                break;
            case R.id.iv_ptz_down:
                DevicesManage.getInstance().ptzNormal(DID, String.valueOf(currentChannel), "down", "5", "500", null);
                break;
            case R.id.iv_ptz_left:
                DevicesManage.getInstance().ptzNormal(DID, String.valueOf(currentChannel), "right", "5", "500", null);
                break;
            case R.id.iv_ptz_right:
                DevicesManage.getInstance().ptzNormal(DID, String.valueOf(currentChannel), "left", "5", "500", null);
                break;
        }
    }

    /**
     * Builds an HTTP-style PUT text and sends it with cmd902. The path uses channel+1, so channel
     * 0 with focus selected and value "1" gives "PUT /PTZ/1/FocusFar HTTP/1.1", a blank line, and
     * "Param1=1&Param2=10". Zoom uses ZoomIn with Param2=3.
     */
    private void ptzReduce(String value) {
        String c = String.valueOf(currentChannel + 1);
        if (ptzOperateItem == 0) { //聚焦
            String path = "/PTZ/" + c + "/FocusFar";
            String ptz = "PUT " + path + " HTTP/1.1 \r\n";
            ptz += "\r\n";
            ptz += "Param1=" + value + "&Param2=10";
            DevicesManage.getInstance().cmd902(DID, ptz, "");
        } else if (ptzOperateItem == 1) { //变倍
            String path = "/PTZ/" + c + "/ZoomIn";
            String ptz = "PUT " + path + " HTTP/1.1 \r\n";
            ptz += "\r\n";
            ptz += "Param1=" + value + "&Param2=3";
            DevicesManage.getInstance().cmd902(DID, ptz, "");
        }
    }

    /**
     * Counterpart of ptzReduce, sending FocusNear or ZoomOut with the same format and parameters.
     */
    private void ptzPlus(String value) {
        String c = String.valueOf(currentChannel + 1);
        if (ptzOperateItem == 0) { //聚焦
            String path = "/PTZ/" + c + "/FocusNear";
            String ptz = "PUT " + path + " HTTP/1.1 \r\n";
            ptz += "\r\n";
            ptz += "Param1=" + value + "&Param2=10";
            DevicesManage.getInstance().cmd902(DID, ptz, "");
        } else if (ptzOperateItem == 1) { //变倍
            String path = "/PTZ/" + c + "/ZoomOut";
            String ptz = "PUT " + path + " HTTP/1.1 \r\n";
            ptz += "\r\n";
            ptz += "Param1=" + value + "&Param2=3";
            DevicesManage.getInstance().cmd902(DID, ptz, "");
        }
    }

    /**
     * Opens device settings for the selected slot's device with request code 3. mGroupDev must be
     * set and its DID must be found in FList.
     */
    public void operateSetting() {
        Intent intent = new Intent(activity, DeviceSetActivity.class);
        DeviceVO device = FList.getInstance().getDeviceVOById(mGroupDev.getDid());
        intent.putExtra("DID", mGroupDev.getDid());
        intent.putExtra("name", device.getName());
        intent.putExtra("deviceVO", device);
        startActivityForResult(intent, 3);
    }

    // 操作组
    public void operateItem(int selected, boolean... args) {
        // Every panel in both layouts is hidden first, so exactly one group is visible once the
        // switch finishes.
        ll_more_page.setVisibility(View.GONE);
        ll_quality.setVisibility(View.GONE);
        ll_ptz.setVisibility(View.GONE);
        ll_ptz_operate.setVisibility(View.GONE);
        rl_ptz.setVisibility(View.GONE);
        rl_ptz.setVisibility(View.GONE);
        rl_timelist_operation.setVisibility(View.GONE);
        ll_ptz_preset_operate.setVisibility(View.GONE);
        ll_full_more_page.setVisibility(View.GONE);
        ll_full_quality.setVisibility(View.GONE);
        ll_full_ptz.setVisibility(View.GONE);
        rl_timelist_operation_full.setVisibility(View.GONE);


        switch (selected) {
            case OPERATE_ITEM_PAGE:
                ll_more_page.setVisibility(View.VISIBLE);
                ll_full_more_page.setVisibility(View.VISIBLE);
                ll_ptz_operate.setVisibility(View.GONE);
                // The optional flag animates the PTZ panel away and shows the fragment pager
                // again. Calls without it switch instantly.
                if (args != null && args.length > 0) { //作用下直播界面
                    if (args[0]) {
                        Animation translateAnimation = AnimationUtils.loadAnimation(activity, R.anim.scroll_down);
                        ll_ptz_operate.setAnimation(translateAnimation);
                        ll_ptz_operate.startAnimation(translateAnimation);
                        vp_frag_container.setVisibility(View.VISIBLE);
                    }
                }
                break;
            case OPERATE_ITEM_QUALITY:
                ll_quality.setVisibility(View.VISIBLE);
                ll_full_quality.setVisibility(View.VISIBLE);
                ll_ptz_operate.setVisibility(View.GONE);
                if (args != null && args.length > 0) { //作用下直播界面
                    if (args[0]) {
                        Animation translateAnimation = AnimationUtils.loadAnimation(activity, R.anim.scroll_down);
                        ll_ptz_operate.setAnimation(translateAnimation);
                        ll_ptz_operate.startAnimation(translateAnimation);
                        vp_frag_container.setVisibility(View.VISIBLE);
                    }
                }
                break;
            case OPERATE_ITEM_PTZ:
                // PTZ always acts on one camera, so the grid first shows only the selected slot.
                monitorTools.viewSingle(currentDeviceIndex);
                if (args != null && args.length > 0) { //作用下直播界面
                    if (args[0]) {
                        Animation translateAnimation = AnimationUtils.loadAnimation(activity, R.anim.scroll_up);
                        ll_ptz_operate.setAnimation(translateAnimation);
                        ll_ptz_operate.startAnimation(translateAnimation);
                        vp_frag_container.setVisibility(View.GONE);
                    }
                }
                ll_ptz_operate.setVisibility(View.VISIBLE);
                rl_ptz.setVisibility(View.VISIBLE);
                ll_ptz.setVisibility(View.VISIBLE);

                ll_full_ptz.setVisibility(View.VISIBLE);
                break;
            case OPERATE_ITEM_PLAYBACK:
                // Playback shows the timeline that matches the current layout; in full screen it
                // also hides the operation bar.
                if (isFullScreen) {
                    ll_full_operate.setVisibility(View.GONE);
                    rl_timelist_operation_full.setVisibility(View.VISIBLE);
                } else {
                    rl_timelist_operation.setVisibility(View.VISIBLE);
                    rl_timelist_operation_full.setVisibility(View.GONE);
                }
                vp_frag_container.setVisibility(View.VISIBLE);
                break;

        }
    }

    /**
     * Rebuilds the grid for a new slot count. It fills total placeholder slots, overlays stored
     * devices with setGroupDeviceData, releases the old monitors, reallocates the per-slot arrays
     * and creates new monitors through monitorTools.createMore.
     */
    private void initMonitorNewView(int total) {
        groupDeviceList.clear();
        for (int i = 0; i < total; i++) {
            GroupDeviceVO deviceVO = new GroupDeviceVO();
            deviceVO.setName("cam" + (i + 1));
            deviceVO.setSelected(false);
            groupDeviceList.add(deviceVO);
        }

        // Slots must be filled before createMore, which builds the monitors from groupDeviceList.
        setGroupDeviceData();

        //释放监控
        monitorTools.clearAllMonitor();
        quality = new int[total];
        isOpenVideo = new boolean[total];
        isOpenAudio = new boolean[total];
        m_lastBmp = new Bitmap[total];
        m_lastYuv = new YuvVO[total];
        // A selected slot that the smaller grid no longer has falls back to the first slot.
        if (currentDeviceIndex >= total) {
            currentDeviceIndex = 0;
        }
        // Tapping a slot opens the channel-picker dialog for that slot, after the same fast-tap
        // guard as onClick.
        monitorTools.createMore(this.rv_list, groupDeviceList, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Utils.isFastDoubleClick()) {
                    return;
                }
                LiveViewActivity.this.selectChannel(v);
            }
        });

        if (operateLiveFragment != null) {
            // Shows the selected slot out of the total, for example "1/4" for slot 0 in a 4-slot
            // grid.
            operateLiveFragment.setCurrentChannel((currentDeviceIndex + 1) + "/" + currentChannelTotal);
        }
    }

    /**
     * Puts each stored device of this group into the slot given by its position. The one device
     * whose position equals startPosition, as picked by min() with the comparator below, is marked
     * selected, and all others are unselected.
     */
    public void setGroupDeviceData() {
        List<GroupDeviceVO> list = GroupList.getInstance().getListData(groupVO.getUserId(), groupVO.getId());
        int startPosition = 0;
        if (!list.isEmpty()) {
            Optional<GroupDeviceVO> min = list.stream().min(new Comparator<GroupDeviceVO>() {
                @Override
                public int compare(GroupDeviceVO t1, GroupDeviceVO t2) {
                    return t1.getPosition() >= t2.getPosition() ? 1 : 0;
                }
            });
            startPosition = min.get().getPosition();
        }
        for (GroupDeviceVO vo : list) {
            // Entries from other groups are skipped even if GroupList returns them.
            if (!vo.getGid().equals(groupVO.getId())) {
                continue;
            }
            int position = vo.getPosition();
            // Devices whose position lies beyond the current grid stay stored but are not shown; a
            // device at position 5 is hidden in a 4-slot grid.
            if (position >= groupDeviceList.size()) {
                continue;
            }
            vo.setSelected(false);
            if (position == startPosition) {
                vo.setSelected(true);
            }
            groupDeviceList.set(position, vo);
        }
    }

    /**
     * Only the first call has any effect, because later calls return while mMonitor is set. The
     * slot index comes from the monitor's content description, and that slot's quality starts at
     * LD.
     */
    public void setCurrentMonitor(MoreMonitor m, GroupDeviceVO groupDev) {
        if (mMonitor != null) {
            return;
        }
        this.mMonitor = m;
        this.mGroupDev = groupDev;
        this.DID = groupDev.getDid();
        currentChannel = Integer.parseInt(groupDev.getChannel());
        currentDeviceIndex = Integer.parseInt(m.getContentDescription().toString());
        quality[currentDeviceIndex] = QUALITY_LD;
    }

    /**
     * All six labels are reset to white, and the two labels for cutQuality are then tinted. For
     * example, cutQuality 1 highlights both SD labels.
     */
    public void updateCutQuality() {
        this.tv_full_quality_ld.setTextColor(this.getResources().getColor(R.color.white));
        this.tv_full_quality_sd.setTextColor(this.getResources().getColor(R.color.white));
        this.tv_full_quality_hd.setTextColor(this.getResources().getColor(R.color.white));
        this.tv_quality_ld.setTextColor(this.getResources().getColor(R.color.white));
        this.tv_quality_sd.setTextColor(this.getResources().getColor(R.color.white));
        this.tv_quality_hd.setTextColor(this.getResources().getColor(R.color.white));
        switch (this.cutQuality) {
            case 1:
                this.tv_full_quality_sd.setTextColor(this.getResources().getColor(R.color.title_color));
                this.tv_quality_sd.setTextColor(this.getResources().getColor(R.color.title_color));
                break;
            case 0:
                this.tv_full_quality_ld.setTextColor(this.getResources().getColor(R.color.title_color));
                this.tv_quality_ld.setTextColor(this.getResources().getColor(R.color.title_color));
                break;

            case 2:
                this.tv_full_quality_hd.setTextColor(this.getResources().getColor(R.color.title_color));
                this.tv_quality_hd.setTextColor(this.getResources().getColor(R.color.title_color));
                break;
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        // The page index is the mode: 0 is live and 1 is playback.
        viewType = position;
        if (position == 0) {
            tv_live.setSelected(true);
            tv_playback.setSelected(false);
            monitorTools.viewMore();
            operateItem(OPERATE_ITEM_PAGE);
            //关闭回放
            DevicesManage.getInstance().playbackClose(DID, currentChannel);
            // The stream is opened on a new thread so the device call does not run on the UI
            // thread.
            new Thread(new StartVideo(DID, String.valueOf(currentChannel), String.valueOf(quality[currentDeviceIndex]))).start();

        } else {
            tv_live.setSelected(false);
            tv_playback.setSelected(true);
            monitorTools.viewSingle(currentDeviceIndex);
            operateItem(OPERATE_ITEM_PLAYBACK);
            // The live stream is closed, the previous records are dropped, and playback restarts
            // from today at 00:00:00. openPlaybackByDay then loads today's records.
            DevicesManage.getInstance().closeVideoStream(DID, String.valueOf(currentChannel));
            recordDays.clear();
            recordList.clear();
            //开启回放
            Date currentDate = new Date();
            Calendar instance = Calendar.getInstance();
            instance.setTime(currentDate);
            iPlaybackYear = instance.get(Calendar.YEAR);
            iPlaybackMonth = instance.get(Calendar.MONTH) + 1;
            iPlaybackDay = instance.get(Calendar.DAY_OF_MONTH);
            iPlaybackHour = 0;
            iPlaybackMinute = 0;
            iPlaybackSecond = 0;
            openPlaybackByDay();
        }
        showLivePlayback(viewType);
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void updateAVInfo(final String DID, final int channel, final int status, final int chunk, final String date) {
    }

    @Override
    public void updateMoreVFrame(final String DID, final int channel, Bitmap bitmap) {
        // The first frame of a stream marks its entry open, even if no RET_OPENSTREAM reply has
        // done so.
        if (!(Tools.isEmpty(openStreamMap.get(DID + "_" + channel)))) {
            if (!openStreamMap.get(DID + "_" + channel).getStatus()) {
                openStreamMap.get(DID + "_" + channel).setStatus(true);
            }
        }
        // new Handler() binds to the looper of the thread that delivers this callback, and the
        // bitmap is stored when that looper runs the task.
        new Handler().post(new UpadteNvrUI(DID, channel, bitmap));
    }

    @Override
    public void updateMoreYUVFrame(final String DID, final int channel, final byte[] yuv, final int videoWidth,
                                   final int videoHeight, final int timestamp, final String date) {
        String key = DID + "_" + channel;
        // As with bitmaps, the first YUV frame marks the stream open in openStreamMap.
        if (!(Tools.isEmpty(openStreamMap.get(DID + "_" + channel)))) {
            if (!openStreamMap.get(key).getStatus()) {
                openStreamMap.get(key).setStatus(true);
            }
        }
        // Every frame starts its own thread. UpadteYUVNvrUI posts any view change back through
        // mHandler.
        new Thread(new UpadteYUVNvrUI(DID, channel, new YuvVO(yuv, videoWidth, videoHeight))).start();

    }

    @Override
    public void updateMoreDataAVInfoDate(String did, int onLine, int startTime, byte allFrameLen) {
        // Ignores info for any device or channel other than the selected monitor's; the onLine
        // argument is compared with the monitor's channel. Live mode never moves the timeline.
        if (mMonitor.getDID() == null || !did.equals(mMonitor.getDID()) || mMonitor.getMchannel() != onLine) {
            return;
        }
        if (viewType == 0) { //直播模式不更新时间轴
            return;
        }
        Calendar instance = Calendar.getInstance();
        // startTime is in seconds. The 1000L keeps the product in long, because an int would
        // overflow past 2,147,483 seconds. Subtracting the zone's offset makes the local
        // Calendar fields read as the UTC fields of startTime would, daylight saving included. In
        // UTC+8 the offset is 28,800,000 ms.
        instance.setTimeInMillis(startTime * 1000L - instance.getTimeZone().getOffset(startTime * 1000L));

        int playbackYear = instance.get(Calendar.YEAR);
        int playbackMonth = instance.get(Calendar.MONTH) + 1;
        int playbackDay = instance.get(Calendar.DAY_OF_MONTH);
        int playbackHour = instance.get(Calendar.HOUR_OF_DAY);
        int playbackMinute = instance.get(Calendar.MINUTE);
        int playbackSecond = instance.get(Calendar.SECOND);
        // A decoded day exactly one day away from the playback day sets currentDay to -1, which is
        // passed to the timeline as the day offset. Otherwise currentDay is 0.
        if (Math.abs(playbackDay - iPlaybackDay) == 1) {
            //跨天播放
            currentDay = -1;
        } else {
            currentDay = 0;
        }
        // The timeline moves only when no playback day is set yet, or the decoded date equals the
        // playback date; frames from other days leave it unchanged.
        if (iPlaybackYear == 0 || iPlaybackMonth == 0 || iPlaybackDay == 0 || (Math.abs(playbackYear - iPlaybackYear) == 0 && Math.abs(playbackMonth - iPlaybackMonth) == 0 && Math.abs(playbackDay - iPlaybackDay) <= 0)) {
            // While a seek or day change has seekTimeout above 0, position updates are dropped
            // until RET_PLAYBACK_START resets it.
            if (seekTimeout > 0) {
                return;
            }
            //时间轴更新
            iPlaybackHour = playbackHour;
            iPlaybackMinute = playbackMinute;
            iPlaybackSecond = playbackSecond;
            // The time fields are written on the callback thread, and the timeline redraw is
            // posted to the main thread.
            mHandler.post(mUpdatePlaybackTime);
        }
    }

    @Override
    public void updateMoreDataAVInfo(final String deviceId, final int channel, final byte[] buffer, final int length, final int type, final int videoTime, final int width, final int height, final int isKeyFream) {
    }


    /**
     * Value type for openStreamMap entries: the open flag plus the slot index. Both fields are
     * boxed and stay null after the no-argument constructor, which is why readers check status for
     * null.
     */
    public class StateLocationVO implements Serializable {

        private Boolean status;

        private Integer position;

        public StateLocationVO() {
        }

        public StateLocationVO(boolean b, int i) {
            this.status = b;
            this.position = i;
        }

        public Boolean getStatus() {
            return status;
        }

        public void setStatus(Boolean status) {
            this.status = status;
        }

        public Integer getPosition() {
            return position;
        }

        public void setPosition(Integer position) {
            this.position = position;
        }
    }

    /**
     * Stores the bitmap in the currently selected slot's entry, not by the frame's own device or
     * channel.
     */
    class UpadteNvrUI implements Runnable {
        private String did;
        private int channel;
        private Bitmap bitmap;

        public UpadteNvrUI(String did, int channel, Bitmap bitmap) {
            this.did = did;
            this.channel = channel;
            this.bitmap = bitmap;
        }

        @Override
        public void run() {
            m_lastBmp[currentDeviceIndex] = this.bitmap;
        }
    }

    class UpadteYUVNvrUI implements Runnable {
        private String did;
        private int channel;
        private YuvVO yuvVO;

        public UpadteYUVNvrUI(String did, int channel, YuvVO yuvVO) {
            this.did = did;
            this.channel = channel;
            this.yuvVO = yuvVO;
        }

        @Override
        public void run() {
            // Keeps the latest YUV frame of the stream's slot for screenshots and the last picture
            // saved on close. For devType "PANEL", the monitor at the stream's slot is resized to
            // the frame size and centred, so a 720×1280 frame gives a 720×1280 px view.
            StateLocationVO stateLocationVO = openStreamMap.get(this.did + "_" + this.channel);
            // The length check guards against a slot index beyond the current array after the grid
            // has been shrunk.
            if (stateLocationVO != null && m_lastYuv.length > stateLocationVO.getPosition())
                m_lastYuv[stateLocationVO.getPosition()] = this.yuvVO;
            // Any YUV frame marks the stream as open, a flag that the seek reply and playback
            // close also use.
            isOpenStream = true;
            DeviceVO deviceVO = FList.getInstance().getDeviceVOById(this.did);
            if (stateLocationVO != null && monitors.get(stateLocationVO.getPosition()) != null && deviceVO != null) {
                if (deviceVO.getDevType() != null) {
                    if ("PANEL".equals(deviceVO.getDevType())) {
                        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(this.yuvVO.getWidth(), this.yuvVO.getHeight());
                        lp.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
                        // Layout changes must run on the main thread, so the new size is posted
                        // through mHandler instead of being applied on this frame's thread.
                        mHandler.post(() -> monitors.get(stateLocationVO.getPosition()).setLayoutParams(lp));
                    }
                }
            }
        }
    }

    /**
     * Serves the live and playback fragments by index. update swaps the list and notifies the
     * pager.
     */
    public class MyPagerAdapter extends FragmentPagerAdapter {
        private List<Fragment> fragments;

        public MyPagerAdapter(FragmentManager fm) {
            super(fm);
            this.fragments = new ArrayList<>();
        }

        public MyPagerAdapter(FragmentManager fm, List<Fragment> fragments) {
            super(fm);
            this.fragments = fragments;
        }

        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        public void update(List<Fragment> fragments) {
            this.fragments = fragments;
            notifyDataSetChanged();
        }

        // 每次刷新都重新创建页面
        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes the pager treat every page as changed on notifyDataSetChanged,
            // so pages are rebuilt after update.
            return POSITION_NONE;
        }
    }


    /**
     * The talk calls take only the device id, so talk targets the selected device, not a
     * particular channel.
     */
    protected void startTalk() {
        DevicesManage.getInstance().startTalk(DID);
    }

    protected void speak(String state) {
        DevicesManage.getInstance().speak(DID, state);
    }

    protected void stopTalk() {
        DevicesManage.getInstance().stopTalk(DID);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                //  确定按钮被点击，处于说话状态
                String did = mGroupDev == null ? null : mGroupDev.getDid() + "_" + mGroupDev.getChannel();
                if (mGroupDev == null || openStreamMap.isEmpty() || openStreamMap.get(did) == null || (openStreamMap.get(did).getStatus() != null && openStreamMap.get(did).getStatus() == false)) {
                    Toast.makeShort(activity, R.string.no_video);
                    return true;
                }
                moveX = event.getX();
                moveY = event.getY();

                // Returning true for ACTION_DOWN keeps the following move and up events coming to
                // this listener.
                beginTalk();
                return true;
            case MotionEvent.ACTION_UP:
                //  手指弹起时，说话状态结束，通知服务器并释放语音资源
                endTalk();
                break;
            case MotionEvent.ACTION_MOVE:
                // The touch-down point is the reference. A finger that drifts more than 100 px on
                // either axis, for example 120 px right, ends talk before release.
                float dx = Math.abs(event.getX() - moveX);
                float dy = Math.abs(event.getY() - moveY);
                //  手指移出按钮范围时结束对讲
                if (isTalk && (dx > 100 || dy > 100)) {
                    endTalk();
                    return false;
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                // 语音过程中出现意外情况，同样需要结束录音并通知服务器并释放语音资源
                endTalk();
                break;
        }
        return false;
    }

    /**
     * Press sends "start" and release sends "stop" for the same direction. Other actions, such as
     * moves, send nothing.
     */
    private void ptzControl(View view, String dir, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                view.setSelected(true);
                DevicesManage.getInstance().ptzControl(DID, String.valueOf(currentChannel), dir, "3", "200", "start");
                break;
            case MotionEvent.ACTION_UP:
                view.setSelected(false);
                DevicesManage.getInstance().ptzControl(DID, String.valueOf(currentChannel), dir, "3", "200", "stop");
                break;
        }
    }

    /**
     * 开始对讲
     */
    public void beginTalk() {
        // isTalk is set first so the move check in onTouch can end talk. The device talk session
        // and the voice animation start before speak("start") is sent.
        isTalk = true;
        startTalk();
        startVoice();
        iv_full_talk.setSelected(true);
        if (operateLiveFragment != null) {
            operateLiveFragment.tv_talk.setSelected(true);
            operateLiveFragment.iv_talk.setSelected(true);
        }

        speak("start");
    }

    /**
     * 结束对讲
     */
    public void endTalk() {
        // The reverse of beginTalk: speak("stop") goes out before the talk session is closed, and
        // the voice animation and button states are reset.
        isTalk = false;
        speak("stop");
        stopTalk();
        stopVoice();
        iv_full_talk.setSelected(false);
        if (operateLiveFragment != null) {
            operateLiveFragment.tv_talk.setSelected(false);
            operateLiveFragment.iv_talk.setSelected(false);
        }


    }

    private AnimationDrawable animationVoice;

    /***
     * 开启对讲效果图片
     */
    public void startVoice() {
        // R.anim.voice_state is an animation-list, so the drawable is cast to AnimationDrawable
        // and started. It is kept in a field so stopVoice can stop it.
        ll_voice.setVisibility(View.VISIBLE);
        iv_voice.setImageResource(R.anim.voice_state);
        animationVoice = (AnimationDrawable) iv_voice.getDrawable();
        animationVoice.start();
    }

    /****
     * 关闭对讲效果图片
     */
    public void stopVoice() {
        ll_voice.setVisibility(View.GONE);
        // The null check makes a second stopVoice, or one without an earlier startVoice, do
        // nothing.
        if (animationVoice != null) {
            animationVoice.stop();
            animationVoice = null;
        }
    }

    /**
     * 时间轴
     */
    public int iPlaybackYear;
    public int iPlaybackMonth;
    public int iPlaybackDay;
    public int iPlaybackHour;
    public int iPlaybackMinute;
    public int iPlaybackSecond;
    /**
     * The last seek target, in the "yyyyMMdd HH:mm:ss" form that the RET_PLAYBACK_SEEK handler
     * parses.
     */
    public String m_seekTime;
    /**
     * Display time of the playback position. mUpdatePlaybackTime stops changing it while playback
     * is paused.
     */
    public String currentSetTime = "";

    boolean isFirst = false;
    boolean isPause = false;
    boolean isExsit = false;
    boolean isAudioStream = false;

    int seekTimeout = 3;//seek返回后拖到时间存在不正确，暂停平台数据回传
    /**
     * Day offset passed to the timeline: 0 for the playback day and -1 once playback has crossed
     * into the next day.
     */
    int currentDay = 0;

    public SelectCalendarDialog dialogSelectCalendar;

    public int opt_year;
    public int opt_month;
    /**
     * Channel labels built by getPlaybackDeviceInfo. Each call appends to the same list.
     */
    private ArrayList<String> arryChannels = new ArrayList<>();
    private SelectChannelPopupWindow popupWindowSelectChannel;
    private AdapterView.OnItemClickListener itemClickSelectChannel;

    private Handler playback_handler;

    /***
     * 回放功能
     */
    private void initPlaybackView() {
        rl_timelist_operation = findViewById(R.id.rl_timelist_operation);
        rl_timelist_operation_full = findViewById(R.id.rl_timelist_operation_full);
        timeLineView = findViewById(R.id.timeLineView);
        // Both timelines report to this activity; the full-screen one is drawn in white.
        timeLineView_full = findViewById(R.id.timeLineView_full);
        /*************************************
         * 设置TimeLineView回调事件
         */
        // 时间轴事件
        timeLineView.setTimeViewInterface(this);
        timeLineView_full.setTimeViewInterface(this, getResources().getColor(R.color.white));
    }

    private long lastTotalRxBytes = 0;//计算网络用的
    private long lastTimeStamp = 0;


    /**
     * Resets playback to today at 00:00:00, prepares the channel picker and the network counters,
     * switches to full screen if already in landscape, and asks for this month's recording days.
     * The reply arrives as RET_GET_RECORDINFO_BY_MONTH.
     */
    protected void setUpPlaybackView() {
        lastTotalRxBytes = getTotalRxBytes();
        lastTimeStamp = System.currentTimeMillis();

        Date currentDate = new Date();
        Calendar instance = Calendar.getInstance();
        instance.setTime(currentDate);
        iPlaybackYear = instance.get(Calendar.YEAR);
        iPlaybackMonth = instance.get(Calendar.MONTH) + 1;
        iPlaybackDay = instance.get(Calendar.DAY_OF_MONTH);

        iPlaybackHour = 0;
        iPlaybackMinute = 0;
        iPlaybackSecond = 0;

        timeLineView.setStartTime(0, 0 * 3600 + 0 * 60 + 0);
        timeLineView_full.setStartTime(0, iPlaybackHour * 3600 + iPlaybackMinute * 60 + iPlaybackSecond);
        currentSetTime = String.format("%04d-%02d-%02d %02d:%02d:%02d", iPlaybackYear, iPlaybackMonth, iPlaybackDay,
                iPlaybackHour, iPlaybackMinute, iPlaybackSecond);

        // Choosing a channel closes the current playback, resets to 00:00:00 and reloads the day's
        // records for the chosen channel. playbackByDay(false) keeps that reset time rather than
        // jumping to the last record.
        itemClickSelectChannel = new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if(Utils.isFastDoubleClick()){
                    return;
                }
                popupWindowSelectChannel.dismiss();
                currentChannel = position;
                DevicesManage.getInstance().playbackClose(DID, currentChannel);
                iPlaybackHour = 0;
                iPlaybackMinute = 0;
                iPlaybackSecond = 0;
                // Picking from the list uses the list position directly as the channel number.
                DevicesManage.getInstance().getRecordInfoByDay(DID, currentChannel, Integer.parseInt(mGroupDev.getChannelCount()), "all", String.valueOf(iPlaybackYear), String.valueOf(iPlaybackMonth),
                        String.valueOf(iPlaybackDay), new DevRetCallback.GetRecordInfoByDayListener() {
                            @Override
                            public void onSuccess(List<RecordListVO> result) {
                                recordList.clear();
                                recordList.addAll(result);
                                playbackByDay(false);

                            }

                            @Override
                            public void onFail() {
                                if (progressShow) {
                                    progressShow = false;
                                    pd.dismiss();
                                }
                            }
                        });
            }
        };

        playback_handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
            }
        };

        if (getResources().getConfiguration()
                .orientation == Configuration.ORIENTATION_LANDSCAPE) {
            fullScreen();
            // Message 0 matches no case in mHandler, so it only queues an empty message.
            mHandler.sendEmptyMessage(0);
        }
        openPlaybackByMonth(iPlaybackYear, iPlaybackMonth);
    }

    /**
     * The per-uid counter is only a support check. The value returned is the device-wide total of
     * received bytes divided by 1024, for example 5,242,880 bytes gives 5120 KB, or 0 when the uid
     * counter is unsupported.
     */
    private long getTotalRxBytes() {
        // 转为KB
        return TrafficStats.getUidRxBytes(getApplicationInfo().uid) == TrafficStats.UNSUPPORTED ? 0 : (TrafficStats.getTotalRxBytes() / 1024);

    }

    /**
     * Built during activity construction, so it runs on the main thread. The callback returns
     * false for every message, including code 0.
     */
    Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case SHOW_LIVE_HANDLER:
                    //隐藏时间轴view
                    rl_timelist_operation.setVisibility(View.GONE);
                    rl_timelist_operation_full.setVisibility(View.GONE);
                    break;
                case SHOW_PLAYBACK_HANDLER:
                    //显示时间轴view
                    rl_timelist_operation.setVisibility(View.VISIBLE);
                    rl_timelist_operation_full.setVisibility(View.GONE);
                    break;
            }
            return false;
        }
    });


    /**
     * An empty start or end time defaults to the whole playback day, 00:00:00 to 23:59:59. Values
     * already set by playbackByDay or a seek are used as they are.
     */
    public final Runnable startPlaybackVideo = new Runnable() {
        @Override
        public void run() {
            if (Tools.isEmpty(startTime)) {
                startTime = String.format("%04d%02d%02d %02d:%02d:%02d", iPlaybackYear, iPlaybackMonth,
                        iPlaybackDay, 0, 0, 0);
            }
            if (Tools.isEmpty(endTime)) {
                endTime = String.format("%04d%02d%02d %02d:%02d:%02d", iPlaybackYear, iPlaybackMonth,
                        iPlaybackDay, 23, 59, 59);
            }
            DevicesManage.getInstance().playbackStart(DID, currentChannel, Integer.parseInt(mGroupDev.getChannelCount()), "all", startTime, endTime, null);
        }
    };

    /**
     * Needs recordList loaded. An empty list clears both timelines and starts nothing. Otherwise
     * playback begins at the day's last record and runs to that record's end.
     */
    private void playbackByDay(boolean isOpen) {
        if (progressShow) {
            progressShow = false;
            pd.dismiss();
        }
        Log.e(TAG, "playback-byDay:" + System.currentTimeMillis());

        if (recordList.isEmpty()) {
            timeLineView.updateTimeLineData(recordList);
            timeLineView_full.updateTimeLineData(recordList);
            return;
        }
        startTime = recordList.get(recordList.size() - 1).getStart_time();
        // With isOpen true, the timeline jumps to the clock time of the last record's start. With
        // false, the date part of that start is kept and the clock part is replaced by the current
        // hour, minute and second, each passed through Utils.convertTimeFmt.
        if (isOpen) {
            Date startD = DateConvertUtils.convertStrByDate(startTime, "yyyyMMdd HH:mm:ss");
            Calendar instance = Calendar.getInstance();
            instance.setTime(startD);

            iPlaybackHour = instance.get(Calendar.HOUR_OF_DAY);
            iPlaybackMinute = instance.get(Calendar.MINUTE);
            iPlaybackSecond = instance.get(Calendar.SECOND);
        } else {
            if (startTime.contains(" ")) {
                startTime = startTime.split(" ")[0] + " " + Utils.convertTimeFmt(String.valueOf(iPlaybackHour)) + ":" +
                        Utils.convertTimeFmt(String.valueOf(iPlaybackMinute)) + ":" + Utils.convertTimeFmt(String.valueOf(iPlaybackSecond));
            }
        }

        endTime = recordList.get(recordList.size() - 1).getEnd_time();

        timeLineView.setStartTime(0, iPlaybackHour * 3600 + iPlaybackMinute * 60 + iPlaybackSecond);
        timeLineView_full.setStartTime(0, iPlaybackHour * 3600 + iPlaybackMinute * 60 + iPlaybackSecond);
        currentSetTime = String.format("%04d-%02d-%02d %02d:%02d:%02d", iPlaybackYear, iPlaybackMonth, iPlaybackDay,
                iPlaybackHour, iPlaybackMinute, iPlaybackSecond);
        timeLineView.updateTimeLineData(recordList);
        timeLineView_full.updateTimeLineData(recordList);
        (new Thread(startPlaybackVideo)).start();
    }


    /***
     * 通知修改时间戳
     */
    final Runnable mUpdatePlaybackTime = new Runnable() {
        @Override
        public void run() {
            timeLineView.setStartTime(currentDay, iPlaybackHour * 3600 + iPlaybackMinute * 60 + iPlaybackSecond);
            timeLineView_full.setStartTime(currentDay, iPlaybackHour * 3600 + iPlaybackMinute * 60 + iPlaybackSecond);

            String currentTime = String.format("%04d-%02d-%02d %02d:%02d:%02d", iPlaybackYear, iPlaybackMonth,
                    iPlaybackDay, iPlaybackHour, iPlaybackMinute, iPlaybackSecond);

            if (!isPause) {
                currentSetTime = currentTime;
            }
        }
    };

    /**
     * The result arrives through the callback with isOpen true, so the timeline starts at the last
     * record of the day. Nothing is asked while no device is bound to the current slot.
     */
    public void openPlaybackByDay() {
        if (mGroupDev == null) {
            return;
        }
        //查询当前日期是否存在录像数据
        DevicesManage.getInstance().getRecordInfoByDay(DID, currentChannel, Integer.parseInt(mGroupDev.getChannelCount()), "all", String.valueOf(iPlaybackYear), String.valueOf(iPlaybackMonth),
                String.valueOf(iPlaybackDay), new DevRetCallback.GetRecordInfoByDayListener() {
                    @Override
                    public void onSuccess(List<RecordListVO> result) {
                        recordList.clear();
                        recordList.addAll(result);
                        playbackByDay(true);
                    }

                    @Override
                    public void onFail() {
                        if (progressShow) {
                            progressShow = false;
                            pd.dismiss();
                        }
                    }
                });
    }

    /**
     * The answer arrives as the RET_GET_RECORDINFO_BY_MONTH broadcast, which uses opt_year and
     * opt_month to build recordDays. mGroupDev must be set because its channel count is parsed
     * here.
     */
    public void openPlaybackByMonth(int year, int month) {
        currentDay = 0;
        this.opt_year = year;
        this.opt_month = month;

        DevicesManage.getInstance().getRecordinfoByMonth(DID, currentChannel, Integer.parseInt(mGroupDev.getChannelCount()), "all", String.valueOf(year), String.valueOf(month));
    }

    /**
     * Days with recordings as "yyyy-MM-dd" strings, filled from the month reply and checked by
     * selectDay.
     */
    private ArrayList<String> recordDays = new ArrayList<String>();
    private ArrayList<RecordListVO> recordList = new ArrayList<RecordListVO>();
    /**
     * Playback range in "yyyyMMdd HH:mm:ss" form, taken from the day's last record or from the
     * defaults in startPlaybackVideo.
     */
    private String startTime;
    private String endTime;
    /**
     * Set once a seek reached past the last recording. A later seek on today's date clears it and
     * resumes from there.
     */
    private boolean m_isMaxSeekTime = false;


    /***
     * 生成通道名称列表
     */
    public void getPlaybackDeviceInfo(String channelMask) {
        if (Tools.isEmpty(channelMask)) return;
        int channelCount = Integer.parseInt(channelMask);
        if (channelCount == 1) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                }
            });
        }
        for (int i = 0; i < channelCount; i++) {
            arryChannels.add(String.format("%s %d", getResources().getString(R.string.channel), (i + 1)));
        }
    }


    public void currentProgressShow() {
    }

    @Override
    public void onChangeCurrentMonth(int year, int month) {
        // Shows a loading dialog and asks for the shown month's recording days. The month reply or
        // any other broadcast dismisses the dialog.
        progressShow = true;
        pd = Utils.loading(activity, getString(R.string.data_loading));
        openPlaybackByMonth(year, month);
    }

    @Override
    public void onSelectDay(int year, int month, int day) {

    }

    @Override
    public void onSelectTime(int year, int month, int day, int hour, int minute, int second) {
        selectDay(year, month, day, hour, minute, second);
    }

    /**
     * Only days listed in recordDays are accepted; others show a no-data toast. seekTimeout 3
     * holds timeline updates until playback restarts. The old playback is closed before the new
     * day's records are requested, and playbackByDay(false) keeps the chosen time of day.
     */
    private void selectDay(int year, int month, int day, int hour, int minute, int second) {
        String dayFrmt = String.format("%04d-%02d-%02d", year, month, day);
        if (recordDays.contains(dayFrmt)) {
            seekTimeout = 3;
            currentDay = 0;

            iPlaybackYear = year;
            iPlaybackMonth = month;
            iPlaybackDay = day;
            iPlaybackHour = hour;
            iPlaybackMinute = minute;
            iPlaybackSecond = second;

            if (dialogSelectCalendar != null) {
                dialogSelectCalendar.dismiss();
            }
            progressShow = true;
            pd = Utils.loading(activity, getString(R.string.data_loading));
            DevicesManage.getInstance().playbackClose(DID, currentChannel);

            DevicesManage.getInstance().getRecordInfoByDay(DID, currentChannel, Integer.parseInt(mGroupDev.getChannelCount()), "all", String.valueOf(iPlaybackYear), String.valueOf(iPlaybackMonth),
                    String.valueOf(iPlaybackDay), new DevRetCallback.GetRecordInfoByDayListener() {
                        @Override
                        public void onSuccess(List<RecordListVO> result) {
                            recordList.clear();
                            recordList.addAll(result);
                            playbackByDay(false);

                        }

                        @Override
                        public void onFail() {
                            if (progressShow) {
                                progressShow = false;
                                pd.dismiss();
                            }
                        }
                    });
        } else {
            //没有数据
            Toast.makeShort(activity, getString(R.string.no_playback_data));
        }
    }

    /**
     * While the user drags, only the fields move and seekTimeout blocks device-driven updates. No
     * seek is sent until onPositionTimeView.
     */
    @Override
    public void onScrollTimeView(int hour, int minute, int second) {
        currentDay = 0;
        seekTimeout = 3;
        iPlaybackHour = hour;
        iPlaybackMinute = minute;
        iPlaybackSecond = second;
        String currentTime = String.format("%04d-%02d-%02d %02d:%02d:%02d", iPlaybackYear, iPlaybackMonth, iPlaybackDay,
                iPlaybackHour, iPlaybackMinute, iPlaybackSecond);
    }

    /**
     * Releasing on the timeline seeks there. For example, 01:30:15 places both timelines at 5415 s
     * and sends m_seekTime with the playback date and "01:30:15". The reply is handled in the
     * RET_PLAYBACK_SEEK case.
     */
    @Override
    public void onPositionTimeView(int hour, int minute, int second) {
        currentDay = 0;
        seekTimeout = 3;
        iPlaybackHour = hour;
        iPlaybackMinute = minute;
        iPlaybackSecond = second;
        timeLineView.setStartTime(0, hour * 3600 + minute * 60 + second);
        timeLineView_full.setStartTime(0, iPlaybackHour * 3600 + iPlaybackMinute * 60 + iPlaybackSecond);
        currentSetTime = String.format("%04d-%02d-%02d %02d:%02d:%02d", iPlaybackYear, iPlaybackMonth, iPlaybackDay,
                iPlaybackHour, iPlaybackMinute, iPlaybackSecond);

        m_seekTime = String.format("%04d%02d%02d %02d:%02d:%02d", iPlaybackYear, iPlaybackMonth,
                iPlaybackDay, iPlaybackHour, iPlaybackMinute, iPlaybackSecond);
        DevicesManage.getInstance().playbackSeek(DID, m_seekTime);
    }

    /**
     * Touching the timeline holds device-driven updates, so the marker does not jump under the
     * finger.
     */
    @Override
    public void onDownTimeView() {
        seekTimeout = 3;
    }

    /**
     * 显示时间轴和监控layout <br>
     * 0：监控界面，1：时间轴
     */
    private void showLivePlayback(int flag) {
        if (flag == 1) {
            mHandler.sendEmptyMessage(SHOW_PLAYBACK_HANDLER);
        } else {
            mHandler.sendEmptyMessage(SHOW_LIVE_HANDLER);
        }
    }

    /***
     * 视频录制
     */
    public void startVideoImage() {
        // Marks the selected slot as recording, which blocks slot switching and quality changes.
        // It also animates the record icon in the full-screen bar and in both fragments.
        isOpenVideo[currentDeviceIndex] = true;
        iv_full_video.setImageResource(R.anim.fg_video_more_recode);
        animation = (AnimationDrawable) iv_full_video.getDrawable();
        animation.start();
        // Each recording gets a new name from the device id and the current millisecond time,
        // under SCREENSHOT_DIR.
        String fileName = ConstantsCore.SCREENSHOT_DIR + "/" + DID + "_" + System.currentTimeMillis() + ".prv";
        DevicesManage.getInstance().startRecord(DID, currentChannel, fileName, true, new OnMp4ConvertOver() {
            @Override
            public void onSuccess(String dataP2p) {
            }

            @Override
            public void onProgress(int pro) {

            }

            @Override
            public void onFail() {
            }
        });
        if (operateLiveFragment != null) {
            ImageView viewById = operateLiveFragment.getView().findViewById(R.id.iv_video);
            viewById.setImageResource(R.anim.fg_video_more_recode);
            AnimationDrawable animation = (AnimationDrawable) viewById.getDrawable();
            animation.start();
        }
        if (operatePlaybackFragment != null) {
            ImageView viewById = operatePlaybackFragment.getView().findViewById(R.id.iv_record);
            viewById.setImageResource(R.anim.fg_video_more_recode);
            AnimationDrawable animation = (AnimationDrawable) viewById.getDrawable();
            animation.start();
        }
        Toast.makeShort(this, getString(R.string.recording));
    }

    /***
     * 停止视频录制
     */
    public void stopVideoImage() {
        // Stops the animations and the device recording and restores the static icons. The flag is
        // cleared last, for the slot selected at that moment.
        if (animation != null && animation.isRunning()) {
            animation.stop();
        }
        DevicesManage.getInstance().stopRecord(DID);
        iv_full_video.setImageResource(R.drawable.video);

        if (operateLiveFragment != null) {
            ImageView viewById = operateLiveFragment.getView().findViewById(R.id.iv_video);
            AnimationDrawable drawable = (AnimationDrawable) viewById.getDrawable();
            if (drawable != null && drawable.isRunning()) {
                drawable.stop();
            }
            viewById.setImageResource(R.drawable.video);
        }
        if (operatePlaybackFragment != null) {
            ImageView viewById = operatePlaybackFragment.getView().findViewById(R.id.iv_record);
            AnimationDrawable drawable = (AnimationDrawable) viewById.getDrawable();
            if (drawable != null && drawable.isRunning()) {
                drawable.stop();
            }
            viewById.setImageResource(R.drawable.video);
        }
        isOpenVideo[currentDeviceIndex] = false;
        Toast.makeShort(this, getString(R.string.cancel_video));
    }

    private AudioManager audioManager;

    /***
     * 打开音频操作
     */
    public void audioOperate() {
        // Toggles audio for the selected slot. Turning it on opens the audio stream and decoding
        // and sets the speakerphone off; turning it off closes both and sets it on. The
        // full-screen and fragment icons follow.
        if (isOpenAudio.length > currentDeviceIndex && !isOpenAudio[currentDeviceIndex]) {
            isOpenAudio[currentDeviceIndex] = true;
            iv_full_audio.setImageDrawable(getResources().getDrawable(R.drawable.bg_image_audio));
            if (operateLiveFragment != null) {
                operateLiveFragment.iv_audio.setImageDrawable(getResources().getDrawable(R.drawable.bg_image_audio));
            }
            DevicesManage.getInstance().openAudioStream(DID, String.valueOf(currentChannel));
            DevicesManage.getInstance().openAudioDecode(DID);
            audioManager.setSpeakerphoneOn(false);

        } else {
            isOpenAudio[currentDeviceIndex] = false;
            iv_full_audio.setImageDrawable(getResources().getDrawable(R.drawable.bg_image_audio_close));
            if (operateLiveFragment != null) {
                operateLiveFragment.iv_audio.setImageDrawable(getResources().getDrawable(R.drawable.bg_image_audio_close));
            }
            DevicesManage.getInstance().closeAudioStream(DID, String.valueOf(currentChannel));
            DevicesManage.getInstance().closeAudioDecode(DID);
            audioManager.setSpeakerphoneOn(true);
        }
    }

    //关闭数据流线程
    private Timer timerClose;
    private AnimationDrawable animation;

    private void closeStreamThread() {
        // Runs every 100 ms on a timer thread. With longest at 1, the first tick closes every
        // stream in openStreamMap and the second tick, about 100 ms later, dismisses any loading
        // dialog, cancels the timer and finishes.
        timerClose = new Timer("more_close_stream_operate");
        timerClose.schedule(new TimerTask() {
            @Override
            public void run() {
                // The post-decrement compares the old value, so longest 1 gives one closing pass
                // (1 becomes 0) before the finishing tick (0 is at most 0).
                if (longest-- <= 0) {
                    if (progressShow) {
                        progressShow = false;
                        pd.dismiss();
                    }
                    timerClose.cancel();
                    finish();
                } else {
                    List<String> saves = new ArrayList<>();

                    Iterator<Map.Entry<String, StateLocationVO>> iterator = openStreamMap.entrySet().iterator();

                    while (iterator.hasNext()) {
                        Map.Entry<String, StateLocationVO> next = iterator.next();
                        String key = next.getKey();
                        StateLocationVO value = next.getValue();
                        // The key is split on "_" into device id and channel, as it was built in
                        // the RET_OPENSTREAM handler.
                        String DId = key.split("_")[0];
                        String channel = key.split("_")[1];
                        if (value.getStatus() != null && value.getStatus()) {
                            GroupDeviceVO currentData = null;
                            for (GroupDeviceVO deviceVO : groupDeviceList) {
                                if (key.equals(deviceVO.getDid() + "_" + deviceVO.getChannel())) {
                                    currentData = deviceVO;
                                }
                            }
                            // For a stream still open, its slot's last YUV frame is turned into a
                            // bitmap and saved as that slot's last picture. A slot without a
                            // position or frame saves nothing.
                            if (currentData != null && currentData.getPosition() != null && m_lastYuv != null && m_lastYuv[currentData.getPosition()] != null) {
                                m_lastBmp[currentData.getPosition()] = Monitor.convertBitmap(
                                        m_lastYuv[currentData.getPosition()].getYuvDatas(),
                                        m_lastYuv[currentData.getPosition()].getWidth(),
                                        m_lastYuv[currentData.getPosition()].getHeight()
                                );
                                saveLastPicture(String.valueOf(currentData.getPosition()), m_lastBmp[currentData.getPosition()]);
                                saves.add(key);
                            }
                        }
                        // Every slot's monitor bound to this stream, and the activity's
                        // channel-10000 listener of its device, are unregistered.
                        DevicesManage.getInstance().unregAVListener(DId, 10000, LiveViewActivity.this);
                        for (Monitor o : monitors) {
                            if (DId.equals(o.getDID()) && o.getMchannel() == Integer.parseInt(channel)) {
                                DevicesManage.getInstance().unregAVListener(DId, Integer.parseInt(channel), o);
                                LiveViewActivity.this.clearMonitor(o);
                            }
                        }
                        // Every stream in the map is closed, whether or not it was still marked
                        // open.
                        DevicesManage.getInstance().closeVideoStream(DId, channel);
                    }
                }
            }
        }, 0, 100);
    }

    /**
     * 获取通道参数
     *
     * @return
     */
    private String getChannel(List<String> saves) {
        StringBuffer stringBuffer = new StringBuffer();
        stringBuffer.append("mask");
        for (int i = 0; i < currentChannelTotal; i++) {
            if (saves.contains(i)) {
                stringBuffer.append("1");
            } else {
                stringBuffer.append("0");
            }
        }
        return stringBuffer.toString();
    }

    /**
     * 截图操作
     */
    public void cutPhoto() {
        try {
            String path = ConstantsCore.SCREENSHOT_DIR;
            PublicFunction.createPath(path);
            String fileName = DID + "_" + System.currentTimeMillis() + "_" + (currentChannel) + ".jpg";
            // 获取客户端bitmap
            if (m_lastYuv != null && m_lastYuv[currentDeviceIndex] != null) {
                m_lastBmp[currentDeviceIndex] = Monitor.convertBitmap(
                        m_lastYuv[currentDeviceIndex].getYuvDatas(),
                        m_lastYuv[currentDeviceIndex].getWidth(),
                        m_lastYuv[currentDeviceIndex].getHeight()
                );
                this.saveCutPicture(m_lastBmp[currentDeviceIndex], path, fileName);
                DBManager.addFileInfo(this, new FileVO(DID, path + fileName, 0));
                Toast.makeShort(this, R.string.capture_success);
            }
        } catch (Exception e) {
            Log.e(TAG, e.toString(), e);
        }
    }


    /**
     * 保存截图图片
     *
     * @param bitmap
     * @param path
     * @param fileName
     */
    public void saveCutPicture(Bitmap bitmap, String path, String fileName) {
        // A null bitmap is ignored, so no file is written.
        if (bitmap != null) {
            PublicFunction.saveImageToGallery(this, bitmap, path, fileName);
        }
    }

    /**
     * Slot 2 gives "<DID>_2.jpg", and an empty number gives "<DID>.jpg". The name has no time in
     * it, so each save for a slot reuses the same name.
     */
    public void saveLastPicture(String number, Bitmap bitmap) { //更新关闭后最后查询的图像
        if (!Tools.isEmpty(number)) {
            number = "_" + number;
        }
        String path = ConstantsCore.SCREENSHOT_DIR;
        PublicFunction.createPath(path);
        if (bitmap != null) {
            String fileName = DID + number + ".jpg";
            PublicFunction.saveImageToGallery(this, bitmap, path, fileName);
        }
    }


    private AlertDialog addDialog;

    /**
     * Builds the channel-picker dialog. It is shown before its layout is set, and setContentView
     * is called after show. Any error is logged, and the dialog is returned anyway.
     */
    public AlertDialog dialog(Context context, int firstPosition, LiveViewActivity activity) {

        final AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        try {
            alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            alertDialog.show();
            View layout = LayoutInflater.from(context).inflate(R.layout.layout_select_channel_dialog, null, false);
            TextView tvTitle = layout.findViewById(R.id.tv_title);
            tvTitle.setText(context.getString(R.string.live_select_channel));
            ListView listView = layout.findViewById(R.id.lv_device_list);
            // The map runs for its side effect: every listed device gets the tapped slot as its
            // position, so whichever one is picked carries that slot. The collected list is
            // discarded.
            deviceInfoList.stream().map(deviceVO -> {
                deviceVO.setPosition(firstPosition);
                return deviceVO;
            }).collect(Collectors.toList());

            DeviceChannelAdapter adapter = new DeviceChannelAdapter(activity, deviceInfoList);
            listView.setAdapter(adapter);

            alertDialog.setContentView(layout);
        } catch (Exception e) {
            Log.e(TAG, e.toString(), e);
        }

        return alertDialog;
    }

    /**
     * Static so it holds no reference to the activity. It opens a video stream with the given
     * quality when run, typically on a new thread.
     */
    public static class StartVideo implements Runnable {

        private String did;
        private String channel;
        private String quality;

        public StartVideo(String did, String channel, String quality) {
            this.did = did;
            this.channel = channel;
            this.quality = quality;
        }

        @Override
        public void run() {
            DevicesManage.getInstance().openVideoStream(did, channel, quality, null);
        }
    }

    /**
     * Writes every GroupList entry to the database, one update per entry, then shows a success
     * toast.
     */
    public void updateData() {
        List<GroupDeviceVO> list = GroupList.getInstance().list();
        for (GroupDeviceVO vo : list) {
            DBManager.updateGroupDevice(this.activity, vo);
        }
        Toast.makeShort(this.activity, getString(R.string.save_success));
    }

    /**
     * Each monitor is appended to monitors and has zoom turned off. Its touches select that slot,
     * unless the selected slot is recording, and are then passed to gestureDetector.
     */
    public void touchOperateListener(MoreMonitor... arg) {
        for (MoreMonitor m : arg) {
            monitors.add(m);

            m.support_zoom = false;
            m.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (isOpenVideo.length > currentDeviceIndex && isOpenVideo[currentDeviceIndex]) {
                        Toast.makeShort(activity, getString(R.string.videoing_cut_channel));
                        return true;
                    }

                    int position = Integer.parseInt(m.getContentDescription().toString());
                    // Touching another slot makes it current: monitor, device, DID and channel all
                    // switch, and monitorTools highlights it.
                    if (position != currentDeviceIndex) {
                        mMonitor = m;
                        Log.i(TAG, "lastChannel1=true");
                        currentDeviceIndex = position;
                        mGroupDev = groupDeviceList.get(position);
                        DID = mGroupDev.getDid();
                        // A slot without a channel, such as a "camN" placeholder, selects channel
                        // 0.
                        currentChannel = mGroupDev.getChannel() == null || "".equals(mGroupDev.getChannel()) ? 0 : Integer.parseInt(mGroupDev.getChannel());
                        monitorTools.isSelectedChannel(currentDeviceIndex);
                    }
                    // The audio icons reflect the newly selected slot's flag.
                    if (isOpenAudio[currentDeviceIndex]) {
                        iv_full_audio.setSelected(true);
                        if (operateLiveFragment != null) {
                            operateLiveFragment.iv_audio.setSelected(true);
                        }
                    } else {
                        iv_full_audio.setSelected(false);
                        if (operateLiveFragment != null) {
                            operateLiveFragment.iv_audio.setSelected(false);
                        }
                    }
                    // Returning the detector's result lets it claim the gesture when it handles
                    // the down event.
                    return gestureDetector.onTouchEvent(event);
                }
            });
        }
    }


    /**
     * The argument is ignored; all slots are shown.
     */
    public void viewMoreChannel(int currentChannel) {
        monitorTools.viewMore();
    }

    public void viewSingleChannel(int currentChannel) {
        monitorTools.viewSingle(currentChannel);
    }


    private void selectChannel(View v) {
        // v is a child of the slot's container, and child 0 of that container is the monitor. Its
        // content description holds the slot index used for the dialog.
        MoreMonitor m = (MoreMonitor) ((RelativeLayout) v.getParent()).getChildAt(0);
        this.mMonitor = m;
        currentDeviceIndex = Integer.parseInt(m.getContentDescription().toString());

        addDialog = dialog(this, currentDeviceIndex, activity);
    }

    /**
     * Binds every GroupList entry flagged isAdd to the selected monitor's slot, stores it, makes
     * it current and starts its stream through initMonitor. If several are flagged, the last one
     * processed stays current.
     */
    public void addChannelLive() {
        List<GroupDeviceVO> list = GroupList.getInstance().list();
        List<GroupDeviceVO> collect = list.stream().filter(item -> item.getIsAdd() != null && item.getIsAdd()).collect(Collectors.toList());
        for (GroupDeviceVO vo : collect) {
            vo.setIsAdd(false);
            vo.setMonitorId(mMonitor.getId());
            vo.setPosition(Integer.parseInt(mMonitor.getContentDescription().toString()));
            currentDeviceIndex = vo.getPosition();
            DBManager.addGroupDevice(activity, vo);
            mGroupDev = vo;
            DID = vo.getDid();
            currentChannel = Integer.parseInt(vo.getChannel());
            initMonitor(mMonitor, vo);

            touchOperateListener(mMonitor);
            monitorTools.isSelectedChannel(currentDeviceIndex);
        }
        // After binding, the isAdd flag is cleared on every entry and saved, the slots are
        // refilled and the picker dialog is dismissed.
        List<GroupDeviceVO> saves = list.stream().map(item -> {
            item.setIsAdd(false);
            return item;
        }).collect(Collectors.toList());
        GroupList.getInstance().updateAll(saves);
        setGroupDeviceData();
        if (addDialog != null) { //关闭
            addDialog.dismiss();
            addDialog = null;
        }
    }

    /**
     * 初始化Monitor区域
     */
    public void initMonitor(MoreMonitor m, GroupDeviceVO groupDev) {
        // The activity listens on channel 10000 of the device, and the monitor listens on the
        // slot's channel. The stream only opens in live mode, always at LD quality.
        DevicesManage.getInstance().regAVListener(groupDev.getDid(), 10000, this);
        setMonitor(groupDev.getDid(), Integer.parseInt(groupDev.getChannel()), m);
        regMonitor(groupDev.getDid(), Integer.parseInt(groupDev.getChannel()), m);
        deviceOperateHandler(m, groupDev.getIsOnline(), false);
        if (viewType == 0) {
            openStream(groupDev.getDid(), groupDev.getChannel());
        }
    }

    /**
     * The stream always opens at LD quality, on a new thread.
     */
    public void openStream(String did, String channel) {
        (new Thread(new StartVideo(did, channel, String.valueOf(QUALITY_LD)))).start();
    }

    public void clearMonitor(Monitor m, GroupDeviceVO groupDev) {
        // Runs only when both the monitor and the device entry have a non-empty device id. It
        // unregisters the listeners, clears the picture, shows the slot's header and label, and
        // closes the stream, in that order.
        if (m != null && m.getDID() != null && m.getDID().length() > 0) {
            if (groupDev != null && groupDev.getDid() != null && groupDev.getDid().length() > 0) {
                DevicesManage.getInstance().unregAVListener(groupDev.getDid(), 10000, this);
                m.clearDraw(true);
                this.clearMonitor(m);
                this.unRegMonitor(groupDev.getDid(), Integer.parseInt(groupDev.getChannel()), m);
                this.deviceOperateHandler(m, groupDev.getIsOnline(), true);
                this.closeStream(groupDev.getDid(), String.valueOf(groupDev.getChannel()));
            }
        }
    }

    /**
     * 关闭监控窗口
     *
     * @param m
     */
    public void closeMonitor(Monitor m, GroupDeviceVO groupDev) {
        // The slot is first replaced by a "camN" placeholder at its position. The binding is then
        // cleared, removed from the database and from GroupList, and the grid returns to showing
        // all slots.
        if (m != null && m.getDID() != null && m.getDID().length() > 0) {
            if (groupDev != null && groupDev.getDid() != null && groupDev.getDid().length() > 0) {
                //更新展示数据
                GroupDeviceVO groupDeviceVO = new GroupDeviceVO("cam" +  (groupDev.getPosition() + 1), false);
                groupDeviceList.set(groupDev.getPosition(), groupDeviceVO);
                this.clearMonitor(m, groupDev);
                DBManager.deleteGroupDevices(activity, new GroupDeviceVO(groupDev.getGid(), groupDev.getUserId(), groupDev.getDid(), groupDev.getChannel()));
                GroupList.getInstance().delete(groupDev);

                if (monitorTools != null) {
                    monitorTools.viewMore();
                }
            }
        }
    }

    public void deviceOperateHandler(Monitor monitor, int isOnLine, boolean isStart) {
        // The slot container is expected to hold the monitor at index 0, a HeaderView at 1 and a
        // status TextView at 2. If either overlay is missing, nothing changes.
        HeaderView headerView = (HeaderView) ((RelativeLayout) monitor.getParent()).getChildAt(1);
        TextView viewById = (TextView) ((RelativeLayout) monitor.getParent()).getChildAt(2);
        if (headerView == null || viewById == null) {
            return;
        }
        headerView.setVisibility(View.GONE);
        // For a bound slot, the header is hidden and the status label shows the offline text
        // unless isOnLine is 1. When isStart is true, as on unbinding, both header and label are
        // shown.
        if (!isStart) {
            if (isOnLine == 1) {
                viewById.setVisibility(View.GONE);
            } else {
                viewById.setVisibility(View.VISIBLE);
                viewById.setText(getString(R.string.device_offline));
            }
        } else {
            headerView.setVisibility(View.VISIBLE);
            viewById.setVisibility(View.VISIBLE);
        }
    }
}
