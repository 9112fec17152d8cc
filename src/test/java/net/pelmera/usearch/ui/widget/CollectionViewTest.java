/*
 * Checks through Robolectric that CollectionView turns an inventory of item groups into adapter
 * rows and passes each item's group id, position in its group and custom data index to the
 * callbacks. Callbacks records every bind in mBound, so the assertions read the bind order from
 * that list. The second half adds a headed group to the live inventory and checks the rows it
 * appends.
 */
package net.pelmera.usearch.ui.widget;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CollectionViewTest {

    /**
     * Filled by Callbacks.bindCollectionItemView with one "groupId/indexInGroup/dataIndex" entry
     * per bind, in call order.
     */
    private final List<String> mBound = new ArrayList<String>();

    @Test
    public void laysItemsInRowsAndBindsTheirCustomDataIndex() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        CollectionView view = new CollectionView(activity, null);
        view.addFooterView(new View(activity));
        // Two columns with data indexes 10 through 14 give five items in three rows: 10 and 11, 12
        // and 13, then 14 alone.
        CollectionView.InventoryGroup group = new CollectionView.InventoryGroup(1123).setDisplayCols(2);
        for (int dataIndex = 10; dataIndex < 15; dataIndex++) {
            group.addItemWithCustomDataIndex(dataIndex);
        }
        CollectionView.Inventory inventory = new CollectionView.Inventory();
        inventory.addGroup(group);
        view.setCollectionAdapter(new Callbacks());
        view.updateInventory(inventory, false);

        ListAdapter adapter = view.getAdapter();
        assertEquals(3 + 1, adapter.getCount());  // 5 items in rows of 2, and the footer
        for (int row = 0; row < 3; row++) {
            // Getting each of the three item rows binds its items, which is what fills mBound; the
            // footer at position 3 is never requested.
            adapter.getView(row, null, view);
        }
        // indexInGroup counts from 0 within the group while dataIndex carries the custom value, so
        // the fourth item reads 1123/3/13.
        assertEquals("[1123/0/10, 1123/1/11, 1123/2/12, 1123/3/13, 1123/4/14]", mBound.toString());

        // a page added to the live inventory continues the rows
        view.getInventory().addGroup(new CollectionView.InventoryGroup(1124).setDisplayCols(2)
                .setShowHeader(true).setHeaderLabel("more").addItemWithCustomDataIndex(15));
        view.updateInventory(view.getInventory(), false);
        // The new group adds its header row and one row for its single item, so the count is 3 + 1
        // + 1 plus the footer, 6.
        assertEquals(5 + 1, view.getAdapter().getCount());
        assertEquals("more", ((TextView) view.getAdapter().getView(3, null, view)).getText().toString());
        // Row 4 is the new group's only item row, and its second cell has no item behind it.
        ViewGroup lastRow = (ViewGroup) view.getAdapter().getView(4, null, view);
        assertEquals("1124/0/15", mBound.get(mBound.size() - 1));
        assertEquals(View.INVISIBLE, lastRow.getChildAt(1).getVisibility());
    }

    private class Callbacks implements CollectionViewCallbacks {
        @Override
        public View newCollectionItemView(Context context, int groupId, ViewGroup parent) {
            return new TextView(context);
        }

        @Override
        public void bindCollectionItemView(Context context, View view, int groupId, int indexInGroup, int dataIndex, Object tag) {
            mBound.add(groupId + "/" + indexInGroup + "/" + dataIndex);
        }

        @Override
        public View newCollectionHeaderView(Context context, ViewGroup parent) {
            return new TextView(context);
        }

        @Override
        public void bindCollectionHeaderView(Context context, View view, int groupId, String label) {
            ((TextView) view).setText(label);
        }
    }
}
