/*
 * Control strip for the live view hosted by DeviceMoreActivity, covering snapshot, recording, the
 * audio toggle and an image-quality popup for the channel selected in the activity.
 * onActivityCreated binds the views first, then reads the device identity from the arguments,
 * registers a receiver for quality and audio result broadcasts, builds the popup and asks for the
 * current quality. All per-channel state is held by the activity (quality, isOpenVideo,
 * openStreamMap, channelCurSelected), and this fragment reads and writes it by channel index. A
 * quality change is written into activity.quality and sent with setDeviceImageQuality, and the
 * RET_SET_DEVICEQUALITY reply refreshes the icon and label only when it concerns the selected
 * channel.
 */
package com.velleno.vstream.fragment.device.more;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Build;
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

import androidx.fragment.app.Fragment;

import com.welteren.core.utils.Toast;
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

public class DeviceOperateMoreFragment extends Fragment implements View.OnClickListener {

    private DeviceMoreActivity activity;

    private String DID;
    /**
     * Quality codes stored in activity.quality, sent to the device as strings and used as popup
     * item tags. The display code shows any value other than 1 or 6 as LD.
     */
    private final static int QUALITY_SD = 1;
    private final static int QUALITY_HD = 6;
    private final static int QUALITY_LD = 5;
    /**
     * Set when the receiver is registered, so that onDestroy unregisters it at most once.
     */
    private boolean isRegFilter = false;

    public LinearLayout ll_channel_cut, ll_cloud;
    private TextView tv_cloud, tv_talk;

    private ImageView iv_cut_photo, iv_album_video, iv_image_quality, iv_cloud, iv_talk, iv_audio;
    private TextView tv_image_quality, tv_opt_current_channel;
    public PopupMenuOperate popupMenuOperate;
    private String strName, strUsername, strPassword;
    ProgressDialog loading;

