/*
 * Defines the Parse "Question" record together with the category and status enums that list
 * filters use. Most accessors map one-to-one onto stored fields. getLocationText builds a readable
 * place name, falling back to a geocoder. The category color and the subscribed/flagged flags and
 * views are in-memory fields: QuestionListLoader fills the flags, and they are not saved. Category
 * colors are resolved through UsearchApplication's context, so that application must already be
 * created.
 */
package net.pelmera.usearch;

import android.location.Address;
import android.location.Geocoder;
import android.text.TextUtils;
import android.widget.TextView;

import com.parse.ParseClassName;
import com.parse.ParseFile;
import com.parse.ParseGeoPoint;
import com.parse.ParseObject;

import java.util.ArrayList;
import java.util.List;

@ParseClassName("Question")
public class Question extends ParseObject {

    /**
     * Each constant carries a color resource id. ALL, LATEST, NEAR and MYQUESTION are handled by
     * QuestionListLoader as list modes, not as stored category values.
     */
    public enum Category {
        ALL(R.color.default_category_color),
        ANIMALS(R.color.animals_category_color),
        ARCH(R.color.arch_category_color),
        ARTS(R.color.arts_category_color),
        BEAUTY(R.color.beauty_category_color),
        CARS(R.color.cars_category_color),
        EDUCATION(R.color.education_category_color),
        FOOD(R.color.food_category_color),
        HEALTH(R.color.health_category_color),
        HOUSEHOLD(R.color.household_category_color),
        LIFESTYLE(R.color.lifestyle_category_color),
        MEDICINE(R.color.medicine_category_color),
        NATURE(R.color.nature_category_color),
        SPORTS(R.color.sports_category_color),
        TECHNOLOGY(R.color.technology_category_color),
        TRAVEL(R.color.travel_category_color),
        FASHION(R.color.fashion_category_color),
        CULTURE(R.color.culture_category_color),
        OTHER(R.color.other_category_color),
        LATEST(R.color.latest_category_color),
        NEAR(R.color.near_category_color),
        MYQUESTION(R.color.myquestion_category_color);

        private final int mColorId;

        Category(int colorId) {
            mColorId = colorId;
        }

        public int getColor() {
            // This resolves the id through the application context on every call. Before
            // UsearchApplication.onCreate that context is null and the call throws.
            return UsearchApplication.getContext().getResources().getColor(mColorId);
        }
    }

    /**
     * QuestionListLoader maps ANSWERED and UNANSWERED to the "answered" field and MINE to
     * "userUUID". ALL adds no constraint.
     */
    public enum Status {
        ALL, ANSWERED, UNANSWERED, MINE
    }

    /**
     * These fields are in memory only and are not written with put. They are lost when the object
     * is fetched again.
     */
    private boolean mSubscribed;
    private boolean mFlagged;
    private int mCategoryColor;
    private TextView mSubscribesView;
    private TextView mFlagsView;

    public String getText() {
        return getString("text");
    }

    public void setText(String text) {
        put("text", text);
    }

    public boolean getAnswered() {
        return getBoolean("answered");
    }

    public void setAnswered(boolean answered) {
        put("answered", answered);
    }

    public Integer getAnswerCount() {
        return getInt("answerCount");
    }

    public void setAnswerCount(int answerCount) {
        put("answerCount", answerCount);
    }

    public void setPlusRatingCount(int plusRatingCount) {
        put("plusRatingCount", plusRatingCount);
    }

    public void setMinusRatingCount(int minusRatingCount) {
        put("minusRatingCount", minusRatingCount);
    }

    public String getCategory() {
        return getString("category");
    }

    public void setCategory(String category) {
        put("category", category);
    }

    public int getCategoryColor() {
        return mCategoryColor;
    }

    /**
     * Category.valueOf needs the exact constant name. For example, "FOOD" gives FOOD's color,
     * while "food" throws IllegalArgumentException and null throws NullPointerException. The color
     * is cached for getCategoryColor and also returned.
     */
    public int setCategoryColor(String category) {
        mCategoryColor = Category.valueOf(category).getColor();
        return mCategoryColor;
    }

    public void setImage(ParseFile image) {
        put("image", image);
    }

    public String getImageUrl() {
        return getString("imageUrl");
    }

    public void setImageUrl(String imageUrl) {
        put("imageUrl", imageUrl);
    }

    public int getImageOrientation() {
        return getInt("imageOrientation");
    }

    public void setImageOrientation(int imageOrientation) {
        put("imageOrientation", imageOrientation);
    }

    public boolean getImageIsMirror() {
        return getBoolean("imageIsMirror");
    }

    public void setImageIsMirror(boolean imageIsMirror) {
        put("imageIsMirror", imageIsMirror);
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

    /**
     * Builds text like "Paris, France" from the stored locality, admin area and country, skipping
     * empty ones. Only when none of them is stored does it ask the geocoder about the stored
     * location.
     */
    public String getLocationText(Geocoder geocoder) {
        List<String> parts = new ArrayList<String>();
        for (String key : new String[]{"locality", "adminArea", "countryName"}) {
            if (!TextUtils.isEmpty(getString(key))) parts.add(getString(key));
        }
        ParseGeoPoint location = getParseGeoPoint("location");
        // The geocoder is consulted only when no place name is stored, the question has a
        // location, and a geocoder was passed. Passing null skips the lookup.
        if (parts.isEmpty() && location != null && geocoder != null) {
            try {
                // This asks for at most one address. The call runs synchronously and can throw,
                // for example IOException when the lookup service is unreachable.
                List<Address> addresses = geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
                if (addresses != null && !addresses.isEmpty()) {
                    Address address = addresses.get(0);
                    for (String part : new String[]{address.getLocality(), address.getAdminArea(), address.getCountryName()}) {
                        if (!TextUtils.isEmpty(part)) parts.add(part);
                    }
                }
            } catch (Exception ex) {
                // no address for this location: the text stays empty
            }
        }
        // Joining an empty list gives "", which is what callers get when nothing is known.
        return TextUtils.join(", ", parts);
    }

    public Integer getCamFindCount() {
        return getInt("camFindCount");
    }

    public void incrementCamFindCount(int count) {
        // This uses Parse's increment, so the change is applied on the server when saved rather
        // than by overwriting the count.
        increment("camFindCount", count);
    }

    public String getCamFindAnswer() {
        return getString("camFindAnswer");
    }

    public void setCamFindAnswer(String camFindAnswer) {
        put("camFindAnswer", camFindAnswer);
    }

    public Integer getSubscribes() {
        return getInt("subscribes");
    }

    public void setSubscribes(Integer subscribes) {
        put("subscribes", subscribes);
    }

    public Integer getFlags() {
        return getInt("flags");
    }

    public void setFlags(Integer flags) {
        put("flags", flags);
    }

    public boolean getSubscribed() {
        return mSubscribed;
    }

    public void setSubscribed(boolean subscribed) {
        mSubscribed = subscribed;
    }

    public boolean getFlagged() {
        return mFlagged;
    }

    public void setFlagged(boolean flagged) {
        mFlagged = flagged;
    }

    public TextView getSubscribesView() {
        return mSubscribesView;
    }

    public void setSubscribesView(TextView subscribesView) {
        mSubscribesView = subscribesView;
    }

    public TextView getFlagsView() {
        return mFlagsView;
    }

    public void setFlagsView(TextView flagsView) {
        mFlagsView = flagsView;
    }
}
