// Stand-in for the push SDK used for IOT (channel 0) and URM (channel 10000) devices. No push
// server is reachable, so the subscriptions are kept in memory per token; results go to the
// caller's Handler with the PushConstants codes, on that Handler's thread.
package com.welteren.pushcore.aipn;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.welteren.pushcore.PushConstants;
import com.welteren.utils.PushLog;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class AiPNSDK {

    public static String g_APPName = "";
    public static String sub_token = "";
    /** Gateway of the current token: "FCM" (token longer than 60 chars) or "DPS". */
    public static String AG_Name = "";
    public static Context m_context;

    private static AiPNSDK instance;

    /** token -> (device id -> Base64 payload sent with the subscription). */
    private final Map<String, Map<String, String>> subscriptions = new HashMap<>();
    private final Set<String> enabledTokens = new HashSet<>();

    public static synchronized AiPNSDK getInstance() {
        if (instance == null) {
            instance = new AiPNSDK();
        }
        return instance;
    }

    /** underID is the device's subscription key; IOT devices (channel 0) cannot subscribe without it. */
    public synchronized void subOrUnSub(Handler handler, String uid, String underID, boolean isSub, int channel,
                                        String payloadBase64) {
        String token = sub_token;
        boolean noKey = isSub && channel == 0 && (underID == null || underID.isEmpty());
        if (token == null || token.isEmpty() || uid == null || uid.isEmpty() || noKey) {
            PushLog.e("AiPNSDK", "subOrUnSub rejected for " + uid + " channel " + channel);
            reply(handler, PushConstants.SUB_ERROR, null);
            return;
        }
        Map<String, String> uids = subscriptions.computeIfAbsent(token, k -> new LinkedHashMap<>());
        if (isSub) {
            uids.put(uid, payloadBase64 == null ? "" : payloadBase64);
        } else {
            uids.remove(uid);
        }
        enabledTokens.add(token);
        PushLog.d("AiPNSDK", (isSub ? "sub " : "unsub ") + uid + " channel " + channel);
        reply(handler, PushConstants.SUB_SUCCESS, null);
    }

    /** Answers 1005 with the token's subscribed ids (comma separated) in "sub_list", or 1006/1008/1009. */
    public synchronized int checkSubscribe(Handler handler, String appName, String uid, String sncode, String underID) {
        String token = sub_token;
        if (token == null || token.isEmpty()) {
            reply(handler, PushConstants.CHK_ERROR, null);
            return -1;
        }
        if (("FCM".equals(AG_Name) && token.length() <= 60) || ("DPS".equals(AG_Name) && token.length() > 60)) {
            reply(handler, PushConstants.CHK_TOKEN_INVALID, null);
            return 0;
        }
        if (!enabledTokens.contains(token)) {
            reply(handler, PushConstants.CHK_TOKEN_DISABLE, null);
            return 0;
        }
        Bundle data = new Bundle();
        data.putString(PushConstants.SUB_LIST,
                String.join(",", subscriptions.getOrDefault(token, Collections.emptyMap()).keySet()));
        reply(handler, PushConstants.CHK_SUCCESS, data);
        return 0;
    }

    /** publicKey is the push token to switch on or off; 0 on success, -1 without a token. */
    public synchronized int enablePush(String appName, String uid, String publicKey, String appVersion, boolean enable,
                                       int channel) {
        if (publicKey == null || publicKey.isEmpty()) {
            return -1;
        }
        if (enable) {
            enabledTokens.add(publicKey);
        } else {
            enabledTokens.remove(publicKey);
        }
        return 0;
    }

    private static void reply(Handler handler, int what, Bundle data) {
        if (handler == null) {
            return;
        }
        Message msg = handler.obtainMessage(what);
        if (data != null) {
            msg.setData(data);
        }
        msg.sendToTarget();
    }
}
