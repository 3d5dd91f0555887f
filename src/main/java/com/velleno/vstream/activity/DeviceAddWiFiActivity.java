/*
 * Lets the user move a device onto a Wi-Fi network and edit its IP settings, driven by broadcasts
 * from the device layer. Startup is a chain of requests: a one-second timer asks for network-card
 * info, that reply requests the AP list, the AP list reply requests network config, and the config
 * reply fetches the device's current Wi-Fi info. That info comes through the shaking WifiManager
 * in AP mode and through DevicesManage otherwise, and it supplies `random`, which every configure
 * path requires. Picking an AP opens a password dialog and sends the credentials. The screen then
 * either waits three seconds and opens the binding screen, or moves the phone to the target
 * network and checks connectivity once a second. Shared fields such as progressShow, pd, MAC,
 * random and password carry state between these callbacks, timers and threads.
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
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.welteren.core.utils.Toast;
import com.welteren.core.utils.ValidateUtil;
import com.welteren.core.utils.WifiAdmin;
import com.welteren.erp.operate.HttpOperate;
import com.welteren.gcd10000.core.entity.APListVO;
import com.welteren.gcd10000.core.entity.NetworkVO;
import com.welteren.gcd10000.core.global.DevicesManage;
import com.welteren.gcd10000.core.wifi.WifiData;
import com.welteren.gcd10000.core.wifi.WifiManager;
import com.lingdian.common.tools.util.Tools;
import com.velleno.vstream.R;
import com.velleno.vstream.activity.AddDevice.LuBindingDeviceActivity;
import com.velleno.vstream.adapter.ItemListAdapter;
import com.velleno.vstream.adapter.WifiSetAdapter;
import com.velleno.vstream.data.SessionManager;
import com.velleno.vstream.db.DBManager;
import com.velleno.vstream.entity.DeviceVO;
import com.velleno.vstream.entity.ItemVO;
import com.velleno.vstream.entity.WiFiVO;
import com.velleno.vstream.global.FList;
import com.velleno.vstream.utils.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * WIFI设置界面
 */
