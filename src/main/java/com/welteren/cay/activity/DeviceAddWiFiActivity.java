/*
 * Reads a device's network settings through a chain of broadcasts, lists the access points the
 * device sees, sends a chosen network's password to the device, then moves the phone onto that
 * network and waits for it to join. Each request to DevicesManage is answered by a broadcast
 * handled in wifiReceiver, and that reply fires the next request: network info, then AP list, then
 * network config, then Wi-Fi info. Timers on background threads count down the load timeout, soft
 * AP entry and the join check. They share the loading flag and progressDialog with the UI. Static
 * IP edits are sent as XML through cmd902.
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
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.Selection;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import lib.net.http.client.HttpUtil;
import lib.common.android.util.text.StringUtils;

import com.welteren.cay.adapter.ItemAdapter;
import com.welteren.cay.adapter.WifiListAdapter;
import com.welteren.cay.config.AppConfigManager;
import com.welteren.cay.fragment.wifi.WifiConfigFragment;
import com.welteren.cay.entity.DeviceVO;
import com.welteren.cay.entity.ItemVO;
import com.welteren.cay.entity.WiFiVO;
import com.welteren.cay.storage.FileRecordHelper;
import com.welteren.cay.util.DialogUtils;
import com.welteren.cay.global.FList;
import com.welteren.core.utils.Toast;
import com.welteren.core.utils.ValidateUtil;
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
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Handles its own clicks and list taps. On the soft AP, give-up and join paths it finishes with
 * result code 1 and a DID extra for the caller.
 */
public class DeviceAddWiFiActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener {
    private static final String TAG = WifiConfigFragment.class.getSimpleName();
    private Activity activity;
    private String deviceId;
    private ListView wifiListView;

    private TextView networkTypeView;
    private TextView wifiModeView;
    private TextView connectedView;
    private TextView ipTypeView;
    private EditText ipAddressEdit;
    private EditText subnetMaskEdit;
    private EditText gatewayEdit;
    private TextView macView;
    private EditText dns1Edit;
    private EditText dns2Edit;
    private Button enterApButton;
    private ImageView reflashImage;
    private LinearLayout wifiListLayout;
    private LinearLayout wifiBtnLayout;

    private AlertDialog softApDialog;
    private AlertDialog wifiPasswordDialog;

    /**
     * True while progressDialog is showing. Each dismissal of progressDialog is guarded by this
     * flag, and each path that opens a new progress dialog sets it.
     */
    private boolean loading = false;
    private ProgressDialog progressDialog;
    /**
     * Set by registerWifiReceiver and cleared by whichever of onDestroy or the join timer
     * unregisters first.
     */
    boolean receiverRegistered = false;
    private WifiListAdapter wifiAdapter;
    private List<APListVO> apList = new ArrayList<>();
    /**
     * Remaining repeats of the device search when a search ends without a random token. Starting
     * at 3, the fourth 161 message sees 0 and stops, so three repeats run after the first search.
     */
    private int retryCount = 3;

    private WifiManager wifiManager;
    private WifiAdmin wifiAdmin;
    /**
     * ssid comes from the caller and is handed back in result intents. lanSsid is the network
     * picked in the list, and the phone joins it once the device accepts it.
     */
    private String ssid;
    private String lanSsid;
    private String mac;
    /**
     * Token the device returns with its Wi-Fi info or search reply. onItemClick and sendWifiInfo
     * refuse to run without it, and it is mixed into the encoded password.
     */
    private String random;
    /**
     * When 1, a successful search result also starts joining wifiSsid. searchWifiDevice sets it
     * back to 0 each time.
     */
    private int operateType = 0;
    private String deviceUid;
    private String wifiSsid;
    private String wifiPassword;

    private AlertDialog ipTypeDialog;
    List<ItemVO> ipTypeItems = new ArrayList<>();
    private ItemAdapter ipTypeAdapter;

