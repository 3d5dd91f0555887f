/*
 * Shows each UserVO as an item_set_user_list row with its username and a status label. update
 * swaps the list and redraws, and rows reuse their child views through a ViewHolder in the view
 * tag.
 */
package com.velleno.vstream.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velleno.vstream.R;
import com.velleno.vstream.entity.UserVO;

import java.util.List;

public class UserAdapter extends BaseAdapter{
	private List<UserVO> list;
	private Context context;
	
	public UserAdapter(Context context, List<UserVO> list){
		this.list = list;
		this.context = context;
	}
	
	public void update(List<UserVO> list){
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
		// Only a fresh row is inflated; a recycled row takes its holder from the tag.
		if (convertView == null) {
			holder = new ViewHolder();
			view = LayoutInflater.from(context).inflate(R.layout.item_set_user_list, parent, false);
			holder.ll_view = (LinearLayout)view.findViewById(R.id.ll_view);
			holder.tv_username = (TextView)view.findViewById(R.id.tv_username);
			holder.tv_type = (TextView)view.findViewById(R.id.tv_type);
			view.setTag(holder);
		}else{
			view = convertView;
			holder = (ViewHolder)view.getTag();
		}
		
		UserVO vo = list.get(position);
		holder.tv_username.setText(vo.getUsername());
		
        String disable = context.getString(R.string.user_disable);
		String typeStr = disable;
		// Only a type equal to "0" shows the disabled label. Any other value, including null,
		// shows the normal label, because equals is called on the literal.
		if(!"0".equals(vo.getType())){
		    typeStr = context.getString(R.string.user_normal);
		}
		holder.tv_type.setText(typeStr);
		
		return view;
	}

	class ViewHolder{
		TextView tv_username;
		TextView tv_type;
		LinearLayout ll_view;
	}
}
