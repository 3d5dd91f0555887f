/*
 * Runs a two-stage sound-wave pairing screen: a 60-second ring while Wi-Fi credentials are played
 * to the camera, then a 120-second search ring while ShakeManager listens for the camera's reply.
 * Message 10000 on the shared handler switches between the stages; it is posted when the sound
 * ring's countdown ends or when the user taps next. ShakeManager reports replies through the same
 * handler as message 18. The first reply with a valid DID and a matching pairing id opens
 * DeviceAddActivity, and that screen's result closes this one with result 302.
 */
package com.welteren.cay.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import lib.sound.config.DeviceConfigManager;
import lib.common.core.base.util.StringUtils;

import com.welteren.cay.util.DialogUtils;
import com.welteren.cay.global.FList;
import com.welteren.cay.widget.RoundProgressBar;
import com.welteren.core.utils.Toast;
import com.welteren.gcd10000.core.shake.ShakeManager;
import com.velleno.vstream.R;

import org.json.JSONObject;

/**
 * 声波配置-声波发送和搜索结果显示动画
 */
public class DeviceSoundLoadActivity extends BaseActivity implements View.OnClickListener, RoundProgressBar.OnProgressFinishListener {

	private static final String TAG = DeviceSoundLoadActivity.class.getSimpleName();

	private Context context;

	private RoundProgressBar soundProgressBar;
	private RoundProgressBar searchProgressBar;
	private TextView loadExplainView;
	private Button nextButton;
	private TextView failedExplainView;
	private int screenWidth;
	/**
	 * Pairing id sent with the credentials; replies whose sid differs are ignored. onCreate
	 * overwrites it from the "randomId" extra.
	 */
	private int phoneId = 1234;

	/**
	 * DID of the accepted camera. It stays null until the first matching reply, after which later
	 * replies are dropped.
	 */
	private String did;
	private String ssid;
	private String password;
	
	/**
	 * Length of the search stage. The ring uses it in seconds, and ShakeManager uses it times
	 * 1000, so 120 gives 120000 ms.
	 */
	private int timeoutSeconds = 120;

	AlertDialog alertDialog;
	
