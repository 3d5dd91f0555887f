/*
 * Searches the local Wi-Fi network for devices and lists those not yet in the shared device list,
 * so one can be opened in the add screen. setUpView checks Wi-Fi, takes a multicast lock and posts
 * RADARDING_START to mHandler, which gives itself to ShakeManager and starts a 30-second search.
 * mHandler parses message 18 as JSON with ip and DID fields and passes it through scanResultData
 * into the list and adapter; message 17 stops the radar view. Tapping a row stops the search and
 * opens DeviceAddActivity with lan=1. On return the screen closes if one device was listed;
 * otherwise it clears the list and searches again.
 */
package com.velleno.vstream.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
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

import com.welteren.core.utils.Toast;
import com.welteren.gcd10000.core.shake.ShakeManager;
import com.lingdian.common.tools.util.Tools;
import com.velleno.vstream.R;
import com.velleno.vstream.adapter.LanScanAdapter;
import com.velleno.vstream.entity.DeviceVO;
import com.velleno.vstream.global.FList;
import com.velleno.vstream.global.NpcCommon;
import com.velleno.vstream.scan.radar.SearchDevicesView;
import com.velleno.vstream.utils.Utils;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

/**
 * 设备局域网搜索
 * do局域网搜索（摇一摇获取DID、IP）
 */
public class DeviceLANScanActivity extends BaseActivity implements AdapterView.OnItemClickListener, SearchDevicesView.ISearchListener {

    private static final String TAG = DeviceLANScanActivity.class.getSimpleName();
    private Activity context;

    private LanScanAdapter lanScanAdapter;
    private ListView lv_lan_scan;
    private SearchDevicesView sdv_lan_scan;
    /**
     * Maps DID to IP for devices already listed in this search. scanResultData drops any DID found
     * here, and onActivityResult clears the map together with list.
     */
    private Map<String, String> deviceMap = new HashMap<>();
    private List<DeviceVO> list = new ArrayList<>(); // 扫描到设备列表
    private WifiManager manager;
    /**
     * Gates result handling: message 18 is ignored while this is false. setUpView sets it after
     * posting the start message, and a row tap clears it.
     */
    private boolean isRadaring = false; // 是否在搜索
    InetAddress host;
    WifiManager.MulticastLock multicastLock;
    Timer mTimer;
    Timer timeOutTimer;
    AlertDialog dialog;

