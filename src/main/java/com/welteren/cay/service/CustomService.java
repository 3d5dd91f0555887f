/*
 * Listens for push broadcasts while the service runs, turns each one into a NotificationVO,
 * records it in the local push history with a running badge count, and posts a system
 * notification. The receiver built in the constructor is registered in onCreate and removed in
 * onDestroy. Its onReceive Base64-decodes the payload, hands it to parseNotification, then calls
 * savePushRecord and showNotification in that order. parseNotification reads two formats: JSON
 * payloads carrying a PushType code, and other payloads whose kind is inferred from the title in
 * the "all" extra. When a push has an image URL, showNotificationWithImage hands the notification
 * to the builder from t and, in its c callback, saves the image and a file record.
 */
package com.welteren.cay.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.RemoteViews;

import c.f.a.d0;
import c.f.a.t;
import c.f.a.y;

import com.welteren.cay.activity.DeviceInfoActivity;
import com.welteren.cay.db.FileRecordHelper;
import com.welteren.cay.entity.DeviceVO;
import com.welteren.cay.entity.FileVO;
import com.welteren.cay.entity.NotificationVO;
import com.welteren.cay.entity.PageVO;
import com.welteren.cay.entity.PushVO;
import com.welteren.cay.utils.DateUtils;
import com.welteren.cay.global.FList;
import com.welteren.core.utils.BadgeCountUtils;
import com.welteren.core.utils.Base64Util;
import com.welteren.core.utils.PublicFunction;
import com.welteren.gcd10000.core.global.ConstantsCore;
import com.velleno.vstream.R;

