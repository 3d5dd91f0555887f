/*
 * Binds each entry of the shared FList singleton to a row of item_device_column_list, reusing
 * inflated rows through a ViewHolder kept as the view's tag. getView picks either a single
 * thumbnail or a four-thumbnail layout from the sixth character of the device's DID. It then shows
 * a loading, online, offline or wrong-password status and fills the thumbnails. Fresh click and
 * long-click listeners are attached on every bind. MyOnClickListener routes taps by view id to
 * AdapterUtil actions, the edit screen or the fragment's deleteDevice, and a long press also goes
 * to deleteDevice. The adapter never copies the list, so callers change FList and then call update
 * to redraw.
 */
package com.velleno.vstream.adapter;

import android.content.Context;
import android.content.Intent;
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

import com.welteren.core.utils.HttpOperate;
import com.welteren.core.utils.Toast;
import com.lingdian.common.tools.util.Tools;
import com.velleno.vstream.R;
import com.velleno.vstream.activity.DeviceAddActivity;
import com.velleno.vstream.entity.DeviceVO;
import com.velleno.vstream.fragment.HomeBakFragment;
import com.velleno.vstream.global.Constants;
import com.velleno.vstream.global.FList;
import com.velleno.vstream.utils.Utils;
import com.velleno.vstream.widget.HeaderView;

/**
 * 主页设备列表的adapter
 */
public class DeviceColumnAdapter extends BaseAdapter {

    /**
     * Used to inflate rows, read drawables and strings, show toasts and start the edit activity.
     */
    private Context context;
    /**
     * Supplies the host activity for AdapterUtil calls and receives delete requests from both
     * listeners.
     */
    private HomeBakFragment homeFragment;
    private FList flist;

    public DeviceColumnAdapter(Context context, HomeBakFragment homeFragment) {
        this.context = context;
        this.homeFragment = homeFragment;
        // Fetched once, but getCount, getItem and getView all read this same instance, so the row
        // count follows FList's size at each layout pass.
        flist = FList.getInstance();
    }

    @Override
    public int getCount() {
        return flist.size();
    }

    @Override
    public Object getItem(int position) {
        return flist.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Rows have no stable id; the position doubles as the id.
        return position;
    }

