/*
 * Wraps a LinearLayout so that a finger drag across it draws a red outline rectangle over the
 * dragged region and reports that region to a listener. The touch listener and dispatchDraw share
 * allPoint: a press resets it to one PointVO with only a start, moves set its end and request a
 * redraw, and release fills a missing end and passes that PointVO on. dispatchDraw paints the
 * rectangle before the children, and the canvas it receives is kept so that clearRegion and a new
 * press can wipe it.
 */
package com.welteren.cay.widget;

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

    //屏幕信息
    private int screenWidth;//屏幕宽
    private int screenHeight;//屏幕高

    //接收触摸事件
    private OnDraggableClickListener listener;
    //画布信息
    private Canvas canvas;
    //记录所有矩形坐标
    private List<PointVO> allPoint = new ArrayList<PointVO>();
    private float distanceX;
    private float distanceY;
    private int left,top,right,bottom;
    private Context context;

    public MyLinearView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        //获取屏幕宽高
        screenWidth = this.getResources().getDisplayMetrics().widthPixels;
        screenHeight = this.getResources().getDisplayMetrics().heightPixels;
        this.setOnTouchListener(new DrawTouchListener());
    }
    //绘制所点区域
    private void drawRect(Canvas canvas) {
        // Keeps the last canvas given to dispatchDraw. Entries without an end point are skipped,
        // so a bare press draws nothing; coordinates are view-local pixels from MotionEvent.getX
        // and getY.
        this.canvas=canvas;
        if(!allPoint.isEmpty()){
            for (PointVO pointVO : allPoint) {
                Paint paint = new Paint();
                paint.setStyle(Paint.Style.STROKE);
                paint.setColor(Color.RED);
                paint.setStrokeWidth(3);
                Point s = pointVO.getStartPaint();
                Point e = pointVO.getEndPaint();
                if(e==null){
                    continue;
                }
                canvas.drawRect(s.x,s.y,e.x,e.y, paint);
            }
        }
    }
    /**
     * Empties the recorded region and asks for a redraw, which then draws no rectangle.
     */
    public void clearRegion(){
        allPoint.clear();
        if(canvas!=null) {
            canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        }
        postInvalidate();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // The outline is drawn first, so child views paint on top of it.
        drawRect(canvas);
        super.dispatchDraw(canvas);
    }
    private class DrawTouchListener implements OnTouchListener{
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Touch coordinates are truncated to whole pixels.
            Point now = new Point((int)event.getX(),(int)event.getY());
            switch (event.getAction()){
                case MotionEvent.ACTION_DOWN:
                    allPoint.clear();
                    //清除画布
                    if(canvas!=null) {
                        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
                    }
                    // The end is left null until the finger moves or lifts.
                    allPoint.add(new PointVO(now, null));
                    if(listener!=null){
                        listener.onDown(v);
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                    // Relies on the entry added at ACTION_DOWN; the rectangle follows the finger
                    // because each move triggers a redraw.
                    allPoint.get(allPoint.size() - 1).setEndPaint(now);
                    postInvalidate();
                    break;
                case MotionEvent.ACTION_UP:
                    if(!allPoint.isEmpty()){
                        PointVO point = allPoint.get(allPoint.size()-1);
                        // A tap with no move gets an end equal to its start, giving a zero-size
                        // region.
                        if(point.getEndPaint()==null){
                            point.setEndPaint(now);
                        }
                        if(listener!=null){
                            listener.onDragged(v,allPoint.get(0));
                        }
                    }
                    break;
            }
            // Consuming every event keeps MOVE and UP arriving after DOWN.
            return true;
        }
    }

    public OnDraggableClickListener getListener() {
        return listener;
    }

    public void setListener(OnDraggableClickListener listener) {
        this.listener = listener;
    }

    public void setScreenSize(int screenWidth,int screenHeight){
        this.screenWidth = screenWidth;
        this.screenHeight = screenHeight;
    }

    public interface OnDraggableClickListener{
        void onDragged(View view,PointVO point);
        void onDown(View view);
    }
    /**
     * Start and end corners of the dragged region; either corner may hold the larger coordinates,
     * depending on the drag direction.
     */
    public class PointVO implements Serializable {

        private static final long serialVersionUID = 8610060151972216557L;
        private Point startPaint;
        private Point endPaint;

        public PointVO(Point startPaint,Point endPaint){
            this.startPaint = startPaint;
            this.endPaint = endPaint;
        }
        public PointVO(){}
        public Point getEndPaint() {
            return endPaint;
        }

        public Point getStartPaint() {
            return startPaint;
        }

        public void setEndPaint(Point endPaint) {
            this.endPaint = endPaint;
        }

        public void setStartPaint(Point startPaint) {
            this.startPaint = startPaint;
        }
    }
}
