/*
 * Draws a 24-hour playback timeline: a baseline with a tick every half hour (labelled HH:00 or
 * HH:30) and nine minor ticks between, plus one coloured bar per recorded interval. positionX is
 * the pixel offset of 00:00 from the left edge and zoomWidth sets the scale, so one hour spans
 * zoomWidth / (maxViewTime/2) px. onTouchEvent turns a one-finger drag into slideTime, which
 * shifts and clamps positionX and reports the time under the left edge. A two-finger spread goes
 * to zoom, which rescales zoomWidth. onSizeChanged must run before drawing or touch, because width
 * and zoomWidth start at 0 and zoomWidth is a divisor.
 */
package com.velleno.vstream.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.welteren.gcd10000.core.entity.RecordListVO;
import com.velleno.vstream.R;
import com.velleno.vstream.entity.TimeIntervalVO;

import java.util.ArrayList;

public class PlaybackTimeView extends View {

    /**
     * Listener for drag updates and releases; when null, gestures still scroll and zoom but report
     * nothing.
     */
    TimeView.ITimeViewInterface mTimeViewInterface = null;
    //时间轴上绘制录像部分列表
    private ArrayList<TimeIntervalVO> recordList = new ArrayList<>();

    //可视区域时间，以半小时为单位，默认8
    int maxViewTime = 8;

    //时间轴整个控件宽度、高度;
    int width,height;
    private static final int DEFAULT_HOUR_SCALE = 10;//默认刻度份数
    int zoomWidth;
    /**
     * Minor divisions per half-hour step; onDraw draws defaultScale - 1 minor ticks between two
     * major ones.
     */
    int defaultScale = DEFAULT_HOUR_SCALE;
    private static final int DEFAULT_SCALE_HOUR_HEIGHT = 20;
    private static final int DEFAULT_SCALE_MINUTE_SCALE = 10;
    private static final int ONE_DAY_HOURS = 24;
    /**
     * 48 major ticks, one per half hour, for 00:00 to 23:30.
     */
    private static final int MAX_DAY_HOURS = ONE_DAY_HOURS * 2;
    private static final int MAX_VIEW_TIME = 4;
    private static final int MAX_ZOOM = 6;
    /**
     * Y of the baseline, set at the start of each onDraw; drawRecord reads it, so it must be set
     * before drawRecord runs.
     */
    int horizontalPosY;
    int maxZoom = MAX_ZOOM; //最大放大倍数
    /**
     * Height in px of each record bar above the baseline.
     */
    int timeIntervalHeight = 100;
    /**
     * Horizontal finger spread in px at the last zoom step; a step needs the spread to move more
     * than 5 px away from it.
     */
    float lastDistance;
    /**
     * Only params[0] is read, as the line and label colour; white if absent.
     */
    int[] params;

    public PlaybackTimeView(Context context) {
        super(context);
    }

    public PlaybackTimeView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setTimeViewInterface(TimeView.ITimeViewInterface timeViewInterface , int... colors) {
        mTimeViewInterface = timeViewInterface;
        params = colors;
    }

    public void updateTimeLineData(ArrayList<RecordListVO> list) {
        // The list must not be null; all earlier intervals are replaced.
        recordList.clear();
        for (RecordListVO recordListVO : list) {
            TimeIntervalVO timeInterval = new TimeIntervalVO(recordListVO);
            recordList.add(timeInterval);
        }
        invalidate();
    }

    public void setStartTime(int hour, int seconds) {//定位到某一时间刻度，居中显示
        // Places the given second of the day at the horizontal centre; the hour argument is not
        // read.
        int iDefaultWidth = width/2;
        //秒数换算为小时
        float secondHour = seconds / 3600f;
        //每小时宽度=2*控件宽度/最大可视时间
        float timeScaleWidth = zoomWidth / (maxViewTime/2);
        // Example: width 800, zoomWidth 800, maxViewTime 8 give 200 px per hour; seconds = 7200 is
        // 400 px, so positionX = -400 + 400 = 0.
        positionX = -(int) ((secondHour * timeScaleWidth)) + iDefaultWidth;

        invalidate();
    }

