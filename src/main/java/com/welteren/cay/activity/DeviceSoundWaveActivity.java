/*
 * Lets the user pick a Wi-Fi network and password, plays them to a camera as sound with a random
 * pairing id, then searches for the camera's reply. onCreate draws a four-digit id and fills in
 * the SSID, any saved password and the access-point list from a scan. Submitting validates the
 * password, starts sending, saves the password and schedules the search for 30 s later; while
 * sending, the same button pauses and starts the search at once. The search runs through
 * ShakeManager and a one-second Timer that share the countdown, the flags and the handler. A
 * matching reply opens DeviceAddActivity, and returning from it closes this screen.
 */
package com.welteren.cay.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.Editable;
import android.text.InputType;
import android.text.Selection;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import lib.sound.config.DeviceConfigManager;
import lib.common.core.base.util.StringUtils;

import com.welteren.cay.adapter.APListAdapter;
import com.welteren.cay.data.FileRecordHelper;
import com.welteren.cay.entity.WiFiVO;
import com.welteren.cay.util.DialogUtils;
import com.welteren.cay.global.FList;
import com.welteren.core.utils.Toast;
import com.welteren.core.utils.WifiAdmin;
import com.welteren.gcd10000.core.entity.APListVO;
import com.welteren.gcd10000.core.shake.ShakeManager;
import com.velleno.vstream.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class DeviceSoundWaveActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener {
	private static String TAG = "DeviceSoundWaveActivity";

	/**
	 * startPairing replaces it with a value from 1000 to 9999, which is sent with the credentials;
	 * replies must carry it as their sid.
	 */
	private int sendId = 1234;// 添加摄像头的ID，默认为1234，随机产生
	private EditText passwordInput;
	private Button submitButton;
	private String ssid;
	private String wifiPassword;
	private TextView ssidText;
	private ImageView ssidSelectIcon;
	private ImageView showHideIcon;
	/**
	 * Set only by the refresh click, so the scan thread dismisses the progress dialog once.
	 */
	private boolean wifiRefreshing = false;
	private ImageView resultIcon;
	private TextView resultText;
	private AnimationDrawable animation;
	private LinearLayout resultLayout;
	private Timer searchTimer;
	private LinearLayout searchResultLayout;
	/**
	 * Set by the first accepted reply. While it is non-empty, every later reply is dropped.
	 */
	private String foundDid;
	private Activity activity;
	private WifiAdmin wifiAdmin;

	List<ScanResult> scanResults;
	private ProgressDialog progressDialog;
	private TextView timeText;
	private boolean pwdVisible = false;
	/**
	 * Backing list for the access-point adapter. scanWifi fills it and refreshWifiList rebuilds
	 * it.
	 */
	private List<APListVO> apList = new ArrayList<APListVO>();
	private APListAdapter apListAdapter;
	private AlertDialog alertDialog;

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		String ssid;
		APListVO ap = apList.get(position);
		if (ap == null)
			return;
		ssid = ap.getSsid();
		if (apListAdapter != null) {
			// Selection is by name: every entry with the tapped SSID is marked and all others are
			// cleared.
			for (APListVO mAP : apList) {
				mAP.setSelected(false);
				if (mAP.getSsid().equals(ssid)) {
					mAP.setSelected(true);
				}
			}
			apListAdapter.updateData(apList);
		}
		setSsid(ssid);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request 1 is DeviceAddActivity from goToAddDevice, and any return from it closes
		// pairing.
		if (requestCode == 1) {
			finish();
		} else if (requestCode == 2) {
			String ssid;

			if (wifiAdmin.checkState() != WifiManager.WIFI_STATE_ENABLED) {
				Toast.makeShort(activity, getString(R.string.wifi_not_connect));
				ssid = "";
			} else {
				// Back from the system Wi-Fi settings, the current network is read again. With
				// Wi-Fi off the SSID becomes empty, which sendWifiConfig rejects.
				wifiAdmin.startScan();
				ssid = wifiAdmin.getWifiInfo().getSSID();
			}
			applyWifi(ssid);
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onClick(View v) {
		if (DialogUtils.isFastClick()) {
			return;
		}

		switch (v.getId()) {
		case R.id.iv_wifi_reflash:
			wifiRefreshing = true;
			progressDialog = DialogUtils.showProgressDialog(activity, getString(R.string.loading));
			refreshWifiList();
			break;
		case R.id.iv_ssid_select:
			Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
			startActivityForResult(intent, 2);

			break;
		case R.id.iv_pwd_show_hide:
			if (pwdVisible == false) {
				showHideIcon.setSelected(true);
				passwordInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
			} else {
				showHideIcon.setSelected(false);
				passwordInput.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
			}
			// Changing the input type can move the caret, so it is put back at the end of the
			// text.
			Editable etable = passwordInput.getText();
			Selection.setSelection(etable, etable.length());
			pwdVisible = !pwdVisible;
			break;
		case R.id.btn_submit:
			// Message 3 sets the button's selected state and message 4 clears it, so selected
			// means sound is being sent. A tap while sending stops the sound and starts the search
			// instead.
			if (v.isSelected() == false) {
				sendWifiConfig();
			} else {
				restartSearch();
			}
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_device_sound_wave);
		Log.e(TAG, "onCreate");
		activity = this;
		initTitleView();
		initViews();
		startPairing();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		if (sending) {
			stopSending();
		}
		// Runs even if no search started, so the timer, a pending delayedSearch and ShakeManager
		// are all stopped.
		stopSearch();

	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();

	}

	private void stopSending() {
		sending = false;
		DeviceConfigManager.getInstance().stop();
		// The UI change goes through message 4 because the timer thread also calls this method.
		handler.sendEmptyMessage(4);
	}

	boolean sending = false;
	boolean searching = false;

	/**
	 * Starts the search at once instead of after the 30 s delay. The searching flag keeps a
	 * running search from starting twice.
	 */
	private void restartSearch() {
		stopSending();
		if (!searching) {
			searching = true;
			startSearch();
		}
	}

	private void stopSearch() {
		searching = false;
		if (searchTimer != null) {
			searchTimer.cancel();
			searchTimer = null;
		}

		// Removing the pending post keeps a search that has already ended from starting again 30 s
		// after sending.
		handler.removeCallbacks(delayedSearch);
		handler.sendEmptyMessage(10001);

		ShakeManager.getInstance().stopShaking();
	}

	/**
	 * Seconds left in the search, shared by the ShakeManager limit (times 1000), the timer and the
	 * label. It is reset only on timeout, so a search stopped earlier resumes from the remaining
	 * count next time.
	 */
	int countdown = 120;
	/**
	 * Created on the main thread with the activity, so messages sent from the timer and scan
	 * threads run here and can touch views.
	 */
	private Handler handler = new Handler(new Handler.Callback() {

		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.what) {
			case 3:
				animation = (AnimationDrawable) resultIcon.getDrawable();
				animation.start();
				resultLayout.setVisibility(View.VISIBLE);
				submitButton.setSelected(true);
				resultText.setText(getString(R.string.sound_sending));
				submitButton.setText(getString(R.string.sound_pause));
				break;
			case 4:
				// The drawable that message 3 started.
				animation.stop();
				submitButton.setSelected(false);
				resultText.setText(getString(R.string.sound_paused));
				submitButton.setText(getString(R.string.sound_send));
				break;
			case 1:
				ShakeManager.getInstance().setHandler(handler);
				ShakeManager.getInstance().setSearchTime(countdown * 1000);
				ShakeManager.getInstance().shaking();
				break;
			case 17:
				Log.e(TAG, "测试是否显示");
				break;
			case 18:
				String jsonWifiArray = msg.obj.toString();
				if (StringUtils.isEmpty(jsonWifiArray)) {
					return false;
				}
				try {
					JSONObject jsonObject;
					String ip = "";
					String work_did = "";
					String sid = "";
					String mac = "";
					// getString throws if a key is missing, and the catch below drops the reply.
					jsonObject = new JSONObject(jsonWifiArray);
					ip = jsonObject.getString("ip");
					work_did = jsonObject.getString("DID");
					sid = jsonObject.getString("sid");
					mac = jsonObject.getString("mac");
					if (StringUtils.isEmpty(work_did))
						return false;
					int length = work_did.length();
					// The DID must have 17 or 19 characters.
					if (length != 19 && length != 17) {
						return false;
					}
					if (!StringUtils.isEmpty(foundDid)) {
						return false;
					}
					Log.i(TAG, "SoundWave did=" + work_did + ",ip=" + ip + ",mac=" + mac + ",sid=" + sid);
					// For example, with sendId 5307 only sid "5307" passes.
					if (sid == null || !sid.equals(String.valueOf(sendId)))
						return false;

					// 如果是本地摄像头，提示已存在该设备，finish返回上一个页面
					if (FList.getInstance().isLocalDevice(work_did)) {
						// A camera that is already added ends pairing here without opening the add
						// screen; foundDid stays unset.
						Toast.makeShort(activity, getString(R.string.device_exists, work_did));
						finish();
					} else {
						// Set before goToAddDevice, so replies still queued are dropped by the
						// check above.
						foundDid = work_did;
						// 搜索结果获取后，去添加设备
						goToAddDevice(work_did);

					}

				} catch (Exception e) {
					e.printStackTrace();
				}
				break;

			case 10000:
				// Sent once a second by the timer. It shows the count after its decrement, or 120
				// after a timeout reset.
				timeText.setText(countdown + " s");
				break;
			case 10001:
				searchResultLayout.setVisibility(View.GONE);
				break;
			case 10002:
				searchResultLayout.setVisibility(View.VISIBLE);
				break;
			case 10003:
				// Shown once the timer has stopped the search; its button only closes the dialog.
				alertDialog = DialogUtils.showConfirmDialog(activity, getString(R.string.alert_info), getString(R.string.sound_search_timeout), true, new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						alertDialog.dismiss();
					}
				});
				break;
			default:
				break;
			}
			return false;
		}
	});

	private void initViews() {
		tv_page_title.setText(getString(R.string.menu_sound_wave));
		ssidText = (TextView) findViewById(R.id.tv_ssid);
		passwordInput = (EditText) findViewById(R.id.et_pwd);
		submitButton = (Button) findViewById(R.id.btn_submit);
		ssidSelectIcon = (ImageView) findViewById(R.id.iv_ssid_select);
		showHideIcon = (ImageView) findViewById(R.id.iv_pwd_show_hide);
		resultIcon = (ImageView) findViewById(R.id.iv_result);
		resultText = (TextView) findViewById(R.id.tv_result);
		resultLayout = (LinearLayout) findViewById(R.id.ll_result);
		searchResultLayout = (LinearLayout) findViewById(R.id.ll_search_result);
		timeText = (TextView) findViewById(R.id.tv_time);

		submitButton.setOnClickListener(this);
		ssidSelectIcon.setOnClickListener(this);
		showHideIcon.setOnClickListener(this);
	}

	/**
	 * Runs once from startPairing and creates the WifiAdmin that later refreshes and the settings
	 * return reuse.
	 */
	private void scanWifi() {
		String ssid;
		wifiAdmin = new WifiAdmin(activity);
		wifiAdmin.startScan();
		scanResults = wifiAdmin.getWifiList();
		// With Wi-Fi off, the SSID stays unset and the list stays empty.
		if (wifiAdmin.checkState() != WifiManager.WIFI_STATE_ENABLED) {
			Toast.makeShort(activity, getString(R.string.wifi_not_connect));
			return;
		}
		ssid = wifiAdmin.getWifiInfo().getSSID();
		applyWifi(ssid);
		for (ScanResult result : scanResults) {
			ssid = result.SSID;
			int signal = result.level;
			if (StringUtils.isEmpty(ssid)) {
				continue;
			}
			if (DialogUtils.isIgnoredSsid(ssid))
				continue;
			// level is in dBm and is stored offset by 100, so a level of -62 becomes "38".
			APListVO vo = new APListVO(ssid, String.valueOf(signal + 100));
			// Uses contains, not equals, so "Home_5G" is also marked when the current network is
			// "Home".
			if (ssid.contains(this.ssid)) {
				vo.setSelected(true);
			}
			apList.add(vo);
		}
	}

	private void startSearch() {
		handler.sendEmptyMessage(1);
		handler.sendEmptyMessage(10002);
		// Keeps one timer per search. stopSearch nulls it so the next search creates a new one.
		if (searchTimer == null) {
			// 无论搜索到还是超时自动结束，都停止发送声波
			searchTimer = new Timer("player_device_searching");
			searchTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					// Trace with the post-decrement: starting from 120, the label reads 0 s after
					// 120 ticks. On tick 121 the old value 0 triggers the timeout, and the label
					// is reset to 120 s.
					if (countdown-- <= 0) {
						if (sending)
							stopSending();// 停止发送声波
						// Called on the timer's own thread: cancelling here lets the current run
						// finish but schedules no more runs.
						stopSearch();
						countdown = 120;
						handler.sendEmptyMessage(10003);
					}
					handler.sendEmptyMessage(10000);
				}
			}, 1000, 1000);
		}
	}

	private void refreshWifiList() {
		// Scans off the main thread and rebuilds apList in place.
		new Thread(new Runnable() {
			@Override
			public void run() {
				String ssid;
				wifiAdmin.startScan();
				if (wifiRefreshing) {
					wifiRefreshing = false;
					progressDialog.dismiss();
				}
				scanResults = wifiAdmin.getWifiList();
				if (scanResults == null) {
					Toast.makeShort(activity, getString(R.string.wifi_not_connect));
					return;
				}
				apList.clear();
				for (ScanResult result : scanResults) {
					ssid = result.SSID;
					int signal = result.level;
					if (StringUtils.isEmpty(ssid)) {
						continue;
					}
					if (DialogUtils.isIgnoredSsid(ssid))
						continue;
					// Unlike scanWifi, this stores the raw level, such as "-62".
					APListVO vo = new APListVO(ssid, String.valueOf(signal));
					if (ssid.contains(DeviceSoundWaveActivity.this.ssid)){
						vo.setSelected(true);
					}
					apList.add(vo);
				}
			}
		}).start();
	}

	/**
	 * Stops sending and searching before leaving, so no sound plays and no more replies arrive
	 * while the add screen is shown.
	 */
	private void goToAddDevice(String did) {
		if (sending) {
			stopSending();
		}
		stopSearch();
		Intent intent = null;
		intent = new Intent(activity, DeviceAddActivity.class);
		intent.putExtra("DID", did);
		startActivityForResult(intent, 1);
		Toast.makeShort(activity, getString(R.string.add_device));
	}

	private void setSsid(String ssid) {
		// Stores the name bare, as applyWifi does, and shows it bare.
		this.ssid = ssid;
		ssidText.setText(ssid);
	}

	/**
	 * Takes the SSID as the Wi-Fi info returns it and drops its first and last characters, so
	 * "\"Home\"" becomes Home. The bare name is shown and used to look up a saved password to
	 * prefill.
	 */
	private void applyWifi(String ssid) {
		this.ssid = ssid;
		if (!StringUtils.isEmpty(this.ssid)) {
			this.ssid = this.ssid.substring(1, this.ssid.length() - 1);
		}
		ssidText.setText(this.ssid);
		WiFiVO mPWDVO = FileRecordHelper.queryWifi(activity, new WiFiVO(this.ssid));
		if (mPWDVO != null) {
			String pwd = mPWDVO.getPwd();
			passwordInput.setText(pwd);
		}
	}

	private void startPairing() {
		// Math.random()*9000 lies in [0, 9000), so the cast gives 0 to 8999 and the id runs from
		// 1000 to 9999.
		sendId = (int) (Math.random() * 9000) + 1000;// 随机产生一个ID，保证一个手机对应一个ID
		DeviceConfigManager.getInstance().init();
		scanWifi();
	}

	/**
	 * Checks run in order: an SSID is set, a password is present, it has at least 8 characters and
	 * it has no apostrophe. The first failure shows its toast and nothing is sent.
	 */
	private void sendWifiConfig() {
		wifiPassword = passwordInput.getText().toString();
		if (StringUtils.isEmpty(ssid)) {
			Toast.makeShort(activity, getString(R.string.wifi_not_connect));
			return;
		}
		if (StringUtils.isEmpty(wifiPassword)) {
			Toast.makeShort(activity, getString(R.string.device_pwd_valid));
			return;
		}

		if(wifiPassword.length()<8){
			Toast.makeShort(activity, getString(R.string.wifi_pwd_length));
			return;
		}

		if(wifiPassword.contains("\'")){
			Toast.makeShort(activity, getString(R.string.wifi_format_error));
			return;
		}

		// A second submit while already sending is ignored.
		if (sending)
			return;
		sending = true;
		handler.sendEmptyMessage(3);
		DeviceConfigManager.getInstance().send(sendId, ssid, wifiPassword, 20, 3000);
		// The password is saved only once sending has started. An existing record is rewritten
		// only if its password differs, such as saved "abc12345" against typed "abc12346".
		WiFiVO mPWDVO = FileRecordHelper.queryWifi(activity, new WiFiVO(ssid));
		if (mPWDVO != null) {
			String pwd = mPWDVO.getPwd();
			if (StringUtils.isEmpty(pwd) || !pwd.equals(wifiPassword)) {
				FileRecordHelper.updateWifi(activity, new WiFiVO(ssid, wifiPassword));
			}
		} else {
			FileRecordHelper.saveWifi(activity, new WiFiVO(ssid, wifiPassword));
		}

		// 声波发送的同时开始搜索
		handler.postDelayed(delayedSearch, 30 * 1000);
	}

	/**
	 * Posted by sendWifiConfig to start the search 30 s later. stopSearch removes it, so a search
	 * that already ended (device found, timeout, screen closed) is not started again.
	 */
	private final Runnable delayedSearch = new Runnable() {
		@Override
		public void run() {
			if (!searching) {
				searching = true;
				startSearch();
			}
		}
	};
}
