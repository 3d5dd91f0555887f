/*
 * Shows a device's wireless network settings and lets the user move the device to another Wi-Fi
 * network, switch it to soft-AP mode, or save a new IP setup. It works by calling request methods
 * on DevicesManage and handling the answers, which arrive as broadcasts. Setup registers the
 * receiver, opens a loading dialog and starts a one-second timer whose first tick requests netcard
 * info. Each answer then triggers the next request: network info, then AP list, then network
 * config, then device Wi-Fi info, which fills the form and the list of networks. The random value
 * and MAC from those answers must be present before a network can be picked and its password sent.
 * A successful set or AP switch ends in timed steps that disconnect the device and finish the
 * activity with result 1.
 */
package com.velleno.vstream.fragment.device;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputType;
import android.text.Selection;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.welteren.core.utils.Toast;
import com.welteren.core.utils.ValidateUtil;
import com.welteren.core.utils.WifiAdmin;
import com.welteren.gcd10000.core.entity.APListVO;
import com.welteren.gcd10000.core.entity.NetworkVO;
import com.welteren.gcd10000.core.global.DevicesManage;
import com.welteren.gcd10000.core.wifi.WifiData;
import com.welteren.gcd10000.core.wifi.WifiManager;
import com.lingdian.common.tools.util.Tools;
import com.velleno.vstream.R;
import com.velleno.vstream.activity.DeviceWifiStatusActivity;
import com.velleno.vstream.adapter.ItemListAdapter;
import com.velleno.vstream.adapter.WifiSetAdapter;
import com.velleno.vstream.db.DBManager;
import com.velleno.vstream.entity.ItemVO;
import com.velleno.vstream.entity.WiFiVO;
import com.velleno.vstream.fragment.BaseFragment;
import com.velleno.vstream.global.FList;
import com.velleno.vstream.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class WifiSetFragment extends BaseFragment implements View.OnClickListener, AdapterView.OnItemClickListener {
	private static final String TAG = "WifiSetFragment";
	/**
	 * Compared with the apMode reported by the device; when they match, the phone-side Wi-Fi
	 * lookup in getWifiInfo runs as well.
	 */
	private static final String NETWORK_MODE = "AP";
	private Activity mcontext;
	private Button btn_enter_soft_ap;
	private ListView lv_wifi_list;
	private TextView tv_network_type;
	private TextView tv_wifi_mode;
	private TextView tv_connected;
	private TextView tv_ip_type;
	private EditText et_ip_address;
	private EditText et_subnet_mask;
	private EditText et_gateway;
	private TextView tv_mac_address;
	private EditText et_preferred_dns;
	private EditText et_secondary_dns;
	private WifiSetAdapter wifiSetAdapter;
	/**
	 * Loading dialog for the current step. A new one is assigned whenever a step starts, and it is
	 * dismissed only through the progressShow check.
	 */
	private ProgressDialog pd;
	private String DID;
	private String apMode;
	boolean isRegFilter = false;
	/**
	 * True while pd is showing. Every dismiss in this class first checks this flag and then clears
	 * it, so one shown dialog is dismissed at most once.
	 */
	private boolean progressShow = false;
	/**
	 * Replaced by the list from each AP list answer. The adapter, the selected-SSID marking and
	 * row clicks all read it.
	 */
	private List<APListVO> apList = new ArrayList<APListVO>();
	private ImageView iv_wifi_reflash;
	private LinearLayout ll_wifi_list;
	private LinearLayout ll_wifi_btn;
	private boolean isOkCount = false;
	private WifiAdmin wifiAdmin;
	private Timer timeOutNetwork;
	private Timer timerOutThread;
	private Timer timerOutAPmode;
	private Timer timerOutStatusCheck;
	private int getWifiTimeOut = 3;
    private AlertDialog dialog;
    private AlertDialog adialog;
    private AlertDialog itemDialog;
	private String SSID;//device
	private String password;//device
	private String MAC;//device
	/**
	 * Taken from the device's Wi-Fi info answer. It is sent back with each password, is part of
	 * the Base64 payload, and must be set before a network can be chosen.
	 */
	private String random;//device
	private int wifiInfoType = 0;// 0 get,1 set
	private InputMethodManager inputManager;
	/**
	 * Choices for the IP mode dialog. The name holds "true" or "false" as the DHCP flag, and the
	 * value is the label copied into tv_ip_type.
	 */
	List<ItemVO> itemList = new ArrayList<ItemVO>();
    private ItemListAdapter itemListAdapter;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_set_wifi, container, false);
	}

	@Override
	protected void initView() {
		// The host activity, kept as the context for dialogs, toasts, receiver registration and
		// finishing the screen.
		mcontext = getActivity();
		showRightOperate();
		tv_page_title.setText(getString(R.string.set_wifi));
		modifyRightImage(R.drawable.device_save);
		// The save icon in the title bar sends the IP form through onClick and doSubmit.
		right_operate.setOnClickListener(this);
		
		lv_wifi_list = (ListView) getView().findViewById(R.id.lv_wifi_list);
		tv_network_type = (TextView) getView().findViewById(R.id.tv_network_type);
		tv_wifi_mode = (TextView) getView().findViewById(R.id.tv_wifi_mode);
		tv_connected = (TextView) getView().findViewById(R.id.tv_connected);
		tv_ip_type = (TextView) getView().findViewById(R.id.tv_ip_type);
		tv_ip_type.setOnClickListener(this);
		et_ip_address = (EditText) getView().findViewById(R.id.et_ip_address);
		et_subnet_mask = (EditText) getView().findViewById(R.id.et_subnet_mask);
		et_gateway = (EditText) getView().findViewById(R.id.et_gateway);
		tv_mac_address = (TextView) getView().findViewById(R.id.tv_mac_address);
		et_preferred_dns = (EditText) getView().findViewById(R.id.et_preferred_dns);
		et_secondary_dns = (EditText) getView().findViewById(R.id.et_secondary_dns);
		btn_enter_soft_ap = (Button) getView().findViewById(R.id.btn_enter_soft_ap);
		iv_wifi_reflash = (ImageView)getView().findViewById(R.id.iv_wifi_reflash);
		ll_wifi_list = (LinearLayout)getView().findViewById(R.id.ll_wifi_list);
		ll_wifi_btn = (LinearLayout)getView().findViewById(R.id.ll_wifi_btn);
		
		btn_enter_soft_ap.setOnClickListener(this);
		iv_wifi_reflash.setOnClickListener(this);
	}

	@Override
	protected void setUpView() {
		// The receiver is registered before any request goes out, so no answer is missed;
		// onDestroy unregisters it.
		regFilter();
		inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		// DID names the device in every request and is passed back in every result intent.
		DID = getArguments().getString("DID");

		wifiSetAdapter = new WifiSetAdapter(mcontext,apList);
		lv_wifi_list.setAdapter(wifiSetAdapter);
		lv_wifi_list.setOnItemClickListener(this);

		progressShow = true;
		pd = Utils.loading(mcontext, getString(R.string.loading));
		// This timer's first tick sends the netcard info request that starts the answer chain; it
		// also closes the screen if no network info answer arrives in time.
		timeOutLoadOperate();
		
		wifiAdmin = new WifiAdmin(mcontext);
		
		wifiManager = WifiManager.getInstance();
		
		// Sends a GET request line for interface 2's IP address through cmd902; replies come back
		// as GET_SET_CONFIG_BY_HTTP broadcasts.
		DevicesManage.getInstance().cmd902(DID,"GET /Network/Interfaces/2/IPAddress","");

		// The DHCP entry's name is "true", so picking it locks the IP fields and makes doSubmit
		// send DHCP Enable true.
		itemList.add(new ItemVO("true","ssDHCP"));
		itemList.add(new ItemVO("false",getString(R.string.wifi_manually_ip)));
		itemListAdapter = new ItemListAdapter(mcontext,itemList);
	}

	/**
	 * With DHCP on, the address, mask and gateway fields are disabled and greyed because the
	 * device obtains them itself. With DHCP off they become editable in black. The DNS fields are
	 * not touched here.
	 */
	private void handleIPParam( boolean dhcpenable ) {
		if( !dhcpenable ) {			
			et_ip_address.setEnabled(true);
			et_subnet_mask.setEnabled(true);
			et_gateway.setEnabled(true);			
			et_ip_address.setTextColor(getResources().getColor(R.color.black));
			et_subnet_mask.setTextColor(getResources().getColor(R.color.black));
			et_gateway.setTextColor(getResources().getColor(R.color.black));			
		}else {			
			et_ip_address.setEnabled(false);
			et_subnet_mask.setEnabled(false);
			et_gateway.setEnabled(false);			
			et_ip_address.setTextColor(getResources().getColor(R.color.gray_most));
			et_subnet_mask.setTextColor(getResources().getColor(R.color.gray_most));
			et_gateway.setTextColor(getResources().getColor(R.color.gray_most));			
		}
	}
	
	
	public void regFilter(){
		isRegFilter = true;
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.welteren.gcd10000.RET_DEVICEINFO");
		filter.addAction("com.welteren.gcd10000.RET_GET_WIFI_INFO");
		filter.addAction("com.welteren.gcd10000.RET_SET_WIFI_INFO");
		filter.addAction("com.welteren.gcd10000.RET_GET_AP_LIST");
		filter.addAction("com.welteren.gcd10000.RET_GET_NETCFG");
		filter.addAction("com.welteren.gcd10000.RET_GET_NETWORK_INFO");
		filter.addAction("com.welteren.gcd10000.GET_SET_CONFIG_BY_HTTP");
		filter.addAction("com.welteren.gcd10000.RET_ENTER_AP_MODE");
		// On Android 13 and later the receiver is registered as not exported. Older versions
		// instead require senders to hold a permission named after this package.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			mcontext.registerReceiver(receiverCallback, filter,Context.RECEIVER_NOT_EXPORTED);
		} else {
			mcontext.registerReceiver(receiverCallback, filter,
					mcontext.getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
		}
	}
	
	/**
	 * Each branch handles one answer in the load or set chain. Answers whose result is not "ok"
	 * are passed to Utils.errorMessage or shown as a toast.
	 */
	BroadcastReceiver receiverCallback = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.welteren.gcd10000.RET_DEVICEINFO".equals(action)) {
				String channelCount = intent.getStringExtra("channel");
				Log.e(TAG + ":deviceInfo","channelCount:"+channelCount);
			} else if ("com.welteren.gcd10000.RET_GET_NETWORK_INFO".equals(action)) {
				// Any network info answer, good or bad, stops the load timer so it can no longer
				// close the screen.
				if(timerOutThread!=null){
					timerOutThread.cancel();
				}
				String result = intent.getStringExtra("result");
			
				if ("ok".equals(result)) {
					String netcardType = intent.getStringExtra("netcardType");
					apMode = intent.getStringExtra("apMode");
					// "wired1" and "wired2" show the wired label and "wifi" shows the wireless
					// label; any other type is shown as received.
					String mode = netcardType;
					if ("wired1".equals(netcardType) || "wired2".equals(netcardType)) {
						mode = getString(R.string.network_type_wire);
					} else if ("wifi".equals(netcardType)) {
						mode = getString(R.string.network_type_wireless);
					}
					
					tv_network_type.setText(mode);
					tv_wifi_mode.setText(apMode);
					ll_wifi_btn.setVisibility(View.GONE);
					if(NETWORK_MODE.equals(apMode)){
						ll_wifi_btn.setVisibility(View.GONE);
					}
					ll_wifi_list.setVisibility(View.VISIBLE);
					// Next step in the chain: the AP list answer goes on to request the network
					// config.
					DevicesManage.getInstance().getAPList(DID);
				} else {
					if(progressShow){
						progressShow = false;
						pd.dismiss();
					}
					Utils.errorMessage(mcontext, result);
				}
			}else if ("com.welteren.gcd10000.RET_GET_NETCFG".equals(action)) {
				// Network config answers for other devices are ignored.
				if (!DID.equals(intent.getStringExtra("DID"))) {
					return;
				}
				if (progressShow) {
					progressShow = false;
					pd.dismiss();
				}
				String result = intent.getStringExtra("result");
				if ("ok".equals(result)) {
					@SuppressWarnings("unchecked")
					ArrayList<NetworkVO> networkList = (ArrayList<NetworkVO>) intent.getSerializableExtra("network");
					// Only entries of type "wireless" fill the form. A dhcp value of "true"
					// selects DHCP and locks the fields; null or "false" selects manual IP.
					for (NetworkVO network : networkList) {
						if("wireless".equals(network.getType())){							
							boolean isDHCP = false;
							String ipMode = getString(R.string.wifi_manually_ip);
							if((network.getDhcp()!=null)&&Boolean.parseBoolean(network.getDhcp())){
								isDHCP = true;
								ipMode = "ssDHCP";
							}
							handleIPParam(isDHCP);
							tv_ip_type.setText(ipMode);
							tv_ip_type.setSelected(isDHCP);
							et_ip_address.setText(network.getIp());
							et_subnet_mask.setText(network.getNetmask());
							et_gateway.setText(network.getGw());
							tv_mac_address.setText(network.getMac());
							et_preferred_dns.setText(network.getDns1());
							et_secondary_dns.setText(network.getDns2());	
							// MAC is needed by getWifiInfo and setWifiInfo. In AP mode the
							// phone-side lookup also runs, and the device's Wi-Fi info is
							// requested in either mode.
							MAC = network.getMac();
							if(NETWORK_MODE.equals(apMode)){
								getWifiInfo();
							}
							DevicesManage.getInstance().getWifiInfo(DID, MAC);
						}
					}
				} else {
					Utils.errorMessage(mcontext, result);
				}
			} else if ("com.welteren.gcd10000.RET_GET_WIFI_INFO".equals(action)) {
				String result = intent.getStringExtra("result");
				if("ok".equals(result)){
					// random and SSID feed the password step. Each list entry whose ssid equals
					// the connected SSID is marked selected, and onItemClick then refuses it.
					random = intent.getStringExtra("random");
					SSID = intent.getStringExtra("ssid");
					tv_connected.setText(SSID);
					for(APListVO flag :apList){
						if(SSID.equals(flag.getSsid())){
							flag.setSelected(true);
						}
					}
					wifiSetAdapter.update(apList);
				}else{					
					Utils.errorMessage(mcontext, result);
				}
			} else if ("com.welteren.gcd10000.RET_SET_WIFI_INFO".equals(action)) {
				String result = intent.getStringExtra("result");
				// On success a fresh loading dialog is shown, and statusCheckOperate disconnects
				// the device and closes the screen.
				if(progressShow){
					progressShow = false;
					pd.dismiss();
				}
				if("ok".equals(result)){
					Toast.makeShort(mcontext, getString(R.string.wifi_set_info_success));
					progressShow = true;
					pd = Utils.loading(mcontext, getString(R.string.loading));
					statusCheckOperate();
				}else{
					Utils.errorMessage(mcontext, result);
				}
			} else if ("com.welteren.gcd10000.RET_GET_AP_LIST".equals(action)) {
				String result = intent.getStringExtra("result");
				if ("ok".equals(result)) {
					@SuppressWarnings("unchecked")
					ArrayList<APListVO> apListTemp = (ArrayList<APListVO>) intent.getSerializableExtra("apList");
					// Sorted in ascending order of the parsed signal value; for example "-70"
					// comes before "-40". A signal that is not an integer makes parseInt throw.
					apList = apListTemp;
					if(apList!=null && !apList.isEmpty()){		        	
			        	Collections.sort(apList, new Comparator<APListVO>() {
							@Override
					        public int compare(APListVO apListVO1, APListVO apListVO2) {
								int s1 = Integer.parseInt(apListVO1.getSignal());
								int s2 = Integer.parseInt(apListVO2.getSignal());
								return s1<s2?-1:(s1>s2?1:0);
							}
						});
			        }
					wifiSetAdapter.update(apList);
					// Network config is requested only after the list is loaded, so the later
					// Wi-Fi info answer can mark the connected entry in this list.
					DevicesManage.getInstance().getNetcfg(DID);
				} else {
					Utils.errorMessage(mcontext, result);
				}
			}else if("com.welteren.gcd10000.RET_ENTER_AP_MODE".equals(action)){
				String result = intent.getStringExtra("result");
				if ("ok".equals(result)) {
                    Toast.makeShort(mcontext, getString(R.string.enter_soft_ap_success));
                    // This local DID, read from the broadcast, hides the field; it is returned to
                    // the caller with result code 1.
                    String DID = intent.getStringExtra("DID");
                    Intent result_intent = new Intent();
                    result_intent.putExtra("DID", DID);
                    getActivity().setResult(1, result_intent);
					getActivity().finish();
				}else {
					Toast.makeShort(mcontext, getString(R.string.enter_soft_ap_failed));
				}
			}else if("com.welteren.gcd10000.GET_SET_CONFIG_BY_HTTP".equals(action)){
				int xmlType = 0;//0 error;1 read;2 write;
				String result = intent.getStringExtra("result");
				String http = intent.getStringExtra("http");
				if(!result.equals("ok")){
					Log.e(TAG, "get privacy set failed,http="+http);
					return;
				}
				Log.e(TAG, "http="+http);
				String temp = "";
				// Keeps the text from the first IPAddress or ResponseStatus tag to the end, so any
				// header text before it is not parsed. A reply matching neither tag leaves xmlType
				// at 0 and is dropped.
				if(http.contains("<IPAddress ")||http.contains("<IPAddress>")){
					temp = http.substring(http.indexOf("<IPAddress"), http.length());
					xmlType = 1;
				}else if(http.contains("<ResponseStatus ")||http.contains("<ResponseStatus>")){
					temp = http.substring(http.indexOf("<ResponseStatus"), http.length());
					xmlType = 2;
				}

				if(xmlType == 0){
					return;
				}

				NodeList nodeList = Utils.getNodeList(temp);
				if(nodeList == null){
					return;
				}
				// A write reply closes the loading dialog. A statusCode of "0" means the setup was
				// saved and closes the screen. Any other code, or no statusCode node (which leaves
				// "-1"), shows the failure toast.
				if(xmlType == 2){
					if(progressShow){
						progressShow = false;
						pd.dismiss();
					}

					String statusCode = "-1";
					for(int i = 0; i < nodeList.getLength(); i++){
						Node node = nodeList.item(i);
						if(node.getNodeName().equals("statusCode")){
							statusCode = node.getFirstChild().getNodeValue();
						}
					}
					if("0".equals(statusCode)){
						Toast.makeShort(mcontext, getString(R.string.save_success));
						mcontext.finish();
					}else{
						Toast.makeShort(mcontext, getString(R.string.setting_save_failed));
					}

				}
			}
		}
	};
	
	/**
	 * Reports whether the Wi-Fi network type is currently connected, using ConnectivityManager.
	 * addWifiConfig polls it once a second.
	 */
	public static boolean isWifiConnected(Context context) {
		ConnectivityManager connectivityManager = (ConnectivityManager)
				context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		if (info.isConnected()) {
			return true;
		}
		return false;
	}
	
	@Override
	public void onClick(View v) {
		// Clicks that come too soon after the previous one are ignored.
		if(Utils.isFastDoubleClick()){
			return;
		}
		int id = v.getId();
		if (id == R.id.btn_enter_soft_ap) {
			enterSoftAP();
		} else if (id == R.id.right_operate) {
			// When isSetAuth returns true for this device's record from FList, the save is
			// skipped.
			if(Utils.isSetAuth(mcontext,FList.getInstance().getDeviceVOById(DID))){
				return;
			}
			doSubmit();
		} else if (id == R.id.iv_wifi_reflash) {
			// Refresh reloads the list. Its answer requests the network config again, which reruns
			// the rest of the chain.
			progressShow = true;
			pd = Utils.loading(mcontext, getString(R.string.loading));
			DevicesManage.getInstance().getAPList(DID);
			if(NETWORK_MODE.equals(apMode)){
				getWifiInfo();
			}
		} else if (id == R.id.tv_ip_type) {
			// The chosen item's "true"/"false" name sets tv_ip_type's selected state, and doSubmit
			// reads that state as the DHCP flag.
			itemDialog = Utils.dialog(mcontext, false, itemListAdapter, new AdapterView.OnItemClickListener(){
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					ItemVO item = itemList.get(position);
					tv_ip_type.setText(item.getValue());
					tv_ip_type.setSelected(Boolean.parseBoolean(item.getName()));
					if (itemDialog != null) {
						itemDialog.dismiss();
						itemDialog = null;
					}
					handleIPParam(Boolean.parseBoolean(item.getName()));
				}
			});
		}
	}	
	
	/**
	 * Builds the IP setup as XML and sends it with a PUT line. The reply comes back through the
	 * ResponseStatus branch of the receiver.
	 */
	private void doSubmit() {
		boolean dhcpmode = tv_ip_type.isSelected();
		String ipaddr = et_ip_address.getText().toString();
		String mask = et_subnet_mask.getText().toString();
		String gw = et_gateway.getText().toString();
		String dns1 = et_preferred_dns.getText().toString();
		String dns2 = et_secondary_dns.getText().toString();
		String mac = tv_mac_address.getText().toString();
		// Dotted IPv4 pattern with no leading zeros: the first octet is 1 to 255 and the other
		// three are 0 to 255. It is applied to the address, mask, gateway and both DNS fields.
		String ipReg = "([1-9]|[1-9]\\d|1\\d{2}|2[0-4]\\d|25[0-5])(\\.(\\d|[1-9]\\d|1\\d{2}|2[0-4]\\d|25[0-5])){3}";
		boolean ipaddrpass = ValidateUtil.check(ipReg, ipaddr);
		boolean maskpass = ValidateUtil.check(ipReg, mask);
		boolean gwpass = ValidateUtil.check(ipReg, gw);
		boolean dns1pass = ValidateUtil.check(ipReg, dns1);
		boolean dns2pass = ValidateUtil.check(ipReg, dns2);
		if (!ipaddrpass || !maskpass || !gwpass || !dns1pass || !dns2pass) {
			Toast.makeShort(mcontext, getString(R.string.network_ip_format));
			return;
		}
		if(!(ipaddr.startsWith(gw.substring(0, gw.lastIndexOf(".") + 1)))){
    		Toast.makeShort(mcontext, getString(R.string.network_ip_error));
    		return;
    	}
		
		// DHCP Enable comes from the selection. DNS Enable is fixed at true, and the MAC is taken
		// from the displayed text.
		StringBuffer sb = new StringBuffer();
		sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>");
		sb.append("<IPAddress Version=\"1.0\">");
  		sb.append("<ipVersion>V4</ipVersion>");
  		sb.append("<ipAddress>");sb.append(ipaddr);sb.append("</ipAddress>");
    	sb.append("<SubnetMask>");sb.append(mask); sb.append("</SubnetMask>");
    	sb.append("<Gateway>");sb.append(gw); sb.append("</Gateway>");
    	sb.append("<MacAddress>");sb.append(mac); sb.append("</MacAddress>");
    	sb.append("<IPAdaptive />");
    	sb.append("<DHCP Version=\"1.0\">");
  		sb.append("<Enable>");sb.append(dhcpmode); sb.append("</Enable>");
  		sb.append("<Status>obtaining</Status>");
  		sb.append("</DHCP>");
    	sb.append("<DNS Version=\"1.0\">");
  		sb.append("<Enable>true</Enable>");
  		sb.append("<PrimaryDNS>");sb.append(dns1); sb.append("</PrimaryDNS>");
  		sb.append("<SecondaryDNS>");sb.append(dns2); sb.append("</SecondaryDNS>");
  		sb.append("</DNS>");
  		sb.append("</IPAddress>");
  		Log.e(TAG,"param xml="+sb.toString());
  		
  		// The request line, a blank line and then the XML body are sent together as one cmd902
  		// string.
  		DevicesManage.getInstance().cmd902(DID,"PUT /Network/Interfaces/2/IPAddress \r\n\r\n "+sb.toString(),"");
	}

	/**
	 * Any button closes the confirm dialog, but only the OK button shows loading and starts the
	 * timed AP switch.
	 */
	private void enterSoftAP() {
		adialog = Utils.dialog(mcontext, getString(R.string.set_soft_ap), getString(R.string.enter_confirm_soft_ap),
                false, new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if(Utils.isFastDoubleClick()){
							return;
						}
						if (v.getId() == R.id.btn_ok) {
							progressShow = true;
							pd = Utils.loading(mcontext, getString(R.string.loading));
							enterAPoperate();
						}
						adialog.dismiss();
					}
				});
	}
	
	@Override
	public void onStop() {
		super.onStop();
	}

	/**
	 * Tracks whether the password is visible; each tap on the eye icon flips it.
	 */
	private boolean mIsShow = false;
	private void viewDialog(final String ssid) {
    	// A placeholder EditText is set before show because AlertDialog allows the soft keyboard
    	// only when its view can take text input. setContentView later swaps in the real layout.
    	dialog = new AlertDialog.Builder(mcontext).create();
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        EditText tv = new EditText(mcontext);
        dialog.setView(tv);
        dialog.show();

        View view = View.inflate(mcontext,R.layout.dialog_set_wifi_layout,null);
        TextView tv_wifi_name = (TextView) view.findViewById(R.id.tv_wifi_name);
        tv_wifi_name.setText(ssid);
        final EditText et_wifi_pwd = (EditText) view.findViewById(R.id.et_wifi_pwd);
        et_wifi_pwd.setTypeface(Typeface.DEFAULT);
		// A password saved earlier for this SSID is filled in.
		WiFiVO wVO = DBManager.findWifi(mcontext, new WiFiVO(ssid));
		if(wVO!= null){
			et_wifi_pwd.setText(wVO.getPwd());
		}

        final ImageView iv_pwd_show_hide = (ImageView)view.findViewById(R.id.iv_pwd_show_hide);
        iv_pwd_show_hide.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                if (Utils.isFastDoubleClick()) {
                    return;
                }
                if(mIsShow == false) {
                    // 文本显示
                    iv_pwd_show_hide.setSelected(true);
                    et_wifi_pwd.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                } else {
                    // 文本隐藏
                    iv_pwd_show_hide.setSelected(false);
                    et_wifi_pwd.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                }
                Editable etext = et_wifi_pwd.getText();
                // Moves the cursor back to the end after the input type change.
                Selection.setSelection(etext, etext.length());
                mIsShow = !mIsShow;
            }
        });

        Button btn_ok = (Button) view.findViewById(R.id.btn_ok);
        btn_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Utils.isFastDoubleClick()) {
                    return;
                }
                // The password is rejected if it is empty, shorter than 8 characters, or contains
                // an apostrophe. It is stored in the password field for addWifiConfig.
                password = et_wifi_pwd.getText().toString();
                if (Tools.isEmpty(password)) {
                    Toast.makeShort(mcontext,getString(R.string.device_pwd_valid));
                    return;
                }
                if (password.length() < 8) {
                    Toast.makeShort(mcontext, getString(R.string.wifi_pwd_length));
                    return;
                }
                if (password.contains("'")) {
                    Toast.makeShort(mcontext, getString(R.string.wifi_format_error));
                    return;
                }
                // The database row is updated when its saved password is empty or differs; a new
                // row is added when none exists.
                WiFiVO wVO = DBManager.findWifi(mcontext, new WiFiVO(ssid));
                if (wVO != null) {
                    String pwd = wVO.getPwd();
                    if (Tools.isEmpty(pwd) || !pwd.equals(password)) {
                        DBManager.updateWifi(mcontext, new WiFiVO(ssid, password));
                    }
                } else {
                    DBManager.addWifi(mcontext, new WiFiVO(ssid, password));
                }

                setWifiInfoSTA(ssid, password);
            }
        });
        Button btn_cancel = (Button) view.findViewById(R.id.btn_cancel);
        btn_cancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.setContentView(view);
        // The 200 ms delay gives the dialog time to show before the keyboard is requested for the
        // password field.
        Timer timerOut = new Timer("dialog_delay_load_set");
        timerOut.schedule(new TimerTask() {
            @Override
            public void run() {
                inputManager.showSoftInput(et_wifi_pwd,InputMethodManager.SHOW_IMPLICIT);
            }
        },200);
    }
	
	private WifiManager wifiManager;
	
	/**
	 * Sends the chosen SSID and password to the device through DevicesManage. The answer arrives
	 * as RET_SET_WIFI_INFO.
	 */
	private void setWifiInfoSTA(String ssid,String pwd){
		if (Tools.isEmpty(random)){
			Toast.makeShort(mcontext, getString(R.string.wifi_no_get_device));
			return;
		}

		// An empty password passes this check; a non-empty one must have at least 8 characters.
		if (!Tools.isEmpty(pwd) && pwd.length() < 8) {
			Toast.makeShort(mcontext, getString(R.string.pwd_null));
			return;
		}
		pd = Utils.loading(mcontext, getString(R.string.loading));
		progressShow = true;
		// Example: random "r1" and password "abcdefgh" give "r1:abcdefgh", which is then Base64
		// encoded. The DEFAULT flags wrap lines and end the output with a newline.
		String ssp = random+":"+pwd;
		String password = Base64.encodeToString(ssp.getBytes(), Base64.DEFAULT);
		JSONObject object = new JSONObject();
		try {
			object.accumulate("mac", MAC);
			object.accumulate("random", random);
			object.accumulate("ssid", ssid);
			object.accumulate("password", password);
		} catch (Exception e) {
		}
		DevicesManage.getInstance().setWifiInfo(DID,MAC, ssid, random, password);
	}
	
	private void setWifiInfoAP(String ssid,String pwd){
		if (Tools.isEmpty(random)){
			Toast.makeShort(mcontext, getString(R.string.wifi_no_get_device));
			return;
		}

		if (Tools.isEmpty(pwd)) { 
			Toast.makeShort(mcontext, getString(R.string.pwd_null));
			return;
		}
		
		if (isOkCount){
			Toast.makeShort(mcontext, getString(R.string.loading_wait));
			return;
		}
		isOkCount = true;
		progressShow = true;
		pd = Utils.loading(mcontext, getString(R.string.loading));
		wifiInfoType = 1;
		String ssp = random+":"+pwd;
		String password = Base64.encodeToString(ssp.getBytes(), Base64.DEFAULT);
		JSONObject object = new JSONObject();
		try {
			object.accumulate("mac", MAC);
			object.accumulate("random", random);
			object.accumulate("ssid", ssid);
			object.accumulate("password", password);
		} catch (Exception e) {
		}

		wifiManager.setHandler(mhandler);
		WifiData data = new WifiData(701, object.toString().getBytes(), object.toString().getBytes().length);
		wifiManager.setWifiData(data);
		wifiManager.setSearchTime(10 * 1000);
		wifiManager.shaking();
	}
	
	
	/**
	 * Resets wifiInfoType to 0 (get) and sends {"mac": MAC} through the shared WifiManager with
	 * code 700, searching for 10 seconds. Replies reach mhandler. Any exception is swallowed.
	 */
	private void getWifiInfo(){
		try{
    		wifiInfoType = 0;
			JSONObject object = new JSONObject();
			object.accumulate("mac", MAC);
			byte[] temp = object.toString().getBytes();
			WifiData data = new WifiData(700, temp, temp.length);
			wifiManager.setHandler(mhandler);
			wifiManager.setWifiData(data);
			wifiManager.setSearchTime(10 * 1000);
			wifiManager.shaking();
		}catch(Exception e) {}
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if(Utils.isFastDoubleClick()){
			return;
		}

        // A network already marked as connected cannot be chosen again.
        if(apList.get(position).isSelected()){
            Toast.makeLong(mcontext,getString(R.string.wifi_cut_info));
            return;
        }

		// Without random from a Wi-Fi info answer, no password can be sent.
		if (Tools.isEmpty(random)){
			Toast.makeShort(mcontext, getString(R.string.wifi_no_get_device));
			return;
		}
		// The SSID is read from the row's text view rather than from apList.
		TextView tv_ssid = (TextView) view.findViewById(R.id.tv_ssid);
		String ssidTemp = tv_ssid.getText().toString();
		viewDialog(ssidTemp);
	}

	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Each timer is cancelled so no tick can finish the activity after destroy; the receiver
		// is then unregistered.
		if(timerOutThread!=null){
			timerOutThread.cancel();
		}
		if(timerOutAPmode!=null){
			timerOutAPmode.cancel();
		}
		if(timerOutStatusCheck!=null){
			timerOutStatusCheck.cancel();
		}
		if(timeOutNetwork!=null){
			timeOutNetwork.cancel();
		}
		mcontext.unregisterReceiver(receiverCallback);
	}
	
	/**
	 * Created on the main thread, so timer threads can post messages 0 and 1 here to show toasts.
	 * Messages 161 and 162 come from the WifiManager given this handler.
	 */
	Handler mhandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				Toast.makeShort(mcontext, getString(R.string.reconnect_device));
				break;
				
			case 0:
				Toast.makeShort(mcontext, getString(R.string.device_timeout));
				break;

			case 161:
				if (Tools.isEmpty(random)){
					// getWifiTimeOut starts at 3. While random is empty, the first three 161
					// messages rerun getWifiInfo, and the fourth returns without a retry.
					if (getWifiTimeOut--== 0) {
						return;
					}
					getWifiInfo();
				}
				Log.e(TAG,"测试是否显示");
				break;

			case 162:
				// Message 162 carries the JSON answer text, which is parsed only when it is not
				// empty.
				String jsonStr = msg.obj.toString();
				if (!Tools.isEmpty(jsonStr)){					
					searchWifiInfo(jsonStr);
				}
				break;
			}
		}
	};
	
	/**
	 * Parses a WifiManager answer. When result is "ok", the search stops and MAC, SSID and random
	 * are replaced; a missing key throws JSONException, which is printed.
	 */
	private void searchWifiInfo(String reJsonStr) {
		try {
			JSONObject jsonObject = new JSONObject(reJsonStr);
			String result = jsonObject.getString("result");
			if (!result.equals("ok")){
				return;
			}

			wifiManager.stopShaking();
			MAC = jsonObject.getString("mac");
			SSID = jsonObject.getString("ssid");
			random = jsonObject.getString("random");
		
			if (Tools.isEmpty(random)){
				return;
			}
			String wifi_result = getString(R.string.wifi_get_info_success);
			// Type 1 means a set was in progress, so the phone itself joins that SSID using the
			// password from the dialog.
			if(1 == wifiInfoType){
				wifi_result = getString(R.string.wifi_set_info_success);	
				addWifiConfig(SSID, password);
			}
			Log.i(TAG, "search-result:"+result);
			Toast.makeShort(mcontext, wifi_result);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Tick budgets for the one-second timers. They are fields, so they keep their values between
	 * runs; only longest is reset when its timer ends.
	 */
	private long timeout = 60;
	private int waitfor = 3;
	private int longest = 5;
	private int longestClose = 5;
	private int longestStatus = 8;
	
	/**
	 * Connects the phone to wifiName and polls once a second until it joins a non-AP network or
	 * gives up.
	 */
	private void addWifiConfig(String wifiName, String wifiPwd) {
		progressShow = true;
		pd = Utils.loading(mcontext, getString(R.string.wifi_connection));
		
		// An existing phone configuration for the SSID is re-enabled. Otherwise the encryption
		// type comes from the last scan entry whose SSID contains the name, defaulting to 3 when
		// none matches.
		WifiConfiguration tempConfig = wifiAdmin.isExsits(wifiName);
		if (tempConfig != null) {
			wifiAdmin.getWifiManager().enableNetwork(tempConfig.networkId, true);
		} else {
			List<ScanResult> scanResults = wifiAdmin.getWifiList();
			int type = 3;
			for (ScanResult result : scanResults) {
				if (result.SSID.contains(wifiName)) {
					type = wifiAdmin.getEncryptionMethod(result);
				}
			}
			WifiConfiguration wifiConfig = wifiAdmin.createWifiInfo(wifiName, wifiPwd, type);
			wifiAdmin.addNetwork(wifiConfig);
		}
		
		timeOutNetwork = new Timer("check_network_load_timer");
		timeOutNetwork.schedule(new TimerTask() {
			@Override
			public void run() {
				// timeout starts at 60 and is compared before it is decremented, so the 61st tick,
				// about 60 s after start, finishes the screen with result 1.
				if(timeout--==0){
					timeOutNetwork.cancel();
					if(progressShow){
						progressShow = false;
						pd.dismiss();
					}
					Intent intent = new Intent();
					intent.putExtra("DID", DID);
					mcontext.setResult(1, intent);
					mcontext.finish();
					return;
				}
				
				// If Wi-Fi is still not connected once timeout has dropped to 50 (the tenth tick,
				// about 9 s in), the screen closes with result 1.
				if (!isWifiConnected(mcontext)){
					if(timeout<=50){
						timeOutNetwork.cancel();
						if(progressShow){
							progressShow = false;
							pd.dismiss();
						}
						Intent intent = new Intent();
						intent.putExtra("DID", DID);
                        mcontext.setResult(1, intent);
                        mcontext.finish();
					}
					return;
				}
				WifiInfo wifiinfo = wifiAdmin.getWifiManager().getConnectionInfo();
                // waitfor is decremented only on ticks where the phone is on a non-AP network. The
                // first three such ticks only count down, and the fourth opens
                // DeviceWifiStatusActivity.
                if (wifiinfo != null &&
                        (wifiinfo != null && !Utils.isAPDevice(wifiinfo.getSSID()) && !(waitfor --> 0))){
                	timeOutNetwork.cancel();
                	if(progressShow){
                		progressShow = false;
                		pd.dismiss();
					}
                	Intent intent = new Intent(mcontext,DeviceWifiStatusActivity.class);
                	intent.putExtra("DID", DID);
                	startActivityForResult(intent,1);
                }
			}
		}, 0, 1000);
	}
	
	/**
	 * Trace: longest is 5 on the first tick, so netcard info is requested and it becomes 4. The
	 * fifth tick, about 4 s in, brings it to 0, resets it to 5, posts the timeout toast and
	 * finishes.
	 */
	private void timeOutLoadOperate(){
		timerOutThread = new Timer("time_out_load_operate");
		timerOutThread.schedule(new TimerTask() {
			@Override
			public void run() {
				if(longest--==5){
					DevicesManage.getInstance().getNetcardInfo(DID);	
				}
				
				if(longest==0){
					longest = 5;
					timerOutThread.cancel();
					if(progressShow){
						progressShow = false;
						pd.dismiss();
					}
					Message msg = new Message();
					msg.what = 0;
					mhandler.sendMessage(msg);
					getActivity().finish();
				}
			}
		}, 0, 1000);
	}
	
	/**
	 * Trace with longestClose starting at 5: tick 1 enters AP mode, tick 2 (value 3) disconnects
	 * the device, tick 4 (value 1) posts the reconnect toast, and tick 5 (value 0) finishes with
	 * result 1.
	 */
	private void enterAPoperate(){		
		timerOutAPmode = new Timer("close_ap_mode_operate");
		timerOutAPmode.schedule(new TimerTask() {
			@Override
			public void run() {
				if(longestClose--==5){
					DevicesManage.getInstance().enterAPMode(DID);
				}
								
				if(longestClose==3){
					DevicesManage.getInstance().disconnectDevice(DID);
				}
				
				if(longestClose==1){
					mhandler.sendEmptyMessage(1);
				}
				
				if(longestClose==0){
					if(progressShow){
						progressShow = false;
						pd.dismiss();
					}
					timerOutAPmode.cancel();
                    Intent intent = new Intent();
                    intent.putExtra("DID", DID);
                    getActivity().setResult(1, intent);
					getActivity().finish();
				}
			}
		}, 0, 1000);
	}

	/**
	 * Trace with longestStatus starting at 8: the fourth tick sees 5 and disconnects the device,
	 * and the eighth tick, about 7 s in, reaches 0 and finishes with result 1.
	 */
	private void statusCheckOperate(){
		timerOutStatusCheck = new Timer("close_ap_mode_operate");
		timerOutStatusCheck.schedule(new TimerTask() {
			@Override
			public void run() {
				if(longestStatus--==5){
					DevicesManage.getInstance().disconnectDevice(DID);
				}
				if(longestStatus==0){
					if(progressShow){
						progressShow = false;
						pd.dismiss();
					}
					timerOutStatusCheck.cancel();
					Intent intent = new Intent();
					intent.putExtra("DID", DID);
					getActivity().setResult(1, intent);
					getActivity().finish();
				}
			}
		}, 0, 1000);
	}
}
