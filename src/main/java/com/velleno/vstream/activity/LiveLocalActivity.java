/*
 * Plays back a video file that was downloaded from a device and stored under the screenshot
 * directory, in a "video" subfolder per device id. onCreate reads the device id, channel and
 * download record from the intent, and looks up the device to see whether it is a PANEL type.
 * setUpView registers this activity and the Monitor view as playback listeners, reads the total
 * time, and starts local playback. Frame callbacks keep the latest YUV frame for screenshots, and
 * time callbacks drive the time label and the seek bar. The on-screen controls switch audio,
 * pause, resume, seek, share, delete and capture. onDestroy stops playback and unregisters both
 * listeners.
 */
package com.velleno.vstream.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.fragment.app.FragmentActivity;

import com.welteren.core.utils.PublicFunction;
import com.welteren.core.utils.Toast;
import com.welteren.gcd10000.core.P2PInterface.IAVListener;
import com.welteren.gcd10000.core.device.custom.Monitor;
import com.welteren.gcd10000.core.global.ConstantsCore;
import com.welteren.gcd10000.core.global.DevicesManage;
import com.velleno.vstream.R;
import com.velleno.vstream.db.DBManager;
import com.velleno.vstream.entity.DeviceVO;
import com.velleno.vstream.entity.DownLoadVO;
import com.velleno.vstream.entity.FileVO;
import com.velleno.vstream.global.FList;
import com.velleno.vstream.utils.Utils;

import java.io.File;

