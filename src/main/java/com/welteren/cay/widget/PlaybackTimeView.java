/*
 * A horizontal day timeline for playback: a baseline with half-hour ticks, minute sub-ticks and
 * "HH:mm" labels, with coloured bars for recorded intervals, all shifted left by positionX.
 * zoomWidth is the pixel width of maxViewTime half-hours, so zoomWidth / (maxViewTime / 2) is
 * pixels per hour and converts seconds to x offsets throughout. One-finger drags pan through
 * slideTime and report the time under the left edge to the listener; two-finger moves rescale
 * zoomWidth in zoom. onSizeChanged must run before drawing or touch handling, since every division
 * uses zoomWidth.
 */
package com.welteren.cay.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.welteren.cay.entity.TimeIntervalVO;
import com.welteren.gcd10000.core.entity.RecordListVO;
import com.velleno.vstream.R;

import java.util.ArrayList;

public class PlaybackTimeView extends View {
    //最大的显示时间间隔 （小时）
    private static final int MAX_VIEW_TIME = 4;
    // 最大的放大尺寸
    private static final int MAX_ZOOM = 6;
    // 一天的半小时刻度数
    private static final int MAX_DAY_HOURS = 24 * 2;
    //默认刻度线高度
    private static final int DEFAULT_SCALE_HOUR_HEIGHT = 20;
    // 最大刻度分钟线高度
    private static final int DEFAULT_SCALE_MINUTE_SCALE = 10;
    // 一天最大小时
    private static final int ONE_DAY_HOURS = 24;
    // 默认刻度
    private static final int DEFAULT_HOUR_SCALE = 10;
    TimeView.ITimeViewInterface mTimeViewInterface = null;
    /**
     * Optional colours from setTimeViewInterface; only element 0 is read, as the line and text
     * colour, with white when absent.
     */
    int[] params;
    // 按下的位置
    int firstX, firstY;
    int width, height;
    /**
     * Pixel width of maxViewTime half-hours; equals width until zoomed, and zoom keeps it within
     * width..maxZoom * width.
     */
    int zoomWidth;
    /**
     * Horizontal offset of the timeline; slideTime clamps it to [-24 h in pixels, 0], so a time t
     * sits at positionX + t * pixels per hour.
     */
    int positionX, positionY;
    /**
     * Finger distance from the previous zoom step, used as the reference for the 5 px threshold.
     */
    float lastDistance;
    /**
     * Visible span counted in half-hours, 8 for the default 4 hours.
     */
    int maxViewTime = MAX_VIEW_TIME * 2;
    /**
     * Baseline y, recomputed in each onDraw as 50 px above the bottom; bars are drawn above it and
     * labels below it.
     */
    int horizontalPosY;
    int defaultScale = DEFAULT_HOUR_SCALE;
    int maxZoom = MAX_ZOOM;
    int timeIntervalHeight = 100;
    private ArrayList<TimeIntervalVO> recordList = new ArrayList<>();

    public PlaybackTimeView(Context context) {
        super(context);
    }

