/*
 * Shows the scanned hotspot SSIDs as one text line per row; update() swaps in a new list and
 * redraws, and a null list shows as empty.
 */
package com.velleno.vstream.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.velleno.vstream.R;

import java.util.List;

/**
 * Hotspot SSIDs found by the scan, one row each.
 */
public class WifiHotspotAdapter extends BaseAdapter {
    private Context context;
    private List<String> list;

    public WifiHotspotAdapter(Context context, List<String> list) {
        this.context = context;
        this.list = list;
    }

    public void update(List<String> list) {
        this.list = list;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return list == null ? 0 : list.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the SSID string itself, so callers can cast the item back to String.
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Rows are recycled, but with no holder the SSID view is looked up on every bind; its text
        // is always overwritten, so a recycled row never shows an old SSID.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_wifi_hotspot_list, parent, false);
        }
        TextView tv_ssid = (TextView) convertView.findViewById(R.id.tv_ssid);
        tv_ssid.setText(list.get(position));
        return convertView;
    }
}