    /**
     * Takes no list because the adapter always reads FList directly, so this only asks the list
     * view to rebind every row.
     */
    public void update() {
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder viewCache;
        View view;

        // A recycled row still carries the previous device's listeners, colour filters, visibility
        // and bitmaps, which is why the code below resets each of them before use.
        if (convertView == null) {
            
            viewCache = new ViewHolder();
            view = LayoutInflater.from(this.context).inflate(R.layout.item_device_column_list, parent, false);

            viewCache.tv_device_name = (TextView) view.findViewById(R.id.tv_device_name);
            viewCache.pb_device_online = view.findViewById(R.id.pb_device_online);
            viewCache.iv_device_delete = (ImageView) view.findViewById(R.id.iv_device_delete);//删除
            viewCache.iv_device_modify = (ImageView) view.findViewById(R.id.iv_device_modify);//修改
            viewCache.iv_device_set = (ImageView) view.findViewById(R.id.iv_device_set);//设置
            viewCache.iv_offline_img = (ImageView) view.findViewById(R.id.iv_offline_img);
            viewCache.tv_offline_text = view.findViewById(R.id.tv_offline_text);
            viewCache.ll_more_camera = view.findViewById(R.id.ll_more_camera);
            viewCache.iv_device_img = view.findViewById(R.id.iv_device_img);
            viewCache.iv_device_img0 = view.findViewById(R.id.iv_device_img0);
            viewCache.iv_device_img1 = view.findViewById(R.id.iv_device_img1);
            viewCache.iv_device_img2 = view.findViewById(R.id.iv_device_img2);
            viewCache.iv_device_img3 = view.findViewById(R.id.iv_device_img3);
            view.setTag(viewCache);

        } else {

            view = convertView;
            viewCache = (ViewHolder) view.getTag();

        }

        DeviceVO mDeviceVO = flist.get(position);
        String did = mDeviceVO.getDid();
        // The sixth character of the DID decides the layout, case-insensitively; for example,
        // "ABCDEn123" gives 'n', which upper-cases to "N" and selects the four-thumbnail layout.
        // substring(5, 6) needs a DID of at least six characters.
        boolean isNvr = false;
        // DID第6位为N代表NVR
        if (did.substring(5, 6).toUpperCase().equals("N")) {
            viewCache.ll_more_camera.setVisibility(View.VISIBLE);
            viewCache.iv_device_img.setVisibility(View.GONE);
            isNvr = true;
        } else {
            viewCache.ll_more_camera.setVisibility(View.GONE);
            viewCache.iv_device_img.setVisibility(View.VISIBLE);
            isNvr = false;
        }

        // An empty online value leaves state at 0, which shows as loading. 1 means online and 2
        // means offline.
        int state = 0;
        if (!Tools.isEmpty(mDeviceVO.getIsOnline())) {
            state = mDeviceVO.getIsOnline();
        }

        // Undoes the offline darkening that a recycled row may carry from a device bound earlier.
        viewCache.iv_device_img.clearColorFilter();
        viewCache.iv_device_img0.clearColorFilter();
        viewCache.iv_device_img1.clearColorFilter();
        viewCache.iv_device_img2.clearColorFilter();
        viewCache.iv_device_img3.clearColorFilter();
        // Both ids stay 0 for state 0 and for any value other than 1 or 2, so iconId > 0 below
        // means the state is known.
        int iconId = 0;
        int strId = 0;
        if (1 == state) {
            iconId = R.drawable.online_icon;
            strId = R.string.online;
        } else if (2 == state) {
            iconId = R.drawable.no_online_icon;
            strId = R.string.offline;
        } else if (0 == state) {
            iconId = 0;
            strId = 0;
        }
        // 判断在线是否解析画面加载圈
        if (iconId > 0) {
            viewCache.pb_device_online.setVisibility(View.GONE);
            viewCache.iv_offline_img.setVisibility(View.VISIBLE);
            Drawable tempDr = this.context.getResources().getDrawable(iconId);
            viewCache.iv_offline_img.setImageDrawable(tempDr);
            viewCache.tv_offline_text.setText(this.context.getResources().getString(strId));

            // This is checked only once the state is known, and it overrides the text and icon
            // just set. For example, state 1 with errcode 1 shows the locked icon and pwd_error
            // instead of "online".
            Integer errcode = mDeviceVO.getValidPwd();
            if (!Tools.isEmpty(errcode)){
                // 1 表示密码错误
                if (errcode.intValue() == 1){
                    viewCache.tv_offline_text.setText(this.context.getResources().getString(R.string.pwd_error));
                    viewCache.iv_offline_img.setImageDrawable(this.context.getResources().getDrawable(R.drawable.locked));
                }
            }
        } else {
            // If the state is unknown, the spinner replaces the status icon.
            viewCache.pb_device_online.setVisibility(View.VISIBLE);
            viewCache.tv_offline_text.setText(this.context.getResources().getString(R.string.loading));
            viewCache.iv_offline_img.setVisibility(View.GONE);
        }

        viewCache.tv_device_name.setText(mDeviceVO.getName());

        // New listeners are built on every bind so they capture this row's device and position
        // rather than those of the row's previous occupant.
        MyOnClickListener onClickListener = new MyOnClickListener(mDeviceVO, position);
        DeleteOnLongClickListener deleteOnLongClickListener = new DeleteOnLongClickListener(mDeviceVO, position, view);

        // 加载缩略图
        viewCache.iv_device_img.setImageBitmap(null);
        // Bitmaps are nulled first so a recycled row doesn't show another device's picture until
        // updateImage delivers. An NVR loads channels "0" to "3" of the same DID, and a single
        // camera loads channel "0".
        viewCache.iv_device_img0.setImageBitmap(null);
        viewCache.iv_device_img1.setImageBitmap(null);
        viewCache.iv_device_img2.setImageBitmap(null);
        viewCache.iv_device_img3.setImageBitmap(null);
        if (isNvr) {
            viewCache.iv_device_img0.updateImage(did, "0");
            viewCache.iv_device_img1.updateImage(did, "1");
            viewCache.iv_device_img2.updateImage(did, "2");
            viewCache.iv_device_img3.updateImage(did, "3");
        } else {
            viewCache.iv_device_img.updateImage(did, "0");
            // Only the single-camera image gets listeners here; NVR rows take taps and long
            // presses on ll_more_camera below.
            viewCache.iv_device_img.setOnLongClickListener(deleteOnLongClickListener);
            viewCache.iv_device_img.setOnClickListener(onClickListener);
        }

        // Only offline rows are darkened with the grayest colour; the clears at the top keep other
        // states undimmed.
        if (2 == state) {
            int color = this.context.getResources().getColor(R.color.grayest);
            viewCache.iv_device_img.setColorFilter(color, PorterDuff.Mode.DARKEN);
            viewCache.iv_device_img0.setColorFilter(color, PorterDuff.Mode.DARKEN);
            viewCache.iv_device_img1.setColorFilter(color, PorterDuff.Mode.DARKEN);
            viewCache.iv_device_img2.setColorFilter(color, PorterDuff.Mode.DARKEN);
            viewCache.iv_device_img3.setColorFilter(color, PorterDuff.Mode.DARKEN);
        }

        // One listener serves every view in the row, and onClick tells them apart by view id.
        viewCache.tv_device_name.setOnClickListener(onClickListener);
        viewCache.ll_more_camera.setOnClickListener(onClickListener);
        viewCache.ll_more_camera.setOnLongClickListener(deleteOnLongClickListener);

        viewCache.iv_device_modify.setOnClickListener(onClickListener);
        viewCache.iv_device_set.setOnClickListener(onClickListener);
        // Delete works on a plain tap of this icon, while the thumbnails delete on a long press.
        viewCache.iv_device_delete.setOnClickListener(onClickListener);

        return view;
    }

