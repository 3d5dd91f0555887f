/*
 * Entry point for a push notification. It logs every extra, reads "DID" and routes it. If
 * MainActivity is not running, it opens LoginActivity with the id as "devid" unless a login screen
 * is already live; otherwise it passes the id to MainActivity.procPushInfo. It finishes in either
 * case whenever extras are present.
 */
package com.velleno.vstream.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.velleno.vstream.R;

import java.util.Set;

public class LuPushActivity extends BaseActivity {

    private static final String TAG = "LuPushActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_push);

        Intent intent = getIntent();
        Bundle data = (intent==null)?null:intent.getExtras();
        Log.d(TAG, "....onCreate....." + data);
        if(data != null) {
            Set<String> set = data.keySet();
            for(String str : set) {
                // Bundle.getString returns null for a value that is not a String, so non-string
                // extras are logged as null.
                Log.d(TAG,str + "<==>" + data.getString(str));
            }
            String did = data.getString("DID");

            if(MainActivity.mSelf == null) {
                Log.d(TAG , "未进入主界面，则先进登录");
                // With a login screen already live, no second one is started and the DID is not
                // passed on.
                if(LoginActivity.mSelf == null) {
                    Intent loginIntent = new Intent(this, LoginActivity.class);
                    loginIntent.putExtra("devid", did);
                    startActivity(loginIntent);
                }
                finish();
            }else {
                Log.d(TAG , "已进入主界面，则直接进播放");
                MainActivity.mSelf.procPushInfo(did);
                finish();
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Log.d(TAG, "onNewIntent");
    }
}
