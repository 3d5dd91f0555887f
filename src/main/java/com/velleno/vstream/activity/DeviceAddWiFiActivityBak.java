/*
 * Configures a device's Wi-Fi from the phone and then registers the device. The screen gathers the
 * network name, the network password and the device credentials. It sends them to the device
 * through two channels at once: a wifiManager transfer whose replies reach mHandler, and
 * DevicesManage commands whose replies arrive as broadcasts in receiverCallback. The fields
 * wifiRandom, MAC, lanSSID, lanPwd, isGetWifi, isSetWifi and progressShow/pd are shared by both
 * paths. A set request is refused until wifiRandom is known, either from the intent or from a
 * get-info reply. A successful set reply starts addWifiConfig, which moves the phone onto the
 * network, polls once a second and then opens DeviceWifiStatusActivity, whose result finishes this
 * screen.
 */
package com.velleno.vstream.activity;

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

import com.welteren.core.utils.Toast;
import com.welteren.core.utils.WifiAdmin;
import com.welteren.erp.operate.HttpOperate;
import com.welteren.gcd10000.core.entity.APListVO;
import com.welteren.gcd10000.core.entity.NetworkVO;
import com.welteren.gcd10000.core.global.DevicesManage;
import com.welteren.gcd10000.core.wifi.WifiData;
import com.welteren.gcd10000.core.wifi.WifiManager;
import com.lingdian.common.tools.util.Tools;
import com.velleno.vstream.R;
import com.velleno.vstream.adapter.SoundWaveAdapter;
import com.velleno.vstream.data.SessionManager;
import com.velleno.vstream.db.DBManager;
import com.velleno.vstream.entity.DeviceVO;
import com.velleno.vstream.entity.WiFiVO;
import com.velleno.vstream.global.FList;
import com.velleno.vstream.utils.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as the click listener for its own buttons and for the close icon's sibling refresh icon,
 * and as the item listener for the network list inside the dialog built by wifiDialog.
 */
