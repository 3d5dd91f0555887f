/*
 * Provides the playback button bar inside LiveViewActivity. Once the host activity exists, it
 * looks up its rows and routes taps to calendar selection, audio toggling, download, pause or
 * resume, snapshot and recording. Handlers read and write the host's public per-device state
 * directly and send commands through the DevicesManage singleton. Talk results come back as
 * broadcasts to a receiver that setUpView registers and onDestroy removes. onActivityCreated must
 * run before any tap is handled, because every branch of onClick dereferences the cached activity
 * field.
 */
package com.velleno.vstream.fragment.device.more;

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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.welteren.core.utils.Toast;
import com.welteren.gcd10000.core.global.DevicesManage;
import com.welteren.gcd10000.core.widget.device.GestureDetector;
import com.velleno.vstream.R;
import com.velleno.vstream.activity.DownloadActivity;
import com.velleno.vstream.activity.LiveViewActivity;
import com.velleno.vstream.utils.Utils;
import com.velleno.vstream.widget.SelectCalendarDialog;

/**
 * 设备操作
 */

public class DeviceOperatePlaybackFragment extends Fragment implements View.OnClickListener {
    /**
     * Clickable rows; initView makes this fragment the click listener of each one, so onClick
     * dispatches on their view ids.
     */
    LinearLayout ll_capture, ll_download, ll_audio, ll_playback_date, ll_record, ll_play_stop;
    ImageView iv_record,iv_audio,iv_download,iv_cut_photo;
    TextView tv_download,tv_audio;

