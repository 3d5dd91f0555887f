/*
 * A settings screen that changes a device's password. It checks the three password fields, then
 * sends the change to the device through DevicesManage and waits for a result broadcast. When the
 * result is "ok", local mode saves the new password to the in-memory device list and the database
 * and closes the activity. Otherwise modifyPwd posts the new password to a web endpoint and reads
 * the JSON reply. newPwd is set in submit and read later by the receiver and modifyPwd; the
 * progressShow flag and pd dialog are shared by every callback that may close the loading dialog.
 */
package com.velleno.vstream.fragment.device;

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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.welteren.core.utils.Toast;
import com.welteren.erp.operate.HttpOperate;
import com.welteren.gcd10000.core.global.DevicesManage;
import com.lingdian.common.tools.util.Tools;
import com.velleno.vstream.R;
import com.velleno.vstream.db.DBManager;
import com.velleno.vstream.entity.DeviceVO;
import com.velleno.vstream.fragment.BaseFragment;
import com.velleno.vstream.global.FList;
import com.velleno.vstream.utils.Utils;
import com.velleno.vstream.widget.MyPassView;

import org.json.JSONObject;

public class SecuritySetFragment extends BaseFragment implements View.OnClickListener {
    private Context mcontext;

    private EditText et_old_pwd;
    private EditText et_new_pwd;
    private EditText et_enter_new_pwd;
    private MyPassView mpv_level;
    private MyPassView mpv_level_enter;
    private Button btn_submit;

