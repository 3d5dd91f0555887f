package com.velleno.vstream.activity.AddDevice;

import static com.velleno.vstream.Jobs.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.velleno.stub.server.StubServer;
import com.velleno.vstream.AppTestRunner;
import com.velleno.vstream.R;
import com.velleno.vstream.db.DBManager;
import com.velleno.vstream.entity.DeviceVO;
import com.velleno.vstream.global.FList;
import com.welteren.gcd10000.core.global.SimCameras;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

/** QR-code Wi-Fi provisioning; the test plays the camera that reads the QR code and answers by UDP. */
@RunWith(AppTestRunner.class)
public class QRCodeConfigJobsTest {

    /**
     * Searches depth-first and returns the first Button whose text equals text, or null when no
     * view in the tree matches.
     */
    private static Button buttonWithText(View v, String text) {
        if (v instanceof Button && text.contentEquals(((Button) v).getText())) {
            return (Button) v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            Button b = buttonWithText(((ViewGroup) v).getChildAt(i), text);
            if (b != null) {
                return b;
            }
        }
        return null;
    }

    // SSID + pwd -> QR on screen; camera's UDP reply "<..key>&DID=<did>\0" -> added locally, bound, added on the server.
    @Test
    public void cameraAnsweringTheQrCodeIsAddedAndBound() throws Exception {
        reset();
        login();
        // The new camera is registered with the simulated cameras under admin/admin, the
        // credentials the later checks expect.
        SimCameras.add(NEW_DID, "IPC", 1, "admin", "admin");
        // The input screen reads the phone's current SSID, which is why HomeNet is asserted in its
        // field next.
        phoneWifi("HomeNet");

        Activity input = Robolectric.buildActivity(LuInputWiFiInfoActivity.class).setup().get();
        assertEquals("HomeNet", text(input, R.id.ssid_editview));
        type(input, R.id.pwd_editview, "wifiPass9");
        // The click bypasses tap(), so the double-tap guard is not cleared and no time passes;
        // open() then idles 1500 ms while the QR screen loads.
        buttonWithText(input.getWindow().getDecorView(), input.getString(R.string.next)).performClick();
        Activity qrScreen = open(input, LuQRCodeConfigWiFiActivity.class);

        Bitmap bmp = ((BitmapDrawable) ((ImageView) qrScreen.findViewById(R.id.qrcode_imgview)).getDrawable()).getBitmap();
        int[] px = new int[bmp.getWidth() * bmp.getHeight()];
        bmp.getPixels(px, 0, bmp.getWidth(), 0, 0, bmp.getWidth(), bmp.getHeight());
        // PURE_BARCODE tells ZXing the image holds only the code, so it decodes the rendered
        // bitmap without searching for it.
        String text = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(bmp.getWidth(), bmp.getHeight(), px))), Map.of(DecodeHintType.PURE_BARCODE, true)).getText();
        Map<String, String> qr = new HashMap<>();
        for (String kv : text.split("&")) {
            // The split happens at the first '=', so Base64 padding stays in the value: "P=ab=="
            // gives key P and value "ab==".
            qr.put(kv.substring(0, kv.indexOf('=')), kv.substring(kv.indexOf('=') + 1));
        }
        assertEquals("HomeNet", new String(Base64.getDecoder().decode(qr.get("S")), StandardCharsets.UTF_8));
        assertEquals("wifiPass9", new String(Base64.getDecoder().decode(qr.get("P")), StandardCharsets.UTF_8));
        String port = qr.get("A").split("\\+")[1];
        // The first four hex digits after '+' are read with their byte pairs swapped: "901F"
        // becomes "1F90", which is port 8080.
        int udpPort = Integer.parseInt(port.substring(2, 4) + port.substring(0, 2), 16);

        // The reply is plain ASCII: "CAM", the key from the code's K field, "&DID=", the camera
        // id, then a NUL byte.
        byte[] reply = ("CAM" + qr.get("K") + "&DID=" + NEW_DID + "\0").getBytes(StandardCharsets.US_ASCII);
        byte[] otherKey = ("CAMZZZZZ&DID=" + NEW_DID + "\0").getBytes(StandardCharsets.US_ASCII); // keys use A-Y only
        Intent binding = null;
        try (DatagramSocket s = new DatagramSocket()) {
            // Ten wrong-key replies, each followed by 50 ms of wall time and 100 ms of looper
            // time, must start no screen.
            for (int i = 0; i < 10; i++) {
                s.send(new DatagramPacket(otherKey, otherKey.length, InetAddress.getLoopbackAddress(), udpPort));
                sleep(50);
                idle(100);
            }
            assertNull(shadowOf(qrScreen).getNextStartedActivity());
            // The right reply is resent until the QR screen starts the next screen, at most 40
            // times.
            for (int i = 0; i < 40 && binding == null; i++) {
                s.send(new DatagramPacket(reply, reply.length, InetAddress.getLoopbackAddress(), udpPort));
                sleep(50);
                idle(100);
                binding = shadowOf(qrScreen).getNextStartedActivity();
            }
        }
        assertNotNull(binding);
        assertEquals(NEW_DID, binding.getStringExtra("devid"));
        assertNotNull(FList.getInstance().getDeviceVOById(NEW_DID));
        // The query object carries "-1" and the id, and the first row found must hold the camera's
        // admin password.
        assertEquals("admin", DBManager.findDevices(qrScreen, new DeviceVO("-1", NEW_DID)).get(0).getPassword());

        Robolectric.buildActivity(LuBindingDeviceActivity.class, binding).setup();
        assertTrue(until(() -> StubServer.devicesOf(StubServer.MAIL).stream()
                .anyMatch(d -> d.did().equals(NEW_DID) && d.pwd().equals("admin"))));
    }

    // The location request is cancelled (the dialog closed unanswered, so no results): the screen stays.
    @Test
    public void cancelledLocationRequestKeepsTheScreen() throws Exception {
        // No login happens here; only the permission answer matters.
        reset();
        Activity input = Robolectric.buildActivity(LuInputWiFiInfoActivity.class).setup().get();
        PermissionsRequest asked = shadowOf(input).getLastRequestedPermission();
        // An empty grant array is the answer when the request dialog closes without a choice, and
        // the screen must not finish on it.
        input.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[0]);
        assertFalse(input.isFinishing());
    }
}
