/*
 * Lists nearby device hotspots and joins the one the user picks. On start, a loading timer waits
 * for the phone to be on Wi-Fi. Once it is, a scan is posted to the UI-thread handler, matching
 * SSIDs are stored in scanResults and queued back one message each, and the handler appends them
 * to ssidList, which backs the list adapter. A 10 s timeout ends the search unless a hotspot has
 * been selected by then. Tapping an entry asks for confirmation; a worker thread then adds or
 * enables the Wi-Fi configuration and opens DeviceWifiActivity for a result.
 */
package com.welteren.cay.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import lib.common.base.lang.util.StringUtils;

import com.welteren.cay.adapter.WifiHotspotAdapter;
import com.welteren.cay.util.DialogUtils;
import com.welteren.core.utils.Toast;
import com.welteren.core.utils.WifiAdmin;
import com.velleno.vstream.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class DeviceWifiHotspotActivity extends BaseActivity implements AdapterView.OnItemClickListener, View.OnClickListener
{
    private final static String TAG = DeviceWifiHotspotActivity.class.getSimpleName();  //日志标记
    private Context context;                                                    //上下文对象当前界面
    private WifiAdmin wifiAdmin;                                                //wifi管理
    Timer scanTimer;                                                            //wifi搜索定时器
    private WifiHotspotAdapter adapter;                                         //wifi列表适配器
    private TextView tipView, lineView;                                         //文字提示控件、横线控件
    private ListView listView;                                                  //热点列表控件
    /**
     * Set from the tapped row. Once it is non-empty, the timeout no longer ends the search, and it
     * names the network to configure.
     */
    private String selectedSsid;                                                //选择的热点名称
    /**
     * Looked up in scanResults by the selected SSID. Every listed SSID was put into that map
     * before it was queued for display.
     */
    private ScanResult selectedResult;                                          //选择的热点
    /**
     * Gates message 3: results that arrive while this is false, before Wi-Fi is detected or after
     * the timeout, never reach the list.
     */
    private boolean searching = false;                                          //是否正在扫描热点
    /**
     * Keyed by the SSID exactly as scanned, not upper-cased. An entry is overwritten when the same
     * SSID is seen again, and entries are kept across refreshes.
     */
    private Map<String, ScanResult> scanResults = new HashMap<>();              //扫描热点的结果
    /**
     * Entries are appended in arrival order and are cleared only by the refresh button.
     */
    private List<String> ssidList = new ArrayList<>();                          //显示发现的热点列表
    private ProgressDialog loadingDialog;                                       //等待对话框
    private Timer loadingTimer;                                                 //等待定时器
    Timer timeoutTimer;                                                         //搜索超时定时器
    /**
     * Set each time the loading dialog is shown and never reset in this class, so it stays true
     * once any loading pass has started.
     */
    private boolean loadingStarted = false;                                     //是否开始显示等待对话框
    /**
     * 0 means the first timer tick has not run yet; that tick records the reference time for the 8
     * s limit.
     */
    private long loadingStartTime = 0l;                                         //显示等待对话框的时间
    AlertDialog warningDialog;                                                  //警告对话框
    /**
     * 消息处理器
     */
    private Handler handler = new Handler(new Handler.Callback()
    {
        @Override
        public boolean handleMessage(Message msg)
        {
            // Message codes: 1 runs scanWifi, 2 ends the search, and 3 carries one matching SSID
            // in obj. The handler is built as a field, so it binds to the thread creating the
            // activity, and all three cases run on the UI thread.
            switch (msg.what)
            {
                case 1:
                    scanWifi();
                    break;
                case 2:
                    onScanFinished();
                    break;
                case 3:
                    if (searching && !StringUtils.isEmpty(msg.obj))
                    {
                        // The first accepted result hides the tip text and divider so the list
                        // stands alone.
                        hideResultViews();
                        String ssid = msg.obj.toString();
                        ssidList.add(ssid);
                        adapter.updateList(ssidList);
                        Log.i(TAG, "search-result:" + ssid);
                    }
                    break;
            }
            // Returning false lets the Handler's own handleMessage run afterwards as well.
            return false;
        }
    });

    /**
     * 扫描wifi热点
     */
    @SuppressLint("DefaultLocale")
    public void scanWifi()
    {
        try
        {
            wifiAdmin.startScan();
            List<ScanResult> listResult = wifiAdmin.getWifiList();
            for (ScanResult result : listResult)
            {
                if (StringUtils.isEmpty(result))
                    continue;
                String key = result.SSID;
                // The test runs on the upper-cased SSID, so matching ignores case. The
                // original-case SSID is kept as both the map key and the displayed name.
                if (!DialogUtils.isDeviceHotspot(key.toUpperCase()))
                    continue;
                scanResults.put(key, result);
                // Each match goes through the handler instead of touching ssidList here, so every
                // addition passes the searching check of message 3.
                Message message = new Message();
                message.what = 3;
                message.obj = key;
                handler.sendMessage(message);
            }
        }
        catch (Exception ex)
        {
            // A failure ends this scan pass with only a log entry. Matches already queued still
            // reach the list.
            Log.e(TAG, "scanWifi failed", ex);
        }
    }

    /**
     * 启动搜索功能
     */
    public void startScanning()
    {
        // The 10 s timeout starts before the scan is queued, so it counts from the tick that found
        // Wi-Fi.
        startTimeoutTimer();
        // The thread only posts message 1; scanWifi itself runs on the handler's thread.
        Thread th = new Thread()
        {
            @Override
            public void run()
            {
                Message message = new Message();
                message.what = 1;
                handler.sendMessage(message);
            }
        };
        th.start();
    }

    /**
     * 检测手机是否有连接wifi
     */
    public static boolean isWifiConnected(Context context)
    {
        // Only the Wi-Fi network type is examined, so true means the phone is connected over
        // Wi-Fi, not merely online.
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if (networkInfo.isConnected())
        {
            return true;
        }
        return false;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_wifi_hotspot);
        context = this;
        initTitleView();
        tv_page_title.setText(getString(R.string.wifi_hotspot_search));
        modifyRightImage(R.drawable.tab_refresh_press);
        right_operate.setVisibility(View.VISIBLE);
        right_operate.setOnClickListener(this);
        findViews();
        // Must follow findViews, because it uses listView and the tip views.
        setupScan();
    }

    private void findViews()
    {
        tipView = (TextView) findViewById(R.id.tv_wifi_hotspot);
        listView = (ListView) findViewById(R.id.lv_wifi_hotspot);
        lineView = (TextView) findViewById(R.id.tv_wifi_hotspot_line);
        listView.setOnItemClickListener(this);
    }

    /**
     * 设置扫描wifi热点
     */
    private void setupScan()
    {
        wifiAdmin = new WifiAdmin(context);
        wifiAdmin.startScan();
        showResultViews();
        // The adapter is given ssidList itself; later code changes that list and then calls
        // updateList.
        adapter = new WifiHotspotAdapter(this, ssidList);
        listView.setAdapter(adapter);
        startLoadingTimer();
    }

    /**
     * 开启加载对话框
     */
    private void startLoadingTimer()
    {
        // The dialog is shown again on every call, including each refresh.
        loadingDialog = DialogUtils.showLoadingDialog(context, getString(R.string.loading));
        loadingStarted = true;
        // Stops an earlier loading timer so a refresh does not leave two of them polling.
        if (loadingTimer != null) loadingTimer.cancel();
        loadingTimer = new Timer("delay_loading_timer");
        // The first tick comes 2 s after scheduling, then one every second. For example, the first
        // tick sets loadingStartTime; the give-up branch needs more than 8000 ms since then, so it
        // first fires about 9 s later, roughly 11 s after scheduling.
        loadingTimer.schedule(new TimerTask()
        {
            @Override
            public void run()
            {
                long now = System.currentTimeMillis();
                // The give-up check below is skipped after any refresh, because refreshRequested
                // is never set back to false. The timer then polls until Wi-Fi appears or the
                // activity is destroyed.
                if (loadingStartTime == 0l) loadingStartTime = now;
                //超过 等待时间 提示手机没有连接wifi
                if (!refreshRequested && (now - loadingStartTime > 8000L))
                {
                    loadingDialog.dismiss();
                    loadingTimer.cancel();
                    loadingStartTime = 0;
                    Toast.makeShort(context, getString(R.string.wifi_not_connect));
                }
                //判断是否已连接wifi
                if (isWifiConnected(context) && loadingStarted)
                {
                    // Both branches can run in one tick. After the give-up branch, the Wi-Fi check
                    // still runs, and if the phone is connected the scan starts anyway.
                    loadingDialog.dismiss();
                    loadingTimer.cancel();
                    // searching becomes true only after startScanning returns; results queued by
                    // scanWifi are accepted only once it is set.
                    startScanning();
                    searching = true;
                }
            }
        }, 2000, 1000);
    }

    /**
     * 显示提示视图
     */
    private void showResultViews()
    {
        tipView.setVisibility(View.VISIBLE);
        lineView.setVisibility(View.VISIBLE);
    }

    //隐藏视图
    private void hideResultViews()
    {
        tipView.setVisibility(View.GONE);
        lineView.setVisibility(View.GONE);
    }

    //扫描结束
    private void onScanFinished()
    {
        // Reached from the timeout. Clearing searching makes any later message-3 results be
        // ignored.
        searching = false;
        cancelTimers();
        // If at least one hotspot was found, the list stays as it is and no tip is shown.
        if (ssidList.size() > 0)
            return;
        showResultViews();
        tipView.setText(getString(R.string.wifi_hotspot_not_exsit));
    }

    //取消定时器
    private void cancelTimers()
    {
        if (scanTimer != null) scanTimer.cancel();
        if (timeoutTimer != null) timeoutTimer.cancel();
    }

    /**
     * 弹出警告对话框，确认后连接选择的热点
     */
    private void showConfirmDialog()
    {
        if (selectedSsid == null)
        {
            Toast.makeShort(this, R.string.wifi_hotspot_not_exsit);
        }
        else
        {
            // The alert cannot be cancelled. Only the OK button starts the connection, and a press
            // caught by the fast-click guard leaves the dialog open.
            warningDialog = DialogUtils.showAlertDialog(this,
                    getString(R.string.alert_info), getString(R.string.wifi_modify_net_warning), false, new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View view)
                        {
                            if (DialogUtils.isFastClick())
                                return;
                            if (view.getId() == R.id.btn_ok)
                                connectToSelectedHotspot();
                            warningDialog.dismiss();
                        }
                    });
        }
    }

    /**
     * 连接选择的wifi热点
     */
    private void connectToSelectedHotspot()
    {
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                WifiConfiguration configuration = wifiAdmin.isExsits(selectedSsid);
                if (configuration != null)
                {
                    // Bit 0 of allowedKeyManagement is KeyMgmt.NONE, so true means the saved
                    // network is open. It is then simply enabled, with the other networks
                    // disabled.
                    boolean isOpenNet = configuration.allowedKeyManagement.get(0);
                    if (isOpenNet)
                    {
                        wifiAdmin.getWifiManager().enableNetwork(configuration.networkId, true);
                    }
                    else
                    {
                        // A secured saved network is removed and recreated with an empty password
                        // and the encryption type read from the scan result.
                        wifiAdmin.getWifiManager().disableNetwork(configuration.networkId);
                        wifiAdmin.getWifiManager().removeNetwork(configuration.networkId);
                        int type = wifiAdmin.getEncryptionMethod(selectedResult);
                        configuration = wifiAdmin.createWifiInfo(selectedSsid, "", type);
                        wifiAdmin.addNetwork(configuration);
                    }
                }
                else
                {
                    // With no saved configuration, one is created the same way as for a secured
                    // network.
                    int encryptionMethod = wifiAdmin.getEncryptionMethod(selectedResult);
                    configuration = wifiAdmin.createWifiInfo(selectedSsid, "", encryptionMethod);
                    wifiAdmin.addNetwork(configuration);
                }
                // Runs on every path, so the changed network list is saved before reconnecting.
                wifiAdmin.getWifiManager().saveConfiguration();
                wifiAdmin.getWifiManager().reconnect();
                Intent intent = new Intent(context, DeviceWifiActivity.class);
                // Upper-cased as before, so the MAC that DeviceWifiActivity derives from it and
                // sends to the device is unchanged; only the wifi config uses the real SSID.
                intent.putExtra("searchResult", selectedSsid.toUpperCase());
                // Request code 1; the outcome arrives in onActivityResult.
                startActivityForResult(intent, 1);
            }
        }).start();
    }

    private long lastRefreshTime = 0;
    private boolean refreshRequested = false;

    @Override
    public void onClick(View view)
    {
        if (DialogUtils.isFastClick())
            return;
        switch (view.getId())
        {
            case R.id.right_operate:
                // A refresh within 5000 ms of the last accepted one is ignored, on top of the
                // fast-click guard.
                if (System.currentTimeMillis() - lastRefreshTime < 5000L)
                    return;
                refreshRequested = true;
                tipView.setText(getString(R.string.wifi_searching));
                // Only the displayed list is cleared; scanResults keeps earlier entries, which are
                // overwritten if seen again.
                ssidList.clear();
                adapter.updateList(ssidList);
                showResultViews();
                // Restarts the wait for Wi-Fi. Because refreshRequested is now true, that wait has
                // no 8 s give-up.
                startLoadingTimer();
                lastRefreshTime = System.currentTimeMillis();
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        //收到有效结果时打开返回的界面并关闭当前界面
        if (resultCode == 1 && intent != null)
        {
            // The returned intent is launched as it is, so the activity that sent the result
            // decides the next screen.
            startActivity(intent);
            finish();
            return;
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        if (DialogUtils.isFastClick())
            return;
        // Setting selectedSsid also keeps the pending timeout from ending the search.
        selectedSsid = ssidList.get(position);
        selectedResult = scanResults.get(selectedSsid);
        showConfirmDialog();
    }

    @Override
    public void onStop()
    {
        super.onStop();
        // Only the scan and timeout timers stop here; the loading timer keeps running until
        // onDestroy.
        cancelTimers();
    }

    @Override
    public void onDestroy()
    {
        if (loadingTimer != null) loadingTimer.cancel();
        super.onDestroy();
    }

    /**
     * 开启超时定时器，超时仍未选择热点则结束搜索
     */
    public void startTimeoutTimer()
    {
        timeoutTimer = new Timer();
        TimerTask task = new TimerTask()
        {
            @Override
            public void run()
            {
                // Runs once, 10 s after scheduling. If a hotspot has been chosen by then, the
                // search is left running.
                if (StringUtils.isEmpty(selectedSsid))
                {
                    Message message = new Message();
                    message.what = 2;
                    handler.sendMessage(message);
                }
            }
        };
        timeoutTimer.schedule(task, 10000L);
    }
}
