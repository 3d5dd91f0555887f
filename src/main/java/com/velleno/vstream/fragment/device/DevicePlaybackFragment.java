/*
 * Runs the playback toolbar of a device screen. It binds the toolbar views, reads the device id
 * from the arguments and forwards clicks to the hosting DeviceInfoActivity, whose public fields
 * for stream, recording, audio, talk and quality state it reads and writes directly.
 * onActivityCreated must run first: it sets activity and, through setUpView, registers the
 * broadcast receiver and builds the quality popup that later clicks use. Device commands go
 * through the DevicesManage singleton, and their replies come back as broadcasts handled by
 * receiver. onDestroy undoes the registration and closes the audio stream when audio was opened.
 */
package com.velleno.vstream.fragment.device;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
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
import com.welteren.gcd10000.core.widget.device.GestureDetector;
import com.velleno.vstream.R;
import com.velleno.vstream.activity.DeviceInfoActivity;
import com.velleno.vstream.activity.DownloadActivity;
import com.velleno.vstream.entity.DeviceVO;
import com.velleno.vstream.entity.PopupMenuVO;
import com.velleno.vstream.global.FList;
import com.velleno.vstream.utils.Utils;
import com.velleno.vstream.widget.PopupMenuOperate;
import com.velleno.vstream.widget.SelectCalendarDialog;

import java.util.ArrayList;
import java.util.List;

public class DevicePlaybackFragment extends Fragment implements View.OnClickListener {

    // 回放，视频质量
    private final static int QUALITY_SD = 1; // SD标清
    /**
     * These codes serve as the popup item tags and as the value stored in activity.quality, which
     * setImageQuality then sends to the device.
     */
    private final static int QUALITY_LD = 5; // LD流畅
    private final static int QUALITY_HD = 6; // HD高清

    /**
     * Created in initQualityDefault during setUpView, so it is null until onActivityCreated has
     * run.
     */
    public PopupMenuOperate popupMenuOperate;
    LinearLayout ll_playback_date, ll_record, ll_capture, ll_download, ll_audio, ll_play_stop;
    ImageView iv_audio, iv_cut_photo, iv_record, iv_download;
    TextView tv_audio, tv_download;

    protected GestureDetector mGestureDetector;

    private DeviceInfoActivity activity;
    private String DID;

    /**
     * Time of the last accepted record start, in milliseconds. It starts at 0, so the first press
     * always clears the 5000 ms gap checked in onClick.
     */
    private long timeLastOperate;

    /**
     * Set by regFilter. onDestroy does its receiver and audio cleanup only while this is true and
     * clears it, so the receiver is unregistered at most once.
     */
    private boolean isRegFilter = false;



