/*
 * Adds a load-more gesture to a swipe-to-refresh container by watching touches before they reach
 * the children. A down event records its y, and an up event above that point triggers onLoadMore
 * when the last child cannot scroll further down, no refresh is running and no load is in
 * progress. loadingMore blocks further triggers until the caller calls finishLoadMore.
 */
package com.solnonia.vtlib.views.refersh;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Pull down to refresh (SwipeRefreshLayout's {@link OnRefreshListener}); an upward swipe on a
 * list that is already at its end asks the {@link OnLoadMoreListener} for more until
 * {@link #finishLoadMore()}.
 */
public class RefreshLayout extends SwipeRefreshLayout {

    public interface OnLoadMoreListener {
        void onLoadMore();
    }

    private OnLoadMoreListener loadMoreListener;
    /**
     * Set when a load is triggered and cleared only by finishLoadMore, so only one load runs at a
     * time.
     */
    private boolean loadingMore;
    /**
     * y of the last down event; a down at 800 and an up at 500 counts as an upward swipe.
     */
    private float downY;

    public RefreshLayout(Context context) {
        this(context, null);
    }

    public RefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnLoadMoreListener(OnLoadMoreListener listener) {
        loadMoreListener = listener;
    }

    public void finishLoadMore() {
        loadingMore = false;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downY = ev.getY();
        } else if (ev.getActionMasked() == MotionEvent.ACTION_UP && ev.getY() < downY
                && loadMoreListener != null && !loadingMore && !isRefreshing() && getChildCount() > 0) {
            // The last child is taken as the scrolling content.
            View content = getChildAt(getChildCount() - 1);
            // canScrollVertically(1) is false when the content is at its bottom.
            if (!content.canScrollVertically(1)) {
                loadingMore = true;
                loadMoreListener.onLoadMore();
            }
        }
        // Always passed on, so refresh and child scrolling behave as usual; the gesture is only
        // watched here.
        return super.dispatchTouchEvent(ev);
    }
}
