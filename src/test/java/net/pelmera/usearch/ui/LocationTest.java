/*
 * Checks that the app puts the device's location fix and its geocoded address on the questions and
 * answers it sends, as far as the settings allow, and that the NEAR page lists nearby questions
 * with an address. A Robolectric shadow replaces every Geocoder, so any reverse lookup returns the
 * list held in a static field. giveFix fills that field before it simulates a GPS fix, then runs
 * the main looper until the app reports both the fix and an address. The add and answer helpers
 * drive the real screens and read the saved objects back from the server. save writes questions
 * directly, and cards reads the NEAR page's rows as text.
 */
package net.pelmera.usearch.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;
import static net.pelmera.usearch.ui.MainLooper.waitFor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.parse.ParseGeoPoint;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.pelmera.usearch.Answer;
import net.pelmera.usearch.Question;
import net.pelmera.usearch.R;
import net.pelmera.usearch.UsearchApplication;

/** Runs against the Parse Server at localhost:1337 (scripts/services.sh). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = LocationTest.DeviceGeocoder.class)
public class LocationTest {

    /** The device's geocoder: every Geocoder answers the addresses a test gives it. */
    @Implements(Geocoder.class)
    public static class DeviceGeocoder {
        /**
         * Static, so every Geocoder instance and every later test in the same run shares it. It
         * starts empty, so a lookup made before giveFix finds no address.
         */
        static List<Address> addresses = Collections.emptyList();

        /**
         * Ignores the coordinates and maxResults, so every point geocodes to the same list,
         * whatever its distance from the fix.
         */
        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            return addresses;
        }
    }

    /** Hands the device a fix near Shenyang, whose geocoder knows its address; waits until the app has both. */
    static Location giveFix() throws Exception {
        return giveFix(41.80, 123.43);
    }

    /** The fix is kept for later tests too, so a test that counts what is near it takes a place of its own. */
    static Location giveFix(double latitude, double longitude) throws Exception {
        Context context = UsearchApplication.getContext();
        Address address = new Address(Locale.US);
        address.setLocality("Shenyang");
        address.setAdminArea("Liaoning");
        address.setCountryName("China");
        // Must be set before the fix is simulated, because the app may geocode as soon as the fix
        // arrives.
        DeviceGeocoder.addresses = Collections.singletonList(address);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        // A new Location has a time of zero; this gives the fix a real timestamp.
        fix.setTime(System.currentTimeMillis());
        // The shadowed LocationManager delivers the fix to the listeners the app registered.
        shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        // The exact latitude match skips a fix left by an earlier test at another place. The
        // address check also waits for the geocoding step to finish.
        waitFor(() -> UsearchApplication.getLastLocation() != null && UsearchApplication.getLastLocation().getLatitude() == latitude
                && UsearchApplication.getLastAddress() != null);
        return fix;
    }

    @Test
    public void newQuestionsAndAnswersCarryTheFixAndItsAddressAsTheSettingsSay() throws Exception {
        Location fix = giveFix();
        Question question = add();
        // The 1e-9 tolerance allows for the double values that ParseGeoPoint stores.
        assertEquals(fix.getLatitude(), question.getParseGeoPoint("location").getLatitude(), 1e-9);
        assertEquals(fix.getLongitude(), question.getParseGeoPoint("location").getLongitude(), 1e-9);
        // Comparing the three fields as one list shows all of them when the check fails.
        assertEquals(Arrays.asList("Shenyang", "Liaoning", "China"),
                Arrays.asList(question.getString("locality"), question.getString("adminArea"), question.getString("countryName")));

        Answer answer = answer(question, "a red apple");
        assertEquals(fix.getLatitude(), answer.getParseGeoPoint("location").getLatitude(), 1e-9);
        assertEquals("Shenyang", answer.getString("locality"));

        // Each setting turns off only its own part: the next question should keep its address but
        // lose its geo point, and the answer should keep its geo point but lose its address.
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(UsearchApplication.getContext());
        // commit writes synchronously, so the next add already reads the new values.
        settings.edit().putBoolean(SettingsActivity.PREF_KEY_ADD_LOCATION_TO_QUESTIONS, false)
                .putBoolean(SettingsActivity.PREF_KEY_ADD_ADDRESS_TO_ANSWERS, false).commit();
        question = add();
        assertNull(question.getParseGeoPoint("location"));
        assertEquals("Shenyang", question.getString("locality"));
        answer = answer(question, "a green apple");
        assertEquals(fix.getLatitude(), answer.getParseGeoPoint("location").getLatitude(), 1e-9);
        assertNull(answer.getString("locality"));
    }

    /** Adds a question on the add-question screen, with a camera photo, and reads it from the server. */
    private static Question add() throws Exception {
        // The name activity is used as it stands; the screen is opened with an empty intent.
        QuestionAddFragment activity = QuestionAddFragmentTest.open(new Intent());
        activity.findViewById(R.id.question_photo).performClick();
        // Item 0 of the photo chooser starts the camera, whose result is returned below with only
        // a photo path extra.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putExtra("net.pelmera.usearch.extra.QUESTION_PHOTO_PATH", QuestionAddFragmentTest.picture().getPath()));
        // The photo loads asynchronously, so the helper waits for the drawable before it picks a
        // category and types text.
        waitFor(() -> ((ImageView) activity.findViewById(R.id.question_photo)).getDrawable() != null);
        QuestionAddFragmentTest.choose(activity, Question.Category.OTHER);
        // The random UUID makes the text unique on the shared server, so send can find the
        // question by its text.
        String text = "where " + UUID.randomUUID();
        ((EditText) activity.findViewById(R.id.question_text)).setText(text);
        return QuestionAddFragmentTest.send(activity, text);
    }

    /** Sends an answer on the question's answers screen and reads it from the server. */
    private static Answer answer(Question question, String text) throws Exception {
        AnswersActivity activity = AnswersActivityTest.open(question);
        ((EditText) activity.findViewById(R.id.answer_text)).setText(text);
        activity.findViewById(R.id.action_send).performClick();
        RetainAnswerListFragment retained = AnswersActivityTest.retained(activity);
        // Only the first entry is checked, so the new answer is expected to appear at index 0 of
        // the retained list.
        waitFor(() -> retained.getAnswersSize() > 0 && text.equals(retained.getAnswers().get(0).getComment()));
        // Filtering on both the question and the comment finds exactly this answer.
        return ParseQuery.getQuery(Answer.class).whereEqualTo("question", question).whereEqualTo("comment", text).getFirst();
    }

    @Test
    public void nearPageListsQuestionsNearTheFixWithTheirAddress() throws Exception {
        // A random point with latitude 40–50 and longitude 100–120 keeps this test's fix and
        // questions apart from data that earlier runs left on the server.
        double latitude = 40 + Math.random() * 10, longitude = 100 + Math.random() * 20;
        giveFix(latitude, longitude);
        String tag = UUID.randomUUID().toString();
        // 0.01° off the fix in both directions. The address is stored on the question itself.
        Question withAddress = save(tag + " address", latitude + 0.01, longitude + 0.01, true);
        // Saved at the fix without an address; its card should still show Shenyang, because the
        // shadow geocoder gives that address for any point.
        Question geocoded = save(tag + " geocoded", latitude, longitude, false);
        // Far from the fix, so this question must not appear on the NEAR page.
        save(tag + " far", 48.85, 2.35, false);

        BrowseQuestionsActivity activity = Robolectric.buildActivity(BrowseQuestionsActivity.class).setup().get();
        // The NEAR page is selected only after a user is logged in.
        waitFor(() -> ParseUser.getCurrentUser() != null);
        ((ViewPager) activity.findViewById(R.id.pager))
                .setCurrentItem(Arrays.asList(BrowseQuestionsActivity.Categories).indexOf(Question.Category.NEAR));
        // A hand-written loop is used instead of waitFor because the last list read is needed for
        // the assertion. It runs at most 1000 rounds of 10 ms and stops at the first non-empty
        // result.
        List<String> cards = new ArrayList<String>();
        for (int i = 0; i < 1000 && cards.isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
            cards = cards(activity, tag);
        }

        // The expected order is nearest first: geocoded sits at distance 0 and comes before
        // withAddress. Both show the same place, one stored and one geocoded.
        assertEquals(Arrays.asList(geocoded.getText() + " @ Shenyang, Liaoning, China",
                withAddress.getText() + " @ Shenyang, Liaoning, China"), cards);
    }

    /**
     * Saves through Parse directly, without the UI. The address flag decides whether the three
     * address fields are set.
     */
    private static Question save(String text, double latitude, double longitude, boolean address) throws Exception {
        Question question = new Question();
        question.setText(text);
        question.setCategory(Question.Category.OTHER.name());
        question.setLocation(new ParseGeoPoint(latitude, longitude));
        if (address) {
            question.setLocality("Shenyang");
            question.setAdminArea("Liaoning");
            question.setCountryName("China");
        }
        // save blocks until the server has stored the question, so the object has an id when it is
        // returned.
        question.save();
        return question;
    }

    /** "text @ location" of the NEAR page's cards whose text has the tag. */
    private static List<String> cards(BrowseQuestionsActivity activity, String tag) {
        List<String> cards = new ArrayList<String>();
        // The pager keeps several pages as fragments, so the NEAR page is picked by its position
        // argument. Pages without a view yet are skipped.
        for (Fragment page : activity.getSupportFragmentManager().getFragments()) {
            if (page instanceof QuestionsFragment && page.getView() != null
                    && BrowseQuestionsActivity.Categories[page.getArguments().getInt("position")] == Question.Category.NEAR) {
                ListView list = (ListView) page.getView().findViewById(R.id.questions_collection_view);
                ListAdapter adapter = list.getAdapter();
                // The null adapter check covers a list that has not been filled yet.
                for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
                    // Each row is built fresh with no recycled view, so rows that are off screen
                    // are read too.
                    View row = adapter.getView(i, null, list);
                    // The card is the row's first child. A row that is not a ViewGroup gives no
                    // card and is skipped.
                    View card = row instanceof ViewGroup ? ((ViewGroup) row).getChildAt(0) : null;
                    TextView title = card == null ? null : (TextView) card.findViewById(R.id.question_title);
                    // The tag filter keeps out questions from other tests and earlier runs.
                    if (title != null && title.getText().toString().startsWith(tag)) {
                        cards.add(title.getText() + " @ " + ((TextView) card.findViewById(R.id.question_location)).getText());
                    }
                }
            }
        }
        return cards;
    }
}
