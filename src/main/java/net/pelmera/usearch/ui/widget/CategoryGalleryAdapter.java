/*
 * Supplies gallery items for a subset of the question categories, each drawn as a square bitmap
 * filled with the category's colour above its name. Every view built in getView gets a ViewHolder
 * tag holding its position, plus the shared touch listener. When a finger lifts, that listener
 * repaints the previously highlighted view in its own colour and paints the touched one in the
 * highlight colour. The last highlighted view and position live in adapter fields, so one item at
 * a time carries the highlight.
 */
package net.pelmera.usearch.ui.widget;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import net.pelmera.usearch.Question;
import net.pelmera.usearch.R;
import net.pelmera.usearch.UsearchApplication;

public class CategoryGalleryAdapter extends BaseAdapter {
    private static final String TAG = "CategoryGalleryAdapter";

    private final Context mContext;
    private final int mGalleryItemBackground;
    private final int mItemSize;

    private Question.Category[] mCategories;

    private int mSelectedPosition;

    private View previousView=null;
    private int previousSel=-1;
    private int highlightColor;

    public CategoryGalleryAdapter(Context context) {
        mContext = context;

        TypedArray a = mContext.obtainStyledAttributes(R.styleable.CategoryGallery);
        // Resource id of the themed item background, or 0 if the theme does not set it.
        mGalleryItemBackground = a.getResourceId(R.styleable.CategoryGallery_android_galleryItemBackground, 0);
        a.recycle();

        mItemSize = mContext.getResources().getDimensionPixelSize(R.dimen.camera2_ics_switcher_size);

        // skip the first category and the last three
        Question.Category[] categories = Question.Category.values();
        // Keeps values()[1] through values()[length-4], which is length-4 entries; with 10
        // constants that is indices 1 to 6. The enum needs at least four constants, or the array
        // size is negative and construction throws.
        mCategories = new Question.Category[categories.length-4];
        System.arraycopy(categories, 1, mCategories, 0, categories.length-4);

        highlightColor=UsearchApplication.getContext().getResources().getColor(R.color.all_track_color);

    }

    @Override
    public int getCount() {
        return mCategories.length;
    }

    @Override
    public Object getItem(int position) {
        if (position >= 0 && position <= mCategories.length-1) {
            return mCategories[position];
        }
        // Out-of-range positions return the boxed position itself rather than a category.
        return position;
    }

    @Override
    public long getItemId(int position) {
        if (position >= 0 && position <= mCategories.length-1)
        {
            // Ids are enum ordinals, so an in-range position p has id p+1 because the first
            // constant is skipped.
            return mCategories[position].ordinal();
        }
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // Inflating casts the context to Activity, so this adapter works only when built with
            // an Activity context.
            convertView = ((Activity) mContext).getLayoutInflater().inflate(R.layout.category_gallery_item, parent, false);
        }

        ImageView categoryPhoto = (ImageView) convertView.findViewById(R.id.category_photo);
        TextView categoryName = (TextView) convertView.findViewById(R.id.category_name);

        Question.Category category = mCategories[position];
        BitmapDrawable drawable = new BitmapDrawable(createBitmap(mItemSize, mItemSize, category.getColor()));
        categoryPhoto.setImageDrawable(drawable);

        categoryName.setText(category.name());

        // A fresh holder is set on every bind, so a recycled view's tag reports its current
        // position, which the touch listener compares against previousSel.
        ViewHolder holder=new ViewHolder();
        holder.categoryName=categoryName;
        holder.categoryPhoto=categoryPhoto;
        holder.position=position;

        convertView.setTag(holder);
        convertView.setOnTouchListener(viewClick);

        return convertView;
    }

    private View.OnTouchListener viewClick = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                ViewHolder holder = (ViewHolder) view.getTag();

                // selected another item
                if (previousSel < 0 || holder.position!=previousSel) {
                    BitmapDrawable drawableHigh = new BitmapDrawable(createBitmap(mItemSize, mItemSize, highlightColor));
                    // clean up previous selection
                    if (previousSel>=0 && previousView!=null)
                    {
                        ViewHolder preHolder = (ViewHolder)previousView.getTag();
                        // The remembered view may have been recycled for another position; it is
                        // repainted only if it still shows the previous selection, otherwise the
                        // stored selection is dropped.
                        if (preHolder.position==previousSel) {
                            Question.Category category = mCategories[previousSel];
                            BitmapDrawable drawable = new BitmapDrawable(createBitmap(mItemSize, mItemSize, category.getColor()));
                            preHolder.categoryPhoto.setImageDrawable(drawable);
                        }
                        else {
                            previousSel=-1;
                            previousView=null;
                        }
                    }

                    holder.categoryPhoto.setImageDrawable(drawableHigh);
                    previousView=view;
                    previousSel=holder.position;
                }

            }
            // Returning false leaves the event unconsumed, so the gallery still receives it.
            return false;
        }
    };

    private Bitmap createBitmap(int width, int height, int color) {
        Bitmap b = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        c.drawColor(color);
        return b;
    }

    /**
     * The stored position is set only through setCurrentItem and is separate from the touch
     * highlight tracked in previousSel.
     */
    public int getCurrentItem() {
        return mSelectedPosition;
    }

    public void setCurrentItem(int position) {
        mSelectedPosition = position;
    }

    private class ViewHolder
    {
        public TextView categoryName;
        public ImageView categoryPhoto;
        public Integer position;
    }
}
