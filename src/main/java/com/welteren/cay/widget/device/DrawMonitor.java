/*
 * A video monitor view on which the user drags up to maxDraw rectangles, drawn as green outlines
 * over the view's children. Each rectangle is a PointVO start/end pair kept in allPoint. The touch
 * listener adds an entry on each down and moves its end corner on each move. dispatchDraw paints
 * every entry that has an end point. clearZoneDraw, initData and selectZoneAll replace the list
 * contents and request a redraw.
 */
package com.welteren.cay.widget.device;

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

public class DrawMonitor extends Monitor {
	
	
	
	/**
	 * Width and height of the single full-area rectangle last built by selectZoneAll.
	 */
	private int viewWidth;
	private int viewHeight;
	private int mScreenHeight;
	private int mScreenWidth;
	/**
	 * Each entry is one rectangle, and the last entry is the one being dragged. getAllPoint hands
	 * out this same list, and initData swaps in the caller's list, so both sides share one list.
	 */
	private List<PointVO> allPoint = new ArrayList<>();
	/**
	 * Canvas from the latest dispatchDraw call; it is null until the first draw, hence the null
	 * checks before clearing it.
	 */
	private Canvas canvas;
	private int maxDraw = 3;
	private Context context;
	
	public DrawMonitor(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		mScreenWidth = getResources().getDisplayMetrics().widthPixels;
		mScreenHeight = getResources().getDisplayMetrics().heightPixels;
		// Installed in the constructor so rectangle drawing works without any setup call.
		super.setOnTouchListener(new DrawTouchListener());
	}
	
	/**
	 *<p>功能描述：清除全部绘制信息</p>
	 */
	public void clearZoneDraw() {
		
		if (null != canvas) {
			canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
		}
		allPoint.clear();
		postInvalidate();
	}
	
	@Override
	public void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		// Runs after super.dispatchDraw so the rectangles sit on top of the monitor's children.
		if (!allPoint.isEmpty()) {
			Iterator<PointVO> iterator = allPoint.iterator();
			while(iterator.hasNext()){
				Paint paint = new Paint();
				paint.setStyle(Paint.Style.STROKE);
				paint.setColor(Color.GREEN);
				paint.setStrokeWidth(5);
				PointVO next = iterator.next();
				Point startPaint = next.getStartPaint();
				Point endPaint = next.getEndPaint();
				// 尚未拖动的区域没有终点，不绘制
				if (endPaint == null) {
					continue;
				}
				
				canvas.drawRect(startPaint.x,startPaint.y,endPaint.x,endPaint.y,paint);
				
			}
			
		}
		this.canvas = canvas;
	}
	
	public List<PointVO> getAllPoint() {
		return allPoint;
	}
	
	public void initData(List<PointVO> allPoint) {
		if (null != canvas) {
			canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
		}
		// The given list is kept by reference, so later touches add their rectangles to the
		// caller's list.
		this.allPoint = allPoint;
		postInvalidate();
	}

	/**
	 * Optional size: the first value is the width and the second the height. With no arguments on
	 * a 1080-pixel-wide screen, the width becomes 1080 - 60 = 1020 and the height comes from
	 * device_img_h.
	 */
	public void selectZoneAll(int ...size) {
		if (null != canvas) {
			canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
		}
		allPoint.clear();
		Point startPoint = new Point(0, 0);
		viewWidth = mScreenWidth - 60;
		if (size != null && size.length > 0) {
			viewWidth = size[0];
		}
		viewHeight = (int) context.getResources().getDimension(R.dimen.device_img_h);
		if (size != null && size.length > 1) {
			viewHeight = size[1];
		}
		Point endPoint = new Point(viewWidth, viewHeight);
		allPoint.add(new PointVO(startPoint, endPoint));
		postInvalidate();
	}
	
	public void setMaxDraw(int maxDraw) {
		this.maxDraw = maxDraw;
	}
	
	public static class PointVO implements Serializable {
		
		private Point startPaint;
		private Point endPaint;
		
		public PointVO() {}
		public PointVO(Point startPaint, Point endPaint){
			this.startPaint = startPaint;
			this.endPaint = endPaint;
		}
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
	
	private class DrawTouchListener implements OnTouchListener {
		
		private boolean drawing;
		
		@Override
		public boolean onTouch(View view, MotionEvent event) {
			Point nowPoint = new Point((int) event.getX(),
					(int) event.getY());
			int action = event.getAction();
			switch (action) {
				case MotionEvent.ACTION_DOWN:
					// A down starts a new entry only while fewer than maxDraw entries exist.
					drawing = allPoint.size() < maxDraw;
					if (!drawing)
						break;
					allPoint.add(new PointVO(nowPoint, null));
					break;
				case MotionEvent.ACTION_MOVE:
					// When the down started no entry, moves only show the limit message.
					if(!drawing){
						Toast.makeShort(context,context.getString(R.string.privacy_upper_limit));
						break;
					}
					// The last entry is the one created by the down that set drawing to true.
					PointVO vo = allPoint.get(allPoint.size() - 1);
					vo.setEndPaint(nowPoint);
					postInvalidate();
					break;
				case MotionEvent.ACTION_UP:
					break;
			}
			// Every event is consumed, so the view keeps receiving the move events that follow its
			// down.
			return true;
		}
	}
	
	
}
