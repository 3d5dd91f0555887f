/*
 * Shows the demo devices fetched from the server in a list and keeps each row's status current
 * from device broadcasts. onResume calls initData, which sends a GET request whose reply arrives
 * on mhandler. The handler rebuilds list and the did-to-row map, refreshes the adapter and starts
 * a background thread that asks DevicesManage for each device's status. The registered receiver
 * uses the map to find the row for each status, too-many-clients and capability broadcast, and an
 * online status triggers a capability request. onDestroy dismisses the loading dialog, unregisters
 * the receiver and disconnects the listed devices on a background thread.
 */
package com.velleno.vstream.activity;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ListView;

import com.welteren.core.utils.Toast;
import com.welteren.erp.constants.ErpConstants;
import com.welteren.erp.operate.HttpOperate;
import com.welteren.gcd10000.core.global.DevicesManage;
import com.lingdian.common.tools.util.Tools;
import com.velleno.vstream.R;
import com.velleno.vstream.adapter.DeviceDemoAdapter;
import com.velleno.vstream.entity.DeviceVO;
import com.velleno.vstream.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 设备列表
 */
public class DemoCenterActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = DemoCenterActivity.class.getSimpleName();
    private Context mcontext;
    private Handler mhandler;
    /**
     * True while the loading dialog opened in initView is showing; the first reply or onDestroy
     * clears it so the dialog is dismissed once.
     */
    private boolean progressShow = false;
    private ProgressDialog pd;
    //设备列表
    private ListView lv_device_info;
    /**
     * Rows handed to the adapter, cleared and rebuilt on every reply whose code is not "1".
     */
    private List<DeviceVO> list = new ArrayList<>();
    /**
     * Maps each device did to its index in list, because broadcasts carry only the did; a repeated
     * did keeps the later index.
     */
    private Map<String, Integer> map = new HashMap<>();
    //adapter
    private DeviceDemoAdapter demoAdapter;
    //初始化完成后在onResume中加载数据
    private boolean isFirstOperate = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_demo_center);
        mcontext = this;
        initTitleView();
        tv_page_title.setText(getString(R.string.demo_center));
        hideRightOperate();
        // initView must run before setUpView, which attaches the adapter to the list view found
        // there, and initHandler must run before the first onResume sends a request to mhandler.
        initView();
        initHandler();
        setUpView();
    }

    /**
     * 从服务器获取演示设备列表
     */
    private void initData() {
        // The request path is the find-demo endpoint, a slash and the app key; the handler reads
        // the response body from msg.obj unless msg.what is NETWORK_FAILED.
        StringBuffer stringBuffer = new StringBuffer();
        stringBuffer.append("http://erp.example:8080/p6s/api/mgr/demo/findDemo").append("/")
                .append(ErpConstants.WELTEREN_APPKEY);
        HttpOperate.request(mhandler,stringBuffer.toString(), HttpOperate.METHOD_GET,null);
    }
    //handler
    private void initHandler() {
        mhandler=new Handler(){
            @Override
            public void handleMessage(Message msg) {
                // Any reply, failed or not, closes the loading dialog; later reloads from onResume
                // show no dialog because progressShow is set only in initView.
                if(progressShow){
                    progressShow = false;
                    pd.dismiss();
                }
                if(msg.what==HttpOperate.NETWORK_FAILED){
                    Toast.makeShort(mcontext,getString(R.string.server_data_exception));
                    return;
                }
                try{
                    // A reply with code "1" changes nothing, and shows a parameter-error toast
                    // only when data is also "1"; any other code is read with data as an array of
                    // device objects.
                    JSONObject json = new JSONObject(msg.obj.toString());
                    String code = json.getString("code");
                    String data = json.getString("data");
                    if("1".equals(code)){
                        if("1".equals(data)){
                            Toast.makeShort(mcontext,getString(R.string.param_error));
                        }
                        return;
                    }
                    // Both collections are cleared together so the indices stored in map stay in
                    // step with list.
                    list.clear();
                    map.clear();
                    JSONArray array = json.getJSONArray("data");
                    // An empty array still pushes the now-empty list to the adapter so rows from
                    // an earlier load disappear.
                    if(array.length()<=0){
                        demoAdapter.update(list);
                        Toast.makeShort(mcontext,getString(R.string.no_find_device_data));
                        return;
                    }
                    for(int i=0;i<array.length();i++){
                        JSONObject obj = array.getJSONObject(i);
                        String sn = obj.getString("sn");
                        String did = obj.getString("did");
                        String username = obj.getString("username");
                        String pwd = obj.getString("pwd");
                        String alias = obj.getString("alias");
                        String countStr = obj.getString("callCount");
                        int callCount = 0;
                        // An empty callCount becomes 0; a non-numeric one throws, the outer catch
                        // logs it, and the adapter update and status checks below are skipped.
                        if(!Tools.isEmpty(countStr)){
                            callCount = Integer.parseInt(countStr);
                        }
                        // Entries without a did are skipped, so right after each add list.size() -
                        // 1 is the new row's index; the third kept entry, for example, maps to 2.
                        if(!Tools.isEmpty(did)){
                            DeviceVO vo = new DeviceVO(sn, did, alias, username, pwd,callCount);
                            // Not connected to too many clients yet; AdapterUtil.isValidate unboxes this flag on a tap.
                            vo.setTooMany(false);
                            list.add(vo);
                            map.put(did, list.size() - 1);
                        }
                    }
                    //更新列表数据
                    demoAdapter.update(list);
                    //检测在线状态
                    final List<DeviceVO> devices = new ArrayList<>(list);
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                for (DeviceVO device : devices) {
                                    // Requests are spaced 20 ms apart and answered by
                                    // GET_DEVICES_STATE broadcasts; any exception, an interrupt
                                    // included, silently ends the remaining checks.
                                    Thread.sleep(20);
                                    DevicesManage.getInstance().checkStatus(device.getDid());
                                }
                            } catch (Exception e) {

                            }
                        }
                    }).start();
                }catch(Exception e){
                    // Malformed JSON or a missing key is only logged; the list keeps whatever
                    // state it reached.
                    Log.e(TAG,e.toString(),e);
                }
            }
        };
    }

    private void initView() {
        lv_device_info = (ListView) findViewById(R.id.lv_device_info);

        //loading
        progressShow = true;
        pd = Utils.loading(mcontext, getString(R.string.data_loading));

        //右侧按钮
        right_cut_operate.setOnClickListener(this);
    }

    private void setUpView() {
        demoAdapter = new DeviceDemoAdapter(this, list);
        lv_device_info.setAdapter(demoAdapter);
        //注册广播
        regFilter();
        isFirstOperate = true;
    }

    @Override
    public void onClick(View v) {
        // Rapid repeat taps are dropped before any handling.
        if (Utils.isFastDoubleClick()) {
            return;
        }
        v.getId();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The dialog is still open here only if no reply arrived before the screen closed.
        if(progressShow){
            progressShow = false;
            pd.dismiss();
        }
        // The flag keeps the receiver from being unregistered when it was never registered or is
        // already removed.
        if(isRegFilter){
            isRegFilter=false;
            unregisterReceiver(receiver);
        }
        //设备取消连接
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Disconnecting runs off the main thread and covers every did in the last loaded
                // list; nothing is sent when the list is empty.
                if (list != null && list.size() > 0) {
                    List<String> didList = new ArrayList<>();
                    for (DeviceVO vo : list) {
                        didList.add(vo.getDid());
                    }
                    String[] list = didList.toArray(new String[0]);
                    DevicesManage.getInstance().disconnectDevice(list);
                }
            }
        }).start();
    }

    // 注册广播
    boolean isRegFilter=false;

    public void regFilter() {
        // Setting the flag here lets onDestroy unregister exactly once.
        isRegFilter=true;
        IntentFilter mFilter = new IntentFilter();
        mFilter.addAction("com.welteren.gcd10000.TOO_MANY_CLIENT");
        mFilter.addAction("com.welteren.gcd10000.GET_DEVICES_STATE");
        mFilter.addAction("com.welteren.gcd10000.RET_DEVICECAP");
        mFilter.addAction("com.welteren.gcd10000.RET_AUTH");

        // Broadcasts from other apps are kept out: from Android 13 by the not-exported flag, and
        // before it, where that flag is ignored, by a signature permission that only this app holds.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, mFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, mFilter,
                    getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
        }
    }

    // 接收广播
    BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context ctx, Intent intent) {

            String action = intent.getAction();
            // Each branch finds the row through map; a did not in the current list is ignored.
            if ("com.welteren.gcd10000.TOO_MANY_CLIENT".equals(action)) {
                String did = intent.getStringExtra("DID");
                Integer pos = map.get(did);
                if (pos == null) {
                    return;
                }
                DeviceVO vo = list.get(pos);
                // Marks the row as refused for too many clients and refreshes the list.
                vo.setTooMany(true);
                list.set(pos, vo);
                demoAdapter.update(list);
            } else if ("com.welteren.gcd10000.RET_AUTH".equals(action)) {
                String result = intent.getStringExtra("result");
                String did = intent.getStringExtra("DID");
            } else if ("com.welteren.gcd10000.GET_DEVICES_STATE".equals(action)) {
                String did = intent.getStringExtra("DID");
                // A missing status extra counts as 0, so only an explicit 1 is treated as online.
                int status = intent.getIntExtra("status", 0);
                //更新列表
                Integer pos = map.get(did);
                if (pos == null) {
                    return;
                }
                DeviceVO vo = list.get(pos);
                vo.setIsOnline(status);
                // Status 1 asks for the device's capabilities; the answer comes back as
                // RET_DEVICECAP, handled below.
                if (status == 1) {
                    //在线，获取设备能力
                    DevicesManage.getInstance().getDeviceCap(did);
                }
                demoAdapter.update(list);
            } else if (intent.getAction().equals("com.welteren.gcd10000.RET_DEVICECAP")) {
                String did = intent.getStringExtra("DID");
                String mask = intent.getStringExtra("support_mask_for_realstream");
                Integer pos = map.get(did);
                if (pos == null) {
                    return;
                }
                DeviceVO vo = list.get(pos);
                // The mask flag becomes true only for the exact value "yes"; a missing or any
                // other value sets it false.
                if (mask != null && "yes".equals(mask)) {
                    vo.setIsOpenMask(true);
                } else {
                    vo.setIsOpenMask(false);
                }
            }
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        // isFirstOperate is set in setUpView during onCreate and never cleared, so every resume,
        // the first included, reloads the list.
        if(isFirstOperate){
            //获取列表数据
            initData();
        }
    }
}
