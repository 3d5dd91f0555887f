package com.velleno.vstream.scan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.Camera;
import android.widget.EditText;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.velleno.vstream.AppTestRunner;
import com.velleno.vstream.Jobs;
import com.velleno.vstream.R;
import com.velleno.vstream.activity.DeviceAddActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Field;
import java.util.Arrays;

/** Job J20: scanning a device's QR label fills the add screen with its DID. */
@RunWith(AppTestRunner.class)
public class CaptureJobsTest {

    private static final String DID = "NGLSPP-000003-SIMCC";

    /** An NV21 preview frame (640x480, luminance first) showing the QR code of text. */
    private static byte[] frameWithQr(String text) throws Exception {
        int w = 640, h = 480;
        byte[] frame = new byte[w * h * 3 / 2];
        Arrays.fill(frame, (byte) 128);
        BitMatrix qr = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 400, 400);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int qx = x - 120, qy = y - 40;
                boolean dark = qx >= 0 && qy >= 0 && qx < 400 && qy < 400 && qr.get(qx, qy);
                frame[y * w + x] = (byte) (dark ? 0 : 255);
            }
        }
        return frame;
    }

    // J20: DeviceAddActivity iv_qr_code -> CaptureActivity; a frame with the label -> result 200 "content" -> DID filled in.
    @Test
    public void scannedLabelFillsTheDeviceId() throws Exception {
        Jobs.reset();
        DeviceAddActivity add = Robolectric.buildActivity(DeviceAddActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), DeviceAddActivity.class)).setup().get();
        Thread.sleep(550); // Utils.isFastDoubleClick
        add.findViewById(R.id.iv_qr_code).performClick();
        ShadowActivity.IntentForResult scan = shadowOf(add).getNextStartedActivityForResult();
        assertEquals(CaptureActivity.class.getName(), scan.intent.getComponent().getClassName());

        CaptureActivity capture = Robolectric.buildActivity(CaptureActivity.class, scan.intent).setup().get();
        Field f = CaptureActivity.class.getDeclaredField("camera");
        f.setAccessible(true);
        shadowOf((Camera) f.get(capture)).invokePreviewCallback(frameWithQr(DID));
        for (int i = 0; i < 50 && !capture.isFinishing(); i++) {
            Jobs.idle(200);
        }
        assertTrue(capture.isFinishing());
        assertEquals(200, shadowOf(capture).getResultCode());
        Intent result = shadowOf(capture).getResultIntent();
        assertEquals(DID, result.getStringExtra("content"));

        shadowOf(add).receiveResult(scan.intent, 200, result);
        assertEquals(DID, ((EditText) add.findViewById(R.id.et_device_id)).getText().toString());
        assertEquals("000003", ((EditText) add.findViewById(R.id.et_device_name)).getHint().toString());
    }
}
