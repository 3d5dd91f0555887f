package com.velleno.vstream.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;

import com.velleno.vstream.R;
import com.velleno.vstream.entity.ItemVO;

import java.util.List;

/**
 * Option rows for the list dialogs: each row shows the item's label (value) and is checked when
 * the item is selected.
 */
public class ItemListAdapter extends BaseAdapter {
    private Context context;
    private List<ItemVO> list;

    public ItemListAdapter(Context context, List<ItemVO> list) {
        this.context = context;
        this.list = list;
    }

    public void updateListData(List<ItemVO> list) {
        this.list = list;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return list == null ? 0 : list.size();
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
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_option_list, parent, false);
        }
        CheckedTextView tv_title = (CheckedTextView) convertView.findViewById(R.id.tv_title);
        ItemVO vo = list.get(position);
        tv_title.setText(vo.getValue());
        // A null selection counts as not selected; set every time so a recycled row loses its mark.
        tv_title.setChecked(vo.getSelected() != null && vo.getSelected());
        return convertView;
    }
}
