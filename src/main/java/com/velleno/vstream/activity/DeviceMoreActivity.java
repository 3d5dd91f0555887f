/*
 * Shows the camera channels of one device in a paged grid of 4 or 9 cells. It also switches
 * between live view and recorded playback of one day, and handles snapshots, local MP4 recording,
 * audio and image quality. Requests go to the DevicesManage singleton. Results come back two ways:
 * broadcasts handled by receiver (stream, audio, record-query and playback results) and
 * IAVListener callbacks that deliver decoded frames, raw stream data and timestamps per channel.
 * openStreamMap is the shared record that paging, view switching, the connect timeout and exit all
 * consult: a request sets a channel to false, and an ok result or the first frame sets it true.
 * initMonitor sizes the per-channel arrays and monitors to channelTotal and must run again
 * whenever the channel count or grid size changes, before any channel is opened.
 */
package com.velleno.vstream.activity;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.PaintDrawable;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.net.TrafficStats;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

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
import com.lingdian.common.tools.util.Tools;
import com.seuic.jni.AppCameraShooting;
import com.velleno.vstream.R;
import com.velleno.vstream.db.DBManager;
import com.velleno.vstream.entity.ChannelVO;
import com.velleno.vstream.entity.DeviceVO;
import com.velleno.vstream.entity.FileVO;
import com.velleno.vstream.entity.YuvVO;
import com.velleno.vstream.fragment.device.DeviceControlFragment;
import com.velleno.vstream.fragment.device.more.DeviceOperateMoreFragment;
import com.velleno.vstream.global.FList;
import com.velleno.vstream.utils.DateConvertUtils;
import com.velleno.vstream.utils.Utils;
import com.velleno.vstream.widget.SelectCalendarDialog;
import com.velleno.vstream.widget.SelectChannelPopupWindow;
import com.velleno.vstream.widget.TimeView;
import com.velleno.vstream.widget.device.MonitorView;

import java.io.FileOutputStream;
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
 * Registers itself as an IAVListener and as the listener for calendar-dialog and TimeView events,
 * so frame callbacks, month and day picks and timeline drags all land in this class and share its
 * fields.
 */
public class DeviceMoreActivity extends BaseActivity implements View.OnClickListener, IAVListener, WelteRenCalendar.IWelteRenCalendarEvent, TimeView.ITimeViewInterface {
    static final String TAG = "DeviceMoreActivity";
    private Context mContext = null;


    /**
     * Device id taken from the launching intent. Broadcasts carrying a different DID are ignored,
     * but while DID is empty every broadcast of a listed action is accepted.
     */
    public String DID = "";
    private String strName = "";
    /**
     * Set by regFilter and cleared just before each unregisterReceiver call, so the receiver
     * branch that finishes the activity and onDestroy do not both unregister; Android throws
     * IllegalArgumentException for a receiver that is not registered.
     */
    public Boolean isRegFilter = false;
    /**
     * Container that MonitorView fills with the monitor grid; clearReg empties it before a new
     * grid is built.
     */
    public LinearLayout ll_monitor_content;
    private LinearLayout ll_monitor_header, ll_monitor_footer;
    private ViewPager vp_frag_container;
    /**
     * ViewPager pages; setUpView adds operateMoreFragment and hands this list to MyPagerAdapter.
     */
    ArrayList<Fragment> fragments = new ArrayList<Fragment>();
    private MyPagerAdapter myPagerAdapter;

    protected TextView text_net_speed;
    protected TextView text_full_net_speed;
    private ImageView iv_full_screen, iv_restore_screen;
    private ImageView iv_one_channel, iv_four_channel, iv_nine_channel, iv_one_channel_screen, iv_four_channel_screen, iv_nine_channel_screen;
    private ImageView iv_full_cut_img, iv_full_video, iv_monitor, iv_monitor_full, iv_operate_cut;
    ImageView iv_audio, iv_ing_play;
    private LinearLayout ll_full_screen_operate, ll_cut_one_four_screen;
    public TextView tv_current_channel;
    private Button btnLVideoControl;
    private AnimationDrawable animation;
    public Boolean isAudioAuth = false;
    private String strUsername;
    private String strPassword;
    private DeviceOperateMoreFragment operateMoreFragment;// 更多操作
    private DeviceControlFragment controlMoreFragment;
    /**
     * Time of the last recording start, used by onClick to ignore a new start within 10 seconds.
     */
    private long timeLastOperate = 0;
    boolean isFullScreen = false;
    private OrientationEventListener mOrientationListener;
    private DeviceVO deviceVO;
    private ImageQualityVO imageQuality;
    /**
     * Set when a touch moves the selection to another cell, so the single tap that follows is
     * consumed instead of toggling the full-screen controls.
     */
    private boolean lastChannel = false;
    /**
     * Per-channel stream state keyed by absolute channel index: false while an open is pending or
     * after a failed or finished close, true after an ok open result or the first frame. A channel
     * that was never requested has no key, and callers treat the resulting null as not open.
     */
    public Map<Integer, Boolean> openStreamMap = new HashMap<Integer, Boolean>();
    public List<Monitor> monitors = new ArrayList<Monitor>();
    public List<ChannelVO> channelList = new ArrayList<ChannelVO>();
    /**
     * channelCurSelected is the absolute selected channel, channelReal the device's channel count,
     * channelTotal that count rounded up to whole pages, and channelType the page count in grid
     * view or 0 in single view.
     */
    public int channelCurSelected = 0, channelType = 1, channelReal = 4, channelTotal = 4;
    /**
     * Number of cells per page, 4 or 9; every page calculation divides by it.
     */
    private int screenType = 4;
    /**
     * Quality code per channel (1 standard, 5 smooth, 6 high, per setDeviceImageQuality). Sized
     * for the initial four channels here; initMonitor reallocates it.
     */
    public int[] quality = new int[channelTotal];
    //录像
    private static String outFilepath = "";
    /**
     * Last bitmap per channel, used for the picture saved when a stream fails or on exit, and for
     * snapshots.
     */
    public Bitmap[] m_lastBmp = new Bitmap[channelTotal];
    /**
     * Last YUV frame per channel, kept by UpadteYUVNvrUI and converted to a bitmap by cutPhoto and
     * closeStreamThread.
     */
    public YuvVO[] m_lastYuv = new YuvVO[channelTotal];
    public MonitorView monitorView;
    private GestureDetector gestureDetector;
    private ProgressDialog pd;
    private boolean progressShow = false;
    /**
     * Set when leaving starts (back key, title back button, home); close and playback-close
     * broadcasts then finish the activity.
     */
    private boolean isExsit = false;
    /**
     * Scratch lists filled by addCloseChannel and addOpenChanncel and cleared at the end of each
     * call.
     */
    private List<Integer> closeList = new ArrayList<Integer>();
    private List<Integer> openList = new ArrayList<Integer>();
    /**
     * 0 for live view and 1 for playback, as set by operateLivePlayback; gestures and time
     * callbacks check it.
     */
    private int viewType = 0;//布局显示
    /**
     * Handles every action registered in regFilter. Most branches first drop broadcasts for
     * another device, then update the shared stream, audio or playback state and the views.
     */
    public BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Any broadcast ends a pending loading dialog, so the dialog shown for one request can
            // be closed by an unrelated result.
            if (progressShow) {
                progressShow = false;
                pd.dismiss();
            }

