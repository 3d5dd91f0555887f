/*
 * Fills an item_sound_wave_list row for each access point in a list of APListVO: the SSID text, a
 * checkmark shown only for selected entries, and one of five signal-strength icons. update
 * replaces the held list and triggers a redraw. Rows are recycled through a ViewHolder kept in the
 * view tag. The signal string is bucketed in steps of 20 to choose the icon.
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

public class SoundWaveAdapter extends BaseAdapter{
	private List<APListVO> list;
	private Context context;
	
	public SoundWaveAdapter(Context context, List<APListVO> list){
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
		// Inflation and view lookups happen only for a fresh row; a recycled row reads its holder
		// from the tag set here.
		if (convertView == null) {
			holder = new ViewHolder();
			view = LayoutInflater.from(context).inflate(R.layout.item_sound_wave_list, parent, false);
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
		// Visibility is set in both branches so a recycled row never keeps another row's
		// checkmark.
		if(vo.isSelected()){
			holder.iv_selected.setVisibility(View.VISIBLE);
		}else{
			holder.iv_selected.setVisibility(View.GONE);
		}
		String ap_signal = vo.getSignal();
		// ic_strength1 is the fallback for an empty signal and for values of 0 or less or above
		// 100.
		Drawable drawable = context.getResources().getDrawable(R.drawable.ic_strength1);
		if(!Tools.isEmpty(ap_signal)){
			// The signal must be a decimal integer string; other non-empty text makes parseInt
			// throw NumberFormatException. Each bucket's upper bound is inclusive, so "20" picks
			// ic_strength1 and "55" picks ic_strength3.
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
