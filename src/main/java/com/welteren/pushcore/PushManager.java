/*
 * Singleton front end that obtains a push token, stores it, and routes subscribe, check and enable
 * calls to either AiPNSDK or WiPNSDK. init reads the token saved under
 * PushConstants.TOKEN_SAVE_NAME in default preferences. If no usable token is cached, it fetches
 * one from FCM or DPS according to initMode and reports INIT_SUCCESS or INIT_FAIL through a
 * Message from the caller's Handler. subOrUnSub depends on that saved token: it copies the token
 * and app name into static fields of both SDKs before routing by device ID prefix, so init must
 * have succeeded first. The remaining methods parse FCM payload text and query device XML for
 * validity and SubKey.
 */
package com.welteren.pushcore;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;

import com.welteren.core.utils.Base64Util;
import com.welteren.pushcore.aipn.AiPNSDK;
import com.welteren.utils.PushLog;
import com.welteren.utils.xml.HttpUtils;
import com.welteren.utils.xml.P2PV2;
import com.welteren.utils.xml.XmlUtils;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;

import java.io.UnsupportedEncodingException;
import java.util.List;

import org.json.JSONObject;

public class PushManager {

    /**
     * Compared case-insensitively by init; only dps and fcm have their own branch, so Huawei, both
     * or any other value takes the FCM-then-DPS path.
     */
    public  static final String INIT_MODE_HUAWEI = "Huawei";
    public  static final String INIT_MODE_FCM = "fcm";
    public  static final String INIT_MODE_DPS = "dps";
    public  static final String INIT_MODE_BOTH = "both";

    /**
     * Channel numbers handed to AiPNSDK: 0 for IDs whose first dash segment is IOT-typed, 10000
     * for URM ones.
     */
    public static final int INIT_IOTB_CHANNEL = 0;
    public static final int INIT_URM_CHANNEL = 10000;

    public static final String SUB_KEY_DEFAULT = "ABCD5efg5";

    private static PushManager instance;

    private String initMode = INIT_MODE_BOTH;
    private Handler targetHandler;
    private String fcm_token = "";

    public String serviceClassName = "";
    public String serviceIntentString = "";

    /**
     * Set to true by checkGoogleServiceEnable once Play services report SUCCESS and never reset
     * here, so later fcmInit calls skip the availability check.
     */
    private static boolean isGoogleSupport = false;
    private static boolean isHuaweiSupport = false;

    private int notiImgRes = 0;
    private int notiTitleRes = 0;
    private int notiContentRes = 0;

    private PushManager() {

    }

    /**
     * The null test is repeated inside the lock so a thread that waited on the lock reuses the
     * instance created by the thread ahead of it.
     */
    public static PushManager getInstance() {
        if (instance == null) {
            synchronized (PushManager.class) {
                if (instance == null) {
                    instance = new PushManager();
                }
            }
        }
        return instance;
    }

    public static boolean isIsHuaweiSupport() {
        return PushManager.isHuaweiSupport;
    }

    public static void setIsHuaweiSupport(boolean isHuaweiSupport) {
        PushManager.isHuaweiSupport = isHuaweiSupport;
    }

    public int getNotiImgRes() {
        return notiImgRes;
    }

    public void setNotiImgRes(int notiImgRes) {
        this.notiImgRes = notiImgRes;
    }

    public int getNotiTitleRes() {
        return notiTitleRes;
    }

    public void setNotiTitleRes(int notiTitleRes) {
        this.notiTitleRes = notiTitleRes;
    }

    public int getNotiContentRes() {
        return notiContentRes;
    }

    /**
     * Reports whatever the last prepare call wrote into WiPNSDK: DPS or FCM.
     */
    public String getAGName(){
        return WiPNSDK.getInstance().AG_Name;
    }

    public void setNotiContentRes(int notiContentRes) {
        this.notiContentRes = notiContentRes;
    }

