/*
 * Fills the shared ErpConstants account fields when the service is created, reading the app key,
 * user name and password from the application's manifest meta-data and the device software version
 * from TelephonyManager. Otherwise the service does no work of its own.
 */
package com.welteren.erp.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.IBinder;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.welteren.erp.constants.ErpConstants;

public class WelterenService extends Service
{
    /** 日志标注. */
    private static final String TAG = WelterenService.class.getSimpleName();
    
    @Override
    public IBinder onBind(Intent intent)
    {
        // Returning null means the service can only be started, never bound.
        return null;
    }
    
    @Override
    public void onCreate()
    {
        super.onCreate();
        Log.i(TAG, "mothed:onCreate");
        try
        {
            ApplicationInfo info = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
            TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            // If the manifest has no meta-data bundle, the NullPointerException is caught below
            // and any fields not yet assigned keep their previous values.
            ErpConstants.WELTEREN_APPKEY = info.metaData.getString("WELTEREN_APPKEY");
            ErpConstants.WELTEREN_USERNAME = info.metaData.getString("WELTEREN_USERNAME");
            // String.valueOf(get(...)) turns a numeric manifest value into text; an absent key
            // gives the text "null".
            ErpConstants.WELTEREN_PASSWORD = String.valueOf(info.metaData.get("WELTEREN_PASSWORD"));
            ErpConstants.WELTEREN_MID = telephonyManager.getDeviceSoftwareVersion();
        }
        catch(Exception e)
        {
            Log.e(TAG, e.toString(), e);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        Log.i(TAG, "mothed:onStartCommand");
        // This only logs, then returns Service's default restart behaviour.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy()
    {
        Log.i(TAG, "mothed:onDestroy");
        super.onDestroy();
    }
}
