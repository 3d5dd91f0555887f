/*
 * Lets the user drag out a red rectangle over this layout and reports it through
 * OnDraggableClickListener. Touch-down discards any earlier rectangle and records a start point.
 * Touch-move updates the end point, and touch-up fixes the end point and hands the PointVO to the
 * listener. Each change only posts a redraw; dispatchDraw paints the stored rectangle on the next
 * pass.
 */
package com.velleno.vstream.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class MyLinearView extends LinearLayout {
    /**
     * Holds at most one rectangle, since ACTION_DOWN clears the list before adding.
     */
    private List<PointVO> allPoint = new ArrayList<PointVO>();
    private Context context;
    private int screenWidth;
    private int screenHeight;
    private float distanceX;
    private float distanceY;
    private int left;
    private int right;
    private int top;
    private int bottom;
    private OnDraggableClickListener listener;
    private Canvas canvas;

    private class OnTouchListenerImpl implements View.OnTouchListener {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Coordinates are relative to this view, truncated to whole pixels.
            Point cp = new Point((int) event.getX(), (int) event.getY());
            int action = event.getAction();

            switch (action) {
                case MotionEvent.ACTION_DOWN:
                    allPoint.clear();
                    if (canvas != null) {
                        // The canvas is only kept while a draw pass runs, so the redraw below
                        // is what makes the old rectangle go away when a new drag starts.
                        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR); // 清空整个Canvas
                    }
                    allPoint.add(new PointVO(cp, null));
                    postInvalidate();
                    if (listener != null) {
                        listener.onDown(v);
                    }
                    break;

                case MotionEvent.ACTION_MOVE:
                    // Redrawing on every move makes the outline follow the finger.
                    allPoint.get(allPoint.size() - 1).setEndPaint(cp);
                    postInvalidate();
                    break;

                case MotionEvent.ACTION_UP:
                    if (!allPoint.isEmpty()) {
                        PointVO allPointVO = allPoint.get(allPoint.size() - 1);
                        // A tap with no movement still gets an end point equal to its start, so
                        // the listener always receives both corners.
                        if (allPointVO.getEndPaint() == null) {
                            allPointVO.setEndPaint(cp);
                        }
                        if (listener != null) {
                            listener.onDragged(v, allPoint.get(0));
                        }
                    }
                    break;
            }

            // Consuming every event is what keeps MOVE and UP arriving after DOWN.
            return true;
        }

    }

    public MyLinearView(Context context, AttributeSet attrs) {
        super(context, attrs);

        this.context = context;
        screenWidth = getResources().getDisplayMetrics().widthPixels;
        screenHeight = getResources().getDisplayMetrics().heightPixels;

        super.setOnTouchListener(new OnTouchListenerImpl());
    }

    public void setScreenSize(int width, int height) {
        this.screenWidth = width;
        this.screenHeight = height;
    }

    public OnDraggableClickListener getListener() {
        return listener;
    }

    public void setListener(OnDraggableClickListener listener) {
        this.listener = listener;
    }

    /**
     * Lets callers drop the rectangle outside a touch; the redraw posted here is what actually
     * erases it.
     */
    public void clearRegion() {
        allPoint.clear();
        if (canvas != null) {
            canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR); // 清空整个Canvas
        }
        postInvalidate();
    }

    /**
     * The rectangle is painted before the children, so child views draw over it; the canvas
     * reference is dropped once the pass ends.
     */
    @Override
    protected void dispatchDraw(Canvas canvas) {
        drawRect(canvas);
        super.dispatchDraw(canvas);
        this.canvas = null;
    }

    private void drawRect(Canvas canvas) {
        // Stores this canvas only for the length of the current draw pass.
        this.canvas = canvas;
        if (!allPoint.isEmpty()) {
            for (PointVO pointVO : allPoint) {
                final Paint paint = new Paint();
                paint.setStyle(Paint.Style.STROKE); // 设置非填充
                paint.setColor(Color.RED); // 红色画笔
                paint.setStrokeWidth(3); // 笔宽3像素

                Point sp = pointVO.getStartPaint();
                Point ep = pointVO.getEndPaint();
                if (ep != null) {
                    // For example, start (10,20) and end (110,80) give a 100 by 60 outline with a
                    // 3-pixel stroke.
                    canvas.drawRect(sp.x, sp.y, ep.x, ep.y, paint);
                }
            }
        }
    }

    public interface OnDraggableClickListener {
        void onDown(View v);

        void onDragged(View v, PointVO paintPoint);
    }

    public class PointVO implements Serializable {
        private static final long serialVersionUID = 8610060151972216557L;
        private Point startPaint;
        /**
         * Null until the first move or the touch-up, and drawRect skips the rectangle while it is
         * null.
         */
        private Point endPaint;

        public PointVO() {

        }

        public PointVO(Point startPaint, Point endPaint) {
            super();
            this.startPaint = startPaint;
            this.endPaint = endPaint;
        }

        public Point getStartPaint() {
            return startPaint;
        }

        public void setStartPaint(Point startPaint) {
            this.startPaint = startPaint;
        }

        public Point getEndPaint() {
            return endPaint;
        }

        public void setEndPaint(Point endPaint) {
            this.endPaint = endPaint;
        }

    }

}