    /**
     * One holder is created per inflated row and stored as its tag, so recycling skips the
     * findViewById lookups.
     */
    class ViewHolder {
        TextView tv_device_name;//设备名称TextView
        ImageView iv_device_delete;//删除ImageView
        ImageView iv_device_modify;//修改ImageView
        ImageView iv_device_set;//设置ImageView
        ImageView iv_offline_img;//在线或不在线ImageView
        TextView tv_offline_text;//在线或不在线TextView
        HeaderView iv_device_img;//单个摄像机的缩略图
        LinearLayout ll_more_camera;// N个摄像机的布局
        HeaderView iv_device_img0;//多个摄像机中的第一个摄像机的缩略图
        HeaderView iv_device_img1;//多个摄像机中的第二个摄像机的缩略图
        HeaderView iv_device_img2;//多个摄像机中的第三个摄像机的缩略图
        HeaderView iv_device_img3;//多个摄像机中的第四个摄像机的缩略图
        /**
         * Visible only while the device's state is unknown.
         */
        ProgressBar pb_device_online;
    }

    public class MyOnClickListener implements View.OnClickListener {

        /**
         * The constructor always replaces this default.
         */
        DeviceVO mDeviceVO = new DeviceVO();
        int position;

        public MyOnClickListener(DeviceVO mDeviceVO, int position) {
            this.mDeviceVO = mDeviceVO;
            this.position = position;
        }

