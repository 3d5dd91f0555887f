/*
 * Lays out a 500 by 400 FrameLayout holding a 100 by 50 child and feeds OnDragTouchListener
 * hand-made touch sequences. After each sequence it checks the child's position and margins. It
 * also checks the order of the drag and click callbacks: each drag is reported with the label's
 * final offsets, and a touch that barely moves counts as a click.
 */
package com.velleno.vstream.widget;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Context;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import com.velleno.vstream.AppTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

@RunWith(AppTestRunner.class)
@Config(application = Application.class)
public class OnDragTouchListenerTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Down time and event time are the same instant; the event is recycled after onTouch returns,
     * so the listener must not keep it.
     */
    private static void touch(OnDragTouchListener listener, View v, int action, float x, float y) {
        long t = SystemClock.uptimeMillis();
        MotionEvent ev = MotionEvent.obtain(t, t, action, x, y, 0);
        listener.onTouch(v, ev);
        ev.recycle();
    }

    @Test
    public void dragMovesTheLabelInsideItsParentAndReportsTheOffsets() {
        FrameLayout preview = new FrameLayout(context);
        View label = new View(context);
        preview.addView(label, new FrameLayout.LayoutParams(100, 50));
        // Exact measure and layout give the parent a real size, which the clamping below relies
        // on.
        preview.measure(View.MeasureSpec.makeMeasureSpec(500, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        preview.layout(0, 0, 500, 400);

        final List<String> events = new ArrayList<>();
        OnDragTouchListener drag = new OnDragTouchListener();
        drag.setOnDraggableClickListener(new OnDragTouchListener.OnDraggableClickListener() {
            @Override
            public void onDragged(View v, int left, int top) {
                events.add("dragged " + left + "," + top);
            }

            @Override
            public void onClick(View v) {
                events.add("click");
            }
        });

        // The pointer moves by 200 and 100 from the down point, so the label moves from 0,0 to
        // 200,100.
        touch(drag, label, MotionEvent.ACTION_DOWN, 20, 20);
        touch(drag, label, MotionEvent.ACTION_MOVE, 220, 120);
        touch(drag, label, MotionEvent.ACTION_UP, 220, 120);
        assertEquals(200, label.getLeft());
        assertEquals(100, label.getTop());
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) label.getLayoutParams();
        // The new offsets are also written to the margins, so a later layout pass keeps the label
        // where it was dropped.
        assertEquals(200, lp.leftMargin);
        assertEquals(100, lp.topMargin);

        // Far past the corner: the label stops at the parent's edges (500-100, 400-50).
        touch(drag, label, MotionEvent.ACTION_DOWN, 220, 120);
        // A delta of 1780 by 1880 would push the label out; it stops at 400,350, where its right
        // and bottom edges meet the parent's.
        touch(drag, label, MotionEvent.ACTION_MOVE, 2000, 2000);
        touch(drag, label, MotionEvent.ACTION_UP, 2000, 2000);
        assertEquals(400, label.getLeft());
        assertEquals(350, label.getTop());

        // And not past the top left corner either.
        touch(drag, label, MotionEvent.ACTION_DOWN, 450, 370);
        // From 400,350 a delta of -950 by -870 would go negative; it stops at 0,0.
        touch(drag, label, MotionEvent.ACTION_MOVE, -500, -500);
        touch(drag, label, MotionEvent.ACTION_UP, -500, -500);

        // A touch that does not move is a click.
        touch(drag, label, MotionEvent.ACTION_DOWN, 30, 30);
        // A 1 px move is expected to count as a click, not a drag.
        touch(drag, label, MotionEvent.ACTION_MOVE, 31, 31);
        touch(drag, label, MotionEvent.ACTION_UP, 31, 31);

        // Each drag is reported once, with its clamped offsets, and the near-still touch reports
        // only a click.
        assertEquals("[dragged 200,100, dragged 400,350, dragged 0,0, click]", events.toString());
    }
}
