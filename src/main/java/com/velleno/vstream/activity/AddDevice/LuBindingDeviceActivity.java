/*
 * Shows a progress countdown while a newly set-up camera tries to come online, then registers it
 * with a server once it reports online while the phone is off the camera's own network. onCreate
 * builds mCamera from the "devid" extra, starts a one-second tick on mUIHandler and registers a
 * receiver for device-state and device-found broadcasts. Each tick advances the bar, and the first
 * time the phone is off the camera's network it refreshes the device list's online state after a
 * delay. A state broadcast with status 1 sends the add request, and its reply through addHandler
 * shows the success dialog. If the count runs out, exitConfigNet stops everything and a failure
 * dialog appears.
 */
package com.velleno.vstream.activity.AddDevice;

import android.app.AlertDialog;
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
import android.widget.ProgressBar;
import android.widget.TextView;

import com.welteren.erp.operate.HttpOperate;
import com.welteren.gcd10000.core.global.DevicesManage;
import com.lingdian.common.tools.util.Tools;
import com.velleno.vstream.R;
import com.velleno.vstream.activity.BaseActivity;
import com.velleno.vstream.data.SessionManager;
import com.velleno.vstream.entity.DeviceVO;
import com.velleno.vstream.global.FList;
import com.velleno.vstream.utils.Utils;

import org.json.JSONObject;

public class LuBindingDeviceActivity extends BaseActivity {

    private static final String TAG = "LuBindingDeviceActivity";
    /**
     * Number of one-second ticks before giving up, and also the divisor for the progress
     * percentage.
     */
    static final int _max_config_second = 100;
    private static final int g_timer_msg = 1;
    /**
     * Device being set up; stays null when onCreate gets no "devid" extra, and then state
     * broadcasts are ignored and no connection check runs until a device-found broadcast supplies
     * one.
     */
    DeviceVO mCamera = null;
    public static String g_config_wifi_ssid;
    public static String g_config_wifi_pwd;
    public static String g_config_devid;

    private Context m_context;

    ProgressBar progressbar;
    private TextView tv_progress;

    /**
     * True until success, timeout or exit; once false, pending ticks return at once and backAction
     * skips the confirmation dialog.
     */
    boolean _isConfiging = true;
    int _timecount = 0;
    /**
     * Cleared the first time the off-network offline check passes and never set again, so the
     * delayed refresh thread starts at most once.
     */
    boolean _needConnect = true;

    /**
     * Serializes a timer tick against the device-found broadcast replacing mCamera.
     */
    Object addingLock = new Object();

    AlertDialog dialog = null;


