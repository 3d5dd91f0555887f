package com.velleno.vstream.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

import com.velleno.vstream.widget.image.FileTouchImageView;

/**
 * ViewPager of zoomable pictures. While the picture in front is zoomed, or two fingers are down,
 * the touches go to the picture (pan and pinch) instead of turning the page.
 */
public class GalleryViewPager extends ViewPager {
    /** The picture of the page in front; set by the adapter. */
    public FileTouchImageView mCurrentView;

    public GalleryViewPager(Context context) {
        super(context);
    }

    public GalleryViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getPointerCount() > 1 || (mCurrentView != null && mCurrentView.isZoomed())) {
            return false;
        }
        try {
            return super.onInterceptTouchEvent(ev);
        } catch (IllegalArgumentException e) {
            // ViewPager can lose track of a pointer during multi-touch.
            return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        try {
            return super.onTouchEvent(ev);
        } catch (IllegalArgumentException e) {
            return false;
        }
    }
}