public class DeviceAddWiFiActivity extends BaseActivity implements
        View.OnClickListener, AdapterView.OnItemClickListener {
    private static final String TAG = "WifiSetFragment";

    /**
     * Compared with the apMode string received in RET_GET_NETWORK_INFO; when the two are equal,
     * Wi-Fi info is read through the shaking WifiManager channel instead of
     * DevicesManage.getWifiInfo.
     */
    private static final String NETWORK_MODE = "AP";

    private static final String IP_ADDR_REGEX =
            "([1-9]|[1-9]\\d|1\\d{2}|2[0-4]\\d|25[0-5])(\\.(\\d|[1-9]\\d|1\\d{2}|2[0-4]\\d|25[0-5])){3}";

    /**
     * True while receiverCallback is registered. Both onDestroy and the connectivity timer in
     * addWifiConfig unregister, and the flag stops the second attempt, which would throw
     * IllegalArgumentException.
     */
    boolean isRegFilter = false;
    /**
     * Marks that pd is showing. Most dismiss sites check and clear it, so the spinner is dismissed
     * once by whichever callback finishes first.
     */
    private boolean progressShow = false;

    /**
     * Password visibility state for the dialog toggle. It is a field rather than a dialog local,
     * so it carries over to the next dialog that is opened.
     */
    private boolean mIsShow = false;
    private Activity mcontext;
    private SharedPreferences session;

    /**
     * First taken from the launching intent, then replaced by the RET_GET_AP_LIST reply.
     * onItemClick indexes this list by row, so the adapter must be updated whenever the list is
     * replaced.
     */
    private List<APListVO> apList = new ArrayList<APListVO>();

    private WifiAdmin wifiAdmin;
    private WifiManager wifiManager;

    private ProgressDialog pd;
    /**
     * Set when setWifiInfoAP starts, so a repeated tap shows a wait toast instead of starting a
     * second shake request.
     */
    private boolean isOkCount = false;

    private String name;
    private String DID;
    private String lanSSID;
    private String password;
    private String SSID;
    private String MAC;
    private String listMac;
    /**
     * Value handed out by the device with its Wi-Fi info. It is prefixed to the password before
     * Base64 encoding, and while it is empty onItemClick, setWifiInfoSTA and setWifiInfoAP all
     * refuse to proceed.
     */
    private String random;
    private String selectSSID;
    /**
     * Retry budget used by the shake channel's timeout message 161 in mhandler.
     */
    private int getWifiTimeOut = 3;
    /**
     * Chooses what searchWifiInfo does with an ok reply: 0 only reports success, 1 also moves the
     * phone to the reported SSID through addWifiConfig.
     */
    private int wifiInfoType = 0;//0:获取  1：设置
    /**
     * Null until RET_GET_NETWORK_INFO arrives, so the AP-only branches are skipped before then.
     */
    private String apMode;

    private AlertDialog dialog;

    /**
     * One-second connectivity check started by addWifiConfig; it is set to null once it hands off
     * to the status screen.
     */
    private Timer timeOutNetwork;

    private ListView lv_wifi_list;
    private WifiSetAdapter wifiSetAdapter;
    private TextView tv_network_type, tv_wifi_mode, tv_connected, tv_ip_type, tv_mac_address;

    private ItemListAdapter itemListAdapter;
    private EditText et_ip_address, et_subnet_mask, et_gateway, et_preferred_dns, et_secondary_dns; // 地址
    private Button btn_enter_soft_ap;
    private ImageView iv_wifi_reflash;
    private LinearLayout ll_wifi_list, ll_wifi_btn;

    private InputMethodManager inputManager;
    private AlertDialog adialog;
    private AlertDialog itemDialog;

    private DeviceVO deviceVO;

    /**
     * Read from the default preferences. When true, a successful set stores the device locally and
     * the connectivity check skips the cloud add.
     */
    private boolean isLocal = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mcontext = this;
        setContentView(R.layout.activity_device_add_wifi);
        session = PreferenceManager.getDefaultSharedPreferences(this);

        isLocal = session.getBoolean("isLocal", false);

        Intent intent = getIntent();
        DID = intent.getStringExtra("DID");
        lanSSID = intent.getStringExtra("lanSSID");
        selectSSID = intent.getStringExtra("SSID");
        MAC = intent.getStringExtra("mac");
        listMac = MAC;
        random = intent.getStringExtra("random");
        // Builds the display name from a six-character slice of DID, shifted by one when DID
        // contains a hyphen. "ABCDEF-123456-XYZ" gives "123456" from chars 7–12, and
        // "ABCDEF123456XYZ" gives "123456" from chars 6–11. An empty DID or one shorter than 13
        // characters leaves name null.
        if (!Tools.isEmpty(DID) && DID.length() >= 13) {
            if (DID.contains("-")) {
                name = DID.substring(7, 13);
            } else {
                name = DID.substring(6, 12);
            }
        }

        // Device record used by both the local and cloud add paths. userId falls back to "-1" when
        // none is stored, and the credentials are fixed at admin/admin.
        deviceVO = new DeviceVO(session.getString("userId", "-1"), DID, name, "admin", "admin", 1);

        // Shown immediately by setUpView and replaced once the device returns its own scan.
        apList = (ArrayList<APListVO>) intent.getSerializableExtra("apList");

        initTitleView();
        tv_page_title.setText(getString(R.string.device_config_wifi));
        hideRightOperate();

        // initView must run before setUpView, which binds the adapter and listeners to the views
        // found there. initHandler prepares addHandler for later cloud adds.
        initView();
        initHandler();
        setUpView();
    }

    private void initHandler() {
        addHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // Any reply, success or failure, ends the spinner before the result is examined.
                if (progressShow) {
                    progressShow = false;
                    pd.dismiss();
                }

                if (msg.what == HttpOperate.NETWORK_FAILED) {//获取数据异常
                    Toast.makeShort(mcontext, R.string.server_data_exception);
                    return;
                }
                // Only exit_code "0" adds the device to the in-memory list; parse failures are
                // logged and leave the list unchanged.
                String result = msg.obj.toString();
                try {
                    JSONObject json = new JSONObject(result);
                    String exit_code = json.optString("exit_code");
                    //保存部分
                    if ("0".equals(exit_code)) {
                        FList.getInstance().insert(deviceVO);
                    }
                } catch (Exception e) {
                    Log.e(TAG, e.toString(), e);
                }
            }
        };
    }


    /**
     * The save action gets its image and is then hidden, so the screen opens without a visible
     * save button. The views cached here are used later by the receiver and by doSubmit.
     */
    protected void initView() {
        showRightOperate();
        tv_page_title.setText(getString(R.string.set_wifi));
        modifyRightImage(R.drawable.device_save);
        hideRightOperate();

        lv_wifi_list = (ListView) findViewById(R.id.lv_wifi_list);
        tv_network_type = (TextView) findViewById(R.id.tv_network_type);
        tv_wifi_mode = (TextView) findViewById(R.id.tv_wifi_mode);
        tv_connected = (TextView) findViewById(R.id.tv_connected);
        tv_ip_type = (TextView) findViewById(R.id.tv_ip_type);
        et_ip_address = (EditText) findViewById(R.id.et_ip_address);
        et_subnet_mask = (EditText) findViewById(R.id.et_subnet_mask);
        et_gateway = (EditText) findViewById(R.id.et_gateway);
        tv_mac_address = (TextView) findViewById(R.id.tv_mac_address);
        et_preferred_dns = (EditText) findViewById(R.id.et_preferred_dns);
        et_secondary_dns = (EditText) findViewById(R.id.et_secondary_dns);
        btn_enter_soft_ap = (Button) findViewById(R.id.btn_enter_soft_ap);
        iv_wifi_reflash = (ImageView) findViewById(R.id.iv_wifi_reflash);
        ll_wifi_list = (LinearLayout) findViewById(R.id.ll_wifi_list);
        ll_wifi_btn = (LinearLayout) findViewById(R.id.ll_wifi_btn);

        btn_enter_soft_ap.setOnClickListener(this);
        iv_wifi_reflash.setOnClickListener(this);
        tv_ip_type.setOnClickListener(this);
    }

    /**
     * Starts the startup chain. The receiver is registered before any request goes out so no reply
     * is missed, then the spinner is shown and timeOutLoadOperate sends the first network-card
     * query on its first tick.
     */
    protected void setUpView() {
        regFilter();
        inputManager = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
        Bundle bundle = getIntent().getExtras();
        // Reads DID again from the same extras key used in onCreate.
        DID = bundle.getString("DID");
        wifiSetAdapter = new WifiSetAdapter(mcontext, apList);
        lv_wifi_list.setAdapter(wifiSetAdapter);
        lv_wifi_list.setOnItemClickListener(this);
        progressShow = true;
        pd = Utils.loading(mcontext, getString(R.string.loading));
        timeOutLoadOperate();

        wifiAdmin = new WifiAdmin(mcontext);
        wifiManager = WifiManager.getInstance();
        tv_connected.setText(getString(R.string.ap_wifi_not_connceted));

        // Requests the IP address document of interface 2 over the device command channel;
        // doSubmit later PUTs to the same resource.
        DevicesManage.getInstance().cmd902(DID, "GET /Network/Interfaces/2/IPAddress", "");

        // Two IP-mode choices. name holds the DHCP flag, parsed with Boolean.parseBoolean, and
        // value is the label shown in tv_ip_type.
        itemList.add(new ItemVO("true", "ssDHCP"));
        itemList.add(new ItemVO("false", getString(R.string.wifi_manually_ip)));
        itemListAdapter = new ItemListAdapter(mcontext, itemList);
    }

    /**
     * Locks address, mask and gateway while DHCP is chosen and unlocks them for manual mode. The
     * DNS fields stay editable in both modes.
     */
    private void handleIPParam(boolean dhcp) {
        if (!dhcp) {
            et_ip_address.setEnabled(true);
            et_subnet_mask.setEnabled(true);
            et_gateway.setEnabled(true);
            et_ip_address.setTextColor(getResources().getColor(R.color.black));
            et_subnet_mask.setTextColor(getResources().getColor(R.color.black));
            et_gateway.setTextColor(getResources().getColor(R.color.black));
        } else {
            et_ip_address.setEnabled(false);
            et_subnet_mask.setEnabled(false);
            et_gateway.setEnabled(false);
            et_ip_address.setTextColor(getResources().getColor(R.color.gray_most));
            et_subnet_mask.setTextColor(getResources().getColor(R.color.gray_most));
            et_gateway.setTextColor(getResources().getColor(R.color.gray_most));
        }
    }

    /**
     * isRegFilter is set before registering so onDestroy knows to unregister.
     */
    public void regFilter() {
        isRegFilter = true;
        IntentFilter myIntentFilter = new IntentFilter();
        myIntentFilter.addAction("com.welteren.gcd10000.RET_DEVICEINFO");// 获取设备信息
        myIntentFilter.addAction("com.welteren.gcd10000.RET_GET_WIFI_INFO");// 获取wifi信息
        myIntentFilter.addAction("com.welteren.gcd10000.RET_GET_AP_LIST");// 获取设备wifi列表
        myIntentFilter.addAction("com.welteren.gcd10000.RET_GET_NETCFG");// 获取ip信息
        myIntentFilter.addAction("com.welteren.gcd10000.RET_GET_NETWORK_INFO");//获取ip信息
        // Android 13 and later require an export flag for runtime receivers. Older versions
        // instead limit senders to holders of an app-specific permission, which keeps these
        // broadcasts inside the app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            mcontext.registerReceiver(receiverCallback, myIntentFilter, RECEIVER_NOT_EXPORTED);
        } else {
            mcontext.registerReceiver(receiverCallback, myIntentFilter,
                    mcontext.getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
        }
    }

    /**
     * 判断wifi是否连接
     */
    public static boolean isWifiConnected(Context context) {
        // Uses the legacy per-type NetworkInfo lookup and reports only whether the Wi-Fi transport
        // is connected, not which network it is on.
        ConnectivityManager connectivityManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mWiFiNetworkInfo = connectivityManager
                .getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if (mWiFiNetworkInfo.isConnected()) {
            return true;
        }
        return false;
    }

    /**
     * Filled in setUpView and shared by itemListAdapter and the IP-type dialog, which indexes it
     * by the clicked position.
     */
    List<ItemVO> itemList = new ArrayList<>();

    @Override
    public void onClick(View v) {
        // Drops rapid repeat taps, so a double tap cannot start two requests or two dialogs.
        if (Utils.isFastDoubleClick())
            return;
        int viewId = v.getId();
        if (viewId == R.id.btn_enter_soft_ap) {
            enterSoftAP();
        } else if (viewId == R.id.right_operate) {
            doSubmit();
        } else if (viewId == R.id.iv_wifi_reflash) {
            // Refresh re-runs the AP list request, whose reply chains into the network-config and
            // Wi-Fi info requests. In AP mode the shake channel is also queried directly.
            progressShow = true;
            pd = Utils.loading(mcontext, getString(R.string.loading));
            DevicesManage.getInstance().getAPList(DID);
            if (NETWORK_MODE.equals(apMode)) {//AP模式
                getWifiInfo();
            }
        } else if (viewId == R.id.tv_ip_type) {
            // The chosen IP mode is stored in tv_ip_type's selected state, which doSubmit later
            // writes as the DHCP Enable value.
            itemDialog = Utils.dialog(mcontext, false, itemListAdapter, new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view,
                                        int id, long arg3) {
                    ItemVO itemVO = itemList.get(id);
                    String value = itemVO.getValue();
                    tv_ip_type.setText(value);
                    tv_ip_type.setSelected(Boolean.parseBoolean(itemVO.getName()));
                    if (itemDialog != null) {
                        itemDialog.dismiss();
                        itemDialog = null;
                    }
                    handleIPParam(Boolean.parseBoolean(itemVO.getName()));
                }
            });
        }
    }

    /**
     * All five address fields are read and validated even in DHCP mode, so the greyed-out fields
     * must still hold valid addresses for a save to go ahead.
     */
    private void doSubmit() {
        boolean tv_ip_select = tv_ip_type.isSelected();
        String ip_address = et_ip_address.getText().toString();
        String subnet_mask = et_subnet_mask.getText().toString();
        String gateway = et_gateway.getText().toString();
        String preferred_dns = et_preferred_dns.getText().toString();
        String secondary_dns = et_secondary_dns.getText().toString();
        String mac_address = tv_mac_address.getText().toString();

        if (!ValidateUtil.check(IP_ADDR_REGEX, ip_address)
                || !ValidateUtil.check(IP_ADDR_REGEX, subnet_mask)
                || !ValidateUtil.check(IP_ADDR_REGEX, gateway)
                || !ValidateUtil.check(IP_ADDR_REGEX, preferred_dns)
                || !ValidateUtil.check(IP_ADDR_REGEX, secondary_dns)) {
            Toast.makeShort(mcontext, getString(R.string.network_ip_format));
            return;
        }

        //判断网关和ip地址是否匹配
        int midx = gateway.lastIndexOf(".");
        String gatewayStr = gateway.substring(0, midx);
        if (!ip_address.startsWith(gatewayStr + ".")) {
            Toast.makeShort(mcontext, getString(R.string.network_ip_error));
            return;
        }

        // Builds the IPAddress document by concatenation. The address values have already passed
        // the regex, DHCP Enable comes from tv_ip_type's selected state, and DNS Enable is fixed
        // at true.
        String strHead = "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>";
        StringBuffer sb = new StringBuffer();
        sb.append(strHead);
        sb.append("<IPAddress Version=\"1.0\">").append("<ipVersion>V4</ipVersion>");
        sb.append("<ipAddress>").append(ip_address).append("</ipAddress>");
        sb.append("<SubnetMask>").append(subnet_mask).append("</SubnetMask>");
        sb.append("<Gateway>").append(gateway).append("</Gateway>");
        sb.append("<MacAddress>").append(mac_address).append("</MacAddress>");
        sb.append("<IPAdaptive />");
        sb.append("<DHCP Version=\"1.0\">");
        sb.append("<Enable>").append(tv_ip_select).append("</Enable>");
        sb.append("<Status>obtaining</Status>");
        sb.append("</DHCP>");
        sb.append("<DNS Version=\"1.0\">");
        sb.append("<Enable>").append("true").append("</Enable>");
        sb.append("<PrimaryDNS>").append(preferred_dns).append("</PrimaryDNS>");
        sb.append("<SecondaryDNS>").append(secondary_dns).append("</SecondaryDNS>");
        sb.append("</DNS>");
        sb.append("</IPAddress>");
        String param = sb.toString();
        Log.e(TAG, "param xml=" + param);
        StringBuffer buffer = new StringBuffer();
        // A request line, a blank line and then the XML body form an HTTP-style PUT sent through
        // cmd902. The device's ResponseStatus reply is handled in the GET_SET_CONFIG_BY_HTTP
        // branch of the receiver.
        buffer.append("PUT /Network/Interfaces/2/IPAddress \r\n\r\n ").append(param);
        DevicesManage.getInstance().cmd902(DID, buffer.toString(), "");
    }

    /**
     * Asks for confirmation. Only OK shows the spinner and starts enterAPoperate, and any handled
     * click closes the dialog.
     */
    private void enterSoftAP() {
        adialog = Utils.dialog(mcontext, getString(R.string.set_soft_ap), getString(R.string.enter_confirm_soft_ap),
                false, new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        if (Utils.isFastDoubleClick())
                            return;
                        int view_id = v.getId();
                        if (view_id == R.id.btn_ok) {
                            progressShow = true;
                            pd = Utils.loading(mcontext, getString(R.string.loading));
                            enterAPoperate();
                        }
                        adialog.dismiss();
                    }
                });
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Builds the password dialog for one SSID. OK validates the password, saves it locally and
     * sends it through setWifiInfoSTA; Cancel just closes the dialog.
     */
    private void viewDialog(final String newSSID) {

        // An EditText is set before show so the dialog window accepts soft-keyboard input.
        // setContentView later replaces it with the real layout.
        dialog = new AlertDialog.Builder(mcontext).create();
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setView(new EditText(mcontext));
        dialog.show();

        View layout = View.inflate(mcontext, R.layout.dialog_set_wifi_layout,
                null);
        TextView tv_wifi_name = (TextView) layout.findViewById(R.id.tv_wifi_name);
        tv_wifi_name.setText(newSSID);

        final EditText et_wifi_pwd = (EditText) layout.findViewById(R.id.et_wifi_pwd);
        et_wifi_pwd.setTypeface(Typeface.DEFAULT);
        // Prefills the password saved for this SSID, if there is one, from the local database.
        WiFiVO wiFiVO = DBManager.findWifi((Context) mcontext, new WiFiVO(newSSID));
        if (wiFiVO != null)
            et_wifi_pwd.setText(wiFiVO.getPwd());

        final ImageView iv_pwd_show_hide = (ImageView) layout.findViewById(R.id.iv_pwd_show_hide);
        iv_pwd_show_hide.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (Utils.isFastDoubleClick())
                    return;
                if (!mIsShow) {
                    iv_pwd_show_hide.setSelected(true);
                    et_wifi_pwd
                            .setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                } else {
                    iv_pwd_show_hide.setSelected(false);
                    et_wifi_pwd
                            .setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                }
                // Changing the input type can move the cursor, so it is put back at the end of the
                // text.
                Editable etable = et_wifi_pwd.getText();
                Selection.setSelection(etable, etable.length());
                mIsShow = !mIsShow;
            }
        });

        Button btn_ok = (Button) layout.findViewById(R.id.btn_ok);
        btn_ok.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (Utils.isFastDoubleClick())
                    return;
                // Enforced before sending: the password must be non-empty, at least 8 characters
                // long and free of apostrophes. Each failure shows its own toast and keeps the
                // dialog open.
                password = et_wifi_pwd.getText().toString();
                if (Tools.isEmpty(password)) {
                    Toast.makeShort(mcontext, getString(R.string.device_pwd_valid));
                    return;
                }
                if (password.length() < 8) {
                    Toast.makeShort(mcontext, getString(R.string.wifi_pwd_length));
                    return;
                }

                if (password.contains("'")) {
                    Toast.makeShort(mcontext, getString(R.string.wifi_format_error));
                    return;
                }
                //保存到数据库
                WiFiVO wiFiVO = DBManager.findWifi((Context) mcontext, new WiFiVO(newSSID));
                // Upserts the password. An existing row is rewritten only when its stored password
                // is empty or different; otherwise a new row is added.
                if (null != wiFiVO) {
                    String old_pwd = wiFiVO.getPwd();
                    if (Tools.isEmpty(old_pwd) || !old_pwd.equals(password)) {
                        DBManager.updateWifi((Context) mcontext, new WiFiVO(newSSID, password));
                    }
                } else {
                    DBManager.addWifi((Context) mcontext, new WiFiVO(newSSID, password));
                }

                //设置wifi信息
                setWifiInfoSTA(newSSID, password);


            }
        });

        Button btn_cancel = (Button) layout.findViewById(R.id.btn_cancel);
        btn_cancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.setContentView(layout);
        // The keyboard request runs 200 ms later on a Timer thread, after the content view is set
        // and the dialog has been laid out.
        new Timer("dialog_delay_load_set").schedule(new TimerTask() {
            @Override
            public void run() {
                inputManager.showSoftInput(et_wifi_pwd, InputMethodManager.SHOW_IMPLICIT);
            }
        }, 200);
    }

    //Station 直连
    private void setWifiInfoSTA(String SSIDx, String PWDx) {
        // Without random from an earlier Wi-Fi info reply the device cannot be configured, so the
        // user is told and nothing is sent.
        if (Tools.isEmpty(random)) {
            Toast.makeShort(mcontext, getString(R.string.wifi_no_get_device));
            return;
        }

        // An empty password passes, which allows open networks; a non-empty one must have at least
        // 8 characters.
        if (!Tools.isEmpty(PWDx)) {
            if (PWDx.length() < 8) {
                Toast.makeShort(mcontext, getString(R.string.pwd_null));
                return;
            }
        }

        pd = Utils.loading(mcontext, getString(R.string.loading));
        progressShow = true;
        // Sent as Base64 of random + ":" + password; for example, random "r1" and "abcdefgh"
        // encode "r1:abcdefgh", and Base64.DEFAULT also appends a newline. The local password
        // variable shadows the field, so the field keeps the plain text that addWifiConfig later
        // uses.
        PWDx = random + ":" + PWDx;
        String password = Base64.encodeToString(PWDx.getBytes(),
                Base64.DEFAULT);

        JSONObject json = new JSONObject();
        try {
            json.accumulate("mac", MAC);
            json.accumulate("random", random);
            json.accumulate("ssid", SSIDx);
            json.accumulate("password", password);
        } catch (Exception e) {
        }

        //密码以base64方式传输
        DevicesManage.getInstance().setWifiInfo(DID, MAC, SSIDx, random, password);
        // No reply is awaited. A background thread sleeps 3 s, then on the UI thread it stores the
        // device locally if it is not yet known, dismisses the spinner and opens the binding
        // screen with request code 1, whose result onActivityResult passes up.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(3 * 1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!isExistDevice(DID)) {
                            addLocalDevice();
                        }
                        progressShow = false;
                        pd.dismiss();
                        Intent intent = new Intent(mcontext, LuBindingDeviceActivity.class);
                        intent.putExtra("devid", DID);
                        startActivityForResult(intent, 1);
                    }
                });
            }
        }).start();
    }

    //AP热点连接
    private void setWifiInfoAP(String SSIDx, String PWDx) {
        // Unlike the station path, an empty password is rejected here, and isOkCount blocks a
        // second send.
        if (Tools.isEmpty(random)) {
            Toast.makeShort(mcontext, getString(R.string.wifi_no_get_device));
            return;
        }

        if (Tools.isEmpty(PWDx)) {
            Toast.makeShort(mcontext, getString(R.string.pwd_null));
            return;
        }

        if (isOkCount) {
            Toast.makeShort(mcontext, getString(R.string.loading_wait));
            return;
        }
        isOkCount = true;
        progressShow = true;
        pd = Utils.loading(mcontext, getString(R.string.loading));
        // wifiInfoType 1 tells searchWifiInfo that the next ok reply follows a set, so it also
        // moves the phone to the SSID.
        wifiInfoType = 1;

        PWDx = random + ":" + PWDx;
        String password = Base64.encodeToString(PWDx.getBytes(),
                Base64.DEFAULT);

        JSONObject json = new JSONObject();
        try {
            json.accumulate("mac", MAC);
            json.accumulate("random", random);
            json.accumulate("ssid", SSIDx);
            json.accumulate("password", password);
        } catch (Exception e) {
        }

        //密码以base64方式传输
        wifiManager.setHandler(mhandler);
        // The JSON is sent as a byte payload with command code 701 through the shake channel,
        // which searches for up to 10 s and reports through mhandler.
        WifiData wifiData = new WifiData(701,
                json.toString().getBytes(), json.toString().getBytes().length);
        wifiManager.setWifiData(wifiData);
        wifiManager.setSearchTime(10 * 1000);
        wifiManager.shaking();
    }

    //获取设备wifi 信息
    private void getWifiInfo() {
        // Resets wifiInfoType to 0 so a reply is treated as a plain read. Only the MAC is sent, so
        // MAC must already be set, normally by RET_GET_NETCFG or an earlier search reply.
        try {
            wifiInfoType = 0;
            JSONObject json = new JSONObject();
            json.accumulate("mac", MAC);
            WifiData wifiData = new WifiData(700, json
                    .toString().getBytes(), json.toString().getBytes().length);
            wifiManager.setHandler(mhandler);
            wifiManager.setWifiData(wifiData);
            wifiManager.setSearchTime(10 * 1000);
            wifiManager.shaking();
        } catch (Exception e) {
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterview, View view, int i,
                            long l) {
        if (Utils.isFastDoubleClick())
            return;
        // Row i indexes apList. The connected AP, marked selected by RET_GET_WIFI_INFO, cannot be
        // chosen again.
        APListVO ap = apList.get(i);
        if (ap.isSelected()) {
            Toast.makeLong(mcontext, getString(R.string.wifi_cut_info));
            return;
        }
        if (Tools.isEmpty(random)) {
            Toast.makeShort(mcontext, getString(R.string.wifi_no_get_device));
            return;
        }
        // The SSID is read from the row's text into lanSSID, which the RET_SET_WIFI_INFO branch
        // later passes to addWifiConfig.
        TextView tv_ssid = (TextView) view.findViewById(R.id.tv_ssid);
        lanSSID = tv_ssid.getText().toString();
        viewDialog(lanSSID);
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the startup timeout from running further ticks, then unregisters only if the
        // connectivity check has not already done so.
        if (timerOutThread != null) {
            timerOutThread.cancel();
        }
        if (isRegFilter) {
            isRegFilter = false;
            mcontext.unregisterReceiver(receiverCallback);
        }
    }

    /**
     * Created on the main thread. It receives results from the shake channel and the 0 and 1
     * messages that the timer threads post here so their toasts show on the main looper.
     */
    Handler mhandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0://连接超时
                    Toast.makeShort(mcontext, getString(R.string.device_timeout));
                    break;
                case 1://连接WIFI
                    Toast.makeShort(mcontext, getString(R.string.reconnect_device));
                    break;
                case 162://搜索结果
                    // 162 carries the device's reply string, which searchWifiInfo parses.
                    String retx = msg.obj.toString();
                    if (!Tools.isEmpty(retx)) {
                        searchWifiInfo(retx);
                    }
                    break;
                case 161://超时
                    // While random is still missing, timeouts resend the request. With the counter
                    // starting at 3, the first three timeouts resend and the fourth returns
                    // without resending.
                    if (Tools.isEmpty(random)) {//有多未回复则重新发送
                        if (getWifiTimeOut-- == 0) {
                            return;
                        }
                        getWifiInfo();
                    }
                    Log.e(TAG, "测试是否显示");
                    break;
            }
        }
    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Both child screens use request code 1. A result of 1 is passed up with the originally
        // selected SSID added, and an Intent is created when the child returned none.
        if (requestCode == 1 && resultCode == 1) {
            Intent intent = data;
            if (data == null) {
                intent = new Intent();
            }
            intent.putExtra("SSID", selectSSID);
            setResult(1, intent);
            mcontext.finish();
        }
    }

    /**
     * Each branch handles one device reply. Together they form the startup chain network info → AP
     * list → network config → Wi-Fi info, where each reply sends the next request.
     */
    BroadcastReceiver receiverCallback = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String cmd = intent.getAction();
            String result;
            if ("com.welteren.gcd10000.RET_DEVICEINFO".equals(cmd)) {//设备信息
                String count = intent.getStringExtra("channel");
                Log.e(TAG + ":deviceInfo", "channelCount:" + count);
            } else if ("com.welteren.gcd10000.RET_GET_WIFI_INFO".equals(cmd)) {//获取wifi信息
                result = intent.getStringExtra("result");
                // An ok reply gives random and the connected SSID. The matching AP is marked
                // selected so onItemClick refuses it.
                if ("ok".equals(result)) {
                    random = intent.getStringExtra("random");
                    SSID = intent.getStringExtra("ssid");
                    tv_connected.setText(SSID);

                    for (APListVO vo : apList) {
                        if (SSID.equals(vo.getSsid())) {
                            vo.setSelected(true);
                        }
                    }
                    wifiSetAdapter.update(apList);
                } else {
                    Utils.errorMessage(mcontext, result);
                }

            } else if ("com.welteren.gcd10000.RET_SET_WIFI_INFO".equals(cmd)) {//设置wifi信息
                result = intent.getStringExtra("result");
                // After the device accepts the credentials, the phone joins the same network,
                // using the SSID tapped in onItemClick and the plain password from the dialog.
                if ("ok".equals(result)) {//设置成功
                    Toast.makeShort(mcontext, getString(R.string.wifi_set_info_success));
                    if (isLocal) {
                        addLocalDevice();
                    }
                    progressShow = true;
                    pd = Utils.loading(mcontext, getString(R.string.loading));
                    addWifiConfig(lanSSID, password);
                } else {
                    Utils.errorMessage(mcontext, result);
                }
            } else if ("com.welteren.gcd10000.RET_GET_AP_LIST".equals(cmd)) {// 获取设备wifi列表
                result = intent.getStringExtra("result");
                if ("ok".equals(result)) {
                    // The device's list replaces the current one and the adapter is refreshed
                    // before the next step, the network-config request.
                    apList = (ArrayList<APListVO>) intent.getSerializableExtra("apList");
                    wifiSetAdapter.update(apList);
                    DevicesManage.getInstance().getNetcfg(DID);
                } else {
                    Utils.errorMessage(mcontext, result);
                }
            } else if ("com.welteren.gcd10000.RET_ENTER_AP_MODE".equals(cmd)) {//进入AP模式
                result = intent.getStringExtra("result");
                // Returns result 1 with the DID reported in the broadcast, so the caller can
                // continue with the device in AP mode.
                if ("ok".equals(result)) {
                    Toast.makeShort(mcontext, getString(R.string.enter_soft_ap_success));
                    String did = intent.getStringExtra("DID");
                    intent = new Intent();
                    intent.putExtra("DID", did);
                    mcontext.setResult(1, intent);
                    mcontext.finish();
                } else {
                    Toast.makeShort(mcontext, getString(R.string.enter_soft_ap_failed));
                }
            } else if ("com.welteren.gcd10000.RET_GET_NETCFG".equals(cmd)) {//获取ip 信息
                // The startup spinner is dismissed here, once the network config arrives.
                if (progressShow) {
                    progressShow = false;
                    pd.dismiss();
                }
                result = intent.getStringExtra("result");
                if ("ok".equals(result)) {
                    List<NetworkVO> list = (List<NetworkVO>) intent.getSerializableExtra("network");
                    // Only wireless entries are applied. The IP type shows ssDHCP when the dhcp
                    // string parses as true, and the manual label otherwise, including when it is
                    // null.
                    for (NetworkVO vo : list) {
                        String type = vo.getType();
                        if ("wireless".equals(type)) {
                            String net_ip_type = getString(R.string.wifi_manually_ip);
                            boolean select = false;
                            if (vo.getDhcp() != null) {
                                select = Boolean.parseBoolean(vo.getDhcp());
                                if (select) {
                                    net_ip_type = "ssDHCP";
                                }
                            }
                            handleIPParam(select);
                            tv_ip_type.setText(net_ip_type);
                            tv_ip_type.setSelected(select);
                            et_ip_address.setText(vo.getIp());
                            et_subnet_mask.setText(vo.getNetmask());
                            et_gateway.setText(vo.getGw());
                            et_preferred_dns.setText(vo.getDns1());
                            et_secondary_dns.setText(vo.getDns2());
                            tv_mac_address.setText(vo.getMac());
                            // This MAC is what later Wi-Fi info requests send. In AP mode the
                            // handler returns after the first wireless entry.
                            MAC = vo.getMac();
                            if (NETWORK_MODE.equals(apMode)) {//AP模式
                                getWifiInfo();
                                return;
                            } else {
                                DevicesManage.getInstance().getWifiInfo(DID, MAC);
                            }
                        }
                    }
                } else {
                    Utils.errorMessage(mcontext, result);
                }
            } else if ("com.welteren.gcd10000.RET_GET_NETWORK_INFO".equals(cmd)) {
                // This reply cancels the startup timeout, so a device that answers in time keeps
                // the activity open.
                if (timerOutThread != null) {
                    timerOutThread.cancel();
                }
                result = intent.getStringExtra("result");
                if ("ok".equals(result)) {
                    String netcardType = intent.getStringExtra("netcardType");
                    apMode = intent.getStringExtra("apMode");
                    // Both wired card names are shown as wired and "wifi" as wireless; any other
                    // value is shown as received.
                    if ("wired1".equals(netcardType) || "wired2".equals(netcardType)) {
                        netcardType = getString(R.string.network_type_wire);
                    } else if ("wifi".equals(netcardType)) {
                        netcardType = getString(R.string.network_type_wireless);
                    }
                    tv_network_type.setText(netcardType);
                    tv_wifi_mode.setText(apMode);

                    // The button row stays hidden in both modes; only the AP list is made visible.
                    ll_wifi_btn.setVisibility(View.GONE);

                    if (NETWORK_MODE.equals(apMode)) {//AP模式
                        ll_wifi_btn.setVisibility(View.GONE);
                    }
                    ll_wifi_list.setVisibility(View.VISIBLE);

                    DevicesManage.getInstance().getAPList(DID);
                } else {
                    if (progressShow) {
                        progressShow = false;
                        pd.dismiss();
                    }
                    Utils.errorMessage(mcontext, result);
                }
            } else if ("com.welteren.gcd10000.GET_SET_CONFIG_BY_HTTP".equals(cmd)) {
                // HTTP-style replies to cmd902 requests. The XML is cut from the first IPAddress
                // or ResponseStatus tag to the end, and any other reply is ignored.
                result = intent.getStringExtra("result");
                String http = intent.getStringExtra("http");
                if (!result.equals("ok")) {
                    Log.e(TAG, "get privacy set failed,http=" + http);
                    return;
                }
                Log.e(TAG, "http=" + http);
                String xml = "";
                int type = 0;
                if (http.contains("<IPAddress ") || http.contains("<IPAddress>")) {
                    xml = http.substring(http.indexOf("<IPAddress"), http.length());
                    type = 1;
                } else if (http.contains("<ResponseStatus ") || http.contains("<ResponseStatus>")) {
                    xml = http.substring(http.indexOf("<ResponseStatus"), http.length());
                    type = 2;
                }
                if (type == 0) {
                    return;
                }
                NodeList nodeList = Utils.getNodeList(xml);
                if (nodeList == null) {
                    return;
                }
                // An IPAddress document is accepted but not applied. A ResponseStatus is the reply
                // to doSubmit's PUT.
                switch (type) {
                    case 1:
                        break;
                    case 2://保存结果
                        if (progressShow) {
                            progressShow = false;
                            pd.dismiss();
                        }
                        // statusCode starts at "-1", so a missing element counts as failure. Only
                        // "0" reports success and closes the screen.
                        String statusCode = "-1";
                        for (int i = 0; i < nodeList.getLength(); i++) {
                            Node node = nodeList.item(i);
                            if (node.getNodeName().equals("statusCode")) {
                                statusCode = node.getFirstChild().getNodeValue();
                            }
                        }
                        if ("0".equals(statusCode)) {
                            Toast.makeShort(mcontext, getString(R.string.save_success));
                            mcontext.finish();
                        } else {
                            Toast.makeShort(mcontext, getString(R.string.setting_save_failed));
                        }
                        break;
                }
            }
        }
    };

    /**
     * Non-ok replies leave the shake search running, and the first ok reply stops it. Missing keys
     * throw JSONException, which is printed and otherwise ignored.
     */
    private void searchWifiInfo(String ret) {
        try {
            JSONObject json = new JSONObject(ret);
            String result = json.getString("result");
            if (!result.equals("ok")) {
                return;
            }
            wifiManager.stopShaking();

            MAC = json.getString("mac");

            SSID = json.getString("ssid");
            random = json.getString("random");
            // An empty random means the device cannot be configured yet, so no success is
            // reported.
            if (Tools.isEmpty(random)) {
                return;
            }

            String msg = getString(R.string.wifi_get_info_success);
            // After a set (wifiInfoType 1), the phone is moved to the SSID reported back, using
            // the password from the last dialog.
            if (1 == wifiInfoType) {
                msg = getString(R.string.wifi_set_info_success);
                addWifiConfig(SSID, password);
            }
            Log.i(TAG, "search-result:" + result);
            Toast.makeShort(mcontext, msg);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    /**
     * Seconds the connectivity check in addWifiConfig waits before giving up. It is decremented
     * each tick and never reset.
     */
    private long timeout = 90;

    /**
     * The Wi-Fi calls run on a new thread, off the UI thread. The phone's current network is
     * disconnected before it joins the target.
     */
    private void addWifiConfig(final String ssid, final String pwd) {
        progressShow = true;
        pd = Utils.loading(mcontext, getString(R.string.wifi_connection));
        new Thread(new Runnable() {
            public void run() {
                wifiAdmin.startScan();
                List<WifiConfiguration> configuredNetworks = wifiAdmin
                        .getConfiguration();
                WifiInfo info = wifiAdmin.getWifiManager().getConnectionInfo();

                //断开当前连接的网络
                wifiAdmin.disconnectWifi(info.getNetworkId());

                boolean isExist = false;
                int i = 0;
                // Android stores plain SSIDs in double quotes, so both forms are compared. The
                // index passed to connectConfiguration is the entry's position in the list from
                // getConfiguration, and only when no entry matches is a new configuration built
                // and added.
                for (WifiConfiguration wifiConfiguration : configuredNetworks) {
                    if (!Tools.isEmpty(wifiConfiguration.SSID)) {
                        if (wifiConfiguration.SSID.equals("\"" + ssid + "\"")
                                || wifiConfiguration.SSID.equals(ssid)) {
                            wifiAdmin.connectConfiguration(i);
                            isExist = true;
                        }
                    }
                    i++;
                }

                if (!isExist) {
                    WifiConfiguration wcg = wifiAdmin.createWifiInfo(ssid, pwd, 3);
                    wifiAdmin.addNetwork(wcg);
                }

                // Ticks once a second, starting at once. With timeout at 90, the zero check is hit
                // after about 90 s and returns result 1 with DID and SSID. While the phone is off
                // Wi-Fi a tick just returns, and it shows a toast once 60 or fewer seconds remain.
                timeOutNetwork = new Timer("check_network_load_timer");
                timeOutNetwork.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        if (timeout-- == 0) {
                            cancel();
                            if (progressShow) {
                                progressShow = false;
                                pd.dismiss();
                            }
                            Intent intent = new Intent();
                            intent.putExtra("DID", DID);
                            intent.putExtra("SSID", selectSSID);
                            mcontext.setResult(1, intent);
                            mcontext.finish();
                        } else {
                            if (!isWifiConnected(mcontext)) {
                                if (timeout <= 60) {
                                    Toast.makeShort(mcontext, getString(R.string.device_wifi_config));
                                }
                                return;
                            }
                            WifiInfo info = wifiAdmin.getWifiManager()
                                    .getConnectionInfo();
                            if (info != null) {
                                String connectedSSID = "";
                                if (info != null) {
                                    connectedSSID = info.getSSID();
                                }
                                // Once the phone is on a network that Utils.isAPDevice does not
                                // flag, the first three such ticks only decrement waitfor and the
                                // fourth hands off. It stops the spinner and the timer, adds the
                                // device to the cloud if it is neither known nor local,
                                // unregisters the receiver and opens the status screen with
                                // request code 1.
                                if (!Utils.isAPDevice(connectedSSID)) {
                                    if (waitfor-- > 0) {
                                        return;
                                    }
                                    if (progressShow) {
                                        progressShow = false;
                                        pd.dismiss();
                                    }
                                    if (timeOutNetwork != null) {
                                        timeOutNetwork.cancel();
                                        timeOutNetwork = null;
                                    }
                                    if (!isExistDevice(DID)) {
                                        if (!isLocal) {
                                            addDevice();
                                        }
                                    }
                                    if (isRegFilter) {
                                        isRegFilter = false;
                                        unregisterReceiver(receiverCallback);
                                    }
                                    Intent intent = new Intent(mcontext, DeviceWifiStatusActivity.class);
                                    intent.putExtra("DID", DID);
                                    intent.putExtra("deviceVO", deviceVO);
                                    startActivityForResult(intent, 1);
                                }
                            }
                        }
                    }
                }, 0, 1000);
            }
        }).start();
    }

    /**
     * Created in initHandler; it receives the HTTP reply of addOperate.
     */
    private Handler addHandler;

    /**
     * Picks one of two endpoints from the stored object_logo value and POSTs the device as JSON.
     * The body holds the DID as new_uid, the fixed credentials, and the name as both name and
     * description; addHandler handles the reply.
     */
    private void addOperate(DeviceVO deviceVO) {
        String logo = SessionManager.getInstance().getStringValue(mcontext, "object_logo");
        String baseurl = null;
        if ("ifabooa".equals(logo)) {
            baseurl = "http://erp.vendor.example:8080/p6s/api/mgr/userDevice/addNewDevice";
        } else {
            baseurl = "https://www.cloud.partner.example/tool/webapi/private/index.php/newcam/";
        }
        StringBuffer sb = new StringBuffer();
        sb.append(baseurl).append("?");

        JSONObject json = new JSONObject();
        try {
            json.accumulate("new_uid", deviceVO.getDid());
            json.accumulate("cam_usr", deviceVO.getUsername());//用户名
            json.accumulate("cam_psw", deviceVO.getPassword());//密码
            json.accumulate("cam_name", deviceVO.getName());//设备名称
            json.accumulate("cam_desc", deviceVO.getName());//描述
        } catch (Exception e) {
            Log.e(TAG, e.toString(), e);
        }
        HttpOperate.request(addHandler, sb.toString(), HttpOperate.METHOD_POST, json.toString());
    }

    /**
     * Counted down by the connectivity check after the phone is first seen on a non-AP network; it
     * is not reset.
     */
    private int waitfor = 3;//连接成功后的等待次数
    /**
     * Starting counts for the one-second timers below. Each timer runs a step when its count
     * reaches a specific value.
     */
    private int longest = 5, longestClose = 5, longestStatus = 8;

    private Timer timerOutThread, timerOutAPmode, timerOutStatusCheck;

    /**
     * Writes the device to the database and to the in-memory list that isExistDevice consults.
     */
    private void addLocalDevice() {
        Log.i(TAG, "add local device info");
        //写入本地
        DBManager.addDevice((Context) mcontext, deviceVO);
        FList.getInstance().insert(deviceVO);
    }

    private void addDevice() {
        Log.i(TAG, "add cloud device info");
        addOperate(deviceVO);
    }

    /**
     * Checks both DID spellings, because the list may hold either. "ABCDEF-123456-XYZ" is also
     * looked up as "ABCDEF123456XYZ", and the reverse. An unhyphenated DID shorter than 12
     * characters makes substring throw.
     */
    private boolean isExistDevice(String did) {
        String did2 = did;
        if (did.contains("-")) {
            String[] strs = did.split("-");
            did2 = "";
            for (String str : strs) {
                did2 += str;
            }
        } else {
            did2 = did.substring(0, 6) + "-" + did.substring(6, 12) + "-" + did.substring(12);
        }
        boolean isNewExist = FList.getInstance().isLocalDevice(did);
        boolean isOldExist = FList.getInstance().isLocalDevice(did2);
        return (isNewExist || isOldExist);
    }

    /**
     * Counts down from 5 once a second, with the first tick at once, which sends the network-card
     * query. The fifth tick, about 4 s later, reaches 0: it resets the counter, dismisses the
     * spinner, posts the timeout toast and finishes, unless RET_GET_NETWORK_INFO cancelled the
     * timer first.
     */
    private void timeOutLoadOperate() {
        timerOutThread = new Timer("time_out_load_operate");
        timerOutThread.schedule(new TimerTask() {
            @Override
            public void run() {
                if (longest-- == 5) {
                    DevicesManage.getInstance().getNetcardInfo(DID);
                }
                if (longest == 0) {
                    longest = 5;
                    timerOutThread.cancel();
                    if (progressShow) {
                        progressShow = false;
                        pd.dismiss();
                    }
                    Message msg = new Message();
                    msg.what = 0;
                    mhandler.sendMessage(msg);
                    mcontext.finish();
                }
            }
        }, 0, 1000);
    }

    /**
     * Counts down from 5, one tick per second. At once it asks the device to enter AP mode, after
     * 1 s it disconnects, and after 3 s it posts the reconnect toast. After 4 s it stops and
     * returns result 1 with the DID; the counter is not reset.
     */
    private void enterAPoperate() {
        timerOutAPmode = new Timer("close_ap_mode_operate");
        timerOutAPmode.schedule(new TimerTask() {
            @Override
            public void run() {
                if (longestClose-- == 5) {
                    DevicesManage.getInstance().enterAPMode(DID);
                }
                if (longestClose == 3) {
                    DevicesManage.getInstance().disconnectDevice(DID);
                }
                if (longestClose == 1) {
                    mhandler.sendEmptyMessage(1);
                }
                if (longestClose == 0) {
                    if (progressShow) {
                        progressShow = false;
                        pd.dismiss();
                    }
                    timerOutAPmode.cancel();
                    Intent intent = new Intent();
                    intent.putExtra("DID", DID);
                    mcontext.setResult(1, intent);
                    mcontext.finish();
                }
            }
        }, 0, 1000);
    }

    /**
     * Counts down from 8 once a second. The fourth tick, about 3 s in, disconnects the device, and
     * the eighth, about 7 s in, returns result 1 with the DID and finishes.
     */
    private void statusCheckOperate() {
        timerOutStatusCheck = new Timer("close_ap_mode_operate");
        timerOutStatusCheck.schedule(new TimerTask() {
            @Override
            public void run() {
                if (longestStatus-- == 5) {
                    DevicesManage.getInstance().disconnectDevice(DID);
                }
                if (longestStatus == 0) {
                    if (progressShow) {
                        progressShow = false;
                        pd.dismiss();
                    }
                    timerOutStatusCheck.cancel();
                    Intent intent = new Intent();
                    intent.putExtra("DID", DID);
                    mcontext.setResult(1, intent);
                    mcontext.finish();
                }
            }
        }, 0, 1000);
    }
}
