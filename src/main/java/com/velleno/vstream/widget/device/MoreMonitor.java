/*
 * Monitor subclass that passes every callback it overrides straight to Monitor and changes only
 * how YUV frames are handled. Before a frame is handed on, the device ID is looked up in FList. If
 * that device's type is PANEL, this view is resized to the frame's width and height in pixels and
 * centred in its RelativeLayout parent.
 */
package com.velleno.vstream.widget.device;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.welteren.gcd10000.core.device.custom.Monitor;
import com.velleno.vstream.entity.DeviceVO;
import com.velleno.vstream.global.FList;

public class MoreMonitor extends Monitor {

    public MoreMonitor(Context context) {
        super(context);
    }

    public MoreMonitor(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void updateMoreVFrame(String DID, int p, Bitmap bmpFrame) {
        super.updateMoreVFrame(DID, p, bmpFrame);
    }

    @Override
    public void updateMoreYUVFrame(String deviceId, int channel, byte[] picData, int width, int height,
                                   int pixelSize, String date) {

        // Devices missing from FList or without a type keep the current layout; the lookup runs on
        // every frame, so a panel view follows any change in frame size.
        DeviceVO device = FList.getInstance().getDeviceVOById(deviceId);
        if (device != null && device.getDevType() != null && "PANEL".equals(device.getDevType())) {
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(width, height);
            layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
            setLayoutParams(layoutParams);
        }
        super.updateMoreYUVFrame(deviceId, channel, picData, width, height,
                pixelSize, date);
    }

    @Override
    public void updateAVInfo(String DID, int ch, int VideoWidth, int VideoHeight, String Date) {

        super.updateAVInfo(DID, ch, VideoWidth, VideoHeight, Date);
    }

    @Override
    public void updateMoreDataAVInfo(String DID, int p, byte[] mStrDate, int elapsed, int bps,
                                     int online, int record_type, int width, int height) {
        super.updateMoreDataAVInfo(DID, p, mStrDate, elapsed, bps,
                online, record_type, width, height);
    }

    @Override
    public void updateMoreDataAVInfoDate(String DID, int p, int UTC, byte TimeZone) {
        super.updateMoreDataAVInfoDate(DID, p, UTC, TimeZone);
    }
}
