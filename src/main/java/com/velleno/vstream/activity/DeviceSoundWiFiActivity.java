/*
 * Collects the Wi-Fi name and password for sound-wave setup, prefilling them from the connected
 * network and the saved password in DBManager. On next it validates the password, saves or updates
 * it, starts sound-wave playback tagged with a random four-digit id and opens
 * DeviceSoundLoadActivity with the same values. A 302 result from that screen is passed on and
 * this one closes. Returning from the system Wi-Fi settings (request 301) rereads the connected
 * network.
 */
package com.velleno.vstream.activity;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.net.wifi.WifiInfo;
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

import com.welteren.core.utils.Toast;
import com.welteren.core.utils.WifiAdmin;
import com.welteren.soundwave.SoundWaveManage;
import com.lingdian.common.tools.util.Tools;
import com.velleno.vstream.R;
import com.velleno.vstream.db.DBManager;
import com.velleno.vstream.entity.WiFiVO;
import com.velleno.vstream.utils.Utils;

public class DeviceSoundWiFiActivity extends BaseActivity implements View.OnClickListener {
	private Context mcontext;
	private static final String TAG = DeviceSoundWiFiActivity.class.getSimpleName();
	private TextView tv_ssid;
	private EditText et_pwd;
	private ImageView iv_pwd_show, iv_ssid_select;
	private com.welteren.core.utils.WifiAdmin wifiAdmin;
	private Button btn_next;

	private String SSID, password;
	/**
	 * Overwritten in setUpView with a value from 1000 to 9999.
	 */
	private int randomId = 1234;

	private boolean isPwdShow = false;
	/**
	 * Created in setUpView and released in onDestroy.
	 */
	ToneGenerator toneGenerator;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_device_sound_wifi);
		mcontext = this;
		initTitleView();
		initView();
		setUpView();
		Log.e(TAG, "onCreate");
	}

	@Override
	protected void onDestroy() {
		// Released before super.onDestroy and set to null.
		if (toneGenerator != null) {
			toneGenerator.release();
			toneGenerator = null;
		}
		super.onDestroy();
	}

	private void initView() {
		tv_page_title.setText(getString(R.string.sound_network_set));
		tv_ssid = (TextView) findViewById(R.id.tv_ssid);
		et_pwd = (EditText) findViewById(R.id.et_pwd);
		// Starts masked, matching isPwdShow being false.
		et_pwd.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		iv_ssid_select = (ImageView) findViewById(R.id.iv_ssid_select);
		iv_ssid_select.setOnClickListener(this);
		iv_pwd_show = (ImageView) findViewById(R.id.iv_pwd_show);
		iv_pwd_show.setOnClickListener(this);
		btn_next = (Button) findViewById(R.id.btn_next);
		btn_next.setOnClickListener(this);
	}

	private void setUpView() {
		// Math.random is in [0,1), so the cast gives 0 to 8999 and the id falls in 1000 to 9999;
		// e.g. 0.5 gives 4500 + 1000 = 5500.
		randomId = ((int) (Math.random() * 9000)) + 1000;
		toneGenerator = new ToneGenerator(AudioManager.STREAM_SYSTEM, ToneGenerator.MAX_VOLUME);
		// The player is set up here so that operateNext can call player on it.
		SoundWaveManage.getInstance().initPlayer();
		wifiAdmin = new WifiAdmin(mcontext);
		currentWifiInfo();
	}

	@Override
	public void onClick(View v) {
		if (Utils.isFastDoubleClick()) {
			return;
		}
		switch (v.getId()) {
			case R.id.btn_next: //跳转到雷达搜索配置页面
				operateNext();
				break;
			case R.id.iv_pwd_show:
				operatePwd();
				break;
			case R.id.iv_ssid_select:
				final Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
				startActivityForResult(intent, 301);
				break;
		}
	}

	private void operateNext() {
		// The SSID is taken from the label, which only currentWifiInfo fills.
		SSID = tv_ssid.getText().toString();
		password = et_pwd.getText().toString();
		if (Tools.isEmpty(SSID)) {
			Toast.makeShort(mcontext, getString(R.string.wifi_not_connect));
			return;
		}
		if (Tools.isEmpty(password)) {
			Toast.makeShort(mcontext, getString(R.string.device_pwd_valid));
			return;
		}
		// Passwords shorter than 8 characters are rejected.
		if (password.length() < 8) {
			Toast.makeShort(mcontext, getString(R.string.wifi_pwd_length));
			return;
		}
		if (password.contains("'")) {
			Toast.makeShort(mcontext, getString(R.string.wifi_format_error));
			return;
		}

		// Saves a new record, or rewrites the saved one only when its password is empty or
		// differs.
		WiFiVO wiFiVO = DBManager.findWifi(mcontext, new WiFiVO(SSID));
		if (wiFiVO != null) {
			String pw = wiFiVO.getPwd();
			if (Tools.isEmpty(pw) || !pw.equals(password)) {
				DBManager.updateWifi(mcontext, new WiFiVO(SSID, password));
			}
		} else {
			DBManager.addWifi(mcontext, new WiFiVO(SSID, password));
		}

		// Playback starts here; the load screen gets the same values so it can replay them on
		// retry.
		SoundWaveManage.getInstance().player(randomId, SSID, password, 20, 3000); // 声波播放Wifi信息
		Intent intent = new Intent(mcontext, DeviceSoundLoadActivity.class);
		intent.putExtra("SSID", SSID);
		intent.putExtra("password", password);
		intent.putExtra("randomId", randomId);
		startActivityForResult(intent, 300);
	}

	private void operatePwd() {
		if (!isPwdShow) {//未显示 显示
			iv_pwd_show.setSelected(true);
			et_pwd.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
		} else {//显示 不显示
			iv_pwd_show.setSelected(false);
			et_pwd.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		}
		Editable etext = et_pwd.getText();
		// Puts the cursor after the last character after the input type changes.
		Selection.setSelection(etext, etext.length());
		isPwdShow = !isPwdShow;
	}

	private void currentWifiInfo() {
		// Any state other than 3 shows the not-connected toast and leaves the fields as they are.
		if (wifiAdmin.checkState() != 3) {
			Toast.makeShort(mcontext, getString(R.string.wifi_not_connect));
			return;
		}
		WifiInfo mWifiInfo = wifiAdmin.getWifiInfo();
		if (!Tools.isEmpty(mWifiInfo)) {
			// Android returns a UTF-8 SSID in double quotes, so only quoted names are used and the
			// quotes are stripped, e.g. "\"Home\"" becomes Home.
			if (!Tools.isEmpty(mWifiInfo.getSSID()) && mWifiInfo.getSSID().startsWith("\"")) {
				SSID = mWifiInfo.getSSID().replaceAll("\"", "");
				tv_ssid.setText(SSID);
				String pwd = "";
				WiFiVO wiFiVO = DBManager.findWifi(mcontext, new WiFiVO(SSID));
				if (wiFiVO != null) {
					pwd = wiFiVO.getPwd();
				}
				et_pwd.setText(pwd);
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only a 302 from the load screen is passed back up; other results leave this screen open.
		if (requestCode == 300 && resultCode == 302) {
			setResult(resultCode);
			this.finish();
		} else if (requestCode == 301) {
			// Posted so the scan and reread run after onActivityResult returns.
			new Handler().post(new Runnable() {
				@Override
				public void run() {
					wifiAdmin.startScan();
					if (wifiAdmin.checkState() != 3) {
						Toast.makeShort(mcontext, getString(R.string.wifi_not_connect));
						return;
					} else {
						currentWifiInfo();
					}
				}
			});
		}

	}
}
