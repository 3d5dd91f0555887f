/*
 * Binds a list of GroupVO groups to list rows, inflating each row once and reusing it through a
 * ViewHolder kept in the view's tag. getView chooses between a single image and a grid of up to
 * four slots by how many devices the group holds. It looks up each device's online flag in the
 * FList singleton and writes the resulting group status back onto the GroupVO. The click listeners
 * read that stored status later to decide whether a tap may open a stream. Long-press and delete
 * both pass the group and its row position to HomeBakFragment.deleteGroup.
 */
package com.velleno.vstream.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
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

public class GroupColumnAdapter extends BaseAdapter{
	private Context context;
	private List<GroupVO> list;
	private HomeBakFragment homeFragment;
	public GroupColumnAdapter(Context context,HomeBakFragment homeFragment,List<GroupVO> list) {
		super();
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
		// The position doubles as the id, so ids shift whenever update swaps the list.
		return position;
	}
	
	/**
	 * 更新数据
	 * @param list
	 */
	public void update(List<GroupVO> list){
		// Only the reference is replaced; notifyDataSetChanged makes getCount and getView read the
		// new list on the next rebind.
		this.list = list;
		notifyDataSetChanged();
	}
	
	/**
	 * iv_device_img is the single-device image; iv_device_img0 to iv_device_img3 are the slots
	 * filled when a group has more than one device.
	 */
	class ViewHolder {
        HeaderView iv_device_img;  
        HeaderView iv_device_img0;    
        HeaderView iv_device_img1;    
        HeaderView iv_device_img2;    
        HeaderView iv_device_img3;
        LinearLayout ll_more_camera;
        ImageView iv_device_delete;	        
        ImageView iv_device_modify;		         
        TextView tv_device_name;
        TextView tv_offline_text;
        ImageView iv_offline_img;
        ProgressBar pb_device_online;
    }
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		// A recycled row already holds its ViewHolder in the tag, so the findViewById lookups run
		// only for newly inflated rows.
		if(convertView == null){
			holder = new ViewHolder();
			convertView = LayoutInflater.from(context).inflate(R.layout.item_group_column_list, parent, false);
			holder.tv_device_name = (TextView) convertView.findViewById(R.id.tv_device_name);
			holder.pb_device_online = (ProgressBar) convertView.findViewById(R.id.pb_device_online);
			holder.iv_device_delete = (ImageView) convertView.findViewById(R.id.iv_device_delete);
			holder.iv_device_modify = (ImageView) convertView.findViewById(R.id.iv_device_modify);
			holder.iv_offline_img = (ImageView) convertView.findViewById(R.id.iv_offline_img);
			holder.tv_offline_text = (TextView) convertView.findViewById(R.id.tv_offline_text);
			holder.ll_more_camera = (LinearLayout)convertView.findViewById(R.id.ll_more_camera);
			holder.iv_device_img = (HeaderView) convertView.findViewById(R.id.iv_device_img);
			holder.iv_device_img0 = (HeaderView) convertView.findViewById(R.id.iv_device_img0);
			holder.iv_device_img1 = (HeaderView) convertView.findViewById(R.id.iv_device_img1);
			holder.iv_device_img2 = (HeaderView) convertView.findViewById(R.id.iv_device_img2);
			holder.iv_device_img3 = (HeaderView) convertView.findViewById(R.id.iv_device_img3);	
			convertView.setTag(holder);
		}else{
			holder = (ViewHolder) convertView.getTag();
		}
		GroupVO vo = list.get(position);
		List<GroupDeviceVO> device = vo.getDevices();
		// A null device list counts as zero devices, which takes the single-image branch and loads
		// no image.
		int size = device == null ? 0 : device.size();
		boolean big = false;
		// Two or more devices show the grid; zero or one show the single image. For example, three
		// devices select the grid, fill slots 0 to 2 and clear slot 3.
		if(size>1){
			big = true;//多个显示
			holder.ll_more_camera.setVisibility(View.VISIBLE);
			holder.iv_device_img.setVisibility(View.GONE);
		}else{
			big = false;
			holder.ll_more_camera.setVisibility(View.GONE);
			holder.iv_device_img.setVisibility(View.VISIBLE);
		}
		FList fList = FList.getInstance();
		holder.iv_device_img.clearColorFilter();
        
