/*
 * Shows a list of grouped devices, each with a collapsible nested ListView of its channels backed
 * by a ChannelListAdapter. For each row, getView expands the device's channel count into
 * ChannelVOs numbered from 0. It colours the name black when the device is online and grey
 * otherwise, and it always starts the row collapsed. Tapping the header of an online device
 * toggles the arrow and the channel panel, while an offline device only shows a toast. The
 * LiveViewActivity given to the second constructor is handed to each nested ChannelListAdapter so
 * that channel taps can reach it.
 */
package com.velleno.vstream.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.welteren.core.utils.Toast;
import com.velleno.vstream.R;
import com.velleno.vstream.activity.LiveViewActivity;
import com.velleno.vstream.entity.ChannelVO;
import com.velleno.vstream.entity.GroupDeviceVO;
import com.velleno.vstream.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class DeviceChannelAdapter extends BaseAdapter {
    private Context context;
    private List<GroupDeviceVO> list;
    private ChannelListAdapter channelListAdapter;
    /**
     * Null when built with the plain Context constructor; it is passed on unchanged to each nested
     * ChannelListAdapter.
     */
    private LiveViewActivity activity;

    public DeviceChannelAdapter(Context context, List<GroupDeviceVO> list) {
        this.context = context;
        this.list = list;
    }

    public DeviceChannelAdapter(LiveViewActivity context, List<GroupDeviceVO> list) {
        this.context = context;
        this.activity = context;
        this.list = list;
    }

    public void update(List<GroupDeviceVO> list) {
        this.list = list;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int i) {
        return list.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = LayoutInflater.from(context).inflate(R.layout.item_select_channel_list, parent, false);
            holder.ll_device_name = (LinearLayout) convertView.findViewById(R.id.ll_device_name);
            holder.iv_arrow = convertView.findViewById(R.id.iv_arrow);
            holder.tv_device_name = (TextView) convertView.findViewById(R.id.tv_device_name);
            holder.ll_channel = (LinearLayout) convertView.findViewById(R.id.ll_channel);
            holder.lv_channel = convertView.findViewById(R.id.lv_channel);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        GroupDeviceVO groupDeviceVO = list.get(position);
        int channelCount = 1;
        // The channel count is held as a string. Null or empty means one channel, and a
        // non-numeric value makes parseInt throw NumberFormatException; for example "4" yields
        // ChannelVOs for channels 0 to 3.
        if (groupDeviceVO.getChannelCount() != null && groupDeviceVO.getChannelCount().length() > 0) {
            channelCount = Integer.parseInt(groupDeviceVO.getChannelCount());
        }
        List<ChannelVO> channelVOList = new ArrayList<>();
        for (int i = 0; i < channelCount; i++) {
            ChannelVO channelVO = new ChannelVO(groupDeviceVO.getGid(), groupDeviceVO.getDid(), i, groupDeviceVO.getPosition());
            channelVOList.add(channelVO);
        }

        // A fresh ChannelListAdapter is built on every bind, so it takes a new GroupList snapshot;
        // the field keeps only the one for the most recently bound row.
        channelListAdapter = new ChannelListAdapter(activity, channelVOList);
        int color = context.getResources().getColor(R.color.gray);
        // Only an isOnline value of 1 counts as online; any other value keeps the grey colour.
        if (groupDeviceVO.getIsOnline() == 1) {
            color = context.getResources().getColor(R.color.black);
        }
        holder.tv_device_name.setTextColor(color);

        holder.lv_channel.setAdapter(channelListAdapter);
        holder.tv_device_name.setText(groupDeviceVO.getName());
        holder.ll_device_name.setOnClickListener(new MyOnClickListener(holder, groupDeviceVO));
        // Every bind resets the row to collapsed, so an expanded panel closes whenever the row is
        // rebound, for example after scrolling or notifyDataSetChanged.
        holder.iv_arrow.setSelected(false);
        holder.ll_channel.setVisibility(View.GONE);

        return convertView;
    }

    public static class ViewHolder {
        LinearLayout ll_device_name;
        ImageView iv_arrow;
        TextView tv_device_name;
        LinearLayout ll_channel;
        public ListView lv_channel;
    }

    class MyOnClickListener implements View.OnClickListener {
        private ViewHolder holder;
        private GroupDeviceVO vo;

        public MyOnClickListener(ViewHolder holder, GroupDeviceVO vo) {
            this.holder = holder;
            this.vo = vo;
        }

        @Override
        public void onClick(View v) {
            if (Utils.isFastDoubleClick()) {
                return;
            }

            // Offline devices cannot be expanded; the toast is the only response.
            if (vo.getIsOnline() != 1) {
                Toast.makeShort(context,
                        context.getString(R.string.device_offline));
                return;
            }
            // The arrow's selected state doubles as the expanded flag, so the arrow and the panel
            // visibility always flip together.
            boolean selected = holder.iv_arrow.isSelected();
            holder.iv_arrow.setSelected(!selected);
            if (!selected) {
                holder.ll_channel.setVisibility(View.VISIBLE);
            } else {
                holder.ll_channel.setVisibility(View.GONE);
            }
        }
    }
}
