/*
 * Seeds one snapshot and one recording for the same camera, each as a file with a database row,
 * then walks the Album tab from the device list into the picture grid and then the video grid.
 * Each kind is opened once and then deleted, and each delete is checked both on disk and in the
 * file rows. Before each test, setUp resets shared state and logs in, and rows counts the file
 * rows for IPC filtered by path.
 */
package com.velleno.vstream.activity;

import static com.velleno.vstream.Jobs.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.widget.AdapterView;
import android.widget.ListView;

import com.velleno.vstream.AppTestRunner;
import com.velleno.vstream.R;
import com.velleno.vstream.db.DBManager;
import com.velleno.vstream.entity.FileVO;
import com.velleno.vstream.fragment.AlbumFragment;
import com.welteren.core.utils.PublicFunction;
import com.welteren.gcd10000.core.global.ConstantsCore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

/** The Album tab lists the local snapshots and recordings per camera, opens and deletes them. */
@RunWith(AppTestRunner.class)
public class AlbumJobsTest {

    @Before
    public void setUp() throws Exception {
        reset();
        login();
    }

    /**
     * With a null path this counts both seeded rows, as the check right after seeding expects 2.
     */
    private static int rows(String path) {
        return DBManager.findBatchFileInfo(RuntimeEnvironment.getApplication(), new FileVO(IPC, path, (Integer) null), 0, 10).size();
    }

    @Test
    public void albumListsOpensAndDeletesLocalFiles() throws Exception {
        // A snapshot and a recording as the live view keeps them: <DID>_<ms>.jpg / .mp4 with a row each.
        Application app = RuntimeEnvironment.getApplication();
        String jpg = ConstantsCore.SCREENSHOT_DIR + IPC + "_1714550400000.jpg";
        String mp4 = ConstantsCore.SCREENSHOT_DIR + IPC + "_1714554000000.mp4";
        PublicFunction.saveImageToGallery(app, Bitmap.createBitmap(64, 36, Bitmap.Config.ARGB_8888), ConstantsCore.SCREENSHOT_DIR, new File(jpg).getName());
        String odd = ConstantsCore.SCREENSHOT_DIR + IPC + "_clip.mp4"; // a time part that is no number: left out of the list
        // Only the recording and the odd clip are written here, as 1024 zero bytes each; the
        // picture file comes from saveImageToGallery above.
        for (String path : new String[]{mp4, odd}) {
            try (FileOutputStream out = new FileOutputStream(path)) {
                out.write(new byte[1024]);
            }
        }
        // Only the picture and the recording get rows; the odd clip has a file but no row.
        DBManager.addFileInfo(app, new FileVO(IPC, jpg, "IPC"));
        DBManager.addFileInfo(app, new FileVO(IPC, mp4, "IPC"));
        assertEquals(2, rows(null));

        MainActivity main = main();
        tap(main, R.id.ll_tab_album);
        ListView devices = fragment(main, AlbumFragment.class).findViewById(R.id.lv_album_device);
        // Both files belong to IPC, so the device list has a single entry.
        assertEquals(1, devices.getAdapter().getCount());
        pick(devices, 0);
        AlbumActivity album = open(main, AlbumActivity.class);
        AdapterView<?> grid = album.findViewById(R.id.gv_list_grid);
        // The grid holds only the picture, since the recording belongs to the video tab.
        assertEquals(1, grid.getAdapter().getCount());
        pick(grid, 0); // opens the picture viewer
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().dismiss();
        tap(album, R.id.right_operate); // delete mode, pick, delete
        pick(grid, 0);
        tap(album, R.id.iv_delete_one);
        tapDialog(R.id.btn_ok);
        assertFalse(new File(jpg).exists());
        assertEquals(0, rows(jpg));

        tap(fragment(main, AlbumFragment.class).findViewById(R.id.ll_video));
        // The device list still has one entry after the picture was deleted, because the recording
        // remains.
        assertEquals(1, devices.getAdapter().getCount());
        pick(devices, 0);
        VideoActivity videos = open(main, VideoActivity.class);
        AdapterView<?> vgrid = videos.findViewById(R.id.gv_list_grid);
        assertEquals(1, vgrid.getAdapter().getCount());
        pick(vgrid, 0); // plays the recording
        Intent play = next(videos);
        // Class name and URL are joined so that one assertion shows both values if either differs.
        assertEquals(FullScreenActivity.class.getName() + " " + mp4, play.getComponent().getClassName() + " " + play.getStringExtra("URL"));
        // The long press is fired through the grid's listener directly, with no row view, for
        // position 0.
        vgrid.getOnItemLongClickListener().onItemLongClick(vgrid, null, 0, 0);
        tapDialog(R.id.btn_ok);
        assertFalse(new File(mp4).exists());
        assertEquals(0, rows(mp4));
        // The odd clip has no row, so the test removes its file itself.
        new File(odd).delete();
    }
}
