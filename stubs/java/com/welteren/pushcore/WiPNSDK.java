// Stand-in for the push SDK used for ordinary P2P devices. No push server is reachable, so the
// subscriptions are kept in memory per token; results go to the caller's Handler with the
// PushConstants codes, on that Handler's thread.
package com.welteren.pushcore;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.welteren.utils.PushLog;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class WiPNSDK {

    public static String gAPP_Name = "";
    public static String sub_token = "";

    /** Gateway of the current token: "FCM" (token longer than 60 chars) or "DPS". */
    public String AG_Name = "";

    private static WiPNSDK instance;

    private final Map<String, Set<String>> subscriptions = new HashMap<>();
    private final Set<String> enabledTokens = new HashSet<>();

    public static synchronized WiPNSDK getInstance() {
        if (instance == null) {
            instance = new WiPNSDK();
        }
        return instance;
    }

    /** The DPS push service does not run here, so there is never a DPS token. */
    public static String getDPSToken() {
        return "";
    }

    public synchronized void subOrUnSub(Handler handler, String uid, boolean isSub) {
        String token = sub_token;
        if (token == null || token.isEmpty() || uid == null || uid.isEmpty()) {
            PushLog.e("WiPNSDK", "subOrUnSub without token or uid");
            reply(handler, PushConstants.SUB_ERROR, null);
            return;
        }
        Set<String> uids = subscriptions.computeIfAbsent(token, k -> new LinkedHashSet<>());
        if (isSub) {
            uids.add(uid);
        } else {
            uids.remove(uid);
        }
        enabledTokens.add(token);
        PushLog.d("WiPNSDK", (isSub ? "sub " : "unsub ") + uid);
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
                String.join(",", subscriptions.getOrDefault(token, Collections.emptySet())));
        reply(handler, PushConstants.CHK_SUCCESS, data);
        return 0;
    }

    /** publicKey is the push token to switch on or off; 0 on success, -1 without a token. */
    public synchronized int enablePush(String appName, String uid, String publicKey, String appVersion, boolean enable) {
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
