/*
 * Binds a caller-supplied list of GroupVO to item_group_list rows, reusing inflated rows through a
 * ViewHolder. A group with more than one device shows up to four channel slots, and otherwise one
 * slot. Each device's live state is looked up by DID in the FList singleton, and getView writes
 * the combined state back onto the GroupVO. MyOnClickListener reads that stored state to block
 * taps while devices load or are offline, then prompts about traffic off Wi-Fi or opens the
 * streams through AdapterUtil. The edit icon opens GroupAddActivity with the group, and a long
 * press sends the group to the fragment's deleteGroup.
 */
package com.velleno.vstream.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welteren.core.utils.Toast;
import com.lingdian.common.tools.util.Tools;
import com.velleno.vstream.R;
import com.velleno.vstream.activity.GroupAddActivity;
import com.velleno.vstream.entity.DeviceVO;
import com.velleno.vstream.entity.GroupDeviceVO;
import com.velleno.vstream.entity.GroupVO;
import com.velleno.vstream.fragment.HomeBakFragment;
import com.velleno.vstream.global.FList;
import com.velleno.vstream.utils.Utils;
import com.velleno.vstream.widget.HeaderView;

import java.util.List;

/**
 * 主页分组列表的adapter
 */
public class GroupAdapter extends BaseAdapter {

    private Context context;
    private HomeBakFragment homeFragment;
    /**
     * Held by reference; update swaps in a new list.
     */
    private List<GroupVO> list;

    public GroupAdapter(Context context, HomeBakFragment homeFragment, List<GroupVO> list) {
        this.context = context;
        this.homeFragment = homeFragment;
        this.list = list;
    }

