/*
 * Fills a grid of cells, each either a text label or a block of colour, from LocationVO entries.
 * Every bind first resets the cell to empty text on white, then applies one of the two looks, so a
 * recycled cell carries nothing over.
 */
package com.velleno.vstream.adapter;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lingdian.common.tools.util.Tools;
import com.velleno.vstream.R;
import com.velleno.vstream.entity.LocationVO;

import java.util.List;

public class RecordAdapter extends BaseAdapter {

    private List<LocationVO> list;
    private Context context;


    public RecordAdapter(Context context, List<LocationVO> list) {
        this.list=list;
        this.context = context;
    }

    public void update(List<LocationVO> list){
        this.list=list;
        notifyDataSetChanged();
    }


    @Override
    public int getCount() {
        return list.size();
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
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = LayoutInflater.from(context).inflate(R.layout.item_set_record_list,parent, false);
            holder.tv_image = (TextView) convertView.findViewById(R.id.tv_image);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        LocationVO p = list.get(position);
        // column 0 with a non-empty title makes a centred text cell. Any other cell is painted
        // only when color is a positive value, and otherwise stays white.
        int column = p.getColumn();
        Integer color = p.getColor(); //颜色
        String title = p.getTitle();//标题
        holder.tv_image.setText("");
        holder.tv_image.setBackgroundColor(context.getResources().getColor(R.color.white));
        if(column == 0 && !Tools.isEmpty(title)){
            holder.tv_image.setGravity(Gravity.CENTER);
            holder.tv_image.setText(title);
        } else if(!Tools.isEmpty(color) && color > 0){
            // color is treated as a colour resource id and resolved through getColor, not used as
            // a raw colour value.
            holder.tv_image.setBackgroundColor(context.getResources().getColor(color));
        }
        return convertView;
    }

    class ViewHolder {
        TextView tv_image;

    }


}
