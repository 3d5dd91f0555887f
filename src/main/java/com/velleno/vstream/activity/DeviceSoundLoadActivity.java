/*
 * Runs the second stage of sound-wave device setup: a 60-second ring countdown while the sound
 * wave started by the caller keeps playing, then a radar search that waits for a device reply. The
 * sound stage ends by countdown or by the skip button, and both paths post OPERATE_SOUND_HIDE to
 * mHandler, which stops playback, swaps the rings and posts RADARDING_START to hand the same
 * handler to ShakeManager. The first what-18 reply with a valid DID and this phone's id opens
 * DeviceAddActivity with request 300, and its return closes this screen with result 302. The
 * failure dialog's OK button restarts playback and the countdown.
 */
package com.velleno.vstream.activity;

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

import com.welteren.core.utils.Toast;
import com.welteren.gcd10000.core.shake.ShakeManager;
import com.welteren.soundwave.SoundWaveManage;
import com.lingdian.common.tools.util.Tools;
import com.velleno.vstream.R;
import com.velleno.vstream.global.FList;
import com.velleno.vstream.utils.Utils;
import com.velleno.vstream.widget.RoundProgressBar;

import org.json.JSONObject;

public class DeviceSoundLoadActivity extends BaseActivity implements View.OnClickListener, RoundProgressBar.OnProgressFinishListener {
	private static final String TAG = DeviceSoundLoadActivity.class.getSimpleName();
	private Context mcontext;
	private TextView tv_load_explain, tv_failed_explain;
	private RoundProgressBar rpb_sound_load, rpb_search_load;
	private Button btn_next;

	private static final int RADARDING_START = 1;    //开始雷达搜索
	private static final int TIMEOUT_SHOWDIALOG = 2;    //超时显示对话框
	private static final int OPERATE_SOUND_HIDE = 10000;    //隐藏声波配置

	/**
	 * DID stays null until a reply is accepted; once set, every later reply is ignored.
	 */
	private String SSID, password, DID;
	/**
	 * Replaced by the caller's "randomId" extra and compared with the "sid" of each reply.
	 */
	private int randomId = 1234;
	/**
	 * Seconds: drives the search ring and, times 1000, the ShakeManager search time, so 120 gives
	 * 120000.
	 */
	private int sendTime = 120; //声波发送配置时间