	/**
	 * Created with the activity on the main thread, so its messages, including replies from
	 * ShakeManager, may touch views.
	 */
	private Handler handler = new Handler(new Handler.Callback() {

		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.what) {

			case 1:
				// Handing this handler over is what routes replies back as message 18, so it must
				// come before shaking().
				ShakeManager.getInstance().setHandler(handler);
				ShakeManager.getInstance().setSearchTime(timeoutSeconds * 1000);
				ShakeManager.getInstance().shaking();
				break;
			case 17:
				Log.e(TAG, "测试是否显示");
				break;
			case 18:
				String jsonWifiArray = msg.obj.toString();
				if (StringUtils.isEmpty(jsonWifiArray))
					return false;
				try {
					JSONObject jsonObject;
					String ip = "";
					String work_did = "";
					String sid = "";
					String mac = "";
					// getString throws when a key is missing; the catch below then drops the
					// reply.
					jsonObject = new JSONObject(jsonWifiArray);
					ip = jsonObject.getString("ip");
					work_did = jsonObject.getString("DID");
					sid = jsonObject.getString("sid");
					mac = jsonObject.getString("mac");
					if (StringUtils.isEmpty(work_did))
						return false;
					int length = work_did.length();
					// Only DIDs of 17 or 19 characters pass. For example, a 16-character DID
					// returns here and the search keeps running.
					if (length != 19 && length != 17) {
						return false;
					}

					if (!StringUtils.isEmpty(did)) {
						return false;
					}
					Log.i(TAG, "SoundWave did=" + work_did + ",ip=" + ip + ",mac=" + mac + ",sid=" + sid + ",phoneId=" + phoneId);
					// Compared as text: with phoneId 4821 only sid "4821" passes, so replies to
					// another phone's pairing are ignored.
					if (sid == null || !sid.equals(String.valueOf(phoneId))) {
						return false;
					}

					// The search is stopped and did is set before the add screen opens, so a reply
					// already queued fails the did check above.
					ShakeManager.getInstance().stopShaking();
					did = work_did;
					Intent intent = null;
					// A camera already in the local list still goes to DeviceAddActivity, but with
					// isModify set and a toast naming its DID.
					if (FList.getInstance().isLocalDevice(work_did)) {
						Toast.makeShort(context, getString(R.string.device_exists, work_did));
						intent = new Intent(context, DeviceAddActivity.class);
						intent.putExtra("DID", did);
						intent.putExtra("isModify", true);
						startActivityForResult(intent, 300);
					} else {
						intent = new Intent(context, DeviceAddActivity.class);
						intent.putExtra("DID", did);
						startActivityForResult(intent, 300);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			case 10000:
				DeviceConfigManager.getInstance().stop();
				soundProgressBar.stop();
				soundProgressBar.setVisibility(View.GONE);
				nextButton.setVisibility(View.GONE);
				searchProgressBar.stop();
				loadExplainView.setText(DeviceSoundLoadActivity.this.getString(R.string.sound_network_loading));
				// Queued rather than run inline, so the search starts after this message has
				// finished setting up the ring. The search ring gets the same radius as the sound
				// ring, a quarter of the screen width.
				handler.sendEmptyMessage(1);
				searchProgressBar.setVisibility(View.VISIBLE);
				searchProgressBar.setmRadius(screenWidth / 4);
				searchProgressBar.startCountDownTime(DeviceSoundLoadActivity.this, timeoutSeconds);
				break;

			default:
				break;

			}
			return false;
		}

	});

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any result from the add screen, including a cancel, ends pairing and reports 302 to the
		// caller.
		if (requestCode == 300) {
			setResult(302);
			finish();
		}
	}

	@Override
	public void onClick(View v) {
		if (DialogUtils.isFastClick()) {
			return;
		}

		switch (v.getId()) {
		case R.id.btn_next:// 下一步配置
			// 发送声波+搜索声波结果统一起来
			handler.sendEmptyMessage(10000);
			break;
		case R.id.tv_failed_explain:
			showConfigureAlert();
			break;
		// btn_ok and btn_cancel belong to the dialog from showConfigureAlert, which receives this
		// activity as its click listener.
		case R.id.btn_ok:
			startConfiguring();
			if (alertDialog == null) {
				return;
			}
			alertDialog.dismiss();
			break;
		case R.id.btn_cancel:
			if (alertDialog == null) {
				return;
			}
			alertDialog.dismiss();
			break;

		default:
			break;

		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_device_sound_load);

		context = this;
		Intent intent = getIntent();
		ssid = intent.getStringExtra("SSID");
		password = intent.getStringExtra("password");
		phoneId = intent.getIntExtra("randomId", 1234);// 配对ID默认值：1234,保持跟发声波时一致，搜索对应的ID对应才是添加的摄像头
		initTitleView();
		initViews();
		initProgressBar();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Both the sender and the search are stopped, since either may be running when the screen
		// closes.
		DeviceConfigManager.getInstance().stop();
		soundProgressBar.stop();
		ShakeManager.getInstance().stopShaking();
		searchProgressBar.stop();
	}

	@Override
	public void progressFinished(View progressView) {
		switch (progressView.getId()) {
		case R.id.rpb_sound_load:
			DeviceConfigManager.getInstance().stop();
			// The ring's animator outlives skip and onDestroy, so only a countdown that ends
			// while the sound stage is still shown moves on to the search.
			if (!isFinishing() && !isDestroyed() && soundProgressBar.getVisibility() == View.VISIBLE) {
				handler.sendEmptyMessage(10000);
			}
			break;
		case R.id.rpb_search_load:
			// Only shows a toast: the screen stays on the search stage, and the user can go back
			// to sending through the failed-explain link.
			Toast.makeShort(context, getString(R.string.sound_search_timeout));
			break;
		default:
			break;
		}
	}

	private void initViews() {
		tv_page_title.setText(getString(R.string.sound_configure_camera));
		loadExplainView = (TextView) findViewById(R.id.tv_load_explain);
		failedExplainView = (TextView) findViewById(R.id.tv_failed_explain);
		failedExplainView.setOnClickListener(this);
		soundProgressBar = (RoundProgressBar) findViewById(R.id.rpb_sound_load);
		searchProgressBar = (RoundProgressBar) findViewById(R.id.rpb_search_load);
		nextButton = (Button) findViewById(R.id.btn_next);
		nextButton.setOnClickListener(this);
	}

	private void showConfigureAlert() {
		alertDialog = DialogUtils.showConfirmDialog(context, context.getString(R.string.alert_info), context.getString(R.string.sound_configuring_camera_alert), false, this, getString(R.string.continue_));
	}

	/**
	 * Returns to the sound stage from either stage. It stops the search, sends the credentials
	 * again with the same pairing id and restarts the 60-second ring.
	 */
	private void startConfiguring() {
		DeviceConfigManager.getInstance().stop();
		searchProgressBar.setVisibility(View.GONE);
		searchProgressBar.stop();
		ShakeManager.getInstance().stopShaking();
		loadExplainView.setText(getString(R.string.sound_configure_loading));
		nextButton.setVisibility(View.VISIBLE);
		soundProgressBar.setVisibility(View.VISIBLE);
		DeviceConfigManager.getInstance().send(phoneId, ssid, password, 20, 3000);
		soundProgressBar.startCountDownTime(this, 60);
	}
	
	private void initProgressBar() {
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		// Kept for the search ring's radius as well.
		screenWidth = wm.getDefaultDisplay().getWidth();
		soundProgressBar.setmRadius(screenWidth / 4);
		soundProgressBar.startCountDownTime(this, 60);
	}
}
