/*
 * Runs a password-recovery screen that starts in email mode and can also switch to phone mode with
 * an SMS verification code. An email submission checks the address and posts it on a background
 * task. A phone submission checks the number and code, and a 36-character server reply opens
 * PhoneVerifyActivity with that reply as the auth value. A one-second Timer posts to a UI-thread
 * Handler that counts verifyTimerOut down. GetPhoneCodeTask sets verifyTimerOut to 180 after a
 * successful send, and while it is positive, resend taps are ignored. A broadcast receiver,
 * registered in setUpView and unregistered in onDestroy, updates the shown country name and
 * dialing prefix.
 */
package com.velleno.vstream.activity;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welteren.core.utils.Toast;
import com.welteren.core.utils.ValidateUtil;
import com.welteren.erp.constants.ErpConstants;
import com.welteren.erp.operate.HttpOperate;
import com.lingdian.common.tools.util.Tools;
import com.velleno.vstream.R;
import com.velleno.vstream.utils.DataUtils;
import com.velleno.vstream.utils.Utils;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class ForgetPasswordActivity extends BaseActivity implements View.OnClickListener {
    private final static String TAG = ForgetPasswordActivity.class.getSimpleName();
    private Context mContext;
    private EditText et_email_find;
    private EditText et_phone_find;
    private TextView tv_phone;
    private TextView tv_email;
    private View v_phone_line;
    private View v_email_line;
    private LinearLayout ll_cut_operate;
    private LinearLayout ll_cut_operate_line;
    private LinearLayout ll_phone;
    private LinearLayout ll_email;
    private Button btn_phone_next;
    private Button btn_email_next;
    private LinearLayout ll_phone_find;
    private LinearLayout ll_email_find;
    private EditText et_verify_code;
    private TextView dfault_name;
    private TextView dfault_count;
    private Button btn_resend_code;
    /**
     * Created in setUpView, which runs from onCreate, so it is bound to the main looper and
     * handleMessage may touch the resend button even though the Timer ticks on its own thread.
     */
    private Handler timerHandler;
    /**
     * Runs from setUpView until onDestroy cancels it; it ticks even when no countdown is active.
     */
    private Timer mtimer;
    private ProgressDialog pd;
    /**
     * Read by both submit tasks' onPostExecute: when false, they return without dismissing pd or
     * showing a result. Each submit sets it back to true before starting its task.
     */
    private boolean progressShow = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forget_password);
        this.mContext = this;
        initTitleView();
        initView();
        setUpView();
    }

    protected void initView() {
        showLeftOpreate();
        tv_page_title.setText(getString(R.string.forget_pwd));
        hideRightOperate();
        ll_cut_operate = (LinearLayout) findViewById(R.id.ll_cut_operate);
        ll_cut_operate_line = (LinearLayout) findViewById(R.id.ll_cut_operate_line);
        ll_phone = (LinearLayout) findViewById(R.id.ll_phone);
        ll_email = (LinearLayout) findViewById(R.id.ll_email);
        tv_phone = (TextView) findViewById(R.id.tv_phone);
        tv_email = (TextView) findViewById(R.id.tv_email);
        v_phone_line = findViewById(R.id.v_phone_line);
        v_email_line = findViewById(R.id.v_email_line);
        ll_phone_find = (LinearLayout) findViewById(R.id.ll_phone_find);
        ll_email_find = (LinearLayout) findViewById(R.id.ll_email_find);
        ll_phone.setOnClickListener(this);
        ll_email.setOnClickListener(this);
        et_phone_find = (EditText) findViewById(R.id.et_phone_find);
        et_email_find = (EditText) findViewById(R.id.et_email_find);
        et_verify_code = (EditText) findViewById(R.id.et_verify_code);
        btn_resend_code = (Button) findViewById(R.id.btn_resend_code);
        btn_phone_next = (Button) findViewById(R.id.btn_phone_next);
        btn_email_next = (Button) findViewById(R.id.btn_email_next);
        dfault_name = (TextView) findViewById(R.id.name);
        dfault_count = (TextView) findViewById(R.id.count);
        // Default country is dialing code 86. The receiver later replaces both labels, and the "+"
        // written here is stripped by substring(1) before any request.
        dfault_count.setText("+86");
        String namebyCode = SearchListActivity.getNameByCode(mContext , 86);
        dfault_name.setText(namebyCode);
        btn_resend_code.setOnClickListener(this);
        btn_phone_next.setOnClickListener(this);
        btn_email_next.setOnClickListener(this);
        // The screen opens with only the email form visible and the phone/email switch row hidden.
        ll_phone_find.setVisibility(View.GONE);
        ll_cut_operate.setVisibility(View.GONE);
        ll_cut_operate_line.setVisibility(View.GONE);
        ll_email_find.setVisibility(View.VISIBLE);
    }

    /**
     * Set before registering so that onDestroy unregisters only a receiver that was actually
     * registered; unregistering one that was never registered throws IllegalArgumentException.
     */
    boolean myreceiverIsReg = false;

    public void regFilter() {
        myreceiverIsReg = true;
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.welteren.gcd10000.ACTION_COUNTRY_CHOOSE");
        // On Android 13 and later, the receiver is registered as not exported, so only this app's
        // broadcasts reach it. Earlier versions instead restrict senders to holders of a
        // permission named after the package.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            mContext.registerReceiver(mReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        }
        else {
            mContext.registerReceiver(mReceiver , filter,
                    mContext.getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
        }
    }

    protected void setUpView() {
        regFilter();
        timerHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // Post-decrement: the label shows the value before the decrement. For example, 180
                // shows "180 s" and leaves 179. At 0, the field becomes -1, is pulled back to 0
                // and the label returns to the get-code text, which then repeats on every idle
                // tick.
                int lastTimers = verifyTimerOut--;
                if (lastTimers <= 0) {
                    verifyTimerOut = 0;
                    btn_resend_code.setText(getString(R.string.get_verify_code));
                    return;
                }
                btn_resend_code.setText(lastTimers + " s");
            }
        };
        mtimer = new Timer("timer_verify_code");
        // No initial delay and a 1000 ms period, so one handler message arrives about once a
        // second.
        mtimer.schedule(new TimerTask() {
            @Override
            public void run() {
                Message msg = new Message();
                timerHandler.sendMessage(msg);
            }
        }, 0, 1000);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ll_phone:
                phoneChangeRed();
                emailChangeGray();
                ll_phone_find.setVisibility(View.VISIBLE);
                ll_email_find.setVisibility(View.GONE);
                break;
            case R.id.ll_email:
                phoneChangeGray();
                emailChangeRed();
                ll_phone_find.setVisibility(View.GONE);
                ll_email_find.setVisibility(View.VISIBLE);
                break;
            case R.id.country:
                startActivity(new Intent(mContext , SearchListActivity.class));
                break;
            case R.id.btn_resend_code:
                // A positive countdown means a code was sent under three minutes ago, so further
                // taps do nothing until it reaches 0.
                if (verifyTimerOut > 0) {
                    return;
                }
                getPhoneCode();
                break;
            case R.id.btn_phone_next:
                phoneSubmit();
                break;
            case R.id.btn_email_next:
                emailSubmit();
                break;
        }
    }

    private void emailSubmit() {
        String emailString = et_email_find.getText().toString();
        if (emailString == null || "".equals(emailString)) {
            Toast.makeShort(mContext, R.string.input_email);
            return;
        }
        String regexEmail = "^\\w+([-+.]\\w+)*@\\w+([-.]\\w+)*\\.\\w+([-.]\\w+)*$";
        boolean vErr = ValidateUtil.check(regexEmail, emailString);
        if (!vErr) {
            Toast.makeShort(mContext, R.string.email_fmt_error);
            return;
        }
        // The loading dialog is stored in pd so the task's onPostExecute can dismiss it.
        progressShow = true;
        pd = Utils.loading(mContext, getString(R.string.data_loading));
        new EmailSubmitTask(emailString).execute();
    }

    private void phoneSubmit() {
        String countryCode = dfault_count.getText().toString();
        String phoneString = et_phone_find.getText().toString();
        String verifyCodeString = et_verify_code.getText().toString();
        if (phoneString == null || "".equals(phoneString)) {
            Toast.makeShort(mContext, R.string.input_phone);
            return;
        }
        // Length must be 6 to 15 characters inclusive. For example, "12345" is rejected, and an
        // 11-digit number passes on to the pattern check.
        if (phoneString.length() < 6 || phoneString.length() > 15) {
            Toast.makeShort(mContext, R.string.phone_too_long);
            return;
        }
        // Accepts eleven digits, or a 7–8 digit number with an optional 3–4 digit prefix and an
        // optional 1–4 digit suffix, each joined by hyphens. For example, "010-1234567" fits.
        String regex = "((\\d{11})|^((\\d{7,8})|(\\d{4}|\\d{3})-(\\d{7,8})|(\\d{4}|\\d{3})-(\\d{7,8})-(\\d{4}|\\d{3}|\\d{2}|\\d{1})|(\\d{7,8})-(\\d{4}|\\d{3}|\\d{2}|\\d{1}))$)";
        boolean vErr = ValidateUtil.check(regex, phoneString);
        if (!vErr) {
            Toast.makeShort(mContext, R.string.phone_format_error);
            return;
        }
        if (Tools.isEmpty(verifyCodeString)) {
            Toast.makeShort(mContext, R.string.verify_code_null);
            return;
        }
        // Drops the one-character "+" prefix: "+86" becomes "86". This relies on every writer of
        // dfault_count putting exactly one leading character first.
        String regionCode = countryCode.substring(1, countryCode.length());
        progressShow = true;
        pd = Utils.loading(mContext, getString(R.string.data_loading));
        // Argument order is region code, phone, then code, matching the PhoneSubmitTask
        // constructor.
        new PhoneSubmitTask(regionCode, phoneString, verifyCodeString).execute();
    }

    private void getPhoneCode() {
        String phoneString = et_phone_find.getText().toString();
        if (phoneString == null || "".equals(phoneString)) {
            Toast.makeShort(mContext, R.string.input_phone);
            return;
        }
        if (phoneString.length() < 6 || phoneString.length() > 15) {
            Toast.makeShort(mContext, R.string.phone_too_long);
            return;
        }
        String countryCode = dfault_count.getText().toString();
        // Requesting a code checks only presence and length, not the number pattern. No loading
        // dialog is shown, and the same "+" stripping applies.
        new GetPhoneCodeTask(countryCode.substring(1, countryCode.length()), phoneString).execute();
    }

    /**
     * Expects a string array extra "info" with the country name at index 0 and the dialing code at
     * index 1. Null, short or partly null arrays are ignored. For example, {"X", "44"} makes the
     * prefix "+44".
     */
    BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.welteren.gcd10000.ACTION_COUNTRY_CHOOSE".equals(intent.getAction())) {
                String[] country_ = intent.getStringArrayExtra("info");
                if (country_ == null || country_.length < 2 || country_[0] == null || country_[1] == null) {
                    return;
                }
                dfault_name.setText(country_[0]);
                dfault_count.setText("+" + country_[1]);
            }
        }
    };

    /**
     * The selected mode gets title_color on its label and underline; the unselected one gets
     * radar_hui text and a white underline.
     */
    void emailChangeRed() {
        tv_email.setTextColor(getResources().getColor(R.color.title_color));
        v_email_line.setBackgroundColor(getResources().getColor(R.color.title_color));
    }

    void emailChangeGray() {
        tv_email.setTextColor(getResources().getColor(R.color.radar_hui));
        v_email_line.setBackgroundColor(getResources().getColor(R.color.white));
    }

    void phoneChangeRed() {
        tv_phone.setTextColor(getResources().getColor(R.color.title_color));
        v_phone_line.setBackgroundColor(getResources().getColor(R.color.title_color));
    }

    void phoneChangeGray() {
        tv_phone.setTextColor(getResources().getColor(R.color.radar_hui));
        v_phone_line.setBackgroundColor(getResources().getColor(R.color.white));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (myreceiverIsReg) {
            mContext.unregisterReceiver(mReceiver);
        }
        // Cancelling stops the TimerTask from posting to timerHandler after the activity is gone.
        if (mtimer != null) {
            mtimer.cancel();
        }
    }

    /* 邮件提交线程 */
    class EmailSubmitTask extends AsyncTask<Object, Object, Object> {
        private String email;

        public EmailSubmitTask(String email) {
            this.email = email;
        }

        @Override
        protected Object doInBackground(Object... args) {
            // Waits one second before the request, on the background thread.
            Utils.sleepThread(1000);
            StringBuffer urlStr = new StringBuffer();
            urlStr.append("https://api.vendor.example/tool/webapi/public/psw_reset");
            // The request body is the JSON object {"mail": email}; accumulate on a fresh key
            // simply sets it.
            JSONObject params = new JSONObject();
            try {
                params.accumulate("mail", email);
            } catch (Exception e) {
                Log.e(TAG, e.toString(), e);
            }
            // A null return from requestPost is reported in onPostExecute as a server data error.
            return HttpOperate.requestPost(urlStr.toString(), params.toString());
        }

        @Override
        protected void onPostExecute(Object result) {
            if (!progressShow) {
                return;
            }
            pd.dismiss();
            if (result == null) {
                Toast.makeShort(mContext, getString(R.string.server_data_exception));
                return;
            }
            // Starts as "-1" so that unparsable JSON or a missing exit_code falls into the failure
            // toast.
            String exit_code = "-1";
            try {
                JSONObject jsonObject = new JSONObject(result.toString());
                exit_code = jsonObject.getString("exit_code");
            } catch (JSONException e) {
                Log.e(TAG, e.getMessage(), e);
            }
            // Only exit_code "0" counts as sent; the screen then closes.
            if ("0".equals(exit_code)) {
                Toast.makeShort(mContext, getString(R.string.email_sended));
                finish();
            } else {
                Toast.makeShort(mContext, getString(R.string.email_sended_failed));
            }
        }

    }

    /**
     * Seconds left before another code may be requested; 0 means idle. All reads and writes happen
     * on the UI thread, in onClick, onPostExecute and handleMessage.
     */
    private int verifyTimerOut = 0;

    /* 手机提交线程 */
    class PhoneSubmitTask extends AsyncTask<Object, Object, Object> {
        private String phone;
        private String code;
        private String countryCode;

        public PhoneSubmitTask(String countryCode, String phone, String code) {
            this.countryCode = countryCode;
            this.phone = phone;
            this.code = code;
        }

        @Override
        protected Object doInBackground(Object... args) {
            Utils.sleepThread(1000);
            StringBuffer urlStr = new StringBuffer();
            urlStr.append("http://erp.vendor.example:8080/p6s/api/mgr/terminal/fcode")
                    .append("/").append(ErpConstants.WELTEREN_APPKEY);
            // Only phone and code go into the request; countryCode is forwarded solely in the
            // intent on success.
            JSONObject params = new JSONObject();
            try {
                params.accumulate("phone", phone);
                params.accumulate("code", code);
            } catch (Exception e) {
                Log.e(TAG, e.toString(), e);
            }
            return HttpOperate.requestGet(urlStr.toString(), params.toString());
        }

        @Override
        protected void onPostExecute(Object result) {
            if (!progressShow) {
                return;
            }
            pd.dismiss();
            if (result == null) {
                Toast.makeShort(mContext, getString(R.string.server_data_exception));
                return;
            }
            // The raw result is wrapped as a successful Message so that DataUtils.alert can turn
            // it into the status string checked below.
            Message msg = new Message();
            msg.what = HttpOperate.REQUEST_SUCCESS;
            msg.obj = result;
            String res = DataUtils.alert(mContext, msg);
            if ("2".equals(res)) { // 手机号码不能为空或格式错误
                Toast.makeShort(mContext, getString(R.string.phone_format_error));
                return;
            }
            if ("3".equals(res)) { // 手机号码已经被注册
                Toast.makeShort(mContext, getString(R.string.phone_exist));
                return;
            }
            if ("4".equals(res)) { // 验证码已经过期
                Toast.makeShort(mContext, getString(R.string.vfcode_timeout));
                return;
            }
            if ("5".equals(res)) { // 验证码错误
                Toast.makeShort(mContext, getString(R.string.vfcode_error));
                return;
            }
            // Any reply of exactly 36 characters is passed on as the auth extra. Other unmatched
            // values end the method without feedback.
            if (res != null && res.length() == 36) { // 验证码正常 跳入下一步
                Intent intent = new Intent(mContext, PhoneVerifyActivity.class);
                intent.putExtra("auth", res);
                intent.putExtra("phone", phone);
                intent.putExtra("countryCode", countryCode);
                startActivity(intent);
            }
        }

    }

    /* 获取验证码 */
    class GetPhoneCodeTask extends AsyncTask<Object, Object, Object> {
        String countryCode;
        String phoneNO;

        public GetPhoneCodeTask(String countryCode, String phoneNO) {
            this.countryCode = countryCode;
            this.phoneNO = phoneNO;
        }

        @Override
        protected Object doInBackground(Object... args) {
            Utils.sleepThread(1000);
            StringBuffer urlStr = new StringBuffer();
            // The body carries the phone and a type of 2; the stored countryCode is not sent.
            urlStr.append("http://erp.vendor.example:8080/p6s/api/mgr/terminal/code").append("/").append(ErpConstants.WELTEREN_APPKEY);
            JSONObject params = new JSONObject();
            try {
                params.accumulate("phone", phoneNO);
                params.accumulate("type", 2);
            } catch (Exception e) {
                Log.e(TAG, e.toString(), e);
            }
            return HttpOperate.requestGet(urlStr.toString(), params.toString());
        }

        @Override
        protected void onPostExecute(Object result) {
            // Unlike the submit tasks, there is no progressShow check and no pd dismissal, because
            // no loading dialog is opened for this request.
            if (result == null) {
                Toast.makeShort(mContext, getString(R.string.server_data_exception));
                return;
            }
            Message msg = new Message();
            msg.what = HttpOperate.REQUEST_SUCCESS;
            msg.obj = result;
            String res = DataUtils.alert(mContext, msg);
            if ("2".equals(res)) { // 手机号码不能为空或格式错误
                Toast.makeShort(mContext, getString(R.string.phone_format_error));
                return;
            }
            if ("3".equals(res)) { // 手机号码已经被注册
                Toast.makeShort(mContext, getString(R.string.phone_exist));
                return;
            }
            if ("4".equals(res)) { // 当前一分钟内已经发过验证码
                Toast.makeShort(mContext, getString(R.string.phone_minute_sended));
                return;
            }
            if ("5".equals(res)) { // 发送次数过多
                Toast.makeShort(mContext, getString(R.string.get_phone_code_too_times));
                return;
            }
            if ("7".equals(res)) { // 验证码已经过期
                Toast.makeShort(mContext, getString(R.string.get_vfcode_timeout));
                return;
            }
            if ("1".equals(res)) { // 已经发送验证码到手机上了
                // Starts a 180-second countdown, about three minutes at one handler tick per
                // second, during which resend taps are ignored.
                verifyTimerOut = 180;
            }
        }

    }

}
