/*
 * Completes a phone-based account flow. The starting Intent supplies a country code, a phone
 * number and an optional auth value, and auth selects the mode. Without auth, the screen shows a
 * code field with a countdown and lets the user request a new code once the countdown reaches
 * zero. It then submits the phone, password and code. With auth, the code views are hidden and
 * only the auth value and the new password are sent. Replies come back to registerHandler or
 * verifyHandler, which turn the result code from DataUtils.alert into toasts. A successful
 * registration stores the phone and opens LoginActivity, and onDestroy cancels the timer.
 */
package com.velleno.vstream.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welteren.core.utils.Toast;
import com.welteren.erp.constants.ErpConstants;
import com.welteren.erp.operate.HttpOperate;
import com.lingdian.common.tools.util.Tools;
import com.velleno.vstream.R;
import com.velleno.vstream.utils.DataUtils;
import com.velleno.vstream.utils.Utils;
import com.velleno.vstream.widget.MyPassView;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class PhoneVerifyActivity extends BaseActivity implements View.OnClickListener {

    private Button btn_register, btn_verify_code;
    private EditText et_pwd, et_confirm_pwd, et_verify_code;
    private TextView tv_phone, tv_verify_info;
    private LinearLayout ll_verify_code;
    private String countryCode, phone, auth;
    private SharedPreferences session;
    private Context mContext;

    // 弹出加载框
    private ProgressDialog pd;
    /**
     * Set to true before each registration dialog is shown and cleared when registerHandler first
     * dismisses it.
     */
    private boolean progressShow = true;
    private MyPassView mpv_level;
    private MyPassView mpv_level_enter;

    private Handler registerHandler;
    private Handler verifyHandler;
    private Handler timerHandler;
    private Timer mtimer;

    /**
     * Seconds left before another code may be requested. It starts at 180, timerHandler counts it
     * down, and a successful code request resets it to 180. repeatVerify does nothing while it is
     * above zero.
     */
    private int verifyTimerOut = 180;

    private static final String TAG = PhoneVerifyActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register_phone_verify);
        mContext = this;
        session = PreferenceManager.getDefaultSharedPreferences(this);
        Intent intent = getIntent();
        countryCode = intent.getStringExtra("countryCode");
        phone = intent.getStringExtra("phone");
        auth = intent.getStringExtra("auth");
        initTitleView();
        initView();
        // initHandler must run before setUpView, because the TimerTask scheduled there has zero
        // delay and posts to timerHandler right away.
        initHandler();
        setUpView();
    }

    private void initHandler() {
        // A Handler built with no arguments in onCreate is bound to the main looper, so
        // handleMessage can update views and start activities.
        registerHandler = new Handler() {
            public void handleMessage(android.os.Message msg) {
                if (progressShow) {
                    progressShow = false;
                    pd.dismiss();
                }
                String resultCode = DataUtils.alert(mContext, msg);
                // Codes 2 to 5 each map to one message, and "1" means success. Any other code gets
                // no toast from this handler.
                if ("2".equals(resultCode)) {
                    // 手机号格式错误
                    Toast.makeShort(mContext, getString(R.string.phone_format_error));
                } else if ("3".equals(resultCode)) {
                    // 手机号已注册
                    Toast.makeShort(mContext, getString(R.string.phone_exist));
                } else if ("4".equals(resultCode)) {
                    // 手机号已使用
                    Toast.makeShort(mContext, getString(R.string.phone_number_used));
                } else if ("5".equals(resultCode)) {
                    // 验证码错误
                    Toast.makeShort(mContext, getString(R.string.vfcode_error));
                } else if ("1".equals(resultCode)) {// 说明数据操作成功
                    // The same success branch serves both modes. Without auth it shows the
                    // registration text, and with auth it shows the password-changed text.
                    int msgId = Tools.isEmpty(auth) ? R.string.registersuccess : R.string.modify_pwd_success;
                    Toast.makeShort(mContext, getString(msgId));
                    // Both keys get the phone before LoginActivity opens.
                    session.edit().putString("account", phone).commit();
                    session.edit().putString("accountLogin", phone).commit();
                    startActivity(new Intent(mContext, LoginActivity.class));
                    finish();
                }
            }
        };
        verifyHandler = new Handler() {
            public void handleMessage(android.os.Message msg) {
                String resultCode = DataUtils.alert(mContext, msg);
                // The numbers match registerHandler's, but the meanings differ. Here 3 means the
                // phone is in use, 4 means once per minute and 5 means too many requests.
                if ("2".equals(resultCode)) {
                    // 手机号格式错误
                    Toast.makeShort(mContext, getString(R.string.phone_format_error));
                } else if ("3".equals(resultCode)) {
                    // 手机号已使用
                    Toast.makeShort(mContext, getString(R.string.phone_number_used));

                } else if ("4".equals(resultCode)) {
                    // 每分钟只能发送一次短信验证码！
                    Toast.makeShort(mContext, getString(R.string.phone_minute_sended));
                } else if ("5".equals(resultCode)) {
                    // 发送次数过多，不能再发送验证码！
                    Toast.makeShort(mContext, getString(R.string.get_phone_code_too_times));
                } else if ("1".equals(resultCode)) {// 说明数据操作成功
                    Toast.makeShort(mContext, getString(R.string.verify_code_content, "+" + countryCode + " " + phone));
                    // Only the counter is reset. The timer keeps ticking, so the button resumes
                    // counting from 180.
                    verifyTimerOut = 180;
                }
            }
        };
        this.timerHandler = new Handler() {
            public void handleMessage(android.os.Message msg) {
                // The value is read before the decrement, so a countdown from 180 shows "180s",
                // "179s" … "1s". On the next tick the field is 0, the button shows the resend
                // text, and it stays at 0 on later ticks.
                int time = verifyTimerOut;
                if (time == 0) {
                    verifyTimerOut = 0;
                    btn_verify_code.setText(getString(R.string.resend));
                } else {
                    verifyTimerOut--;
                    btn_verify_code.setText(time + "s");
                }
            }
        };
    }

    protected void initView() {
        showLeftOpreate();
        tv_page_title.setText(getString(R.string.wizard));
        hideRightOperate();

        ll_verify_code = (LinearLayout) findViewById(R.id.ll_verify_code);
        tv_phone = (TextView) findViewById(R.id.tv_phone);
        tv_verify_info = (TextView) findViewById(R.id.tv_verify_info);
        et_pwd = (EditText) findViewById(R.id.et_pwd);
        et_pwd.setTypeface(Typeface.DEFAULT);
        et_confirm_pwd = (EditText) findViewById(R.id.et_confirm_pwd);
        et_confirm_pwd.setTypeface(Typeface.DEFAULT);
        et_verify_code = (EditText) findViewById(R.id.et_verify_code);
        btn_register = (Button) findViewById(R.id.btn_register);
        btn_verify_code = (Button) findViewById(R.id.btn_verify_code);
        et_pwd.setHint(getString(R.string.new_pwd) + ":" + getString(R.string.pwd_format));
        et_confirm_pwd.setHint(getString(R.string.re_new_pwd) + ":" + getString(R.string.pwd_format));

        mpv_level = (MyPassView) findViewById(R.id.mpv_level);
        mpv_level.setEditextListener(et_pwd);
        mpv_level_enter = (MyPassView) findViewById(R.id.mpv_level_enter);
        mpv_level_enter.setEditextListener(et_confirm_pwd);
        btn_register.setOnClickListener(this);
        btn_verify_code.setOnClickListener(this);
    }

    protected void setUpView() {
        String phoneDisplay = "+" + countryCode + " " + phone;
        tv_phone.setText(phoneDisplay);
        tv_verify_info.setText(getString(R.string.verify_code_content, phoneDisplay));
        // The timer fires immediately and then every 1000 ms. Each run on the timer thread only
        // sends an empty message, so the button text is changed on timerHandler's thread. With
        // auth no timer is created and mtimer stays null.
        if (Tools.isEmpty(auth)) {// 验证码倒计时
            mtimer = new Timer("timer_verify_code");
            mtimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    timerHandler.sendEmptyMessage(0);
                }
            }, 0, 1000);
        } else {
            ll_verify_code.setVisibility(View.GONE);
            tv_verify_info.setVisibility(View.GONE);
            btn_register.setText(getString(R.string.ok));
        }
    }

    @Override
    public void onClick(View v) {
        if (Utils.isFastDoubleClick()) {
            return;
        }
        int id = v.getId();
        if (id == R.id.btn_register) {
            register();
        } else if (id == R.id.btn_verify_code) {
            repeatVerify();
        }
    }

    private void repeatVerify() {
        // A value above zero means the countdown is still running, so taps on the button are
        // ignored until it reaches zero.
        if (verifyTimerOut > 0) {
            return;
        }
        // The URL is the fixed base plus "/" plus ErpConstants.WELTEREN_APPKEY. The phone goes in
        // the JSON body, and the reply is delivered to verifyHandler.
        StringBuffer bufferServer = new StringBuffer();
        bufferServer.append("http://erp.service.example:8080/p6s/api/mgr/terminal/code");
        bufferServer.append("/");
        bufferServer.append(ErpConstants.WELTEREN_APPKEY);
        JSONObject sendParam = new JSONObject();
        try {
            sendParam.accumulate("phone", phone);
        } catch (Exception e) {
            Log.e(TAG, e.toString(), e);
        }
        HttpOperate.request(verifyHandler, bufferServer.toString(), HttpOperate.METHOD_GET, sendParam.toString());
    }

    private void register() {
        String pwd = et_pwd.getText().toString();
        String confirmPwd = et_confirm_pwd.getText().toString();
        String verifyCode = et_verify_code.getText().toString();
        // The checks run in order: empty password, phone length, password over 16 characters, weak
        // password, empty confirmation, then a mismatch. Each stops at the first failure with its
        // own toast.
        if (pwd == null || "".equals(pwd)) {
            Toast.makeShort(mContext, R.string.inputpassword);
            return;
        }
        // 手机号长度校验
        int phoneMin = 6;
        int phoneMax = 15;
        // The phone comes from the Intent rather than a field. Lengths from 6 to 15 inclusive
        // pass, and both a 5-digit and a 16-digit number show phone_too_long.
        if (phone.length() < phoneMin || phone.length() > phoneMax) {
            Toast.makeShort(mContext, R.string.phone_too_long);
            return;
        }
        if (pwd.length() > 16) {
            Toast.makeShort(mContext, getString(R.string.password_length_error));
            return;
        }
        if(Utils.isWeakPassword(pwd)){
            Toast.makeShort(mContext, R.string.pwd_format_explain);
            return;
        }

        if (null == confirmPwd || "".equals(confirmPwd)) {
            Toast.makeShort(mContext, R.string.reinputpassword);
        } else if (!pwd.equals(confirmPwd)) {
            Toast.makeShort(mContext, R.string.differentpassword);
        } else {
            // progressShow is raised again so registerHandler dismisses this new dialog.
            progressShow = true;
            pd = Utils.loading(mContext, getString(R.string.registering));
            StringBuffer bufferServer = new StringBuffer();
            JSONObject sendParam = new JSONObject();
            try {
                // Without auth the request goes to the vcode path with the phone, password and
                // code. With auth it goes to the rcode path with only the auth value and password.
                // Both replies go to registerHandler, so one table of result codes covers both.
                if (Tools.isEmpty(auth)) {
                    bufferServer.append("http://erp.service.example:8080/p6s/api/mgr/terminal/vcode");
                    bufferServer.append("/");
                    bufferServer.append(ErpConstants.WELTEREN_APPKEY);
                    // 手机号码
                    sendParam.accumulate("phone", phone);
                    // 密码
                    sendParam.accumulate("password", String.valueOf(pwd));
                    // 验证码
                    sendParam.accumulate("code", String.valueOf(verifyCode));
                } else {
                    bufferServer.append("http://erp.service.example:8080/p6s/api/mgr/terminal/rcode");
                    bufferServer.append("/");
                    bufferServer.append(ErpConstants.WELTEREN_APPKEY);
                    sendParam.accumulate("auth", auth);
                    sendParam.accumulate("password", pwd);
                }
            } catch (Exception e) {
                Log.e(TAG, e.toString(), e);
            }
            HttpOperate.request(registerHandler, bufferServer.toString(), HttpOperate.METHOD_GET, sendParam.toString());
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // mtimer exists only in the no-auth mode. Cancelling it stops further ticks from posting
        // to timerHandler after the activity is gone.
        if (null != mtimer) {
            mtimer.cancel();
        }
    }
}