    Handler mUIHandler;
    {
        // Built in an instance initializer so the handler exists before onCreate posts to it. Each
        // g_timer_msg runs one tick, and the tick posts the next message itself, so the chain ends
        // when a tick stops reposting or exitConfigNet removes the pending message.
        mUIHandler = new Handler(new Handler.Callback() {

            @Override
            public boolean handleMessage(Message msg) {
                if (msg.what == g_timer_msg) {
                    globalTimerAction();
                }
                return false;
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_binding_device);
        Intent intent = getIntent();
        String devid = intent.getStringExtra("devid");
        if (devid != null) {
            String name = "";
            // The display name is six characters cut from the ID: for example "ABCDEF-123456" (has
            // a dash) gives indices 7 to 12, "123456", and "ABCDEF123456X" gives indices 6 to 11,
            // also "123456". IDs shorter than 13 characters, or empty ones, get an empty name.
            if (!Tools.isEmpty(devid) && devid.length() >= 13) {
                if (devid.contains("-")) {
                    name = devid.substring(7, 13);
                }else {
                    name = devid.substring(6, 12);
                }
            }
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
            mCamera = new DeviceVO(devid);
            mCamera.setUserId(settings.getString("account", "-1"));
            mCamera.setName(name);
            mCamera.setUsername("admin");
            mCamera.setPassword("admin");

        }
        m_context = this;
        initTitleView();
        initView();
        if (mCamera != null) {
            // The tick treats status 2 as offline, so this lets the first off-network tick act.
            mCamera.setIsOnline(2);
        }
        // First tick one second after start; later ticks are posted by globalTimerAction.
        mUIHandler.sendEmptyMessageDelayed(g_timer_msg, 1000);
        regFilter();
    }

    @Override
    protected void onDestroy() {
        // Stops the timer and unregisters without finishing again; an earlier exitConfigNet may
        // already have unregistered, which the catch there absorbs.
        exitConfigNet(false);
        super.onDestroy();
    }


    private void initView() {
        tv_page_title.setText(getString(R.string.sound_network_set));
        tv_progress = findViewById(R.id.tv_progress);
        progressbar = findViewById(R.id.progressbar);

    }

    public void regFilter() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.welteren.gcd10000.GET_DEVICES_STATE");
        filter.addAction("g_qrcodeFindDeviceIntentAction");
        // On Android 13 and later the receiver is registered as not exported; on older versions
        // only senders holding the package-scoped permission can reach it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // 针对Android 13做的适配
            this.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            this.registerReceiver(receiver, filter,
                    this.getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
        }
    }

    @Override
    protected void backAction() {
        // While still configuring the user must confirm, and the confirm button exits with result
        // 1; otherwise exit happens at once.
        if (_isConfiging) {

            dialog = Utils.dialog(m_context, getString(R.string.alert_info), getString(R.string.adddev_exit_confirm), false, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    exitConfigNet(true);
                    dialog.dismiss();
                }
            });
        }else {
            exitConfigNet(true);

        }
    }

    /**
     * Shared stop path for back, timeout, success and destroy. With back true it also refreshes
     * the device list's online state, sets result 1 and finishes. The receiver can be unregistered
     * here more than once, and the empty catch takes the exception a second unregister throws.
     */
    void exitConfigNet(boolean back){
        _isConfiging = false;
        mUIHandler.removeMessages(g_timer_msg);
        try {
            unregisterReceiver(receiver);
        } catch (Exception e) {
        }
        if (back) {
            FList.getInstance().updateOnlineState();
            setResult(1);
            this.finish();
        }
    }

    void globalTimerAction() {
        // Ticks run under addingLock so mCamera cannot be swapped by the device-found broadcast
        // mid-check.
        synchronized (addingLock) {

            if (!_isConfiging)
                return;
            ++_timecount;
            // Ticks 1 to 99 post the next tick; tick 100 takes the timeout branch, about 100
            // seconds after start.
            if (_timecount < _max_config_second) {
                mUIHandler.sendEmptyMessageDelayed(g_timer_msg, 1000);
                // Multiplying before dividing keeps the integer percentage exact; with a limit of
                // 100 it equals the tick count, e.g. tick 37 shows 37%, and the last shown value
                // is 99%.
                int progress = _timecount * 100 / _max_config_second;

                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        progressbar.setProgress(progress);
                        tv_progress.setText(progress+"%");
                    }
                });

                if (!_needConnect) {
                } else if (_max_config_second - _timecount > 3 && mCamera != null) {
                    String ssid = Utils.getConnectedSSID(m_context);
                    boolean isAPMode = false;
                    // AP mode means the phone is joined to a network whose SSID contains the
                    // device ID; a null SSID counts as not AP mode.
                    if (ssid != null && ssid.contains(mCamera.getDid()))
                        isAPMode = true;

                    boolean isOffline = false;
                    if (!isAPMode) {
                        int onlineS = mCamera.getIsOnline().intValue();
                        if (onlineS == 2)
                            isOffline = true;
                    }
                    // Off the camera's network and still marked offline: a background thread waits
                    // 3 seconds, marks the device offline again and refreshes the device list's
                    // online state on the UI thread.
                    if (!isAPMode && isOffline) {
                        _needConnect = false;
                        Log.i(TAG, "倒计时中判断当前不是AP了，并且为离线状态，可以连接设备");

                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    Thread.sleep(3000);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                                mCamera.setIsOnline(2);

                                runOnUiThread(new Runnable() {

                                    @Override
                                    public void run() {
                                        FList.getInstance().updateOnlineState();
                                    }
                                });
                            }
                        }).start();
                    } else if (isAPMode) {
                        // Still on the camera's own network, so it stays marked offline and the
                        // check repeats on the next tick.
                        mCamera.setIsOnline(2);
                    }
                }
            } else {
                // Timeout: stops the timer and receiver without finishing, so the failure dialog
                // controls when the screen closes.
                exitConfigNet(false);
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        showFailedAlert();
                    }
                });
            }
        }
    }

    /**
     * Chooses the AP-specific tip when the phone is still on the camera's network; either way the
     * button finishes with result 1.
     */
    void showFailedAlert() {
        String failed_tip = getString(R.string.config_network_failed_tip);
        String ssid = Utils.getConnectedSSID(m_context);
        if (mCamera != null) {
             if(ssid != null && ssid.contains(mCamera.getDid())){
                failed_tip = getString(R.string.config_network_failed_tip_ap);
            }
        }
        dialog = Utils.dialog(m_context, getString(R.string.alert_info), failed_tip, true, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(1);
                finish();
                dialog.dismiss();
            }
        });
    }

    void showSucceedAlert() {
        // The timer and receiver stop first so no tick or broadcast acts behind the success
        // dialog.
        exitConfigNet(false);
        dialog = Utils.dialog(m_context, getString(R.string.alert_info), getString(R.string.config_network_succeed_tip), true, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(1);
                finish();
                dialog.dismiss();
            }
        });
    }

    BroadcastReceiver receiver = new BroadcastReceiver(){

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.welteren.gcd10000.GET_DEVICES_STATE".equals(action)){
                String devid = intent.getStringExtra("DID");
                // Ignores state for any other device and when no device is known yet.
                if(mCamera == null || !mCamera.getDid().equals(devid)){
                    return;
                }
                int status = intent.getIntExtra("status", 0);
                // On status 1, if the phone is still on the camera's network the report is ignored
                // and the device stays offline. Otherwise ticking stops and the add request is
                // sent; the receiver stays registered until showSucceedAlert.
                if(status == 1){
                    //普通模式，提示配网成功
                    String ssid = Utils.getConnectedSSID(m_context);
                    if (ssid != null && ssid.contains(mCamera.getDid())) {
                        //仍然是AP模式，忽略
                        Log.d(TAG, "仍然是AP模式，忽略");
                        mCamera.setIsOnline(2);
                    } else {
                        //请求添加设备的接口，并提示用户
                        Log.d(TAG, "配网成功，提示返回");
                        _isConfiging = false;
                        addOperate(mCamera);
                    }
                }else{
                    // For any other status, a background thread waits 200 ms, marks the device
                    // offline and asks DevicesManage to check this device again.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                Thread.sleep(200);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            mCamera.setIsOnline(2);
                            DevicesManage.getInstance().checkStatus(mCamera.getDid());
                        }
                    }).start();
                }
            }else if("g_qrcodeFindDeviceIntentAction".equals(action)){
                String devid = intent.getStringExtra("devid");
                // Replaces any earlier device, naming and defaults built exactly as in onCreate,
                // and marks it offline so the tick treats it as not yet connected.
                synchronized (addingLock) {
                    String name = "";
                    if (!Tools.isEmpty(devid) && devid.length() >= 13) {
                        if (devid.contains("-")) {
                            name = devid.substring(7, 13);
                        }else {
                            name = devid.substring(6, 12);
                        }
                    }
                    SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(m_context);
                    mCamera = new DeviceVO(devid);
                    mCamera.setUserId(settings.getString("account", "-1"));
                    mCamera.setName(name);
                    mCamera.setUsername("admin");
                    mCamera.setPassword("admin");
                    mCamera.setIsOnline(2);
                }
            }
        }

    };

    /**
     * Any message delivered here shows the success dialog; the reply contents are not examined.
     */
    Handler addHandler = new Handler(){

        @Override
        public void handleMessage(Message msg) {
            showSucceedAlert();

        }

    };

    /**
     * The endpoint depends on the "object_logo" session value. The request URL is that endpoint
     * followed by "?" with no parameters, and the device fields travel as JSON in the POST body,
     * with the name used for both cam_name and cam_desc. If building the JSON throws, the error is
     * logged and the request is still sent with the fields added so far.
     */
    private void addOperate(final DeviceVO camera) {
        String url = "";
        if ("ifabooa".equals(SessionManager.getInstance().getStringValue(m_context, "object_logo"))) {
            url = "http://erp.vendor.example:8080/p6s/api/mgr/userDevice/addNewDevice";
        } else {
            url = "https://www.cloud.partner.example/tool/webapi/private/index.php/newcam/";
        }
        StringBuffer sb = new StringBuffer();
        sb.append(url).append("?");
        JSONObject jo = new JSONObject();
        try {
            jo.accumulate("new_uid", camera.getDid());
            jo.accumulate("cam_usr", camera.getUsername());
            jo.accumulate("cam_psw", camera.getPassword());
            jo.accumulate("cam_name", camera.getName());
            jo.accumulate("cam_desc", camera.getName());
        } catch (Exception e) {
            Log.e(TAG, e.toString(), e);
        }
        HttpOperate.request(addHandler, sb.toString(), HttpOperate.METHOD_POST, jo.toString());
    }
}
