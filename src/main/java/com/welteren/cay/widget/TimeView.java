/*
 * Draws a horizontally scrollable 24-hour time axis with tick marks, HH:00 and HH:30 labels and
 * colored bars for recorded intervals, and reports the time under the view's horizontal center to
 * a listener. Touch events go to a gesture detector: one-finger scrolls and flings shift the
 * offset iPosX, and a two-finger pinch changes the pixel length of one hour while keeping the
 * centered time fixed. Scrolls, flings and a non-pinch finger-up each turn iPosX into hour, minute
 * and second, notify the listener and invalidate. onDraw then lays everything out from iPosX plus
 * half the width. The pinch state isZoom and lastDistance is cleared only on the final ACTION_UP.
 */
package com.welteren.cay.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.welteren.cay.entity.TimeIntervalVO;
import com.welteren.gcd10000.core.entity.RecordListVO;
import com.welteren.gcd10000.core.widget.device.GestureDetector;
import com.velleno.vstream.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * 时间刻度视图控件
 */
public class TimeView extends View {
    /**
     * Bounds for iOneHourLength, applied only while pinch zooming in distance().
     */
    private static final int MIN_HOUR_LENGTH = 200;
    private static final int MAX_HOUR_LENGTH = 2000;

    private int iOneDayHours = 24;

    /**
     * Pixels per hour; every x position scales with it, and pinching changes it.
     */
    private int iOneHourLength = 400;

    /**
     * Height of hour and half-hour ticks; the minor ticks in drawScale are 10 px shorter.
     */
    int iScaleHeight = 20;

    int iTimeIntervalHeight = 100;

    /**
     * Offset of 00:00 from the view center in pixels; scroll and fling keep it in [-(24 *
     * iOneHourLength), 0], so -iPosX is the distance from midnight to the center.
     */
    int iPosX;

    int iPosY;

    /**
     * Last computed time components; zero or negative because iPosX is, and they are negated
     * before each callback.
     */
    int hour;
    int minute;
    int second;
    /**
     * Set in onSizeChanged; zero until the first layout.
     */
    int height;
    int width;
    int x0;
    int y0;
    /**
     * True from the first two-finger event until the final ACTION_UP; while set, scroll, fling and
     * release do not move or report the position.
     */
    private boolean isZoom = false;
    ITimeViewInterface mTimeViewInterface = null;
    /**
     * The first element, when present, is the ARGB color of the axis line and labels; otherwise
     * white is used.
     */
    int[] params;
    /**
     * Bars to draw; start and end are read as seconds from the axis start, since onDraw divides
     * them by 3600.
     */
    private ArrayList<TimeIntervalVO> recordList = new ArrayList<>();

    /**
     * Callbacks get positive values: onScroll while dragging, onPosition on fling and release, and
     * onDown on long press and on every pinch event.
     */
    public interface ITimeViewInterface {
        void onPositionTimeView(int hour, int minute, int second);

        void onScrollTimeView(int hour, int minute, int second);

        void onDownTimeView();
    }

    public TimeView(Context context) {
        this(context, null);
    }

