package com.velleno.vstream.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;

import android.app.Application;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import com.velleno.vstream.AppTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(AppTestRunner.class)
@Config(application = Application.class)
public class FileUtilTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void copyReplacesTheTargetAndAMissingSourceLeavesNone() throws Exception {
        File src = tmp.newFile("logo.png");
        byte[] bytes = new byte[20000];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) i;
        }
        Files.write(src.toPath(), bytes);
        File dst = new File(tmp.getRoot(), "photos/sub/logo.png");

        FileUtil.copyFile(src, dst);
        assertArrayEquals(bytes, Files.readAllBytes(dst.toPath()));

        Files.write(src.toPath(), "new".getBytes(StandardCharsets.UTF_8));
        FileUtil.copyFile(src, dst);
        assertArrayEquals("new".getBytes(StandardCharsets.UTF_8), Files.readAllBytes(dst.toPath()));

        File none = new File(tmp.getRoot(), "none.png");
        FileUtil.copyFile(new File(tmp.getRoot(), "missing.png"), none);
        assertFalse(none.exists());
    }
}
