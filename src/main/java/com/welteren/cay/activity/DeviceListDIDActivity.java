/*
 * Shows a list of devices handed in by the calling screen and lets the user pick one to add.
 * onCreate takes the list from the 'deviceList' extra, and a tap opens DeviceAddActivity with
 * request code 1. When that screen returns data, the DID it names is removed from the list and
 * this screen closes.
 */
package com.welteren.cay.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.welteren.cay.adapter.DeviceAdapter;
import com.welteren.cay.entity.DeviceVO;
import com.welteren.cay.util.DialogUtils;
import com.velleno.vstream.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 添加IPC DID界面.
 */
public class DeviceListDIDActivity extends BaseActivity implements AdapterView.OnItemClickListener {
    private static final String TAG = DeviceListDIDActivity.class.getSimpleName();

    private Context context;

    private ListView listView;

    private DeviceAdapter adapter;

    /**
     * Replaced in onCreate by the list from the intent; the empty default only exists before that.
     */
    private List<DeviceVO> deviceList = new ArrayList<DeviceVO>();

    /**
     * tv_page_title comes from initTitleView, so onCreate calls that first.
     */
    private void initViews() {
        tv_page_title.setText(getString(R.string.device_lan_list));
        listView = (ListView) findViewById(R.id.lv_device_list);
        listView.setOnItemClickListener(this);
    }

    /**
     * Must run after onCreate reads the intent list, or the adapter would hold the discarded
     * default list.
     */
    private void initAdapter() {
        adapter = new DeviceAdapter(context, deviceList);
        listView.setAdapter(adapter);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Either code being 1 is enough, but without result data nothing happens and the screen
        // stays open.
        if (requestCode == 1 || resultCode == 1) {
            if(data!= null){
                String deviceDid = data.getStringExtra("DID");
                int del = -1;
                // Keeps the index of the last case-insensitive match and removes it after the
                // loop, because removing inside a for-each would throw
                // ConcurrentModificationException. For A, B, C and DID 'b', index 1 is removed.
                for(DeviceVO device : deviceList){
                    if (device.getDid().equalsIgnoreCase(deviceDid)){
                        del = deviceList.indexOf(device);
                    }
                }
                if(del > -1)
                    deviceList.remove(del);
                if(adapter != null){
                    adapter.updateData(deviceList);
                }
                finish();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_list_did);
        context = this;
        initTitleView();
        deviceList = (List<DeviceVO>) getIntent().getSerializableExtra("deviceList");
        initViews();
        initAdapter();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (DialogUtils.isFastClick()) return;

        DeviceVO device = deviceList.get(position);
        Intent intent = new Intent(this, DeviceAddActivity.class);
        intent.putExtra("DID", device.getDid());
        intent.putExtra("name", device.getName());
        intent.putExtra("lan", 1);
        startActivityForResult(intent, 1);
        Log.i(TAG, "itemClick");
    }
}
