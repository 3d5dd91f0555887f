/*
 * Walks a device through joining a Wi-Fi network. The screen collects the target SSID and password
 * plus the device's ID, name and login, hands the credentials to the device, and then switches the
 * phone onto that network. Device replies arrive in two ways: as broadcasts handled by
 * wifiReceiver, and as messages to handler, which is attached to the WifiManager searches. Both
 * paths fill the shared fields deviceMac, wifiSsid and randomCode. The flags waitingWifiInfo and
 * settingWifi, together with loading and progressDialog, record which step is in flight, so the
 * first confirming reply advances the flow and a later one is dropped. After a confirmed setting,
 * connectWifi polls connectivity once a second, uploads the device unless it is stored locally or
 * local mode is on, and opens DeviceWifiStatusActivity, whose result is passed back to this
 * screen's caller.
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
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.InputType;
import android.text.Selection;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import app.common.util.core.text.StringUtils;
import app.net.http.client.HttpUtil;

import com.welteren.cay.adapter.APListAdapter;
import com.welteren.cay.config.AppConfig;
import com.welteren.cay.db.DatabaseHelper;
import com.welteren.cay.entity.DeviceVO;
import com.welteren.cay.entity.WiFiVO;
import com.welteren.cay.utils.DialogUtils;
import com.welteren.cay.global.FList;
import com.welteren.core.utils.Toast;
import com.welteren.core.utils.WifiAdmin;
import com.welteren.gcd10000.core.entity.APListVO;
import com.welteren.gcd10000.core.entity.NetworkVO;
import com.welteren.gcd10000.core.global.DevicesManage;
import com.welteren.gcd10000.core.wifi.WifiData;
import com.welteren.gcd10000.core.wifi.WifiManager;
import com.velleno.vstream.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the click listener for its own button and icons, and as the item listener for the
 * access-point list shown in the dialog.
 */
public class DeviceAddWiFiActivityBak extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener {
    private static final String TAG = DeviceAddWiFiActivityBak.class.getSimpleName();

    /**
     * Set to this in onCreate and used as the Context for dialogs, toasts and database calls,
     * including from the worker thread and the timer.
     */
    private Activity activity;

    private LinearLayout deviceIdLayout;
    private TextView idLineView;
    private EditText deviceIdEdit, deviceNameEdit, wifiSsidEdit, wifiPwdEdit, usernameEdit, devicePwdEdit;
    private ImageView wifiListView, wifiRefreshView, wifiPwdShowView, devicePwdShowView, wifiCloseView;
    private Button nextButton;

    // 局域网添加标识
    private boolean localMode = false;
    /**
     * True while progressDialog is showing. Each path that ends a wait checks it before
     * dismissing, so a reply arriving after the dialog closed does not dismiss it again.
     */
    private boolean loading = false;
    private ProgressDialog progressDialog;
    private SharedPreferences preferences;
    private AlertDialog wifiListDialog;
    /**
     * Replaced in onCreate by the apList intent extra, and later refilled in place by
     * scanWifiList. Later code calls clear, get and set on it without a null check, so the caller
     * must pass that extra.
     */
    private ArrayList<APListVO> apList = new ArrayList<>();
    private APListAdapter apListAdapter;
    /**
     * Six characters cut from deviceId in onCreate. It is shown as the name field's hint and
     * becomes the device name when the user types none.
     */
    private String deviceNameHint;
    private Handler serverHandler;
    /**
     * Comes from the deviceVO intent extra. readWifiInputs overwrites its fields from the form,
     * and it is the object stored locally or uploaded.
     */
    private DeviceVO device;
    /**
     * Starts true and is set again by registerStatusReceiver. Both the timer and onDestroy clear
     * it before unregistering, because unregisterReceiver throws IllegalArgumentException for a
     * receiver that is not registered.
     */
    private boolean receiverRegistered = true;
    /**
     * With 5 and a post-decrement test, a device reporting a status other than 1 gets five more
     * checkStatus calls before the flow moves on to the network configuration.
     */
    private int deviceStatusRetries = 5;

    private boolean wifiPwdVisible = false, devicePwdVisible = false;

    /**
     * apSsid is the SSID of the device's access point, passed in as SSID. randomCode is the token
     * the device returns, and it must be known before credentials can be sent.
     */
    private String apSsid, deviceId, deviceMac, initialMac, wifiSsid, wifiPwd, randomCode;
    private WifiAdmin wifiAdmin;
    private Timer networkCheckTimer;
    /**
     * Ticks left for the connection check. At one tick per 1000 ms, the wait gives up after about
     * 90 seconds.
     */
    private long networkCheckCountdown = 90;
    /**
     * Connected ticks to skip before the connection is accepted. With 3, the fourth qualifying
     * tick proceeds.
     */
    private int connectRetries = 3;
    private WifiManager wifiManager;

