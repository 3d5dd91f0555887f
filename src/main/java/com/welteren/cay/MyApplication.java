/*
 * Sets up process-wide state when the app process starts. onCreate publishes the instance through
 * a static field, then sizes memory and video buffer limits from the device memory class and
 * creates the screenshot folder. It then initialises the device managers, loads the key,
 * credentials and a hashed device id from manifest meta-data into AppConfig, configures the client
 * and push SDKs, and starts the logging service. Several later steps pass the static instance, so
 * it is assigned first. onTerminate tears the device managers down.
 */
package com.welteren.cay;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;
import android.view.WindowManager;

import com.welteren.cay.config.AppConfigManager;
import com.welteren.core.utils.LogService;
import com.welteren.core.utils.PublicFunction;
import com.welteren.core.utils.PwdPolicyUtils;
import com.welteren.gcd10000.core.ReceiveSettingListener;
import com.welteren.gcd10000.core.global.ConstantsCore;
import com.welteren.gcd10000.core.global.DevicesCayManage;
import com.welteren.gcd10000.core.global.DevicesManage;
import com.welteren.gcd10000.core.global.DevicesOperate;
import com.velleno.vstream.R;

import lib.client.base.config.AppConfig;
import lib.client.sdk.ClientSdkConfig;
import lib.common.core.util.text.StringUtils;
import lib.push.sdk.PushClientSdkConfig;

public class MyApplication extends Application {

    /**
     * Static handle to the running Application, assigned at the start of onCreate and null before
     * then, so code that reads it earlier gets null.
     */
    public static MyApplication application = null;

    /**
     * Fills AppConfig from manifest meta-data and package info. If the package lookup throws
     * NameNotFoundException, the stack trace is printed and the remaining fields stay unset.
     */
    @SuppressLint("NewApi")
    private void loadAppMetadata() {
        try {
            ApplicationInfo appInfo = this.getPackageManager()
                    .getApplicationInfo(getPackageName(),
                            PackageManager.GET_META_DATA);
            PackageInfo pinfo = this.getPackageManager().getPackageInfo(getPackageName(),
                    0);
            AppConfig.appKey = appInfo.metaData.getString("WELTEREN_APPKEY");
            AppConfig.username = appInfo.metaData.getString("WELTEREN_USERNAME");
            // get() returns an Object, and concatenating it with an empty string turns whatever
            // type is stored, such as a number, into text.
            AppConfig.password = appInfo.metaData.get("WELTEREN_PASSWORD") + "";
            String androidID = Settings.Secure.getString(getContentResolver(),
                    Settings.Secure.ANDROID_ID);
            String deviceId = androidID + Build.SERIAL;
            if (!StringUtils.isEmpty(deviceId)) {
                // The hash input repeats ANDROID_ID before the serial: with ANDROID_ID "a1" and
                // serial "S9", the string hashed is "a1a1S9".
                AppConfig.deviceId = PwdPolicyUtils.md5(androidID
                        + deviceId);
            }
            AppConfig.versionName = pinfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    private void initSdkClient() {

        ClientSdkConfig.shareInstance().setModuleType(1);
        ClientSdkConfig.shareInstance().setPushChannnel("both");
        // The Handler is built on the thread running onCreate, so its callbacks run there. Codes
        // 1003 and 1004 are only logged, and neither changes any app state.
        ClientSdkConfig.shareInstance().init(application, new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 1003:
                        Log.i("MyApplication", "init success = " + (msg.what == 1003));
                        break;
                    case 1004:
                        Log.i("MyApplication", "init fail");
                        break;
                }
            }
        });
        ClientSdkConfig.shareInstance().setSmallIconId(R.drawable.ic_launcher);
        ClientSdkConfig.shareInstance().setLargeIconId(R.drawable.ic_launcher);
        ClientSdkConfig.shareInstance().setAppInfoName(R.string.app_name);
        ClientSdkConfig.shareInstance()
                .setReceiveMsService(
                        "com.welteren.cay.service.CustomService",
                        "com.welteren.cay.service.CustomService_START_SERVICE");
        PushClientSdkConfig.shareInstance().setSmallIconId(R.drawable.ic_launcher);
        PushClientSdkConfig.shareInstance().setLargeIconId(R.drawable.ic_launcher);
        PushClientSdkConfig.shareInstance().setAppInfoName(R.string.app_name);
        PushClientSdkConfig
                .shareInstance()
                .setReceiveMsService(
                        "com.welteren.cay.service.CustomService",
                        "com.welteren.cay.service.CustomService_START_SERVICE");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        application = this;

        ConstantsCore.SCREENSHOT_DIR = Environment.getExternalStorageDirectory() + "/cayvis/";
        ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);

        // getMemoryClass reports megabytes, and this field holds that value only until the branch
        // below overwrites it.
        ConstantsCore.lMaxMemory = manager.getMemoryClass();
        // A class of 256 or more selects the larger pair; for example, a class of 192 gets 512000
        // and 1024000. In both branches the video buffer is twice the memory limit.
        if (ConstantsCore.lMaxMemory >= 256 ) {
            ConstantsCore.lMaxMemory = 819200;
            ConstantsCore.lMaxVideoBuff = 1638400;
        } else {
            ConstantsCore.lMaxMemory = 512000;
            ConstantsCore.lMaxVideoBuff = 1024000;
        }

        // Created right after the path is assigned, so the folder exists from startup on.
        PublicFunction.createPath(ConstantsCore.SCREENSHOT_DIR);

        WindowManager wm = (WindowManager) this.getSystemService(WINDOW_SERVICE);
        wm.getDefaultDisplay().getWidth();
        wm.getDefaultDisplay().getHeight();

        PreferenceManager.getDefaultSharedPreferences(this);

        DevicesCayManage.getInstance().initAll();
        DevicesManage.getInstance().breakConnect();
        // Depends on application already being set, since the listener is obtained with it.
        DevicesOperate.getInstance().setCallBack(ReceiveSettingListener.getInstance(application));
        // Runs before initSdkClient, so AppConfig already holds the key, credentials and device id
        // when the SDK is initialised.
        loadAppMetadata();
        // Overwrites the stored logo value on every launch; the upgrade screen reads this key to
        // choose its download link.
        AppConfigManager.getInstance().putString(application, "object_logo", "Cayvis");
        initSdkClient();
        Intent LogIt = new Intent(application, LogService.class);
        LogIt.putExtra("ProjectName", "V-Stream");
        startService(LogIt);
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        // Releases the device managers set up in onCreate. Android calls onTerminate only in
        // emulated process environments, never on production devices.
        DevicesManage.getInstance().deinitAll();
    }
}
