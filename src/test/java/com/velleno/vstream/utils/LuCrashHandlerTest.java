package com.velleno.vstream.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import com.velleno.vstream.AppTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(AppTestRunner.class)
@Config(application = Application.class)
public class LuCrashHandlerTest {
    private final Thread.UncaughtExceptionHandler original = Thread.getDefaultUncaughtExceptionHandler();

    @After
    public void restore() {
        Thread.setDefaultUncaughtExceptionHandler(original);
    }

    @Test
    public void crashIsWrittenToAFileAndPassedOn() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        AtomicReference<Throwable> passedOn = new AtomicReference<>();
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> passedOn.set(e));

        LuCrashHandler.getInstance().init(context);
        assertSame(LuCrashHandler.getInstance(), Thread.getDefaultUncaughtExceptionHandler());

        IllegalStateException crash = new IllegalStateException("camera list broke");
        LuCrashHandler.getInstance().uncaughtException(Thread.currentThread(), crash);

        assertSame(crash, passedOn.get());
        File[] logs = new File(context.getFilesDir(), "crash").listFiles();
        assertEquals(1, logs.length);
        String text = new String(Files.readAllBytes(logs[0].toPath()), StandardCharsets.UTF_8);
        assertTrue(text.contains("IllegalStateException: camera list broke"));
    }
}
