/*
 * Tests WheelView's current item over DateNumericAdapter ranges. A non-cyclic wheel clamps the
 * current item to the range, and a cyclic one wraps it. Swapping in a shorter adapter moves the
 * item into range. Programmatic scrolls and touch drags move by whole items, and Recorder logs the
 * current item when scrolling starts and when it finishes.
 */
package com.velleno.vstream.widget;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Context;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.velleno.vstream.adapter.DateNumericAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import com.velleno.vstream.AppTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

@RunWith(AppTestRunner.class)
@Config(application = Application.class)
public class WheelViewTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Logs the item at each callback, so both the order and the positions of start and finish are
     * checked.
     */
    private static class Recorder implements OnWheelScrollListener {
        final List<String> events = new ArrayList<>();

        @Override
        public void onScrollingStarted(WheelView wheel) {
            events.add("started@" + wheel.getCurrentItem());
        }

        @Override
        public void onScrollingFinished(WheelView wheel) {
            events.add("finished@" + wheel.getCurrentItem());
        }
    }

    @Test
    public void currentItemIsClampedToTheRangeOrWrappedWhenCyclic() {
        WheelView wheel = new WheelView(context);
        wheel.setCurrentItem(5);
        assertEquals("no adapter, no range: ignored", 0, wheel.getCurrentItem());

        // Values 1 to 5 give indexes 0 to 4: 5 clamps to 4 and -3 to 0.
        wheel.setViewAdapter(new DateNumericAdapter(context, 1, 5));
        wheel.setCurrentItem(5);
        assertEquals(4, wheel.getCurrentItem());
        wheel.setCurrentItem(-3);
        assertEquals(0, wheel.getCurrentItem());
        wheel.setCurrentItem(2);
        assertEquals(2, wheel.getCurrentItem());

        wheel.setCyclic(true);
        // On the cyclic wheel indexes wrap modulo 5: 5 becomes 0, -1 becomes 4, and 12 becomes 2.
        wheel.setCurrentItem(5);
        assertEquals(0, wheel.getCurrentItem());
        wheel.setCurrentItem(-1);
        assertEquals(4, wheel.getCurrentItem());
        wheel.setCurrentItem(12);
        assertEquals(2, wheel.getCurrentItem());
    }

    @Test
    public void shorterAdapterMovesTheCurrentItemIntoItsRange() {
        WheelView day = new WheelView(context);
        day.setViewAdapter(new DateNumericAdapter(context, 1, 31));
        day.setCurrentItem(30);
        // Index 30 is past the 28 items, so it clamps to the last index, 27.
        day.setViewAdapter(new DateNumericAdapter(context, 1, 28));
        assertEquals(27, day.getCurrentItem());
        day.setViewAdapter(new DateNumericAdapter(context, 1, 31));
        // A longer adapter does not bring back the earlier index 30.
        assertEquals(27, day.getCurrentItem());
    }

    @Test
    public void scrollMovesByItemsAndTellsTheListeners() {
        WheelView day = new WheelView(context);
        day.setViewAdapter(new DateNumericAdapter(context, 1, 31));
        day.setCyclic(true);
        day.setCurrentItem(29);
        Recorder recorder = new Recorder();
        day.addScrollingListener(recorder);

        // 30 items forward on a 31-item cyclic wheel is one item back: day 30 becomes day 29.
        day.scroll(30, 2000);
        assertEquals(28, day.getCurrentItem());
        assertEquals("[started@29, finished@28]", recorder.events.toString());

        WheelView hour = new WheelView(context);
        hour.setViewAdapter(new DateNumericAdapter(context, 0, 23));
        hour.setCurrentItem(22);
        // 22 plus 5 is 27, past the last hour index 23, so the non-cyclic wheel stops at 23.
        hour.scroll(5, 100);
        assertEquals(23, hour.getCurrentItem());
    }

    @Test
    public void draggingUpShowsLaterItemsAndReportsStartAndEnd() {
        WheelView minute = new WheelView(context);
        minute.setViewAdapter(new DateNumericAdapter(context, 0, 59));
        minute.setCurrentItem(10);
        minute.setVisibleItems(3);
        // An unspecified height lets the wheel size itself from its three visible items, so one
        // item's height is a third of the measured height.
        minute.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        int itemHeight = minute.getMeasuredHeight() / 3;
        minute.layout(0, 0, 200, minute.getMeasuredHeight());
        Recorder recorder = new Recorder();
        minute.addScrollingListener(recorder);

        long t = SystemClock.uptimeMillis();
        // The drag starts three item heights down.
        float y = 3 * itemHeight;
        minute.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, y, 0));
        // Two item heights up: two items further on.
        minute.onTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 100, y - itemHeight, 0));
        minute.onTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 100, y - 2 * itemHeight, 0));
        minute.onTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, 100, y - 2 * itemHeight, 0));
        // Two item heights up move the current item from 10 to 12.
        assertEquals(12, minute.getCurrentItem());
        assertEquals("[started@10, finished@12]", recorder.events.toString());

        // At the first item of a non-cyclic wheel a downward drag stays there.
        minute.setCurrentItem(0);
        minute.onTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_DOWN, 100, y, 0));
        // Dragging down by three items would reach index -3; a non-cyclic wheel stays at 0.
        minute.onTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 100, y + 3 * itemHeight, 0));
        minute.onTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, 100, y + 3 * itemHeight, 0));
        assertEquals(0, minute.getCurrentItem());
    }
}
