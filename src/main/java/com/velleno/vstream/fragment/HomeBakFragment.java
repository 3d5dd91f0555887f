/*
 * Shows the account's camera list. refresh() posts to a cloud endpoint, and getDeviceInfo parses
 * the reply, decrypts passwords and rebuilds the shared FList singleton behind DeviceBakAdapter.
 * Device broadcasts, caught by receiver, then move each device along: a status of 1 leads to
 * verification, the auth result leads to capability or info queries, and later replies fill in
 * fields on the device. Every REFLASH_START also starts a LAN search, and its results (message 18)
 * gather in deviceMap as a "discovered devices" banner. The receiver is registered in setUpView,
 * switched off and on with hide/show, and unregistered in onDestroy.
 */
package com.velleno.vstream.fragment;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welteren.core.utils.DESUtil;
import com.welteren.core.utils.Toast;
import com.welteren.erp.constants.ErpConstants;
import com.welteren.erp.operate.HttpOperate;
import com.welteren.gcd10000.core.global.DevicesManage;
import com.welteren.gcd10000.core.shake.ShakeManager;
import com.lingdian.common.tools.util.Tools;
import com.velleno.vstream.R;
import com.velleno.vstream.activity.DeviceLANScanActivity;
import com.velleno.vstream.activity.DeviceListDIDActivity;
import com.velleno.vstream.activity.DeviceSelectAddActivity;
import com.velleno.vstream.activity.GroupAddActivity;
import com.velleno.vstream.activity.LoginActivity;
import com.velleno.vstream.activity.MainActivity;
import com.velleno.vstream.adapter.DeviceBakAdapter;
import com.velleno.vstream.adapter.GroupColumnAdapter;
import com.velleno.vstream.entity.DeviceVO;
import com.velleno.vstream.entity.GroupDeviceVO;
import com.velleno.vstream.entity.GroupVO;
import com.velleno.vstream.global.FList;
import com.velleno.vstream.global.NpcCommon;
import com.velleno.vstream.utils.Utils;
import com.velleno.vstream.widget.MyListView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

public class HomeBakFragment extends BaseFragment implements OnClickListener {
    private static final String TAG = HomeBakFragment.class.getSimpleName();
    /**
     * The 'what' codes handled by mHandler. Codes 1 to 3 drive the search and reload cycle. Codes
     * 10100 to 10104 switch the empty-state view and the discovery banner.
     */
    private static final int RADARDING_START = 1;
    private static final int TIMEOUT_SHOWDIALOG = 2;
    private static final int REFLASH_START = 3;

    private static final int NOTHING_HIDE = 10100;
    private static final int NOTHING_SHOW = 10101;
    private static final int NOTHING_CONTROL = 10102;
    private static final int DISCOVER_DEVICE_SHOW = 10103;
    private static final int DISCOVER_DEVICE_HIDE = 10104;
    /**
     * Stays true until getDeviceInfo handles the first list reply. Until then onResume does no
     * reload, so it does not repeat the load that setUpView already queued.
     */
    boolean isFirstRefresh = true;
    /**
     * DIDs whose clock has already been asked for after a successful auth. Each device's time is
     * therefore fetched at most once for the life of this fragment instance.
     */
    Set<String> deviceTimeSet = new HashSet<String>();
    private MainActivity activity;

    private SharedPreferences session;

    AlertDialog alertDialog;
    AlertDialog dialog;
    AlertDialog dialogAdd;

    private ProgressDialog pd;
    private MyListView lv_device_info;
    private LinearLayout ll_discover_device;
    private TextView tv_discover_device;
    private LinearLayout ll_nothing;
    private FList flist;
    private DeviceBakAdapter deviceAdapter;
    private GroupColumnAdapter groupColumnAdapter;


    /**
     * Switches the add button between opening GroupAddActivity (true) and the add-device menu
     * (false).
     */
    private boolean isDataType = false;
    List<GroupVO> groups = new ArrayList<GroupVO>();

    /**
     * Makes sure pd is dismissed once per showing. Each place that shows pd sets this to true, and
     * the reply handlers clear it before they dismiss.
     */
    private boolean progressShow = false;
    /**
     * Counts failures of the device-list request. The first failure (0 becomes 1) retries once,
     * the second (1 becomes 2) shows a toast, and a good reply resets it to 0.
     */
    private int autoCount = 0;
    /**
     * Time of the last manual reload. Pull-to-refresh and the left button ignore any request that
     * comes less than 3000 ms after it.
     */
    private long timeLastOperate;
    /**
     * Tracks whether receiver is registered, so it is neither registered twice nor unregistered
     * while absent.
     */
    boolean isRegFilter = false;
    /**
     * Set by the fallback branch of onActivityResult so that the next onResume skips its reload
     * once, and then clears itself.
     */
    boolean isReflash = false;
    /**
     * DID handed back by a child activity, with a retry budget. Status broadcasts for this DID
     * that are not 1 re-check the device while didCount counts 3, 2, 1, 0. The fourth one gives up
     * and resets both fields.
     */
    public String didStr;
    public int didCount = 3;
    /**
     * The status-poll timer. It is null when not running, and onDestroy cancels it and sets it
     * back to null.
     */
    private Timer m_timer_now;

