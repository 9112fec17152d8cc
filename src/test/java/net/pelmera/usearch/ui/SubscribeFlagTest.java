/*
 * Tests the subscribe and flag chips on a question card on the CULTURE page. questionByOtherUser
 * signs up a fresh user and saves a question as that user. The test then logs out, and browse
 * waits until the screen has its own current user. Each toggle is checked on the chip's count text
 * and icon and on the user's relation on the server; subscribing is also checked on the
 * installation's channels. The second test lays the card out at phone width with native graphics
 * to check that both chips fit inside it.
 */
package net.pelmera.usearch.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static net.pelmera.usearch.ui.MainLooper.waitFor;

import android.graphics.Rect;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.parse.ParseCloud;
import com.parse.ParseInstallation;
import com.parse.ParseUser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import net.pelmera.usearch.Question;
import net.pelmera.usearch.R;
import net.pelmera.usearch.ui.widget.CollectionView;

/** Runs against the Parse Server at localhost:1337 (scripts/services.sh). */
@RunWith(RobolectricTestRunner.class)
public class SubscribeFlagTest {

    /**
     * Index of CULTURE in the pager's order, used both to select the page and to find its
     * fragment.
     */
    private static final int PAGE = Arrays.asList(BrowseQuestionsActivity.Categories).indexOf(Question.Category.CULTURE);

    @Test
    public void chipsToggleSubscriptionAndFlag() throws Exception {
        // another user subscribed first
        Question question = questionByOtherUser();
        // Called while the other user is still logged in, so the subscribe count starts at 1.
        ParseCloud.callFunction("toggleSubscribe", Collections.singletonMap("questionId", question.getObjectId()));
        // Logging out makes the screen run with a different user from the question's author.
        ParseUser.logOut();

        BrowseQuestionsActivity activity = browse();
        View card = card(activity);
        assertEquals(question.getText(), ((TextView) card.findViewById(R.id.question_title)).getText().toString());
        // The push channel for a question is "q" followed by its object id.
        String channel = "q" + question.getObjectId();

        TextView subscribe = (TextView) card.findViewById(R.id.subscribe);
        subscribe.performClick();
        // 2 means the other user plus this one. The text is trimmed because the chip may pad its
        // count.
        waitFor(() -> "2".equals(subscribe.getText().toString().trim()));
        assertEquals(activity.getString(R.string.subscription_added_toast), ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_action_important_hover, shadowOf(subscribe.getCompoundDrawables()[0]).getCreatedFromResId());
        // The relation query is filtered to this question, so the count is 1 when subscribed and 0
        // when not.
        assertEquals(1, relation("subscribes", question));
        // The installation's channels update asynchronously, hence the wait.
        waitFor(() -> channels().contains(channel));

        subscribe.performClick();
        // Subscribing again removes the subscription: the count drops back to 1 and the icon
        // returns to the plain one.
        waitFor(() -> "1".equals(subscribe.getText().toString().trim()));
        assertEquals(R.drawable.ic_action_important, shadowOf(subscribe.getCompoundDrawables()[0]).getCreatedFromResId());
        assertEquals(0, relation("subscribes", question));
        waitFor(() -> !channels().contains(channel));

        TextView flag = (TextView) card.findViewById(R.id.flag);
        flag.performClick();
        // The flag count goes from 0 to 1.
        waitFor(() -> "1".equals(flag.getText().toString().trim()));
        assertEquals(activity.getString(R.string.flag_added_toast), ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_action_flag_hover_b1, shadowOf(flag.getCompoundDrawables()[0]).getCreatedFromResId());
        assertEquals(1, relation("flags", question));

        // the question is gone from the server: the toggle fails and nothing changes
        question.delete();
        // The failed toggle must leave the count at 1.
        flag.performClick();
        waitFor(() -> ShadowToast.getTextOfLatestToast().startsWith("Could not flag the question"));
        assertEquals("1", flag.getText().toString().trim());
    }

    /**
     * The 320 dp width and native graphics give a real layout, so the chip bounds can be measured.
     */
    @Test
    @Config(qualifiers = "w320dp-h640dp")
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void chipsLieInsideCardOnPhoneWidth() throws Exception {
        questionByOtherUser();
        ParseUser.logOut();
        BrowseQuestionsActivity activity = browse();
        // Waits for laid-out child rows, not just adapter data, because the bounds come from real
        // views.
        waitFor(() -> list(activity).getChildCount() > 0);
        ViewGroup card = (ViewGroup) ((ViewGroup) list(activity).getChildAt(0)).getChildAt(0);
        for (int id : new int[] {R.id.subscribe, R.id.flag}) {
            View chip = card.findViewById(id);
            // The chip's bounds are moved into the card's coordinates. A width above 0 shows the
            // chip was laid out, and its right edge must lie within the card.
            Rect bounds = new Rect(0, 0, chip.getWidth(), chip.getHeight());
            card.offsetDescendantRectToMyCoords(chip, bounds);
            assertTrue(chip.getWidth() > 0 && bounds.right <= card.getWidth());
        }
    }

    private static Question questionByOtherUser() throws Exception {
        ParseUser.logOut();
        ParseUser other = new ParseUser();
        // A random username keeps signUp from clashing with users from earlier runs.
        other.setUsername("other-" + UUID.randomUUID());
        other.setPassword("secret");
        other.signUp();
        Question question = new Question();
        question.setText("Whose statue is this? " + UUID.randomUUID());
        question.setCategory(Question.Category.CULTURE.name());
        // Saved while the new user is current.
        question.save();
        return question;
    }

    private static BrowseQuestionsActivity browse() throws Exception {
        BrowseQuestionsActivity activity = Robolectric.buildActivity(BrowseQuestionsActivity.class).setup().get();
        waitFor(() -> ParseUser.getCurrentUser() != null);
        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(PAGE);
        waitFor(() -> card(activity) != null);
        return activity;
    }

    private static int relation(String key, Question question) throws Exception {
        // The key names a relation on the current user, such as "subscribes" or "flags".
        return ParseUser.getCurrentUser().getRelation(key).getQuery().whereEqualTo("objectId", question.getObjectId()).count();
    }

    private static List<String> channels() {
        List<String> channels = ParseInstallation.getCurrentInstallation().getList("channels");
        // An installation with no channels gives null, which is turned into an empty list.
        return channels == null ? Collections.<String>emptyList() : channels;
    }

    private static View card(BrowseQuestionsActivity activity) {
        CollectionView list = list(activity);
        // Returns null until the page's list exists and holds at least one question.
        if (list == null || list.getAdapter() == null || list.getAdapter().getCount() == 0) return null;
        // Builds the first row fresh with no recycled view; the card is the row's first child.
        return ((ViewGroup) list.getAdapter().getView(0, null, list)).getChildAt(0);
    }

    private static CollectionView list(BrowseQuestionsActivity activity) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            // The page is matched by its position argument and must already have a view.
            if (fragment instanceof QuestionsFragment && fragment.getArguments().getInt("position") == PAGE && fragment.getView() != null) {
                return (CollectionView) fragment.getView().findViewById(R.id.questions_collection_view);
            }
        }
        return null;
    }
}
