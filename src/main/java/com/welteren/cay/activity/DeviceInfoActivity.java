/*
 * Shows one channel of a device in an activity that switches between live preview and recorded
 * playback through a two-page ViewPager. onCreate reads the device id, channel and starting mode
 * from the intent, builds the views and both fragments, and then calls startPlayer. startPlayer
 * starts a one-second timer, sets the playback date, and calls startStreaming, which registers the
 * broadcast receiver and AV listeners before it opens the live stream on a background thread.
 * Device replies arrive as broadcasts handled in resultReceiver, and frames and playback
 * timestamps arrive through the IAVListener callbacks; these set shared fields such as
 * streamOpened, yuvData and the current hour, minute and second, and post UI work to uiHandler.
 * Leaving goes through startCloseCountdown, which asks the device to close the stream or playback
 * and finishes the activity when the close reply arrives or the countdown runs out.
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
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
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
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import core.data.android.app.base.StringUtils;

import com.welteren.cay.data.FileRecordHelper;
import com.welteren.cay.fragment.device.LivePreviewFragment;
import com.welteren.cay.fragment.device.PlaybackFragment;
import com.welteren.cay.entity.DeviceVO;
import com.welteren.cay.entity.DownLoadVO;
import com.welteren.cay.entity.FileVO;
import com.welteren.cay.utils.DateUtils;
import com.welteren.cay.utils.DialogUtils;
import com.welteren.cay.global.FList;
import com.welteren.cay.global.NpcCommon;
import com.welteren.cay.widget.HeaderView;
import com.welteren.cay.widget.SelectCalendarDialog;
import com.welteren.cay.widget.TimeView;
import com.welteren.cay.widget.device.PTZTools;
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
import com.velleno.vstream.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Class DeviceInfoActivity
 */