    /**
     * The Message is obtained once here and passed down; each path below (cached token, dpsInit,
     * fcmInit or the asynchronous FCM callback) sends it exactly once.
     */
    public void init(Context context, Handler handler) {

        getInstance().targetHandler = handler;
        Message msg = handler.obtainMessage();
        SharedPreferences session = PreferenceManager.getDefaultSharedPreferences(context);
        String session_token = session.getString(PushConstants.TOKEN_SAVE_NAME, "");

        // A stored token over 60 characters is reported at once, with the token in the message
        // Bundle; a token of 60 characters or fewer, which subOrUnSub treats as DPS, fails this
        // test, so DPS init runs again on every call.
        if(session_token.length() > 60) {
            PushLog.d("PushManager", "init fcm: " + session_token);
            msg.what = PushConstants.INIT_SUCCESS;
            Bundle data = new Bundle();
            data.putString(PushConstants.TOKEN_SAVE_NAME, session_token);
            msg.setData(data);
            msg.sendToTarget();
        } else {

            if (PushManager.INIT_MODE_DPS.equalsIgnoreCase(initMode)) {

                PushLog.d("PushManager", "init fcm 333");
                dpsInit(context, session, msg);

            } else if (PushManager.INIT_MODE_FCM.equalsIgnoreCase(initMode)) {
                PushLog.d("PushManager", "init fcm 444");
                fcmInit(context, session, msg, PushManager.INIT_MODE_FCM);

            } else { /*both*/
                PushLog.d("PushManager", "init fcm 555");
                fcmInit(context, session, msg, PushManager.INIT_MODE_BOTH);

            }
        }
    }

    public boolean isSupportSub(String uid) {
        return true;
    }

    
    /**
     * Returns -1 when no token has been saved and 0 otherwise, whatever the SDK call below does.
     */
    public int subOrUnSub(Context context, Handler handler, String gAPP_Name, String uid, boolean isSub, String underID, String payload) {

        SharedPreferences session = PreferenceManager.getDefaultSharedPreferences(context);
        String token = session.getString(PushConstants.TOKEN_SAVE_NAME, "");

        // Token length decides the transport: over 60 characters means FCM, 1 to 60 means DPS;
        // either prepare call writes the same app name, token and AG_Name into both SDKs' static
        // fields.
        if (token.length() > 60) {
            fcmPrepare(context, gAPP_Name, token);
        } else if (token.length() > 0) {
            dpsPrepare(context, gAPP_Name, token);
        } else {
            PushLog.e("push_", "token is null --- not init");
            return -1;
        }

        // The payload is sent as Base64 of its UTF-8 bytes; if encoding threw, the raw payload
        // text would be passed on instead.
        String encStr = payload;
        try {
            byte[] arr = payload.getBytes("UTF-8");
            encStr = Base64Util.encode(arr);

        } catch (UnsupportedEncodingException e) {
            Log.e("PushManager",e.getMessage(),e);
        }

        //如果是IOT 和 URM设备的订阅，走AiPN SDK；其他设备走WiPN SDK
        String[] list = uid.split("-");
        // Only the first dash-separated segment is tested: for uid "URM-1234" it is "URM", which
        // selects channel 10000; IOT anywhere in the segment is checked first and selects channel
        // 0.
        if (list!=null && list[0] != null && list[0].contains("IOT")) {
            AiPNSDK.getInstance().subOrUnSub(handler, uid, underID, isSub, INIT_IOTB_CHANNEL, encStr);
        } else if (list!=null && list[0] != null && list[0].startsWith("URM")) {
            AiPNSDK.getInstance().subOrUnSub(handler, uid, underID, isSub, INIT_URM_CHANNEL, encStr);
        } else {
            // WiPNSDK receives neither underID nor the encoded payload.
            WiPNSDK.getInstance().subOrUnSub(handler, uid, isSub);
        }
        return 0;
    }

    

    /**
     * Routing here uses the first dash segment of underID, not uid; IOT anywhere in it or a URM
     * prefix sends the check to AiPNSDK, and the SDK's int result is returned unchanged.
     */
    public int checkSubscribe(Handler handler, String gAPP_Name, String uid, String sncode, String underID) {
        
        String[] arr = underID.split("-");
        
        //如果是IOT 和 URM设备的订阅，走AiPN SDK；其他设备走WiPN SDK
        if (arr != null && arr[0] != null && (arr[0].contains("IOT") || arr[0].startsWith("URM"))) { 
            return AiPNSDK.getInstance().checkSubscribe(handler,gAPP_Name,uid,sncode,underID);
        } else {
            return WiPNSDK.getInstance().checkSubscribe(handler,gAPP_Name,uid,sncode,underID);
        }
    }

