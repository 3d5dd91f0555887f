/*
 * Guides the user to join the device's own WiFi access point, then starts DeviceAPConnectActivity
 * with the data it needs. On creation it requests location permission where needed and reads the
 * current WiFi SSID. When DialogUtils.isDeviceAp accepts that SSID, it marks the phone as
 * connected and turns the setup button into a Next button. It also scans nearby networks into
 * apList for later screens, skipping empty names and device access points. The button either opens
 * the system WiFi settings, whose return re-checks the SSID, or, once connected, derives the
 * device id from the SSID and launches the connect screen; wifiConnected is the state these paths
 * share.
 */
package com.welteren.cay.activity;

import android.Manifest;
import android.annotation.SuppressLint;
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
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import common.lang.util.text.strings.StringUtils;

import com.welteren.cay.entity.DeviceVO;
import com.welteren.cay.util.DialogUtils;
import com.welteren.cay.global.NpcCommon;
import com.welteren.core.utils.Toast;
import com.welteren.core.utils.WifiAdmin;
import com.welteren.gcd10000.core.entity.APListVO;
import com.velleno.vstream.R;

import java.util.ArrayList;
import java.util.List;

public class DeviceAPInfoActivity extends BaseActivity implements View.OnClickListener {
    private Context context;
    private ImageView wifiIcon;
    private TextView wifiNameView;
    private Button setupButton;

    private WifiInfo wifiInfo;
    private WifiAdmin wifiAdmin;
    private List<ScanResult> scanResults;

    private String deviceName;
    /**
     * Quote-free SSID of whichever network the phone is on, forwarded as lanSSID.
     */
    private String currentSsid;
    /**
     * Quote-free SSID of the device access point, set only when isDeviceAp accepts the current
     * network; goToConnectDevice parses it.
     */
    private String wifiSsid;

    private ProgressDialog progressDialog;

    /**
     * Nearby non-device networks gathered by scanWifiNetworks and passed on to the connect screen.
     */
    private ArrayList<APListVO> apList = new ArrayList<APListVO>();

    /**
     * True only while the phone is known to be on a device access point; decides what the setup
     * button does.
     */
    private boolean wifiConnected = false;
    private boolean scanDialogShowing = false;

    private void goToConnectDevice() {
        if (!wifiConnected) {
            return;
        }
        // Cleared before launching so a second tap cannot start the connect screen twice; until
        // the SSID is re-checked, later taps open WiFi settings.
        wifiConnected = false;
        // The SSID needs at least one underscore, since its second segment is taken as the device
        // name; without one, ss[1] throws ArrayIndexOutOfBoundsException.
        String[] ss = wifiSsid.split("_");
        deviceName = ss[1];
        String did;
        // The id is six characters of the device name: indexes 7 to 12 when the name contains a
        // hyphen, 6 to 11 otherwise, so the name must be at least 13 or 12 characters long or
        // substring throws.
        if (deviceName.contains("-")) {
            did = deviceName.substring(7, 13);
        } else {
            did = deviceName.substring(6, 12);
        }
        DeviceVO deviceInfo = new DeviceVO(NpcCommon.getUserID(context), deviceName, did, "admin", "", "");
        Intent i = new Intent(context, DeviceAPConnectActivity.class);
        i.putExtra("DID", deviceName);
        i.putExtra("lanSSID", currentSsid);
        i.putExtra("SSID", wifiSsid);
        i.putExtra("deviceVO", deviceInfo);
        i.putExtra("apList", apList);
        startActivityForResult(i, 1);
    }