public class LiveLocalActivity extends FragmentActivity implements
        View.OnClickListener,IAVListener, SeekBar.OnSeekBarChangeListener {
    private static final String TAG = LiveLocalActivity.class.getSimpleName();
    private static final String ROOT_PATH = ConstantsCore.SCREENSHOT_DIR;
    /**
     * Subfolder name inserted between ROOT_PATH and the device id when the path of the played file
     * is built.
     */
    private static final String DOWNLOAD_TYPE_VIDEO = "video";

    private String DID;

    private TextView tv_time;
    private Monitor monitor_view;
    private ImageView iv_restore_screen;//退出页面
    private ImageView iv_photo;//截图
    private ImageView iv_audio;//声音开关
    private ImageView iv_share;//分享文件
    private ImageView iv_delete;//删除文件
    private ImageView iv_play;//播放
    private SeekBar sb_input_progress;

    private Activity context;
    /**
     * Playback channel from the intent, defaulting to 0. monitor_view is registered and
     * unregistered under this channel.
     */
    private int channel = 0;
    private AlertDialog alertDialog;
    private AudioManager audioManager;

    private boolean isRegFilter = false;
    /**
     * Tracks whether playback audio is on. Each call to audioOperate flips it.
     */
    private boolean isOpenAudio = false;
    /**
     * Total length in seconds, as read from the device library. It is also the seek bar's maximum.
     */
    private int totalTime;
    private String totalTimeStr;
    private DownLoadVO downLoadVO;
    private String currentPath;
    /**
     * Timestamp from the first time callback. It serves as the zero point for elapsed time, with 0
     * meaning no callback yet.
     */
    private int firstTime = 0;
    /**
     * Elapsed seconds, counted from 1 at the first callback. Compared with totalTime to tell
     * whether playback has reached its end.
     */
    private int currentTime = 0;
    /**
     * True only for devices whose type is "PANEL". For these, the monitor view is resized to each
     * frame's pixel size.
     */
    public boolean isDevType = false;
    private DeviceVO deviceVO;
    /**
     * Latest YUV frame and its size from updateMoreYUVFrame. cutPhoto converts these into the
     * screenshot.
     */
    private byte[] yuvDatas;
    private int width;
    private int height;
    Bitmap tempBitmap;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_live_local);
        context = this;
        Intent intent = getIntent();
        DID = intent.getStringExtra("DID");

        deviceVO = FList.getInstance().getDeviceVOById(DID);
        String videoInfo = deviceVO.getDevType();
        // A null device type or any type other than "PANEL" keeps isDevType false.
        if (deviceVO.getDevType() != null && "PANEL".equals(videoInfo)){
            isDevType = true;
        }
        channel = intent.getIntExtra("channel", 0);
        downLoadVO = (DownLoadVO) intent.getSerializableExtra("downloadVO");

        initView();
        setUpView();
    }

    private void initView() {
        monitor_view = (Monitor) findViewById(R.id.monitor_view);
        iv_restore_screen = (ImageView) findViewById(R.id.iv_restore_screen);
        iv_photo = (ImageView) findViewById(R.id.iv_photo);
        iv_audio = (ImageView) findViewById(R.id.iv_audio);
        iv_share = (ImageView) findViewById(R.id.iv_share);
        iv_delete = (ImageView) findViewById(R.id.iv_delete);
        iv_play = (ImageView) findViewById(R.id.iv_play);
        sb_input_progress = (SeekBar) findViewById(R.id.sb_input_progress);
        sb_input_progress.setOnSeekBarChangeListener(this);
        tv_time = (TextView) findViewById(R.id.tv_time);

        btnView(iv_restore_screen,iv_photo,iv_audio,iv_share,iv_delete,iv_play);
    }

    private void setUpView() {
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        // This activity is registered under the fixed channel 10000. The same pair is unregistered
        // in onDestroy.
        DevicesManage.getInstance().regAVListenerPlayBack(DID, 10000,this);

        DevicesManage.getInstance().regAVListenerPlayBack(DID, channel,monitor_view);
        monitor_view.setDID(DID);
        monitor_view.setMchannel(channel);
        // Built as ROOT_PATH + "video/" + DID + "/" + file name, which is the same path used to
        // share and delete the file.
        currentPath = ROOT_PATH + DOWNLOAD_TYPE_VIDEO + File.separator + DID + File.separator + downLoadVO.getFileName();
        totalTime = DevicesManage.getInstance().getLocalPlayTotolTime(DID,currentPath);
        // For example, totalTime 125 gives minute 2 and second 5, shown as "02:05".
        int minute = totalTime / 60;//分
        int second = totalTime % 60;//秒
        totalTimeStr = formatTime(minute)+":"+formatTime(second);
        tv_time.setText("00:00/"+totalTimeStr);
        sb_input_progress.setMax(totalTime);
        // A selected play button means playing. onClick reads this state to choose between pause
        // and resume.
        iv_play.setSelected(true);

        DevicesManage.getInstance().startLocalPalyBack(DID,currentPath);
    }

    private String formatTime(int time){
        // Pads single digits with a leading zero: 5 becomes "05" and 12 stays "12". Values of 100
        // or more are not trimmed.
        return String.valueOf(time).length() > 1 ? String.valueOf(time) : "0"+time;
    }

    private void btnView(View ...btn){
        for (View view : btn){
            view.setOnClickListener(this);
        }
    }

    public void audioOperate(){
        Drawable drawable;
        if(!isOpenAudio){
            isOpenAudio = true;
            drawable = getResources().getDrawable(R.drawable.bg_image_audio);
            DevicesManage.getInstance().setLocalPlayAudio(DID,isOpenAudio);
        }else {
            isOpenAudio = false;
            drawable = getResources().getDrawable(R.drawable.bg_image_audio_close);
            DevicesManage.getInstance().setLocalPlayAudio(DID,isOpenAudio);
        }

        // Speakerphone is set to the opposite of the audio state. The icon is updated after the
        // library call.
        audioManager.setSpeakerphoneOn(!isOpenAudio);
        iv_audio.setImageDrawable(drawable);
    }

    private void deleteFile(){
        // Confirmation dialog titled with the file name. Buttons other than OK just close it.
        alertDialog = Utils.dialog(context, downLoadVO.getFileName(), getString(R.string.delete_device_ok), false, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Utils.isFastDoubleClick()) {
                    return;
                }
                switch (v.getId()) {
                    case R.id.btn_ok:
                        File file = new File(currentPath);
                        // A missing file counts as deleted. The failure toast appears only when
                        // the file exists and cannot be removed.
                        if(file.exists() && !file.delete()){
                            Toast.makeShort(context,context.getString(R.string.global_operate_failed));
                            break;
                        }
                        context.finish();
                        Toast.makeShort(context,context.getString(R.string.delete_success));
                        break;
                }
                alertDialog.dismiss();
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.iv_restore_screen:
                finish();
                break;
            case R.id.iv_audio:
                audioOperate();
                break;
            case R.id.iv_delete:
                deleteFile();
                break;
            case R.id.iv_share:
                shareFile(LiveLocalActivity.this, new File(currentPath));
                break;
            case R.id.iv_play:
                // Four cases. From paused at or past the end, playback restarts from the start of
                // the file. From paused before the end, it resumes. From playing at or past the
                // end, it stops. From playing before the end, it pauses.
                boolean isSelected = iv_play.isSelected();
                iv_play.setSelected(!isSelected);
                if (!isSelected){
                    if (currentTime >= totalTime){
                        DevicesManage.getInstance().startLocalPalyBack(DID,currentPath);
                    }else {
                        DevicesManage.getInstance().setLocalPause(DID,false);
                    }
                }else {
                    if (currentTime >= totalTime){
                        DevicesManage.getInstance().stopLocalPalyBack(DID);
                    }else {
                        DevicesManage.getInstance().setLocalPause(DID,true);
                    }
                }
                break;
            case R.id.iv_photo:
                cutPhoto();
                break;
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // Seeks only when the finger is lifted. Progress is in seconds because the maximum was set
        // to totalTime.
        int progress = seekBar.getProgress();
        DevicesManage.getInstance().localPlaySeekToTime(DID,progress);
    }
    /**
     * 分享文件
     */
    public static void shareFile(Context context, File file) {
        // A null or missing file does nothing. From Android N a FileProvider content URI is used,
        // and older versions use a plain file URI.
        if (file != null && file.exists()) {
            Intent shareIntent = new Intent(Intent.ACTION_SEND);

            Uri uri = null;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                uri = FileProvider.getUriForFile(context, "com.velleno.vstream.fileprovider", file);
                shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            } else {
                uri = Uri.fromFile(file);
            }

            shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
            shareIntent.setType(getMimeType(file.getAbsolutePath()));//需要分享的文件类型
            // setFlags replaces the flags added earlier, so the read grant is added again on the
            // next line.
            shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            context.startActivity(Intent.createChooser(shareIntent, context.getString(R.string.qrcode_share_file)));
        }
    }

    private static String getMimeType(String absolutePath) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        String type = "video/*";
        if (absolutePath != null) {
            try {
                retriever.setDataSource(absolutePath);
                String extracted = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_MIMETYPE);
                if (extracted != null) {
                    type = extracted;
                }
            } catch (RuntimeException ex) {
            }
        }
        try {
            retriever.release();
        } catch (Exception ex) {
        }
        return type;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The flag is cleared so the receiver is unregistered at most once.
        if (isRegFilter){
            isRegFilter = false;
            unregisterReceiver(receiverCallback);
        }

        // Playback is stopped before the view is cleared and both listeners are removed.
        DevicesManage.getInstance().stopLocalPalyBack(DID);
        monitor_view.clearDraw();
        DevicesManage.getInstance().unregAVListenerPlayBack(DID, 10000,this);
        DevicesManage.getInstance().unregAVListenerPlayBack(DID, channel,monitor_view);
    }

    public void regFilter(){
        // Registers for the local playback finish broadcast, using the same Android 13 split as
        // other dynamic receivers in this app.
        isRegFilter = true;
        IntentFilter mFilter = new IntentFilter();
        mFilter.addAction("com.welteren.gcd10000.LOCAL_PLAYBACK_FINISH");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiverCallback, mFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiverCallback, mFilter,
                    getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
        }
    }

    BroadcastReceiver receiverCallback = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The finish event is only logged. Controls and time display are left unchanged.
            switch (action) {
                case "com.welteren.gcd10000.LOCAL_PLAYBACK_FINISH":
                    Log.e(TAG,"local playback");
                    break;
            }
        }
    };

    /**
     *截图
     */
    public void cutPhoto(){
        try {
            // Screenshots are saved directly under the screenshot directory, which is created
            // first if needed.
            String filePath = ConstantsCore.SCREENSHOT_DIR;
            PublicFunction.createPath(filePath);
            tempBitmap = Monitor.convertBitmap(yuvDatas, width, height);
            // Names the image "<DID>_<milliseconds>.jpg". A database record with the device type
            // is added only when saving succeeds.
            String fileName = DID+"_"+System.currentTimeMillis()+".jpg";
            if (saveCutPicture(this, filePath,fileName)){
                DBManager.addFileInfo(this,new FileVO(DID,filePath+fileName,deviceVO.getDevType()));
                Toast.makeShort(this,R.string.capture_success);
            }
        } catch (Exception e) {
            Log.e("DeviceOperateFragment",e.toString(),e);
        }
    }

    /**
     * 保存截图，无画面时返回 false
     */
    public boolean saveCutPicture(Context context,String PATH, String localName) {
        boolean result = false;
        try {
            // With no converted frame there is nothing to save, so no file or database entry is
            // made.
            if (tempBitmap == null){
                return false;
            }
            result = PublicFunction.saveImageToGallery(context, tempBitmap, PATH, localName);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }
        return result;
    }

    private void monitorLayout(int width, int height) {
        if (monitor_view != null) {
            // Sets the monitor to the exact frame size in pixels, replacing the layout rules from
            // XML.
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(width, height);
            monitor_view.setLayoutParams(layoutParams);
        }
    }

    @Override
    public void updateMoreVFrame(String did, int avChannel, Bitmap bitmap) {

    }

    @Override
    public void updateMoreYUVFrame(String did, int avChannel, byte[] yuvDatas, int width, int height, int i3, String s1) {
        // Each new frame overwrites the previous one, so a capture always uses the most recent
        // frame.
        this.yuvDatas = yuvDatas;
        this.width = width;
        this.height = height;
        if (isDevType){
            monitorLayout(width,height);
        }
        Log.e(TAG, "DID="+did);
    }

    @Override
    public void updateAVInfo(String did, int avChannel, int i1, int i2, String s1) {

    }

    @Override
    public void updateMoreDataAVInfo(String did, int avChannel, byte[] bytes, int i1, int i2, int i3, int i4, int i5, int i6) {

    }

    @Override
    public void updateMoreDataAVInfoDate(String did, int avChannel, int time, byte b) {

        // Example: a first callback time of 1000 gives currentTime 1, and a later time of 1064
        // gives 65, shown as "01:05".
        if (firstTime ==0) firstTime = time;
        currentTime = time-firstTime+1;

        int minute = currentTime / 60;//分
        int second = currentTime % 60;//秒
        String currentTimeStr = formatTime(minute)+":"+formatTime(second);
        tv_time.setText(currentTimeStr+"/"+totalTimeStr);

        sb_input_progress.setProgress(currentTime);
        Log.e(TAG,"i1="+time+",currentTime="+currentTime);
    }
}
