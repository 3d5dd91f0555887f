/*
 * Binds the devices found by the LAN search to rows that show the DID and the IP; update()
 * replaces the list reference and redraws. Child views are cached in a ViewHolder on the row's
 * tag, and each bind sets both the text and the visibility, so recycled rows carry nothing over.
 */
package com.velleno.vstream.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.velleno.vstream.R;
import com.velleno.vstream.entity.DeviceVO;

import java.util.List;

/**
 * Devices found on the local network: one row per device with its DID and, when known, its IP.
 */
public class LanScanAdapter extends BaseAdapter {
    private Context context;
    private List<DeviceVO> list;

    public LanScanAdapter(Context context, List<DeviceVO> list) {
        this.context = context;
        this.list = list;
    }

    public void update(List<DeviceVO> list) {
        this.list = list;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // A null list shows as empty; getItem and getView index the list directly because the list
        // view asks only for positions below this count.
        return list == null ? 0 : list.size();
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = LayoutInflater.from(context).inflate(R.layout.item_lan_scan_list, parent, false);
            holder.tv_did = (TextView) convertView.findViewById(R.id.tv_did);
            holder.tv_device_ip = (TextView) convertView.findViewById(R.id.tv_device_ip);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        DeviceVO vo = list.get(position);
        holder.tv_did.setText(vo.getDid());
        String ip = vo.getIp();
        // An entry without an IP hides the field entirely; the VISIBLE branch restores the field
        // on a recycled row where it was hidden.
        if (ip == null || ip.length() == 0) {
            holder.tv_device_ip.setVisibility(View.GONE);
        } else {
            holder.tv_device_ip.setVisibility(View.VISIBLE);
            holder.tv_device_ip.setText(ip);
        }
        return convertView;
    }

    /**
     * Holds a row's two text views and is stored as the row's tag.
     */
    static class ViewHolder {
        TextView tv_did;
        TextView tv_device_ip;
    }
}
