/*
 * Lets the user build or edit a named group of device camera channels and send it to a server.
 * onCreate reads an optional GroupVO from the intent, and when one is present it indexes that
 * group's devices by "did_channel" so matching channels can be shown preselected. initData
 * registers a receiver and asks DevicesManage to authenticate every device held by FList. Each
 * successful auth triggers a device-info request, and each device-info broadcast appends one
 * GroupDeviceVO per channel to the list behind the grid. Submitting sends the selected entries as
 * JSON through HttpUtil, and a shared handler reads the reply, shows a toast for the current mode
 * and closes the screen on success.
 */
package com.welteren.cay.activity;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;

import common.app.base.config.AppConfig;
import common.app.base.http.HttpUtil;
import common.text.core.lang.util.StringUtils;

import com.welteren.cay.adapter.DeviceGridAdapter;
import com.welteren.cay.entity.DeviceVO;
import com.welteren.cay.entity.GroupDeviceVO;
import com.welteren.cay.entity.GroupVO;
import com.welteren.cay.utils.DialogUtils;
import com.welteren.cay.global.FList;
import com.welteren.core.utils.PublicFunction;
import com.welteren.core.utils.Toast;
import com.welteren.gcd10000.core.global.DevicesManage;
import com.velleno.vstream.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class GroupAddActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = GroupAddActivity.class.getSimpleName();
    private Context activityContext;
    private EditText groupNameEdit;
    private GridView deviceGrid;
    private DeviceGridAdapter deviceAdapter;
    /**
     * Grid items, one per device channel. The receiver appends to this list, updateDevice replaces
     * entries in it, and submit reads the selected flags from it.
     */
    private List<GroupDeviceVO> devices = new ArrayList<>();
    private Handler handler;
    private SharedPreferences preferences;
    private FList deviceList;
    private ProgressDialog progressDialog;
    /**
     * Set by addGroup or modifyGroup just before posting. The handler reads it to choose between
     * the add and modify success toasts.
     */
    private int mode = 0;//0=add, 1=modify
    /**
     * Group passed in the intent. When it is non-null, submit updates this same object, so its id
     * goes into the modify request.
     */
    private GroupVO group;
    /**
     * Guards unregisterReceiver in onDestroy so it is only called after registration.
     */
    private boolean receiverRegistered = false;
    /**
     * Keys are did + "_" + channel, so device "A1" on channel "2" is stored as "A1_2". Filled in
     * onCreate from the edited group so the receiver can restore saved aliases and selections.
     */
    private Map<String, GroupDeviceVO> existingDevices = new HashMap<>();
    /**
     * Set only by addGroup. The handler dismisses progressDialog only while this is true.
     */
    private boolean progressShowing = false;

    //注册广播事件
    BroadcastReceiver receiver = new BroadcastReceiver() {
        // Two-step chain. A RET_AUTH broadcast with result "ok" requests device info for that DID,
        // and RET_DEVICEINFO then expands the device into one grid entry per channel.
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("com.welteren.gcd10000.RET_AUTH")) {
                String result = intent.getStringExtra("result");
                if ("ok".equals(result)) {
                    String did = intent.getStringExtra("DID");
                    DevicesManage.getInstance().getDeviceInfo(did);
                }
            } else if (intent.getAction().equals("com.welteren.gcd10000.RET_DEVICEINFO")) {
                String channel = intent.getStringExtra("channel");
                String did = intent.getStringExtra("DID");
                // The channel extra is read as a channel count. For example, "4" produces aliases
                // Cam1 to Cam4 with channel strings "0" to "3".
                int channels = Integer.parseInt(channel);
                DeviceVO vo = deviceList.getDeviceVOById(did);
                for (int i = 0; i < channels; i++) {
                    GroupDeviceVO device = new GroupDeviceVO();
                    device.setAlias(vo.getName() + "-Cam" + (i + 1));
                    device.setDid(did);
                    device.setChannel(String.valueOf(i));
                    // Uses the same key format as onCreate. A channel already in the edited group
                    // keeps its saved alias and starts selected; any other channel gets the
                    // default "<name>-CamN" alias.
                    if (existingDevices.keySet().contains(did + "_" + i)) {
                        device.setAlias(existingDevices.get(did + "_" + i).getAlias());
                        device.setSelected(true);
                    }
                    device.setUsername(vo.getUsername());
                    device.setPwd(vo.getPassword());
                    // Entries are appended, so a device whose info arrives twice appears twice in
                    // the grid.
                    devices.add(device);
                }
                deviceAdapter.setDevices(devices);
            }
        }
    };

    /**
     * 创建回调函数
     */
    @SuppressLint("HandlerLeak")
    private void createHandler() {
        // Created in onCreate, so replies are handled on the main thread. HttpUtil posts its
        // results to this handler.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (progressShowing) {
                    progressDialog.dismiss();
                }
                // A what of -1 is treated as a failed request. Any other message carries the
                // server reply text in obj.
                if (msg.what == -1) {
                    Toast.makeShort(activityContext, getString(R.string.server_data_exception));
                } else {
                    String result = msg.obj.toString();
                    try {
                        JSONObject response = new JSONObject(result);
                        String code = response.getString("code");
                        String data = response.getString("data");
                        // Success needs code "0" and a data value other than "0". For example,
                        // {"code":"0","data":"0"} only dismisses the dialog and leaves the screen
                        // open; a parse error is only logged.
                        if ("0".equals(code) && !"0".equals(data)) {
                            if (mode == 0) {
                                Toast.makeShort(activityContext, getString(R.string.add_group_success));
                            } else {
                                Toast.makeShort(activityContext, getString(R.string.modify_group_success));
                            }
                            finish();
                        }
                    } catch (Exception e) {
                        Log.e(TAG, e.toString(), e);
                    }
                }
            }
        };
    }

    private void initViews() {
        groupNameEdit = (EditText) findViewById(R.id.et_group_name);
        deviceGrid = (GridView) findViewById(R.id.gv_list_grid);
        right_operate.setOnClickListener(this);
    }

    /**
     * Validates the name and the selection, then either updates the edited group in place (modify)
     * or fills a new GroupVO with serial number and account (add).
     */
    private void submit() {
        GroupVO group = new GroupVO();
        try {
            boolean modify = false;
            if (this.group != null) {
                modify = true;
                group = this.group;
            }
            String groupName = groupNameEdit.getText().toString();
            // An empty name stops here, before any request is made.
            if (StringUtils.isEmpty(groupName)) {
                Toast.makeShort(this, getString(R.string.group_name_isnull));
                return;
            }

            group.setName(groupName);

            // Only entries whose selected flag is set are sent. An empty selection aborts with a
            // toast.
            List<GroupDeviceVO> selectedDevices = new ArrayList<>();
            for (GroupDeviceVO device : devices) {
                if (device.getSelected()) {
                    selectedDevices.add(device);
                }
            }
            if (selectedDevices.size() <= 0) {
                Toast.makeShort(this, getString(R.string.device_channel_isnull));
                return;
            }
            group.setDevices(selectedDevices);
            if (modify) {//修改
                modifyGroup(group);
            } else {
                group.setSn(AppConfig.serialNumber);
                group.setAccount(preferences.getString("account", ""));
                addGroup(group);
            }
        } catch (Exception e) {
            Log.e(TAG, e.toString(), e);
        }
    }

    /**
     * 添加分组
     */
    private void addGroup(GroupVO group) {
        // The flag is set before posting so the handler knows there is a dialog to dismiss.
        progressShowing = true;
        progressDialog = DialogUtils.showProgressDialog(activityContext, getString(R.string.loading));
        Log.i(TAG, "add group info");
        this.mode = 0;
        StringBuffer url = new StringBuffer();
        url.append("http://api.service.example:8080/p6s/api/mgr/group/addGroup");
        // Request body holds sn, account, name, and a devices array of {did, channel, alias}
        // objects.
        JSONObject params = new JSONObject();
        try {
            params.accumulate("sn", AppConfig.serialNumber);
            params.accumulate("account", preferences.getString("account", ""));
            params.accumulate("name", group.getName());

            List<GroupDeviceVO> devices = group.getDevices();
            JSONArray array = new JSONArray();
            for (GroupDeviceVO device : devices) {
                JSONObject jsonObject = new JSONObject();
                jsonObject.accumulate("did", device.getDid());
                jsonObject.accumulate("channel", device.getChannel());
                jsonObject.accumulate("alias", device.getAlias());
                array.put(jsonObject);
            }
            params.put("devices", array);
        } catch (Exception e) {
            Log.e(TAG, e.toString(), e);
        }
        HttpUtil.post(handler, url.toString(), 2, params.toString());
    }

    /**
     * 修改分组信息
     */
    private void modifyGroup(GroupVO group) {
        // Builds the same body as addGroup, plus the group id at top level and as gid on each
        // device entry. No progress dialog is shown on this path.
        Log.i(TAG, "modify group info");
        this.mode = 1;
        StringBuffer url = new StringBuffer();
        url.append("http://api.service.example:8080/p6s/api/mgr/group/modifyGroup");
        JSONObject params = new JSONObject();
        try {
            params.accumulate("id", String.valueOf(group.getId()));
            params.accumulate("sn", AppConfig.serialNumber);
            params.accumulate("account", preferences.getString("account", ""));
            params.accumulate("name", group.getName());

            List<GroupDeviceVO> devices = group.getDevices();
            JSONArray array = new JSONArray();
            for (GroupDeviceVO device : devices) {
                JSONObject jsonObject = new JSONObject();
                jsonObject.accumulate("did", device.getDid());
                jsonObject.accumulate("gid", String.valueOf(group.getId()));
                jsonObject.accumulate("channel", device.getChannel());
                jsonObject.accumulate("alias", device.getAlias());
                array.put(jsonObject);
            }
            params.put("devices", array);
        } catch (Exception e) {
            Log.e(TAG, e.toString(), e);
        }
        HttpUtil.post(handler, url.toString(), 2, params.toString());
    }

    @SuppressLint("DefaultLocale")
    private void initData() {
        // The receiver is registered before the verification calls below, so their auth and
        // device-info replies can be received.
        registerDeviceReceiver();
        // The adapter is given the same list the receiver appends to, and setDevices refreshes it
        // afterwards.
        deviceAdapter = new DeviceGridAdapter(this, devices);
        deviceGrid.setAdapter(deviceAdapter);

        if (this.group != null) {
            groupNameEdit.setText(this.group.getName());
        }

        deviceList = FList.getInstance();
        // This local list shadows the devices field: it holds the FList devices to verify, not the
        // grid entries.
        List<DeviceVO> devices = deviceList.list();
        for (DeviceVO device : devices) {
            // A null password is sent as an empty string.
            DevicesManage.getInstance().verification(device.getDid(), device.getUsername(),
                    device.getPassword() == null ? "" : device.getPassword());
        }
    }

    public void registerDeviceReceiver() {
        this.receiverRegistered = true;
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.welteren.gcd10000.RET_AUTH");
        filter.addAction("com.welteren.gcd10000.RET_DEVICEINFO");
        // Registered with an app-specific permission, so only senders holding that permission can
        // deliver these actions.
        registerReceiver(receiver, filter,
                getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
    }

    @Override
    public void onClick(View view) {
        // Repeated taps in quick succession are dropped, so a double tap does not submit twice.
        if (DialogUtils.isFastClick()) {
            return;
        }
        if (view.getId() == R.id.right_operate) {
            submit();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group_add);
        activityContext = this;
        initTitleView();
        tv_page_title.setText(getString(R.string.add_group));
        // The submit button image size is converted from 60 x 35 dp to pixels.
        String imageWidth = String.valueOf(PublicFunction.dip2px(activityContext, 60.0F));
        String imageHeight = String.valueOf(PublicFunction.dip2px(activityContext, 35.0F));
        modifyRightImage(R.drawable.set_device_info, getString(R.string.submit), imageWidth, imageHeight);
        showRightOperate();
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        Intent intent = getIntent();
        if (intent != null) {
            group = (GroupVO) intent.getSerializableExtra("group");
            if (group != null) {
                List<GroupDeviceVO> devices = group.getDevices();
                if (devices != null && devices.size() > 0) {
                    for (GroupDeviceVO device : devices) {
                        existingDevices.put(device.getDid() + "_" + device.getChannel(), device);
                    }
                }
            }
        }
        // Order matters. initViews finds the views, createHandler must exist before any submit,
        // and initData needs the grid and the group read above.
        initViews();
        createHandler();
        initData();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (receiverRegistered) {
            unregisterReceiver(receiver);
        }
    }

    /**
     * Replaces the entry at position, which must be a valid index into devices, then refreshes the
     * grid. Submit later reads the selected flag from these entries.
     */
    public void updateDevice(int position, GroupDeviceVO device) {
        devices.set(position, device);
        deviceAdapter.setDevices(devices);
    }
}
