/*
 * Drives the message tab end to end. It stores three push records for one device and checks that
 * they collapse into a single device row with a count. It then opens that device's message list
 * and checks read marking, live preview, single delete and bulk delete, each against counts read
 * back from the database. setUp resets state and logs in, so every test starts from the same empty
 * store.
 */
package com.velleno.vstream.activity;

import static com.velleno.vstream.Jobs.*;
import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.velleno.vstream.AppTestRunner;
import com.velleno.vstream.R;
import com.velleno.vstream.db.DBManager;
import com.velleno.vstream.entity.PushVO;
import com.velleno.vstream.fragment.MessageFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

/** The message tab and the message list of a device. */
@RunWith(AppTestRunner.class)
public class MessageJobsTest {

    @Before
    public void setUp() throws Exception {
        reset();
        login();
    }

    /**
     * Counts stored push records, optionally filtered by read state. Null leaves the lookup flag
     * unset on the filter object, so the count covers read and unread records alike; the delete
     * checks rely on this.
     */
    private static int stored(Boolean read) {
        PushVO where = new PushVO();
        if (read != null) {
            where.setLookup(read);
        }
        return DBManager.getCountPush(RuntimeEnvironment.getApplication(), where);
    }

    @Test
    public void messagesAreReadMarkedDeletedAndPreviewed() {
        Application app = RuntimeEnvironment.getApplication();
        // The three records share the device id and differ only in day, message and last field.
        // The list shows three rows, with index 0 the newest and index 2 the oldest.
        for (int i = 1; i <= 3; i++) {
            DBManager.addPush(app, new PushVO("1", IPC, "0", "Gate", "2024-05-0" + i + " 10:00:00", "m" + i, String.valueOf(i)));
        }
        MainActivity main = main();
        tap(main, R.id.ll_tab_message);
        ListView devices = fragment(main, MessageFragment.class).findViewById(R.id.lv_push_message);
        // One device id gives one row in the overview, and its count label reads 3 for the three
        // records.
        assertEquals(1, devices.getAdapter().getCount());
        assertEquals("3", text(devices.getAdapter().getView(0, null, devices), R.id.tv_push_count));
        pick(devices, 0);
        MessageActivity screen = open(main, MessageActivity.class);
        assertEquals(IPC, screen.getIntent().getStringExtra("DID"));
        ListView lv = screen.findViewById(R.id.lv_push_message);
        assertEquals(3, lv.getAdapter().getCount());
        pick(lv, 0); // read the newest
        assertEquals(1, stored(true));

        tap(lv.getAdapter().getView(1, null, lv).findViewById(R.id.iv_live)); // preview live
        tapDialog(R.id.tv_preview);
        Intent live = next(screen);
        assertEquals(DeviceInfoActivity.class.getName() + " " + IPC + " 0",
                live.getComponent().getClassName() + " " + live.getStringExtra("DID") + " " + live.getIntExtra("type", -1));

        // The long-click listener is called directly at position 2. Once the dialog is confirmed,
        // two of the three records remain.
        lv.getOnItemLongClickListener().onItemLongClick(lv, null, 2, 2); // delete the oldest
        tapDialog(R.id.btn_ok);
        assertEquals(2, stored(null));

        tap(screen, R.id.right_operate); // edit, then select all
        tap(screen, R.id.right_operate);
        tap(screen, R.id.btn_all_read);
        // Both remaining records now count as read, including the one read earlier, so the count
        // is 2 rather than 1.
        assertEquals(2, stored(true));

        tap(screen, R.id.iv_delete_one); // delete all selected
        tapDialog(R.id.btn_ok);
        assertEquals(0, stored(null));
        // Once the store is empty, the ll_explain view becomes visible.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.ll_explain).getVisibility());
    }
}
