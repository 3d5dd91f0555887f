/*
 * Feeds the home screen's device list from the shared FList singleton, building one swipeable row
 * per device with status text, snapshot images and action buttons. getView binds each row through
 * a cached ViewHolder and attaches fresh click and long-click listeners that capture that row's
 * device and position. Clicks lead to device screens through AdapterUtil and HomeFragment, or, for
 * the push toggle, into subcribe, which calls PushManager on a worker thread and gets results back
 * through SubHandler. The isLoading flag and progressDialog are shared between the toggle click
 * and every handler path that closes the loading dialog.
 */
package com.velleno.vstream.adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welteren.core.utils.HttpOperate;
import com.welteren.core.utils.Toast;
import com.welteren.gcd10000.core.global.DevicesManage;
import com.welteren.pushcore.PushConstants;
import com.welteren.pushcore.PushManager;
import com.lingdian.common.tools.util.Tools;
import com.velleno.vstream.R;
import com.velleno.vstream.activity.DeviceAddActivity;
import com.velleno.vstream.db.DBManager;
import com.velleno.vstream.entity.DeviceVO;
import com.velleno.vstream.fragment.HomeFragment;
import com.velleno.vstream.global.FList;
import com.velleno.vstream.utils.Utils;
import com.velleno.vstream.widget.HeaderView;

import java.util.ArrayList;
import java.util.List;

public class DeviceAdapter extends BaseAdapter {

    private Activity activity;
    /**
     * Width in pixels of the right-hand action panel in every row; getView sets it on ll_right so
     * the panel sits just past the screen-wide row body.
     */
    private int rightViewWidth = 480;
    private HomeFragment homeFragment;
    /**
     * Default shared preferences; the push token is kept under sub_token, which SubHandler reads
     * on each message and removes when the token is reported invalid.
     */
    SharedPreferences session = null;
    /**
     * Device list cache; item count and row data both come from it, and update() fetches the
     * singleton again before redrawing.
     */
    private FList flist;
    private boolean isLocal = false;
    public boolean isControlSleep = false;
    /**
     * True while the loading dialog from a subscribe toggle is open. Each path that closes the
     * dialog checks and clears this first, so a later result message for the same request does not
     * dismiss it a second time.
     */
    boolean isLoading = true;
    /**
     * Created by the subscribe toggle click and dismissed by subcribe or SubHandler once a result
     * or a stop condition arrives.
     */
    ProgressDialog progressDialog = null;

    /**
     * The activity supplies resources, dialogs and intents; the fragment supplies navigation,
     * sleep warnings and deletion.
     */
    public DeviceAdapter(Activity activity, HomeFragment homeFragment) {
        this.activity = activity;
        this.homeFragment = homeFragment;
        flist = FList.getInstance();
        session = PreferenceManager.getDefaultSharedPreferences(activity);
        isLocal = session.getBoolean("isLocal", false);
    }

    @Override
    public int getCount() {
        // Row count follows the cache directly, so it changes as soon as FList changes, but the
        // ListView only sees it after notifyDataSetChanged.
        return flist.size();
    }

    @Override
    public Object getItem(int position) {
        return flist.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row id is just the position, so ids shift when a device is moved to the top or
        // deleted.
        return position;
    }