    public PlaybackTimeView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }


    /**
     * Each interval's start and end seconds become x via pixels per hour. With zoomWidth 1080 and
     * maxViewTime 8 that is 270 px per hour, so a start of 5400 s lands at positionX + 405.
     */
    private void drawRecord(Canvas canvas, Paint paint) {
        for (int i = 0; i < recordList.size(); i++) {
            int stopX = zoomWidth / (maxViewTime / 2);
            float startX = positionX + recordList.get(i).getStartTime() / (float) (60 * 60) * stopX;
            float endX = positionX + recordList.get(i).getEndTime() / (float) (60 * 60) * stopX;
            paint.setStyle(Paint.Style.FILL);
            paint.setAntiAlias(true);
            paint.setAlpha(0);
            String type = recordList.get(i).getType();
            // Type strings pick the bar colour; any other type keeps the title colour.
            int color = R.color.title_color;
            if ("alarm".equals(type)) {
                color = R.color.red;
            } else if ("motion".equals(type)) {
                color = R.color.yellow_light;
            } else if ("ai".equals(type)) {
                color = R.color.purple;
            }
            paint.setColor(getResources().getColor(color));
            // Bars span timeIntervalHeight px up from 2 px above the baseline, so they do not
            // cover the line.
            canvas.drawRect(startX, horizontalPosY - timeIntervalHeight, endX, horizontalPosY - 2, paint);
        }
    }


    /**
     * Pinch zoom. distanceX is the distance between the fingers, whichever is on the left, and
     * below 1 only the reference is reset. A change of more than 5 px since the last step is
     * needed before zoomWidth moves, by half the finger distance, kept within width..maxZoom*width.
     */
    private void zoom(MotionEvent event) {
        Log.i("PlaybackTimeView", event.getX(0) + "," + event.getY(0) + "|" + event.getX(1) + "," + event.getY(1));
        float distanceX = Math.abs(event.getX(0) - event.getX(1));
        if (distanceX < 1) {
            lastDistance = distanceX;
        } else if ((distanceX - lastDistance) > 5) {
            lastDistance = distanceX;
            int hour = positionX / (zoomWidth / (maxViewTime / 2));
            zoomWidth = (int) (zoomWidth + 0.5F * distanceX); // distanceX >0 放大
            if (zoomWidth >= (maxZoom * width)) {
                zoomWidth = maxZoom * width;
            }
            positionX = (int) (hour * ((int) (zoomWidth / (maxViewTime / 2))));
        } else if ((lastDistance - distanceX) > 5) {
            lastDistance = distanceX;
            int hour = positionX / (zoomWidth / (maxViewTime / 2));
            zoomWidth = (int) (zoomWidth - 0.5F * distanceX);
            if (zoomWidth <= width) {
                zoomWidth = width;
            }
            positionX = (int) (hour * ((int) (zoomWidth / (maxViewTime / 2))));
        }

        Log.i("PlaybackTimeView", "distanceX=" + distanceX);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Paint paint = new Paint();
        paint.setColor(params != null && params.length > 0 ? params[0] : Color.WHITE);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2);
        // Set before drawRecord, which reads it for the bar positions.
        horizontalPosY = height - 50;
        drawRecord(canvas, paint);

        Paint textPaint = new Paint();
        textPaint.setColor(params != null && params.length > 0 ? params[0] : Color.WHITE);
        textPaint.setTextSize(30);
        // Spacing of the minute sub-ticks. With zoomWidth 1080 and maxViewTime 8, each half-hour
        // is 135 px and step is 135 / 10 + 1 = 14, giving nine ticks at 14, 28 … 126.
        int step = (zoomWidth / maxViewTime / defaultScale) + 1;
        paint.setColor(params != null && params.length > 0 ? params[0] : Color.WHITE);
        // Draws 48 / maxViewTime segments of zoomWidth each from x = 0, together 24 hours of
        // baseline, without the positionX offset.
        for (int i = 0; i < MAX_DAY_HOURS / maxViewTime; i++) {
            canvas.drawLine(i * zoomWidth, horizontalPosY, zoomWidth * (i + 1), horizontalPosY, paint);
        }
        int scaleHeight = DEFAULT_SCALE_HOUR_HEIGHT;
        // One tall tick and label per half-hour of the day, 48 in all; index i is hour i / 2, with
        // ":30" when i is odd, so i = 3 gives "01:30".
        for (int i = 0; i < MAX_DAY_HOURS; i++) {
            int startX = i * (zoomWidth / maxViewTime);
            canvas.drawLine(startX + positionX, horizontalPosY, startX + positionX, horizontalPosY - scaleHeight, paint);
            for (int j = 1; j < defaultScale; j++) { // 绘制内部刻度线
                canvas.drawLine(positionX + j * step + startX, horizontalPosY, positionX + j * step + startX, horizontalPosY - DEFAULT_SCALE_MINUTE_SCALE, paint);
            }
            String leftTime;
            int leftValue = (i / 2);
            if (i % 2 == 0) {
                leftTime = String.valueOf((leftValue) > 9 ? String.valueOf((leftValue)) : "0" + (leftValue));
                leftTime = leftTime.concat(":00");
            } else {
                leftTime = String.valueOf((leftValue) > 9 ? String.valueOf((leftValue)) : "0" + (leftValue));
                leftTime = leftTime.concat(":30");
            }

            float wordW = textPaint.measureText(leftTime);
            // Labels after the first are centred on their tick by moving left half the text width;
            // the first stays left-aligned at the day's start.
            if (i > 0) {
                startX -= (int) (wordW / 2);
            } else if (i == MAX_DAY_HOURS - 1) {
                startX -= (int) wordW;
            }
            canvas.drawText(leftTime, startX + positionX, horizontalPosY + 30, textPaint);
        }
    }

    /**
     * Puts the time given by second at the view centre: with 270 px per hour, width 1080 and
     * second 7200, positionX = -540 + 540 = 0.
     */
    public void setStartTime(int hour, int second) {
        int startX = width / 2;
        positionX = -(int) (second / ((float) (60 * 60)) * (zoomWidth / (maxViewTime / 2))) + startX;
        invalidate();
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        width = w;
        // Resizing resets any zoom so that the view again shows maxViewTime half-hours.
        zoomWidth = width;
        height = h;
        super.onSizeChanged(w, h, oldw, oldh);

    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int pointNum = event.getPointerCount();
        int x = (int) event.getX();
        int y = (int) event.getY();
        // DOWN records the anchor for one finger; MOVE and UP measure from it and then move it to
        // the current point, so each event adds only its own delta to positionX.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (pointNum < 2) {
                    firstX = x;
                    firstY = y;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (pointNum >= 2) {
                    zoom(event);
                } else {
                    int hms[] = slideTime(x, y);
                    if (mTimeViewInterface != null) {
                        // slideTime returns non-positive parts because positionX is at most 0;
                        // negating gives the time at the left edge.
                        mTimeViewInterface.onScrollTimeView(-hms[0], -hms[1], -hms[2]);
                    }
                    firstX = x;
                    firstY = y;
                }
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
                if (pointNum >= 2) {
                    return true;
                } else {
                    int hms[] = slideTime(x, y);
                    if (mTimeViewInterface != null) {
                        // Folds the negated parts into seconds and splits them again, so {-2, -15,
                        // -30} gives 8130 s and then 2, 15, 30.
                        long position = (-hms[0]) * 3600 + (-hms[1]) * 60 + (-hms[2]);
                        int startHour = (int) (position) / (3600);
                        int startMinute = (int) ((position - startHour * 3600) / 60);
                        int startSecond = (int) (((position - startHour * 3600) - startMinute * 60));
                        mTimeViewInterface.onPositionTimeView(startHour, startMinute, startSecond);
                    }
                    firstX = x;
                    firstY = y;
                }
                invalidate();
                break;
        }

        return true;
    }

    /**
     * Replaces the listener and the colour array in one call; param may be empty, in which case
     * white is used.
     */
    public void setTimeViewInterface(TimeView.ITimeViewInterface interface_, int... param) {
        mTimeViewInterface = interface_;
        params = param;
    }

    /**
     * Moves by the finger delta since the anchor and clamps positionX to [-day length in px, 0].
     * zoomWidth must be at least maxViewTime / 2 px, or the divisions throw ArithmeticException.
     */
    public int[] slideTime(int x, int y) {
        positionX += (x - firstX); // 手指移动的距离
        positionY += (y - firstY);
        if (positionX <= -ONE_DAY_HOURS * (zoomWidth / (maxViewTime / 2))) {
            positionX = -ONE_DAY_HOURS * (zoomWidth / (maxViewTime / 2));
        }
        if (positionX >= 0) {
            positionX = 0;
        }

        // Java division truncates toward zero, so with 270 px per hour and positionX -405 this
        // gives hour -1, minute -135 * 60 / 270 = -30 and second 0, i.e. {-1, -30, 0}.
        int hour = positionX / (zoomWidth / (maxViewTime / 2));
        int minute = ((positionX % (zoomWidth / (maxViewTime / 2))) * 60 / (zoomWidth / (maxViewTime / 2)));
        int second = (((positionX % (zoomWidth / (maxViewTime / 2))) * 60) % (zoomWidth / (maxViewTime / 2))) * 60 / (zoomWidth / ((maxViewTime / 2)));
        return new int[]{hour, minute, second};
    }


    /**
     * Takes hours and stores half-hours, so 3 hours makes pixels per hour zoomWidth / 3 after the
     * next layout.
     */
    public void setMaxViewTime(int maxViewTime) {
        this.maxViewTime = 2 * maxViewTime;
    }

    public void setTimeIntervalHeight(int timeIntervalHeight) {
        this.timeIntervalHeight = timeIntervalHeight;
    }

    /**
     * Drops the previous intervals and wraps each record as a TimeIntervalVO, then redraws.
     */
    public void updateTimeLineData(ArrayList<RecordListVO> recordListVOS) {
        recordList.clear();
        for (RecordListVO vo : recordListVOS) {
            recordList.add(new TimeIntervalVO(vo));
        }
        invalidate();
    }

    public interface ITimeViewInterface {
        public void onScrollTimeView(int hour, int minute, int second);

        public void onPositionTimeView(int hour, int minute, int second);
    }

}
