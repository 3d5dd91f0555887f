package com.velleno.vstream.global;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Context;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import com.velleno.vstream.AppTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(AppTestRunner.class)
@Config(application = Application.class)
public class NpcCommonTest {

    @Test
    public void userIdIsTheLoggedInAccountOrTheLocalId() {
        Context context = RuntimeEnvironment.getApplication();
        assertEquals("-1", NpcCommon.getUserID(context));

        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("account", "").commit();
        assertEquals("-1", NpcCommon.getUserID(context));

        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("account", "user@sim.example").commit();
        assertEquals("user@sim.example", NpcCommon.getUserID(context));
    }
}
