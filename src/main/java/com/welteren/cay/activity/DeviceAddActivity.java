/*
 * Lets the user add a camera by its ID, stored only on the phone or registered with the server,
 * and edit an existing camera. onCreate reads the intent extras and the isLocal preference, builds
 * the views and the reply handler, and in edit mode fills the fields from the device found in
 * FList. Submit goes to one of four paths depending on modify and localMode. Local paths write to
 * FileRecordHelper and FList at once. Server paths post JSON through HttpUtil and finish only in
 * resultHandler, which shares device, updateMode, loading and pendingNameRequest with the methods
 * that send requests.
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
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import common.http.HttpUtil;
import common.text.StringUtils;

import com.welteren.cay.config.AppConfigManager;
import com.welteren.cay.storage.FileRecordHelper;
import com.welteren.cay.entity.DeviceVO;
import com.welteren.cay.utils.DialogUtils;
import com.welteren.cay.global.FList;
import com.welteren.cay.scan.CaptureActivity;
import com.welteren.core.utils.Toast;
import com.velleno.vstream.R;

import org.json.JSONObject;

/**
 * 添加设备
 */
public class DeviceAddActivity extends BaseActivity implements View.OnClickListener {

    private static final String TAG = DeviceAddActivity.class.getSimpleName();

    /**
     * Comes from the isModify extra: true edits an existing device, false adds one.
     */
    private boolean modify;
    /**
     * Read from the lan extra only when a DID was passed; the edit-mode fields are filled only
     * when it is 0.
     */
    private int lanType = 0;
    /**
     * Tells resultHandler how to read a reply: 0 after addCloudDevice, 1 after updateDevice. It
     * must be set before the request is sent.
     */
    private int updateMode = 0;
    private String deviceId;
    /**
     * Suggested name shown as the name field's hint; every save path uses the hint when the name
     * field is left empty.
     */
    private String defaultName;
    private Context activityContext;

    private LinearLayout idLayout;
    private LinearLayout passwordLayout;
    private TextView idLine;
    private TextView passwordLine;
    private ImageView qrCodeImage;
    private EditText deviceIdInput;
    private EditText deviceNameInput;
    private EditText passwordInput, usernameInput;

    private Handler resultHandler;
    /**
     * JSON body of a name-change request held back while a password-change request is in flight.
     * resultHandler sends it once the first reply succeeds.
     */
    private String pendingNameRequest;

    private Button submitButton;
    private DeviceVO device;

    /**
     * Checked in onDestroy so unregisterReceiver is called only after a registration, because it
     * throws IllegalArgumentException for a receiver that was never registered.
     */
    private boolean receiverRegistered = false;

    private ProgressDialog loadingDialog;
    /**
     * True while loadingDialog is showing. Every dismiss checks it, so the dialog is never
     * dismissed twice or while null.
     */
    private boolean loading = false;

    private SharedPreferences preferences;
    /**
     * Read from the isLocal preference; on submit it picks the on-phone paths over the server
     * ones.
     */
    private boolean localMode = false;


