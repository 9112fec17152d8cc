/*
 * Lays out grouped items as list rows. An Inventory holds InventoryGroups, and each group has an
 * id, a column count, an optional header label and the data indices of its items. RowAdapter
 * flattens the groups into rows: it walks them in order, subtracting each group's row count from
 * the position, then either binds a header view or fills a horizontal row of equal-width cells,
 * one item per cell, through the callbacks. The callbacks must be set with setCollectionAdapter
 * before the list draws rows, since every row view comes from them. Top and bottom clearances
 * become the list's padding.
 */
package net.pelmera.usearch.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

/**
 * A ListView that shows an {@link Inventory}: groups of items, each group laid out in rows of
 * its display columns and optionally led by a header row. The views come from the
 * {@link CollectionViewCallbacks} given to {@link #setCollectionAdapter}.
 */
public class CollectionView extends ListView {

    private static final String TAG = "CollectionView";

    /**
     * Header rows of every group share type 0; item rows of the group at index i use type 1 + i.
     */
    private static final int VIEW_TYPE_HEADER = 0;

    private Inventory mInventory = new Inventory();
    private CollectionViewCallbacks mCallbacks;
    private RowAdapter mAdapter;
    private int mContentTopClearance = 0;
    private int mContentBottomClearance = 0;

    public CollectionView(Context context) {
        this(context, null);
    }

    public CollectionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // With clipping off, rows scroll through the clearance padding instead of being cut off at
        // its edge.
        setClipToPadding(false);
    }

    public void setCollectionAdapter(CollectionViewCallbacks adapter) {
        mCallbacks = adapter;
    }

    public Inventory getInventory() {
        return mInventory;
    }

    public void updateInventory(Inventory inventory, boolean animate) {
        mInventory = inventory;
        // a new adapter: the number of view types (one per group) may have changed
        mAdapter = new RowAdapter();
        setAdapter(mAdapter);
    }

    public void notifyAdapterDataSetChanged() {
        if (mAdapter != null) mAdapter.notifyDataSetChanged();
    }

    public void setContentTopClearance(int topClearance) {
        mContentTopClearance = topClearance;
        // Both clearance setters write both vertical paddings, so setting one keeps the other.
        // Left and right padding are left unchanged.
        setPadding(getPaddingLeft(), mContentTopClearance, getPaddingRight(), mContentBottomClearance);
    }

    public void setContentBottomClearance(int bottomClearance) {
        mContentBottomClearance = bottomClearance;
        setPadding(getPaddingLeft(), mContentTopClearance, getPaddingRight(), mContentBottomClearance);
    }

    public static class Inventory {
        private final List<InventoryGroup> mGroups = new ArrayList<InventoryGroup>();

        public Inventory() {
        }

        public void addGroup(InventoryGroup group) {
            mGroups.add(group);
        }

        int getRowCount() {
            int rows = 0;
            for (InventoryGroup group : mGroups) {
                rows += group.getRowCount();
            }
            return rows;
        }
    }

    public static class InventoryGroup {
        private final int mGroupId;
        private int mDisplayCols = 1;
        private boolean mShowHeader = false;
        private String mHeaderLabel = "";
        private final List<Integer> mDataIndices = new ArrayList<Integer>();

        public InventoryGroup(int groupId) {
            mGroupId = groupId;
        }

        public InventoryGroup setDisplayCols(int cols) {
            // Clamped to at least 1, so the division in getRowCount never divides by zero.
            mDisplayCols = Math.max(1, cols);
            return this;
        }

        public InventoryGroup setShowHeader(boolean showHeader) {
            mShowHeader = showHeader;
            return this;
        }

        public InventoryGroup setHeaderLabel(String label) {
            mHeaderLabel = label;
            return this;
        }

        /**
         * An item's position in the group is its insertion order; the data index is passed
         * unchanged to bindCollectionItemView.
         */
        public InventoryGroup addItemWithCustomDataIndex(int customDataIndex) {
            mDataIndices.add(customDataIndex);
            return this;
        }

        int getRowCount() {
            // The header row plus the ceiling of items over columns. For example, 7 items in 3
            // columns with a header gives 1 + 9 / 3 = 4 rows. An empty group without a header has
            // 0 rows and never shows.
            return (mShowHeader ? 1 : 0) + (mDataIndices.size() + mDisplayCols - 1) / mDisplayCols;
        }
    }

    /** One list row: a group's header, or up to displayCols of its items side by side. */
    private class RowAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return mInventory.getRowCount();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getViewTypeCount() {
            // the header, then each group's item rows (their views come from newCollectionItemView(groupId))
            return 1 + mInventory.mGroups.size();
        }

        @Override
        public int getItemViewType(int position) {
            // For example, with group A having a header and 4 rows and group B having 2 rows,
            // position 5 drops to 1 inside B and gets type 2.
            int groupIndex = 0;
            for (InventoryGroup group : mInventory.mGroups) {
                int rows = group.getRowCount();
                if (position < rows) {
                    return (group.mShowHeader && position == 0) ? VIEW_TYPE_HEADER : 1 + groupIndex;
                }
                position -= rows;
                groupIndex++;
            }
            // Reached only for a position past the last group's rows.
            return IGNORE_ITEM_VIEW_TYPE;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            int row = position;
            for (InventoryGroup group : mInventory.mGroups) {
                int rows = group.getRowCount();
                if (row < rows) {
                    if (group.mShowHeader) {
                        if (row == 0) {
                            // The list reuses a convertView only for the same view type, so a
                            // non-null one here is a header view.
                            View header = convertView != null ? convertView : mCallbacks.newCollectionHeaderView(getContext(), parent);
                            mCallbacks.bindCollectionHeaderView(getContext(), header, group.mGroupId, group.mHeaderLabel);
                            return header;
                        }
                        row--;
                    }
                    // row now counts item rows from 0 within the group. A convertView of this type
                    // was built for the same group, so it has mDisplayCols cells.
                    return getItemRow(group, row, (LinearLayout) convertView);
                }
                row -= rows;
            }
            return null;
        }

        private View getItemRow(InventoryGroup group, int row, LinearLayout rowView) {
            if (rowView == null) {
                // A new row gets one zero-width, weight-1 cell per column, so the cells share the
                // row's width equally.
                rowView = new LinearLayout(getContext());
                rowView.setOrientation(LinearLayout.HORIZONTAL);
                for (int col = 0; col < group.mDisplayCols; col++) {
                    View cell = mCallbacks.newCollectionItemView(getContext(), group.mGroupId, rowView);
                    rowView.addView(cell, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
                }
            }
            for (int col = 0; col < group.mDisplayCols; col++) {
                View cell = rowView.getChildAt(col);
                // For example, row 2, column 1 of a 3-column group is item 2 * 3 + 1 = 7.
                int indexInGroup = row * group.mDisplayCols + col;
                // Cells past the last item use INVISIBLE rather than GONE. That keeps their width,
                // so filled cells stay aligned with the full rows above.
                if (indexInGroup < group.mDataIndices.size()) {
                    cell.setVisibility(View.VISIBLE);
                    // The view gets the item's index within the group and its stored data index;
                    // the last argument is passed as null.
                    mCallbacks.bindCollectionItemView(getContext(), cell, group.mGroupId, indexInGroup,
                            group.mDataIndices.get(indexInGroup), null);
                } else {
                    // the last row of a group may have fewer items than columns
                    cell.setVisibility(View.INVISIBLE);
                }
            }
            return rowView;
        }
    }
}
