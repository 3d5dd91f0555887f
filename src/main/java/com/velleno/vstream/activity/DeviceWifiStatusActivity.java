/*
 * Shows progress while a newly configured device comes online. A one-second timer counts down from
 * 120, shows the seconds left, asks DevicesManage for the device's status every 5 s and, unless
 * isLocal is set, posts the device to a cloud endpoint every 10 s. Broadcast replies drive what
 * happens next. After enough online status reports the screen shows success, stops the timer and
 * starts credential verification, and a successful auth may correct the device clock. Leaving by
 * either button disconnects the device and returns its DID with result code 1.
 */
package com.velleno.vstream.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.drawable.AnimationDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.welteren.core.utils.Toast;
import com.welteren.erp.operate.HttpOperate;
import com.welteren.gcd10000.core.global.DevicesManage;
import com.lingdian.common.tools.util.Tools;
import com.velleno.vstream.R;
import com.velleno.vstream.data.SessionManager;
import com.velleno.vstream.entity.DeviceVO;
import com.velleno.vstream.global.FList;
import com.velleno.vstream.utils.Utils;

import java.util.Calendar;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class DeviceWifiStatusActivity extends BaseActivity implements View.OnClickListener {

	private static final String TAG = "DeviceWifiStatusActivity";
	private String DID;
	private FList flist;
	private DeviceVO deviceVO;
	private SharedPreferences session;
	private boolean isRegFilter = false;
	/**
	 * Seconds left in the countdown. Displayed values stay in 0–119, so they never collide with
	 * the 10000 and 20000 message codes. It is reset to 60 when the countdown expires.
	 */
	private int timeout = 120;
	/**
	 * Extra online reports needed before success, using post-decrement. At 2, the first two
	 * status-1 reports re-query (2→1, 1→0), and the third (0→-1) shows success.
	 */
	private int onlineCount = 2;
	private Button btn_enter_home;
	private ImageView iv_loading_one;
	private ImageView iv_loading_two;
	private Timer connectTimer;
	private AnimationDrawable animation_one;
	private AnimationDrawable animation_two;
	private TextView tv_content;
	private TextView tv_time;
	private Handler addHandler;
	private Context mcontext;
	/**
	 * Read from the default preferences key "isLocal"; when true, the periodic cloud registration
	 * is skipped.
	 */
	private boolean isLocal = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_device_wifi_status);
		mcontext = this;
		Intent intent = getIntent();
		DID = intent.getStringExtra("DID");
		deviceVO = (DeviceVO) intent.getSerializableExtra("deviceVO");
		session = PreferenceManager.getDefaultSharedPreferences(this);
		isLocal = session.getBoolean("isLocal", false);
		initTitleView();
		initView();
		setUpView();
		initHandler();
		Log.i(TAG, "onCreate");
	}

	private void initView() {
		tv_page_title.setText(getString(R.string.device_connect_status));
		left_operate.setOnClickListener(this);
		btn_enter_home = findViewById(R.id.btn_enter_home);
		iv_loading_one = findViewById(R.id.iv_loading_one);
		iv_loading_two = findViewById(R.id.iv_loading_two);
		tv_content = findViewById(R.id.tv_content);
		tv_time = findViewById(R.id.tv_time);
		btn_enter_home.setOnClickListener(this);
	}

	private void setUpView() {
		flist = FList.getInstance();
		regFilter();
		connect();
		iv_loading_one.setImageResource(R.anim.fg_wifi_setting);
		iv_loading_two.setImageResource(R.anim.fg_wifi_setting);
		animation_one = (AnimationDrawable) iv_loading_one.getDrawable();
		animation_two = (AnimationDrawable) iv_loading_two.getDrawable();
		animation_one.start();
		animation_two.start();
	}

	private void connect() {
		connectTimer = new Timer("device_connection_status_checkout");
		connectTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				// Post-decrement: the first tick compares 120, then shows 119. The tick that leads
				// to 0 still runs the 5 s and 10 s checks, because 0 is a multiple of both. The
				// next tick finds 0, stops the timer and reveals the home button.
				if (timeout-- == 0) {
					connectTimer.cancel();
					timeout = 60;
					Toast.makeShort(mcontext,getString(R.string.device_connect_timeout));
					mhanler.sendEmptyMessage(10000);
					return;
				} else {
					mhanler.sendEmptyMessage(timeout);
				}
				if (timeout % 5 == 0) {
					DevicesManage.getInstance().checkStatus(DID);
				}
				if (timeout % 10 == 0) {
					mhanler.sendEmptyMessage(20000);
				}
			}
		}, 1000, 1000);
	}

	/**
	 * The message code is either a reserved action (10000 shows the button, 20000 registers the
	 * device) or the number of seconds to display.
	 */
	private Handler mhanler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 10000:
				btn_enter_home.setVisibility(View.VISIBLE);
				break;
			case 20000:
				if (!isLocal) {
					addDevice();
				}
				break;
			default:
				tv_time.setText(msg.what + " s");
			}
		}
	};

	private void regFilter() {
		this.isRegFilter = true;
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.welteren.gcd10000.TOO_MANY_CLIENT");
		intentFilter.addAction("com.welteren.gcd10000.RET_AUTH");
		intentFilter.addAction("com.welteren.gcd10000.GET_DEVICES_STATE");
		intentFilter.addAction("com.welteren.gcd10000.RET_GET_DEVICETIME");
		// From API 33 (TIRAMISU) on, the receiver is registered with RECEIVER_NOT_EXPORTED. Older
		// versions register it with a permission named after the package.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(receiverCallback, intentFilter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(receiverCallback, intentFilter,
					getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
		}
	}

	/**
	 * Sets the password to "admin" before uploading. If deviceVO is null, the getters in
	 * addOperate throw inside its try block, so the error is logged and no request is sent.
	 */
	private void addDevice() {
		Log.i(TAG, "add cloud device info");
		if (deviceVO != null) {
			deviceVO.setPassword("admin");
		}
		addOperate(deviceVO);
	}

	private void addOperate(DeviceVO did) {
		String host = "https://www.cloud.customer.example/tool/webapi/private/index.php/newcam/";
		// The endpoint depends on the session's "object_logo" value; either way the JSON body is
		// the same.
		if ("ifabooa".equals(SessionManager.getInstance().getStringValue(mcontext, "object_logo"))) {
			host = "http://erp.vendor.example:8080/p6s/api/mgr/userDevice/addNewDevice";
		}
		String url = new StringBuffer().append(host).toString();
		JSONObject params = new JSONObject();
		try {
			params.accumulate("new_uid", did.getDid());
			params.accumulate("cam_usr", did.getUsername());
			params.accumulate("cam_psw", did.getPassword());
			params.accumulate("cam_name", did.getName());
			params.accumulate("cam_desc", did.getName());
		} catch (Exception e) {
			Log.e(TAG, e.toString(), e);
			return;
		}
		// The response is delivered asynchronously to addHandler, which initHandler must have
		// created first.
		HttpOperate.request(addHandler, url.toString(), HttpOperate.METHOD_POST, params.toString());
	}

	private void initHandler() {
		// Network failures are ignored. Otherwise the response must be JSON, and only exit_code
		// "0" adds the device to FList; parse errors are logged.
		addHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (msg.what == HttpOperate.NETWORK_FAILED) {
					return;
				}
				String response = msg.obj.toString();
				try {
					JSONObject json = new JSONObject(response);
					String exit_code = json.optString("exit_code");
					if ("0".equals(exit_code)) {
						FList.getInstance().insert(deviceVO);
					}
				} catch (Exception e) {
					Log.e(TAG, e.toString(), e);
				}
			}
		};
	}

	/**
	 * Looks up the DID both as given and in its other dash form. "ABCDEF-123456-XYZ" is also tried
	 * as "ABCDEF123456XYZ", and the reverse splits after characters 6 and 12, so an undashed DID
	 * needs at least 12 characters.
	 */
	private boolean isExistDevice(String did) {
		String tempDID = null;
		if (did.contains("-")) {
			tempDID = "";
			for (String s : did.split("-")) {
				tempDID += s;
			}
		} else {
			tempDID = did.substring(0, 6) + "-" + did.substring(6, 12) + "-" + did.substring(12);
		}
		boolean isExist1 = FList.getInstance().isLocalDevice(did);
		boolean isExist2 = FList.getInstance().isLocalDevice(tempDID);
		return isExist1 || isExist2;
	}

	public BroadcastReceiver receiverCallback = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals("com.welteren.gcd10000.RET_AUTH")) {
				String result = intent.getStringExtra("result");
				String did = intent.getStringExtra("DID");
				// FList password state 1 marks a failed auth and 2 a successful one. After
				// success, the device time is fetched only for DIDs longer than 6 characters whose
				// sixth character is not "N".
				if (!"ok".equals(result)) {
					flist.setValidPwd(did, 1);
				} else {
					flist.setValidPwd(did, 2);
					if (!Tools.isEmpty(did) && did.length() > 6 && !"N".equals(did.substring(5, 6))) {
						DevicesManage.getInstance().getDeviceSysTime(did);
					}
				}
			} else if (action.equals("com.welteren.gcd10000.GET_DEVICES_STATE")) {
				String did = intent.getStringExtra("DID");
				int status = intent.getIntExtra("status", 0);
				// Status reports for devices not in FList are ignored.
				if (!flist.isLocalDevice(did)) {
					return;
				}
				flist.setState(did, status);
				if (1 == status) {
					if (onlineCount-- > 0) {
						DevicesManage.getInstance().checkStatus(did);
					} else {
						if (animation_one != null) {
							animation_one.stop();
							animation_two.stop();
							iv_loading_one.setImageDrawable(getResources().getDrawable(R.drawable.pre_five));
							iv_loading_two.setImageDrawable(getResources().getDrawable(R.drawable.pre_five));
						}
						tv_content.setText(getString(R.string.device_connect_success));
						tv_time.setVisibility(View.GONE);
						btn_enter_home.setVisibility(View.VISIBLE);
						connectTimer.cancel();
						DeviceVO vo = flist.getDeviceVOById(did);
						if (vo != null) {
							String password = "";
							if (!Tools.isEmpty(vo.getPassword())) {
								password = vo.getPassword();
							}
							// Verifies with the stored username and password, using an empty
							// password when none is saved.
							DevicesManage.getInstance().verification(vo.getDid(), vo.getUsername(), password);
						}
					}
				}
			} else if (action.equals("com.welteren.gcd10000.RET_GET_DEVICETIME")) {
				String did = intent.getStringExtra("DID");
				String result = intent.getStringExtra("result");
				if ("ok".equals(result)) {
					Calendar time = (Calendar) (intent.getSerializableExtra("time"));
					if (time != null) {
						Date d = new Date();
						// Phone time minus device time in milliseconds; the limit is 86,400,000
						// ms. Only a device clock running more than a day behind is reset to now;
						// for example, 30 h behind is 108,000,000 ms, which is over the limit. A
						// device clock ahead gives a negative value and is left alone.
						long time_result = d.getTime() - time.getTime().getTime();
						final long ONE_DAY_SECOND = 24 * 60 * 60 * 1000;
						if (time_result > ONE_DAY_SECOND) {
							time = Calendar.getInstance();
							DevicesManage.getInstance().setDeviceSysTime(did, time);
						}
					}
				}
			}
		}
	};

	@Override
	public void onClick(View v) {
		if (Utils.isFastDoubleClick()) {
			return;
		}
		int id = v.getId();
		if (id == R.id.btn_enter_home) {
			enterHome();
		} else if (id == R.id.left_operate) {
			enterHome();
		}
	}

	/**
	 * Result code 1 with the DID is what DeviceWifiHotspotActivity.onActivityResult checks for.
	 */
	private void enterHome() {
		DevicesManage.getInstance().disconnectDevice(DID);
		Intent intent = new Intent();
		intent.putExtra("DID", DID);
		setResult(1, intent);
		finish();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (connectTimer != null) {
			connectTimer.cancel();
		}
		// The flag ensures the receiver is unregistered only when it was registered, and only
		// once.
		if (isRegFilter) {
			this.isRegFilter = false;
			unregisterReceiver(receiverCallback);
		}
	}
}
