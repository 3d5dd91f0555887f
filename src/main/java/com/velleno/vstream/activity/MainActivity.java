/*
 * Hosts the main screen's four tab fragments in one container and switches between them by hiding
 * one and showing the other. `currentIndex` holds the requested tab and `historyTabIndex` holds
 * the tab now shown; `initTab` reconciles the two and writes the result back into the launching
 * intent so `onResume` can restore it. A background thread polls push records about once a second
 * and posts to `m_handler`, which updates the badge on the thread that created the handler. The
 * back key calls `clearData`, which stops that loop, disconnects the listed devices and clears the
 * device list.
 */
package com.velleno.vstream.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import com.welteren.core.utils.HttpOperate;
import com.welteren.gcd10000.core.global.DevicesManage;
import com.velleno.vstream.R;
import com.velleno.vstream.adapter.AdapterUtil;
import com.velleno.vstream.db.DBManager;
import com.velleno.vstream.entity.DeviceVO;
import com.velleno.vstream.entity.PageVO;
import com.velleno.vstream.entity.PushVO;
import com.velleno.vstream.fragment.AlbumFragment;
import com.velleno.vstream.fragment.HomeFragment;
import com.velleno.vstream.fragment.MessageFragment;
import com.velleno.vstream.fragment.MyFragment;
import com.velleno.vstream.global.FList;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class MainActivity extends FragmentActivity {
	/**
	 * These indexes are positions in `fragments`, `iv_tabHosts` and `tv_tabHosts`, so they must
	 * stay within 0 to 3.
	 */
	public static final int INDEX_HOME = 0;
	public static final int INDEX_MESSAGE = 1;
	public static final int INDEX_ALBUM = 2;
	public static final int INDEX_MY = 3;
	private static final int eExternal_PermissionId = 1;
	private static final String TAG = MainActivity.class.getName();
	public LinearLayout ll_push_msg;
	public TextView tv_push_msg;
	/**
	 * Static reference set in `onCreate` and cleared both in `onDestroy` and on the back key.
	 */
	public static MainActivity mSelf = null;
	private Context mcontext;

	private HomeFragment homeFragment;
	private MessageFragment messageFragment;
	private AlbumFragment albumFragment;
	private MyFragment myFragment;
	private Fragment[] fragments;
	private ImageView[] iv_tabHosts;
	private TextView[] tv_tabHosts;
	private int historyTabIndex = INDEX_HOME;
	public int currentIndex = INDEX_HOME;
	public boolean isLocal = false;
	private FragmentTransaction transaction;
	private SharedPreferences session;
	private boolean isExternalEnable = false;
	/**
	 * Volatile because the poll thread reads it while the main thread and the `clearData` thread
	 * write it.
	 */
	private volatile boolean isRunning = true;
	private int badgeCount = 0;
	/**
	 * Created during construction without an explicit looper, so it runs on the constructing
	 * thread's looper; `badgeCount` is written by the poll thread and only displayed here, and the
	 * badge is hidden at zero.
	 */
	private Handler m_handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (null != tv_push_msg) {
				tv_push_msg.setText(String.valueOf(badgeCount));
				int visible = View.VISIBLE;
				if (badgeCount == 0) {
					visible = View.GONE;
				}
				tv_push_msg.setVisibility(visible);
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		mcontext = MainActivity.this;
		session = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
		isLocal = session.getBoolean("isLocal", false);
		// The `index` extra chooses the first fragment shown; without it the home tab is used.
		currentIndex = getIntent().getIntExtra("index", INDEX_HOME);
		initView();
		setUpView();
		mSelf = this;

		if (getIntent() != null) {
			HomeFragment.mPushDevid = getIntent().getStringExtra("devid");
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// `isRunning` is false only after `onDestroy` or `clearData`, and in that case the poll
		// loop is restarted here.
		if (!isRunning) {
			initbadge();
		}
		// `initTab` wrote the last selected tab into this extra, so re-reading it keeps the
		// selection across resumes.
		currentIndex = getIntent().getIntExtra("index", MainActivity.INDEX_HOME);
		initTab();
	}

	@Override
	protected void onDestroy() {
		mSelf = null;
		isRunning = false;
		super.onDestroy();
	}

	public void procPushInfo(String devid) {

		DeviceVO device = FList.getInstance().getDeviceVOById(devid);
		Log.d(TAG, devid + " is exist ?" + device);
		// Only a device already in the list is opened; an unknown `devid` is ignored apart from
		// the log line.
		if (null != device) {
			AdapterUtil.operateIPC(this, device);
		}
	}


	private void initView() {
		iv_tabHosts = new ImageView[4];
		iv_tabHosts[INDEX_HOME] = (ImageView) findViewById(R.id.iv_tab_home);
		iv_tabHosts[INDEX_MESSAGE] = (ImageView) findViewById(R.id.iv_tab_message);
		iv_tabHosts[INDEX_ALBUM] = (ImageView) findViewById(R.id.iv_tab_album);
		iv_tabHosts[INDEX_MY] = (ImageView) findViewById(R.id.iv_tab_my);

		tv_tabHosts = new TextView[4];
		tv_tabHosts[INDEX_HOME] = (TextView) findViewById(R.id.tv_tab_home);
		tv_tabHosts[INDEX_MESSAGE] = (TextView) findViewById(R.id.tv_tab_message);
		tv_tabHosts[INDEX_ALBUM] = (TextView) findViewById(R.id.tv_tab_album);
		tv_tabHosts[INDEX_MY] = (TextView) findViewById(R.id.tv_tab_my);
		// `historyTabIndex` is still `INDEX_HOME` here, so the home tab is highlighted even when
		// another index was requested; `initTab` in `onResume` moves the highlight.
		iv_tabHosts[historyTabIndex].setSelected(true);
		tv_tabHosts[historyTabIndex].setSelected(true);

		ll_push_msg = (LinearLayout) findViewById(R.id.ll_push_msg);
		tv_push_msg = (TextView) findViewById(R.id.tv_push_msg);

		initFragment();
	}


	private void initFragment() {
		homeFragment = new HomeFragment();
		messageFragment = new MessageFragment();
		albumFragment = new AlbumFragment();
		myFragment = new MyFragment();
		fragments = new Fragment[]{homeFragment, messageFragment, albumFragment, myFragment};
		transaction = getSupportFragmentManager().beginTransaction();
		// Only the starting fragment is added now, always tagged with the home string; `initTab`
		// adds the others when they are first selected.
		transaction.add(R.id.rl_frag_container, fragments[currentIndex], getString(R.string.home)).show(fragments[currentIndex]).commit();
	}

	private void setUpView() {
		initbadge();
		onStartCheckNetwork();
	}

	private void onStartCheckNetwork() {
		HttpOperate.getAPNType(this);
	}

	/**
	 * @return 是否有权限
	 */
	public boolean requestPower(String strPermission, int requestId, boolean isShowAlert) {
		boolean isEnable = false;
		// Returns true only when permission is already granted; a request made here reports its
		// answer later, so this call still returns false.
		int camerResult = ContextCompat.checkSelfPermission(this, strPermission);
		if (camerResult != PackageManager.PERMISSION_GRANTED) {
			if (isShowAlert) {
				ActivityCompat.requestPermissions(MainActivity.this, new String[]{strPermission}, requestId);
			}
			isEnable = false;
		} else {
			isEnable = true;
		}
		return isEnable;
	}

	public void onTabClick(View view) {
		int id = view.getId();
		if (id == R.id.ll_tab_home) {
			currentIndex = INDEX_HOME;
		} else if (id == R.id.ll_tab_message) {
			currentIndex = INDEX_MESSAGE;
		} else if (id == R.id.ll_tab_album) {
			currentIndex = INDEX_ALBUM;
		} else if (id == R.id.ll_tab_my) {
			currentIndex = INDEX_MY;
		}
		initTab();
	}

	private void initTab() {
		// Selecting the current tab makes no transaction, and hiding instead of removing keeps
		// each fragment's state.
		if (historyTabIndex != currentIndex) {
			transaction = getSupportFragmentManager().beginTransaction();
			transaction.hide(fragments[historyTabIndex]);
			if (!fragments[currentIndex].isAdded()) {
				transaction.add(R.id.rl_frag_container, fragments[currentIndex]);
			}
			transaction.show(fragments[currentIndex]).commit();
		}

		getIntent().putExtra("index", currentIndex);
		iv_tabHosts[historyTabIndex].setSelected(false);
		tv_tabHosts[historyTabIndex].setSelected(false);
		iv_tabHosts[currentIndex].setSelected(true);
		tv_tabHosts[currentIndex].setSelected(true);
		historyTabIndex = currentIndex;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first key-down event is handled (repeat count 0); back finishes the activity
		// after clearing data instead of the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getRepeatCount() == 0) {
			mSelf = null;
			clearData();
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		// Results are forwarded only while the home tab is current; results arriving on other tabs
		// are dropped.
		if (null != homeFragment && currentIndex == INDEX_HOME) {
			homeFragment.onActivityResult(requestCode, resultCode, data);
			return;
		}

	}

	private void initbadge() {
		// Set before the thread starts so its loop runs at least until the next stop.
		isRunning = true;
		new Thread(new Runnable() {
			int countIndex = 0;

			@Override
			public void run() {
				while (isRunning) {
					try {
						Thread.sleep(1000);
						List<DeviceVO> deviceVOS = FList.getInstance().list();
						List<String> dids = new ArrayList<String>();
						for (DeviceVO deviceVO : deviceVOS) {
							dids.add(deviceVO.getDid());
						}
						// Queries push records for all listed device ids, ordered by time
						// descending; the badge takes its value from the count of the first record
						// returned.
						List<PushVO> pushVOs = DBManager.findMorePush(MainActivity.this, "did", dids, new PageVO("time", "desc"), 0, 10);
						int tmp = 0;
						if (!pushVOs.isEmpty()) {
							// A count that does not parse throws and is caught below, so the badge
							// keeps its previous value for that round.
							tmp = Integer.parseInt(pushVOs.get(0).getCount());
						}
						if (badgeCount != tmp) {
							badgeCount = tmp;
						}
						// Posted every round even when the count is unchanged.
						m_handler.sendEmptyMessage(0);
						// every few rounds, re-check devices whose status is still pending
						if (countIndex++ >= 5) {
							// `countIndex` goes 0 to 4 in the first five rounds without matching,
							// reaches 5 on the sixth, then restarts, so the check runs every sixth
							// round.
							countIndex = 0;
							List<DeviceVO> m_devices = FList.getInstance().list();
							for (DeviceVO device : m_devices) {
								if (device.getIsOnline().intValue() == 2) {
									DevicesManage.getInstance().checkStatus(device.getDid());
								}
							}
						}
					} catch (Exception ex) {

					}
				}
			}
		}).start();
	}

	public void clearData() {
		new Thread(
				new Runnable() {
					@Override
					public void run() {
						// The poll loop sees this at its next check; every device id in the map is
						// then disconnected in one call before the list is cleared.
						isRunning = false;
						Map<String, DeviceVO> alertList = FList.getInstance().map();
						if (alertList.size() > 0) {
							DevicesManage.getInstance().disconnectDevice(alertList.keySet().toArray(new String[0]));
						}
						FList.getInstance().clear();
					}
				}).start();
	}
}
