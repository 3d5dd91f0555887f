package com.velleno.vstream.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.velleno.stub.server.StubServer;
import com.velleno.vstream.Jobs;
import com.velleno.vstream.R;
import com.velleno.vstream.global.FList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;


import com.velleno.vstream.AppTestRunner;

/** Jobs J18, J21-J25: adding a device from the Home "+" menu and the dormant add screens. */
@RunWith(AppTestRunner.class)
public class AddDeviceJobsTest {

    private static final String NEW_DID = "NGLSPP-000003-SIMCC";

    @Before
    public void setUp() throws Exception {
        Jobs.reset();
        FList.getInstance().clear();
    }

    /** Lets the 500 ms of real time that Utils.isFastDoubleClick wants between taps pass first. */
    static void click(View v) {
        try {
            Thread.sleep(550);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        v.performClick();
    }

    static <T extends Activity> T start(Class<T> screen, Intent intent) {
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    static Intent intent(Class<?> screen) {
        return new Intent(RuntimeEnvironment.getApplication(), screen);
    }

    private static void fill(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    // J21: menu "manually add" -> DeviceAddActivity; DID + name + pwd -> on the server and in the list.
    @Test
    public void manualAddPutsTheDeviceOnTheServerAndInTheList() {
        Jobs.login();
        DeviceAddActivity add = start(DeviceAddActivity.class, intent(DeviceAddActivity.class));
        fill(add, R.id.et_device_id, NEW_DID);
        fill(add, R.id.et_device_name, "Garage");
        fill(add, R.id.et_device_password, "secret12");
        click(add.findViewById(R.id.btn_submit));
        Jobs.idle(2000);

        StubServer.Device d = StubServer.devicesOf(StubServer.MAIL).stream()
                .filter(x -> x.did().equals(NEW_DID)).findFirst().orElse(null);
        assertNotNull(d);
        assertEquals("Garage", d.name());
        assertEquals("admin", d.user());
        assertEquals("secret12", d.pwd());
        assertNotNull(FList.getInstance().getDeviceVOById(NEW_DID));
        assertEquals(add.getString(R.string.add_device_success), ShadowToast.getTextOfLatestToast());
        assertEquals(Activity.RESULT_OK, shadowOf(add).getResultCode());
        assertTrue(add.isFinishing());
    }

    // J21 refusals: a malformed ID, an ID already in the list, and one the account already holds.
    @Test
    public void manualAddRefusesMalformedAndAlreadyAddedIds() {
        Jobs.login();
        DeviceAddActivity add = start(DeviceAddActivity.class, intent(DeviceAddActivity.class));
        fill(add, R.id.et_device_name, "Garage");
        fill(add, R.id.et_device_password, "secret12");
        fill(add, R.id.et_device_id, "NGLSPP-03-SIMCC");
        click(add.findViewById(R.id.btn_submit));
        assertEquals(add.getString(R.string.device_id_length), ShadowToast.getTextOfLatestToast());

        com.velleno.vstream.entity.DeviceVO listed = new com.velleno.vstream.entity.DeviceVO();
        listed.setDid(NEW_DID);
        FList.getInstance().put(listed);
        fill(add, R.id.et_device_id, NEW_DID.replace("-", ""));
        click(add.findViewById(R.id.btn_submit));
        assertEquals(add.getString(R.string.device_exists, ""), ShadowToast.getTextOfLatestToast());

        fill(add, R.id.et_device_id, StubServer.SIM_DID);
        click(add.findViewById(R.id.btn_submit));
        Jobs.idle(2000);
        assertEquals(add.getString(R.string.add_device_exists), ShadowToast.getTextOfLatestToast());
        assertEquals(1, StubServer.devicesOf(StubServer.MAIL).size());
    }
}
