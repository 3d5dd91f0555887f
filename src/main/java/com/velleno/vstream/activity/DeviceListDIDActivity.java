/*
 * Shows the devices passed in the deviceList extra and opens DeviceAddActivity for the tapped one
 * with lan=1. The same list object backs the adapter and the tap lookup. When the add screen
 * returns data, the entry matching the returned DID is removed and this screen closes.
 */
package com.velleno.vstream.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.velleno.vstream.R;
import com.velleno.vstream.adapter.LanScanAdapter;
import com.velleno.vstream.entity.DeviceVO;
import com.velleno.vstream.utils.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * 设备列表-扫描到设备列表（跳转到局域网设备列表）
 */
public class DeviceListDIDActivity extends BaseActivity implements AdapterView.OnItemClickListener {

    private static final String TAG = DeviceListDIDActivity.class.getSimpleName();
    private Context mcontext;


    private LanScanAdapter lanScanAdapter;
    private ListView lv_device_list;
    private List<DeviceVO> deviceList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_list_did);

        mcontext = this;
        initTitleView();
        // The serialized list from the caller replaces the empty default, so the adapter built in
        // setUpView shows the caller's devices.
        deviceList = (List<DeviceVO>) getIntent().getSerializableExtra("deviceList");

        initView();
        setUpView();
    }

    private void initView() {
        tv_page_title.setText(getString(R.string.device_lan_list));

        lv_device_list = findViewById(R.id.lv_device_list);

        lv_device_list.setOnItemClickListener(this);

    }

    private void setUpView() {
        lanScanAdapter = new LanScanAdapter(mcontext, deviceList);
        lv_device_list.setAdapter(lanScanAdapter);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (Utils.isFastDoubleClick())
            return;
        DeviceVO deviceVO = deviceList.get(position);
        Intent intent = new Intent(this, DeviceAddActivity.class);
        intent.putExtra("DID", deviceVO.getDid());
        intent.putExtra("name", deviceVO.getName());
        intent.putExtra("lan", 1);
        startActivityForResult(intent, 1);
        Log.i(TAG, "itemClick");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any return to request 1 passes. A return without data leaves the list and the screen
        // unchanged.
        if (requestCode == 1 || resultCode == 1) {
            if (null != data) {
                String did = data.getStringExtra("DID");
                int pos = -1;
                // DIDs are compared ignoring case, and the last match wins. pos stays -1 when
                // nothing matches; then nothing is removed, but the screen still closes.
                for (DeviceVO deviceVO : deviceList) {
                    if (deviceVO.getDid().equalsIgnoreCase(did)) {
                        pos = deviceList.indexOf(deviceVO);
                    }
                }
                if (pos > -1)
                    deviceList.remove(pos);
                if (null != lanScanAdapter)
                    lanScanAdapter.update(deviceList);
                finish();
            }
        }
    }

}
