/*
 * Settings screen for one camera or recorder. It shows the device's identity fields, saves a
 * changed name, user name or password, and decides which settings rows appear from the device's
 * own replies. onCreate builds the views, registers receiverCallback and then asks the
 * device-management singleton for device info; the RET_DEVICEINFO reply fires further queries, and
 * each answer comes back as another broadcast that fills a label or shows or hides rows. Tapping a
 * settings row stops the receiver and opens DeviceSetFragActivity with that row's view id;
 * onResume registers it again on return. A save goes either to the local list and database or to a
 * web API whose replies return through mhandler.
 */
package com.velleno.vstream.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welteren.core.utils.Toast;
import com.welteren.erp.operate.HttpOperate;
import com.welteren.gcd10000.core.entity.NetworkVO;
import com.welteren.gcd10000.core.global.DevicesManage;
import com.lingdian.common.tools.util.Tools;
import com.velleno.vstream.R;
import com.velleno.vstream.adapter.ItemListAdapter;
import com.velleno.vstream.db.DBManager;
import com.velleno.vstream.entity.DateTimeVO;
import com.velleno.vstream.entity.DeviceDetailVO;
import com.velleno.vstream.entity.DeviceVO;
import com.velleno.vstream.entity.ItemVO;
import com.velleno.vstream.entity.UserVO;
import com.velleno.vstream.global.FList;
import com.velleno.vstream.utils.Utils;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONObject;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The activity is its own click listener for every settings row and its own item listener for the
 * PTZ speed list, so onClick tells rows apart by view id.
 */
public class DeviceSetActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener {
    private static final String TAG = DeviceSetActivity.class.getSimpleName();
    /**
     * Values of the "switch" extra in the record-schedule and alert-prompt broadcasts; any other
     * value is treated per branch below.
     */
    private static final String SWITCH_ON = "on";
    private static final String SWITCH_OFF = "off";
    /**
     * Held so that code inside the anonymous receiver, handler and runnables can reach the
     * activity, where a bare this would mean the inner object.
     */
    private Context mcontext;
    // 父控件
    private LinearLayout ll_set_items;//设置项列表

    private ImageView iv_qr_code;//二维码
    private EditText et_device_id;
    private EditText et_device_name;
    private EditText et_device_username;
    private EditText et_device_password;
    private EditText et_device_status;
    private ImageView iv_device_fresh;
    /**
     * Each settings row is a LinearLayout with a matching tv_..._line divider, and the code shows
     * or hides a row together with its divider so that no lone dividers are left in the list.
     */
    private LinearLayout ll_set_time, ll_set_security, ll_set_network, ll_set_wifi, ll_set_mirror, ll_set_video, ll_set_email;
    private LinearLayout ll_set_reboot_reset, ll_device_upgrade, ll_set_ircut, ll_set_sdcard, ll_set_ftp, ll_set_device_info;
    private LinearLayout ll_set_motion, ll_set_user, ll_set_privacy, ll_set_audio, ll_set_alarm_sound, ll_set_human_detection, ll_set_time_capture;
    private LinearLayout ll_set_alarm_capture, ll_set_osd, ll_set_codec_cfg, ll_set_image, ll_set_ptz_speed, ll_set_share,ll_set_sleep;
    private LinearLayout ll_set_face_recognition,ll_set_mask_detect,ll_set_temp_monitoring, ll_oximeter;
    private TextView tv_set_time, tv_set_network, tv_set_video, tv_set_motion;
    private TextView tv_set_sdcard, tv_set_reboot_reset, tv_device_upgrade, tv_set_mirror, tv_set_ircut;
    private TextView tv_set_ftp_line, tv_set_device_info_line, tv_set_user_line, tv_set_audio_line, tv_set_privacy_line;
    private TextView tv_set_alarm_sound_line, tv_set_human_detection_line, tv_set_time_capture_line, tv_set_alarm_capture_line,tv_set_sleep_line;
    private TextView tv_set_time_line, tv_set_security_line, tv_set_network_line, tv_set_wifi_line, tv_set_mirror_line,tv_set_mask_detect_line,
                    tv_set_video_line, tv_set_email_line, tv_set_reboot_reset_line, tv_device_upgrade_line, tv_set_ircut_line,
                    tv_set_sdcard_line, tv_set_osd_line, tv_set_codec_cfg_line, tv_set_motion_line,tv_oximeter_line;
    private TextView tv_set_image_line,tv_set_share_line,tv_set_face_recognition_line,tv_set_temp_monitoring_line;
    private TextView tv_set_ptz_speed, tv_set_ptz_speed_line;
    /**
     * DID is the device id from the intent and keys every device command sent from this screen.
     */
    private String DID, name;//DID码 名称
    private ProgressDialog pd;
    /**
     * Read from preferences in onCreate; modifyLocalDevice uses it to pick between saving to the
     * local list and database and posting to the web API.
     */
    private boolean isLocal = false;
    /**
     * True exactly while receiverCallback is registered; onClick, onResume and onDestroy check it
     * so that the receiver is never registered or unregistered twice.
     */
    private boolean isRegFilter = false; //是否广播注册成功
    /**
     * True while pd is on screen. Every path that closes pd checks and clears it first, so dismiss
     * runs once whichever path gets there first.
     */
    private boolean progressShow = false;
    // 设备详细信息
    private DeviceDetailVO detailVO;
    /**
     * initView and initData read this without a null check, so the screen needs the caller to pass
     * it as the "deviceVO" extra.
     */
    private DeviceVO deviceVO;
    private AlertDialog dialog = null;
    private SharedPreferences session;
    /**
     * Held in a field so the dialog's own button listener can dismiss it.
     */
    AlertDialog alertDialog = null;

    /**
     * Ten speed choices, 1 to 10, built in initData; the adapter shows them and onClick and
     * onItemClick set which one is marked.
     */
    private List<ItemVO> itemList = new ArrayList<ItemVO>();
    private ItemListAdapter itemListAdapter;
    private AlertDialog speedDialog;

    /**
     * Last PTZConfig XML the device returned; setPTZSpeed edits its Speed element and sends it
     * back. It stays empty until that reply arrives.
     */
    private String setSpeedXml = "";

