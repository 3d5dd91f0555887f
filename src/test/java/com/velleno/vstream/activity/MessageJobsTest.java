package com.velleno.vstream.activity;

import static com.velleno.vstream.activity.Tabs.DID;
import static com.velleno.vstream.activity.Tabs.click;
import static com.velleno.vstream.activity.Tabs.dialogView;
import static com.velleno.vstream.activity.Tabs.main;
import static com.velleno.vstream.activity.Tabs.tab;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.velleno.vstream.AppTestRunner;
import com.velleno.vstream.Jobs;
import com.velleno.vstream.R;
import com.velleno.vstream.db.DBManager;
import com.velleno.vstream.entity.PushVO;
import com.velleno.vstream.fragment.MessageFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** J32: the message tab and the message list of a device. */
@RunWith(AppTestRunner.class)
public class MessageJobsTest {

    @Before
    public void setUp() throws Exception {
        Jobs.reset();
        Jobs.login();
    }

    private static int stored(Boolean read) {
        PushVO where = new PushVO();
        if (read != null) {
            where.setLookup(read);
        }
        return DBManager.getCountPush(RuntimeEnvironment.getApplication(), where);
    }

    @Test
    public void messagesAreReadMarkedDeletedAndPreviewed() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        for (int i = 1; i <= 3; i++) {
            DBManager.addPush(app, new PushVO("1", DID, "0", "Gate", "2024-05-0" + i + " 10:00:00", "m" + i, String.valueOf(i)));
        }
        MainActivity main = main();
        click(main.findViewById(R.id.ll_tab_message));
        ListView devices = tab(main, MessageFragment.class).findViewById(R.id.lv_push_message);
        assertEquals(1, devices.getAdapter().getCount());
        assertEquals("3", ((TextView) devices.getAdapter().getView(0, null, devices).findViewById(R.id.tv_push_count)).getText());
        Thread.sleep(510);
        devices.performItemClick(null, 0, 0);
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(DID, open.getStringExtra("DID"));

        MessageActivity screen = Robolectric.buildActivity(MessageActivity.class, open).setup().get();
        ListView lv = screen.findViewById(R.id.lv_push_message);
        assertEquals(3, lv.getAdapter().getCount());
        Thread.sleep(510);
        lv.performItemClick(null, 0, 0);                                  // read the newest
        assertEquals(1, stored(true));

        click(lv.getAdapter().getView(1, null, lv).findViewById(R.id.iv_live));   // preview live
        click(dialogView(R.id.tv_preview));
        Intent live = shadowOf(screen).getNextStartedActivity();
        assertEquals(DeviceInfoActivity.class.getName() + " " + DID + " 0",
                live.getComponent().getClassName() + " " + live.getStringExtra("DID") + " " + live.getIntExtra("type", -1));

        lv.getOnItemLongClickListener().onItemLongClick(lv, null, 2, 2);   // delete the oldest
        click(dialogView(R.id.btn_ok));
        assertEquals(2, stored(null));

        click(screen.findViewById(R.id.right_operate));                   // edit, then select all
        click(screen.findViewById(R.id.right_operate));
        click(screen.findViewById(R.id.btn_all_read));
        assertEquals(2, stored(true));

        click(screen.findViewById(R.id.iv_delete_one));                   // delete all selected
        click(dialogView(R.id.btn_ok));
        assertEquals(0, stored(null));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.ll_explain).getVisibility());
    }
}
