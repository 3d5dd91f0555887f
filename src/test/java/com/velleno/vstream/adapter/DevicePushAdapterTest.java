package com.velleno.vstream.adapter;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.velleno.vstream.R;
import com.velleno.vstream.entity.PushVO;

import org.junit.Test;
import org.junit.runner.RunWith;
import com.velleno.vstream.AppTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Arrays;

@RunWith(AppTestRunner.class)
@Config(application = Application.class)
public class DevicePushAdapterTest {
    private final Context context = RuntimeEnvironment.getApplication();

    private static PushVO push(String did, String devName, String count) {
        PushVO vo = new PushVO();
        vo.setDid(did);
        vo.setDevName(devName);
        vo.setCount(count);
        return vo;
    }

    @Test
    public void rowShowsDeviceNameOrDidAndOnlyAPositiveUnreadCount() {
        DevicePushAdapter adapter = new DevicePushAdapter(context, Arrays.asList(
                push("NGLSPP-000001-SIMAA", "Door", "4"),
                push("NZWYZP-000002-SIMBB", null, "0"),
                push("NZWYZP-000003-SIMCC", "", null)));
        FrameLayout parent = new FrameLayout(context);

        View door = adapter.getView(0, null, parent);
        assertEquals("Door", ((TextView) door.findViewById(R.id.tv_name)).getText().toString());
        assertEquals("NGLSPP-000001-SIMAA", ((TextView) door.findViewById(R.id.tv_did)).getText().toString());
        TextView count = door.findViewById(R.id.tv_push_count);
        assertEquals(View.VISIBLE, count.getVisibility());
        assertEquals("4", count.getText().toString());

        // The same row reused for a device without a name and without unread messages.
        View yard = adapter.getView(1, door, parent);
        assertEquals("NZWYZP-000002-SIMBB", ((TextView) yard.findViewById(R.id.tv_name)).getText().toString());
        assertEquals(View.GONE, yard.findViewById(R.id.tv_push_count).getVisibility());

        View unknown = adapter.getView(2, null, parent);
        assertEquals("NZWYZP-000003-SIMCC", ((TextView) unknown.findViewById(R.id.tv_name)).getText().toString());
        assertEquals(View.GONE, unknown.findViewById(R.id.tv_push_count).getVisibility());

        adapter.update(Arrays.asList(push("NGLSPP-000001-SIMAA", "Door", "7")));
        assertEquals(1, adapter.getCount());
        assertEquals("7", ((TextView) adapter.getView(0, null, parent).findViewById(R.id.tv_push_count)).getText().toString());
    }
}