    private SharedPreferences session;
    /**
     * Decides what happens after the device reports success: local storage and exit when true,
     * server sync when false.
     */
    private boolean isLocal;
    /**
     * Captured when submit runs and read by later callbacks, so they use the value typed at submit
     * time, not the current field text.
     */
    private String newPwd;
    private String DID;
    private DeviceVO deviceVO;
    private ProgressDialog pd;
    /**
     * Set only by regFilter, so onDestroy unregisters only a receiver that was registered;
     * unregisterReceiver throws IllegalArgumentException for a receiver it does not know.
     */
    private boolean isRegFilter = false;
    /**
     * Is true while pd is showing; each callback checks and clears it before dismissing, so one
     * dialog is dismissed only once.
     */
    private boolean progressShow = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_set_security, container, false);
    }

    @Override
    protected void initView() {
        mcontext = getActivity();
        session = PreferenceManager.getDefaultSharedPreferences(mcontext);
        hideRightOperate();
        tv_page_title.setText(getString(R.string.set_security));
        et_old_pwd = (EditText) getView().findViewById(R.id.et_old_pwd);
        et_new_pwd = (EditText) getView().findViewById(R.id.et_new_pwd);
        et_enter_new_pwd = (EditText) getView().findViewById(R.id.et_enter_new_pwd);
        et_old_pwd.setTypeface(Typeface.DEFAULT);
        et_new_pwd.setTypeface(Typeface.DEFAULT);
        et_enter_new_pwd.setTypeface(Typeface.DEFAULT);
        mpv_level = (MyPassView) getView().findViewById(R.id.mpv_level);
        mpv_level.setEditextListener(et_new_pwd);
        mpv_level_enter = (MyPassView) getView().findViewById(R.id.mpv_level_enter);
        mpv_level_enter.setEditextListener(et_enter_new_pwd);
        btn_submit = (Button) getView().findViewById(R.id.btn_security_submit);
        btn_submit.setOnClickListener(this);
        // Read once here, so a later change to the preference is not seen until the view is built
        // again.
        isLocal = session.getBoolean("isLocal", false);
    }

    @Override
    protected void setUpView() {
        regFilter();
        // The argument key must be "DID"; the device found here supplies the username that submit
        // passes to the device call.
        DID = getArguments().getString("DID");
        deviceVO = FList.getInstance().getDeviceVOById(DID);
    }

    public void regFilter() {
        isRegFilter = true;
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.welteren.gcd10000.RET_MODIFY_PWD");
        // Broadcasts from other apps are kept out: from Android 13 by the not-exported flag, and
        // before it, where that flag is ignored, by a signature permission that only this app holds.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            getActivity().registerReceiver(receiverCallback, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            getActivity().registerReceiver(receiverCallback, filter,
                    getActivity().getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
        }
    }

    /**
     * The in-memory device entry gets the new password before the request is sent, so it keeps
     * that value even if the server call fails.
     */
    public void modifyPwd() {
        StringBuffer sb = new StringBuffer();
        sb.append("https://www.cloud.vendor.example/tool/webapi/private/index.php/updatecam/");
        String account = session.getString("account", "");
        JSONObject depar = new JSONObject();
        DeviceVO deviceVO = FList.getInstance().getDeviceVOById(DID);
        deviceVO.setPassword(newPwd);
        FList.getInstance().update(deviceVO);
        // Any exception from put is caught and ignored, and the request is still sent with
        // whatever keys were added.
        try {
            depar.put("param_id", "0x11");
            depar.put("value", newPwd);
            depar.put("cam_uid", DID);
        } catch (Exception e) {

        }
        // The no-argument Handler is bound to the calling thread's looper; modifyPwd is called
        // from onReceive, which runs on the main thread, so handleMessage can update views.
        HttpOperate.request(new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // The dialog is dismissed before the outcome is checked, so it closes on failure
                // as well as success.
                if (progressShow) {
                    progressShow = false;
                    pd.dismiss();
                }
                // On a network failure this returns before msg.obj is read.
                if (msg.what == HttpOperate.NETWORK_FAILED) {
                    Toast.makeShort(mcontext, getString(R.string.server_data_exception));
                    return;
                }
                String result = msg.obj.toString();
                JSONObject json = null;
                try {
                    json = new JSONObject(result);
                    String exit_code = json.optString("exit_code");
                    // Only exit_code "0" clears the inputs; any other code or an unparsable body
                    // leaves them as typed and shows an error message.
                    if ("0".equals(exit_code)) {
                        Toast.makeShort(mcontext, getString(R.string.modify_device_pwd_success));
                        et_old_pwd.setText("");
                        et_new_pwd.setText("");
                        et_enter_new_pwd.setText("");
                    } else {
                        Toast.makeShort(mcontext, getString(R.string.server_data_exception));
                    }
                } catch (Exception e) {
                    Toast.makeShort(mcontext, getString(R.string.server_data_exception));
                }
            }
        }, sb.toString(), HttpOperate.METHOD_POST, depar.toString());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (isRegFilter) {
            getActivity().unregisterReceiver(receiverCallback);
        }
    }

    @Override
    public void onClick(View v) {
        //防止双击
        if (Utils.isFastDoubleClick())
            return;
        int id = v.getId();
        if (id == R.id.btn_security_submit) {
            submit();
        }
    }

    /**
     * Checks run in this order and stop at the first failure: empty new password, weak password,
     * mismatched confirmation, then new equal to old. For example, old "x" with new and
     * confirmation both "x" passes the first three checks if "x" is not weak, and stops at the
     * fourth.
     */
    private void submit() {
        String oldPwd = et_old_pwd.getText().toString();
        newPwd = et_new_pwd.getText().toString();
        String enterNewPwd = et_enter_new_pwd.getText().toString();
        if (Tools.isEmpty(newPwd)) {
            Toast.makeShort(mcontext, getString(R.string.new_is_null));
            return;
        }
        if (Utils.isWeakPassword(newPwd)) {//密码规则：不能是弱密码
            Toast.makeShort(mcontext, R.string.pwd_format_explain);
            return;
        }
        // equals compares raw text, so a confirmation that differs only in case or trailing spaces
        // is rejected.
        if (!Tools.isEmpty(newPwd) && !newPwd.equals(enterNewPwd)) {
            Toast.makeShort(mcontext, getString(R.string.pwd_inconsistence));
            return;
        }
        if (oldPwd.equals(newPwd)) {
            Toast.makeShort(mcontext, getString(R.string.input_old_new_pwd));
            return;
        }
        // The flag is set before the dialog is created; the result arrives later as a broadcast,
        // not as a return value.
        progressShow = true;
        pd = Utils.loading(mcontext, getString(R.string.loading));
        // enterNewPwd is passed here; the earlier check has already made it equal to newPwd.
        DevicesManage.getInstance().modifyPwd(DID, deviceVO.getUsername(), oldPwd, enterNewPwd);
    }

    BroadcastReceiver receiverCallback = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The dialog is dismissed for every broadcast delivered here, before the action is
            // checked.
            if (progressShow) {
                progressShow = false;
                pd.dismiss();
            }
            if ("com.welteren.gcd10000.RET_MODIFY_PWD".equals(intent.getAction())) {
                String result = intent.getStringExtra("result");
                // The result strings handled are "pwd", "usr", "failed" and "ok"; "usr" and any
                // other value show no message, though the dialog has already been dismissed.
                if ("pwd".equals(result)) {// 原密码错误
                    Toast.makeShort(mcontext, getString(R.string.old_pwd_error));
                } else if ("usr".equals(result)) {// 用户名错误

                } else if ("failed".equals(result)) {
                    Toast.makeShort(mcontext, getString(R.string.modify_device_pwd_failed));
                } else if ("ok".equals(result)) {
                    // The local branch updates both the in-memory list and the database, clears
                    // the fields, and finishes the host activity.
                    if (isLocal) {
                        DeviceVO deviceVO = FList.getInstance().getDeviceVOById(DID);
                        deviceVO.setPassword(newPwd);
                        FList.getInstance().update(deviceVO);
                        DBManager.updateDevice(mcontext, deviceVO);
                        Toast.makeShort(mcontext, getString(R.string.modify_device_pwd_success));
                        et_old_pwd.setText("");
                        et_new_pwd.setText("");
                        et_enter_new_pwd.setText("");
                        getActivity().finish();
                    } else {
                        // The dialog is shown again for the server step; modifyPwd's handler
                        // dismisses it when the reply arrives.
                        progressShow = true;
                        pd = Utils.loading(mcontext, getString(R.string.loading));
                        modifyPwd();// 同步修改服务器上的密码
                    }
                }
            }
        }
    };
}
