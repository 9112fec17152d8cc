/*
 * Exercises the photo search that starts after a question with a photo is sent, against a running
 * Parse Server and a search service. Each test shortens the answer-search repeat interval to 5 s
 * and adds a question with an all-red photo through add. It then waits on the prompt dialog. A
 * successful search must store one Answer marked as from the photo search, update the question's
 * counts and offer a web search for the result. Other tests refuse the token request until the
 * repeat limit is reached, and recreate the screen mid-search, with state kept in memory or in
 * files.
 */
package net.pelmera.usearch.ui;

import static net.pelmera.usearch.ui.QuestionAddFragmentTest.choose;
import static net.pelmera.usearch.ui.QuestionAddFragmentTest.dialog;
import static net.pelmera.usearch.ui.QuestionAddFragmentTest.open;
import static net.pelmera.usearch.ui.QuestionAddFragmentTest.send;
import static net.pelmera.usearch.ui.MainLooper.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.parse.ParseQuery;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.net.ProxySelector;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

import net.pelmera.usearch.Answer;
import net.pelmera.usearch.Question;
import net.pelmera.usearch.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Runs against the Parse Server at localhost:1337 and the CamFind stand-in at localhost:8090 (scripts/services.sh). */
@RunWith(RobolectricTestRunner.class)
public class CamFindSearchTest {

    /**
     * The prompt text expected once the search has answered "red".
     */
    private static final String GOOGLE_PROMPT = "Search Google for \"red\"?";

    @Before
    public void searchAnswersAfterFiveSeconds() {
        // commit writes synchronously, so the setting is in place before the screen opens. The
        // value is in milliseconds, kept as a string; 5000 matches the "Waiting 5 s" text that
        // recreateWhileWaiting checks.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString(SettingsActivity.PREF_KEY_SEARCH_ANSWERS_REPEAT_INTERVAL, "5000").commit();
    }

