/*
 * Routes taps on devices and groups in the device lists to the matching screen: device info,
 * downloads, the NVR page, live view, settings, sharing or Wi-Fi setup. It passes the device ID,
 * name and credentials as Intent extras. Before opening, many entry points run isValidate and/or
 * isWeak, and either one returning true aborts the navigation. isValidate checks the connect
 * status, the too-many-clients flag and share permission. isWeak redirects to a password-change
 * screen. The usedFraffic variants show a low-data toast, clear Constants.isDialog4G and then
 * dispatch by type code to the same operate methods.
 */
package com.velleno.vstream.adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.welteren.core.utils.Toast;
import com.welteren.gcd10000.core.global.DevicesManage;
import com.lingdian.common.tools.util.Tools;
import com.velleno.vstream.R;
import com.velleno.vstream.activity.DeviceInfoActivity;
import com.velleno.vstream.activity.DeviceMoreActivity;
import com.velleno.vstream.activity.DeviceSetActivity;
import com.velleno.vstream.activity.DeviceSetFragActivity;
import com.velleno.vstream.activity.DeviceSimplePwdActivity;
import com.velleno.vstream.activity.DeviceWifiActivity;
import com.velleno.vstream.activity.DownloadActivity;
import com.velleno.vstream.activity.LiveViewActivity;
import com.velleno.vstream.entity.DeviceVO;
import com.velleno.vstream.entity.GroupDeviceVO;
import com.velleno.vstream.entity.GroupVO;
import com.velleno.vstream.global.Constants;
import com.velleno.vstream.global.FList;
import com.velleno.vstream.global.GroupList;
import com.velleno.vstream.utils.Utils;

public class AdapterUtil {

    static AlertDialog dialog;
    /**
     * These codes are what callers pass as the type to isWeak and as the code to the DeviceVO and
     * demo usedFraffic overloads.
     */
    public static final int TYPE_IPC = 0;
    public static final int TYPE_NVR = 1;
    public static final int TYPE_3D = 2;
    public static final int TYPE_DEMO_IPC = 3;
    public static final int TYPE_DEMO_NVR = 4;
    public static final int TYPE_DEMO_3D = 5;
    public static final int TYPE_DEMO_OTHER = 6;

    /**
     * TYPE_SINGLE and TYPE_MORE reuse the numbers 0 and 1 of TYPE_IPC and TYPE_NVR. The
     * usedFraffic overload taking a GroupVO reads them as single/more, and the one taking a
     * DeviceVO reads them as IPC/NVR.
     */
    public static final int TYPE_MORE = 1;
    public static final int TYPE_SINGLE = 0;

    public static final String KEY_CONNECT_ID = "connect_id";
    public static final String KEY_CONNECT_VERIFY = "connect_verify";
    public static final String KEY_DEVICE_SN = "device_sn";
    public static final String KEY_CHANNEL_COUNT = "channel_count";
    public static final String KEY_CONNECTED_CHANNEL_COUNT = "connected_channel_count";
    public static final String KEY_DEVICE_NICK = "device_nick";
    public static final String KEY_THUMB_PATH = "thumb_path";
    public static final String KEY_RECORD_PATH = "record_path";
    public static final String KEY_SCREENSHOT_PATH = "screenshot_path";
    public static final String KEY_PLAYBACK_TYPE = "playback_type";

    /**
     * ipc 操作
     */
    public static void operateIPC(Activity activity, DeviceVO vo) {
        // Only devices whose devType is exactly "K100" go through the weak-password check. Every
        // other IPC opens directly.
        boolean isK100 = !Tools.isEmpty(vo.getDevType()) && "K100".equals(vo.getDevType());
        if(isK100){
            if (isWeak(activity, vo, TYPE_IPC))
                return;
        }
        String DID = vo.getDid();
        Intent intent = new Intent(activity, DeviceInfoActivity.class);
        String username = vo.getUsername();
        String password = vo.getPassword();
        intent.putExtra("DID", DID);
        intent.putExtra("name", vo.getName());
        intent.putExtra("username", username);
        intent.putExtra("password", password);
        // Request code 2 is shared by operateIPC, operateIPCPlayback, operateImages, operateNVR
        // and operate3D, so the caller's onActivityResult cannot tell them apart by code.
        activity.startActivityForResult(intent, 2);
    }