    /**
     * Takes hours and stores half hours; time must be at least 1, since maxViewTime/2 is a divisor
     * everywhere.
     */
    public void setMaxViewTime(int time) {
        maxViewTime = time * 2;
    }

    public void setTimeIntervalHeight(int timeIntervalHeight) {
        this.timeIntervalHeight = timeIntervalHeight;
    }

    int firstX, firstY;
    /**
     * positionX stays in [-24 hours of px, 0] after slideTime; positionY is accumulated but never
     * read for drawing.
     */
    int positionX = 0, positionY = 0;
    /**
     * Adds the drag since the last anchor to the offset, then converts it to hour, minute and
     * second at the left edge; the caller must update firstX afterwards or the same delta is added
     * again.
     */
    public int[] slideTime(int x, int y) {
        //移动距离计算
        positionX += (x - firstX);
        positionY += (y - firstY);

        //位移在最大区间范围 00:00:00-24:00:00之间
        //当前滑到头time
        if (positionX <= -(ONE_DAY_HOURS * (zoomWidth / (maxViewTime/2)))) {
            positionX = -(ONE_DAY_HOURS * (zoomWidth / (maxViewTime/2)));
        }

        //当前滑到底
        if (positionX >= 0) {
            positionX = 0;
        }

        //单位时间scaleWidth对应px
        int scaleWidth = zoomWidth / (maxViewTime/2);
        //默认初始化从00:00:00开始
        //每小时宽度=2*控件宽度/最大可视时间
        int sh = positionX/scaleWidth;
        // All three values are zero or negative because positionX is; example: scale 200,
        // positionX -450 gives sh -2, remainder -50, sm -50*60/200 = -15, ss 0, which the caller
        // negates to 02:15:00.
        int sm = positionX%scaleWidth*60/scaleWidth; //positionX跟scaleWidth比较，一分钟占多大的宽度
        int ss = positionX%scaleWidth* 60 %scaleWidth*60/scaleWidth;

        return new int[]{sh, sm, ss};
    }

    //缩放
    private void zoom(MotionEvent event) {
        //zoomWidth当前整个控件的宽度
        int scaleWidth = zoomWidth;
        //双指放大 最大6倍
        Log.i("PlaybackTimeView", String.valueOf(event.getX(0)) + "," + String.valueOf(event.getY(0)) + "|" +
                String.valueOf(event.getX(1)) + "," + String.valueOf(event.getY(1)));
        // Only the horizontal spread counts, so fingers placed one above the other do not zoom.
        float distanceX = Math.abs(event.getX(0) - event.getX(1));

        // Only a spread of at least 1 px zooms, whichever finger is on the left; a smaller one
        // just resets the baseline.
        if (distanceX < 1) {
            lastDistance = distanceX;
        } else {
            //真正放大
            //放大，需要记录positionX 放大缩放之后positionX应重新计算，
            //计算系数=原来点在scaleWidth的位移，放大宽度时占小时的倍数
            // * （整个的scaleWidth/(maxViewTime/2)）
            if (distanceX - lastDistance > 5) {
                lastDistance = distanceX;
                // Keeps the offset in whole hours only; example: hour width 200, positionX -450
                // gives -2; a 300 px spread makes zoomWidth 950 and hour width 237, so positionX
                // becomes -474 and the extra 50 px are dropped.
                int fixPositionScale = positionX / (scaleWidth/(maxViewTime/2));
                //先赋值zoomWidth 放大
                zoomWidth += (0.5f * distanceX);
                //最大放大maxZoom * width
                if (zoomWidth >= maxZoom * width) {
                    // Zoom in is capped at maxZoom times the view width, zoom out (below) at the
                    // view width itself.
                    zoomWidth = maxZoom * width;
                }
                //PositionX = 系数 * 放大后的宽度scaleWidth/(maxViewTime/2)
                positionX = fixPositionScale * (zoomWidth/(maxViewTime/2));
            } else if(lastDistance - distanceX > 5){
                //缩小
                lastDistance = distanceX;
                //计算缩小后的positionX
                int fixPositionScale = positionX / (scaleWidth/(maxViewTime/2));
                zoomWidth -= (0.5f * distanceX);
                //最小缩小到原来一样大
                if (zoomWidth <= width) {
                    zoomWidth = width;
                }
                positionX = fixPositionScale * (zoomWidth/(maxViewTime/2));
            }

        }
        Log.i("PlaybackTimeView", "distanceX=" + String.valueOf(distanceX));
    }

