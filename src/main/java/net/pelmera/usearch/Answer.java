/*
 * Defines the Parse "Answer" record that users post on a question. Its getters and setters read
 * and write fields of the stored object. The rating flags and the two views are plain Java fields:
 * they are never put into the object, so they are not saved. AnswerListLoader fills the flags from
 * the current user's rating relations after a query.
 */
package net.pelmera.usearch;

import android.widget.TextView;

import com.parse.ParseClassName;
import com.parse.ParseGeoPoint;
import com.parse.ParseObject;

/**
 * The annotation ties this subclass to the server class "Answer", and UsearchApplication registers
 * it before Parse starts, so queries on Answer.class return Answer instances.
 */
@ParseClassName("Answer")
public class Answer extends ParseObject {

    /**
     * These live only in memory and are lost when the object is fetched again. AnswerListLoader
     * sets them only when a user is signed in and ratings are shown.
     */
    private boolean mPlusRated;
    private boolean mMinusRated;
    /**
     * These are view references carried along with the answer. They are not Parse fields.
     */
    private TextView mPlusRatingView;
    private TextView mMinusRatingView;

    public String getComment() {
        return getString("comment");
    }

    public void setComment(String comment) {
        put("comment", comment);
    }

    public boolean getIsCamfind() {
        return getBoolean("isCamfind");
    }

    public void setIsCamfind(boolean isCamfind) {
        put("isCamfind", isCamfind);
    }

    public Integer getPlusRating() {
        // getInt yields an int that is autoboxed here, so the result is never null.
        return getInt("plusRating");
    }

    public void setPlusRating(Integer plusRating) {
        put("plusRating", plusRating);
    }

    public Integer getMinusRating() {
        return getInt("minusRating");
    }

    public void setMinusRating(Integer minusRating) {
        put("minusRating", minusRating);
    }

    public void setQuestion(Question question) {
        put("question", question);
    }

    public void setUserUUID(String userUUID) {
        put("userUUID", userUUID);
    }

    public void setLocation(ParseGeoPoint location) {
        put("location", location);
    }

    public void setLocality(String locality) {
        put("locality", locality);
    }

    public void setAdminArea(String adminArea) {
        put("adminArea", adminArea);
    }

    public void setCountryName(String countryName) {
        put("countryName", countryName);
    }

    public boolean getPlusRated() {
        return mPlusRated;
    }

    public void setPlusRated(boolean plusRated) {
        mPlusRated = plusRated;
    }

    public boolean getMinusRated() {
        return mMinusRated;
    }

    public void setMinusRated(boolean minusRated) {
        mMinusRated = minusRated;
    }

    public TextView getPlusRatingView() {
        return mPlusRatingView;
    }

    public void setPlusRatingView(TextView plusRatingView) {
        mPlusRatingView = plusRatingView;
    }

    public TextView getMinusRatingView() {
        return mMinusRatingView;
    }

    public void setMinusRatingView(TextView minusRatingView) {
        mMinusRatingView = minusRatingView;
    }
}