public class DeviceInfoActivity extends BaseActivity implements IAVListener,
		WelteRenCalendar.IWelteRenCalendarEvent, View.OnTouchListener, View.OnClickListener,
		ViewPager.OnPageChangeListener, TimeView.ITimeViewInterface {
	/**
	 * Shows the playback position as yyyy-MM-dd HH:mm:ss while in full screen. initCurrentDate,
	 * playRecordsOfDay, the time view callbacks and timeUpdateRunnable write it.
	 */
	public TextView fullscreenTimeText;
	/**
	 * Display metrics cached by applyVideoSize, which copies their width and height into
	 * screenWidth and screenHeight before reshaping those for portrait.
	 */
	private DisplayMetrics dm;
	private LinearLayout ll_monitor_header;
	private LinearLayout ll_monitor_footer;// 底部操作栏
	private LinearLayout ll_opt_type;
	private LinearLayout ll_full_screen_operate;// 全屏其它操作
	private LinearLayout ll_full_live;//全屏下部工具栏
	private LinearLayout ll_full_quality;//清晰度面板
	private LinearLayout ll_full_ptz;//云台面板
	private LinearLayout ll_full_operate;
	//清晰度
	private TextView tv_full_quality_ld;
	private TextView tv_full_quality_sd;
	private TextView tv_full_quality_hd;

	//左上角操作按钮
	private LinearLayout ll_ptz_operate;//云台操作
	private RelativeLayout rl_ptz;//云台展开布局
	private LinearLayout ll_ptz;//云台布局
	public ImageView iv_ptz_zoom;//变倍
	public ImageView iv_ptz_focus;//聚焦
	public ImageView iv_ptz_preset;//预设位
	//全屏下，左上角操作按钮
	public ImageView iv_full_ptz_zoom;
	public ImageView iv_full_ptz_focus;
	public ImageView iv_full_ptz_preset;//预设位

	public ImageView iv_reduce, iv_plus;
	private TextView tv_name;//云台标题名称
	private LinearLayout ll_ptz_handle;//中间操作部分
	private LinearLayout ll_ptz_preset_operate;
	private LinearLayout ll_quality;//质量
	private TextView tv_quality_ld;
	private TextView tv_quality_sd;
	private TextView tv_quality_hd;
	private ImageView iv_full_photo;	// 拍照
	public ImageView iv_full_talk;		// 对讲
	public ImageView iv_full_audio;	// 音频
	public ImageView iv_full_setting;	// 设置
	public ImageView iv_full_ptz;	// 云台
	public ImageView iv_full_quality;	// 画质
	private ImageView iv_full_video;	// 摄像

	private ImageView iv_reflash;
	private LinearLayout ll_voice;//语音按钮布局
	private ImageView iv_voice;//语音按钮 动画
	public ImageView iv_alarm;

	public ImageView iv_ptz_close;
	public ImageView
			iv_ptz_up,
			iv_ptz_down,
			iv_ptz_left,
			iv_ptz_right;
	private String gid;

	private Context context = null;
	private String deviceId = "";

	/**
	 * Draws the video. startStreaming registers it as the AV listener for the channel, and the
	 * speed timer reads and clears its codeRate every second.
	 */
	public Monitor monitorView;
	private HeaderView headerView;
	private ProgressBar progressBar;
	protected TextView netSpeedText;
	private ViewPager viewPager;
	private String deviceName = "";

	private DeviceVO deviceVO;
	/**
	 * Channel number kept as a string. It comes from the intent and falls back to "0". Stream and
	 * playback calls pass it as it is, while the PTZ and force-I-frame commands add one to it.
	 */
	public String channel = "0";
	/**
	 * When the intent supplies it, its start and stop times take the place of the date and
	 * playback range that would otherwise come from the day's record list.
	 */
	public DownLoadVO downloadVO;

	private LivePreviewFragment liveFragment;
	private PlaybackFragment playbackFragment;
	TimeView timeLineView;
	TimeView timeLineViewFull;
	public TextView playInfoText;

	private RelativeLayout timelineOperationLayout;
	private RelativeLayout fullTimelineOperationLayout;

	TextView playbackText;
	TextView liveText;
	LinearLayout liveLayout, playbackLayout;

	/**
	 * Page order matches viewMode: index 0 holds the live fragment and index 1 holds the playback
	 * fragment.
	 */
	List<Fragment> fragments = new ArrayList<Fragment>();
	private DeviceInfoPagerAdapter pagerAdapter;
	public SelectCalendarDialog calendarDialog;

	/**
	 * Latest frame as a bitmap. At start it holds the cached thumbnail or a placeholder;
	 * updateMoreVFrame, takePhoto and the stream-close path replace it, and saveBitmap writes it
	 * back as the thumbnail.
	 */
	Bitmap frameBitmap;
	private boolean fullScreen = false;
	/**
	 * Set from the intent, from the page buttons and from onPageSelected. It decides whether
	 * closing calls playbackClose or closeVideoStream, whether flings move the PTZ, and whether
	 * device timestamps move the timeline.
	 */
	public int viewMode = 0;//0：直播	1：回放

	private AnimationDrawable recordAnimation;
	AnimationDrawable voiceAnimation;

	private static final int TYPE_FOCUS = 0;
	private static final int TYPE_ZOOM = 1;
	private static final int TYPE_PRESET = 2;
	/**
	 * uiHandler codes that lay out the timeline for playback (MSG_TIME_1) or for live mode
	 * (MSG_TIME_0); they are distinct from the layout code 0.
	 */
	private static final int MSG_TIME_0 = 1000000;
	private static final int MSG_TIME_1 = 1000001;
	/**
	 * speedHandler codes: MSG_NET_SPEED carries an "N KB/s" string and MSG_REFRESH_TIMEOUT carries
	 * the tick time in milliseconds as a Long.
	 */
	public static final int MSG_NET_SPEED = 100;
	public static final int MSG_REFRESH_TIMEOUT = 101;
	/**
	 * Selects the command that sendFocusOrZoomIn and sendFocusOrZoomOut build. With TYPE_PRESET
	 * both methods return without sending anything.
	 */
	private int ptzType = 0;
	private ImageView fullScreenImage;
	private ImageView restoreScreenImage;
	private TextView clientCountText;

	/**
	 * closeCountdown starts at 1, so the first tick of closeTimer sends the close request and the
	 * tick one second later finishes the activity, unless the close reply has already done so.
	 */
	private Timer closeTimer;
	private Timer speedTimer = null;
    private int closeCountdown = 1;

	/**
	 * Computed from the default "0" when the object is created; onCreate assigns it again after
	 * reading the intent's channel.
	 */
	public int channelIndex = Integer.parseInt(channel);
    /**
     * Days of the last queried month that have recordings, as yyyy-MM-dd strings. handleSelectTime
     * only seeks to a day found in this list.
     */
    private ArrayList<String> recordDates = new ArrayList<>();
    /**
     * Records of the selected day, filled by the day-query callbacks. playRecordsOfDay takes the
     * play range from it and the seek reply takes the end of the day's recordings from it.
     */
    private ArrayList<RecordListVO> recordList = new ArrayList<>();
	/**
	 * playbackStarted is true between a successful PLAYBACK_START reply and the next
	 * PLAYBACK_CLOSE reply.
	 */
	boolean playbackStarted = false;
	boolean playbackPaused = false;
	boolean playbackExitPending = false;
	/**
	 * Number of timer ticks during which device playback timestamps are ignored, so a seek or
	 * timeline drag is not overwritten by timestamps from the old position. The speed timer lowers
	 * it by one each second, so a value of 3 ignores roughly three seconds.
	 */
	int ignoreTimeUpdates = 3;
	/**
	 * -1 when the latest device timestamp falls on a day-of-month exactly one away from
	 * selectedDay, otherwise 0. It is passed to the time views' setStartTime.
	 */
	int dayOffset = 0;

    /**
     * Filled by buildChannelNames with one label per channel.
     */
    private ArrayList<String> channelNames = new ArrayList<String>();

    /**
     * Size of the video box for "PANEL" devices: panelHeight tall and panelHeight / 16 * 9 wide,
     * with the integer division done first. For example, a height of 500 gives 500 / 16 = 31,
     * times 9 = 279 wide.
     */
    private int panelWidth;
	private int panelHeight;
	private RelativeLayout monitorContentLayout;
	private Button presetSetButton;
	private Button presetCallButton;
	private Button preset1Button;
	private Button preset2Button;
	private Button preset3Button;
	private Button preset4Button;
	private Button preset5Button;
	private Button preset6Button;
	private Button preset7Button;
	private Button preset8Button;
	private Button preset9Button;
	private Button preset0Button;
	private Button presetDeleteButton;
	/**
	 * Read by the RET_PTZ_PRESET handler to pick the success message.
	 */
	private int presetMode = 0;//0-设置预置位，1-调用预置位
	/**
	 * Disabled in initViews, so only the digit and delete buttons change its text, and the digit
	 * buttons keep the value at 256 or below.
	 */
	private EditText presetPositionEdit;
	private int screenHeight;
	private int screenWidth;
	private AudioManager audioManager;
	/**
	 * Set when a seek reaches the end of the day's last recording. A later seek on today's date
	 * clears it again.
	 */
	private boolean playbackEndReached = false;
	/**
	 * Set by startCloseCountdown. RET_CLOSESTREAM unregisters the receiver and finishes the
	 * activity only while this is true; otherwise a close reply only shows the progress bar.
	 */
	private boolean closingStream = false;

	/**
	 * Start and end of the requested playback range as yyyyMMdd HH:mm:ss strings;
	 * playbackStartRunnable fills in whole-day defaults when they are empty.
	 */
	private String playbackStartTime;//开始时间
	private String playbackEndTime;//结束时间

	/**
	 * Guards unregisterReceiver, so the close reply and onDestroy can both try to unregister
	 * without doing it twice.
	 */
	private Boolean receiverRegistered=false;

	/**
	 * Quality code sent to the device. updateQualityColors highlights the hd label for 6, the sd
	 * label for 1 and the ld label for 5; 5 is the starting value.
	 */
	public int imageQuality = 5;
	/**
	 * audioCapable is set when RET_DEVICECAP reports audio "yes". audioOn follows the audio start
	 * and stop replies. streamOpened becomes true when a frame arrives or an open reply succeeds.
	 */
	public Boolean audioCapable=false;
	public Boolean audioOn=false;
	public Boolean streamOpened=false;
	/**
	 * Playback position within the selected day. The time views take it as seconds, hour * 3600 +
	 * minute * 60 + second; for example 01:02:03 gives 3723.
	 */
	public int currentHour;
	public int currentMinute;
	public int currentSecond;
	/**
	 * Year and month (1-based) of the last month query; the month reply uses them to build the
	 * yyyy-MM-dd strings in recordDates.
	 */
	public int calendarYear;
	public int calendarMonth;
	/**
	 * Day being played back, with a 1-based month. All three stay 0 until initCurrentDate runs,
	 * and updateMoreDataAVInfoDate skips its same-day check while any of them is 0.
	 */
	public int selectedYear;
	public int selectedMonth ;
	public int selectedDay;
	/**
	 * loading is true while loadingDialog is showing. Every dismissal checks and clears it first,
	 * so the dialog is dismissed only once.
	 */
	private boolean loading = false;
	private ProgressDialog loadingDialog;
	/**
	 * Seek target sent to the device, formatted yyyyMMdd HH:mm:ss. The RET_PLAYBACK_SEEK handler
	 * compares it with the end of the day's last record.
	 */
	public String playbackSeekTime;
	/**
	 * Time of the last stream start or refresh. 0 means no refresh timeout is pending.
	 */
	private long lastRefreshTime = 0;
	/**
	 * Time the last recording started; onClick refuses a new start within 5000 ms of it.
	 */
	private long lastRecordTime = 0;
	private GestureDetector gestureDetector;

	/**
	 * Handles UI work posted from other threads. Code 0 resizes the video for the current
	 * orientation, and MSG_TIME_0 and MSG_TIME_1 set the timeline layout for the mode. Returning
	 * false also runs Handler's own handleMessage, which does nothing for a plain Handler.
	 */
	Handler uiHandler = new Handler(new Handler.Callback() {

		@Override
		public boolean handleMessage(Message msg) {

			switch (msg.what) {
				case 0:
					boolean isLandscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
					adjustVideoLayout(isLandscape);
					break;
				case MSG_NET_SPEED:
					netSpeedText.setText(msg.obj.toString());
					break;
				case MSG_TIME_1:
					// Playback in portrait shows the small timeline. The full-screen timeline is
					// hidden here; enterFullScreen shows it again when needed.
					timelineOperationLayout.setVisibility(View.VISIBLE);
					fullTimelineOperationLayout.setVisibility(View.GONE);
					fullscreenTimeText.setVisibility(View.GONE);
					viewPager.setVisibility(View.VISIBLE);

					break;
				case MSG_TIME_0:
					timelineOperationLayout.setVisibility(View.GONE);
					fullscreenTimeText.setVisibility(View.GONE);
					fullTimelineOperationLayout.setVisibility(View.GONE);
					viewPager.setVisibility(View.VISIBLE);

					break;
				default:
					break;
			}

			return false;
		}
	});

	/**
	 * The speed timer runs on its own thread, so it posts here to update views on the main thread.
	 */
	public Handler speedHandler = new Handler(new Handler.Callback() {

		@Override
		public boolean handleMessage(Message msg) {
			// Example: startPlayer or a refresh tap sets lastRefreshTime to t. Ticks arrive every
			// second, and the first tick at t + 10000 or later clears lastRefreshTime, so the
			// check runs only once per refresh. It then shows the refresh button only if no frame
			// has arrived and the page is not playback.
			if (msg.what == MSG_NET_SPEED) {
				netSpeedText.setText(msg.obj.toString());
			} else if (msg.what == MSG_REFRESH_TIMEOUT && lastRefreshTime > 0
					&& (Long) msg.obj - lastRefreshTime >= 10000) {
				// 刷新后超过10秒仍未出画面时，显示刷新按钮
				lastRefreshTime = 0;
				if (!streamOpened && viewMode != 1) {
					// Records state 2 for the device in FList before showing the refresh button.
					FList.getInstance().setState(deviceId, 2);
					iv_reflash.setVisibility(View.VISIBLE);
					progressBar.setVisibility(View.GONE);
				}
			}
			return false;
		}
	});

	/**
	 * Reads gestures on the video: a single tap in full screen toggles the overlay toolbars, and a
	 * fling in live mode is passed to PTZTools to move the camera. Both flags are cleared at the
	 * start of every gesture and passed to PTZTools unchanged.
	 */
	private GestureDetector.SimpleOnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {
		private boolean downHandled = false;
		private boolean flingHandled = false;

		@Override
		public boolean onDown(MotionEvent e) {
			downHandled = false;
			flingHandled = false;
			return true;
		}

		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			if (fullScreen) {
				if (ll_full_screen_operate.getVisibility() == View.GONE) {
					ll_full_screen_operate.setVisibility(View.VISIBLE);
					ll_full_live.setVisibility(View.VISIBLE);
					restoreScreenImage.setVisibility(View.VISIBLE);
					ll_full_operate.setVisibility(View.VISIBLE);
				} else {
					ll_full_screen_operate.setVisibility(View.GONE);
					ll_full_live.setVisibility(View.GONE);
					restoreScreenImage.setVisibility(View.GONE);
					ll_full_operate.setVisibility(View.GONE);
				}
			}
			return true;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			// Playback has no camera to move, so flings are consumed without sending anything.
			if(viewMode==1){
				return true;
			}
			PTZTools.ptzMonitorControl(monitorView, downHandled, flingHandled, velocityX, velocityY);
			return true;
		}

		@Override
		public boolean onScroll(MotionEvent start, MotionEvent end, float velocityX, float velocityY) {
			return true;
		}
	};


	/**
	 * Applies the video size for the given orientation, using device_img_h as the portrait height.
	 */
	private void adjustVideoLayout(boolean landscape) {
		applyVideoSize(Boolean.valueOf(landscape), R.dimen.device_img_h);
	}

	/**
	 * Sizes the video from the display. In landscape it fills the whole display. In portrait,
	 * width * 1024 / height is compared with 1365, which is about 4:3, i.e. 1365 / 1024 ≈ 1.333.
	 * For example, 1080x1920 gives 576, so the width stays 1080 and the height becomes
	 * device_img_h. A display wider than 4:3 gets MATCH_PARENT width and keeps the full display
	 * height. The results stay in screenWidth and screenHeight for layoutBottomHalf.
	 */
	private void applyVideoSize(Boolean landscape, int portraitHeightRes) {
		Resources resources = this.getResources();
		DisplayMetrics metrics = resources.getDisplayMetrics();
		dm = metrics;
		screenWidth = dm.widthPixels;
		screenHeight = dm.heightPixels;

		Log.e("my", "xWidth:" + screenWidth + " xHeight:" + screenHeight);
		if (!landscape.booleanValue()) {
			int xWidthhd = (int) ((screenWidth * 1024) / screenHeight);
			if (xWidthhd > 1365) {
				screenWidth = LayoutParams.MATCH_PARENT;
			} else {
				screenHeight = (int) getResources().getDimension(portraitHeightRes);
			}
		}

		// Only stores the panel size here; startPlayer and refreshRunnable apply it to the view.
		if (deviceVO != null && deviceVO.getDevType() != null && "PANEL".equals(deviceVO.getDevType().toUpperCase())) {
			//16:9
			panelHeight = this.screenHeight;
			panelWidth = this.panelHeight / 16 * 9;
		}

		RelativeLayout.LayoutParams param = (RelativeLayout.LayoutParams) this.monitorView.getLayoutParams();
		param.width = screenWidth;
		param.height = screenHeight;
		this.monitorView.setLayoutParams(param);

	}


	/**
	 * Order matters: screen metrics are read before inflating the layout, initViews needs the
	 * layout, and startPlayer needs the views and fragments that initViews creates. The "channel"
	 * extra must be numeric, because Integer.parseInt runs on it.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = DeviceInfoActivity.this;
		getDisplayMetrics(this);
		this.setContentView(R.layout.activity_device_info);

		deviceId = this.getIntent().getStringExtra("DID");
		// Looked up by id in FList's device list; may be null when the id is unknown.
		deviceVO = FList.getInstance().getDeviceVOById(deviceId);

		this.viewMode = this.getIntent().getIntExtra("type", 0);
		this.channel = this.getIntent().getStringExtra("channel");
		if (StringUtils.isEmpty(this.channel)) {
			this.channel = "0";
		}
		this.channelIndex = Integer.parseInt(this.channel);
		Serializable serializableExtra = this.getIntent().getSerializableExtra("downloadVO");
		this.downloadVO = (DownLoadVO) serializableExtra;
		this.deviceName = this.getIntent().getStringExtra("name");
		this.gid = this.getIntent().getStringExtra("gid");
		streamOpened = Boolean.valueOf(false);
		recording = false;
		audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

		initTitleView();
		initViews();
		startPlayer();

	}

    /**
     * Binds every view, wires click and touch listeners to this activity, creates both fragments
     * and attaches them to the pager. Must run before startPlayer and startStreaming, which use
     * these fields.
     */
    @SuppressLint("ClickableViewAccessibility")
	protected void initViews() {

        showLeftOpreate();
        tv_page_title.setText(deviceName);
        hideRightOperate();
        left_operate.setOnClickListener(this);
        showRightOperate();
        right_operate.setOnClickListener(this);
        modifyRightImage(R.drawable.device_set_title);

		ll_monitor_header = (LinearLayout) this.findViewById(R.id.ll_monitor_header);
		monitorContentLayout = (RelativeLayout) this.findViewById(R.id.rl_monitor_content);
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
		iv_reduce=(ImageView)findViewById(R.id.iv_reduce);
		iv_plus=(ImageView)findViewById(R.id.iv_plus);
		tv_name=(TextView)findViewById(R.id.tv_name);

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
        iv_ptz_right.setOnTouchListener(this);
        iv_ptz_up.setOnTouchListener(this);
        iv_ptz_left.setOnTouchListener(this);
        iv_ptz_down.setOnTouchListener(this);
        setClickListeners(tv_full_quality_ld,tv_full_quality_sd,tv_full_quality_hd,
                iv_ptz_close,tv_quality_ld,tv_quality_sd,tv_quality_hd,
                iv_ptz_zoom,iv_ptz_focus,iv_ptz_preset
                ,iv_full_ptz_zoom,iv_full_ptz_focus
                ,iv_full_ptz_preset,iv_reduce,iv_plus);
        clientCountText = (TextView) findViewById(R.id.tv_client_count);
        // The client count is shown for every device type other than "IPC".
        if (deviceVO != null && !"IPC".equals(deviceVO.getDevType())) {
            clientCountText.setVisibility(View.VISIBLE);
        }

		restoreScreenImage = (ImageView) findViewById(R.id.iv_restore_screen);
        monitorView = (Monitor) findViewById(R.id.monitor_view);
        headerView = (HeaderView) findViewById(R.id.iv_head_image);
        progressBar = (ProgressBar) findViewById(R.id.prg_monitor);
        viewPager = (ViewPager) findViewById(R.id.vp_frag_container);
        netSpeedText = (TextView) findViewById(R.id.text_net_speed);

		fullScreenImage = (ImageView) findViewById(R.id.iv_full_screen);
		fullScreenImage.setOnClickListener(this);
		restoreScreenImage.setOnClickListener(this);
		iv_full_photo.setOnClickListener(this);
		iv_full_video.setOnClickListener(this);
		iv_full_audio.setOnClickListener(this);
		iv_reflash.setOnClickListener(this);
		iv_full_quality = (ImageView) findViewById(R.id.iv_full_quality);
		ll_ptz_preset_operate = (LinearLayout) findViewById(R.id.ll_ptz_preset_operate);
		presetPositionEdit = (EditText) findViewById(R.id.et_preset_position);
		// The field is disabled, and its hint gets "(1-256)" appended to show the range that the
		// digit buttons enforce.
		presetPositionEdit.setEnabled(false);
		String setHint = presetPositionEdit.getHint().toString() + "(1-256)";
		presetPositionEdit.setHint(setHint);
		presetSetButton = (Button) findViewById(R.id.btn_ptz_preset_set);
		presetCallButton = (Button) findViewById(R.id.btn_ptz_preset_call);
		preset1Button = (Button) findViewById(R.id.btn_ptz_preset_1);
		preset2Button = (Button) findViewById(R.id.btn_ptz_preset_2);
		preset3Button = (Button) findViewById(R.id.btn_ptz_preset_3);
		preset4Button = (Button) findViewById(R.id.btn_ptz_preset_4);
		preset5Button = (Button) findViewById(R.id.btn_ptz_preset_5);
		preset6Button = (Button) findViewById(R.id.btn_ptz_preset_6);
		preset7Button = (Button) findViewById(R.id.btn_ptz_preset_7);
		preset8Button = (Button) findViewById(R.id.btn_ptz_preset_8);
		preset9Button = (Button) findViewById(R.id.btn_ptz_preset_9);
		preset0Button = (Button) findViewById(R.id.btn_ptz_preset_0);
		presetDeleteButton = (Button) findViewById(R.id.btn_ptz_preset_delete);

		setClickListeners(presetSetButton, presetCallButton,preset1Button,preset2Button,preset3Button,
				preset4Button,preset5Button,preset6Button,preset7Button,preset8Button,preset9Button,preset0Button,
				presetDeleteButton);


		iv_full_quality.setOnClickListener(this);
		// Touches on the video go through onTouch into this detector, which calls gestureListener.
		gestureDetector = new GestureDetector(this, gestureListener);
		this.monitorView.setOnTouchListener(this);


		liveLayout = (LinearLayout) findViewById(R.id.ll_live);
		playbackLayout = (LinearLayout) findViewById(R.id.ll_playback);

		liveText = (TextView) findViewById(R.id.tv_live);
		playbackText = (TextView) findViewById(R.id.tv_playback);

		// 首先是选中状态
		liveText.setSelected(true);
		playbackText.setSelected(false);

		// 注册监听器
		liveLayout.setOnClickListener(this);
		playbackLayout.setOnClickListener(this);

		// The first click of a double click also arrives as a single click. So a single click only
		// turns a raised alarm off, and a double click only turns a lowered alarm on. The selected
		// state mirrors the last command sent.
		iv_alarm.setOnClickListener(new DoubleClickListener() {

			@Override
			public void onSingleClick(View v) {
				boolean isSelected = iv_alarm.isSelected();
				if(!isSelected){
					return ;
				}
				iv_alarm.setSelected(!isSelected);
				String format = "PUT /System/1/RemoteAlarmoutControl/%s";
				String cmdStr = String.format(format, "off");
				DevicesManage.getInstance().cmd902(deviceId, cmdStr, "");

			}

			@Override
			public void onDoubleClick(View v) {
				boolean isSelected = iv_alarm.isSelected();
				if(isSelected){
					return ;
				}
				iv_alarm.setSelected(!isSelected);
				String format = "PUT /System/1/RemoteAlarmoutControl/%s";
				String cmdStr = String.format(format, "on");
				DevicesManage.getInstance().cmd902(deviceId, cmdStr, "");
			}
		});
		initTimelineViews();


		// Both fragments receive the same DID and channel arguments.
		Bundle bundle = new Bundle();
		bundle.putString("DID", deviceId);
		bundle.putString("channel", channel);

        String devType = deviceVO.getDevType();

		liveFragment = new LivePreviewFragment();
		liveFragment.setArguments(bundle);

		playbackFragment = new PlaybackFragment();
		playbackFragment.setArguments(bundle);
		fragments.add(liveFragment);
		fragments.add(playbackFragment);

		// 在面板中添加fragment
		pagerAdapter = new DeviceInfoPagerAdapter(getSupportFragmentManager(), fragments);
		viewPager.setAdapter(pagerAdapter);
		// The talk button's touches and the PTZ button's clicks are handled by the live fragment,
		// not by this activity.
		iv_full_talk.setOnTouchListener(liveFragment);
		iv_full_ptz.setOnClickListener(liveFragment);

		// 设置监听
		viewPager.addOnPageChangeListener(this);
	}


	/**
	 * Centres the view horizontally with a 10 px bottom margin: above the full-screen toolbar in
	 * full screen, otherwise at the bottom of the parent.
	 */
	private void layoutCenterBottom(View view) {
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.CENTER_HORIZONTAL);
		params.bottomMargin = 10;
		if (fullScreen) {
			params.addRule(RelativeLayout.ABOVE, R.id.ll_full_screen_operate);
		} else {
			params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		}
		view.setLayoutParams(params);
	}

	/**
	 * Half the screen width in full screen and the full width otherwise, anchored to the bottom
	 * with a 10 px margin. It relies on screenWidth as last set by applyVideoSize or
	 * getDisplayMetrics.
	 */
	private void layoutBottomHalf(View view) {
		int width = fullScreen ? (screenWidth / 2) : LayoutParams.MATCH_PARENT;
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.CENTER_HORIZONTAL);
		params.bottomMargin = 10;
		params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		view.setLayoutParams(params);
	}

	/**
	 * Hides the title, header, footer, pager and portrait PTZ panel and makes the video area fill
	 * its parent. Live mode then shows the full-screen live toolbar; playback shows the time text
	 * and the full-screen timeline.
	 */
	private void enterFullScreen() {
		hideTitle();
		fullScreen = true;
		ll_monitor_header.setVisibility(View.GONE);
		ll_monitor_footer.setVisibility(View.GONE);
		ll_quality.setVisibility(View.GONE);
		viewPager.setVisibility(View.GONE);
		ll_opt_type.setVisibility(View.GONE);
		restoreScreenImage.setVisibility(View.VISIBLE);
		ll_full_screen_operate.setVisibility(View.VISIBLE);
		fullScreenImage.setVisibility(View.GONE);
		ll_ptz_operate.setVisibility(View.GONE);
		timelineOperationLayout.setVisibility(View.GONE);
		ll_full_operate.setVisibility(viewMode == 0 ? View.VISIBLE: View.GONE);
		ll_full_live.setVisibility(viewMode == 0 ? View.VISIBLE: View.GONE);
		fullscreenTimeText.setVisibility(viewMode == 1 ? View.VISIBLE: View.GONE);
		fullTimelineOperationLayout.setVisibility(viewMode == 1 ? View.VISIBLE: View.GONE);
		monitorContentLayout.getLayoutParams().height = LayoutParams.MATCH_PARENT;
	}

	/**
	 * 获取屏幕大小数据
	 *
	 * @param context 上下文对象
	 * @return DisplayMetrics 屏幕数据
	 */
	private DisplayMetrics getDisplayMetrics(Context context) {
		// Seeds screenWidth and screenHeight from the default display before the layout exists.
		WindowManager win = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		Display d = win.getDefaultDisplay();
		DisplayMetrics dm = new DisplayMetrics();
		d.getMetrics(dm);
		screenWidth = dm.widthPixels;
		screenHeight = dm.heightPixels;
		return dm;
	}


	private void handleDeviceQualityResult(Intent intent) {

		// Only stores the quality the device reports; the colours are not refreshed here.
		String rst = intent.getStringExtra("result");
		if ("ok".equals(rst)) {
			String quality = intent.getStringExtra("quality");
			if (!StringUtils.isEmpty(quality)) {
				setImageQuality(Integer.parseInt(quality));
			}
		}

	}

	private long getTotalRxKb() {
		// Returns the device-wide received total in KB, or 0 when per-UID traffic statistics
		// report UNSUPPORTED.
		if (TrafficStats.getUidRxBytes(getApplicationInfo().uid) == TrafficStats.UNSUPPORTED) {
			return 0;
		} else {
			return (TrafficStats.getTotalRxBytes() / 1024);//转为KB
		}
	}

    private void initTimelineViews() {
        // Both time views call back into this activity; the full-screen one is drawn in white.
        playInfoText = (TextView) findViewById(R.id.tv_play_info);
        timelineOperationLayout = (RelativeLayout) findViewById(R.id.rl_timelist_operation);
        fullTimelineOperationLayout = (RelativeLayout) findViewById(R.id.rl_timelist_operation_full);
        fullscreenTimeText = (TextView) findViewById(R.id.tv_fullscreen_time);
        timeLineView = (TimeView) findViewById(R.id.timeLineView);
        timeLineViewFull = (TimeView) findViewById(R.id.timeLineView_full);
        timeLineView.setTimeViewInterface(this);
        timeLineViewFull.setTimeViewInterface(this, getResources().getColor(R.color.white));
    }

	/**
	 * Reverses enterFullScreen. The small timeline is shown only in playback mode, and the video
	 * area goes back to the device_img_h height.
	 */
	private void restorePortraitLayout() {
		showTitle();
		fullScreen = false;
		ll_monitor_header.setVisibility(View.GONE);
		ll_monitor_footer.setVisibility(View.VISIBLE);
		viewPager.setVisibility(View.VISIBLE);
		ll_opt_type.setVisibility(View.VISIBLE);
		fullScreenImage.setVisibility(View.VISIBLE);
		ll_full_operate.setVisibility(View.GONE);
		ll_full_screen_operate.setVisibility(View.GONE);
		restoreScreenImage.setVisibility(View.GONE);
		ll_full_live.setVisibility(View.GONE);
		timelineOperationLayout.setVisibility(viewMode == 1 ? View.VISIBLE : View.GONE);
		fullTimelineOperationLayout.setVisibility(View.GONE);
		fullscreenTimeText.setVisibility(View.GONE);
		monitorContentLayout.getLayoutParams().height = (int) getResources().getDimension(R.dimen.device_img_h);
	}

	/**
	 * Only stores the value; applyImageQuality is what sends it to the device.
	 */
	public void setImageQuality(int quality) {
		this.imageQuality = quality;
	}

	private void applyImageQuality(int quality) {
		// Sends the quality code for the channel as a string; the reply comes back as
		// RET_SET_DEVICEQUALITY.
		DevicesManage.getInstance().setDeviceImageQuality(deviceId, Integer.parseInt(channel), String.valueOf(quality));
	}

	/**
	 * Chooses the playback day: the date part of downloadVO's start time, parsed as yyyyMMdd, when
	 * present, otherwise today. It then resets the position to 00:00:00, moves both time views to
	 * second 0 and writes the full-screen time text. In landscape it also switches to full screen
	 * and posts a resize.
	 */
	@SuppressLint({"NewApi", "HandlerLeak", "DefaultLocale"})
	protected void initCurrentDate() {
		long totalRx = getTotalRxKb();
		long time = System.currentTimeMillis();
		Calendar cal = Calendar.getInstance();//使用日历类
		Date date = new Date();
		if(this.downloadVO!=null && this.downloadVO.getStartTime()!=null){
			date =  DateUtils.parse(this.downloadVO.getStartTime(),"yyyyMMdd");
		}
		cal.setTime(date);
		this.selectedYear = cal.get(Calendar.YEAR);//得到年
		this.selectedMonth = cal.get(Calendar.MONTH) + 1;//得到月，因为从0开始的，所以要加1
		this.selectedDay = cal.get(Calendar.DAY_OF_MONTH);//得到天

		currentHour = 0;
		currentMinute = 0;
		currentSecond = 0;
		timeLineView.setStartTime(0, (currentHour * 3600 + currentMinute * 60 + currentSecond));
		timeLineViewFull.setStartTime(0, (currentHour * 3600 + currentMinute * 60 + currentSecond));

		String seekTime = String.format("%04d-%02d-%02d %02d:%02d:%02d",
				selectedYear, selectedMonth, selectedDay,
				currentHour, currentMinute, currentSecond);
		fullscreenTimeText.setText(seekTime);

		Handler actHandler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				headerView.setVisibility(View.GONE);
				progressBar.setVisibility(View.GONE);

			}
		};
		boolean isLandscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
		if (isLandscape) {
			enterFullScreen();
			uiHandler.sendEmptyMessage(0);
		}
	}


	@SuppressLint("NewApi")
	protected void startPlayer() {

		lastRefreshTime = System.currentTimeMillis();
		boolean isLandscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
		if (isLandscape) {
			enterFullScreen();
			uiHandler.sendEmptyMessage(0);
		}
		speedTimer = new Timer("speek_view_time");
		// First runs one second after scheduling, then every second. Each tick lowers
		// ignoreTimeUpdates, reports the bitrate and posts a refresh-timeout check, all through
		// speedHandler because the timer thread cannot touch views.
		speedTimer.schedule(new TimerTask() {

			@Override
			public void run() {
				if (ignoreTimeUpdates > 0) {
					ignoreTimeUpdates--;
				}
				updateNetSpeed();
				postRefreshTick();
			}
		}, 1000, 1000);


		initCurrentDate();
		updateTimelineVisibility(this.viewMode);

		startStreaming();

		//16:9
		panelHeight = (int) context.getResources().getDimension(R.dimen.device_img_h);
		panelWidth = this.panelHeight / 16 * 9;

		if(this.monitorView!=null && this.deviceVO!=null){
			// Requires the exact "PANEL" spelling, whereas applyVideoSize upper-cases the type
			// before comparing.
			if(this.deviceVO.getDevType()!=null && "PANEL".equals(this.deviceVO.getDevType())){

				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(this.panelWidth, this.panelHeight);
				params.addRule(RelativeLayout.CENTER_IN_PARENT);
				monitorView.setLayoutParams(params);
			}
		}
	}

	private void updateTimelineVisibility(int mode) {

		// Posts the layout change through uiHandler instead of changing visibility directly.
		int msgType;
		if (mode == 1) {
			msgType = MSG_TIME_1;
		} else {
			msgType = MSG_TIME_0;
		}
		uiHandler.sendEmptyMessage(msgType);

	}

	private void updateNetSpeed() {
		// codeRate is cleared after each report, so every message shows what was counted since the
		// previous tick. When it is 0, nothing is posted and the last text stays.
		if (monitorView.codeRate > 0) {
			Message msg = new Message();
			msg.what = MSG_NET_SPEED;
			msg.obj = String.valueOf(monitorView.codeRate) + " KB/s";
			speedHandler.sendMessage(msg);
			monitorView.codeRate = 0;
		}
	}

	private void postRefreshTick() {
		// Sends the current time so speedHandler can compare it with lastRefreshTime.
		Message msg = new Message();
		msg.what = MSG_REFRESH_TIMEOUT;
		msg.obj = System.currentTimeMillis();
		speedHandler.sendMessage(msg);
	}

	/**
	 * Records the channel to SCREENSHOT_DIR/<deviceId>_<millis>.prv, first asking the device for
	 * an I-frame. Ids starting with "p6s---" use P2PNewDevProtocol with the zero-based channel.
	 * Other devices get a cmd902 text with the channel plus one; for example, channel "0" sends
	 * "PUT /System/1/RemoteForceIFrame".
	 */
	public void startRecording(boolean isLiveView) {
		this.recording = true;
		String path = ConstantsCore.SCREENSHOT_DIR;
		String fileName = String.valueOf(System.currentTimeMillis());
		path = path + "/" + this.deviceId + "_" + fileName + ".prv";

		if(this.deviceId!=null && this.deviceId.startsWith("p6s---")){
			P2PNewDevProtocol.getInstance().remoteForceIFrame(this.deviceId, Integer.parseInt(channel));
		}else{
			String cmd = "PUT /System/%d/RemoteForceIFrame";
			int i = Integer.parseInt(channel) + 1;
			String format = String.format(cmd, i);
			DevicesManage.getInstance().cmd902(deviceId, format, "");
		}

		//开启录像
		DevicesManage.getInstance().startRecord(this.deviceId, Integer.parseInt(this.channel), path, true, new OnMp4ConvertOver() {
			@Override
			public void onSuccess(String mp4MediaPath) {
				Log.e("DeviceInfoActivity", "callback path=" + mp4MediaPath);
				FileRecordHelper.saveFile(DeviceInfoActivity.this.context,
						new FileVO(DeviceInfoActivity.this.deviceId, mp4MediaPath, deviceVO.getDevType()));
			}

			@Override
			public void onFail() {

			}

			@Override
			public void onProgress(int progress) {

			}
		});

		// The full-screen record button turns into an animation while recording; stopRecording
		// puts the static icon back.
		iv_full_video.setImageResource(R.anim.fg_full_video_recode);
		recordAnimation = (AnimationDrawable) iv_full_video.getDrawable();
		recordAnimation.start();

		// Animates the record icon on the current page's fragment. The live branch returns early,
		// so the "recording" toast appears only on the playback page.
		if (isLiveView) {
			if (null != liveFragment) {
				View view = liveFragment.getView();
				ImageView iv_video = (ImageView) view.findViewById(R.id.iv_video);

				iv_video.setImageResource(R.anim.fg_video_recode);
				AnimationDrawable recordAnimation = (AnimationDrawable) iv_video.getDrawable();
				recordAnimation.start();
			}
			return;
		} else {
			if (null != playbackFragment) {
				View view = playbackFragment.getView();
				ImageView iv_record = (ImageView) view.findViewById(R.id.iv_record);

				iv_record.setImageResource(R.anim.fg_video_recode);
				AnimationDrawable recordAnimation = (AnimationDrawable) iv_record.getDrawable();
				recordAnimation.start();
			}
		}

		Toast.makeShort(this, getString(R.string.recording));
	}

	@SuppressLint("NewApi")
	public void showVoiceAnimation() {
		ll_voice.setVisibility(View.VISIBLE);
		layoutCenterBottom(ll_voice);
		iv_voice.setImageResource(R.anim.voice_state);
		voiceAnimation = (AnimationDrawable)iv_voice.getDrawable();
		voiceAnimation.start();
	}

	/**
	 * Stops the device recording and the icon animations. As in startRecording, the live branch
	 * returns before the toast, so the cancel message appears only on the playback page.
	 */
	public void stopRecording(boolean isLiveView) {
		this.recording = false;
		DevicesManage.getInstance().stopRecord(this.deviceId);
		if (recordAnimation != null && recordAnimation.isRunning()) {
			recordAnimation.stop();
		}
		iv_full_video.setImageResource(R.drawable.video);
		if (isLiveView) {
			if (null != liveFragment) {
				ImageView iv_video = (ImageView) liveFragment.getView().findViewById(R.id.iv_video);
				AnimationDrawable drawable = (AnimationDrawable) iv_video.getDrawable();
				if (drawable != null && drawable.isRunning())
					drawable.stop();
				iv_video.setImageResource(R.drawable.video);
			}
			return;
		} else {
			if (null != playbackFragment) {
				ImageView iv_record = (ImageView) playbackFragment.getView().findViewById(R.id.iv_record);
				AnimationDrawable drawable = (AnimationDrawable) iv_record.getDrawable();
				if (drawable != null && drawable.isRunning())
					drawable.stop();
				iv_record.setImageResource(R.drawable.video);
			}
		}

		Toast.makeShort(this, getString(R.string.cancel_video));
	}

	/**
	 * voiceAnimation is cleared after stopping, so a second call does nothing.
	 */
	public void hideVoiceAnimation() {
		ll_voice.setVisibility(View.GONE);
		if(voiceAnimation!=null){
			voiceAnimation.stop();
			voiceAnimation = null;
		}
	}


	/**
	 * Highlights the active quality in both the small and the full-screen panels and sets the
	 * matching button background. For 6 the hd label is blue on the hd background; for 1 the sd
	 * label is blue on the sd background; for 5 the ld label is blue on the ld background. Any
	 * other value gets the ld background with all labels white.
	 */
	public void updateQualityColors() {
		int quality = this.imageQuality;
		int bgResId = R.drawable.bg_live_quality_ld;
		int hdTextColor = R.color.radar_blue;
		int sdTextColor = R.color.text_color_white;
		int ldTextColor;
		if(6==quality){
			bgResId = R.drawable.bg_live_quality_hd;
			ldTextColor = R.color.text_color_white;
		}else if((1)==quality) {
			bgResId = R.drawable.bg_live_quality_sd;
			ldTextColor = R.color.text_color_white;
			hdTextColor = R.color.text_color_white;
			sdTextColor = R.color.radar_blue;
		}else{
			if (5 == quality) {
				ldTextColor = R.color.radar_blue;
			} else {
				ldTextColor = R.color.text_color_white;
			}
			hdTextColor = R.color.text_color_white;
		}
		tv_full_quality_hd.setTextColor(context.getResources().getColor(hdTextColor));
		tv_full_quality_sd.setTextColor(context.getResources().getColor(sdTextColor));
		tv_full_quality_ld.setTextColor(context.getResources().getColor(ldTextColor));
		tv_quality_hd.setTextColor(context.getResources().getColor(hdTextColor));
		tv_quality_sd.setTextColor(context.getResources().getColor(sdTextColor));
		tv_quality_ld.setTextColor(context.getResources().getColor(ldTextColor));
		iv_full_quality.setImageDrawable(getResources().getDrawable(bgResId));
	}


	/**
	 * Hides every PTZ and quality panel together with the full-screen operation bar; it is called
	 * on each page switch.
	 */
	public void hidePtzPanels() {
		ll_ptz_operate.setVisibility(View.GONE);
		rl_ptz.setVisibility(View.GONE);
		ll_ptz_preset_operate.setVisibility(View.GONE);
		ll_ptz.setVisibility(View.GONE);
		ll_quality.setVisibility(View.GONE);
		ll_full_operate.setVisibility(View.GONE);
	}

	/**
	 * Flips audioStreamOn and opens or closes both the device audio stream and the local decoder
	 * to match. The speakerphone is set to the opposite of audioStreamOn, and the same icon is
	 * shown on the full-screen button and on the live fragment's button.
	 */
	public void toggleAudio() {
		Drawable drawable;
		if (!this.audioStreamOn) {
			this.audioStreamOn = true;
			drawable = getResources().getDrawable(R.drawable.bg_image_audio);
			DevicesManage.getInstance().openAudioStream(this.deviceId, this.channel);
			DevicesManage.getInstance().openAudioDecode(this.deviceId);
		} else {
			this.audioStreamOn = false;
			drawable = getResources().getDrawable(R.drawable.bg_image_audio_close);
			DevicesManage.getInstance().closeAudioStream(this.deviceId, this.channel);
			DevicesManage.getInstance().closeAudioDecode(this.deviceId);
		}
		audioManager.setSpeakerphoneOn(!audioStreamOn);
		iv_full_audio.setImageDrawable(drawable);
		if(liveFragment!=null){
			liveFragment.audioImage.setImageDrawable(drawable);
		}
	}

	/**
	 * Only a successful reply clears audioOn and the button selection; both outcomes show a
	 * message.
	 */
	public void onAudioStopResult(Intent intent) {
		String result = intent.getStringExtra("result");
		int msgResId;
		if ("ok".equals(result)) {
			this.audioOn = false;
			iv_full_audio.setSelected(false);
			msgResId = R.string.close_audio_success;
		} else {
			msgResId = R.string.close_audio_fail;
		}
		Toast.makeShort(this, getString(msgResId));
	}

	/**
	 * Selecting PTZ clears the quality selection and every focus, zoom and preset selection in
	 * both layouts. In full screen only ll_ptz and ll_full_ptz appear, and the portrait direction
	 * panel stays hidden. Hiding slides the panel down only if it was visible, then hides every
	 * PTZ layout and shows the pager again.
	 */
	public void togglePtzPanel(boolean show) {
		iv_full_ptz.setSelected(show);
		iv_full_quality.setSelected(false);
		if(liveFragment!=null){
			liveFragment.ptzImage.setSelected(show);
			liveFragment.ptzText.setSelected(show);
			liveFragment.qualityImage.setSelected(false);
			liveFragment.qualityText.setSelected(false);
		}
		iv_ptz_focus.setSelected(false);
		iv_full_ptz_focus.setSelected(false);
		iv_ptz_zoom.setSelected(false);
		iv_full_ptz_zoom.setSelected(false);
		iv_ptz_preset.setSelected(false);
		iv_full_ptz_preset.setSelected(false);
		if (show) {
			int visibility = View.VISIBLE;
			if(!fullScreen){
				Animation animation = AnimationUtils.loadAnimation(context, R.anim.scroll_up);
				ll_ptz_operate.setAnimation(animation);
				ll_ptz_operate.startAnimation(animation);
				visibility = View.VISIBLE;
			}else{
				visibility = View.GONE;
			}
			ll_ptz_operate.setVisibility(visibility);
			rl_ptz.setVisibility(visibility);
			ll_ptz.setVisibility(View.VISIBLE);

			ll_full_ptz.setVisibility(View.VISIBLE);
			layoutBottomHalf(ll_ptz_operate);
			viewPager.setVisibility(View.GONE);
		} else {
			if(ll_ptz_operate.getVisibility() == View.VISIBLE){
				Animation animation = AnimationUtils.loadAnimation(context, R.anim.scroll_down);
				ll_ptz_operate.setAnimation(animation);
				ll_ptz_operate.startAnimation(animation);
			}
			ll_ptz.setVisibility(View.GONE);
			ll_full_ptz.setVisibility(View.GONE);
			ll_ptz_operate.setVisibility(View.GONE);
			rl_ptz.setVisibility(View.GONE);
			ll_ptz_preset_operate.setVisibility(View.GONE);
			ll_ptz_handle.setVisibility(View.GONE);
			viewPager.setVisibility(View.VISIBLE);
		}
	}

	@SuppressLint("SimpleDateFormat")
	public void takePhoto() {
		try {
			StringUtils.isEmpty(gid);
			String snapshotDir = ConstantsCore.SCREENSHOT_DIR;
			PublicFunction.createPath(snapshotDir);
			frameBitmap = Monitor.convertBitmap(this.yuvData, this.frameWidth, this.frameHeight);
			String fileName = deviceId + "_" + System.currentTimeMillis() + ".jpg";
			boolean success = saveSnapshot(this, snapshotDir, fileName);
			if (success) {
				FileRecordHelper.saveFile(this,
						new FileVO(this.deviceId, snapshotDir + fileName, deviceVO.getDevType()));
				Toast.makeShort(this, R.string.capture_success);
			}
		} catch (Exception e) {
			Log.e("DeviceOperateFragment", e.toString(), e);
		}
	}


    /**
     * Quality and PTZ selection exclude each other: showing or hiding the quality panel always
     * clears the PTZ selection in both layouts.
     */
    public void setQualityPanelVisible(boolean visible) {
        iv_full_quality.setSelected(visible);
        iv_full_ptz.setSelected(false);
		if(liveFragment!=null){
			liveFragment.qualityImage.setSelected(visible);
			liveFragment.qualityText.setSelected(visible);
			liveFragment.ptzImage.setSelected(false);
			liveFragment.ptzText.setSelected(false);
		}
		if (visible) {
			ll_quality.setVisibility(View.VISIBLE);
			ll_full_quality.setVisibility(View.VISIBLE);


		} else {
			ll_quality.setVisibility(View.GONE);
			ll_full_quality.setVisibility(View.GONE);

		}

	}

    /**
     * Treats its argument as a channel count and appends one label per channel; for example "4"
     * adds "<channel> 1" to "<channel> 4". An empty value adds nothing, and a non-numeric value
     * makes parseInt throw.
     */
    public void buildChannelNames(String devId) {
        if (StringUtils.isEmpty(devId))
            return;

        int channelCount = Integer.parseInt(devId);
        if (channelCount == 1) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                }
            });
        }

        for (int i = 0; i < channelCount; i++) {
            channelNames.add(String.format("%s %d", getResources().getString(R.string.channel), (i + 1)));
        }
    }


	public int getImageQuality() {
		return imageQuality;
	}


	/**
	 * Loads the cached thumbnail <deviceId>_<channel>.jpg, the name saveBitmap writes, and falls
	 * back to a placeholder image. The receiver and listeners are registered before any request,
	 * so replies cannot arrive before they are being listened for. Live mode opens the stream on a
	 * new thread; playback switches the pager to page 1.
	 */
	void startStreaming() {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inSampleSize = 1;
		frameBitmap = BitmapFactory.decodeFile(ConstantsCore.SCREENSHOT_DIR + deviceId + "_" + channel + ".jpg", opts);
		if (frameBitmap == null) {
			frameBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.image_nodevice);
		}

		registerActionReceiver();
		// The activity registers itself under 10000 and the monitor under the channel; onDestroy
		// unregisters both pairs.
		DevicesManage.getInstance().regAVListener(this.deviceId, 10000, this);
		DevicesManage.getInstance().regAVListener(this.deviceId, Integer.parseInt(channel), monitorView);
		monitorView.isPTZCap = true;
		monitorView.setDID(this.deviceId);
		monitorView.setMchannel(Integer.parseInt(channel));
		// Starts the chain RET_DEVICEINFO, then getDeviceCap, then RET_DEVICECAP.
		DevicesManage.getInstance().getDeviceInfo(deviceId);
		if (viewMode == 0) {
			new Thread(openVideoRunnable).start();
		} else {
			viewMode = 1;
			viewPager.setCurrentItem(1);
		}

	}

	/**
	 * Posted on the main thread after every frame. It hides the loading and refresh views once
	 * they are visible, and for "PANEL" devices it reapplies the panel size each time.
	 */
	final Runnable refreshRunnable = new Runnable() {

        @Override
        public void run() {

            int progressVisibility = progressBar.getVisibility();
            int i = iv_reflash.getVisibility();
            if (progressVisibility == View.VISIBLE || i == View.VISIBLE) {
                playInfoText.setVisibility(View.GONE);
                headerView.setVisibility(View.GONE);
                progressBar.setVisibility(View.GONE);
                iv_reflash.setVisibility(View.GONE);
            }

			if(monitorView!=null && deviceVO!=null && deviceVO.getDevType()!=null){

				if("PANEL".equals(deviceVO.getDevType())){

					RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(panelWidth, panelHeight);
					params.addRule(RelativeLayout.CENTER_IN_PARENT);
					monitorView.setLayoutParams(params);
				}
			}


        }

    };

    /**
     * Runs on a new thread each time it is started and opens the stream at the current
     * imageQuality; the result arrives as RET_OPENSTREAM.
     */
    public final Runnable openVideoRunnable = new Runnable() {

        @Override
        public void run() {

            monitorView.setMchannel(Integer.parseInt(channel));
			DevicesManage.getInstance().openVideoStream(deviceId, channel, String.valueOf(imageQuality), null);

        }
    };

	public boolean recording = false;

    /**
     * Subscribes to every device reply this screen handles. Registering with the package's
     * permission string limits delivery to senders that hold that permission.
     */
    public void registerActionReceiver() {
        receiverRegistered = true;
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


        registerReceiver(resultReceiver, filter,
                getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
    }

	/**
	 * Dispatches device replies by action, and each branch returns once handled. Any reply first
	 * dismisses the loading dialog if it is showing, so the month, seek and close handlers find it
	 * already gone.
	 */
	BroadcastReceiver resultReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {

			if(loading){
				loading = false;
				loadingDialog.dismiss();
			}
			String action = intent.getAction();
			if (action.equals("com.welteren.gcd10000.TOO_MANY_CLIENT")) {
				String did = intent.getStringExtra("DID");
				// Shows the warning when no device id is set or the reply is for this device.
				if (StringUtils.isEmpty(deviceId) || deviceId.equals(did)) {
					Toast.makeShort(DeviceInfoActivity.this.context, getString(R.string.too_many_client));
				}
				return;
			}
			// Status 1 means the device is reachable again: playback reloads the day's records
			// after one second, and live reopens the stream. Any other status hides the loading
			// views and shows the refresh button.
			if (action.equals("com.welteren.gcd10000.GET_DEVICES_STATE")) {
				String did = intent.getStringExtra("DID");
				if (!StringUtils.isEmpty(deviceId) && !deviceId.equals(did)) {
					return;
				}

				int state = intent.getIntExtra("status", 0);
				if (FList.getInstance().isLocalDevice(did)) {
					FList.getInstance().setState(did,state);
				}
				if (state == 1) {
					iv_reflash.setVisibility(View.GONE);
					if(viewMode==1){
						uiHandler.postDelayed(new Runnable(){
							public void run() {
								requestDayRecords();
							}

						}, 1000);
					}else{

						new Thread(openVideoRunnable).start();
					}
				} else {
					headerView.setVisibility(View.GONE);
					progressBar.setVisibility(View.GONE);
					DeviceInfoActivity.this.iv_reflash.setVisibility(View.VISIBLE);
				}
				return;
			}
			if (action.equals("com.welteren.gcd10000.RET_AUTH")) {
				String did = intent.getStringExtra("DID");
				if (!StringUtils.isEmpty(deviceId) && !deviceId.equals(did)) {
					return;
				}

				String rst = intent.getStringExtra("result");
				if (!"ok".equals(rst)) {
					Toast.makeShort(DeviceInfoActivity.this.context, getString(R.string.pwd_error));
				}
				return;
			}
			if (action.equals("com.welteren.gcd10000.RET_DEVICEINFO")) {
				// The "channel" extra is the device's channel count, which buildChannelNames turns
				// into labels before capabilities are requested.
				String channel = intent.getStringExtra("channel");
				buildChannelNames(channel);
				DevicesManage.getInstance().getDeviceCap(deviceId);

				Log.e("DeviceInfoActivity", "DeviceInfo:" + channel);
				return;
			}
			if (action.equals("com.welteren.gcd10000.RET_DEVICECAP")) {
				String sd = intent.getStringExtra("sd");
				String hdd = intent.getStringExtra("hdd");
				String wifi = intent.getStringExtra("wifi");
				String audio = intent.getStringExtra("audio");
				String two_way_audio = intent.getStringExtra("two_way_audio");
				String alarmin = intent.getStringExtra("alarmin");
				String alarmout = intent.getStringExtra("alarmout");
				String other = intent.getStringExtra("other");

				// Only the audio capability is used; the other values are read and not kept.
				if ("yes".equals(audio)) {
					audioCapable = true;

				}
				return;
			}
			if (action.equals("com.welteren.gcd10000.RET_OPENSTREAM")) {
				String result = intent.getStringExtra("result");
				// A failed open at quality 6 falls back to 5, sends it and updates the colours. It
				// then saves the last frame as the thumbnail.
				streamOpened = Boolean.valueOf("ok".equals(result));
				if (!"ok".equals(result)) {
					if (6 == imageQuality) {
						Toast.makeShort(DeviceInfoActivity.this.context, getString(R.string.device_unsupport));
						setImageQuality(5);
						applyImageQuality(5);
						updateQualityColors();
						if (yuvData != null) {
							DeviceInfoActivity.this.frameBitmap = Monitor.convertBitmap(yuvData, frameWidth, frameHeight);
						}
						saveBitmap(DeviceInfoActivity.this.context, NpcCommon.getUserID(DeviceInfoActivity.this.context)
								, DeviceInfoActivity.this.deviceId
								, DeviceInfoActivity.this.frameBitmap
								, DeviceInfoActivity.this.channel
						);
					}
				}

				return;
			}

			if (action.equals("com.welteren.gcd10000.RET_CLOSESTREAM")) {
				String result = intent.getStringExtra("result");
				// A close reply that does not come from startCloseCountdown, for example from a
				// page switch, only shows the progress bar and drops the audio flag.
				if (!DeviceInfoActivity.this.closingStream) {
					DeviceInfoActivity.this.progressBar.setVisibility(View.VISIBLE);

					if (DeviceInfoActivity.this.audioStreamOn) {
						DeviceInfoActivity.this.audioStreamOn = false;
					}
					return;
				}

				// While closing, the receiver is unregistered even if the close failed; in that
				// case closeTimer still finishes the activity.
				if (DeviceInfoActivity.this.receiverRegistered) {
					DeviceInfoActivity.this.receiverRegistered = Boolean.valueOf(false);
					DeviceInfoActivity.this.unregisterReceiver(DeviceInfoActivity.this.resultReceiver);
				}
				if (!"ok".equals(result)){
					return;
				}

				if (DeviceInfoActivity.this.audioStreamOn) {
					DeviceInfoActivity.this.audioStreamOn = false;
					DevicesManage.getInstance().closeAudioStream(DeviceInfoActivity.this.deviceId, DeviceInfoActivity.this.channel);
				}

				// Saves the last frame as the thumbnail that startStreaming loads next time, then
				// finishes.
				if (DeviceInfoActivity.this.streamOpened) {
					DeviceInfoActivity.this.streamOpened = Boolean.valueOf(false);
					if(DeviceInfoActivity.this.yuvData!=null){
						DeviceInfoActivity.this.frameBitmap = Monitor.convertBitmap(yuvData,frameWidth,frameHeight);
					}

					saveBitmap(DeviceInfoActivity.this.context
							, NpcCommon.getUserID(DeviceInfoActivity.this.context)
							, DeviceInfoActivity.this.deviceId, DeviceInfoActivity.this.frameBitmap, DeviceInfoActivity.this.channel);
				}
				DeviceInfoActivity.this.finish();
				return;
			}

			if ("com.welteren.gcd10000.RET_AUDIOSTART".equals(action)) {
				onAudioStartResult(intent);
				return;
			}

			if ("com.welteren.gcd10000.RET_AUDIOSTOP".equals(action)) {
				onAudioStopResult(intent);
				return;
			}
			if ("com.welteren.gcd10000.RET_GET_DEVICEQUALITY".equals(action)) {
				handleDeviceQualityResult(intent);
				return;
			}
			if ("com.welteren.gcd10000.RET_SET_DEVICEQUALITY".equals(action)) {
				handleQualityResult(intent);
				return;
			}
			if("com.welteren.gcd10000.GET_SET_CONFIG_BY_HTTP".equals(action)){
				String did = intent.getStringExtra("DID");
				Log.e("DeviceInfoActivity", "intent=" + intent);
				return;
			}
			if("com.welteren.gcd10000.RET_PTZ_PRESET".equals(action)){
				String rst = intent.getStringExtra("result");
				if (!"ok".equals(rst)){
					return;
				}
				// presetMode picks the "called" or the "saved" message; failures show nothing.
				int contentResId = presetMode==1? R.string.live_ptz_preset_call : R.string.live_ptz_preset_success;
				String message = DeviceInfoActivity.this.context.getString(contentResId);

				Toast.makeShort(DeviceInfoActivity.this.context, message);
				return;
			}

			// 获取历史录像文件信息（月份）
			if ("com.welteren.gcd10000.RET_GET_RECORDINFO_BY_MONTH".equals(action)) {
				String result = intent.getStringExtra("result");
				if(loading){
					loading = false;
					loadingDialog.dismiss();
				}
				if (!"ok".equals(result)) {
					return;
				}

				String queryResult = intent.getStringExtra("queryResult");

				recordDates.clear();
				if("everyday".equals(queryResult)) {
					Calendar mycalendar = Calendar.getInstance();
					mycalendar.set(Calendar.YEAR, calendarYear);
					mycalendar.set(Calendar.MONTH, calendarMonth-1);
					mycalendar.set(Calendar.DAY_OF_MONTH,1);
					mycalendar.roll(Calendar.DATE, -1);
					int days  = mycalendar.get(Calendar.DATE);
					for(int i=0;i<days;i++){
						recordDates.add(String.format("%04d-%02d-%02d", calendarYear, calendarMonth, i+1));
					}
				}else{
					for(int i=0;i<queryResult.length();i++){
						String ch = queryResult.substring(i, i+1);
						if("1".equals(ch)){
							recordDates.add(String.format("%04d-%02d-%02d", calendarYear, calendarMonth, i+1));
						}
					}
				}


				if(calendarDialog!=null)
					calendarDialog.updateCalendarData(recordDates);

				Log.e("DeviceInfoActivity", "RecordInfoByMonth:" + queryResult);
				return;
			}

			// 获取历史录像文件信息（天）
			if ("com.welteren.gcd10000.RET_GET_RECORDINFO_BY_DAY".equals(action)) {
				return;
			}

			// Opening playback from a download entry then seeks to its start time and ignores
			// timestamps for three ticks while the seek takes effect.
			if ("com.welteren.gcd10000.RET_PLAYBACK_START".equals(action)) {
				String rst = intent.getStringExtra("result");
				if (!"ok".equals(rst)){
					return;
				}
				playbackStarted = true;
				ignoreTimeUpdates = 0;

				if (downloadVO != null) {
					ignoreTimeUpdates = 3;
					playbackSeekTime = playbackStartTime;
					String devId = deviceId;
					DevicesManage.getInstance().playbackSeek(devId, playbackSeekTime);
				}
				return;
			}

			if ("com.welteren.gcd10000.RET_PLAYBACK_PAUSE".equals(action)) {
				String result = intent.getStringExtra("result");
				// The pause message appears only when this screen asked for the pause and the
				// reply succeeded.
				if (!playbackPaused || !"ok".equals(result)) {
					return;
				}
				Toast.makeShort(DeviceInfoActivity.this.context, getString(R.string.pause));
				return;
			}

			if ("com.welteren.gcd10000.RET_PLAYBACK_SPEED".equals(action)) {
				return;
			}

			if ("com.welteren.gcd10000.RET_PLAYBACK_MANAGE_CHANNEL".equals(action)) {
				return;
			}

			// Compares the seek time with the end of the day's last record. At or past that end,
			// it marks the end as reached and shows the limit message. Once the end is marked, a
			// seek on today's date clears the mark and makes the seek time the new start. A seek
			// before playback started only hides the progress bar, and a seek while paused resumes
			// with playbackPause("false").
			if ("com.welteren.gcd10000.RET_PLAYBACK_SEEK".equals(action)) {
				String result = intent.getStringExtra("result");
				if ("ok".equals(result)) {
					if (!recordList.isEmpty()) {
						if (!StringUtils.isEmpty(playbackSeekTime)) {
							Date date = DateUtils.parse(recordList.get(recordList.size() - 1).getEnd_time(), "yyyyMMdd HH:mm:ss");
							Date seekDate = DateUtils.parse(playbackSeekTime, "yyyyMMdd HH:mm:ss");

							String seekDay = DateUtils.format(seekDate, "yyyyMMdd");
							String toDay = DateUtils.format(new Date(), "yyyyMMdd");


							if (date.getTime() <= seekDate.getTime()) {
								// 已拖到最后一段录像之后
								playbackEndReached = true;
								Toast.makeShort(DeviceInfoActivity.this, getString(R.string.playback_play_max));
								progressBar.setVisibility(View.GONE);
							}else if (playbackEndReached
									&&seekDay!=null && seekDay.equals(toDay)) {
								playbackEndReached = false;
								playbackStartTime = playbackSeekTime;
							}
						}
					}
					if (!playbackStarted) {
						progressBar.setVisibility(View.GONE);
						return ;
					}
					if (playbackPaused) {
						playbackPaused = false;
						DevicesManage.getInstance().playbackPause(deviceId, "false");
					}
				}
				return;
			}

			// Finishes the activity only when playbackExitPending is set; other close replies only
			// clear playbackStarted.
			if ("com.welteren.gcd10000.RET_PLAYBACK_CLOSE".equals(action)) {
				if (playbackStarted) {
					playbackStarted = false;
				}
				if(!playbackExitPending){
					return ;
				}
				if(loading){
					loading = false;
					loadingDialog.dismiss();
				}
				if(closeTimer!=null){
					closeTimer.cancel();
				}
				DeviceInfoActivity.this.finish();
				return;
			}


		}
	};

	/**
	 * Returns false without writing when no frame bitmap exists; failures are logged and also
	 * return false.
	 */
	public boolean saveSnapshot(Context ctx, String dir, String filename) {
		boolean saved = false;
		try {
			if(frameBitmap==null){
				return false;
			}
			saved = PublicFunction.saveImageToGallery(ctx, frameBitmap, dir, filename);
		} catch (Exception e) {
			Log.e("DeviceInfoActivity", e.getMessage(), e);
		}
		return saved;
	}

	/**
	 * Writes the bitmap to the screenshot directory as <did>_<first channel>.jpg, or <did>.jpg
	 * when no channel is passed, and then recycles the bitmap, so it can no longer be drawn.
	 */
	public void saveBitmap(Context c, String folderPath, String did, Bitmap b, String... channels) {
		if (b == null) {
			return;
		}
		try {
			String ch = "";
			if (channels != null && channels.length > 0) {
				ch = "_" + channels[0];
			}
			String dir = ConstantsCore.SCREENSHOT_DIR;
			PublicFunction.createPath(dir);
			PublicFunction.saveImageToGallery(c, b, ConstantsCore.SCREENSHOT_DIR, did + ch + ".jpg");
			b.recycle();
		} catch (Exception e) {
			Log.e("DeviceInfoActivity", e.getMessage(), e);
		}
	}

	/**
	 * Stops both timers, stops an active recording and audio, clears the monitor's drawing and
	 * releases the receiver and both AV listeners. Each step checks its own flag first, so an
	 * earlier close path does not cause a second unregister.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();

		if (this.speedTimer != null) {
			this.speedTimer.cancel();
			this.speedTimer = null;
		}

		if(this.closeTimer!=null){
			this.closeTimer.cancel();
		}

		if (this.recording) {
			this.recording = false;
			DevicesManage.getInstance().stopRecord(this.deviceId);
		}

		if (this.audioOn) {
			this.audioOn = false;
			DevicesManage.getInstance().closeAudioStream(this.deviceId,this.channel);
			DevicesManage.getInstance().closeAudioDecode(this.deviceId);
		}

		monitorView.clearDraw();
		if (this.receiverRegistered) {
			this.receiverRegistered = Boolean.valueOf(false);
			context.unregisterReceiver(resultReceiver);
		}

		DevicesManage.getInstance().unregAVListener(this.deviceId,10000,this);
		DevicesManage.getInstance().unregAVListener(this.deviceId,Integer.parseInt(channel),this.monitorView);

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The first Back press is consumed: it shows the closing dialog and starts the countdown,
		// which finishes the activity; repeated presses from a held key go to the default
		// handling.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			loading = true;
			loadingDialog = DialogUtils.showProgressDialog(context, getString(R.string.closing));
			DeviceInfoActivity.this.startCloseCountdown();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

    /**
     * Sets closingStream so the close reply finishes the activity, replaces any earlier timer, and
     * ticks every second starting now. Each tick while closeCountdown is still positive sends a
     * playback or stream close for the current mode; the first tick with the count at 0 or below
     * dismisses the dialog and finishes.
     */
    private void startCloseCountdown() {
        closingStream = true;
        if (closeTimer != null) {
            closeTimer.cancel();
        }
        closeTimer = new Timer("info_close_stream_operate");
        closeTimer.schedule(new TimerTask() {

            @Override
            public void run() {
                if ((closeCountdown--) <= 0) {
                    if(loading){
                        loading = false;
                        loadingDialog.dismiss();
                    }
                    closeTimer.cancel();
                    DeviceInfoActivity.this.finish();
                } else {
					if(viewMode==1){
						DevicesManage.getInstance().playbackClose(deviceId, Integer.parseInt(channel));
					}else{
						DevicesManage.getInstance().closeVideoStream(deviceId, channel);
					}
				}
			}
		}, 0, 1000);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
	}

	/**
	 * Fast repeated clicks are dropped before dispatching on the view id.
	 */
	@Override
	@SuppressLint({"NewApi", "SourceLockedOrientationActivity"})
	public void onClick(View view) {
		if(DialogUtils.isFastClick()){
			return;
		}

		int id = view.getId();
		String format;
		if(id==R.id.ll_live){

			// Only the mode and the page change here; onPageSelected does the stream switching.
			viewMode = 0;
			viewPager.setCurrentItem(0);
			return;
        }
        if(id ==R.id.ll_playback){

			viewMode = 1;
			viewPager.setCurrentItem(1);
			return;
        }

		if(id == R.id.right_operate || id ==R.id.iv_full_setting){
			openDeviceSettings();
			return;
		}
		// Quality cannot change while recording. Otherwise each label sends its code (6, 1 or 5)
		// and updates the colours; the reply shows the result message.
		if(id ==R.id.tv_full_quality_hd || id ==R.id.tv_quality_hd){
			if (this.recording) {
				Toast.makeShort(this.context, getString(R.string.videoing_no_quality));
				return;
			} else {
				imageQuality = 6;
				applyImageQuality(this.imageQuality);
				updateQualityColors();
			}
		}else if(id ==R.id.tv_full_quality_sd || id ==R.id.tv_quality_sd){
			if (this.recording) {
				Toast.makeShort(this.context, getString(R.string.videoing_no_quality));
				return;
			}else{
				imageQuality = 1;
				applyImageQuality(this.imageQuality);
				updateQualityColors();
			}
		}else if(id ==R.id.tv_full_quality_ld || id == R.id.tv_quality_ld){
			if (this.recording) {
				Toast.makeShort(this.context, getString(R.string.videoing_no_quality));
				return;
			}else{
				imageQuality = 5;
				applyImageQuality(this.imageQuality);
				updateQualityColors();
			}
		}else if(id ==R.id.iv_full_screen){
			// Only requests the orientation; the layout changes in onConfigurationChanged.
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			return;

		}else if(id ==R.id.iv_restore_screen){
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			return;
		}else if(id ==R.id.iv_full_quality){
			// Photo, record, audio and quality controls all need a frame to have arrived first.
			if(!streamOpened){
				Toast.makeShort(this.context, R.string.no_video);
				return;
			}
			setQualityPanelVisible(!iv_full_quality.isSelected());
			return;
		}else if(id ==R.id.iv_full_photo){
			if(!streamOpened){
				Toast.makeShort(this.context, R.string.no_video);
				return;
			}
			takePhoto();
			return;
		}else if(id ==R.id.iv_full_video){
			if(!streamOpened){
				Toast.makeShort(this.context, R.string.no_video);
				return;
			}

			// A new recording may start only 5000 ms or more after the previous start; stopping
			// has no delay.
			if (!this.recording) {
				long inval = System.currentTimeMillis() - lastRecordTime;
				if(inval<5000){
					return ;
				}

				lastRecordTime = System.currentTimeMillis();
				startRecording(viewMode==0);

			} else {
				stopRecording(viewMode==0);
			}
			return;
		}else if(id ==R.id.iv_full_audio){
			if(!streamOpened){
				Toast.makeShort(this.context, R.string.no_video);
				return;
			}
			toggleAudio();
			return;

		}else if(id ==R.id.iv_reflash){
			if (!DialogUtils.isNetworkConnected(context)) {
				Toast.makeShort(context, getString(R.string.server_data_exception));
				return;
			}
			progressBar.setVisibility(View.VISIBLE);
			iv_reflash.setVisibility(View.GONE);
			lastRefreshTime = System.currentTimeMillis();
            DevicesManage.getInstance().checkStatus(deviceId);
            return;
        }else if(id ==R.id.left_operate){
			loading = true;
			loadingDialog = DialogUtils.showProgressDialog(context, getString(R.string.closing));
			startCloseCountdown();
            return;
        }else if(id ==R.id.iv_alarm){
			String cmdStr = "";
			boolean isSelected = iv_alarm.isSelected();
			if(isSelected){
				iv_alarm.setSelected(!isSelected);
				format = "PUT /System/1/RemoteAlarmoutControl/%s";
				cmdStr = String.format(format, "off");
			}else{
				iv_alarm.setSelected(!isSelected);
				format = "PUT /System/1/RemoteAlarmoutControl/%s";
				cmdStr = String.format(format, "on");
			}
			DevicesManage.getInstance().cmd902(deviceId, cmdStr, "");
            return;
        }else if(id ==R.id.iv_ptz_close){
			togglePtzPanel(false);
			return;
		}else if(id == R.id.iv_ptz_focus||id==R.id.iv_full_ptz_focus){
			String name = getString(R.string.focus);
			ptzType = TYPE_FOCUS;
			showPtzPanel(name,ptzType);
			return;
		}else if(id == R.id.iv_ptz_zoom||id==R.id.iv_full_ptz_zoom){
			ptzType = TYPE_ZOOM;
			String name = getString(R.string.zoom);
			showPtzPanel(name,ptzType);
			return;
		}else if(id == R.id.iv_ptz_preset||id==R.id.iv_full_ptz_preset){
			ptzType = TYPE_PRESET;
			String name = getString(R.string.ptz_preset);
			showPtzPanel(name,ptzType);
			return;
		}else if(id == R.id.iv_reduce){
			boolean isSelected = iv_reduce.isSelected();
			iv_reduce.setSelected(!isSelected);
			String result ="1";
			if(isSelected){
				result = "0";
			}
			boolean isSelected3 = this.iv_plus.isSelected();
			if(isSelected3){
				this.sendFocusOrZoomOut("0");
				this.iv_plus.setSelected(false);
			}
			this.sendFocusOrZoomIn(result);
			return;
		}else if(id == R.id.iv_plus){
			boolean isSelected3 = this.iv_plus.isSelected();
			iv_plus.setSelected(!isSelected3);
			String result ="1";
			if(isSelected3){
				result = "0";
			}
			boolean isSelected2 = this.iv_reduce.isSelected();
			if(isSelected2){
				this.sendFocusOrZoomIn("0");
				this.iv_reduce.setSelected(false);
			}
			this.sendFocusOrZoomOut(result);
			return;
		}else {
			String text = "";
			// Saves the typed preset number; an empty field only shows a prompt.
			if(id == R.id.btn_ptz_preset_set){
				presetMode = 0;
				text = presetPositionEdit.getText().toString();
				if(text==null || text.length()<=0){
					Toast.makeShort(this.context, this.context.getString(R.string.live_ptz_preset_input));
					return;
				}
				DevicesManage.getInstance().ptzPreset(deviceId, channel, "set", text);
				return;

			}else if(id == R.id.btn_ptz_preset_call){
				presetMode = 1;
				text = presetPositionEdit.getText().toString();
				if(text==null || text.length()<=0){
					Toast.makeShort(this.context, this.context.getString(R.string.live_ptz_preset_input));
					return;
				}
				DevicesManage.getInstance().ptzPreset(deviceId, channel, "goto", text);
				return;

			}else if(id == R.id.btn_ptz_preset_delete){
				text = presetPositionEdit.getText().toString();
				if(text!=null && text.length()>0){
					text = text.substring(0, text.length()-1);
				}
				presetPositionEdit.setText(text);
				return;

			}else if(id == R.id.btn_ptz_preset_1
					||id == R.id.btn_ptz_preset_2
					||id == R.id.btn_ptz_preset_3
					||id == R.id.btn_ptz_preset_4
					||id == R.id.btn_ptz_preset_5
					||id == R.id.btn_ptz_preset_6
					||id == R.id.btn_ptz_preset_7
					||id == R.id.btn_ptz_preset_8
					||id == R.id.btn_ptz_preset_9
					||id == R.id.btn_ptz_preset_0
					){
				// Appends the pressed digit and rejects a result above 256. For example "25" then
				// 7 gives "257", which is refused, while "0" then 5 gives "05", which parses as 5.
				Button button = (Button)view;
				String numText = button.getText().toString();

				int seat = Integer.parseInt(numText);
				text = presetPositionEdit.getText().toString() + seat;
				if(text!=null && text.length()>0 && Integer.parseInt(text)>256){
					Toast.makeShort(this.context, this.context.getString(R.string.live_ptz_preset_upper));
					return;
				}
			presetPositionEdit.setText(text);
			return;
		}

		}
	}

	/**
	 * 打开摄像头设置
	 */
	public void openDeviceSettings() {
		// Opens device settings with the device id, name and the whole DeviceVO. It uses deviceVO
		// without a null check, so the device must be in FList.
		Intent intent = new Intent(context, DeviceSetActivity.class);
		intent.putExtra("DID", deviceVO.getDid());
		intent.putExtra("name", deviceVO.getName());
		intent.putExtra("deviceVO", deviceVO);
		startActivity(intent);
	}

	/**
	 * Switches the overlays for the new orientation, then posts code 0 so the video is resized
	 * from fresh display metrics.
	 */
	@Override
	public void onConfigurationChanged(Configuration paramConfiguration) {
		super.onConfigurationChanged(paramConfiguration);
		boolean isLandscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
		if (isLandscape) {
			enterFullScreen();
		} else {
			boolean isPortrait = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
			if (isPortrait) {
				restorePortraitLayout();
			}
		}
		uiHandler.sendEmptyMessage(0);
	}

	//切换月份
	@Override
	public void onChangeCurrentMonth(int year, int month) {
		loading = true;
		loadingDialog = DialogUtils.showProgressDialog(context, getString(R.string.data_loading));
		requestMonthRecords(year, month);
	}

	@Override
	public void onSelectDay(int year, int month, int day) {
	}

	@Override
	public void onSelectTime(int tYear, int tMonth, int tDay, int tHour, int tMinute, int tSecond) {
		handleSelectTime(tYear, tMonth, tDay, tHour, tMinute, tSecond);
    }

	/**
	 * Only days listed in recordDates can be selected; others show "no playback data". The chosen
	 * position is stored, timestamps are ignored for three ticks, the running playback is closed
	 * and the day's records are requested. On success playRecordsOfDay(false) keeps the chosen
	 * time of day.
	 */
	private void handleSelectTime(int tYear, int tMonth, int tDay, int tHour, int tMinute, int tSecond) {
		String seekDate = String.format("%04d-%02d-%02d", tYear, tMonth, tDay);
		if(recordDates.contains(seekDate)) {

			ignoreTimeUpdates = 3;
			dayOffset = 0;

			selectedYear = tYear;
			selectedMonth = tMonth;
			selectedDay = tDay;
			currentHour = tHour;
			currentMinute = tMinute;
			currentSecond = tSecond;

			if (calendarDialog != null) {
				calendarDialog.dismiss();
				calendarDialog = null;
			}

			loading = true;
			loadingDialog = DialogUtils.showProgressDialog(context, getString(R.string.data_loading));
			DevicesManage.getInstance().playbackClose(deviceId, channelIndex);
			DevicesManage.getInstance().getRecordInfoByDay(deviceId, DialogUtils.formatChannel(channelIndex), "all", String.valueOf(selectedYear), String.valueOf(selectedMonth), String.valueOf(selectedDay), new DevRetCallback.GetRecordInfoByDayListener() {
				@Override
				public void onFail() {
					if (loading) {
						loading = false;
						loadingDialog.dismiss();
					}
				}

				@Override
				public void onSuccess(List<RecordListVO> list) {
					recordList.clear();
					recordList.addAll(list);
					playRecordsOfDay(false);
				}
			});
		}else{
			Log.i("DeviceInfoActivity", "onSelectDay seekTime="+seekDate);
			Toast.makeShort(this.context, getString(R.string.no_playback_data));
		}
	}

	/**
	 * Leaving the screen, for example with Home, starts the same close countdown as Back.
	 */
	@Override
	protected void onUserLeaveHint() {
		DeviceInfoActivity.this.startCloseCountdown();
		super.onUserLeaveHint();
	}

	/**
	 * Stores the queried year and month first, because the month reply uses them to build its date
	 * strings.
	 */
	public void requestMonthRecords(int tYear, int tMonth) {
		dayOffset = 0;
		this.calendarYear = tYear;
		this.calendarMonth = tMonth;
		String channelName = DialogUtils.formatChannel(channelIndex);
		DevicesManage.getInstance().getRecordinfoByMonth(deviceId, channelName
				,"all",String.valueOf(tYear),String.valueOf(tMonth));
	}

	/**
	 * Queries the selected day's records; on success playRecordsOfDay(true) starts from the time
	 * in the records. A failure only dismisses the loading dialog.
	 */
	public void requestDayRecords() {
		String channelName = DialogUtils.formatChannel(Integer.parseInt(channel));
		DevicesManage.getInstance().getRecordInfoByDay(deviceId, channelName
				,"all",String.valueOf(selectedYear),String.valueOf(selectedMonth)
				,String.valueOf(selectedDay),new DevRetCallback.GetRecordInfoByDayListener() {

			@Override
			public void onFail() {
				if (loading) {
					loading = false;
					loadingDialog.dismiss();
				}
			}

			@Override
			public void onSuccess(List<RecordListVO> tList) {
				recordList.clear();
				recordList.addAll(tList);
				playRecordsOfDay(true);
			}});
	}

	/**
	 * With no records it shows the "no playback" text and stops. Otherwise the range comes from
	 * the second-to-last record when there are two or more, else from the only record: size 3 uses
	 * index 1, size 1 uses index 0. Download times override both ends. Then the timelines are
	 * updated and playback starts on a new thread.
	 */
	private void playRecordsOfDay(boolean isInit) {

		if(loading){
			loading = false;
			loadingDialog.dismiss();
		}

		Log.e("DeviceInfoActivity", "playback-byDay:" + System.currentTimeMillis());

		if(recordList.isEmpty()){
			uiHandler.post(new Runnable() {

				@Override
				public void run() {
					if (playInfoText != null) {
						playInfoText.setVisibility(View.VISIBLE);
					}
					progressBar.setVisibility(View.GONE);
				}
			});
			return ;
		}

		int size =recordList.size();
		playbackStartTime = recordList.get(size > 1 ? size - 2 : size - 1).getStart_time();
		if (this.downloadVO != null) {
			if (downloadVO.getStartTime() != null) {
				playbackStartTime = normalizeTimeString(downloadVO.getStartTime());
			}
		}
		if (isInit) {
			Calendar calendar = Calendar.getInstance();
			Date time;
			// Record times come either as yyyyMMdd HHmmss or as yyyyMMdd HH:mm:ss, so the format
			// is chosen by looking for a colon.
			if (!playbackStartTime.contains(":")) {
				time = DateUtils.parse(playbackStartTime, "yyyyMMdd HHmmss");
			}else{
				time = DateUtils.parse(playbackStartTime, "yyyyMMdd HH:mm:ss");
			}
			calendar.setTime(time);
			currentHour = calendar.get(Calendar.HOUR_OF_DAY);
			currentMinute = calendar.get(Calendar.MINUTE);
			currentSecond = calendar.get(Calendar.SECOND);
		}else{
			// Keeps the record's date and replaces its time with the chosen position; for example,
			// a chosen 9:5:3 becomes "<date> 09:05:03".
			if(playbackStartTime.contains(" ")){
				String[] times = playbackStartTime.split(" ");
				playbackStartTime = times[0] + " "+ DialogUtils.padZero(String.valueOf(currentHour)) + ":" + DialogUtils.padZero(String.valueOf(currentMinute))  + ":" + DialogUtils.padZero(String.valueOf(currentSecond));
			}

		}
		playbackEndTime = recordList.get(size > 1 ? size - 2 : size - 1).getEnd_time();
		if (this.downloadVO != null) {
			if (downloadVO.getStopTime() != null) {
				playbackEndTime = normalizeTimeString(downloadVO.getStopTime());
			}
		}

		timeLineView.setStartTime(0, (currentHour * 3600 + currentMinute * 60 + currentSecond));
		timeLineViewFull.setStartTime(0, (currentHour * 3600 + currentMinute * 60 + currentSecond));
		String seekTime = String.format("%04d-%02d-%02d %02d:%02d:%02d",
				selectedYear, selectedMonth, selectedDay,
				currentHour, currentMinute, currentSecond);
		fullscreenTimeText.setText(seekTime);
		timeLineView.updateTimeLineData(recordList);
		timeLineViewFull.updateTimeLineData(recordList);
		uiHandler.post(new Runnable() {

			@Override
			public void run() {
				if(progressBar!=null){
					progressBar.setVisibility(View.VISIBLE);
				}
			}
		});

		Log.i("DeviceInfoActivity", "playbackByDay seekTime="+seekTime);
		new Thread(playbackStartRunnable).start();
	}



	/**
	 * On success it sets the live fragment's quality icon and label for 1 (sd), 5 (ld) or any
	 * other value (hd) and refreshes the colours.
	 */
	private void handleQualityResult(Intent intent) {

		String suc = getString(R.string.quality_sd);
		String format = "";
		String rst = intent.getStringExtra("result");
		if ("ok".equals(rst)) {
			int i = imageQuality;
			if (!StringUtils.isEmpty(i) && i == 1) {
				int resId = R.string.quality_sd;
				suc = getString(resId);
				if(liveFragment!=null){
					liveFragment.qualityImage.setImageDrawable(getResources().getDrawable(R.drawable.bg_live_quality_sd));
					liveFragment.qualityText.setText(suc);
				}

			} else if (!StringUtils.isEmpty(i) && i == 5) {
				int resId = R.string.quality_ld;
				suc = getString(resId);
				if(liveFragment!=null){
					liveFragment.qualityImage.setImageDrawable(getResources().getDrawable(R.drawable.bg_live_quality_ld));
					liveFragment.qualityText.setText(suc);
				}

			} else {
				int resId = R.string.quality_hd;
				suc = getString(resId);
				if(liveFragment!=null){
					liveFragment.qualityImage.setImageDrawable(getResources().getDrawable(R.drawable.bg_live_quality_hd));
					liveFragment.qualityText.setText(suc);
				}

			}
			updateQualityColors();
			format = getString(R.string.imagequality_success, suc);
		} else {
			format = getString(R.string.imagequality_fail, suc);
		}

		Toast.makeShort(this, format);
	}


	@Override
	public void updateAVInfo(String did, int channel, int codeInfo, int errCode, String strInfo) {
		Log.e("DeviceInfoActivity", "codeInfo:" + codeInfo + ",errCode:" + errCode + ",strInfo:" + strInfo);
	}

	@Override
	public void updateMoreDataAVInfo(String did, int channel, byte[] data, int arg3, int arg4, int arg5, int arg6, int arg7, int arg8) { }

	@Override
    public void updateMoreDataAVInfoDate(String did, int i, int temp, byte b) {
		if(viewMode==0){
			return;
		}

		Calendar calendarTemp = Calendar.getInstance();
		calendarTemp.setTimeInMillis((long) temp * 1000 - calendarTemp.getTimeZone().getRawOffset());
		int today = calendarTemp.get(Calendar.DAY_OF_MONTH);
		int year = calendarTemp.get(Calendar.YEAR);
		int month = calendarTemp.get(Calendar.MONTH) + 1; // month is not counted from 0
		int tHour = calendarTemp.get(Calendar.HOUR_OF_DAY);
		int tMinute = calendarTemp.get(Calendar.MINUTE);
		int tSecond = calendarTemp.get(Calendar.SECOND);
		// Compares days of the month only; selected day 31 and timestamp day 1 give 30, not 1.
		int dayDiff = Math.abs(today - selectedDay);
		dayOffset = (dayDiff == 1) ? -1 : 0;
		if(selectedYear!=0 && selectedMonth!=0 && selectedDay!=0) {

			int yearDiff = Math.abs(year - selectedYear);
			int monthDiff = Math.abs(month - selectedMonth);
			if (yearDiff != 0 || monthDiff != 0 || dayDiff > 0) {
				return;
			}
		}
		if (ignoreTimeUpdates > 0) {
			return;
		}
		currentHour = tHour;
		currentMinute = tMinute;
		currentSecond = tSecond;
		uiHandler.post(timeUpdateRunnable);

	}



	/**
	 * Moves both time views and the full-screen text to the current position, on the main thread.
	 */
	@SuppressLint({ "NewApi", "DefaultLocale" })
	final Runnable timeUpdateRunnable = new Runnable() {

		@Override
		public void run() {

			timeLineView.setStartTime(dayOffset, (currentHour * 3600 + currentMinute * 60 + currentSecond));
			timeLineViewFull.setStartTime(dayOffset, (currentHour * 3600 + currentMinute * 60 + currentSecond));
			String seekTime = String.format("%04d-%02d-%02d %02d:%02d:%02d",
					selectedYear, selectedMonth, selectedDay,
					currentHour, currentMinute, currentSecond);
			fullscreenTimeText.setText(seekTime);
		}
	};

	@Override
	public void updateMoreVFrame(String did, int format, Bitmap frame) {
		this.frameBitmap = frame;
		streamOpened = Boolean.valueOf(true);
		uiHandler.post(refreshRunnable);
	}

	/**
	 * Latest raw frame and its size, filled by updateMoreYUVFrame; snapshots and thumbnails
	 * convert it to a bitmap with Monitor.convertBitmap.
	 */
	private byte []yuvData;
	private int frameWidth;
	private int frameHeight;

	@Override
	public void updateMoreYUVFrame(String did, int i, byte[] yuvData, int width, int height,int arg6, String arg7) {

		streamOpened = Boolean.valueOf(true);
		this.yuvData = yuvData;
		this.frameWidth = width;
		this.frameHeight = height;
		uiHandler.post(refreshRunnable);
	}

	@Override
    public void onPageSelected(int pos) {
		// This runs for every page change, including setCurrentItem from code and swipes. It sets
		// viewMode to the page, which updateTimelineVisibility below reads.
		viewMode = pos;
		// The loading dialog stays up until a broadcast or a day-record callback dismisses it.
		// Page 0 closes playback and reopens live. Page 1 closes live, clears both record lists,
		// picks the day as initCurrentDate does and requests its records.
		loading = true;
		loadingDialog = DialogUtils.showProgressDialog(context, getString(R.string.data_loading));
		progressBar.setVisibility(View.VISIBLE);
		playInfoText.setVisibility(View.GONE);
		viewPager.setVisibility(View.VISIBLE);

		hidePtzPanels();
		if(pos==0){
			liveText.setSelected(true);
			playbackText.setSelected(false);
			DevicesManage.getInstance().playbackClose(deviceId, Integer.parseInt(channel));
			new Thread(openVideoRunnable).start();
        } else{
			liveText.setSelected(false);
			playbackText.setSelected(true);
			DevicesManage.getInstance().closeVideoStream(deviceId, channel);
			recordDates.clear();
			recordList.clear();
			Calendar cal = Calendar.getInstance();//使用日历类
			Date date = new Date();
			if(this.downloadVO!=null && this.downloadVO.getStartTime()!=null){
				date =  DateUtils.parse(this.downloadVO.getStartTime(),"yyyyMMdd");
			}
			cal.setTime(date);
			selectedYear = cal.get(Calendar.YEAR);//得到年
			selectedMonth = cal.get(Calendar.MONTH) + 1;//得到月，因为从0开始的，所以要加1
			selectedDay = cal.get(Calendar.DAY_OF_MONTH);//得到天
			currentHour = 0;
			currentMinute = 0;
			currentSecond = 0;
			requestDayRecords();
        }

        updateTimelineVisibility(this.viewMode);

    }

	/**
	 * Builds a text request "PUT /PTZ/<channel + 1>/<command> HTTP/1.1 ", a blank line, then
	 * "Param1=<param>&Param2=<n>". FocusNear is used for focus and ZoomOut for zoom. For example,
	 * channel "0", zoom and param "1" give "PUT /PTZ/1/ZoomOut HTTP/1.1
	 * \r\n\r\nParam1=1&Param2=3".
	 */
	private void sendFocusOrZoomOut(String param) {
		StringBuffer buffer = new StringBuffer();
		String idc = String.valueOf(Integer.parseInt(channel) + 1);
		if(ptzType==TYPE_FOCUS){
			buffer.append("PUT /PTZ/" + idc + "/FocusNear HTTP/1.1 \r\n");
			buffer.append("\r\n");
			buffer.append("Param1="+param+"&");
			buffer.append("Param2=10");
		}else if(ptzType==TYPE_ZOOM){
			buffer.append("PUT /PTZ/" + idc + "/ZoomOut HTTP/1.1 \r\n");
			buffer.append("\r\n");
			buffer.append("Param1="+param+"&");
			buffer.append("Param2=3");
		}else{
			return ;
		}
		String sb=buffer.toString();
		DevicesManage.getInstance().cmd902(deviceId, sb, "");
	}

	/**
	 * Same request layout as sendFocusOrZoomOut, but with FocusFar for focus and ZoomIn for zoom.
	 */
	private void sendFocusOrZoomIn(String param) {
		StringBuffer buffer = new StringBuffer();
		String idc = String.valueOf(Integer.parseInt(channel) + 1);
		if(ptzType==TYPE_FOCUS){
			buffer.append("PUT /PTZ/" + idc + "/FocusFar HTTP/1.1 \r\n");
			buffer.append("\r\n");
			buffer.append("Param1="+param+"&");
			buffer.append("Param2=10");
		}else if(ptzType==TYPE_ZOOM){
			buffer.append("PUT /PTZ/" + idc + "/ZoomIn HTTP/1.1 \r\n");
			buffer.append("\r\n");
			buffer.append("Param1="+param+"&");
			buffer.append("Param2=3");
		}else{
			return ;
		}
		String sb=buffer.toString();
		DevicesManage.getInstance().cmd902(deviceId, sb, "");
	}

	/**
	 * Each button toggles its own selection and clears the other two, in both layouts. Selecting
	 * focus or zoom shows the plus/minus handle, selecting preset slides up the preset keypad, and
	 * deselecting returns to the direction pad (or to nothing in full screen). The handle is
	 * always re-anchored to the bottom centre at the end.
	 */
	private void showPtzPanel(String name, int type) {
		boolean isSelected = false;
		boolean focusSelected = false;
		boolean zoomSelected = false;
		boolean presetSelected = false;
		int layoutType = 0;//0-预置位面板，1-调焦/变倍面板

		switch (type){
			case TYPE_FOCUS:
				isSelected = !iv_ptz_focus.isSelected();
				focusSelected = isSelected;
				layoutType = 1;
				break;
			case TYPE_ZOOM:
				isSelected = !iv_ptz_zoom.isSelected();
				zoomSelected = isSelected;
				layoutType = 1;
				break;
			case TYPE_PRESET:
				layoutType = 0;
				isSelected = !iv_ptz_preset.isSelected();
				presetSelected = isSelected;
				break;

		}

		tv_name.setText(name);
		iv_ptz_focus.setSelected(focusSelected);
		iv_full_ptz_focus.setSelected(focusSelected);
		iv_ptz_zoom.setSelected(zoomSelected);
		iv_full_ptz_zoom.setSelected(zoomSelected);
		iv_ptz_preset.setSelected(presetSelected);
		iv_full_ptz_preset.setSelected(presetSelected);
		if(layoutType==1&&isSelected){
			int operateVisible = ll_ptz_operate.getVisibility();
			if(operateVisible == View.VISIBLE){
				Animation animation = AnimationUtils.loadAnimation(context, R.anim.scroll_down);
				ll_ptz_operate.setAnimation(animation);
				ll_ptz_operate.startAnimation(animation);
			}
			ll_ptz_operate.setVisibility(View.GONE);
			rl_ptz.setVisibility(View.GONE);
			ll_ptz_preset_operate.setVisibility(View.GONE);
			ll_ptz_handle.setVisibility(View.VISIBLE);
			viewPager.setVisibility(View.VISIBLE);
		}else if(layoutType==0&&isSelected){

			Animation animation = AnimationUtils.loadAnimation(context, R.anim.scroll_up);
			ll_ptz_operate.setAnimation(animation);
			ll_ptz_operate.startAnimation(animation);
			ll_ptz_operate.setVisibility(View.VISIBLE);
			rl_ptz.setVisibility(View.GONE);
			ll_ptz_handle.setVisibility(View.GONE);
			ll_ptz_preset_operate.setVisibility(View.VISIBLE);
			viewPager.setVisibility(View.GONE);
		}else{

			if(fullScreen){
				ll_ptz_operate.setVisibility(View.GONE);
				rl_ptz.setVisibility(View.GONE);
			}else{
				Animation animation = AnimationUtils.loadAnimation(context, R.anim.scroll_up);
				ll_ptz_operate.setAnimation(animation);
				ll_ptz_operate.startAnimation(animation);
				ll_ptz_operate.setVisibility(View.VISIBLE);
				rl_ptz.setVisibility(View.VISIBLE);
			}

			ll_ptz_handle.setVisibility(View.GONE);
			ll_ptz_preset_operate.setVisibility(View.GONE);
			viewPager.setVisibility(View.GONE);
		}
		layoutCenterBottom(ll_ptz_handle);
	}

	@Override
	public void onPageScrolled(int i, float v, int i1) {
	}

	@Override
	public void onPageScrollStateChanged(int i) {
	}

	/**
	 * Routes all the given views to onClick.
	 */
	private void setClickListeners(View... views) {
		for (View item : views) {
			item.setOnClickListener(this);
		}
	}

	/**
	 * 监控画面手势与云台方向操作
	 */
	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouch(View view, MotionEvent event) {
		// The video goes to the gesture detector and the four arrows to handlePtzTouch; touches on
		// any other view are consumed and do nothing.
		int id = view.getId();
		if (id == R.id.monitor_view) {
			return gestureDetector.onTouchEvent(event);

		}
		String param = "";

		if (id == R.id.iv_ptz_up) {

			param = "up";

		} else if (id == R.id.iv_ptz_down) {
			param = "down";

		} else if (id == R.id.iv_ptz_left) {

			param = "left";

		} else if (id == R.id.iv_ptz_right) {
			param = "right";

		} else {
			return true;
		}

		handlePtzTouch(view, param, event);
		return true;
	}

    /**
     * A touch on the timeline blocks device timestamps for five ticks, so the dragged position is
     * not pulled back.
     */
    @Override
    public void onDownTimeView() {
        ignoreTimeUpdates = 5;
    }

    /**
     * Dragging only moves the displayed time; the seek is sent in onPositionTimeView.
     */
    @Override
    public void onScrollTimeView(int tHour, int tMinute, int tSecond) {
        dayOffset = 0;
        ignoreTimeUpdates = 3;
        this.currentHour = tHour;
        this.currentMinute = tMinute;
        this.currentSecond = tSecond;

        String seekTime = String.format("%04d-%02d-%02d %02d:%02d:%02d",
                selectedYear, selectedMonth, selectedDay,
                currentHour, currentMinute, currentSecond);
        fullscreenTimeText.setText(seekTime);

	}

    /**
     * Releasing the timeline seeks playback to the chosen time on the selected day. For example,
     * 1:2:3 gives "<yyyyMMdd> 01:02:03", and timestamps are ignored for five ticks while the seek
     * takes effect.
     */
    @Override
    public void onPositionTimeView(int tHour, int tMinute, int tSecond) {
        dayOffset = 0;
        ignoreTimeUpdates = 5;
        progressBar.setVisibility(View.VISIBLE);
        currentHour = tHour;
        currentMinute = tMinute;
        currentSecond = tSecond;
		timeLineView.setStartTime(0, (currentHour * 3600 + currentMinute * 60 + currentSecond));
		timeLineViewFull.setStartTime(0, (currentHour * 3600 + currentMinute * 60 + currentSecond));

		String seekTime = String.format("%04d-%02d-%02d %02d:%02d:%02d",
                selectedYear, selectedMonth, selectedDay,
                currentHour, currentMinute, currentSecond);
        Log.i("DeviceInfoActivity", "seekTime="+seekTime);
        fullscreenTimeText.setText(seekTime);

		playbackSeekTime = String.format("%04d%02d%02d %02d:%02d:%02d",
				selectedYear, selectedMonth, selectedDay,
				currentHour, currentMinute, currentSecond);
        DevicesManage.getInstance().playbackSeek(deviceId, playbackSeekTime);
    }

	/**
	 * Pressing an arrow starts moving in that direction and lifting stops it, with "3" and "200"
	 * passed as they are; other actions send nothing.
	 */
	private void handlePtzTouch(View view, String param, MotionEvent event) {

		int action = event.getAction();
		switch (action) {

			case MotionEvent.ACTION_DOWN:
				view.setSelected(true);
				DevicesManage.getInstance().ptzControl(deviceId, channel, param, "3", "200", "start");
				break;
			case MotionEvent.ACTION_UP:
				view.setSelected(false);
				DevicesManage.getInstance().ptzControl(deviceId, channel, param, "3", "200", "stop");
				return;
			default:

				break;

		}
	}

	/**
	 * Serves the activity's fragment list by position: 0 is live and 1 is playback.
	 */
	class DeviceInfoPagerAdapter extends FragmentPagerAdapter {

		private List<Fragment> fragments = new ArrayList<Fragment>();

		public DeviceInfoPagerAdapter(FragmentManager fm, List<Fragment> fragments) {
			super(fm);
			this.fragments = fragments;
		}

		@Override
		public int getCount() {
			return fragments.size();
		}

		@Override
		public Fragment getItem(int position) {
			return fragments.get(position);
		}
	}

	public boolean pendingStart = false;
	public boolean audioStreamOn = false;
	/**
	 * The first successful audio-start reply only sets audioOn, without the success message; later
	 * ones show it.
	 */
	private boolean skipFirstAudioStart = true;

	/**
	 * Runs on a new thread. An empty start or end defaults to the whole selected day, from
	 * 00:00:00 to 23:59:59, formatted yyyyMMdd.
	 */
	public final  Runnable playbackStartRunnable = new Runnable() {

		@Override
		public void run() {

			if(StringUtils.isEmpty(playbackStartTime)){
                playbackStartTime = String.format("%04d%02d%02d 00:00:00",
                        selectedYear, selectedMonth, selectedDay);
            }
            if (StringUtils.isEmpty(playbackEndTime)){
                playbackEndTime = String.format("%04d%02d%02d 23:59:59",
                        selectedYear, selectedMonth, selectedDay);
            }

			String channelName = DialogUtils.formatChannel(channelIndex);
			DevicesManage.getInstance().playbackStart(deviceId, channelName
					,"all",playbackStartTime,playbackEndTime,channelIndex,null);
		}
	};

	/**
	 * Turns "D HHmmss" into "D HH:mm:ss"; for example "D 093005" becomes "D 09:30:05". Strings
	 * without a space or already containing a colon come back unchanged. The time part must have
	 * at least six characters.
	 */
	private String normalizeTimeString(String time) {
		if(!time.contains(" ")){
			return time;
		}
		if(time.contains(":")){
			return time;
		}else{
			String[] splits = time.split(" ");
			String t1 ="";
			t1 += " "+splits[1].substring(0, 2);
			t1 +=":"+splits[1].substring(2, 4);
			t1 +=":"+splits[1].substring(4, 6);
			time = splits[0] + t1 ;
		}
		return time;
	}

	/**
	 * A click within 1000 ms of the previous click counts as a double click. For example, clicks
	 * at 0, 600 and 1700 ms give single, double, single, because the timestamp is updated after
	 * every click.
	 */
	public abstract class DoubleClickListener implements View.OnClickListener {
		private long lastClickTime = 0L;

		/**
		 * 单击事件
		 * @param v
		 */
		public abstract void onSingleClick(View v);

		/**
		 * 双击事件
		 * @param v
		 */
		public abstract void onDoubleClick(View v);

		@Override
		public void onClick(View v) {
			long currentTimeMillis = System.currentTimeMillis();
			if (currentTimeMillis - this.lastClickTime < 1000L) {
				this.onDoubleClick(v);
			}else{
				this.onSingleClick(v);
			}
			lastClickTime = currentTimeMillis;
		}
	}

    /**
     * A failure always shows the failure message; a success shows a message only after the first
     * one.
     */
    public void onAudioStartResult(Intent intent) {
        String result = intent.getStringExtra("result");
        int msgResId;
        if ("ok".equals(result)) {
            this.audioOn = true;
            if (skipFirstAudioStart) {
				skipFirstAudioStart = false;
				return;
			}
            msgResId = R.string.open_audio_success;
        } else {
            msgResId = R.string.open_audio_fail;
        }

		Toast.makeShort(this, getString(msgResId));
	}


}
