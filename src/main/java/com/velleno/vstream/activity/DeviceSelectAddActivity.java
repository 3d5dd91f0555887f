/*
 * Menu of ways to add a device: manual entry, QR scan and joining the device's hotspot, with the
 * 4G option hidden. Each choice opens its screen for a result. A QR scan result opens manual entry
 * with the scanned text as the DID, and the listed success codes are passed up to the caller
 * before this screen closes.
 */
package com.velleno.vstream.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;

import com.velleno.vstream.R;
import com.velleno.vstream.scan.CaptureActivity;
import com.velleno.vstream.utils.Utils;

public class DeviceSelectAddActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = DeviceSelectAddActivity.class.getSimpleName();

    private LinearLayout ll_manually_add;
    private LinearLayout ll_qrcode_scan;
    private LinearLayout ll_ap_connect;
    private LinearLayout ll_4g_camera;
    private Context mcontext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_select_add);
        mcontext = this;
        initTitleView();
        initView();
        setUpView();
    }

    private void initView() {
        tv_page_title.setText(getString(R.string.device_add_mode));
        ll_manually_add = (LinearLayout) findViewById(R.id.ll_manually_add);
        ll_qrcode_scan = (LinearLayout) findViewById(R.id.ll_qrcode_scan);
        ll_ap_connect = (LinearLayout) findViewById(R.id.ll_ap_connect);
        ll_4g_camera = (LinearLayout) findViewById(R.id.ll_4g_camera);
        // The 4G option is hidden but still has a listener, and it follows the QR scan path.
        ll_4g_camera.setVisibility(View.GONE);
    }

    private void setUpView() {
        ll_manually_add.setOnClickListener(this);
        ll_qrcode_scan.setOnClickListener(this);
        ll_ap_connect.setOnClickListener(this);
        ll_4g_camera.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (Utils.isFastDoubleClick()) {
            return;
        }
        switch (v.getId()) {
            case R.id.ll_manually_add: {
                manuallyAdd();
                break;
            }
            case R.id.ll_qrcode_scan:
            // Both ids open the scanner.
            case R.id.ll_4g_camera: {
                getQRCode();
                break;
            }
            case R.id.ll_ap_connect: {
                apConnect();
                break;
            }
        }
    }

    private void manuallyAdd() {
        Log.i(TAG, "manually add");
        Intent intent = new Intent(mcontext, DeviceAddActivity.class);
        // Request code 1, shared with the hotspot flow; a result of 1 or RESULT_OK is passed up.
        startActivityForResult(intent, 1);
    }

    private void getQRCode() {
        Log.i(TAG, "qrcode scan");
        Intent intent = new Intent(mcontext, CaptureActivity.class);
        // Request code 300 identifies the scanner in onActivityResult.
        startActivityForResult(intent, 300);
    }

    private void apConnect() {
        Log.i(TAG, "ap connect");
        Intent intent = new Intent(mcontext, DeviceListWifiActivity.class);
        // DeviceListWifiActivity returns result 1 with data when a device was added through it.
        startActivityForResult(intent, 1);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Scanner result 200 supplies the scanned text under "content", which becomes the DID for
        // manual entry. data is read without a null check.
        if (200 == resultCode && 300 == requestCode) {
            Intent intent = new Intent(mcontext, DeviceAddActivity.class);
            intent.putExtra("DID", data.getStringExtra("content"));
            startActivityForResult(intent, 1);
        }else if(requestCode==2&&(resultCode==2||resultCode==RESULT_OK)){
            finish();
        }else if((requestCode == 300 && resultCode==RESULT_OK)||(requestCode == 1 && (resultCode == 1||resultCode==RESULT_OK))){
            setResult(resultCode, data);
            finish();
        }
    }
}
