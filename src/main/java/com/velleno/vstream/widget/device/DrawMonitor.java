/*
 * Lets the user drag out rectangular zones over a Monitor view and draws each finished or growing
 * zone as a green outline. The touch listener adds a zone on press and moves its end corner while
 * the finger drags, and dispatchDraw paints every zone that has both corners over the superclass
 * content. initData, clearZoneDraw and selectZoneAll replace or empty the shared allPoint list and
 * ask for a redraw, and getAllPoint hands that same list out to callers.
 */
package com.velleno.vstream.widget.device;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.welteren.core.utils.Toast;
import com.welteren.gcd10000.core.device.custom.Monitor;
import com.velleno.vstream.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * 可手动绘制矩形区域的监控视图
 */
public class DrawMonitor extends Monitor {

    /**
     * Limit checked only when a press starts a zone, so a list set through initData or
     * selectZoneAll can hold a different number of zones.
     */
    private int maxDraw = 3;
    /**
     * Written only by selectZoneAll, together with viewHeight, as the size of the full-area zone.
     */
    private int viewWidth;
    private int viewHeight;
    /**
     * Display size in pixels, read once when the view is built.
     */
    private int mScreenWidth;
    private int mScreenHeight;
    private Context context;

    /**
     * Zones in drawing order; a drag always edits the last entry.
     */
    private List<PointVO> allPoint = new ArrayList<>();
    private Canvas canvas;
    /**
     * Set on every press and read by the following move events of the same gesture.
     */
    private boolean drawing;

    public DrawMonitor(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        mScreenWidth = getResources().getDisplayMetrics().widthPixels;
        mScreenHeight = getResources().getDisplayMetrics().heightPixels;
        // The listener returns true for every event, so this view consumes all touches.
        super.setOnTouchListener(new OnTouchListenerImpl());
    }

    /**
     * 设置最大绘制次数（代表可用绘制区域个数）
     *
     * @param maxDraw
     */
    public void setMaxDraw(int maxDraw) {
        this.maxDraw = maxDraw;
    }

    public List<PointVO> getAllPoint() {
        // Returns the live list, so edits by the caller show on the next redraw.
        return allPoint;
    }

    /**
     * 回显已绘制区域
     *
     * @param pointVOS
     */
    public void initData(List<PointVO> pointVOS) {
        if (canvas != null) {
            canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        }
        // Keeps the caller's list itself, so later presses append to that list.
        allPoint = pointVOS;
        postInvalidate();
    }

    /**
     * 清除已有绘制区域
     */
    public void clearZoneDraw() {
        if (canvas != null) {
            canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        }
        // Clears in place, which also empties a list handed in through initData.
        allPoint.clear();
        postInvalidate();
    }

    /**
     * 选中区域地全屏
     */
    public void selectZoneAll(int... pars) {
        //已有绘制区域清空
        if (canvas != null) {
            canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        }
        allPoint.clear();

        Point startPoint = new Point(0, 0);
        // With a 1080 px wide display the zone is 1020 px wide unless pars[0] gives a width.
        viewWidth = mScreenWidth - 60;
        if (pars != null && pars.length > 0) {
            viewWidth = pars[0];
        }
        // Height comes from a dimension resource unless pars[1] overrides it.
        viewHeight = (int) context.getResources().getDimension(R.dimen.device_img_h);
        if (pars != null && pars.length > 1) {
            viewHeight = pars[1];
        }
        Point endPoint = new Point(viewWidth, viewHeight);
        // One zone from the origin covering the whole area replaces any drawn zones.
        allPoint.add(new PointVO(startPoint, endPoint));
        postInvalidate();
    }

    @Override
    public void dispatchDraw(Canvas canvas) {
        // Drawing the superclass first puts the outlines on top of the monitor content.
        super.dispatchDraw(canvas);

        if (!allPoint.isEmpty()) {
            Iterator<PointVO> iterator = allPoint.iterator();
            while (iterator.hasNext()) {
                // A 5 px green stroke with no fill, so the video stays visible inside each zone.
                Paint paint = new Paint();
                paint.setStyle(Paint.Style.STROKE);
                paint.setColor(Color.GREEN);
                paint.setStrokeWidth(5);
                PointVO pointVO = iterator.next();
                Point startPoint = pointVO.getStartPaint();
                Point endPoint = pointVO.getEndPaint();
                // 仅按下未拖动的区域还没有终点
                if (startPoint == null || endPoint == null) {
                    continue;
                }
                canvas.drawRect(startPoint.x, startPoint.y, endPoint.x, endPoint.y, paint);
            }
        }
        // The canvas is not kept: it is only valid during this draw pass. initData, clearZoneDraw
        // and selectZoneAll redraw through postInvalidate instead.
    }

    private class OnTouchListenerImpl implements OnTouchListener {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Touch coordinates are cut to whole pixels.
            Point p = new Point((int) event.getX(), (int) event.getY());
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // A press opens a zone with no end while fewer than maxDraw zones exist; a
                    // press at the limit opens none, and its drag shows the limit toast.
                    drawing = allPoint.size() < maxDraw;
                    if (drawing) {
                        allPoint.add(new PointVO(p, null));
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (!drawing) {
                        Toast.makeShort(context, context.getString(R.string.privacy_upper_limit));
                    } else {
                        // Only the end corner moves; the start stays at the press point. ACTION_UP
                        // is not handled, so the zone keeps its last moved corner.
                        allPoint.get(allPoint.size() - 1).setEndPaint(p);
                        postInvalidate();
                    }
                    break;
            }
            return true;
        }
    }

    /**
     * One zone as two corner points; endPaint stays null until the first move event after the
     * press.
     */
    public static class PointVO implements Serializable {
        private Point startPaint;
        private Point endPaint;

        public PointVO() {

        }

        public PointVO(Point startPaint, Point endPaint) {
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
