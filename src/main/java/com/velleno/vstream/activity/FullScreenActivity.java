/*
 * Plays a local video file from the "URL" extra full screen and offers close, share and delete
 * buttons. onCreate reads the extras and looks up the device by DID in FList. If the device is
 * missing or has no type, it builds a placeholder DeviceVO whose type comes from the first stored
 * file record for that DID. initView then uses the type to choose portrait with a fixed 1080×1920
 * centered video for "PANEL", or landscape otherwise. Sharing goes through the static shareFile,
 * which also serves other callers.
 */
package com.velleno.vstream.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.RelativeLayout;

import androidx.core.content.FileProvider;

import com.welteren.core.utils.Toast;
import com.velleno.vstream.R;
import com.velleno.vstream.db.DBManager;
import com.velleno.vstream.entity.DeviceVO;
import com.velleno.vstream.entity.DownLoadVO;
import com.velleno.vstream.entity.FileVO;
import com.velleno.vstream.global.FList;
import com.velleno.vstream.utils.Utils;
import com.velleno.vstream.widget.CustomVideoView;

import java.io.File;
import java.util.List;

public class FullScreenActivity extends Activity implements View.OnClickListener {
    protected static final String TAG = FullScreenActivity.class.getSimpleName();
    private AudioManager audioManager;
    private boolean isOpenAudio = false;
    private int height;
    private int width;
    private CustomVideoView videoView;
    private Activity context;
    private byte[] yuvDatas;
    Bitmap tempBitmap;
    private int channel;
    private String URL;
    private String DID;
    private ImageView iv_restore_screen;
    private ImageView iv_share;
    private ImageView iv_delete;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        setContentView(R.layout.activity_full_screen_video_player);
        URL = getIntent().getStringExtra("URL");
        DID = getIntent().getStringExtra("DID");
        channel = getIntent().getIntExtra("channel", 0);
        // Supplies the file name shown as the delete dialog's title.
        downLoadVO = (DownLoadVO) getIntent().getSerializableExtra("downloadVO");

        deviceVO = FList.getInstance().getDeviceVOById(DID);
        if (deviceVO == null || deviceVO.getDevType() == null) {
            deviceVO = new DeviceVO();
            deviceVO.setDid(DID);
            // If any stored record exists for this DID, its image type becomes the device type,
            // and that type decides orientation in initView.
            List<FileVO> beans = DBManager.findBatchFileInfo(context, new FileVO(DID), 0, 1);
            if (!beans.isEmpty()) {
                deviceVO.setDevType(beans.get(0).getImgType());
            }
        }

        initView();
    }
    private DeviceVO deviceVO;

    private DownLoadVO downLoadVO;

    private void initView() {
        iv_restore_screen = (ImageView) findViewById(R.id.iv_restore_screen);
        iv_share = (ImageView) findViewById(R.id.iv_share);
        iv_delete = (ImageView) findViewById(R.id.iv_delete);
        btnView(iv_restore_screen, iv_share, iv_delete);
        videoView = (CustomVideoView) findViewById(R.id.player);
        videoView.setVideoPath(URL);
        videoView.setMediaController(new MediaController(this));
        videoView.seekTo(0);
        videoView.requestFocus();
        videoView.start();
        audioManager = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);
        if (deviceVO.getDevType() != null && "PANEL".equals(deviceVO.getDevType())) {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            // Size is in pixels and does not depend on the screen, with the video centered in its
            // parent.
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(1080, 1920);
            lp.addRule(RelativeLayout.CENTER_IN_PARENT);
            videoView.setLayoutParams(lp);
        } else {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
    }
    private void btnView(View... views) {
        for (View view : views) {
            view.setOnClickListener(this);
        }
    }
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_restore_screen:
                finish();
                break;
            case R.id.iv_share:
                shareFile(this, new File(URL));
                break;
            case R.id.iv_delete:
                deleteFile();
                break;
        }
    }

    private void deleteFile() {
        alertDialog = Utils.dialog(context, downLoadVO.getFileName(), getString(R.string.delete_device_ok), false, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ignores rapid repeated taps on the dialog buttons.
                if (Utils.isFastDoubleClick()) {
                    return;
                }
                if (v.getId() == R.id.btn_ok) {
                    File file = new File(URL);
                    // Only a file that exists but fails to delete counts as an error. An already
                    // missing file is treated as deleted and closes the screen.
                    if (file.exists() && !file.delete()) {
                        // The screen stays open and says the delete failed.
                        Toast.makeShort(context, context.getString(R.string.global_operate_failed));
                        alertDialog.dismiss();
                        return;
                    }
                    context.finish();
                    Toast.makeShort(context , context.getString(R.string.delete_success));
                }
                // Reached after a successful delete or any other button, such as cancel, so the
                // dialog always closes.
                alertDialog.dismiss();
            }
        });
    }
    private AlertDialog alertDialog;
    public static void shareFile(Context mctx, File file) {
        if (file != null && file.exists()) {
            Intent shareIntent = new Intent("android.intent.action.SEND");
            Uri uri;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                uri = FileProvider.getUriForFile(mctx, "com.velleno.vstream.fileprovider", file);
                shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            } else {
                uri = Uri.fromFile(file);
            }
            shareIntent.putExtra("android.intent.extra.STREAM", uri);
            shareIntent.setType(getMimeType(file.getAbsolutePath()));
            // setFlags replaces all earlier flags, including the read grant, so the grant is added
            // again on the next line. NEW_TASK lets a non-Activity context start the chooser.
            shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            mctx.startActivity(Intent.createChooser(shareIntent, mctx.getString(R.string.qrcode_share_file)));
        }
    }

    private static String getMimeType(String filepath) {
        MediaMetadataRetriever mmr = new MediaMetadataRetriever();
        String mime = "video/*";
        if (filepath != null) {
            try {
                mmr.setDataSource(filepath);
                String extracted = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_MIMETYPE);
                if (extracted != null) {
                    mime = extracted;
                }
            } catch (RuntimeException runtimeException) {
            }
        }
        try {
            mmr.release();
        } catch (Exception ignored) {
        }
        return mime;
    }
}
