/*
 * Splash screen built on BaseStartPageActivity: supplies welcome and logo images and picks the
 * first screen once the base class calls startMainActivity. Each image getter returns a resource
 * id from SessionManager when it is positive, otherwise a bundled drawable. On Android M and
 * later, storage() may request permissions first; any permission result, and every earlier-Android
 * path, ends in initLogin. initLogin routes to MainActivity or LoginActivity using the stored
 * organization, the OEM build, the network type and a saved USER_ID. Two handlers turn replies
 * from login() and thrid() into stored session values and navigation.
 */
package com.velleno.vstream.activity;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.welteren.core.ui.activity.BaseStartPageActivity;
import com.welteren.core.utils.BadgeCountUtils;
import com.welteren.core.utils.HttpOperate;
import com.welteren.core.utils.Toast;
import com.welteren.erp.constants.ErpConstants;
import com.lingdian.common.tools.util.Tools;
import com.velleno.vstream.R;
import com.velleno.vstream.data.SessionManager;
import com.velleno.vstream.utils.DataUtils;
import com.velleno.vstream.utils.FileUtil;
import com.velleno.vstream.utils.Utils;

import java.io.File;

import org.json.JSONObject;

public class StartPageActivity extends BaseStartPageActivity {

    private static final String TAG = "StartPageActivity";
    private Context mContext;
    private boolean isLogin = false;

    @Override
    public int getWelecomPicFirst1() {
        // A stored value of 0 or less falls back to the bundled picture, e.g. 0 gives
        // R.drawable.img_welcome_pic1. The second, third and logo getters use the same rule with
        // their own keys.
        int welcome1 = SessionManager.getInstance().getIntValue(this,"img_welcome1");
        if (welcome1 > 0){
            return welcome1;
        }
        return  R.drawable.img_welcome_pic1;
    }

    @Override
    public int getWelecomPicFirst2() {
        int welcome2 = SessionManager.getInstance().getIntValue(this,"img_welcome2");
        if (welcome2 > 0){
            return welcome2;
        }
        return  R.drawable.img_welcome_pic2;
    }

    @Override
    public int getWelecomPicFirst3() {
        int welcome3 = SessionManager.getInstance().getIntValue(this,"img_welcome3");
        if (welcome3 > 0){
            return welcome3;
        }
        return  R.drawable.img_welcome_pic3;
    }

    @Override
    public int getWelecomPicSecond() {
        // Has no stored override; always the first bundled welcome picture.
        return  R.drawable.img_welcome_pic1;
    }

    @Override
    public int getWelecomPicLogo() {
        int logo = SessionManager.getInstance().getIntValue(this,"img_logo");
        if (logo > 0){
            return logo;
        }
        return R.drawable.img_welcome_logo;
    }

    @Override
    public void doClick(View view){
        super.doClick(view);
    }