    /**
     * Host activity, cast once in onActivityCreated. It holds the device id, the per-device flags
     * and the playback date that the handlers read and change.
     */
    private LiveViewActivity activity;
    /**
     * Time in milliseconds of the last accepted recording start. It starts at 0, so the first
     * start is always accepted.
     */
    private long timeLastOperate;



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_device_live_playback, container, false);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The cast throws ClassCastException if the fragment is hosted by any other activity type.
        activity = (LiveViewActivity) getActivity();
        initView();
        setUpView();
    }


    /**
     * getView() is non-null here because onActivityCreated runs after onCreateView has returned
     * the inflated layout.
     */
    protected void initView() {
        ll_playback_date = (LinearLayout) getView().findViewById(R.id.ll_playback_date);
        ll_record = (LinearLayout) getView().findViewById(R.id.ll_record);
        ll_capture = (LinearLayout) getView().findViewById(R.id.ll_capture);
        ll_download = (LinearLayout) getView().findViewById(R.id.ll_download);
        ll_audio = (LinearLayout) getView().findViewById(R.id.ll_audio);
        ll_play_stop = (LinearLayout) getView().findViewById(R.id.ll_play_stop);
        iv_audio = (ImageView) getView().findViewById(R.id.iv_audio);
        tv_audio = (TextView) getView().findViewById(R.id.tv_audio);
        iv_download = (ImageView) getView().findViewById(R.id.iv_download);
        tv_download = (TextView) getView().findViewById(R.id.tv_download);
        ll_playback_date.setOnClickListener(this);
        ll_record.setOnClickListener(this);
        ll_capture.setOnClickListener(this);
        ll_download.setOnClickListener(this);
        ll_audio.setOnClickListener(this);
        ll_play_stop.setOnClickListener(this);
    }

    /**
     * Registers the result receiver. onDestroy unregisters it only while isRegFilter is set, so
     * these two calls stay paired.
     */
    private void setUpView() {
        regFilter();
    }

    @Override
    public void onClick(View v) {
        // Debounces taps: one that Utils reports as too soon after the previous tap is dropped
        // before any branch runs.
        if (Utils.isFastDoubleClick()) {
            return;
        }
        int i = v.getId();
        if (i == R.id.ll_playback_date) {//选着日历
            // Requests playback data for the chosen month, then opens a calendar dialog that is
            // stored on the activity, uses the activity as its event callback and is preset to the
            // current year, month and day.
            activity.openPlaybackByMonth(activity.iPlaybackYear, activity.iPlaybackMonth);
            activity.dialogSelectCalendar = new SelectCalendarDialog(activity);
            activity.dialogSelectCalendar.setSoftCalendarEvent(activity);
            activity.dialogSelectCalendar.setData(activity.iPlaybackYear, activity.iPlaybackMonth, activity.iPlaybackDay);
            activity.dialogSelectCalendar.showDialog();
        } else if (i == R.id.ll_audio) {//开启声音
            audioOperate();
        } else if (i == R.id.ll_download) {//下载
            Intent intent = new Intent(getActivity(), DownloadActivity.class);
            intent.putExtra("DID", activity.DID);
            startActivity(intent);
            // Finishes the host after launching the download screen, so backing out of downloads
            // does not return to this playback view.
            activity.finish();
        } else if (i == R.id.ll_play_stop){//暂停播放
            // The row's selected state doubles as the paused flag. If it is unselected, playback
            // is running and a tap pauses it; if it is selected, a tap resumes.
            boolean isSelected = ll_play_stop.isSelected();
            if (!isSelected) {
                DevicesManage.getInstance().playbackPause(activity.DID, "true");
                DevicesManage.getInstance().myPlaybackPause(activity.DID, true);
            } else {
                // Resuming first seeks to the activity's current time with every dash removed
                // ("12-34" becomes "1234"), then unpauses both on the device and in the local
                // state.
                String date = activity.currentSetTime.replaceAll("-", "");
                DevicesManage.getInstance().playbackSeek(activity.DID, date);
                DevicesManage.getInstance().playbackPause(activity.DID, "false");
                DevicesManage.getInstance().myPlaybackPause(activity.DID, false);
            }
            // Flipped only after the commands are sent, so it holds the new state for the next
            // tap.
            ll_play_stop.setSelected(!isSelected);
        } else if (i == R.id.ll_capture) {//截图
            activity.cutPhoto();
        } else if (i == R.id.ll_record) {//录像
            // Recording state is kept per device slot in the activity's isOpenVideo array, indexed
            // by currentDeviceIndex.
            if (!activity.isOpenVideo[activity.currentDeviceIndex]) {
                // A new recording may start only 5000 ms after the last accepted start. With
                // timeLastOperate at 10000, a tap at 13000 is ignored and a tap at 15000 starts
                // recording. Stopping is never throttled.
                if ((System.currentTimeMillis() - timeLastOperate) >= 5000) {
                    timeLastOperate = System.currentTimeMillis();
                    activity.startVideoImage();
                }
            } else {
                activity.stopVideoImage();
            }
        }
    }
    /**
     * Toggles sound for the current device slot. It flips isOpenAudio and swaps the icon in both
     * this bar and the activity's full-screen bar. It also calls playAudioClose with false to open
     * or true to close the channel, then opens or closes audio decoding.
     */
    public void audioOperate() {

        if (!activity.isOpenAudio[activity.currentDeviceIndex]) {
            activity.isOpenAudio[activity.currentDeviceIndex] = true;
            iv_audio.setImageDrawable(getResources().getDrawable(R.drawable.bg_image_audio));
            activity.iv_full_audio.setImageDrawable(getResources().getDrawable(R.drawable.bg_image_audio));
            DevicesManage.getInstance().playAudioClose(activity.DID, String.valueOf(activity.currentChannel), false);
            DevicesManage.getInstance().openAudioDecode(activity.DID);
        } else {
            activity.isOpenAudio[activity.currentDeviceIndex] = false;
            iv_audio.setImageDrawable(getResources().getDrawable(R.drawable.bg_image_audio_close));
            activity.iv_full_audio.setImageDrawable(getResources().getDrawable(R.drawable.bg_image_audio_close));
            DevicesManage.getInstance().playAudioClose(activity.DID, String.valueOf(activity.currentChannel), true);
            DevicesManage.getInstance().closeAudioDecode(activity.DID);
        }
    }
    /**
     * 图像质量设置
     */
    private void setImageQuality() {
        // Quality cannot change while this slot is recording; a toast is shown instead.
        if (activity.isOpenVideo[activity.currentDeviceIndex]) {
            Toast.makeShort(activity, getString(R.string.videoing_no_quality));
        } else {
            String quality = String.valueOf(activity.quality);
            DevicesManage.getInstance().setDeviceImageQuality(activity.DID, activity.currentChannel, quality);
        }
    }


    /**
     * Dispatches result broadcasts by action string to the matching handler and ignores unknown
     * actions. It is registered without a handler, so it runs on the main thread and its handlers
     * can show toasts directly.
     */
    BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.welteren.gcd10000.RET_AUDIOSTART".equals(action)) {
                openAudioResult(intent);
            } else if ("com.welteren.gcd10000.RET_AUDIOSTOP".equals(action)) {
                closeAudioResult(intent);
            } else if ("com.welteren.gcd10000.RET_START_TALK".equals(action)) {
                startTalkResult(intent);
            } else if ("com.welteren.gcd10000.RET_SPEAK".equals(action)) {
                speakResult(intent);
            } else if ("com.welteren.gcd10000.RET_STOP_TALK".equals(action)) {
                stopTalkResult(intent);
            }

        }
    };


    /**
     * Sets isRegFilter first so that onDestroy knows to unregister. The filter lists the three
     * talk actions. From TIRAMISU on, the receiver is registered as not exported; on earlier
     * versions, senders must instead hold a permission named after this package.
     */
    public void regFilter() {
        isRegFilter = true;
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.welteren.gcd10000.RET_START_TALK");
        filter.addAction("com.welteren.gcd10000.RET_SPEAK");
        filter.addAction("com.welteren.gcd10000.RET_STOP_TALK");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            getActivity().registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            getActivity().registerReceiver(receiver, filter,
                    getActivity().getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
        }
    }

    /**
     * True from regFilter until onDestroy. It keeps onDestroy from unregistering a receiver that
     * was never registered.
     */
    private boolean isRegFilter = false;

    /**
     * Talk commands for the current device; their outcomes arrive through the receiver as the talk
     * result actions.
     */
    protected void startTalk() {
        DevicesManage.getInstance().startTalk(activity.DID);
    }

    protected void speak(String bt) {
        DevicesManage.getInstance().speak(activity.DID, bt);
    }

    protected void stopTalk() {
        DevicesManage.getInstance().stopTalk(activity.DID);
    }

    /**
     * Only a result of "ok" is logged. Any other value, including a missing extra, returns
     * silently.
     */
    protected void startTalkResult(Intent intent) {
        String result = intent.getStringExtra("result");
        if (!"ok".equals(result)) {
            return;
        } else {
            Log.e("DeviceOperateFragment", "startTalkResult,result=" + result);
        }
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
     * An "ok" result marks audio as operated on the activity, and onDestroy checks that flag
     * before closing the audio stream. Any other or missing result shows the failure toast.
     */
    private void openAudioResult(Intent intent) {
        String result = intent.getStringExtra("result");
        if ("ok".equals(result)) {
            activity.isAudioOperate = true;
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


    private void restartVideo() {
        // Runs the activity's StartVideo job on a new thread with the device id, the current
        // channel and the quality for the current slot, keeping it off the calling thread.
        Thread video = new Thread(new LiveViewActivity.StartVideo(activity.DID, String.valueOf(activity.currentChannel), String.valueOf(activity.quality[activity.currentDeviceIndex])));
        video.start();

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The audio stream is closed only when both isAudioAuth and isAudioOperate are set on the
        // activity; the receiver is unregistered after that.
        if (isRegFilter) {
            isRegFilter = false;
            if (activity.isAudioAuth && activity.isAudioOperate) {
                DevicesManage.getInstance().closeAudioStream(activity.DID, String.valueOf(activity.currentChannel));
            }
            getActivity().unregisterReceiver(receiver);
        }
    }

    protected GestureDetector mGestureDetector;


}
