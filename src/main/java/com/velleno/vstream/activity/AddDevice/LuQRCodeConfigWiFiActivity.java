/*
 * Shows a QR code carrying the chosen Wi-Fi credentials, a random key and the phone's address and
 * port, then listens over UDP for a device that reports back with that key. setupSubviews builds
 * the code and picks randKey and randPort, so it must run before the search starts, which uses
 * both. The first UDP reply whose text before "&DID=" ends with randKey supplies the device id.
 * That id is stored in the shared g_config_devid and saved as a local device if new. It is then
 * either broadcast to an open LuBindingDeviceActivity or used to open one. Brightness is raised
 * while the screen is visible, and any returning result stops the search and closes the screen
 * with result 1.
 */
package com.velleno.vstream.activity.AddDevice;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.velleno.vstream.R;
import com.velleno.vstream.activity.BaseActivity;
import com.velleno.vstream.db.DBManager;
import com.velleno.vstream.entity.DeviceVO;
import com.velleno.vstream.global.FList;
import com.velleno.vstream.utils.Utils;

import java.util.Locale;
import java.util.Random;
import java.util.TimeZone;

public class LuQRCodeConfigWiFiActivity extends BaseActivity {
    private final String TAG = "QRCodeConfigWiFi";
    /**
     * Action of the broadcast that passes a found device id to a binding screen that is already
     * open.
     */
    public static final String g_qrcodeFindDeviceIntentAction = "g_qrcodeFindDeviceIntentAction";
    ImageView mQRCodeImgView = null;
    Context m_context = null;
    String randKey = null;
    int randPort = -1;
    /**
     * System brightness read in onCreate and written back to the window in onStop.
     */
    private int mCurrentBright = 1;
    /**
     * Set once a binding screen has been opened, so a later match is sent by broadcast instead of
     * opening a second screen.
     */
    public boolean isBinding = false;
    /**
     * Set on the first matching reply so that all later replies are ignored.
     */
    boolean ignoreUDPDevice = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qrcode_config_wifi);
        m_context = this;
        initTitleView();
        tv_page_title.setText(getString(R.string.qr_code_connect_network));

        // Cleared so that a device id left from an earlier run does not block this search from
        // accepting a reply.
        LuBindingDeviceActivity.g_config_devid = null;
        mCurrentBright = LuScreenBrightUtils.getScreenBrightness(m_context);
        Log.d(TAG, "current bright is " + mCurrentBright);

        setupSubviews();

        //开启UDP搜索
        Log.d(TAG, "will start udp port " + randPort);
        // The handler is created in onCreate, so replies are handled on the UI thread.
        UDPReceiverUtil.getInstance().searching(new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message message) {
                // Example: with randKey "ABCDE", the reply "xyzABCDE&DID=DEV123" yields device id
                // "DEV123". Text without "&DID=", or whose prefix ends with a different key, is
                // ignored.
                if (message.what == UDPReceiverUtil.UDP_SEARCH_END) {
                    Log.d(TAG, "received: " + message.obj);
                    if (message.obj == null) {
                        return false;
                    }
                    if (LuBindingDeviceActivity.g_config_devid == null && !ignoreUDPDevice) {
                        String str = (String) message.obj;
                        String[] array = str.split("&DID=");
                        if (array.length >= 2) {
                            str = array[1];
                        } else {
                            return false;
                        }
                        if (array[0].endsWith(randKey)) {
                            ignoreUDPDevice = true;

                            LuBindingDeviceActivity.g_config_devid = str;
                            //停止UDP搜索
                            UDPReceiverUtil.getInstance().stopSearching();

                            if (!isExistDevice(str)) {
                                addLocalDevice(str);
                            }

                            //发送通知
                            if (isBinding) {
                                Intent intent = new Intent();
                                intent.setAction(g_qrcodeFindDeviceIntentAction);
                                intent.putExtra("devid", str);
                                m_context.sendBroadcast(intent);
                            } else {
                                isBinding = true;
                                //进入绑定界面
                                Intent intent = new Intent(m_context, LuBindingDeviceActivity.class);
                                intent.putExtra("devid", str);
                                startActivityForResult(intent, 1);
                            }

                        }
                    }
                }
                return false;
            }
        }), randPort);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // 255 maps to full window brightness in LuScreenBrightUtils.setBrightness. Only this
        // window changes, not the system setting.
        LuScreenBrightUtils.setBrightness(this, 255);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Sets the window back to the system brightness read in onCreate, scaled the same way.
        LuScreenBrightUtils.setBrightness(this, mCurrentBright);
    }

    @Override
    protected void backAction() {
        // Stops the search before leaving, so the UDP listener does not keep running after this
        // screen.
        UDPReceiverUtil.getInstance().stopSearching();
        setResult(1);
        super.backAction();
    }

    public void setupSubviews() {
        mQRCodeImgView = findViewById(R.id.qrcode_imgview);

        TimeZone zone = TimeZone.getDefault();
        // Offset from UTC in milliseconds, including daylight time. For example, UTC+8 gives
        // 28800000, which is sent in T as 480 minutes.
        int offset = zone.getOffset(System.currentTimeMillis());

        // Each key letter comes from rand.nextInt(25)+65, a code from 65 to 89, so randKey is five
        // letters from A to Y.
        Random rand = new Random();
        //生成key
        randKey = String.format(Locale.ENGLISH, "%c%c%c%c%c",
                (char) (rand.nextInt(25) + 65),
                (char) (rand.nextInt(25) + 65),
                (char) (rand.nextInt(25) + 65),
                (char) (rand.nextInt(25) + 65),
                (char) (rand.nextInt(25) + 65));

        //手机IP
        String ip = Utils.getLocalIPAddress(m_context);
        String[] array = ip.split("\\.");
        ip = String.format(Locale.ENGLISH, "%02X%02X%02X%02X",
                Integer.parseInt(array[3]),
                Integer.parseInt(array[2]),
                Integer.parseInt(array[1]),
                Integer.parseInt(array[0]));

        //生成随机端口
        do {
            // nextInt(50000) returns 0 to 49999, and values up to 2000 are raised by 2000, so the
            // port lies in 2000 to 49999. 5555 and 5556 are drawn again.
            randPort = rand.nextInt(50000);
            if (randPort <= 2000) {
                randPort += 2000;
            }
        } while (randPort == 5555 || randPort == 5556);

        // Low byte first. For example, port 4660 (0x1234) gives port1 0x34 and port2 0x12, written
        // as "3412" after the "+" in A.
        int port1 = randPort & 0xff;
        int port2 = randPort >> 8 & 0xff;

        //wifi name 和 pwd
        String wifi_name = new String(LuBase64.getEncoder().encode(LuBindingDeviceActivity.g_config_wifi_ssid.getBytes()));
        // The SSID and password come from the static fields set before this screen opened. Their
        // default-charset bytes are Base64-encoded into S and P.
        String wifi_pwd = new String(LuBase64.getEncoder().encode(LuBindingDeviceActivity.g_config_wifi_pwd.getBytes()));

        //拼接
        String qcode_info = String.format(Locale.ENGLISH, "S=%s&P=%s&T=%s&K=%s&A=%s+%s",
                wifi_name,
                wifi_pwd,
                ((Integer) (offset / 60000)).toString(),
                randKey,
                ip,
                String.format(Locale.ENGLISH, "%02X%02X", port1, port2));

        //生成二维码
        Bitmap bitmap = Utils.createQrcode(m_context, qcode_info);
        if (bitmap != null) {
            mQRCodeImgView.setImageBitmap(bitmap);
        }
    }

    private void addLocalDevice(String str_deviceid) {
        String str_devicename;
        if (str_deviceid.contains("-")) {
            // Both branches take the middle six characters as the name. "ABCDEF-123456-XYZ" and
            // "ABCDEF123456XYZ" both give "123456". The id needs at least 13 or 12 characters
            // respectively.
            str_devicename = str_deviceid.substring(7, 13);
        } else {
            str_devicename = str_deviceid.substring(6, 12);
        }

        String username = "admin";
        String psw = "admin";
        String str_vendor = "";

        // Saved with "admin"/"admin", an empty vendor and "-1" as the first value, both to the
        // database and to the in-memory FList.
        DeviceVO deviceInfo = new DeviceVO("-1",
                str_deviceid,
                str_devicename,
                username,
                psw,
                str_vendor);

        Log.i(TAG, "add local device info");

        //添加底库
        DBManager.addDevice(m_context, deviceInfo);
        //添加内存库
        FList.getInstance().insert(deviceInfo);

    }

    private boolean isExistDevice(String str_deviceid) {
        boolean isLocalDevice = false;
        String deviceId1;
        // Builds the other spelling of the id, either removing the dashes or inserting them after
        // the 6th and 12th characters, and checks both spellings. So "ABCDEF-123456-XYZ" and
        // "ABCDEF123456XYZ" count as the same device.
        if (str_deviceid.contains("-")) {
            String[] array = str_deviceid.split("-");
            deviceId1 = "";
            for (String s : array) {
                deviceId1 += s;
            }
        } else {
            deviceId1 = str_deviceid.substring(0, 6) + "-" + str_deviceid.substring(6, 12) + "-" + str_deviceid.substring(12);
        }

        isLocalDevice = FList.getInstance().isLocalDevice(str_deviceid);

        boolean isLocalDevice2 = FList.getInstance().isLocalDevice(deviceId1);

        return ((isLocalDevice) || (isLocalDevice2));
    }

    public void confirmBtnAction(View view) {
        // Set before opening, so a UDP match that arrives later is broadcast to this binding
        // screen instead of opening another. The screen opens without a devid extra.
        isBinding = true;
        Intent intent = new Intent(m_context, LuBindingDeviceActivity.class);
        startActivityForResult(intent, 1);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d(TAG, "onActivityResult requestcode = " + requestCode + " result code = " + resultCode);
        // Any returning screen ends the search and closes this one with result 1.
        // LuInputWiFiInfoActivity then closes too, because its request code is 1.
        UDPReceiverUtil.getInstance().stopSearching();
        setResult(1);
        finish();
    }
}
