/*
 * Supplies a 24-row by 8-column grid of recording-schedule cells, one list entry per cell in
 * row-major order, so position = hour * 8 + column. Column 0 shows the hour label; columns 1 to 7
 * ask the hivideo_SleepControlModel given to init for the record type of that weekday and hour and
 * colour the cell from it. Until init runs the list is empty and the grid has no cells.
 */
package com.velleno.vstream.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.velleno.vstream.R;
import com.velleno.vstream.entity.hivideo_SleepControlModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class LuRecordTypeGridAdapter extends BaseAdapter {
	private static final String TAG = "LuGridAdapter";

	hivideo_SleepControlModel sleepControlModel;
	
	public Context m_context = null;

	private List<Map<String, Integer>> mList = new ArrayList<Map<String, Integer>>();
	
	private LayoutInflater mInflater = null;
	
	public LuRecordTypeGridAdapter(Context context) {
		super();

		m_context = context;
		
		mInflater = LayoutInflater.from(m_context);			
	}

	/**
	 * Builds 192 entries (24 hours x 8 columns) and refreshes the grid; calling it again rebuilds
	 * the list with the new model. For example, position 17 is row 2, column 1, that is weekday 0
	 * at 02:00.
	 */
	public void init(Object obj) {		
		sleepControlModel = (hivideo_SleepControlModel)obj;
		mList.clear();

		for(int nHour = 0; nHour < 24; nHour++) {
			for (int nWeek = 0; nWeek < 8; nWeek++) {
				Map<String, Integer> map = new HashMap<>();
				map.put("row", nHour);//时
				map.put("colum", nWeek);//星期
				mList.add(map);
			}
		}
		
		notifyDataSetChanged();
	}
	/**
	 * Returns the row/colum map for the position, or null outside 0..count-1.
	 */
	public Object getItem(int position) {
		if(position >=0 && position < mList.size()) {
			return mList.get(position);			
		}
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	// 重写getCount()方法  返回GridView要显示的长度
	public int getCount() {
		return mList.size();
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		RecTypeGirdItemHolder holder;
		// A recycled cell reuses its stored holder; only new cells inflate the layout.
		if (convertView == null) {
			
			convertView = mInflater.inflate(R.layout.view_rectype_gird_item, parent, false);
			
			holder = new RecTypeGirdItemHolder(convertView);
			convertView.setTag(holder);
		}else {
			holder = (RecTypeGirdItemHolder) convertView.getTag();
								
		}

		Map<String, Integer> map =  mList.get(position);
		if(map.get("colum") == 0) {//时间轴
			int nHour = map.get("row");
			String title = String.format(Locale.ENGLISH, "%02d:00", nHour);//如 02:00
			holder.setTitle(convertView, m_context, title, 0, true, false);//第一列，显示时间，白色背景

		}else {//星期图表
			int nWeek = map.get("colum") - 1;//星期 0 ～ 6，所以-1
			int nHour = map.get("row");//时 0 ～ 23
			int nRecordType = sleepControlModel.recTypeForWeek(nWeek, nHour);//录像状态
			holder.setTitle(convertView, m_context, "", nRecordType, false, false);//非第一列，按录像状态着色，无文字

		}
		
		return convertView;
	}

	public static class RecTypeGirdItemHolder {
		public TextView mTitleTextview;
		public RecTypeGirdItemHolder(View view) {
			mTitleTextview = view.findViewById(R.id.title_textview);
		}
		/**
		 * First-column cells get the general text colour on white; other cells with bSelect false
		 * get white for type 0 and the timer colour for type 1, and any other type leaves the
		 * background unchanged.
		 */
		public void setTitle(View convertView, Context context, String title, int nRecordType, boolean bFirstColum, boolean bSelect) {
			mTitleTextview.setText(title);
			if(bFirstColum) {
				mTitleTextview.setTextColor(ContextCompat.getColor(context, R.color.generalTextColor));
				convertView.setBackgroundColor(ContextCompat.getColor(context, R.color.white));
			}
			if(!bFirstColum && !bSelect) {
				switch (nRecordType) {
					case 0:
						convertView.setBackgroundColor(ContextCompat.getColor(context, R.color.white));
						break;
					case 1:
						convertView.setBackgroundColor(ContextCompat.getColor(context, R.color.timer_record_color));
						break;
				}
			}
		}
	}
}
