/*
 * Builds notification records from encoded push payloads, stores a running push count with the app
 * badge, and posts system notifications. ipcNotification Base64-decodes the payload and reads it
 * either as a JSON object of push codes or as '#'-separated key=value fields, then maps the codes
 * to a type string and a localized message. The device title comes from the database (filtered by
 * the account stored at construction), then from the in-memory FList, then from the raw id.
 * notification() bumps the stored count and badge, and sendNotification posts the alert,
 * optionally downloading an image through getBitmap, which also saves it to the gallery and
 * records it in the database. The context and userId are fixed when the instance is built, so the
 * shared instance keeps the first context passed to getInstance.
 */
package com.velleno.vstream.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.RemoteViews;

import com.welteren.core.utils.BadgeCountUtils;
import com.welteren.core.utils.Base64Util;
import com.welteren.core.utils.PublicFunction;
import com.welteren.gcd10000.core.global.ConstantsCore;
import com.velleno.vstream.R;
import com.velleno.vstream.activity.LuPushActivity;
import com.velleno.vstream.db.DBManager;
import com.velleno.vstream.entity.DeviceVO;
import com.velleno.vstream.entity.FileVO;
import com.velleno.vstream.entity.NotificationVO;
import com.velleno.vstream.entity.PageVO;
import com.velleno.vstream.entity.PushVO;
import com.velleno.vstream.global.FList;
import com.velleno.vstream.utils.DateConvertUtils;
import com.velleno.vstream.utils.Utils;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;

import org.json.JSONObject;

public class CustomHandler {
    private final static String TAG = CustomHandler.class.getName();

    /**
     * Created on the first getInstance call; later calls return it and ignore their context
     * argument.
     */
    private static CustomHandler customHandler;
    private Context context;
    private String userId;

    public CustomHandler(Context context) {
        this.context = context;
        // Read once here, with "-1" when no account is stored, so a cached instance keeps the
        // account it was created with.
        userId = PreferenceManager.getDefaultSharedPreferences(context).getString("account", "-1");
    }

    public static CustomHandler getInstance(Context context) {
        if (customHandler == null)
            customHandler = new CustomHandler(context);
        return customHandler;
    }

