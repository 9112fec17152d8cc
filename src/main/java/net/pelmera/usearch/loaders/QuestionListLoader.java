package net.pelmera.usearch.loaders;

import android.content.Context;
import android.location.Location;
import android.support.v4.content.AsyncTaskLoader;
import android.text.TextUtils;
import android.util.Log;

import com.parse.ParseException;
import com.parse.ParseGeoPoint;
import com.parse.ParseQuery;
import com.parse.ParseRelation;
import com.parse.ParseUser;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.pelmera.usearch.Question;
import net.pelmera.usearch.UsearchApplication;
import net.pelmera.usearch.ui.SettingsActivity;

/**
 * Loads one page of questions, newest first (NEAR: nearest first). Delivers {@code null} on failure and keeps the
 * exception for {@link #getError()}.
 */
public class QuestionListLoader extends AsyncTaskLoader<List<Question>> {

    private static final String TAG = "QuestionListLoader";
    private static final double NEAR_DISTANCE_KM = 50;

    private final int mSkip;
    private final int mLimit;
    private final String mText;
    private final Question.Status mStatus;
    private final Question.Category mCategory;

    private List<Question> mQuestions;
    private Exception mError;

    public QuestionListLoader(Context context, int skip, int limit, String text, Question.Status status, Question.Category category) {
        super(context);
        mSkip = skip;
        mLimit = limit;
        mText = text;
        mStatus = status;
        mCategory = category;
    }

    public Exception getError() {
        return mError;
    }

    @Override
    public List<Question> loadInBackground() {
        mError = null;
        try {
            // the user's username is the installation id (QuestionsFragment.initCurrentUser)
            String userUUID = UsearchApplication.getInstallationId();
            ParseQuery<Question> query = ParseQuery.getQuery(Question.class);
            Location location = UsearchApplication.getLastLocation();
            if (mCategory == Question.Category.NEAR && location != null) {
                // nearest first
                query.whereWithinKilometers("location", new ParseGeoPoint(location.getLatitude(), location.getLongitude()), NEAR_DISTANCE_KM);
            } else {
                query.orderByDescending("createdAt");
            }
            query.setSkip(mSkip);
            query.setLimit(mLimit);
            if (!TextUtils.isEmpty(mText)) {
                query.whereContains("text", mText);
            }
            switch (mStatus) {
                case ANSWERED:
                    query.whereEqualTo("answered", true);
                    break;
                case UNANSWERED:
                    query.whereEqualTo("answered", false);
                    break;
                case MINE:
                    query.whereEqualTo("userUUID", userUUID);
                    break;
                default:
                    break;
            }
            switch (mCategory) {
                case ALL:
                case LATEST:
                case NEAR:
                    break;
                case MYQUESTION:
                    query.whereEqualTo("userUUID", userUUID);
                    break;
                default:
                    query.whereEqualTo("category", mCategory.name());
                    break;
            }
            List<Question> questions = query.find();

            ParseUser user = ParseUser.getCurrentUser();
            if (user != null && !questions.isEmpty()) {
                if (SettingsActivity.getShowSubscriptions()) {
                    Set<String> subscribed = findInRelation(user.<Question>getRelation("subscribes"), questions);
                    for (Question question : questions) {
                        question.setSubscribed(subscribed.contains(question.getObjectId()));
                    }
                }
                if (SettingsActivity.getShowFlags()) {
                    Set<String> flagged = findInRelation(user.<Question>getRelation("flags"), questions);
                    for (Question question : questions) {
                        question.setFlagged(flagged.contains(question.getObjectId()));
                    }
                }
            }
            return questions;
        } catch (Exception e) {
            Log.e(TAG, "QuestionListLoader.loadInBackground(): " + e.getMessage(), e);
            mError = e;
            return null;
        }
    }

    /** The ids of those questions that are in the relation. */
    private static Set<String> findInRelation(ParseRelation<Question> relation, List<Question> questions) throws ParseException {
        List<String> ids = new ArrayList<String>();
        for (Question question : questions) {
            ids.add(question.getObjectId());
        }
        Set<String> found = new HashSet<String>();
        for (Question question : relation.getQuery().whereContainedIn("objectId", ids).setLimit(ids.size()).find()) {
            found.add(question.getObjectId());
        }
        return found;
    }

    @Override
    public void deliverResult(List<Question> questions) {
        mQuestions = questions;
        if (isStarted()) {
            super.deliverResult(questions);
        }
    }

    @Override
    protected void onStartLoading() {
        if (mQuestions != null) {
            deliverResult(mQuestions);
        }
        if (takeContentChanged() || mQuestions == null) {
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
        mQuestions = null;
    }
}
