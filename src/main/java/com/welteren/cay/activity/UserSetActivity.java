/*
 * Edits one device user account and sends the change to the device as an XML request. onCreate
 * reads the device id, the edited user, the existing user list and a hidden user from the intent
 * extras, then binds the form, and fillForm registers the receiver and fills the fields. saveUser
 * validates the input, shows a progress dialog and sends the request through DevicesManage.cmd902.
 * The device's answer arrives as a GET_SET_CONFIG_BY_HTTP broadcast, which resultReceiver parses
 * to show a toast and, when statusCode is 0, returns the user with result code 2000 and finishes.
 * The receiver stays registered until onDestroy.
 */
package com.welteren.cay.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.welteren.cay.entity.ItemVO;
import com.welteren.cay.entity.UserVO;
import com.welteren.cay.util.DialogUtils;
import com.welteren.cay.global.FList;
import com.welteren.core.utils.Toast;
import com.welteren.gcd10000.core.global.DevicesManage;
import com.velleno.vstream.R;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * 用户设置
 */
public class UserSetActivity extends BaseActivity implements View.OnClickListener,
		AdapterView.OnItemSelectedListener {
	
	private static final String TAG = UserSetActivity.class.getSimpleName();

	LinearLayout typeLayout;
	TextView typeLine;
	Spinner statusSpinner;
	EditText usernameEdit;
	EditText passwordEdit;
	Button saveButton;
	ProgressDialog progressDialog;
	Activity activity;
	SpinnerItemAdapter itemAdapter;

	/**
	 * Starts true and is set to true again by saveUser before each request; the receiver clears it
	 * on the first config reply, so each request's dialog is dismissed at most once.
	 */
	boolean progressPending = true;
	/**
	 * Set by registerStatusReceiver so that onDestroy unregisters only a receiver that was
	 * actually registered.
	 */
	boolean receiverRegistered = false;

	String deviceId = "";
	UserVO user = null;
	UserVO hiddenUser = null;//透明的用户，用于判断是否已存在用户
	/**
	 * Filled by bindViews as disabled ("0") at index 0 and normal ("1") at index 1, so a spinner
	 * position equals the numeric user type; fillForm and saveUser both rely on this.
	 */
	List<ItemVO> statusItems = new ArrayList<ItemVO>();
	/**
	 * Replaced in onCreate by the list from the extras; it is only read by the duplicate-name
	 * check in saveUser.
	 */
	List<UserVO> userList = new ArrayList<UserVO>();

	BroadcastReceiver resultReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Only a GET_SET_CONFIG_BY_HTTP reply dismisses the dialog. progressPending keeps
			// this to one dismiss per save.
			if (progressPending && "com.welteren.gcd10000.GET_SET_CONFIG_BY_HTTP"
					.equals(intent.getAction())) {
				progressPending = false;
				if (progressDialog != null)
					progressDialog.dismiss();
			}
			String action = intent.getAction();
			// Only GET_SET_CONFIG_BY_HTTP replies are parsed. A RET_DEVICEINFO broadcast is
			// ignored.
			if (!"com.welteren.gcd10000.RET_DEVICEINFO".equals(action)
					&& "com.welteren.gcd10000.GET_SET_CONFIG_BY_HTTP"
					.equals(action)) {
				// The receiver dismisses the dialog above before reaching this point, so a failed
				// result only logs and leaves the screen open for another try.
				String result = intent.getStringExtra("result");// "ok"表示执行成功
				String httpResult = intent.getStringExtra("http");// http协议执行的返回值
				if (!result.equals("ok")) {
					Log.e(TAG, "get audio set failed,http=" + httpResult);
					return;
				}
				Log.e(TAG, "http=" + httpResult);
				DocumentBuilderFactory factory = DocumentBuilderFactory
						.newInstance();
				// Entity references are not expanded when the device reply is parsed.
				factory.setExpandEntityReferences(false);
				DocumentBuilder builder;
				Document doc;
				// Only the text from the first <ResponseStatus tag to the end is parsed, so
				// anything before it is dropped; a reply without that tag is ignored.
				if (httpResult.contains("<ResponseStatus ")
						|| httpResult.contains("<ResponseStatus>")) {
					httpResult = httpResult
							.substring(
									httpResult.indexOf("<ResponseStatus"),
									httpResult.length());
					doc = null;
					try {
						builder = factory.newDocumentBuilder();
						ByteArrayInputStream bais = new ByteArrayInputStream(
								httpResult.getBytes("UTF-8"));
						doc = builder.parse(bais);
					} catch (Exception e) {
						Log.e(TAG, e.getMessage(), e);
						return;
					}

					final NodeList modes = doc.getDocumentElement()
							.getChildNodes();
					// Defaults to "-1", so a reply with no statusCode child counts as a failure;
					// if several statusCode children exist, the last one wins.
					String statusCode = "-1";
					Node node;
					for (int i = 0; i < modes.getLength(); i++) {
						node = modes.item(i);
						if (node.getNodeName().equals("statusCode")) {
							statusCode = node.getFirstChild().getNodeValue();
						}
					}
					if (!"0".equals(statusCode.trim())) {
						Toast.makeShort(activity,
								getString(R.string.setting_save_failed));
					} else {
						Toast.makeShort(activity,
								getString(R.string.save_success));
						// Stores the chosen item's name, "0" or "1", as the type, so the caller
						// sees the new status.
						user.setType(statusItems.get(
								statusSpinner.getSelectedItemPosition()).getName());
						Intent aIntent = new Intent();
						aIntent.putExtra("userVO", user);
						// Result code 2000 hands the edited user back to the caller. Its type
						// holds the newly chosen status, set above once the save succeeded.
						activity.setResult(2000, aIntent);
						finish();
					}
				}
			}
		}
	};

	/**
	 * 保存用户
	 * */
	private void saveUser() {
		String username = usernameEdit.getText().toString();
		String password = passwordEdit.getText().toString();
		int pos = statusSpinner.getSelectedItemPosition();
		// The item name ("0" or "1") is used as the status, not the displayed text.
		String status = statusItems.get(pos).getName();

		// The edited values are written into user before validation, so a rejected save still
		// leaves them in user.
		user.setUsername(username);
		user.setPassword(password);

		// 当前为停用状态且仍选择停用时提示
		if ("0".equals(user.getType()) && "0".equals(status)) {
			Toast.makeShort(activity, getString(R.string.user_create_info));
			return;
		}

		// 判断用户名，密码
		boolean exist = false;
		// Disabled users are skipped, so a name held only by a disabled user can be reused.
		for (UserVO one : userList) {
			// 启用的用户
			if (one.isEnable()) {
				// id与当前用户id不一致，排除自己
				if (!one.getId().equals(user.getId())
						 && one.getUsername().equals(user.getUsername())) {
					exist = true;
				}
			}
		}
		//判断透明用户
		if(hiddenUser!=null && hiddenUser.getUsername()!=null && hiddenUser.getUsername().equals(user.getUsername())) {
			exist = true;
		}

		if (exist) {
			Toast.makeShort(activity, getString(R.string.user_create_exist));
			return;
		}

		// 修改密码判断
		if (password != null && password.length() > 16) {
			Toast.makeShort(activity, getString(R.string.old_pwd_too_long));
			return;
		}

		if (password != null && password.length() > 16) {
			Toast.makeShort(activity, getString(R.string.new_pwd_too_long));
			return;
		}

		// This is set before the request goes out, so the next reply dismisses this save's
		// dialog.
		progressPending = true;
		progressDialog = DialogUtils.showProgressDialog(activity,
				getString(R.string.loading));
		// Username and password are XML-escaped; the ID and UserLevel are appended as they are.
		StringBuffer sb = new StringBuffer();
		sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>");
		sb.append("<User>");
		sb.append("<ID>");
		sb.append(user.getId());
		sb.append("</ID>");
		sb.append("<UserName>");
		sb.append(escapeXml(username));
		sb.append("</UserName>");
		sb.append("<Password>");
		sb.append(escapeXml(password));
		sb.append("</Password>");
		sb.append("<UserLevel>");
		sb.append(user.getLevel());
		sb.append("</UserLevel>");
		sb.append("</User>");

		// 停用状态的用户，使用POST
		if ("0".equals(user.getType())) {
			// The command text is the method, the path /System/Users/<id>, a " \r \n \r \n "
			// separator, and then the XML body. This branch is reached only with status "1",
			// because the disabled/disabled case returned earlier.
			DevicesManage.getInstance().cmd902(deviceId,
					"POST /System/Users/" + user.getId()+" \r \n \r \n "+sb.toString(), "");
		} else {

			// 管理员用户只能更新，修改密码
			if ("Administrator"
					.equals(user.getLevel())) {

				String id = user.getId();
				// 如果ID为0时
				if (id != null && "0".equals(id)) {
					// For example, an administrator with ID "0" is sent as "PUT /System/Users/1".
					id = "1";
				}
				DevicesManage.getInstance().cmd902(
						deviceId,
						"PUT /System/Users/"
								+ id+" \r \n \r \n "+sb.toString(), "");
			} else {

				String method = "PUT";
				// 将用户的状态更新
				if ("0".equals(status)) {
					// Choosing disabled for an enabled, non-administrator user sends a Delete
					// request with the same body.
					method = "Delete";
				}
				DevicesManage.getInstance().cmd902(deviceId,
						method + " /System/Users/" + user.getId()+" \r \n \r \n "+sb.toString(), "");
			}
		}

	}

	/**
	 * "&" is replaced first so that the entities added by the later replacements are not escaped
	 * again; for example, "<" becomes "&lt;", not "&amp;lt;". A null value is returned as null,
	 * which StringBuffer.append writes as "null".
	 */
	private static String escapeXml(String value) {
		if (value == null) {
			return null;
		}
		return value.replace("&", "&amp;").replace("<", "&lt;")
				.replace(">", "&gt;").replace("\"", "&quot;")
				.replace("'", "&apos;");
	}

	/**
	 * 填充表单数据到界面
	 * */
	private void fillForm() {
		// Registration happens before the fields are filled; onCreate calls fillForm once, so the
		// receiver is registered once.
		registerStatusReceiver();

		if (user != null) {

			usernameEdit.setText(user.getUsername());
			// The type must be a numeric string matching a spinner position ("0" or "1");
			// otherwise parseInt throws.
			statusSpinner.setSelection(Integer.parseInt(user.getType()), true);

			// 不能修改已经创建的用户名
			if ("1".equals(user.getType())) {
				usernameEdit.setEnabled(false);
			}
			
			//ID小于1的用户不能设置状态
			if (Integer.parseInt(user.getId()) < 1) {
				typeLayout.setVisibility(View.GONE);
				typeLine.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * 绑定控件
	 * */
	public void bindViews() {

		tv_page_title.setText(getString(R.string.set_user));
		typeLayout = (LinearLayout) findViewById(R.id.ll_type);
		typeLine = (TextView) findViewById(R.id.tv_type_line);
		statusSpinner = (Spinner) findViewById(R.id.s_activate);
		statusSpinner.setOnItemSelectedListener(this);
		usernameEdit = (EditText) findViewById(R.id.et_username);
		passwordEdit = (EditText) findViewById(R.id.et_password);
		saveButton = (Button) findViewById(R.id.btn_save);
		saveButton.setOnClickListener(this);

		// The order of these items fixes the mapping from spinner position to type.
		statusItems.add(new ItemVO("0", getString(R.string.user_disable)));
		statusItems.add(new ItemVO("1", getString(R.string.user_normal)));

		itemAdapter = new SpinnerItemAdapter(this, statusItems);
		statusSpinner.setAdapter(itemAdapter);

	}

	public void registerStatusReceiver() {
		receiverRegistered = true;
		String[] systemActionsString = { "com.welteren.gcd10000.RET_DEVICEINFO",
				"com.welteren.gcd10000.GET_SET_CONFIG_BY_HTTP" };
		IntentFilter intentFilter = new IntentFilter();
		for (String string : systemActionsString) {
			intentFilter.addAction(string);
		}
		// The broadcast is delivered only from senders holding the package-named permission.
		activity.registerReceiver(resultReceiver, intentFilter,
				activity.getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
	}

	@Override
	public void onClick(View v) {
		// Taps that DialogUtils.isFastClick reports as too quick are dropped, so one tap sends at
		// most one request.
		if (DialogUtils.isFastClick()) {
			return;
		}

		int id = v.getId();

		if (id == R.id.btn_save) {
			saveUser();
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_set_user);

		PreferenceManager.getDefaultSharedPreferences(this);
		this.activity = UserSetActivity.this;

		Bundle bundle = getIntent().getExtras();

		// Expects the extras DID, userVO, userList and hideUser; the bundle must be present.
		deviceId = bundle.getString("DID");
		FList.getInstance().getDeviceVOById(deviceId);
		user = (UserVO) bundle.get("userVO");
		userList = (List<UserVO>) bundle.get("userList");

		hiddenUser = (UserVO) bundle.get("hideUser");

		// 共用titleView
		initTitleView();

		bindViews();
		// 填充数据到界面
		fillForm();
	}

	/**
	 * Each call to getView or getDropDownView inflates a new spinner_item and shows the item's
	 * value text; views are not recycled.
	 */
	class SpinnerItemAdapter extends BaseAdapter implements SpinnerAdapter {

		private Context context;
		private List<ItemVO> items;

		public SpinnerItemAdapter(Context context, List<ItemVO> items) {
			this.context = context;
			this.items = items;
		}

		@Override
		public ItemVO getItem(int position) {
			return items.get(position);
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public View getDropDownView(int position, View convertView,
				ViewGroup parent) {
			View view = LayoutInflater.from(context).inflate(
					R.layout.spinner_item, null);
			TextView itemText = (TextView) view.findViewById(R.id.itemText);
			itemText.setText(getItem(position).getValue());
			return view;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = LayoutInflater.from(context).inflate(
					R.layout.spinner_item, null);
			TextView itemText = (TextView) view.findViewById(R.id.itemText);
			itemText.setText(getItem(position).getValue());
			return view;
		}

	}

	/**
	 * Nothing happens on selection; saveUser and the receiver read the spinner position directly.
	 */
	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position,
			long id) {

	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {

	}

	/**
	 * The receiver must be removed here because it is registered with activity and would otherwise
	 * outlive the screen.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		if (receiverRegistered) {
			activity.unregisterReceiver(resultReceiver);
		}
	}
}
