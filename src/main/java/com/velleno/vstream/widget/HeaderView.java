/*
 * Shows a device's saved screenshot from the screenshot directory, or a bundled placeholder when
 * no file can be decoded. Each update method builds a path from the device id and an optional
 * channel. For ids of length 9 or 10 it searches the directory by name instead. It then decodes
 * the file with reduced-memory options. updateImage and updateMoreImage differ only in which
 * placeholder drawable they fall back to.
 */
package com.velleno.vstream.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.welteren.gcd10000.core.global.ConstantsCore;
import com.velleno.vstream.R;

import java.io.File;

public class HeaderView extends ImageView {
    Bitmap tempBitmap;

    public HeaderView(Context context) {
        super(context);
    }

    public HeaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HeaderView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    private BitmapFactory.Options getOptions() {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        // RGB_565 stores 2 bytes per pixel and drops alpha, halving memory compared with the
        // 4-byte ARGB_8888 default. inSampleSize 1 keeps full resolution.
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        options.inPurgeable = true;
        options.inInputShareable = true;
        return options;
    }

    /**
     * Returns the absolute path of the last regular file, in listing order, whose name contains
     * channel + "_" + filename. It returns "" when the directory is missing or nothing matches.
     * The channel argument already starts with "_", so id "123456789" with channel "_2" looks for
     * "_2_123456789".
     */
    private String getPathPic(String filename, String channel) {
        String tmpPath = ConstantsCore.SCREENSHOT_DIR;
        String pathPic = "";
        String selectCode = channel + "_" + filename;

        File destDir = new File(tmpPath);
        if (!destDir.isDirectory()) {
            return "";
        }

        File[] listFiles = destDir.listFiles();
        for (int i = 0; i < listFiles.length; i++) {
            File tmpFile = listFiles[i];
            String fileName = tmpFile.getName();
            if (tmpFile.isFile() && fileName.contains(selectCode)) {

                pathPic = tmpFile.getAbsolutePath();
            }
        }
        return pathPic;
    }

    @SuppressLint("NewApi")
    public void updateImage(String device_id, String... deive_channel) {
        String filePath = ConstantsCore.SCREENSHOT_DIR + device_id;
        String filePath2 = "";
        if (deive_channel != null && deive_channel.length > 0) {
            filePath2 = "_" + deive_channel[0];
        } else {
            filePath2 = "";
        }

        // For id "AB12" and channel "3", this gives the directory plus "AB12_3.jpg". With no
        // channel it gives "AB12.jpg".
        filePath = filePath + filePath2 + ".jpg";

        // 包括设备id是9或者10的
        if (device_id.length() == 10 || device_id.length() == 9) {
            // This replaces the fixed path entirely. An empty result makes decoding fail, so the
            // placeholder is shown.
            filePath = getPathPic(device_id, filePath2);
        }

        try {
            // 加载本地目录下的图片
            Bitmap bitmap = BitmapFactory.decodeFile(filePath, getOptions());
            if (bitmap != null) {
                setImageBitmap(bitmap);
            } else {
                // A null bitmap means the file is missing or could not be decoded.
                setImageDrawable(getResources().getDrawable(R.drawable.image_nodevice));
            }
        } catch (Exception e) {
            setImageDrawable(getResources().getDrawable(R.drawable.image_nodevice));
        }
    }

    @SuppressLint("NewApi")
    public void updateMoreImage(String device_id, String... deive_channel) {
        String filePath = ConstantsCore.SCREENSHOT_DIR + device_id;
        String filePath2 = "";
        if (deive_channel != null && deive_channel.length > 0) {
            filePath2 = "_" + deive_channel[0];
        } else {
            filePath2 = "";
        }

        filePath = filePath + filePath2 + ".jpg";
        // 包括设备id是9或者10的
        if (device_id.length() == 10 || device_id.length() == 9) {
            // Same lookup as in updateImage. Only the placeholder below differs.
            filePath = getPathPic(device_id, filePath2);
        }

        try {
            // 加载本地目录下的图片
            Bitmap bitmap = BitmapFactory.decodeFile(filePath, getOptions());
            if (bitmap != null) {
                setImageBitmap(bitmap);
            } else {
                setImageDrawable(getResources().getDrawable(R.drawable.mosaic_default_preview));
            }
        } catch (Exception e) {
            setImageDrawable(getResources().getDrawable(R.drawable.mosaic_default_preview));
        }
    }

}
