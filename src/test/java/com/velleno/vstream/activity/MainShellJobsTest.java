/*
 * Switches MainActivity through its four tabs, then checks the unread-alarm badge and what Back
 * does. After each tab tap, the helper shown returns the single visible fragment and fails if more
 * than one is visible at once. Two push rows for the simulated camera must turn the hidden badge
 * into "2". Back must finish the screen and empty the device list.
 */
package com.velleno.vstream.activity;

import static com.velleno.vstream.Jobs.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.velleno.stub.server.StubServer;
import com.velleno.vstream.AppTestRunner;
import com.velleno.vstream.R;
import com.velleno.vstream.db.DBManager;
import com.velleno.vstream.entity.PushVO;
import com.velleno.vstream.fragment.AlbumFragment;
import com.velleno.vstream.fragment.HomeFragment;
import com.velleno.vstream.fragment.MessageFragment;
import com.velleno.vstream.fragment.MyFragment;
import com.velleno.vstream.global.FList;

import org.junit.Test;
import org.junit.runner.RunWith;

/** The main screen's four tabs, the unread badge and Back. */
@RunWith(AppTestRunner.class)
public class MainShellJobsTest {

    /** The one fragment shown in the tab container. */
    private static Fragment shown(MainActivity main) {
        // Stays null if nothing is visible; a second visible fragment fails the assertion below.
        Fragment visible = null;
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f.isVisible()) {
                assertEquals(null, visible);
                visible = f;
            }
        }
        return visible;
    }

    @Test
    public void tabsBadgeAndBack() throws Exception {
        // The class has no @Before, so state is reset and the user logged in here.
        reset();
        login();
        MainActivity main = main();
        assertTrue(shown(main) instanceof HomeFragment);
        tap(main, R.id.ll_tab_message);
        assertTrue(shown(main) instanceof MessageFragment);
        tap(main, R.id.ll_tab_album);
        assertTrue(shown(main) instanceof AlbumFragment);
        tap(main, R.id.ll_tab_my);
        assertTrue(shown(main) instanceof MyFragment);
        tap(main, R.id.ll_tab_home);
        assertTrue(shown(main) instanceof HomeFragment);
        // No unread alarm: no badge. Two alarms arrive for the camera (each push row counts the unread ones).
        idle(1500);
        assertEquals(View.GONE, main.tv_push_msg.getVisibility());
        // Both rows share the simulated camera's id and differ in time and last field; with two
        // unread alarms the badge must read "2".
        DBManager.addPush(main, new PushVO("1", StubServer.SIM_DID, "0", "Sim camera", "20250101120000", "motion", "1"));
        DBManager.addPush(main, new PushVO("1", StubServer.SIM_DID, "0", "Sim camera", "20250101120500", "motion", "2"));
        // The badge is not updated within addPush, so the test polls until it shows.
        until(() -> main.tv_push_msg.getVisibility() == View.VISIBLE);
        assertEquals("2", main.tv_push_msg.getText().toString());
        // Back leaves the app and lets every camera go.
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(main.isFinishing());
        // The device map is polled because it empties only some time after Back.
        assertTrue(until(() -> FList.getInstance().map().isEmpty()));
    }
}