    /**
     * IR-cut mode values matched in the RET_GET_IRCUT_SETTING branch; a mode outside these five
     * leaves the label's suffix empty.
     */
    private static final String IRCUT_MODE_AUTO = "auto";
    private static final String IRCUT_MODE_DAY = "day";
    private static final String IRCUT_MODE_NIGHT = "night";
    private static final String IRCUT_MODE_TIME = "time";
    private static final String IRCUT_MODE_UNSUPPORT = "unsupport";
    public boolean isSetAuth = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_set);
        mcontext = DeviceSetActivity.this;
        session = PreferenceManager.getDefaultSharedPreferences(this);
        // isLocal comes from default shared preferences, so every screen that reads the same key
        // agrees on local or cloud mode.
        isLocal = session.getBoolean("isLocal", false);
        initTitleView();
        tv_page_title.setText(getString(R.string.device_set));
        Intent intent = getIntent();
        DID = intent.getStringExtra("DID");
        name = intent.getStringExtra("name");
        deviceVO = (DeviceVO) intent.getSerializableExtra("deviceVO");
        // detailVO collects what the broadcasts report (version, type, time zone, network, SD card
        // and so on), starting from just the id and name.
        detailVO = new DeviceDetailVO(DID, name);
        // These static flags are reset before any capability reply can set them, so a device
        // opened earlier cannot leave its values behind for DeviceSetFragActivity.
        DeviceSetFragActivity.isSupportRecordPlanV2 = false;
        DeviceSetFragActivity.isSupportPolygonRegion = false;
        // initView must run before setUpView: initData writes into the views found here, and the
        // receiver registered next updates them.
        initView();
        setUpView();
        // The whole list is hidden for an offline device, for one whose stored password is flagged
        // invalid (with a toast), and for auth "3"; otherwise it is shown.
        if(deviceVO!=null && deviceVO.getIsOnline()!=1){
            ll_set_items.setVisibility(View.GONE);
        }else if(!Tools.isEmpty(deviceVO.getValidPwd()) && deviceVO.getValidPwd()==1){
            Toast.makeShort(mcontext,mcontext.getString(R.string.pwd_error));
            ll_set_items.setVisibility(View.GONE);
        }else if(!Tools.isEmpty(deviceVO.getAuth()) && "3".equals(deviceVO.getAuth())){
            ll_set_items.setVisibility(View.GONE);
        }else{
            ll_set_items.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Registers the receiver before initData sends getDeviceInfo, so the reply cannot arrive while
     * nothing is listening.
     */
    private void setUpView() {
        regFilter();
        initData();
    }
    /**
     * Fills the header fields, sets the rows a PANEL device may not have, starts the loading
     * dialog with its timeout, sends the first device query and builds the speed list.
     */
    private void initData() {
        et_device_id.setText(DID);
        et_device_name.setText(deviceVO.getName());
        et_device_username.setText(deviceVO.getUsername());
        et_device_password.setText(deviceVO.getPassword());
        // Status shows online only when getIsOnline is exactly 1; every other value shows offline.
        String status = getString(R.string.offline);
        if (deviceVO.getIsOnline() == 1) {
            status = getString(R.string.online);
        }
        et_device_status.setText(status);

        // A PANEL device loses the privacy, motion, video, mirror and PTZ speed rows. Any other
        // type gets the first four back, while PTZ speed is left to the capability replies.
        if(deviceVO!=null && deviceVO.getDevType()!=null && "PANEL".equals(deviceVO.getDevType())){
            ll_set_privacy.setVisibility(View.GONE);
            tv_set_privacy_line.setVisibility(View.GONE);
            ll_set_motion.setVisibility(View.GONE);
            tv_set_motion_line.setVisibility(View.GONE);
            ll_set_video.setVisibility(View.GONE);
            tv_set_video_line.setVisibility(View.GONE);
            ll_set_mirror.setVisibility(View.GONE);
            tv_set_mirror_line.setVisibility(View.GONE);
            ll_set_ptz_speed.setVisibility(View.GONE);
            tv_set_ptz_speed_line.setVisibility(View.GONE);
        }else{
            ll_set_privacy.setVisibility(View.VISIBLE);
            tv_set_privacy_line.setVisibility(View.VISIBLE);
            ll_set_motion.setVisibility(View.VISIBLE);
            tv_set_motion_line.setVisibility(View.VISIBLE);
            ll_set_video.setVisibility(View.VISIBLE);
            tv_set_video_line.setVisibility(View.VISIBLE);
            ll_set_mirror.setVisibility(View.VISIBLE);
            tv_set_mirror_line.setVisibility(View.VISIBLE);
        }

        // Set before the dialog is created so that any dismiss path that runs later sees a dialog
        // to close.
        progressShow = true;
        pd = Utils.loading(mcontext, getString(R.string.loading));
        // The RET_DEVICEINFO reply to this request is what starts the chain of further queries in
        // receiverCallback.
        DevicesManage.getInstance().getDeviceInfo(DID);

        // Closes the loading dialog after 3000 ms if no reply has closed it yet; the flag check
        // stops a second dismiss. A posted Runnable runs directly and does not pass through
        // handleMessage.
        mhandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (progressShow) {
                    progressShow = false;
                    pd.dismiss();
                }
            }
        }, 3000);

        // 初始化adapter的item数据
        for (int i = 1; i <= 10; i++) {
            // The loop number is passed as both strings, so the label shown in the list and the
            // speed sent to the device are the same, for example "7" and "7".
            ItemVO itemVO = new ItemVO(String.valueOf(i), String.valueOf(i), false);
            itemList.add(itemVO);
        }
        // The adapter is built once here and reused by each speed dialog; later selection changes
        // go to it through updateListData.
        itemListAdapter = new ItemListAdapter(mcontext,itemList);
    }
    /**
     * Finds every view, wires the click listeners, hides the rows that only a capability reply may
     * show, and sets the starting row set from the channel count, the dtype and sleep support.
     */
    private void initView() {

        // right_operate comes from the title bar set up by initTitleView and serves here as the
        // save button.
        showRightOperate();
        right_operate.setBackground(getDrawable(R.drawable.device_save));
        right_operate.setOnClickListener(this);

        ll_set_items = (LinearLayout) findViewById(R.id.ll_set_items);
        iv_qr_code = (ImageView) findViewById(R.id.iv_qr_code);
        iv_qr_code.setOnClickListener(this);
        et_device_id = (EditText) findViewById(R.id.et_device_id);
        et_device_name = (EditText) findViewById(R.id.et_device_name);
        et_device_username = (EditText) findViewById(R.id.et_device_username);
        et_device_password = (EditText) findViewById(R.id.et_device_password);
        et_device_status = (EditText) findViewById(R.id.et_device_status);
        iv_device_fresh = (ImageView) findViewById(R.id.iv_device_fresh);
        iv_device_fresh.setOnClickListener(this);
        ll_set_time = (LinearLayout) findViewById(R.id.ll_set_time);
        ll_set_security = (LinearLayout) findViewById(R.id.ll_set_security);
        ll_set_network = (LinearLayout) findViewById(R.id.ll_set_network);
        ll_set_wifi = (LinearLayout) findViewById(R.id.ll_set_wifi);
        ll_set_mirror = (LinearLayout) findViewById(R.id.ll_set_mirror);
        ll_set_video = (LinearLayout) findViewById(R.id.ll_set_video);
        ll_set_email = (LinearLayout) findViewById(R.id.ll_set_email);
        ll_set_reboot_reset = (LinearLayout) findViewById(R.id.ll_set_reboot_reset);
        ll_device_upgrade = (LinearLayout) findViewById(R.id.ll_device_upgrade);
        ll_set_ircut = (LinearLayout) findViewById(R.id.ll_set_ircut);
        ll_set_sdcard = (LinearLayout) findViewById(R.id.ll_set_sdcard);
        ll_set_ftp = (LinearLayout) findViewById(R.id.ll_set_ftp);
        tv_set_ftp_line = (TextView) findViewById(R.id.tv_set_ftp_line);
        ll_set_device_info = (LinearLayout) findViewById(R.id.ll_set_device_info);
        tv_set_device_info_line = (TextView) findViewById(R.id.tv_set_device_info_line);
        ll_set_motion = (LinearLayout) findViewById(R.id.ll_set_motion);
        tv_set_motion_line = (TextView) findViewById(R.id.tv_set_motion_line);
        ll_set_user = (LinearLayout) findViewById(R.id.ll_set_user);
        tv_set_user_line = (TextView) findViewById(R.id.tv_set_user_line);
        ll_set_privacy = (LinearLayout) findViewById(R.id.ll_set_privacy);
        tv_set_privacy_line = (TextView) findViewById(R.id.tv_set_privacy_line);
        ll_set_audio = (LinearLayout) findViewById(R.id.ll_set_audio);
        tv_set_audio_line = (TextView) findViewById(R.id.tv_set_audio_line);
        ll_set_alarm_sound = (LinearLayout) findViewById(R.id.ll_set_alarm_sound);
        tv_set_alarm_sound_line = (TextView) findViewById(R.id.tv_set_alarm_sound_line);
        ll_set_human_detection = (LinearLayout) findViewById(R.id.ll_set_human_detection);
        tv_set_human_detection_line = (TextView) findViewById(R.id.tv_set_human_detection_line);
        ll_set_time_capture = (LinearLayout) findViewById(R.id.ll_set_time_capture);
        tv_set_time_capture_line = (TextView) findViewById(R.id.tv_set_time_capture_line);
        ll_set_alarm_capture = (LinearLayout) findViewById(R.id.ll_set_alarm_capture);
        tv_set_alarm_capture_line = (TextView) findViewById(R.id.tv_set_alarm_capture_line);
        ll_set_sleep = (LinearLayout) findViewById(R.id.ll_set_sleep);
        tv_set_sleep_line = (TextView) findViewById(R.id.tv_set_sleep_line);
        // Human detection starts hidden; only a PeopleDetect reply can show it, and only when
        // polygon regions are not supported.
        ll_set_human_detection.setVisibility(View.GONE);
        tv_set_human_detection_line.setVisibility(View.GONE);
        tv_set_time_line = (TextView) findViewById(R.id.tv_set_time_line);
        tv_set_security_line = (TextView) findViewById(R.id.tv_set_security_line);
        tv_set_network_line = (TextView) findViewById(R.id.tv_set_network_line);
        tv_set_wifi_line = (TextView) findViewById(R.id.tv_set_wifi_line);
        tv_set_mirror_line = (TextView) findViewById(R.id.tv_set_mirror_line);
        tv_set_video_line = (TextView) findViewById(R.id.tv_set_video_line);
        tv_set_email_line = (TextView) findViewById(R.id.tv_set_email_line);
        tv_set_reboot_reset_line = (TextView) findViewById(R.id.tv_set_reboot_reset_line);
        tv_device_upgrade_line = (TextView) findViewById(R.id.tv_device_upgrade_line);
        tv_set_ircut_line = (TextView) findViewById(R.id.tv_set_ircut_line);
        tv_set_sdcard_line = (TextView) findViewById(R.id.tv_set_sdcard_line);
        ll_set_osd = (LinearLayout) findViewById(R.id.ll_set_osd);
        tv_set_osd_line = (TextView) findViewById(R.id.tv_set_osd_line);
        ll_set_codec_cfg = (LinearLayout) findViewById(R.id.ll_set_codec_cfg);
        tv_set_codec_cfg_line = (TextView) findViewById(R.id.tv_set_codec_cfg_line);
        ll_set_image = (LinearLayout) findViewById(R.id.ll_set_image);
        tv_set_image_line = (TextView) findViewById(R.id.tv_set_image_line);
        ll_set_ptz_speed = (LinearLayout) findViewById(R.id.ll_set_ptz_speed);
        tv_set_ptz_speed = (TextView) findViewById(R.id.tv_set_ptz_speed);
        tv_set_ptz_speed_line = (TextView) findViewById(R.id.tv_set_ptz_speed_line);
        ll_set_share = (LinearLayout) findViewById(R.id.ll_set_share);
        tv_set_share_line = (TextView) findViewById(R.id.tv_set_share_line);
        // Share and oximeter rows are hidden here and nothing else in this class shows them again.
        ll_set_share.setVisibility(View.GONE);
        tv_set_share_line.setVisibility(View.GONE);

        tv_set_time = (TextView) findViewById(R.id.tv_set_time);
        tv_set_network = (TextView) findViewById(R.id.tv_set_network);
        tv_set_video = (TextView) findViewById(R.id.tv_set_video);
        tv_set_motion = (TextView) findViewById(R.id.tv_set_motion);
        tv_set_sdcard = (TextView) findViewById(R.id.tv_set_sdcard);
        tv_set_reboot_reset = (TextView) findViewById(R.id.tv_set_reboot_reset);
        tv_device_upgrade = (TextView) findViewById(R.id.tv_device_upgrade);
        tv_set_mirror = (TextView) findViewById(R.id.tv_set_mirror);
        tv_set_ircut = (TextView) findViewById(R.id.tv_set_ircut);
        ll_set_mask_detect = (LinearLayout)findViewById(R.id.ll_set_mask_detect);
        ll_set_face_recognition = (LinearLayout)findViewById(R.id.ll_set_face_recognition);
        ll_set_temp_monitoring = (LinearLayout)findViewById(R.id.ll_set_temp_monitoring);
        tv_set_mask_detect_line = (TextView)findViewById(R.id.tv_set_mask_detect_line);
        tv_set_face_recognition_line = (TextView)findViewById(R.id.tv_set_face_recognition_line);
        tv_set_temp_monitoring_line = (TextView)findViewById(R.id.tv_set_temp_monitoring_line);
        ll_oximeter = (LinearLayout)findViewById(R.id.ll_oximeter);
        tv_oximeter_line = (TextView)findViewById(R.id.tv_oximeter_line);
        ll_oximeter.setVisibility(View.GONE);
        tv_oximeter_line.setVisibility(View.GONE);
        //设置项列表
        initClickOperate(ll_set_time, ll_set_security, ll_set_network, ll_set_wifi, ll_set_mirror, ll_set_video,
                ll_set_email, ll_set_reboot_reset, ll_device_upgrade, ll_set_ircut, ll_set_sdcard, ll_set_motion,
                ll_set_osd, ll_set_codec_cfg,ll_set_share,ll_oximeter,ll_set_audio,ll_set_alarm_sound,ll_set_human_detection,
                ll_set_user,ll_set_privacy,ll_set_ftp,ll_set_device_info,ll_set_time_capture,ll_set_image,tv_set_ptz_speed,ll_set_alarm_capture,
                ll_set_sleep,ll_set_mask_detect,ll_set_face_recognition,ll_set_temp_monitoring);

        // The channel count decides the starting layout. "4" gives the NVR/DVR set, which shows
        // only reboot/reset, while null, "", "1" or "0" give the IPC set. Text that is not a
        // number makes parseInt throw NumberFormatException.
        String type = deviceVO.getChannelCount();
        // more than one channel: NVR or DVR
        if (type != null && type.length() > 0 && Integer.parseInt(type) > 1) {
            showNVRorDVR();
        } else {
            showIPC();
        }
        // For dtype "2" the device-setting rows are hidden, and motion is shown again unless
        // Utils.isShareAuth reports that auth level "3" applies.
        if (!Tools.isEmpty(deviceVO) && deviceVO.getDtype() != null && "2".equals(deviceVO.getDtype())) {
            hideOperate();
            if(!Utils.isShareAuth(deviceVO.getDtype(),deviceVO.getAuth(),"3")){
                ll_set_motion.setVisibility(View.VISIBLE);
                tv_set_motion_line.setVisibility(View.VISIBLE);
            }
        }
        // Sleep is shown only here; nothing in this class hides it again once it is visible.
        if(deviceVO.supportSleepControl()){
            ll_set_sleep.setVisibility(View.VISIBLE);
            tv_set_sleep_line.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Shows the rows that a single-channel camera starts with. Capability replies may still hide
     * network, SD card and other rows later.
     */
    private void showIPC() {
        ll_set_network.setVisibility(View.VISIBLE);
        tv_set_network_line.setVisibility(View.VISIBLE);
        ll_set_mirror.setVisibility(View.VISIBLE);
        tv_set_mirror_line.setVisibility(View.VISIBLE);
        ll_set_video.setVisibility(View.VISIBLE);
        tv_set_video_line.setVisibility(View.VISIBLE);
        ll_set_ircut.setVisibility(View.VISIBLE);
        tv_set_ircut_line.setVisibility(View.VISIBLE);
        ll_set_reboot_reset.setVisibility(View.VISIBLE);
        tv_set_reboot_reset_line.setVisibility(View.VISIBLE);
        ll_set_sdcard.setVisibility(View.VISIBLE);
        tv_set_sdcard_line.setVisibility(View.VISIBLE);
        ll_set_motion.setVisibility(View.VISIBLE);
        tv_set_motion_line.setVisibility(View.VISIBLE);
        ll_set_osd.setVisibility(View.VISIBLE);
        tv_set_osd_line.setVisibility(View.VISIBLE);
    }

    /**
     * Shows network, video, reboot/reset, SD card, motion and upgrade rows along with their
     * divider lines.
     */
    private void showSingle3D() {
        ll_set_network.setVisibility(View.VISIBLE);
        tv_set_network_line.setVisibility(View.VISIBLE);
        ll_set_video.setVisibility(View.VISIBLE);
        tv_set_video_line.setVisibility(View.VISIBLE);
        ll_set_reboot_reset.setVisibility(View.VISIBLE);
        tv_set_reboot_reset_line.setVisibility(View.VISIBLE);
        ll_set_sdcard.setVisibility(View.VISIBLE);
        tv_set_sdcard_line.setVisibility(View.VISIBLE);
        ll_set_motion.setVisibility(View.VISIBLE);
        tv_set_motion_line.setVisibility(View.VISIBLE);
        ll_set_reboot_reset.setVisibility(View.VISIBLE);
        tv_set_reboot_reset_line.setVisibility(View.VISIBLE);
        ll_device_upgrade.setVisibility(View.VISIBLE);
        tv_device_upgrade_line.setVisibility(View.VISIBLE);
    }

    /**
     * Shows only the mirror row and its divider line.
     */
    private void showY100K100() {
        ll_set_mirror.setVisibility(View.VISIBLE);
        tv_set_mirror_line.setVisibility(View.VISIBLE);
    }

    /**
     * Multi-channel devices start with reboot/reset only; other rows come from capability replies.
     */
    private void showNVRorDVR() {
        ll_set_reboot_reset.setVisibility(View.VISIBLE);
        tv_set_reboot_reset_line.setVisibility(View.VISIBLE);
    }

    /**
     * Hides the device-setting rows and their dividers for dtype "2". initView may then show
     * motion again.
     */
    private void hideOperate() {
        ll_set_time.setVisibility(View.GONE);
        tv_set_time_line.setVisibility(View.GONE);
        ll_set_security.setVisibility(View.GONE);
        tv_set_security_line.setVisibility(View.GONE);
        ll_set_network.setVisibility(View.GONE);
        tv_set_network_line.setVisibility(View.GONE);
        ll_set_mirror.setVisibility(View.GONE);
        tv_set_mirror_line.setVisibility(View.GONE);
        ll_set_video.setVisibility(View.GONE);
        tv_set_video_line.setVisibility(View.GONE);
        ll_set_email.setVisibility(View.GONE);
        tv_set_email_line.setVisibility(View.GONE);
        ll_device_upgrade.setVisibility(View.GONE);
        tv_device_upgrade_line.setVisibility(View.GONE);
        ll_set_ircut.setVisibility(View.GONE);
        tv_set_ircut_line.setVisibility(View.GONE);
        ll_set_sdcard.setVisibility(View.GONE);
        tv_set_sdcard_line.setVisibility(View.GONE);
        ll_set_reboot_reset.setVisibility(View.GONE);
        tv_set_reboot_reset_line.setVisibility(View.GONE);
        ll_set_motion.setVisibility(View.GONE);
        tv_set_motion_line.setVisibility(View.GONE);
        ll_set_osd.setVisibility(View.GONE);
        tv_set_osd_line.setVisibility(View.GONE);
        ll_set_codec_cfg.setVisibility(View.GONE);
        tv_set_codec_cfg_line.setVisibility(View.GONE);
    }

    /**
     * Gives each passed view this activity as click listener, so a new row only needs adding to
     * the call in initView and, if it needs special handling, a branch in onClick.
     */
    private void initClickOperate(View... views) {
        for (View v : views) {
            v.setOnClickListener(this);
        }
    }

    @Override
    public void onClick(View v) {
        // Taps that come too close together are dropped here, so one double tap does not open two
        // screens or send two commands.
        if (Utils.isFastDoubleClick()) {
            return;
        }
        int r_vid = v.getId();
        // The QR image opens ShareActivity for this DID, and the refresh image asks for the device
        // status again.
        if (r_vid == R.id.iv_qr_code) {
            Intent intent = new Intent(this, ShareActivity.class);
            intent.putExtra("DID", DID);
            startActivity(intent);
        } else if (r_vid == R.id.iv_device_fresh) {
            DevicesManage.getInstance().checkStatus(DID);
        } else if (r_vid == R.id.right_operate) {
            // The save button in the title bar.
            modifyLocalDevice();
        } else if (r_vid == R.id.tv_set_ptz_speed) {
            // When Utils.isSetAuth returns true for the listed device, the speed dialog is not
            // opened.
            if(Utils.isSetAuth(mcontext,FList.getInstance().getDeviceVOById(DID))){
                return;
            }
            String speedTxt = tv_set_ptz_speed.getText().toString();
            // Only "1" through "10" match this pattern, so "0", "11" or an empty label fall
            // through without marking an item.
            if(speedTxt!=null && speedTxt.matches("[1-9]|10")) {
                // The label holds a speed from 1 to 10, either read from the device or picked
                // last. Subtracting one gives the list index, so "1" marks item 0 and "10" marks
                // item 9. Other text, such as the layout's label shown until the device has
                // answered, marks nothing. Selections marked earlier are not cleared on this path.
                itemList.get(Integer.parseInt(speedTxt)-1).setSelected(true);
                itemListAdapter.updateListData(itemList);
            }
           // The dialog is kept in speedDialog so that onItemClick can close it after a choice.
           speedDialog = Utils.dialog(mcontext,false,itemListAdapter,this);
        } else {
            // Stop listening before a sub-screen opens, so broadcasts that arrive while it is in
            // front no longer rewrite this screen. The flag prevents a second unregister, which
            // would throw IllegalArgumentException.
           // These three rows also require Utils.isSetAuth to return false before the sub-screen
           // opens.
           if(r_vid == R.id.ll_set_user || r_vid == R.id.ll_set_security || r_vid == R.id.ll_set_human_detection){
               if(Utils.isSetAuth(this,FList.getInstance().getDeviceVOById(DID))) return;
           }
            if (isRegFilter) {
                isRegFilter = false;
                unregisterReceiver(receiverCallback);
            }
           Intent intent = new Intent(this, DeviceSetFragActivity.class);
           // The sub-screen receives the clicked view's id as "type" and picks its page from it.
           // Request code 1 brings the result back to onActivityResult.
           intent.putExtra("type", r_vid);
           intent.putExtra("DID", DID);
           intent.putExtra("name", name);
           intent.putExtra("devType", deviceVO.getDevType());
           startActivityForResult(intent,1);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        ItemVO itemVO = itemList.get(position);
        itemList.forEach(vo -> vo.setSelected(false));
        itemVO.setSelected(true);
        // Puts back the same object that was read at this position, so the list keeps its order
        // and size.
        itemList.set(position, itemVO);
        tv_set_ptz_speed.setText(itemVO.getValue());
        if(speedDialog!=null){
            speedDialog.dismiss();
            speedDialog = null;
        }
        // The item's name is sent as the speed. Since the name equals the label, tapping "3" sends
        // "3".
        setPTZSpeed(itemVO.getName());
    }
    /**
     * Rewrites the Speed element of the saved PTZConfig XML and PUTs the result to /PTZ/Config.
     * The device's answer comes back as a ResponseStatus reply, shown as a save toast.
     */
    private void setPTZSpeed(String speed) {
        // update xml
        String newXml = setSpeedXml.replaceAll("\\<Speed\\>.+\\<\\/Speed\\>", "<Speed>" + speed + "</Speed>");
        Log.e(TAG,"param xml=" + newXml);
        DevicesManage.getInstance().cmd902(DID, "PUT /PTZ/Config \r\n\r\n " + newXml.toString(), "");
    }
    /**
     * Saves the header fields. A save goes ahead in local mode on the ipliveplus OEM build, or
     * whenever the password field is not empty; otherwise only a toast says the password is
     * needed.
     */
    private void modifyLocalDevice() {
        String deviceName = et_device_name.getText().toString();
        String deviceNewPassword = et_device_password.getText().toString();
        String deviceNewUserName = et_device_username.getText().toString();
        if ((isLocal && Utils.g_current_oem == Utils.g_oem_ipliveplus) || deviceNewPassword.length() != 0) {
            // An empty name field falls back to the field's hint text, so the device is never
            // saved with a blank name.
            if (Tools.isEmpty(deviceName))
                deviceName = et_device_name.getHint().toString();
            Log.i(TAG, "update device info");
            // deviceVO is changed before either save path runs, so mhandler later writes this same
            // object back to FList once the server confirms.
            deviceVO.setName(deviceName);
            deviceVO.setPassword(deviceNewPassword);
            deviceVO.setUsername(deviceNewUserName);
            if (isLocal) {
                // In local mode the change is written to the in-memory list and to the database,
                // and no network call is made.
                FList.getInstance().update(deviceVO);
                DBManager.updateDevice(mcontext, deviceVO);
            } else {
                modifyOperate(deviceVO);
            }
            // The success dialog opens as soon as the save is started. In cloud mode the server's
            // answer follows later as a toast from mhandler.
            alertDialog = Utils.dialog(DeviceSetActivity.this, getString(R.string.alert_info), getString(R.string.modify_device_success), true, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    alertDialog.dismiss();
                }
            });
        } else {
            Toast.makeShort(this, getString(R.string.access_pwd_cannot_empty));
        }
    }

    /**
     * Compares the edited device with the entry FList holds for the same id and posts one request
     * per changed field: password, then name, then user name. Each request's reply arrives at
     * mhandler, so one save can bring up to three toasts.
     */
    private void modifyOperate(DeviceVO deviceVO) {
        StringBuffer sbUrl = new StringBuffer();
        sbUrl.append("https://www.service.example/tool/webapi/private/index.php/updatecam/");
        JSONObject jsCamUpdate = new JSONObject();
        try {
            DeviceVO oDeviceVO = FList.getInstance().getDeviceVOById(deviceVO.getDid());
            // If FList has no entry for the id, no request is sent.
            if (oDeviceVO != null && !(oDeviceVO.getPassword().equals(deviceVO.getPassword()))) {
                String param_value = deviceVO.getPassword();
                // The same JSONObject is reused; put replaces the keys, so each request carries
                // only its own param_id and value.
                jsCamUpdate.put("param_id", "0x11");
                jsCamUpdate.put("value", param_value);
                jsCamUpdate.put("cam_uid", deviceVO.getDid());
                HttpOperate.request(mhandler, sbUrl.toString(), HttpOperate.METHOD_POST, jsCamUpdate.toString());
            }
            if (oDeviceVO != null && !(oDeviceVO.getName().equals(deviceVO.getName()))) {
                String param_value = deviceVO.getName();
                jsCamUpdate.put("param_id", "0x12");
                jsCamUpdate.put("value", param_value);
                jsCamUpdate.put("cam_uid", deviceVO.getDid());
                HttpOperate.request(mhandler, sbUrl.toString(), HttpOperate.METHOD_POST, jsCamUpdate.toString());
            }
            if (oDeviceVO != null && !(oDeviceVO.getUsername().equals(deviceVO.getUsername()))) {
                String param_value = deviceVO.getUsername();
                jsCamUpdate.put("param_id", "0x16");
                jsCamUpdate.put("value", param_value);
                jsCamUpdate.put("cam_uid", deviceVO.getDid());
                HttpOperate.request(mhandler, sbUrl.toString(), HttpOperate.METHOD_POST, jsCamUpdate.toString());
            }
        } catch (Exception e) {
            Log.e(TAG, e.toString(), e);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Back from a sub-screen, for which onClick stopped listening: listen again.
        if (!isRegFilter) {
            regFilter();
        }
    }

    /**
     * Registers receiverCallback for every device reply this screen handles. The flag is set
     * before the call so the unregister paths know the receiver is active.
     */
    public void regFilter() {
        isRegFilter = true;
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.welteren.gcd10000.GET_DEVICES_STATE");
        filter.addAction("com.welteren.gcd10000.RET_DEVICECAP");
        filter.addAction("com.welteren.gcd10000.RET_DEVICEINFO");
        filter.addAction("com.welteren.gcd10000.RET_GET_NETWORK_INFO");
        filter.addAction("com.welteren.gcd10000.RET_GET_NETCFG");
        filter.addAction("com.welteren.gcd10000.RET_GET_DEVICETIME");
        filter.addAction("com.welteren.gcd10000.RET_GET_RECORD_SCHEDULE");
        filter.addAction("com.welteren.gcd10000.RET_GET_MOTION");
        filter.addAction("com.welteren.gcd10000.RET_GET_SDCARD_INFO");
        filter.addAction("com.welteren.gcd10000.RET_GET_VENC_PROMPT");
        filter.addAction("com.welteren.gcd10000.RET_GET_MIRROR_MODE");
        filter.addAction("com.welteren.gcd10000.RET_GET_IRCUT_SETTING");
        filter.addAction("com.welteren.gcd10000.RET_RESUME_FACTORY");
        filter.addAction("com.welteren.gcd10000.GET_SET_CONFIG_BY_HTTP");
        // Broadcasts from other apps are kept out: from Android 13 by the not-exported flag, and
        // before it, where that flag is ignored, by a signature permission that only this app holds.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU){
            registerReceiver(receiverCallback, filter,RECEIVER_NOT_EXPORTED);
        }else {
            registerReceiver(receiverCallback, filter,
                    getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
        }
    }

    BroadcastReceiver receiverCallback = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Most branches act on DID rather than on the broadcast's own "DID" extra;
            // RET_GET_NETCFG is the one branch that checks it.
            String action = intent.getAction();
            String did = intent.getStringExtra("DID");
            // The status extra defaults to 0 when missing. Devices that FList does not report as
            // local are ignored; for the others the new status goes to deviceVO and to the shared
            // list.
            if ("com.welteren.gcd10000.GET_DEVICES_STATE".equals(action)) {
                int status = intent.getIntExtra("status", 0);

                if(!FList.getInstance().isLocalDevice(did)){
                    return;
                }
                deviceVO.setIsOnline(status);
                FList.getInstance().setState(did, status);
            } else if ("com.welteren.gcd10000.RET_RESUME_FACTORY".equals(action)){
                String msg = intent.getStringExtra("result");
                // Anything but "ok", including a missing result, is passed to Utils.errorMessage
                // instead of the success toast.
                if( "ok".equals(msg) == false){
                    Utils.errorMessage(mcontext, msg);
                    return;
                }
                Toast.makeShort(mcontext,getString(R.string.resume_factory_success));
            } else if ("com.welteren.gcd10000.RET_DEVICEINFO".equals(action)) {
                // Line breaks are removed from the version text before it is stored, so it stays
                // on one line.
                String version = intent.getStringExtra("version");
                if (!Tools.isEmpty(version) && version.contains("\n"))
                    version = version.replaceAll("\n", "");
                String dev_type = intent.getStringExtra("dev_type");
                detailVO.setVersion(version);
                detailVO.setDevType(dev_type);
                //关于设备功能都放入这个回调中执行
                DevicesManage.getInstance().getDeviceCap(DID);
                DevicesManage.getInstance().cmd902(DID, "GET /System/DeviceCap", "");
                DevicesManage.getInstance().getDeviceSysTime(DID);
                // "N" and "D" channel types get none of the network, SD card, record, prompt,
                // mirror or IR-cut queries, so those labels keep their layout text.
                if(!Utils.isChannelType(DID,"N") && !Utils.isChannelType(DID,"D")){
                    DevicesManage.getInstance().getNetcardInfo(DID);
                    DevicesManage.getInstance().getSDcardInfo(DID);
                    // K100,Y100 : 录像设置  ,other : 镜像设置
                    if (Utils.isChannelType(DID, "Q") || Utils.isDeviceType(deviceVO.getDevType(),"K100","Y100")) {
                        DevicesManage.getInstance().getRecordSchedule(DID, "0");
                        DevicesManage.getInstance().getVencPrompt(DID);
                        if(Utils.isDeviceType(deviceVO.getDevType(),"K100","Y100")) {
                            DevicesManage.getInstance().getMirrorMode(DID, "0");
                        }
                    } else {
                        DevicesManage.getInstance().getMirrorMode(DID, "0");
                        DevicesManage.getInstance().getIRcutSetting(DID, "0");
                    }
                }
            } else if (intent.getAction().equals("com.welteren.gcd10000.RET_DEVICECAP")) {
                // If the reply does not say "yes" for sd, the branch ends before the PTZ rows are
                // touched, so they keep their current visibility.
                String sd = intent.getStringExtra("sd");
                if (!"yes".equals(sd)) {
                    return;
                }
                String ptz = intent.getStringExtra("ptz");// 支持的话会有"yes"
                if ("yes".equals(ptz)) {
                    ll_set_ptz_speed.setVisibility(View.VISIBLE);
                    tv_set_ptz_speed_line.setVisibility(View.VISIBLE);
                    // The PTZConfig reply is handled in the GET_SET_CONFIG_BY_HTTP branch as which
                    // 3; it fills the speed label and stores setSpeedXml.
                    DevicesManage.getInstance().cmd902(DID, "GET /PTZ/Config", "");
                } else {
                    ll_set_ptz_speed.setVisibility(View.GONE);
                    tv_set_ptz_speed_line.setVisibility(View.GONE);
                }
                Log.i(TAG, "ptz=" + ptz);
            } else if ("com.welteren.gcd10000.RET_GET_DEVICETIME".equals(action)) {
                Calendar c = (Calendar) intent.getSerializableExtra("time");
                // The pattern "zzz" gives the short zone name in the device's own time zone. The
                // <Time> reply later puts it in parentheses after the clock, so this broadcast
                // needs to arrive first for the zone to show.
                SimpleDateFormat format = new SimpleDateFormat("zzz");
                format.setTimeZone(c.getTimeZone());
                String timeZone = format.format(c.getTime());
                detailVO.setDevTime(timeZone);
                DevicesManage.getInstance().cmd902(DID, "GET /System/Time", "");
            } else if ("com.welteren.gcd10000.RET_GET_NETWORK_INFO".equals(action)) {
                String msg = intent.getStringExtra("result");
                // A failed network query also closes the loading dialog, so the user is not left
                // waiting for the timeout.
                if( "ok".equals(msg) == false){
                    if(progressShow) {
                        progressShow = false;
                        pd.dismiss();
                    }
                    Utils.errorMessage(mcontext, msg);
                    return;
                }
                String netcardType = intent.getStringExtra("netcardType");
                String netcardTypeTxt = "";
                detailVO.setNetwork(netcardType);
                // Both "wired1" and "wired2" show as wired and "wifi" shows as wireless; any other
                // type clears the label, though the raw type is still stored in detailVO.
                if ("wired1".equals(netcardType) == true || "wired2".equals(netcardType)) {
                    netcardTypeTxt = getString(R.string.network_type_wire);
                } else if ("wifi".equals(netcardType) == true) {
                    netcardTypeTxt = getString(R.string.network_type_wireless);
                }
                tv_set_network.setText(netcardTypeTxt);
            } else if ("com.welteren.gcd10000.RET_GET_NETCFG".equals(action)) {
                // Replies for a different device are ignored, since this broadcast may be sent for
                // any device.
                if (!DID.equals(intent.getStringExtra("DID"))) {
                    return;
                }
                ArrayList<NetworkVO> listNetwork = (ArrayList<NetworkVO>) intent.getSerializableExtra("network");
                int index = 1;
                String netcardTypeTxt = "";
                // Only the first card in the list sets the label and detailVO. For cards [wire,
                // wireless] the label reads wired and the stored network is "wire"; an empty list
                // clears the label.
                for (NetworkVO info : listNetwork) {
                    String netcardType = info.getType();
                    if(index == 1) {
                        if ("wireless".equals(netcardType)) {
                            netcardTypeTxt = getString(R.string.wifi_network_type) + ": " + getString(R.string.network_type_wireless);
                        } else if ("wire".equals(netcardType)) {
                            netcardTypeTxt = getString(R.string.wifi_network_type) + ": " + getString(R.string.network_type_wire);
                        }
                        detailVO.setNetwork(netcardType);
                    }
                    index++;
                }
                tv_set_network.setText(netcardTypeTxt);
            } else if ("com.welteren.gcd10000.RET_GET_MIRROR_MODE".equals(action)) {
                // The four known mirror modes map to their strings; an unknown mode leaves the
                // prefix with nothing after it.
                String mirror = intent.getStringExtra("mode");
                String mirrorTxt = "";
                if ("disable".equals(mirror)) {
                    mirrorTxt = getString(R.string.mirror_disable);
                } else if ("up-down".equals(mirror)) {
                    mirrorTxt = getString(R.string.mirror_up_down);
                } else if ("left-right".equals(mirror)) {
                    mirrorTxt = getString(R.string.mirror_left_right);
                } else if ("center".equals(mirror)) {
                    mirrorTxt = getString(R.string.mirror_center);
                }
                tv_set_mirror.setText(getString(R.string.mirror_mode) + ": " + mirrorTxt);
            } else if ("com.welteren.gcd10000.RET_GET_RECORD_SCHEDULE".equals(action)) {
                String schedule = intent.getStringExtra("switch");
                String recordTxt = getString(R.string.record_on_off);
                // Only "on" and "off" change the label and detailVO; any other value keeps what
                // was shown before.
                if (SWITCH_ON.equals(schedule)) {
                    recordTxt = recordTxt + ": " + getString(R.string.on);
                    tv_set_video.setText(recordTxt);
                    detailVO.setRecordSwitch(schedule);
                } else if (SWITCH_OFF.equals(schedule)) {
                    recordTxt = recordTxt + ": " + getString(R.string.off);
                    tv_set_video.setText(recordTxt);
                    detailVO.setRecordSwitch(schedule);
                }
            } else if ("com.welteren.gcd10000.RET_GET_MOTION".equals(action)) {
                String sensitivity = intent.getStringExtra("sensitivity");
                String motionTxt = "";
                // "disable" uses the receive-message prefix, while the three levels use the
                // sensitivity prefix. detailVO keeps the shown text, not the raw value, and
                // onActivityResult later overwrites it with "true" or "false".
                if ("disable".equals(sensitivity)) {
                    motionTxt = getString(R.string.motion_receive_msg) + ": " + getString(R.string.motion_disable);
                } else if ("low".equals(sensitivity)) {
                    motionTxt = getString(R.string.motion_sensitivity) + ": " + getString(R.string.motion_low);
                } else if ("middle".equals(sensitivity)) {
                    motionTxt = getString(R.string.motion_sensitivity) + ": " + getString(R.string.motion_middle);
                } else if ("high".equals(sensitivity)) {
                    motionTxt = getString(R.string.motion_sensitivity) + ": " + getString(R.string.motion_high);
                }
                tv_set_motion.setText(motionTxt);
                detailVO.setAlarmSwitch(motionTxt);
            } else if ("com.welteren.gcd10000.RET_GET_SDCARD_INFO".equals(action)) {
                String result = intent.getStringExtra("result");
                String available = intent.getStringExtra("available");
                String sdcardTxt = getString(R.string.sdcard_exists);
                // The size in KB becomes MB through integer division and then GB from 102.4 MB up.
                // "51200" gives 50, shown as "50 MB"; "204800" gives 200, and 200/1024 is shown as
                // "0.20 GB". "1500" gives 1. A text that is not a number throws
                // NumberFormatException.
                if ("ok".equals(result) && !Tools.isEmpty(available)) {
                    // 该值单位为KB
                    float solar = Integer.parseInt(available) / 1024;//转为MB
                    DecimalFormat df = new DecimalFormat("0");
                    String m = df.format(solar) + " MB";
                    if(solar >= 102.4){
                        DecimalFormat df2 = new DecimalFormat("0.00");
                        float GB = solar/1024;
                        m = df2.format(GB) + " GB";
                    }
                    sdcardTxt = getString(R.string.sdcard_available) + ": " + m;
                }
                tv_set_sdcard.setText(sdcardTxt);
                // The raw KB string is stored even when the result is not "ok".
                detailVO.setSdCard(available);
            } else if ("com.welteren.gcd10000.RET_GET_IRCUT_SETTING".equals(action)) {
                String mode = intent.getStringExtra("mode");
                String irCutTxt = "";
                // Each of the five IR-cut modes maps to a string; the raw mode is stored in
                // detailVO whatever its value.
                if (IRCUT_MODE_AUTO.equals(mode)) {
                    irCutTxt = getString(R.string.ircut_auto);
                } else if (IRCUT_MODE_DAY.equals(mode)) {
                    irCutTxt = getString(R.string.ircut_day);
                } else if (IRCUT_MODE_NIGHT.equals(mode)) {
                    irCutTxt = getString(R.string.ircut_night);
                } else if (IRCUT_MODE_TIME.equals(mode)) {
                    irCutTxt = getString(R.string.ircut_time);
                } else if (IRCUT_MODE_UNSUPPORT.equals(mode)) {
                    irCutTxt = getString(R.string.ircut_unsupport);
                }
                tv_set_ircut.setText(getString(R.string.set_ircut) + ": " + irCutTxt);
                detailVO.setIrcut(mode);
            } else if ("com.welteren.gcd10000.RET_GET_VENC_PROMPT".equals(action)) {
                String prompt = intent.getStringExtra("switch");
                String promptTxt = "";
                // Any value other than "on", a missing one included, shows as off. The text goes
                // into the reboot/reset row's label.
                if (SWITCH_ON.equals(prompt)) {
                    promptTxt = getString(R.string.on);
                } else {
                    promptTxt = getString(R.string.off);
                }
                tv_set_reboot_reset.setText(getString(R.string.device_alert_audio) + ": " + promptTxt);
                detailVO.setPromptSwitch(prompt);
            }else if("com.welteren.gcd10000.RET_DEVICECAP".equals(action)){
                Bundle extras = intent.getExtras();
                for (String key: extras.keySet())
                {
                    String value = extras.getString(key);
                    Log.e(TAG, "key="+key+",value="+value);
                }

                String sd = intent.getStringExtra("sd");
                String hdd = intent.getStringExtra("hdd");
                String audio = intent.getStringExtra("audio");
                String two_way_audio = intent.getStringExtra("two_way_audio");
                String alarmin = intent.getStringExtra("alarmin");
                String alarmout = intent.getStringExtra("alarmout");
                String push = intent.getStringExtra("push");
                String other = intent.getStringExtra("other");
                Log.i(TAG, "push=" + push);
                if("no".equals(sd)){ //没sd卡 则不显示存储相关
                    ll_set_sdcard.setVisibility(View.GONE);
                    tv_set_sdcard_line.setVisibility(View.GONE);
                }
            } else if ("com.welteren.gcd10000.GET_SET_CONFIG_BY_HTTP".equals(action)) {
                // Handles XML replies to the cmd902 requests. The type of reply is chosen from the
                // first root tag found, checked in this order: Device, ResponseStatus, PTZConfig,
                // UserList, Time.
                String result = intent.getStringExtra("result");
                String http = intent.getStringExtra("http");
                if(result.equals("ok")==false){
                    Log.e(TAG, "get audio set failed,http=" + http);
                    return;
                }
                Log.e(TAG, "http=" + http);
                int offset = 0;
                String xml = "";
                int which = 0;
                // Matching both "<Device " and "<Device>" catches the tag with or without
                // attributes without also matching longer names such as "<DeviceX". The first tag
                // that matches wins.
                if(http.contains("<Device ")||http.contains("<Device>")){
                    offset = http.indexOf("<Device");
                    which = 1;
                }else if(http.contains("<ResponseStatus ")||http.contains("<ResponseStatus>")){
                    offset = http.indexOf("<ResponseStatus");
                    which = 2;
                }else if(http.contains("<PTZConfig ")||http.contains("<PTZConfig>")){
                    offset = http.indexOf("<PTZConfig");
                    which = 3;
                }else if(http.contains("<UserList ")||http.contains("<UserList>")){
                    offset = http.indexOf("<UserList");
                    which = 4;
                }else if(http.contains("<Time ")||http.contains("<Time>")){
                    offset = http.indexOf("<Time");
                    which = 5;
                }
                if(which != 0) {
                    // The text before the root tag, such as the response header, is cut off, so
                    // only the XML reaches the parser.
                    xml = http.substring(offset, http.length());
                }
                if(which == 3) {
                    // The full PTZConfig XML is kept so that setPTZSpeed can send it back with
                    // only the speed changed.
                    setSpeedXml = xml;
                }
                // Replies with none of the known root tags leave xml empty and end here.
                if (xml == null || xml.length() <= 0) return;
                NodeList nodeList = Utils.getNodeList(xml);
                if (nodeList == null) return;
                Node node;
                // Device capability reply: each FunctionList entry shows or hides its row.
                // Boolean.parseBoolean accepts "true" in any letter case and treats everything
                // else, an empty text included, as false, so the row is hidden.
                if(which == 1) {
                    for (int i = 0; i < nodeList.getLength(); i++) {
                        node = nodeList.item(i);
                        if (node.getNodeName().equals("FunctionList")) {
                            NodeList children = node.getChildNodes();
                            for (int k = 0; k < children.getLength(); k++) {
                                Node childNode = children.item(k);
                                if (childNode.getNodeName().equals("WIFI")) {
                                    String childValue = childNode.getFirstChild().getTextContent();
                                    if (childValue != null && childValue.length() > 0 && Boolean.parseBoolean(childValue)) {
                                        ll_set_wifi.setVisibility(View.VISIBLE);
                                        tv_set_wifi_line.setVisibility(View.VISIBLE);
                                    } else {
                                        ll_set_wifi.setVisibility(View.GONE);
                                        tv_set_wifi_line.setVisibility(View.GONE);
                                    }
                                }else if (childNode.getNodeName().equals("RecordPlanV2")) {
                                    NodeList children2 = childNode.getChildNodes();
                                    for (int k2 = 0; k2 < children2.getLength(); k2++) {
                                        Node childNode2 = children2.item(k2);
                                        if (childNode2.getNodeName().equals("Support")) {
                                            String childValue = childNode2.getTextContent();
                                            // Only the exact text "true" turns this static flag
                                            // on; DeviceSetFragActivity reads it once the
                                            // sub-screen opens.
                                            DeviceSetFragActivity.isSupportRecordPlanV2 = childValue!=null && childValue.equals("true");
                                        }
                                    }
                                }else if (childNode.getNodeName().equals("DetectRegion")) {
                                    NodeList children2 = childNode.getChildNodes();
                                    for (int k2 = 0; k2 < children2.getLength(); k2++) {
                                        Node childNode2 = children2.item(k2);
                                        if (childNode2.getNodeName().equals("PolygonRegion")) {
                                            NodeList children3 = childNode2.getChildNodes();
                                            for (int k3 = 0; k3 < children3.getLength(); k3++) {
                                                Node childNode3 = children3.item(k3);
                                                if (childNode3.getNodeName().equals("Support")) {
                                                    String childValue = childNode3.getTextContent();
                                                    DeviceSetFragActivity.isSupportPolygonRegion = childValue!=null && childValue.equals("true");
                                                }
                                            }
                                        }
                                    }
                                    // Polygon-region support hides the human-detection row. The
                                    // PeopleDetect check below keeps it hidden, but only if
                                    // FunctionList comes before FunctionListAboutChannel in the
                                    // reply.
                                    if(DeviceSetFragActivity.isSupportPolygonRegion){
                                        ll_set_human_detection.setVisibility(View.GONE);
                                        tv_set_human_detection_line.setVisibility(View.GONE);
                                    }
                                }else if (childNode.getNodeName().equals("FTP")) {
                                    String childValue = childNode.getTextContent();
                                    if (childValue != null && childValue.length() > 0 && Boolean.parseBoolean(childValue)) {
                                        ll_set_ftp.setVisibility(View.VISIBLE);
                                        tv_set_ftp_line.setVisibility(View.VISIBLE);
                                    } else {
                                        ll_set_ftp.setVisibility(View.GONE);
                                        tv_set_ftp_line.setVisibility(View.GONE);
                                    }
                                }else if (childNode.getNodeName().equals("Email")) {
                                    String childValue = childNode.getTextContent();
                                    if (childValue != null && childValue.length() > 0 && Boolean.parseBoolean(childValue)) {
                                        ll_set_email.setVisibility(View.VISIBLE);
                                        tv_set_email_line.setVisibility(View.VISIBLE);
                                    } else {
                                        ll_set_email.setVisibility(View.GONE);
                                        tv_set_email_line.setVisibility(View.GONE);
                                    }
                                }else if (childNode.getNodeName().equals("WiredNetwork")) {
                                    String childValue = childNode.getTextContent();
                                    if (childValue != null && childValue.length() > 0 && Boolean.parseBoolean(childValue)) {
                                        ll_set_network.setVisibility(View.VISIBLE);
                                        tv_set_network_line.setVisibility(View.VISIBLE);
                                    } else {
                                        ll_set_network.setVisibility(View.GONE);
                                        tv_set_network_line.setVisibility(View.GONE);
                                    }
                                }else if (childNode.getNodeName().equals("TimeSnapshot")) {
                                    String childValue = childNode.getTextContent();
                                    if (childValue != null && childValue.length() > 0 && Boolean.parseBoolean(childValue)) {
                                        ll_set_time_capture.setVisibility(View.VISIBLE);
                                        tv_set_time_capture_line.setVisibility(View.VISIBLE);
                                    } else {
                                        ll_set_time_capture.setVisibility(View.GONE);
                                        tv_set_time_capture_line.setVisibility(View.GONE);
                                    }
                                }else if (childNode.getNodeName().equals("SD")) {
                                    String childValue = childNode.getTextContent();
                                    if (childValue != null && childValue.length() > 0 && Boolean.parseBoolean(childValue)) {
                                        ll_set_sdcard.setVisibility(View.VISIBLE);
                                        tv_set_sdcard_line.setVisibility(View.VISIBLE);
                                    } else {
                                        ll_set_sdcard.setVisibility(View.GONE);
                                        tv_set_sdcard_line.setVisibility(View.GONE);
                                    }
                                }else if (childNode.getNodeName().equals("ShakingHead")) {
                                    String childValue = childNode.getTextContent();
                                    if (childValue != null && childValue.length() > 0 && Boolean.parseBoolean(childValue)) {
                                        ll_set_ptz_speed.setVisibility(View.VISIBLE);
                                        tv_set_ptz_speed_line.setVisibility(View.VISIBLE);
                                        // Devices that report ShakingHead also get their PTZ
                                        // config requested, which fills the speed label.
                                        DevicesManage.getInstance().cmd902(DID, "GET /PTZ/Config", "");
                                    } else {
                                        ll_set_ptz_speed.setVisibility(View.GONE);
                                        tv_set_ptz_speed_line.setVisibility(View.GONE);
                                    }
                                }else if (childNode.getNodeName().equals("AudioAlarm")) {
                                    String childValue = childNode.getTextContent();
                                    if (childValue != null && childValue.length() > 0 && Boolean.parseBoolean(childValue)) {
                                        ll_set_alarm_sound.setVisibility(View.VISIBLE);
                                        tv_set_alarm_sound_line.setVisibility(View.VISIBLE);
                                    } else {
                                        ll_set_alarm_sound.setVisibility(View.GONE);
                                        tv_set_alarm_sound_line.setVisibility(View.GONE);
                                    }
                                }else if (childNode.getNodeName().equals("FaceFunction")) {
                                    NodeList children2 = childNode.getChildNodes();
                                    for (int k2 = 0; k2 < children2.getLength(); k2++) {
                                        Node childNode2 = children2.item(k2);
                                        if (childNode2.getNodeName().equals("FaceReco")) {
                                            String childValue = childNode2.getTextContent();
                                            if (childValue != null && childValue.length() > 0 && Boolean.parseBoolean(childValue)) {
                                                ll_set_face_recognition.setVisibility(View.VISIBLE);
                                                tv_set_face_recognition_line.setVisibility(View.VISIBLE);
                                            } else {
                                                ll_set_face_recognition.setVisibility(View.GONE);
                                                tv_set_face_recognition_line.setVisibility(View.GONE);
                                            }
                                        }
                                    }
                                }
                            }
                        } else if (node.getNodeName().equals("FunctionListAboutChannel")) {
                            NodeList children = node.getChildNodes();
                            for (int k = 0; k < children.getLength(); k++) {
                                Node childNode = children.item(k);
                                if (childNode.getNodeName().equals("ChannelList")) {
                                    NodeList children2 = childNode.getChildNodes();
                                    for (int k2 = 0; k2 < children2.getLength(); k2++) {
                                        Node childNode2 = children2.item(k2);
                                        if (childNode2.getNodeName().equals("Channel")) {
                                            NodeList children3 = childNode2.getChildNodes();
                                            for (int k3 = 0; k3 < children3.getLength(); k3++) {
                                                Node childNode3 = children3.item(k3);
                                                if (childNode3.getNodeName().equals("SmartEvent")) {
                                                    NodeList children4 = childNode3.getChildNodes();
                                                    for (int k4 = 0; k4 < children4.getLength(); k4++) {
                                                        Node childNode4 = children4.item(k4);
                                                        if (childNode4.getNodeName().equals("PeopleDetect")) {
                                                            String childValue = childNode4.getFirstChild().getTextContent();
                                                            if (childValue != null && Boolean.parseBoolean(childValue)) {
                                                                // PeopleDetect "true" shows human detection only
                                                                // when polygon regions are not supported; "false"
                                                                // always hides it.
                                                                if(!DeviceSetFragActivity.isSupportPolygonRegion) {
                                                                    ll_set_human_detection.setVisibility(View.VISIBLE);
                                                                    tv_set_human_detection_line.setVisibility(View.VISIBLE);
                                                                }
                                                            } else {
                                                                ll_set_human_detection.setVisibility(View.GONE);
                                                                tv_set_human_detection_line.setVisibility(View.GONE);
                                                            }
                                                        }

                                                    }
                                                } else if (childNode3.getNodeName().equals("Audio")) {
                                                    String childValue = childNode3.getTextContent();
                                                    if (childValue != null && Boolean.parseBoolean(childValue)) {
                                                        ll_set_audio.setVisibility(View.VISIBLE);
                                                        tv_set_audio_line.setVisibility(View.VISIBLE);
                                                    } else {
                                                        ll_set_audio.setVisibility(View.GONE);
                                                        tv_set_audio_line.setVisibility(View.GONE);
                                                    }
                                                } else if (childNode3.getNodeName().equals("FaceTemperatureDetect")) {
                                                    String childValue = childNode3.getTextContent();
                                                    // Temperature detection shows or hides face
                                                    // recognition and temperature monitoring together.
                                                    if (childValue != null && Boolean.parseBoolean(childValue)) {
                                                        ll_set_face_recognition.setVisibility(View.VISIBLE);
                                                        tv_set_face_recognition_line.setVisibility(View.VISIBLE);
                                                        ll_set_temp_monitoring.setVisibility(View.VISIBLE);
                                                        tv_set_temp_monitoring_line.setVisibility(View.VISIBLE);
                                                    } else {
                                                        ll_set_face_recognition.setVisibility(View.GONE);
                                                        tv_set_face_recognition_line.setVisibility(View.GONE);
                                                        ll_set_temp_monitoring.setVisibility(View.GONE);
                                                        tv_set_temp_monitoring_line.setVisibility(View.GONE);
                                                    }
                                                }else if (childNode3.getNodeName().equals("MaskDetect")) {
                                                    NodeList children5 = childNode3.getChildNodes();
                                                    for (int k5 = 0; k5 < children5.getLength(); k5++) {
                                                        Node childNode5 = children5.item(k5);
                                                        if (childNode5.getNodeName().equals("Support")) {
                                                            String childValue = childNode5.getTextContent();
                                                            if (childValue != null && Boolean.parseBoolean(childValue)) {
                                                                ll_set_mask_detect.setVisibility(View.VISIBLE);
                                                                tv_set_mask_detect_line.setVisibility(View.VISIBLE);
                                                            } else {
                                                                ll_set_mask_detect.setVisibility(View.GONE);
                                                                tv_set_mask_detect_line.setVisibility(View.GONE);
                                                            }
                                                        }

                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }else if(which == 2) {
                    // A ResponseStatus answers a save, so the loading dialog is closed first.
                    if(progressShow) {
                        progressShow = false;
                        pd.dismiss();
                    }
                    // "-1" is kept when the reply has no statusCode, and it falls through to the
                    // failure toast.
                    String statusCode = "-1";
                    for (int i = 0; i < nodeList.getLength(); i++) {
                        node = nodeList.item(i);
                        if (node.getNodeName().equals("statusCode")) {
                            statusCode = node.getFirstChild().getNodeValue();
                        }else if (node.getNodeName().equals("requestURL")) {
                            Log.i(TAG, "requestURL=" + node.getFirstChild().getNodeValue());
                        }
                    }

                    // Status "16007" ends the branch with no toast; "0" shows success and any
                    // other code shows failure.
                    if (statusCode.equals("16007")){
                        return;
                    }else if ("0".equals(statusCode) ) {
                        Toast.makeShort(mcontext, getString(R.string.save_success));
                    }else{
                        Toast.makeShort(mcontext,getString(R.string.setting_save_failed));
                    }
                }else if(which == 3) {
                    for (int i = 0; i < nodeList.getLength(); i++) {
                        node = nodeList.item(i);
                        if (node.getNodeName().equals("PTZConfigChannel")) {
                            NodeList children = node.getChildNodes();
                            for (int k = 0; k < children.getLength(); k++) {
                                Node childNode = children.item(k);
                                if (childNode.getNodeName().equals("Speed")) {
                                    String childValue = childNode.getFirstChild().getTextContent();
                                    // The device's speed goes into the label, and onClick reads it
                                    // to mark the current item when the dialog opens.
                                    tv_set_ptz_speed.setText(childValue);
                                }
                            }
                        }
                    }
                }else if(which == 4) {
                    // Each User element becomes one UserVO; a child that is missing leaves its
                    // field unset.
                    List<UserVO> users = new ArrayList<>();
                    for (int i = 0; i < nodeList.getLength(); i++) {
                        node = nodeList.item(i);
                        if (node.getNodeName().equals("User")) {
                            NodeList children = node.getChildNodes();
                            UserVO userVO = new UserVO();
                            for (int k = 0; k < children.getLength(); k++) {
                                Node childNode = children.item(k);
                                String nodeName =  childNode.getNodeName();
                                if (nodeName.equals("UserName")) {
                                    userVO.setUsername(childNode.getTextContent());
                                }
                                if (nodeName.equals("ID")) {
                                    userVO.setId(childNode.getTextContent());
                                }
                                if (nodeName.equals("IPAddress")) {
                                    userVO.setIpAddress(childNode.getTextContent());
                                }
                                if (nodeName.equals("MACAddress")) {
                                    userVO.setMacAddress(childNode.getTextContent());
                                }
                                if (nodeName.equals("UserLevel")) {
                                    userVO.setLevel(childNode.getTextContent());
                                }
                            }
                            users.add(userVO);
                        }
                    }
                }else if(which == 5) {
                    for (int i = 0; i < nodeList.getLength(); i++) {
                        node = nodeList.item(i);
                        if ("SystemTime".equals(node.getNodeName())){
                            String systemTime = node.getTextContent();
                            // The SystemTime text is split into fields, formatted, and followed by
                            // the time zone that RET_GET_DEVICETIME stored in detailVO.
                            DateTimeVO dateTimeVO = handlerViewTime(systemTime);
                            String strTime = convertTimeObject(dateTimeVO) + " (" + detailVO.getDevTime() + ")";
                            tv_set_time.setText(strTime);
                        }
                    }
                }
            }
        }
    };

    /**
     * Reads fixed positions: year from characters 0 to 3, month 4 to 5, day 6 to 7, then hour,
     * minute and second from 9 to 14, skipping character 8. A short or non-numeric text stops at
     * the first failure: earlier fields are set and the rest stay as the new DateTimeVO holds
     * them.
     */
    private DateTimeVO handlerViewTime(String time) {
        DateTimeVO vo = new DateTimeVO();
        try {
            vo.setYear(Integer.parseInt(time.substring(0,4)));
            vo.setMonth(Integer.parseInt(time.substring(4,6)));
            vo.setDay(Integer.parseInt(time.substring(6,8)));
            vo.setHour(Integer.parseInt(time.substring(9,11)));
            vo.setMinute(Integer.parseInt(time.substring(11,13)));
            vo.setSecond(Integer.parseInt(time.substring(13,15)));
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }
        return vo;
    }
    /**
     * Builds "year-MM-dd HH:mm:ss", with each field after the year padded to two digits by
     * formatDate.
     */
    private String convertTimeObject(DateTimeVO dateTimeVO) {
        StringBuffer buffer = new StringBuffer();
        buffer.append(dateTimeVO.getYear()).append("-").append(formatDate(dateTimeVO.getMonth())).append("-")
                .append(formatDate(dateTimeVO.getDay())).append(" ").append(formatDate(dateTimeVO.getHour())).append(":")
                .append(formatDate(dateTimeVO.getMinute())).append(":").append(formatDate(dateTimeVO.getSecond()));
        return buffer.toString();
    }

    /**
     * Pads single digits with a leading zero: 3 becomes "03" and 12 stays "12". Despite the
     * parameter name it is used for every time field.
     */
    private String formatDate(int month) {
        return month > 9 ? String.valueOf(month) : "0"+month;
    }
    /**
     * Receives the web API replies that modifyOperate starts. It closes any open loading dialog,
     * then shows a toast for the network failure or for the reply's exit_code.
     */
    private Handler mhandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if(progressShow) {
                progressShow = false;
                pd.dismiss();
            }
            if (msg.what == HttpOperate.NETWORK_FAILED) {
                Toast.makeShort(mcontext, R.string.server_data_exception);
                return;
            }
            // Any reply that is not a network failure is parsed as JSON; exit_code "0" counts as
            // success, and unparsable text is only logged.
            String jsRet = msg.obj.toString();
            try {
                JSONObject result = new JSONObject(jsRet);
                String exit_code = result.optString("exit_code");
                if (("0").equals(exit_code)) {
                    // The local list gets the changed deviceVO only after the server confirms.
                    FList.getInstance().update(deviceVO); //更新本地fList
                    Toast.makeShort(mcontext, getString(R.string.modify_device_success));
                } else {
                    Toast.makeShort(mcontext, getString(R.string.modify_device_fail));
                }
            } catch (Exception e) {
                Log.e(TAG, e.toString(), e);
            }
        }
    };
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregistering only when the flag is set avoids an error when the activity ends while a
        // sub-screen has already stopped the receiver.
        if (isRegFilter) {
            isRegFilter = false;
            unregisterReceiver(receiverCallback);
        }
        // Closes the dialog if it is still showing, so it does not outlive the activity's window.
        if(progressShow) {
            progressShow = false;
            pd.dismiss();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Result 1 from the sub-screen is passed up, with its data when present, and this screen
        // closes too.
        if (resultCode == 1) {
            if(data != null)
                setResult(resultCode,data);
            finish();
        }else if(resultCode == 888){
            if(data != null){
                boolean isMotion =  data.getBooleanExtra("isMotion",false);
                String motionTxt = getString(R.string.motion_receive_msg) + ": " + getString(R.string.off);
                if(isMotion){
                    motionTxt = getString(R.string.motion_receive_msg) + ": " + getString(R.string.on);
                }
                tv_set_motion.setText(motionTxt);
                detailVO.setAlarmSwitch(String.valueOf(isMotion));
            }
        }
    }
}