        /**
         * Checks run in order: a fast repeat tap is dropped, then a network type of -1 shows a
         * toast and stops, and only then is the view id dispatched. The settings and edit actions
         * skip the validity and mobile-data checks.
         */
        @Override
        public void onClick(View v) {

            // 屏蔽快速点击事件
            if (Utils.isFastDoubleClick()) {
                return;
            }
            //判断APN情况, 是否为已联网
            if (HttpOperate.getAPNType(context) == -1) {
                Toast.makeShort(context, R.string.server_data_exception);
                return;
            }

            int vid = v.getId();

            // A true result from AdapterUtil.isValidate ends the tap. Off Wi-Fi, when
            // Constants.isDialog4G is set, usedFraffic is called instead of opening the stream,
            // with 0 for a single camera and 1 for an NVR.
            if (vid == R.id.iv_device_img) {
                //设备有效性的判断
                if (AdapterUtil.isValidate(context, mDeviceVO)) {
                    return;
                }

                if (!Utils.isWifi(context) && Constants.isDialog4G) {
                    AdapterUtil.usedFraffic(homeFragment.getActivity(), 0, mDeviceVO);
                    return;
                }

                //点击操作单个摄像机
                AdapterUtil.operateIPC(homeFragment.getActivity(), mDeviceVO);

            } else if (vid == R.id.tv_device_name) {
                //设备有效性的判断
                if (AdapterUtil.isValidate(context, mDeviceVO)) {
                    return;
                }

                // Tapping the name uses the same DID rule as getView to choose between NVR and
                // single-camera handling.
                if (mDeviceVO.getDid().substring(5, 6).toUpperCase().equals("N")) {
                    if (!Utils.isWifi(context) && Constants.isDialog4G) {
                        AdapterUtil.usedFraffic(homeFragment.getActivity(), 1, mDeviceVO);
                        return;
                    }
                    AdapterUtil.operateNVR(homeFragment.getActivity(), mDeviceVO);
                } else {
                    if (!Utils.isWifi(context) && Constants.isDialog4G) {
                        AdapterUtil.usedFraffic(homeFragment.getActivity(), 0, mDeviceVO);
                        return;
                    }
                    AdapterUtil.operateIPC(homeFragment.getActivity(), mDeviceVO);
                }

            } else if (vid == R.id.iv_device_modify) {
                // 跳转修改设备界面
                Intent intent = new Intent(context, DeviceAddActivity.class);
                // The edit screen gets the DID and isModify = true.
                intent.putExtra("DID", mDeviceVO.getDid());//传递设备的ID
                intent.putExtra("isModify", true);//是否为修改界面
                context.startActivity(intent);
            } else if (vid == R.id.iv_device_set) {
                //点击操作摄像机设置
                AdapterUtil.operateSet(homeFragment.getActivity(), mDeviceVO);
            } else if (vid == R.id.ll_more_camera) {
                //设备有效性的判断
                if (AdapterUtil.isValidate(context, mDeviceVO)) {
                    return;
                }
                if (!Utils.isWifi(context) && Constants.isDialog4G) {
                    AdapterUtil.usedFraffic(homeFragment.getActivity(), 1, mDeviceVO);
                    return;
                }
                //点击操作NVR
                AdapterUtil.operateNVR(homeFragment.getActivity(), mDeviceVO);
            } else if (vid == R.id.iv_device_delete) {
                // The position is the one captured at bind time.
                homeFragment.deleteDevice(mDeviceVO, position);
            }
        }
    }

    /**
     * 删除设备
     */
    public class DeleteOnLongClickListener implements View.OnLongClickListener {

        DeviceVO mDeviceVO = new DeviceVO();
        int position;
        View view;

        public DeleteOnLongClickListener(DeviceVO mDeviceVO, int position, View view) {
            this.mDeviceVO = mDeviceVO;
            this.position = position;
            this.view = view;
        }

        @Override
        public boolean onLongClick(View v) {
            homeFragment.deleteDevice(mDeviceVO, position);
            // Returning true consumes the long press, so no click follows it.
            return true;
        }

    }

}
