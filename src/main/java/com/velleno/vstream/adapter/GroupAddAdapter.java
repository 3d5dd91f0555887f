package com.velleno.vstream.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;

import com.velleno.vstream.R;
import com.velleno.vstream.activity.GroupAddActivity;
import com.velleno.vstream.entity.GroupDeviceVO;
import com.velleno.vstream.widget.HeaderView;

import java.util.List;

/**
 * Grid of device channels that can go into a group: each cell shows the channel's last snapshot
 * and its alias, checked when the channel is selected. Tapping a cell flips its selection and
 * hands the entry back to the activity.
 */
public class GroupAddAdapter extends BaseAdapter {
    private GroupAddActivity activity;
    private List<GroupDeviceVO> list;

    public GroupAddAdapter(GroupAddActivity activity, List<GroupDeviceVO> list) {
        this.activity = activity;
        this.list = list;
        clearUnset(list);
    }

    public void update(List<GroupDeviceVO> list) {
        this.list = list;
        clearUnset(list);
        notifyDataSetChanged();
    }

    /**
     * An entry without a selection flag counts as not selected; the flag is set to false so the
     * activity can read it unboxed when it collects the selected channels.
     */
    private void clearUnset(List<GroupDeviceVO> list) {
        if (list == null) {
            return;
        }
        for (GroupDeviceVO vo : list) {
            if (vo.getSelected() == null) {
                vo.setSelected(false);
            }
        }
    }

    @Override
    public int getCount() {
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
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = LayoutInflater.from(activity).inflate(R.layout.item_group_add_grid, parent, false);
            holder.iv_image = (HeaderView) convertView.findViewById(R.id.iv_image);
            holder.tv_name = (CheckedTextView) convertView.findViewById(R.id.tv_name);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        final GroupDeviceVO vo = list.get(position);
        holder.tv_name.setText(vo.getAlias());
        holder.tv_name.setChecked(Boolean.TRUE.equals(vo.getSelected()));
        if (vo.getDid() != null) {
            if (vo.getChannel() != null) {
                holder.iv_image.updateImage(vo.getDid(), vo.getChannel());
            } else {
                holder.iv_image.updateImage(vo.getDid());
            }
        }
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                vo.setSelected(!Boolean.TRUE.equals(vo.getSelected()));
                activity.updateList(position, vo);
            }
        });
        return convertView;
    }

    static class ViewHolder {
        HeaderView iv_image;
        CheckedTextView tv_name;
    }
}
