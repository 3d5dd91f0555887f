/*
 * Turns taps on an EditText's left or right compound drawable into listener callbacks. Callers
 * register listeners with the two setters. On finger release, onTouchEvent checks whether the
 * touch fell within the drawable's width from the matching edge; if so, it calls the listener and
 * consumes the event, and all other touches go to normal text editing.
 */
package com.velleno.vstream.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

/**
 * 自定义编辑框类
 */

public class XEditText extends EditText {
    private DrawableLeftListener mLeftListener;
    private DrawableRightListener mRightListener;

    public XEditText(Context context) {
        super(context);
    }

    public XEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public XEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public XEditText(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * 设置xEditText左侧图片点击事件
     *
     * @param listener 回调方法
     */
    public void setDrawableLeftListener(DrawableLeftListener listener) {
        this.mLeftListener = listener;
    }

    /**
     * 设置xEditText右侧图片点击事件
     *
     * @param listener 回调方法
     */
    public void setDrawableRightListener(DrawableRightListener listener) {
        this.mRightListener = listener;
    }

    /**
     * Indices into the left, top, right, bottom array returned by getCompoundDrawables.
     */
    final int DRAWABLE_LEFT = 0;
    final int DRAWABLE_TOP = 1;
    final int DRAWABLE_RIGHT = 2;
    final int DRAWABLE_BOTTOM = 3;
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Right is tested before left, so where the two hit areas overlap the right listener wins.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            if(mRightListener != null) {
                Drawable rightDrawable = getCompoundDrawables()[DRAWABLE_RIGHT];
                // The hit area is the drawable's width measured from the view's right edge,
                // ignoring padding.
                if (rightDrawable != null && event.getX() >= (getWidth() - rightDrawable.getBounds().width())) {
                    mRightListener.onDrawableRightClick(this);
                    return true;
                }
            }

            if(mLeftListener != null) {
                Drawable leftDrawable = getCompoundDrawables()[DRAWABLE_LEFT];
                if (leftDrawable != null && event.getX() <= leftDrawable.getBounds().width()) {
                    mLeftListener.onDrawableLeftClick(this);
                    return true;
                }
            }
        }
        // Touches outside the drawables, and drawables without a listener, fall through to
        // EditText.
        return super.onTouchEvent(event);
    }

    public interface DrawableRightListener {
        public void onDrawableRightClick(View view);
    }

    public interface DrawableLeftListener {
        public void onDrawableLeftClick(View view);
    }
}