    public TimeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        onZoomInListener = new PinchZoomListener();
        // onGestureListener is already set here because field initializers run after super() and
        // before the constructor body.
        gestureDetector = new GestureDetector(context, onGestureListener);
        gestureDetector.setOnZoomInListener(onZoomInListener);
    }

    private GestureDetector gestureDetector;
    private GestureDetector.OnZoomInListener onZoomInListener;

    class PinchZoomListener implements GestureDetector.OnZoomInListener {
        @Override
        public void onZoom(MotionEvent event) {
            // A distance needs a second pointer, and getX(1) would fail without one.
            if (event.getPointerCount() <= 1) {
                return;
            }
            distance(event);
        }
    }

    private GestureDetector.SimpleOnGestureListener onGestureListener = new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            if (!isZoom && e1.getPointerCount() <= 1) {
                iPosX = iPosX + (int) e2.getX(0) - (int) e1.getX(0);
                // Clamp so the view can scroll no further than 24:00 at the center, or 00:00 at
                // the center on the other side.
                if (iPosX <= -(iOneDayHours * iOneHourLength)) {
                    iPosX = -(iOneDayHours * iOneHourLength);
                }
                if (iPosX >= 0) {
                    iPosX = 0;
                }
                // Example with length 400 and iPosX -1010: hour -2, remainder -210, minute
                // -12600/400 = -31, second ((-12600 % 400) * 60) / 400 = -30, so the listener gets
                // 2:31:30.
                hour = iPosX / iOneHourLength;
                minute = ((iPosX % iOneHourLength) * 60) / iOneHourLength;
                second = (iPosX % iOneHourLength * 60 % iOneHourLength * 60) / iOneHourLength;
                if (mTimeViewInterface != null) {
                    mTimeViewInterface.onScrollTimeView(-hour, -minute, -second);
                }
                // Moving e1 to e2 means that, if the detector passes the same down event again,
                // the next call adds only the movement since this one.
                e1.setLocation(e2.getX(0), e2.getY(0));
                Log.i("move", "-----------------------(" + iPosX + "," + iPosX + ")");
                invalidate();
            }
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            if (!isZoom && e1.getPointerCount() <= 1) {
                // Velocity is ignored; the fling moves by the same finger offset as a drag but
                // reports through onPositionTimeView.
                operateZoom(e1, e2);
            }
            return true;
        }

        /**
         * 长按
         */
        @Override
        public void onLongPress(MotionEvent e) {
            if (mTimeViewInterface != null) {
                mTimeViewInterface.onDownTimeView();
            }
        }
    };

    /**
     * 按移动距离定位时间轴并通知当前时间
     *
     * @param e1
     * @param e2
     */
    private void operateZoom(MotionEvent e1, MotionEvent e2) {

        // When onTouchEvent passes the same event twice, the delta is zero and this only
        // recomputes and reports the current time.
        iPosX = (int) (iPosX + ((int) e2.getX(0) - e1.getX(0)));
        if (iPosX <= -(iOneDayHours * iOneHourLength)) {
            iPosX = -(iOneDayHours * iOneHourLength);
        }
        if (iPosX >= 0) {
            iPosX = 0;
        }
        hour = iPosX / iOneHourLength;
        minute = ((iPosX % iOneHourLength) * 60) / iOneHourLength;
        second = (iPosX % iOneHourLength * 60 % iOneHourLength * 60) / iOneHourLength;
        if (mTimeViewInterface != null) {
            mTimeViewInterface.onPositionTimeView(-hour, -minute, -second);
        }
        e1.setLocation(e2.getX(0), e2.getY(0));
        Log.i("up", "-----------------------(" + iPosX + "," + iPosX + ")");
        invalidate();
    }

    @SuppressLint("DrawAllocation")
    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        Paint paint = new Paint();
        int colorRes = Color.WHITE;
        if (params != null && params.length > 0) {      // 默认白色
            colorRes = params[0];
        }
        paint.setColor(colorRes);
        paint.setStyle(Paint.Style.STROKE); // 设置空心
        paint.setStrokeWidth(2);   // 设置空心边框宽度
        // The axis baseline sits 50 px above the bottom, leaving room for labels drawn 30 px below
        // it.
        int canvasHeight = height - 50;
        if (canvas != null) {

            // 画横线
            canvas.drawLine(iPosX + width / 2, canvasHeight, iPosX + width / 2 + iOneDayHours * iOneHourLength, canvasHeight, paint);

            // 画录像点
            for (int i = 0; i < recordList.size(); i++) {
                float startX = iPosX + width / 2;
                float endX = iPosX + width / 2;
                // Example: a start of 5400 s with length 400 puts the bar's left edge 600 px right
                // of 00:00.
                float left = startX + (recordList.get(i).getStartTime() / 3600f) * iOneHourLength;
                float right = endX + (recordList.get(i).getEndTime() / 3600f) * iOneHourLength;
                paint.setStyle(Paint.Style.FILL);
                paint.setAntiAlias(true);
                paint.setAlpha(0);
                // Unknown or null types fall back to title_color.
                int resId = R.color.title_color;
                String type = recordList.get(i).getType();
                if ("alarm".equals(type)) {
                    resId = R.color.red;
                } else if ("motion".equals(type)) {
                    resId = R.color.yellow_light;
                } else if ("ai".equals(type)) {
                    resId = R.color.purple;
                }
                paint.setColor(getResources().getColor(resId));
                // The bar stops 2 px above the baseline, so it does not cover the axis stroke.
                canvas.drawRect(left, canvasHeight - iTimeIntervalHeight, right, canvasHeight - 2, paint);
            }
            paint = new Paint();
            paint.setColor(Color.WHITE);
            paint.setStyle(Paint.Style.STROKE); // 设置空心
            paint.setStrokeWidth(2);   // 设置空心边框宽度
            // j runs from 0 to 23, so 24:00 gets neither a tick nor a label.
            for (int j = 0; j < iOneDayHours; j++) {
                drawScale(canvas, j, paint, canvasHeight);
                canvas.drawLine(
                        iPosX + width / 2 + j * iOneHourLength,
                        canvasHeight,
                        iPosX + width / 2 + j * iOneHourLength,
                        canvasHeight - iScaleHeight,
                        paint);
                canvas.drawLine(
                        iPosX + width / 2 + j * iOneHourLength + iOneHourLength / 2,
                        canvasHeight,
                        iPosX + width / 2 + j * iOneHourLength + iOneHourLength / 2,
                        canvasHeight - iScaleHeight,
                        paint);

                paint = new Paint();
                paint.setColor(colorRes);
                paint.setTextSize(30);
                // Zero pads single digits: 9 gives "09:00", 10 gives "10:00".
                String str1 = "" + (j > 9 ? j : ("0" + j)) + ":00";
                float strWidth = paint.measureText(str1);
                // Subtracting half the text width centers the label on its tick.
                canvas.drawText(
                        str1,
                        iPosX + width / 2 + iOneHourLength * j - strWidth / 2f,
                        canvasHeight + 30,
                        paint);
                str1 = "" + (j > 9 ? j : ("0" + j)) + ":30";
                strWidth = paint.measureText(str1);
                canvas.drawText(
                        str1,
                        iPosX + width / 2 + j * iOneHourLength + iOneHourLength / 2 - strWidth / 2f,
                        canvasHeight + 30,
                        paint);
            }
        }
    }

    /**
     * 画刻度
     *
     * @param canvas
     * @param times
     * @param paint
     * @param canvasHeight
     */
    private void drawScale(Canvas canvas, int times, Paint paint, int canvasHeight) {
        // Nine minor ticks in each half hour at iOneHourLength / 20 spacing; with length 400 they
        // fall every 20 px, at 20 to 180 and 220 to 380, three minutes apart.
        for (int i = 1; i <= 9; i++) {
            int left = times * iOneHourLength + (iOneHourLength / 20) * i;
            int right = times * iOneHourLength + iOneHourLength / 2 + (iOneHourLength / 20) * i;
            float startX = iPosX + width / 2 + left;
            float startY = canvasHeight;
            float endX = iPosX + width / 2 + left;
            float endY = canvasHeight - iScaleHeight + 10;
            canvas.drawLine(startX, startY, endX, endY, paint);
            canvas.drawLine(
                    iPosX + width / 2 + right,
                    canvasHeight,
                    iPosX + width / 2 + right,
                    canvasHeight - iScaleHeight + 10,
                    paint);
        }

    }

    //记录上次的距离
    float lastDistance;
    //两只手指距离的变化量
    float curDistance;

    /**
     * 记录按压之后two points之间的距离
     *
     * @param event
     */
    private void distance(MotionEvent event) {
        // 两点按下时的事件
        Log.i("TAG", "------------" + event.getX(0) + "," + event.getY(0) + "|" + event.getX(1) + "," + event.getY(1));
        // Set first, so scroll and fling ignore finger movement for the rest of this gesture.
        isZoom = true;
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        float currentDistance = (float) Math.sqrt(x * x + y * y);
        if (mTimeViewInterface != null) {
            mTimeViewInterface.onDownTimeView();
        }
        // A lastDistance of zero means no baseline yet, so the first pinch event only records one.
        if (lastDistance == 0) {
            lastDistance = currentDistance;
        } else {
            // Changes of 5 px or less leave the baseline unchanged, so a slow pinch accumulates
            // until it exceeds 5 px.
            if (currentDistance - lastDistance > 5) {
                float tScale = (currentDistance - lastDistance) / 1;
                curDistance = (currentDistance - lastDistance);
                lastDistance = currentDistance;
                // Keeps the centered time fixed: with iPosX -800 and length 400 this is -2.0
                // hours, and growing the length to 450 gives iPosX -900.
                float tSecoend = (iPosX) / (float) iOneHourLength;
                // The compound assignment narrows the float result back to int, truncating any
                // fraction.
                iOneHourLength += tScale;
                if (iOneHourLength >= MAX_HOUR_LENGTH) {
                    iOneHourLength = MAX_HOUR_LENGTH;
                }
                iPosX = (int) (tSecoend * iOneHourLength);
                Log.i("TAG", "当前两点之间的新距离：放大 " + curDistance + ",lastDistance=" + lastDistance);
            } else if (lastDistance - currentDistance > 5) {
                float tScale = (lastDistance - currentDistance) / 1;
                curDistance = (lastDistance - currentDistance);
                lastDistance = currentDistance;
                float tSecoend = (iPosX) / (float) iOneHourLength;
                iOneHourLength -= tScale;
                if (iOneHourLength <= MIN_HOUR_LENGTH) {
                    iOneHourLength = MIN_HOUR_LENGTH;
                }
                iPosX = (int) (tSecoend * iOneHourLength);
                Log.i("TAG", "当前两点之间的新距离：缩小 " + curDistance + ",lastDistance=" + lastDistance);
            } else {
                Log.i("TAG", "当前两点之间的新距离：未处理 " + curDistance + ",lastDistance=" + lastDistance);
            }
        }
        invalidate();
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        width = w;
        height = h;
        super.onSizeChanged(w, h, oldw, oldh);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        //交给手势检测器处理
        gestureDetector.onTouchEvent(event);
        // getAction() equals ACTION_UP only when the last pointer leaves, which also ends any
        // pinch.
        if (event.getAction() == MotionEvent.ACTION_UP && event.getPointerCount() <= 1) {
            if (!isZoom) {
                // Passing the same event twice gives a zero delta, so this just reports the
                // resting time through onPositionTimeView.
                operateZoom(event, event);
            }
            isZoom = false;
            lastDistance = 0;
        }
        // Returning true keeps the view receiving the rest of each gesture.
        return true;
    }

    /**
     * 设置开始时间，hour 小于 0 时偏移一整天
     *
     * @param hour
     * @param seconds
     */
    public void setStartTime(int hour, int seconds) {
        int totalLength = 0;
        if (hour < 0) {
            totalLength = iOneDayHours * iOneHourLength;
        }
        // Example: 5400 s with length 400 gives -600; with a negative hour a full day (9600) is
        // added, giving 9000. No clamping happens here.
        iPosX = -(int) ((seconds / 3600f) * iOneHourLength) + totalLength;
        invalidate();
    }

    /**
     * params is replaced on each call; with no extra arguments it is an empty array and onDraw
     * uses white.
     */
    public void setTimeViewInterface(ITimeViewInterface listener, int... params) {
        mTimeViewInterface = listener;
        this.params = params;
    }

    /**
     * 绘制录像信息
     *
     * @param recordVSlist
     */
    public void updateTimeLineData(ArrayList<RecordListVO> recordVSlist) {
        // The list is replaced, not merged.
        this.recordList.clear();
        for (RecordListVO vo : recordVSlist) {
            this.recordList.add(new TimeIntervalVO(vo));
        }
        invalidate();
    }

    @SuppressLint("UseSparseArrays")
    private long handler(long mObj) {
        ArrayList<Long> list = new ArrayList<>();
        boolean success = false;
        if (recordList.isEmpty()) {
            return mObj;
        }
        for (TimeIntervalVO v : recordList) {
            long startTime = v.getStartTime();
            long endTime = v.getEndTime();
            if (startTime <= mObj && endTime >= mObj) {
                success = true;
            }
            list.add(startTime - mObj);
        }
        if (success) {
            return mObj;
        }
        if (list.isEmpty()) {
            return mObj;
        }
        // Orders offsets by absolute size; the sort is stable, so on a tie the interval listed
        // first wins.
        Collections.sort(list, new Comparator<Long>() {
            @Override
            public int compare(Long lhs, Long rhs) {
                lhs = Math.abs(lhs);
                rhs = Math.abs(rhs);
                if (lhs > rhs) {
                    return 1;
                } else if (lhs < rhs) {
                    return -1;
                } else {
                    return 0;
                }
            }
        });
        return mObj + list.get(0);
    }

    /**
     * Fills the triangle through the three points in white, with a new Paint for each call.
     */
    private void drawTriangle(Canvas canvas, Point point01, Point point02, Point point03) {
        Path path = new Path();//创建路径
        //画三角
        path.moveTo(point01.x, point01.y); // 此点为多边形的起点
        path.lineTo(point02.x, point02.y);
        path.lineTo(point03.x, point03.y);
        path.close(); // 使这些点构成封闭的多边形

        Paint p = new Paint(); // 画笔
        p.setColor(Color.WHITE);//设置颜色
        p.setStyle(Paint.Style.FILL);
        canvas.drawPath(path, p);  // 画出路径
    }
}
