/*
 * Shows one device channel as live video or as recorded playback, switching between them through a
 * two-page ViewPager whose page index is also viewType (0 live, 1 playback). Requests go out
 * through DevicesManage. Results come back three ways: broadcasts handled in receiverCallback,
 * frame and timestamp callbacks through IAVListener, and record-list callbacks. View changes from
 * other threads are posted to mHandler. The playback clock lives in the iPlayback fields, which
 * the timelines, the seek logic and the timestamp callback all share; seekTimeout holds off
 * timestamp updates after a seek. Setup runs onCreate, initView, setUpView, then initDeviceInfo,
 * and leaving goes through closeStreamOpt, which closes the stream and finishes.
 */
package com.velleno.vstream.activity;

import android.app.Dialog;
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
import android.graphics.drawable.Drawable;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.net.TrafficStats;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.welteren.core.ui.widget.calendar.WelteRenCalendar;
import com.welteren.core.utils.PublicFunction;
import com.welteren.core.utils.Toast;
import com.welteren.gcd10000.core.DevRetCallback;
import com.welteren.gcd10000.core.P2PInterface.IAVListener;
import com.welteren.gcd10000.core.P2PInterface.OnMp4ConvertOver;
import com.welteren.gcd10000.core.device.P2PNewDevProtocol;
import com.welteren.gcd10000.core.device.custom.Monitor;
import com.welteren.gcd10000.core.entity.RecordListVO;
import com.welteren.gcd10000.core.global.ConstantsCore;
import com.welteren.gcd10000.core.global.DevicesManage;
import com.welteren.gcd10000.core.widget.device.GestureDetector;
import com.lingdian.common.tools.util.Tools;
import com.seuic.jni.AppCameraShooting;
import com.velleno.vstream.R;
import com.velleno.vstream.db.DBManager;
import com.velleno.vstream.entity.DeviceVO;
import com.velleno.vstream.entity.DownLoadVO;
import com.velleno.vstream.entity.FileVO;
import com.velleno.vstream.fragment.device.DeviceOperateFragment;
import com.velleno.vstream.fragment.device.DevicePlaybackFragment;
import com.velleno.vstream.global.FList;
import com.velleno.vstream.global.NpcCommon;
import com.velleno.vstream.utils.DateConvertUtils;
import com.velleno.vstream.utils.Utils;
import com.velleno.vstream.widget.HeaderView;
import com.velleno.vstream.widget.SelectCalendarDialog;
import com.velleno.vstream.widget.SelectChannelPopupWindow;
import com.velleno.vstream.widget.TimeView;
import com.velleno.vstream.widget.device.PTZTools;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

public class DeviceInfoActivity extends BaseActivity implements View.OnClickListener, IAVListener, View.OnTouchListener, WelteRenCalendar.IWelteRenCalendarEvent, TimeView.ITimeViewInterface, ViewPager.OnPageChangeListener {
    static final String TAG = "DeviceInfoActivity";
    private Context mContext = null;

    private int screenWidth;
    private int screenHeight;

    /**
     * Device id from the launching intent; every request, broadcast filter check and saved file
     * name is keyed by it.
     */
    private String DID = "";
    /**
     * Zero-based channel index kept as text; it is parsed with Integer.parseInt wherever a number
     * is needed and made one-based (channel + 1) in the PTZ and I-frame command paths.
     */
    public String channel = "0";

    private String strName = "";
    private String endTime;
    private String startTime;
    private String gid;

    /**
     * Set by closeStreamOpt; a RET_CLOSESTREAM broadcast only unregisters and finishes while it is
     * true, otherwise it just shows the progress bar.
     */
    private boolean isDestory;

    /**
     * Guards against unregistering receiverCallback twice, since both the RET_CLOSESTREAM branch
     * and onDestroy may do it.
     */
    private Boolean isRegFilter = false;

    /**
     * Quality code sent to the device; it holds one of the QUALITY_ constants when set from the
     * UI, but getImageQualityResult stores whatever number the device reports.
     */
    public int quality = QUALITY_LD;

    /**
     * Becomes true when a frame arrives or the open-stream result is ok; photo, record, audio and
     * the quality panel refuse to act until it is true.
     */
    public Boolean bOpenStream = false;
    private ProgressDialog pd;
    /**
     * Marks that pd is showing; each handler checks and clears it before dismiss so the same
     * dialog is not dismissed twice.
     */
    private boolean progressShow;
    private Dialog dialog;

    /**
     * Path of the mp4 file opened by startVideoMp4; it is static, so all instances share it.
     */
    private static String outFilepath = "";

    int btHeight;
    int btWidth;
    int measuredHeight;

    private LinearLayout ll_monitor_header;
    private RelativeLayout rl_monitor_content;
    private LinearLayout ll_monitor_footer;
    private LinearLayout ll_opt_type;
    private LinearLayout ll_buttom_operation;
    private LinearLayout ll_play_operation;

    private LinearLayout ll_full_screen_operate;
    private LinearLayout ll_full_live;
    private LinearLayout ll_full_quality;
    private LinearLayout ll_full_ptz;
    private LinearLayout ll_full_operate;
    private TextView tv_full_quality_ld;
    private TextView tv_full_quality_sd;
    private TextView tv_full_quality_hd;

    private LinearLayout ll_ptz_operate;
    private RelativeLayout rl_ptz;
    private LinearLayout ll_ptz;
    public ImageView iv_ptz_zoom;
    public ImageView iv_ptz_focus;
    public ImageView iv_ptz_preset;
    public ImageView iv_full_ptz_zoom;
    public ImageView iv_full_ptz_focus;
    public ImageView iv_full_ptz_preset;

    private LinearLayout ll_ptz_handle;
    private TextView tv_name;
    private LinearLayout ll_quality;
    private TextView tv_quality_ld;
    private TextView tv_quality_sd;
    private TextView tv_quality_hd;
    private ImageView iv_full_photo;
    public ImageView iv_full_talk;
    public ImageView iv_full_audio;
    public ImageView iv_full_setting;
    public ImageView iv_full_ptz;
    private ImageView iv_full_video;
    private ImageView iv_reflash;
    ImageView iv_audio;
    ImageView iv_ing_play;

    private LinearLayout ll_voice;
    private ImageView iv_voice;

    public ImageView iv_ptz_close;
    public ImageView iv_ptz_right;
    public ImageView iv_ptz_up;
    public ImageView iv_ptz_left;
    public ImageView iv_ptz_down;
    public ImageView iv_reduce;
    public ImageView iv_plus;

    public ImageView iv_alarm;

    private TextView tv_client_count;

    private ImageView iv_restore_screen;
    public Monitor m_monitor;

    private HeaderView iv_head_image;
    private ProgressBar progressBar;
    private ViewPager vp_frag_container;

    protected TextView text_net_speed;

    private ImageView iv_full_screen;
    /**
     * Message codes for mHandler that switch the timeline views between the live and playback
     * layouts, distinct from the 0 and 100 codes the same handler handles.
     */
    private final static int SHOW_LIVE_HANDLER = 1000000;
    private final static int SHOW_PLAYBACK_HANDLER = 1000001;
    /**
     * 0 for live, 1 for playback; it equals the ViewPager page index and decides which close call,
     * fling handling, full-screen panels and timestamp handling apply.
     */
    public int viewType = 0;
    /**
     * Numeric channel used for playback requests; it starts as the intent channel and is replaced
     * by the position picked in the channel popup.
     */
    public int defaultChannel;

    /**
     * Optional clip from the intent; when present, playback starts on its date and seeks to its
     * start time rather than the start of the chosen record.
     */
    public DownLoadVO downloadVO;


    boolean isFirst;

    private LinearLayout ll_ptz_preset_operate;
    private EditText et_preset_position;
    private Button btn_ptz_preset_set;
    private Button btn_ptz_preset_call;
    private Button btn_ptz_preset_1;
    private Button btn_ptz_preset_2;
    private Button btn_ptz_preset_3;
    private Button btn_ptz_preset_4;
    private Button btn_ptz_preset_5;
    private Button btn_ptz_preset_6;
    private Button btn_ptz_preset_7;
    private Button btn_ptz_preset_8;
    private Button btn_ptz_preset_9;
    private Button btn_ptz_preset_0;
    private Button btn_ptz_preset_delete;

    public ImageView iv_full_quality;


    LinearLayout ll_pass;
    LinearLayout ll_live;
    LinearLayout ll_playback;
    TextView tv_live;
    TextView tv_playback;

    private DeviceVO deviceVO;
    private DeviceOperateFragment operateFragment;
    private DevicePlaybackFragment playbackFragment;
    private MyPagerAdapter myPagerAdapter;
    /**
     * True between an ok RET_PLAYBACK_START and the next RET_PLAYBACK_CLOSE; a seek result only
     * resumes a paused stream while it is true.
     */
    boolean isOpenStream;

    /**
     * Only when this is true does a RET_PLAYBACK_CLOSE broadcast dismiss the dialog, cancel
     * timerClose and finish the activity.
     */
    boolean isExsit;

    /**
     * Calendar dialog that receives the month's recording days; selectDay dismisses and clears it
     * once a valid day is chosen.
     */
    public SelectCalendarDialog dialogSelectCalendar;


    /**
     * Last YUV frame with its width and height, kept so a photo or the exit thumbnail can be built
     * from it with Monitor.convertBitmap.
     */
    private byte[] yuvDatas;
    Bitmap tempBitmap;
    private int width;
    private int height;

    /**
     * Set from the capability broadcast when the device reports audio support.
     */
    public Boolean isAudioAuth = false;
    /**
     * True once an audio-start result is ok and false after an ok stop; onDestroy closes audio
     * only while it is true.
     */
    public Boolean isAudioOperate = false;
    public boolean isTalk, isOpenAudio;
    /**
     * Makes the first successful audio-start result silent; later successes show a toast.
     */
    private boolean isDefaultOpen = true;

    private RelativeLayout rl_timelist_operation;
    private RelativeLayout rl_timelist_operation_full;
    public TextView tv_play_info;

    TimeView timeLineView;
    TimeView timeLineView_full;
    public TextView tv_fullscreen_time;

    /**
     * Quality codes sent to the device as text; HD is the only one that falls back to LD when the
     * open-stream result fails.
     */
    private final static int QUALITY_LD = 5;
    private final static int QUALITY_SD = 1;
    private final static int QUALITY_HD = 6;
    List<Fragment> fragments = new ArrayList<>();

    /**
     * Set by fullScreen and cleared by restoreScreen; the PTZ panels and layout helpers read it to
     * choose placement and visibility.
     */
    private boolean isFullScreen = false;
    private DisplayMetrics dm;
    private int m_codeRate = 0;
    private int m_codeRateCount = 3;
    private int clientnum = 0;
    private boolean isLEDLight = true;

    /**
     * Playback clock: the selected date plus the current time of day, shown in tv_fullscreen_time
     * and turned into seconds since midnight for the timelines.
     */
    public int iPlaybackYear;
    public int iPlaybackMonth;
    public int iPlaybackDay;
    public int iPlaybackHour;
    public int iPlaybackMinute;
    public int iPlaybackSecond;

    /**
     * Year and month of the last month query, read when its RET_GET_RECORDINFO_BY_MONTH result
     * arrives to format the recording days.
     */
    public int opt_year;
    public int opt_month;

    private AudioManager audioManager;
    private Handler playback_handler;

    private int viewHeight;
    private int viewWidth;

    public boolean isOpenVideo = false;

    /**
     * Which PTZ action the plus and minus buttons drive; only FOCUS and ZOOM send commands from
     * ptzReduce and ptzPlus.
     */
    private int ptzOperateItem = OPERATE_FOCUS;
    private GestureDetector gestureDetector;
    private Timer timeSpeed = null;

    /**
     * 1 after a preset call and 0 after a preset set; it picks which success toast RET_PTZ_PRESET
     * shows.
     */
    private int presetSet = 0;
    private OrientationEventListener mOrientationListener;

    //播放回放
    private SelectChannelPopupWindow popupWindowSelectChannel;
    private AdapterView.OnItemClickListener itemClickSelectChannel;
    private ArrayList<String> recordDays = new ArrayList<String>();//该月有视频的天
    /**
     * Records of the selected day after trailing entries are filtered out; it feeds both timelines
     * and the start and end time of playback.
     */
    private ArrayList<RecordListVO> recordList = new ArrayList<RecordListVO>();
    private long lastTotalRxBytes = 0;
    private long lastTimeStamp = 0;
    boolean isPause;
    boolean isAudioStream;
    /**
     * Count of one-second timer ticks during which incoming playback timestamps are ignored; seeks
     * set it to 3 or 5 and the timeSpeed timer decrements it to 0.
     */
    int seekTimeout = 3;
    /**
     * Target of the last timeline seek in yyyyMMdd HH:mm:ss form, compared with the end of the
     * last record when the seek result arrives.
     */
    public String m_seekTime;
    /**
     * Day offset (0 or -1) passed to the timelines together with the time of day.
     */
    int currentDay;
    private ArrayList<String> arryChannels = new ArrayList<String>();
    /**
     * Set when a seek lands at or past the end of the last record; cleared by a later successful
     * seek on today's date.
     */
    private boolean m_isMaxSeekTime;
    private final static int OPERATE_FOCUS = 0;// 焦
    private final static int OPERATE_ZOOM = 1;// 变
    /**
     * Selects the preset keypad in ptzZoomFocus; ptzReduce and ptzPlus send nothing for it.
     */
    private final static int OPERATE_TRACK = 2;

