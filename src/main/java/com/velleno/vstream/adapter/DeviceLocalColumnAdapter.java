/*
 * Fills a list of device rows from the shared FList singleton. Each row shows the device's name,
 * its online, offline or password-error state, an AP marker and camera thumbnails, and each row
 * gets click and long-click handlers. getView reuses rows through ViewHolder and resets color
 * filters and bitmaps before binding, so a recycled row never keeps the previous device's look.
 * Devices marked as NVR show a four-tile group instead of a single image. MyOnClickListener
 * filters out fast double clicks and lost network, then dispatches by view id to AdapterUtil,
 * DeviceAddActivity or HomeFragment, while long clicks go straight to HomeFragment.deleteDevice.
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
import com.velleno.vstream.fragment.HomeFragment;
import com.velleno.vstream.global.Constants;
import com.velleno.vstream.global.FList;
import com.velleno.vstream.utils.Utils;
import com.velleno.vstream.widget.HeaderView;

/**
 * Keeps no list of its own: count and items are read from FList on every call, so a change made
 * there shows up only after update() is called.
 */
public class DeviceLocalColumnAdapter extends BaseAdapter {
    /**
     * Used to inflate rows, read resources, show toasts and start DeviceAddActivity.
     */
    private Context context;
    /**
     * Supplies the activity for AdapterUtil calls and performs device deletion.
     */
    private HomeFragment homeFragment;

    public DeviceLocalColumnAdapter(Context context, HomeFragment homeFragment) {
        this.context = context;
        this.homeFragment = homeFragment;
    }

    @Override
    public int getCount() {
        return FList.getInstance().size();
    }

    @Override
    public Object getItem(int position) {
        return FList.getInstance().get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the row position, so it is not stable when FList is reordered.
        return position;
    }

