/*
 * Waits up to two minutes for a device to report that it is online, then fetches its network
 * configuration and WiFi info and passes everything to the WiFi setup screen. onCreate reads the
 * setup data from the launching intent, registers the broadcast receiver, creates a main-thread
 * handler and starts a background thread. Once per second, that thread asks DevicesManage for the
 * device status and refreshes the on-screen countdown. Results arrive as broadcasts in a fixed
 * chain: a status of 1 stops polling and requests the net config, the net-config reply requests
 * WiFi info for each wireless interface, and the WiFi-info reply opens DeviceAddWiFiActivity. The
 * polling flag and the countdown are shared between the receiver, the thread and onDestroy.
 */
package com.welteren.cay.activity;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.welteren.cay.entity.DeviceVO;
import com.welteren.cay.util.DialogUtils;
import com.welteren.gcd10000.core.entity.APListVO;
import com.welteren.gcd10000.core.entity.NetworkVO;
import com.welteren.gcd10000.core.global.DevicesManage;
import com.velleno.vstream.R;

import java.util.ArrayList;

public class DeviceAPConnectActivity extends BaseActivity implements View.OnClickListener {
    private final static String logTag = DeviceAPConnectActivity.class.getSimpleName();
    // value of Context.RECEIVER_NOT_EXPORTED, available from API level 33
    private final static int RECEIVER_NOT_EXPORTED = 0x4;
    /**
     * SDK level from which the receiver is registered with the not-exported flag instead of a
     * permission string.
     */
    private final static int API_RECEIVER_EXPORT_FLAGS = 33;
    private Context context;
    private String lanSsid;
    private String apMac;
    private String randomKey;
    private String deviceId;

    private String ssid;
    private DeviceVO deviceInfo;
    private TextView timeView;

    private Handler handler;

    /**
     * Cleared in onDestroy before unregistering, so the receiver is unregistered at most once.
     */
    private boolean receiverRegistered = true;
    /**
     * Lets openAddWiFi start the next screen only once, even if several WiFi-info replies arrive.
     */
    private boolean launched = true;
    /**
     * Loop condition for the polling thread; an online status or onDestroy sets it false so the
     * thread exits at its next check.
     */
    private boolean polling = true;
    /**
     * Seconds left, starting at 120; the polling thread decrements it once per pass, and the
     * receiver forces it to 0 when the device comes online.
     */
    private int countdown = 2 * 60;
    private ProgressDialog progressDialog;
    private boolean progressShowing = false;

    private ArrayList<APListVO> apList = new ArrayList<APListVO>();

