/*
 * Lists nearby device Wi-Fi hotspots, joins the one the user taps, and searches for the device on
 * it before handing off to DeviceAddWiFiActivity. scanWifiInBackground splits scan results into
 * device hotspots, which are listed, and other access points, which are kept in apList. A tap sets
 * targetSsid, and reconnectDeviceWifi moves the phone onto that open network, polling every 2
 * seconds until it is connected. It then sends message 1, which starts an 8-second ShakeManager
 * search. Results arrive as message 18, which opens the add screen with the DID, both SSIDs, the
 * AP list and the MAC.
 */
package com.welteren.cay.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import common.util.StringUtils;

import com.welteren.cay.adapter.WiFiAdapter;
import com.welteren.cay.entity.DeviceVO;
import com.welteren.cay.entity.WiFiVO;
import com.welteren.cay.util.DialogUtils;
import com.welteren.cay.wifi.WifiConfigHelper;
import com.welteren.cay.wifi.WifiHelper;
import com.welteren.cay.global.NpcCommon;
import com.welteren.core.utils.Toast;
import com.welteren.gcd10000.core.entity.APListVO;
import com.welteren.gcd10000.core.shake.ShakeManager;
import com.velleno.vstream.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class DeviceListWifiActivity extends BaseActivity implements View.OnClickListener,
        AdapterView.OnItemClickListener {

    private static final String TAG = DeviceListWifiActivity.class.getSimpleName();

    private Activity activity;

    private ListView listView;

    private LinearLayout noWifiLayout;

    private ImageView refreshButton;

    private WiFiAdapter wifiAdapter;

    private WifiHelper wifiHelper;

    private WifiManager wifiManager;

    private List<WiFiVO> wifiList = new ArrayList<WiFiVO>();

    private List<ScanResult> scanResults;

    /**
     * Shown while loading is true. Whichever of scan end, timeout or a found device comes first
     * dismisses it and clears the flag.
     */
    private ProgressDialog progressDialog;

    private SharedPreferences prefs;

    /**
     * Polls the connection to targetSsid. It is cancelled and nulled on success, timeout, a new
     * reconnect and onDestroy.
     */
    private Timer cutWifiTimer;

    private AlertDialog dialog;

    /**
     * 上次搜索到的设备DID.
     */
    private String connectedDid;

    /**
     * 配置信息.
     */
    private ArrayList<APListVO> apList = new ArrayList<APListVO>();

    /**
     * The SSID the phone was on at scan time, with quotes removed. It preselects the matching
     * access point and is passed on as 'lanSSID'.
     */
    private String lanSsid;

    private String targetSsid;

    private boolean loading = false;

    /**
     * Read from the 'isLocal' preference; when true, the found device gets user id '-1'.
     */
    private boolean localMode = false;

    /**
     * Remaining poll ticks, reset to 30 on each reconnect. With 2-second ticks the timeout fires
     * on the 31st tick, about 62 seconds after polling starts.
     */
    private int retryCount = 30;

    /**
     * Ticks to wait after the target SSID appears: 3 ticks of 2 seconds give the connection about
     * 6 seconds before the search.
     */
    private int waitTicks = 3;

    /**
     * Runs 2 seconds later on handler's looper. If the phone is not on targetSsid, it drops the
     * current network and each saved network without targetSsid and joins the target as an open
     * network. It then starts a new polling timer.
     */
    protected void reconnectDeviceWifi() {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                retryCount = 30;
                WifiInfo info = wifiManager.getConnectionInfo();
                List<WifiConfiguration> wifiConfigurations = wifiHelper.getConfiguredNetworks();
                // Matching uses contains, since getSSID may wrap the name in quotes.
                if (info == null || !info.getSSID().contains(targetSsid)) {
                    wifiHelper.disableNetwork(info.getNetworkId());
                    wifiManager.removeNetwork(info.getNetworkId());
                    //更新wifi设置信息
                    for (WifiConfiguration configuration : wifiConfigurations) {
                        if (configuration.SSID == null || !configuration.SSID.contains(targetSsid)) {
                            wifiHelper.disableNetwork(configuration.networkId);
                            wifiManager.removeNetwork(configuration.networkId);
                        }
                    }
                    if (!wifiManager.isWifiEnabled())  wifiManager.removeNetwork(info.getNetworkId());

                    //连接设备wifi设备
                    WifiConfigHelper configHelper = new WifiConfigHelper(wifiManager);
                    // An empty password with NOPASS joins the hotspot as an open network.
                    configHelper.connect(targetSsid, "", WifiConfigHelper.WifiCipherType.WIFICIPHER_NOPASS);
                }
                //链接wifi
                if (cutWifiTimer != null) {
                    cutWifiTimer.cancel();
                    cutWifiTimer = null;
                }
                cutWifiTimer = new Timer("opreate_wifiTimer_cutwifi");
                // Ticks run on the timer's own thread, first after 2 seconds and then every 2
                // seconds.
                cutWifiTimer.schedule(new TimerTask() {

                    @Override
                    public void run() {
                        WifiManager tempWifiManager = wifiHelper.getWifiManager();
                        WifiInfo info = tempWifiManager.getConnectionInfo();
                        wifiHelper.startScan(activity);
                        if (info == null) {
                            return;
                        }
                        // Because of the post-decrement, values 30 down to 1 pass and the 31st
                        // tick dismisses the progress dialog and sends 1001. That tick still goes
                        // on to the SSID check.
                        if (retryCount-- <= 0) {
                            //重试结束
                            if (loading) {
                                loading = false;
                                progressDialog.dismiss();
                            }

                            if (cutWifiTimer != null) {
                                cutWifiTimer.cancel();
                                cutWifiTimer = null;
                                Log.e(TAG, "close operate wifiTimer");
                            }
                            Log.e(TAG, "close operate dialog ");
                            handler.sendEmptyMessage(1001);
                        }
                        if (!info.getSSID().contains(targetSsid)) {

                        } else {
                            // On the target, the first three ticks only count down. The fourth
                            // resets the counter, stops the timer and sends message 1 to start the
                            // device search.
                            if (waitTicks-- > 0) {
                                return;
                            }
                            waitTicks = 3;

                            if (cutWifiTimer != null) {
                                cutWifiTimer.cancel();
                                cutWifiTimer = null;
                            }
                            handler.sendEmptyMessage(1);
                        }
                    }
                }, 2000, 2000);
            }
        }, 2000);
    }

    private void initViews() {
        tv_page_title.setText(getString(R.string.discover_nearby_device));
        listView = (ListView) findViewById(R.id.lv_device_list);
        listView.setOnItemClickListener(this);
        noWifiLayout = (LinearLayout) findViewById(R.id.ll_no_wifi);
        refreshButton = (ImageView) findViewById(R.id.iv_refresh);
        refreshButton.setOnClickListener(this);
    }

    /**
     * Builds fresh lists on a new thread and swaps them into the shared lists on handler's looper.
     */
    private void scanWifiInBackground() {
        new Thread(new Runnable() {

            public void run() {
                wifiHelper.startScan(activity);
                if (loading) {
                    loading = false;
                    progressDialog.dismiss();
                }
                final List<WiFiVO> newWifiList = new ArrayList<WiFiVO>();
                final ArrayList<APListVO> newApList = new ArrayList<APListVO>();
                scanResults = wifiHelper.getScanResults();
                int wifiState = wifiHelper.getWifiState(activity);
                if (wifiState == WifiManager.WIFI_STATE_ENABLED) {
                    WifiInfo connectWifi = wifiHelper.getConnectionInfo();
                    // Quotes are stripped so the contains check below compares bare names.
                    lanSsid = connectWifi.getSSID().replaceAll("\"", "");
                    for (ScanResult result : scanResults) {
                        String ssid = result.SSID;
                        int level = result.level;
                        if (StringUtils.isEmpty(ssid)) {
                            continue;
                        }
                        // Hotspots DialogUtils recognises as device Wi-Fi go to the visible list;
                        // every other SSID becomes a candidate access point.
                        if (DialogUtils.isDeviceWifi(ssid)) {
                            WiFiVO wifi = new WiFiVO(ssid);
                            newWifiList.add(wifi);
                        } else {
                            // Shifts the dBm level up by 100 and stores it as text, so -65 dBm
                            // becomes '35'.
                            level += 100;
                            APListVO apValue = new APListVO(ssid, String.valueOf(level));
                            if (ssid.contains(lanSsid)) {
                                apValue.setSelected(true);
                            }
                            newApList.add(apValue);
                        }
                    }
                    // The swap is posted before message 1000 is sent to the same looper, so the
                    // lists are replaced before 1000 refreshes the view.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            wifiList.clear();
                            wifiList.addAll(newWifiList);
                            apList.clear();
                            apList.addAll(newApList);
                        }
                    });
                    handler.sendEmptyMessage(1000);
                } else {
                    Toast.makeShort(
                            activity,
                            getString(R.string.wifi_not_connect));
                }

            }

        }).start();
    }

    /**
     * Asks for fine location, which Android requires for scan results, but does not wait for the
     * answer; the scan starts at once if Wi-Fi is on.
     */
    private void initWifiAndScan() {
        if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {

            requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1010);
        }

        wifiHelper = new WifiHelper(activity);
        wifiManager = wifiHelper.getWifiManager();
        wifiAdapter = new WiFiAdapter(activity, wifiList);
        listView.setAdapter(wifiAdapter);

        boolean wifiEnabled = wifiManager.isWifiEnabled();


        if (wifiEnabled) {
            progressDialog = DialogUtils.showProgressDialog(activity,
                    getString(R.string.loading));
            loading = true;
            scanWifiInBackground();
        } else {
            Toast.makeShort(activity,
                    getString(R.string.wifi_not_connect));
        }
    }

    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler(new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case 1: //--重新连接wifi，搜索设备
                    ShakeManager.getInstance().setHandler(handler);
                    // The search lasts 8000 ms and reports to this handler.
                    ShakeManager.getInstance().setSearchTime(8000L);
                    ShakeManager.getInstance().shaking();
                    break;
                case 17:
                    Log.e(TAG, "测试是否显示");
                    break;
                case 18: //--搜索到设备
                    String shakeJson = msg.obj.toString();
                    if (!StringUtils.isEmpty(shakeJson)) {
                        try {
                            //关闭等待对话框
                            if (loading) {
                                loading = false;
                                progressDialog.dismiss();
                            }
                            JSONObject jsonObject = new JSONObject(shakeJson);
                            String ip = jsonObject.getString("ip");
                            String did = jsonObject.getString("DID");
                            // getString throws when 'ip', 'DID' or 'mac' is missing, so such a
                            // result is dropped in the catch below.
                            String mac = jsonObject.getString("mac");
                            if (!StringUtils.isEmpty(did) && (did.length() == 19 || did.length() == 17)) {
                                // A DID that matches connectedDid, ignoring case, is skipped, so
                                // repeated reports from one device open the add screen once.
                                if (did == null || !did.equalsIgnoreCase(connectedDid)) {
                                    //重置上次搜索的did
                                    ShakeManager.getInstance().stopShaking();
                                    connectedDid = did;
                                    String pwd = "";

                                    String userId;
                                    if (localMode) {
                                        userId = "-1";
                                    } else {
                                        userId = NpcCommon.getUserID(activity);
                                    }

                                    String name = "admin";
                                    String did_2 = "";
                                    // Takes six characters, at indexes 7 to 12 when the DID
                                    // contains '-', else at indexes 6 to 11.
                                    if (did.contains("-")) {
                                        did_2 = did.substring(7, 13);
                                    } else {
                                        did_2 = did.substring(6, 12);
                                    }
                                    DeviceVO device = new DeviceVO(userId, did, did_2, name, pwd, ip);
                                    Intent intent = new Intent(activity,
                                            DeviceAddWiFiActivity.class);
                                    intent.putExtra("DID", connectedDid);
                                    intent.putExtra("lanSSID", lanSsid);
                                    intent.putExtra("SSID", targetSsid);
                                    intent.putExtra("deviceVO", device);
                                    intent.putExtra("apList", apList);
                                    intent.putExtra("mac", mac);
                                    startActivityForResult(intent, 1);
                                    Log.i(TAG, "search-result:ip=" + ip
                                            + ",DID=" + did);
                                }
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    break;
                case 1000: // --列出设备wifi名称
                    // Shows the no-Wi-Fi panel instead of the list when no device hotspot was
                    // found.
                    if (wifiList.isEmpty()) {
                        noWifiLayout.setVisibility(View.VISIBLE);
                        listView.setVisibility(View.GONE);
                    } else {
                        noWifiLayout.setVisibility(View.GONE);
                        listView.setVisibility(View.VISIBLE);
                    }
                    if (wifiAdapter != null) {
                        wifiAdapter.updateData(wifiList);
                    }
                    break;
                case 1001: //--显示异常情况的提示框
                    dialog = DialogUtils.showAlertDialog(
                            activity,
                            getString(R.string.alert_info),
                            getString(R.string.device_no_connect_set,
                                    targetSsid), true, new View.OnClickListener() {

                                @Override
                                public void onClick(View arg0) {
                                    dialog.dismiss();
                                }
                            });
                    break;
            }
            return false;
        }
    });


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Needs both codes to be 1 and non-null data. The data is then passed back to this
        // screen's caller with result 1.
        if (requestCode == 1 && resultCode == 1) {
            if(data == null)return;
            setResult(1, data);
            finish();
        }
    }

    @Override
    public void onClick(View v) {
        if (DialogUtils.isFastClick()) return;

        if (v.getId() == R.id.iv_refresh) {
            progressDialog = DialogUtils.showProgressDialog(activity,
                    getString(R.string.loading));
            loading = true;
            scanWifiInBackground();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_list_wifi);
        activity = this;
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        localMode = prefs.getBoolean("isLocal", false);
        initTitleView();
        initViews();
        initWifiAndScan();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops pending messages and posts, including a delayed reconnect, before cancelling the
        // timer and the search.
        handler.removeCallbacksAndMessages(null);
        if (cutWifiTimer != null) {
            cutWifiTimer.cancel();
            cutWifiTimer = null;
        }
        //停止搜寻
        ShakeManager.getInstance().stopShaking();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {
        WiFiVO wiFiVO = wifiList.get(position);
        if (wiFiVO == null) {
            return;
        }
        progressDialog = DialogUtils.showProgressDialog(activity,
                getString(R.string.loading));
        loading = true;
        // Sets the hotspot for reconnectDeviceWifi and the later alert text.
        targetSsid = wiFiVO.getSsid();
        reconnectDeviceWifi();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 1010) {
            // Only reports the outcome in a toast; the scan is not restarted.
            String result = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED ? "get" : "notget";

            Toast.makeShort(activity, result);
        }
    }
}