    /**
     * ipc 操作
     */
    public static void operateIPCPlayback(Activity activity, DeviceVO vo) {
        boolean isK100 = !Tools.isEmpty(vo.getDevType()) && "K100".equals(vo.getDevType());
        if(isK100){
            if (isWeak(activity, vo, TYPE_IPC))
                return;
        }
        String DID = vo.getDid();
        Intent intent = new Intent(activity, DeviceInfoActivity.class);
        String username = vo.getUsername();
        String password = vo.getPassword();
        intent.putExtra("DID", DID);
        intent.putExtra("name", vo.getName());
        intent.putExtra("username", username);
        intent.putExtra("password", password);
        // The extra "type" = 1 is the only difference from operateIPC.
        intent.putExtra("type", 1);
        activity.startActivityForResult(intent, 2);
    }

    /**
     * ipc image 操作
     */
    public static void operateImages(Activity activity, DeviceVO vo) {
        boolean isK100 = !Tools.isEmpty(vo.getDevType()) && "K100".equals(vo.getDevType());
        if(isK100){
            if (isWeak(activity, vo, TYPE_IPC))
                return;
        }
        String DID = vo.getDid();
        Intent intent = new Intent(activity, DownloadActivity.class);
        String username = vo.getUsername();
        String password = vo.getPassword();
        intent.putExtra("DID", DID);
        intent.putExtra("fileType", 1);
        intent.putExtra("name", vo.getName());
        intent.putExtra("username", username);
        intent.putExtra("password", password);
        activity.startActivityForResult(intent, 2);
    }

    /**
     * nvr 操作
     */
    public static void operateNVR(Activity activity, DeviceVO vo) {
        // NVRs open with no status or password check.
        String DID = vo.getDid();
        Intent intent = new Intent(activity, DeviceMoreActivity.class);
        String username = vo.getUsername();
        String password = vo.getPassword();
        intent.putExtra("DID", DID);
        intent.putExtra("name", vo.getName());
        intent.putExtra("username", username);
        intent.putExtra("password", password);
        activity.startActivityForResult(intent, 2);
    }

    /**
     * demo ipc 操作
     */
    public static void operateDemoIPC(Context activity, DeviceVO vo) {
        // The demo variants take a plain Context, so they start live view with startActivity and
        // get no result back.
        if(isWeak(activity, vo, TYPE_DEMO_IPC))
            return;

        String DID = vo.getDid();
        Intent intent = new Intent(activity, LiveViewActivity.class);
        String username = vo.getUsername();
        String password = vo.getPassword();
        intent.putExtra("DID", DID);
        intent.putExtra("name", vo.getName());
        intent.putExtra("username", username);
        intent.putExtra("password", password);
        intent.putExtra("groupVO", demoGroup(vo));
        activity.startActivity(intent);
    }

    /**
     * demo nvr 操作
     */
    public static void operateDemoNVR(Context activity, DeviceVO vo) {
        if(isWeak(activity, vo, TYPE_DEMO_NVR))
            return;

        String DID = vo.getDid();
        Intent intent = new Intent(activity, LiveViewActivity.class);
        String username = vo.getUsername();
        String password = vo.getPassword();
        intent.putExtra("DID", DID);
        intent.putExtra("name", vo.getName());
        intent.putExtra("username", username);
        intent.putExtra("password", password);
        // nvr传递deviceVO
        intent.putExtra("deviceVO", vo);
        intent.putExtra("groupVO", demoGroup(vo));
        activity.startActivity(intent);
    }

    /**
     * demo 3d 操作
     */
    public static void operateDemo3D(Context activity, DeviceVO vo) {
        // Status, too-many and share checks run before the password check. An unusable device is
        // therefore rejected before the password screen is offered.
        if(isValidate(activity, vo))
            return;
        if(isWeak(activity, vo, TYPE_DEMO_3D))
            return;

        String DID = vo.getDid();
        Intent intent = new Intent(activity, LiveViewActivity.class);
        String username = vo.getUsername();
        String password = vo.getPassword();
        intent.putExtra("DID", DID);
        intent.putExtra("name", vo.getName());
        intent.putExtra("username", username);
        intent.putExtra("password", password);
        intent.putExtra("groupVO", demoGroup(vo));
        activity.startActivity(intent);
    }

    /**
     * LiveViewActivity shows the tiles of a group: a demo camera opens there as a group of its own whose one tile is
     * the camera, held in GroupList only (never saved).
     */
    private static GroupVO demoGroup(DeviceVO vo) {
        // Group id is "demo_" plus the DID, so DID "AB12" gives "demo_AB12". The tile uses channel
        // "0" at position 0.
        GroupVO group = new GroupVO("demo_" + vo.getDid(), vo.getName(), vo.getUserId());
        GroupDeviceVO tile = new GroupDeviceVO(vo.getUserId(), group.getId(), vo.getName(), vo.getDid(), "0",
                vo.getUsername(), vo.getPassword(), vo.getIsOnline(), vo.getChannelCount());
        tile.setPosition(0);
        GroupList.getInstance().put(tile);
        return group;
    }

