/*
 * Watches a ListView's scroll position and asks the subclass for the next page through onLoadMore
 * once the last rows come into view. mLoading gates triggering: onScroll sets it before calling
 * onLoadMore, and only onLoadDone, onLoadError, onLoadCanceled or setLoading(false) clears it.
 * mLoading starts true and mMoreItems starts false, so nothing triggers until a first load has
 * been reported with more items remaining. An optional progress view is shown while a page loads
 * and hidden when it ends. Paging state can be saved to and restored from a Bundle.
 */
package net.pelmera.usearch.ui;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

/**
 * Listener to handle scaffolding to load more data into a {@link ListView}.
 */
public abstract class ListViewEndlessScrollListener implements
        AbsListView.OnScrollListener {
    /**
     * With a factor of 0 the threshold is 0, so loading starts when the last item is visible. For
     * example, with 20 items, 5 visible and the first visible at 15: 20 - 5 = 15 <= 15 + 0, so it
     * triggers.
     */
    private static final int VISIBLE_THRESHOLD_FACTOR = 0;

    private static final String TAG = "ListViewEndlessScrollListener";

    /**
     * Set only by onRestoreInstanceState, from the saved display column count; 0 until then.
     */
    private int mPreviousCols = 0;
    private int mDisplayCols = 0;
    private int mPageSize = 0;
    private boolean mMoreItems = false;
    private int mVisibleThreshold = 0;
    /**
     * Starts at -1, so the first onLoadDone makes it 0 and pages count from zero.
     */
    private int mCurrentPage = -1;
    private boolean mLoading = true;
    private boolean mLoadingMore = false;

    private View mLoadingProgressView;

    public ListViewEndlessScrollListener(int displayCols, int pageSize) {
        super();
        this.mDisplayCols = displayCols;
        this.mVisibleThreshold = displayCols * VISIBLE_THRESHOLD_FACTOR;
        this.mPageSize = pageSize;
    }

    public void setLoadingProgressView(View view) {
        this.mLoadingProgressView = view;
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem,
            int visibleItemCount, int totalItemCount) {
        // Footer views (e.g. the loading indicator) are not data items
        int itemCount = totalItemCount
                - ((ListView) view).getFooterViewsCount();

        // Make sure this doesn't trigger until some data is returned
        if (itemCount > 0 && !mLoading && mMoreItems
                && (itemCount - visibleItemCount) <= (firstVisibleItem + mVisibleThreshold)) {
            // Set before onLoadMore, so further scroll events during the fetch cannot start a
            // second load.
            mLoading = true;
            mLoadingMore = true;

            if (mLoadingProgressView != null) {
                mLoadingProgressView.setVisibility(View.VISIBLE);
            }

            onLoadMore();
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    /**
     * Should start fetching the next page. Each call must end in exactly one of onLoadDone,
     * onLoadError or onLoadCanceled, or triggering stays blocked.
     */
    public abstract void onLoadMore();

    /**
     * Counts one finished page. Loading is triggered again only when hasMoreItems is true.
     */
    public void onLoadDone(boolean hasMoreItems) {
        mCurrentPage++;
        mLoading = false;
        mLoadingMore = false;
        mMoreItems = hasMoreItems;

        if (mLoadingProgressView != null) {
            mLoadingProgressView.setVisibility(View.GONE);
        }
    }

    /**
     * Unlike onLoadDone, this leaves the page count and mMoreItems as they were, so the next
     * scroll to the end asks for the same page again.
     */
    public void onLoadError() {
        mLoading = false;
        mLoadingMore = false;
        Log.e(TAG, "ListViewEndlessScrollListener.onLoadError: mLoading => "
                + mLoading + ", mLoadingMore => " + mLoadingMore
                + ", (mLoadingProgressView == null) => "
                + (mLoadingProgressView == null));

        if (mLoadingProgressView != null) {
            mLoadingProgressView.setVisibility(View.GONE);
        }
    }

    public void onLoadCanceled() {
        mLoading = false;
        mLoadingMore = false;
        Log.e(TAG, "ListViewEndlessScrollListener.onLoadCanceled: mLoading => "
                + mLoading + ", mLoadingMore => " + mLoadingMore
                + ", (mLoadingProgressView == null) => "
                + (mLoadingProgressView == null));

        if (mLoadingProgressView != null) {
            mLoadingProgressView.setVisibility(View.GONE);
        }
    }

    public int getPreviousCols() {
        return this.mPreviousCols;
    }

    public int getDisplayCols() {
        return this.mDisplayCols;
    }

    public int getPageSize() {
        return this.mPageSize;
    }

    public void setMoreItems(boolean moreItems) {
        this.mMoreItems = moreItems;
    }

    /**
     * getLoading and isLoading return the same field, as do the two loading-more getters.
     */
    public boolean getLoading() {
        return this.mLoading;
    }

    public boolean isLoading() {
        return this.mLoading;
    }

    public void setLoading(boolean loading) {
        this.mLoading = loading;
    }

    public boolean getLoadingMore() {
        return this.mLoadingMore;
    }

    public boolean isLoadingMore() {
        return this.mLoadingMore;
    }

    public void setLoadingMore(boolean loadingMore) {
        this.mLoadingMore = loadingMore;
    }

    public int getCurrentPage() {
        return this.mCurrentPage;
    }

    public void setCurrentPage(int currentPage) {
        this.mCurrentPage = currentPage;
    }

    /**
     * The keys are constants, so one Bundle holds the state of only one listener.
     */
    private static final String STATE_MORE_ITEMS = "_STATE_MORE_ITEMS";
    private static final String STATE_CURRENT_PAGE = "_STATE_CURRENT_PAGE";
    private static final String STATE_LOADING = "_STATE_LOADING";
    private static final String STATE_LOADING_MORE = "_STATE_LOADING_MORE";
    private static final String STATE_DISPLAY_COLS = "_STATE_DISPLAY_COLS";

    /**
     * Builds a new Bundle; the overload below writes the same five values into a caller's Bundle.
     */
    public Bundle onSaveInstanceState() {
        Bundle outState = new Bundle();
        outState.putBoolean(STATE_MORE_ITEMS, this.mMoreItems);
        outState.putInt(STATE_CURRENT_PAGE, this.mCurrentPage);
        outState.putBoolean(STATE_LOADING, this.mLoading);
        outState.putBoolean(STATE_LOADING_MORE, this.mLoadingMore);
        outState.putInt(STATE_DISPLAY_COLS, this.mDisplayCols);

        return outState;
    }

    public void onSaveInstanceState(Bundle outState) {
        outState.putBoolean(STATE_MORE_ITEMS, this.mMoreItems);
        outState.putInt(STATE_CURRENT_PAGE, this.mCurrentPage);
        outState.putBoolean(STATE_LOADING, this.mLoading);
        outState.putBoolean(STATE_LOADING_MORE, this.mLoadingMore);
        outState.putInt(STATE_DISPLAY_COLS, this.mDisplayCols);
    }

    /**
     * Missing keys fall back to false and page 0, not -1. The saved display column count goes into
     * mPreviousCols, while mDisplayCols keeps the value passed to the constructor.
     */
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        this.mMoreItems = savedInstanceState.getBoolean(STATE_MORE_ITEMS,
                false);
        this.mCurrentPage = savedInstanceState.getInt(STATE_CURRENT_PAGE, 0);
        this.mLoading = savedInstanceState.getBoolean(STATE_LOADING, false);
        this.mLoadingMore = savedInstanceState.getBoolean(STATE_LOADING_MORE,
                false);
        this.mPreviousCols = savedInstanceState.getInt(STATE_DISPLAY_COLS, 0);
    }
}
