/*
 * Shows one device's model, firmware version, name and network settings, for the device whose DID
 * comes in the fragment arguments. setUpView registers a broadcast receiver, shows a loading
 * dialog and starts a one-second timer whose first tick asks DevicesManage for device info and net
 * config. The replies arrive as broadcasts, which the receiver uses to fill the views and to send
 * follow-up requests (netcard info after device info, net config after network info). The receiver
 * and the timer task share the dialog flag, the wired/wireless selection and the timer. If no
 * device info for this DID arrives before the countdown ends, the timer closes the dialog and
 * finishes the activity; onDestroy cancels the timer and unregisters the receiver.
 */
package com.velleno.vstream.fragment.device;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.welteren.core.utils.Toast;
import com.welteren.gcd10000.core.entity.NetworkVO;
import com.welteren.gcd10000.core.global.DevicesManage;
import com.lingdian.common.tools.util.Tools;
import com.velleno.vstream.R;
import com.velleno.vstream.entity.DeviceVO;
import com.velleno.vstream.fragment.BaseFragment;
import com.velleno.vstream.global.FList;
import com.velleno.vstream.utils.Utils;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * device info fragment
 */
public class DeviceInfoSetFragment extends BaseFragment implements View.OnClickListener {
    private static final  String TAG = "DeviceInfoSetFragment";

    private TextView tv_device_name,tv_device_ip,tv_device_mac,tv_device_version,tv_device_model;
    private TextView tv_device_type,tv_device_netmask,tv_device_gw,tv_device_dns;

    private SharedPreferences session;
    boolean isRegFilter = false;
    private Context mcontext;

    private DeviceVO deviceVO;
    /**
     * Key for every DevicesManage request here and for the reply checks in the receiver.
     */
    private String DID;