import java.io.File;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class CustomService extends Service {

    /**
     * Created once in the constructor and never reassigned; registered in onCreate behind a
     * permission and unregistered in onDestroy.
     */
    private BroadcastReceiver pushReceiver;
    /**
     * Set in onCreate from default shared preferences, falling back to "-1" when none is stored;
     * parseNotification pairs it with the device id to look up the device name in the local
     * database.
     */
    private String account;
    /**
     * Holds each image target from just before it is passed to builder.e until its c callback
     * removes it; targets that get a or b instead of c stay in the set.
     */
    private final Set<d0> targets = new HashSet<>();

    public CustomService() {
        pushReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent1) {
                String action = intent1.getAction();
                String log="";
                // Any action other than the two push strings returns early without logging.
                switch (action) {
                    case "com.dps.ppcs_api.PUSH_SUCCESS":
                        String all = intent1.getStringExtra("all");
                        String content = intent1.getStringExtra("content");
                        String payload = intent1.getStringExtra("payload");
                        String imgurl = intent1.getStringExtra("imgUrl");
                        // The decoded text uses the platform default charset and is what
                        // parseNotification inspects for braces or '#' separators.
                        String myString=new String(Base64Util.decode(payload.getBytes()));
                        NotificationVO notification = parseNotification(all, content, myString, imgurl);
                        // parseNotification returns null only when the JSON branch fails to parse
                        // the payload; such a push is neither stored nor shown.
                        if (notification == null) {
                            return;
                        }
                        log = "DPS_CONSTANTS.PUSH_SUCCESS:" + all;
                        // Recording runs before display, so the badge is already incremented when
                        // the notification appears; the notification title is saved as the
                        // record's name.
                        savePushRecord(notification.getDate(),notification.getType(),notification.getDid(),notification.getTitle(),notification.getContent());
                        showNotification(notification.getTitle(), notification.getDate() + " " + notification.getContent(),imgurl,notification.getDate(),notification.getDid());
                        break;
                    case "com.dps.ppcs_api.PUSH_ERROR":
                        log = "DPS_CONSTANTS.PUSH_ERROR:";
                        break;
                    default:
                        return;
                }
                Log.e("recev_", log);
            }
        };
    }

    /**
     * 下载推送图片
     *
     * @param imgurl
     * @param pushTime
     * @param did
     */
    private void showNotificationWithImage(String imgurl, String pushTime, String did, RemoteViews remoteViews, int id, Notification notification) {
        d0 target = new d0() {
            @Override
            public void c(Bitmap bitmap, t.e_2 from) {
                targets.remove(this);
                // pushTime must match yyyy-MM-dd HH:mm:ss; its getTime value goes into the file
                // name, so did "ABC" with a time of 1000 gives "ABC_1000.png".
                long time = DateUtils.parseDate((pushTime),"yyyy-MM-dd HH:mm:ss").getTime();
                String filename = did + "_" + time + ".png";
                // A name with a directory part, such as one from a device id containing a
                // separator, is rejected, and then nothing is saved or recorded.
                if (!isPlainFileName(filename)) {
                    return;
                }
                // The stored path is plain concatenation of the same directory and name passed to
                // saveImageToGallery.
                String filePath = ConstantsCore.SCREENSHOT_DIR + filename;
                PublicFunction.saveImageToGallery(CustomService.this, bitmap, ConstantsCore.SCREENSHOT_DIR, filename);
                FileVO  file = new FileVO(did, filePath, 0);
                FileRecordHelper.insertFile(CustomService.this, file);
            }

            @Override
            public void a(Drawable drawable) {

            }

            @Override
            public void b(Drawable drawable) {

            }
        };
        // d receives the custom view, the tv_push_img view id, the notification id and the
        // notification, so in this branch showNotification never calls notify itself.
        y builder = t.p(this).k(imgurl);
        builder.d(remoteViews, R.id.tv_push_img,id,notification);
        // The target is added before it goes to e, so if c runs during that call its removal still
        // finds it and nothing is left behind.
        targets.add(target);
        builder.e(target);
    }

    /**
     * Accepts only a bare name: "ABC_1000.png" equals its own File.getName() and passes, while
     * "x/ABC_1000.png" yields "ABC_1000.png" and fails, as do null and empty names.
     */
    private static boolean isPlainFileName(String name) {
        return name != null && !name.isEmpty() && name.equals(new File(name).getName());
    }

    /**
     * 推送数据解析
     * @param all 完整推送数据
     * @param content 描述
     * @param payload 推送内容
     * @param imgurl 图片链接
     */
    private NotificationVO parseNotification(String all, String content, String payload, String imgurl){
        // ann_title is the title only in the non-JSON branch; ext_title gives the name there and
        // both title and name in the JSON branch.
        String ann_title = "";
        String ext_content = "";
        String ext_title = "";
        // 推送描述
        String push_description = "";
        NotificationVO notification = new NotificationVO();
        // The default "5" survives for human detection and for PushType "06", which set no other
        // type.
        String type = "5";
        String did = "";
        // Text not wrapped in braces, including '#'-separated text, goes to the title-driven
        // branch; text starting with '{' and ending with '}' is parsed as a PushType object.
        if (payload == null || !payload.startsWith("{") || !payload.endsWith("}")){
            if (payload.contains("#")) {
                String[] split = payload.split("#");
                // Needs more than three '#'-separated parts; in the third, the id runs from index
                // 4 to the first comma, so "a#b#DID=XYZ1,k#c" gives "XYZ1", and that part must
                // have a comma at or after index 4.
                if (split.length > 3) {
                    String s = split[2];
                    did = s.substring(4, s.indexOf(","));
                }
            }
            try {
                // Here optString yields "" for a missing "title" or "DID" key.
                JSONObject jsonObject = new JSONObject(all);
                ext_title = jsonObject.optString("title");

                // Checks run in order and the first match wins, so a title with both "Human" and
                // "Alarm" stays type "5"; "People Detect" in content also selects this case.
                if (ext_title.contains("Human") || content.contains("People Detect")) {
                    ext_content = getString(R.string.list_push_msg_human);
                } else if (ext_title.contains("Alarm")) {
                    // motion
                    type = "4";
                    ext_content = getString(R.string.list_push_msg_motion);
                } else if (ext_title.contains("FaceReco")) {
                    type = "6";
                    ext_content = getString(R.string.list_push_msg_black_list);
                } else if (ext_title.contains("BodyTemperature")) {
                    type = "7";
                    ext_content = getString(R.string.list_push_msg_abnormal_body);
                    if (content.contains("Unknown person")) {
                        ext_content = getString(R.string.list_push_msg_unknown_person);
                    }
                } else {
                    // motion
                    type = "1";
                    ext_content = getString(R.string.list_push_msg_motion);
                }

                String extra_did = jsonObject.optString("DID");
                // A non-empty DID in the full push JSON overrides the id taken from the
                // '#'-separated payload.
                if (extra_did != null && extra_did.length() > 0) {
                    did = extra_did;
                }

                String deviceName = "";
                // The name comes from the local device table for this account and id, else the
                // FList device list, else the raw id.
                List<DeviceVO> dev_list = FileRecordHelper.queryDevices(CustomService.this, new DeviceVO(account, did));
                if (dev_list.isEmpty()) {
                    DeviceVO device = FList.getInstance().getDeviceVOById(did);
                    if (device == null) {
                        deviceName = did;
                    } else {
                        deviceName = device.getName();
                    }
                } else {
                    DeviceVO device = dev_list.get(0);
                    deviceName = device.getName();
                }
                ext_title = deviceName;
                ann_title = deviceName;

                // Keeps text before the first ']' followed by any character, drops '[', turns
                // every 'T' into a space, then keeps at most 15 characters: "[yyyyMMddTHHmmss]
                // Alarm" becomes "yyyyMMdd HHmmss".
                push_description = content.replaceAll("\\].+", "").replace("[", "").replace("T", " ");
                push_description = push_description.substring(0, Math.min(15, push_description.length()));
                // yyyyMMdd HHmmss -> yyyy-MM-dd HH:mm:ss
                if (push_description.length() >= 10) {
                    String datePart = push_description.substring(0, 4) + "-" + push_description.substring(4, 6) + "-" + push_description.substring(6, 8);
                    // substring(8, 11) starts at the space left by the 'T', so timePart carries
                    // the separator; for 10 to 14 characters the rest is appended unformatted.
                    String timePart = push_description.length() >= 15
                            ? push_description.substring(8, 11) + ":" + push_description.substring(11, 13) + ":" + push_description.substring(13, 15)
                            : push_description.substring(8);
                    push_description = datePart + timePart;
                }

                // The text between "[param=" and the next ']' is prefixed, and the six characters
                // before the content's last one are appended, so content ending "123456]" adds
                // "123456"; this needs a ']' after the param and at least seven characters.
                int i = content.indexOf("[param=");
                if (i > -1) {
                    int j = content.indexOf("]", i + 7);
                    String param = content.substring(i + 7, j);
                    String index = content.substring(content.length() - 7, content.length() - 1);

                    if (param.contains("[")) {
                        param = param.replace("[", "");
                    }
                    if (ext_content.endsWith("kList")) {
                        ext_content = ext_content.substring(0, ext_content.length() - 5);
                    }

                    ext_content = param + " " + ext_content + " "+ index;
                }
            } catch (JSONException e) {
                // Only the JSONObject constructor here throws JSONException, so all fields keep
                // their initial values except did from the payload, and the type becomes "1".
                e.printStackTrace();
                type = "1";
            }
        } else {
            try{
                // Title decoding is isolated: a failure leaves ext_title empty but the payload is
                // still parsed.
                try {
                    JSONObject jsonObject = new JSONObject(all);
                    String title = jsonObject.optString("title");
                    if (title != null && title.length() > 0) {
                        // Only the last space-separated word is decoded; for a title "a b c" that
                        // is "c".
                        String[] titles = title.split(" ");
                        String str = titles[titles.length - 1];
                        byte[] decode = str.getBytes("UTF-8");
                        //解码
                        String encrypt = new String(Base64Util.decode(decode));
                        ext_title = encrypt;
                    }
                } catch (Exception e) {
                    Log.e("CustomeService", e.getMessage(), e);
                }

                // Unlike the title, a payload that fails here makes the whole method return null.
                JSONObject userJson = new JSONObject(payload);
                String pushType = userJson.optString("PushType");
                String msgId = userJson.optString("MSGID");
                String time = userJson.optString("Time");
                if (pushType != null && pushType.length() > 0) {
                    // The id is MSGID before its first '_', so "DEV1_42" gives "DEV1"; it is set
                    // only when PushType is present.
                    did = msgId.split("_")[0];
                    // Codes 01 to 03 and 11 to 13 format the same three messages with 1 or 2; 05
                    // is type "1", 06 keeps "5", and other codes, including unknown ones, are "9",
                    // unknown ones with empty content.
                    switch (pushType) {
                        case "01":
                            ext_content = getString(R.string.doorbell_call, String.valueOf(1));
                            type = "9";
                            break;
                        case "02":
                            ext_content = getString(R.string.doorbell_hungup, String.valueOf(1));
                            type = "9";
                            break;
                        case "03":
                            ext_content = getString(R.string.doorbell_answered, String.valueOf(1));
                            type = "9";
                            break;
                        case "04":
                            ext_content = getString(R.string.doorbell_margin_alarm);
                            type = "9";
                            break;
                        case "05":
                            type = "1";
                            ext_content = getString(R.string.list_push_msg_motion);
                            break;
                        case "06":
                            ext_content = getString(R.string.list_push_msg_human);
                            break;
                        case "11":
                            ext_content = getString(R.string.doorbell_call, String.valueOf(2));
                            type = "9";
                            break;
                        case "12":
                            ext_content = getString(R.string.doorbell_hungup, String.valueOf(2));
                            type = "9";
                            break;
                        case "13":
                            ext_content = getString(R.string.doorbell_answered, String.valueOf(2));
                            type = "9";
                            break;
                        default:
                            type = "9";
                            break;
                    }
                } else {
                    type = "1";
                }
                // Time is stored unchanged as the date, so it is what showNotificationWithImage
                // later parses.
                push_description = time;
                notification.setType(type);
                notification.setDid(did);
                notification.setDate(push_description);
                notification.setTitle(ext_title);
                notification.setContent(ext_content);
                notification.setName(ext_title);
                notification.setUrl(imgurl);
            }catch(Exception e){
                Log.e("CustomeService", e.getMessage(), e);
                return null;
            }
            return notification;
        }
        // Reached only from the non-JSON branch, which never returns null, even when the JSON in
        // all was unreadable.
        notification.setType(type);
        notification.setDid(did);
        notification.setDate(push_description);
        notification.setTitle(ann_title);
        notification.setContent(ext_content);
        notification.setName(ext_title);
        notification.setUrl(imgurl);
        return notification;
    }

    /**
     * The newest push row by time supplies the previous count, so a stored "4" gives 5 for both
     * badge and new row, and an empty table gives 1; the stored count must parse as an int.
     */
    private void savePushRecord(String time,String type,String did,String name,String content){
        List<PushVO> pushs = FileRecordHelper.queryPushes(CustomService.this, new PushVO(), new PageVO("time", "desc"), 0, 1);
        int i = 0;
        if (!pushs.isEmpty()) {
            PushVO pushVO = pushs.get(0);
            i = Integer.parseInt(pushVO.getCount());
        }
        i++;
        BadgeCountUtils.setBadgeCount(this,i);
        PushVO push = new PushVO(type,did,"0",name,time,content,String.valueOf(i));
        FileRecordHelper.insertPush(this, push);
    }

    private void showNotification(String name, String content,String imgurl,String time,String did) {
        // The cast keeps the low 32 bits of the time; the value is both request code and
        // notification id, so each push gets its own intent and notification unless two share a
        // millisecond, when the later replaces the earlier.
        int notificationId = (int) System.currentTimeMillis();
        // Tapping opens DeviceInfoActivity for the pushed device with type 0 and channel "0".
        Intent cameraIntent = new Intent(this, DeviceInfoActivity.class);
        cameraIntent.putExtra("DID",did);
        cameraIntent.putExtra("type",0);
        cameraIntent.putExtra("channel","0");
        PendingIntent contentIntent = PendingIntent.getActivity(this, notificationId, cameraIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        //使用自定义RemoteViews
        RemoteViews remoteViews = new RemoteViews(getPackageName(), R.layout.layout_title_push);
        remoteViews.setTextViewText(R.id.tv_title,name);
        remoteViews.setTextViewText(R.id.tv_content,content);
        NotificationManager mNotifyManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        Notification.Builder mBuilder;
        if (Build.VERSION.SDK_INT >= 26) {
            // Creating the channel on every push keeps the existing one; its importance is fixed
            // by the first creation.
            String notificationChannelId = "vstreamId";
            CharSequence notificationChannelName = "vstream";
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel notificationChannel = new NotificationChannel(notificationChannelId, notificationChannelName, importance);
            mNotifyManager.createNotificationChannel(notificationChannel);
            mBuilder = new Notification.Builder(this,notificationChannel.getId())
                    .setChannelId(notificationChannel.getId())
                    .setContentIntent(contentIntent)
                    .setSmallIcon(R.drawable.ic_launcher)
                    .setContentTitle(name)
                    .setContentText(content)
                    .setCustomContentView(remoteViews)
                    .setCustomBigContentView(remoteViews)
                    .setAutoCancel(true)
                    .setWhen(System.currentTimeMillis());
        }else{
            // Before API 26 no custom view, auto-cancel or timestamp is set, so tapping does not
            // dismiss the notification.
            mBuilder = new Notification.Builder(this)
                    .setSmallIcon(R.drawable.ic_launcher)
                    .setContentTitle(name)
                    .setContentText(content)
                    .setContentIntent(contentIntent);
        }
        Notification notification = mBuilder.build();
        if (imgurl != null && imgurl.length() > 0)
            showNotificationWithImage(imgurl,time,did,remoteViews, notificationId, notification);
        else
            mNotifyManager.notify(notificationId, notification);
    }

    public void registerPushReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.dps.ppcs_api.PUSH_SUCCESS");
        // Only senders holding this package-scoped permission are delivered; the null scheduler
        // runs onReceive on the main thread.
        this.registerReceiver(pushReceiver, filter,
                getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        Log.e("recev_", "CustomService:onCreate");
        // account is still read before any push is handled, because onReceive runs on the main
        // thread and cannot start until onCreate returns.
        registerPushReceiver();
        SharedPreferences mSetting = PreferenceManager.getDefaultSharedPreferences(CustomService.this);
        account = mSetting.getString("account", "-1");
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // The constructor always assigns pushReceiver, so this always unregisters the receiver
        // registered in onCreate.
        if (pushReceiver != null)
            this.unregisterReceiver(pushReceiver);
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after it is killed, possibly with a
        // null intent, which is ignored here; recreation runs onCreate and registers the receiver
        // again.
        return START_STICKY;
    }

}
