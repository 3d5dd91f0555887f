package com.velleno.vstream.activity;

import static com.velleno.vstream.activity.Tabs.DID;
import static com.velleno.vstream.activity.Tabs.click;
import static com.velleno.vstream.activity.Tabs.dialogView;
import static com.velleno.vstream.activity.Tabs.main;
import static com.velleno.vstream.activity.Tabs.tab;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.velleno.vstream.AppTestRunner;
import com.velleno.vstream.Jobs;
import com.velleno.vstream.R;
import com.velleno.vstream.db.DBManager;
import com.velleno.vstream.entity.DownLoadVO;
import com.velleno.vstream.entity.FileVO;
import com.velleno.vstream.fragment.HomeFragment;
import com.velleno.vstream.widget.MyImageViewDialog;
import com.welteren.gcd10000.core.global.ConstantsCore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Calendar;

/** J30: the camera's SD-card files, by day and page, downloaded where the app looks for them and opened. */
@RunWith(AppTestRunner.class)
public class DownloadJobsTest {

    @Before
    public void setUp() throws Exception {
        Jobs.reset();
        Jobs.login();
    }

    /** Picks yesterday in the screen's month calendar (the card has recordings on each of the last days). */
    private static void pickYesterday(DownloadActivity screen) throws Exception {
        ViewGroup page = (ViewGroup) screen.findViewById(R.id.lv_playback_list).getParent();
        click(page.getChildAt(page.getChildCount() - 1));                  // the day below the list (rows have a tv_time too)
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DATE, -1);
        if (day.get(Calendar.DATE) == day.getActualMaximum(Calendar.DATE)) {
            click(dialogView(R.id.iv_mydate_prev));
        }
        View grid = dialogView(R.id.ll_calendar);
        Calendar first = (Calendar) day.clone();
        first.set(Calendar.DATE, 1);
        int cell = first.get(Calendar.DAY_OF_WEEK) - 1 + day.get(Calendar.DATE) - 1;
        float x = grid.getWidth() / 7f * (cell % 7 + 0.5f), y = grid.getHeight() / 7f * (cell / 7 + 1.5f);
        long t = SystemClock.uptimeMillis();
        grid.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        grid.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y, 0));
        click(dialogView(R.id.btn_ok));
        Jobs.idle(1000);
    }

    /** Downloads the first file of the list and checks it landed whole, with one row, where the screen looks for it. */
    private static File download(DownloadActivity screen, String folder) throws Exception {
        ListView files = screen.findViewById(R.id.lv_playback_list);
        assertTrue(files.getAdapter().getCount() > 2);                      // the list's header and footer, and files
        DownLoadVO first = (DownLoadVO) files.getAdapter().getItem(1);
        ShadowToast.reset();
        click(files.getAdapter().getView(1, null, files).findViewById(R.id.iv_download));
        click(dialogView(R.id.tv_download));
        for (int i = 0; i < 100 && !(app().getString(R.string.playback_download_success)).equals(ShadowToast.getTextOfLatestToast()); i++) {
            Jobs.idle(100);
        }
        File got = new File(ConstantsCore.SCREENSHOT_DIR + folder + "/" + DID + "/" + first.getFileName());
        assertEquals(first.getSize() + " 1", got.length() + " " + first.getDownloadType());
        assertEquals(1, DBManager.findBatchFileInfo(app(), new FileVO(DID, got.getPath(), (Integer) null), 0, 10).size());
        Thread.sleep(510);
        files.performItemClick(null, 1, 1);                                   // open it
        return got;
    }

    private static android.app.Application app() {
        return RuntimeEnvironment.getApplication();
    }

    @Test
    public void sdFilesAreListedDownloadedAndOpened() throws Exception {
        MainActivity main = main();
        ListView devices = tab(main, HomeFragment.class).findViewById(R.id.lv_device_info);
        click(devices.getAdapter().getView(devices.getHeaderViewsCount(), null, devices).findViewById(R.id.ll_images));
        DownloadActivity screen = Robolectric.buildActivity(DownloadActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        assertEquals(1, screen.fileType);                                     // pictures
        pickYesterday(screen);
        download(screen, "picture");
        assertTrue(ShadowDialog.getLatestDialog() instanceof MyImageViewDialog);

        ShadowDialog.getLatestDialog().dismiss();
        click(screen.findViewById(R.id.ll_video));                           // recordings of the same day
        Jobs.idle(1000);
        File video = download(screen, "video");
        click(dialogView(R.id.tv_download));                                 // play the local copy
        Intent local = shadowOf(screen).getNextStartedActivity();
        assertEquals(LiveLocalActivity.class.getName() + " " + video.getName(),
                local.getComponent().getClassName() + " " + ((DownLoadVO) local.getSerializableExtra("downloadVO")).getFileName());
    }
}
