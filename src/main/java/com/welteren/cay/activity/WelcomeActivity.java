/*
 * Shows the privacy policy in a WebView and, once the user taps OK, runs through runtime
 * permission requests before choosing the next screen. On API 23 and later the storage, camera and
 * audio requests are chained through onRequestPermissionsResult; each step leads to the next, and
 * the last calls navigateToNextPage. navigateToNextPage either opens MainActivity directly or,
 * with a saved user id and a network type other than -1, repeats the saved login over HTTP. The
 * reply arrives on loginHandler or thridLoginHandler while a Timer posts a timeout to
 * loginHandler, and both sides share the responded flag. Every outcome starts MainActivity or
 * LoginActivity and finishes this activity.
 */
package com.welteren.cay.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CheckBox;

import com.welteren.cay.config.AppConfigManager;
import com.welteren.cay.util.DialogUtils;
import com.welteren.cay.util.LoginResultParser;
import com.welteren.core.utils.HttpOperate;
import com.welteren.core.utils.Toast;
import com.velleno.vstream.R;

import common.cloud.api.config.AppConfig;
import common.cloud.api.http.HttpUtil;
import common.lang.text.core.util.StringUtils;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class WelcomeActivity extends BaseActivity implements View.OnClickListener{

    private static final String TAG = WelcomeActivity.class.getSimpleName();
    /**
     * 用户隐私协议
     */
    private WebView webView;
    /**
     * 同意
     */
    private Button okButton;
    /**
     * 不同意
     */
    private Button cancelButton;
    /**
     * 是否接受
     */
    private CheckBox agreeCheckBox;
    private Context context;
    /**
     * Default shared preferences; holds the saved login (USER_ID, cid, thridId, thridName,
     * account, password) and the privacyPolicy flag that this activity reads and writes.
     */
    protected SharedPreferences preferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome);
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        this.context = this;
        // initTitleView runs before initViews, which sets tv_page_title.
        initTitleView();
        initViews();
        loadPrivacyPage();
    }
    private void initViews() {
        tv_page_title.setText(getString(R.string.privacy_policy));
        hideLeftOperate();
        webView = findViewById(R.id.wv_content);
        okButton = findViewById(R.id.btn_ok);
        cancelButton = findViewById(R.id.btn_cancel);
        webView = findViewById(R.id.wv_content);
        agreeCheckBox = findViewById(R.id.cb_agree);
        okButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
    }
    /**
     * Takes the it-it page when DialogUtils.isItalianLocale returns true; otherwise it keeps the
     * en-us page and also calls DialogUtils.showPrivacyNotice.
     */
    private void loadPrivacyPage(){
        String path = "https://www.vendor.example/en-us/Cookies-and-Privacy-policy";
        boolean isItalian = DialogUtils.isItalianLocale(this);
        if(isItalian){
            path = "https://www.vendor.example/it-it/Informativa-privacy-e-cookie";
        }else{
            DialogUtils.showPrivacyNotice(this);
        }
        webView.getSettings().setJavaScriptEnabled(true);
        /**
         * 设置代理,使点击网页里面的链接还是在当前的webView里跳转,否则系统会调用外部浏览器
         */
        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler,
                                           SslError error) {
                // Defers to the default handling, which cancels the load on an SSL error.
                super.onReceivedSslError(view, handler, error);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {// 重写此方法表明点击网页里面的链接还是在当前的webview里跳转，不跳到浏览器那边
                // Loads the link here; returning true tells the WebView not to load it itself.
                view.loadUrl(url);
                return true;
            }
        });
        // 加载需要显示的网页
        webView.loadUrl(path);
    }
    /**
     * Chooses the next screen: an "object_logo" setting of "CAY" goes straight to MainActivity
     * with no login; otherwise the saved login and getAPNType decide.
     */
    private void navigateToNextPage(){
        String objectLogo = AppConfigManager.getInstance().getString(this, "object_logo");
        if(!StringUtils.isEmpty(objectLogo)&&"CAY".equals(objectLogo)){
            startActivity(new Intent(this,MainActivity.class));
            finish();
            return;
        }
        // Missing keys read as empty strings, so a device with no saved USER_ID opens MainActivity
        // without a login.
        String currentUserId = preferences.getString("USER_ID", "");
        final String thridId = preferences.getString("thridId","");
        final String account = preferences.getString("account","");
        final String password = preferences.getString("password","");
        // Any value other than -1 from getAPNType tries the saved login; -1 drops the saved
        // USER_ID and cid, shows a toast and opens MainActivity.
        if (HttpOperate.getAPNType(this) != -1) {
            if (!StringUtils.isEmpty(currentUserId)) {
                // The task runs at once and then every 5000 ms. The first run sends the login. The
                // second run, 5 s later, is the timeout: it cancels the timer and posts -1 unless a
                // handler has already set responded. The login therefore has about 5 s to answer.
                final Timer timer = new Timer("timer_default_login");
                timer.schedule(new TimerTask() {
                    // A field of this one task, so it counts only this timer's runs; only the
                    // timer thread touches it.
                    int runCount = 0;

                    @Override
                    public void run() {
                        // Post-increment: the first run sees 0 and sends the login; every later
                        // run sees 1 or more and ends the wait.
                        if (runCount++ == 0) {
                            // A saved thridId takes priority; account and password are used only
                            // when it is empty.
                            if (!StringUtils.isEmpty(thridId)) {
                                loginWithThridId(thridId);
                            } else {
                                loginWithAccount(account, password);
                            }
                        } else {// 网络超时，取消重登操作
                            // Cancelling both the task and the timer stops any further run, so the
                            // timeout is posted at most once.
                            this.cancel();
                            timer.cancel();
                            // 停止登录
                            if (responded){
                                return;
                            }
                            // The timeout always goes to loginHandler, even when the login went
                            // through thridLoginHandler, so it ends on the -1 branch that clears
                            // the saved login.
                            loginHandler.sendEmptyMessage(-1);
                        }
                    }

                }, 0, 5000);
            } else {
                Intent intent = new Intent(WelcomeActivity.this,
                        MainActivity.class);
                startActivity(intent);
                WelcomeActivity.this.finish();
            }
        }else{
            preferences.edit().remove("USER_ID").commit();
            preferences.edit().remove("cid").commit();
            Toast.makeShort(WelcomeActivity.this, getString(R.string.server_data_exception));
            Intent intent = new Intent(WelcomeActivity.this, MainActivity.class);
            startActivity(intent);
            WelcomeActivity.this.finish();
        }
    }
    /**
     * Set by either handler on the main thread and read by the timer thread; once it is true, the
     * timeout run returns without posting -1.
     */
    private boolean responded = false;

    /**
     * 登陆结果处理
     */
    @SuppressLint("HandlerLeak")
    Handler loginHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            try {
                // Set before any branch, so a timeout run that comes after any message here posts
                // nothing.
                responded = true;
                if (msg.what == -1) {// 登陆超时
                    preferences.edit().remove("thridId").commit();
                    preferences.edit().remove("thridName").commit();
                    preferences.edit().remove("USER_ID").commit();
                    preferences.edit().remove("cid").commit();
                    Toast.makeShort(WelcomeActivity.this, getString(R.string.server_data_exception));
                    Intent it = new Intent(WelcomeActivity.this,
                            LoginActivity.class);
                    startActivity(it);
                    WelcomeActivity.this.finish();
                    return;
                }

                if (msg.what == 0) {
                    Toast.makeShort(WelcomeActivity.this, getString(R.string.login_fail));
                    Intent it = new Intent(WelcomeActivity.this,
                            LoginActivity.class);
                    startActivity(it);
                    WelcomeActivity.this.finish();
                    return;
                }

                // "2" and "0" are error codes, and a result longer than one character is read as
                // JSON; a null result or any other single character matches no branch, and the
                // activity stays open.
                String errMsg = LoginResultParser
                        .parse(WelcomeActivity.this, msg);
                if ("2".equals(errMsg)) {
                    Toast.makeShort(WelcomeActivity.this, getString(R.string.user_pwd_error));
                    Intent it = new Intent(WelcomeActivity.this,
                            LoginActivity.class);
                    startActivity(it);
                    WelcomeActivity.this.finish();
                    return;
                }
                if ("0".equals(errMsg)) {
                    Toast.makeShort(WelcomeActivity.this, getString(R.string.login_fail));
                    Intent it = new Intent(WelcomeActivity.this,
                            LoginActivity.class);
                    startActivity(it);
                    WelcomeActivity.this.finish();
                    return;
                }
                if (errMsg != null && errMsg.length() > 1) {
                    JSONObject object = new JSONObject(errMsg);
                    // getString throws when userId is missing, which lands in the catch below and
                    // opens LoginActivity.
                    String userId = object.getString("userId");
                    preferences.edit().putString("USER_ID", userId)
                            .commit();
                    Intent it = new Intent(WelcomeActivity.this,
                            MainActivity.class);
                    startActivity(it);
                    WelcomeActivity.this.finish();
                }
            } catch (Exception e) {
                Intent it = new Intent(WelcomeActivity.this, LoginActivity.class);
                startActivity(it);
                WelcomeActivity.this.finish();
                Log.e("", e.toString(), e);
            }
        }
    };
    /**
     * 登陆
     */
    @SuppressLint("HandlerLeak")
    private void loginWithAccount(String userName, String pwd) {
        JSONObject requestdata = new JSONObject();
        try {
            requestdata.accumulate("httpd_username", userName);
            requestdata.accumulate("httpd_password", pwd);
            requestdata.accumulate("mid", AppConfig.deviceId);
        } catch (Exception e) {
            Log.e(TAG, e.toString(), e);
        }
        StringBuilder addr = new StringBuilder();
        addr.append("https://www.cloud.vendor.example/tool/index.php/");
        addr.append(AppConfig.serverPath);
        HttpUtil.request(loginHandler, addr.toString(), 1,
                requestdata.toString());
    }

    /**
     * 处理第三方账户登录
     */
    @SuppressLint("HandlerLeak")
    private Handler thridLoginHandler = new Handler() {
        public void handleMessage(Message msg) {
            responded = true;
            // Checked before parsing, so LoginResultParser never sees these two cases.
            if (msg.obj == null|| "-1".equals(msg.obj)) {
                Toast.makeShort(context, context.getString(R.string.server_data_exception));
                startActivity(new Intent(context, LoginActivity.class));
                WelcomeActivity.this.finish();
                return;
            }
            try {
                String result = LoginResultParser.parse(context, msg);
                if ("2".equals(result)) {
                    Toast.makeShort(context, context.getString(R.string.enterprise_serial_error));
                    startActivity(new Intent(context, LoginActivity.class));
                    WelcomeActivity.this.finish();
                    return;
                }

                if ("0".equals(result)) {
                    Toast.makeShort(context, context.getString(R.string.login_thrid_fail));
                    startActivity(new Intent(context, LoginActivity.class));
                    WelcomeActivity.this.finish();
                    return;
                }
                if (result != null && result.length() > 1) {
                    JSONObject object = new JSONObject(result);
                    // optString gives an empty string for a missing key, so a missing userId or
                    // cid is stored as empty instead of throwing.
                    String userId = object.optString("userId");
                    String cid = object.optString("cid");
                    preferences.edit().putString("USER_ID", userId).commit();
                    preferences.edit().putString("cid", cid).commit();
                    WelcomeActivity.this.finish();
                    Intent intent = new Intent(context, MainActivity.class);
                    startActivity(intent);
                }
            } catch (Exception e) {
                // The exception is only logged and the activity stays open; the timer's timeout
                // posts nothing because responded is already true.
                Log.e(TAG, e.toString(), e);
            }
        }
    };

    @SuppressLint("HandlerLeak")
    private void loginWithThridId(String userName) {
        // Builds the address from the base, "thrid/" and AppConfig.serverPath and sends the
        // account, source "1" and the device id; if anything throws before the request, nothing
        // reaches thridLoginHandler, and the timer's second run posts the timeout about 5 s later.
        try {
            StringBuilder addr = new StringBuilder();
            addr.append("http://erp.devicecloud.example:8080/p6s/api/mgr/terminal/");
            addr.append("thrid/").append(AppConfig.serverPath);
            JSONObject requestdata = new JSONObject();
            requestdata.accumulate("account", userName);
            requestdata.accumulate("source", "1");
            requestdata.accumulate("mid", AppConfig.deviceId);
            HttpUtil.request(thridLoginHandler, addr.toString(),
                    2, requestdata.toString());
        } catch (Exception e) {
        }
    }
    /**
     * OK records consent only when the box is ticked but continues either way; Cancel just closes
     * the activity.
     */
    @Override
    public void onClick(View v) {
        int i = v.getId();
        if (i == R.id.btn_ok) {
            // 接受隐私协议，直接进入
            if (agreeCheckBox.isChecked()) {
                preferences.edit().putBoolean("privacyPolicy", true).commit();
                // 适配安卓6.0
            }
            // Runtime permission requests start at API 23 (M); older versions skip the chain.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                requestStoragePermission();
            } else {
                navigateToNextPage();
            }
        } else if (i == R.id.btn_cancel) {
            finish();
        }
    }
    /**
     * Request codes tell the three callbacks apart in onRequestPermissionsResult; the chain runs
     * storage (1001), then camera (1003), then audio (1002).
     */
    private int storagePermissionRequestCode = 1001;
    private int cameraPermissionRequestCode = 1003;
    private int audioPermissionRequestCode = 1002;
    /**
     * Only READ_EXTERNAL_STORAGE is checked, but six permissions are requested; when it is already
     * granted, the chain goes straight to the camera step.
     */
    private void requestStoragePermission() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.INTERNET,
                    Manifest.permission.ACCESS_NETWORK_STATE,
                    Manifest.permission.ACCESS_WIFI_STATE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.CHANGE_WIFI_STATE
            }
                    , storagePermissionRequestCode);
        } else {
            requestCameraPermission();
        }
    }

    /**
     * Checks CAMERA alone; the array starts with CAMERA, so its result comes back at index 0.
     */
    private void requestCameraPermission() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{
                    Manifest.permission.CAMERA,
                    Manifest.permission.WRITE_SETTINGS,
                    Manifest.permission.WAKE_LOCK,
                    "android.permission.RECEIVE_USER_PRESENT",
                    "com.sec.android.provider.badge.permission.READ",
                    "com.htc.launcher.permission.READ_SETTINGS",
                    "com.htc.launcher.permission.UPDATE_SHORTCUT",
                    "com.sonyericsson.home.permission.BROADCAST_BADGE",
                    "com.sonymobile.home.permission.PROVIDER_INSERT_BADGE",
                    "com.anddoes.launcher.permission.UPDATE_COUNT",
                    "com.majeur.launcher.permission.UPDATE_BADGE",
                    "com.huawei.android.launcher.permission.CHANGE_BADGE",
                    "com.huawei.android.launcher.permission.READ_SETTINGS",
                    "com.huawei.android.launcher.permission.WRITE_SETTINGS",
                    "android.permission.READ_APP_BADGE",
                    "com.oppo.launcher.permission.READ_SETTINGS",
                    "com.oppo.launcher.permission.WRITE_SETTINGS"
                    }
                    , cameraPermissionRequestCode);
        } else {
            requestAudioPermission();
        }
    }

    /**
     * Last step; when RECORD_AUDIO is already granted, it goes straight to navigateToNextPage.
     */
    private void requestAudioPermission() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{
                    Manifest.permission.RECORD_AUDIO,
                    Manifest.permission.DISABLE_KEYGUARD,
                    Manifest.permission.CHANGE_WIFI_MULTICAST_STATE,
                    Manifest.permission.VIBRATE,
                    Manifest.permission.CHANGE_CONFIGURATION,
                    Manifest.permission.MOUNT_UNMOUNT_FILESYSTEMS,
                    Manifest.permission.MODIFY_AUDIO_SETTINGS,
                    Manifest.permission.RECEIVE_BOOT_COMPLETED,
                    Manifest.permission.KILL_BACKGROUND_PROCESSES,
                    Manifest.permission.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS

                    }
                    , audioPermissionRequestCode);
        } else {
            navigateToNextPage();
        }
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Each step moves to the next one on a grant and asks for the same group again on a
        // denial; a step moves on once it may no longer ask. A null or short result
        // array also moves on.
        if (requestCode == storagePermissionRequestCode) {
            // Index 4 of the array sent by requestStoragePermission is READ_EXTERNAL_STORAGE, so
            // at least five results are needed to read it.
            if (grantResults != null && grantResults.length > 4) {
                if (grantResults[4] == PackageManager.PERMISSION_GRANTED) {
                    requestCameraPermission();
                    // 权限已被授予
                } else if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                        Manifest.permission.READ_EXTERNAL_STORAGE)) {

                    requestStoragePermission();
                    // 权限被拒绝
                } else {
                    requestCameraPermission();
                }
            } else {
                requestCameraPermission();
            }
        }
        // Separate ifs rather than else-if; the codes differ, so at most one block runs per
        // callback.
        if (requestCode == cameraPermissionRequestCode) {
            if (grantResults != null && grantResults.length > 0) {
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    requestAudioPermission();
                    // 权限已被授予
                } else if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                        Manifest.permission.CAMERA)) {
                    requestCameraPermission();
                    // 权限被拒绝
                } else {
                    requestAudioPermission();
                }
            } else {
                requestAudioPermission();
            }
        }
            if (requestCode == audioPermissionRequestCode) {
                if (grantResults != null && grantResults.length > 0) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        navigateToNextPage();
                        // 权限已被授予
                    } else if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                            Manifest.permission.RECORD_AUDIO)) {

                        requestAudioPermission();
                        // 权限被拒绝
                    } else {
                        navigateToNextPage();
                    }
                } else {
                    navigateToNextPage();
                }

            }
            // Called for every request code, after this activity's own handling.
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);

    }
}