    /**
     * Always returns a NotificationVO, even when parsing fails; fields may then be unset or partly
     * filled. A null resMapJson throws at the decode step, and url is copied through unchanged.
     */
    public NotificationVO ipcNotification(String alert, String _title, String resMapJson, String url) {
        // Stays 5 only for PushType "06", which sets no netType; an empty PushType gives 1 and
        // every other code sets its own value.
        int netType = 5;
        NotificationVO notificationVO = new NotificationVO();
        String mapJson = new String(Base64Util.decode(resMapJson.getBytes()));
        // A decoded payload wrapped in braces is treated as JSON; anything else falls through to
        // the '#' field format below.
        if (mapJson.startsWith("{") && mapJson.endsWith("}")) {
            try {
                String title = "";
                try {
                    // Only the last space-separated token of the alert title is Base64-decoded, so
                    // "A B" decodes just "B". If anything throws, title keeps whatever it held at
                    // that moment.
                    title = new JSONObject(alert).optString("title");
                    if (title != null && title.length() > 0) {
                        String[] titles = title.split(" ");
                        title = titles[titles.length - 1];
                        title = new String(Base64Util.decode(title.getBytes("UTF-8")));
                    }
                } catch (Exception e) {
                    Log.e("CustomeService", e.getMessage(), e);
                }
                // A parse error here is caught below and the empty NotificationVO is still
                // returned.
                JSONObject msgMap = new JSONObject(mapJson);
                String pushType = msgMap.optString("PushType");
                String msgId = msgMap.optString("MSGID");
                String time = msgMap.optString("Time");
                String content = "";
                String did = "";
                if (pushType != null && pushType.length() > 0) {
                    // The device id is the MSGID text before the first underscore, so "AB_12"
                    // gives "AB"; an empty MSGID gives "".
                    did = msgId.split("_")[0];
                    int msgType = 1;
                    // Codes 01-03 use msgType 1 and 11-13 use msgType 2, formatted into the same
                    // string resources; any unlisted code gives type 9 with empty content.
                    switch (pushType) {
                        case "01":
                            netType = 9;
                            msgType = 1;
                            content = context.getString(R.string.doorbell_call, String.valueOf(msgType));
                            break;
                        case "02":
                            netType = 9;
                            msgType = 1;
                            content = context.getString(R.string.doorbell_hungup, String.valueOf(msgType));
                            break;
                        case "03":
                            netType = 9;
                            msgType = 1;
                            content = context.getString(R.string.doorbell_answered, String.valueOf(msgType));
                            break;
                        case "04":
                            msgType = 1;
                            netType = 9;
                            content = context.getString(R.string.doorbell_margin_alarm);
                            break;
                        case "05":
                            netType = 1;
                            msgType = 1;
                            content = context.getString(R.string.list_push_msg_motion);
                            break;
                        case "06":
                            msgType = 1;
                            content = context.getString(R.string.list_push_msg_human);
                            break;
                        case "11":
                            netType = 9;
                            msgType = 2;
                            content = context.getString(R.string.doorbell_call, String.valueOf(msgType));
                            break;
                        case "12":
                            netType = 9;
                            msgType = 2;
                            content = context.getString(R.string.doorbell_hungup, String.valueOf(msgType));
                            break;
                        case "13":
                            netType = 9;
                            msgType = 2;
                            content = context.getString(R.string.doorbell_answered, String.valueOf(msgType));
                            break;
                        default:
                            netType = 9;
                            break;
                    }
                } else {
                    // Without a PushType the record has type 1 and empty device id and content.
                    netType = 1;
                }

                // The decoded title serves as both the name and the title.
                notificationVO.setType(String.valueOf(netType));
                notificationVO.setDid(did);
                notificationVO.setDate(time);
                notificationVO.setName(title);
                notificationVO.setUrl(url);
                notificationVO.setTitle(title);
                notificationVO.setContent(content);

            } catch (Exception e) {
                Log.e("CustomeService", e.getMessage(), e);
            }

            return notificationVO;
        }

        String did = "";
        String content = "";
        String date = "";
        String title = "";
        String type = "1";
        String name = "";

        // A payload with no '#' yields a record whose fields are all empty except type "1" and
        // url.
        if (!mapJson.contains("#")) {
            notificationVO.setDid(did);
            notificationVO.setTitle(title);
            notificationVO.setContent(content);
            notificationVO.setType(type);
            notificationVO.setDate(date);
            notificationVO.setName(name);
            notificationVO.setUrl(url);
            return notificationVO;
        }

        // Fields are read by position: field 1 holds the time and field 2 the device id, each
        // after '='. The id is taken only when there are more than three fields, and only its part
        // before a comma, so "k=AB,CD" gives "AB".
        String[] datas = mapJson.split("#");
        if (datas.length > 3) {
            did = datas[2].split("=")[1];
        }
        if(did.contains(",")) {
            did = did.split(",")[0];
        }
        if (datas.length > 1) {
            // The time value loses its 'T' and is cut to 14 digits for the yyyyMMddHHmmss pattern.
            // A value shorter than that throws out of this method, because this step is outside
            // the try.
            String time = datas[1].split("=")[1].replace("T", "").substring(0, 14);
            date = DateConvertUtils.convertDate(DateConvertUtils.convertStrByDate(time, "yyyyMMddHHmmss"), "yyyy-MM-dd HH:mm:ss");
        }
        try {
            String et = "";
            // The first field containing "ET" anywhere is used, and its first three characters are
            // dropped, so "ET=204" gives 204. With no such field, et stays "" and substring
            // throws, leaving type "1" and empty content and title.
            for (int i = 0; i < datas.length; i++) {
                String data = datas[i];
                if (data.contains("ET")) {
                    et = data;
                    break;
                }
            }
            int etNum = Integer.valueOf(et.substring(3)).intValue();
            // 204 gives type 5, 100 type 4, 206 type 6, 702 type 10 and 205 type 7; any other
            // number keeps type "1" with the motion text.
            if (etNum == 204) {// 人型
                type = "5";
                content = context.getString(R.string.list_push_msg_human);
            } else if (etNum == 100) {
                type = "4";
                content = context.getString(R.string.list_push_msg_motion);
            } else if (etNum == 206) {// 黑名单
                type = "6";
                content = context.getString(R.string.list_push_msg_black_list);
            } else if (etNum == 702) {
                type = "10";
                content = context.getString(R.string.lu_msg_type_key_call);
            } else if (etNum == 205) {
                type = "7";
                content = context.getString(R.string.list_push_msg_abnormal_body);
                // For 205 the unknown-person text replaces the abnormal-body text when the raw
                // title says so.
                if (_title.contains("Unknown person"))
                    content = context.getString(R.string.list_push_msg_unknown_person);
            } else {
                content = context.getString(R.string.list_push_msg_motion);
            }

            // The title is taken from the stored device for this account and id, else from the
            // in-memory list, else the id itself.
            List<DeviceVO> list = DBManager.findDevices(context, new DeviceVO(userId, did));
            if (!list.isEmpty()) {
                title = list.get(0).getName();
            } else {
                DeviceVO deviceVO = FList.getInstance().getDeviceVOById(did);
                if (deviceVO != null) {
                    title = deviceVO.getName();
                } else {
                    title = did;
                }
            }

            // When the raw title carries "[param=", the name runs from after the marker to the
            // next ']'. The time is the six characters before the final one, so a title ending
            // "123456]" gives "123456". With no closing ']', substring throws and content keeps
            // the plain event text.
            int index = _title.indexOf("[param=");
            if (index > -1) {
                int separator = index + 7;
                int endIndex = _title.indexOf("]", separator);
                String personName = _title.substring(separator, endIndex);
                String time = _title.substring(_title.length() - 7, _title.length() - 1);

                if (personName.contains("[")) {
                    personName = personName.replace("[", "");
                }

                // Cuts a trailing five-character "kList" so the person name can precede the
                // shortened text, giving "X <text> 123456".
                if (content.endsWith("kList")) {
                    content = content.substring(0, content.length() - 5);
                }


                content = personName + " " + content + " " + time;

            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        // The name always mirrors the title resolved above, or "" if resolution failed.
        name = title;

        notificationVO.setDid(did);
        notificationVO.setTitle(title);
        notificationVO.setContent(content);
        notificationVO.setType(type);
        notificationVO.setDate(date);
        notificationVO.setName(name);
        notificationVO.setUrl(url);

        return notificationVO;
    }

    public void notification(String content, String did, String title, String dateStr, String subTitle) {
        // Only the newest stored push (ordered by time, descending, one row) is read. Its count
        // plus one becomes both the badge and the count saved on the new row; an empty table
        // starts at 1. subTitle is saved as the message type, title as its name, content as its code.
        List<PushVO> list = DBManager.findBatchPush(context, new PushVO(), new PageVO("time", "desc"), 0, 1);

        int count = 0;
        if (!list.isEmpty()) {
            // A stored count that is not numeric throws NumberFormatException to the caller before
            // the badge or row is written.
            count = Integer.parseInt(list.get(0).getCount());
        }
        BadgeCountUtils.setBadgeCount(context, count + 1);
        DBManager.addPush(context, new PushVO(subTitle, did, "0", title, dateStr, content, String.valueOf(count + 1)));
    }

    public void sendNotification(String title, String content, String imgUrl, String date, String did) {
        String valueOf = String.valueOf(System.currentTimeMillis());
        // The id is the last six digits of the current millis, in 0 to 999999, so 1234123456 gives
        // 123456. It serves as both the PendingIntent request code and the notification id; two
        // calls within the same millisecond replace each other.
        int id = Integer.parseInt(valueOf.substring(valueOf.length() - 6, valueOf.length()));

        Intent intent = new Intent(context, LuPushActivity.class);
        intent.putExtra("DID", did);
        intent.putExtra("type", 0);
        intent.putExtra("channel", "0"); // 主动推送为0
        // SINGLE_TOP delivers to an existing LuPushActivity at the top of the stack instead of
        // stacking another.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

        PendingIntent pendingIntent;
        // Above API 30 a PendingIntent must declare mutability, so FLAG_IMMUTABLE is added and
        // CANCEL_CURRENT replaces any earlier intent with the same id.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.R) {
            pendingIntent = PendingIntent.getActivity(context, id,
                    intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_CANCEL_CURRENT);
        } else {
            pendingIntent = PendingIntent.getActivity(context, id,
                    intent, PendingIntent.FLAG_UPDATE_CURRENT);
        }

        // The custom layout is used only on the API 26+ path below.
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.layout_title_push);

        remoteViews.setTextViewText(R.id.tv_title, title);
        remoteViews.setTextViewText(R.id.tv_content, content);

        // The launcher icon is the default large icon; a non-empty imgUrl replaces it with the
        // download, which is null if the download fails.
        Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_launcher);
        if (imgUrl != null && imgUrl.length() > 0) {
            bitmap = getBitmap(imgUrl, did, date);
        }

