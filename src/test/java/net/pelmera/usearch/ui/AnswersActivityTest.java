/*
 * UI tests of AnswersActivity against a live Parse Server. Each test signs up a fresh random user
 * and saves a FOOD question, plus one answer in two of the tests. It opens the screen with the
 * extras BrowseQuestionsActivity passes and waits until the retained fragment holds the first
 * answers. Results are read from RetainAnswerListFragment's answer list and from the first row the
 * list adapter binds, with waitFor polling until a condition holds. The tests cover posting the
 * first answer, one plus or minus rating per user, and the web search badge.
 */
package net.pelmera.usearch.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static net.pelmera.usearch.ui.MainLooper.waitFor;

import android.app.SearchManager;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.parse.ParseUser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.UUID;

import net.pelmera.usearch.Answer;
import net.pelmera.usearch.Question;
import net.pelmera.usearch.R;
import net.pelmera.usearch.ui.widget.CollectionView;

/** Runs against the Parse Server at localhost:1337 (scripts/services.sh). */
@RunWith(RobolectricTestRunner.class)
public class AnswersActivityTest {

    @Test
    public void aQuestionWithoutAnswersGetsTheFirstOne() throws Exception {
        signUp();
        Question question = question();
        AnswersActivity activity = open(question);
        TextView empty = (TextView) activity.findViewById(R.id.empty_text);
        // With no answers loaded, the empty text is shown.
        assertEquals(View.VISIBLE, empty.getVisibility());
        assertEquals("No answers yet", empty.getText().toString());

        EditText text = (EditText) activity.findViewById(R.id.answer_text);
        View send = activity.findViewById(R.id.action_send);
        // Text of only whitespace keeps send disabled, and non-blank text enables it.
        text.setText("   ");
        assertFalse(send.isEnabled());
        text.setText("a red apple");
        assertTrue(send.isEnabled());
        send.performClick();
        final RetainAnswerListFragment retained = retained(activity);
        // Posting is asynchronous, and the retained list reaching one answer marks it done.
        waitFor(() -> retained.getAnswersSize() == 1);

        assertEquals("a red apple", ((TextView) row(activity).findViewById(R.id.answer_title)).getText().toString());
        assertEquals("1", ((TextView) activity.findViewById(R.id.answer_count)).getText().toString().trim());
        assertEquals(View.GONE, empty.getVisibility());
        // The activity writes the new count back into its own intent extra.
        assertEquals(1, activity.getIntent().getLongExtra("net.pelmera.usearch.extra.QUESTION_ANSWER_COUNT", 0));
        // fetch re-reads the question from the server, where the count must also be 1.
        question.fetch();
        assertEquals(1, question.getAnswerCount().intValue());
    }

    @Test
    public void plusAndMinusRateAnAnswerOncePerUser() throws Exception {
        signUp();
        Question question = question();
        answer(question);
        final AnswersActivity activity = open(question);
        // This answer object is the one the row binds, so clicks update its flags and its rating
        // views.
        final Answer answer = retained(activity).getAnswers().get(0);

        row(activity).findViewById(R.id.plus_rating).performClick();
        waitFor(() -> answer.getPlusRated());
        assertRatings(answer, "1", "0");

        row(activity).findViewById(R.id.minus_rating).performClick();
        // A minus from the same user replaces the plus: the flags swap and the counts become 0 and
        // 1.
        waitFor(() -> answer.getMinusRated());
        assertFalse(answer.getPlusRated());
        assertRatings(answer, "0", "1");

        // another user's plus counts beside the first user's minus; Refresh marks it as that user's
        signUp();
        // The new user's plus adds to the count, while the first user's minus stays.
        row(activity).findViewById(R.id.plus_rating).performClick();
        waitFor(() -> answer.getPlusRated());
        assertRatings(answer, "1", "1");
        shadowOf(activity).clickMenuItem(R.id.menu_reload);
        // The reload replaces the list, so a different object at index 0 shows that it has
        // arrived.
        waitFor(() -> retained(activity).getAnswers().get(0) != answer);
        Answer reloaded = retained(activity).getAnswers().get(0);
        // Binding the row again points the reloaded answer's rating views at fresh chips, which
        // assertRatings reads.
        row(activity);
        assertTrue(reloaded.getPlusRated());
        assertFalse(reloaded.getMinusRated());
        assertRatings(reloaded, "1", "1");
    }

