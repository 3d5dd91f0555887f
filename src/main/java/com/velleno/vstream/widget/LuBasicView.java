/*
 * Provides a FrameLayout base with a repeating timer that subclasses hook by overriding
 * timerAction. startTimer creates a Handler on the calling thread and posts a MyRunnable, which
 * calls timerAction and reposts itself every mTimerMSecond milliseconds while mHandler is
 * non-null. stopTimer removes the pending post and drops both objects, so the next startTimer
 * builds them again. mTimerCount counts ticks since the last startTimer.
 */
package com.velleno.vstream.widget;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.FrameLayout;

public class LuBasicView extends FrameLayout{
    public String TAG = this.getClass().getName();

    private Handler mHandler = null;

    private boolean isStartTimer = false;

    private MyRunnable mRunnable = null;

    private int mTimerMSecond = 0;

    public int mTimerCount = 0;

    public LuBasicView(Context context) {
        super(context);
        init(context, null, 0);
    }

    public LuBasicView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    public LuBasicView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs, defStyle);
    }

    /**
     * Shortens TAG to the part after the last dot of the runtime class name, so a subclass logs
     * under its own simple name; a name with no dot leaves TAG as it is.
     */
    private void init(Context context, AttributeSet attrs, int defStyle) {
        String strClass =  this.getClass().getName();
        if(strClass.lastIndexOf(".") > 0){
            TAG = strClass.substring(strClass.lastIndexOf(".") + 1);
        }

    }

    public void startTimer(int msec){
        mTimerCount = 0;
        mTimerMSecond = msec;
        if(mHandler == null) {
            mHandler = new Handler() {

                @Override
                public void handleMessage(Message msg){
                    super.handleMessage(msg);
                    if(isStartTimer) {
                        timerAction();
                    }
                }
            };

        }
        // Only the first call after construction or stopTimer schedules a runnable; a repeat call
        // while running just resets mTimerCount and changes the interval used from the next
        // repost.
        if(mRunnable == null) {
            mRunnable = new MyRunnable();
            mHandler.postDelayed(mRunnable, mTimerMSecond);
        }
    }

    public void stopTimer(){
        isStartTimer = false;
        Log.d(TAG,"stopTimer...");
        if(mRunnable != null) {
            mHandler.removeCallbacks(mRunnable);
            mRunnable = null;
            mHandler = null;
        }
    }

    public void timerAction(){
        Log.d(TAG, "timer action...");
        mTimerCount++;
    }

    private class MyRunnable implements Runnable{

        @Override
        public void run(){
            timerAction();
            // Stops rescheduling if stopTimer ran inside timerAction and cleared the handler.
            if(mHandler != null) {
                mHandler.postDelayed(this, mTimerMSecond);
            }
        }
    }
}