    private void drawRecord(Canvas canvas, Paint paint) {
        //从00:00开始画录像刻度
        for (int i = 0; i < recordList.size(); i++) {
            // 计算秒对应的px
            float iStartPx = positionX + ((zoomWidth / (maxViewTime / 2)) * (recordList.get(i).getStartTime() / 3600f));
            float iEndPx = positionX + ( (zoomWidth / (maxViewTime / 2)) * (recordList.get(i).getEndTime() / 3600f));

            paint.setStyle(Paint.Style.FILL);
            paint.setAntiAlias(true);
            paint.setAlpha(0);
            // Bar colour is chosen by type: alarm red, motion light yellow, ai purple, anything
            // else the title colour.
            int color = getResources().getColor(R.color.title_color);
            if ("alarm".equals(recordList.get(i).getType())) {
                color = getResources().getColor(R.color.red);
            } else if ("motion".equals(recordList.get(i).getType())) {
                color = getResources().getColor(R.color.yellow_light);
            } else if ("ai".equals(recordList.get(i).getType())) {
                color = getResources().getColor(R.color.purple);
            }
            paint.setColor(color);
            // The bar stops 2 px above the baseline so the 2 px axis stroke stays visible.
            canvas.drawRect(iStartPx, horizontalPosY - timeIntervalHeight, iEndPx,horizontalPosY - 2, paint);
        }
    }

    @SuppressLint("DrawAllocation")
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Paint paint = new Paint();
        int color = Color.WHITE;
        if(null != params && params.length > 0)
            color = params[0];
        paint.setColor(color);
        paint.setStyle(Paint.Style.STROKE);// 空心矩形
        paint.setStrokeWidth(2);
        // Leaves 50 px below the axis for the labels drawn 30 px under it.
        horizontalPosY = height - 50;

        //录像区间显示
        drawRecord(canvas, paint);

        Paint pait = new Paint();
        pait.setColor(color);
        pait.setTextSize(30);

        //时间刻度线定义
        int scalePerWidth = zoomWidth / maxViewTime / defaultScale;//每半小时宽度/每半小时的份数
        // Minor tick spacing: half-hour width / defaultScale, rounded down and plus one; example:
        // zoomWidth 800, maxViewTime 8 gives 100 px per half hour, 10, then 11.
        scalePerWidth++;

