/*
 * Lists the users of one device, identified by the "DID" argument, and opens an edit screen for
 * the one that is tapped. The list starts as six placeholder entries. setUpView then shows a
 * loading dialog, registers the receiver and sends "GET /System/Users" to the device. When the
 * receiver gets a UserList reply, it rebuilds userList from the XML and pads it back to six
 * entries, and the adapter is refreshed. An edited user that comes back from UserSetActivity
 * replaces its entry in place.
 */
package com.velleno.vstream.fragment.device;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.welteren.gcd10000.core.global.DevicesManage;
import com.velleno.vstream.R;
import com.velleno.vstream.activity.UserSetActivity;
import com.velleno.vstream.adapter.UserAdapter;
import com.velleno.vstream.entity.UserVO;
import com.velleno.vstream.fragment.BaseFragment;
import com.velleno.vstream.utils.Utils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class UserSetFragment extends BaseFragment implements View.OnClickListener, AdapterView.OnItemClickListener {
	private static String TAG = UserSetFragment.class.getName();
	private ListView lv_user_list;
	private boolean isRegFilter = false;
	private boolean progressShow = false;
	/**
	 * Only odd entries: once a UserList reply has been parsed, onResume sends the request again,
	 * so the list is reloaded after returning from the edit screen.
	 */
	private String currentChannel = "0";
	private ProgressDialog pd;
	private UserAdapter userAdapter;
	private UserVO hideUser;
	private List<UserVO> userList = new ArrayList<UserVO>();
	private Context mcontext;
	private String DID;
	private boolean isFirstRequest = true;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_set_user, container, false);
	}

	@Override
	protected void initView() {
		mcontext = getActivity();
		tv_page_title.setText(getString(R.string.set_user));
		DID = this.getArguments().getString("DID");
		lv_user_list = (ListView)getView().findViewById(R.id.lv_user_list);
		userList = getUserList(0, 6);
		userAdapter = new UserAdapter(getActivity(), userList);
		lv_user_list.setAdapter(userAdapter);
		lv_user_list.setOnItemClickListener(this);
	}
	/**
	 * Builds placeholders for indexes start up to, but not including, size, so size is an end
	 * bound rather than a count. Index 0 becomes admin with ID "0", and any other i becomes
	 * "user"+i with ID i+1. For example, (0,6) gives IDs 0, 2, 3, 4, 5, 6, and (3,6) gives user3
	 * to user5 with IDs 4 to 6.
	 */
	private List<UserVO> getUserList(int start,int size){
		List<UserVO> userEs = new ArrayList<>();
		for (int i = start; i < size; i++) {
			if(i==0){
				userEs.add(new UserVO(String.valueOf(i),"admin","","0","Administrator"));
			}else{
				userEs.add(new UserVO(String.valueOf(i+1),"user"+i,"","0","Normal"));
			}
		}
		return userEs;
	}
	@Override
	protected void setUpView() {
		progressShow = true;
		pd = Utils.loading(mcontext, getString(R.string.loading));
		regFilter();
		DID = this.getArguments().getString("DID");
		DevicesManage.getInstance().getDeviceInfo(DID);
		DevicesManage.getInstance().cmd902(DID, "GET /System/Users HTTP/1.0", "");
	}
	@Override
	public void onResume() {
		super.onResume();
		// The first request comes from setUpView; isFirstRequest turns false only when a UserList
		// reply arrives.
		if(!isFirstRequest){
			DevicesManage.getInstance().cmd902(DID, "GET /System/Users HTTP/1.0", "");
		}
	}
	/**
	 * The receiver is registered on mcontext, so onDestroy unregisters it from that same context;
	 * isRegFilter keeps onDestroy from unregistering a receiver that was never registered.
	 */
	public void regFilter() {
		isRegFilter = true;
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.welteren.gcd10000.RET_DEVICEINFO");
		filter.addAction("com.welteren.gcd10000.GET_SET_CONFIG_BY_HTTP");
		if(Build.VERSION.SDK_INT>=android.os.Build.VERSION_CODES.TIRAMISU) {
			mcontext.registerReceiver(receiverCallback, filter, Context.RECEIVER_NOT_EXPORTED);
		}
		else mcontext.registerReceiver(receiverCallback, filter,
				mcontext.getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
		if (isRegFilter) {
			mcontext.unregisterReceiver(receiverCallback);
		}
	}
	
	public void onClick(View v) {
		Utils.isFastDoubleClick();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		UserVO user = userList.get(position);
		if(user!=null){
			Intent intent = new Intent(mcontext,UserSetActivity.class);
			intent.putExtra("userVO",user);
			intent.putExtra("DID",DID);
			intent.putExtra("hideUser", hideUser);
			// userList is always an ArrayList here, so the cast holds and the whole list travels
			// with the intent.
			intent.putExtra("userList", (Serializable) userList);
			startActivityForResult(intent,2000);
		}

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// This matches on the result code, not the request code. The returned user replaces the
		// entry with its ID in place; its name may have been changed on the edit screen.
		if(resultCode==2000){
			UserVO user = (UserVO) data.getExtras().get("userVO");
			int index = 0;
			for (UserVO userVO:userList
				 ) {
				if(user.getId().equals(userVO.getId())){
					break;
				}
				index++;
			}
			userList.set(index,user);
			userAdapter.update(userList);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	BroadcastReceiver receiverCallback = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The first broadcast of either action closes the loading dialog, and later broadcasts
			// leave it alone.
			if(progressShow){
				progressShow = false;
				pd.dismiss();
			}
			String action = intent.getAction();
			if ("com.welteren.gcd10000.RET_DEVICEINFO".equals(action)) {

			}else if ("com.welteren.gcd10000.GET_SET_CONFIG_BY_HTTP".equals(action)) {
				String result = intent.getStringExtra("result");
				String http = intent.getStringExtra("http");
				if (result.equals("ok")) {
					Log.e(TAG, "http="+http);
					int type_config = 0;
					String subhttp = "";
					if (http.contains("<UserList ") || http.contains("<UserList>")) {
						// Cuts off whatever comes before the XML root so that the remainder can be
						// parsed as a document.
						subhttp = http.substring(http.indexOf("<UserList"), http.length());//截取有效配置
						type_config = 1;
						isFirstRequest = false;
					}  else if (http.contains("<ResponseStatus ") || http.contains("<ResponseStatus>")) {
						subhttp = http.substring(http.indexOf("<ResponseStatus"), http.length());//截取有效配置
						type_config = 2;
					}
					// A body with neither root tag is ignored.
					if(type_config==0)return;
					NodeList nodeList = Utils.getNodeList(subhttp);
					if (nodeList == null)
						return;
					if(type_config==1){
						userList.clear();
						for(int i = 0;i<nodeList.getLength();i++){
							Node node = nodeList.item(i);
							String nn = node.getNodeName();
							if(nn.equals("User")){
								NodeList childNode = node.getChildNodes();
								UserVO user = new UserVO();
								for(int ii = 0;ii<childNode.getLength();ii++){
									Node nodeu = childNode.item(ii);
									String nnu = nodeu.getNodeName();
									if(nnu.equals("UserName")){
										user.setUsername(nodeu.getTextContent());
									}
									if(nnu.equals("ID")){
										user.setId(nodeu.getTextContent());
									}
									if(nnu.equals("IPAddress")){
										user.setIpAddress(nodeu.getTextContent());
									}
									if(nnu.equals("MACAddress")){
										user.setMacAddress(nodeu.getTextContent());
									}
									if(nnu.equals("UserLevel")){
										user.setLevel(nodeu.getTextContent());
									}
								}
								user.setType("1");
								user.setEnable(true);
								// IDs above 1 are shifted down by one to give a list position, so
								// ID "3" gives 2 while "1" and "0" stay as they are. This matches
								// the placeholder layout, where ID 2 sits at position 1.
								Integer uId = Integer.parseInt(user.getId())>1?Integer.parseInt(user.getId())-1:Integer.parseInt(user.getId());
								// A user with this name is left out of the visible list and kept
								// as hideUser, which is passed to the edit screen. When the list
								// already holds more than five entries, the entry at position uId
								// is removed.
								if (user.getUsername().equals("urmetiotc")){
									if(userList.size()>5){
										UserVO removeUser = userList.get(uId-0);
										userList.remove(removeUser);
									}
									hideUser = user;
								}else{
									userList.add(user);
								}
							}
						}
						// Pads the list to six entries. For example, three parsed users give size
						// 3, so getUserList(3,6) appends user3 to user5; with six or more users,
						// nothing is added.
						int currentIdLimit = userList.size();
						userList.addAll(getUserList(currentIdLimit,6));
						userAdapter.update(userList);
					}
				} else {
					Log.e(TAG, "get audio set failed,http="+http);
				}
			}
		}
	};


}
