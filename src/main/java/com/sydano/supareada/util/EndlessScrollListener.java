package com.sydano.supareada.util;

import android.widget.AbsListView;

/**
 * Asks for the next page once the list is scrolled near its end, and again only after the list has
 * grown since the last page that was loaded.
 */
public abstract class EndlessScrollListener implements AbsListView.OnScrollListener {

    // Rows left below the visible ones when the next page is asked for
    private static final int VISIBLE_THRESHOLD = 5;

    private int mCurrentPage = 0;
    private int mPreviousTotalItemCount = 0;

    /**
     * Loads the next page. Returns whether more rows are being loaded.
     */
    public abstract boolean onLoadMore(int page, int totalItemsCount);

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if (totalItemCount > mPreviousTotalItemCount
                && firstVisibleItem + visibleItemCount + VISIBLE_THRESHOLD >= totalItemCount
                && onLoadMore(mCurrentPage + 1, totalItemCount)) {
            mCurrentPage++;
            mPreviousTotalItemCount = totalItemCount;
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }
}
