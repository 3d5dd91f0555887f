/*
 * Pulling down reaches the listener given to setonRefreshListener through a wrapping AutoListView
 * listener, while the footer stays hidden as long as no load listener is set.
 */
package com.velleno.vstream.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Pull-to-refresh ListView without paging: the refresh part of AutoListView, with its own
 * listener type.
 */
public class MyListView extends AutoListView {

    public MyListView(Context context) {
        super(context);
    }

    public MyListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setonRefreshListener(final OnRefreshListener onRefreshListener) {
        // A null listener clears the inherited one, so a pull no longer starts a refresh.
        setOnRefreshListener(onRefreshListener == null ? null : new AutoListView.OnRefreshListener() {
            @Override
            public void onRefresh() {
                onRefreshListener.onRefresh();
            }
        });
    }

    public interface OnRefreshListener {
        void onRefresh();
    }
}
