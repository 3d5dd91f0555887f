/*
 * Builds the extra-controls panel for a device's video view inside DeviceMoreActivity: picture
 * quality, audio listening, snapshots, local recording and a jump to remote playback. The host
 * activity owns the shared state (per-channel quality and recording arrays, the open-stream map
 * and the selected channel), and this fragment reads and writes it directly. Requests go out
 * through DevicesManage, and their results come back as broadcasts. The receiver routes them to
 * handlers that update the quality icon, label and popup menu, or show a toast. Setup order
 * matters: views are bound, the receiver is registered, arguments are read, then the quality popup
 * is built and the current quality is requested.
 */
package com.velleno.vstream.fragment.device.more;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.welteren.core.utils.Toast;
import com.welteren.gcd10000.core.device.custom.Monitor;
import com.welteren.gcd10000.core.global.DevicesManage;
import com.lingdian.common.tools.util.Tools;
import com.velleno.vstream.R;
import com.velleno.vstream.activity.DeviceInfoActivity;
import com.velleno.vstream.activity.DeviceMoreActivity;
import com.velleno.vstream.entity.PopupMenuVO;
import com.velleno.vstream.utils.Utils;
import com.velleno.vstream.widget.PopupMenuOperate;

import java.util.ArrayList;
import java.util.List;

public class DeviceOperateMoreFragment_bak extends Fragment implements View.OnClickListener {

