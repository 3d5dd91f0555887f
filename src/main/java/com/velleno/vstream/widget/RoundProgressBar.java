/*
 * Draws a circular countdown: a base ring, two fixed arcs, an arc that sweeps clockwise from 12
 * o'clock with a dot at its tip, and the remaining seconds as a number in the middle.
 * startCountDownTime runs two clocks at once. A linear ValueAnimator moves the sweep fraction from
 * 0 to 1 over the whole duration, while a background Timer lowers the shown count once per second.
 * Both write fields that onDraw reads, and both may call finishCountDown; the first call carrying
 * the current timer fires the listener and clears the timer, so the other call returns early.
 */
package com.velleno.vstream.widget;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.animation.LinearInterpolator;

import com.velleno.vstream.R;

import java.text.DecimalFormat;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 进度条
 */
public class RoundProgressBar extends View {

    private Paint mPaint;
    private Context context;
    private Typeface mTypeface;

    private int mRoundColor;
    private int mRoundPrOneColor;
    private int mRoundPrTwoColor;
    private int mRoundPrThreeColor;//外圈进度条及小圆点的颜色
    private int mTopTextColor;
    private int mBottomTextColor;

    private float mTopTextSize;
    private float mBottomTextSize;
    private float mRoundWidth;
    private float mRoundPrOneWidth;
    private float mRoundPrTwoWidth;
    private float mRoundPrThreeWidth;
    private float mSmallRoundWith;

    private ValueAnimator animator;

    /**
     * Used both as the ring radius and as the centre coordinate in the translated canvas, in
     * pixels; every arc's bounding box spans 0 to 2*mRadius on both axes.
     */
    private int mRadius;
    /**
     * Timer of the running countdown, or null when stopped; finishCountDown compares against it to
     * ignore finishes from a replaced countdown.
     */
    private Timer timer;
    /**
     * Seconds left, shown as the centre number; lowered on the timer thread and clamped in onDraw,
     * so it can briefly go negative after reaching zero.
     */
    private int mPercent;
    /**
     * Fraction of a full turn swept so far, from 0 to 1, not degrees; 0.25 means 90 degrees.
     */
    private float mCurrentAngle;
    private boolean mIsShowSmallCicle = false;

    public RoundProgressBar(Context context) {
        this(context, null);
        mTypeface = Typeface.create("sound wave", Typeface.NORMAL);
        this.context = context;
    }

