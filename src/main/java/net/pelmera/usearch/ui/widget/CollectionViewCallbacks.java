package net.pelmera.usearch.ui.widget;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

/**
 * Interface to allow clients to plug in data to {@link GridView} and {@link ScrollView} instances Allows them to specify how those items are displayed.
 */
public interface CollectionViewCallbacks {
    /**
     * Called by the view when a new Item view is being inserted. Your method should inflate and return a suitable {@link View} subclass to be used to present the item, but it should
     * not populate the content; {@link #bindCollectionItemView(Context, View, int, int, int, Object)} will be called next once this item becomes bound to data from the adapter.
     *
     * @param context the Context object to use when creating the View.
     * @param groupId the id of the item's group in the model.
     * @param parent the ViewGroup to which the new View will be added.
     */
    View newCollectionItemView(Context context, int groupId, ViewGroup parent);

    /**
     * Called by the view when when an Item's view is being bound to data.
     *
     * @param context the Context object to use when modifying the View.
     * @param itemView the View that reperesents the item.
     * @param groupId the id of the item's group in the model.
     * @param indexInGroup the position of the item in its group.
     * @param dataIndex the index of the item's data in the model.
     * @param tag the data for the item.
     */
    void bindCollectionItemView(Context context, View itemView, int groupId, int indexInGroup, int dataIndex, Object tag);

    /**
     * Called by the view when a new Header view is being inserted. Your method should inflate and return a suitable {@link View} subclass to be used to present the section header,
     * but it should not populate the content; {@link #bindCollectionHeaderView(Context, View, int, String)} will be called next object being bound to data from the adapter.
     *
     * @param context the Context object to use when creating the View.
     * @param parent the ViewGroup to which the new View will be added.
     */
    View newCollectionHeaderView(Context context, ViewGroup parent);

    /**
     * Called by the view when a Header's view is being bound to data. As a convenience, a detailed item just has a String as underlying data object. You can map this into the view
     * however you like. Called by the framework.
     *
     * @param context the Context object to use when modifying the View.
     * @param headerView the View that reperesents the header.
     * @param groupId the id of the header's group in the model.
     * @param headerLabel the header title.
     */
    void bindCollectionHeaderView(Context context, View headerView, int groupId, String headerLabel);
}
