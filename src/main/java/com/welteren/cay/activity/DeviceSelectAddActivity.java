/*
 * Shows the list of ways to add a device and starts the chosen flow for a result: manual entry, QR
 * scan, or AP hotspot network setup. Manual and AP setup use request code 1 and the scan uses 300.
 * onActivityResult turns a successful scan into a manual-add request prefilled with the scanned
 * id, and passes certain child results on to this screen's caller before closing. onCreate must
 * run initViews before setListeners, because setListeners uses the layouts that initViews looks
 * up.
 */
package com.welteren.cay.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;

import com.welteren.cay.utils.DialogUtils;
import com.welteren.cay.scan.CaptureActivity;
import com.velleno.vstream.R;

/**
 * 选择添加方式的界面
 *
 */
public class DeviceSelectAddActivity extends BaseActivity implements View.OnClickListener {

    private static final String TAG = DeviceSelectAddActivity.class.getSimpleName();

    /**
     * Set to this activity in onCreate and used as the Context for every Intent built here.
     */
    private Context context;

    // 手动添加
    private LinearLayout manuallyAddLayout;

    // 二维码扫描
    private LinearLayout qrcodeScanLayout;

    // AP热点配网
    private LinearLayout apConnectLayout;

    /**
     * Entry for 4G cameras. initViews hides it, and a click on it starts the same QR scan as
     * qrcodeScanLayout.
     */
    private LinearLayout camera4gLayout;

    /**
     * AP热点配网
     */
    private void startApConnect() {
        Log.i(TAG, "ap connect");
        Intent intent = new Intent(context, DeviceListWifiActivity.class);
        // Request code 1 is shared with manual add, so onActivityResult treats results from both
        // screens the same way.
        startActivityForResult(intent, 1);

    }

    /**
     * 二维码扫描
     */
    private void startQrcodeScan() {
        Log.i(TAG, "qrcode scan");
        Intent intent = new Intent(context, CaptureActivity.class);
        // Request code 300 marks the scan; onActivityResult needs it together with result code 200
        // to take the scanned content.
        startActivityForResult(intent, 300);

    }

    /**
     * 初始化界面
     */
    private void initViews() {
        tv_page_title.setText(getString(R.string.device_add_mode));
        manuallyAddLayout = (LinearLayout) findViewById(R.id.ll_manually_add);
        qrcodeScanLayout = (LinearLayout) findViewById(R.id.ll_qrcode_scan);
        apConnectLayout = (LinearLayout) findViewById(R.id.ll_ap_connect);
        camera4gLayout = (LinearLayout)findViewById(R.id.ll_4g_camera);
        camera4gLayout.setVisibility(View.GONE);
    }

    /**
     * 手动添加
     */
    private void startManualAdd() {
        Log.i(TAG, "manually add");
        startActivityForResult(new Intent(context, DeviceAddActivity.class), 1);
    }

    /**
     * 设置监听事件
     */
    private void setListeners() {
        manuallyAddLayout.setOnClickListener(this);
        qrcodeScanLayout.setOnClickListener(this);
        apConnectLayout.setOnClickListener(this);
        camera4gLayout.setOnClickListener(this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        //二维码扫描完成
        if (200 == resultCode && 300 == requestCode) {
            Intent intent = new Intent(context, DeviceAddActivity.class);
            intent.putExtra("DID", data.getStringExtra("content"));
            startActivityForResult(intent, 1);
            return;

        }

        // Example: manual add returns 1, so setResult(1, data) runs and the screen finishes.
        // Request 2 with result 2 or -1 (RESULT_OK) finishes without setting a result. Any other
        // pair, such as a cancelled scan, returns and keeps the screen open.
        if ((requestCode == 300 && resultCode == -1)
                || (requestCode == 1 && (resultCode == 1 || resultCode == -1))) {
            setResult(resultCode, data);
        } else if (!(requestCode == 2 && (resultCode == 2 || resultCode == -1))) {
            return;
        }
        finish();
    }

    @Override
    public void onClick(View v) {
        // Returns early when DialogUtils.isFastClick() is true, so such a click starts nothing.
        if (DialogUtils.isFastClick()) {
            return;
        }
        int id = v.getId();
        if (id == R.id.ll_manually_add) {
            startManualAdd();
        } else if (id == R.id.ll_qrcode_scan) {
            startQrcodeScan();
        } else if (id == R.id.ll_ap_connect) {
            startApConnect();
        } else if (id == R.id.ll_4g_camera){
            startQrcodeScan();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_select_add);
        context = this;
        // Runs before initViews, which writes the page title through tv_page_title.
        initTitleView();
        initViews();
        setListeners();
    }
}
