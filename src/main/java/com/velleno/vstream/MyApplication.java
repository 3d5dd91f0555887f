/*
 * Sets process-wide state once at startup: shared constants such as the screenshot folder, memory
 * budgets and screen size, a crash handler, the device managers, account values read from manifest
 * meta-data, and push notifications with their channel. Other code reads these through static
 * fields such as app, iScreenWidth and the ConstantsCore values, so they hold their values only
 * after onCreate has run. onTerminate passes cleanup to the device manager.
 */
package com.velleno.vstream;

import android.app.ActivityManager;
import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.AudioAttributes;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;
import android.view.WindowManager;

import com.welteren.core.utils.PublicFunction;
import com.welteren.core.utils.PwdPolicyUtils;
import com.welteren.erp.constants.ErpConstants;
import com.welteren.gcd10000.core.ReceiveSettingListener;
import com.welteren.gcd10000.core.global.ConstantsCore;
import com.welteren.gcd10000.core.global.DevicesCayManage;
import com.welteren.gcd10000.core.global.DevicesManage;
import com.welteren.gcd10000.core.global.DevicesOperate;
import com.welteren.pushcore.PushConstants;
import com.welteren.pushcore.PushManager;
import com.lingdian.common.tools.util.Tools;
import com.velleno.vstream.data.SessionManager;
import com.velleno.vstream.service.CustomService;
import com.velleno.vstream.utils.LuCrashHandler;
import com.velleno.vstream.utils.Utils;

public class MyApplication extends Application {

    public static int iScreenWidth;

    public static int iScreenHeight;
    /**
     * Assigned first in onCreate, before any other setup step, so the listener, preferences and
     * push setup below can all be given it.
     */
    public static MyApplication app;
    private SharedPreferences session;
    private static String TAG = "MyApplication";

    @Override
    public void onCreate() {
        super.onCreate();
        app = this;

        // The trailing slash lets callers append a file name directly; the folder itself is
        // created by createPath once the crash handler is installed.
        ConstantsCore.SCREENSHOT_DIR = getExternalFilesDir("")
                .getAbsolutePath()
                + "/";
        // getMemoryClass gives the per-app heap limit in megabytes, and the same field is then
        // overwritten with a budget. For a class of 512, the video buffer becomes 1,638,400 and
        // the memory value 819,200. Below 256, for example 192, they become 1,024,000 and 512,000.
        ConstantsCore.lMaxMemory = ((ActivityManager) getSystemService("activity")).getMemoryClass();
        if (ConstantsCore.lMaxMemory >= 256) {
            ConstantsCore.lMaxVideoBuff = 1024 * 1600;
            ConstantsCore.lMaxMemory = 1024 * 800;
        } else {
            ConstantsCore.lMaxVideoBuff = 1024 * 1000;
            ConstantsCore.lMaxMemory = 1024 * 500;
        }

      LuCrashHandler.getInstance().init(getApplicationContext());
      PublicFunction.createPath(ConstantsCore.SCREENSHOT_DIR);

        WindowManager windowManager = (WindowManager) this.getSystemService("window");
        // Measured once, in pixels, in whatever orientation the display has at startup; rotating
        // later does not update these fields.
        iScreenWidth = windowManager.getDefaultDisplay().getWidth();
        iScreenHeight = windowManager.getDefaultDisplay().getHeight();

        /*
         * 获取基础参数
         */
        session = PreferenceManager.getDefaultSharedPreferences(app);
        DevicesCayManage.getInstance().initAll(); // 初始化服务器列表
        DevicesManage.getInstance().breakConnect(); // 断开所有已经登录的设备
        // The settings listener is built from app, which is why app must already be set at this
        // point.
        DevicesOperate.getInstance().setCallBack(ReceiveSettingListener.getInstance(app));
        loadWelterenInfo();
        SessionManager.getInstance().putValue(app, "object_logo", "Cayvis");
        push();
    }

