package com.fcm;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.velleno.vstream.entity.NotificationVO;
import com.velleno.vstream.service.CustomHandler;
import com.welteren.pushcore.PushManager;

import java.util.Map;

/**
 * FCM receiving service named by MyApplication (PushManager.setReceiveService). The data entries
 * "payload" (Base64 push info) and "body" (alert JSON with "title") are put in the form that
 * PushManager.parseFCMPush reads, which gives body, payload and picture URL; CustomHandler then
 * stores the message in t_push with the badge and shows the notification.
 */
public class MyFirebaseMessagingService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Map<String, String> data = remoteMessage.getData();
        String[] push = PushManager.parseFCMPush("{payload=" + data.get("payload") + ", body=" + data.get("body") + "}");
        CustomHandler handler = CustomHandler.getInstance(getApplicationContext());
        NotificationVO vo = handler.ipcNotification(push[0], push[0], push[1], push[2]);
        handler.notification(vo.getContent(), vo.getDid(), vo.getTitle(), vo.getDate(), vo.getType());
        handler.sendNotification(vo.getTitle(), vo.getDate() + " " + vo.getContent(), push[2], vo.getDate(), vo.getDid());
    }
}