    /**
     * Takes the current FList singleton and then notifies, so the list redraws from whatever that
     * singleton now holds.
     */
    public void update() {
        flist = FList.getInstance();
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        DeviceVO mDeviceVO = flist.get(position);
        String did = mDeviceVO.getDid();
        View rowView;
        ViewHolder holder;
        // ViewHolder pattern: a new row is inflated and its views looked up once, then stored as
        // the tag; a recycled row reuses the stored holder without further lookups.
        if (convertView == null) {
            holder = new ViewHolder();
            rowView = LayoutInflater.from(homeFragment.getActivity()).inflate(R.layout.item_device_list, parent, false);
            holder.ll_view = rowView.findViewById(R.id.ll_view);// 改变列表高度
            holder.ll_right = rowView.findViewById(R.id.ll_right);// 改变右滑距离
            holder.tv_device_name = rowView.findViewById(R.id.tv_device_name);// 设备名称
            holder.iv_device_wifi = rowView.findViewById(R.id.iv_device_wifi);
            holder.iv_device_eye = rowView.findViewById(R.id.iv_device_eye);// 隐藏图像
            holder.tv_offon = rowView.findViewById(R.id.tv_offon);// 开关机
            holder.tv_top = rowView.findViewById(R.id.tv_top);
            holder.tv_delete = rowView.findViewById(R.id.tv_delete);
            holder.ll_offon = rowView.findViewById(R.id.ll_offon);// 开关机
            holder.ll_subscribe = rowView.findViewById(R.id.ll_subscribe);// 是否订阅
            holder.tv_subscribe = rowView.findViewById(R.id.tv_subscribe);// 是否订阅
            holder.ll_playback = rowView.findViewById(R.id.ll_playback);// 回放
            holder.ll_images = rowView.findViewById(R.id.ll_images);// 图片
            holder.ll_setting = rowView.findViewById(R.id.ll_setting);// 修改
            holder.ll_more_camera = rowView.findViewById(R.id.ll_more_camera);// more_camera
            holder.iv_device_img_3d = rowView.findViewById(R.id.iv_device_img_3d);// 设备截图
            holder.iv_device_img = rowView.findViewById(R.id.iv_device_img);// 设备截图
            holder.iv_device_img0 = rowView.findViewById(R.id.iv_device_img0);// 设备截图
            holder.iv_device_img1 = rowView.findViewById(R.id.iv_device_img1);// 设备截图
            holder.iv_device_img2 = rowView.findViewById(R.id.iv_device_img2);// 设备截图
            holder.iv_device_img3 = rowView.findViewById(R.id.iv_device_img3);// 设备截图
            // 设置标记
            rowView.setTag(holder);
        } else {
            // 取出保存的标记
            rowView = convertView;
            holder = (ViewHolder) rowView.getTag();
        }
        int isOnline;
        // A recycled row may still carry the previous device's visibility and grey filter, so
        // these are reset before the current device is bound.
        holder.iv_device_img_3d.setVisibility(View.GONE);
        holder.iv_device_img.setVisibility(View.VISIBLE);
        holder.ll_setting.setVisibility(View.VISIBLE);// 修改
        holder.ll_more_camera.setVisibility(View.GONE);// more_camera

        // isOnline values: 1 is online, 2 is offline, and anything else, including a missing value
        // turned into 0, shows the loading text.
        if (Tools.isEmpty(mDeviceVO.getIsOnline())) {
            isOnline = 0;
        } else {
            isOnline = mDeviceVO.getIsOnline();
        }

        holder.iv_device_img.clearColorFilter();
        holder.iv_device_img0.clearColorFilter();
        holder.iv_device_img1.clearColorFilter();
        holder.iv_device_img2.clearColorFilter();
        holder.iv_device_img3.clearColorFilter();

        String online = "";
        Integer pwdResult = mDeviceVO.getValidPwd();
        // Channel count falls back to "1" when the device reports none; it is printed only in the
        // online label.
        String channelCount = "1";
        if (mDeviceVO.getChannelCount() != null) {
            channelCount = mDeviceVO.getChannelCount();
        }
        // Online text is the online label, two spaces, the channel label and the count, e.g.
        // online label + "  " + channel label + "4".
        if (1 == isOnline) {
            String on = activity.getResources().getString(R.string.online);
            String channel_number = activity.getResources().getString(R.string.channel_number);
            online = on + "  " + channel_number + channelCount;
        } else if (2 == isOnline) {
            String off = activity.getResources().getString(R.string.offline);
            online = off;
        } else {
            String loading = activity.getResources().getString(R.string.loading);
            online = loading;//加载中
        }
        // A wrong-password flag of 1 replaces whatever online, offline or loading text was chosen
        // above.
        if (!Tools.isEmpty(pwdResult) && pwdResult == 1) {
            String pwd_error = activity.getResources().getString(R.string.pwd_error);
            online = pwd_error;//密码错误
        }

        // The subscribe button is selected with the stop-push label only when the flag is true;
        // false and null both show the enable label unselected.
        if (mDeviceVO.getSubcribe() != null && mDeviceVO.getSubcribe()) {
            holder.tv_subscribe.setText(activity.getString(R.string.list_push_stop));
            holder.ll_subscribe.setSelected(true);
        } else if (mDeviceVO.getSubcribe() != null && !mDeviceVO.getSubcribe()) {
            holder.tv_subscribe.setText(activity.getString(R.string.list_push_enable));
            holder.ll_subscribe.setSelected(false);
        } else {
            holder.tv_subscribe.setText(activity.getString(R.string.list_push_enable));
            holder.ll_subscribe.setSelected(false);
        }
        //设置分隔
        // The row body is as wide as the screen, so the row slides sideways to show the right panel.
        LinearLayout.LayoutParams layoutParamsVIew = new LinearLayout.LayoutParams(
                activity.getResources().getDisplayMetrics().widthPixels, ViewGroup.LayoutParams.MATCH_PARENT);
        // Body and right panel both get a 25 px bottom margin as the gap between rows; on a 1080
        // px wide screen the row totals 1080 + 480 = 1560 px.
        layoutParamsVIew.setMargins(0, 0, 0, 25);
        holder.ll_view.setLayoutParams(layoutParamsVIew);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(rightViewWidth, ViewGroup.LayoutParams.MATCH_PARENT);
        layoutParams.setMargins(0, 0, 0, 25);
        holder.ll_right.setLayoutParams(layoutParams);

        // A sleeping device that supports sleep control shows the sleeping label instead of the
        // status text computed above.
        if (mDeviceVO.supportSleepControl() && mDeviceVO.getSleepColtrolModel().isSleeping()) {
            holder.tv_offon.setText(activity.getString(R.string.status_sleeping));
        } else {
            holder.tv_offon.setText(online);
        }
        holder.tv_device_name.setText(mDeviceVO.getName());
        // A null hideImage counts as false; the eye button's selected state mirrors this flag, and
        // the eye click reads it back from the view.
        boolean hideImage = mDeviceVO.getHideImage() != null && mDeviceVO.getHideImage();
        holder.iv_device_eye.setSelected(hideImage);
        hideImage(hideImage, holder, did);
        // Offline devices get a darkened grey filter on all five snapshot views; other states keep
        // the filters cleared above.
        if (2 == isOnline) {
            holder.iv_device_img.setColorFilter(activity.getResources().getColor(R.color.grayest), PorterDuff.Mode.DARKEN);
            holder.iv_device_img0.setColorFilter(activity.getResources().getColor(R.color.grayest), PorterDuff.Mode.DARKEN);
            holder.iv_device_img1.setColorFilter(activity.getResources().getColor(R.color.grayest), PorterDuff.Mode.DARKEN);
            holder.iv_device_img2.setColorFilter(activity.getResources().getColor(R.color.grayest), PorterDuff.Mode.DARKEN);
            holder.iv_device_img3.setColorFilter(activity.getResources().getColor(R.color.grayest), PorterDuff.Mode.DARKEN);
        }
        // New listeners are made on every bind, so a recycled row acts on the device and position
        // it shows now, not the ones it showed before.
        MyOnClickListener onClickLinstener = new MyOnClickListener(mDeviceVO, position, holder);
        DeleteOnLongClickListener onLongClickListener = new DeleteOnLongClickListener(mDeviceVO, position);

        holder.iv_device_img_3d.setOnLongClickListener(onLongClickListener);
        holder.iv_device_img_3d.setOnClickListener(onClickLinstener);

        holder.iv_device_img.setOnLongClickListener(onLongClickListener);
        holder.iv_device_img.setOnClickListener(onClickLinstener);

        holder.ll_offon.setOnClickListener(onClickLinstener);

        holder.ll_more_camera.setOnClickListener(onClickLinstener);
        holder.ll_more_camera.setOnLongClickListener(onLongClickListener);

        holder.ll_setting.setOnClickListener(onClickLinstener);
        holder.iv_device_img_3d.setOnClickListener(onClickLinstener);
        holder.iv_device_eye.setOnClickListener(onClickLinstener);
        holder.ll_playback.setOnClickListener(onClickLinstener);
        holder.ll_images.setOnClickListener(onClickLinstener);
        holder.ll_subscribe.setOnClickListener(onClickLinstener);
        holder.tv_top.setOnClickListener(onClickLinstener);
        holder.tv_delete.setOnClickListener(onClickLinstener);
        return rowView;
    }

