/*
 * Checks whether the phone is on a device's access-point Wi-Fi and, once it is, takes the device
 * DID from that network's name and opens DeviceAPConnectActivity. On start it asks for location
 * permission if needed. readSSID then shows the current network, and initWifiInfo builds the list
 * of nearby non-device networks that is passed on as apList. When the phone is not on a device
 * network, the button opens Wi-Fi settings, and the return through request code 3000 checks the
 * connection again. Granting location permission opens location settings, and the return through
 * code 1000 reruns readSSID.
 */
package com.velleno.vstream.activity;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;

import com.welteren.core.utils.Toast;
import com.welteren.core.utils.WifiAdmin;
import com.welteren.gcd10000.core.entity.APListVO;
import com.lingdian.common.tools.util.Tools;
import com.velleno.vstream.R;
import com.velleno.vstream.entity.DeviceVO;
import com.velleno.vstream.global.NpcCommon;
import com.velleno.vstream.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class DeviceAPInfoActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = "DeviceAPInfoActivity";
    /**
     * Request code for the location permission prompt, matched in onRequestPermissionsResult.
     */
    private static final int GET_LOCATION_INFO = 1010;
    private Context context;
    private TextView tv_connected;
    private ImageView iv_jinggao;
    private Button btn_setup;
    private DeviceVO vo;
    private String DID;
    private String lanSSID;//局域网ssid
    private String selectedSSID;//ap wifi设备ssid
    private ProgressDialog pd;
    private ArrayList<APListVO> wifiList = new ArrayList<APListVO>();
    private WifiInfo wifiInfo;
    private List<ScanResult> results;//wifi列表
    private WifiAdmin wifiAdmin;
    // 扫到指定AP后连接
    private boolean isConnceted = false;//是否是ap wifi 连接

    //是否显示loading
    private boolean progressShow = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_device_ap);

        context = this;

        initTitleView();

        initView();

        initData();
    }

    /**
     * 初始化view
     */
    private void initView() {
        tv_page_title.setText(getString(R.string.ap_wifi_connect));
        // 实例化控件
        tv_connected = (TextView) findViewById(R.id.tv_connected);
        iv_jinggao = (ImageView) findViewById(R.id.iv_jinggao);
        btn_setup = (Button) findViewById(R.id.btn_setup);
        btn_setup.setText(context.getString(R.string.ap_wifi_setup));
        btn_setup.setOnClickListener(this);
    }

    /**
     * 获取当前路由器SSID
     */
    private void initData() {
        // 当系统版本在23以上时，需要获取位置权限才能获取路由器SSID
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int hasCoarseLocationPermission = checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION);
            int hasFineLocationPermission = checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION);
            if (hasCoarseLocationPermission != PackageManager.PERMISSION_GRANTED ||
                    hasFineLocationPermission != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(
                        new String[]{
                                Manifest.permission.ACCESS_COARSE_LOCATION,
                                Manifest.permission.ACCESS_FINE_LOCATION
                        },
                        GET_LOCATION_INFO
                );
                // If we should show rationale for permission(if user denied permission
                // but not check the checkbox `never show this again`)
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
                    Toast.makeShort(this, "Should show request permission rationale");
                }
            }
        }
        // Runs without waiting for the permission answer; if permission is granted later, the user
        // is sent to location settings and readSSID runs again on return.
        readSSID();
    }

    /**
     * Reads the current SSID and the nearby networks. It asks for no permission, so the return
     * from location settings can call it without starting the request again.
     */
    private void readSSID() {
        //获取当前就绪路由器ssid
        wifiAdmin = new WifiAdmin(context);
        wifiInfo = wifiAdmin.getWifiInfo();
        String ssid = wifiInfo.getSSID();
        //记录路由器
        lanSSID = ssid.replaceAll("\"", "");
        // The SSID without quotes is kept as lanSSID; a name accepted by Utils.isAPDevice means
        // the phone is on a device network, which enables the next step and relabels the button.
        if (Utils.isAPDevice(ssid)) {
            // 已连接AP设备
            selectedSSID = ssid.replaceAll("\"", "");
            isConnceted = true;
            tv_connected.setText(context.getString(R.string.wifi_name) + " " + selectedSSID);
            iv_jinggao.setImageDrawable(context.getResources().getDrawable(R.drawable.jinggao_sel));
            btn_setup.setText(context.getString(R.string.next));
        } else {
            //当前连接的不是AP设备，显示当前网络名称
            if (lanSSID != null && lanSSID.length() > 0) {
                // On any other network its name is shown, or a not-connected message and the other
                // icon when the name is empty.
                tv_connected.setText(lanSSID);
            } else {
                tv_connected.setText(context.getString(R.string.ap_wifi_not_connceted));
                iv_jinggao.setImageDrawable(context.getResources().getDrawable(R.drawable.jinggao));
            }
        }
        //获取周边WiFi列表
        initWifiInfo();

    }

    // 获取wifi信息
    private void initWifiInfo() {
        // Posted to a new Handler, so the scan reading runs later on the main thread instead of
        // inside readSSID.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                //获取扫描结果
                wifiAdmin.startScan();
                //关闭loading
                if (progressShow) {
                    progressShow = false;
                    pd.dismiss();
                }
                // The list is cleared before the state check, so when checkState is not 3 an empty
                // apList is passed on.
                wifiList.clear();
                results = wifiAdmin.getWifiList();

                if (wifiAdmin.checkState() != 3) {
                    Toast.makeShort(context, context.getString(R.string.wifi_not_connect));
                    return;
                }
                wifiInfo = wifiAdmin.getWifiInfo();
                // lanSSID is reset here to the current network name without quotes, overwriting
                // the value from readSSID.
                lanSSID = wifiInfo.getSSID().replaceAll("\"", "");
                for (ScanResult result : results) {
                    String ssidName = result.SSID;
                    int level = result.level;
                    // Networks with empty names and device access points are left out of the list.
                    if (!Tools.isEmpty(ssidName) && !Utils.isAPDevice(ssidName)) {
                        // The signal level is shifted by 100 and stored as text, so a level of -65
                        // becomes "35".
                        APListVO vo = new APListVO(ssidName, String.valueOf(level + 100));
                        // Only the network whose name equals the current one is marked as selected.
                        if (ssidName.equals(lanSSID)) {
                            // 将当前设置的连接的wifi默认勾选上
                            vo.setSelected(true);
                        }
                        wifiList.add(vo);
                    }
                }
            }
        });
    }

    /**
     * 下一步
     */
    private void doOperate() {
        // The flag is cleared before the launch, so a second tap does nothing until a return from
        // Wi-Fi settings finds a device network again.
        if (!isConnceted) {
            return;
        }
        isConnceted = false;
        //从AP设备的SSID中解析DID
        String[] shineValues = selectedSSID.split("_");
        DID = shineValues[1];
        String sn = null;
        // sn is a six-character slice of the DID: indexes 7 to 12 when it contains a dash, else 6
        // to 11. For example "ABCDEF123456" gives "123456", so the DID needs at least 12
        // characters, or 13 with a dash.
        if (DID.contains("-")) {
            sn = DID.substring(7, 13);
        } else {
            sn = DID.substring(6, 12);
        }
        // The DeviceVO is built from the stored user ID, the DID, sn and fixed strings, and
        // travels to the following screens in the Intent.
        DeviceVO vo = new DeviceVO(NpcCommon.getUserID(context), DID, sn, "admin", "", "");
        Intent intent = new Intent(context, DeviceAPConnectActivity.class);
        intent.putExtra("DID", DID);
        //路由器名
        intent.putExtra("lanSSID", lanSSID);
        //当前连接的ap网络
        intent.putExtra("SSID", selectedSSID);
        intent.putExtra("deviceVO", vo);
        // apList is the list built by the scan runnable; it is empty if Wi-Fi was found off.
        intent.putExtra("apList", wifiList);
        startActivityForResult(intent, 1);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            //下一步
            case R.id.btn_setup:
                // On a device network the tap goes to the next step; otherwise the system Wi-Fi
                // settings open so the user can join one.
                if (isConnceted) {
                    doOperate();
                } else {
                    Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
                    startActivityForResult(intent, 3000);
                }
                break;
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Code 1000 (return from location settings) reads the SSID again. Any code other than 1000 or
        // 3000, including 1 from the connect screen, closes this screen.
        if (requestCode == 1000) {
            readSSID();
        } else if (requestCode == 3000) {
            // 页面回调刷新界面数据
            WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            // Only the connection is checked again here; lanSSID and the scan list keep their
            // earlier values.
            wifiInfo = wifiManager.getConnectionInfo();
            String ssid = wifiInfo.getSSID();
            // A device network is handled as in readSSID; any other network clears isConnceted and
            // shows the not-connected state.
            if (Utils.isAPDevice(ssid)) {
                // 已连接AP设备
                selectedSSID = ssid.replaceAll("\"", "");
                isConnceted = true;
                tv_connected.setText(context.getString(R.string.wifi_name) + " " + selectedSSID);
                iv_jinggao.setImageDrawable(context.getResources().getDrawable(R.drawable.jinggao_sel));
                btn_setup.setText(context.getString(R.string.next));
            } else {
                if (ssid.contains("\"")) {
                    ssid.replaceAll("\"", "");
                }
                isConnceted = false;
                tv_connected.setText(context.getString(R.string.ap_wifi_not_connceted));
                iv_jinggao.setImageDrawable(context.getResources().getDrawable(R.drawable.jinggao));
            }
        } else {
            finish();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == GET_LOCATION_INFO) {
            // Only the first result is checked, which is coarse location in the order the
            // permissions were requested.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // 已授权，跳转到位置设置界面
                startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), 1000);
                Toast.makeShort(this, "get");
            } else {
                Toast.makeShort(this, "notget");
            }
        }
    }
}
