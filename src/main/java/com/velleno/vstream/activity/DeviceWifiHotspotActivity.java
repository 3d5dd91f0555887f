/*
 * Lets the user pick a device's Wi-Fi hotspot and join it. setUpView starts a once-a-second poll
 * (getWifiInfo) that waits until the phone reports a connected Wi-Fi network. It then arms a
 * 10-second timeout and posts RADARDING_START, so startSearch runs on the main-thread handler and
 * posts one SEARCHED_DEVICE_HOTSPOT message for each SSID that Utils.isAPDevice accepts. Tapping a
 * listed SSID asks for confirmation, then addWifiConfig writes a Wi-Fi configuration on a worker
 * thread and opens DeviceWifiActivity. A result code of 1 from that screen launches the returned
 * intent and closes this one.
 */
package com.velleno.vstream.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.welteren.core.utils.Toast;
import com.welteren.core.utils.WifiAdmin;
import com.lingdian.common.tools.util.Tools;
import com.velleno.vstream.R;
import com.velleno.vstream.adapter.WifiHotspotAdapter;
import com.velleno.vstream.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class DeviceWifiHotspotActivity extends BaseActivity
		implements AdapterView.OnItemClickListener, View.OnClickListener {
	private TextView tv_wifi_hotspot;
	private ListView lv_wifi_hotspot;
	private TextView tv_wifi_hotspot_line;
	private WifiHotspotAdapter wifiHotspotAdapter;
	AlertDialog dialog;
	private ProgressDialog pd;
	private WifiAdmin wifiAdmin;
	private String searchResult;
	/**
	 * Message codes handled by mHandler; each one is sent from a timer or worker thread and
	 * handled on the main thread.
	 */
	private static final int RADARDING_START = 1;
	private static final int TIMEOUT_SHOWDIALOG = 2;
	private static final int SEARCHED_DEVICE_HOTSPOT = 3;
	Timer timeOutTimer;
	Timer mTimer;

	private static final String TAG = "DeviceWifiHotspotActivity";
	private Context context;
	/**
	 * Set true once Wi-Fi is seen as connected and cleared by viewDialog; while false, hotspot
	 * messages are dropped.
	 */
	private boolean isRadaring = false;
	private ScanResult scanResult;
	/**
	 * Keyed by the raw SSID, so a tapped list entry can be mapped back to its ScanResult to read
	 * its encryption type.
	 */
	private Map<String, ScanResult> resultMap = new HashMap<String, ScanResult>();
	private Timer timer;
	/**
	 * The same list object is handed to the adapter; each accepted hotspot message appends one
	 * SSID, and only a refresh click clears it.
	 */
	private List<String> list = new ArrayList<String>();
	private boolean isProgressShow = false;
	/**
	 * Time of the first poll tick, in milliseconds; the 8-second no-Wi-Fi limit is measured from
	 * it and it is reset to 0 when that limit fires.
	 */
	private long loadTimeOut = 0;
	private Handler mHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.what) {
				case RADARDING_START:
					startSearch();
					break;
				case TIMEOUT_SHOWDIALOG:
					viewDialog();
					break;
				case SEARCHED_DEVICE_HOTSPOT:
					if (!isRadaring) {
						return false;
					}
					// A message with an empty payload is ignored and leaves the list as it is.
					if (Tools.isEmpty(msg.obj)) {
						return false;
					}
					// The first found hotspot hides the "searching" hint and its separator line.
					hideSearch();
					String data = msg.obj.toString();
					list.add(data);
					wifiHotspotAdapter.update(list);
					Log.i(TAG, "search-result:" + searchResult);
					break;
			}
			return false;
		}
	});

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_device_wifi_hotspot);
		context = this;
		initTitleView();
		tv_page_title.setText(getString(R.string.wifi_hotspot_search));
		modifyRightImage(R.drawable.tab_refresh_press);
		right_operate.setVisibility(View.VISIBLE);
		right_operate.setOnClickListener(this);
		initView();
		setUpView();
	}

	private void initView() {
		tv_wifi_hotspot = (TextView) findViewById(R.id.tv_wifi_hotspot);
		lv_wifi_hotspot = (ListView) findViewById(R.id.lv_wifi_hotspot);
		tv_wifi_hotspot_line = (TextView) findViewById(R.id.tv_wifi_hotspot_line);
		lv_wifi_hotspot.setOnItemClickListener(this);
	}

	private void setUpView() {
		wifiAdmin = new WifiAdmin(context);
		// A scan is started before the poll begins, so results may already be cached when
		// startSearch reads them.
		wifiAdmin.startScan();
		showSearch();
		wifiHotspotAdapter = new WifiHotspotAdapter(DeviceWifiHotspotActivity.this, list);
		lv_wifi_hotspot.setAdapter(wifiHotspotAdapter);
		getWifiInfo();
	}

	/**
	 * 初始状态显示
	 */
	private void showSearch() {
		tv_wifi_hotspot.setVisibility(View.VISIBLE);
		tv_wifi_hotspot_line.setVisibility(View.VISIBLE);
	}

	/**
	 * 存在设备隐藏显示
	 */
	private void hideSearch() {
		tv_wifi_hotspot.setVisibility(View.GONE);
		tv_wifi_hotspot_line.setVisibility(View.GONE);
	}

	/** 等待wifi连接后开始搜索设备热点 */
	private void getWifiInfo() {
		// Each call shows a fresh loading dialog and cancels any previous poll timer, so repeated
		// refreshes do not stack pollers. The first tick runs after 2 s and then every 1 s. If no
		// refresh has been clicked, the poll gives up after 8 s. For example, the first tick at 2
		// s stores its time, and the tick at 11 s sees a gap of 9000 ms, which is over 8000, so it
		// dismisses the dialog and shows a toast.
		pd = Utils.loading(context, getString(R.string.loading));
		isProgressShow = true;
		if (timer != null) {
			timer.cancel();
		}
		timer = new Timer("delay_loading_timer");
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				long currentTime = System.currentTimeMillis();
				if (loadTimeOut == 0) {
					loadTimeOut = currentTime;
				}
				if (!isLocalOperate) {
					if (currentTime - loadTimeOut > 8 * 1000) {
						pd.dismiss();
						timer.cancel();
						loadTimeOut = 0;
						Toast.makeShort(context, getString(R.string.wifi_not_connect));
					}
				}
				// Once connected, the poll stops itself, dismisses the dialog and hands over to
				// startTimeOut.
				if (isWifiConnected(context)) {
					if (isProgressShow) {
						pd.dismiss();
						timer.cancel();
						startTimeOut();
						isRadaring = true;
					}
				}
			}
		}, 2000, 1000);
	}

	// 判断wifi是否已经连接
	public static boolean isWifiConnected(Context context) {
		// Checks only the TYPE_WIFI network's connected state; other network types are ignored.
		ConnectivityManager networktCm = (ConnectivityManager) context.
				getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo wireNetwork = networktCm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		if (wireNetwork.isConnected()) {
			return true;
		}
		return false;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if (Utils.isFastDoubleClick()) {
			return;
		}
		// Every list entry came from startSearch, which stores the ScanResult under the same SSID
		// before posting it, so the lookup finds that scan result.
		searchResult = list.get(position);
		scanResult = resultMap.get(searchResult);
		wifiNext();
	}

	private void wifiNext() {
		if (searchResult == null) {
			Toast.makeShort(this, R.string.wifi_hotspot_not_exsit);
			return;
		}
		// Any button press in the dialog closes it, but only btn_ok writes the Wi-Fi
		// configuration.
		dialog = Utils.dialog(this, getString(R.string.alert_info),
				getString(R.string.wifi_modify_net_warning), false, new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (Utils.isFastDoubleClick()) {
							return;
						}
						int id = v.getId();
						if (id == R.id.btn_ok) {
							addWifiConfig();
						}
						dialog.dismiss();
					}
				});
	}

	/**
	 * Runs on a new thread because it calls WifiManager and starts the next activity. If a saved
	 * configuration for the SSID exists, key-management bit 0 (KeyMgmt.NONE) decides the branch. A
	 * config without that bit is disabled, removed and rebuilt with an empty password and the
	 * encryption type read from the scan result; a config with that bit set is only re-enabled.
	 * With no saved configuration, a new one is created the same way. In every case the
	 * configuration is saved and Wi-Fi reconnects.
	 */
	private void addWifiConfig() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				WifiConfiguration wifiConfiguration = wifiAdmin.isExsits(searchResult);
				if (wifiConfiguration != null) {
					//判断：排除【allowedKeyManagement.get(0)==true】的wifi
					if (!wifiConfiguration.allowedKeyManagement.get(0)) {
						//移除已有配置，重新生成该热点的配置
						wifiAdmin.getWifiManager().disableNetwork(wifiConfiguration.networkId);
						wifiAdmin.getWifiManager().removeNetwork(wifiConfiguration.networkId);
						int type = wifiAdmin.getEncryptionMethod(scanResult);
						WifiConfiguration hfwifiCfg = wifiAdmin.createWifiInfo(searchResult, "", type);
						wifiAdmin.addNetwork(hfwifiCfg);
					} else {
						wifiAdmin.getWifiManager().enableNetwork(wifiConfiguration.networkId, true);
					}
					wifiAdmin.getWifiManager().saveConfiguration();
					wifiAdmin.getWifiManager().reconnect();
				} else {
					//不存在配置，直接生成该热点的配置
					int type = wifiAdmin.getEncryptionMethod(scanResult);
					WifiConfiguration hfwifiCfg = wifiAdmin.createWifiInfo(searchResult, "", type);
					wifiAdmin.addNetwork(hfwifiCfg);
					wifiAdmin.getWifiManager().saveConfiguration();
					wifiAdmin.getWifiManager().reconnect();
				}
				Intent intent = new Intent(context, DeviceWifiActivity.class);
				// Upper-cased as before, so the MAC that DeviceWifiActivity derives from it and
				// sends to the device is unchanged; only the wifi config uses the real SSID.
				intent.putExtra("searchResult", searchResult.toUpperCase());
				// DID is the second underscore-separated part of the SSID, upper-cased; for
				// example "dev_ab12_x" gives "AB12". The SSID must therefore contain an
				// underscore.
				intent.putExtra("DID", searchResult.split("_")[1].toUpperCase());
				startActivityForResult(intent, 1);
			}
		}).start();
	}

	/**
	 * One-shot timer that fires 10 s later and reports a timeout only if the user has not picked a
	 * hotspot by then.
	 */
	public void excuteTimeOutTimer() {
		timeOutTimer = new Timer();
		TimerTask timeOutTask = new TimerTask() {
			@Override
			public void run() {
				if (Tools.isEmpty(searchResult)) {
					Message msg = new Message();
					msg.what = TIMEOUT_SHOWDIALOG;
					mHandler.sendMessage(msg);
				}
			}
		};
		timeOutTimer.schedule(timeOutTask, 10 * 1000);
	}

	/**
	 * Runs on the main thread through mHandler. It reads the current scan list and matches SSIDs
	 * by their upper-cased form, but stores and posts the original SSID. Any exception, for
	 * example from a null SSID, is logged and ends this pass.
	 */
	public void startSearch() {
		try {
			wifiAdmin.startScan();
			List<ScanResult> results = wifiAdmin.getWifiList();
			for (ScanResult result : results) {
				if (Tools.isEmpty(result)) {
					continue;
				}
				String ssid = result.SSID;
				if (Utils.isAPDevice(ssid.toUpperCase())) {//是否为设备热点
					resultMap.put(ssid, result);
					Message msg = new Message();
					msg.what = SEARCHED_DEVICE_HOTSPOT;
					msg.obj = ssid;
					mHandler.sendMessage(msg);
				}
			}
		} catch (Exception e) {
			Log.e(TAG, "startSearch failed", e);
		}
	}

	/**
	 * The timeout is armed first, then RADARDING_START is posted from a separate thread, so the
	 * scan itself still runs on the handler's main thread.
	 */
	public void startTimeOut() {
		excuteTimeOutTimer();
		Thread thread = new Thread() {
			@Override
			public void run() {
				Message msg = new Message();
				msg.what = RADARDING_START;
				mHandler.sendMessage(msg);
			}
		};
		thread.start();
	}

	@Override
	public void onStop() {
		super.onStop();
		// Stops the search and timeout timers here; the Wi-Fi poll timer is cancelled only in
		// onDestroy.
		stopTimer();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (timer != null) {
			timer.cancel();
		}
	}

	private void stopTimer() {
		if (mTimer != null) {
			mTimer.cancel();
		}
		if (timeOutTimer != null) {
			timeOutTimer.cancel();
		}
	}

	/**
	 * Ends the search phase. A list that already has hotspots is kept; otherwise the hint is shown
	 * again with the "not exist" text.
	 */
	private void viewDialog() {
		isRadaring = false;
		stopTimer();
		if (list.size() > 0) {
			return;
		}
		showSearch();
		tv_wifi_hotspot.setText(getString(R.string.wifi_hotspot_not_exsit));
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Result code 1 with data means the next screen supplied an intent to continue with; this
		// screen launches it and finishes. Any other result falls through to the base class.
		if (resultCode == 1 && intent != null) {
			startActivity(intent);
			finish();
		} else {
			super.onActivityResult(requestCode, resultCode, intent);
		}
	}

	/**
	 * Time of the last accepted refresh click. Clicks are throttled to one per 5 s: a click at 0 s
	 * is accepted, one at 3 s is ignored, and one at 6 s is accepted.
	 */
	private long currentTime = 0;
	private boolean isLocalOperate = false;

	@Override
	public void onClick(View v) {
		if (Utils.isFastDoubleClick()) {
			return;
		}
		int id = v.getId();
		if (id == R.id.right_operate) {
			long time = System.currentTimeMillis();
			if (time - currentTime >= 5 * 1000) {
				// Once the user has refreshed, later polls skip the 8-second no-Wi-Fi cutoff and
				// wait until Wi-Fi connects.
				isLocalOperate = true;
				tv_wifi_hotspot.setText(getString(R.string.wifi_searching));
				list.clear();
				wifiHotspotAdapter.update(list);
				showSearch();
				getWifiInfo();
				currentTime = time;
			}
		}
	}
}
