/*
 * Intro step for adding a device by sound. It shows an explanatory toast on open, and Next opens
 * DeviceSoundWiFiActivity with request code 300. A result of 302 from that screen is passed up as
 * this screen's result, and the screen closes.
 */
package com.velleno.vstream.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import com.welteren.core.utils.Toast;
import com.velleno.vstream.R;
import com.velleno.vstream.utils.Utils;

public class DeviceSoundAddActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = DeviceSoundAddActivity.class.getSimpleName();

    private Button btn_next;
    private Context mcontext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_sound_add);
        mcontext = this;
        initTitleView();
        initView();
        setUpView();
        Log.e(TAG, "onCreate");
    }

    private void initView() {
        tv_page_title.setText(getString(R.string.add_device));
        btn_next = (Button) findViewById(R.id.btn_next);
        btn_next.setOnClickListener(this);
    }

    private void setUpView() {
        // The explanation is shown as a short toast once, when the screen opens.
        Toast.makeShort(mcontext, getString(R.string.sound_add_explain));
    }

    @Override
    public void onClick(View v) {
        if (Utils.isFastDoubleClick()) {
            return;
        }
        switch (v.getId()) {
            // Repeat taps inside the double-click window are dropped above, so only one
            // DeviceSoundWiFiActivity is opened.
            case R.id.btn_next: {
                Intent intent = new Intent(mcontext, DeviceSoundWiFiActivity.class);
                startActivityForResult(intent, 300);
                break;
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only result 302 closes this screen; the code is passed up without the returned data.
        // Other results leave it open so Next can be pressed again.
        if (requestCode == 300 && resultCode == 302) {
            setResult(resultCode);
            finish();
        }
    }
}
