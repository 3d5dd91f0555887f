/*
 * Plays a locally stored video file for one device channel, with pause and resume, seeking, an
 * audio toggle, snapshot, share and delete. onCreate looks up the device in FList using the DID
 * extra. startPlayback then registers this activity and the Monitor view as playback listeners,
 * builds the file path from the download record, reads the file's duration and starts playback
 * through DevicesManage. The listener callbacks keep the latest YUV frame for snapshots and update
 * the elapsed-time label and seek bar. onDestroy stops playback and unregisters both listeners.
 */
package com.welteren.cay.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.welteren.cay.data.FileRecordHelper;
import com.welteren.cay.entity.DeviceVO;
import com.welteren.cay.entity.DownLoadVO;
import com.welteren.cay.entity.FileVO;
import com.welteren.cay.utils.DialogUtils;
import com.welteren.cay.global.FList;
import com.welteren.core.utils.PublicFunction;
import com.welteren.core.utils.Toast;
import com.welteren.gcd10000.core.P2PInterface.IAVListener;
import com.welteren.gcd10000.core.device.custom.Monitor;
import com.welteren.gcd10000.core.global.ConstantsCore;
import com.welteren.gcd10000.core.global.DevicesManage;
import com.velleno.vstream.R;

import java.io.File;

public class LiveLocalActivity extends FragmentActivity implements
        View.OnClickListener, IAVListener, SeekBar.OnSeekBarChangeListener {
    private static final String TAG = LiveLocalActivity.class.getSimpleName();
    /**
     * Base directory. Played videos are read from "video/<did>/" under it, and snapshots are
     * written directly into it.
     */
    private static final String screenshotDir = ConstantsCore.SCREENSHOT_DIR;

    private ImageView restoreScreenView;    //还原屏幕按钮
    private ImageView photoView;//拍照
    private ImageView audioView;//监听
    private ImageView shareView;//分享
    private ImageView deleteView;//删除
    private ImageView playView;//播放、暂停
    private SeekBar progressBar;//播放进度
    private TextView timeText;//播放时间
    private AudioManager audioManager;
    private AlertDialog dialog;
    private Monitor monitor;

    private String did; // 设备ID
    private DeviceVO deviceVO; // 设备VO
    private int channel = 0;//播放通道
    private boolean receiverRegistered = false;//是否已注册广播
    private DownLoadVO downloadVO;
    private String localFilePath;
    private boolean audioOn = false;
    /**
     * Duration in seconds as reported by DevicesManage. It is also the seek bar maximum.
     */
    private int totalTime;
    /**
     * Timestamp of the first reported frame. 0 means no frame has been seen yet.
     */
    private int firstTime = 0;
    private String totalTimeText;
    /**
     * Elapsed seconds. onClick compares it with totalTime to choose between restart and resume, or
     * between stop and pause.
     */
    private int currentTime = 0;
    private Activity activity;
    Bitmap bitmap;
    /**
     * Latest YUV frame and its size. updateMoreYUVFrame overwrites them, and savePhoto converts
     * them.
     */
    private byte[] frameData;
    private int frameWidth, frameHeight;
    /**
     * True for devices of type PANEL. These resize the monitor to each incoming frame's size.
     */
    public boolean isPanel = false;

    private void setClickListeners(View... views) {
        for (View view : views) {
            view.setOnClickListener(this);
        }
    }

    /**
     * 显示删除弹窗
     */
    private void showDeleteDialog() {
        // Confirm dialog titled with the file name. Only the OK button deletes; any other button
        // just closes the dialog.
        dialog = DialogUtils.showConfirmDialog(activity,
                downloadVO.getFileName(), getString(R.string.delete_device_ok), false,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (DialogUtils.isFastClick()) {
                            return;
                        }
                        if (v.getId() == R.id.btn_ok) {
                            File file = new File(localFilePath);
                            // A file that is already missing counts as deleted. Only an existing
                            // file that fails to delete keeps the screen open.
                            if (file.exists() && !file.delete()) {
                                // The screen stays open and says the delete failed.
                                Toast.makeShort(activity, activity.getString(R.string.global_operate_failed));
                                dialog.dismiss();
                                return;
                            }
                            activity.finish();
                            //删除成功
                            Toast.makeShort(activity, activity.getString(R.string.delete_success));
                        }
                        dialog.dismiss();
                    }
                });
    }

    /**
     * Pads single-digit values with a leading zero: 5 becomes "05" and 12 stays "12". A value like
     * -3 is two characters long and is returned unchanged.
     */
    private String formatTwoDigits(int num) {
        if (String.valueOf(num).length() > 1) {
            return String.valueOf(num);
        }
        return "0" + num;
    }

    /**
     * 获取文件的MIME类型，读取失败时返回 video/*
     */
    private static String getMimeType(String filePath) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(filePath);
            String mimeType = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_MIMETYPE);
            return mimeType != null ? mimeType : "video/*";
        } catch (RuntimeException ex) {
            return "video/*";
        } finally {
            try {
                retriever.release();
            } catch (Exception ignored) {
            }
        }
    }

    private void initViews() {
        monitor = (Monitor) findViewById(R.id.monitor_view);
        restoreScreenView = (ImageView) findViewById(R.id.iv_restore_screen);
        photoView = (ImageView) findViewById(R.id.iv_photo);
        audioView = (ImageView) findViewById(R.id.iv_audio);
        shareView = (ImageView) findViewById(R.id.iv_share);
        deleteView = (ImageView) findViewById(R.id.iv_delete);
        playView = (ImageView) findViewById(R.id.iv_play);
        progressBar = (SeekBar) findViewById(R.id.sb_input_progress);
        progressBar.setOnSeekBarChangeListener(this);
        timeText = (TextView) findViewById(R.id.tv_time);
        setClickListeners(restoreScreenView, photoView,
                audioView, shareView, deleteView, playView);
    }

    private void setMonitorSize(int width, int height) {
        if (monitor != null) {
            // New params carry only the exact pixel size, so any rules set in the layout file are
            // dropped.
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, height);
            monitor.setLayoutParams(params);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_live_local);
        activity = this;
        Intent intent = getIntent();
        this.did = intent.getStringExtra("DID");
        // deviceVO is used right after this line, so the DID must be present in FList.
        this.deviceVO = FList.getInstance().getDeviceVOById(did);
        //是否是面板机
        if (deviceVO.getDevType() != null && "PANEL".equals(deviceVO.getDevType())) {
            isPanel = true;
        }
        this.channel = intent.getIntExtra("channel", 0);
        this.downloadVO = (DownLoadVO) intent.getSerializableExtra("downloadVO");
        // initViews must run first, because startPlayback uses monitor, timeText, progressBar and
        // playView.
        initViews();
        startPlayback();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (receiverRegistered) {
            receiverRegistered = false;
            unregisterReceiver(receiver);
        }
        // Stops playback, then removes both listeners using the same DID and keys they were
        // registered with in startPlayback.
        DevicesManage.getInstance().stopLocalPalyBack(did);
        monitor.clearDraw();
        DevicesManage.getInstance().unregAVListenerPlayBack(did, 10000, this);
        DevicesManage.getInstance().unregAVListenerPlayBack(did, channel, monitor);
    }

    private void startPlayback() {
        audioManager = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);
        // This activity registers under the fixed key 10000 and the monitor under the play
        // channel. onDestroy must unregister the same pairs.
        DevicesManage.getInstance().regAVListenerPlayBack(did, 10000, this);
        DevicesManage.getInstance().regAVListenerPlayBack(did, channel, monitor);
        monitor.setDID(did);
        monitor.setMchannel(channel);
        // For DID "ABC" and file "clip.mp4", the path is the base directory +
        // "video/ABC/clip.mp4".
        localFilePath = screenshotDir + "video" + File.separator + did + File.separator + downloadVO.getFileName();
        totalTime = DevicesManage.getInstance().getLocalPlayTotolTime(did, localFilePath);
        // For example, 125 seconds gives 2 and 5, shown as "02:05".
        int minute = totalTime / 60;
        int second = totalTime % 60;
        String minuteStr = formatTwoDigits(minute);
        String secondStr = formatTwoDigits(second);
        totalTimeText = minuteStr + ":" + secondStr;
        timeText.setText("00:00/" + totalTimeText);
        progressBar.setMax(totalTime);
        // Selected means playing. onClick toggles this state to choose pause or resume.
        playView.setSelected(true);
        DevicesManage.getInstance().startLocalPalyBack(did, localFilePath);
    }

    /**
     * 分享
     */
    public static void shareFile(Context context, File file) {
        if (file != null && file.exists()) {
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            Uri uri;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {//添加判断版本
                uri = FileProvider.getUriForFile(context, "com.welteren.cay.fileprovider", file);
                shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);//添加这一句表示对目标应用临时授权该Uri所代表的文件
            } else {
                uri = Uri.fromFile(file);
            }
            shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
            shareIntent.setType(getMimeType(file.getAbsolutePath()));
            // NEW_TASK lets this start from any Context. setFlags replaces all earlier flags,
            // including the read grant added above, so the grant is added again on the next line.
            shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            context.startActivity(Intent.createChooser(shareIntent, context.getString(R.string.qrcode_share_file)));
        }
    }

    public void toggleAudio() {
        Drawable drawable;
        // Flips audioOn and passes the new state to the player. Speakerphone is set to the
        // opposite of audioOn, and the icon is swapped to match.
        if (!audioOn) {
            audioOn = true;
            drawable = getResources().getDrawable(R.drawable.bg_image_audio);
        } else {
            audioOn = false;
            drawable = getResources().getDrawable(R.drawable.bg_image_audio_close);
        }
        DevicesManage.getInstance().setLocalPlayAudio(did, audioOn);
        audioManager.setSpeakerphoneOn(!audioOn);
        audioView.setImageDrawable(drawable);
    }

    @SuppressLint("SimpleDateFormat")
    public void savePhoto() {
        try {
            String dirPath = ConstantsCore.SCREENSHOT_DIR;
            PublicFunction.createPath(dirPath);
            // Converts the most recent frame into the bitmap field. saveBitmap returns false when
            // that field is null.
            bitmap = Monitor.convertBitmap(frameData, frameWidth, frameHeight);
            String imgName = did + "_" + System.currentTimeMillis() + ".jpg";
            String imagePath = dirPath + imgName;
            // Only a successful save is recorded through FileRecordHelper, with the device type,
            // and confirmed with a toast.
            boolean result = saveBitmap(this, dirPath, imgName);
            if (result) {
                FileVO fileVO = new FileVO(did, imagePath, deviceVO.getDevType());
                FileRecordHelper.saveRecord(this, fileVO);
                Toast.makeShort(this, R.string.capture_success);
            }
        } catch (Exception e) {
            Log.e("DeviceOperateFragment", e.toString(), e);
        }
    }


    /**
     * 保存图片到本地及相册
     */
    public boolean saveBitmap(Context context, String dirPath, String imgName) {
        boolean isSuccess = false;
        try {
            if (bitmap == null) {
                return false;
            }
            isSuccess = PublicFunction.saveImageToGallery(context, bitmap, dirPath, imgName);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }
        return isSuccess;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.iv_restore_screen://还原屏幕
                this.finish();
                break;
            case R.id.iv_photo://拍照
                savePhoto();
                break;
            case R.id.iv_audio://开关音频
                toggleAudio();
                break;
            case R.id.iv_share://分享
                File file = new File(localFilePath);
                shareFile(this, file);
                break;
            case R.id.iv_delete://删除
                showDeleteDialog();
                break;
            case R.id.iv_play://播放、暂停
                // A selected button means playing. Tapping while playing pauses, or stops once
                // currentTime has reached totalTime. Tapping while paused resumes, or calls
                // startLocalPalyBack again if the end had been reached.
                boolean isSelected = playView.isSelected();
                playView.setSelected(!isSelected);
                if (!isSelected) {
                    if (currentTime >= totalTime) {
                        DevicesManage.getInstance().startLocalPalyBack(did, localFilePath);
                    } else {
                        DevicesManage.getInstance().setLocalPause(did, false);
                    }
                } else {
                    if (currentTime >= totalTime) {
                        DevicesManage.getInstance().stopLocalPalyBack(did);
                    } else {
                        DevicesManage.getInstance().setLocalPause(did, true);
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void updateAVInfo(String DID, int channels, int mAVChannels,
                             int mFrames, String strFrameInfo) {
    }

    @Override
    public void updateMoreVFrame(String DID, int channels, Bitmap bmp) {
    }

    @Override
    public void updateMoreYUVFrame(String DID, int channels, byte[] buf, int w,
                                   int h, int s, String strFrameInfo) {
        // Only the reference is kept here; savePhoto converts the buffer later.
        this.frameData = buf;
        this.frameWidth = w;
        this.frameHeight = h;
        if (isPanel) {
            setMonitorSize(w, h);
        }
        Log.e(TAG, "DID=" + DID);
    }

    @Override
    public void updateMoreDataAVInfo(String DID, int channels, byte[] buf,
                                     int frames, int framesPerSec, int byteRate, int mAudioNumChannel,
                                     int mAudioBitsPerSample, int videoOffset) {
    }

    @Override
    public void updateMoreDataAVInfoDate(String DID, int channels, int time, byte flag) {
        // The first reported time becomes the origin, and elapsed time counts from 1. For example,
        // times 1000, 1001 and 1002 give 1, 2 and 3 seconds.
        if (firstTime == 0) {
            firstTime = time;
        }
        currentTime = time - firstTime + 1;
        int minute = (currentTime) / 60;
        int second = currentTime % 60;
        String minuteStr = formatTwoDigits(minute);
        String secondStr = formatTwoDigits(second);
        timeText.setText(minuteStr + ":" + secondStr + "/" + totalTimeText);
        // Progress is in seconds, the same unit as the max set from totalTime.
        progressBar.setProgress(currentTime);
        Log.e(TAG, "i1=" + time + ",currentTime=" + currentTime);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    /***拖动停止的事件**/
    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // Seeking happens only when the drag ends, to the bar position in seconds. Intermediate
        // progress changes are ignored.
        int stopPosition = seekBar.getProgress();
        DevicesManage.getInstance().localPlaySeekToTime(did, stopPosition);
    }

    //注册广播事件
    BroadcastReceiver receiver = new BroadcastReceiver() {
        // The finish action is only logged. The play button and the time label are left unchanged.
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            switch (action) {
                case "com.welteren.gcd10000.LOCAL_PLAYBACK_FINISH": {//播放结束
                    Log.e(TAG, "local playback");
                    break;
                }
                default:
                    break;
            }
        }
    };
}
