/*
 * Waits for a device that has just been set up to come online, then reads its wireless MAC and
 * Wi-Fi details and moves to DeviceAddWiFiActivity. initWifiInfo polls the device status once a
 * second on a background thread for up to 120 rounds, while mHandler shows the remaining count.
 * The broadcasts then chain: an online status stops polling and requests the network config, the
 * config reply requests Wi-Fi info for each wireless interface, and the Wi-Fi info reply stores
 * random and the SSID and calls doOperate. Values from the starting Intent are passed on
 * unchanged, except MAC, random and SSID, which the replies update.
 */
package com.velleno.vstream.activity;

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

import com.welteren.gcd10000.core.entity.APListVO;
import com.welteren.gcd10000.core.entity.NetworkVO;
import com.welteren.gcd10000.core.global.DevicesManage;
import com.velleno.vstream.R;
import com.velleno.vstream.entity.DeviceVO;
import com.velleno.vstream.utils.Utils;

import java.util.ArrayList;

/**
 * wifi 连接设置
 */
public class DeviceAPConnectActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = DeviceAPConnectActivity.class.getSimpleName();
    /**
     * Number of one-second polls, so the wait lasts about two minutes; also the first value shown
     * in tv_time.
     */
    private static final int MAX_CONNECTED_COUNT = 120;//最大检测次数
    /**
     * Message code telling mHandler to show the current value of connectedCount.
     */
    private static final int VIEW_CONNECT_TIME = 0x064;
    private Context context;
    private Handler mHandler;
    private TextView tv_connected;
    private String MAC;
    private String random;
    private String selectSSID;
    private String DID;
    private String lanSSID;//正常局域网ssid
    private TextView tv_time;
    private ProgressDialog pd;
    private ArrayList<APListVO> apList = new ArrayList<APListVO>();
    private DeviceVO deviceVO;
    // 是否继续检测设备在线状态
    private boolean isConnceted = true;
    /**
     * Counted down by the polling thread and set to 0 by the receiver once the device is online.
     */
    private int connectedCount = MAX_CONNECTED_COUNT;
    //loading 是否显示
    private boolean progressShow = false;
    /**
     * Starts true and regFilter sets it again; onDestroy clears it so the receiver is unregistered
     * once.
     */
    private boolean isRegFilter = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_ap_connect);
        context = this;
        initTitleView();
        initView();
        setUpView();
    }

    private void initView() {
        tv_page_title.setText(getString(R.string.ap_wifi_connect));
        tv_time = (TextView) findViewById(R.id.tv_time);
        tv_connected = (TextView) findViewById(R.id.tv_connected);
        tv_time.setText(String.valueOf(connectedCount));
        // DeviceAPInfoActivity sends DID, lanSSID, SSID, deviceVO and apList; mac and random are
        // replaced later by the broadcast replies.
        Intent intent = getIntent();
        DID = intent.getStringExtra("DID");
        lanSSID = intent.getStringExtra("lanSSID");
        selectSSID = intent.getStringExtra("SSID");
        MAC = intent.getStringExtra("mac");
        deviceVO = (DeviceVO) intent.getSerializableExtra("deviceVO");
        apList = (ArrayList<APListVO>) intent.getSerializableExtra("apList");
    }

    private void setUpView() {
        // The receiver is registered before polling starts so the first status broadcast cannot
        // arrive unheard.
        regFilter();
        mHandler = new Handler() {
            public void handleMessage(Message msg) {
                // Runs on the main thread and shows the count the polling thread has just
                // decremented.
                if (msg.what == VIEW_CONNECT_TIME) {
                    tv_time.setText(String.valueOf(connectedCount));
                }
            }
        };
        initWifiInfo();
    }

    // 获取wifi信息
    private void initWifiInfo() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Post-decrement means the test sees 120 first and the display starts at 119,
                // giving at most 120 polls that end at 0. Once isConnceted is false the test
                // short-circuits before the decrement, so connectedCount stays at 0.
                while (isConnceted && connectedCount-- > 0) {
                    DevicesManage.getInstance().checkStatus(DID);
                    mHandler.sendEmptyMessage(VIEW_CONNECT_TIME);
                    try {
                        // One second between status requests; an interrupt is only logged and
                        // polling continues.
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        Log.e(TAG, e.getMessage(), e);
                    }
                }
            }
        }).start();
    }

    //避免多次跳转
    private boolean isOpereatCount = true;

    /**
     * 下一步
     */
    private void doOperate() {
        // One Wi-Fi info reply can arrive per wireless interface, so only the first opens the next
        // screen.
        if (!isOpereatCount) {
            return;
        }
        isOpereatCount = false;
        Intent intent = new Intent(context, DeviceAddWiFiActivity.class);
        intent.putExtra("DID", DID);
        intent.putExtra("lanSSID", lanSSID);
        intent.putExtra("SSID", selectSSID);
        intent.putExtra("deviceVO", deviceVO);
        intent.putExtra("apList", apList);
        intent.putExtra("mac", MAC);
        intent.putExtra("random", random);
        // Finishing right after the launch removes this screen from the back stack.
        startActivityForResult(intent, 1);
        finish();
    }


    @Override
    public void onClick(View v) {
        v.getId();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Ends the polling loop after at most one more one-second sleep.
        isConnceted = false;
        if (isRegFilter) {
            isRegFilter = false;
            unregisterReceiver(receiverCallback);
        }
    }

    // 注册广播
    public void regFilter() {
        isRegFilter = true;
        IntentFilter mFilter = new IntentFilter();
        mFilter.addAction("com.welteren.gcd10000.GET_DEVICES_STATE");
        mFilter.addAction("com.welteren.gcd10000.RET_GET_NETCFG");
        mFilter.addAction("com.welteren.gcd10000.RET_GET_WIFI_INFO");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiverCallback, mFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiverCallback, mFilter,
                    getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
        }
    }

    // 接收广播
    BroadcastReceiver receiverCallback = new BroadcastReceiver() {
        @Override
        public void onReceive(Context ctx, Intent intent) {
            String action = intent.getAction();

            if ("com.welteren.gcd10000.GET_DEVICES_STATE".equals(action)) {
                String did = intent.getStringExtra("DID");
                int status = intent.getIntExtra("status", 0);
                // Status 1 means online: polling stops and the network config is requested for
                // DID.
                if (1 == status) {
                    // 在线
                    isConnceted = false;
                    connectedCount = 0;
                    DevicesManage.getInstance().getNetcfg(DID);// 获取Mac
                }
            } else if ("com.welteren.gcd10000.RET_GET_NETCFG".equals(action)) {
                if (progressShow) {
                    progressShow = false;
                    pd.dismiss();
                }
                String result = intent.getStringExtra("result");
                // Any result other than "ok", null included, is shown as an error and the chain
                // stops here.
                if (!"ok".equals(result)) {
                    Utils.errorMessage(ctx, result);
                    return;
                }
                ArrayList<NetworkVO> lanList = (ArrayList<NetworkVO>) intent.getSerializableExtra("network");
                // Every interface typed "wireless" overwrites MAC and sends its own Wi-Fi info
                // request, so the last such interface leaves its MAC in the field.
                for (NetworkVO lan : lanList) {
                    if ("wireless".equals(lan.getType())) {
                        MAC = lan.getMac();
                        DevicesManage.getInstance().getWifiInfo(DID, MAC);// 获取SSID
                    }
                }
            } else if ("com.welteren.gcd10000.RET_GET_WIFI_INFO".equals(action)) {
                String result = intent.getStringExtra("result");
                if (!"ok".equals(result)) {
                    Utils.errorMessage(ctx, result);
                    return;
                }
                // random and the SSID reported by the device are the values doOperate forwards.
                random = intent.getStringExtra("random");

                selectSSID = intent.getStringExtra("ssid");
                // 下一步
                doOperate();
            }
        }
    };
}