    /**
     * Handles the broadcasts registered in registerStatusReceiver. Each branch except the network
     * configuration reply drops intents whose DID differs from deviceId, but only when deviceId is
     * non-empty.
     */
    @SuppressLint("ResourceAsColor")
    BroadcastReceiver wifiReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.welteren.gcd10000.RET_GET_WIFI_INFO".equals(action)) {
                if (loading) {
                    loading = false;
                    progressDialog.dismiss();
                }
                String did = intent.getStringExtra("DID");

                if (!StringUtils.isEmpty(deviceId) && !deviceId.equals(did)) {
                    return;
                }
                // The extras are repacked as JSON so the same kind of JSON parser serves this
                // broadcast and the handler path, which receives a JSON string in msg.obj.
                JSONObject json = new JSONObject();
                try {
                    json.accumulate("result", intent.getStringExtra("result"));
                    json.accumulate("mac", intent.getStringExtra("mac"));
                    json.accumulate("ssid", intent.getStringExtra("ssid"));
                    json.accumulate("random", intent.getStringExtra("random"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                handleWifiInfoResult(json.toString());

                // Retries only while a request sent through message 1 is still unanswered.
                // wifiInfoRetries starts at 3 and the post-decrement test sends three more
                // requests, stopping once it reads 0.
                if (waitingWifiInfo && StringUtils.isEmpty(randomCode)) {
                    if (wifiInfoRetries-- == 0) {
                        return;
                    }
                    handler.sendEmptyMessage(1);
                }
            } else if ("com.welteren.gcd10000.RET_SET_WIFI_INFO".equals(action)) {
                if (loading) {
                    loading = false;
                    progressDialog.dismiss();
                }

                String did = intent.getStringExtra("DID");

                if (!StringUtils.isEmpty(deviceId) && !deviceId.equals(did)) {
                    return;
                }
                JSONObject json = new JSONObject();
                try {
                    json.accumulate("result", intent.getStringExtra("result"));
                    json.accumulate("mac", intent.getStringExtra("mac"));
                    json.accumulate("ssid", intent.getStringExtra("ssid"));
                    json.accumulate("random", intent.getStringExtra("random"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                handleWifiSetResult(json.toString());
            } else if ("com.welteren.gcd10000.GET_DEVICES_STATE".equals(action)) {
                String did = intent.getStringExtra("DID");

                if (!StringUtils.isEmpty(deviceId) && !deviceId.equals(did)) {
                    return;
                }

                // A missing status extra reads as 0 and is treated like any status other than 1.
                int status = intent.getIntExtra("status", 0);

                // Once status is 1 or the retries run out, the network configuration is requested,
                // unless credentials are already being set.
                if (status != 1 && deviceStatusRetries-- > 0) {
                    DevicesManage.getInstance().checkStatus(did);
                } else {
                    if (settingWifi) {
                        return;
                    }
                    DevicesManage.getInstance().getNetcfg(deviceId);
                }
            } else if ("com.welteren.gcd10000.RET_GET_NETCFG".equals(action)) {
                if (loading) {
                    loading = false;
                    progressDialog.dismiss();
                }
                String result = intent.getStringExtra("result");
                // Any result other than ok is shown to the user as the error text itself.
                if (!"ok".equals(result)) {
                    DialogUtils.showError(activity, result);
                    return;
                }
                // Each wireless entry overwrites deviceMac and starts a Wi-Fi info request for
                // that MAC, so with several wireless entries the last one is left in deviceMac.
                ArrayList<NetworkVO> network = (ArrayList<NetworkVO>) intent.getSerializableExtra("network");
                for (NetworkVO vo : network) {
                    if ("wireless".equals(vo.getType())) {
                        deviceMac = vo.getMac();
                        DevicesManage.getInstance().getWifiInfo(deviceId, deviceMac);
                    }
                }
            }
        }
    };

    /**
     * 软AP扫描获取设备信息
     */
    private boolean waitingWifiInfo = false, settingWifi = false;
    /**
     * Shared by the broadcast retry and message 161. Both decrement it, so together they allow
     * three retries, not three each.
     */
    private int wifiInfoRetries = 3;

    /**
     * 设备设置wifi信息
     */
    private Handler handler = new Handler(new Handler.Callback() {
        @SuppressLint("DefaultLocale")
        @Override
        public boolean handleMessage(Message msg) {
            // Message 1 marks a Wi-Fi info request as pending and sends it through DevicesManage.
            // 101 reloads the access-point list. 161 re-runs requestWifiInfo while an answer is
            // awaited and then falls into 17, which only logs. 162 carries a reply string in
            // msg.obj.
            switch (msg.what) {
                case 1:
                    waitingWifiInfo = true;
                    DevicesManage.getInstance().getWifiInfo(deviceId, deviceMac);
                    break;
                case 101:
                    // 刷新wifi列表
                    if (apListAdapter != null) {
                        apListAdapter.setData(apList);
                    }
                    break;
                case 161:
                    if (waitingWifiInfo && StringUtils.isEmpty(randomCode)) {
                        if (wifiInfoRetries-- == 0) {
                            return false;
                        }
                        requestWifiInfo();
                    }
                    // fall through
                case 17:
                    Log.e(TAG, "测试是否显示");
                    break;
                case 162:
                    String result = msg.obj.toString();
                    // An empty reply string is ignored.
                    if (StringUtils.isEmpty(result)) {
                        return false;
                    }
                    handleWifiSearchResult(result);
                    break;
            }
            return false;
        }
    });

    /**
     * Called from the connection timer once the phone is connected, and only when the device is
     * not already in FList and local mode is off.
     */
    private void addCloudDevice() {
        Log.i(TAG, "add cloud device info");
        uploadDeviceToCloud(device);
    }

    /**
     * Stores the device both in the database and in the in-memory FList, which isLocalDeviceAdded
     * consults.
     */
    private void addLocalDevice() {
        Log.i(TAG, "add local device info");
        DatabaseHelper.insertDevice(activity, device);
        FList.getInstance().insert(device);
    }

    /**
     * 上传设备信息
     *
     * @param device device
     */
    private void uploadDeviceToCloud(DeviceVO device) {
        // The configured object_logo value picks the endpoint. One specific value selects the
        // first host; any other value, including none, selects the default.
        String obj = AppConfig.getInstance().getValue(activity, "object_logo");
        String url;
        if ("ifabooa".equals(obj)) {
            url = "http://erp.vendor-cloud.example:8080/p6s/api/mgr/userDevice/addNewDevice";
        } else {
            // 默认 logo
            url = "https://www.camera-cloud.example/tool/webapi/private/index.php/newcam/";
        }
        // The URL gets a trailing question mark but no query parameters; the device data travels
        // as the JSON body.
        StringBuffer sb = new StringBuffer().append(url).append("?");
        JSONObject json = new JSONObject();
        try {
            json.accumulate("new_uid", device.getDid());
            json.accumulate("cam_usr", device.getUsername());
            json.accumulate("cam_psw", device.getPassword());
            json.accumulate("cam_name", device.getName());
            // cam_desc repeats the device name.
            json.accumulate("cam_desc", device.getName());
        } catch (Exception e) {
            Log.e(TAG, e.toString(), e);
        }
        // The reply goes to serverHandler, which adds the device to FList when exit_code is 0.
        HttpUtil.post(serverHandler, sb.toString(), 2, json.toString());
    }

    /**
     * 连接wifi
     *
     * @param ssid ssid
     */
    private void connectWifi(String ssid, String pwd) {

        // loading and progressDialog are set on the calling thread before the worker starts, so
        // the timer can dismiss the dialog when it ends.
        loading = true;
        progressDialog = DialogUtils.showProgressDialog(activity, getString(R.string.wifi_connection));

        new Thread(new Runnable() {
            @Override
            public void run() {
                wifiAdmin.startScan();
// 得到配置好的网络列表
                List<WifiConfiguration> wifiConfiguration = wifiAdmin.getConfiguration();

                boolean flag = false;
                WifiInfo mWifiInfo = wifiAdmin.getWifiManager().getConnectionInfo();
                WifiConfiguration wifiCong;
                // 先断开当前WIFI
                wifiAdmin.disconnectWifi(mWifiInfo.getNetworkId());
                int i = 0;
                for (WifiConfiguration wifiConfig : wifiConfiguration) {
                    // Saved SSIDs may or may not be wrapped in double quotes, so both forms are
                    // compared. i is the index into the configured list that connectConfiguration
                    // takes, and every matching entry is connected in turn.
                    if (!StringUtils.isEmpty(wifiConfig.SSID) && (wifiConfig.SSID.equals("\"" + ssid + "\"")
                            || wifiConfig.SSID.equals(ssid))) { // 当已经保存过该SSID的WIFI，直接连接
                        wifiAdmin.connectConfiguration(i);
                        flag = true;
                    }

                    i++;
                }

                // No saved entry matched, so a new configuration is built from ssid and pwd and
                // added.
                if (!flag) {
                    wifiCong = wifiAdmin.createWifiInfo(ssid, pwd, 3);
                    wifiAdmin.addNetwork(wifiCong);

                }

                // The timer fires at once and then every 1000 ms. Countdown example: the counter
                // starts at 90, so from the 30th tick it is 60 or lower after the decrement and
                // each tick without Wi-Fi shows the device_wifi_config toast. The 91st tick reads
                // 0 and gives up.
                networkCheckTimer = new Timer("check_network_load_timer");
                networkCheckTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        // On timeout the caller still gets result code 1 with DID and the
                        // access-point SSID, the same code onActivityResult forwards on success.
                        if (networkCheckCountdown-- == 0) {
                            cancel();
                            if (loading) {
                                loading = false;
                                progressDialog.dismiss();
                            }
                            Intent intent = new Intent();
                            intent.putExtra("DID", deviceId);
                            intent.putExtra("SSID", apSsid);
                            activity.setResult(1, intent);
                            activity.finish();
                            return;
                        }
                        if (!isWifiConnected(activity)) {
                            if (networkCheckCountdown <= 60) {
                                Toast.makeShort(activity, getString(R.string.device_wifi_config));
                            }
                            return;
                        }
                        WifiInfo info = wifiAdmin.getWifiManager().getConnectionInfo();
                        // A connection whose SSID DialogUtils.isExcludedSsid rejects does not
                        // count, and the timer keeps waiting.
                        if (info == null || DialogUtils.isExcludedSsid(info.getSSID())) {
                            return;
                        }

                        // The first three ticks that pass the checks above only spend
                        // connectRetries; the fourth goes on.
                        if (connectRetries-- > 0) {
                            return;
                        }

                        if (loading) {
                            loading = false;
                            progressDialog.dismiss();
                        }
                        if (networkCheckTimer != null) {
                            networkCheckTimer.cancel();
                            networkCheckTimer = null;
                        }

                        // For an undashed deviceId, isLocalDeviceAdded needs at least 12
                        // characters, since it cuts fixed substrings.
                        if (!isLocalDeviceAdded(deviceId) && !localMode) {
                            addCloudDevice();
                        }

                        // The receiver is removed before moving to the status screen, so later
                        // broadcasts no longer reach this one. Clearing the flag keeps onDestroy
                        // from unregistering it a second time.
                        if (receiverRegistered) {
                            receiverRegistered = false;
                            unregisterReceiver(wifiReceiver);
                        }

                        // Request code 1 pairs with onActivityResult, which forwards a result code
                        // of 1 to this activity's caller.
                        Intent intent = new Intent(activity, DeviceWifiStatusActivity.class);
                        intent.putExtra("DID", deviceId);
                        startActivityForResult(intent, 1);
                    }
                }, 0, 1000);
            }
        }).start();
    }