    private SharedPreferences preferences;
    /**
     * Read from default preferences. When true, the device is saved locally once its Wi-Fi
     * settings are accepted, and the cloud upload after joining is skipped.
     */
    private boolean isLocal = false;
    /**
     * Receives the device's answers. RET_GET_NETWORK_INFO, RET_GET_AP_LIST and RET_GET_NETCFG each
     * request the next step, so the screen fills in that order after the first netcard request
     * sent by the timeout timer.
     */
    @SuppressLint("ResourceAsColor")
    BroadcastReceiver wifiReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.welteren.gcd10000.RET_DEVICEINFO".equals(action)) {
                String channel = intent.getStringExtra("channel");
                Log.e(TAG + ":deviceInfo", "channelCount:" + channel);
            } else if ("com.welteren.gcd10000.RET_GET_NETWORK_INFO".equals(action)) {
                // A network-info answer shows the device responded, so the load timeout that would
                // finish the activity is stopped.
                if (timeOutTimer != null) {
                    timeOutTimer.cancel();
                }
                String result = intent.getStringExtra("result");
                if (!"ok".equals(result)) {
                    if (loading) {
                        loading = false;
                        progressDialog.dismiss();
                    }
                    DialogUtils.showError(activity, result);
                    return;
                }
                String netcardType = intent.getStringExtra("netcardType");
                // apMode is kept in a field because the netcfg reply and the refresh click both
                // branch on it later.
                apMode = intent.getStringExtra("apMode");
                // wired1 and wired2 map to the wired label and wifi to the wireless one; any other
                // value is shown as received.
                if ("wired1".equals(netcardType) || "wired2".equals(netcardType)) {
                    netcardType = activity.getString(R.string.network_type_wire);
                } else if ("wifi".equals(netcardType)) {
                    netcardType = activity.getString(R.string.network_type_wireless);
                }
                networkTypeView.setText(netcardType);
                wifiModeView.setText(apMode);
                wifiBtnLayout.setVisibility(View.VISIBLE);
                // In AP mode the button row is hidden, while the network list is still shown.
                if ("AP".equals(apMode)) {
                    wifiBtnLayout.setVisibility(View.GONE);
                }
                wifiListLayout.setVisibility(View.VISIBLE);
                // Next step: the AP list reply in turn requests getNetcfg.
                DevicesManage.getInstance().getAPList(deviceId);
            } else if ("com.welteren.gcd10000.RET_GET_NETCFG".equals(action)) {
                if (loading) {
                    loading = false;
                    progressDialog.dismiss();
                }
                String result = intent.getStringExtra("result");
                if (!"ok".equals(result)) {
                    DialogUtils.showError(activity, result);
                    return;
                }
                // Only entries whose type is wireless fill the form; other interfaces in the list
                // are passed over.
                ArrayList<NetworkVO> networkList = (ArrayList<NetworkVO>) intent.getSerializableExtra("network");
                for (NetworkVO networkVO : networkList) {
                    if ("wireless".equals(networkVO.getType())) {
                        String ipType;
                        boolean selected;
                        // A missing dhcp value, or one that does not parse as true, means manual
                        // addressing. The selected state of ipTypeView doubles as the DHCP flag
                        // that saveNetworkConfig reads back.
                        if (networkVO.getDhcp() == null || !Boolean.parseBoolean(networkVO.getDhcp())) {
                            ipType = getString(R.string.wifi_manually_ip);
                            selected = false;
                        } else {
                            ipType = "ssDHCP";
                            selected = true;
                        }
                        setIpFieldsEnabled(selected);
                        ipTypeView.setText(ipType);
                        ipTypeView.setSelected(selected);
                        ipAddressEdit.setText(networkVO.getIp());
                        subnetMaskEdit.setText(networkVO.getNetmask());
                        gatewayEdit.setText(networkVO.getGw());
                        dns1Edit.setText(networkVO.getDns1());
                        dns2Edit.setText(networkVO.getDns2());
                        macView.setText(networkVO.getMac());
                        mac = networkVO.getMac();
                        // In AP mode the device is found through the local search instead of
                        // asking for its Wi-Fi info, and the handler returns here.
                        if ("AP".equals(apMode)) {
                            searchWifiDevice();
                            return;
                        }
                        DevicesManage.getInstance().getWifiInfo(deviceId, mac);
                    }
                }
            } else if ("com.welteren.gcd10000.RET_GET_WIFI_INFO".equals(action)) {
                String result = intent.getStringExtra("result");
                if (!"ok".equals(result)) {
                    DialogUtils.showError(activity, result);
                    return;
                }
                // Storing random unlocks onItemClick and sendWifiInfo, so the list cannot be used
                // until this reply or a search result arrives.
                random = intent.getStringExtra("random");
                wifiSsid = intent.getStringExtra("ssid");
                connectedView.setText(wifiSsid);
                // Marks the list entry whose SSID matches the device's current network;
                // onItemClick refuses a selected entry.
                for (APListVO apListVO : apList) {
                    if (wifiSsid.equals(apListVO.getSsid())) {
                        apListVO.setSelected(true);
                    }
                }
                wifiAdapter.setData(apList);
            } else if ("com.welteren.gcd10000.RET_SET_WIFI_INFO".equals(action)) {
                String result = intent.getStringExtra("result");
                if (!"ok".equals(result)) {
                    if (loading) {
                        loading = false;
                        progressDialog.dismiss();
                    }
                    DialogUtils.showError(activity, result);
                    return;
                }
                Toast.makeShort(activity, getString(R.string.wifi_set_info_success));
                // The device is saved locally only in local mode. The cloud path runs later, once
                // the phone has joined a network.
                if (isLocal) {
                    addLocalDevice();
                }
                // The progress dialog opened by sendWifiInfo may still be showing, so it is closed
                // before a new one replaces it.
                if (loading) {
                    progressDialog.dismiss();
                }
                loading = true;
                progressDialog = DialogUtils.showProgress(activity, getString(R.string.loading));
                // The phone now joins lanSsid, the network just sent to the device, using the
                // password typed in the dialog.
                connectToWifi(lanSsid, wifiPassword);
            } else if ("com.welteren.gcd10000.RET_GET_AP_LIST".equals(action)) {
                String result = intent.getStringExtra("result");
                if (!"ok".equals(result)) {
                    DialogUtils.showError(activity, result);
                    return;
                }
                // Replaces the list wholesale. onItemClick indexes into this same list, so it must
                // stay in step with the adapter data.
                apList = (ArrayList<APListVO>) intent.getSerializableExtra("apList");
                wifiAdapter.setData(apList);
                // Next step: the netcfg reply fills the address fields and closes the progress
                // dialog.
                DevicesManage.getInstance().getNetcfg(deviceId);
            } else if ("com.welteren.gcd10000.RET_ENTER_AP_MODE".equals(action)) {
                String result = intent.getStringExtra("result");
                if (!"ok".equals(result)) {
                    Toast.makeShort(activity, getString(R.string.enter_soft_ap_failed));
                    return;
                }
                Toast.makeShort(activity, getString(R.string.enter_soft_ap_success));
                // Soft AP entry succeeded, so result 1 with the DID goes back to the caller.
                String did = intent.getStringExtra("DID");
                Intent backIntent = new Intent();
                backIntent.putExtra("DID", did);
                activity.setResult(1, backIntent);
                activity.finish();
            }else if ("com.welteren.gcd10000.GET_SET_CONFIG_BY_HTTP".equals(action)) {
                String result = intent.getStringExtra("result");
                String http = intent.getStringExtra("http");
                if (!result.equals("ok")) {
                    Log.e(TAG,"get privacy set failed,http="+http);
                    return;
                }
                Log.e(TAG,"http="+http);
                String content = "";
                int TYPE = 0;
                // The text is cut from the first matching tag onward, so anything before the XML
                // is dropped before parsing. A reply with neither tag is ignored.
                if(http.contains("<IPAddress ") || http.contains("<IPAddress>")) {
                    content = http.substring(http.indexOf("<IPAddress"),http.length());
                    TYPE = 1;
                }else if(http.contains("<ResponseStatus ") || http.contains("<ResponseStatus>")){
                    content = http.substring(http.indexOf("<ResponseStatus"),http.length());
                    TYPE = 2;
                }
                else{
                    return;
                }
                switch (TYPE){
                    case 0:
                        return;
                    case 1:
                        NodeList nodeList = DialogUtils.parseXml(content);
                        if(nodeList == null)
                            return;

                        break;
                    case 2:
                        String statusCode = "-1";
                        NodeList nodeList2 = DialogUtils.parseXml(content);
                        if(nodeList2 == null)
                            return;
                        if (loading) {
                            loading = false;
                            progressDialog.dismiss();
                        }
                        // Success needs a statusCode element whose first child text is 0. If none
                        // is found, statusCode stays -1 and the save is reported as failed.
                        for (int i = 0; i < nodeList2.getLength(); i++) {
                            Node node = nodeList2.item(i);
                            if(node.getNodeName().equals("statusCode")){
                                statusCode =  node.getFirstChild().getNodeValue();
                            }
                        }
                        if ("0".equals(statusCode)) {
                            Toast.makeShort(activity, activity.getString(R.string.save_success));
                            activity.finish();
                        } else {
                            Toast.makeShort(activity, activity.getString(R.string.setting_save_failed));
                        }

                        break;
                }
            }
        }
    };

    /**
     * Checks the phone's own Wi-Fi link through ConnectivityManager. It is static so the join
     * timer can call it with the activity as context.
     */
    public static boolean isWifiConnected(Context context) {
        ConnectivityManager mConnectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mWiFiNetworkInfo = mConnectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if (mWiFiNetworkInfo.isConnected()) {
            return true;
        }
        return false;
    }

    private boolean passwordVisible = false;

    /**
     * Runs on the main thread, so timer threads post here to show toasts. Code 0 comes from the
     * load timeout and 1 from the soft AP countdown. It is also the handler given to WifiManager
     * in searchWifiDevice.
     */
    @SuppressLint("HandlerLeak")
    Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    Toast.makeShort(activity, getString(R.string.device_timeout));
                    break;
                case 1:
                    Toast.makeShort(activity, getString(R.string.reconnect_device));
                    break;
                case 161:
                    // 161: while no random token has arrived, the search repeats until retryCount
                    // is used up.
                    if (StringUtils.isEmpty(random)) {
                        if (retryCount-- == 0) return;
                        searchWifiDevice();
                    }
                    Log.e(TAG, "测试是否显示");
                    break;
                case 162:
                    // 162 carries the JSON search result; an empty one is dropped.
                    String result = msg.obj.toString();
                    if (StringUtils.isEmpty(result))
                        return;
                    handleSearchResult(result);
                    break;
                default:
                    break;
            }
        }
    };
    private Timer timeOutTimer;
    private int timeOutCount = 5;
    private Timer checkNetworkTimer;
    /**
     * Seconds the join check waits before giving up and returning to the caller. Its toasts start
     * once this has counted down to 60.
     */
    private long scanTimeout = 90;
    /**
     * Ticks to wait while the phone is on a network other than the device's before the join is
     * treated as done.
     */
    private int connectRetry = 3;
    private DeviceVO deviceVO;
    private Handler httpHandler;
    private String apMode;
    private Timer closeApTimer;
    /**
     * Countdown steps for the soft AP sequence in startCloseApModeTimer.
     */
    private int closeApCount = 5;
    private InputMethodManager inputMethodManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = this;
        setContentView(R.layout.activity_device_add_wifi);
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        isLocal = preferences.getBoolean("isLocal", false);
        Intent intent = getIntent();
        deviceId = intent.getStringExtra("DID");
        lanSsid = intent.getStringExtra("lanSSID");
        ssid = intent.getStringExtra("SSID");
        mac = intent.getStringExtra("mac");
        random = intent.getStringExtra("random");
        // deviceUid is six characters taken from the ID. For a dashed ID such as ABCDEF-123456-XYZ
        // it is characters 7 to 12, giving 123456. For ABCDEF123456XYZ it is characters 6 to 11,
        // also 123456. IDs shorter than 13 characters leave it null.
        if (!StringUtils.isEmpty(deviceId) && deviceId.length() >= 13) {
            if (deviceId.contains("-")) {
                deviceUid = deviceId.substring(7, 13);
            } else {
                deviceUid = deviceId.substring(6, 12);
            }
        }
        deviceVO = new DeviceVO(preferences.getString("userId", "-1"), deviceId, deviceUid, "admin", wifiPassword, 1);
        // Overrides the empty list from the field initializer with the caller's list, which
        // initData hands to the adapter.
        apList = (ArrayList<APListVO>) intent.getSerializableExtra("apList");
        initTitleView();
        tv_page_title.setText(getString(R.string.device_config_wifi));
        hideRightOperate();
        // Views must be bound before initData, which writes to them and starts requests whose
        // replies fill them. httpHandler is created before any upload can use it.
        initViews();
        initMessageHandler();
        initData();

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Each timer runs on its own thread and finishes the activity or touches views when it
        // fires, so all three are cancelled here.
        if (timeOutTimer != null) {
            timeOutTimer.cancel();
        }
        if (checkNetworkTimer != null) {
            checkNetworkTimer.cancel();
        }
        if (closeApTimer != null) {
            closeApTimer.cancel();
        }
        // The join timer may already have unregistered the receiver. The flag keeps it from being
        // unregistered twice, which Android rejects with an exception.
        if (receiverRegistered) {
            receiverRegistered = false;
            activity.unregisterReceiver(wifiReceiver);
        }
    }

    /**
     * 处理扫描获得的信息
     *
     * @param result 接收json数据
     */
    private void handleSearchResult(String result) {
        // Any reply other than result ok is ignored. Only on ok is the search stopped, and mac,
        // wifiSsid and random are taken from the reply. An empty random still leaves the fields
        // overwritten but shows no toast.
        try {
            JSONObject jsonObject = new JSONObject(result);
            result = jsonObject.getString("result");
            if (!result.equals("ok"))
                return;
            wifiManager.stopShaking();
            mac = jsonObject.getString("mac");
            wifiSsid = jsonObject.getString("ssid");
            random = jsonObject.getString("random");
            if (StringUtils.isEmpty(random))
                return;
            String tips = getString(R.string.wifi_get_info_success);
            if (1 == operateType) {
                tips = getString(R.string.wifi_set_info_success);
                connectToWifi(wifiSsid, wifiPassword);
            }
            Log.i(TAG, "search-result:" + result);
            Toast.makeShort(activity, tips);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 发送wifiInfo 信息
     */
    private void sendWifiInfo(String ssid, String password) {
        // Nothing is sent until the device's random token is known.
        if (StringUtils.isEmpty(random)) {
            Toast.makeShort(activity, getString(R.string.wifi_no_get_device));
            return;
        }
        // An empty password passes this check; a non-empty one needs at least 8 characters.
        if (!StringUtils.isEmpty(password) && password.length() < 8) {
            Toast.makeShort(activity, getString(R.string.pwd_null));
            return;
        }
        progressDialog = DialogUtils.showProgress(activity, getString(R.string.loading));
        loading = true;
        // The password travels as Base64 of random:password. For example, random r1 and password
        // abcdefgh encode r1:abcdefgh. Base64.DEFAULT also wraps long output and ends it with a
        // line break.
        String wifiInfo = random + ":" + password;
        String pwdInfo = Base64.encodeToString(wifiInfo.getBytes(), Base64.DEFAULT);
        JSONObject json = new JSONObject();
        try {
            json.accumulate("mac", mac);    //设备mac地址
            json.accumulate("random", random);  //设备响应时获得的random字段
            json.accumulate("ssid", ssid);    //WiFi名称
            json.accumulate("password", pwdInfo);   //wifi密码
        } catch (Exception e) {
        }
        // The reply arrives as RET_SET_WIFI_INFO in wifiReceiver.
        DevicesManage.getInstance().setWifiInfo(deviceId, mac, ssid, random, pwdInfo);
    }

    /**
     * 加载超时计时器
     */
    private void startTimeOutTimer() {
        // Ticks once a second from now, and the first tick asks for the netcard info that starts
        // the broadcast chain. Trace: that tick takes the count from 5 to 4, then it goes to 3, 2
        // and 1. On the fifth tick, about four seconds in, it reaches 0, posts the timeout toast
        // and finishes, unless RET_GET_NETWORK_INFO has cancelled the timer first.
        timeOutTimer = new Timer("time_out_load_operate");
        timeOutTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (timeOutCount-- == 5) {
                    DevicesManage.getInstance().getNetcardInfo(deviceId);
                }
                if (timeOutCount == 0) {
                    timeOutCount = 5;
                    timeOutTimer.cancel();
                    if (loading) {
                        loading = false;
                        progressDialog.dismiss();
                    }
                    // The toast has to be shown from the main thread, so the timer posts code 0 to
                    // messageHandler.
                    Message msgs = new Message();
                    msgs.what = 0;
                    messageHandler.sendMessage(msgs);
                    activity.finish();
                }
            }
        }, 0, 1000);
    }

    /**
     * 是否显示WiFi密码输入框
     */
    private void showWifiPasswordDialog(final String ssid) {
        // A placeholder EditText is set before show so the dialog window accepts the soft
        // keyboard. The inflated layout then replaces the content.
        wifiPasswordDialog = new AlertDialog.Builder(activity).create();
        wifiPasswordDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        EditText editText = new EditText(activity);
        wifiPasswordDialog.setView(editText);
        wifiPasswordDialog.show();
        // 获取窗体控件
        View view = View.inflate(activity, R.layout.dialog_set_wifi_layout, null);
        TextView WifiName = (TextView) view.findViewById(R.id.tv_wifi_name);
        WifiName.setText(ssid);
        final EditText pwdEdit = (EditText) view.findViewById(R.id.et_wifi_pwd);
        pwdEdit.setTypeface(Typeface.DEFAULT);
        // A password saved earlier for this SSID is filled in.
        WiFiVO wiFiVO = FileRecordHelper.getWifiInfo(activity, new WiFiVO(ssid));
        if (wiFiVO != null) {
            pwdEdit.setText(wiFiVO.getPwd());
        }
        final ImageView pwdToggle = (ImageView) view.findViewById(R.id.iv_pwd_show_hide);
        // Switches the field between hidden and visible password and keeps the cursor at the end
        // after the input type changes. passwordVisible is a field, so its state carries over to
        // the next dialog.
        pwdToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (DialogUtils.isFastClick()) return;
                if (passwordVisible) {
                    pwdToggle.setSelected(false);
                    pwdEdit.setInputType(EditorInfo.TYPE_CLASS_TEXT | EditorInfo.TYPE_TEXT_VARIATION_PASSWORD);
                } else {
                    pwdToggle.setSelected(true);
                    pwdEdit.setInputType(EditorInfo.TYPE_CLASS_TEXT | EditorInfo.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                }
                Editable editable = pwdEdit.getText();
                Selection.setSelection(editable, editable.length());
                passwordVisible = !passwordVisible;
            }
        });
        Button btnOk = (Button) view.findViewById(R.id.btn_ok);
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (DialogUtils.isFastClick()) return;
                // The password must be non-empty, at least 8 characters long and free of
                // apostrophes. Otherwise a toast explains and the dialog stays open.
                wifiPassword = pwdEdit.getText().toString();
                if (StringUtils.isEmpty(wifiPassword)) {
                    Toast.makeShort(activity, getString(R.string.device_pwd_valid));
                    return;
                }
                if (wifiPassword.length() < 8) {
                    Toast.makeShort(activity, getString(R.string.wifi_pwd_length));
                    return;
                }
                if (wifiPassword.contains("'")) {
                    Toast.makeShort(activity, getString(R.string.wifi_format_error));
                    return;
                }
                // The saved record is written only when it is missing or differs from what was
                // typed.
                WiFiVO wiFiVO = FileRecordHelper.getWifiInfo(activity, new WiFiVO(ssid));
                if (wiFiVO != null) {
                    String pwd = wiFiVO.getPwd();
                    if (StringUtils.isEmpty(pwd) || !pwd.equals(wifiPassword)) {
                        FileRecordHelper.updateWifiInfo(activity, new WiFiVO(ssid, wifiPassword));
                    }
                } else {
                    FileRecordHelper.saveWifiInfo(activity, new WiFiVO(ssid, wifiPassword));
                }
                sendWifiInfo(ssid, wifiPassword);
            }
        });
        Button btnCancel = (Button) view.findViewById(R.id.btn_cancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                wifiPasswordDialog.dismiss();
            }
        });
        // 设置窗体
        wifiPasswordDialog.setContentView(view);
        // After 200 ms the keyboard is requested for the password field, and this one-shot timer
        // then cancels itself.
        final Timer timer = new Timer("dialog_delay_load_set");
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                inputMethodManager.showSoftInput(pwdEdit, InputMethodManager.SHOW_IMPLICIT);
                timer.cancel();
            }
        }, 200);
    }

    /**
     * 将设备添加到云端
     */
    private void addCloudDevice() {
        Log.i(TAG, "add cloud device info");
        uploadDeviceInfo(deviceVO);
    }

    /**
     * 将设备添加到本地
     */
    private void addLocalDevice() {
        Log.i(TAG, "add local device info");
        FileRecordHelper.saveDevice(activity, deviceVO);
        FList.getInstance().insert(deviceVO);
    }

    /**
     * 上传设备信息
     */
    private void uploadDeviceInfo(DeviceVO deviceVO) {
        // The endpoint is chosen from the object_logo config value. The reply reaches httpHandler,
        // which adds the device to FList when exit_code is 0.
        String ac = AppConfigManager.getInstance().getConfig(activity, "object_logo");
        String url = "";
        if ("ifabooa".equals(ac)) {
            url = "http://erp.vendor-cloud.example:8080/p6s/api/mgr/userDevice/addNewDevice";
        } else {
            url = "https://www.partner-cloud.example/tool/webapi/private/index.php/newcam/";
        }
        StringBuffer stringBuffer = new StringBuffer();
        stringBuffer.append(url).append("?");
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.accumulate("new_uid", deviceVO.getDid());    //要新增的UID数据
            jsonObject.accumulate("cam_usr", deviceVO.getUsername());   //要新增的usre数据
            jsonObject.accumulate("cam_psw", deviceVO.getPassword());   //要新增的密码数据
            jsonObject.accumulate("cam_name", deviceVO.getName());  //要新增的设备名称
            jsonObject.accumulate("cam_desc", deviceVO.getName());  //要新增的设备描述
        } catch (Exception ex) {
            Log.e(TAG, ex.toString(), ex);
        }
        HttpUtil.post(httpHandler, stringBuffer.toString(), 2, jsonObject.toString());
    }

    /**
     * 开始连接WiFi
     */
    private void connectToWifi(final String ssid, final String password) {
        // Scanning, disconnecting and joining run on a new thread. A one-second timer then polls
        // until the phone is on a network other than the device's own, or scanTimeout runs out.
        if (loading) {
            progressDialog.dismiss();
        }
        loading = true;
        progressDialog = DialogUtils.showProgress(activity, getString(R.string.wifi_connection));
        new Thread(new Runnable() {
            @Override
            public void run() {
                wifiAdmin.startScan();
                List<WifiConfiguration> wifiConfiguration = wifiAdmin.getConfiguration();
                WifiInfo connectedInfo = wifiAdmin.getWifiManager().getConnectionInfo();
                // The current network is dropped first so the phone can move onto the target.
                wifiAdmin.disconnectWifi(connectedInfo.getNetworkId());
                boolean connected = false;
                int index = 0;
                for (WifiConfiguration wifiConf : wifiConfiguration) {
                    // Saved SSIDs are normally stored in quotes, so both forms are matched. The
                    // index passed on is the entry's position in this list.
                    if (!StringUtils.isEmpty(wifiConf.SSID) && (wifiConf.SSID.equals("\"" + ssid + "\"")
                            || wifiConf.SSID.equals(ssid))) {
                        wifiAdmin.connectConfiguration(index);
                        connected = true;
                    }
                    index++;
                }
                // No saved entry matched, so a new configuration is built from the SSID and
                // password and added.
                if (!connected) {
                    WifiConfiguration wifiConf = wifiAdmin.createWifiInfo(ssid, password, 3);
                    wifiAdmin.addNetwork(wifiConf);
                }

                checkNetworkTimer = new Timer("check_network_load_timer");
                checkNetworkTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        // After 90 checks, about a minute and a half, the activity gives up and
                        // returns result 1 with the DID and the caller's SSID.
                        if (scanTimeout-- == 0) {
                            checkNetworkTimer.cancel();
                            if (loading) {
                                loading = false;
                                progressDialog.dismiss();
                            }
                            Intent intent = new Intent();
                            intent.putExtra("DID", deviceId);
                            intent.putExtra("SSID", DeviceAddWiFiActivity.this.ssid);
                            activity.setResult(1, intent);
                            activity.finish();
                            return;
                        }
                        if (isWifiConnected(activity)) {
                            WifiInfo wifiInfo = wifiAdmin.getWifiManager().getConnectionInfo();
                            //如果WIFI已连接
                            if (wifiInfo != null) {
                                // Still on the device's own network, so the timer keeps waiting.
                                if (wifiInfo != null && DialogUtils.isDeviceSsid(wifiInfo.getSSID())) {

                                } else {
                                    // On another network the first three such ticks only count
                                    // down, so the fourth is the first to carry on.
                                    if (connectRetry-- > 0) return;
                                    if (loading) {
                                        loading = false;
                                        progressDialog.dismiss();
                                    }
                                    if (checkNetworkTimer != null) {
                                        checkNetworkTimer.cancel();
                                        checkNetworkTimer = null;
                                    }
                                    // The cloud upload runs only when the device is in FList under
                                    // neither ID form and local mode is off.
                                    if (!isDeviceAdded(deviceId) && !isLocal) {
                                        addCloudDevice();
                                    }
                                    if (receiverRegistered) {
                                        receiverRegistered = false;
                                        unregisterReceiver(wifiReceiver);
                                    }

                                    // The status screen's result 1 is forwarded to the caller by
                                    // onActivityResult.
                                    Intent intent = new Intent(activity, DeviceWifiStatusActivity.class);
                                    intent.putExtra("DID", deviceId);
                                    intent.putExtra("deviceVO", deviceVO);
                                    startActivityForResult(intent, 1);
                                }
                            }

                        } else {
                            // While the phone is off Wi-Fi, a toast repeats each second once 30
                            // seconds have passed, which is when scanTimeout is down to 60.
                            if (scanTimeout <= 60) {
                                Toast.makeShort(activity, getString(R.string.device_wifi_config));

                            }
                        }
                    }
                }, 0, 1000);
            }
        }).start();
    }

    /**
     * 保存网络配置
     */
    private void saveNetworkConfig() {
        // The DHCP flag comes from ipTypeView's selected state, set either by the netcfg reply or
        // by the IP type dialog.
        boolean dhcpEnabled = ipTypeView.isSelected();
        String ipAddr = ipAddressEdit.getText().toString();
        String netmask = subnetMaskEdit.getText().toString();
        String gateway = gatewayEdit.getText().toString();
        String dns1 = dns1Edit.getText().toString();
        String dns2 = dns2Edit.getText().toString();
        String mac = macView.getText().toString();

        // Accepts dotted IPv4 without leading zeros, with the first octet 1 to 255 and the rest 0
        // to 255, so a value starting with 0 fails. All five fields must pass even when DHCP is
        // on.
        String regex = "([1-9]|[1-9]\\d|1\\d{2}|2[0-4]\\d|25[0-5])(\\.(\\d|[1-9]\\d|1\\d{2}|2[0-4]\\d|25[0-5])){3}";
        if (!ValidateUtil.check(regex, ipAddr)
                || !ValidateUtil.check(regex, netmask)
                || !ValidateUtil.check(regex, gateway)
                || !ValidateUtil.check(regex, dns1)
                || !ValidateUtil.check(regex, dns2)) {
            Toast.makeShort(activity, getString(R.string.network_ip_format));
            return;
        }
        if (!ipAddr.startsWith(gateway.substring(0, gateway.lastIndexOf(".") + 1))) {
            Toast.makeShort(activity, getString(R.string.network_ip_error));
            return;
        }

        // Builds the IPAddress XML body. DNS is always sent as enabled and the DHCP status as
        // obtaining.
        StringBuffer stringBuffer = new StringBuffer();
        stringBuffer.append("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>");
        stringBuffer.append("<IPAddress Version=\"1.0\">");
        stringBuffer.append("<ipVersion>" + "V4" + "</ipVersion>");
        stringBuffer.append("<ipAddress>" + ipAddr + "</ipAddress>");
        stringBuffer.append("<SubnetMask>" + netmask + "</SubnetMask>");
        stringBuffer.append("<Gateway>" + gateway + "</Gateway>");
        stringBuffer.append("<MacAddress>" + mac + "</MacAddress>");
        stringBuffer.append("<IPAdaptive />");
        stringBuffer.append("<DHCP Version=\"1.0\">");
        stringBuffer.append("<Enable>" + dhcpEnabled + "</Enable>");
        stringBuffer.append("<Status>obtaining</Status>");
        stringBuffer.append("</DHCP>");
        stringBuffer.append("<DNS Version=\"1.0\">");
        stringBuffer.append("<Enable>" + true + "</Enable>");
        stringBuffer.append("<PrimaryDNS>" + dns1 + "</PrimaryDNS>");
        stringBuffer.append("<SecondaryDNS>" + dns2 + "</SecondaryDNS>");
        stringBuffer.append("</DNS>");
        stringBuffer.append("</IPAddress>");
        Log.e(TAG,"param xml="+stringBuffer.toString());
        // Sent as an HTTP-style PUT through cmd902. Its ResponseStatus reply comes back as
        // GET_SET_CONFIG_BY_HTTP.
        DevicesManage.getInstance().cmd902(deviceId,
                "PUT /Network/Interfaces/2/IPAddress \r\n\r\n " + stringBuffer.toString(), "");
    }

    //进入软AP模式的计时器
    private void startCloseApModeTimer() {
        // Ticks once a second. Tick 1 takes the count from 5 to 4 and asks the device to enter AP
        // mode. Tick 2 reaches 3 and disconnects it. Tick 4 reaches 1 and posts the reconnect
        // toast. Tick 5 reaches 0, closes the progress dialog and returns result 1 with the DID.
        closeApTimer = new Timer("close_ap_mode_operate");
        closeApTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (closeApCount-- == 5) {
                    DevicesManage.getInstance().enterAPMode(deviceId);
                }
                if (closeApCount == 3) {
                    DevicesManage.getInstance().disconnectDevice(deviceId);
                }
                if (closeApCount == 1) {
                    messageHandler.sendEmptyMessage(1);
                }
                if (closeApCount == 0) {
                    if (loading) {
                        loading = false;
                        progressDialog.dismiss();
                    }
                    closeApTimer.cancel();
                    Intent intent = new Intent();
                    intent.putExtra("DID", deviceId);
                    activity.setResult(1, intent);
                    activity.finish();
                }
            }
        }, 0, 1000);
    }

    /**
     * 显示是否进入软AP模式确定对话框
     */
    private void showSoftApDialog() {
        // Only the OK button starts the sequence, but any button closes the dialog.
        softApDialog = DialogUtils.showConfirm(activity, getString(R.string.set_soft_ap),
                getString(R.string.enter_confirm_soft_ap), false,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (DialogUtils.isFastClick()) return;
                        if (v.getId() == R.id.btn_ok) {
                            loading = true;
                            progressDialog = DialogUtils.showProgress(activity, getString(R.string.loading));
                            startCloseApModeTimer();
                        }
                        softApDialog.dismiss();
                    }
                });
    }

    /**
     * 广播扫描发送数据
     */
    private void searchWifiDevice() {
        // Wraps the device's mac in a JSON payload as WifiData and starts the WifiManager search
        // with messageHandler receiving its messages. Exceptions are caught here and not reported.
        try {
            operateType = 0;
            JSONObject json = new JSONObject();
            json.accumulate("mac", mac);
            byte[] buffer = json.toString().getBytes();
            WifiData wifiData = new WifiData(700, buffer, buffer.length);
            //操作句柄
            wifiManager.setHandler(messageHandler);
            //操作内容
            wifiManager.setWifiData(wifiData);
            wifiManager.setSearchTime(10000);
            wifiManager.shaking();
        } catch (Exception ex) {
        }
    }

    /**
     * 为true时(DHCP)禁用IP地址、子网掩码和网关地址输入框，否则启用
     */
    private void setIpFieldsEnabled(boolean enabled) {
        // Callers pass the DHCP flag. False, meaning manual, makes the three address fields
        // editable and black; true greys them out. The DNS fields are left editable either way.
        if (!enabled) {
            ipAddressEdit.setEnabled(true);
            subnetMaskEdit.setEnabled(true);
            gatewayEdit.setEnabled(true);

            ipAddressEdit.setTextColor(getResources().getColor(R.color.black));
            subnetMaskEdit.setTextColor(getResources().getColor(R.color.black));
            gatewayEdit.setTextColor(getResources().getColor(R.color.black));
        } else {
            ipAddressEdit.setEnabled(false);
            subnetMaskEdit.setEnabled(false);
            gatewayEdit.setEnabled(false);

            ipAddressEdit.setTextColor(getResources().getColor(R.color.gray_most));
            subnetMaskEdit.setTextColor(getResources().getColor(R.color.gray_most));
            gatewayEdit.setTextColor(getResources().getColor(R.color.gray_most));
        }
    }

    @Override
    public void onClick(View v) {
        if (DialogUtils.isFastClick()) return;
        int id = v.getId();
        // The title-bar save button calls saveNetworkConfig. Refresh asks for the AP list again
        // and, in AP mode, repeats the device search.
        if (id == R.id.btn_enter_soft_ap) {
            showSoftApDialog();
        } else if (id == R.id.right_operate) {
            saveNetworkConfig();
        } else if (id == R.id.iv_wifi_reflash) {
            // This progress dialog is closed by the netcfg reply that follows the AP list reply.
            loading = true;
            progressDialog = DialogUtils.showProgress(activity, getString(R.string.loading));
            DevicesManage.getInstance().getAPList(deviceId);
            if ("AP".equals(apMode)) {
                searchWifiDevice();
            }
        } else if (id == R.id.tv_ip_type) {
            // Picking an item copies its label to ipTypeView and parses its name, true or false,
            // into both the selected state and the field enabling.
            ipTypeDialog = DialogUtils.showListDialog(activity, false, ipTypeAdapter, new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    ItemVO item = ipTypeItems.get(position);
                    ipTypeView.setText(item.getValue());
                    ipTypeView.setSelected(Boolean.parseBoolean(item.getName()));
                    if (ipTypeDialog != null) {
                        ipTypeDialog.dismiss();
                        ipTypeDialog = null;
                    }
                    setIpFieldsEnabled(Boolean.parseBoolean(item.getName()));
                }
            });
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request 1 is the Wi-Fi status screen. Its result 1 is passed up with the caller's SSID
        // added, and a missing intent is replaced by an empty one.
        if (requestCode == 1 && resultCode == 1) {
            if (data == null) data = new Intent();
            data.putExtra("SSID", ssid);
            setResult(1, data);
            activity.finish();
        }
    }


    protected void initData() {
        // The receiver is registered before any request is sent, so no reply is missed.
        registerWifiReceiver();
        inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        Bundle extra = getIntent().getExtras();
        deviceId = extra.getString("DID");
        wifiAdapter = new WifiListAdapter(activity, apList);
        wifiListView.setAdapter(wifiAdapter);
        wifiListView.setOnItemClickListener(this);

        // The progress dialog stays until a reply or the timeout closes it. The timeout timer's
        // first tick sends the netcard request that starts the chain.
        loading = true;
        progressDialog = DialogUtils.showProgress(activity, getString(R.string.loading));
        startTimeOutTimer();
        wifiAdmin = new WifiAdmin(activity);
        wifiManager = WifiManager.getInstance();

        connectedView.setText(getString(R.string.ap_wifi_not_connceted));
        // Asks for the current IPAddress document; its reply arrives as GET_SET_CONFIG_BY_HTTP.
        DevicesManage.getInstance().cmd902(deviceId,
                "GET /Network/Interfaces/2/IPAddress", "");

        // Item names hold the DHCP flag as text and values hold the label shown. ssDHCP matches
        // the label the netcfg reply sets.
        ipTypeItems.add(new ItemVO("true", "ssDHCP"));
        ipTypeItems.add(new ItemVO("false", getString(R.string.wifi_manually_ip)));
        ipTypeAdapter = new ItemAdapter(activity, ipTypeItems);
    }


    /**
     * The tapped row's SSID is read from the row view and stored in lanSsid, which the
     * RET_SET_WIFI_INFO handler later joins.
     */
    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        if (DialogUtils.isFastClick()) return;
        APListVO item = apList.get(position);
        // A selected entry is the network the device is already on.
        if (item.isSelected()) {
            Toast.makeLong(activity, getString(R.string.wifi_cut_info));
            return;
        }
        if (StringUtils.isEmpty(random)) {
            Toast.makeShort(activity, getString(R.string.wifi_no_get_device));
            return;
        }
        TextView ssidView = (TextView) view.findViewById(R.id.tv_ssid);
        lanSsid = ssidView.getText().toString();
        showWifiPasswordDialog(lanSsid);
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * 注册广播
     */
    public void registerWifiReceiver() {
        // Set before registering so onDestroy and the join timer know to unregister.
        receiverRegistered = true;
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.welteren.gcd10000.RET_DEVICEINFO");
        intentFilter.addAction("com.welteren.gcd10000.RET_GET_WIFI_INFO");
        intentFilter.addAction("com.welteren.gcd10000.RET_SET_WIFI_INFO");
        intentFilter.addAction("com.welteren.gcd10000.RET_GET_AP_LIST");
        intentFilter.addAction("com.welteren.gcd10000.RET_GET_NETCFG");
        intentFilter.addAction("com.welteren.gcd10000.RET_GET_NETWORK_INFO");
        intentFilter.addAction("com.welteren.gcd10000.GET_SET_CONFIG_BY_HTTP");
        // On Android 13 and later the receiver is registered as not exported. On earlier versions,
        // senders must hold a permission named after the package.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            activity.registerReceiver(wifiReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            activity.registerReceiver(wifiReceiver, intentFilter,
                    activity.getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
        }
    }

    protected void initViews() {
        // Routes clicks on the title-bar save button, IP type, soft AP button and refresh icon to
        // onClick. The title set here replaces the one set in onCreate.
        showRightOperate();
        tv_page_title.setText(getString(R.string.set_wifi));
        modifyRightImage(R.drawable.device_save);
        right_operate.setOnClickListener(this);
        wifiListView = findViewById(R.id.lv_wifi_list);

        networkTypeView = findViewById(R.id.tv_network_type);
        wifiModeView = findViewById(R.id.tv_wifi_mode);
        connectedView = findViewById(R.id.tv_connected);
        ipTypeView = findViewById(R.id.tv_ip_type);
        ipAddressEdit = findViewById(R.id.et_ip_address);
        subnetMaskEdit = findViewById(R.id.et_subnet_mask);
        gatewayEdit = findViewById(R.id.et_gateway);
        macView = findViewById(R.id.tv_mac_address);
        dns1Edit = findViewById(R.id.et_preferred_dns);
        dns2Edit = findViewById(R.id.et_secondary_dns);
        enterApButton = findViewById(R.id.btn_enter_soft_ap);
        reflashImage = findViewById(R.id.iv_wifi_reflash);
        wifiListLayout = findViewById(R.id.ll_wifi_list);
        wifiBtnLayout = findViewById(R.id.ll_wifi_btn);

        ipTypeView.setOnClickListener(this);
        enterApButton.setOnClickListener(this);
        reflashImage.setOnClickListener(this);
    }

    @SuppressLint("HandlerLeak")
    private void initMessageHandler() {
        // Reply handler for uploadDeviceInfo. A what of -1 shows the server data toast. Otherwise
        // an exit_code of 0 in the JSON body adds the device to FList.
        httpHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (loading) {
                    loading = false;
                    progressDialog.dismiss();
                }
                if (msg.what == -1) {
                    Toast.makeShort(activity, R.string.server_data_exception);
                } else {
                    String result = msg.obj.toString();
                    try {
                        JSONObject jsonObject = new JSONObject(result);
                        String exitCode = jsonObject.optString("exit_code");
                        if ("0".equals(exitCode)) {
                            //添加设备成功
                            FList.getInstance().insert(deviceVO);
                        }
                    } catch (Exception e) {
                        Log.e(TAG, e.toString(), e);
                    }
                }
            }
        };
    }

    /**
     * 判断设备是否已添加(带与不带"-"的两种ID形式)
     */
    private boolean isDeviceAdded(String deviceId) {
        // Checks FList under both ID forms. For ABCDEF-123456-XYZ it also checks ABCDEF123456XYZ
        // by joining the parts. For ABCDEF123456XYZ it also checks ABCDEF-123456-XYZ by inserting
        // dashes after characters 6 and 12.
        String deviceId1 = "";
        if (deviceId.contains("-")) {
            String[] chars = deviceId.split("-");
            for (String c : chars) {
                deviceId1 += c;
            }
        } else {
            deviceId1 = deviceId.substring(0, 6) + "-" + deviceId.substring(6, 12) + "-" + deviceId.substring(12);
        }
        boolean added1 = FList.getInstance().isLocalDevice(deviceId);
        boolean added2 = FList.getInstance().isLocalDevice(deviceId1);
        return added1 || added2;
    }
}
