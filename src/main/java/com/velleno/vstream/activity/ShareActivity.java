package com.velleno.vstream.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import androidx.core.content.FileProvider;

import com.welteren.core.utils.PublicFunction;
import com.welteren.gcd10000.core.global.ConstantsCore;
import com.velleno.vstream.R;
import com.velleno.vstream.utils.QRCodeUtil;

import java.io.File;

public class ShareActivity extends BaseActivity implements View.OnClickListener {

    private static final String TAG = "ShareActivity";

    private ImageView iv_qrcode;

    /**
     * Holds the bitmap shown on screen so the share action saves exactly that image.
     */
    private Bitmap bitmap;

    private Context context;
    private String  DID;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_share);
        context = this;
        DID = getIntent().getStringExtra("DID");
        initTitleView();
        initView();
        setUpView();
    }


    private void initView() {
        tv_page_title.setText(context.getString(R.string.qrcode_share));

        // Turns the title bar's right button into the share trigger handled in onClick.
        showRightOperate();
        modifyRightImage(R.drawable.share);
        right_operate.setOnClickListener(this);

        iv_qrcode = (ImageView) this.findViewById(R.id.iv_qrcode);
    }

    private void setUpView() {
        Bitmap bmp = QRCodeUtil.createQRCode(DID);
        bitmap = bmp;
        iv_qrcode.setImageBitmap(bmp);
    }

    @Override
    public void onClick(View v) {
        final int id = v.getId();
        if (id == R.id.right_operate) {
            // 分享二维码
            String dir = ConstantsCore.SCREENSHOT_DIR + File.separator + "/qrcode";
            String fileName = DID + ".jpg";
            PublicFunction.saveImageToGallery(context, bitmap, dir, fileName);
            // Rebuilds the path from the same dir and fileName used for saving; if the save
            // produced no file, nothing is shared.
            File file = new File(dir + File.separator + fileName);
            if (file.exists()) {
                shareFile(context, file);
            }
        }
    }

    /**
     * Static helper that returns without starting anything when the file is null or missing.
     */
    public static void shareFile(Context context, File file) {
        if (file == null || !file.exists()) {
            return;
        }

        Intent intent = new Intent(Intent.ACTION_SEND);
        Uri contentUri = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            contentUri = FileProvider.getUriForFile(context, "com.velleno.vstream.fileprovider", file);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            contentUri = Uri.fromFile(file);
        }
        intent.putExtra(Intent.EXTRA_STREAM, contentUri);
        intent.setType(getMimeType(file.getAbsolutePath()));
        // setFlags replaces every flag set so far, including the earlier read grant, so the grant
        // is added again on the next line.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        context.startActivity(Intent.createChooser(intent, context.getString(R.string.qrcode_share_file)));
    }

    private static String getMimeType(String filepath) {
        String type = "image/*";
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            if (filepath != null) {
                retriever.setDataSource(filepath);
                String extracted = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_MIMETYPE);
                if (extracted != null) {
                    type = extracted;
                }
            }
        } catch (RuntimeException e) {
        } finally {
            try {
                // release is always attempted, and any failure there is ignored so the type is
                // still returned.
                retriever.release();
            } catch (Exception e) {
            }
        }
        return type;
    }
}