    /**
     * On what == 1 this opens DeviceInfoActivity with the same device extras plus isFromTime and
     * then finishes the host activity. Any message first dismisses the loading dialog, if one
     * exists.
     */
    Handler mhandler = new Handler() {
        public void handleMessage(Message msg) {
            if (loading != null) {
                loading.dismiss();
            }
            if (msg.what == 1) {
                Intent settings = new Intent(getActivity(), DeviceInfoActivity.class);
                settings.putExtra("DID", DID);
                settings.putExtra("name", strName);
                settings.putExtra("username", strUsername);
                settings.putExtra("password", strPassword);
                settings.putExtra("isFromTime", true);
                startActivity(settings);
                activity.finish();
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_device_operate_more, container, false);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The host must be a DeviceMoreActivity or this cast throws. Views are bound before
        // setUpView so that results answering its quality request find them ready.
        activity = (DeviceMoreActivity) getActivity();
        initView();
        setUpView();
    }


    /**
     * The null check covers calls made by the activity before initView has run.
     */
    public void setCurrentChannel(String channelName) {
        if (tv_opt_current_channel != null) {
            tv_opt_current_channel.setText(channelName);
        }
    }

    /**
     * getView() is only non-null after onCreateView. Only the five image buttons get this fragment
     * as their click listener; the cloud views are bound but not wired here.
     */
    protected void initView() {
        ll_channel_cut = (LinearLayout) getView().findViewById(R.id.ll_channel_cut);
        tv_opt_current_channel = (TextView) getView().findViewById(R.id.tv_opt_current_channel);

        iv_cut_photo = (ImageView) getView().findViewById(R.id.iv_cut_photo);
        iv_album_video = (ImageView) getView().findViewById(R.id.iv_album_video);
        iv_image_quality = (ImageView) getView().findViewById(R.id.iv_full_quality);
        iv_audio = (ImageView) getView().findViewById(R.id.iv_audio);
        tv_image_quality = (TextView) getView().findViewById(R.id.tv_quality);

        ll_cloud = (LinearLayout) getView().findViewById(R.id.ll_cloud);
        iv_cloud = (ImageView) getView().findViewById(R.id.iv_cloud);
        tv_cloud = (TextView) getView().findViewById(R.id.tv_cloud);

        iv_talk = (ImageView) getView().findViewById(R.id.iv_talk);
        tv_talk = (TextView) getView().findViewById(R.id.tv_talk);

        iv_image_quality.setOnClickListener(this);
        iv_cut_photo.setOnClickListener(this);
        iv_album_video.setOnClickListener(this);
        iv_audio.setOnClickListener(this);
        iv_talk.setOnClickListener(this);
    }

    private void setUpView() {
        regFilter();
        // getArguments() must be set with these keys. Reading it with none attached throws.
        DID = getArguments().getString("DID");
        strName = getArguments().getString("name");
        strUsername = getArguments().getString("username");
        strPassword = getArguments().getString("password");
        initQualityDefault();

    }

    /**
     * Starts at 0, so the first record press always passes the five-second throttle below.
     */
    private long timeLastOperate;

    @Override
    public void onClick(View v) {
        // Debounces repeated taps before any stream check.
        if (Utils.isFastDoubleClick()) {
            return;
        }

        final int btnId = v.getId();

        // Every action needs the selected channel's entry in openStreamMap to be true; otherwise
        // only the no_video toast is shown.
        if (activity.openStreamMap != null && activity.openStreamMap.size() > 0 && activity.openStreamMap.get(activity.channelCurSelected)) {
            if (btnId == R.id.iv_full_quality) {
                // Quality cannot change while the selected channel is recording, so the popup is
                // not even shown.
                if (activity.isOpenVideo[activity.channelCurSelected]) {
                    Toast.makeShort(activity, getString(R.string.videoing_no_quality));
                    return;
                }
                // Anchors the popup at the quality icon with a 10,10 offset.
                popupMenuOperate.showLocation(iv_image_quality, 10, 10);

            } else if (btnId == R.id.iv_monitor || btnId == R.id.iv_audio) {

                audioOperate();

            } else if (btnId == R.id.iv_cut_photo) {
                activity.cutPhoto();

            } else if (btnId == R.id.iv_album_video) {
                if (!activity.isOpenVideo[activity.channelCurSelected]) {
                    // Starting a recording is throttled to once per 5000 ms, while stopping is
                    // not. Example: a start at t=1000 goes through, a stop at t=3000 goes through,
                    // and a start at t=4000 is ignored because 4000 - 1000 < 5000.
                    if (System.currentTimeMillis() - timeLastOperate >= 5000) {
                        timeLastOperate = System.currentTimeMillis();
                        activity.startVideoImage();
                    }
                } else {
                    activity.stopVideoImage();
                }

            }
        } else {
            Toast.makeShort(getActivity(), R.string.no_video);
        }
    }

    /**
     * Holds the next action rather than the current state: true means the next press opens audio.
     * It flips before any result arrives, so after a failed open the next press still sends a
     * close.
     */
    private boolean isOpenAudio = true;

    //音频操作
    private void audioOperate() {

        if (isOpenAudio) {
            isOpenAudio = false;
            DevicesManage.getInstance().openAudioStream(DID, String.valueOf(activity.channelCurSelected));
        } else {
            isOpenAudio = true;
            DevicesManage.getInstance().closeAudioStream(DID, String.valueOf(activity.channelCurSelected));

        }
    }

    /**
     * The optional argument picks a channel other than the selected one. The value sent is
     * whatever activity.quality already holds for that channel, so callers write the array first.
     * Example: setImageQuality(2) with quality[2] = 1 sends "1" for channel 2.
     */
    private void setImageQuality(int... params) {
        int channelSelected = activity.channelCurSelected;
        if (params.length > 0) {
            channelSelected = params[0];
        }
        if (activity.isOpenVideo[channelSelected]) {
            Toast.makeShort(activity, getString(R.string.videoing_no_quality));
            return;
        }

        String strQuality = String.valueOf(activity.quality[channelSelected]);
        // Shows the activity's progress indicator before the request. Its reply arrives as
        // RET_SET_DEVICEQUALITY.
        activity.currentProgressShow();
        DevicesManage.getInstance().setDeviceImageQuality(DID, channelSelected, strQuality);
    }


    /**
     * On API 33 and later the receiver is registered as not exported. Older versions guard it with
     * a package-scoped permission string instead.
     */
    public void regFilter() {
        isRegFilter = true;
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.welteren.gcd10000.RET_GET_DEVICEQUALITY");
        intentFilter.addAction("com.welteren.gcd10000.RET_SET_DEVICEQUALITY");
        intentFilter.addAction("com.welteren.gcd10000.RET_AUDIOSTART");
        intentFilter.addAction("com.welteren.gcd10000.RET_AUDIOSTOP");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            getActivity().registerReceiver(receiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            getActivity().registerReceiver(receiver, intentFilter,
                    getActivity().getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
        }
    }

    /**
     * Dispatches by action to the four result handlers; any other action is ignored.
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
     * Only the exact string "ok" counts as success. A null or any other result shows the failure
     * toast.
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
     * Stores the reported quality for the channel selected when the broadcast arrives, not for a
     * channel named in the intent. A non-ok result, an empty value or a non-numeric value leaves
     * everything unchanged.
     */
    private void getImageQualityResult(Intent intent) {
        String result = intent.getStringExtra("result");
        if ("ok".equals(result)) {
            String strQuality = intent.getStringExtra("quality");
            if (Tools.isEmpty(strQuality)) {
                return;
            }
            final int quality;
            try {
                quality = Integer.parseInt(strQuality);
            } catch (NumberFormatException e) {
                return;
            }
            activity.quality[activity.channelCurSelected] = quality;
            Integer drawId = 0;
            String showName = "";
            if (!Tools.isEmpty(quality) && quality == QUALITY_SD) {
                showName = getString(R.string.quality_sd);
                drawId = R.drawable.sd_gray;
            } else if (!Tools.isEmpty(quality) && quality == QUALITY_HD) {
                showName = getString(R.string.quality_hd);
                drawId = R.drawable.hd_gray;
            } else {
                showName = getString(R.string.quality_ld);
                drawId = R.drawable.ld_gray;
            }
            iv_image_quality.setImageDrawable(getResources().getDrawable(drawId));
            tv_image_quality.setText(showName);
            activity.updateVideoModeText();
            // Rebuilds the popup items so the check mark follows the reported value.
            popupMenuOperate.updateData(initPopupMenu());
        }
    }

    /**
     * Redraws the icon, label and popup from the stored value of the selected channel without
     * asking the device.
     */
    public void updateQuality() {
        final int quality = activity.quality[activity.channelCurSelected];
        Integer drawId = 0;
        String showName = "";
        if (!Tools.isEmpty(quality) && quality == QUALITY_SD) {
            showName = getString(R.string.quality_sd);
            drawId = R.drawable.sd_gray;
        } else if (!Tools.isEmpty(quality) && quality == QUALITY_HD) {
            showName = getString(R.string.quality_hd);
            drawId = R.drawable.hd_gray;
        } else {
            showName = getString(R.string.quality_ld);
            drawId = R.drawable.ld_gray;
        }
        iv_image_quality.setImageDrawable(getResources().getDrawable(drawId));
        tv_image_quality.setText(showName);
        activity.updateVideoModeText();
        popupMenuOperate.updateData(initPopupMenu());
    }

    /**
     * Defaults to the LD name and icon, so values other than SD or HD display as LD.
     */
    private void setImageQualityResult(Intent intent) {
        String showName = getString(R.string.quality_ld);
        Drawable drawId = getResources().getDrawable(R.drawable.ld_gray);
        String result = intent.getStringExtra("result");
        if ("ok".equals(result)) {
            String channelStr = intent.getStringExtra("channel");
            final int channel;
            try {
                // The channel comes from the reply. A malformed value or one outside the quality
                // array ends here with no toast.
                channel = Integer.parseInt(channelStr);
            } catch (NumberFormatException e) {
                return;
            }
            if (channel < 0 || channel >= activity.quality.length) {
                return;
            }
            // Reads the value stored before the request was sent, because the reply carries no
            // quality of its own.
            final int quality = activity.quality[channel];
            if (!Tools.isEmpty(quality) && quality == QUALITY_SD) {
                showName = getString(R.string.quality_sd);
                drawId = getResources().getDrawable(R.drawable.sd_gray);
            } else if (!Tools.isEmpty(quality) && quality == QUALITY_HD) {
                showName = getString(R.string.quality_hd);
                drawId = getResources().getDrawable(R.drawable.hd_gray);
            }
            // The views belong to the selected channel, so replies for other channels, such as HD
            // demotions, only show the toast.
            if (channel == activity.channelCurSelected) {
                iv_image_quality.setImageDrawable(drawId);
                tv_image_quality.setText(showName);
                activity.updateVideoModeText();
                popupMenuOperate.updateData(initPopupMenu());
            }
            Toast.makeShort(getActivity(), getString(R.string.imagequality_success, showName));
        } else {
            // On failure the name comes from the selected channel's stored value, which still
            // holds the rejected request. getQualityInfo then asks the device again so
            // getImageQualityResult can overwrite it.
            final int quality = activity.quality[activity.channelCurSelected];
            if (quality == QUALITY_SD) {
                showName = getString(R.string.quality_sd);
            } else if (quality == QUALITY_HD) {
                showName = getString(R.string.quality_hd);
            }
            Toast.makeShort(getActivity(), getString(R.string.imagequality_fail, showName));
            getQualityInfo();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (isRegFilter) {
            isRegFilter = false;
            // Unregisters on the activity because regFilter registered the receiver there.
            activity.unregisterReceiver(receiver);
        }
    }

    /**
     * Always returns HD, SD and LD in that order, and marks with type 1 the item matching the
     * selected channel's quality. Example: quality 5 gives types 0, 0, 1; an unknown value marks
     * none.
     */
    public List<PopupMenuVO> initPopupMenu() {
        int type1 = 0;
        int type2 = 0;
        int type3 = 0;

        if (activity.quality[activity.channelCurSelected] == QUALITY_HD) {
            type2 = 1;
        } else if (activity.quality[activity.channelCurSelected] == QUALITY_SD) {
            type1 = 1;
        } else if (activity.quality[activity.channelCurSelected] == QUALITY_LD) {
            type3 = 1;
        }
        List<PopupMenuVO> popupMenuVOList = new ArrayList<>();
        popupMenuVOList.add(new PopupMenuVO(QUALITY_HD, getString(R.string.quality_hd), null, type2));
        popupMenuVOList.add(new PopupMenuVO(QUALITY_SD, getString(R.string.quality_sd), null, type1));
        popupMenuVOList.add(new PopupMenuVO(QUALITY_LD, getString(R.string.quality_ld), null, type3));

        return popupMenuVOList;
    }


    private void initQualityDefault() {
        List<PopupMenuVO> popupMenuVOList = initPopupMenu();
        //菜单
        popupMenuOperate = new PopupMenuOperate(getActivity(), popupMenuVOList, Gravity.BOTTOM, new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                if (Utils.isFastDoubleClick()) {
                    return;
                }

                PopupMenuVO item = popupMenuVOList.get(position);
                List<PopupMenuVO> data = new ArrayList<>();
                for (PopupMenuVO vo : popupMenuVOList) {
                    vo.setType(0);
                    data.add(vo);
                }

                item.setType(1);
                data.set(position, item);

                switch (item.getTag()) {
                    case QUALITY_SD:
                        activity.quality[activity.channelCurSelected] = QUALITY_SD;
                        break;
                    case QUALITY_HD:
                        activity.quality[activity.channelCurSelected] = QUALITY_HD;

                        // other HD channels from the first one up to the end of the current group of four
                        int ak = activity.channelCurSelected / 4;
                        int countLine = 0;
                        int countLine4 = (ak + 1) * 4;
                        for (int c4 = countLine; c4 < countLine4; c4++) {
                            if (c4 != activity.channelCurSelected) {
                                if (activity.quality[c4] == QUALITY_HD) {
                                    activity.quality[c4] = QUALITY_SD;//高-》必须全部分辨率低
                                    setImageQuality(c4);
                                }
                            }
                        }
                        break;
                    case QUALITY_LD:
                        activity.quality[activity.channelCurSelected] = QUALITY_LD;
                        break;
                }

                // Sends the selected channel's new value after any demotions. While that channel
                // is recording, it only toasts and sends nothing, but the array keeps the new
                // value.
                setImageQuality();

                popupMenuOperate.hideLocation();
                //可以打开后更新
                popupMenuOperate.updateData(data);
            }
        });

        // Runs only after popupMenuOperate exists, because getImageQualityResult updates the
        // popup.
        getQualityInfo();
    }

    /**
     * Asks for the selected channel only. The answer is handled by getImageQualityResult.
     */
    public void getQualityInfo() {
        DevicesManage.getInstance().getDeviceImageQuality(DID, String.valueOf(activity.channelCurSelected));
    }


}