    private void push() {
        PushManager.getInstance().setPushLogLevel(1);
        PushManager.getInstance().setInitMode("fcm");
        // Only whether a saved subscription token exists is logged, never the token itself.
        String subToken = PreferenceManager.getDefaultSharedPreferences(app).getString("sub_token", "");
        Log.d(TAG, "sub token present: " + !subToken.isEmpty());
        // The Handler is created on the main thread during onCreate, so init results are handled
        // there. Only success and failure are acted on; other message codes are ignored.
        PushManager.getInstance().init(app, new Handler(){
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case PushConstants.INIT_SUCCESS:
                        Log.e(TAG, "init success = " + (msg.what == PushConstants.INIT_SUCCESS) + ", token present=" + !PreferenceManager.getDefaultSharedPreferences(app).getString("sub_token", "").isEmpty());
                        break;
                    case PushConstants.INIT_FAIL:
                        Log.i(TAG, "init fail");
                        break;
                }
            }
        });
        PushManager.getInstance().setNotiImgRes(R.drawable.ic_launcher);
        PushManager.getInstance().setNotiTitleRes(R.string.app_name);
        PushManager.getInstance().setNotiContentRes(R.string.default_notify_content);

        PushManager.getInstance().setReceiveService("com.fcm.MyFirebaseMessagingService", "com.google.firebase.MESSAGING_EVENT");
        // DPS pushes come as the broadcast com.dps.ppcs_api.PUSH_SUCCESS, which CustomService receives.
        startService(new Intent(this, CustomService.class));

        createPushChannel();
    }

  private void createPushChannel(){
      NotificationManager  mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

      // 通道ID、通道名称、重要性
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

          // Channels exist only from API 26, so on older versions this method does nothing.
          // Creating the same channel on every launch is allowed, and it does not change the sound
          // or importance of a channel that already exists.
          NotificationChannel mChannel = new NotificationChannel(Utils.getChannelID(), Utils.getChannelName(), NotificationManager.IMPORTANCE_HIGH);
          // Alarm usage routes the default notification tone through the alarm volume.
          AudioAttributes audioAttributes = new AudioAttributes.Builder()
                  .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                  .setUsage(AudioAttributes.USAGE_ALARM)
                  .build();
          mChannel.setSound(Settings.System.DEFAULT_NOTIFICATION_URI, audioAttributes);
          mNotificationManager.createNotificationChannel(mChannel);
      }
  }

    /*
     * 程序结束 释放回收线程和对应内存
     * 
     * @see android.app.Application#onTerminate()
     */
    @Override
    public void onTerminate() {
        super.onTerminate();
        DevicesManage.getInstance().deinitAll();
    }

    private void loadWelterenInfo() {
        try {
            // Only NameNotFoundException is caught here.
            ApplicationInfo appInfo = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);

            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            // getString gives null for a missing key. String.valueOf on the password turns a
            // missing key into the text "null" and a numeric value into its digits.
            ErpConstants.WELTEREN_APPKEY = appInfo.metaData.getString("WELTEREN_APPKEY");
            ErpConstants.WELTEREN_USERNAME = appInfo.metaData.getString("WELTEREN_USERNAME");
            ErpConstants.WELTEREN_PASSWORD = String.valueOf(appInfo.metaData.get("WELTEREN_PASSWORD"));

            String androidId = Settings.Secure.getString(getContentResolver(),
                    Settings.Secure.ANDROID_ID);
            String serialNumber = Build.SERIAL;
            // mid joins the Android ID and the serial, and the hash input repeats the Android ID:
            // an ID of a1 with serial s9 hashes the text a1a1s9.
            String mid = androidId + serialNumber;
            if (!Tools.isEmpty(mid)) {
                ErpConstants.WELTEREN_MID = PwdPolicyUtils.md5(androidId + mid);
            }
            ErpConstants.WELTEREN_VERSION_NO = packageInfo.versionName;

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    private void test() {
    }
}
