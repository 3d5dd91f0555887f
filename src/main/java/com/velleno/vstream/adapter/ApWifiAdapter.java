/*
 * Shows a list of Wi-Fi networks by SSID, one text row per WiFiVO. It reuses row views through a
 * ViewHolder tag and refreshes when update swaps in a new list.
 */
package com.velleno.vstream.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.velleno.vstream.R;
import com.velleno.vstream.entity.WiFiVO;

import java.util.List;

public class ApWifiAdapter extends BaseAdapter {

    private List<WiFiVO> list;

    private Context context;

    //构造函数
    public ApWifiAdapter(Context ctx, List<WiFiVO> listVO) {
        super();
        list = listVO;
        context = ctx;
    }

    public void update(List<WiFiVO> list) {
        this.list = list;
        this.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // A null list counts as empty. getView is then never asked for a row, so it can read the
        // list without a check.
        return null == list ? 0 : list.size();
    }

    @Override
    public Object getItem(int position) {
        return null == list ? null : list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public static class ViewHolder {
        TextView tv_title;
        ImageView iv_icon;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder viewHolder;
        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = LayoutInflater.from(context).inflate(R.layout.item_device_apwifi_list, parent, false);
            viewHolder.tv_title = (TextView) convertView.findViewById(R.id.tv_title);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // Only the SSID is shown; nothing else from the WiFiVO is bound.
        WiFiVO vo = list.get(position);
        String title = vo.getSsid();

        viewHolder.tv_title.setText(title);
        return convertView;
    }

}
