/*
 * Changes the password of one device. submitPwdChange checks the old, new and confirmation inputs,
 * shows a progress dialog and asks DevicesManage to change the password. The device's answer
 * arrives as a RET_MODIFY_PWD broadcast handled by resultReceiver. On "ok", local mode (the
 * "isLocal" preference) saves the new password in FList and on file, then opens the live view.
 * Otherwise updateRemotePwd posts the change to a web API and opens the live view only on a
 * success reply. waitingForResult ties the dialog to the pending request, and the receiver
 * registered in initData is unregistered in onDestroy.
 */
package com.welteren.cay.activity;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import lib.app.core.config.AppConfig;
import lib.app.core.net.HttpUtil;
import lib.util.text.common.base.StringUtils;

import com.welteren.cay.data.FileRecordHelper;
import com.welteren.cay.entity.DeviceVO;
import com.welteren.cay.utils.DialogUtils;
import com.welteren.cay.global.FList;
import com.welteren.cay.widget.MyPassView;
import com.welteren.core.utils.Toast;
import com.welteren.gcd10000.core.global.DevicesManage;
import com.velleno.vstream.R;

import org.json.JSONObject;

/**
 * Simple设备修改密码界面
 *
 */
public class DeviceSimplePwdActivity extends BaseActivity implements View.OnClickListener {

    /**
     * From the "DID" extra. It is shown in didText, used to look the device up in FList, and sent
     * both to the device and in the API body.
     */
    private String did;

    // 设备ID显示
    private TextView didText;

    // 输入旧密码
    private EditText oldPwdEdit;

    // 输入新密码
    private EditText newPwdEdit;

    // 输入新密码确认
    private EditText confirmPwdEdit;

    // 密码安全强度new
    private MyPassView newPassView;

    // 密码安全强度confirm
    private MyPassView confirmPassView;

    // 安全设置提交按钮
    private Button submitButton;

    private Context context;

    // 注册接收设备返回的广播接收者
    BroadcastReceiver resultReceiver;
    /**
     * Set when registerResultReceiver runs. onDestroy unregisters only when it is true, because
     * unregisterReceiver throws IllegalArgumentException for a receiver that was never registered.
     */
    private boolean receiverRegistered = false;

    /**
     * Created in submitPwdChange and dismissed by the first reply that arrives while
     * waitingForResult is true.
     */
    private ProgressDialog progressDialog;

    /**
     * 是否在等待接收修改密码的反馈
     */
    private boolean waitingForResult = false;

    /**
     * From the "isLocal" preference, default false. After the device accepts the change, it
     * decides between saving the password locally and calling the web API.
     */
    private boolean isLocal;
    /**
     * 设备
     */
    private DeviceVO dvo;
    /**
     * Default shared preferences; they supply "isLocal" and "account".
     */
    private SharedPreferences preferences;

