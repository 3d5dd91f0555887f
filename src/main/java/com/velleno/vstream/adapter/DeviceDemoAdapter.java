/*
 * Binds demo device records into rows that show the name, play count, online status and preview
 * images, and routes taps to AdapterUtil to open the matching demo. The sixth character of each
 * did (index 5) picks one of three layouts: 'N' shows a four-image panel, 'Q' a single circular
 * image, and anything else a single rounded image. Because of this the did must have at least six
 * characters. Since rows are recycled, getView clears colour filters and bitmaps before loading
 * images and applying the offline tint. One MyOnClickListener per bind carries the row's DeviceVO
 * and chooses the AdapterUtil call from the tapped view's id.
 */
package com.velleno.vstream.adapter;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lingdian.common.tools.util.Tools;
import com.velleno.vstream.R;
import com.velleno.vstream.entity.DeviceVO;
import com.velleno.vstream.utils.Utils;
import com.velleno.vstream.widget.image.CircleImageView;
import com.velleno.vstream.widget.image.RoundImageView;

import java.util.List;

public class DeviceDemoAdapter extends BaseAdapter {
    private Context context;
    private List<DeviceVO> list;

    public DeviceDemoAdapter(Context context, List<DeviceVO> list) {
        this.context = context;
        this.list = list;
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

    /**
     * Replaces the backing list reference and redraws all rows; the list must not be null, since
     * getCount reads its size.
     */
    public void update(List<DeviceVO> list) {
        this.list = list;
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {

        ViewHolder holder;
        if (view == null) {
            holder = new ViewHolder();
            view = LayoutInflater.from(context).inflate(R.layout.item_device_demo_list, parent, false);
            holder.tv_device_name = (TextView) view.findViewById(R.id.tv_device_name);
            holder.tv_play_count = (TextView) view.findViewById(R.id.tv_play_count);
            holder.pb_device_online = view.findViewById(R.id.pb_device_online);
            holder.iv_device_delete = view.findViewById(R.id.iv_device_delete);
            holder.iv_device_modify = view.findViewById(R.id.iv_device_modify);
            holder.iv_device_set = view.findViewById(R.id.iv_device_set);
            holder.iv_offline_img = view.findViewById(R.id.iv_offline_img);
            holder.tv_offline_text = view.findViewById(R.id.tv_offline_text);
            holder.ll_more_camera = view.findViewById(R.id.ll_more_camera);
            holder.iv_device_img = view.findViewById(R.id.iv_device_img);
            holder.iv_device_img_3d = view.findViewById(R.id.iv_device_img_3d);
            holder.iv_device_img0 = view.findViewById(R.id.iv_device_img0);
            holder.iv_device_img1 = view.findViewById(R.id.iv_device_img1);
            holder.iv_device_img2 = view.findViewById(R.id.iv_device_img2);
            holder.iv_device_img3 = view.findViewById(R.id.iv_device_img3);
            view.setTag(holder);
        }
        // Reads the tag back for both new and recycled rows; the branch above stores it when the
        // row is created.
        holder = (ViewHolder) view.getTag();

        DeviceVO vo = list.get(position);
        int deviceType = 0;//0：单通道,1:多通道NVR,2:3D
        String did = vo.getDid();
        // The comparison is case-insensitive, so 'n' also selects the multi-image layout. Each
        // branch shows exactly one of the three image containers and hides the other two.
        if (did.substring(5, 6).toUpperCase().equals("N")) {
            deviceType = 1;
            holder.ll_more_camera.setVisibility(View.VISIBLE);
            holder.iv_device_img.setVisibility(View.GONE);
            holder.iv_device_img_3d.setVisibility(View.GONE);
        } else if (did.substring(5, 6).toUpperCase().equals("Q")) {
            deviceType = 2;
            holder.iv_device_img_3d.setVisibility(View.VISIBLE);
            holder.iv_device_img.setVisibility(View.GONE);
            holder.ll_more_camera.setVisibility(View.GONE);
        } else {
            deviceType = 0;
            holder.iv_device_img_3d.setVisibility(View.GONE);
            holder.ll_more_camera.setVisibility(View.GONE);
            holder.iv_device_img.setVisibility(View.VISIBLE);
        }
        // When Tools.isEmpty reports the online flag empty, status becomes 0.
        Integer status = Tools.isEmpty(vo.getIsOnline()) ? 0 : vo.getIsOnline();

        int imgId = 0, textId = 0;
        // Filters left from an earlier offline row would otherwise stay on a recycled view.
        holder.iv_device_img.clearColorFilter();
        holder.iv_device_img_3d.clearColorFilter();
        holder.iv_device_img0.clearColorFilter();
        holder.iv_device_img1.clearColorFilter();
        holder.iv_device_img2.clearColorFilter();
        holder.iv_device_img3.clearColorFilter();
        // Only 1 and 2 pick an icon and a label. Any other status, including 0, leaves imgId at 0
        // and falls into the loading branch.
        if (1 == status) {
            imgId = R.drawable.online_icon;
            textId = R.string.online;
        } else if (2 == status) {
            imgId = R.drawable.no_online_icon;
            textId = R.string.offline;
        }
        String loading = context.getString(R.string.loading);
        String text = loading;
        // With an icon, the progress bar is swapped for the icon and the status label is used;
        // without one, the spinner shows and the text reads loading. In both cases the text is
        // prefixed with the device string.
        if (imgId > 0) {
            holder.pb_device_online.setVisibility(View.GONE);
            holder.iv_offline_img.setVisibility(View.VISIBLE);
            Drawable drawable = context.getResources().getDrawable(imgId);
            holder.iv_offline_img.setImageDrawable(drawable);
            text = context.getString(textId);
        } else {
            holder.pb_device_online.setVisibility(View.VISIBLE);
            holder.iv_offline_img.setVisibility(View.GONE);
            text = context.getString(R.string.loading);
        }

        holder.iv_offline_img.setVisibility(imgId > 0 ? View.VISIBLE : View.GONE);
        holder.tv_offline_text.setText(context.getString(R.string.device) + text);
        holder.tv_device_name.setText(vo.getName());
        // A null play count is shown as 0 through the play_count format string.
        int playCount = 0;
        if (vo.getPlayCount() != null) {
            playCount = vo.getPlayCount();
        }
        holder.tv_play_count.setText(context.getString(R.string.play_count, playCount));

        // One listener instance is shared by every clickable view of this row; onClick tells them
        // apart by view id.
        MyOnClickListener listener = new MyOnClickListener(vo, position);
        // Bitmaps are cleared so that a recycled row does not keep the previous device's preview.
        holder.iv_device_img.setImageBitmap(null);
        holder.iv_device_img_3d.setImageBitmap(null);
        holder.iv_device_img0.setImageBitmap(null);
        holder.iv_device_img1.setImageBitmap(null);
        holder.iv_device_img2.setImageBitmap(null);
        holder.iv_device_img3.setImageBitmap(null);
        // The four-image layout asks for channels "0" to "3" of the same did and sets no listener
        // on those images; the ll_more_camera container carries one instead.
        if (deviceType == 1) {
            holder.iv_device_img0.updateImage(did, "0");
            holder.iv_device_img1.updateImage(did, "1");
            holder.iv_device_img2.updateImage(did, "2");
            holder.iv_device_img3.updateImage(did, "3");
        } else if (deviceType == 2) {
            holder.iv_device_img_3d.updateImage(did, "0");
            holder.iv_device_img_3d.setOnClickListener(listener);
        } else {
            holder.iv_device_img.updateImage(did, "0");
            holder.iv_device_img.setOnClickListener(listener);
        }

        // Offline rows get the grayest tint in DARKEN mode on all six image views, including the
        // hidden ones, so whichever layout the row shows is dimmed.
        if (2 == status) {
            int color = context.getResources().getColor(R.color.grayest);
            holder.iv_device_img.setColorFilter(color, PorterDuff.Mode.DARKEN);
            holder.iv_device_img_3d.setColorFilter(color, PorterDuff.Mode.DARKEN);
            holder.iv_device_img0.setColorFilter(color, PorterDuff.Mode.DARKEN);
            holder.iv_device_img1.setColorFilter(color, PorterDuff.Mode.DARKEN);
            holder.iv_device_img2.setColorFilter(color, PorterDuff.Mode.DARKEN);
            holder.iv_device_img3.setColorFilter(color, PorterDuff.Mode.DARKEN);
        }

        // The name and the multi-camera container get the listener on every bind, whatever the
        // layout.
        holder.tv_device_name.setOnClickListener(listener);
        holder.ll_more_camera.setOnClickListener(listener);
        return view;
    }

    class ViewHolder {
        LinearLayout ll_more_camera;
        RoundImageView iv_device_img;
        CircleImageView iv_device_img_3d;
        RoundImageView iv_device_img0;
        RoundImageView iv_device_img1;
        RoundImageView iv_device_img2;
        RoundImageView iv_device_img3;
        ImageView iv_device_set;
        ImageView iv_device_modify;
        ImageView iv_device_delete;
        ImageView iv_offline_img;
        TextView tv_play_count;
        TextView tv_device_name;
        TextView tv_offline_text;
        ProgressBar pb_device_online;
    }

    /*设置每一项单独点击*/
    public class MyOnClickListener implements View.OnClickListener {
        int position;
        DeviceVO mDeviceVO;

        public MyOnClickListener(DeviceVO mDeviceVO, int position) {
            new DeviceVO();
            this.mDeviceVO = mDeviceVO;
            this.position = position;
        }

        @Override
        public void onClick(View v) {
            // Taps that come too soon after the previous one are dropped.
            if (Utils.isFastDoubleClick()) {
                return;
            }

            // Every branch stops when AdapterUtil.isValidate returns true. When Utils.isWifi is
            // false, it calls usedFrafficDemo with a type code and stops instead of opening the
            // demo directly.
            switch (v.getId()) {
                // The single rounded image opens operateDemoIPC, with type code 3 on the non-Wi-Fi
                // path.
                case R.id.iv_device_img:
                    if (AdapterUtil.isValidate(context, mDeviceVO)) {
                        return;
                    }
                    if (!Utils.isWifi(context)) {
                        AdapterUtil.usedFrafficDemo(context, 3, mDeviceVO);
                        return;
                    }
                    AdapterUtil.operateDemoIPC(context, mDeviceVO);
                    break;
                case R.id.tv_device_name:
                    if (AdapterUtil.isValidate(context, mDeviceVO)) {
                        return;
                    }
                    // A name tap re-derives the layout from index 5 of the did, so it opens the
                    // same demo as the image the row shows: operateDemoNVR for 'N', operateDemo3D
                    // for 'Q' and operateDemoIPC otherwise.
                    String did = mDeviceVO.getDid();
                    if (did.substring(5, 6).toUpperCase().equals("N")) {
                        if (!Utils.isWifi(context)) {
                            AdapterUtil.usedFrafficDemo(context, 4, mDeviceVO);
                            return;
                        }
                        AdapterUtil.operateDemoNVR(context, mDeviceVO);
                    } else if (did.substring(5, 6).toUpperCase().equals("Q")) {
                        if (!Utils.isWifi(context)) {
                            AdapterUtil.usedFrafficDemo(context, AdapterUtil.TYPE_DEMO_OTHER, mDeviceVO);
                            return;
                        }
                        AdapterUtil.operateDemo3D(context, mDeviceVO);
                    } else {
                        if (!Utils.isWifi(context)) {
                            AdapterUtil.usedFrafficDemo(context, 3, mDeviceVO);
                            return;
                        }
                        AdapterUtil.operateDemoIPC(context, mDeviceVO);
                    }
                    break;
                // The four-image container leads to operateDemoNVR, using the same type code 4 as
                // the 'N' case of a name tap.
                case R.id.ll_more_camera:
                    if (AdapterUtil.isValidate(context, mDeviceVO)) {
                        return;
                    }
                    if (!Utils.isWifi(context)) {
                        AdapterUtil.usedFrafficDemo(context, 4, mDeviceVO);
                        return;
                    }
                    AdapterUtil.operateDemoNVR(context, mDeviceVO);
                    break;
                // The circular image leads to operateDemo3D, using AdapterUtil.TYPE_DEMO_OTHER as
                // the type code when not on Wi-Fi.
                case R.id.iv_device_img_3d:
                    if (AdapterUtil.isValidate(context, mDeviceVO)) {
                        return;
                    }
                    if (!Utils.isWifi(context)) {
                        AdapterUtil.usedFrafficDemo(context, AdapterUtil.TYPE_DEMO_OTHER, mDeviceVO);
                        return;
                    }
                    AdapterUtil.operateDemo3D(context, mDeviceVO);
                    break;
            }
        }
    }

}
