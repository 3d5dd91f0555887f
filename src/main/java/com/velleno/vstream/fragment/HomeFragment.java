/*
 * Shows the account's cameras as a flat device list or as a group view, filling the shared FList
 * from the local database or from a cloud camera-list request and keeping each entry current from
 * SDK broadcasts. Pull-down, the refresh button, onResume and returns from add screens all lead to
 * mHandler's REFLASH_START and then refresh(); the cloud path ends in getDeviceInfo, which merges
 * server records into the database, rebuilds FList and redraws both adapters. receiverCallback is
 * registered only while the fragment is visible and runs the per-device chain: an online state
 * starts password verification, a good login asks for info, capabilities and P2P settings, and the
 * HTTP-style replies become capability, sleep and push state through procElement. isCutHome, kept
 * in preferences, picks which adapter the ListView shows, and the empty-list hint follows it
 * through NOTHING_CONTROL.
 */
package com.velleno.vstream.fragment;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.welteren.core.utils.Toast;
import com.welteren.erp.operate.HttpOperate;
import com.welteren.gcd10000.core.global.DevicesManage;
import com.welteren.gcd10000.core.shake.ShakeManager;
import com.welteren.pushcore.PushManager;
import com.welteren.pushcore.aipn.AiPNSDK;
import com.lingdian.common.tools.util.Tools;
import com.scwang.smart.refresh.header.ClassicsHeader;
import com.scwang.smart.refresh.layout.api.RefreshLayout;
import com.scwang.smart.refresh.layout.listener.OnRefreshListener;
import com.velleno.vstream.R;
import com.velleno.vstream.activity.AddDevice.LuInputWiFiInfoActivity;
import com.velleno.vstream.activity.DeviceAPInfoActivity;
import com.velleno.vstream.activity.DeviceAddActivity;
import com.velleno.vstream.activity.DeviceLANScanActivity;
import com.velleno.vstream.activity.DeviceListDIDActivity;
import com.velleno.vstream.activity.MainActivity;
import com.velleno.vstream.adapter.DeviceAdapter;
import com.velleno.vstream.adapter.DeviceMoreAdapter;
import com.velleno.vstream.db.DBManager;
import com.velleno.vstream.entity.DeviceVO;
import com.velleno.vstream.entity.GroupDeviceVO;
import com.velleno.vstream.entity.GroupVO;
import com.velleno.vstream.entity.PopupMenuVO;
import com.velleno.vstream.entity.hivideo_SleepControlModel;
import com.velleno.vstream.global.FList;
import com.velleno.vstream.global.GroupList;
import com.velleno.vstream.scan.CaptureActivity;
import com.velleno.vstream.utils.Utils;
import com.velleno.vstream.widget.PopupMenuOperate;

