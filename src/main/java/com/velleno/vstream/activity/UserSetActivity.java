/*
 * Edits one user account on a device: it reads the device id, the user being edited, the other
 * users and a hidden administrator from the launching intent, fills the form, and on save checks
 * the input before sending an XML User record through DevicesManage.cmd902 as a POST, PUT or
 * Delete on /System/Users/<id>. The reply comes back as a broadcast, so setUpView registers
 * receiverCallback before any save can happen, and onDestroy unregisters it. When the reply's
 * statusCode is "0", the chosen activation value is written into userVO and the object is returned
 * with result code 2000 before the screen closes.
 */
package com.velleno.vstream.activity;

import android.app.Activity;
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
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.welteren.core.utils.Toast;
import com.welteren.gcd10000.core.global.DevicesManage;
import com.velleno.vstream.R;
import com.velleno.vstream.entity.DeviceVO;
import com.velleno.vstream.entity.ItemVO;
import com.velleno.vstream.entity.UserVO;
import com.velleno.vstream.global.FList;
import com.velleno.vstream.utils.Utils;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class UserSetActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemSelectedListener {
    private static final String TAG = UserSetActivity.class.getSimpleName();
    private Activity mContext;
    private LinearLayout ll_type;
    private TextView tv_type_line;
    private Spinner s_activate;
    MySpinnerAdapter mySpinnerAdapter;
    private EditText et_username;
    private EditText et_password;
    private Button btn_save;
    ProgressDialog pd;
    /**
     * While true, the next config reply dismisses the loading dialog; save sets it again before
     * each request and the receiver clears it on the first reply.
     */
    boolean progressShow = true;
    /**
     * Set by regFilter so onDestroy unregisters only a receiver that was registered.
     */
    boolean isRegFilter = false;

    private SharedPreferences session;
    String DID = "";
    private DeviceVO vo = null;

    UserVO userVO = null;
    UserVO hideUser = null;//隐藏的管理员，不参与展示，只用于判断用户名是否重复
    /**
     * Order matters: the list position doubles as the user type, so position 0 is the disable
     * entry and position 1 the normal entry.
     */
    List<ItemVO> activateList = new ArrayList<ItemVO>();
    List<UserVO> userList = new ArrayList<UserVO>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set_user);
        session = PreferenceManager.getDefaultSharedPreferences(this);
        mContext = this;
        Intent intent = this.getIntent();
        Bundle bundle = intent.getExtras();
        // The launching intent must carry extras; DID is used both to look up the device and as
        // the target of every command sent from save.
        DID = bundle.getString("DID");
        vo = FList.getInstance().getDeviceVOById(DID);
        userVO = (UserVO) bundle.get("userVO");
        userList = (List<UserVO>) bundle.get("userList");
        hideUser = (UserVO) bundle.get("hideUser");
        initTitleView();
        initView();
        setUpView();
    }

    public void initView() {
        tv_page_title.setText(getString(R.string.set_user));
        ll_type = (LinearLayout) findViewById(R.id.ll_type);
        tv_type_line = (TextView) findViewById(R.id.tv_type_line);
        s_activate = (Spinner) findViewById(R.id.s_activate);
        s_activate.setOnItemSelectedListener(this);
        et_username = (EditText) findViewById(R.id.et_username);
        et_password = (EditText) findViewById(R.id.et_password);
        btn_save = (Button) findViewById(R.id.btn_save);
        btn_save.setOnClickListener(this);
        activateList.add(new ItemVO("0", getString(R.string.user_disable)));
        activateList.add(new ItemVO("1", getString(R.string.user_normal)));
        mySpinnerAdapter = new MySpinnerAdapter(this, activateList);
        s_activate.setAdapter(mySpinnerAdapter);
    }

    private void setUpView() {
        regFilter();
        if (userVO != null) {
            et_username.setText(userVO.getUsername());
            // The type string is used directly as the spinner position, so it must be "0" or "1";
            // parseInt throws on a non-numeric type.
            s_activate.setSelection(Integer.parseInt(userVO.getType()), true);
            // An existing user of type "1" keeps its username read-only.
            if ("1".equals(userVO.getType())) {
                et_username.setEnabled(false);
            }
            // getId must also be a numeric string here, or parseInt throws.
            if (Integer.parseInt(userVO.getId()) < 1) {            //管理员不显示启用/禁用选项
                ll_type.setVisibility(View.GONE);
                tv_type_line.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onClick(View v) {
        //防止快速点击
        if (Utils.isFastDoubleClick()) {
            return;
        }
        switch (v.getId()) {
            case R.id.btn_save:
                save();
                break;
        }
    }

    /**
     * Runs only from the save button; the request is asynchronous, and its outcome is handled in
     * receiverCallback.
     */
    private void save() {
        String username = et_username.getText().toString();
        String password = et_password.getText().toString();
        int index = s_activate.getSelectedItemPosition();
        ItemVO itemVO = activateList.get(index);
        // The value compared with "0" below; per the later comment "0" means disable and anything
        // else enable.
        String activateType = itemVO.getName();            //禁用/启用

        // The typed values are written into userVO before validation, so the object keeps them
        // even when a check below rejects the save.
        userVO.setUsername(username);
        userVO.setPassword(password);
        // A user of type "0" cannot be saved with the disable option; the save stops with a hint
        // toast.
        if ("0".equals(userVO.getType()) && "0".equals(activateType)) {
            Toast.makeShort(mContext, getString(R.string.user_create_info));
            return;
        }
        boolean isExist = false;
        // Only enabled users with a different id count as clashes, and names match
        // case-sensitively; for example, editing id 3 to "guest" while enabled id 2 is "guest"
        // sets isExist.
        for (UserVO userVO2 : userList) {
            if (userVO2.isEnable() && !userVO2.getId().equals(userVO.getId())) {
                if (userVO2.getUsername().equals(userVO.getUsername())) {
                    isExist = true;
                }
            }
        }
        // The hidden administrator is not in userList, so its name is checked separately; a null
        // name skips the check.
        if (hideUser != null && hideUser.getUsername() != null) {
            if (hideUser.getUsername().equals(userVO.getUsername())) {
                isExist = true;
            }
        }
        if (isExist) {
            Toast.makeShort(mContext, getString(R.string.user_create_exist));
            return;
        }
        // Passwords longer than 16 characters are refused before anything is sent; exactly 16
        // passes.
        if (password != null && password.length() > 16) {
            Toast.makeShort(mContext, getString(R.string.old_pwd_too_long));
            return;
        }

        if (password != null && password.length() > 16) {
            Toast.makeShort(mContext, getString(R.string.new_pwd_too_long));
            return;
        }

        // Arms the receiver so the first config reply closes this dialog.
        progressShow = true;
        pd = Utils.loading(mContext, getString(R.string.loading));
        String actionType;
        // Only the username and password go through escapeXml; the id and level are appended as
        // they are.
        StringBuffer buffer = new StringBuffer();
        buffer.append("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>");
        buffer.append("<User>");
        buffer.append("<ID>");
        buffer.append(userVO.getId());
        buffer.append("</ID>");
        buffer.append("<UserName>");
        buffer.append(escapeXml(username));
        buffer.append("</UserName>");
        buffer.append("<Password>");
        buffer.append(escapeXml(password));
        buffer.append("</Password>");
        buffer.append("<UserLevel>");
        buffer.append(userVO.getLevel());
        buffer.append("</UserLevel>");
        buffer.append("</User>");
        //新增添加
        if ("0".equals(userVO.getType())) {
            actionType = "POST";
            DevicesManage.getInstance().cmd902(DID, actionType + " /System/Users/" + userVO.getId() + " \r \n \r \n " + buffer.toString(), "");
        } else {
            //修改操作
            //超级管理员
            if ("Administrator".equals(userVO.getLevel())) {
                String _id = userVO.getId();
                // An Administrator with id "0" is addressed as /System/Users/1 in the request
                // line, while the body still carries ID 0.
                if (_id != null && "0".equals(_id)) {
                    _id = "1";
                }
                DevicesManage.getInstance().cmd902(DID, "PUT /System/Users/" + _id + " \r \n \r \n " + buffer.toString(), "");
            } else {
                //其他级别用户（0-禁用 Delete  1-启用 PUT）
                actionType = "0".equals(activateType) ? "Delete" : "PUT";
                DevicesManage.getInstance().cmd902(DID, actionType + " /System/Users/" + userVO.getId() + " \r \n \r \n " + buffer.toString(), "");
            }
        }
    }

    //转义XML特殊字符
    private static String escapeXml(String text) {
        // A null input gives null back rather than an empty string.
        if (text == null) {
            return null;
        }
        // Replaces each of the five XML special characters with its entity, so "a<b&c" becomes
        // "a&lt;b&amp;c"; every other character is copied unchanged.
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '&':
                    sb.append("&amp;");
                    break;
                case '<':
                    sb.append("&lt;");
                    break;
                case '>':
                    sb.append("&gt;");
                    break;
                case '"':
                    sb.append("&quot;");
                    break;
                case '\'':
                    sb.append("&apos;");
                    break;
                default:
                    sb.append(c);
                    break;
            }
        }
        return sb.toString();
    }

    /**
     * Selection is not acted on here; save and the success branch of the receiver read the spinner
     * position directly.
     */
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    /**
     * Shows each ItemVO's getValue text; getItemId is simply the position.
     */
    class MySpinnerAdapter extends BaseAdapter implements SpinnerAdapter {

        private Context context;
        private List<ItemVO> list;

        public MySpinnerAdapter(Context context, List<ItemVO> list) {
            this.context = context;
            this.list = list;
        }

        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public ItemVO getItem(int position) {
            return list.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A fresh spinner_item view is inflated on every call, and convertView is not reused.
            View view = LayoutInflater.from(context).inflate(R.layout.spinner_item, null);
            TextView itemText = (TextView) view.findViewById(R.id.itemText);
            itemText.setText(getItem(position).getValue());
            return view;
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            View view = LayoutInflater.from(context).inflate(R.layout.spinner_item, null);
            TextView itemText = (TextView) view.findViewById(R.id.itemText);
            itemText.setText(getItem(position).getValue());
            return view;
        }
    }

    /**
     * Both broadcasts use the same receiver; on Android 13 and later it is registered as not
     * exported, and on earlier versions the sender must hold a package-specific permission.
     */
    public void regFilter() {
        isRegFilter = true;
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.welteren.gcd10000.RET_DEVICEINFO");
        filter.addAction("com.welteren.gcd10000.GET_SET_CONFIG_BY_HTTP");
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiverCallback, filter, RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiverCallback, filter,
                    getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
        }
    }

    BroadcastReceiver receiverCallback = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // The dialog closes on the first config reply whether it succeeded or failed; later
            // replies leave it alone.
            if (progressShow && "com.welteren.gcd10000.GET_SET_CONFIG_BY_HTTP".equals(intent.getAction())) {
                progressShow = false;
                if (pd != null) pd.dismiss();
            }
            String action = intent.getAction();
            // Device-info broadcasts are accepted but ignored.
            if ("com.welteren.gcd10000.RET_DEVICEINFO".equals(action)) {

            } else if ("com.welteren.gcd10000.GET_SET_CONFIG_BY_HTTP".equals(action)) {
                String result = intent.getStringExtra("result");
                String http = intent.getStringExtra("http");
                // A result other than "ok" only logs; the form stays open so the user can try
                // again.
                if (!result.equals("ok")) {
                    Log.e(TAG, "get audio set failed,http=" + http);
                    return;
                }
                Log.e(TAG, "http=" + http);
                DocumentBuilderFactory dFactory = DocumentBuilderFactory.newInstance();
                if (http.contains("<ResponseStatus ") || http.contains("<ResponseStatus>")) {
                    // Drops everything before the first ResponseStatus tag so the parser sees only
                    // the XML response.
                    http = http.substring(http.indexOf("<ResponseStatus"), http.length());
                    Document document = null;
                    try {
                        DocumentBuilder builder = dFactory.newDocumentBuilder();
                        document = builder.parse(new ByteArrayInputStream(http.getBytes("UTF-8")));
                    } catch (Exception e) {
                        Log.e(TAG, e.getMessage(), e);
                        return;
                    }
                    Element root = document.getDocumentElement();
                    NodeList nodes = root.getChildNodes();
                    // Defaults to "-1" so a response with no statusCode child counts as a failure.
                    String statusCode = "-1";
                    // Only direct children of the root are scanned, and the last statusCode
                    // element found wins.
                    for (int i = 0; i < nodes.getLength(); i++) {
                        Node node = nodes.item(i);
                        if (node.getNodeName().equals("statusCode")) {
                            statusCode = node.getFirstChild().getNodeValue();
                        }
                    }
                    // Only a status of exactly "0" after trimming means success.
                    if (!"0".equals(statusCode.trim())) {
                        Toast.makeShort(mContext, getString(R.string.setting_save_failed));
                    } else {
                        Toast.makeShort(mContext, getString(R.string.save_success));
                        // Stores the spinner's value as the user's new type so the caller receives
                        // the state that was applied.
                        userVO.setType(activateList.get(s_activate.getSelectedItemPosition()).getName());
                        Intent resultIntent = new Intent();
                        resultIntent.putExtra("userVO", userVO);
                        mContext.setResult(2000, resultIntent);
                        finish();
                    }
                }
            }
        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregistering a receiver that was never registered throws IllegalArgumentException,
        // hence the flag.
        if (isRegFilter) {
            mContext.unregisterReceiver(receiverCallback);
        }
    }
}
