/*
 * Lays the adapter's views side by side in a horizontally scrolling strip and marks the tapped one
 * with a bar along the bottom edge. setAdapter asks the adapter for each view once and gives it a
 * click handler. The handler records the position as selected, redraws, and forwards the click to
 * the item click listener. dispatchDraw paints the bar over the children in the colour the
 * colorizer gives for that position, but only once a colorizer is set and a tab has been tapped.
 */
package net.pelmera.usearch.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

/**
 * A horizontal strip of the views of an adapter: a tapped item is reported to the item click listener
 * and marked with an indicator in the colour the tab colorizer gives it.
 */
public class SlidingTabLayout extends HorizontalScrollView {
    private static final String TAG = "SlidingTabLayout";
    private static final int INDICATOR_THICKNESS_DIPS = 4;

    public interface TabColorizer {
        int getIndicatorColor(int position);

        int getDividerColor(int position);
    }

    private final LinearLayout mTabStrip;
    private final Paint mIndicatorPaint = new Paint();
    private final int mIndicatorThickness;
    private AdapterView.OnItemClickListener mOnItemClickListener;
    private TabColorizer mTabColorizer;
    /**
     * -1 means no tab is selected. It is reset on each setAdapter so it cannot point past the end
     * of a new strip.
     */
    private int mSelectedPosition = -1;

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        // 4 dp in pixels; for example, at density 2.0 this is 8 px.
        mIndicatorThickness = (int) (INDICATOR_THICKNESS_DIPS * getResources().getDisplayMetrics().density);
        mTabStrip = new LinearLayout(context);
        addView(mTabStrip, LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
    }

    public void setAdapter(final BaseAdapter adapter) {
        mTabStrip.removeAllViews();
        mSelectedPosition = -1;
        for (int i = 0; i < adapter.getCount(); i++) {
            final int position = i;
            // A null convertView makes the adapter build a fresh view for each tab.
            View tab = adapter.getView(position, null, mTabStrip);
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    // position is the final copy captured for this tab, so each handler reports
                    // its own index.
                    mSelectedPosition = position;
                    invalidate();
                    if (mOnItemClickListener != null)
                        mOnItemClickListener.onItemClick(null, view, position, adapter.getItemId(position));
                }
            });
            mTabStrip.addView(tab);
        }
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        mOnItemClickListener = listener;
    }

    public void setCustomTabColorizer(TabColorizer tabColorizer) {
        mTabColorizer = tabColorizer;
        invalidate();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (mTabColorizer != null && mSelectedPosition >= 0) {
            View tab = mTabStrip.getChildAt(mSelectedPosition);
            mIndicatorPaint.setColor(mTabColorizer.getIndicatorColor(mSelectedPosition));
            // The tab's bounds are relative to the strip, so the strip's left edge is added. The
            // bar spans the tab's width across the bottom mIndicatorThickness pixels of this view.
            canvas.drawRect(mTabStrip.getLeft() + tab.getLeft(), getHeight() - mIndicatorThickness,
                    mTabStrip.getLeft() + tab.getRight(), getHeight(), mIndicatorPaint);
        }
    }
}
