/*
 * Adds or edits a camera kept only on the phone, with no server calls. New devices are checked
 * against FList in both ID forms, then written to FileRecordHelper and FList; edits rewrite the
 * name and password the same way. In edit mode the QR icon shows a QR code of the DID. A
 * password-change broadcast reporting ok also triggers the edit save. Each save returns the DID
 * with RESULT_OK and finishes.
 */
package com.welteren.cay.activity;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import common.text.StringUtils;

import com.welteren.cay.storage.FileRecordHelper;
import com.welteren.cay.entity.DeviceVO;
import com.welteren.cay.utils.DialogUtils;
import com.welteren.cay.utils.QrCodeUtils;
import com.welteren.cay.global.FList;
import com.welteren.cay.scan.CaptureActivity;
import com.welteren.core.utils.Toast;
import com.velleno.vstream.R;

public class DeviceAddLocalActivity extends BaseActivity implements View.OnClickListener {

    private static final String TAG = DeviceAddLocalActivity.class.getSimpleName();

    /**
     * Comes from the isModify extra. It sends submit to updateDevice instead of saveNewDevice, and
     * the QR icon to the code dialog instead of the scanner.
     */
    private boolean modify;
    private int lanType = 0;
    private String deviceId;
    /**
     * Used as the name field's hint, and as the name whenever that field is left empty.
     */
    private String defaultName;
    private Context activityContext;

    private LinearLayout idLayout;
    private LinearLayout usernameLayout;
    private LinearLayout passwordLayout;
    private TextView idLine;
    private TextView usernameLine;
    private TextView passwordLine;
    private ImageView qrCodeImage;
    private EditText deviceIdInput;
    private EditText deviceNameInput;
    private EditText usernameInput;
    private EditText passwordInput;

    private Button submitButton;

    private DeviceVO device;

    /**
     * Kept in a field so the dialog's own button listener can dismiss it after showImageDialog has
     * returned it.
     */
    private AlertDialog qrDialog;

    /**
     * Stops a second registration, and lets onDestroy unregister only a receiver that was
     * registered.
     */
    private boolean receiverRegistered = false;

    /**
     * The checks run in order, each stopping with a toast: empty ID, length not 19, 17, 10 or 9,
     * empty username, then a duplicate ID. An empty name falls back to the hint. No record id is
     * set before insertDevice.
     */
    private void saveNewDevice() {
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

        String dataType = "cayvis";
        // IDs of 10 or 9 characters are tagged wifikit; all others that pass the checks are tagged
        // cayvis.
        if (did.length() == 10 || did.length() == 9) {
            dataType = "wifikit";
        }

        Log.i(TAG, "add device info");
        device = new DeviceVO();
        device.setUserId("-1");
        device.setDid(did);
        device.setName(deviceName);
        device.setUsername(username);
        device.setPassword(password);
        device.setDataType(dataType);

        // Stored in the file and in FList, so device lists show it without reloading.
        FileRecordHelper.insertDevice(activityContext, device);
        FList.getInstance().insert(device);

        Toast.makeShort(activityContext, getString(R.string.add_device_success));

        Intent intent = new Intent();
        intent.putExtra("DID", did);
        setResult(RESULT_OK, intent);
        finish();
    }

    private void startScan() {
        Intent scanIntent = new Intent(this, CaptureActivity.class);
        startActivityForResult(scanIntent, 300);
    }

    private void initViews() {
        idLayout = (LinearLayout) findViewById(R.id.ll_device_id);
        idLayout.setVisibility(View.VISIBLE);
        usernameLayout = (LinearLayout) findViewById(R.id.ll_device_username);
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
        usernameLine = (TextView) findViewById(R.id.tv_username_line);
        passwordLine = (TextView) findViewById(R.id.tv_password_line);
        passwordLine.setVisibility(View.VISIBLE);

        submitButton = (Button) findViewById(R.id.btn_submit);

        qrCodeImage.setOnClickListener(this);
        submitButton.setOnClickListener(this);

        registerPwdReceiver();
    }