    /**
     * Cancelled when this DID's device info arrives, at the timeout, and in onDestroy.
     */
    private Timer timeoutOperate;
    private ProgressDialog pd;
    /**
     * True while pd is showing; every dismiss checks and clears it, so the receiver and the timer
     * together dismiss the dialog only once.
     */
    private boolean progressShow = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_set_device_info, container, false);
    }

    @Override
    protected void initView() {
        // mcontext is assigned inline here, so it stays null until initView runs; setUpView, the
        // receiver and the timer all dereference it.
        session = PreferenceManager.getDefaultSharedPreferences(mcontext = getActivity());

        hideRightOperate();
        tv_page_title.setText(getString(R.string.device_info));

        tv_device_model = (TextView) getView().findViewById(R.id.tv_device_model);
        tv_device_version = (TextView) getView().findViewById(R.id.tv_device_version);
        tv_device_ip = (TextView) getView().findViewById(R.id.tv_device_ip);
        tv_device_mac = (TextView) getView().findViewById(R.id.tv_device_mac);
        tv_device_name = (TextView) getView().findViewById(R.id.tv_device_name);
        tv_device_model = (TextView) getView().findViewById(R.id.tv_device_model);
        tv_device_type = (TextView) getView().findViewById(R.id.tv_device_type);
        tv_device_netmask = (TextView) getView().findViewById(R.id.tv_device_netmask);
        tv_device_gw = (TextView) getView().findViewById(R.id.tv_device_gw);
        tv_device_dns = (TextView) getView().findViewById(R.id.tv_device_dns);

    }

    @Override
    protected void setUpView() {
        regFilter();
        Bundle bundle = getArguments();
        // Needs an arguments bundle holding "DID"; without arguments, bundle is null and this line
        // throws.
        DID = bundle.getString("DID");
        // The device must already be in FList, since getName is called on the result without a
        // check.
        deviceVO = FList.getInstance().getDeviceVOById(DID);
        tv_device_name.setText(deviceVO.getName());


        // The flag is set before the dialog shows, so the first broadcast or the timeout can
        // dismiss it.
        progressShow = true;
        pd = Utils.loading(mcontext, getString(R.string.loading));
        loadingOperate();
    }

    /**
     * All six actions go to receiverCallback; this registration is undone by unregisterReceiver in
     * onDestroy.
     */
    public void regFilter(){
    	isRegFilter = true;
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.welteren.gcd10000.RET_DEVICEINFO");
        filter.addAction("com.welteren.gcd10000.RET_GET_NETWORK_INFO");
        filter.addAction("com.welteren.gcd10000.RET_GET_NETCFG");
        filter.addAction("com.welteren.gcd10000.RET_GET_VENC_PROMPT");
        filter.addAction("com.welteren.gcd10000.RET_SET_VENC_PROMPT");
        filter.addAction("com.welteren.gcd10000.GET_SET_CONFIG_BY_HTTP");

		// From Android 13 the flag keeps other apps out; before it, a signature permission does.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			mcontext.registerReceiver(receiverCallback, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			mcontext.registerReceiver(receiverCallback, filter,
					mcontext.getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
		}
    }


    BroadcastReceiver receiverCallback = new BroadcastReceiver(){
        @Override
        public void onReceive(Context context, Intent intent){
            // Any broadcast matching the filter, even one for another device, closes the loading
            // dialog.
            if(progressShow) {
                progressShow = false;
                pd.dismiss();
            }

            String action = intent.getAction();
            if("com.welteren.gcd10000.RET_DEVICEINFO".equals(action)){
                String did = intent.getStringExtra("DID");
                // Device-info and network-config replies are checked against this DID. The other
                // actions are handled whatever device sent them.
                if(!DID.equals(did)){
                    return ;
                }

                // Stops the countdown that would otherwise finish the activity; a reply for
                // another DID has already returned above, so the timer keeps running.
                if(timeoutOperate != null){
                timeoutOperate.cancel();
                }
                String model = intent.getStringExtra("model");
                String version = intent.getStringExtra("version");
                tv_device_model.setText(model);
                // Removes embedded line breaks so the version shows on one line, e.g. "V1\n2"
                // becomes "V12".
                if(!Tools.isEmpty(version)&&version.contains("\n")){
                    version = version.replaceAll("\n","");
                }
                tv_device_version.setText(version);

                // Next request in the chain, sent only once device info for this DID has arrived.
                DevicesManage.getInstance().getNetcardInfo(DID);



            }else if("com.welteren.gcd10000.RET_GET_NETWORK_INFO".equals(action)){

                String result = intent.getStringExtra("result");

                // A non-"ok" result shows the error and returns, so no net config is requested
                // from this branch.
                if(!"ok".equals(result)) {
                    if (progressShow) {
                        progressShow = false;
                        pd.dismiss();
                    }

                    Utils.errorMessage(mcontext, result);
                    return;
                }


                // "wired1" or "wired2" selects wired and "wifi" selects wireless; any other value
                // keeps the previous selection.
                String netcardType = intent.getStringExtra("netcardType");
                if ("wired1".equals(netcardType) || "wired2".equals(netcardType)) {
                    isDeviceType = true;
                } else if ("wifi".equals(netcardType)) {
                    isDeviceType = false;
                }

                // Net config is asked for again so that its reply is read with the selection just
                // set.
                DevicesManage.getInstance().getNetcfg(DID);

            }else if("com.welteren.gcd10000.RET_GET_NETCFG".equals(action)){
                if(!DID.equals(intent.getStringExtra("DID"))){
                    return ;
                }
                String result = intent.getStringExtra("result");
                if("ok".equals(result)) {
                    ArrayList<NetworkVO> networkVOs = (ArrayList<NetworkVO>)intent.getSerializableExtra("network");
                    for (NetworkVO networkVO : networkVOs) {
                        String type = networkVO.getType();
                        String ip = networkVO.getIp();
                        String mac = networkVO.getMac();
                        // Entries without a MAC are skipped before the type is checked.
                        if (mac == null || mac.length() <= 0) {
                            continue;
                        }
                        // An entry matches when its type fits the selection: with isDeviceType
                        // false only "wireless" matches, and with it true every other type does.
                        boolean refresh = false;

                        if (!isDeviceType) {
                            //无线
                            if ("wireless".equals(type)) {
                                refresh = true;
                            }
                        } else {
                            //有线
                            if (!"wireless".equals(type)) {
                                refresh = true;
                            }
                        }

                        // Each matching entry overwrites the same views, so when several match,
                        // the last one in the list is what shows.
                        if (refresh) {
                            String gw = networkVO.getGw();
                            String dns1 = networkVO.getDns1();
                            String dns2 = networkVO.getDns2();
                            String netmask = networkVO.getNetmask();
                            // Both servers go in one field, e.g. dns1 "a" and dns2 "b" give "a,b".
                            String dns = dns1 + "," + dns2;

                            tv_device_ip.setText(ip);
                            tv_device_mac.setText(mac);
                            tv_device_dns.setText(dns);
                            tv_device_gw.setText(gw);
                            tv_device_netmask.setText(netmask);
                            // The label defaults to wired; only the exact type "wireless" switches
                            // it.
                            String net_type = mcontext.getString(R.string.network_type_wire);
                            if ("wireless".equals(type)) {
                                net_type = mcontext.getString(R.string.network_type_wireless);
                            }
                            tv_device_type.setText(net_type);
                        }
                    }
                }else {
                    Utils.errorMessage(mcontext, result);
                }
            }else if("com.welteren.gcd10000.GET_SET_CONFIG_BY_HTTP".equals(action)){
                String result = intent.getStringExtra("result");
                String http = intent.getStringExtra("http");

                if(result.equals("ok")){
                    Log.e(TAG,"http="+http);
                    int type=0;
                    // type records which element was found, 1 for Color and 2 for ResponseStatus.
                    // Any text before that element is cut off, so the string passed to getNodeList
                    // starts at it.
                    if(http.contains("<Color ")||http.contains("<Color>")){
                        type=1;
                        http = http.substring(http.indexOf("<Color"),http.length());
                    }else if(http.contains("<ResponseStatus ")||http.contains("<ResponseStatus>")){
                        type=2;
                        http = http.substring(http.indexOf("<ResponseStatus"),http.length());
                    }

                    // Responses with neither element are ignored.
                    if(type==0){
                        return ;
                    }
                    NodeList nodeList = Utils.getNodeList(http);
                    if(nodeList==null){
                        return;
                    }

                    // Only a ResponseStatus reply gives feedback, shown as the factory-reset
                    // failed or success toast.
                    if(type==2){
                        // "-1" means no statusCode element was found. Only a statusCode of 0 counts
                        // as success, and the last one wins.
                        String resp ="-1";
                        for(int i=0;i<nodeList.getLength();i++){
                            Node node = nodeList.item(i);
                            String nodeName = node.getNodeName();
                            if(nodeName.equals("statusCode")){
                                // Reads the text held in the statusCode element's first child.
                                String id = node.getFirstChild().getNodeValue();
                                resp = id;
                            }
                        }
                        if(!"0".equals(resp)){
                            Toast.makeShort(mcontext,getString(R.string.resume_factory_failed));
                            return;
                        }
                        Toast.makeShort(mcontext,getString(R.string.resume_factory_success));
                    }
                }else{
                    Log.e(TAG,"get audio set failed,http="+http);
                }
            }



        }
    };

    /**
     * true selects wired entries in RET_GET_NETCFG. Because it starts true, wired settings show
     * until a network-info reply reports "wifi".
     */
    private boolean isDeviceType = true;

    /**
     * Countdown shared by the timer ticks; 10 is also the marker value for the first tick.
     */
    private int longestLoading = 10;
    @Override
    public void onClick(View v) {
        // Fast repeated taps are ignored.
        if (Utils.isFastDoubleClick()) {
            return;
        }
        v.getId();


    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops future ticks, so the timeout cannot finish the activity after this fragment is
        // destroyed.
        if (timeoutOperate != null) {
            timeoutOperate.cancel();
        }
        // Pairs with regFilter in setUpView. Android throws IllegalArgumentException if the
        // receiver was never registered, which happens when setUpView did not run.
        mcontext.unregisterReceiver(receiverCallback);
    }

    private void loadingOperate(){
        // A new Timer is stored in timeoutOperate so that the receiver and onDestroy can cancel
        // it.
        timeoutOperate = new Timer("get_device_info_timeout_operate");
        final TimerTask timeoutTask = new TimerTask(){
            @Override
            public void run() {
                // first tick sends the requests, later ticks count down to the timeout
                if (longestLoading-- == 10) {
                    // The post-decrement compares the old value: the first tick sees 10, leaves 9
                    // and sends both requests. Ticks two to ten bring the count to 0, so the
                    // timeout fires on the tenth tick, about nine seconds after the start.
                    DevicesManage.getInstance().getDeviceInfo(DID);
                    DevicesManage.getInstance().getNetcfg(DID);
                }
                if(longestLoading == 0){
                    if(progressShow) {
                        progressShow = false;
                        pd.dismiss();
                    }

                    // Reset to 10 so that a later loadingOperate call would send the requests
                    // again on its first tick.
                    longestLoading = 10;

                    timeoutOperate.cancel();

                    // With no device info reply in time, the hosting activity is closed.
                    getActivity().finish();
                }
            }
        };
        // No initial delay and a 1000 ms period, so the requests go out at once and each later
        // tick counts one second.
        timeoutOperate.schedule(timeoutTask, 0, 1000);

    }

}
