/*
 * Drives the question browser against a running Parse Server. It covers sign-up of the
 * installation's user, one category's page, opening a question, refresh, the status filter,
 * rotation, loading more on scroll, a second login, a refused login, a page that fails and the
 * no-network prompt. Fragments are found through the support FragmentManager by tag or by their
 * "position" argument. The helpers dialog and retained idle the main looper first so that
 * committed transactions have run. Questions carry a random UUID in their text so assertions can
 * tell them from earlier runs' rows. The ordering checks expect the newest question first.
 */
package net.pelmera.usearch.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;
import static net.pelmera.usearch.ui.MainLooper.waitFor;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.parse.ParseException;
import com.parse.ParseInstallation;
import com.parse.ParseTestHelper;
import com.parse.ParseUser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.net.ProxySelector;
import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import net.pelmera.usearch.Question;
import net.pelmera.usearch.R;
import net.pelmera.usearch.UsearchApplication;
import net.pelmera.usearch.ui.widget.CollectionView;

/** Runs against the Parse Server at localhost:1337 (scripts/services.sh). */
@RunWith(RobolectricTestRunner.class)
public class BrowseQuestionsActivityTest {

    /**
     * The index of the FOOD tab follows the order of BrowseQuestionsActivity.Categories, so the
     * tests keep working if that order changes.
     */
    private static final int FOOD_PAGE = Arrays.asList(BrowseQuestionsActivity.Categories).indexOf(Question.Category.FOOD);

    @Test
    public void registersTheUserListsAPageAndOpensATappedQuestion() throws Exception {
        String tag = UUID.randomUUID().toString();
        // The older question is unanswered and the newest is answered; the filter step later
        // relies on that difference.
        save(tag + " older", false);
        Question newest = save(tag + " newest", true);

        ActivityController<BrowseQuestionsActivity> controller = Robolectric.buildActivity(BrowseQuestionsActivity.class).setup();
        final BrowseQuestionsActivity activity = controller.get();
        // Login counts as done once a current user exists and the progress dialog is gone.
        waitFor(() -> ParseUser.getCurrentUser() != null && dialog(activity, "ProgressDialogFragment") == null);
        // The user's name must be the installation id.
        assertEquals(UsearchApplication.getInstallationId(), ParseUser.getCurrentUser().getUsername());

        ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
        assertEquals("Food", pager.getAdapter().getPageTitle(FOOD_PAGE));
        pager.setCurrentItem(FOOD_PAGE);
        // Each page's retained list is tagged with its page index appended, as the helper retained
        // shows.
        final RetainQuestionListFragment retained = retained(activity, FOOD_PAGE);
        waitFor(() -> retained.getQuestions() != null);
        // The question saved last must be at position 0, so the page is ordered newest first.
        assertEquals(newest.getObjectId(), retained.getQuestions().get(0).getObjectId());

        View card = firstCard(activity);
        assertEquals(tag + " newest", ((TextView) card.findViewById(R.id.question_title)).getText().toString());
        // The click goes to the question_target view inside the card, which is what opens the
        // answers screen.
        card.findViewById(R.id.question_target).performClick();
        Intent answers = shadowOf(activity).getNextStartedActivity();
        assertEquals("net.pelmera.usearch.ui.AnswersActivity", answers.getComponent().getClassName());
        assertEquals(newest.getObjectId(), answers.getStringExtra("net.pelmera.usearch.extra.QUESTION_OBJECT_ID"));

        // the menu's Refresh shows a question asked since
        final Question later = save(tag + " later", true);
        shadowOf(activity).clickMenuItem(R.id.menu_reload);
        // Refresh reloads the page, and the question saved just before it must come to the top.
        waitFor(() -> later.getObjectId().equals(retained.getQuestions().get(0).getObjectId()));

        // only answered questions: the older one is left out
        ((Spinner) activity.findViewById(R.id.questions_filter_spinner_status)).setSelection(Question.Status.ANSWERED.ordinal());
        shadowOf(Looper.getMainLooper()).idle();
        // The reload finishes off the main thread, so the check waits until every listed question
        // is answered instead of reading the list once.
        waitFor(() -> {
            for (Question question : retained.getQuestions()) {
                if (!question.getAnswered()) return false;
            }
            return true;
        });
        // later is the newest answered question, so it leads; the unanswered older one is filtered
        // out.
        assertEquals(later.getObjectId(), retained.getQuestions().get(0).getObjectId());

        // the page finds its own retained list again after a rotation
        controller.recreate();
        // recreate rebuilds the activity as a rotation does. Getting the same
        // RetainQuestionListFragment instance back shows it was retained.
        assertSame(retained, retained(controller.get(), FOOD_PAGE));
    }

