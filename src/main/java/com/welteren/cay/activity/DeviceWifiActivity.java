/*
 * Lets the user choose a Wi-Fi network for a device, send its credentials to the device, and then
 * join that network from the phone. onCreate reads the device id and a search string from the
 * Intent, registers resultReceiver and loads the device's access-point list. It then polls until
 * the phone is on Wi-Fi and asks the device for its wifi info through handler message 1. Replies
 * come in as broadcasts and go through handleWifiInfo, which stores the ssid and random value that
 * setWifi needs; a successful set reply starts connectWifi, whose timer either finishes the
 * activity or opens DeviceWifiStatusActivity. The flags getInfoPending, setInfoPending,
 * settingWifi and loading are shared by the UI thread, the timers and the receiver, and record
 * which request is still outstanding.
 */
package com.welteren.cay.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputType;
import android.text.Selection;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import common.core.base.util.text.StringUtils;

import com.welteren.cay.adapter.ApListAdapter;
import com.welteren.cay.utils.DialogUtils;
import com.welteren.core.utils.Toast;
import com.welteren.core.utils.WifiAdmin;
import com.welteren.gcd10000.core.entity.APListVO;
import com.welteren.gcd10000.core.global.DevicesManage;
import com.velleno.vstream.R;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用户对设备的WIFI设置的相关操作
 */
@SuppressLint("InflateParams")
public class DeviceWifiActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener {
    private static final String TAG = DeviceWifiActivity.class.getSimpleName();
    private Activity activity;
    private String did;
    private WifiAdmin wifiAdmin;
    /**
     * Underscore-separated text from the Intent; requestWifiInfo reads the device MAC as its
     * second field.
     */
    private String searchResult;    //搜索到设备信息
    /**
     * Colon-separated form built by requestWifiInfo; it is sent with both the get and set requests
     * and echoed into the reply JSON.
     */
    private String mac;             //设备MAC地址
    private String ssid;            //搜索到的设备SSID
    /**
     * Filled only by a successful handleWifiInfo; while it is empty, setWifi and onItemClick
     * refuse to go on and the get request is retried.
     */
    private String random;          //搜索到的设备随机码
    private ListView apListView;
    private ApListAdapter apAdapter;
    private ProgressDialog progressDialog;
    /**
     * Set while a get-info request should end in the success toast; handleWifiInfo clears it on
     * the first ok reply.
     */
    private boolean getInfoPending = false;
    /**
     * Set by setWifi so that the next ok reply in handleWifiInfo leads to connectWifi rather than
     * to the get-info toast.
     */
    private boolean setInfoPending = false;
    private com.welteren.gcd10000.core.wifi.WifiManager deviceWifiManager;
    Timer timeoutTimer;
    private Timer checkTimer;
    private Timer delayTimer;
    /**
     * Shared by the receiver and handler case 161; the post-decrement test allows three retries
     * (3, 2, 1) and stops when the value reaches 0.
     */
    private int retryCount = 3;
    /**
     * Kept so that connectWifi can use the same password once the device confirms the set request.
     */
    private String password;                     //设置WIFI时输入的密码
    private AlertDialog dialog;
    private boolean settingWifi = false;
    private InputMethodManager inputMethodManager;
    private ImageView reflashView;
    boolean receiverRegistered = false;         //指示广播接收器是否被注册
    /**
     * Guards the dismiss so that the current progress dialog is closed once, whichever callback
     * finishes first.
     */
    private boolean loading = false;            //用于指示数据读取中

