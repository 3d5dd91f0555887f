/*
 * Acts as a start page that supplies welcome and logo drawables, with config overrides, to
 * BaseStartPageActivity, and routes the user onward when the base calls startMainActivity. On API
 * 23 and above it first walks a permission chain of storage, then camera, then audio; each step
 * asks for its group only if one key permission is missing, and advances from
 * onRequestPermissionsResult. The chain ends in checkLoginAndNavigate, which picks MainActivity or
 * LoginActivity from a config key and the stored session. Two handlers turn login replies into
 * session entries and a next screen. Both mark hasResponded, and context is assigned only in
 * startMainActivity.
 */
package com.welteren.cay.activity;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;

import com.welteren.cay.config.AppConfigManager;
import com.welteren.cay.utils.LoginResultParser;
import com.welteren.core.ui.activity.BaseStartPageActivity;
import com.welteren.core.utils.BadgeCountUtils;
import com.welteren.core.utils.HttpOperate;
import com.welteren.core.utils.Toast;
import com.velleno.vstream.R;

import org.json.JSONObject;

import lib.app.core.config.AppConfig;
import lib.common.core.text.util.StringUtils;

public class StartPageActivity extends BaseStartPageActivity {
    private static final String TAG = StartPageActivity.class.getSimpleName();
    private boolean hasResponded;