            String action = intent.getAction();
            // The DID check is repeated in each branch that has one; the capability, close, audio
            // and playback branches skip it.
            if (action.equals("com.welteren.gcd10000.TOO_MANY_CLIENT")) {
                String id_tmp = intent.getStringExtra("DID");
                if (!Tools.isEmpty(DID) && !DID.equals(id_tmp)) return;
                Toast.makeShort(mContext,
                        getString(R.string.too_many_client));
            } else if (action.equals("com.welteren.gcd10000.RET_AUTH")) {
                String id_tmp = intent.getStringExtra("DID");
                if (!Tools.isEmpty(DID) && !DID.equals(id_tmp)) return;
                String ret = intent.getStringExtra("result");
                // A failed login only shows a toast; the activity stays open and no stream is
                // requested.
                if (!"ok".equals(ret)) {
                    Toast.makeShort(mContext,
                            getString(R.string.pwd_error));
                    return;
                }
            } else if (action.equals("com.welteren.gcd10000.RET_DEVICEINFO")) {
                String id_tmp = intent.getStringExtra("DID");
                if (!Tools.isEmpty(DID) && !DID.equals(id_tmp)) return;
                channelReal = Integer.parseInt(intent
                        .getStringExtra("channel"));
                // Rounds the real channel count up to whole pages. With 6 channels and 4 cells:
                // 6/4 = 1, 6%4 = 2 > 0, so (1+1)*4 = 8 slots and 2 pages; with 9 cells it gives 9
                // slots and 1 page.
                channelTotal = (channelReal / screenType + (channelReal % screenType > 0 ? 1 : 0)) * screenType;
                channelType = channelTotal / screenType;
                // Slots beyond the real channels get entries too, so the grid can fill its last
                // page.
                channelList.clear();
                for (int i = 0; i < channelTotal; i++) {
                    ChannelVO channelVO = new ChannelVO(DID, i, "Cam" + (i + 1));
                    channelList.add(channelVO);
                }
                // The monitors and arrays must be rebuilt for the new size before openMoreVideo
                // indexes quality for the current page.
                initMonitor();

                openMoreVideo();
            } else if (action.equals("com.welteren.gcd10000.RET_DEVICECAP")) {
                // Marks the device as audio-capable when the capability answer contains audio
                // "yes".
                String ret_audio = intent.getStringExtra("audio");
                if ("yes".equals(ret_audio)) {
                    isAudioAuth = true;
                }
            } else if (action.equals("com.welteren.gcd10000.RET_OPENSTREAM")) {
                String id_tmp = intent.getStringExtra("DID");
                if (!Tools.isEmpty(DID) && !DID.equals(id_tmp)) return;
                String open_stream_result = intent.getStringExtra("result");
                int channel = Integer.parseInt(intent.getStringExtra("channel"));
                Monitor playerView = (Monitor) monitorView.findView(MonitorView.MONITOR_ID, channel);
                // An ok result marks the channel open; a failure shows the placeholder drawable as
                // its last picture and saves it, so the stored picture matches the failure.
                if ("ok".equals(open_stream_result)) {
                    openStreamMap.put(channel, true);
                } else {
                    openStreamMap.put(channel, false);
                    // Guards the array index, since the channel comes from the broadcast and the
                    // arrays are sized to channelTotal.
                    if (channel >= 0 && channel < m_lastBmp.length) {
                        m_lastBmp[channel] = BitmapFactory.decodeResource(
                                getResources(), R.drawable.info_backgound);
                        saveLastPicture(String.valueOf(channel), m_lastBmp[channel]);
                    }
                }
            } else if (action.equals("com.welteren.gcd10000.RET_CLOSESTREAM")) {
                // On an ok close the channel is marked closed and the spinner of the selected cell
                // is shown again.
                String ret_close_result = intent.getStringExtra("result");
                if ("ok".equals(ret_close_result)) {
                    String channel = intent.getStringExtra("channel");
                    monitorView
                            .findView(MonitorView.PROGRESSBAR_ID, channelCurSelected)
                            .setVisibility(View.VISIBLE);
                    openStreamMap.put(Integer.parseInt(channel), false);
                }
                // While exiting, the activity finishes as soon as no channel is still marked open,
                // cancelling the close timer and unregistering first so no further broadcasts
                // arrive.
                if (isExsit) {
                    boolean reuslt = openStreamMap.containsValue(true);
                    if (!reuslt) {
                        if (timerClose != null)
                            timerClose.cancel();
                        if (isRegFilter) {
                            isRegFilter = false;
                            mContext.unregisterReceiver(receiver);
                        }
                        finish();
                    }
                }
            } else if ("com.welteren.gcd10000.RET_AUDIOSTART".equals(action)) {
                openAudioResult(intent);
            } else if ("com.welteren.gcd10000.RET_AUDIOSTOP".equals(action)) {
                closeAudioResult(intent);
            } else if ("com.welteren.gcd10000.RET_GET_RECORDINFO_BY_MONTH".equals(action)) {
                // Answer to openPlaybackByMonth; recordDays is rebuilt with "yyyy-MM-dd" strings
                // in the same format selectDay checks against.
                String result = intent.getStringExtra("result");
                if (progressShow) {
                    progressShow = false;
                    pd.dismiss();
                }
                if (!"ok".equals(result)) {
                    return;
                }
                String info = intent.getStringExtra("queryResult");
                recordDays.clear();
                if ("everyday".equals(info)) {
                    // For "everyday" every day of the queried month is added. Rolling the first of
                    // the month back one day stays inside the month and lands on its last day, so
                    // a 30-day month gives 30 entries.
                    Calendar calendar1 = Calendar.getInstance();
                    calendar1.set(Calendar.YEAR, opt_year);
                    calendar1.set(Calendar.MONTH, opt_month - 1);
                    calendar1.set(Calendar.DAY_OF_MONTH, 1);
                    calendar1.roll(Calendar.DATE, -1);
                    int maxDate = calendar1.get(Calendar.DATE);
                    for (int i = 0; i < maxDate; i++) {
                        recordDays.add(String.format("%04d-%02d-%02d", opt_year, opt_month,
                                (i + 1)));
                    }
                } else {
                    // Otherwise the answer is read one character per day: a "1" at index i adds
                    // day i+1, so "0110" marks days 2 and 3.
                    for (int i = 0; i < info.length(); i++) {
                        String result2 = info.substring(i, i + 1);
                        if ("1".equals(result2)) {
                            recordDays.add(String.format("%04d-%02d-%02d", opt_year, opt_month,
                                    (i + 1)));
                        }
                    }
                }
                // The calendar dialog may not have been opened yet; when it exists it redraws with
                // the new record days.
                if (dialogSelectCalendar != null)
                    dialogSelectCalendar.updateCalendarData(recordDays);
                Log.e(TAG, "RecordInfoByMonth:" + info);
            } else if ("com.welteren.gcd10000.RET_GET_RECORDINFO_BY_DAY".equals(action)) {
            } else if ("com.welteren.gcd10000.RET_PLAYBACK_START".equals(action)) {
                // isOpenStream tracks whether playback is running; RET_PLAYBACK_CLOSE clears it.
                String result = intent.getStringExtra("result");
                if ("ok".equals(result)) {
                    isOpenStream = true;
                }
            } else if ("com.welteren.gcd10000.RET_PLAYBACK_PAUSE".equals(action)) {
                String result = intent.getStringExtra("result");
                // The pause toast appears only while isPause is set.
                if (isPause) {
                    if ("ok".equals(result)) {
                        //播放暂停
                        Toast.makeShort(mContext, getString(R.string.pause));
                    }
                }
            } else if ("com.welteren.gcd10000.RET_PLAYBACK_SPEED".equals(action)) {

            } else if ("com.welteren.gcd10000.RET_PLAYBACK_MANAGE_CHANNEL".equals(action)) {

            } else if ("com.welteren.gcd10000.RET_PLAYBACK_SEEK".equals(action)) {
                // After a successful seek, compares the seek time with the end of the last record
                // of the day, both parsed as "yyyyMMdd HH:mm:ss".
                String result = intent.getStringExtra("result");
                if ("ok".equals(result)) {
                    if (!recordList.isEmpty()) {
                        if (!Tools.isEmpty(m_seekTime)) {// 当前最大时间点
                            Date strStartTime = DateConvertUtils.convertStrByDate(recordList.get(recordList.size() - 1).getEnd_time(), "yyyyMMdd HH:mm:ss");
                            // 当前seek时间点
                            Date strSeekTime = DateConvertUtils.convertStrByDate(m_seekTime, "yyyyMMdd HH:mm:ss");
                            // Seeking at or past the last record's end sets m_isMaxSeekTime and
                            // hides the spinner, since there is nothing left to play.
                            if (strStartTime.getTime() <= strSeekTime.getTime()) {// 跳转到最大时间点，设置标识符
                                m_isMaxSeekTime = true;
                                Toast.makeShort(mContext,
                                        getString(R.string.playback_play_max));
                                monitorView
                                        .findView(MonitorView.PROGRESSBAR_ID, channelCurSelected)
                                        .setVisibility(View.GONE);
                            } else {
                                // Seeking back from that end point closes playback and starts the
                                // channel again at its stored quality, from the seek time stored
                                // in startTime.
                                if (m_isMaxSeekTime) {// 由最大时间点，调到seek时间点之前
                                    m_isMaxSeekTime = false;
                                    startTime = m_seekTime;
                                    DevicesManage.getInstance().playbackClose(DID, channelCurSelected);
                                    new Thread(new StartVideo(DID, String.valueOf(channelCurSelected), String.valueOf(quality[channelCurSelected]))).start();
                                }
                            }
                        }
                    }
                    // If playback has not started yet only the spinner is hidden; otherwise a
                    // paused playback is resumed by sending pause "false".
                    if (!isOpenStream) {
                        monitorView
                                .findView(MonitorView.PROGRESSBAR_ID, channelCurSelected)
                                .setVisibility(View.GONE);
                        return;
                    }
                    if (isPause) {
                        isPause = false;
                        DevicesManage.getInstance().playbackPause(DID, "false");
                    }
                }
            } else if ("com.welteren.gcd10000.RET_PLAYBACK_CLOSE".equals(action)) {
                // While exiting, the playback close is the last step: the dialog goes and the
                // activity finishes.
                if (isOpenStream) {
                    isOpenStream = false;
                }
                if (isExsit) {
                    if (progressShow) {
                        progressShow = false;
                        pd.dismiss();
                    }
                    if (timerClose != null)
                        timerClose.cancel();
                    finish();
                    return;
                }
            }
        }
    };

    /**
     * Must run before monitors is replaced, because it iterates the old list to unregister each
     * cell's AV listener and clear its drawing.
     */
    private void clearReg() {
        ll_monitor_content.removeAllViews();
        for (Monitor monitor : monitors) {
            DevicesManage.getInstance().unregAVListener(DID, monitor.getMchannel(), monitor);
            monitor.clearDraw();
        }
    }

    /**
     * Rebuilds the grid for the current channelReal and screenType. channelTotal is rounded up to
     * whole pages the same way as in the device-info branch.
     */
    public void initMonitor() {
        int count = 0;
        int divisor = channelReal / screenType;
        int reminder = channelReal % screenType;
        if (reminder > 0) count++;
        channelTotal = (divisor + count) * screenType;
        clearReg();
        // Reallocating resets every per-channel flag and cached frame, so callers block grid
        // changes while recording.
        quality = new int[channelTotal];
        isOpenVideo = new boolean[channelTotal];
        isStartVideo = new boolean[channelTotal];
        isOpenAudio = new boolean[channelTotal];
        isAudioOperate = new boolean[channelTotal];
        m_lastBmp = new Bitmap[channelTotal];
        m_lastYuv = new YuvVO[channelTotal];
        // A new MonitorView replaces the old one, so views found through monitorView always belong
        // to the current grid.
        monitorView = new MonitorView(this);
        monitors = monitorView.createFourMonitor(ll_monitor_content, channelList, channelCurSelected, channelTotal, screenType);
        touchOperateListener(monitors.toArray(new Monitor[0]));
        // This activity is registered under the key 10000 and each monitor under its own channel;
        // onDestroy unregisters the same keys.
        DevicesManage.getInstance().regAVListener(DID, 10000, this);
        for (int i = 0; i < monitors.size(); i++) {
            // Each new cell starts at quality 1.
            quality[i] = 1;
            DevicesManage.getInstance().regAVListener(DID, i, monitors.get(i));
        }
        // Marks the four-cell icon as selected even when screenType is 9; viewMoreChannel sets the
        // icons correctly afterwards.
        iv_four_channel.setSelected(true);
        // A rebuilt grid starts in portrait layout, so full-screen sizing is applied again.
        if (isFullScreen) {
            fullScreen();
        }
    }

    /**
     * Installs one touch handler per cell that chooses the channel before the gesture detector
     * acts on the event.
     */
    private void touchOperateListener(Monitor... monitors) {
        for (Monitor monitor : monitors) {
            monitor.support_zoom = false;
            monitor.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // While the selected channel is recording, touches are consumed so the
                    // selection cannot move away from the recording channel.
                    if (isOpenVideo.length > channelCurSelected && isOpenVideo[channelCurSelected]) {
                        Toast.makeShort(mContext,
                                getString(R.string.videoing_cut_channel));
                        return true;
                    }
                    int channel = ((Monitor) v).getMchannel();
                    // Touching another cell moves the selection and sets lastChannel, so
                    // onSingleTapUp skips its full-screen toggle for this tap.
                    if (channel != channelCurSelected) {
                        Log.e(TAG, "lastChannel1=" + true);
                        lastChannel = true;
                        channelCurSelected = channel;
                    }
                    // The audio icons follow the audio state of the newly selected channel.
                    if (isOpenAudio[channelCurSelected]) {
                        iv_monitor.setSelected(true);
                        iv_monitor_full.setSelected(true);
                    } else {
                        iv_monitor.setSelected(false);
                        iv_monitor_full.setSelected(false);
                    }
                    return gestureDetector.onTouchEvent(event);
                }
            });
        }
    }

    public void regFilter() {
        // Set before registering so teardown knows there is a receiver to remove.
        isRegFilter = true;
        IntentFilter localIntentFilter = new IntentFilter();
        localIntentFilter.addAction("com.welteren.gcd10000.TOO_MANY_CLIENT");
        localIntentFilter.addAction("com.welteren.gcd10000.RET_AUTH");
        localIntentFilter.addAction("com.welteren.gcd10000.RET_DEVICEINFO");
        localIntentFilter.addAction("com.welteren.gcd10000.RET_DEVICECAP");
        localIntentFilter.addAction("com.welteren.gcd10000.RET_OPENSTREAM");
        localIntentFilter.addAction("com.welteren.gcd10000.RET_CLOSESTREAM");
        localIntentFilter.addAction("com.welteren.gcd10000.RET_AUDIOSTART");
        localIntentFilter.addAction("com.welteren.gcd10000.RET_AUDIOSTOP");
        localIntentFilter.addAction("com.welteren.gcd10000.RET_GET_RECORDINFO_BY_MONTH");
        localIntentFilter.addAction("com.welteren.gcd10000.RET_GET_RECORDINFO_BY_DAY");
        localIntentFilter.addAction("com.welteren.gcd10000.RET_PLAYBACK_PAUSE");
        localIntentFilter.addAction("com.welteren.gcd10000.RET_PLAYBACK_CLOSE");
        localIntentFilter.addAction("com.welteren.gcd10000.RET_PLAYBACK_MANAGE_CHANNEL");
        localIntentFilter.addAction("com.welteren.gcd10000.RET_PLAYBACK_SEEK");
        localIntentFilter.addAction("com.welteren.gcd10000.RET_PLAYBACK_SPEED");
        localIntentFilter.addAction("com.welteren.gcd10000.RET_PLAYBACK_START");

        // Broadcasts from other apps are kept out: from Android 13 by the not-exported flag, and
        // before it, where that flag is ignored, by a signature permission that only this app holds.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, localIntentFilter, RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, localIntentFilter,
                    getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
        }
    }
    /**
     * Opens the streams of the page that holds channelCurSelected and updates the page label. With
     * 6 real channels, 4 cells and channel 5 selected, the page is 1, the label reads "2/2" and
     * channels 4 and 5 are opened; 6 and 7 are skipped as they exceed channelReal.
     */
    private void openMoreVideo() {
        int start = channelCurSelected / screenType;
        channelType = channelTotal / screenType;
        tv_current_channel.setText((start + 1) + "/" + channelType);
        if (operateMoreFragment != null) {
            operateMoreFragment.setCurrentChannel((start + 1) + "/" + channelType);
        }
        // A device with getIsOpenMask true gets one request for the whole page, as a mask string
        // at quality 0; others get one thread per channel with its stored quality.
        if (deviceVO != null && deviceVO.getIsOpenMask() != null && deviceVO.getIsOpenMask()) {
            int end = (start + 1) * screenType;
            int startChannel = start * screenType;
            List<Integer> openList = new ArrayList<Integer>();
            for (int i = startChannel; i < end; i++) {
                if (i < channelReal) {
                    openList.add(i);
                    // Each requested channel is marked false so the connect timeout and close
                    // paths see it as pending.
                    openStreamMap.put(i, false);
                }
            }
            new Thread(new StartVideo(DID, getChannel(openList), String.valueOf(0))).start();
        } else {
            for (int i = start * screenType; i < (start + 1) * screenType; i++) {
                if (i < channelReal) {
                    openStreamMap.put(i, false);
                    new Thread(new StartVideo(DID, String.valueOf(i),
                            String.valueOf(quality[i]))).start();
                }
            }
        }
    }

    /**
     * Builds "mask" followed by one digit per real channel, 1 when listed. With 6 channels and the
     * list [4, 5] the result is "mask000011". An empty list yields all zeros.
     */
    private String getChannel(List<Integer> openList) {
        StringBuffer sb = new StringBuffer();
        sb.append("mask");
        for (int i = 0; i < channelReal; i++) {
            if (openList.contains(i)) {
                sb.append("1");
            } else {
                sb.append("0");
            }
        }
        return sb.toString();
    }

    /**
     * Reopens a single channel at its stored quality code and marks it pending.
     */
    public void openQualityMoreVideo(int chennel) {
        openStreamMap.put(chennel, false);
        new Thread(new StartVideo(DID, String.valueOf(chennel), String.valueOf(quality[chennel]))).start();
    }

    /**
     * 画面单屏幕重新设置清晰度，不关闭视频
     */
    public void restartVideo() {
        // Does nothing for mask devices; otherwise reopens the selected channel at quality 0
        // without closing it first.
        if (deviceVO != null && deviceVO.getIsOpenMask() != null && deviceVO.getIsOpenMask()) {
            return;
        }
        ChannelVO channelVO = channelList.get(channelCurSelected);
        String channel = String.valueOf(channelVO.getChannel());
        String did = channelVO.getDid();
        new Thread(new StartVideo(did, channel, String.valueOf(0))).start();
    }

    /**
     * Calls openVideoStream on a worker thread. channel is either one index or a mask string from
     * getChannel, passed through as given.
     */
    public final class StartVideo implements Runnable {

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
     * Feeds the fragment list to the ViewPager. getItemPosition returns POSITION_NONE, so update
     * rebuilds every page.
     */
    public class MyPagerAdapter extends FragmentPagerAdapter {
        private List<Fragment> fragments = new ArrayList<Fragment>();

        public MyPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        public MyPagerAdapter(FragmentManager fm, List<Fragment> fragments) {
            super(fm);
            this.fragments = fragments;
        }

        @Override
        public Fragment getItem(int arg0) {
            return fragments.get(arg0);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        public void update(List<Fragment> fragments) {
            this.fragments = fragments;
            notifyDataSetChanged();
        }

        @Override
        public int getItemPosition(Object object) {
            // 每次刷新数据时都重建页面
            return POSITION_NONE;
        }
    }

    /**
     * Reads the device fields from the intent before anything else, because deviceVO is looked up
     * by DID and the views and fragments use them. audioManager is only needed later by
     * audioOperate.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        setContentView(R.layout.activity_device_more);
        DID = getIntent().getStringExtra("DID");
        strName = getIntent().getStringExtra("name");
        strUsername = getIntent().getStringExtra("username");
        strPassword = getIntent().getStringExtra("password");
        deviceVO = FList.getInstance().getDeviceVOById(DID);
        initTitleView();
        initView();
        setUpView();
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
    }


    protected void initView() {
        showLeftOpreate();
        tv_page_title.setText(strName);
        hideRightOperate();
        left_operate.setOnClickListener(this);
        tv_title_line.setVisibility(View.GONE);

        // header and footer
        ll_monitor_header = (LinearLayout) findViewById(R.id.ll_monitor_header);
        ll_monitor_footer = (LinearLayout) findViewById(R.id.ll_monitor_footer);
        ll_full_screen_operate = (LinearLayout) findViewById(R.id.ll_full_screen_operate);
        iv_restore_screen = (ImageView) findViewById(R.id.iv_restore_screen);

        iv_operate_cut = (ImageView) findViewById(R.id.iv_operate_cut);
        iv_operate_cut.setVisibility(View.GONE);
        iv_full_cut_img = (ImageView) findViewById(R.id.iv_full_cut_img);
        iv_full_video = (ImageView) findViewById(R.id.iv_full_video);
        iv_monitor = (ImageView) findViewById(R.id.iv_monitor);
        iv_monitor_full = (ImageView) findViewById(R.id.iv_monitor_full);
        iv_full_cut_img.setOnClickListener(this);
        iv_full_video.setOnClickListener(this);
        iv_monitor.setOnClickListener(this);
        iv_monitor_full.setOnClickListener(this);
        iv_one_channel = (ImageView) findViewById(R.id.iv_one_channel);
        iv_four_channel = (ImageView) findViewById(R.id.iv_four_channel);
        iv_nine_channel = (ImageView) findViewById(R.id.iv_nine_channel);
        iv_one_channel.setOnClickListener(this);
        iv_four_channel.setOnClickListener(this);
        iv_nine_channel.setOnClickListener(this);
        tv_current_channel = (TextView) findViewById(R.id.tv_current_channel);

        vp_frag_container = (ViewPager) findViewById(R.id.vp_frag_container);
        text_full_net_speed = (TextView) findViewById(R.id.text_full_net_speed);
        text_net_speed = (TextView) findViewById(R.id.text_net_speed);
        text_full_net_speed.setVisibility(View.GONE);
        iv_full_screen = (ImageView) findViewById(R.id.iv_full_screen);
        iv_full_screen.setOnClickListener(this);
        iv_restore_screen.setOnClickListener(this);
        ll_cut_one_four_screen = (LinearLayout) findViewById(R.id.ll_cut_one_four_screen);
        iv_one_channel_screen = (ImageView) findViewById(R.id.iv_one_channel_screen);
        iv_four_channel_screen = (ImageView) findViewById(R.id.iv_four_channel_screen);
        iv_nine_channel_screen = (ImageView) findViewById(R.id.iv_nine_channel_screen);
        iv_one_channel_screen.setOnClickListener(this);
        iv_four_channel_screen.setOnClickListener(this);
        iv_nine_channel_screen.setOnClickListener(this);
        btnLVideoControl = (Button) findViewById(R.id.btn_monitor_l_video_control);
        // The quality popup must exist before the quality button can be clicked.
        initPopWindow();
        btnLVideoControl.setOnClickListener(this);
        // Touches that reach a cell after the touch handler are passed to this detector, which
        // drives fling, tap and double-tap handling.
        gestureDetector = new GestureDetector(this, onGestureListener);

        ll_monitor_content = (LinearLayout) findViewById(R.id.ll_monitor_content);

        // monitor
        for (int i = 0; i < channelTotal; i++) {
            ChannelVO channelVO = new ChannelVO(DID, i, "Cam" + (i + 1));
            channelList.add(channelVO);
        }

        initMonitor();
        initPlaybackView();// 回放view
    }

    protected void setUpView() {
        // 初始化列表
        Bundle opeBundle = new Bundle();
        opeBundle.putString("DID", DID);
        opeBundle.putString("name", strName);
        opeBundle.putString("username", strUsername);
        opeBundle.putString("password", strPassword);
        opeBundle.putString("channel", String.valueOf(channelCurSelected));
        operateMoreFragment = new DeviceOperateMoreFragment();
        operateMoreFragment.setArguments(opeBundle);
        fragments.add(operateMoreFragment);
        myPagerAdapter = new MyPagerAdapter(getSupportFragmentManager(), fragments);
        vp_frag_container.setAdapter(myPagerAdapter);
        // The speed task first runs after 1 s and then every 2 s; it also counts down seekTimeout
        // and drives the connect timeout.
        timer = new Timer("timer_speed");
        timer.schedule(task, 1000, 2000);
        // Start of the 10-second window after which still-pending channels on the page are shown
        // as failed.
        connect_timelong = System.currentTimeMillis();
        initDeviceInfo();
        // Starting in landscape applies full-screen layout and queues a re-measure through
        // mHandler.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            fullScreen(); // 横屏
            mHandler.sendEmptyMessage(RIGHT_SLIP);
        }
        // 回放布局
        setUpPlaybackView();// 设置view
        // viewType is 0 at this point, so the live layout is shown.
        showLivePlayback(viewType);
    }

    /**
     * Adds one page dot to ll_points, with a 5 dp right margin, showing the selected state when
     * isSelected is true.
     */
    public void addImageView(boolean isSelected, LinearLayout ll_points) {
        // 为ll_points添加指示点
        ImageView mPointView = new ImageView(this);
        LinearLayout.LayoutParams mParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        mParams.setMargins(0, 0, PublicFunction.dip2px(this, 5.0F), 0);
        mPointView.setImageDrawable(getResources().getDrawable(R.drawable.option_device_channel));
        mPointView.setSelected(isSelected);
        mPointView.setLayoutParams(mParams);
        ll_points.addView(mPointView);
    }

    // 获取设备信息,获取设备性能
    void initDeviceInfo() {
        // The receiver is registered before the device-info and capability requests so their
        // answers are not missed.
        regFilter();
        DevicesManage.getInstance().getDeviceInfo(DID);
        DevicesManage.getInstance().getDeviceCap(DID);
    }

    @Override
    public void onClick(View v) {
        // Ignores clicks that Utils.isFastDoubleClick reports as a repeat.
        if (Utils.isFastDoubleClick()) return;
        int id = v.getId();
        // The playback time label queries the month's record days and opens the calendar; the
        // month broadcast later fills the dialog.
        if (id == R.id.tv_playback_time) {
            openPlaybackByMonth(iPlaybackYear, iPlaybackMonth);
            dialogSelectCalendar = new SelectCalendarDialog(this);
            dialogSelectCalendar.setSoftCalendarEvent(this);
            dialogSelectCalendar.setData(iPlaybackYear, iPlaybackMonth, iPlaybackDay);
            dialogSelectCalendar.showDialog();
            return;
        }
        // May be null when the selected channel was never requested; the checks below treat null
        // as not open.
        Boolean open = openStreamMap.get(channelCurSelected);
        // Quality changes are refused while the selected channel records.
        if (id == R.id.tx_video_model_hd) {// 高清
            if (isOpenVideo.length > channelCurSelected && isOpenVideo.length > channelCurSelected && isOpenVideo[channelCurSelected]) {
                Toast.makeShort(mContext,
                        getString(R.string.videoing_no_quality));
                return;
            }
            int start = channelCurSelected / screenType;
            // High quality is held by one channel at a time: any other channel from index 0
            // through the end of the current page at quality 6 is lowered to 5 before the selected
            // one is raised.
            for (int i = start * 0; i < (start + 1) * screenType; i++) {
                if (i != channelCurSelected && quality[i] == 6) {
                    quality[i] = 5;
                    setDeviceImageQuality(quality[i], i);
                }
            }
            quality[channelCurSelected] = 6;
            setDeviceImageQuality(quality[channelCurSelected], channelCurSelected);
            updateVideoModeText();
        } else if (id == R.id.tx_video_model_sd) {// 标清
            if (isOpenVideo.length > channelCurSelected && isOpenVideo[channelCurSelected]) {
                Toast.makeShort(mContext,
                        getString(R.string.videoing_no_quality));
                return;
            }
            quality[channelCurSelected] = 1;
            setDeviceImageQuality(quality[channelCurSelected], channelCurSelected);
            updateVideoModeText();
        } else if (id == R.id.tx_video_model_ld) {// 流畅
            if (isOpenVideo.length > channelCurSelected && isOpenVideo[channelCurSelected]) {
                Toast.makeShort(mContext,
                        getString(R.string.videoing_no_quality));
                return;
            }
            quality[channelCurSelected] = 5;
            setDeviceImageQuality(quality[channelCurSelected], channelCurSelected);
            updateVideoModeText();

        } else if (id == R.id.iv_full_screen) {// 全屏
            // Only requests the orientation; the layout changes in onConfigurationChanged.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else if (id == R.id.iv_restore_screen) {// 非全屏
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else if (id == R.id.btn_monitor_l_video_control) {// 清晰度设置
            // The quality popup opens only for a channel whose stream is open.
            if (Tools.isEmpty(open) || !open) {// 没有打开通道无法设置清晰度
                Toast.makeShort(mContext, R.string.no_video);
                return;
            }
            int[] location = new int[2];// 得到窗口的位置
            v.getLocationOnScreen(location);
            if (popWindow != null && !popWindow.isShowing()) {
                // The popup is shifted 25 px left of the button; a click while it shows dismisses
                // it.
                location[0] = location[0] - 25;
                showPopWindow(v, location[0], location[1]);
            } else {
                popWindow.dismiss();
            }
        } else if (id == R.id.iv_one_channel || id == R.id.iv_one_channel_screen) {// 单画面显示
            viewOneChannel(false);
        } else if (id == R.id.iv_four_channel || id == R.id.iv_four_channel_screen) {
            if (isOpenVideo.length > channelCurSelected && isOpenVideo[channelCurSelected]) {// 录像中不可切换画面
                Toast.makeShort(mContext,
                        getString(R.string.videoing_no_quality));
                return;
            }
            // A change of grid size rebuilds the monitors and arrays, then closes the open streams
            // and opens the new page's streams.
            if (4 != screenType) {//四画面重新设置窗口数量，
                screenType = 4;
                initMonitor();
                closeMoreCutVideo();
            }
            viewMoreChannel(true);
        } else if (id == R.id.iv_nine_channel || id == R.id.iv_nine_channel_screen) {
            if (isOpenVideo.length > channelCurSelected && isOpenVideo[channelCurSelected]) {// 录像中不可切换画面
                Toast.makeShort(mContext,
                        getString(R.string.videoing_no_quality));
                return;
            }
            if (9 != screenType) {
                screenType = 9;
                initMonitor();
                closeMoreCutVideo();
            }
            viewMoreChannel(true);
        } else if (id == R.id.iv_monitor || id == R.id.iv_monitor_full) {// 音频采集操作
            if (Tools.isEmpty(open) || !open) {// 没有打开通道无法操作音频
                Toast.makeShort(mContext, R.string.no_video);
                return;
            }
            audioOperate();

        } else if (id == R.id.iv_full_cut_img) {// 截图
            if (Tools.isEmpty(open) || !open) {// 没有打开通道无法截图
                Toast.makeShort(mContext, R.string.no_video);
                return;
            }
            cutPhoto();
        } else if (id == R.id.iv_full_video) {// 录像
            if (Tools.isEmpty(open) || !open) {// 没有打开通道无法录像
                Toast.makeShort(mContext, R.string.no_video);
                return;
            }
            // A start within 10 s of the last start is ignored. When the selected channel is
            // recording, the same button stops it.
            if (isOpenVideo.length > channelCurSelected && !isOpenVideo[channelCurSelected]) {
                if (System.currentTimeMillis() - timeLastOperate < 10000) {// 10秒
                    return;
                }
                timeLastOperate = System.currentTimeMillis();
                startVideoImage();
            } else {
                stopVideoImage();
            }

        } else if (id == R.id.left_operate) {// 退出视频
            // Exit does not finish at once: closeStreamThread closes the streams and the close
            // broadcasts or its timer finish the activity.
            isExsit = true;
            progressShow = true;
            pd = Utils.loading(mContext,
                    getString(R.string.closing));
            closeStreamThread();
        }
    }

    /**
     * Audio state per channel; reallocated by initMonitor.
     */
    private boolean[] isOpenAudio = new boolean[channelTotal];
    /**
     * Set per channel when an audio start result is ok.
     */
    private boolean[] isAudioOperate = new boolean[channelTotal];
    ECEntity.Player entity = new ECEntity.Player();

    /**
     * Toggles audio on the selected channel. Opening starts the audio stream and decoder and
     * routes sound to the speakerphone; closing reverses all three.
     */
    public void audioOperate() {
        if (isOpenAudio.length > channelCurSelected && isOpenAudio[channelCurSelected]) {
            isOpenAudio[channelCurSelected] = false;
            DevicesManage.getInstance().closeAudioStream(DID, String.valueOf(channelCurSelected));
            DevicesManage.getInstance().closeAudioDecode(DID);
            audioManager.setSpeakerphoneOn(false);//切换为听筒播放
        } else {
            isOpenAudio[channelCurSelected] = true;
            entity.setChannel(String.valueOf(channelCurSelected));
            DevicesManage.getInstance()
                    .openAudioStream(DID, String.valueOf(channelCurSelected));
            DevicesManage.getInstance().openAudioDecode(DID);
            audioManager.setSpeakerphoneOn(true);//切换为扬声器播放
        }
    }

    /**
     * The result's channel falls back to the selected channel when absent. Any valid channel is
     * marked, but toast and icons change only when it is the one still selected.
     */
    private void openAudioResult(Intent arg1) {
        String result = arg1.getStringExtra("result");
        if ("ok".equals(result)) {
            int channel_str = channelCurSelected;
            String channelstr = arg1.getStringExtra("channel");
            if (!Tools.isEmpty(channelstr)) {
                channel_str = Integer.parseInt(channelstr);
            }
            if (channel_str >= 0 && channel_str < isAudioOperate.length) {
                isAudioOperate[channel_str] = true;
            }
            if (channelCurSelected != channel_str) {
                return;
            }
            Toast.makeShort(DeviceMoreActivity.this,
                    getString(R.string.open_audio_success));
            iv_monitor.setSelected(true);
            iv_monitor_full.setSelected(true);
        } else {
            Toast.makeShort(DeviceMoreActivity.this,
                    getString(R.string.open_audio_fail));
        }
    }

    /**
     * Like openAudioResult, but only the selected channel's icons are cleared; isAudioAuth and
     * isAudioOperate are left as they are.
     */
    private void closeAudioResult(Intent arg1) {
        String result = arg1.getStringExtra("result");
        if ("ok".equals(result)) {
            int channel_str = channelCurSelected;
            String channelstr = arg1.getStringExtra("channel");
            if (!Tools.isEmpty(channelstr)) {
                channel_str = Integer.parseInt(channelstr);
            }
            if (channelCurSelected != channel_str) {
                return;
            }
            Toast.makeShort(DeviceMoreActivity.this,
                    getString(R.string.close_audio_success));
            iv_monitor.setSelected(false);
            iv_monitor_full.setSelected(false);
        } else {
            Toast.makeShort(DeviceMoreActivity.this,
                    getString(R.string.close_audio_fail));
        }
    }

    // 全屏
    private void fullScreen() {
        // Hides the title, header, footer, pager and portrait playback bar, and lets the monitor
        // area fill the screen. In playback mode the full-screen timeline and time label are
        // shown.
        hideTitle();
        isFullScreen = true;
        ll_monitor_content.getLayoutParams().height = LinearLayout.LayoutParams.MATCH_PARENT;
        ll_monitor_header.setVisibility(View.GONE);
        ll_monitor_footer.setVisibility(View.GONE);
        vp_frag_container.setVisibility(View.GONE);
        ll_full_screen_operate.setVisibility(View.VISIBLE);
        iv_restore_screen.setVisibility(View.VISIBLE);
        ll_curtime_operation.setVisibility(View.GONE);
        rl_timelist_operation.setVisibility(View.GONE);
        ll_curtime_operation.setVisibility(View.GONE);
        rl_timelist_operation_full.setVisibility(viewType == 1 ? View.VISIBLE : View.GONE);
        tv_fullscreen_time.setVisibility(viewType == 1 ? View.VISIBLE : View.GONE);
        // MonitorView re-lays the cells for the current slot count and grid size.
        monitorView.fullScreenView(channelTotal, isFullScreen, screenType);
    }

    // 非全屏
    private void restoreScreen() {
        // Reverses fullScreen: the monitor area goes back to the device_img_h height, and the
        // portrait playback bar returns in playback mode.
        showTitle();
        isFullScreen = false;
        ll_monitor_header.setVisibility(View.GONE);
        ll_monitor_footer.setVisibility(View.VISIBLE);
        vp_frag_container.setVisibility(View.VISIBLE);
        ll_full_screen_operate.setVisibility(View.GONE);
        ll_cut_one_four_screen.setVisibility(View.GONE);
        iv_restore_screen.setVisibility(View.GONE);
        rl_timelist_operation_full.setVisibility(View.GONE);
        tv_fullscreen_time.setVisibility(View.GONE);
        rl_timelist_operation.setVisibility(viewType == 1 ? View.VISIBLE : View.GONE);
        ll_curtime_operation.setVisibility(viewType == 1 ? View.VISIBLE : View.GONE);
        ll_monitor_content.getLayoutParams().height = (int) (getResources().getDimension(R.dimen.device_img_h));
        monitorView.fullScreenView(channelTotal, isFullScreen, screenType);
    }

    //录像
    public boolean[] isOpenVideo = new boolean[channelTotal];
    /**
     * Recording flags per channel, reallocated by initMonitor. isOpenVideo means recording is
     * wanted; isStartVideo means an MP4 file is open and has received its first key frame.
     */
    public boolean[] isStartVideo = new boolean[channelTotal];
    /**
     * Runs the speed and timeout task scheduled in setUpView; cancelled in onDestroy.
     */
    private Timer timer = null;

    /**
     * Saves the selected channel's last YUV frame as a JPEG named by DID, time and channel, then
     * records the file in the database.
     */
    public void cutPhoto() {
        try {
            String path = ConstantsCore.SCREENSHOT_DIR;
            PublicFunction.createPath(path);
            String picName = DID + "_" + System.currentTimeMillis() + "_"
                    + channelCurSelected + ".jpg";
            // If no frame has arrived or deviceVO is null, the exception is caught and logged and
            // no success toast is shown.
            m_lastBmp[channelCurSelected] = Monitor.convertBitmap(m_lastYuv[channelCurSelected].getYuvDatas(),
                    m_lastYuv[channelCurSelected].getWidth(), m_lastYuv[channelCurSelected].getHeight());
            saveCutPicture(m_lastBmp[channelCurSelected], path,
                    picName);
            DBManager.addFileInfo(this, new FileVO(DID, path + picName, deviceVO.getDevType()));//文件写入数据库
            Toast.makeShort(this,
                    R.string.capture_success);
        } catch (Exception e) {
            Log.e(DeviceOperateMoreFragment.class.getSimpleName(), e.toString(), e);
        }
    }

    /**
     * Marks the selected channel as recording, starts the icon animations and asks DevicesManage
     * to record to a .prv file. MP4 data is also written by startVideoMp4 from the data callback
     * while the flag is set.
     */
    public void startVideoImage() {
        isOpenVideo[channelCurSelected] = true;
        iv_full_video.setImageResource(R.anim.fg_full_video_recode);
        animation = (AnimationDrawable) iv_full_video.getDrawable();
        animation.start();
        String file = ConstantsCore.SCREENSHOT_DIR + "/" + DID + "_" + System.currentTimeMillis() + ".prv";
        DevicesManage.getInstance().startRecord(DID, channelCurSelected, file, true, new OnMp4ConvertOver() {
            @Override
            public void onProgress(int progress) {

            }

            @Override
            public void onSuccess(String filePath) {

            }

            @Override
            public void onFail() {

            }
        });
        // The fragment's album icon is animated too, so both screens show recording.
        if (operateMoreFragment != null) {
            ImageView iv_album_video = (ImageView) operateMoreFragment.getView().findViewById(R.id.iv_album_video);
            iv_album_video.setImageResource(R.anim.fg_video_more_recode);
            AnimationDrawable animationDrawable = (AnimationDrawable) iv_album_video.getDrawable();
            animationDrawable.start();
        }
        Toast.makeShort(this,
                getString(R.string.recording));
    }

    public void stopVideoImage() {
        if (animation != null && animation.isRunning()) {
            animation.stop();
        }
        DevicesManage.getInstance().stopRecord(DID);
        iv_full_video.setImageResource(R.drawable.full_video);
        if (operateMoreFragment != null) {
            ImageView iv_album_video = (ImageView) operateMoreFragment.getView().findViewById(R.id.iv_album_video);
            AnimationDrawable animationDrawable = (AnimationDrawable) iv_album_video.getDrawable();
            if (animationDrawable != null && animationDrawable.isRunning()) {
                animationDrawable.stop();
            }
            iv_album_video.setImageResource(R.drawable.video_more_gray);
        }
        // Clearing the flag makes the next data callback for this channel call closeVideoMp4,
        // which closes the file.
        isOpenVideo[channelCurSelected] = false;
        Toast.makeShort(this,
                getString(R.string.cancel_video));
    }


    /**
     * Writes raw frames of one channel into an MP4 file that is opened lazily.
     */
    private void startVideoMp4(int channel, byte[] data, int len, int is_key,
                               int width, int height) {
        boolean bKeyFrame = is_key == 1 ? true : false;
        // Frames before the first key frame are dropped, so every file begins at a key frame.
        if (!isStartVideo[channel] && !bKeyFrame) {// 没有打开
            return;
        }
        // The first key frame creates a timestamped file such as "mov_<time>_Cam2.mp4" and
        // registers it in the database before any data is packed.
        if (!isStartVideo[channel]) {//创建新文件
            SimpleDateFormat mTmpFormat = new SimpleDateFormat(
                    "yyyy_MM_dd_HH_mm_ss_SSS");
            Date now = new Date();
            String timeStr = mTmpFormat.format(now);
            String path = Utils.getImageOrVideoPath(mContext, DID);
            PublicFunction.createPath(path);
            outFilepath = Utils.getImageOrVideoPath(mContext, DID) + "mov_"
                    + timeStr + "_Cam" + channel + ".mp4";
            // The mp4 writer is initialised with the width and height of that first frame.
            AppCameraShooting.mp4init(outFilepath, 1, width, height, 90000, 1);
            DBManager.addFileInfo(mContext, new FileVO(DID, outFilepath, deviceVO.getDevType()));//文件写入数据库
        }
        isStartVideo[channel] = true;
        Log.e(TAG, "nAVDataSize=" + len);
        AppCameraShooting.mp4packVideo(data, len, bKeyFrame ? 1 : 0);
    }


    /**
     * 追加写入文件
     */
    public void writeFile(Context context, String filePath, byte[] buff, int offset, int len) {
        // Opens the file in append mode for each call and closes it again; errors are printed and
        // dropped.
        try {
            FileOutputStream stream = new FileOutputStream(filePath, true);
            stream.write(buff, offset, len);
            stream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Closes the MP4 only if one was started for this channel, and clears the flag so the next
     * recording opens a new file.
     */
    private void closeVideoMp4(int channel) {
        if (isStartVideo.length > channel && isStartVideo[channel]) {
            AppCameraShooting.mp4close();
            isStartVideo[channel] = false;
        }
    }


    /**
     * Only logs the error type, code and text.
     */
    @Override
    public void updateAVInfo(String did, int eventtype, int err_type,
                             int err_no, String errinfo) {
        Log.e(TAG, "DID:" + did + ",codeInfo:" + err_type + ",errCode:"
                + err_no + ",strInfo:" + errinfo);
    }

    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
        isExsit = true;
        closeStreamThread();
    }

    @Override
    protected void onDestroy() {
        // Cancels the speed timer, unregisters the receiver if still registered, closes the
        // selected channel's MP4 and unregisters every AV listener registered in initMonitor.
        super.onDestroy();
        if (timer != null) {
            timer.cancel();
        }
        if (isRegFilter) {
            isRegFilter = false;
            mContext.unregisterReceiver(receiver);
        }
        // Only the selected channel's file is closed.
        if (isStartVideo.length > channelCurSelected && isStartVideo[channelCurSelected]) {
            closeVideoMp4(channelCurSelected);//关闭录像
        }
        DevicesManage.getInstance().unregAVListener(DID, 10000, this);
        for (int i = 0; i < channelTotal; i++) {
            Monitor player2 = (Monitor) monitorView.findView(MonitorView.MONITOR_ID, i);
            DevicesManage.getInstance().unregAVListener(DID, i, player2);
            player2.clearDraw();
        }
    }

    /**
     * Saves a bitmap as "<DID>_<chall>.jpg" in the screenshot folder, or "<DID>.jpg" when chall is
     * empty; a null bitmap saves nothing.
     */
    public void saveLastPicture(String chall, Bitmap bmp) {
        if (!Tools.isEmpty(chall)) {
            chall = "_" + chall;
        }
        String path = ConstantsCore.SCREENSHOT_DIR;
        PublicFunction.createPath(path);
        if (bmp != null)
            PublicFunction.saveImageToGallery(this, bmp,
                    path, DID + chall + ".jpg");
    }

    public void saveCutPicture(Bitmap bmp, String path, String name) {
        if (bmp != null)
            PublicFunction.saveImageToGallery(this, bmp,
                    path, name);
    }

    /**
     * Timer created by closeStreamThread; cancelled before finish.
     */
    private Timer timerClose;

    /**
     * Used on switching to a single cell: closes the other channels of the current page. With
     * channel 5 selected and 4 cells, channels 4, 6 and 7 are candidates.
     */
    private void addCloseChannel() {
        int start = channelCurSelected / screenType;
        for (int i = start * screenType; i < (start + 1) * screenType; i++) {
            if (i != channelCurSelected) {
                closeList.add(i);
            }

        }
        if (!closeList.isEmpty()) {
            List<Integer> list = new ArrayList<Integer>();
            for (Integer channel : closeList) {
                // Every candidate shows its spinner, even when not open, so a hidden cell does not
                // keep a stale frame.
                monitorView.findView(MonitorView.PROGRESSBAR_ID, channel).setVisibility(View.VISIBLE);
                Boolean open = openStreamMap.get(channel);
                // Only channels marked true are closed; mask devices get one request, others one
                // per channel.
                if (!Tools.isEmpty(open) && open) {
                    list.add(channel);
                }
            }
            if (!list.isEmpty()) {
                if (!Tools.isEmpty(deviceVO) && !Tools.isEmpty(deviceVO.getIsOpenMask()) && deviceVO.getIsOpenMask()) {
                    DevicesManage.getInstance().closeVideoStream(DID, getChannel(list));
                } else {
                    for (Integer channel : list) {
                        DevicesManage.getInstance().closeVideoStream(DID, String.valueOf(channel));
                    }
                }
            }
            closeList.clear();
        }
    }

    /**
     * Reverse of addCloseChannel on returning to the grid: reopens the page's other channels at
     * quality 0.
     */
    private void addOpenChanncel() {
        int start = channelCurSelected / screenType;
        for (int i = start * screenType; i < (start + 1) * screenType; i++) {
            if (i != channelCurSelected) {
                openList.add(i);
            }

        }
        if (!openList.isEmpty()) {
            List<Integer> list = new ArrayList<Integer>();
            for (Integer channel : openList) {
                Boolean open = openStreamMap.get(channel);
                // Only channels explicitly marked false are reopened; channels without a key are
                // skipped.
                if (!Tools.isEmpty(open) && !open) {
                    list.add(channel);
                }
            }

            String quality = String.valueOf(0);
            if (!Tools.isEmpty(deviceVO) && !Tools.isEmpty(deviceVO.getIsOpenMask()) && deviceVO.getIsOpenMask()) {
                new Thread(new StartVideo(DID, getChannel(list),
                        quality)).start();
            } else {
                for (Integer channel : list) {
                    new Thread(new StartVideo(DID, String.valueOf(channel),
                            quality)).start();
                }
            }
            openList.clear();
        }
    }

    /**
     * Sends the current time to mSpeedHandler so the connect-timeout check runs on the thread that
     * owns the views.
     */
    private void connectInfo() {
        Message msg = mSpeedHandler.obtainMessage();
        msg.what = 101;
        msg.obj = System.currentTimeMillis();
        mSpeedHandler.sendMessage(msg);
    }

    /**
     * Runs on the Timer thread every 2 s. It counts seekTimeout down to 0 and queues the speed and
     * timeout messages instead of touching views directly.
     */
    TimerTask task = new TimerTask() {
        @Override
        public void run() {
            if (seekTimeout > 0) {
                seekTimeout--;
            }
            showNetSpeed();
            connectInfo();
        }
    };
    /**
     * Created with the activity, so its messages run on the main thread.
     */
    public Handler mSpeedHandler = new Handler(new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                // Writes "Cam<n>-<rate>" into the channel's text view. A missing view throws
                // inside the try and is ignored.
                case 100:
                    try {
                        int channel = msg.arg1;
                        String netspeed = msg.obj.toString();
                        TextView tv_speed = (TextView) monitorView.findView(MonitorView.TEXT_ID, channel);
                        tv_speed.setText("Cam" + (channel + 1) + "-" + netspeed);
                    } catch (Exception e) {
                    }
                    break;

                case 101:
                    if (connect_timelong > 0) {
                        long timenow = (Long) msg.obj;
                        // The check runs once, 10 s or more after connect_timelong, which is then
                        // set to 0. Every channel of the current page still false gets the
                        // "connect failed" header and loses its spinner.
                        if ((timenow - connect_timelong) >= 1000 * 10) {
                            connect_timelong = 0;
                            Set<Map.Entry<Integer, Boolean>> set = openStreamMap.entrySet();
                            int start = channelCurSelected / screenType;
                            for (Map.Entry<Integer, Boolean> e : set) {
                                Integer key = e.getKey();
                                if (key >= start * screenType && key < (start + 1) * screenType) {
                                    Boolean open = e.getValue();
                                    if (!open) {
                                        TextView textView = (TextView) monitorView.findView(MonitorView.HEADER_ID, key);
                                        textView.setText(getString(R.string.connect_failed));
                                        textView.setVisibility(View.VISIBLE);
                                        monitorView.findView(MonitorView.PROGRESSBAR_ID, key).setVisibility(View.GONE);
                                    }
                                }
                            }
                        }
                    }
                    break;
            }
            // Returning false lets the message fall through to Handler.handleMessage, which does
            // nothing for this anonymous handler.
            return false;
        }
    });
    private long connect_timelong = 0;
    ProgressDialog loading;
    LinearLayout ll_pass;
    /**
     * Days with recordings, as "yyyy-MM-dd" strings, filled from the month broadcast.
     */
    private ArrayList<String> recordDays = new ArrayList<String>();
    /**
     * Record segments of the chosen day in order; the first start and the last end bound playback
     * and seek checks.
     */
    private ArrayList<RecordListVO> recordList = new ArrayList<RecordListVO>();

    // 获取多屏信息
    private void showNetSpeed() {
        // Reads each monitor's codeRate, sends it for display and resets it to 0, so each message
        // shows what arrived since the previous tick.
        for (int i = 0; i < monitors.size(); i++) {
            Monitor monitor = monitors.get(i);
            Boolean open = openStreamMap.get(i);
            Message msg = new Message();
            msg.what = 100;
            msg.obj = monitor.codeRate + " KB/s";
            msg.arg1 = i;
            mSpeedHandler.sendMessage(msg);
            monitor.codeRate = 0;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Applies the full-screen or portrait layout, then queues a re-measure of the monitor
        // area.
        super.onConfigurationChanged(newConfig);
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            fullScreen(); // 横屏
        } else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            restoreScreen(); // 竖屏
        }
        mHandler.sendEmptyMessage(RIGHT_SLIP);
    }

    /**
     * The listener only logs orientation changes; rotation itself is handled in
     * onConfigurationChanged.
     */
    public void initOrientationCallback() {
        /*触发旋转事件*/
        mOrientationListener = new OrientationEventListener(this,
                SensorManager.SENSOR_DELAY_NORMAL) {
            @Override
            public void onOrientationChanged(int rotation) {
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

    private void vSetWindow(Boolean isLandscape) {
        updateScreenOrientation(isLandscape);
    }

    PopupWindow popWindow;
    TextView video_mode_hd, video_mode_sd, video_mode_ld;

    /**
     * Builds the three-option quality popup once; all options route their clicks to onClick.
     */
    void initPopWindow() {
        // 获取弹窗布局视图
        View popView = LayoutInflater.from(mContext).inflate(R.layout.popwindow_monitor_videocontrol, null, false);
        // 创建PopupWindow实例
        popWindow = new PopupWindow(popView);
        // 设置背景和动画
        popWindow.setBackgroundDrawable(new PaintDrawable(Color.TRANSPARENT));
        popWindow.setAnimationStyle(R.style.popdown_up);// 动画

        video_mode_hd = (TextView) popView.findViewById(R.id.tx_video_model_hd);
        video_mode_sd = (TextView) popView.findViewById(R.id.tx_video_model_sd);
        video_mode_ld = (TextView) popView.findViewById(R.id.tx_video_model_ld);
        popView.findViewById(R.id.v_model_ld_line).setVisibility(View.VISIBLE);
        video_mode_ld.setVisibility(View.VISIBLE);
        video_mode_hd.setOnClickListener(this);
        video_mode_sd.setOnClickListener(this);
        video_mode_ld.setOnClickListener(this);
    }

    void showPopWindow(View view, int locX, int locy) {
        int xWidth = view.getMeasuredWidth();
        int yWidth = view.getMeasuredHeight();
        // Sizes the popup from the button and places it above it. A 120x40 button gives a 180x120
        // popup shown 120 px above the button's top.
        popWindow.setWidth(xWidth * 3 / 2);
        popWindow.setHeight(yWidth * 3);
        popWindow.showAtLocation(view, Gravity.NO_GRAVITY, locX, locy - popWindow.getHeight());
        popWindow.setFocusable(true);
        popWindow.setOutsideTouchable(true);
        popWindow.update();
    }

    /**
     * Highlights the option matching the selected channel's code and sets the button text: 6 high,
     * 1 standard, any other value smooth. The popup is then dismissed.
     */
    public void updateVideoModeText() {
        int text = R.string.video_mode_sd;
        int _hTextcolor = R.color.text_color_white;
        int _sTextcolor = R.color.text_color_white;
        int _lTextcolor = R.color.radar_blue;
        if (6 == quality[channelCurSelected]) {
            text = R.string.video_mode_hd;
            _hTextcolor = R.color.radar_blue;
            _sTextcolor = R.color.text_color_white;
            _lTextcolor = R.color.text_color_white;
        } else if (1 == quality[channelCurSelected]) {
            text = R.string.video_mode_sd;
            _hTextcolor = R.color.text_color_white;
            _sTextcolor = R.color.radar_blue;
            _lTextcolor = R.color.text_color_white;
        } else {
            text = R.string.video_mode_ld;
            _hTextcolor = R.color.text_color_white;
            _sTextcolor = R.color.text_color_white;
            _lTextcolor = R.color.radar_blue;
        }
        video_mode_hd.setTextColor(mContext.getResources().getColor(_hTextcolor));
        video_mode_sd.setTextColor(mContext.getResources().getColor(_sTextcolor));
        video_mode_ld.setTextColor(mContext.getResources().getColor(_lTextcolor));
        btnLVideoControl.setText(text);
        if (popWindow != null && popWindow.isShowing()) {
            popWindow.dismiss();
            Log.i("dxspopwindow", "popwindow消失");
        }
    }

    /**
     * @param quality 图像质量（1表示标清，5表示流畅，6表示高清）
     * @param channel 当前通道号
     */
    public void setDeviceImageQuality(int quality, int channel) {
        // With a cached ImageQualityVO the new quality is written into it and sent as JSON, with
        // "result" removed and "channel" added; otherwise only the bare code is sent. The spinner
        // shows until frames arrive.
        String qualityStr = String.valueOf(quality);
        if (imageQuality != null) {
            ImageQualityVO.VideoVO videoVO = imageQuality.getVideo();
            videoVO.setQuality(qualityStr);
            imageQuality.setVideo(videoVO);
            qualityStr = FieldUtils.convertObject(imageQuality);
            try {
                JSONObject jb = new JSONObject(qualityStr);
                jb.remove("result");
                jb.accumulate("channel", String.valueOf(channel));
                qualityStr = jb.toString();
            } catch (Exception e) {
                Log.e("DeviceOperat", e.toString(), e);
            }
        }
        currentProgressShow();
        DevicesManage.getInstance().setDeviceImageQuality(DID, channel, qualityStr);
    }

    public void currentProgressShow() {
        monitorView.findView(MonitorView.PROGRESSBAR_ID, channelCurSelected).setVisibility(View.VISIBLE);
    }

    int mHeight;
    int mWidth;

    /**
     * 设置显示布局宽高
     *
     * @param isLandscape true 横屏 ，false 竖屏
     */
    public void updateScreenOrientation(Boolean isLandscape) {
        setWindow(isLandscape);
    }

    /**
     * RIGHT_SLIP moves to the previous channel or page and LEFT_SLIP to the next; mHandler also
     * uses RIGHT_SLIP as its re-measure message.
     */
    static final int LEFT_SLIP = 1;//右滑
    static final int RIGHT_SLIP = 0;//左滑

    int btWidth;
    int btHeight;

    /**
     * Sizes the monitor area from the display minus the status bar. In landscape it uses the full
     * width and height.
     */
    private void setWindow(Boolean isLandscape) {
        DisplayMetrics dm = new DisplayMetrics();
        DisplayMetrics dm2 = new DisplayMetrics();
        dm2 = this.getResources().getDisplayMetrics();

        mWidth = dm2.widthPixels;
        mHeight = dm2.heightPixels - getStateBar();

        Log.e("my", "xWidth:" + mWidth + " xHeight:" + mHeight);
        if (!isLandscape) {
            // In portrait the width-to-height ratio is compared with 1365/1024, about 1.33. For
            // 1080x1857 the value is 1080*1024/1857 = 595, so the height becomes device_img_h;
            // above the limit the width becomes MATCH_PARENT.
            if ((mWidth * 1024 / mHeight) > 1365) {
                mWidth = LinearLayout.LayoutParams.MATCH_PARENT;//宽度自适应
            } else {
                mHeight = (int) (getResources().getDimension(R.dimen.device_img_h));
            }
        }
        LinearLayout.LayoutParams p = (LinearLayout.LayoutParams) ll_monitor_content.getLayoutParams();
        p.width = mWidth;
        p.height = mHeight;
        ll_monitor_content.setLayoutParams(p);
    }

    /**
     * 获取状态栏高度
     */
    private int getStateBar() {
        // Returns 0 when the system has no status_bar_height dimension.
        int result = 0;
        int resourceId = getResources().getIdentifier("status_bar_height",
                "dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    /**
     * RIGHT_SLIP re-measures the monitor area for the current orientation; 100 writes a text into
     * both speed labels.
     */
    Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case RIGHT_SLIP:
                    boolean isLandscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
                    vSetWindow(isLandscape);
                    break;
                case 100:
                    text_full_net_speed.setText(msg.obj.toString());
                    text_net_speed.setText(msg.obj.toString());
                    break;
            }
            return true;
        }
    });
    private GestureDetector.SimpleOnGestureListener onGestureListener = new GestureDetector.SimpleOnGestureListener() {

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            Monitor player = (Monitor) monitorView.findView(MonitorView.MONITOR_ID, channelCurSelected);
            // Flings are ignored while recording and in playback, where one channel stays fixed.
            if (isOpenVideo.length > channelCurSelected && isOpenVideo[channelCurSelected]) {// 录像中无法切换
                Toast.makeShort(mContext,
                        getString(R.string.videoing_cut_channel));
                return true;
            }
            if (viewType == 1) {
                return true;
            }
            // A horizontal move over 20 px counts. A positive move gives RIGHT_SLIP (previous), a
            // negative one LEFT_SLIP (next); channelType 0 means single view, so a single channel
            // is changed, else a page.
            float disX = e2.getX() - e1.getX();
            if (disX > 20) {// 左滑
                if (channelType == 0) {// 单屏
                    doSingleResult(RIGHT_SLIP);
                } else {// 多屏切换
                    doMoreResult(RIGHT_SLIP);
                }
            } else if (disX < -20) {// 右滑
                if (channelType == 0) {// 单屏
                    doSingleResult(LEFT_SLIP);
                } else {// 多屏切换
                    doMoreResult(LEFT_SLIP);
                }
            }
            return true;
        }

        // Double tap highlights the selected cell and toggles between single view and grid, except
        // in playback.
        @Override
        public boolean onDoubleTap(MotionEvent e) {// 双击
            if (viewType == 1) {
                return true;
            }
            cutMonitor(channelCurSelected);
            if (channelType == 0) {
                viewMoreChannel(false);
            } else {
                viewOneChannel(false);
            }
            return true;
        }

        // In full screen a tap toggles the control bar, unless this tap has just changed the
        // channel; that case only clears lastChannel.
        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            if (isFullScreen) {// 全屏单击显示隐藏全屏操作按钮
                int isShow = ll_full_screen_operate.getVisibility();
                if (!lastChannel) {
                    Log.e(TAG, "lastChannel2=" + true);
                    if (isShow == View.GONE) {
                        ll_full_screen_operate.setVisibility(View.VISIBLE);
                        iv_restore_screen.setVisibility(View.VISIBLE);
                    } else {
                        ll_full_screen_operate.setVisibility(View.GONE);
                        iv_restore_screen.setVisibility(View.GONE);
                    }
                } else {
                    lastChannel = false;
                }
            }

            return true;
        }

        // A confirmed single tap only highlights the selected cell.
        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            cutMonitor(channelCurSelected);
            return true;
        }
    };

    /**
     * Shows only the selected channel, sets channelType to 0 as the single-view marker, labels
     * "channel/total" and closes the page's other streams.
     */
    private void viewOneChannel(boolean isAdd) {
        channelType = 0;
        monitorView.viewSingle(channelCurSelected, channelTotal, isAdd, screenType);
        tv_current_channel.setText((channelCurSelected + 1) + "/" + channelTotal);
        if (operateMoreFragment != null) {
            operateMoreFragment.setCurrentChannel((channelCurSelected + 1) + "/" + channelTotal);
        }
        addCloseChannel();
        tv_current_channel.setText((channelCurSelected + 1) + "/" + channelTotal);
        if (operateMoreFragment != null) {
            operateMoreFragment.setCurrentChannel((channelCurSelected + 1) + "/" + channelTotal);
        }
        // The one/four/nine switcher appears only in full screen.
        if (isFullScreen) {
            ll_cut_one_four_screen.setVisibility(View.VISIBLE);
        } else {
            ll_cut_one_four_screen.setVisibility(View.GONE);
        }
        iv_four_channel.setSelected(false);
        iv_four_channel_screen.setSelected(false);
        iv_nine_channel.setSelected(false);
        iv_nine_channel_screen.setSelected(false);
        iv_one_channel.setSelected(true);
        iv_one_channel_screen.setSelected(true);
    }

    /**
     * Returns to the grid: sets the icons for 4 or 9, restores channelType as the page count,
     * shows the page and reopens its other channels.
     */
    private void viewMoreChannel(boolean isAdd) {
        iv_one_channel.setSelected(false);
        iv_one_channel_screen.setSelected(false);
        ll_cut_one_four_screen.setVisibility(View.GONE);
        if (9 == screenType) {
            iv_four_channel.setSelected(false);
            iv_four_channel_screen.setSelected(false);
            iv_nine_channel.setSelected(true);
            iv_nine_channel_screen.setSelected(true);
        } else {
            iv_four_channel.setSelected(true);
            iv_four_channel_screen.setSelected(true);
            iv_nine_channel.setSelected(false);
            iv_nine_channel_screen.setSelected(false);
        }
        channelType = channelTotal / screenType;
        monitorView.viewMore(channelCurSelected, channelTotal, isAdd, screenType);
        addOpenChanncel();
        int current = channelCurSelected / screenType;
        tv_current_channel.setText((current + 1) + "/" + channelType);
        if (operateMoreFragment != null) {
            operateMoreFragment.setCurrentChannel((current + 1) + "/" + channelType);
        }
    }

    /**
     * Highlights the cell and passes the selection on to both fragments; the quality info is only
     * refreshed while the operation fragment is visible.
     */
    public void cutMonitor(int channelSelect) {
        monitorView.isSelectedChannel(channelSelect, screenType);
        if (operateMoreFragment != null && operateMoreFragment.isVisible()) {
            operateMoreFragment.getQualityInfo();
        }
        if (controlMoreFragment != null) {
            controlMoreFragment.setCurrentChannel(String.valueOf(channelSelect));
        }
    }

    /**
     * Steps the single view one channel. Past either end the index is clamped back and nothing
     * changes.
     */
    public void doSingleResult(int type) {
        switch (type) {
            case RIGHT_SLIP:
                channelCurSelected -= 1;
                if (channelCurSelected < 0) {
                    channelCurSelected = 0;
                    return;
                } else {
                    // Stepping back onto the last cell of the previous page crosses a page, so all
                    // streams are closed and that page is opened; with 4 cells, going from 4 to 3
                    // gives (3+1)%4 = 0. Otherwise only the new channel is opened at quality 0.
                    if ((channelCurSelected + 1) % screenType == 0) {
                        closeMoreCutVideo();
                    } else {
                        String quality = String.valueOf(0);
                        DevicesManage.getInstance()
                                .openVideoStream(DID,
                                        String.valueOf(channelCurSelected),
                                        quality, null);
                    }
                    cutMonitor(channelCurSelected);
                    viewOneChannel(true);
                }
                break;
            case LEFT_SLIP:
                channelCurSelected += 1;
                if (channelCurSelected >= channelTotal) {
                    channelCurSelected = channelTotal - 1;
                    return;
                } else {
                    // Going forward onto a page's first cell crosses a page, as from 3 to 4 with 4
                    // cells.
                    if (channelCurSelected % screenType == 0) {
                        closeMoreCutVideo();
                    } else {
                        String quality = String.valueOf(0);
                        DevicesManage.getInstance()
                                .openVideoStream(DID,
                                        String.valueOf(channelCurSelected),
                                        quality, null);
                    }
                    cutMonitor(channelCurSelected);
                    viewOneChannel(true);
                }
                break;
        }
    }

    /**
     * Moves one page and selects that page's first channel. With channel 5 and 4 cells, going back
     * gives page 0 and channel 0; at the first or last page nothing happens.
     */
    public void doMoreResult(int type) {
        switch (type) {
            case RIGHT_SLIP:
                int chanel_r = channelCurSelected / screenType - 1;
                if (chanel_r >= 0) {
                    channelCurSelected = chanel_r * screenType;
                    cutMonitor(channelCurSelected);
                    monitorView.viewMore(channelCurSelected, channelTotal, true, screenType);
                    closeMoreCutVideo();
                } else {
                    return;
                }
                break;
            case LEFT_SLIP:
                int chanel_l = channelCurSelected / screenType + 1;
                if (chanel_l < channelType) {
                    channelCurSelected = chanel_l * screenType;
                    cutMonitor(channelCurSelected);
                    monitorView.viewMore(channelCurSelected, channelTotal, true, screenType);
                    closeMoreCutVideo();
                } else {
                    return;
                }
                break;
        }
    }

    /**
     * Closes every channel marked true one by one, whatever the device's mask setting; used when
     * entering playback.
     */
    public void closeAllStream() {
        Set<Map.Entry<Integer, Boolean>> set = openStreamMap.entrySet();
        for (Map.Entry<Integer, Boolean> e : set) {
            Integer key = e.getKey();
            Boolean val = e.getValue();
            if (val) {
                DevicesManage.getInstance().closeVideoStream(DID, key.toString());
            }
        }
    }

    /**
     * Closes every open channel below channelTotal, as one mask request or one per channel, then
     * opens the current page with openMoreVideo.
     */
    public void closeMoreCutVideo() {
        List<Integer> list = new ArrayList<Integer>();
        Set<Map.Entry<Integer, Boolean>> set = openStreamMap.entrySet();
        if (deviceVO != null && deviceVO.getIsOpenMask() != null && deviceVO.getIsOpenMask()) {
            for (Map.Entry<Integer, Boolean> e : set) {
                Integer key = e.getKey();
                Boolean val = e.getValue();
                if (key < channelTotal && val) {
                    list.add(key);
                }
            }
            DevicesManage.getInstance()
                    .closeVideoStream(DID,
                            getChannel(list));
            openMoreVideo();
        } else {
            for (Map.Entry<Integer, Boolean> e : set) {
                Integer key = e.getKey();
                Boolean val = e.getValue();
                if (key < channelTotal && val) {
                    DevicesManage.getInstance()
                            .closeVideoStream(DID,
                                    key.toString());
                }
            }
            openMoreVideo();
        }
    }

    /**
     * The first bitmap of a pending channel marks it open; view changes are posted to mHandler so
     * they run on the main thread.
     */
    @Override
    public void updateMoreVFrame(String did, int ch, Bitmap bmp) {
        Boolean open = openStreamMap.get(ch);
        if (!Tools.isEmpty(open) && !open) {
            openStreamMap.put(ch, true);
        }
        mHandler.post(new UpadteNvrUI(ch, bmp));
    }

    /**
     * Raw data goes into the MP4 while the channel is recording; otherwise closeVideoMp4 ends a
     * file left open.
     */
    @Override
    public void updateMoreDataAVInfo(String did, int nChannel, byte[] nAVDataBuff, int nAVDataSize, int is_key_i, int nVideo_Width, int nVideo_Height, int gpsValid, int year) {
        if (isOpenVideo.length > nChannel && isOpenVideo[nChannel]) {
            startVideoMp4(nChannel, nAVDataBuff, nAVDataSize, is_key_i, nVideo_Width, nVideo_Height);
        } else {
            closeVideoMp4(nChannel);
        }
    }

    /**
     * Same open marking as updateMoreVFrame; the YUV frame is kept for snapshots and the exit
     * picture.
     */
    @Override
    public void updateMoreYUVFrame(String did, int channel, byte[] yuv_buf, int width, int height, int frame_index, String str_param) {
        Boolean open = openStreamMap.get(channel);
        if (!Tools.isEmpty(open) && !open) {// 第一帧的时候标示通道已经打开
            openStreamMap.put(channel, true);
        }
        mHandler.post(new UpadteYUVNvrUI(channel, new YuvVO(yuv_buf, width, height)));

    }

    /**
     * Runs on the main thread: stores the bitmap and hides the cell's header and spinner.
     */
    class UpadteNvrUI implements Runnable {

        private int channel;
        private Bitmap bitmap;

        public UpadteNvrUI(int channel, Bitmap bitmap) {
            this.channel = channel;
            this.bitmap = bitmap;
        }

        @Override
        public void run() {
            m_lastBmp[channel] = bitmap;
            View imageView = monitorView.findView(
                    MonitorView.HEADER_ID, channel);
            View tvView = monitorView.findView(MonitorView.PROGRESSBAR_ID, channel);
            imageView.setVisibility(View.GONE);
            tvView.setVisibility(View.GONE);
        }

    }

    /**
     * Runs on the main thread: caches the YUV frame when the index fits the array, then hides the
     * header and spinner.
     */
    class UpadteYUVNvrUI implements Runnable {

        private int channel;
        private YuvVO yuvVO;
        private int width;
        private int height;

        public UpadteYUVNvrUI(int channel, YuvVO yuvVO) {
            this.channel = channel;
            this.yuvVO = yuvVO;
        }

        @Override
        public void run() {
            if (m_lastYuv.length > channel) {
                m_lastYuv[channel] = yuvVO;
            }
            // Any frame counts as a running stream, which the playback seek branch reads.
            isOpenStream = true;
            View imageView = monitorView.findView(
                    MonitorView.HEADER_ID, channel);
            View tvView = monitorView.findView(MonitorView.PROGRESSBAR_ID, channel);
            if (tvView != null) {
                imageView.setVisibility(View.GONE);
                tvView.setVisibility(View.GONE);
            }
        }

    }


    /**
     * Ticks left before closeStreamThread gives up. With 1, the first tick sends the close request
     * and the second, 1 s later, finishes.
     */
    private int longest = 1;

    /**
     * Starts the exit timer, which runs at once and then every second. The activity ends either
     * here after the last tick or earlier, when a close broadcast leaves no channel open.
     */
    private void closeStreamThread() {
        timerClose = new Timer("more_close_stream_operate");
        timerClose.schedule(new TimerTask() {
            @Override
            public void run() {
                // Once the ticks are used up, the activity finishes whether or not all close
                // answers have come.
                if (longest-- <= 0) {
                    if (progressShow) {
                        progressShow = false;
                        pd.dismiss();
                    }
                    timerClose.cancel();
                    finish();
                    return;
                }
                Set<Map.Entry<Integer, Boolean>> set = openStreamMap.entrySet();
                List<Integer> list = new ArrayList<Integer>();
                for (Map.Entry<Integer, Boolean> e : set) {
                    Integer key = e.getKey();
                    Boolean open = e.getValue();
                    // Streams still marked open are closed together in one "mask" request. A
                    // channel whose view from key 16000 is hidden and that has a YUV frame first
                    // has that last frame saved as a picture.
                    if (open) {
                        View tvView = monitorView.findView(MonitorView.PROGRESSBAR_ID, key);
                        if (tvView != null && tvView.getVisibility() == View.GONE && m_lastYuv[key] != null) {
                            m_lastBmp[key] = Monitor.convertBitmap(m_lastYuv[key].getYuvDatas(), m_lastYuv[key].getWidth(), m_lastYuv[key].getHeight());
                            saveLastPicture(String.valueOf(key), m_lastBmp[key]);
                        }
                        list.add(key);
                    }
                }
                // Sent even when no channel is open, as an all-zero mask.
                DevicesManage.getInstance().closeVideoStream(DID, getChannel(list));
            }
        }, 0, 1000);
    }

    // 设置布局显示
    public void operateLivePlayback(int type) {
        // Switches between live (0) and playback (any other value). The loading dialog shows until
        // a broadcast or record callback dismisses it.
        progressShow = true;
        pd = Utils.loading(mContext,
                getString(R.string.data_loading));
        monitorView.findView(MonitorView.PROGRESSBAR_ID, channelCurSelected).setVisibility(View.VISIBLE);
        // Going live closes playback and reopens the current page in the grid.
        if (type == 0) {// 直播
            viewType = 0;
            viewMoreChannel(false);
            DevicesManage.getInstance().playbackClose(DID, channelCurSelected);
            openMoreVideo();
        } else {// 回放
            viewType = 1;
            viewOneChannel(false);
            // Playback shows one channel, closes all live streams, clears record data and resets
            // the date to today at midnight.
            closeAllStream();
            recordDays.clear();
            recordList.clear();
            Date dNow = new Date();
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(dNow);
            iPlaybackYear = calendar.get(Calendar.YEAR);
            iPlaybackMonth = calendar.get(Calendar.MONTH) + 1;
            iPlaybackDay = calendar.get(Calendar.DAY_OF_MONTH);
            iPlaybackHour = 0;
            iPlaybackMinute = 0;
            iPlaybackSecond = 0;
            // The day query runs one second later.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    openPlaybackByDay();
                }
            }, 1000);
        }
        showLivePlayback(viewType);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The first back press is consumed and starts the exit sequence; repeats go to the default
        // handling.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
            isExsit = true;
            progressShow = true;
            pd = Utils.loading(mContext,
                    getString(R.string.closing));
            closeStreamThread();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onChangeCurrentMonth(int year, int month) {
        // The month's answer arrives through the receiver, which dismisses the dialog and
        // refreshes the calendar.
        progressShow = true;
        pd = Utils.loading(mContext,
                getString(R.string.data_loading));
        openPlaybackByMonth(year, month);
    }

    @Override
    public void onSelectDay(int year, int month, int day) {
        selectDay(year, month, day, 0, 0, 0);
    }

    @Override
    public void onSelectTime(int year, int month, int day, int hour, int minute, int second) {
        selectDay(year, month, day, hour, minute, second);

    }

    /**
     * Only days in recordDays are accepted; otherwise a toast says there is no data. An accepted
     * day closes playback, resets the clock to 00:00:00 and queries that day's records.
     */
    private void selectDay(int year, int month, int day, int hour, int minute, int second) {
        String day_tmp = String.format("%04d-%02d-%02d", year, month, day);
        if (recordDays.contains(day_tmp)) {
            currentDay = 0;
            iPlaybackYear = year;
            iPlaybackMonth = month;
            iPlaybackDay = day;
            iPlaybackHour = 0;
            iPlaybackMinute = 0;
            iPlaybackSecond = 0;
            if (dialogSelectCalendar != null) {
                dialogSelectCalendar.dismiss();
            }
            progressShow = true;
            pd = Utils.loading(mContext,
                    getString(R.string.data_loading));
            DevicesManage.getInstance().playbackClose(DID, channelCurSelected);
            DevicesManage.getInstance().getRecordInfoByDay(DID, channelCurSelected, Integer.parseInt(deviceVO.getChannelCount()),
                    "all", String.valueOf(iPlaybackYear),
                    String.valueOf(iPlaybackMonth),
                    String.valueOf(iPlaybackDay), new DevRetCallback.GetRecordInfoByDayListener() {
                        @Override
                        public void onSuccess(List<RecordListVO> listRecord) {
                            recordList.clear();
                            recordList.addAll(listRecord);
                            // false keeps midnight as the shown start instead of moving the clock
                            // to the first record.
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
            Toast.makeShort(mContext,
                    getString(R.string.no_playback_data));
        }
    }

    /**
     * Dragging only updates the time labels; seekTimeout = 3 keeps frame timestamps from
     * overwriting them for about three timer ticks.
     */
    @Override
    public void onScrollTimeView(int hour, int minute, int second) {
        currentDay = 0;
        seekTimeout = 3;
        iPlaybackHour = hour;
        iPlaybackMinute = minute;
        iPlaybackSecond = second;
        String time = String.format("%04d-%02d-%02d %02d:%02d:%02d", iPlaybackYear, iPlaybackMonth, iPlaybackDay,
                iPlaybackHour, iPlaybackMinute, iPlaybackSecond);
        tv_playback_time.setText(time);
        tv_fullscreen_time.setText(time);
    }

    /**
     * Releasing the timeline seeks there. The time becomes seconds of the day for the timelines,
     * so 13:05:09 gives 13*3600+5*60+9 = 47109.
     */
    @Override
    public void onPositionTimeView(int hour, int minute, int second) {
        currentDay = 0;
        seekTimeout = 3;
        iPlaybackHour = hour;
        iPlaybackMinute = minute;
        iPlaybackSecond = second;
        timeLineView.setStartTime(0, iPlaybackHour * 3600 + iPlaybackMinute * 60 + iPlaybackSecond);
        timeLineView_full.setStartTime(0, iPlaybackHour * 3600 + iPlaybackMinute * 60 + iPlaybackSecond);
        String time = String.format("%04d-%02d-%02d %02d:%02d:%02d", iPlaybackYear, iPlaybackMonth, iPlaybackDay,
                iPlaybackHour, iPlaybackMinute, iPlaybackSecond);
        tv_playback_time.setText(time);
        tv_fullscreen_time.setText(time);
        // The seek string uses "yyyyMMdd HH:mm:ss", the format the seek branch parses.
        m_seekTime = String.format("%04d%02d%02d %02d:%02d:%02d", iPlaybackYear, iPlaybackMonth, iPlaybackDay,
                iPlaybackHour, iPlaybackMinute, iPlaybackSecond);
        DevicesManage.getInstance().playbackSeek(DID, m_seekTime);
    }

    /**
     * Touching the timeline starts the same suppression window.
     */
    @Override
    public void onDownTimeView() {
        seekTimeout = 3;
    }

    private long lastTotalRxBytes = 0;
    private long lastTimeStamp = 0;

    private long getTotalRxBytes() {
        // Returns 0 when per-app traffic stats are unsupported; otherwise the device's total
        // received bytes in KB.
        return TrafficStats.getUidRxBytes(getApplicationInfo().uid) == TrafficStats.UNSUPPORTED ? 0
                : (TrafficStats.getTotalRxBytes() / 1024);
    }


    private LinearLayout ll_curtime_operation;
    private RelativeLayout rl_timelist_operation;
    private RelativeLayout rl_timelist_operation_full;
    TextView tv_fullscreen_time;
    TextView tv_playback_time;
    TimeView timeLineView;// 时间轴
    TimeView timeLineView_full;// 时间轴

    /**
     * 1 shows the portrait playback bar and hides the fragment's channel bar; any other value
     * hides both timelines and shows the channel bar.
     */
    private void showLivePlayback(int visible2) {
        if (visible2 == 1) {
            rl_timelist_operation.setVisibility(View.VISIBLE);
            ll_curtime_operation.setVisibility(View.VISIBLE);
            rl_timelist_operation_full.setVisibility(View.GONE);
            tv_fullscreen_time.setVisibility(View.GONE);
            if (operateMoreFragment != null && operateMoreFragment.ll_channel_cut != null)
                operateMoreFragment.ll_channel_cut.setVisibility(View.GONE);
        } else {
            rl_timelist_operation.setVisibility(View.GONE);
            rl_timelist_operation_full.setVisibility(View.GONE);
            tv_fullscreen_time.setVisibility(View.GONE);
            ll_curtime_operation.setVisibility(View.GONE);
            if (operateMoreFragment != null && operateMoreFragment.ll_channel_cut != null)
                operateMoreFragment.ll_channel_cut.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Binds the playback views; both timelines report to this activity, the full-screen one drawn
     * in white.
     */
    private void initPlaybackView() {
        ll_curtime_operation = (LinearLayout) findViewById(R.id.ll_curtime_operation);
        rl_timelist_operation = (RelativeLayout) findViewById(R.id.rl_timelist_operation);
        rl_timelist_operation_full = (RelativeLayout) findViewById(R.id.rl_timelist_operation_full);
        tv_fullscreen_time = (TextView) findViewById(R.id.tv_fullscreen_time);
        tv_playback_time = (TextView) findViewById(R.id.tv_playback_time);
        timeLineView = (TimeView) findViewById(R.id.timeLineView);
        timeLineView_full = (TimeView) findViewById(R.id.timeLineView_full);
        timeLineView.setTimeViewInterface(this);
        timeLineView_full.setTimeViewInterface(this, getResources().getColor(R.color.white));
        tv_playback_time.setOnClickListener(this);
    }
    // 回放变量
    public int iPlaybackYear, iPlaybackMonth, iPlaybackDay, iPlaybackHour, iPlaybackMinute, iPlaybackSecond;
    private String startTime, endTime, m_seekTime;
    public int opt_year, opt_month;
    /**
     * -1 when the frame date is one day away from the chosen day, else 0; passed to the timelines.
     */
    int currentDay;// 0当天，-1相差一天
    public SelectCalendarDialog dialogSelectCalendar;
    private AdapterView.OnItemClickListener itemClickSelectChannel;
    private SelectChannelPopupWindow popupWindowSelectChannel;
    private Handler playback_handler;
    private ArrayList<String> arryChannels = new ArrayList<String>();
    /**
     * Set when a seek reached the end of the last record; a later earlier seek restarts playback.
     */
    private boolean m_isMaxSeekTime = false;// 是否跳转到最大时间点

    protected void setUpPlaybackView() {
        // Stores the received-bytes baseline and time for speed measurement.
        lastTotalRxBytes = getTotalRxBytes();
        lastTimeStamp = System.currentTimeMillis();
        Date dNow = new Date();
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(dNow);
        iPlaybackYear = calendar.get(Calendar.YEAR);
        iPlaybackMonth = calendar.get(Calendar.MONTH) + 1;
        iPlaybackDay = calendar.get(Calendar.DAY_OF_MONTH);
        iPlaybackHour = 0;
        iPlaybackMinute = 0;
        iPlaybackSecond = 0;
        timeLineView.setStartTime(0, 0 * 3600 + 0 * 60 + 0);
        timeLineView_full.setStartTime(0, iPlaybackHour * 3600 + iPlaybackMinute * 60 + iPlaybackSecond);
        String time = String.format("%04d-%02d-%02d %02d:%02d:%02d", iPlaybackYear, iPlaybackMonth, iPlaybackDay,
                iPlaybackHour, iPlaybackMinute, iPlaybackSecond);
        tv_playback_time.setText(time);
        tv_fullscreen_time.setText(time);
        // Picking a channel in the channel popup closes playback, resets the clock and loads that
        // channel's records, starting at its first record.
        itemClickSelectChannel = new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (Utils.isFastDoubleClick()) {
                    return;
                }
                popupWindowSelectChannel.dismiss();
                channelCurSelected = position;
                DevicesManage.getInstance().playbackClose(DID, channelCurSelected);
                iPlaybackHour = 0;
                iPlaybackMinute = 0;
                iPlaybackSecond = 0;
                DevicesManage.getInstance().getRecordInfoByDay(DID, channelCurSelected, Integer.parseInt(deviceVO.getChannelCount()),
                        "all", String.valueOf(iPlaybackYear),
                        String.valueOf(iPlaybackMonth),
                        String.valueOf(iPlaybackDay), new DevRetCallback.GetRecordInfoByDayListener() {
                            @Override
                            public void onSuccess(List<RecordListVO> listRecord) {
                                recordList.clear();
                                recordList.addAll(listRecord);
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
        };
        // Created here; its handleMessage is empty.
        playback_handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
            }
        };
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            fullScreen(); // 横屏
            mHandler.sendEmptyMessage(RIGHT_SLIP);
        }
        // Loads record days for the current month so the calendar can mark them.
        openPlaybackByMonth(iPlaybackYear, iPlaybackMonth);
    }

    /**
     * Queries the selected channel's records for the chosen day; on success playback starts from
     * the first record, on failure only the dialog is dismissed.
     */
    public void openPlaybackByDay() {
        DevicesManage.getInstance().getRecordInfoByDay(DID, channelCurSelected, Integer.parseInt(deviceVO.getChannelCount()),
                "all", String.valueOf(iPlaybackYear),
                String.valueOf(iPlaybackMonth),
                String.valueOf(iPlaybackDay), new DevRetCallback.GetRecordInfoByDayListener() {
                    @Override
                    public void onSuccess(List<RecordListVO> listRecord) {
                        recordList.clear();
                        recordList.addAll(listRecord);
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
     * opt_year and opt_month are saved because the month broadcast carries only the day flags and
     * the receiver needs them to build dates.
     */
    public void openPlaybackByMonth(int year, int month) {
        currentDay = 0;
        opt_year = year;
        opt_month = month;
        DevicesManage.getInstance().getRecordinfoByMonth(DID, channelCurSelected, Integer.parseInt(deviceVO.getChannelCount()), "all", String.valueOf(year), String.valueOf(month));
    }

    /**
     * True once playback started or a frame arrived; cleared by the playback-close broadcast.
     */
    boolean isOpenStream = false;

    /**
     * Set while playback is paused; the seek branch resumes and clears it.
     */
    boolean isPause = false;

    /**
     * 回放播放按天
     *
     * @param isStartView 是否以第一段录像的开始时间作为当前时间
     */
    private void playbackByDay(boolean isStartView) {
        // Dismisses the loading dialog. With no records, only the spinner is hidden and nothing
        // plays.
        if (progressShow) {
            progressShow = false;
            pd.dismiss();
        }
        Log.e(TAG, "playback-byDay:" + System.currentTimeMillis());
        if (recordList.isEmpty()) {
            monitorView.findView(MonitorView.PROGRESSBAR_ID, channelCurSelected).setVisibility(View.GONE);
            return;
        }
        // Playback covers the first record's start to the last record's end; a true isStartView
        // also moves the clock to that start.
        startTime = recordList.get(0).getStart_time();
        if (isStartView) {
            Date begin = DateConvertUtils.convertStrByDate(startTime, "yyyyMMdd HH:mm:ss");
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(begin);
            iPlaybackHour = calendar.get(Calendar.HOUR_OF_DAY);
            iPlaybackMinute = calendar.get(Calendar.MINUTE);
            iPlaybackSecond = calendar.get(Calendar.SECOND);
        }
        endTime = recordList.get(recordList.size() - 1).getEnd_time();
        timeLineView.setStartTime(0, iPlaybackHour * 3600 + iPlaybackMinute * 60 + iPlaybackSecond);
        timeLineView_full.setStartTime(0, iPlaybackHour * 3600 + iPlaybackMinute * 60 + iPlaybackSecond);
        String time = String.format("%04d-%02d-%02d %02d:%02d:%02d", iPlaybackYear, iPlaybackMonth, iPlaybackDay,
                iPlaybackHour, iPlaybackMinute, iPlaybackSecond);
        tv_playback_time.setText(time);
        tv_fullscreen_time.setText(time);
        timeLineView.updateTimeLineData(recordList);
        timeLineView_full.updateTimeLineData(recordList);
        // playbackStart runs on a worker thread.
        new Thread(startPlaybackVideo).start();
    }

    public final Runnable startPlaybackVideo = new Runnable() {
        public void run() {
            // Empty bounds fall back to the whole chosen day, 00:00:00 to 23:59:59.
            if (Tools.isEmpty(startTime)) {
                startTime = String.format("%04d%02d%02d 00:00:00", iPlaybackYear, iPlaybackMonth,
                        iPlaybackDay);
            }
            if (Tools.isEmpty(endTime)) {
                endTime = String.format("%04d%02d%02d 23:59:59", iPlaybackYear, iPlaybackMonth,
                        iPlaybackDay);
            }
            DevicesManage.getInstance().playbackStart(DID, channelCurSelected, Integer.parseInt(deviceVO.getChannelCount()),
                    "all", startTime, endTime, null);
        }
    };

    /**
     * Adds one "channel n" label per channel count in ret_channel, numbered from 1; empty input
     * does nothing.
     */
    public void getPlaybackDeviceInfo(String ret_channel) {
        if (Tools.isEmpty(ret_channel)) {
            return;
        }
        int chn = Integer.parseInt(ret_channel);
        if (chn == 1) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                }
            });
        }
        for (int i = 0; i < chn; i++) {
            arryChannels.add(String.format("%s %d", getResources().getString(R.string.channel), (i + 1)));
        }
    }

    /**
     * Timer ticks left during which frame timestamps do not move the playback clock; set to 3 by
     * every timeline touch.
     */
    int seekTimeout = 3;
    boolean isAudioStream = false;
    private AudioManager audioManager;
    boolean isFirst = false;
    /**
     * Posted to the main thread: draws the clock as seconds of the day on both timelines and in
     * both labels.
     */
    final Runnable mUpdatePlaybackTime = new Runnable() {
        public void run() {
            timeLineView.setStartTime(currentDay, iPlaybackHour * 3600 + iPlaybackMinute * 60 + iPlaybackSecond);
            timeLineView_full.setStartTime(currentDay, iPlaybackHour * 3600 + iPlaybackMinute * 60 + iPlaybackSecond);
            String time = String.format("%04d-%02d-%02d %02d:%02d:%02d", iPlaybackYear, iPlaybackMonth, iPlaybackDay,
                    iPlaybackHour, iPlaybackMinute, iPlaybackSecond);
            tv_playback_time.setText(time);
            tv_fullscreen_time.setText(time);
        }
    };

    /**
     * Turns a frame timestamp in seconds into the playback clock, in playback mode only.
     */
    @Override
    public void updateMoreDataAVInfoDate(String did, int nChannel, int time, byte iChannelStatus) {
        if (viewType == 0) {// 直播不显示时间
            return;
        }
        Calendar c = Calendar.getInstance();
        // The zone's raw offset in milliseconds is subtracted from the time. Below 2 hours one
        // hour is added first: UTC+1 becomes 2 hours, while UTC+8 stays at 8 hours.
        long offset = c.getTimeZone().getRawOffset();
        if (offset / (1000 * 3600) < 2) {
            offset += 1000 * 3600;
        }
        c.setTimeInMillis(1000 * (long) (time) - offset);
        int year = c.get(Calendar.YEAR);
        int month = c.get(Calendar.MONTH) + 1;
        int day = c.get(Calendar.DAY_OF_MONTH);
        int hour = c.get(Calendar.HOUR_OF_DAY);
        int minute = c.get(Calendar.MINUTE);
        int second = c.get(Calendar.SECOND);
        // A day that differs by one, for a recording that crosses midnight, sets currentDay to -1
        // for the timelines.
        if (Math.abs(day - iPlaybackDay) == 1) {
            currentDay = -1;
        } else {
            currentDay = 0;
        }
        // The clock is updated only when no date is chosen yet or the frame falls on the chosen
        // date; frames of other dates are ignored.
        if (iPlaybackYear == 0 || iPlaybackMonth == 0 || iPlaybackDay == 0 || (Math.abs(year - iPlaybackYear) == 0 && Math.abs(month - iPlaybackMonth) == 0 && Math.abs(day - iPlaybackDay) <= 0)) {
            if (seekTimeout > 0) {// 手动seek后的一段时间内不刷新UI界面
                return;
            }
            iPlaybackHour = hour;
            iPlaybackMinute = minute;
            iPlaybackSecond = second;
            mHandler.post(mUpdatePlaybackTime);
        } else {
            return;
        }
    }
}
