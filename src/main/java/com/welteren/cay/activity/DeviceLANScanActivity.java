/*
 * Searches the local network for devices and lists them as they are found, so the user can pick
 * one to add. startSearch checks that Wi-Fi is on and takes a multicast lock through
 * getBroadcastAddress. It then sends message 1 to handler, which makes handler the ShakeManager
 * receiver and starts a 30-second search. Results come back as message 18 carrying JSON; while the
 * scanning flag is set, addDevice filters them into the devices list and deviceIpMap and refreshes
 * the adapter. Tapping a row stops the search and opens DeviceAddActivity, whose result either
 * closes this screen or clears both collections and searches again.
 */
package com.welteren.cay.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.media.SoundPool;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import common.util.StringUtils;

import com.welteren.cay.adapter.DeviceAdapter;
import com.welteren.cay.entity.DeviceVO;
import com.welteren.cay.util.DialogUtils;
import com.welteren.cay.global.FList;
import com.welteren.cay.global.NpcCommon;
import com.welteren.cay.scan.radar.SearchDevicesView;
import com.welteren.core.utils.Toast;
import com.welteren.gcd10000.core.shake.ShakeManager;
import com.velleno.vstream.R;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;

import org.json.JSONObject;

public class DeviceLANScanActivity extends BaseActivity implements
        AdapterView.OnItemClickListener, SearchDevicesView.ISearchListener {

    private static final String TAG = DeviceLANScanActivity.class
            .getSimpleName();

    private Activity activity;

    private ListView listView;

    private SearchDevicesView searchView;

    private DeviceAdapter adapter;
    /**
     * Maps each listed DID to the first IP it came from; addDevice uses it to drop repeats, and
     * onActivityResult clears it together with devices so a new search can list them again.
     */
    private Map<String, String> deviceIpMap = new HashMap<>();

    private List<DeviceVO> devices = new ArrayList<>();

    private WifiManager wifiManager;

    WifiManager.MulticastLock multicastLock;

    private SoundPool soundPool;

    private int soundIdOne;

    private int soundIdTwo;

    Timer scanTimer;

    Timer cutTimer;

    AlertDialog dialog;

    /**
     * Gates message 18: startSearch sets it once the search message is queued, and a row tap
     * clears it, so results are not added while the add screen is open.
     */
    private boolean scanning = false;

    {
        new Handler(new Handler.Callback() {

            @Override
            public boolean handleMessage(Message msg) {
                switch (msg.what) {
                    case 1:
                        soundPool.play(1, 1, 1, 0, -1, 1);
                        break;
                    case 2:
                        soundPool.play(2, 1, 1, 0, 0, 1);
                        break;
                }
                return false;
            }
        });
    }

    /**
     * Computes the subnet broadcast address from DHCP data. As a side effect it creates the
     * multicast lock once and acquires it if it is not held; onDestroy releases it.
     */
    private InetAddress getBroadcastAddress() {
        WifiManager wifi = (WifiManager) getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE);
        if (multicastLock == null)
            multicastLock = wifi.createMulticastLock("multicast.test");
        DhcpInfo dhcp = wifi.getDhcpInfo();

        int broadcast = (dhcp.ipAddress & dhcp.netmask) | ~dhcp.netmask;
        byte[] quads = new byte[4];
        // Reads the low byte first, so the example yields 192, 168, 1, 255, that is 192.168.1.255.
        for (int k = 0; k < 4; k++)
            quads[k] = (byte) ((broadcast >> k * 8) & 0xFF);
        if (!multicastLock.isHeld())
            multicastLock.acquire();
        try {
            return InetAddress.getByAddress(quads);
        } catch (UnknownHostException e) {
            e.printStackTrace();
        }
        return null;
    }

    private void initViews() {
        listView = (ListView) findViewById(R.id.lv_lan_scan);
        searchView = (SearchDevicesView) findViewById(R.id.sdv_lan_scan);
        searchView.setWillNotDraw(false);
        searchView.setSearching(true);
        searchView.setSearchListener(this);
        listView.setOnItemClickListener(this);

        // The adapter holds the same devices list, so addDevice and onActivityResult change it in
        // place and then call updateData.
        adapter = new DeviceAdapter(this, devices);
        listView.setAdapter(adapter);
    }

    private void addDevice(String did, String ip) {
        // Only DIDs of 19, 17, 10 or 9 characters are accepted; any other length is dropped
        // without a log.
        if (did.length() != 19 && did.length() != 17 && did.length() != 10 && did.length() != 9)
            return;
        if (FList.getInstance().isLocalDevice(did)) {
            return;
        }
        // The first IP seen for a DID wins, and later reports for it are ignored until the map is
        // cleared.
        if (deviceIpMap.containsKey(did)) {
            return;
        }

        deviceIpMap.put(did, ip);
        devices.add(new DeviceVO(NpcCommon.getUserID(activity), did, ip, null));
        Log.i(TAG, "search-result:ip=" + ip + ",DID=" + did);
        adapter.updateData(devices);
    }

    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler(new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    ShakeManager.getInstance().setHandler(handler);
                    // setHandler and setSearchTime are set before shaking so this run reports here
                    // and lasts 30000 ms.
                    ShakeManager.getInstance().setSearchTime(30000L);
                    ShakeManager.getInstance().shaking();
                    break;
                case 2:
                    showScanTimeout();
                    break;
                // Only switches the radar view off; the list and the scanning flag are left as
                // they are.
                case 17:
                    if (searchView != null) {
                        searchView.setSearching(false);
                    }
                    Log.e(TAG, "测试是否显示");
                    break;
                case 18:
                    if (!scanning) return false;
                    String shakeJson = msg.obj.toString();
                    if (!StringUtils.isEmpty(shakeJson)) {
                        try {
                            // JSONObject.getString throws if 'ip' or 'DID' is missing, so such a
                            // message is caught below and skipped.
                            JSONObject jsonObject = new JSONObject(shakeJson);
                            String ip = jsonObject.getString("ip");
                            String did = jsonObject.getString("DID");
                            if (!StringUtils.isEmpty(did)) {
                                Log.e(TAG, "search DID=" + did + ",ip=" + ip);
                                addDevice(did, ip);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    break;

            }

            return false;
        }
    });

    /**
     * Assigns wifiManager before the Wi-Fi check, and onOperate reads that field later. If Wi-Fi
     * is off, the method stops the radar, shows a toast and returns.
     */
    private void startSearch() {
        wifiManager = (WifiManager) getApplicationContext().getSystemService(
                Context.WIFI_SERVICE);
        if (!wifiManager.isWifiEnabled()) {
            searchView.setSearching(false);
            Toast.makeShort(this,
                    getString(R.string.wifi_not_connected));
            return;
        }
        // Called to hold the multicast lock during the search; the returned address is not kept.
        getBroadcastAddress();
        // Called from onCreate on the UI thread, so the message is queued and the flag is set
        // before handler processes message 1 or any result.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                handler.sendEmptyMessage(1);
                scanning = true;
            }
        });
    }

    private void releaseSoundPool() {
        if (soundPool != null) {
            soundPool.stop(soundIdOne);
            soundPool.stop(soundIdTwo);
            soundPool.release();
        }
    }


    /**
     * 展示监测超时页面.
     */
    private void showScanTimeout() {
        // The listener reads the dialog field, which is assigned as soon as showAlertDialog
        // returns.
        dialog = DialogUtils.showAlertDialog(this, getString(R.string.alert_info), getString(R.string.scan_time_out), true, new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                dialog.dismiss();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Either code being 1 is enough. With exactly one device listed the screen closes.
        // Otherwise both collections are cleared and startSearch runs again, which sets scanning
        // back to true.
        if (requestCode == 1 || resultCode == 1) {
            if (devices.size() == 1) {
                finish();
                return;
            }
            devices.clear();
            deviceIpMap.clear();
            adapter.updateData(devices);
            startSearch();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_lan_scan);
        activity = this;
        initTitleView();
        tv_page_title.setText(getString(R.string.lan_scan_device));
        initViews();
        startSearch();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ShakeManager.getInstance().stopShaking();
        if (multicastLock != null && multicastLock.isHeld())
            multicastLock.release();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {
        if (DialogUtils.isFastClick()) return;
        DeviceVO vo = devices.get(position);

        // Posted to handler, so the flag change and the stop run on its looper after any messages
        // already queued there.
        handler.post(new Runnable() {
            @Override
            public void run() {
                scanning = false;
                ShakeManager.getInstance().stopShaking();
            }
        });
        Intent intent = new Intent(this, DeviceAddActivity.class);
        intent.putExtra("DID", vo.getDid());
        intent.putExtra("name", vo.getName());
        intent.putExtra("lan", 1);
        // Request code 1 is the one onActivityResult checks for.
        startActivityForResult(intent, 1);
        Log.i(TAG, "itemClick");
    }

    @Override
    public void onOperate(boolean isSearching) {
        if (!wifiManager.isWifiEnabled()) {
            searchView.setSearching(false);
            Toast.makeShort(this, getString(R.string.wifi_not_connected));
            return;
        }
        searchView.setSearching(isSearching);
        if (!isSearching) {
            ShakeManager.getInstance().stopShaking();
        } else {
            handler.sendEmptyMessage(1);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (scanTimer != null) {
            scanTimer.cancel();
        }
        if (cutTimer != null) {
            cutTimer.cancel();
        }
        releaseSoundPool();
    }
}