    @SuppressLint("NewApi")
    private void checkWifiState() {
        // Runtime permissions apply from Android 6.0. The request is asynchronous, so the WiFi
        // read below runs without waiting, and the answer arrives in onRequestPermissionsResult
        // with code 1010.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int check = checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION);
            int check1 = checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION);
            if (check != PackageManager.PERMISSION_GRANTED || check1 != PackageManager.PERMISSION_GRANTED) {//没有通过申请
                //申请权限
                requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION}, 1010);
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
                    Toast.makeShort(this, "Should show request permission rationale");
                }
            }
        }
        wifiAdmin = new WifiAdmin(context);
        wifiInfo = wifiAdmin.getWifiInfo();
        String ssid = wifiInfo.getSSID();
        // Android reports the SSID wrapped in double quotes when it decodes as UTF-8, so the
        // quotes are stripped before display and forwarding.
        currentSsid = ssid.replaceAll("\"", "");
        if (DialogUtils.isDeviceAp(ssid)) {
            wifiSsid = ssid.replaceAll("\"", "");
            wifiConnected = true;
            wifiNameView.setText(getString(R.string.wifi_name) + " " + wifiSsid);
            wifiIcon.setImageDrawable(getResources().getDrawable(R.drawable.jinggao_sel));
            setupButton.setText(getString(R.string.next));
        } else {
            // An empty name is treated the same as no connection.
            if (currentSsid != null && currentSsid.length() > 0) {
                wifiNameView.setText(currentSsid);
            } else {
                wifiNameView.setText(getString(R.string.ap_wifi_not_connceted));
                wifiIcon.setImageDrawable(getResources().getDrawable(R.drawable.jinggao));
            }
        }
        scanWifiNetworks();
    }

    private void initViews() {
        tv_page_title.setText(getString(R.string.ap_wifi_connect));
        wifiNameView = (TextView) findViewById(R.id.tv_connected);
        wifiIcon = (ImageView) findViewById(R.id.iv_jinggao);
        setupButton = (Button) findViewById(R.id.btn_setup);
        setupButton.setText(getString(R.string.ap_wifi_setup));
        setupButton.setOnClickListener(this);
    }

    private void scanWifiNetworks() {
        // The Handler binds to the main thread's looper, so the scan runs on the main thread after
        // onCreate has returned.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                wifiAdmin.startScan();
                if (scanDialogShowing) {
                    scanDialogShowing = false;
                    progressDialog.dismiss();
                }
                // Cleared before the WiFi state check, so with WiFi disabled apList stays empty.
                apList.clear();
                scanResults = wifiAdmin.getWifiList();
                int state = wifiAdmin.checkState();
                if (state != WifiManager.WIFI_STATE_ENABLED) {
                    Toast.makeShort(context, getString(R.string.wifi_not_connect));
                    return;
                }
                WifiInfo wifiInfo = wifiAdmin.getWifiInfo();
                // Refreshes currentSsid, replacing the value set by checkWifiState.
                currentSsid = wifiInfo.getSSID();
                currentSsid = currentSsid.replaceAll("\"", "");
                for (ScanResult scanResult : scanResults) {
                    String ssid = scanResult.SSID;
                    int rssi = scanResult.level;
                    if (StringUtils.isEmpty(ssid) || DialogUtils.isDeviceAp(ssid)) {
                        continue;
                    }
                    // Signal is stored as rssi + 100; for example, a level of -65 dBm becomes
                    // "35".
                    APListVO vo = new APListVO(ssid, String.valueOf(rssi + 100));
                    // Only the network whose name equals the current one is marked selected.
                    if (ssid.equals(currentSsid)) {
                        vo.setSelected(true);
                    }
                    apList.add(vo);
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 1000 comes back from the location settings opened after a permission grant and changes
        // nothing. 3000 is the WiFi settings screen, after which the SSID is checked again. Any
        // other code, such as 1 from the connect screen, closes this activity.
        if (requestCode == 1000) {

        } else if (requestCode == 3000) {
            WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            wifiInfo = wifiManager.getConnectionInfo();
            String ssid = wifiInfo.getSSID();
            // Same check as checkWifiState, but the other branch always shows the not-connected
            // message and leaves currentSsid unchanged.
            if (DialogUtils.isDeviceAp(ssid)) {
                wifiSsid = ssid.replaceAll("\"", "");
                wifiConnected = true;
                wifiNameView.setText(getString(R.string.wifi_name) + " " + wifiSsid);
                wifiIcon.setImageDrawable(getResources().getDrawable(R.drawable.jinggao_sel));
                setupButton.setText(getString(R.string.next));
            } else {
                if (ssid.contains("\"")) {
                    ssid = ssid.replaceAll("\"", "");
                }
                wifiConnected = false;
                wifiNameView.setText(getString(R.string.ap_wifi_not_connceted));
                wifiIcon.setImageDrawable(getResources().getDrawable(R.drawable.jinggao));
            }
        } else {
            finish();
        }
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.btn_setup) {
            // Before a device access point is detected, the button sends the user to the system
            // WiFi settings, which return with request code 3000.
            if (wifiConnected) {
                goToConnectDevice();
            } else {
                Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
                startActivityForResult(intent, 3000);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_ap);
        context = this;
        initTitleView();
        initViews();
        // initViews must run first, because checkWifiState writes to the views it looks up.
        checkWifiState();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 1010) {
            String msg = "";
            // Only grantResults[0], coarse location as listed in the request, decides the outcome;
            // a grant opens the system location settings with request code 1000.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), 1000);
                msg = "get";
            } else {
                msg = "notget";
            }
            Toast.makeShort(this, msg);
        }
    }

}