    /**
     * 3d 操作
     */
    public static void operate3D(Activity activity, DeviceVO vo) {
        if(isValidate(activity, vo))
            return;
        if(isWeak(activity, vo, TYPE_3D))
            return;

        String DID = vo.getDid();
        Intent intent = new Intent(activity, LiveViewActivity.class);
        String username = vo.getUsername();
        String password = vo.getPassword();
        intent.putExtra("DID", DID);
        intent.putExtra("name", vo.getName());
        intent.putExtra("username", username);
        intent.putExtra("password", password);
        activity.startActivityForResult(intent, 2);
    }

    /**
     * 单通道操作
     */
    public static void operateSingle(Context activity, GroupVO vo) {
        // Only the group's first device is opened. A group with no devices throws
        // IndexOutOfBoundsException here.
        GroupDeviceVO gdVo = vo.getDevices().get(0);
        Intent intent = new Intent(activity, LiveViewActivity.class);
        intent.putExtra("DID", gdVo.getDid());
        intent.putExtra("channel", gdVo.getChannel());
        intent.putExtra("name", gdVo.getAlias());
        intent.putExtra("gid", String.valueOf(gdVo.getGid()));
        intent.putExtra("username", gdVo.getUsername());
        intent.putExtra("password", gdVo.getPwd());
        activity.startActivity(intent);
    }

    /**
     * 多通道操作
     */
    public static void operateMore(Context activity, GroupVO vo) {
        Intent intent = new Intent(activity, LiveViewActivity.class);
        intent.putExtra("groupVO", vo);
        activity.startActivity(intent);
    }

    /**
     * ipc, nvr 设置操作
     * 跳转到设置界面
     */
    public static void operateSet(Activity activity, DeviceVO vo) {
        Intent intent = new Intent(activity, DeviceSetActivity.class);
        intent.putExtra("DID", vo.getDid());
        intent.putExtra("name", vo.getName());
        intent.putExtra("deviceVO", vo);
        activity.startActivityForResult(intent, 3);
    }

    public static void modifyAdminPassword(Activity activity, DeviceVO vo) {
        Intent intent = new Intent(activity, DeviceSetFragActivity.class);
        // The security page of DeviceSetFragActivity is chosen by passing a view id as "type".
        // operateShare passes its own page id the same way.
        intent.putExtra("type", R.id.ll_set_security);
        intent.putExtra("DID", vo.getDid());
        intent.putExtra("name", vo.getName());
        intent.putExtra("devType", vo.getDevType());
        activity.startActivity(intent);
    }

    /**
     * 跳转到分享界面
     * @param activity
     * @param bundleType
     * @param vo
     */
    public static void operateShare(Activity activity, int bundleType, DeviceVO vo) {
        Intent intent = new Intent(activity, DeviceSetFragActivity.class);
        intent.putExtra("type", bundleType);
        intent.putExtra("DID", vo.getDid());
        intent.putExtra("name", vo.getName());
        intent.putExtra("devType", vo.getDevType());
        // Request code 4, unlike the code 3 used by operateSet.
        activity.startActivityForResult(intent, 4);
    }

