/*
 * Turns push broadcasts into stored records and system notifications. The receiver decodes each
 * payload and parses it with ipcNotification into a NotificationVO. notification then raises the
 * badge count and saves a push row, and sendNotification posts the notification. When there is an
 * image URL, download hands the notification to Picasso and also saves the bitmap as a file
 * record. onCreate registers the receiver and loads userId before any broadcast can arrive, and
 * onDestroy unregisters it. The targets set keeps pending image callbacks reachable between
 * download and Picasso's reply.
 */
package com.velleno.vstream.service;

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

import com.welteren.core.utils.BadgeCountUtils;
import com.welteren.core.utils.Base64Util;
import com.welteren.core.utils.PublicFunction;
import com.welteren.gcd10000.core.global.ConstantsCore;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.squareup.picasso.Target;
import com.velleno.vstream.R;
import com.velleno.vstream.activity.DeviceInfoActivity;
import com.velleno.vstream.db.DBManager;
import com.velleno.vstream.entity.DeviceVO;
import com.velleno.vstream.entity.FileVO;
import com.velleno.vstream.entity.NotificationVO;
import com.velleno.vstream.entity.PageVO;
import com.velleno.vstream.entity.PushVO;
import com.velleno.vstream.global.FList;
import com.velleno.vstream.utils.DateConvertUtils;
import com.velleno.vstream.utils.Utils;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class CustomService extends Service {
    /**
     * Read in onCreate from the default preferences key "account", with "-1" when absent; it is
     * used only to narrow the device lookup in ipcNotification.
     */
    private String userId;
    /**
     * Picasso holds a Target only weakly, so each anonymous Target is kept here until its load
     * succeeds or fails and removes itself.
     */
    private final Set<Target> targets = new HashSet<>();

    private BroadcastReceiver receiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()) {
                case "com.dps.ppcs_api.PUSH_SUCCESS":
                    String all = intent.getStringExtra("all");
                    String content = intent.getStringExtra("content");
                    String payload = intent.getStringExtra("payload");
                    String imgUrl = intent.getStringExtra("imgUrl");
                    // The payload arrives Base64-encoded and is decoded first, so the brace check
                    // in ipcNotification sees the plain text.
                    payload = new String(Base64Util.decode(payload.getBytes()));
                    NotificationVO result = ipcNotification(all, content, payload, imgUrl);
                    // A null result only comes from a parse failure in the JSON branch; in that
                    // case nothing is stored or shown.
                    if (result == null) {
                        break;
                    }
                    // The push row and badge are written before the notification is posted; the
                    // notification text puts the date in front of the message.
                    notification(result.getDate(), result.getType(), result.getDid(), result.getTitle(), result.getContent());
                    sendNotification(result.getTitle(), result.getDate() + " " + result.getContent(), imgUrl, result.getDate(), result.getDid());
                    Log.e("recev_", "DPS_CONSTANTS.PUSH_SUCCESS:" + all);
                    break;
                case "com.dps.ppcs_api.PUSH_ERROR":
                    Log.e("recev_", "DPS_CONSTANTS.PUSH_ERROR:");
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        Log.e("recev_", "CustomService:onCreate");
        regFilter();
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        userId = sp.getString("account", "-1");
        super.onCreate();
    }

    Intent gIntent;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        gIntent = intent;

        // START_STICKY asks the system to recreate the service after it is killed, so the receiver
        // is registered again through onCreate.
        return START_STICKY;
    }

    public void regFilter() {
        IntentFilter f = new IntentFilter();
        f.addAction("com.dps.ppcs_api.PUSH_SUCCESS");
        // From API 33, a runtime receiver must declare whether it is exported. On older versions,
        // the app-scoped permission limits which senders can reach the receiver.
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU){
            registerReceiver(receiver, f, Context.RECEIVER_NOT_EXPORTED);
        }else{
            registerReceiver(receiver, f,
                    getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
        }

    }

    @Override
    public void onDestroy() {
        if (receiver != null) {
            unregisterReceiver(receiver);
        }
        super.onDestroy();
    }

    /**
     * Parses two payload formats. A JSON payload supplies the device id through MSGID, the kind
     * through PushType and the date verbatim from Time. Any other payload gets the device id from
     * '#' segments, the kind from keywords in the title, a display name from the database or
     * device list, and a date rebuilt from the content.
     */
    private NotificationVO ipcNotification(String all, String content, String payload, String imgUrl) {
        String title = "";
        String did = "";
        String date = "";
        String name = "";
        String msg = "";
        // Type "5" is kept only for PushType "06" and for human-detection titles; every other path
        // overwrites it.
        String type = "5";

        NotificationVO result = new NotificationVO();

        if (payload != null && payload.startsWith("{") && payload.endsWith("}")) {
            try {
                // The inner try means a bad title does not drop the push: the title keeps whatever
                // value it had when the exception was thrown.
                try {
                    title = new JSONObject(all).optString("title");
                    if (title != null && title.length() > 0) {
                        String[] name_arr = title.split(" ");
                        // Only the last space-separated word is decoded; a three-word title keeps
                        // just its third word.
                        title = name_arr[name_arr.length - 1];
                        title = new String(Base64Util.decode(title.getBytes("UTF-8")));
                    }
                } catch (Exception e) {
                    Log.e("CustomeService", e.getMessage(), e);
                }

                JSONObject jsonContent = new JSONObject(payload);
                String push_type = jsonContent.optString("PushType");
                String msg_id = jsonContent.optString("MSGID");
                String time = jsonContent.optString("Time");
                // An empty PushType gives type "1" with an empty did and message.
                if (push_type != null && push_type.length() > 0) {
                    // The device id is everything before the first underscore of MSGID, so
                    // "ABC_12_3" yields "ABC", and an empty MSGID yields "".
                    did = msg_id.split("_")[0];
                    switch (push_type) {
                        //门铃
                        case "01":
                            // Codes "01" to "03" and "11" to "13" share format strings and differ
                            // only in the number passed, 1 or 2.
                            msg = getString(R.string.doorbell_call, String.valueOf(1));
                            type = "9";
                            break;
                        case "02":
                            msg = getString(R.string.doorbell_hungup, String.valueOf(1));
                            type = "9";
                            break;
                        case "03":
                            msg = getString(R.string.doorbell_answered, String.valueOf(1));
                            type = "9";
                            break;
                        case "11":
                            msg = getString(R.string.doorbell_call, String.valueOf(2));
                            type = "9";
                            break;
                        case "12":
                            msg = getString(R.string.doorbell_hungup, String.valueOf(2));
                            type = "9";
                            break;
                        case "13":
                            msg = getString(R.string.doorbell_answered, String.valueOf(2));
                            type = "9";
                            break;
                        case "04":
                            msg = getString(R.string.doorbell_margin_alarm);
                            type = "9";
                            break;
                        //异动
                        case "05":
                            msg = getString(R.string.list_push_msg_motion);
                            type = "1";
                            break;
                        case "06":
                            msg = getString(R.string.list_push_msg_human);
                            break;
                        default:
                            type = "9";
                            break;
                    }
                } else {
                    type = "1";
                }
                // Time is stored as received, unlike the other branch, which reformats its date.
                date = time;
                result.setType(type);
                result.setDid(did);
                result.setDate(date);
                result.setName(title);
                result.setUrl(imgUrl);
                result.setTitle(title);
                result.setContent(msg);

            } catch (Exception e) {
                // Any error here, including a failed getString, returns null, so the receiver
                // skips the push.
                Log.e("CustomeService", e.getMessage(), e);
                return null;
            }

            return result;
        } else {
            // The payload needs at least four '#' segments. For example, with "a#b#DID:XYZ,q#d"
            // the third segment is "DID:XYZ,q", and characters 4 up to the comma give "XYZ".
            if (payload.contains("#")) {
                String[] data = payload.split("#");
                if (data.length > 3) {
                    String did_data = data[2];
                    did = did_data.substring(4, did_data.indexOf(","));
                }
            }
            try {
                JSONObject jsonAll = new JSONObject(all);
                title = jsonAll.optString("title");
                // Order matters: a title naming both Human and Alarm gets the human message, and
                // content with "People Detect" also matches here. The type stays "5".
                if (title.contains("Human") || content.contains("People Detect")) {
                    msg = getString(R.string.list_push_msg_human);
                } else if (title.contains("Alarm")) {
                    type = "4";
                    msg = getString(R.string.list_push_msg_motion);
                } else if (title.contains("FaceReco")) {
                    type = "6";
                    msg = getString(R.string.list_push_msg_black_list);
                } else if (title.contains("BodyTemperature")) {
                    type = "7";
                    msg = getString(R.string.list_push_msg_abnormal_body);
                    // The unknown-person text replaces the message but keeps type "7".
                    if (content.contains("Unknown person")) {
                        msg = getString(R.string.list_push_msg_unknown_person);
                    }
                } else {
                    type = "1";
                    msg = getString(R.string.list_push_msg_motion);
                }
                // A DID in the JSON takes precedence over the one parsed from the payload
                String jsonDid = jsonAll.optString("DID");
                if (jsonDid != null && jsonDid.length() > 0) {
                    did = jsonDid;
                }
                //根据did查询数据库或者设备列表，获取commonName
                List<DeviceVO> deviceVOList = DBManager.findDevices(this, new DeviceVO(userId, did));
                if (!deviceVOList.isEmpty()) {
                    name = deviceVOList.get(0).getName();
                } else {
                    DeviceVO deviceVO = FList.getInstance().getDeviceVOById(did);
                    if (deviceVO != null) {
                        name = deviceVO.getName();
                    } else {
                        name = did;
                    }
                }

                String time = content;

                // Worked example: content "[yyyyMMddTHHmmss] text". Everything from "]" onward is
                // cut, "[" is removed and T becomes a space, leaving "yyyyMMdd HHmmss" (15 chars).
                // This is rebuilt as "yyyy-MM-dd HH:mm:ss", because substring(8, 11) carries the
                // space. A value of 10 to 14 chars keeps its tail after position 8 unformatted,
                // and anything shorter is left as is.
                String regex = "\\].+";
                time = time.replaceAll(regex, "").replace("[", "")
                        .replace("T", " ");
                time = time.substring(0, Math.min(time.length(), 15));
                if (time.length() >= 10) {
                    time = time.substring(0, 4)
                            + "-"
                            + time.substring(4, 6)
                            + "-"
                            + time.substring(6, 8)
                            + (time.length() >= 15 ? time.substring(8, 11)
                            + ":" + time.substring(11, 13)
                            + ":" + time.substring(13, 15) : time.substring(8));
                }
                date = time;

                String sym = "[param=";
                int index = content.indexOf(sym);
                if (index > -1) {
                    // 7 is the length of "[param="; the parameter runs to the next "]".
                    // time_assist is the six characters just before the final character of
                    // content.
                    String time_param = content.substring(index + 7, content.indexOf("]", index + 7));
                    String time_assist = content.substring(content.length() - 7, content.length() - 1);
                    if (time_param.contains("[")) {
                        time_param = time_param.replace("[", "");
                    }
                    if (msg.endsWith("kList")) {
                        msg = msg.substring(0, msg.length() - 5);
                    }
                    // The final message reads as the parameter, the message without a trailing
                    // "kList", and then the six assist characters.
                    msg = time_param + " " + msg + " " + time_assist;
                }
            } catch (JSONException e) {
                // On a JSON error the result is still returned with type "1" and whatever fields
                // were filled in before the failure.
                type = "1";
                e.printStackTrace();
            }
            result.setDid(did);
            result.setTitle(name);
            result.setContent(msg);
            result.setType(type);
            result.setDate(date);
            result.setName(name);
            result.setUrl(imgUrl);
            return result;
        }
    }

    private void notification(String time, String type, String did, String name, String content) {
        //未读数+1
        List<PushVO> pushVos = DBManager.findBatchPush(this, new PushVO(), new PageVO("time", "desc"), 0, 1);
        int count = 0;
        for (PushVO pushVo : pushVos) {
            count = Integer.parseInt(pushVo.getCount());
            break;

        }
        //更新到应用桌面
        BadgeCountUtils.setBadgeCount(this, ++count);
        String status = "0";
        PushVO pushVO = new PushVO(type, did, status, name, time, content, String.valueOf(count));
        //保存到数据库中
        DBManager.addPush(this, pushVO);
    }

    private void sendNotification(String title, String content, String imgUrl, String date, String did) {

        // The current time cast to int serves as both the notification id and the PendingIntent
        // request code, so each notification gets its own PendingIntent.
        int mNotificationId = (int) System.currentTimeMillis();
        Intent aIntent = new Intent(this, DeviceInfoActivity.class);
        aIntent.putExtra("DID", did);
        aIntent.putExtra("type", 0);
        aIntent.putExtra("channel", "0");
        PendingIntent pendingIntent = null;
        int version = Build.VERSION.SDK_INT;
        // Version 31 and up requires an explicit mutability flag; FLAG_CANCEL_CURRENT replaces any
        // PendingIntent with the same request code.
        if (version > 30) {
            pendingIntent = PendingIntent.getActivity(this, mNotificationId, aIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        } else {
            pendingIntent = PendingIntent.getActivity(this, mNotificationId, aIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        }
        RemoteViews mRemoteView = new RemoteViews(this.getPackageName(), R.layout.layout_title_push);
        mRemoteView.setTextViewText(R.id.tv_title, title);
        mRemoteView.setTextViewText(R.id.tv_content, content);
        NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        Notification mNotification = null;
        // Creating a channel that already exists with this id does not create a duplicate. Below
        // O, the custom view is not attached, though download still fills the RemoteViews.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel mChannel = new NotificationChannel(Utils.getChannelID(),
                    Utils.getChannelName(), NotificationManager.IMPORTANCE_HIGH);
            mNotificationManager.createNotificationChannel(mChannel);
            Notification.Builder mBuilder = new Notification.Builder(this, mChannel.getId())
                    .setChannelId(mChannel.getId())
                    .setContentIntent(pendingIntent)
                    .setSmallIcon(R.drawable.ic_launcher)
                    .setContentTitle(title)
                    .setContentText(content)
                    .setCustomContentView(mRemoteView)
                    .setCustomBigContentView(mRemoteView)
                    .setAutoCancel(true)
                    .setWhen(System.currentTimeMillis());
            mNotification = mBuilder.build();
        } else {
            Notification.Builder mBuilder = new Notification.Builder(this)
                    .setSmallIcon(R.drawable.ic_launcher)
                    .setContentTitle(title)
                    .setContentText(content)
                    .setContentIntent(pendingIntent);
            mNotification = mBuilder.build();
        }
        // With an image URL, posting is left to Picasso's RemoteViews request in download; without
        // one, the notification is posted here directly.
        if (imgUrl != null && imgUrl.length() > 0) {
            download(imgUrl, date, did, mRemoteView, mNotificationId, mNotification);

        } else {
            mNotificationManager.notify(mNotificationId, mNotification);
        }
    }

    /**
     * Starts two loads of the same URL: one fills the notification image and posts it under
     * mNotificationId, and the other feeds the Target that saves the bitmap.
     */
    private void download(String url, String date, String did, RemoteViews mRemoteView, int mNotificationId, Notification mNotification) {
        Target target = new Target() {
            @Override
            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                targets.remove(this);
                //存图片到本地文件夹,并插入数据库中
                long timeStamp = DateConvertUtils.convertStrByDate(date, "yyyy-MM-dd HH:mm:ss").getTime();
                String name = did + "_" + timeStamp + ".png";
                String fileDir = ConstantsCore.SCREENSHOT_DIR;
                // A did containing path segments could place the file outside the screenshot
                // directory; in that case nothing is saved or recorded.
                if (!isDirectChild(fileDir, name)) {
                    return;
                }
                String path = fileDir + name;
                PublicFunction.saveImageToGallery(CustomService.this, bitmap, ConstantsCore.SCREENSHOT_DIR, name);
                DBManager.addFileInfo(CustomService.this, new FileVO(did, path, 0));

            }

            @Override
            public void onBitmapFailed(Drawable errorDrawable) {
                targets.remove(this);
            }

            @Override
            public void onPrepareLoad(Drawable placeHolderDrawable) {

            }
        };
        RequestCreator creator = Picasso.with(this).load(url);
        creator.into(mRemoteView, R.id.tv_push_img, mNotificationId, mNotification);
        // The target is added before the request so that it is strongly held even if Picasso
        // answers at once from its memory cache.
        targets.add(target);
        creator.into(target);
    }

    /**
     * Compares canonical paths. With dir "/a/b", "x.png" resolves to a parent of "/a/b" and
     * passes, while "../x.png" (parent "/a") and "c/x.png" (parent "/a/b/c") fail. Any IOException
     * also counts as a failure.
     */
    private static boolean isDirectChild(String dir, String name) {
        try {
            File base = new File(dir).getCanonicalFile();
            File file = new File(base, name).getCanonicalFile();
            return base.equals(file.getParentFile());
        } catch (IOException e) {
            return false;
        }
    }
}
