/*
 * Shows a list of demo devices fetched from a web service and keeps their online, crowded and
 * capability flags current. Each resume sends an HTTP request whose reply reaches messageHandler.
 * The handler rebuilds devices and the did-to-position map, then asks for each device's status on
 * a background thread. Broadcasts about device state look devices up through that map and update
 * the entries in place. On destroy every listed device is disconnected on a background thread.
 */
package com.welteren.cay.activity;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ListView;

import lib.web.client.config.AppConfig;
import lib.web.client.http.HttpUtil;
import lib.common.base.lang.text.StringUtils;

import com.welteren.cay.adapter.DeviceListAdapter;
import com.welteren.cay.entity.DeviceVO;
import com.welteren.cay.util.DialogUtils;
import com.welteren.core.utils.Toast;
import com.welteren.gcd10000.core.global.DevicesManage;
import com.velleno.vstream.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class DemoCenterActivity extends BaseActivity implements View.OnClickListener {
	private static final String TAG = DemoCenterActivity.class.getSimpleName();
	private Context activityContext;
	private boolean loadingShown = false;
	private Handler messageHandler;
	private ProgressDialog loadingDialog;
	private ListView deviceListView;
	private List<DeviceVO> devices = new ArrayList<>();
	/**
	 * Maps each did to its position in devices; it is cleared and refilled with the list, so
	 * receiver lookups stay in step with it.
	 */
	private Map<String, Integer> deviceIndexByDid = new HashMap<>();
	private DeviceListAdapter deviceAdapter;
	/**
	 * Set once the adapter and receiver exist, so onResume fetches only after setup is complete.
	 */
	private boolean shouldFetchDevices = false;


	private void fetchDemoList()
	{
		StringBuffer sb = new StringBuffer().append("http://erp.example:8080/p6s/api/mgr/demo/findDemo").append("/")
				.append(AppConfig.appId);
		// The reply comes back as a Message to messageHandler, which treats what -1 as a failed
		// request.
		HttpUtil.request(messageHandler, sb.toString(), 1, null);
	}

	@SuppressLint("HandlerLeak")
    private void initHandler() {
		messageHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// Any reply, failed or not, ends the loading state first.
				if (loadingShown) {
					loadingShown = false;
					loadingDialog.dismiss();
				}
				if (msg.what == -1) {
					Toast.makeShort(activityContext, getString(R.string.server_data_exception));
					return;
				}
				try {
					JSONObject demoObject = new JSONObject(msg.obj.toString());
					String code = demoObject.getString("code");
					String data = demoObject.getString("data");
					// Code 1 is an error reply, and only data 1 produces a message; other error
					// replies leave the list unchanged.
					if ("1".equals(code)) {
						if ("1".equals(data)) {
							Toast.makeShort(activityContext, getString(R.string.param_error));
						}
					} else {
						devices.clear();
						deviceIndexByDid.clear();
						JSONArray deviceArray = demoObject.getJSONArray("data");
						if (deviceArray.length() <= 0) {
							deviceAdapter.updateData(devices);
							Toast.makeShort(activityContext, getString(R.string.no_find_device_data));
							return;
						}
						for (int i = 0; i < deviceArray.length(); i++) {
							JSONObject deviceObject = deviceArray.getJSONObject(i);
							String sn = deviceObject.getString("sn");
							String did = deviceObject.getString("did");
							String username = deviceObject.getString("username");
							String pwd = deviceObject.getString("pwd");
							String alias = deviceObject.getString("alias");
							String callCountStr = deviceObject.getString("callCount");
							int callCount = 0;
							if (!StringUtils.isEmpty(callCountStr)){
								callCount = Integer.parseInt(callCountStr);
							}
							// Entries without a did are skipped, so each stored position points at
							// its own entry; a repeated did maps to its last entry.
							if (!StringUtils.isEmpty(did)) {
								DeviceVO deviceVO = new DeviceVO(sn, did, alias, username, pwd, callCount);
								devices.add(deviceVO);
								deviceIndexByDid.put(did, devices.size() - 1);
							}
						}
						deviceAdapter.updateData(devices);
						// The status checks walk a copy, spaced 20 ms apart, so a later rebuild of
						// devices does not change the loop.
						final List<DeviceVO> snapshot = new ArrayList<>(devices);
						new Thread(new Runnable() {
							@Override
							public void run() {
								try
								{
									for(DeviceVO dev : snapshot)
									{
										Thread.sleep(20);
										DevicesManage.getInstance().checkStatus(dev.getDid());
									}
								}
								catch(Exception ex)
								{
									
								}
							}
						}).start();
					}
				} catch (Exception e) {
					Log.e(TAG, e.toString(), e);
				}
			}
		};
	}

	@SuppressLint("NewApi")
    private void bindListView() {
		deviceListView = (ListView) findViewById(R.id.lv_device_info);
		loadingShown = true;
		loadingDialog = DialogUtils.showLoadingDialog(activityContext, getString(R.string.data_loading));
		right_cut_operate.setOnClickListener(this);
	}

	private void initAdapter()
	{
		deviceAdapter = new DeviceListAdapter(this, devices);
		deviceListView.setAdapter(deviceAdapter);
		registerDeviceReceiver();
		shouldFetchDevices = true;
	}

	boolean receiverRegistered = false;

	public void registerDeviceReceiver()
	{
		receiverRegistered = true;
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.welteren.gcd10000.TOO_MANY_CLIENT");
		filter.addAction("com.welteren.gcd10000.GET_DEVICES_STATE");
		filter.addAction("com.welteren.gcd10000.RET_DEVICECAP");
		filter.addAction("com.welteren.gcd10000.RET_AUTH");
		registerReceiver(deviceStateReceiver, filter,
				getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
	}

	/**
	 * Updates the DeviceVO found through deviceIndexByDid and ignores dids not in the current
	 * list. A device reported online (status 1) gets a capability request. RET_DEVICECAP sets the
	 * mask flag only when the extra is yes, and RET_AUTH changes nothing. Only the crowding and
	 * state branches refresh the adapter.
	 */
	BroadcastReceiver deviceStateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			Integer idx = null;

			if ("com.welteren.gcd10000.TOO_MANY_CLIENT".equals(action)) {
				String did = intent.getStringExtra("DID");
				idx = deviceIndexByDid.get(did);
				if(idx == null)
				{
					return;
				}
				DeviceVO dev = devices.get(idx);
				dev.setTooMany(true);
				devices.set(idx, dev);
			} else if ("com.welteren.gcd10000.RET_AUTH".equals(action)) {
				String ret = intent.getStringExtra("result");
				String did = intent.getStringExtra("DID");
				return;
			} else if ("com.welteren.gcd10000.GET_DEVICES_STATE".equals(action)) {
				String did = intent.getStringExtra("DID");
				int status = intent.getIntExtra("status", 0);
				idx = deviceIndexByDid.get(did);
				if(idx == null)
				{
					return;
				}
				DeviceVO dev = devices.get(idx);
				dev.setIsOnline(status);
				if (status == 1)
					DevicesManage.getInstance().getDeviceCap(did);
			}
			else
			{
				// capability results only update the device entry, the list is not refreshed
				if(intent.getAction().equals("com.welteren.gcd10000.RET_DEVICECAP"))
				{
					String did = intent.getStringExtra("DID");
					String turnOnMask = intent.getStringExtra("support_mask_for_realstream");
					idx = deviceIndexByDid.get(did);
					if(idx == null)
					{
						return;
					}
					DeviceVO dev = devices.get(idx);
					dev.setIsOpenMask((turnOnMask != null) && ("yes".equals(turnOnMask)) ? true : false);
				}
				return;
			}
			deviceAdapter.updateData(devices);
		}
	};


	@Override
	public void onClick(View arg0) {

		if (DialogUtils.isFastClick())
			return;
		switch (arg0.getId()) {

		}

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_demo_center);
		activityContext = this;
		initTitleView();
		tv_page_title.setText(this.getString(R.string.demo_center));
		this.hideRightOperate();
		bindListView();
		// initHandler must run before initAdapter, because initAdapter enables the fetch that
		// onResume sends through messageHandler.
		initHandler();
		initAdapter();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (loadingShown) {
			loadingShown = false;
			loadingDialog.dismiss();
		}
		if(receiverRegistered)
		{
			receiverRegistered = false;
			unregisterReceiver(deviceStateReceiver);
		}

		// Collects every listed did and disconnects them all in one call, off the main thread.
		new Thread(new Runnable() {
			@Override
			public void run() {
				/*退出时将所有设备函数断开*/
				if(devices != null && devices.size() > 0)
				{
					List<String> didList = new ArrayList<>();
					for(DeviceVO vo : devices)
					{
						didList.add(vo.getDid());
					}

					DevicesManage.getInstance().disconnectDevice(didList.toArray(new String[0]));
				}
			}
		}).start();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Fetches on every resume, so the list is rebuilt each time the user returns to the
		// screen.
		if(shouldFetchDevices)
		{
			fetchDemoList();
		}
	}
}