    /**
     * Call after FList has changed so the list asks again for count and rows.
     */
    public void update() {
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A new row is inflated only when there is no view to recycle; a recycled row takes its
        // lookups back from the holder stored in its tag.
        ViewHolder holder = null;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = LayoutInflater.from(context).inflate(R.layout.item_device_column_list, parent, false);
            holder.tv_device_name = (TextView) convertView.findViewById(R.id.tv_device_name);
            holder.pb_device_online = (ProgressBar) convertView.findViewById(R.id.pb_device_online);
            holder.iv_device_delete = (ImageView) convertView.findViewById(R.id.iv_device_delete);
            holder.iv_device_modify = (ImageView) convertView.findViewById(R.id.iv_device_modify);
            holder.iv_device_set = (ImageView) convertView.findViewById(R.id.iv_device_set);
            holder.iv_offline_img = (ImageView) convertView.findViewById(R.id.iv_offline_img);
            holder.tv_offline_text = (TextView) convertView.findViewById(R.id.tv_offline_text);
            holder.ll_more_camera = (LinearLayout) convertView.findViewById(R.id.ll_more_camera);
            holder.iv_device_img = (HeaderView) convertView.findViewById(R.id.iv_device_img);
            holder.iv_device_img0 = (HeaderView) convertView.findViewById(R.id.iv_device_img0);
            holder.iv_device_img1 = (HeaderView) convertView.findViewById(R.id.iv_device_img1);
            holder.iv_device_img2 = (HeaderView) convertView.findViewById(R.id.iv_device_img2);
            holder.iv_device_img3 = (HeaderView) convertView.findViewById(R.id.iv_device_img3);
            holder.iv_device_ap = (ImageView) convertView.findViewById(R.id.iv_device_ap);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        DeviceVO deviceVO = FList.getInstance().get(position);
        // The did must be non-null and at least six characters long, or the substring below
        // throws.
        String did = deviceVO.getDid();
        boolean isNVR = false;
        // the sixth character of the device id marks an NVR
        if (did.substring(5, 6).toUpperCase().equals("N")) {
            // NVR rows show the four-tile camera group and hide the single image; other rows do
            // the reverse.
            holder.ll_more_camera.setVisibility(View.VISIBLE);
            holder.iv_device_img.setVisibility(View.GONE);
            isNVR = true;
        } else {
            holder.ll_more_camera.setVisibility(View.GONE);
            holder.iv_device_img.setVisibility(View.VISIBLE);
            isNVR = false;
        }

        // An empty online value counts as 0, and so does any value other than 1 or 2; both leave
        // resId at 0, which shows the loading state.
        Integer status = 0;
        if (!Tools.isEmpty(deviceVO.getIsOnline())) {
            status = deviceVO.getIsOnline();
        }

        // A recycled row may still carry the gray filter applied to an offline device, so every
        // tile is reset before this device is bound.
        holder.iv_device_img.clearColorFilter();
        holder.iv_device_img0.clearColorFilter();
        holder.iv_device_img1.clearColorFilter();
        holder.iv_device_img2.clearColorFilter();
        holder.iv_device_img3.clearColorFilter();

        int resId = 0;
        int textId = 0;
        // For example, status 1 gives the online icon and text, status 2 gives the offline icon
        // and text, and status 0 keeps resId at 0.
        if (1 == status) {
            resId = R.drawable.online_icon;
            textId = R.string.online;
        } else if (2 == status) {
            resId = R.drawable.no_online_icon;
            textId = R.string.offline;
        }

        if (resId > 0) {
            holder.pb_device_online.setVisibility(View.GONE);
            holder.iv_offline_img.setVisibility(View.VISIBLE);
            Drawable resDrawable = context.getResources().getDrawable(resId);
            holder.iv_offline_img.setImageDrawable(resDrawable);
            holder.tv_offline_text.setText(context.getResources().getString(textId));
            // The password-error text and locked icon are shown only once the status is known, and
            // they replace the online or offline display; the empty check comes before the
            // unboxing comparison.
            Integer validPwd = deviceVO.getValidPwd();
            if (!Tools.isEmpty(validPwd) && validPwd == 1) {
                holder.tv_offline_text.setText(context.getResources().getString(R.string.pwd_error));
                holder.iv_offline_img.setImageDrawable(context.getResources().getDrawable(R.drawable.locked));
            }
        } else {
            holder.pb_device_online.setVisibility(View.VISIBLE);
            holder.tv_offline_text.setText(context.getResources().getString(R.string.loading));
            holder.iv_offline_img.setVisibility(View.GONE);
        }

        if (deviceVO.getIsAP()) {
            holder.iv_device_ap.setVisibility(View.VISIBLE);
        } else {
            holder.iv_device_ap.setVisibility(View.GONE);
        }
        holder.tv_device_name.setText(deviceVO.getName());
        // Fresh listeners are made on every bind so each one holds this row's current device and
        // position.
        MyOnClickListener listener = new MyOnClickListener(deviceVO, position);
        DeleteOnLongClickListener longListener = new DeleteOnLongClickListener(deviceVO, position, convertView);

        // Old thumbnails are cleared first so a recycled row shows nothing from its previous
        // device while updateImage loads.
        holder.iv_device_img.setImageBitmap(null);
        holder.iv_device_img0.setImageBitmap(null);
        holder.iv_device_img1.setImageBitmap(null);
        holder.iv_device_img2.setImageBitmap(null);
        holder.iv_device_img3.setImageBitmap(null);

        // An NVR fills four tiles with channels "0" to "3". A single camera uses channel "0", and
        // only it gets click and long-click handlers on its image.
        if (isNVR) {
            holder.iv_device_img0.updateImage(did, "0");
            holder.iv_device_img1.updateImage(did, "1");
            holder.iv_device_img2.updateImage(did, "2");
            holder.iv_device_img3.updateImage(did, "3");
        } else {

            holder.iv_device_img.updateImage(did, "0");
            holder.iv_device_img.setOnLongClickListener(longListener);
            holder.iv_device_img.setOnClickListener(listener);
        }

        // Offline devices get their tiles darkened with the grayest color; the clear at the top
        // removes this again when the row is reused.
        if (2 == status) {
            int color = context.getResources().getColor(R.color.grayest);

            holder.iv_device_img.setColorFilter(color, PorterDuff.Mode.DARKEN);
            holder.iv_device_img0.setColorFilter(color, PorterDuff.Mode.DARKEN);
            holder.iv_device_img1.setColorFilter(color, PorterDuff.Mode.DARKEN);
            holder.iv_device_img2.setColorFilter(color, PorterDuff.Mode.DARKEN);
            holder.iv_device_img3.setColorFilter(color, PorterDuff.Mode.DARKEN);
        }

        // All of these views share one listener, which tells them apart by view id in onClick.
        holder.tv_device_name.setOnClickListener(listener);

        holder.ll_more_camera.setOnClickListener(listener);
        holder.ll_more_camera.setOnLongClickListener(longListener);

        holder.iv_device_modify.setOnClickListener(listener);
        holder.iv_device_set.setOnClickListener(listener);
        holder.iv_device_delete.setOnClickListener(listener);
        holder.iv_device_ap.setOnClickListener(listener);
        return convertView;
    }

    /**
     * Holds the device and position from the bind that created it and routes each click by the id
     * of the clicked view.
     */
    public class MyOnClickListener implements View.OnClickListener {
        DeviceVO mDeviceVO = new DeviceVO();
        int position = 0;

        public MyOnClickListener(DeviceVO deviceVO, int position) {
            mDeviceVO = deviceVO;
            this.position = position;
        }