import java.io.ByteArrayInputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class HomeFragment extends BaseFragment implements View.OnClickListener {
    private static final String TAG = "HomeFragment";

    public static Map<String, JSONObject> g_deviceCapMap = new HashMap<String, JSONObject>();
    public static Map<String, hivideo_SleepControlModel> g_sleepModelMap = new HashMap<String, hivideo_SleepControlModel>();

    private static final int RADARDING_START = 1;

    private static final int TIMEOUT_SHOWDIALOG = 2;
    private static final int REFLASH_START = 3;

    private ListView lv_device_info;

    RefreshLayout mRefreshLayout = null;
    /**
     * Cleared by the first successful non-empty cloud list in getDeviceInfo, so the check for
     * devices to import after such a list runs once per fragment instance.
     */
    boolean isFirstRefresh = true;

    /**
     * DIDs that passed authentication, except the "N" and "D" channel types; each has its clock
     * checked once.
     */
    Set<String>  deviceTimeSet = new HashSet<>();
    private DeviceAdapter deviceAdapter;
    private DeviceMoreAdapter deviceMoreAdapter;
    private TextView tv_list_explain;
    private ImageView iv_nothing_img;

    private LinearLayout ll_nothing;
    /**
     * Set when returning from QR network setup (request 3) or with no result data; the next
     * onResume consumes it and skips its automatic list refresh once.
     */
    private boolean isReflash = false;
    /**
     * True once a list refresh has been asked for; while set, devices found by the UDP search
     * (message 18) are not inserted. Refresh requests set it and only message 17 clears it.
     */
    private boolean isListRefresh = false;

    private AlertDialog dialogAdd;

    private PopupMenuOperate popupMenuOperate;
    private static final int MENU_WIFI_CONFIG = 0;
    private static final int MENU_QRCODE_CONFIG = 1;
    private static final int MENU_QR_CODE = 2;
    private static final int MENU_CLOUD_ID = 3;
    private static final int MENU_LAN_SCAN = 4;

    private boolean isDataType = false;
    /**
     * 0 shows the device list through deviceAdapter, 1 the group view through deviceMoreAdapter.
     * Persisted under the "isCutHome" preference so the choice survives restarts; it also decides
     * whether the empty hint may appear.
     */
    private int isCutHome = 0;
    private static final int DEVICE_STATUS = 1000;

    private MainActivity activity;
    private FList flist;
    public SharedPreferences session;
    private String ssid;
    /**
     * Account name from preferences, or "-1" when none is stored; "-1" is also the owner of
     * devices saved without an account, which getDeviceInfo looks up and synchLocal offers to
     * import.
     */
    private String userId = "-1";

    private TextView tv_discover_device;
    private LinearLayout ll_discover_device;
    private WifiManager wifiManager;
    public List<GroupVO> groupList = new ArrayList<>();
    /**
     * Counts failed cloud list requests; getDeviceInfo retries once on the first failure, and only
     * a successful reply resets it to 0.
     */
    private int autoCount = 0;
    private static final int DISCOVER_DEVICE_SHOW = 10103;
    private static final int DISCOVER_DEVICE_HIDE = 10104;
    private static final int NOTHING_HIDE = 10100;
    private static final int NOTHING_SHOW = 10101;
    private static final int NOTHING_CONTROL = 10102;
    /**
     * Shared by refresh, device deletion and sleep wake-up: true while pd is showing. Each
     * dismissal path checks and clears it first, so the dialog is dismissed once.
     */
    private boolean progressShow = false;
    public static String mPushDevid = null; // 待处理推送的设备ID, 设备列表刷新完成后处理
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_home, container, false);
    }
    @Override
    public void onHiddenChanged(boolean hidden) {
        if (hidden) {
            if(isRegFilter){
                isRegFilter = false;
                getActivity().unregisterReceiver(receiverCallback);
            }
        }else{
            if(!isRegFilter){
                isRegFilter = true;
                regFilter();
            }
        }
        super.onHiddenChanged(hidden);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Clears the adapter's sleep-control flag, so a wake-up started before the fragment
        // stopped no longer counts as pending when a DeviceSleepInfo reply arrives.
        deviceAdapter.isControlSleep = false;
    }

    @Override
    protected void initView() {
        flist = FList.getInstance();
        // FList is a shared singleton; emptying it here leaves the list empty until a refresh
        // fills it again.
        flist.clear();
        activity = (MainActivity)getActivity();
        session = PreferenceManager.getDefaultSharedPreferences(getActivity());
        String cookie = session.getString("Cookie", ""); // 获取cookie

        showLeftOperate();
        if (!activity.isLocal && (Utils.g_current_oem == Utils.g_oem_ipliveplus || cookie.length() > 0)) {
            hideLeftOperate();
        }

        userId = session.getString("account", "-1");
        if (null == userId || userId.length() <= 0) {
            userId = "-1";
        }

        modifyLeftReflush(R.drawable.tab_refresh_press);
        left_operate_refresh.setVisibility(View.VISIBLE);
        left_operate.setVisibility(View.GONE);
        tv_page_title.setVisibility(View.GONE);
        tv_page_title.setText(getString(R.string.home));

        ll_page_title.setVisibility(View.VISIBLE);

        if(null != ll_page_device) {
            ll_page_device.setOnClickListener(this);
        }

        if(null != ll_page_group) {
            ll_page_group.setOnClickListener(this);
        }

        {
            right_operate.setOnClickListener(this);
            modifyRightImage(R.drawable.tab_add_press);

            left_operate_refresh.setOnClickListener(this);
        }

        ll_nothing =  getView().findViewById(R.id.ll_nothing_device);

        lv_device_info = (ListView) this.getView().findViewById(R.id.lv_device_info);

        tv_list_explain =  getView().findViewById(R.id.tv_list_explain);
        iv_nothing_img =  getView().findViewById(R.id.iv_nothing_img);

        ll_discover_device =  getView().findViewById(R.id.ll_discover_device);
        tv_discover_device =  getView().findViewById(R.id.tv_discover_device);
        tv_list_explain.setText(getString(R.string.connection_wifi_add_device));

        ll_discover_device.setOnClickListener(this);

        mRefreshLayout = ((RefreshLayout) this.getView().findViewById(R.id.refreshLayout));

        // These are static fields of ClassicsHeader, so the localized pull, refreshing and release
        // texts apply to every such header created afterwards, including the one below.
        ClassicsHeader.REFRESH_HEADER_PULLING = getString(R.string.pull_down_refresh);
        ClassicsHeader.REFRESH_HEADER_REFRESHING = getString(R.string.pull_loading);
        ClassicsHeader.REFRESH_HEADER_RELEASE = getString(R.string.release_refresh);

        mRefreshLayout.setEnableAutoLoadMore(false);
        ClassicsHeader header=new ClassicsHeader(getContext());
        header.setEnableLastTime(false);
        header.setFinishDuration(0);
        mRefreshLayout.setRefreshHeader(header);
        mRefreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(final RefreshLayout refreshLayout) {
                // The refresh is started from a new thread; initTask only posts REFLASH_START, so
                // refresh() itself runs in mHandler rather than on this thread.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Shares timeLastOperate with the refresh button: a pull 1,500 ms
                            // after the last accepted refresh is ignored, one 3,000 ms or more
                            // later starts a new one. In both cases the header is finished below
                            // so the spinner stops.
                            if (System.currentTimeMillis() - timeLastOperate >= 3000) {
                                initTask(getString(R.string.getting_update_later));
                                timeLastOperate = System.currentTimeMillis();
                            }
                        } catch (Exception e) {
                        }

                        mRefreshLayout.finishRefresh();
                    }
                }).start();

            }
        });
        // The empty-device hint starts hidden; NOTHING_CONTROL decides later, once data is known,
        // whether it shows.
        mHandler.sendEmptyMessage(NOTHING_HIDE);
    }

    @Override
    protected void setUpView() {
        regFilter();
        initDeviceMenu();
        // allowMulticast also assigns wifiManager, which the SSID read at the end of this method
        // uses, so this call must stay ahead of it.
        host = allowMulticast();


        isCutHome = session.getInt("isCutHome",0);
        deviceAdapter = new DeviceAdapter(activity, this);
        lv_device_info.setAdapter(deviceAdapter);

        deviceMoreAdapter = new DeviceMoreAdapter(this, groupList);
        // deviceMoreAdapter has to exist before initGroupInfo, which ends by updating it with
        // groupList.
        initGroupInfo();
        if (isCutHome == 0) {
            showDevice();
        } else {
            showGroup();
        }
        operateDevAdapter(isCutHome);
        showNothing();

        session.edit().putInt("isCutHome", isCutHome).commit();
        ssid = wifiManager.getConnectionInfo().getSSID();
    }
    /**
     * Returns the stored groups for userId; only when there are none it creates four groups named
     * mosaic1 to mosaic4 with ids "0" to "3", saves each to the database and returns them.
     * Creation times step back one minute each, e.g. the third group (i = 2) gets the current time
     * minus 120,000 ms.
     */
    private List<GroupVO> defaultGroups(){
        List<GroupVO> groups = DBManager.findGroups(activity, new GroupVO(null, userId));
        if(!groups.isEmpty()) return groups;

        for(int i = 0; i < 4; i++){
            GroupVO gvo = new GroupVO();
            gvo.setName("mosaic"+(i+1));
            gvo.setUserId(userId);
            gvo.setId(String.valueOf(i));
            gvo.setCreateTime(String.valueOf(System.currentTimeMillis() - i * 60 * 1000));
            DBManager.addGroup(activity, gvo);
            groups.add(gvo);
        }

        Collections.sort(groups, new Comparator<GroupVO>() {
            @Override
            public int compare(GroupVO o1, GroupVO o2) {
                if (Long.parseLong(o1.getCreateTime()) >= Long.parseLong(o2.getCreateTime())) {
                    return 0;
                } else {
                    return 1;
                }
            }
        });

        return groups;
    }

    private Timer m_timer_now;
    private void initTimerStatus() {
        m_timer_now = new Timer("refresh_device_status_check_local");
        m_timer_now.schedule(new TimerTask() {
            @Override
            public void run() {
                List<DeviceVO> devices = flist.list();
                if(devices.isEmpty()) return;

                for(DeviceVO dvo : devices) {
                    try {
                        Thread.sleep(10);
                        DevicesManage.getInstance().checkStatus(dvo.getDid());
                    } catch (Exception e) {
                    }
                }
            }
        }, 20000, 30000);
    }

    private void initDeviceMenu() {

        final List<PopupMenuVO> menuList = initPopupMenu();
        popupMenuOperate = new PopupMenuOperate(getActivity(), menuList, 140, new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View itemView, int position, long rowId) {
                // Items are looked up by position in menuList and dispatched by tag, so the order
                // in initPopupMenu only sets the display order. Screens opened for a result use
                // request codes 3 (QR network setup), 200 (manual add) and 300 (scanner), which
                // onActivityResult checks.
                int tag = menuList.get(position).getTag();
                switch (tag) {
                    case MENU_WIFI_CONFIG://wifi配置
                        popupMenuOperate.hideLocation();
                        startActivity(new Intent(getActivity(), DeviceAPInfoActivity.class));
                        break;

                    case MENU_QRCODE_CONFIG: //二维码配置
                        popupMenuOperate.hideLocation();
                        Intent i = new Intent(activity,LuInputWiFiInfoActivity.class);
                        startActivityForResult(i,3);
                        break;

                    case MENU_CLOUD_ID: //云ID
                            popupMenuOperate.hideLocation();
                            Intent i2 = new Intent(activity, DeviceAddActivity.class);
                            startActivityForResult(i2, 200);

                        break;
                    case MENU_QR_CODE: // 二维码扫描

                        popupMenuOperate.hideLocation();
                        // Without the camera permission the scanner is not started here;
                        // Utils.camera handles that case instead.
                        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {

                            Utils.camera(getActivity());
                        } else {
                            // 打开二维码/条形码扫描界面，并且监听返回结果
                            Intent intent = new Intent(activity, CaptureActivity.class);
                            startActivityForResult(intent, 300);
                        }
                        break;
                    case MENU_LAN_SCAN:
                        popupMenuOperate.hideLocation();
                        startActivity(new Intent(getActivity(), DeviceLANScanActivity.class));
                        break;
                }
            }
        });
    }

    /**
     * Called from the pull-down worker thread. Sets isPushFlag so the next P2P settings reply may
     * ask one device for its motion settings, marks a list refresh as pending and posts
     * REFLASH_START so refresh() runs through mHandler.
     */
    public void initTask(String msg) {
        isPushFlag = true;
        isListRefresh = true;

        mHandler.sendEmptyMessage(REFLASH_START);
    }

    /***
     * udp广播设置
     */

    WifiManager.MulticastLock multicastLock;

    InetAddress host;

    /**
     * Creates the Wi-Fi multicast lock once, acquires it and returns the directed broadcast
     * address of the current DHCP network, or null if the four bytes cannot form an address. The
     * result is kept in host for the UDP search.
     */
    private InetAddress allowMulticast() {
        wifiManager = (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (multicastLock == null) {
            multicastLock = wifiManager.createMulticastLock("multicast.test");
        }
        DhcpInfo dhcpInfo = wifiManager.getDhcpInfo();
        // 计算当前网段的广播地址
        int network = dhcpInfo.ipAddress & dhcpInfo.netmask;
        int broadcast = ~dhcpInfo.netmask | network;
        byte[] quads = new byte[4];
        // DhcpInfo packs the first octet into the lowest byte, so shifting by k * 8 and masking
        // with 0xff fills quads in address order.
        for (int k = 0; k < 4; k++) {
            quads[k] = (byte) (broadcast >> k * 8 & 0xff);
        }
        // Acquired on every call; onDestroy releases it only if it is held.
        multicastLock.acquire();
        try {
            return InetAddress.getByAddress(quads);
        } catch (UnknownHostException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * The list order is the popup's display order; each entry carries its MENU_ tag, which is what
     * the click handler switches on.
     */
    private List<PopupMenuVO> initPopupMenu() {
        List<PopupMenuVO> menuList = new ArrayList<>();
        menuList.add(new PopupMenuVO(MENU_WIFI_CONFIG, getString(R.string.menu_wifi_config), null, 0, 3));
        menuList.add(new PopupMenuVO(MENU_QRCODE_CONFIG, getString(R.string.qr_code_connect_network), null, 0, 3));
        menuList.add(new PopupMenuVO(MENU_QR_CODE, getString(R.string.qrcode_scan), null, 0, 3));
        menuList.add(new PopupMenuVO(MENU_CLOUD_ID, getString(R.string.menu_manually_add), null, 0, 3));
        menuList.add(new PopupMenuVO(MENU_LAN_SCAN, getString(R.string.menu_lan_scan), null, 0, 3));
        return menuList;
    }

    /***
     * 界面消息处理
     **/
    private Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case RADARDING_START:
                    // ShakeManager is handed this handler, so replies from its search come back to
                    // it; the search is aimed at the broadcast address that allowMulticast stored
                    // in host.
                    ShakeManager.getInstance().setHandler(mHandler);
                    ShakeManager.getInstance().setSearchTime(3000);
                    ShakeManager.getInstance().setAddress(host.getHostAddress());
                    ShakeManager.getInstance().shaking();
                    break;
                case TIMEOUT_SHOWDIALOG:
                    mRefreshLayout.finishRefresh();
                    break;
                case REFLASH_START: // 刷新请求数据
                    // Runs refresh() on this handler's thread; finishing the header right away
                    // only stops the pull animation, since the cloud reply arrives later through
                    // mhandler.
                    refresh();
                    mRefreshLayout.finishRefresh();
                    break;
                case 17:
                    // Clears isListRefresh, which lets devices found by the UDP search be inserted
                    // again, and stops the pull animation.
                    isListRefresh = false;
                    if (lv_device_info != null)
                        mRefreshLayout.finishRefresh();
                    Log.e(TAG, "测试是否显示");
                    break;

                case DEVICE_STATUS: // 设备状态
                    if (null != deviceAdapter) {
                        deviceAdapter.update();
                    }
                    break;

                case DISCOVER_DEVICE_SHOW: // 显示发现设备
                    if (ll_discover_device != null) {
                        ll_discover_device.setVisibility(View.VISIBLE);
                    }

                    break;
                case DISCOVER_DEVICE_HIDE: // 隐藏发现设备
                    if (ll_discover_device != null) {
                        ll_discover_device.setVisibility(View.GONE);
                    }
                    break;

                case NOTHING_HIDE: // 隐藏无设备提示
                    if (null != ll_nothing) {
                        ll_nothing.setVisibility(View.GONE);
                        iv_nothing_img.setVisibility(View.GONE);
                        tv_list_explain.setVisibility(View.GONE);

                    }
                    break;

                case NOTHING_SHOW: // 显示无设备提示
                    if (null != ll_nothing) {
                        ll_nothing.setVisibility(View.VISIBLE);
                        iv_nothing_img.setVisibility(View.VISIBLE);
                        tv_list_explain.setVisibility(View.VISIBLE);

                    }
                    break;

                case NOTHING_CONTROL: //显示相关业务逻辑
                    // Decides the empty hint: in group view it is always hidden, in device view it
                    // shows only when FList is empty. The result is posted as a further message,
                    // so it takes effect after messages already queued.
                    if (isCutHome != 0) {
                        mHandler.sendEmptyMessage(NOTHING_HIDE);
                    } else {
                        if (flist.size() <= 0) {
                            mHandler.sendEmptyMessage(NOTHING_SHOW);
                        } else {
                            mHandler.sendEmptyMessage(NOTHING_HIDE);
                        }
                    }
                    break;

                case 18: // udp广播搜索结果
                    // Reply from the UDP search: a JSON text with "ip" and "DID". A malformed
                    // reply is logged by the catch below and dropped.
                    String jsonData = msg.obj.toString();
                    if (Tools.isEmpty(jsonData)) {
                        return false;
                    }
                    try {
                        JSONObject jsonObject = new JSONObject(jsonData);
                        String ip = jsonObject.getString("ip");
                        String did = jsonObject.getString("DID");
                        // Only DIDs of 19 characters (with dashes) or 17 (without) are accepted.
                        if (Tools.isEmpty(did) || (did.length() != 19 && did.length() != 17)) {
                            return false;
                        }

                        // Builds the other spelling so both can be checked against FList. Example:
                        // "ABCDEF123456GHIJK" (17 chars) becomes "ABCDEF" + "-123456-" + "GHIJK" =
                        // "ABCDEF-123456-GHIJK"; a DID that already has dashes only gets them
                        // removed here.
                        String didZG = did.replace("-", "");
                        if (!did.contains("-")) {
                            String didPrefix = did.substring(0, 6);
                            String didSub = "-" + did.substring(6, 12) + "-";
                            String didSuffix = did.substring(did.length() - 5, did.length());
                            didZG = didPrefix.concat(didSub).concat(didSuffix);
                        }

                        if (FList.getInstance().isLocalDevice(did) || FList.getInstance().isLocalDevice(didZG)) {
                            return false;
                        }

                        // The middle six characters of the DID, e.g. "123456" from
                        // "ABCDEF-123456-GHIJK" (indices 7 to 13) or from "ABCDEF123456GHIJK"
                        // (indices 6 to 12); it is passed as the new device's third constructor
                        // argument.
                        String ud = did.contains("-") ? did.substring(7, 13) : did.substring(6, 12);
                        DeviceVO deviceVO = new DeviceVO("-1", did, ud, "admin", "", ip);
                        // A found device is stored and shown only when no list refresh is pending
                        // and Utils.isAPDevice accepts the current SSID; the search is then
                        // stopped, so at most one device is added per search this way.
                        if (!isListRefresh && Utils.isAPDevice(ssid)) {
                            DBManager.addDevice(activity, deviceVO);
                            flist.insert(deviceVO);//未刷新列表先添加到列表
                            deviceAdapter.update();

                            showNothing();

                            mRefreshLayout.finishRefresh();
                            ShakeManager.getInstance().stopShaking();
                        }
                        Log.i(TAG, "search-result:ip=" + ip + ",DID=" + did);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
            }
            // Returning false lets the Handler fall through to its own handleMessage, which this
            // instance does not override.
            return false;
        }
    });

    private void operateDeviceFormat(boolean b) {
        if (b) {
            isCutHome = 0;

        } else {
            isCutHome = 1;
        }
        session.edit().putInt("isCutHome", isCutHome).commit();
        operateDevAdapter(isCutHome);
    }

    @Override
    public void onClick(View view) {
        // Ignores a click that follows the previous one too quickly, as Utils.isFastDoubleClick
        // judges.
        if (Utils.isFastDoubleClick())
            return;

        int id = view.getId();
        if (id == R.id.right_operate) //右边
        {
            popupMenuOperate.showLocation(view);

        } else if (id == R.id.right_cut_operate)
        {
            Intent in = new Intent(activity,CaptureActivity.class); // 打开二维码扫描界面
            startActivityForResult(in, 300); // 打开扫描界面扫描条形码或二维码

        } else if (id == R.id.left_operate_refresh) // 刷新按钮
        {

            // Sets isPushFlag even when the throttle below skips the refresh, so the next P2P
            // reply may still ask for motion settings.
            isPushFlag = true;
            if (System.currentTimeMillis() - timeLastOperate >= 3000) {
                refresh();
                timeLastOperate = System.currentTimeMillis();
            }
        } else if (id == R.id.ll_discover_device) { // 发现设备
            Intent intent = new Intent(activity, DeviceListDIDActivity.class);
            startActivity(intent);
        }

        // Page tabs: each switch persists isCutHome, swaps the ListView adapter and re-evaluates
        // the empty hint.
        if (id == R.id.ll_page_device) {
            showDevice();
            isDataType = false;
            isCutHome = 0;
            session.edit().putInt("isCutHome", isCutHome).commit();
            operateDevAdapter(isCutHome); // 设备适配器更新
            showNothing();

        } else if (id == R.id.ll_page_group) {
            showGroup();
            isDataType = true;
            isCutHome = 1;
            session.edit().putInt("isCutHome", isCutHome).commit();
            operateDevAdapter(isCutHome); // 设备适配器更新
            showNothing();
        }
    }


    /**
     * 操作设备更新
     * @param isCutHome
     */
    private void operateDevAdapter(int isCutHome) {
        // Swapping adapters replaces the ListView's contents; 0 selects the flat device adapter,
        // any other value the group adapter.
        if (isCutHome == 0) {
            lv_device_info.setAdapter(deviceAdapter);
        } else {
            lv_device_info.setAdapter(deviceMoreAdapter);
        }
    }


    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Acts only while the home tab (index 0) is current. A pending isReflash skips exactly one
        // automatic refresh, e.g. right after QR network setup; otherwise the discover banner is
        // hidden and a list refresh is posted.
        if (activity.currentIndex == 0) {
            if (null != deviceAdapter) {
                if (isReflash) {
                    isReflash = false;
                    return;
                }

                mHandler.sendEmptyMessage(DISCOVER_DEVICE_HIDE);
                isListRefresh = true;
                mHandler.sendEmptyMessage(REFLASH_START);
            }

            if (flist.size() > 0) {
                mHandler.sendEmptyMessage(DISCOVER_DEVICE_HIDE);
            }
        }
    }

    private void showNothing() {
        // Goes through the handler so the decision sees the state left by messages already queued,
        // such as a REFLASH_START.
        mHandler.sendEmptyMessage(NOTHING_CONTROL);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Tears down what setUpView started: the receiver if still registered, the status timer if
        // one exists, the UDP search, and the multicast lock only while held, since releasing an
        // unheld Wi-Fi lock throws.
        if(isRegFilter){
            isRegFilter = false;
            getActivity().unregisterReceiver(receiverCallback);
        }
        if(m_timer_now != null){
            m_timer_now.cancel();
            m_timer_now = null;
        }

        ShakeManager.getInstance().stopShaking();
        if (multicastLock != null && multicastLock.isHeld()) {
            multicastLock.release();
        }
    }

    AlertDialog alertDialog;
    AlertDialog alertLocalDialog;

    /**
     * Mirrors whether receiverCallback is currently registered; regFilter sets it and each
     * unregister path clears it first.
     */
    boolean isRegFilter = false;

    public void regFilter(){
        isRegFilter = true;
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.welteren.gcd10000.TOO_MANY_CLIENT");
        filter.addAction("com.welteren.gcd10000.GET_DEVICES_STATE");
        filter.addAction("com.welteren.gcd10000.RET_DEVICEINFO");
        filter.addAction("com.welteren.gcd10000.RET_DEVICECAP");
        filter.addAction("com.welteren.gcd10000.RET_AUTH");
        filter.addAction("com.welteren.gcd10000.RET_SNAPSHOT");
        filter.addAction("com.welteren.gcd10000.RET_GET_DEVICETIME");
        filter.addAction("com.welteren.gcd10000.RET_SET_DEVICETIME");
        filter.addAction("com.welteren.gcd10000.GET_SET_CONFIG_BY_HTTP");

        // Broadcasts from other apps are kept out: from Android 13 by the not-exported flag, and
        // before it, where that flag is ignored, by a signature permission that only this app holds.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            getActivity().registerReceiver(receiverCallback, filter, Context.RECEIVER_NOT_EXPORTED);
        else
            getActivity().registerReceiver(receiverCallback, filter,
                    getActivity().getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);

    }
    /**
     * Set by refresh requests and cleared the first time a P2P reply sends a motion query, so each
     * such request asks at most one device for its motion settings.
     */
    private  boolean  isPushFlag = false;
    public BroadcastReceiver receiverCallback = new BroadcastReceiver(){

        @Override
        public void onReceive(Context context, Intent intent) {

            if (flist == null){
                return;
            }

            // Every branch that names a DID, except the HTTP config reply, ignores devices not in
            // FList, so late replies for removed devices change nothing.
            if (intent.getAction().equals("com.welteren.gcd10000.TOO_MANY_CLIENT")) {
                String did = intent.getStringExtra("DID");
                Log.d(TAG, did + " too many client....");
                if (!flist.isLocalDevice(did))
                    return;
                // The device is flagged as having too many clients and disconnected; both adapters
                // redraw so the flag shows in either view.
                flist.setTooMany(did, true);
                deviceAdapter.update();
                DevicesManage.getInstance().disconnectDevice(did);
                deviceMoreAdapter.update(groupList);
            } else if (intent.getAction().equals("com.welteren.gcd10000.RET_AUTH")) {
                String did = intent.getStringExtra("DID");
                Log.i(TAG,"------RET_AUTH" + did);
                if (!flist.isLocalDevice(did))
                    return;

                String result = intent.getStringExtra("result");
                // A successful login sets validPwd to 2, a failed one to 1 (refresh resets it to
                // 0). After success, device info, capabilities and the capability document are
                // requested; the P2P settings request below goes out in both cases.
                if ("ok".equals(result)) {
                    flist.setValidPwd(did, 2);
                    if(!Utils.isChannelType(did,"N")&&!Utils.isChannelType(did,"D")){
                        if(!deviceTimeSet.contains(did)) {
                            deviceTimeSet.add(did);
                            // the RET_GET_DEVICETIME reply resets a clock that is more than 24 h off
                            DevicesManage.getInstance().getDeviceSysTime(did);
                        }
                    }



                    DevicesManage.getInstance().getDeviceInfo(did);
                    DevicesManage.getInstance().getDeviceCap(did);
                    /**获取设备能力 */
                    DevicesManage.getInstance().cmd902(did,"GET /System/DeviceCap","");
                } else {
                    flist.setValidPwd(did, 1);
                }

                // Its reply arrives as GET_SET_CONFIG_BY_HTTP with a P2PList body, handled further
                // down.
                DevicesManage.getInstance().cmd902(did,"GET /Network/P2PV2","");
                deviceAdapter.update();
                deviceMoreAdapter.update(groupList);
                Log.e(TAG, "DID= " + did + ", retAuth:" + result);
            } else if (intent.getAction().equals("com.welteren.gcd10000.GET_DEVICES_STATE")) {
                String did = intent.getStringExtra("DID");
                int status = intent.getIntExtra("status", 0);
                Log.i(TAG, did + " is update state..." + status);
                if (!flist.isLocalDevice(did))
                    return;
                // State is stored in both FList and GroupList. Status 1 does not redraw yet: it
                // starts a password check and the redraw waits for RET_AUTH; other states redraw
                // now.
                flist.setState(did, status);
                GroupList.getInstance().setState(did, status);
                if(1 == status){
                    DeviceVO deviceVO = flist.getDeviceVOById(did);
                    if (Utils.isAPDevice(ssid)) {
                        // isAP records whether the phone is on an SSID that Utils.isAPDevice
                        // accepts at the moment the device comes online.
                        deviceVO.setIsAP(true);
                    } else {
                        deviceVO.setIsAP(false);
                    }

                    String deviceId = deviceVO.getDid();
                    String username = deviceVO.getUsername();
                    String password = deviceVO.getPassword();
                    Log.i(TAG, "will check auth with did " + deviceId + " username " + username);
                    // 重新验证密码
                    DevicesManage.getInstance().verification(deviceId, username, !Tools.isEmpty(password) ? password : "");
                }else{
                    deviceAdapter.update();
                    deviceMoreAdapter.update(groupList);
                }

            } else if (intent.getAction().equals("com.welteren.gcd10000.RET_GET_DEVICETIME")) {
                String did = intent.getStringExtra("DID");
                if (!flist.isLocalDevice(did))
                    return;
                String result = intent.getStringExtra("result");
                if ("ok".equals(result)) {
                    Calendar calendar = (Calendar) intent
                            .getSerializableExtra("time");
                    if (calendar != null) {
                        long deviceTime = calendar.getTimeInMillis();
                        // 24 h is 86,400,000 ms. Example: a device clock 25 h behind differs by
                        // 90,000,000 ms, so it is set to the phone's current time; a 23 h gap is
                        // left alone.
                        if (Math.abs(System.currentTimeMillis() - deviceTime) > 24 * 60 * 60
                                * 1000) {
                            // 如果与手机相差24小时，则修改设备时间
                            DevicesManage.getInstance().setDeviceSysTime(did,
                                    Calendar.getInstance());
                        }
                    }
                }
            }else if (intent.getAction().equals("com.welteren.gcd10000.RET_DEVICEINFO")){
                String did = intent.getStringExtra("DID");
                if (!flist.isLocalDevice(did))
                    return;
                // Copies the channel count and device type into the FList entry; nothing is
                // redrawn here.
                String channelCount = intent.getStringExtra("channel");
                String devType = intent.getStringExtra("dev_type");
                DeviceVO deviceVO = flist.getDeviceVOById(did);
                deviceVO.setDevType(devType);
                deviceVO.setChannelCount(channelCount);
                flist.updateData(deviceVO);
            } else if (intent.getAction().equals("com.welteren.gcd10000.RET_DEVICECAP")) {
                String did = intent.getStringExtra("DID");
                if (!flist.isLocalDevice(did))
                    return;
                String sd = intent.getStringExtra("sd");
                // sd equal to "no" sets the playback flag, any other value or a missing extra
                // clears it; the mask flag is set only for "yes".
                if ("no".equals(sd)){
                    flist.setPlayback(did, true);
                } else {
                    flist.setPlayback(did, false);
                }

                String openMask = intent.getStringExtra("support_mask_for_realstream");
                if (openMask != null && "yes".equals(openMask)) {
                    flist.setOpenMask(did, true);
                } else {
                    flist.setOpenMask(did, false);
                }
            } else if (intent.getAction().equals("com.welteren.gcd10000.RET_SNAPSHOT")) {
                String result = intent.getStringExtra("result");

                // Only a result of "0" redraws the list; this broadcast carries no DID check.
                if("0".equals(result)){
                    deviceAdapter.update();
                }
            }else if(intent.getAction().equals("com.welteren.gcd10000.GET_SET_CONFIG_BY_HTTP")){
                // Reply to cmd902 requests. The body is tested for four XML roots in this order;
                // the first found decides type and the text from that tag to the end. Separately,
                // a body with an XML declaration is parsed in full below.
                String result = intent.getStringExtra("result");
                String did  = intent.getStringExtra("deviceId");
                DeviceVO deviceVO = flist.getDeviceVOById(did);
                String http = intent.getStringExtra("http");
                if (result.equals("ok")) {
                    Log.i(TAG, "http=" + http);

                    String xmlData;
                    int type = 0; //0 error ,1 p2p, 2 ResponseStatus , 3 移动侦测，4 人员侦测
                    if (http.contains("<P2PList ") || http.contains("<P2PList>")) {
                        xmlData = http.substring(http.indexOf("<P2PList"), http.length());
                        type = 1;
                    } else if (http.contains("<ResponseStatus ") || http.contains("<ResponseStatus>")) {
                        xmlData = http.substring(http.indexOf("<ResponseStatus"), http.length());
                        type = 2;
                    } else if(http.contains("<Motion ") || http.contains("<Motion>")) {
                        xmlData = http.substring(http.indexOf("<Motion"), http.length());
                        type = 3;
                    } else if (http.contains("<PeopleDetect ") || http.contains("<PeopleDetect>")) {
                        xmlData = (http.substring(http.indexOf("<PeopleDetect"), http.length()));
                        type = 4;
                    } else {
                        xmlData = "";
                    }

                    //解析设备能力
                    if (http.contains("<?xml"))
                    {
                        // External general and parameter entities are switched off before the
                        // device's XML is read. If parsing fails root stays null and the whole
                        // reply is dropped, including the type handling after this block.
                        String capacityXml = http.substring(http.indexOf("<?xml"));
                        String rootname = null;
                        Element root = null;
                        SAXReader reader = new SAXReader();
                        try {
                            reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
                            reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                        } catch (SAXException e1) {
                            e1.printStackTrace();
                        }
                        try {
                            root = reader.read(new ByteArrayInputStream(capacityXml.getBytes())).getRootElement();
                        } catch (DocumentException e1) {
                            e1.printStackTrace();
                        }
                        if (root == null) return;

                        rootname = root.getName();
                        JSONObject capacity = procElement(root);
                        Log.d(TAG, "rootname: " + rootname  + " capacity is: " + capacity);

                        // A capability document is stored on the device; if it reports sleep
                        // control, the sleep info is requested, and its reply arrives with a
                        // DeviceSleepInfo root.
                        if (rootname.equals("Device"))
                        {
                            if(deviceVO != null){
                                deviceVO.setDeviceCap(capacity);
                                if (deviceVO.supportSleepControl()) {
                                    DevicesManage.getInstance().cmd902(did, "GET /System/DeviceSleepInfo", "");
                                }
                            }
                        }else if(rootname.equals("DeviceSleepInfo"))
                        {
                            Log.d(TAG, "get DeviceSleepInfo...");
                            if(deviceVO != null){
                                hivideo_SleepControlModel sleepColtrolModel = deviceVO.getSleepColtrolModel();
                                // The sleep model keeps both the raw XML and the parsed JSON. If a
                                // wake-up was pending (isControlSleep) it ends here and its
                                // progress dialog closes.
                                sleepColtrolModel.setSleepInfo(capacityXml, capacity);
                                deviceAdapter.update();
                                if (deviceAdapter.isControlSleep) {
                                    deviceAdapter.isControlSleep = false;
                                    if(progressShow) {
                                        progressShow = false;
                                        if (pd != null)
                                            pd.dismiss();
                                    }
                                }

                                // A copy of the intent is re-sent with a new action, keeping all
                                // its extras, so other screens get the sleep info. The received
                                // intent stays as it is for the receivers after this one (the
                                // sleep settings screen), which may be handed the same object.
                                Intent sleepInfo = new Intent(intent);
                                sleepInfo.setAction("DeviceSleepInfo");
                                sleepInfo.putExtra("DID", deviceVO.getDid());
                                activity.sendBroadcast(sleepInfo);
                            }
                        }else if(rootname.equals("ResponseStatus"))
                        {
                            try {
                                String path = capacity.getString("requestURL");
                                // A ResponseStatus is acted on only when it answers the
                                // sleep-control PUT from willWakeupDevice. Status code 0 waits one
                                // second on a new thread, then requests the sleep info again so
                                // the new state shows; any other code ends the pending wake-up
                                // with a failure toast.
                                if (path.contains("/System/DeviceSleepControl"))
                                {
                                    //改开启或关闭状态
                                    if (capacity.getInt("statusCode") == 0) {
                                        new Thread(new Runnable() {
                                            @Override
                                            public void run() {
                                                try {
                                                    Thread.sleep(1000);
                                                } catch (InterruptedException e) {
                                                    e.printStackTrace();
                                                }
                                                DevicesManage.getInstance().cmd902(did, "GET /System/DeviceSleepInfo", "");
                                            }
                                        }).start();
                                    } else {
                                        //改动waking up状态失败
                                        deviceAdapter.isControlSleep = false;
                                        if(progressShow) {
                                            progressShow = false;
                                            if (pd != null)
                                                pd.dismiss();
                                        }
                                        Toast.makeShort(activity, R.string.global_operate_failed);//操作失败
                                    }
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    // Bodies with none of the four tags stop here; type 2 (ResponseStatus) has no
                    // branch below.
                    if (type == 0) return;
                    NodeList nodeList = Utils.getNodeList(xmlData);
                    if (nodeList == null) return;

                    if (type == 1) { // p2p list
                        try {
                            boolean enable = false;
                            String SubKey = "";
                            String predix = "";
                            // Only the first P2P node is read; the loop breaks after it.
                            for (int i = 0; i < nodeList.getLength(); ++i) {
                                Node node = nodeList.item(i);
                                if (!"P2P".equals(node.getNodeName())) {
                                    continue;
                                }
                                NodeList childNodeList = node.getChildNodes();
                                for (int j = 0; j < childNodeList.getLength(); ++j) {
                                    Node childNode = childNodeList.item(j);
                                    if (childNode.getNodeName().equals("SubKey")) {
                                        SubKey = childNode.getTextContent();
                                    } else if (childNode.getNodeName().equals("UUID")) {
                                        predix = childNode.getTextContent();
                                    }
                                }
                                break;
                            }

                            // Push counts as enabled when a SubKey is present or the UUID contains
                            // "#". Example: an empty SubKey with UUID "abc#1" gives enable = true.
                            if ((SubKey != null && SubKey.length() > 0)
                                    || (predix != null && predix
                                    .contains("#")))
                                enable = true;


                            Log.i(TAG, deviceVO.getDid() + " subcribe----------------------------" + "enable=" + enable + ",subkey=" + SubKey);

                            // For a device already enabled but without push open, one motion
                            // settings query is sent if isPushFlag allows; that reply comes back
                            // as a Motion body and goes to pushOperate.
                            if (deviceVO != null && deviceVO.getEnable() != null && deviceVO.getEnable()) {
                                Boolean pushOlpen = deviceVO.getOpenPush();
                                if (enable && (pushOlpen == null || !pushOlpen)) {
                                    if(isPushFlag){
                                        isPushFlag = false;
                                        DevicesManage.getInstance().cmd902(did, "GET /Pictures/1/Motion HTTP/1.0", "");
                                    }
                                }
                            }

                            // The new SubKey and enable value are set on the in-memory entry only;
                            // nothing is written to the database here.
                            deviceVO.setSubkey(SubKey);
                            deviceVO.setEnable(enable);
                            deviceAdapter.update();
                        } catch (Exception ex) {
                            Log.e(TAG, ex.getMessage(), ex);
                        }
                    } else if (type == 3){
                        // Motion replies pass true, so disabled motion detection leads to a people
                        // detection query; people detection replies pass false.
                        pushOperate(xmlData,deviceVO,true);
                    } else if (type == 4) {
                        pushOperate(xmlData,deviceVO,false);
                    }
                } else {
                    Log.e(TAG, "get p2pV2 set failed,http=" + http);
                }
            }
        }
    };



    /**
     * 解析指定节点下的所有内容，返回JSONObject
     * @param root
     * @return
     */
    public static JSONObject procElement(Element root){
        // Recursively turns an element's children into JSON. A child with several elements becomes
        // a nested object, one with no elements becomes its text, and one with a single element is
        // flattened to that element's text unless its name is in the list below, where it keeps a
        // wrapper object. A name seen again turns into an array.
        JSONObject doc = new JSONObject();
        List<Element> elist = root.elements();
        if (elist == null) return doc;
        for (Element element : elist) {
            String ename = element.getName();
            List<Element>  elist1 = element.elements();
            if (elist1 != null && elist1.size() > 1){
                JSONObject node = procElement(element);
                Object obj = null;
                try {
                    obj = doc.get(ename);
                } catch (JSONException e) {

                }

                // Repeated names: the first object is wrapped into a JSONArray together with the
                // new one, and later repeats are appended, so two <Channel> blocks give "Channel":
                // [{...}, {...}].
                if (obj != null) {
                    // 已经存在的, 存在第二个, 就变成数组
                    Class CC = obj.getClass();
                    JSONArray oarry = null;
                    if (CC == JSONObject.class) {
                        JSONArray ar = new JSONArray();
                        ar.put(obj);
                        obj = ar;
                    }
                    oarry = (JSONArray)obj;

                    oarry.put(node);
                    try {
                        doc.put(ename, obj);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    // 没存在的， 创建一个
                    try {
                        doc.put(ename, node);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            } else if (elist1 != null && elist1.size() > 0){
                // A single child outside these list names is flattened:
                // <Wrap><Value>5</Value></Wrap> becomes "Wrap": "5" and the child's name is lost.
                if(!ename.equals("ChannelList")
                        && !ename.equals("FunctionListAboutChannel")
                        && !ename.equals("CodecCapabilityList")
                        && !ename.equals("FunctionListSdCard")
                        && !ename.equals("PTZProtocol")
                        && !ename.equals("PTZProtocolList")
                        && !ename.equals("ReceiverList")
                        && !ename.equals("PeopleDetectRegionList")
                        && !ename.equals("MosaicRegionList")
                        && !ename.equals("UserList")
                        && !ename.equals("MainStreamCapabilityList")
                        && !ename.equals("SubStreamCapabilityList")
                        && !ename.equals("RecoThresholdScheduleList")
                        && !ename.equals("PTZActionList")
                ){
                    String txt = elist1.get(0).getText();
                    try {
                        doc.put(ename, txt);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else{
                    // Listed names keep the child's name: a child with no elements gives {child:
                    // text}, otherwise its recursive object. Example:
                    // <ChannelList><Channel><Id>1</Id><Type>x</Type></Channel></ChannelList> gives
                    // "ChannelList": {"Channel": {"Id": "1", "Type": "x"}}.
                    Element elementItem = elist1.get(0);
                    String noename = elementItem.getName();
                    JSONObject noenode = new JSONObject();
                    List<Element>  elist2 = elementItem.elements();
                    if (elist2.size() == 0){
                        String txt1 = elementItem.getStringValue();
                        try {
                            noenode.put(noename, txt1);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } else {
                        JSONObject node1 = procElement(elementItem);
                        // For these names the single child's object is wrapped in a one-element
                        // array, so readers get an array whether the device sent one entry or
                        // several, e.g. "UserList": {"User": [{...}]}.
                        if(ename.equals("CodecCapabilityList") || ename.equals("ReceiverList")
                                || ename.equals("SnapshotFile") || ename.equals("PeopleDetectRegionList") || ename.equals("MosaicRegionList") || ename.equals("UserList")
                                || ename.equals("MainStreamCapabilityList") || ename.equals("SubStreamCapabilityList") || ename.equals("PTZActionList"))
                        {
                            try {
                                JSONArray nodeArr1 = new JSONArray();
                                nodeArr1.put(node1);
                                noenode.put(noename, nodeArr1);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        } else {
                            try {
                                noenode.put(noename, node1);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                    }

                    Object obj = null;
                    try {
                        obj = doc.get(ename);
                    } catch (JSONException e) {

                    }

                    // A listed name seen again is merged as above, the first wrapper object
                    // becoming the first element of an array.
                    if (obj != null){
                        // 已经存在的, 存在第二个, 就变成数组
                        Class CC = obj.getClass();
                        JSONArray oarry = null;
                        if (CC == JSONObject.class){
                            JSONArray ar = new JSONArray();
                            ar.put(obj);
                            obj = ar;
                        }
                        oarry = (JSONArray)obj;

                        oarry.put(noenode);
                        try {
                            doc.put(ename,obj);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } else {
                        // 没存在的， 创建一个
                        try {
                            doc.put(ename,noenode);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                }

            } else if (elist1 != null) {
                // No child elements: the element's own text is stored, e.g. <Name>cam</Name> gives
                // "Name": "cam".
                String txt1 = element.getText();
                try {
                    doc.put(ename, txt1);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        return doc;
    }

    /**
     * 弹窗休眠模式确认
     */
    AlertDialog dialog = null;

    /**
     * Asks the user to wake a sleeping device; only the OK button starts willWakeupDevice with
     * force false, and either button closes the dialog first.
     */
    public void warningDeviceIsSleep(DeviceVO deviceVO) {

        dialog = Utils.dialog(activity, getString(R.string.alert_info), getString(R.string.device_is_sleep_msg), false, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                if (v.getId() == R.id.btn_ok) {
                    willWakeupDevice(deviceVO, false);
                }
            }
        }, getString(R.string.wakeup_device_now), getString(R.string.cancel));
    }


    /**
     * 唤醒设备
     *
     * @param deviceVO
     */
    private ProgressDialog pd;

    /**
     * Marks a wake-up as pending, shows the shared progress dialog and sends the sleep-control PUT
     * built by the device's sleep model. The reply returns as a ResponseStatus in
     * receiverCallback, which either re-reads the sleep info or reports failure and closes the
     * dialog.
     */
    public void willWakeupDevice(final DeviceVO deviceVO, boolean force) {
        deviceAdapter.isControlSleep = true;
        progressShow = true;
        pd = Utils.loading(activity, getString(R.string.loading));
        // The request text is the method and path, an empty line, then the body from
        // sleepControlParam.
        String getDeviceCapByHttpCgi = "PUT /System/DeviceSleepControl\r\n\r\n" + deviceVO.getSleepColtrolModel().sleepControlParam(force);
        DevicesManage.getInstance().cmd902(deviceVO.getDid(), getDeviceCapByHttpCgi, "");
    }

    /**
     * 移动侦测|人员侦测操作
     *
     * @param http
     * @param deviceVO
     * @param isOperateMotion
     */
    private void pushOperate(String http,DeviceVO deviceVO, boolean isOperateMotion) {
        // Reads the <Enable> value of a Motion or PeopleDetect reply and stores it as the device's
        // push state in FList and the database. Motion comes first; when it is off a people
        // detection query follows and that reply overwrites openPush, so push ends up open if
        // either detection is on.
        try {

            // Carriage returns, line feeds and spaces are all removed first, so "<Enable> true
            // </Enable>" still yields "true".
            http = http.replaceAll("\r","").replaceAll("\n","").replaceAll(" ","");
            int mi = http.indexOf("<Enable>");
            int mi1 = http.indexOf("</Enable>");
            // 8 is the length of "<Enable>"; if the tag is missing, indexOf gives -1, substring
            // throws and the catch logs it.
            String m11 = http.substring(mi + 8, mi1);

            if(m11 != null )
            {
                if((!Boolean.parseBoolean(m11))&&isOperateMotion && deviceVO != null)
                {
                    DevicesManage.getInstance().cmd902(deviceVO.getDid(), "GET /Pictures/1/PeopleDetect HTTP/1.0", "");
                }
                deviceVO.setOpenPush(Boolean.parseBoolean(m11));
            }

            flist.updateData(deviceVO);
            DBManager.updateDevice(activity, deviceVO);

        } catch (Exception ex) {
            Log.e(TAG, ex.getMessage(), ex);
        }
    }


    /**
     * 查询推送状态
     */
    private long timeLastOperate = 0;

    private void onStartCheckNetwork(){
        new Thread(new Runnable() {
            @Override
            public void run() {
                String subToken = session.getString("sub_token", "");
                PushManager.getInstance().checkSubscribe(new Handler(){
                    @Override
                    public void handleMessage(Message msg) {
                        switch (msg.what){
                            case 0:

                                break;
                        }
                    }
                },AiPNSDK.AG_Name, "V-Stream", subToken,"YOUR_DEVICE_UID");
            }
        }).start();
    }


    /**
     * Confirms before deleting; the title is the device name, or the generic alert title when the
     * name is null or empty. Only OK deletes, and a fast repeated click is ignored without closing
     * the dialog.
     */
    public void deleteDevice(final DeviceVO deviceVO, final int position) {
        String alert = activity.getString(R.string.alert_info);
        String title = (deviceVO.getName() == null
                || "".equals(deviceVO.getName())) ? alert
                : deviceVO.getName();
        alertDialog = Utils.dialog(activity, title, getString(R.string.delete_device_ok), false, new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (Utils.isFastDoubleClick())
                    return;
                if (v.getId() == R.id.btn_ok) {
                    deleteDeviceOperate(deviceVO, position);
                }
                alertDialog.dismiss();
            }
        });
    }

    /**
     * Local mode deletes at once: disconnect, remove the rows for this user and DID, drop the
     * FList entry at position and redraw. Otherwise the server removal in deleteDeviceInfo comes
     * first and local copies change only when it succeeds.
     */
    public void deleteDeviceOperate(DeviceVO vo, int position) {
        if (activity.isLocal) { // 本地设备直接删除
            DevicesManage.getInstance().disconnectDevice(vo.getDid());

            DeviceVO deleteVO = new DeviceVO(userId, vo.getDid());
            DBManager.deleteDevices(activity, deleteVO);
            flist.delete(vo, position);
            deviceAdapter.update();
            deviceMoreAdapter.update(groupList);
            showNothing();
        } else { // 通过中心删除
            deleteDeviceInfo(vo, position);
        }
    }

    /**
     * 删除设备
     */
    public void deleteDeviceInfo(final DeviceVO vo, final int position,boolean... isAdd) {
        // Posts the DID to the cloud removal endpoint while the shared progress dialog shows. On
        // exit_code "0" the local rows go; with isAdd[0] true the device is then registered again
        // through addOperate and stays in FList, otherwise it is disconnected and removed from
        // FList. Network failure, another code or an unreadable reply only show a toast.
        progressShow = true;
        pd = Utils.loading(activity, getString(R.string.loading));
        StringBuffer url = new StringBuffer();
        url.append("https://api.service.example/tool/webapi/private/index.php/removecam/");
        JSONObject param = new JSONObject();
        try {
            param.accumulate("cam_uid", vo.getDid());
        } catch (Exception e) {

        }
        HttpOperate.request(new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if(progressShow) {
                    progressShow = false;
                    pd.dismiss();
                }
                if (msg.what == HttpOperate.NETWORK_FAILED) {
                    Toast.makeShort(activity,
                            getString(R.string.server_data_exception));
                    return;
                }

                try {
                    JSONObject json = new JSONObject(msg.obj.toString());
                    String exit_code = json.optString("exit_code");
                    if ("0".equals(exit_code)) {
                        DeviceVO deleteVO = new DeviceVO(userId, vo.getDid());
                        DBManager.deleteDevices(activity, deleteVO);

                        if(isAdd != null && isAdd.length > 0 && isAdd[0]){
                            addOperate(vo);
                        }else{
                            DevicesManage.getInstance().disconnectDevice(vo.getDid());
                            FList.getInstance().delete(vo, position);
                        }

                        deviceAdapter.update();
                        if (FList.getInstance().size() <= 0) {
                            mHandler.sendEmptyMessage(NOTHING_SHOW);
                        } else {
                            mHandler.sendEmptyMessage(NOTHING_HIDE);
                        }
                    } else {
                        Toast.makeShort(activity,
                                getString(R.string.delete_device_fail));
                    }
                } catch (Exception ex) {
                    Toast.makeShort(activity,
                            getString(R.string.server_data_exception));
                }
            }
        }, url.toString(), HttpOperate.METHOD_POST, param.toString());
    }

    /**
     * Registers a device with the cloud account using its DID, login and name, the name also sent
     * as description. exit_code "0" means saved, "1" already added, anything else failure; each
     * shows its own toast and the local list is not changed here.
     */
    public void addOperate(DeviceVO devVO) {
        StringBuffer url = new StringBuffer();
        url.append("https://api.service.example/tool/webapi/private/index.php/newcam/");
        JSONObject param = new JSONObject();
        try {
            param.accumulate("new_uid", devVO.getDid());
            param.accumulate("cam_usr", devVO.getUsername());
            param.accumulate("cam_psw", devVO.getPassword());
            param.accumulate("cam_name", devVO.getName());
            param.accumulate("cam_desc", devVO.getName());
        } catch (Exception e) {
            Log.e("DeviceAdapter", e.toString(), e);
        }
        HttpOperate.request(new Handler() {
            @Override
            public void handleMessage(Message msg) {
                String response = msg.obj.toString();
                JSONObject json;
                try {
                    json = new JSONObject(response);

                    String exit_code = json.optString("exit_code");
                    if ("0".equals(exit_code)) {
                        Toast.makeShort(getActivity(),
                                getString(R.string.save_success));
                    } else if ("1".equals(exit_code)) {
                        Toast.makeShort(getActivity(),
                                getString(R.string.save_added));
                    } else {
                        Toast.makeShort(getActivity(),
                                getString(R.string.setting_save_failed));
                    }
                } catch (Exception e) {
                    Log.e(TAG, e.getMessage(), e);
                }
            }
        }, url.toString(), HttpOperate.METHOD_POST, param.toString());
    }

    /**
     * Confirms with the group name as title, or the alert title if it is empty; a fast repeated
     * click is ignored without closing the dialog. position indexes groupList, the same list
     * deviceMoreAdapter shows.
     */
    public void deleteGroup(GroupVO groupvo, final int position) {
        String alert = activity.getString(R.string.alert_info);
        String title = (groupvo.getName() == null || "".equals(groupvo.getName())) ? alert : groupvo.getName();
        alertDialog = Utils.dialog(activity, title, getString(R.string.delete_device_ok), false, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Utils.isFastDoubleClick())
                    return;
                if (v.getId() == R.id.btn_ok) {
                    // Member rows are removed before the group itself. The members are held in
                    // GroupList (a local group's own devices list is never filled); rows are
                    // matched by group, user, DID and channel.
                    List<GroupDeviceVO> groupDeviceList = GroupList.getInstance().getListData(groupvo.getUserId(), groupvo.getId());
                    if (groupDeviceList != null) {
                        for (int i = 0; i < groupDeviceList.size(); i++) {
                            GroupDeviceVO deviceVO = groupDeviceList.get(i);
                            GroupList.getInstance().delete(deviceVO);
                            DBManager.deleteGroupDevices(activity, new GroupDeviceVO(deviceVO.getGid(), deviceVO.getUserId(), deviceVO.getDid(), deviceVO.getChannel()));
                        }
                    }

                    // The group leaves the in-memory list first, then its row for the current
                    // userId is deleted, and both adapters and the empty hint are refreshed.
                    groupList.remove(position);
                    GroupVO deleteVO = new GroupVO(groupvo.getId(), userId);
                    DBManager.deleteGroups(activity, deleteVO);
                    deviceAdapter.update();
                    deviceMoreAdapter.update(groupList);
                    showNothing();
                }
                alertDialog.dismiss();
            }
        });
    }


    /**
     * Reloads the device list. In local mode FList is filled straight from the database and groups
     * are reloaded; otherwise the cloud list is requested and the reply handled in getDeviceInfo
     * through mhandler.
     */
    public void refresh() {
        final ConnectivityManager connectivityManager = (ConnectivityManager) activity
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
        if (activeNetInfo != null) {
            activeNetInfo.isAvailable();
        }

        if (activity.isLocal) { // 从本地读的
            List<DeviceVO> devices = DBManager.findDevices(activity, new DeviceVO(userId, null));
            mHandler.sendEmptyMessage(NOTHING_HIDE);

            if (!devices.isEmpty()) { // 本地有设备
                for (DeviceVO dvo : devices) {
                    // Runtime state is reset before each entry enters FList: offline, not on an AP
                    // SSID, no too-many flag, one channel, and validPwd 0 until RET_AUTH sets 1 or
                    // 2.
                    dvo.setIsOnline(0);
                    dvo.setIsAP(false);
                    dvo.setTooMany(false);
                    dvo.setChannelCount("1");
                    dvo.setValidPwd(0);
                    flist.put(dvo);
                }
            } else { // 本地没设备
                // With no local devices the method stops here; in device view FList is emptied and
                // the hint shown, and groups are not reloaded on this path.
                if (isCutHome == 0) {
                    mHandler.sendEmptyMessage(NOTHING_SHOW);
                    flist.clear();
                    deviceAdapter.update();
                }
                return;
            }

            initGroupInfo();
            showNothing();

            deviceAdapter.update();
            flist.updateOnlineState(); // sdk连接设备列表
        } else {
            if (ll_nothing != null) {
                mHandler.sendEmptyMessage(NOTHING_HIDE);
            }

            // The loading dialog shows only in device view and only if none is up; getDeviceInfo
            // dismisses it when the reply arrives.
            if(!progressShow && (isCutHome == 0)) {
                progressShow = true;
                pd = Utils.loading(activity, getString(R.string.loading));
            }

            StringBuffer url = new StringBuffer();
            url.append("https://api.service.example/tool/webapi/private/index.php/mycamlist/");
            HttpOperate.request(mhandler, url.toString(), HttpOperate.METHOD_POST, null);
        }
    }

    /**
     * With groups already loaded, each group's member rows for userId are read from the database
     * into GroupList; with none, groupList is replaced by defaultGroups and members are not read
     * on this call. Either way the group adapter gets the current list.
     */
    private void initGroupInfo() {
        if (!groupList.isEmpty()) {
            groupList.forEach(group -> DBManager
                    .findGroupDevices(activity, new GroupDeviceVO(group.getId(), userId))
                    .forEach(gdevice -> GroupList.getInstance().put(gdevice))
            );
        } else {
            groupList = defaultGroups();
        }

        deviceMoreAdapter.update(groupList);
    }

    /**
     * Receives the cloud list reply that refresh requested and hands it to getDeviceInfo.
     */
    Handler mhandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            getDeviceInfo(msg);
        }
    };

    /**
     * Handles the cloud list reply: dismisses the loading dialog and retries on failure, then
     * turns the JSON array into DeviceVO records, merges them with the database rows for userId,
     * reloads those rows newest first into FList and redraws. Any exception ends in a single
     * server-data toast.
     */
    private void getDeviceInfo(Message msg) {
        try {

            if(progressShow) {
                progressShow = false;
                pd.dismiss();
            }
            if (msg.what == HttpOperate.NETWORK_FAILED) {
                //刷新请求第一次请求失败时，重新请求一次，第二次请求失败，显示提示；
                if(autoCount++<1){
                    refresh();
                    return;
                }
                Toast.makeShort(activity,
                        getString(R.string.server_data_exception));
                return;
            }
            autoCount = 0;
            String obj = msg.obj.toString();
            JSONArray jsonArray = new JSONArray(obj);
            Log.e(TAG, "device count=" + jsonArray.length());
            List<DeviceVO> deviceVOList = new ArrayList<>();
            // An empty account list leaves FList as it was; devices stored without an account
            // ("-1") are offered for import, and the empty hint shows in device view.
            if (jsonArray.length() <= 0) { // 空的
                List<DeviceVO> devices = DBManager.findDevices(activity, new DeviceVO("-1", null));
                if (!devices.isEmpty()) { // 本地有在提示是否转移
                    synchLocal(devices);
                }

                if (isCutHome == 0) {
                    ll_nothing.setVisibility(View.VISIBLE);
                }

                deviceAdapter.update();
                deviceMoreAdapter.update(groupList);
                return;
            }

            long currentTime = System.currentTimeMillis();
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject object = jsonArray.optJSONObject(i);

                String camUid = object.optString("cam_uid");

                String camUsr = object.optString("cam_usr");

                String camPwd = object.optString("cam_psw");

                String camName = object.optString("cam_name");

                String dtype = object.optString("dtype");

                String camPermission = object.optString("cam_permission");

                String idS = object.optString("id");

                // Only DIDs starting with one of these prefixes are kept; other entries are
                // dropped and, since the merge below deletes local rows missing from the kept
                // list, removed locally too.
                boolean isFilter = camUid.startsWith("IOT") || camUid.startsWith("NGLSP")|| camUid.startsWith("NGLSPN")|| camUid.startsWith("NGLSPP")|| camUid.startsWith("NGLSPD")|| camUid.startsWith("NZWYZP")|| camUid.startsWith("DZWYZN")|| camUid.startsWith("NZWYZQ")|| camUid.startsWith("BZWYZN");

                // 按设备ID前缀过滤
                if (isFilter) {
                    DeviceVO deviceVO = new DeviceVO();
                    deviceVO.setDid(camUid);
                    deviceVO.setUserId(userId);
                    long id;
                    // The server id is used when present, otherwise the entry's index in the
                    // reply. A non-numeric id throws and ends the whole reply in the catch below.
                    if (idS != null && idS.length() > 0)
                        id = Long.parseLong(idS);
                    else
                        id = i;
                    deviceVO.setId(id);
                    deviceVO.setDtype(dtype);
                    deviceVO.setAuth(camPermission);
                    deviceVO.setUsername(camUsr);
                    deviceVO.setPassword(camPwd);
                    deviceVO.setName(camName);
                    deviceVO.setIsOnline(0);
                    deviceVO.setChannel("0");
                    deviceVO.setTooMany(false);
                    // Each entry's time is one minute later than the previous in reply order, e.g.
                    // index 3 gets now + 180,000 − 1,000,000,000,000 ms; with the descending sort
                    // below, later entries list first unless a local row keeps its own time.
                    deviceVO.setCreateTime(currentTime + i * 60 * 1000 - 1000000000000L);
                    deviceVO.setValidPwd(0);

                    deviceVOList.add(deviceVO);
                }
            }
            // Merge, matching records as DeviceVO.equals decides: new ones are added; known ones
            // take the local push, subscription, subkey, enable, hide-image, device type and
            // creation time before going to FList and the database; local rows absent from the
            // server list are deleted.
            List<DeviceVO> devices = DBManager.findDevices(activity, new DeviceVO(userId, null));
            if (!devices.isEmpty()) { // 本地有设备
                for (DeviceVO vo : deviceVOList) {
                    if (!devices.contains(vo)) {
                        DBManager.addDevice(activity, vo);
                    } else {
                        int index = devices.indexOf(vo);
                        if (index > -1) {
                            DeviceVO localVo = devices.get(index);
                            vo.setOpenPush(localVo.getOpenPush());
                            vo.setSubcribe(localVo.getSubcribe());
                            vo.setSubkey(localVo.getSubkey());
                            vo.setEnable(localVo.getEnable());
                            vo.setHideImage(localVo.getHideImage());
                            vo.setDevType(localVo.getDevType());
                            vo.setCreateTime(localVo.getCreateTime());
                        }

                        flist.updateData(vo);
                        DBManager.updateDevice(activity, vo);
                    }
                }

                for (DeviceVO vo : devices) {
                    if (!deviceVOList.contains(vo)) {
                        DBManager.deleteDevices(activity, new DeviceVO(userId, vo.getDid()));
                    }
                }
            } else { // 本地没设备，就全是新添加的
                for (DeviceVO vo : deviceVOList) {
                    DBManager.addDevice(activity, vo);
                }

            }

            // The list shown is re-read from the database rather than taken from the reply, sorted
            // by createTime, largest first, and FList is replaced with it before online state is
            // updated.
            devices = DBManager.findDevices(activity, new DeviceVO(userId, null));
            Collections.sort(devices, new Comparator<DeviceVO>() {
                @Override
                public int compare(DeviceVO o1, DeviceVO o2) {
                    return Long.compare(o2.getCreateTime(), o1.getCreateTime());
                }
            });

            flist.clear();
            flist.addAll(devices);
            flist.updateOnlineState();

            //首次刷新，查询本地设备情况，询问是否迁移
            if (isFirstRefresh) {
                // Devices stored under "-1" whose DID is not already in FList are offered for
                // import.
                isFirstRefresh = false;
                devices = DBManager.findDevices(activity, new DeviceVO("-1", null));
                List<DeviceVO> daoru = new ArrayList<>();
                for (DeviceVO vo : devices) {
                    if (FList.getInstance().getDeviceVOById(vo.getDid()) == null) {
                        daoru.add(vo);
                    }
                }

                if (!daoru.isEmpty()) {
                    synchLocal(daoru);
                }
            }
            initGroupInfo();
            deviceAdapter.update();
            // A DID recorded for a pending push is handled now that the list is loaded, then
            // cleared so it is processed once.
            if (mPushDevid != null) {
                MainActivity.mSelf.procPushInfo(mPushDevid);
                mPushDevid = null;
            }

        } catch (Exception ex) {
            Log.e(TAG, "device list handling failed", ex);
            Toast.makeShort(activity,
                    getString(R.string.server_data_exception));
        }
    }

    /**
     * Offers to copy devices into the current account; the vstream OEM skips this entirely. On OK
     * each device gets userId, a creation time older than the list's last entry, a database row,
     * an FList entry and a cloud registration through addOperate.
     */
    private void synchLocal(final List<DeviceVO> devs) {
        if(Utils.g_current_oem == Utils.g_oem_vstream) return;
        alertLocalDialog = Utils.dialog(activity, getString(R.string.alert_info), getString(R.string.list_synch_data, String.valueOf(devs.size())), false, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (v.getId() == R.id.btn_ok) {
                            // ct starts from the last FList entry's time, the oldest after
                            // getDeviceInfo's sort, or now if FList is empty. Each import goes a
                            // further minute back plus the 1,000,000,000,000 ms offset: with ct =
                            // T the first gets T − 60,000 − 10^12, the second T − 120,000 − 10^12,
                            // so imports sort after the existing list.
                            Long ct = System.currentTimeMillis();
                            if (!flist.list().isEmpty()) {
                                DeviceVO endVO = flist.get(flist.size() - 1);
                                ct = endVO.getCreateTime();
                            }
                            int i = 1;
                            for (DeviceVO vo : devs) {
                                vo.setCreateTime(ct - i * 60 * 1000 - 1000000000000L);
                                vo.setUserId(userId);
                                DBManager.addDevice(activity, vo);
                                FList.getInstance().put(vo);
                                addOperate(vo); // 同步云端
                                i++;
                            }
                        }
                        alertLocalDialog.dismiss();
                    }
                });
    }

    /**
     * Redraws the device list only once setUpView has created the adapter.
     */
    public void refreshView()
    {
        if(deviceAdapter != null) {
            deviceAdapter.update();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request 200 (manual add), or result code 302 or 1 from any screen, triggers a list
        // refresh with isListRefresh set, so UDP-found devices are not inserted meanwhile.
        if ((requestCode == 200 || resultCode == 302 || resultCode == 1)) { // 添加设备返回后重新刷新
            if (mHandler != null) {
                isListRefresh = true;
            }
            mHandler.sendEmptyMessage(REFLASH_START);
            return;
        }

        // QR network setup (request 3) or a result without data only redraws; isReflash makes the
        // following onResume skip its automatic refresh once.
        if (requestCode == 3 || data == null) { // 二维码配网返回或无返回数据
            refreshView();
            isReflash = true;
            return;
        }

        // A result code 200 carrying "content" is forwarded: the same intent is retargeted to
        // DeviceAddActivity with the scanned text as its DID.
        if (200 == resultCode && data.getStringExtra("content")!=null) {  //作为扫描qrcode添加设备
            data.setClass(activity,DeviceAddActivity.class);
            data.putExtra("DID",data.getStringExtra("content"));
            startActivity(data);
        }
    }

    public void addLocalhostDevice(Map<String, DeviceVO> map) {
    }
}
