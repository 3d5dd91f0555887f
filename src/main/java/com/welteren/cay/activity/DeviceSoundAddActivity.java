/*
 * First step of adding a device by sound. It shows a notice, and "next" opens
 * DeviceSoundWiFiActivity with request code 300. When that screen returns 302, this screen passes
 * 302 to its caller and closes; any other result leaves it open.
 */
package com.welteren.cay.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import com.welteren.cay.utils.DialogUtils;
import com.welteren.core.utils.Toast;
import com.velleno.vstream.R;

/**
 * 设备声波添加界面
 */
public class DeviceSoundAddActivity extends BaseActivity implements View.OnClickListener {

    private static final String TAG = DeviceSoundAddActivity.class.getSimpleName();

    private Context context;

    // 下一步
    private Button nextButton;

    /**
     * 初始化界面
     */
    private void initViews() {
        tv_page_title.setText(getString(R.string.add_device));
        nextButton = (Button) findViewById(R.id.btn_next);
        nextButton.setOnClickListener(this);
    }

    /**
     * 显示注意事项
     */
    private void showAddExplain() {
        // Runs from onCreate, so the notice appears again each time the activity is recreated.
        Toast.makeShort(context, getString(R.string.sound_add_explain));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Example: backing out of the Wi-Fi screen returns RESULT_CANCELED (0), not 302, so this
        // screen stays open.
        if (requestCode == 300 && resultCode == 302) {
            setResult(resultCode);
            finish();
        }
    }

    @Override
    public void onClick(View v) {
        // Returns early when DialogUtils.isFastClick() is true, so such a click opens nothing.
        if (DialogUtils.isFastClick()) {
            return;
        }
        int id = v.getId();
        if (id == R.id.btn_next) {
            // Request code 300 is what onActivityResult checks for this screen's result.
            startActivityForResult(new Intent(context, DeviceSoundWiFiActivity.class), 300);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_sound_add);
        context = this;
        initTitleView();
        initViews();
        showAddExplain();
        Log.e(TAG, "onCreate");
    }
}