    /**
     * Gestures on the video view: a tap toggles the full-screen controls, and a fling in live view
     * pans the camera when the picture is not zoomed.
     */
    private GestureDetector.SimpleOnGestureListener onGestureListener = new GestureDetector.SimpleOnGestureListener() {
        private boolean isDistanX = false;
        private boolean isDistanY = false;

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {

            // Outside full screen a tap is consumed with no change.
            if (isFullScreen) {
                if (ll_full_screen_operate.getVisibility() == View.GONE) {
                    ll_full_screen_operate.setVisibility(View.VISIBLE);
                    ll_full_live.setVisibility(View.VISIBLE);
                    iv_restore_screen.setVisibility(View.VISIBLE);
                    ll_full_operate.setVisibility(View.VISIBLE);
                } else {
                    ll_full_screen_operate.setVisibility(View.GONE);
                    ll_full_live.setVisibility(View.GONE);
                    iv_restore_screen.setVisibility(View.GONE);
                    ll_full_operate.setVisibility(View.GONE);
                }

            }

            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // Zoom factor of the renderer: m_rate 0 gives 1.0 and m_rate 20 gives 2.0; a scroll
            // reports handled only at exactly 1.0.
            float mRate = m_monitor.glRenderer.m_rate / 20.0f + 1.0f;
            Log.i(TAG, "mLiveMonitor " + mRate);
            return mRate == 1f;
        }

        @Override
        public boolean onFling(MotionEvent eStart, MotionEvent eStop,
                               float velocityX, float velocityY) {

            float mRate = m_monitor.glRenderer.m_rate / 20.0f + 1.0f;
            Log.i(TAG, "mLiveMonitor " + mRate);
            // Only at zoom factor 1.0 does a fling move the camera; when zoomed it returns false.
            if (mRate == 1f) {
                // Playback cannot be steered, so the fling is consumed without a command.
                if (viewType == 1) {
                    return true;
                }
                PTZTools.ptzMonitorControl(m_monitor, isDistanX, isDistanY, velocityX, velocityY);
            } else {
                return false;
            }
            return true;
        }
    };

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);


    }


    /**
     * Reads the device id, page type, channel, clip, name and gid from the intent, then builds the
     * views and starts the connection. A missing or empty channel extra becomes "0" so the later
     * parseInt calls always get a number.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        getDM(this);
        setContentView(R.layout.activity_device_info);
        DID = getIntent().getStringExtra("DID");

        // deviceVO comes from the shared device list; later code reads its type, id, name and
        // channel count.
        deviceVO = FList.getInstance().getDeviceVOById(DID);

        viewType = getIntent().getIntExtra("type", 0);
        channel = getIntent().getStringExtra("channel");
        if (Tools.isEmpty(channel)) {
            channel = "0";
        }
        defaultChannel = Integer.parseInt(channel);

        downloadVO = (DownLoadVO) getIntent().getSerializableExtra("downloadVO");

        strName = getIntent().getStringExtra("name");
        gid = getIntent().getStringExtra("gid");

        bOpenStream = false;

        isOpenVideo = false;
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);


        initTitleView();

        initView();
        setUpView();
    }

    /**
     * Finds the views, wires click and touch listeners, and builds the two pages:
     * DeviceOperateFragment at position 0 and DevicePlaybackFragment at position 1, both given the
     * same DID and channel. It calls initPlaybackView, so the timeline views exist before
     * setUpView writes to them.
     */
    protected void initView() {
        showLeftOpreate();
        tv_page_title.setText(strName);
        hideRightOperate();

        left_operate.setOnClickListener(this);
        showRightOperate();
        right_operate.setOnClickListener(this);
        modifyRightImage(R.drawable.device_set_title);

        ll_monitor_header = (LinearLayout) findViewById(R.id.ll_monitor_header);
        rl_monitor_content = (RelativeLayout) findViewById(R.id.rl_monitor_content);
        ll_monitor_footer = (LinearLayout) findViewById(R.id.ll_monitor_footer);
        ll_opt_type = (LinearLayout) findViewById(R.id.ll_opt_type);

        ll_full_screen_operate = (LinearLayout) findViewById(R.id.ll_full_screen_operate);
        ll_full_live = (LinearLayout) findViewById(R.id.ll_full_live);
        ll_full_quality = (LinearLayout) findViewById(R.id.ll_full_quality);
        ll_full_ptz = (LinearLayout) findViewById(R.id.ll_full_ptz);
        ll_full_operate = (LinearLayout) findViewById(R.id.ll_full_operate);
        tv_full_quality_ld = (TextView) findViewById(R.id.tv_full_quality_ld);
        tv_full_quality_sd = (TextView) findViewById(R.id.tv_full_quality_sd);
        tv_full_quality_hd = (TextView) findViewById(R.id.tv_full_quality_hd);

        ll_ptz_operate = (LinearLayout) findViewById(R.id.ll_ptz_operate);
        rl_ptz = (RelativeLayout) findViewById(R.id.rl_ptz);
        ll_ptz = (LinearLayout) findViewById(R.id.ll_ptz);
        iv_ptz_zoom = (ImageView) findViewById(R.id.iv_ptz_zoom);
        iv_ptz_focus = (ImageView) findViewById(R.id.iv_ptz_focus);
        iv_ptz_preset = (ImageView) findViewById(R.id.iv_ptz_preset);

        iv_full_ptz_zoom = (ImageView) findViewById(R.id.iv_full_ptz_zoom);
        iv_full_ptz_focus = (ImageView) findViewById(R.id.iv_full_ptz_focus);
        iv_full_ptz_preset = (ImageView) findViewById(R.id.iv_full_ptz_preset);

        ll_ptz_handle = (LinearLayout) findViewById(R.id.ll_ptz_handle);
        iv_reduce = (ImageView) findViewById(R.id.iv_reduce);
        iv_plus = (ImageView) findViewById(R.id.iv_plus);
        tv_name = (TextView) findViewById(R.id.tv_name);
        ll_quality = (LinearLayout) findViewById(R.id.ll_quality);
        tv_quality_ld = (TextView) findViewById(R.id.tv_quality_ld);
        tv_quality_sd = (TextView) findViewById(R.id.tv_quality_sd);
        tv_quality_hd = (TextView) findViewById(R.id.tv_quality_hd);
        iv_full_photo = (ImageView) findViewById(R.id.iv_full_photo);
        iv_full_talk = (ImageView) findViewById(R.id.iv_full_talk);
        iv_full_audio = (ImageView) findViewById(R.id.iv_full_audio);
        iv_full_setting = (ImageView) findViewById(R.id.iv_full_setting);
        iv_full_ptz = (ImageView) findViewById(R.id.iv_full_ptz);
        iv_full_video = (ImageView) findViewById(R.id.iv_full_video);
        iv_reflash = (ImageView) findViewById(R.id.iv_reflash);
        ll_voice = (LinearLayout) findViewById(R.id.ll_voice);
        iv_voice = (ImageView) findViewById(R.id.iv_voice);

        iv_full_setting.setOnClickListener(this);

        iv_alarm = (ImageView) findViewById(R.id.iv_alarm);
        iv_alarm.setVisibility(View.GONE);

        iv_ptz_close = (ImageView) findViewById(R.id.iv_ptz_close);
        iv_ptz_right = (ImageView) findViewById(R.id.iv_ptz_right);
        iv_ptz_up = (ImageView) findViewById(R.id.iv_ptz_up);
        iv_ptz_left = (ImageView) findViewById(R.id.iv_ptz_left);
        iv_ptz_down = (ImageView) findViewById(R.id.iv_ptz_down);

        // Direction arrows use touch rather than click so a press starts motion and the release
        // stops it.
        iv_ptz_right.setOnTouchListener(this);
        iv_ptz_up.setOnTouchListener(this);
        iv_ptz_left.setOnTouchListener(this);
        iv_ptz_down.setOnTouchListener(this);

        btnView(tv_full_quality_ld, tv_full_quality_sd, tv_full_quality_hd,
                iv_ptz_close, tv_quality_ld, tv_quality_sd, tv_quality_hd, iv_ptz_zoom, iv_ptz_focus, iv_ptz_preset,
                iv_full_ptz_zoom, iv_full_ptz_focus, iv_full_ptz_preset, iv_reduce, iv_plus);

        tv_client_count = (TextView) findViewById(R.id.tv_client_count);

        // The client count is shown for every device type other than IPC.
        if (deviceVO != null && !"IPC".equals(deviceVO.getDevType())) {
            tv_client_count.setVisibility(View.VISIBLE);
        }

        iv_restore_screen = (ImageView) findViewById(R.id.iv_restore_screen);

        m_monitor = (Monitor) findViewById(R.id.monitor_view);// live_view
        iv_head_image = (HeaderView) findViewById(R.id.iv_head_image);
        progressBar = (ProgressBar) findViewById(R.id.prg_monitor);
        vp_frag_container = (ViewPager) findViewById(R.id.vp_frag_container);

        text_net_speed = (TextView) findViewById(R.id.text_net_speed);
        iv_full_screen = (ImageView) findViewById(R.id.iv_full_screen);

        iv_full_screen.setOnClickListener(this);
        iv_restore_screen.setOnClickListener(this);
        iv_full_photo.setOnClickListener(this);
        iv_full_video.setOnClickListener(this);
        iv_full_audio.setOnClickListener(this);
        iv_reflash.setOnClickListener(this);

        iv_full_quality = (ImageView) findViewById(R.id.iv_full_quality);

        ll_ptz_preset_operate = (LinearLayout) findViewById(R.id.ll_ptz_preset_operate);
        et_preset_position = (EditText) findViewById(R.id.et_preset_position);
        // The preset box is fed only by the on-screen digit keys, which cap the value at 256,
        // matching the (1-256) appended to its hint.
        et_preset_position.setEnabled(false);
        String strHint = et_preset_position.getHint().toString();
        String strASCN = "(1-256)";
        et_preset_position.setHint(strHint + strASCN);

        btn_ptz_preset_set = (Button) findViewById(R.id.btn_ptz_preset_set);
        btn_ptz_preset_call = (Button) findViewById(R.id.btn_ptz_preset_call);

        btn_ptz_preset_1 = (Button) findViewById(R.id.btn_ptz_preset_1);
        btn_ptz_preset_2 = (Button) findViewById(R.id.btn_ptz_preset_2);
        btn_ptz_preset_3 = (Button) findViewById(R.id.btn_ptz_preset_3);
        btn_ptz_preset_4 = (Button) findViewById(R.id.btn_ptz_preset_4);
        btn_ptz_preset_5 = (Button) findViewById(R.id.btn_ptz_preset_5);
        btn_ptz_preset_6 = (Button) findViewById(R.id.btn_ptz_preset_6);
        btn_ptz_preset_7 = (Button) findViewById(R.id.btn_ptz_preset_7);
        btn_ptz_preset_8 = (Button) findViewById(R.id.btn_ptz_preset_8);
        btn_ptz_preset_9 = (Button) findViewById(R.id.btn_ptz_preset_9);
        btn_ptz_preset_0 = (Button) findViewById(R.id.btn_ptz_preset_0);
        btn_ptz_preset_delete = (Button) findViewById(R.id.btn_ptz_preset_delete);

        btnView(btn_ptz_preset_set, btn_ptz_preset_call, btn_ptz_preset_1,
                btn_ptz_preset_2, btn_ptz_preset_3, btn_ptz_preset_4,
                btn_ptz_preset_5, btn_ptz_preset_6, btn_ptz_preset_7,
                btn_ptz_preset_8, btn_ptz_preset_9, btn_ptz_preset_0,
                btn_ptz_preset_delete);

        iv_full_quality.setOnClickListener(this);

        // Touches on the video go to this gesture detector through onTouch.
        gestureDetector = new GestureDetector(this, onGestureListener);
        m_monitor.setOnTouchListener(this);

        ll_live = (LinearLayout) findViewById(R.id.ll_live);
        ll_playback = (LinearLayout) findViewById(R.id.ll_playback);
        tv_live = (TextView) findViewById(R.id.tv_live);
        tv_playback = (TextView) findViewById(R.id.tv_playback);

        // The page starts with the live tab marked, matching page 0.
        tv_live.setSelected(true);
        tv_playback.setSelected(false);

        ll_live.setOnClickListener(this);
        ll_playback.setOnClickListener(this);

        // Alarm output toggle: turning on needs a double click (two clicks within a second),
        // turning off needs a single click. From off, the first click does nothing and a quick
        // second click sends on; from on, one click sends off.
        iv_alarm.setOnClickListener(new DoubleClickListener() {
            @Override
            public void onSingleClick(View v) {
                Boolean isSelected = iv_alarm.isSelected();
                if (!isSelected) {
                    // do nothing here
                } else {
                    iv_alarm.setSelected(!isSelected);
                    String strMethod = "PUT ";
                    String strPath = "/System/1/RemoteAlarmoutControl/";
                    String strBody = "off";
                    String strCmd = strMethod + strPath + strBody;
                    DevicesManage.getInstance().cmd902(DID, strCmd, "");
                }
            }

            @Override
            public void onDoubleClick(View v) {
                Boolean isSelected = iv_alarm.isSelected();
                if (isSelected) {
                    // do nothing here
                } else {
                    iv_alarm.setSelected(!isSelected);
                    String strMethod = "PUT ";
                    String strPath = "/System/1/RemoteAlarmoutControl/";
                    String strBody = "on";
                    String strCmd = strMethod + strPath + strBody;
                    DevicesManage.getInstance().cmd902(DID, strCmd, "");
                }
            }
        });

        initPlaybackView();

        Bundle bundle = new Bundle();
        bundle.putString("DID", DID);
        bundle.putString("channel", channel);
        String deviceVOType = deviceVO.getDevType();
        operateFragment = new DeviceOperateFragment();
        operateFragment.setArguments(bundle);

        playbackFragment = new DevicePlaybackFragment();
        playbackFragment.setArguments(bundle);
        fragments.add(operateFragment);
        fragments.add(playbackFragment);
        myPagerAdapter = new MyPagerAdapter(getSupportFragmentManager(), fragments);
        vp_frag_container.setAdapter(myPagerAdapter);
        // The full-screen talk and PTZ buttons are handled by the operate fragment, so both
        // screens share its logic.
        iv_full_talk.setOnTouchListener(operateFragment);
        iv_full_ptz.setOnClickListener(operateFragment);
        // Page changes, from a swipe or from setCurrentItem, reach onPageSelected, which switches
        // the stream.
        vp_frag_container.addOnPageChangeListener(this);
    }

    /**
     * Gives every passed view this activity as click listener, so onClick dispatches them by view
     * id.
     */
    private void btnView(View... views) {
        for (View view : views) {
            view.setOnClickListener(this);
        }
    }

    public int getQuality() {
        return quality;
    }

    public void setQuality(int quality) {
        this.quality = quality;
    }

    /**
     * Subscribes receiverCallback to the device library's result actions. On API 33 and later the
     * receiver is registered as not exported; on older versions senders must hold the package's
     * own permission.
     */
    public void regFilter() {
        // Set before registering so onDestroy and the RET_CLOSESTREAM branch know to unregister.
        isRegFilter = true;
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

        filter.addAction("com.welteren.gcd10000.RET_PTZ_CAP");
        filter.addAction("com.welteren.gcd10000.RET_PTZ_CRUISE");
        filter.addAction("com.welteren.gcd10000.RET_PTZ_NORMAL");
        filter.addAction("com.welteren.gcd10000.RET_PTZ_PRESET");
        filter.addAction("com.welteren.gcd10000.RET_PTZ_TRACK");

        filter.addAction("com.welteren.gcd10000.RET_GET_RECORDINFO_BY_MONTH");
        filter.addAction("com.welteren.gcd10000.RET_GET_RECORDINFO_BY_DAY");
        filter.addAction("com.welteren.gcd10000.RET_PLAYBACK_PAUSE");
        filter.addAction("com.welteren.gcd10000.RET_PLAYBACK_CLOSE");
        filter.addAction("com.welteren.gcd10000.RET_PLAYBACK_MANAGE_CHANNEL");
        filter.addAction("com.welteren.gcd10000.RET_PLAYBACK_SEEK");
        filter.addAction("com.welteren.gcd10000.RET_PLAYBACK_SPEED");
        filter.addAction("com.welteren.gcd10000.RET_PLAYBACK_START");

        filter.addAction("com.welteren.gcd10000.GET_SET_CONFIG_BY_HTTP");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            mContext.registerReceiver(receiverCallback, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            mContext.registerReceiver(receiverCallback, filter,
                    mContext.getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
        }

    }

    /**
     * Starts playback of the day held in recordList. With isNeedSetTime the clock is taken from
     * the chosen record's start; without it the user's chosen time of day is kept and written into
     * startTime. It then updates both timelines and the time label and starts playback on a new
     * thread through startPlaybackVideo.
     */
    private void playbackByDay(boolean isNeedSetTime) {
        if (progressShow) {
            progressShow = false;
            pd.dismiss();
        }
        Log.e(TAG, "playback-byDay:" + System.currentTimeMillis());
        // No records: show the no-data text and stop the spinner instead of starting playback.
        if (recordList.isEmpty()) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (tv_play_info != null) {
                        tv_play_info.setVisibility(View.VISIBLE);
                    }
                    progressBar.setVisibility(View.GONE);
                }
            });
        } else {
            int nSize = recordList.size();
            // Uses the second-to-last record when there are two or more, else the only one: with 3
            // records index 1, with 1 record index 0.
            startTime = recordList.get(nSize > 1 ? nSize - 2 : nSize - 1).getStart_time();
            if (downloadVO != null) {
                if (downloadVO.getStartTime() != null) {
                    // A clip from the intent overrides the record's start, after convertDate puts
                    // colons into its time.
                    startTime = convertDate(downloadVO.getStartTime());
                }
            }
            if (isNeedSetTime) {
                Date dtStart;

                // Record times may come with or without colons, so the parse pattern is chosen by
                // checking for ':'.
                if (!startTime.contains(":")) {
                    dtStart = DateConvertUtils.convertStrByDate(startTime,
                            "yyyyMMdd HHmmss");
                } else {
                    dtStart = DateConvertUtils.convertStrByDate(startTime,
                            "yyyyMMdd HH:mm:ss");
                }
                Calendar c = Calendar.getInstance();
                c.setTime(dtStart);
                iPlaybackHour = c.get(Calendar.HOUR_OF_DAY);
                iPlaybackMinute = c.get(Calendar.MINUTE);
                iPlaybackSecond = c.get(Calendar.SECOND);
            } else {
                if (startTime.contains(" ")) {
                    // Keeps the date part and replaces the time with the chosen hour, minute and
                    // second joined by colons, so a chosen 10:15:30 replaces whatever time the
                    // record had.
                    startTime = startTime.split(" ")[0] + " " + Utils.convertTimeFmt(iPlaybackHour + "") + ":"
                            + Utils.convertTimeFmt(iPlaybackMinute + "") + ":"
                            + Utils.convertTimeFmt(iPlaybackSecond + "");
                }
            }

            endTime = recordList.get(nSize > 1 ? nSize - 2 : nSize - 1).getEnd_time();
            if (downloadVO != null) {
                if (downloadVO.getStopTime() != null) {
                    endTime = convertDate(downloadVO.getStopTime());
                }
            }

            // Timelines take seconds since midnight: 10:15:30 gives 10*3600 + 15*60 + 30 = 36930.
            timeLineView.setStartTime(0, iPlaybackHour * 3600 + iPlaybackMinute * 60 + iPlaybackSecond);
            timeLineView_full.setStartTime(0, iPlaybackHour * 3600 + iPlaybackMinute * 60 + iPlaybackSecond);

            String strTime = String.format("%04d-%02d-%02d %02d:%02d:%02d", iPlaybackYear, iPlaybackMonth, iPlaybackDay,
                    iPlaybackHour, iPlaybackMinute, iPlaybackSecond);
            tv_fullscreen_time.setText(strTime);
            timeLineView.updateTimeLineData(recordList);
            timeLineView_full.updateTimeLineData(recordList);
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (progressBar != null) {
                        progressBar.setVisibility(View.VISIBLE);
                    }
                }
            });
            Log.i(TAG, "playbackByDay seekTime=" + strTime);

            // The start request runs off the main thread.
            new Thread(startPlaybackVideo).start();

        }
    }

    /**
     * Turns a compact time such as yyyyMMdd 123045 into yyyyMMdd 12:30:45. Strings with no space,
     * or already holding a colon, come back unchanged; otherwise the time part must have at least
     * six characters.
     */
    private String convertDate(String strDate) {
        if (!strDate.contains(" ")) {
            return strDate;
        }
        if (strDate.contains(":")) {
            return strDate;
        }
        String[] strDates = strDate.split(" ");
        String date = strDates[0];
        String time = strDates[1];
        String newDate = time.substring(0, 2) + ":" + time.substring(2, 4) + ":" + time.substring(4, 6);
        return date + " " + newDate;
    }

    /**
     * Walks the records in order and returns the given start unless a record starting after it is
     * met first, in which case that record's start is returned. The walk stops without change at
     * an exact start match or at a record that ended before the given time.
     */
    private String compareStartTime(String startTime, ArrayList<RecordListVO> arrayList) {
        Date dtCurrent = DateConvertUtils.convertStrByDate(startTime,
                "yyyyMMdd HH:mm:ss");

        for (int i = 0; i < arrayList.size(); i++) {
            Date dtStart = DateConvertUtils.convertStrByDate(arrayList.get(i).getStart_time(),
                    "yyyyMMdd HH:mm:ss");
            Date dtEnd = DateConvertUtils.convertStrByDate(arrayList.get(i).getEnd_time(),
                    "yyyyMMdd HH:mm:ss");
            if (dtCurrent.getTime() == dtStart.getTime()) {
                break;
            } else if (dtCurrent.getTime() > dtStart.getTime() && dtCurrent.getTime() > dtEnd.getTime()) {
                break;
            } else if (dtCurrent.getTime() < dtStart.getTime()) {
                startTime = arrayList.get(i).getStart_time();
                break;
            }
        }
        return startTime;
    }

    /**
     * Handles every action from regFilter. Actions carrying a DID for another device are dropped
     * when this activity has a DID, and any broadcast first dismisses a pending loading dialog.
     */
    BroadcastReceiver receiverCallback = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (progressShow) {
                progressShow = false;
                pd.dismiss();
            }
            String action = intent.getAction();
            if (action.equals("com.welteren.gcd10000.TOO_MANY_CLIENT")) {
                String DID = intent.getStringExtra("DID");
                if (!Tools.isEmpty(DeviceInfoActivity.this.DID) && !DeviceInfoActivity.this.DID.equals(DID)) {
                    return;
                }
                // 设备连接已满
                Toast.makeShort(mContext, getString(R.string.too_many_client));
            } else if (action.equals("com.welteren.gcd10000.GET_DEVICES_STATE")) {
                // 检测设备状态并处理
                String DID = intent.getStringExtra("DID");
                if (!Tools.isEmpty(DeviceInfoActivity.this.DID) && !DeviceInfoActivity.this.DID.equals(DID)) {
                    return;
                }
                int status = intent.getIntExtra("status", 0);
                // Only devices the shared list knows as local get their state stored there.
                if (FList.getInstance().isLocalDevice(DID)) {
                    FList.getInstance().setState(DID, status);

                }
                // Status 1 starts the stream for the current page, playback after a one-second
                // delay; any other status hides the thumbnail and spinner and shows the refresh
                // button.
                if (status == 1) {
                    iv_reflash.setVisibility(View.GONE);

                    if (viewType == 1) {
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                openPlaybackByDay();
                            }
                        }, 1000);
                    } else {
                        new Thread(startVideo).start();
                    }
                } else {

                    iv_head_image.setVisibility(View.GONE);

                    progressBar.setVisibility(View.GONE);

                    iv_reflash.setVisibility(View.VISIBLE);
                }
            } else if (action.equals("com.welteren.gcd10000.RET_AUTH")) {
                String DID = intent.getStringExtra("DID");
                if (!Tools.isEmpty(DeviceInfoActivity.this.DID) && !DeviceInfoActivity.this.DID.equals(DID)) {
                    return;
                }
                String result = intent.getStringExtra("result");
                if (!"ok".equals(result)) {
                    Toast.makeShort(mContext, getString(R.string.pwd_error));
                }
            } else if (action.equals("com.welteren.gcd10000.RET_DEVICEINFO")) {
                // 获取设备信息并设置
                String strDeviceInfo = intent.getStringExtra("channel");
                // The channel extra holds the channel count; after the labels are built,
                // capabilities are requested, and their result arrives as RET_DEVICECAP.
                getPlaybackDeviceInfo(strDeviceInfo);

                DevicesManage.getInstance().getDeviceCap(DID);
                Log.e(TAG, "DeviceInfo:" + strDeviceInfo);
            } else if (action.equals("com.welteren.gcd10000.RET_DEVICECAP")) {
                String strSdcard = intent.getStringExtra("sd");
                String strHdd = intent.getStringExtra("hdd");
                String strWifi = intent.getStringExtra("wifi");
                String strAudio = intent.getStringExtra("audio");
                String strTwoAudio = intent.getStringExtra("two_way_audio");
                String strAlarmIn = intent.getStringExtra("alarmin");
                String strAlarmOut = intent.getStringExtra("alarmout");
                String strOther = intent.getStringExtra("other");

                if ("yes".equals(strSdcard)) {

                }
                if ("yes".equals(strHdd)) {
                }
                if ("yes".equals(strWifi)) {
                }
                // Of the reported capabilities, only audio changes state here.
                if ("yes".equals(strAudio)) {
                    isAudioAuth = true;
                }
                if ("yes".equals(strTwoAudio)) {
                }
                if ("yes".equals(strAlarmIn)) {
                }
                if ("yes".equals(strAlarmOut)) {
                }
                if ("yes".equals(strOther)) {
                }

            } else if (action.equals("com.welteren.gcd10000.RET_OPENSTREAM")) {
                String result = intent.getStringExtra("result");
                bOpenStream = "ok".equals(result);
                // A failed open at HD falls back to LD: the new quality is sent and shown and the
                // last frame is saved as the thumbnail. Failures at other qualities only leave
                // bOpenStream false.
                if (!"ok".equals(result)) {
                    if (QUALITY_HD == quality) {
                        Toast.makeShort(mContext, getString(R.string.device_unsupport));
                        quality = QUALITY_LD;
                        setDeviceImageQuality(quality);
                        updateQualityMode();
                        if (yuvDatas != null) {
                            tempBitmap = Monitor.convertBitmap(yuvDatas, width,
                                    height);
                        }
                        saveLastPicture(mContext, NpcCommon.getUserID(mContext), DID, tempBitmap, channel);
                    }
                }
            } else if (action.equals("com.welteren.gcd10000.RET_CLOSESTREAM")) {
                // 结束关闭设备状态记录
                String result = intent.getStringExtra("result");
                // A close not started by closeStreamOpt only shows the spinner and clears the
                // audio flag.
                if (!isDestory) {
                    progressBar.setVisibility(View.VISIBLE);
                    if (isOpenAudio) {
                        isOpenAudio = false;
                    }
                    return;
                }
                // Unregisters before finishing; isRegFilter stops onDestroy from doing it again.
                if (isRegFilter) {
                    isRegFilter = false;
                    unregisterReceiver(receiverCallback);
                }
                if ("ok".equals(result)) {
                    if (isOpenAudio) {
                        isOpenAudio = false;
                        DevicesManage.getInstance().openAudioStream(DID, channel);
                    }
                    // The last frame becomes the thumbnail that initDeviceInfo loads next time,
                    // saved as DID_channel.jpg.
                    if (bOpenStream) {
                        bOpenStream = false;
                        // 保存截图
                        if (yuvDatas != null) {
                            tempBitmap = Monitor.convertBitmap(yuvDatas, width,
                                    height);
                        }
                        saveLastPicture(mContext, NpcCommon.getUserID(mContext), DID, tempBitmap, channel);
                    }
                    // finish runs here only on an ok result; otherwise the closeStreamOpt timer
                    // finishes the activity.
                    finish();
                }
            } else if ("com.welteren.gcd10000.RET_AUDIOSTART".equals(action)) {// 打开音频
                openAudioResult(intent);
            } else if ("com.welteren.gcd10000.RET_AUDIOSTOP".equals(action)) {// 关闭音频
                closeAudioResult(intent);
            } else if ("com.welteren.gcd10000.RET_GET_DEVICEQUALITY".equals(action)) {
                getImageQualityResult(intent);
            } else if ("com.welteren.gcd10000.RET_SET_DEVICEQUALITY".equals(action)) {
                setImageQualityResult(intent);
            } else if ("com.welteren.gcd10000.GET_SET_CONFIG_BY_HTTP".equals(action)) {
                String did = intent.getStringExtra("DID");
                Log.e(TAG, "intent=" + intent);
            } else if ("com.welteren.gcd10000.RET_PTZ_PRESET".equals(action)) {
                String result = intent.getStringExtra("result");
                if ("ok".equals(result)) {
                    if (presetSet == 1) {
                        Toast.makeShort(mContext, mContext.getString(R.string.live_ptz_preset_call));
                    } else {
                        Toast.makeShort(mContext, mContext.getString(R.string.live_ptz_preset_success));
                    }
                }
            } else if ("com.welteren.gcd10000.RET_GET_RECORDINFO_BY_MONTH".equals(action)) {
                String result = intent.getStringExtra("result");
                if (progressShow) {
                    progressShow = false;
                    pd.dismiss();
                }
                // queryResult is either everyday or one character per day of the month, 1 meaning
                // that day has recordings: with opt_month 3 a result starting 0101 adds day 02 and
                // day 04 of that month in %04d-%02d-%02d form.
                if ("ok".equals(result)) {
                    String queryResult = intent.getStringExtra("queryResult");
                    recordDays.clear();
                    if ("everyday".equals(queryResult)) {
                        Calendar c = Calendar.getInstance();
                        c.set(Calendar.YEAR, opt_year);
                        c.set(Calendar.MONTH, opt_month - 1);
                        c.set(Calendar.DATE, 1);
                        // Rolling day 1 back by one wraps within the month to its last day, so
                        // maxDay is the month length, such as 28 for February in a non-leap year.
                        c.roll(Calendar.DATE, -1);
                        int maxDay = c.get(Calendar.DATE);
                        for (int i = 0; i < maxDay; i++) {
                            recordDays.add(String.format("%04d-%02d-%02d",
                                    opt_year, opt_month, i + 1));
                        }
                    } else {
                        for (int i = 0; i < queryResult.length(); i++) {
                            String strDay = queryResult.substring(i, i + 1);
                            if ("1".equals(strDay)) {
                                recordDays.add(String.format("%04d-%02d-%02d",
                                        opt_year, opt_month, i + 1));
                            }
                        }
                    }
                    if (dialogSelectCalendar != null)
                        dialogSelectCalendar.updateCalendarData(recordDays);
                    Log.e(TAG, "RecordInfoByMonth:" + queryResult);
                }
            } else if ("com.welteren.gcd10000.RET_GET_RECORDINFO_BY_DAY".equals(action)) {

            } else if ("com.welteren.gcd10000.RET_PLAYBACK_START".equals(action)) {
                String result = intent.getStringExtra("result");
                if ("ok".equals(result)) {
                    isOpenStream = true;
                    // Timestamps are accepted at once, unless a clip seek follows, which holds
                    // them off for three ticks.
                    seekTimeout = 0;
                    if (downloadVO != null) {
                        seekTimeout = 3;
                        m_seekTime = startTime;
                        DevicesManage.getInstance().playbackSeek(DID, m_seekTime);
                    }
                }
            } else if ("com.welteren.gcd10000.RET_PLAYBACK_PAUSE".equals(action)) {
                String result = intent.getStringExtra("result");
                if (isPause) {
                    if ("ok".equals(result)) {
                        Toast.makeShort(mContext, getString(R.string.pause));
                    }
                }

            } else if ("com.welteren.gcd10000.RET_PLAYBACK_SPEED".equals(action)) {

            } else if ("com.welteren.gcd10000.RET_PLAYBACK_MANAGE_CHANNEL".equals(action)) {

            } else if ("com.welteren.gcd10000.RET_PLAYBACK_SEEK".equals(action)) {
                String result = intent.getStringExtra("result");
                if ("ok".equals(result)) {
                    // Compares the seek target with the end of the last record of the day.
                    if (!recordList.isEmpty() && !Tools.isEmpty(m_seekTime)) {
                        Date dtLastRecord = DateConvertUtils.convertStrByDate(recordList.get(recordList.size() - 1).getEnd_time(),
                                "yyyyMMdd HH:mm:ss");
                        Date dtSeekTime = DateConvertUtils.convertStrByDate(m_seekTime,
                                "yyyyMMdd HH:mm:ss");
                        String strSeekTime = DateConvertUtils.convertDate(dtSeekTime, "yyyyMMdd");
                        String strDateTime = DateConvertUtils.convertDate(new Date(), "yyyyMMdd");
                        // At or past the end: flag it, tell the user and stop the spinner.
                        if (dtLastRecord.getTime() <= dtSeekTime.getTime()) {
                            m_isMaxSeekTime = true;
                            Toast.makeShort(mContext, getString(R.string.playback_play_max));
                            progressBar.setVisibility(View.GONE);
                        } else if (m_isMaxSeekTime && (strSeekTime != null && strSeekTime.equals(strDateTime))) {
                            m_isMaxSeekTime = false;
                            startTime = m_seekTime;
                        }
                    }
                    // No open stream: nothing to resume.
                    if (!isOpenStream) {
                        progressBar.setVisibility(View.GONE);
                        return;
                    }
                    // A paused stream is resumed after the seek.
                    if (isPause) {
                        isPause = false;
                        DevicesManage.getInstance().playbackPause(DID, "false");
                    }
                }
            } else if ("com.welteren.gcd10000.RET_PLAYBACK_CLOSE".equals(action)) {
                if (isOpenStream) {
                    isOpenStream = false;

                }
                // Used when the activity waits on a playback close before finishing.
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
            }
        }

    };

    /**
     * On success isAudioOperate records that the device audio stream is open, which onDestroy
     * checks.
     */
    public void openAudioResult(Intent intent) {
        if ("ok".equals(intent.getStringExtra("result"))) {
            isAudioOperate = true;
            if (isDefaultOpen) {
                isDefaultOpen = false;
            } else {
                Toast.makeShort(this, getString(R.string.open_audio_success));
            }
        } else {
            Toast.makeShort(this, getString(R.string.open_audio_fail));
        }
    }

    /**
     * On success clears the audio state and the full-screen audio button.
     */
    public void closeAudioResult(Intent intent) {
        if ("ok".equals(intent.getStringExtra("result"))) {
            isAudioOperate = false;
            iv_full_audio.setSelected(false);
            Toast.makeShort(this, getString(R.string.close_audio_success));
        } else {
            Toast.makeShort(this, getString(R.string.close_audio_fail));
        }
    }

    /**
     * Starts the one-second timer, sets the playback date, shows the layout for viewType and
     * connects through initDeviceInfo. connect_timelong is set first so the ten-second connect
     * timeout counts from here.
     */
    protected void setUpView() {
        connect_timelong = System.currentTimeMillis();
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // Starting in landscape goes straight to full screen; message 0 then resizes the
            // monitor.
            fullScreen();
            mHandler.sendEmptyMessage(0);
        }
        // 每秒刷新网速与连接超时检测
        timeSpeed = new Timer("speek_view_time");
        // Runs on the timer thread; showNetSpeed and connectInfo hand their results to
        // mSpeedHandler so views change on the main thread.
        timeSpeed.schedule(new TimerTask() {
            @Override
            public void run() {
                if (seekTimeout > 0) {
                    seekTimeout--;
                }
                showNetSpeed();
                connectInfo();
            }
        }, 1000, 1000);
        setUpPlaybackView();
        showLivePlayback(viewType);
        initDeviceInfo();
        viewHeight = (int) mContext.getResources().getDimension(R.dimen.device_img_h);
        // PANEL devices get a portrait 9:16 box; integer division comes first, so a 400 px height
        // gives 400/16*9 = 225 px width.
        viewWidth = viewHeight / 16 * 9;
        if (m_monitor != null) {
            if (deviceVO != null && deviceVO.getDevType() != null && "PANEL".equals(deviceVO.getDevType())) {
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(viewWidth, viewHeight);
                params.addRule(RelativeLayout.CENTER_IN_PARENT);
                m_monitor.setLayoutParams(params);
            }
        }
    }

    /**
     * Loads the cached thumbnail, falling back to a placeholder, registers the receiver and the AV
     * listeners, then asks for device info and starts the stream. Registration comes before the
     * requests so their results are not missed. The activity is registered under 10000 and the
     * Monitor under the numeric channel, and onDestroy removes both with the same keys.
     */
    void initDeviceInfo() {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        // Same name saveLastPicture writes: DID, underscore, channel, .jpg.
        tempBitmap = BitmapFactory.decodeFile(ConstantsCore.SCREENSHOT_DIR + DID + "_" + channel + ".jpg", options);
        if (tempBitmap == null) {
            tempBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.image_nodevice);
        }
        regFilter();
        DevicesManage.getInstance().regAVListener(DID, 10000, this);
        DevicesManage.getInstance().regAVListener(DID, Integer.parseInt(channel), m_monitor);
        m_monitor.isPTZCap = true;
        m_monitor.setDID(DID);
        m_monitor.setMchannel(Integer.parseInt(channel));
        DevicesManage.getInstance().getDeviceInfo(DID);
        if (viewType == 0) {
            new Thread(startVideo).start();
        } else {
            // Any non-zero type is treated as playback; moving to page 1 fires onPageSelected,
            // which loads the day's records.
            viewType = 1;
            vp_frag_container.setCurrentItem(1);
        }
    }

    /**
     * 获取总流量
     */
    private long getTotalRxBytes() {
        // Returns the device-wide received byte count divided by 1024, or 0 when per-uid counting
        // is unsupported.
        return TrafficStats.getUidRxBytes(getApplicationInfo().uid) == TrafficStats.UNSUPPORTED ? 0 : (TrafficStats.getTotalRxBytes() / 1024);
    }

    /**
     * Routed through mHandler so the layout change runs on the main thread.
     */
    private void showLivePlayback(int viewType) {
        if (viewType == 1) {
            mHandler.sendEmptyMessage(SHOW_PLAYBACK_HANDLER);
        } else {
            mHandler.sendEmptyMessage(SHOW_LIVE_HANDLER);
        }
    }

    private void initPlaybackView() {
        tv_play_info = (TextView) findViewById(R.id.tv_play_info);
        rl_timelist_operation = (RelativeLayout) findViewById(R.id.rl_timelist_operation);
        rl_timelist_operation_full = (RelativeLayout) findViewById(R.id.rl_timelist_operation_full);
        tv_fullscreen_time = (TextView) findViewById(R.id.tv_fullscreen_time);
        timeLineView = (TimeView) findViewById(R.id.timeLineView);
        timeLineView_full = (TimeView) findViewById(R.id.timeLineView_full);
        timeLineView.setTimeViewInterface(this);
        // Both timelines report to this activity through ITimeViewInterface; the full-screen one
        // is drawn in white.
        timeLineView_full.setTimeViewInterface(this, getResources().getColor(R.color.white));
    }

    /**
     * Sets the playback date from the clip's start date, or today, at 00:00:00, shows it on both
     * timelines, and builds the channel picker handler and playback_handler.
     */
    protected void setUpPlaybackView() {
        lastTotalRxBytes = getTotalRxBytes();
        lastTimeStamp = System.currentTimeMillis();
        Calendar c = Calendar.getInstance();
        if (downloadVO != null) {
            if (downloadVO.getStartTime() != null) {
                Date dt = DateConvertUtils.convertStrByDate(downloadVO.getStartTime()
                        , "yyyyMMdd");
                // The clip start is parsed with only the yyyyMMdd pattern.
                c.setTime(dt);
            }
        } else {
            Date cd = new Date();
            c.setTime(cd);
        }

        iPlaybackYear = c.get(Calendar.YEAR);
        // Calendar months are 0-based and are stored here 1-based.
        iPlaybackMonth = (c.get(Calendar.MONTH)) + 1;
        iPlaybackDay = c.get(Calendar.DAY_OF_MONTH);
        iPlaybackHour = 0;
        iPlaybackMinute = 0;
        iPlaybackSecond = 0;
        timeLineView.setStartTime(0,
                iPlaybackHour * 3600 + iPlaybackMinute * 60 + iPlaybackSecond);
        timeLineView_full.setStartTime(0,
                iPlaybackHour * 3600 + iPlaybackMinute * 60 + iPlaybackSecond);

        String strTime = String.format("%04d-%02d-%02d %02d:%02d:%02d",
                iPlaybackYear, iPlaybackMonth, iPlaybackDay, iPlaybackHour,
                iPlaybackMinute, iPlaybackSecond);
        tv_fullscreen_time.setText(strTime);


        // Picking a channel closes playback on it, resets the clock to midnight and reloads that
        // day.
        itemClickSelectChannel = new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                if (Utils.isFastDoubleClick()) {
                    return;
                }
                popupWindowSelectChannel.dismiss();
                defaultChannel = position;
                DevicesManage.getInstance().playbackClose(DeviceInfoActivity.this.DID, defaultChannel);
                iPlaybackHour = 0;
                iPlaybackMinute = 0;
                iPlaybackSecond = 0;
                openPlaybackByDay();
            }
        };

        // Hides the thumbnail and spinner on any message.
        playback_handler = new Handler() {

            @Override
            public void handleMessage(Message msg) {
                iv_head_image.setVisibility(View.GONE);

                progressBar.setVisibility(View.GONE);
            }
        };

        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            fullScreen();
            mHandler.sendEmptyMessage(0);
        }
    }

    /**
     * Requests the records of the selected day on defaultChannel, keeps them in recordList and
     * starts playback with the clock taken from the records. A failure only dismisses the loading
     * dialog.
     */
    public void openPlaybackByDay() {

        DevicesManage.getInstance().getRecordInfoByDay(DID, defaultChannel, Integer.parseInt(deviceVO.getChannelCount()), "all",
                String.valueOf(iPlaybackYear), String.valueOf(iPlaybackMonth), String.valueOf(iPlaybackDay), new DevRetCallback.GetRecordInfoByDayListener() {
                    @Override
                    public void onSuccess(List<RecordListVO> list) {
                        recordList.clear();
                        recordList.addAll(list);
                        int size = list.size();
                        if (size > 0) {
                            // Walks from the end and drops each record whose year, month or day,
                            // compared one by one, is greater than the selected one, stopping at
                            // the first record that passes, so entries before it are never
                            // removed.
                            for (int i = size - 1; i >= 0; i--) {
                                RecordListVO recordListVO = list.get(i);
                                String date = recordListVO.getStart_time().substring(0, 8);
                                int year = Integer.parseInt(date.substring(0, 4));
                                int month = Integer.parseInt(date.substring(4, 6));
                                int day = Integer.parseInt(date.substring(6, 8));
                                if (!(year > iPlaybackYear || month > iPlaybackMonth || day > iPlaybackDay)) {
                                    break;
                                }
                                recordList.remove(recordListVO);
                            }

                        }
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
     * Asks which days of the month have recordings; the answer arrives as
     * RET_GET_RECORDINFO_BY_MONTH and is read with opt_year and opt_month.
     */
    public void openPlaybackByMonth(int year, int month) {
        currentDay = 0;
        opt_year = year;
        opt_month = month;
        DevicesManage.getInstance().getRecordinfoByMonth(DID, defaultChannel, Integer.parseInt(deviceVO.getChannelCount()), "all", String.valueOf(year), String.valueOf(month));
    }


    /**
     * Builds one label per channel, numbered from 1, from the count in the device-info broadcast;
     * empty input is ignored.
     */
    public void getPlaybackDeviceInfo(String channelCount) {
        if (Tools.isEmpty(channelCount)) {
            return;
        }
        int nChannel = Integer.parseInt(channelCount);
        if (nChannel == 1) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {

                }
            });
        }

        for (int i = 0; i < nChannel; i++) {
            arryChannels.add(String.format("%s %d", getResources().getString(R.string.channel), i + 1));
        }
    }

    /**
     * Fills a whole-day window, 00:00:00 to 23:59:59, when no start or end is set yet, then asks
     * the device to play from startTime to endTime.
     */
    public final Runnable startPlaybackVideo = new Runnable() {
        @Override
        public void run() {
            if (Tools.isEmpty(startTime)) {
                startTime = String.format("%04d%02d%02d 00:00:00",
                        iPlaybackYear, iPlaybackMonth, iPlaybackDay);
            }
            if (Tools.isEmpty(endTime)) {
                endTime = String.format("%04d%02d%02d 23:59:59", iPlaybackYear,
                        iPlaybackMonth, iPlaybackDay);
            }
            DevicesManage.getInstance().playbackStart(DID, defaultChannel, Integer.parseInt(deviceVO.getChannelCount()), "all", startTime, endTime, null);
        }
    };

    /**
     * Posted from the timestamp callback so the timelines and label move on the main thread.
     */
    final Runnable mUpdatePlaybackTime = new Runnable() {
        @Override
        public void run() {

            timeLineView.setStartTime(currentDay,
                    iPlaybackHour * 3600 + iPlaybackMinute * 60 + iPlaybackSecond);
            timeLineView_full.setStartTime(currentDay,
                    iPlaybackHour * 3600 + iPlaybackMinute * 60 + iPlaybackSecond);

            String strTime = String.format("%04d-%02d-%02d %02d:%02d:%02d",
                    iPlaybackYear, iPlaybackMonth, iPlaybackDay, iPlaybackHour,
                    iPlaybackMinute, iPlaybackSecond);
            tv_fullscreen_time.setText(strTime);
        }
    };

    /**
     * Dispatches every registered button by id after dropping fast repeat clicks. Quality changes
     * are refused while recording, and photo, record, audio and the quality panel need an open
     * stream.
     */
    @Override
    public void onClick(View v) {
        if (Utils.isFastDoubleClick()) {
            return;
        }
        int id = v.getId();
        // Only the page is changed here; onPageSelected does the stream switch.
        if (id == R.id.ll_live) {
            viewType = 0;
            vp_frag_container.setCurrentItem(0);
        } else if (id == R.id.ll_playback) {
            viewType = 1;
            vp_frag_container.setCurrentItem(1);
        } else if (id == R.id.right_operate) {
            operateSetting();
        } else if (id == R.id.iv_full_setting) {
            operateSetting();
        } else if (id == R.id.tv_full_quality_hd || id == R.id.tv_quality_hd) {
            if (isOpenVideo) {
                Toast.makeShort(mContext, getString(R.string.videoing_no_quality));
                return;
            }
            quality = QUALITY_HD;
            setDeviceImageQuality(quality);
            updateQualityMode();
        } else if (id == R.id.tv_full_quality_sd || id == R.id.tv_quality_sd) {
            if (isOpenVideo) {
                Toast.makeShort(mContext, getString(R.string.videoing_no_quality));
                return;
            }
            quality = QUALITY_SD;
            setDeviceImageQuality(quality);
            updateQualityMode();
        } else if (id == R.id.tv_full_quality_ld || id == R.id.tv_quality_ld) {
            if (isOpenVideo) {
                Toast.makeShort(mContext, getString(R.string.videoing_no_quality));
                return;
            }
            quality = QUALITY_LD;
            setDeviceImageQuality(quality);
            updateQualityMode();
        } else if (id == R.id.iv_full_screen) {
            // Only requests the orientation; onConfigurationChanged applies the full or normal
            // layout.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else if (id == R.id.iv_restore_screen) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else if (id == R.id.iv_full_quality) {
            if (!bOpenStream) {
                Toast.makeShort(mContext, R.string.no_video);
                return;
            }
            cutQuality(!iv_full_quality.isSelected());
        } else if (id == R.id.iv_full_photo) {
            if (!bOpenStream) {
                Toast.makeShort(mContext, R.string.no_video);
                return;
            }
            cutPhoto();
        } else if (id == R.id.iv_full_video) {
            if (!bOpenStream) {
                Toast.makeShort(mContext, R.string.no_video);
                return;
            }
            if (!isOpenVideo) {
                // A new recording cannot start within five seconds of the last start.
                if (System.currentTimeMillis() - timeLastOperate < 5000) {
                    return;
                }
                timeLastOperate = System.currentTimeMillis();
                startVideoImage(viewType == 0);
            } else {
                stopVideoImage(viewType == 0);
            }
        } else if (id == R.id.iv_full_audio) {
            if (!bOpenStream) {
                Toast.makeShort(mContext, R.string.no_video);
                return;
            }
            audioOperate();
        } else if (id == R.id.iv_reflash) {
            // Retry: restart the ten-second connect timeout and ask for the device status,
            // answered as GET_DEVICES_STATE.
            if (!Utils.isConnected(mContext)) {
                Toast.makeShort(mContext, getString(R.string.server_data_exception));
                return;
            }
            progressBar.setVisibility(View.VISIBLE);
            iv_reflash.setVisibility(View.GONE);
            connect_timelong = System.currentTimeMillis();
            DevicesManage.getInstance().checkStatus(DID);
        } else if (id == R.id.left_operate) {
            // The back arrow closes like the back key: loading dialog, then closeStreamOpt.
            progressShow = true;
            pd = Utils.loading(mContext, getString(R.string.closing));
            closeStreamOpt();
        } else if (id == R.id.iv_alarm) {
            Boolean isSelected = iv_alarm.isSelected();
            String mC;
            if (isSelected) {
                iv_alarm.setSelected(!isSelected);
                mC = "off";
            } else {
                iv_alarm.setSelected(!isSelected);
                mC = "on";
            }
            String strMethod = "PUT ";
            String strPath = "/System/1/RemoteAlarmoutControl/";
            String strBody = mC;
            String strCmd = strMethod + strPath + strBody;
            DevicesManage.getInstance().cmd902(DID, strCmd, "");
        } else if (id == R.id.iv_ptz_close) {
            cutPTZ(false);
        } else if (id == R.id.iv_ptz_focus || id == R.id.iv_full_ptz_focus) {
            ptzOperateItem = OPERATE_FOCUS;
            ptzZoomFocus(getString(R.string.focus), ptzOperateItem);
        } else if (id == R.id.iv_ptz_zoom || id == R.id.iv_full_ptz_zoom) {
            ptzOperateItem = OPERATE_ZOOM;
            ptzZoomFocus(getString(R.string.zoom), ptzOperateItem);
        } else if (id == R.id.iv_ptz_preset || id == R.id.iv_full_ptz_preset) {
            ptzOperateItem = OPERATE_TRACK;
            ptzZoomFocus(getString(R.string.ptz_preset), ptzOperateItem);
        } else if (id == R.id.iv_reduce) {
            // Minus and plus are exclusive toggles: turning one on first sends 0 to the other. The
            // toggled button then sends 1 when turned on and 0 when turned off.
            Boolean isSelected = iv_reduce.isSelected();
            iv_reduce.setSelected(!isSelected);
            String strSize = isSelected ? "0" : "1";
            if (iv_plus.isSelected()) {
                ptzPlus("0");
                iv_plus.setSelected(false);
            }
            ptzReduce(strSize);
        } else if (id == R.id.iv_plus) {
            Boolean isSelected = iv_plus.isSelected();
            iv_plus.setSelected(!isSelected);
            String strSize = isSelected ? "0" : "1";
            if (iv_reduce.isSelected()) {
                ptzReduce("0");
                iv_reduce.setSelected(false);
            }
            ptzPlus(strSize);
        } else if (id == R.id.btn_ptz_preset_set) {
            presetSet = 0;
            String strPosition = et_preset_position.getText().toString();
            if (strPosition != null && strPosition.length() > 0) {
                DevicesManage.getInstance().ptzPreset(DID, channel, "set",
                        strPosition);
            } else {
                Toast.makeShort(mContext, mContext.getString(R.string.live_ptz_preset_input));
            }
        } else if (id == R.id.btn_ptz_preset_call) {
            presetSet = 1;
            String strPosition = et_preset_position.getText().toString();
            if (strPosition != null && strPosition.length() > 0) {
                DevicesManage.getInstance().ptzPreset(DID, channel, "goto",
                        strPosition);
            } else {
                Toast.makeShort(mContext, mContext.getString(R.string.live_ptz_preset_input));
            }
        } else if (id == R.id.btn_ptz_preset_1 || id == R.id.btn_ptz_preset_2
                || id == R.id.btn_ptz_preset_3 || id == R.id.btn_ptz_preset_4
                || id == R.id.btn_ptz_preset_5 || id == R.id.btn_ptz_preset_6
                || id == R.id.btn_ptz_preset_7 || id == R.id.btn_ptz_preset_8
                || id == R.id.btn_ptz_preset_9 || id == R.id.btn_ptz_preset_0) {
            // Digits are appended as typed and a value above 256 is refused, so 25 then 7 shows
            // the limit toast and keeps 25, while 25 then 6 gives 256.
            int nPtz = Integer.parseInt(((Button) v).getText().toString());
            String strPosition = et_preset_position.getText().toString();
            strPosition += nPtz;
            if (strPosition != null && strPosition.length() > 0
                    && Integer.parseInt(strPosition) > 256) {
                Toast.makeShort(mContext, mContext.getString(R.string.live_ptz_preset_upper));
                return;
            }
            et_preset_position.setText(strPosition);
        } else if (id == R.id.btn_ptz_preset_delete) {
            String strPosition = et_preset_position.getText().toString();
            if (strPosition != null && strPosition.length() > 0) {
                strPosition = strPosition.substring(0, strPosition.length() - 1);
            } else {
                strPosition = "";
            }
            et_preset_position.setText(strPosition);
        }
    }

    /**
     * Sends the far-focus or zoom-in command for the current PTZ item to the one-based channel, so
     * channel 0 goes to /PTZ/1/. The body after the blank line carries the on or off value from
     * onClick.
     */
    private void ptzReduce(String value) {
        String strChannel = String.valueOf(Integer.parseInt(channel) + 1);
        String strMethod = "PUT ";
        if (ptzOperateItem == OPERATE_FOCUS) {
            String strPath = "/PTZ/" + strChannel + "/FocusFar HTTP/1.1 ";
            String strParam1 = "Param1=" + value + "&";
            String strParam2 = "Param2=10";
            String strCmd = strMethod + strPath + "\r\n";
            strCmd += "\r\n";
            strCmd += strParam1 + strParam2;
            DevicesManage.getInstance().cmd902(DID, strCmd, "");
        } else if (ptzOperateItem == OPERATE_ZOOM) {
            String strPath = "/PTZ/" + strChannel + "/ZoomIn HTTP/1.1 ";
            String strParam1 = "Param1=" + value + "&";
            String strParam2 = "Param2=3";
            String strCmd = strMethod + strPath + "\r\n";
            strCmd += "\r\n";
            strCmd += strParam1 + strParam2;
            DevicesManage.getInstance().cmd902(DID, strCmd, "");
        }

    }

    /**
     * Counterpart of ptzReduce using near-focus and zoom-out.
     */
    private void ptzPlus(String value) {
        String strChannel = String.valueOf(Integer.parseInt(channel) + 1);
        String strMethod = "PUT ";
        if (ptzOperateItem == OPERATE_FOCUS) {
            String strPath = "/PTZ/" + strChannel + "/FocusNear HTTP/1.1 ";
            String strParam1 = "Param1=" + value + "&";
            String strParam2 = "Param2=10";
            String strCmd = strMethod + strPath + "\r\n";
            strCmd += "\r\n";
            strCmd += strParam1 + strParam2;
            DevicesManage.getInstance().cmd902(DID, strCmd, "");
        } else if (ptzOperateItem == OPERATE_ZOOM) {
            String strPath = "/PTZ/" + strChannel + "/ZoomOut HTTP/1.1 ";
            String strParam1 = "Param1=" + value + "&";
            String strParam2 = "Param2=3";
            String strCmd = strMethod + strPath + "\r\n";
            strCmd += "\r\n";
            strCmd += strParam1 + strParam2;
            DevicesManage.getInstance().cmd902(DID, strCmd, "");
        }

    }

    /**
     * Opens the settings screen with the device passed as an extra.
     */
    public void operateSetting() {
        Intent intent = new Intent(mContext,
                DeviceSetActivity.class);
        intent.putExtra("DID", deviceVO.getDid());
        intent.putExtra("name", deviceVO.getName());
        intent.putExtra("deviceVO", deviceVO);
        startActivity(intent);
    }

    /**
     * Hides the PTZ and quality panels when the page changes.
     */
    public void viewLivePlayback() {

        ll_ptz_operate.setVisibility(View.GONE);
        rl_ptz.setVisibility(View.GONE);
        ll_ptz_preset_operate.setVisibility(View.GONE);

        ll_ptz.setVisibility(View.GONE);
        ll_quality.setVisibility(View.GONE);
        ll_full_operate.setVisibility(View.GONE);
    }

    /**
     * 显示或隐藏画质选择
     */
    public void cutQuality(boolean isSelected) {
        // The full-screen and fragment buttons are kept in step, and selecting quality clears PTZ.
        iv_full_quality.setSelected(isSelected);
        iv_full_ptz.setSelected(false);
        if (operateFragment != null) {
            operateFragment.iv_quality.setSelected(isSelected);
            operateFragment.tv_quality.setSelected(isSelected);
            operateFragment.iv_ptz.setSelected(false);
            operateFragment.tv_ptz.setSelected(false);
        }
        if (isSelected) {
            ll_quality.setVisibility(View.VISIBLE);
            ll_full_quality.setVisibility(View.VISIBLE);
        } else {
            ll_quality.setVisibility(View.GONE);
            ll_full_quality.setVisibility(View.GONE);
        }
    }

    /**
     * Sends a sleep control command built by the device's sleep model; the loading dialog is
     * closed by the next broadcast.
     */
    public void willSetSleep(boolean isSleep) {
        progressShow = true;
        pd = Utils.loading(mContext, getString(R.string.data_loading));
        String strCmd = "PUT /System/DeviceSleepControl\r\n\r\n" + deviceVO.getSleepColtrolModel().sleepControlParam(isSleep);
        DevicesManage.getInstance().cmd902(deviceVO.getDid(), strCmd, "");
    }

    /**
     * Toggles one of focus, zoom and preset and clears the other two on both screens. Focus or
     * zoom turned on shows the plus and minus handle over the page; preset turned on shows the
     * keypad; turning any off returns to the direction pad, which stays hidden in full screen.
     */
    private void ptzZoomFocus(String title, int operate) {
        boolean isFocus = false;
        boolean isZoom = false;
        boolean isPreset = false;
        boolean isChecked = false;
        boolean isHandle = false;
        boolean isPresetOperate = false;
        if (operate == OPERATE_FOCUS) {
            isFocus = !iv_ptz_focus.isSelected();
            isChecked = isFocus;
            isHandle = true;
        } else if (operate == OPERATE_ZOOM) {
            isZoom = !iv_ptz_zoom.isSelected();
            isChecked = isZoom;
            isHandle = true;
        } else if (operate == OPERATE_TRACK) {
            isPreset = !iv_ptz_preset.isSelected();
            isChecked = isPreset;
            isPresetOperate = isChecked;

        }
        tv_name.setText(title);

        iv_ptz_focus.setSelected(isFocus);
        iv_full_ptz_focus.setSelected(isFocus);
        iv_ptz_zoom.setSelected(isZoom);
        iv_full_ptz_zoom.setSelected(isZoom);
        iv_ptz_preset.setSelected(isPreset);
        iv_full_ptz_preset.setSelected(isPreset);

        if (isHandle && isChecked) {

            if (ll_ptz_operate.getVisibility() == View.VISIBLE) {
                Animation animation = AnimationUtils.loadAnimation(mContext, R.anim.scroll_down);
                ll_ptz_operate.setAnimation(animation);
                ll_ptz_operate.startAnimation(animation);
            }

            ll_ptz_operate.setVisibility(View.GONE);
            rl_ptz.setVisibility(View.GONE);
            ll_ptz_preset_operate.setVisibility(View.GONE);

            ll_ptz_handle.setVisibility(View.VISIBLE);
            vp_frag_container.setVisibility(View.VISIBLE);
        } else if (isPresetOperate && isChecked) {
            Animation animation = AnimationUtils.loadAnimation(mContext, R.anim.scroll_up);
            ll_ptz_operate.setAnimation(animation);
            ll_ptz_operate.startAnimation(animation);
            ll_ptz_operate.setVisibility(View.VISIBLE);

            rl_ptz.setVisibility(View.GONE);
            ll_ptz_handle.setVisibility(View.GONE);
            ll_ptz_preset_operate.setVisibility(View.VISIBLE);
            vp_frag_container.setVisibility(View.GONE);
        } else {
            int visible = isFullScreen ? View.GONE : View.VISIBLE;
            if (!isFullScreen) {
                Animation animation = AnimationUtils.loadAnimation(mContext, R.anim.scroll_up);
                ll_ptz_operate.setAnimation(animation);
                ll_ptz_operate.startAnimation(animation);
            }
            ll_ptz_operate.setVisibility(visible);

            rl_ptz.setVisibility(visible);
            ll_ptz_handle.setVisibility(View.GONE);
            ll_ptz_preset_operate.setVisibility(View.GONE);
            vp_frag_container.setVisibility(View.GONE);

        }
        // Places the handle above the full-screen bar or at the bottom of its parent.
        fullLayoutParams(ll_ptz_handle);
    }

    /**
     * 云台操作
     */
    public void cutPTZ(boolean isSelected) {

        // Opening or closing PTZ resets focus, zoom and preset selection and clears the quality
        // toggle. In full screen the direction pad stays hidden and only the full-screen PTZ row
        // appears.
        iv_full_ptz.setSelected(isSelected);
        iv_full_quality.setSelected(false);
        if (operateFragment != null) {
            operateFragment.iv_ptz.setSelected(isSelected);
            operateFragment.tv_ptz.setSelected(isSelected);
            operateFragment.iv_quality.setSelected(false);
            operateFragment.tv_quality.setSelected(false);
        }

        iv_ptz_focus.setSelected(false);
        iv_full_ptz_focus.setSelected(false);
        iv_ptz_zoom.setSelected(false);
        iv_full_ptz_zoom.setSelected(false);
        iv_ptz_preset.setSelected(false);
        iv_full_ptz_preset.setSelected(false);

        if (isSelected) {
            int visible = View.VISIBLE;
            if (!isFullScreen) {
                Animation animation = AnimationUtils.loadAnimation(mContext, R.anim.scroll_up);
                ll_ptz_operate.setAnimation(animation);
                ll_ptz_operate.startAnimation(animation);
            } else {
                visible = View.GONE;
            }
            ll_ptz_operate.setVisibility(visible);

            rl_ptz.setVisibility(visible);
            ll_ptz.setVisibility(View.VISIBLE);
            ll_full_ptz.setVisibility(View.VISIBLE);
            fullPtzLayoutParams(ll_ptz_operate);
            vp_frag_container.setVisibility(View.GONE);
        } else {

            if (ll_ptz_operate.getVisibility() == View.VISIBLE) {
                Animation animation = AnimationUtils.loadAnimation(mContext, R.anim.scroll_down);
                ll_ptz_operate.setAnimation(animation);
                ll_ptz_operate.startAnimation(animation);
            }

            ll_ptz.setVisibility(View.GONE);
            ll_full_ptz.setVisibility(View.GONE);
            ll_ptz_operate.setVisibility(View.GONE);
            rl_ptz.setVisibility(View.GONE);
            ll_ptz_preset_operate.setVisibility(View.GONE);
            ll_ptz_handle.setVisibility(View.GONE);
            vp_frag_container.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        int id = v.getId();
        if (id == R.id.monitor_view) {// 处理放大镜事件
            return this.gestureDetector.onTouchEvent(event);
        } else if (id == R.id.iv_ptz_up) {
            ptzControl(v, "up", event);
        } else if (id == R.id.iv_ptz_down) {
            ptzControl(v, "down", event);
        } else if (id == R.id.iv_ptz_left) {
            ptzControl(v, "left", event);
        } else if (id == R.id.iv_ptz_right) {
            ptzControl(v, "right", event);
        }
        // Touches on the arrows are always consumed so each view also receives its release.
        return true;
    }

    /**
     * Press sends start and release sends stop for the same direction; other actions, such as
     * cancel, send nothing.
     */
    private void ptzControl(View v, String direction, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                v.setSelected(true);
                DevicesManage.getInstance().ptzControl(DID, channel, direction, "3", "200", "start");
                break;
            case MotionEvent.ACTION_UP:
                v.setSelected(false);
                DevicesManage.getInstance().ptzControl(DID, channel, direction, "3", "200", "stop");
                break;
        }
    }

    /**
     * 打开或关闭声音
     */
    public void audioOperate() {
        Drawable drawable;
        if (!isOpenAudio) {
            isOpenAudio = true;
            drawable = getResources().getDrawable(R.drawable.bg_image_audio);
            DevicesManage.getInstance().openAudioStream(DID, channel);
            DevicesManage.getInstance().openAudioDecode(DID);
        } else {
            isOpenAudio = false;
            drawable = getResources().getDrawable(R.drawable.bg_image_audio_close);
            DevicesManage.getInstance().closeAudioStream(DID, channel);
            DevicesManage.getInstance().closeAudioDecode(DID);
        }
        // The speakerphone is switched off while audio is open and on when it closes.
        audioManager.setSpeakerphoneOn(!isOpenAudio);
        iv_full_audio.setImageDrawable(drawable);
        // Keeps the fragment's icon in step with the full-screen one.
        if (operateFragment != null) {
            operateFragment.iv_audio.setImageDrawable(drawable);
        }
    }

    /**
     * Hides the title and normal panels and stretches the video area; live shows the full-screen
     * controls, playback the full-screen timeline and time label.
     */
    private void fullScreen() {
        hideTitle();
        isFullScreen = true;
        ll_monitor_header.setVisibility(View.GONE);
        ll_monitor_footer.setVisibility(View.GONE);
        ll_quality.setVisibility(View.GONE);
        vp_frag_container.setVisibility(View.GONE);
        ll_opt_type.setVisibility(View.GONE);
        iv_restore_screen.setVisibility(View.VISIBLE);

        ll_full_screen_operate.setVisibility(View.VISIBLE);

        iv_full_screen.setVisibility(View.GONE);
        ll_ptz_operate.setVisibility(View.GONE);
        rl_timelist_operation.setVisibility(View.GONE);
        ll_full_operate.setVisibility(viewType == 0 ? View.VISIBLE : View.GONE);
        ll_full_live.setVisibility(viewType == 0 ? View.VISIBLE : View.GONE);

        tv_fullscreen_time.setVisibility(viewType == 1 ? View.VISIBLE : View.GONE);
        rl_timelist_operation_full.setVisibility(viewType == 1 ? View.VISIBLE : View.GONE);
        rl_monitor_content.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
    }

    /**
     * Reverses fullScreen and sets the video area back to the device_img_h height; the normal
     * timeline shows only for playback.
     */
    private void restoreScreen() {
        showTitle();
        isFullScreen = false;
        ll_monitor_header.setVisibility(View.GONE);
        ll_monitor_footer.setVisibility(View.VISIBLE);
        vp_frag_container.setVisibility(View.VISIBLE);
        ll_opt_type.setVisibility(View.VISIBLE);
        iv_full_screen.setVisibility(View.VISIBLE);
        ll_full_operate.setVisibility(View.GONE);

        ll_full_screen_operate.setVisibility(View.GONE);
        iv_restore_screen.setVisibility(View.GONE);
        ll_full_live.setVisibility(View.GONE);
        rl_timelist_operation.setVisibility(viewType == 1 ? View.VISIBLE : View.GONE);
        rl_timelist_operation_full.setVisibility(View.GONE);
        tv_fullscreen_time.setVisibility(View.GONE);
        rl_monitor_content.getLayoutParams().height = (int) getResources().getDimension(R.dimen.device_img_h);
    }

    /**
     * True once the first key frame has opened the mp4 file.
     */
    public boolean isStartVideo = false;

    /**
     * 生成mp4文件
     */
    private void startVideoMp4(byte[] buf, int offset, int type, int w, int h) {

        // Frame type 1 marks a key frame.
        boolean b_keyframe = (type == 1);
        if (!isStartVideo) {
            // 首帧如果不是关键帧，丢弃收到的buf
            if (!b_keyframe)
                return;
        }

        if (!isStartVideo) {
            String fileGID = "";
            if (!Tools.isEmpty(gid)) {
                fileGID = "";
            }
            String cutPhotoPath = ConstantsCore.SCREENSHOT_DIR;
            PublicFunction.createPath(cutPhotoPath);
            String timestamp = String.valueOf(System.currentTimeMillis());
            // Files are named DID_timestamp.mp4 in the screenshot folder and logged in the
            // database when opened.
            outFilepath = cutPhotoPath + DID + "_" + timestamp + ".mp4";

            // 打开视频文件，并写文件头
            int ret = AppCameraShooting.mp4init(outFilepath, 1, w, h, 90000, 10);

            FileVO fileVO = new FileVO(DID, outFilepath, deviceVO.getDevType());
            DBManager.addFileInfo(mContext, fileVO);

        }
        isStartVideo = true;
        // Each frame after the first key frame is appended with its key-frame flag.
        AppCameraShooting.mp4packVideo(buf, offset, b_keyframe ? 1 : 0);
    }

    /**
     * 关闭视频文件
     */
    protected void closeVideoMp4() {
        // Closes only when a file was opened.
        if (isStartVideo) {
            AppCameraShooting.mp4close();
            isStartVideo = false;
        }
    }

    /**
     * Centers the view horizontally, above the full-screen bar in full screen and at the parent's
     * bottom otherwise.
     */
    private void fullLayoutParams(View view) {
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.CENTER_HORIZONTAL);
        params.bottomMargin = 10;
        if (isFullScreen) {
            params.addRule(RelativeLayout.ABOVE, R.id.ll_full_screen_operate);
        } else {
            params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        }
        view.setLayoutParams(params);
    }

    private void fullPtzLayoutParams(View view) {
        // In full screen the panel gets half of screenWidth; otherwise it matches the parent.
        int width = isFullScreen ? screenWidth / 2 : RelativeLayout.LayoutParams.MATCH_PARENT;
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.CENTER_HORIZONTAL);
        params.bottomMargin = 10;
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        view.setLayoutParams(params);
    }

    AnimationDrawable animationVoice;

    /**
     * Shows the voice overlay with its frame animation, which stopVoice stops and releases.
     */
    public void startVoice() {

        ll_voice.setVisibility(View.VISIBLE);
        fullLayoutParams(ll_voice);
        iv_voice.setImageResource(R.anim.voice_state);
        animationVoice = (AnimationDrawable) iv_voice.getDrawable();
        animationVoice.start();
    }

    public void stopVoice() {
        ll_voice.setVisibility(View.GONE);

        if (null != animationVoice) {
            animationVoice.stop();
            animationVoice = null;
        }

    }

    /**
     * Appends the bytes to the named file; errors are only printed.
     */
    public void writeFile(Context context, String name, byte[] data,
                          int offset, int length) {
        try {
            FileOutputStream stream = new FileOutputStream(name, true);
            stream.write(data, offset, length);
            stream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only logs the library's status codes.
     */
    @Override
    public void updateAVInfo(String did, int chn, int codeInfo, int errCode,
                             String strInfo) {
        Log.e(TAG, "codeInfo:" + codeInfo + ",errCode:" + errCode + ",strInfo:"
                + strInfo);
    }

    /**
     * Each stop starts the close sequence, which ends with finish().
     */
    @Override
    protected void onStop() {
        closeStreamOpt();
        super.onStop();
    }

    /**
     * Stops timers, recording and audio, clears the video view, unregisters the receiver if still
     * registered, and removes both AV listeners with the keys used in initDeviceInfo.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (timeSpeed != null) {
            timeSpeed.cancel();
            timeSpeed = null;
        }
        if (timerClose != null) {
            timerClose.cancel();
        }
        if (isOpenVideo) {
            isOpenVideo = false;
            DevicesManage.getInstance().stopRecord(DID);
        }
        if (isAudioOperate) {
            isAudioOperate = false;
            DevicesManage.getInstance().closeAudioStream(DID, channel);
            DevicesManage.getInstance().closeAudioDecode(DID);
        }
        m_monitor.clearDraw();
        if (isRegFilter) {
            isRegFilter = false;
            this.mContext.unregisterReceiver(receiverCallback);
        }

        DevicesManage.getInstance().unregAVListener(DID, 10000, DeviceInfoActivity.this);
        DevicesManage.getInstance().unregAVListener(DID, Integer.parseInt(channel), m_monitor);
    }

    /**
     * Sends the close for the current mode and finishes after one more tick. The timer runs at
     * once and then every second; with longest at 1 the first run sends the close and the second,
     * one second later, dismisses the dialog and finishes. longest is not reset, so a later call
     * finishes on its first tick without sending a close.
     */
    private void closeStreamOpt() {
        // Lets the RET_CLOSESTREAM branch unregister and finish.
        isDestory = true;
        if (timerClose != null) {
            timerClose.cancel();
        }
        timerClose = new Timer("info_close_stream_operate");
        timerClose.schedule(new TimerTask() {
            @Override
            public void run() {
                if (longest-- <= 0) {
                    if (progressShow) {
                        progressShow = false;
                        pd.dismiss();
                    }
                    timerClose.cancel();
                    finish();
                    return;
                }
                if (viewType == 1) {
                    DevicesManage.getInstance().playbackClose(DID, Integer.parseInt(channel));
                } else {
                    DevicesManage.getInstance().closeVideoStream(DID, channel);
                }

            }
        }, 0, 1000);
    }

    /**
     * Number of close attempts closeStreamOpt makes before finishing.
     */
    private int longest = 1;

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first back event is handled, and it is consumed so the default finish does not
        // run before the close.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
            progressShow = true;
            pd = Utils.loading(mContext, getString(R.string.closing));
            closeStreamOpt();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private Timer timer = null;
    /**
     * Start of the connect wait in ms; 0 once the timeout check has fired.
     */
    private long connect_timelong = 0;

    /**
     * Runs on each frame: hides the spinner, thumbnail, refresh and no-data views while the
     * spinner or refresh is showing, and keeps the PANEL video box at its 9:16 size.
     */
    final Runnable mUpdateUI = new Runnable() {

        @Override
        public void run() {
            int progressBarVisibility = progressBar.getVisibility();
            int voiceVisibility = iv_reflash.getVisibility();

            if (progressBarVisibility == View.VISIBLE || voiceVisibility == View.VISIBLE) {
                tv_play_info.setVisibility(View.GONE);
                iv_head_image.setVisibility(View.GONE);
                progressBar.setVisibility(View.GONE);
                iv_reflash.setVisibility(View.GONE);
            }

            if (m_monitor != null && deviceVO != null && deviceVO.getDevType() != null && "PANEL".equals(deviceVO.getDevType())) {
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(viewWidth, viewHeight);
                params.addRule(RelativeLayout.CENTER_IN_PARENT);
                m_monitor.setLayoutParams(params);
            }
        }
    };
    /**
     * Takes messages from the timer thread. 100 shows the speed text; 101 carries the current time
     * and, ten seconds after connect_timelong with no frame yet in live view, sets the device
     * state to 2 and shows refresh.
     */
    public Handler mSpeedHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {

            switch (msg.what) {
                case 100:
                    text_net_speed.setText(msg.obj.toString());
                    break;
                case 101:
                    if (connect_timelong > 0) {
                        long timeLeng = (Long) msg.obj - connect_timelong;
                        if (timeLeng >= 10000) {
                            // Cleared so the timeout fires once per connect attempt.
                            connect_timelong = 0;
                            if (!bOpenStream && viewType != 1) {
                                FList.getInstance().setState(DID, 2);
                                iv_reflash.setVisibility(View.VISIBLE);
                                progressBar.setVisibility(View.GONE);
                            }
                        }
                    }

                    break;
            }
            return false;
        }
    });

    private void connectInfo() {
        Message msg = new Message();
        msg.what = 101;
        msg.obj = System.currentTimeMillis();
        mSpeedHandler.sendMessage(msg);
    }

    private void showNetSpeed() {
        // Shows and resets the rate the Monitor counts, only when data arrived since the last
        // tick.
        if (m_monitor.codeRate > 0) {
            Message msg = new Message();
            msg.what = 100;
            msg.obj = String.valueOf(m_monitor.codeRate) + " KB/s";
            mSpeedHandler.sendMessage(msg);
            m_monitor.codeRate = 0;
        }
    }

    /**
     * Switches the layout on rotation, then message 0 resizes the monitor for the new size.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if (getResources().getConfiguration().orientation == newConfig.ORIENTATION_LANDSCAPE) {
            fullScreen();
        } else if (getResources().getConfiguration().orientation == newConfig.ORIENTATION_PORTRAIT) {
            restoreScreen();
        }

        mHandler.sendEmptyMessage(0);
    }

    /**
     * Enables the orientation listener only when the sensor can report; changes are only logged.
     */
    public void initOrientationCallback() {
        mOrientationListener = new OrientationEventListener(
                this, SensorManager.SENSOR_DELAY_NORMAL) {

            @Override
            public void onOrientationChanged(int orientation) {
                Log.i(TAG, "Orientation changed");

            }
        };
        if (mOrientationListener.canDetectOrientation()) {
            Log.i(TAG, "Can detect orientation");
            mOrientationListener.enable();

        } else {
            Log.i(TAG, "Cannot detect orientation");
            mOrientationListener.disable();
        }

    }

    private void vSetWindow(Boolean isOrientation) {

        vSetWindow(isOrientation, R.dimen.device_img_h);

    }

    /**
     * Stores the display size at start; fullPtzLayoutParams reads screenWidth.
     */
    private DisplayMetrics getDM(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display d = wm.getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        d.getMetrics(metrics);
        screenWidth = metrics.widthPixels;
        screenHeight = metrics.heightPixels;

        return metrics;
    }

    /**
     * Sizes the monitor: landscape uses the full display; portrait keeps the full height only for
     * displays wider than 4:3 and otherwise uses the device_img_h height.
     */
    private void vSetWindow(Boolean isOrientation, int resId) {
        dm = getResources().getDisplayMetrics();
        screenWidth = dm.widthPixels;
        screenHeight = dm.heightPixels;
        Log.e("my", "xWidth:" + screenWidth + " xHeight:" + screenHeight);

        if (isOrientation == true) {
        } else {
            // 1365/1024 is about 1.333, so this tests for a width-to-height ratio above 4:3: 1080
            // by 2400 gives 1080*1024/2400 = 460, under the bound, so the height becomes
            // device_img_h.
            int xRational = screenWidth * 1024 / screenHeight;
            if (xRational > 1365) {
                screenWidth = RelativeLayout.LayoutParams.MATCH_PARENT;
            } else {
                screenHeight = (int) getResources().getDimension(resId);
            }
        }

        // PANEL devices recompute their 9:16 box from the new height.
        if (deviceVO != null && deviceVO.getDevType() != null && "PANEL".equals(deviceVO.getDevType().toUpperCase())) {
            viewHeight = screenHeight;
            viewWidth = viewHeight / 16 * 9;
        }
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) m_monitor.getLayoutParams();
        params.width = screenWidth;
        params.height = screenHeight;
        m_monitor.setLayoutParams(params);

    }

    /**
     * Highlights the current quality in both quality rows and sets the matching full-screen icon;
     * a value that is none of the three leaves all labels white with the LD icon.
     */
    public void updateQualityMode() {
        int backgroundResId = R.drawable.bg_live_quality_ld;
        int hdColorRes = R.color.radar_blue;
        int sdColorRes = R.color.text_color_white;
        int ldColorRes = R.color.text_color_white;

        if (QUALITY_HD == quality) {
            backgroundResId = R.drawable.bg_live_quality_hd;
            hdColorRes = R.color.radar_blue;
            sdColorRes = R.color.text_color_white;
            ldColorRes = R.color.text_color_white;
        } else if (QUALITY_SD == quality) {
            backgroundResId = R.drawable.bg_live_quality_sd;
            hdColorRes = R.color.text_color_white;
            sdColorRes = R.color.radar_blue;
            ldColorRes = R.color.text_color_white;
        } else if (QUALITY_LD == quality) {
            backgroundResId = R.drawable.bg_live_quality_ld;
            hdColorRes = R.color.text_color_white;
            sdColorRes = R.color.text_color_white;
            ldColorRes = R.color.radar_blue;
        } else {
            hdColorRes = R.color.text_color_white;
        }
        tv_full_quality_hd.setTextColor(mContext.getResources().getColor(hdColorRes));
        tv_full_quality_sd.setTextColor(mContext.getResources().getColor(sdColorRes));
        tv_full_quality_ld.setTextColor(mContext.getResources().getColor(ldColorRes));

        tv_quality_hd.setTextColor(mContext.getResources().getColor(hdColorRes));
        tv_quality_sd.setTextColor(mContext.getResources().getColor(sdColorRes));
        tv_quality_ld.setTextColor(mContext.getResources().getColor(ldColorRes));
        iv_full_quality.setImageDrawable(getResources().getDrawable(backgroundResId));

    }

    /**
     * Timer of closeStreamOpt; cancelled by a new call, by a playback-close exit and in onDestroy.
     */
    private Timer timerClose;

    /**
     * 设置图像质量
     */
    private void setDeviceImageQuality(int quality) {
        // Sends the code as text for the numeric channel.
        DevicesManage.getInstance().setDeviceImageQuality(DID, Integer.parseInt(channel), String.valueOf(quality));
    }

    /**
     * Starts recording the channel to DID_timestamp.prv in the screenshot folder after asking the
     * device for an I-frame, and starts the recording animations. Ids starting with p6s--- get the
     * I-frame request through P2PNewDevProtocol; others get a PUT on the one-based channel. The
     * converted file is logged in the database from the success callback.
     */
    public void startVideoImage(boolean isLiveView) {
        isOpenVideo = true;
        String recodePath = ConstantsCore.SCREENSHOT_DIR;
        String timestamp = String.valueOf(System.currentTimeMillis());
        String filePath = recodePath + "/" + DID
                + "_" + timestamp + ".prv";
        if (DID != null && DID.startsWith("p6s---")) {
            P2PNewDevProtocol.getInstance().remoteForceIFrame(DID, Integer.parseInt(channel));

        } else {
            String strMethod = "PUT ";
            String strPath = "/System/%d/RemoteForceIFrame";
            String strChannel = String.valueOf(Integer.parseInt(channel) + 1);
            strPath = String.format(strPath, Integer.parseInt(strChannel));
            String strBody = "";
            String strCmd = strMethod + strPath + strBody;
            DevicesManage.getInstance().cmd902(DID, strCmd, "");
        }
        DevicesManage.getInstance().startRecord(DID, Integer.parseInt(channel), filePath, true, new OnMp4ConvertOver() {
            @Override
            public void onSuccess(String path) {
                Log.e(TAG, "callback path=" + path);
                FileVO fileVO = new FileVO(DID, path, deviceVO.getDevType());
                DBManager.addFileInfo(mContext, fileVO);
            }

            @Override
            public void onFail() {

            }

            @Override
            public void onProgress(int progress) {

            }
        });

        iv_full_video.setImageResource(R.anim.fg_full_video_recode);
        animation = (AnimationDrawable) iv_full_video.getDrawable();
        animation.start();
        // Live animates the operate fragment's record button; playback animates the playback
        // fragment's and shows a toast.
        if (isLiveView) {
            if (operateFragment != null) {
                ImageView videoImage = (ImageView) operateFragment.getView().findViewById(R.id.iv_video);
                videoImage.setImageResource(R.anim.fg_video_recode);
                final AnimationDrawable smallAnimation = (AnimationDrawable) videoImage.getDrawable();
                smallAnimation.start();
            }
        } else {
            if (playbackFragment != null) {
                ImageView videoImage = (ImageView) playbackFragment.getView().findViewById(R.id.iv_record);
                videoImage.setImageResource(R.anim.fg_video_recode);
                final AnimationDrawable smallAnimation = (AnimationDrawable) videoImage.getDrawable();
                smallAnimation.start();
            }
            Toast.makeShort(this, getString(R.string.recording));
        }

    }

    /**
     * Full-screen record animation, stopped in stopVideoImage.
     */
    private AnimationDrawable animation;

    /**
     * Stops the recording and every animation started by startVideoImage and puts the still icon
     * back.
     */
    public void stopVideoImage(boolean isLiveView) {
        isOpenVideo = false;
        DevicesManage.getInstance().stopRecord(DID);// 关闭mp4录像
        if (animation != null && animation.isRunning()) {
            animation.stop();
        }
        iv_full_video.setImageResource(R.drawable.video);
        if (isLiveView) {
            if (operateFragment != null) {
                ImageView videoImage = (ImageView) operateFragment.getView().findViewById(R.id.iv_video);
                Drawable drawable = videoImage.getDrawable();
                AnimationDrawable smallAnimation = (AnimationDrawable) drawable;
                if (smallAnimation != null && smallAnimation.isRunning()) {
                    smallAnimation.stop();
                }
                videoImage.setImageResource(R.drawable.video);
            }
        } else {
            if (playbackFragment != null) {
                ImageView videoImage = (ImageView) playbackFragment.getView().findViewById(R.id.iv_record);
                Drawable drawable = videoImage.getDrawable();
                AnimationDrawable smallAnimation = (AnimationDrawable) drawable;
                if (smallAnimation != null && smallAnimation.isRunning()) {
                    smallAnimation.stop();
                }
                videoImage.setImageResource(R.drawable.video);
            }
            Toast.makeShort(this, getString(R.string.cancel_video));
        }

    }

    /**
     * Builds a bitmap from the last YUV frame, saves it as DID_timestamp.jpg and logs it in the
     * database; errors are only logged.
     */
    public void cutPhoto() {
        try {
            String fileGID = "";
            if (!Tools.isEmpty(gid)) {
                fileGID = "";
            }
            String cutPhotoPath = ConstantsCore.SCREENSHOT_DIR;
            PublicFunction.createPath(cutPhotoPath);
            tempBitmap = Monitor.convertBitmap(yuvDatas, width,
                    height);
            String timestamp = String.valueOf(System.currentTimeMillis());
            if (saveCutPicture(DeviceInfoActivity.this, cutPhotoPath, DID + "_"
                    + timestamp + ".jpg")) {
                FileVO fileVO = new FileVO(DID, cutPhotoPath + DID
                        + "_" + timestamp + ".jpg", deviceVO.getDevType());
                DBManager.addFileInfo(this, fileVO);
                Toast.makeShort(DeviceInfoActivity.this, R.string.capture_success);
            }
        } catch (Exception e) {
            Log.e("DeviceOperateFragment", e.toString(), e);
        }
    }

    /**
     * Returns false when there is no bitmap or the save throws.
     */
    public boolean saveCutPicture(Context context, String filePath, String picName) {
        boolean saveResult = false;
        try {
            if (tempBitmap == null) {
                return saveResult;
            }
            saveResult = PublicFunction.saveImageToGallery(context, tempBitmap, filePath, picName);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }
        return saveResult;
    }


    /**
     * Saves the bitmap as did_channel.jpg, the name initDeviceInfo loads, then recycles it; the
     * channel argument is optional.
     */
    public void saveLastPicture(Context context, String userID, String did,
                                Bitmap tempBitmap, String... channel) {
        if (tempBitmap == null) {
            return;
        }
        String file_channel = "";
        if (channel != null && channel.length > 0) {
            file_channel = "_" + channel[0];
        }
        try {
            String path = ConstantsCore.SCREENSHOT_DIR;
            String picName = did + file_channel + ".jpg";
            PublicFunction.createPath(path);
            PublicFunction.saveImageToGallery(context, tempBitmap, path, picName);
            // Every shown caller passes tempBitmap, which is therefore recycled too.
            tempBitmap.recycle();
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }
    }

    /**
     * Time of the last recording start, for the five-second guard in onClick.
     */
    private long timeLastOperate = 0;

    private void getImageQualityResult(Intent intent) {
        if ("ok".equals(intent.getStringExtra("result"))) {
            String strQuality = intent.getStringExtra("quality");
            if (!Tools.isEmpty(strQuality)) {
                // The stored quality follows the device's reported value.
                setQuality(Integer.parseInt(strQuality));
                updateQualityMode();
            }
        }
    }

    /**
     * On success updates the fragment's quality icon and label from the stored quality, treating
     * anything not SD or LD as HD; on failure the toast names SD.
     */
    private void setImageQualityResult(Intent intent) {
        String strTitle = getString(R.string.quality_sd);
        if ("ok".equals(intent.getStringExtra("result"))) {
            int nSelect = quality;
            if (!Tools.isEmpty(nSelect) && nSelect == QUALITY_SD) {
                strTitle = getString(R.string.quality_sd);
                if (operateFragment != null) {
                    operateFragment.iv_quality.setImageDrawable(getResources().getDrawable(R.drawable.bg_live_quality_sd));
                    operateFragment.tv_quality.setText(strTitle);
                }
            } else if (!Tools.isEmpty(nSelect) && nSelect == QUALITY_LD) {
                strTitle = getString(R.string.quality_ld);
                if (operateFragment != null) {
                    operateFragment.iv_quality.setImageDrawable(getResources().getDrawable(R.drawable.bg_live_quality_ld));
                    operateFragment.tv_quality.setText(strTitle);
                }
            } else {
                strTitle = getString(R.string.quality_hd);
                if (operateFragment != null) {
                    operateFragment.iv_quality.setImageDrawable(getResources().getDrawable(R.drawable.bg_live_quality_hd));
                    operateFragment.tv_quality.setText(strTitle);
                }
            }
            updateQualityMode();
            Toast.makeShort(this, getString(R.string.imagequality_success, strTitle));
        } else {
            Toast.makeShort(this, getString(R.string.imagequality_fail, strTitle));
        }

    }

    /**
     * A decoded frame marks the stream open and clears the loading views on the main thread.
     */
    @Override
    public void updateMoreVFrame(String did, int chn, Bitmap buf) {
        this.tempBitmap = buf;
        bOpenStream = true;
        mHandler.post(mUpdateUI);
    }

    @Override
    public void updateMoreDataAVInfo(String did, int type, byte[] buf, int offset, int date_length,
                                     int frameRate, int timestamp, int clientnum, int typeStatus) {
        this.clientnum = clientnum;
    }

    /**
     * Moves the playback clock to the time of the frame being played. Live view is ignored, as are
     * frames from a date other than the selected one and all frames while seekTimeout is above
     * zero.
     */
    @Override
    public void updateMoreDataAVInfoDate(String did, int chn, int ts_milli, byte cIndex) {
        if (viewType == 0) {
            return;
        }

        Calendar c = Calendar.getInstance();
        c.setTimeZone(TimeZone.getTimeZone("GTM"));
        // ts_milli is multiplied by 1000, so it is taken as seconds, and the zone's raw offset is
        // subtracted.
        long newtime = ts_milli * (long) 1000 - c.getTimeZone().getRawOffset();
        c.setTimeInMillis(newtime);
        int iYear = c.get(Calendar.YEAR);
        int iMonth = c.get(Calendar.MONTH) + 1;
        int iDay = c.get(Calendar.DAY_OF_MONTH);
        int iHour = c.get(Calendar.HOUR_OF_DAY);
        int iMinute = c.get(Calendar.MINUTE);
        int iSecond = c.get(Calendar.SECOND);


        // currentDay is set from this gap before the date check, so it changes even for frames
        // that are then dropped.
        int symbolDay = Math.abs(iDay - iPlaybackDay);
        if (symbolDay == 1) {
            currentDay = -1;
        } else {
            currentDay = 0;
        }
        if (iPlaybackYear != 0 && iPlaybackMonth != 0 && iPlaybackDay != 0) {

            // While all three parts of the selection are set, requires the same year, month and
            // day.
            if (!(Math.abs(iYear - iPlaybackYear) == 0 && Math.abs(iMonth - iPlaybackMonth) == 0 && symbolDay <= 0)) {
                return;
            }
        }
        if (seekTimeout > 0) {
            return;
        }
        iPlaybackHour = iHour;
        iPlaybackMinute = iMinute;
        iPlaybackSecond = iSecond;
        mHandler.post(mUpdatePlaybackTime);
    }

    /**
     * Keeps the latest raw frame and its size for photos and thumbnails.
     */
    @Override
    public void updateMoreYUVFrame(String did, int chn, byte[] yuv, int width, int height, int vstatus, String exJSON) {
        bOpenStream = true;
        this.yuvDatas = yuv;
        this.width = width;
        this.height = height;
        mHandler.post(mUpdateUI);
    }

    /**
     * Calendar month change: show loading and query that month's recording days.
     */
    @Override
    public void onChangeCurrentMonth(int year, int month) {
        progressShow = true;
        pd = Utils.loading(mContext, getString(R.string.data_loading));
        openPlaybackByMonth(year, month);
    }

    @Override
    public void onSelectDay(int year, int month, int day) {

    }

    @Override
    public void onSelectTime(int year, int month, int day, int hour, int min, int sec) {
        selectDay(year, month, day, hour, min, sec);
    }

    /**
     * Accepts only days listed by the month query. It sets the clock to the chosen date and time,
     * closes the current playback, reloads the day's records and restarts with the chosen time
     * kept through playbackByDay(false).
     */
    private void selectDay(int year, int month, int day, int hour, int min, int sec) {

        final String dataStr = String.format("%04d-%02d-%02d", year, month, day);

        //是否有录像
        if (recordDays.contains(dataStr)) {
            // Holds off timestamps for three ticks so the old stream's times do not overwrite the
            // choice.
            seekTimeout = 3;
            currentDay = 0;
            iPlaybackYear = year;
            iPlaybackMonth = month;
            iPlaybackDay = day;
            iPlaybackHour = hour;
            iPlaybackMinute = min;
            iPlaybackSecond = sec;
            if (dialogSelectCalendar != null) {
                dialogSelectCalendar.dismiss();
                dialogSelectCalendar = null;
            }
            progressShow = true;
            pd = Utils.loading(mContext, getString(R.string.data_loading));
            DevicesManage.getInstance().playbackClose(DID, defaultChannel);
            DevicesManage.getInstance().getRecordInfoByDay(DID, defaultChannel, Integer.parseInt(deviceVO.getChannelCount()), "all",
                    String.valueOf(iPlaybackYear), String.valueOf(iPlaybackMonth), String.valueOf(iPlaybackDay), new DevRetCallback.GetRecordInfoByDayListener() {
                        @Override
                        public void onSuccess(List<RecordListVO> list) {
                            recordList.clear();
                            recordList.addAll(list);
                            int size = list.size();
                            if (size > 0) {
                                // Same trailing-record filter as openPlaybackByDay.
                                for (int i = size - 1; i >= 0; i--) {
                                    RecordListVO recordListVO = list.get(i);
                                    String date = recordListVO.getStart_time().substring(0, 8);
                                    int year = Integer.parseInt(date.substring(0, 4));
                                    int month = Integer.parseInt(date.substring(4, 6));
                                    int day = Integer.parseInt(date.substring(6, 8));
                                    if (!(year > iPlaybackYear || month > iPlaybackMonth || day > iPlaybackDay)) {
                                        break;
                                    }
                                    recordList.remove(recordListVO);
                                }

                            }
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
            Log.i(TAG, "onSelectDay seekTime=" + dataStr);
            Toast.makeShort(mContext, getString(R.string.no_playback_data));
        }


    }

    /**
     * While the timeline is dragged only the label follows; no seek is sent.
     */
    @Override
    public void onScrollTimeView(int hour, int minute, int second) {
        currentDay = 0;
        seekTimeout = 3;
        iPlaybackHour = hour;
        iPlaybackMinute = minute;
        iPlaybackSecond = second;
        String strTime = String.format("%04d-%02d-%02d %02d:%02d:%02d", iPlaybackYear, iPlaybackMonth, iPlaybackDay,
                iPlaybackHour, iPlaybackMinute, iPlaybackSecond);
        tv_fullscreen_time.setText(strTime);
    }

    /**
     * On release, seeks to the chosen time of the selected day and holds timestamps for five
     * ticks.
     */
    @Override
    public void onPositionTimeView(int hour, int minute, int second) {
        currentDay = 0;
        seekTimeout = 5;
        progressBar.setVisibility(View.VISIBLE);
        iPlaybackHour = hour;
        iPlaybackMinute = minute;
        iPlaybackSecond = second;
        timeLineView.setStartTime(0, iPlaybackHour * 3600
                + iPlaybackMinute * 60 + iPlaybackSecond);
        timeLineView_full.setStartTime(0, iPlaybackHour * 3600
                + iPlaybackMinute * 60 + iPlaybackSecond);
        String strTime = String.format("%04d-%02d-%02d %02d:%02d:%02d", iPlaybackYear, iPlaybackMonth, iPlaybackDay,
                iPlaybackHour, iPlaybackMinute, iPlaybackSecond);
        Log.i(TAG, "seekTime=" + strTime);
        tv_fullscreen_time.setText(strTime);
        // Same pattern that the seek result parses.
        m_seekTime = String.format("%04d%02d%02d %02d:%02d:%02d", iPlaybackYear, iPlaybackMonth, iPlaybackDay,
                iPlaybackHour, iPlaybackMinute, iPlaybackSecond);
        DevicesManage.getInstance().playbackSeek(DID, m_seekTime);
    }

    /**
     * A touch on the timeline holds timestamps so the timeline does not move under the finger.
     */
    @Override
    public void onDownTimeView() {
        seekTimeout = 5;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    /**
     * Switches streams when the page changes: page 0 closes playback and opens live; page 1 closes
     * live, clears the day and month data, resets the clock to the clip's date or today at
     * midnight and loads the day's records.
     */
    @Override
    public void onPageSelected(int position) {
        viewType = position;
        progressShow = true;
        pd = Utils.loading(mContext, getString(R.string.data_loading));
        progressBar.setVisibility(View.VISIBLE);
        tv_play_info.setVisibility(View.GONE);
        vp_frag_container.setVisibility(View.VISIBLE);
        viewLivePlayback();
        if (position == 0) {
            tv_live.setSelected(true);
            tv_playback.setSelected(false);
            DevicesManage.getInstance().playbackClose(DID, Integer.parseInt(channel));
            new Thread(startVideo).start();
        } else {
            tv_live.setSelected(false);
            tv_playback.setSelected(true);
            DevicesManage.getInstance().closeVideoStream(DID, channel);
            recordDays.clear();
            recordList.clear();
            Calendar c = Calendar.getInstance();
            if (downloadVO != null) {
                if (downloadVO.getStartTime() != null) {
                    Date dt = DateConvertUtils.convertStrByDate(downloadVO.getStartTime()
                            , "yyyyMMdd");
                    c.setTime(dt);
                }
            } else {
                Date cd = new Date();
                c.setTime(cd);
            }

            iPlaybackYear = c.get(Calendar.YEAR);
            iPlaybackMonth = (c.get(Calendar.MONTH)) + 1;
            iPlaybackDay = c.get(Calendar.DAY_OF_MONTH);
            iPlaybackHour = 0;
            iPlaybackMinute = 0;
            iPlaybackSecond = 0;

            openPlaybackByDay();
        }
        showLivePlayback(viewType);
    }

    /**
     * Created with the activity on the main thread; posts from callback and timer threads run
     * here.
     */
    Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(android.os.Message msg) {
            switch (msg.what) {
                case 100:
                    text_net_speed.setText(msg.obj.toString());
                    break;
                case SHOW_LIVE_HANDLER:
                    rl_timelist_operation.setVisibility(View.GONE);
                    tv_fullscreen_time.setVisibility(View.GONE);
                    rl_timelist_operation_full.setVisibility(View.GONE);
                    vp_frag_container.setVisibility(View.VISIBLE);
                    break;
                case SHOW_PLAYBACK_HANDLER:
                    rl_timelist_operation.setVisibility(View.VISIBLE);
                    rl_timelist_operation_full.setVisibility(View.GONE);
                    tv_fullscreen_time.setVisibility(View.GONE);
                    vp_frag_container.setVisibility(View.VISIBLE);
                    break;
                // Resize message sent at start in landscape and after orientation changes.
                case 0:
                    vSetWindow(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE);
                    break;
            }
            return false;
        }
    });

    /**
     * Points the Monitor at the channel and opens the live stream at the current quality; run on
     * its own thread.
     */
    public final Runnable startVideo = new Runnable() {
        @Override
        public void run() {
            m_monitor.setMchannel(Integer.parseInt(channel));
            DevicesManage.getInstance().openVideoStream(DID, channel, String.valueOf(quality), null);
        }
    };

    /**
     * Splits clicks by the gap to the previous click: under 1000 ms is a double click. The time is
     * updated on every click, so three quick clicks give single, double, double.
     */
    public abstract class DoubleClickListener implements View.OnClickListener {
        private static final long DOUBLE_TIME = 1000;
        private long lastClickTime = 0;

        @Override
        public void onClick(View v) {
            long currentTime = System.currentTimeMillis();
            if (currentTime - lastClickTime < DOUBLE_TIME) {
                onDoubleClick(v);
            } else {
                onSingleClick(v);
            }
            lastClickTime = currentTime;
        }

        public abstract void onDoubleClick(View v);

        public abstract void onSingleClick(View v);
    }

    /**
     * Serves the activity's fragment list as pages; the position equals viewType.
     */
    class MyPagerAdapter extends FragmentPagerAdapter {
        private List<Fragment> fragments = new ArrayList<>();

        public MyPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        public MyPagerAdapter(FragmentManager fm, List<Fragment> list) {
            super(fm);
            // Uses the passed list itself, so the order built in initView sets the page order.
            this.fragments = list;
        }

        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }
    }

}
