/*
 * Renders album list rows, each with a device's ID, name, last capture time and thumbnails.
 * Recycled rows keep their views in a ViewHolder. Each bind sets every visibility again for the
 * row's type, so no state leaks from a recycled row. The thumbnails are loaded by calling
 * updateImage with a device ID and channel on the round or circular image views.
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
import com.velleno.vstream.widget.image.CircleImageView;
import com.velleno.vstream.widget.image.RoundImageView;

import java.util.List;

public class AlbumAdapter extends BaseAdapter {

    private List<DevListVO> list;

    private Context context;

    //构造函数
    public AlbumAdapter(Context ctx, List<DevListVO> homeModelListSub) {
        super();
        list = homeModelListSub;
        context = ctx;
    }

    public void update(List<DevListVO> listVO) {
        list = listVO;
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

    private static class ViewHolder {
        TextView tv_id;
        TextView tv_name;
        TextView tv_last_time;
        TextView tv_last_date;
        RoundImageView iv_image;
        CircleImageView iv_device_img_3d;
        LinearLayout ll_more_camera;
        RoundImageView iv_device_img0;
        RoundImageView iv_device_img1;
        RoundImageView iv_device_img2;
        RoundImageView iv_device_img3;
    }

    /**
     * Slots at or beyond count become INVISIBLE rather than GONE, so they keep their space. A
     * count of 2 shows slots 0 and 1 and hides 2 and 3.
     */
    private static void showSlots(ViewHolder h, int count) {
        h.iv_device_img0.setVisibility(count > 0 ? View.VISIBLE : View.INVISIBLE);
        h.iv_device_img1.setVisibility(count > 1 ? View.VISIBLE : View.INVISIBLE);
        h.iv_device_img2.setVisibility(count > 2 ? View.VISIBLE : View.INVISIBLE);
        h.iv_device_img3.setVisibility(count > 3 ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder viewHolder;
        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = LayoutInflater.from(context).inflate(R.layout.item_album_list, parent, false);
            viewHolder.tv_last_date = (TextView) convertView.findViewById(R.id.tv_last_date);
            viewHolder.tv_last_time = (TextView) convertView.findViewById(R.id.tv_last_time);
            viewHolder.iv_image = (RoundImageView) convertView.findViewById(R.id.iv_image);
            viewHolder.iv_device_img_3d = (CircleImageView) convertView.findViewById(R.id.iv_device_img_3d);
            viewHolder.ll_more_camera = (LinearLayout) convertView.findViewById(R.id.ll_more_camera);
            viewHolder.iv_device_img0 = (RoundImageView) convertView.findViewById(R.id.iv_device_img0);
            viewHolder.iv_device_img1 = (RoundImageView) convertView.findViewById(R.id.iv_device_img1);
            viewHolder.iv_device_img2 = (RoundImageView) convertView.findViewById(R.id.iv_device_img2);
            viewHolder.iv_device_img3 = (RoundImageView) convertView.findViewById(R.id.iv_device_img3);
            viewHolder.tv_id = (TextView) convertView.findViewById(R.id.tv_id);
            viewHolder.tv_name = (TextView) convertView.findViewById(R.id.tv_name);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        final DevListVO vo = list.get(position);
        String did = vo.getDid();
        String name = vo.getName();
        Integer type = vo.getType();
        String lastTime = vo.getLastTime();
        String did_info = context.getResources().getString(R.string.device_id_info, did);
        String name_info = context.getResources().getString(R.string.device_name_info, name);
        // Type 3 shows one circular thumbnail for channel "0". Type 2 shows thumbnails of up to
        // four sub-devices. Type 1 shows channels 0 to 3 of this device. Any other type shows a
        // single rounded thumbnail.
        switch (type) {
            case 3:
                viewHolder.iv_device_img_3d.setVisibility(View.VISIBLE);
                viewHolder.iv_image.setVisibility(View.GONE);
                viewHolder.ll_more_camera.setVisibility(View.GONE);
                viewHolder.iv_device_img_3d.updateImage(did, "0");
                break;
            case 2:
                viewHolder.tv_id.setVisibility(View.GONE);
                viewHolder.iv_image.setVisibility(View.GONE);
                viewHolder.iv_device_img_3d.setVisibility(View.GONE);
                viewHolder.ll_more_camera.setVisibility(View.VISIBLE);
                List<DevListVO> moreList = vo.getList();
                // A null sub-list is treated as empty, so all four slots are hidden.
                showSlots(viewHolder, moreList == null ? 0 : moreList.size());
                if(moreList != null && moreList.size() > 0){
                    // Sub-devices past the fourth are skipped, since only indexes 0 to 3 have a
                    // slot.
                    for (int i = 0; i < moreList.size(); i++){
                        DevListVO devList = moreList.get(i);
                        String subDid = devList.getDid();
                        String channel = devList.getChannel();
                        if(i == 0)
                            viewHolder.iv_device_img0.updateImage(subDid, channel);
                        else if(i == 1)
                            viewHolder.iv_device_img1.updateImage(subDid, channel);
                        else if(i == 2)
                            viewHolder.iv_device_img2.updateImage(subDid, channel);
                        else if(i == 3)
                            viewHolder.iv_device_img3.updateImage(subDid, channel);
                    }
                }
                break;
            case 1:
                viewHolder.iv_image.setVisibility(View.GONE);
                viewHolder.iv_device_img_3d.setVisibility(View.GONE);
                viewHolder.ll_more_camera.setVisibility(View.VISIBLE);
                // Four slots are always shown for type 1, whatever the device's real channel
                // count.
                showSlots(viewHolder, 4);
                viewHolder.iv_device_img0.updateImage(did, "0");
                viewHolder.iv_device_img1.updateImage(did, "1");
                viewHolder.iv_device_img2.updateImage(did, "2");
                viewHolder.iv_device_img3.updateImage(did, "3");
                break;
            default:
                viewHolder.iv_image.setVisibility(View.VISIBLE);
                viewHolder.iv_device_img_3d.setVisibility(View.GONE);
                viewHolder.ll_more_camera.setVisibility(View.GONE);
                viewHolder.iv_image.updateImage(did, "0");
                break;
        }
        // lastTime needs at least 11 characters. Characters 0 to 9 go to the date view, the rest
        // from index 11 goes to the time view, and the character at index 10 is dropped.
        viewHolder.tv_last_date.setText(lastTime.substring(0,10));
        viewHolder.tv_last_time.setText(context.getString(R.string.last_time_img, lastTime.substring(11)));
        viewHolder.tv_id.setText(did_info);
        // Visibility is reset on every bind because rows are recycled. This also undoes the hide
        // from the type 2 branch, so afterwards only dtype "2" hides the ID.
        viewHolder.tv_id.setVisibility(View.VISIBLE);
        if(!Tools.isEmpty(vo.getDtype()) && "2".equals(vo.getDtype())){
            viewHolder.tv_id.setVisibility(View.GONE);
        }
        viewHolder.tv_name.setText(name_info);

        return convertView;
    }

}