        Log.d(TAG, "sendNotification....");
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification;

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            // Creating a channel with an id that already exists does not add a second channel, so
            // this is repeated on every call.
            NotificationChannel channel = new NotificationChannel(Utils.getChannelID(), Utils.getChannelName(), NotificationManager.IMPORTANCE_HIGH);
            notificationManager.createNotificationChannel(channel);
            notification = new Notification.Builder(context, Utils.getChannelID())
                    .setContentIntent(pendingIntent)
                    .setSmallIcon(R.drawable.ic_launcher)
                    .setContentTitle(title)
                    .setContentText(content)
                    .setCustomContentView(remoteViews)
                    .setCustomBigContentView(remoteViews)
                    .setLargeIcon(bitmap)
                    .setAutoCancel(true)
                    .setWhen(System.currentTimeMillis())
                    .build();
        } else {
            // Before API 26 there is no channel, custom view or large icon, and auto-cancel comes
            // only from the flags line below.
            notification = new Notification.Builder(context)
                    .setSmallIcon(R.drawable.ic_launcher)
                    .setContentTitle(title)
                    .setContentText(content)
                    .setContentIntent(pendingIntent)
                    .build();
        }
        // This assignment replaces any flags the builder set, leaving only auto-cancel.
        notification.flags = Notification.FLAG_AUTO_CANCEL;
        notificationManager.notify(id, notification);
    }

    /**
     * GET-downloads the image into a new file in the external cache, named by the current millis,
     * then decodes it and saves a gallery copy plus a file record. Returns null on a bad URL or
     * I/O error; only a 5-second read timeout is set.
     */
    private Bitmap getBitmap(String path, String did, String date) {
        Bitmap bitmap = null;
        HttpURLConnection httpURLConnection = null;
        FileOutputStream fileOutputStream = null;
        InputStream inputStream = null;
        try {
            URL url = new URL(path);
            httpURLConnection = (HttpURLConnection) url.openConnection();
            httpURLConnection.setRequestMethod("GET");
            httpURLConnection.setReadTimeout(5000);
            httpURLConnection.setDoInput(true);
            File dir = context.getExternalCacheDir();
            File file = new File(dir, String.valueOf(System.currentTimeMillis()));
            fileOutputStream = new FileOutputStream(file);
            inputStream = httpURLConnection.getInputStream();
            Log.i(TAG, "run: path---" + file.getAbsolutePath());
            byte[] buffer = new byte[2048];
            int len = 0;
            while ((len = inputStream.read(buffer)) != -1) {
                fileOutputStream.write(buffer, 0, len);
            }
            // The streams are closed before decoding so every written byte is on disk; the finally
            // block closes them again, which closeQuietly tolerates.
            inputStream.close();
            fileOutputStream.close();
            bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
            // Reached only when the download finished, so failed downloads leave no gallery copy
            // or database row.
            savePicture(bitmap, did, date);

        } catch (MalformedURLException e) {
            Log.e(TAG, e.getMessage(), e);
        } catch (IOException e) {
            Log.e(TAG, e.getMessage(), e);
        } finally {
            closeQuietly(inputStream);
            closeQuietly(fileOutputStream);
            if (httpURLConnection != null) {
                httpURLConnection.disconnect();
            }
        }
        return bitmap;
    }

    /**
     * Skips null, so it works for streams never opened, and logs close errors instead of throwing
     * them.
     */
    private void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                Log.e(TAG, e.getMessage(), e);
            }
        }
    }

    private void savePicture(Bitmap bitmap, String did, String date) {
        // The date must be in "yyyy-MM-dd HH:mm:ss" form, as the '#' branch of ipcNotification
        // produces. The file name is the device id, an underscore, and that date's epoch millis
        // with ".png", so id "AB" and 1000 ms give "AB_1000.png".
        String time = DateConvertUtils.convertStrByDate(date, "yyyy-MM-dd HH:mm:ss").getTime() + ".png";
        String name = did + "_" + time;
        String filePath = ConstantsCore.SCREENSHOT_DIR + name;
        PublicFunction.saveImageToGallery(context, bitmap, ConstantsCore.SCREENSHOT_DIR, name);//保存
        // The record stores the device id, the full screenshot path and 0.
        DBManager.addFileInfo(context, new FileVO(did, filePath, 0));
    }

}
