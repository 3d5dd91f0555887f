/*
 * Lets the user pick a Wi‑Fi network for a device, send the device that network's name and
 * password, then move the phone onto the same network and wait for the connection. On start it
 * registers a receiver for three device reply broadcasts and asks DevicesManage for the device's
 * access-point list. It also polls each second until the phone has Wi‑Fi, then asks the device for
 * its Wi‑Fi info, using the MAC taken from the search result. That reply supplies a random token,
 * and only once the token is stored can a row be tapped, which opens a password dialog whose input
 * is combined with the token and sent as a set request. A successful set reply makes the phone
 * join the network and poll for up to about a minute, then either open the status screen or return
 * the DID to the caller.
 */
package com.velleno.vstream.activity;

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
import android.widget.ListView;
import android.widget.TextView;

import com.welteren.core.utils.Toast;
import com.welteren.core.utils.WifiAdmin;
import com.welteren.gcd10000.core.entity.APListVO;
import com.welteren.gcd10000.core.global.DevicesManage;
import com.lingdian.common.tools.util.Tools;
import com.velleno.vstream.R;
import com.velleno.vstream.adapter.DeviceWifiAdapter;
import com.velleno.vstream.utils.Utils;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Most state is held in fields shared by the broadcast receiver, the handler and several Timer
 * threads; the isGetWifi and isSetWifi flags decide what a successful reply triggers next.
 */