        @Override
        public void onClick(View v) {
            // Quick repeated taps are dropped here, before any network check or navigation.
            if (Utils.isFastDoubleClick()) {
                return;
            }

            // When getAPNType reports -1 the click stops here with a toast, so no handler below
            // runs without a connection.
            if (HttpOperate.getAPNType(context) == -1) {
                Toast.makeShort(context, R.string.server_data_exception);
                return;
            }

            switch (v.getId()) {
                case R.id.iv_device_img:
                    // When AdapterUtil.isValidate returns true, the click ends here.
                    if (AdapterUtil.isValidate(context, mDeviceVO)) {
                        return;
                    }

                    // Off Wi-Fi with Constants.isDialog4G set, the click goes through usedFraffic
                    // with mode 0 for a single camera or 1 for an NVR instead of opening the
                    // device directly.
                    if (!Utils.isWifi(context) && Constants.isDialog4G) {
                        AdapterUtil.usedFraffic(homeFragment.getActivity(), 0, mDeviceVO);
                    } else {
                        AdapterUtil.operateIPC(homeFragment.getActivity(), mDeviceVO);
                    }
                    break;
                case R.id.tv_device_name:
                    if (AdapterUtil.isValidate(context, mDeviceVO)) {
                        return;
                    }
                    String did = mDeviceVO.getDid();
                    // Clicking the name repeats the NVR test from getView to choose between the
                    // NVR and the single-camera path.
                    if (did.substring(5, 6).toUpperCase().equals("N")) {
                        if (!Utils.isWifi(context) && Constants.isDialog4G) {
                            AdapterUtil.usedFraffic(homeFragment.getActivity(), 1, mDeviceVO);
                        } else {
                            AdapterUtil.operateNVR(homeFragment.getActivity(), mDeviceVO);
                        }
                    } else {
                        if (!Utils.isWifi(context) && Constants.isDialog4G) {
                            AdapterUtil.usedFraffic(homeFragment.getActivity(), 0, mDeviceVO);
                        } else {
                            AdapterUtil.operateIPC(homeFragment.getActivity(), mDeviceVO);
                        }
                    }
                    break;
                case R.id.iv_device_modify:
                    // Editing opens DeviceAddActivity with the device id and the modify flag, with
                    // no validation or Wi-Fi check.
                    Intent intent = new Intent(context, DeviceAddActivity.class);
                    intent.putExtra("DID", mDeviceVO.getDid());
                    intent.putExtra("isModify", true);
                    context.startActivity(intent);
                    break;
                case R.id.iv_device_set:
                    AdapterUtil.operateSet(homeFragment.getActivity(), mDeviceVO);
                    break;
                case R.id.ll_more_camera:
                    if (AdapterUtil.isValidate(context, mDeviceVO)) {
                        return;
                    }

                    if (!Utils.isWifi(context) && Constants.isDialog4G) {
                        AdapterUtil.usedFraffic(homeFragment.getActivity(), 1, mDeviceVO);
                    } else {
                        AdapterUtil.operateNVR(homeFragment.getActivity(), mDeviceVO);
                    }
                    break;
                case R.id.iv_device_delete:
                    // Uses the position captured at bind time, which matches FList only until the
                    // list changes again.
                    homeFragment.deleteDevice(mDeviceVO, position);
                    break;
                case R.id.iv_device_ap:
                    AdapterUtil.operateAP(homeFragment.getActivity(), mDeviceVO);
                    break;
                case R.id.iv_device_img_3d:  //如果对应id的imageview被点击
                    AdapterUtil.operate3D(homeFragment.getActivity(), mDeviceVO);
                    break;
            }
        }
    }

    /**
     * Caches the row's view lookups; it is stored in the row's tag so findViewById runs only when
     * a row is first inflated.
     */
    class ViewHolder {

        ProgressBar pb_device_online;
        TextView tv_device_name;
        TextView tv_offline_text;
        ImageView iv_device_delete;
        ImageView iv_device_ap;
        ImageView iv_device_modify;
        ImageView iv_device_set;
        LinearLayout ll_more_camera;
        HeaderView iv_device_img;
        HeaderView iv_device_img0;
        HeaderView iv_device_img1;
        HeaderView iv_device_img2;
        HeaderView iv_device_img3;
        ImageView iv_offline_img;
    }

    /**
     * Long-pressing the camera image or camera group asks HomeFragment to delete the device.
     */
    public class DeleteOnLongClickListener implements View.OnLongClickListener {
        DeviceVO mDeviceVO = new DeviceVO();
        int position = 0;
        View view;

        public DeleteOnLongClickListener(DeviceVO deviceVO, int position, View convertView) {
            mDeviceVO = deviceVO;
            this.position = position;
            this.view = convertView;
        }

        @Override
        public boolean onLongClick(View v) {
            homeFragment.deleteDevice(mDeviceVO, position);
            // Returning true consumes the long press, so no click is delivered after it.
            return true;
        }

    }
    
}
