/*
 * Loads one page of answers to a given question, newest first, using Parse skip and limit. When a
 * user is signed in and ratings are shown, it marks each answer with whether that user has rated
 * it plus or minus. It uses ParseListLoader's caching and its null-on-error contract.
 */
package net.pelmera.usearch.loaders;

import android.content.Context;
import android.util.Log;

import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import java.util.List;
import java.util.Set;

import net.pelmera.usearch.Answer;
import net.pelmera.usearch.Question;
import net.pelmera.usearch.ui.SettingsActivity;

/**
 * Loads one page of a question's answers, newest first.
 */
public class AnswerListLoader extends ParseListLoader<Answer> {

    private static final String TAG = "AnswerListLoader";

    private final int mSkip;
    private final int mLimit;
    private final String mQuestionId;

    public AnswerListLoader(Context context, int skip, int limit, String questionId) {
        super(context);
        mSkip = skip;
        mLimit = limit;
        mQuestionId = questionId;
    }

    @Override
    public List<Answer> loadInBackground() {
        // The error is cleared first so that a successful reload does not report an earlier
        // failure.
        mError = null;
        try {
            ParseQuery<Answer> query = ParseQuery.getQuery(Answer.class);
            // A pointer built from the id matches answers by reference without fetching the
            // question.
            query.whereEqualTo("question", ParseObject.createWithoutData(Question.class, mQuestionId));
            query.orderByDescending("createdAt");
            // For example, skip 20 with limit 10 returns the 21st to 30th newest answers.
            query.setSkip(mSkip);
            query.setLimit(mLimit);
            List<Answer> answers = query.find();

            ParseUser user = ParseUser.getCurrentUser();
            // Each relation check is one extra query. With no user, no answers, or ratings hidden,
            // the flags are not set here.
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
}