public class DeviceAddWiFiActivityBak extends BaseActivity implements View.OnClickListener,
        AdapterView.OnItemClickListener {

    private static final String TAG = DeviceAddWiFiActivityBak.class.getSimpleName();
    private static final int TIMEOUT_SHOWDIALOG = 2;
    /**
     * Message code that makes mHandler ask DevicesManage again for the device's Wi-Fi info while a
     * get request is still pending.
     */
    private static final int RADARDING_START = 1;

    private WifiAdmin wifiAdmin;
    private DeviceVO deviceVO;
    private SharedPreferences session;
    private WifiManager wifiManager;
    private ProgressDialog pd;
    /**
     * Always this activity; it is kept so anonymous classes and background threads can reach it.
     */
    private Activity mcontext;
    /**
     * Receives the HTTP reply to the add-device request sent by addOperate.
     */
    private Handler addHandler;

    private SoundWaveAdapter soundWaveAdapter;
    private AlertDialog dialog;
    private EditText et_wifi_ssid, et_wifi_pwd, et_device_name, et_device_id, et_device_username, et_device_password;
    private ImageView iv_pwd_show, iv_device_pwd_show, iv_wifi_list, iv_wifi_reflash, iv_wifi_close;
    private Button btn_next;
    private TextView tv_id_line;
    private LinearLayout ll_device_id, ll_device_password;
    /**
     * Read from default preferences; when true the device is stored locally, otherwise it is
     * registered over HTTP once Wi-Fi is up.
     */
    private boolean isLocal = false;
    /**
     * MAC starts as the intent's mac and is overwritten by the netcfg reply and by getWifiInfo,
     * while listMac keeps the intent value.
     */
    private String name, lanSSID, lanPwd, DID, listMac, MAC;
    /**
     * Returned to the caller in every result intent; getWifiInfo also derives a MAC from the part
     * after its first underscore.
     */
    private String selectSSID;
    /**
     * True exactly while pd is showing and not yet dismissed; every dismissal path checks and
     * clears it so pd is dismissed once.
     */
    private boolean progressShow = false;

    /**
     * The same list object is handed to SoundWaveAdapter, so it is only cleared and refilled,
     * never replaced, once the dialog exists.
     */
    private ArrayList<APListVO> apList = new ArrayList<>();

    /**
     * Tracks whether receiverCallback is registered, so the timer path and onDestroy unregister it
     * only once between them.
     */
    private boolean isRegFilter = true;
    /**
     * Status re-checks left; checked before decrementing, so 5 allows five re-checks before the
     * flow goes on regardless.
     */
    private int statusCount = 5;
    private Timer timeOutNetwork;

    private boolean mIsShowPwd = false;
    private boolean mIsShowDevPwd = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_add_wifi);
        session = PreferenceManager.getDefaultSharedPreferences(this);
        isLocal = session.getBoolean("isLocal", false);
        Intent myBundle = getIntent();
        mcontext = this;
        DID = myBundle.getStringExtra("DID");
        lanSSID = myBundle.getStringExtra("lanSSID");
        selectSSID = myBundle.getStringExtra("SSID");
        MAC = listMac = myBundle.getStringExtra("mac");
        wifiRandom = myBundle.getStringExtra("random");
        // The default name is six characters of the DID. For example, "ABCDEF-123456-XYZ" gives
        // substring(7,13) = "123456", and "ABCDEF123456XYZ" gives substring(6,12) = "123456".
        if (!Tools.isEmpty(DID)) {
            if (DID.length() >= 13) {
                if (DID.contains("-")) {
                    name = DID.substring(7, 13);
                } else {
                    name = DID.substring(6, 12);
                }
            }
        }
        // The intent's list replaces the empty list created with the field.
        deviceVO = (DeviceVO) myBundle.getSerializableExtra("deviceVO");
        apList = (ArrayList<APListVO>) myBundle.getSerializableExtra("apList");
        // Views must be bound before setUpView writes into them, and handlers must exist before
        // setUpView starts the status check that leads to replies.
        initTitleView();
        tv_page_title.setText(getString(R.string.device_config_wifi));
        hideRightOperate();
        initView();
        initHandler();
        setUpView();
    }

    private void initView() {
        ll_device_id = (LinearLayout) findViewById(R.id.ll_device_id);
        ll_device_id.setVisibility(View.VISIBLE);
        et_device_id = (EditText) findViewById(R.id.et_device_id);
        et_device_name = (EditText) findViewById(R.id.et_device_name);
        et_wifi_ssid = (EditText) findViewById(R.id.et_wifi_ssid);
        et_wifi_pwd = (EditText) findViewById(R.id.et_wifi_pwd);
        et_device_username = (EditText) findViewById(R.id.et_device_username);
        et_device_password = (EditText) findViewById(R.id.et_device_password);
        iv_pwd_show = (ImageView) findViewById(R.id.iv_pwd_show);
        iv_pwd_show.setOnClickListener(this);
        iv_device_pwd_show = (ImageView) findViewById(R.id.iv_device_pwd_show);
        iv_device_pwd_show.setOnClickListener(this);
        iv_wifi_list = (ImageView) findViewById(R.id.iv_wifi_list);
        iv_wifi_list.setOnClickListener(this);
        tv_id_line = (TextView) findViewById(R.id.tv_id_line);
        tv_id_line.setVisibility(View.VISIBLE);
        btn_next = (Button) findViewById(R.id.btn_next);
        btn_next.setOnClickListener(this);
        // The Wi-Fi password starts masked, which matches mIsShowPwd being false.
        et_wifi_pwd.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
    }

    private void setUpView() {
        // The receiver is registered before checkStatus runs below, so the GET_DEVICES_STATE reply
        // cannot arrive unheard.
        regFilter();
        if (!Tools.isEmpty(lanSSID)) {
            WiFiVO vo = new WiFiVO(lanSSID);
            // A password saved earlier for this SSID prefills the form; an unknown SSID leaves
            // lanPwd as it was.
            vo = DBManager.findWifi(mcontext, vo);
            if (vo != null) {
                lanSSID = vo.getSsid();
                lanPwd = vo.getPwd();
            }
            et_wifi_ssid.setText(lanSSID);
            et_wifi_pwd.setText(lanPwd);
        }
        if (!Tools.isEmpty(name)) {
            et_device_name.setHint(name);
        }
        if (!Tools.isEmpty(DID)) {
            et_device_id.setText(DID);
            // The name field gets focus unless the device's valid-password flag is exactly 1.
            if (deviceVO == null || ((deviceVO.getValidPwd() == null) || (deviceVO.getValidPwd() != null && deviceVO.getValidPwd() != 1))) {
                et_device_name.requestFocus();
            }
        }
        if (deviceVO != null) {
            et_device_username.setText(deviceVO.getUsername());
        }

        wifiAdmin = new WifiAdmin(mcontext);
        wifiManager = WifiManager.getInstance();

        // Starts the broadcast chain: device state, then network config, then Wi-Fi info, each
        // reply in receiverCallback issuing the next request.
        DevicesManage.getInstance().checkStatus(DID);
    }

    private void initHandler() {
        addHandler = new Handler() {
            public void handleMessage(Message msg) {
                // Any reply ends the loading dialog before the result is handled.
                if (progressShow) {
                    progressShow = false;
                    pd.dismiss();
                }
                if (msg.what == HttpOperate.NETWORK_FAILED) {
                    Toast.makeShort(mcontext, R.string.server_data_exception);
                } else {
                    String sb = msg.obj.toString();
                    try {
                        JSONObject json = new JSONObject(sb);
                        String resultCode = json.optString("exit_code");
                        // exit_code "0" means success; the device gets an id from the current time
                        // and is inserted into FList. Parse errors are only logged.
                        if ("0".equals(resultCode)) {
                            deviceVO.setId(System.currentTimeMillis());
                            FList.getInstance().insert(deviceVO);
                        }
                    } catch (Exception e) {
                        Log.e(TAG, e.toString(), e);
                    }
                }
            }

        };
    }

    @Override
    public void onClick(View v) {
        // Taps that come too quickly after the previous one are dropped.
        if (Utils.isFastDoubleClick()) {
            return;
        }
        int id = v.getId();
        if (id == R.id.btn_next) {
            // configWifi runs first, so the Wi-Fi setup is sent even when the device is already
            // listed; only the local add is skipped for a known device.
            configWifi();
            if (isExistDevice(DID)) {
                return;
            }
            if (isLocal) {
                addLocalDevice();
            }
        } else if (id == R.id.iv_wifi_list) {
            wifiDialog();
        } else if (id == R.id.iv_wifi_reflash) {
            // iv_wifi_reflash exists only in the dialog layout, so this branch is reached only
            // while the network dialog is open.
            progressShow = true;
            pd = Utils.loading(mcontext, getString(R.string.loading));
            operateWifiInfo();
        } else if (id == R.id.iv_pwd_show) {
            // The flag holds the state before the tap and is flipped after pwdShow uses it.
            pwdShow(v, et_wifi_pwd, mIsShowPwd);
            mIsShowPwd = !mIsShowPwd;
        } else if (id == R.id.iv_device_pwd_show) {
            pwdShow(v, et_device_password, mIsShowDevPwd);
            mIsShowDevPwd = !mIsShowDevPwd;
        }
    }

    private void configWifi() {
        lanSSID = et_wifi_ssid.getText().toString();
        lanPwd = et_wifi_pwd.getText().toString();
        // The device fields feed the device added; one left empty keeps its value, the name the hint.
        if (!Tools.isEmpty(et_device_id.getText().toString())) deviceVO.setDid(et_device_id.getText().toString());
        if (!Tools.isEmpty(name)) deviceVO.setName(name);
        if (!Tools.isEmpty(et_device_name.getText().toString())) deviceVO.setName(et_device_name.getText().toString());
        if (!Tools.isEmpty(et_device_username.getText().toString())) deviceVO.setUsername(et_device_username.getText().toString());
        if (!Tools.isEmpty(et_device_password.getText().toString())) deviceVO.setPassword(et_device_password.getText().toString());
        // Validation of the network name, the random value and the password happens inside
        // setWifiInfo, so device fields are updated even when it refuses.
        setWifiInfo(lanSSID, lanPwd);
    }

    /**
     * Switches the field between masked and visible text; isShow is the current state, and false
     * makes the text visible.
     */
    private void pwdShow(View view, EditText et, boolean isShow) {
        if (!isShow) {
            view.setSelected(true);
            et.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
        } else {
            view.setSelected(false);
            et.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        }
        // Changing the input type resets the cursor, so it is moved back to the end of the text.
        Editable etable = et.getText();
        Selection.setSelection(etable, etable.length());
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        APListVO vo = apList.get(position);
        if (vo == null) {
            return;
        }
        lanSSID = vo.getSsid();
        if (Tools.isEmpty(lanSSID)) {
            return;
        }
        // A saved password for the chosen SSID is filled in; if none is stored, the password is
        // cleared rather than kept from the previous network.
        WiFiVO wVO = new WiFiVO(lanSSID);
        wVO = DBManager.findWifi(mcontext, wVO);
        lanPwd = "";
        if (wVO != null) {
            lanSSID = wVO.getSsid();
            lanPwd = wVO.getPwd();
        }
        et_wifi_ssid.setText(lanSSID);
        et_wifi_pwd.setText(lanPwd);
        // Only the tapped entry stays selected; message 101 makes mHandler refresh the adapter
        // from apList.
        for (APListVO av : apList) {
            av.setSelected(false);
        }
        vo.setSelected(true);
        apList.set(position, vo);
        mHandler.sendEmptyMessage(101);
        if (dialog != null) dialog.dismiss();
    }

    protected void wifiDialog() {
        // The dialog is stored in a field so onItemClick and the close icon can dismiss it.
        dialog = new AlertDialog.Builder(mcontext).create();
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.show();

        View wifiview = View.inflate(mcontext, R.layout.layout_wifi_sound_wave, null);
        iv_wifi_reflash = (ImageView) wifiview.findViewById(R.id.iv_wifi_reflash);
        iv_wifi_reflash.setOnClickListener(this);
        iv_wifi_close = (ImageView) wifiview.findViewById(R.id.iv_wifi_close);
        iv_wifi_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        ListView lvWifi = (ListView) wifiview.findViewById(R.id.lv_wifi_list);
        // The adapter shares apList with this class, so refreshes and selection changes show up
        // after update.
        soundWaveAdapter = new SoundWaveAdapter(mcontext, apList);
        lvWifi.setAdapter(soundWaveAdapter);
        lvWifi.setOnItemClickListener(this);
        dialog.setContentView(wifiview);
    }

    /**
     * Scans on a worker thread, drops empty names and the device's own hotspots, and marks the
     * entry that matches the current SSID.
     */
    private void operateWifiInfo() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                wifiAdmin.startScan();
                // The loading dialog is dismissed right after the scan request, before the results
                // are read.
                if (progressShow) {
                    progressShow = false;
                    pd.dismiss();
                }

                final ArrayList<APListVO> scanned = new ArrayList<>();
                List<ScanResult> scanList = wifiAdmin.getWifiList();
                if (scanList == null) {//wifi没开
                    Toast.makeShort(mcontext, getString(R.string.wifi_not_connect));
                    return;
                }
                for (ScanResult scan : scanList) {
                    String ssid = scan.SSID;
                    int rssi = scan.level;
                    if (Tools.isEmpty(ssid)) continue;

                    //设备自身的热点直接过滤掉
                    if (Utils.isAPDevice(ssid)) continue;

                    APListVO wifi = new APListVO(ssid, String.valueOf(rssi));
                    // A match is accepted with or without surrounding quotes, since SSIDs may
                    // appear in either form.
                    if (ssid.equals(lanSSID) || ssid.equals("\"" + lanSSID + "\"")) {
                        wifi.setSelected(true);
                    }

                    scanned.add(wifi);
                }

                // apList is swapped on the main thread because the adapter reads it there.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        apList.clear();
                        apList.addAll(scanned);
                        if (soundWaveAdapter != null) {
                            soundWaveAdapter.update(apList);
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * On API 33 and later the receiver is registered as not exported; older versions instead
     * require senders to hold the package's permission string.
     */
    public void regFilter() {
        isRegFilter = true;
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.welteren.gcd10000.GET_DEVICES_STATE");
        filter.addAction("com.welteren.gcd10000.RET_GET_AP_LIST");
        filter.addAction("com.welteren.gcd10000.RET_GET_NETCFG");
        filter.addAction("com.welteren.gcd10000.RET_GET_WIFI_INFO");
        filter.addAction("com.welteren.gcd10000.RET_SET_WIFI_INFO");
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiverCallback, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiverCallback, filter,
                    getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
        }
    }

    private boolean isGetWifi = false;
    private boolean isSetWifi = false;
    /**
     * Each branch that reads a DID ignores broadcasts for other devices whenever this screen's DID
     * is set.
     */
    BroadcastReceiver receiverCallback = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.welteren.gcd10000.RET_GET_WIFI_INFO".equals(action)) {
                if (progressShow) {
                    progressShow = false;
                    pd.dismiss();
                }
                String strDID = intent.getStringExtra("DID");
                if (!Tools.isEmpty(DID)) {
                    if (!DID.equals(strDID)) {
                        return;
                    }
                }
                // The extras are folded into the same JSON shape that searchOutWifiInfo parses, so
                // both reply paths share parsing.
                JSONObject nwobject = new JSONObject();
                try {
                    nwobject.accumulate("result", intent.getStringExtra("result"));
                    nwobject.accumulate("mac", intent.getStringExtra("mac"));
                    nwobject.accumulate("ssid", intent.getStringExtra("ssid"));
                    nwobject.accumulate("random", intent.getStringExtra("random"));
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
                searchGetWifiInfo(nwobject.toString());
                //只要检查到没有随机数，就继续执行检查操作
                if (isGetWifi && Tools.isEmpty(wifiRandom)) {
                    // The counter is shared with message 161 and checked before decrementing.
                    // Starting from 3, it allows three retries before the first stop.
                    if (getWifiTimeOut-- == 0) return;
                    mHandler.sendEmptyMessage(RADARDING_START);
                }
            } else if ("com.welteren.gcd10000.RET_SET_WIFI_INFO".equals(action)) {
                if (progressShow) {
                    progressShow = false;
                    pd.dismiss();
                }
                String strDID = intent.getStringExtra("DID");
                if (!Tools.isEmpty(DID)) {
                    if (!DID.equals(strDID)) {
                        return;
                    }
                }
                JSONObject nwobject = new JSONObject();
                try {
                    nwobject.accumulate("result", intent.getStringExtra("result"));
                    nwobject.accumulate("mac", intent.getStringExtra("mac"));
                    nwobject.accumulate("ssid", intent.getStringExtra("ssid"));
                    nwobject.accumulate("random", intent.getStringExtra("random"));
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
                // A successful set reply starts addWifiConfig through searchSetWifiInfo.
                searchSetWifiInfo(nwobject.toString());
            } else if ("com.welteren.gcd10000.GET_DEVICES_STATE".equals(action)) {
                String strDID = intent.getStringExtra("DID");
                if (!Tools.isEmpty(DID)) {
                    if (!DID.equals(strDID)) {
                        return;
                    }
                }
                int status = intent.getIntExtra("status", 0);
                // A status other than 1 re-checks the device while statusCount lasts; after that
                // the flow continues to the network config anyway.
                if (status != 1 && statusCount-- > 0) {
                    DevicesManage.getInstance().checkStatus(strDID);
                    return;
                }
                // The network config is fetched only while no set request has been sent, so a late
                // status reply does not restart the get chain.
                if (!isSetWifi) {
                    DevicesManage.getInstance().getNetcfg(DID);
                }

            } else if ("com.welteren.gcd10000.RET_GET_NETCFG".equals(action)) {
                if (progressShow) {
                    progressShow = false;
                    pd.dismiss();
                }
                String result = intent.getStringExtra("result");
                // Any result other than "ok" is shown through Utils.errorMessage and ends this
                // reply.
                if (!"ok".equals(result)) {
                    Utils.errorMessage(mcontext, result);
                    return;
                }
                ArrayList<NetworkVO> listNetwork = (ArrayList<NetworkVO>) intent.getSerializableExtra("network");
                // Each wireless entry sends its own Wi-Fi info request, and MAC keeps the value
                // from the last one.
                for (NetworkVO net : listNetwork) {
                    if ("wireless".equals(net.getType())) {
                        MAC = net.getMac();
                        DevicesManage.getInstance().getWifiInfo(DID, MAC);
                    }
                }
            }
        }
    };

    /**
     * Retry budget shared by the broadcast retry path and message 161.
     */
    private int getWifiTimeOut = 3;

    /**
     * Created with the activity on the main thread, so its cases run there. It is also handed to
     * wifiManager to receive transfer results. Returning false lets the default handler run as
     * well.
     */
    private Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case RADARDING_START:
                    isGetWifi = true;
                    DevicesManage.getInstance().getWifiInfo(DID, MAC);
                    break;
                case 17:
                    Log.e(TAG, "\u6d4b\u8bd5\u662f\u5426\u663e\u793a");
                    break;
                case 101:
                    if (soundWaveAdapter != null) {
                        soundWaveAdapter.update(apList);
                    }
                    break;
                case 161:
                    // Retries getWifiInfo only while a get request is pending and no random value
                    // has arrived, using the shared counter.
                    if (isGetWifi && Tools.isEmpty(wifiRandom)) {
                        if (getWifiTimeOut-- == 0) return false;
                        getWifiInfo();
                    }
                    Log.e(TAG, "\u6d4b\u8bd5\u662f\u5426\u663e\u793a");
                    break;
                case 162:
                    // Code 162 carries a JSON reply in msg.obj, which is handled like the
                    // broadcast replies.
                    String result = msg.obj.toString();
                    if (!Tools.isEmpty(result)) {
                        searchOutWifiInfo(result);
                    }
                    break;
                default:
                    break;
            }
            return false;
        }
    });

    /**
     * Derives a colon-separated MAC from selectSSID. For example, "XYZ_A1B2C3D4E5F6" becomes
     * "A1:B2:C3:D4:E5:F6". A non-empty listMac then takes precedence over the derived value.
     */
    private void getWifiInfo() {
        if (selectSSID == null) {
            return;
        }
        String[] arr = selectSSID.split("_");
        // A name with no underscore part gives no MAC, so nothing is sent.
        if (arr.length <= 1) {
            return;
        }
        String macStr = arr[1];
        StringBuffer sb = new StringBuffer();
        sb.append(macStr.substring(0, 2));
        sb.append(":");
        sb.append(macStr.substring(2, 4));
        sb.append(":");
        sb.append(macStr.substring(4, 6));
        sb.append(":");
        sb.append(macStr.substring(6, 8));
        sb.append(":");
        sb.append(macStr.substring(8, 10));
        sb.append(":");
        sb.append(macStr.substring(10, 12));
        MAC = sb.toString();
        Log.e(TAG, "mac:" + sb.toString());
        try {
            if (listMac != null && !"".equals(listMac)) {
                MAC = listMac;
            }
            JSONObject nwobject = new JSONObject();
            nwobject.accumulate("mac", MAC);
            // The payload is {"mac": MAC} sent with code 700; results return to mHandler through
            // wifiManager.
            byte[] data = nwobject.toString().getBytes();
            WifiData wifiData = new WifiData(700, data, data.length);

            wifiManager.setHandler(mHandler);
            wifiManager.setWifiData(wifiData);
            wifiManager.setSearchTime(5000);
            wifiManager.shaking();
        } catch (Exception e) {

        }
    }

    /**
     * Sends the network name and password to the device over both channels. The checks run in
     * order: network name, then the random value obtained earlier, then password, and each shows
     * its own toast and stops.
     */
    private void setWifiInfo(String ssid, String password) {
        if (Tools.isEmpty(ssid)) {
            Toast.makeShort(mcontext, getString(R.string.wifi_not_connect));
            return;
        }
        if (Tools.isEmpty(wifiRandom)) {
            Toast.makeShort(mcontext, getString(R.string.wifi_no_get_device));
            return;
        }
        if (Tools.isEmpty(password)) {
            Toast.makeShort(mcontext, getString(R.string.pwd_null));
            return;
        }
        // The loading dialog stays up until a set reply or the network timer dismisses it;
        // isSetWifi marks the request as pending.
        progressShow = true;
        pd = Utils.loading(mcontext, getString(R.string.loading));
        isSetWifi = true;

        WiFiVO wVO = new WiFiVO(ssid);
        wVO = DBManager.findWifi(mcontext, wVO);
        // The stored password is written only when the network is new, has no stored password, or
        // has a different one.
        if (wVO != null) {
            String oPwd = wVO.getPwd();
            if (Tools.isEmpty(oPwd)) {
                DBManager.updateWifi(mcontext, new WiFiVO(ssid, password));
            } else {
                if (!oPwd.equals(password)) {
                    DBManager.updateWifi(mcontext, new WiFiVO(ssid, password));
                }
            }
        } else {
            DBManager.addWifi(mcontext, new WiFiVO(ssid, password));
        }

        // The random value and the password are joined and Base64-encoded. For example, random
        // "r1" and password "pw" give "r1:pw", which encodes to "cjE6cHc=" plus the trailing
        // newline that Base64.DEFAULT adds.
        String random_password = wifiRandom + ":" + password;

        String pw = Base64.encodeToString(random_password.getBytes(), Base64.DEFAULT);

        JSONObject nwobject = new JSONObject();
        try {
            nwobject.accumulate("mac", MAC);
            nwobject.accumulate("random", wifiRandom);
            nwobject.accumulate("ssid", ssid);
            nwobject.accumulate("password", pw);
        } catch (Exception e) {

        }

        // Code 701 carries mac, random, ssid and the encoded password. The same data also goes
        // through DevicesManage below, and whichever reply comes back continues the flow.
        wifiManager.setHandler(mHandler);
        WifiData eloginData = new WifiData(701, nwobject.toString().getBytes(), nwobject.toString().getBytes().length);
        wifiManager.setWifiData(eloginData);
        wifiManager.setSearchTime(5000);
        wifiManager.shaking();

        DevicesManage.getInstance().setWifiInfo(DID, MAC, ssid, wifiRandom, pw);
    }

    /**
     * Parses a get-info reply; "ok" stores the device's SSID and random value and clears
     * isGetWifi, which stops further retries. A missing key throws JSONException, which is only
     * printed.
     */
    private void searchGetWifiInfo(String mac) {
        try {
            JSONObject json = new JSONObject(mac);
            String result = json.getString("result");
            if (result.equals("ok")) {
                isGetWifi = false;
                lanSSID = json.getString("ssid");
                wifiRandom = json.getString("random");
                Toast.makeShort(mcontext, getString(R.string.wifi_get_info_success));
            } else {
                return;
            }
            Log.i(TAG, "search-result:" + result);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * An "ok" reply connects the phone using lanSSID and lanPwd as configWifi last read them.
     * isSetWifi stays set, so later status replies do not fetch the config again.
     */
    private void searchSetWifiInfo(String mac) {
        try {
            JSONObject json = new JSONObject(mac);
            String result = json.getString("result");
            if (result.equals("ok")) {
                Toast.makeShort(mcontext, getString(R.string.wifi_set_info_success));
                addWifiConfig(lanSSID, lanPwd);
            } else {
                return;
            }
            Log.i(TAG, "search-result:" + result);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Empty until the intent or a get-info reply supplies it; setWifiInfo refuses to send without
     * it.
     */
    private String wifiRandom;

    /**
     * Handles replies from the wifiManager channel. An "ok" stops the transfer and records the
     * SSID and random value, then finishes whichever request is pending; a pending get is checked
     * before a pending set.
     */
    private void searchOutWifiInfo(String mac) {
        try {
            JSONObject json = new JSONObject(mac);
            String result = json.getString("result");
            if (result.equals("ok")) {
                wifiManager.stopShaking();
                lanSSID = json.getString("ssid");
                wifiRandom = json.getString("random");
                if (isGetWifi) {
                    isGetWifi = false;
                    Toast.makeShort(mcontext, getString(R.string.wifi_get_info_success));
                    return;
                }
                if (isSetWifi) {
                    isSetWifi = false;
                    addWifiConfig(lanSSID, lanPwd);
                    Toast.makeShort(mcontext, getString(R.string.wifi_set_info_success));
                    return;
                }
            } else {
                return;
            }
            Log.i(TAG, "search-result:" + result);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * On a worker thread, disconnects the current network, then connects to a saved configuration
     * with this SSID or adds a new one. A one-second timer then waits for the connection.
     */
    private void addWifiConfig(String ssid, String password) {
        progressShow = true;
        pd = Utils.loading(mcontext, getString(R.string.wifi_connection));
        new Thread(new Runnable() {
            public void run() {
                wifiAdmin.startScan();
                List<WifiConfiguration> configuredNetworks = wifiAdmin.getConfiguration();
                WifiInfo connectedWifiInfo = wifiAdmin.getWifiManager().getConnectionInfo();
                wifiAdmin.disconnectWifi(connectedWifiInfo.getNetworkId());

                // netID is the position in the configured list, not the configuration's own
                // network id, and that position is what is passed to connectConfiguration.
                int netID = 0;
                boolean isConnect = false;
                for (WifiConfiguration conf : configuredNetworks) {
                    String confSSID = conf.SSID;
                    if (!Tools.isEmpty(confSSID)) {
                        if (confSSID.equals(ssid) || confSSID.equals("\"" + ssid + "\"")) {
                            wifiAdmin.connectConfiguration(netID);
                            isConnect = true;
                        }
                    }
                    netID++;
                }
                if (!isConnect) {
                    // Only when no saved configuration matched is a new one created and added.
                    WifiConfiguration wifi = wifiAdmin.createWifiInfo(ssid, password, 3);
                    wifiAdmin.addNetwork(wifi);
                }

                // Any earlier timer is cancelled so only one poll loop runs.
                if (timeOutNetwork != null) {
                    timeOutNetwork.cancel();
                }
                timeOutNetwork = new Timer("check_network_load_timer");
                timeOutNetwork.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        // timeout starts at 90 and drops on each one-second tick. When it reaches
                        // zero, the screen returns result 1 with DID and SSID and finishes.
                        if (timeout-- == 0) {
                            cancel();
                            if (progressShow) {
                                progressShow = false;
                                pd.dismiss();
                            }
                            Intent data = new Intent();
                            data.putExtra("DID", DID);
                            data.putExtra("SSID", selectSSID);
                            mcontext.setResult(1, data);
                            mcontext.finish();
                        } else {
                            // A connection counts only if its SSID is not one of the device's
                            // hotspots.
                            if (isWifiConnected(mcontext)) {
                                WifiInfo info = wifiAdmin.getWifiManager().getConnectionInfo();
                                if (info != null && (info == null || !Utils.isAPDevice(info.getSSID()))) {
                                    // waitfor starting at 3 skips three connected ticks before the
                                    // flow goes on.
                                    if (waitfor-- > 0) return;
                                    if (progressShow) {
                                        progressShow = false;
                                        pd.dismiss();
                                    }
                                    if (timeOutNetwork != null) {
                                        timeOutNetwork.cancel();
                                        timeOutNetwork = null;
                                    }

                                    // Cloud registration happens only for devices not already
                                    // listed, and only when isLocal is off.
                                    if (!isExistDevice(DID)) {
                                        if (!isLocal) {
                                            addDevice();
                                        }
                                    }
                                    // The receiver is released here so no further device replies
                                    // are handled once the status screen opens.
                                    if (isRegFilter) {
                                        isRegFilter = false;
                                        unregisterReceiver(receiverCallback);
                                    }

                                    Intent intent = new Intent(mcontext, DeviceWifiStatusActivity.class);
                                    intent.putExtra("DID", DID);
                                    startActivityForResult(intent, 1);
                                }
                            } else {
                                // Once the countdown has reached 60 without a Wi-Fi connection, a
                                // hint toast appears on each tick.
                                if (timeout <= 60) {
                                    Toast.makeShort(mcontext, getString(R.string.device_wifi_config));
                                }
                            }
                        }
                    }
                }, 0, 1000);
            }
        }).start();
    }

    /**
     * Reports whether the Wi-Fi network type is currently connected, using ConnectivityManager.
     */
    public static boolean isWifiConnected(Context context) {
        ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifiNetworkInfo = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if (wifiNetworkInfo.isConnected()) {
            return true;
        } else {
            return false;
        }
    }

    private void addOperate(DeviceVO device) {
        // One of two endpoints is chosen by the session's object_logo value; a "?" is appended
        // with no query, and the data goes in the POST body.
        String url = "ifabooa".equals(SessionManager.getInstance().getStringValue(mcontext, "object_logo")) ? "http://erp.vendor.example:8080/p6s/api/mgr/userDevice/addNewDevice" : "https://www.cloud.partner.example/tool/webapi/private/index.php/newcam/";
        StringBuffer sb = new StringBuffer();

        sb.append(url).append("?");

        // The device fields map to new_uid, cam_usr, cam_psw, cam_name and cam_desc, with the name
        // used for both of the last two.
        JSONObject json = new JSONObject();
        try {
            json.accumulate("new_uid", device.getDid());
            json.accumulate("cam_usr", device.getUsername());
            json.accumulate("cam_psw", device.getPassword());
            json.accumulate("cam_name", device.getName());
            json.accumulate("cam_desc", device.getName());
        } catch (Exception e) {
            Log.e(TAG, e.toString(), e);
        }
        // The reply goes to addHandler, which inserts the device into FList on success.
        HttpOperate.request(addHandler, sb.toString(), HttpOperate.METHOD_POST, json.toString());
    }

    /**
     * waitfor is the number of connected ticks to skip; timeout is the number of ticks left before
     * giving up.
     */
    private int waitfor = 3;
    private long timeout = 90;

    /**
     * Stores the device both in the database and in the in-memory FList.
     */
    private void addLocalDevice() {
        Log.i(TAG, "add local device info");
        DBManager.addDevice(mcontext, deviceVO);
        FList.getInstance().insert(deviceVO);
    }

    private void addDevice() {
        Log.i(TAG, "add cloud device info");
        addOperate(deviceVO);
    }

    // 判断设备（带或不带"-"的两种写法）是否已在本地列表中
    private boolean isExistDevice(String tmpdid) {
        boolean isExist1 = false;
        boolean isExist2 = false;
        String did1 = "";
        String did2 = "";
        // Both spellings are checked. For example, "ABCDEF-123456-XYZ" also checks
        // "ABCDEF123456XYZ", and "ABCDEF123456XYZ" also checks "ABCDEF-123456-XYZ".
        if (tmpdid.contains("-")) {
            did1 = tmpdid;
            String[] so = tmpdid.split("-");
            for (String s : so) {
                did2 += s;
            }
        } else {
            did1 = tmpdid;
            did2 = tmpdid.substring(0, 6) + "-" + tmpdid.substring(6, 12) + "-" + tmpdid.substring(12);
        }
        isExist1 = FList.getInstance().isLocalDevice(did1);
        isExist2 = FList.getInstance().isLocalDevice(did2);
        return (isExist1 || isExist2);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Result 1 from the status screen is passed up to this screen's caller, with the selected
        // SSID added to its data.
        if (requestCode == 1 && resultCode == 1) {
            if (data == null) {
                data = new Intent();
            }
            data.putExtra("SSID", selectSSID);
            setResult(1, data);
            mcontext.finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (isRegFilter) {
            isRegFilter = false;
            unregisterReceiver(receiverCallback);
        }
        if (timeOutNetwork != null) {
            timeOutNetwork.cancel();
            timeOutNetwork = null;
        }
    }
}