    public RoundProgressBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
        mTypeface = Typeface.create("sound wave", Typeface.NORMAL);
        this.context = context;
    }

    /**
     * Reads colours and sizes by index from the RoundProgressBar styleable array, using each
     * default when the attribute is absent, e.g. a radius of 10 and a base ring width of 2; the
     * array is recycled only after every value is copied into a field.
     */
    public RoundProgressBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        mTypeface = Typeface.create("sound wave", Typeface.NORMAL);
        mPaint = new Paint();

        TypedArray mTypeArray = context.obtainStyledAttributes(attrs,
                R.styleable.RoundProgressBar);


        mRadius = mTypeArray.getColor(5, 10);
        mRoundColor = mTypeArray.getColor(6, 0xFFFFFF);
        mRoundPrOneColor = mTypeArray.getColor(7, 0xFFFFFF);//内部小的经度条颜色
        mRoundPrTwoColor = mTypeArray.getColor(11, 0xFFFFFF);//大的经度条颜色
        /** 外部细进度条的圆点位移颜色 **/
        mRoundPrThreeColor = mTypeArray.getColor(9, 0x000000);
        mTopTextColor = mTypeArray.getColor(16, 0xFFFFFF);
        mBottomTextColor = mTypeArray.getColor(0, 0xFFFFFF);
        mTopTextSize = mTypeArray.getDimension(17, 15);
        mBottomTextSize = mTypeArray.getDimension(1, 5);


        mRoundWidth = mTypeArray.getDimension(13, 2);
        mRoundPrOneWidth = mTypeArray.getDimension(8, 5);
        mRoundPrTwoWidth = mTypeArray.getDimension(12, 5);
        mRoundPrThreeWidth = mTypeArray.getDimension(10, 5);
        mSmallRoundWith = mTypeArray.getDimension(14, 6);

        mTypeArray.recycle();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);


        // After the translation below, the circle centre sits at (mRadius, mRadius), matching the
        // 0 to 2*mRadius boxes used for the arcs.
        int centre = mRadius; // 获取圆心的x坐标


        canvas.save(); // 保存一下之前Canvas的状态,方便中用恢复这个状态，不影响接下来的绘制
        // Shifts the origin past the padding and half the wider stroke, where all arcs and the dot
        // are laid out.
        float halfStroke = Math.max((int) mRoundWidth, (int) mRoundPrThreeWidth) / 2f;
        // With mRoundWidth 2 and mRoundPrThreeWidth 5, halfStroke is 2.5, so a 5-pixel stroke
        // centred on the circle starts exactly at the padding edge.
        canvas.translate(getPaddingLeft() + halfStroke, getPaddingTop() + halfStroke); // 适配padding，保证paddingLeft/paddingTop时圆的左边和上边仍能正常显示


        /**
         * 画最内层的圆
         */
        mPaint.setColor(mRoundColor); // 设置圆环的颜色
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(mRoundWidth); // 设置圆环的宽度

        mPaint.setAntiAlias(true); // 消除锯齿

        canvas.drawCircle(centre, centre, mRadius, mPaint); // 画出圆环

        /**
         * 画小的经度条
         */
        mPaint.setColor(mRoundPrOneColor); // 设置小的经度条颜色
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(mRoundPrOneWidth); // 设置小的经度条宽度

        mPaint.setAntiAlias(true); // 消除锯齿

        // A start of -90 puts the arc's start at 12 o'clock, running clockwise; 288 degrees is a
        // fixed 80% of the ring, independent of the countdown.
        canvas.drawArc(new RectF(0, 0, mRadius * 2, mRadius * 2), -90, 288, false, mPaint); // 画圆弧（小经度条）

        /**
         * 画大点的经度条
         */
        mPaint.setColor(mRoundPrTwoColor); // 设置大的经度条颜色
        mPaint.setStrokeWidth(mRoundPrTwoWidth); // 设置大的经度条宽度

        mPaint.setAntiAlias(true); // 消除锯齿

        // Same start with 252 degrees (70%), drawn over the smaller arc; the style stays STROKE
        // from the previous arc.
        canvas.drawArc(new RectF(0, 0, mRadius * 2, mRadius * 2), -90, 252, false, mPaint); // 画圆弧（大经度条）

        /**
         * 画外圈的滑动一条
         */

        mPaint.setStrokeWidth(mRoundPrThreeWidth); // 设置外圈进度条宽度
        mPaint.setColor(mRoundPrThreeColor); // 设置外圈进度条颜色

        // Sweep is mCurrentAngle times 360, e.g. 0.5 draws half the ring.
        canvas.drawArc(
                new RectF(0, 0, 2 * mRadius,
                        2 * mRadius), -90, mCurrentAngle * 360, false,
                mPaint);

        mPaint.setStrokeWidth(0); // 设置字体的圆弧的画笔的宽度
        mPaint.setColor(mTopTextColor); // 设置顶部字体
        mPaint.setTextSize(mTopTextSize); // 设置字体的文字大小
        mPaint.setTypeface(mTypeface); //设置字体

        // The pattern ### prints a whole number without grouping or decimals.
        DecimalFormat df = new DecimalFormat("###");

        // The timer can decrement past zero before it is stopped, so a negative count is shown as
        // 0.
        if (mPercent < 0) {
            mPercent = 0;
        }

        float topTextWidth = mPaint.measureText(df.format(mPercent)); // 测量顶部数字的距离（这是为了后面让其中心化）

        String text1 = "" + df.format(mPercent);

        // x centres the measured text on the ring centre; the baseline is half the text size below
        // centre, lifted 40 pixels, e.g. mRadius 100 and size 15 give 67.5.
        canvas.drawText(text1, centre - topTextWidth / 2, centre
                + mTopTextSize / 2 - 40, mPaint); // 画出顶部数字

        // Stays false until the first countdown starts, so a fresh view shows no dot.
        if (mIsShowSmallCicle) {
            mPaint.setAntiAlias(true);  //消除锯齿
            mPaint.setDither(true); //设置防抖动

            mPaint.setStyle(Paint.Style.FILL);
            mPaint.setColor(mRoundPrThreeColor); // 设置小圆点颜色


            double r;
            // The fraction becomes radians of a full turn; x = R + R*sin and y = R - R*cos place
            // the dot on the ring clockwise from 12 o'clock, e.g. 0.25 gives (2R, R), the 3
            // o'clock point, and both values already lie in 0 to 2R.
            float tempCurrentAngle = (float) Math.abs(360 * mCurrentAngle * Math.PI / 180);//360度,转化成需要计算的弧度
            r = Math.sin(tempCurrentAngle) * mRadius + mRadius;
            double d = Math.abs(r);
            double circleY;
            circleY = mRadius - Math.cos(tempCurrentAngle) * mRadius;
            circleY = Math.abs(circleY);

            canvas.drawCircle((float) d, (float) circleY, mSmallRoundWith, mPaint);//小圆点坐标

        }
        canvas.restore(); // 恢复
    }

    /**
     * 倒计时的方法，progressFinishListener 倒计时结束回调，mPercent 多少秒倒计时
     */
    public void startCountDownTime(final OnProgressFinishListener progressFinishListener, final int mPercent) {
        mIsShowSmallCicle = false;
        this.mPercent = mPercent;
        animator = ValueAnimator.ofFloat(0f, 1f);
        // The duration is mPercent seconds, so the sweep completes one turn as the count reaches
        // zero, e.g. 10 gives 10000 ms.
        animator.setDuration(mPercent * 1000);
        animator.setInterpolator(new LinearInterpolator());
        animator.setRepeatCount(0);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // Linear interpolation keeps the fraction proportional to elapsed time; each
                // update redraws the arc and the dot.
                mCurrentAngle = (float) animation.getAnimatedValue();
                invalidate();
            }
        });
        animator.start();
        mIsShowSmallCicle = true;
        // Added after start(), so only the end, cancel and repeat callbacks matter; the start
        // callback is empty.
        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {

                // Only the current countdown is finished here, and only once the count has
                // reached zero; if the timer gets there later, the timer finishes it instead.
                if (animation == RoundProgressBar.this.animator && RoundProgressBar.this.mPercent <= 0) {
                    // With a start count of 0 the timer never lands exactly on zero, so only this
                    // path can finish that countdown.
                    finishCountDown(timer, progressFinishListener);
                }

            }

            @Override
            public void onAnimationCancel(Animator animation) {
                Log.e("RoundBar", "cancel operate");
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
                Log.e("RoundBar", "Repeat operate");
            }
        });

        // Started after the animator, so the first tick comes about one second into the sweep.
        countdownMethod(progressFinishListener);
    }

    private void countdownMethod(final OnProgressFinishListener progressFinishListener) {
        // Any finish the old timer already posted is rejected later because it no longer matches
        // timer.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }

        // Kept in a local so the posted finish checks the timer it came from, not whatever the
        // field holds by then.
        final Timer countTimer = new Timer("timer_RoundProgressBar");
        timer = countTimer;

        // Runs on the timer's background thread, first after 1 s and then every 1 s; a count of 3
        // shows 2, 1, 0, and the third tick posts the finish.
        countTimer.schedule(new TimerTask() {
            @Override
            public void run() {

                mPercent--;
                // postInvalidate is used because invalidate must be called on the UI thread.
                postInvalidate();
                // Only the tick that takes the count from 1 to 0 matches; later ticks go negative.
                if (mPercent == 0) {
                    // The count has reached zero: finish on the main thread, even when the
                    // animation ended first.
                    post(new Runnable() {
                        @Override
                        public void run() {
                            finishCountDown(countTimer, progressFinishListener);
                        }
                    });
                }
            }
        }, 1000, 1000);
    }

    /**
     * Fires the listener and stops the timer once, unless that countdown was stopped or replaced.
     */
    private void finishCountDown(Timer countTimer, OnProgressFinishListener progressFinishListener) {
        // stop() clears timer below, so a second call for the same countdown, from either the
        // animator or the timer, returns here.
        if (countTimer == null || countTimer != timer) {
            return;
        }
        if (progressFinishListener != null) {
            progressFinishListener.progressFinished(this);
        }
        // Cancels only the timer; the animator is left to run out.
        stop();
    }

    /**
     * 测量规则:<br>
     * 宽或高的测量模式为EXACTLY时直接使用指定的大小,
     * 否则设成圆的直径加上较宽的圆环宽度和padding.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width_mode = MeasureSpec.getMode(widthMeasureSpec); // 获取widthMeasureSpec测量圆环宽度的测量模式
        int height_mode = MeasureSpec.getMode(heightMeasureSpec); // 获取heightMeasureSpec测量圆环高度的测量模式
        // The wider of the base ring and sweeping arc strokes, the same value onDraw uses for its
        // shift, so the outer half-strokes fit.
        int minRoundProgressSize = Math.max((int) mRoundWidth,
                (int) mRoundPrThreeWidth);
        if (width_mode == MeasureSpec.EXACTLY) {

        } else {
            // AT_MOST and UNSPECIFIED both become an exact size, e.g. radius 100, strokes 2 and 5
            // and padding 10 per side give 225, even past the parent's limit.
            widthMeasureSpec = MeasureSpec.makeMeasureSpec(mRadius * 2
                            + minRoundProgressSize + getPaddingLeft()
                            + getPaddingRight(), MeasureSpec.EXACTLY); // 设置具体精确的宽度
        }
        if (height_mode == MeasureSpec.EXACTLY) {

        } else {
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(mRadius * 2
                            + minRoundProgressSize + getPaddingTop()
                            + getPaddingBottom(), MeasureSpec.EXACTLY); // 设置具体精确的高度
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * Called again on detach and after finishing; with no running timer it does nothing.
     */
    public  void stop(){
        if(timer!=null){
            timer.cancel();
            timer=null;
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Cancels the timer so its ticks stop posting work to a detached view.
        stop();
    }
    /**
     * Changes only the field; measuring and drawing pick up the new radius the next time they run.
     */
    public void setmRadius(int mRadius) {
        this.mRadius = mRadius;
    }

    /**
     * Receives this view when the countdown finishes.
     */
    public interface OnProgressFinishListener {
        void progressFinished(View v);
    }
}
