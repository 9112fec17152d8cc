/*
 * Starts paged loading when a ScrollView is scrolled to the bottom of its last child, and
 * subclasses supply the actual load in onLoadMore. A load starts only when none is running and
 * more items remain; it sets the loading flag, shows the progress view and calls onLoadMore. The
 * owner must then call onLoadDone to advance the page, clear the flag and record whether more
 * pages exist. The flags and column count can be saved to and restored from a Bundle.
 */
package net.pelmera.usearch.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.ScrollView;

import net.pelmera.usearch.R;
import net.pelmera.usearch.ui.widget.ObservableScrollView;

public abstract class ScrollViewEndlessScrollListener implements
        ObservableScrollView.OnScrollListener {
    private static final String TAG = "ScrollViewEndlessScrollListener";
    
    /**
     * Set only by onRestoreInstanceState, to the column count that was saved, so the owner can
     * compare it with the current count.
     */
    private int mPreviousCols = 0;
    private int mDisplayCols  = 0;
    private int mPageSize     = 0;
    
    private boolean mMoreItems   = false;
    /**
     * -1 means no page has loaded yet; the first onLoadDone makes it 0.
     */
    private int    mCurrentPage = -1;
    /**
     * Starts true, and mMoreItems starts false, so scrolling triggers nothing until onLoadDone or
     * the setters open the way.
     */
    private boolean mLoading = true;
    
    private View    mLoadingProgressView;
    
    private final static String STATE_MORE_ITEMS =
            "_STATE_MORE_ITEMS";
    private final static String STATE_CURRENT_PAGE =
            "_STATE_CURRENT_PAGE";
    private final static String STATE_LOADING =
            "_STATE_LOADING";
    private final static String STATE_DISPLAY_COLS =
            "_STATE_DISPLAY_COLS";
    
    public ScrollViewEndlessScrollListener(int displayCols, int pageSize) {
        mDisplayCols = displayCols;
        mPageSize = pageSize;
    }

    public void setLoadingProgressView(View loadingProgressView) {
        mLoadingProgressView = loadingProgressView;
    }

    @Override
    public void onScroll(ScrollView view, int deltaX, int deltaY) {
        // The trigger fires once the child's bottom edge is within the visible area; for example,
        // bottom 2000, scrollY 1200 and height 800 give 2000 ≤ 2000, so a load starts.
        View child = view.getChildAt(view.getChildCount() - 1);

        if (!mLoading && mMoreItems && 
        ((child.getBottom()) <= (view.getScrollY() + view.getHeight()))) {
            // Set before onLoadMore so that further scroll events during the load do not start a
            // second one.
            mLoading = true;
            
            if (mLoadingProgressView != null) {
                mLoadingProgressView.setVisibility(View.VISIBLE);
            }
            
            onLoadMore();
        }
    }
    
    /**
     * Call once for each finished load; it is the only place the page counter advances.
     */
    public void onLoadDone(boolean moreItems) {
        ++ mCurrentPage;
        mLoading = false;
        mMoreItems = moreItems;
        
        if (mLoadingProgressView != null) {
            mLoadingProgressView.setVisibility(View.GONE);
        }
    }
    
    public abstract void onLoadMore();

    public int getPreviousCols() {
        return mPreviousCols;
    }

    public int getDisplayCols() {
        return mDisplayCols;
    }

    public int getPageSize() {
        return mPageSize;
    }
    
    public void setMoreItems(boolean moreItems) {
        mMoreItems = moreItems;
    }
    
    public boolean getLoading() {
        return mLoading;
    }
    
    public boolean isLoading() {
        return mLoading;
    }
    
    public void setLoading(boolean loading) {
        mLoading = loading;
    }

    public int getCurrentPage() {
        return mCurrentPage;
    }

    public void setCurrentPage(int currentPage) {
        mCurrentPage = currentPage;
    }

    /**
     * The keys are fixed, so two listeners saving into one Bundle would overwrite each other.
     */
    public Bundle onSaveInstanceState(Bundle state) {
        state.putBoolean(STATE_MORE_ITEMS, mMoreItems);
        state.putInt(STATE_CURRENT_PAGE, mCurrentPage);
        state.putBoolean(STATE_LOADING, mLoading);
        state.putInt(STATE_DISPLAY_COLS, mDisplayCols);
        
        return state;
    }
    
    /**
     * The saved display count is restored into mPreviousCols, while mDisplayCols keeps the
     * constructor's value; a missing page defaults to 0, not the initial -1.
     */
    public void onRestoreInstanceState(Bundle state) {
        mMoreItems = state.getBoolean(STATE_MORE_ITEMS, false);
        mCurrentPage = state.getInt(STATE_CURRENT_PAGE, 0);
        mLoading = state.getBoolean(STATE_LOADING, false);
        mPreviousCols = state.getInt(STATE_DISPLAY_COLS, 0);
    }
}