    @Override
    public void startMainActivity() {
        // mContext is first assigned here, and mThridHandler and initFileDirs use it, so they
        // depend on this method having run.
        mContext = this;
        BadgeCountUtils.setBadgeCount(this, session.getInt("badgeCount", 0));
        Log.i(TAG, "..........1111");
        // Runtime permissions exist from Android 6.0 (M), so earlier versions skip the request and
        // go straight to initLogin.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            storage();
        } else {
            initLogin();
        }
    }

    /**
     * Receives replies to login(). NETWORK_FAILED clears the stored identity keys and still opens
     * MainActivity; what == 0 sends the user to LoginActivity; anything else is decoded by
     * DataUtils.alert.
     */
    Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            try {
                isLogin = true;
                if (msg.what == com.welteren.erp.operate.HttpOperate.NETWORK_FAILED) {
                    session.edit().remove("thridId").commit();
                    session.edit().remove("thridName").commit();
                    session.edit().remove("USER_ID").commit();
                    session.edit().remove("cid").commit();
                    Toast.makeShort(StartPageActivity.this, getString(R.string.server_data_exception));
                    startActivity(new Intent(StartPageActivity.this, MainActivity.class));
                    finish();
                } else if (msg.what == 0) {
                    Toast.makeShort(StartPageActivity.this, getString(R.string.login_fail));
                    startActivity(new Intent(StartPageActivity.this, LoginActivity.class));
                    finish();
                } else {
                    String result = DataUtils.alert(StartPageActivity.this, msg);
                    // "2" and "0" are failure codes leading to LoginActivity. Any other string
                    // longer than one character is parsed as JSON, while null or a single other
                    // character opens nothing.
                    if ("2".equals(result)) {
                        Toast.makeShort(StartPageActivity.this, getString(R.string.user_pwd_error));
                        startActivity(new Intent(StartPageActivity.this, LoginActivity.class));
                        finish();
                    } else if ("0".equals(result)) {
                        Toast.makeShort(StartPageActivity.this, getString(R.string.login_fail));
                        startActivity(new Intent(StartPageActivity.this, LoginActivity.class));
                        finish();
                    } else if (result != null && result.length() > 1) {
                        JSONObject jsonObject = new JSONObject(result);
                        // getString throws when "userId" is absent, which the catch below turns
                        // into a redirect to LoginActivity.
                        String userId = jsonObject.getString("userId");
                        session.edit().putString("USER_ID", userId).commit();
                        startActivity(new Intent(StartPageActivity.this, MainActivity.class));
                        finish();
                    }
                }
            } catch (Exception e1) {
                startActivity(new Intent(StartPageActivity.this, LoginActivity.class));
                finish();
                Log.e("", e1.toString(), e1);
            }
        }
    };

    private Handler mThridHandler = new Handler() {
        public void handleMessage(Message msg) {
            isLogin = true;
            // Replies to thrid(). A null or "-1" reply only shows a toast and stays on this
            // screen.
            if (msg.obj == null || "-1".equals(msg.obj)) {
                Toast.makeShort(mContext, mContext.getString(R.string.server_data_exception));
            } else {
                try {
                    String result = DataUtils.alert(mContext, msg);
                    if ("2".equals(result)) {
                        Toast.makeShort(mContext, mContext.getString(R.string.enterprise_serial_error));
                    } else if ("0".equals(result)) {
                        Toast.makeShort(mContext, mContext.getString(R.string.login_thrid_fail));
                    } else if (result != null && result.length() > 1) {
                        JSONObject jsonObject = new JSONObject(result);
                        // optString returns an empty string for a missing key instead of throwing,
                        // so an incomplete reply still stores values and opens MainActivity.
                        String userId = jsonObject.optString("userId");
                        String cid = jsonObject.optString("cid");
                        session.edit().putString("USER_ID", userId).commit();
                        session.edit().putString("cid", cid).commit();
                        finish();
                        startActivity(new Intent(mContext, MainActivity.class));
                    }
                } catch (Exception e1) {
                    Log.e(TAG, e1.toString(), e1);
                }
            }
        }
    };

    /**
     * One-time copy of an external-storage folder into the app's external files directory, guarded
     * by a SessionManager marker. The marker is written before copying, so a failed or partial
     * copy is not retried on later launches.
     */
    public void initFileDirs() {
        try {
            String userCode = SessionManager.getInstance().getStringValue(mContext,"20220310");
            if (userCode == null || userCode.length() == 0) {
                SessionManager.getInstance().putValue(mContext, "20220310", "exist");
                String sdcarddir = Environment.getExternalStorageDirectory()+"/cayvis/";
                // listFiles returns null when the folder does not exist, and then nothing is
                // copied.
                File[] fs = new File(sdcarddir).listFiles();
                if (fs != null && fs.length > 0) {
                    File photoDir =  getExternalFilesDir("");
                    copyFile(new File(sdcarddir), photoDir);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 文件夹拷贝
     *
     * @param srcDir 源文件目录
     * @param dstDir 目标文件目录
     **/
    private void copyFile(File srcDir, File dstDir) {
        String[] list =  srcDir.list();
        // Walks the tree depth first: each subdirectory is created under dstDir and recursed into,
        // and each file is copied by FileUtil.copyFile under the same name.
        File[] allFile = srcDir.listFiles();
        for (int i = 0; i < allFile.length; i++) {
            File temp = allFile[i];

            File tempFile = new File(dstDir, temp.getName());
            if (temp.isDirectory()) {
                tempFile.mkdirs();
                this.copyFile(temp, tempFile);
            } else {
                FileUtil.copyFile(temp,tempFile);
            }
        }
    }

    /**
     * Checks run in order and the first match wins: stored organization "CAY", then the ipliveplus
     * OEM build, then network type, then a saved USER_ID, else LoginActivity.
     */
    private void initLogin() {
        String organization = SessionManager.getInstance().getStringValue(this,"object_logo");
        if (!Tools.isEmpty(organization) && "CAY".equals(organization)){
            startActivity(new Intent(this, MainActivity.class));
            finish();
        } else if (Utils.g_current_oem == Utils.g_oem_ipliveplus) {
            // SetActivity reads this flag to hide its alarm row.
            session.edit().putBoolean("isLocal", true).commit();
            startActivity(new Intent(StartPageActivity.this, MainActivity.class));
            finish();
        } else {
            String userId = session.getString("USER_ID", "");
            String thridId = session.getString("thridId", "");
            String thridName = session.getString("account", "");
            String thridPwd = session.getString("password", "");
            boolean isPolicy = session.getBoolean("privacyPolicy", false);
            int api = HttpOperate.getAPNType(this);
            // A -1 from HttpOperate.getAPNType drops the saved user id and cid, so the next launch
            // cannot take the saved-user route.
            if (api == -1) {
                session.edit().remove("USER_ID").commit();
                session.edit().remove("cid").commit();
                Toast.makeShort(this, getString(R.string.server_data_exception));
                startActivity(new Intent(this, LoginActivity.class));
                finish();
            } else if (!Tools.isEmpty(userId)) {
                // The saved user id is placed in ErpConstants.cookieString before MainActivity
                // opens.
                ErpConstants.cookieString = userId;
                startActivity(new Intent(this, MainActivity.class));
                finish();
            } else {
                // Both branches open LoginActivity, so privacyPolicy does not change the route.
                if (isPolicy) {
                    startActivity(new Intent(this, LoginActivity.class));
                    finish();
                } else {
                    startActivity(new Intent(this, LoginActivity.class));
                    finish();
                }
            }
        }
    }

    private void login(String userName, String password) {
        JSONObject jsonObject = new JSONObject();
        // A failure while building the JSON is only logged, and the request is still sent with
        // whatever was built.
        try {
            jsonObject.accumulate("httpd_username", userName);
            jsonObject.accumulate("httpd_password", password);
        } catch (Exception e) {
            Log.e(TAG, e.toString(), e);
        }
        String url = "https://www.cloud.vendor.example/tool/index.php";
        // The reply arrives on mHandler on the thread that created it.
        com.welteren.erp.operate.HttpOperate.request(mHandler, url, com.welteren.erp.operate.HttpOperate.METHOD_GET, jsonObject.toString());
    }

    private void thrid(String account) {
        try {
            // 第三方登录
            String url = "http://erp.cloud.example:8080/p6s/api/mgr/terminal/thrid/" + ErpConstants.WELTEREN_APPKEY;
            JSONObject jsonObject = new JSONObject();
            jsonObject.accumulate("account", account);
            jsonObject.accumulate("source", "1");
            jsonObject.accumulate("mid", ErpConstants.WELTEREN_MID);
            com.welteren.erp.operate.HttpOperate.request(mThridHandler, url, com.welteren.erp.operate.HttpOperate.METHOD_POST, jsonObject.toString());
        } catch (Exception e) {
        }
    }

    /**
     * Request code for the permission request; onRequestPermissionsResult does not check it.
     */
    private int STORAGE = 1001;

    private void storage() {
        // Only read-storage access decides whether to ask. If it is already granted, initLogin
        // runs even when other listed permissions are missing.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(StartPageActivity.this, new String[]{
                    Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.ACCESS_WIFI_STATE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.RECORD_AUDIO,
                    Manifest.permission.CAMERA,
                    Manifest.permission.CHANGE_WIFI_STATE
            }, STORAGE);
        } else {
            initLogin();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Runs for any request code and whatever the user granted, so a denial still continues to
        // login routing.
        initLogin();
    }
}