    /**
     * Sends a subscribe or unsubscribe request for deviceVO, picking the direction from its
     * current subscribe flag, so callers must set that flag to the wanted state first. Returns
     * false only when a subscribe is asked for on a sleeping device; the toggle click then
     * restores the old flag and selection. Other paths return true whether or not a request goes
     * out; results arrive as messages to a new SubHandler.
     */
    private boolean subcribe(DeviceVO deviceVO, ViewHolder holder) {
        String did = deviceVO.getDid();
        final String subkey = deviceVO.getSubkey();
        boolean isSubcribe = deviceVO.getSubcribe() == null ? false : deviceVO.getSubcribe();
        // Unsubscribing is still allowed while the device sleeps; only subscribing is refused,
        // after the loading dialog is closed and the fragment shows its sleep warning.
        if (isSubcribe && deviceVO.supportSleepControl() && deviceVO.getSleepColtrolModel().isSleeping()) {
            if(isLoading){
                isLoading = false;
                progressDialog.dismiss();
            }
            homeFragment.warningDeviceIsSleep(deviceVO);
            return false;
        }
        boolean enable = deviceVO.getEnable() == null ? false : deviceVO.getEnable();//支持
        String nid = deviceVO.getName();
        String appId = "YOUR_PUSH_APP_ID";
        // The handler is created here on the caller's thread; from the click path and from
        // SubHandler itself that is the UI thread, so handleMessage may update views.
        final SubHandler handler = new SubHandler(deviceVO, holder);
        // Ids starting with IOT need a subkey, which is passed to PushManager; without one no
        // request is sent and the loading dialog is closed. Other ids send an empty subkey and go
        // out only when the device has push enabled.
        if (did.startsWith("IOT")) {
            if (subkey != null && subkey.length() > 0) {
                final boolean finalSubcribe = isSubcribe;
                // PushManager runs off the UI thread and reports through the handler; a negative
                // return is turned into INIT_FAIL so the UI rolls the toggle back.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        int res = PushManager.getInstance().subOrUnSub(activity, handler,
                                appId, did, finalSubcribe, subkey, nid);
                        if (res < 0) {
                            handler.sendEmptyMessage(PushConstants.INIT_FAIL);
                        }
                    }
                }).start();
            } else if (isLoading) {
                isLoading = false;
                progressDialog.dismiss();
            }
        } else {
            if (enable) {
                final boolean flagSubcribe = isSubcribe;
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        int res = PushManager.getInstance().subOrUnSub(activity, handler, appId, did, flagSubcribe, "", nid);
                        if (res < 0) {
                            handler.sendEmptyMessage(PushConstants.INIT_FAIL);
                        }
                    }
                }).start();
            }
        }
        return true;
    }

    /**
     * Turns PushManager result codes for one device into UI updates and follow-up calls. holder is
     * null when the one-argument constructor is used, and then the button is not redrawn here.
     */
    class SubHandler extends Handler {
        DeviceVO deviceVO;
        AlertDialog alertDialog = null;
        ViewHolder holder;

        public SubHandler(DeviceVO deviceVO) {
            this.deviceVO = deviceVO;
        }

        public SubHandler(DeviceVO deviceVO, ViewHolder holder) {
            this.deviceVO = deviceVO;
            this.holder = holder;
        }

        /**
         * Sets the subscribe button's selected state and label together; does nothing without a
         * holder.
         */
        private void selectView(boolean isFcmSubcribe) {
            if (holder == null)
                return;
            holder.ll_subscribe.setSelected(isFcmSubcribe);
            if (isFcmSubcribe)
                holder.tv_subscribe.setText(activity.getString(R.string.list_push_stop));
            else
                holder.tv_subscribe.setText(activity.getString(R.string.list_push_enable));
        }

        @Override
        public void handleMessage(Message msg) {
            // Read once per message; CHK_SUCCESS uses it to choose between push setup and a direct
            // request, and CHK_TOKEN_DISABLE sends it with the enable request.
            String token = session.getString("sub_token", "");
            switch (msg.what) {
                // Example for the flip below: a failed subscribe (true) becomes false, a failed
                // unsubscribe (false) becomes true, and null becomes false.
                case PushConstants.INIT_FAIL:
                    if(isLoading){
                        isLoading = false;
                        progressDialog.dismiss();
                    }
                    // The requested change is undone and the list redrawn, so the toggle shows
                    // the real state again.
                    deviceVO.setSubcribe(deviceVO.getSubcribe() != null && !deviceVO.getSubcribe());
                    notifyDataSetChanged();
                    Toast.makeShort(activity, activity.getString(R.string.subscribe_failed));
                    Log.i("DeviceAdapter", "init fail");
                    break;

                // Push setup finished, so the pending request is sent again for the same device
                // and holder.
                case PushConstants.INIT_SUCCESS:
                    subcribe(deviceVO, holder);
                    Log.i("DeviceAdapter", "init success = " + (msg.what == PushConstants.INIT_SUCCESS));
                    break;

                // The server accepted the change: the button is redrawn from the model, and a
                // subscribe also notifies DevicesManage and tells the user whether alarms will
                // reach them.
                case PushConstants.SUB_SUCCESS: {
                    if(isLoading){
                        isLoading = false;
                        progressDialog.dismiss();
                    }
                    selectView(deviceVO.getSubcribe() != null && deviceVO.getSubcribe());
                    if (deviceVO.getSubcribe() != null && deviceVO.getSubcribe()) {
                        DevicesManage.getInstance().pushNotify(deviceVO.getDid(), "subscribe");
                        // PANEL devices always count as enabled; otherwise openPush true enables,
                        // false leads to the warning dialog, and a null openPush is treated as
                        // enabled.
                        boolean isEnable = false;
                        if ("PANEL".equals(deviceVO.getDevType())) {
                            isEnable = true;
                        } else if (deviceVO.getOpenPush() != null && deviceVO.getOpenPush()) {
                            isEnable = true;
                        } else if (deviceVO.getOpenPush() != null) {
                            isEnable = false;
                        } else {
                            isEnable = true;
                        }
                        if (isEnable) {
                            Toast.makeShort(activity, activity.getString(R.string.list_push_enable_operate));
                        } else {
                            // The dialog's button only closes it; alertDialog is assigned before
                            // any tap can reach the listener.
                            alertDialog = Utils.dialog(activity,
                                    activity.getString(R.string.list_warning),
                                    activity.getString(R.string.list_warning_explain), true,
                                    new View.OnClickListener() {
                                        @Override
                                        public void onClick(View arg0) {
                                            alertDialog.dismiss();
                                        }
                                    });
                        }
                    } else {
                        Toast.makeShort(activity, activity.getString(R.string.list_push_stop_operate));
                    }
                    // The confirmed flag is written to the list cache and the database; a null
                    // flag is not stored.
                    if (deviceVO.getSubcribe() != null) {
                        updateDeviceField(activity, deviceVO.getDid(), deviceVO.getSubcribe());
                    }
                    Log.i("DeviceAdapter", "sub success is subcribe=" + deviceVO.getEnable());
                }
                break;

                // Stores the opposite of the requested flag, undoing the optimistic change in
                // cache and database; e.g. a failed subscribe saves false.
                case PushConstants.SUB_ERROR:
                    if(isLoading){
                        isLoading = false;
                        progressDialog.dismiss();
                    }
                    if (deviceVO.getSubcribe() != null) {
                        updateDeviceField(activity, deviceVO.getDid(), !deviceVO.getSubcribe());
                    }
                    Toast.makeShort(activity, activity.getString(R.string.list_push_enable_failed));
                    Log.i("DeviceAdapter", "subcribe failed");
                    break;

                // sub_list is checked with a plain substring search for the did; a hit stores the
                // device as subscribed without sending another request.
                case PushConstants.CHK_SUCCESS:
                    if(isLoading){
                        isLoading = false;
                        progressDialog.dismiss();
                    }
                    String list = msg.getData().getString("sub_list");
                    Log.i("DeviceAdapter", "checkSubcribe success subList=" + list);
                    if (list != null && list.length() > 0 && list.contains(deviceVO.getDid())) {
                        updateDeviceField(activity, deviceVO.getDid(), true);
                    } else {
                        // No stored token means push is not set up yet: init runs on a worker
                        // thread and its INIT_SUCCESS message calls subcribe. With a token the
                        // request goes out at once.
                        if(token.length() <= 0) {
                            final SubHandler initHandler = new SubHandler(deviceVO, holder);
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                   PushManager.getInstance().init(activity, initHandler);
                                }
                            }).start();
                        } else
                            subcribe(deviceVO, holder);
                    }
                    break;

                case PushConstants.CHK_ERROR:
                    if(isLoading){
                        isLoading = false;
                        progressDialog.dismiss();
                    }
                    // A failed check does not stop the toggle; the request is sent directly.
                    subcribe(deviceVO, holder);
                    Log.i("DeviceAdapter", "checkSubcribe failed CHK_ERROR");
                    break;

                case PushConstants.CHK_TOKEN_INVALID:
                    if(isLoading){
                        isLoading = false;
                        progressDialog.dismiss();
                    }
                    // The token is removed with commit, which writes synchronously, so the
                    // preference no longer holds it when init starts on the new thread.
                    session.edit().remove("sub_token").commit();
                    final SubHandler initHandler = new SubHandler(deviceVO, holder);
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            PushManager.getInstance().init(activity, initHandler);
                        }
                    }).start();
                    Log.i("DeviceAdapter", "checkSubcribe failed CHK_TOKEN_DISABLE");
                    break;

                // Re-enables push for this device's token in the background. The mode follows
                // token length, e.g. a 152-character token is sent as "FCM" and a 40-character one
                // as "DPS"; the result code is only logged.
                case PushConstants.CHK_TOKEN_DISABLE: {
                    if(isLoading){
                        isLoading = false;
                        progressDialog.dismiss();
                    }
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            String mode;
                            if (token.length() > 60) {
                                mode = "FCM";
                            } else {
                                mode = "DPS";
                            }
                            int code = PushManager.getInstance().enablePush(mode, "YOUR_PUSH_APP_ID", token, deviceVO.getDid());
                            Log.i("DeviceAdapter", "enablePush failed CHK_TOKEN_DISABLE enablePush res=" + code);
                        }
                    }).start();
                    Log.i("DeviceAdapter", "checkSubcribe failed CHK_TOKEN_DISABLE enablePush enable");
                }
                break;
            }
        }
    }

    /**
     * Looks the device up again by did, sets the flag and writes it to both the FList cache and
     * the database, so stored state follows the push result.
     */
    private void updateDeviceField(Context context, String did, boolean subcribe) {
        DeviceVO deviceVO = FList.getInstance().getDeviceVOById(did);
        deviceVO.setSubcribe(subcribe);
        FList.getInstance().update(deviceVO);
        DBManager.updateDevice(context, deviceVO);
    }

    /**
     * Shows the placeholder on all five snapshot views when the flag is false, or when the id is
     * abnormal and no password is stored; otherwise each view loads the device snapshot for its
     * channel, with the main view and img0 both using channel 0.
     */
    private void hideImage(boolean hideImage, ViewHolder holder, String did) {
        DeviceVO deviceVO = FList.getInstance().getDeviceVOById(did);
        if ((Utils.isAbnormaDevid(did, activity) && Tools.isEmpty(deviceVO.getPassword())) || !hideImage) {
            Drawable drawable = activity.getResources().getDrawable(R.drawable.image_nodevice);
            holder.iv_device_img.setImageDrawable(drawable);
            holder.iv_device_img0.setImageDrawable(drawable);
            holder.iv_device_img1.setImageDrawable(drawable);
            holder.iv_device_img2.setImageDrawable(drawable);
            holder.iv_device_img3.setImageDrawable(drawable);
        } else {
            holder.iv_device_img.updateImage(did, "0"); // 根据did设置图片
            holder.iv_device_img0.updateImage(did, "0"); // 根据did设置图片
            holder.iv_device_img1.updateImage(did, "1"); // 根据did设置图片
            holder.iv_device_img2.updateImage(did, "2"); // 根据did设置图片
            holder.iv_device_img3.updateImage(did, "3"); // 根据did设置图片
        }
    }

    /**
     * Holds one row's views so recycled rows skip findViewById.
     */
    class ViewHolder {
        LinearLayout ll_view, ll_right;
        TextView tv_device_name, tv_offon, tv_top, tv_subscribe, tv_delete;
        HeaderView iv_device_img, iv_device_img0, iv_device_img1,
                iv_device_img2, iv_device_img3, iv_device_img_3d; // 设备截图
        ImageView iv_device_eye, iv_device_wifi;
        LinearLayout ll_offon, ll_subscribe, ll_setting, ll_images, ll_playback, ll_more_camera;
    }

    /**
     * One instance serves every clickable view of a row and dispatches on the view id; it keeps
     * the row's device, position and holder as captured at bind time.
     */
    public class MyOnClickListener implements View.OnClickListener {
        DeviceVO mDeviceVO = new DeviceVO();
        /**
         * The alert this listener last showed; the inner OK listeners read it at tap time, after
         * Utils.dialog has returned and the field is set.
         */
        AlertDialog dialog;
        int position;
        ViewHolder holder;

        public MyOnClickListener(DeviceVO deviceVO) {
            this.mDeviceVO = deviceVO;
        }

        public MyOnClickListener(DeviceVO deviceVO, int position) {
            this.mDeviceVO = deviceVO;
            this.position = position;
        }

        public MyOnClickListener(DeviceVO deviceVO, int position, ViewHolder holder) {
            this.mDeviceVO = deviceVO;
            this.position = position;
            this.holder = holder;
        }

        @Override
        public void onClick(View v) {
            // Rapid repeat taps and the no-network case (APN type -1) end the click before any
            // branch runs.
            if (Utils.isFastDoubleClick()) {
                return;
            }
            int type = HttpOperate.getAPNType(activity);
            if (type == -1) {
                Toast.makeShort(activity, R.string.server_data_exception);
                return;
            }
            Intent intent;
            int id = v.getId();
            // Order of checks: AdapterUtil.isValidate may end the click, a wrong password opens
            // the edit screen, mobile data goes through the traffic warning with mode 0, and only
            // on Wi-Fi is live view opened directly.
            if (id == R.id.iv_device_img) {
                if (AdapterUtil.isValidate(activity, mDeviceVO)) {
                    return;
                }
                // DeviceAddActivity gets the did and isModify true, so it edits this device
                // instead of adding a new one.
                if (mDeviceVO.getValidPwd() != null && mDeviceVO.getValidPwd() == 1) {
                    intent = new Intent(activity, DeviceAddActivity.class);
                    intent.putExtra("DID", mDeviceVO.getDid());
                    intent.putExtra("isModify", true);
                    activity.startActivity(intent);
                    return;
                }
                if (!Utils.isWifi(activity)) {
                    AdapterUtil.usedFraffic(homeFragment.getActivity(), 0, mDeviceVO);
                } else {
                    // Abnormal ids with no password get a dialog whose btn_ok asks for a new admin
                    // password, unless dtype is "2", which only shows a permission toast. With a
                    // password set, the tip dialog leads on to live view.
                    if (Utils.isAbnormaDevid(mDeviceVO.getDid(), activity)) {
                        String msg;
                        View.OnClickListener onClickLinstener;
                        if (Tools.isEmpty(mDeviceVO.getPassword())) {
                            msg = Utils.getStringForId(R.string.access_pwd_cannot_empty_need_modify);
                            onClickLinstener = new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    dialog.dismiss();
                                    if (v.getId() == R.id.btn_ok) {
                                        if (mDeviceVO.getDtype() != null && "2".equals(mDeviceVO.getDtype())) {
                                            Toast.makeShort(activity, R.string.set_operate_auth);
                                        } else {
                                            AdapterUtil.modifyAdminPassword(homeFragment.getActivity(), mDeviceVO);
                                        }
                                    }
                                }
                            };
                            dialog = Utils.dialog(activity, Utils.getStringForId(R.string.alert_info),
                                    msg, false, onClickLinstener);
                        } else {
                            msg = Utils.getStringForId(R.string.abnormal_device_tip);
                            onClickLinstener = new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    dialog.dismiss();
                                    if (mDeviceVO.supportSleepControl() && mDeviceVO.getSleepColtrolModel().isSleeping()) {
                                        homeFragment.warningDeviceIsSleep(mDeviceVO);
                                    } else {
                                        AdapterUtil.operateIPC(homeFragment.getActivity(), mDeviceVO);
                                    }
                                }
                            };
                            dialog = Utils.dialog(activity, Utils.getStringForId(R.string.alert_info),
                                    msg, true, onClickLinstener);
                        }
                    } else {
                        // Sleeping devices get the fragment's warning instead of live view.
                        if (mDeviceVO.supportSleepControl() && mDeviceVO.getSleepColtrolModel().isSleeping()) {
                            homeFragment.warningDeviceIsSleep(mDeviceVO);
                        } else {
                            AdapterUtil.operateIPC(homeFragment.getActivity(), mDeviceVO);
                        }
                    }
                }
            } else if (id == R.id.iv_device_modify) {
                // Abnormal ids show the tip first and then open the edit screen; normal ids go
                // straight there.
                if (Utils.isAbnormaDevid(mDeviceVO.getDid(), activity)) {
                    String msg = Utils.getStringForId(R.string.abnormal_device_tip);
                    View.OnClickListener onClickLinstener = new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                            Intent intent;
                            intent = new Intent(activity, DeviceAddActivity.class);
                            intent.putExtra("DID", mDeviceVO.getDid());
                            intent.putExtra("isModify", true);
                            activity.startActivity(intent);
                        }
                    };
                    dialog = Utils.dialog(activity, Utils.getStringForId(R.string.alert_info),
                            msg, true, onClickLinstener);
                } else {
                    intent = new Intent(activity, DeviceAddActivity.class);
                    intent.putExtra("DID", mDeviceVO.getDid());
                    intent.putExtra("isModify", true);
                    activity.startActivity(intent);
                }
            } else if (id == R.id.iv_device_eye) {
                // The view's selected state is the current hideImage value; it is flipped, the
                // snapshots are redrawn with the new value, and the value is saved to cache and
                // database so later binds keep it.
                boolean hideImage = v.isSelected();
                v.setSelected(!hideImage);
                String did = mDeviceVO.getDid();
                hideImage(!hideImage, holder, did);
                //本地将隐藏ck保存
                mDeviceVO.setHideImage(!hideImage);
                flist.updateData(mDeviceVO);
                DBManager.updateDevice(activity, mDeviceVO);
            } else if (id == R.id.ll_subscribe) {
                // A missing online state passes; any known state other than 1, a wrong password,
                // or push not enabled stops the toggle with a toast.
                if (!Tools.isEmpty(mDeviceVO.getIsOnline()) && mDeviceVO.getIsOnline() != 1) {
                    Toast.makeShort(activity, activity.getString(R.string.device_offline));
                    return;
                }
                if (!Tools.isEmpty(mDeviceVO.getValidPwd()) && mDeviceVO.getValidPwd() == 1) {
                    Toast.makeShort(activity, activity.getString(R.string.pwd_error));
                    return;
                }
                if (mDeviceVO.getEnable() == null || !mDeviceVO.getEnable()) {
                    Toast.makeShort(activity, activity.getString(R.string.device_unsupport));//不支持推送
                    return;
                }
                // The wanted state is the opposite of the button's selection, e.g. a selected
                // (subscribed) button asks to unsubscribe. Button and model change before the
                // request because subcribe reads the model flag to pick the direction.
                boolean isSubcribe = !v.isSelected();

                v.setSelected(isSubcribe);
                isLoading = true;
                progressDialog = Utils.loading(activity, activity.getString(R.string.loading));
                mDeviceVO.setSubcribe(isSubcribe);
                String token = session.getString("sub_token", "");
                // A false result means a subscribe on a sleeping device, so model and button go
                // back to their earlier state.
                if (!subcribe(mDeviceVO, holder)) {
                    mDeviceVO.setSubcribe(!isSubcribe);
                    v.setSelected(!isSubcribe);
                }
            } else if (id == R.id.tv_top) {
                // Moves the device to the head of the list with a fresh createTime and rewrites
                // the whole list, e.g. [A, B, C] with C tapped becomes [C, A, B].
                flist.delete(mDeviceVO, position);
                List<DeviceVO> tmp = flist.list();
                long current = System.currentTimeMillis();
                mDeviceVO.setCreateTime(current);
                List<DeviceVO> list = new ArrayList<>();
                list.addAll(tmp);
                list.add(0, mDeviceVO);
                flist.updateDataAll(activity, list);
                notifyDataSetChanged();
            } else if (id == R.id.iv_device_set || id == R.id.ll_setting) {
                // 修改
                if (Utils.isAbnormaDevid(mDeviceVO.getDid(), activity)) {//设备错误
                    //需填写修改admin密码
                    String msg;
                    View.OnClickListener onClickLinstener;
                    // Settings follow the same abnormal-id rules as the snapshot click, but end in
                    // AdapterUtil.operateSet instead of live view.
                    if (Tools.isEmpty(mDeviceVO.getPassword())) {
                        msg = Utils.getStringForId(R.string.access_pwd_cannot_empty_need_modify);
                        onClickLinstener = new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dialog.dismiss();
                                if (v.getId() == R.id.btn_ok) {
                                    if (mDeviceVO.getDtype() != null && "2".equals(mDeviceVO.getDtype())) {
                                        Toast.makeShort(activity, R.string.set_operate_auth);
                                    } else {
                                        AdapterUtil.modifyAdminPassword(homeFragment.getActivity(), mDeviceVO);
                                    }
                                }
                            }
                        };

                        dialog = Utils.dialog(activity, Utils.getStringForId(R.string.alert_info),
                                msg, false, onClickLinstener);
                    } else {
                        msg = Utils.getStringForId(R.string.abnormal_device_tip);
                        onClickLinstener = new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dialog.dismiss();
                                if (mDeviceVO.supportSleepControl() && mDeviceVO.getSleepColtrolModel().isSleeping()) {
                                    homeFragment.warningDeviceIsSleep(mDeviceVO);
                                } else {
                                    AdapterUtil.operateSet(homeFragment.getActivity(), mDeviceVO);
                                }
                            }
                        };

                        dialog = Utils.dialog(activity, Utils.getStringForId(R.string.alert_info),
                                msg, true, onClickLinstener);
                    }
                } else {
                    if (mDeviceVO.supportSleepControl() && mDeviceVO.getSleepColtrolModel().isSleeping()) {
                        homeFragment.warningDeviceIsSleep(mDeviceVO);
                    } else {
                        AdapterUtil.operateSet(homeFragment.getActivity(), mDeviceVO);
                    }
                }
            } else if (id == R.id.ll_more_camera) {
                // Same checks as the snapshot click, but mobile data uses traffic mode 1; on Wi-Fi
                // a wifikit data type does nothing and other types open the NVR view.
                if (AdapterUtil.isValidate(activity, mDeviceVO)) {
                    return;
                }
                if (mDeviceVO.getValidPwd() != null && mDeviceVO.getValidPwd() == 1) {
                    intent = new Intent(activity, DeviceAddActivity.class);
                    intent.putExtra("DID", mDeviceVO.getDid());
                    intent.putExtra("isModify", true);
                    activity.startActivity(intent);
                    return;
                }
                if (!Utils.isWifi(activity)) {
                    AdapterUtil.usedFraffic(homeFragment.getActivity(), 1, mDeviceVO);
                } else {
                    if ("wifikit".equals(mDeviceVO.getDataType())) {
                        return;
                    } else {
                        AdapterUtil.operateNVR(homeFragment.getActivity(), mDeviceVO);
                    }
                }

            } else if (id == R.id.ll_playback) {
                //回放
                if (AdapterUtil.isValidate(activity, mDeviceVO)) {
                    return;
                }
                // For playback a wrong password only toasts instead of opening the edit screen;
                // abnormal ids show the tip, and sleeping devices get the warning instead of
                // playback.
                if (!Tools.isEmpty(mDeviceVO.getValidPwd()) && mDeviceVO.getValidPwd() == 1) {
                    Toast.makeShort(activity, activity.getString(R.string.pwd_error));
                    return;
                }
                if (Utils.isAbnormaDevid(mDeviceVO.getDid(), activity)) {
                    String msg = Utils.getStringForId(R.string.abnormal_device_tip);
                    View.OnClickListener onClickLinstener = new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                            if (mDeviceVO.supportSleepControl() && mDeviceVO.getSleepColtrolModel().isSleeping()) {
                                homeFragment.warningDeviceIsSleep(mDeviceVO);
                            } else {
                                AdapterUtil.operateIPCPlayback(homeFragment.getActivity(), mDeviceVO);
                            }
                        }
                    };

                    dialog = Utils.dialog(activity, Utils.getStringForId(R.string.alert_info),
                            msg, true, onClickLinstener);
                } else {
                    if (mDeviceVO.supportSleepControl() && mDeviceVO.getSleepColtrolModel().isSleeping()) {
                        homeFragment.warningDeviceIsSleep(mDeviceVO);
                    } else {
                        AdapterUtil.operateIPCPlayback(homeFragment.getActivity(), mDeviceVO);
                    }
                }
            } else if (id == R.id.ll_images) {
                //图片
                if (!Tools.isEmpty(mDeviceVO.getValidPwd()) && mDeviceVO.getValidPwd() == 1) {
                    // The images branch skips isValidate; a wrong password only toasts, and the
                    // abnormal-id and sleep rules match playback before AdapterUtil.operateImages.
                    Toast.makeShort(activity, activity.getString(R.string.pwd_error));
                    return;
                }
                if (Utils.isAbnormaDevid(mDeviceVO.getDid(), activity)) {
                    String msg = Utils.getStringForId(R.string.abnormal_device_tip);
                    View.OnClickListener onClickLinstener = new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                            if (mDeviceVO.supportSleepControl() && mDeviceVO.getSleepColtrolModel().isSleeping()) {
                                homeFragment.warningDeviceIsSleep(mDeviceVO);
                            } else {
                                AdapterUtil.operateImages(homeFragment.getActivity(), mDeviceVO);
                            }
                        }
                    };

                    dialog = Utils.dialog(activity, Utils.getStringForId(R.string.alert_info),
                            msg, true, onClickLinstener);
                } else {
                    if (mDeviceVO.supportSleepControl() && mDeviceVO.getSleepColtrolModel().isSleeping()) {
                        homeFragment.warningDeviceIsSleep(mDeviceVO);
                    } else {
                        AdapterUtil.operateImages(homeFragment.getActivity(), mDeviceVO);
                    }
                }
            } else if (id == R.id.ll_offon) {
                // 密码错误时进入设备修改页面
                if (mDeviceVO.getValidPwd() != null && mDeviceVO.getValidPwd() == 1) {
                    // The status area acts only when the password is wrong, opening the edit
                    // screen for this did.
                    intent = new Intent(activity, DeviceAddActivity.class);
                    intent.putExtra("DID", mDeviceVO.getDid());
                    intent.putExtra("isModify", true);
                    activity.startActivity(intent);
                }
            } else if (id == R.id.tv_delete) {//确定删除
                // Deletion, with any confirmation, is left to the fragment, which gets both the
                // device and its row position.
                homeFragment.deleteDevice(mDeviceVO, position);
            }
        }
    }

    /**
     * A long press on a snapshot or the more-camera button asks the fragment to delete that
     * device.
     */
    public class DeleteOnLongClickListener implements View.OnLongClickListener {
        DeviceVO mDeviceVO = new DeviceVO();
        int position;

        public DeleteOnLongClickListener(DeviceVO deviceVO, int position) {
            this.mDeviceVO = deviceVO;
            this.position = position;
        }

        @Override
        public boolean onLongClick(View v) {
            homeFragment.deleteDevice(mDeviceVO, position);
            // Returning true consumes the long press, so the click listener on the same view does
            // not also fire.
            return true;
        }


    }

}