    @Test
    public void scrollingToTheEndLoadsTheNextPage() throws Exception {
        int travel = Arrays.asList(BrowseQuestionsActivity.Categories).indexOf(Question.Category.TRAVEL);
        String tag = UUID.randomUUID().toString();
        // 26 questions is one more than the first page of 25 waited for below, so a second page
        // must exist.
        for (int i = 0; i < 26; i++) {
            Question question = new Question();
            question.setText(tag + " " + i);
            question.setCategory(Question.Category.TRAVEL.name());
            question.save();
        }
        BrowseQuestionsActivity activity = Robolectric.buildActivity(BrowseQuestionsActivity.class).setup().get();
        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(travel);
        final RetainQuestionListFragment retained = retained(activity, travel);
        // Waits for exactly 25 rows, the size of the first page.
        waitFor(() -> retained.getQuestions() != null && retained.getQuestions().size() == 25);

        ListView list = null;
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            // The pager can hold several QuestionsFragments; the TRAVEL page is the one whose
            // "position" argument matches.
            if (fragment instanceof QuestionsFragment && fragment.getArguments().getInt("position") == travel) {
                list = (ListView) fragment.getView().findViewById(R.id.questions_collection_view);
            }
        }
        // Selecting the last row brings the end of the list into view, which must load the next
        // page.
        list.setSelection(list.getAdapter().getCount() - 1);
        waitFor(() -> retained.getQuestions().size() > 25);
        // The texts run from 0 to 25 and the list is newest first, so rows 0 to 24 hold 25 down to
        // 1. Row 25, the first of the second page, must then be "0".
        assertEquals(tag + " 0", retained.getQuestions().get(25).getText());
    }

    @Test
    public void aSecondStartOfTheInstallationLogsIn() throws Exception {
        final BrowseQuestionsActivity first = Robolectric.buildActivity(BrowseQuestionsActivity.class).setup().get();
        waitFor(() -> ParseUser.getCurrentUser() != null && dialog(first, "ProgressDialogFragment") == null);
        String userId = ParseUser.getCurrentUser().getObjectId();
        // Logging out keeps the installation, so the next start has to log the same user in again.
        ParseUser.logOut();

        final BrowseQuestionsActivity second = Robolectric.buildActivity(BrowseQuestionsActivity.class).setup().get();
        waitFor(() -> ParseUser.getCurrentUser() != null && dialog(second, "ProgressDialogFragment") == null);
        assertEquals(userId, ParseUser.getCurrentUser().getObjectId());
        // The installation's "user" pointer must name that same user.
        assertEquals(userId, ParseInstallation.getCurrentInstallation().getParseUser("user").getObjectId());

        // the user name, which each question carries, is not the password
        try {
            // A login that uses the installation id as both name and password must be refused with
            // OBJECT_NOT_FOUND.
            ParseUser.logIn(UsearchApplication.getInstallationId(), UsearchApplication.getInstallationId());
            fail();
        } catch (ParseException refused) {
            assertEquals(ParseException.OBJECT_NOT_FOUND, refused.getCode());
        }
    }

    @Test
    public void aRefusedLoginIsShownInAPrompt() throws Exception {
        // Another user now holds the installation's name, so the activity cannot get a user; it
        // must show a prompt and leave no current user.
        takeTheInstallationsUserName();
        final BrowseQuestionsActivity activity = Robolectric.buildActivity(BrowseQuestionsActivity.class).setup().get();
        waitFor(() -> dialog(activity, "PromptDialogFragment") != null);
        assertNull(ParseUser.getCurrentUser());
    }

    /** The Parse Server refuses connections, and Parse retries at once. */
    @Test
    public void aPageThatCannotLoadShowsTheError() throws Exception {
        // refuse returns the ProxySelector in force before it, which the finally block puts back.
        // Its counter is not read in this test.
        ProxySelector direct = RefusedPort.refuse(1337, new AtomicInteger());
        // A retry delay of 1 keeps Parse's repeated attempts from slowing the test; 1000 is set
        // back afterwards.
        ParseTestHelper.setInitialRetryDelay(1);
        try {
            final BrowseQuestionsActivity activity = Robolectric.buildActivity(BrowseQuestionsActivity.class).setup().get();
            // The error text of page 0 must become visible, and its loading view must be gone.
            waitFor(() -> page(activity, 0).findViewById(R.id.error_text).getVisibility() == View.VISIBLE);
            assertEquals(View.GONE, page(activity, 0).findViewById(R.id.loading).getVisibility());
        } finally {
            ProxySelector.setDefault(direct);
            ParseTestHelper.setInitialRetryDelay(1000);
        }
    }

    @Test
    public void noNetworkPromptFinishesTheApp() {
        // Only create runs at first, so the missing network is in place before start and resume
        // run.
        ActivityController<BrowseQuestionsActivity> controller = Robolectric.buildActivity(BrowseQuestionsActivity.class).create();
        BrowseQuestionsActivity activity = controller.get();
        // A null active network info is how ConnectivityManager reports that there is no
        // connection.
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        controller.start().resume().visible();

        DialogFragment prompt = dialog(activity, "PromptDialogFragment");
        ((AlertDialog) prompt.getDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Idling runs the click's posted work before isFinishing is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    /** Another user already has the installation's user name, with another password. */
    static void takeTheInstallationsUserName() throws Exception {
        // Signs up a user with the installation id as its name and a random password, then logs
        // out so the next activity starts with no current user.
        ParseUser taken = new ParseUser();
        taken.setUsername(UsearchApplication.getInstallationId());
        taken.setPassword(UUID.randomUUID().toString());
        taken.signUp();
        ParseUser.logOut();
    }

    private static Question save(String text, boolean answered) throws Exception {
        Question question = new Question();
        question.setText(text);
        question.setCategory(Question.Category.FOOD.name());
        question.setAnswered(answered);
        question.save();
        return question;
    }

    /**
     * Idles the main looper so committed transactions are applied, then looks the dialog up by
     * tag; null means it is not shown.
     */
    private static DialogFragment dialog(BrowseQuestionsActivity activity, String tag) {
        shadowOf(Looper.getMainLooper()).idle();
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    private static RetainQuestionListFragment retained(BrowseQuestionsActivity activity, int page) {
        shadowOf(Looper.getMainLooper()).idle();
        return (RetainQuestionListFragment) activity.getSupportFragmentManager().findFragmentByTag("RetainQuestionListFragment" + page);
    }

    /**
     * Returns the view of the QuestionsFragment for that page, or null if no such fragment exists
     * yet.
     */
    private static View page(BrowseQuestionsActivity activity, int page) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof QuestionsFragment && fragment.getArguments().getInt("position") == page) return fragment.getView();
        }
        return null;
    }

    private static View firstCard(BrowseQuestionsActivity activity) {
        CollectionView list = (CollectionView) page(activity, FOOD_PAGE).findViewById(R.id.questions_collection_view);
        // The adapter's row at position 0 is a ViewGroup whose first child is the first card.
        // Passing a null convertView builds a new row view instead of reusing one.
        return ((ViewGroup) list.getAdapter().getView(0, null, list)).getChildAt(0);
    }
}
