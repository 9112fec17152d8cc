/*
 * Loads one page of questions, combining a text filter, a status filter and a category mode in a
 * single Parse query. When a user is signed in, it marks each question as subscribed or flagged
 * according to the current settings. The "mine" filters compare userUUID with the installation id.
 * Errors follow ParseListLoader's contract: null result, with the exception kept.
 */
package net.pelmera.usearch.loaders;

import android.content.Context;
import android.location.Location;
import android.text.TextUtils;
import android.util.Log;

import com.parse.ParseGeoPoint;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import java.util.List;
import java.util.Set;

import net.pelmera.usearch.Question;
import net.pelmera.usearch.UsearchApplication;
import net.pelmera.usearch.ui.SettingsActivity;

/**
 * Loads one page of questions, newest first (NEAR: nearest first).
 */
public class QuestionListLoader extends ParseListLoader<Question> {

    private static final String TAG = "QuestionListLoader";
    /**
     * This is the radius of the NEAR search in kilometers.
     */
    private static final double NEAR_DISTANCE_KM = 50;

    private final int mSkip;
    private final int mLimit;
    private final String mText;
    private final Question.Status mStatus;
    private final Question.Category mCategory;

    public QuestionListLoader(Context context, int skip, int limit, String text, Question.Status status, Question.Category category) {
        super(context);
        mSkip = skip;
        mLimit = limit;
        mText = text;
        mStatus = status;
        mCategory = category;
    }

    @Override
    public List<Question> loadInBackground() {
        mError = null;
        try {
            // the user's username is the installation id (QuestionsFragment.initCurrentUser)
            String userUUID = UsearchApplication.getInstallationId();
            ParseQuery<Question> query = ParseQuery.getQuery(Question.class);
            Location location = UsearchApplication.getLastLocation();
            // NEAR uses a geo query, which sorts by distance, instead of newest first. Without a
            // location fix, NEAR gives the newest questions with no place filter.
            if (mCategory == Question.Category.NEAR && location != null) {
                // nearest first
                query.whereWithinKilometers("location", new ParseGeoPoint(location.getLatitude(), location.getLongitude()), NEAR_DISTANCE_KM);
            } else {
                query.orderByDescending("createdAt");
            }
            // The same skip and limit paging applies in both orderings.
            query.setSkip(mSkip);
            query.setLimit(mLimit);
            // whereContains matches a case-sensitive substring of the text. Null or "" adds no
            // filter.
            if (!TextUtils.isEmpty(mText)) {
                query.whereContains("text", mText);
            }
            // A null status throws NullPointerException here. The catch below turns that into a
            // null result.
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
            // List modes add no category filter, and MYQUESTION repeats the MINE constraint. Any
            // other constant must match the stored name: FOOD requires category "FOOD".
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
            // Each enabled check costs one relation query. With subscriptions or flags hidden,
            // those marks are not set here.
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
            // The exception is kept so that getError can report why null was delivered.
            mError = e;
            return null;
        }
    }
}
