package com.velleno.vstream.widget;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import com.velleno.vstream.AppTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Arrays;

@RunWith(AppTestRunner.class)
@Config(application = Application.class)
public class AutoListViewTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /** The "load more" text inside the footer row, the last position of the list. */
    private static View loadMore(AutoListView list) {
        ListAdapter adapter = list.getAdapter();
        View footer = adapter.getView(adapter.getCount() - 1, null, list);
        return ((ViewGroup) footer).getChildAt(0);
    }

    @Test
    public void itemsSitOneBelowTheHeaderAndPagesLoadUntilAShortOne() {
        AutoListView list = new AutoListView(context);
        list.setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_list_item_1,
                Arrays.asList("a", "b", "c")));
        // Callers read row position - 1: the header row comes first.
        assertEquals(1, list.getHeaderViewsCount());
        assertEquals("a", list.getItemAtPosition(1));
        assertEquals(5, list.getCount());

        final int[] loads = {0};
        // Without a load listener there is nothing to load.
        assertEquals(View.GONE, loadMore(list).getVisibility());
        list.setPageSize(3);
        list.setOnLoadListener(new AutoListView.OnLoadListener() {
            @Override
            public void onLoad() {
                loads[0]++;
            }
        });
        View more = loadMore(list);
        assertEquals(View.VISIBLE, more.getVisibility());

        more.performClick();
        more.performClick();
        assertEquals("one load at a time", 1, loads[0]);
        list.setResultSize(3);
        list.onLoadComplete();
        more.performClick();
        assertEquals(2, loads[0]);

        // A page shorter than the page size was the last one.
        list.setResultSize(1);
        list.onLoadComplete();
        assertEquals(View.GONE, more.getVisibility());
        more.performClick();
        assertEquals(2, loads[0]);

        // A full page (after a refresh) makes more pages loadable again.
        list.setResultSize(3);
        assertEquals(View.VISIBLE, more.getVisibility());
        more.performClick();
        assertEquals(3, loads[0]);
    }
}
