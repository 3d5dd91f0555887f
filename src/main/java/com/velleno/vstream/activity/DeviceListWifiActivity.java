/*
 * Lists nearby device hotspots and hands one of them to the add-device screen. Setup checks for
 * location permission and, if Wi-Fi is on, scans on a worker thread. The scan splits results into
 * device hotspots, shown in the list, and other access points, kept for the next screen, and posts
 * them to mHandler as message 1000. Tapping a device moves the phone onto that open hotspot and
 * polls the connection with a Timer. Once it has connected, a ShakeManager search runs, and a JSON
 * reply in message 18 opens DeviceAddWiFiActivity. pd/progressShow, the countdown fields and
 * selectedSSID are shared between the main thread, the scan thread and the timer thread.
 */
package com.velleno.vstream.activity;

import android.Manifest;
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

import com.welteren.core.utils.Toast;
import com.welteren.gcd10000.core.entity.APListVO;
import com.welteren.gcd10000.core.shake.ShakeManager;
import com.lingdian.common.tools.util.Tools;
import com.velleno.vstream.R;
import com.velleno.vstream.adapter.ApWifiAdapter;
import com.velleno.vstream.entity.DeviceVO;
import com.velleno.vstream.entity.WiFiVO;
import com.velleno.vstream.global.NpcCommon;
import com.velleno.vstream.utils.Utils;
import com.velleno.vstream.wifi.WifiAdmin;
import com.velleno.vstream.wifi.WifiAutoConnectManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class DeviceListWifiActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener {
    private static final String TAG = DeviceListWifiActivity.class.getSimpleName();

    /**
     * RADARDING_START is sent by the connection timer once the phone has stayed on the chosen
     * hotspot long enough; it starts the ShakeManager search.
     */
    private static final int RADARDING_START = 0x01;
    private static final int REFLASH_START = 0x03;
    private static final int TIMEOUT_SHOWDIALOG = 0x02;

    /**
     * Request code for the location permission request in setUpView; onRequestPermissionsResult
     * matches on it.
     */
    private static final int GET_LOCATION_INFO = 0x3f2;

    private Activity mcontext;
    private ListView lv_device_list;
    private ImageView iv_refresh;
    private LinearLayout ll_no_wifi;
    /**
     * DID of the last device accepted from a search reply; a reply with the same DID, ignoring
     * case, is skipped so the add screen is not opened twice for it.
     */
    private String DID;
    /**
     * Name of the network the phone was on at scan time, with quotes stripped; passed on as
     * "lanSSID".
     */
    private String lanSSID;

    private ApWifiAdapter apWifiAdapter;

    private WifiManager wifiManager;
    private WifiAdmin wifiAdmin;
    /**
     * Device hotspots shown in the list; the adapter is built on this same list instance, so list
     * positions index into it directly.
     */
    private List<WiFiVO> deviceList = new ArrayList<>();
    /**
     * Non-device access points with a signal value; passed to the add screen as "apList".
     */
    private ArrayList<APListVO> wifiList = new ArrayList<APListVO>();
    private List<ScanResult> results;
    private String selectedSSID;

    private ProgressDialog pd;
    /**
     * Set true whenever pd is created and cleared just before pd.dismiss, so the dialog is
     * dismissed at most once per creation.
     */
    private boolean progressShow = false;
    private SharedPreferences session;
    private boolean isLocal = false;
    /**
     * Counted down once per 2 s tick in which connection info exists. The post-decrement check
     * fires when the value seen is 0: ticks 1 to 30 see 30 down to 1, and tick 31 sees 0, about 62
     * s after the timer starts.
     */
    private int wifiTimeout = 30; //连接超时计数,每2秒减1
    private Timer wifiTimer;
    /**
     * With 3, ticks spent on the hotspot see 3, 2, 1, 0, so the fourth such tick starts the
     * search; it is reset to 3 each time it fires.
     */
    private int waitTime = 3;//连上设备热点后再等待的次数
    private AlertDialog dialog;

    /**
     * Created on the activity's thread, so the scan thread, the timer thread and ShakeManager can
     * post here and have list, dialog and activity work done on the main thread.
     */
    private Handler mHandler = new Handler(new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case RADARDING_START:
                    // ShakeManager gets this handler and an 8000 ms search time before shaking()
                    // starts the search.
                    ShakeManager.getInstance().setHandler(mHandler);
                    ShakeManager.getInstance().setSearchTime(8000L);
                    ShakeManager.getInstance().shaking();
                    break;
                case 17:
                    Log.e(TAG, "测试是否显示");

                    break;
                case 18: //接收设备返回的数据
                    // The reply is expected to be JSON with "ip", "DID" and "mac"; getString
                    // throws on a missing key, and the catch below only prints the trace.
                    String data = msg.obj.toString();
                    if (!Tools.isEmpty(data)) {
                        JSONObject object;
                        try {
                            //进度条消失
                            if (progressShow) {
                                progressShow = false;
                                pd.dismiss();
                            }
                            object = new JSONObject(data);
                            String ip = object.getString("ip");
                            String DID = object.getString("DID");
                            String mac = object.getString("mac");
                            // A DID is accepted only if it is non-empty, is 17 or 19 characters
                            // long and differs from the stored DID; searching stops only on
                            // acceptance.
                            if (!Tools.isEmpty(DID) && (DID.length() == 19 || DID.length() == 17) && (DID == null || !DID.equalsIgnoreCase(DeviceListWifiActivity.this.DID))) {
                                ShakeManager.getInstance().stopShaking();
                                DeviceListWifiActivity.this.DID = DID;
                                // shortID is six characters: positions 7 to 12 when the DID has a
                                // hyphen, else 6 to 11.
                                String shortID = DID.contains("-") ? DID.substring(7, 13) : DID.substring(6, 12);
                                // In local mode (the "isLocal" preference) the user id is "-1"
                                // rather than the logged-in one.
                                String userID = isLocal ? "-1" : NpcCommon.getUserID(mcontext);
                                DeviceVO deviceVO = new DeviceVO(userID, DID, shortID, "admin", "", ip);
                                Intent intent = new Intent(mcontext, DeviceAddWiFiActivity.class);
                                intent.putExtra("DID", DeviceListWifiActivity.this.DID);
                                intent.putExtra("lanSSID", lanSSID);
                                intent.putExtra("SSID", selectedSSID);
                                intent.putExtra("deviceVO", deviceVO);
                                intent.putExtra("apList", wifiList);
                                intent.putExtra("mac", mac);
                                // Request code 1; onActivityResult passes a resultCode of 1 back
                                // up.
                                startActivityForResult(intent, 1);
                                Log.i(TAG, "search-result:ip=" + ip + ",DID=" + DID);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }
                    break;
                case 1000:
                    // obj is the {devices, aps} array from initWifiInfo; the casts rely on that
                    // order. With a null obj only the visibility and adapter refresh below run.
                    if (msg.obj != null) {
                        Object[] lists = (Object[]) msg.obj;
                        deviceList.clear();
                        deviceList.addAll((List<WiFiVO>) lists[0]);
                        wifiList.clear();
                        wifiList.addAll((List<APListVO>) lists[1]);
                    }
                    // An empty device list shows the "no Wi-Fi" panel in place of the list.
                    if(deviceList.isEmpty()){
                        ll_no_wifi.setVisibility(View.VISIBLE);
                        lv_device_list.setVisibility(View.GONE);
                    }else{
                        ll_no_wifi.setVisibility(View.GONE);
                        lv_device_list.setVisibility(View.VISIBLE);
                    }
                    if (apWifiAdapter != null)
                        apWifiAdapter.update(deviceList);
                    break;
                case 1001:
                    // Sent by the timer after the countdown runs out; the dialog names
                    // selectedSSID, and its button dismisses it through the dialog field.
                    dialog = Utils.dialog(mcontext, getString(R.string.alert_info), getString(R.string.device_no_connect_set, selectedSSID), true, new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            dialog.dismiss();
                        }
                    });
                    break;
                default:
                    break;
            }
            // Returning false lets the Handler's own handleMessage run as well.
            return false;
        }
    });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_list_wifi);
        mcontext = this;
        session = PreferenceManager.getDefaultSharedPreferences(mcontext);
        // Decides whether a found device is tied to the logged-in user or to "-1".
        isLocal = session.getBoolean("isLocal", false);
        initTitleView();
        initView();
        // setUpView runs after initView because it attaches the adapter to the list view found
        // there.
        setUpView();
    }

    private void initView() {
        tv_page_title.setText(getString(R.string.discover_nearby_device));

        lv_device_list = (ListView) findViewById(R.id.lv_device_list);
        lv_device_list.setOnItemClickListener(this);
        ll_no_wifi = (LinearLayout) findViewById(R.id.ll_no_wifi);

        iv_refresh = (ImageView) findViewById(R.id.iv_refresh);
        iv_refresh.setOnClickListener(this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == GET_LOCATION_INFO) {
            // The outcome is only reported with a toast; the scan is not restarted after a grant.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Toast.makeShort(this, "get");
            } else {
                Toast.makeShort(this, "notget");
            }
        }
    }

    private void setUpView() {
        //获取位置权限
        if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            //没有权限执行
            requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION,}, GET_LOCATION_INFO);
        }
        wifiAdmin = new WifiAdmin(mcontext);
        wifiManager = wifiAdmin.getWifiManager();
        apWifiAdapter = new ApWifiAdapter(mcontext, deviceList);
        lv_device_list.setAdapter(apWifiAdapter);

        // With Wi-Fi off there is no scan and no loading dialog, and the list stays empty.
        if (!wifiManager.isWifiEnabled()) {
            Toast.makeShort(mcontext, getString(R.string.wifi_not_connect));
            return;
        }
        pd = Utils.loading(mcontext, getString(R.string.loading));
        progressShow = true;
        initWifiInfo();

    }


    private void initWifiInfo() {

        // Scanning and building the lists run off the main thread; the results reach the UI only
        // through message 1000.
        new Thread(new Runnable() {

            @Override
            public void run() {
                wifiAdmin.startScan(mcontext);
                // The loading dialog is dismissed as soon as startScan returns, before the results
                // are read.
                if (progressShow) {
                    progressShow = false;
                    pd.dismiss();
                }
                final List<WiFiVO> devices = new ArrayList<>();
                final ArrayList<APListVO> aps = new ArrayList<APListVO>();
                results = wifiAdmin.getWifiList();

                // Any state other than 3 stops here without posting 1000, so the shown list is
                // not refreshed.
                if (wifiAdmin.checkState(mcontext) == 3) {

                } else {
                    Toast.makeShort(mcontext, getString(R.string.wifi_not_connect));
                    return;
                }

                WifiInfo wifiInfo = wifiAdmin.getWifiInfo();
                // The current network's name is read only after the connected-state check above.
                lanSSID = wifiInfo.getSSID();
                // getSSID wraps UTF-8 names in double quotes; they are removed so the equals()
                // check below can match scan SSIDs.
                lanSSID = lanSSID.replaceAll("\"", "");
                for (ScanResult result : results) {
                    String ssId = result.SSID;
                    // Shifts RSSI by 100, e.g. -45 dBm becomes 55, stored as a string in APListVO.
                    int level = result.level + 100;
                    // Hidden networks with no SSID appear in neither list.
                    if (Tools.isEmpty(ssId))
                        continue;
                    // Utils.isAPDevice decides whether an SSID goes to the device list or to the
                    // access point list.
                    if (Utils.isAPDevice(ssId)) {
                        devices.add(new WiFiVO(ssId));
                    } else {
                        APListVO apListVO = new APListVO(ssId, String.valueOf(level));
                        // The access point whose name equals the current network's name is
                        // preselected.
                        if (ssId.equals(lanSSID)) {
                            apListVO.setSelected(true);
                        }
                        aps.add(apListVO);
                    }
                }
                // A fresh message carries the new lists so the shared lists are changed only on
                // the main thread.
                mHandler.obtainMessage(1000, new Object[]{devices, aps}).sendToTarget();
            }
        }).start();
    }

    /**
     * 点击设备事件
     */

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        // Position i indexes deviceList directly, since the adapter shares that list.
        WiFiVO wiFiVO = deviceList.get(i);
        if (wiFiVO == null)
            return;
        pd = Utils.loading(mcontext, getString(R.string.loading));
        progressShow = true;
        selectedSSID = wiFiVO.getSsid();
        // selectedSSID must be set before cutWifi, whose delayed runnable and timer read it.
        cutWifi();
    }

    protected void cutWifi() {
        // Runs 2 s later on the main thread; on return a Timer then polls the connection every 2
        // s.
        mHandler.postDelayed(new Runnable() {

            @Override
            public void run() {
                // The countdown restarts for each attempt.
                wifiTimeout = 30;
                WifiInfo mWifiInfo = wifiManager.getConnectionInfo();
                List<WifiConfiguration> list = wifiAdmin.getConfiguration();
                // contains() is used because getSSID may wrap the name in quotes. If the phone is
                // already on the hotspot, no networks are removed and it goes straight to polling.
                if (mWifiInfo == null || !mWifiInfo.getSSID().contains(selectedSSID)) {
                    if (mWifiInfo != null) {
                        wifiAdmin.disconnectWifi(mWifiInfo.getNetworkId());
                        wifiManager.removeNetwork(mWifiInfo.getNetworkId());
                    }

                    // Every saved network whose SSID does not contain selectedSSID is disconnected
                    // and removed, leaving only the hotspot to join.
                    for (WifiConfiguration wc : list) {
                        if (wc.SSID != null && wc.SSID.contains(selectedSSID)) {
                            continue;
                        }
                        wifiAdmin.disconnectWifi(wc.networkId);
                        wifiManager.removeNetwork(wc.networkId);
                    }
                    if (!wifiManager.isWifiEnabled() && mWifiInfo != null) { //当前wifi不可用
                        wifiManager.removeNetwork(mWifiInfo.getNetworkId());
                    }
                    WifiAutoConnectManager wifiAutoConnectManager = new WifiAutoConnectManager(wifiManager);
                    // The device hotspot is joined as an open network with an empty password.
                    wifiAutoConnectManager.connect(selectedSSID, "", WifiAutoConnectManager.WifiCipherType.WIFICIPHER_NOPASS);
                }
                // Any earlier timer is cancelled so that only one poll runs at a time.
                if (wifiTimer != null) {
                    wifiTimer.cancel();
                    wifiTimer = null;
                }
                wifiTimer = new Timer("opreate_wifiTimer_cutwifi");
                // First tick after 2 s, then every 2 s, on the Timer's own thread.
                wifiTimer.schedule(new TimerTask() {

                    @Override
                    public void run() {
                        final WifiInfo mWifiInfo = wifiAdmin.getWifiManager().getConnectionInfo();
                        // A new scan is requested on every tick, whatever the state.
                        wifiAdmin.startScan(mcontext);
                        // A tick with no connection info returns before the countdown, so it does
                        // not count towards the timeout.
                        if (mWifiInfo == null) {
                            return;
                        }
                        if (wifiTimeout-- <= 0) {
                            if (progressShow) {
                                progressShow = false;
                                pd.dismiss();
                            }
                            if (wifiTimer != null) {
                                wifiTimer.cancel();
                                wifiTimer = null;
                                Log.e(TAG, "close operate wifiTimer");
                            }
                            Log.e(TAG, "close operate dialog ");
                            // The timeout dialog is posted to the main thread; the tick still goes
                            // on to the SSID check below.
                            mHandler.sendEmptyMessage(1001);
                        }

                        // Being on the hotspot consumes waitTime instead, and the tick ends here.
                        if (mWifiInfo.getSSID().contains(selectedSSID)) {
                            if (waitTime-- <= 0) {
                                waitTime = 3;
                                if (wifiTimer != null) {
                                    wifiTimer.cancel();
                                    wifiTimer = null;
                                }
                                // The timer is cancelled before the search starts, so the search
                                // is started once per connection attempt.
                                mHandler.sendEmptyMessage(RADARDING_START);
                            }
                            return;
                        }
                    }
                }, 2000L, 2000L);
            }
        }, 2 * 1000);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops a pending delayed cutWifi runnable and any queued messages so none run after
        // destroy.
        mHandler.removeCallbacksAndMessages(null);
        if (wifiTimer != null) {
            wifiTimer.cancel();
            wifiTimer = null;
        }
        // Stops any search still running, so no reply arrives after the screen is gone.
        ShakeManager.getInstance().stopShaking();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a result of 1 that carries data is passed to this screen's caller before finishing;
        // other results leave the list open.
        if (requestCode == 1 && resultCode == 1) {
            if (data == null)
                return;
            setResult(resultCode, data);
            finish();
        }
    }

    @Override
    public void onClick(View v) {
        // Fast repeat taps are ignored, so one press does not start two scans.
        if (Utils.isFastDoubleClick()) {
            return;
        }
        switch (v.getId()) {
            case R.id.iv_refresh: {
                pd = Utils.loading(mcontext, getString(R.string.loading));
                progressShow = true;
                // Refresh shows a new loading dialog and rescans; the scan thread dismisses it.
                initWifiInfo();
                break;
            }
        }
    }
}