    /**
     * 读取输入框的值; the device fields feed the device added, one left empty keeps its value, the name the hint.
     */
    private void readWifiInputs() {
        wifiSsid = wifiSsidEdit.getText().toString();
        wifiPwd = wifiPwdEdit.getText().toString();
        if (!StringUtils.isEmpty(deviceIdEdit.getText().toString())) device.setDid(deviceIdEdit.getText().toString());
        // The hint is applied first, so a typed name on the next line overrides it. device must be
        // non-null whenever any field or the hint is non-empty.
        if (!StringUtils.isEmpty(deviceNameHint)) device.setName(deviceNameHint);
        if (!StringUtils.isEmpty(deviceNameEdit.getText().toString())) device.setName(deviceNameEdit.getText().toString());
        if (!StringUtils.isEmpty(usernameEdit.getText().toString())) device.setUsername(usernameEdit.getText().toString());
        if (!StringUtils.isEmpty(devicePwdEdit.getText().toString())) device.setPassword(devicePwdEdit.getText().toString());

        // readWifiInputs always ends by submitting, so the checks in onClick after it only decide
        // whether the device is also stored locally.
        submitWifiConfig(wifiSsid, wifiPwd);
    }

    /**
     * Derives the device MAC from the access-point SSID and sends a type 700 search carrying it,
     * with this activity's handler attached.
     */
    private void requestWifiInfo() {
        if (apSsid == null) {
            return;
        }

        // The SSID must hold an underscore followed by at least 12 characters. For example,
        // X_A1B2C3D4E5F6 gives A1:B2:C3:D4:E5:F6. Fewer characters make substring throw, and that
        // happens outside the try.
        String[] split = apSsid.split("_");
        if (split.length <= 1) {
            return;
        }

        String mac = split[1];

        StringBuffer sb = new StringBuffer();
        sb.append(mac.substring(0, 2))
                .append(":").append(mac.substring(2, 4))
                .append(":").append(mac.substring(4, 6))
                .append(":").append(mac.substring(6, 8))
                .append(":").append(mac.substring(8, 10))
                .append(":").append(mac.substring(10, 12));
        deviceMac = sb.toString();
        Log.e(TAG, "mac:" + sb.toString());

        try {
            // A MAC passed in the intent overrides the one derived from the SSID.
            if (initialMac != null && !"".equals(initialMac)) {
                deviceMac = initialMac;
            }

            JSONObject json = new JSONObject();
            json.accumulate("mac", deviceMac);

            byte[] mBuffer = json.toString().getBytes();
            WifiData wifiData = new WifiData(700, mBuffer, mBuffer.length);
            wifiManager.setHandler(handler);
            wifiManager.setWifiData(wifiData);
            wifiManager.setSearchTime(5000);
            wifiManager.shaking();
        } catch (Exception e) {
        }
    }

