/*
 * Supplies rows for a popup menu list, each built from a PopupMenuVO with a title, an optional
 * icon, a type that picks the title colour and an optional gravity. A null list counts as empty
 * for the count and item lookups, and updateData swaps the list and redraws.
 */
package com.velleno.vstream.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velleno.vstream.R;
import com.velleno.vstream.entity.PopupMenuVO;

import java.util.List;

public class PopupMenuAdapter extends BaseAdapter {
    private List<PopupMenuVO> list;

    private Context context;

    public PopupMenuAdapter(Context context, List<PopupMenuVO> list) {
        this.context = context;
        this.list = list;
    }

    @Override
    public int getCount() {
        // A null list reports zero rows, so getView is never asked for one.
        return list == null?0:list.size();
    }

    @Override
    public Object getItem(int i) {
        return list==null? null:list.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    public void updateData(List<PopupMenuVO> list){
        this.list = list;
        notifyDataSetChanged();
    }

    @Override
    public View getView(int i, View convertView, ViewGroup viewGroup) {
        ViewHolder viewHolder = null;
        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = LayoutInflater.from(context).inflate(R.layout.item_popupmenu_list, viewGroup, false);
            viewHolder.ll_popupwindow = convertView.findViewById(R.id.ll_popupwindow);
            viewHolder.tv_title = convertView.findViewById(R.id.tv_title);
            viewHolder.iv_icon = convertView.findViewById(R.id.iv_icon);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        String title = list.get(i).getTitle();
        Integer icon = list.get(i).getIcon();
        Integer type = list.get(i).getType();
        Integer location = list.get(i).getLocation();

        // Type 1 shows the title in blue, and null or any other type shows black; both branches
        // set a colour, so a recycled row never keeps the last item's.
        if(type != null && type == 1){
            viewHolder.tv_title.setTextColor(context.getResources().getColor(R.color.blue));
        } else {
            viewHolder.tv_title.setTextColor(context.getResources().getColor(R.color.black));
        }
        // location goes straight to setGravity as gravity flags; when it is null, a recycled row
        // keeps the gravity it last had.
        if(location != null){
            viewHolder.tv_title.setGravity(location);
        }
        // icon is a drawable resource id; without one the icon is GONE, so the title takes its
        // space.
        if(icon != null) {
            Drawable srcDrawable = context.getResources().getDrawable(icon);
            viewHolder.iv_icon.setImageDrawable(srcDrawable);
            viewHolder.iv_icon.setVisibility(View.VISIBLE);
        } else {
            viewHolder.iv_icon.setVisibility(View.GONE);
        }
        viewHolder.tv_title.setText(title);
        return convertView;
    }

    public static class ViewHolder {
        ImageView iv_icon;
        TextView tv_title;
        LinearLayout ll_popupwindow;
    }


}