    /**
     * Routing here reads the first dash segment of appVersion and requires IOT as a prefix, unlike
     * the anywhere-in-segment test in subOrUnSub; every branch passes true as the enable flag.
     */
    public int enablePush(String gAPP_Name,String uid,String ublicKey, String appVersion) {
        
        String[] arr = appVersion.split("-");
      
        //如果是IOT 和 URM设备的订阅，走AiPN SDK；其他设备走WiPN SDK
        if (arr != null && arr[0] != null && arr[0].startsWith("IOT")) {        
            return AiPNSDK.getInstance().enablePush(gAPP_Name,uid,ublicKey,appVersion,true,INIT_IOTB_CHANNEL);
        } else {
            if (arr != null && arr[0] != null && arr[0].startsWith("URM")) {
                return AiPNSDK.getInstance().enablePush(gAPP_Name,uid,ublicKey,appVersion,true,INIT_URM_CHANNEL);
            } else {
                return WiPNSDK.getInstance().enablePush(gAPP_Name,uid,ublicKey,appVersion,true);
            }
        }
    }


   
    /**
     * Succeeds only for a non-empty token, which is saved under TOKEN_SAVE_NAME and the DPS
     * service start requested before the message goes out; unlike the cached path, the message
     * carries no token.
     */
    private void dpsInit(Context context, SharedPreferences session, Message msg) {
        String dps_token = initDPSToken();
        if (dps_token != null && dps_token.length() > 0) {
            msg.what = PushConstants.INIT_SUCCESS;
            session.edit().putString(PushConstants.TOKEN_SAVE_NAME, dps_token).apply();
            startDPSService(context);
        } else {
            msg.what = PushConstants.INIT_FAIL;
        }
        msg.sendToTarget();
    }

    /**
     * The initMode parameter, not the field, decides the fallback: in both mode, missing Play
     * services or a failed FCM fetch falls through to dpsInit; in fcm mode it ends in INIT_FAIL.
     */
    private void fcmInit(Context context, SharedPreferences session, Message msg, final String initMode) {

        PushLog.d("PushManager", "init fcm");
        if (isGoogleSupport||checkGoogleServiceEnable(context)) {
            initFCMToken(context, session, msg, initMode);
        } else { // Google Play services not available
            PushLog.e("PushManager", "isGoogleSupport..." + isGoogleSupport);
            if (PushManager.INIT_MODE_BOTH.equalsIgnoreCase(initMode)) {
                dpsInit(context, session, msg);
            } else {
                msg.what = PushConstants.INIT_FAIL;
                msg.sendToTarget();
            }
        }
    }


    public void setReceiveService(String className, String action) {
        this.serviceClassName = className;
        this.serviceIntentString = action;
    }