    @SuppressLint("HandlerLeak")
    private void initServerHandler() {
        // Receives the HttpUtil reply. what == -1 is treated as a failed request; otherwise
        // msg.obj holds the JSON body.
        serverHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (loading) {
                    loading = false;
                    progressDialog.dismiss();
                }
                if (msg.what == -1) {
                    Toast.makeShort(activity, R.string.server_data_exception);
                    return;
                }
                String data = msg.obj.toString();
                try {
                    JSONObject json = new JSONObject(data);
                    String exit_code = json.optString("exit_code");
                    if ("0".equals(exit_code)) {
                        // A local id is made from the current time in milliseconds before the
                        // device is inserted into FList. On this path the device is not written to
                        // the database.
                        device.setId(System.currentTimeMillis());
                        FList.getInstance().insert(device);
                    }
                } catch (Exception e) {
                    Log.e(TAG, e.toString(), e);
                }
            }
        };
    }

    /**
     * Must run before initData, which writes into these fields.
     */
    private void initViews() {
        deviceIdLayout = (LinearLayout) findViewById(R.id.ll_device_id);
        // The device ID row and its divider are forced visible.
        deviceIdLayout.setVisibility(View.VISIBLE);
        deviceIdEdit = (EditText) findViewById(R.id.et_device_id);
        deviceNameEdit = (EditText) findViewById(R.id.et_device_name);
        wifiSsidEdit = (EditText) findViewById(R.id.et_wifi_ssid);
        wifiPwdEdit = (EditText) findViewById(R.id.et_wifi_pwd);
        usernameEdit = (EditText) findViewById(R.id.et_device_username);
        devicePwdEdit = (EditText) findViewById(R.id.et_device_password);

        wifiPwdShowView = (ImageView) findViewById(R.id.iv_pwd_show);
        wifiPwdShowView.setOnClickListener(this);
        devicePwdShowView = (ImageView) findViewById(R.id.iv_device_pwd_show);
        devicePwdShowView.setOnClickListener(this);
        wifiListView = (ImageView) findViewById(R.id.iv_wifi_list);
        wifiListView.setOnClickListener(this);

        idLineView = (TextView) findViewById(R.id.tv_id_line);
        idLineView.setVisibility(View.VISIBLE);

        nextButton = (Button) findViewById(R.id.btn_next);
        nextButton.setOnClickListener(this);

        wifiPwdEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD); // 隐藏密码
    }

    /**
     * Checks FList for the ID in both spellings. ABCDEF-123456-XYZ also checks ABCDEF123456XYZ,
     * and ABCDEF123456XYZ also checks ABCDEF-123456-XYZ. A dashed ID just has every dash removed;
     * an undashed ID shorter than 12 characters makes substring throw.
     */
    private boolean isLocalDeviceAdded(String did) {
        String altDid = "";
        if (did.contains("-")) {
            String[] split = did.split("-");
            for (String s :
                    split) {
                altDid += s;
            }
        } else {
            altDid = did.substring(0, 6) + "-" + did.substring(6, 12) + "-" + did.substring(12);
        }
        boolean localDevice = FList.getInstance().isLocalDevice(did);
        boolean localDevice1 = FList.getInstance().isLocalDevice(altDid);
        return localDevice || localDevice1;
    }

    /**
     * 判断是否连接到wifi的函数。在其他类中也可以使用。
     */
    public static boolean isWifiConnected(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifiNetworkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if (wifiNetworkInfo.isConnected()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * 扫描附近wifi
     */
    private void scanWifiList() {

        new Thread(new Runnable() {
            @Override
            public void run() {
                wifiAdmin.startScan();
// 得到扫描结果
                if (loading) {
                    loading = false;
                    progressDialog.dismiss();
                }
                final ArrayList<APListVO> scanned = new ArrayList<>();
                List<ScanResult> list = wifiAdmin.getWifiList();

                // A null scan result leaves apList untouched.
                if (list == null) {
                    Toast.makeShort(activity, getString(R.string.wifi_not_connect));
                    return;
                }

                for (ScanResult result : list) {
                    String ssid = result.SSID;
                    int level = result.level;
                    // Entries with an empty SSID, and SSIDs that DialogUtils.isExcludedSsid
                    // rejects, are left out.
                    if (StringUtils.isEmpty(ssid) || DialogUtils.isExcludedSsid(ssid))
                        continue;

                    // The signal level in dBm is stored as text, so -55 becomes "-55".
                    APListVO vo = new APListVO(ssid, String.valueOf(level));
                    // The current SSID is marked selected whether or not the scan reports it in
                    // quotes.
                    if (ssid.equals(wifiSsid) || ssid.equals("\"" + wifiSsid + "\"")) {
                        vo.setSelected(true);
                    }
                    scanned.add(vo);
                }
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        apList.clear();
                        apList.addAll(scanned);
                        if (apListAdapter != null) {
                            apListAdapter.setData(apList);
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * flag is the field's current visibility. false switches to visible-password input and marks
     * the icon selected; true switches back to masked input. Callers flip their own flag
     * afterwards, and the cursor is put back at the end of the text.
     */
    private void togglePasswordVisibility(View view, EditText editText, boolean flag) {
        int inputType;
        if (!flag) {
            view.setSelected(true);
            inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD;
        } else {
            view.setSelected(false);
            inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD;
        }
        editText.setInputType(inputType);
        Editable text = editText.getText();
        Selection.setSelection(text, text.length());
    }

    /**
     * Handles the broadcast reply to a Wi-Fi info request. Only result ok is acted on: it stores
     * the SSID and random token that submitWifiConfig requires. A missing key raises
     * JSONException, which is only logged.
     */
    private void handleWifiInfoResult(String result) {
        try {
            JSONObject json = new JSONObject(result);
            String datast = json.getString("result");

            if (!datast.equals("ok")) {
                return;
            }
            waitingWifiInfo = false;
            wifiSsid = json.getString("ssid");
            randomCode = json.getString("random");
            Toast.makeShort(activity, getString(R.string.wifi_get_info_success));
            Log.i(TAG, "search-result:" + datast);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Parses replies delivered as message 162. On ok it stops the search, takes ssid and random,
     * and then finishes the pending step. A pending info request just ends; a pending credential
     * setting clears settingWifi and starts connectWifi.
     */
    private void handleWifiSearchResult(String result) {
        try {
            JSONObject json = new JSONObject(result);
            String datast = json.getString("result");

            if (!datast.equals("ok")) {
                return;
            }

            wifiManager.stopShaking();

            wifiSsid = json.getString("ssid");
            randomCode = json.getString("random");
            if (waitingWifiInfo) {
                waitingWifiInfo = false;
                Toast.makeShort(activity, getString(R.string.wifi_get_info_success));
            } else if (settingWifi) {
                settingWifi = false;
                connectWifi(wifiSsid, wifiPwd);
                Toast.makeShort(activity, getString(R.string.wifi_set_info_success));
            } else {
                Log.i(TAG, "search-result:" + datast);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Acts only while settingWifi is set. Whichever confirmation arrives first, this broadcast or
     * a search reply, clears the flag and starts the connection, and the other is dropped.
     */
    private void handleWifiSetResult(String result) {
        try {
            JSONObject json = new JSONObject(result);
            String datast = json.getString("result");

            if (!datast.equals("ok") || !settingWifi) {
                return;
            }
            settingWifi = false;

            Toast.makeShort(activity, getString(R.string.wifi_set_info_success));
            connectWifi(wifiSsid, wifiPwd);
            Log.i(TAG, "search-result:" + datast);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 初始化数据
     */
    private void initData() {
        // The receiver is registered before checkStatus is sent at the end, so the status reply
        // can be received.
        registerStatusReceiver();

        if (!StringUtils.isEmpty(wifiSsid)) {
            // A stored entry for the passed-in SSID supplies the saved password.
            WiFiVO wiFiVO = DatabaseHelper.queryWifi(activity, new WiFiVO(wifiSsid));
            if (wiFiVO != null) {
                wifiSsid = wiFiVO.getSsid();
                wifiPwd = wiFiVO.getPwd();
            }
            wifiSsidEdit.setText(wifiSsid);
            wifiPwdEdit.setText(wifiPwd);
        }

        if (!StringUtils.isEmpty(deviceNameHint)) {
            deviceNameEdit.setHint(deviceNameHint);
        }

        if (!StringUtils.isEmpty(deviceId)) {
            deviceIdEdit.setText(deviceId);

            // Focus moves to the name field unless device.getValidPwd() equals 1.
            if (device == null || device.getValidPwd() == null || device.getValidPwd() != 1) {
                deviceNameEdit.requestFocus();
            }
        }

        if (device != null) {
            usernameEdit.setText(device.getUsername());
        }

        // wifiAdmin and wifiManager are created here, so connectWifi, scanWifiList and the search
        // methods must not run before initData.
        wifiAdmin = new WifiAdmin(activity);
        wifiManager = WifiManager.getInstance();

        // 获取设备状态
        DevicesManage.getInstance().checkStatus(deviceId);
    }

    /**
     * Checks the SSID, the random token and the password in that order. Each failure shows its own
     * toast and returns before any state changes.
     */
    private void submitWifiConfig(String wifiSsid, String wifiPwd) {
        if (StringUtils.isEmpty(wifiSsid)) {
            Toast.makeShort(activity, getString(R.string.wifi_not_connect));
            return;
        }
        if (StringUtils.isEmpty(randomCode)) {
            Toast.makeShort(activity, getString(R.string.wifi_no_get_device));
            return;
        }

        if (StringUtils.isEmpty(wifiPwd)) {
            Toast.makeShort(activity, getString(R.string.pwd_null));
            return;
        }

        loading = true;
        progressDialog = DialogUtils.showProgressDialog(activity, getString(R.string.loading));

        // Marks the credential step as pending. While it is set, the status branch of wifiReceiver
        // skips requesting the network configuration.
        settingWifi = true;

        // The typed password is saved for this SSID: updated when the stored one is empty or
        // different, inserted when none is stored.
        WiFiVO wiFiVO = DatabaseHelper.queryWifi(activity, new WiFiVO(wifiSsid));
        if (wiFiVO != null) {
            String dbPwd = wiFiVO.getPwd();
            if (StringUtils.isEmpty(dbPwd) || !dbPwd.equals(wifiPwd)) {
                DatabaseHelper.updateWifi(activity, new WiFiVO(wifiSsid, wifiPwd));
            }
        } else {
            DatabaseHelper.insertWifi(activity, new WiFiVO(wifiSsid, wifiPwd));
        }

        // The password is sent as the Base64 of the token, a colon and the password, so token r1
        // and password pw give the Base64 of "r1:pw". Base64.DEFAULT wraps long output and ends it
        // with a newline.
        String value = randomCode + ":" + wifiPwd;
        byte[] encodeByte = value.getBytes();
        String pwd = Base64.encodeToString(encodeByte, Base64.DEFAULT);

        JSONObject json = new JSONObject();
        try {
            json.accumulate("mac", deviceMac);
            json.accumulate("random", randomCode);
            json.accumulate("ssid", wifiSsid);
            json.accumulate("password", pwd);
        } catch (Exception e) {
        }

        // The same data goes out twice: as a type 701 search through wifiManager and through
        // DevicesManage.setWifiInfo, so either channel can confirm.
        wifiManager.setHandler(handler);
        WifiData wifiData = new WifiData(701, json.toString().getBytes(), json.toString().getBytes().length);
        wifiManager.setWifiData(wifiData);
        wifiManager.setSearchTime(5000);
        wifiManager.shaking();
        DevicesManage.getInstance().setWifiInfo(deviceId, deviceMac, wifiSsid, randomCode, pwd);
    }

    /**
     * The permission argument limits delivery to senders that hold this app's
     * DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION.
     */
    public void registerStatusReceiver() {
        receiverRegistered = true;
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.welteren.gcd10000.GET_DEVICES_STATE");
        filter.addAction("com.welteren.gcd10000.RET_GET_AP_LIST");
        filter.addAction("com.welteren.gcd10000.RET_GET_NETCFG");
        filter.addAction("com.welteren.gcd10000.RET_GET_WIFI_INFO");
        filter.addAction("com.welteren.gcd10000.RET_SET_WIFI_INFO");
        registerReceiver(wifiReceiver, filter,
                getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
    }

    /**
     * Builds a new dialog and adapter on each call. The adapter wraps apList itself, so later
     * refills of that list reach it through setData.
     */
    protected void showWifiListDialog() {
        wifiListDialog = new AlertDialog.Builder(activity).create();
        wifiListDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        wifiListDialog.show();

        View dialogView = View.inflate(activity, R.layout.layout_wifi_sound_wave, null);

        wifiRefreshView = (ImageView) dialogView.findViewById(R.id.iv_wifi_reflash);
        wifiRefreshView.setOnClickListener(this);
        wifiCloseView = (ImageView) dialogView.findViewById(R.id.iv_wifi_close);
        wifiCloseView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                wifiListDialog.dismiss();
            }
        });

        ListView apListView = (ListView) dialogView.findViewById(R.id.lv_wifi_list);
        apListAdapter = new APListAdapter(activity, apList);
        apListView.setAdapter(apListAdapter);
        apListView.setOnItemClickListener(this);

        wifiListDialog.setContentView(dialogView);
    }

    /**
     * Only result code 1 from request 1 is forwarded. data may be null, so a fresh Intent is used,
     * and the access-point SSID is added before finishing.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 1 && resultCode == 1) {
            if (data == null) {
                data = new Intent();
            }
            data.putExtra("SSID", apSsid);
            activity.setResult(1, data);
            activity.finish();
        }
    }

    @Override
    public void onClick(View v) {
        // Repeated taps are dropped while DialogUtils.isFastClick returns true.
        if (DialogUtils.isFastClick()) {
            return;
        }

        int id = v.getId();
        if (id == R.id.btn_next) {
            readWifiInputs();
            // These are the three values submitWifiConfig requires; when any of them is empty,
            // nothing is stored locally.
            if (StringUtils.isEmpty(wifiSsid) || StringUtils.isEmpty(randomCode) || StringUtils.isEmpty(wifiPwd)) {
                return;
            }
            // An ID already in FList, dashed or not, is not inserted again.
            if (isLocalDeviceAdded(deviceId)) {
                return;
            }

            // In local mode the device is stored right after submission. The upload in connectWifi
            // runs only when local mode is off.
            if (localMode) {
                addLocalDevice();
            }

        } else if (id == R.id.iv_wifi_list) {
            showWifiListDialog();
        } else if (id == R.id.iv_wifi_reflash) {
            // The progress dialog shown here is dismissed by scanWifiList once the scan call
            // returns.
            loading = true;
            progressDialog = DialogUtils.showProgressDialog(activity, getString(R.string.loading));
            scanWifiList();
        } else if (id == R.id.iv_pwd_show) {
            togglePasswordVisibility(v, wifiPwdEdit, wifiPwdVisible);
            // The flag is flipped after the call because the helper reads the old state.
            wifiPwdVisible = !wifiPwdVisible;
        } else if (id == R.id.iv_device_pwd_show) {
            togglePasswordVisibility(v, devicePwdEdit, devicePwdVisible);
            devicePwdVisible = !devicePwdVisible;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_add_wifi);
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // The isLocal preference selects local mode.
        localMode = preferences.getBoolean("isLocal", false);

        Intent intent = getIntent();
        activity = this;
        deviceId = intent.getStringExtra("DID");
        wifiSsid = intent.getStringExtra("lanSSID");
        apSsid = intent.getStringExtra("SSID");
        initialMac = intent.getStringExtra("mac");
        deviceMac = initialMac;
        randomCode = intent.getStringExtra("random");

        // The name hint is six characters of the ID. Dashed ABCDEF-123456-XYZ gives 123456 from
        // indexes 7 to 12, and undashed ABCDEF123456XYZ gives 123456 from indexes 6 to 11. IDs
        // shorter than 13 characters get no hint.
        if (!StringUtils.isEmpty(deviceId) && deviceId.length() >= 13) {
            deviceNameHint = deviceId.contains("-") ? deviceId.substring(7, 13) : deviceId.substring(6, 12);
        }
        device = (DeviceVO) intent.getSerializableExtra("deviceVO");
        apList = (ArrayList<APListVO>) (intent.getSerializableExtra("apList"));
        // initTitleView must run before tv_page_title is used.
        initTitleView();
        tv_page_title.setText(getString(R.string.device_config_wifi));
        hideRightOperate();
        // Views come first, then the server handler, then initData, which fills the views and
        // sends the first status check.
        initViews();
        initServerHandler();
        initData();
    }

    @Override
    protected void onDestroy() {
        // Cancels the connection timer so its ticks stop, and unregisters the receiver only if the
        // timer has not already done so.
        super.onDestroy();
        if (networkCheckTimer != null) {
            networkCheckTimer.cancel();
            networkCheckTimer = null;
        }
        if (receiverRegistered) {
            receiverRegistered = false;
            unregisterReceiver(wifiReceiver);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // position indexes apList directly, which matches the adapter because the adapter was
        // built on the same list.
        APListVO apListVO = apList.get(position);
        if (apListVO == null) {
            return;
        }
        wifiSsid = apListVO.getSsid();
        if (StringUtils.isEmpty(wifiSsid)) {
            return;
        }

        WiFiVO wiFiVO = DatabaseHelper.queryWifi(activity, new WiFiVO(wifiSsid));
        // The stored password for the chosen SSID is filled in; if none is stored, the password
        // field is cleared.
        wifiPwd = "";
        if (wiFiVO != null) {
            wifiSsid = wiFiVO.getSsid();
            wifiPwd = wiFiVO.getPwd();
        }
        wifiSsidEdit.setText(wifiSsid);
        wifiPwdEdit.setText(wifiPwd);

        // Only the chosen entry stays selected.
        for (APListVO vo :
                apList) {
            vo.setSelected(false);
        }
        apListVO.setSelected(true);
        apList.set(position, apListVO);

        // Message 101 makes the adapter reload apList.
        handler.sendEmptyMessage(101);

        if (wifiListDialog != null) {
            wifiListDialog.dismiss();
        }
    }
}
