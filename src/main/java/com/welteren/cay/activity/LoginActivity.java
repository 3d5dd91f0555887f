/*
 * Runs the login screen: on creation it binds the views, hides entries according to app
 * configuration and fills the fields from default shared preferences. A valid account and password
 * are posted as JSON through HttpUtil, and loginHandler receives the reply. On success it stores
 * the session cookie and account, then replaces this screen with MainActivity. The
 * remember-password icon flips a stored flag and shows a popup that grows in and is later shrunk
 * by dialogHandler. Runtime permissions are requested one after another, each result deciding the
 * next request.
 */
package com.welteren.cay.activity;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.InputType;
import android.text.Selection;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welteren.cay.config.AppConfigManager;
import com.welteren.cay.util.DialogUtils;
import com.welteren.core.utils.Toast;
import com.welteren.core.utils.ValidateUtil;
import com.velleno.vstream.R;
import lib.net.http.client.HttpUtil;
import lib.net.http.session.AppConfig;
import lib.util.common.lang.string.StringUtils;

import org.json.JSONObject;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
@SuppressLint("ShowToast")
public class LoginActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Tag for every Log.e call in this class.
     */
    private static final String logTag = LoginActivity.class.getSimpleName();
    private Activity activity;
    private SharedPreferences prefs;

    /**
     * Set true by doLogin and never cleared here, so loginHandler drops any message that arrives
     * before the first login attempt.
     */
    private boolean isLogining = false;
    private String account;
    private String password;
    /**
     * Starts false (hidden); togglePasswordVisible flips it after it has changed the input type.
     */
    private boolean passwordVisible = false;//是否显示明文密码

    private Button loginButton;
    private ImageView myLogoIcon;
    private ImageView rememberPwdIcon;
    private ImageView eyePwdIcon;
    private ImageView divider;
    private ImageView qqLine;
    private ImageView wechatLine;
    private EditText accountInput;
    private EditText passwordInput;
    private TextView forgetPwdText;
    private TextView newAccountText;
    private RelativeLayout rememberDialog;
    private LinearLayout functionLayout;
    private LinearLayout demoCenterLayout;
    private LinearLayout localDeviceLayout;
    private LinearLayout qqLayout;
    private LinearLayout wechatLayout;
    private ProgressDialog loadingDialog;
    /**
     * Built in initLoginHandler and passed to HttpUtil.request, so login replies arrive here as
     * messages.
     */
    private Handler loginHandler;

    /**
     * what 2 hides rememberDialog and is posted by toggleRememberPwd's animation listener; what 3
     * shows a user-exists toast. Returning false lets the Handler's own handleMessage run too,
     * which does nothing here.
     */
    private Handler dialogHandler = new Handler(new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case 2:
                    // Shrinks from full size to 10% around the popup's centre.
                    Animation scaleAnimation = new ScaleAnimation(1.0f, 0.1f, 1.0f, 0.1f,
                            Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                    scaleAnimation.setDuration(300);
                    rememberDialog.startAnimation(scaleAnimation);
                    rememberDialog.setVisibility(View.GONE);
                    break;

                case 3:
                    Toast.makeShort(activity, R.string.user_exist);
                    break;
                default:
                    break;
            }

            return false;
        }
    });

    //加载上一次登录保存的信息
    private void loadSavedAccount() {
        // doLogin writes "accountLogin" before the server answers, so this shows the last
        // attempted account even when that attempt failed.
        account = prefs.getString("accountLogin", "");
        accountInput.setText(account);
        // The flag defaults to true, so on a fresh install the password field is filled with the
        // empty default.
        if (prefs.getBoolean("rememberPwd", true)) {
            password = prefs.getString("password", "");
            passwordInput.setText(password);
        } else {
            rememberPwdIcon.setImageDrawable(getResources().getDrawable(R.drawable.pwd_unremember));
        }
        // Only a positive id is applied; otherwise the logo from the layout stays.
        int logoId = AppConfigManager.getInstance().getDrawableId(activity, "my_logo");
        if (logoId > 0) {
            myLogoIcon.setBackground(getResources().getDrawable(logoId));
        }
    }

    @SuppressLint("HandlerLeak")
    private void initLoginHandler() {
        // Created during onCreate on the main thread, so it handles messages on that thread's
        // looper.
        loginHandler = new Handler() {

            @Override
            public void handleMessage(Message msg) {
                // Ignores replies unless a login was started.
                if (!isLogining) {
                    return;
                }
                // The progress dialog is dismissed before the outcome is checked, so it also
                // closes on failure or exception.
                loadingDialog.dismiss();
                try {
                    // doLogin clears AppConfig.cookie before sending, so a non-empty value here
                    // means one was set after that request; what 1 with an empty cookie still
                    // counts as failure.
                    if (msg.what == 1 && AppConfig.cookie.length() > 0) {
                        msg.obj.toString();
                        // The cookie is stored under two keys and the account under two more. The
                        // third-party login keys are removed, and isLocal=false records a cloud
                        // login for later screens.
                        prefs.edit().putString("USER_ID", AppConfig.cookie).commit();
                        prefs.edit().putString("Cookie", AppConfig.cookie).commit();
                        prefs.edit().putString("account", account).commit();
                        prefs.edit().putString("accountLogin", account).commit();
                        prefs.edit().putString("password", password).commit();
                        prefs.edit().remove("thridName").commit();
                        prefs.edit().remove("thridId").commit();
                        prefs.edit().putBoolean("isLocal", false).commit();
                        finish();
                        startActivity(new Intent(LoginActivity.this, MainActivity.class));
                    } else {
                        // Any other message code, or an empty cookie, ends here with a failure
                        // toast.
                        Toast.makeShort(activity, activity.getString(R.string.login_fail));
                    }
                } catch (Exception e) {
                    // Errors are only logged; the dialog is already closed and no toast is shown.
                    Log.e(logTag, e.toString(), e);
                }
            }

        };
    }

    /**
     * Expects activity to be set, because the AppConfigManager lookups below use it.
     */
    private void initViews() {
        loginButton = (Button) findViewById(R.id.btn_login);
        myLogoIcon = (ImageView) findViewById(R.id.iv_my_logo);
        rememberPwdIcon = (ImageView) findViewById(R.id.iv_remember_pwd);
        newAccountText = (TextView) findViewById(R.id.tv_new);
        forgetPwdText = (TextView) findViewById(R.id.tv_forget_pwd);
        functionLayout = (LinearLayout) findViewById(R.id.ll_function_operate);
        qqLayout = (LinearLayout) findViewById(R.id.ll_qq);
        wechatLayout = (LinearLayout) findViewById(R.id.ll_wechat);
        qqLine = (ImageView) findViewById(R.id.iv_qq_line);
        wechatLine = (ImageView) findViewById(R.id.iv_wechat_line);
        eyePwdIcon = (ImageView) findViewById(R.id.iv_eye_pwd);
        eyePwdIcon.setOnClickListener(this);
        divider = (ImageView) findViewById(R.id.iv_line);
        accountInput = (EditText) findViewById(R.id.et_login);
        passwordInput = (EditText) findViewById(R.id.et_password);
        passwordInput.setTypeface(Typeface.DEFAULT);
        rememberDialog = (RelativeLayout) findViewById(R.id.dialog_remember);
        localDeviceLayout = (LinearLayout) findViewById(R.id.ll_local_device);
        // With this object_logo value the local-device entry is hidden and the function bar gets
        // an ellipse border.
        if ("ifabooa".equals(AppConfigManager.getInstance().getString(activity, "object_logo"))) {
            newAccountText.setBackground(null);
            localDeviceLayout.setVisibility(View.GONE);
            functionLayout.setBackground(getResources().getDrawable(R.drawable.border_ellipse_function));
        }
        demoCenterLayout = (LinearLayout) findViewById(R.id.ll_demo_center);
        // Hides the demo center and its divider when the config flag is set.
        boolean isHiddenDemoCenter = AppConfigManager.getInstance().getBoolean(LoginActivity.this, "demoCenterHide", false);
        if (isHiddenDemoCenter) {
            demoCenterLayout.setVisibility(View.GONE);
            divider.setVisibility(View.GONE);
        }
        // When social login is on, the demo center is hidden regardless of the flag above; when it
        // is off, both social rows and their lines are hidden. So the demo center shows only when
        // neither condition holds.
        if (DialogUtils.isSocialLoginEnabled(this)) {
            demoCenterLayout.setVisibility(View.GONE);
            divider.setVisibility(View.GONE);
        } else {
            qqLayout.setVisibility(View.GONE);
            qqLine.setVisibility(View.GONE);
            wechatLayout.setVisibility(View.GONE);
            wechatLine.setVisibility(View.GONE);
        }
        loginButton.setOnClickListener(this);
        rememberPwdIcon.setOnClickListener(this);
        newAccountText.setOnClickListener(this);
        forgetPwdText.setOnClickListener(this);
        demoCenterLayout.setOnClickListener(this);
        localDeviceLayout.setOnClickListener(this);
        qqLayout.setOnClickListener(this);
        wechatLayout.setOnClickListener(this);
    }

    /**
     * Reads both fields and checks them in order: empty account, then account format, then empty
     * password. The first failure shows a toast and stops.
     */
    private void attemptLogin() {
        account = accountInput.getText().toString();
        password = passwordInput.getText().toString();

        if (StringUtils.isEmpty(account)) {
            Toast.makeShort(this, getString(R.string.user_null));
            return;
        } else if (!ValidateUtil.check("((\\d{11})|^((\\d{7,8})|(\\d{4}|\\d{3})-(\\d{7,8})|(\\d{4}|\\d{3})-(\\d{7,8})-(\\d{4}|\\d{3}|\\d{2}|\\d{1})|(\\d{7,8})-(\\d{4}|\\d{3}|\\d{2}|\\d{1}))$)", account)
                && !ValidateUtil.check("^\\w+([-+.]\\w+)*@\\w+([-.]\\w+)*\\.\\w+([-.]\\w+)*$", account)) {
            // Reached when the account matches neither the phone pattern nor the email pattern.
            // The phone pattern allows 11 digits, or a 7–8 digit number with an optional 3–4 digit
            // area prefix and a 1–4 digit extension. For example "abc" fails both.
            Toast.makeShort(this, getString(R.string.user_format));
            return;
        } else if (StringUtils.isEmpty(password)) {
            Toast.makeShort(this, getString(R.string.pwd_null));
            return;
        }
        // Runs only after all three checks pass; the fields were also copied into account and
        // password above.
        doLogin(account, password);
    }

    //切换是否显示密码
    private void togglePasswordVisible() {
        if (!passwordVisible) {
            eyePwdIcon.setSelected(true);
            // Plain visible text while shown; the else branch switches back to masked input.
            passwordInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
        } else {
            eyePwdIcon.setSelected(false);
            passwordInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        }
        // Puts the cursor at the end of the text, since changing the input type can move it.
        Editable pwd = passwordInput.getText();
        Selection.setSelection(pwd, pwd.length());
        passwordVisible = !passwordVisible;
    }

    //是否保存密码
    private void toggleRememberPwd() {
        boolean isChange;
        int remid;
        // The current flag decides the branch; isChange holds its opposite and is saved after the
        // popup starts. For example, stored true becomes false with the "not remembered" icon and
        // text.
        if (prefs.getBoolean("rememberPwd", true)) {
            isChange = false;
            remid = R.drawable.pwd_unremember;
            TextView text = (TextView) rememberDialog.findViewById(R.id.dialog_text);
            ImageView img = (ImageView) rememberDialog.findViewById(R.id.dialog_img);
            img.setImageResource(R.drawable.pwd_unremember);
            text.setText(R.string.un_rem_pass);
            text.setGravity(Gravity.CENTER);
            rememberDialog.setVisibility(View.VISIBLE);
            // The popup grows from 10% to full size in 200 ms. When that ends, message 2 is posted
            // with a 500 ms delay, so the popup stays up briefly before dialogHandler shrinks and
            // hides it.
            Animation scaleAnimation = new ScaleAnimation(0.1f, 1.0f, 0.1f, 1.0f,
                    Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            scaleAnimation.setDuration(200);
            scaleAnimation.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    Message msg = new Message();
                    msg.what = 2;
                    dialogHandler.sendMessageDelayed(msg, 500);

                }
            });
            rememberDialog.startAnimation(scaleAnimation);
        } else {
            // Mirror of the branch above, turning remembering back on with the "remembered" icon
            // and text.
            isChange = true;
            remid = R.drawable.pwd_remember;
            TextView text = (TextView) rememberDialog.findViewById(R.id.dialog_text);
            ImageView img = (ImageView) rememberDialog.findViewById(R.id.dialog_img);
            img.setImageResource(R.drawable.pwd_remember);
            text.setText(R.string.rem_pass);
            text.setGravity(Gravity.CENTER);
            rememberDialog.setVisibility(View.VISIBLE);
            Animation scaleAnimation = new ScaleAnimation(0.1f, 1.0f, 0.1f, 1.0f,
                    Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            scaleAnimation.setDuration(200);
            scaleAnimation.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    Message msg = new Message();
                    msg.what = 2;
                    dialogHandler.sendMessageDelayed(msg, 500);

                }
            });
            rememberDialog.startAnimation(scaleAnimation);
        }
        // commit writes synchronously, so a later loadSavedAccount in onResume reads the new flag.
        prefs.edit().putBoolean("rememberPwd", isChange).commit();
        rememberPwdIcon.setImageDrawable(getResources().getDrawable(remid));
    }

    private void doLogin(String account, String password) {
        // Set before the request so loginHandler will accept the reply.
        isLogining = true;
        loadingDialog = DialogUtils.showProgressDialog(activity, getString(R.string.logining));
        JSONObject json = new JSONObject();
        // The account and password are saved before the server answers, whatever the rememberPwd
        // flag says.
        prefs.edit().putString("accountLogin", account).commit();
        prefs.edit().putString("password", password).commit();
        json = new JSONObject();
        try {
            // The server receives the credentials under these two keys in one JSON object.
            json.accumulate("httpd_username", account);
            json.accumulate("httpd_password", password);
        } catch (Exception e) {
            Log.e(logTag, e.toString(), e);
        }
        // Cleared so that loginHandler can tell whether this request produced a cookie.
        AppConfig.cookie = "";
        // The reply is delivered as a message to loginHandler.
        HttpUtil.request(loginHandler, "https://www.cloud.vendor.example/tool/index.php", 2, json.toString());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View v) {
        // Rapid repeated clicks are dropped before any action runs.
        if (DialogUtils.isFastClick()) return;
        // Stays null for actions handled in place (login, toggles, social rows), so only
        // navigation cases start an activity below.
        Intent intent = null;
        switch (v.getId()) {
            case R.id.btn_login:
                attemptLogin();
                break;
            case R.id.tv_new:
                intent = new Intent(this, RegionActivity.class);
                break;
            case R.id.tv_forget_pwd:
                intent = new Intent(this, ForgetPasswordActivity.class);
                break;
            case R.id.iv_remember_pwd:
                toggleRememberPwd();
                break;
            case R.id.iv_eye_pwd:
                togglePasswordVisible();
                break;
            case R.id.ll_demo_center:
                // Two object_logo values open a web video page with a fixed address and the
                // demo-center title; any other value, or none, opens DemoCenterActivity.
                String objectLogo = AppConfigManager.getInstance().getString(activity, "object_logo");
                Log.e(logTag, "objectLogo=" + objectLogo);
                if (!StringUtils.isEmpty(objectLogo) && "c365".equals(objectLogo)) {
                    intent = new Intent(this, WebVideoActivity.class);
                    intent.putExtra("url", "http://live.demo-one.example");
                    intent.putExtra("title", getString(R.string.demo_center));
                } else if (!StringUtils.isEmpty(objectLogo) && "P6S".equals(objectLogo)) {
                    intent = new Intent(this, WebVideoActivity.class);
                    intent.putExtra("url", "http://live.demo-two.example");
                    intent.putExtra("title", getString(R.string.demo_center));
                } else {
                    intent = new Intent(this, DemoCenterActivity.class);
                }
                break;
            case R.id.ll_local_device:
                // Local mode is marked before MainActivity opens; this screen is not finished, so
                // back returns here.
                prefs.edit().putBoolean("isLocal", true).commit();
                intent = new Intent(this, MainActivity.class);
                break;
            case R.id.ll_qq:
                break;
            case R.id.ll_wechat:
                break;
        }
        if (null != intent) {
            startActivity(intent);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Order matters: activity and prefs must be set before initViews and loadSavedAccount use
        // them, and the views must exist before loadSavedAccount fills them.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        activity = this;
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        initTitleView();
        tv_page_title.setText(getString(R.string.login));
        hideLeftOperate();
        tv_title_line.setVisibility(View.GONE);
        initViews();
        initLoginHandler();
        loadSavedAccount();
        // Runtime permission prompts exist only from API 23; older versions grant at install.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            DialogUtils.requestAllPermissions(activity);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Each request code forms a step in a chain. A denied checked result repeats that request
        // (for 1001 the third result is checked and the whole set is requested again); a grant, or
        // an empty result, moves on to the next request.
        switch (requestCode) {
            case 1001:
                if (grantResults != null && grantResults.length > 2 && grantResults[2] != PackageManager.PERMISSION_GRANTED) {
                    DialogUtils.requestAllPermissions(activity);
                } else {
                    DialogUtils.requestPhonePermission(activity);
                }
                break;
            case 1003:
                if (grantResults != null && grantResults.length > 0 && grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    DialogUtils.requestPhonePermission(activity);
                } else {
                    DialogUtils.requestWriteStoragePermission(activity);
                }
                break;
            case 1002:
                if (grantResults != null && grantResults.length > 0 && grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    DialogUtils.requestWriteStoragePermission(activity);
                } else {
                    DialogUtils.requestReadStoragePermission(activity);
                }
                break;
            case 1004:
                if (grantResults != null && grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                }
                break;

        }
        // Lets the base activity see the result after the chain has been advanced.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refills the fields on every return to this screen, so preference changes made elsewhere
        // appear here.
        if (accountInput != null) {
            loadSavedAccount();
        }
    }
}