    /**
     * Checks the ID as typed and in its other form: with dashes removed, or, for undashed IDs
     * longer than 12 characters, with dashes inserted after characters 6 and 12. For example,
     * ABCDEF123456GHIJK becomes ABCDEF-123456-GHIJK. Undashed IDs of 12 or fewer characters skip
     * the conversion and newDid stays empty; the length guard keeps substring in range.
     */
    private boolean isDeviceExists(String did) {
        String newDid = "";
        if (did.contains("-")) {
            String[] didTemp = did.split("-");
            for (String element : didTemp) {
                newDid += element;
            }
        } else if (did.length() > 12) {
            newDid = did.substring(0, 6) + "-" + did.substring(6, 12) + "-" + did.substring(12);
        }
        boolean oldIdExists = FList.getInstance().isLocalDevice(did);
        boolean newIdExists = FList.getInstance().isLocalDevice(newDid);
        return oldIdExists || newIdExists;
    }

    /**
     * Saves the edited name, or the hint when it is empty, and the password to the file store and
     * FList, then returns the intent's DID. It is called by submit in edit mode and by an ok
     * password broadcast, and it needs the device loaded in onCreate.
     */
    private void updateDevice() {
        String deviceName = deviceNameInput.getText().toString();
        String password = passwordInput.getText().toString();

        if (StringUtils.isEmpty(deviceName)) {
            deviceName = deviceNameInput.getHint().toString();
        }

        Log.i(TAG, "update device info");
        device.setName(deviceName);
        device.setPassword(password);

        FileRecordHelper.updateDevice(activityContext, device);

        FList.getInstance().update(device);
        Toast.makeShort(activityContext, getString(R.string.modify_device_success));
        Intent intent = new Intent();
        intent.putExtra("DID", deviceId);
        setResult(RESULT_OK, intent);
        finish();
    }

    BroadcastReceiver modifyPwdReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("com.welteren.gcd10000.RET_MODIFY_PWD")) {
                String retModifyPwd = intent.getStringExtra("result");
                Log.e(TAG, "retModifyPwd:" + retModifyPwd);
                // An ok result saves the current form through the same path as the edit submit.
                if ("ok".equals(retModifyPwd)) {
                    updateDevice();
                }
            }
        }
    };

    /**
     * Guarded because onCreate and initViews both call it, so only the first call registers.
     */
    public void registerPwdReceiver() {
        if (receiverRegistered) {
            return;
        }
        receiverRegistered = true;
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.welteren.gcd10000.RET_MODIFY_PWD");
        registerReceiver(modifyPwdReceiver, intentFilter,
                getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
    }

    /**
     * Handles only the scanner's result code 200 for request 300. The content extra fills the ID
     * field. For 13 or more characters, a six-character slice becomes defaultName and the hint,
     * for example 123456 from ABCDEF-123456-GHIJK.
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
                    defaultName = temp;
                    deviceNameInput.setHint(defaultName);
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        if (DialogUtils.isFastClick()) {
            return;
        }
        int id = v.getId();
        if (id == R.id.iv_qr_code) {
            if (modify) {
                // In edit mode the icon shows a QR code built from the DID passed in the intent.
                Bitmap qrBitmap = QrCodeUtils.createQrCode(deviceId);
                qrDialog = DialogUtils.showImageDialog(DeviceAddLocalActivity.this, getString(R.string.qrcode), qrBitmap, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        qrDialog.dismiss();
                    }
                });
            } else {
                startScan();
            }
        } else if (id == R.id.btn_submit) {
            if (modify) {
                updateDevice();
            } else {
                saveNewDevice();
            }
        }
    }

    /**
     * Derives defaultName from the DID extra: a six-character slice as in onActivityResult, or the
     * whole ID when it has 10 or 9 characters. When lan is 0 and FList has the device, the form
     * switches to editing: the username row is hidden, the ID cannot take focus, and the name and
     * password are filled in.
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
        initTitleView();
        hideRightOperate();
        registerPwdReceiver();
        initViews();

        if (!StringUtils.isEmpty(deviceId)) {
            lanType = intent.getIntExtra("lan", 0);
            if (lanType == 0) {
                pageTitle = getString(R.string.modify_device);
                device = FList.getInstance().getDeviceVOById(deviceId);
                if (device != null) {
                    qrCodeImage.setVisibility(View.VISIBLE);
                    usernameLayout.setVisibility(View.GONE);
                    usernameLine.setVisibility(View.GONE);
                    String name = device.getName();
                    String pwd = device.getPassword();

                    deviceIdInput.setText(device.getDid());
                    deviceIdInput.setFocusable(false);
                    deviceNameInput.setText(name);
                    passwordInput.setText(pwd);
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
        // unregisterReceiver throws IllegalArgumentException for a receiver that was never
        // registered, hence the check.
        if (receiverRegistered) {
            unregisterReceiver(modifyPwdReceiver);
        }
        super.onDestroy();
    }
}