    /**
     * 新密码
     */
    private String newPwd;
    public DeviceSimplePwdActivity() {
        super();
        // The receiver is built in the constructor, so it already exists when initData registers
        // it.
        resultReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A broadcast that arrives with no pending request leaves the dialog untouched;
                // progressDialog is still null before the first submit.
                if (waitingForResult) {
                    waitingForResult = false;
                    progressDialog.dismiss();
                }
                // "pwd" means the old password was wrong and "failed" is a general failure. "usr"
                // is ignored on purpose, and any other value shows nothing.
                if ("com.welteren.gcd10000.RET_MODIFY_PWD".equals(intent.getAction())) {
                    String result = intent.getStringExtra("result");
                    if ("pwd".equals(result)) {
                        Toast.makeShort(DeviceSimplePwdActivity.this.context, getString(R.string.old_pwd_error));
                    } else if ("usr".equals(result)) {
                        // 用户名错误时不提示
                    } else if ("failed".equals(result)) {
                        Toast.makeShort(DeviceSimplePwdActivity.this.context, getString(R.string.modify_device_pwd_failed));
                    } else if ("ok".equals(result)) {
                        if (isLocal) {
                            DeviceVO dvo = FList.getInstance().getDeviceVOById(did);
                            dvo.setPassword(newPwd);
                            FList.getInstance().update(dvo);
                            FileRecordHelper.saveDevice(DeviceSimplePwdActivity.this.context, dvo);
                            Toast.makeShort(DeviceSimplePwdActivity.this.context, getString(R.string.modify_device_pwd_success));
                            gotoLiveView();
                            finish();
                        } else {
                            // waitingForResult was already cleared above, so the HTTP handler
                            // skips its own dismiss step for this request.
                            updateRemotePwd();
                        }
                    }
                }
            }
        };
    }

    /**
     * 提交新密码
     */
    private void submitPwdChange() {
        String oldPwd = oldPwdEdit.getText().toString();
        newPwd = newPwdEdit.getText().toString();
        String confirmPwd = confirmPwdEdit.getText().toString();
        // Rejects only when both fields are empty. For example, old "abc" with an empty new
        // password goes on to the format check.
        if (StringUtils.isEmpty(oldPwd) && StringUtils.isEmpty(newPwd)) {
            Toast.makeShort(this.context, getString(R.string.new_is_null));
            return;
        }
        // 密码复杂度检查
        if (DialogUtils.isPwdFormatInvalid(newPwd)) {
            Toast.makeShort(this.context, R.string.pwd_format);
            return;
        }
        // 新密码和确认密码必须一致
        if (!StringUtils.isEmpty(newPwd)) {
            if (!newPwd.equals(confirmPwd)) {
                Toast.makeShort(this.context, getString(R.string.pwd_inconsistence));
                return;
            }
        }
        if (oldPwd.equals(newPwd)) {
            Toast.makeShort(this.context, getString(R.string.input_old_new_pwd));
            return;
        }
        // Set before the request so that the receiver or HTTP handler dismisses this dialog.
        waitingForResult = true;
        progressDialog = DialogUtils.showProgressDialog(context, getString(R.string.loading));

        // Needs dvo, which onCreate looked up by did, to be non-null for the username.
        DevicesManage.getInstance().modifyPwd(did, dvo.getUsername(), oldPwd, confirmPwd);
    }

    /**
     * 跳转到视频界面
     */
    private void gotoLiveView() {
        // Reuses the launching Intent with its "DID" and other extras and only changes its target,
        // so LiveViewActivity gets the same extras.
        Intent data = this.getIntent();
        data.getIntExtra("devType", -1);
        data.setClass(context, LiveViewActivity.class);
        startActivityForResult(data, 2);
    }

    protected void initViews() {
        hideRightOperate();
        tv_page_title.setText(getString(R.string.device_simple_pwd_title));
        didText = (TextView) findViewById(R.id.tv_dsp_did);
        oldPwdEdit = (EditText) findViewById(R.id.et_old_pwd);
        newPwdEdit = (EditText) findViewById(R.id.et_new_pwd);
        confirmPwdEdit = (EditText) findViewById(R.id.et_enter_new_pwd);

        // Gives the three fields the default typeface for their text and hints.
        oldPwdEdit.setTypeface(Typeface.DEFAULT);
        newPwdEdit.setTypeface(Typeface.DEFAULT);
        confirmPwdEdit.setTypeface(Typeface.DEFAULT);
        newPwdEdit.setHint(getString(R.string.pwd_format));
        confirmPwdEdit.setHint(getString(R.string.pwd_format));

        newPassView = (MyPassView) findViewById(R.id.mpv_level);
        newPassView.setEditextListener(newPwdEdit);
        confirmPassView = (MyPassView) findViewById(R.id.mpv_level_enter);
        confirmPassView.setEditextListener(confirmPwdEdit);

        submitButton = (Button) findViewById(R.id.btn_security_submit);
        submitButton.setOnClickListener(this);
    }

    @SuppressLint("HandlerLeak")
    public void updateRemotePwd() {
        StringBuffer apiUrl = new StringBuffer();
        apiUrl.append("https://www.cloud-service.example/tool/webapi/private/index.php/updatecam/");
        // An empty account is sent when none is stored.
        String account = preferences.getString("account", "");
        JSONObject json = new JSONObject();
        DeviceVO vo = FList.getInstance().getDeviceVOById(this.did);
        vo.setPassword(newPwd);
        FList.getInstance().update(vo);
        try {
            json.accumulate("id", vo.getId());
            json.accumulate("sn", AppConfig.sn);
            json.accumulate("account", account);
            json.accumulate("did", did);
            json.accumulate("username", vo.getUsername());
            json.accumulate("pwd", newPwd);
            json.accumulate("alias", vo.getName());
        } catch (Exception e) {
        }

        // Created without a Looper, so it handles replies on the thread that calls
        // updateRemotePwd; here that is the broadcast receiver's main thread.
        Handler handler = new Handler() {

            @Override
            public void handleMessage(Message msg) {
                if (waitingForResult) {
                    waitingForResult = false;
                    progressDialog.dismiss();
                }
                // 请求失败
                if (msg.what == -1) {
                    Toast.makeShort(context, getString(R.string.server_data_exception));
                    return;
                }
                // 请求成功
                String jsonData = msg.obj.toString();
                try {
                    JSONObject json = new JSONObject(jsonData);
                    String code = json.getString("code");
                    String data = json.getString("data");
                    // Success needs both "code" "0" and "data" "1". Example:
                    // {"code":"0","data":"0"} falls through to server_data_exception, and so do a
                    // missing key or non-JSON text, through the catch.
                    if ("0".equals(code)) {
                        if ("1".equals(data)) {
                            Toast.makeShort(context, getString(R.string.modify_device_pwd_success));
                            gotoLiveView();
                            finish();
                            return;
                        }
                    }
                    Toast.makeShort(context, getString(R.string.server_data_exception));
                } catch (Exception ex) {
                    Toast.makeShort(context, getString(R.string.server_data_exception));
                }

            }
        };

        String params = json.toString();
        HttpUtil.sendRequest(handler, apiUrl.toString(), 2, params);
    }

    /**
     * 注册广播接收者,以实现与设备修改密码接口交互
     */
    public void registerResultReceiver() {
        this.receiverRegistered = true;
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.welteren.gcd10000.RET_MODIFY_PWD");
        // Because of the permission argument, only senders holding this package's
        // DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION can deliver to the receiver.
        registerReceiver(this.resultReceiver, filter,
                getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
    }

    protected void initData() {
        this.registerResultReceiver();
        didText.setText(did);
    }

    @Override
    public void onClick(View v) {
        if (DialogUtils.isFastClick()) {
            return;
        }
        int id = v.getId();
        if (id == R.id.btn_security_submit) {
            submitPwdChange();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // context, did, preferences, isLocal and dvo are set before the views are built. initData
        // runs after initViews because it fills didText.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_simple_pwd);
        context = this;
        did = this.getIntent().getStringExtra("DID");
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        isLocal = preferences.getBoolean("isLocal", false);
        dvo = FList.getInstance().getDeviceVOById(did);
        initTitleView();
        initViews();
        initData();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (this.receiverRegistered) {
            this.unregisterReceiver(resultReceiver);
        }
    }
}
