/*
 * Lets the user enter or edit a device's ID, name, login name and password, and saves it to the
 * database and to the shared device list. onCreate reads the DID, lan and isModify extras, derives
 * a default name from the DID, and may pre-fill the form from the shared list. The submit button
 * goes to modifyDevice or addDevice depending on isModify, and both return RESULT_OK with the DID
 * and close. The QR icon shows the DID as a QR code or starts the scanner. A receiver also runs
 * modifyDevice when a modify-password broadcast reports ok.
 */
package com.velleno.vstream.activity;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welteren.core.utils.Toast;
import com.lingdian.common.tools.util.Tools;
import com.velleno.vstream.R;
import com.velleno.vstream.db.DBManager;
import com.velleno.vstream.entity.DeviceVO;
import com.velleno.vstream.global.FList;
import com.velleno.vstream.scan.CaptureActivity;
import com.velleno.vstream.utils.QRCodeUtil;
import com.velleno.vstream.utils.Utils;

/**
 * 局域网添加设备
 */
public class DeviceAddLocalActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = DeviceAddLocalActivity.class.getSimpleName();
    private ImageView iv_qr_code;

    private LinearLayout ll_device_id, ll_device_username, ll_device_password;
    private EditText et_device_id, et_device_name, et_device_username, et_device_password;
    private TextView tv_id_line, tv_username_line, tv_password_line;
    private Button btn_submit;

    private Context mcontext;

    /**
     * Set on the first regFilter call, so the second call returns early, since onCreate and
     * initView both call it. onDestroy reads it so the receiver is unregistered only after it was
     * registered.
     */
    private boolean isRegFilter = false; // 是否注册过广播
    private boolean isModify; // 是否修改设备
    private String DID;
    private String name;
    private int lan = 0; // 1：局域网内搜索 0：普通添加
    /**
     * The record being edited. onCreate looks it up in the shared list by DID, or addDevice sets
     * it to the new record. modifyDevice writes its changes through this object.
     */
    private DeviceVO deviceVO;

    private AlertDialog dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_add);
        String title = getString(R.string.add_device);
        Intent intent = getIntent();
        mcontext = this;
        DID = intent.getStringExtra("DID");
        if (!Tools.isEmpty(DID)) {
            // A DID of 13 or more characters yields six characters as the name, starting one
            // character later when hyphens are present. Example: AAAAAA-BBBBBB-CCCCC (19
            // characters) gives substring(7, 13) = BBBBBB, and AAAAAABBBBBBCCCCC (17 characters)
            // gives substring(6, 12) = BBBBBB, so both spellings get the same name.
            if (DID.length() >= 13) {
                if (DID.contains("-"))
                    name = DID.substring(7, 13);
                else
                    name = DID.substring(6, 12);
            }
            // A 9- or 10-character DID is used whole as the name. Lengths 11 and 12 match neither
            // rule and leave name null, so no hint is set.
            if (DID.length() == 10 || DID.length() == 9)
                name = DID;
        }

        isModify = intent.getBooleanExtra("isModify", false); // 是否修改，true：修改；false：添加
        initTitleView();
        hideRightOperate();
        regFilter();
        initView();
        // When lan is 0, which is also the default when the extra is absent, the title switches to
        // modify. The fields are filled only if the DID is found in the shared list. With lan=1,
        // as the LAN search screens pass, the add title and layout stay.
        if (!Tools.isEmpty(DID)) {
            lan = intent.getIntExtra("lan", 0);
            if (lan == 0) { // edit
                title = getString(R.string.modify_device);
                deviceVO = FList.getInstance().getDeviceVOById(DID);
                if (deviceVO != null) {
                    iv_qr_code.setVisibility(View.VISIBLE);
                    ll_device_username.setVisibility(View.GONE);
                    tv_username_line.setVisibility(View.GONE);
                    // This local shadows the field. The stored name goes into the text field,
                    // while the hint keeps the name derived from the DID.
                    String name = deviceVO.getName();
                    String pwd = deviceVO.getPassword();
                    et_device_id.setText(deviceVO.getDid());
                    et_device_id.setFocusable(false);
                    et_device_name.setText(name);
                    et_device_password.setText(pwd);

                }
            }
        }

        tv_page_title.setText(title);

        // The hint doubles as the fallback: modifyDevice and addDevice save the hint text when the
        // name field is left empty.
        if (!Tools.isEmpty(name))
            et_device_name.setHint(name);

        if (!Tools.isEmpty(DID)) {
            et_device_id.setText(DID);
            // getValidPwd is null-checked first because the comparison with 1 unboxes it. When it
            // is 1, focus goes to the password field; in every other case it goes to the name
            // field.
            if (deviceVO != null && deviceVO.getValidPwd() != null && deviceVO.getValidPwd() == 1) {
                et_device_password.requestFocus();
            } else {
                et_device_name.requestFocus();
            }
        }
    }

    public void regFilter() {
        if (isRegFilter)
            return;
        isRegFilter = true;
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.welteren.gcd10000.RET_MODIFY_PWD");
        // Broadcasts from other apps are kept out: from Android 13 by the not-exported flag, and
        // before it, where that flag is ignored, by a signature permission that only this app holds.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter,
                    getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
        }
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
        // Add mode saves this login name unless the user changes it, and addDevice refuses an
        // empty one. In edit mode the username row is hidden and modifyDevice never reads this
        // field.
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
        regFilter();
    }

    @Override
    public void onClick(View v) {
        // Returns early when Utils.isFastDoubleClick reports a repeated tap, so neither branch
        // below runs for that tap.
        if (Utils.isFastDoubleClick())
            return;
        switch (v.getId()) {
            case R.id.iv_qr_code:
                // In edit mode the icon shows the current DID as a QR image in a dialog that its
                // button closes. In add mode it opens the scanner, whose reply is handled in
                // onActivityResult.
                if (isModify) {
                    Bitmap bitmap = QRCodeUtil.createQRCode(DID);
                    dialog = Utils.dialog(this, getString(R.string.qrcode), bitmap, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    });
                } else {
                    getQRCode();
                }
                break;
            case R.id.btn_submit:
                if (isModify) {
                    modifyDevice();
                } else {
                    addDevice();
                }
                break;
            default:
                break;
        }
    }

    // 修改设备
    private void modifyDevice() {
        // Copies the name and password into deviceVO, writes it to the database and then to the
        // shared list, and returns RESULT_OK with the DID. The receiver also calls this when a
        // modify-password result is ok.
        String name_device = et_device_name.getText().toString();
        String password = et_device_password.getText().toString();
        if (Tools.isEmpty(name_device))
            name_device = et_device_name.getHint().toString();
        Log.i(TAG, "update device info");
        deviceVO.setName(name_device);
        deviceVO.setPassword(password);
        DBManager.updateDevice(mcontext, deviceVO);
        FList.getInstance().update(deviceVO);
        Toast.makeShort(mcontext, getString(R.string.modify_device_success));
        Intent intent = new Intent();
        intent.putExtra("DID", DID);
        DeviceAddLocalActivity.this.setResult(RESULT_OK, intent);
        DeviceAddLocalActivity.this.finish();
    }

    // 添加设备
    private void addDevice() {
        // 设备ID，设备昵称，设备登录名，设备登录密码
        String did = et_device_id.getText().toString();
        // The checks run in a fixed order: ID present, ID length, login name present, not already
        // added. The first failure shows its toast and returns without saving anything.
        String name_device = et_device_name.getText().toString();
        String username = et_device_username.getText().toString();
        String password = et_device_password.getText().toString();

        if (Tools.isEmpty(did)) {
            Toast.makeShort(this, getString(R.string.device_id_valid));
            return;
        }
        // Only 19, 17, 10 or 9 characters pass, the same lengths the LAN search accepts. For
        // example, a 12-character ID stops here with the length toast.
        if (did.length() != 19 && did.length() != 17 && did.length() != 10 && did.length() != 9) {
            Toast.makeShort(this, getString(R.string.device_id_length));
            return;
        }
        if (Tools.isEmpty(username)) {
            Toast.makeShort(this, getString(R.string.device_username_valid));
            return;
        }
        if (isExistDevice(did)) {
            Toast.makeShort(this, getString(R.string.device_exists, ""));
            return;
        }

        if (Tools.isEmpty(name_device))
            name_device = et_device_name.getHint().toString();

        // The data type follows the ID length. 9- and 10-character IDs take the second type, and
        // 17- and 19-character IDs keep the first.
        String dataType = "cayvis";
        if (did.length() == 10 || did.length() == 9) {
            dataType = "wifikit";
        }
        Log.i(TAG, "add device info");
        DeviceVO device = new DeviceVO();
        device.setUserId("-1");
        device.setDid(did);
        device.setName(name_device);
        device.setUsername(username);
        device.setPassword(password);
        device.setDataType(dataType);
        deviceVO = device;
        DBManager.addDevice(mcontext, device);
        FList.getInstance().insert(device);

        Toast.makeShort(mcontext, getString(R.string.add_device_success));

        Intent intent = new Intent();
        intent.putExtra("DID", did);
        DeviceAddLocalActivity.this.setResult(RESULT_OK, intent);
        DeviceAddLocalActivity.this.finish();
    }

    /**
     * Looks the ID up in the shared list in both spellings. A hyphenated ID is also checked with
     * its hyphens removed, and an unhyphenated ID of 12 or more characters is also checked with
     * hyphens inserted after the 6th and 12th characters. Example: AAAAAABBBBBBCCCCC is checked as
     * itself and as AAAAAA-BBBBBB-CCCCC. Shorter IDs are checked as they are.
     */
    private boolean isExistDevice(String id) {
        String did = "";
        if (id.contains("-")) {
            String[] idSplit = id.split("-");
            for (String str : idSplit) {
                did += str;
            }
        } else if (id.length() >= 12) {
            String lead = id.substring(0, 6);
            String middle = id.substring(6, 12);
            String behind = id.substring(12);
            did = lead + "-" + middle + "-" + behind;
        } else {
            // 短ID没有带横线的写法
            did = id;
        }
        boolean is_exist;
        is_exist = FList.getInstance().isLocalDevice(id);
        boolean is_exist2;
        is_exist2 = FList.getInstance().isLocalDevice(did);
        is_exist = is_exist || is_exist2;

        return is_exist;
    }

    private void getQRCode() {
        Intent intent = new Intent(this, CaptureActivity.class);
        startActivityForResult(intent, 300);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a reply with result code 200 to request 300 fills the ID field; any other return
        // leaves the form unchanged.
        if (200 == resultCode && 300 == requestCode) {
            if (et_device_id != null) {
                String did = data.getStringExtra("content");
                et_device_id.setText(did);
                // Applies the naming rule from onCreate to IDs of 13 or more characters and
                // updates the hint. A scanned 9- or 10-character ID leaves the previous hint in
                // place.
                if (!Tools.isEmpty(did) && did.length() >= 13) {
                    if (did.contains("-"))
                        name = did.substring(7, 13);
                    else
                        name = did.substring(6, 12);
                    et_device_name.setHint(name);
                }
            }
        }
    }

    BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("com.welteren.gcd10000.RET_MODIFY_PWD")) {
                String result = intent.getStringExtra("result");
                Log.e(TAG, "retModifyPwd:" + result);
                // Any result other than ok is only logged. An ok result saves through
                // modifyDevice, which also closes the screen.
                if ("ok".equals(result)) {
                    modifyDevice();
                }
            }
        }
    };

    @Override
    protected void onDestroy() {
        //取消注册广播
        if (isRegFilter)
            unregisterReceiver(receiver);
        super.onDestroy();
    }
}
