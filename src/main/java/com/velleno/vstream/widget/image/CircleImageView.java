/*
 * Clips HeaderView's drawing to the largest circle centred in the view, so the snapshot shows as a
 * round image.
 */
package com.velleno.vstream.widget.image;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;

import com.velleno.vstream.widget.HeaderView;

/**
 * Device snapshot (HeaderView.updateImage) drawn inside the largest circle that fits the view.
 */
public class CircleImageView extends HeaderView {
    private final Path clipPath = new Path();

    public CircleImageView(Context context) {
        super(context);
    }

    public CircleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CircleImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The path is reused on every draw, so it must be emptied first, or each frame would add
        // another circle.
        clipPath.reset();
        // The radius is half the shorter side. For example, a 200 by 120 view gives a circle of
        // radius 60 centred at (100, 60).
        clipPath.addCircle(getWidth() / 2f, getHeight() / 2f, Math.min(getWidth(), getHeight()) / 2f, Path.Direction.CW);
        int save = canvas.save();
        canvas.clipPath(clipPath);
        super.onDraw(canvas);
        canvas.restoreToCount(save);
    }
}
