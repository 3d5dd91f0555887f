/*
 * Shows a QR code built from the "DID" extra. When the title bar's right-hand button is tapped, it
 * saves that bitmap as "<did>.jpg" under a qrcode folder of ConstantsCore.SCREENSHOT_DIR and opens
 * a share chooser for the file. onCreate reads the DID first, then initRightOperate finds the
 * image view, and only then does generateQrCode draw the bitmap, which the click handler later
 * reuses for saving.
 */
package com.welteren.cay.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.widget.ImageView;

import com.welteren.cay.utils.QrCodeUtils;
import com.welteren.core.utils.PublicFunction;
import com.welteren.gcd10000.core.global.ConstantsCore;
import com.velleno.vstream.R;

import java.io.File;

/**
 * 分享界面
 */
public class ShareActivity extends BaseActivity implements View.OnClickListener{

    private Context context;
    private ImageView qrImageView;
    private String did;
    private Bitmap qrBitmap;
    private static String getMimeType(String filePath) {
        MediaMetadataRetriever mmr = new MediaMetadataRetriever();
        String mime = "image/*";
        if (filePath != null) {
            try {
                mmr.setDataSource(filePath);
                mime = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_MIMETYPE);
            } catch (RuntimeException e) {
            }
        }
        try {
            mmr.release();
        } catch (Exception e) {
        }
        return mime;
    }

    private void initRightOperate() {
        tv_page_title.setText(getString(R.string.qrcode_share));
        showRightOperate();
        modifyRightImage(R.drawable.share);
        right_operate.setOnClickListener(this);
        qrImageView=(ImageView)findViewById(R.id.iv_qrcode);
    }
    private void generateQrCode(){
        qrBitmap= QrCodeUtils.createQrCode(did);
        qrImageView.setImageBitmap(qrBitmap);
    }

    public static void shareFile(Context context, File file) {
        if (file != null && file.exists()) {
            Intent shareIntent = new Intent();
            shareIntent.setAction(Intent.ACTION_SEND);

            Uri shareUri = null;
            if (Build.VERSION.SDK_INT >= 24) {
                shareUri = FileProvider.getUriForFile(context, "com.welteren.cay.fileprovider", file);
                shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            } else {
                shareUri = Uri.fromFile(file);
            }
            shareIntent.putExtra(Intent.EXTRA_STREAM, shareUri);
            shareIntent.setType(getMimeType(file.getAbsolutePath()));
            // setFlags replaces every flag set so far, including the read grant added for API 24,
            // which is why the grant is added again on the next line.
            shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            context.startActivity(Intent.createChooser(shareIntent, context.getString(R.string.qrcode_share_file)));
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.right_operate:
                String path=ConstantsCore.SCREENSHOT_DIR+File.separator+"/qrcode";
                String fileName=did+".jpg";
                PublicFunction.saveImageToGallery(context,qrBitmap,path,fileName);
                File f=new File(path+File.separator+fileName);
                // Sharing runs only if the saved file exists afterwards, so a failed save opens no
                // chooser.
                if(f.exists()){
                    shareFile(context,f);
                }
                break;

        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share);
        context=this;
        did=getIntent().getStringExtra("DID");
        initTitleView();
        initRightOperate();
        generateQrCode();

    }
}
