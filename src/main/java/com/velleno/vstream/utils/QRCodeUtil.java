package com.velleno.vstream.utils;

import android.graphics.Bitmap;

import com.velleno.vstream.MyApplication;

public class QRCodeUtil {

	/** A square QR code of the text, as wide as the screen (see Utils.createQrcode); null on failure. */
	public static Bitmap createQRCode(String text) {
		return Utils.createQrcode(MyApplication.app, text);
	}
}
