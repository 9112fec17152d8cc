/*
 * Checks BaseActivity's action bar auto-hide on a plain ListView. A drag that scrolls toward the
 * end hides the bar, and the reverse drag shows it again. Later, the list's own scroll listener
 * must still be called, which shows that enableActionBarAutoHide keeps it.
 */
package net.pelmera.usearch.ui;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BaseActivityTest {

    @Test
    public void actionBarHidesWhileAListScrollsDownAndShowsWhenItScrollsUp() {
        BaseActivity activity = Robolectric.buildActivity(BaseActivity.class).setup().get();
        ListView list = new ListView(activity);
        // A one-element array lets the anonymous listener set a flag the test can read, since
        // captured locals must be effectively final.
        final boolean[] scrolled = new boolean[1];
        list.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                scrolled[0] = true;
            }
        });
        activity.setContentView(list);
        // The listener is set before auto-hide is enabled, so the last check shows that it
        // survives.
        activity.enableActionBarAutoHide(list);

        // Moving the finger from y 400 up to 200 scrolls toward the list's end, so the bar must
        // hide.
        drag(list, 400, 200);
        assertFalse(activity.getActionBar().isShowing());
        drag(list, 200, 400);
        assertTrue(activity.getActionBar().isShowing());

        // the list still calls the scroll listener it was given
        scrolled[0] = false;
        // Giving the list an adapter and laying it out makes it report a scroll, which must reach
        // the first listener.
        list.setAdapter(new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1, new String[]{"a"}));
        list.layout(0, 0, 100, 100);
        assertTrue(scrolled[0]);
    }

    /**
     * Sends one down, move and up sequence at x 50, 10 ms apart; the move and up share the target
     * y.
     */
    private static void drag(ListView list, float fromY, float toY) {
        list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 50, fromY, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 50, toY, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 50, toY, 0));
    }
}
