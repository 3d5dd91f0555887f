/*
 * Draws a radar of three rings, crossing axes and a center dot, grey when idle and blue while
 * searching. While searching, sweepRunnable advances angle and redraws on the view's own message
 * queue, and onDraw rotates a gradient-filled circle by that angle. A tap flips the state through
 * setSearching and then tells the listener the new value; setSearching called from code does not
 * notify it. Detaching stops the frame chain, and attaching restarts it if the view is still
 * searching.
 */
package com.velleno.vstream.scan.radar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.view.View;

import com.velleno.vstream.R;

/**
 * 局域网搜索雷达
 * Draws radar rings and, while searching, a rotating sweep. A tap toggles the sweep and reports
 * the new state to the listener.
 */
public class SearchDevicesView extends View implements View.OnClickListener {

    /**
     * Told when the user starts (true) or stops (false) the radar by tapping it.
     */
    public interface ISearchListener {
        void onOperate(boolean isSearching);
    }

    /**
     * 6° every 40 ms gives 60 frames and 2.4 s per full turn.
     */
    private static final int FRAME_DELAY = 40;   // ms between sweep frames
    private static final int SWEEP_STEP = 6;     // degrees per frame

    private boolean searching = false;
    /**
     * Kept in 0..354 by the modulo in sweepRunnable.
     */
    private int angle = 0;
    private ISearchListener searchListener;

    private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint sweepPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int blue;
    private int hui;
    private SweepGradient sweepShader;

    private final Runnable sweepRunnable = new Runnable() {
        @Override
        public void run() {
            // Ends the chain once searching is false, even if a frame was already posted.
            if (!searching) {
                return;
            }
            angle = (angle + SWEEP_STEP) % 360;
            invalidate();
            postDelayed(this, FRAME_DELAY);
        }
    };

    public SearchDevicesView(Context context) {
        this(context, null);
    }

    public SearchDevicesView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SearchDevicesView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        blue = getResources().getColor(R.color.radar_blue);
        hui = getResources().getColor(R.color.radar_hui);
        ringPaint.setStyle(Paint.Style.STROKE);
        // 2 dp in pixels, for example 4 px at density 2.
        ringPaint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
        ringPaint.setColor(hui);
        sweepPaint.setStyle(Paint.Style.FILL);
        dotPaint.setStyle(Paint.Style.FILL);
        dotPaint.setColor(blue);
        setOnClickListener(this);
    }

    public void setSearchListener(ISearchListener listener) {
        this.searchListener = listener;
    }

    /**
     * Starts or stops the sweep. Calling it again with the current state changes nothing.
     */
    public void setSearching(boolean searching) {
        if (this.searching == searching) {
            return;
        }
        this.searching = searching;
        // Removing first keeps a single frame chain alive however often the state flips.
        removeCallbacks(sweepRunnable);
        if (searching) {
            post(sweepRunnable);
        }
        invalidate();
    }

    @Override
    public void onClick(View v) {
        setSearching(!searching);
        if (searchListener != null) {
            searchListener.onOperate(searching);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (searching) {
            // Detaching removed the posted frame, so a view that is still searching resumes its
            // sweep here.
            removeCallbacks(sweepRunnable);
            post(sweepRunnable);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        removeCallbacks(sweepRunnable);
        super.onDetachedFromWindow();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The sweep fades from transparent to blue over a quarter turn, ending at angle 0.
        int clear = Color.argb(0, Color.red(blue), Color.green(blue), Color.blue(blue));
        // Built here because the gradient center depends on the view size; until the first size
        // change, onDraw skips the sweep.
        sweepShader = new SweepGradient(w / 2f, h / 2f,
                new int[]{clear, clear, blue}, new float[]{0f, 0.75f, 1f});
        sweepPaint.setShader(sweepShader);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        // Half the smaller padded side minus the stroke width; for example, a 300x200 view with no
        // padding and a 4 px stroke gives 96.
        float radius = Math.min(getWidth() - getPaddingLeft() - getPaddingRight(),
                getHeight() - getPaddingTop() - getPaddingBottom()) / 2f - ringPaint.getStrokeWidth();
        // A view too small for the stroke draws nothing.
        if (radius <= 0) {
            return;
        }

        if (searching && sweepShader != null) {
            canvas.save();
            canvas.rotate(angle, cx, cy);
            canvas.drawCircle(cx, cy, radius, sweepPaint);
            canvas.restore();
        }

        ringPaint.setColor(searching ? blue : hui);
        for (int i = 1; i <= 3; i++) {
            // Rings at a third, two thirds and all of the radius.
            canvas.drawCircle(cx, cy, radius * i / 3f, ringPaint);
        }
        // The axes are grey in both states.
        ringPaint.setColor(hui);
        canvas.drawLine(cx - radius, cy, cx + radius, cy, ringPaint);
        canvas.drawLine(cx, cy - radius, cx, cy + radius, ringPaint);

        dotPaint.setColor(searching ? blue : hui);
        // The center dot has a twelfth of the radius.
        canvas.drawCircle(cx, cy, radius / 12f, dotPaint);
    }
}
