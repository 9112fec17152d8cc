package net.pelmera.usearch.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * Question contents that are shown and hidden along with the action bar.
 */
public class FilmstripQuestionContents extends LinearLayout implements
        FilmStripActivity.OnActionBarVisibilityListener {

    public FilmstripQuestionContents(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onActionBarVisibilityChanged(boolean isVisible) {
        // INVISIBLE rather than GONE keeps the space reserved, so neighbouring views do not shift
        // when the action bar toggles.
        setVisibility(isVisible ? VISIBLE : INVISIBLE);
    }
}
