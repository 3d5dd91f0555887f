/*
 * Checks that a scanned device label reaches the add screen. From the home screen's menu, the test
 * starts the scan activity and feeds its camera one synthetic preview frame holding the QR code of
 * NEW_DID. The activity must finish with result 200 and the DID as content. That result is then
 * handed back to the home screen, which must open the add screen with the DID filled in.
 */
package com.velleno.vstream.scan;

import static com.velleno.vstream.Jobs.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.hardware.Camera;
import android.widget.EditText;
import android.widget.ListView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.velleno.vstream.AppTestRunner;
import com.velleno.vstream.R;
import com.velleno.vstream.activity.DeviceAddActivity;
import com.velleno.vstream.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Field;
import java.util.Arrays;

/** Scanning a device's QR label opens the add screen with its DID. */
@RunWith(AppTestRunner.class)
public class CaptureJobsTest {

    /** An NV21 preview frame (640x480, luminance first) showing the QR code of text. */
    private static byte[] frameWithQr(String text) throws Exception {
        // NV21 holds w*h luminance bytes followed by half as many chroma bytes, so 640*480*3/2 =
        // 460800 bytes.
        int w = 640, h = 480;
        byte[] frame = new byte[w * h * 3 / 2];
        // 128 stays in the chroma part as neutral colour; the luminance part is overwritten below.
        Arrays.fill(frame, (byte) 128);
        BitMatrix qr = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 400, 400);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                // Offsets 120 and 40 centre the 400x400 code in the 640x480 frame: (640-400)/2 =
                // 120 and (480-400)/2 = 40.
                int qx = x - 120, qy = y - 40;
                boolean dark = qx >= 0 && qy >= 0 && qx < 400 && qy < 400 && qr.get(qx, qy);
                // Dark modules become luminance 0; everything else, including the border around
                // the code, becomes 255.
                frame[y * w + x] = (byte) (dark ? 0 : 255);
            }
        }
        return frame;
    }

    // Home "+" -> "QR code scan" -> CaptureActivity; a preview frame showing the label -> result 200 "content"
    // -> Home opens DeviceAddActivity(DID) with the DID filled in.
    @Test
    public void scannedLabelOpensTheAddScreenWithItsDid() throws Exception {
        reset();
        login();
        phoneWifi("Office-2G");
        // Camera permission is granted before the menu is used, so the scan activity can open the
        // camera.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        MainActivity main = main();
        tap(main, R.id.right_operate);
        // Item 2 of the home menu's popup list is the QR scan entry that starts CaptureActivity.
        pick((ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), 2);
        ShadowActivity.IntentForResult scan = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(CaptureActivity.class.getName(), scan.intent.getComponent().getClassName());

        CaptureActivity capture = Robolectric.buildActivity(CaptureActivity.class, scan.intent).setup().get();
        // The scan activity's Camera sits in a private field and is read by reflection, so its
        // shadow can deliver a preview frame.
        Field f = CaptureActivity.class.getDeclaredField("camera");
        f.setAccessible(true);
        shadowOf((Camera) f.get(capture)).invokePreviewCallback(frameWithQr(NEW_DID));
        // Waits until the activity finishes before its result code and intent are read.
        assertTrue(until(capture::isFinishing));
        assertEquals(200, shadowOf(capture).getResultCode());
        assertEquals(NEW_DID, shadowOf(capture).getResultIntent().getStringExtra("content"));

        // Passes the scan result to the home screen as the system would; the home screen must then
        // start the add screen.
        shadowOf(main).receiveResult(scan.intent, 200, shadowOf(capture).getResultIntent());
        DeviceAddActivity screen = open(main, DeviceAddActivity.class);
        assertEquals(NEW_DID, text(screen, R.id.et_device_id));
        assertEquals("000003", ((EditText) screen.findViewById(R.id.et_device_name)).getHint().toString());
    }
}