    private List<APListVO> apList = new ArrayList<APListVO>();
    private List<ScanResult> scanResults = new ArrayList<ScanResult>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_wifi);
        activity = this;
        Intent intent = getIntent();

        // initTitleView must run first because it provides tv_page_title, which is used on the
        // next line.
        initTitleView();
        tv_page_title.setText(getString(R.string.menu_wifi_config));    //页面标题

        searchResult = intent.getStringExtra("searchResult");
        did = intent.getStringExtra("DID");

        // Views must exist before initData, because initData attaches the adapter and click
        // listener to apListView.
        initViews();
        initData();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The flag keeps unregisterReceiver from being called for a receiver that was never
        // registered.
        if (receiverRegistered) {
            receiverRegistered = false;
            unregisterReceiver(resultReceiver);
        }
        // Stops the device-side search, releases every timer this screen may have started, and
        // releases the multicast lock taken in getBroadcastAddress.
        deviceWifiManager.stopShaking();
        if (checkTimer != null) checkTimer.cancel();
        if (delayTimer != null) delayTimer.cancel();
        if (multicastLock != null && multicastLock.isHeld()) multicastLock.release();
    }

    private void initViews() {
        apListView = (ListView) findViewById(R.id.lv_wifi_list);
        reflashView = (ImageView)findViewById(R.id.iv_wifi_reflash);

        reflashView.setOnClickListener(this);
    }


    private void initData() {
        // The receiver is registered before getAPList is sent, so the reply broadcast cannot
        // arrive while nothing is listening.
        registerResultReceiver();
        inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        wifiAdmin = new WifiAdmin(activity);
        apAdapter = new ApListAdapter(activity, apList);
        apListView.setAdapter(apAdapter);
        apListView.setOnItemClickListener(this);
        deviceWifiManager = com.welteren.gcd10000.core.wifi.WifiManager.getInstance();
        // The device info request waits until Wi-Fi is connected; the AP list request below is
        // sent straight away.
        startDelayedCheck();
        // Called for its side effect: it creates and acquires the multicast lock that onDestroy
        // releases.
        getBroadcastAddress();

        progressDialog = DialogUtils.showProgressDialog(activity, getString(R.string.loading));
        loading = true;
        DevicesManage.getInstance().getAPList(did);
    }

    /**
     * Makes the phone join the network the device was just given, then watches the connection once
     * a second to choose how the activity ends.
     */
    private void connectWifi(String ssid, String password) {
        loading = true;
        progressDialog = DialogUtils.showProgressDialog(activity, getString(R.string.wifi_connection));
        // An existing saved configuration is enabled directly; otherwise a new one is created and
        // added.
        WifiConfiguration wifiConfiguration = wifiAdmin.isExsits(ssid);
        if (wifiConfiguration != null) {//已经添加的，直接连接
            wifiAdmin.getWifiManager().enableNetwork(wifiConfiguration.networkId, true);
        } else {//没有添加，先添加，再连接
            ScanResult scanResult = null;
            // Matches by substring, and a later match replaces an earlier one, so the last scan
            // result containing ssid decides the encryption type.
            for (ScanResult result : scanResults) {
                if (result.SSID.contains(ssid)) {
                    scanResult = result;
                }
            }
            // Used when no scan result matches.
            int encType = 3;
            if (scanResult != null) {
                encType = wifiAdmin.getEncryptionMethod(scanResult);
            }
            wifiConfiguration = wifiAdmin.createWifiInfo(ssid, password, encType);
            wifiAdmin.addNetwork(wifiConfiguration);
        }

        checkTimer = new Timer("check_network_load_timer");
        checkTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // The test uses the value before the decrement. Starting at 60 with a tick every
                // 1000 ms from 0 ms, it is true on the 61st tick, about 60 seconds in, and the
                // activity then finishes with result 1.
                if (countdown-- == 0) {  // 计时结束时停止
                    checkTimer.cancel();
                    if (loading) {
                        loading = false;
                        progressDialog.dismiss();
                    }
                    Intent intent = new Intent();
                    intent.putExtra("DID", did);
                    activity.setResult(1, intent);
                    activity.finish();
                }else {
                    if (!isWifiConnected(activity)) {
                        // After n ticks, countdown is 60 − n, so from the tenth tick onward a
                        // phone with no Wi-Fi connection ends the wait early with the same result
                        // as the timeout.
                        if (countdown <= 50) {  // WIFI未连接且已过10秒时停止
                            checkTimer.cancel();
                            if (loading) {
                                loading = false;
                                progressDialog.dismiss();
                            }
                            Intent intent = new Intent();
                            intent.putExtra("DID", did);
                            activity.setResult(1, intent);
                            activity.finish();
                        }
                    } else {
                        WifiInfo wifiInfo = wifiAdmin.getWifiManager().getConnectionInfo();
                        //连接上的WIFI不是目标SSID时继续等待
                        if (wifiInfo != null && !("\"" + ssid + "\"").equals(wifiInfo.getSSID()) && !ssid.equals(wifiInfo.getSSID())) {
                            return;
                        }
                        //连接上该WIFI后，继续验证是否真的已经连接上
                        if (wifiCheckCount-- <= 0) {
                            checkTimer.cancel();
                            if (loading) {
                                loading = false;
                                progressDialog.dismiss();
                            }
                            //告知用户已经设置成功并连接上指定WIFI
                            Intent intent = new Intent(activity, DeviceWifiStatusActivity.class);
                            intent.putExtra("DID", did);
                            // Request code 1; onActivityResult passes the status screen's data
                            // back to this activity's caller.
                            startActivityForResult(intent, 1);
                        }
                    }
                }
            }
        }, 0, 1000);
    }

    WifiManager.MulticastLock multicastLock;
    /**
     * Shared across calls to connectWifi and never reset here, so a second call starts from
     * whatever value the first one left.
     */
    private long countdown=60;//计时器 共60秒
    private int wifiCheckCount = 3; //设置wifi后验证连接的次数

    private InetAddress getBroadcastAddress() {
        WifiManager wifi = (WifiManager) getSystemService(android.content.Context.WIFI_SERVICE);
        if(multicastLock==null)
            multicastLock = wifi.createMulticastLock("multicast.test");

        DhcpInfo dhcp = wifi.getDhcpInfo();

        int broadcast = (dhcp.ipAddress & dhcp.netmask) | ~dhcp.netmask;
        byte[] quads = new byte[4];
        // DhcpInfo stores the first octet in the lowest byte, so shifting by 0, 8, 16 and 24 fills
        // quads in octet order.
        for (int k = 0; k < 4; k++)
            quads[k] = (byte) ((broadcast >> k * 8) & 0xFF);
        // Acquired on every call; the single release in onDestroy matches the single call made
        // from initData.
        multicastLock.acquire();
        InetAddress inetAddress = null;
        try {
            inetAddress = InetAddress.getByAddress(quads);
        } catch (UnknownHostException e) {
            e.printStackTrace();
        }
        return inetAddress;

    }

    /**
     * Turns the MAC field of searchResult into colon form and asks the device for its wifi info.
     * For "X_A1B2C3D4E5F6", info[1] becomes "A1:B2:C3:D4:E5:F6". The MAC field must have at least
     * 12 characters.
     */
    private void requestWifiInfo() {
        if (searchResult == null) return;
        String[] info = searchResult.split("_");
        // With no underscore there is no MAC field, so no request is sent.
        if (info.length <= 1) return;
        String mac = info[1];

        StringBuffer sb = new StringBuffer();
        sb.append(mac.substring(0, 2));
        sb.append(":");
        sb.append(mac.substring(2, 4));
        sb.append(":");
        sb.append(mac.substring(4, 6));
        sb.append(":");
        sb.append(mac.substring(6, 8));
        sb.append(":");
        sb.append(mac.substring(8, 10));
        sb.append(":");
        sb.append(mac.substring(10, 12));
        this.mac = sb.toString();
        Log.e(TAG, "mac:" + sb.toString());
        DevicesManage.getInstance().getWifiInfo(did, this.mac);
    }

    /**
     * Checks once a second, starting after one second, until the phone reports a Wi-Fi connection,
     * then starts the device search once and stops checking.
     */
    private void startDelayedCheck() {
        delayTimer = new Timer("delay_loading_timer");
        delayTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                //WIFI连接上后开始搜索
                if (isWifiConnected(activity)) {
                    delayTimer.cancel();
                    startWifiSearch();
                    // Set after startWifiSearch only posts a message, so the flag is already true
                    // when handler case 1 sends the request.
                    getInfoPending = true;
                }
            }
        }, 1000, 1000);
    }

    /**
     * 判断Wifi是否连接状态
     */
    public static boolean isWifiConnected(Context ctx) {
        // Uses the Wi-Fi network info only, so a mobile data connection alone returns false.
        ConnectivityManager cm = (ConnectivityManager) ctx
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mWifi = cm
                .getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if (mWifi.isConnected())
            return true;

        return false;
    }

    @SuppressLint("ResourceAsColor")
    BroadcastReceiver resultReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Every reply closes any open progress dialog, even one opened for a different
            // request.
            if (loading) {
                loading = false;
                progressDialog.dismiss();
            }

            String action = intent.getAction();
            if ("com.welteren.gcd10000.RET_GET_AP_LIST".equals(action)) {
                String result = intent.getStringExtra("result");
                if (!"ok".equals(result)) {
                    DialogUtils.showErrorResult(activity, result);
                    return;
                }

                // Replaces the list reference; startTimeoutTimer's task checks this same field, so
                // a non-empty list stops the failure toast.
                apList = (ArrayList<APListVO>) intent.getSerializableExtra("apList");
                apAdapter.setData(apList);

            } else if ("com.welteren.gcd10000.RET_GET_WIFI_INFO".equals(action)) {
                // Rebuilds the reply as JSON with the stored MAC, so broadcast and handler results
                // share one parser in handleWifiInfo.
                JSONObject json = new JSONObject();
                try {
                    json.accumulate("result", intent.getStringExtra("result"));
                    json.accumulate("mac", mac);
                    json.accumulate("ssid", intent.getStringExtra("ssid"));
                    json.accumulate("random", intent.getStringExtra("random"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                handleWifiInfo(json.toString());
                //通过该接口无法获取随机码的，重新尝试通过WIFI接口搜索获取WIFI相关信息
                if (getInfoPending && StringUtils.isEmpty(random)) {
                    //达到最大次数后不再尝试
                    if (retryCount-- == 0) return;
                    requestWifiInfo();
                }

            } else if ("com.welteren.gcd10000.RET_SET_WIFI_INFO".equals(action)) {
                // Cleared on any set reply, whether it succeeded or not, so the user can try
                // again.
                settingWifi = false;
                JSONObject json = new JSONObject();
                try {
                    json.accumulate("result", intent.getStringExtra("result"));
                    json.accumulate("mac", mac);
                    json.accumulate("ssid", intent.getStringExtra("ssid"));
                    json.accumulate("random", intent.getStringExtra("random"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                handleWifiInfo(json.toString());
            }
        }

    };

    /**
     * Created in a field initializer during construction on the main thread, so messages from
     * timer and worker threads are handled on the UI thread.
     */
    private Handler handler = new Handler(new Handler.Callback() {
        @Override
        @SuppressLint("DefaultLocale")
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                // Passes a ready-made JSON reply string to handleWifiInfo; an empty string is
                // ignored.
                case 162:
                    String result = msg.obj.toString();
                    if (StringUtils.isEmpty(result)) return false;

                    handleWifiInfo(result);
                    break;
                case 161:
                    // Same retry rule as in the broadcast receiver, sharing the same retryCount.
                    if (getInfoPending && StringUtils.isEmpty(random)) {
                        //达到最大次数后不再尝试
                        if (retryCount-- == 0) return false;
                        requestWifiInfo();
                    }
                    Log.e(TAG,"测试是否显示");
                    break;
                case 2:
                     // Sent by the timeout task when no access points have arrived within 30
                     // seconds.
                     showGetWifiInfoFailed();
                    break;
                case 17:
                    Log.e(TAG,"测试是否显示");
                    break;
                case 18:
                    // Parses a JSON object with ip and DID and replaces did only when DID has 17
                    // or 19 characters; a parse error is caught and only printed.
                    String localResult = msg.obj.toString();
                    if (StringUtils.isEmpty(localResult)) return false;

                    try {
                        Thread.sleep(100);
                        JSONObject json = new JSONObject(localResult);
                        String ip = json.getString("ip");
                        String DID = json.getString("DID");
                        if (StringUtils.isEmpty(DID) || (DID.length() != 19 && DID.length() != 17)) return false;
                        did = DID;
                        Log.i(TAG, "search-result:ip=" + ip + ",DID=" + did);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case 1:
                    // Sent by startWifiSearch from a worker thread, so the request runs on the
                    // handler's thread.
                    requestWifiInfo();
                    break;
                default:
                    break;
            }
            return false;
        }
    });

    /**
     * 处理Wifi查询（Socket）返回消息
     */
    private void handleWifiInfo(String result) {
        // Replies with any result other than "ok" are dropped without changing state; a missing
        // key throws JSONException, which is caught and printed.
        try {
            JSONObject resultObject = new JSONObject(result);
            String ret = resultObject.getString("result");
            if (!ret.equals("ok")) return;

            // Any ok reply ends the device search and the 30-second timeout before the stored ssid
            // and random are replaced.
            deviceWifiManager.stopShaking();
            cancelTimeout();

            ssid = resultObject.getString("ssid");
            random = resultObject.getString("random");

            // A pending get takes priority: if both flags are set, only the get toast is shown,
            // and the set remains pending for the next ok reply.
            if (getInfoPending) {
                getInfoPending = false;
                Toast.makeShort(activity, getString(R.string.wifi_get_info_success));
            } else if (setInfoPending) {
                setInfoPending = false;
                // Uses the ssid returned by the device and the password kept by setWifi.
                connectWifi(ssid, password);
                Toast.makeShort(activity, getString(R.string.wifi_set_info_success));
            }
            Log.i(TAG, "search-result:" + ret);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private boolean passwordVisible = false;

    private void showPasswordDialog(final String ssid) {
        // An EditText is set before show so that the dialog window accepts the soft keyboard;
        // setContentView below then replaces the content with the real layout.
        dialog = new AlertDialog.Builder(activity).create();
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        final EditText view = new EditText(activity);
        dialog.setView(view);
        dialog.show();

        View setWifiView = View.inflate(activity, R.layout.dialog_set_wifi_layout, null);
        TextView tv_wifi_name = (TextView) setWifiView.findViewById(R.id.tv_wifi_name);
        tv_wifi_name.setText(ssid);
        final EditText et_wifi_pwd = (EditText) setWifiView.findViewById(R.id.et_wifi_pwd);
        // Switching to a password input type can change the font, so the default typeface is set
        // explicitly.
        et_wifi_pwd.setTypeface(Typeface.DEFAULT);
        final ImageView pwdToggle = (ImageView)setWifiView.findViewById(R.id.iv_pwd_show_hide);
        pwdToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (DialogUtils.isFastClick())
                    return;

                if (!passwordVisible) {
                    pwdToggle.setSelected(true);
                    et_wifi_pwd.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                } else {
                    pwdToggle.setSelected(false);
                    et_wifi_pwd.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                }
                // setInputType moves the cursor, so it is placed back at the end of the text.
                Editable etable = et_wifi_pwd.getText();
                Selection.setSelection(etable, etable.length());
                passwordVisible = !passwordVisible;
            }
        });
        Button btn_ok = (Button) setWifiView.findViewById(R.id.btn_ok);
        btn_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (DialogUtils.isFastClick()) return;
                password = et_wifi_pwd.getText().toString();
                // Rejects in order: empty input, input shorter than 8 characters, and input
                // containing an apostrophe. Each case shows its own toast and keeps the dialog
                // open.
                if (StringUtils.isEmpty(password)) {
                    Toast.makeShort(activity, getString(R.string.device_pwd_valid));
                    return;
                }else if (!StringUtils.isEmpty(password) && password.length() < 8) {
                    Toast.makeShort(activity, getString(R.string.wifi_pwd_length));
                    return;
                } else if (password.contains("'")) {
                    Toast.makeShort(activity, getString(R.string.wifi_format_error));
                    return;
                }
                setWifi(ssid, password);
            }
        });
        Button btn_cancel = (Button) setWifiView.findViewById(R.id.btn_cancel);
        btn_cancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.setContentView(setWifiView);

        // Waits 200 ms so that the dialog's content is in place before the keyboard is requested
        // for the password field.
        new Timer("dialog_delay_load_wifi").schedule(new TimerTask() {
            @Override
            public void run() {
                inputMethodManager.showSoftInput(et_wifi_pwd, InputMethodManager.SHOW_IMPLICIT);
            }
        },200);
    }

    /**
     * 发送指令给前端硬件设置WIFI
     */
    private void setWifi(String ssid, String password) {
        // The device's random value is needed to encode the password, so nothing is sent before a
        // get-info reply has supplied it.
        if (StringUtils.isEmpty(random)) {
            Toast.makeShort(activity, getString(R.string.wifi_no_get_device));
            return;
        }

        if (StringUtils.isEmpty(password)) {
            Toast.makeShort(activity, getString(R.string.pwd_null));
            return;
        }

        // Only one set request may be in flight; the flag is cleared when the set-wifi reply
        // arrives, and attempts before then get the wait message.
        if (settingWifi) {
            Toast.makeShort(activity, getString(R.string.loading_wait));
            return;
        }

        settingWifi = true;
        loading = true;
        progressDialog = DialogUtils.showProgressDialog(activity, getString(R.string.loading));
        setInfoPending = true;
        // Sends the password as Base64 of "random:password"; for random "r1" and password
        // "abcdefgh" the encoded text is "r1:abcdefgh". DEFAULT flags add a line break at the end.
        String encodePwd = Base64.encodeToString((random + ":" + password).getBytes(), Base64.DEFAULT);
        DevicesManage.getInstance().setWifiInfo(did, mac, ssid, random, encodePwd);
    }

    private void cancelTimeout() {
        if (timeoutTimer != null)
            timeoutTimer.cancel();      //停掉超时
    }

    @Override
    public void onStop() {
        super.onStop();
        // Stops the pending 30-second failure toast when the screen is no longer visible.
        cancelTimeout();
    }

    private void showGetWifiInfoFailed() {
        Toast.makeShort(activity, getString(R.string.wifi_get_info_failed));
        cancelTimeout();
    }

    /**
     * 开启一个延时，用于当指定时间内没有获取WIFI结果时，进行提醒
     */
    public void startTimeoutTimer() {
        // A new timer replaces the field each time; only the latest one can be cancelled through
        // cancelTimeout.
        this.timeoutTimer = new Timer();
        final TimerTask timeoutTask = new TimerTask() {
            @Override
            public void run() {
                // The failure message is posted only if no access point has arrived by the
                // deadline; a filled list counts as progress.
                if (apList.size() <= 0) {
                    Message msg = new Message();
                    msg.what = 2;
                    handler.sendMessage(msg);
                }
            }
        };
        this.timeoutTimer.schedule(timeoutTask, 30 * 1000);
    }

    /**
     * 注册数据接收广播
     */
    public void registerResultReceiver() {
        // Set before registering so that onDestroy unregisters the receiver.
        this.receiverRegistered = true;
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.welteren.gcd10000.RET_GET_AP_LIST");
        filter.addAction("com.welteren.gcd10000.RET_GET_WIFI_INFO");
        filter.addAction("com.welteren.gcd10000.RET_SET_WIFI_INFO");
        // From Android 13 the receiver is marked not exported; on earlier versions a
        // package-scoped permission limits which senders can reach it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(resultReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(resultReceiver, filter,
                    getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
        }
    }

    /**
     * 开始搜索WIFI
     */
    public void startWifiSearch() {
        startTimeoutTimer();
        new Thread() {
            @Override
            public void run() {
                // Posting message 1 makes requestWifiInfo run on the handler's thread.
                handler.sendEmptyMessage(1);
            }
        }.start();
    }

    @Override
    public void onClick(View v) {
        if (DialogUtils.isFastClick()) return;
        switch (v.getId()) {
            case R.id.iv_wifi_reflash:    //刷新列表
                loading = true;
                progressDialog = DialogUtils.showProgressDialog(activity, getString(R.string.loading));
                // Refresh reloads the AP list and asks again for device wifi info, marking the
                // request as a get so that its ok reply shows the success toast.
                DevicesManage.getInstance().getAPList(did);
                getInfoPending = true;
                requestWifiInfo();
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (DialogUtils.isFastClick()) return;
        // A network cannot be set until the device's random value is known.
        if (StringUtils.isEmpty(random)) {
            Toast.makeShort(activity, getString(R.string.wifi_no_get_device));
            return;
        }

        // The SSID is read from the tapped row's text view.
        showPasswordDialog(((TextView) view.findViewById(R.id.tv_ssid)).getText().toString());
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // When the status screen returns data, it is passed to this activity's caller with result
        // 1 and this activity closes as well.
        if (data != null) {
            setResult(1, data);
            finish();
        }else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }


}