    private boolean checkGoogleServiceEnable(Context context) {
        int resultCode = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context);
        if (resultCode != ConnectionResult.SUCCESS) {
            return false;
        } else {
            isGoogleSupport = true;
            return true;
        }
    }

    private void dpsPrepare(Context context, String gAPP_Name, String sub_token) {

        WiPNSDK.getInstance();
        WiPNSDK.gAPP_Name = gAPP_Name;
        WiPNSDK.getInstance();
        WiPNSDK.sub_token = sub_token;
        WiPNSDK.getInstance().AG_Name = "DPS";

        // iot与wipn走同一token
        AiPNSDK.getInstance();
        AiPNSDK.g_APPName = gAPP_Name;
        AiPNSDK.getInstance();
        AiPNSDK.sub_token = sub_token;
        AiPNSDK.getInstance();
        AiPNSDK.AG_Name = "DPS";
    }

    /**
     * Same as dpsPrepare but with AG_Name FCM, and it also hands AiPNSDK the Context.
     */
    private void fcmPrepare(Context m_context, String gAPP_Name, String sub_token) {
        //for iot push
        AiPNSDK.m_context = m_context;

        WiPNSDK.getInstance();
        WiPNSDK.gAPP_Name = gAPP_Name;

        WiPNSDK.getInstance();
        WiPNSDK.sub_token = sub_token;
        WiPNSDK.getInstance().AG_Name = "FCM";
        // iot与wipn走同一token
        AiPNSDK.getInstance();
        AiPNSDK.g_APPName = gAPP_Name;
        AiPNSDK.getInstance();
        AiPNSDK.sub_token = sub_token;
        AiPNSDK.getInstance();
        AiPNSDK.AG_Name = "FCM";
    }

    /**
     * The package restriction keeps the action from resolving to another app's service; the
     * startId extra is the current time in milliseconds as text. From Android 8.0,
     * startForegroundService is required here, and the started service must then call
     * startForeground promptly.
     */
    private void startDPSService(Context context) {
        Intent intent = new Intent();
        intent.setAction("com.dps.ppcs_api.ZWDPSService.START_SERVICE");
        intent.setPackage(context.getPackageName());
        intent.putExtra("startId", "" + System.currentTimeMillis());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }

    /**
     * Runs asynchronously: init returns before this callback fires, and the Message captured here
     * is sent from the callback.
     */
    private void initFCMToken(final Context context, final SharedPreferences session, final Message msg, final String initMode) {
        PushLog.e("PushManager", "initFCMToken...");
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {
            @Override
            public void onComplete(Task<String> task) {
                if (!task.isSuccessful()) {
                    PushLog.e("push_", "Fetching FCM registration token failed:" + task.getException());

                    if (PushManager.INIT_MODE_BOTH.equalsIgnoreCase(initMode)) {
                        dpsInit(context, session, msg);
                    } else {
                        msg.what = PushConstants.INIT_FAIL;
                        msg.sendToTarget();
                    }


                } else {
                    // Get new FCM registration
                    fcm_token = task.getResult();
                    // The token is saved before sending, so a later init finds it in preferences
                    // and, if it is over 60 characters, skips this fetch; the message carries
                    // "fcm" in obj rather than a Bundle.
                    session.edit().putString(PushConstants.TOKEN_SAVE_NAME, fcm_token).apply();
                    msg.what = PushConstants.INIT_SUCCESS;
                    msg.obj = "fcm";
                    msg.sendToTarget();
                }
            }
        });
    }

    /**
     * Returns the WiPNSDK DPS token when non-empty, otherwise an empty string, which dpsInit reads
     * as failure.
     */
    private String initDPSToken() {
        WiPNSDK.getInstance();
        String dps_token = WiPNSDK.getDPSToken();
        if (dps_token.length() > 0) {
            return dps_token;
        }
        return "";

    }
  
    public void setPushLogLevel(int level) {
        PushLog.selLevel(level);
    }


    /**
     * Matches the running service's class name exactly, so className must be fully qualified; an
     * empty or null service list gives false.
     */
    public static boolean isServiceExisted(Context context, String className) {
        ActivityManager activityManager = (ActivityManager) context
                .getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningServiceInfo> serviceList = activityManager
                .getRunningServices(Integer.MAX_VALUE);
        if (serviceList == null || serviceList.size() == 0)
            return false;
        for (int i = 0; i < serviceList.size(); i++) {
            if (serviceList.get(i).service.getClassName().equals(className)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 外部版本查询
     * @return                  1.0.2_210105
     */
    public String getVersion() {
        return "1.0.2_210105";
    }

    /**
     * 解析后台推送数据
     * @param data
     * @return                  [ Content,Sub_payload,http://xxxx ]
     */
    public static String[] parseFCMPush(String data) {
        // The three slots start empty and are filled only after every parse step succeeds, so any
        // exception leaves all three empty. Example: for "{payload=abc, body=Hello}" the payload
        // runs from index 9 to the ", body=" at 12, giving "abc", and the body runs from 19 to the
        // last brace at 24, giving "Hello"; the URL stays empty.
        String[] ret_data = new String[3];
        ret_data[0] = "";
        ret_data[1] = "";
        ret_data[2] = "";
        if (data != null&& data.length()>0) {
            try {
                int start = data.indexOf("payload=");
                int end = data.indexOf(", body=");

                int body_start = data.indexOf("body=");
                int body_end = data.lastIndexOf("}");

                String body_content = data.substring(body_start + 5, body_end);
                String payload = data.substring(start + 8, end);
                String new_url = "";

                // Only a payload mentioning Sub_payload is parsed as JSON; it is replaced by that
                // field's value, or by an empty string if the field is absent.
                if (payload.contains("Sub_payload")) {
                    JSONObject obj = new JSONObject(payload);
                    payload = obj.optString("Sub_payload");

                    JSONObject dlObj = null;
                    // getJSONObject throws when SPS is missing or not an object; the empty catch
                    // leaves dlObj null, so the URL stays empty.
                    try {
                        dlObj = obj.getJSONObject("SPS");
                    } catch (Exception e) {

                    }

                    if (dlObj != null) { /*SPS*/
                        String dlInfo = dlObj.optString("DLInfo");
                        String fileName = dlObj.optString("FileName");
                        int fileSize = dlObj.optInt("FileSize");

                        // The host is the text between the first and second P of DLInfo; a URL is
                        // built only when FileName is non-empty and DLInfo has text after its
                        // first P.
                        String[] arr = dlInfo.split("P");
                        if (fileName != null && fileName.length() > 0 && arr != null && arr.length > 1) {
                            new_url = "http://" + arr[1] + "/" + fileName;
                        }

                    }
                }
                ret_data[0] = body_content;
                ret_data[1] = payload;
                ret_data[2] = new_url;

            } catch (Exception e) {
                Log.e("fcm", "Error json parser:" + e.toString());
            }
        }
        return ret_data;
    }


    /**
     * The loop does not stop at a match, so if several entries have id 1 the last one decides; the
     * ID counts as valid when that entry's uuid contains '#'.
     */
    public boolean checkDidValid(String didUrl) {
        String xml_data = HttpUtils.getResponseXML(didUrl);
        List<P2PV2> p2pV2s = XmlUtils.parseP2p(xml_data);
        boolean isValid = false;
        P2PV2 p2pV2 = null;
        for (int i=0;i<p2pV2s.size();i++) {
            if ("1".equals(p2pV2s.get(i).id)) {
                p2pV2 = p2pV2s.get(i);
            }
        }
        if (p2pV2 != null && p2pV2.uuid != null && p2pV2.uuid.contains("#")) {
            isValid = true;
        }

        return isValid;
    }

    /**Checks whether the device ID is valid and returns its SubKey, or an empty string if not.
     * @param didUrl       the device query url
     * */
    public String checkDidValidAndSubKey(String didUrl) {
        // Applies the same last-id-1 and '#' test as checkDidValid, then also requires a non-empty
        // SubKey.
        String xml_data = HttpUtils.getResponseXML(didUrl);
        List<P2PV2> p2pV2s = XmlUtils.parseP2p(xml_data);
        P2PV2 p2pV2 = null;
        for (int i=0;i<p2pV2s.size();i++) {
            if ("1".equals(p2pV2s.get(i).id)) {
                p2pV2 = p2pV2s.get(i);
            }
        }

        if (p2pV2!=null && p2pV2.uuid!=null && p2pV2.uuid.contains("#")) {
            String subKey = p2pV2.SubKey;
            if (subKey!=null && subKey.length()>0) {
                return subKey;
            }
        }

        return "";
    }

    public String getDeviceSubKey(String url) {
        // Unlike checkDidValidAndSubKey, this skips the uuid '#' test and returns null rather than
        // an empty string when no id 1 entry exists or the last one has no SubKey.
        String xml_data = HttpUtils.getResponseXML(url);
        List<P2PV2> p2pV2s = XmlUtils.parseP2p(xml_data);
        P2PV2 p2pV2 = null;
        for (int i=0;i<p2pV2s.size();i++) {
            if ("1".equals(p2pV2s.get(i).id)) {
                p2pV2 = p2pV2s.get(i);
            }
        }

        if (p2pV2 != null && p2pV2.SubKey != null && p2pV2.SubKey.length()>0) {
            return p2pV2.SubKey;
        } else {
            return null;
        }
    }

    public String getInitMode() {
        return initMode;
    }

    /**
     * Read only when init finds no usable cached token, so it must be set before init to take
     * effect.
     */
    public void setInitMode(String initMode) {
        this.initMode = initMode;
    }

}