    private final static int QUALITY_LD = 5;//标清
    private final static int QUALITY_HD = 6;//高清
    private final static int QUALITY_SD = 1;//流畅
    private DeviceMoreActivity activity;
    private ImageView iv_cut_photo, iv_album_video, iv_image_quality;
    private String DID, strName, strUsername, strPassword;
    private TextView tv_image_quality;
    private boolean isRegFilter = false;
    /**
     * Shared by recording and remote playback. Recording may start only when five seconds have
     * passed since this time.
     */
    private long timeLastOperate;//上一次操作的时间
    ProgressDialog loading;
    private LinearLayout ll_remote_playback;
    public PopupMenuOperate popupMenuOperate;//初始化画质选择Popup
    /**
     * Receives message 1 from the remote-playback worker thread once streams are torn down. It
     * dismisses the loading dialog, opens DeviceInfoActivity with the same DID and login extras
     * plus isFromTime, then finishes the host activity.
     */
    Handler mhandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (loading != null) {
                loading.dismiss();
            }
            if (msg.what == 1) {
                Intent intent = new Intent(getActivity(), DeviceInfoActivity.class);
                intent.putExtra("DID", DID);
                intent.putExtra("name", strName);
                intent.putExtra("username", strUsername);
                intent.putExtra("password", strPassword);
                intent.putExtra("isFromTime", true);
                startActivity(intent);
                activity.finish();
            }
        }
    };

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_device_operate_more, container, false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The host must be a DeviceMoreActivity or this cast throws. It is assigned before
        // initView and setUpView because both use it.
        activity = (DeviceMoreActivity) getActivity();
        initView();
        setUpView();
    }

    protected void initView() {
        iv_cut_photo = (ImageView) getView().findViewById(R.id.iv_cut_photo);
        iv_album_video = (ImageView) getView().findViewById(R.id.iv_album_video);
        iv_image_quality = (ImageView) getView().findViewById(R.id.iv_full_quality);
        tv_image_quality = getView().findViewById(R.id.tv_image_quality);
        ll_remote_playback = (LinearLayout) getView().findViewById(R.id.ll_remote_playback);
        iv_image_quality.setOnClickListener(this);
        iv_cut_photo.setOnClickListener(this);
        iv_album_video.setOnClickListener(this);
        ll_remote_playback.setOnClickListener(this);
    }

    private void setUpView() {
        regFilter();
        // Arguments are read after the receiver is registered. initQualityDefault needs DID filled
        // in, because its getQualityInfo call sends it to the device.
        DID = getArguments().getString("DID");
        strName = getArguments().getString("name");
        strUsername = getArguments().getString("username");
        strPassword = getArguments().getString("password");
        initQualityDefault();
    }

    @Override
    public void onClick(View v) {
        // Every action is refused while the selected channel has no open stream in the host's map,
        // so quality, snapshot, recording and playback all need live video first.
        if (com.velleno.vstream.utils.Utils.isFastDoubleClick()) return;
        if (activity.openStreamMap == null || activity.openStreamMap.size() <= 0 || !activity.openStreamMap.get(activity.channelCurSelected)) {
            Toast.makeShort(getActivity(), R.string.no_video);
            return;
        }
        switch (v.getId()) {
            case R.id.iv_full_quality://画质
                // Quality cannot change while the selected channel is recording. setImageQuality
                // checks the same rule again for each channel it touches.
                if (activity.isOpenVideo[activity.channelCurSelected]) {
                    Toast.makeShort(activity, getString(R.string.videoing_no_quality));
                    return;
                }
                popupMenuOperate.showLocation(iv_image_quality);//画质选择弹出框
                break;
            case R.id.iv_monitor://监听
                audioOperate();
                break;
            case R.id.iv_cut_photo://截图
                activity.cutPhoto();
                break;
            case R.id.iv_album_video://录像
                // Starting is throttled: a second start within 5000 ms of the last one is ignored
                // silently. Stopping is not throttled.
                if (!activity.isOpenVideo[activity.channelCurSelected]) {//未在录像
                    if (System.currentTimeMillis() - timeLastOperate >= 5000) {
                        timeLastOperate = System.currentTimeMillis();
                        activity.startVideoImage();
                    }
                } else {
                    activity.stopVideoImage();
                }
                break;
            case R.id.ll_remote_playback://远程回放
                // The teardown runs on a worker thread so the UI stays responsive, and it reports
                // back only through mhandler.
                loading = Utils.loading(getActivity(), getString(R.string.loading_wait));
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        activity.closeAllStream();
                        boolean isSuccess = true;
                        // After all streams are asked to close, this loop checks the open-stream
                        // map only when five seconds have passed since timeLastOperate. If a
                        // stream is still open, it sleeps one second and loops. Otherwise, or on
                        // any exception, control leaves the loop.
                        do {
                            try {
                                if (isSuccess) {
                                    if (System.currentTimeMillis() - timeLastOperate >= 5000) {
                                        timeLastOperate = System.currentTimeMillis();
                                        boolean isClose = true;
                                        for (Boolean b : activity.openStreamMap.values()) {
                                            if (b) {
                                                isClose = false;
                                            }

                                        }
                                        if (isClose) {
                                            break;
                                        }
                                        Thread.sleep(1000);
                                        continue;
                                    }
                                } else
                                    break;
                            } catch (Exception ex) {
                                isSuccess = false;
                                continue;
                            }
                            break;
                        } while (true);
                        // Each channel's Monitor is detached from the device's audio/video
                        // listener and cleared, indexed 0 to channelTotal - 1.
                        for (int ii = 0; ii < activity.channelTotal; ++ii) {
                            Monitor monitor = activity.monitors.get(ii);
                            DevicesManage.getInstance().unregAVListener(DID, ii, monitor);
                            monitor.clearDraw();
                        }
                        // The host's own receiver is unregistered at most once, guarded by its
                        // flag.
                        if (activity.isRegFilter) {
                            activity.isRegFilter = false;
                            activity.unregisterReceiver(activity.receiver);
                        }
                        mhandler.sendEmptyMessage(1);
                    }
                }).start();
                break;
        }
    }

    /**
     * True means the next press opens audio. The flag flips before the request is sent, and the
     * real outcome arrives later as an RET_AUDIOSTART or RET_AUDIOSTOP broadcast.
     */
    private boolean isOpenAudio = true;

    private void audioOperate() {
        if (isOpenAudio) {
            isOpenAudio = false;
            // Audio is opened on channel "0" whatever channel is selected.
            DevicesManage.getInstance().openAudioStream(DID, "0");
        } else {
            isOpenAudio = true;
            DevicesManage.getInstance().closeAudioStream(DID, "0");
        }

    }

    /**
     * The optional argument picks a channel, otherwise the selected one. The caller must first
     * write the wanted value into activity.quality, because that stored value is what gets sent.
     * For example, quality[2] = 6 sends "6" for channel 2.
     */
    private void setImageQuality(int... chooseChannel) {
        int selectChannel = activity.channelCurSelected;
        int quality;
        if (chooseChannel.length > 0) {
            selectChannel = chooseChannel[0];
        }
        if (activity.isOpenVideo[selectChannel]) {
            Toast.makeShort(activity, getString(R.string.videoing_no_quality));
            return;
        }
        quality = activity.quality[selectChannel];
        String q = String.valueOf(quality);
        // A progress indicator is shown through the host before the request. The reply arrives as
        // an RET_SET_DEVICEQUALITY broadcast.
        activity.currentProgressShow();
        DevicesManage.getInstance().setDeviceImageQuality(DID, selectChannel, q);
    }

    /**
     * Subscribes to the four result actions that DevicesManage reports back. The flag lets
     * onDestroy unregister exactly once.
     */
    public void regFilter() {//注册广播
        isRegFilter = true;
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.welteren.gcd10000.RET_GET_DEVICEQUALITY");//获得图像质量结果广播
        filter.addAction("com.welteren.gcd10000.RET_SET_DEVICEQUALITY");// 设置图像质量结果广播
        filter.addAction("com.welteren.gcd10000.RET_AUDIOSTART");
        filter.addAction("com.welteren.gcd10000.RET_AUDIOSTOP");

        // Broadcasts from other apps are kept out: from Android 13 by the not-exported flag, and
        // before it, where that flag is ignored, by a signature permission that only this app holds.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            getActivity().registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            getActivity().registerReceiver(receiver, filter,
                    getActivity().getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
        }
    }

    /**
     * Dispatches on the action string. Actions outside the four registered ones are ignored.
     */
    BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.welteren.gcd10000.RET_GET_DEVICEQUALITY".equals(action)) {
                getImageQualityResult(intent);
            } else if ("com.welteren.gcd10000.RET_SET_DEVICEQUALITY".equals(action)) {
                setImageQualityResult(intent);
            } else if ("com.welteren.gcd10000.RET_AUDIOSTART".equals(action)) {
                openAudioResult(intent);
            } else if ("com.welteren.gcd10000.RET_AUDIOSTOP".equals(action)) {
                closeAudioResult(intent);
            }
        }
    };

    /**
     * Only a result extra equal to "ok" counts as success. A missing or different value shows the
     * failure toast.
     */
    private void openAudioResult(Intent intent) {
        String result = intent.getStringExtra("result");
        if ("ok".equals(result)) {
            Toast.makeShort(getActivity(), getString(R.string.open_audio_success));
        } else {
            Toast.makeShort(getActivity(), getString(R.string.open_audio_fail));
        }

    }

    private void closeAudioResult(Intent intent) {
        String result = intent.getStringExtra("result");
        if ("ok".equals(result)) {
            Toast.makeShort(getActivity(), getString(R.string.close_audio_success));
        } else {
            Toast.makeShort(getActivity(), getString(R.string.close_audio_fail));
        }
    }

    /**
     * The reported quality is stored for the currently selected channel, not for a channel named
     * in the intent. Empty or non-numeric values leave state untouched.
     */
    private void getImageQualityResult(Intent intent) {
        String result = intent.getStringExtra("result");
        if ("ok".equals(result)) {
            String quality = intent.getStringExtra("quality");

            if (!Tools.isEmpty(quality)) {
                int qualityValue;
                try {
                    qualityValue = Integer.parseInt(quality);
                } catch (NumberFormatException e) {
                    return;
                }
                activity.quality[activity.channelCurSelected] = qualityValue;
                int res = 0;
                String q = "";
                // Values other than 1 or 6 are displayed as the LD icon and label, including
                // unknown values. The stored number is kept as received.
                if (!Tools.isEmpty(qualityValue) && qualityValue == QUALITY_SD) {
                    res = R.drawable.sd_gray;
                    q = getString(R.string.quality_sd);
                } else if (!Tools.isEmpty(qualityValue) && qualityValue == QUALITY_HD) {
                    res = R.drawable.hd_gray;
                    q = getString(R.string.quality_hd);
                } else {
                    res = R.drawable.ld_gray;
                    q = getString(R.string.quality_ld);
                }
                // Icon, label, the host's mode text and the popup's check mark are refreshed
                // together so they stay consistent.
                iv_image_quality.setImageDrawable(getResources().getDrawable(res));
                tv_image_quality.setText(q);

                activity.updateVideoModeText();
                popupMenuOperate.updateData(initPopupMenu());
            }


        }
    }

    /**
     * Repaints the quality views from the stored value for the selected channel without asking the
     * device. The same mapping applies: 1 is SD, 6 is HD, anything else shows as LD.
     */
    public void updateQuality() {
        int quality = activity.quality[activity.channelCurSelected];
        String q = "";
        int resId;
        if (!Tools.isEmpty(quality) && quality == QUALITY_SD) {
            q = getString(R.string.quality_sd);
            resId = R.drawable.sd_gray;
        } else if (!Tools.isEmpty(quality) && quality == QUALITY_HD) {
            resId = R.drawable.hd_gray;
            q = getString(R.string.quality_hd);
        } else {
            resId = R.drawable.ld_gray;
            q = getString(R.string.quality_ld);
        }
        iv_image_quality.setImageDrawable(getResources().getDrawable(resId));
        tv_image_quality.setText(q);

        activity.updateVideoModeText();
        popupMenuOperate.updateData(initPopupMenu());
    }

    private void setImageQualityResult(Intent intent) {
        String result = intent.getStringExtra("result");
        // The label and icon default to LD, so a stored value other than SD or HD is reported as
        // LD in the toast.
        String hd = getString(R.string.quality_ld);
        Drawable drawable = getResources().getDrawable(R.drawable.ld_gray);
        if ("ok".equals(result)) {
            // The reply names its channel. An absent, non-numeric or out-of-range value drops the
            // reply before any index is used.
            int channel = parseChannel(intent.getStringExtra("channel"), activity.quality.length);
            if (channel < 0) {
                return;
            }
            // A reply for another channel (one downgraded for HD) leaves the selection and the view.
            int quality = activity.quality[channel];
            if (!Tools.isEmpty(quality) && quality == QUALITY_SD) {
                drawable = getResources().getDrawable(R.drawable.sd_gray);
                hd = getString(R.string.quality_sd);
            } else if (!Tools.isEmpty(quality) && quality == QUALITY_HD) {
                drawable = getResources().getDrawable(R.drawable.hd_gray);
                hd = getString(R.string.quality_hd);
            }
            if (channel == activity.channelCurSelected) {
                iv_image_quality.setImageDrawable(drawable);
                tv_image_quality.setText(hd);

                activity.updateVideoModeText();
                popupMenuOperate.updateData(initPopupMenu());
            }
            // The success toast shows for any valid channel, including background channels
            // downgraded while another took HD.
            Toast.makeShort(getActivity(), getString(R.string.imagequality_success, hd));
        } else {
            // On failure, the toast names the selected channel's stored quality. The device is
            // then queried again so the stored value can be corrected from its answer.
            int quality = activity.quality[activity.channelCurSelected];
            if (quality == QUALITY_SD) {
                hd = getString(R.string.quality_sd);
            } else if (quality == QUALITY_HD) {
                hd = getString(R.string.quality_hd);
            }
            Toast.makeShort(getActivity(), getString(R.string.imagequality_fail, hd));
            getQualityInfo();
        }
    }

    /**
     * Returns the channel, or -1 if it is null, unparsable or outside 0..length-1. For example,
     * "3" with length 4 gives 3, while "4" or "-1" gives -1.
     */
    private static int parseChannel(String value, int length) {
        if (value == null) {
            return -1;
        }
        try {
            int channel = Integer.parseInt(value);
            return (channel >= 0 && channel < length) ? channel : -1;
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The receiver was registered on getActivity() and is unregistered on the same activity.
        if (isRegFilter) {
            isRegFilter = false;
            activity.unregisterReceiver(receiver);
        }
    }

    /**
     * Always returns three entries in the fixed order HD, SD, LD. The entry matching the selected
     * channel's stored quality gets type 1 (checked); any other stored value leaves all three at
     * 0.
     */
    public List<PopupMenuVO> initPopupMenu() {
        int qualityHd = 0;
        int qualitySD = 0;
        int qualityLD = 0;
        if (activity.quality[activity.channelCurSelected] == QUALITY_HD) {//高清
            qualityHd = 1;
            qualitySD = 0;
            qualityLD = 0;
        } else if (activity.quality[activity.channelCurSelected] == QUALITY_SD) {//流畅
            qualityHd = 0;
            qualitySD = 1;
            qualityLD = 0;
        } else if (activity.quality[activity.channelCurSelected] == QUALITY_LD) {//标清
            qualityHd = 0;
            qualitySD = 0;
            qualityLD = 1;
        }
        List<PopupMenuVO> stringList = new ArrayList<>();
        stringList.add(new PopupMenuVO(QUALITY_HD, getString(R.string.quality_hd), null, qualityHd));
        stringList.add(new PopupMenuVO(QUALITY_SD, getString(R.string.quality_sd), null, qualitySD));
        stringList.add(new PopupMenuVO(QUALITY_LD, getString(R.string.quality_ld), null, qualityLD));
        return stringList;
    }

    //初始化画质
    private void initQualityDefault() {
        // position indexes this original list. Later updateData lists keep the same HD, SD, LD
        // order, so the tag read matches the tapped row.
        final List<PopupMenuVO> menuList = initPopupMenu();
        popupMenuOperate = new PopupMenuOperate(getActivity(), menuList, Gravity.BOTTOM, new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (Utils.isFastDoubleClick()) {
                    return;
                }
                //勾选
                PopupMenuVO menuVO = menuList.get(position);
                List<PopupMenuVO> newMenuList = new ArrayList<>();
                for (PopupMenuVO menuVO1 : menuList) {
                    menuVO1.setType(0);
                    newMenuList.add(menuVO1);
                }
                menuVO.setType(1);//设置游标为选中
                newMenuList.set(position, menuVO);

                int quality = menuVO.getTag();
                switch (quality) {
                    case QUALITY_HD://高清
                        // HD is exclusive within the block of channels up to the selected one's
                        // group of four. For example, channel 5 gives num 1 and scans channels 0
                        // to 7. Any other channel there set to HD is stored as SD and sent to the
                        // device before the selected channel takes HD.
                        int num = activity.channelCurSelected / 4;
                        for (int ii = 0; ii < 4 + 4 * num; ++ii) {

                            if (ii != activity.channelCurSelected && activity.quality[ii] == QUALITY_HD) {//高清
                                activity.quality[ii] = QUALITY_SD;
                                setImageQuality(ii);
                            }
                        }
                        activity.quality[activity.channelCurSelected] = QUALITY_HD;
                        break;
                    case QUALITY_LD:
                        activity.quality[activity.channelCurSelected] = QUALITY_LD;
                        break;
                    case QUALITY_SD:
                        activity.quality[activity.channelCurSelected] = QUALITY_SD;
                        break;
                }
                // Sends the newly stored value for the selected channel. It is refused if that
                // channel is recording, even though the array was already updated.
                setImageQuality();

                // The popup is hidden before its data is replaced, so the check mark is shown
                // fresh the next time it opens.
                popupMenuOperate.hideLocation();//隐藏popup,由于在popup里更新需要重新更新数据
                popupMenuOperate.updateData(newMenuList);//更新data(游标)

            }
        });

        getQualityInfo();
    }

    /**
     * Asks the device for the selected channel's quality. The answer returns as an
     * RET_GET_DEVICEQUALITY broadcast handled by getImageQualityResult.
     */
    public void getQualityInfo() {
        DevicesManage.getInstance().getDeviceImageQuality(DID, String.valueOf(activity.channelCurSelected));
    }
}
