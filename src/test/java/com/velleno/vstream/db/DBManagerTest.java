package com.velleno.vstream.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import com.velleno.vstream.entity.DeviceVO;
import com.velleno.vstream.entity.PageVO;
import com.velleno.vstream.entity.PushVO;

import org.junit.Test;
import org.junit.runner.RunWith;
import com.velleno.vstream.AppTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.List;

@RunWith(AppTestRunner.class)
@Config(application = Application.class)
public class DBManagerTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void savedDeviceIsFoundAndUnknownDidIsNot() {
        DeviceVO saved = new DeviceVO("user@sim.example", "NGLSPP-000001-SIMAA", "Door", "admin", "admin123", 0);
        saved.setHideImage(true);
        DBManager.addDevice(context, saved);

        List<DeviceVO> found = DBManager.findDevices(context, new DeviceVO("user@sim.example", "NGLSPP-000001-SIMAA"));
        assertEquals(1, found.size());
        assertEquals("Door", found.get(0).getName());
        assertEquals("admin123", found.get(0).getPassword());
        assertEquals(Boolean.TRUE, found.get(0).getHideImage());
        assertTrue(DBManager.findDevices(context, new DeviceVO("user@sim.example", "NGLSPP-999999-NONEX")).isEmpty());

        DBManager.deleteDevices(context, new DeviceVO("user@sim.example", "NGLSPP-000001-SIMAA"));
        assertTrue(DBManager.findDevices(context, new DeviceVO("user@sim.example", "NGLSPP-000001-SIMAA")).isEmpty());
    }

    @Test
    public void pushesAreCountedReadAndRemovedByExample() {
        DBManager.addPush(context, new PushVO("5", "NGLSPP-000001-SIMAA", "0", "Door", "2026-12-01 10:00:00", "1", "1"));
        DBManager.addPush(context, new PushVO("6", "NGLSPP-000001-SIMAA", "0", "Door", "2026-12-01 11:00:00", "1", "2"));
        DBManager.addPush(context, new PushVO("5", "NZWYZP-000002-SIMBB", "0", "Yard", "2026-12-01 12:00:00", "1", "3"));

        List<PushVO> newestFirst = DBManager.findBatchPush(context, new PushVO(), new PageVO("time", "desc"), 0, 1);
        assertEquals("3", newestFirst.get(0).getCount());
        PushVO byDevice = new PushVO();
        byDevice.setDid("NGLSPP-000001-SIMAA");
        assertEquals(2, DBManager.getCountPush(context, byDevice));

        PushVO read = new PushVO("5", "NGLSPP-000001-SIMAA", "0", "2026-12-01 10:00:00");
        read.setLookup(true);
        DBManager.updatePush(context, read);
        List<PushVO> rows = DBManager.findBatchPush(context, byDevice, new PageVO("time", "asc"), 0, 10);
        assertEquals(Boolean.TRUE, rows.get(0).getLookup());

        DBManager.removePush(context, Arrays.asList(rows.get(0)));
        assertEquals(1, DBManager.getCountPush(context, byDevice));
    }
}