    /**
     * Created without a Looper, so it is tied to the thread running field initialisation, the main
     * thread for an activity.
     */
    Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            try {
                hasResponded = true;
                int code = msg.what;
                // msg.what selects the case: -1 clears the stored third-party ids, user id and cid
                // and still opens MainActivity, 0 sends the user to login, and any other value is
                // handed to LoginResultParser.
                if (code == -1) {
                    session.edit().remove("thridId").commit();
                    session.edit().remove("thridName").commit();
                    session.edit().remove("USER_ID").commit();
                    session.edit().remove("cid").commit();
                    Toast.makeShort(StartPageActivity.this,
                            getString(R.string.server_data_exception));
                    startActivity(new Intent(StartPageActivity.this, MainActivity.class));
                    StartPageActivity.this.finish();
                } else if (code == 0) {
                    Toast.makeShort(StartPageActivity.this,
                            getString(R.string.login_fail));
                    startActivity(new Intent(StartPageActivity.this, LoginActivity.class));
                    StartPageActivity.this.finish();
                } else {
                    String resultStr = LoginResultParser.parseResult(StartPageActivity.this, msg);
                    // "2" and "0" both lead to LoginActivity with different toasts; a longer
                    // string is parsed as JSON, while null or any other one-character result
                    // leaves this activity open with nothing started.
                    if ("2".equals(resultStr)) {
                        Toast.makeShort(StartPageActivity.this,
                                getString(R.string.user_pwd_error));
                        startActivity(new Intent(StartPageActivity.this, LoginActivity.class));
                        StartPageActivity.this.finish();
                    } else if ("0".equals(resultStr)) {
                        Toast.makeShort(StartPageActivity.this,
                                getString(R.string.login_fail));
                        startActivity(new Intent(StartPageActivity.this, LoginActivity.class));
                        StartPageActivity.this.finish();
                    } else if (resultStr != null && resultStr.length() > 1) {
                        JSONObject json = new JSONObject(resultStr);
                        // getString throws when "userId" is absent, which lands in the catch below
                        // and opens LoginActivity instead.
                        String userId = json.getString("userId");
                        session.edit().putString("USER_ID", userId).commit();
                        //跳转到主界面
                        startActivity(new Intent(StartPageActivity.this, MainActivity.class));
                        StartPageActivity.this.finish();
                    }
                }
            } catch (Exception e) {
                startActivity(new Intent(StartPageActivity.this, LoginActivity.class));
                StartPageActivity.this.finish();
                Log.e("", e.toString(), e);
            }
        }

    };
    /**
     * Distinct request codes let onRequestPermissionsResult tell which step of the chain answered.
     */
    private int requestCodeStorage = 1001;
    private int requestCodeAudio = 1002;
    private int requestCodeCamera = 1003;
    private void requestCameraPermission() {
        // Only CAMERA is checked, but when it is missing the whole list, including launcher badge
        // permissions, is requested under requestCodeCamera; when it is held the chain goes
        // straight to the audio step.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            String[] permissions = new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_SETTINGS,
                    Manifest.permission.WAKE_LOCK, "android.permission.RECEIVE_USER_PRESENT",
                    "com.sec.android.provider.badge.permission.READ", "com.htc.launcher.permission.READ_SETTINGS",
                    "com.htc.launcher.permission.UPDATE_SHORTCUT", "com.sonyericsson.home.permission.BROADCAST_BADGE",
                    "com.sonymobile.home.permission.PROVIDER_INSERT_BADGE", "com.anddoes.launcher.permission.UPDATE_COUNT",
                    "com.majeur.launcher.permission.UPDATE_BADGE", "com.huawei.android.launcher.permission.CHANGE_BADGE",
                    "com.huawei.android.launcher.permission.READ_SETTINGS", "com.huawei.android.launcher.permission.WRITE_SETTINGS",
                    "android.permission.READ_APP_BADGE", "com.oppo.launcher.permission.READ_SETTINGS",
                    "com.oppo.launcher.permission.WRITE_SETTINGS"};
            ActivityCompat.requestPermissions(this, permissions, requestCodeCamera);
            return;
        } else {
            requestAudioPermission();
        }
    }

    Handler handler2 = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            hasResponded = true;
            // An obj of null or the string "-1" shows the server-data error and goes nowhere;
            // otherwise the parser result decides as in the first handler, except that "2" and "0"
            // only show a toast and keep this screen. Parsing, toasts and the intent all use
            // context, which is set only in startMainActivity.
            if (msg.obj != null && !"-1".equals(msg.obj)) {
                try {
                    String resultStr = LoginResultParser.parseResult(context, msg);
                    if ("2".equals(resultStr)) {
                        Toast.makeShort(context, context.getString(R.string.enterprise_serial_error));
                    } else if ("0".equals(resultStr)) {
                        Toast.makeShort(context, context.getString(R.string.login_thrid_fail));
                    } else if (resultStr != null && resultStr.length() > 1) {
                        JSONObject json = new JSONObject(resultStr);
                        // optString yields an empty string for a missing key, so unlike the first
                        // handler a reply without "userId" or "cid" still stores both and opens
                        // MainActivity.
                        String userId = json.optString("userId");
                        String cid = json.optString("cid");
                        session.edit().putString("USER_ID", userId).commit();
                        session.edit().putString("cid", cid).commit();
                        StartPageActivity.this.finish();
                        startActivity(new Intent(context, MainActivity.class));
                    }
                } catch (Exception e) {
                    Log.e(TAG, e.toString(), e);
                }
            } else {
                Toast.makeShort(context, context.getString(R.string.server_data_exception));
            }
        }

    };

    private void checkLoginAndNavigate() {
        String deviceKey=AppConfigManager.getInstance().getStringValue(this,"object_logo");
        Intent intent=null;
        // The "object_logo" value "CAY" sends the user to MainActivity without reading any session
        // entries or checking the network.
        if(!StringUtils.isEmpty(deviceKey)&&"CAY".equals(deviceKey)){
            intent=new Intent(this, MainActivity.class);
        }else{
            // Builds whose app name starts with "IP Life" get "isLocal" set to true in the session
            // before the login check.
            if(getString(R.string.app_name).startsWith("IP Life")){
                session.edit().putBoolean("isLocal",true).commit();
            }

            String USER_ID = session.getString("USER_ID", "");
            String thridId = session.getString("thridId", "");
            String account = session.getString("account", "");
            String password = session.getString("password", "");
            boolean isPrivacyPolicy = session.getBoolean("privacyPolicy", false);
            int APNType = HttpOperate.getAPNType(this);
            // A -1 from HttpOperate.getAPNType clears the stored user id and cid, shows the
            // server-data error and opens LoginActivity, returning before the shared startActivity
            // at the end.
            if (APNType == -1) {
                session.edit().remove("USER_ID").commit();
                session.edit().remove("cid").commit();
                Toast.makeShort(this, getString(R.string.server_data_exception));
                startActivity(new Intent(this, LoginActivity.class));
                StartPageActivity.this.finish();
                return;
            }

            // An empty stored user id means login is needed; otherwise the id is copied into the
            // global AppConfig.userId before MainActivity opens.
            if (StringUtils.isEmpty(USER_ID)) {
                intent=new Intent(this, LoginActivity.class);
            } else {
                AppConfig.userId = USER_ID;
                intent=new Intent(this, MainActivity.class);
            }
        }
        startActivity(intent);
        StartPageActivity.this.finish();
    }

    @Override
    public int getWelecomPicFirst1() {
        // A result above zero is taken as a configured drawable; zero or less falls back to the
        // bundled image, and the other welcome and logo getters with a lookup follow the same
        // rule.
        int resource = AppConfigManager.getInstance().getDrawableId(this, "img_welcome1");
        if (resource > 0) {
            return resource;
        }
        return R.drawable.img_welcome_pic1;
    }


    @Override
    public int getWelecomPicFirst2() {
        int resource = AppConfigManager.getInstance().getDrawableId(this, "img_welcome2");
        if (resource > 0) {
            return resource;
        }
        return R.drawable.img_welcome_pic2;
    }

    @Override
    public int getWelecomPicFirst3() {
        int resource = AppConfigManager.getInstance().getDrawableId(this, "img_welcome3");
        if (resource > 0) {
            return resource;
        }
        return R.drawable.img_welcome_pic3;
    }

    @Override
    public int getWelecomPicSecond() {
        // No config lookup here; the bundled first welcome image is always returned.
        return R.drawable.img_welcome_pic1;
    }

    @Override
    public int getWelecomPicLogo() {
        int resource = AppConfigManager.getInstance().getDrawableId(this, "img_logo");
        if (resource > 0) {
            return resource;
        }
        return R.drawable.img_welcome_logo;
    }

    @Override
    public void doClick(View view) {
        super.doClick(view);
    }

    private Context context;

    @Override
    public void startMainActivity() {
        // Must be set here before handler2 runs, since handler2 reads context for parsing, toasts
        // and the MainActivity intent.
        context = this;
        // The stored badge count, 0 when absent, is applied before navigation starts.
        int badgeCount = session.getInt("badgeCount", 0);
        BadgeCountUtils.setBadgeCount(this, badgeCount);
        // Runtime permission requests exist only from API 23, so older versions go straight to the
        // login check.
        if(Build.VERSION.SDK_INT>=23){
            requestStoragePermission();
        }else{
            checkLoginAndNavigate();
        }
    }

    private void requestStoragePermission() {
        // READ_EXTERNAL_STORAGE stands for the whole group: only it is checked, and it sits at
        // index 4 of the requested array (INTERNET 0, ACCESS_NETWORK_STATE 1, ACCESS_WIFI_STATE 2,
        // WRITE_EXTERNAL_STORAGE 3), which is the index onRequestPermissionsResult reads.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            String[] permissions = new String[]{Manifest.permission.INTERNET,
                    Manifest.permission.ACCESS_NETWORK_STATE,
                    Manifest.permission.ACCESS_WIFI_STATE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.CHANGE_WIFI_STATE};
            ActivityCompat.requestPermissions(this, permissions, requestCodeStorage);
            return;
        } else {
            requestCameraPermission();
        }
    }

    private void requestAudioPermission() {
        // RECORD_AUDIO is the only one checked and sits at index 0, so the result handler reads
        // grantResults[0]; once it is held the chain ends in checkLoginAndNavigate.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            String[] permissions = new String[]{Manifest.permission.RECORD_AUDIO,
                    Manifest.permission.DISABLE_KEYGUARD, Manifest.permission.CHANGE_WIFI_MULTICAST_STATE,
                    Manifest.permission.VIBRATE, Manifest.permission.CHANGE_CONFIGURATION,
                    Manifest.permission.MOUNT_UNMOUNT_FILESYSTEMS, Manifest.permission.MODIFY_AUDIO_SETTINGS,
                    Manifest.permission.RECEIVE_BOOT_COMPLETED, Manifest.permission.KILL_BACKGROUND_PROCESSES,
                    Manifest.permission.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS};
            ActivityCompat.requestPermissions(this, permissions, requestCodeAudio);
        } else {
            checkLoginAndNavigate();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // A null grantResults counts as granted. On denial the same group is asked again while it
        // may still be asked, so the chain advances once the checked entry is granted or refused
        // for good.
        if (requestCode == requestCodeStorage) {
            // An empty grantResults, as returned when the request is interrupted, fails the length
            // test, so the rationale check alone decides between moving on and asking again.
            if (grantResults == null || (grantResults.length > 4 && grantResults[4] == PackageManager.PERMISSION_GRANTED)
                    || !ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
                requestCameraPermission();
            } else {
                requestStoragePermission();
            }
        }
        // These are separate if blocks, but only one matches because the three codes differ;
        // CAMERA is at index 0 of its requested array.
        if (requestCode == requestCodeCamera) {
            if (grantResults == null || (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    || !ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)) {
                requestAudioPermission();
            } else {
                requestCameraPermission();
            }
        }
        if (requestCode == requestCodeAudio) {
            if (grantResults == null || (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    || !ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.RECORD_AUDIO)) {
                checkLoginAndNavigate();
            } else {
                requestAudioPermission();
            }
        }

        // The base class is also passed every result after this dispatch.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
