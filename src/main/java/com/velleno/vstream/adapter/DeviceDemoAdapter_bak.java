/*
 * Binds a list of DeviceVO entries to list rows, one inflated item_device_demo_list layout per
 * row, and reuses child lookups through a ViewHolder kept in the row's tag. getView reads the
 * sixth character of the device id to choose between a single camera image and a four-slot NVR
 * panel, then maps the isOnline code to an icon, a status text and greyed images. Each row gets
 * its own MyOnClickListener holding that row's DeviceVO. On a click it checks for a double tap,
 * for isValidate and for Wi-Fi before handing the device to AdapterUtil. update swaps the backing
 * list and asks the list to redraw.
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
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lingdian.common.tools.util.Tools;
import com.velleno.vstream.R;
import com.velleno.vstream.entity.DeviceVO;
import com.velleno.vstream.utils.Utils;
import com.velleno.vstream.widget.HeaderView;

import java.util.List;

/**
 * 设备列表适配器
 */
public class DeviceDemoAdapter_bak extends BaseAdapter {

    /**
     * Used to inflate rows and read resources, and handed on to AdapterUtil and Utils by the click
     * handler.
     */
    private Context context;
    /**
     * Backing rows; must be non-null because getCount and getView read it directly. Only update
     * replaces it.
     */
    private List<DeviceVO> list;