    /**
     * Receives the password-change result broadcast registered in registerPwdReceiver and logs its
     * result extra.
     */
    BroadcastReceiver modifyPwdReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("com.welteren.gcd10000.RET_MODIFY_PWD")) {
                String retModifyPwd = intent.getStringExtra("result");
                Log.e(TAG, "retModifyPwd:" + retModifyPwd);
                if ("ok".equals(retModifyPwd)) {

                }
            }
        }
    };


    /**
     * Sends the device to the server. The body holds the ID, username, password and name, with the
     * name also used as the description. The reply arrives later in resultHandler, which handles
     * it as an add because addCloudDevice set updateMode to 0.
     */
    private void addDeviceOnServer(DeviceVO device) {
        String apiUrl = "https://cloud.example/tool/webapi/private/index.php/newcam/";

        // One particular object_logo value from AppConfigManager switches to the alternate
        // endpoint; any other value keeps the default.
        String brandType = AppConfigManager.getInstance().getValue(activityContext, "object_logo");
        if ("ifabooa".equals(brandType)) {
            apiUrl = "http://erp.example:8080/p6s/api/mgr/userDevice/addNewDevice";
        }
        StringBuffer sb = new StringBuffer();
        sb.append(apiUrl);
        JSONObject json = new JSONObject();

        try {
            json.accumulate("new_uid", device.getDid());
            json.accumulate("cam_usr", device.getUsername());
            json.accumulate("cam_psw", device.getPassword());
            json.accumulate("cam_name", device.getName());
            json.accumulate("cam_desc", device.getName());
        } catch (Exception e) {
            Log.e(TAG, e.toString(), e);
        }
        HttpUtil.request(resultHandler, sb.toString(), 2, json.toString());
    }

    /**
     * Adds the device to local storage only, with no server call. The checks run in order, and
     * each one shows a toast and returns: empty ID, ID length not 19, 17, 10 or 9, empty username,
     * then an ID already known in either its dashed or undashed form.
     */
    private void addLocalDevice() {
        String did = deviceIdInput.getText().toString();
        String deviceName = deviceNameInput.getText().toString();
        String username = usernameInput.getText().toString();
        String password = passwordInput.getText().toString();

        if (StringUtils.isEmpty(did)) {
            Toast.makeShort(this, getString(R.string.device_id_valid));
            return;
        }
        if (did.length() != 19 && did.length() != 17 && did.length() != 10 && did.length() != 9) {
            Toast.makeShort(this, getString(R.string.device_id_length));
            return;
        }

        if (StringUtils.isEmpty(username)) {
            Toast.makeShort(this, getString(R.string.device_username_valid));
            return;
        }

        boolean exists = isDeviceExists(did);
        if (exists) {
            Toast.makeShort(this, getString(R.string.device_exists, ""));
            return;
        }

        if (StringUtils.isEmpty(deviceName)) {
            deviceName = deviceNameInput.getHint().toString();
        }

        // IDs of 10 or 9 characters are tagged wifikit, and 17 or 19 character IDs are tagged
        // cayvis. For example, a 9-character ID gets wifikit.
        String dataType = "cayvis";
        if (did.length() == 10 || did.length() == 9) {
            dataType = "wifikit";
        }

        Log.i(TAG, "add device info");
        device = new DeviceVO();
        // The current time in milliseconds becomes the record id.
        device.setId(System.currentTimeMillis());
        device.setUserId("-1");
        device.setDid(did);
        device.setName(deviceName);
        device.setUsername(username);
        device.setPassword(password);
        device.setDataType(dataType);
        // Written to both the file store and the in-memory FList, so device lists show it without
        // reloading.
        FileRecordHelper.insertDevice(activityContext, device);
        FList.getInstance().insert(device);

        Toast.makeShort(activityContext, getString(R.string.add_device_success));

        Intent intent = new Intent();
        intent.putExtra("DID", did);
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Runs the same checks as addLocalDevice, then shows the loading dialog and posts the device
     * to the server. Nothing is stored until resultHandler sees a success reply.
     */
    private void addCloudDevice() {
        // Must be set before the request so the reply is handled as an add.
        updateMode = 0;
        String did = deviceIdInput.getText().toString();
        String deviceName = deviceNameInput.getText().toString();
        String username = usernameInput.getText().toString();
        String password = passwordInput.getText().toString();

        if (StringUtils.isEmpty(did)) {
            Toast.makeShort(this, getString(R.string.device_id_valid));
            return;
        }
        if (did.length() != 19 && did.length() != 17 && did.length() != 10 && did.length() != 9) {
            Toast.makeShort(this, getString(R.string.device_id_length));
            return;
        }

        if (StringUtils.isEmpty(username)) {
            Toast.makeShort(this, getString(R.string.device_username_valid));
            return;
        }

        boolean exists = isDeviceExists(did);
        if (exists) {
            Toast.makeShort(this, getString(R.string.device_exists, ""));
            return;
        }

        loading = true;
        loadingDialog = DialogUtils.showLoadingDialog(activityContext, getString(R.string.loading));

        if (StringUtils.isEmpty(deviceName)) {
            deviceName = deviceNameInput.getHint().toString();
        }

        Log.i(TAG, "add device info");
        device = new DeviceVO();
        // The owner is the saved account preference, or -1 when none is stored. No record id or
        // data type is set here; the id is assigned only on success.
        device.setUserId(preferences.getString("account", "-1"));
        device.setDid(did);
        device.setName(deviceName);
        device.setUsername(username);
        device.setPassword(password);

        addDeviceOnServer(device);
    }

    private void startScan() {
        Intent scanIntent = new Intent(this, CaptureActivity.class);
        // onActivityResult matches request code 300 to read the scanned ID.
        startActivityForResult(scanIntent, 300);
    }

    @SuppressLint("HandlerLeak")
    private void initHandler() {
        // Handles every HttpUtil reply for both adding and editing. It first hides the loading
        // dialog, then reads exit_code. 0 means success, 1 means the server already has the
        // device, and any other value is a failure that keeps the screen open. Both 0 and 1 return
        // the DID with RESULT_OK and finish.
        resultHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {

                if (loading) {
                    loading = false;
                    loadingDialog.dismiss();
                }

                // A what of -1 is treated as a failed request with no usable body.
                if (msg.what == -1) {
                    Toast.makeShort(activityContext, R.string.server_data_exception);
                    return;
                }
                String result = msg.obj.toString();
                try {
                    JSONObject json = new JSONObject(result);
                    String exitCode = json.optString("exit_code");
                    if ("0".equals(exitCode)) {
                        // On a successful add, the device gets a time-based id and is inserted
                        // into FList. On this path it is not written to FileRecordHelper.
                        if (updateMode == 0) {
                            device.setId(System.currentTimeMillis());
                            FList.getInstance().insert(device);
                            Toast.makeShort(activityContext, getString(R.string.add_device_success));
                        } else {
                            // When both password and name changed, the name request waits here
                            // until the password request succeeds, so only one request is in
                            // flight at a time. The field is cleared first, so the next success
                            // falls through to the update below.
                            if (pendingNameRequest != null) {
                                String nextRequest = pendingNameRequest;
                                pendingNameRequest = null;
                                loading = true;
                                loadingDialog = DialogUtils.showLoadingDialog(activityContext, getString(R.string.loading));
                                HttpUtil.request(resultHandler, "https://cloud.example/tool/webapi/private/index.php/updatecam/", 2, nextRequest);
                                return;
                            }
                            // Reached after the last queued request succeeds. The device already
                            // holds the new values set by updateCameraSettings.
                            FList.getInstance().update(device);
                            Toast.makeShort(activityContext, getString(R.string.modify_device_success));
                        }
                        Intent intent = new Intent();
                        intent.putExtra("DID", device.getDid());
                        setResult(RESULT_OK, intent);
                        finish();
                    } else if ("1".equals(exitCode)) {
                        if (updateMode == 0) {
                            Toast.makeShort(activityContext, getString(R.string.add_device_exists));
                        }

                        Intent intent = new Intent();
                        intent.putExtra("DID", device.getDid());
                        setResult(RESULT_OK, intent);
                        finish();
                    } else {
                        if (updateMode == 0) {
                            Toast.makeShort(activityContext, getString(R.string.add_device_fail));
                        } else {
                            Toast.makeShort(activityContext, getString(R.string.modify_device_fail));
                        }
                    }

                } catch (Exception e) {
                    // A body that is not valid JSON lands here and shows the add or modify failure
                    // toast that matches updateMode.
                    Log.e(TAG, e.toString(), e);
                    if (updateMode == 0) {
                        Toast.makeShort(activityContext, getString(R.string.add_device_fail));
                    } else {
                        Toast.makeShort(activityContext, getString(R.string.modify_device_fail));
                    }
                }
            }

        };
    }

    /**
     * Binds the form fields, fills the username with admin, and wires the QR icon and submit
     * button to onClick. It also registers the password broadcast receiver, so it must run only
     * once per activity.
     */
    private void initViews() {
        idLayout = (LinearLayout) findViewById(R.id.ll_device_id);
        idLayout.setVisibility(View.VISIBLE);
        LinearLayout usernameLayout = (LinearLayout) findViewById(R.id.ll_device_username);
        passwordLayout = (LinearLayout) findViewById(R.id.ll_device_password);
        passwordLayout.setVisibility(View.VISIBLE);

        qrCodeImage = (ImageView) findViewById(R.id.iv_qr_code);
        deviceIdInput = (EditText) findViewById(R.id.et_device_id);
        deviceNameInput = (EditText) findViewById(R.id.et_device_name);
        usernameInput = (EditText) findViewById(R.id.et_device_username);
        usernameInput.setText("admin");
        passwordInput = (EditText) findViewById(R.id.et_device_password);
        idLine = (TextView) findViewById(R.id.tv_id_line);
        idLine.setVisibility(View.VISIBLE);
        TextView usernameLine = (TextView) findViewById(R.id.tv_username_line);
        passwordLine = (TextView) findViewById(R.id.tv_password_line);
        passwordLine.setVisibility(View.VISIBLE);

        submitButton = (Button) findViewById(R.id.btn_submit);

        qrCodeImage.setOnClickListener(this);
        submitButton.setOnClickListener(this);

        // On each focus change, an ID of at least 13 characters yields a six-character name hint:
        // characters 7 to 12 if it has a dash, 6 to 11 if not. For example, ABCDEF-123456-GHIJK
        // and ABCDEF123456GHIJK both give 123456. The hint is set only while the name field is
        // empty.
        deviceIdInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                String deviceId = deviceIdInput.getText().toString();
                if (!StringUtils.isEmpty(deviceId) && deviceId.length() >= 13) {
                    String temp = null;
                    if (deviceId.contains("-")) {
                        temp = deviceId.substring(7, 13);
                    } else {
                        temp = deviceId.substring(6, 12);
                    }
                    defaultName = temp;
                    String deviceName = deviceNameInput.getText().toString();
                    if (StringUtils.isEmpty(deviceName)) {
                        deviceNameInput.setHint(defaultName);
                    }
                }
            }

        });
        registerPwdReceiver();
    }

    /**
     * Checks both forms of an ID, so the same camera typed with or without dashes counts as a
     * duplicate. IDs of 10 or 9 characters are looked up as typed with isDeviceVO. Longer IDs are
     * converted: dashes are removed, or an undashed ID is split after characters 6 and 12, so
     * ABCDEF123456GHIJK becomes ABCDEF-123456-GHIJK. Both callers pass only IDs already checked to
     * be 9, 10, 17 or 19 characters long, which keeps the substring calls in range.
     */
    private boolean isDeviceExists(String did) {
        if (did.length() == 10 || did.length() == 9) {
            DeviceVO existsDevice = FList.getInstance().isDeviceVO(did);
            return existsDevice != null;
        } else {
            String newDid = "";
            if (did.contains("-")) {
                String[] didTemp = did.split("-");
                for (String element : didTemp) {
                    newDid += element;
                }
            } else {
                newDid = did.substring(0, 6) + "-" + did.substring(6, 12) + "-" + did.substring(12);
            }
            boolean oldIdExists = FList.getInstance().isLocalDevice(did);
            boolean newIdExists = FList.getInstance().isLocalDevice(newDid);
            return oldIdExists || newIdExists;
        }
    }

    /**
     * Edits a server device. It marks the reply as an update, shows the loading dialog and passes
     * the new name and password to updateCameraSettings. It needs the device loaded in onCreate.
     * The username changes only on the in-memory device, because the server requests carry only
     * password and name.
     */
    private void updateDevice() {
        updateMode = 1;
        String deviceName = deviceNameInput.getText().toString();
        String password = passwordInput.getText().toString();
        String username = usernameInput.getText().toString();

        if (StringUtils.isEmpty(deviceName)) {
            deviceName = deviceNameInput.getHint().toString();
        }

        loading = true;
        loadingDialog = DialogUtils.showLoadingDialog(activityContext, getString(R.string.loading));

        Log.i(TAG, "update device info");
        device.setUsername(username);

        updateCameraSettings(device, deviceName, password);
    }

    /**
     * Writes the edited name, password and username to the file store and FList with no server
     * call. It then returns the DID from the intent, not the text in the ID field.
     */
    private void updateLocalDevice() {
        String deviceName = deviceNameInput.getText().toString();
        String password = passwordInput.getText().toString();
        String username = usernameInput.getText().toString();

        if (StringUtils.isEmpty(deviceName)) {
            deviceName = deviceNameInput.getHint().toString();
        }

        Log.i(TAG, "update device info");
        device.setName(deviceName);
        device.setPassword(password);
        device.setUsername(username);

        FileRecordHelper.updateDevice(activityContext, device);
        FList.getInstance().update(device);
        Toast.makeShort(activityContext, getString(R.string.modify_device_success));
        Intent intent = new Intent();
        intent.putExtra("DID", deviceId);
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Sends up to two server requests, one for each changed setting, comparing against the values
     * the device still holds. The password request goes first. If the name also changed, its body
     * is kept in pendingNameRequest for resultHandler to send after the first reply succeeds. One
     * JSONObject is reused and put overwrites param_id, value and cam_uid, so the kept body holds
     * only the name values.
     */
    private void updateCameraSettings(DeviceVO device, String newName, String newPassword) {
        StringBuffer sb = new StringBuffer();
        String updateCamUrl = "https://cloud.example/tool/webapi/private/index.php/updatecam/";
        sb.append(updateCamUrl);

        JSONObject json = new JSONObject();
        pendingNameRequest = null;
        boolean sent = false;
        try {
            if (device != null && !newPassword.equals(device.getPassword())) {
                json.put("param_id", "0x11");
                json.put("value", newPassword);
                json.put("cam_uid", device.getDid());
                // The in-memory device takes each new value as its request is built, before any
                // reply arrives.
                device.setPassword(newPassword);
                HttpUtil.request(resultHandler, sb.toString(), 2, json.toString());
                sent = true;
            }

            if (device != null && !device.getName().equals(newName)) {
                json.put("param_id", "0x12");
                json.put("value", newName);
                json.put("cam_uid", device.getDid());
                device.setName(newName);
                if (sent) {
                    pendingNameRequest = json.toString();
                } else {
                    HttpUtil.request(resultHandler, sb.toString(), 2, json.toString());
                    sent = true;
                }
            }
        } catch (Exception e) {
            Log.e(TAG, e.toString(), e);
        }
        // If nothing changed, no request is sent and no reply will arrive to close the dialog, so
        // it is dismissed here.
        if (!sent && loading) {
            loading = false;
            loadingDialog.dismiss();
        }

    }

    /**
     * A scanner reply with request 300 and result code 200 puts the content extra into the ID
     * field and derives the name hint with the same slicing as the focus listener. Any other
     * non-cancelled result for request 300 is passed on to this activity's caller as RESULT_OK,
     * and the activity finishes.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (200 == resultCode && 300 == requestCode) {
            if (deviceIdInput != null) {
                String result = data.getStringExtra("content");
                deviceIdInput.setText(result);
                if (!StringUtils.isEmpty(result) && result.length() >= 13) {
                    String temp = null;
                    if (result.contains("-")) {
                        temp = result.substring(7, 13);
                    } else {
                        temp = result.substring(6, 12);
                    }
                    deviceNameInput.setHint(temp);
                }
            }
        } else if (300 == requestCode && resultCode != RESULT_CANCELED) {
            setResult(RESULT_OK, data);
            finish();
        }

    }

    @Override
    public void onClick(View v) {
        // Ignores taps that DialogUtils reports as coming too soon after the previous one.
        if (DialogUtils.isFastClick()) {
            return;
        }
        int id = v.getId();
        if (id == R.id.iv_qr_code) {
            // In edit mode, the QR icon opens ShareActivity for this DID instead of the scanner.
            if (modify) {
                Intent intent = new Intent(DeviceAddActivity.this, ShareActivity.class);
                intent.putExtra("DID", deviceId);
                startActivity(intent);
            } else {
                startScan();
            }
        } else if (id == R.id.btn_submit) {
            if (modify) {
                if (localMode) {
                    updateLocalDevice();
                } else {
                    updateDevice();
                }
            } else {
                if (localMode) {
                    addLocalDevice();
                } else {
                    addCloudDevice();
                }
            }
        }
    }

    /**
     * Order matters here. activityContext, modify, preferences and localMode are set before the
     * views and handler are built, and initHandler runs before any submit can send a request.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_add);

        String pageTitle = getString(R.string.add_device);
        Intent intent = getIntent();
        activityContext = this;
        deviceId = intent.getStringExtra("DID");
        if (!StringUtils.isEmpty(deviceId)) {
            // The default name comes from the DID. IDs of 13 or more characters give a
            // six-character slice, as in the focus listener; 10 or 9 character IDs are used whole.
            if (deviceId.length() >= 13) {
                String temp = null;
                if (deviceId.contains("-")) {
                    temp = deviceId.substring(7, 13);
                } else {
                    temp = deviceId.substring(6, 12);
                }
                defaultName = temp;
            }
            if (deviceId.length() == 10 || deviceId.length() == 9) {
                defaultName = deviceId;
            }
        }
        modify = intent.getBooleanExtra("isModify", false);
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        localMode = preferences.getBoolean("isLocal", false);

        initTitleView();
        hideRightOperate();
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        initViews();
        initHandler();

        if (!StringUtils.isEmpty(deviceId)) {
            lanType = intent.getIntExtra("lan", 0);
            // The edit fields are filled only when lan is 0 and FList has the device; otherwise
            // only the ID and hint are filled below.
            if (lanType == 0) {
                pageTitle = getString(R.string.modify_device);
                device = FList.getInstance().getDeviceVOById(deviceId);
                if (device != null) {
                    // Devices whose dtype is 2 hide the ID row and its divider.
                    if (!StringUtils.isEmpty(device.getDtype()) && "2".equals(device.getDtype())) {
                        idLayout.setVisibility(View.GONE);
                        idLine.setVisibility(View.GONE);
                    }
                    qrCodeImage.setVisibility(View.VISIBLE);
                    String name = device.getName();
                    String pwd = device.getPassword();

                    String username = device.getUsername();

                    deviceIdInput.setText(device.getDid());
                    deviceIdInput.setTextIsSelectable(true);
                    // TYPE_NULL stops keyboard input so the ID cannot be edited, while
                    // setTextIsSelectable still allows copying it.
                    deviceIdInput.setInputType(InputType.TYPE_NULL);
                    deviceNameInput.setText(name);
                    passwordInput.setText(pwd);
                    usernameInput.setText(username);
                }
            }
        }
        tv_page_title.setText(pageTitle);
        if (!StringUtils.isEmpty(defaultName)) {
            deviceNameInput.setHint(defaultName);
        }

        if (!StringUtils.isEmpty(deviceId)) {
            deviceIdInput.setText(deviceId);
            // A validPwd of 1 puts focus on the password field; anything else puts it on the name.
            if (device != null && device.getValidPwd() != null && device.getValidPwd() == 1) {
                passwordInput.requestFocus();
            } else {
                deviceNameInput.requestFocus();
            }
        }
    }

    @Override
    protected void onDestroy() {
        if (receiverRegistered) {
            unregisterReceiver(modifyPwdReceiver);
        }
        super.onDestroy();
    }

    /**
     * Only senders holding this app's permission string can deliver the broadcast. The null
     * scheduler runs onReceive on the main thread.
     */
    public void registerPwdReceiver() {
        receiverRegistered = true;
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.welteren.gcd10000.RET_MODIFY_PWD");
        registerReceiver(modifyPwdReceiver, intentFilter,
                getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
    }
}
