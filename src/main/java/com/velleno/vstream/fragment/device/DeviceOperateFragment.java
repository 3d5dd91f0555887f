/*
 * Shows the control strip under a device's live view and turns taps on it into calls on the host
 * DeviceInfoActivity. It reads and writes the activity's stream, audio, talk and recording flags
 * directly. onCreateView picks a layout by whether the device supports sleep control.
 * onActivityCreated then binds the views and, through setUpView, registers receiverCallback,
 * requests the current image quality and shows the sleep state. Requests go to the DevicesManage
 * singleton keyed by DID, and result broadcasts are routed by receiverCallback to handlers that
 * update icons, labels and toasts, while push-to-talk runs through onTouch with beginTalk and
 * endTalk kept paired by the activity's isTalk flag.
 */
package com.velleno.vstream.fragment.device;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.drawable.AnimationDrawable;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.welteren.core.utils.Toast;
import com.welteren.gcd10000.core.global.DevicesManage;
import com.welteren.gcd10000.core.widget.device.GestureDetector;
import com.lingdian.common.tools.util.Tools;
import com.velleno.vstream.R;
import com.velleno.vstream.activity.DeviceInfoActivity;
import com.velleno.vstream.entity.DeviceVO;
import com.velleno.vstream.global.FList;
import com.velleno.vstream.utils.Utils;

