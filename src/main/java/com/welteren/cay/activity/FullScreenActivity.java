/*
 * Plays a local video file full screen and lets the user share or delete it. onCreate reads the
 * file path, the device id and a download record from the intent. It looks up the device, falling
 * back to the type of the first stored file record when the device or its type is missing.
 * setupPlayer then starts playback and picks the orientation from the device type. Clicks close
 * the screen, open a share chooser for the file, or open a confirm dialog that deletes it.
 */
package com.welteren.cay.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.RelativeLayout;

import com.welteren.cay.db.FileRecordHelper;
import com.welteren.cay.entity.DeviceVO;
import com.welteren.cay.entity.DownLoadVO;
import com.welteren.cay.entity.FileVO;
import com.welteren.cay.util.DialogUtils;
import com.welteren.cay.global.FList;
import com.welteren.cay.widget.CustomVideoView;
import com.welteren.core.utils.Toast;
import com.velleno.vstream.R;

import java.io.File;
import java.util.List;

public class FullScreenActivity extends Activity implements View.OnClickListener {
    private CustomVideoView videoView;
    private DeviceVO device;
    private ImageView restoreButton, shareButton, deleteButton;
    private String videoUrl,deviceId;
	private DownLoadVO downloadInfo;
	private Activity activity;
	/**
	 * Kept in a field so the dialog's own click listener can dismiss it.
	 */
	private AlertDialog deleteDialog;

    private void setClickListeners(View... views) {
        for (View v : views) {
            v.setOnClickListener(this);
        }
    }


	private void showDeleteDialog() {
		// downloadInfo must be non-null here, because its file name becomes the dialog title.
		deleteDialog = DialogUtils.showConfirmDialog(activity, downloadInfo.getFileName(), getString(R.string.delete_device_ok), false,
				new View.OnClickListener() {
					@Override
					public void onClick(View paramView) {
						if (DialogUtils.isFastClick()) {
							return;
						}
						// Only btn_ok deletes; any other button just dismisses. A file that is
						// already gone counts as deleted, so the screen closes and success is
						// shown.
						if (paramView.getId() == R.id.btn_ok) {
							File file = new File(videoUrl);
							if (file.exists() && !file.delete()) {
								// The screen stays open and says the delete failed.
								Toast.makeShort(activity,
										activity.getString(R.string.global_operate_failed));
								deleteDialog.dismiss();
								return;
							}
							activity.finish();
							Toast.makeShort(activity,
									activity.getString(R.string.delete_success));
						}
						deleteDialog.dismiss();
					}
				});

	}

    /**
     * 获取视频文件的mime类型
     */
    private static String getVideoMimeType(String path) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        String mime = "video/*";

        if (path != null) {
            try {
                retriever.setDataSource(path);
                String extracted = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_MIMETYPE);
                if (extracted != null) {
                    mime = extracted;
                }
            } catch (RuntimeException e) {
                // Do nothing here.
            }
        }

        try {
            retriever.release();
        } catch (Exception e) {
            // Do nothing here.
        }

        return mime;
    }

    @SuppressLint("SourceLockedOrientationActivity")
    private void setupPlayer() {
        restoreButton = (ImageView) findViewById(R.id.iv_restore_screen);
        shareButton = (ImageView) findViewById(R.id.iv_share);
		deleteButton = (ImageView) findViewById(R.id.iv_delete);
		setClickListeners(restoreButton, shareButton, deleteButton);

        videoView = (CustomVideoView) findViewById(R.id.player);
        videoView.setVideoPath(videoUrl);
        videoView.setMediaController(new MediaController(this));
        videoView.seekTo(0);
        videoView.requestFocus();
        videoView.start();


        AudioManager audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        // PANEL devices get portrait mode and a fixed 1080x1920 view centered in the parent. Any
        // other type, including null, gets landscape.
        if (this.device.getDevType() != null && "PANEL".equals(this.device.getDevType())) {// 面板设备
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(1080, 1920);
            lp.addRule(RelativeLayout.CENTER_IN_PARENT);
            videoView.setLayoutParams(lp);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
    }

	public static void shareFile(Context context, File file) {
		if (file != null && file.exists()) {
			Intent intent = new Intent(Intent.ACTION_SEND);
			Uri uri;

			// On API 24 and later, a content URI from the FileProvider authority is shared with a
			// read grant. Earlier versions use a plain file URI.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
				uri = FileProvider.getUriForFile(context, "com.welteren.cay.fileprovider", file);

				intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			} else {
				uri = Uri.fromFile(file);
			}

			intent.putExtra(Intent.EXTRA_STREAM, uri);
			intent.setType(getVideoMimeType(file.getAbsolutePath()));
			// setFlags replaces every flag set so far, including the read grant, so the grant is
			// added again on the next line.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

			context.startActivity(Intent.createChooser(intent, context.getString(R.string.qrcode_share_file)));
		}
	}

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.iv_restore_screen:
                this.finish();
                break;

            case R.id.iv_share:
                // 弹出分享功能的窗口
                File file = new File(videoUrl);
                shareFile(this, file);
                break;
			case R.id.iv_delete:
				showDeleteDialog();
				break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		activity = this;
        setContentView(R.layout.activity_full_screen_video_player);
        this.videoUrl = getIntent().getStringExtra("URL");
        this.deviceId = getIntent().getStringExtra("DID");
        getIntent().getIntExtra("channel", 0);
		downloadInfo = (DownLoadVO)getIntent().getSerializableExtra("downloadVO");
        // Falls back to a new DeviceVO with only the id when the list has no device with this id
        // or it has no type. Its type comes from the first stored file record, if there is one.
        DeviceVO deviceVO = FList.getInstance().getDeviceVOById(deviceId);
        this.device = deviceVO;
        if(device==null||device.getDevType()==null){
            device = new DeviceVO();
            device.setDid(deviceId);

            List<FileVO> fileVOs = FileRecordHelper.queryFiles(activity, new FileVO(deviceId),0,1);
            if(!fileVOs.isEmpty()){
                device.setDevType(fileVOs.get(0).getImgType());
            }
        }

        // Runs last because playback and orientation depend on videoUrl and device being resolved.
        setupPlayer();
    }
}