    @Test
    public void theGoogleBadgeSearchesTheWebForTheAnswer() throws Exception {
        signUp();
        Question question = question();
        answer(question);
        AnswersActivity activity = open(question);

        row(activity).findViewById(R.id.google_search_badge).performClick();
        // The click starts an activity, which Robolectric records instead of running.
        Intent search = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_WEB_SEARCH, search.getAction());
        assertEquals("a red apple", search.getStringExtra(SearchManager.QUERY));
    }

    /**
     * Signing up makes the new user the current one, so a second call within a test switches
     * users.
     */
    static void signUp() throws Exception {
        String name = UUID.randomUUID().toString();
        ParseUser user = new ParseUser();
        user.setUsername(name);
        user.setPassword(name);
        user.signUp();
    }

    private static Question question() throws Exception {
        Question question = new Question();
        question.setText("What is this? " + UUID.randomUUID());
        question.setCategory(Question.Category.FOOD.name());
        question.setAnswered(false);
        // open reads the answer count with longValue, so it must not be null.
        question.setAnswerCount(0);
        question.save();
        return question;
    }

    private static void answer(Question question) throws Exception {
        Answer answer = new Answer();
        answer.setComment("a red apple");
        answer.setPlusRating(0);
        answer.setMinusRating(0);
        answer.setQuestion(question);
        answer.save();
    }

    /** The answers screen as BrowseQuestionsActivity.onQuestionSelected opens it, once its first page is loaded. */
    static AnswersActivity open(Question question) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AnswersActivity.class);
        intent.putExtra("net.pelmera.usearch.extra.QUESTION_OBJECT_ID", question.getObjectId());
        intent.putExtra("net.pelmera.usearch.extra.QUESTION_CATEGORY", question.getCategory());
        intent.putExtra("net.pelmera.usearch.extra.QUESTION_TEXT", question.getText());
        intent.putExtra("net.pelmera.usearch.extra.QUESTION_ANSWER_COUNT", question.getAnswerCount().longValue());
        // The creation time exists only after save, which question() has done.
        intent.putExtra("net.pelmera.usearch.extra.QUESTION_CREATED_AT", question.getCreatedAt().getTime());
        AnswersActivity activity = Robolectric.buildActivity(AnswersActivity.class, intent).setup().get();
        final RetainAnswerListFragment retained = retained(activity);
        // Returns only once the first page has loaded into the retained fragment.
        waitFor(() -> retained.getAnswers() != null);
        return activity;
    }

    static RetainAnswerListFragment retained(AnswersActivity activity) {
        // Idling first lets pending fragment transactions commit, so the lookup by tag finds the
        // fragment.
        shadowOf(Looper.getMainLooper()).idle();
        return (RetainAnswerListFragment) activity.getSupportFragmentManager().findFragmentByTag("RetainAnswerListFragment");
    }

    /** The first answer's row, bound from the fragment's answers. */
    private static View row(AnswersActivity activity) {
        CollectionView list = (CollectionView) activity.findViewById(R.id.answers_collection_view);
        // With no view to recycle, the adapter binds a new view on each call, and child 0 of that
        // view is taken as the answer row.
        return ((ViewGroup) list.getAdapter().getView(0, null, list)).getChildAt(0);
    }

    /** The rating chips the answer was last bound to. */
    private static void assertRatings(Answer answer, String plus, String minus) {
        assertEquals(plus, answer.getPlusRatingView().getText().toString().trim());
        assertEquals(minus, answer.getMinusRatingView().getText().toString().trim());
    }
}
