/*
 * Binds a list of ShareVO rows to item_share_list rows, showing each row's account text and
 * drawing selected rows with a bordered background. The adapter keeps the list reference it is
 * given. update swaps in a new list and asks the widget to redraw, so a change to a ShareVO's
 * select flag shows only after update or notifyDataSetChanged. Rows reuse their child views
 * through a ViewHolder stored in each view's tag.
 */
package com.velleno.vstream.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lingdian.common.tools.util.Tools;
import com.velleno.vstream.R;
import com.velleno.vstream.widget.image.CircleImageView;

import java.io.Serializable;
import java.util.List;

public class ShareAdapter extends BaseAdapter{
	private List<ShareVO> list;
	private Context context;
	
	public ShareAdapter(Context context, List<ShareVO> list){
		this.list = list;
		this.context = context;
	}
	
	public void update(List<ShareVO> list){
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
		// Ids are plain positions, so they are not stable across update calls that reorder or
		// replace the list.
		return position;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = null;
		ViewHolder holder;
		// A new row is inflated and its child views are looked up once; a recycled row gets its
		// holder back from the tag.
		if (convertView == null) {
			holder = new ViewHolder();
			view = LayoutInflater.from(context).inflate(R.layout.item_share_list, parent, false);
			holder.iv_share_img = (CircleImageView)view.findViewById(R.id.tv_id);
			holder.tv_share_name = (TextView)view.findViewById(R.id.tv_share_name);
			view.setTag(holder);
		}else{
			view = convertView;
			holder = (ViewHolder)view.getTag();
		}
		
		ShareVO vo = list.get(position);
		if(!Tools.isEmpty(vo.getShareAccount())){
		    holder.tv_share_name.setText(vo.getShareAccount());
		}else{
		    holder.tv_share_name.setText("");
		}
		// White is reset on every bind because a recycled view may still carry the border drawable
		// from a selected row.
		view.setBackgroundColor(context.getResources().getColor(R.color.white));
		if(vo.isSelect()){
			view.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.border_share_color));
		}
		
		return view;
	}
	
	/**
	 * Row model holding the account text and whether the row is drawn with the selection border.
	 */
	public static class ShareVO implements Serializable{
	    private static final long serialVersionUID = 2281024298537172769L;
	    
		String shareAccount;
		boolean select;
		public ShareVO(){
		    
		}
		public ShareVO(String shareAccount, boolean select){
			this.shareAccount = shareAccount;
			this.select = select;
		}
		public String getShareAccount() {
			return shareAccount;
		}
		public void setShareAccount(String shareAccount) {
			this.shareAccount = shareAccount;
		}
		public boolean isSelect() {
			return select;
		}
		public void setSelect(boolean select) {
			this.select = select;
		}
	}
	
	class ViewHolder{
		CircleImageView iv_share_img;
		TextView tv_share_name;
	}
}
