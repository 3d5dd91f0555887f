// Stand-in for the camera P2P SDK: the link between the SDK and the application; answers are broadcast with the
// application context given here.
package com.welteren.gcd10000.core;

import android.content.Context;

import com.welteren.gcd10000.core.global.Replies;

public class ReceiveSettingListener {

    private static ReceiveSettingListener instance;

    public static synchronized ReceiveSettingListener getInstance(Context context) {
        Replies.setContext(context);
        if (instance == null) {
            instance = new ReceiveSettingListener();
        }
        return instance;
    }
}
