package net.pelmera.usearch.ui;

import android.app.ActionBar;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import net.pelmera.usearch.R;

/**
 * Base of the app's screens: swipe-to-refresh of the layout's {@code swipe_refresh_layout}, and
 * the framework action bar (with the registered FAB views) hiding while a list scrolls down.
 */
public class BaseActivity extends FragmentActivity {

    private static final String TAG = "BaseActivity";

    private SwipeRefreshLayout mSwipeRefreshLayout;
    /**
     * This is the enabled state the subclass asked for. dispatchTouchEvent re-applies it on every
     * touch down, so calling setEnabled on the layout directly would be overwritten.
     */
    private boolean mSwipeRefreshEnabled = true;

    private boolean mActionBarShown = true;
    private final List<View> mHideableFabViews = new ArrayList<View>();

    /**
     * Subclasses must set their layout through this int overload. It is the only place
     * swipe_refresh_layout is found and linked to requestDataRefresh. A layout without that view
     * leaves mSwipeRefreshLayout null, and then every swipe method does nothing.
     */
    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        mSwipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh_layout);
        if (mSwipeRefreshLayout != null) {
            mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

                @Override
                public void onRefresh() {
                    requestDataRefresh();
                }
            });
        }
    }

    /** Called when the user swipes to refresh: the activity reloads its content. */
    protected void requestDataRefresh() {
    }

    /** Whether the content under the swipe-refresh layout is scrolled down (then a swipe down scrolls it up). */
    protected boolean canSwipeRefreshChildScrollUp() {
        return false;
    }

    protected void setSwipeRefreshLayoutEnabled(boolean enabled) {
        mSwipeRefreshEnabled = enabled;
        if (mSwipeRefreshLayout != null) mSwipeRefreshLayout.setEnabled(enabled);
    }

    protected void setSwipeRefreshing(boolean refreshing) {
        if (mSwipeRefreshLayout != null) mSwipeRefreshLayout.setRefreshing(refreshing);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // the swipe-refresh layout holds a pager, not the list: it may refresh only while the list is at its top
        if (mSwipeRefreshLayout != null && ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            mSwipeRefreshLayout.setEnabled(mSwipeRefreshEnabled && !canSwipeRefreshChildScrollUp());
        }
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Hides the action bar while the list is dragged to scroll down, shows it when dragged to
     * scroll up. It listens to the list's touches, so the list keeps its own scroll listener.
     */
    protected void enableActionBarAutoHide(ListView listView) {
        // Drags smaller than the touch slop in either direction are ignored, so taps and jitter
        // never toggle the bar.
        final int sensitivity = ViewConfiguration.get(this).getScaledTouchSlop();
        listView.setOnTouchListener(new View.OnTouchListener() {
            private float mLastY;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        mLastY = event.getY();
                        break;
                    case MotionEvent.ACTION_MOVE:
                        float dy = event.getY() - mLastY;
                        if (Math.abs(dy) > sensitivity) {
                            // a finger moving up scrolls the list down
                            autoShowOrHideActionBar(dy > 0);
                            // The reference point moves only after a toggle, so a slow drag adds
                            // up until it passes the slop.
                            mLastY = event.getY();
                        }
                        break;
                    default:
                        break;
                }
                // Returning false leaves the event to the list, which still scrolls and handles
                // its clicks.
                return false;
            }
        });
    }

    private void autoShowOrHideActionBar(boolean show) {
        // Returning early on a repeated state stops the FAB animations from restarting on every
        // move event.
        if (show == mActionBarShown) {
            return;
        }
        mActionBarShown = show;
        ActionBar actionBar = getActionBar();
        if (show) {
            actionBar.show();
        } else {
            actionBar.hide();
        }
        // Take a parent 1000 px high and a FAB whose top is at 900. It moves down 100 px, which
        // puts its top at the parent's bottom edge; 0 brings it back.
        for (View fab : mHideableFabViews) {
            // slide the FAB out below the bottom of its parent
            fab.animate().translationY(show ? 0 : ((View) fab.getParent()).getHeight() - fab.getTop());
        }
    }

    protected void registerHideableFabView(View view) {
        // Each view is kept only once, so it is animated once per toggle.
        if (!mHideableFabViews.contains(view)) {
            mHideableFabViews.add(view);
        }
    }

    protected void deregisterHideableFabView(View view) {
        mHideableFabViews.remove(view);
    }
}
