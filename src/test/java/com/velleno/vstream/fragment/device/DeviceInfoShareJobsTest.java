/*
 * Covers the general device screens of the simulated camera. These are the PTZ speed and IR-cut
 * rows on the hub, the DID QR code and its sharing, and the device-info screen. They also include
 * the device-share screen, which the hub hides and the device list opens through
 * AdapterUtil.operateShare. Changes are checked on the camera itself, through camera(path) or
 * answer, and by reopening the screen. Share tests add accounts to the stub server first, then
 * drive the add-share dialog and poll with until while the server's replies come in.
 */
package com.velleno.vstream.fragment.device;

import static com.velleno.vstream.fragment.device.SettingsJobs.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RadioButton;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.velleno.stub.server.StubServer;
import com.velleno.vstream.AppTestRunner;
import com.velleno.vstream.R;
import com.velleno.vstream.activity.DeviceSetFragActivity;
import com.velleno.vstream.activity.ShareActivity;
import com.velleno.vstream.adapter.AdapterUtil;
import com.velleno.vstream.global.FList;
import com.welteren.gcd10000.core.global.DevicesManage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

/** Device info, PTZ speed and DID QR code, sharing a device (hidden screen), IR-cut. */
@RunWith(AppTestRunner.class)
public class DeviceInfoShareJobsTest {

