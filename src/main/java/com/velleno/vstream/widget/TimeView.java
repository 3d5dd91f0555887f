/*
 * Draws a horizontally scrollable, pinch-zoomable 24-hour ruler whose centre marks the selected
 * time, with recorded intervals painted as coloured bars above the baseline. Every position comes
 * from the shared offset iPosX and the scale iOneHourLength: a time of t seconds sits at iPosX +
 * width/2 + t/3600*iOneHourLength, and iPosX is kept between minus one day's length and 0. Touches
 * go to the gesture detector. One-finger drags shift iPosX and report the time through
 * onScrollTimeView, release or fling reports it through onPositionTimeView, and two-finger moves
 * rescale the ruler through distance(). Callers supply intervals with updateTimeLineData and jump
 * to a time with setStartTime.
 */
package com.velleno.vstream.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.Point;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.welteren.gcd10000.core.entity.RecordListVO;
import com.welteren.gcd10000.core.widget.device.GestureDetector;
import com.velleno.vstream.R;
import com.velleno.vstream.entity.TimeIntervalVO;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class TimeView extends View {
	private int iOneDayHours = 24;// 一天24小时
	/**
	 * Pixels per hour; pinch zoom changes it between MIN_HOUR_LENGTH and MAX_HOUR_LENGTH, and
	 * every position on the ruler scales with it.
	 */
	private int iOneHourLength = 400; // 一小时时间段的长度
	int iScaleHeight = 20; // 刻度的一半高度
	int iTimeIntervalHeight = 100; // 刻度片段的一半高度

	/**
	 * Optional colours; params[0], when present, replaces white for the baseline and the time
	 * labels, while ticks stay white.
	 */
	int[] params;

	/**
	 * Offset of hour 0 from the view centre, zero or negative; -iPosX/iOneHourLength is the
	 * centred time in hours.
	 */
	int iPosX;// 刻度横坐标位置
	int iPosY;// 刻度纵坐标位置
	int x0, y0;
	int width, height;// 滑动条的宽和高
	/**
	 * Parts of the last computed position, zero or negative because iPosX is; they are negated
	 * before being reported.
	 */
	int hour, minute, second;// 刻度指示器

	ITimeViewInterface mTimeViewInterface = null;

	private ArrayList<TimeIntervalVO> recordList = new ArrayList<TimeIntervalVO>();//有录像的时间段列表

	public TimeView(Context context) {
		this(context, null);
	}

	public TimeView(Context context, AttributeSet attrs) {
		super(context, attrs);
		onZoomInListener = new OnZoomInListener();
		gestureDetector = new GestureDetector(context, onGestureListener);
		gestureDetector.setOnZoomInListener(onZoomInListener);
	}

	public void setTimeViewInterface(ITimeViewInterface timeViewInterface, int... params) {
		mTimeViewInterface = timeViewInterface;
		this.params = params;
	}

	@Override
	public void onSizeChanged(int w, int h, int oldw, int oldh) {
		// width centres hour 0 in onDraw; height places the baseline 50 px above the bottom.
		width = w;
		height = h;

		super.onSizeChanged(w, h, oldw, oldh);
	}

	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		Paint paint = new Paint();
		int lineColor = Color.WHITE;
		if (params != null && params.length > 0) {
			lineColor = params[0];
		}
		paint.setColor(lineColor);
		paint.setStyle(Style.STROKE);
		paint.setStrokeWidth(2);

		int lineY = height - 50;
		if (canvas != null) {
			canvas.drawLine(iPosX + width / 2, lineY, iPosX + width / 2 + iOneDayHours * iOneHourLength, lineY, paint);

			for (int i = 0; i < recordList.size(); i++) {
				// Converts interval seconds to x: with iPosX 0, width 1000 and 400 px per hour, a
				// start of 5400 s lands at 500 + 1.5*400 = 1100.
				float x1 = (float) iPosX + width / 2 + (float) recordList.get(i).getStartTime() / 3600
						* iOneHourLength;
				float x2 = (float) iPosX + width / 2 + (float) recordList.get(i).getEndTime() / 3600 * iOneHourLength;

				paint.setStyle(Style.FILL);
				paint.setAntiAlias(true);
				paint.setAlpha(0);
				// Bar colour follows the interval type; any other type keeps the title colour.
				int colorID = R.color.title_color;
				String type = recordList.get(i).getType();
				if ("alarm".equals(type)) {
					colorID = R.color.red;
				} else if ("motion".equals(type)) {
					colorID = R.color.yellow_light;
				} else if ("ai".equals(type)) {
					colorID = R.color.purple;
				}
				paint.setColor(getResources().getColor(colorID));
				canvas.drawRect(x1, lineY - iTimeIntervalHeight, x2, lineY - 2, paint);
			}

			paint = new Paint();
			paint.setColor(Color.WHITE);
			paint.setStyle(Style.STROKE);
			paint.setStrokeWidth(2);
			final Paint scalePaint = paint;
			// Only hours 0 to 23 get ticks and labels; the 24:00 end of the baseline is unmarked.
			for (int i = 0; i < iOneDayHours; i++) {
				drawScale(canvas, i, scalePaint, lineY);
				canvas.drawLine(iPosX + width / 2 + i * iOneHourLength, lineY, iPosX + width / 2 + i * iOneHourLength,
						lineY - iScaleHeight, scalePaint);

				canvas.drawLine(iPosX + width / 2 + i * iOneHourLength + iOneHourLength / 2, lineY,
						iPosX + width / 2 + i * iOneHourLength + iOneHourLength / 2, lineY - iScaleHeight, scalePaint);
				paint = new Paint();
				paint.setColor(lineColor);
				paint.setTextSize(30);
				// Pads single-digit hours so labels read "09:00" rather than "9:00".
				String temp = i > 9 ? String.valueOf(i) : "0" + i;
				temp = temp.concat(":00");
				float fontWidth = paint.measureText(temp);
				// Subtracting half the measured text width centres each label under its tick, 30
				// px below the baseline.
				canvas.drawText(temp, iPosX + width / 2 + iOneHourLength * i - fontWidth / 2, lineY + 30, paint);

				temp = i > 9 ? String.valueOf(i) : "0" + i;
				temp = temp.concat(":30");
				fontWidth = paint.measureText(temp);
				canvas.drawText(temp, iPosX + width / 2 + i * iOneHourLength + iOneHourLength / 2 - fontWidth / 2,
						lineY + 30, paint);
			}
		}
	}
	
	private void drawScale(Canvas canvas,int x0,Paint paint,int lineY) {
		
		// Draws nine shorter minor ticks in each half hour, one every iOneHourLength/20 px (20 px,
		// or three minutes, at 400 px per hour); integer division truncates the spacing at other
		// scales.
		for(int i=1;i<=9;i++) {
			int d = iOneHourLength / 20 * i;
			canvas.drawLine(iPosX + width / 2 + x0*iOneHourLength + d, lineY, iPosX + width / 2 + x0 * iOneHourLength + d, lineY - iScaleHeight +10, paint);
			int a = x0 * iOneHourLength + iOneHourLength / 20 * i + iOneHourLength / 2;
			canvas.drawLine(iPosX + width / 2 + a, lineY, iPosX + width / 2 + a, lineY - iScaleHeight + 10, paint);
		}
	}

	float lastDistance;
	float curDistance;

	/**
	 * Handles one pinch step: compares the gap between the first two pointers with lastDistance
	 * and zooms only when it changed by more than 5 px.
	 */
	private void distance(MotionEvent event) {
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		Log.i("TAG", "------------" + event.getX(0) + "," + event.getY(0) + "|" + event.getX(1) + "," + event.getY(1));

		// Marks the gesture as a zoom so drag, fling and release handling ignore it until
		// ACTION_UP clears the flag.
		isZoom = true;
		
		float newDist = (float) Math.sqrt(x * x + y * y);
		if (mTimeViewInterface != null) {
			mTimeViewInterface.onDownTimeView();
		}

		// A zero lastDistance means the pinch has just begun, so the gap is only recorded as the
		// reference.
		if (lastDistance == 0) {
			lastDistance = newDist;
		} else if (newDist - lastDistance > 5) {// 当前两点之间的距离：放大 
			curDistance = newDist - lastDistance;
			lastDistance = newDist;
			// Keeps the centred time fixed while scaling: at iPosX -800 and 400 px per hour the
			// offset is -2 hours; spreading the fingers 50 px gives 450 px per hour and iPosX
			// -900.
			float offset = (float) iPosX / iOneHourLength;
			// The compound assignment truncates the float delta back to int.
			iOneHourLength += curDistance;
			if (iOneHourLength >= MAX_HOUR_LENGTH) {
				iOneHourLength = MAX_HOUR_LENGTH;
			}
			iPosX = (int) (offset * iOneHourLength);
			Log.i("TAG", "当前两点之间的新距离：放大 " + curDistance + ",lastDistance=" + lastDistance);
		} else if (lastDistance - newDist > 5) { // 当前两点之间的距离：缩小
			curDistance = lastDistance - newDist;
			lastDistance = newDist;
			float offset = (float) iPosX / iOneHourLength;
			iOneHourLength -= curDistance;
			if (iOneHourLength <= MIN_HOUR_LENGTH) {
				iOneHourLength = MIN_HOUR_LENGTH;
			}
			iPosX = (int) (offset * iOneHourLength);
			Log.i("TAG", "当前两点之间的新距离：缩小 " + curDistance + ",lastDistance=" + lastDistance);
		} else {
			Log.i("TAG", "当前两点之间的新距离：未处理 " + curDistance + ",lastDistance=" + lastDistance);
		}

		invalidate();
	}

	private static final int MAX_HOUR_LENGTH = 2000;
	private static final int MIN_HOUR_LENGTH = 200;

	/**
	 * Returns time unchanged when it lies inside a recorded interval or the list is empty;
	 * otherwise moves it to the interval start nearest by absolute distance, so with intervals
	 * 100–200 and 500–600 a time of 350 becomes 500.
	 */
	private long handler(long time) {
		boolean isRecord = false;
		ArrayList<Long> subTimeList = new ArrayList<Long>();
		if (recordList.isEmpty()) {
			return time;
		}
		for (TimeIntervalVO record : recordList) {
			long startTime = record.getStartTime();
			long endTime = record.getEndTime();
			if (startTime <= time && endTime >= time) {
				isRecord = true;
			}
			subTimeList.add(startTime - time);
		}
		if (isRecord || subTimeList.isEmpty()) {
			return time;
		}
		Collections.sort(subTimeList, new Comparator<Long>() {
			@Override
			public int compare(Long o1, Long o2) {
				long v1 = Math.abs(o1);
				long v2 = Math.abs(o2);
				if (v1 > v2) {
					return 1;
				}
				if (v1 < v2) {
					return -1;
				}
				return 0;
			}
		});
		return time + subTimeList.get(0);
	}
	
	private void drawTriangle(Canvas canvas,Point p1,Point p2,Point p3) {

		Path path = new Path();
		path.moveTo(p1.x, p1.y);
		path.lineTo(p2.x, p2.y);
		path.lineTo(p3.x, p3.y);
		path.close();

		Paint paint = new Paint();
		paint.setColor(Color.WHITE);
		paint.setStyle(Style.FILL);
		canvas.drawPath(path, paint);
	}
	 
	 @Override
	  public boolean onTouchEvent(MotionEvent event) {
		 gestureDetector.onTouchEvent(event);
		 if(event.getAction() == MotionEvent.ACTION_UP && event.getPointerCount() <= 1) {
			 if(!isZoom) {
				 // Passing the same event twice gives a zero shift, so this only recomputes and
				 // reports the current position.
				 operateZoom(event, event);
			 }
			 isZoom = false;
			 lastDistance = 0;
		 }
		 return true;
	}
	 
	 private GestureDetector gestureDetector;
	 private OnZoomInListener onZoomInListener;
	 private boolean isZoom = false;
	 private GestureDetector.SimpleOnGestureListener onGestureListener = new GestureDetector.SimpleOnGestureListener() {

			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
					float distanceY) {
				// Drags apply only with one pointer and outside a pinch.
				if(!isZoom && e1.getPointerCount() <= 1) {
					iPosX += (int) e2.getX(0) - (int) e1.getX(0);
					if (iPosX <= -iOneDayHours * iOneHourLength) {
						iPosX = -iOneDayHours * iOneHourLength;
					}
					if (iPosX >= 0) {
						iPosX = 0;
					}
					// Java division truncates toward zero, so at 400 px per hour iPosX -1000 gives
					// hour -2, minute -30, second 0, reported as 2:30:00.
					hour = iPosX / iOneHourLength;
					minute = (iPosX % iOneHourLength) * 60 / iOneHourLength;
					second = ((iPosX % iOneHourLength) * 60 % iOneHourLength) * 60 / iOneHourLength;

					if (mTimeViewInterface != null) {
						mTimeViewInterface.onScrollTimeView(-hour, -minute, -second);
					}
					// Moves e1 to the current point so the next delta taken from e1 counts only
					// new movement.
					e1.setLocation(e2.getX(0), e2.getY(0));
					Log.i("move", "-----------------------" + "(" + iPosX + "," + iPosX + ")");
					invalidate();
				}

				return true;
			}
			
			@Override
			public void onLongPress(MotionEvent e) {
				if (mTimeViewInterface != null) {
					mTimeViewInterface.onDownTimeView();
				}
			}
			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2,
					float velocityX, float velocityY) {
				
				// A fling applies the remaining shift between its two events and reports the
				// settled position.
				if(!isZoom && e1.getPointerCount() <= 1) {
					operateZoom(e1, e2);
				}
			
				return true;
			}

			@Override
			public boolean onDown(MotionEvent e) {
				return true;
			}
		};

	 /**
	  * Shifts iPosX by the x distance between the two events, clamps it to one day, converts it to
	  * hour, minute and second as onScroll does, and reports through onPositionTimeView.
	  */
	 private void operateZoom(MotionEvent e1,MotionEvent e2) {
		 iPosX += (int) e2.getX(0) - e1.getX(0);
			/* 向左移动时，最大位移量确定为一天时间段的长度 */
			if (iPosX <= -iOneDayHours * iOneHourLength) {
				iPosX = -iOneDayHours * iOneHourLength;
			}
			/* 向右移动时，最大位移量为0，不允许向右移动 */
			if (iPosX >= 0) {
				iPosX = 0;
			}
			hour = iPosX / iOneHourLength;
			minute = (iPosX % iOneHourLength) * 60 / iOneHourLength;
			second = ((iPosX % iOneHourLength) * 60 % iOneHourLength) * 60 / iOneHourLength;
			if (mTimeViewInterface != null) {
				mTimeViewInterface.onPositionTimeView(-hour, -minute, -second);
			}

			// 最后一次的位置坐标
			e1.setLocation(e2.getX(0), e2.getY(0));
			Log.i("up", "-----------------------" + "(" + iPosX + "," + iPosX + ")");
			invalidate();
	 }
	 
	  class OnZoomInListener implements GestureDetector.OnZoomInListener{

		@Override
		public void onZoom(MotionEvent event) {
			// Single-pointer events are left to the drag handling.
			if(event.getPointerCount()<=1){
				return;
			}
			distance(event);
		}
		  
	  }
	/**
	 * 更新有录像的时间录列表</br>
	 * 
	 * @param recordListVOs
	 *            录像数据集合
	 */
	public void updateTimeLineData(ArrayList<RecordListVO> recordListVOs) {
		// Replaces rather than appends; a null argument throws after the old intervals have
		// already been cleared.
		recordList.clear();
		for (RecordListVO recordListVO : recordListVOs) {
			recordList.add(new TimeIntervalVO(recordListVO));
		}
		invalidate();
	}
	
	/**
	 * Centres the ruler on time seconds: 7200 s at 400 px per hour gives iPosX -800; a negative
	 * hour adds one full day's length to the result.
	 */
	public void setStartTime(int hour, int time) {
		Log.i("timeruler", "set time " + time);
		int multi = 0;
		if (hour < 0) {
			multi = 1;
		}
		iPosX = -(int) (((float) time / 3600) * iOneHourLength) + multi * iOneDayHours * iOneHourLength;
		invalidate();
	}

	/**
	 * onScrollTimeView fires during drags, onPositionTimeView after release or fling, and
	 * onDownTimeView on long press and on each pinch step.
	 */
	public interface ITimeViewInterface {
		public void onScrollTimeView(int hour, int minute, int second);

		public void onPositionTimeView(int hour, int minute, int second);

		public void onDownTimeView();
	}

}
