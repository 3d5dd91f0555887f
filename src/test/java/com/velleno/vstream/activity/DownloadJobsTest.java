package com.velleno.vstream.activity;

import static com.velleno.vstream.Jobs.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.velleno.vstream.AppTestRunner;
import com.velleno.vstream.R;
import com.velleno.vstream.db.DBManager;
import com.velleno.vstream.entity.DownLoadVO;
import com.velleno.vstream.entity.FileVO;
import com.velleno.vstream.fragment.HomeFragment;
import com.velleno.vstream.widget.MyImageViewDialog;
import com.welteren.gcd10000.core.global.ConstantsCore;
import com.welteren.gcd10000.core.global.DevicesManage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Calendar;
import java.util.Locale;

/** The camera's SD-card files, by day and page, downloaded where the app looks for them and opened. */
@RunWith(AppTestRunner.class)
public class DownloadJobsTest {

    @Before
    public void setUp() throws Exception {
        reset();
        login();
    }

    /** Downloads the first file of the list and checks it landed whole, with one row, where the screen looks for it. */
    private static File download(DownloadActivity screen, String folder) {
        ListView files = screen.findViewById(R.id.lv_playback_list);
        assertTrue(files.getAdapter().getCount() > 2); // the list's header and footer, and files
        DownLoadVO first = (DownLoadVO) files.getAdapter().getItem(1);
        ShadowToast.reset();
        tap(files.getAdapter().getView(1, null, files).findViewById(R.id.iv_download));
        tapDialog(R.id.tv_download);
        until(() -> screen.getString(R.string.playback_download_success).equals(toast()));
        File got = new File(ConstantsCore.SCREENSHOT_DIR + folder + "/" + IPC + "/" + first.getFileName());
        assertEquals(first.getSize() + " 1", got.length() + " " + first.getDownloadType());
        assertEquals(1, DBManager.findBatchFileInfo(screen, new FileVO(IPC, got.getPath(), (Integer) null), 0, 10).size());
        pick(files, 1); // open it
        return got;
    }

    @Test
    public void sdFilesAreListedDownloadedAndOpened() {
        MainActivity main = main();
        ListView devices = fragment(main, HomeFragment.class).findViewById(R.id.lv_device_info);
        tap(devices.getAdapter().getView(devices.getHeaderViewsCount(), null, devices).findViewById(R.id.ll_images));
        DownloadActivity screen = open(main, DownloadActivity.class);
        assertEquals(1, screen.fileType); // pictures
        ViewGroup page = (ViewGroup) screen.findViewById(R.id.lv_playback_list).getParent();
        pickYesterday(page.getChildAt(page.getChildCount() - 1)); // the day below the list (rows have a tv_time too)
        idle(1000);
        int rows = ((ListView) screen.findViewById(R.id.lv_playback_list)).getAdapter().getCount();
        tap(page.getChildAt(page.getChildCount() - 1)); // the same day again: its files replace the list
        tapDialog(R.id.btn_ok);
        idle(1000);
        assertEquals(rows, ((ListView) screen.findViewById(R.id.lv_playback_list)).getAdapter().getCount());
        download(screen, "picture");
        assertTrue(ShadowDialog.getLatestDialog() instanceof MyImageViewDialog);

        ShadowDialog.getLatestDialog().dismiss();
        tap(screen, R.id.ll_video); // recordings of the same day
        idle(1000);
        File video = download(screen, "video");
        tapDialog(R.id.tv_download); // play the local copy
        Intent local = next(screen);
        assertEquals(LiveLocalActivity.class.getName() + " " + video.getName(),
                local.getComponent().getClassName() + " " + ((DownLoadVO) local.getSerializableExtra("downloadVO")).getFileName());

        // The pictures tab opened while a recording downloads: the download leaves the pictures' rows alone.
        ListView files = screen.findViewById(R.id.lv_playback_list);
        DownLoadVO recording = (DownLoadVO) files.getAdapter().getItem(2);
        tap(files.getAdapter().getView(2, null, files).findViewById(R.id.iv_download));
        tapDialog(R.id.tv_download);
        tap(screen, R.id.ll_photo);
        idle(1500);
        for (int i = 1; i < files.getAdapter().getCount() - 1; i++) {
            assertTrue(((DownLoadVO) files.getAdapter().getItem(i)).getFileName().endsWith(".jpg"));
        }

        // Yesterday morning holds one picture: pulled down, the list shows it again.
        tap(screen, R.id.right_operate);
        ListView menu = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        pick(menu, 1); // half day
        assertEquals(3, files.getAdapter().getCount()); // the list's header, the file and the footer
        float pull = 150 * screen.getResources().getDisplayMetrics().density;
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP}) {
            files.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 50, action == MotionEvent.ACTION_DOWN ? 5 : 5 + pull, 0));
        }
        idle(1000);
        assertEquals(3, files.getAdapter().getCount());
        pick(menu, 0); // the whole day again

        // The card formatted (from another phone) once the recording has come: the camera refuses a listed picture,
        // which is told, and the row stays to be downloaded.
        until(() -> "1".equals(recording.getDownloadType()));
        DevicesManage.getInstance().formatSDcard(IPC);
        DownLoadVO gone = (DownLoadVO) files.getAdapter().getItem(2);
        tap(files.getAdapter().getView(2, null, files).findViewById(R.id.iv_download));
        tapDialog(R.id.tv_download);
        idle(500);
        assertEquals(screen.getString(R.string.playback_download_failed) + " 0", toast() + " " + gone.getDownloadType());

        // The 31st picked in a month of 31 days, then the next, shorter month shown: the day kept is that month's last.
        // (Here, not in a test of its own: the screen fixes its download folder when first loaded in a run, so the
        // downloads above fail after another test opened it.)
        TextView date = (TextView) page.getChildAt(page.getChildCount() - 1);
        String shown = date.getText().toString(); // "yyyy-MM-dd ...", the month the calendar opens at
        Calendar month = Calendar.getInstance(), next;
        month.clear();
        month.set(Integer.parseInt(shown.substring(0, 4)), Integer.parseInt(shown.substring(5, 7)) - 1, 1);
        tap(date);
        do {
            month.add(Calendar.MONTH, -1);
            tapDialog(R.id.iv_mydate_prev);
            next = (Calendar) month.clone();
            next.add(Calendar.MONTH, 1);
        } while (month.getActualMaximum(Calendar.DATE) != 31 || next.getActualMaximum(Calendar.DATE) == 31);
        int cell = month.get(Calendar.DAY_OF_WEEK) - 1 + 30; // the 31st
        View grid = dialogView(R.id.ll_calendar);
        float x = grid.getWidth() / 7f * (cell % 7 + 0.5f), y = grid.getHeight() / 7f * (cell / 7 + 1.5f);
        grid.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        grid.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
        tapDialog(R.id.iv_mydate_next);
        tapDialog(R.id.btn_ok);
        next.set(Calendar.DATE, next.getActualMaximum(Calendar.DATE));
        assertTrue(date.getText().toString(), date.getText().toString().startsWith(String.format(Locale.US, "%tF ", next)));
    }
}
