package com.velleno.vstream.widget;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

/**
 * Lets a view be dragged with the finger inside its parent. The view never leaves the parent's
 * content area (inside its padding). When the finger lifts after a drag, the new place, as left
 * and top offsets from that area's corner, is kept in the view's margins (if it has margin layout
 * params) and reported as onDragged(view, left, top); a touch that did not move past the touch
 * slop is reported as onClick(view).
 */
public class OnDragTouchListener implements View.OnTouchListener {
    private OnDraggableClickListener mListener;

    private float downRawX, downRawY;
    private int startLeft, startTop;
    private boolean isDragging;

    public OnDragTouchListener() {
    }

    public void setOnDraggableClickListener(OnDraggableClickListener listener) {
        this.mListener = listener;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downRawX = event.getRawX();
                downRawY = event.getRawY();
                startLeft = v.getLeft();
                startTop = v.getTop();
                isDragging = false;
                if (v.getParent() != null) {
                    v.getParent().requestDisallowInterceptTouchEvent(true);
                }
                return true;
            case MotionEvent.ACTION_MOVE: {
                float dx = event.getRawX() - downRawX;
                float dy = event.getRawY() - downRawY;
                int slop = ViewConfiguration.get(v.getContext()).getScaledTouchSlop();
                if (!isDragging && Math.abs(dx) <= slop && Math.abs(dy) <= slop) {
                    return true;
                }
                isDragging = true;
                moveTo(v, startLeft + (int) dx, startTop + (int) dy);
                return true;
            }
            case MotionEvent.ACTION_UP:
                if (isDragging) {
                    isDragging = false;
                    View parent = (View) v.getParent();
                    int left = v.getLeft() - (parent == null ? 0 : parent.getPaddingLeft());
                    int top = v.getTop() - (parent == null ? 0 : parent.getPaddingTop());
                    keepPosition(v, left, top);
                    if (mListener != null) {
                        mListener.onDragged(v, left, top);
                    }
                } else if (mListener != null) {
                    mListener.onClick(v);
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                isDragging = false;
                return true;
        }
        return false;
    }

    private void moveTo(View v, int left, int top) {
        View parent = (View) v.getParent();
        if (parent != null) {
            int minLeft = parent.getPaddingLeft();
            int minTop = parent.getPaddingTop();
            int maxLeft = Math.max(minLeft, parent.getWidth() - parent.getPaddingRight() - v.getWidth());
            int maxTop = Math.max(minTop, parent.getHeight() - parent.getPaddingBottom() - v.getHeight());
            left = Math.max(minLeft, Math.min(maxLeft, left));
            top = Math.max(minTop, Math.min(maxTop, top));
        }
        v.layout(left, top, left + v.getWidth(), top + v.getHeight());
    }

    /**
     * A later layout pass would put the view back where its params say; the margins are set to the
     * dragged place so it stays there.
     */
    private void keepPosition(View v, int left, int top) {
        if (v.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
            lp.leftMargin = left;
            lp.topMargin = top;
            v.setLayoutParams(lp);
        }
    }

    public interface OnDraggableClickListener {
        void onDragged(View v, int left, int top);

        void onClick(View v);
    }
}
