/*
 * Lists alarm entries by name in a ListView, reusing row views through a ViewHolder tag. The list
 * can be swapped with update, which refreshes the view. Tapping any row only shows a fixed toast.
 */
package com.velleno.vstream.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.welteren.core.utils.Toast;
import com.velleno.vstream.R;
import com.velleno.vstream.entity.AlarmVO;

import java.util.List;

public class AlarmAdapter extends BaseAdapter implements View.OnClickListener {

    private List<AlarmVO> list;
    private Context context;

    public AlarmAdapter(Context ctx, List<AlarmVO> list) {
        this.list = list;
        this.context = ctx;
    }

    public void update(List<AlarmVO> list) {
        this.list = list;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // The list must not be null; it is used here without a check, unlike ApWifiAdapter.
        return list.size();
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
        ViewHolder viewHolder;
        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = LayoutInflater.from(context).inflate(R.layout.item_video_alarm_list, parent, false);
            viewHolder.tv_alarm = (TextView) convertView.findViewById(R.id.tv_alarm);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        // The adapter itself is the row listener, set on every bind including recycled rows, so
        // each row's tap ends in onClick.
        convertView.setOnClickListener(this);
        AlarmVO vo = list.get(position);
        viewHolder.tv_alarm.setText(vo.getName());
        return convertView;
    }

    class ViewHolder {
        TextView tv_alarm;
    }

    @Override
    public void onClick(View v) {
        // The same message appears whichever row is tapped; the clicked view is ignored.
        Toast.makeShort(context, "功能完善中...");
    }
}