    /**
     * These codes are for mmmHandler. mHandler uses RADARDING_START (1) and TIMEOUT_SHOWDIALOG (2)
     * with the same values, and each pair is only sent to its own handler in this class.
     */
    private static final int SEARCH_OUT_VOICE = 2;
    private static final int RADER_SCAN_VOICE = 1;
    private SoundPool poolRadar;
    private int radarVoiceId;
    private int deviceVoiceId;
    private static final int RADARDING_START = 1;
    private int deviceViewNum = 8;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_lan_scan);

        context = this;
        initTitleView();
        tv_page_title.setText(getString(R.string.lan_scan_device));

        initView();

        // 局域网扫描设备
        setUpView();
    }

    private void initView() {

        lv_lan_scan = findViewById(R.id.lv_lan_scan);
        sdv_lan_scan = findViewById(R.id.sdv_lan_scan);
        sdv_lan_scan.setWillNotDraw(false);
        sdv_lan_scan.setSearching(true);
        sdv_lan_scan.setSearchListener(this);
        lv_lan_scan.setOnItemClickListener(this);
        // The adapter is built on list itself, and scanResultData adds to that same object before
        // calling update.
        lanScanAdapter = new LanScanAdapter(this, list);
        lv_lan_scan.setAdapter(lanScanAdapter);
    }

    private void setUpView() {
        manager = (WifiManager) getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE);
        // With Wi-Fi off, the radar animation stops and a toast appears, and no lock is taken and
        // no search is started. onOperate repeats this check on each toggle.
        if (!manager.isWifiEnabled()) {
            sdv_lan_scan.setSearching(false);
            Toast.makeShort(this, getString(R.string.wifi_not_connected));
            return;
        }

        host = allowMulticast();
        // setUpView is called from onCreate and onActivityResult on the main thread, so
        // runOnUiThread runs this block at once.
        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mHandler.sendEmptyMessage(RADARDING_START);
                isRadaring = true;
            }
        });
    }

    protected void initVoice() {
        // Creates a pool of nine streams (deviceViewNum + 1) on the music stream. The load
        // listener fires once per finished load, and each call posts RADER_SCAN_VOICE, which plays
        // sample ID 1 in an endless loop (loop -1). SEARCH_OUT_VOICE plays sample ID 2 once.
        poolRadar = new SoundPool(deviceViewNum + 1, AudioManager.STREAM_MUSIC, 5);
        poolRadar
                .setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {

                    public void onLoadComplete(SoundPool sPool, int sampleId,
                                               int status) {
                        mmmHandler
                                .sendEmptyMessage(RADER_SCAN_VOICE);
                    }

                });

        radarVoiceId = poolRadar.load(this, R.raw.device_search, 1);
        deviceVoiceId = poolRadar.load(this, R.raw.search_result, 3);
    }

    private Handler mmmHandler = new Handler(new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case RADER_SCAN_VOICE:
                    poolRadar.play(1, 1, 1, 0, -1, 1);
                    break;
                case SEARCH_OUT_VOICE:
                    poolRadar.play(2, 1, 1, 0, 0, 1);
                    break;
                default:
                    break;
            }
            return false;
        }
    });

    private Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case RADARDING_START:
                    // ShakeManager gets mHandler before shaking() starts the search, with a search
                    // time of 1000 * 30 = 30000 ms.
                    ShakeManager.getInstance().setHandler(mHandler);
                    ShakeManager.getInstance().setSearchTime(1000 * 30);
                    ShakeManager.getInstance().shaking();
                    break;
                case TIMEOUT_SHOWDIALOG:
                    viewDialog();
                    break;
                case 17:
                    if (null != sdv_lan_scan) {
                        sdv_lan_scan.setSearching(false);
                    }
                    Log.e(TAG, "测试是否显示");
                    break;
                case 18:
                    // A result is parsed only while isRadaring is true. getString throws when ip
                    // or DID is missing, and the catch drops that message, as it does any text
                    // that is not JSON.
                    if (isRadaring) {
                        String scanResult = msg.obj.toString();
                        if (!Tools.isEmpty(scanResult)) {
                            try {
                                JSONObject jsonObject = new JSONObject(scanResult);
                                String ip = jsonObject.getString("ip");
                                String did = jsonObject.getString("DID");
                                if (!Tools.isEmpty(did)) {
                                    Log.e(TAG, "search DID=" + did + ",ip=" + ip);
                                    scanResultData(did, ip);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    break;
                default:
                    break;
            }
            return false;
        }
    });

    private static final int TIMEOUT_SHOWDIALOG = 2;

    @Override
    public void onStop() {
        super.onStop();
        if (mTimer != null) {
            mTimer.cancel();
        }
        if (timeOutTimer != null) {
            timeOutTimer.cancel();
        }
        stopRadarVideo();
    }

    private void stopRadarVideo() {
        if (poolRadar != null) {
            poolRadar.stop(radarVoiceId);
            poolRadar.stop(deviceVoiceId);
            poolRadar.release();
        }
    }

    /**
     * Arms the 60-second timeout, then posts the start message from a new thread. sendEmptyMessage
     * delivers it on mHandler's looper, the main thread.
     */
    public void startTimaOut() {
        excuteTimeOutTimer();
        new Thread() {
            @Override
            public void run() {
                mHandler.sendEmptyMessage(RADARDING_START);
            }
        }.start();
    }

    public void excuteTimeOutTimer() {
        timeOutTimer = new Timer();
        // Fires once after 60 * 1000 ms on the Timer thread. It shows the timeout dialog through
        // mHandler only if nothing has been listed by then.
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                if (list.size() <= 0) {
                    mHandler.sendEmptyMessage(TIMEOUT_SHOWDIALOG);
                }
            }
        };
        timeOutTimer.schedule(task, 60 * 1000);
    }

    public void excuteTimer() {
        mTimer = new Timer();
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                mHandler.sendEmptyMessage(RADARDING_START);
            }
        };
        // Reposts the start message after 4 seconds and then every 5 seconds, until onStop cancels
        // mTimer.
        mTimer.schedule(task, 4000, 5000);
    }

    /**
     * Drops a result whose DID length is not 19, 17, 10 or 9, a DID already in the shared device
     * list, and a DID already listed in this search. Only the first reply per DID is kept, with
     * its IP.
     */
    private void scanResultData(String did, String ip) {

        // 非法ID不能添加
        if (did.length() != 19 && did.length() != 17 && did.length() != 10 && did.length() != 9)
            return;
        // 判断ID是否已存在
        if (FList.getInstance().isLocalDevice(did)) {
            return;
        }
        if (deviceMap.containsKey(did)) {
            return;
        }
        deviceMap.put(did, ip);
        list.add(new DeviceVO(NpcCommon.getUserID(context), did, ip, null));
        Log.i(TAG, "search-result:ip=" + ip + ",DID=" + did);
        lanScanAdapter.update(list);
    }

    private void viewDialog() {
        dialog = Utils.dialog(this, getString(R.string.alert_info), getString(R.string.scan_time_out), true, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

    private InetAddress allowMulticast() {
        WifiManager wifiManager = (WifiManager) getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE);
        // The lock is created once and reused. Because it is not reference counted, the single
        // release in onDestroy undoes the repeated acquire calls from each setUpView.
        if (null == multicastLock) { // 不为空即重用
            multicastLock = wifiManager.createMulticastLock("multicast.test");
            multicastLock.setReferenceCounted(false);
        }
        DhcpInfo dhcpinfo = wifiManager.getDhcpInfo();
        int netAddress = (dhcpinfo.ipAddress & dhcpinfo.netmask)
                | ~dhcpinfo.netmask;
        byte[] quads = new byte[4];
        for (int k = 0; k < 4; k++)
            quads[k] = (byte) ((netAddress >> k * 8) & 0xFF);
        multicastLock.acquire();
        try {
            return InetAddress.getByAddress(quads);
        } catch (UnknownHostException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {
        if (Utils.isFastDoubleClick())
            return;
        DeviceVO deviceVO = list.get(position);
        // The stop is posted to mHandler, so it runs after this click returns. From then on,
        // message 18 is ignored.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                isRadaring = false;
                ShakeManager.getInstance().stopShaking();
            }
        });
        Intent intent = new Intent(this, DeviceAddActivity.class);
        intent.putExtra("DID", deviceVO.getDid());
        intent.putExtra("name", deviceVO.getName());
        intent.putExtra("lan", 1);
        startActivityForResult(intent, 1);
        Log.i(TAG, "itemClick");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any return to request 1 matches, whatever the result code. With exactly one device
        // listed the screen closes. Otherwise the list, the DID map and the adapter are emptied,
        // and setUpView checks Wi-Fi again and starts a new search.
        if (requestCode == 1 || resultCode == 1) {
            if (list.size() == 1) {
                finish();
                return;
            }
            list.clear();
            deviceMap.clear();
            lanScanAdapter.update(list);
            setUpView();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ShakeManager.getInstance().stopShaking();
        if (multicastLock != null && multicastLock.isHeld()) {
            multicastLock.release();
        }
    }

    @Override
    public void onOperate(boolean isSearching) {
        // Runs as the radar view's listener with its new state. After the Wi-Fi check, the view
        // takes that state, and the search is stopped or restarted through RADARDING_START to
        // match.
        if (!manager.isWifiEnabled()) {
            sdv_lan_scan.setSearching(false);
            Toast.makeShort(this, getString(R.string.wifi_not_connected));
            return;
        }
        sdv_lan_scan.setSearching(isSearching);
        if (!isSearching) {
            ShakeManager.getInstance().stopShaking();
        } else {
            mHandler.sendEmptyMessage(RADARDING_START);
        }
    }
}
