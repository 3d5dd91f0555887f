/*
 * Static helpers for screen brightness. They read and write the system brightness and
 * auto-brightness settings, and set the brightness of a single activity window. System brightness
 * uses a 0 to 255 scale, which setBrightness converts to the window's 0.0 to 1.0 fraction.
 */
package com.velleno.vstream.activity.AddDevice;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.provider.Settings;
import android.view.WindowManager;

public class LuScreenBrightUtils {
    private static String TAG = "LuScreenBrightUtils";

    /**
     *判断是否开启了自动亮度调节
     */
    public static boolean isAutoBrightness(Context aContext){
        ContentResolver cr = aContext.getContentResolver();
        try {
            int automicBrightness = Settings.System.getInt(cr,Settings.System.SCREEN_BRIGHTNESS_MODE);
            // A missing setting is logged, and the method then returns false.
            return automicBrightness == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC?true:false;
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * 获取屏幕的亮度
     */
    public static int getScreenBrightness(Context aContext){
        int nowBrightnessValue = 0;
        ContentResolver cr = aContext.getContentResolver();
        try {
            // Returns 0 if the setting cannot be read.
            nowBrightnessValue = Settings.System.getInt(cr,Settings.System.SCREEN_BRIGHTNESS);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return nowBrightnessValue;
    }

    public static void setBrightness(Activity aActivity,int brightness){
        WindowManager.LayoutParams lp = aActivity.getWindow().getAttributes();
        // For example, 255 gives 1.0 and 128 gives about 0.502. Only this window changes.
        lp.screenBrightness = Float.valueOf(brightness) * (1f /255f);
        aActivity.getWindow().setAttributes(lp);
    }

    /**
     * 设置亮度模式
     */
    public static boolean autoBrightness(Context aContext, boolean auto){
        ContentResolver cr = aContext.getContentResolver();
        int mode = auto?Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC:Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL;
        // Returns the result of putInt. Writing system settings requires the WRITE_SETTINGS
        // permission.
        return Settings.System.putInt(cr,
                Settings.System.SCREEN_BRIGHTNESS_MODE,
                mode);
    }

    /**
     * 保存亮度设置值
     */
    public static void saveBrightness(Context aContext,int brightness) {
        ContentResolver resolver = aContext.getContentResolver();
        Uri uri = Settings.System.getUriFor("screen_brightness");
        // "screen_brightness" is the key behind Settings.System.SCREEN_BRIGHTNESS. Observers of
        // that URI are notified after the write.
        Settings.System.putInt(resolver, "screen_brightness", brightness);

        resolver.notifyChange(uri, null);
    }
}
