/*
 * Lets the user create a new group of device channels or edit an existing one. A group passed in
 * the intent switches the screen to edit mode. Its members are put into a map keyed by
 * "did_channel" so that matching channels start out selected. Every device in the shared device
 * list is sent a verification request. The broadcast receiver answers each successful verification
 * by asking for device info, then turns the reported channel count into grid entries. Submitting
 * collects the selected entries, checks them, and posts JSON to an add or modify endpoint, and the
 * handler closes the screen when the reply reports success.
 */
package com.velleno.vstream.activity;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;

import com.welteren.core.utils.PublicFunction;
import com.welteren.core.utils.Toast;
import com.welteren.erp.constants.ErpConstants;
import com.welteren.erp.operate.HttpOperate;
import com.welteren.gcd10000.core.global.DevicesManage;
import com.lingdian.common.tools.util.Tools;
import com.velleno.vstream.R;
import com.velleno.vstream.adapter.GroupAddAdapter;
import com.velleno.vstream.entity.DeviceVO;
import com.velleno.vstream.entity.GroupDeviceVO;
import com.velleno.vstream.entity.GroupVO;
import com.velleno.vstream.global.FList;
import com.velleno.vstream.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 描    述：组操作页面
 */
public class GroupAddActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = GroupAddActivity.class.getSimpleName();
    private Context mcontext;
    private Handler mhandler;
    private ProgressDialog pd;
    private GridView gv_list_grid;
    private EditText et_group_name;

    private FList flist;
    private List<GroupDeviceVO> list = new ArrayList<>();
    private GroupVO groupVO;
    private GroupAddAdapter groupAddAdapter;
    /**
     * Set to 0 by addGroup and 1 by modifyGroup before the request is sent, so the handler can
     * pick the matching success toast.
     */
    private int operateType = 0;
    private SharedPreferences session;
    /**
     * Set once the receiver is registered, so onDestroy only unregisters a receiver that was
     * actually registered.
     */
    private boolean isRegFilter = false;
    /**
     * Keys join device id and channel with an underscore: device "A" channel 2 becomes "A_2". The
     * receiver looks up each generated channel here to restore its alias and selection.
     */
    private Map<String,GroupDeviceVO> didChannelMap = new HashMap<>();
    /**
     * Set only by addGroup, which is also where pd is created. The handler dismisses pd only when
     * this flag is set.
     */
    private boolean isProgressShow = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group_add);
        mcontext = this;

        initTitleView();
        tv_page_title.setText(getString(R.string.add_group));

        // Both sizes are converted from dp to pixels for this screen's density, then passed as
        // strings to the title-bar helper.
        String textSize = String.valueOf(PublicFunction.dip2px(mcontext,60f));
        String height = String.valueOf(PublicFunction.dip2px(mcontext,35f));
        modifyRightImage(R.drawable.set_device_info,getString(R.string.submit),textSize,height);

        showRightOperate();
        session = PreferenceManager.getDefaultSharedPreferences(this);

        Intent intent = getIntent();
        // With no group extra, groupVO stays null and the screen works in add mode.
        if (intent != null){
            groupVO = (GroupVO)intent.getSerializableExtra("group");
            if (groupVO != null){
                List<GroupDeviceVO> devices = groupVO.getDevices();
                if (devices!=null && devices.size()>0){
                    for (GroupDeviceVO deviceVO : devices){
                        didChannelMap.put(deviceVO.getDid()+"_"+deviceVO.getChannel(),deviceVO);
                    }
                }
            }
        }

        // Views must be looked up before setUpView fills them, and the handler must exist before
        // any request can reply to it.
        initView();
        initHandler();
        setUpView();
    }



    private void setUpView() {
        // Registering before the verification calls below means no auth or device-info reply can
        // arrive before the receiver exists.
        regFilter();

        groupAddAdapter = new GroupAddAdapter(this,list);
        gv_list_grid.setAdapter(groupAddAdapter);

        if (groupVO != null) {
            et_group_name.setText(groupVO.getName());
        }

        flist = FList.getInstance();
        List<DeviceVO> deviceVOList = flist.list();
        for (DeviceVO deviceVO : deviceVOList) {
            // A null password is sent as an empty string. Results arrive later as RET_AUTH
            // broadcasts, not as return values.
            String password = (deviceVO.getPassword() == null ? "" : deviceVO.getPassword());
            DevicesManage.getInstance().verification(deviceVO.getDid(), deviceVO.getUsername(), password);
        }
    }

    public void regFilter(){
        isRegFilter = true;

        IntentFilter mFilter = new IntentFilter();
        mFilter.addAction("com.welteren.gcd10000.RET_AUTH");
        mFilter.addAction("com.welteren.gcd10000.RET_DEVICEINFO");
        // On Android 13 and later the not-exported flag limits delivery to this app. Older
        // versions instead require the sender to hold the app-private permission named here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, mFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, mFilter,
                    getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
        }
    }

    private void initHandler() {
        // Receives the reply of either request. The no-argument Handler is bound to the thread
        // that creates it, which here is the main thread inside onCreate.
        mhandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (isProgressShow){
                    pd.dismiss();
                }
                if (msg.what == HttpOperate.NETWORK_FAILED) {
                    Toast.makeShort(mcontext, getString(R.string.server_data_exception));
                } else {
                    String resultStr = msg.obj.toString();
                    try {
                        JSONObject resultObj = new JSONObject(resultStr);
                        String code = resultObj.getString("code");
                        String data = resultObj.getString("data");
                        // Success needs code "0" and a data value other than "0". A reply of
                        // {"code":"0","data":"0"} leaves the screen open with no toast. JSON
                        // errors are only logged.
                        if ("0".equals(code) && !"0".equals(data)){
                            if (operateType == 0){
                                Toast.makeShort(mcontext,getString(R.string.add_group_success));
                            }else {
                                Toast.makeShort(mcontext,getString(R.string.modify_group_success));
                            }
                            finish();
                        }
                    }catch (Exception e){
                        Log.e(TAG,e.toString(),e);
                    }
                }
            }
        };
    }

    private void initView() {
        et_group_name = (EditText) findViewById(R.id.et_group_name);
        gv_list_grid = (GridView) findViewById(R.id.gv_list_grid);

        // right_operate belongs to the title view prepared by initTitleView, so initTitleView must
        // run before this line.
        right_operate.setOnClickListener(this);
    }
    BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Only a result of "ok" leads to a device-info request. Any other result is ignored
            // and that device adds no channels.
            if (action.equals("com.welteren.gcd10000.RET_AUTH")) {
                String result = intent.getStringExtra("result");
                if ("ok".equals(result)) {
                    String DID = intent.getStringExtra("DID");
                    DevicesManage.getInstance().getDeviceInfo(DID);
                }
            }else if (action.equals("com.welteren.gcd10000.RET_DEVICEINFO")){
                String channelStr = intent.getStringExtra("channel");
                String DID = intent.getStringExtra("DID");

                // The channel count arrives as text. For example, "4" creates channels 0 to 3,
                // with default aliases "<name>-Cam1" to "<name>-Cam4".
                int channelCount = Integer.parseInt(channelStr);
                DeviceVO deviceVO = flist.getDeviceVOById(DID);
                for (int i = 0;i < channelCount;i++){
                    GroupDeviceVO groupDeviceVO = new GroupDeviceVO();
                    groupDeviceVO.setAlias(deviceVO.getName()+"-Cam"+(i+1));
                    groupDeviceVO.setDid(DID);
                    groupDeviceVO.setChannel(String.valueOf(i));
                    String key = DID+"_"+i;
                    // The channel is already in the group being edited, so its saved alias
                    // replaces the default and it starts out selected.
                    if (didChannelMap.keySet().contains(key)){
                        groupDeviceVO.setAlias(didChannelMap.get(key).getAlias());
                        groupDeviceVO.setSelected(true);
                    }
                    groupDeviceVO.setUsername(deviceVO.getUsername());
                    groupDeviceVO.setPwd(deviceVO.getPassword());
                    // Entries are appended in the order that device-info broadcasts arrive, so the
                    // grid order follows reply order.
                    list.add(groupDeviceVO);
                }
                groupAddAdapter.update(list);
            }
        }
    };

    public void updateList(int postion,GroupDeviceVO groupDeviceVO){
        // Replaces the entry at the given position in place and refreshes the adapter, keeping the
        // list and the grid in step.
        list.set(postion,groupDeviceVO);
        groupAddAdapter.update(list);
    }

    @Override
    public void onClick(View v) {
        // Clicks that come too close together are dropped, which stops a double tap from
        // submitting twice.
        if (Utils.isFastDoubleClick()) {
            return;
        }
        switch (v.getId()) {
            case R.id.right_operate:
                operateSubmit();
                break;
        }
    }

    /**
     * In edit mode saveInfo is the same object as groupVO. Its name and device list are therefore
     * overwritten before the request is made.
     */
    private void operateSubmit() {
        GroupVO saveInfo = new GroupVO();

        try {
            boolean isModify = false;
            if (groupVO != null) {
                isModify = true;
                saveInfo = groupVO;
            }

            String groupName = et_group_name.getText().toString();
            // Checks run in order: name first, then selection. Each failure shows a toast and
            // returns without sending anything.
            if (Tools.isEmpty(groupName)) {
                Toast.makeShort(this, getString(R.string.group_name_isnull));
                return;
            }
            saveInfo.setName(groupName);

            List<GroupDeviceVO> deviceVOList = new ArrayList<>();
            // Only entries marked selected in the grid are submitted. Their aliases are whatever
            // the list holds at this point.
            for (GroupDeviceVO deviceVO : list){
                if (deviceVO.getSelected()){
                    deviceVOList.add(deviceVO);
                }
            }
            if (deviceVOList.size() <=0){
                Toast.makeShort(this, getString(R.string.device_channel_isnull));
                return;
            }
            saveInfo.setDevices(deviceVOList);

            if (isModify) {
                modifyGroup(saveInfo);
            } else {
                saveInfo.setSn(ErpConstants.WELTEREN_APPKEY);
                saveInfo.setAccount(session.getString("account", ""));
                addGroup(saveInfo);
            }
        } catch (Exception e) {
            Log.e(TAG, e.toString(), e);
        }
    }

    /**
     * Posts {sn, account, name, devices:[{did, channel, alias}]}. If building the JSON throws, the
     * error is logged and whatever was built so far is still sent.
     */
    private void addGroup(GroupVO groupVO) {
        isProgressShow = true;
        // The loading dialog stays up until the handler receives the reply.
        pd = Utils.loading(mcontext, getString(R.string.loading));
        Log.i(TAG, "add group info");
        operateType = 0;

        StringBuffer address = new StringBuffer().append("http://erp.service.example:8080/p6s/api/mgr/group/addGroup");
        JSONObject paramObj = new JSONObject();
        try {
            paramObj.accumulate("sn", ErpConstants.WELTEREN_APPKEY);
            paramObj.accumulate("account", session.getString("account", ""));
            paramObj.accumulate("name",groupVO.getName());
            List<GroupDeviceVO> deviceVOList = groupVO.getDevices();
            JSONArray jsonArray = new JSONArray();
            for (GroupDeviceVO deviceVO : deviceVOList) {
                JSONObject deviceObj = new JSONObject();
                deviceObj.accumulate("did",deviceVO.getDid());
                deviceObj.accumulate("channel",deviceVO.getChannel());
                deviceObj.accumulate("alias",deviceVO.getAlias());
                jsonArray.put(deviceObj);
            }
            paramObj.put("devices",jsonArray);
        } catch (Exception e) {
            Log.e(TAG, e.toString(), e);
        }
        HttpOperate.request(mhandler, address.toString(), HttpOperate.METHOD_POST, paramObj.toString());
    }

    /**
     * Sends the same body as addGroup, plus the group id at the top level and as "gid" in each
     * device entry. This path does not show a loading dialog or set isProgressShow.
     */
    private void modifyGroup(GroupVO groupVO) {
        Log.i(TAG, "modify group info");
        operateType = 1;
        StringBuffer address = new StringBuffer().append("http://erp.service.example:8080/p6s/api/mgr/group/modifyGroup");
        JSONObject paramObj = new JSONObject();
        try {
            paramObj.accumulate("id", String.valueOf(groupVO.getId()));
            paramObj.accumulate("sn", ErpConstants.WELTEREN_APPKEY);
            paramObj.accumulate("account", session.getString("account", ""));
            paramObj.accumulate("name",groupVO.getName());
            List<GroupDeviceVO> deviceVOList = groupVO.getDevices();
            JSONArray jsonArray = new JSONArray();
            for (GroupDeviceVO deviceVO : deviceVOList) {
                JSONObject deviceObj = new JSONObject();
                deviceObj.accumulate("did",deviceVO.getDid());
                deviceObj.accumulate("gid",String.valueOf(groupVO.getId()));
                deviceObj.accumulate("channel",deviceVO.getChannel());
                deviceObj.accumulate("alias",deviceVO.getAlias());
                jsonArray.put(deviceObj);
            }
            paramObj.put("devices",jsonArray);
        } catch (Exception e) {
            Log.e(TAG, e.toString(), e);
        }
        HttpOperate.request(mhandler, address.toString(), HttpOperate.METHOD_POST, paramObj.toString());

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregistering a receiver that was never registered would throw, hence the flag check.
        if (isRegFilter) {
            unregisterReceiver(receiver);
        }
    }
}
