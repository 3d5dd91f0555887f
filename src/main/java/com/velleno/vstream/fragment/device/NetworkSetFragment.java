/*
 * Lets the user view and change a device's wired network settings (DHCP or manual IPv4 address,
 * mask, gateway, DNS) and switch the device into Soft-AP mode. Device requests go out through the
 * DevicesManage singleton, and replies come back as broadcasts handled by receiverCallback.
 * setUpView registers that receiver, shows a loading dialog and starts a one-second timer that
 * requests the settings once and closes the screen if no reply cancels it in time. A received
 * configuration fills the form through initNetwork. Submitting validates the form and sends an XML
 * PUT body. The progress dialog is shared by every request and tracked by progressShow.
 */
package com.velleno.vstream.fragment.device;

import android.app.AlertDialog;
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.welteren.core.utils.Toast;
import com.welteren.core.utils.ValidateUtil;
import com.welteren.gcd10000.core.entity.NetworkVO;
import com.welteren.gcd10000.core.global.DevicesManage;
import com.velleno.vstream.R;
import com.velleno.vstream.adapter.ItemListAdapter;
import com.velleno.vstream.entity.ItemVO;
import com.velleno.vstream.fragment.BaseFragment;
import com.velleno.vstream.global.FList;
import com.velleno.vstream.utils.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class NetworkSetFragment extends BaseFragment implements View.OnClickListener {
    private static final String TAG = "NetworkSetFragment";
    /**
     * Device id read from the fragment arguments in setUpView; every request and reply filter uses
     * it.
     */
    private String DID;
    private TextView tv_ip_type, tv_mac_address;
    private ProgressDialog pd;
    private boolean isRegFilter = false;
    /**
     * True while pd is showing; each place that dismisses pd checks and clears it, so the dialog
     * is dismissed once.
     */
    private boolean progressShow = false;
    private Context mcontext;
    private EditText et_ip_address, et_subnet_mask, et_gateway, et_preferred_dns, et_secondary_dns;
    private Button btn_network_submit, btn_enter_soft_ap;
    AlertDialog dialog;
    private AlertDialog itemDialog;
    /**
     * Each entry's name holds the DHCP flag as "true" or "false" and its value holds the label
     * shown in tv_ip_type.
     */
    List<ItemVO> itemList = new ArrayList<>();
    private ItemListAdapter itemListAdapter;
    private List<NetworkVO> list;
    private NetworkVO network;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_set_network, container, false);
    }

    @Override
    protected void initView() {
        mcontext = getActivity();
        showRightOperate();
        tv_page_title.setText(getString(R.string.set_wire));
        modifyRightImage(0, getString(R.string.refresh), String.valueOf((int) getResources().getDimension(R.dimen.title_width_40)), "-2");
        right_operate.setOnClickListener(this);
        tv_ip_type = getView().findViewById(R.id.tv_ip_type);
        tv_ip_type.setOnClickListener(this);
        et_ip_address = getView().findViewById(R.id.et_ip_address);
        et_subnet_mask = getView().findViewById(R.id.et_subnet_mask);
        et_gateway = getView().findViewById(R.id.et_gateway);
        tv_mac_address = getView().findViewById(R.id.tv_mac_address);
        et_preferred_dns = getView().findViewById(R.id.et_preferred_dns);
        et_secondary_dns = getView().findViewById(R.id.et_secondary_dns);
        btn_network_submit = getView().findViewById(R.id.btn_network_submit);
        btn_enter_soft_ap = getView().findViewById(R.id.btn_enter_soft_ap);
        btn_network_submit.setOnClickListener(this);
        btn_enter_soft_ap.setOnClickListener(this);
    }

    @Override
    protected void setUpView() {
        regFilter();
        // The arguments must carry "DID"; a missing bundle throws here.
        DID = getArguments().getString("DID");
        // Index 0 is DHCP and index 1 is manual, matching the positions the picker dialog reports.
        itemList.add(new ItemVO("true","ssDHCP"));
        itemList.add(new ItemVO("false", getString(R.string.wifi_manually_ip)));
        itemListAdapter = new ItemListAdapter(mcontext, itemList);
        progressShow = true;
        pd = Utils.loading(mcontext, getString(R.string.loading));
        // Starts the initial fetch; the timer's first tick sends the network-config request
        // immediately.
        timeOutLoadOperate();
    }

    @Override
    public void onClick(View v) {
        // Taps that come too quickly after the previous one are ignored for every control here.
        if (Utils.isFastDoubleClick()) {
            return;
        }
        int id = v.getId();
        if (id == R.id.btn_network_submit){
            // When this check returns true for the current device, the submit is skipped.
            if (Utils.isSetAuth(mcontext, FList.getInstance().getDeviceVOById(DID))){
                return;
            }
            doSubmit();
        } else if (id == R.id.right_operate){
            // Refresh first asks for device status; a GET_DEVICES_STATE reply with status 1 then
            // triggers the actual config fetch.
            progressShow = true;
            pd = Utils.loading(mcontext, getString(R.string.loading));
            DevicesManage.getInstance().checkStatus(DID);
        } else if (id == R.id.btn_enter_soft_ap){
            enterSoftAP();
        } else if (id == R.id.tv_ip_type){
            // The tapped item's name becomes the selected state of tv_ip_type, which doSubmit
            // later reads as the DHCP flag.
            itemDialog = Utils.dialog(mcontext, false, itemListAdapter, new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    ItemVO itemVO = itemList.get(position);
                    tv_ip_type.setText(itemVO.getValue());
                    tv_ip_type.setSelected(Boolean.parseBoolean(itemVO.getName()));
                    if (itemDialog != null){
                        itemDialog.dismiss();
                        itemDialog = null;
                    }
                    handleIPParam(Boolean.parseBoolean(itemVO.getName()));
                }
            });
        }
    }

    /**
     * 提交数据
     */
    private void doSubmit() {
        // The DHCP flag lives in the selected state of tv_ip_type, set either by the picker or by
        // initNetwork.
        boolean dhcp = tv_ip_type.isSelected();
        String ip = et_ip_address.getText().toString();
        String sub_mask = et_subnet_mask.getText().toString();
        String gateway = et_gateway.getText().toString();
        String pre_dns = et_preferred_dns.getText().toString();
        String sec_dns = et_secondary_dns.getText().toString();
        String mac = tv_mac_address.getText().toString();

        // First octet must be 1-255 and the other three 0-255; all five fields must match, so even
        // DNS fields cannot be left empty.
        String ip_reg = "([1-9]|[1-9]\\d|1\\d{2}|2[0-4]\\d|25[0-5])(\\.(\\d|[1-9]\\d|1\\d{2}|2[0-4]\\d|25[0-5])){3}";
        if (ValidateUtil.check(ip_reg, ip) && ValidateUtil.check(ip_reg, sub_mask) && ValidateUtil.check(ip_reg, gateway) && ValidateUtil.check(ip_reg, pre_dns) && ValidateUtil.check(ip_reg, sec_dns)) {
            int mask = ipToInt(sub_mask);
            if ((ipToInt(ip) & mask) != (ipToInt(gateway) & mask)) {
                Toast.makeShort(mcontext, getString(R.string.network_ip_error));
                return;
            }
            StringBuffer sBuffer = new StringBuffer();
            sBuffer.append("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>");
            sBuffer.append("<IPAddress Version=\"1.0\">");
            sBuffer.append("<ipVersion>V4</ipVersion>");
            sBuffer.append("<ipAddress>");
            sBuffer.append(ip);
            sBuffer.append("</ipAddress>");
            sBuffer.append("<SubnetMask>");
            sBuffer.append(sub_mask);
            sBuffer.append("</SubnetMask>");
            sBuffer.append("<Gateway>");
            sBuffer.append(gateway);
            sBuffer.append("</Gateway>");
            sBuffer.append("<MacAddress>");
            sBuffer.append(mac);
            sBuffer.append("</MacAddress>");
            sBuffer.append("<IPAdaptive ");
            sBuffer.append("/>");
            sBuffer.append("<DHCP Version=\"1.0\">");
            sBuffer.append("<Enable>");
            // Appends the boolean as the text "true" or "false".
            sBuffer.append(dhcp);
            sBuffer.append("</Enable>");
            sBuffer.append("<Status>");
            sBuffer.append("obtaining");
            sBuffer.append("</Status>");
            sBuffer.append("</DHCP>");
            sBuffer.append("<DNS Version=\"1.0\">");
            sBuffer.append("<Enable>true</Enable>");
            sBuffer.append("<PrimaryDNS>");
            sBuffer.append(pre_dns);
            sBuffer.append("</PrimaryDNS>");
            sBuffer.append("<SecondaryDNS>");
            sBuffer.append(sec_dns);
            sBuffer.append("</SecondaryDNS>");
            sBuffer.append("</DNS>");
            sBuffer.append("</IPAddress>");
            Log.e(TAG, "param xml=" + sBuffer.toString());
            // The command string is an HTTP-style PUT request line, a blank line, then the XML
            // body; the reply arrives as a GET_SET_CONFIG_BY_HTTP broadcast.
            DevicesManage.getInstance().cmd902(DID, "PUT /Network/Interfaces/1/IPAddress \r\n\r\n " + sBuffer.toString(), "");
        } else {
            Toast.makeShort(mcontext, getString(R.string.network_ip_format));
        }
    }

    private static int ipToInt(String ip) {
        int value = 0;
        for (String part : ip.split("\\.")) {
            // Assumes four numeric parts, which the regex check in doSubmit ensures before this is
            // called.
            value = (value << 8) | Integer.parseInt(part);
        }
        return value;
    }

    /**
     * 初始化wire参数
     * @param network
     */
    private void initNetwork(NetworkVO network) {
        String ip_type_str;
        boolean dhcp;
        // A null or any value other than "true" is treated as manual addressing.
        if (network.getDhcp() != null && Boolean.parseBoolean(network.getDhcp())){
            ip_type_str = "ssDHCP";
            dhcp = true;
        } else {
            ip_type_str = getString(R.string.wifi_manually_ip);
            dhcp = false;
        }
        // Enables or greys out the address fields before they are filled with the device's values.
        handleIPParam(dhcp);
        tv_ip_type.setText(ip_type_str);
        tv_ip_type.setSelected(dhcp);
        et_ip_address.setText(network.getIp());
        et_subnet_mask.setText(network.getNetmask());
        et_gateway.setText(network.getGw());
        et_preferred_dns.setText(network.getDns1());
        et_secondary_dns.setText(network.getDns2());
        tv_mac_address.setText(network.getMac());
    }

    /**
     * 处理IP类型显示
     * @param dhcp ip类型
     */
    private void handleIPParam(boolean dhcp) {
        // Only address, mask and gateway follow the DHCP flag; the DNS fields always stay
        // editable.
        if (!dhcp) {
            et_ip_address.setEnabled(true);
            et_subnet_mask.setEnabled(true);
            et_gateway.setEnabled(true);
            et_ip_address.setTextColor(getResources().getColor(R.color.black));
            et_subnet_mask.setTextColor(getResources().getColor(R.color.black));
            et_gateway.setTextColor(getResources().getColor(R.color.black));
        } else {
            et_ip_address.setEnabled(false);
            et_subnet_mask.setEnabled(false);
            et_gateway.setEnabled(false);
            et_ip_address.setTextColor(getResources().getColor(R.color.gray_most));
            et_subnet_mask.setTextColor(getResources().getColor(R.color.gray_most));
            et_gateway.setTextColor(getResources().getColor(R.color.gray_most));
        }
    }
    /**
     * 广播监听
     */
    public void regFilter() {
        // Read in onDestroy so the receiver is unregistered only if it was registered.
        isRegFilter = true;
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.welteren.gcd10000.RET_DEVICECAP");
        filter.addAction("com.welteren.gcd10000.GET_DEVICES_STATE");
        filter.addAction("com.welteren.gcd10000.RET_GET_NETCFG");
        filter.addAction("com.welteren.gcd10000.RET_SET_NETCFG");
        filter.addAction("com.welteren.gcd10000.RET_ENTER_AP_MODE");
        filter.addAction("com.welteren.gcd10000.GET_SET_CONFIG_BY_HTTP");
        // Broadcasts from other apps are kept out: from Android 13 by the not-exported flag, and
        // before it, where that flag is ignored, by a signature permission that only this app holds.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            mcontext.registerReceiver(receiverCallback, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            mcontext.registerReceiver(receiverCallback, filter,
                    mcontext.getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
        }
    }

    /**
     * Handles every reply this screen waits for; each action is matched against a constant string
     * and the rest are ignored.
     */
    BroadcastReceiver receiverCallback = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Any received action closes the loading dialog, even one later ignored because it is
            // for another device.
            if (progressShow) {
                progressShow = false;
                pd.dismiss();
            }
            String action = intent.getAction();
            if ("com.welteren.gcd10000.RET_GET_NETCFG".equals(action)) { // 获取网络参数
                // Replies for other devices return here without stopping the load timeout.
                if (!DID.equals(intent.getStringExtra("DID"))) {
                    return;
                }
                String old;
                if (timerOutThread != null) {
                    // A reply for this device, successful or not, stops the timeout so the screen
                    // is not closed.
                    timerOutThread.cancel();
                }
                old = intent.getStringExtra("result");
                if ("ok".equals(old)) {
                    list = (ArrayList<NetworkVO>) intent.getSerializableExtra("network");
                    // Only entries of type "wire" fill the form; if several match, the last one
                    // wins, and if none match the form keeps its current values.
                    for (NetworkVO vo : list){
                        if ("wire".equals(vo.getType())){
                            network = vo;
                            initNetwork(network);
                        }
                    }
                } else {
                    Utils.errorMessage(mcontext, old);
                }
            } else if ("com.welteren.gcd10000.GET_DEVICES_STATE".equals(action)) { // 检查设备状态
                int status = intent.getIntExtra("status", 0);
                if (status == 1) {
                    DevicesManage.getInstance().getNetcfg(DID);
                }
            } else if ("com.welteren.gcd10000.RET_SET_NETCFG".equals(action)) {// 设置参数
                String old = intent.getStringExtra("result");
                if ("ok".equals(old)) {
                    Toast.makeShort(mcontext, getString(R.string.network_param_success));
                } else {
                    Utils.errorMessage(mcontext, old);
                }
            } else if ("com.welteren.gcd10000.RET_ENTER_AP_MODE".equals(action)) {// 进入Soft-AP
                // Stops the Soft-AP countdown so the screen is not closed a second time after the
                // reply.
                if (timerClose != null) {
                    timerClose.cancel();
                }
                String old = intent.getStringExtra("result");
                if ("ok".equals(old)) {
                    Toast.makeShort(mcontext, getString(R.string.enter_soft_ap_success));
                    // Success closes the host activity.
                    getActivity().finish();
                } else {
                    Toast.makeShort(mcontext, getString(R.string.enter_soft_ap_failed));
                }
            } else if ("com.welteren.gcd10000.GET_SET_CONFIG_BY_HTTP".equals(action)) { // 设置IP参数的HTTP应答
                String status = intent.getStringExtra("result");
                String xml = intent.getStringExtra("http");
                if (status.equals("ok")) {
                    Log.e(TAG, "http=" + xml);
                    String mXML = "";
                    int type = 0;
                    if (xml.contains("<IPAddress ") || xml.contains("<IPAddress>")) {
                        // Cuts off anything before the XML root, such as HTTP headers, so the
                        // parser receives only the document.
                        mXML = xml.substring(xml.indexOf("<IPAddress"), xml.length());
                        type = 1;
                    } else if (xml.contains("<ResponseStatus ") || xml.contains("<ResponseStatus>")) {
                        mXML = xml.substring(xml.indexOf("<ResponseStatus"), xml.length());
                        type = 2;
                    }
                    // Replies with neither root element are ignored.
                    if (type == 0){
                        return;
                    }
                    NodeList nList;
                    nList = Utils.getNodeList(mXML);
                    if (nList == null) {
                        return;
                    }

                    // Only a ResponseStatus reply, the answer to the PUT from doSubmit, produces
                    // feedback to the user.
                    if (type == 2){ // set method
                        if (progressShow) {
                            progressShow = false;
                            pd.dismiss();
                        }
                        // Defaults to "-1" so a reply without a statusCode node counts as a
                        // failure; if several nodes match, the last one wins.
                        String statusCode = "-1";
                        for(int i = 0; i < nList.getLength(); i++) {
                            Node node = nList.item(i);
                            if (node.getNodeName().equals("statusCode")) {
                                statusCode = node.getFirstChild().getNodeValue();
                            }
                        }
                        // Only status code "0" is reported as saved.
                        if ("0".equals(statusCode)) {
                            Toast.makeShort(mcontext, getString(R.string.save_success));
                        } else {
                            Toast.makeShort(mcontext, getString(R.string.setting_save_failed));
                        }
                    }
                } else {
                    Log.e(TAG, "get privacy set failed,http=" + xml);
                }
            }
        }
    };

    /**
     * Countdown for the load timeout: 5 before the first tick, and it is reset to 5 when the
     * timeout fires.
     */
    private int longest = 5;
    private Timer timerClose;
    private Timer timerOutThread;

    /**
     * 进入Soft-AP
     */
    private void enterSoftAP() {
        // Nothing is sent until the user confirms; the dialog closes on any button tap that passes
        // the double-click check.
        dialog = Utils.dialog(mcontext, getString(R.string.set_soft_ap), getString(R.string.enter_confirm_soft_ap), false, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Utils.isFastDoubleClick()) {
                    return;
                }
                if (v.getId() == R.id.btn_ok) {
                    progressShow = true;
                    pd = Utils.loading(mcontext, getString(R.string.loading));
                    // Sends the Soft-AP request and starts its timeout; a RET_ENTER_AP_MODE reply
                    // cancels it.
                    closeOperate();// 关闭操作
                }
                dialog.dismiss();
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Timers run on their own threads, so they are cancelled here to stop ticks after the
        // fragment is gone.
        if (timerOutThread != null) {
            timerOutThread.cancel();
        }
        if (timerClose != null) {
            timerClose.cancel();
        }
        if (isRegFilter) {
            // Unregisters on the activity, the same context that mcontext held when regFilter
            // registered the receiver.
            getActivity().unregisterReceiver(receiverCallback);
        }
    }

    /**
     * 加载超时处理方法
     */
    private void timeOutLoadOperate() {
        // Ticks once per second starting at once; the first tick sends the config request.
        timerOutThread = new Timer("time_out_load_operate");
        timerOutThread.schedule(new TimerTask() {
            @Override
            public void run() {
                // Post-decrement compares the old value: the first tick sees 5, sends the request
                // and leaves 4; later ticks leave 3, 2, 1 and 0, so the timeout fires on the fifth
                // tick, about four seconds after the start.
                if (longest-- == 5) {
                    DevicesManage.getInstance().getNetcfg(DID);
                }
                if (longest == 0) {
                    longest = 5;
                    timerOutThread.cancel();
                    if (progressShow) {
                        progressShow = false;
                        pd.dismiss();
                    }
                    // The toast is posted through mHandler instead of being shown directly from
                    // the timer thread.
                    mHandler.sendEmptyMessage(0);
                    getActivity().finish();
                }
            }
        }, 0, 1000);// schedule
    }

    /**
     * Countdown for the Soft-AP request, following the same five-tick pattern as longest.
     */
    private int longestClose = 5;

    /**
     * 关闭操作方法
     */
    private void closeOperate() {
        timerClose = new Timer("close_ap_mode_operate");
        timerClose.schedule(new TimerTask() {
            @Override
            public void run() {
                // The first tick sends the Soft-AP request; if no reply cancels the timer, the
                // fifth tick, about four seconds later, reports the timeout and closes the
                // activity.
                if (longestClose-- == 5) {
                    DevicesManage.getInstance().enterAPMode(DID);
                }
                if (longestClose == 0) {
                    if (progressShow) {
                        progressShow = false;
                        pd.dismiss();
                    }
                    // An empty message is enough, since handleMessage ignores the message content
                    // and always shows the timeout toast.
                    mHandler.sendMessage(new Message());
                    longestClose = 5;
                    timerClose.cancel();
                    getActivity().finish();
                }
            }
        }, 0, 1000); // schedule
    }

    /**
     * 超时处理
     */
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Toast.makeShort(mcontext, getString(R.string.device_timeout));
        }
    };

}