    private DeviceVO deviceVO;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_device_playback, container, false);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The cast requires the host to be DeviceInfoActivity; every click handler and result
        // handler goes through this field.
        activity = (DeviceInfoActivity) getActivity();

        initView();
        setUpView();
    }


    protected void initView() {
        ll_playback_date = getView().findViewById(R.id.ll_playback_date);
        ll_record = getView().findViewById(R.id.ll_record);
        ll_capture = getView().findViewById(R.id.ll_capture);
        ll_download = getView().findViewById(R.id.ll_download);
        ll_audio = getView().findViewById(R.id.ll_audio);
        ll_play_stop = getView().findViewById(R.id.ll_play_stop);

        iv_audio = getView().findViewById(R.id.iv_audio);
        tv_audio = getView().findViewById(R.id.tv_audio);

        iv_download = getView().findViewById(R.id.iv_download);
        tv_download = getView().findViewById(R.id.tv_download);


        ll_playback_date.setOnClickListener(this);
        ll_record.setOnClickListener(this);
        ll_capture.setOnClickListener(this);
        ll_download.setOnClickListener(this);
        ll_audio.setOnClickListener(this);
        ll_play_stop.setOnClickListener(this);
    }


    private void setUpView() {
        regFilter();
        // The fragment must be created with a "DID" argument; it keys the FList lookup and every
        // DevicesManage command sent from here.
        DID = getArguments().getString("DID");
        deviceVO = FList.getInstance().getDeviceVOById(DID);

        // Builds popupMenuOperate from the current activity.quality, so that value must already be
        // set when the fragment starts.
        initQualityDefault();

    }

    @Override
    public void onClick(View v) {
        // Repeated taps inside the Utils double-click window are dropped before any branch runs.
        if (Utils.isFastDoubleClick()) {
            return;
        }

        int viewId = v.getId();

        // The date picker works even without an open stream. It calls openPlaybackByMonth for the
        // current year and month, then shows a calendar preset to the full current playback
        // position, with the activity as the listener for the chosen date.
        if (viewId == R.id.ll_playback_date) {
            activity.openPlaybackByMonth(activity.iPlaybackYear, activity.iPlaybackMonth);
            activity.dialogSelectCalendar = new SelectCalendarDialog(activity);
            activity.dialogSelectCalendar.setSoftCalendarEvent(activity);
            activity.dialogSelectCalendar.setData(activity.iPlaybackYear, activity.iPlaybackMonth, activity.iPlaybackDay,
                    activity.iPlaybackHour, activity.iPlaybackMinute, activity.iPlaybackSecond);
            activity.dialogSelectCalendar.showDialog();
            return;
        }

        // Every other action needs an open stream; without one the user only sees the no-video
        // toast.
        if (activity.bOpenStream == false) {
            Toast.makeShort(getActivity(), R.string.no_video);
        } else {
            if (viewId == R.id.iv_full_quality) { // 画质

                popupMenuOperate.showLocation(v, -190);

            } else if (viewId == R.id.ll_audio) { // 音频
                audioOperate();
            } else if (viewId == R.id.ll_download) { // 下载
                // In view type 1 the channel's playback is closed before leaving. channel is held
                // as a string and must parse as an int here.
                if (activity.viewType == 1) {
                    DevicesManage.getInstance().playbackClose(DID, Integer.parseInt(activity.channel));
                }
                Intent intent = new Intent(getActivity(), DownloadActivity.class);
                intent.putExtra("DID", DID);
                // searchDate packs year, month and day as zero-padded digits, four for the year
                // and two each for month and day, so month 3 and day 7 give "0307" after the year.
                String strSearchDate = String.format("%04d%02d%02d",
                        activity.iPlaybackYear, activity.iPlaybackMonth, activity.iPlaybackDay);
                intent.putExtra("searchDate", strSearchDate);
                startActivity(intent);
                // The device screen finishes right after the download screen starts, so the
                // download screen takes its place.
                activity.finish();
            } else if (viewId == R.id.ll_play_stop) {
                // The selected state of ll_play_stop records whether playback is paused. When it
                // is unselected, playback is running and a tap pauses it; when it is selected,
                // playback is paused and a tap resumes it.
                boolean selected = ll_play_stop.isSelected();
                if (!selected){
                    DevicesManage.getInstance().playbackPause(DID, "true");
                    DevicesManage.getInstance().myPlaybackPause(DID, true);
                }else {
                    // Resuming first seeks to the time shown on the fullscreen label with every
                    // dash removed, then unpauses. Both pause calls, the string form and the
                    // boolean form, are made in each direction.
                    String t = activity.tv_fullscreen_time.getText().toString().replaceAll("-", "");
                    DevicesManage.getInstance().playbackSeek(DID, t);
                    DevicesManage.getInstance().playbackPause(DID, "false");
                    DevicesManage.getInstance().myPlaybackPause(DID, false);
                }
                // Flipped only after the commands are sent, so the button always reflects the
                // pause state that was last requested.
                ll_play_stop.setSelected(!selected);
            }else if (viewId == R.id.ll_capture) {
                activity.cutPhoto();
            } else if (viewId == R.id.ll_record) {
                // A new recording starts only if at least 5000 ms have passed since the last
                // start; for example, a tap 3000 ms after a start is ignored. Stopping is not held
                // back by this timer.
                if (activity.isOpenVideo == false) {
                    if (System.currentTimeMillis() - timeLastOperate >= 5000) {
                        timeLastOperate = System.currentTimeMillis();
                        activity.startVideoImage(false);
                    }
                } else {
                    activity.stopVideoImage(false);
                }
            }
        }
    }

    /**
     * 音频操作
     */
    private void audioOperate() {
        // Toggles activity.isOpenAudio and keeps both the toolbar icon and the fullscreen audio
        // button in step with it. Turning audio on calls playAudioClose with false and opens
        // decoding; turning it off calls playAudioClose with true and closes decoding.
        if (activity.isOpenAudio == false) {
            activity.isOpenAudio = true;
            iv_audio.setImageDrawable(getResources().getDrawable(R.drawable.bg_image_audio));
            DevicesManage.getInstance().playAudioClose(DID,
                    activity.channel,false);
            DevicesManage.getInstance().openAudioDecode(DID);
            activity.iv_full_audio.setSelected(true);
        } else {
            activity.isOpenAudio = false;
            iv_audio.setImageDrawable(getResources().getDrawable(R.drawable.bg_image_audio_close));
            DevicesManage.getInstance().playAudioClose(DID,
                    activity.channel,true);
            DevicesManage.getInstance().closeAudioDecode(DID);
            activity.iv_full_audio.setSelected(false);
        }
    }


    private void setImageQuality() {
        // Quality changes are refused while recording (isOpenVideo), the same check the popup
        // listener makes before calling here.
        if (activity.isOpenVideo == true) {
            Toast.makeShort(activity, getString(R.string.videoing_no_quality));
            return;
        }

        // The numeric code is sent as text; for example, HD quality 6 goes out as "6", with the
        // channel parsed to an int.
        String Quality = String.valueOf(activity.quality);
        DevicesManage.getInstance().setDeviceImageQuality(DID, Integer.parseInt(activity.channel), Quality);
    }


    /**
     * Registers receiver for the three talk reply actions. The flag tells onDestroy that there is
     * something to unregister.
     */
    public void regFilter() {
        isRegFilter = true;
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.welteren.gcd10000.RET_START_TALK");
        filter.addAction("com.welteren.gcd10000.RET_SPEAK");
        filter.addAction("com.welteren.gcd10000.RET_STOP_TALK");
        // From Android 13 the flag keeps other apps out; before it, a signature permission does.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            getActivity().registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            getActivity().registerReceiver(receiver, filter,
                    getActivity().getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
        }
    }

    /**
     * Dispatches each reply broadcast to the result handler for its action; actions it does not
     * recognize are ignored.
     */
    BroadcastReceiver receiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if ("com.welteren.gcd10000.RET_AUDIOSTART".equals(action)) { // 打开音频返回
                openAudioResult(intent);
            } else if ("com.welteren.gcd10000.RET_AUDIOSTOP".equals(action)) { // 关闭音频返回
                closeAudioResult(intent);
            } else if ("com.welteren.gcd10000.RET_START_TALK".equals(action)) { // 对讲返回
                startTalkResult(intent);
            } else if ("com.welteren.gcd10000.RET_SPEAK".equals(action)) { // 发送对讲数据返回
                speakResult(intent);
            } else if ("com.welteren.gcd10000.RET_STOP_TALK".equals(action)) { // 对讲结束
                stopTalkResult(intent);
            }

        }
    };

    /**
     * 对讲命令
     */
    protected void startTalk() {
        DevicesManage.getInstance().startTalk(DID);
    }

    /**
     * 发送数据
     */
    protected void speak(String data) {
        DevicesManage.getInstance().speak(DID, data);
    }

    /**
     * 结束对讲命令
     */
    protected void stopTalk() {
        DevicesManage.getInstance().stopTalk(DID);
    }


    /**
     * 对讲命令返回
     */
    protected void startTalkResult(Intent intent) {
        // A reply that is not "ok" returns silently; only a success is logged.
        String result = intent.getStringExtra("result");

        if ("ok".equals(result) == false) {
            return;
        }

        Log.e("DeviceOperateFragment", "startTalkResult,result=" + result);
    }

    protected void speakResult(Intent intent) {
        String result = intent.getStringExtra("result");
        Log.e("DeviceOperateFragment", "speakResult,result=" + result);
    }

    protected void stopTalkResult(Intent intent) {
        String result = intent.getStringExtra("result");
        Log.e("DeviceOperateFragment", "stopTalkResult,result=" + result);
    }

    /**
     * 打开音频（监听）返回
     */
    private void openAudioResult(Intent intent) {
        // Success sets activity.isAudioOperate, which onDestroy uses to decide whether to close
        // the audio stream. A toast is shown whether the open succeeded or failed.
        String result = intent.getStringExtra("result");
        if ("ok".equals(result)) {
            activity.isAudioOperate = true;
            Toast.makeShort(getActivity(), getString(R.string.open_audio_success));
        } else {
            Toast.makeShort(getActivity(), getString(R.string.open_audio_fail));
        }
    }

    /**
     * 关闭音频（监听）返回
     */
    private void closeAudioResult(Intent intent) {
        String result = intent.getStringExtra("result");
        if ("ok".equals(result)) {
            Toast.makeShort(getActivity(), getString(R.string.close_audio_success));
        } else {
            Toast.makeShort(getActivity(), getString(R.string.close_audio_fail));
        }
    }

    /**
     * 重新打开视频
     */
    private void restartVideo() {
        // Each call runs the activity's startVideo on a new background thread.
        Thread th = new Thread(activity.startVideo);
        th.start();
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cleanup runs only if regFilter ran. The audio stream is closed only when audio was
        // authorized and an open succeeded, and that happens before the receiver is unregistered.
        if (isRegFilter) {
            isRegFilter = false;
            if (activity.isAudioAuth) {
                if (activity.isAudioOperate) { // 开启了音频，停止播放音频
                    DevicesManage.getInstance().closeAudioStream(DID, activity.channel);
                }
            }
            getActivity().unregisterReceiver(receiver);
        }

        // The activity's talk flag is cleared whether or not the receiver was registered.
        if (activity.isTalk) {
            activity.isTalk = false;
        }
    }


    /**
     * Builds the quality menu in HD, SD, LD order and marks the entry that matches
     * activity.quality with type 1. If quality matches none of the three codes, no entry is
     * marked.
     */
    public List<PopupMenuVO> initPopupMenu() {

        int isSelectedHd = 0;
        int isSelectedSd = 0;
        int isSelectedLd = 0;

        if (activity.quality == QUALITY_HD) {
            isSelectedHd = 1;
        } else if (activity.quality == QUALITY_SD) {
            isSelectedSd = 1;

        } else if (activity.quality == QUALITY_LD) {
            isSelectedLd = 1;

        }

        List<PopupMenuVO> menuVOS = new ArrayList<>();
        PopupMenuVO hd = new PopupMenuVO(QUALITY_HD, getString(R.string.quality_hd), null, isSelectedHd);
        PopupMenuVO sd = new PopupMenuVO(QUALITY_SD, getString(R.string.quality_sd), null, isSelectedSd);
        PopupMenuVO ld = new PopupMenuVO(QUALITY_LD, getString(R.string.quality_ld), null, isSelectedLd);

        menuVOS.add(hd);
        menuVOS.add(sd);
        menuVOS.add(ld);

        return menuVOS;
    }

    private void initQualityDefault() {
        List<PopupMenuVO> menuList = initPopupMenu();

        // The listener captures menuList and works through every tap in a fixed order: it blocks
        // taps while recording, re-marks the entries, stores the new quality, sends it and
        // refreshes the menu.
        popupMenuOperate = new PopupMenuOperate(getActivity(), menuList, 80, new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

                if (Utils.isFastDoubleClick()) {
                    return;
                }

                // While recording is active the menu closes without any change.
                if (activity.isOpenVideo == true) {
                    Toast.makeShort(activity, getString(R.string.videoing_no_quality));
                    popupMenuOperate.hideLocation();
                    return;
                }

                PopupMenuVO menuVO = menuList.get(i);
                // newMenuList holds the same item objects as menuList, so resetting every type to
                // 0 also updates menuList for the next tap. Only the tapped item then gets type 1.
                List<PopupMenuVO> newMenuList = new ArrayList<>();
                for (PopupMenuVO item : menuList) {
                    item.setType(0);
                    newMenuList.add(item);
                }
                menuVO.setType(1);
                newMenuList.set(i, menuVO);
                // The tag is mapped back to a quality code. A tag outside the three codes leaves
                // activity.quality unchanged, and setImageQuality then sends the previous value
                // again.
                int tag = menuVO.getTag();
                if (tag != QUALITY_SD) {
                    if (tag != QUALITY_LD) {
                        if (tag == QUALITY_HD) {
                            activity.quality = QUALITY_HD;
                        }
                    } else {
                        activity.quality = QUALITY_LD;
                    }
                } else {
                    activity.quality = QUALITY_SD;
                }
                // activity.quality is already updated at this point, and the menu selection is then
                // refreshed.
                setImageQuality();
                popupMenuOperate.hideLocation();
                popupMenuOperate.updateData(newMenuList);
            }
        });

    }
}