    public DeviceDemoAdapter_bak(Context context, List<DeviceVO> list) {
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

    /**
     * The row position doubles as the id, so ids follow positions and change meaning when update
     * replaces the list.
     */
    @Override
    public long getItemId(int i) {
        return i;
    }

    /**
     * Keeps the passed reference rather than copying entries, so later changes to that list show
     * up on the next redraw.
     */
    public void update(List<DeviceVO> list) {
        this.list = list;
        this.notifyDataSetChanged();
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        // The incoming view may be recycled from another row, so every visibility, text, filter
        // and listener below is set on each call, not only when inflating.
        ViewHolder holder;
        if (view == null) {
            holder = new ViewHolder();
            // Passing the parent with attachToRoot false gives the row the parent's layout params
            // while leaving it to the list to attach the row.
            view = LayoutInflater.from(context).inflate(R.layout.item_device_demo_list, viewGroup, false);
            holder.tv_device_name = (TextView) view.findViewById(R.id.tv_device_name);
            holder.tv_play_count = (TextView) view.findViewById(R.id.tv_play_count);
            holder.pb_device_online = (ProgressBar) view.findViewById(R.id.pb_device_online);
            holder.tv_device_online = (TextView) view.findViewById(R.id.tv_device_online);
            holder.ll_offline_content = (LinearLayout) view.findViewById(R.id.ll_offline_content);
            holder.iv_offline_img = (ImageView) view.findViewById(R.id.iv_offline_img);
            holder.tv_offline_text = (TextView) view.findViewById(R.id.tv_offline_text);
            holder.ll_more_camera = (LinearLayout) view.findViewById(R.id.ll_more_camera);
            holder.iv_device_img = (HeaderView) view.findViewById(R.id.iv_device_img);
            holder.iv_device_img0 = (HeaderView) view.findViewById(R.id.iv_device_img0);
            holder.iv_device_img1 = (HeaderView) view.findViewById(R.id.iv_device_img1);
            holder.iv_device_img2 = (HeaderView) view.findViewById(R.id.iv_device_img2);
            holder.iv_device_img3 = (HeaderView) view.findViewById(R.id.iv_device_img3);
            // Storing the holder in the tag is what lets the else branch skip the findViewById
            // lookups for recycled rows.
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        DeviceVO deviceVO = list.get(i);
        boolean NVR = false;
        String did = deviceVO.getDid();
        // For example a did of "abcden789" yields "N" after upper-casing and takes the NVR branch.
        // An id shorter than six characters makes substring throw.
        String isNvr = did.substring(5, 6).toUpperCase();
        if (!isNvr.equals("N")) {
            holder.ll_more_camera.setVisibility(View.GONE);
            holder.iv_device_img.setVisibility(View.VISIBLE);
        } else { //6位代表是否为nvr，N代表是,前端设备
            NVR = true;
            holder.ll_more_camera.setVisibility(View.VISIBLE);
            holder.iv_device_img.setVisibility(View.GONE);
        }

        // Hidden first so that a recycled row which showed the offline block for another device
        // starts hidden; only code 2 shows it again.
        holder.ll_offline_content.setVisibility(View.GONE);

        // Stays 0 when Tools.isEmpty reports the value as empty; otherwise the boxed value is
        // unboxed.
        int online = 0;
        if (!Tools.isEmpty(deviceVO.getIsOnline())) {
            online = deviceVO.getIsOnline();
        }

        // Clearing all five filters before the offline check stops a darkening left by a
        // previously bound offline device from carrying over to this row.
        holder.iv_device_img.clearColorFilter();
        holder.iv_device_img0.clearColorFilter();
        holder.iv_device_img1.clearColorFilter();
        holder.iv_device_img2.clearColorFilter();
        holder.iv_device_img3.clearColorFilter();

        // Both stay 0 unless online is 1, which picks the online icon and text, or 2, which picks
        // the offline ones. Any other code, including the default 0, leaves no resource chosen.
        int onlineRes = 0;
        int onlineText = 0;
        // 在线
        if (1 == online) {
            onlineRes = R.drawable.online_icon;
            onlineText = R.string.online;
            // 不在线
        } else if (2 == online) {
            onlineRes = R.drawable.no_online_icon;
            onlineText = R.string.offline;
            holder.ll_offline_content.setVisibility(View.VISIBLE);
        }
        // With a resource chosen, the spinner is hidden and the status text shown. With none, for
        // example online 0, the spinner is shown instead and the text views keep whatever they
        // held before.
        if (onlineRes > 0) {
            holder.pb_device_online.setVisibility(View.GONE);
            holder.tv_device_online.setVisibility(View.VISIBLE);
            Drawable drawable = context.getResources().getDrawable(onlineRes);
            holder.iv_offline_img.setImageDrawable(drawable);
            String onlineStr = context.getResources().getString(onlineText);
            holder.tv_device_online.setText(onlineStr);
            // The same string fills the status line and the offline block, though the block is
            // visible only for code 2.
            holder.tv_offline_text.setText(onlineStr);
        } else {
            holder.pb_device_online.setVisibility(View.VISIBLE);
            holder.tv_device_online.setVisibility(View.GONE);
        }

        holder.tv_device_name.setText(deviceVO.getName());

        int playcount = 0;
        if (deviceVO.getPlayCount() != null) {
            playcount = deviceVO.getPlayCount();
        }
        // A null play count is shown as 0 through the play_count format string.
        holder.tv_play_count.setText(context.getString(R.string.play_count, playcount));

        //设置监听，传递设备
        MyOnClickListener clickListener = new MyOnClickListener(deviceVO);
        // The four NVR slots receive the same did with index strings "0" to "3". The single image
        // gets index "0" and is the only image given a listener.
        if (NVR) { //nvr设备
            holder.iv_device_img0.updateImage(did, "0");
            holder.iv_device_img1.updateImage(did, "1");
            holder.iv_device_img2.updateImage(did, "2");
            holder.iv_device_img3.updateImage(did, "3");
        } else {
            // 更新图片
            holder.iv_device_img.updateImage(did, "0");
            // Set only on single-camera rows; on NVR rows this image is hidden, and a recycled one
            // keeps its earlier listener.
            holder.iv_device_img.setOnClickListener(clickListener);
        }

        // 不在线
        if (2 == online) {
            // Every image of an offline device is darkened with the grayest colour; the clearing
            // above keeps this from sticking after the row is reused.
            int color = context.getResources().getColor(R.color.grayest);
            holder.iv_device_img.setColorFilter(color, android.graphics.PorterDuff.Mode.DARKEN);
            holder.iv_device_img0.setColorFilter(color, android.graphics.PorterDuff.Mode.DARKEN);
            holder.iv_device_img1.setColorFilter(color, android.graphics.PorterDuff.Mode.DARKEN);
            holder.iv_device_img2.setColorFilter(color, android.graphics.PorterDuff.Mode.DARKEN);
            holder.iv_device_img3.setColorFilter(color, android.graphics.PorterDuff.Mode.DARKEN);
        }
        // Set on every row, so the NVR panel has a listener even while it is hidden for a
        // single-camera device.
        holder.ll_more_camera.setOnClickListener(clickListener);
        return view;
    }

    /**
     * Caches the row's child views so that recycled rows are re-bound without repeated lookups.
     */
    class ViewHolder {
        TextView tv_device_name;    //设备名称/camera名称
        TextView tv_play_count;     //播放次数

        ProgressBar pb_device_online;
        TextView tv_device_online;

        LinearLayout ll_offline_content;
        ImageView iv_offline_img;
        TextView tv_offline_text;

        //显示单个摄像头
        HeaderView iv_device_img;

        //显示NVR--多个摄像头
        LinearLayout ll_more_camera;
        HeaderView iv_device_img0;
        HeaderView iv_device_img1;
        HeaderView iv_device_img2;
        HeaderView iv_device_img3;
    }

    /**
     * Captures the device bound at the time getView ran; rebinding a recycled row creates a new
     * listener rather than changing this one.
     */
    public class MyOnClickListener implements View.OnClickListener {
        DeviceVO mDeviceVO = new DeviceVO();

        public MyOnClickListener(DeviceVO vo) {
            this.mDeviceVO = vo;
        }

        @Override
        public void onClick(View view) {
            // A fast repeat tap, as judged by Utils, returns at once and does no further work.
            if(Utils.isFastDoubleClick()){
                return;
            }
            // Dispatch is by the clicked view's id, because one instance serves both the single
            // image and the NVR panel.
            int i = view.getId();
            if (i == R.id.iv_device_img) { //加载单个摄像头预览
                // A true result from isValidate ends the click with no further action.
                if (AdapterUtil.isValidate(context, mDeviceVO)) {
                    return;
                }
                // Off Wi-Fi, the device goes to usedFrafficDemo with 3 instead of operateDemoIPC,
                // and the handler returns.
                if (!Utils.isWifi(context)) {
                    AdapterUtil.usedFrafficDemo(context, 3, mDeviceVO);
                    return;
                }
                AdapterUtil.operateDemoIPC(context, mDeviceVO);
            } else if (i == R.id.ll_more_camera) {
                if (AdapterUtil.isValidate(context, mDeviceVO)) {
                    return;
                }
                if (!Utils.isWifi(context)) {
                    // The NVR path mirrors the single-camera path but passes 4 and ends in
                    // operateDemoNVR.
                    AdapterUtil.usedFrafficDemo(context, 4, mDeviceVO);
                    return;
                }
                AdapterUtil.operateDemoNVR(context, mDeviceVO);
            }
        }
    }
}