public class DeviceWifiActivity extends BaseActivity implements View.OnClickListener,
                                                                AdapterView.OnItemClickListener {

    private static final String TAG = "DeviceWifiActivity";

    private Activity mcontext;
    /**
     * Token from the device's last ok reply; while it is empty, tapping a network or setting Wi‑Fi
     * only shows a message, and get-info retries keep running.
     */
    private String random;
    /**
     * Intent extra split on underscores; its second piece must hold the twelve hex characters of
     * the device MAC.
     */
    private String searchResult;

    //wifi list
    private ListView lv_wifi_list;
    private DeviceWifiAdapter wifiAdapter;
    private com.welteren.gcd10000.core.wifi.WifiManager wifiManager;
    private ImageView iv_wifi_reflash;
    private WifiAdmin wifiAdmin;

    /**
     * True while a get-info reply is awaited; set once the phone has Wi‑Fi or on refresh, and
     * cleared by the first ok reply.
     */
    private boolean isGetWifi = false;
    /**
     * Set just before a set request so that the ok reply adds the network to the phone.
     */
    private boolean isSetWifi = false;
    /**
     * Retry budget shared by the receiver and handler case 161; it counts down on each check and
     * is never reset.
     */
    private int getWifiTimeOut = 3;
    /**
     * Blocks a second set request until the set reply arrives.
     */
    private boolean isOkCount = false;
    boolean isRegFilter = false;
    /**
     * Guards pd.dismiss so a loading dialog is dismissed at most once; it is set true only after
     * pd has been assigned.
     */
    private boolean progressShow = false;


    /**
     * Handed to the adapter at setup; an AP-list reply makes this field refer to the received list
     * instead.
     */
    private List<APListVO> list = new ArrayList<APListVO>();
    /**
     * Phone scan results kept by startSearch so addWifiConfig can look up a network's encryption.
     */
    private List<ScanResult> results = new ArrayList<ScanResult>();

    private String SSID;
    /**
     * Colon-separated MAC built by getWifiInfo and copied into the JSON made from every Wi‑Fi
     * reply.
     */
    private String MAC;

    private Timer timer;
    Timer timeOutTimer;
    private static final int TIMEOUT_SHOWDIALOG = 2;
    private static final int RADARDING_START = 1;
    private static final int WIFI_LIST_INFO = 3;
    private AlertDialog dialog;
    private InputMethodManager inputManager;


    /**
     * Handles the three reply broadcasts; any of them first dismisses a showing loading dialog.
     */
    BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (progressShow) {
                progressShow = false;
                pd.dismiss();
            }

            String action = intent.getAction();
            if ("com.welteren.gcd10000.RET_GET_AP_LIST".equals(action)) {
                String result = intent.getStringExtra("result");
                // A result other than ok is shown as an error, and the list is left unchanged.
                if (!"ok".equals(result)) {
                    Utils.errorMessage(mcontext, result);
                    return;
                }
                ArrayList<APListVO> apList = (ArrayList<APListVO>) intent.getSerializableExtra("apList");
                list = apList;
                wifiAdapter.update(list);
            } else if ("com.welteren.gcd10000.RET_GET_WIFI_INFO".equals(action)) {
                // Rebuilds the reply as JSON so it goes through the same parser as search data
                // from handler case 162.
                JSONObject obj = new JSONObject();
                try {
                    obj.accumulate("result", intent.getStringExtra("result"));
                    obj.accumulate("mac", MAC);
                    obj.accumulate("ssid", intent.getStringExtra("ssid"));
                    obj.accumulate("random", intent.getStringExtra("random"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                String searchResult = obj.toString();
                searchOutWifiInfo(searchResult);

                // If the reply gave no token while a read is pending, it tries again: starting at
                // 3, the counter allows retries when it reads 3, 2 and 1 and stops when it reads
                // 0.
                if (isGetWifi && Tools.isEmpty(random)) {
                    if (getWifiTimeOut-- == 0) {
                        return;
                    }
                    getWifiInfo();
                }
            } else if ("com.welteren.gcd10000.RET_SET_WIFI_INFO".equals(action)) {
                // Cleared before parsing, so even a failed set reply lets the user send again.
                isOkCount = false;
                JSONObject obj = new JSONObject();
                try {
                    obj.accumulate("result", intent.getStringExtra("result"));
                    obj.accumulate("mac", MAC);
                    obj.accumulate("ssid", intent.getStringExtra("ssid"));
                    obj.accumulate("random", intent.getStringExtra("random"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                String searchResult = obj.toString();
                searchOutWifiInfo(searchResult);
            }

        }
    };

    /**
     * Created with the activity's main looper, so its cases run on the UI thread; timer threads
     * post here instead of touching views.
     */
    private Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            int what = msg.what;
            switch (what) {
                case RADARDING_START:
                    getWifiInfo();
                    break;
                case TIMEOUT_SHOWDIALOG:
                    viewToast();
                    break;
                case 17:
                    Log.e(TAG, "测试是否显示");
                    break;
                case 18:
                    // device search result: take the DID if it is valid
                    String result = msg.obj.toString();
                    if (!Tools.isEmpty(result)) {
                        try {
                            Thread.sleep(100);
                            // Bad JSON or a missing ip or DID key lands in the catch and leaves
                            // DID as it was.
                            JSONObject searchJsonObj = new JSONObject(result);
                            String ip = searchJsonObj.getString("ip");
                            String did = searchJsonObj.getString("DID");
                            // Only a non-empty DID of exactly 17 or 19 characters replaces the
                            // current one; a 16-character value, for example, is ignored.
                            if (!Tools.isEmpty(did) && (did.length() == 19 || did.length() == 17)) {
                                DID = did;
                                Log.i(TAG, "search-result:ip=" + ip + ",DID=" + DID);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    break;
                case 161:
                    // retry reading the device wifi info while no random is known
                    if (isGetWifi && Tools.isEmpty(random)) {
                        if (getWifiTimeOut-- == 0) {
                            return false;
                        }
                        getWifiInfo();
                    }
                    Log.e(TAG, "测试是否显示");
                    break;
                case 162:
                    // Raw search JSON goes straight to searchOutWifiInfo; empty strings are
                    // skipped.
                    String searchData = msg.obj.toString();
                    if (!Tools.isEmpty(searchData)) {
                        searchOutWifiInfo(searchData);
                    }
                    break;
            }
            // Returning false also lets the Handler's own handleMessage run.
            return false;
        }
    });
    private boolean mIsShow = false;
    /**
     * Seconds left for the join poll in addWifiConfig; it is decremented each tick and not reset,
     * so a second join starts from what remains.
     */
    private long timeout = 60;
    /**
     * Count of further matching ticks needed before the status screen opens.
     */
    private int waitfor = 3;
    private Timer timeOutNetwork;
    /**
     * Device id from the intent, possibly replaced in handler case 18; it is sent with every
     * device request and returned to the caller.
     */
    private String DID;
    private ProgressDialog pd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_wifi);
        mcontext = this;
        Intent intent = getIntent();
        initTitleView();
        tv_page_title.setText(getString(R.string.menu_wifi_config));
        // Both extras must be read before setUpView, which sends the AP-list request with DID.
        searchResult = intent.getStringExtra("searchResult");
        DID = intent.getStringExtra("DID");

        initView();
        setUpView();
    }

    private void initView() {
        lv_wifi_list = findViewById(R.id.lv_wifi_list);
        iv_wifi_reflash = findViewById(R.id.iv_wifi_reflash);
        iv_wifi_reflash.setOnClickListener(this);
    }

    private void setUpView() {
        // The receiver is registered before the AP-list request at the end of this method, so that
        // reply cannot arrive unheard.
        regFilter();
        inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

        wifiAdmin = new WifiAdmin(mcontext);
        wifiAdapter = new DeviceWifiAdapter(mcontext, list);
        lv_wifi_list.setAdapter(wifiAdapter);
        lv_wifi_list.setOnItemClickListener(this);

        wifiManager = com.welteren.gcd10000.core.wifi.WifiManager.getInstance();
        initWifiInfo();
        host = allowMulticast();
        // progressShow goes true only after pd exists, so the receiver's dismiss always has a
        // dialog to close.
        pd = Utils.loading(mcontext, getString(R.string.loading));
        progressShow = true;
        DevicesManage.getInstance().getAPList(DID);
    }

    /**
     * 注册广播过滤WIFI消息
     */
    public void regFilter() {
        // Records the registration so onDestroy unregisters only once.
        isRegFilter = true;
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.welteren.gcd10000.RET_GET_AP_LIST");
        filter.addAction("com.welteren.gcd10000.RET_GET_WIFI_INFO");
        filter.addAction("com.welteren.gcd10000.RET_SET_WIFI_INFO");
        // From Android 13 the flag keeps other apps out; before it, a signature permission does.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter,
                    getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
        }
    }

    /**
     * Polls every second, after a one-second delay, until the phone reports a connected Wi‑Fi
     * network; that tick stops the poll, starts the 30-second timeout and the first info request,
     * and marks a read as pending.
     */
    private void initWifiInfo() {
        timer = new Timer("delay_loading_timer");
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (isWifiConnected(mcontext)) {
                    timer.cancel();
                    startTimeOut();
                    isGetWifi = true;
                }
            }
        }, 1000, 1000);
    }

    /**
     * Builds the colon-separated MAC from the search result and asks for the device's Wi‑Fi info;
     * the reply comes back through the receiver. Without a search result, or without an underscore
     * in it, it does nothing.
     */
    private void getWifiInfo() {
        if (searchResult == null) {
            return;
        }
        String[] sresult = searchResult.split("_");

        if (sresult.length <= 1) {
            return;
        }

        // For example, a second piece of 0A1B2C3D4E5F becomes 0A:1B:2C:3D:4E:5F; a piece shorter
        // than 12 characters makes substring throw.
        String macString = sresult[1];
        StringBuffer sb = new StringBuffer();
        sb.append(macString.substring(0, 2));
        sb.append(":");
        sb.append(macString.substring(2, 4));
        sb.append(":");
        sb.append(macString.substring(4, 6));
        sb.append(":");
        sb.append(macString.substring(6, 8));
        sb.append(":");
        sb.append(macString.substring(8, 10));
        sb.append(":");
        sb.append(macString.substring(10, 12));
        MAC = sb.toString();
        Log.e(TAG, "mac:" + sb.toString());
        DevicesManage.getInstance().getWifiInfo(DID, MAC);
    }

    InetAddress host;

    /**
     * WiFi列表
     */
    public void startSearch() {
        try {
            wifiAdmin.startScan();
            List<ScanResult> wifiList = wifiAdmin.getWifiList();
            for (ScanResult result : wifiList) {
                if (!Tools.isEmpty(result)) {
                    if (!Tools.isEmpty(result.SSID)) {
                        String ssid = result.SSID;
                        if (Utils.isAPDevice(ssid)) {
                            continue;
                        }
                        int level = result.level;
                        // The level is stored without its sign, so -67 is stored as 67.
                        list.add(new APListVO(ssid, String.valueOf(Math.abs(level))));
                        results.add(result);
                    }
                }
            }
            Message msg = new Message();
            msg.what = WIFI_LIST_INFO;
            mHandler.sendMessage(msg);
        } catch (Exception e) {

        }
    }


    /**
     * Checks only the Wi‑Fi network type; it is called from timer threads as well as from the UI.
     */
    public static boolean isWifiConnected(Context mcontext) {
        ConnectivityManager connectivityManager = (ConnectivityManager) mcontext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if (networkInfo.isConnected()) {
            return true;
        } else {
            return false;
        }
    }


    @Override
    public void onClick(View v) {
        if (Utils.isFastDoubleClick()) return;
        switch (v.getId()) {
            case R.id.iv_wifi_reflash:
                // Reloads both the AP list and, with isGetWifi set, the device info, so the next
                // ok reply shows the success toast again.
                progressShow = true;
                pd = Utils.loading(mcontext, getString(R.string.loading));
                DevicesManage.getInstance().getAPList(DID);
                isGetWifi = true;
                getWifiInfo();
                break;
            default:
                break;
        }
    }

    /**
     * After 30 seconds, if no AP entry has arrived, posts the failure toast to the handler;
     * stopSearch cancels this timer once a reply is ok.
     */
    public void excuteTimeOutTimer() {
        timeOutTimer = new Timer();
        TimerTask timeOutTask = new TimerTask() {
            @Override
            public void run() {
                if (list.size() <= 0) {
                    Message msg = new Message();
                    msg.what = TIMEOUT_SHOWDIALOG;
                    mHandler.sendMessage(msg);
                }
            }
        };
        timeOutTimer.schedule(timeOutTask, 30000);
    }

    /**
     * Shared parser for get and set replies, and anything but result ok is ignored. An ok reply
     * stops the timeout and stores SSID and random, then the pending flag chooses the follow-up;
     * if both flags are set, only the get branch runs.
     */
    private void searchOutWifiInfo(String searchResult) {
        try {
            // 得到属性JSONObject
            JSONObject jsonObject = new JSONObject(searchResult);
            String result = jsonObject.getString("result");
            if (!result.equals("ok")) {
                return;
            }
            wifiManager.stopShaking();
            stopSearch();
            // A missing ssid or random key throws into the catch; ssid is stored before random is
            // read.
            SSID = jsonObject.getString("ssid");
            random = jsonObject.getString("random");
            if (isGetWifi) {
                isGetWifi = false;
                Toast.makeShort(mcontext, getString(R.string.wifi_get_info_success));
            } else if (isSetWifi) {
                isSetWifi = false;
                // password is the field saved by the dialog's OK button, so the phone joins with
                // the password sent to the device.
                addWifiConfig(SSID, password);
                Toast.makeShort(mcontext, getString(R.string.wifi_set_info_success));
            }

            Log.i(TAG, "search-result:" + result);
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
    }

    WifiManager.MulticastLock multicastLock;

    /**
     * Creates the multicast lock once, acquires it, and returns the subnet broadcast address from
     * the DHCP info.
     */
    private InetAddress allowMulticast() {
        WifiManager myWifi = (WifiManager) this.getSystemService(Context.WIFI_SERVICE);
        if (multicastLock == null) {
            multicastLock = myWifi.createMulticastLock("multicast.test");
        }
        DhcpInfo dhcpInfo = myWifi.getDhcpInfo();
        int broadcast = (dhcpInfo.ipAddress & dhcpInfo.netmask) | ~dhcpInfo.netmask;
        byte[] quads = new byte[4];
        // Takes the low byte first, which puts the octets into quads in network order.
        for (int k = 0; k < 4; k++) {
            quads[k] = (byte) ((broadcast >> k * 8) & 0xFF);
        }
        // The lock stays held until onDestroy releases it.
        multicastLock.acquire();
        InetAddress host = null;
        try {
            host = InetAddress.getByAddress(quads);
        } catch (UnknownHostException e) {
            e.printStackTrace();
        }
        return host;
    }

    /**
     * Arms the 30-second timeout, then posts RADARDING_START so that getWifiInfo runs on the
     * handler's thread rather than on the timer thread that calls this.
     */
    public void startTimeOut() {
        excuteTimeOutTimer();

        new Thread() {
            public void run() {
                mHandler.sendEmptyMessage(RADARDING_START);
            }

            ;
        }.start();
    }

    @Override
    public void onStop() {
        // Leaving the screen cancels the 30-second timeout so its failure toast cannot appear
        // later.
        super.onStop();
        stopSearch();
    }

    /**
     * Cancels only the 30-second timeout; the connect poll and the join poll are cancelled in
     * onDestroy.
     */
    private void stopSearch() {
        if (timeOutTimer != null) {
            timeOutTimer.cancel();
        }

    }

    private void viewToast() {
        Toast.makeShort(mcontext, getString(R.string.wifi_get_info_failed));
        stopSearch();
    }


    private String password;

    /**
     * Shows the password dialog for the tapped network. Setting an EditText before show makes the
     * AlertDialog window accept the soft keyboard, and after show, setContentView replaces it with
     * the inflated layout.
     */
    private void viewDialog(String ssid) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mcontext);
        dialog = builder.create();
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        EditText setWifiPwd = new EditText(mcontext);
        dialog.setView(setWifiPwd);
        dialog.show();

        View view = View.inflate(mcontext, R.layout.dialog_set_wifi_layout, null);
        TextView tv_wifi_name = view.findViewById(R.id.tv_wifi_name);
        tv_wifi_name.setText(ssid);
        EditText et_wifi_pwd = view.findViewById(R.id.et_wifi_pwd);
        et_wifi_pwd.setTypeface(Typeface.DEFAULT);
        ImageView iv_pwd_show_hide = view.findViewById(R.id.iv_pwd_show_hide);
        iv_pwd_show_hide.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Utils.isFastDoubleClick()) return;
                // Switches between visible and masked input, then moves the cursor to the end of
                // the text.
                if (!mIsShow) {
                    iv_pwd_show_hide.setSelected(true);
                    et_wifi_pwd.setInputType(EditorInfo.TYPE_CLASS_TEXT | EditorInfo.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                } else {
                    iv_pwd_show_hide.setSelected(false);
                    et_wifi_pwd.setInputType(EditorInfo.TYPE_CLASS_TEXT | EditorInfo.TYPE_TEXT_VARIATION_PASSWORD);
                }
                Editable etable = et_wifi_pwd.getText();
                Selection.setSelection(etable, etable.length());
                mIsShow = !mIsShow;
            }
        });


        Button btn_ok = view.findViewById(R.id.btn_ok);
        btn_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (Utils.isFastDoubleClick()) return;
                // The checks run in order: empty, shorter than 8 characters, then any apostrophe.
                // For example, abc'defgh passes the length test but is refused for the apostrophe.
                password = et_wifi_pwd.getText().toString();
                if (Tools.isEmpty(password)) {
                    Toast.makeShort(mcontext, getString(R.string.device_pwd_valid));
                } else if (!Tools.isEmpty(password) && password.length() < 8) {
                    Toast.makeShort(mcontext, getString(R.string.wifi_pwd_length));
                } else if (password.contains("'")) {
                    Toast.makeShort(mcontext, getString(R.string.wifi_format_error));
                } else {
                    setWifiInfo(ssid, password);
                }
            }
        });
        Button btn_cancel = view.findViewById(R.id.btn_cancel);
        btn_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        dialog.setContentView(view);

        // Shows the keyboard 200 ms later from a timer thread, after the dialog's layout is in
        // place.
        Timer timer = new Timer("dialog_delay_load_wifi");
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                inputManager.showSoftInput(et_wifi_pwd, 1);
            }
        }, 200);
    }

    /**
     * Refuses to send without a device token, without a password, or while an earlier set is
     * unanswered. Otherwise it shows loading and marks set mode, so the ok reply joins the phone
     * to the network.
     */
    private void setWifiInfo(String ssid, String password) {
        if (Tools.isEmpty(random)) {
            Toast.makeShort(mcontext, getString(R.string.wifi_no_get_device));
            return;
        } else if (Tools.isEmpty(password)) {
            Toast.makeShort(mcontext, getString(R.string.pwd_null));
            return;
        } else if (isOkCount) {
            Toast.makeShort(mcontext, getString(R.string.loading_wait));
            return;
        }
        // The set reply clears this flag, so until the device answers every later attempt only
        // shows the wait message.
        isOkCount = true;
        progressShow = true;
        pd = Utils.loading(mcontext, getString(R.string.loading));
        isSetWifi = true;
        // The password goes out as Base64 of token:password; for example, token ab12 and password
        // secret12 encode the bytes of ab12:secret12, and Base64.DEFAULT ends the text with a
        // newline.
        String mixPwd = random + ":" + password;
        String mixPassword = Base64.encodeToString(mixPwd.getBytes(), Base64.DEFAULT);
        DevicesManage.getInstance().setWifiInfo(DID, MAC, ssid, random, mixPassword);
    }

    /**
     * Tapping a network needs the device token first; the SSID is read from the row's text view,
     * not from list.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (Utils.isFastDoubleClick()) return;
        if (Tools.isEmpty(random)) {
            Toast.makeShort(mcontext, getString(R.string.wifi_no_get_device));
        } else {
            TextView tv_ssid = view.findViewById(R.id.tv_ssid);
            String ssid = tv_ssid.getText().toString();
            viewDialog(ssid);
        }
    }

    /**
     * Joins the phone to the network just set on the device, reusing a saved configuration when
     * one exists, then polls once a second.
     */
    private void addWifiConfig(String wifiSSID, String wifiPwd) {
        progressShow = true;
        pd = Utils.loading(mcontext, getString(R.string.wifi_connection));
        WifiConfiguration exist = wifiAdmin.isExsits(wifiSSID);
        if (exist != null) {
            wifiAdmin.getWifiManager().enableNetwork(exist.networkId, true);
        } else {
            ScanResult wifiApInfo = null;
            for (ScanResult result : results) {
                // A later matching scan result overrides an earlier one, and contains lets Home
                // match Home5G, for example.
                if (result.SSID.contains(wifiSSID)) {
                    wifiApInfo = result;
                }
            }
            // Without a matching scan result, the encryption type falls back to 3.
            int type = 3;
            if (null != wifiApInfo) {
                type = wifiAdmin.getEncryptionMethod(wifiApInfo);
            }
            WifiConfiguration wifiInfo = wifiAdmin.createWifiInfo(wifiSSID, wifiPwd, type);
            wifiAdmin.addNetwork(wifiInfo);
        }

        // With timeout at 60, the tick that reads 0 comes about a minute in and returns DID with
        // result 1. If Wi‑Fi is down once timeout has dropped to 50, about ten ticks in, it gives
        // up the same way. While the phone is on the right network, waitfor reads 3, 2, 1 and 0,
        // so the fourth matching tick opens the status screen.
        timeOutNetwork = new Timer("check_network_load_timer");
        timeOutNetwork.schedule(new TimerTask() {
            @Override
            public void run() {
                if ((timeout--) == 0) {
                    timeOutNetwork.cancel();
                    if (progressShow) {
                        progressShow = false;
                        pd.dismiss();
                    }
                    Intent intent = new Intent();
                    intent.putExtra("DID", DID);
                    mcontext.setResult(1, intent);
                    mcontext.finish();
                    return;
                }
                if (isWifiConnected(mcontext)) {
                    WifiInfo wifiInfo = wifiAdmin.getWifiManager().getConnectionInfo();
                    // getSSID normally returns the name in quotes, so both forms are compared. A
                    // null info also counts as a match.
                    if (null == wifiInfo || ("\"" + wifiSSID + "\"").equals(wifiInfo.getSSID()) || wifiSSID.equals(wifiInfo.getSSID())) {
                        if ((waitfor--) <= 0) {
                            timeOutNetwork.cancel();
                            if (progressShow) {
                                progressShow = false;
                                pd.dismiss();
                            }
                            // The status screen's answer comes back through onActivityResult with
                            // request code 1.
                            Intent intent = new Intent(mcontext, DeviceWifiStatusActivity.class);
                            intent.putExtra("DID", DID);
                            startActivityForResult(intent, 1);
                        }
                    }
                } else {
                    if (timeout <= 50) {
                        timeOutNetwork.cancel();
                        if (progressShow) {
                            progressShow = false;
                            pd.dismiss();
                        }
                        Intent intent = new Intent();
                        intent.putExtra("DID", DID);
                        mcontext.setResult(1, intent);
                        mcontext.finish();
                    }
                }

            }
        }, 0, 1000);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases what setup acquired: the receiver if it was registered, the connect poll, the
        // join poll, and the multicast lock if it is still held.
        if (isRegFilter) {
            isRegFilter = false;
            unregisterReceiver(receiver);
        }
        wifiManager.stopShaking();
        if (timer != null) {
            timer.cancel();
        }
        if (timeOutNetwork != null) {
            timeOutNetwork.cancel();
        }
        if (multicastLock != null && multicastLock.isHeld()) {
            multicastLock.release();
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any data from the status screen is passed on as result 1 and this screen closes; null
        // data falls through to the default handling.
        if (data != null) {
            mcontext.setResult(1, data);
            mcontext.finish();
        } else super.onActivityResult(requestCode, resultCode, data);

    }
}
