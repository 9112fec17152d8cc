package net.pelmera.usearch.loaders;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;
import android.util.Log;

import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseRelation;
import com.parse.ParseUser;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.pelmera.usearch.Answer;
import net.pelmera.usearch.Question;
import net.pelmera.usearch.ui.SettingsActivity;

/**
 * Loads one page of a question's answers, newest first. Delivers {@code null} on failure and
 * keeps the exception for {@link #getError()}.
 */
public class AnswerListLoader extends AsyncTaskLoader<List<Answer>> {

    private static final String TAG = "AnswerListLoader";

    private final int mSkip;
    private final int mLimit;
    private final String mQuestionId;

    private List<Answer> mAnswers;
    private Exception mError;

    public AnswerListLoader(Context context, int skip, int limit, String questionId) {
        super(context);
        mSkip = skip;
        mLimit = limit;
        mQuestionId = questionId;
    }

    public Exception getError() {
        return mError;
    }

    @Override
    public List<Answer> loadInBackground() {
        mError = null;
        try {
            ParseQuery<Answer> query = ParseQuery.getQuery(Answer.class);
            query.whereEqualTo("question", ParseObject.createWithoutData(Question.class, mQuestionId));
            query.orderByDescending("createdAt");
            query.setSkip(mSkip);
            query.setLimit(mLimit);
            List<Answer> answers = query.find();

            ParseUser user = ParseUser.getCurrentUser();
            if (user != null && !answers.isEmpty() && SettingsActivity.getShowRatings()) {
                Set<String> plusRated = findInRelation(user.<Answer>getRelation("plusRatings"), answers);
                Set<String> minusRated = findInRelation(user.<Answer>getRelation("minusRatings"), answers);
                for (Answer answer : answers) {
                    answer.setPlusRated(plusRated.contains(answer.getObjectId()));
                    answer.setMinusRated(minusRated.contains(answer.getObjectId()));
                }
            }
            return answers;
        } catch (Exception e) {
            Log.e(TAG, "AnswerListLoader.loadInBackground(): " + e.getMessage(), e);
            mError = e;
            return null;
        }
    }

    /** The ids of those answers that are in the relation. */
    private static Set<String> findInRelation(ParseRelation<Answer> relation, List<Answer> answers) throws ParseException {
        List<String> ids = new ArrayList<String>();
        for (Answer answer : answers) {
            ids.add(answer.getObjectId());
        }
        Set<String> found = new HashSet<String>();
        for (Answer answer : relation.getQuery().whereContainedIn("objectId", ids).setLimit(ids.size()).find()) {
            found.add(answer.getObjectId());
        }
        return found;
    }

    @Override
    public void deliverResult(List<Answer> answers) {
        mAnswers = answers;
        if (isStarted()) {
            super.deliverResult(answers);
        }
    }

    @Override
    protected void onStartLoading() {
        if (mAnswers != null) {
            deliverResult(mAnswers);
        }
        if (takeContentChanged() || mAnswers == null) {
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
        mAnswers = null;
    }
}
