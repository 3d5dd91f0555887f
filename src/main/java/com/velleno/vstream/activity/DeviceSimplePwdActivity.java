/*
 * Changes a device password in two stages. First, submit validates the three input fields and asks
 * DevicesManage to change the password on the device. A broadcast receiver registered in setUpView
 * then waits for the "RET_MODIFY_PWD" reply. On an "ok" reply with the "isLocal" preference true,
 * the new password is written to FList and the database at once; otherwise modifyPwd first posts
 * it to a web API and waits for that reply as well. Each success path shows a toast, opens
 * LiveViewActivity with the incoming intent and finishes. The newPwd field set by submit carries
 * the password between these steps.
 */
package com.velleno.vstream.activity;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.welteren.core.utils.Toast;
import com.welteren.erp.constants.ErpConstants;
import com.welteren.erp.operate.HttpOperate;
import com.welteren.gcd10000.core.global.DevicesManage;
import com.lingdian.common.tools.util.Tools;
import com.velleno.vstream.R;
import com.velleno.vstream.db.DBManager;
import com.velleno.vstream.entity.DeviceVO;
import com.velleno.vstream.global.FList;
import com.velleno.vstream.utils.Utils;
import com.velleno.vstream.widget.MyPassView;

import org.json.JSONObject;

public class DeviceSimplePwdActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Default shared preferences. They supply "isLocal" once in onCreate and the "account" name
     * each time modifyPwd runs.
     */
    private SharedPreferences session;

    private Context mcontext;
    private EditText et_old_pwd;
    private EditText et_new_pwd;
    private EditText et_enter_new_pwd;
    private MyPassView mpv_level;
    private MyPassView mpv_level_enter;

    private TextView tv_dsp_did;
    private Button btn_submit;

    private String DID;
    /**
     * Set in submit and read after the device replies, by the receiver and modifyPwd. It always
     * holds the value from the most recent submit.
     */
    private String newPwd;
    /**
     * Looked up once in onCreate for the username sent to the device. The receiver and modifyPwd
     * look the device up again instead of using this copy.
     */
    private DeviceVO deviceVO;
    //是否添加广播
    private boolean isRegFilter = false;
    /**
     * Set when submit creates pd and cleared by the first reply, so pd.dismiss runs at most once
     * per submit.
     */
    private boolean progressShow = false;
    private ProgressDialog pd;
    private boolean isLocal;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_simple_pwd);
        mcontext = this;

        DID = this.getIntent().getStringExtra("DID");
        session = PreferenceManager.getDefaultSharedPreferences(this);
        isLocal = session.getBoolean("isLocal", false);
        deviceVO = FList.getInstance().getDeviceVOById(DID);
        initTitleView();
        initView();
        setUpView();
    }


    protected void initView() {
        hideRightOperate();
        tv_page_title.setText(getString(R.string.device_simple_pwd_title));

        tv_dsp_did = (TextView) findViewById(R.id.tv_dsp_did);
        et_old_pwd = (EditText) findViewById(R.id.et_old_pwd);
        et_new_pwd = (EditText) findViewById(R.id.et_new_pwd);
        et_enter_new_pwd = (EditText) findViewById(R.id.et_enter_new_pwd);

        et_old_pwd.setTypeface(Typeface.DEFAULT);
        et_new_pwd.setTypeface(Typeface.DEFAULT);
        et_enter_new_pwd.setTypeface(Typeface.DEFAULT);

        et_new_pwd.setHint(getString(R.string.pwd_format));
        et_enter_new_pwd.setHint(getString(R.string.pwd_format));

        mpv_level = (MyPassView) findViewById(R.id.mpv_level);
        mpv_level.setEditextListener(et_new_pwd);
        mpv_level_enter = (MyPassView) findViewById(R.id.mpv_level_enter);
        mpv_level_enter.setEditextListener(et_enter_new_pwd);

        btn_submit = (Button) this.findViewById(R.id.btn_security_submit);
        btn_submit.setOnClickListener(this);
    }


    protected void setUpView() {
        regFilter();
        tv_dsp_did.setText(DID);

    }


    /**
     * From Android 13 on, the receiver is registered as not exported. On earlier versions, only
     * senders holding the package's DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION can reach it.
     * isRegFilter tells onDestroy to unregister.
     */
    public void regFilter() {
        isRegFilter = true;
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.welteren.gcd10000.RET_MODIFY_PWD");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter,
                    getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
        }
    }

    /**
     * Reuses the intent that started this screen, so LiveViewActivity receives the same extras,
     * including "DID". Request code 2 marks the result.
     */
    private void toDevice() {
        Intent intent = getIntent();
        intent.getIntExtra("devType", -1);
        intent.setClass(mcontext, LiveViewActivity.class);
        this.startActivityForResult(intent, 2);
    }

    BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Any reply ends the wait, whatever its result, so the dialog closes before the result
            // is examined.
            if (progressShow) {
                progressShow = false;
                pd.dismiss();
            }
            if ("com.welteren.gcd10000.RET_MODIFY_PWD".equals(intent.getAction())) {
                String result = intent.getStringExtra("result");
                // "pwd" means the device rejected the old password. "usr" is accepted silently,
                // with no message.
                if ("pwd".equals(result)) {
                    Toast.makeShort(mcontext, getString(R.string.old_pwd_error));
                } else if ("usr".equals(result)) {
                } else if ("failed".equals(result)) {//失败
                    Toast.makeShort(mcontext, getString(R.string.modify_device_pwd_failed));
                } else if ("ok".equals(result)) {//成功
                    // Only this path calls DBManager.updateDevice. The other path updates just
                    // FList, inside modifyPwd, before contacting the server.
                    if (isLocal) {
                        DeviceVO deviceVO = FList.getInstance().getDeviceVOById(DID);
                        deviceVO.setPassword(newPwd);
                        FList.getInstance().update(deviceVO);
                        DBManager.updateDevice(mcontext, deviceVO);
                        Toast.makeShort(mcontext, getString(R.string.modify_device_pwd_success));
                        toDevice();
                        finish();
                    } else {
                        modifyPwd();
                    }
                }
            }
        }
    };


    /**
     * Runs after the device has accepted the new password. It updates the in-memory device entry
     * first, then POSTs a JSON body with id, app key as "sn", account, did, username, pwd and
     * alias.
     */
    public void modifyPwd() {
        StringBuffer httpStr = new StringBuffer();
        httpStr.append("https://cloud.vendor.example/tool/webapi/private/index.php/updatecam/");
        String userName = session.getString("account", "");
        JSONObject jsObjcet = new JSONObject();
        DeviceVO deviceVO = FList.getInstance().getDeviceVOById(DID);
        deviceVO.setPassword(newPwd);
        FList.getInstance().update(deviceVO);
        // accumulate acts like put for these fresh keys. A JSON error is swallowed, leaving the
        // body with whatever keys were added before it.
        try {
            jsObjcet.accumulate("id", deviceVO.getId());
            jsObjcet.accumulate("sn", ErpConstants.WELTEREN_APPKEY);
            jsObjcet.accumulate("account", userName);
            jsObjcet.accumulate("did", DID);
            jsObjcet.accumulate("username", deviceVO.getUsername());
            jsObjcet.accumulate("pwd", newPwd);
            jsObjcet.accumulate("alias", deviceVO.getName());
        } catch (Exception e) {
        }
        HttpOperate.request(new Handler() {
                                @Override
                                public void handleMessage(Message msg) {
                                    if (progressShow) {
                                        progressShow = false;
                                        pd.dismiss();
                                    }
                                    // NETWORK_FAILED carries no reply body, so the handler returns
                                    // before msg.obj is read.
                                    if (msg.what == HttpOperate.NETWORK_FAILED) {
                                        Toast.makeShort(mcontext, getString(R.string.server_data_exception));
                                        return;
                                    }
                                    String str = msg.obj.toString();
                                    try {
                                        JSONObject object = new JSONObject(str);
                                        String code = object.getString("code");
                                        String result = object.getString("data");
                                        // Success requires both code "0" and data "1". Any other
                                        // reply, or an unparsable one, closes nothing and shows an
                                        // error message.
                                        if ("0".equals(code) && "1".equals(result)) {
                                            Toast.makeShort(mcontext, getString(R.string.modify_device_pwd_success));
                                            toDevice();
                                            DeviceSimplePwdActivity.this.finish();
                                        } else {
                                            Toast.makeShort(mcontext, getString(R.string.server_data_exception));
                                        }
                                    } catch (Exception e) {
                                        Toast.makeShort(mcontext, getString(R.string.server_data_exception));
                                    }
                                }
                            }, httpStr.toString(), HttpOperate.METHOD_POST,
                jsObjcet.toString());

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregistering a receiver that was never registered throws, which is why the flag is
        // checked.
        if (isRegFilter) {
            unregisterReceiver(receiver);
        }
    }

    @Override
    public void onClick(View v) {
        // A tap that Utils.isFastDoubleClick flags is ignored, so one press cannot send two
        // password requests.
        if (Utils.isFastDoubleClick()) {
            return;
        }
        if (v.getId() == R.id.btn_security_submit) {
            submit();
        }
    }

    /**
     * Checks run in order and stop at the first failure. The first check rejects only when old and
     * new are both empty, so an empty new password alone moves on to Utils.isWeakPassword.
     */
    private void submit() {
        String oldPwd = et_old_pwd.getText().toString();
        String newPwdConfirm;
        newPwd = et_new_pwd.getText().toString();

        newPwdConfirm = et_enter_new_pwd.getText().toString();

        if (Tools.isEmpty(oldPwd) && Tools.isEmpty(newPwd)) {
            Toast.makeShort(mcontext, getString(R.string.new_is_null));
        } else if (Utils.isWeakPassword(newPwd)) {
            Toast.makeShort(mcontext, R.string.pwd_format);
        } else if (!Tools.isEmpty(newPwd) && !newPwd.equals(newPwdConfirm)) {
            Toast.makeShort(mcontext, getString(R.string.pwd_inconsistence));
        } else if (oldPwd.equals(newPwd)) {
            Toast.makeShort(mcontext, getString(R.string.input_old_new_pwd));
        } else {
            // The confirm value is what gets sent. It equals newPwd whenever newPwd is non-empty,
            // because the mismatch check has already passed.
            progressShow = true;
            pd = Utils.loading(mcontext, getString(R.string.loading));
            DevicesManage.getInstance().modifyPwd(
                    DID, deviceVO.getUsername(), oldPwd, newPwdConfirm);
        }
    }

}