    @SuppressLint("SimpleDateFormat")
    BroadcastReceiver statusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.welteren.gcd10000.GET_DEVICES_STATE".equals(action)) {
                intent.getStringExtra("DID");
                int status = intent.getIntExtra("status", 0);
                if (1 == status) {
                    // device is online: stop polling and read its network config
                    polling = false;
                    countdown = 0;
                    DevicesManage.getInstance().getNetcfg(deviceId);
                }
            } else if ("com.welteren.gcd10000.RET_GET_NETCFG".equals(action)) {
                // The dialog is dismissed only when progressShowing is set, and the flag is
                // cleared first so it is not dismissed twice.
                if (progressShowing) {
                    progressShowing = false;
                    progressDialog.dismiss();
                }
                String result = intent.getStringExtra("result");
                // Any result other than "ok", including null, is shown as the error text and ends
                // the chain here.
                if (!"ok".equals(result)) {
                    DialogUtils.showError(context, result);
                } else {
                    ArrayList<NetworkVO> networks = (ArrayList<NetworkVO>) intent.getSerializableExtra("network");
                    // Every interface of type "wireless" triggers a WiFi-info request; with
                    // several of them, apMac ends up holding the last one's MAC.
                    for (NetworkVO networkVO : networks) {
                        if ("wireless".equals(networkVO.getType())) {
                            apMac = networkVO.getMac();
                            DevicesManage.getInstance().getWifiInfo(deviceId, apMac);
                        }
                    }
                }
            } else if ("com.welteren.gcd10000.RET_GET_WIFI_INFO".equals(action)) {
                String result = intent.getStringExtra("result");
                if (!"ok".equals(result)) {
                    DialogUtils.showError(context, result);
                } else {
                    // The random key and ssid from the reply overwrite the values read from the
                    // launching intent before they are forwarded.
                    randomKey = intent.getStringExtra("random");
                    ssid = intent.getStringExtra("ssid");
                    openAddWiFi();
                }
            }
        }
    };

    private void openAddWiFi() {
        if (!launched) {
            return;
        }
        launched = false;
        Intent i = new Intent(context, DeviceAddWiFiActivity.class);
        i.putExtra("DID", deviceId);
        i.putExtra("lanSSID", lanSsid);
        i.putExtra("SSID", ssid);
        i.putExtra("deviceVO", deviceInfo);
        i.putExtra("apList", apList);
        i.putExtra("mac", apMac);
        i.putExtra("random", randomKey);
        startActivityForResult(i, 1);
        // Removes this screen from the back stack, so Back from the WiFi setup does not return to
        // the countdown.
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_ap_connect);
        context = this;
        initTitleView();
        initViews();
        initHandler();
    }

    private void initViews() {
        tv_page_title.setText(getString(R.string.ap_wifi_connect));
        timeView = (TextView) findViewById(R.id.tv_time);
        TextView wifiNameView = (TextView) findViewById(R.id.tv_connected);
        // Shows the starting value of 120 before the first tick.
        timeView.setText(String.valueOf(countdown));
        Intent intent = getIntent();
        deviceId = intent.getStringExtra("DID");
        lanSsid = intent.getStringExtra("lanSSID");
        ssid = intent.getStringExtra("SSID");
        apMac = intent.getStringExtra("mac");
        deviceInfo = (DeviceVO) intent.getSerializableExtra("deviceVO");
        apList = (ArrayList<APListVO>) intent.getSerializableExtra("apList");
    }

    private void startPolling() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // countdown-- > 0 tests the old value: starting at 120, the body runs 120 times
                // and shows 119 down to 0, then the loop leaves countdown at -1 if the device
                // never came online; when polling is false the decrement is skipped.
                while (polling && countdown-- > 0) {
                    DevicesManage.getInstance().checkStatus(deviceId);
                    // This runs off the main thread, so the view update goes through the handler;
                    // message 100 only redraws the countdown.
                    handler.sendEmptyMessage(100);
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        Log.e(logTag, e.getMessage(), e);
                    }
                }
            }
        }).start();
    }

    @SuppressLint("NewApi")
    private void initHandler() {
        // Registered before polling starts, so replies to the first checkStatus call can be
        // received.
        registerStatusReceiver();
        // Created in onCreate on the main thread, so handleMessage runs there and may touch
        // timeView.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 100:
                        timeView.setText(String.valueOf(countdown));
                        break;
                }
            }
        };
        // Must come after handler is assigned, since the thread sends to it on its first pass.
        startPolling();
    }

    @Override
    public void onClick(View view) {
        view.getId();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the polling thread at its next loop check.
        polling = false;
        if (receiverRegistered) {
            receiverRegistered = false;
            unregisterReceiver(statusReceiver);
        }
    }

    public void registerStatusReceiver() {
        receiverRegistered = true;
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.welteren.gcd10000.GET_DEVICES_STATE");
        filter.addAction("com.welteren.gcd10000.RET_GET_NETCFG");
        filter.addAction("com.welteren.gcd10000.RET_GET_WIFI_INFO");
        // On API 33 and later, the flag keeps broadcasts from other apps out. Earlier versions
        // instead require senders to hold the package-specific permission named below, and the
        // null scheduler delivers onReceive on the main thread.
        if (Build.VERSION.SDK_INT >= API_RECEIVER_EXPORT_FLAGS) {
            context.registerReceiver(statusReceiver, filter, RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(statusReceiver, filter,
                    context.getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
        }
    }
}
