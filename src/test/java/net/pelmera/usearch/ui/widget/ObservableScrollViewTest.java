/*
 * Checks through Robolectric two behaviours of ObservableScrollView. The contentTopClearance and
 * contentBottomClearance attributes must become its top and bottom padding. A
 * ScrollViewEndlessScrollListener added to it must get onLoadMore once the view is scrolled to the
 * bottom of its content plus the bottom clearance, with mLoads counting those calls.
 */
package net.pelmera.usearch.ui.widget;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.util.AttributeSet;
import android.view.View;
import android.view.View.MeasureSpec;

import net.pelmera.usearch.R;
import net.pelmera.usearch.ui.ScrollViewEndlessScrollListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.AttributeSetBuilderImpl;

@RunWith(RobolectricTestRunner.class)
public class ObservableScrollViewTest {

    private int mLoads;

    @Test
    public void clearanceAttributesBecomeThePadding() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // the clearance attributes are named by their ids in R.java (the resources do not declare them)
        AttributeSet attrs = new AttributeSetBuilderImpl(new AttributeSetBuilderImpl.ArscResourceResolver(activity) {
            @Override
            public String getResourceName(Integer attrId) {
                return "net.pelmera.usearch:attr/" + (attrId == R.attr.contentTopClearance ? "contentTopClearance" : "contentBottomClearance");
            }
        }) {}.addAttribute(R.attr.contentTopClearance, "@dimen/fab_elevation")
                .addAttribute(R.attr.contentBottomClearance, "@dimen/camera2_ics_switcher_size").build();

        ObservableScrollView view = new ObservableScrollView(activity, attrs);

        // Each clearance attribute refers to a dimension resource, so the expected padding is that
        // resource's size in pixels.
        assertEquals(activity.getResources().getDimensionPixelSize(R.dimen.fab_elevation), view.getPaddingTop());
        assertEquals(activity.getResources().getDimensionPixelSize(R.dimen.camera2_ics_switcher_size), view.getPaddingBottom());
    }

    @Test
    public void scrollingToTheEndOfTheContentLoadsMore() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ObservableScrollView view = new ObservableScrollView(activity);
        View content = new View(activity);
        content.setMinimumHeight(1000);
        view.addView(content);
        view.setContentBottomClearance(50);
        // Measuring and laying out at 100 by 300 pixels gives the view and its content their
        // heights, and ScrollView.scrollTo clamps its position against these measured sizes.
        view.measure(MeasureSpec.makeMeasureSpec(100, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY));
        view.layout(0, 0, 100, 300);
        ScrollViewEndlessScrollListener listener = new ScrollViewEndlessScrollListener(1, 10) {
            @Override
            public void onLoadMore() {
                mLoads++;
            }
        };
        view.addOnScrollListener(listener);
        listener.onLoadDone(true);

        // 699 is 51 pixels short of the 750-pixel scroll end, and no load is expected there.
        view.scrollTo(0, 699);
        assertEquals(0, mLoads);
        view.scrollTo(0, 750);  // the end: the content's 1000 and the clearance's 50 below the view's 300
        assertEquals(1, mLoads);
    }
}