        holder.tv_device_name.setText(vo.getName());
        // A recycled row may still carry the gray filter from an offline device it showed before,
        // so every image's filter is reset before binding.
        holder.iv_device_img.clearColorFilter();
        holder.iv_device_img0.clearColorFilter();
        holder.iv_device_img1.clearColorFilter();
        holder.iv_device_img2.clearColorFilter();
        holder.iv_device_img3.clearColorFilter();
        boolean isOnline = false;
        if(big){
			// Slots 0 and 1 are always overwritten because size is at least two here; slots 2 and
			// 3 are blanked so a two-device group shows no images left from a recycled row.
			holder.iv_device_img2.setImageDrawable(null);
			holder.iv_device_img3.setImageDrawable(null);
			// The loop visits every device, but the switch fills only the first four slots;
			// devices past index 3 still count toward the online status.
			for (int i = 0; i < size; i++) {
				GroupDeviceVO gdvo = device.get(i);
				String did = gdvo.getDid();
				String channel = gdvo.getChannel();
				DeviceVO dvo = fList.getDeviceVOById(did);
		        // A missing online value counts as 0; any device reporting 1 marks the whole group
		        // online.
		        int online = Tools.isEmpty(dvo.getIsOnline())?0:dvo.getIsOnline();
		        if(online==1){
		        	isOnline = true;
		        }
				switch (i) {
					case 0:
						//加载来自设备时的网络图片
						holder.iv_device_img0.updateImage(did, channel);
						break;
					case 1:
						//加载来自设备时的网络图片
						holder.iv_device_img1.updateImage(did, channel);
						break;
					case 2:
						//加载来自设备时的网络图片
						holder.iv_device_img2.updateImage(did, channel);
						break;
					case 3:
						//加载来自设备时的网络图片
						holder.iv_device_img3.updateImage(did, channel);
						break;
				}
			}
		}else{
			// With no devices, no image is loaded and isOnline stays false, so the group is shown
			// as offline.
			if(size>0){
					GroupDeviceVO gdvo = device.get(0);
					String did = gdvo.getDid();
					String channel = gdvo.getChannel();
					DeviceVO dvo = fList.getDeviceVOById(did);
			        int online = Tools.isEmpty(dvo.getIsOnline())?0:dvo.getIsOnline();
			        if(online==1){
			        	isOnline = true;
			        }else{
			        	//离线
						int grayest = context.getResources().getColor(R.color.grayest);
						// Only the single-image layout is darkened for an offline device; grid
						// slots never get a filter.
						holder.iv_device_img.setColorFilter(grayest, PorterDuff.Mode.DARKEN);
			        }
					//加载来自设备时的网络图片
					holder.iv_device_img.updateImage(did, channel);
			}
		}
        Drawable drawable = context.getResources().getDrawable(R.drawable.no_online_icon);
		String isOnlineStr = context.getString(R.string.offline);
        // The status defaults to 2 (offline) and becomes 1 if any device is online. This branch
        // never sets 0, the loading value that loadingWait also checks.
        vo.setIsOnline(2);//分组的在线状态记在vo的字段上
        if(isOnline){
        	vo.setIsOnline(1);
        	drawable = context.getResources().getDrawable(R.drawable.online_icon);
        	isOnlineStr = context.getString(R.string.online);
		}
		holder.pb_device_online.setVisibility(View.GONE);
		holder.iv_offline_img.setVisibility(View.VISIBLE);
		holder.iv_offline_img.setImageDrawable(drawable);
        holder.tv_offline_text.setText(isOnlineStr);
        // New listeners are made on each bind so that a recycled row acts on the group and
        // position it shows now.
        MyOnClickListener myOnClickListener = new MyOnClickListener(vo,position);
        DeleteOnLongClickListener deviceListener = new DeleteOnLongClickListener(vo,position,convertView);
        holder.iv_device_img.setOnLongClickListener(deviceListener);
        holder.iv_device_img.setOnClickListener(myOnClickListener);
		holder.tv_device_name.setOnClickListener(myOnClickListener);
		holder.ll_more_camera.setOnClickListener(myOnClickListener);
		holder.ll_more_camera.setOnLongClickListener(deviceListener);
		holder.iv_device_modify.setOnClickListener(myOnClickListener);
		holder.iv_device_delete.setOnClickListener(myOnClickListener);
		return convertView;
	}

	
	public class DeleteOnLongClickListener implements View.OnLongClickListener{
		GroupVO mGroupVO = new GroupVO();
		int position;
		View view;
		public DeleteOnLongClickListener(GroupVO groupVO,int position,View view){
			mGroupVO = groupVO;
			this.position = position;
			this.view = view;
		}
		@Override
		public boolean onLongClick(View v) {
			GroupColumnAdapter.this.homeFragment.deleteGroup(mGroupVO,position);
			// Returning true consumes the long press, so no click fires after it.
			return true;
		}
		
	}
	/**
	 * 自定义监听器
	 */
	public class MyOnClickListener implements View.OnClickListener{
		GroupVO mGroupVO = new GroupVO();
		int position;
		public MyOnClickListener(GroupVO mGroupVO,int position){
			this.mGroupVO = mGroupVO;
			this.position = position;
		}
		
		@Override
		public void onClick(View v) {
			// Rapid repeat taps are dropped before any action runs.
			if (Utils.isFastDoubleClick()) {
				return;
			}
			int online = mGroupVO.getIsOnline();
			switch (v.getId()) {
				// A tap on the single image needs status 1. Off Wi-Fi it goes to
				// AdapterUtil.usedFraffic with mode 0 instead of opening the single-device view
				// directly.
				case R.id.iv_device_img:
					if(loadingWait(online)){
						return;
					}
					if(!Utils.isWifi(context)){
						AdapterUtil.usedFraffic(context,0,mGroupVO);
						return;
					}
					AdapterUtil.operateSingle(context, mGroupVO);
					break;
				case R.id.tv_device_name:
					if(loadingWait(online)){
						return;
					}
					// Groups with no devices or more than one take the multi-device path (mode 1,
					// operateMore); exactly one device takes the single path. For example, three
					// devices lead to operateMore.
					if(Tools.isEmpty(mGroupVO.getDevices())||mGroupVO.getDevices().size()!=1){
						if(!Utils.isWifi(context)){
							AdapterUtil.usedFraffic(context,1,mGroupVO);
							return;
						}
						AdapterUtil.operateMore(context, mGroupVO);
						return;
					}
					if(!Utils.isWifi(context)){
						AdapterUtil.usedFraffic(context,0,mGroupVO);
						return;
					}
					AdapterUtil.operateSingle(context, mGroupVO);
					break;
				case R.id.iv_device_modify:
					// Modify and delete skip both the online check and the Wi-Fi check.
					Intent intent_modify = new Intent(context, GroupAddActivity.class);
					intent_modify.putExtra("group", mGroupVO);
					context.startActivity(intent_modify);
					break;
				case R.id.ll_more_camera:
					if(loadingWait(online)){
						return;
					}
					if(!Utils.isWifi(context)){
						AdapterUtil.usedFraffic(context,1,mGroupVO);
						return;
					}
					AdapterUtil.operateMore(context, mGroupVO);
					break;
				case R.id.iv_device_delete:
					homeFragment.deleteGroup(mGroupVO,position);
					break;
			}
		}
		
	}
	/**
	 * Returns true to block the action. Status 0 and status 2 each show a toast, any other value
	 * except 1 blocks silently, and only 1 returns false.
	 */
	private boolean loadingWait(int online){
        //0: 加载中, 2: 离线, 只有1(在线)可以继续
		if(0==online){
			Toast.makeShort(context, context.getString(R.string.loading_wait));
	    	return true;
		}else if(2==online){
			Toast.makeShort(context, context.getString(R.string.device_offline));
			return true;
		}else if(1!=online){
			return true;
		}
		return false;
	}
}