    @Override
    public int getCount() {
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

    /**
     * Replaces the reference rather than copying, so later changes to the caller's list show up on
     * the next rebind.
     */
    public void update(List<GroupVO> list) {
        this.list = list;
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder viewCache;
        View view;

        if (convertView == null) {

            viewCache = new ViewHolder();
            view = LayoutInflater.from(this.context).inflate(R.layout.item_group_list, parent, false);
            viewCache.tv_device_name = view.findViewById(R.id.tv_device_name);//设备名称TextView
            viewCache.iv_device_modify = view.findViewById(R.id.iv_device_modify);//修改ImageView
            viewCache.tv_isline_text = view.findViewById(R.id.tv_isline_text);//在线或不在线TextView
            viewCache.tv_isline_text0 = view.findViewById(R.id.tv_isline_text0);//在线或不在线TextView
            viewCache.tv_isline_text1 = view.findViewById(R.id.tv_isline_text1);//在线或不在线TextView
            viewCache.tv_isline_text2 = view.findViewById(R.id.tv_isline_text2);//在线或不在线TextView
            viewCache.tv_isline_text3 = view.findViewById(R.id.tv_isline_text3);//在线或不在线TextView
            viewCache.tv_channel_name = view.findViewById(R.id.tv_channel_name);
            viewCache.tv_channel_name0 = view.findViewById(R.id.tv_channel_name0);
            viewCache.tv_channel_name1 = view.findViewById(R.id.tv_channel_name1);
            viewCache.tv_channel_name2 = view.findViewById(R.id.tv_channel_name2);
            viewCache.tv_channel_name3 = view.findViewById(R.id.tv_channel_name3);
            viewCache.ll_more_camera = view.findViewById(R.id.ll_more_camera);
            viewCache.rl_device_content = view.findViewById(R.id.rl_device_content);
            viewCache.iv_device_img = view.findViewById(R.id.iv_device_img);
            viewCache.iv_device_img0 = view.findViewById(R.id.iv_device_img0);
            viewCache.iv_device_img1 = view.findViewById(R.id.iv_device_img1);
            viewCache.iv_device_img2 = view.findViewById(R.id.iv_device_img2);
            viewCache.iv_device_img3 = view.findViewById(R.id.iv_device_img3);
            view.setTag(viewCache);

        } else {

            view = convertView;
            viewCache = (ViewHolder) view.getTag();

        }

        GroupVO mGroupVO = list.get(position);
        List<GroupDeviceVO> devices = mGroupVO.getDevices();
        String groupName = mGroupVO.getName();

        // A null device list counts as 0 devices.
        int count = devices == null ? 0 : devices.size();//一个分组中所包含的设备个数

        // Here isNvr only means the group has more than one device; it does not use the DID rule.
        // Groups with 0 or 1 device take the single layout, and with 0 devices nothing in that
        // slot is written.
        boolean isNvr = false;

        // 多个通道列表
        if (devices != null && count > 1) {
            viewCache.ll_more_camera.setVisibility(View.VISIBLE);
            viewCache.rl_device_content.setVisibility(View.GONE);
            isNvr = true;
        } else {// 单个通道
            viewCache.ll_more_camera.setVisibility(View.GONE);
            viewCache.rl_device_content.setVisibility(View.VISIBLE);
            isNvr = false;
        }

        // Removes darkening left by a previously bound offline group.
        viewCache.iv_device_img.clearColorFilter();
        viewCache.iv_device_img0.clearColorFilter();
        viewCache.iv_device_img1.clearColorFilter();
        viewCache.iv_device_img2.clearColorFilter();
        viewCache.iv_device_img3.clearColorFilter();
        viewCache.tv_device_name.setText(groupName);

        boolean isOnline = false;
        boolean isLoading = false;

        // The group entries hold only DID, channel and alias, so the online state comes from
        // FList.
        FList fList = FList.getInstance();

        String deviceStateString = "";

        if (isNvr) {
            // All four slots are emptied and made INVISIBLE first. A group of 2 devices then shows
            // slots 0 and 1, while slots 2 and 3 stay blank but keep their space.
            clearSlot(viewCache.tv_isline_text0, viewCache.tv_channel_name0, viewCache.iv_device_img0);
            clearSlot(viewCache.tv_isline_text1, viewCache.tv_channel_name1, viewCache.iv_device_img1);
            clearSlot(viewCache.tv_isline_text2, viewCache.tv_channel_name2, viewCache.iv_device_img2);
            clearSlot(viewCache.tv_isline_text3, viewCache.tv_channel_name3, viewCache.iv_device_img3);
            // Every device feeds isOnline and isLoading, but the switch has only cases 0 to 3. A
            // fifth device therefore affects the group state but gets no slot.
            for (int i = 0; i < count; i++) {

                int color = 0;

                GroupDeviceVO mGroupDeviceVO = devices.get(i);
                String did = mGroupDeviceVO.getDid();
                String channelId = mGroupDeviceVO.getChannel();
                String channelName = mGroupDeviceVO.getAlias();

                DeviceVO deviceVO = fList.getDeviceVOById(did);

                // An empty online value counts as 0, or loading.
                int state = 0;
                if (!Tools.isEmpty(deviceVO.getIsOnline())) {
                    state = deviceVO.getIsOnline();
                }

                if (state == 0) {
                    isLoading = true;
                }

                // The text defaults to loading and is replaced for states 1 and 2. Any other value
                // keeps the loading text without setting isLoading.
                deviceStateString = context.getString(R.string.loading);

                if (state == 1) {
                    deviceStateString = context.getString(R.string.online);
                    isOnline = true;
                } else if (state == 2) {
                    // A non-zero colour marks the device as offline, so only offline slots get
                    // darkened below.
                    color = this.context.getResources().getColor(R.color.grayest);
                    deviceStateString = context.getString(R.string.offline);
                }

                // Slot i shows device i's status, alias and the thumbnail for its DID and channel.
                switch (i) {

                    case 0:
                        if (color != 0) {
                            viewCache.iv_device_img0.setColorFilter(color, PorterDuff.Mode.DARKEN);
                        }
                        viewCache.tv_isline_text0.setText(deviceStateString);
                        viewCache.tv_channel_name0.setText(channelName);
                        viewCache.iv_device_img0.setVisibility(View.VISIBLE);
                        viewCache.iv_device_img0.updateImage(did, channelId);
                        break;
                    case 1:
                        if (color != 0) {
                            viewCache.iv_device_img1.setColorFilter(color, PorterDuff.Mode.DARKEN);
                        }
                        viewCache.tv_isline_text1.setText(deviceStateString);
                        viewCache.tv_channel_name1.setText(channelName);
                        viewCache.iv_device_img1.setVisibility(View.VISIBLE);
                        viewCache.iv_device_img1.updateImage(did, channelId);
                        break;
                    case 2:
                        if (color != 0) {
                            viewCache.iv_device_img2.setColorFilter(color, PorterDuff.Mode.DARKEN);
                        }
                        viewCache.tv_isline_text2.setText(deviceStateString);
                        viewCache.tv_channel_name2.setText(channelName);
                        viewCache.iv_device_img2.setVisibility(View.VISIBLE);
                        viewCache.iv_device_img2.updateImage(did, channelId);
                        break;
                    case 3:
                        if (color != 0) {
                            viewCache.iv_device_img3.setColorFilter(color, PorterDuff.Mode.DARKEN);
                        }
                        viewCache.tv_isline_text3.setText(deviceStateString);
                        viewCache.tv_channel_name3.setText(channelName);
                        viewCache.iv_device_img3.setVisibility(View.VISIBLE);
                        viewCache.iv_device_img3.updateImage(did, channelId);
                        break;

                }
            }
        } else {
            // In the single layout, count > 0 means exactly one device.
            if (count > 0) {
                GroupDeviceVO mGroupDeviceVO = devices.get(0);
                String did = mGroupDeviceVO.getDid();
                String channelId = mGroupDeviceVO.getChannel();
                String channelName = mGroupDeviceVO.getAlias();

                DeviceVO deviceVO = fList.getDeviceVOById(did);

                int state = deviceVO.getIsOnline();
                if (state == 0) {
                    isLoading = true;
                }

                deviceStateString = context.getString(R.string.loading);

                if (state == 1) {
                    deviceStateString = context.getString(R.string.online);
                    isOnline = true;
                } else if (state == 2) {
                    deviceStateString = context.getString(R.string.offline);
                    int color = this.context.getResources().getColor(R.color.grayest);
                    viewCache.iv_device_img.setColorFilter(color, PorterDuff.Mode.DARKEN);
                }

                viewCache.tv_isline_text.setText(deviceStateString);//在线状态
                viewCache.tv_channel_name.setText(channelName);
                // The thumbnail is keyed by both DID and channel, so a group entry can point at
                // one channel of a multi-channel device.
                viewCache.iv_device_img.updateImage(did, channelId);
            }
        }

        // The group flag is written back during bind, and onClick reads it, so clicks rely on the
        // row having been bound. For example, device states 2, 1, 2 give 1. If none is online and
        // any is at 0, the group gets 0, so a click while they load shows the loading message.
        if (isOnline) {
            mGroupVO.setIsOnline(1);
        } else if (isLoading) {
            mGroupVO.setIsOnline(0);
        } else {
            mGroupVO.setIsOnline(2);
        }

        // The listeners are rebuilt per bind so they hold this row's group and position.
        MyOnClickListener onClickListener = new MyOnClickListener(mGroupVO);
        GroupAdapter.DeleteOnLongClickListener deleteOnLongClickListener = new GroupAdapter.DeleteOnLongClickListener(mGroupVO, position);

        viewCache.iv_device_img.setOnLongClickListener(deleteOnLongClickListener);
        viewCache.iv_device_img.setOnClickListener(onClickListener);
        viewCache.ll_more_camera.setOnClickListener(onClickListener);
        viewCache.ll_more_camera.setOnLongClickListener(deleteOnLongClickListener);

        // The edit icon has no long-press handler.
        viewCache.iv_device_modify.setOnClickListener(onClickListener);

        return view;
    }


    /**
     * INVISIBLE rather than GONE keeps the four-slot layout in place for groups with fewer
     * devices.
     */
    private void clearSlot(TextView stateText, TextView nameText, HeaderView img) {
        stateText.setText("");
        nameText.setText("");
        img.setVisibility(View.INVISIBLE);
    }

    /**
     * 等待加载显示
     */
    private boolean loadingWait(int state) {

        // A true result blocks the tap. State 0 shows the wait toast and state 2 the offline
        // toast. Only state 1 lets the tap through, and any other value blocks it without a toast.
        if (state == 0) {
            Toast.makeShort(this.context, context.getString(R.string.loading_wait));
            return true;
        } else if (2 == state) {
            Toast.makeShort(this.context, context.getString(R.string.device_offline));
            return true;
        } else if (1 == state) {
            return false;
        } else {
            return true;
        }

    }


    /**
     * One holder is created per inflated row and kept as its tag.
     */
    class ViewHolder {
        TextView tv_device_name;//设备名称TextView
        ImageView iv_device_modify;//修改ImageView
        TextView tv_isline_text;//在线或不在线TextView
        TextView tv_isline_text0;//在线或不在线TextView
        TextView tv_isline_text1;//在线或不在线TextView
        TextView tv_isline_text2;//在线或不在线TextView
        TextView tv_isline_text3;//在线或不在线TextView
        TextView tv_channel_name;
        TextView tv_channel_name0;
        TextView tv_channel_name1;
        TextView tv_channel_name2;
        TextView tv_channel_name3;
        RelativeLayout rl_device_content;
        HeaderView iv_device_img;//单个摄像机的缩略图
        LinearLayout ll_more_camera;// N个摄像机的布局
        HeaderView iv_device_img0;//多个摄像机中的第一个摄像机的缩略图
        HeaderView iv_device_img1;//多个摄像机中的第二个摄像机的缩略图
        HeaderView iv_device_img2;//多个摄像机中的第三个摄像机的缩略图
        HeaderView iv_device_img3;//多个摄像机中的第四个摄像机的缩略图
    }

    /**
     * Reads the group state stored by the most recent getView, so a tap reflects device states as
     * of the last bind, not the current FList values.
     */
    public class MyOnClickListener implements View.OnClickListener {

        /**
         * The constructor always replaces this default.
         */
        GroupVO mGroupVO = new GroupVO();

        public MyOnClickListener(GroupVO mGroupVO) {
            this.mGroupVO = mGroupVO;
        }

        @Override
        public void onClick(View v) {

            // 屏蔽快速点击事件
            if (Utils.isFastDoubleClick()) {
                return;
            }

            // 1 if any device was online, 0 if none was online but some were loading, and 2
            // otherwise.
            int isOnline = mGroupVO.getIsOnline();
            int vid = v.getId();
            if (vid == R.id.iv_device_img) {
                if (loadingWait(isOnline)) return;
                // Unlike the device list, this prompts on any non-Wi-Fi connection without
                // checking Constants.isDialog4G. It passes 0 for the single slot and 1 for the
                // multi-slot layout.
                if (!Utils.isWifi(context)) {
                    AdapterUtil.usedFraffic(context, 0, mGroupVO);
                    return;
                }
                //点击操作单个摄像机
                AdapterUtil.operateSingle(context, mGroupVO);

            } else if (vid == R.id.iv_device_modify) {
                // 跳转修改分组界面
                Intent intent = new Intent(context, GroupAddActivity.class);
                // Editing skips the state and network checks. Sending the whole GroupVO as an
                // extra requires it to be Serializable or Parcelable.
                intent.putExtra("group", mGroupVO);
                context.startActivity(intent);
            } else if (vid == R.id.ll_more_camera) {
                if (loadingWait(isOnline)) return;
                if (!Utils.isWifi(context)) {
                    AdapterUtil.usedFraffic(context, 1, mGroupVO);
                    return;
                }

                //点击操作多个摄像机
                AdapterUtil.operateMore(context, mGroupVO);
            }
        }
    }

    /**
     * 删除分组
     */
    public class DeleteOnLongClickListener implements View.OnLongClickListener {

        GroupVO mGroupVO = new GroupVO();
        int position;

        /**
         * The position is the one captured at bind time and is passed to the fragment along with
         * the group.
         */
        public DeleteOnLongClickListener(GroupVO mGroupVO, int position) {
            this.mGroupVO = mGroupVO;
            this.position = position;
        }

        @Override
        public boolean onLongClick(View v) {
            homeFragment.deleteGroup(mGroupVO, position);
            // Returning true consumes the long press, so the click listener on the same view does
            // not also fire.
            return true;
        }

    }

}
