/*
 * Clips HeaderView's drawing to a rounded rectangle that covers the whole view, with the corner
 * radius converted from dp to pixels on each draw.
 */
package com.velleno.vstream.widget.image;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.velleno.vstream.widget.HeaderView;

/**
 * Device snapshot (HeaderView.updateImage) drawn with rounded corners.
 */
public class RoundImageView extends HeaderView {
    /** Corner radius in dp. */
    private static final float RADIUS_DP = 6;

    private final Path clipPath = new Path();
    private final RectF bounds = new RectF();

    public RoundImageView(Context context) {
        super(context);
    }

    public RoundImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RoundImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Multiplying by the screen density turns dp into pixels. For example, a density of 2
        // gives a 12 px radius.
        float radius = RADIUS_DP * getResources().getDisplayMetrics().density;
        bounds.set(0, 0, getWidth(), getHeight());
        // The path is reused on every draw, so it is cleared before the new shape is added.
        clipPath.reset();
        clipPath.addRoundRect(bounds, radius, radius, Path.Direction.CW);
        // The save count taken before clipping is restored after super.onDraw, so the clip does
        // not stay on the canvas for later drawing.
        int save = canvas.save();
        canvas.clipPath(clipPath);
        super.onDraw(canvas);
        canvas.restoreToCount(save);
    }
}