	private int screenWidth;
	AlertDialog dialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_device_sound_load);

		mcontext = this;
		Intent intent = getIntent();
		SSID = intent.getStringExtra("SSID");
		password = intent.getStringExtra("password");
		randomId = intent.getIntExtra("randomId", 1234);
		initTitleView();
		initView();
		setUpView();
	}

	private void initView() {
		tv_page_title.setText(getString(R.string.sound_configure_camera));
		tv_load_explain = (TextView) findViewById(R.id.tv_load_explain);
		tv_failed_explain = (TextView) findViewById(R.id.tv_failed_explain);
		tv_failed_explain.setOnClickListener(this);
		rpb_sound_load = (RoundProgressBar) findViewById(R.id.rpb_sound_load);
		rpb_search_load = (RoundProgressBar) findViewById(R.id.rpb_search_load);
		btn_next = (Button) findViewById(R.id.btn_next);
		btn_next.setOnClickListener(this);
	}

	private void setUpView() {
		WindowManager wm = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
		screenWidth = wm.getDefaultDisplay().getWidth();
		// A quarter of the screen width, e.g. 1080 px gives a radius of 270.
		rpb_sound_load.setmRadius(screenWidth / 4);//设置圆的半径
		// This activity implements the ring's finish listener, so progressFinished is called for
		// this ring.
		rpb_sound_load.startCountDownTime(DeviceSoundLoadActivity.this, 60);
	}

	@Override
	public void onClick(View v) {
		if (Utils.isFastDoubleClick()) {
			return;
		}
		switch (v.getId()) {
			case R.id.btn_next: //跳过
				mHandler.sendEmptyMessage(OPERATE_SOUND_HIDE);
				break;
			case R.id.tv_failed_explain:
				operateFailed();
				break;
			// btn_ok and btn_cancel come from the dialog built in operateFailed, which registers
			// this activity as its click listener.
			case R.id.btn_ok:
				reOperate();
				if (dialog != null) dialog.dismiss();
				break;
			case R.id.btn_cancel:
				if (dialog != null) dialog.dismiss();
				break;
		}
	}

	@Override
	public void progressFinished(View view) { //圆环进度条完成回调
		switch (view.getId()) {
			case R.id.rpb_sound_load: //声波发送倒计时完毕
				SoundWaveManage.getInstance().stop();
				mHandler.sendEmptyMessage(OPERATE_SOUND_HIDE);
				break;
			case R.id.rpb_search_load: //雷达搜索超时
				// Only a toast is shown; the screen stays in the search stage.
				Toast.makeShort(mcontext, getString(R.string.sound_search_timeout));
				break;
		}
	}

	/**
	 * Also handed to ShakeManager, so search replies arrive here as what-18 messages; returning
	 * false lets the Handler's own handleMessage run too.
	 */
	private Handler mHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.what) {
				case OPERATE_SOUND_HIDE: //隐藏声波配置
					SoundWaveManage.getInstance().stop();
					rpb_sound_load.stop();
					rpb_sound_load.setVisibility(View.GONE);
					btn_next.setVisibility(View.GONE);

					// Stopped before being restarted below, so a repeated switch starts the search
					// countdown from the beginning.
					rpb_search_load.stop();

					tv_load_explain.setText(getString(R.string.sound_network_loading));
					// Posted rather than run inline, so the search starts after this message has
					// been handled.
					mHandler.sendEmptyMessage(RADARDING_START);
					rpb_search_load.setVisibility(View.VISIBLE);
					rpb_search_load.setmRadius(screenWidth / 4);
					rpb_search_load.startCountDownTime(DeviceSoundLoadActivity.this, sendTime);
					break;
				case RADARDING_START: //开始雷达搜素
					ShakeManager.getInstance().setHandler(mHandler);
					ShakeManager.getInstance().setSearchTime(sendTime * 1000);
					ShakeManager.getInstance().shaking();
					break;
				case 17:
					Log.e(TAG, "测试是否显示");
					break;
				// 声波搜索成功
				case 18:
					// The reply is JSON text with keys ip, DID, sid and mac; getString throws if
					// any key is missing, and that exception is caught below.
					String result = msg.obj.toString();
					if (!Tools.isEmpty(result)) {
						try {
							JSONObject jsonObject = new JSONObject(result);
							String ip = jsonObject.getString("ip");
							String DID = jsonObject.getString("DID");
							String sid = jsonObject.getString("sid");
							String mac = jsonObject.getString("mac");
							// Only DIDs of 17 or 19 characters are accepted; any other length
							// drops the reply.
							if (Tools.isEmpty(DID) || (DID.length() != 19 && DID.length() != 17)) {
								return false;
							}
							if (!Tools.isEmpty(DeviceSoundLoadActivity.this.DID)) {
								return false;
							}
							Log.i(TAG, "SoundWave did=" + DID + ",ip=" + ip + ",mac=" + mac + ",sid=" + sid + ",phoneId="
									+ randomId);

							// only accept the device answering this phone's id
							if (sid == null || !sid.equals(String.valueOf(randomId))) {
								return false;
							}

							ShakeManager.getInstance().stopShaking();
							DeviceSoundLoadActivity.this.DID = DID;
							// A DID already in the local list opens the add screen in modify mode.
							if (FList.getInstance().isLocalDevice(DID)) {
								Toast.makeShort(mcontext, getString(R.string.device_exists, DID));
								Intent intent = new Intent(mcontext, DeviceAddActivity.class);
								intent.putExtra("DID", DeviceSoundLoadActivity.this.DID);
								intent.putExtra("isModify", true);
								startActivityForResult(intent, 300);
							} else {
								Intent intent = new Intent(mcontext, DeviceAddActivity.class);
								intent.putExtra("DID", DeviceSoundLoadActivity.this.DID);
								startActivityForResult(intent, 300);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					break;
			}
			return false;
		}
	});

	@Override
	protected void onDestroy() {
		super.onDestroy();
		SoundWaveManage.getInstance().stop();
		rpb_sound_load.stop();
		// Every sender and timer is stopped so none keeps running after the screen closes.
		ShakeManager.getInstance().stopShaking();//停止雷达
		rpb_search_load.stop();
	}

	private void operateFailed() {
		dialog = Utils.dialog(mcontext, mcontext.getString(R.string.alert_info),
				mcontext.getString(R.string.sound_configuring_camera_alert), false, this, getString(R.string.continue_));
	}

	/**
	 * Returns the screen to the sound stage and replays the same network details with the same
	 * arguments as the first playback.
	 */
	private void reOperate() {
		SoundWaveManage.getInstance().stop();
		rpb_search_load.setVisibility(View.GONE);
		rpb_search_load.stop();
		ShakeManager.getInstance().stopShaking();
		tv_load_explain.setText(getString(R.string.sound_configure_loading));
		btn_next.setVisibility(View.VISIBLE);
		rpb_sound_load.setVisibility(View.VISIBLE);
		SoundWaveManage.getInstance().player(randomId, SSID, password, 20, 3000);
		rpb_sound_load.startCountDownTime(DeviceSoundLoadActivity.this, 60);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any result from the add screen ends this screen and reports 302 to the Wi-Fi screen.
		if (requestCode == 300) {
			setResult(302);
			this.finish();
		}
	}

}
