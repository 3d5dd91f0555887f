/*
 * Extends Monitor; every override passes its call straight to Monitor except the YUV frame
 * callback, which first resizes the view for panel devices. The device is looked up by ID in the
 * shared FList instance.
 */
package com.welteren.cay.widget.device;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.welteren.cay.entity.DeviceVO;
import com.welteren.cay.global.FList;
import com.welteren.gcd10000.core.device.custom.Monitor;

public class MoreMonitor extends Monitor {

	public MoreMonitor(Context context) {
		super(context);
	}

	public MoreMonitor(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void updateAVInfo(String did, int mChannel, int frameRate, int timestamp, String resolution) {
		super.updateAVInfo(did, mChannel, frameRate, timestamp, resolution);
	}
	
	@Override
	public void updateMoreVFrame(String did, int mChannel, Bitmap bitmap) {
		super.updateMoreVFrame(did, mChannel, bitmap);
	}

	@Override
	public void updateMoreDataAVInfo(String did, int mChannel, byte[] data,
			int len, int width, int height, int type, int codeType, int codeid) {
		super.updateMoreDataAVInfo(did, mChannel, data, len, width, height, type, codeType, codeid);
	}

	@Override
	public void updateMoreDataAVInfoDate(String sRev1, int datalen, int mChannel, byte year) {
		super.updateMoreDataAVInfoDate(sRev1, datalen, mChannel, year);
	}

	/**
	 * When the frame's device is registered with type PANEL, the view is resized to the frame's
	 * pixel width and height, centred in its parent, before the frame is passed on; other devices
	 * and unknown IDs keep their size. The RelativeLayout params need a RelativeLayout parent, as
	 * MonitorView's pane containers are.
	 */
	@Override
	public void updateMoreYUVFrame(String did, int mChannel, byte[] data, int width, int height,
								   int type, String pts) {

		DeviceVO deviceVO = FList.getInstance().getDeviceVOById(did);
		if (deviceVO != null && deviceVO.getDevType() != null
				&& "PANEL".equals(deviceVO.getDevType()))// 面板机画面拉伸
		{
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(width, height);
			lp.addRule(RelativeLayout.CENTER_IN_PARENT);
			MoreMonitor.this.setLayoutParams(lp);
		}

		super.updateMoreYUVFrame(did, mChannel, data, width, height, type, pts);
	}
}