    @Test
    public void aRedPhotoGetsTheAnswerRedAndOffersAWebSearchForIt() throws Exception {
        QuestionAddFragment activity = open(new Intent());
        Question question = add(activity);

        waitFor(() -> GOOGLE_PROMPT.equals(prompt(activity)));
        // The toast must report one answer found.
        assertEquals("1 answers found", ShadowToast.getTextOfLatestToast());
        // The answers are read back from the server to check what the search stored.
        List<Answer> answers = ParseQuery.getQuery(Answer.class).whereEqualTo("question", question).find();
        assertEquals(1, answers.size());
        assertEquals("red", answers.get(0).getComment());
        assertTrue(answers.get(0).getIsCamfind());
        question.fetch();
        // getCamFindCount returns a boxed number, which is cast to int so assertEquals compares
        // ints.
        assertEquals(1, (int) question.getCamFindCount());
        assertEquals("red", question.getCamFindAnswer());

        // Accepting the prompt must start a web search with the answer as its query.
        positive(activity);
        Intent search = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_WEB_SEARCH, search.getAction());
        assertEquals("red", search.getStringExtra(SearchManager.QUERY));
    }

    /** The stand-in stopped: its address refuses connections (a proxy to a closed port), then answers again. */
    @Test
    public void aRefusedTokenRequestIsRepeatedThenRetriedFromThePrompt() throws Exception {
        // Only two token requests are made before the prompt appears.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString(SettingsActivity.PREF_KEY_TOKEN_REQUEST_REPEAT_LIMIT, "2").commit();
        final AtomicInteger tries = new AtomicInteger();
        // Each connection to port 8090 now adds one to tries and is refused.
        final ProxySelector direct = RefusedPort.refuse(8090, tries);
        QuestionAddFragment activity = open(new Intent());
        try {
            add(activity);
            waitFor(() -> prompt(activity) != null);
        } finally {
            // The earlier selector comes back once the prompt is up, so the retry from the prompt
            // can reach the service.
            ProxySelector.setDefault(direct);
        }
        // tries must equal the limit of 2 set above.
        assertEquals(2, tries.get());
        assertEquals("Could not request a search token: Connection refused", prompt(activity));

        // The positive button retries the request, which now gets through.
        positive(activity);
        waitFor(() -> GOOGLE_PROMPT.equals(prompt(activity)));
    }

    @Test
    public void aSearchPendingWhileTheScreenIsRecreatedStillCompletes() throws Exception {
        recreateWhileWaiting();
    }

    @Test
    public void aSearchPendingWhileTheScreenIsRecreatedStillCompletesWithItsStateInFiles() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean(SettingsActivity.PREF_KEY_USE_FILE_FOR_TOKEN_REQUEST_STATE, true)
                .putBoolean(SettingsActivity.PREF_KEY_USE_FILE_FOR_SEARCH_ANSWERS_STATE, true).commit();
        recreateWhileWaiting();
        // With file state turned on, the answer-search state file must exist after the run.
        assertTrue(new File(RuntimeEnvironment.getApplication().getFilesDir(), "searchAnswersState.dat").exists());
    }

    /** Recreates the screen while the token request waits, and again while the answer search waits. */
    private static void recreateWhileWaiting() throws Exception {
        final ActivityController<QuestionAddFragment> controller = Robolectric.buildActivity(QuestionAddFragment.class).setup();
        // The screen must have no progress dialog before the question is added.
        waitFor(() -> dialog(controller.get()) == null);
        Question question = add(controller.get());
        // add returns while the token request waits, so this first recreate interrupts that
        // request.
        controller.recreate();
        // The progress text shows the 5 s interval from searchAnswersAfterFiveSeconds, meaning the
        // answer search is between tries when the second recreate runs.
        waitFor(() -> "Waiting 5 s before the next try…".equals(progress(controller.get())));
        controller.recreate();
        waitFor(() -> GOOGLE_PROMPT.equals(prompt(controller.get())));
        question.fetch();
        assertEquals(1, (int) question.getCamFindCount());
    }

    /** Adds a question whose camera photo is red, and returns it once the token request waits. */
    private static Question add(final QuestionAddFragment activity) throws Exception {
        // Tapping the photo opens a chooser, and item 0 starts an activity for a result. That
        // result is then faked with the red picture's path.
        activity.findViewById(R.id.question_photo).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putExtra("net.pelmera.usearch.extra.QUESTION_PHOTO_PATH", redPicture().getPath()));
        // The photo is shown only after loading, so the wait is for a drawable.
        waitFor(() -> ((ImageView) activity.findViewById(R.id.question_photo)).getDrawable() != null);
        choose(activity, Question.Category.FOOD);
        String text = "red " + UUID.randomUUID();
        ((EditText) activity.findViewById(R.id.question_text)).setText(text);
        return send(activity, text);
    }

    private static File redPicture() throws Exception {
        // A 64 by 48 RGB image filled red from edge to edge, so the photo holds a single colour.
        BufferedImage image = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = image.createGraphics();
        graphics.setColor(Color.RED);
        graphics.fillRect(0, 0, 64, 48);
        File file = File.createTempFile("red", ".jpg");
        // ImageIO writes the image as JPEG into the temp file.
        ImageIO.write(image, "jpg", file);
        return file;
    }

    private static String progress(QuestionAddFragment activity) {
        DialogFragment progress = dialog(activity);
        // Null when no progress dialog is found; otherwise the text of its text1 view.
        return progress == null ? null : ((TextView) progress.getDialog().findViewById(R.id.text1)).getText().toString();
    }

    /** The message of the prompt on the screen, or null. */
    private static String prompt(QuestionAddFragment activity) {
        DialogFragment prompt = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("PromptDialogFragment");
        // A fragment with no Dialog is treated like a missing one, so both give null.
        return prompt == null || prompt.getDialog() == null ? null : shadowOf((AlertDialog) prompt.getDialog()).getMessage().toString();
    }

    private static void positive(QuestionAddFragment activity) {
        DialogFragment prompt = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("PromptDialogFragment");
        ((AlertDialog) prompt.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        dialog(activity);
    }
}
