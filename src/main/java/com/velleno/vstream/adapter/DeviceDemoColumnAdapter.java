/*
 * Binds DeviceVO entries to rows of the item_device_demo_column_list layout, reusing child lookups
 * through a ViewHolder kept in each row's tag. For each row, getView picks a single camera image
 * or a four-slot NVR panel from the sixth character of the device id. It then shows a status icon
 * and text, or a loading spinner, from the isOnline code, blanks and reloads the images, and greys
 * them for offline devices. A per-row MyOnClickListener carries the row's DeviceVO and sends taps
 * on the image, the name or the NVR panel through double-tap, validation and Wi-Fi checks to
 * AdapterUtil. update replaces the backing list and triggers a redraw.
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
public class DeviceDemoColumnAdapter extends BaseAdapter {

    /**
     * Used to inflate rows and fetch strings, drawables and colours, and passed to AdapterUtil and
     * Utils from the click handler.
     */
    private Context context;
    /**
     * Must be non-null, since getCount and getView dereference it without a check; update replaces
     * it.
     */
    private List<DeviceVO> list;

    public DeviceDemoColumnAdapter(Context context, List<DeviceVO> list) {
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
        // Ids are simply positions, so they describe a different device after update changes the
        // order.
        return i;
    }

    /**
     * Stores the given list by reference and calls notifyDataSetChanged so the list view asks
     * getCount and getView again.
     */
    public void update(List<DeviceVO> list) {
        this.list = list;
        this.notifyDataSetChanged();
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        // The view argument may be a row built earlier for another position, so each field of the
        // holder is re-set on every call.
        ViewHolder holder;
        if (view == null) {
            holder = new ViewHolder();
            view = LayoutInflater.from(context).inflate(R.layout.item_device_demo_column_list, viewGroup, false);
            holder.tv_device_name = (TextView) view.findViewById(R.id.tv_device_name);
            holder.tv_play_count = (TextView) view.findViewById(R.id.tv_play_count);
            holder.pb_device_online = (ProgressBar) view.findViewById(R.id.pb_device_online);
            holder.iv_device_delete = (ImageView) view.findViewById(R.id.iv_device_delete);
            holder.iv_device_modify = (ImageView) view.findViewById(R.id.iv_device_modify);
            holder.iv_device_set = (ImageView) view.findViewById(R.id.iv_device_set);
            holder.iv_offline_img = (ImageView) view.findViewById(R.id.iv_offline_img);
            holder.tv_offline_text = (TextView) view.findViewById(R.id.tv_offline_text);
            holder.ll_more_camera = (LinearLayout) view.findViewById(R.id.ll_more_camera);
            holder.iv_device_img = (HeaderView) view.findViewById(R.id.iv_device_img);
            holder.iv_device_img0 = (HeaderView) view.findViewById(R.id.iv_device_img0);
            holder.iv_device_img1 = (HeaderView) view.findViewById(R.id.iv_device_img1);
            holder.iv_device_img2 = (HeaderView) view.findViewById(R.id.iv_device_img2);
            holder.iv_device_img3 = (HeaderView) view.findViewById(R.id.iv_device_img3);
            // Holding the holder in the tag lets recycled rows skip findViewById in the else
            // branch.
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        DeviceVO deviceVO = list.get(i);
        boolean NVR = false;
        String did = deviceVO.getDid();
        // For example "abcdeN789" gives "N" and marks an NVR, while "abcde1789" gives "1" and
        // marks a single camera. A did shorter than six characters makes substring throw.
        String isNvr = did.substring(5, 6).toUpperCase();
        if (!isNvr.equals("N")) { //6位代表是否为nvr，N代表是,前端设备
            holder.ll_more_camera.setVisibility(View.GONE);
            holder.iv_device_img.setVisibility(View.VISIBLE);
        } else {
            NVR = true;
            holder.ll_more_camera.setVisibility(View.VISIBLE);
            holder.iv_device_img.setVisibility(View.GONE);
        }

        // Left at 0 when Tools.isEmpty reports the value empty, which routes the row to the
        // loading state below.
        int online = 0;
        if (!Tools.isEmpty(deviceVO.getIsOnline())) {
            online = deviceVO.getIsOnline();
        }

        // Filters are cleared first so a recycled row that was darkened for an offline device does
        // not stay dark for an online one.
        holder.iv_device_img.clearColorFilter();
        holder.iv_device_img0.clearColorFilter();
        holder.iv_device_img1.clearColorFilter();
        holder.iv_device_img2.clearColorFilter();
        holder.iv_device_img3.clearColorFilter();

        // Code 1 chooses the online icon and string, 2 the offline ones. Any other value leaves
        // both at 0 and selects the loading branch.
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
        }
        if (onlineRes > 0) {
            holder.pb_device_online.setVisibility(View.GONE);
            // Shown again here because the loading branch hides it; without this, a row reused
            // after a loading state would never show its icon.
            holder.iv_offline_img.setVisibility(View.VISIBLE);
            Drawable drawable = context.getResources().getDrawable(onlineRes);
            holder.iv_offline_img.setImageDrawable(drawable);
            holder.tv_offline_text.setText(context.getResources().getString(onlineText));
        } else {
            holder.pb_device_online.setVisibility(View.VISIBLE);
            // The loading string replaces any status left from a previously bound device, while
            // the icon is hidden and the spinner shown.
            holder.tv_offline_text.setText(context.getResources().getString(R.string.loading));
            holder.iv_offline_img.setVisibility(View.GONE);
        }

        holder.tv_device_name.setText(deviceVO.getName());


        int playcount = 0;
        if (deviceVO.getPlayCount() != null) {
            playcount = deviceVO.getPlayCount();
        }
        // A null play count is formatted as 0 through the play_count string.
        holder.tv_play_count.setText(context.getString(R.string.play_count, playcount));

        //设置监听，传递设备
        MyOnClickListener clickListener = new MyOnClickListener(deviceVO, i);

        // Every image is blanked before updateImage runs, so a recycled row does not keep pictures
        // of the device it showed before.
        holder.iv_device_img.setImageBitmap(null);
        holder.iv_device_img0.setImageBitmap(null);
        holder.iv_device_img1.setImageBitmap(null);
        holder.iv_device_img2.setImageBitmap(null);
        holder.iv_device_img3.setImageBitmap(null);

        // NVR rows load four slots with the same did and index strings "0" to "3". Single-camera
        // rows load index "0" into the one image and give it the listener.
        if (NVR) { //nvr设备
            holder.iv_device_img0.updateImage(did, "0");
            holder.iv_device_img1.updateImage(did, "1");
            holder.iv_device_img2.updateImage(did, "2");
            holder.iv_device_img3.updateImage(did, "3");
        } else {
            // 更新图片
            holder.iv_device_img.updateImage(did, "0");
            // Only single-camera rows attach a listener here; the image stays hidden on NVR rows.
            holder.iv_device_img.setOnClickListener(clickListener);
        }

        // 不在线
        if (2 == online) {
            // Offline devices, code 2, have all five images darkened with the grayest colour; for
            // other codes the earlier clearing leaves them untinted.
            int color = context.getResources().getColor(R.color.grayest);
            holder.iv_device_img.setColorFilter(color, android.graphics.PorterDuff.Mode.DARKEN);
            holder.iv_device_img0.setColorFilter(color, android.graphics.PorterDuff.Mode.DARKEN);
            holder.iv_device_img1.setColorFilter(color, android.graphics.PorterDuff.Mode.DARKEN);
            holder.iv_device_img2.setColorFilter(color, android.graphics.PorterDuff.Mode.DARKEN);
            holder.iv_device_img3.setColorFilter(color, android.graphics.PorterDuff.Mode.DARKEN);
        }
        // The name is clickable on both kinds of row, so onClick has to work out the device kind
        // itself.
        holder.tv_device_name.setOnClickListener(clickListener);
        holder.ll_more_camera.setOnClickListener(clickListener);
        return view;
    }

    /**
     * Caches child views of a row; the delete, modify and set icons are looked up too.
     */
    class ViewHolder {
        TextView tv_device_name;    //设备名称/camera名称
        TextView tv_play_count;     //播放次数

        ProgressBar pb_device_online;

        ImageView iv_offline_img;
        TextView tv_offline_text;

        ImageView iv_device_delete; //Delete
        ImageView iv_device_modify; //ModifyName
        ImageView iv_device_set;    //Setting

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
     * One instance per bound row, holding that row's device and position so a tap acts on the
     * device shown when getView ran.
     */
    public class MyOnClickListener implements View.OnClickListener {
        DeviceVO mDeviceVO = new DeviceVO();
        int position;

        public MyOnClickListener(DeviceVO vo, int position) {
            this.mDeviceVO = vo;
            this.position = position;
        }

        @Override
        public void onClick(View view) {
            // A rapid second tap, as judged by Utils.isFastDoubleClick, is ignored.
            if(Utils.isFastDoubleClick()){
                return;
            }
            // The clicked view's id selects the branch; ids other than the three handled below do
            // nothing.
            int i = view.getId();
            if (i == R.id.iv_device_img) { //加载单个摄像头预览
                // When isValidate returns true, the tap stops here on every branch.
                if (AdapterUtil.isValidate(context, mDeviceVO)) {
                    return;
                }
                // Without Wi-Fi the single-camera path calls usedFrafficDemo with 3 and returns;
                // otherwise it goes to operateDemoIPC.
                if (!Utils.isWifi(context)) {
                    AdapterUtil.usedFrafficDemo(context, 3, mDeviceVO);
                    return;
                }
                AdapterUtil.operateDemoIPC(context, mDeviceVO);
            } else if (i == R.id.tv_device_name) {
                if (AdapterUtil.isValidate(context, mDeviceVO)) {
                    return;
                }
                String did = mDeviceVO.getDid();
                // The NVR test is repeated here from the did, using the same sixth-character rule
                // as getView, because the name view gives no hint of the device kind.
                String isNvr = did.substring(5, 6).toUpperCase();
                if (isNvr.equals("N")) {
                    if (!Utils.isWifi(context)) {
                        // The NVR kind uses 4 where the single-camera kind uses 3, then falls
                        // through to operateDemoNVR on Wi-Fi.
                        AdapterUtil.usedFrafficDemo(context, 4, mDeviceVO);
                        return;
                    }
                    AdapterUtil.operateDemoNVR(context, mDeviceVO);
                } else {
                    if (!Utils.isWifi(context)) {
                        AdapterUtil.usedFrafficDemo(context, 3, mDeviceVO);
                        return;
                    }
                    AdapterUtil.operateDemoIPC(context, mDeviceVO);
                }
            } else if (i == R.id.ll_more_camera) {
                if (AdapterUtil.isValidate(context, mDeviceVO)) {
                    return;
                }
                if (!Utils.isWifi(context)) {
                    // The NVR panel follows the same steps as the NVR branch of a name tap:
                    // validation, then Wi-Fi, then operateDemoNVR.
                    AdapterUtil.usedFrafficDemo(context, 4, mDeviceVO);
                    return;
                }
                AdapterUtil.operateDemoNVR(context, mDeviceVO);
            }
        }
    }

}
