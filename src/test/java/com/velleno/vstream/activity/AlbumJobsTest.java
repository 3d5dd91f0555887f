package com.velleno.vstream.activity;

import static com.velleno.vstream.activity.Tabs.DID;
import static com.velleno.vstream.activity.Tabs.click;
import static com.velleno.vstream.activity.Tabs.dialogView;
import static com.velleno.vstream.activity.Tabs.main;
import static com.velleno.vstream.activity.Tabs.tab;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.widget.AdapterView;
import android.widget.ListView;

import com.velleno.vstream.AppTestRunner;
import com.velleno.vstream.Jobs;
import com.velleno.vstream.R;
import com.velleno.vstream.db.DBManager;
import com.velleno.vstream.entity.FileVO;
import com.velleno.vstream.fragment.AlbumFragment;
import com.welteren.core.utils.PublicFunction;
import com.welteren.gcd10000.core.global.ConstantsCore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

/** J31: the Album tab lists the local snapshots and recordings per camera, opens and deletes them. */
@RunWith(AppTestRunner.class)
public class AlbumJobsTest {

    @Before
    public void setUp() throws Exception {
        Jobs.reset();
        Jobs.login();
    }

    private static int rows(String path) {
        return DBManager.findBatchFileInfo(RuntimeEnvironment.getApplication(), new FileVO(DID, path, (Integer) null), 0, 10).size();
    }

    @Test
    public void albumListsOpensAndDeletesLocalFiles() throws Exception {
        // A snapshot and a recording as the live view keeps them: <DID>_<ms>.jpg / .mp4 with a row each.
        Application app = RuntimeEnvironment.getApplication();
        String jpg = ConstantsCore.SCREENSHOT_DIR + DID + "_1714550400000.jpg";
        String mp4 = ConstantsCore.SCREENSHOT_DIR + DID + "_1714554000000.mp4";
        PublicFunction.saveImageToGallery(app, Bitmap.createBitmap(64, 36, Bitmap.Config.ARGB_8888), ConstantsCore.SCREENSHOT_DIR, new File(jpg).getName());
        try (FileOutputStream out = new FileOutputStream(mp4)) {
            out.write(new byte[1024]);
        }
        DBManager.addFileInfo(app, new FileVO(DID, jpg, "IPC"));
        DBManager.addFileInfo(app, new FileVO(DID, mp4, "IPC"));
        assertEquals(2, rows(null));

        MainActivity main = main();
        click(main.findViewById(R.id.ll_tab_album));
        ListView devices = tab(main, AlbumFragment.class).findViewById(R.id.lv_album_device);
        assertEquals(1, devices.getAdapter().getCount());
        Thread.sleep(510);
        devices.performItemClick(null, 0, 0);
        AlbumActivity album = Robolectric.buildActivity(AlbumActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        AdapterView<?> grid = album.findViewById(R.id.gv_list_grid);
        assertEquals(1, grid.getAdapter().getCount());
        Thread.sleep(510);
        grid.performItemClick(null, 0, 0);                                   // opens the picture viewer
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().dismiss();
        click(album.findViewById(R.id.right_operate));                        // delete mode, pick, delete
        Thread.sleep(510);
        grid.performItemClick(null, 0, 0);
        click(album.findViewById(R.id.iv_delete_one));
        click(dialogView(R.id.btn_ok));
        assertFalse(new File(jpg).exists());
        assertEquals(0, rows(jpg));

        click(tab(main, AlbumFragment.class).findViewById(R.id.ll_video));
        assertEquals(1, devices.getAdapter().getCount());
        Thread.sleep(510);
        devices.performItemClick(null, 0, 0);
        VideoActivity videos = Robolectric.buildActivity(VideoActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        AdapterView<?> vgrid = videos.findViewById(R.id.gv_list_grid);
        assertEquals(1, vgrid.getAdapter().getCount());
        Thread.sleep(510);
        vgrid.performItemClick(null, 0, 0);                                  // plays the recording
        Intent play = shadowOf(videos).getNextStartedActivity();
        assertEquals(FullScreenActivity.class.getName() + " " + mp4, play.getComponent().getClassName() + " " + play.getStringExtra("URL"));
        vgrid.getOnItemLongClickListener().onItemLongClick(vgrid, null, 0, 0);
        click(dialogView(R.id.btn_ok));
        assertFalse(new File(mp4).exists());
        assertEquals(0, rows(mp4));
    }
}
