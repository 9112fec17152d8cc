/*
 * Keeps the last loaded page and gives it back right away when the loader restarts. It reloads
 * when there is no page yet or the content has changed. Subclasses run the query in
 * loadInBackground and set mError. findInRelation turns a relation into the set of ids it shares
 * with a loaded page, using one query.
 */
package net.pelmera.usearch.loaders;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseRelation;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Loads one page of Parse objects. Delivers {@code null} on failure and keeps the exception
 * for {@link #getError()}.
 */
abstract class ParseListLoader<T extends ParseObject> extends AsyncTaskLoader<List<T>> {

    private List<T> mItems;
    protected Exception mError;

    ParseListLoader(Context context) {
        super(context);
    }

    public Exception getError() {
        return mError;
    }

    /** The ids of those objects that are in the relation. */
    static <T extends ParseObject> Set<String> findInRelation(ParseRelation<T> relation, List<T> objects) throws ParseException {
        List<String> ids = new ArrayList<String>();
        for (T object : objects) {
            ids.add(object.getObjectId());
        }
        Set<String> found = new HashSet<String>();
        // The limit is set to the number of ids so that Parse's default query limit does not cut
        // off matches on large pages.
        for (T object : relation.getQuery().whereContainedIn("objectId", ids).setLimit(ids.size()).find()) {
            found.add(object.getObjectId());
        }
        return found;
    }

    @Override
    public void deliverResult(List<T> items) {
        // The result is cached even while the loader is stopped, so onStartLoading can deliver it
        // later.
        mItems = items;
        if (isStarted()) {
            super.deliverResult(items);
        }
    }

    @Override
    protected void onStartLoading() {
        // A cached page is shown at once. A reload follows only if the content changed.
        if (mItems != null) {
            deliverResult(mItems);
        }
        if (takeContentChanged() || mItems == null) {
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }

    @Override
    protected void onReset() {
        super.onReset();
        onStopLoading();
        // Dropping the cache makes the next start load again.
        mItems = null;
    }
}
