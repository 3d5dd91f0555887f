/*
 * Lets the user send the current WiFi network's name and password to a device by sound. It reads
 * the connected SSID, shows it, and fills in any password saved for that network. submitWifi then
 * checks the input, saves or updates the stored record, starts DeviceConfigManager and opens
 * DeviceSoundLoadActivity. initData draws a four-digit randomId once, and that value goes both to
 * the configuration call and to the next screen. Coming back from the system WiFi settings
 * (request 301) reloads the network, and a 302 result from the load screen (request 300) is passed
 * up and closes this screen.
 */
package com.welteren.cay.activity;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.Editable;
import android.text.InputType;
import android.text.Selection;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import lib.common.util.lang.base.StringUtils;
import sound.wave.config.DeviceConfigManager;

import com.welteren.cay.db.FileRecordHelper;
import com.welteren.cay.entity.WiFiVO;
import com.welteren.cay.util.DialogUtils;
import com.welteren.core.utils.Toast;
import com.welteren.core.utils.WifiAdmin;
import com.velleno.vstream.R;

/**
 * 配置WiFi
 **/
public class DeviceSoundWiFiActivity extends BaseActivity implements View.OnClickListener {

    private static final String TAG = DeviceSoundWiFiActivity.class.getSimpleName();
    private Context context;
    private TextView ssidView;
    private EditText pwdView;
    private ImageView ssidSelectView, pwdShowView;
    private Button nextButton;
    private WifiAdmin wifiAdmin;
    private String ssid, password;
    /**
     * initData overwrites this in onCreate, so submitWifi sends the random value rather than 1234.
     */
    private int randomId = 1234;
    /**
     * Mirrors the selected state of pwdShowView, and togglePwdVisible flips both together.
     */
    private boolean pwdVisible = false;  //密码可视按钮 默认不可视

    private void loadWifiInfo() {
        if (wifiAdmin.checkState() == WifiManager.WIFI_STATE_ENABLED) {
            WifiInfo wifiInfo = wifiAdmin.getWifiInfo();
            if (!StringUtils.isEmpty(wifiInfo) && !StringUtils.isEmpty(wifiInfo.getSSID())) {
                // Only a quoted SSID is used, and every quote is stripped from it, so "Home" in
                // quotes becomes Home. Any other value leaves both fields as they were.
                if (wifiInfo.getSSID().startsWith("\"")) {
                    this.ssid = wifiInfo.getSSID().replaceAll("\"", "");
                    ssidView.setText(this.ssid);
                    WiFiVO wiFiVO = FileRecordHelper.queryWiFi(context, new WiFiVO(this.ssid));
                    // Falls back to an empty password when no record is stored for this SSID.
                    String pwd = "";
                    if (wiFiVO != null) {
                        pwd = wiFiVO.getPwd();
                    }
                    pwdView.setText(pwd);
                }
            }
        } else {
            // wifi 没有打开
            Toast.makeShort(context, getString(R.string.wifi_not_connect));
        }
    }

    private void initViews() {
        tv_page_title.setText(getString(R.string.sound_network_set));
        ssidView = (TextView) findViewById(R.id.tv_ssid);
        pwdView = (EditText) findViewById(R.id.et_pwd);
        // Starts masked, which matches pwdVisible being false.
        pwdView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);