    /**
     * ipc, nvr 操作
     * 跳转到连接wifi界面
     */
    public static void operateAP(Activity activity, DeviceVO vo) {
        // Called without isAp, so the share-permission check also applies here.
        if(isValidate(activity, vo))
            return;

        String ip_DID = vo.getDid();
        WifiManager mWifiManager = (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo connectionInfo = mWifiManager.getConnectionInfo();
        // The SSID of the network the phone is connected to right now, handed to the Wi-Fi page as
        // "searchResult".
        String ip_searchResult = connectionInfo.getSSID();
        Intent i = new Intent(activity, DeviceWifiActivity.class);
        i.putExtra("DID", ip_DID);
        i.putExtra("searchResult", ip_searchResult);
        activity.startActivityForResult(i, 1);
    }

    /**
     * 剩余流量不足
     */
    public static void usedFraffic(Context activity, int code, GroupVO vo) {
        // The toast only warns; navigation still goes ahead afterwards.
        Toast.makeShort(activity, activity.getString(R.string.used_fraffic));
        if (Constants.isDialog4G) {
            Constants.isDialog4G = false;
        }
        if(code == TYPE_SINGLE) {
            operateSingle(activity, vo);
        } else if(code == TYPE_MORE){
            operateMore(activity, vo);
        }
    }

    /**
     * ipc nvr 剩余流量不足
     */
    public static void usedFraffic(Activity activity, int code, DeviceVO vo) {
        Toast.makeShort(activity, activity.getString(R.string.used_fraffic));
        if (Constants.isDialog4G) {
            Constants.isDialog4G = false;
        }

        if(code == TYPE_IPC) {
            operateIPC(activity, vo);
        } else if(code == TYPE_NVR){
            // An NVR-coded device whose dataType is "wifikit" opens the IPC info page instead of
            // the NVR page.
            boolean isIpc = "wifikit".equals(vo.getDataType());
            if(isIpc){
                operateIPC(activity, vo);
            } else
                operateNVR(activity, vo);
        } else if(code == TYPE_3D){
            operate3D(activity, vo);
        }
    }

    /**
     * demo 剩余流量不足
     */
    public static void usedFrafficDemo(Context activity, int code, DeviceVO vo) {
        Toast.makeShort(activity, activity.getString(R.string.used_fraffic));
        if (Constants.isDialog4G) {
            Constants.isDialog4G = false;
        }

        // TYPE_DEMO_OTHER (6) opens the demo 3D view. Any other code, including TYPE_DEMO_3D (5),
        // only shows the toast.
        if(code == TYPE_DEMO_IPC) {

            operateDemoIPC(activity, vo);
        } else if(code == TYPE_DEMO_NVR) {

            operateDemoNVR(activity, vo);
        } else if(code == TYPE_DEMO_OTHER){
            operateDemo3D(activity, vo);
        }
    }

    // 只有状态 1 (已连接) 可以继续
    private static boolean loadingWait(Context activity, int connectStatus) {
        // Returns true to block: status 0 shows a loading toast, status 2 an offline toast, and
        // any other value except 1 blocks silently.
        if(connectStatus == 0) {
            Toast.makeShort(activity, activity.getString(R.string.loading_wait));
            return true;
        } else if(2 == connectStatus){
            Toast.makeShort(activity, activity.getString(R.string.device_offline));
            return true;
        } else if(1 != connectStatus){
            return true;
        }
        return false;
    }

    /**
     * 如果设备登录密码太简单, 确保密码复杂度, 避免密码被暴力破解
     */
    public static boolean isWeak(Context activity, DeviceVO vo, int type){
        // Devices with dtype "2" skip the password check entirely.
        if((!Tools.isEmpty(vo.getDtype()) && vo.getDtype().equals("2")))
            return false;
        // When the password is weak, this opens the simple-password screen with the given type
        // code as "devType", shows a toast, and returns true so the caller stops.
        boolean isWeak = Utils.isWeakPassword(vo.getPassword());
        if(isWeak){
            String DID = vo.getDid();
            Intent intent = new Intent(activity, DeviceSimplePwdActivity.class);
            String username = vo.getUsername();
            String password = vo.getPassword();
            intent.putExtra("DID", DID);
            intent.putExtra("name", vo.getName());
            intent.putExtra("username", username);
            intent.putExtra("password", password);
            intent.putExtra("devType", type);
            activity.startActivity(intent);
            Toast.makeShort(activity, activity.getString(R.string.device_pwd_simple));
            return true;
        }
        return false;
    }

    /**
     * 连接前检查
     */
    public static boolean isValidate(final Context activity, final DeviceVO vo, boolean... isAp) {

        // An empty isOnline counts as status 0, so the user gets the loading toast.
        int status = Tools.isEmpty(vo.getIsOnline()) ? 0 : vo.getIsOnline();
        boolean tooMany = vo.getTooMany();
        vo.getValidPwd();
        // 查看设备连接状态
        if(loadingWait(activity, status))
            return true;

        if(tooMany){
            Toast.makeShort(activity, activity.getString(R.string.too_many_client));
            final String did = vo.getDid();
            // The too-many state is cleared in the background. After Utils.sleepThread(10) the
            // thread resets the FList flag, disconnects and rechecks status, so a later tap can
            // pass. This tap is still rejected at once.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    Utils.sleepThread(10);
                    FList.getInstance().setTooMany(did, false);
                    DevicesManage.getInstance().disconnectDevice(did);
                    DevicesManage.getInstance().checkStatus(did);
                }
            }).start();
            return true;
        }

        // 分享设备的操作权限
        if((isAp == null || isAp.length == 0) && Utils.isShareAuth(vo.getDtype(), vo.getAuth(), "1")){
            Toast.makeShort(activity, activity.getString(R.string.device_share_auth));
            return true;
        }
        return false;
    }
}
