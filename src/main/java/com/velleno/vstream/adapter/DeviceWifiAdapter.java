package com.velleno.vstream.adapter;

import android.content.Context;

import com.welteren.gcd10000.core.entity.APListVO;

import java.util.List;

/**
 * The device's Wi-Fi list; the rows are those of WifiSetAdapter (SSID, selected mark, signal).
 */
public class DeviceWifiAdapter extends WifiSetAdapter {

    public DeviceWifiAdapter(Context context, List<APListVO> list) {
        super(context, list);
    }
}
