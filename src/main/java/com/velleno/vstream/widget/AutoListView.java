package com.velleno.vstream.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.velleno.vstream.R;

/**
 * ListView with pull-to-refresh and load-more. It always has one header row (the refresh hint),
 * so adapter item i is list position i + 1. Pulling the list down from its top past the header
 * height and letting go calls OnRefreshListener.onRefresh; reaching the footer ("load more") at the
 * bottom, or tapping it, calls OnLoadListener.onLoad. Each call waits for onRefreshComplete /
 * onLoadComplete before another one is made. A page result shorter than the page size
 * (setResultSize) means there is nothing more to load: the footer goes away until a full page
 * comes again.
 */
public class AutoListView extends ListView implements AbsListView.OnScrollListener {
    private static final int DONE = 0;
    private static final int PULL_TO_REFRESH = 1;
    private static final int RELEASE_TO_REFRESH = 2;
    private static final int REFRESHING = 3;
    /** Finger travel per pixel of header height while pulling. */
    private static final int RATIO = 2;

    private OnRefreshListener onRefreshListener;
    private OnLoadListener onLoadListener;

    private TextView headerText;
    private TextView footerText;
    private final int headerHeight;

    private int state = DONE;
    private boolean isLoading;
    private boolean isLoadFull;
    private int pageSize = 10;

    private boolean isRecording;
    private float startY;

    public AutoListView(Context context) {
        this(context, null);
    }

    public AutoListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        headerHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50,
                context.getResources().getDisplayMetrics());
        initView(context);
        super.setOnScrollListener(this);
    }

    private void initView(Context context) {
        LinearLayout header = new LinearLayout(context);
        headerText = new TextView(context);
        headerText.setGravity(Gravity.CENTER);
        header.addView(headerText, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0));
        addHeaderView(header, null, false);

        LinearLayout footer = new LinearLayout(context);
        footerText = new TextView(context);
        footerText.setGravity(Gravity.CENTER);
        footerText.setText(R.string.pull_more);
        footerText.setVisibility(View.GONE);
        footerText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                startLoad();
            }
        });
        footer.addView(footerText, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, headerHeight));
        addFooterView(footer, null, false);
    }

    public void setOnRefreshListener(OnRefreshListener onRefreshListener) {
        this.onRefreshListener = onRefreshListener;
    }

    public void setOnLoadListener(OnLoadListener onLoadListener) {
        this.onLoadListener = onLoadListener;
        updateFooter();
    }

    public void onRefreshComplete() {
        state = DONE;
        updateHeader(0);
    }

    public void onLoadComplete() {
        isLoading = false;
        updateFooter();
    }

    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }

    /**
     * Size of the page just loaded: fewer rows than the page size means the last page was reached.
     */
    public void setResultSize(int resultSize) {
        isLoadFull = resultSize < pageSize;
        updateFooter();
    }

    private void startLoad() {
        if (onLoadListener == null || isLoading || isLoadFull || state == REFRESHING) {
            return;
        }
        isLoading = true;
        updateFooter();
        onLoadListener.onLoad();
    }

    private void updateFooter() {
        if (onLoadListener == null || isLoadFull) {
            footerText.setVisibility(View.GONE);
        } else {
            footerText.setVisibility(View.VISIBLE);
            footerText.setText(isLoading ? R.string.pull_loading : R.string.pull_more);
        }
    }

    private void updateHeader(int height) {
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) headerText.getLayoutParams();
        lp.height = height;
        headerText.setLayoutParams(lp);
        if (state == REFRESHING) {
            headerText.setText(R.string.pull_loading);
        } else if (state == RELEASE_TO_REFRESH) {
            headerText.setText(R.string.release_refresh);
        } else {
            headerText.setText(R.string.pull_down_refresh);
        }
    }

    private boolean isAtTop() {
        if (getFirstVisiblePosition() != 0) {
            return false;
        }
        View first = getChildAt(0);
        return first == null || first.getTop() >= getPaddingTop();
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                isRecording = isAtTop();
                startY = ev.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                if (onRefreshListener == null || state == REFRESHING || isLoading) {
                    break;
                }
                if (!isRecording && isAtTop()) {
                    isRecording = true;
                    startY = ev.getY();
                }
                if (isRecording) {
                    int pull = (int) ((ev.getY() - startY) / RATIO);
                    if (pull > 0) {
                        state = pull >= headerHeight ? RELEASE_TO_REFRESH : PULL_TO_REFRESH;
                        updateHeader(pull);
                        setSelection(0);
                        return true;
                    } else if (state != DONE) {
                        state = DONE;
                        updateHeader(0);
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                isRecording = false;
                if (state == RELEASE_TO_REFRESH || state == PULL_TO_REFRESH) {
                    if (state == RELEASE_TO_REFRESH) {
                        state = REFRESHING;
                        updateHeader(headerHeight);
                        onRefreshListener.onRefresh();
                    } else {
                        state = DONE;
                        updateHeader(0);
                    }
                    // The pull is not a tap: the list only hears that the gesture was cancelled.
                    MotionEvent cancel = MotionEvent.obtain(ev);
                    cancel.setAction(MotionEvent.ACTION_CANCEL);
                    super.onTouchEvent(cancel);
                    cancel.recycle();
                    return true;
                }
                break;
        }
        return super.onTouchEvent(ev);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // The footer is the last position; seeing it once scrolling stops asks for the next page.
        if (scrollState == SCROLL_STATE_IDLE && getLastVisiblePosition() == getCount() - 1) {
            startLoad();
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }

    public interface OnRefreshListener {
        void onRefresh();
    }

    public interface OnLoadListener {
        void onLoad();
    }
}
