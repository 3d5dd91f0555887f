/*
 * Builds the per-device push summary list. update() replaces the list reference and redraws.
 * getCount tolerates a null list, while getItem and getView index the list directly, so the list
 * view only reaches them for positions below the count. Each row keeps its child views in a
 * ViewHolder stored in the row's tag, and binding overwrites every shown field so a recycled row
 * keeps nothing from the previous device.
 */
package com.velleno.vstream.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.velleno.vstream.R;
import com.velleno.vstream.entity.PushVO;
import com.velleno.vstream.widget.image.RoundImageView;

import java.util.List;

/**
 * One row per device with push messages: its last snapshot, its name (the DID when the device has
 * no name) and the number of unread messages, hidden when there are none.
 */
public class DevicePushAdapter extends BaseAdapter {
    private Context context;
    private List<PushVO> list;

    public DevicePushAdapter(Context context, List<PushVO> list) {
        this.context = context;
        this.list = list;
    }

    public void update(List<PushVO> list) {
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
        ViewHolder holder;
        // A new row is inflated and its views are looked up once; a recycled row gets its holder
        // back from the tag, which avoids findViewById on every scroll.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = LayoutInflater.from(context).inflate(R.layout.item_device_push_list, parent, false);
            holder.iv_img = (RoundImageView) convertView.findViewById(R.id.iv_img);
            holder.tv_name = (TextView) convertView.findViewById(R.id.tv_name);
            holder.tv_did = (TextView) convertView.findViewById(R.id.tv_did);
            holder.tv_push_count = (TextView) convertView.findViewById(R.id.tv_push_count);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        PushVO vo = list.get(position);
        String did = vo.getDid();
        String devName = vo.getDevName();
        // A null or empty name falls back to the DID, so a device without a name still shows an
        // identifier.
        holder.tv_name.setText(devName == null || devName.length() == 0 ? did : devName);
        holder.tv_did.setText(did);
        // The snapshot is looked up by DID with "0" as the second argument; a null DID skips the
        // lookup.
        if (did != null) {
            holder.iv_img.updateImage(did, "0");
        }
        int count = unread(vo.getCount());
        // Both branches set the visibility, so a recycled row that showed a badge hides it for a
        // device with no unread messages.
        if (count > 0) {
            holder.tv_push_count.setVisibility(View.VISIBLE);
            holder.tv_push_count.setText(String.valueOf(count));
        } else {
            holder.tv_push_count.setVisibility(View.GONE);
        }
        return convertView;
    }

    /**
     * The count column holds a decimal string; a missing or unreadable one counts as no messages.
     */
    private int unread(String count) {
        if (count == null) {
            return 0;
        }
        try {
            // trim lets " 3 " read as 3. "abc" or "" throws and gives 0. A negative value such as
            // "-1" parses, but the count > 0 test in getView hides it.
            return Integer.parseInt(count.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Holds a row's child views and is stored as the row's tag.
     */
    static class ViewHolder {
        RoundImageView iv_img;
        TextView tv_name;
        TextView tv_did;
        TextView tv_push_count;
    }
}
