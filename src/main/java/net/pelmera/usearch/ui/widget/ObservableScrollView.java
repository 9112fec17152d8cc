/*
 * Extends ScrollView with top and bottom clearances applied as padding, a list of listeners told
 * the scroll delta after each change, and a one-shot flag that sends the next scroll back to the
 * top. Callers arm the flag with setFirstLoad, and onScrollChanged consumes it.
 */
package net.pelmera.usearch.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.ScrollView;

import java.util.ArrayList;

import net.pelmera.usearch.R;

public class ObservableScrollView extends ScrollView {

    private boolean mFirstLoad;

    private ArrayList<OnScrollListener> mCallbacks = new ArrayList<OnScrollListener>();

    // clearances at the top and bottom, applied as padding
    private int mContentTopClearance = 0;
    private int mContentBottomClearance = 0;

    public ObservableScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ObservableScrollView, defStyle, 0);
            mContentTopClearance = a.getDimensionPixelSize(R.styleable.ObservableScrollView_contentTopClearance, 0);
            mContentBottomClearance = a.getDimensionPixelSize(R.styleable.ObservableScrollView_contentBottomClearance, 0);
            // Clearances read from XML replace any top and bottom padding; without attributes the
            // inflated padding stays as it is.
            setPadding(getPaddingLeft(), mContentTopClearance, getPaddingRight(), mContentBottomClearance);
        }

    }

    public ObservableScrollView(Context context) {
        this(context, null);
    }

    public ObservableScrollView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public void setContentTopClearance(int clearance) {
        // Changing one clearance keeps the opposite side's current padding, and an unchanged value
        // skips the relayout.
        if (mContentTopClearance != clearance) {
            mContentTopClearance = clearance;
            setPadding(getPaddingLeft(), mContentTopClearance, getPaddingRight(), getPaddingBottom());
            requestLayout();
        }
    }

    public void setContentBottomClearance(int clearance) {
        if (mContentBottomClearance != clearance) {
            mContentBottomClearance = clearance;
            setPadding(getPaddingLeft(), getPaddingTop(), getPaddingRight(), mContentBottomClearance);
            requestLayout();
        }
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        // While the flag is set, neither super nor the listeners see this change.
        if (mFirstLoad) {
            // first scroll after setFirstLoad() resets to the top instead of notifying listeners
            mFirstLoad = false;
            scrollTo(0, 0);
        } else {
            super.onScrollChanged(l, t, oldl, oldt);

            for (OnScrollListener callback : mCallbacks) {
                // Deltas are new minus old position, e.g. moving from y=100 to y=140 reports
                // deltaY 40.
                callback.onScroll(this, l - oldl, t - oldt);
            }
        }
    }

    @Override
    public int computeVerticalScrollRange() {
        // Only delegates, but declaring it public lets outside code read the scroll range, which
        // View keeps protected.
        return super.computeVerticalScrollRange();
    }

    public void addOnScrollListener(OnScrollListener scrollViewCallbacks) {
        // A listener already in the list, judged by equals, is not added again, so it is called
        // once per change.
        if (!mCallbacks.contains(scrollViewCallbacks))
            mCallbacks.add(scrollViewCallbacks);
    }

    /**
     * Empty implementation of the listener that callers can subclass.
     */
    public static class OnScrollListenerAdapter implements OnScrollListener {

        public void onScroll(ScrollView view, int deltaX, int deltaY) {
        }
    }

    public interface OnScrollListener {

        void onScroll(ScrollView view, int deltaX, int deltaY);
    }

    public void setFirstLoad() {
        mFirstLoad = true;
    }
}