        paint.setColor(color);
        // The baseline is drawn from x = 0 in zoomWidth-long pieces, 24/(maxViewTime/2) of them (6
        // by default), without the scroll offset.
        for (int i = 0; i < ONE_DAY_HOURS/(maxViewTime/2); i++) {
            canvas.drawLine(i * zoomWidth, horizontalPosY, (i+1) * zoomWidth,horizontalPosY, paint);
        }
        //动态时间大刻度，每半小时一条
        for (int i = 0; i < MAX_DAY_HOURS; i++) {
            //20表示为刻线长度
            int tempScalePerWidth = i * (zoomWidth / maxViewTime);//第i条大刻度的位置
            // Major tick i sits at i half-hour widths after 00:00, shifted by positionX.
            canvas.drawLine(positionX + tempScalePerWidth, horizontalPosY, positionX + tempScalePerWidth, horizontalPosY - DEFAULT_SCALE_HOUR_HEIGHT, paint);
            //绘制大刻度之间的小刻度线
            for (int j = 1; j < defaultScale; j++) {
                int minuteScaleWidth = tempScalePerWidth + j*scalePerWidth;
                canvas.drawLine(positionX + minuteScaleWidth, horizontalPosY, positionX + minuteScaleWidth, horizontalPosY - DEFAULT_SCALE_HOUR_HEIGHT / 2, paint);
            }

            String text = "";
            // Even ticks are full hours, odd ones half past; i/2 is the hour, padded to two
            // digits.
            if (i % 2 == 0) {
                String hour = String.valueOf(i/2);
                if (hour.length() <= 1) {
                    hour = "0" + String.valueOf(i/2);
                }
                text =  hour+ ":00";
            } else {
                String hour = String.valueOf(i/2);
                if (hour.length() <= 1) {
                    hour = "0" + String.valueOf(i/2);
                }
                text =  hour + ":30";
            }

            // Label alignment: 00:00 starts at its tick, 23:30 ends at its tick, every other label
            // is centred on it.
            float textLength = pait.measureText(text);
            //时间矫正，偏移量指为时间刻度的起始矫正位置
            if (i > 0 && i != 47) {
                //除00:00外所有刻度的矫正
                tempScalePerWidth = tempScalePerWidth - (int) (textLength / 2);
            } else if (i == 47) {
                //最后一个刻度的矫正
                tempScalePerWidth = tempScalePerWidth - (int) (textLength);
            }

            canvas.drawText(text, positionX + tempScalePerWidth, horizontalPosY + 30, pait);
        }
    }


    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Pointer count picks between drag (one finger) and zoom (two or more).
        int e = event.getPointerCount();//获取触点数
        int x = (int) event.getX();
        int y = (int) event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // A new single touch sets the drag anchor so the first move measures from here.
                if (e < 2) {
                    firstX = x;
                    firstY = y;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (e >= 2) {
                    zoom(event);
                } else {
                    //实时最新的时间刻度
                    int[] list = slideTime(x, y);
                    // The negated values give the positive time at the left edge while dragging.
                    if(null != mTimeViewInterface)
                        mTimeViewInterface.onScrollTimeView(list[0] * -1, list[1] * -1, list[2] * -1);
                    //记录先前值
                    firstX = x;
                    firstY = y;
                }
                //时间轴上画刻度
                invalidate();
                break;
            case MotionEvent.ACTION_POINTER_UP:
                if (e == 2) {
                    // When one of two fingers lifts, the anchor moves to the finger still down, so
                    // the next one-finger move does not jump by the distance between them.
                    int remaining = event.getActionIndex() == 0 ? 1 : 0;
                    firstX = (int) event.getX(remaining);
                    firstY = (int) event.getY(remaining);
                }
                break;
            case MotionEvent.ACTION_UP:
                // Release reports the final time through onPositionTimeView; a release with two or
                // more pointers reports nothing.
                if (e < 2) {
                    //释放完毕，显示刻度为释放点刻度
                    int[] list = slideTime(x, y);
                    if(null != mTimeViewInterface)
                        mTimeViewInterface.onPositionTimeView(list[0] * -1, list[1] * -1, list[2] * -1);
                    firstX = x;
                    firstY = y;
                    invalidate();
                }
                break;
        }
        // Claims every event so that move and up events of the gesture keep arriving.
        return true;
    }

    /**
     * A size change resets zoomWidth to the new width, dropping any zoom, but keeps positionX.
     */
    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        //保存当前view的宽高数据
        width = w;
        zoomWidth = w;
        height = h;
        super.onSizeChanged(w, h, oldw, oldh);
    }

    /**
     * onScrollTimeView fires on each drag move, onPositionTimeView once on release; both receive
     * non-negative values.
     */
    public interface ITimeViewInterface {
       public void onPositionTimeView(int hour, int minute, int second);

       public void onScrollTimeView(int hour, int minute, int second);
    }

}
