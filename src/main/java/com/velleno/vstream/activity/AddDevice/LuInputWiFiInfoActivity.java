/*
 * Collects the Wi-Fi name and password that a device will be configured with, then passes them to
 * the QR code screen. Each time the screen starts, it checks location permission. Once permission
 * is granted, it fills the name from the phone's current connection and the password from the
 * local Wi-Fi table. Confirming goes through warning steps for an empty name, a "_5G" name and an
 * empty password. It then saves a non-empty password, stores both values in static fields of
 * LuBindingDeviceActivity and opens LuQRCodeConfigWiFiActivity. A result from that screen closes
 * this one with result 1, while a return from system settings keeps it open.
 */
package com.velleno.vstream.activity.AddDevice;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Editable;
import android.text.Selection;
import android.text.Spannable;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.core.app.ActivityCompat;

import com.welteren.core.utils.Toast;
import com.lingdian.common.tools.util.Tools;
import com.velleno.vstream.R;
import com.velleno.vstream.activity.BaseActivity;
import com.velleno.vstream.db.DBManager;
import com.velleno.vstream.entity.WiFiVO;
import com.velleno.vstream.utils.SettingPageUtils;
import com.velleno.vstream.utils.Utils;

public class LuInputWiFiInfoActivity extends BaseActivity {
    private final static String TAG = "InputWiFiInfo";
    /**
     * Shared by every dialog this screen shows. Each click listener dismisses whatever this field
     * holds at click time, which is the dialog created most recently.
     */
    AlertDialog dialog = null;
    ImageView showPwdBtn = null;
    EditText mSSIDEdittext = null;
    EditText mPwdEdittext = null;
    Context m_context = null;
    /**
     * Starts false, so the first tap on the show-password button masks the password.
     */
    private boolean mIsSecret = false;
    /**
     * Request code that ties the location permission request to onRequestPermissionsResult.
     */
    private static final int GET_LOCATION_INFO = 0x3f2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_input_wifi_info);
        m_context = this;
        initTitleView();
        tv_page_title.setText(getString(R.string.qr_code_connect_network));
        setupSubviews();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs in onStart rather than onCreate, so returning from the system Wi-Fi or app settings
        // reads the connected network name again.
        checkPermission();
    }

    void setupSubviews() {
        mSSIDEdittext = findViewById(R.id.ssid_editview);
        mPwdEdittext = findViewById(R.id.pwd_editview);
        showPwdBtn = findViewById(R.id.show_pwd_btn);
    }

    void updateSSIDInfo() {
        // Only called after both location permissions are granted, either here in checkPermission
        // or in onRequestPermissionsResult.
        String ssid = Utils.getConnectedSSID(m_context);
        if (ssid != null) {
            mSSIDEdittext.setText(ssid);
            // Looks the network up by name only. A stored password fills the field; otherwise the
            // field keeps what it had.
            WiFiVO wifiVO = DBManager.findWifi(m_context, new WiFiVO(ssid));
            if (wifiVO != null) {
                mPwdEdittext.setText(wifiVO.getPwd());
            }
        }
    }

    private void checkPermission() {
        //检测是否有权限
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int permissionCheck1 = checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION);
            boolean noPermission1 = permissionCheck1 != PackageManager.PERMISSION_GRANTED;
            int permissionCheck2 = checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION);
            boolean noPermission2 = permissionCheck2 != PackageManager.PERMISSION_GRANTED;

            // Both permissions are requested together if either is missing, and the outcome
            // arrives later in onRequestPermissionsResult.
            if (noPermission1 || noPermission2) {
                //申请权限，可多个权限一起申请
                requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION}, GET_LOCATION_INFO);
                // Checked right after the request is sent, so the toast can appear while the
                // system permission dialog is on screen.
                boolean shouldShow = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION);
                if (shouldShow) {
                    //提示用户何情况下需要打开权限
                    Toast.makeShort(this, "Should show request permission rationale");
                }
            } else {
                updateSSIDInfo();
            }
        }
    }

    private void showNeedPermissionDialog() {
        // OK opens the settings page with request code 3000, which onActivityResult ignores, so
        // this screen stays open. The other button cancels and closes the screen.
        dialog = Utils.dialog(LuInputWiFiInfoActivity.this,
                null,
                getString(R.string.lu_permission_location_message), false,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                        if (view.getId() == R.id.btn_ok){
                            SettingPageUtils.GoToSetting(LuInputWiFiInfoActivity.this, 3000);
                        }else{
                            setResult(RESULT_CANCELED);
                            finish();
                        }
                    }
                });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == GET_LOCATION_INFO) {
            // Only the first result is checked; it belongs to ACCESS_COARSE_LOCATION, the first
            // entry of the request array. An empty array means the request was cancelled.
            if (grantResults.length == 0) {
                return;
            }
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                updateSSIDInfo();
            }else{
                showNeedPermissionDialog();
            }
        }
    }

    public void confirmBtnAction(View view) {
        String ssid = mSSIDEdittext.getText().toString();
        String pwd = mPwdEdittext.getText().toString();

        // An empty name stops here with a toast. The text is not trimmed, so a name made only of
        // spaces passes.
        if (ssid.length() == 0) {
            Toast.makeShort(m_context, R.string.device_setting_wireless_manule_name);
            return;
        }

        // Names ending in "_5G" get a warning first. Only OK continues; any other button drops the
        // request.
        if (ssid.endsWith("_5G")) {//提示用户当前连接的是5G WiFi
            dialog = Utils.dialog(LuInputWiFiInfoActivity.this, null, getString(R.string.device_add_config_wifi_is_5g), false, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    if (v.getId() == R.id.btn_ok) {
                        doWillConfigWiFi(ssid, pwd);
                    }
                }
            });
        } else {
            doWillConfigWiFi(ssid, pwd);
        }
    }

    public void doWillConfigWiFi(String ssid, String pwd) {
        // An empty password needs the user's OK before going on, because the empty value is then
        // passed to the QR code unchanged.
        if (pwd.length() == 0) {
            dialog = Utils.dialog(LuInputWiFiInfoActivity.this, null, getString(R.string.device_setting_wireless_empty_warning), false, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    if (v.getId() == R.id.btn_ok) {
                        doConfigWiFi(ssid, pwd);
                    }
                }
            });
        } else {
            doConfigWiFi(ssid, pwd);
        }
    }

    public void doConfigWiFi(String g_config_wifi_ssid, String g_config_wifi_pwd) {
        // Only non-empty passwords are stored. An existing row is rewritten only when its saved
        // password is empty or different, and an unknown network is added.
        if (g_config_wifi_pwd.length() > 0) {
            WiFiVO wifi = DBManager.findWifi(m_context, new WiFiVO(g_config_wifi_ssid));
            if (wifi != null) {
                String databasePwd = wifi.getPwd();
                if (Tools.isEmpty(databasePwd) || !databasePwd.equals(g_config_wifi_pwd)) {
                    DBManager.updateWifi(m_context, new WiFiVO(g_config_wifi_ssid, g_config_wifi_pwd));
                }
            } else {
                DBManager.addWifi(m_context, new WiFiVO(g_config_wifi_ssid, g_config_wifi_pwd));
            }
        }
        // These static fields are read by LuQRCodeConfigWiFiActivity when it builds the QR code,
        // so they must be set before that screen starts.
        LuBindingDeviceActivity.g_config_wifi_ssid = g_config_wifi_ssid;
        LuBindingDeviceActivity.g_config_wifi_pwd = g_config_wifi_pwd;
        Intent intent = new Intent(m_context, LuQRCodeConfigWiFiActivity.class);
        // Request code 1. Every result whose request code is not 3000 closes this screen in
        // onActivityResult.
        startActivityForResult(intent, 1);
    }

    public void changeSSIDAction(View view) {
        // Request code 3000 keeps this screen open on return, and onStart then refreshes the name.
        startActivityForResult(new Intent(Settings.ACTION_WIFI_SETTINGS), 3000);
    }

    public void showPwdAction(View view) {
        setSecret(!mIsSecret);
    }

    /**
     * true masks the password and shows the hide icon; false shows plain text with the show icon.
     */
    public void setSecret(boolean secret) {
        mIsSecret = secret;
        if (secret) {
            mPwdEdittext.setTransformationMethod(PasswordTransformationMethod.getInstance());
            showPwdBtn.setImageResource(R.drawable.wifi_pwd_hide);
        } else {
            mPwdEdittext.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
            showPwdBtn.setImageResource(R.drawable.wifi_pwd_show);
        }
        // After the transformation changes, the caret is placed at the end of the password.
        Editable editable = mPwdEdittext.getText();
        if (editable instanceof Spannable) {
            Selection.setSelection(editable, editable.length());
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d(TAG, "onActivityResult requestcode = " + requestCode + " result code = " + resultCode);
        // 3000 marks the settings pages opened from this screen; returning from them keeps the
        // screen open so onStart can refresh the fields.
        if (requestCode == 3000) {
            return;
        }
        // Any other result, such as the QR code screen finishing, closes this screen with result
        // 1.
        setResult(1);
        finish();
    }
}
