/*
 * Fills a ListView of devices for playback, each row showing a name, an id line and thumbnails
 * chosen by the device type. getView reuses a recycled row through the ViewHolder stored in its
 * tag. It then sets the visibility of every thumbnail group on each bind, so a row reused for a
 * different type shows only its own images. Thumbnails load through HeaderView.updateImage, given
 * a device id and a channel string, and update swaps the backing list and redraws.
 */
package com.velleno.vstream.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lingdian.common.tools.util.Tools;
import com.velleno.vstream.R;
import com.velleno.vstream.entity.DevListVO;
import com.velleno.vstream.widget.HeaderView;

import java.util.List;

public class PlaybackAdapter extends BaseAdapter {

    /**
     * Must be non-null, since getCount and getView use it without a check.
     */
    private List<DevListVO> list;
    private Context context;


    public PlaybackAdapter(Context context,List<DevListVO> list) {
        this.list=list;
        this.context = context;
    }

    public void update(List<DevListVO> list){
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
        // The position doubles as the id, so ids change when rows shift.
        return i;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        // A fresh row is inflated and its views cached in a ViewHolder set as the tag; a recycled
        // row returns that holder instead of repeating findViewById.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = LayoutInflater.from(context).inflate(R.layout.item_playback_list,parent, false);
            holder.iv_image = (HeaderView) convertView.findViewById(R.id.iv_image);
            holder.ll_more_camera = convertView.findViewById(R.id.ll_more_camera);
            holder.iv_device_img0 = convertView.findViewById(R.id.iv_device_img0);
            holder.iv_device_img1 = convertView.findViewById(R.id.iv_device_img1);
            holder.iv_device_img2 = convertView.findViewById(R.id.iv_device_img2);
            holder.iv_device_img3 = convertView.findViewById(R.id.iv_device_img3);
            holder.iv_device_img_3d = convertView.findViewById(R.id.iv_device_img_3d);
            holder.tv_name = (TextView) convertView.findViewById(R.id.tv_name);
            holder.tv_id = (TextView) convertView.findViewById(R.id.tv_id);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        DevListVO p = this.list.get(position);
        String did = p.getDid();
        String name = p.getName();
        // The switch below unboxes type, so a null type throws a NullPointerException.
        Integer type = p.getType();

        // Both lines come from formatted string resources, with the raw id and name as arguments.
        String id = context.getResources().getString(R.string.device_id_info, did);
        String naStr = context.getResources().getString(R.string.device_name_info, name);
        switch (type){
            // Type 1: one device with four channels, so all four slots show the same did with
            // channels "0" to "3".
            case 1:
                holder.iv_image.setVisibility(View.GONE);
                holder.iv_device_img_3d.setVisibility(View.GONE);
                holder.ll_more_camera.setVisibility(View.VISIBLE);
                holder.iv_device_img0.setVisibility(View.VISIBLE);
                holder.iv_device_img1.setVisibility(View.VISIBLE);
                holder.iv_device_img2.setVisibility(View.VISIBLE);
                holder.iv_device_img3.setVisibility(View.VISIBLE);
                holder.iv_device_img0.updateImage(did,"0");
                holder.iv_device_img1.updateImage(did,"1");
                holder.iv_device_img2.updateImage(did,"2");
                holder.iv_device_img3.updateImage(did,"3");
                break;
            // Type 2: a group whose sub-list supplies up to four devices, each with its own did
            // and channel. With two entries, slots 0 and 1 show and slots 2 and 3 go INVISIBLE,
            // which keeps the grid's size; entries past the fourth get no slot.
            case 2:
                holder.tv_id.setVisibility(View.GONE);
                holder.iv_image.setVisibility(View.GONE);
                holder.iv_device_img_3d.setVisibility(View.GONE);
                holder.ll_more_camera.setVisibility(View.VISIBLE);
                List<DevListVO> subList = p.getList();
                // A null sub-list counts as empty, so all four slots become invisible.
                int subCount = subList == null ? 0 : subList.size();
                holder.iv_device_img0.setVisibility(subCount > 0 ? View.VISIBLE : View.INVISIBLE);
                holder.iv_device_img1.setVisibility(subCount > 1 ? View.VISIBLE : View.INVISIBLE);
                holder.iv_device_img2.setVisibility(subCount > 2 ? View.VISIBLE : View.INVISIBLE);
                holder.iv_device_img3.setVisibility(subCount > 3 ? View.VISIBLE : View.INVISIBLE);
                if(subList != null && subList.size() > 0){
                    for (int i = 0; i < subList.size(); i++) {
                        DevListVO channel = subList.get(i);
                        String subDid = channel.getDid();
                        String subIndex = channel.getChannel();
                        if(i==0){
                            holder.iv_device_img0.updateImage(subDid,subIndex);
                        } else if(i==1){
                            holder.iv_device_img1.updateImage(subDid,subIndex);
                        } else if(i==2){
                            holder.iv_device_img2.updateImage(subDid,subIndex);
                        } else if(i==3){
                            holder.iv_device_img3.updateImage(subDid,subIndex);
                        }
                    }
                }
                break;
            // Type 3: a single 3D image for channel "0", with the four-slot grid hidden.
            case 3:
                holder.iv_image.setVisibility(View.GONE);
                holder.iv_device_img_3d.setVisibility(View.VISIBLE);
                holder.ll_more_camera.setVisibility(View.GONE);
                holder.iv_device_img_3d.updateImage(did,"0");

                break;
            // Any other type shows the single header image for channel "0".
            default:
                holder.iv_image.setVisibility(View.VISIBLE);
                holder.iv_device_img_3d.setVisibility(View.GONE);
                holder.ll_more_camera.setVisibility(View.GONE);
                holder.iv_image.updateImage(did,"0");
                break;
        }

        // The id line is made visible on every bind so a recycled row never keeps a hidden state;
        // only a dtype of "2" hides it.
        holder.tv_id.setText(id);
        holder.tv_id.setVisibility(View.VISIBLE);
        String dtype = p.getDtype();
        if(!Tools.isEmpty(dtype) && "2".equals(dtype)){
            holder.tv_id.setVisibility(View.GONE);
        }
        holder.tv_name.setText(naStr);
        return convertView;
    }

    /**
     * Cached child views for one row, kept as that row's tag.
     */
    class ViewHolder {
        HeaderView iv_image;
        TextView tv_name;
        TextView tv_id;
        HeaderView iv_device_img0;
        HeaderView iv_device_img1;
        HeaderView iv_device_img2;
        HeaderView iv_device_img3;
        HeaderView iv_device_img_3d;
        LinearLayout ll_more_camera;

    }


}
