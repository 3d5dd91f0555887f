/*
 * Screen for adding a camera device, or for editing a known device's name, username and password,
 * either in local storage or through an HTTP service. onCreate reads the DID extra to choose add
 * or edit mode, fills the fields from the shared FList cache and suggests a name taken from part
 * of the ID. The submit button is routed by isModify and the stored isLocal flag. Local paths
 * write through DBManager and FList and finish at once; remote paths post JSON through HttpOperate
 * and finish in the shared Handler once the server's exit_code arrives. operateType,
 * pendingRequests, progressShow and deviceVO are shared between the submit methods and that
 * handler, so each submit method sets them before it sends anything.
 */
package com.velleno.vstream.activity;

import android.app.AlertDialog;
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
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welteren.core.utils.Toast;
import com.welteren.erp.operate.HttpOperate;
import com.lingdian.common.tools.util.Tools;
import com.velleno.vstream.R;
import com.velleno.vstream.data.SessionManager;
import com.velleno.vstream.db.DBManager;
import com.velleno.vstream.entity.DeviceVO;
import com.velleno.vstream.global.FList;
import com.velleno.vstream.scan.CaptureActivity;
import com.velleno.vstream.utils.Utils;

import org.json.JSONObject;

public class DeviceAddActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = "DeviceAddActivity";
    private SharedPreferences session;// 共享对象
    private Context mcontext;
    private Handler mhandler;
    /**
     * Read from the "lan" extra only when a DID is supplied; edit mode is entered only when it
     * stays 0.
     */
    private int lan = 0;

    private EditText et_device_id, et_device_name;
    private LinearLayout ll_device_id, ll_device_username, ll_device_password;
    private EditText et_device_password, et_device_username;
    private Button btn_submit;
    private ImageView iv_qr_code;
    private TextView tv_id_line, tv_username_line, tv_password_line;
    /**
     * Suggested device name taken from the ID, shown as the name field's hint and used as the
     * nickname when the user leaves the name empty.
     */
    private String name;
    private String DID;
    private boolean isModify;
    private DeviceVO deviceVO;
    private AlertDialog dialog;
    private ProgressDialog loading;
    /**
     * Tells the shared Handler which success, exists and failure messages apply, and whether to
     * insert into or update FList.
     */
    private int operateType = 0;// 0-Add	1-Modify
    private boolean isRegFilter = false;
    /**
     * True while the loading dialog is up, so the handler and modifyDevice dismiss it at most
     * once.
     */
    private boolean progressShow = false;
    private boolean isLocal = false;
    /**
     * Number of modify requests whose responses are still outstanding; the handler acts only on
     * the last one.
     */
    private int pendingRequests = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_add);
        String title = getString(R.string.add_device);
        Intent intent = getIntent();
        mcontext = this;
        DID = intent.getStringExtra("DID");
        if (!Tools.isEmpty(DID)) {
            // Derives the name hint from the six characters after the first six-character group.
            // With a dash, "ABCDEF-123456-XYZ" gives substring(7, 13) = "123456"; without one,
            // "ABCDEF123456XYZ" gives substring(6, 12) = "123456".
            if (DID.length() >= 13) {
                if (DID.contains("-")) {
                    name = DID.substring(7, 13);
                } else {
                    name = DID.substring(6, 12);
                }
            }
            // Short 9- or 10-character IDs are used whole as the name.
            if (DID.length() == 10 || DID.length() == 9) {
                name = DID;
            }
        }
        isModify = intent.getBooleanExtra("isModify", false);
        session = PreferenceManager.getDefaultSharedPreferences(this);
        isLocal = session.getBoolean("isLocal", false);
        initTitleView();
        hideRightOperate();
        // The preferences object is fetched again here; regFilter and addDevice later read from
        // this same instance.
        session = PreferenceManager.getDefaultSharedPreferences(this);
        initView();
        initHandler();

        // The assignment inside the condition reads "lan" only when a DID exists. The title
        // switches to modify even if the device is not found in FList, in which case the fields
        // keep their defaults.
        if (!Tools.isEmpty(DID) && (lan = intent.getIntExtra("lan", 0)) == 0) {
            title = getString(R.string.modify_device);
            deviceVO = FList.getInstance().getDeviceVOById(DID);
            if (deviceVO != null) {
                if (!Tools.isEmpty(deviceVO.getDtype())) {
                    // Devices whose dtype is "2" hide the ID row and its divider line.
                    if ("2".equals(deviceVO.getDtype())) {
                        ll_device_id.setVisibility(View.GONE);
                        tv_id_line.setVisibility(View.GONE);
                    }
                }
                iv_qr_code.setVisibility(View.VISIBLE);
                String strName = deviceVO.getName();
                String pwd = deviceVO.getPassword();
                String username = deviceVO.getUsername();
                et_device_id.setText(deviceVO.getDid());
                et_device_id.setTextIsSelectable(true);
                // TYPE_NULL stops the keyboard from editing the ID, while setTextIsSelectable
                // above still lets it be copied.
                et_device_id.setInputType(InputType.TYPE_NULL);// 设备id不可编辑
                et_device_name.setText(strName);
                et_device_password.setText(pwd);
                // This overwrites the "admin" default that initView put in the username field,
                // which is why initView must run before this block.
                et_device_username.setText(username);
            }
        }


        tv_page_title.setText(title);
        if (!Tools.isEmpty(name)) {
            et_device_name.setHint(name);
        }
        if (!Tools.isEmpty(DID)) {
            et_device_id.setText(DID);
            // The null check comes before the == 1 comparison so that a missing boxed value is not
            // unboxed; devices flagged this way get focus on the password field.
            if (deviceVO != null && deviceVO.getValidPwd() != null && deviceVO.getValidPwd() == 1) {
                et_device_password.requestFocus();
            } else {
                et_device_name.requestFocus();
            }

        }
    }

    /**
     * Called from initView. The flag lets onDestroy unregister only when registration actually
     * happened.
     */
    public void regFilter() {
        isRegFilter = true;
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.welteren.gcd10000.RET_MODIFY_PWD");
        // From API 33 on, a runtime receiver must declare whether it is exported. Older versions
        // instead require senders to hold a permission named after this package.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter,
                    getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
        }
    }


    /**
     * Receives the password-change result broadcast and logs the "result" extra.
     */
    BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (action.equals("com.welteren.gcd10000.RET_MODIFY_PWD")) {
                String retModifyPwd = intent.getStringExtra("result");
                Log.e(TAG, "retModifyPwd:" + retModifyPwd);
                if ("ok".equals(retModifyPwd)) {
                }
            }
        }
    };


    private void initHandler() {
        // One handler serves both add and modify responses posted by HttpOperate; operateType
        // chooses which messages and which FList call apply.
        mhandler = new Handler() {
            public void handleMessage(android.os.Message msg) {
                // Suppose the password and the name both changed: pendingRequests is 2. The first
                // response decrements it to 1 and returns; the second decrements it to 0 and goes
                // on. Only the last response's exit_code decides the outcome.
                if (operateType == 1 && --pendingRequests > 0) {
                    return;
                }
                if (progressShow) {
                    progressShow = false;
                    loading.dismiss();
                }
                if (msg.what == HttpOperate.NETWORK_FAILED) {
                    Toast.makeShort(mcontext, R.string.server_data_exception);
                    return;
                }
                // On any outcome other than NETWORK_FAILED, msg.obj is expected to be a JSON
                // string with an exit_code field; a parse failure falls through to the catch
                // below.
                String data = msg.obj.toString();
                try {
                    JSONObject jsonData = new JSONObject(data);
                    String exit_code = jsonData.optString("exit_code");

                    if ("0".equals(exit_code)) {
                        if (operateType == 0) {
                            // In the remote add path the local id is assigned only after the
                            // server accepts the device, unlike addLocalDevice, which assigns it
                            // before the database write.
                            deviceVO.setId(System.currentTimeMillis());
                            FList.getInstance().insert(deviceVO);
                            Toast.makeShort(mcontext, getString(R.string.add_device_success));
                        } else {
                            FList.getInstance().update(deviceVO);
                            Toast.makeShort(mcontext, getString(R.string.modify_device_success));
                        }

                        Intent intent = new Intent();
                        intent.putExtra("DID", deviceVO.getDid());
                        setResult(RESULT_OK, intent);
                        finish();
                    } else if ("1".equals(exit_code)) {
                        if (operateType == 0) {
                            Toast.makeShort(mcontext, getString(R.string.add_device_exists));
                        }
                        Intent intent = new Intent();
                        intent.putExtra("DID", deviceVO.getDid());
                        setResult(RESULT_OK, intent);
                        finish();
                    } else {
                        // Any other exit_code leaves the activity open so the user can correct the
                        // input and resubmit.
                        if (operateType == 0) {
                            Toast.makeShort(mcontext, getString(R.string.add_device_fail));
                        } else {
                            Toast.makeShort(mcontext, getString(R.string.modify_device_fail));
                        }
                    }
                } catch (Exception e) {
                    Log.e(TAG, e.toString(), e);
                    Toast.makeShort(mcontext, R.string.server_data_exception);
                }
            }
        };
    }

    private void initView() {
        ll_device_id = findViewById(R.id.ll_device_id);
        ll_device_id.setVisibility(View.VISIBLE);
        ll_device_username = findViewById(R.id.ll_device_username);
        ll_device_password = findViewById(R.id.ll_device_password);
        ll_device_password.setVisibility(View.VISIBLE);
        iv_qr_code = findViewById(R.id.iv_qr_code);
        et_device_id = findViewById(R.id.et_device_id);
        et_device_name = findViewById(R.id.et_device_name);
        et_device_username = findViewById(R.id.et_device_username);
        et_device_username.setText("admin");
        et_device_password = findViewById(R.id.et_device_password);
        tv_id_line = findViewById(R.id.tv_id_line);
        tv_id_line.setVisibility(View.VISIBLE);
        tv_username_line = findViewById(R.id.tv_username_line);
        tv_password_line = findViewById(R.id.tv_password_line);
        tv_password_line.setVisibility(View.VISIBLE);
        btn_submit = findViewById(R.id.btn_submit);

        iv_qr_code.setOnClickListener(this);
        btn_submit.setOnClickListener(this);

        // On every focus change, whether gained or lost, the name hint is recomputed from the
        // typed ID using the same offsets as onCreate. It is applied only while the name field is
        // empty, so a typed name is never replaced.
        et_device_id.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                String key = et_device_id.getText().toString();
                if (!Tools.isEmpty(key) && key.length() >= 13) {
                    if (key.contains("-")) {
                        name = key.substring(7, 13);
                    } else {
                        name = key.substring(6, 12);
                    }
                    if (Tools.isEmpty(et_device_name.getText().toString())) {
                        et_device_name.setHint(name);
                    }
                }
            }
        });

        regFilter();
    }

    @Override
    public void onClick(View v) {
        // Repeated taps within the Utils fast-click window are ignored, so one tap cannot start
        // two submits or two scanners.
        if (Utils.isFastDoubleClick()) {
            return;
        }
        switch (v.getId()) {
            case R.id.iv_qr_code:// 扫描二维码
                // In edit mode the QR icon opens ShareActivity for this DID instead of the
                // scanner.
                if (isModify) {
                    Intent intent = new Intent(this, ShareActivity.class);
                    intent.putExtra("DID", DID);
                    startActivity(intent);
                } else {
                    getQRCode();
                }
                break;
            case R.id.btn_submit:
                if (isModify) {
                    if (isLocal) {
                        modifyLocalDevice();
                    } else {
                        modifyDevice();
                    }
                } else {
                    if (isLocal) {
                        addLocalDevice();
                    } else {
                        addDevice();
                    }
                }
                break;
        }
    }


    private void addLocalDevice() {
        String id = et_device_id.getText().toString();
        String nick = et_device_name.getText().toString();
        String username = et_device_username.getText().toString();
        String password = et_device_password.getText().toString();
        if (Tools.isEmpty(id)) {
            Toast.makeShort(this, getString(R.string.device_id_valid));
            return;
        }
        // Accepted ID lengths are 9 and 10 for short IDs, 17 for an undashed long ID, and 19 for
        // the same ID with two dashes (17 + 2). isExistDevice relies on this check having passed.
        if (id.length() != 19 && id.length() != 17 && id.length() != 10 && id.length() != 9) {
            Toast.makeShort(this, getString(R.string.device_id_length));
            return;
        }

        if (Tools.isEmpty(username)) {
            Toast.makeShort(this, getString(R.string.device_username_valid));
            return;
        }

        if (isExistDevice(id)) {
            Toast.makeShort(this, getString(R.string.device_exists, ""));
            return;
        }

        if (Tools.isEmpty(nick)) {
            // An empty nickname falls back to the hint, or to the ID when there is no hint.
            nick = et_device_name.getHint() != null ? et_device_name.getHint().toString() : id;
        }
        // 9- and 10-character IDs are stored with one data type and every longer ID with the
        // other.
        String dataType = "cayvis";
        if (id.length() == 10 || id.length() == 9) {
            dataType = "wifikit";
        }

        Log.i(TAG, "add device info");

        deviceVO = new DeviceVO();
        deviceVO.setId(System.currentTimeMillis());
        // Local devices carry userId "-1" instead of an account name.
        deviceVO.setUserId("-1");
        deviceVO.setDid(id);
        deviceVO.setName(nick);
        deviceVO.setUsername(username);
        deviceVO.setPassword(password);
        deviceVO.setDataType(dataType);
        // The device is persisted first and then added to the in-memory FList, so both agree
        // before the result is returned.
        DBManager.addDevice(mcontext, deviceVO);
        FList.getInstance().insert(deviceVO);
        Toast.makeShort(mcontext, getString(R.string.add_device_success));
        Intent intent = new Intent();
        intent.putExtra("DID", id);
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Relies on deviceVO having been loaded from FList in onCreate. It rewrites the name, password
     * and username in memory, then in the database and in FList, with no server call.
     */
    private void modifyLocalDevice() {
        String nick = et_device_name.getText().toString();
        String password = et_device_password.getText().toString();
        String username = et_device_username.getText().toString();

        if (Tools.isEmpty(nick)) {
            nick = et_device_name.getHint().toString();
        }

        Log.i(TAG, "update device info");
        deviceVO.setName(nick);
        deviceVO.setPassword(password);
        deviceVO.setUsername(username);

        DBManager.updateDevice(mcontext, deviceVO);
        FList.getInstance().update(deviceVO);
        Toast.makeShort(mcontext, getString(R.string.modify_device_success));
        Intent intent = new Intent();
        intent.putExtra("DID", DID);
        setResult(RESULT_OK, intent);
        finish();

    }

    /**
     * The "object_logo" OEM value read from SessionManager chooses between two endpoints. The name
     * is sent both as the name and as the description, and the response reaches mhandler.
     */
    private void addOperate(DeviceVO deviceVO){
        String oem = SessionManager.getInstance().getStringValue(mcontext, "object_logo");
        String url = "";
        if ("ifabooa".equals(oem)) {
            url = "http://erp.device-portal.example:8080/p6s/api/mgr/userDevice/addNewDevice";
        }else{
            url = "https://www.camera-cloud.example/tool/webapi/private/index.php/newcam/";
        }
        StringBuffer sUrl = new StringBuffer();
        sUrl.append(url);
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.accumulate("new_uid", deviceVO.getDid());
            jsonObject.accumulate("cam_usr", deviceVO.getUsername());
            jsonObject.accumulate("cam_psw", deviceVO.getPassword());
            jsonObject.accumulate("cam_name", deviceVO.getName());
            jsonObject.accumulate("cam_desc", deviceVO.getName());
        }catch (Exception e) {
            Log.e(TAG, e.toString(), e);
        }
        HttpOperate.request(mhandler, sUrl.toString(), HttpOperate.METHOD_POST, jsonObject.toString());
    }


    /**
     * Sends one request for each changed field, password first and then name. Both requests reuse
     * the same JSONObject, so the second put calls overwrite the first request's keys. deviceVO is
     * changed in memory before any response arrives, and pendingRequests is raised before each
     * send so that the handler counts correctly.
     */
    private void modifyOperate(DeviceVO deviceVO, String nick, String password){
        StringBuffer sUrl = new StringBuffer();

        sUrl.append("https://www.camera-cloud.example/tool/webapi/private/index.php/updatecam/");
        JSONObject jsonObject = new JSONObject();
        try {
            if (deviceVO != null) {
                String oldPwd = deviceVO.getPassword();
                if (!password.equals(oldPwd)) {
                    jsonObject.put("param_id", "0x11");
                    jsonObject.put("value", password);
                    jsonObject.put("cam_uid", deviceVO.getDid());
                    deviceVO.setPassword(password);
                    pendingRequests++;
                    HttpOperate.request(mhandler, sUrl.toString(), HttpOperate.METHOD_POST, jsonObject.toString());
                }
            }

            // 修改设备名称
            if (deviceVO != null) {
                if (!deviceVO.getName().equals(nick)) {
                    jsonObject.put("param_id", "0x12");
                    jsonObject.put("value", nick);
                    jsonObject.put("cam_uid", deviceVO.getDid());
                    deviceVO.setName(nick);
                    pendingRequests++;
                    HttpOperate.request(mhandler, sUrl.toString(), HttpOperate.METHOD_POST, jsonObject.toString());
                }
            }
        } catch (Exception e) {
            Log.e(TAG, e.toString(), e);
        }
    }


    /**
     * The username is only set on deviceVO here; no request sends it, and it is saved through
     * FList.update only if a later name or password response reports success.
     */
    private void modifyDevice() {
        operateType = 1;
        String nick = et_device_name.getText().toString();
        String password = et_device_password.getText().toString();
        String username = et_device_username.getText().toString();

        // The password must be non-empty unless the current OEM is g_oem_ipliveplus.
        if (Utils.g_current_oem != Utils.g_oem_ipliveplus && password.length() == 0) {
            Toast.makeShort(this, getString(R.string.access_pwd_cannot_empty));
            return;
        }

        if (Tools.isEmpty(nick)) {
            nick = et_device_name.getHint().toString();
        }

        progressShow = true;
        loading = Utils.loading(mcontext, getString(R.string.loading));

        Log.i(TAG, "update device info");

        deviceVO.setUsername(username);

        // The counter is reset before modifyOperate increments it once per request sent.
        pendingRequests = 0;
        modifyOperate(deviceVO, nick, password);
        // When neither the name nor the password changed, no request is sent. The dialog is closed
        // here and the screen stays open, because the handler will never run.
        if (pendingRequests == 0 && progressShow) {
            progressShow = false;
            loading.dismiss();
        }
    }

    /**
     * Checks run in order: ID present, ID length, username, password (OEM-dependent) and
     * duplicate. The loading dialog appears only after all of them pass, so an early return never
     * leaves it showing.
     */
    private void addDevice() {
        operateType = 0;
        String id = et_device_id.getText().toString();
        String nick = et_device_name.getText().toString();
        String username = et_device_username.getText().toString();
        String password = et_device_password.getText().toString();

        if (Tools.isEmpty(id)) {
            Toast.makeShort(this, getString(R.string.device_id_valid));
            return;
        }
        if (id.length() != 19 && id.length() != 17 && id.length() != 10 && id.length() != 9) {
            Toast.makeShort(this, getString(R.string.device_id_length));
            return;
        }

        if (Tools.isEmpty(username)) {
            Toast.makeShort(this, getString(R.string.device_username_valid));
            return;
        }
        if (Utils.g_current_oem != Utils.g_oem_ipliveplus && password.length() == 0) {
            Toast.makeShort(this, getString(R.string.access_pwd_cannot_empty));
            return;
        }

        if (isExistDevice(id)) {
            Toast.makeShort(this, getString(R.string.device_exists, ""));
            return;
        }

        progressShow = true;
        loading = Utils.loading(mcontext, getString(R.string.loading));

        if (Tools.isEmpty(nick)) {
            nick = et_device_name.getHint() != null ? et_device_name.getHint().toString() : id;
        }

        Log.i(TAG, "add device info");
        deviceVO = new DeviceVO();
        // The owner is the stored "account" preference, or "-1" when none is saved.
        deviceVO.setUserId(session.getString("account", "-1"));
        deviceVO.setDid(id);
        deviceVO.setName(nick);
        deviceVO.setUsername(username);
        deviceVO.setPassword(password);
        addOperate(deviceVO);
    }

    /**
     * Short IDs are looked up with isDeviceVO. A long ID is checked in both forms: dashes are
     * removed from a dashed key, and an undashed key gets dashes after characters 6 and 12. For
     * example, "ABCDEF123456XYZAB" becomes "ABCDEF-123456-XYZAB". The substring calls assume the
     * caller has already checked that the length is 17 or 19.
     */
    private boolean isExistDevice(String key) {
        boolean exist = false;
        if (key.length() == 10 || key.length() == 9) {
            DeviceVO deviceVOTemp = FList.getInstance().isDeviceVO(key);
            if (deviceVOTemp != null) return true;
        } else {
            String device_id = "";
            if (key.contains("-")) {
                String[] str = key.split("-");
                for (String s : str) {
                    device_id += s;
                }
            } else {
                String key_1 = key.substring(0, 6);
                String key_2 = key.substring(6, 12);
                String key_3 = key.substring(12);
                device_id = key_1.concat("-").concat(key_2).concat("-").concat(key_3);
            }
            // check both the dashed and the undashed form of the id
            boolean exist_ = FList.getInstance().isLocalDevice(key);
            boolean _exist = FList.getInstance().isLocalDevice(device_id);
            exist = exist_ || _exist;
        }
        return exist;
    }


    /**
     * Request code 300 identifies the scanner in onActivityResult.
     */
    private void getQRCode() {
        Intent openCameraIntent = new Intent(this, CaptureActivity.class);
        startActivityForResult(openCameraIntent, 300);

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The scanner reports success with result code 200 and puts the scanned ID in the
        // "content" extra. That value fills the ID field, and a name hint is derived from it with
        // the same offsets used in onCreate.
        if (200 == resultCode && 300 == requestCode) {
            if (et_device_id != null) {
                String key = data.getStringExtra("content");

                et_device_id.setText(key);
                if (!Tools.isEmpty(key) && key.length() >= 13) {
                    String device_name_key = "";
                    if (key.contains("-")) {
                        device_name_key = key.substring(7, 13);
                    } else {
                        device_name_key = key.substring(6, 12);
                    }
                    et_device_name.setHint(device_name_key);

                }

            }
        } else if (300 == requestCode && resultCode != RESULT_CANCELED) {
            setResult(RESULT_OK, data);
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        // Unregisters only when regFilter ran, to match the registration made in initView.
        if (isRegFilter) {
            unregisterReceiver(receiver);
        }
        super.onDestroy();
    }
}
