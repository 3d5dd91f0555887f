/*
 * Puts a FilePagerAdapter over three paths to missing files into a GalleryViewPager and records
 * every tap, destroy and page-change callback in order. It changes pages, removes the last path
 * and then clears the list, idling the main looper after each step so posted work runs. It checks
 * the recorded sequence at the end.
 */
package com.velleno.vstream.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import com.velleno.vstream.AppTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(AppTestRunner.class)
@Config(application = Application.class)
public class FilePagerAdapterTest {

    @Test
    public void pageChangesAreReportedAndAnEmptyPagerEndsTheViewer() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final List<String> events = new ArrayList<>();
        // A mutable list the adapter reads from: the removals below go through this list, then
        // notifyDataSetChanged.
        List<String> paths = new ArrayList<>(Arrays.asList("/nowhere/a.jpg", "/nowhere/b.jpg", "/nowhere/c.jpg"));
        FilePagerAdapter adapter = new FilePagerAdapter(activity, paths);
        adapter.setOnImageClickListeneer(new OnImageClikListiner() {
            @Override
            public void onPhotoClicked() {
                events.add("tap");
            }

            @Override
            public void onPagerDestroy() {
                events.add("destroy");
            }
        });
        adapter.setOnItemChangeListener(new BasePagerAdapter.OnItemChangeListener() {
            @Override
            public void onItemChange(int currentPosition) {
                events.add("page " + currentPosition);
            }
        });
        GalleryViewPager pager = new GalleryViewPager(activity);
        activity.setContentView(pager);
        pager.setAdapter(adapter);
        // Idling lets the pager create its first page; mCurrentView is read directly as the
        // pager's page field.
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(pager.mCurrentView);

        // false makes the jump immediate, so the change is reported without animation.
        pager.setCurrentItem(2, false);
        shadowOf(Looper.getMainLooper()).idle();
        // Same page again: no new report.
        pager.setCurrentItem(2, false);
        shadowOf(Looper.getMainLooper()).idle();

        // Deleting the last picture shows the one before it.
        paths.remove(2);
        adapter.notifyDataSetChanged();
        shadowOf(Looper.getMainLooper()).idle();
        // With page 2 removed while shown, the pager is expected on index 1, now the last page.
        assertEquals(1, pager.getCurrentItem());

        paths.clear();
        adapter.notifyDataSetChanged();
        shadowOf(Looper.getMainLooper()).idle();

        // Page 0 comes from the first layout, and the repeated jump to 2 adds nothing. Page 1
        // follows the deletion, and emptying the list ends with destroy; no tap appears because
        // nothing was clicked.
        assertEquals("[page 0, page 2, page 1, destroy]", events.toString());
    }
}