    /**
     * Decrypts the "pwd" field of each device record in getDeviceInfo.
     */
    private DESUtil desUtil = new DESUtil(ErpConstants.DES_ENCRYPT_DECRYPT_KEY);

    /**
     * Receives only the reply to refresh(). Message codes go to the separate mHandler further
     * down.
     */
    Handler mhandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            getDeviceInfo(msg);
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_home, container, false);
    }

    @Override
    protected void initView() {
        // FList is process-wide, so clearing it drops devices left by an earlier instance before
        // the list is rebuilt from the server.
        flist = FList.getInstance();
        flist.clear();
        activity = (MainActivity) getActivity();
        session = PreferenceManager.getDefaultSharedPreferences(activity);
        modifyLeftImage(R.drawable.tab_refresh_press);
        showLeftOperate();
        left_operate.setOnClickListener(this);
        tv_page_title.setText(getString(R.string.home_title));
        modifyRightImage(R.drawable.tab_add_press);
        tv_page_title.setVisibility(View.VISIBLE);
        ll_page_title.setVisibility(View.GONE);
        right_cut_operate.setOnClickListener(this);
        right_operate.setOnClickListener(this);
        // getView() is only non-null once onCreateView has returned the inflated layout.
        lv_device_info = (MyListView) getView().findViewById(R.id.lv_device_info);
        ll_discover_device = (LinearLayout) getView().findViewById(R.id.ll_discover_device);
        tv_discover_device = (TextView) getView().findViewById(R.id.tv_discover_device);
        ll_discover_device.setOnClickListener(this);
        ll_nothing = (LinearLayout) getView().findViewById(R.id.ll_nothing_device);
        ll_nothing.setVisibility(View.GONE);
    }

    @Override
    protected void setUpView() {
        regFilter();
        deviceAdapter = new DeviceBakAdapter(getActivity(), this);
        lv_device_info.setAdapter(deviceAdapter);

        lv_device_info.setonRefreshListener(new MyListView.OnRefreshListener() {
            public void onRefresh() {
                // doInBackground only queues a main-thread message through initTask, under the
                // same 3000 ms throttle as the left button. onPostExecute then closes the pull
                // header on the UI thread.
                new AsyncTask<Void, Void, Void>() {
                    @Override
                    protected Void doInBackground(Void... params) {
                        if (System.currentTimeMillis() - timeLastOperate >= 3000) {
                            initTask(getString(R.string.getting_update_later));
                            timeLastOperate = System.currentTimeMillis();
                        }
                        return null;
                    }

                    protected void onPostExecute(Void result) {
                        lv_device_info.onRefreshComplete();
                    }
                }.execute(null, null, null);
            }
        });
        // This loading dialog is dismissed by getDeviceInfo when the list reply arrives, or when
        // the request fails.
        progressShow = true;
        pd = Utils.loading(activity, getString(R.string.data_loading));
        mHandler.sendEmptyMessage(REFLASH_START);
    }

    /**
     * Does nothing if the timer already exists. The first run is at 10 s and then every 20 s. Each
     * run asks DevicesManage to check every DID in the current FList list, 10 ms apart. An
     * exception for one device is swallowed so the loop moves on to the rest.
     */
    protected void initTimerStatus() {
        if( m_timer_now != null ) return;
        m_timer_now = new Timer("refresh_device_status_check");
        m_timer_now.schedule(new TimerTask() {
            @Override
            public void run() {

                List<DeviceVO> lst = flist.list();
                if (!lst.isEmpty()) {
                    for (final DeviceVO vo : lst) {
                        try {
                            Thread.sleep(10);
                            DevicesManage.getInstance().checkStatus(vo.getDid());
                        } catch (Exception e) {
                        }
                    }
                }
            }
        }, 10000, 20000);
    }

    /**
     * The hint argument is unused. This only queues REFLASH_START, which reloads the list and
     * starts a LAN search.
     */
    public void initTask(String hint) {
        mHandler.sendEmptyMessage(REFLASH_START);
    }

    /**
     * Tabs are switched by hide/show, so the receiver only gets broadcasts while this tab is
     * visible. The flag keeps registration balanced.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        if (hidden) {
            if (isRegFilter) {
                isRegFilter = false;
                getActivity().unregisterReceiver(receiver);
            }
        } else {
            if (!isRegFilter) {
                isRegFilter = true;
                regFilter();
            }
        }
        super.onHiddenChanged(hidden);
    }

    /**
     * Stops any running LAN search before showing the add menu. Adding a device uses request code
     * 200, which makes onActivityResult reload the list.
     */
    private void initOperateMenu() {
        ShakeManager.getInstance().stopShaking();
        dialogAdd = Utils.dialogAdd(activity, new OnClickListener() {
            @Override
            public void onClick(final View v) {
                if (Utils.isFastDoubleClick()) {
                    return;
                }

                int id = v.getId();
                if (id == R.id.ll_add_device) {
                    startActivityForResult(new Intent(activity, DeviceSelectAddActivity.class), 200);
                } else if (id == R.id.ll_lan_scan) {
                    startActivity(new Intent(activity, DeviceLANScanActivity.class));
                }
                dialogAdd.dismiss();
            }
        });
    }

    private void operateEmptyGroup() {
        if (isDataType) {
            groups.size();
        }
    }

    /**
     * Rapid double taps are dropped before any branch runs. The page-device, page-group and
     * right-cut ids are accepted but do nothing.
     */
    @Override
    public void onClick(final View v) {
        if (Utils.isFastDoubleClick()) {
            return;
        }
        int id = v.getId();
        if (id == R.id.tv_page_device || id == R.id.tv_page_group) {
        } else if (id == R.id.right_operate) {
            if (isDataType) {
                startActivity(new Intent(getActivity(), GroupAddActivity.class));
            } else {
                initOperateMenu();
            }
        } else if (id == R.id.left_operate) {
            // Same 3000 ms throttle as pull-to-refresh. Unlike REFLASH_START this calls refresh()
            // directly, so deviceMap is kept and no LAN search starts.
            if (System.currentTimeMillis() - timeLastOperate >= 3000) {
                progressShow = true;
                pd = Utils.loading(activity, getString(R.string.data_loading));
                refresh();
                timeLastOperate = System.currentTimeMillis();
            }
        } else if (id == R.id.right_cut_operate) {
        } else if (id == R.id.ll_discover_device) {
            Intent intent = new Intent(activity, DeviceListDIDActivity.class);
            // Copies the discovered devices into an ArrayList. The cast picks the Serializable
            // overload of putExtra.
            List<DeviceVO> list = new ArrayList<>(deviceMap.values());
            intent.putExtra("deviceList", (ArrayList) list);
            startActivity(intent);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads only on the home tab (index 0), after setUpView has built the adapter and after
        // the first list reply.
        if (activity.currentIndex != 0 || deviceAdapter == null || isFirstRefresh) {
            return;
        }
        if (isReflash) {
            isReflash = false;
            return;
        }
        progressShow = true;
        pd = Utils.loading(activity, getString(R.string.data_loading));
        // The banner is hidden first because REFLASH_START clears deviceMap, so the old count
        // would be stale.
        mHandler.sendEmptyMessage(DISCOVER_DEVICE_HIDE);
        mHandler.sendEmptyMessage(REFLASH_START);
        Log.e(TAG, "onResume:reflash");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregisters only if still registered, because onHiddenChanged may already have removed
        // the receiver.
        if (isRegFilter)
            getActivity().unregisterReceiver(receiver);
        if(m_timer_now != null) {
            m_timer_now.cancel();
            m_timer_now = null;
        }
        ShakeManager.getInstance().stopShaking();
    }

    public void regFilter() {
        // The flag is set before registering. onHiddenChanged relies on it to unregister later.
        isRegFilter = true;
        IntentFilter filter;
        filter = new IntentFilter();
        filter.addAction("com.welteren.gcd10000.TOO_MANY_CLIENT");
        filter.addAction("com.welteren.gcd10000.GET_DEVICES_STATE");
        filter.addAction("com.welteren.gcd10000.RET_DEVICEINFO");
        filter.addAction("com.welteren.gcd10000.RET_DEVICECAP");
        filter.addAction("com.welteren.gcd10000.RET_AUTH");
        filter.addAction("com.welteren.gcd10000.RET_SNAPSHOT");
        filter.addAction("com.welteren.gcd10000.RET_GET_DEVICETIME");
        filter.addAction("com.welteren.gcd10000.RET_SET_DEVICETIME");
        filter.addAction("com.welteren.gcd10000.RET_SNAPSHOT");
        // From API 33 the receiver is registered as not exported. Earlier versions instead require
        // a package-specific permission from any sender.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            getActivity().registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            getActivity().registerReceiver(receiver, filter,
                    getActivity().getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
        }
    }

    /**
     * Each branch except RET_SNAPSHOT first drops DIDs that FList does not hold, so broadcasts for
     * devices outside the current list are ignored.
     */
    public BroadcastReceiver receiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            if (flist == null) {
                return;
            }
            if (intent.getAction().equals("com.welteren.gcd10000.TOO_MANY_CLIENT")) {
                String did = intent.getStringExtra("DID");
                if (!flist.isLocalDevice(did)) {
                    return;
                }
                DeviceVO vo = flist.getDeviceVOById(did);
                // Marks the device and disconnects it, and the adapter shows the change on its
                // next update.
                vo.setTooMany(true);
                flist.update(vo);
                DevicesManage.getInstance().disconnectDevice(did);
            } else if (intent.getAction().equals("com.welteren.gcd10000.RET_AUTH")) {
                String did = intent.getStringExtra("DID");
                if (!flist.isLocalDevice(did)) {
                    return;
                }
                String result = intent.getStringExtra("result");
                if (!"ok".equals(result)) {
                    flist.setValidPwd(did, 1);
                    DevicesManage.getInstance().disconnectDevice(did);
                } else {
                    flist.setValidPwd(did, 2);
                    // After a good auth, DIDs of channel type "N" or "D" only get a capability
                    // query. Others get one clock query (tracked in deviceTimeSet) plus an info
                    // query.
                    if (Utils.isChannelType(did, "N") ||
                            Utils.isChannelType(did, "D")) {
                        DevicesManage.getInstance().getDeviceCap(did);
                    } else {
                        if (!deviceTimeSet.contains(did)) {
                            deviceTimeSet.add(did);
                            DevicesManage.getInstance().getDeviceSysTime(did);
                        }
                        DevicesManage.getInstance().getDeviceInfo(did);
                    }
                }
                deviceAdapter.update();
            } else if (intent.getAction().equals("com.welteren.gcd10000.GET_DEVICES_STATE")) {
                String did = intent.getStringExtra("DID");
                // A missing "status" extra reads as 0, which takes the same path as a non-online
                // status.
                int status = intent.getIntExtra("status", 0);
                if (!flist.isLocalDevice(did)) {
                    return;
                }
                flist.setState(did, status);
                // Status 1 starts verification with the stored username and password, passing ""
                // when no password is stored. It also ends any retry on didStr.
                if (1 == status) {
                    didStr = "";
                    didCount = 3;
                    DeviceVO vo = flist.getDeviceVOById(did);
                    DevicesManage.getInstance().verification(vo.getDid(),
                            vo.getUsername(), Tools.isEmpty(vo.getPassword()) ? "" :
                                    vo.getPassword());
                    return;
                }
                // Retry for the DID returned by a child activity. With didCount at 3, the first
                // three non-1 statuses each re-check on a background thread, and the fourth resets
                // and only refreshes the list.
                if (!Tools.isEmpty(didStr) && didStr.equals(did)) {
                    if (didCount-- == 0) {
                        didStr = "";
                        didCount = 3;
                        deviceAdapter.update();
                        return;
                    }
                    Log.e(TAG, "wifi config cut DID:" + did);
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            DevicesManage.getInstance().checkStatus(did);
                        }
                    }).start();
                } else {
                    deviceAdapter.update();
                }
            } else if (intent.getAction().equals("com.welteren.gcd10000.RET_GET_DEVICETIME")) {
                String did = intent.getStringExtra("DID");
                if (!flist.isLocalDevice(did)) {
                    return;
                }
                String result = intent.getStringExtra("result");
                if ("ok".equals(result)) {
                    Calendar calendar = (Calendar) intent.getSerializableExtra("time");
                    if (calendar != null) {
                        // Drift is measured either way. A device two days behind gives 172,800,000
                        // ms, which is over the 86,400,000 ms limit (one day), so the phone's
                        // current time is pushed to it.
                        long time = Math.abs(System.currentTimeMillis() - calendar.getTimeInMillis());
                        if (time > (1000 * 60 * 60 * 24)) {
                            DevicesManage.getInstance().setDeviceSysTime(did, Calendar.getInstance());
                        }
                    }
                }
            } else if (intent.getAction().equals("com.welteren.gcd10000.RET_DEVICEINFO")) {
                String did = intent.getStringExtra("DID");
                if (!flist.isLocalDevice(did)) {
                    return;
                }
                // Stores the reported device type through updateData and leaves the other fields
                // of the device as they were.
                String devType = intent.getStringExtra("dev_type");
                DeviceVO vo = flist.getDeviceVOById(did);
                vo.setDevType(devType);
                flist.updateData(vo);
            } else if (intent.getAction().equals("com.welteren.gcd10000.RET_DEVICECAP")) {
                String did = intent.getStringExtra("DID");
                if (!flist.isLocalDevice(did)) {
                    return;
                }
                String sd = intent.getStringExtra("sd");
                // sd "yes" turns playback off and "no" turns it on; any other value leaves the
                // playback flag unchanged. The mask flag, by contrast, is always written, and is
                // true only for "yes".
                if ("yes".equals(sd)) {
                    flist.setPlayback(did, false);
                } else if ("no".equals(sd)) {
                    flist.setPlayback(did, true);
                }
                String maskSupport = intent.getStringExtra("support_mask_for_realstream");
                if (maskSupport != null && "yes".equals(maskSupport)) {
                    flist.setOpenMask(did, true);
                } else {
                    flist.setOpenMask(did, false);
                }
            } else if (intent.getAction().equals("com.welteren.gcd10000.RET_SNAPSHOT")) {
                // Any DID is accepted here. The list is redrawn only when result is "0".
                String result = intent.getStringExtra("result");
                if ("0".equals(result)) {
                    deviceAdapter.update();
                }
            }
        }
    };

    /**
     * Any click closes the confirm dialog, but only btn_ok goes on to delete.
     */
    public void deleteDevice(final DeviceVO deviceVO, final int position) {
        alertDialog = Utils.dialog(activity, null,
                getString(R.string.delete_device_ok), false, new OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        if (Utils.isFastDoubleClick()) {
                            return;
                        }
                        if (v.getId() == R.id.btn_ok) {
                            deleteDeviceInfo(deviceVO, position);
                        }
                        alertDialog.dismiss();
                    }
                });
    }

    private void deleteDeviceInfo(final DeviceVO deviceVO, final int position) {
        // Devices with dtype "2" go through the shared-device removal instead of the owner
        // removal.
        if (!Tools.isEmpty(deviceVO.getDtype()) && "2".equals(deviceVO.getDtype())) {
            deleteShareDevice(deviceVO, position);
            return;
        }
        progressShow = true;
        pd = Utils.loading(activity, getString(R.string.loading));
        // The body carries the app key, the account saved in preferences and the device DID.
        // Errors while building it are ignored, so the request goes out with whatever fields were
        // added.
        StringBuffer sbf = new StringBuffer();
        sbf.append("http://erp.vendor.example:8080/p6s/api/mgr/userDevice/removeDevice");
        JSONObject jsonObject = new JSONObject();
        try {
            String account = session.getString("account", "");
            jsonObject.accumulate("sn", ErpConstants.WELTEREN_APPKEY);
            jsonObject.accumulate("account", account);
            jsonObject.accumulate("did", deviceVO.getDid());
        } catch (Exception e) {
        }

        // The server confirms deletion only with code "0" and data "1". The device is then
        // disconnected, removed from FList at its adapter position, and the empty view follows the
        // new FList size.
        HttpOperate.request(new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (progressShow) {
                    progressShow = false;
                    pd.dismiss();
                }
                if (msg.what == HttpOperate.NETWORK_FAILED) {
                    Toast.makeShort(activity, getString(R.string.server_data_exception));
                    return;
                }
                String value = msg.obj.toString();
                try {
                    JSONObject jsonObject = new JSONObject(value);
                    String code = jsonObject.optString("code");
                    String data = jsonObject.optString("data");
                    if ("0".equals(code) && "1".equals(data)) {
                        DevicesManage.getInstance().disconnectDevice(deviceVO.getDid());
                        FList.getInstance().delete(deviceVO, position);
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                            }
                        }).start();
                        deviceAdapter.update();
                        if (FList.getInstance().size() <= 0) {
                            mHandler.sendEmptyMessage(NOTHING_SHOW);
                        } else {
                            mHandler.sendEmptyMessage(NOTHING_HIDE);
                        }
                    } else {
                        Toast.makeShort(activity, getString(R.string.server_data_exception));
                    }
                } catch (Exception e) {
                    Toast.makeShort(activity, getString(R.string.server_data_exception));
                }
            }
        }, sbf.toString(), HttpOperate.METHOD_GET, jsonObject.toString());
    }

    /**
     * The dialog closes right after the request is sent. The group is removed from groups only
     * when the reply has code "0" and data "1". Network failures and parse errors are silent.
     */
    public void deleteGroup(final GroupVO mGroupVO, final int position) {
        dialog = Utils.dialog(activity, getString(R.string.alert_info),
                getString(R.string.delete_device_ok), false, new OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        if (Utils.isFastDoubleClick()) {
                            return;
                        }
                        if (v.getId() == R.id.btn_ok) {
                            try {
                                StringBuffer sbf = new StringBuffer();
                                sbf.append("http://erp.vendor.example:8080/p6s/api/mgr/group/removeGroup");
                                JSONObject jsonObject = new JSONObject();
                                jsonObject.accumulate("sn", mGroupVO.getSn());
                                jsonObject.accumulate("account", mGroupVO.getAccount());
                                jsonObject.accumulate("gid", mGroupVO.getId());
                                HttpOperate.request(new Handler() {
                                    @Override
                                    public void handleMessage(Message msg) {
                                        if (msg.what == HttpOperate.NETWORK_FAILED) {
                                            return;
                                        }
                                        String value = msg.obj.toString();
                                        try {
                                            JSONObject jsonObject = new JSONObject(value);
                                            String code = jsonObject.optString("code");
                                            String data = jsonObject.optString("data");
                                            if ("0".equals(code) && "1".equals(data)) {
                                                groups.remove(position);
                                            }
                                        } catch (Exception e) {
                                        }
                                    }
                                }, sbf.toString(), HttpOperate.METHOD_GET, jsonObject.toString());
                            } catch (Exception e) {
                            }
                        }
                        dialog.dismiss();
                    }
                });
    }

    /**
     * Loads the account's groups. The reply goes to getGroupInfo, which also dismisses the loading
     * dialog shown here.
     */
    private void initGroup() {
        try {
            progressShow = true;
            pd = Utils.loading(activity, getString(R.string.data_loading));
            StringBuffer sbf = new StringBuffer();
            sbf.append("http://erp.vendor.example:8080/p6s/api/mgr/group/findGroup");
            JSONObject jsonObject = new JSONObject();
            jsonObject.accumulate("account", session.getString("account", ""));
            jsonObject.accumulate("sn", ErpConstants.WELTEREN_APPKEY);
            HttpOperate.request(new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    getGroupInfo(msg);
                }
            }, sbf.toString(), HttpOperate.METHOD_GET, jsonObject.toString());
        } catch (Exception e) {
            Log.e(TAG, e.toString(), e);
        }
    }

    private void getGroupInfo(Message msg) {
        if (progressShow) {
            progressShow = false;
            pd.dismiss();
        }
        if (msg.what == HttpOperate.NETWORK_FAILED) {
            Toast.makeShort(getActivity(), getString(R.string.server_data_exception));
            return;
        }
        try {
            JSONObject jsonObject = new JSONObject(msg.obj.toString());
            // A non-"0" code leaves groups as it was.
            if (!"0".equals(jsonObject.optString("code"))) {
                return;
            }
            // groups is cleared before parsing. Each entry needs an int "id" and a "devices"
            // array, and if one is missing the exception stops the loop with groups only partly
            // filled.
            groups.clear();
            JSONArray jsonArray = jsonObject.getJSONArray("data");
            for (int i = 0; i < jsonArray.length(); i++) {
                GroupVO vo = new GroupVO();
                JSONObject rs = jsonArray.getJSONObject(i);
                String name = rs.optString("name");
                String sn = rs.optString("sn");
                String account = rs.optString("account");
                int id = rs.getInt("id");
                List<GroupDeviceVO> devices = new ArrayList<>();
                JSONArray deviceArray = rs.getJSONArray("devices");
                for (int j = 0; j < deviceArray.length(); j++) {
                    GroupDeviceVO deviceVO = new GroupDeviceVO();
                    JSONObject item = deviceArray.getJSONObject(j);
                    int gid = item.optInt("gid");
                    String alias = item.optString("alias");
                    String did = item.optString("did");
                    String channel = item.optString("channel");
                    String username = item.optString("username");
                    String pwd = item.optString("pwd");
                    deviceVO.setAlias(alias);
                    deviceVO.setChannel(channel);
                    deviceVO.setGid(String.valueOf(gid));
                    deviceVO.setDid(did);
                    deviceVO.setUsername(username);
                    deviceVO.setPwd(pwd);
                    devices.add(deviceVO);
                }
                vo.setDevices(devices);
                vo.setName(name);
                vo.setId(String.valueOf(id));
                vo.setAccount(account);
                vo.setSn(sn);
                groups.add(vo);
            }
            operateEmptyGroup();
        } catch (Exception e) {
            Log.e(TAG, e.toString(), e);
        }
    }

    /**
     * LAN-found devices that are not yet in FList, keyed by the DID exactly as it was reported.
     * Cleared on each REFLASH_START.
     */
    private Map<String, DeviceVO> deviceMap = new HashMap<>();
    /**
     * Main-thread handler for the message codes. It is also handed to ShakeManager in
     * RADARDING_START, and it handles the search codes 17 and 18.
     */
    private Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case RADARDING_START:
                    ShakeManager.getInstance().setHandler(mHandler);
                    // Each LAN search round is given 3000 ms.
                    ShakeManager.getInstance().setSearchTime(3000);
                    ShakeManager.getInstance().shaking();
                    break;
                case TIMEOUT_SHOWDIALOG:
                    if (lv_device_info != null) {
                        lv_device_info.onRefreshComplete();
                    }
                    break;
                case REFLASH_START:
                    // The order matters. The list request goes out, deviceMap is emptied, and only
                    // then is the search queued, so results from a new round fill an empty map.
                    refresh();
                    deviceMap.clear();
                    mHandler.sendEmptyMessage(RADARDING_START);
                    if (lv_device_info != null) {
                        lv_device_info.onRefreshComplete();
                    }
                    break;
                case NOTHING_CONTROL:
                    if (flist.size() <= 0) {
                        if (ll_nothing != null) {
                            ll_nothing.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (ll_nothing != null) {
                            ll_nothing.setVisibility(View.GONE);
                        }
                    }
                    break;
                case NOTHING_HIDE:
                    if (ll_nothing != null) {
                        ll_nothing.setVisibility(View.GONE);
                    }
                    break;
                case NOTHING_SHOW:
                    if (ll_nothing != null) {
                        ll_nothing.setVisibility(View.VISIBLE);
                    }
                    break;
                case DISCOVER_DEVICE_HIDE:
                    if (ll_discover_device != null) {
                        ll_discover_device.setVisibility(View.GONE);
                    }
                    break;
                case DISCOVER_DEVICE_SHOW:
                    if (ll_discover_device != null) {
                        ll_discover_device.setVisibility(View.VISIBLE);
                        tv_discover_device.setText(activity.getString(R.string.discover_device,deviceMap.size()));
                    }
                    break;
                // End of a search round: shows the banner with the count of discovered devices, or
                // hides it when there are none.
                case 17:
                    if(!deviceMap.isEmpty()) {
                        mHandler.sendEmptyMessage(DISCOVER_DEVICE_SHOW);
                    } else {
                        mHandler.sendEmptyMessage(DISCOVER_DEVICE_HIDE);
                    }
                    if (lv_device_info != null) {
                        lv_device_info.onRefreshComplete();
                    }
                    Log.e(TAG, "测试是否显示");
                    break;
                //获取ip和did
                case 18:
                    // Only 19-character dashed or 17-character plain DIDs are used. did1 is the
                    // other form: "ABCDEF-123456-VWXYZ" becomes "ABCDEF123456VWXYZ", and the plain
                    // form is split 6, 6 and 5 and rejoined with dashes.
                    String result = msg.obj.toString();
                    if (!Tools.isEmpty(result)) {
                        try {
                            JSONObject jsonObject = new JSONObject(result);
                            String ip = jsonObject.optString("ip");
                            String did = jsonObject.optString("DID");
                            String did1 = "";
                            if(!Tools.isEmpty(did) && (did.length() == 19 ||
                                    did.length() == 17)) {
                                did1 = did.replace("-", "");
                                if(!did.contains("-")) {
                                    String did0 = did.substring(0, 6);
                                    String did2 = "-".concat(did.substring(6, 12)).concat("-");
                                    String did3 = did.substring(did.length() - 5, did.length());
                                    did1 = did0.concat(did2).concat(did3);
                                }
                                // 已添加不显示
                                if (FList.getInstance().isLocalDevice(did)||
                                        FList.getInstance().isLocalDevice(did1)) {
                                    // A device already in FList under either form is not offered,
                                    // and its entry under the reported DID is removed.
                                    if (deviceMap.containsKey(did) ||
                                            deviceMap.containsKey(did1)) {
                                        deviceMap.remove(did);
                                    }
                                } else {
                                    // The middle six characters become the device id: "123456" in
                                    // both example forms, at offset 7 when dashed and offset 6
                                    // when plain.
                                    String deviceId = "";
                                    if(did.contains("-")) {
                                        deviceId = did.substring(7, 13);
                                    } else {
                                        deviceId = did.substring(6, 12);
                                    }
                                    String username = "admin";
                                    String password = "";
                                    // The candidate uses id "-1", user "admin", an empty password
                                    // and the LAN ip. The first report of a DID wins.
                                    DeviceVO vo = new DeviceVO(
                                            "-1", did, deviceId, username,
                                            password, ip);
                                    if (!deviceMap.containsKey(did)) {
                                        deviceMap.put(did, vo);
                                    }
                                    Log.i(TAG, "search-result:" + "ip=" + ip + "," +
                                            "DID=" + did);
                                }
                            }
                        } catch (Exception  e) {
                            e.printStackTrace();
                        }
                    }
                    break;
                default:
                    break;
            }
            // Returning false lets Handler.handleMessage run too, and here that is the default
            // no-op.
            return false;
        }
    });

    /**
     * Hides the empty view while loading and posts with no body. mhandler passes the reply to
     * getDeviceInfo.
     */
    public void refresh() {
        if(ll_nothing != null) {
            ll_nothing.setVisibility(View.GONE);
        }
        StringBuffer sbf = new StringBuffer();
        sbf.append("https://www.camcloud.example/tool/webapi/private/index.php/mycamlist/");
        HttpOperate.request(mhandler, sbf.toString(), HttpOperate.METHOD_POST, null);
    }

    public void refreshView() {
        if (deviceAdapter != null) {
            deviceAdapter.update();
        }
    }

    /**
     * The first reply ends isFirstRefresh. A network failure retries once through autoCount. A
     * missing "data" array throws, shows a toast and leaves FList unchanged.
     */
    private void getDeviceInfo(Message msg) {
        try {
            isFirstRefresh = false;
            if (progressShow) {
                progressShow = false;
                pd.dismiss();
            }
            if (msg.what == HttpOperate.NETWORK_FAILED) {
                if (autoCount++ < 1) {
                    refresh();
                } else {
                    Toast.makeShort(activity, getString(R.string.server_data_exception));
                }
                return;
            }
            autoCount = 0;
            String uid = NpcCommon.getUserID(activity);
            String value = msg.obj.toString();

            JSONObject jsonObject = new JSONObject(value);
            JSONArray jsonArray = jsonObject.getJSONArray("data");

            // Every record is parsed before FList is cleared, so an exception during parsing keeps
            // the old list. Each device starts offline, with tooMany false and validPwd 0.
            List<DeviceVO> parsed = new ArrayList<DeviceVO>();
            if (jsonArray != null && jsonArray.length() > 0) {
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject rs = jsonArray.getJSONObject(i);

                    String did = rs.optString("did");
                    String username = rs.optString("username");
                    String pwd = rs.optString("pwd");
                    String alias = rs.optString("alias");
                    String dtype = rs.optString("dtype");
                    String auth = rs.optString("auth");
                    int id = rs.optInt("id");

                    DeviceVO vo = new DeviceVO();
                    vo.setDid(did);
                    vo.setUserId(uid);
                    vo.setId((long) id);
                    vo.setDtype(dtype);
                    vo.setAuth(auth);
                    vo.setUsername(username);
                    vo.setPassword(desUtil.decrypt(pwd, "utf-8"));
                    vo.setName(alias);
                    vo.setIsOnline(0);
                    vo.setTooMany(false);
                    vo.setValidPwd(0);
                    parsed.add(vo);
                }
                flist.clear();
                for (DeviceVO item : parsed) {
                    flist.put(item);
                }
                deviceAdapter.update();
                // After the rebuild, FList updates the online state of the devices.
                flist.updateOnlineState();
            } else {
                // An empty array clears the list, shows a toast and the empty view.
                flist.clear();
                Toast.makeShort(activity, getString(R.string.no_find_device_data));
                ll_nothing.setVisibility(View.VISIBLE);
                deviceAdapter.update();
            }
        } catch (Exception e) {
            Toast.makeShort(activity, getString(R.string.server_data_exception));
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Result 1000 sends the user to LoginActivity and finishes the host activity.
        if (resultCode == 1000) {
            Intent intent = new Intent(activity, LoginActivity.class);
            startActivity(intent);
            activity.finish();
            return;
        }
        // Returning from the add flow (request 200) or with result 302 or 1 triggers a full reload
        // with a new LAN search.
        if (requestCode == 200 || resultCode == 302 || resultCode == 1) {
            if (mHandler != null) {
                mHandler.sendEmptyMessage(REFLASH_START);
            }
        } else if (data != null && requestCode != 3) {
            // Any other result with data, except request 3, stores the returned DID for the status
            // retry in receiver. didCount is not reset here.
            didStr = data.getStringExtra("DID");
        } else {
            // Otherwise the rows are only redrawn, and isReflash makes the next onResume skip its
            // reload.
            refreshView();
            isReflash = true;
        }
    }

    /**
     * 删除共享设备
     *
     * @param deviceVO
     * @param position
     */
    private void deleteShareDevice(final DeviceVO deviceVO, final int position) {
        // Same flow as deleteDeviceInfo, but the account is sent as "shareAccount" so the device
        // is removed from this user's shared list.
        progressShow = true;
        pd = Utils.loading(activity, getString(R.string.loading));
        StringBuffer sbf = new StringBuffer();
        sbf.append("http://erp.vendor.example:8080/p6s/api/mgr/shareDev/removeShare");
        JSONObject jsonObject = new JSONObject();
        try {
            String account = session.getString("account", "");
            jsonObject.accumulate("sn", ErpConstants.WELTEREN_APPKEY);
            jsonObject.accumulate("shareAccount", account);
            jsonObject.accumulate("did", deviceVO.getDid());
        } catch (Exception e) {
        }

        // Same success test (code "0" and data "1") and the same FList, adapter and empty-view
        // updates as the owner removal.
        HttpOperate.request(new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (progressShow) {
                    progressShow = false;
                    pd.dismiss();
                }
                if (msg.what == HttpOperate.NETWORK_FAILED) {
                    Toast.makeShort(activity, getString(R.string.server_data_exception));
                    return;
                }
                String value = msg.obj.toString();
                try {
                    JSONObject jsonObject = new JSONObject(value);
                    String code = jsonObject.optString("code");
                    String data = jsonObject.optString("data");
                    if ("0".equals(code) && "1".equals(data)) {
                        DevicesManage.getInstance().disconnectDevice(deviceVO.getDid());
                        FList.getInstance().delete(deviceVO, position);
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                            }
                        }).start();
                        deviceAdapter.update();
                        if (FList.getInstance().size() <= 0) {
                            mHandler.sendEmptyMessage(NOTHING_SHOW);
                        } else {
                            mHandler.sendEmptyMessage(NOTHING_HIDE);
                        }
                    } else {
                        Toast.makeShort(activity, getString(R.string.server_data_exception));
                    }
                } catch (Exception e) {
                    Toast.makeShort(activity, getString(R.string.server_data_exception));
                }
            }
        }, sbf.toString(), HttpOperate.METHOD_GET, jsonObject.toString());
    }
}
