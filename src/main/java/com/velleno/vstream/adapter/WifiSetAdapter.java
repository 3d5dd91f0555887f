/*
 * Backs a Wi-Fi selection list. Each APListVO becomes an item_wifi_set_list row with its SSID, a
 * checkmark when it is selected, and a strength icon chosen from its signal string. update
 * replaces the list reference and then triggers a redraw. Recycled rows reach their child views
 * through the ViewHolder in their tag. The binding matches SoundWaveAdapter apart from the layout.
 */
package com.velleno.vstream.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.welteren.gcd10000.core.entity.APListVO;
import com.lingdian.common.tools.util.Tools;
import com.velleno.vstream.R;

import java.util.List;

public class WifiSetAdapter extends BaseAdapter{
	private List<APListVO> list;
	private Context context;
	
	public WifiSetAdapter(Context context, List<APListVO> list){
		this.list = list;
		this.context = context;
	}
	
	public void update(List<APListVO> list){
	    this.list = list;
	    notifyDataSetChanged();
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
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = null;
		ViewHolder holder;
		// Only a fresh row is inflated and has its views looked up; recycled rows reuse the holder
		// in their tag.
		if (convertView == null) {
			holder = new ViewHolder();
			view = LayoutInflater.from(context).inflate(R.layout.item_wifi_set_list, parent, false);
			holder.tv_ssid = (TextView)view.findViewById(R.id.tv_ssid);
			holder.iv_selected = (ImageView)view.findViewById(R.id.iv_selected);
			holder.iv_image = (ImageView)view.findViewById(R.id.iv_image);
			view.setTag(holder);
		}else{
			view = convertView;
			holder = (ViewHolder)view.getTag();
		}
		
		APListVO vo = list.get(position);
		holder.tv_ssid.setText(vo.getSsid());
		// Both branches set visibility so a reused row drops a checkmark left over from another
		// network.
		if(vo.isSelected()){
			holder.iv_selected.setVisibility(View.VISIBLE);
		}else{
			holder.iv_selected.setVisibility(View.GONE);
		}
		String ap_signal = vo.getSignal();
		// ic_strength1 is the default for an empty signal, for 0 or below and for anything over
		// 100.
		Drawable drawable = context.getResources().getDrawable(R.drawable.ic_strength1);
		if(!Tools.isEmpty(ap_signal)){
			// A non-empty signal must parse as an int, or parseInt throws NumberFormatException.
			// Buckets include their upper bound: "81" and "100" give ic_strength5, while "101"
			// keeps the ic_strength1 default.
			int signal = Integer.parseInt(ap_signal);
			if(signal>0 && signal<=20){
				drawable = context.getResources().getDrawable(R.drawable.ic_strength1);
			}else if(signal>20 && signal<=40){
				drawable = context.getResources().getDrawable(R.drawable.ic_strength2);
			}else if(signal>40 && signal<=60){
				drawable = context.getResources().getDrawable(R.drawable.ic_strength3);
			}else if(signal>60 && signal<=80){
				drawable = context.getResources().getDrawable(R.drawable.ic_strength4);
			}else if(signal>80 && signal<=100){
				drawable = context.getResources().getDrawable(R.drawable.ic_strength5);
			}
		}
		holder.iv_image.setImageDrawable(drawable);
		
		return view;
	}

	class ViewHolder{
		TextView tv_ssid;
		ImageView iv_selected;
		ImageView iv_image;
	}
}
