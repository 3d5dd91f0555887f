/*
 * Lists one device's channels as rows numbered from 1, lets the user add a free channel to the
 * shared GroupList, and tells the LiveViewActivity to start it. At construction the adapter
 * snapshots the keys of GroupList entries whose isAdd flag is null or false. getView greys out and
 * marks as used each channel whose gid_did_channel key is in that snapshot. A tap on a free
 * channel first removes any GroupList entry for the same channel. It then either appends a new
 * entry built from the FList device record or just hides the check mark, depending on the check
 * mark's selected state.
 */
package com.velleno.vstream.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.velleno.vstream.R;
import com.velleno.vstream.activity.LiveViewActivity;
import com.velleno.vstream.entity.ChannelVO;
import com.velleno.vstream.entity.DeviceVO;
import com.velleno.vstream.entity.GroupDeviceVO;
import com.velleno.vstream.global.FList;
import com.velleno.vstream.global.GroupList;
import com.velleno.vstream.utils.Utils;

import java.util.List;
import java.util.stream.Collectors;

public class ChannelListAdapter extends BaseAdapter {
    Context mContext;
    List<ChannelVO> list;
    /**
     * Keys have the form gid_did_channel; for example gid "g1", did "d1" and channel 2 give
     * "g1_d1_2". They are computed once, so later GroupList changes are not seen until a new
     * adapter is built.
     */
    private List<String> deviceList;
    /**
     * Set only by the LiveViewActivity constructor; the click listener calls addChannelLive on it
     * after adding a channel.
     */
    private LiveViewActivity activity;
    private int iDefenceType = 0;

    public int getiDefenceType() {
        return iDefenceType;
    }

    public void setiDefenceType(int iDefenceType) {
        this.iDefenceType = iDefenceType;
        notifyDataSetChanged();
    }

    public ChannelListAdapter(Context context, List<ChannelVO> list) {
        this.mContext = context;
        this.list = list;
        // Entries with isAdd true, such as those this adapter's click handler puts, are left out,
        // so those channels stay tappable rather than greyed.
        deviceList = GroupList.getInstance().list().stream()
                .filter(deviceVO -> deviceVO.getIsAdd() == null || !deviceVO.getIsAdd())
                .map(deviceVO -> deviceVO.getGid() + "_" + deviceVO.getDid() + "_" + deviceVO.getChannel())
                .collect(Collectors.toList());
    }

    public ChannelListAdapter(LiveViewActivity context, List<ChannelVO> list) {
        this.mContext = context;
        this.activity = context;
        this.list = list;
        deviceList = GroupList.getInstance().list().stream()
                .filter(deviceVO -> deviceVO.getIsAdd() == null || !deviceVO.getIsAdd())
                .map(deviceVO -> deviceVO.getGid() + "_" + deviceVO.getDid() + "_" + deviceVO.getChannel())
                .collect(Collectors.toList());
    }

    @Override
    public int getCount() {
        // A null list counts as empty.
        if (list != null) {
            return list.size();
        }
        return 0;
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
    public View getView(int i, View view, ViewGroup viewGroup) {
        if (list != null) {
            ViewHolder holder;
            if (null == view) {
                view = View.inflate(mContext, R.layout.item_list_channel, null);
                holder = new ViewHolder(view);
            }
            // The ViewHolder constructor stores itself as the view's tag, so reading the tag here
            // works for both freshly inflated and recycled views.
            holder = (ViewHolder) view.getTag();
            ChannelVO channelVO = list.get(i);
            int color = mContext.getResources().getColor(R.color.black);
            boolean isUsed = false;
            // A channel already in the snapshot gets grey text and the used flag, which the click
            // listener checks before acting.
            if (deviceList.contains(channelVO.getGid() + "_" + channelVO.getDid() + "_" + channelVO.getChannel())) {
                color = mContext.getResources().getColor(R.color.gray);
                isUsed = true;
            }
            // The flag is written into the ChannelVO itself, so it reflects the latest bind of
            // that row.
            channelVO.setUsed(isUsed);
            // The check mark is hidden on every bind; only a tap shows it again.
            holder.iv_selected.setVisibility(View.GONE);
            holder.tv_channel_name.setTextColor(color);
            // Channels are zero-based internally, so channel 0 is shown as number 1.
            holder.tv_channel_name.setText(mContext.getString(R.string.channel_no) + ": " + (channelVO.getChannel() + 1));
            holder.tv_channel_name.setOnClickListener(new MyOnclickListener(holder, channelVO));
        }
        return view;
    }

    public static class ViewHolder {
        TextView tv_channel_name;
        public ImageView iv_selected;

        public ViewHolder(View view) {
            tv_channel_name = view.findViewById(R.id.tv_channel_name);
            iv_selected = view.findViewById(R.id.iv_selected);
            view.setTag(this);
        }
    }

    private class MyOnclickListener implements View.OnClickListener {
        private ViewHolder holder;
        private ChannelVO vo;

        public MyOnclickListener(ViewHolder holder, ChannelVO vo) {
            this.holder = holder;
            this.vo = vo;
        }

        @Override
        public void onClick(View v) {
            if (Utils.isFastDoubleClick()) {
                return;
            }

            // Used channels come from the snapshot and cannot be toggled here.
            if (vo.isUsed()) {
                return;
            }

            // The existing group entry for this gid, did and channel is removed before toggling.
            // Deselecting therefore removes it, and selecting adds a fresh one instead of a
            // duplicate.
            GroupDeviceVO deviceVO = GroupList.getInstance().getDeviceVOById(vo.getGid(), vo.getDid(), String.valueOf(vo.getChannel()));
            if (deviceVO != null) {
                GroupList.getInstance().delete(deviceVO);
            }

            boolean selected = holder.iv_selected.isSelected();
            holder.iv_selected.setSelected(!selected);
            if (!selected) {
                holder.iv_selected.setVisibility(View.VISIBLE);
                // The current group size becomes the new entry's position, placing it after the
                // existing ones; with 4 entries the new one gets position 4.
                int position = GroupList.getInstance().size();
                // User id, name, credentials, online state and channel count are copied from the
                // FList record for this did; only the channel comes from the row.
                DeviceVO deviceVO1 = FList.getInstance().getDeviceVOById(vo.getDid());

                deviceVO = new GroupDeviceVO(deviceVO1.getUserId(), vo.getGid(), deviceVO1.getName(), deviceVO1.getDid(),
                        String.valueOf(vo.getChannel()), deviceVO1.getUsername(), deviceVO1.getPassword(), deviceVO1.getIsOnline(), deviceVO1.getChannelCount());
                deviceVO.setIsAdd(true);
                deviceVO.setPosition(position);
                deviceVO.setCreateTime(String.valueOf(System.currentTimeMillis()));
                GroupList.getInstance().put(deviceVO);
                activity.addChannelLive();
            } else {
                holder.iv_selected.setVisibility(View.GONE);
            }
        }
    }

    public void updateListData(List<ChannelVO> list) {
        // Replaces the rows but keeps the used-key snapshot taken at construction.
        this.list = list;
        notifyDataSetChanged();
    }

    public void updateData() {
        notifyDataSetChanged();
    }
}