    @Test
    public void deviceInfoPtzSpeedAndDidQrCode() throws Exception {
        openHub();
        assertEquals("5", text(hub, R.id.tv_set_ptz_speed));
        tap(hub, R.id.tv_set_ptz_speed);
        // The list starts at speed 1, so index 7 is speed 8; the old value 5 shows before and 8
        // after the hub is reopened.
        pick(7);
        assertEquals(hub.getString(R.string.save_success), toast());
        assertTrue(camera("/PTZ/Config").contains("<Speed>8</Speed>"));
        assertEquals("8", text(reopenHub(), R.id.tv_set_ptz_speed));

        // The QR icon opens ShareActivity, whose image is read back below.
        tap(hub, R.id.iv_qr_code);
        ShareActivity share = open(hub, ShareActivity.class);
        Bitmap qr = ((BitmapDrawable) ((ImageView) share.findViewById(R.id.iv_qrcode)).getDrawable()).getBitmap();
        // getPixels fills the array row by row with width times height ARGB values, which
        // RGBLuminanceSource takes as they are; ZXing must decode the camera's DID from them.
        int[] pixels = new int[qr.getWidth() * qr.getHeight()];
        qr.getPixels(pixels, 0, qr.getWidth(), 0, 0, qr.getWidth(), qr.getHeight());
        assertEquals(IPC, new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(qr.getWidth(), qr.getHeight(), pixels)))).getText());
        // The share button must start a chooser wrapping an ACTION_SEND and leave a non-empty JPEG
        // of the code under qrcode/ in the app's external files.
        tap(share, R.id.right_operate);
        Intent chooser = shadowOf(share).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(Intent.ACTION_SEND, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        assertTrue(new File(share.getExternalFilesDir(""), "qrcode/" + IPC + ".jpg").length() > 0);

        DeviceSetFragActivity info = openRow(R.id.ll_set_device_info);
        assertEquals("IPC-SIM1", text(info, R.id.tv_device_model));
        assertEquals("V3.1.2", text(info, R.id.tv_device_version));
        assertEquals(info.getString(R.string.network_type_wireless), text(info, R.id.tv_device_type));
        // The MAC must be six upper-case hex pairs joined by colons.
        assertTrue(text(info, R.id.tv_device_mac).matches("([0-9A-F]{2}:){5}[0-9A-F]{2}"));
    }

    @Test
    public void deviceIsSharedWithAnExistingAccountOnly() throws Exception {
        openHub();
        // The share row is hidden on the hub, so the screen is opened from the main list's share
        // icon instead.
        assertEquals(View.GONE, hub.findViewById(R.id.ll_set_share).getVisibility());
        StubServer.addUser("friend@sim.example", "Friend0pw");
        AdapterUtil.operateShare(main, R.id.iv_device_share, FList.getInstance().getDeviceVOById(IPC));
        DeviceSetFragActivity share = open(main, DeviceSetFragActivity.class);
        // The server's first answer is that nothing is shared yet.
        until(() -> share.getString(R.string.device_share_nothing).equals(toast()));

        tap(share, R.id.right_operate);
        Dialog add = ShadowDialog.getLatestDialog();
        ((EditText) add.findViewById(R.id.et_share_account)).setText("nobody@sim.example");
        // An address with no account on the server is refused, and the dialog stays open for a
        // second try.
        tap(add.findViewById(R.id.btn_ok));
        assertTrue(until(() -> share.getString(R.string.device_share_account_no_exist).equals(toast())));
        ((EditText) add.findViewById(R.id.et_share_account)).setText("friend@sim.example");
        // Ticking playback adds it to preview, so the authority text lists both, joined by a
        // comma.
        tap(add.findViewById(R.id.ll_playback));
        tap(add.findViewById(R.id.btn_ok));
        String auth = share.getString(R.string.device_share_preview) + "," + share.getString(R.string.device_share_playback);
        assertTrue(until(() -> !add.isShowing()));
        assertEquals(auth, text(share, R.id.tv_share_auth));

        // Reopening from the list must reload the single share from the server with the same
        // authority.
        AdapterUtil.operateShare(main, R.id.iv_device_share, FList.getInstance().getDeviceVOById(IPC));
        DeviceSetFragActivity again = open(main, DeviceSetFragActivity.class);
        assertTrue(until(() -> auth.equals(text(again, R.id.tv_share_auth))));
        assertEquals(1, ((GridView) again.findViewById(R.id.gv_list_grid)).getAdapter().getCount());
    }

    @Test
    public void shownAuthorityIsTheSelectedShares() throws Exception {
        openHub();
        AdapterUtil.operateShare(main, R.id.iv_device_share, FList.getInstance().getDeviceVOById(IPC));
        DeviceSetFragActivity share = open(main, DeviceSetFragActivity.class);
        // Two accounts are shared in turn: a with preview only, b with preview and playback.
        for (String friend : new String[] {"a@sim.example", "b@sim.example"}) {
            StubServer.addUser(friend, "Friend0pw");
            tap(share, R.id.right_operate);
            Dialog add = ShadowDialog.getLatestDialog();
            ((EditText) add.findViewById(R.id.et_share_account)).setText(friend);
            if (friend.startsWith("b")) {
                tap(add.findViewById(R.id.ll_playback));
            }
            tap(add.findViewById(R.id.btn_ok));
            assertTrue(until(() -> !add.isShowing()));
        }
        // The text shows the first share's authority, which is preview only.
        assertEquals(share.getString(R.string.device_share_preview), text(share, R.id.tv_share_auth));

        GridView grid = share.findViewById(R.id.gv_list_grid);
        // The long-click listener is called directly for item 0 with no view; confirming deletes
        // that share and leaves b, whose authority is then shown.
        grid.getOnItemLongClickListener().onItemLongClick(grid, null, 0, 0);
        tap(ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok));
        assertTrue(until(() -> grid.getAdapter().getCount() == 1));
        assertEquals(share.getString(R.string.device_share_preview) + "," + share.getString(R.string.device_share_playback),
                text(share, R.id.tv_share_auth));
    }

    @Test
    public void irCutModeIsShownAndChangedOnTheCamera() throws Exception {
        openHub();
        // The hub shows the mode as label, colon, value; the camera starts in auto.
        assertEquals(hub.getString(R.string.set_ircut) + ": " + hub.getString(R.string.ircut_auto), text(hub, R.id.tv_set_ircut));
        DeviceSetFragActivity ircut = openRow(R.id.ll_set_ircut);
        assertTrue(((RadioButton) ircut.findViewById(R.id.rb_ircut_auto)).isChecked());

        tap(ircut, R.id.rb_ircut_night);
        // Picking night saves at once, without a save button.
        assertEquals(ircut.getString(R.string.save_success), toast());
        assertTrue(((RadioButton) ircut.findViewById(R.id.rb_ircut_night)).isChecked());
        // answer sends getIRcutSetting for channel 0 and returns the RET_GET_IRCUT_SETTING reply,
        // so the mode is checked on the camera.
        assertEquals("night", answer("RET_GET_IRCUT_SETTING",
                () -> DevicesManage.getInstance().getIRcutSetting(IPC, "0")).getStringExtra("mode"));
        assertEquals(hub.getString(R.string.set_ircut) + ": " + hub.getString(R.string.ircut_night), text(reopenHub(), R.id.tv_set_ircut));
        assertTrue(((RadioButton) openRow(R.id.ll_set_ircut).findViewById(R.id.rb_ircut_night)).isChecked());
    }
}