public class DeviceOperateFragment extends Fragment implements View.OnClickListener, View.OnTouchListener {
    /**
     * Device id read from the fragment arguments; every DevicesManage call here is keyed by it.
     */
    private String DID;
    private long timeLastOperate;//录像按钮最后一次操作的时间
    /**
     * Host screen, cast in onActivityCreated; most methods here read or set its public flags, so
     * the fragment only works inside DeviceInfoActivity.
     */
    private DeviceInfoActivity activity;
    /**
     * Views filled by initView; they stay null until onActivityCreated has run.
     */
    public LinearLayout ll_photo, ll_video, ll_talk, ll_audio, ll_quality, ll_setting, ll_sleep, ll_ptz;
    public ImageView iv_photo, iv_ptz, iv_video, iv_audio, iv_quality, iv_talk, iv_setting, iv_sleep;
    public TextView tv_quality, tv_talk, tv_setting, tv_sleep, tv_ptz;
    private boolean isRegFilter = false;  //广播是否已注册
    /**
     * Device record looked up once by DID in onCreateView; it decides the layout, sleep control
     * and share rights for talk.
     */
    private DeviceVO deviceVO;
    private AnimationDrawable animationVoice;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Requires an argument bundle holding "DID" and a device with that id in FList, since both
        // results are dereferenced right away.
        DID = getArguments().getString("DID");
        deviceVO = FList.getInstance().getDeviceVOById(DID);
        // Devices that support sleep control get the layout with the sleep button; others get the
        // variant without it.
        View convertView = inflater.inflate(deviceVO.supportSleepControl()?R.layout.fragment_device_operate:R.layout.fragment_device_operate_nosleep, container, false);
        return convertView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The cast throws ClassCastException if the fragment is hosted by any other activity.
        activity = (DeviceInfoActivity) getActivity();
        mGestureDetector = new GestureDetector(activity, gestureListener);
        // initView must run before setUpView, because getSleepState writes to tv_sleep and
        // iv_sleep, which initView looks up.
        initView();
        setUpView();
    }

    /**
     * Binds views from the inflated layout and wires listeners; the talk button gets a touch
     * listener instead of a click one so it can act on press and release separately.
     */
    protected void initView() {
        ll_photo = getView().findViewById(R.id.ll_photo);
        ll_video = getView().findViewById(R.id.ll_video);
        ll_talk = getView().findViewById(R.id.ll_talk);
        ll_ptz = getView().findViewById(R.id.ll_ptz);
        iv_ptz = getView().findViewById(R.id.iv_ptz);
        tv_ptz = getView().findViewById(R.id.tv_ptz);
        ll_quality = getView().findViewById(R.id.ll_quality);
        iv_quality = getView().findViewById(R.id.iv_full_quality);
        tv_quality = getView().findViewById(R.id.tv_quality);
        ll_audio = getView().findViewById(R.id.ll_audio);
        iv_photo = getView().findViewById(R.id.iv_photo);
        iv_video = getView().findViewById(R.id.iv_video);
        iv_audio = getView().findViewById(R.id.iv_audio);
        ll_setting = getView().findViewById(R.id.ll_setting);
        iv_setting = getView().findViewById(R.id.iv_setting);
        tv_setting = getView().findViewById(R.id.tv_setting);
        iv_talk = getView().findViewById(R.id.iv_talk);
        tv_talk = getView().findViewById(R.id.tv_talk);
        ll_sleep = getView().findViewById(R.id.ll_sleep);
        iv_sleep = getView().findViewById(R.id.iv_sleep);
        tv_sleep = getView().findViewById(R.id.tv_sleep);


        ll_photo.setOnClickListener(this);
        ll_video.setOnClickListener(this);

        ll_quality.setOnClickListener(this);
        ll_audio.setOnClickListener(this);
        ll_setting.setOnClickListener(this);
        ll_sleep.setOnClickListener(this);
        ll_talk.setOnTouchListener(this);
        ll_ptz.setOnClickListener(this);

    }

    private void setUpView() {
        // Registered before the quality request below so the quality answer has a receiver
        // waiting.
        regFilter();

        //获取图像质量
        DevicesManage.getInstance().getDeviceImageQuality(DID, "0");
        // Shows the sleep state already held by deviceVO; later changes arrive as DeviceSleepInfo
        // broadcasts.
        getSleepState();

    }

    @Override
    public void onClick(View v) {
        if (Utils.isFastDoubleClick()) {
            return;
        }
        if (!activity.bOpenStream) {
            Toast.makeShort(getActivity(), R.string.no_video);
            return;
        }

        switch (v.getId()) {
            case R.id.ll_quality:
                 {
                    // Passes the opposite of the icon's current selected state, so each tap asks
                    // the activity to toggle quality.
                    boolean selected = !iv_quality.isSelected();
                    activity.cutQuality(selected);
                }
                break;
            case R.id.ll_sleep:
                if(deviceVO.supportSleepControl()){
                    // iv_sleep is selected while the device sleeps (see getSleepState), so a tap
                    // on a sleeping device requests sleep false, a wake-up.
                    boolean selected = iv_sleep.isSelected();
                    activity.willSetSleep(!selected);
                }

                break;

            case R.id.ll_audio:
                activity.audioOperate();
                break;

            case R.id.ll_photo:
                activity.cutPhoto();
                break;
            case R.id.ll_video:
                if (!activity.isOpenVideo) {
                    // Only starting is throttled: a start is accepted at least 5000 ms after the
                    // previous accepted start, while stopping is never delayed. Example: start at
                    // t=0, stop at t=2000, tap at t=3000 gives 3000 < 5000 and is dropped; a tap
                    // at t=5000 starts again. timeLastOperate starts at 0, so the first tap
                    // passes.
                    if (System.currentTimeMillis() - timeLastOperate >= 5 * 1000) {
                        timeLastOperate = System.currentTimeMillis();
                        activity.startVideoImage(true);
                    }
                } else {
                    activity.stopVideoImage(true);
                }

                break;
            case R.id.ll_setting:
                activity.operateSetting();
                break;
            case R.id.iv_full_ptz:
            case R.id.ll_ptz:
                {
                    // Same toggle as quality: the opposite of the PTZ icon's selected state is
                    // sent to the activity.
                    boolean selected = !iv_ptz.isSelected();
                    activity.cutPTZ(selected);
                }
                break;

        }
    }

    /**
     * Sends the activity's chosen quality to the device and refuses while recording;
     * activity.channel must hold a decimal integer or parseInt throws NumberFormatException.
     */
    private void setImageQuality() {
        if (activity.isOpenVideo) {
            Toast.makeShort(activity, getString(R.string.videoing_no_quality));
            return;
        }
        String qualityName = String.valueOf(activity.quality);
        DevicesManage.getInstance().setDeviceImageQuality(DID, Integer.parseInt(activity.channel), qualityName);


    }

    public void regFilter() {
        // Set first so onDestroy unregisters only a receiver that was registered, and only once,
        // since unregistering twice throws IllegalArgumentException.
        isRegFilter = true;
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.welteren.gcd10000.RET_START_TALK");
        filter.addAction("com.welteren.gcd10000.RET_SPEAK");
        filter.addAction("com.welteren.gcd10000.RET_STOP_TALK");
        filter.addAction("com.welteren.gcd10000.RET_GET_DEVICEQUALITY");
        filter.addAction("com.welteren.gcd10000.RET_SET_DEVICEQUALITY");
        filter.addAction("com.welteren.gcd10000.RET_AUDIOSTART");
        filter.addAction("com.welteren.gcd10000.RET_AUDIOSTOP");
        // The sleep action carries no data used here; the receiver just rereads deviceVO.
        filter.addAction("DeviceSleepInfo");
        // Broadcasts from other apps are kept out: from Android 13 by the not-exported flag, and
        // before it, where that flag is ignored, by a signature permission that only this app holds.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            getActivity().registerReceiver(receiverCallback, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            getActivity().registerReceiver(receiverCallback, filter,
                    getActivity().getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
        }
    }

    /***开始对讲**/
    protected void startTalk() {
        DevicesManage.getInstance().startTalk(DID);
    }

    /***发送语音**/
    protected void speak(String byteData) {
        // Sends a text marker to the device; beginTalk and endTalk pass "start" and "stop".
        DevicesManage.getInstance().speak(DID, byteData);
    }

    /***结束对讲**/
    protected void stopTalk() {
        DevicesManage.getInstance().stopTalk(DID);
    }

    /**
     * Acts only on an "ok" answer: while the activity is playing device audio, the audio decode
     * and then the audio stream are closed for the duration of the talk.
     */
    protected void startTalkResult(Intent intent) {
        String result = intent.getStringExtra("result");
        if (!"ok".equals(result)) {
            return;
        }
        if (activity.isOpenAudio) {
            DevicesManage.getInstance().closeAudioDecode(DID);
            DevicesManage.getInstance().closeAudioStream(DID, activity.channel);
        }
        Log.e("DeviceOperateFragment", "startTalkResult,result=" + result);
    }

    protected void speakResult(Intent intent) {
        String result = intent.getStringExtra("result");
        Log.e("DeviceOperateFragment", "speakResult,result=" + result);
    }

    /**
     * Reopens audio whatever the result, stream first and decode second, the reverse of the
     * closing order in startTalkResult, but only if the activity still has audio on.
     */
    protected void stopTalkResult(Intent intent) {
        String result = intent.getStringExtra("result");
        if (activity.isOpenAudio) {
            DevicesManage.getInstance().openAudioStream(DID, activity.channel);
            DevicesManage.getInstance().openAudioDecode(DID);
        }
        Log.e("DeviceOperateFragment", "stopTalkResult,result=" + result);
    }

    /**
     * A successful open sets isAudioOperate, which onDestroy uses to close the stream and the talk
     * methods use to flip the full-screen audio icon.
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

    /**
     * Returns silently on a non-ok result, an empty value or one that is not an integer after
     * trimming. 1 maps to the SD icon and label, 5 to LD, anything else to HD; e.g. " 5" trims to
     * 5 and shows LD, while 3 shows HD.
     */
    private void getImageQualityResult(Intent intent) {
        String result = intent.getStringExtra("result");
        if ("ok".equals(result)) {

            String quality = intent.getStringExtra("quality");
            if (quality == null || "".equals(quality)) {
                return;
            }
            int curQuality;
            try {
                curQuality = Integer.parseInt(quality.trim());
            } catch (NumberFormatException e) {
                return;
            }
            // Stored on the activity before the UI update, so setImageQualityResult later reads
            // the same value back through getQuality.
            activity.setQuality(curQuality);
            if (!Tools.isEmpty(curQuality) && curQuality == 1) {
                iv_quality.setImageDrawable(getResources().getDrawable(R.drawable.bg_live_quality_sd));
                tv_quality.setText(getString(R.string.quality_sd));
            } else if (!Tools.isEmpty(curQuality) && curQuality == 5) {
                iv_quality.setImageDrawable(getResources().getDrawable(R.drawable.bg_live_quality_ld));
                tv_quality.setText(getString(R.string.quality_ld));
            } else {
                iv_quality.setImageDrawable(getResources().getDrawable(R.drawable.bg_live_quality_hd));
                tv_quality.setText(getString(R.string.quality_hd));
            }
            activity.updateQualityMode();
        }
    }

    /**
     * The label offers the opposite action (wake when sleeping, sleep when awake), and the icon's
     * selected state records the current state for onClick.
     */
    public void getSleepState(){
        if(deviceVO.getSleepColtrolModel().isSleeping()){//当前设备在睡眠状态

            tv_sleep.setText(R.string.wakeup_device_now);
            iv_sleep.setSelected(true);
        }else{
            tv_sleep.setText(R.string.sleep_device_now);
            iv_sleep.setSelected(false);
        }

    }

    private void setImageQualityResult(Intent intent) {
        // Default label; on failure the toast carries this SD name because it is reassigned only
        // in the success branch.
        String qualityName = getString(R.string.quality_sd);
        String result = intent.getStringExtra("result");
        if ("ok".equals(result)) {
            // Reads the quality the activity holds rather than a value from the broadcast, so the
            // activity must have stored the requested quality before the answer arrives.
            int curQuality = activity.getQuality();
            if (!Tools.isEmpty(curQuality) && curQuality == 1) {
                iv_quality.setImageDrawable(getResources().getDrawable(R.drawable.bg_live_quality_sd));
                qualityName = getString(R.string.quality_sd);
                tv_quality.setText(qualityName);
            } else if (!Tools.isEmpty(curQuality) && curQuality == 5) {
                iv_quality.setImageDrawable(getResources().getDrawable(R.drawable.bg_live_quality_ld));
                qualityName = getString(R.string.quality_ld);
                tv_quality.setText(qualityName);
            } else {
                iv_quality.setImageDrawable(getResources().getDrawable(R.drawable.bg_live_quality_hd));
                qualityName = getString(R.string.quality_hd);
                tv_quality.setText(qualityName);
            }
            activity.updateQualityMode();
            Toast.makeShort(getActivity(), getString(R.string.imagequality_success, qualityName));
        } else {
            Toast.makeShort(getActivity(), getString(R.string.imagequality_fail, qualityName));
        }
    }


    /**
     * Runs the activity's startVideo runnable on a new background thread.
     */
    private void restartVideo() {
        Thread thread = new Thread(activity.startVideo);
        thread.start();
    }


    /**
     * Finger position at ACTION_DOWN, the origin for the drift check in onTouch.
     */
    private float moveX = 0, moveY = 0;

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (isRegFilter) {
            isRegFilter = false;
            // The device audio stream is closed only if audio was both authorized and successfully
            // opened.
            if (activity.isAudioAuth && activity.isAudioOperate) {
                DevicesManage.getInstance().closeAudioStream(DID, activity.channel);
            }
            getActivity().unregisterReceiver(receiverCallback);
        }
        if (activity.isTalk) {
            // endTalk() resets isTalk itself and returns early if it is already false
            endTalk();
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {

        // Push-to-talk lasts while the finger is down and ends on release, cancel, or a drift of
        // over 100 px on either axis. Example: down at (50, 50), move to (170, 60) gives an x
        // drift of 120 > 100, so talk ends, and the later ACTION_UP finds isTalk false, so endTalk
        // returns at once.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN://手指按下，对讲开始

                //当前为分享用户时对讲功能禁用
                if(!Tools.isEmpty(deviceVO)&& Utils.isShareAuth(deviceVO.getDtype(), deviceVO.getAuth(), "4")){
                    Toast.makeShort(activity,R.string.device_share_auth);
                    // Returning true on ACTION_DOWN claims the gesture even when refused, so the
                    // later move and up events still reach this listener; there endTalk does
                    // nothing because isTalk stayed false.
                    return true;
                }

                if (!activity.bOpenStream) {
                    Toast.makeShort(activity, R.string.no_video);
                    return true;
                }
                // Without microphone permission, Utils.phone is called and talk does not start.
                if (ContextCompat.checkSelfPermission(activity, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                    Utils.phone(activity);
                    return true;
                }
                moveX = event.getX();
                moveY = event.getY();
                beginTalk();
                return true;
            case MotionEvent.ACTION_MOVE:    //手指滑动，判断是否停止对讲
                float v1 = Math.abs(event.getX() - moveX);
                float v2 = Math.abs(event.getY() - moveY);
                if (activity.isTalk && (v1 > 100 || v2 > 100)) {
                    endTalk();
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                endTalk();
                break;
        }
        // Move, up and cancel return false so the view's own touch handling still runs.
        return false;
    }

    /**
     * Sets isTalk first, then asks the device to start talking, starts the activity's voice
     * handling and selects the talk icons in both layouts; the full-screen audio icon is cleared
     * while talk runs and restored by endTalk, and the "start" marker is sent last.
     */
    public void beginTalk() {
        activity.isTalk = true;
        startTalk();
        activity.startVoice();
        activity.iv_full_talk.setSelected(true);
        tv_talk.setSelected(true);
        iv_talk.setSelected(true);
        if (activity.isAudioOperate) {
            activity.iv_full_audio.setSelected(false);
        }
        speak("start");
    }

    /**
     * The isTalk guard makes repeated calls harmless, since move, up, cancel and onDestroy may
     * each call it; the "stop" marker is sent before the talk session is closed.
     */
    public void endTalk() {
        if (!activity.isTalk) return;
        activity.isTalk = false;
        speak("stop");
        stopTalk();
        activity.stopVoice();
        activity.iv_full_talk.setSelected(false);
        tv_talk.setSelected(false);
        iv_talk.setSelected(false);
        if (activity.isAudioOperate) {
            activity.iv_full_audio.setSelected(true);
        }
    }
    protected GestureDetector mGestureDetector;
    /**
     * Begins talk on any touch-down and ends it on any nonzero scroll or on a fling, always
     * through beginTalk and endTalk.
     */
    public GestureDetector.SimpleOnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {

        @Override
        public boolean onDown(MotionEvent e) {
            beginTalk();
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            Log.e("Operate", "distanceX=" + distanceX + ",distanceY=" + distanceY);
            if (activity.isTalk && (Math.abs(distanceX) > 0 || Math.abs(distanceY) > 0)) {
                endTalk();
            }
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            endTalk();
            return true;
        }

    };

    //接收设备操作结果的广播
    BroadcastReceiver receiverCallback = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.welteren.gcd10000.RET_GET_DEVICEQUALITY".equals(action)) {
                getImageQualityResult(intent);
            } else if ("com.welteren.gcd10000.RET_SET_DEVICEQUALITY".equals(action)) {
                setImageQualityResult(intent);
            }else if(action.equals("DeviceSleepInfo")){
                getSleepState();
            } else if ("com.welteren.gcd10000.RET_AUDIOSTART".equals(action)) {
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

}
