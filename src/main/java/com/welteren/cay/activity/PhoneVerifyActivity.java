/*
 * Completes either a phone registration or a password reset, chosen by whether the starting intent
 * carries an "auth" extra. Without auth, the screen shows a verification-code field and a Timer
 * ticks once a second, sending the remaining seconds to countdownHandler. A new code can be
 * requested once that count reaches zero, and submit sends phone, password and code. With auth,
 * the code views are hidden and submit sends auth and the new password. Both requests reply
 * through Handlers that map LoginResultParser status strings to toasts, and "1" stores the phone
 * as the account and opens LoginActivity. onCreate must run initHandlers before showPhoneInfo,
 * because the timer posts to countdownHandler.
 */
package com.welteren.cay.activity;

import android.annotation.SuppressLint;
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

import lib.cloud.api.config.AppConfig;
import lib.cloud.api.http.HttpUtil;
import lib.common.core.utils.text.StringUtils;
import com.welteren.cay.util.DialogUtils;
import com.welteren.cay.util.LoginResultParser;
import com.welteren.cay.widget.MyPassView;
import com.welteren.core.utils.Toast;
import com.velleno.vstream.R;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class PhoneVerifyActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = PhoneVerifyActivity.class.getSimpleName();
    private Context context;
    private TextView phoneText;
    private TextView verifyInfoText;
    private EditText passwordEdit;
    private EditText confirmPasswordEdit;
    private EditText verifyCodeEdit;
    private Button registerButton;
    private MyPassView levelView;
    private MyPassView levelEnterView;
    private Button verifyCodeButton;
    private String phone;
    private String countryCode;
    private String auth;
    private SharedPreferences prefs;
    private ProgressDialog progressDialog;
    private LinearLayout verifyCodeLayout;
    private Handler registerHandler;
    private Handler sendCodeHandler;
    private boolean progressShowing = true;
    /**
     * The code countdown length in seconds; the timer's first tick sends 180.
     */
    private final static int MAXCOUNT = 180;
    /**
     * Shared between the Timer thread and the main thread, so every read and write is done while
     * holding the activity's monitor.
     */
    private int countdown = MAXCOUNT;
    private Handler countdownHandler;
    private Timer countdownTimer;

    /**
     * Handlers made with the no-argument constructor bind to the calling thread's looper. Since
     * onCreate calls this on the main thread, every handleMessage below runs there and may update
     * views.
     */
    @SuppressLint("HandlerLeak")
    private void initHandlers() {
        registerHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (progressShowing) {
                    progressShowing = false;
                    progressDialog.dismiss();
                }

                // The same status string means different things per endpoint: here "3" means the
                // phone already exists, while in sendCodeHandler it means the number is in use.
                String resultStr = LoginResultParser.parseResult(context, msg);
                if ("2".equals(resultStr)) {
                    Toast.makeShort(context, getString(R.string.phone_format_error));
                } else if ("3".equals(resultStr)) {
                    Toast.makeShort(context, getString(R.string.phone_exist));
                } else if ("4".equals(resultStr)) {
                    Toast.makeShort(context, getString(R.string.phone_number_used));
                } else if ("5".equals(resultStr)) {
                    Toast.makeShort(context, getString(R.string.vfcode_error));
                } else if ("1".equals(resultStr)) {
                    // The success toast depends on the mode: a reset shows the password-modified
                    // text, and a registration shows the register-success text.
                    int messageId = R.string.modify_pwd_success;
                    if (StringUtils.isEmpty(auth)) {
                        messageId = R.string.registersuccess;
                    }
                    Toast.makeShort(context, getString(messageId));
                    // The phone is saved under both "account" and "accountLogin" before
                    // LoginActivity opens.
                    prefs.edit().putString("account", phone).commit();
                    prefs.edit().putString("accountLogin", phone).commit();
                    startActivity(new Intent(context, LoginActivity.class));
                    finish();
                }
            }
        };

        sendCodeHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {

                String resultStr = LoginResultParser.parseResult(context, msg);
                if ("2".equals(resultStr)) {
                    Toast.makeShort(context, getString(R.string.phone_format_error));
                } else if ("3".equals(resultStr)) {
                    Toast.makeShort(context, getString(R.string.phone_number_used));
                } else if ("4".equals(resultStr)) {
                    Toast.makeShort(context, getString(R.string.phone_minute_sended));
                } else if ("5".equals(resultStr)) {
                    Toast.makeShort(context, getString(R.string.get_phone_code_too_times));
                } else if ("1".equals(resultStr)) {
                    synchronized (PhoneVerifyActivity.this) {
                        // Restarting the count at 180 makes the still-running timer count down
                        // again and blocks further code requests for that long.
                        countdown = MAXCOUNT;
                    }
                    Toast.makeShort(context, getString(R.string.verify_code_content, phoneText.getText()));
                }
            }
        };

        // msg.what carries the remaining seconds; 0 means the countdown is over
        countdownHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == 0) {
                    synchronized (PhoneVerifyActivity.this) {
                        // The timer has already decremented to -1 when it sent 0. Putting the
                        // count back to 0 makes each later tick send 0 again, so the button keeps
                        // the resend label instead of showing negative seconds.
                        countdown = 0;
                    }
                    verifyCodeButton.setText(PhoneVerifyActivity.this.getString(R.string.resend));
                } else {
                    verifyCodeButton.setText(msg.what + "s");
                }
            }
        };
    }

    private void submitRegister() {
        String password = passwordEdit.getText().toString();
        String confirmPassword = confirmPasswordEdit.getText().toString();
        String code = verifyCodeEdit.getText().toString();

        if (password == null || "".equals(password)) {
            Toast.makeShort(context, R.string.inputpassword);
            return;
        }
        // The phone length is accepted from 6 to 15 characters inclusive: 5 or 16 characters are
        // rejected, and 15 passes.
        if (phone.length() < 6 || phone.length() > 15) {
            Toast.makeShort(context, R.string.phone_too_long);
            return;
        }
        if (password.length() > 16) {
            Toast.makeShort(context, getString(R.string.password_length_error));
            return;
        }
        if (DialogUtils.isInvalidPassword(password)){
            Toast.makeShort(context, R.string.pwd_format_explain);
            return;
        }
        if (confirmPassword == null || "".equals(confirmPassword)) {
            Toast.makeShort(context, R.string.reinputpassword);
            return;
        }
        if (!password.equals(confirmPassword)) {
            Toast.makeShort(context, R.string.differentpassword);
            return;
        }

        // The dialog is shown before the request so that registerHandler, which dismisses it once,
        // always has one to close.
        progressShowing = true;
        progressDialog = DialogUtils.showProgressDialog(context, getString(R.string.registering));

        StringBuffer url = new StringBuffer();
        JSONObject param = new JSONObject();
        try {
            // without an auth token this is a new registration that needs the SMS code
            if (StringUtils.isEmpty(auth)) {
                url.append("http://service.example:8080/p6s/api/mgr/terminal/vcode").append("/").append(AppConfig.pathSuffix);
                param.accumulate("phone", phone);
                param.accumulate("password", String.valueOf(password));
                param.accumulate("code", String.valueOf(code));
            } else {
                url.append("http://service.example:8080/p6s/api/mgr/terminal/rcode").append("/").append(AppConfig.pathSuffix);
                param.accumulate("auth", auth);
                param.accumulate("password", password);
            }
        } catch (Exception e) {
            Log.e(TAG, e.toString(), e);
        }
        // The reply is delivered to registerHandler, which dismisses the progress dialog and acts
        // on the status.
        HttpUtil.requestAsync(registerHandler, url.toString(), 1, param.toString());
    }

    private void requestVerifyCode() {
        // a new code may only be requested once the countdown has run out
        synchronized (this) {
            // During the initial 180 seconds, and for 180 seconds after each successful send, a
            // tap on the code button does nothing.
            if (countdown > 0) {
                return;
            }
        }
        StringBuffer url = new StringBuffer();
        url.append("http://service.example:8080/p6s/api/mgr/terminal/code").append("/").append(AppConfig.pathSuffix);
        JSONObject param = new JSONObject();
        try {
            param.accumulate("phone", phone);
        } catch (Exception e) {
            Log.e(TAG, e.toString(), e);
        }
        // No progress dialog is shown for this request; sendCodeHandler only shows toasts.
        HttpUtil.requestAsync(sendCodeHandler, url.toString(), 1, param.toString());
    }


    protected void initViews() {
        showLeftOpreate();
        tv_page_title.setText(getString(R.string.wizard));
        hideRightOperate();

        verifyCodeLayout = (LinearLayout) this.findViewById(R.id.ll_verify_code);
        phoneText = (TextView) this.findViewById(R.id.tv_phone);
        verifyInfoText = (TextView) this.findViewById(R.id.tv_verify_info);
        passwordEdit = (EditText) this.findViewById(R.id.et_pwd);
        passwordEdit.setTypeface(Typeface.DEFAULT);
        confirmPasswordEdit = (EditText) this.findViewById(R.id.et_confirm_pwd);
        confirmPasswordEdit.setTypeface(Typeface.DEFAULT);
        verifyCodeEdit = (EditText) this.findViewById(R.id.et_verify_code);
        registerButton = (Button) this.findViewById(R.id.btn_register);

        verifyCodeButton = (Button) this.findViewById(R.id.btn_verify_code);

        passwordEdit.setHint(getString(R.string.new_pwd) + ":" + getString(R.string.pwd_format));
        confirmPasswordEdit.setHint(getString(R.string.re_new_pwd) + ":" + getString(R.string.pwd_format));
        levelView=(MyPassView) findViewById(R.id.mpv_level);
        levelView.setEditextListener(passwordEdit);
        levelEnterView=(MyPassView) findViewById(R.id.mpv_level_enter);
        levelEnterView.setEditextListener(confirmPasswordEdit);
        registerButton.setOnClickListener(this);
        verifyCodeButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Taps that come too quickly after the previous one are ignored for both buttons.
        if(DialogUtils.isFastDoubleClick()){
            return;
        }
        switch (v.getId()) {
            case R.id.btn_register:
                submitRegister();
                break;
            case R.id.btn_verify_code:
                requestVerifyCode();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register_phone_verify);

        context = this;
        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        // countryCode and phone are shown on screen, phone is sent with each request, and auth
        // selects between registration and reset.
        Intent intent = getIntent();
        countryCode = intent.getStringExtra("countryCode");
        phone = intent.getStringExtra("phone");
        auth = intent.getStringExtra("auth");

        initTitleView();
        initViews();
        initHandlers();
        showPhoneInfo();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Only the registration mode creates a timer; cancelling it here stops ticks from posting
        // to the handler after the activity is gone.
        if (countdownTimer != null) {
            countdownTimer.cancel();
        }
    }

    protected void showPhoneInfo() {
        // For example, countryCode "1" and phone "5550100" display as "+1 5550100".
        String phoneText = "+" + countryCode + " " + phone;
        this.phoneText.setText(phoneText);
        verifyInfoText.setText(getString(R.string.verify_code_content, phoneText));

        if (StringUtils.isEmpty(auth)) {
            countdownTimer = new Timer("timer_verify_code");
            // Scheduled with no delay, so the first tick fires at once with 180. It then fires
            // every 1000 ms and sends 180, 179, … down to 0.
            countdownTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    Message message = new Message();
                    synchronized (PhoneVerifyActivity.this) {
                        // The post-decrement sends the current value and then lowers it, so the
                        // message carries the count before this tick's decrement.
                        message.what = countdown--;
                    }
                    countdownHandler.sendMessage(message);
                }
            }, 0L, 1000L);
        } else {
            // In reset mode no timer exists, the code field and info text are hidden, and the
            // submit button reads OK.
            verifyCodeLayout.setVisibility(View.GONE);
            verifyInfoText.setVisibility(View.GONE);
            registerButton.setText(getString(R.string.ok));
        }
    }
}