        ssidSelectView = (ImageView) findViewById(R.id.iv_ssid_select);
        ssidSelectView.setOnClickListener(this);
        pwdShowView = (ImageView) findViewById(R.id.iv_pwd_show);
        pwdShowView.setOnClickListener(this);
        nextButton = (Button) findViewById(R.id.btn_next);
        nextButton.setOnClickListener(this);
    }

    private void submitWifi() {
        ssid = ssidView.getText().toString();
        password = pwdView.getText().toString();
        if (StringUtils.isEmpty(ssid)) {
            Toast.makeShort(context, getString(R.string.wifi_not_connect));
            return;
        }
        // The checks run in order and stop at the first failure: empty, then shorter than 8
        // characters, then containing a single quote. For example, 7 characters fails and 8
        // passes.
        if (StringUtils.isEmpty(password)) {
            Toast.makeShort(context, getString(R.string.device_pwd_valid));
            return;
        } else if (password.length() < 8) {   //wifi密码长度至少8个字符
            Toast.makeShort(context, getString(R.string.wifi_pwd_length));
            return;
        } else {
            if (password.contains("\'")) {
                Toast.makeShort(context, getString(R.string.wifi_format_error));
                return;
            }
        }

        // Remembers the password per SSID. An existing record is rewritten only when its stored
        // password is empty or differs, and a new SSID gets a new record, so resubmitting the same
        // pair writes nothing.
        WiFiVO wiFiVO = FileRecordHelper.queryWiFi(context, new WiFiVO(ssid));
        if (wiFiVO != null) {
            String pwd = wiFiVO.getPwd();
            if (StringUtils.isEmpty(pwd) || !pwd.equals(password)) {
                FileRecordHelper.updateWiFi(context, new WiFiVO(ssid, password));
            }
        } else {
            FileRecordHelper.saveWiFi(context, new WiFiVO(ssid, password));
        }

        // Sending starts before the load screen opens, and the same randomId goes into the intent
        // so both screens use one value.
        DeviceConfigManager.getInstance().start(randomId, ssid, password, 20, 3000); //配置WiFi
        Intent intent = new Intent(context, DeviceSoundLoadActivity.class);
        intent.putExtra("SSID", ssid);
        intent.putExtra("password", password);
        intent.putExtra("randomId", randomId);
        startActivityForResult(intent, 300);
    }

    private void togglePwdVisible() {
        if (!pwdVisible) {
            pwdShowView.setSelected(true);
            pwdView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
        } else {
            pwdShowView.setSelected(false);
            pwdView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        }
        // Changing the input type moves the cursor, so it is put back at the end of the text.
        Editable etable = pwdView.getText();
        Selection.setSelection(etable, etable.length());

        pwdVisible = !pwdVisible;
    }

    private void initData() {
        // Math.random() is in [0,1), so this gives 1000 to 9999. For example, 0.5 gives 4500 +
        // 1000 = 5500.
        randomId = (int) (Math.random() * 9000) + 1000;
        ToneGenerator tone = new ToneGenerator(AudioManager.STREAM_SYSTEM, ToneGenerator.MAX_VOLUME);
        tone.release();
        // Stops any configuration still running before submitWifi can start a new one.
        DeviceConfigManager.getInstance().stop();
        // Must exist before loadWifiInfo runs, because that method calls checkState on it.
        wifiAdmin = new WifiAdmin(context); //wifi管理工具

        loadWifiInfo();   //加载WiFi 信息
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 300) {
            // Only 302 is passed up to this activity's caller. Any other result keeps this screen
            // open so the user can submit again.
            if (resultCode == 302) {  //配置成功
                setResult(resultCode);

                finish();
            }
        } else if (requestCode == 301) {
            // Posted rather than run inline, so the reload happens after this callback returns. A
            // scan is requested before the state is checked.
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    wifiAdmin.startScan();
                    if (wifiAdmin.checkState() == WifiManager.WIFI_STATE_ENABLED) {
                        loadWifiInfo();   //加载WiFi 信息
                    } else {
                        // wifi 没有打开
                        Toast.makeShort(context, getString(R.string.wifi_not_connect));
                    }
                }
            });


        }
    }

    @Override
    public void onClick(View v) {
        // Any click for which isFastDoubleClick returns true is ignored, for every button handled
        // below.
        if (DialogUtils.isFastDoubleClick()) return;

        switch (v.getId()) {
            case R.id.btn_next:
                submitWifi();
                break;
            case R.id.iv_pwd_show:
                togglePwdVisible();
                break;
            case R.id.iv_ssid_select:
                // Opens the system WiFi settings, and request code 301 makes onActivityResult
                // reload the network on return.
                startActivityForResult(new Intent(Settings.ACTION_WIFI_SETTINGS), 301);
                break;

        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_sound_wifi);
        // context must be set before initData, which hands it to WifiAdmin and FileRecordHelper.
        context = this;

        initTitleView();
        // initViews must run before initData, because loadWifiInfo writes into ssidView and
        // pwdView.
        initViews();
        initData();
        Log.e(TAG, "onCreate");
    }
}
